/*
 * Shows one stage's week as seven swipeable day pages, each a ScheduleListFragment, under a tab
 * strip naming the weekday and its date. The four-argument constructor buckets the schedule
 * elements into seven per-weekday lists and sorts each by start. It then trims today's list so it
 * begins at the item on now. onCreateView injects the pager and tabs and only then builds the
 * adapter, which maps page 0 to today and later pages to the following days by wrapping over the
 * week. The adapter's calendar is taken once when the adapter is built, and it drives both the day
 * mapping and the tab dates.
 */
package mivalor.mivalor.impstage;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.astuetz.PagerSlidingTabStrip;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import mivalor.mivalor.R;
import mivalor.mivalor.model.update.Channel;
import mivalor.mivalor.model.update.ScheduleElement;
import mivalor.mivalor.utils.ToastFragment;
import mivalor.mivalor.utils.logging.L;
import mivalor.mivalor.views.withfont.FontedTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Data comes in through the four-argument constructor, so the lint check for fragment
 * constructors is suppressed. That constructor also leaves the stage and the day lists in the
 * arguments, from which onCreate takes them back when the system re-creates the fragment through
 * the empty one (the listener is not kept, as in ScheduleListFragment).
 */
@SuppressLint("ValidFragment")
public class ImpulsiveStageScheduleFragment extends ToastFragment {

    public static final String TAG = ImpulsiveStageScheduleFragment.class.getSimpleName();

    @InjectView(R.id.schedule_pager) ViewPager mViewPager;
    @InjectView(R.id.schedule_tabs) PagerSlidingTabStrip mTabs;

    private OnScheduleItemSelectedListener mListener;
    /**
     * Page selected once the pager is set up; it counts from today, so 0 is today's page.
     */
    private int mPageToShow = 0;
    /**
     * Flat list as passed in; only the constructor reads it.
     */
    private List<ScheduleElement> mSchedulePool;
    /**
     * Seven lists indexed by Calendar.DAY_OF_WEEK minus one, so index 0 is Sunday; null when no
     * elements were passed, and then every page gets a null list.
     */
    private List<List<ScheduleElement>> mSchedule;
    private Channel mCurrentStage;

    private static final String KEY_STAGE = "stage";
    private static final String KEY_DAYS = "days";

    public ImpulsiveStageScheduleFragment() {
        // Required empty public constructor
    }

    public ImpulsiveStageScheduleFragment(Channel currentStage, List<ScheduleElement> schedule,
                                          OnScheduleItemSelectedListener listener, int pageToShow) {
        mSchedulePool = schedule;
        mCurrentStage = currentStage;
        mListener = listener;
        mPageToShow = pageToShow;
        // A null or empty pool leaves mSchedule null, and then no days key is written below.
        if (mSchedulePool != null && !mSchedulePool.isEmpty()) {
            mSchedule = new ArrayList<>();
            for (int i = 0; i < 7; i++) mSchedule.add(new ArrayList<ScheduleElement>());
            for (int i = 0; i < mSchedulePool.size(); i++) {
                ScheduleElement el = mSchedulePool.get(i);
                // mDay is taken as 1 to 7, so a 3 lands in index 2; a value outside that range
                // throws from get.
                mSchedule.get(el.mDay - 1).add(el);
            }
            for (int k = 0; k < 7; k++) {
                List<ScheduleElement> mList = mSchedule.get(k);
                Collections.sort(mList, new Comparator<ScheduleElement>() {
                    @Override
                    public int compare(ScheduleElement lhs, ScheduleElement rhs) {
                        return lhs.earlierThan(rhs) ? -1 : 1;
                    }
                });
            }

            Calendar c = Calendar.getInstance();
            // DAY_OF_WEEK runs from 1 for Sunday to 7, so this picks the bucket that elements for
            // today's weekday went into.
            List<ScheduleElement> today = mSchedule.get(c.get(Calendar.DAY_OF_WEEK) - 1);
            int indexOfCurrent = -1;
            if (today != null && !today.isEmpty()) {
                for (int i = 0; i < today.size(); i++)
                    if (today.get(i).isNow(c.get(Calendar.DAY_OF_WEEK), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))) {
                        indexOfCurrent = i;
                        break;
                    }
            }
            L.d(TAG, "index of current = " + indexOfCurrent);
            // Drops the items before the one on air so today's page starts with it: for five items
            // with the current one at index 2, two removals leave three. With nothing on air,
            // indexOfCurrent stays -1 and nothing is removed.
            for (int i = 0; i < indexOfCurrent; i++) today.remove(0);
        }

        Bundle b = new Bundle();
        // currentStage must be non-null, since its JSON is written whatever the schedule holds.
        b.putString(KEY_STAGE, currentStage.toJson().toString());
        // The lists are saved after trimming, so a re-created fragment shows the same shortened
        // today.
        if (mSchedule != null) {
            JsonArray days = new JsonArray();
            for (List<ScheduleElement> day : mSchedule) {
                JsonArray array = new JsonArray();
                for (ScheduleElement e : day) array.add(e.toJson());
                days.add(array);
            }
            b.putString(KEY_DAYS, days.toString());
        }
        setArguments(b);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fragment re-created by the system lacks the stage here.
        if (mCurrentStage == null && getArguments() != null) {
            JsonParser parser = new JsonParser();
            mCurrentStage = new Channel(parser.parse(getArguments().getString(KEY_STAGE)).getAsJsonObject());
            String days = getArguments().getString(KEY_DAYS);
            // A missing days key leaves mSchedule null, the same as a fragment built with no
            // elements.
            if (days != null) {
                mSchedule = new ArrayList<>();
                for (JsonElement day : parser.parse(days).getAsJsonArray()) {
                    List<ScheduleElement> list = new ArrayList<>();
                    // The times are already local, as in ScheduleListFragment.
                    for (JsonElement e : day.getAsJsonArray()) list.add(new ScheduleElement(e.getAsJsonObject(), false));
                    mSchedule.add(list);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_impulsive_stage_schedule, container, false);
        // Views must be injected before initViewPager, which uses both of them.
        ButterKnife.inject(this, root);

        initViewPager();
        adjustPaddingIfNeed();

        return root;
    }

    private void initViewPager() {
        mViewPager.setAdapter(new ImpulsiveStageScheduleFragment.ScheduleViewPagerAdapter(getChildFragmentManager(), mListener));
        // The tab strip builds its tabs from the pager's adapter, so the adapter is set first.
        mTabs.setViewPager(mViewPager);
        mViewPager.setCurrentItem(mPageToShow);
    }

    @Override
    public View getViewToAdjustPadding() {
        return mViewPager;
    }

    @Override
    public String getScreenName() {
        return "Stage info - Schedule";
    }

    /**
     * Handed through the adapter to each day page.
     */
    public interface OnScheduleItemSelectedListener {
        public void onScheduleItemSelected(int position);
    }

    /**
     * Serves seven pages starting from the adapter's calendar day, and a tab view for each with
     * the weekday name and a dd.MM date.
     */
    private class ScheduleViewPagerAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.CustomTabProvider {

        private OnScheduleItemSelectedListener mSelectionListener;
        /**
         * getCustomTabView shifts this calendar for a moment and must restore it, because
         * getDayForPosition reads it afterwards.
         */
        private Calendar c;

        public ScheduleViewPagerAdapter(FragmentManager fm, OnScheduleItemSelectedListener selectionListener) {
            super(fm);
            mSelectionListener = selectionListener;
            // Field initializers run before this body, so names and nameIds already exist here;
            // getString needs the fragment to be attached, which holds because the adapter is
            // built in onCreateView.
            for (int i = 0; i < 7; i++) {
                names[i] = getString(nameIds[i]);
            }

            c = Calendar.getInstance();
        }

        private final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM");
        private static final int COUNT = 7;
        private @IdRes
        int[] nameIds = new int[]{R.string.day_0, R.string.day_1, R.string.day_2, R.string.day_3, R.string.day_4, R.string.day_5, R.string.day_6};
        private String[] names = new String[7];

        @Override
        public Fragment getItem(int position) {
            Fragment f = null;
            if (mSchedule != null) {
                // A page's list comes from the weekday mapped to its position, so page 0 receives
                // today's trimmed list.
                f = ScheduleListFragment.newInstance(mCurrentStage, mSchedule.get(getDayForPosition(position)), mSelectionListener, position);
            } else {
                // Without a schedule every page gets a null list.
                f = ScheduleListFragment.newInstance(mCurrentStage, null, mSelectionListener, position);
            }

            return f;
        }

        @Override
        public int getCount() {
            return COUNT;
        }

        @Override
        public View getCustomTabView(ViewGroup parent, int position) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View tabView = inflater.inflate(R.layout.pst_tab, null);
            TextView tvTitle = (TextView) tabView.findViewById(R.id.psts_tab_title);
            TextView tvSubTitle = (TextView) tabView.findViewById(R.id.psts_tab_number_title);

            int currentDay = c.get(Calendar.DAY_OF_WEEK);
            int offset = position;
            int DoY = c.get(Calendar.DAY_OF_YEAR);

            // Moves the calendar forward by position days to get this tab's date. The add carries
            // into the next month or year, so adding 3 to the 30th of a 31-day month gives the
            // 2nd.
            c.add(Calendar.DAY_OF_YEAR, offset);
            Date date = c.getTime();
            String out = sdf.format(date);
            L.d(TAG, "current day = " + currentDay + ", current DoY = " + DoY + ", position = " + position + ", DoW = " + c.get(Calendar.DAY_OF_WEEK) + ", DoY = " + c.get(Calendar.DAY_OF_YEAR));
            // Undoes the shift before getDayForPosition runs; otherwise this tab's name and every
            // later tab and page would be counted from the shifted day.
            c.add(Calendar.DAY_OF_YEAR, -offset);

            L.d(TAG, "getDayForPosition = " + getDayForPosition(position));

            tvTitle.setText(names[getDayForPosition(position)]);
            tvSubTitle.setText(out);
            return tabView;
        }

        private int getDayForPosition(int position) {
            // Rotates the week so that position 0 is the adapter's day. On Thursday currDay is 4,
            // so position 4 gives 8, which wraps to 1, Monday. The largest sum is 6 + 6 = 12, so
            // one subtraction is enough.
            int currDay = c.get(Calendar.DAY_OF_WEEK) - 1;
            int ind = position + currDay;
            if (ind >= 7) ind = ind - 7;

            return ind;
        }

        @Override
        public void tabSelected(View tab) {
            // A selected tab is fully opaque in the regular face; tabUnselected reverses both,
            // using 0.6 alpha and the light face.
            tab.setAlpha(1f);
            FontedTextView tvTitle = (FontedTextView) tab.findViewById(R.id.psts_tab_title);
            FontedTextView tvSubTitle = (FontedTextView) tab.findViewById(R.id.psts_tab_number_title);
            tvTitle.setFontAsset("NeoSansCyr-Regular.ttf");
            tvSubTitle.setFontAsset("NeoSansCyr-Regular.ttf");
        }

        @Override
        public void tabUnselected(View tab) {
            tab.setAlpha(0.6f);
            FontedTextView tvTitle = (FontedTextView) tab.findViewById(R.id.psts_tab_title);
            FontedTextView tvSubTitle = (FontedTextView) tab.findViewById(R.id.psts_tab_number_title);
            tvTitle.setFontAsset("NeoSansCyr-Light.ttf");
            tvSubTitle.setFontAsset("NeoSansCyr-Light.ttf");
        }
    }
}
