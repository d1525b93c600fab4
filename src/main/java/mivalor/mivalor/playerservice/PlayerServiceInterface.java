/*
 * Declares the control surface of a playback service that switches between a live channel player
 * and a sequence player. It defines string action names for play, pause, navigation, close and
 * favorites commands, and integer state codes. It exposes selection, play and pause toggling, stop
 * and notification calls, access to the media players, and queries for the current state and song.
 */
package mivalor.mivalor.playerservice;

import mivalor.mivalor.model.update.Channel;
import mivalor.mivalor.model.update.CurrentSong;

public interface PlayerServiceInterface {

    public static final String COMPLETION_TAG = "completion_tag";

    public static final String ACTION_PLAY = "action_play",
            ACTION_PAUSE = "action_pause",
            ACTION_STOP = "action_stop",
            ACTION_NEXT = "action_next",
            ACTION_PREVIOUS = "action_previous",
            ACTION_CLOSE = "action_close",
            ACTION_PLAY_PAUSE = "action_play_pause",
            ACTION_FAVORITES = "action_favorites";

    /**
     * State codes are distinct ints from 0 to 5; the last two describe preparation phases rather
     * than playback, so compare exact values instead of ordering them.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_STOPPED = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int PREPARING = 4;
    public static final int PREPARED = 5;

    void playNext();

    void playPrevious();

    void setPlayerListener(PlayerListener listener);

    void selectChannel(Channel channel);

    void selectSequence(Channel sequence);

    void selectCurrentSequence(Channel channel, int lastPosition, String sequenceUrl, String sequenceTitle);

    Channel getSelectedItem();

    void release();

    void togglePlayPauseChannel();

    void updateNotification();

    void togglePlayPauseSequences(Channel channel, int selectedSequencePosition);

    void requestStop();

    void onNotificationClose();

    void onPlayerStart();

    IMediaPlayer getMp();

    IMediaPlayer getSequencesMp();

    IMediaPlayer getChannelMp();

    void requestStopChannelPlayer();

    void onPlayerPause();

    void requestPauseCurrent();

    void requestPlayCurrent();

    int getCurrentState();

    boolean isPlaying();

    CurrentSong getCurrentSong();
}
