/*
 * Shows channels from a Cursor in a RecyclerView, choosing per position between a default row
 * layout and a swiped row layout. onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder hands the cursor to the holder's attachData, which builds a Channel and calls
 * prepareView. The selected channel and play state are adapter state that default rows read to run
 * or stop an ImpulseView. selectItem always redraws all rows, and setPlayingState does so only
 * when a channel is selected. Row clicks go to the ChannelsAdapterCallback, and swiped rows clear
 * their own swiped flag and redraw.
 */
package mivalor.mivalor.onair;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import mivalor.mivalor.App;
import mivalor.mivalor.R;
import mivalor.mivalor.custom.CursorRecyclerAdapter;
import mivalor.mivalor.model.update.Channel;
import mivalor.mivalor.utils.logging.L;
import mivalor.mivalor.views.impulseview.ImpulseView;

public class ChannelsCursorAdapter<VH extends RecyclerView.ViewHolder>
        extends CursorRecyclerAdapter
{
    public static final String TAG = ChannelsCursorAdapter.class.getSimpleName();
    /**
     * Compared with each bound row's Channel through equals; null means no row shows the impulse.
     */
    private Channel mSelectedChannel = null;
    /**
     * Matters only for the selected row, where it decides whether that row's impulse runs.
     */
    private boolean mPlayerIsPlaying = false;
    private ChannelsAdapterCallback mCallback;
    private Context mContext;

    public ChannelsCursorAdapter(Context context, Cursor stations, ChannelsAdapterCallback callback)
    {
        super(stations);
        mContext = context;
        mCallback = callback;
    }

    /**
     * Any view type other than ITEM_TYPE_DEFAULT gets the swiped layout, so the two values from
     * getItemViewType map to the two holder classes.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        BaseOnAirViewHolder holder;
        if (viewType == ITEM_TYPE_DEFAULT) {
            View v = LayoutInflater
                .from(mContext)
                .inflate(R.layout.on_air_default, parent, false);
            holder = new OnAirViewHolderDefault(v);

        } else {
            View v = LayoutInflater
                .from(mContext)
                .inflate(R.layout.on_air_swiped, parent, false);
            holder = new OnAirViewHolderSwiped(v);
        }
        return  holder;
    }

    /**
     * Rebinds every row rather than only the new selection, because the previously selected row
     * must stop its impulse and its position is not tracked.
     */
    public void selectItem(Channel channel, boolean isPlaying)
    {
        mSelectedChannel = channel;
        mPlayerIsPlaying = isPlaying;
        notifyDataSetChanged();
    }

    public Channel getSelectedItem()
    {
        return mSelectedChannel;
    }

    /**
     * With no selection every row stops its impulse whatever the play state is, so a redraw would
     * change nothing.
     */
    public void setPlayingState(boolean isPlaying)
    {
        mPlayerIsPlaying = isPlaying;
        if (mSelectedChannel != null) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor)
    {
        ((BaseOnAirViewHolder) holder).attachData(cursor);
    }

    /**
     * The size check lets positions past the end of the swiped list read as default: with three
     * flags stored, position 5 returns ITEM_TYPE_DEFAULT without indexing the list.
     */
    @Override
    public int getItemViewType(int position)
    {
        // swiped rows use their own layout
        return (mIsItemSwiped.size() > position) && mIsItemSwiped.get(position) ? ITEM_TYPE_SWIPED:ITEM_TYPE_DEFAULT;
    }


    /** ************************************************************ **/
    /** HOLDERS                                                      **/
    /** ************************************************************ **/

    public abstract class BaseOnAirViewHolder extends RecyclerView.ViewHolder
    {
        protected Channel channel;
        @InjectView(R.id.swipeable_container)
        View swipeableView;

        public BaseOnAirViewHolder(View itemView)
        {
            super(itemView);
            ButterKnife.inject(this, itemView);
        }

        /**
         * Builds a fresh Channel from the cursor's current row before prepareView, so subclasses
         * can read channel in prepareView and after super.attachData.
         */
        public void attachData(Cursor cursor)
        {
            channel = new Channel(cursor);
            prepareView();
        }

        public abstract void prepareView();
    }


    public class OnAirViewHolderDefault extends BaseOnAirViewHolder
    {
        @InjectView(R.id.on_air_item_container)
        View itemContainer;
        @InjectView(R.id.on_air_item_icon)
        ImageView icon;
        @InjectView(R.id.on_air_item_text)
        TextView text;
        @InjectView(R.id.on_air_add_button)
        View add;
        @InjectView(R.id.button2_container)
        View next;
        @InjectView(R.id.impulse_view)
        ImpulseView impulse;

        public OnAirViewHolderDefault(View itemView)
        {
            super(itemView);
        }

        /**
         * Rows are recycled, so each bind sets the impulse state explicitly; otherwise a reused
         * view could keep animating for a channel that is no longer selected.
         */
        @Override
        public void attachData(Cursor station)
        {
            super.attachData(station);
            text.setText(channel.mName);
            impulse.setColor(channel.mColorInteger);
            if ((mSelectedChannel != null) && mSelectedChannel.equals(channel)) {
                if (mPlayerIsPlaying) {
                    // Skipping start when it is already running avoids restarting the animation
                    // each time selectItem or setPlayingState redraws the list.
                    if (!impulse.isStarted()) {
                        startImpulse();
                    }
                }
                else {
                    stopImpulse();
                }
            }
            else {
                stopImpulse();
            }
        }

        public void prepareView()
        {
            add.setVisibility(channel.mIsInSequence ? View.VISIBLE : View.INVISIBLE);
            if (channel.hasNewImage()) {
                App.getImageLoader().displayImage(channel.getImageUrl(), icon);
            } else {
                // A recycled holder drops the previous channel's image and any load of it still
                // running (an empty address does both), so the placeholder shows.
                App.getImageLoader().displayImage(null, icon);
            }
            // The margin is set in both branches because the holder may be reused for a channel of
            // the other kind; names starting with House get the extra bottom margin.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)icon.getLayoutParams();
            if (channel.mName.startsWith("House")) {
                L.d(TAG, "fix margin");
                lp.bottomMargin = (int) mContext.getResources().getDimension(R.dimen.channel_icon_bottom_margin_extra);
            } else {
                lp.bottomMargin = (int) mContext.getResources().getDimension(R.dimen.channel_icon_bottom_margin);
            }
            icon.setLayoutParams(lp);
        }

        @OnClick(R.id.button2_container)
        void onMoveToDescription()
        {
            if (mCallback != null)
                mCallback.onWantsToGoNext(this);
        }

        @OnClick(R.id.on_air_item_container)
        void onClickOnItem()
        {
            if (mCallback != null)
                mCallback.onItemClick(this);
        }

        /**
         * startImpulse and stopImpulse swap the icon and the animation, so only one of them is
         * visible.
         */
        void startImpulse()
        {
            icon.setVisibility(View.GONE);
            impulse.setVisibility(View.VISIBLE);
            impulse.start();
        }

        void stopImpulse()
        {
            impulse.stop();
            impulse.setVisibility(View.GONE);
            icon.setVisibility(View.VISIBLE);
        }
    }


    public class OnAirViewHolderSwiped extends BaseOnAirViewHolder
    {
        @InjectView(R.id.on_air_add_text)
        TextView tvAdd;
        @InjectView(R.id.text_container)
        View text;
        @InjectView(R.id.button1_container)
        View textAdd;
        @InjectView(R.id.button2_container)
        View imgAdd;

        public OnAirViewHolderSwiped(View itemView)
        {
            super(itemView);
        }

        @Override
        public void attachData(Cursor station)
        {
            super.attachData(station);
        }

        public void prepareView()
        {
            // The label offers the opposite of the channel's current sequence membership.
            if (channel.mIsInSequence) {
                tvAdd.setText(R.string.list_item_delete_from_is);
            } else {
                tvAdd.setText(R.string.list_item_add);
            }

        }

        @OnClick(R.id.text_container)
        void onCancel()
        {
            L.d(TAG, "onCancelClick " + getAdapterPosition());
            // Clearing the flag and notifying this item makes getItemViewType report the default
            // type, so the row is rebound with the default layout.
            mIsItemSwiped.set(getAdapterPosition(), new Boolean(false));
            notifyItemChanged(getAdapterPosition());
        }

        /**
         * onCancel runs first so the row goes back to the default layout. The callback then gets
         * this holder, and whether it is asked to add or delete depends on the channel's current
         * membership.
         */
        @OnClick({R.id.button1_container, R.id.button2_container})
        void onAddToImpulse()
        {
            onCancel();
            if (mCallback != null) {
                if (!channel.mIsInSequence) {
                    mCallback.onWantsToAddToSequence(this);
                } else {
                    mCallback.onWantsToDeleteFromSequence(this);
                }
            }
        }
    }
}
