/*
 * Wires the sign-up fragment to its layout. It finds the five input fields, the licence view and
 * the submit button in source and stores them on the fragment, then sends taps on the button to
 * signUp. Each lookup fails with its quoted description if the id is missing or the view has the
 * wrong type. reset nulls all seven fields, leaving the listeners on the views.
 */
package mivalor.mivalor.auth;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import mivalor.mivalor.R;

public class SignUpFragment$$ViewInjector<T extends SignUpFragment> implements ButterKnife.Injector<T> {
    @Override
    public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.sign_up_input_1, "field 'mFirstNameEditText'");
        target.mFirstNameEditText = finder.castView(view, R.id.sign_up_input_1, "field 'mFirstNameEditText'");
        view = finder.findRequiredView(source, R.id.sign_up_input_2, "field 'mLastNameEditText'");
        target.mLastNameEditText = finder.castView(view, R.id.sign_up_input_2, "field 'mLastNameEditText'");
        view = finder.findRequiredView(source, R.id.sign_up_input_3, "field 'mEmailEditText'");
        target.mEmailEditText = finder.castView(view, R.id.sign_up_input_3, "field 'mEmailEditText'");
        view = finder.findRequiredView(source, R.id.sign_up_input_4, "field 'mPasswordEditText'");
        target.mPasswordEditText = finder.castView(view, R.id.sign_up_input_4, "field 'mPasswordEditText'");
        view = finder.findRequiredView(source, R.id.sign_up_input_5, "field 'mConfirmPasswordEditText'");
        target.mConfirmPasswordEditText = finder.castView(view, R.id.sign_up_input_5, "field 'mConfirmPasswordEditText'");
        view = finder.findRequiredView(source, R.id.sign_up_license, "field 'mLicense'");
        // Stored without a cast because the field is a plain View, so any view type with this id
        // is accepted; its click handling is set by the fragment itself, not here.
        target.mLicense = view;
        view = finder.findRequiredView(source, R.id.sign_up_button, "field 'mButton' and method 'signUp'");
        target.mButton = finder.castView(view, R.id.sign_up_button, "field 'mButton'");
        // Debounced so a rapid double tap does not call signUp twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.signUp();
            }
        });
    }

    @Override
    public void reset(T target) {
        target.mFirstNameEditText = null;
        target.mLastNameEditText = null;
        target.mEmailEditText = null;
        target.mPasswordEditText = null;
        target.mConfirmPasswordEditText = null;
        target.mLicense = null;
        target.mButton = null;
    }
}
