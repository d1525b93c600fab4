/*
 * Binds the upgrade dialog's three icons and two buttons from a layout source into the fragment's
 * fields. It also attaches debounced click handlers to both buttons. reset clears every stored
 * field. inject needs the fragment's layout to exist, since each lookup requires its view.
 */
package mivalor.mivalor.onair;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import mivalor.mivalor.R;

public class OnAirUpgradeFragment$$ViewInjector<T extends OnAirUpgradeFragment> implements ButterKnife.Injector<T> {
    public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails when the id is missing, and the quoted text names the field in
        // that failure message.
        view = finder.findRequiredView(source, R.id.update_im1, "field 'im1'");
        target.im1 = finder.castView(view, R.id.update_im1, "field 'im1'");
        view = finder.findRequiredView(source, R.id.update_im2, "field 'im2'");
        target.im2 = finder.castView(view, R.id.update_im2, "field 'im2'");
        view = finder.findRequiredView(source, R.id.update_im3, "field 'im3'");
        target.im3 = finder.castView(view, R.id.update_im3, "field 'im3'");
        view = finder.findRequiredView(source, R.id.on_air_upgrade_cancel, "field 'cancelBtn' and method 'onCancelClick'");
        target.cancelBtn = view;
        // The debounced listener drops a repeat tap that arrives before it re-arms, so a quick
        // burst of taps runs onCancelClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View p0) {
                target.onCancelClick();
            }
        });
        view = finder.findRequiredView(source, R.id.on_air_upgrade_process, "field 'processBtn' and method 'onProcessClick'");
        target.processBtn = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View p0) {
                target.onProcessClick();
            }
        });
    }

    public void reset(T target) {
        target.im1 = null;
        target.im2 = null;
        target.im3 = null;
        target.cancelBtn = null;
        target.processBtn = null;
    }
}
