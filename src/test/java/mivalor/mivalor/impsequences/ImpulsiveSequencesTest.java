/*
 * Robolectric tests drive the Impulsive Sequences section end to end from a launched CoreActivity:
 * each test registers an account, seeds its sequences through the app's own request API, launches
 * the app, then clicks through navigation, the list header, rows, the full player and the
 * notification. Assertions read the shown views, the app-wide PlayerController, the media players
 * held by PlayerService, the content provider tables and the list fetched back from the server.
 * The view helpers at the bottom look things up in whichever fragment fills core_content, so a
 * test must open the section it reads first. recordPlayed only sees announcements made after it
 * runs, so it is called before the click that starts playback.
 */
package mivalor.mivalor.impsequences;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;


import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import mivalor.mivalor.App;
import mivalor.mivalor.Host;
import mivalor.mivalor.R;
import mivalor.mivalor.activities.CoreActivity;
import mivalor.mivalor.api.RequestUtil;
import mivalor.mivalor.db.Tables;
import mivalor.mivalor.model.update.CurrentSong;
import mivalor.mivalor.onair.OnAirFragment;
import mivalor.mivalor.player.PlayerControllerCallbackBaseImpl;
import mivalor.mivalor.playerservice.PlayerController;
import mivalor.mivalor.playertest.MediaPlayerWrapper;
import mivalor.mivalor.playertest.PlayerService;
import mivalor.mivalor.userinfo.WebViewActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Impulsive Sequences: the upgrade screen, the list, playing in turn, pause and resume,
 * and delete, each from the app's start. Channels 1 "Deep Pulse" and 2 "Chill Impulse" of the
 * stand-in's catalogue; a user's n-th track_data call for a channel gives its n-th song.
 */
@RunWith(RobolectricTestRunner.class)
public class ImpulsiveSequencesTest {

    @Test
    public void freeUserSeesTheColouredUpgradeScreenWhoseButtonOpensTheWebView() {
        // The wait checks both the fragment type and that its view exists, because the lookups
        // below call findViewById on that view and would throw on a fragment still being created.
        CoreActivity activity = Host.launchSignedIn(false);
        activity.findViewById(R.id.core_nav_sequences).performClick();
        Host.waitFor("the upgrade screen", () -> content(activity) instanceof ImpulsiveSequencesUpgradeFragment
                && content(activity).getView() != null);

        TextView text3 = (TextView) content(activity).getView().findViewById(R.id.is_upgrade_text_3);
        assertTrue(text3.getText().toString().startsWith("Make your own Impulsive Sequences"));
        Spanned spanned = (Spanned) text3.getText();
        // Exactly one ForegroundColorSpan is expected, and it must cover just the phrase and carry
        // the upgrade colour, so a missing or widened span fails here.
        ForegroundColorSpan[] spans = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals("Impulsive Sequences", spanned.subSequence(spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0])).toString());
        assertEquals(activity.getResources().getColor(R.color.upgrade_color), spans[0].getForegroundColor());
        assertTrue(((TextView) content(activity).getView().findViewById(R.id.is_upgrade_text_4)).getText().toString().startsWith("Upgrade to Pro"));

        content(activity).getView().findViewById(R.id.imp_seq_upd_button).performClick();
        // Robolectric's shadow application records each intent passed to startActivity;
        // getNextStartedActivity returns null if the button started nothing, which would fail as a
        // NullPointerException on the next line.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void proUserSeesHisSequencesByPositionAndTheBigPlayButton() {
        // Channel 2 is given position 1 and channel 1 position 2, so the expected order (Chill
        // Impulse first) proves the list sorts by position and not by channel id.
        CoreActivity activity = launchWithSequences(2, 1);
        RecyclerView list = openSequences(activity, 2);

        assertEquals("Chill Impulse", rowText(list, 0));
        assertEquals("Deep Pulse", rowText(list, 1));
        assertEquals(View.VISIBLE, header(activity, R.id.imp_seq_play_button_big).getVisibility());
        // Before anything plays, the header shows only the big play button; the images container
        // appears once a track is shown, as the next test checks.
        assertEquals(View.GONE, header(activity, R.id.is_images_container).getVisibility());
    }

    @Test
    public void bigPlayPlaysTheFirstRowThenTheNextAtATracksEndWrappingToTheFirst() {
        // With channels 1 and 2 at positions 1 and 2, the big button starts the first row, Deep
        // Pulse.
        CoreActivity activity = launchWithSequences(1, 2);
        openSequences(activity, 2);
        List<String> played = recordPlayed();

        header(activity, R.id.imp_seq_play_button_big).performClick();
        // Each track of the stand-in lasts about 3 s; its end moves on, the last row's to the first.
        Host.waitFor("the first track", () -> played.size() >= 1);
        Host.waitFor("the second track", () -> played.size() >= 2);
        Host.waitFor("the third track", () -> played.size() >= 3);
        // Worked order: row 1 gives Deep Pulse's first song, row 2 Chill Impulse's first, then the
        // wrap back to row 1 asks channel 1 a second time and so gets its second song, Low Tide.
        assertEquals(Arrays.asList("Deep Pulse: Night Drive", "Chill Impulse: Paper Boats", "Deep Pulse: Low Tide"),
                played.subList(0, 3));

        // The header swaps the big play button for the images container only once a track is
        // shown, so this wait comes before the visibility checks.
        waitForShownTrack(activity);
        assertEquals(View.VISIBLE, header(activity, R.id.is_images_container).getVisibility());
        assertEquals(View.GONE, header(activity, R.id.imp_seq_play_button_big).getVisibility());
        Host.waitFor("the logo", () -> ((ImageView) header(activity, R.id.imp_seq_logo)).getDrawable() != null);
    }

    @Test
    public void aTappedRowPlaysAndStopsTheChannelThatWasPlaying() {
        CoreActivity activity = launchWithSequences(1, 2);
        // Tech Current is started from On Air first, so the later row tap has a channel player to
        // stop.
        Host.waitFor("the On Air list", () -> onAirRow(activity, "Tech Current") != null);
        onAirRow(activity, "Tech Current").findViewById(R.id.on_air_item_container).performClick();
        Host.waitFor("the channel playing", () -> PlayerService.getSharedService().getChannelMp() != null
                && PlayerService.getSharedService().getChannelMp().isPlaying());

        RecyclerView list = openSequences(activity, 2);
        List<String> played = recordPlayed();
        // Adapter position 1 is the second row, Chill Impulse, since the sequences were seeded as
        // channels 1 then 2.
        rowAt(list, 1).findViewById(R.id.on_air_item_container).performClick();
        Host.waitFor("a sequence track", () -> played.size() >= 1);
        assertEquals("Chill Impulse: Paper Boats", played.get(0));
        assertEquals(PlayerController.ChannelType.SEQUENCES, App.getPlayerController().getCurrentChannelType());
        // The channel's player is stopped and let go.
        assertNull(PlayerService.getSharedService().getChannelMp());
        // Both the controller and the sequences media player must report playing; either one alone
        // could pass while the other lags.
        waitForPlaying(true);
        waitForShownTrack(activity);

        // The full player shows the track's time (each stand-in track is 3 s): elapsed grows,
        // remaining shrinks and the bar moves.
        SeekBar bar = (SeekBar) activity.findViewById(R.id.player_progress);
        // Worked numbers: one second into a three-second track the bar should sit near a third, so
        // 33 to 66 allows for rounding and poll steps, and the remaining time may round to -0:02
        // or -0:01.
        waitForElapsed(activity, "0:01");
        int progress = bar.getProgress();
        assertTrue(Arrays.asList("-0:02", "-0:01").contains(text(activity, R.id.player_time_2)));
        assertTrue("bar at " + progress, progress >= 33 && progress <= 66);
        // At two seconds the remaining time can read -0:01 or -0:00, and the bar must have moved
        // past its one-second value.
        waitForElapsed(activity, "0:02");
        assertTrue(Arrays.asList("-0:01", "-0:00").contains(text(activity, R.id.player_time_2)));
        assertTrue(bar.getProgress() > progress);
    }

    @Test
    public void theSectionOpenedAgainShowsThePlayingSequenceInTheHeader() {
        CoreActivity activity = launchWithSequences(1, 2);
        openSequences(activity, 2);
        header(activity, R.id.imp_seq_play_button_big).performClick();
        waitForPlaying(true);

        // Leaving for On Air and coming back rebuilds the sequences fragment, so its header must
        // be filled again from the controller's state rather than from the previous view.
        activity.findViewById(R.id.core_nav_on_air).performClick();
        Host.waitFor("On Air", () -> content(activity) instanceof OnAirFragment);
        openSequences(activity, 2);
        waitForShownTrack(activity);
        assertEquals(View.VISIBLE, header(activity, R.id.is_images_container).getVisibility());
        assertEquals(View.GONE, header(activity, R.id.imp_seq_play_button_big).getVisibility());
        // While playing, the header's toggle shows the playpause_icon_copy drawable; while paused
        // it shows pause_icon_copy_2, as the next test checks.
        assertEquals(R.drawable.playpause_icon_copy,
                shadowOf(((ImageView) header(activity, R.id.imp_seq_play_pause)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pauseAndResumeFromTheHeaderThePlayerAndTheNotification() throws Exception {
        CoreActivity activity = launchWithSequences(1, 2);
        openSequences(activity, 2);
        List<String> played = recordPlayed();
        header(activity, R.id.imp_seq_play_button_big).performClick();
        // Toggled in the second track: a cold start may show the first one near its end.
        Host.waitFor("the second track", () -> played.size() >= 2);
        waitForPlaying(true);

        // The header toggle pauses; the drawable is checked only after both players report paused.
        header(activity, R.id.imp_seq_play_pause).performClick();
        waitForPlaying(false);
        assertEquals(R.drawable.pause_icon_copy_2,
                shadowOf(((ImageView) header(activity, R.id.imp_seq_play_pause)).getDrawable()).getCreatedFromResId());

        // Resuming goes through the full player's play button, so the header must follow a change
        // it did not start.
        activity.findViewById(R.id.player_button_play).performClick();
        waitForPlaying(true);
        assertEquals(R.drawable.playpause_icon_copy,
                shadowOf(((ImageView) header(activity, R.id.imp_seq_play_pause)).getDrawable()).getCreatedFromResId());

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by id 100; its first action is sent to toggle playback.
        Notification notification = shadowOf(manager).getNotification(100);
        assertNotNull(notification);
        notification.actions[0].actionIntent.send();
        waitForPlaying(false);
        // The notification is fetched again rather than reusing the one above, since pausing may
        // post a new one with a new action intent.
        shadowOf(manager).getNotification(100).actions[0].actionIntent.send();
        waitForPlaying(true);
    }

    @Test
    public void aSwipedRowsDeleteRemovesItEverywhereAndOnAirNoLongerMarksIt() {
        // Tech Current is third On Air and second in the sequences.
        CoreActivity activity = launchWithSequences(1, 3);
        // A visible add button on the On Air row is the mark that the channel is in the user's
        // sequences; it must be there before the delete so the later INVISIBLE check shows a
        // change.
        Host.waitFor("On Air marking Tech Current", () -> onAirRow(activity, "Tech Current") != null
                && onAirRow(activity, "Tech Current").findViewById(R.id.on_air_add_button).getVisibility() == View.VISIBLE);
        RecyclerView list = openSequences(activity, 2);
        header(activity, R.id.imp_seq_play_button_big).performClick();
        waitForPlaying(true);

        // Swiping the row right reveals its button1_container, which is the delete control clicked
        // below.
        Host.swipeRight(list, rowAt(list, 1).findViewById(R.id.on_air_item_container));
        Host.waitFor("the swiped row", () -> rowAt(list, 1).findViewById(R.id.button1_container) != null);
        rowAt(list, 1).findViewById(R.id.button1_container).performClick();
        Host.waitFor("the row gone", () -> list.getAdapter().getItemCount() == 1);

        assertEquals("Deep Pulse", rowText(list, 0));
        // The delete is checked in four places: the server list, the controller's in-memory list,
        // and the Channels table, where in_is drops to 0 while the On Air position stays 3.
        assertEquals(Collections.singletonList(1), serverSequences());
        assertEquals(1, App.getPlayerController().getListOfSequences().size());
        assertEquals(1, App.getPlayerController().getListOfSequences().get(0).mId);
        assertEquals(0, channelsRow(3, "in_is"));
        assertEquals(3, channelsRow(3, "position"));

        activity.findViewById(R.id.core_nav_on_air).performClick();
        Host.waitFor("the On Air list", () -> onAirRow(activity, "Tech Current") != null
                && onAirRow(activity, "Deep Pulse") != null);
        // The add button of a removed channel becomes INVISIBLE, not GONE, so the row keeps its
        // layout.
        assertEquals(View.INVISIBLE, onAirRow(activity, "Tech Current").findViewById(R.id.on_air_add_button).getVisibility());
        assertEquals(View.VISIBLE, onAirRow(activity, "Deep Pulse").findViewById(R.id.on_air_add_button).getVisibility());
    }

    @Test
    public void aDeleteTheServerRefusesShowsItsMessageAndKeepsTheRow() {
        CoreActivity activity = launchWithSequences(1, 2);
        RecyclerView list = openSequences(activity, 2);
        // Removed meanwhile elsewhere (another device): the server no longer has it.
        Host.answer(cb -> RequestUtil.ImpulsiveSequences.withTag("test").removeFromSequences(2, cb));

        Host.swipeRight(list, rowAt(list, 1).findViewById(R.id.on_air_item_container));
        Host.waitFor("the swiped row", () -> rowAt(list, 1).findViewById(R.id.button1_container) != null);
        rowAt(list, 1).findViewById(R.id.button1_container).performClick();
        Host.waitFor("the toast", () -> "This channel is not in your sequences".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Chill Impulse", rowText(list, 1));
        // A refused delete leaves the local Channels row still marked as in the sequences.
        assertEquals(1, channelsRow(2, "in_is"));
        // Running 500 frames lets the swipe animation settle before the row is checked to be back
        // at rest, unshifted and fully opaque.
        Host.frames(list, 500);
        View content = rowAt(list, 1).findViewById(R.id.on_air_item_container);
        assertEquals("the row at rest", 0f, content.getTranslationX(), 0f);
        assertEquals(1f, content.getAlpha(), 0f);
    }

    @Test
    public void aRowWithoutALogoShowsNoneAndADeleteAnsweredAfterLeavingStillRemovesTheRow() {
        CoreActivity activity = launchWithSequences(1, 2);
        RecyclerView list = openSequences(activity, 2);
        Host.waitFor("the logos", () -> icon(list, 0).getDrawable() != null && icon(list, 1).getDrawable() != null);
        // As stored from a server list that gives Chill Impulse no logo of its own.
        ContentValues noLogo = new ContentValues();
        // The row's logo column is cleared through the content provider, and the wait below
        // expects the shown list to rebind from that change.
        noLogo.put("img", "");
        RuntimeEnvironment.getApplication().getContentResolver().update(Tables.SequencesColumns.CONTENT_URI,
                noLogo, "id=?", new String[]{"2"});
        Host.waitFor("the row without a logo", () -> rowAt(list, 1) != null && icon(list, 1).getDrawable() == null);
        assertNotNull(icon(list, 0).getDrawable());

        Host.swipeRight(list, rowAt(list, 1).findViewById(R.id.on_air_item_container));
        Host.waitFor("the swiped row", () -> rowAt(list, 1).findViewById(R.id.button1_container) != null);
        // The server answers only once the user has gone to On Air.
        synchronized (Host.server()) {
            rowAt(list, 1).findViewById(R.id.button1_container).performClick();
            activity.findViewById(R.id.core_nav_on_air).performClick();
            Host.waitFor("On Air", () -> content(activity) instanceof OnAirFragment);
        }
        assertEquals("Deep Pulse", rowText(openSequences(activity, 1), 0));
    }

    // ---- helpers ----

    /** A new pro account with these channels in its sequences (positions 1, 2, ...), the app started. */
    private static CoreActivity launchWithSequences(int... channels) {
        // The true argument gives the pro account the upgrade-free tests need; the returned email
        // is checked after launch.
        String email = Host.register(true);
        // Positions are 1-based in call order: launchWithSequences(1, 3) puts channel 1 at
        // position 1 and channel 3 at position 2.
        for (int i = 0; i < channels.length; i++) {
            final int channel = channels[i];
            final int position = i + 1;
            // Each add must answer "ok", so a refused seed fails here instead of as a wrong row
            // count later.
            assertEquals("ok", Host.answer(cb ->
                    RequestUtil.ImpulsiveSequences.withTag("test").addToSequences(channel, position, cb)));
        }
        CoreActivity activity = Host.launch();
        // Waiting for this account's email in the stored prefs keeps a test from acting on a user
        // left over from an earlier launch.
        Host.waitFor("the stored user", () -> App.getPrefs().getUser() != null
                && email.equals(App.getPrefs().getUser().email));
        return activity;
    }

    /** The user's sequences as the server holds them, by the app's own GET sequences. */
    private static List<Integer> serverSequences() {
        JsonArray sequences = Host.list(cb -> RequestUtil.ImpulsiveSequences.withTag("test").getSequences(cb));
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < sequences.size(); i++) {
            // Ids are kept in the order the server returns them, so a comparison with a list also
            // checks order.
            ids.add(sequences.get(i).getAsJsonObject().get("id").getAsInt());
        }
        return ids;
    }

    /** A column of the channel's row in the app's Channels table. */
    private static int channelsRow(int id, String column) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Tables.ChannelsColumns.CONTENT_URI,
                null, "id=?", new String[]{"" + id}, null);
        try {
            // A missing row fails the assertion; finally still closes the cursor in that case.
            assertTrue(c.moveToFirst());
            return c.getInt(c.getColumnIndex(column));
        } finally {
            c.close();
        }
    }

    private static RecyclerView openSequences(CoreActivity activity, int rows) {
        activity.findViewById(R.id.core_nav_sequences).performClick();
        // The wait needs both the adapter count and the laid-out child count to equal rows, so
        // rowAt finds a holder for each expected position once this returns.
        Host.waitFor("the sequences list", () -> {
            RecyclerView list = list(activity);
            return list != null && list.getAdapter().getItemCount() == rows && list.getChildCount() == rows;
        });
        return list(activity);
    }

    /** Records each sequence track as the player announces it: "channel: song". */
    private static List<String> recordPlayed() {
        final List<String> played = new ArrayList<>();
        // The callback is added to the app-wide controller and fills the list returned to the test
        // as announcements arrive.
        App.getPlayerController().addCallback(new PlayerControllerCallbackBaseImpl() {
            @Override
            public void onSequenceSongChanged(CurrentSong song) {
                // The channel name is read when the change is announced, so each entry pairs the
                // song with the channel selected at that moment.
                played.add(App.getPlayerController().getSelectedChannel().mName + ": " + song.mSong);
            }
        });
        return played;
    }

    /** Waits until the header and the player panel show the sequence track that plays now. */
    private static void waitForShownTrack(CoreActivity activity) {
        Host.waitFor("the playing track shown", () -> {
            String channel = App.getPlayerController().getSelectedChannel().mName;
            // The header's channel title, the player title and the player song title must all
            // agree with the controller before the wait ends.
            return App.getPlayerController().getCurrentSong() != null
                    && channel.equals(((TextView) header(activity, R.id.imp_seq_channel_title)).getText().toString())
                    && channel.equals(((TextView) activity.findViewById(R.id.player_title)).getText().toString())
                    && App.getPlayerController().getCurrentSong().mSong.equals(
                            ((TextView) activity.findViewById(R.id.player_song_title)).getText().toString());
        });
    }

    /** Lets the player's time run until the full player shows that elapsed time. */
    private static void waitForElapsed(CoreActivity activity, String elapsed) {
        Host.waitFor("elapsed " + elapsed, () -> {
            // Each poll advances the main looper by 100 ms, so the player's timed view updates run
            // while the wait checks the elapsed text.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return elapsed.equals(text(activity, R.id.player_time_1));
        });
    }

    private static String text(CoreActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitForPlaying(boolean playing) {
        // Playing means the controller's flag and the sequences media player agree on the wanted
        // state.
        Host.waitFor(playing ? "playing" : "paused", () -> App.getPlayerController().isPlaying() == playing
                && sequencesPlaying() == playing);
    }

    private static boolean sequencesPlaying() {
        MediaPlayerWrapper mp = PlayerService.getSharedService().getSequencesMp();
        // A missing sequences player counts as not playing, so a wait for paused also ends once
        // the player is released.
        return mp != null && mp.isPlaying();
    }

    private static Fragment content(CoreActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.core_content);
    }

    private static View header(CoreActivity activity, int id) {
        // The id is looked up in the view of whatever fragment fills core_content, so the
        // sequences fragment must be the one shown.
        return content(activity).getView().findViewById(id);
    }

    private static RecyclerView list(CoreActivity activity) {
        Fragment f = content(activity);
        // Returns null while another fragment is shown or its view is not yet created, which lets
        // the waits keep polling instead of throwing.
        return f instanceof ImpulsiveSequencesFragment && f.getView() != null
                ? (RecyclerView) f.getView().findViewById(R.id.imp_seq_recycler_list) : null;
    }

    private static View rowAt(RecyclerView list, int position) {
        // A position with no laid-out holder gives null rather than a view.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder != null ? holder.itemView : null;
    }

    private static ImageView icon(RecyclerView list, int position) {
        return (ImageView) rowAt(list, position).findViewById(R.id.on_air_item_icon);
    }

    private static String rowText(RecyclerView list, int position) {
        return ((TextView) rowAt(list, position).findViewById(R.id.on_air_item_text)).getText().toString();
    }

    /** The On Air row showing this channel, or null. */
    private static View onAirRow(CoreActivity activity, String name) {
        Fragment f = content(activity);
        if (!(f instanceof OnAirFragment) || f.getView() == null) {
            return null;
        }
        RecyclerView list = (RecyclerView) f.getView().findViewById(R.id.on_air_list);
        // Only attached children are searched, so a channel scrolled out of view is reported as
        // absent; contentEquals compares the text without converting it to a String.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.on_air_item_text);
            if (text != null && name.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
