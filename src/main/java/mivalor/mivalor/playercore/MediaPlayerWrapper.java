/*
 * Wraps the platform MediaPlayer with flags that gate start, stop, pause and the duration and
 * position reads on a prepared state. Only the caller sets that state, through setPrepared, so
 * those calls do nothing or return 0 until setPrepared(true), and again after release.
 * prepareAsync attaches the class's own info and error listeners before preparing. The error
 * listener marks network failures and passes each error on to the extra error listener, and the
 * info listener re-pauses a paused player when buffering ends. The time from each pause to the
 * next start is added to mPausedTime, which setDataSource resets.
 */
package mivalor.mivalor.playercore;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import mivalor.mivalor.playerservice.IMediaPlayer;
import mivalor.mivalor.utils.logging.L;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MediaPlayerWrapper extends MediaPlayer implements IMediaPlayer {

    private String id = "MediaPlayerWrapper";

    private boolean isPlaying = false;

    public String title;

    public boolean receivedNetworkError = false;
    private boolean isPrepared = false;

    private boolean isOffline = false;

    /**
     * Shared by all instances and bumped by each constructor: starting from 0, the first wrapper
     * gets the id MediaPlayerWrapper1, the second MediaPlayerWrapper2.
     */
    public static volatile int playerId = 0;

    public boolean isStopped = true;

    private boolean stopFlag = false;

    private boolean mIsPaused = false;

    /**
     * Milliseconds spent paused, summed over finished pauses only. A pause at 10000 ms followed by
     * a start at 13500 ms adds 3500, and a pause still running is not counted until the next
     * start.
     */
    public int mPausedTime = 0;

    private long mPauseStartTime;

    /**
     * Highest position read so far, seeded with the start position given to the constructor.
     */
    public int mLastKnownPosition;

    private boolean is701 = false;

    public MediaPlayerWrapper(String title, int positionToStart) {
        super();
        this.title = title;
        playerId ++;
        id += playerId;
        mLastKnownPosition = positionToStart;
        L.d(id, "Created " + this);
    }

    public String getId() {
        return id;
    }

    public void start() throws IllegalStateException {
        L.d(id, "Started " + title);
        if (isPrepared) {
            isPlaying = true;
            isStopped = false;
            stopFlag = false;
            // The check on mPauseStartTime skips the sum when no pause clock is running, for
            // instance right after setDataSource cleared it.
            if (mIsPaused && mPauseStartTime != 0) {
                mPausedTime += System.currentTimeMillis() - mPauseStartTime;
            }
            mIsPaused = false;
            mPauseStartTime = 0;
            super.start();
        }
    }
    @Override
    public void stop() throws IllegalStateException {
        L.d(id, "Stopped " + title);
        // isStopped starts true, so a stop before the first start, or a second stop in a row,
        // never reaches the platform player.
        if (isPrepared && !isStopped) {
            super.stop();
            isStopped = true;
            isPlaying = false;
        }
    }
    public void pause(boolean hardcore) throws IllegalStateException {
        L.d(id, "Paused " + title);
        // Only a playing, prepared player is paused. The stopFlag set here is what lets the info
        // listener re-pause it after buffering.
        if (isPlaying && isPrepared) {
            super.pause();
            stopFlag = true;
            isPlaying = false;
            isStopped = false;
            mIsPaused = true;
            mPauseStartTime = System.currentTimeMillis();

        }
    }
    @Deprecated
    public void prepareAsync(boolean autoplay) {

    }
    public void setOnPreparedListener(OnPreparedListener listener) {
        L.d(id, "SetOnPrepareListener " + title);
        super.setOnPreparedListener(listener);
    }
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        L.d(id, "SetOnBufferingUpdateListener " + title);
        super.setOnBufferingUpdateListener(listener);
    }
    public void setOnExtraErrorListener(OnExtraErrorListener listener) {
        mExtraErrorListener = listener;
    }

    public boolean isPlaying() {
        // A paused player has isStopped false, so the platform answers for it. A stopped or
        // unprepared one reports false without asking.
        return  isPrepared && !isStopped? super.isPlaying(): false;
    }
    public int getDuration() {
        int duration = 0;
        if (isPrepared) {
            try {
                duration = super.getDuration();
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        }
        return duration;
    }
    public int getCurrentPosition() {
        int position = 0;
        if (isPrepared) {

            position = super.getCurrentPosition();
                // Keeps the highest value seen, so reads of 5000 and then 3000 leave 5000. When
                // the player is not prepared, both the result and the stored position drop to 0,
                // which also drops a start position given to the constructor.
                mLastKnownPosition = position > mLastKnownPosition? position: mLastKnownPosition;
        } else {
            mLastKnownPosition = 0;
        }
        return position;
    }
    public void setAudioStreamType(int streamtype) {
        L.d(id, "setAudioStreamType");
        super.setAudioStreamType(streamtype);
    }
    public void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        L.d(id, "setDataSource " + uri);
        // Only this overload clears the stored position; the path overload keeps it.
        mLastKnownPosition = 0;
        mIsPaused = false;
        mPauseStartTime = 0;
        mPausedTime = 0;
        super.setDataSource(context, uri);
    }
    public void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        L.d(id, "setDataSource " + path);
        mIsPaused = false;
        mPauseStartTime = 0;
        mPausedTime = 0;
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("android-allow-cross-domain-redirect", "1");
            // Looks up the public two-argument setDataSource(String, Map) so that the request
            // carries the cross-domain redirect header. Any failure of the lookup or of the call
            // falls back to the plain path overload below.
            Method setDataSource=this.getClass().getMethod("setDataSource", new Class[]{String.class,Map.class});
            setDataSource.invoke(this, path,headers);
            L.d("ReflectionAndroid", "ReflectionEnded");
        }catch (Exception e) {
            e.printStackTrace();
            super.setDataSource(path);
        }
    }

    MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            L.d(title, "onError " + what + ", " + extra);
            // Server death, timeout and I/O errors count as network errors. receivedNetworkError
            // stays set until it is cleared from outside.
            if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED || extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT || extra== MediaPlayer.MEDIA_ERROR_IO) {
                L.d(id, "getting duration");
                L.d(id, "last known duration is = " + mediaPlayer.getDuration());
                receivedNetworkError = true;
            }
            if (mExtraErrorListener != null) {
                mExtraErrorListener.onExtraError(MediaPlayerWrapper.this);
            }
            // Returning true marks the error as handled, so the platform does not go on to call
            // the completion listener.
            return true;
        }
    };
    public boolean getReceivedNetworkError() {
        return receivedNetworkError;
    }
    public void setReceivedNetworkError(boolean received) {
        receivedNetworkError = received;
    }

    MediaPlayer.OnInfoListener onInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                is701 = true;
            }
            // Acts only after a buffering start has been seen and while paused by pause(boolean),
            // and pauses the same way again, so the flags and the paused time stay those of a pause.
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && !isPlaying && isPrepared && stopFlag && is701) {
                start();
                pause(true);
                // Cleared so that the next buffering end needs a new buffering start before it
                // re-pauses the player.
                is701 = false;
            }
            return  true;
        }
    };

    public void prepareAsync() throws IllegalStateException {
        L.d(id, "prepareAsync " + title);
        stopFlag = false;
        // The listeners are attached only here. A player prepared another way gets neither, and
        // these replace any info or error listener set earlier.
        setOnInfoListener(onInfoListener);
        setOnErrorListener(onErrorListener);
        super.prepareAsync();
    }
    public void setPrepared(boolean isPrepared) {
        this.isPrepared = isPrepared;
    }
    public boolean isPrepared() {
        return this.isPrepared;
    }
    public boolean isOffline() {
        return isOffline;
    }
    public void setOffline(boolean isOffline) {
        this.isOffline = isOffline;
    }

    private OnExtraErrorListener mExtraErrorListener;

    public boolean isStopFlag() {
        return stopFlag;
    }
    public void setStopFlag(boolean value) {
        stopFlag = value;
    }
    public int getLastKnownPosition() {
        return mLastKnownPosition;
    }
    public void setLastKnownPosition(int lastknown) {
        mLastKnownPosition = lastknown;
    }
    public void release() {
        L.d(id, "Released " + title);
        super.release();
        // With isPrepared false, the gated calls do nothing and isPlaying reports false until
        // setPrepared(true) is called again.
        isStopped = false;
        isPrepared = false;
    }

    public int getPausedTime() {
        return mPausedTime;
    }
}
