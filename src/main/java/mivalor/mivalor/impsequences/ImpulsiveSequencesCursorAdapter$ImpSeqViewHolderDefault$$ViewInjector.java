/*
 * Looks up the views of a default-layout row by id, stores them in the holder's six fields, and
 * routes clicks on the row container to onItemClick; reset clears those fields again. Each lookup
 * is required, so a layout lacking any of these ids fails during inject rather than leaving a
 * field null.
 */
package mivalor.mivalor.impsequences;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import mivalor.mivalor.R;

public class ImpulsiveSequencesCursorAdapter$ImpSeqViewHolderDefault$$ViewInjector<T extends ImpulsiveSequencesCursorAdapter.ImpSeqViewHolderDefault> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.on_air_item_container, "field 'itemContainer' and method 'onItemClick'");
    target.itemContainer = view;
    // The debouncing listener suppresses a click that follows another too quickly, so onItemClick
    // does not run twice for one double tap.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onItemClick();
        }
      });
    view = finder.findRequiredView(source, R.id.on_air_item_icon, "field 'icon'");
    target.icon = finder.castView(view, R.id.on_air_item_icon, "field 'icon'");
    view = finder.findRequiredView(source, R.id.on_air_item_text, "field 'text'");
    target.text = finder.castView(view, R.id.on_air_item_text, "field 'text'");
    view = finder.findRequiredView(source, R.id.on_air_add_button, "field 'add'");
    target.add = view;
    view = finder.findRequiredView(source, R.id.button2_container, "field 'next'");
    target.next = view;
    view = finder.findRequiredView(source, R.id.impulse_view, "field 'impulse'");
    target.impulse = finder.castView(view, R.id.impulse_view, "field 'impulse'");
  }

  /**
   * Drops the references to the row's views so the holder no longer holds them.
   */
  @Override public void reset(T target) {
    target.itemContainer = null;
    target.icon = null;
    target.text = null;
    target.add = null;
    target.next = null;
    target.impulse = null;
  }
}
