/*
 * Supplies a weekly top list whose adapter builds rows from the JSON array given to the
 * constructor. Each row uses the weekly top item layout and its view holder.
 */
package mivalor.mivalor.onair;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ListAdapter;

import com.google.gson.JsonArray;

import mivalor.mivalor.R;

/**
 * The lint suppression permits a fragment built through a data-taking constructor. The system
 * recreates it (after a rotation) through the no-argument one, with no songs.
 */
@SuppressLint("ValidFragment")
public class OnAirWeeklyTopFragment extends BaseOnAirChildFragment {

    String mIndex = "1";
    String mTitle = "Bon Iver";
    String mSubtitle = "Skinny Love (Das Kapital Rerub) - 2015";
    private JsonArray mData;

    public OnAirWeeklyTopFragment() {
    }

    public OnAirWeeklyTopFragment(JsonArray data) {
        // The array is kept as given and read later in createAdapter; the no-argument constructor
        // leaves it null.
        mData = data;
    }

    @Override
    protected ListAdapter createAdapter() {
        return new SimpleListAdapter<SimpleViewHolder>(getActivity(), mData) {
            @Override
            public int getViewId() {
                return R.layout.on_air_info_weekly_top_item;
            }

            @Override
            public SimpleViewHolder getViewHolder(View itemView) {
                return new WeeklyTopViewHolder(itemView);
            }
        };
    }

    @Override
    public View getViewToAdjustPadding() {
        // Padding is adjusted on the list itself, inherited as mList.
        return mList;
    }

    @Override
    public String getScreenName() {
        // Fixed name this screen reports.
        return "On Air channel info - weekly top";
    }
}
