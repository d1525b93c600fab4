/*
 * Debug and error messages reach android.util.Log only while the constant DEBUG is true; as set,
 * both calls do nothing.
 */
package mivalor.mivalor.utils.logging;

public class DBL {
    public static final boolean DEBUG = false;

    public static void d(final String TAG, final String msg) {
        if (DEBUG) {
            android.util.Log.d(TAG, msg);
        }
    }

    public static void e(final String TAG, final String msg) {
        if (DEBUG) {
            android.util.Log.e(TAG, msg);
        }
    }
}
