/*
 * Adapts an ExoPlayer instance with a single audio renderer to the IMediaPlayer contract, in
 * either live STREAM or SEQUENCES mode. The expected order is construction, setDataSource,
 * prepareAsync or start, then pause, stop and release. In stream mode a pause stops and rewinds
 * the player, so a later start prepares the stream again. In sequence mode a pause only clears
 * playWhenReady and adds up wall-clock paused time. ExoPlayer state callbacks become completion
 * and prepared callbacks, and playback errors go to the extra-error listener.
 */
package mivalor.mivalor.playertest;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultHttpDataSource;

import mivalor.mivalor.playerservice.IMediaPlayer;
import mivalor.mivalor.utils.logging.L;

public class MediaPlayerWrapper implements ExoPlayer.Listener, IMediaPlayer, MediaCodecAudioTrackRenderer.EventListener {

    public static final String TAG = MediaPlayerWrapper.class.getSimpleName();

    private String id = "MediaPlayerWrapper";

    private ExoPlayer exoPlayer;

    public Type mType;

    /**
     * Counts constructions across all instances; each wrapper adds the incremented value to its
     * log id, so the third wrapper logs as "MediaPlayerWrapper3".
     */
    public static volatile int playerId = 0;

    private Handler mainHandler;

    private TrackRenderer audioRenderer;

    private IMediaPlayer.OnExtraErrorListener mExtraErrorListener;

    private MediaPlayerWrapper.OnCompletionListener mOnCompletionListener;

    private MediaPlayerWrapper.OnPreparedListener mOnPreparedListener;

    private long mPauseStartTime;

    private boolean mIsPaused = false;

    /**
     * Total milliseconds spent paused in sequence mode since the last setDataSource, summed in
     * start from mPauseStartTime.
     */
    public int mPausedTime = 0;

    /**
     * Taken from the constructor, reset to 0 by setDataSource and exposed through the getter and
     * setter; the wrapper itself never seeks to it.
     */
    private int mLastKnownPosition;

    /**
     * Set when a playback error message contains "Unable to connect" and kept until
     * setReceivedNetworkError resets it.
     */
    private boolean receivedNetworkError = false;

    public enum Type {
        STREAM,
        SEQUENCES
    }

    public MediaPlayerWrapper(Type type, int lastKnownPosition) {
        mType = type;
        playerId++;
        this.id += playerId;
        this.mLastKnownPosition = lastKnownPosition;

        // The Handler is bound to the constructing thread's Looper, and renderer events reach this
        // object on that thread; on a thread with no Looper this throws.
        mainHandler = new Handler();
        initPlayer();
        L.d(this.id, "Created " + this);
    }

    /**
     * Registering this object as listener is what routes state changes and errors into
     * onPlayerStateChanged and onPlayerError.
     */
    void initPlayer() {
        exoPlayer = ExoPlayer.Factory.newInstance(RENDERER_COUNT, minBufferMs, minRebufferMs);
        exoPlayer.addListener(this);
    }


    @Override
    public void start() {
        L.d(TAG, "start, state - " + exoPlayer.getPlaybackState());
        exoPlayer.setSelectedTrack(0, 0);
        // A stream that is not ready is prepared again from position 0 and starts on its own; this
        // is the branch taken after a stream pause.
        if (mType == Type.STREAM && !isPrepared()) {
            exoPlayer.seekTo(0);
            prepareAsync(true);
        } else {
            // Example: a pause at 10000 ms and a start at 13500 ms add 3500 to mPausedTime.
            if (mIsPaused && mPauseStartTime != 0) {
                mPausedTime += System.currentTimeMillis() - mPauseStartTime;
            }
            mIsPaused = false;
            mPauseStartTime = 0;

            exoPlayer.setPlayWhenReady(true);
        }
    }

    @Override
    public void stop() {
        L.d(TAG, "stop");
        exoPlayer.stop();
        // Rewinding after stop makes the next prepare start from the beginning.
        exoPlayer.seekTo(0);
    }

    @Override
    public void pause(boolean isStream) {
        L.d(TAG, "pause");
        if (mType == Type.STREAM) {
            exoPlayer.stop();
            exoPlayer.seekTo(0);
        } else {
            mIsPaused = true;
            mPauseStartTime = System.currentTimeMillis();
            exoPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    public void release() {
        L.d(TAG, "release");
        exoPlayer.release();
    }

    public void setOnPreparedListener(MediaPlayerWrapper.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public boolean isPlaying() {
        // Buffering or idle counts as not playing, even when playWhenReady is set.
        return exoPlayer.getPlaybackState() == ExoPlayer.STATE_READY && exoPlayer.getPlayWhenReady();
    }

    @Override
    public int getDuration() {
        // The long duration is narrowed to int, so values above Integer.MAX_VALUE milliseconds,
        // about 24.8 days, wrap.
        return (int) exoPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return (int) exoPlayer.getCurrentPosition();
    }

    @Override
    public void setDataSource(Context context, Uri uri) {
        L.d(TAG, "setDataSource " + context + ", " + uri);

        DefaultAllocator allocator;

        DefaultHttpDataSource defaultHttpDataSource = new DefaultHttpDataSource(System.getProperty("http.agent"), null);

        mLastKnownPosition = 0;

        allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
        ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri, defaultHttpDataSource, allocator,
            BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE);

        audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, null, true, mainHandler,
            this, AudioCapabilities.getCapabilities(context));

        mIsPaused = false;
        mPauseStartTime = 0;
        mPausedTime = 0;
    }

    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener) {
    }

    @Override
    public void setOnExtraErrorListener(IMediaPlayer.OnExtraErrorListener onExtraErrorListener) {
        mExtraErrorListener = onExtraErrorListener;
    }

    @Override
    public void prepareAsync(boolean playWhenPrepared) {
        L.d(TAG, "prepareAsync " + this);
        if (mType == Type.STREAM) {
            exoPlayer.prepare(audioRenderer);
        } else {
            exoPlayer.prepare(audioRenderer);
        }
        // playWhenPrepared decides whether audio begins as soon as the renderer becomes ready.
        exoPlayer.setPlayWhenReady(playWhenPrepared);
    }

    @Override
    public boolean isPrepared() {
        // Ended playback also counts as prepared, because ExoPlayer's ended state is numbered
        // above ready.
        return exoPlayer.getPlaybackState() >= ExoPlayer.STATE_READY;
    }

    @Override
    public void setPrepared(boolean prepared) {
    }

    public void setOnCompletionListener(MediaPlayerWrapper.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void seekTo(long position) {
        exoPlayer.seekTo(position);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        L.d(TAG, "playWhenReady = " + playWhenReady + ", playbackState = " + playbackState);
        // End of media fires the completion listener. Reaching READY fires the prepared listener
        // only while playWhenReady is true, so it can fire again after rebuffering or on a resume.
        if (playbackState == ExoPlayer.STATE_ENDED) {
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(this);
            }
        } else if (playbackState == ExoPlayer.STATE_READY) {
            if (mOnPreparedListener != null && playWhenReady) {
                mOnPreparedListener.onPrepared(this);
            }
        }
    }

    @Override
    public void onPlayWhenReadyCommitted() {
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        L.d(TAG, "onPlayerError " + (e == null ? "null" : e.getMessage()));
        // Only this message substring marks a network failure; any other error still reaches the
        // extra-error listener without setting the flag.
        if (e.getMessage() != null && e.getMessage().contains("Unable to connect")) {
            receivedNetworkError = true;
        }
        if (mExtraErrorListener != null) {
            mExtraErrorListener.onExtraError(this);
        }
    }

    @Override
    public boolean getReceivedNetworkError() {
        return receivedNetworkError;
    }

    @Override
    public void setReceivedNetworkError(boolean receivedNetworkError) {
        this.receivedNetworkError = receivedNetworkError;
    }

    @Override
    public int getLastKnownPosition() {
        return mLastKnownPosition;
    }

    @Override
    public void setLastKnownPosition(int pos) {
        mLastKnownPosition = pos;
    }

    @Override
    public int getPausedTime() {
        return mPausedTime;
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayerWrapper mp);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayerWrapper mp);
    }

    @Override
    public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {
        // Audio track, decoder and crypto failures are only logged here and are never passed to
        // the extra-error listener.
        L.e(TAG, "onAudioTrackInitializationError ");
        e.printStackTrace();
    }

    @Override
    public void onAudioTrackWriteError(AudioTrack.WriteException e) {
        L.e(TAG, "onAudioTrackWriteError ");
        e.printStackTrace();
    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
        L.e(TAG, "onDecoderInitializationError ");
        e.printStackTrace();
    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {
        L.e(TAG, "onCryptoError ");
        e.printStackTrace();
    }

    @Override
    public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
        L.d(TAG, "onDecoderInitialized " + decoderName + ", elapsed = " + elapsedRealtimeMs + ", initDuration = " + initializationDurationMs);
    }
}
