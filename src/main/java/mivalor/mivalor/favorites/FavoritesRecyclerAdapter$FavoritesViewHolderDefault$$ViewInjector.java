/*
 * Binds a normal favorite row. It first binds the shared views, then the container, title,
 * subtitle, checkbox icon and cover. Taps on the container go to onClickToAHolder and long presses
 * go to toggleSelection. reset clears the base fields through super and then its own.
 */
package mivalor.mivalor.favorites;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import mivalor.mivalor.R;

public class FavoritesRecyclerAdapter$FavoritesViewHolderDefault$$ViewInjector<T extends FavoritesRecyclerAdapter.FavoritesViewHolderDefault> extends FavoritesRecyclerAdapter$FavoritesViewHolderBase$$ViewInjector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    super.inject(finder, target, source);

    View view;
    // This is the same container id that the base binds as rootView, so itemContainer and rootView
    // refer to one view.
    view = finder.findRequiredView(source, R.id.on_air_item_container, "field 'itemContainer', method 'onClickToAHolder', and method 'toggleSelection'");
    target.itemContainer = view;
    // DebouncingOnClickListener drops a click that comes right after another, so a quick double
    // tap calls onClickToAHolder only once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onClickToAHolder();
        }
      });
    view.setOnLongClickListener(
      new View.OnLongClickListener() {
        @Override public boolean onLongClick(View p0) {
          // The boolean from toggleSelection goes back to Android, where true marks the long press
          // as consumed.
          return target.toggleSelection();
        }
      });
    view = finder.findRequiredView(source, R.id.on_air_item_text_title, "field 'mTitleText'");
    target.mTitleText = finder.castView(view, R.id.on_air_item_text_title, "field 'mTitleText'");
    view = finder.findRequiredView(source, R.id.on_air_item_text_subtitle, "field 'mSubtitleText'");
    target.mSubtitleText = finder.castView(view, R.id.on_air_item_text_subtitle, "field 'mSubtitleText'");
    view = finder.findRequiredView(source, R.id.on_air_item_icon, "field 'mIcon'");
    target.mIcon = finder.castView(view, R.id.on_air_item_icon, "field 'mIcon'");
    view = finder.findRequiredView(source, R.id.favorites_item_cover, "field 'mCover'");
    target.mCover = finder.castView(view, R.id.favorites_item_cover, "field 'mCover'");
  }

  @Override public void reset(T target) {
    super.reset(target);

    target.itemContainer = null;
    target.mTitleText = null;
    target.mSubtitleText = null;
    target.mIcon = null;
    target.mCover = null;
  }
}
