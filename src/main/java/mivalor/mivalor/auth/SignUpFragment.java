/*
 * Shows the registration form inside an auth parent and passes a complete, matching entry to that
 * parent. onCreateView binds the layout and sets up colours, masking of both password fields, the
 * Done action on the confirm field, one text watcher shared by all five fields, and the terms
 * link. onAttach takes the parent fragment as the callback, and onResume focuses the first-name
 * field and asks for the keyboard. signUp applies the same all-fields-filled rule as the watcher,
 * then checks that the two passwords match before calling tryToSignUp.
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
import mivalor.mivalor.userinfo.ConditionsFragment;
import mivalor.mivalor.utils.animation.AnimationUtil;
import mivalor.mivalor.utils.logging.L;

public class SignUpFragment extends AnalyticsFragment {
    public static final String TAG = SignUpFragment.class.getSimpleName();

    @InjectView(R.id.sign_up_input_1)
    EditText mFirstNameEditText;

    @InjectView(R.id.sign_up_input_2)
    EditText mLastNameEditText;

    @InjectView(R.id.sign_up_input_3)
    EditText mEmailEditText;

    @InjectView(R.id.sign_up_input_4)
    EditText mPasswordEditText;

    @InjectView(R.id.sign_up_input_5)
    EditText mConfirmPasswordEditText;

    @InjectView(R.id.sign_up_license)
    View mLicense;

    @InjectView(R.id.sign_up_button)
    Button mButton;

    private TextWatcher mFieldsTextWatcher;
    private AuthFragmentCallback mCallback;

    private boolean mIsPasswordVisible = false;

    private int mActiveColor;
    private int mInactiveColor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_up, container, false);
        ButterKnife.inject(this, view);

        initViews();

        return view;
    }

    private void initViews() {

        // As in sign-in, the themed getColor overload needs API 23, so older devices take the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mActiveColor = getResources().getColor(R.color.menu_text_color, getActivity().getTheme());
            mInactiveColor = getResources().getColor(R.color.text_color_inactive, getActivity().getTheme());
        } else {
            mActiveColor = getResources().getColor(R.color.menu_text_color);
            mInactiveColor = getResources().getColor(R.color.text_color_inactive);
        }

        mFieldsTextWatcher = new FieldsTextWatcher();

        mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // Both password fields are masked; Done is handled only on the confirm field.
        mConfirmPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

        mConfirmPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    signUp();
                    return true;
                }
                return false;
            }
        });

        // The same watcher on all five fields makes any edit re-check the whole form.
        mPasswordEditText.addTextChangedListener(mFieldsTextWatcher);
        mFirstNameEditText.addTextChangedListener(mFieldsTextWatcher);
        mLastNameEditText.addTextChangedListener(mFieldsTextWatcher);
        mEmailEditText.addTextChangedListener(mFieldsTextWatcher);
        mConfirmPasswordEditText.addTextChangedListener(mFieldsTextWatcher);

        mLicense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the terms text through ConditionsFragment; the licence view needs no
                // injected handler because this listener is set here.
                ConditionsFragment.show(getContext(), ConditionsFragment.Type.TERMS);
            }
        });
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        try {
            // The parent fragment serves as the callback. A parent of another type throws here,
            // and no parent leaves mCallback null, which signUp checks before calling it.
            mCallback = (AuthFragmentCallback) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AuthFragmentCallback");
        }
    }

    @OnClick(R.id.sign_up_button)
    public void signUp() {
        getAnalyticsActivity().sendEventGA("Authorization", "clicking on \"Sign Up\"", "");

        AnimationUtil.playClickPulseAnimation(mButton);

        String name = mFirstNameEditText.getText().toString();
        String lastname = mLastNameEditText.getText().toString();
        String login = mEmailEditText.getText().toString();
        String pass = mPasswordEditText.getText().toString();
        String confirmPass = mConfirmPasswordEditText.getText().toString();
        // All five fields must be non-empty; any blank one gives the not-filled toast, and this is
        // checked before the passwords are compared.
        if (name.isEmpty() || lastname.isEmpty() || login.isEmpty() || pass.isEmpty() || confirmPass.isEmpty()) {
            Toast.makeText(getActivity(), R.string.auth_not_filled_fields, Toast.LENGTH_SHORT).show();
        } else {
            // Exact string comparison: "abc" against "abd", or "abc" against "abc " with a
            // trailing space, gives the mismatch toast and no request.
            if (!pass.equals(confirmPass)) {
                Toast.makeText(getActivity(), R.string.auth_passwords_not_match, Toast.LENGTH_SHORT).show();
            } else {
                if (mCallback != null)
                    mCallback.tryToSignUp(name, lastname, login, pass);
            }
        }
    }

    @Override
    public String getScreenName() {
        return "Auth sign up screen";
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

            // Same rule as signUp's first check: any one of the five fields empty gives the
            // inactive colour, so the button looks active only when the fill check will pass.
            if (mFirstNameEditText.getText().toString().isEmpty() || mLastNameEditText.getText().toString().isEmpty() || mEmailEditText.getText().toString().isEmpty() || mPasswordEditText.getText().toString().isEmpty() || mConfirmPasswordEditText.getText().toString().isEmpty()) {
                mButton.setTextColor(mInactiveColor);
            } else {
                mButton.setTextColor(mActiveColor);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs directly on resume; the bound fields exist by then because onCreateView comes
        // first.
        showKeyBoard.run();
    }

    Runnable showKeyBoard = new Runnable() {

        @Override
        public void run() {
            L.d(TAG, "run showKeyboard");
            // If the first-name field cannot take focus, no keyboard is requested.
            if (mFirstNameEditText.requestFocus()) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                boolean res = imm.showSoftInput(mFirstNameEditText, InputMethodManager.SHOW_IMPLICIT);
                L.d(TAG, "res = " + res);
            }
        }
    };
}
