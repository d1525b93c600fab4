package mivalor.mivalor.playercore;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import mivalor.mivalor.App;
import mivalor.mivalor.R;
import mivalor.mivalor.activities.CoreActivity;
import mivalor.mivalor.db.Tables;
import mivalor.mivalor.model.update.Channel;
import mivalor.mivalor.model.update.CurrentSong;
import mivalor.mivalor.model.update.FavoriteSong;
import mivalor.mivalor.playerservice.PlayerController;
import mivalor.mivalor.playerservice.PlayerServiceInterface;
import mivalor.mivalor.utils.logging.L;

/**
 * Player core for devices before Lollipop: a plain notification with play/pause and close
 * buttons, and the mapping from intent actions to player service commands. There is no media
 * session here, so playback state and song changes need no work beyond the notification, which
 * PlaybackNotifier rebuilds itself.
 */
public class PlayerCorePreLollipop implements PlayerCore.BasePlayerCore {

    public static final String TAG = PlayerCorePreLollipop.class.getSimpleName();

    private static final int REQUEST_PLAY_PAUSE = 1;
    private static final int REQUEST_CLOSE = 2;
    private static final int REQUEST_CONTENT = 3;

    public PlayerCorePreLollipop() {
    }

    protected Context getContext() {
        return App.get();
    }

    @Override
    public void initCore() {
        L.d(TAG, "initCore");
    }

    @Override
    public void updatePlaybackState(int state) {
        L.d(TAG, "updatePlaybackState " + state);
    }

    @Override
    public void onSongChanged(String artist, String song, String year, Bitmap bitmapCover) {
        L.d(TAG, "onSongChanged " + artist + " - " + song);
    }

    /**
     * Runs the command behind an action string on the player service. Called by the service's own
     * action handling, so it goes to the on* callbacks and never back to requestPlay/requestPause.
     */
    @Override
    public void handleAction(String action) {
        L.d(TAG, "handleAction " + action);
        PlayerServiceInterface service = PlayerController.getPlayerService();
        if (service == null || action == null) {
            return;
        }
        if (action.equalsIgnoreCase(PlayerServiceInterface.ACTION_PLAY)) {
            service.onPlayerStart();
        } else if (action.equalsIgnoreCase(PlayerServiceInterface.ACTION_PAUSE)) {
            service.onPlayerPause();
        } else if (action.equalsIgnoreCase(PlayerServiceInterface.ACTION_CLOSE)) {
            service.onNotificationClose();
        } else if (action.equalsIgnoreCase(PlayerServiceInterface.ACTION_STOP)) {
            service.requestStop();
        } else if (action.equalsIgnoreCase(PlayerServiceInterface.ACTION_NEXT)) {
            service.playNext();
        } else if (action.equalsIgnoreCase(PlayerServiceInterface.ACTION_PREVIOUS)) {
            service.playPrevious();
        } else if (action.equalsIgnoreCase(PlayerServiceInterface.ACTION_FAVORITES)) {
            toggleFavorite(service);
        }
    }

    /**
     * Adds the current song to the favorites, or removes it when the favorites table already has
     * it, the way the player screen's favorites button does.
     */
    protected void toggleFavorite(PlayerServiceInterface service) {
        CurrentSong song = service.getCurrentSong();
        Channel channel = service.getSelectedItem();
        if (song == null || channel == null) {
            return;
        }

        Integer storedId = null;
        Cursor c = getContext().getContentResolver().query(Tables.FavoritesColumns.CONTENT_URI,
                null, "id=?", new String[]{"" + song.mId}, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    storedId = new FavoriteSong(c).mId;
                }
            } finally {
                c.close();
            }
        }

        if (storedId != null) {
            App.getFavoritesManager().removeFromFavorites(new int[]{storedId}, null);
        } else {
            FavoriteSong favSong = song.toFavoriteSong();
            favSong.mIsStageChannel = App.getPlayerController().getCurrentChannelType()
                    == PlayerController.ChannelType.STAGES;
            favSong.mChannel = channel.mName;
            App.getFavoritesManager().addToFavorites(favSong, channel.mId, null);
        }
    }

    @Override
    public void release() {
        L.d(TAG, "release");
    }

    /**
     * The playback notification. PlaybackNotifier passes the pause state as isInPause (and its
     * negation as the last argument): while paused the button plays, otherwise it pauses.
     */
    @Override
    public Notification createNotification(Bitmap cover, String author, String album, String nameRadio,
                                           boolean isInPause, boolean isPlaying) {
        Context context = getContext();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.real_impulses_copy_2)
                .setContentTitle(getTitle())
                .setContentText(getText(author, album))
                .setContentIntent(getContentIntent())
                .setOngoing(!isInPause)
                .setShowWhen(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        if (cover != null) {
            builder.setLargeIcon(cover);
        }
        builder.addAction(getPlayPauseIcon(isInPause), getPlayPauseLabel(isInPause), getPlayPauseIntent());
        builder.addAction(R.drawable.notification_close_icon,
                context.getString(R.string.notification_action_close), getCloseIntent());
        return builder.build();
    }

    /**
     * Shown for a moment by PlaybackNotifier.showBillingNotification; it carries the same content
     * as the regular playback notification.
     */
    @Override
    public Notification createNotificationForBilling(Bitmap cover, String author, String album, String nameRadio,
                                                     boolean isInPause, boolean isPlaying) {
        return createNotification(cover, author, album, nameRadio, isInPause, isPlaying);
    }

    /**
     * The selected channel's name, or the app name when none is selected.
     */
    protected String getTitle() {
        PlayerServiceInterface service = PlayerController.getPlayerService();
        Channel channel = service != null ? service.getSelectedItem() : null;
        if (channel != null && !TextUtils.isEmpty(channel.mName)) {
            return channel.mName;
        }
        return getContext().getString(R.string.app_name);
    }

    /**
     * "Singer - Song", or whichever of the two is known.
     */
    protected String getText(String author, String song) {
        boolean hasAuthor = !TextUtils.isEmpty(author);
        boolean hasSong = !TextUtils.isEmpty(song);
        if (hasAuthor && hasSong) {
            return author + " - " + song;
        }
        return hasAuthor ? author : (hasSong ? song : "");
    }

    protected int getPlayPauseIcon(boolean isInPause) {
        return isInPause ? R.drawable.play_icon : R.drawable.pause_icon;
    }

    protected String getPlayPauseLabel(boolean isInPause) {
        return getContext().getString(isInPause
                ? R.string.notification_action_play : R.string.notification_action_pause);
    }

    /**
     * The button toggles through the service's own play/pause command, the same path the in-app
     * play button takes, so a stream is rebuilt or a sequence resumed as needed.
     */
    protected PendingIntent getPlayPauseIntent() {
        return getServiceIntent(PlayerServiceInterface.ACTION_PLAY_PAUSE, REQUEST_PLAY_PAUSE);
    }

    protected PendingIntent getCloseIntent() {
        return getServiceIntent(PlayerServiceInterface.ACTION_CLOSE, REQUEST_CLOSE);
    }

    private PendingIntent getServiceIntent(String action, int requestCode) {
        Context context = getContext();
        Intent intent = new Intent(context, PlayerController.getServiceClass());
        intent.setAction(action);
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected PendingIntent getContentIntent() {
        Context context = getContext();
        Intent intent = new Intent(context, CoreActivity.class);
        return PendingIntent.getActivity(context, REQUEST_CONTENT, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
