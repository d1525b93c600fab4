/*
 * Logs the install referrer extra carried by an incoming broadcast. It then creates a Google
 * Analytics CampaignTrackingReceiver and passes it the same context and intent by calling its
 * onReceive directly, so campaign attribution runs inside this receiver's own call.
 */
package mivalor.mivalor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

import mivalor.mivalor.utils.logging.L;

public class ReferrerReceiver extends BroadcastReceiver {
    public static final String TAG = ReferrerReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        L.d(TAG, "receive referrer intent, extra = " + intent.getStringExtra("referrer"));
        // Pass it along to Google Analytics campaign tracking
        CampaignTrackingReceiver googleReferrerReceiver = new CampaignTrackingReceiver();
        googleReferrerReceiver.onReceive(context, intent);
    }
}
