/*
 * Handles the subscription alarm broadcast. It first records in Preferences that the subscription
 * notification was shown. It then either hands the event to a statically registered callback or,
 * when none is set, posts a notification that opens CoreActivity with the launch_for_subscription
 * extra. The static callback is shared across the process, so whichever caller registers it last
 * receives every alarm until it is set back to null.
 */
package mivalor.mivalor.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import mivalor.mivalor.App;
import mivalor.mivalor.R;
import mivalor.mivalor.activities.CoreActivity;
import mivalor.mivalor.utils.logging.L;

public class SubscriptionAlarmReceiver extends BroadcastReceiver {
    public static final String TAG = SubscriptionAlarmReceiver.class.getSimpleName();

    public static final int NOTIFICATION_ID = 2;

    private static SubscriptionCallback sCallback;

    public static void setSubscriptionCallback(SubscriptionCallback callback) {
        sCallback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        L.d(TAG, "receive intent");
        App.getPrefs().setIsSubscriptionNotificationShown(true);
        if(sCallback == null) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent nextActivityIntent = new Intent(context, CoreActivity.class);
            nextActivityIntent.putExtra("launch_for_subscription", true);
            nextActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 123 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot and replaces
            // its extras each time instead of creating a new one.
            PendingIntent pi = PendingIntent.getActivity(context, 123, nextActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new android.support.v7.app.NotificationCompat.Builder(context)
                    .setContentTitle(context.getString(R.string.notification_title))
                    .setContentText(context.getString(R.string.notification_text))
                    .setSmallIcon(R.drawable.real_impulses_copy_2)
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle())
                    .build();
            // Posting under the fixed NOTIFICATION_ID replaces an earlier subscription
            // notification instead of stacking a second one. Auto-cancel removes it once it is
            // tapped.
            nm.notify(NOTIFICATION_ID, notification);
        }else {
            sCallback.onSubscriptionExpires();
        }
    }

    public interface SubscriptionCallback {
        void onSubscriptionExpires();
    }
}
