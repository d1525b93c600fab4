package mivalor.mivalor;

import android.content.ComponentName;
import android.content.pm.Signature;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;

import mivalor.mivalor.db.Tables;
import mivalor.mivalor.playercore.KillNotificationService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric creates this in place of App (its "Test" + application name rule). It gives the app
 * what the system gives it on a device and Robolectric does not: a signing certificate, and a
 * bindable KillNotificationService; it starts the stand-in API server that mivalor.api.root
 * points at. App itself then runs unchanged.
 *
 * Robolectric tells a cursor of a change at once, on the thread that wrote it. The support
 * library's CursorLoader reads its rows before it listens to its cursor, so the changes made in
 * between are lost to it; on this busy host that happens now and then while a screen's first
 * load runs beside the sync that fills its table, and the list stays short. Each change of the
 * app's tables is therefore told once more from the main looper, which such a load hears.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        Host.server();
        Host.reset();
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[]{new Signature("3082")};
        super.onCreate();
        KillNotificationService kill = Robolectric.buildService(KillNotificationService.class).create().get();
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, KillNotificationService.class), kill.onBind(null));
        getContentResolver().registerContentObserver(Tables.AUTHORITY_URI, true,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        getContentResolver().notifyChange(uri, this);
                    }
                });
    }
}
