/*
 * Contract for the player used by the service: playback control, position and duration, prepared
 * state, and a network-error flag plus last known position. PlayerController reads the flag and
 * position to rebuild playback after a failure.
 */
package mivalor.mivalor.playerservice;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

public interface IMediaPlayer {

    /**
     * Bytes per segment: 64 * 1024 = 65536, so 256 segments total 16 MiB.
     */
    public static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    public static final int BUFFER_SEGMENT_COUNT = 256;
    public static final int RENDERER_COUNT = 1;
    /**
     * Milliseconds, like minRebufferMs below.
     */
    public static final int minBufferMs = 1000;
    public static final int minRebufferMs = 5000;

    interface OnExtraErrorListener {
        void onExtraError(IMediaPlayer mp);
    }

    public int getCurrentPosition();

    public int getDuration();

    public boolean isPlaying();

    /**
     * PlayerController.resetPlayerIfNeed checks this flag, clears it on both players and then
     * reselects the channel or sequence.
     */
    public boolean getReceivedNetworkError();

    public void setReceivedNetworkError(boolean value);

    /**
     * Read by resetPlayerIfNeed to resume a sequence where it stopped.
     */
    public int getLastKnownPosition();

    public void setLastKnownPosition(int position);

    public void start() ;

    public void prepareAsync(boolean recreate);

    public void setDataSource(Context context, Uri uri) throws Exception;

    public int getPausedTime();

    public void stop() ;

    public void setPrepared(boolean prepared);

    public void release() ;

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) ;

    public void setOnExtraErrorListener(OnExtraErrorListener listener) ;

    public void pause(boolean value);

    public boolean isPrepared() ;
}
