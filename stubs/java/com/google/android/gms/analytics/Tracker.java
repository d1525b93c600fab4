// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker: keeps every hit it is
// sent (getHits(), the stand-in's one extra accessor) instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends hits for one tracking id. Parameters set on the tracker (tracking id, app version, client
 * id, screen name) are added to every hit sent after they are set. Keys follow the Measurement
 * Protocol: &tid, &av, &cid, &cd, plus those of HitBuilders.
 */
public class Tracker {

    private static final String TAG = "Tracker";

    private final Map<String, String> mParams = new HashMap<>();
    private final List<Map<String, String>> mHits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private boolean mExceptionReporting;
    private boolean mAdvertisingIdCollection;
    private boolean mAutoActivityTracking;

    Tracker(String trackingId) {
        mParams.put("&tid", trackingId);
    }

    /** Whether uncaught exceptions would be reported as hits (the stand-in reports none). */
    public void enableExceptionReporting(boolean enable) {
        mExceptionReporting = enable;
    }

    public void enableAdvertisingIdCollection(boolean enable) {
        mAdvertisingIdCollection = enable;
    }

    /** Whether activity starts would be reported as screen views (the stand-in reports none). */
    public void enableAutoActivityTracking(boolean enable) {
        mAutoActivityTracking = enable;
    }

    public void setAppVersion(String version) {
        set("&av", version);
    }

    public void setClientId(String clientId) {
        set("&cid", clientId);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    /** Keeps the hit: the tracker's parameters overlaid with the built ones. */
    public void send(Map<String, String> params) {
        Map<String, String> hit;
        synchronized (mParams) {
            hit = new HashMap<>(mParams);
        }
        hit.putAll(params);
        Log.d(TAG, "hit " + hit);
        mHits.add(Collections.unmodifiableMap(hit));
    }

    /** The hits sent so far, oldest first. */
    public List<Map<String, String>> getHits() {
        synchronized (mHits) {
            return new ArrayList<>(mHits);
        }
    }

    private void set(String key, String value) {
        synchronized (mParams) {
            if (value == null) {
                mParams.remove(key);
            } else {
                mParams.put(key, value);
            }
        }
    }
}
