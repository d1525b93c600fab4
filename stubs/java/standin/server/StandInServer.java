// Stand-in for the radio's API server (RequestUtil.ROOT), for runs and tests. See the class comment.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the radio's API server, for runs and tests (the real one cannot be reached here).
 * Serves every endpoint of RequestUtil under /api/v1/ in the shapes the app parses, keeping its
 * accounts, sessions, sequences and favourites in memory, with the catalogue from the classpath
 * resource standin/seed.json. It also serves the media the app loads: live streams (/stream/{id},
 * endless), sequence tracks (/track/{channel}/{track}, 3 s), generated PNG logos and covers, the
 * programmes' images (/images/channel/{img}, for the img names of the seed's shows only), and
 * the payment page (/payment?token=, as R.string.user_upgrade_url names it), a billing stand-in
 * that takes no payment.
 * Every account is unpaid: nothing here sets Account.isPro; a test may set it on
 * {@link #account(String)} itself. Binds 127.0.0.1 only. Run alone: StandInServer [port]
 * (default 8080) with gson and stubs/resources on the classpath.
 */
public class StandInServer implements HttpHandler {

    /** How long a token lives, in ms; login answers it as live_time. */
    static final long LIVE_TIME = 24L * 3600 * 1000;
    /** Media bytes are trickled CHUNK at a time every CHUNK_MS; a sequence track is TRACK_CHUNKS long. */
    static final int CHUNK = 320, CHUNK_MS = 200, TRACK_CHUNKS = 15;
    static final int TRACK_SECONDS = TRACK_CHUNKS * CHUNK_MS / 1000;
    /** The media's constant byte rate, by which a player tells a track's length from its Content-Length. */
    public static final int BYTES_PER_SECOND = CHUNK * 1000 / CHUNK_MS;
    static final int ERROR_SERVER = 500;
    /** Where the programmes' images are (the value for mivalor.schedule.root is root() + SHOW_IMAGES). */
    static final String SHOW_IMAGES = "/images/channel/";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** One account. The server never makes it pro; a test may set isPro and expiresIn directly. */
    public static class Account {
        public final int id;
        public String email, firstName, lastName, password, fbToken;
        public int bitrate = 128;
        public volatile boolean isPro;
        /** Seconds left of the paid plan. */
        public volatile long expiresIn;
        final Map<Integer, Integer> sequences = new HashMap<Integer, Integer>();          // channel -> position
        final Map<Integer, Object[]> favorites = new LinkedHashMap<Integer, Object[]>();  // track -> {channel, song, singer}
        final Map<Integer, Integer> nextTrack = new HashMap<Integer, Integer>();          // channel -> playlist index

        Account(int id) {
            this.id = id;
        }

        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("email", email);
            o.addProperty("first_name", firstName);
            o.addProperty("last_name", lastName);
            o.addProperty("bitrate", bitrate);
            o.addProperty("is_pro", isPro);
            o.addProperty("expires_in", expiresIn);
            return o;
        }
    }

    /** An answer of {"code": code, "msg": msg}, thrown from anywhere in an API call. */
    static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private volatile boolean mStopped;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<Integer, JsonObject> mChannels = new LinkedHashMap<Integer, JsonObject>();
    private final Map<Integer, JsonObject> mStages = new LinkedHashMap<Integer, JsonObject>();
    private final Map<Integer, JsonObject> mTracks = new HashMap<Integer, JsonObject>();
    private final List<Account> mAccounts = new ArrayList<Account>();
    private final Map<String, Account> mTokens = new HashMap<String, Account>();
    private final Map<String, Long> mTokenExpiry = new HashMap<String, Long>();
    private final Map<String, Account> mResetCodes = new LinkedHashMap<String, Account>();
    private final Map<Integer, Integer> mAnonymousNextTrack = new HashMap<Integer, Integer>();

    private StandInServer(int port) throws IOException {
        JsonObject seed = new JsonParser().parse(new InputStreamReader(
                StandInServer.class.getResourceAsStream("/standin/seed.json"), UTF8)).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            newAccount(u.get("email").getAsString(), u.get("first_name").getAsString(),
                    u.get("last_name").getAsString()).password = u.get("password").getAsString();
        }
        loadChannels(seed.getAsJsonArray("channels"), mChannels);
        loadChannels(seed.getAsJsonArray("stages"), mStages);

        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "standin-server");
                t.setDaemon(true);
                return t;
            }
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this);
        mServer.start();
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port). */
    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (IOException e) {
            throw new RuntimeException("stand-in server failed to start on port " + port, e);
        }
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The value for the mivalor.api.root setting, e.g. http://127.0.0.1:8080 */
    public String root() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        mStopped = true;
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** The account with that email, or null. A test may set its isPro / expiresIn. */
    public synchronized Account account(String email) {
        for (Account a : mAccounts)
            if (a.email.equalsIgnoreCase(email))
                return a;
        return null;
    }

    /** The last password reset code issued for that email (what the real server would mail), or null. */
    public synchronized String resetCode(String email) {
        String code = null;
        for (Map.Entry<String, Account> e : mResetCodes.entrySet())
            if (e.getValue().email.equalsIgnoreCase(email))
                code = e.getKey();
        return code;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in API server at " + server.root()
                + " (run the app with -Dmivalor.api.root=" + server.root() + ")");
        Thread.currentThread().join();
    }

    private void loadChannels(JsonArray list, Map<Integer, JsonObject> into) {
        for (JsonElement e : list) {
            JsonObject c = e.getAsJsonObject();
            int id = c.get("id").getAsInt();
            c.addProperty("position", into.size() + 1);
            into.put(id, c);
            JsonArray songs = c.getAsJsonArray("songs");
            for (int i = 0; i < songs.size(); i++)
                mTracks.put(trackId(id, i), songs.get(i).getAsJsonObject());
        }
    }

    private static int trackId(int channel, int index) {
        return channel * 100 + index + 1;
    }

    private Account newAccount(String email, String firstName, String lastName) {
        Account a = new Account(mAccounts.size() + 1);
        a.email = email;
        a.firstName = firstName;
        a.lastName = lastName;
        mAccounts.add(a);
        return a;
    }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/api/v1/")) {
                Map<String, String> p = params(ex);
                JsonElement answer;
                int status = 200;
                try {
                    synchronized (this) {
                        answer = api(ex.getRequestMethod(), path.substring("/api/v1/".length()), p, ex);
                    }
                } catch (ApiError e) {
                    answer = error(status = e.code, e.getMessage());
                } catch (NumberFormatException e) {
                    answer = error(status = 400, "Bad number: " + e.getMessage());
                }
                send(ex, status, "application/json; charset=utf-8", answer.toString().getBytes(UTF8));
            } else if (path.startsWith("/stream/") && isKnown(mChannels, mStages, path.substring(8))) {
                media(ex, -1);
            } else if (path.startsWith("/track/") && isKnown(mTracks, null, path.substring(path.lastIndexOf('/') + 1))) {
                media(ex, TRACK_CHUNKS);
            } else if (path.endsWith(".png") && (!path.startsWith(SHOW_IMAGES) || isShowImage(path.substring(SHOW_IMAGES.length())))) {
                send(ex, 200, "image/png", png(48, 48, 0x404040 | (path.hashCode() & 0xBFBFBF)));
            } else if (path.equals("/payment")) {
                send(ex, 200, "text/html; charset=utf-8", upgradePage(params(ex).get("token")).getBytes(UTF8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(UTF8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, ERROR_SERVER, "application/json", error(ERROR_SERVER, String.valueOf(e)).toString().getBytes(UTF8));
        } finally {
            ex.close();
        }
    }

    /** Whether a stage's show names that image (its "img", the programmes' image file). */
    private boolean isShowImage(String img) {
        for (JsonObject stage : mStages.values())
            for (JsonElement show : stage.getAsJsonArray("shows"))
                if (show.getAsJsonObject().get("img").isJsonPrimitive() && img.equals(show.getAsJsonObject().get("img").getAsString()))
                    return true;
        return false;
    }

    private static boolean isKnown(Map<Integer, ?> a, Map<Integer, ?> b, String id) {
        try {
            int i = Integer.parseInt(id);
            return a.containsKey(i) || (b != null && b.containsKey(i));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    /** Query parameters plus the form body; the access_token cookie, if any, as "cookie_token". */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        if (!"GET".equals(ex.getRequestMethod())) {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; )
                body.write(buf, 0, n);
            parseForm(new String(body.toByteArray(), UTF8), p);
        }
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null)
            for (String header : cookies)
                for (String c : header.split(";"))
                    if (c.trim().startsWith("access_token="))
                        p.put("cookie_token", c.trim().substring("access_token=".length()).replace("\"", ""));
        return p;
    }

    private static void parseForm(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty())
            return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static JsonObject error(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return o;
    }

    // ---- API ----

    private JsonElement api(String method, String path, Map<String, String> p, HttpExchange ex) {
        JsonObject ok = new JsonObject();
        Account a;
        switch (path) {
            case "channels":
                return channelList(mChannels, user(p));
            case "stages":
                return channelList(mStages, null);
            case "channels/station_data": {
                JsonObject c = channel(mChannels, mStages, p.get("id"), "Unknown channel");
                long now = nowMillis();
                long[] playing = playing(c, now);
                JsonObject song = songJson((int) playing[0]);
                JsonObject s = mTracks.get((int) playing[0]);
                song.addProperty("duration", s.get("duration").getAsInt());
                song.addProperty("current_pos", now / 1000 - playing[1]);
                return song;
            }
            case "channels/track_data": {
                JsonObject c = channel(mChannels, null, p.get("id"), "404");
                int id = c.get("id").getAsInt();
                a = user(p);
                Map<Integer, Integer> cursor = a != null ? a.nextTrack : mAnonymousNextTrack;
                int index = cursor.containsKey(id) ? cursor.get(id) : 0;
                cursor.put(id, index + 1);
                int track = trackId(id, index % c.getAsJsonArray("songs").size());
                JsonObject song = songJson(track);
                song.addProperty("duration", TRACK_SECONDS);
                song.addProperty("current_pos", 0);
                song.addProperty("url", root() + "/track/" + id + "/" + track);
                return song;
            }
            case "sequences": {
                a = need(p);
                List<Map.Entry<Integer, Integer>> seq = new ArrayList<Map.Entry<Integer, Integer>>(a.sequences.entrySet());
                Collections.sort(seq, new Comparator<Map.Entry<Integer, Integer>>() {
                    @Override
                    public int compare(Map.Entry<Integer, Integer> x, Map.Entry<Integer, Integer> y) {
                        int c = x.getValue().compareTo(y.getValue());
                        return c != 0 ? c : x.getKey().compareTo(y.getKey());
                    }
                });
                JsonArray list = new JsonArray();
                for (Map.Entry<Integer, Integer> e : seq)
                    list.add(channelJson(mChannels.get(e.getKey()), e.getValue(), true));
                return list;
            }
            case "sequences/add": {
                a = need(p);
                JsonObject c = channel(mChannels, null, p.get("channel"), "Unknown channel");
                a.sequences.put(c.get("id").getAsInt(), Integer.parseInt(required(p, "position")));
                return ok;
            }
            case "favorites": {
                a = need(p);
                JsonArray list = new JsonArray();
                for (Map.Entry<Integer, Object[]> e : a.favorites.entrySet()) {
                    int channel = (Integer) e.getValue()[0];
                    JsonObject s = songJson(e.getKey());
                    s.addProperty("song", (String) e.getValue()[1]);
                    s.addProperty("singer", (String) e.getValue()[2]);
                    s.addProperty("channel", channel(mChannels, mStages, "" + channel, "").get("name").getAsString());
                    s.addProperty("is_stage_channel", mStages.containsKey(channel));
                    list.add(s);
                }
                return list;
            }
            case "favorites/add": {
                a = need(p);
                JsonObject c = channel(mChannels, mStages, p.get("channel"), "Unknown channel");
                a.favorites.put(Integer.parseInt(required(p, "trackId")),
                        new Object[]{c.get("id").getAsInt(), p.get("song"), p.get("singer")});
                return ok;
            }
            case "favorites/remove":
                a = need(p);
                for (String id : required(p, "ids").split(","))
                    a.favorites.remove(Integer.parseInt(id.trim()));
                return ok;
            case "login":
                a = account(required(p, "username"));
                if (a == null || a.password == null || !a.password.equals(p.get("password")))
                    throw new ApiError(401, "Wrong email or password (401)");
                return signIn(a, ex);
            case "register": {
                String pass = required(p, "password");
                if (account(required(p, "email")) != null)
                    throw new ApiError(409, "This email is already registered");
                a = newAccount(p.get("email"), required(p, "firstName"), required(p, "lastName"));
                a.password = pass;
                return signIn(a, ex);
            }
            case "login/facebook": {
                String fb = required(p, "fb_token");
                a = null;
                for (Account each : mAccounts)
                    if (fb.equals(each.fbToken))
                        a = each;
                if (a == null) {
                    a = newAccount("fb" + (mAccounts.size() + 1) + "@facebook.example", "Facebook", "Listener");
                    a.fbToken = fb;
                }
                return signIn(a, ex);
            }
            case "logout":
                need(p);
                mTokens.remove(token(p));
                mTokenExpiry.remove(token(p));
                return ok;
            case "user/current":
                return need(p).toJson();
            case "user/edit": {
                a = need(p);
                String pass = p.get("password");
                if (pass != null && !pass.isEmpty() && a.password != null && !a.password.equals(pass))
                    throw new ApiError(401, "Wrong password (401)");
                String email = p.get("email");
                if (email != null && !email.isEmpty() && account(email) != null && account(email) != a)
                    throw new ApiError(409, "This email is already registered");
                if (email != null && !email.isEmpty()) a.email = email;
                if (p.get("firstName") != null && !p.get("firstName").isEmpty()) a.firstName = p.get("firstName");
                if (p.get("lastName") != null && !p.get("lastName").isEmpty()) a.lastName = p.get("lastName");
                return a.toJson();
            }
            case "user/bitrate":
                need(p).bitrate = Integer.parseInt(required(p, "bitrate"));
                return ok;
            case "user/password/change":
                a = need(p);
                if (a.password == null || !a.password.equals(p.get("oldPassword")))
                    throw new ApiError(401, "The old password is wrong (401)");
                a.password = newPassword(p);
                return ok;
            case "user/password/reset": {
                a = account(required(p, "email"));
                if (a == null)
                    throw new ApiError(404, "No account with this email");
                String code = String.format(Locale.US, "%06d", mRandom.nextInt(1000000));
                mResetCodes.put(code, a);
                ok.addProperty("code", 109);
                ok.addProperty("msg", "A reset code was sent to " + a.email);
                return ok;
            }
            case "user/password/reset/email":
                a = mResetCodes.get(required(p, "code"));
                if (a == null)
                    throw new ApiError(400, "Wrong or used reset code");
                a.password = newPassword(p);
                mResetCodes.remove(p.get("code"));
                return ok;
            default:
        }
        if (path.startsWith("channels/")) {
            JsonObject c = channel(mChannels, mStages, path.substring(9), "Unknown channel");
            return channelInfo(c);
        }
        if (path.startsWith("stages/")) {
            JsonObject o = new JsonObject();
            o.add("program", program(channel(mStages, null, path.substring(7), "Unknown stage")));
            return o;
        }
        if (path.startsWith("sequences/") && method.equals("DELETE")) {
            a = need(p);
            if (a.sequences.remove(Integer.parseInt(path.substring(10))) == null)
                throw new ApiError(404, "This channel is not in your sequences");
            return ok;
        }
        throw new ApiError(404, "No such call: " + method + " " + path);
    }

    private static String required(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null || v.isEmpty())
            throw new ApiError(400, "Missing field " + name);
        return v;
    }

    private static String newPassword(Map<String, String> p) {
        String pass = required(p, "newPassword");
        if (!pass.equals(p.get("confirmPassword")))
            throw new ApiError(400, "The new passwords do not match");
        return pass;
    }

    private JsonObject signIn(Account a, HttpExchange ex) {
        String token = new BigInteger(130, mRandom).toString(32);
        mTokens.put(token, a);
        mTokenExpiry.put(token, nowMillis() + LIVE_TIME);
        // No Max-Age: java.net.HttpCookie would take the cookie for RFC 2965 and send its value quoted.
        ex.getResponseHeaders().add("Set-Cookie", "access_token=" + token + "; Path=/");
        JsonObject o = new JsonObject();
        o.addProperty("live_time", LIVE_TIME);
        return o;
    }

    /** The token of a call: the token parameter or form field, else the access_token cookie. */
    private static String token(Map<String, String> p) {
        return p.containsKey("token") ? p.get("token") : p.get("cookie_token");
    }

    /** The signed-in account, or null when the token is missing, unknown or expired. */
    private Account user(Map<String, String> p) {
        String token = token(p);
        Account a = token != null ? mTokens.get(token) : null;
        if (a != null && mTokenExpiry.get(token) < nowMillis()) {
            mTokens.remove(token);
            a = null;
        }
        return a;
    }

    private Account need(Map<String, String> p) {
        Account a = user(p);
        if (a == null)
            throw new ApiError(401, "Missing, unknown or expired token (401)");
        return a;
    }

    private static JsonObject channel(Map<Integer, JsonObject> a, Map<Integer, JsonObject> b, String id, String unknown) {
        JsonObject c = null;
        if (id != null && id.matches("\\d+")) {
            c = a.get(Integer.parseInt(id));
            if (c == null && b != null)
                c = b.get(Integer.parseInt(id));
        }
        if (c == null)
            throw new ApiError(404, unknown);
        return c;
    }

    private JsonArray channelList(Map<Integer, JsonObject> channels, Account user) {
        JsonArray list = new JsonArray();
        for (JsonObject c : channels.values())
            list.add(channelJson(c, c.get("position").getAsInt(),
                    user != null && user.sequences.containsKey(c.get("id").getAsInt())));
        return list;
    }

    private JsonObject channelJson(JsonObject c, int position, boolean inIs) {
        int id = c.get("id").getAsInt();
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", c.get("name").getAsString());
        o.addProperty("img", "/external/logo/" + id + ".png");
        o.addProperty("position", position);
        o.addProperty("description", c.get("description").getAsString());
        o.addProperty("play_url", root() + "/stream/" + id);
        o.addProperty("color", c.get("color").getAsString());
        o.addProperty("alias", c.get("alias").getAsString());
        o.addProperty("in_is", inIs);
        return o;
    }

    /** Song of a track: id, song, singer, year and covers on this server. */
    private JsonObject songJson(int track) {
        JsonObject s = mTracks.get(track);
        JsonObject o = new JsonObject();
        o.addProperty("id", track);
        o.add("song", s != null ? s.get("song") : JsonNull.INSTANCE);
        o.add("singer", s != null ? s.get("singer") : JsonNull.INSTANCE);
        if (s != null)
            o.add("year", s.get("year"));
        JsonObject cover = new JsonObject();
        for (String size : new String[]{"100", "150", "600"})
            cover.addProperty("img_" + size, root() + "/img/cover/" + track + "/" + size + ".png");
        o.add("cover", cover);
        return o;
    }

    /**
     * What a channel plays at time now: {track id, second it started}. Each channel cycles through
     * its playlist from the epoch, offset by its id so that channels differ.
     */
    private static long[] playing(JsonObject c, long now) {
        int id = c.get("id").getAsInt();
        JsonArray songs = c.getAsJsonArray("songs");
        long total = 0;
        for (JsonElement s : songs)
            total += s.getAsJsonObject().get("duration").getAsInt();
        long sec = now / 1000 + id * 37L;
        long start = sec - sec % total - id * 37L;
        for (int i = 0; ; i++) {
            int duration = songs.get(i).getAsJsonObject().get("duration").getAsInt();
            if (start + duration > now / 1000)
                return new long[]{trackId(id, i), start};
            start += duration;
        }
    }

    /** {last_songs: the five played before the current one, latest first; top_songs: ranked by favourites}. */
    private JsonObject channelInfo(JsonObject c) {
        int id = c.get("id").getAsInt();
        JsonArray songs = c.getAsJsonArray("songs");
        long[] playing = playing(c, nowMillis());
        int index = (int) (playing[0] - trackId(id, 0));
        long start = playing[1];
        JsonArray last = new JsonArray();
        for (int k = 1; k <= Math.min(5, songs.size()); k++) {
            index = (index + songs.size() - 1) % songs.size();
            start -= songs.get(index).getAsJsonObject().get("duration").getAsInt();
            JsonObject s = songJson(trackId(id, index));
            s.addProperty("played", String.format(Locale.US, "%tR", utc(start * 1000)));
            last.add(s);
        }
        final Map<Integer, Integer> likes = new HashMap<Integer, Integer>();
        List<Integer> tracks = new ArrayList<Integer>();
        for (int i = 0; i < songs.size(); i++) {
            int track = trackId(id, i);
            tracks.add(track);
            int n = 0;
            for (Account a : mAccounts)
                if (a.favorites.containsKey(track)) n++;
            likes.put(track, n);
        }
        Collections.sort(tracks, new Comparator<Integer>() {
            @Override
            public int compare(Integer x, Integer y) {
                return likes.get(y) - likes.get(x);
            }
        });
        JsonArray top = new JsonArray();
        for (int i = 0; i < tracks.size(); i++) {
            JsonObject s = songJson(tracks.get(i));
            s.addProperty("position", i + 1);
            top.add(s);
        }
        JsonObject o = new JsonObject();
        o.add("last_songs", last);
        o.add("top_songs", top);
        return o;
    }

    /**
     * The stage's week: every day (0 = Sunday, UTC) in eight three-hour slots (the last ends at
     * 23:59), filled with the seed's shows in turn; the slot holding the current UTC time is on stage.
     */
    private JsonArray program(JsonObject stage) {
        int id = stage.get("id").getAsInt();
        JsonArray shows = stage.getAsJsonArray("shows");
        Calendar now = utc(nowMillis());
        int today = now.get(Calendar.DAY_OF_WEEK) - 1, slotNow = now.get(Calendar.HOUR_OF_DAY) / 3;
        JsonArray program = new JsonArray();
        for (int day = 0; day < 7; day++)
            for (int slot = 0; slot < 8; slot++) {
                JsonObject show = shows.get((day * 8 + slot) % shows.size()).getAsJsonObject();
                JsonObject e = new JsonObject();
                e.addProperty("id", id * 100 + day * 8 + slot);
                e.addProperty("description", "<p>" + show.get("description").getAsString() + "</p>");
                e.addProperty("day", day);
                e.add("name", show.get("name"));
                e.add("author", show.get("author"));
                e.addProperty("start_hour", slot * 3);
                e.addProperty("start_minute", 0);
                e.addProperty("end_hour", slot == 7 ? 23 : slot * 3 + 3);
                e.addProperty("end_minute", slot == 7 ? 59 : 0);
                e.add("program_date", JsonNull.INSTANCE);
                e.addProperty("is_on_stage", day == today && slot == slotNow);
                e.add("img", show.get("img"));
                program.add(e);
            }
        return program;
    }

    /** Wall-clock time through Calendar, as the app's schedule code reads it (not a test's fake clock). */
    private static long nowMillis() {
        return Calendar.getInstance().getTimeInMillis();
    }

    private static Calendar utc(long millis) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        c.setTimeInMillis(millis);
        return c;
    }

    // ---- media ----

    /** Audio bytes trickled out: chunks < 0 is a live stream that ends only when the client goes. */
    private void media(HttpExchange ex, int chunks) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.sendResponseHeaders(200, chunks < 0 ? 0 : (long) chunks * CHUNK);
        OutputStream out = ex.getResponseBody();
        byte[] buf = new byte[CHUNK];
        try {
            for (int i = 0; (chunks < 0 || i < chunks) && !mStopped; i++) {
                for (int j = 0; j < CHUNK; j++)
                    buf[j] = (byte) (i * 7 + j);
                out.write(buf);
                out.flush();
                if (chunks < 0 || i + 1 < chunks)
                    Thread.sleep(CHUNK_MS);
            }
        } catch (IOException e) {
            // the client closed the stream
        } catch (InterruptedException e) {
            // the server is stopping
        }
    }

    /** A solid-colour RGB PNG. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(z);
        deflater.write(raw.toByteArray());
        deflater.close();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        d.write(new byte[]{8, 2, 0, 0, 0}); // 8-bit RGB
        pngChunk(png, "IHDR", ihdr.toByteArray());
        pngChunk(png, "IDAT", z.toByteArray());
        pngChunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void pngChunk(OutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(UTF8);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /** The billing stand-in: takes no payment, the account stays unpaid; Done calls the app's bridge. */
    private synchronized String upgradePage(String token) {
        Account a = token != null ? mTokens.get(token) : null;
        String who = a == null ? "Unknown or expired token."
                : "Signed in as " + a.email.replace("&", "&amp;").replace("<", "&lt;") + ".";
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>Upgrade</title></head><body>"
                + "<h2>Upgrade to Pro</h2><p>" + who + "</p>"
                + "<p>This is a billing stand-in: no payment is taken and the plan stays free.</p>"
                + "<button id=\"done\" onclick=\"Android.closeView()\">Done</button>"
                + "</body></html>";
    }
}
