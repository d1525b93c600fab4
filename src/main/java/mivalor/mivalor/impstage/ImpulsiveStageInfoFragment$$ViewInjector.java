/*
 * Binds the fragment's view fields to the views found by id in a source and wires three buttons to
 * the fragment's click handlers. inject looks up each required view, casts it to the field's type
 * and stores it on the target, while reset clears the same eight fields. inject must run before
 * any code reads those fields, and after reset the fragment holds no view references.
 */
package mivalor.mivalor.impstage;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import mivalor.mivalor.R;

public class ImpulsiveStageInfoFragment$$ViewInjector<T extends ImpulsiveStageInfoFragment> implements ButterKnife.Injector<T> {
  /**
   * Each lookup carries a description naming the field and, where bound, the method, so an id
   * absent from the layout fails with a message that names them.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.imp_stage_info_root, "field 'mRootLayout'");
    target.mRootLayout = finder.castView(view, R.id.imp_stage_info_root, "field 'mRootLayout'");
    view = finder.findRequiredView(source, R.id.imp_stage_info_sliding_up_panel, "field 'mSlidingPanel'");
    target.mSlidingPanel = finder.castView(view, R.id.imp_stage_info_sliding_up_panel, "field 'mSlidingPanel'");
    view = finder.findRequiredView(source, R.id.imp_stage_info_play, "field 'mPlayPauseButton' and method 'togglePlayPause'");
    target.mPlayPauseButton = finder.castView(view, R.id.imp_stage_info_play, "field 'mPlayPauseButton'");
    // DebouncingOnClickListener ignores a click that arrives while an earlier one is still
    // pending, so a quick double tap reaches togglePlayPause once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        // The listener captures the final target, so the click always reaches the fragment
        // instance that was injected.
        target.togglePlayPause();
      }
    });
    view = finder.findRequiredView(source, R.id.imp_stage_info_on_stage_btn, "field 'mOnStageButton' and method 'onOnStageButtonClick'");
    target.mOnStageButton = finder.castView(view, R.id.imp_stage_info_on_stage_btn, "field 'mOnStageButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onOnStageButtonClick();
      }
    });
    view = finder.findRequiredView(source, R.id.imp_stage_info_schedule_btn, "field 'mScheduleButton' and method 'onScheduleButtonClick'");
    target.mScheduleButton = finder.castView(view, R.id.imp_stage_info_schedule_btn, "field 'mScheduleButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onScheduleButtonClick();
      }
    });
    view = finder.findRequiredView(source, R.id.imp_stage_info_pager, "field 'mChildFragmentPager'");
    target.mChildFragmentPager = finder.castView(view, R.id.imp_stage_info_pager, "field 'mChildFragmentPager'");
    view = finder.findRequiredView(source, R.id.imp_stage_image, "field 'mImage'");
    target.mImage = finder.castView(view, R.id.imp_stage_image, "field 'mImage'");
    view = finder.findRequiredView(source, R.id.imp_stage_button_container, "field 'mButtonContainer'");
    // The field is a plain View, so the found view is stored without a cast.
    target.mButtonContainer = view;
  }

  /**
   * Clears all eight fields that inject set; the click listeners set on the views are not removed
   * here.
   */
  @Override public void reset(T target) {
    target.mRootLayout = null;
    target.mSlidingPanel = null;
    target.mPlayPauseButton = null;
    target.mOnStageButton = null;
    target.mScheduleButton = null;
    target.mChildFragmentPager = null;
    target.mImage = null;
    target.mButtonContainer = null;
  }
}
