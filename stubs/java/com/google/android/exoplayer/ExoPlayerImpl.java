// Stand-in for ExoPlayer 1.x's player implementation (package-private, made by
// ExoPlayer.Factory): no decoding and no sound. It opens the media of the first renderer that has
// a sample source, reports READY once the server answers, reads and discards the body while
// playing, and keeps the position with the wall clock. The media is the stand-in server's, of
// constant byte rate, so a body of known length has a known duration.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

import standin.server.StandInServer;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * State changes made by the loading thread are applied on the creating thread, so
 * getPlaybackState always agrees with what the listeners were told. stop() and release() take
 * effect at once.
 */
final class ExoPlayerImpl implements ExoPlayer {

    private static final String TAG = "ExoPlayerImpl";

    private final Handler mHandler;
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();
    /** Guards the loader's pause wait, its cancelling and the closing of its source. */
    private final Object mLoadLock = new Object();

    private volatile int mState = STATE_IDLE;
    private volatile boolean mPlayWhenReady;
    private boolean mReleased;
    private Loader mLoader;
    /** Length of the media opened, or UNKNOWN_TIME (an endless stream, or none opened yet). */
    private volatile long mDurationMs = UNKNOWN_TIME;

    /** Position when the clock last stopped or was set. */
    private long mPositionMs;
    /** Wall time the clock started running at, or -1 while it stands. */
    private long mRunningSinceMs = -1;

    /**
     * Nothing is buffered, so the renderer count and buffer durations do not matter here.
     */
    ExoPlayerImpl(int rendererCount, int minBufferMs, int minRebufferMs) {
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public synchronized void prepare(TrackRenderer... renderers) {
        if (mReleased) {
            return;
        }
        ExtractorSampleSource source = null;
        for (TrackRenderer renderer : renderers) {
            if (renderer != null && renderer.getSource() != null) {
                source = renderer.getSource();
                break;
            }
        }
        cancelLoader();
        mDurationMs = UNKNOWN_TIME;
        setState(STATE_PREPARING);
        if (source == null) {
            fail(new ExoPlaybackException("No renderer with a sample source"));
            return;
        }
        mLoader = new Loader(source);
        new Thread(mLoader, TAG + ":Loader").start();
    }

    /** Each renderer here has one track, which is always the one played. */
    @Override
    public void setSelectedTrack(int rendererIndex, int trackIndex) {
    }

    @Override
    public synchronized void setPlayWhenReady(final boolean playWhenReady) {
        if (mPlayWhenReady == playWhenReady) {
            return;
        }
        synchronized (mLoadLock) {
            mPlayWhenReady = playWhenReady;
            mLoadLock.notifyAll();
        }
        updateClock();
        final int state = mState;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
                for (Listener listener : mListeners) {
                    listener.onPlayWhenReadyCommitted();
                }
            }
        });
    }

    @Override
    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    /** Moves the clock; the bytes being read are not affected. */
    @Override
    public synchronized void seekTo(long positionMs) {
        mPositionMs = positionMs;
        if (mRunningSinceMs >= 0) {
            mRunningSinceMs = System.currentTimeMillis();
        }
    }

    @Override
    public synchronized void stop() {
        cancelLoader();
        setState(STATE_IDLE);
    }

    @Override
    public synchronized void release() {
        cancelLoader();
        mReleased = true;
        mState = STATE_IDLE;
        updateClock();
        mHandler.removeCallbacksAndMessages(null);
        mListeners.clear();
    }

    @Override
    public int getPlaybackState() {
        return mState;
    }

    @Override
    public long getDuration() {
        return mDurationMs;
    }

    @Override
    public synchronized long getCurrentPosition() {
        return mRunningSinceMs < 0 ? mPositionMs : mPositionMs + System.currentTimeMillis() - mRunningSinceMs;
    }

    /** Sets the state and tells the listeners (posted, like every callback). */
    private void setState(final int state) {
        if (mState == state) {
            return;
        }
        mState = state;
        updateClock();
        final boolean playWhenReady = mPlayWhenReady;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
            }
        });
    }

    private void fail(final ExoPlaybackException error) {
        Log.e(TAG, "playback failed", error);
        setState(STATE_IDLE);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onPlayerError(error);
                }
            }
        });
    }

    /** The clock runs while READY with play requested. Call after either of them changes. */
    private void updateClock() {
        long now = System.currentTimeMillis();
        if (mRunningSinceMs >= 0) {
            mPositionMs += now - mRunningSinceMs;
            mRunningSinceMs = -1;
        }
        if (mState == STATE_READY && mPlayWhenReady) {
            mRunningSinceMs = now;
        }
    }

    /** Stops the current loader and closes its connection. */
    private void cancelLoader() {
        if (mLoader == null) {
            return;
        }
        synchronized (mLoadLock) {
            mLoader.mCanceled = true;
            mLoadLock.notifyAll();
            mLoader.mSource.close();
        }
        mLoader = null;
    }

    /** Runs on the creating thread: applies what the loader found, unless it was cancelled. */
    private synchronized void onLoaderResult(Loader loader, int state, IOException error) {
        if (mLoader != loader || mReleased) {
            return;
        }
        if (state != STATE_READY) {
            mLoader = null;
        } else if (loader.mLength >= 0) {
            mDurationMs = loader.mLength * 1000 / StandInServer.BYTES_PER_SECOND;
        }
        if (error != null) {
            fail(new ExoPlaybackException(error));
        } else {
            setState(state);
        }
    }

    /** Opens the source, then reads and discards it while play is requested. */
    private final class Loader implements Runnable {

        final ExtractorSampleSource mSource;
        volatile boolean mCanceled;
        /** The body's length in bytes once open, -1 when the server gives none. */
        volatile long mLength = -1;

        Loader(ExtractorSampleSource source) {
            mSource = source;
        }

        @Override
        public void run() {
            try {
                mLength = mSource.open();
            } catch (IOException e) {
                finish(STATE_IDLE, e);
                return;
            }
            report(STATE_READY, null);
            try {
                byte[] buffer = mSource.newBuffer();
                while (true) {
                    synchronized (mLoadLock) {
                        while (!mCanceled && !mPlayWhenReady) {
                            mLoadLock.wait();
                        }
                    }
                    if (mCanceled || mSource.load(buffer) < 0) {
                        break;
                    }
                }
                finish(STATE_ENDED, null);
            } catch (IOException e) {
                // The connection broke while reading: reported like a failed connect.
                finish(STATE_IDLE, new IOException("Unable to connect to " + mSource.getUri() + " (connection lost)", e));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        /** Closes the source and reports, unless the player cancelled this loader (and closed it). */
        private void finish(int state, IOException error) {
            synchronized (mLoadLock) {
                if (mCanceled) {
                    return;
                }
                mSource.close();
            }
            report(state, error);
        }

        private void report(final int state, final IOException error) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onLoaderResult(Loader.this, state, error);
                }
            });
        }
    }
}
