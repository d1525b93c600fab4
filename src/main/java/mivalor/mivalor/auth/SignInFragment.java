/*
 * Shows the login form inside an auth parent and hands the filled-in credentials to that parent.
 * onCreateView binds the layout, then sets up colours, password masking, the keyboard Done action
 * and one shared text watcher. onAttach takes the parent fragment as the callback, and onResume
 * focuses the login field and asks for the keyboard. signIn either toasts or calls tryToSignIn,
 * and restorePassword asks the parent to show the recovery dialog. The watcher and signIn use the
 * same empty-field rule, so the button colour shows whether a tap will go through.
 */
package mivalor.mivalor.auth;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import mivalor.mivalor.R;
import mivalor.mivalor.custom.AnalyticsFragment;
import mivalor.mivalor.utils.animation.AnimationUtil;
import mivalor.mivalor.utils.logging.L;

public class SignInFragment extends AnalyticsFragment {
    public static final String TAG = SignInFragment.class.getSimpleName();
    @InjectView(R.id.sign_in_input_1)
    EditText mLoginEditText;

    @InjectView(R.id.sign_in_input_2)
    EditText mPasswordEditText;

    @InjectView(R.id.sign_in_button)
    Button mButton;

    @InjectView(R.id.forget_password_button)
    Button mForgotPassword;

    private TextWatcher mFieldsTextWatcher;
    private AuthFragmentCallback mCallback;

    private boolean mIsPasswordVisible = false;

    private int mActiveColor;
    private int mInactiveColor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);
        ButterKnife.inject(this, view);

        initViews();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Run directly rather than posted, so focus and the keyboard are requested as soon as the
        // fragment resumes; the bound fields exist by then because onCreateView comes first.
        showKeyBoard.run();
    }

    private void initViews() {
        // The themed getColor overload exists only from API 23; older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mActiveColor = getResources().getColor(R.color.menu_text_color, getActivity().getTheme());
            mInactiveColor = getResources().getColor(R.color.text_color_inactive, getActivity().getTheme());
        } else {
            mActiveColor = getResources().getColor(R.color.menu_text_color);
            mInactiveColor = getResources().getColor(R.color.text_color_inactive);
        }

        // One watcher instance serves both fields, and on each change it reads both fields rather
        // than the edited text.
        mFieldsTextWatcher = new FieldsTextWatcher();

        mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

        mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard submits like the button; returning false for other actions
                // leaves them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    signIn();
                    return true;
                }
                return false;
            }
        });

        mPasswordEditText.addTextChangedListener(mFieldsTextWatcher);
        mLoginEditText.addTextChangedListener(mFieldsTextWatcher);
    }

    Runnable showKeyBoard = new Runnable() {

        @Override
        public void run() {
            L.d(TAG, "run showKeyboard");
            // requestFocus returns false if the field cannot take focus, and then no keyboard is
            // requested.
            if (mLoginEditText.requestFocus()) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                boolean res = imm.showSoftInput(mLoginEditText, InputMethodManager.SHOW_IMPLICIT);
                L.d(TAG, "res = " + res);
            }
        }
    };

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // The callback is the parent fragment, not the activity. A parent that is not an
            // AuthFragmentCallback throws here, and with no parent the cast yields null, which
            // signIn checks.
            mCallback = (AuthFragmentCallback) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AuthFragmentCallback");
        }
    }

    @OnClick(R.id.sign_in_button)
    public void signIn() {
        getAnalyticsActivity().sendEventGA("Authorization", "clicking on \"Sign In\"", "");

        AnimationUtil.playClickPulseAnimation(mButton);

        String login = mLoginEditText.getText().toString();
        String pass = mPasswordEditText.getText().toString();
        // Either field empty, e.g. a login with a blank password, gives a toast and no request.
        if (login.isEmpty() || pass.isEmpty()) {
            Toast.makeText(getActivity(), R.string.auth_not_filled_fields, Toast.LENGTH_SHORT).show();
        } else {
            if (mCallback != null)
                mCallback.tryToSignIn(login, pass);
        }
    }

    @OnClick(R.id.forget_password_button)
    public void restorePassword() {
        getAnalyticsActivity().sendEventGA("Authorization", "clicking on \"Forgot password\"", "");
        AnimationUtil.playClickPulseAnimation(mForgotPassword);

        ((AuthActivity) getParentFragment()).showDialogRecovery();
    }

    @Override
    public String getScreenName() {
        return "Auth sign in screen";
    }

    private class FieldsTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // Checks both fields on every edit: login "a" with an empty password gives the
            // inactive colour, and two non-empty fields give the active one.
            if (mLoginEditText.getText().toString().isEmpty() || mPasswordEditText.getText().toString().isEmpty()) {
                mButton.setTextColor(mInactiveColor);
            } else {
                mButton.setTextColor(mActiveColor);
            }
        }
    }
}
