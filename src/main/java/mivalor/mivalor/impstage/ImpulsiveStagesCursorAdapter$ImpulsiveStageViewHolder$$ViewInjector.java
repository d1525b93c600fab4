/*
 * Binds a default stage row's views into its holder and wires its two clickable areas. inject
 * looks up five ids. It stores the container and button views as plain View and casts the others
 * to the field's type, and a missing id fails with the quoted description. Clicks on the item
 * container call onClickOnItem, and clicks on the button container call onMoveToDescription. Both
 * go through debouncing listeners, which drop repeat clicks in quick succession. reset clears the
 * five fields.
 */
package mivalor.mivalor.impstage;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import mivalor.mivalor.R;
import mivalor.mivalor.views.impulseview.ImpulseView;

public class ImpulsiveStagesCursorAdapter$ImpulsiveStageViewHolder$$ViewInjector<T extends ImpulsiveStagesCursorAdapter.ImpulsiveStageViewHolder> implements ButterKnife.Injector<T> {
    /**
     * target is final so the click listeners below can call back into it.
     */
    @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.on_air_item_container, "field 'itemContainer' and method 'onClickOnItem'");
        target.itemContainer = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View view) {
                target.onClickOnItem();
            }
        });
        view = finder.findRequiredView(source, R.id.on_air_item_icon, "field 'icon'");
        target.icon = finder.castView(view, R.id.on_air_item_icon, "field 'icon'");
        view = finder.findRequiredView(source, R.id.on_air_item_text, "field 'text'");
        target.text = finder.castView(view, R.id.on_air_item_text, "field 'text'");
        view = finder.findRequiredView(source, R.id.button2_container, "field 'imgAdd' and method 'onMoveToDescription'");
        target.imgAdd = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View view) {
                target.onMoveToDescription();
            }
        });
        view = finder.findRequiredView(source, R.id.impulse_view, "field 'impulse'");
        target.impulse = finder.castView(view, R.id.impulse_view, "field 'impulse'");
    }

    @Override public void reset(T target) {
        target.itemContainer = null;
        target.icon = null;
        target.text = null;
        target.imgAdd = null;
        target.impulse = null;
    }
}
