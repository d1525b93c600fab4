/*
 * Drives the On Air section end to end under Robolectric. Each test signs a user in through Host
 * and waits until the channel RecyclerView holds its four rows. It then taps, swipes or clicks
 * rows and checks the player controller, the info fragment, the server's sequences and the app's
 * content-provider tables. The fields activity and list are shared state: waitForList reassigns
 * list on each poll, so row, tap and swipe read the list currently on screen and are only
 * meaningful after waitForList has passed. Server-side changes are made or read through
 * RequestUtil with the tag "test", and the main looper is advanced by hand wherever a click posts
 * work.
 */
package mivalor.mivalor.onair;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import mivalor.mivalor.App;
import mivalor.mivalor.Host;
import mivalor.mivalor.R;
import mivalor.mivalor.activities.CoreActivity;
import mivalor.mivalor.api.RequestUtil;
import mivalor.mivalor.custom.CursorRecyclerAdapter;
import mivalor.mivalor.db.Tables;
import mivalor.mivalor.playerservice.PlayerController;
import mivalor.mivalor.userinfo.WebViewActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The On Air section of a signed-in user, from the app's start: the channel list, playing a
 * channel, its info screen, and adding to and removing from sequences by swiping a row.
 */
@RunWith(RobolectricTestRunner.class)
public class OnAirTest {

    /**
     * Reassigned by every launch and by recreate, so content, row and the other helpers read the
     * activity that is live at that moment.
     */
    private CoreActivity activity;
    /**
     * Set only inside waitForList; after navigating away it points at a detached list until
     * waitForList runs again.
     */
    private RecyclerView list;

    @Test
    public void channelListShowsTheServersChannelsInOrderWithLogosAndTheSequenceMarker() {
        // A free account whose sequences get channel 3 from the server side before launch, so the
        // app must pick up the in-sequence state while syncing on start.
        Host.register(false);
        sequenceOnAnotherDevice(3, true);
        activity = Host.launch();
        waitForList();

        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.on_air_item_text)).getText().toString());
        }
        // The list's string form is compared, so both the order of the rows and the exact names
        // must match.
        assertEquals("[Deep Pulse, Chill Impulse, Tech Current, Morning Lift]", names.toString());
        // on_air_add_button doubles as the in-sequence marker: VISIBLE for the channel added
        // before launch, INVISIBLE (still taking its space) for one that is not in sequences.
        assertEquals(View.VISIBLE, row("Tech Current").itemView.findViewById(R.id.on_air_add_button).getVisibility());
        assertEquals(View.INVISIBLE, row("Deep Pulse").itemView.findViewById(R.id.on_air_add_button).getVisibility());
        final ImageView logo = (ImageView) row("Deep Pulse").itemView.findViewById(R.id.on_air_item_icon);
        // Logos arrive asynchronously through the image loader, so the drawable is polled rather
        // than asserted once.
        Host.waitFor("the logo", () -> logo.getDrawable() != null);
        assertEquals(activity.getString(R.string.title_on_air), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void aRowReboundToAChannelWithAnOlderImageShowsThePlaceholderNotTheLastLogo() {
        start(false);
        ChannelsCursorAdapter.BaseOnAirViewHolder holder = row("Deep Pulse");
        final ImageView logo = (ImageView) holder.itemView.findViewById(R.id.on_air_item_icon);
        Host.waitFor("the logo", () -> logo.getDrawable() != null);
        // The stand-in serves new images only, so the older kind comes as a row of the cursor.
        MatrixCursor older = new MatrixCursor(new String[]{"id", "name", "img", "position",
                "description", "play_url", "in_is", "color", "alias"});
        // The columns and values follow what the adapter reads from a channel row; the image path
        // is relative, unlike the ones the server sends.
        older.addRow(new Object[]{9, "Old Wave", "/logo/9.png", 5, "", "", 0, "#000000", "old-wave"});
        // A new MatrixCursor sits before its first row, so without moveToFirst the bind would read
        // from an invalid position.
        older.moveToFirst();
        ((ChannelsCursorAdapter) list.getAdapter()).onBindViewHolder(holder, older);
        // The recycled ImageView must not keep the Deep Pulse logo it showed a moment ago; null
        // means the old drawable was cleared and nothing was set in its place.
        assertNull(logo.getDrawable());
    }

    @Test
    public void tapPlaysTheChannelAndOpensItsInfoThenTapsInTheListPauseAndResume() {
        start(false);
        tap("Chill Impulse");
        // Playback and the switch to the info fragment settle at different times, so each gets its
        // own wait.
        Host.waitFor("the channel playing", () -> App.getPlayerController().isPlaying());
        assertEquals("Chill Impulse", App.getPlayerController().getSelectedChannel().mName);
        Host.waitFor("the info screen", () -> content() instanceof OnAirInfoFragment && content().getView() != null);
        assertEquals("Chill Impulse", text(content().getView(), R.id.on_air_info_title));
        // The player inside core_player shows the same channel name as the info screen.
        assertEquals("Chill Impulse", text(activity.findViewById(R.id.core_player), R.id.player_title));

        // Back returns to the list fragment, whose rows must be looked up again through
        // waitForList.
        activity.onBackPressed();
        waitForList();
        // While a channel plays, the action bar carries that channel's name instead of the section
        // title.
        assertEquals("Chill Impulse", activity.getSupportActionBar().getTitle());
        // impulse_view marks the playing row and is GONE on a paused one, as the following steps
        // check.
        assertEquals(View.VISIBLE, row("Chill Impulse").itemView.findViewById(R.id.impulse_view).getVisibility());

        // A tap on the row that is already playing pauses it and does not open the info screen
        // again, so the content stays OnAirFragment.
        tap("Chill Impulse");
        Host.waitFor("the channel paused", () -> !App.getPlayerController().isPlaying());
        assertTrue(content() instanceof OnAirFragment);
        assertEquals(View.GONE, row("Chill Impulse").itemView.findViewById(R.id.impulse_view).getVisibility());

        // A third tap resumes the same selected channel instead of starting another.
        tap("Chill Impulse");
        Host.waitFor("the channel playing again", () -> App.getPlayerController().isPlaying());
        assertEquals("Chill Impulse", App.getPlayerController().getSelectedChannel().mName);
        assertEquals(View.VISIBLE, row("Chill Impulse").itemView.findViewById(R.id.impulse_view).getVisibility());
    }

    @Test
    public void arrowOpensTheChannelInfoWithItsPagesWhichRefreshWhenTheSongEnds() {
        start(false);
        // button2_container is the row's arrow: it opens the info screen without starting
        // playback, which the check on isPlaying further down confirms.
        row("Tech Current").itemView.findViewById(R.id.button2_container).performClick();
        Host.waitFor("the info screen", () -> content() instanceof OnAirInfoFragment && content().getView() != null);
        View info = content().getView();
        TextView title = (TextView) info.findViewById(R.id.on_air_info_title);
        TextView description = (TextView) info.findViewById(R.id.on_air_info_description);
        assertEquals("Tech Current", title.getText().toString());
        assertEquals("Techno with a steady hand on the kick.", description.getText().toString());
        // The title, the description and, later, the first last-played time are all expected in
        // the same channel colour.
        assertEquals(Color.parseColor("#E53935"), title.getCurrentTextColor());
        assertEquals(Color.parseColor("#E53935"), description.getCurrentTextColor());
        final ImageView logo = (ImageView) info.findViewById(R.id.on_air_info_img);
        Host.waitFor("the logo", () -> logo.getDrawable() != null);
        assertFalse(App.getPlayerController().isPlaying());

        final ViewPager pager = (ViewPager) info.findViewById(R.id.on_air_info_pager);
        Host.waitFor("the last played page", () -> page(OnAirLastPlayedFragment.class) != null);
        final ListView lastPlayed = (ListView) page(OnAirLastPlayedFragment.class).getView().findViewById(R.id.on_air_child_list);
        // getCount is the adapter's five entries; getChildCount only turns positive once the
        // ListView has laid out rows, which needs a wait of its own.
        assertEquals(5, lastPlayed.getCount());
        Host.waitFor("the last played rows", () -> lastPlayed.getChildCount() > 0);
        assertEquals(Color.parseColor("#E53935"),
                ((TextView) lastPlayed.getChildAt(0).findViewById(R.id.last_played_time)).getCurrentTextColor());

        // The two tab buttons switch the ViewPager, weekly top to page 1 and last played to page
        // 0; idle runs the posted page change before the item is read.
        info.findViewById(R.id.on_air_info_weekly_top).performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        Host.waitFor("the weekly top page", () -> page(OnAirWeeklyTopFragment.class) != null);
        final ListView weeklyTop = (ListView) page(OnAirWeeklyTopFragment.class).getView().findViewById(R.id.on_air_child_list);
        assertEquals(5, weeklyTop.getCount());
        Host.waitFor("the weekly top rows", () -> weeklyTop.getChildCount() > 0);
        // Weekly top positions are shown counting from 1.
        assertEquals("1", text(weeklyTop.getChildAt(0), R.id.weekly_top_position));

        info.findViewById(R.id.on_air_info_last_played).performClick();
        idle();
        assertEquals(0, pager.getCurrentItem());

        // Time passes: once the playing song (at most 260 s here) has ended, the screen asks again
        // and shows a new last played page.
        final Fragment before = page(OnAirLastPlayedFragment.class);
        // A one-element array, so the lambda can keep a running count of simulated seconds.
        final long[] passed = {0};
        Host.waitFor("the refreshed last played page", () -> {
            Fragment now = page(OnAirLastPlayedFragment.class);
            // A refresh is detected as a different fragment instance, not as changed rows in the
            // same one.
            if (now != null && now != before) {
                return true;
            }
            // Fails once 600 simulated seconds have passed without a new page; at 5 s a step a 260
            // s song needs at most 52 steps.
            assertTrue("no refresh after " + passed[0] + " s", passed[0] < 600);
            // Advances the main looper's clock, so delayed work such as the screen's next request
            // becomes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            passed[0] += 5;
            return false;
        });
    }

    /** A live stream's song has no time left: the info screen asks again seconds later, not at once. */
    @Test
    public void infoScreenAsksAgainSecondsLaterForASongWithNoTimeLeft() {
        start(false);
        AtomicInteger asked = new AtomicInteger();
        // Only station_data requests tagged OnAirInfoFragment.TAG are changed, so other requests
        // to that endpoint pass untouched; duration 0 with current_pos 30 makes a song with no
        // time left.
        Interceptor live = chain -> {
            Response answer = chain.proceed(chain.request());
            if (!chain.request().urlString().contains("station_data") || !OnAirInfoFragment.TAG.equals(chain.request().tag())) {
                return answer;
            }
            asked.incrementAndGet();
            // A response body can be read only once, so the answer is rebuilt from the parsed JSON
            // with the original content type.
            JsonObject song = new JsonParser().parse(answer.body().string()).getAsJsonObject();
            song.addProperty("duration", 0);
            song.addProperty("current_pos", 30);
            return answer.newBuilder().body(ResponseBody.create(answer.body().contentType(), song.toString())).build();
        };
        App.getHttpClient().interceptors().add(live);
        try {
            row("Tech Current").itemView.findViewById(R.id.button2_container).performClick();
            // A real second of wall-clock time; a second request inside it would mean the screen
            // asked again at once.
            long second = System.currentTimeMillis() + 1000;
            Host.waitFor("a second", () -> System.currentTimeMillis() > second);
            assertEquals(1, asked.get());
        } finally {
            // The interceptor sits on the app-wide HTTP client, so it is removed in finally even
            // when an assertion fails.
            App.getHttpClient().interceptors().remove(live);
        }
    }

    @Test
    public void infoPlayButtonPausesAndResumesTheChannelTappedInTheList() {
        start(false);
        tap("Morning Lift");
        Host.waitFor("the channel playing", () -> App.getPlayerController().isPlaying());
        Host.waitFor("the info screen", () -> content() instanceof OnAirInfoFragment && content().getView() != null);
        final ImageView play = (ImageView) content().getView().findViewById(R.id.on_air_info_play);
        // The resource id is read through the drawable's shadow: playpause_icon_copy while
        // playing, pause_icon_copy_2 while paused.
        assertEquals(R.drawable.playpause_icon_copy, shadowOf(play.getDrawable()).getCreatedFromResId());

        play.performClick();
        Host.waitFor("the channel paused", () -> !App.getPlayerController().isPlaying());
        // Pausing keeps the selected channel, so the next click resumes Morning Lift.
        assertEquals("Morning Lift", App.getPlayerController().getSelectedChannel().mName);
        Host.waitFor("the play icon", () ->
                shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.pause_icon_copy_2);

        play.performClick();
        Host.waitFor("the channel playing again", () -> App.getPlayerController().isPlaying());
        assertEquals("Morning Lift", App.getPlayerController().getSelectedChannel().mName);
        Host.waitFor("the pause icon", () ->
                shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.playpause_icon_copy);
    }

    @Test
    public void infoScreenRecreatedByTheSystemComesBackAndItsPlayButtonPlaysTheChannel() {
        Host.register(false);
        // Built from the package's launch intent instead of Host.launch so the ActivityController
        // is kept for recreate.
        ActivityController<CoreActivity> app = Robolectric.buildActivity(CoreActivity.class, RuntimeEnvironment
                .getApplication().getPackageManager().getLaunchIntentForPackage("mivalor.mivalor")).setup();
        activity = app.get();
        waitForList();
        row("Tech Current").itemView.findViewById(R.id.button2_container).performClick();
        Host.waitFor("the info screen", () -> content() instanceof OnAirInfoFragment && content().getView() != null);
        Host.waitFor("the last played page", () -> page(OnAirLastPlayedFragment.class) != null);
        // The screen rotates: the system recreates the activity and its fragments.
        activity = app.recreate().get();
        Host.waitFor("the info screen again", () -> content() instanceof OnAirInfoFragment && content().getView() != null);
        assertEquals("Tech Current", text(content().getView(), R.id.on_air_info_title));
        content().getView().findViewById(R.id.on_air_info_play).performClick();
        Host.waitFor("the channel playing", () -> App.getPlayerController().isPlaying());
        assertEquals("Tech Current", App.getPlayerController().getSelectedChannel().mName);
        // The play button of the restored fragment plays the channel as an On Air channel, not as
        // a sequence.
        assertEquals(PlayerController.ChannelType.ON_AIR, App.getPlayerController().getCurrentChannelType());
    }

    @Test
    public void proUserAddsASwipedChannelToSequencesAndRemovesIt() {
        // A pro account, for whom the swiped action changes sequences instead of offering the
        // upgrade.
        start(true);
        swipe("Deep Pulse");
        // For a channel not yet in sequences the swiped row offers list_item_add, and
        // button1_container carries it out.
        assertEquals(activity.getString(R.string.list_item_add), text(row("Deep Pulse").itemView, R.id.on_air_add_text));
        row("Deep Pulse").itemView.findViewById(R.id.button1_container).performClick();
        // The server is read through a fresh GET, independent of the app's tables.
        Host.waitFor("the channel in sequences on the server", () -> serverSequences().contains("Deep Pulse"));
        Host.waitFor("the in-sequence marker", () -> row("Deep Pulse").itemView
                .findViewById(R.id.on_air_add_button).getVisibility() == View.VISIBLE);
        // After the action the row slides back to rest.
        assertAtRest("Deep Pulse");

        // The Sequences section lists only Deep Pulse.
        assertEquals("[Deep Pulse]", sequencesSection());

        // Returning through the nav button replaces the list, so waitForList runs before the next
        // swipe.
        activity.findViewById(R.id.core_nav_on_air).performClick();
        waitForList();
        swipe("Deep Pulse");
        // Now that the channel is in sequences, the same slot offers removal.
        assertEquals(activity.getString(R.string.list_item_delete_from_is), text(row("Deep Pulse").itemView, R.id.on_air_add_text));
        row("Deep Pulse").itemView.findViewById(R.id.button1_container).performClick();
        // The row's marker must follow the server's removal.
        Host.waitFor("the channel out of sequences on the server", () -> !serverSequences().contains("Deep Pulse"));
        Host.waitFor("the marker gone", () -> row("Deep Pulse").itemView
                .findViewById(R.id.on_air_add_button).getVisibility() == View.INVISIBLE);
        assertEquals("[]", sequencesSection());
    }

    @Test
    public void changesTheServerConfirmsLaterReachTheAppsTablesForTheirChannel() {
        // A pro account with channels 1 and 3 already in its sequences before launch.
        Host.register(true);
        sequenceOnAnotherDevice(1, true);
        sequenceOnAnotherDevice(3, true);
        activity = Host.launch();
        waitForList();
        Host.waitFor("the in-sequence marker", () -> row("Deep Pulse").itemView
                .findViewById(R.id.on_air_add_button).getVisibility() == View.VISIBLE);
        // Another row is swiped before the server answers.
        swipe("Tech Current");
        // The removal click of Tech Current and the swipe of another row both happen while the
        // test holds the server object's monitor.
        synchronized (Host.server()) {
            row("Tech Current").itemView.findViewById(R.id.button1_container).performClick();
            swipe("Morning Lift");
        }
        // id 3 is Tech Current; its local row must lose in_is even though another row's swiped
        // state changed in the meantime.
        Host.waitFor("the channel out of sequences here", () -> rows(Tables.ChannelsColumns.CONTENT_URI, "id=3 AND in_is=1") == 0);

        // The user leaves On Air before the server answers.
        swipe("Deep Pulse");
        synchronized (Host.server()) {
            // The click and the switch to Favorites happen under the same monitor, so On Air is
            // left right after the removal is sent.
            row("Deep Pulse").itemView.findViewById(R.id.button1_container).performClick();
            activity.findViewById(R.id.core_nav_favorites).performClick();
            idle();
        }
        // id 1 is Deep Pulse; its in_is flag in the channels table must still be cleared after On
        // Air was left.
        Host.waitFor("the channel out of sequences here", () -> rows(Tables.ChannelsColumns.CONTENT_URI, "id=1 AND in_is=1") == 0);

        activity.findViewById(R.id.core_nav_on_air).performClick();
        waitForList();
        swipe("Chill Impulse");
        synchronized (Host.server()) {
            // The same departure, this time for an addition, which must reach the sequences table
            // rather than the channels table.
            row("Chill Impulse").itemView.findViewById(R.id.button1_container).performClick();
            activity.findViewById(R.id.core_nav_favorites).performClick();
            idle();
        }
        // Exactly one sequences row for id 2, so the addition is stored once.
        Host.waitFor("the channel in sequences here", () -> rows(Tables.SequencesColumns.CONTENT_URI, "id=2") == 1);
    }

    @Test
    public void freeUserGetsTheUpgradeDialogAndCancelPutsTheSwipedRowBack() {
        start(false);
        swipe("Chill Impulse");
        // A tap on text_container closes the swiped row without acting; the holder returns to the
        // default view type.
        row("Chill Impulse").itemView.findViewById(R.id.text_container).performClick();
        idle();
        assertTrue(row("Chill Impulse") instanceof ChannelsCursorAdapter.OnAirViewHolderDefault);
        assertAtRest("Chill Impulse");

        swipe("Chill Impulse");
        row("Chill Impulse").itemView.findViewById(R.id.button1_container).performClick();
        idle();
        // The upgrade dialog is a child fragment of the current content, looked up by its tag.
        OnAirUpgradeFragment dialog = upgradeDialog();
        assertNotNull(dialog);
        dialog.getView().findViewById(R.id.on_air_upgrade_cancel).performClick();
        idle();
        assertNull(upgradeDialog());

        swipe("Chill Impulse");
        row("Chill Impulse").itemView.findViewById(R.id.button1_container).performClick();
        idle();
        // The process button starts WebViewActivity for a result with its REQUEST_CODE and closes
        // the dialog.
        upgradeDialog().getView().findViewById(R.id.on_air_upgrade_process).performClick();
        idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WebViewActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(WebViewActivity.REQUEST_CODE, started.requestCode);
        assertNull(upgradeDialog());
        // Nothing was added on the server by any of the three swipes.
        assertEquals("[]", serverSequences());
    }

    @Test
    public void serverErrorOnRemoveIsShownAsAToast() {
        // A pro account with channel 2 in its sequences on the server before launch.
        Host.register(true);
        sequenceOnAnotherDevice(2, true);
        activity = Host.launch();
        waitForList();
        Host.waitFor("the in-sequence marker", () -> row("Chill Impulse").itemView
                .findViewById(R.id.on_air_add_button).getVisibility() == View.VISIBLE);
        // Channel 2 is removed on the server after the app has shown its marker, so the app still
        // offers removal and its request meets a channel that is already gone.
        sequenceOnAnotherDevice(2, false);

        swipe("Chill Impulse");
        row("Chill Impulse").itemView.findViewById(R.id.button1_container).performClick();
        // The toast arrives only after the request is answered, so it is polled.
        Host.waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("This channel is not in your sequences", ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers ----

    private void start(boolean pro) {
        // Launches a signed-in account, pro or free, and waits until the list shows its rows.
        activity = Host.launchSignedIn(pro);
        waitForList();
    }

    private void waitForList() {
        // Polls until on_air_list exists with exactly four children, the channel count all these
        // tests expect.
        Host.waitFor("the channel rows", () -> {
            list = (RecyclerView) activity.findViewById(R.id.on_air_list);
            return list != null && list.getChildCount() == 4;
        });
    }

    private Fragment content() {
        // The fragment in core_content: the channel list, the info screen, or another section.
        return activity.getSupportFragmentManager().findFragmentById(R.id.core_content);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private ChannelsCursorAdapter.BaseOnAirViewHolder row(String name) {
        // Matches the bound channel's name among the children laid out now; holders with no
        // channel are skipped and a name not found fails the test.
        for (int i = 0; i < list.getChildCount(); i++) {
            ChannelsCursorAdapter.BaseOnAirViewHolder holder =
                    (ChannelsCursorAdapter.BaseOnAirViewHolder) list.getChildViewHolder(list.getChildAt(i));
            if (holder.channel != null && name.equals(holder.channel.mName)) {
                return holder;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private void tap(String name) {
        // on_air_item_container is the row's main area; idle runs the work the click posts.
        row(name).itemView.findViewById(R.id.on_air_item_container).performClick();
        idle();
    }

    /**
     * A finger swipe across the row. A reload of the list (the sync on opening it) puts every row
     * back, as it would under a user's finger; then the row is swiped again.
     */
    private void swipe(final String name) {
        // Each failed check swipes once more, so a list reload that resets the row between tries
        // is absorbed.
        Host.waitFor("the swiped row", () -> {
            if (row(name) instanceof ChannelsCursorAdapter.OnAirViewHolderSwiped) {
                return true;
            }
            Host.swipeRight(list, row(name).itemView.findViewById(R.id.on_air_item_container));
            return false;
        });
    }

    /** The row's content is back at rest: not moved aside, not faded. */
    private void assertAtRest(String name) {
        // Frames run for 500 ms so the slide-back animation can finish before translation and
        // alpha are read.
        Host.frames(list, 500);
        View content = row(name).itemView.findViewById(R.id.on_air_item_container);
        assertEquals(0f, content.getTranslationX(), 0f);
        assertEquals(1f, content.getAlpha(), 0f);
    }

    private OnAirUpgradeFragment upgradeDialog() {
        // Null when the dialog is not shown or has been dismissed.
        return (OnAirUpgradeFragment) content().getChildFragmentManager().findFragmentByTag(OnAirUpgradeFragment.TAG);
    }

    /** The info screen's page of that kind the user sees. */
    private Fragment page(Class<? extends Fragment> kind) {
        // A null list of fragments is treated as no pages; the ViewPager can keep neighbouring
        // pages added, so a page also has to be added and have a view.
        List<Fragment> pages = content().getChildFragmentManager().getFragments();
        for (Fragment page : pages != null ? pages : new ArrayList<Fragment>()) {
            if (kind.isInstance(page) && page.isAdded() && page.getView() != null) {
                return page;
            }
        }
        return null;
    }

    /** Opens the Sequences section and reads the names in its list once its table has loaded. */
    private String sequencesSection() {
        // Switching sections through the nav button replaces the content fragment.
        activity.findViewById(R.id.core_nav_sequences).performClick();
        final AtomicReference<RecyclerView> seqList = new AtomicReference<>();
        Host.waitFor("the sequences list", () -> {
            seqList.set((RecyclerView) activity.findViewById(R.id.imp_seq_recycler_list));
            // Waits until the adapter has a cursor and each of its items has a child view, so the
            // names cover the whole table.
            return seqList.get() != null && seqList.get().getAdapter() != null
                    && ((CursorRecyclerAdapter) seqList.get().getAdapter()).getCursor() != null
                    && seqList.get().getChildCount() == seqList.get().getAdapter().getItemCount();
        });
        List<String> names = new ArrayList<>();
        for (int i = 0; i < seqList.get().getChildCount(); i++) {
            names.add(text(seqList.get().getChildAt(i), R.id.on_air_item_text));
        }
        return names.toString();
    }

    /** The names of the signed-in user's sequences, as the server answers GET sequences. */
    private static String serverSequences() {
        // Each entry's name field is collected, in the order the server returns them.
        JsonArray sequences = Host.list(cb -> RequestUtil.ImpulsiveSequences.withTag("test").getSequences(cb));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < sequences.size(); i++) {
            names.add(sequences.get(i).getAsJsonObject().get("name").getAsString());
        }
        return names.toString();
    }

    /** The signed-in user adds or removes a channel from another device. */
    private static void sequenceOnAnotherDevice(int channel, boolean add) {
        // The server answers "ok" on success; any other answer fails the test here.
        assertEquals("ok", Host.answer(cb -> {
            if (add) {
                RequestUtil.ImpulsiveSequences.withTag("test").addToSequences(channel, 1, cb);
            } else {
                RequestUtil.ImpulsiveSequences.withTag("test").removeFromSequences(channel, cb);
            }
        }));
    }

    private static int rows(Uri table, String where) {
        // Counts rows through the app's content resolver with a raw where clause.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(table, null, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private static void idle() {
        // Runs everything already queued on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
