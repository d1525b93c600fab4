// Stand-in for ExoPlayer 1.x's com.google.android.exoplayer.audio.AudioTrack (only its exception
// types, which renderer listeners receive).
package com.google.android.exoplayer.audio;

/** Wraps the platform audio track. */
public final class AudioTrack {

    private AudioTrack() {
    }

    /** Thrown when the platform audio track cannot be set up. */
    public static final class InitializationException extends Exception {
        public InitializationException(String message) {
            super(message);
        }
    }

    /** Thrown when writing to the platform audio track fails. */
    public static final class WriteException extends Exception {

        /** The error value the platform write returned. */
        public final int errorCode;

        public WriteException(int errorCode) {
            super("AudioTrack write failed: " + errorCode);
            this.errorCode = errorCode;
        }
    }
}
