/*
 * Offers a single upgrade button; a click logs an analytics event, pulses the button and opens
 * WebViewActivity for a result.
 */
package mivalor.mivalor.userinfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import mivalor.mivalor.R;
import mivalor.mivalor.utils.ToastFragment;
import mivalor.mivalor.utils.animation.AnimationUtil;

@Deprecated
public class UserInfoUpgradeFragment extends ToastFragment
{

	public static final String TAG = UserInfoUpgradeFragment.class.getSimpleName();

	// UI
	@InjectView(R.id.imp_seq_upd_button)
	Button upgradeButton;

	public static UserInfoUpgradeFragment newInstance()
	{

		UserInfoUpgradeFragment fragment = new UserInfoUpgradeFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_user_info_upgrade, container, false);
		// Binds upgradeButton and its click handler; the button is null until this runs.
		ButterKnife.inject(this, root);


		return root;
	}

	@OnClick(R.id.imp_seq_upd_button)
	void clickOnUpgrade()
	{
		getAnalyticsActivity().sendEventGA("User info","upgrade account","");
		// The animation and the new activity start together, and the request code is
		// WebViewActivity's own REQUEST_CODE.
		AnimationUtil.playClickPulseAnimation(upgradeButton);

		WebViewActivity.startForResult(getActivity());

	}

	@Override
	public View getViewToAdjustPadding()
	{
		// Supplies no view to pad, unlike UserInfoFragment, which returns its scroll view.
		return null;
	}

	@Override
	public String getScreenName() {
		return "User info upgrade screen";
	}

}
