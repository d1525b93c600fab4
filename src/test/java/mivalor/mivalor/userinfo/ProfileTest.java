/*
 * Exercises CoreActivity's profile section under Robolectric against the server that Host
 * provides. It covers what the profile shows, the share chooser, the terms and privacy dialogs,
 * the editor's save and password flows, and logout. Each test signs in, opens the profile from its
 * navigation item and, for edits, opens the editor through the options menu. It then types and
 * clicks, and checks both the server's account and the user saved in App's prefs. Answers that
 * arrive later are awaited with Host.waitFor. The logout tests lock on the object Host.server()
 * returns while they click, so their actions happen before the logout answer.
 */
package mivalor.mivalor.userinfo;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


import mivalor.mivalor.App;
import mivalor.mivalor.Host;
import mivalor.mivalor.R;
import mivalor.mivalor.activities.CoreActivity;
import mivalor.mivalor.auth.AuthActivity;
import standin.server.StandInServer;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile section: what it shows, share, terms and privacy, and the profile editor. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void profileShowsTheUserTitledByFirstNameAndSharesTheApp() {
        CoreActivity activity = Host.launchSignedIn(false);
        String email = App.getPrefs().getUser().email;
        View root = openProfile(activity).getView();

        assertEquals(email, text(root, R.id.user_info_email));
        // The name line joins the first and last names, while the action-bar title in the last
        // assertion shows only the first name.
        assertEquals("Ann Lee", text(root, R.id.user_info_name));
        assertEquals("Free member", text(root, R.id.user_info_push_text_extra));
        assertEquals("1.0.0", text(root, R.id.user_info_push_text_extra_4));
        assertEquals("Ann", title(activity));

        click(root.findViewById(R.id.user_info_share));
        // The share goes through a chooser, so the started intent is ACTION_CHOOSER and the
        // ACTION_SEND intent is packed inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.share_app_message)));
    }

    @Test
    public void termsAndPrivacyOpenFromTheProfile() {
        CoreActivity activity = Host.launchSignedIn(false);
        View root = openProfile(activity).getView();

        // Block 5 opens the terms and block 6 the privacy text, both in a ConditionsFragment
        // dialog. The helper dismisses each dialog so that the second lookup by the same tag finds
        // the new one.
        click(root.findViewById(R.id.user_info_block_5));
        assertConditionsShown(activity, R.string.terms_title, R.string.terms_text);

        click(root.findViewById(R.id.user_info_block_6));
        assertConditionsShown(activity, R.string.privacy_title, R.string.privacy_text);
    }

    @Test
    public void editSavesNamesAndEmailAndTheTitleFollowsTheRename() {
        CoreActivity activity = Host.launchSignedIn(false);
        // The id is read before the rename, because accounts are looked up by email. The second
        // lookup, under the new email, must give the same id, which shows the account was changed
        // rather than a new one created.
        int id = Host.server().account(App.getPrefs().getUser().email).id;
        openProfile(activity);
        View editor = openEditor(activity);
        assertEquals("Edit profile", title(activity));
        assertEquals("Ann", text(editor, R.id.user_edit_first_name));

        // Putting the id in the address keeps it different for accounts with different ids.
        String newEmail = "renamed" + id + "@example.com";
        type(editor, R.id.user_edit_first_name, "Bea");
        type(editor, R.id.user_edit_email, newEmail);
        click(editor.findViewById(R.id.user_edit_save_button));
        // Saving goes to the server, and the editor is replaced by the profile only after the
        // answer, so the test waits for that swap.
        Host.waitFor("the profile again", () -> content(activity) instanceof UserInfoFragment);

        StandInServer.Account account = Host.server().account(newEmail);
        assertEquals(id, account.id);
        assertEquals("Bea", account.firstName);
        View root = content(activity).getView();
        assertEquals("Bea Lee", text(root, R.id.user_info_name));
        assertEquals(newEmail, text(root, R.id.user_info_email));
        assertEquals("Bea", title(activity));
    }

    @Test
    public void editRefusesEmptyFieldsAndShowsServerErrors() {
        // A second account is registered first, and its email is used as an address that is
        // already taken.
        String taken = Host.register(false);
        CoreActivity activity = Host.launchSignedIn(false);
        String email = App.getPrefs().getUser().email;
        openProfile(activity);
        View editor = openEditor(activity);

        type(editor, R.id.user_edit_first_name, "");
        click(editor.findViewById(R.id.user_edit_save_button));
        // No waiting is needed here: the empty field is refused inside the click, before anything
        // is sent.
        assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast());

        type(editor, R.id.user_edit_first_name, "Bea");
        type(editor, R.id.user_edit_email, taken);
        click(editor.findViewById(R.id.user_edit_save_button));
        Host.waitFor("the server's error", () -> "This email is already registered".equals(latestToast()));

        // After the server refuses the save, the editor stays open. The typed "Bea" reaches
        // neither the server nor the saved user, so a refused save changes nothing.
        assertTrue(content(activity) instanceof UserInfoEditorFragment);
        assertEquals("Ann", Host.server().account(email).firstName);
        assertEquals("Ann", App.getPrefs().getUser().firstName);
    }

    @Test
    public void passwordChangeIsSavedAndMismatchIsRefused() {
        CoreActivity activity = Host.launchSignedIn(false);
        StandInServer.Account account = Host.server().account(App.getPrefs().getUser().email);
        openProfile(activity);
        View editor = openEditor(activity);

        type(editor, R.id.user_edit_old_password, Host.PASSWORD);
        type(editor, R.id.user_edit_new_password, "newsecret");
        // The confirmation differs only in the case of its last letter, so the match check is
        // case-sensitive.
        type(editor, R.id.user_edit_confirm_password, "newsecreT");
        click(editor.findViewById(R.id.user_edit_password_button));
        assertEquals("The passwords do not match", ShadowToast.getTextOfLatestToast());

        type(editor, R.id.user_edit_confirm_password, "newsecret");
        click(editor.findViewById(R.id.user_edit_password_button));
        Host.waitFor("the password changed", () -> "Your password has been changed".equals(latestToast()));

        // A successful change is stored both on the server and in the saved prefs, and the
        // old-password field is emptied.
        assertEquals("newsecret", account.password);
        assertEquals("newsecret", App.getPrefs().getPassword());
        assertEquals("", text(editor, R.id.user_edit_old_password));
    }

    @Test
    public void logoutEndsEvenWhenItsSpinnerIsCancelled() {
        CoreActivity activity = Host.launchSignedIn(false);
        View root = openProfile(activity).getView();
        // Back on the (cancelable) spinner before the server answers.
        synchronized (Host.server()) {
            click(root.findViewById(R.id.user_info_logout));
            // The spinner is cancelled while the logout answer is still held back. The logout must
            // still finish and end on the sign-in content.
            ShadowDialog.getLatestDialog().cancel();
        }
        Host.waitFor("the intro screen", () -> content(activity) instanceof AuthActivity);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aRotationDuringLogoutTakesItsSpinnerAlong() {
        CoreActivity activity = Host.launchSignedIn(false);
        View root = openProfile(activity).getView();
        // The spinner goes with the turned screen's view; the logout still ends.
        Dialog progress;
        synchronized (Host.server()) {
            click(root.findViewById(R.id.user_info_logout));
            progress = ShadowDialog.getLatestDialog();
            // Robolectric's ShadowActivity keeps its controller in a private field named
            // "controller". Reading it lets the test recreate the activity, as a rotation would.
            ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
            controller.recreate();
            // Recreating dismisses the spinner together with the old activity's view while the
            // logout is still pending.
            assertFalse(progress.isShowing());
        }
        // Logout is taken as finished once the auth cookie is gone. The spinner must not come back
        // when the answer arrives.
        Host.waitFor("the logout", () -> App.getAuthCookie() == null);
        assertFalse(progress.isShowing());
    }

    // ---- helpers ----

    /** Clicks as the user does and lets the main thread handle it. */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }


    private static UserInfoFragment openProfile(CoreActivity activity) {
        click(activity.findViewById(R.id.core_nav_profile));
        return (UserInfoFragment) content(activity);
    }

    /** Picks the profile's edit action from the activity's options menu, as the system does. */
    private static View openEditor(CoreActivity activity) {
        // The edit item is present only if the profile added it to the options menu, which
        // assertNotNull checks. Passing FEATURE_OPTIONS_PANEL sends the selection the way the
        // framework does when a menu item is chosen.
        MenuItem edit = shadowOf(activity).getOptionsMenu().findItem(R.id.action_edit);
        assertNotNull(edit);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, edit);
        shadowOf(Looper.getMainLooper()).idle();
        return content(activity).getView();
    }

    private static void assertConditionsShown(CoreActivity activity, int title, int text) {
        // Idling first lets the dialog fragment's transaction commit, so the lookup by tag can
        // find it.
        shadowOf(Looper.getMainLooper()).idle();
        ConditionsFragment fragment = (ConditionsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ConditionsFragment.TAG);
        Dialog dialog = fragment.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(title), text(dialog.findViewById(R.id.alertTitle)));
        assertEquals(activity.getString(text), text(dialog.findViewById(R.id.conditions_text)));
        // Dismissing and idling removes the fragment, so the next call's lookup by the same tag
        // does not find this one.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment content(CoreActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.core_content);
    }

    private static String title(CoreActivity activity) {
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    private static String text(View root, int id) {
        return text(root.findViewById(id));
    }

    /**
     * Lets dialog views, found without a root and an id, be read the same way as views in a
     * layout.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Sets the text directly, with no key events and no looper idle, unlike click.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * ShadowToast gives null when no toast has been shown. Callers therefore put the expected text
     * first in equals, so that a missing toast makes the wait condition false instead of throwing.
     */
    private static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
