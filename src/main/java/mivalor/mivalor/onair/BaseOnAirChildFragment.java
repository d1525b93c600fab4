package mivalor.mivalor.onair;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import mivalor.mivalor.App;
import mivalor.mivalor.R;
import mivalor.mivalor.model.update.LastSong;
import mivalor.mivalor.model.update.TopSong;
import mivalor.mivalor.utils.ToastFragment;

/**
 * One page of the channel info pager: a plain list of songs. Subclasses supply the adapter, made
 * with {@link SimpleListAdapter} over the JSON array the server sent, and the row holders below.
 * New data comes as a new fragment (OnAirInfoFragment builds one per response).
 */
public abstract class BaseOnAirChildFragment extends ToastFragment {

    protected ListView mList;

    /**
     * Called from onCreateView, so getActivity() is set.
     */
    protected abstract ListAdapter createAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_on_air_child, container, false);
        mList = (ListView) root.findViewById(R.id.on_air_child_list);
        mList.setAdapter(createAdapter());

        adjustPaddingIfNeed();
        return root;
    }


    /** ************************************************************ **/
    /** ADAPTER                                                      **/
    /** ************************************************************ **/

    /**
     * List adapter over a JSON array of song objects. Each row is inflated from getViewId() once,
     * gets its holder from getViewHolder() and is rebound to the object at its position.
     */
    public static abstract class SimpleListAdapter<VH extends SimpleViewHolder> extends BaseAdapter {

        private Context mContext;
        private JsonArray mData;

        public SimpleListAdapter(Context context, JsonArray data) {
            mContext = context;
            mData = data;
        }

        /**
         * @return layout resource of one row
         */
        public abstract int getViewId();

        /**
         * @param itemView a freshly inflated row
         * @return the holder that binds that row
         */
        public abstract VH getViewHolder(View itemView);

        @Override
        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        @Override
        public JsonObject getItem(int position) {
            return mData.get(position).getAsJsonObject();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent) {
            VH holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(getViewId(), parent, false);
                holder = getViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (VH) convertView.getTag();
            }
            holder.attachData(getItem(position));
            return convertView;
        }
    }


    /** ************************************************************ **/
    /** HOLDERS                                                      **/
    /** ************************************************************ **/

    /**
     * Holds the views of one row and fills them from one song object.
     */
    public static abstract class SimpleViewHolder {

        protected View itemView;

        public SimpleViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public abstract void attachData(JsonObject json);
    }

    /**
     * Row of on_air_info_last_played_item: cover, singer, song and the time it was played, the
     * time in the channel's colour.
     */
    public static class LastPlayedViewHolder extends SimpleViewHolder {

        protected LastSong song;
        TextView singer;
        TextView title;
        TextView time;
        ImageView cover;

        public LastPlayedViewHolder(View itemView, int color) {
            super(itemView);
            singer = (TextView) itemView.findViewById(R.id.last_played_singer);
            title = (TextView) itemView.findViewById(R.id.last_played_song);
            time = (TextView) itemView.findViewById(R.id.last_played_time);
            cover = (ImageView) itemView.findViewById(R.id.last_played_cover);
            time.setTextColor(color);
        }

        @Override
        public void attachData(JsonObject json) {
            song = new LastSong(json);
            singer.setText(song.mSinger);
            title.setText(song.mSong);
            time.setText(song.mPlayed);
            App.getImageLoader().displayImage(song.mCoverSmall, cover);
        }
    }

    /**
     * Row of on_air_info_weekly_top_item: chart position, cover, singer and "song - year" (the
     * year only when known).
     */
    public static class WeeklyTopViewHolder extends SimpleViewHolder {

        protected TopSong song;
        TextView position;
        TextView singer;
        TextView title;
        ImageView cover;

        public WeeklyTopViewHolder(View itemView) {
            super(itemView);
            position = (TextView) itemView.findViewById(R.id.weekly_top_position);
            singer = (TextView) itemView.findViewById(R.id.weekly_top_singer);
            title = (TextView) itemView.findViewById(R.id.weekly_top_song);
            cover = (ImageView) itemView.findViewById(R.id.weekly_top_cover);
        }

        @Override
        public void attachData(JsonObject json) {
            song = new TopSong(json);
            position.setText(String.valueOf(song.mPosition));
            singer.setText(song.mSinger);
            title.setText(song.mYear != 0 ? song.mSong + " - " + song.mYear : song.mSong);
            App.getImageLoader().displayImage(song.mCoverSmall, cover);
        }
    }
}
