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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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

        Host.object(cb -> RequestUtil.Users.withTag(this).register("Ann", "Lee", email, Host.PASSWORD, cb));
        JsonObject signIn = Host.object(cb -> RequestUtil.Users.withTag(this).logIn(email, Host.PASSWORD, cb));
        assertTrue(signIn.get("live_time").getAsLong() > 0);
        assertNotNull(App.getAuthCookie());
        JsonObject user = Host.object(cb -> RequestUtil.Users.withTag(this).userInfo(cb));
        assertEquals(email, user.get("email").getAsString());

        JsonArray channels = Host.list(cb -> RequestUtil.OnAir.withTag(this).getOnAirChannels(cb));
        JsonObject channel = channels.get(0).getAsJsonObject();
        int channelId = channel.get("id").getAsInt();

        // A sequence: added, listed, removed.
        Host.object(cb -> RequestUtil.ImpulsiveSequences.withTag(this).addToSequences(channelId, 1, cb));
        assertEquals(channelId, sequences().get(0).getAsJsonObject().get("id").getAsInt());
        Host.object(cb -> RequestUtil.ImpulsiveSequences.withTag(this).removeFromSequences(channelId, cb));
        assertEquals(0, sequences().size());

        // A favourite: the song playing now on the channel, added and listed.
        JsonObject song = Host.object(cb -> RequestUtil.OnAir.withTag(this).getOnAirSongInfo(channelId, cb));
        Host.object(cb -> RequestUtil.Favorites.withTag(this).addToFavorites(song.get("song").getAsString(),
                song.get("singer").getAsString(), song.get("id").getAsInt(), channelId, cb));
        JsonArray favourites = Host.list(cb -> RequestUtil.Favorites.withTag(this).getFavorites(cb));
        JsonObject listed = favourites.get(0).getAsJsonObject();
        assertEquals(song.get("id").getAsInt(), listed.get("id").getAsInt());
        assertEquals(song.get("song").getAsString(), listed.get("song").getAsString());
        assertEquals(channel.get("name").getAsString(), listed.get("channel").getAsString());
        assertFalse(listed.get("is_stage_channel").getAsBoolean());

        // A wrong password: the error the sign-in screen shows.
        String error = Host.answer(cb -> RequestUtil.Users.withTag(this).logIn(email, "wrong-" + Host.PASSWORD, cb));
        assertNotEquals("an error", "ok", error);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.auth_unauthorized),
                ErrorUtil.AuthErrors.getErrorMessage(RuntimeEnvironment.getApplication(), error));
    }

    private static JsonArray sequences() {
        return Host.list(cb -> RequestUtil.ImpulsiveSequences.withTag(RequestUtilTest.class).getSequences(cb));
    }
}
