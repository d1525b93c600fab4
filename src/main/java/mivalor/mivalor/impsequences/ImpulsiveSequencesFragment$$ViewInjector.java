/*
 * Binds the sequences screen's views to the fragment's fields and wires its two click handlers.
 * inject looks up each id in the source, requires it to be present, and casts it to the field's
 * type. The play/pause and big play views get debounced listeners that call back into the
 * fragment. reset undoes the field assignments.
 */
package mivalor.mivalor.impsequences;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import mivalor.mivalor.R;

public class ImpulsiveSequencesFragment$$ViewInjector<T extends ImpulsiveSequencesFragment> implements ButterKnife.Injector<T> {
	@Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
		View view;
		view = finder.findRequiredView(source, R.id.is_images_container, "field 'mLogoContainer'");
		target.mLogoContainer = finder.castView(view, R.id.is_images_container, "field 'mLogoContainer'");
		view = finder.findRequiredView(source, R.id.imp_seq_logo, "field 'mLogoImage'");
		target.mLogoImage = finder.castView(view, R.id.imp_seq_logo, "field 'mLogoImage'");
		// One lookup serves both the field and the listener below, so a missing view fails once
		// with a message naming both.
		view = finder.findRequiredView(source, R.id.imp_seq_play_pause, "field 'mPlayPauseButton' and method 'onPlayPauseClick'");
		target.mPlayPauseButton = finder.castView(view, R.id.imp_seq_play_pause, "field 'mPlayPauseButton'");
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onPlayPauseClick();
			}
		});
		view = finder.findRequiredView(source, R.id.imp_seq_channel_title, "field 'mChannelTitle'");
		target.mChannelTitle = finder.castView(view, R.id.imp_seq_channel_title, "field 'mChannelTitle'");
		view = finder.findRequiredView(source, R.id.imp_seq_recycler_list, "field 'mList'");
		target.mList = finder.castView(view, R.id.imp_seq_recycler_list, "field 'mList'");
		view = finder.findRequiredView(source, R.id.imp_seq_play_button_big, "field 'mBigPlayButton' and method 'onBigPlayClick'");
		// No cast here because the target field is declared as a plain View.
		target.mBigPlayButton = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onBigPlayClick();
			}
		});
	}

	/**
	 * Clears every field that inject set. It does not touch the listeners attached to the views.
	 */
	@Override public void reset(T target) {
		target.mLogoContainer = null;
		target.mLogoImage = null;
		target.mPlayPauseButton = null;
		target.mChannelTitle = null;
		target.mList = null;
		target.mBigPlayButton = null;
	}
}
