/*
 * Maps error code strings to localized messages; AuthErrors turns any code containing "401" into
 * the auth_unauthorized string resource.
 */
package mivalor.mivalor.utils;

import android.content.Context;
import android.support.annotation.StringRes;

import mivalor.mivalor.R;

public class ErrorUtil {

    private static String getString(Context context, @StringRes int stringId) {
        return context.getResources().getString(stringId);
    }

    public static class AuthErrors {
        public static final String UNAUTHORIZED = "401";

        public static String getErrorMessage(Context context, String errCode) {
            // Matches by substring, so "HTTP 401" and "4010" both match; null or other codes
            // return null.
            if (errCode != null && errCode.contains(UNAUTHORIZED)) {
                return getString(context, R.string.auth_unauthorized);
            }
            return null;
        }
    }
}
