/*
 * Shows a title-less upgrade dialog with three tinted icons and two buttons. Cancel closes it, and
 * proceed starts a web view activity for a result and then closes it. show creates the dialog,
 * styles it and tags it. onCreateView inflates the layout, binds the fields and then tints the
 * icons, which only works once binding is done.
 */
package mivalor.mivalor.onair;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import mivalor.mivalor.R;
import mivalor.mivalor.userinfo.WebViewActivity;
import mivalor.mivalor.utils.animation.AnimationUtil;

public class OnAirUpgradeFragment extends DialogFragment {

    public static final String TAG = OnAirUpgradeFragment.class.getSimpleName();
    @InjectView(R.id.update_im1)
    ImageView im1;
    @InjectView(R.id.update_im2)
    ImageView im2;
    @InjectView(R.id.update_im3)
    ImageView im3;
    @InjectView(R.id.on_air_upgrade_cancel)
    View cancelBtn;
    @InjectView(R.id.on_air_upgrade_process)
    View processBtn;

    public static void show(final FragmentManager fm) {
        OnAirUpgradeFragment dialog = new OnAirUpgradeFragment();
        // The style is set before show; it removes the title bar and applies the custom dialog
        // theme.
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.CustomDialogTheme);
        dialog.show(fm, TAG);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_on_air_upgrade, container, false);
        // Binding must come before fixColors, which reads im1 to im3 and would find them null
        // otherwise.
        ButterKnife.inject(this, root);

        fixColors();
        return root;
    }

    private void fixColors() {
        // tint the icons with the upgrade text color
        im1.setColorFilter(ContextCompat.getColor(getContext(), R.color.on_air_upgrade_text_color));
        im2.setColorFilter(ContextCompat.getColor(getContext(), R.color.on_air_upgrade_text_color));
        im3.setColorFilter(ContextCompat.getColor(getContext(), R.color.on_air_upgrade_text_color));
    }

    @OnClick(R.id.on_air_upgrade_cancel)
    void onCancelClick(){
        AnimationUtil.playClickPulseAnimation(cancelBtn);
        // Allowing state loss lets the dismiss go through even after the host has saved its state,
        // where a plain dismiss would throw.
        dismissAllowingStateLoss();
    }

    @OnClick(R.id.on_air_upgrade_process)
    void onProcessClick(){
        AnimationUtil.playClickPulseAnimation(processBtn);
        // The activity is started before the dismiss, while getActivity still returns the host.
        WebViewActivity.startForResult(getActivity());
        dismissAllowingStateLoss();
    }
}
