/*
 * Robolectric tests drive the app's stages section from a launch. Each one opens its screen
 * through a chain of helpers (openStages, openStageInfo, openSchedule, tapProgramme); each helper
 * taps a view and then blocks in Host.waitFor until the expected fragment sits in the core content
 * container. Assertions read views, the action bar title, the player controller, the tracker's
 * hits, and the calendar and stored-event content providers. setUp pins the default zone and
 * ScheduleElement.tzOffset to UTC, and tearDown restores both static values, so the tests leave no
 * zone state behind. Expected schedule text is derived from the index of the current UTC slot, and
 * awayFromSlotChange keeps that index steady while a test runs.
 */
package mivalor.mivalor.impstage;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.squareup.okhttp.Interceptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import mivalor.mivalor.App;
import mivalor.mivalor.Host;
import mivalor.mivalor.R;
import mivalor.mivalor.activities.CoreActivity;
import mivalor.mivalor.api.ConnectionPool;
import mivalor.mivalor.api.RequestUtil;
import mivalor.mivalor.db.Tables;
import mivalor.mivalor.model.update.ScheduleElement;
import mivalor.mivalor.playerservice.PlayerController;
import standin.calendar.CalendarProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Impulsive Stages section, signed in, from the app's start: the stages list, a stage's info
 * with its programme on now and its week, a programme's info and its calendar reminder.
 * <p>
 * The stand-in gives "Impulse Stage" (id 11) eight three-hour slots a day in UTC, the seed's four
 * shows in turn, so slot s holds SHOWS[s % 4] every day. The device zone is pinned to UTC so that
 * the slots are the local ones, and tests that need the programme on now start away from a slot
 * change (the last slot ends at 23:59).
 */
@RunWith(RobolectricTestRunner.class)
public class ImpulsiveStagesTest {

    /**
     * Indexed by slot % 4. For example, slot 5 (15:00 to 18:00) gives index 1, "Guest Room".
     */
    private static final String[] SHOWS = {"Essential Impulses", "Guest Room", "Night Shift", "Warm Up"};
    /**
     * Runs parallel to SHOWS. A null entry means no image is checked for that show, so the image
     * check is skipped in slots 3 and 7.
     */
    private static final String[] IMAGES = {"essential.png", "guest.png", "nightshift.png", null};
    /**
     * Runs parallel to SHOWS. Each entry is compared with the rendered on-stage text after
     * trimming, so markup must render to exactly this text.
     */
    private static final String[] DESCRIPTIONS = {"The week's essential records, in one mix.",
            "A guest DJ takes over the decks.", "Non-stop music for the late hours.", "Easing into the evening."};

    /**
     * The default zone from before the test, restored in tearDown.
     */
    private TimeZone mZone;
    /**
     * The static ScheduleElement.tzOffset from before the test, restored in tearDown so later
     * tests in the same JVM see it unchanged.
     */
    private long mOffset;

    @Before
    public void setUp() {
        mZone = TimeZone.getDefault();
        mOffset = ScheduleElement.tzOffset;
        // Set before any Calendar.getInstance() in the test, so the app's default-zone times and
        // slotNow's explicit UTC times give the same slot.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Read from the zone when the class loads, which an earlier test may have done elsewhere.
        ScheduleElement.tzOffset = 0;
        // The device's calendar, as the system would be holding it.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
    }

    @After
    public void tearDown() {
        // Both statics are process-wide, so each one restored here would otherwise leak the UTC
        // setting into the next test class.
        TimeZone.setDefault(mZone);
        ScheduleElement.tzOffset = mOffset;
    }

    @Test
    public void tappingAStagePlaysItAndOpensItsInfoAndASecondTapPauses() {
        // Row 0 is the stage with id 11 and row 1 the stage with id 12. playing() checks these
        // ids.
        CoreActivity activity = openStages();
        assertEquals("Impulse Stage", rowText(activity, 0));
        assertEquals("Club Stage", rowText(activity, 1));

        click(row(activity, 0).findViewById(R.id.on_air_item_container));
        // A tap on the row container both starts playback and opens the info. The two finish
        // asynchronously, so one waitFor polls both conditions together.
        Host.waitFor("Impulse Stage playing", () -> playing(11) && content(activity) instanceof ImpulsiveStageInfoFragment);
        assertEquals(PlayerController.ChannelType.STAGES, App.getPlayerController().getCurrentChannelType());
        assertEquals("Impulse Stage", title(activity));

        // list() returns null until the list fragment's view exists again, so the wait checks for
        // null before reading the child count.
        activity.onBackPressed();
        Host.waitFor("the list again", () -> list(activity) != null && list(activity).getChildCount() == 2);
        click(row(activity, 1).findViewById(R.id.on_air_item_container));
        Host.waitFor("Club Stage playing", () -> playing(12) && content(activity) instanceof ImpulsiveStageInfoFragment);

        activity.onBackPressed();
        Host.waitFor("the list again", () -> list(activity) != null && list(activity).getChildCount() == 2);
        assertEquals("the title follows the playing stage", "Club Stage", title(activity));
        // impulse_view marks the playing row: it is VISIBLE while the stage plays and GONE once
        // playback is paused.
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.impulse_view).getVisibility());

        // A tap on the row of the stage already playing only toggles playback and does not
        // navigate.
        click(row(activity, 1).findViewById(R.id.on_air_item_container));
        Host.waitFor("paused", () -> !App.getPlayerController().isPlaying());
        assertTrue("a second tap stays on the list", content(activity) instanceof ImpulsiveStageFragment);
        assertEquals(View.GONE, row(activity, 1).findViewById(R.id.impulse_view).getVisibility());
    }

    @Test
    public void stageInfoShowsTheProgrammeOnNowAndItsPlayButtonPausesAndResumes() {
        // Must come before opening, so the slot computed below still matches the programme the
        // screen rendered.
        awayFromSlotChange();
        CoreActivity activity = openStageInfo();
        assertEquals("Impulse Stage", title(activity));
        assertFalse("the arrow only opens the info", App.getPlayerController().isPlaying());

        int slot = slotNow();
        View page = onStage(activity).getView();
        // Slot n starts at 3n hours and ends 3 hours later, except slot 7, which ends at 23:59.
        // For example, slot 2 gives "06:00 - 09:00" and slot 7 gives "21:00 - 23:59".
        assertEquals(String.format("%02d:00 - %s", slot * 3, slot == 7 ? "23:59" : String.format("%02d:00", slot * 3 + 3)),
                text(page, R.id.imp_stage_on_stage_time));
        assertEquals(SHOWS[slot % 4], text(page, R.id.imp_stage_on_stage_title));
        assertEquals("HTML shown as text", DESCRIPTIONS[slot % 4], text(page, R.id.imp_stage_on_stage_text).trim());

        View info = content(activity).getView();
        if (IMAGES[slot % 4] != null) {
            assertShowsServedImage(info, IMAGES[slot % 4]);
        }
        // Page 0 of this pager is the on-stage page and page 1 the schedule. The two buttons
        // switch between them.
        ViewPager pager = (ViewPager) info.findViewById(R.id.imp_stage_info_pager);
        click(info.findViewById(R.id.imp_stage_info_schedule_btn));
        assertEquals(1, pager.getCurrentItem());
        click(info.findViewById(R.id.imp_stage_info_on_stage_btn));
        assertEquals(0, pager.getCurrentItem());

        ImageButton play = (ImageButton) info.findViewById(R.id.imp_stage_info_play);
        click(play);
        Host.waitFor("playing", () -> playing(11));
        // The icon is identified through Robolectric's record of the resource the drawable was
        // created from. playpause_icon_copy shows while playing, pause_icon_copy_2 while paused.
        assertEquals(R.drawable.playpause_icon_copy, shadowOf(play.getDrawable()).getCreatedFromResId());
        click(play);
        Host.waitFor("paused", () -> !App.getPlayerController().isPlaying());
        assertEquals(R.drawable.pause_icon_copy_2, shadowOf(play.getDrawable()).getCreatedFromResId());
        click(play);
        Host.waitFor("resumed", () -> playing(11));
    }

    @Test
    public void weekScheduleShowsSevenDaysFromTodayStartingAtTheProgrammeOnNow() {
        awayFromSlotChange();
        CoreActivity activity = openSchedule();
        ImpulsiveStageScheduleFragment schedule = schedule(activity);
        // The tab strip's first child holds one tab view per day, so its child count is the number
        // of days offered.
        ViewGroup tabs = (ViewGroup) ((PagerSlidingTabStrip) schedule.getView().findViewById(R.id.schedule_tabs)).getChildAt(0);
        assertEquals(7, tabs.getChildCount());
        // The day starts today in the default zone (UTC) and advances one day per tab. Each tab
        // shows the weekday name and the date as dd.MM.
        Calendar day = Calendar.getInstance();
        for (int i = 0; i < 7; i++) {
            View tab = tabs.getChildAt(i);
            assertEquals(weekday(activity, day), text(tab, R.id.psts_tab_title));
            assertEquals(new SimpleDateFormat("dd.MM").format(day.getTime()), text(tab, R.id.psts_tab_number_title));
            day.add(Calendar.DAY_OF_YEAR, 1);
        }
        // assertTabSelected checks both alpha and typeface, so it catches a tab that only looks
        // half selected.
        assertTabSelected(tabs, 0);

        click(tabs.getChildAt(2));
        assertEquals(2, ((ViewPager) schedule.getView().findViewById(R.id.schedule_pager)).getCurrentItem());
        assertTabSelected(tabs, 2);

        // Today's list starts at the current slot. For example, at 10:00 UTC slotNow() is 3, which
        // gives Warm Up, Essential Impulses, Guest Room, Night Shift, Warm Up (slots 3 to 7).
        List<String> today = new ArrayList<>();
        for (int slot = slotNow(); slot < 8; slot++) {
            today.add(SHOWS[slot % 4]);
        }
        assertEquals("today from the programme on now", today, names(dayList(schedule, 0)));
        List<String> later = new ArrayList<>();
        // A full day runs from "00:00 Essential Impulses" through "21:00 Warm Up", one entry per
        // slot.
        for (int slot = 0; slot < 8; slot++) {
            later.add(String.format("%02d:00 ", slot * 3) + SHOWS[slot % 4]);
        }
        ListView afterTomorrow = dayList(schedule, 2);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < afterTomorrow.getAdapter().getCount(); i++) {
            View row = afterTomorrow.getAdapter().getView(i, null, afterTomorrow);
            // Only the first six characters of the time text ("HH:MM ") are compared. Whatever
            // follows in that view, such as an end time, is ignored.
            shown.add(text(row, R.id.schedule_item_time).substring(0, 6) + text(row, R.id.schedule_item_name));
        }
        assertEquals("a whole day, by start", later, shown);
    }

    @Test
    public void programmeInfoOpensFromTheScheduleAndPlaysOnlyWhileOn() {
        awayFromSlotChange();
        CoreActivity activity = openSchedule();
        ViewGroup tabs = (ViewGroup) ((PagerSlidingTabStrip) schedule(activity).getView().findViewById(R.id.schedule_tabs)).getChildAt(0);
        // Tab 1 is tomorrow, whose list is a whole day starting at slot 0.
        click(tabs.getChildAt(1));
        // Position 1 of tomorrow's list is slot 1 (03:00 to 06:00), which holds SHOWS[1].
        tapProgramme(activity, 1, 1);
        View info = content(activity).getView();
        View page = onStage(activity).getView();
        assertEquals("03:00 - 06:00", text(page, R.id.imp_stage_on_stage_time));
        assertEquals("Guest Room", text(page, R.id.imp_stage_on_stage_title));
        assertEquals("Tomas Reed", text(page, R.id.imp_stage_on_stage_artist));
        assertEquals("Impulse Stage", title(activity));
        // The play button is offered only for a programme on now, and tomorrow's slot is not.
        assertEquals("tomorrow's programme is not on", View.GONE, info.findViewById(R.id.imp_stage_info_play).getVisibility());
        assertShowsServedImage(info, "guest.png");

        // Going back from the programme info must restore the stage info on its schedule page and
        // the schedule on the day tab it was left at.
        activity.onBackPressed();
        Host.waitFor("the schedule again", () -> content(activity) instanceof ImpulsiveStageInfoFragment
                && schedule(activity) != null && schedule(activity).getView() != null);
        assertEquals("reopened on the schedule", 1,
                ((ViewPager) content(activity).getView().findViewById(R.id.imp_stage_info_pager)).getCurrentItem());
        assertEquals("on the day it was left at", 1,
                ((ViewPager) schedule(activity).getView().findViewById(R.id.schedule_pager)).getCurrentItem());

        // Page 0 is today. Today's list starts at the current slot, so position 0 is the programme
        // on now.
        tapProgramme(activity, 0, 0);
        assertEquals(SHOWS[slotNow() % 4], text(onStage(activity).getView(), R.id.imp_stage_on_stage_title));
        ImageButton play = (ImageButton) content(activity).getView().findViewById(R.id.imp_stage_info_play);
        assertEquals("the programme on now can be played", View.VISIBLE, play.getVisibility());
        click(play);
        Host.waitFor("the stage playing", () -> playing(11));
        // The icon changes after the player state does, so it is waited for rather than asserted
        // at once.
        Host.waitFor("the playing icon", () -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.playpause_icon_copy);
        click(play);
        Host.waitFor("paused", () -> !App.getPlayerController().isPlaying());
        Host.waitFor("the paused icon", () -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.pause_icon_copy_2);
    }

    @Test
    public void reminderIsAddedToTheCalendarAndRemovedAgain() {
        CoreActivity activity = openTomorrowsSecondProgramme();

        // Passing FEATURE_OPTIONS_PANEL with the item simulates the user choosing it. Once the
        // reminder exists, the menu swaps in the untoggle item.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(activity, R.id.action_notify_toggle));
        Host.waitFor("the cancel item", () -> menuItem(activity, R.id.action_notify_untoggle) != null);
        // The expected start is tomorrow at 03:00 in the default zone (UTC), with the time below
        // the hour cleared. The end is three hours later, 06:00.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_YEAR, 1);
        start.set(Calendar.HOUR_OF_DAY, 3);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        long eventId;
        // Try-with-resources closes each cursor before the next provider query.
        try (Cursor event = query(CalendarContract.Events.CONTENT_URI)) {
            assertEquals(1, event.getCount());
            event.moveToFirst();
            eventId = event.getLong(event.getColumnIndex(CalendarContract.Events._ID));
            assertEquals("Tomas Reed", event.getString(event.getColumnIndex(CalendarContract.Events.TITLE)));
            assertEquals(start.getTimeInMillis(), event.getLong(event.getColumnIndex(CalendarContract.Events.DTSTART)));
            assertEquals(start.getTimeInMillis() + 3 * 3600000L, event.getLong(event.getColumnIndex(CalendarContract.Events.DTEND)));
            // HAS_ALARM 1 must go with exactly one Reminders row tied to this event id, set 10
            // minutes ahead with the alert method.
            assertEquals(1, event.getInt(event.getColumnIndex(CalendarContract.Events.HAS_ALARM)));
        }
        try (Cursor reminder = query(CalendarContract.Reminders.CONTENT_URI)) {
            assertEquals(1, reminder.getCount());
            reminder.moveToFirst();
            assertEquals(eventId, reminder.getLong(reminder.getColumnIndex(CalendarContract.Reminders.EVENT_ID)));
            assertEquals(10, reminder.getInt(reminder.getColumnIndex(CalendarContract.Reminders.MINUTES)));
            assertEquals(CalendarContract.Reminders.METHOD_ALERT, reminder.getInt(reminder.getColumnIndex(CalendarContract.Reminders.METHOD)));
        }
        // The app's own table links the calendar event id to the programme, so the reminder can be
        // found again later.
        try (Cursor stored = query(Tables.StoredEventColumns.CONTENT_URI)) {
            assertEquals(1, stored.getCount());
            stored.moveToFirst();
            assertEquals(eventId, stored.getLong(stored.getColumnIndex("event_id")));
        }
        // The tracker's newest event hit records the action taken.
        assertEquals("make notification", lastEventAction());

        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(activity, R.id.action_notify_untoggle));
        Host.waitFor("the reminder item again", () -> menuItem(activity, R.id.action_notify_toggle) != null);
        // Untoggling must delete the event, its reminder and the stored link, leaving all three
        // tables empty.
        assertEquals(0, count(CalendarContract.Events.CONTENT_URI));
        assertEquals(0, count(CalendarContract.Reminders.CONTENT_URI));
        assertEquals(0, count(Tables.StoredEventColumns.CONTENT_URI));
        assertEquals("remove notification", lastEventAction());
    }

    @Test
    public void openingTheAppDropsStoredRemindersWhoseCalendarEventIsGone() {
        // The calendar event is inserted directly before launch. Its id is read from the last path
        // segment of the returned URI.
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, 1);
        event.put(CalendarContract.Events.TITLE, "Nora Kestrel");
        long live = Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(CalendarContract.Events.CONTENT_URI, event).getLastPathSegment());
        // Only one calendar event exists, so programme 1100 points at a live event and programme
        // 1101 at id live + 1, which no event has.
        storeEvent(1100, live);
        storeEvent(1101, live + 1);

        // The launch runs the cleanup. The wait ends once one stored row remains, and the check
        // below confirms it is the live one.
        Host.launchSignedIn(false);
        Host.waitFor("the stale row dropped", () -> count(Tables.StoredEventColumns.CONTENT_URI) == 1);
        try (Cursor stored = query(Tables.StoredEventColumns.CONTENT_URI)) {
            stored.moveToFirst();
            assertEquals(1100, stored.getInt(stored.getColumnIndex("program_id")));
        }
    }

    @Test
    public void leavingAStageInfoBeforeItsProgrammeArrives() throws Exception {
        CoreActivity activity = openStages();
        CountDownLatch answer = new CountDownLatch(1);
        // Holds the stage's programme until the user has pressed back.
        Interceptor hold = chain -> {
            // Only the request for stage 11 is held. Every other request proceeds at once, so the
            // stages list still loads. An interrupt is rethrown as IOException, the checked
            // exception that Interceptor.intercept declares.
            if (chain.request().urlString().endsWith("/stages/11")) {
                try {
                    answer.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            return chain.proceed(chain.request());
        };
        // The interceptor goes on the app's shared client. The finally block removes it and
        // releases the latch, so no request stays blocked for later tests.
        App.getHttpClient().interceptors().add(hold);
        try {
            // button2_container is the arrow, which opens the info without playing.
            click(row(activity, 0).findViewById(R.id.button2_container));
            assertTrue(content(activity) instanceof ImpulsiveStageInfoFragment);
            activity.onBackPressed();
            // The latch is released only after back, so the response arrives once the info
            // fragment has gone.
            answer.countDown();
            // The pool's executor is read by reflection. The loop spins until nothing is running
            // or queued, so the late response has been handled before the list is checked.
            ThreadPoolExecutor requests = ReflectionHelpers.getField(ConnectionPool.get(), "pool");
            while (requests.getActiveCount() > 0 || !requests.getQueue().isEmpty()) {
                Thread.sleep(10);
            }
            Host.waitFor("the list again", () -> list(activity) != null && list(activity).getChildCount() == 2);
        } finally {
            // Counting down again does nothing when the count is already zero. It matters only if
            // an assertion failed before the first release.
            answer.countDown();
            App.getHttpClient().interceptors().remove(hold);
        }
    }

    /** The app always gives the page its stage, but newInstance and onCreate allow none. */
    @Test
    public void onStagePageWithoutAStage() {
        CoreActivity activity = Host.launch();
        ImpulsiveStageOnStageFragment page = ImpulsiveStageOnStageFragment.newInstance(null, null);
        // commitNow runs the transaction at once, so the page's view exists before it is read.
        // With no stage given, the title is empty.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.core_content, page).commitNow();
        assertEquals("", text(page.getView(), R.id.imp_stage_on_stage_title));
    }

    @Test
    public void scheduleAndProgrammeInfoSurviveTurningTheDevice() {
        awayFromSlotChange();
        // After the first turn the child fragments are restored asynchronously, hence the wait for
        // the schedule and its view.
        CoreActivity turned = turn(openSchedule());
        Host.waitFor("the schedule again", () -> schedule(turned) != null && schedule(turned).getView() != null);
        List<String> day = new ArrayList<>();
        for (int slot = 0; slot < 8; slot++) {
            day.add(SHOWS[slot % 4]);
        }
        // Day 3 had not been shown before the turn. As a day other than today, it lists all eight
        // slots.
        assertEquals("a day the pager had not shown", day, names(dayList(schedule(turned), 3)));

        // Opens the programme in slot 1 of day 3, then turns again.
        tapProgramme(turned, 3, 1);
        CoreActivity again = turn(turned);
        Host.waitFor("the programme again", () -> onStage(again) != null);
        // Counts every child fragment. Restoring must not leave a second on-stage page beside the
        // re-created one.
        assertEquals("one on-stage page", 1, children(again).size());
        assertEquals("Guest Room", text(onStage(again).getView(), R.id.imp_stage_on_stage_title));
    }

    @Test
    public void reminderActionsCompleteWhenTheUserLeavesAtOnce() {
        // The paused executor queues AsyncTask work until runAll, so the menu actions' tasks run
        // only after the user has left.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        CoreActivity activity = openTomorrowsSecondProgramme();
        chooseAndLeave(activity, R.id.action_notify_toggle, tasks);
        // By now chooseAndLeave has run the queued task, which added the calendar event and the
        // stored link.
        assertEquals(1, count(CalendarContract.Events.CONTENT_URI));
        assertEquals(1, count(Tables.StoredEventColumns.CONTENT_URI));

        // The user went back to the stage info's schedule, so the same programme is reopened from
        // its day and position.
        Host.waitFor("the schedule again", () -> schedule(activity) != null && schedule(activity).getView() != null);
        tapProgramme(activity, 1, 1);
        Host.waitFor("the cancel item", () -> menuItem(activity, R.id.action_notify_untoggle) != null);
        chooseAndLeave(activity, R.id.action_notify_untoggle, tasks);
        assertEquals(0, count(CalendarContract.Events.CONTENT_URI));
        assertEquals(0, count(CalendarContract.Reminders.CONTENT_URI));
        assertEquals(0, count(Tables.StoredEventColumns.CONTENT_URI));
    }

    /** A programme crossing midnight is on from its start until its end the next day, Saturday's too. */
    @Test
    public void aProgrammeCrossingMidnightIsOnNowOnBothDays() {
        // An end hour below the start hour marks a programme that crosses midnight.
        // Calendar.SATURDAY is 7 and SUNDAY is 1, so the next day wraps around the week. The end
        // hour is exclusive: 01:00 on Sunday is already off.
        ScheduleElement saturdayNight = new ScheduleElement();
        saturdayNight.mDay = Calendar.SATURDAY;
        saturdayNight.mStartHour = 23;
        saturdayNight.mEndHour = 1;
        assertFalse(saturdayNight.isNow(Calendar.SATURDAY, 22, 59));
        assertTrue(saturdayNight.isNow(Calendar.SATURDAY, 23, 30));
        assertTrue(saturdayNight.isNow(Calendar.SUNDAY, 0, 30));
        assertFalse(saturdayNight.isNow(Calendar.SUNDAY, 1, 0));
    }

    // ---- helpers ----

    private static CoreActivity openStages() {
        // Waits for both stage rows, because taps on a row need the RecyclerView to have laid it
        // out.
        CoreActivity activity = Host.launchSignedIn(false);
        click(activity.findViewById(R.id.core_nav_stages));
        Host.waitFor("the stages listed", () -> list(activity) != null && list(activity).getChildCount() == 2);
        return activity;
    }

    /** Impulse Stage's info, opened by its row's arrow, with its On Stage page loaded. */
    private static CoreActivity openStageInfo() {
        CoreActivity activity = openStages();
        click(row(activity, 0).findViewById(R.id.button2_container));
        // The wait also requires the pager adapter, because the on-stage page can exist before the
        // info pager is set up.
        Host.waitFor("the stage info", () -> content(activity) instanceof ImpulsiveStageInfoFragment && onStage(activity) != null
                && ((ViewPager) content(activity).getView().findViewById(R.id.imp_stage_info_pager)).getAdapter() != null);
        return activity;
    }

    /** The programme info of tomorrow's second programme, its reminder item offered. */
    private static CoreActivity openTomorrowsSecondProgramme() {
        // Called first, so a test using this helper keeps the same programme on now throughout.
        awayFromSlotChange();
        CoreActivity activity = openSchedule();
        ViewGroup tabs = (ViewGroup) ((PagerSlidingTabStrip) schedule(activity).getView().findViewById(R.id.schedule_tabs)).getChildAt(0);
        click(tabs.getChildAt(1));
        tapProgramme(activity, 1, 1);
        Host.waitFor("the reminder item", () -> menuItem(activity, R.id.action_notify_toggle) != null);
        return activity;
    }

    private static CoreActivity openSchedule() {
        CoreActivity activity = openStageInfo();
        click(content(activity).getView().findViewById(R.id.imp_stage_info_schedule_btn));
        Host.waitFor("the schedule", () -> schedule(activity) != null && schedule(activity).getView() != null);
        return activity;
    }

    /**
     * A tap, and the main looper run after it as between a user's taps (ButterKnife's click
     * listeners ignore a tap until a post from the previous one has run).
     */
    private static void click(View view) {
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a programme of a schedule page as the user does, and waits for its info. */
    private static void tapProgramme(CoreActivity activity, int page, int position) {
        // dayList moves the pager to the page first, so that page's fragment has a view to read.
        ListView list = dayList(schedule(activity), page);
        // The row is built fresh by the adapter rather than taken from laid-out children.
        // performItemClick then calls the list's item listener with it, as a tap would.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Host.waitFor("the programme info", () -> content(activity) instanceof ImpulsiveStageProgramInfoFragment
                && onStage(activity) != null);
    }

    private static ListView dayList(ImpulsiveStageScheduleFragment schedule, int page) {
        ViewPager days = (ViewPager) schedule.getView().findViewById(R.id.schedule_pager);
        // Switches pages without smooth scrolling, then idles the looper so the page fragment is
        // created before the adapter is asked for it.
        days.setCurrentItem(page, false);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment f = (Fragment) days.getAdapter().instantiateItem(days, page);
        return (ListView) f.getView().findViewById(R.id.schedule_list);
    }

    private static List<String> names(ListView list) {
        // Rows are built through the adapter, so items not laid out on screen count too.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(text(list.getAdapter().getView(i, null, list), R.id.schedule_item_name));
        }
        return names;
    }

    private static void assertTabSelected(ViewGroup tabs, int selected) {
        // assertSame relies on the font cache returning the same instance for a name, so typefaces
        // are compared by identity.
        Typeface regular = App.get().getFontCache().getTypeface(App.get(), "NeoSansCyr-Regular.ttf");
        Typeface light = App.get().getFontCache().getTypeface(App.get(), "NeoSansCyr-Light.ttf");
        for (int i = 0; i < tabs.getChildCount(); i++) {
            View tab = tabs.getChildAt(i);
            // The selected tab shows at full alpha with the regular face. Every other tab shows at
            // 0.6 with the light face.
            assertEquals(i == selected ? 1f : 0.6f, tab.getAlpha(), 0.001f);
            assertSame(i == selected ? regular : light, ((TextView) tab.findViewById(R.id.psts_tab_title)).getTypeface());
            assertSame(i == selected ? regular : light, ((TextView) tab.findViewById(R.id.psts_tab_number_title)).getTypeface());
        }
    }

    private static String weekday(CoreActivity activity, Calendar day) {
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 and maps to day_0 through day_6. For example,
        // Wednesday (4) gives day_3.
        int[] names = {R.string.day_0, R.string.day_1, R.string.day_2, R.string.day_3, R.string.day_4, R.string.day_5, R.string.day_6};
        return activity.getString(names[day.get(Calendar.DAY_OF_WEEK) - 1]);
    }

    /** The option menu's item as the action bar holds it now (after a frame has drawn it). */
    private static MenuItem menuItem(CoreActivity activity, int id) {
        // Advancing the main looper clock 20 ms lets the posted frame rebuild the options menu
        // before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Returns null before any menu has been created, so callers can poll with waitFor.
        return menu == null ? null : menu.findItem(id);
    }

    /** A turn of the device: the activity is re-created from its saved state. */
    private static CoreActivity turn(CoreActivity activity) {
        // The activity's controller is read from its shadow by reflection. recreate saves and
        // restores state and returns the new activity instance, so the old reference must not be
        // used afterwards.
        ActivityController<CoreActivity> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
        return controller.recreate().get();
    }

    /** Chooses a reminder action and goes back before its task has run, then runs it. */
    private static void chooseAndLeave(CoreActivity activity, int item, PausedExecutorService tasks) {
        // Order matters: choose, go back, idle so the programme info is popped, and confirm the
        // stage info shows, all before the queued task runs.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(activity, item));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(activity) instanceof ImpulsiveStageInfoFragment);
        tasks.runAll();
    }

    private static String lastEventAction() {
        // Scans hits from newest to oldest. "&t" holds the hit type and "&ea" the event action.
        // Returns null when no event hit exists.
        List<Map<String, String>> hits = App.getTracker().getHits();
        for (int i = hits.size() - 1; i >= 0; i--) {
            if ("event".equals(hits.get(i).get("&t"))) {
                return hits.get(i).get("&ea");
            }
        }
        return null;
    }

    private static void storeEvent(int programId, long eventId) {
        ContentValues row = new ContentValues();
        row.put("program_id", programId);
        row.put("event_id", eventId);
        // Writes straight into the app's stored-event table, bypassing the app's reminder flow.
        RuntimeEnvironment.getApplication().getContentResolver().insert(Tables.StoredEventColumns.CONTENT_URI, row);
    }

    private static Cursor query(android.net.Uri uri) {
        // Returns every row and column. Each caller must close the cursor.
        return RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
    }

    private static int count(android.net.Uri uri) {
        // The cursor is closed once its count is read.
        try (Cursor c = query(uri)) {
            return c.getCount();
        }
    }

    /** The screen's image is the picture that the server serves under that programme image's name. */
    private static void assertShowsServedImage(View screen, String image) {
        ImageView view = (ImageView) screen.findViewById(R.id.imp_stage_image);
        // The image loads asynchronously, so the check waits for a bitmap before comparing.
        Host.waitFor("the programme's image", () -> view.getDrawable() instanceof BitmapDrawable);
        // The same file is fetched from the schedule URL root and only the top-left pixel of each
        // bitmap is compared. A failed fetch becomes an AssertionError, so it fails the test.
        try (InputStream served = new URL(RequestUtil.SCHEDULE_URL_ROOT + image).openStream()) {
            assertEquals(BitmapFactory.decodeStream(served).getPixel(0, 0),
                    ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The stand-in's slot (0..7) holding the current UTC time. */
    private static int slotNow() {
        // For example, 14:20 UTC gives 14 / 3 = 4.
        return Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) / 3;
    }

    /**
     * Waits while the current slot has less than 90 s left (nothing is on from 23:59), so that the
     * programme on now stays the same through a test.
     */
    private static void awayFromSlotChange() {
        // 10800 s is one three-hour slot, and epoch multiples of it fall on UTC hours divisible by
        // 3, so this expression is the number of seconds left in the current slot. For example, at
        // 08:59:00 UTC, 60 seconds are left, so the loop waits.
        while (10800 - (System.currentTimeMillis() / 1000) % 10800 <= 90) {
            try {
                // A timeout from waitFor is caught and the loop checks again, so the wait can
                // outlast waitFor's own limit.
                Host.waitFor("the next slot", () -> 10800 - (System.currentTimeMillis() / 1000) % 10800 > 90);
            } catch (AssertionError stillWaiting) {
                // Host.waitFor gives up after ten seconds; the slot changes within ninety.
            }
        }
    }

    private static boolean playing(int stageId) {
        // The selected channel is checked for null before its id is read, so this can be polled
        // before anything is chosen.
        return App.getPlayerController().isPlaying() && App.getPlayerController().getSelectedChannel() != null
                && App.getPlayerController().getSelectedChannel().mId == stageId;
    }

    private static String title(CoreActivity activity) {
        // String.valueOf turns a null title into "null" instead of throwing.
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static Fragment content(CoreActivity activity) {
        // The fragment in the core content container, or null when there is none.
        return activity.getSupportFragmentManager().findFragmentById(R.id.core_content);
    }

    /** The content fragment's children (the support library gives null before the first). */
    private static List<Fragment> children(CoreActivity activity) {
        List<Fragment> children = content(activity).getChildFragmentManager().getFragments();
        return children != null ? children : new ArrayList<Fragment>();
    }

    private static ImpulsiveStageOnStageFragment onStage(CoreActivity activity) {
        for (Fragment f : children(activity)) {
            // Requires a view, so a page whose view has not been created yet does not count.
            if (f instanceof ImpulsiveStageOnStageFragment && f.getView() != null) {
                return (ImpulsiveStageOnStageFragment) f;
            }
        }
        return null;
    }

    private static ImpulsiveStageScheduleFragment schedule(CoreActivity activity) {
        for (Fragment f : children(activity)) {
            if (f instanceof ImpulsiveStageScheduleFragment) {
                return (ImpulsiveStageScheduleFragment) f;
            }
        }
        return null;
    }

    private static View row(CoreActivity activity, int i) {
        // Indexes the RecyclerView's laid-out children, so the row must be on screen.
        return list(activity).getChildAt(i);
    }

    private static String rowText(CoreActivity activity, int i) {
        return text(row(activity, i), R.id.on_air_item_text);
    }

    private static RecyclerView list(CoreActivity activity) {
        Fragment f = content(activity);
        // Returns null when the content is not the stages list or its view has not been created
        // yet, so callers poll it in waitFor.
        if (!(f instanceof ImpulsiveStageFragment) || f.getView() == null) {
            return null;
        }
        return (RecyclerView) f.getView().findViewById(R.id.on_air_list);
    }
}
