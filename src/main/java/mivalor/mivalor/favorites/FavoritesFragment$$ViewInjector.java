/*
 * Binds FavoritesFragment's two section buttons and its pager from the inflated layout, and routes
 * each button's clicks to the fragment's handler; reset drops all three references.
 */
package mivalor.mivalor.favorites;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import mivalor.mivalor.R;

public class FavoritesFragment$$ViewInjector<T extends FavoritesFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Both views are required, so a layout without either id makes injection fail.
    view = finder.findRequiredView(source, R.id.fav_tracks_btn, "field 'mTracksButton' and method 'onTracksClick'");
    target.mTracksButton = finder.castView(view, R.id.fav_tracks_btn, "field 'mTracksButton'");
    // DebouncingOnClickListener drops clicks that follow too closely on one it has just handled,
    // so a rapid double tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onTracksClick();
      }
    });
    view = finder.findRequiredView(source, R.id.fav_mixshow_btn, "field 'mMixshowButton' and method 'onMixshowClick'");
    target.mMixshowButton = finder.castView(view, R.id.fav_mixshow_btn, "field 'mMixshowButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onMixshowClick();
      }
    });
    view = finder.findRequiredView(source, R.id.fav_fragment_pager, "field 'mFragmentPager'");
    target.mFragmentPager = finder.castView(view, R.id.fav_fragment_pager, "field 'mFragmentPager'");
  }

  @Override public void reset(T target) {
    target.mTracksButton = null;
    target.mMixshowButton = null;
    target.mFragmentPager = null;
  }
}
