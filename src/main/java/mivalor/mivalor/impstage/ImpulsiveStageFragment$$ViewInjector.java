/*
 * Binds the fragment's mList field to the view with id on_air_list inside source, failing if that
 * view is absent, and sets the field back to null on reset.
 */
package mivalor.mivalor.impstage;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import mivalor.mivalor.R;

public class ImpulsiveStageFragment$$ViewInjector<T extends ImpulsiveStageFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.on_air_list, "field 'mList'");
    target.mList = finder.castView(view, R.id.on_air_list, "field 'mList'");
  }

  @Override public void reset(T target) {
    target.mList = null;
  }
}
