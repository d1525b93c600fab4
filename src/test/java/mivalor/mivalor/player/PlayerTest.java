/*
 * Exercises the player end to end under Robolectric: a signed-in user taps an On Air row, and the
 * tests read the views inside core_player, the PlayerController, the PlayerService's media
 * players, the playback notification, the tracker's screen hits and the server's favourites and
 * sequences. Time is driven by advancing the main looper's clock, often ten seconds at a time,
 * which makes the station_data polls due. HTTP answers are changed by OkHttp interceptors on the
 * app's client, added through intercept and removed on close. Private fields (mNotifier, sCore,
 * pool, channel) are reached by reflection to feed late image callbacks, capture media-session
 * covers and wait for the request pool to drain.
 */
package mivalor.mivalor.player;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.common.util.concurrent.Uninterruptibles;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import mivalor.mivalor.App;
import mivalor.mivalor.Host;
import mivalor.mivalor.R;
import mivalor.mivalor.activities.CoreActivity;
import mivalor.mivalor.api.ConnectionPool;
import mivalor.mivalor.api.RequestUtil;
import mivalor.mivalor.db.Tables;
import mivalor.mivalor.model.update.Channel;
import mivalor.mivalor.model.update.CurrentSong;
import mivalor.mivalor.onair.ChannelsCursorAdapter;
import mivalor.mivalor.playercore.KillNotificationService;
import mivalor.mivalor.playercore.PlaybackNotifier;
import mivalor.mivalor.playercore.PlayerCore;
import mivalor.mivalor.playercore.PlayerCoreLollipop;
import mivalor.mivalor.playerservice.AbstractPlayerService;
import mivalor.mivalor.playerservice.MetadataHandler;
import mivalor.mivalor.playertest.MediaPlayerWrapper;
import mivalor.mivalor.playertest.PlayerService;
import mivalor.mivalor.userinfo.UserInfoFragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player jobs, from a channel tapped in the On Air list: the panel with the mini and the full
 * player, now playing, progress, play/pause, the playback notification, favourite, share,
 * interruptions and a stream that cannot be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Reassigned by each test's launch; view, text, menu and the other helpers read it.
     */
    private CoreActivity mActivity;

    @Test
    public void miniPlayerAppearsOnFirstPlayAndTheExpandedPlayerHidesTheMenu() {
        mActivity = Host.launchSignedIn(false);
        SlidingUpPanelLayout panel = mActivity.getSlidingUpPanel();
        // Before anything has played the panel has no height, so the mini player takes no room.
        assertEquals(0, panel.getPanelHeight());

        tapChannel(0);
        int small = mActivity.getResources().getDimensionPixelSize(R.dimen.small_player_height);
        // After the first play the panel takes small_player_height.
        assertEquals(small, panel.getPanelHeight());
        assertEquals(View.VISIBLE, view(R.id.small_player_view).getVisibility());

        mActivity.findViewById(R.id.core_nav_profile).performClick();
        Host.waitFor("the profile", () -> mActivity.getSupportFragmentManager()
                .findFragmentById(R.id.core_content) instanceof UserInfoFragment);
        View profile = mActivity.getSupportFragmentManager().findFragmentById(R.id.core_content).getView();
        // Content fragments get the same bottom padding, so the mini player does not cover their
        // end.
        assertEquals(small, profile.getPaddingBottom());
        assertTrue(menu().findItem(R.id.action_edit).isVisible());

        // Sent as touch events on the decor view rather than performClick, so the panel receives
        // the touch.
        tapOnScreen(view(R.id.small_player_title));
        settle(panel, SlidingUpPanelLayout.PanelState.EXPANDED);
        assertFalse(menu().findItem(R.id.action_edit).isVisible());
        // The tracker's latest screenview names the player, and after collapsing the profile
        // again.
        assertEquals("Player screen", lastScreen());
        assertEquals(View.GONE, view(R.id.small_player_view).getVisibility());

        // player_hide_icon collapses the panel back to the mini player.
        view(R.id.player_hide_icon).performClick();
        settle(panel, SlidingUpPanelLayout.PanelState.COLLAPSED);
        assertTrue(menu().findItem(R.id.action_edit).isVisible());
        assertEquals("User info screen", lastScreen());
        assertEquals(View.VISIBLE, view(R.id.small_player_view).getVisibility());
    }

    @Test
    public void nowPlayingShowsTheChannelsSongAndAsksAgainWhenItEnds() throws Exception {
        mActivity = Host.launchSignedIn(false);
        RecyclerView list = (RecyclerView) view(R.id.on_air_list);
        Host.waitFor("the On Air list", () -> list.getChildCount() > 0);
        // The channel is read from the first row before the tap, to fetch its station_data
        // directly.
        int channel = channelAt(list, 0).mId;
        JsonObject before = stationData(channel);
        tapChannel(0);
        JsonObject after = stationData(channel);

        String singer = text(R.id.player_song_artist);
        // The song may change between the two direct fetches, so whichever answer matches the
        // shown singer is checked field by field.
        JsonObject shown = singer.equals(after.get("singer").getAsString()) ? after : before;
        assertEquals(shown.get("singer").getAsString(), singer);
        assertEquals(shown.get("song").getAsString(), text(R.id.player_song_title));
        assertEquals(shown.get("year").getAsString(), text(R.id.player_song_year));
        // The mini player shows the singer as title and the song as subtitle.
        assertEquals(singer, text(R.id.small_player_title));
        assertEquals(shown.get("song").getAsString(), text(R.id.small_player_subtitle));
        Host.waitFor("the cover", () -> ((ImageView) view(R.id.player_logo)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) view(R.id.player_logo)).getDrawable()).getBitmap() != null);

        // The next poll is due when the song ends, ten seconds at the most.
        long received = App.getPlayerController().getCurrentChannelStartMillis();
        // getCurrentChannelStartMillis changes when a poll result arrives; ten seconds of looper
        // time must bring the next one.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        Host.waitFor("the next poll", () -> App.getPlayerController().getCurrentChannelStartMillis() != received);
    }

    @Test
    public void elapsedAndRemainingTimeMoveWhilePlaying() {
        mActivity = Host.launchSignedIn(false);
        tapChannel(0);
        String elapsed = text(R.id.player_time_1);
        Host.waitFor("the time to move", () -> {
            // Each check advances 100 ms of looper time until the elapsed label changes.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            return !text(R.id.player_time_1).equals(elapsed);
        });

        // Elapsed and remaining add up to the song's length from station_data (each rounded down).
        long past = seconds(text(R.id.player_time_1));
        // The remaining time is shown with a leading minus, stripped before parsing.
        assertTrue(text(R.id.player_time_2).startsWith("-"));
        long left = seconds(text(R.id.player_time_2).substring(1));
        long length = App.getPlayerController().getCurrentChannelTrackDuration() / 1000;
        // For a 200 s song with 50 s elapsed, remaining shows 150 or, when both are rounded down,
        // 149.
        assertTrue(past + left == length || past + left == length - 1);
        int progress = ((SeekBar) view(R.id.player_progress)).getProgress();
        // Progress is a percentage of the song: 50 * 100 / 200 = 25, allowed to differ by 1.
        assertTrue(Math.abs(progress - past * 100 / length) <= 1);
        // The mini player's bar shows the same progress as the full player's.
        assertEquals(progress, ((SeekBar) view(R.id.small_player_progress)).getProgress());
    }

    @Test
    public void fullPlayerPausesAndMiniPlayerResumes() {
        mActivity = Host.launchSignedIn(false);
        tapChannel(0);
        assertPlaying(true);

        // player_button_play toggles the full player; button_container then resumes the mini
        // player.
        view(R.id.player_button_play).performClick();
        Host.waitFor("the pause", () -> !playing());
        assertPlaying(false);

        view(R.id.button_container).performClick();
        Host.waitFor("playing again", PlayerTest::playing);
        assertPlaying(true);
    }

    @Test
    public void notificationShowsTheSongAndItsButtonsPauseResumeAndClose() throws Exception {
        mActivity = Host.launchSignedIn(false);
        tapChannel(0);
        // The title is the channel name, the text "artist - title", and the first action reads
        // "Pause" while playing.
        Notification notification = playbackNotification();
        assertEquals(App.getPlayerController().getSelectedChannel().mName,
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text(R.id.player_song_artist) + " - " + text(R.id.player_song_title),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Pause", notification.actions[0].title);

        // Sending the action's PendingIntent pauses the service just as a tap on the notification
        // button would.
        notification.actions[0].actionIntent.send();
        Host.waitFor("the pause", () -> !playing());
        assertPlaying(false);
        // Action titles are CharSequences, hence contentEquals.
        Host.waitFor("the play button", () -> "Play".contentEquals(playbackNotification().actions[0].title));

        playbackNotification().actions[0].actionIntent.send();
        Host.waitFor("playing again", PlayerTest::playing);
        assertPlaying(true);
        Host.waitFor("the pause button", () -> "Pause".contentEquals(playbackNotification().actions[0].title));

        // The notification's content intent opens CoreActivity.
        playbackNotification().contentIntent.send();
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(CoreActivity.class.getName(), opened.getComponent().getClassName());

        // The second action closes the notification and stops playback.
        playbackNotification().actions[1].actionIntent.send();
        Host.waitFor("the notification to go", () -> notifications().getNotification(PlaybackNotifier.NOTIFY_ID_PLAYING) == null);
        assertPlaying(false);
        // No later poll of the song brings it back.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Ten more seconds and a drained request pool make sure any poll answer has been handled,
        // and none posts the notification again.
        requestsAnswered();
        assertNull(notifications().getNotification(PlaybackNotifier.NOTIFY_ID_PLAYING));
    }

    @Test
    public void notificationGoesWhenTheTaskIsRemoved() {
        mActivity = Host.launchSignedIn(false);
        tapChannel(0);
        assertNotNull(playbackNotification());

        // A freshly created KillNotificationService cancels the notification within onTaskRemoved,
        // so the check needs no wait.
        Robolectric.buildService(KillNotificationService.class).create().get().onTaskRemoved(new Intent());
        assertNull(notifications().getNotification(PlaybackNotifier.NOTIFY_ID_PLAYING));
    }

    @Test
    public void heartAddsThePlayingSongToFavouritesAndASecondTapRemovesIt() {
        mActivity = Host.launchSignedIn(false);
        tapChannel(0);
        // iconOf returns 0 until the heart has a drawable, which it gets once the favourites query
        // has answered.
        Host.waitFor("the favourites query", () -> iconOf(R.id.player_button_add_to_fav) != 0);
        // The track id of the current song, used to find it in the local table and on the server.
        int track = App.getPlayerController().getCurrentSong().mId;

        view(R.id.player_button_add_to_fav).performClick();
        // The favourite is stored in the local favourites table and sent to the server with the
        // same id.
        Host.waitFor("the stored favourite", () -> favouriteRows(track) == 1);
        JsonArray onServer = serverFavourites();
        assertEquals(1, onServer.size());
        assertEquals(track, onServer.get(0).getAsJsonObject().get("id").getAsInt());
        // Both the full and the mini player's heart turn to the active icon.
        Host.waitFor("the red hearts", () -> iconOf(R.id.player_button_add_to_fav) == R.drawable.favourite_icon_active
                && iconOf(R.id.small_player_favorite_button) == R.drawable.favourite_icon_active);

        // A second tap, on fav_container, removes the favourite locally and on the server.
        view(R.id.fav_container).performClick();
        Host.waitFor("the favourite removed", () -> favouriteRows(track) == 0);
        assertEquals(0, serverFavourites().size());
        Host.waitFor("the empty hearts", () -> iconOf(R.id.player_button_add_to_fav) == R.drawable.favourite_icon_copy_2
                && iconOf(R.id.small_player_favorite_button) == R.drawable.favourite_icon_copy_2);
    }

    @Test
    public void shareOffersTheSongTheChannelLinkAndTheCachedCover() {
        mActivity = Host.launchSignedIn(false);
        tapChannel(0);
        CurrentSong song = App.getPlayerController().getCurrentSong();
        // The share includes a cover only from the image loader's disk cache, so the test waits
        // for the large cover file.
        Host.waitFor("the cached cover", () -> App.getImageLoader().getDiskCache().get(song.mCoverLarge).exists());

        view(R.id.player_button_share).performClick();
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The text holds "singer - song." and ends with the channel link made from its alias.
        assertTrue(text, text.contains(song.mSinger + " - " + song.mSong + "."));
        String alias = App.getPlayerController().getSelectedChannel().mAlias;
        assertTrue(text, text.endsWith(" http://radio.example/air/" + alias));
        Uri cover = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attached stream points to a file that exists and is not empty.
        assertTrue(new File(cover.getPath()).length() > 0);

        // Without the cover in the cache only the text goes.
        App.getImageLoader().getDiskCache().clear();
        // After the disk cache is cleared the share carries no EXTRA_STREAM.
        shadowOf(getMainLooper()).idle();
        view(R.id.player_button_share).performClick();
        chooser = shadowOf(app()).getNextStartedActivity();
        assertNull(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void unpluggedHeadphonesPause() {
        mActivity = Host.launchSignedIn(false);
        tapChannel(0);

        // The system broadcast for audio becoming noisy pauses playback.
        app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.waitFor("the pause", () -> !playing());
        assertPlaying(false);
    }

    @Test
    public void aCallPausesAndItsEndResumesOnlyWhatTheCallPaused() {
        mActivity = Host.launchSignedIn(false);
        tapChannel(0);
        TelephonyManager phone = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);

        // A ringing call pauses; returning to idle resumes because the call caused the pause.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        Host.waitFor("the pause", () -> !playing());
        assertPlaying(false);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        Host.waitFor("playing again", PlayerTest::playing);
        assertPlaying(true);

        // Paused by the user before an outgoing call: stays paused after it.
        view(R.id.player_button_play).performClick();
        Host.waitFor("the pause", () -> !playing());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // A wait that passes at once, giving posted work its turn before the assert.
        Host.waitFor("the player to settle", () -> true);
        assertPlaying(false);
    }

    @Test
    public void aStreamThatCannotBeReachedShowsTheConnectionErrorAndThePlayIcon() throws Exception {
        mActivity = Host.launchSignedIn(false);
        RecyclerView list = (RecyclerView) view(R.id.on_air_list);
        Host.waitFor("the On Air list", () -> list.getChildCount() > 0);
        int closedPort;
        // Binding port 0 takes a free port; closing the socket leaves a local port nothing listens
        // on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ContentValues values = new ContentValues();
        int channel = channelAt(list, 0).mId;
        values.put("play_url", "http://127.0.0.1:" + closedPort + "/stream/1");
        // The first channel's play_url is rewritten in the channels table.
        app().getContentResolver().update(Tables.ChannelsColumns.CONTENT_URI, values, "id=?", new String[]{"" + channel});
        // The list reloads from the table, so each check advances one 16 ms frame until the bound
        // channel carries the new URL.
        Host.waitFor("the changed row", () -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            return channelAt(list, 0).mPlayUrl.endsWith(closedPort + "/stream/1");
        });

        // Clicked directly, since tapChannel would wait for playing, which never comes here.
        list.getChildAt(0).findViewById(R.id.on_air_item_container).performClick();
        String error = mActivity.getString(R.string.player_connection_error);
        Host.waitFor("the connection error", () -> error.equals(ShadowToast.getTextOfLatestToast()));
        // Both the player state and the play icons show stopped.
        assertPlaying(false);
    }

    @Test
    public void notificationTakesNoLateCoverOfAnotherChannelStaysClosedAndKeepsNoBinding() throws Exception {
        mActivity = Host.launchSignedIn(false);
        RecyclerView list = (RecyclerView) view(R.id.on_air_list);
        Host.waitFor("the On Air list", () -> list.getChildCount() > 1);
        // The image URLs of the first two channels, whose covers the notification loads.
        String first = channelAt(list, 0).getImageUrl(), second = channelAt(list, 1).getImageUrl();
        // Each play waits until that channel's cover is in the memory cache and its name is the
        // notification title.
        play(0, () -> cover(first) != null);
        play(1, () -> cover(second) != null);

        // The image loader's threads hand covers over in an order no test can set, so two come in
        // here as late ones would: the first channel's once the second is shown, and the second's
        // once the notification is closed.
        Field field = AbstractPlayerService.class.getDeclaredField("mNotifier");
        field.setAccessible(true);
        PlaybackNotifier notifier = (PlaybackNotifier) field.get(PlayerService.getSharedService());
        // The first channel's cover arriving while the second is shown must not become the large
        // icon.
        notifier.onLoadingComplete(first, null, cover(first));
        Host.waitFor("the late cover", () -> true);
        assertNotSame(cover(first), largeIcon());

        // The notification is closed before the second channel's cover arrives late.
        playbackNotification().actions[1].actionIntent.send();
        Host.waitFor("the notification to go", () -> playbackNotification() == null);
        notifier.onLoadingComplete(second, null, cover(second));
        Host.waitFor("the late cover", () -> true);
        // The late cover must not post the notification again.
        assertNull(playbackNotification());
        // Each drawing's binding to KillNotificationService is let go once it has posted.
        assertTrue(shadowOf(app()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void mediaSessionKeepsThePlayingChannelsCoverWhenThePreviousOnesComesLate() throws Exception {
        List<Bitmap> covers = new ArrayList<>();
        // sCore is replaced by a PlayerCoreLollipop subclass that records every cover passed to
        // onSongChanged; the original is put back in finally.
        Field core = PlayerCore.class.getDeclaredField("sCore");
        core.setAccessible(true);
        Object given = core.get(null);
        core.set(null, new PlayerCoreLollipop() {
            @Override
            public void onSongChanged(String artist, String song, String year, Bitmap cover) {
                super.onSongChanged(artist, song, year, cover);
                covers.add(cover);
            }
        });
        try {
            mActivity = Host.launchSignedIn(false);
            RecyclerView list = (RecyclerView) view(R.id.on_air_list);
            Host.waitFor("the On Air list", () -> list.getChildCount() > 1);
            String first = channelAt(list, 0).getImageUrl(), second = channelAt(list, 1).getImageUrl();
            // Channel 1 plays first, then channel 0, each waiting until its own cover is the last
            // one recorded.
            play(1, () -> covers.size() > 0 && covers.get(covers.size() - 1) == cover(second));
            play(0, () -> covers.get(covers.size() - 1) == cover(first));

            // The first channel's cover, asked for again at the next poll, is still loading when
            // the second channel plays.
            MemoryCacheUtils.removeFromCache(first, App.getImageLoader().getMemoryCache());
            App.getImageLoader().pause();
            int asked = covers.size();
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
            // The poll's song change is recorded before its cover has arrived.
            Host.waitFor("the next poll", () -> covers.size() > asked);
            play(1, () -> covers.get(covers.size() - 1) == cover(second));
            // Resuming lets the first channel's cover load after the second channel already plays.
            App.getImageLoader().resume();
            Host.waitFor("the late cover", () -> cover(first) != null);
            // Real time for the loader threads to deliver before the main looper runs their
            // callbacks.
            Thread.sleep(200);
            Host.waitFor("the late cover handed on", () -> true);
            // The media session's last cover must still be the playing channel's.
            assertSame(cover(second), covers.get(covers.size() - 1));
        } finally {
            core.set(null, given);
        }
    }

    // ---- polls, sequences and the player's buttons ----

    @Test
    public void aLiveStreamWithNoDurationIsPolledEveryTenSecondsNotAtOnce() throws Exception {
        mActivity = Host.launchSignedIn(false);
        AtomicInteger polls = new AtomicInteger();
        // Only the player's polls, tagged MetadataHandler.TAG, get duration 0.
        try (AutoCloseable live = intercept("station_data", chain -> {
            Response answer = chain.proceed(chain.request());
            // The player's polls only (the channel's info screen asks too).
            if (!MetadataHandler.TAG.equals(chain.request().tag())) return answer;
            polls.incrementAndGet();
            JsonObject song = new JsonParser().parse(answer.body().string()).getAsJsonObject();
            song.addProperty("duration", 0);
            return answer.newBuilder().body(ResponseBody.create(answer.body().contentType(), song.toString())).build();
        })) {
            tapChannel(0);
            long second = System.currentTimeMillis() + 1000;
            Host.waitFor("a second", () -> System.currentTimeMillis() > second);
            // Exactly one poll within a real second: a song with no duration is not asked for
            // again at once.
            assertEquals(1, polls.get());
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
            // Ten seconds of looper time bring exactly the second poll.
            Host.waitFor("the next poll", () -> polls.get() == 2);
        }
    }

    @Test
    public void anOnAirPollAnsweredAfterASequenceStartsIsDropped() throws Exception {
        // A pro account with channel 2 in sequences.
        mActivity = launchWithSequences(2);
        tapChannel(0);
        // The sequence starts while the On Air poll is held; no On Air song may reach the
        // controller after that.
        assertEquals(0, pollAnsweredAfter(() -> {
            openSequences().getChildAt(0).findViewById(R.id.on_air_item_container).performClick();
            Host.waitFor("the sequence playing", PlayerTest::sequencePlaying);
        }).size());
    }

    @Test
    public void anOnAirPollAnsweredAfterTheTaskIsRemovedIsDroppedAndNoneFollows() throws Exception {
        mActivity = Host.launchSignedIn(false);
        tapChannel(0);
        // Removing the task while the poll is held; the late answer must not bring songs or the
        // notification back.
        assertEquals(0, pollAnsweredAfter(() -> PlayerService.getSharedService().onTaskRemoved(new Intent())).size());
        assertNull(playbackNotification());
    }

    @Test
    public void aFailedSequenceTrackIsNotAskedForAgainOnceAChannelIsChosen() throws Exception {
        mActivity = launchWithSequences(2);
        AtomicInteger asked = new AtomicInteger();
        try (AutoCloseable failing = intercept("track_data", chain -> {
            // Only the first track_data request fails, as an unresolved host would.
            if (asked.incrementAndGet() == 1) throw new IOException("Unable to resolve host");
            return chain.proceed(chain.request());
        })) {
            openSequences();
            view(R.id.imp_seq_play_button_big).performClick();
            requestsAnswered();
            // A channel is chosen before the retry that was due after the failure.
            playOnAir();
            // The retry was due five seconds after the failure.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
            requestsAnswered();
        }
        // The failed track was requested once and never again.
        assertEquals(1, asked.get());
    }

    @Test
    public void theSequencesPlayButtonAfterAChannelDoesNotShowPlayingWhileSilent() {
        sequenceThenChannel(2);
        // The sequences play/pause button after a channel has played.
        view(R.id.imp_seq_play_pause).performClick();
        shadowOf(getMainLooper()).idle();
        MediaPlayerWrapper mp = PlayerService.getSharedService().getSequencesMp();
        // The controller's playing flag must match whether the sequences media player really
        // plays.
        assertEquals(App.getPlayerController().isPlaying(), mp != null && mp.isPlaying());
    }

    @Test
    public void deletingTheLastPlayedSequenceWhileAChannelPlaysKeepsTheChannelPlaying() {
        // Two sequences; after deleting the first, one is left and the channel keeps playing.
        deleteFirstSequence(sequenceThenChannel(1, 2), 1);
        assertPlaying(true);
        // The sequences media player is released.
        assertNull(PlayerService.getSharedService().getSequencesMp());
    }

    @Test
    public void afterTheLastSequenceIsDeletedPlayShareAndFavouriteDoNothing() {
        mActivity = launchWithSequences(2);
        RecyclerView list = openSequences();
        view(R.id.imp_seq_play_button_big).performClick();
        Host.waitFor("the sequence playing", PlayerTest::sequencePlaying);
        // The only sequence is deleted while it plays, which stops the player.
        deleteFirstSequence(list, 0);
        Host.waitFor("the stop", () -> !App.getPlayerController().isPlaying());

        // Each button is clicked and its posted work run.
        for (int button : new int[]{R.id.player_button_play, R.id.player_button_share, R.id.player_button_add_to_fav}) {
            view(button).performClick();
            shadowOf(getMainLooper()).idle();
        }
        assertFalse(App.getPlayerController().isPlaying());
        // Share starts no activity, and nothing plays.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    // ---- helpers ----

    private static Application app() {
        // The Robolectric application, used for system services, broadcasts and started
        // activities.
        return RuntimeEnvironment.getApplication();
    }

    /** Taps a row of the On Air list and waits for its channel to play with its song shown. */
    private void tapChannel(int row) {
        RecyclerView list = (RecyclerView) view(R.id.on_air_list);
        // Waits until the row exists, then for playback and for the artist text of the polled
        // song.
        Host.waitFor("the On Air list", () -> list.getChildCount() > row);
        list.getChildAt(row).findViewById(R.id.on_air_item_container).performClick();
        Host.waitFor("the channel playing", PlayerTest::playing);
        Host.waitFor("the song", () -> text(R.id.player_song_artist).length() > 0);
    }

    /** The channel a row of the On Air list shows (its holder's channel, which a tap plays). */
    private static Channel channelAt(RecyclerView list, int row) throws Exception {
        // The holder's channel field, reached by reflection.
        Field channel = ChannelsCursorAdapter.BaseOnAirViewHolder.class.getDeclaredField("channel");
        channel.setAccessible(true);
        return (Channel) channel.get(list.getChildViewHolder(list.getChildAt(row)));
    }

    /** A view of the activity; the player's ones are looked up in the player (ids repeat elsewhere). */
    private View view(int id) {
        // core_player is searched first because the same ids occur elsewhere; otherwise the whole
        // activity.
        View player = mActivity.findViewById(R.id.core_player).findViewById(id);
        return player != null ? player : mActivity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int iconOf(int id) {
        ImageView image = (ImageView) view(id);
        // 0 when the view has no drawable yet.
        return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** Playing as the app has it, and the stream player playing. */
    private static boolean playing() {
        // Both the controller's flag and the stream player must agree.
        return App.getPlayerController().isPlaying() && PlayerService.getSharedService().getMp().isPlaying();
    }

    /** The player's state and the play/pause icons of the full and the mini player. */
    private void assertPlaying(boolean playing) {
        // The full and the mini player show the same icon, pause_icon while playing and play_icon
        // while paused.
        int icon = playing ? R.drawable.pause_icon : R.drawable.play_icon;
        assertEquals(playing, App.getPlayerController().isPlaying());
        assertEquals(playing, PlayerService.getSharedService().getMp().isPlaying());
        assertEquals(icon, iconOf(R.id.player_button_play));
        assertEquals(icon, iconOf(R.id.small_player_play_button));
    }

    /** "m:ss" or "h:mm:ss" in seconds. */
    private static long seconds(String time) {
        long seconds = 0;
        for (String part : time.split(":")) {
            // "1:02:05" gives ((1 * 60) + 2) * 60 + 5 = 3725; "4:07" gives 247.
            seconds = seconds * 60 + Long.parseLong(part);
        }
        return seconds;
    }

    private Menu menu() {
        // The main looper is run first, so a menu invalidated by the panel is rebuilt before it is
        // read.
        shadowOf(getMainLooper()).idle();
        return shadowOf(mActivity).getOptionsMenu();
    }

    private static String lastScreen() {
        List<Map<String, String>> hits = App.getTracker().getHits();
        // Scans hits from the newest for one with &t equal to screenview and returns its &cd; null
        // if none.
        for (int i = hits.size() - 1; i >= 0; i--) {
            if ("screenview".equals(hits.get(i).get("&t"))) {
                return hits.get(i).get("&cd");
            }
        }
        return null;
    }

    /** A finger's tap, down and up, where the screen shows the view (drawn frame by frame). */
    private void tapOnScreen(View view) {
        View screen = mActivity.getWindow().getDecorView();
        // Frames for 300 ms give the views their laid-out positions before the location is read.
        Host.frames(screen, 300);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Aims at the view's centre in window coordinates; the up follows the down 50 ms later.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the panel's frames (computeScroll, as each drawing pass does) until it rests in state. */
    private static void settle(SlidingUpPanelLayout panel, SlidingUpPanelLayout.PanelState state) {
        Host.waitFor("the panel " + state, () -> {
            // computeScroll moves the panel a step; 16 ms of looper time pass for each frame.
            panel.computeScroll();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            return panel.getPanelState() == state;
        });
    }

    /**
     * Taps a row of the On Air list, going back to it first, and waits, a poll at a time, for its
     * channel in the notification and for the condition.
     */
    private void play(int row, Callable<Boolean> condition) throws Exception {
        // The tap may have opened the info screen, so back returns to the list.
        if (mActivity.findViewById(R.id.on_air_list) == null) {
            mActivity.onBackPressed();
        }
        Host.waitFor("the On Air list", () -> mActivity.findViewById(R.id.on_air_list) != null
                && ((RecyclerView) view(R.id.on_air_list)).getChildCount() > row);
        RecyclerView list = (RecyclerView) view(R.id.on_air_list);
        String name = channelAt(list, row).mName;
        list.getChildAt(row).findViewById(R.id.on_air_item_container).performClick();
        Host.waitFor(name, () -> {
            // Each check advances ten seconds so polls bring the notification up to date.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
            return playbackNotification() != null && condition.call()
                    && name.equals(playbackNotification().extras.getString(Notification.EXTRA_TITLE));
        });
    }

    /** An image as loaded for the notification and the media session (at the screen's size). */
    private static Bitmap cover(String url) {
        android.util.DisplayMetrics screen = app().getResources().getDisplayMetrics();
        // The memory cache key is the URL followed by the target size, here the screen's width and
        // height.
        return App.getImageLoader().getMemoryCache().get(url + "_" + screen.widthPixels + "x" + screen.heightPixels);
    }

    private static Bitmap largeIcon() {
        android.graphics.drawable.Icon icon = playbackNotification().getLargeIcon();
        // Null when the notification has no large icon.
        return icon == null ? null : ((BitmapDrawable) icon.loadDrawable(app())).getBitmap();
    }

    private static org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static Notification playbackNotification() {
        return notifications().getNotification(PlaybackNotifier.NOTIFY_ID_PLAYING);
    }

    private static int favouriteRows(int track) {
        android.database.Cursor c = app().getContentResolver().query(Tables.FavoritesColumns.CONTENT_URI,
                null, "id=?", new String[]{"" + track}, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /** The signed-in user's favourites as the server lists them. */
    private static JsonArray serverFavourites() {
        return Host.list(cb -> RequestUtil.Favorites.withTag("test").getFavorites(cb));
    }

    private static JsonObject stationData(int channel) throws Exception {
        // Fetched straight from the test server, not through the app.
        URL url = new URL(Host.server().root() + "/api/v1/channels/station_data?id=" + channel);
        try (InputStreamReader in = new InputStreamReader(url.openStream(), "UTF-8")) {
            return new JsonParser().parse(in).getAsJsonObject();
        }
    }

    /** A new pro account with these channels as its sequences (positions 1, 2, ...), the app started. */
    private static CoreActivity launchWithSequences(int... channels) {
        // Positions count from 1 in the order given; the test waits until the app has stored this
        // account.
        String email = Host.register(true);
        for (int i = 0; i < channels.length; i++) {
            int channel = channels[i], position = i + 1;
            assertEquals("ok", Host.answer(cb -> RequestUtil.ImpulsiveSequences.withTag("test").addToSequences(channel, position, cb)));
        }
        CoreActivity activity = Host.launch();
        Host.waitFor("the stored user", () -> App.getPrefs().getUser() != null
                && email.equals(App.getPrefs().getUser().email));
        return activity;
    }

    /** Opens the sequences section and waits for its rows. */
    private RecyclerView openSequences() {
        mActivity.findViewById(R.id.core_nav_sequences).performClick();
        // Waits until the list has at least one row.
        Host.waitFor("the sequences list", () -> view(R.id.imp_seq_recycler_list) != null
                && ((RecyclerView) view(R.id.imp_seq_recycler_list)).getChildCount() > 0);
        return (RecyclerView) view(R.id.imp_seq_recycler_list);
    }

    /** The first sequence played from the big play button, then the first On Air channel; the sequences shown again. */
    private RecyclerView sequenceThenChannel(int... sequences) {
        mActivity = launchWithSequences(sequences);
        openSequences();
        // The big play button starts the first sequence, then a channel replaces it and the
        // sequences are opened again.
        view(R.id.imp_seq_play_button_big).performClick();
        Host.waitFor("the sequence playing", PlayerTest::sequencePlaying);
        playOnAir();
        return openSequences();
    }

    /** Swipes the first row of the sequences, taps its delete and waits until the player keeps left of them. */
    private static void deleteFirstSequence(RecyclerView list, int left) {
        // The row is swiped once and its delete button clicked when it appears; the wait ends when
        // the controller holds left sequences.
        Host.swipeRight(list, list.getChildAt(0).findViewById(R.id.on_air_item_container));
        Host.waitFor("the swiped row", () -> list.getChildAt(0).findViewById(R.id.button1_container) != null);
        list.getChildAt(0).findViewById(R.id.button1_container).performClick();
        Host.waitFor("the sequence deleted", () -> App.getPlayerController().getListOfSequences().size() == left);
    }

    /** Goes back to On Air and plays its first channel. */
    private void playOnAir() {
        mActivity.findViewById(R.id.core_nav_on_air).performClick();
        // On Air comes back through the nav button; tapChannel then waits for its rows.
        Host.waitFor("On Air", () -> view(R.id.on_air_list) != null);
        tapChannel(0);
    }

    private static boolean sequencePlaying() {
        MediaPlayerWrapper mp = PlayerService.getSharedService().getSequencesMp();
        // The sequences media player may not exist yet, so null counts as not playing.
        return App.getPlayerController().isPlaying() && mp != null && mp.isPlaying();
    }

    /** Hands the app's requests whose URL holds path to hand until closed; the others go as they are. */
    private static AutoCloseable intercept(String path, Interceptor hand) {
        // The path is matched anywhere in the URL; other requests go on unchanged.
        Interceptor interceptor = chain -> chain.request().urlString().contains(path)
                ? hand.intercept(chain) : chain.proceed(chain.request());
        App.getHttpClient().interceptors().add(interceptor);
        return () -> App.getHttpClient().interceptors().remove(interceptor);
    }

    /** Waits until the app has no request running or queued (their callbacks have run). */
    private static void requestsAnswered() throws Exception {
        // ConnectionPool's executor, reached by reflection; no active thread and an empty queue
        // mean no request is left.
        Field pool = ConnectionPool.class.getDeclaredField("pool");
        pool.setAccessible(true);
        ThreadPoolExecutor requests = (ThreadPoolExecutor) pool.get(ConnectionPool.get());
        Host.waitFor("the requests answered", () -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty());
        // Runs the callbacks the answered requests posted to the main thread.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Holds the next on-air poll (due within ten seconds) while the action runs, then lets it be
     * answered and ten more seconds pass: the songs that polls brought to the player since.
     */
    private static List<CurrentSong> pollAnsweredAfter(Runnable action) throws Exception {
        CountDownLatch poll = new CountDownLatch(1);
        List<CurrentSong> polled = new ArrayList<>();
        try (AutoCloseable held = intercept("station_data", chain -> {
            // Each station_data request waits on the latch, up to ten seconds; once it is open
            // they pass at once.
            Uninterruptibles.awaitUninterruptibly(poll, 10, TimeUnit.SECONDS);
            return chain.proceed(chain.request());
        })) {
            // Ten seconds of looper time make the next poll due, and its request is held.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
            action.run();
            // Registered after the action, so only songs from polls answered afterwards are
            // collected.
            App.getPlayerController().addCallback(new PlayerControllerCallbackBaseImpl() {
                @Override
                public void onChannelSongChanged(CurrentSong song) {
                    polled.add(song);
                }
            });
            // Releases the held poll, then waits for its answer and for a further ten seconds of
            // polls.
            poll.countDown();
            requestsAnswered();
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
            requestsAnswered();
        }
        return polled;
    }
}
