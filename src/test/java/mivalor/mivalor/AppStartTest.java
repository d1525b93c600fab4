/*
 * Two Robolectric checks of how the app starts. The first launches CoreActivity from the package's
 * launcher intent while signed out and expects the intro screen inside the auth fragment. The
 * second leaves an older-version database file on disk before the app's content provider opens it,
 * then writes a favourite that carries columns the old table lacks.
 */
package mivalor.mivalor;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mivalor.mivalor.activities.CoreActivity;
import mivalor.mivalor.auth.AuthActivity;
import mivalor.mivalor.auth.SplashFragment;
import mivalor.mivalor.db.DBHelper;
import mivalor.mivalor.db.Tables;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherIntentOpensTheIntroScreenWhenSignedOut() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("mivalor.mivalor");
        CoreActivity activity = (CoreActivity) Robolectric.buildActivity(CoreActivity.class, launch).setup().get();
        // waitFor keeps running started services and idling the main looper until the fragment
        // tagged AuthActivity.TAG has been added, so the lookups below find it.
        Host.waitFor("the intro screen", () -> activity.getSupportFragmentManager()
                .findFragmentByTag(AuthActivity.TAG) != null);

        Fragment auth = activity.getSupportFragmentManager().findFragmentByTag(AuthActivity.TAG);
        // The intro screen is a child fragment placed in the auth fragment's auth_container, not a
        // fragment of the activity.
        Fragment intro = auth.getChildFragmentManager().findFragmentById(R.id.auth_container);
        assertTrue(intro instanceof SplashFragment);
        assertNotNull(intro.getView().findViewById(R.id.auth_button_sign_in));
    }

    /** An update finds the older version's database: its tables, Favorites too, are made anew. */
    @Test
    public void anUpdateRebuildsTheOlderDatabasesTables() {
        Context app = RuntimeEnvironment.getApplication();
        File path = app.getDatabasePath(DBHelper.DATABASE_NAME);
        // SQLite cannot create the file if its directory is missing, and no database has been
        // opened yet to create it.
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // The old schema has only id, singer and song, without the columns the insert below fills.
        old.execSQL("CREATE TABLE Favorites (id INTEGER PRIMARY KEY, singer TEXT NOT NULL, song TEXT NOT NULL)");
        // One below the current version, so DBHelper's upgrade path runs on the next open.
        old.setVersion(DBHelper.DATABASE_VERSION - 1);
        // Closed so that the app's helper is the next to open the file and upgrade it.
        old.close();

        ContentValues favourite = new ContentValues();
        favourite.put("id", 7);
        favourite.put("singer", "Singer");
        favourite.put("song", "Song");
        // is_stage_channel, channel and the three image columns exist only in the rebuilt table.
        favourite.put("is_stage_channel", 0);
        favourite.put("channel", "Channel");
        for (String image : new String[]{"img_600", "img_150", "img_100"}) {
            favourite.put(image, "http://example.com/" + image);
        }
        app.getContentResolver().insert(Tables.FavoritesColumns.CONTENT_URI, favourite);
        try (Cursor rows = app.getContentResolver().query(Tables.FavoritesColumns.CONTENT_URI, null, null, null, null)) {
            // A count of 1 shows the insert was stored. Had the old table been kept, the insert
            // naming its missing columns would not store a row.
            assertEquals(1, rows.getCount());
        }
    }
}
