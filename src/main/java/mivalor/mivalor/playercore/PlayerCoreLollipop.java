/*
 * Extends the pre-Lollipop player core with a MediaSession and a media-style notification.
 * initCore creates the session once. Until then, updatePlaybackState and onSongChanged return
 * early, and createNotification builds a notification not linked to any session. The session
 * callbacks never touch a player directly: they check the running service's playing flag and send
 * an action intent to the service class. release deactivates and drops the session, after which
 * initCore may build a new one.
 */
package mivalor.mivalor.playercore;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;

import mivalor.mivalor.R;
import mivalor.mivalor.playerservice.PlayerController;
import mivalor.mivalor.playerservice.PlayerServiceInterface;
import mivalor.mivalor.utils.logging.L;

/**
 * Player core for Lollipop and later. Adds a media session, which carries the playback state and
 * the current song with its cover (lock screen, media controls), and a media-style notification
 * tied to it. Action handling is the same as before Lollipop.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PlayerCoreLollipop extends PlayerCorePreLollipop {

    public static final String TAG = PlayerCoreLollipop.class.getSimpleName();

    /**
     * Every PlaybackState built here gets this same set, so controllers are offered play, pause,
     * toggle and stop whatever the current state is.
     */
    private static final long ACTIONS = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
            | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP;

    /**
     * Null before initCore and again after release; each method that uses it checks for null
     * first.
     */
    private MediaSession mSession;

    public PlayerCoreLollipop() {
    }

    /**
     * Creates the media session. Media buttons (e.g. a headset's) toggle playback through the
     * service's play/pause command, like the notification's button.
     */
    @Override
    public void initCore() {
        L.d(TAG, "initCore");
        // A second call returns here, so it never opens a second session while the first is still
        // active.
        if (mSession != null) {
            return;
        }
        mSession = new MediaSession(getContext(), TAG);
        mSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                // The service has only a toggle action, so play sends it only when the service is
                // not playing; otherwise a play request would pause. A missing service counts as
                // not playing, so the toggle is sent then.
                if (!isServicePlaying()) {
                    sendToService(PlayerServiceInterface.ACTION_PLAY_PAUSE);
                }
            }

            @Override
            public void onPause() {
                // The reverse check: a pause request while the service is already paused, or while
                // there is no service, sends nothing.
                if (isServicePlaying()) {
                    sendToService(PlayerServiceInterface.ACTION_PLAY_PAUSE);
                }
            }

            @Override
            public void onStop() {
                sendToService(PlayerServiceInterface.ACTION_STOP);
            }
        });
        // Starts in STATE_NONE with an unknown position and speed 1 until the service reports a
        // real state.
        mSession.setPlaybackState(new PlaybackState.Builder()
                .setActions(ACTIONS)
                .setState(PlaybackState.STATE_NONE, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build());
        // Media buttons and controllers reach a session only while it is active.
        mSession.setActive(true);
    }

    private boolean isServicePlaying() {
        PlayerServiceInterface service = PlayerController.getPlayerService();
        return service != null && service.isPlaying();
    }

    private void sendToService(String action) {
        Context context = getContext();
        // The action goes out as an ordinary start command to the service class, so it is handled
        // in the service's onStartCommand.
        Intent intent = new Intent(context, PlayerController.getServiceClass());
        intent.setAction(action);
        context.startService(intent);
    }

    /**
     * Maps the service's STATE_* values onto the session's playback state.
     */
    @Override
    public void updatePlaybackState(int state) {
        L.d(TAG, "updatePlaybackState " + state);
        if (mSession == null) {
            return;
        }
        int sessionState;
        // For example, STATE_PAUSED becomes PlaybackState.STATE_PAUSED, and any value not listed,
        // such as a buffering or error state, becomes STATE_NONE.
        switch (state) {
            case PlayerServiceInterface.STATE_PLAYING:
                sessionState = PlaybackState.STATE_PLAYING;
                break;
            case PlayerServiceInterface.STATE_PAUSED:
                sessionState = PlaybackState.STATE_PAUSED;
                break;
            case PlayerServiceInterface.STATE_STOPPED:
                sessionState = PlaybackState.STATE_STOPPED;
                break;
            default:
                sessionState = PlaybackState.STATE_NONE;
                break;
        }
        // A new PlaybackState replaces the old one whole. ACTIONS is set again here because
        // leaving it out would clear the actions offered to controllers.
        mSession.setPlaybackState(new PlaybackState.Builder()
                .setActions(ACTIONS)
                .setState(sessionState, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build());
    }

    @Override
    public void onSongChanged(String artist, String song, String year, Bitmap bitmapCover) {
        L.d(TAG, "onSongChanged " + artist + " - " + song + ", cover " + bitmapCover);
        if (mSession == null) {
            return;
        }
        // The album field carries getTitle(), the same text the notification uses as its content
        // title.
        MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadata.METADATA_KEY_TITLE, song)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, getTitle());
        // Year and cover are optional. When one is null it is left out of the metadata rather than
        // stored as null.
        if (year != null) {
            metadata.putString(MediaMetadata.METADATA_KEY_DATE, year);
        }
        if (bitmapCover != null) {
            metadata.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, bitmapCover);
        }
        mSession.setMetadata(metadata.build());
    }

    @Override
    public void release() {
        L.d(TAG, "release");
        // Deactivating before releasing takes the session off media controllers. Nulling it turns
        // later calls into no-ops and lets initCore create a fresh session.
        if (mSession != null) {
            mSession.setActive(false);
            mSession.release();
            mSession = null;
        }
    }

    /**
     * A media-style notification: play/pause and close in the compact view, tied to the session.
     */
    @Override
    public Notification createNotification(Bitmap cover, String author, String album, String nameRadio,
                                           boolean isInPause, boolean isPlaying) {
        Context context = getContext();
        // Indexes 0 and 1 are the actions added below, in order: play/pause first, then close.
        // Reordering the addAction calls changes what the compact view shows.
        Notification.MediaStyle style = new Notification.MediaStyle().setShowActionsInCompactView(0, 1);
        // Before initCore or after release, the notification is still built, just without a
        // session token.
        if (mSession != null) {
            style.setMediaSession(mSession.getSessionToken());
        }
        // The notification is ongoing only while playback is not paused, so a paused notification
        // can be swiped away. The timestamp is hidden, and public visibility shows the full
        // content on the lock screen.
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.real_impulses_copy_2)
                .setContentTitle(getTitle())
                .setContentText(getText(author, album))
                .setContentIntent(getContentIntent())
                .setOngoing(!isInPause)
                .setShowWhen(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setStyle(style);
        // A null cover leaves the large icon unset.
        if (cover != null) {
            builder.setLargeIcon(cover);
        }
        // The icon and label follow isInPause, so the same slot switches between play and pause.
        builder.addAction(getPlayPauseIcon(isInPause), getPlayPauseLabel(isInPause), getPlayPauseIntent());
        builder.addAction(R.drawable.notification_close_icon,
                context.getString(R.string.notification_action_close), getCloseIntent());
        return builder.build();
    }
}
