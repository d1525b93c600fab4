/*
 * Removes rows from the app's stored-event table on the IntentService worker thread.
 * validateDatabase starts the service with the validate action, and onHandleIntent accepts only
 * that action. checkDB then deletes every stored row whose event_id no longer matches an event in
 * the system calendar provider. A null intent or any other action does nothing.
 */
package mivalor.mivalor.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;

import mivalor.mivalor.db.Tables;
import mivalor.mivalor.utils.logging.L;

public class CalendarEventValidatorService extends IntentService {

    private static final String ACTION_VALIDATE_STORED_EVENTS = "mivalor.mivalor.services.action.VALIDATE_EVENTS";
    public static final String TAG = CalendarEventValidatorService.class.getSimpleName();

    public static void validateDatabase(Context context) {
        Intent intent = new Intent(context, CalendarEventValidatorService.class);
        intent.setAction(ACTION_VALIDATE_STORED_EVENTS);
        context.startService(intent);
    }

    public CalendarEventValidatorService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_VALIDATE_STORED_EVENTS.equals(action)) {
                checkDB();
            }
        }
    }

    // Removes stored events whose calendar event no longer exists
    private void checkDB() {
        try {
            Cursor cursor = getContentResolver().query(Tables.StoredEventColumns.CONTENT_URI,
                    null, null, null, null);
            L.d(TAG, "start checking db");
            // A null or empty cursor skips the loop entirely. The cursor is advanced by hand once
            // per row, so the loop runs getCount times.
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    int eventID = cursor.getInt(cursor.getColumnIndex("event_id"));
                    L.d(TAG, "check event " + eventID);
                    // Looks up only the _ID column for this event, and a null result is treated
                    // the same as an empty one. For example, if the stored event_id is 42 and the
                    // calendar has no row 42, the stored rows for 42 are deleted.
                    Cursor correspondedEvent = getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                            new String[]{CalendarContract.Events._ID},
                            CalendarContract.Events._ID + "=?",
                            new String[]{eventID + ""}, null);
                    if (correspondedEvent == null || correspondedEvent.getCount() == 0) {
                        L.d(TAG, "delete event " + eventID);
                        getContentResolver().delete(Tables.StoredEventColumns.CONTENT_URI, "event_id=?",
                                new String[]{eventID + ""});
                    }
                    if (correspondedEvent != null) {
                        correspondedEvent.close();
                    }
                    cursor.moveToNext();
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }catch (SecurityException e){
            // Querying the calendar provider without calendar permission throws SecurityException.
            // The exception is printed and the rest of the check is abandoned.
            e.printStackTrace();
        }
    }

}
