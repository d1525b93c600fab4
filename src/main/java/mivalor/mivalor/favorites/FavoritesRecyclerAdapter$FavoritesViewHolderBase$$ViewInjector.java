/*
 * Looks up the views that all favorites row holders share in a row's layout and stores them on the
 * holder; reset clears both references again.
 */
package mivalor.mivalor.favorites;

import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import mivalor.mivalor.R;

public class FavoritesRecyclerAdapter$FavoritesViewHolderBase$$ViewInjector<T extends FavoritesRecyclerAdapter.FavoritesViewHolderBase> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.on_air_item_container, "field 'rootView'");
    target.rootView = view;

    // findOptionalView returns null when a layout has no icon_container, so mIconContainer is null
    // for such rows.
    view = finder.findOptionalView(source, R.id.icon_container, null);
    target.mIconContainer = finder.castView(view, R.id.icon_container, "field 'mIconContainer'");
  }

  @Override public void reset(T target) {
    target.rootView = null;
    target.mIconContainer = null;
  }
}
