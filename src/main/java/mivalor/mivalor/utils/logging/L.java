package mivalor.mivalor.utils.logging;

/**
 * The app's main log. Unlike DBL and HL it logs while DEBUG is true. A null message is logged as
 * "null" instead of making android.util.Log throw.
 */
public class L {
    public static final boolean DEBUG = true;

    public static void d(final String TAG, final String msg) {
        if (DEBUG) {
            android.util.Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void e(final String TAG, final String msg) {
        if (DEBUG) {
            android.util.Log.e(TAG, String.valueOf(msg));
        }
    }
}
