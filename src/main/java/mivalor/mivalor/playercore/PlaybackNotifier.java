/*
 * Keeps the player service's playback notification in step with the shown channel, the pause state
 * and the song data read from PlayerCore. Each draw asks PlayerCore's core for a normal or a
 * billing notification and attaches a CoreActivity intent. It then posts the notification by
 * binding KillNotificationService and calling startForeground on the player service from the bind
 * callback. The channel cover loads through the image loader with this class as listener, and a
 * finished load redraws the notification for the channel still shown. A billing draw schedules a
 * normal redraw after BILLING_NOTIFICATION_DELAY ms, which the next normal draw or
 * hideNotification cancels.
 */
package mivalor.mivalor.playercore;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import mivalor.mivalor.App;
import mivalor.mivalor.R;
import mivalor.mivalor.activities.CoreActivity;
import mivalor.mivalor.model.update.Channel;
import mivalor.mivalor.playerservice.PlayerController;
import mivalor.mivalor.playerservice.PlayerServiceInterface;
import mivalor.mivalor.utils.logging.L;

public class PlaybackNotifier implements ImageLoadingListener {

    public static final String TAG = PlaybackNotifier.class.getSimpleName();
    public static final int NOTIFY_ID_PLAYING = 100;
    private Context mContext;
    private Bitmap mBitmap;

    private boolean latestPauseState;

    Runnable mUpdateNotificationRunnable;
    Handler mUpdateNotificationHandler;

    Channel mShownChannel;

    PlayerServiceInterface mService;

    public PlaybackNotifier(PlayerServiceInterface service) {
        mService = service;
        // The service passed in must be an Android Service. The Handler binds to the looper of the
        // thread that builds this object, and the delayed redraw runs on that thread.
        mContext = ((Service)service).getApplicationContext();

        mUpdateNotificationHandler = new Handler();
        mUpdateNotificationRunnable = new Runnable() {
            @Override
            public void run() {
                forceShowNotification(mShownChannel, latestPauseState);
            }
        };
    }

    /**
     * Milliseconds the billing notification stays up before the normal one is redrawn.
     */
    public static final int BILLING_NOTIFICATION_DELAY = 2000;
    public void forceShowNotification(Channel channel, boolean isInPause) {
        latestPauseState = isInPause;
        // Channels are compared by reference. On a new channel the old cover and shown channel are
        // dropped before the load starts. If the loader answers before the draw below,
        // onLoadingComplete only stores the bitmap, and that draw uses it. The channel must not be
        // null when it differs from the shown one, since its image field is read.
        if(channel != mShownChannel) {
            mShownChannel = null;
            mBitmap = null;
            if (!TextUtils.isEmpty(channel.mImg)) {
                Resources res = mContext.getResources();
                int bigNotificationImageSize = res.getDimensionPixelSize(R.dimen.notification_big_image_width);
                L.d(TAG, "request image " + channel.mImg);
                App.getImageLoader().loadImage(channel.getImageUrl(), this);
            }
        }
        // Draws at once with whatever cover is on hand, without waiting for the image to load.
        showNotificationWithCover(channel, PlayerCore.getLastArtist(), PlayerCore.getLastSong(), PlayerCore.getLastYear(), false);
    }

    public void showBillingNotification() {
        showNotificationWithCover(mShownChannel, PlayerCore.getLastArtist(), PlayerCore.getLastSong(), PlayerCore.getLastYear(), true);
        // The pending redraw uses the shown channel and pause state current when it fires.
        // Repeated billing calls each post one redraw, and the next normal draw cancels all of
        // them.
        mUpdateNotificationHandler.postDelayed(mUpdateNotificationRunnable, BILLING_NOTIFICATION_DELAY);
    }

    public void showNotification(Channel channel, boolean isInPause) {
        L.d("Notifier", "show notification");
        // Skips the redraw when neither the channel reference nor the pause state changed, so new
        // song text on the same channel needs forceShowNotification.
        if(channel != mShownChannel || isInPause != latestPauseState) {
            forceShowNotification(channel, isInPause);
        }
    }

    public static final String CURRENT_SONG_ID = "current_song_id";
    private void showNotificationWithCover(Channel channel, String artist, String songName, String year, boolean forBilling) {
        L.d(TAG, "showNotification with cover " + artist + ", " + songName );
        // Stored even when nothing is posted below, so later cover loads and the delayed redraw
        // use this channel.
        mShownChannel = channel;
        boolean isInPause = latestPauseState;

        if(!forBilling) {
            // A normal draw replaces any pending post-billing redraw; a billing draw leaves it in
            // place.
            mUpdateNotificationHandler.removeCallbacks(mUpdateNotificationRunnable);
        }

            // Without a selected item nothing is posted, though the channel above is still
            // recorded.
            if (mService.getSelectedItem() != null) {
            Intent notificationIntent = new Intent(mContext, CoreActivity.class);

            // Built on CoreActivity's parent stack so that back navigation from the notification
            // goes up the app's hierarchy. Request code 0 with FLAG_UPDATE_CURRENT reuses one
            // PendingIntent and refreshes it.
            PendingIntent resultPendingIntent =
                    TaskStackBuilder.create(mContext)
                            .addParentStack(CoreActivity.class)
                            .addNextIntent(notificationIntent)
                            .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification;
            if(forBilling) {

                // The pause flag and its negation fill the isInPause and isPlaying parameters,
                // here and in the normal branch.
                notification = PlayerCore.getInstance().createNotificationForBilling(
                        mBitmap,
                        artist,
                        songName,
                        year,
                        isInPause,
                        !isInPause);
            }
            else {
                notification = PlayerCore.getInstance().createNotification(
                        mBitmap,
                        artist,
                        songName,
                        year,
                        isInPause,
                        !isInPause);
            }

            notification.contentIntent = resultPendingIntent;
            NotificationManager manager = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // The notification is posted only through startForeground in this callback, and only
            // if the player service exists at connect time. The binding is then let go: the started
            // KillNotificationService runs on without it.
            ServiceConnection mConnection = new ServiceConnection() {
                public void onServiceDisconnected(ComponentName name) {
                }

                public void onServiceConnected(ComponentName name, IBinder service) {
                    KillNotificationService s = ((KillNotificationService.KillBinder) service).service;
                    s.startService(new Intent(mContext, KillNotificationService.class));

                    if (PlayerController.getPlayerService() != null) {
                        Service serv = (Service)PlayerController.getPlayerService();
                        serv.startForeground(NOTIFY_ID_PLAYING, notification);
                    }
                    mContext.unbindService(this);
                }
            };
            // Each draw opens its own binding, creating KillNotificationService if needed, and the
            // callback above unbinds it.
            mContext.bindService(new Intent(mContext,
                    KillNotificationService.class), mConnection, Context.BIND_AUTO_CREATE);

        }

    }

    public void hideNotification() {
        mBitmap = null;
        // Nothing is shown now: a cover that loads late, or a pending post-billing redraw, must
        // not post it again.
        mShownChannel = null;
        mUpdateNotificationHandler.removeCallbacks(mUpdateNotificationRunnable);
        // Without a player service there is no foreground state to stop, but the cancel below
        // still removes the notification by its id.
        PlayerServiceInterface service = PlayerController.getPlayerService();
        if (service != null) {
            Service serv = (Service)service;
            serv.stopForeground(true);
        }
        NotificationManager manager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFY_ID_PLAYING);
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {

    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        L.d(TAG, "onLoadingComplete " + loadedImage);
        // A late image of a channel that is no longer shown is dropped.
        if(mShownChannel != null && !imageUri.equals(mShownChannel.getImageUrl())) {
            return;
        }
        mBitmap = loadedImage;
        // With no shown channel the bitmap is only kept, for the draw that forceShowNotification
        // makes right after starting the load.
        if(mShownChannel != null) {
            showNotificationWithCover(mShownChannel, PlayerCore.getLastArtist(), PlayerCore.getLastSong(), PlayerCore.getLastYear(), false);
        }
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {

    }
}
