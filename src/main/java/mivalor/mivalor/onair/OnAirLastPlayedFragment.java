package mivalor.mivalor.onair;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ListAdapter;

import com.google.gson.JsonArray;

import mivalor.mivalor.R;
import mivalor.mivalor.utils.logging.L;

/**
 * Data and color come through the constructor rather than arguments, so lint's ValidFragment check
 * is suppressed. The system recreates it (after a rotation) through the no-argument one, with no
 * songs.
 */
@SuppressLint("ValidFragment")
public class OnAirLastPlayedFragment extends BaseOnAirChildFragment {

    private JsonArray mData;
    private int mColor;

    public OnAirLastPlayedFragment() {
    }

    public OnAirLastPlayedFragment(JsonArray data, int color) {
        mData = data;
        mColor = color;
    }

    @Override
    protected ListAdapter createAdapter() {
        L.d("OnAirInfo", "create new adapter");
        return new SimpleListAdapter<SimpleViewHolder>(getActivity(), mData) {
            @Override
            public int getViewId() {
                return R.layout.on_air_info_last_played_item;
            }

            @Override
            public SimpleViewHolder getViewHolder(View convertView) {
                // Every row holder receives the channel color given to this fragment.
                return new LastPlayedViewHolder(convertView, mColor);
            }
        };
    }

    @Override
    public View getViewToAdjustPadding() {
        // The list itself is the view whose padding the base class adjusts.
        return mList;
    }

    @Override
    public String getScreenName() {
        return "On Air channel info - last played";
    }

}
