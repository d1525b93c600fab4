/*
 * Keeps a media player wrapper, the player listener, PlayerCore and the notification in step with
 * the song now playing, and leaves actual playback to the subclass's playSong. For ordinary
 * channels, setDataSource starts MetadataHandler polling, and its callback stores each song and
 * forwards it. For sequences, setDataSource pauses that polling and posts the song it was given on
 * the same handler. getSequenceSongUrl asks the current channel for the next song URL and hands it
 * to playSong, retrying failures. onCreate must run before setDataSource because it builds the
 * handler and the metadata handler; release, onDestroy and onTaskRemoved pause that handler and
 * drop it.
 */
package mivalor.mivalor.playerservice;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.google.gson.JsonObject;

import mivalor.mivalor.App;
import mivalor.mivalor.api.ConnectionCallback;
import mivalor.mivalor.model.update.Channel;
import mivalor.mivalor.model.update.CurrentSong;
import mivalor.mivalor.playercore.PlaybackNotifier;
import mivalor.mivalor.playercore.PlayerCore;
import mivalor.mivalor.playertest.MediaPlayerWrapper;
import mivalor.mivalor.utils.logging.L;
import mivalor.mivalor.utils.net.Connectivity;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractPlayerService extends Service implements PlayerServiceInterface {

    public static final String LOG_TAG = AbstractPlayerService.class.getSimpleName();
    protected Channel mCurrentChannel;
    protected PlayerListener mPlayerListener;
    protected PlaybackNotifier mNotifier;
    protected CurrentSong mCurrentSong;
    protected Handler mPlayerHandler;
    protected MetadataHandler.MetadataCallback metadataCallback;
    protected MetadataHandler metadataHandler;
    /**
     * Snapshot taken by getSequenceSongUrl and compared on error; a failed request is retried only
     * while both still match. Starts at -1.
     */
    protected int selectedPosition = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        // The no-argument Handler binds to the looper of the thread running onCreate, so metadata
        // callbacks and sequence updates posted to it run on that thread.
        mPlayerHandler = new Handler();
        // Must come before the MetadataHandler is built, which otherwise would receive a null
        // callback.
        initCallback();
        metadataHandler = new MetadataHandler(mPlayerHandler,
                metadataCallback);
    }

    private void initCallback() {
        metadataCallback = new MetadataHandler.MetadataCallback() {
            @Override
            public void onMetadataReceived(CurrentSong currSong) {
                mCurrentSong = currSong;
                // Assumes mPlayerListener was set before the first metadata answer arrives.
                mPlayerListener.onChannelSongChanged(currSong);
                PlayerCore.onSongChanged(App.getPlayerController().getSelectedChannel(), currSong.mSinger,
                        currSong.mSong, currSong.mYear + "");
                // The forced variant is used so a new title reaches the notification even while
                // the channel and paused state are unchanged.
                forceUpdateNotification();
            }

            @Override
            public void onMetadataReceiveError() {

            }
        };
    }

    protected void setDataSource(MediaPlayerWrapper mp, String url, CurrentSong sequenceSong) {
        L.d(LOG_TAG, "set datasource " + url + ", song = " + sequenceSong);
        final Map<String, String> headers = new HashMap<>();
        headers.put("Icy-MetaData", "1");

        final Uri uri = Uri.parse(url);
        mp.setDataSource(getBaseContext(), Uri.parse(url));

        // ON_AIR and STAGES both poll metadata for the selected channel id, which needs
        // mCurrentChannel to be non-null. Sequences pause polling first so a late channel answer
        // cannot overwrite the sequence song.
        if (App.getPlayerController().getCurrentChannelType() != PlayerController.ChannelType.SEQUENCES)
            metadataHandler.start(getSelectedItem().mId);
        else {
            getMetadataHandler().togglePause();

            // Posted so the listener, the controller's current URL and the notification are
            // updated on the handler's thread, the same thread that delivers metadata.
            mPlayerHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCurrentSong = sequenceSong;
                    mPlayerListener.onSequenceSongChanged(sequenceSong);
                    App.getPlayerController().setCurrentISUrl(url);
                    PlayerCore.onSongChanged(App.getPlayerController().getSelectedChannel(), sequenceSong.mSinger,
                            sequenceSong.mSong, sequenceSong.mYear + "");
                    forceUpdateNotification();
                }
            });
        }
    }

    protected MetadataHandler getMetadataHandler() {
        return metadataHandler;
    }

    @Override
    public void updateNotification() {
        // Passes !isPlaying() as the paused flag; with no channel selected the notification is
        // hidden instead.
        if (mCurrentChannel == null) {
            mNotifier.hideNotification();
        } else {
            mNotifier.showNotification(mCurrentChannel, !isPlaying());
        }
    }

    public void forceUpdateNotification() {
        L.d(LOG_TAG, "force update");
        if (mCurrentChannel == null) {
            mNotifier.hideNotification();
        } else {
            mNotifier.forceShowNotification(mCurrentChannel, !isPlaying());
        }
    }

    public void closeNotification() {
        // Null-checked here only; updateNotification and forceUpdateNotification expect mNotifier
        // to be set.
        if(mNotifier != null) mNotifier.hideNotification();
    }

    @Override
    public Channel getSelectedItem() {
        return mCurrentChannel;
    }

    @Override
    public CurrentSong getCurrentSong() {
        return mCurrentSong;
    }

    /**
     * Fetches the next song URL for the current sequence channel and passes it to playSong. Any
     * error other than 404 is retried every DELAY ms while that channel stays selected.
     */
    protected void getSequenceSongUrl() {
        mCurrentChannel.getSongUrl(new ConnectionCallback<JsonObject>() {
            private static final int DELAY = 5000;
            private Handler mBackOffHandler = new Handler();
            // Position selected when this request was made, compared with selectedPosition on
            // error.
            private int selectedNumber = selectedPosition;
            // The sequence asked for. Retrying stops once another channel is selected, or once the
            // service is released (its metadata handler is then null).
            private Channel mChannel = mCurrentChannel;

            @Override
            public void success(JsonObject responseEntity) {
                L.d(LOG_TAG, "successfully get stream url " + responseEntity);

                CurrentSong currSong = new CurrentSong(responseEntity);
                L.d(LOG_TAG, "parse song object " + currSong);

                // The response must carry a "url" field. The sequence number passed on is always
                // 0.
                String url = responseEntity.get("url").getAsString();
                playSong(url, currSong, 0);
            }

            @Override
            public void error(String errorCode) {
                L.e(LOG_TAG, "error getting stream url " + errorCode);

                // A 404 is reported to the listener and not retried. Any other code, null
                // included, is retried if the selection has not moved.
                if (errorCode != null && errorCode.equals("404")) {
                    if (mPlayerListener != null)
                        mPlayerListener.onStreamErrorReceive(errorCode);
                } else if (selectedNumber == selectedPosition){
                    tryToRestartRequest();
                }
            }

            // Retries the request after DELAY, waiting until the network is connected again.
            private void tryToRestartRequest() {
                // The same callback instance is reused, so each retry applies the same 404 and
                // selection rules again.
                final ConnectionCallback retryCallback = this;
                mBackOffHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        L.d(LOG_TAG, "restart request");
                        if (mChannel != mCurrentChannel || metadataHandler == null) return;
                        if (Connectivity.isConnected(AbstractPlayerService.this)) {
                            L.d(LOG_TAG, "connection established");
                            // Uses mCurrentChannel, which equals mChannel here because the check
                            // above passed.
                            mCurrentChannel.getSongUrl(retryCallback);
                        } else {
                            L.d(LOG_TAG, "connection is bad, wait 5s");
                            // While offline this re-posts itself every 5 s. One request is sent
                            // once connectivity returns, unless the selection changed meanwhile.
                            mBackOffHandler.postDelayed(this, DELAY);
                        }
                    }
                }, DELAY);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // All three teardown paths share releaseMetadataHandler; a second call finds the field
        // null and does nothing.
        releaseMetadataHandler();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        releaseMetadataHandler();
    }

    @Override
    public void release() {
        releaseMetadataHandler();
    }

    private void releaseMetadataHandler() {
        if (metadataHandler != null) {
            metadataHandler.togglePause();
            // Clearing the field also stops pending sequence URL retries, which return as soon as
            // they see a null metadata handler.
            metadataHandler = null;
        }
    }

    /**
     * getSequenceSongUrl calls this with the fetched URL, the parsed song and 0.
     */
    public abstract void playSong(String url, CurrentSong song, int selectedNumber);
}
