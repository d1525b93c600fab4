// Stand-in for Google Analytics' com.google.android.gms.analytics.CampaignTrackingReceiver: keeps
// the install referrer it receives (in SharedPreferences) instead of reporting it.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Receives com.android.vending.INSTALL_REFERRER and keeps its "referrer" extra. */
public class CampaignTrackingReceiver extends BroadcastReceiver {

    private static final String TAG = "CampaignTrackingRcvr";
    private static final String PREFS = "standin_campaign_tracking";
    private static final String KEY_REFERRER = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra(KEY_REFERRER);
        Log.d(TAG, "referrer " + referrer);
        if (referrer == null) {
            return;
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_REFERRER, referrer).commit();
    }

    /** The last referrer received in this context's application, or null. */
    public static String getReferrer(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REFERRER, null);
    }
}
