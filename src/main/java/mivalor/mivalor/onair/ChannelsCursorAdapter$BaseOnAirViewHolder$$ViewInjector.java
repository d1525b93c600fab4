/*
 * Looks up the required swipeable_container view in the source and stores it in the holder's
 * swipeableView field, and nulls that field again on reset.
 */
package mivalor.mivalor.onair;

import android.view.View;

import butterknife.ButterKnife;

import mivalor.mivalor.R;

// Generated code from Butter Knife. Do not modify!
public class ChannelsCursorAdapter$BaseOnAirViewHolder$$ViewInjector<T extends mivalor.mivalor.onair.ChannelsCursorAdapter.BaseOnAirViewHolder> implements ButterKnife.Injector<T> {
  @Override
  public void inject(final ButterKnife.Finder finder, final T target, Object source) {
      View view;
      // findRequiredView fails with the quoted field name when the layout lacks this view.
      view = finder.findRequiredView(source, R.id.swipeable_container, "field 'swipeableView'");
      target.swipeableView = view;
  }

  @Override
  public void reset(T target) {
    target.swipeableView = null;
  }
}
