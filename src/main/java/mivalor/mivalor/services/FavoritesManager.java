/*
 * Keeps the local favorites table in step with the server's favorites list. The public methods
 * send the request through RequestUtil.Favorites first and change the content provider only inside
 * the success callback. They report start, done and error to an optional notifier.
 * AsyncUpdateBaseTask reverses that order: it changes the local table on a background thread and
 * then sends the request from onPostExecute. All database work goes through the Context passed to
 * the constructor.
 */
package mivalor.mivalor.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import mivalor.mivalor.App;
import mivalor.mivalor.api.ConnectionCallback;
import mivalor.mivalor.api.RequestUtil;
import mivalor.mivalor.db.Tables;
import mivalor.mivalor.model.update.Channel;
import mivalor.mivalor.model.update.FavoriteSong;
import mivalor.mivalor.utils.logging.L;

public class FavoritesManager {
    public static final String TAG = FavoritesManager.class.getSimpleName();

    private Context context;


    public FavoritesManager(Context context) {
        this.context = context;
    }


    /**
     * Does nothing when no auth cookie is present, and the notifier is not called either. On
     * success the song is inserted locally before the notifier hears onDone, so a listener that
     * reloads at that point sees the new row.
     */
    public void addToFavorites(final FavoriteSong song, final int channelID, final OnFavoritesUpdateProgressNotifier mNotifier) {
        if (App.getAuthCookie() != null) {
            if (mNotifier != null) {
                mNotifier.onStartUpdateFavorite();
            }
            RequestUtil.Favorites.withTag(TAG).addToFavorites(song.mSong, song.mSinger, song.mId,
                    channelID, new ConnectionCallback<JsonObject>() {
                        @Override
                        public void success(JsonObject responseEntity) {
                            L.d(TAG, "success " + responseEntity);
                            context.getContentResolver().insert(Tables.FavoritesColumns.CONTENT_URI, song.toContentValues());
                            if (mNotifier != null) {
                                mNotifier.onDoneUpdateFavorite(responseEntity);
                            }
                        }

                        @Override
                        public void error(String errorCode) {
                            L.d(TAG, "error " + errorCode);
                            if (mNotifier != null) {
                                mNotifier.onErrorUpdateFavorite(errorCode);
                            }
                        }
                    });
        }
    }

    /**
     * Requires both an auth cookie and at least one ID, and otherwise returns without calling the
     * notifier. After a successful request the notifier is told first. Then each ID's row is
     * deleted separately by its id column.
     */
    public void removeFromFavorites(final int[] songIDs, final OnFavoritesUpdateProgressNotifier mNotifier) {
        if (App.getAuthCookie() != null && (songIDs != null && songIDs.length > 0)) {
            if (mNotifier != null) {
                mNotifier.onStartUpdateFavorite();
            }
            RequestUtil.Favorites.withTag(TAG).removeFromFavorites(songIDs, new ConnectionCallback<JsonObject>() {
                @Override
                public void success(JsonObject responseEntity) {
                    if (mNotifier != null) {
                        mNotifier.onDoneUpdateFavorite(responseEntity);
                    }
                    for (int i = 0; i < songIDs.length; i++) {
                        L.d(TAG, "delete from favorites " + songIDs[i]);
                        context.getContentResolver().delete(Tables.FavoritesColumns.CONTENT_URI,
                                "id=?", new String[]{songIDs[i] + ""});
                    }
                }

                @Override
                public void error(String errorCode) {
                    if (mNotifier != null) {
                        mNotifier.onErrorUpdateFavorite(errorCode);
                    }
                }
            });
        }
    }

    /**
     * Unlike removeFromFavorites, this does not check the auth cookie. On success it deletes every
     * local row whose is_stage_channel matches isMixshow, not only the IDs sent. For example,
     * isMixshow true deletes all rows with is_stage_channel 1, including any whose IDs were not in
     * songIDs.
     */
    public void removeAllFavorites(final int[] songIDs, final boolean isMixshow, final OnFavoritesUpdateProgressNotifier mNotifier) {
        if (songIDs != null && songIDs.length > 0) {
            if (mNotifier != null) {
                mNotifier.onStartUpdateFavorite();
            }
            RequestUtil.Favorites.withTag(TAG).removeFromFavorites(songIDs, new ConnectionCallback<JsonObject>() {
                @Override
                public void success(JsonObject responseEntity) {
                    if (mNotifier != null) {
                        mNotifier.onDoneUpdateFavorite(responseEntity);
                    }

                    context.getContentResolver().delete(Tables.FavoritesColumns.CONTENT_URI,
                            "is_stage_channel=?",
                            new String[]{isMixshow ? "1" : "0"});
                }

                @Override
                public void error(String errorCode) {
                    if (mNotifier != null) {
                        mNotifier.onErrorUpdateFavorite(errorCode);
                    }
                }
            });
        }
    }

    /**
     * Has no auth check and always calls onStartFetchingFavorites. On success the notifier's
     * onDone is called before the rows are inserted, and each array element becomes one inserted
     * FavoriteSong. Existing rows are not cleared here.
     */
    public void getFavorites(final OnFavoritesFetchingProgressNotifier mNotifier) {
        if (mNotifier != null) {
            mNotifier.onStartFetchingFavorites();
        }
        RequestUtil.Favorites.withTag(TAG).getFavorites(new ConnectionCallback<JsonArray>() {
            @Override
            public void success(JsonArray responseEntity) {
                L.d(TAG, "success " + responseEntity);
                if (mNotifier != null) {
                    mNotifier.onDoneFetchingFavorites();
                }
                if (responseEntity != null) {
                    for (int i = 0; i < responseEntity.size(); i++) {
                        JsonObject s = responseEntity.get(i).getAsJsonObject();
                        FavoriteSong song = new FavoriteSong(s);
                        context.getContentResolver().insert(Tables.FavoritesColumns.CONTENT_URI, song.toContentValues());
                    }
                }
            }

            @Override
            public void error(String errorCode) {
                if (mNotifier != null) {
                    mNotifier.onErrorFetchingFavorites(errorCode);
                }
                L.d(TAG, "failure " + errorCode);
            }
        });
    }


    /**
     * A non-static inner class, so it can reach the manager's context. doInBackground does the
     * local insert or delete and the channel lookup off the main thread. onPostExecute then runs
     * on the main thread and sends the matching server request.
     */
    public class AsyncUpdateBaseTask extends AsyncTask<Void, Void, Void> {
        private FavoriteSong song;
        /**
         * Stays -1 when no channel row matches song.mChannel, and that -1 is then sent as the
         * channel in the add request.
         */
        private int channelID = -1;

        private Action action;

        private OnFavoritesUpdateProgressNotifier mNotifier;

        public AsyncUpdateBaseTask(FavoriteSong song, final OnFavoritesUpdateProgressNotifier mNotifier, Action action) {
            this.song = song;
            this.mNotifier = mNotifier;
            this.action = action;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ContentValues cv = song.toContentValues();
            if (action.equals(Action.ADD)) {
                context.getContentResolver().insert(Tables.FavoritesColumns.CONTENT_URI, cv);
            } else {
                // Removal matches by singer, song and channel name rather than by ID, so every
                // local row with that combination is deleted.
                context.getContentResolver().delete(
                        Tables.FavoritesColumns.CONTENT_URI,
                        "singer=? AND song=? AND channel=?",
                        new String[]{song.mSinger, song.mSong, song.mChannel});
            }
            //get this channel id
            Cursor query = context.getContentResolver().query(Tables.ChannelsColumns.CONTENT_URI, null, "name=?", new String[]{song.mChannel}, null);
            // The song carries only its channel name, so its numeric channel ID is taken from the
            // first matching row of the channels table.
            if (query != null && query.getCount() > 0) {
                query.moveToFirst();
                Channel c = new Channel(query);
                channelID = c.mId;
            }
            if (query != null) {
                query.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            ConnectionCallback<JsonObject> mRequestCallback = new ConnectionCallback<JsonObject>() {
                @Override
                public void success(JsonObject responseEntity) {
                    L.d(TAG, "successfully add/remove " + responseEntity);
                    if (mNotifier != null)
                        mNotifier.onDoneUpdateFavorite(responseEntity);
                }

                @Override
                public void error(String errorCode) {
                    L.d(TAG, "failed on add/remove " + errorCode);
                    if (mNotifier != null)
                        mNotifier.onErrorUpdateFavorite(errorCode);
                }
            };
            // The server add uses the channelID found in doInBackground, while the server remove
            // needs only the song's ID.
            if (action.equals(Action.ADD)) {
                RequestUtil.Favorites.withTag(TAG).addToFavorites(song.mSong, song.mSinger, song.mId, channelID, mRequestCallback);
            } else {
                RequestUtil.Favorites.withTag(TAG).removeFromFavorites(new int[]{song.mId}, mRequestCallback);
            }
        }
    }

    public enum Action {
        ADD, REMOVE
    }

    /**
     * Progress callbacks for add and remove. Each public method calls onStart before the request,
     * then onDone or onError from whichever request callback runs.
     */
    public interface OnFavoritesUpdateProgressNotifier {
        void onStartUpdateFavorite();

        void onDoneUpdateFavorite(JsonObject responseEntity);

        void onErrorUpdateFavorite(String reason);
    }

    /**
     * Follows the same pattern for fetching. onDone carries no data because the results go
     * straight into the favorites table.
     */
    public interface OnFavoritesFetchingProgressNotifier {
        void onStartFetchingFavorites();

        void onDoneFetchingFavorites();

        void onErrorFetchingFavorites(String reason);
    }


}
