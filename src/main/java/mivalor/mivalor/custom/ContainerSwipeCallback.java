package mivalor.mivalor.custom;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import mivalor.mivalor.R;

/**
 * The swipe callback of the lists whose onChildDraw moves and fades a row's itemContainer
 * (on_air_item_container) rather than the row. Super resets only the item view, so the container
 * is put back at rest here before the holder shows a row again (after Cancel or an action).
 */
public abstract class ContainerSwipeCallback extends ItemTouchHelper.SimpleCallback {

    public ContainerSwipeCallback(int dragDirs, int swipeDirs) {
        super(dragDirs, swipeDirs);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        View container = viewHolder.itemView.findViewById(R.id.on_air_item_container);
        if (container != null) {
            container.setTranslationX(0);
            container.setAlpha(1f);
        }
    }
}
