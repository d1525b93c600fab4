/*
 * Relays the player service's events to registered callbacks and passes UI commands to the
 * service, which is picked by SDK level. activate posts to the main looper, and until that runs
 * mPlayerService is null, so most commands do nothing. The controller also holds the sequence list
 * and selected position, the last song, and the channel track timing in milliseconds.
 * resetPlayerIfNeed reselects the current channel or sequence after a network error.
 */
package mivalor.mivalor.playerservice;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import mivalor.mivalor.model.update.Channel;
import mivalor.mivalor.model.update.CurrentSong;
import mivalor.mivalor.playertest.MediaPlayerWrapper;
import mivalor.mivalor.playertest.PlayerService;
import mivalor.mivalor.utils.logging.L;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class PlayerController implements PlayerListener {

    private static final String TAG = PlayerController.class.getSimpleName();
    private boolean mIsActivated = false;
    private PlayerServiceInterface mPlayerService;
    private List<PlayerControllerCallback> mCallbacks;
    private ChannelType mCurrentChannelType = ChannelType.ON_AIR;
    /**
     * URL of the sequence song now set on the player, reused by resetPlayerIfNeed.
     */
    private String mCurrentISUrl;
    private Channel mCurrentlyPlayingChannel = null;
    /**
     * Index into mISChannels, or -1 when no sequence is selected.
     */
    private int mCurrentISPosition = -1;
    private String mCurrentISSongTitle = "";
    /**
     * These three are set together in onChannelSongChanged, with seconds times 1000, so a 30 s
     * position is stored as 30000.
     */
    private AtomicLong mCurrentPosition = new AtomicLong();
    private AtomicLong mDuration = new AtomicLong();
    private AtomicLong mCountingStartMillis = new AtomicLong();
    private CurrentSong mLastPlayedSong;
    private List<Channel> mISChannels;
    /**
     * -1 until disableSound saves the music volume.
     */
    private int mOldVolumeRate = -1;

    public static PlayerServiceInterface getPlayerService() {
        // Above SDK 15 the playertest service is used, otherwise the playercore one;
        // getServiceClass and startPlayerService use the same test.
        return (Build.VERSION.SDK_INT > 15)?
                PlayerService.getSharedService():
                mivalor.mivalor.playercore.PlayerService.getSharedService();
    }

    public static Class getServiceClass() {
        return (Build.VERSION.SDK_INT > 15)?
                PlayerService.class:
                mivalor.mivalor.playercore.PlayerService.class;
    }

    public PlayerController() {
        // Copy-on-write lets a callback add or remove itself while a dispatch loop iterates,
        // without ConcurrentModificationException.
        mCallbacks = new CopyOnWriteArrayList<>();
    }

    public static void startPlayerService(Context context) {
        if (Build.VERSION.SDK_INT > 15) {
            context.startService(new Intent(context, PlayerService.class));
        } else {
            context.startService(new Intent(context, mivalor.mivalor.playercore.PlayerService.class));
        }
    }

    public void activate() {
        Handler handler = new Handler(Looper.getMainLooper());
        // Runs later on the main thread, so the service is not yet attached when activate returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                mIsActivated = true;
                mPlayerService = getPlayerService();

                // If the shared service does not exist yet, no listener is attached and
                // mPlayerService stays null.
                if (mPlayerService != null) mPlayerService.setPlayerListener(PlayerController.this);
            }
        });
    }

    public void deactivate() {
        // Only clears the flag; the service keeps this controller as its listener.
        mIsActivated = false;
        if (mPlayerService != null) {
        }
    }

    public boolean isActivated() {
        return mIsActivated;
    }

    public void selectChannel(Channel c) {
        // Recorded even when no service is attached yet.
        mCurrentlyPlayingChannel = c;
        L.d("PlayInfS", "info " + (mPlayerService == null));
        if (mPlayerService != null) mPlayerService.selectChannel(c);
    }

    public void addCallback(PlayerControllerCallback callback) {
        L.d(TAG, "add callback");
        // Keeps each callback registered once.
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void removeCallback(PlayerControllerCallback callback) {
        L.d(TAG, "remove callback");
        mCallbacks.remove(callback);
    }

    @Override
    public void onChannelChanged(Channel item, int position) {
        for (PlayerControllerCallback c : mCallbacks) {
            c.onChannelChanged(item, position);
        }
    }

    @Override
    public void onPlayerPrepared() {
        // Looks the service up again instead of using mPlayerService.
        getPlayerService().updateNotification();

        for (PlayerControllerCallback c : mCallbacks) {
            c.onPlayerPrepared();
        }
    }

    @Override
    public void onStateChanged(boolean isPlaying) {
        for (PlayerControllerCallback c : mCallbacks) {
            c.onStateChanged(isPlaying);
        }
    }

    @Override
    public void onSongPreparing() {
        for (PlayerControllerCallback c : mCallbacks) {
            c.onSongPreparing();
        }
    }

    @Override
    public void onSongPrepared() {
        for (PlayerControllerCallback c : mCallbacks) {
            c.onSongPrepared();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    @Override
    public void onExtraError(IMediaPlayer mp) {
        for (PlayerControllerCallback c : mCallbacks) {
            c.onExtraError(mp);
        }
    }

    @Override
    public void onSequenceSongChanged(CurrentSong song) {
        synchronized (this) {
            mLastPlayedSong = song;
            L.d(TAG, "onSequenceSongChanged " + song.mTitleToShow);
            for (PlayerControllerCallback c : mCallbacks) {
                c.onSequenceSongChanged(song);
            }
        }
    }

    @Override
    public void onChannelSongChanged(CurrentSong song) {
        synchronized (this) {
            mLastPlayedSong = song;
            // Song times arrive in seconds; a 200 s song is stored as 200000 ms.
            mDuration.set(song.mDuration * 1000);
            mCurrentPosition.set(song.mCurrentPosition * 1000);
            mCountingStartMillis.set(System.currentTimeMillis());
            L.d(TAG, "onChannelsongChanged " + song.mTitleToShow);
            for (PlayerControllerCallback c : mCallbacks) {
                c.onChannelSongChanged(song);
            }
        }
    }

    public long getCurrentChannelTrackDuration() {
        return mDuration.get();
    }

    public long getCurrentChannelTrackPosition() {
        return mCurrentPosition.get();
    }

    public long getCurrentChannelStartMillis() {
        return mCountingStartMillis.get();
    }

    @Override
    public void onStreamErrorReceive(String error) {
        // Only logged; callbacks are not told.
        L.d(TAG, "onStreamError " + error);
    }

    @Override
    public void mediaPlayerChanged(MediaPlayerWrapper mediaPlayer) {
        for (PlayerControllerCallback c : mCallbacks) {
            c.mediaPlayerChanged(mediaPlayer);
        }
    }

    public void setCurrentISSongTitle(String title) {
        mCurrentISSongTitle = title;
    }

    public String getCurrentISSongTitle() {
        return mCurrentISSongTitle;
    }

    public void setCurrentISUrl(String url) {
        mCurrentISUrl = url;
    }

    public void setImpulsiveSequenceDataset(List<Channel> channels) {
        // Must be set before selectISPosition, addChannelToSequences or togglePlayPauseSequences,
        // which use the list without a null check.
        mISChannels = channels;
    }

    /**
     * A position past the end wraps to 0: with 3 sequences, position 3 selects index 0. An empty
     * list clears the selection to -1 and starts nothing.
     */
    public void selectISPosition(int position) {
        if (mISChannels.size() == 0) {
            mCurrentISPosition = -1;
        } else {
            if (position >= mISChannels.size()) position = 0;

            mCurrentISPosition = position;
            Channel c = mISChannels.get(position);
            // Needs an attached service.
            mPlayerService.selectSequence(c);
        }
    }

    public int getCurrentISPosition() {
        return mCurrentISPosition;
    }

    public List<Channel> getListOfSequences() {
        return mISChannels;
    }

    public void setCurrentChannelType(ChannelType type) {
        synchronized (this) {
            mCurrentChannelType = type;
        }
    }

    public synchronized void addChannelToSequences(Channel channel) {
        mISChannels.add(channel);
    }

    public synchronized void removeChannelFromSequences(Channel channel) {
        if(channel == null || mISChannels == null || mISChannels.size() == 0) return;
        // Keeps mCurrentISPosition on the same channel. Removing an earlier entry shifts it down
        // by one. Removing the current one selects whatever moves into its slot, wrapping to 0 at
        // the end; outside sequence mode it clears the selection to -1 instead, so nothing starts.
        for(int i = 0; i < mISChannels.size(); i++) {
            if(channel.equals(mISChannels.get(i))) {
                if(mCurrentISPosition > i) {
                    --mCurrentISPosition;
                    mISChannels.remove(i);
                } else if(mCurrentISPosition == i) {
                    mISChannels.remove(i);
                    if (getCurrentChannelType() == ChannelType.SEQUENCES) selectISPosition(i);
                    else mCurrentISPosition = -1;
                } else {
                    mISChannels.remove(i);
                }
                // Emptying the list during sequence playback stops the player.
                if (mISChannels.size() == 0 && getCurrentChannelType() == ChannelType.SEQUENCES) {
                    mPlayerService.requestStop();
                }

                // Only the first matching entry is removed.
                return;
            }
        }
    }

    public ChannelType getCurrentChannelType() {
        synchronized (this) {
            return mCurrentChannelType;
        }
    }

    public Channel getSelectedChannel() {
        return (mPlayerService != null)? mPlayerService.getSelectedItem(): null;
   }

    public CurrentSong getCurrentSong() {
        return mLastPlayedSong;
    }

    public void togglePlayPauseChannel() {
        if (mPlayerService != null) mPlayerService.togglePlayPauseChannel();
    }

    public void stopChannelPlayer() {
        if (mPlayerService != null) mPlayerService.requestStopChannelPlayer();
    }

    public void togglePlayPauseCurrentPlayer() {
        L.d(TAG, "togglePlayPause current player");
        // Sequences use the selected list entry; ON_AIR and STAGES both use the channel toggle.
        if (mCurrentChannelType == ChannelType.SEQUENCES) togglePlayPauseSequences();
        else togglePlayPauseChannel();
    }

    public synchronized void requestPauseCurrent() {
        L.d(TAG, "togglePlayPause current player");
        // Pauses only while something is playing.
        if(mPlayerService != null && mPlayerService.isPlaying())
            mPlayerService.requestPauseCurrent();
    }

    public void togglePlayPauseSequences() {
        // Does nothing while no sequence is selected (mCurrentISPosition -1).
        if (mPlayerService != null && mCurrentISPosition >= 0)
            mPlayerService.togglePlayPauseSequences(mISChannels.get(mCurrentISPosition),
                    mCurrentISPosition);
    }

    public boolean isPlaying() {
        return (mPlayerService != null) ?
                mPlayerService.isPlaying() :
                false;
    }

    public long getDuration() {
        if (mPlayerService != null) {
            // Uses the player the service currently reports; 0 when there is none.
            IMediaPlayer mp = getPlayerService().getMp();
            if (mp != null)
                return mp.getDuration();
            else
                return 0;
        } else {
            return 0;
        }
    }

    public void disableSound(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Saves the music volume before muting so enableSound can restore it; flags 0 means no
        // volume UI is shown.
        mOldVolumeRate = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC , 0, 0);
    }

    public void enableSound(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Restores the saved volume, so it expects a prior disableSound; otherwise mOldVolumeRate
        // is still -1.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC , mOldVolumeRate, 0);
    }

    public void resetPlayerIfNeed() {
        // Acts only when the active player has flagged a network error.
        if (mPlayerService != null &&
                mPlayerService.getMp() != null &&
                mPlayerService.getMp().getReceivedNetworkError()) {
            // The flag is cleared on both players first, so a repeated call does nothing until
            // another error occurs.
            if (mPlayerService.getChannelMp() != null)
                mPlayerService.getChannelMp().setReceivedNetworkError(false);
            if (mPlayerService.getSequencesMp() != null)
                mPlayerService.getSequencesMp().setReceivedNetworkError(false);
            Channel current = mPlayerService.getSelectedItem();

            L.d(TAG, "selected channel = " + current);
            if (current != null) {
                if (mCurrentChannelType == ChannelType.SEQUENCES) {
                    // A sequence resumes at the player's last known position with the saved URL
                    // and title; other types simply reselect the channel.
                    int lastPosition = mPlayerService.getMp().getLastKnownPosition();
                    L.d(TAG, "current mp's last position = " + mPlayerService.getMp().getLastKnownPosition());
                    mPlayerService.selectCurrentSequence(current, lastPosition, mCurrentISUrl, mCurrentISSongTitle);
                } else {
                    mPlayerService.selectChannel(current);
                }
            }
        }
    }

    public void release() {
        // Only drops callbacks; the service keeps this controller as its listener.
        mCallbacks.clear();
    }

    /**
     * SEQUENCES selects the sequence paths here and in the service; ON_AIR is the default, and
     * STAGES follows the ON_AIR paths in the branches shown.
     */
    public enum ChannelType {
        ON_AIR,
        STAGES,
        SEQUENCES
    }
}
