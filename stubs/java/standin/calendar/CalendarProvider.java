// Stand-in for the device's calendar provider (authority com.android.calendar), which Robolectric
// does not have: events and reminders in an in-memory SQLite database. Tests register it with
// Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar").
package standin.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

/**
 * Handles the URIs the app uses: content://com.android.calendar/events, /events/#, /reminders and
 * /reminders/#, for insert, query, update and delete. An insert returns the new row's URI, whose
 * last segment is its _id.
 */
public class CalendarProvider extends ContentProvider {

    private static final String TABLE_EVENTS = "events";
    private static final String TABLE_REMINDERS = "reminders";

    private static final int EVENTS = 1;
    private static final int EVENT_ID = 2;
    private static final int REMINDERS = 3;
    private static final int REMINDER_ID = 4;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sMatcher.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
        sMatcher.addURI(CalendarContract.AUTHORITY, "events/#", EVENT_ID);
        sMatcher.addURI(CalendarContract.AUTHORITY, "reminders", REMINDERS);
        sMatcher.addURI(CalendarContract.AUTHORITY, "reminders/#", REMINDER_ID);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (sMatcher.match(uri)) {
            case EVENTS:
                return "vnd.android.cursor.dir/event";
            case EVENT_ID:
                return "vnd.android.cursor.item/event";
            case REMINDERS:
                return "vnd.android.cursor.dir/reminder";
            case REMINDER_ID:
                return "vnd.android.cursor.item/reminder";
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = mHelper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = sMatcher.match(uri);
        if (match != EVENTS && match != REMINDERS) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        long id = mHelper.getWritableDatabase().insertOrThrow(table(uri), null, values);
        Uri inserted = ContentUris.withAppendedId(match == EVENTS
                ? CalendarContract.Events.CONTENT_URI : CalendarContract.Reminders.CONTENT_URI, id);
        getContext().getContentResolver().notifyChange(inserted, null);
        return inserted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(table(uri), values, where(uri, selection), selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete(table(uri), where(uri, selection), selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    private static String table(Uri uri) {
        switch (sMatcher.match(uri)) {
            case EVENTS:
            case EVENT_ID:
                return TABLE_EVENTS;
            case REMINDERS:
            case REMINDER_ID:
                return TABLE_REMINDERS;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** The selection, narrowed to the row whose _id ends the URI when it names one. */
    private static String where(Uri uri, String selection) {
        int match = sMatcher.match(uri);
        if (match != EVENT_ID && match != REMINDER_ID) {
            return selection;
        }
        String byId = CalendarContract.Events._ID + "=" + ContentUris.parseId(uri);
        return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
    }

    /** In-memory database (no file name): it lasts as long as the provider. */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, null, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Unlike the device's calendar provider, which rejects an event without a start time
            // or a time zone, this table requires only a calendar id, and there is no calendars
            // table for that id to match.
            db.execSQL("CREATE TABLE " + TABLE_EVENTS + " ("
                    + CalendarContract.Events._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + CalendarContract.Events.CALENDAR_ID + " INTEGER NOT NULL, "
                    + CalendarContract.Events.TITLE + " TEXT, "
                    + CalendarContract.Events.DESCRIPTION + " TEXT, "
                    + CalendarContract.Events.DTSTART + " INTEGER, "
                    + CalendarContract.Events.DTEND + " INTEGER, "
                    + CalendarContract.Events.ALL_DAY + " INTEGER NOT NULL DEFAULT 0, "
                    + CalendarContract.Events.HAS_ALARM + " INTEGER NOT NULL DEFAULT 0, "
                    + CalendarContract.Events.EVENT_TIMEZONE + " TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_REMINDERS + " ("
                    + CalendarContract.Reminders._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + CalendarContract.Reminders.EVENT_ID + " INTEGER NOT NULL, "
                    + CalendarContract.Reminders.METHOD + " INTEGER NOT NULL DEFAULT "
                    + CalendarContract.Reminders.METHOD_DEFAULT + ", "
                    + CalendarContract.Reminders.MINUTES + " INTEGER NOT NULL DEFAULT "
                    + CalendarContract.Reminders.MINUTES_DEFAULT + ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
