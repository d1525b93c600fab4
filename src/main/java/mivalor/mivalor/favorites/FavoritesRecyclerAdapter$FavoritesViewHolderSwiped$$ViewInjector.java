/*
 * Binds the row shown after a swipe. It finds three required containers and wires each to a
 * debounced click handler on the holder. Tapping the text container calls onCancel, and either
 * button container calls onRemoveFromFavorites. reset clears the three fields after the base ones.
 */
package mivalor.mivalor.favorites;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import mivalor.mivalor.R;

public class FavoritesRecyclerAdapter$FavoritesViewHolderSwiped$$ViewInjector<T extends FavoritesRecyclerAdapter.FavoritesViewHolderSwiped> extends FavoritesRecyclerAdapter$FavoritesViewHolderBase$$ViewInjector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    super.inject(finder, target, source);

    View view;
    // The field named text holds the container View itself, not a TextView.
    view = finder.findRequiredView(source, R.id.text_container, "field 'text' and method 'onCancel'");
    target.text = view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onCancel();
        }
      });
    // button1_container and button2_container share onRemoveFromFavorites, so either one starts
    // the same removal path.
    view = finder.findRequiredView(source, R.id.button1_container, "field 'textAdd' and method 'onRemoveFromFavorites'");
    target.textAdd = view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onRemoveFromFavorites();
        }
      });
    view = finder.findRequiredView(source, R.id.button2_container, "field 'imgAdd' and method 'onRemoveFromFavorites'");
    target.imgAdd = view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onRemoveFromFavorites();
        }
      });
  }

  @Override public void reset(T target) {
    super.reset(target);

    target.text = null;
    target.textAdd = null;
    target.imgAdd = null;
  }
}
