/*
 * Base activity that reports events and screen views through the tracker App creates, sending
 * nothing when the analytics instance is missing or not yet initialized.
 */
package mivalor.mivalor.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import mivalor.mivalor.App;
import mivalor.mivalor.utils.logging.L;

public class AnalyticsActivity extends AppCompatActivity{

    public static final String KEY_SCREEN = "screen";
    public static final String TAG = AnalyticsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The lifecycle overrides only log; nothing here starts or stops location updates.
        L.d(getClass().getSimpleName(), "onPause, now stop location updates");
    }

    @Override
    public void onResume(){
        super.onResume();

        L.d(getClass().getSimpleName(), "onResume, start location updates");
    }

    public void sendEventGA(String category, String action, String label) {
        // The guard checks the analytics instance, not the tracker, and the event goes out as one
        // category, action and label hit on the shared tracker.
        if (App.getAnalytics() != null && App.getAnalytics().isInitialized()) {
            Tracker mTracker = App.getTracker();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .build());
        }
    }

    public void startScreen(String screenName) {
        if (App.getAnalytics() != null && App.getAnalytics().isInitialized()) {
            L.d(TAG, "startScreen " + screenName);
            Tracker mTracker = App.getTracker();
            // The screen name stays set on the shared tracker, so later hits carry it until
            // another screen starts; Crashlytics also gets a debug log line tagged screen.
            mTracker.setScreenName(screenName);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            Crashlytics.log(Log.DEBUG, KEY_SCREEN, screenName);
        }
    }
}
