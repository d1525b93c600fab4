// Stand-in for Fabric's io.fabric.sdk.android.Fabric: starts the kits it is given and logs it.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/** Starts kits for the application. */
public class Fabric {

    private static final String TAG = "Fabric";

    private static Fabric sSingleton;

    private final Context mContext;

    private Fabric(Context context) {
        mContext = context;
    }

    /** Starts the kits; later calls return the running instance. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sSingleton == null || sSingleton.mContext != app) {
            sSingleton = new Fabric(app);
            for (Kit kit : kits) {
                Log.d(TAG, "starting " + kit.getClass().getSimpleName());
                kit.onStart(app);
            }
        }
        return sSingleton;
    }
}
