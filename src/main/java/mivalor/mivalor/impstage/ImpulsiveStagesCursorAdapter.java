package mivalor.mivalor.impstage;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import mivalor.mivalor.App;
import mivalor.mivalor.R;
import mivalor.mivalor.custom.CursorRecyclerAdapter;
import mivalor.mivalor.model.update.Channel;
import mivalor.mivalor.views.impulseview.ImpulseView;

/**
 * Cursor-backed list of stages. Each row uses the default or the swiped layout, chosen by the
 * inherited mIsItemSwiped flags. At most one stage is selected, and only that one can show the
 * impulse animation.
 */
public class ImpulsiveStagesCursorAdapter extends CursorRecyclerAdapter {
    private Context mContext;
    private ImpulsiveStagesCursorAdapterCallback mCallback;
    private Channel mSelectedChannel = null;
    private boolean mPlayerIsPlaying = false;

    /**
     * @param cursor The cursor from which to get the data.
     */
    public ImpulsiveStagesCursorAdapter(Context context, Cursor cursor, ImpulsiveStagesCursorAdapterCallback callback) {
        super(cursor);
        mContext = context;
        this.mCallback = callback;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        BaseImpulsiveStageViewHolder holder = null;
        // viewType 0 is the default row and anything else is the swiped row, matching
        // getItemViewType.
        if (viewType == ITEM_TYPE_DEFAULT) {
            View v = LayoutInflater.from(mContext).inflate(R.layout.impulsive_stage_item_default, viewGroup, false);
            holder = new ImpulsiveStageViewHolder(v);
        } else {
            View v = LayoutInflater.from(mContext).inflate(R.layout.impulsive_stage_item_swiped, viewGroup, false);
            holder = new ImpulsiveStageViewHolderSwiped(v);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        BaseImpulsiveStageViewHolder holder = (BaseImpulsiveStageViewHolder) viewHolder;
        // attach data to holder
        holder.attachData(cursor);
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the end of the flag list count as not swiped, so the list may be shorter
        // than the cursor.
        return (mIsItemSwiped.size() > position && mIsItemSwiped.get(position)) ? ITEM_TYPE_SWIPED : ITEM_TYPE_DEFAULT;
    }

    /**
     * Helper method to set selected item and flag if it is playing or not.
     * As soon as stage is set as selected item notify dataset changed so that list shows impulse view over selected element..
     * Same call happens if the play state has been toggled
     *
     * @param channel  the channel with elements
     * @param isPlaying is item selected to be playing
     */
    public void selectItem(final Channel channel, final boolean isPlaying) {
        mSelectedChannel = channel;
        mPlayerIsPlaying = isPlaying;
        // Everything is rebound, so the previously selected row also stops its impulse.
        notifyDataSetChanged();
    }

    /**
     * @return the currently selected item - defined by {@link #selectItem(Channel, boolean)} }
     */
    public Channel getSelectedItem() {
        return mSelectedChannel;
    }

    /**
     * Helper method to update the play state for only the currently selected Item.
     *
     * @param isPlaying whether the selected item is playing; decides if its impulse view is shown.
     */
    public void setPlayingState(final boolean isPlaying) {
        mPlayerIsPlaying = isPlaying;
        // With no selection, no row shows the impulse, so there is nothing to redraw.
        if (mSelectedChannel != null) {
            notifyDataSetChanged();
        }
    }

    public abstract class BaseImpulsiveStageViewHolder extends RecyclerView.ViewHolder {
        protected Channel stage;

        public BaseImpulsiveStageViewHolder(View itemView) {
            super(itemView);
            // bind views from butterknife
            ButterKnife.inject(this, itemView);

        }

        public void attachData(final Cursor cursor) {
            // Builds a new Channel from whatever row the cursor points at when bound.
            stage = new Channel(cursor);
            prepareView();
        }

        public abstract void prepareView();
    }

    public class ImpulsiveStageViewHolder extends BaseImpulsiveStageViewHolder {
        // content views
        @InjectView(R.id.on_air_item_container)
        View itemContainer;
        @InjectView(R.id.on_air_item_icon)
        ImageView icon;
        @InjectView(R.id.on_air_item_text)
        TextView text;
        @InjectView(R.id.button2_container)
        View imgAdd;
        @InjectView(R.id.impulse_view)
        ImpulseView impulse;


        public ImpulsiveStageViewHolder(View itemView) {
            super(itemView);

        }

        /**
         * Only the row equal to the selected channel, while the player is playing, shows the
         * impulse. Every other row shows the icon.
         */
        @Override
        public void prepareView() {
            text.setText(this.stage.mName);
            if (this.stage.hasNewImage()) {
                App.getImageLoader().displayImage(this.stage.getImageUrl(), icon);
            } else {
                // A recycled row may still show, or be loading, the previous stage's image; an
                // empty address cancels the load and clears it.
                App.getImageLoader().displayImage(null, icon);
            }
            impulse.setColor(stage.mColorInteger);

            // check if we have a valid selected item. -> means that this stage is in pay or pause state
            if (mSelectedChannel != null && mSelectedChannel.equals(this.stage)) {
                // if stage has a valid selected item, also have a look if the impulse view has already been started
                if (mPlayerIsPlaying) {
                    // there is a danger that the view has been reinitialized and therefore the actual linked view will lose his start state.
                    // We need to actively re-start it.
                    if (!impulse.isStarted()) startImpulse();
                } else {
                    stopImpulse();
                }
            } else {
                stopImpulse();

            }
        }

        /**
         * Icon and impulse swap visibility, so exactly one of them is visible.
         */
        void startImpulse() {
            icon.setVisibility(View.GONE);
            impulse.setVisibility(View.VISIBLE);
            impulse.start();
        }

        void stopImpulse() {
            impulse.stop();
            impulse.setVisibility(View.GONE);
            icon.setVisibility(View.VISIBLE);
        }

        @OnClick(R.id.button2_container)
        void onMoveToDescription() {

            // Callbacks are optional; with none set, clicks do nothing.
            if (mCallback != null) mCallback.onWantsToGoNext(this);
        }

        @OnClick(R.id.on_air_item_container)
        void onClickOnItem() {
            if(mCallback!=null) mCallback.onItemClick(this);
        }
    }

    public class ImpulsiveStageViewHolderSwiped extends BaseImpulsiveStageViewHolder {
        // swiped views
        @InjectView(R.id.on_air_item_container)
        View itemContainer;
        @InjectView(R.id.text_container)
        View cancel;
        @InjectView(R.id.button1_container)
        View delete;


        public ImpulsiveStageViewHolderSwiped(View itemView) {
            super(itemView);
        }

        @Override
        public void prepareView() {
        }

        /**
         * Clears the flag at this row's position and rebinds it, so getItemViewType puts it back
         * in the default layout.
         */
        @OnClick(R.id.text_container)
        void onCancel() {
            // we need to switch back to not swiped in any case
            mIsItemSwiped.set(getAdapterPosition(), new Boolean(false));
            notifyItemChanged(getAdapterPosition());
        }

        @OnClick(R.id.button1_container)
        void onDelete() {
            // The row is switched back before the callback receives the holder.
            onCancel();
            if(mCallback!=null)mCallback.onWantsToDelete(this);
        }

    }
}
