// Stand-in for the Facebook SDK's com.facebook.FacebookSdk: signs in stand-in accounts (see
// login.LoginManager); no Facebook service is reached.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

/** SDK set-up: must run before AccessToken or LoginManager are used. */
public final class FacebookSdk {

    /** Where the stand-in keeps its account and the current token. */
    static final String PREFS = "com.facebook.standin";

    private static Context sContext;

    private FacebookSdk() {
    }

    /** Keeps the application context and restores the token saved by an earlier run. */
    public static synchronized void sdkInitialize(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        AccessToken.loadCurrentAccessToken(getPreferences());
    }

    public static synchronized Context getApplicationContext() {
        if (sContext == null) {
            throw new FacebookException("The SDK has not been initialized, call FacebookSdk.sdkInitialize() first");
        }
        return sContext;
    }

    /** The stand-in's own preferences (kept across logins and app restarts). */
    public static SharedPreferences getPreferences() {
        return getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
