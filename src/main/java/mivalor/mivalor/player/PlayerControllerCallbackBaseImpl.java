/*
 * Gives every PlayerControllerCallback event an empty body. The events cover channel and song
 * changes, preparing and prepared signals, play state, swaps of the media player, stream and extra
 * errors, and buffering progress. Nothing is stored, so an instance can be handed to several
 * controllers at once.
 */
package mivalor.mivalor.player;

import android.media.MediaPlayer;

import mivalor.mivalor.model.update.Channel;
import mivalor.mivalor.model.update.CurrentSong;
import mivalor.mivalor.playerservice.IMediaPlayer;
import mivalor.mivalor.playerservice.PlayerControllerCallback;
import mivalor.mivalor.playertest.MediaPlayerWrapper;

/**
 * Every PlayerControllerCallback method is a no-op here, so a subclass overrides only the events
 * it needs.
 */
public class PlayerControllerCallbackBaseImpl implements PlayerControllerCallback {

    @Override
    public void onChannelChanged(Channel item, int position) {

    }

    @Override
    public void onPlayerPrepared() {

    }

    @Override
    public void onStateChanged(boolean isPlaying) {

    }

    @Override
    public void onSongPreparing() {

    }

    @Override
    public void onSongPrepared() {

    }

    @Override
    public void onSequenceSongChanged(CurrentSong song) {

    }

    @Override
    public void onChannelSongChanged(CurrentSong song) {

    }

    /**
     * Takes the MediaPlayerWrapper type, while onExtraError takes an IMediaPlayer; neither body
     * reads its argument.
     */
    @Override
    public void mediaPlayerChanged(MediaPlayerWrapper mediaPlayer) {

    }

    @Override
    public void onStreamErrorReceive(String error) {

    }

    /**
     * Receives the platform MediaPlayer and a buffering percentage; the empty body ignores both.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    @Override
    public void onExtraError(IMediaPlayer mp) {

    }
}
