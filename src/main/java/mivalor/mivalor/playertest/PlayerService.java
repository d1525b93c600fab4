/*
 * Android service that plays either a live channel stream or a sequence of songs, each on its own
 * static MediaPlayerWrapper, and switching to one type stops the other. Requests arrive as
 * start-intent actions, as PlayerController calls such as selectChannel and the toggle methods,
 * and as player callbacks. playSong posts to mPlayerHandler, replaces the player of the matching
 * type and prepares it asynchronously; onPrepared then starts it through requestPlay, and
 * onCompletion moves a sequence to its next position. mCurrentState, not the players, answers
 * isPlaying, and the controller's current channel type picks which player the "current" methods
 * act on.
 */
package mivalor.mivalor.playertest;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import mivalor.mivalor.App;
import mivalor.mivalor.api.ConnectionPool;
import mivalor.mivalor.model.update.Channel;
import mivalor.mivalor.model.update.CurrentSong;
import mivalor.mivalor.playercore.PlaybackNotifier;
import mivalor.mivalor.playercore.PlayerCore;
import mivalor.mivalor.playerservice.AbstractPlayerService;
import mivalor.mivalor.playerservice.PlayerController;
import mivalor.mivalor.playerservice.PlayerListener;
import mivalor.mivalor.utils.logging.L;

public class PlayerService extends AbstractPlayerService implements MediaPlayerWrapper.OnPreparedListener,
                                                               MediaPlayerWrapper.OnCompletionListener {

    /**
     * The players are static, so they outlive a service instance until onDestroy releases and
     * clears them. A switch between channels and sequences also releases and clears the other one.
     */
    private static MediaPlayerWrapper sequencesMp;

    /**
     * Stream player, created by playSong whenever it is called without a sequence song.
     */
    private static MediaPlayerWrapper channelMp;

    /**
     * Set by whichever of onCreate or onStartCommand runs first while it is null, and cleared by
     * release, so later instances re-run the notifier and PlayerCore setup.
     */
    private static PlayerService sharedService;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private NoisyAudioStreamReceiver mNoisyAudioStreamReceiver;

    public static final String LOG_TAG = PlayerService.class.getSimpleName();

    /**
     * True from just before prepareAsync until onPrepared or a failure in playSong; while set,
     * performAction drops every action except "action_favorites".
     */
    private boolean isPreparing;

    /**
     * Starts at 0 and is only set here, to PREPARED in onPrepared, and only when a listener is
     * attached.
     */
    private int prepareState = 0;

    private boolean isNextPrepared = false;
    /**
     * Playback state of the current player: 1 stopped, 2 paused, 3 playing
     */
    private int mCurrentState;


    /**
     * Null before the first onCreate or onStartCommand and after release.
     */
    public static PlayerService getSharedService() {
        return sharedService != null ? sharedService : null;
    }

    /**
     * The service is sticky, so the system may restart it with a null intent; the null checks
     * below cover that case before an action is dispatched.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Same guarded setup as in onCreate; whichever callback runs first creates the notifier
        // and initialises PlayerCore, and the second finds sharedService already set.
        if (sharedService == null) {
            sharedService = this;
            mNotifier = new PlaybackNotifier(this);
            PlayerCore.getInstance().initCore();
        }

        if (intent != null && intent.getAction() != null) {
            performAction(intent.getAction());
        }

        App.getPlayerController().activate();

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

        mNoisyAudioStreamReceiver = new NoisyAudioStreamReceiver();
        // The system sends this broadcast when audio output is about to become louder to
        // bystanders, such as when headphones are unplugged; the receiver then pauses playback.
        registerReceiver(mNoisyAudioStreamReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers reach the service through start intents or
        // getSharedService.
        return null;
    }

    @Override
    public void selectCurrentSequence(Channel c, int position, String url, String title) {

        try {
            if (channelMp != null) {
                // The gate is isPlaying(), which reads mCurrentState; a stream player that is
                // paused or stopped is left in place rather than released.
                if (isPlaying()) {
                    channelMp.stop();
                    channelMp.release();
                    channelMp = null;
                }
            }
        } catch (IllegalStateException e) {
            // A stop on a player in the wrong state throws IllegalStateException; it is logged and
            // the selection carries on.
            L.d(LOG_TAG, e.getMessage());
        }

        try {
            if (sequencesMp != null) {
                if (isPlaying()) {
                    sequencesMp.stop();
                }
            }
        } catch (IllegalStateException e) {
            L.d(LOG_TAG, e.getMessage());
        }


        mCurrentChannel = c;
        final boolean hasAccess;

        Log.d(LOG_TAG, "inside selectChannel, thread = " + Thread.currentThread());
        Log.d(LOG_TAG, "onPrepared(), current state = " + getPrepareState());


        if (mPlayerListener != null) {
            mPlayerListener.onChannelChanged(mCurrentChannel, 0);
        }

        if (mCurrentChannel != null) {
            if (sequencesMp != null) {
                // The buffering listener is detached here; onPrepared attaches it again once the
                // new song is ready.
                sequencesMp.setOnBufferingUpdateListener(null);
            }

            // hasAccess is fixed to true, so a non-null channel always leads to the song lookup.
            hasAccess = true;

            if (hasAccess == true) {
                getSequenceSongUrl();
            }
        }

        if (mPlayerListener != null)
            mPlayerListener.onPlayerPrepared();


    }

    @Override
    public void selectSequence(Channel c) {

        try {
            if (channelMp != null) {
                if (isPlaying()) {
                    channelMp.stop();
                    channelMp.release();
                    channelMp = null;
                }

            }
        } catch (IllegalStateException e) {
            L.d(LOG_TAG, e.getMessage());
        }

        try {
            if (sequencesMp != null) {
                if (isPlaying()) {
                    sequencesMp.stop();
                }
            }
        } catch (IllegalStateException e) {
            L.d(LOG_TAG, e.getMessage());
        }

        mCurrentChannel = c;
        final boolean hasAccess;

        Log.d(LOG_TAG, "inside selectChannel, thread = " + Thread.currentThread());
        Log.d(LOG_TAG, "onPrepared(), current state = " + getPrepareState());


        if (mPlayerListener != null) {
            mPlayerListener.onChannelChanged(mCurrentChannel, 0);
        }

        if (mCurrentChannel != null) {
            if (sequencesMp != null) {
                sequencesMp.setOnBufferingUpdateListener(null);
            }

            hasAccess = true;

            if (hasAccess == true) {
                getSequenceSongUrl();
            }
        }

        if (mPlayerListener != null)
            mPlayerListener.onPlayerPrepared();
    }


    @Override
    public void selectChannel(Channel c) {
        try {
            if (channelMp != null && channelMp.isPlaying()) {
                channelMp.stop();
            }
            if (sequencesMp != null && sequencesMp.isPlaying()) {

                sequencesMp.stop();
                sequencesMp.release();
                sequencesMp = null;
            }
        } catch (IllegalStateException e) {
            L.d(LOG_TAG, e.getMessage());
        }
        mCurrentChannel = c;
        final boolean hasAccess;

        Log.d(LOG_TAG, "inside selectChannel, thread = " + Thread.currentThread());
        Log.d(LOG_TAG, "onPrepared(), current state = " + getPrepareState());


        if (mPlayerListener != null) {
            mPlayerListener.onChannelChanged(mCurrentChannel, 0);
        }

        if (mCurrentChannel != null) {
            if (channelMp != null) {
                channelMp.setOnBufferingUpdateListener(null);
            }

            hasAccess = true;

            if (hasAccess == true) {
                // Connections held under this service's tag are stopped before the new stream is
                // requested.
                ConnectionPool.get().stopConnections(LOG_TAG);
                // A null sequence song makes playSong rebuild the stream player from the channel's
                // mPlayUrl.
                playSong(mCurrentChannel.mPlayUrl, null,0);
            }
        }

        if (mPlayerListener != null)
            mPlayerListener.onPlayerPrepared();
    }

    @Override
    public void playSong(final String url, final CurrentSong sequenceSong, final int positionToStart) {
        mPlayerHandler.post(new Runnable() {
            @Override
            public void run() {
                MediaPlayerWrapper mp;
                L.d(LOG_TAG, "playSong " + url + ", " + sequenceSong);
                if (sequenceSong != null) {
                    mp = sequencesMp;
                } else {
                    mp = channelMp;
                }

                try {
                    if (mp != null) {
                        mp.stop();
                        mp.release();
                    }

                    if (sequenceSong != null) {
                        sequencesMp = new MediaPlayerWrapper(MediaPlayerWrapper.Type.SEQUENCES, positionToStart);
                        mp = sequencesMp;
                    } else {
                        channelMp = new MediaPlayerWrapper(MediaPlayerWrapper.Type.STREAM, positionToStart);
                        mp = channelMp;
                    }


                    // Locks the freshly built wrapper while its data source, listeners and
                    // preparation are set up.
                    synchronized (mp) {

                        if (mPlayerListener != null)
                            mPlayerListener.mediaPlayerChanged(mp);

                        L.d("NextPlayerInitOnline", url);

                        setDataSource(mp, url, sequenceSong);
                        mp.setOnPreparedListener(PlayerService.this);
                        mp.setOnExtraErrorListener(mPlayerListener);
                        // Re-attaches the buffering listener to both players, including the
                        // wrapper just created.
                        setPlayerListener(mPlayerListener);

                        // Set before prepareAsync so that actions arriving during preparation are
                        // dropped by performAction.
                        isPreparing = true;
                        if (mPlayerListener != null)
                            mPlayerListener.onSongPreparing();

                        mp.prepareAsync(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("ExceptionPlayer", e.toString());
                    isPreparing = false;
                }
            }
        });
    }

    @Override
    public void onPrepared(MediaPlayerWrapper mediaPlayer) {
        Log.e("STATS", "Player's on prepared");
        isPreparing = false;
        if (mediaPlayer instanceof MediaPlayerWrapper) {
            mediaPlayer.setPrepared(true);
        }
        if (mPlayerListener != null) {
            mediaPlayer.setOnBufferingUpdateListener(mPlayerListener);
            mediaPlayer.setOnExtraErrorListener(mPlayerListener);
            mPlayerListener.onPlayerPrepared();
        }

        if (mPlayerListener != null) {
            prepareState = PREPARED;
            mPlayerListener.onSongPrepared();
        }
        requestPlay(mediaPlayer, true, mediaPlayer.getLastKnownPosition());
    }

    @Override
    public void onCompletion(MediaPlayerWrapper mediaPlayer) {
        Log.d(LOG_TAG, "onCompletion");
        if (App.getPlayerController().getCurrentChannelType() == PlayerController.ChannelType.SEQUENCES) {
            App.getPlayerController().selectISPosition(App.getPlayerController().getCurrentISPosition() + 1);
        }
    }

    @Override
    public void playNext() {
        updateNotification();
    }

    @Override
    public void playPrevious() {
        updateNotification();
    }

    @Override
    public void togglePlayPauseSequences(Channel c, int position) {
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
            if (channelMp.isPlaying()) {
                requestPause(channelMp);
                getMetadataHandler().togglePause();
            } else {
                selectChannel(mCurrentChannel);
                getMetadataHandler().togglePlay();
            }
        }
    }

    private void performAction(String action) {
        // While a song is preparing, only "action_favorites" passes; "action_play_pause" goes to
        // the toggle for the current channel type and every other action goes to PlayerCore.
        if (!isPreparing() || action.equalsIgnoreCase("action_favorites")) {
            if (action.equalsIgnoreCase("action_play_pause")) {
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
        MediaPlayerWrapper mp;
        if (App.getPlayerController().getCurrentChannelType() == PlayerController.ChannelType.SEQUENCES) {
            mp = sequencesMp;
        } else {
            mp = channelMp;
        }

        L.d(LOG_TAG, "onPlayerStart " + ((mp != null) ? mp.mType : "null"));

        if (mp != null) {
            mp.start();
            mp.setOnCompletionListener(this);

            mCurrentState = STATE_PLAYING;
            PlayerCore.getInstance().updatePlaybackState(mCurrentState);

            updateNotification();

            if (mPlayerListener != null) {
                mPlayerListener.onStateChanged(true);
            }
            App.get().registerPhoneStateListener();
        }
    }

    @Override
    public void onPlayerPause() {
        MediaPlayerWrapper mp;
        if (App.getPlayerController().getCurrentChannelType() == PlayerController.ChannelType.SEQUENCES) {
            mp = sequencesMp;
        } else {
            mp = channelMp;
        }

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
        MediaPlayerWrapper mp;
        if (App.getPlayerController().getCurrentChannelType() == PlayerController.ChannelType.SEQUENCES) {
            mp = sequencesMp;
        } else {
            mp = channelMp;
        }

        if (mp != null) {
            mp.pause(true);
            // As on a pause: no song poll follows to show the notification again.
            getMetadataHandler().togglePause();
            mCurrentState = STATE_PAUSED;
            PlayerCore.getInstance().updatePlaybackState(mCurrentState);

            if (mPlayerListener != null) {
                mPlayerListener.onStateChanged(false);
            }

            mNotifier.hideNotification();
        }
    }

    @Override
    public void requestPauseCurrent() {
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
     * mp must be non-null. The notification is refreshed and "action_play" is forwarded through
     * performAction before playback. The seek only happens when it is requested and the position
     * is non-zero, so the toggle callers, which pass false and 0, resume without moving.
     */
    public void requestPlay(MediaPlayerWrapper mp, boolean shouldSeekIfCan, int positionToSeek) {
        L.d(LOG_TAG, "requestPlay " + mp.mType);
        updateNotification();
        performAction("action_play");
        if (shouldSeekIfCan && positionToSeek != 0) {
            L.d(LOG_TAG, "seek to position " + positionToSeek + " when request play");
            mp.seekTo(positionToSeek);
        }
        mp.start();
    }

    /**
     * mp must be non-null; mirrors requestPlay with "action_pause".
     */
    public void requestPause(MediaPlayerWrapper mp) {
        L.d(LOG_TAG, "requestPause ");
        updateNotification();
        performAction("action_pause");
        mp.pause(false);
    }

    @Override
    public void requestStopChannelPlayer() {
        L.d(LOG_TAG, "requestStop channel player");
        if (channelMp != null) {
            channelMp.stop();
        }

        mCurrentState = STATE_STOPPED;
        PlayerCore.getInstance().updatePlaybackState(mCurrentState);
        selectedPosition = -1;

        if (mPlayerListener != null) {
            mPlayerListener.onChannelChanged(null, selectedPosition);
        }
    }

    @Override
    public void requestStop() {
        L.d(LOG_TAG, "requestStop");
        MediaPlayerWrapper mp;
        if (App.getPlayerController().getCurrentChannelType() == PlayerController.ChannelType.SEQUENCES) {
            mp = sequencesMp;
        } else {
            mp = channelMp;
        }

        if (mp != null) {
            L.d(LOG_TAG, "stop ");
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
    public MediaPlayerWrapper getSequencesMp() {
        return sequencesMp;
    }

    @Override
    public MediaPlayerWrapper getChannelMp() {
        return channelMp;
    }

    @Override
    public MediaPlayerWrapper getMp() {
        return App.getPlayerController().getCurrentChannelType() == PlayerController.ChannelType.SEQUENCES ? sequencesMp : channelMp;
    }

    @Override
    public boolean isPlaying() {
        return mCurrentState == STATE_PLAYING ? true : false;
    }

    @Override
    public int getCurrentState() {
        return mCurrentState;
    }

    @Override
    public void setPlayerListener(PlayerListener playerListener) {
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

    @Override
    public void onDestroy() {
        PlayerCore.getInstance().release();

        try {
            unregisterReceiver(mNoisyAudioStreamReceiver);
        } catch (IllegalArgumentException e) {
            Log.d("oops", "710");
            e.printStackTrace();
        }


        closeNotification();


        Log.d("MediaPlayer", "GC DESTROYED");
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

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d("TASKREMOVED", "remove");
        stopForeground(true);
        if (getApplicationContext() != null) {
            ((NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE)).cancel(PlaybackNotifier.NOTIFY_ID_PLAYING);
        }
        if (isPlaying()) {
            requestStop();
        }
        stopSelf();
    }

    @Override
    public void release() {
        super.release();
        PlayerService inst = getSharedService();
        if (inst != null) {
            inst.requestStop();
            inst.mNotifier.hideNotification();
            inst.selectedPosition = -1;
            inst.mCurrentState = STATE_STOPPED;
        }
        sharedService = null;
    }

    /**
     * An inner class, so it can call requestPauseCurrent on the enclosing service; the action
     * check guards against other broadcasts.
     */
    private class NoisyAudioStreamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                requestPauseCurrent();
            }
        }
    }

    /**
     * Reads 0 until the first onPrepared that runs with a listener attached, then PREPARED.
     */
    public int getPrepareState() {
        return prepareState;
    }
}
