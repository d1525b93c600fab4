/*
 * Playback contract with start, stop, pause, prepare, data source, state queries and release. It
 * also holds shared constants: a renderer count plus minimum buffer and rebuffer times, named in
 * milliseconds.
 */
package mivalor.mivalor.playertest;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

public interface Player {

    public static final int RENDERER_COUNT = 1;
    public static final int minBufferMs = 400;
    public static final int minRebufferMs = 2000;

    public void start();

    public void stop();

    public void pause();

    public void prepareAsync(boolean playWhenReady);

    public void setDataSource(Context context, Uri uri);

    public boolean isPlaying();

    public int getDuration();

    void release();

    int getCurrentPosition();

    void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener);

    boolean isPrepared();

    void setPrepared(boolean prepared);
}
