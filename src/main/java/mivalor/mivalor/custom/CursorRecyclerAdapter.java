package mivalor.mivalor.custom;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * RecyclerView adapter over a {@link Cursor}. Each row is bound from the cursor moved to that row's
 * position. The cursor belongs to whoever handed it in (usually a loader), so this class never
 * closes it.
 * <p>
 * mIsItemSwiped holds one flag per cursor row; it is rebuilt, all false, whenever the cursor is
 * swapped. View type 0 is the default row and 1 the swiped row.
 */
public abstract class CursorRecyclerAdapter extends SwipeSupportedAdapter<RecyclerView.ViewHolder> {

    private Cursor mCursor;

    /**
     * @param cursor the rows to show; may be null, which shows an empty list
     */
    public CursorRecyclerAdapter(Cursor cursor) {
        super(Collections.emptyList());
        mCursor = cursor;
        resetSwipedFlags();
    }

    /**
     * Binds the holder to the cursor's current row, which has already been moved to the holder's
     * position.
     */
    public abstract void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        mCursor.moveToPosition(position);
        onBindViewHolder(holder, mCursor);
    }

    @Override
    public int getItemCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        return (mIsItemSwiped.size() > position && mIsItemSwiped.get(position)) ? ITEM_TYPE_SWIPED
                : ITEM_TYPE_DEFAULT;
    }

    /**
     * Puts a new cursor in place of the old one, which is not closed (the loader that made it
     * does that). Every row goes back to the default layout.
     * @param cursor the new rows, or null to show nothing
     */
    public void swapCursor(Cursor cursor) {
        mCursor = cursor;
        resetSwipedFlags();
        notifyDataSetChanged();
    }

    /**
     * @return the cursor in use, or null
     */
    public Cursor getCursor() {
        return mCursor;
    }

    /**
     * One false flag per row of the current cursor.
     */
    private void resetSwipedFlags() {
        mIsItemSwiped = new ArrayList<>();
        for (int i = 0; i < getItemCount(); i++) {
            mIsItemSwiped.add(new Boolean(false));
        }
    }
}
