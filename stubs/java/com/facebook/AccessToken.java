// Stand-in for the Facebook SDK's com.facebook.AccessToken: a stand-in account's token, kept in
// the stand-in's SharedPreferences so it survives restarts.
package com.facebook;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/** A signed-in user's access token. */
public final class AccessToken {

    /** How long a token (or a refresh of it) lives: 60 days. */
    public static final long LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static final String KEY_TOKEN = "current_token";
    private static final String KEY_USER_ID = "current_user_id";
    private static final String KEY_PERMISSIONS = "current_permissions";
    private static final String KEY_EXPIRES = "current_expires";

    private static AccessToken sCurrent;

    private final String mToken;
    private final String mUserId;
    private final Set<String> mPermissions;
    private final Date mExpires;

    public AccessToken(String token, String userId, Collection<String> permissions, Date expires) {
        mToken = token;
        mUserId = userId;
        mPermissions = Collections.unmodifiableSet(new HashSet<>(permissions));
        mExpires = expires;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }

    public Set<String> getPermissions() {
        return mPermissions;
    }

    public Date getExpires() {
        return mExpires;
    }

    public boolean isExpired() {
        return new Date().after(mExpires);
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    /** Sets (or with null clears) the signed-in token and saves it. */
    public static synchronized void setCurrentAccessToken(AccessToken token) {
        sCurrent = token;
        SharedPreferences.Editor editor = FacebookSdk.getPreferences().edit();
        if (token == null) {
            editor.remove(KEY_TOKEN).remove(KEY_USER_ID).remove(KEY_PERMISSIONS).remove(KEY_EXPIRES);
        } else {
            editor.putString(KEY_TOKEN, token.mToken)
                    .putString(KEY_USER_ID, token.mUserId)
                    .putString(KEY_PERMISSIONS, TextUtils.join(",", token.mPermissions))
                    .putLong(KEY_EXPIRES, token.mExpires.getTime());
        }
        editor.commit();
    }

    /**
     * Renews the current token's lifetime, on the main thread after this returns. Nothing happens
     * when no one is signed in by then.
     */
    public static void refreshCurrentAccessTokenAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken current = getCurrentAccessToken();
                if (current != null) {
                    setCurrentAccessToken(new AccessToken(current.mToken, current.mUserId, current.mPermissions,
                            new Date(System.currentTimeMillis() + LIFETIME_MS)));
                }
            }
        });
    }

    /** Restores the saved token (FacebookSdk.sdkInitialize). */
    static synchronized void loadCurrentAccessToken(SharedPreferences prefs) {
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            sCurrent = null;
            return;
        }
        String permissions = prefs.getString(KEY_PERMISSIONS, "");
        sCurrent = new AccessToken(token, prefs.getString(KEY_USER_ID, null),
                permissions.isEmpty() ? Collections.<String>emptySet() : Arrays.asList(permissions.split(",")),
                new Date(prefs.getLong(KEY_EXPIRES, 0)));
    }

    @Override
    public String toString() {
        return "AccessToken{userId=" + mUserId + ", expires=" + mExpires + ", permissions=" + mPermissions + "}";
    }
}
