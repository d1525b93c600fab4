package mivalor.mivalor.custom;

import android.support.annotation.MenuRes;

/**
 * If an activity wants to communicate with the Host (upper-level) Fragment
 * through one of the Base Fragments, it can implement this interface.
 */
public interface BaseFragmentCallback {

    /**
     * Do anything when menu is inflated into Toolbar
     * @param resId resource id of the inflated menu
     */
    void onMenuInflateRequest(@MenuRes int resId);

    /**
     * Show action bar menu
     */
    void onShowMenuRequest();

    /**
     * Hide action bar menu
     */
    void onHideMenuRequest();

    /**
     * Hands the host a fragment to display, along with the screen name and tag supplied by the
     * caller.
     */
    void onExtraFragmentRequest(AnalyticsFragment fragment, String screenName, String tag);
}
