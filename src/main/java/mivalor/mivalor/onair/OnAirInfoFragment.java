/*
 * Shows one radio channel's details (name, logo, colour and description) in a sliding panel,
 * together with a play button and a two-page pager of last-played and weekly-top songs. The
 * channel and its type arrive as arguments and are rebuilt in onCreate. onCreateView fills the
 * views and starts mRefreshInfo, a Handler loop that requests channel info (handled by this
 * fragment's success) and song info (whose answer schedules the next run). Player state reaches
 * the play icon through a callback that is registered in onAttach and removed in onDetach, where
 * pending refreshes are also cancelled.
 */
package mivalor.mivalor.onair;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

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
import mivalor.mivalor.db.Tables;
import mivalor.mivalor.model.update.Channel;
import mivalor.mivalor.model.update.CurrentSong;
import mivalor.mivalor.player.PlayerControllerCallbackBaseImpl;
import mivalor.mivalor.playerservice.PlayerController;
import mivalor.mivalor.utils.animation.AnimationUtil;
import mivalor.mivalor.utils.logging.L;

import java.util.ArrayList;
import java.util.List;

public class OnAirInfoFragment extends BaseButtonFragment implements ConnectionCallback<JsonObject> {

    public static final String TAG = OnAirInfoFragment.class.getSimpleName();

    /**
     * Besides going into the arguments, the type is also set on the instance right away; onCreate
     * later reads it again from the arguments.
     */
    public static OnAirInfoFragment
    newInstance(PlayerController.ChannelType type, Channel channel) {
        OnAirInfoFragment fragment = new OnAirInfoFragment();

        Bundle bundle = new Bundle();
        // The channel travels as a JSON string in the arguments and is parsed back in onCreate.
        // The channel type travels beside it, so a fragment the system recreates keeps both.
        bundle.putString(CHANNEL, channel.toJson().toString());
        bundle.putSerializable(TYPE, type);

        fragment.setArguments(bundle);
        fragment.setChannelType(type);
        return fragment;
    }

    public static final String CHANNEL = "channel";
    public static final String TYPE = "type";

    @InjectView(R.id.on_air_info_root)
    FrameLayout mRoot;

    @InjectView(R.id.on_air_info_sliding_up_panel)
    SlidingUpPanelLayout mSlidingPanel;

    @InjectView(R.id.on_air_info_img)
    ImageView imvLogo;

    @InjectView(R.id.on_air_info_title)
    TextView tvTitle;

    @InjectView(R.id.on_air_info_play)
    ImageView imvPlay;

    @InjectView(R.id.on_air_info_pager)
    ViewPager fragmentPager;

    @InjectView(R.id.button_container)
    View mButtonContainer;

    @InjectView(R.id.on_air_info_last_played)
    Button mLastPlayedButton;

    @InjectView(R.id.on_air_info_weekly_top)
    Button mWeeklyTopButton;

    /**
     * Created in onAttach, which runs before onCreateView, so it exists when onCreateView calls
     * it; one instance is kept across reattaches, so onDetach removes the same object that was
     * added.
     */
    private OnAirInfoPlayerCallbackImpl mPlayerListener;

    /**
     * Null until the first channel-info response; it is built once, and later responses only swap
     * its last-played data.
     */
    private OnAirChildFragmentPagerAdapter mFragmentAdapter;

    /**
     * Rebuilt from the arguments in onCreate, and null when they carry no channel.
     */
    private Channel channel;

    @InjectView(R.id.on_air_info_description)
    TextView tvDescription;

    private PlayerController.ChannelType type;

    /**
     * Bound to the looper of the thread that builds the fragment; it runs the refresh loop and
     * carries request results back to that thread.
     */
    private Handler mRequestHandler = new Handler();

    /**
     * Pixel gap above the collapsed panel, read in initSlidingUpPanel; the slide listener also
     * moves the play button by up to this much.
     */
    private int mOffsetTop;

    public void setChannelType(PlayerController.ChannelType type) {
        this.type = type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments or no channel string, channel stays null, so onCreateView skips
        // filling the views and never starts the refresh loop.
        Bundle b = getArguments();
        if(b != null) {
            type = (PlayerController.ChannelType) b.getSerializable(TYPE);
            String chnStr = b.getString(CHANNEL);
            if(chnStr != null) {
                JsonObject chnJson = (JsonObject) new JsonParser().parse(chnStr);
                if(chnJson != null) {
                    channel = new Channel(chnJson);
                }
            }
        }
    }

    private void initSlidingUpPanel() {
        mOffsetTop = getResources().getDimensionPixelOffset(R.dimen.on_air_info_panel_offset);
        // The panel's height is only known after layout, so it is set from a one-shot global
        // layout listener.
        mSlidingPanel.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int mWindowHeight = mSlidingPanel.getHeight();
                        // The collapsed panel height is the full height minus the offset: for
                        // example, a panel 1600 px tall with a 400 px offset gets 1200 px.
                        mSlidingPanel.setPanelHeight(mWindowHeight - mOffsetTop);
                        // The listener removes itself after the first pass, so later layouts don't
                        // reset the height; removeOnGlobalLayoutListener exists only from API 16,
                        // and older versions use the deprecated name.
                        if (Build.VERSION.SDK_INT > 15)
                            mSlidingPanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        else {
                            @SuppressWarnings("deprecation")
                            ViewTreeObserver obs = mSlidingPanel.getViewTreeObserver();
                            obs.removeGlobalOnLayoutListener(this);
                        }
                    }
                });
        mSlidingPanel.setPanelSlideListener(new OnAirPanelSlidingListener());
        // A transparent fade colour and no shadow leave the covered content undimmed; the slide
        // listener draws its own darkening on the button container instead.
        mSlidingPanel.setCoveredFadeColor(0);
        mSlidingPanel.setShadowHeight(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_on_air_info, container, false);
        ButterKnife.inject(this, root);

        // The pager starts on page 0, so the last-played button starts selected to match it.
        selectButton(mLastPlayedButton);
        unselectButton(mWeeklyTopButton);

        if(channel != null) {
            tvTitle.setText(channel.mName);

            App.getImageLoader().displayImage(channel.getImageUrl(), imvLogo);

            tvTitle.setTextColor(channel.mColorInteger);

            tvDescription.setTextColor(channel.mColorInteger);
            tvDescription.setText(channel.mDescription);

            // Posting schedules the first requests on the handler instead of running them inside
            // view creation; each run then re-arms itself from the song-info response.
            mRequestHandler.post(mRefreshInfo);

            // Sets the play icon from the player's current state straight away, instead of waiting
            // for the next state change.
            mPlayerListener.onStateChanged(App.getPlayerController().isPlaying());
        }

        initSlidingUpPanel();

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(mPlayerListener == null) {
            mPlayerListener = new OnAirInfoPlayerCallbackImpl();
        }
        // Registered on each attach; onDetach removes the same instance, so callbacks stop
        // reaching a detached fragment.
        App.getPlayerController().addCallback(mPlayerListener);
    }

    @Override
    public void onDetach() {
        App.getPlayerController().removeCallback(mPlayerListener);
        // Drops any pending refresh, which ends the loop; a request already in flight is still
        // answered, but its posted work checks isAdded and does nothing.
        mRequestHandler.removeCallbacks(mRefreshInfo);
        super.onDetach();
    }

    @Override
    public View getViewToAdjustPadding() {
        return null;
    }

    @OnClick(R.id.on_air_info_play)
    void togglePlayPause() {
        getAnalyticsActivity().sendEventGA("On Air", "click on play in info screen", channel.mName);
        AnimationUtil.playClickPulseAnimation(imvPlay);
        // When the player is on the other channel type, switching starts this channel fresh: an
        // on-air channel is selected directly, and any other type first loads the sequence list
        // from the database.
        if (App.getPlayerController().getCurrentChannelType() != type) {
            App.getPlayerController().setCurrentChannelType(type);
            if (type == PlayerController.ChannelType.ON_AIR) {
                App.getPlayerController().selectChannel(channel);
            } else {
                new StartSequencesTask(channel).execute();
            }
        } else {
            // Within the same type, pressing play on the channel already selected toggles it,
            // while a different on-air channel is selected instead.
            if (type == PlayerController.ChannelType.ON_AIR) {
                if (channel.equals(App.getPlayerController().getSelectedChannel())) {
                    App.getPlayerController().togglePlayPauseCurrentPlayer();
                } else {
                    App.getPlayerController().selectChannel(channel);
                }
            } else {
                List<Channel> channelsIS;
                int mOldPos = App.getPlayerController().getCurrentISPosition();
                channelsIS = App.getPlayerController().getListOfSequences();
                // If no sequence is current (-1) or a different one is playing, every list index
                // whose channel equals this one is selected in turn; otherwise the playing
                // sequence is toggled.
                if (mOldPos == -1
                        || !channelsIS.get(App.getPlayerController().getCurrentISPosition()).equals(channel)) {
                    for(int i = 0; i < channelsIS.size(); i++) {
                        if(channelsIS.get(i).equals(channel)) {
                            App.getPlayerController().selectISPosition(i);
                        }
                    }
                } else {
                    App.getPlayerController().togglePlayPauseCurrentPlayer();
                }
            }
        }
    }

    /**
     * Reads every row of the sequences table on a background thread and turns each into a Channel;
     * then, on the main thread, it hands the list to the player and selects the row matching the
     * channel to start.
     */
    private class StartSequencesTask extends AsyncTask<Void, Void, List<Channel> > {
        private Channel mChannelToStart;

        public StartSequencesTask(Channel toStart) {
            mChannelToStart = toStart;
        }

        @Override
        protected List<Channel> doInBackground(Void... params) {
            Cursor cur = App.get().getContentResolver().query(Tables.SequencesColumns.CONTENT_URI, null, null, null,
                    null);
            List<Channel> channels = null;
            // An empty or missing cursor leaves channels null, so onPostExecute changes nothing.
            if(cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                channels = new ArrayList<>();
                for(int i = 0; i < cur.getCount(); i++) {
                    channels.add(new Channel(cur));
                    cur.moveToNext();
                }
            }
            if(cur != null) {
                // The cursor is closed whether or not any rows were read.
                cur.close();
            }

            return channels;
        }

        @Override
        protected void onPostExecute(List<Channel> res) {
            super.onPostExecute(res);
            if(res != null) {
                // The dataset is replaced before any position is selected, so the index found
                // below points into the new list.
                App.getPlayerController().setImpulsiveSequenceDataset(res);
                for(int i = 0; i < res.size(); i++) {
                    if(res.get(i).equals(mChannelToStart)) {
                        App.getPlayerController().selectISPosition(i);
                    }
                }
            }
        }
    }


    private class OnAirPanelSlidingListener extends SlidingUpPanelLayout.SimplePanelSlideListener {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
            super.onPanelSlide(panel, slideOffset);
            // slideOffset runs from 0 when collapsed to 1 when expanded; at 0.5 the play button
            // rises by half of mOffsetTop, and the logo and button are half transparent.
            imvPlay.setTranslationY(-mOffsetTop * slideOffset);
            float alpha = 1 - slideOffset;
            imvLogo.setAlpha(alpha);
            imvPlay.setAlpha(alpha);
            // The background alpha is 51 times slideOffset, truncated: 0 when collapsed, 25 at 0.5
            // and 51 (about 20% black) when expanded.
            int bgr = Color.argb((int) ((0.2f * 255) * (1- alpha)), 0, 0, 0);

            mButtonContainer.setBackgroundColor(bgr);
        }

        @Override
        public void onPanelCollapsed(View panel) {
            super.onPanelCollapsed(panel);

        }

        @Override
        public void onPanelExpanded(View panel) {
            super.onPanelExpanded(panel);
        }
    }

    private class OnAirInfoPlayerCallbackImpl extends PlayerControllerCallbackBaseImpl {
        @Override
        public void onStateChanged(boolean isPlaying) {
            super.onStateChanged(isPlaying);
            // Starts from one fixed icon, so a fragment whose channel is not the one playing
            // always shows that icon; only a match picks the icon from isPlaying.
            imvPlay.setImageResource(R.drawable.pause_icon_copy_2);
            PlayerController.ChannelType type = App.getPlayerController().getCurrentChannelType();
            if(type == PlayerController.ChannelType.ON_AIR) {
                Channel c = App.getPlayerController().getSelectedChannel();
                if(channel != null && channel.equals(c)) {
                    imvPlay.setImageResource(isPlaying ? R.drawable.playpause_icon_copy
                            : R.drawable.pause_icon_copy_2);
                }
            } else {
                // For sequences, the match is made against the channel at the current position,
                // where -1 means none is current.
                int mCurrPlayingPos = App.getPlayerController().getCurrentISPosition();
                if(mCurrPlayingPos != -1 && channel != null &&
                        App.getPlayerController().getListOfSequences().get(mCurrPlayingPos).equals(channel)) {
                    imvPlay.setImageResource(!isPlaying ? R.drawable.pause_icon_copy_2
                            : R.drawable.playpause_icon_copy);
                }
            }
        }
    }

    @Override
    public void success(final JsonObject responseEntity) {
        L.d(TAG, "success " + responseEntity);
        // The callback may arrive off the main thread, so view work is posted to the UI thread,
        // and is dropped if the fragment has been detached by then.
        mRequestHandler.post(new Runnable() {
            @Override
            public void run() {
                if(!isAdded()) {
                    return;
                }
                // Both arrays come from one response; the top-songs array only feeds the adapter
                // built on the first response.
                JsonArray lastSongs = responseEntity.getAsJsonArray("last_songs");
                JsonArray topSongs = responseEntity.getAsJsonArray("top_songs");

                if(mFragmentAdapter == null) {
                    mFragmentAdapter = new OnAirChildFragmentPagerAdapter(
                            getChildFragmentManager(),
                            lastSongs,
                            topSongs,
                            channel.mColorInteger);
                    fragmentPager.setAdapter(mFragmentAdapter);
                } else {
                    // Later responses replace only the last-played fragment, with the channel
                    // colour passed again; the weekly-top fragment from the first response stays
                    // in place.
                    mFragmentAdapter.swapLastSongs(lastSongs, channel.mColorInteger);
                    fragmentPager.setAdapter(mFragmentAdapter);
                }
            }
        });

    }


    @Override
    public void error(String errorCode) {
        L.d(TAG, "error " + errorCode);

        // Only channel-info failures land here; song-info failures are logged by their own
        // callback.
        showToast(errorCode);
    }

    @Override
    public String getScreenName() {
        // Page 1 (or any index above 0) reports weekly top; page 0, or no pager yet because the
        // views aren't injected, reports last played.
        return fragmentPager != null && fragmentPager.getCurrentItem() > 0 ? "On Air channel info - weekly top" :
            "On Air channel info - last played";
    }

    /**
     * There are always two pages: page 0 is last played and any other index is weekly top. getItem
     * returns fragments made ahead of time, not new ones on each call.
     */
    private class OnAirChildFragmentPagerAdapter extends FragmentStatePagerAdapter {
        private JsonArray mLastPlayedSongs;
        private JsonArray mWeeklyTopSongs;

        private OnAirLastPlayedFragment mLastPlayedFragment;
        private OnAirWeeklyTopFragment mWeeklyTopFragment;


        public OnAirChildFragmentPagerAdapter(FragmentManager fm, JsonArray lastPlayedData,
                                              JsonArray weeklyTopData, int color) {
            super(fm);
            mLastPlayedSongs = lastPlayedData;
            mWeeklyTopSongs = weeklyTopData;
            mLastPlayedFragment = new OnAirLastPlayedFragment(mLastPlayedSongs, color);
            mWeeklyTopFragment = new OnAirWeeklyTopFragment(mWeeklyTopSongs);
        }

        @Override
        public BaseOnAirChildFragment getItem(int position) {
            if(position == 0) {
                return mLastPlayedFragment;
            } else {
                return mWeeklyTopFragment;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        /**
         * The colour is passed again because the new fragment is built from scratch;
         * notifyDataSetChanged then tells the pager that its data changed.
         */
        public void swapLastSongs(JsonArray data, int color) {
            mLastPlayedSongs = data;
            mLastPlayedFragment = new OnAirLastPlayedFragment(mLastPlayedSongs, color);
            notifyDataSetChanged();
        }
    }

    @OnClick(R.id.on_air_info_last_played)
    public void onLastPlayedClick() {
        getAnalyticsActivity().startScreen("On Air channel info - last played");
        getAnalyticsActivity().sendEventGA("On Air", "click on last played", channel.mName);
        selectButton(mLastPlayedButton);
        unselectButton(mWeeklyTopButton);
        // Page 0 matches getItem's last-played fragment, and the second argument animates the
        // scroll.
        fragmentPager.setCurrentItem(0, true);
    }

    @OnClick(R.id.on_air_info_weekly_top)
    public void onWeeklyTopClick() {
        getAnalyticsActivity().startScreen("On Air channel info - weekly top");
        getAnalyticsActivity().sendEventGA("On Air", "click on weekly top", channel.mName);
        selectButton(mWeeklyTopButton);
        unselectButton(mLastPlayedButton);
        fragmentPager.setCurrentItem(1, true);
    }

    private Runnable mRefreshInfo = new Runnable() {

        @Override
        public void run() {
            // Each run sends two requests: channel info, answered by this fragment's success and
            // error, and song info, whose answer decides when the next run happens.
            RequestUtil.OnAir.withTag(TAG).getOnAirChannelInfo(channel.mId, OnAirInfoFragment.this);

            RequestUtil.OnAir.withTag(TAG).getOnAirSongInfo(channel.mId, new ConnectionCallback<JsonObject>() {

                @Override
                public void success(final JsonObject responseEntity) {
                    L.d(TAG, "success at getting channelInfo " + responseEntity);
                    mRequestHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Once the fragment is detached the refresh loop has ended.
                            if(!isAdded()) {
                                return;
                            }
                            CurrentSong currSong = new CurrentSong(responseEntity);
                            // refresh again a few seconds after the current song ends, or a few
                            // seconds from now when it has no time left (a live stream's song)
                            int timeToRefresh = currSong.mDuration - currSong.mCurrentPosition + 5;
                            // timeToRefresh is in seconds. A duration of 200 with position 180
                            // gives 25, so the next run comes after 25000 ms; a position past the
                            // end, such as 210, gives -5, which is raised to the 5-second floor.
                            mRequestHandler.postDelayed(mRefreshInfo, Math.max(timeToRefresh, 5) * 1000);
                        }
                    });
                }

                @Override
                public void error(String errorCode) {
                    // No new run is scheduled on this path, so the loop stops here until
                    // onCreateView posts it again.
                    L.d(TAG, "error " + errorCode + " at getting song info");
                }
            });
        }
    };
}
