/*
 * Shows a compact player bar with the artist and song, a play/pause icon, a favorite icon and a
 * progress bar. Taps on it go to a PlayerInteractionCallback. It listens to the app's player
 * controller only while attached to a window, updating the labels on song changes and the icon on
 * state changes. The labels start from the last artist and song kept by PlayerCore, filled at
 * construction and again on each attach.
 */
package mivalor.mivalor.player;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import mivalor.mivalor.App;
import mivalor.mivalor.R;
import mivalor.mivalor.activities.AnalyticsActivity;
import mivalor.mivalor.model.update.Channel;
import mivalor.mivalor.model.update.CurrentSong;
import mivalor.mivalor.playercore.PlayerCore;
import mivalor.mivalor.playerservice.IMediaPlayer;
import mivalor.mivalor.playerservice.PlayerControllerCallback;
import mivalor.mivalor.playertest.MediaPlayerWrapper;
import mivalor.mivalor.utils.animation.AnimationUtil;
import mivalor.mivalor.utils.logging.L;

public class FloatingPlayerView extends FrameLayout implements PlayerControllerCallback {

    private static final String TAG = FloatingPlayerView.class.getSimpleName();
    @InjectView(R.id.small_player_favorite_button)
    ImageView  mFavButton;
    @InjectView(R.id.small_player_play_button)
    ImageView  mPlayButton;
    @InjectView(R.id.small_player_title)
    TextView   mTitle;
    @InjectView(R.id.small_player_subtitle)
    TextView   mSubtitle;
    @InjectView(R.id.small_player_progress)
    SeekBar    mProgress;
    /**
     * Set by the host through setCallback; while it is null, taps still send analytics and animate
     * but change nothing.
     */
    private     PlayerInteractionCallback mCallback;

    public FloatingPlayerView(Context context) {
        super(context);
        init();
    }

    public FloatingPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FloatingPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FloatingPlayerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setCallback(PlayerInteractionCallback callback) {
        mCallback = callback;
    }

    /**
     * Every constructor ends here, so the small layout is inflated into this frame and the fields
     * are bound before any other method can touch them.
     */
    private void init() {
        inflate(getContext(), R.layout.player_view_small, this);
        ButterKnife.inject(this);
        mProgress.setProgress(0);
        mProgress.setSecondaryProgress(100);
        // Skipped in the layout editor's preview, so the stored artist and song are only read at
        // run time.
        if (!isInEditMode()) {
            tryToPopulateView();
        }
    }

    public void updateFav() {
        // Hides the favorite icon unless an auth cookie with a non-null value exists; INVISIBLE
        // keeps its space, so the bar does not shift.
        if (App.getAuthCookie() == null || App.getAuthCookie().getValue() == null) {
            mFavButton.setVisibility(INVISIBLE);
        } else {
            mFavButton.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            L.d(TAG, "playerController = " + App.getPlayerController());
            // Paired with the removal in onDetachedFromWindow, so the controller reaches this view
            // only while it is attached; the labels are refreshed because the song may have
            // changed meanwhile.
            App.getPlayerController().addCallback(this);
            tryToPopulateView();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        App.getPlayerController().removeCallback(this);
    }

    void tryToPopulateView() {
        String lastArtist = PlayerCore.getLastArtist();
        String lastSong = PlayerCore.getLastSong();
        mTitle.setText(lastArtist);
        mSubtitle.setText(lastSong);
    }

    @Override
    public void onChannelChanged(Channel item, int position) {

    }


    @Override
    public void onPlayerPrepared() {
        mPlayButton.setImageResource(R.drawable.pause_icon);
    }

    @Override
    public void onStateChanged(boolean isPlaying) {
        if (isPlaying) {
            mPlayButton.setImageResource(R.drawable.pause_icon);
        } else {
            mPlayButton.setImageResource(R.drawable.play_icon);
        }
    }

    @Override
    public void onSongPreparing() {

    }

    @Override
    public void onSongPrepared() {

    }

    @Override
    public void onSequenceSongChanged(CurrentSong song) {
        // Sequence and channel song changes both end here, so the bar shows the same fields either
        // way.
        onChannelSongChanged(song);
    }

    @Override
    public void onChannelSongChanged(CurrentSong song) {
        // Singer goes on the title line and the display title on the subtitle, in the same order
        // as tryToPopulateView.
        mTitle.setText(song.mSinger);
        mSubtitle.setText(song.mTitleToShow);
    }

    @Override
    public void mediaPlayerChanged(MediaPlayerWrapper mediaPlayer) {

    }

    @Override
    public void onStreamErrorReceive(String error) {
        L.d(TAG, "onError " + error);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    /**
     * Requires the context to be an AnalyticsActivity, since the event is sent through that cast
     * before the pulse and the callback.
     */
    @OnClick(R.id.fav_container)
    void toggleFavoriteState() {
        ((AnalyticsActivity) getContext()).sendEventGA("Player", "add/remove from favorites", "small player");
        AnimationUtil.playClickPulseAnimation(mFavButton);
        if (mCallback != null) {
            mCallback.changeFavoritesState();
        }
    }

    /**
     * Same order as the favorite toggle: analytics event, pulse on the play icon, then the
     * callback if one is set.
     */
    @OnClick(R.id.button_container)
    void togglePlaybackState() {
        ((AnalyticsActivity) getContext()).sendEventGA("Player", "toggle play/pause", "small player");
        AnimationUtil.playClickPulseAnimation(mPlayButton);
        if (mCallback != null) {
            mCallback.togglePlayPause();
        }
    }

    @Override
    public void onExtraError(IMediaPlayer mp) {
        // The change is posted with runOnUiThread, so the context must be an Activity; the play
        // icon is shown only when the player reports a network error.
        L.d(TAG, "onExtraError");
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mp.getReceivedNetworkError()) {
                    onStateChanged(false);
                }
            }

        });
    }

}
