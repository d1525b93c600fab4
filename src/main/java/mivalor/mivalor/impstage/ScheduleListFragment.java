package mivalor.mivalor.impstage;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import mivalor.mivalor.R;
import mivalor.mivalor.custom.AnalyticsFragment;
import mivalor.mivalor.custom.BaseFragmentCallback;
import mivalor.mivalor.model.update.Channel;
import mivalor.mivalor.model.update.ScheduleElement;
import mivalor.mivalor.utils.logging.L;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the stage schedule: the programmes of one day in the order given (sorted by start,
 * and for today starting at the programme on now), each as "HH:mm - HH:mm", name and author. A
 * day with no programmes shows the empty text. Tapping a programme tells the listener which page
 * was in use and opens its {@link ImpulsiveStageProgramInfoFragment}.
 * <p>
 * The stage and the day travel as JSON strings in the arguments. The listener is kept in a field
 * only, so a fragment restored by the system has none.
 */
public class ScheduleListFragment extends AnalyticsFragment implements AdapterView.OnItemClickListener {

    public static final String TAG = ScheduleListFragment.class.getSimpleName();

    private static final String KEY_STAGE = "stage";
    private static final String KEY_DAY = "day";
    private static final String KEY_PAGE = "page";

    private Channel mStage;
    private List<ScheduleElement> mDay = new ArrayList<>();
    private int mPage;
    private ImpulsiveStageScheduleFragment.OnScheduleItemSelectedListener mListener;

    private ListView mList;

    /**
     * @param stage the stage the programmes belong to
     * @param day the day's programmes, already in display order; null shows an empty day
     * @param listener told the page when a programme is tapped
     * @param page this page's position in the schedule pager
     */
    public static ScheduleListFragment newInstance(Channel stage, List<ScheduleElement> day,
                                                   ImpulsiveStageScheduleFragment.OnScheduleItemSelectedListener listener,
                                                   int page) {
        ScheduleListFragment f = new ScheduleListFragment();
        Bundle b = new Bundle();
        b.putString(KEY_STAGE, stage.toJson().toString());
        if (day != null) {
            JsonArray array = new JsonArray();
            for (ScheduleElement e : day) {
                array.add(e.toJson());
            }
            b.putString(KEY_DAY, array.toString());
        }
        b.putInt(KEY_PAGE, page);
        f.setArguments(b);
        f.mListener = listener;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            JsonParser parser = new JsonParser();
            mStage = new Channel(parser.parse(b.getString(KEY_STAGE)).getAsJsonObject());
            String dayArg = b.getString(KEY_DAY);
            if (dayArg != null) {
                // The times were moved to local time when the schedule was first read, so they
                // are not fixed again here.
                for (JsonElement e : parser.parse(dayArg).getAsJsonArray()) {
                    mDay.add(new ScheduleElement(e.getAsJsonObject(), false));
                }
            }
            mPage = b.getInt(KEY_PAGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_schedule_list, container, false);
        mList = (ListView) root.findViewById(R.id.schedule_list);
        mList.setEmptyView(root.findViewById(R.id.schedule_empty));
        mList.setAdapter(new ScheduleAdapter(getActivity()));
        mList.setOnItemClickListener(this);
        return root;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ScheduleElement element = mDay.get(position);
        L.d(TAG, "schedule item selected at page " + mPage + ": " + element.mName);
        getAnalyticsActivity().sendEventGA("Stages", "show program info", element.mName);
        if (mListener != null) {
            mListener.onScheduleItemSelected(mPage);
        }
        ImpulsiveStageProgramInfoFragment fragment = ImpulsiveStageProgramInfoFragment.newInstance(mStage, element);
        ((BaseFragmentCallback) getActivity()).onExtraFragmentRequest(fragment,
                ImpulsiveStageProgramInfoFragment.TAG, mStage.mName);
    }

    @Override
    public String getScreenName() {
        return "Stage info - Schedule";
    }

    /**
     * "09:05" for 9, 5.
     */
    private static String formatTime(int hour, int minute) {
        return (hour < 10 ? "0" + hour : "" + hour) + ":" + (minute < 10 ? "0" + minute : "" + minute);
    }

    /**
     * Rows of schedule_list_item over mDay; the time is tinted in the stage's colour.
     */
    private class ScheduleAdapter extends BaseAdapter {

        private Context mContext;

        ScheduleAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mDay.size();
        }

        @Override
        public ScheduleElement getItem(int position) {
            return mDay.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mDay.get(position).mId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.schedule_list_item, parent, false);
            }
            TextView time = (TextView) convertView.findViewById(R.id.schedule_item_time);
            TextView name = (TextView) convertView.findViewById(R.id.schedule_item_name);
            TextView author = (TextView) convertView.findViewById(R.id.schedule_item_author);

            ScheduleElement e = getItem(position);
            time.setText(formatTime(e.mStartHour, e.mStartMinute) + " - " + formatTime(e.mEndHour, e.mEndMinute));
            time.setTextColor(mStage.mColorInteger);
            name.setText(e.mName);
            // A programme without an author carries the literal "null" (see ScheduleElement).
            author.setText("null".equals(e.mAuthor) ? "" : e.mAuthor);
            return convertView;
        }
    }
}
