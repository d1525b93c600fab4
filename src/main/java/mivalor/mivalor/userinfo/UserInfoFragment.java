/*
 * Shows the signed-in user's profile from stored preferences and routes taps to membership
 * details, terms, privacy policy, sharing, an editor screen and logout. Views are bound in
 * onCreateView, and then initUserInfo fills them; onResume fills them again on every return to the
 * front. Logout first calls the server. Whether that call succeeds or fails, it then posts to the
 * main thread to start LogoutTask, which clears the session in the background and hands control to
 * the host activity. One progress dialog, created with each view and dismissed in onDestroyView,
 * covers that flow.
 */
package mivalor.mivalor.userinfo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.gson.JsonObject;

import mivalor.mivalor.App;
import mivalor.mivalor.R;
import mivalor.mivalor.activities.CoreActivity;
import mivalor.mivalor.api.ConnectionCallback;
import mivalor.mivalor.api.RequestUtil;
import mivalor.mivalor.custom.BaseFragmentCallback;
import mivalor.mivalor.model.update.User;
import mivalor.mivalor.utils.ShareIntentUtil;
import mivalor.mivalor.utils.ToastFragment;
import mivalor.mivalor.utils.logging.L;

public class UserInfoFragment extends ToastFragment
{

	public static final String TAG = UserInfoFragment.class.getSimpleName();
	@InjectView(R.id.user_info_email)
	TextView mEmailText;
	@InjectView(R.id.user_info_name)
	TextView mNameText;
	@InjectView(R.id.user_info_share)
	View mShare;
	@InjectView(R.id.user_info_logout)
	View mLogout;
	@InjectView(R.id.user_info_push_text_extra)
	TextView mStatusText;
	@InjectView(R.id.user_info_push_text_extra_4)
	TextView mVersion;
	@InjectView(R.id.user_info_scroll_view)
	ScrollView mRoot;

	/**
	 * Host activity, cast in onAttach; used to open the editor and membership screens.
	 */
	private BaseFragmentCallback mCallback;
	private ProgressDialog progressDialog;

	/**
	 * The logout answer comes on a pool thread; LogoutTask starts from the main thread through
	 * this, as its onPreExecute shows the dialog.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Posted from both logout callbacks, so local logout runs even when the server call reports an
	 * error.
	 */
	private final Runnable mStartLogoutTask = new Runnable()
	{
		@Override
		public void run()
		{
			new LogoutTask().execute();
		}
	};

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View root = inflater.inflate(R.layout.fragment_user_info,
											   container,
											   false);
		// Must follow inflation and come before any use of the m* fields below, which are null
		// until injection.
		ButterKnife.inject(this, root);

		// Created for each view with the activity as owner; logout and LogoutTask both show it,
		// and onDestroyView dismisses it.
		progressDialog = new ProgressDialog(getActivity(),
												R.style.SpinnerDialogTheme);
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);

		mVersion.setText("1.0.0");
		User user = App.getPrefs().getUser();
		initUserInfo(user);

		setHasOptionsMenu(true);
		adjustPaddingIfNeed();

		return root;
	}

	/**
	 * Does its work through runOnUiThread, so it can be called from any thread while the fragment
	 * is attached. It writes the given user back to preferences first. A null user blanks the
	 * email and name but leaves the status text and title as they were.
	 */
	private void initUserInfo(final User user)
	{
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				App.getPrefs().setUser(user);
				if (user != null)
				{
					mEmailText.setText(user.email);
					mNameText.setText(user.firstName + " " + user.lastName);
					((CoreActivity) getActivity()).setActionBarTitle(user.firstName);
					mStatusText.setText(user.isPro ? R.string.user_info_member_pro : R.string.user_info_member_free);
				}
				else
				{
					mEmailText.setText("");
					mNameText.setText("");
				}
			}
		});
	}

	@Override
	public void onAttach(Context activity)
	{
		super.onAttach(activity);
		try {
			// Rethrown with a message naming the context, so a host that lacks
			// BaseFragmentCallback fails at attach time rather than on the first tap.
			mCallback = (BaseFragmentCallback) getActivity();
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement BaseFragmentCallback");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.menu_user, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		if (item.getItemId() == R.id.action_edit)
		{
			mCallback.onExtraFragmentRequest(new UserInfoEditorFragment(), UserInfoEditorFragment.TAG,
						getString(R.string.user_edit_title));
			handled = true;
		}
		else
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reloads from preferences on every resume, so a user saved there while this screen was
		// hidden is shown.
		User user = App.getPrefs().getUser();
		initUserInfo(user);
	}

	@OnClick(R.id.user_info_block_1)
	void goToMembership(){
		getAnalyticsActivity().sendEventGA("User info","user clicks on membership","");
		mCallback.onExtraFragmentRequest(new UserInfoMember(), UserInfoMember.TAG,
												getString(R.string.user_info_member));
	}

	@OnClick(R.id.user_info_block_5)
	void onTermsClick() {
		getAnalyticsActivity().sendEventGA("User info", "open terms of use", "");
		ConditionsFragment.show(getContext(), ConditionsFragment.Type.TERMS);
	}

	@OnClick(R.id.user_info_block_6)
	void onConditionsClick() {
		getAnalyticsActivity().sendEventGA("User info", "open privacy policy", "");
		ConditionsFragment.show(getContext(), ConditionsFragment.Type.PRIVACY);
	}

	@OnClick(R.id.user_info_share)
	void shareWithFriends()
	{
		getAnalyticsActivity().sendEventGA("User info","share app","");
		Intent shareIntent = ShareIntentUtil.getAppShareIntent(getContext());
		startActivity(Intent.createChooser(shareIntent, getString(R.string.favorites_share_chooser_title)));
	}

	@OnClick(R.id.user_info_logout)
	void logout()
	{
		getAnalyticsActivity().sendEventGA("User info","user clicks on logout","");
		// Shown before the request so progress is visible during the server call; LogoutTask shows
		// it again from the main thread.
		progressDialog.show();
		RequestUtil.Users.withTag(TAG)
				.logout(new ConnectionCallback<JsonObject>()
						{
							@Override
							public void success(JsonObject responseEntity)
							{
								L.d(TAG, "success  " + responseEntity);

								mMainHandler.post(mStartLogoutTask);
							}

							@Override
							public void error(String errorCode)
							{
								L.d(TAG, "error " + errorCode);

								mMainHandler.post(mStartLogoutTask);
							}
						});
	}

	/**
	 * Runs App.get().logout() on a background thread. Then, back on the main thread, it dismisses
	 * the dialog and asks the host activity to finish the logout if the fragment still has one.
	 */
	private class LogoutTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... voids)
		{
			App.get().logout();
			return null;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Not once the screen has left its activity, whose window is gone.
			if (isAdded())
			{
				progressDialog.show();
			}
		}

		@Override
		protected void onPostExecute(Void aVoid)
		{
			super.onPostExecute(aVoid);
			progressDialog.dismiss();
			// getActivity() is null once the fragment has been detached, in which case the host
			// step is skipped.
			if (getActivity() != null)
			{
				((CoreActivity) getActivity()).clickLogOut();
			}
		}
	}

	/**
	 * The dialog belongs to this view's activity, so it goes with the view rather than leak past a
	 * rotation; a logout still running then finds it already dismissed.
	 */
	@Override
	public void onDestroyView()
	{
		progressDialog.dismiss();
		super.onDestroyView();
	}

	@Override
	public View getViewToAdjustPadding()
	{
		return mRoot;
	}

	@Override
	public String getScreenName() {
		return "User info screen";
	}
}
