/*
 * Wires a default-row holder to its layout. After the base injector sets swipeableView, it fetches
 * each required view by id and casts the typed ones. It attaches debounced click listeners that
 * send the item container to onClickOnItem and button2_container to onMoveToDescription. reset
 * clears the same fields after the base reset, so inject and reset must cover matching sets.
 */
package mivalor.mivalor.onair;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import mivalor.mivalor.R;

// Generated code from Butter Knife. Do not modify!
public class ChannelsCursorAdapter$OnAirViewHolderDefault$$ViewInjector<T extends mivalor.mivalor.onair.ChannelsCursorAdapter.OnAirViewHolderDefault> extends mivalor.mivalor.onair.ChannelsCursorAdapter$BaseOnAirViewHolder$$ViewInjector<T> {
  @Override
  public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    // Runs first so swipeableView is set before the subclass fields, as the shared base holder
    // expects.
    super.inject(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.on_air_item_container, "field 'itemContainer' and method 'onClickOnItem'");
    target.itemContainer = view;
    // The debouncing listener drops clicks that follow too closely after one already handled, so a
    // quick double tap calls onClickOnItem once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View p0
        ) {
          target.onClickOnItem();
        }
      });
      view = finder.findRequiredView(source, R.id.on_air_item_icon, "field 'icon'");
      // castView converts to the field's ImageView type and fails with the field name if the view
      // has another type.
      target.icon = finder.castView(view, R.id.on_air_item_icon, "field 'icon'");
      view = finder.findRequiredView(source, R.id.on_air_item_text, "field 'text'");
      target.text = finder.castView(view, R.id.on_air_item_text, "field 'text'");
      view = finder.findRequiredView(source, R.id.on_air_add_button, "field 'add'");
      target.add = view;
      view = finder.findRequiredView(source, R.id.button2_container, "field 'next' and method 'onMoveToDescription'");
      target.next = view;
      view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override
          public void doClick(
            View p0
          ) {
            target.onMoveToDescription();
          }
        });
        view = finder.findRequiredView(source, R.id.impulse_view, "field 'impulse'");
        target.impulse = finder.castView(view, R.id.impulse_view, "field 'impulse'");
      }
  
      @Override
  public void reset(T target) {
    // Calls the base reset as well, so the holder drops every reference that inject set.
    super.reset(target);
  
    target.itemContainer = null;
    target.icon = null;
    target.text = null;
    target.add = null;
    target.next = null;
    target.impulse = null;
  }
}
