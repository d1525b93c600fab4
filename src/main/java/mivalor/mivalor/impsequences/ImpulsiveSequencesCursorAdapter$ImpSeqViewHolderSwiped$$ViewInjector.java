/*
 * Binds the swiped row's three clickable containers into the holder and wires their clicks. The
 * text container cancels the swipe, while both button containers lead to the same onAddToImpulse
 * handler. A missing id makes inject fail instead of leaving a field null.
 */
package mivalor.mivalor.impsequences;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import mivalor.mivalor.R;

public class ImpulsiveSequencesCursorAdapter$ImpSeqViewHolderSwiped$$ViewInjector<T extends ImpulsiveSequencesCursorAdapter.ImpSeqViewHolderSwiped> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.text_container, "field 'text' and method 'onCancel'");
    target.text = view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onCancel();
        }
      });
    view = finder.findRequiredView(source, R.id.button1_container, "field 'textAdd' and method 'onAddToImpulse'");
    target.textAdd = view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onAddToImpulse();
        }
      });
    // This second container also invokes onAddToImpulse, so either button produces the same
    // result.
    view = finder.findRequiredView(source, R.id.button2_container, "field 'imgAdd' and method 'onAddToImpulse'");
    target.imgAdd = view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onAddToImpulse();
        }
      });
  }

  /**
   * Clears only the three view fields; the listeners stay attached to the views themselves.
   */
  @Override public void reset(T target) {
    target.text = null;
    target.textAdd = null;
    target.imgAdd = null;
  }
}
