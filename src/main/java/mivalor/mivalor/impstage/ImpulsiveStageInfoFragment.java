/*
 * Shows a stage's current program and its remaining schedule in a two-page pager, under an image
 * that fills the screen width inside a sliding panel, with a play button that drives the shared
 * player. The stage arrives as JSON in the arguments and is rebuilt in onCreate. onCreateView then
 * sizes the image, sets up the panel, syncs the play icon and fills the pager. On the first build
 * the program is fetched and filtered on the main thread; once a schedule item has been picked,
 * the kept schedule is reused and the schedule page opens. A player callback stays registered from
 * attach to detach.
 */
package mivalor.mivalor.impstage;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import mivalor.mivalor.App;
import mivalor.mivalor.R;
import mivalor.mivalor.api.ConnectionCallback;
import mivalor.mivalor.api.RequestUtil;
import mivalor.mivalor.custom.BaseButtonFragment;
import mivalor.mivalor.model.update.Channel;
import mivalor.mivalor.model.update.ScheduleElement;
import mivalor.mivalor.player.PlayerControllerCallbackBaseImpl;
import mivalor.mivalor.playerservice.PlayerController;
import mivalor.mivalor.utils.animation.AnimationUtil;
import mivalor.mivalor.utils.logging.L;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

//shows the current program and the schedule of a stage in a pager, switched by two buttons
public class ImpulsiveStageInfoFragment extends BaseButtonFragment implements ImpulsiveStageScheduleFragment.OnScheduleItemSelectedListener {
    public static final String TAG = ImpulsiveStageInfoFragment.class.getSimpleName();
    /**
     * The image's 1080:709 ratio is used to derive its on-screen height from the screen width.
     */
    public static final int IMAGE_WIDTH = 1080;
   public static final int IMAGE_HEIGHT = 709;

    @InjectView(R.id.imp_stage_info_root)
    FrameLayout mRootLayout;

    @InjectView(R.id.imp_stage_info_sliding_up_panel)
    SlidingUpPanelLayout mSlidingPanel;

    @InjectView(R.id.imp_stage_info_play)
    ImageButton mPlayPauseButton;

    @InjectView(R.id.imp_stage_info_on_stage_btn)
    Button mOnStageButton;

    @InjectView(R.id.imp_stage_info_schedule_btn)
    Button mScheduleButton;

    @InjectView(R.id.imp_stage_info_pager)
    ViewPager mChildFragmentPager;

    @InjectView(R.id.imp_stage_image)
    ImageView mImage;

    @InjectView(R.id.imp_stage_button_container)
    View mButtonContainer;

    /**
     * Image height in pixels; it sets the collapsed panel height and how far the play button moves
     * as the panel slides.
     */
    private int mOffsetTop;

    private Channel mStage;
    /**
     * Program elements whose end lies after the fetch time; this list is kept and reused when the
     * view is rebuilt.
     */
    ArrayList<ScheduleElement> mSchedule;
    private ScheduleElement mCurrent;
    /**
     * -1 means no schedule item has been picked. initFragmentPager uses it to choose between
     * fetching and reuse, and the schedule page gets it as its start position, with -1 mapped to
     * 0.
     */
    private int mLastScheduleItemSelected = -1;

    private ImpStageInfoPlayerCallbackImpl mPlayerListener;
    public static final String CHANNEL="channel";

    private ImpulsiveStageChildFragmentPagerAdapter mPagerAdapter;

    public static ImpulsiveStageInfoFragment newInstance(Channel stage) {
        ImpulsiveStageInfoFragment fragment = new ImpulsiveStageInfoFragment();
        Bundle args = new Bundle();
        // The channel travels as its JSON string, so stage must not be null; onCreate parses the
        // string back.
        args.putString(CHANNEL, stage.toJson().toString());
        fragment.setArguments(args);
        return fragment;
    }

    public ImpulsiveStageInfoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ( getArguments() != null) {
            String channelString =  getArguments().getString(CHANNEL);
            // A missing or empty string leaves mStage null.
            if ( channelString != null && !channelString.isEmpty()) {
                JsonObject channelJson = (JsonObject) new JsonParser().parse(channelString);
                mStage = new Channel(channelJson);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_impulsive_stage_info, container, false);
        ButterKnife.inject(this, root);

        //calculate layout values
        Point size = new Point();
        WindowManager w = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        w.getDefaultDisplay().getSize(size);
        // Worked example: a 720 px wide screen gives a multiplier of 720/1080 ≈ 0.667 and a height
        // of 709 × 0.667 ≈ 472.7, which becomes 472 after the int cast.
        float multiplier = size.x / (float) IMAGE_WIDTH;
        float imViewHeight = IMAGE_HEIGHT*multiplier;
        RelativeLayout.LayoutParams imViewParams = (RelativeLayout.LayoutParams) mImage.getLayoutParams();
        imViewParams.height = (int) imViewHeight;
        mImage.setLayoutParams(imViewParams);

        // The same truncated height becomes the panel offset, so the collapsed panel starts just
        // below the image.
        initSlidingUpPanel((int)imViewHeight);
        if ( App.getPlayerController().getCurrentChannelType() == PlayerController.ChannelType.STAGES ) {
            // mPlayerListener is set at this point because onAttach runs before onCreateView.
            mPlayerListener.onStateChanged(App.getPlayerController().isPlaying());
        }
        initFragmentPager();

        adjustPaddingIfNeed();
        return root;
    }



    private void initSlidingUpPanel( int offsetTop) {
        // The panel's own height is known only after layout. A one-shot layout listener therefore
        // sets the collapsed height to the panel height minus the image height, for example 1200 −
        // 472 = 728.
        mOffsetTop = offsetTop;
        //register ON view layout listener for changing the panel height when we know him the view size
        mSlidingPanel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                    int mWindowHeight = mSlidingPanel.getHeight();

                    mSlidingPanel.setPanelHeight(mWindowHeight-mOffsetTop);

                    //remove the listener
                    if (Build.VERSION.SDK_INT > 15) {
                        mSlidingPanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        mSlidingPanel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

            }
        });
        mSlidingPanel.setPanelSlideListener(new ISPanelSlidingListener());

        //no fade color and no shadow
        mSlidingPanel.setCoveredFadeColor(0x0);
        mSlidingPanel.setShadowHeight(0);
    }



    private void initFragmentPager() {

        L.d(TAG, "initFragmentPager, lastSelectedItem = "+mLastScheduleItemSelected);
        // -1 marks the first build, when no schedule has been loaded or picked yet.
        if ( mLastScheduleItemSelected == -1 ) {
            //load the stage program; keep the current element and the ones not yet ended
            RequestUtil.Stages.withTag(TAG).getStageInfo(mStage.mId, new ConnectionCallback<JsonObject>() {
                @Override
                public void success(final JsonObject responseEntity) {
                    L.d(TAG, "success " + responseEntity);
                    // The work is moved to the UI thread because it changes views and sets the
                    // pager adapter. The user may have left the screen by then, so a detached
                    // fragment drops the answer.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded()) return;
                            // The schedule is rebuilt on each answer. Without a "program" key the
                            // adapter still gets an empty list, and mCurrent keeps whatever value
                            // it already had.
                            mSchedule = new ArrayList<ScheduleElement>();
                            if (responseEntity.has("program")) {
                                JsonArray program = responseEntity.get("program").getAsJsonArray();
                                L.d(TAG, "result = " + program);

                                // Calendar fields decide which element runs now, while wall-clock
                                // millis decide which elements have already ended.
                                long millisCurrent = System.currentTimeMillis();

                                Calendar calendar = Calendar.getInstance();
                                int currDay = calendar.get(Calendar.DAY_OF_WEEK);

                                int currH = calendar.get(Calendar.HOUR_OF_DAY);
                                int currM = calendar.get(Calendar.MINUTE);
                                ScheduleElement e;

                                for (int i = 0; i < program.size(); i++) {
                                    L.d(TAG, "got program " + program.get(i).getAsJsonObject());
                                    e = new ScheduleElement(program.get(i).getAsJsonObject(), true);
                                    if ( e.mName.contains("ESSENTIAL IMPULSES") ) {
                                        L.d(TAG, "DEBUG HERE");
                                    }
                                    if (e.isNow(currDay, currH, currM)) {
                                        // If several elements match, the last one in the array
                                        // becomes the current one.
                                        mCurrent = e;
                                    }

                                    // Only elements with an end strictly after the fetch time are
                                    // kept.
                                    if (e.getMillisEnd() > millisCurrent) {
                                        mSchedule.add(e);
                                    }
                                }
                                // The image changes only when a current element was found;
                                // otherwise the layout's image stays.
                                if ( mCurrent != null ) {
                                    App.getImageLoader().displayImage(mCurrent.getImageUrl(), mImage);
                                }
                            }

                            // The adapter is built after filtering, so both pages receive the
                            // final mCurrent and mSchedule.
                            mPagerAdapter = new ImpulsiveStageChildFragmentPagerAdapter(getChildFragmentManager(), mCurrent, mSchedule);
                            mChildFragmentPager.setAdapter(mPagerAdapter);

                            //first screen
                            onOnStageButtonClick();

                        }
                    });
                }

                @Override
                public void error(String errorCode) {
                    L.d(TAG, "error " + errorCode);
                    showToast(errorCode);
                }
            });

            // The On Stage button is marked right away, before the answer arrives, so the buttons
            // show a state while the program loads.
            selectButton(mOnStageButton);
        } else {
            // This reuse branch makes no request. It shows the schedule page, because a selection
            // there is what moved mLastScheduleItemSelected off -1.
            if ( mCurrent != null ) {
                App.getImageLoader().displayImage(mCurrent.getImageUrl(), mImage);
            }
            mPagerAdapter = new ImpulsiveStageChildFragmentPagerAdapter(getChildFragmentManager(), mCurrent, mSchedule);
            mChildFragmentPager.setAdapter(mPagerAdapter);
            L.d(TAG, "adapter = "+mPagerAdapter+", set current item "+mLastScheduleItemSelected);

            onScheduleButtonClick();
        }

    }



    private void initWithTestData(JsonArray program) {
        ScheduleElement schedule = new ScheduleElement();
        schedule.mId = 10;
        schedule.mDay = 2;
        schedule.mIsOnStage = true;
        schedule.mProgramDate = 30;
        schedule.mStartHour = 17;
        schedule.mEndHour = 21;
        schedule.mStartMinute = 30;
        schedule.mEndMinute = 35;
        schedule.mAuthor = "Sample Performer";
        schedule.mImg = "564b0539688f6.jpg";
        schedule.mDescription = getString(R.string.is_info_on_stage_text_sample);
        program.add(schedule.toJson());
    }

    @OnClick(R.id.imp_stage_info_play)
    void togglePlayPause() {
        getAnalyticsActivity().sendEventGA("Stages", "click on play in info screen", "") ;
        AnimationUtil.playClickPulseAnimation(mPlayPauseButton);

        // There are three cases: switch the player to stages and pick this stage, toggle
        // play/pause when this stage is already selected, or switch to this stage from another
        // selected stage.
        if ( App.getPlayerController().getCurrentChannelType() != PlayerController.ChannelType.STAGES) {
            App.getPlayerController().setCurrentChannelType(PlayerController.ChannelType.STAGES);
            App.getPlayerController().selectChannel(mStage);
        } else {
            Channel current = App.getPlayerController().getSelectedChannel();
            if ( current.equals(mStage) ) {
                App.getPlayerController().togglePlayPauseChannel();
            } else {
                App.getPlayerController().selectChannel(mStage);
            }
        }
    }

    @OnClick(R.id.imp_stage_info_on_stage_btn)
    void onOnStageButtonClick() {
        getAnalyticsActivity().startScreen("Stage info - On Stage");
        getAnalyticsActivity().sendEventGA("Stages", "show current program", "");
        selectButton(mOnStageButton);
        unselectButton(mScheduleButton);

        // Page 0 is the On Stage fragment and page 1 the schedule fragment, as getItem maps them.
        mChildFragmentPager.setCurrentItem(0, true);
    }

    @OnClick(R.id.imp_stage_info_schedule_btn)
    void onScheduleButtonClick() {
        getAnalyticsActivity().startScreen("Stage info - Schedule");
        getAnalyticsActivity().sendEventGA("Stages", "show schedule", "");

        selectButton(mScheduleButton);
        unselectButton(mOnStageButton);

        mChildFragmentPager.setCurrentItem(1, true);
    }



    @Override
    public void onScheduleItemSelected(int position) {
        L.d(TAG, "set last schedule item to "+position);
        // The position is only stored here. It takes effect the next time the view is built, when
        // initFragmentPager takes the reuse branch.
        mLastScheduleItemSelected = position;
    }

    @Override
    public String getScreenName() {
        // Follows the pager's page; the null check covers calls made while no view is bound.
        return mChildFragmentPager != null && mChildFragmentPager.getCurrentItem() >  0? "Stage info - Schedule" : "Stage info - On Stage";
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The callback is created once and reused on later attaches, so onDetach removes the same
        // object it added.
        if ( mPlayerListener == null ) {
            mPlayerListener = new ImpStageInfoPlayerCallbackImpl();
        }
        App.getPlayerController().addCallback(mPlayerListener);
    }

    @Override
    public void onDetach() {
        App.getPlayerController().removeCallback(mPlayerListener);
        super.onDetach();
    }

    @Override
    public View getViewToAdjustPadding() {
        return null;
    }

    private class ImpStageInfoPlayerCallbackImpl extends PlayerControllerCallbackBaseImpl {
        @Override
        public void onStateChanged(boolean isPlaying) {
            super.onStateChanged(isPlaying);
            int playResId  = R.drawable.playpause_icon_copy;
            int pauseResId =R.drawable.pause_icon_copy_2;
            // The pause drawable is set first, so any other channel type or channel leaves that
            // icon. Only when the selected stage equals mStage does isPlaying choose between the
            // two drawables.
            mPlayPauseButton.setImageResource(pauseResId);
            PlayerController.ChannelType type = App.getPlayerController().getCurrentChannelType();
            if ( type == PlayerController.ChannelType.STAGES ) {
                Channel c = App.getPlayerController().getSelectedChannel();
                if ( c != null && c.equals(mStage) ) {
                    mPlayPauseButton.setImageResource(isPlaying ? playResId : pauseResId);
                }
            }
        }
    }

    private class ISPanelSlidingListener extends SlidingUpPanelLayout.SimplePanelSlideListener {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
            super.onPanelSlide(panel, slideOffset);
            // slideOffset runs from 0 when collapsed to 1 when expanded. At 1 the button rises by
            // the full image height and fades out together with the image.
            mPlayPauseButton.setTranslationY(-mOffsetTop * slideOffset);

            float alpha = 1.0f - slideOffset;
            mImage.setAlpha(alpha);
            mPlayPauseButton.setAlpha(alpha);

            // The dimming reaches at most 51 of 255 alpha. For example, an offset of 0.5 gives an
            // alpha of 0.5, a c of 25 and a faint black behind the buttons.
            int c = (int) (51 * (1f - alpha));
            int bgr = Color.argb(c, 0, 0, 0);
            mButtonContainer.setBackgroundColor(bgr);
        }
    }


    private class ImpulsiveStageChildFragmentPagerAdapter extends FragmentPagerAdapter {

        /**
         * Both child pages are created once in the constructor and returned by getItem, so the
         * pager always shows these two instances.
         */
        private ImpulsiveStageOnStageFragment mOnStageFragment;
        private ImpulsiveStageScheduleFragment mScheduleFragment;

        public ImpulsiveStageChildFragmentPagerAdapter(FragmentManager fm, ScheduleElement current, List<ScheduleElement> schedule) {
            super(fm);
            L.d(TAG, "create adapter, stage = "+String.valueOf(mStage));
            mOnStageFragment = ImpulsiveStageOnStageFragment.newInstance(current, mStage);
            // The schedule page gets this fragment as its selection listener, which is how
            // onScheduleItemSelected receives picks.
            mScheduleFragment = new ImpulsiveStageScheduleFragment(mStage, schedule, ImpulsiveStageInfoFragment.this, mLastScheduleItemSelected==-1?0:mLastScheduleItemSelected);
        }

        @Override
        public Fragment getItem(int position) {
            return position == 0 ? mOnStageFragment : mScheduleFragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
