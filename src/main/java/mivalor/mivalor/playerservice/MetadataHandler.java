package mivalor.mivalor.playerservice;

import android.os.Handler;

import com.google.gson.JsonObject;

import mivalor.mivalor.App;
import mivalor.mivalor.api.ConnectionCallback;
import mivalor.mivalor.api.RequestUtil;
import mivalor.mivalor.model.update.Channel;
import mivalor.mivalor.model.update.CurrentSong;
import mivalor.mivalor.utils.logging.L;

/**
 * Polls the on-air song info for a channel and delivers results on the callback handler's thread.
 * It then schedules the next poll itself.
 */
public class MetadataHandler {
    private static final int REFRESH_DELAY = 10000;
    public static final String TAG = MetadataHandler.class.getSimpleName();

    private Handler handler;

    private MetadataCallback callback;

    private Handler metadataRefreshHandler;
    private Runnable metadataRefreshRunnable;
    /**
     * Counts togglePause calls. A request answered after one of them is dropped, so it neither
     * delivers its song nor schedules another poll.
     */
    private volatile int pauseCount;

    public interface MetadataCallback {
        void onMetadataReceived(CurrentSong currSong);
        void onMetadataReceiveError();
    }

    public MetadataHandler(Handler callbackHandler, MetadataCallback callback) {
        handler = callbackHandler;
        this.callback = callback;
        // Bound to the thread that constructs this object; refresh polls run there.
        metadataRefreshHandler = new Handler();
        metadataRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                // Each refresh polls whichever channel is selected at that moment, not the ID
                // first given to start. With no selected channel nothing is requested and polling
                // ends.
                Channel current = App.getPlayerController().getSelectedChannel();
                if (current != null)
                    start(current.mId);
            }
        };
    }

    public void start(int channelID) {
        // Cancels any queued refresh so only one poll chain is pending.
        metadataRefreshHandler.removeCallbacks(metadataRefreshRunnable);
        final int request = pauseCount;
        RequestUtil.OnAir.withTag(TAG).getOnAirSongInfo(channelID,
                new ConnectionCallback<JsonObject>() {
            @Override
            public void success(JsonObject responseEntity) {
                L.d(TAG, "success " + responseEntity);
                if (request != pauseCount) return;
                final CurrentSong currSong = new CurrentSong(responseEntity);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (request == pauseCount) callback.onMetadataReceived(currSong);
                    }
                });

                // Seconds left in the track, in ms, capped at REFRESH_DELAY. Duration 200 s at
                // position 195 s gives 5000 ms; at position 30 s it gives 10000. None left, or no
                // duration (a live stream), waits REFRESH_DELAY.
                long timeElapsed = (currSong.mDuration - currSong.mCurrentPosition) * 1000;
                metadataRefreshHandler.postDelayed(metadataRefreshRunnable,
                        timeElapsed > 0 ? Math.min(timeElapsed, REFRESH_DELAY) : REFRESH_DELAY);
            }

            @Override
            public void error(String errorCode) {
                L.e(TAG, "error getting channelData " + errorCode);
                if (request != pauseCount) return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onMetadataReceiveError();
                    }
                });
                // After an error the next poll waits a fixed 10 s.
                metadataRefreshHandler.postDelayed(metadataRefreshRunnable, REFRESH_DELAY);
            }
        });
    }

    /**
     * Cancels the queued refresh, and drops the answer of a request already in flight.
     */
    public void togglePause() {
        pauseCount++;
        metadataRefreshHandler.removeCallbacks(metadataRefreshRunnable);
    }

    public void togglePlay() {
        // Runs a poll at once on the refresh handler's thread.
        metadataRefreshHandler.post(metadataRefreshRunnable);
    }
}
