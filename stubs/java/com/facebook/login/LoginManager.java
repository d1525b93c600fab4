// Stand-in for the Facebook SDK's com.facebook.login.LoginManager: a login signs in this device's
// stand-in account at once, with no UI and no Facebook service.
package com.facebook.login;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Logs the stand-in account in and out. The account is a token string "fb-standin-" + a random
 * UUID, made on the first login and kept in the SDK's preferences, so one device keeps signing in
 * the same account (logOut does not forget it). The result reaches the callback registered with
 * registerCallback, posted to the main thread.
 */
public class LoginManager {

    private static final String TAG = "LoginManager";
    private static final String KEY_ACCOUNT_TOKEN = "account_token";
    private static final String TOKEN_PREFIX = "fb-standin-";

    private static LoginManager sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private FacebookCallback<LoginResult> mCallback;

    LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    /** The callback gets the result of the next logins (replacing any registered before). */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        logIn(permissions);
    }

    /** Clears the current token. */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn(Collection<String> permissions) {
        final Set<String> granted = permissions == null ? new HashSet<String>() : new HashSet<>(permissions);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                String token = accountToken();
                AccessToken accessToken = new AccessToken(token, token.substring(TOKEN_PREFIX.length()), granted,
                        new Date(System.currentTimeMillis() + AccessToken.LIFETIME_MS));
                AccessToken.setCurrentAccessToken(accessToken);
                Log.d(TAG, "logged in " + accessToken);
                if (mCallback != null) {
                    mCallback.onSuccess(new LoginResult(accessToken, granted, Collections.<String>emptySet()));
                }
            }
        });
    }

    /** This device's stand-in account, made on first use. */
    private static String accountToken() {
        SharedPreferences prefs = FacebookSdk.getPreferences();
        String token = prefs.getString(KEY_ACCOUNT_TOKEN, null);
        if (token == null) {
            token = TOKEN_PREFIX + UUID.randomUUID();
            prefs.edit().putString(KEY_ACCOUNT_TOKEN, token).commit();
        }
        return token;
    }
}
