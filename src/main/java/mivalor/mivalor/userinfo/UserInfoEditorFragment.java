package mivalor.mivalor.userinfo;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonObject;

import mivalor.mivalor.App;
import mivalor.mivalor.R;
import mivalor.mivalor.analytics.Action;
import mivalor.mivalor.analytics.Category;
import mivalor.mivalor.analytics.Screen;
import mivalor.mivalor.api.ConnectionCallback;
import mivalor.mivalor.api.RequestUtil;
import mivalor.mivalor.model.update.User;
import mivalor.mivalor.utils.ErrorUtil;
import mivalor.mivalor.utils.ToastFragment;
import mivalor.mivalor.utils.logging.L;

/**
 * Profile editor, opened from the profile's edit action. The first name, last name and email are
 * prefilled from the stored user and saved with Users.edit; on success the stored user is replaced
 * and the screen goes back, so the profile shows the new values. The password is changed apart,
 * with Users.changePassword. Fields are refused as the sign-up form refuses them.
 */
public class UserInfoEditorFragment extends ToastFragment
{

	public static final String TAG = UserInfoEditorFragment.class.getSimpleName();

	View mRoot;
	EditText mFirstNameEditText;
	EditText mLastNameEditText;
	EditText mEmailEditText;
	EditText mOldPasswordEditText;
	EditText mNewPasswordEditText;
	EditText mConfirmPasswordEditText;

	private ProgressDialog progressDialog;

	/**
	 * Network callbacks arrive on a pool thread; everything that touches views or the stored user
	 * is posted here.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View root = inflater.inflate(R.layout.fragment_user_info_editor,
											   container,
											   false);
		mRoot = root.findViewById(R.id.user_edit_scroll_view);
		mFirstNameEditText = (EditText) root.findViewById(R.id.user_edit_first_name);
		mLastNameEditText = (EditText) root.findViewById(R.id.user_edit_last_name);
		mEmailEditText = (EditText) root.findViewById(R.id.user_edit_email);
		mOldPasswordEditText = (EditText) root.findViewById(R.id.user_edit_old_password);
		mNewPasswordEditText = (EditText) root.findViewById(R.id.user_edit_new_password);
		mConfirmPasswordEditText = (EditText) root.findViewById(R.id.user_edit_confirm_password);

		root.findViewById(R.id.user_edit_save_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveChanges();
			}
		});
		root.findViewById(R.id.user_edit_password_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				changePassword();
			}
		});

		progressDialog = new ProgressDialog(getActivity(),
												R.style.SpinnerDialogTheme);
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);

		User user = App.getPrefs().getUser();
		if (user != null)
		{
			mFirstNameEditText.setText(user.firstName);
			mLastNameEditText.setText(user.lastName);
			mEmailEditText.setText(user.email);
		}

		adjustPaddingIfNeed();

		return root;
	}

	/**
	 * Sends the names and email with the stored password. The server answers the edited user,
	 * which replaces the stored one (firing the name listeners on a rename) before going back.
	 */
	void saveChanges()
	{
		getAnalyticsActivity().sendEventGA(Category.USER, Action.User.CLICK_ON_SAVE_CHANGES, "");

		String firstName = mFirstNameEditText.getText().toString();
		String lastName = mLastNameEditText.getText().toString();
		String email = mEmailEditText.getText().toString();
		if (firstName.isEmpty() || lastName.isEmpty() || email.isEmpty())
		{
			Toast.makeText(getActivity(), R.string.auth_not_filled_fields, Toast.LENGTH_SHORT).show();
			return;
		}

		progressDialog.show();
		RequestUtil.Users.withTag(TAG)
				.edit(firstName, lastName, email, App.getPrefs().getPassword(),
					  new ConnectionCallback<JsonObject>()
					  {
						  @Override
						  public void success(JsonObject responseEntity)
						  {
							  L.d(TAG, "edit success " + responseEntity);
							  final User user = new User(responseEntity);
							  mMainHandler.post(new Runnable()
							  {
								  @Override
								  public void run()
								  {
									  App.getPrefs().setUser(user);
									  progressDialog.dismiss();
									  // The user may have left the screen while the request ran.
									  if (isAdded())
									  {
										  getFragmentManager().popBackStack();
									  }
								  }
							  });
						  }

						  @Override
						  public void error(String errorCode)
						  {
							  L.d(TAG, "edit error " + errorCode);
							  onRequestError(errorCode);
						  }
					  });
	}

	/**
	 * Sends the old password, the new one and its confirmation. On success the stored password
	 * follows, so the token refresher signs in with the new one.
	 */
	void changePassword()
	{
		getAnalyticsActivity().sendEventGA(Category.USER, Action.User.CLICK_ON_SAVE_CHANGES, "");

		String oldPass = mOldPasswordEditText.getText().toString();
		final String newPass = mNewPasswordEditText.getText().toString();
		String confirmPass = mConfirmPasswordEditText.getText().toString();
		// Same order as the sign-up form: emptiness first, then the exact match.
		if (oldPass.isEmpty() || newPass.isEmpty() || confirmPass.isEmpty())
		{
			Toast.makeText(getActivity(), R.string.auth_not_filled_fields, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!newPass.equals(confirmPass))
		{
			Toast.makeText(getActivity(), R.string.auth_passwords_not_match, Toast.LENGTH_SHORT).show();
			return;
		}

		progressDialog.show();
		RequestUtil.Users.withTag(TAG)
				.changePassword(oldPass, newPass, confirmPass, new ConnectionCallback<JsonObject>()
				{
					@Override
					public void success(JsonObject responseEntity)
					{
						L.d(TAG, "change password success " + responseEntity);
						App.getPrefs().setPassword(newPass);
						mMainHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								progressDialog.dismiss();
								if (isAdded())
								{
									mOldPasswordEditText.setText("");
									mNewPasswordEditText.setText("");
									mConfirmPasswordEditText.setText("");
									showToast(getString(R.string.user_edit_password_changed));
								}
							}
						});
					}

					@Override
					public void error(String errorCode)
					{
						L.d(TAG, "change password error " + errorCode);
						onRequestError(errorCode);
					}
				});
	}

	/**
	 * Hides the progress and shows the server's message, or the unauthorized text for a 401, as
	 * the sign-in screens do.
	 */
	private void onRequestError(final String errorCode)
	{
		String message = ErrorUtil.AuthErrors.getErrorMessage(App.get(), errorCode);
		final String text = message != null ? message : errorCode;
		mMainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				progressDialog.dismiss();
				if (isAdded())
				{
					showToast(text);
				}
			}
		});
	}

	@Override
	public View getViewToAdjustPadding()
	{
		return mRoot;
	}

	@Override
	public String getScreenName()
	{
		return Screen.USER_INFO_EDITOR;
	}
}
