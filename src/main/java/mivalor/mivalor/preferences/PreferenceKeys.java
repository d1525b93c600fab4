/*
 * Key names under which Preferences stores the user, token expiry, password, Facebook token and
 * notification flag.
 */
package mivalor.mivalor.preferences;

public interface PreferenceKeys {
    String KEY_USER = "user";

    String KEY_TOKEN_EXPIRE_TIME = "token_expire_time_millis";

    String KEY_PASS = "pass";

    String KEY_FB_TOKEN = "fb_token";

    String KEY_SUBSCRIPTON_NOTIFICATION_SHOWN = "is_shown_subscription";
}
