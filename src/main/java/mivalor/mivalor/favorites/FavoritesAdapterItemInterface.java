/*
 * Lets list items say whether they stand for real data through isRealItem.
 */
package mivalor.mivalor.favorites;

public interface FavoritesAdapterItemInterface
{

    public boolean isRealItem();
}
