/*
 * Binds the upgrade button to UserInfoUpgradeFragment and routes its debounced clicks to
 * clickOnUpgrade. inject fails if the layout lacks the button, and reset clears the field so the
 * view can be released.
 */
package mivalor.mivalor.userinfo;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import mivalor.mivalor.R;

public class UserInfoUpgradeFragment$$ViewInjector<T extends UserInfoUpgradeFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.imp_seq_upd_button, "field 'upgradeButton' and method 'clickOnUpgrade'");
    target.upgradeButton = finder.castView(view, R.id.imp_seq_upd_button, "field 'upgradeButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.clickOnUpgrade();
      }
    });
  }

  @Override public void reset(T target) {
    // The listener stays on the button; only the field's reference is dropped.
    target.upgradeButton = null;
  }
}
