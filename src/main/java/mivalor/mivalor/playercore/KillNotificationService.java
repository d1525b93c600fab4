package mivalor.mivalor.playercore;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import mivalor.mivalor.utils.logging.L;

/**
 * Watches the app's task on behalf of the playback notification. PlaybackNotifier binds to it and
 * starts it before posting the notification; when the task is removed or this service is
 * destroyed, the playback notification (id 100) is taken down, so it never outlives the app.
 */
public class KillNotificationService extends Service {

    public static final String TAG = KillNotificationService.class.getSimpleName();

    /**
     * Hands the running service to the binding side.
     */
    public class KillBinder extends Binder {
        public final KillNotificationService service;

        public KillBinder(KillNotificationService service) {
            this.service = service;
        }
    }

    private final IBinder mBinder = new KillBinder(this);

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not restarted after being killed: there is no notification left to watch then.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        L.d(TAG, "task removed");
        cancelPlaybackNotification();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        L.d(TAG, "destroyed");
        cancelPlaybackNotification();
        super.onDestroy();
    }

    private void cancelPlaybackNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(PlaybackNotifier.NOTIFY_ID_PLAYING);
    }
}
