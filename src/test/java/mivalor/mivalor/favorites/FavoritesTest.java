/*
 * Exercises the Favourites section end to end. Each test signs in through Host, adds songs either
 * through App.getFavoritesManager() or straight to the server through RequestUtil, then opens the
 * section from the navigation bar. It checks what the pager's two RecyclerViews show, the action
 * bar menu, and what the server lists afterwards. The lists reload from the content provider
 * whenever the stored favourites change, so the helpers read the currently attached row views by
 * known view ids instead of holding on to them. settle is called before touching the lists, so
 * that input lands on adapters that will not be replaced. tap, idle and menu run the main looper
 * after each action so posted work and frame-locked click handlers finish.
 */
package mivalor.mivalor.favorites;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import mivalor.mivalor.App;
import mivalor.mivalor.Host;
import mivalor.mivalor.R;
import mivalor.mivalor.activities.CoreActivity;
import mivalor.mivalor.api.ConnectionCallback;
import mivalor.mivalor.api.RequestUtil;
import mivalor.mivalor.db.Tables;
import mivalor.mivalor.model.update.FavoriteSong;
import mivalor.mivalor.services.FavoritesManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Favourites section. Favourites are added as the player adds them
 * (FavoritesManager.addToFavorites with the playing channel), from the stand-in's seed: channels
 * 1 "Deep Pulse" and 2 "Chill Impulse", stage 11 "Impulse Stage".
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * Page indices of the pager; list() matches them against the tag suffix of the pager's child
     * fragments.
     */
    private static final int TRACKS = 0;
    private static final int MIXSHOW = 1;

    @Test
    public void tabsShowTracksAndMixshowsUnderTheirChannelNames() {
        CoreActivity activity = Host.launchSignedIn(false);
        // These songs are added both to the local store and to the server; song 1101 is on a stage
        // channel and so belongs to the other tab.
        addFromPlayer(101, "Luma Vale", "Night Drive", 1, "Deep Pulse", false);
        addFromPlayer(103, "Nora Kestrel", "Velvet Hours", 1, "Deep Pulse", false);
        addFromPlayer(1101, "Nora Kestrel", "Live at the Pier", 11, "Impulse Stage", true);
        // Saved on another device: only the server's list brings it here.
        addOnServerOnly(201, "Mira Sol", "Paper Boats", 2);

        FavoritesFragment favorites = openFavorites(activity);
        RecyclerView tracks = list(favorites, TRACKS);
        // Five rows on the tracks tab: a "Deep Pulse" header with two songs and a "Chill Impulse"
        // header with the server-only song.
        waitForRows(tracks, 5);
        // The two channel groups may appear in either order, so assertGroups accepts both orders.
        assertGroups(rows(tracks),
                Arrays.asList("# Deep Pulse", "Luma Vale / Night Drive", "Nora Kestrel / Velvet Hours"),
                Arrays.asList("# Chill Impulse", "Mira Sol / Paper Boats"));
        final ImageView cover = (ImageView) row(tracks, "Mira Sol").findViewById(R.id.favorites_item_cover);
        // Covers load asynchronously through the image loader, so the test waits for a drawable
        // rather than checking at once.
        Host.waitFor("the cover", () -> cover.getDrawable() != null);

        assertEquals(TRACKS, pager(favorites).getCurrentItem());
        // Switching tabs also sets the buttons' alpha: 1 for the active tab's button and less for
        // the other.
        tap(activity.findViewById(R.id.fav_mixshow_btn));
        Host.waitFor("the mixshow page", () -> pager(favorites).getCurrentItem() == MIXSHOW);
        assertEquals(1f, activity.findViewById(R.id.fav_mixshow_btn).getAlpha(), 0f);
        assertTrue(activity.findViewById(R.id.fav_tracks_btn).getAlpha() < 1f);
        RecyclerView mixshow = list(favorites, MIXSHOW);
        // Two rows: the "Impulse Stage" header and its one stage song.
        waitForRows(mixshow, 2);
        assertEquals(Arrays.asList("# Impulse Stage", "Nora Kestrel / Live at the Pier"), rows(mixshow));

        tap(activity.findViewById(R.id.fav_tracks_btn));
        Host.waitFor("the tracks page", () -> pager(favorites).getCurrentItem() == TRACKS);
    }

    @Test
    public void swipedRowIsRemovedByRemoveAndPutBackByCancel() {
        CoreActivity activity = Host.launchSignedIn(false);
        addFromPlayer(101, "Luma Vale", "Night Drive", 1, "Deep Pulse", false);
        addFromPlayer(103, "Nora Kestrel", "Velvet Hours", 1, "Deep Pulse", false);
        RecyclerView tracks = list(openFavorites(activity), TRACKS);
        waitForRows(tracks, 3);

        // A swiped row has no title view, which rows() reports as "(swiped)"; it takes the place
        // of the song's row.
        Host.swipeRight(tracks, row(tracks, "Nora Kestrel"));
        assertEquals(Arrays.asList("# Deep Pulse", "Luma Vale / Night Drive", "(swiped)"), rows(tracks));
        // Tapping the text area cancels the swipe. After 500 ms of frames the song's row is back
        // with translation 0 and alpha 1, so the restore animation has fully finished.
        tap(swipedRow(tracks).findViewById(R.id.text_container));
        Host.frames(tracks, 500);
        assertEquals(Arrays.asList("# Deep Pulse", "Luma Vale / Night Drive", "Nora Kestrel / Velvet Hours"), rows(tracks));
        View back = row(tracks, "Nora Kestrel");
        assertEquals(0f, back.getTranslationX(), 0f);
        assertEquals(1f, back.getAlpha(), 0f);

        Host.swipeRight(tracks, row(tracks, "Luma Vale"));
        // button1_container is the remove action. Removal also reaches the server, which
        // afterwards lists only 103.
        tap(swipedRow(tracks).findViewById(R.id.button1_container));
        Host.waitFor("the row to go", () -> rows(tracks).equals(
                Arrays.asList("# Deep Pulse", "Nora Kestrel / Velvet Hours")));
        assertEquals(Collections.singletonList(103), serverFavorites());
    }

    @Test
    public void removeTheServerRefusesShowsItsMessageAndKeepsTheRow() {
        CoreActivity activity = Host.launchSignedIn(false);
        addFromPlayer(101, "Luma Vale", "Night Drive", 1, "Deep Pulse", false);
        RecyclerView tracks = list(openFavorites(activity), TRACKS);
        waitForRows(tracks, 2);
        // With the server session ended but the cookie kept, the removal request gets a 401. The
        // app shows the server's message as a toast and keeps the row.
        endSessionOnServer();

        Host.swipeRight(tracks, row(tracks, "Luma Vale"));
        tap(swipedRow(tracks).findViewById(R.id.button1_container));
        Host.waitFor("the error toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Missing, unknown or expired token (401)", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("# Deep Pulse", "Luma Vale / Night Drive"), rows(tracks));
    }

    @Test
    public void longPressSelectsRowsAndBackLeavesSelectionBeforeTheScreen() {
        CoreActivity activity = Host.launchSignedIn(false);
        addFromPlayer(101, "Luma Vale", "Night Drive", 1, "Deep Pulse", false);
        addFromPlayer(201, "Mira Sol", "Paper Boats", 2, "Chill Impulse", false);
        FavoritesFragment favorites = openFavorites(activity);
        RecyclerView tracks = list(favorites, TRACKS);
        waitForRows(tracks, 4);
        // With no selection, the menu offers only Share.
        assertEquals(Collections.singletonList("Share"), menu(activity));

        // A long press starts selection: Delete joins the menu, the row is activated, and its
        // cover is swapped for on_air_item_icon.
        assertTrue(row(tracks, "Luma Vale").performLongClick());
        idle();
        assertEquals(Arrays.asList("Delete", "Share"), menu(activity));
        assertEquals(Collections.singletonList("Luma Vale"), selected(tracks));
        assertEquals(View.VISIBLE, row(tracks, "Luma Vale").findViewById(R.id.on_air_item_icon).getVisibility());
        assertEquals(View.GONE, row(tracks, "Luma Vale").findViewById(R.id.favorites_item_cover).getVisibility());

        // While selecting, a plain tap toggles a row: Mira Sol is added, then Luma Vale is
        // removed.
        tap(row(tracks, "Mira Sol"));
        assertEquals(Arrays.asList("Luma Vale", "Mira Sol"), sorted(selected(tracks)));
        tap(row(tracks, "Luma Vale"));
        assertEquals(Collections.singletonList("Mira Sol"), selected(tracks));
        assertTrue(highlighted(row(tracks, "Mira Sol")));
        assertFalse(highlighted(row(tracks, "Luma Vale")));

        // The first Back only ends the selection. The menu returns to Share, the covers return, a
        // tap no longer selects, and the activity stays open.
        activity.onBackPressed();
        idle();
        assertEquals(Collections.singletonList("Share"), menu(activity));
        assertEquals(Collections.<String>emptyList(), selected(tracks));
        assertEquals(View.VISIBLE, row(tracks, "Mira Sol").findViewById(R.id.favorites_item_cover).getVisibility());
        tap(row(tracks, "Luma Vale"));
        assertEquals(Collections.<String>emptyList(), selected(tracks));
        assertFalse(activity.isFinishing());

        // Switching tabs also ends the selection of the tab left.
        row(tracks, "Luma Vale").performLongClick();
        tap(activity.findViewById(R.id.fav_mixshow_btn));
        idle();
        assertEquals(Collections.singletonList("Share"), menu(activity));
        assertEquals(Collections.<String>emptyList(), selected(tracks));

        // With no selection left, Back leaves the screen and the activity finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deleteRemovesTheSelectedRowsOrTheWholeOpenTab() {
        CoreActivity activity = Host.launchSignedIn(false);
        addFromPlayer(101, "Luma Vale", "Night Drive", 1, "Deep Pulse", false);
        addFromPlayer(201, "Mira Sol", "Paper Boats", 2, "Chill Impulse", false);
        addFromPlayer(1101, "Nora Kestrel", "Live at the Pier", 11, "Impulse Stage", true);
        addFromPlayer(1102, "Tomas Reed", "Guest Mix One", 11, "Impulse Stage", true);
        FavoritesFragment favorites = openFavorites(activity);
        RecyclerView tracks = list(favorites, TRACKS);
        waitForRows(tracks, 4);

        // Deleting with "selected" removes only the long-pressed row, both locally and on the
        // server; the server then lists 101, 1101 and 1102 in its own order.
        row(tracks, "Mira Sol").performLongClick();
        idle();
        Dialog dialog = deleteDialog(activity);
        tap(dialog.findViewById(R.id.favorites_delete_selected));
        assertFalse(dialog.isShowing());
        Host.waitFor("the selected row to go", () -> rows(tracks).equals(
                Arrays.asList("# Deep Pulse", "Luma Vale / Night Drive")));
        assertEquals(Arrays.asList(101, 1101, 1102), serverFavorites());
        assertEquals(Collections.singletonList("Share"), menu(activity));

        // The delete rewrote the stored rows and replaced both adapters. Waiting for that first
        // means the long press below is not lost on an old adapter.
        settle(favorites);
        tap(activity.findViewById(R.id.fav_mixshow_btn));
        RecyclerView mixshow = list(favorites, MIXSHOW);
        waitForRows(mixshow, 3);
        // "Delete all" with a selection on the mixshow tab removes every row of that open tab,
        // both 1101 and 1102, and leaves the tracks tab as it was.
        row(mixshow, "Tomas Reed").performLongClick();
        idle();
        tap(deleteDialog(activity).findViewById(R.id.favorites_delete_all));
        Host.waitFor("the mixshow rows to go", () -> rows(mixshow).isEmpty());
        assertEquals(Collections.singletonList(101), serverFavorites());
        assertEquals(Arrays.asList("# Deep Pulse", "Luma Vale / Night Drive"), rows(tracks));
        assertEquals(Collections.singletonList("Share"), menu(activity));
    }

    @Test
    public void shareSendsTheOpenTabsSongsWithTheirCachedCovers() {
        CoreActivity activity = Host.launchSignedIn(false);
        addFromPlayer(101, "Luma Vale", "Night Drive", 1, "Deep Pulse", false);
        addFromPlayer(201, "Mira Sol", "Paper Boats", 2, "Chill Impulse", false);
        addFromPlayer(1101, "Nora Kestrel", "Live at the Pier", 11, "Impulse Stage", true);
        // The full-screen player showed this song's large cover, which put it in the disk cache.
        assertNotNull(App.getImageLoader().loadImageSync(cover(101, 600)));
        FavoritesFragment favorites = openFavorites(activity);
        waitForRows(list(favorites, TRACKS), 4);

        // Shared from the tracks tab, the text holds only that tab's songs: both track songs and
        // no stage song.
        Intent share = share(activity);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Luma Vale - Night Drive"));
        assertTrue(text, text.contains("Mira Sol - Paper Boats"));
        assertFalse(text, text.contains("Nora Kestrel"));
        // A copy of the cached cover, named after the cache file, that other apps can read.
        String copy = App.getImageLoader().getDiskCache().get(cover(101, 600)).getName() + ".jpg";
        List<String> names = new ArrayList<>();
        for (Uri uri : share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            assertTrue(uri.toString(), new File(uri.getPath()).length() > 0);
            names.add(uri.getLastPathSegment());
        }
        assertTrue(names.toString(), names.contains(copy));

        // Shared from the mixshow tab, the text holds the stage song and none of the track songs.
        tap(activity.findViewById(R.id.fav_mixshow_btn));
        waitForRows(list(favorites, MIXSHOW), 2);
        share = share(activity);
        text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Nora Kestrel - Live at the Pier"));
        assertFalse(text, text.contains("Luma Vale"));
    }

    @Test
    public void shareBeforeTheFirstLoadAndBackAfterARotationReachTheShownPages() {
        CoreActivity activity = Host.launchSignedIn(false);
        addFromPlayer(101, "Luma Vale", "Night Drive", 1, "Deep Pulse", false);
        // The lists' first load waits on the database the test holds: Share is tapped before it.
        synchronized (ReflectionHelpers.getField(RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient(Tables.FavoritesColumns.CONTENT_URI).getLocalContentProvider(), "mDB")) {
            tap(activity.findViewById(R.id.core_nav_favorites));
            Host.waitFor("the pages' menu", () -> menu(activity).contains("Share"));
            tapMenu(activity, R.id.action_share);
        }
        // Once the block ends, no chooser has been started: Share tapped before anything loaded
        // had nothing to send.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // Turned, the pager shows the pages the fragment manager kept: Back ends their selection.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
        // As in the recovery test, the shadow's controller recreates the activity. The favourites
        // fragment is then found again by tag in the new activity.
        CoreActivity rotated = (CoreActivity) controller.recreate().get();
        FavoritesFragment favorites = (FavoritesFragment) rotated.getSupportFragmentManager()
                .findFragmentByTag(FavoritesFragment.TAG);
        settle(favorites);
        RecyclerView tracks = list(favorites, TRACKS);
        waitForRows(tracks, 2);
        assertTrue(row(tracks, "Luma Vale").performLongClick());
        // Back right after a long press on the recreated screen clears the selection on the pages
        // it shows, and the activity stays open.
        rotated.onBackPressed();
        assertEquals(Collections.<String>emptyList(), selected(tracks));
        assertFalse(rotated.isFinishing());
    }

    /** A tap a test ends with leaves the click handlers' shared "one tap a frame" lock set for the next test. */
    @After
    public void letTheLastFrameRun() {
        idle();
    }

    // Helpers :------------------------------------------------------------------------------------

    private static String cover(int track, int size) {
        // For example, track 101 at size 600 gives the server root followed by
        // "/img/cover/101/600.png". The same URL is used when storing a favourite and when looking
        // it up in the disk cache, so both must be built here.
        return Host.server().root() + "/img/cover/" + track + "/" + size + ".png";
    }

    /** What the player does on a tap of the heart: the song, its channel's name and stage flag. */
    private static void addFromPlayer(int track, String singer, String song, int channel, String channelName,
                                      boolean stage) {
        // The song's fields are filled as the player fills them; the channel number is passed
        // separately to addToFavorites.
        final FavoriteSong favorite = new FavoriteSong();
        favorite.mId = track;
        favorite.mSinger = singer;
        favorite.mSong = song;
        favorite.mChannel = channelName;
        favorite.mIsStageChannel = stage;
        favorite.mCoverSmall = cover(track, 100);
        favorite.mCoverMedium = cover(track, 150);
        favorite.mCoverLarge = cover(track, 600);
        final AtomicBoolean done = new AtomicBoolean();
        // Only the done callback matters. An error leaves done false, so the wait below does not
        // succeed.
        App.getFavoritesManager().addToFavorites(favorite, channel, new FavoritesManager.OnFavoritesUpdateProgressNotifier() {
            @Override
            public void onStartUpdateFavorite() {
            }

            @Override
            public void onDoneUpdateFavorite(JsonObject responseEntity) {
                done.set(true);
            }

            @Override
            public void onErrorUpdateFavorite(String reason) {
            }
        });
        // The app stores it once the server has taken it, and tells the player it is done.
        Host.waitFor("favourite " + track, () -> storedLocally(track) && done.get());
    }

    private static boolean storedLocally(int track) {
        // Queries the provider by id and expects exactly one row, so a duplicate row also fails
        // the check. The cursor is closed in finally.
        android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Tables.FavoritesColumns.CONTENT_URI, null, "id=?", new String[]{"" + track}, null);
        try {
            return c.getCount() == 1;
        } finally {
            c.close();
        }
    }

    private static void addOnServerOnly(int track, String singer, String song, int channel) {
        // Goes to the server only, so only the app's fetch of the server list can bring this song
        // into the local lists; the answer must be "ok".
        assertEquals("ok", Host.answer(cb ->
                RequestUtil.Favorites.withTag("test").addToFavorites(song, singer, track, channel, cb)));
    }

    /** The session ends on the server (as after signing out on another device); the app keeps its cookie. */
    private static void endSessionOnServer() {
        assertEquals("ok", Host.answer(cb -> RequestUtil.Users.withTag("test").logout(cb)));
    }

    /** The track ids the server holds as the user's favourites, in the order it lists them. */
    private static List<Integer> serverFavorites() {
        // Reads the "id" of each object in the server's order, for example 101, 1101, 1102.
        JsonArray favorites = Host.list(cb -> RequestUtil.Favorites.withTag("test").getFavorites(cb));
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < favorites.size(); i++) {
            ids.add(favorites.get(i).getAsJsonObject().get("id").getAsInt());
        }
        return ids;
    }

    private static FavoritesFragment openFavorites(final CoreActivity activity) {
        // The wait also requires the pager to have two children, so both pages' views exist before
        // settle and list() look them up.
        tap(activity.findViewById(R.id.core_nav_favorites));
        Host.waitFor("the favourites screen", () ->
                activity.getSupportFragmentManager().findFragmentByTag(FavoritesFragment.TAG) instanceof FavoritesFragment
                        && pager((FavoritesFragment) activity.getSupportFragmentManager()
                        .findFragmentByTag(FavoritesFragment.TAG)).getChildCount() == 2);
        FavoritesFragment favorites =
                (FavoritesFragment) activity.getSupportFragmentManager().findFragmentByTag(FavoritesFragment.TAG);
        settle(favorites);
        return favorites;
    }

    /**
     * Each time the stored favourites change, both lists reload and get new adapters, which drops a
     * swipe or selection on the old ones; opening the screen asks the server three times (the screen
     * and each tab) and each answer writes the rows again. This waits until the app's requests are
     * done, then for both lists to reload once more after a last change notice: a user's touch after
     * it lands on the lists that stay.
     */
    private static void settle(FavoritesFragment favorites) {
        // Draining first means no late answer from the app rewrites the rows after the reload
        // observed below.
        drainRequests();
        final RecyclerView[] lists = {list(favorites, TRACKS), list(favorites, MIXSHOW)};
        final RecyclerView.Adapter<?>[] before = new RecyclerView.Adapter<?>[2];
        final AtomicBoolean noticed = new AtomicBoolean();
        // Registered after the lists' cursors, so it runs after their loaders have restarted.
        ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                // Stores the adapters current at the notice; the wait below requires both lists to
                // show a different adapter, proving each reloaded after this notice.
                before[0] = lists[0].getAdapter();
                before[1] = lists[1].getAdapter();
                noticed.set(true);
            }
        };
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.registerContentObserver(Tables.FavoritesColumns.CONTENT_URI, true, observer);
        // Sends a change notice even though nothing changed, so the final reload happens at a
        // known moment.
        resolver.notifyChange(Tables.FavoritesColumns.CONTENT_URI, null);
        Host.waitFor("the lists to reload", () -> noticed.get()
                && lists[0].getAdapter() != before[0] && lists[1].getAdapter() != before[1]);
        // The observer is removed so it does not outlive this call, and the idle lets the reload's
        // last frame run.
        resolver.unregisterContentObserver(observer);
        idle();
    }

    /**
     * Returns once every request the app has queued is answered: the app's pool runs two requests
     * at a time in order, so two of ours running together means all before them are done.
     */
    private static void drainRequests() {
        // Each callback waits up to 10 s at a two-party barrier, and both add 1 to done when they
        // meet. If a wait fails, that callback adds 100: one timeout gives 100 and the other's
        // broken barrier 200, so the wait ends and the assert fails.
        final CyclicBarrier together = new CyclicBarrier(2);
        final AtomicInteger done = new AtomicInteger();
        for (int i = 0; i < 2; i++) {
            RequestUtil.Favorites.withTag("test").getFavorites(new ConnectionCallback<JsonArray>() {
                @Override
                public void success(JsonArray object) {
                    meet();
                }

                @Override
                public void error(String error) {
                    meet();
                }

                private void meet() {
                    try {
                        together.await(10, TimeUnit.SECONDS);
                        done.incrementAndGet();
                    } catch (Exception e) {
                        done.addAndGet(100);
                    }
                }
            });
        }
        Host.waitFor("the app's requests", () -> done.get() >= 2);
        assertEquals("two requests ran together", 2, done.get());
    }

    /**
     * The pager is looked up in the fragment's own view, so the fragment must already have created
     * it.
     */
    private static android.support.v4.view.ViewPager pager(FavoritesFragment favorites) {
        return (android.support.v4.view.ViewPager) favorites.getView().findViewById(R.id.fav_fragment_pager);
    }

    /** The list of a page: the pager's fragments are tagged with their page index. */
    private static RecyclerView list(FavoritesFragment favorites, int page) {
        // Page fragments are found by their tag ending in ":" and the page index; null entries in
        // the list are skipped.
        for (android.support.v4.app.Fragment f : favorites.getChildFragmentManager().getFragments()) {
            if (f != null && f.getTag().endsWith(":" + page)) {
                return (RecyclerView) f.getView().findViewById(R.id.fav_list);
            }
        }
        throw new AssertionError("no page " + page);
    }

    private static void waitForRows(final RecyclerView list, final int count) {
        Host.waitFor(count + " rows", () -> rows(list).size() == count);
    }

    /** What each row shows, top to bottom: "# channel" headers, "singer / song" rows, "(swiped)". */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Only attached children are read, so rows scrolled out of view are not listed. Each row
        // is classified by which view ids it contains.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView header = (TextView) row.findViewById(R.id.fav_item_title);
            TextView singer = (TextView) row.findViewById(R.id.on_air_item_text_title);
            if (header != null) {
                rows.add("# " + header.getText());
            } else if (singer != null) {
                rows.add(singer.getText() + " / "
                        + ((TextView) row.findViewById(R.id.on_air_item_text_subtitle)).getText());
            } else {
                rows.add("(swiped)");
            }
        }
        return rows;
    }

    /** Groups may come in either order; each keeps its header first and its rows in order. */
    private static void assertGroups(List<String> rows, List<String> first, List<String> second) {
        // Builds both orders of the two groups; the rows must equal one of them exactly.
        List<String> ab = new ArrayList<>(first);
        ab.addAll(second);
        List<String> ba = new ArrayList<>(second);
        ba.addAll(first);
        assertTrue(rows.toString(), rows.equals(ab) || rows.equals(ba));
    }

    /** The tappable part of the row whose singer is given. */
    private static View row(RecyclerView list, String singer) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.on_air_item_text_title);
            if (text != null && singer.equals(text.getText().toString())) {
                // Returns the first row with that singer. The container is returned rather than
                // the whole row view, since the row's click handling is set on it.
                return list.getChildAt(i).findViewById(R.id.on_air_item_container);
            }
        }
        throw new AssertionError("no row of " + singer + " in " + rows(list));
    }

    /** Whether the row shows the selection highlight. */
    private static boolean highlighted(View row) {
        // getCurrent picks the drawable for the parent's current state, and only a ColorDrawable
        // in the selection colour counts as highlighted.
        Drawable shown = ((View) row.getParent()).getBackground().getCurrent();
        return shown instanceof ColorDrawable && ((ColorDrawable) shown).getColor()
                == row.getResources().getColor(R.color.favorites_selected_background);
    }

    private static View swipedRow(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // The first child with button1_container is taken as the swiped row.
            if (list.getChildAt(i).findViewById(R.id.button1_container) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no swiped row in " + rows(list));
    }

    /** Singers of the rows shown as selected (activated, checkbox ticked). */
    private static List<String> selected(RecyclerView list) {
        List<String> singers = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView singer = (TextView) row.findViewById(R.id.on_air_item_text_title);
            // Selection is read from the row's activated state; header rows have no title and are
            // skipped.
            if (singer != null && row.isActivated()) {
                singers.add(singer.getText().toString());
            }
        }
        return singers;
    }

    private static List<String> sorted(List<String> list) {
        // Sorts in place and returns the same list.
        Collections.sort(list);
        return list;
    }

    /** A tap; the app's click handlers take one tap a frame, so the frame is let run. */
    private static void tap(View view) {
        // performClick returns false when there is no click listener, so the assert catches a tap
        // on the wrong view.
        assertTrue(view.performClick());
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The titles of the action bar's menu items. */
    private static List<String> menu(CoreActivity activity) {
        // Idling first applies any pending menu rebuild; only visible items are listed.
        idle();
        Menu menu = shadowOf(activity).getOptionsMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
        }
        return titles;
    }

    /** Taps an action bar item, as the action bar does (the menu dispatches it to the fragments). */
    private static void tapMenu(CoreActivity activity, int id) {
        idle();
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull("no menu item " + id, menu.findItem(id));
        // performIdentifierAction dispatches the item as a tap would, reaching the fragments' menu
        // handlers.
        menu.performIdentifierAction(id, 0);
        idle();
    }

    private static Dialog deleteDialog(CoreActivity activity) {
        // Delete opens a dialog, taken as the newest dialog shown, which must be showing.
        tapMenu(activity, R.id.action_delete);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    /** Taps Share and returns the intent the chooser offers. */
    private static Intent share(CoreActivity activity) {
        tapMenu(activity, R.id.action_share);
        // getNextStartedActivity consumes the started chooser, so a later call to share waits for
        // a new one. The share intent is read from the chooser's EXTRA_INTENT.
        Host.waitFor("the chooser", () ->
                shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
