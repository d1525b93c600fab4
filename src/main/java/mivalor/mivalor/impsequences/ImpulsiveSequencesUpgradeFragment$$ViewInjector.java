/*
 * Binds the upgrade screen's button and two text views to the fragment's fields. The button gets a
 * debounced listener that calls clickOnUpgrade. reset clears all three fields.
 */
package mivalor.mivalor.impsequences;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import mivalor.mivalor.R;

public class ImpulsiveSequencesUpgradeFragment$$ViewInjector<T extends ImpulsiveSequencesUpgradeFragment> implements ButterKnife.Injector<T> {
	@Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
		View view;
		// One lookup serves both the field and the click listener, so a missing button fails once
		// naming both.
		view = finder.findRequiredView(source, R.id.imp_seq_upd_button, "field 'upgradeButton' and method 'clickOnUpgrade'");
		target.upgradeButton = finder.castView(view, R.id.imp_seq_upd_button, "field 'upgradeButton'");
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.clickOnUpgrade();
			}
		});
		view = finder.findRequiredView(source, R.id.is_upgrade_text_3, "field 'text3'");
		target.text3 = finder.castView(view, R.id.is_upgrade_text_3, "field 'text3'");
		view = finder.findRequiredView(source, R.id.is_upgrade_text_4, "field 'text4'");
		target.text4 = finder.castView(view, R.id.is_upgrade_text_4, "field 'text4'");
	}

	/**
	 * Clears every field that inject set. The button's listener is left in place.
	 */
	@Override public void reset(T target) {
		target.upgradeButton = null;
		target.text3 = null;
		target.text4 = null;
	}
}
