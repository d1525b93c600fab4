// Stand-in for ExoPlayer 1.x's com.google.android.exoplayer.ExoPlaybackException.
package com.google.android.exoplayer;

/** Thrown (reported to ExoPlayer.Listener.onPlayerError) when playback fails. */
public class ExoPlaybackException extends Exception {

    public ExoPlaybackException(String message) {
        super(message);
    }

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
