/*
 * Holds the platform core, chosen once by SDK level when the class loads, and the current song
 * data in static fields. onSongChanged records artist, song and year, which PlaybackNotifier reads
 * back through the getters. It then starts loading the channel cover and passes the song to the
 * core at once, with any cover already on hand. A cover that arrives later for the current channel
 * reaches the core as a second onSongChanged.
 */
package mivalor.mivalor.playercore;

import android.app.Notification;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import mivalor.mivalor.App;
import mivalor.mivalor.model.update.Channel;
import mivalor.mivalor.playerservice.PlayerController;

public class PlayerCore {
    /**
     * Set only in the static block, so getInstance returns the same core for as long as the class
     * is loaded.
     */
    private static BasePlayerCore sCore;

    static {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sCore = new PlayerCoreLollipop();
        } else {
            sCore = new PlayerCorePreLollipop();
        }
    }

    public static BasePlayerCore getInstance() {
        return sCore;
    }

    /**
     * PlaybackNotifier builds its notifications through the two create methods, passing the pause
     * state and its negation as isInPause and isPlaying.
     */
    public interface BasePlayerCore {
        void initCore();
        void updatePlaybackState(int state);
        void onSongChanged(String artist, String song, String year, Bitmap bitmapCover);
        void handleAction(String action);
        void release();
        Notification createNotification(Bitmap cover, String author, String album, String nameRadio, boolean isInPause, boolean isPlaying);
        Notification createNotificationForBilling(Bitmap cover, String author, String album, String nameRadio, boolean isInPause, boolean isPlaying);
    }

    private static Channel sCurrentSongItem;
    /**
     * Cover handed over when the loader answers during onSongChanged, before sCurrentSongItem is
     * set; that same call uses it and clears it.
     */
    private static Bitmap sBitmap;
    private static String sArtist;
    private static String sSong;
    private static String sYear;

    private static class MyImageLoadingListener implements ImageLoadingListener {
        /**
         * Constructing this listener overwrites the values returned by getLastArtist, getLastSong
         * and getLastYear, with the ones onSongChanged has just set for every song.
         */
        public MyImageLoadingListener(String artist, String song, String year) {
            sArtist = artist;
            sSong = song;
            sYear = year;
        }

        public void onLoadingStarted(String uri, View view) {
        }
        public void onLoadingFailed(String uri, View view, FailReason failReason) {
        }
        public void onLoadingCancelled(String uri, View view) {
        }
        public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
            // While a current item is set, its cover is pushed at once, and a late one of an
            // earlier channel is dropped. Otherwise it is kept in sBitmap for the next onSongChanged.
            if(sCurrentSongItem != null) {
                if(uri.equals(sCurrentSongItem.getImageUrl())) {
                    getInstance().onSongChanged(sArtist, sSong, sYear, loadedImage);
                }
            }
            else
            {
                sBitmap = loadedImage;
            }
        }
    };

    public static String getLastArtist() {
        return sArtist;
    }

    public static String getLastSong() {
        return sSong;
    }

    public static String getLastYear() {
        return sYear;
    }

    public static void onSongChanged(Channel songItem, String artist, String song, String year) {
        // Cleared first, so that a cover delivered inside loadImage lands in sBitmap and goes out
        // with the call below, instead of being pushed for the previous item.
        sCurrentSongItem = null;
        sArtist = artist;
        sSong = song;
        sYear = year;

        if (!TextUtils.isEmpty(songItem.mImg)) {
            PlayerController.getPlayerService();
            App.getImageLoader().loadImage(songItem.getImageUrl(), new MyImageLoadingListener(artist, song, year));
        }
        sCurrentSongItem = songItem;
        // If the loader answered inside loadImage, the core gets the cover here. Otherwise it gets
        // null now, and the cover comes later from the listener if the image URL still matches the
        // current item.
        getInstance().onSongChanged(artist, song, year, sBitmap);
        sBitmap = null;
    }
}
