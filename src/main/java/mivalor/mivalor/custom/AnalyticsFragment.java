package mivalor.mivalor.custom;

import android.support.v4.app.Fragment;

import mivalor.mivalor.activities.AnalyticsActivity;

/**
 * Basic {@link android.support.v4.app.Fragment} class that supports sending hits to Google Analytics.
 */
public abstract class AnalyticsFragment extends Fragment {

    public final static String TAG = AnalyticsFragment.class.getSimpleName();

    /**
     * Return activity reference as an {@link mivalor.mivalor.activities.AnalyticsActivity} type
     * @return {@link mivalor.mivalor.activities.AnalyticsActivity} - reference to the activity this fragment is placed in
     */
    public AnalyticsActivity getAnalyticsActivity() {
        // Throws ClassCastException if the host activity is not an AnalyticsActivity. Returns null
        // while the fragment is detached.
        return ((AnalyticsActivity) getActivity());
    }

    /**
     * Each subclass supplies a fixed, readable name, e.g. "Auth intro screen".
     */
    public abstract String getScreenName();

}
