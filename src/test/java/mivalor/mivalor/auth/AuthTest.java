/*
 * Drives the app's sign-in flows end to end under Robolectric, starting each test from a launched
 * CoreActivity and checking the results in App.getPrefs(), App.getAuthCookie() and Host.server().
 * The helpers share one lookup path: auth finds the AuthActivity fragment by its tag, top finds
 * the child in its auth_container, and view, click and type act on that child's views, so they
 * work only while the auth screen is on top. Each click idles the main looper so posted fragment
 * transactions run. Server answers come back on other threads, so the tests poll for them with
 * Host.waitFor rather than asserting at once.
 */
package mivalor.mivalor.auth;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.CookieManager;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import mivalor.mivalor.App;
import mivalor.mivalor.Host;
import mivalor.mivalor.R;
import mivalor.mivalor.activities.CoreActivity;
import mivalor.mivalor.api.ConnectionPool;
import mivalor.mivalor.onair.OnAirFragment;
import mivalor.mivalor.player.PlayerFragment;
import mivalor.mivalor.userinfo.ConditionsFragment;
import mivalor.mivalor.userinfo.UserInfoFragment;
import standin.server.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sign-in screens, driven from the app's start signed out: intro, sign in, sign up,
 * Facebook, password recovery and log out, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    // Intro screen :-------------------------------------------------------------------------------

    @Test
    public void introAnimatesOnFirstShowAndComesBackAtOnce() {
        // Frames come only as the test moves the clock, so the animation can be watched.
        ShadowChoreographer.setPaused(true);
        // Because the Choreographer is paused before launch, no frame has run yet: the logo is
        // still at translation 0 and the buttons are GONE.
        CoreActivity activity = Host.launch();
        View logo = view(activity, R.id.splash_logo);
        View buttons = view(activity, R.id.splash_container);
        // The logo's resting translation once it has slid down; the float checks below use a 0.01
        // tolerance.
        float offset = activity.getResources().getDimensionPixelOffset(R.dimen.auth_logo_bottom_offset);
        assertEquals(0f, logo.getTranslationY(), 0.01f);
        assertEquals(View.GONE, buttons.getVisibility());

        // The logo slides down, then the buttons fade in.
        frames(1900);
        assertEquals(offset, logo.getTranslationY(), 0.01f);
        assertTrue(buttons.getAlpha() < 1f);
        // A further 63 frames (about 1 s) let the fade finish.
        frames(1000);
        assertEquals(View.VISIBLE, buttons.getVisibility());
        assertEquals(1f, buttons.getAlpha(), 0.01f);

        // A round trip to the sign-in form and back takes only about 7 frames each way, far
        // shorter than the first animation, so the end state below shows the intro was restored
        // without replaying it.
        click(activity, R.id.auth_button_sign_in);
        frames(100);
        assertTrue(top(activity) instanceof SignInFragment);
        activity.onBackPressed();
        frames(100);

        // Back within a few frames, with no animation: the buttons are there, the logo in place.
        assertTrue(top(activity) instanceof SplashFragment);
        // Views are looked up again from the current top fragment rather than reusing logo and
        // buttons, so the checks hold whether or not the splash view was rebuilt.
        assertEquals(offset, view(activity, R.id.splash_logo).getTranslationY(), 0.01f);
        assertEquals(View.VISIBLE, view(activity, R.id.splash_container).getVisibility());
        assertEquals(1f, view(activity, R.id.splash_container).getAlpha(), 0.01f);
    }

    // Sign in :------------------------------------------------------------------------------------

    @Test
    public void signInStoresTheUserAndOpensOnAir() {
        // The account is created with true here, and the later isFreeUser check is false; the
        // log-out test uses false and sees true.
        String email = Host.register(true);
        forgetCookie();
        CoreActivity activity = openForm(R.id.auth_button_sign_in, SignInFragment.class);

        type(activity, R.id.sign_in_input_1, email);
        type(activity, R.id.sign_in_input_2, Host.PASSWORD);
        click(activity, R.id.sign_in_button);

        // After On Air appears, the prefs must hold this user's email, the typed password and a
        // token expiry later than now.
        waitForOnAir(activity);
        assertEquals(email, App.getPrefs().getUser().email);
        assertFalse(App.getPrefs().isFreeUser());
        assertEquals(Host.PASSWORD, App.getPrefs().getPassword());
        assertTrue(App.getPrefs().getTokenExpireTime() > System.currentTimeMillis());
    }

    @Test
    public void signInWithAnEmptyFieldOrAWrongPasswordStaysOnTheForm() {
        String email = Host.register(false);
        forgetCookie();
        CoreActivity activity = openForm(R.id.auth_button_sign_in, SignInFragment.class);

        type(activity, R.id.sign_in_input_1, email);
        // With only the email filled, the form rejects the attempt locally: a toast appears and no
        // progress dialog is shown, so no request was sent.
        click(activity, R.id.sign_in_button);
        assertEquals(activity.getString(R.string.auth_not_filled_fields), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        type(activity, R.id.sign_in_input_2, "wrong-" + Host.PASSWORD);
        // The empty-field toast is cleared so that the wait below returns only on the server's
        // error toast, not at once on the old one.
        ShadowToast.reset();
        click(activity, R.id.sign_in_button);
        Host.waitFor("the error toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.auth_unauthorized), ShadowToast.getTextOfLatestToast());
        assertTrue(top(activity) instanceof SignInFragment);
        // A refused sign-in stores neither a user nor a cookie.
        assertNull(App.getPrefs().getUser());
        assertNull(App.getAuthCookie());
    }

    // Sign up :------------------------------------------------------------------------------------

    @Test
    public void signUpRegistersAndOpensOnAir() {
        // A new address, so no account exists for it on the server yet.
        String email = newEmail();
        CoreActivity activity = openForm(R.id.auth_button_sign_up, SignUpFragment.class);

        fillSignUp(activity, email, Host.PASSWORD, Host.PASSWORD);
        click(activity, R.id.sign_up_button);

        waitForOnAir(activity);
        assertEquals(email, App.getPrefs().getUser().email);
        // The server-side record shows that the first name typed by fillSignUp and the password
        // both reached the registration.
        assertEquals("Eva", Host.server().account(email).firstName);
        assertEquals(Host.PASSWORD, Host.server().account(email).password);
        assertEquals(Host.PASSWORD, App.getPrefs().getPassword());
    }

    @Test
    public void signUpWithAnEmptyFieldOrMismatchedPasswordsSendsNothing() {
        String email = newEmail();
        CoreActivity activity = openForm(R.id.auth_button_sign_up, SignUpFragment.class);

        // An empty confirmation counts as an unfilled field. The next step fills it with a value
        // one character longer than the password, which gives the mismatch toast instead.
        fillSignUp(activity, email, Host.PASSWORD, "");
        click(activity, R.id.sign_up_button);
        assertEquals(activity.getString(R.string.auth_not_filled_fields), ShadowToast.getTextOfLatestToast());

        type(activity, R.id.sign_up_input_5, Host.PASSWORD + "x");
        click(activity, R.id.sign_up_button);
        assertEquals(activity.getString(R.string.auth_passwords_not_match), ShadowToast.getTextOfLatestToast());

        // Nothing was sent: no progress, no account.
        assertNull(ShadowDialog.getLatestDialog());
        // The server holds no account for the email, so neither failed attempt reached it.
        assertNull(Host.server().account(email));
        assertTrue(top(activity) instanceof SignUpFragment);
    }

    @Test
    public void signUpLicenseOpensTheTerms() {
        CoreActivity activity = openForm(R.id.auth_button_sign_up, SignUpFragment.class);

        // The terms are found through the activity's own fragment manager by
        // ConditionsFragment.TAG, not through the auth fragment's child manager.
        click(activity, R.id.sign_up_license);

        DialogFragment terms = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ConditionsFragment.TAG);
        assertNotNull(terms);
        assertTrue(terms.getDialog().isShowing());
        TextView text = (TextView) terms.getDialog().findViewById(R.id.conditions_text);
        assertEquals(activity.getString(R.string.terms_text), text.getText().toString());
    }

    // Facebook :-----------------------------------------------------------------------------------

    @Test
    public void facebookSignInStoresTheTokenAndOpensOnAir() {
        CoreActivity activity = Host.launch();

        // No form is involved: the button signs in straight away. The SDK's current token must
        // match both the stored prefs value and the server account's fbToken.
        click(activity, R.id.auth_facebook_button);

        waitForOnAir(activity);
        String token = AccessToken.getCurrentAccessToken().getToken();
        assertEquals(token, App.getPrefs().getFbToken());
        StandInServer.Account account = Host.server().account(App.getPrefs().getUser().email);
        assertEquals(token, account.fbToken);
    }

    // Password recovery :--------------------------------------------------------------------------

    @Test
    public void recoveryShowsAnErrorForAnUnknownEmailAndClosesOnCode109() {
        String email = Host.register(false);
        forgetCookie();
        CoreActivity activity = openForm(R.id.auth_button_sign_in, SignInFragment.class);
        // The recovery dialog is a child of the auth fragment and is found by its TAG.
        click(activity, R.id.forget_password_button);
        AuthActivity auth = auth(activity);
        DialogFragment recovery = (DialogFragment) auth.getChildFragmentManager()
                .findFragmentByTag(AuthRecoverPasswordDialog.TAG);
        assertTrue(recovery.getDialog().isShowing());

        Dialog dialog = recovery.getDialog();
        ((TextView) dialog.findViewById(R.id.feedback_message)).setText("nobody-" + email);
        dialog.findViewById(R.id.on_air_upgrade_process).performClick();
        Host.waitFor("the error toast", () -> ShadowToast.getTextOfLatestToast() != null);
        // For an unknown address, the server's message is shown as a toast and the dialog stays
        // open so the user can retry.
        assertEquals("No account with this email", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // The latest dialog is the progress shown over it for the request, hidden again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ((TextView) dialog.findViewById(R.id.feedback_message)).setText(email);
        // With the registered address, the dialog is dismissed and removed from the child manager,
        // and the server now holds a reset code for it.
        dialog.findViewById(R.id.on_air_upgrade_process).performClick();
        Host.waitFor("the dialog to close", () -> auth.getChildFragmentManager()
                .findFragmentByTag(AuthRecoverPasswordDialog.TAG) == null);
        assertFalse(dialog.isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(Host.server().resetCode(email));
    }

    @Test
    public void recoveryAnsweredAsTheScreenTurnsLeavesTheTurnedScreenWorking() throws Exception {
        String email = Host.register(false);
        forgetCookie();
        CoreActivity activity = openForm(R.id.auth_button_sign_in, SignInFragment.class);
        click(activity, R.id.forget_password_button);
        // The account's email (code 109), then an unknown one (an error): each answer is posted,
        // then the screen turns before it runs. The turned screen brings the dialog back.
        ThreadPoolExecutor pool = ReflectionHelpers.getField(ConnectionPool.get(), "pool");
        for (String typed : new String[]{email, "nobody-" + email}) {
            Dialog dialog = ((DialogFragment) auth(activity).getChildFragmentManager()
                    .findFragmentByTag(AuthRecoverPasswordDialog.TAG)).getDialog();
            ((TextView) dialog.findViewById(R.id.feedback_message)).setText(typed);
            long answered = pool.getCompletedTaskCount();
            dialog.findViewById(R.id.on_air_upgrade_process).performClick();
            // Polls every 20 ms for at most 500 rounds, about 10 s.
            for (int i = 0; i < 500 && pool.getCompletedTaskCount() == answered; i++) {
                Thread.sleep(20);
            }
            // Robolectric's shadow keeps the ActivityController in a private field. recreate()
            // performs a configuration change, and the following idle runs the pending answer
            // against the new activity.
            ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
            activity = (CoreActivity) controller.recreate().get();
            shadowOf(getMainLooper()).idle();
        }
        // After both rounds, the recreated screen still shows the sign-in form with a working
        // recovery dialog, and the first round's reset code is on the server.
        assertTrue(top(activity) instanceof SignInFragment);
        assertTrue(((DialogFragment) auth(activity).getChildFragmentManager()
                .findFragmentByTag(AuthRecoverPasswordDialog.TAG)).getDialog().isShowing());
        assertNotNull(Host.server().resetCode(email));
    }

    // Log out :------------------------------------------------------------------------------------

    @Test
    public void logOutReturnsToTheIntroAndTheNextUserStartsClean() {
        // A second, different account is registered before signing in with true, so the sign-in
        // after log-out must switch both the user and the account kind.
        String next = Host.register(false);
        CoreActivity activity = Host.launchSignedIn(true);
        assertFalse(App.getPrefs().isFreeUser());
        // The profile tab puts UserInfoFragment in core_content, and the log-out button lives
        // there.
        activity.findViewById(R.id.core_nav_profile).performClick();
        Host.waitFor("the profile", () -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.core_content) instanceof UserInfoFragment);

        activity.getSupportFragmentManager().findFragmentById(R.id.core_content).getView()
                .findViewById(R.id.user_info_logout).performClick();

        Host.waitFor("the intro screen", () -> top(activity) instanceof SplashFragment);
        // Log-out takes down the signed-in shell: the navigation is hidden, no section is active,
        // the back stack is empty, the player is removed, the cookie and user are gone, and the
        // account kind is reset.
        assertEquals(View.GONE, activity.findViewById(R.id.core_navigation).getVisibility());
        assertEquals(CoreActivity.SECTION_NONE, activity.getCurrentSection());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.core_player));
        assertNull(App.getAuthCookie());
        assertNull(App.getPrefs().getUser());
        assertTrue(App.getPrefs().isFreeUser());

        // Signing in as the second user: isFreeUser being true shows the earlier user's state did
        // not carry over.
        click(activity, R.id.auth_button_sign_in);
        Host.waitFor("the sign-in form", () -> top(activity) instanceof SignInFragment);
        type(activity, R.id.sign_in_input_1, next);
        type(activity, R.id.sign_in_input_2, Host.PASSWORD);
        click(activity, R.id.sign_in_button);

        waitForOnAir(activity);
        assertEquals(next, App.getPrefs().getUser().email);
        assertTrue(App.getPrefs().isFreeUser());
    }

    // Helpers :------------------------------------------------------------------------------------

    private static int sEmails;

    private static String newEmail() {
        // The counter keeps two calls distinct even if they read the same nanoTime, giving, for
        // example, "auth1-" followed by the time and "@example.com".
        return "auth" + (++sEmails) + "-" + System.nanoTime() + "@example.com";
    }

    /**
     * The five inputs are filled in order: first name, last name, email, password, confirmation.
     * The first-name value "Eva" is checked against the server in the sign-up test.
     */
    private static void fillSignUp(CoreActivity activity, String email, String pass, String confirmation) {
        type(activity, R.id.sign_up_input_1, "Eva");
        type(activity, R.id.sign_up_input_2, "Stone");
        type(activity, R.id.sign_up_input_3, email);
        type(activity, R.id.sign_up_input_4, pass);
        type(activity, R.id.sign_up_input_5, confirmation);
    }

    /** Drops the cookie Host.register left: the account exists, the app starts signed out. */
    private static void forgetCookie() {
        ((CookieManager) App.getHttpClient().getCookieHandler()).getCookieStore().removeAll();
    }

    /** Starts signed out, waits for the intro buttons and opens a form from them. */
    private static CoreActivity openForm(int button, Class<? extends Fragment> form) {
        CoreActivity activity = Host.launch();
        // With the Choreographer running, the intro's buttons are expected to be visible as soon
        // as launch returns.
        assertEquals(View.VISIBLE, view(activity, R.id.splash_container).getVisibility());
        click(activity, button);
        // The class name only labels the wait; the condition is that the form is the auth
        // fragment's top child.
        Host.waitFor(form.getSimpleName(), () -> form.isInstance(top(activity)));
        return activity;
    }

    private static void waitForOnAir(CoreActivity activity) {
        // These checks describe the signed-in shell: On Air in the content area, its section set,
        // a PlayerFragment in core_player and the navigation shown.
        Host.waitFor("On Air", () -> activity.getSupportFragmentManager().findFragmentById(R.id.core_content)
                instanceof OnAirFragment);
        assertEquals(CoreActivity.SECTION_ON_AIR, activity.getCurrentSection());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.core_player) instanceof PlayerFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.core_navigation).getVisibility());
    }

    /** Moves the clock frame by frame (the paused Choreographer draws only as time passes). */
    private static void frames(long millis) {
        // The loop takes ceil(millis / 16) steps, so 100 ms runs 7 steps covering 112 ms.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private static AuthActivity auth(CoreActivity activity) {
        // Returns null when no fragment carries AuthActivity.TAG, and top relies on that.
        return (AuthActivity) activity.getSupportFragmentManager().findFragmentByTag(AuthActivity.TAG);
    }

    private static Fragment top(CoreActivity activity) {
        AuthActivity auth = auth(activity);
        // Returning null instead of throwing lets waitFor conditions call top while screens are
        // changing.
        return auth == null ? null : auth.getChildFragmentManager().findFragmentById(R.id.auth_container);
    }

    private static View view(CoreActivity activity, int id) {
        // Throws if nothing is on top or the top fragment has no view, so call it only while an
        // auth screen is shown.
        return top(activity).getView().findViewById(id);
    }

    private static void click(CoreActivity activity, int id) {
        // performClick returns false when the view has no click listener, so the assert catches a
        // wrong id. The idle then runs what the click posted.
        assertTrue(view(activity, id).performClick());
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Sets the text directly without key events; the form reads the field only when its button is
     * clicked.
     */
    private static void type(CoreActivity activity, int id, String text) {
        ((TextView) view(activity, id)).setText(text);
    }
}
