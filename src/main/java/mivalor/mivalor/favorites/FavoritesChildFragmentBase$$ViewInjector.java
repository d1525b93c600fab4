/*
 * Binds the favorites RecyclerView from an inflated layout into the fragment's mList field, and
 * clears it again on reset.
 */
package mivalor.mivalor.favorites;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import mivalor.mivalor.R;

public class FavoritesChildFragmentBase$$ViewInjector<T extends FavoritesChildFragmentBase> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    // findRequiredView fails if the layout has no fav_list, so every layout given to this fragment
    // must contain that id.
    view = finder.findRequiredView(source, R.id.fav_list, "field 'mList'");
    target.mList = finder.castView(view, R.id.fav_list, "field 'mList'");
  }

  @Override public void reset(T target) {
    target.mList = null;
  }
}
