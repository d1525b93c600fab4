/*
 * Wires a swiped-row holder. After the base injector runs, it binds text_container to onCancel and
 * binds both button1_container and button2_container to onAddToImpulse through debounced click
 * listeners. It then casts on_air_add_text into tvAdd, and reset nulls the same four fields after
 * the base reset.
 */
package mivalor.mivalor.onair;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import mivalor.mivalor.R;

// Generated code from Butter Knife. Do not modify!
public class ChannelsCursorAdapter$OnAirViewHolderSwiped$$ViewInjector<T extends mivalor.mivalor.onair.ChannelsCursorAdapter.OnAirViewHolderSwiped> extends mivalor.mivalor.onair.ChannelsCursorAdapter$BaseOnAirViewHolder$$ViewInjector<T> {
  @Override
  public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    super.inject(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.text_container, "field 'text' and method 'onCancel'");
    target.text = view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View p0
        ) {
          target.onCancel();
        }
      });
      // Two separate containers lead to the same onAddToImpulse handler, so either one changes
      // sequence membership in the same way.
      view = finder.findRequiredView(source, R.id.button1_container, "field 'textAdd' and method 'onAddToImpulse'");
      target.textAdd = view;
      view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override
          public void doClick(
            View p0
          ) {
            target.onAddToImpulse();
          }
        });
        // button2_container is also bound by the default-row injector; each holder type is created
        // from its own inflated layout, so the two lookups do not collide.
        view = finder.findRequiredView(source, R.id.button2_container, "field 'imgAdd' and method 'onAddToImpulse'");
        target.imgAdd = view;
        view.setOnClickListener(
          new DebouncingOnClickListener() {
            @Override
            public void doClick(
              View p0
            ) {
              target.onAddToImpulse();
            }
          });
          view = finder.findRequiredView(source, R.id.on_air_add_text, "field 'tvAdd'");
          target.tvAdd = finder.castView(view, R.id.on_air_add_text, "field 'tvAdd'");
        }
    
        @Override
  public void reset(T target) {
    // The base field is cleared first, then this holder's own four.
    super.reset(target);
  
    target.text = null;
    target.textAdd = null;
    target.imgAdd = null;
    target.tvAdd = null;
  }
}
