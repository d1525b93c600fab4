/*
 * Binds the small player's favorite and play icons, title, subtitle and progress bar into
 * FloatingPlayerView fields. It then wires the favorite and button container views to the two
 * toggles. Only the inner views are stored. The containers get click listeners but no field, so a
 * tap anywhere on a container reaches its handler. reset nulls the five stored fields and leaves
 * the listeners in place.
 */
package mivalor.mivalor.player;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import mivalor.mivalor.R;

public class FloatingPlayerView$$ViewInjector<T extends FloatingPlayerView> implements ButterKnife.Injector<T> {
    public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // Each lookup throws when the id is missing from the source, and the quoted text names the
        // field in that error.
        view = finder.findRequiredView(source, R.id.small_player_favorite_button,
                "field 'mFavButton'");
        target.mFavButton = finder.castView(view, R.id.small_player_favorite_button,
                "field 'mFavButton'");
        view = finder.findRequiredView(source, R.id.small_player_play_button,
                "field 'mPlayButton'");
        target.mPlayButton = finder.castView(view, R.id.small_player_play_button,
                "field 'mPlayButton'");
        view = finder.findRequiredView(source, R.id.small_player_title, "field 'mTitle'");
        target.mTitle = finder.castView(view, R.id.small_player_title, "field 'mTitle'");
        view = finder.findRequiredView(source, R.id.small_player_subtitle,
                "field 'mSubtitle'");
        target.mSubtitle = finder.castView(view, R.id.small_player_subtitle,
                "field 'mSubtitle'");
        view = finder.findRequiredView(source, R.id.small_player_progress,
                "field 'mProgress'");
        target.mProgress = finder.castView(view, R.id.small_player_progress,
                "field 'mProgress'");

        view = finder.findRequiredView(source, R.id.fav_container, "method 'toggleFavoriteState'");
        // Debounced, so a burst of taps triggers one favorite toggle rather than several.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.toggleFavoriteState();
            }
        });

        // Looked up under the method name alone, since no field holds the play container.
        view = finder.findRequiredView(source, R.id.button_container, "method 'togglePlaybackState'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.togglePlaybackState();
            }
        });
    }

    public void reset(T target) {
        target.mFavButton = null;
        target.mPlayButton = null;
        target.mTitle = null;
        target.mSubtitle = null;
        target.mProgress = null;
    }
}
