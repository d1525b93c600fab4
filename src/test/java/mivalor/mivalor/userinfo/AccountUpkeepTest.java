/*
 * Robolectric tests that drive the app through the Host helpers and then inspect shadows of the
 * started-service queue, the alarm manager and the notification manager to check account upkeep:
 * token renewal, the user sync, the subscription alarm and the install referrer. The tests share
 * the application's preferences through App.getPrefs() and the accounts that Host.server() holds,
 * so they change server or pref state before launching and then poll with Host.waitFor. Work
 * posted to the main looper runs only when a test idles it, which is why click and the alarm steps
 * idle afterwards. The helpers alarms() and content() read the alarm shadow and whichever fragment
 * fills the core content container.
 */
package mivalor.mivalor.userinfo;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;


import mivalor.mivalor.App;
import mivalor.mivalor.Host;
import mivalor.mivalor.R;
import mivalor.mivalor.activities.CoreActivity;
import mivalor.mivalor.auth.AuthActivity;
import mivalor.mivalor.onair.OnAirFragment;
import mivalor.mivalor.receiver.SubscriptionAlarmReceiver;
import mivalor.mivalor.services.TokenRefresherService;
import standin.server.StandInServer;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app does for the account while it runs: token renewal, the user sync and the
 * subscription alarm, and the install referrer.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountUpkeepTest {

    /**
     * One day in milliseconds, 24 × 3,600 × 1,000 = 86,400,000; the 24L keeps the product in long
     * arithmetic.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Test
    public void theTokenIsRenewedOnlyWithinADayOfRunningOut() {
        Host.launchSignedIn(false);
        // What a sign-in stores besides the user.
        App.getPrefs().setPassword(Host.PASSWORD);
        // With this expiry value, the launch below must start no TokenRefresherService, unlike the
        // one-hour value set later.
        App.getPrefs().setTokenExpireTime(3 * DAY);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("mivalor.mivalor");
        Robolectric.buildActivity(CoreActivity.class, launch).setup();
        Intent service;
        // Pops each started service until the queue is empty, so any TokenRefresherService start
        // in the queue fails the test.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertNotEquals(TokenRefresherService.class.getName(), service.getComponent().getClassName());
        }

        String token = App.getAuthCookie().getValue();
        App.getPrefs().setTokenExpireTime(3600 * 1000);
        Host.launch();
        Host.waitFor("a new token", () -> !token.equals(App.getAuthCookie().getValue()));
        // The renewed expiry must lie at least a day ahead, with 60,000 ms of slack for the time
        // the renewal took.
        Host.waitFor("its expiry stored", () -> App.getPrefs().getTokenExpireTime() > System.currentTimeMillis() + DAY - 60000);
    }

    @Test
    public void aFacebookUsersTokenIsRenewedWithTheFacebookToken() {
        CoreActivity intro = Host.launch();
        Fragment auth = intro.getSupportFragmentManager().findFragmentByTag(AuthActivity.TAG);
        click(auth.getChildFragmentManager().findFragmentById(R.id.auth_container).getView()
                .findViewById(R.id.auth_facebook_button));
        // The services this sign-in starts are dropped before they run, so no renewal from it is
        // in flight when the app starts again.
        Host.waitFor("the Facebook sign-in", () -> {
            // The queue is drained again on every poll, so services started at any point during
            // the sign-in are discarded before they run.
            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
                // dropped
            }
            return content(intro) instanceof OnAirFragment;
        });
        // The getFbToken value must be non-empty, so the later renewal has that token to use.
        assertFalse(App.getPrefs().getFbToken().isEmpty());

        String token = App.getAuthCookie().getValue();
        App.getPrefs().setTokenExpireTime(3600 * 1000);
        Host.launch();
        Host.waitFor("a new token", () -> !token.equals(App.getAuthCookie().getValue()));
    }

    @Test
    public void theSyncKeepsTheUserCurrentAndTheProfileTitleFollowsARename() {
        CoreActivity activity = Host.launchSignedIn(false);
        // The server-side account is looked up by the signed-in user's email, so the edits below
        // show up only once the app syncs.
        StandInServer.Account account = Host.server().account(App.getPrefs().getUser().email);
        click(activity.findViewById(R.id.core_nav_profile));

        // Renamed and paid for elsewhere (the website).
        account.firstName = "Cy";
        account.isPro = true;
        account.expiresIn = 7200;
        // Advancing the main looper five minutes lets main-thread work scheduled within that span
        // run, including the sync the next line waits for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Host.waitFor("the synced user", () -> App.getPrefs().getUser().isPro);

        assertEquals("Cy", String.valueOf(activity.getSupportActionBar().getTitle()));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // expiresIn is in seconds: 7,200 × 1,000 = 7,200,000 ms from now, matched within 60,000
        // ms.
        assertEquals(System.currentTimeMillis() + 7200 * 1000, alarm.getTriggerAtMs(), 60000);
    }

    @Test
    public void theSubscriptionAlarmNotifiesAndTheNotificationOpensMembership() {
        launchWithSubscriptionEndingInAnHour();

        // Firing the alarm only dispatches its intent, and idling lets the receiver run and post
        // the notification.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(SubscriptionAlarmReceiver.NOTIFICATION_ID);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notification_title),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(App.getPrefs().isSubscriptionNotificationShown());

        // The intent saved in the notification's PendingIntent becomes the launch intent, as a tap
        // on the notification would.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        CoreActivity activity = Robolectric.buildActivity(CoreActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(activity) instanceof UserInfoMember);
        assertEquals("Pro membership", ((TextView) content(activity).getView()
                .findViewById(R.id.user_info_member_type)).getText().toString());
    }

    @Test
    public void signingOutCancelsTheSubscriptionAlarm() {
        CoreActivity activity = launchWithSubscriptionEndingInAnHour();
        click(activity.findViewById(R.id.core_nav_profile));

        click(content(activity).getView().findViewById(R.id.user_info_logout));
        Host.waitFor("the intro screen", () -> content(activity) instanceof AuthActivity);

        // After logout, the shadow must hold no scheduled alarm at all, not only none for this
        // subscription.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void theInstallReferrerReachesCampaignTracking() {
        // The broadcast is limited to the app's own package and carries a raw referrer query
        // string that must come back unchanged.
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage("mivalor.mivalor")
                .putExtra("referrer", "utm_source=test&utm_medium=link");
        RuntimeEnvironment.getApplication().sendBroadcast(referrer);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("utm_source=test&utm_medium=link",
                CampaignTrackingReceiver.getReferrer(RuntimeEnvironment.getApplication()));
    }

    // ---- helpers ----

    /** Clicks as the user does and lets the main thread handle it. */
    private static void click(View view) {
        // performClick runs the listener at once, but any work it posts waits until the main
        // looper is idled.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }


    /** A pro account whose plan ends in an hour, signed in; returns once the sync set its alarm. */
    private static CoreActivity launchWithSubscriptionEndingInAnHour() {
        // The 3,600-second expiry is set on the server before launch, so the first sync schedules
        // the alarm an hour ahead.
        String email = Host.register(true);
        Host.server().account(email).expiresIn = 3600;
        CoreActivity activity = Host.launch();
        // Returns only once an alarm exists, so callers can fire or check it without waiting
        // again.
        Host.waitFor("the subscription alarm", () -> alarms().peekNextScheduledAlarm() != null);
        return activity;
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    private static Fragment content(CoreActivity activity) {
        // Returns whichever fragment currently fills core_content, which the tests use to check
        // which screen a step opened.
        return activity.getSupportFragmentManager().findFragmentById(R.id.core_content);
    }
}
