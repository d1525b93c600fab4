/*
 * Base for fragments that mark one of their buttons as selected, giving it full opacity and a
 * shared background drawable, and unselected buttons 0.6 opacity with no background. onCreateView
 * loads that drawable and returns no view of its own.
 */
package mivalor.mivalor.custom;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import mivalor.mivalor.R;
import mivalor.mivalor.utils.ToastFragment;

/**
 * This is a base {@link mivalor.mivalor.utils.ToastFragment}
 * class that has buttons that can be selectable. Buttons are selected and
 * unselected via {@link #selectButton(android.widget.Button)} and
 * {@link #unselectButton(android.widget.Button)} methods.
 */
public abstract class BaseButtonFragment extends ToastFragment {

    private final static float ALPHA_UNSELECTED = 0.6f;

    private Drawable mSelectedDrawable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initDrawable();
        return null;
    }

    protected void initDrawable() {
        // The themed getDrawable overload exists from Lollipop on; older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mSelectedDrawable = getResources().getDrawable(R.drawable.on_air_info_button_background, getActivity().getTheme());
        else {
            mSelectedDrawable = getResources().getDrawable(R.drawable.on_air_info_button_background);
        }
    }

    /**
     * Relies on initDrawable having run first; otherwise the button gets a null background, the
     * same as an unselected one, and differs only in alpha.
     */
    protected void selectButton(Button button) {
        button.setAlpha(1f);
        // setBackground exists from API 16 on, so earlier versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT > 15)
            button.setBackground(mSelectedDrawable);
        else
            button.setBackgroundDrawable(mSelectedDrawable);
    }

    protected void unselectButton(Button button) {
        button.setAlpha(ALPHA_UNSELECTED);
        if (Build.VERSION.SDK_INT > 15)
            button.setBackground(null);
        else
            button.setBackgroundDrawable(null);
    }

}
