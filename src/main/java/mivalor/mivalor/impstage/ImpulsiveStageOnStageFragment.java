/*
 * Shows one schedule entry's time range, title, artist and HTML description, with the time and
 * description coloured by the entry's channel. newInstance stores the schedule and channel as JSON
 * strings in the arguments bundle, and onCreate parses them back into fields. onCreateView
 * inflates the layout, injects the views and then calls fillViews to write them. If either object
 * is null it is left out of the bundle and its field stays null, and fillViews handles both cases.
 */
package mivalor.mivalor.impstage;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.JsonParser;

import mivalor.mivalor.R;
import mivalor.mivalor.model.update.Channel;
import mivalor.mivalor.model.update.ScheduleElement;
import mivalor.mivalor.utils.ToastFragment;
import mivalor.mivalor.utils.logging.L;

public class ImpulsiveStageOnStageFragment extends ToastFragment {
	public static final String TAG = ImpulsiveStageOnStageFragment.class.getSimpleName();

	/**
	 * Argument keys; each value is the JSON text made by toJson and parsed back in onCreate.
	 */
	public static final String KEY_SCHEDULE = "schedule";
	public static final String KEY_CHANNEL = "channel";

	private ScheduleElement mSchedule;

	private Channel mChannel;

	@InjectView(R.id.imp_stage_on_stage_time)
	TextView mTimeText;

	@InjectView(R.id.imp_stage_on_stage_title)
	TextView mTitleText;

	@InjectView(R.id.imp_stage_on_stage_artist)
	TextView mArtistText;

	@InjectView(R.id.imp_stage_on_stage_text)
	TextView mMainText;

	@InjectView(R.id.imp_stage_on_stage_root)
	View root;

	/**
	 * Fragment arguments survive re-creation, so the objects travel as JSON text rather than being
	 * held only in fields.
	 */
	public static ImpulsiveStageOnStageFragment newInstance(ScheduleElement schedule, Channel channel) {
		ImpulsiveStageOnStageFragment f = new ImpulsiveStageOnStageFragment();
		L.d(TAG, "new impstageonstage, sched = " + schedule + ", c = " + channel);
		Bundle b = new Bundle();
		if (schedule != null) {
			b.putString(KEY_SCHEDULE, schedule.toJson().toString());
		}

		if (channel != null) {
			b.putString(KEY_CHANNEL, channel.toJson().toString());
		}

		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		if (b != null) {
			String scheduleArg = b.getString(KEY_SCHEDULE);
			if (scheduleArg != null) {
				// getAsJsonObject throws if the stored string is not a JSON object.
				mSchedule = new ScheduleElement(new JsonParser().parse(scheduleArg).getAsJsonObject(), false);
			}

			String channelArg = b.getString(KEY_CHANNEL);
			if (channelArg != null) {
				mChannel = new Channel(new JsonParser().parse(channelArg).getAsJsonObject());
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_impulsive_stage_on_stage, container, false);
		// Injection must come before fillViews, which writes to the injected TextViews.
		ButterKnife.inject(this, root);

		fillViews();

		return root;
	}

	/**
	 * With no schedule, all four texts are cleared. The main text is made visible and recoloured
	 * either way. With no channel, the time and main text keep the layout's colour (both use the
	 * same text appearance).
	 */
	private void fillViews() {
		L.d(TAG, "fillviews " + mSchedule);
		int color = mChannel != null ? mChannel.mColorInteger : mMainText.getCurrentTextColor();
		mMainText.setVisibility(View.VISIBLE);
		if (mSchedule != null) {
			L.d(TAG, "fillViews: " + mSchedule.toJson().toString() );
			String startHour;
			// Each of the four parts is padded to two digits when below 10; a start of 9 and 5
			// with an end of 21 and 30 gives "09:05 - 21:30".
			if (mSchedule.mStartHour < 10) {
				startHour = "0" + mSchedule.mStartHour;
			} else {
				startHour = "" + mSchedule.mStartHour;
			}
			String startMinute;
			if (mSchedule.mStartMinute < 10) {
				startMinute = "0" + mSchedule.mStartMinute;
			} else {
				startMinute = "" + mSchedule.mStartMinute;
			}

			String endHour;
			if (mSchedule.mEndHour < 10) {
				endHour = "0" + mSchedule.mEndHour;
			} else {
				endHour = "" + mSchedule.mEndHour;
			}
			String endMinute;
			if (mSchedule.mEndMinute < 10) {
				endMinute = "0" + mSchedule.mEndMinute;
			} else {
				endMinute = "" + mSchedule.mEndMinute;
			}
			mTimeText.setText(startHour + ":" + startMinute + " - " + endHour + ":" + endMinute);
			mTitleText.setText(mSchedule.mName);
			mArtistText.setText(mSchedule.mAuthor);
			L.d(TAG, "description = " + mSchedule.mDescription);
			// The description is parsed as HTML, so its tags show as styling rather than as
			// literal text.
			mMainText.setText(Html.fromHtml(mSchedule.mDescription));
		} else {
			mTitleText.setText("");
			mTimeText.setText("");
			mMainText.setText("");
			mArtistText.setText("");
		}
		mTimeText.setTextColor(color);
		mMainText.setTextColor(color);
	}

	@Override
	public View getViewToAdjustPadding() {
		// Returns the injected field, not the local variable of the same name in onCreateView; it
		// is null until injection has run.
		return root;
	}

	@Override public String getScreenName() {
		return "Stage info - On Stage";
	}

}
