// Stand-in for ExoPlayer 1.x's com.google.android.exoplayer.MediaCodecAudioTrackRenderer: holds
// its source for the player; plays no sound.
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;

/** Audio renderer over a sample source. */
public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

    /** Decoder and audio track events. */
    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onAudioTrackInitializationError(AudioTrack.InitializationException e);

        void onAudioTrackWriteError(AudioTrack.WriteException e);
    }

    /**
     * The stand-in opens no decoder and no audio track, so no event ever reaches eventListener;
     * drmSessionManager (may be null), playClearSamplesWithoutKeys and audioCapabilities are not
     * needed either.
     */
    public MediaCodecAudioTrackRenderer(ExtractorSampleSource source, Object drmSessionManager,
            boolean playClearSamplesWithoutKeys, Handler eventHandler, EventListener eventListener,
            AudioCapabilities audioCapabilities) {
        super(source);
    }
}
