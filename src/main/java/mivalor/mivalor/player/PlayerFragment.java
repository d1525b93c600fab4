/*
 * Drives the sliding-up player: a full-screen panel plus a floating mini player, both fed from the
 * app's PlayerController. The fragment registers as a controller callback in onAttach and
 * onResume, and unregisters in onPause and onDetach. Channel and song callbacks switch to the UI
 * thread, fill in titles, cover and year, then restart loader 5 to look the song up in the
 * favorites table; that result decides the heart icons and whether a tap adds or removes. Progress
 * is polled every 100 ms on a Handler by one of two runnables, and a panel slide listener
 * cross-fades the two views and asks the activity to show or hide its menu.
 */
package mivalor.mivalor.player;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.gson.JsonObject;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import mivalor.mivalor.App;
import mivalor.mivalor.R;
import mivalor.mivalor.activities.CoreActivity;
import mivalor.mivalor.custom.BaseFragmentCallback;
import mivalor.mivalor.db.Tables;
import mivalor.mivalor.model.update.Channel;
import mivalor.mivalor.model.update.CurrentSong;
import mivalor.mivalor.model.update.FavoriteSong;
import mivalor.mivalor.playerservice.IMediaPlayer;
import mivalor.mivalor.playerservice.PlayerController;
import mivalor.mivalor.playerservice.PlayerControllerCallback;
import mivalor.mivalor.playerservice.PlayerServiceInterface;
import mivalor.mivalor.playertest.MediaPlayerWrapper;
import mivalor.mivalor.services.FavoritesManager;
import mivalor.mivalor.utils.PlayerUtilities;
import mivalor.mivalor.utils.ShareIntentUtil;
import mivalor.mivalor.utils.ToastFragment;
import mivalor.mivalor.utils.animation.AnimationUtil;
import mivalor.mivalor.utils.logging.L;

public class PlayerFragment extends ToastFragment implements PlayerControllerCallback, LoaderManager.LoaderCallbacks<Cursor>,
        PlayerInteractionCallback {

    public static final String TAG = PlayerFragment.class.getSimpleName();

    /**
     * These are panel slide offsets, where 0 is collapsed and 1 is expanded. Between 0.3 and 0.7
     * neither request fires, so the menu keeps whatever state it last had.
     */
    public static final float DISTANCE_TO_HIDE_MENU = 0.7f;
    public static final float DISTANCE_TO_SHOW_MENU = 0.3f;

    /**
     * This is the host activity, cast in onAttach. It only receives the menu show and hide
     * requests sent by the slide listener.
     */
    private BaseFragmentCallback mCallback;

    /**
     * This is the floating mini player. Its title, subtitle, progress bar and favorite button
     * mirror the full view and are written alongside it.
     */
    @InjectView(R.id.small_player_view)
    FloatingPlayerView mPlayerView;

    @InjectView(R.id.player_container)
    ViewGroup mPlayerContainer;

    @InjectView(R.id.player_is_icon)
    ImageView mISImage;

    @InjectView(R.id.player_hide_icon)
    View mHideButton;

    @InjectView(R.id.player_title)
    TextView mPlayerTitleText;

    @InjectView(R.id.player_logo)
    ImageView mSongCover;

    @InjectView(R.id.player_progress)
    SeekBar mPlayerProgress;

    @InjectView(R.id.player_time_1)
    TextView mTimePast;

    @InjectView(R.id.player_time_2)
    TextView mTimeLeft;

    @InjectView(R.id.player_song_artist)
    TextView mSongArtist;

    @InjectView(R.id.player_song_title)
    TextView mSongTitle;

    @InjectView(R.id.player_song_year)
    TextView mSongYear;

    @InjectView(R.id.player_button_share)
    ImageView mShareButton;

    @InjectView(R.id.player_button_add_to_fav)
    ImageView mFavoritesButton;

    @InjectView(R.id.player_button_play)
    ImageView mPlayButton;

    /**
     * Holds the last song delivered by the controller. onLoadFinished overwrites its mId with the
     * id of the matching favorites row.
     */
    private CurrentSong mCurrentSong;
    /**
     * Holds the channel on screen, where null means none. onAttach uses null, together with
     * nothing playing, to keep the panel hidden.
     */
    private Channel current = null;
    /**
     * Only onLoadFinished sets this flag. changeFavoritesState reads it to choose between removing
     * and adding.
     */
    private boolean mSongIsFavorite = false;

    /**
     * The Handler is tied to the Looper of the thread that constructs the fragment, so both update
     * tasks run on that thread.
     */
    private Handler mUpdateTimeHandler = new Handler();

    private int mWindowHeight   = -1;

    /**
     * Sequence progress reads the position from the media player itself. While the player is
     * playing, prepared and in STATE_PLAYING, it refreshes the labels and reposts itself every 100
     * ms. Otherwise it shows the last known position once and stops. For example, total 180000 and
     * position 60000 give the time-left label "-" plus the timer text for 120000, and the
     * time-past label the timer text for 60000.
     */
    private Runnable mSequencesUpdateTimeTask  = new Runnable() {
        public void run() {
            PlayerServiceInterface playerService = PlayerController.getPlayerService();
            if (playerService != null) {
                IMediaPlayer mp = playerService.getMp();
                if (mp != null && mp.isPlaying()
                        && mp.isPrepared()
                        && playerService.getCurrentState() == PlayerServiceInterface.STATE_PLAYING) {
                    long currentDuration = mp.getCurrentPosition();
                    long totalDuration = mp.getDuration();
                    // A position of 0 leaves the labels untouched, but the task is still reposted
                    // below so the loop keeps running.
                    if (currentDuration != 0) {
                        mTimeLeft.setText("-" + PlayerUtilities.milliSecondsToTimer(totalDuration - currentDuration));
                        mTimePast.setText(PlayerUtilities.milliSecondsToTimer(currentDuration));
                        int progress = PlayerUtilities.getProgressPercentage(currentDuration, totalDuration);
                        updateSeekProgress(progress);
                    }

                    mUpdateTimeHandler.postDelayed(this, 100);
                } else {
                    if (mp != null) {
                        long currentDuration = mp.getLastKnownPosition();
                        long totalDuration = mp.getDuration();
                        L.d(TAG, "update time !!!! " + currentDuration + ",  " + totalDuration);
                        mTimeLeft.setText("-" + PlayerUtilities.milliSecondsToTimer(totalDuration - currentDuration));
                        mTimePast.setText(PlayerUtilities.milliSecondsToTimer(currentDuration));
                        int progress = PlayerUtilities.getProgressPercentage(currentDuration, totalDuration);
                        updateSeekProgress(progress);
                    }
                    // This also removes any other pending copy of this task, such as one queued by
                    // updateProgressBar, so polling ends fully.
                    mUpdateTimeHandler.removeCallbacks(this);
                }
            } else {
                mUpdateTimeHandler.removeCallbacks(this);
            }
        }
    };

    /**
     * Stream progress is computed, not read. It takes the controller's track position and adds the
     * wall-clock time since the channel's start millis, minus the player's paused time. For
     * example, start 1000000, now 1030000 and paused 5000 give an interval of 25000. With a track
     * position of 20000 that is 45000, and with a duration of 200000 the time-left label shows
     * 155000.
     */
    private Runnable mStreamUpdateTimeTask = new Runnable() {
        public void run() {

            PlayerServiceInterface playerService = PlayerController.getPlayerService();
            if (playerService != null) {
                IMediaPlayer mp = PlayerController.getPlayerService().getMp();
                if (mp != null && mp.isPlaying()
                        && mp.isPrepared()
                        && playerService.getCurrentState() == PlayerServiceInterface.STATE_PLAYING) {
                    PlayerController pc = App.getPlayerController();
                    long currTimeMillis = System.currentTimeMillis();
                    long intervalFromStartMillis = currTimeMillis - pc.getCurrentChannelStartMillis() - mp.getPausedTime();
                    long currentDuration = pc.getCurrentChannelTrackPosition() + intervalFromStartMillis;
                    long totalDuration = pc.getCurrentChannelTrackDuration();

                    mTimeLeft.setText("-" + PlayerUtilities.milliSecondsToTimer(
                            totalDuration - currentDuration
                    ));

                    mTimePast.setText(PlayerUtilities.milliSecondsToTimer(currentDuration));

                    int progress = PlayerUtilities.getProgressPercentage(currentDuration, totalDuration);
                    updateSeekProgress(progress);

                    // When playback is not running, this task just stops and leaves the last
                    // labels as they were, with no final refresh.
                    mUpdateTimeHandler.postDelayed(this, 100);
                } else
                    mUpdateTimeHandler.removeCallbacks(this);
            } else
                mUpdateTimeHandler.removeCallbacks(this);
        }
    };

    /**
     * Rebuilt by updateShareIntent on each share tap.
     */
    private Intent mShareIntent;

    public PlayerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * STAGES channels get the not-on-air share intent and every other type gets the on-air one. It
     * dereferences current, so callers must ensure a channel is set.
     */
    private void updateShareIntent() {
        if (App.getPlayerController().getCurrentChannelType() != PlayerController.ChannelType.STAGES) {
            mShareIntent = ShareIntentUtil.getShareIntentForOnAirTrack(
                    getContext(), mCurrentSong, current.mAlias, current.mName);
        } else {
            mShareIntent = ShareIntentUtil.getShareIntentForNotOnAirTrack(
                    getContext(), mCurrentSong, current.mAlias, current.mName);
        }
    }

    /**
     * ButterKnife.inject has to come first, because setCallback and updateFav both use the bound
     * fields. The mini player's visibility set here is set again in onResume when the slide offset
     * is replayed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_player, container, false);
        ButterKnife.inject(this, root);

        mPlayerView.setCallback(this);
        updateFav();

        if (isAdded()) {
            if (((CoreActivity)getActivity()).getSlidingUpPanel().getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                mPlayerView.setVisibility(View.VISIBLE);
            } else {
                mPlayerView.setVisibility(View.GONE);
            }
        }

        return root;
    }

    /**
     * The favorites button appears only when an auth cookie with a value exists. INVISIBLE keeps
     * its layout space. The mini player is asked to refresh in both cases.
     */
    public void updateFav() {
        if (App.getAuthCookie() != null && App.getAuthCookie().getValue() != null) {
            L.d("TAKTAK", "vis");
            mFavoritesButton.setVisibility(View.VISIBLE);
            mPlayerView.updateFav();
        } else {
            L.d("TAKTAK", "invis");
            mFavoritesButton.setVisibility(View.INVISIBLE);
            mPlayerView.updateFav();
        }
    }

    /**
     * A ClassCastException from casting the activity, to either BaseFragmentCallback or
     * CoreActivity, is rethrown with a short message. If nothing is playing and no channel is
     * shown, the panel is hidden with height 0 and touch off; initPlayer later restores it. The
     * slide listener installed here is removed in onDetach.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        try {
            mCallback = (BaseFragmentCallback) getActivity();
            App.getPlayerController().addCallback(this);
            SlidingUpPanelLayout mPanel = ((CoreActivity)getActivity()).getSlidingUpPanel();

            if (!App.getPlayerController().isPlaying()
                    && current == null && mPanel != null) {
                mPanel.setPanelHeight(0);
                mPanel.setTouchEnabled(false);
            }

            if (mPanel != null) {
                mPanel.setPanelSlideListener(mSimpleSlideListener);
            }

        } catch (ClassCastException e) {
            throw new ClassCastException("wrong parent activity");
        }
    }

    /**
     * Registers again because onPause removed the callback. Progress polling is started before
     * initPlayer refreshes the channel and song.
     */
    @Override
    public void onResume() {
        super.onResume();
        L.d(TAG, "onResume");
        App.getPlayerController().addCallback(this);

        updateProgressBar(true);
        initPlayer();
        SlidingUpPanelLayout panel = ((CoreActivity) getActivity()).getSlidingUpPanel();

        if (panel != null) {
            // Replays the offset that the panel's state implies, so the alpha, the menu state and
            // the floating player's visibility match the panel after returning.
            mSimpleSlideListener.onPanelSlide(panel, panel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ? 1f : 0f);
        }
    }

    /**
     * Handles three cases. With no channel and nothing playing, every label and the cover are
     * cleared, unless the media player has reported a network error. With a channel, its name is
     * shown in its colour, the current song is replayed through the matching callback, and the
     * panel is opened if hidden. With no channel while playing, nothing changes.
     */
    private void initPlayer() {

        L.d(TAG, "initPlayer");
        current = App.getPlayerController().getSelectedChannel();

        if (current == null
                && !App.getPlayerController().isPlaying()) {

            boolean hasNetworkError = false;
            PlayerServiceInterface pc = PlayerController.getPlayerService();
            if (pc != null && pc.getMp() != null)
                hasNetworkError = pc.getMp().getReceivedNetworkError();

            // On a network error, whatever was shown last stays on screen instead of being
            // cleared.
            if (hasNetworkError)
                return;

            mPlayerTitleText.setText("");
            mSongCover.setImageBitmap(null);
            mTimeLeft.setText("");
            mTimePast.setText("");
            mSongTitle.setText("");
            mSongArtist.setText("");
            mPlayerView.mTitle.setText("");
            mPlayerView.mSubtitle.setText("");
            mISImage.setVisibility(View.INVISIBLE);
        } else if (current != null) {
            mPlayerTitleText.setText(current.mName);
            mPlayerTitleText.setTextColor(current.mColorInteger);
            mCurrentSong = App.getPlayerController().getCurrentSong();

            if (mCurrentSong != null) {
                // Sequence songs show mSong as the title, while other channel types show
                // mTitleToShow.
                if (App.getPlayerController().getCurrentChannelType() == PlayerController.ChannelType.SEQUENCES)
                    onSequenceSongChanged(mCurrentSong);
                else
                    onChannelSongChanged(mCurrentSong);
            }

            setLeftCornerImage();

            // Show when player for channel opened
            if (isAdded() && current != null) {
                SlidingUpPanelLayout mPanel = ((CoreActivity) getActivity()).getSlidingUpPanel();
                // A height of 0 is the hidden marker set in onAttach. Checking it means the panel
                // setup and onPlayerOpened run only when the panel is actually hidden.
                if (mPanel.getPanelHeight() == 0) {
                    mPanel.setPanelHeight((int) getResources().getDimension(R.dimen.small_player_height));
                    mPanel.setOverlayed(true);
                    mPanel.setClipPanel(true);
                    mPanel.setTouchEnabled(true);
                    ((CoreActivity) getActivity()).onPlayerOpened();
                }
            }
        }
    }

    /**
     * ON_AIR and STAGES each get their own icon, and every other type gets the sequences icon. The
     * icon is hidden only when there is no controller.
     */
    void setLeftCornerImage() {
        if (App.getPlayerController() != null) {
            mISImage.setVisibility(View.VISIBLE);
            PlayerController.ChannelType type = App.getPlayerController().getCurrentChannelType();
            if (type == PlayerController.ChannelType.ON_AIR) {
                mISImage.setImageResource(R.drawable.impulsive_icon_copy);
            } else if (type == PlayerController.ChannelType.STAGES) {
                mISImage.setImageResource(R.drawable.ipsum_stage_icon);
            } else {
                mISImage.setImageResource(R.drawable.impulsive_sequenses_i_s_icon);
            }
        } else {
            mISImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sends the analytics event and plays the pulse before toggling. The button icon itself
     * changes later, through onStateChanged.
     */
    @OnClick(R.id.player_button_play)
    void clickOnPlayButton() {
        getAnalyticsActivity().sendEventGA("Player", "toggle play/pause", "fullscreen player");
        AnimationUtil.playClickPulseAnimation(mPlayButton);
        togglePlayPause();
    }

    @OnClick(R.id.player_button_share)
    void clickOnShareButton() {
        getAnalyticsActivity().sendEventGA("Player", "share track", "");
        AnimationUtil.playClickPulseAnimation(mShareButton);
        // Sharing does nothing until a song and its channel are known (a stop clears the channel).
        if (mCurrentSong != null && current != null) {
            updateShareIntent();
            startActivity(Intent.createChooser(mShareIntent, getString(R.string.favorites_share_chooser_title)));
        }
    }

    @Override
    public void togglePlayPause() {
        App.getPlayerController().togglePlayPauseCurrentPlayer();
    }

    /**
     * Whether to remove or add depends on mSongIsFavorite, which loader 5 sets. Removal passes
     * mCurrentSong.mId, which onLoadFinished replaced with the stored row's id. Adding needs a
     * channel, and marks whether it is a stage channel and which channel it came from. The
     * notifier only logs, so the icons are not changed here.
     */
    @Override
    public void changeFavoritesState() {
        L.d(TAG, "mCurrentSong = " + mCurrentSong + ", isFavorite ? " + mSongIsFavorite);

        FavoritesManager.OnFavoritesUpdateProgressNotifier notifier = new FavoritesManager.OnFavoritesUpdateProgressNotifier() {
            @Override
            public void onStartUpdateFavorite() {
                L.d(TAG, "onStartUpdateFav");
            }

            @Override
            public void onDoneUpdateFavorite(JsonObject res) {
                L.d(TAG, "onDoneUpdate " + res);
            }

            @Override
            public void onErrorUpdateFavorite(String error) {
                L.d(TAG, "onErrorUpdate " + error);
            }
        };

        if (mCurrentSong != null) {
            if (mSongIsFavorite) {
                // remove
                App.getFavoritesManager().removeFromFavorites(new int[]{mCurrentSong.mId}, notifier);
            } else if (current != null) {
                // add
                FavoriteSong favSong = mCurrentSong.toFavoriteSong();
                favSong.mIsStageChannel = App.getPlayerController().getCurrentChannelType()
                        == PlayerController.ChannelType.STAGES;
                favSong.mChannel = current.mName;
                App.getFavoritesManager().addToFavorites(
                        favSong, App.getPlayerController().getSelectedChannel().mId, notifier);
            }
        }
    }

    /**
     * Collapsing the panel fires the slide listener's onPanelCollapsed, which logs the activity's
     * last screen.
     */
    @OnClick(R.id.player_hide_icon)
    void hidePlayer() {
        AnimationUtil.playClickPulseAnimation(mHideButton);
        ((CoreActivity) getActivity()).getSlidingUpPanel().setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    /**
     * Unregisters, drops the slide listener, and cancels both progress tasks so no queued tick
     * touches the views after detach.
     */
    @Override
    public void onDetach() {

        try {
            SlidingUpPanelLayout mPanel = ((CoreActivity) getActivity()).getSlidingUpPanel();
            App.getPlayerController().removeCallback(this);
            if (mPanel != null) {
                mPanel.setPanelSlideListener(null);
            }

        } catch (ClassCastException e) {
            throw new ClassCastException("wrong parent activity");
        }

        mUpdateTimeHandler.removeCallbacks(mSequencesUpdateTimeTask);
        mUpdateTimeHandler.removeCallbacks(mStreamUpdateTimeTask);

        super.onDetach();
    }

    @Override
    public View getViewToAdjustPadding() {
        return null;
    }

    /**
     * Shows the pause icon while playing and the play icon otherwise.
     */
    private void updatePlayBtnState(boolean isPlaying) {
        mPlayButton.setImageResource(isPlaying ? R.drawable.pause_icon : R.drawable.play_icon);
    }

    /**
     * The callback may arrive off the main thread, so the work is posted to it. Channels are
     * compared by reference. A null channel clears current without clearing the views, and passing
     * false restarts polling only for sequences.
     */
    @Override
    public void onChannelChanged(final Channel item, int position) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                    L.d(TAG, "onChannelChanged");
                    if (item != current) {
                        current = item;
                        if (item != null) {
                            initPlayer();
                        }
                    }
                    updateProgressBar(false);
            }
        });
    }

    /**
     * Sets the button from the service's own playing state. Passing false means only the sequence
     * poller starts here.
     */
    @Override
    public void onPlayerPrepared() {
        if (PlayerController.getPlayerService() != null) {
            updatePlayBtnState(PlayerController.getPlayerService().isPlaying());
        }
        updateProgressBar(false);
    }

    @Override
    public void onSongPreparing() {
    }

    @Override
    public void onSongPrepared() {
    }

    /**
     * True starts whichever poller fits the channel type. False cancels only the sequence task,
     * while the stream task ends itself on its next tick once it sees playback stopped.
     */
    @Override
    public void onStateChanged(boolean isPlaying) {
        L.d(TAG, "onStateChanged " + isPlaying);
        updatePlayBtnState(isPlaying);
        if (isPlaying) {
            updateProgressBar(true);
        } else {
            mUpdateTimeHandler.removeCallbacks(mSequencesUpdateTimeTask);
        }
    }

    @Override
    public void onSequenceSongChanged(final CurrentSong song) {
        // Shows mSong as the title, and a year of 0 is shown as blank, while 1999 becomes "1999".
        // Restarting loader 5 makes the favorite icons follow the new song.
        L.d(TAG, "OnSequenceSongChanged " + song.mTitleToShow);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCurrentSong = song;
                mSongArtist.setText(song.mSinger);
                mSongTitle.setText(song.mSong);
                if (song.mYear != 0)
                    mSongYear.setText("" + song.mYear);
                else
                    mSongYear.setText("");

                mPlayerView.mTitle.setText(song.mSinger);
                mPlayerView.mSubtitle.setText(song.mSong);

                App.getImageLoader().displayImage(mCurrentSong.mCoverLarge, mSongCover);

                getActivity().getSupportLoaderManager().restartLoader(5, null, PlayerFragment.this);
            }
        });
    }

    @Override
    public void onChannelSongChanged(final CurrentSong song) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                L.d(TAG, "OnChannelSongChanged " + song.mTitleToShow);
                App.getPlayerController().getCurrentChannelType();

                mCurrentSong = song;
                mSongArtist.setText(song.mSinger);
                mSongTitle.setText(song.mTitleToShow);

                if (song.mYear != 0)
                    mSongYear.setText("" + song.mYear);
                else
                    mSongYear.setText("");

                mPlayerView.mTitle.setText(song.mSinger);
                mPlayerView.mSubtitle.setText(song.mTitleToShow);

                App.getImageLoader().displayImage(mCurrentSong.mCoverLarge, mSongCover);

                getActivity().getSupportLoaderManager().restartLoader(5, null, PlayerFragment.this);
            }
        });
    }

    @Override
    public void mediaPlayerChanged(MediaPlayerWrapper mediaPlayer) {
    }

    @Override
    public void onStreamErrorReceive(String error) {
        L.d(TAG, "onStreamErrorReceive " + error);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        L.d(TAG, "onBufferingUpdate " + percent);
    }

    /**
     * Both progress bars receive the same percentage.
     */
    private void updateSeekProgress(int progress) {
        mPlayerProgress.setProgress(progress);
        mPlayerView.mProgress.setProgress(progress);
    }

    /**
     * The callback is removed only while a player service exists.
     */
    @Override
    public void onPause() {
        if (PlayerController.getPlayerService() != null)
            App.getPlayerController().removeCallback(this);
        super.onPause();
    }

    /**
     * Update timer on seekbar
     */
    public void updateProgressBar(boolean triggerWhenStream) {
        // Sequences always start their task. Other channel types start the stream task only when
        // triggerWhenStream is true. Each call posts a fresh run after 100 ms.
        L.d(TAG, "updateProgressBar " + triggerWhenStream);
        if (App.getPlayerController().getCurrentChannelType() == PlayerController.ChannelType.SEQUENCES)
            mUpdateTimeHandler.postDelayed(mSequencesUpdateTimeTask, 100);
        else if (triggerWhenStream)
            mUpdateTimeHandler.postDelayed(mStreamUpdateTimeTask, 100);
    }

    /**
     * Only id 5 produces a loader, which queries favorites rows whose id equals the current song's
     * id; any other id returns null. mCurrentSong must be set, and both song callbacks assign it
     * before restarting the loader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        CursorLoader loader = null;
        if (id == 5) {
            L.d(TAG, "create loader for song " + mCurrentSong.mId);
            loader = new CursorLoader(getActivity(), Tables.FavoritesColumns.CONTENT_URI,
                    null, "id=?", new String[]{"" + mCurrentSong.mId}, null);
        }

        return  loader;
    }

    /**
     * A non-empty cursor marks the song as a favorite and copies the first row's id into
     * mCurrentSong. A null or empty cursor clears the flag. Either way, both icons are then
     * redrawn.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        L.d(TAG, "onLoaderFinished, data = " + data + " data.count = " + ((data == null) ? 0 : data.getCount()));

        if (data != null && data.getCount() > 0) {
            data.moveToFirst();
            FavoriteSong song = new FavoriteSong(data);
            mCurrentSong.mId = song.mId;
            mSongIsFavorite = true;
        } else {
            mSongIsFavorite = false;
        }

        changeFavoritesButton();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @OnClick(R.id.player_button_add_to_fav)
    void onFavoriteButtonClick() {
        getAnalyticsActivity().sendEventGA("Player", "add/remove from favorites", "fullscreen player");
        AnimationUtil.playClickPulseAnimation(mFavoritesButton);
        changeFavoritesState();
    }

    /**
     * Keeps the full view's icon and the mini player's icon in the same state.
     */
    private void changeFavoritesButton() {
        L.d(TAG, "change favorites button " + mSongIsFavorite);

        if (mSongIsFavorite) {
            mFavoritesButton.setImageResource(R.drawable.favourite_icon_active);
            mPlayerView.mFavButton.setImageResource(R.drawable.favourite_icon_active);
        } else {
            mFavoritesButton.setImageResource(R.drawable.favourite_icon_copy_2);
            mPlayerView.mFavButton.setImageResource(R.drawable.favourite_icon_copy_2);
        }
    }

    /**
     * Worked examples: at offset 0.25 the menu is requested, the mini player's alpha is 0.75 and
     * the container's is 0.25. At 0.8 the menu is hidden. Only at exactly 1 is the mini player set
     * to GONE.
     */
    private SlidingUpPanelLayout.SimplePanelSlideListener mSimpleSlideListener = new SlidingUpPanelLayout.SimplePanelSlideListener() {

        @Override
        public void onPanelSlide(View panel, float slideOffset) {
            super.onPanelSlide(panel, slideOffset);

            if (mCallback != null) {
                if (slideOffset >= DISTANCE_TO_HIDE_MENU) {
                    mCallback.onHideMenuRequest();
                } else if (slideOffset <= DISTANCE_TO_SHOW_MENU) {
                    mCallback.onShowMenuRequest();
                }
            }

            if (mPlayerView != null) {
                mPlayerView.setAlpha(1 - slideOffset);
                mPlayerContainer.setAlpha(slideOffset);
            }

            if (slideOffset == 1) {
                mPlayerView.setVisibility(View.GONE);
            } else {
                mPlayerView.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onPanelExpanded(View panel) {
            super.onPanelExpanded(panel);
            getAnalyticsActivity().startScreen("Player screen");
        }

        @Override
        public void onPanelCollapsed(View panel) {
            super.onPanelCollapsed(panel);
            // The getActivity check skips logging when the fragment is no longer attached.
            if (getActivity() != null)
                ((CoreActivity) getActivity()).logLastScreen();
        }

    };

    /**
     * The toast appears only when the player reports a network error. isAdded is checked before
     * posting, and the error flag is read on the UI thread.
     */
    @Override
    public void onExtraError(IMediaPlayer mp) {
        if (isAdded()) {
            final IMediaPlayer innerMp = mp;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (innerMp.getReceivedNetworkError())
                        Toast.makeText(getActivity(), R.string.player_connection_error, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public String getScreenName() {
        return "Player screen";
    }
}
