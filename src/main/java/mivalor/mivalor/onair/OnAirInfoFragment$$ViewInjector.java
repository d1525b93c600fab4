/*
 * Binds OnAirInfoFragment's layout views to its fields and wires three click handlers, using
 * ButterKnife's Finder to look each view up by id in the given source. inject has to run once the
 * layout exists and before any of the fields is used, and reset undoes it by nulling every field
 * that inject set.
 */
package mivalor.mivalor.onair;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import mivalor.mivalor.R;

public class OnAirInfoFragment$$ViewInjector<T extends OnAirInfoFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup is required: when the id is absent, ButterKnife throws, and the quoted
    // description names the field in that error.
    view = finder.findRequiredView(source, R.id.on_air_info_root, "field 'mRoot'");
    target.mRoot = finder.castView(view, R.id.on_air_info_root, "field 'mRoot'");
    view = finder.findRequiredView(source, R.id.on_air_info_sliding_up_panel, "field 'mSlidingPanel'");
    target.mSlidingPanel = finder.castView(view, R.id.on_air_info_sliding_up_panel, "field 'mSlidingPanel'");
    view = finder.findRequiredView(source, R.id.on_air_info_img, "field 'imvLogo'");
    target.imvLogo = finder.castView(view, R.id.on_air_info_img, "field 'imvLogo'");
    view = finder.findRequiredView(source, R.id.on_air_info_title, "field 'tvTitle'");
    target.tvTitle = finder.castView(view, R.id.on_air_info_title, "field 'tvTitle'");
    // The play view serves as both a field and a click target, so its description names both uses
    // for the error raised when it is missing.
    view = finder.findRequiredView(source, R.id.on_air_info_play, "field 'imvPlay' and method 'togglePlayPause'");
    target.imvPlay = finder.castView(view, R.id.on_air_info_play, "field 'imvPlay'");
    // DebouncingOnClickListener drops clicks that follow too closely on one another, so a quick
    // double tap calls togglePlayPause only once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.togglePlayPause();
        }
      });
    view = finder.findRequiredView(source, R.id.on_air_info_pager, "field 'fragmentPager'");
    target.fragmentPager = finder.castView(view, R.id.on_air_info_pager, "field 'fragmentPager'");
    // The container field is typed as a plain View, so it takes the found view without a cast.
    view = finder.findRequiredView(source, R.id.button_container, "field 'mButtonContainer'");
    target.mButtonContainer = view;
    view = finder.findRequiredView(source, R.id.on_air_info_last_played, "field 'mLastPlayedButton' and method 'onLastPlayedClick'");
    target.mLastPlayedButton = finder.castView(view, R.id.on_air_info_last_played, "field 'mLastPlayedButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onLastPlayedClick();
        }
      });
    view = finder.findRequiredView(source, R.id.on_air_info_weekly_top, "field 'mWeeklyTopButton' and method 'onWeeklyTopClick'");
    target.mWeeklyTopButton = finder.castView(view, R.id.on_air_info_weekly_top, "field 'mWeeklyTopButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onWeeklyTopClick();
        }
      });
    view = finder.findRequiredView(source, R.id.on_air_info_description, "field 'tvDescription'");
    target.tvDescription = finder.castView(view, R.id.on_air_info_description, "field 'tvDescription'");
  }

  /**
   * Nulls exactly the ten fields inject set, which drops the references into the view tree; the
   * click listeners already set on the views are left in place.
   */
  @Override public void reset(T target) {
    target.mRoot = null;
    target.mSlidingPanel = null;
    target.imvLogo = null;
    target.tvTitle = null;
    target.imvPlay = null;
    target.fragmentPager = null;
    target.mButtonContainer = null;
    target.mLastPlayedButton = null;
    target.mWeeklyTopButton = null;
    target.tvDescription = null;
  }
}
