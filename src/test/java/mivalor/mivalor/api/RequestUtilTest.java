package mivalor.mivalor.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import mivalor.mivalor.App;
import mivalor.mivalor.Host;
import mivalor.mivalor.R;
import mivalor.mivalor.utils.ErrorUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The app's own RequestUtil calls against the stand-in server (issue 3): an account, the
 * channels, a sequence and a favourite, as the app's screens make them.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestUtilTest {

    @Test
    public void accountChannelsSequencesAndFavouritesGoThroughRequestUtil() {
        String email = "api-" + System.nanoTime() + "@example.com";

        ObjectAnswer signUp = new ObjectAnswer();
        RequestUtil.Users.withTag(this).register("Ann", "Lee", email, Host.PASSWORD, signUp);
        signUp.await();
        ObjectAnswer signIn = new ObjectAnswer();
        RequestUtil.Users.withTag(this).logIn(email, Host.PASSWORD, signIn);
        assertTrue(signIn.await().get("live_time").getAsLong() > 0);
        assertNotNull(App.getAuthCookie());
        ObjectAnswer user = new ObjectAnswer();
        RequestUtil.Users.withTag(this).userInfo(user);
        assertEquals(email, user.await().get("email").getAsString());

        ArrayAnswer channels = new ArrayAnswer();
        RequestUtil.OnAir.withTag(this).getOnAirChannels(channels);
        JsonObject channel = channels.await().get(0).getAsJsonObject();
        int channelId = channel.get("id").getAsInt();

        // A sequence: added, listed, removed.
        ObjectAnswer added = new ObjectAnswer();
        RequestUtil.ImpulsiveSequences.withTag(this).addToSequences(channelId, 1, added);
        added.await();
        assertEquals(channelId, sequences().get(0).getAsJsonObject().get("id").getAsInt());
        ObjectAnswer removed = new ObjectAnswer();
        RequestUtil.ImpulsiveSequences.withTag(this).removeFromSequences(channelId, removed);
        removed.await();
        assertEquals(0, sequences().size());

        // A favourite: the song playing now on the channel, added and listed.
        ObjectAnswer playing = new ObjectAnswer();
        RequestUtil.OnAir.withTag(this).getOnAirSongInfo(channelId, playing);
        JsonObject song = playing.await();
        ObjectAnswer favourite = new ObjectAnswer();
        RequestUtil.Favorites.withTag(this).addToFavorites(song.get("song").getAsString(),
                song.get("singer").getAsString(), song.get("id").getAsInt(), channelId, favourite);
        favourite.await();
        ArrayAnswer favourites = new ArrayAnswer();
        RequestUtil.Favorites.withTag(this).getFavorites(favourites);
        JsonObject listed = favourites.await().get(0).getAsJsonObject();
        assertEquals(song.get("id").getAsInt(), listed.get("id").getAsInt());
        assertEquals(song.get("song").getAsString(), listed.get("song").getAsString());
        assertEquals(channel.get("name").getAsString(), listed.get("channel").getAsString());
        assertFalse(listed.get("is_stage_channel").getAsBoolean());

        // A wrong password: the error the sign-in screen shows.
        ObjectAnswer wrong = new ObjectAnswer();
        RequestUtil.Users.withTag(this).logIn(email, "wrong-" + Host.PASSWORD, wrong);
        String error = wrong.awaitError();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.auth_unauthorized),
                ErrorUtil.AuthErrors.getErrorMessage(RuntimeEnvironment.getApplication(), error));
    }

    private static JsonArray sequences() {
        ArrayAnswer sequences = new ArrayAnswer();
        RequestUtil.ImpulsiveSequences.withTag(RequestUtilTest.class).getSequences(sequences);
        return sequences.await();
    }

    /**
     * The answer of one call. BaseConnection reads the callback's type argument, so each answer
     * type has its own class.
     */
    private abstract static class Answer<T extends JsonElement> {
        final AtomicReference<T> value = new AtomicReference<>();
        final AtomicReference<String> error = new AtomicReference<>();

        T await() {
            Host.waitFor("an answer", () -> value.get() != null || error.get() != null);
            if (error.get() != null) {
                throw new AssertionError(error.get());
            }
            return value.get();
        }

        String awaitError() {
            Host.waitFor("an error", () -> value.get() != null || error.get() != null);
            assertNotNull("an error, not " + value.get(), error.get());
            return error.get();
        }
    }

    private static class ObjectAnswer extends Answer<JsonObject> implements ConnectionCallback<JsonObject> {
        @Override
        public void success(JsonObject object) {
            value.set(object);
        }

        @Override
        public void error(String message) {
            error.set(message);
        }
    }

    private static class ArrayAnswer extends Answer<JsonArray> implements ConnectionCallback<JsonArray> {
        @Override
        public void success(JsonArray object) {
            value.set(object);
        }

        @Override
        public void error(String message) {
            error.set(message);
        }
    }
}
