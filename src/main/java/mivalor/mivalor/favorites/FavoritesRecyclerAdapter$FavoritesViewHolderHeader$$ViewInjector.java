/*
 * Binds the group header row: the shared views through the base injector, then the required title
 * TextView. reset clears the title after the base fields.
 */
package mivalor.mivalor.favorites;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import mivalor.mivalor.R;

public class FavoritesRecyclerAdapter$FavoritesViewHolderHeader$$ViewInjector<T extends FavoritesRecyclerAdapter.FavoritesViewHolderHeader> extends FavoritesRecyclerAdapter$FavoritesViewHolderBase$$ViewInjector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    super.inject(finder, target, source);

    View view;
    // A header layout must contain fav_item_title, because a required lookup fails when the id is
    // missing.
    view = finder.findRequiredView(source, R.id.fav_item_title, "field 'mTitleText'");
    target.mTitleText = finder.castView(view, R.id.fav_item_title, "field 'mTitleText'");
  }

  @Override public void reset(T target) {
    super.reset(target);

    target.mTitleText = null;
  }
}
