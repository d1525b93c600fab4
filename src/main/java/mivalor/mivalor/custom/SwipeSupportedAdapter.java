package mivalor.mivalor.custom;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The flag list starts with one false entry per data item and is never resized here. Callers must
 * keep it in step with the data.
 */
public abstract class SwipeSupportedAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter {

    public static final int ITEM_TYPE_DEFAULT = 0;
    public static final int ITEM_TYPE_SWIPED = 1;
    protected List<Boolean> mIsItemSwiped = new ArrayList<>();

    public SwipeSupportedAdapter(List<Object> data) {
        for (int i = 0; i < data.size(); i++) {
            mIsItemSwiped.add(new Boolean(false));
        }
    }

    /**
     * Must be called after the item was swiped if you want to
     * have the swiped item replaced with the swiped menu
     * @param position position of the swiped item; any other swiped item is reset
     */
    public void notifyItemSwiped(int position) {
        // A position outside the list throws IndexOutOfBoundsException. After this call, at most
        // one item stays marked as swiped.
        mIsItemSwiped.set(position, new Boolean(true));
        for (int i = 0; i < mIsItemSwiped.size(); i++) {
            if (i != position && mIsItemSwiped.get(i)) {
                mIsItemSwiped.set(i, new Boolean(false));
                notifyItemChanged(i);
            }
        }
    }

}
