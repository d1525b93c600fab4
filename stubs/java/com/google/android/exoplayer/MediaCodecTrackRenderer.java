// Stand-in for ExoPlayer 1.x's com.google.android.exoplayer.MediaCodecTrackRenderer (no decoder:
// it only hands its sample source to the player).
package com.google.android.exoplayer;

import android.media.MediaCodec;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

/** A renderer that would decode its source with MediaCodec. */
public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    /** Thrown when a decoder cannot be set up. */
    public static class DecoderInitializationException extends Exception {
        public DecoderInitializationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** Decoder events, delivered through the renderer's event handler. */
    public interface EventListener {
        void onDecoderInitializationError(DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }

    private final ExtractorSampleSource mSource;

    protected MediaCodecTrackRenderer(ExtractorSampleSource source) {
        mSource = source;
    }

    @Override
    ExtractorSampleSource getSource() {
        return mSource;
    }
}
