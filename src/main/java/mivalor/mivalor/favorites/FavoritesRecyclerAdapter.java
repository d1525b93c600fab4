/*
 * Shows favorite songs in a RecyclerView grouped by channel, with a header row before each group.
 * The constructor splits the songs into a channel map and flattens it into mData. mIsItemSwiped is
 * kept as a parallel flag list with the same indices. getItemViewType reads both lists to pick a
 * header, normal or swiped row, and onCreateViewHolder inflates the matching holder. Selection
 * goes through one MultiSelector shared by all holders. Swipe state is set by notifyItemSwiped and
 * cleared by the swiped holder's buttons.
 */
package mivalor.mivalor.favorites;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnLongClick;
import butterknife.Optional;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.bignerdranch.android.multiselector.SwappingHolder;

import mivalor.mivalor.App;
import mivalor.mivalor.R;
import mivalor.mivalor.model.update.FavoriteSong;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FavoritesRecyclerAdapter
        extends RecyclerView.Adapter<FavoritesRecyclerAdapter.FavoritesViewHolderBase> {
    public static final int ITEM_TYPE_HEADER = 0;
    public static final int ITEM_TYPE_FAV = 1;
    public static final int ITEM_TYPE_SWIPED = 2;
    /**
     * There is one selector for the whole list, and every holder registers with it through its
     * base constructor.
     */
    private MultiSelector mMultiSelector;
    private FavoritesAdapterCallback mCallback;
    private Context mContext;

    /**
     * Holds the channels seen so far while grouping; a channel key is put into data at the same
     * moment it enters this set.
     */
    private HashSet<String> groups;
    /**
     * Songs per channel. Because this is a HashMap, its iteration order, and with it the order of
     * groups on screen, need not match the order the songs arrived in.
     */
    private Map<String, List<FavoriteSong>> data;

    /**
     * Rows as displayed: each group's FavoritesAdapterTitle followed by its songs. Adapter
     * positions index this list directly.
     */
    private List<FavoritesAdapterItemInterface> mData;
    /**
     * One flag per row of mData at the same index; true makes getItemViewType return
     * ITEM_TYPE_SWIPED for a real item.
     */
    protected List<Boolean> mIsItemSwiped;

    public FavoritesRecyclerAdapter(Context context, List<FavoriteSong> data,
                                    FavoritesAdapterCallback callback) {
        mContext = context;
        mCallback = callback;
        mMultiSelector = new MultiSelector();

        groups = new HashSet<>();
        this.data = new HashMap<>();
        mData = new ArrayList<>();
        mIsItemSwiped = new ArrayList<>();

        // Grouping must finish before fillDataList, which only reads the filled map. A null list
        // leaves both lists empty, so getItemCount returns 0.
        divideDataByGroups(data);
        fillDataList();
    }

    public MultiSelector getMultiSelector() {
        return mMultiSelector;
    }

    /**
     * Keeps only rows whose isRealItem is true, skipping headers, and returns the songs in display
     * order.
     */
    public List<FavoriteSong> getAllData() {
        List<FavoriteSong> result = new ArrayList<>();
        for (int i = 0; i < mData.size(); i++) {
            FavoritesAdapterItemInterface item = mData.get(i);
            if (item.isRealItem()) {
                result.add((FavoriteSong) item);
            }
        }
        return result;
    }

    /**
     * Maps each position selected in the MultiSelector back to its row in mData. Header rows are
     * dropped by the isRealItem check, and the result follows the order of getSelectedPositions.
     */
    public List<FavoriteSong> getSelectedData() {
        List<FavoriteSong> result = new ArrayList<>();
        List<Integer> selection = mMultiSelector.getSelectedPositions();
        for (int i = 0; i < selection.size(); i++) {
            FavoritesAdapterItemInterface item = mData.get(selection.get(i));
            if (item.isRealItem()) {
                result.add((FavoriteSong) item);
            }
        }
        return result;
    }

    /**
     * Groups songs by mChannel. Example: songs A in channel X, B in Y and C in X give data {X: [A,
     * C], Y: [B]}, keeping arrival order inside each group.
     */
    private void divideDataByGroups(List<FavoriteSong> data) {
        if (data != null) {
            for (FavoriteSong song : data) {
                String _group = song.mChannel;
                if (!groups.contains(_group)) {
                    groups.add(_group);
                    List<FavoriteSong> _data = new ArrayList<>();
                    _data.add(song);
                    this.data.put(_group, _data);
                } else {
                    this.data.get(_group).add(song);
                }
            }
        }
    }

    /**
     * Adds one false swipe flag for every row, so both lists stay the same length. The example
     * groups give five rows: title X, A, C, title Y, B, or Y's block first, depending on map
     * order.
     */
    private void fillDataList() {
        Set<Map.Entry<String, List<FavoriteSong>>> dataSet = data.entrySet();
        for (Map.Entry<String, List<FavoriteSong>> entry : dataSet) {
            mData.add(new FavoritesAdapterTitle(entry.getKey()));
            mIsItemSwiped.add(new Boolean(false));
            for (FavoriteSong song : entry.getValue()) {
                mData.add(song);
                mIsItemSwiped.add(new Boolean(false));
            }
        }
    }

    @Override
    public FavoritesViewHolderBase onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        FavoritesViewHolderBase holder;
        View v;
        // Any other type, in practice ITEM_TYPE_HEADER, falls to default and gets a header holder.
        switch (viewType) {
            case ITEM_TYPE_FAV:
                v = LayoutInflater.from(mContext).inflate(
                        R.layout.favorites_item, parent, false);
                holder = new FavoritesViewHolderDefault(v);
                break;
            case ITEM_TYPE_SWIPED:
                v = LayoutInflater.from(mContext).inflate(
                        R.layout.favorites_item_swiped, parent, false);
                holder = new FavoritesViewHolderSwiped(v);
                break;
            default: // header
                v = LayoutInflater.from(mContext).inflate(
                        R.layout.favorites_title_item, parent, false);
                holder = new FavoritesViewHolderHeader(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(FavoritesViewHolderBase holder, int position) {
        // Each holder casts the row to the type it expects, so the holder type chosen for a
        // position must match the row stored there.
        holder.attachData(mData.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        // Headers are never shown as swiped. For a real item, the size check treats a missing flag
        // as not swiped. Example: flags [false, true, false] make position 1 a swiped row if it
        // holds a song.
        return mData.get(position).isRealItem() ?
                (mIsItemSwiped.size() > position && mIsItemSwiped.get(position) ? ITEM_TYPE_SWIPED
                        : ITEM_TYPE_FAV) : ITEM_TYPE_HEADER;
    }

    /**
     * Leaves only position flagged. Any other flagged row is reset and passed to
     * notifyItemChanged, so it is rebound as a normal row. A position outside mIsItemSwiped throws
     * IndexOutOfBoundsException.
     */
    public void notifyItemSwiped(int position) {
        mIsItemSwiped.set(position, new Boolean(true));
        for (int i = 0; i < mIsItemSwiped.size(); i++) {
            if (i != position && mIsItemSwiped.get(i)) {
                mIsItemSwiped.set(i, new Boolean(false));
                FavoritesRecyclerAdapter.this.notifyItemChanged(i);
            }
        }
    }

    @Override
    public int getItemCount() {
        return (mData == null ? 0 : mData.size());
    }

    /**
     * Common holder for all row types; passing mMultiSelector to SwappingHolder ties each row to
     * the shared selection.
     */
    public abstract class FavoritesViewHolderBase extends SwappingHolder {
        @InjectView(R.id.icon_container)
        @Optional
        ViewGroup mIconContainer;

        @InjectView(R.id.on_air_item_container)
        View rootView;

        public FavoritesViewHolderBase(View itemView) {
            super(itemView, mMultiSelector);
        }

        /**
         * Called from onBindViewHolder with the row at the holder's position; each subclass casts
         * it to its own row type.
         */
        public abstract void attachData(FavoritesAdapterItemInterface item);
    }

    public class FavoritesViewHolderDefault extends FavoritesViewHolderBase {
        @InjectView(R.id.on_air_item_container)
        View itemContainer;

        @InjectView(R.id.on_air_item_text_title)
        TextView mTitleText;

        @InjectView(R.id.on_air_item_text_subtitle)
        TextView mSubtitleText;

        @InjectView(R.id.on_air_item_icon)
        ImageView mIcon;

        @InjectView(R.id.favorites_item_cover)
        ImageView mCover;

        public FavoriteSong mSong;

        public FavoritesViewHolderDefault(View itemView) {
            super(itemView);

            // Context.getDrawable exists from Lollipop on, so older releases fall back to
            // Resources.getDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setSelectionModeBackgroundDrawable(mContext.getDrawable(R.drawable.favorites_item_selected));
            } else {
                setSelectionModeBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.favorites_item_selected));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setDefaultModeBackgroundDrawable(mContext.getDrawable(R.drawable.element_background));
            } else {
                setDefaultModeBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.element_background));
            }

            ButterKnife.inject(this, itemView);
        }

        @Override
        public void attachData(FavoritesAdapterItemInterface data) {
            attachData((FavoriteSong) data);
        }

        /**
         * Builds a FavoriteSong from the cursor's current row, then shows it the same way as the
         * FavoriteSong overload.
         */
        public void attachData(Cursor c) {
            mSong = new FavoriteSong(c);
            mTitleText.setText(mSong.mSinger);
            mSubtitleText.setText(mSong.mSong);

            App.getImageLoader().displayImage(mSong.mCoverSmall, mCover);
        }

        public void attachData(FavoriteSong song) {
            mSong = song;
            mTitleText.setText(mSong.mSinger);
            mSubtitleText.setText(mSong.mSong);

            App.getImageLoader().displayImage(mSong.mCoverSmall, mCover);
        }


        /**
         * Short taps are handed to the MultiSelector's tapSelection together with this holder.
         */
        @OnClick(R.id.on_air_item_container)
        void onClickToAHolder() {
            if (mMultiSelector.tapSelection(this)) {
            }
        }

        /**
         * The first long press turns on selection mode and tells the callback once; later long
         * presses only select. A row that is already activated is left as it is.
         */
        @OnLongClick(R.id.on_air_item_container)
        boolean toggleSelection() {
            if (!mMultiSelector.isSelectable()) {
                mMultiSelector.setSelectable(true);
                mCallback.onToggleMultiselect();
            }
            if (!isActivated())
                mMultiSelector.setSelected(this, true);

            return true;
        }

        /**
         * Swaps the checkbox icon to match the activated state, after SwappingHolder's own
         * handling.
         */
        @Override
        public void setActivated(boolean isActivated) {
            super.setActivated(isActivated);

            if (isActivated) {
                mIcon.setImageResource(R.drawable.favorites_item_checkbox_selected);
            } else {
                mIcon.setImageResource(R.drawable.favorites_item_checkbox_unselected);
            }
        }

        /**
         * In selection mode the checkbox icon replaces the cover, and leaving selection mode
         * brings the cover back.
         */
        @Override
        public void setSelectable(boolean isSelectable) {
            super.setSelectable(isSelectable);

            if (isSelectable) {
                mIcon.setVisibility(View.VISIBLE);
                mCover.setVisibility(View.GONE);
            } else {
                mIcon.setVisibility(View.GONE);
                mCover.setVisibility(View.VISIBLE);
            }
        }
    }

    public class FavoritesViewHolderHeader extends FavoritesViewHolderBase {
        public FavoritesAdapterTitle mData;
        @InjectView(R.id.fav_item_title)
        TextView mTitleText;

        public FavoritesViewHolderHeader(View itemView) {
            super(itemView);
            ButterKnife.inject(this, itemView);
        }

        @Override
        public void attachData(FavoritesAdapterItemInterface data) {
            mData = (FavoritesAdapterTitle) data;
            mTitleText.setText(mData.mItemTitle);
        }

        /**
         * Shows the header's icon container only while selection mode is on.
         */
        @Override
        public void setSelectable(boolean isSelectable) {
            super.setSelectable(isSelectable);

            mIconContainer.setVisibility(isSelectable ? View.VISIBLE : View.GONE);

        }
    }


    public class FavoritesViewHolderSwiped extends FavoritesViewHolderBase {
        @InjectView(R.id.text_container)
        View text;
        @InjectView(R.id.button1_container)
        View textAdd;
        @InjectView(R.id.button2_container)
        View imgAdd;
        /**
         * Holds the song bound to this row, kept on the same holder that onRemoveFromFavorites
         * passes to onWantsToDelete.
         */
        public FavoriteSong mSong;

        public FavoritesViewHolderSwiped(View itemView) {
            super(itemView);
            ButterKnife.inject(this, itemView);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setSelectionModeBackgroundDrawable(mContext.getDrawable(R.drawable.favorites_item_selected));
            } else {
                setSelectionModeBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.favorites_item_selected));
            }
        }

        @Override
        public void attachData(FavoritesAdapterItemInterface data) {
            mSong = (FavoriteSong) data;
        }

        /**
         * Clears this row's swipe flag and notifies the change, so the row is rebound as
         * ITEM_TYPE_FAV.
         */
        @OnClick(R.id.text_container)
        void onCancel() {
            mIsItemSwiped.set(getAdapterPosition(), new Boolean(false));
            FavoritesRecyclerAdapter.this.notifyItemChanged(getAdapterPosition());
        }

        /**
         * Runs onCancel first so the row returns to normal, then passes this holder to the
         * callback when one is set.
         */
        @OnClick({R.id.button1_container, R.id.button2_container})
        void onRemoveFromFavorites() {
            onCancel();
            if (mCallback != null)
                mCallback.onWantsToDelete(this);
        }
    }

    /**
     * Header row. Its false isRealItem keeps it out of getAllData and getSelectedData and makes
     * getItemViewType return ITEM_TYPE_HEADER.
     */
    public class FavoritesAdapterTitle implements FavoritesAdapterItemInterface {
        public String mItemTitle;

        public FavoritesAdapterTitle(String mItemTitle) {
            this.mItemTitle = mItemTitle;
        }

        @Override
        public boolean isRealItem() {
            return false;
        }
    }
}
