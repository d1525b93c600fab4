package mivalor.mivalor;

import android.content.ComponentName;
import android.content.pm.Signature;

import org.robolectric.Robolectric;

import mivalor.mivalor.playercore.KillNotificationService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric creates this in place of App (its "Test" + application name rule). It gives the app
 * what the system gives it on a device and Robolectric does not: a signing certificate, and a
 * bindable KillNotificationService; it starts the stand-in API server that mivalor.api.root
 * points at. App itself then runs unchanged.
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
    }
}
