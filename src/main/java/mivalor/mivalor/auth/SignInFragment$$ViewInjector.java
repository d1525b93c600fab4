/*
 * Wires the sign-in fragment to its layout. It finds the two input fields and two buttons in
 * source, stores all four on the fragment, and sends debounced taps on the buttons to signIn and
 * restorePassword. Each lookup fails with its quoted description if the id is missing or the view
 * has the wrong type. reset nulls all four fields; the listeners stay on the views.
 */
package mivalor.mivalor.auth;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import mivalor.mivalor.R;

public class SignInFragment$$ViewInjector<T extends SignInFragment> implements ButterKnife.Injector<T> {
    @Override
    public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.sign_in_input_1, "field 'mLoginEditText'");
        target.mLoginEditText = finder.castView(view, R.id.sign_in_input_1, "field 'mLoginEditText'");
        view = finder.findRequiredView(source, R.id.sign_in_input_2, "field 'mPasswordEditText'");
        target.mPasswordEditText = finder.castView(view, R.id.sign_in_input_2, "field 'mPasswordEditText'");
        // One lookup serves both the field and the click handler, so the button is stored and
        // wired from the same view.
        view = finder.findRequiredView(source, R.id.sign_in_button, "field 'mButton' and method 'signIn'");
        target.mButton = finder.castView(view, R.id.sign_in_button, "field 'mButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.signIn();
            }
        });
        view = finder.findRequiredView(source, R.id.forget_password_button, "field 'mForgotPassword' and method 'restorePassword'");
        target.mForgotPassword = finder.castView(view, R.id.forget_password_button, "field 'mForgotPassword'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.restorePassword();
            }
        });
    }

    @Override
    public void reset(T target) {
        target.mLoginEditText = null;
        target.mPasswordEditText = null;
        target.mButton = null;
        target.mForgotPassword = null;
    }
}
