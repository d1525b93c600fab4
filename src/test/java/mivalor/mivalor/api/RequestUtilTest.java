package mivalor.mivalor.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mivalor.mivalor.App;
import mivalor.mivalor.Host;
import mivalor.mivalor.R;
import mivalor.mivalor.utils.ErrorUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The app's own RequestUtil calls against the stand-in server: an account, the
 * channels, a sequence and a favourite, as the app's screens make them.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestUtilTest {

    @Test
    public void accountChannelsSequencesAndFavouritesGoThroughRequestUtil() {
        String email = "api-" + System.nanoTime() + "@example.com";

        // Host.object throws with the error text if registering fails, so no assertion is needed
        // here.
        Host.object(cb -> RequestUtil.Users.withTag(this).register("Ann", "Lee", email, Host.PASSWORD, cb));
        JsonObject signIn = Host.object(cb -> RequestUtil.Users.withTag(this).logIn(email, Host.PASSWORD, cb));
        assertTrue(signIn.get("live_time").getAsLong() > 0);
        // Signing in must leave a cookie stored in App.
        assertNotNull(App.getAuthCookie());
        JsonObject user = Host.object(cb -> RequestUtil.Users.withTag(this).userInfo(cb));
        assertEquals(email, user.get("email").getAsString());

        JsonArray channels = Host.list(cb -> RequestUtil.OnAir.withTag(this).getOnAirChannels(cb));
        JsonObject channel = channels.get(0).getAsJsonObject();
        int channelId = channel.get("id").getAsInt();

        // A sequence: added, listed, removed.
        Host.object(cb -> RequestUtil.ImpulsiveSequences.withTag(this).addToSequences(channelId, 1, cb));
        // The account is new, so the sequence just added is the only one listed.
        assertEquals(channelId, sequences().get(0).getAsJsonObject().get("id").getAsInt());
        Host.object(cb -> RequestUtil.ImpulsiveSequences.withTag(this).removeFromSequences(channelId, cb));
        assertEquals(0, sequences().size());

        // A favourite: the song playing now on the channel, added and listed.
        JsonObject song = Host.object(cb -> RequestUtil.OnAir.withTag(this).getOnAirSongInfo(channelId, cb));
        // The arguments go in the order song, singer, song id, channel id.
        Host.object(cb -> RequestUtil.Favorites.withTag(this).addToFavorites(song.get("song").getAsString(),
                song.get("singer").getAsString(), song.get("id").getAsInt(), channelId, cb));
        JsonArray favourites = Host.list(cb -> RequestUtil.Favorites.withTag(this).getFavorites(cb));
        JsonObject listed = favourites.get(0).getAsJsonObject();
        assertEquals(song.get("id").getAsInt(), listed.get("id").getAsInt());
        assertEquals(song.get("song").getAsString(), listed.get("song").getAsString());
        // The listed favourite's channel field holds the channel's name, not its id.
        assertEquals(channel.get("name").getAsString(), listed.get("channel").getAsString());
        assertFalse(listed.get("is_stage_channel").getAsBoolean());

        // A wrong password: the error the sign-in screen shows.
        String error = Host.answer(cb -> RequestUtil.Users.withTag(this).logIn(email, "wrong-" + Host.PASSWORD, cb));
        assertNotEquals("an error", "ok", error);
        // ErrorUtil.AuthErrors turns the raw error text into the message shown on screen; a wrong
        // password must map to auth_unauthorized.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.auth_unauthorized),
                ErrorUtil.AuthErrors.getErrorMessage(RuntimeEnvironment.getApplication(), error));
    }

    /**
     * The pool reports an error answer that has no "msg" (here {"error": false}) to the callback,
     * and a stopped tag's requests still queued behind two running ones never reach the server.
     */
    @Test
    public void anErrorWithoutMessageIsReportedAndAStoppedTagsQueuedRequestsNeverRun() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into root.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger hits = new AtomicInteger();
        // Each /slow request blocks its handler until the latch is released, keeping its pool
        // thread busy.
        server.createContext("/slow", exchange -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag, then answers anyway.
                Thread.currentThread().interrupt();
            }
            answer(exchange, "{}");
        });
        server.createContext("/hit", exchange -> {
            hits.incrementAndGet();
            // A 200 answer whose body has error false and no msg.
            answer(exchange, "{\"error\": false}");
        });
        server.start();
        String root = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            AtomicReference<String> error = new AtomicReference<>();
            ConnectionPool.get().runConnection(connection(root + "/hit", error), "answer");
            Host.waitFor("the error", () -> error.get() != null);
            // The callback receives the raw body as its error text.
            assertEquals("{\"error\": false}", error.get());

            ConnectionPool.get().runConnection(connection(root + "/slow", error), "slow");
            ConnectionPool.get().runConnection(connection(root + "/slow", error), "slow");
            // Per the method comment, this /hit request waits in the queue behind the two running
            // /slow ones.
            ConnectionPool.get().runConnection(connection(root + "/hit", error), "queued");
            // The stop comes before release, while the request is still queued.
            ConnectionPool.get().stopConnections("queued");
            release.countDown();
            // Gives the pool half a second in which a stopped request that had not been dropped
            // would reach the server.
            Thread.sleep(500);
            // The single hit is the first /hit call, so the queued one never ran.
            assertEquals(1, hits.get());
        } finally {
            // Releases the handlers even when an assertion failed first. Counting down a latch
            // that is already zero does nothing.
            release.countDown();
            server.stop(0);
        }
    }

    /**
     * An anonymous class with the concrete JsonObject type argument, like Host's callbacks. Only
     * errors are recorded.
     */
    private static BaseConnection connection(String url, AtomicReference<String> error) {
        return new BaseConnection(BaseConnection.GET, url, null, new ConnectionCallback<JsonObject>() {
            @Override
            public void success(JsonObject object) {
            }

            @Override
            public void error(String message) {
                error.set(message);
            }
        }, true);
    }

    private static void answer(com.sun.net.httpserver.HttpExchange exchange, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The exact byte length is sent as the content length. Closing the body stream completes
        // the exchange.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonArray sequences() {
        // A class is used as the tag because a static method has no this.
        return Host.list(cb -> RequestUtil.ImpulsiveSequences.withTag(RequestUtilTest.class).getSequences(cb));
    }
}
