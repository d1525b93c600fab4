/*
 * Builds requests to the backend REST API and queues them on the shared ConnectionPool. Each
 * nested group is a lazily created singleton whose withTag stores the tag that every later request
 * from that group is submitted with. The tag is overwritten on each withTag call, so withTag
 * should be called right before the request method. Request methods join BASE_URL_V1 with a path,
 * add the auth cookie value as a token where a session is needed, and build form arguments with
 * MapUtil. Results reach callers only through the ConnectionCallback given to BaseConnection.
 */
package mivalor.mivalor.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.squareup.okhttp.Response;

import mivalor.mivalor.App;
import mivalor.mivalor.utils.MapUtil;
import mivalor.mivalor.utils.logging.HL;

import java.util.Map;

public class RequestUtil {

    /**
     * Read from a system property once, when the class is initialised. BASE_URL_V1 is derived from
     * it at the same moment, so setting the property later changes neither value.
     */
    public static final String ROOT = System.getProperty("mivalor.api.root", "http://203.0.113.10:8080");
    public static final String BASE_URL_V1 = ROOT + "/api/v1/";
    /**
     * Also read once at class initialisation, and overridable through its own system property.
     */
    public static final String SCHEDULE_URL_ROOT = System.getProperty("mivalor.schedule.root", "http://admin.radio.example/images/channel/");

    public static final String API_VERSION_V1 = "v1";
    public static final String API_VERSION_V2 = "v2";

    public static class Stages {

        /**
         * One instance serves every caller, so mTag is shared state across all users of this
         * group.
         */
        private static Stages sInstance;

        private Object mTag = null;

        /**
         * Creates the instance on first use, then replaces its tag and returns the same object. A
         * reference obtained earlier therefore sends with whatever tag the most recent withTag
         * call set.
         */
        public static Stages withTag(Object tag) {
            if (sInstance == null)
                sInstance = new Stages();
            sInstance.mTag = tag;
            return sInstance;
        }

        public void getStages(ConnectionCallback<JsonArray> callback) {
            BaseConnection con = new BaseConnection("get", BASE_URL_V1 + "stages", null, callback, true);
            ConnectionPool.get().runConnection(con, mTag);
        }

        public void getStageInfo(long stageID, ConnectionCallback<JsonObject> callback) {
            BaseConnection con = new BaseConnection("get", BASE_URL_V1 + "stages/" + stageID, null, callback, true);
            ConnectionPool.get().runConnection(con, mTag);
        }

    }

    public static class Favorites {

        private static Favorites sInstance;

        private Object mTag = null;

        public static Favorites withTag(Object tag) {
            if (sInstance == null)
                sInstance = new Favorites();
            sInstance.mTag = tag;
            return sInstance;
        }

        public void getFavorites(ConnectionCallback<JsonArray> callback) {
            // The session token goes in the query string. App.getAuthCookie() must be non-null
            // here, or getValue() throws NullPointerException before any request is built.
            BaseConnection con = new BaseConnection("get", BASE_URL_V1 + "favorites?token=" +
                    App.getAuthCookie().getValue(), null, callback, true);
            ConnectionPool.get().runConnection(con, mTag);
        }

        public void addToFavorites(String song, String singer, int trackId, int channel,
                                   ConnectionCallback<JsonObject> callback) {
            // Numeric ids are turned into strings by concatenating with "". This is because every
            // form argument passed through MapUtil is a string.
            BaseConnection con = new BaseConnection("post", BASE_URL_V1 + "favorites/add?token=" +
            App.getAuthCookie().getValue(), MapUtil.asMap("channel", "" + channel)
                    .add("trackId", "" + trackId)
                    .add("song", song)
                    .add("singer", singer), callback, true);
            ConnectionPool.get().runConnection(con, mTag);
        }

        /**
         * Joins the ids with commas and no trailing separator, e.g. {3, 7, 12} becomes "3,7,12".
         * An empty array sends an empty string, and a null array throws at ids.length.
         */
        public void removeFromFavorites(int[] ids, ConnectionCallback<JsonObject> callback) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ids.length; i++) {
                if (i != 0) sb.append(',');
                sb.append(ids[i]);
            }

            String strIDs = sb.toString();

            BaseConnection con = new BaseConnection("post",  BASE_URL_V1 + "favorites/remove?token=" +
                    App.getAuthCookie().getValue(), MapUtil.asMap("ids", strIDs), callback, true);
            ConnectionPool.get().runConnection(con, mTag);
        }

    }

    public static class OnAir {

        private static OnAir sInstance;

        private Object mTag = null;

        public static OnAir withTag(Object tag) {
            if (sInstance == null)
                sInstance = new OnAir();
            sInstance.mTag = tag;
            return sInstance;
        }

        public void getOnAirChannels(ConnectionCallback<JsonArray> callback) {
            BaseConnection con = new BaseConnection("get", BASE_URL_V1 + "channels", null, callback, true);
            ConnectionPool.get().runConnection(con, mTag);
        }

        public void getOnAirChannelInfo(long channelID, ConnectionCallback<JsonObject> callback) {
            BaseConnection con = new BaseConnection("get", BASE_URL_V1 + "channels/" + channelID, null, callback, true);
            ConnectionPool.get().runConnection(con, mTag);
        }

        public void getOnAirSongInfo(int channelID, ConnectionCallback<JsonObject> callback) {
            // The channel is passed as the id query parameter of the station_data path, not as a
            // path segment as in getOnAirChannelInfo.
            BaseConnection con = new BaseConnection("get", BASE_URL_V1 + "channels/station_data?id=" + channelID, null, callback, true);
            ConnectionPool.get().runConnection(con, mTag);
        }

    }

    public static class ImpulsiveSequences {

        private static ImpulsiveSequences sInstance;

        private Object mTag = null;

        public static ImpulsiveSequences withTag(Object tag) {
            if (sInstance == null)
                sInstance = new ImpulsiveSequences();
            sInstance.mTag = tag;
            return sInstance;
        }

        public void getSequences(ConnectionCallback<JsonArray> callback) {
            BaseConnection con = new BaseConnection("get", BASE_URL_V1 + "sequences?token=" +
                    App.getAuthCookie().getValue(), null, callback, true);
            ConnectionPool.get().runConnection(con, mTag);
        }

        public void addToSequences(long channelID, int position, ConnectionCallback<JsonObject> callback) {
            // Unlike getSequences, the token travels in the form body rather than the URL.
            BaseConnection con = new BaseConnection("post", BASE_URL_V1 + "sequences/add",
                    MapUtil.asMap("channel", "" + channelID).add("position", "" + position)
                            .add("token", App.getAuthCookie().getValue()), callback, true);
            ConnectionPool.get().runConnection(con, mTag);
        }

        public void removeFromSequences(long channelID, ConnectionCallback<JsonObject> callback) {
            // Uses the delete method, with the channel id in the path. The token is sent twice,
            // once in the query string and once in the body.
            BaseConnection con = new BaseConnection("delete", BASE_URL_V1 + "sequences/" + channelID + "?token=" +
            App.getAuthCookie().getValue(), MapUtil.asMap("token", App.getAuthCookie().getValue()), callback, true);
            ConnectionPool.get().runConnection(con, mTag);
        }

        public void getSequenceSongInfo(int channelID, ConnectionCallback<JsonObject> callback) {
            // Reads from the channels/track_data path even though it belongs to the sequences
            // group.
            BaseConnection con = new BaseConnection("get", BASE_URL_V1 + "channels/track_data?id=" + channelID, null, callback, true);
            ConnectionPool.get().runConnection(con, mTag);
        }

    }

    public static class Users {

        private static Users sInstance;

        private Object mTag = null;

        public static Users withTag(Object tag) {
            if (sInstance == null)
                sInstance = new Users();
            sInstance.mTag = tag;
            return sInstance;
        }

        /**
         * Login, register, Facebook login and both password-reset calls read no auth cookie, so
         * they can run before a session exists.
         */
        public void logIn(String userName, String password, ConnectionCallback<JsonObject> callback) {
            BaseConnection con = new BaseConnection("post", BASE_URL_V1 + "login", MapUtil.asMap("username", userName)
                    .add("password", password), callback, true);
            ConnectionPool.get().runConnection(con, mTag);
        }

        public void register(String firstName, String lastName, String email, String password, ConnectionCallback<JsonObject> callback) {
            BaseConnection con = new BaseConnection("post", BASE_URL_V1 + "register", MapUtil.asMap("firstName", firstName)
                    .add("lastName", lastName)
                    .add("email", email)
                    .add("password", password), callback, true);
            ConnectionPool.get().runConnection(con, mTag);
        }

        public void logInFacebook(String token, ConnectionCallback<JsonObject> callback) {
            // The Facebook access token is sent under the form key fb_token.
            BaseConnection con = new BaseConnection("post", BASE_URL_V1 + "login/facebook", MapUtil.asMap("fb_token", token), callback, true);
            ConnectionPool.get().runConnection(con, mTag);
        }

        public void userInfo(ConnectionCallback<JsonObject> callback) {
            // Sends the token both in the query string and as a form argument.
            BaseConnection con = new BaseConnection("get", BASE_URL_V1 + "user/current?token=" +
            App.getAuthCookie().getValue(), MapUtil.asMap("token", App.getAuthCookie().getValue()), callback, true);
            ConnectionPool.get().runConnection(con, mTag);
        }

        public void logout(ConnectionCallback<JsonObject> callback) {
            // Here the token is sent only in the form body.
            BaseConnection con = new BaseConnection("post", BASE_URL_V1 + "logout", MapUtil.asMap("token", App.getAuthCookie().getValue()), callback, true);
            ConnectionPool.get().runConnection(con, mTag);
        }

        public void edit(String firstName, String lastName, String email, String pass, ConnectionCallback<JsonObject> callback) {
            BaseConnection con = new BaseConnection("post", BASE_URL_V1 + "user/edit?token=" +
                    App.getAuthCookie().getValue(), MapUtil.asMap("firstName", firstName)
                    .add("lastName", lastName)
                    .add("email", email)
                    .add("password", pass), callback, true);
            ConnectionPool.get().runConnection(con, mTag);
        }

        public void setBitrate(int bitrate, ConnectionCallback<JsonObject> callback) {
            BaseConnection con = new BaseConnection("post", BASE_URL_V1 + "user/bitrate?token=" +
                    App.getAuthCookie().getValue(), MapUtil.asMap("bitrate", "" + bitrate), callback, true);
            ConnectionPool.get().runConnection(con, mTag);
        }

        public void changePassword(String oldPassword, String newPassword, String confirmPassword, ConnectionCallback<JsonObject> callback) {
            BaseConnection con = new BaseConnection("post", BASE_URL_V1 + "user/password/change?token=" +
                    App.getAuthCookie().getValue(), MapUtil.asMap("oldPassword", oldPassword)
                    .add("newPassword", newPassword)
                    .add("confirmPassword", confirmPassword), callback, true);
            ConnectionPool.get().runConnection(con, mTag);
        }

        public void resetPassword(String email, ConnectionCallback<JsonObject> callback) {
            // First step of the reset flow, which only submits the email. changePasswordWithCode
            // then sends the code received with the new password and its confirmation.
            BaseConnection con = new BaseConnection("post", BASE_URL_V1 + "user/password/reset",
                    MapUtil.asMap("email", email), callback, true);
            ConnectionPool.get().runConnection(con, mTag);
        }

        public void changePasswordWithCode(String code, String newPass, String confirmation, ConnectionCallback<JsonObject> callback) {
            BaseConnection con = new BaseConnection("post", BASE_URL_V1 + "user/password/reset/email",
                    MapUtil.asMap("code", code).add("newPassword", newPass).add("confirmPassword", confirmation), callback, true);
            ConnectionPool.get().runConnection(con, mTag);
        }

    }

    /**
     * Passes false as the last BaseConnection flag where every request above passes true. It
     * overrides run so the response body is never parsed, and reports the request URL instead.
     */
    private static class StreamConnection extends BaseConnection {

        public static final String TAG = StreamConnection.class.getSimpleName();

        private final static String LOCATION_HEADER = "Location";

        public StreamConnection(String method, String url, Map<String, String> args, ConnectionCallback connectionCallback) {
            super(method, url, args, connectionCallback, false);
        }

        // Hands the URL of the final request (after any redirects) to the callback.
        @Override
        protected void processResponse(Response response, String json) {
            HL.d(TAG, "start processResponce with " + response);
            // Takes the URL from the request attached to the response, not from the url this
            // connection was built with.
            String url = response.request().urlString();
            mCallback.success(url);
        }

        @Override
        public void run() {
            // processRequest can return null. In that case only an error is logged, and the
            // callback receives neither success nor any other notice from this method.
            Response response = processRequest();
            HL.d(TAG, "done processing post, got " + (response != null ? response.message() : null));
            if (response != null) {
                HL.d(TAG, "got body = " + response.body() + " w string " );
                // The json argument is null because the overridden processResponse reads only the
                // response.
                processResponse(response, null);
            } else {
                HL.e(TAG, "null response");
            }

            // Runs after both branches, so the pool is told this connection ended even when no
            // response came back, using the tag in effect for this connection.
            ConnectionPool.get().notifyFinished(this, mTag);
        }
    }

}
