/*
 * Binds the swiped stage row. The item container is only stored, while the text container calls
 * onCancel and the first button container calls onDelete, both through debouncing listeners. A
 * missing id fails with the quoted description, and reset clears the three fields.
 */
package mivalor.mivalor.impstage;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import mivalor.mivalor.R;

public class ImpulsiveStagesCursorAdapter$ImpulsiveStageViewHolderSwiped$$ViewInjector<T extends ImpulsiveStagesCursorAdapter.ImpulsiveStageViewHolderSwiped> implements ButterKnife.Injector<T> {
    @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.on_air_item_container, "field 'itemContainer'");
        target.itemContainer = view;
        view = finder.findRequiredView(source, R.id.text_container, "field 'cancel' and method 'onCancel'");
        target.cancel = view;
        // onCancel switches the row back to its default type; onDelete runs onCancel first and
        // then asks the callback to delete.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View view) {
                target.onCancel();
            }
        });
        view = finder.findRequiredView(source, R.id.button1_container, "field 'delete' and method 'onDelete'");
        target.delete = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View view) {
                target.onDelete();
            }
        });
    }

    @Override public void reset(T target) {
        target.itemContainer = null;
        target.cancel = null;
        target.delete = null;
    }
}
