/*
 * Runs audio playback as an Android service with two media players kept in static fields: one for
 * the live channel stream and one for songs of a sequence, the active one chosen by the
 * controller's current channel type. Selecting a channel or sequence stops what plays, informs the
 * listener and hands a URL on, which playSong turns into a fresh player built on the player
 * handler and prepared asynchronously. onPrepared then starts that player, seeking to the
 * wrapper's stored position. Play, pause and stop requests update mCurrentState (which isPlaying
 * reads), push the state to PlayerCore, refresh the notification and notify the listener. The
 * first of onCreate or onStartCommand to run registers the instance as the shared service, and
 * release clears it again.
 */
package mivalor.mivalor.playercore;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;

import mivalor.mivalor.App;
import mivalor.mivalor.api.ConnectionPool;
import mivalor.mivalor.model.update.Channel;
import mivalor.mivalor.model.update.CurrentSong;
import mivalor.mivalor.playerservice.AbstractPlayerService;
import mivalor.mivalor.playerservice.IMediaPlayer;
import mivalor.mivalor.playerservice.PlayerController;
import mivalor.mivalor.playerservice.PlayerListener;
import mivalor.mivalor.utils.logging.L;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PlayerService extends AbstractPlayerService implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    /**
     * Intent actions delivered through onStartCommand; play/pause is handled in this class,
     * favorites passes even while a player is preparing, and every other action goes to
     * PlayerCore.handleAction.
     */
    public static final String ACTION_PLAY = "action_play";
    public static final String ACTION_STOP = "action_stop";
    public static final String ACTION_CLOSE = "action_close";
    public static final String ACTION_NEXT = "action_next";
    public static final String ACTION_PREVIOUS = "action_previous";
    public static final String ACTION_PAUSE = "action_pause";
    public static final String ACTION_PLAY_PAUSE = "action_play_pause";
    public static final String ACTION_FAVORITES = "action_favorites";
    public static final String COMPLETION_TAG = "completion_tag";

    /**
     * Playback states kept in mCurrentState and passed to PlayerCore; only STATE_PLAYING makes
     * isPlaying true.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_STOPPED = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_PLAYING = 3;

    /**
     * Values for prepareState, numbered after the playback states so the two ranges do not
     * overlap; prepareState starts at STATE_NONE (0) and becomes PREPARED only in onPrepared.
     */
    public static final int PREPARING = 4;
    public static final int PREPARED = 5;

    public static final String LOG_TAG = PlayerService.class.getSimpleName();

    /**
     * Static so that release, getSharedService and later service instances see the same service
     * and the same players; onDestroy nulls both players.
     */
    private static PlayerService sharedService;
    private static MediaPlayerWrapper sequencesMp;
    private static MediaPlayerWrapper channelMp;

    /**
     * True from just before prepareAsync until onPrepared or a failure in playSong; while true,
     * performAction drops every action except favorites.
     */
    private boolean isPreparing;
    private int prepareState = STATE_NONE;

    private boolean isNextPrepared = false;

    /**
     * Holds the state this service last recorded, not what a player reports, so isPlaying can
     * differ from a player's own isPlaying.
     */
    private int mCurrentState = STATE_NONE;

    private NoisyAudioStreamReceiver mNoisyAudioStreamReceiver;

    /**
     * Returns null before the first start and after release.
     */
    public static PlayerService getSharedService() {
        return sharedService != null ? sharedService : null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Only the first start initializes; onCreate runs the same guarded block, so whichever
        // runs first creates the notifier and initializes PlayerCore once.
        if (sharedService == null) {
            sharedService = this;

            mNotifier = new PlaybackNotifier(this);

            PlayerCore.getInstance().initCore();
        }

        // A restart under START_STICKY may deliver a null intent, which is skipped here.
        if (intent != null && intent.getAction() != null) {
            performAction(intent.getAction());
        }

        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (sharedService == null) {
            sharedService = this;

            mNotifier = new PlaybackNotifier(this);

            PlayerCore.getInstance().initCore();
        }

        // The receiver pauses playback when audio is about to become noisy, such as when
        // headphones are unplugged; onDestroy unregisters it.
        mNoisyAudioStreamReceiver = new NoisyAudioStreamReceiver();
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(mNoisyAudioStreamReceiver, intentFilter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void selectCurrentSequence(final Channel channel, final int lastPosition,
                              final String url, final String title) {
        try {
            // isPlaying reads mCurrentState, so a player is stopped only when the service last
            // recorded playing; an IllegalStateException from a player in the wrong state is
            // logged and ignored.
            if (channelMp != null && isPlaying()) {
                channelMp.stop();
            }
        } catch (IllegalStateException e) {
            L.d(LOG_TAG, e.getMessage());
        }

        try {
            if (sequencesMp != null && isPlaying()) {
                sequencesMp.stop();
            }
        } catch (IllegalStateException e) {
            L.d(LOG_TAG, e.getMessage());
        }

        mCurrentChannel = channel;
        L.d(LOG_TAG, "inside selectChannel, thread = " + Thread.currentThread());

        L.d(LOG_TAG, "onPrepared(), current state = " + getPrepareState());
        // The listener gets position 0 for a sequence selection, whereas togglePlayPauseSequences
        // passes the stored position.
        if (mPlayerListener != null) {
            mPlayerListener.onChannelChanged(mCurrentChannel, 0);
        }

        if (mCurrentChannel != null) {
            // Detaches the listener from the old sequence player so it stops reporting buffering
            // for the song being replaced.
            if (sequencesMp != null) {
                sequencesMp.setOnBufferingUpdateListener(null);
            }

            boolean hasAccess = true;
            if (hasAccess) {
                getSequenceSongUrl();
            }
        }

        if (mPlayerListener != null) {
            mPlayerListener.onPlayerPrepared();
        }
    }

    /**
     * Follows the same steps as selectCurrentSequence, taking only the channel.
     */
    @Override
    public void selectSequence(final Channel channel) {
        try {
            if (channelMp != null && isPlaying()) {
                channelMp.stop();
            }
        } catch (IllegalStateException e) {
            L.d(LOG_TAG, e.getMessage());
        }

        try {
            if (sequencesMp != null && isPlaying()) {
                sequencesMp.stop();
            }
        } catch (IllegalStateException e) {
            L.d(LOG_TAG, e.getMessage());
        }

        mCurrentChannel = channel;
        L.d(LOG_TAG, "inside selectChannel, thread = " + Thread.currentThread());

        L.d(LOG_TAG, "onPrepared(), current state = " + getPrepareState());
        if (mPlayerListener != null) {
            mPlayerListener.onChannelChanged(mCurrentChannel, 0);
        }

        if (mCurrentChannel != null) {
            if (sequencesMp != null) {
                sequencesMp.setOnBufferingUpdateListener(null);
            }

            boolean hasAccess = true;
            if (hasAccess) {
                getSequenceSongUrl();
            }
        }

        if (mPlayerListener != null) {
            mPlayerListener.onPlayerPrepared();
        }
    }
	
    @Override
    public void selectChannel(final Channel channel) {
        // Here each player's own isPlaying is checked; the channel player is stopped but the
        // sequence player only paused, so its song and position remain for a later resume.
        try {
            if (channelMp != null && channelMp.isPlaying()) {
                channelMp.stop();
            }
			if (sequencesMp != null && sequencesMp.isPlaying()) {
				sequencesMp.pause();
			}
        } catch (IllegalStateException e) {
            L.d(LOG_TAG, e.getMessage());
        }

        mCurrentChannel = channel;
        L.d(LOG_TAG, "inside selectChannel, thread = " + Thread.currentThread());

        L.d(LOG_TAG, "onPrepared(), current state = " + getPrepareState());
        if (mPlayerListener != null) {
            mPlayerListener.onChannelChanged(mCurrentChannel, 0);
        }

        if (mCurrentChannel != null) {
            // Clears buffering reports from the old channel player before playSong replaces it.
            if (channelMp != null) {
				channelMp.setOnBufferingUpdateListener(null);
            }

            boolean hasAccess = true;
            if (hasAccess) {
                // Stop all previous connections
                ConnectionPool.get().stopConnections(LOG_TAG);
                // A null song makes playSong tear down and rebuild the channel player, created
                // with start position 0.
                playSong(mCurrentChannel.mPlayUrl, null, 0);
            }
        }

        // Runs before the posted playSong work has built the new player; onPrepared signals the
        // listener again once preparation ends.
        if (mPlayerListener != null) {
            mPlayerListener.onPlayerPrepared();
        }
    }

    /**
     * prepare and play
     */
    @Override
    public void playSong(final String url, final CurrentSong sequenceSong, final int positionToStart) {
        // The work is posted to mPlayerHandler, so this method returns at once and the player is
        // built on the handler's thread.
        mPlayerHandler.post(new Runnable() {
            @Override
            public void run() {
                L.d(LOG_TAG, "playSong " + url + ", " + String.valueOf(sequenceSong));
                // A non-null sequence song selects the sequence player, null the channel player;
                // only that kind is torn down, so the other player keeps its state.
                MediaPlayerWrapper mp = sequenceSong != null ? sequencesMp : channelMp;

                try {
                    if (mp != null) {
                        // Stop and reset previous
                        mp.stop();
                        mp.reset();
                        mp.release();
                    }

                    // Init player
                    if (sequenceSong != null) {
                        // A released player cannot be reused, so a new wrapper, given
                        // positionToStart, replaces it in the static field.
                        sequencesMp = new MediaPlayerWrapper("sequences", positionToStart);
                        mp = sequencesMp;
                    } else {
                        channelMp = new MediaPlayerWrapper("channel", positionToStart);
                        mp = channelMp;
                    }

                    synchronized (mp) {
                        mp.reset();

                        // Set audio stream type
                        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

                        // Set data path
                        L.d("NextPlayerInitOnline", url);
                        // setDataSource also updates song metadata and may throw IOException,
                        // which the catch below turns into a cleared isPreparing.
                        setDataSource(mp, url, sequenceSong);

                        // onPrepared starts playback once prepareAsync finishes; nothing plays
                        // before then.
                        mp.setOnPreparedListener(PlayerService.this);
                        // Wake
                        mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

                        // Re-applies the current listener so the newly created player also gets
                        // buffering updates.
                        setPlayerListener(mPlayerListener);

                        // Prepare
                        isPreparing = true;
                        if (mPlayerListener != null) {
                            mPlayerListener.onSongPreparing();
                        }
                            mp.prepareAsync();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    L.d("ExceptionPlayer", e.toString());
                    // No player is preparing now, so later actions are not dropped.
                    isPreparing = false;
                }
            }
        });
    }

    /**
     * Sets the player's source, then by the controller's channel type either starts metadata
     * polling for the selected item or pauses polling and publishes sequenceSong as the current
     * song. In sequence mode sequenceSong must be non-null, as its fields are read without a
     * check.
     */
    private void setDataSource(MediaPlayer mp, String url, CurrentSong sequenceSong) throws IOException {
        Map<String, String> headers = new HashMap<>();
        headers.put("Icy-MetaData", "1");
        Uri u = Uri.parse(url);
        try {
            mp.setDataSource(url);
        } catch (IOException e) {
            e.printStackTrace();
            // Without a source nothing can be prepared; playSong's catch takes the failure.
            throw e;
        }

        if (App.getPlayerController().getCurrentChannelType() != PlayerController.ChannelType.SEQUENCES) {
            getMetadataHandler().start(getSelectedItem().mId);
        } else {
            getMetadataHandler().togglePause();

            mCurrentSong = sequenceSong;

            mPlayerListener.onSequenceSongChanged(sequenceSong);
            App.getPlayerController().setCurrentISUrl(url);

            // Joining the year to an empty string passes it to PlayerCore as text.
            PlayerCore.onSongChanged(App.getPlayerController().getSelectedChannel(), sequenceSong.mSinger, sequenceSong.mSong, "" + sequenceSong.mYear);
            forceUpdateNotification();
        }
    }

    /**
     * isPreparing is cleared first, because requestPlay below goes through performAction, which
     * would drop the play action while preparation is still flagged.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        L.e("STATS", "Player's on prepared");
        isPreparing = false;

        if (mp instanceof MediaPlayerWrapper) {
            ((MediaPlayerWrapper) mp).setPrepared(true);
        }

        if (mPlayerListener != null) {
            mp.setOnBufferingUpdateListener(mPlayerListener);
            if (mp instanceof MediaPlayerWrapper)
                ((MediaPlayerWrapper) mp).setOnExtraErrorListener(mPlayerListener);
            mPlayerListener.onPlayerPrepared();
        }

        if (mPlayerListener != null) {
            prepareState = PREPARED;
            mPlayerListener.onSongPrepared();
        }
        // Starts playback, seeking to the wrapper's mLastKnownPosition; a stored position of 0
        // means no seek. Players prepared here come from playSong, which only creates
        // MediaPlayerWrapper instances.
        requestPlay(mp, true, ((MediaPlayerWrapper) mp).mLastKnownPosition);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        L.d(LOG_TAG, "onCompletion");
        // A player that is not a wrapper counts as having no network error. Example: a normal
        // finish at position 3 selects position 4.
        if (App.getPlayerController().getCurrentChannelType() == PlayerController.ChannelType.SEQUENCES && (!(mp instanceof MediaPlayerWrapper) || !((MediaPlayerWrapper) mp).receivedNetworkError)) {
            // Advance to the next track unless playback ended because of a network error
            App.getPlayerController().selectISPosition(App.getPlayerController().getCurrentISPosition() + 1);
        }
    }

    @Override
    public void playNext() {
        // Only refreshes the notification; no other item is selected here.
        updateNotification();
    }

    @Override
    public void playPrevious() {
        updateNotification();
    }

    @Override
    public void togglePlayPauseSequences(Channel c, int position) {
        // Does nothing until a sequence player exists. Resuming restores the given channel and
        // position, plays on without seeking and re-announces the channel and current song to the
        // listener.
        L.d(LOG_TAG, "togglePlayPause sequences");
        if (sequencesMp != null) {
            if (sequencesMp.isPlaying()) {
                requestPause(sequencesMp);
            } else {
                mCurrentChannel = c;
                selectedPosition = position;
                requestPlay(sequencesMp, false, 0);

                if (mPlayerListener != null) {
                    mPlayerListener.onChannelChanged(mCurrentChannel, selectedPosition);
                    mPlayerListener.onSequenceSongChanged(mCurrentSong);
                }
            }
        }
    }

    @Override
    public void togglePlayPauseChannel() {
        L.d(LOG_TAG, "togglePlayPause channel");
        if (channelMp != null) {
            // A stopped stream cannot simply restart, so it is reset here and rebuilt through
            // selectChannel on the next toggle; metadata polling is paused and resumed to match.
            if (channelMp.isPlaying()) {
                requestStop();
                channelMp.reset();

                getMetadataHandler().togglePause();
            } else {
                selectChannel(mCurrentChannel);
                getMetadataHandler().togglePlay();
            }
        }
    }

    private void performAction(final String action) {
        // Actions arriving while a player is preparing are dropped, except favorites, so a play or
        // pause cannot reach a player before it is ready.
        if (!isPreparing() || action.equalsIgnoreCase(ACTION_FAVORITES)) {
            // Play/pause toggles the player of the controller's current channel type.
            if (action.equalsIgnoreCase(ACTION_PLAY_PAUSE)) {
                if (App.getPlayerController().getCurrentChannelType() == PlayerController.ChannelType.SEQUENCES) {
                    togglePlayPauseSequences(mCurrentChannel, selectedPosition);
                } else {
                    togglePlayPauseChannel();
                }
            } else {
                PlayerCore.getInstance().handleAction(action);
            }
        }
    }

    @Override
    public void onPlayerStart() {
        // Starts the current type's player and only then records STATE_PLAYING; with no player
        // nothing changes. The completion listener is set only here, so onCompletion fires only
        // for players started through this path.
        MediaPlayer mp = App.getPlayerController().getCurrentChannelType() == PlayerController.ChannelType.SEQUENCES ? sequencesMp : channelMp;
        L.d(LOG_TAG, "onPlayerStart " + (mp != null ? ((MediaPlayerWrapper) mp).title : "null"));
        if (mp != null) {
            mp.start();
            mp.setOnCompletionListener(this);

            mCurrentState = STATE_PLAYING;
            PlayerCore.getInstance().updatePlaybackState(mCurrentState);

            updateNotification();

            if (mPlayerListener != null) {
                mPlayerListener.onStateChanged(true);
            }
            // Phone state listening is registered while playing and unregistered again in
            // onPlayerPause.
            App.get().registerPhoneStateListener();
        }
    }

    @Override
    public void onPlayerPause() {
        MediaPlayer mp = App.getPlayerController().getCurrentChannelType() == PlayerController.ChannelType.SEQUENCES ? sequencesMp : channelMp;
        if (mp != null) {
            mp.pause();
        }

        // Unlike onPlayerStart, the paused state, notification and listener updates happen even
        // when there is no player.
        mCurrentState = STATE_PAUSED;
        PlayerCore.getInstance().updatePlaybackState(mCurrentState);

        updateNotification();

        if (mPlayerListener != null) {
            mPlayerListener.onStateChanged(false);
        }
        App.get().unregisterPhoneStateListener();
    }

    @Override
    public void onNotificationClose() {
        MediaPlayer mp = App.getPlayerController().getCurrentChannelType() == PlayerController.ChannelType.SEQUENCES ? sequencesMp : channelMp;
        if (mp != null) {
            mp.pause();
            // As on a pause: no song poll follows to show the notification again.
            getMetadataHandler().togglePause();

            mCurrentState = STATE_PAUSED;
            PlayerCore.getInstance().updatePlaybackState(STATE_PAUSED);

            if (mPlayerListener != null) {
                mPlayerListener.onStateChanged(false);
            }

            // The notification is hidden only when a player existed; with none, nothing changes.
            mNotifier.hideNotification();
        }
    }

    @Override
    public void requestPauseCurrent() {
        // Pauses only when mCurrentState says playing, so a noisy-audio broadcast while paused or
        // stopped has no effect.
        if (isPlaying()) {
            if (App.getPlayerController().getCurrentChannelType() == PlayerController.ChannelType.SEQUENCES) {
                requestPause(sequencesMp);
            } else {
                requestPause(channelMp);
            }
        }
    }

    @Override
    public void requestPlayCurrent() {
        if (App.getPlayerController().getCurrentChannelType() == PlayerController.ChannelType.SEQUENCES) {
            requestPlay(sequencesMp, false, 0);
        } else {
            requestPlay(channelMp, false, 0);
        }
    }

    /**
     * Runs PlayerCore's play action through performAction, then seeks if asked and starts the
     * player directly. Example: onPrepared with a stored position of 30000 seeks to 30000 before
     * start; a resume passes false and 0 and continues where the player paused. mp must be a
     * non-null MediaPlayerWrapper, as its title is logged.
     */
    public void requestPlay(MediaPlayer mp, boolean shouldSeekIfCan, int positionToSeek) {
        L.d(LOG_TAG, "requestPlay " + ((MediaPlayerWrapper) mp).title);

        updateNotification();
        performAction(ACTION_PLAY);

        if (shouldSeekIfCan && positionToSeek != 0) {
            L.d(LOG_TAG, "seek to position "+positionToSeek+" when request play");
            mp.seekTo(positionToSeek);
        }

        mp.start();
    }

    /**
     * Runs PlayerCore's pause action, then pauses the player directly; mp has the same
     * requirements as in requestPlay.
     */
    public void requestPause(MediaPlayer mp) {
        L.d(LOG_TAG, "requestPause " + ((MediaPlayerWrapper) mp).title);

        updateNotification();
        performAction(ACTION_PAUSE);

        mp.pause();
    }

    @Override
    public void requestStopChannelPlayer() {
        L.d(LOG_TAG, "requestStop channel player");
        // Stops and frees the channel player, whereas requestStop only stops the current player
        // and keeps it.
        if (channelMp != null) {
            channelMp.stop();
            channelMp.release();
            // A released player cannot be used again; the next selection builds a new one.
            channelMp = null;
        }

        mCurrentState = STATE_STOPPED;
        PlayerCore.getInstance().updatePlaybackState(mCurrentState);

        // -1 marks that no item is selected; the listener receives a null channel with it.
        selectedPosition = -1;
        if (mPlayerListener != null) {
            mPlayerListener.onChannelChanged(null, selectedPosition);
        }
    }

    @Override
    public void requestStop() {
        L.d(LOG_TAG, "requestStop");
        // A stopped player must be prepared again before it can start; togglePlayPauseChannel
        // handles this by resetting and re-selecting.
        MediaPlayer mp = App.getPlayerController().getCurrentChannelType() == PlayerController.ChannelType.SEQUENCES ? sequencesMp : channelMp;
        if (mp != null) {
            L.d(LOG_TAG, "stop " + ((MediaPlayerWrapper) mp).title);
            mp.stop();
        }

        mCurrentState = STATE_STOPPED;
        PlayerCore.getInstance().updatePlaybackState(mCurrentState);

        selectedPosition = -1;
        if (mPlayerListener != null) {
            mPlayerListener.onChannelChanged(null, selectedPosition);
        }
    }

    @Override
    public IMediaPlayer getMp() {
        // Returns null when the player for the current channel type has not been built or was
        // freed.
        return App.getPlayerController().getCurrentChannelType() == PlayerController.ChannelType.SEQUENCES ? sequencesMp : channelMp;
    }

    @Override
    public IMediaPlayer getSequencesMp() {
        return sequencesMp;
    }

    @Override
    public IMediaPlayer getChannelMp() {
        return channelMp;
    }

    @Override
    public boolean isPlaying() {
        // Based on the recorded state only, not on either player.
        return mCurrentState == STATE_PLAYING;
    }

    @Override
    public int getCurrentState() {
        return mCurrentState;
    }

    @Override
    public void setPlayerListener(PlayerListener playerListener) {
        // Stores the listener and moves buffering updates of both existing players to it; passing
        // null detaches them.
        mPlayerListener = playerListener;

        if (channelMp != null) {
            channelMp.setOnBufferingUpdateListener(playerListener);
        }

        if (sequencesMp != null) {
            sequencesMp.setOnBufferingUpdateListener(playerListener);
        }
    }

    public boolean isPreparing() {
        return isPreparing;
    }

    /**
     * Pauses the current player on the noisy broadcast; requestPauseCurrent does nothing unless
     * playing.
     */
    private class NoisyAudioStreamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                requestPauseCurrent();
            }
        }
    }

    @Override
    public void onDestroy() {
        PlayerCore.getInstance().release();

        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // it is logged so teardown continues.
        try {
            unregisterReceiver(mNoisyAudioStreamReceiver);
        } catch (IllegalArgumentException e) {
            L.d("oops", "710");
            e.printStackTrace();
        }
        closeNotification();
        L.d("MediaPlayer", "GC DESTROYED");
        // Both static players are freed and nulled so a later service instance starts without
        // them.
        if (channelMp != null) {
            channelMp.release();
            channelMp = null;
        }

        if (sequencesMp != null) {
            sequencesMp.release();
            sequencesMp = null;
        }
        super.onDestroy();
    }

    @TargetApi(14)
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        L.d("TASKREMOVED", "remove");
        // Leaves the foreground and cancels the playing notification by its id before stopping
        // playback and the service, so no notification remains after the app's task is removed.
        stopForeground(true);
        Context appContext = getApplicationContext();
        if (appContext != null) {
            ((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(PlaybackNotifier.NOTIFY_ID_PLAYING);
        }

        if (isPlaying()) {
            requestStop();
        }
        stopSelf();
    }

    @Override
    public void release() {
        // Acts on the shared instance, which may differ from this one: it stops playback, hides
        // the notification and records the stopped state before the base release. Clearing
        // sharedService lets the next onCreate or onStartCommand initialize again.
        PlayerService inst = getSharedService();
        if (inst != null) {
            inst.requestStop();
            inst.mNotifier.hideNotification();
            inst.selectedPosition = -1;
            inst.mCurrentState = PlayerService.STATE_STOPPED;
        }

        super.release();
        sharedService = null;
    }

    /**
     * Logged by the select methods; STATE_NONE until the first onPrepared that has a listener.
     */
    public int getPrepareState() {
        return prepareState;
    }

}
