/*
 * Wires the password-recovery dialog to its layout. It finds the message field and two buttons in
 * source, stores the field on the dialog, and sends taps on the buttons to its cancel and process
 * handlers. Each lookup fails with its quoted description if the id is missing. reset clears only
 * the field; the listeners stay on the views.
 */
package mivalor.mivalor.auth;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import mivalor.mivalor.R;

public class AuthRecoverPasswordDialog$$ViewInjector<T extends AuthRecoverPasswordDialog> implements ButterKnife.Injector<T> {
    @Override
    public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.feedback_message, "field 'etMessage'");
        target.etMessage = finder.castView(view, R.id.feedback_message, "field 'etMessage'");
        view = finder.findRequiredView(source, R.id.on_air_upgrade_cancel, "method 'onCancelClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCancelClick();
            }
        });
        view = finder.findRequiredView(source, R.id.on_air_upgrade_process, "method 'onProcessClick'");
        // Debounced so a rapid double tap does not send the reset request twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onProcessClick();
            }
        });
    }

    @Override
    public void reset(T target) {
        target.etMessage = null;
    }
}
