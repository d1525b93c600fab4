/*
 * Builds the text and Android send intents for sharing the current track, favorite songs or the
 * app itself. Track text joins string resources, artist and title, and a channel link from
 * getUrlForAChannel; favorites text lists every song under the site root. Cover images are taken
 * from the image loader's disk cache and copied into App.EXTERNAL_STORAGE_IMAGE_CACHE with a .jpg
 * suffix, and the file URIs of the copies go into EXTRA_STREAM. For favorites, a background
 * AsyncTask copies the images, and onPostExecute then builds the intent and launches the chooser.
 */
package mivalor.mivalor.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.nostra13.universalimageloader.core.ImageLoader;

import mivalor.mivalor.App;
import mivalor.mivalor.R;
import mivalor.mivalor.model.update.CurrentSong;
import mivalor.mivalor.model.update.FavoriteSong;
import mivalor.mivalor.utils.logging.L;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Util class to gather all the logic regarding sharing content.
 */
public class ShareIntentUtil {
    public static final String TAG = ShareIntentUtil.class.getSimpleName();

    public static final String HOST = "http://radio.example/";
    public static final String ON_AIR = "air/";
    public static final String STAGE = "stage/channel/";

    public static String getUrlForAChannel(String alias, boolean onAir) {
        return HOST + (onAir ? ON_AIR : STAGE) + alias;
    }

    /**
     * Puts artist before title, e.g. "<begin> Artist - Title.\n<end> <air link>".
     */
    public static String getTextForOnAirTrack(Context context, String songTitle, String songArtist, String channelAlias,
                                              String channelName) {
        StringBuilder builder = new StringBuilder();
        builder.append(context.getString(R.string.player_air_share_begin)).append(" ");
        String urlLink = getUrlForAChannel(channelAlias, true);
        builder.append(songArtist).append(" - ").append(songTitle).append(".\n").append(context.getString(R.string.player_air_share_end))
                .append(" ").append(urlLink);
        return builder.toString();
    }

    /**
     * Puts title before artist and links to the stage/channel/ path, but ends with the same
     * player_air_share_end string as the on-air text.
     */
    public static String getTextForNotOnAirTrack(Context context, String songTitle, String songArtist, String channelAlias,
                                                 String channelName) {
        StringBuilder builder = new StringBuilder();
        builder.append(context.getString(R.string.player_show_share_begin)).append(" ");
        String urlLink = getUrlForAChannel(channelAlias, false);
        builder.append(songTitle).append(" - ").append(songArtist).append(".\n").append(context.getString(R.string.player_air_share_end))
                .append(" ").append(urlLink);
        return builder.toString();
    }

    /**
     * Returns an empty string for a null or empty list, and callShareIntentForFavorites then
     * shares nothing; otherwise each song becomes one line "singer - song / channel".
     */
    public static String getTextForFavoriteTracks(Context context, List<FavoriteSong> songList) {
        String text = "";
        if (songList != null && !songList.isEmpty()) {
            final StringBuilder textBuilder = new StringBuilder();
            textBuilder.append(context.getString(R.string.favorites_tracks_share_begin)).append("\n")
                    .append(HOST).append("\n");

            for (FavoriteSong song : songList) {
                textBuilder.append(song.mSinger).append(" - ").append(song.mSong).append(" / ").append(song.mChannel).append("\n");
            }
            text = textBuilder.toString();
        }
        return text;
    }

    /**
     * Same layout as getTextForFavoriteTracks; only the opening string resource differs.
     */
    public static String getTextForFavoriteMixshow(Context context, List<FavoriteSong> songList) {
        String text = "";
        if (songList != null && !songList.isEmpty()) {
            final StringBuilder textBuilder = new StringBuilder();
            textBuilder.append(context.getString(R.string.favorites_mixshow_share_begin)).append("\n")
                    .append(HOST).append("\n");

            for (FavoriteSong song : songList) {
                textBuilder.append(song.mSinger).append(" - ").append(song.mSong).append(" / ").append(song.mChannel).append("\n");
            }
            text = textBuilder.toString();
        }
        return text;
    }

    /**
     * Shares text only: three resource strings joined by newlines, with the theme string as
     * subject; the caller must start the intent.
     */
    public static Intent getAppShareIntent(Context context) {
        final String sharedMessage = context.getString(R.string.share_app_message) + "\n" +
                context.getString(R.string.share_app_android) + "\n" +
                context.getString(R.string.share_app_ios);
        final Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/html");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_app_theme));
        sendIntent.putExtra(Intent.EXTRA_TEXT, sharedMessage);
        return sendIntent;
    }

    /**
     * Subject is singer then song. The image stream is added only when the cover could be copied,
     * so the intent still carries text when no cover is cached; the copy is file I/O on the
     * calling thread.
     */
    public static Intent getShareIntentForOnAirTrack(Context context, CurrentSong songData, String channelAlias, String channelName) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, songData.mSinger + " - " + songData.mSong); //subject text
        shareIntent.putExtra(Intent.EXTRA_TEXT, //text to display
                getTextForOnAirTrack(context, songData.mSong, songData.mSinger, channelAlias, channelName));
        final Uri abstractUri = transferAndGetImageUri(context, songData);
        if (abstractUri != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, abstractUri); //uri of the image
        }
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //permission for external app to read image
        return shareIntent;
    }

    /**
     * Same as the on-air intent, but subject and text put song before singer and the link goes to
     * the stage channel page.
     */
    public static Intent getShareIntentForNotOnAirTrack(Context context, CurrentSong songData, String channelAlias, String channelName) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, songData.mSong + " - " + songData.mSinger); //subject text
        shareIntent.putExtra(Intent.EXTRA_TEXT, //text to display
                getTextForNotOnAirTrack(context, songData.mSong, songData.mSinger, channelAlias, channelName));
        final Uri abstractUri = transferAndGetImageUri(context, songData);
        if (abstractUri != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, abstractUri); //uri of the image
        }
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //permission for external app to read image
        return shareIntent;
    }

    /**
     * Covers are copied in doInBackground, off the main thread; onPostExecute runs on the main
     * thread, where the intent is built and the chooser started. For an empty list the image step
     * returns null and the share text is empty, so nothing is started.
     */
    public static void callShareIntentForFavorites(final Context context, final List<FavoriteSong> songList, final boolean isMixshow) {
        new AsyncTask<Void, Void, ArrayList<Uri>>() {
            @Override
            protected ArrayList<Uri> doInBackground(Void... params) {
                return transferAndGetImageUris(context, songList);
            }

            @Override
            protected void onPostExecute(ArrayList<Uri> uriList) {
                final Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("image/jpeg");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sample Radio"); //subject text
                final String shareText;
                if (isMixshow) {
                    shareText = getTextForFavoriteMixshow(context, songList);
                } else {
                    shareText = getTextForFavoriteTracks(context, songList);
                }
                if (shareText != null && !shareText.isEmpty()) {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText); //text to display
                    // uriList is null when no cover was cached and may be empty when every copy
                    // failed; in both cases only the text is shared.
                    if (uriList != null && !uriList.isEmpty()) {
                        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList); //list of uris of the image
                    }
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //permission for external app to read image
                    context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.favorites_share_chooser_title)));
                }
            }
        }.execute();
    }

    /**
     * Transfer every cached album image for the list of favorite songs to external storage and get their uris
     *
     * @return list of uris of the album images
     */
    public static ArrayList<Uri> transferAndGetImageUris(Context context, List<FavoriteSong> songList) {
        final ArrayList<Uri> resultUriList;
        ImageLoader imLoader = App.getImageLoader();
        List<File> cachedImageFileList = new ArrayList<File>();
        // songList must not be null, as it is iterated directly. Any non-null file the disk cache
        // returns for a song's large cover url is kept; songs without one add no image, so there
        // can be fewer URIs than songs.
        for (FavoriteSong song : songList) {
            File cachedImageFile = imLoader.getDiskCache().get(song.mCoverLarge);
            if (cachedImageFile != null) {
                cachedImageFileList.add(cachedImageFile);
            }
        }
        L.d(TAG, "cachedfiles size = " + cachedImageFileList.size());
        // Returns null, not an empty list, when no cover file was found.
        if (!cachedImageFileList.isEmpty()) {
            List<Uri> uriList = new ArrayList<Uri>();
            String extCacheFolderPath = App.EXTERNAL_STORAGE_IMAGE_CACHE;
            File extFolder = new File(extCacheFolderPath);
            // mkdir creates only the last folder, so the parent of the cache path must already
            // exist.
            if (!extFolder.exists()) {
                extFolder.mkdir();
            }
            for (File cachedImageFile : cachedImageFileList) {
                // Each copy keeps the cache file's name plus .jpg; a copy that throws is printed
                // and left out, so the result can be shorter than the list of found files.
                File extCachedImageFile = new File(extCacheFolderPath, cachedImageFile.getName() + ".jpg");
                try {
                    Util.copyFile(cachedImageFile, extCachedImageFile);
                    uriList.add(Uri.fromFile(extCachedImageFile));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            L.d(TAG, "resulted uri count = " + uriList.size());
            // The cast holds because uriList was created as an ArrayList.
            resultUriList = (ArrayList<Uri>) uriList;

        } else {
            resultUriList = null;
            L.d(TAG, "cachedImageFile = null");
        }
        return resultUriList;
    }

    /**
     * Transfer cached album image for a song into external storage to share it
     */
    public static Uri transferAndGetImageUri(Context context, CurrentSong songData) {
        // Stays null when the cover is not cached or the copy throws; the intent builders then
        // leave out EXTRA_STREAM.
        Uri resultUri = null;
        ImageLoader imLoader = App.getImageLoader();
        File cachedImageFile = imLoader.getDiskCache().get(songData.mCoverLarge);
        // The disk cache names a file for any url; it holds the cover only once the file exists.
        if (cachedImageFile != null && cachedImageFile.exists()) {
            L.d(TAG, "cachedImageFile path = " + cachedImageFile.getAbsolutePath() + ", exists ? " + cachedImageFile.exists());
            String extCacheFolderPath = App.EXTERNAL_STORAGE_IMAGE_CACHE;
            File extFolder = new File(extCacheFolderPath);
            if (!extFolder.exists()) {
                extFolder.mkdir();
            }
            // Same naming as in the list version: cache file name plus .jpg, inside the external
            // cache folder.
            File extCachedImageFile = new File(extCacheFolderPath, cachedImageFile.getName() + ".jpg");
            try {
                Util.copyFile(cachedImageFile, extCachedImageFile);
                resultUri = Uri.fromFile(extCachedImageFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
            L.d(TAG, "extCachedImageFile path = " + extCachedImageFile.getAbsolutePath() + ", exists ? " + extCachedImageFile.exists());

        } else {
            L.d(TAG, "cachedImageFile = null");
        }
        return resultUri;
    }
}
