/*
 * Binds the player fragment's layout views to its fields and connects four of them to click
 * handlers, using ButterKnife's Finder to look up each id in the given source. inject must run
 * once the layout exists and before any bound field is read. reset later drops the view references
 * again. Every lookup is required, so a missing id makes findRequiredView throw, and the quoted
 * description names the field that failed.
 */
package mivalor.mivalor.player;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import mivalor.mivalor.R;

public class PlayerFragment$$ViewInjector<T extends mivalor.mivalor.player.PlayerFragment> implements ButterKnife.Injector<T> {
  /**
   * Each binding is a pair of steps. findRequiredView locates the id, then castView converts the
   * view to the field's declared type. The single local `view` is reused, so every
   * setOnClickListener call attaches to the view found just before it.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.small_player_view, "field 'mPlayerView'");
    target.mPlayerView = finder.castView(view, R.id.small_player_view, "field 'mPlayerView'");
    view = finder.findRequiredView(source, R.id.player_container, "field 'mPlayerContainer'");
    target.mPlayerContainer = finder.castView(view, R.id.player_container, "field 'mPlayerContainer'");
    view = finder.findRequiredView(source, R.id.player_is_icon, "field 'mISImage'");
    target.mISImage = finder.castView(view, R.id.player_is_icon, "field 'mISImage'");
    view = finder.findRequiredView(source, R.id.player_hide_icon, "field 'mHideButton' and method 'hidePlayer'");
    // The field is declared as a plain View, so the found view is assigned directly with no
    // castView step.
    target.mHideButton = view;
    // ButterKnife's debouncing listener drops rapid repeated clicks, so hidePlayer runs once per
    // burst of taps.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view
        ) {
          target.hidePlayer();
        }
      });
    view = finder.findRequiredView(source, R.id.player_title, "field 'mPlayerTitleText'");
    target.mPlayerTitleText = finder.castView(view, R.id.player_title, "field 'mPlayerTitleText'");
    view = finder.findRequiredView(source, R.id.player_logo, "field 'mSongCover'");
    target.mSongCover = finder.castView(view, R.id.player_logo, "field 'mSongCover'");
    view = finder.findRequiredView(source, R.id.player_progress, "field 'mPlayerProgress'");
    target.mPlayerProgress = finder.castView(view, R.id.player_progress, "field 'mPlayerProgress'");
    view = finder.findRequiredView(source, R.id.player_time_1, "field 'mTimePast'");
    target.mTimePast = finder.castView(view, R.id.player_time_1, "field 'mTimePast'");
    view = finder.findRequiredView(source, R.id.player_time_2, "field 'mTimeLeft'");
    target.mTimeLeft = finder.castView(view, R.id.player_time_2, "field 'mTimeLeft'");
    view = finder.findRequiredView(source, R.id.player_song_artist, "field 'mSongArtist'");
    target.mSongArtist = finder.castView(view, R.id.player_song_artist, "field 'mSongArtist'");
    view = finder.findRequiredView(source, R.id.player_song_title, "field 'mSongTitle'");
    target.mSongTitle = finder.castView(view, R.id.player_song_title, "field 'mSongTitle'");
    // The description mentions both the field and the method because this one lookup serves the
    // field binding and the click binding.
    view = finder.findRequiredView(source, R.id.player_button_share, "field 'mShareButton' and method 'clickOnShareButton'");
    target.mShareButton = finder.castView(view, R.id.player_button_share, "field 'mShareButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view
        ) {
          target.clickOnShareButton();
        }
      });
    view = finder.findRequiredView(source, R.id.player_button_add_to_fav, "field 'mFavoritesButton' and method 'onFavoriteButtonClick'");
    target.mFavoritesButton = finder.castView(view, R.id.player_button_add_to_fav, "field 'mFavoritesButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view
        ) {
          target.onFavoriteButtonClick();
        }
      });
    view = finder.findRequiredView(source, R.id.player_button_play, "field 'mPlayButton' and method 'clickOnPlayButton'");
    target.mPlayButton = finder.castView(view, R.id.player_button_play, "field 'mPlayButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view
        ) {
          target.clickOnPlayButton();
        }
      });
    view = finder.findRequiredView(source, R.id.player_song_year, "field 'mSongYear'");
    target.mSongYear = finder.castView(view, R.id.player_song_year, "field 'mSongYear'");
  }

  /**
   * Nulls the same fifteen fields that inject assigned. The click listeners stay on the views
   * themselves and are not removed here.
   */
  @Override public void reset(T target) {
    target.mPlayerView = null;
    target.mPlayerContainer = null;
    target.mISImage = null;
    target.mHideButton = null;
    target.mPlayerTitleText = null;
    target.mSongCover = null;
    target.mPlayerProgress = null;
    target.mTimePast = null;
    target.mTimeLeft = null;
    target.mSongArtist = null;
    target.mSongTitle = null;
    target.mShareButton = null;
    target.mFavoritesButton = null;
    target.mPlayButton = null;
    target.mSongYear = null;
  }
}
