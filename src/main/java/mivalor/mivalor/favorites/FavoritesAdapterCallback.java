/*
 * Lets the favorites list adapter report a swipe-delete request and a switch into multi-select
 * mode to its fragment.
 */
package mivalor.mivalor.favorites;

public interface FavoritesAdapterCallback
{


    public void onWantsToDelete(
            FavoritesRecyclerAdapter.FavoritesViewHolderSwiped holder);

    public void onToggleMultiselect();
}
