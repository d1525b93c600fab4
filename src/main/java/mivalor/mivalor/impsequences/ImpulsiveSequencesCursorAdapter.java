/*
 * Shows channel rows from a cursor in a RecyclerView, choosing for each position between a default
 * layout and a swiped layout through the inherited mIsItemSwiped flags. onCreateViewHolder
 * inflates the matching holder, onBindViewHolder hands it the cursor row, and each holder rebuilds
 * its Channel and fills its views. The adapter keeps one selected position and a playing flag;
 * selectItem and setPlayingState change them and request rebinds, during which the default holder
 * starts or stops its impulse animation. Clicks are reported to the optional callback.
 */
package mivalor.mivalor.impsequences;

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
import mivalor.mivalor.utils.logging.L;
import mivalor.mivalor.views.impulseview.ImpulseView;

/**
 * Cursor-backed adapter for channels; an item is shown either in its default
 * layout or, once swiped, in a layout offering cancel and delete actions.
 */
public class ImpulsiveSequencesCursorAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {

    public static final String TAG = ImpulsiveSequencesCursorAdapter.class.getSimpleName();

    private Context mContext;
    private ImpulsiveSequencesCursorAdapterCallback mCallback;
    /**
     * Starts at NO_POSITION, meaning no row is selected; setPlayingState rebinds nothing until a
     * selection exists.
     */
    private int mSelectedItemIndex = RecyclerView.NO_POSITION;
    private boolean mPlayerIsPlaying = false;

    public ImpulsiveSequencesCursorAdapter(Context context, Cursor cursor, ImpulsiveSequencesCursorAdapterCallback callback) {
        super(cursor);
        mContext = context;
        mCallback = callback;
    }

    public abstract class BaseImpSeqViewHolder extends RecyclerView.ViewHolder {

        protected Channel channel;

        public BaseImpSeqViewHolder(View itemView) {
            super(itemView);
            // Injection runs in the base constructor, so the subclass view fields are filled
            // before the subclass constructor body uses them.
            ButterKnife.inject(this, itemView);
        }

        /**
         * Builds a fresh Channel from the cursor's current row and then lets the subclass set up
         * its views; overrides call this first so that channel is ready.
         */
        public void attachData(Cursor cursor) {
            channel = new Channel(cursor);
            prepareView();
        }

        public abstract void prepareView();
    }


    public class ImpSeqViewHolderDefault extends BaseImpSeqViewHolder {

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



        public ImpSeqViewHolderDefault(View itemView) {
            super(itemView);

            // The next and add buttons are hidden for every default row; INVISIBLE keeps their
            // space in the layout.
            next.setVisibility(View.INVISIBLE);
            add.setVisibility(View.INVISIBLE);
        }

        @Override
        public void attachData(Cursor cursor) {
            super.attachData(cursor);

            text.setText(channel.mName);

            impulse.setColor(channel.mColorInteger);

            // Example: after selectItem(2, true), row 2 starts the impulse unless it is already
            // running, so rebinding does not restart it. Every other row, and row 2 once playing
            // stops, shows the icon again.
            if (mSelectedItemIndex == getAdapterPosition()) {
                if (mPlayerIsPlaying) {
                    if (!impulse.isStarted()) {
                        startImpulse();
                    }
                } else {
                    stopImpulse();
                }
            } else {
                stopImpulse();
            }
        }

        @Override
        public void prepareView() {
            // The icon is loaded only when the channel reports a new image; otherwise it is
            // cleared (an empty address also cancels a load still running for a recycled row).
            if (channel.hasNewImage()) {
                App.getImageLoader().displayImage(channel.getImageUrl(), icon);
            } else {
                App.getImageLoader().displayImage(null, icon);
            }
        }

        @OnClick(R.id.on_air_item_container)
        void onItemClick() {
            if (mCallback != null) {
                mCallback.onItemClick(this);
            }
        }

        /**
         * Swaps the icon for the running impulse view; stopImpulse reverses this.
         */
        void startImpulse() {
            icon.setVisibility(View.GONE);
            impulse.setVisibility(View.VISIBLE);
            impulse.start();
        }

        void stopImpulse() {
            L.d(TAG, "stopImpulse " + getAdapterPosition());
            impulse.stop();
            impulse.setVisibility(View.GONE);
            icon.setVisibility(View.VISIBLE);
        }
    }

    public class ImpSeqViewHolderSwiped extends BaseImpSeqViewHolder {

        @InjectView(R.id.text_container)
        View text;
        @InjectView(R.id.button1_container)
        View textAdd;
        @InjectView(R.id.button2_container)
        View imgAdd;

        public ImpSeqViewHolderSwiped(View itemView) {
            super(itemView);
        }

        @Override
        public void attachData(Cursor cursor) {
            super.attachData(cursor);
        }

        @Override
        public void prepareView() {
        }

        @OnClick(R.id.text_container)
        void onCancel() {
            // Clearing the flag before notifyItemChanged makes getItemViewType return the default
            // type, so the row is rebuilt with the default layout.
            mIsItemSwiped.set(getAdapterPosition(), new Boolean(false));
            ImpulsiveSequencesCursorAdapter.this.notifyItemChanged(getAdapterPosition());

            if (mCallback != null) {
                mCallback.onCancelClick(this);
            }
        }

        @OnClick({R.id.button1_container, R.id.button2_container})
        void onAddToImpulse() {
            // Cancelling first restores the default row, so the callback gets onCancelClick
            // followed by onWantsToDelete for the same holder.
            onCancel();

            if (mCallback != null) {
                mCallback.onWantsToDelete(this);
            }
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseImpSeqViewHolder holder;

        // Any view type other than the default one gets the swiped layout.
        if (viewType == ITEM_TYPE_DEFAULT) {
            View v = LayoutInflater.from(mContext).inflate(R.layout.on_air_default, parent, false);
            holder = new ImpSeqViewHolderDefault(v);
        } else {
            View v = LayoutInflater.from(mContext).inflate(R.layout.imp_seq_item_swiped, parent, false);
            holder = new ImpSeqViewHolderSwiped(v);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        ((BaseImpSeqViewHolder) holder).attachData(cursor);
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the end of the flag list count as not swiped; for example, with three
        // flags, position 5 is shown in the default layout.
        return (mIsItemSwiped.size() > position && mIsItemSwiped.get(position)) ? ITEM_TYPE_SWIPED : ITEM_TYPE_DEFAULT;
    }

    /**
     * Both the previously and newly selected rows are notified, so the old one stops its impulse
     * and the new one applies the playing state when it rebinds.
     */
    public void selectItem(int index, boolean isPlaying) {
        int oldSelection = mSelectedItemIndex;
        mSelectedItemIndex = index;
        mPlayerIsPlaying = isPlaying;
        notifyItemChanged(oldSelection);
        notifyItemChanged(mSelectedItemIndex);
    }

    public void setPlayingState(boolean isPlaying) {
        L.d(TAG, "setPlayingState " + isPlaying + ", " + mSelectedItemIndex);
        // Only the selected row can show a running impulse, so only that row needs rebinding.
        mPlayerIsPlaying = isPlaying;

        // if there has been a selection
        if (mSelectedItemIndex != RecyclerView.NO_POSITION) {
            notifyItemChanged(mSelectedItemIndex);
        }
    }
}
