/*
 * Shows one stage program entry: a header image sized to the screen width, a sliding panel holding
 * the on-stage child fragment, a play/pause button for the stage's channel, and a menu to add or
 * remove a calendar reminder. onCreate parses the channel and schedule from JSON arguments.
 * onCreateView depends on that schedule, builds the views and starts a loader over stored events
 * for the program's id. The loader's result sets eventID and asks the activity to inflate the
 * matching menu, and the menu items start background tasks that write to the calendar provider and
 * the stored-events table. A player listener registered in onAttach and removed in onDetach keeps
 * the button icon in step with the player.
 */
package mivalor.mivalor.impstage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import mivalor.mivalor.App;
import mivalor.mivalor.R;
import mivalor.mivalor.activities.CoreActivity;
import mivalor.mivalor.db.Tables;
import mivalor.mivalor.model.update.Channel;
import mivalor.mivalor.model.update.ScheduleElement;
import mivalor.mivalor.player.PlayerControllerCallbackBaseImpl;
import mivalor.mivalor.playerservice.PlayerController;
import mivalor.mivalor.utils.ToastFragment;
import mivalor.mivalor.utils.animation.AnimationUtil;
import mivalor.mivalor.utils.logging.L;

import java.util.Arrays;
import java.util.TimeZone;

public class ImpulsiveStageProgramInfoFragment extends ToastFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	public static final String TAG = ImpulsiveStageProgramInfoFragment.class.getSimpleName();

	/**
	 * Argument keys; the values are JSON strings produced by newInstance.
	 */
	public static final String KEY_SCHEDULE_ELEMENT = "schedule";

	private ScheduleElement mSchedule;

	public static final String KEY_CHANNEL = "channel";
	private Channel mThisStage;

	@InjectView(R.id.imp_stage_image)
	ImageView mImageView;

	@InjectView(R.id.imp_stage_info_sliding_up_panel)
	SlidingUpPanelLayout mSlidingPanel;

	@InjectView(R.id.imp_stage_info_play)
	ImageButton mPlayPauseButton;

	@InjectView(R.id.imp_stage_info_pager)
	FrameLayout mChildContainer;

	/**
	 * Height of the header image in pixels; it sizes the panel and sets how far the button moves
	 * while sliding.
	 */
	private int mOffsetTop;

	private ImpStageInfoPlayerCallbackImpl mPlayerListener;

	private ImpulsiveStageOnStageFragment mOnStageFragment;

	/**
	 * Whether the entry is playing now; this decides whether the button is shown and whether
	 * sliding moves it.
	 */
	private boolean mIsNow = true;

	/**
	 * Calendar event id read from the stored-events row, or -1 when none was found; it selects the
	 * menu and names the event that removal deletes.
	 */
	private int eventID = -1;

	public static ImpulsiveStageProgramInfoFragment newInstance(Channel channel, ScheduleElement schedule) {
		ImpulsiveStageProgramInfoFragment f = new ImpulsiveStageProgramInfoFragment();
		Bundle b = new Bundle();
		// Both arguments must be non-null, since toJson is called on each.
		b.putString(KEY_CHANNEL, channel.toJson().toString());
		b.putString(KEY_SCHEDULE_ELEMENT, schedule.toJson().toString());
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			String scheduleString = getArguments().getString(KEY_SCHEDULE_ELEMENT);
			String channelString = getArguments().getString(KEY_CHANNEL);
			// The channel is parsed only when a non-empty schedule string exists, and both casts
			// assume a JSON object.
			if (scheduleString != null && !scheduleString.isEmpty()) {
				JsonParser parser = new JsonParser();
				JsonObject scheduleJson = (JsonObject) parser.parse(scheduleString);
				mSchedule = new ScheduleElement(scheduleJson, false);
				JsonObject channelJson = (JsonObject) parser.parse(channelString);
				mThisStage = new Channel(channelJson);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Needs mSchedule; if the arguments lacked a schedule, it is still null here.
		mIsNow = mSchedule.isNow();

		View root = inflater.inflate(R.layout.fragment_impulsive_stage_program_info, container, false);
		ButterKnife.inject(this, root);
		// Sets the icon right away when stages are already playing; mPlayerListener exists because
		// onAttach runs before onCreateView.
		if (App.getPlayerController().getCurrentChannelType() ==
				PlayerController.ChannelType.STAGES) {
			mPlayerListener.onStateChanged(App.getPlayerController().isPlaying());
		}

		// The child fragment is added through the child manager, so its lifecycle follows this
		// fragment. A view created again (back stack, re-creation) finds it there already.
		if (getChildFragmentManager().findFragmentByTag(ImpulsiveStageOnStageFragment.TAG) == null) {
			mOnStageFragment = ImpulsiveStageOnStageFragment.newInstance(mSchedule, mThisStage);
			getChildFragmentManager().beginTransaction()
					.add(mChildContainer.getId(), mOnStageFragment, ImpulsiveStageOnStageFragment.TAG)
					.attach(mOnStageFragment).commit();
		}
		if (!mIsNow) {
			mPlayPauseButton.setVisibility(View.GONE);
		} else {
			mPlayPauseButton.setVisibility(View.VISIBLE);
		}
		Point size = new Point();
		((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
		// Scales the image to the screen width while keeping its aspect ratio: a screen twice
		// IMAGE_WIDTH wide gives a height of twice IMAGE_HEIGHT. The float cast avoids integer
		// division.
		float multiplier = size.x / (float) ImpulsiveStageInfoFragment.IMAGE_WIDTH;
		float imViewHeight = ImpulsiveStageInfoFragment.IMAGE_HEIGHT * multiplier;
		RelativeLayout.LayoutParams imViewParams = (RelativeLayout.LayoutParams) mImageView.getLayoutParams();
		imViewParams.height = (int) imViewHeight;
		mImageView.setLayoutParams(imViewParams);
		// The image height becomes the panel's top offset, so the collapsed panel sits just below
		// the image.
		initSlidingUpPanel((int) imViewHeight);
		App.getImageLoader().displayImage(mSchedule.getImageUrl(), mImageView);
		setHasOptionsMenu(true);
		// Loader id 7 must match onCreateLoader and the destroyLoader call in onDetach. It lives
		// in the activity's loader manager, not the fragment's, so it has to be destroyed
		// explicitly.
		getActivity().getSupportLoaderManager().initLoader(7, null, this);
		adjustPaddingIfNeed();
		return root;
	}

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The first inflation can run before the loader finishes, when eventID still holds its
		// default of -1.
		if (eventID == -1) {
			inflater.inflate(R.menu.menu_is_no_notify, menu);
		} else {
			inflater.inflate(R.menu.menu_is, menu);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// One listener for the fragment's life, added here and removed in onDetach, so the play
		// icon follows the player.
		if (mPlayerListener == null) {
			mPlayerListener = new ImpStageInfoPlayerCallbackImpl();
		}
		App.getPlayerController().addCallback(mPlayerListener);
	}

	@Override
	public void onDetach() {
		// Pairs with addCallback in onAttach, so the controller stops calling into this fragment's
		// views.
		App.getPlayerController().removeCallback(mPlayerListener);
		super.onDetach();
		getActivity().getSupportLoaderManager().destroyLoader(7);
	}

	@Override
	public View getViewToAdjustPadding() {
		return mChildContainer;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each branch starts a background task, and both then fall through to the superclass
		// result.
		if (item.getItemId() == R.id.action_notify_untoggle) {
			getAnalyticsActivity().sendEventGA("Stages", "remove notification", "");
			removeEventFromCalendar();
		} else if (item.getItemId() == R.id.action_notify_toggle) {
			getAnalyticsActivity().sendEventGA("Stages", "make notification", "");
			addEventToCalendar();
		}
		return super.onOptionsItemSelected(item);
	}

	private void initSlidingUpPanel(int offsetTop) {
		mOffsetTop = offsetTop;
		// The panel height is known only after layout, so this listener runs once and then removes
		// itself. It only ever raises the panel height, to the space below the image: a 1600 px
		// panel with a 600 px offset gets at least 1000.
		mSlidingPanel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int mWindowHeight = mSlidingPanel.getHeight();
				if (mSlidingPanel.getPanelHeight() < mWindowHeight - mOffsetTop)
					mSlidingPanel.setPanelHeight(mWindowHeight - mOffsetTop);
				// removeOnGlobalLayoutListener exists only from API 16, so older versions use the
				// deprecated name.
				if (android.os.Build.VERSION.SDK_INT > 15) {
					mSlidingPanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					mSlidingPanel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});

		mSlidingPanel.setPanelSlideListener(new ISInfoPanelSlidingListener());
		// A fully transparent fade colour and no shadow leave the image uncovered while the panel
		// slides.
		mSlidingPanel.setCoveredFadeColor(0x00000000);
		mSlidingPanel.setShadowHeight(0);
	}

	@OnClick(R.id.imp_stage_info_play)
	void togglePlayPause() {
		AnimationUtil.playClickPulseAnimation(mPlayPauseButton);
		// There are three cases: another channel type switches to stages and selects this stage;
		// this stage already selected toggles playback; any other stage selects this one.
		if (App.getPlayerController().getCurrentChannelType() != PlayerController.ChannelType.STAGES) {
			App.getPlayerController().setCurrentChannelType(PlayerController.ChannelType.STAGES);
			App.getPlayerController().selectChannel(mThisStage);
		} else {
			Channel current = App.getPlayerController().getSelectedChannel();
			if (current.equals(mThisStage)) {
				App.getPlayerController().togglePlayPauseChannel();
			} else {
				App.getPlayerController().selectChannel(mThisStage);
			}
		}
	}

	@Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Returns null for any other id or when no schedule was parsed.
		if (id == 7) {
			if (mSchedule != null) {
				return new CursorLoader(getActivity(), Tables.StoredEventColumns.CONTENT_URI,
						null, "program_id=?",
						new String[] { mSchedule.mId + "" }, null);
			}
		}

		return null;
	}

	@Override public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Only the first row is used, and its event_id column is read as an int.
		if (data != null && data.getCount() != 0 && !data.isClosed()) {
			data.moveToFirst();
			L.d(TAG, "cursor has " + Arrays.toString(data.getColumnNames()));
			eventID = data.getInt(data.getColumnIndex("event_id"));
			((CoreActivity) getActivity()).onMenuInflateRequest(R.menu.menu_is);
		} else {
			// No stored row means no calendar event, so the other menu is requested.
			eventID = -1;
			((CoreActivity) getActivity()).onMenuInflateRequest(R.menu.menu_is_no_notify);
		}
	}

	/**
	 * No cursor is kept in a field, so there is nothing to release.
	 */
	@Override public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public String getScreenName() {
		return "Stage info - Info screen";
	}

	private class ImpStageInfoPlayerCallbackImpl extends PlayerControllerCallbackBaseImpl {
		@Override
		public void onStateChanged(boolean isPlaying) {
			super.onStateChanged(isPlaying);
			// The icon is set to pause_icon_copy_2 first and only replaced when the channel type
			// is stages, so other types keep it.
			mPlayPauseButton.setImageResource(R.drawable.pause_icon_copy_2);
			PlayerController.ChannelType type = App.getPlayerController()
					.getCurrentChannelType();
			if (type == PlayerController.ChannelType.STAGES) {
				mPlayPauseButton.setImageResource(isPlaying ? R.drawable.playpause_icon_copy : R.drawable.pause_icon_copy_2);
			}
		}
	}

	private class ISInfoPanelSlidingListener extends SlidingUpPanelLayout.SimplePanelSlideListener {
		@Override
		public void onPanelSlide(View panel, float slideOffset) {
			super.onPanelSlide(panel, slideOffset);
			// The image fades as the panel rises: at slideOffset 0.5 the image and button are half
			// transparent and the button is raised by half of mOffsetTop.
			float alpha = 1f - slideOffset;
			mImageView.setAlpha(alpha);
			// The button is moved only when it is visible, which is when mIsNow is true.
			if (mIsNow) {
				mPlayPauseButton.setTranslationY(-mOffsetTop * slideOffset);
				mPlayPauseButton.setAlpha(alpha);
			}
		}
	}

	private void addEventToCalendar() {
		new AsyncAddNewEventTask().execute();
	}

	private void removeEventFromCalendar() {
		new AsyncRemoveEventTask().execute();
	}

	private class AsyncRemoveEventTask extends AsyncTask<Void, Void, Void>{
		// Taken while the fragment is attached: the user may leave before the task runs.
		private final ContentResolver mResolver = getContext().getApplicationContext().getContentResolver();

		public AsyncRemoveEventTask() {
			super();
		}

		@Override protected Void doInBackground(Void... params) {
			try {
				Uri calUri = CalendarContract.Events.CONTENT_URI;
				// Deletes the event, then its reminders, then the stored row by program id. A
				// SecurityException, as thrown without calendar permission, is printed and the
				// remaining deletes are skipped.
				int deleteResult = mResolver.delete(calUri, CalendarContract.Events._ID + "=?",
						new String[] { eventID + "" });
				Uri reminders = CalendarContract.Reminders.CONTENT_URI;
				int otherResult = mResolver.delete(reminders, CalendarContract.Reminders.EVENT_ID + "=?",
						new String[] { eventID + "" });

				mResolver.delete(Tables.StoredEventColumns.CONTENT_URI, "program_id=?",
						new String[] { mSchedule.mId + "" });
				L.d(TAG, "deletion result " + deleteResult + ", " + otherResult);
			} catch (SecurityException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	private class AsyncAddNewEventTask extends AsyncTask<Void, Void, Void> {
		// As in AsyncRemoveEventTask.
		private final ContentResolver mResolver = getContext().getApplicationContext().getContentResolver();

		public AsyncAddNewEventTask() {
			super();
		}

		@Override protected Void doInBackground(Void... params) {
			try {
				Uri calUri = CalendarContract.Events.CONTENT_URI;
				TimeZone tz = TimeZone.getDefault();
				long startMillis = mSchedule.getMillis();
				// The end time is the start plus the entry's duration in milliseconds.
				long endMillis = startMillis + mSchedule.getDurationInMillis();

				ContentValues values = new ContentValues();
				values.put(CalendarContract.Events.CALENDAR_ID, 1);
				values.put(CalendarContract.Events.TITLE, mSchedule.mAuthor);
				values.put(CalendarContract.Events.ALL_DAY, 0);
				values.put(CalendarContract.Events.DTSTART, startMillis);
				values.put(CalendarContract.Events.DTEND, endMillis);
				values.put(CalendarContract.Events.DESCRIPTION, mSchedule.mAuthor);
				values.put(CalendarContract.Events.HAS_ALARM, 1);
				values.put(CalendarContract.Events.EVENT_TIMEZONE, tz.getID());
				// The returned URI's last path segment is the new event's id, which the reminder
				// and the stored row both use.
				Uri eventUri = mResolver.insert(calUri, values);
				L.d(TAG, "eventID = " + eventUri.getLastPathSegment());
				Uri reminderUrl = CalendarContract.Reminders.CONTENT_URI;
				ContentValues contentValues = new ContentValues();
				contentValues.put(CalendarContract.Reminders.EVENT_ID, Long.parseLong(eventUri.getLastPathSegment()));
				contentValues.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
				// Adds an alert reminder 10 minutes before the event starts.
				contentValues.put(CalendarContract.Reminders.MINUTES, 10);
				mResolver.insert(reminderUrl, contentValues);

				ContentValues db = new ContentValues();
				db.put("program_id", mSchedule.mId);
				db.put("event_id", Long.parseLong(eventUri.getLastPathSegment()));

				// This row links the program id to the calendar event, so the loader can find it
				// later by program_id.
				mResolver.insert(Tables.StoredEventColumns.CONTENT_URI, db);
				eventID = -1;
			} catch (SecurityException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
