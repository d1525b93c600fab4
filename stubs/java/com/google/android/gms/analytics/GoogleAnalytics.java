// Stand-in for Google Analytics' com.google.android.gms.analytics.GoogleAnalytics: nothing is sent
// anywhere; the trackers it makes keep their hits (see Tracker.getHits()).
package com.google.android.gms.analytics;

import android.content.Context;

/** Entry point: one per application, makes trackers. */
public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final Context mContext;
    private int mLocalDispatchPeriodSeconds;
    private boolean mInitialized;

    private GoogleAnalytics(Context context) {
        mContext = context;
    }

    /** The instance of the given context's application (a new application gets a new one). */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new GoogleAnalytics(app);
        }
        return sInstance;
    }

    /** How often, in seconds, queued hits would be dispatched. The stand-in keeps them instead. */
    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
        mLocalDispatchPeriodSeconds = dispatchPeriodInSeconds;
    }

    public Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker(trackingId);
        mInitialized = true;
        return tracker;
    }

    /** True once a tracker has been made. */
    public boolean isInitialized() {
        return mInitialized;
    }
}
