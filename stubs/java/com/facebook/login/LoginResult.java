// Stand-in for the Facebook SDK's com.facebook.login.LoginResult.
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

/** What a successful login gives: the token and the permissions asked for. */
public class LoginResult {

    private final AccessToken mAccessToken;
    private final Set<String> mRecentlyGrantedPermissions;
    private final Set<String> mRecentlyDeniedPermissions;

    public LoginResult(AccessToken accessToken, Set<String> recentlyGrantedPermissions,
            Set<String> recentlyDeniedPermissions) {
        mAccessToken = accessToken;
        mRecentlyGrantedPermissions = recentlyGrantedPermissions;
        mRecentlyDeniedPermissions = recentlyDeniedPermissions;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }

    public Set<String> getRecentlyGrantedPermissions() {
        return mRecentlyGrantedPermissions;
    }

    public Set<String> getRecentlyDeniedPermissions() {
        return mRecentlyDeniedPermissions;
    }
}
