/*
 * Runs the membership screen and the upgrade web page end to end under Robolectric. Each test
 * signs in through Host, opens the profile's membership block and clicks an upgrade button. It
 * then builds the WebViewActivity that the click started for a result, and presses the page's Done
 * button by calling its JavaScript bridge through reflection. The tests check the result code, the
 * account held by Host.server() and the user saved in App's prefs. Every click and delivered
 * result is followed by idling the main looper, because the fragment changes and posted work it
 * causes run only then.
 */
package mivalor.mivalor.userinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;


import mivalor.mivalor.App;
import mivalor.mivalor.Host;
import mivalor.mivalor.R;
import mivalor.mivalor.activities.CoreActivity;
import mivalor.mivalor.api.RequestUtil;
import standin.server.StandInServer;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Membership from the profile, and the upgrade page in WebViewActivity. */
@RunWith(RobolectricTestRunner.class)
public class MembershipTest {

    @Test
    public void freeUserUpgradesOnAPageThatAnswersUnpaidAndStaysFree() throws Exception {
        CoreActivity activity = Host.launchSignedIn(false);
        String email = App.getPrefs().getUser().email;
        View member = openMembership(activity);
        assertEquals("Membership", String.valueOf(activity.getSupportActionBar().getTitle()));
        // The free membership view has no plan label at all, so the lookup finds nothing; the
        // label appears only once the user is Pro.
        assertNull(member.findViewById(R.id.user_info_member_type));

        ShadowActivity.IntentForResult started = clickUpgrade(activity, member.findViewById(R.id.imp_seq_upd_button));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, started.intent).setup().get();
        String url = shadowOf(webView(page)).getLastLoadedUrl();
        // The page URL carries the session cookie's value as a token. The HTML fetched below names
        // the signed-in user's email, which shows that the server matched the token to this
        // session.
        assertEquals(RequestUtil.ROOT + "/payment?token=" + App.getAuthCookie().getValue(), url);
        // Read over a plain connection outside the WebView, so this checks what the server really
        // serves at that URL.
        String html = fetch(url);
        // The page's Done button calls Android.closeView(), which is the same bridge method that
        // closeView below invokes.
        assertTrue(html, html.contains("Signed in as " + email) && html.contains("onclick=\"Android.closeView()\""));

        closeView(page);

        // Closing without a payment gives RESULT_CANCELED, and the user stays free both on the
        // server and in the saved prefs.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
        assertFalse(Host.server().account(email).isPro);
        assertTrue(App.getPrefs().isFreeUser());
    }

    @Test
    public void afterPaymentThePageReturnsOkAndMembershipShowsThePlanAndDaysLeft() throws Exception {
        CoreActivity activity = Host.launchSignedIn(false);
        StandInServer.Account account = Host.server().account(App.getPrefs().getUser().email);
        View member = openMembership(activity);
        ShadowActivity.IntentForResult started = clickUpgrade(activity, member.findViewById(R.id.imp_seq_upd_button));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, started.intent).setup().get();

        // What a real payment on the page would do on the server.
        account.isPro = true;
        // 30 days of 86400 seconds plus 3600, which is 2,595,600 in all. The assertions below
        // expect this to read as 30 days left.
        account.expiresIn = 30L * 86400 + 3600;
        closeView(page);

        // After the server has turned Pro, closing gives RESULT_OK, and the saved user is already
        // Pro before CoreActivity hears of the result.
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(App.getPrefs().getUser().isPro);
        // Robolectric does not pass the page's result back to the activity that started it, so the
        // test delivers it by hand and then idles to let the membership view rebuild.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The view is fetched again, because the one read before the result may no longer be the
        // one on screen.
        member = content(activity).getView();
        assertEquals("Pro membership", text(member, R.id.user_info_member_type));
        assertEquals("30 days left", text(member, R.id.user_info_member_duration));
        // The Pro view's subscribe button starts the same WebViewActivity with the same request
        // code, as clickUpgrade asserts.
        assertNotNull(clickUpgrade(activity, member.findViewById(R.id.user_info_member_subscribe)));

        // Going back returns to the profile, whose status line now follows the Pro user.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Pro member", text(content(activity).getView(), R.id.user_info_push_text_extra));
    }

    // ---- helpers ----

    /** Clicks as the user does and lets the main thread handle it. */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }


    /**
     * Clicks the profile navigation item and then the profile's first block. It fails unless the
     * fragment in core_content is then a UserInfoMember, and returns that fragment's view.
     */
    private static View openMembership(CoreActivity activity) {
        click(activity.findViewById(R.id.core_nav_profile));
        click(content(activity).getView().findViewById(R.id.user_info_block_1));
        assertTrue(content(activity) instanceof UserInfoMember);
        return content(activity).getView();
    }

    /** Clicks an upgrade button; returns the WebViewActivity start it made. */
    private static ShadowActivity.IntentForResult clickUpgrade(CoreActivity activity, View button) {
        click(button);
        // Takes the start off Robolectric's queue of started activities, so each call sees a start
        // made after the previous one.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WebViewActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(WebViewActivity.REQUEST_CODE, started.requestCode);
        return started;
    }

    /** What the page's Done button does: calls the bridge the activity added as "Android". */
    private static void closeView(final WebViewActivity page) throws Exception {
        // The bridge object is the one the activity registered on its WebView under the name
        // "Android", read back from the WebView's shadow.
        Object bridge = shadowOf(webView(page)).getJavascriptInterface("Android");
        Method closeView = bridge.getClass().getMethod("closeView");
        // Needed when the bridge's class is not public, for example an anonymous or inner class;
        // invoke would otherwise throw IllegalAccessException from this package.
        closeView.setAccessible(true);
        closeView.invoke(bridge);
        // The bridge's work need not be done when invoke returns, so Host.waitFor polls until the
        // page has called finish.
        Host.waitFor("the page to close", () -> page.isFinishing());
    }

    private static WebView webView(WebViewActivity page) {
        return (WebView) page.findViewById(R.id.webview);
    }

    private static String fetch(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            // The delimiter \A matches only at the start of input, so next() returns the whole
            // body as one token. An empty body makes next() throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }

    private static Fragment content(CoreActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.core_content);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
