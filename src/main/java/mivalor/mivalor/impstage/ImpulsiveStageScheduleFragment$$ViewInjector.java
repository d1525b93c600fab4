/*
 * Binds the schedule fragment's pager and tab strip from an inflated view. inject looks up each
 * id, fails with the quoted field description if the id is absent, casts the view and stores it in
 * the target's field; reset clears both fields again.
 */
package mivalor.mivalor.impstage;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import com.astuetz.PagerSlidingTabStrip;

import mivalor.mivalor.R;

public class ImpulsiveStageScheduleFragment$$ViewInjector<T extends ImpulsiveStageScheduleFragment> implements ButterKnife.Injector<T> {
    @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.schedule_pager, "field 'mViewPager'");
        target.mViewPager = finder.castView(view, R.id.schedule_pager, "field 'mViewPager'");
        view = finder.findRequiredView(source, R.id.schedule_tabs, "field 'mTabs'");
        target.mTabs = finder.castView(view, R.id.schedule_tabs, "field 'mTabs'");
    }

    @Override public void reset(T target) {
        target.mViewPager = null;
        target.mTabs = null;
    }
}
