/*
 * Events the player service reports: channel and song changes, prepare and play state, stream
 * errors and player swaps, plus buffering updates and extra errors through the two interfaces it
 * extends. PlayerController implements it and relays most events to its callbacks.
 */
package mivalor.mivalor.playerservice;

import android.media.MediaPlayer;

import mivalor.mivalor.model.update.Channel;
import mivalor.mivalor.model.update.CurrentSong;
import mivalor.mivalor.playertest.MediaPlayerWrapper;

public interface PlayerListener extends MediaPlayer.OnBufferingUpdateListener,
        IMediaPlayer.OnExtraErrorListener {

    public void onChannelChanged(Channel item, int position);

    public void onPlayerPrepared();

    public void onStateChanged(boolean isPlaying);

    public void onSongPreparing();
    public void onSongPrepared();

    public void onSequenceSongChanged(CurrentSong currentSong);

    public void onChannelSongChanged(CurrentSong currentSong);

    public void onStreamErrorReceive(String errCode);
    public void mediaPlayerChanged(MediaPlayerWrapper mp);
}
