/*
 * Shows the sequences upgrade screen: two styled text blocks and a button. Clicking the button
 * logs an analytics event and opens the web view activity for a result. The texts are built from
 * HTML string resources once the views are injected, so initTexts depends on ButterKnife.inject
 * having run first in onCreateView.
 */
package mivalor.mivalor.impsequences;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import mivalor.mivalor.R;
import mivalor.mivalor.userinfo.WebViewActivity;
import mivalor.mivalor.utils.ToastFragment;
import mivalor.mivalor.utils.animation.AnimationUtil;
import mivalor.mivalor.utils.text.ColorTagHandler;

public class ImpulsiveSequencesUpgradeFragment extends ToastFragment {
	public static final String TAG = ImpulsiveSequencesUpgradeFragment.class.getSimpleName();

	@InjectView(R.id.is_upgrade_text_3) TextView text3;
	@InjectView(R.id.is_upgrade_text_4) TextView text4;

	@InjectView(R.id.imp_seq_upd_button) Button upgradeButton;

	public static ImpulsiveSequencesUpgradeFragment newInstance() {
		ImpulsiveSequencesUpgradeFragment fragment = new ImpulsiveSequencesUpgradeFragment();
		Bundle args = new Bundle();
		return fragment;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_is_upgrade, container, false);
		ButterKnife.inject(this, root);

		initTexts();

		return root;
	}

	/**
	 * Parses each string resource as HTML with ColorTagHandler handling custom tags. It then drops
	 * the first character of each parsed result before setting it. A resource that parses to an
	 * empty result would make subSequence(1, 0) throw.
	 */
	private void initTexts() {
		String text1 = getString(R.string.imps_upgrade_text3_new);
		String text2 = getString(R.string.imps_upgrade_text4_new);

		ColorTagHandler tagHandler = new ColorTagHandler(getContext());


		Spanned text1Spanned = Html.fromHtml(text1, null, tagHandler);
		Spanned text2Spanned = Html.fromHtml(text2, null, tagHandler);

		text3.setText(text1Spanned.subSequence(1, text1Spanned.length()));
		text4.setText(text2Spanned.subSequence(1, text2Spanned.length()));
	}

	@OnClick(R.id.imp_seq_upd_button)
	void clickOnUpgrade () {
		getAnalyticsActivity().sendEventGA("Sequences", "click on upgrade", "");
		AnimationUtil.playClickPulseAnimation(upgradeButton);
		// Opens the web view activity for a result. The result returns to the hosting activity,
		// not to this fragment.
		WebViewActivity.startForResult(getActivity());
	}

	@Override
	public View getViewToAdjustPadding() {
		return null;
	}

	@Override
	public String getScreenName() {
		return "Impulsive Sequences upgrade screen";
	}
}
