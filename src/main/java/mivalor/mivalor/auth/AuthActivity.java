package mivalor.mivalor.auth;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.JsonObject;

import mivalor.mivalor.App;
import mivalor.mivalor.R;
import mivalor.mivalor.activities.CoreActivity;
import mivalor.mivalor.analytics.Screen;
import mivalor.mivalor.api.ConnectionCallback;
import mivalor.mivalor.api.RequestUtil;
import mivalor.mivalor.custom.AnalyticsFragment;
import mivalor.mivalor.model.update.User;
import mivalor.mivalor.preferences.Preferences;
import mivalor.mivalor.utils.ErrorUtil;
import mivalor.mivalor.utils.logging.L;

import java.util.Arrays;

/**
 * The sign-in screens. Despite its name this is a fragment: CoreActivity shows it full-screen in
 * its content area while nobody is signed in. It hosts the intro screen (SplashFragment) and pushes
 * the sign-in and sign-up forms on its child back stack. A successful sign-in (email, sign-up or
 * Facebook) stores the user and hands over to CoreActivity.showMainUi().
 */
public class AuthActivity extends AnalyticsFragment implements AuthFragmentCallback {

    public static final String TAG = AuthActivity.class.getSimpleName();

    private static final String KEY_HAS_ANIMATION = "has_animation";

    /**
     * True once the intro animation has run. SplashFragment reads it when its view is made: the
     * intro animates only on its first show, later shows put the buttons in place at once.
     */
    public boolean mHasAnimation = false;

    private ProgressDialog mProgressDialog;

    private CallbackManager mCallbackManager;

    /**
     * Network answers come on a pool thread; everything they touch runs through this.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mHasAnimation = savedInstanceState.getBoolean(KEY_HAS_ANIMATION, false);
        }

        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                L.d(TAG, "facebook login success");
                signInWithFacebookToken(loginResult.getAccessToken().getToken());
            }

            @Override
            public void onCancel() {
                L.d(TAG, "facebook login cancelled");
            }

            @Override
            public void onError(FacebookException error) {
                L.d(TAG, "facebook login error " + error);
                showError(error.getMessage());
            }
        });

        getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // The manager reports a push twice, once before the fragments change: the screen
                // is read once they have.
                mMainHandler.removeCallbacks(mReportScreen);
                mMainHandler.post(mReportScreen);
            }
        });

        // The intro screen first; after a restore the child manager brings its own fragments back.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.auth_container, new SplashFragment(), SplashFragment.TAG)
                    .commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_auth, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // By now the intro screen has its views. Its animation runs once, on the first show.
        if (!mHasAnimation) {
            Fragment top = getChildFragmentManager().findFragmentById(R.id.auth_container);
            if (top instanceof SplashFragment && top.getView() != null) {
                ((SplashFragment) top).startAnimation();
                mHasAnimation = true;
            }
        }
        reportScreen();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_HAS_ANIMATION, mHasAnimation);
    }

    @Override
    public void onDestroyView() {
        mMainHandler.removeCallbacks(mReportScreen);
        hideProgress();
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back on a form returns to the intro screen.
     *
     * @return true when a form was closed, false when the intro screen is showing
     */
    public boolean onBackPressed() {
        FragmentManager fm = getChildFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            return true;
        }
        return false;
    }

    /**
     * The screen of the auth fragment on top.
     */
    @Override
    public String getScreenName() {
        Fragment top = isAdded() ? getChildFragmentManager().findFragmentById(R.id.auth_container) : null;
        if (top instanceof AnalyticsFragment) {
            return ((AnalyticsFragment) top).getScreenName();
        }
        return Screen.AUTH_INTRO;
    }

    private final Runnable mReportScreen = new Runnable() {
        @Override
        public void run() {
            reportScreen();
        }
    };

    private void reportScreen() {
        if (isAdded() && getAnalyticsActivity() != null) {
            getAnalyticsActivity().startScreen(getScreenName());
        }
    }

    // AuthFragmentCallback :-----------------------------------------------------------------------

    @Override
    public void onSignInWithFacebookClick() {
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    @Override
    public void onSignInClick() {
        showForm(new SignInFragment(), SignInFragment.TAG);
    }

    @Override
    public void onSignUpClick() {
        showForm(new SignUpFragment(), SignUpFragment.TAG);
    }

    @Override
    public void tryToSignIn(String login, final String pass) {
        showProgress();
        RequestUtil.Users.withTag(TAG).logIn(login, pass, new ConnectionCallback<JsonObject>() {
            @Override
            public void success(JsonObject responseEntity) {
                L.d(TAG, "login success " + responseEntity);
                loadUser(responseEntity, pass, null);
            }

            @Override
            public void error(String errorCode) {
                L.d(TAG, "login error " + errorCode);
                showError(errorCode);
            }
        });
    }

    @Override
    public void tryToSignUp(String firstName, String lastName, String email, final String pass) {
        showProgress();
        // Registering signs the new user in, as a login does.
        RequestUtil.Users.withTag(TAG).register(firstName, lastName, email, pass, new ConnectionCallback<JsonObject>() {
            @Override
            public void success(JsonObject responseEntity) {
                L.d(TAG, "register success " + responseEntity);
                loadUser(responseEntity, pass, null);
            }

            @Override
            public void error(String errorCode) {
                L.d(TAG, "register error " + errorCode);
                showError(errorCode);
            }
        });
    }

    // Recovery dialog :----------------------------------------------------------------------------

    public void showDialogRecovery() {
        AuthRecoverPasswordDialog.show(getChildFragmentManager());
    }

    public void showProgress() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity(), R.style.SpinnerDialogTheme);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setIndeterminate(true);
        }
        mProgressDialog.show();
    }

    public void hideProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    // Sign-in :------------------------------------------------------------------------------------

    private void showForm(Fragment form, String tag) {
        getChildFragmentManager().beginTransaction()
                .replace(R.id.auth_container, form, tag)
                .addToBackStack(tag)
                .commit();
    }

    private void signInWithFacebookToken(final String token) {
        showProgress();
        RequestUtil.Users.withTag(TAG).logInFacebook(token, new ConnectionCallback<JsonObject>() {
            @Override
            public void success(JsonObject responseEntity) {
                L.d(TAG, "facebook sign-in success " + responseEntity);
                loadUser(responseEntity, null, token);
            }

            @Override
            public void error(String errorCode) {
                L.d(TAG, "facebook sign-in error " + errorCode);
                showError(errorCode);
            }
        });
    }

    /**
     * Runs after the server signed the user in (its cookie is stored by now): loads the user, then
     * stores it with the password or the Facebook token and the token's expiry, and opens the app.
     *
     * @param signInAnswer the sign-in answer, with `live_time` in milliseconds
     */
    private void loadUser(JsonObject signInAnswer, final String pass, final String fbToken) {
        final long liveTime = signInAnswer.has("live_time") ? signInAnswer.get("live_time").getAsLong() : 0;
        RequestUtil.Users.withTag(TAG).userInfo(new ConnectionCallback<JsonObject>() {
            @Override
            public void success(JsonObject responseEntity) {
                L.d(TAG, "user " + responseEntity);
                final User user = new User(responseEntity);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Preferences prefs = App.getPrefs();
                        prefs.setUser(user);
                        if (pass != null) {
                            prefs.setPassword(pass);
                        }
                        if (fbToken != null) {
                            prefs.setFbToken(fbToken);
                        }
                        prefs.setTokenExpireTime(liveTime);

                        hideProgress();
                        if (isAdded()) {
                            hideKeyboard();
                            ((CoreActivity) getActivity()).showMainUi();
                        }
                    }
                });
            }

            @Override
            public void error(String errorCode) {
                L.d(TAG, "user info error " + errorCode);
                showError(errorCode);
            }
        });
    }

    /**
     * Hides the progress and shows the server's error as a toast, with the message ErrorUtil has
     * for its code when there is one. Safe from any thread.
     */
    private void showError(final String error) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                Context context = getActivity();
                if (context != null) {
                    String message = ErrorUtil.AuthErrors.getErrorMessage(context, error);
                    Toast.makeText(context, message != null ? message : error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void hideKeyboard() {
        View view = getView();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
