/*
 * Shows membership details, choosing its layout by whether preferences mark the user as free. A
 * free user gets the upgrade layout; a paid user gets the member layout with the plan type and the
 * days remaining. In both cases clicks on the subscribe view come to onClick, which logs the
 * event, pulses the view and opens WebViewActivity for a result.
 */
package mivalor.mivalor.userinfo;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mivalor.mivalor.App;
import mivalor.mivalor.R;
import mivalor.mivalor.custom.AnalyticsFragment;
import mivalor.mivalor.model.update.User;
import mivalor.mivalor.utils.animation.AnimationUtil;

public class UserInfoMember extends AnalyticsFragment
		implements View.OnClickListener
{

	public static final String TAG = UserInfoMember.class.getSimpleName();

	View mSubscribe;
	TextView mUserMemberType;
	TextView mUserMembershipDuration;

	private ProgressDialog progressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View root;
		// initUserInfo makes the same isFreeUser check again, and it must look up ids that exist
		// in the layout chosen here.
		if (App.getPrefs().isFreeUser()){
			root = inflater.inflate(R.layout.fragment_user_upgrade,
					container,
					false);
		}else
		{
			root = inflater.inflate(R.layout.fragment_user_info_member,
					container,
					false);
		}

		initProgressDialog();

		User user = App.getPrefs().getUser();
		initUserInfo(user, root);

		setHasOptionsMenu(true);
		return root;
	}

	private void initProgressDialog()
	{
		progressDialog = new ProgressDialog(getActivity(),
				R.style.SpinnerDialogTheme);
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);
	}


	private void initUserInfo(User user, View root)
	{
		if (App.getPrefs().isFreeUser()){
			mSubscribe = root.findViewById(R.id.imp_seq_upd_button);
		}else {

			mUserMemberType = (TextView) root.findViewById(R.id.user_info_member_type);
			mUserMembershipDuration = (TextView) root.findViewById(R.id.user_info_member_duration);
			mSubscribe = root.findViewById(R.id.user_info_member_subscribe);

			mUserMemberType.setText(R.string.user_info_member_pro_full);
			// Needs a stored user on this branch. Dividing by 86400, the seconds in a day, and
			// then casting truncates: 200000 gives 2.31, shown as 2.
			long expirationSeconds = user.expiresIn;
			int expirationDays = (int) (expirationSeconds / 86400.0);
			mUserMembershipDuration.setText(expirationDays + " " + getString(R.string.user_info_member_time_to_end));

		}
		// Set for whichever layout was inflated, so the upgrade and subscribe views share one
		// handler.
		mSubscribe.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		getAnalyticsActivity().sendEventGA("User info","upgrade account","");
		AnimationUtil.playClickPulseAnimation(mSubscribe);
		WebViewActivity.startForResult(getActivity());
	}

	@Override
	public String getScreenName() {
		return "User info membership screen";
	}
}
