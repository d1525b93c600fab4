// Stand-in for ExoPlayer 1.x's com.google.android.exoplayer.ExoPlayer (no registry here serves it):
// a plain player that opens the source URL and follows it with a clock; no decoding, no sound.
package com.google.android.exoplayer;

/**
 * A player driven by track renderers. States rise in the order a prepare goes through them, so
 * callers may test {@code >= STATE_READY} for "prepared". Listener callbacks arrive on the thread
 * that created the player.
 */
public interface ExoPlayer {

    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    /** Returned by getDuration when the length of the media is not known (e.g. a live stream). */
    long UNKNOWN_TIME = -1;

    final class Factory {

        private Factory() {
        }

        /**
         * @param rendererCount number of renderers the player will be prepared with
         * @param minBufferMs buffered time needed before playback starts
         * @param minRebufferMs buffered time needed to resume after a stall
         */
        public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
            return new ExoPlayerImpl(rendererCount, minBufferMs, minRebufferMs);
        }
    }

    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    void addListener(Listener listener);

    void prepare(TrackRenderer... renderers);

    void setSelectedTrack(int rendererIndex, int trackIndex);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    void stop();

    void release();

    int getPlaybackState();

    long getDuration();

    long getCurrentPosition();
}
