package mivalor.mivalor.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;

import mivalor.mivalor.App;
import mivalor.mivalor.api.ConnectionCallback;
import mivalor.mivalor.api.ConnectionPool;
import mivalor.mivalor.api.RequestUtil;
import mivalor.mivalor.model.update.User;
import mivalor.mivalor.receiver.SubscriptionAlarmReceiver;
import mivalor.mivalor.utils.logging.L;

/**
 * Keeps the stored user current while the app runs: after start() it loads user/current at once
 * and then every SYNC_PERIOD, stores the answer, and for a pro user sets the alarm that fires
 * SubscriptionAlarmReceiver when the subscription ends. App makes one in onCreate; the host
 * activity calls start() once signed in, App.logout stops it and cancels the alarm.
 */
public class UserSyncService {

    public static final String TAG = UserSyncService.class.getSimpleName();

    /**
     * Five minutes between two loads of the user.
     */
    private static final long SYNC_PERIOD = 5 * 60 * 1000;

    private static final int ALARM_REQUEST_CODE = 321;

    private Context mContext;
    private Handler mHandler;
    /**
     * Cleared by stop(), which App.logout calls off the main thread; an answer that arrives after
     * it is dropped, so a signed-out user is not stored again.
     */
    private volatile boolean mRunning = false;

    private final Runnable mSyncRunnable = new Runnable() {
        @Override
        public void run() {
            sync();
            mHandler.postDelayed(this, SYNC_PERIOD);
        }
    };

    public UserSyncService(Context context) {
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Loads the user now and then periodically. Calling it again restarts the period.
     */
    public void start() {
        L.d(TAG, "start");
        mRunning = true;
        mHandler.removeCallbacks(mSyncRunnable);
        mHandler.post(mSyncRunnable);
    }

    /**
     * Ends the periodic loads and drops the one in flight. Safe from any thread.
     */
    public void stop() {
        L.d(TAG, "stop");
        mRunning = false;
        mHandler.removeCallbacks(mSyncRunnable);
        ConnectionPool.get().stopConnections(TAG);
    }

    private void sync() {
        // Without the token cookie there is no one signed in to load.
        if (App.getAuthCookie() == null) {
            L.d(TAG, "no auth cookie, skip sync");
            return;
        }
        RequestUtil.Users.withTag(TAG).userInfo(new ConnectionCallback<JsonObject>() {
            @Override
            public void success(JsonObject responseEntity) {
                L.d(TAG, "success " + responseEntity);
                final User user = new User(responseEntity);
                // Stored on the main thread, because name listeners update the UI.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mRunning) {
                            App.getPrefs().setUser(user);
                            setAlarm(user);
                        }
                    }
                });
            }

            @Override
            public void error(String errorCode) {
                L.d(TAG, "failure " + errorCode);
            }
        });
    }

    /**
     * expiresIn is the seconds left in the subscription. Setting the alarm again replaces the
     * previous one, since the PendingIntent is the same.
     */
    private void setAlarm(User user) {
        if (user.isPro && user.expiresIn > 0) {
            long triggerAtMillis = System.currentTimeMillis() + user.expiresIn * 1000;
            L.d(TAG, "subscription alarm at " + triggerAtMillis);
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, getAlarmIntent(mContext));
        }
    }

    public static void cancelAlarmManager(Context context) {
        L.d(TAG, "cancel subscription alarm");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getAlarmIntent(context));
    }

    private static PendingIntent getAlarmIntent(Context context) {
        Intent intent = new Intent(context, SubscriptionAlarmReceiver.class);
        return PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
