/*
 * Hosts the account upgrade page in a WebView, loading a server URL with the auth cookie value
 * appended and exposing a JavaScript bridge named Android. When the page calls closeView, the
 * activity shows a spinner, fetches the user from the server and saves it. It then finishes with
 * RESULT_OK if the user is now pro, or RESULT_CANCELED otherwise. A failed fetch or the back
 * button also finish with RESULT_CANCELED. performClose dismisses the spinner and removes the
 * bridge on each exit path.
 */
package mivalor.mivalor.userinfo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.JsonObject;

import mivalor.mivalor.App;
import mivalor.mivalor.R;
import mivalor.mivalor.activities.AnalyticsActivity;
import mivalor.mivalor.api.ConnectionCallback;
import mivalor.mivalor.api.ConnectionPool;
import mivalor.mivalor.api.RequestUtil;
import mivalor.mivalor.model.update.User;
import mivalor.mivalor.utils.logging.L;

public class WebViewActivity extends AnalyticsActivity
{
	public static final String TAG = WebViewActivity.class.getSimpleName();
	/**
	 * Passed to startActivityForResult so the caller can tell this activity's result apart from
	 * others.
	 */
	public static final int REQUEST_CODE = 9876;

	private ProgressDialog progressDialog;

	@InjectView(R.id.webview)
	WebView webView;


	public static void startForResult(Activity context) {
		Intent intent = new Intent(context, WebViewActivity.class);
		context.startActivityForResult(intent, REQUEST_CODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		initProgressDialog();

		// setContentView must run first so the WebView exists to bind; initWebView then uses the
		// bound field.
		ButterKnife.inject(this);
		initWebView();

		String baseUrl = RequestUtil.ROOT + getString(R.string.user_upgrade_url);
		String url = baseUrl + App.getAuthCookie()
				.getValue();

		// the auth cookie value is kept out of the log
		L.d(TAG, "load url " + baseUrl);

		webView.loadUrl(url);
	}

	private void initProgressDialog()
	{
		progressDialog = new ProgressDialog(this, R.style.SpinnerDialogTheme);
		// The user cannot cancel it; if cancel is called, connections tagged with TAG are stopped.
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);

		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				ConnectionPool.get().stopConnections(TAG);
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		// The WebView is destroyed and its reference dropped once the activity is torn down.
		super.onDestroy();
		webView.destroy();
		webView = null;
	}

	private void initWebView()
	{
		// Remote debugging of the page is turned on only for debuggable builds on Android 4.4 and
		// later, where the API exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
		webView.getSettings()
				.setJavaScriptEnabled(true);


		// Only the methods marked @JavascriptInterface on PaymentJsInterface are callable from the
		// page, as Android.closeView().
		webView.addJavascriptInterface(new PaymentJsInterface(), "Android");
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient());
	}

	void performClose(){
		if (progressDialog != null){
			progressDialog.dismiss();
		}
		webView.removeJavascriptInterface("Android");
	}

	@Override
	public void onBackPressed()
	{
		setResult(RESULT_CANCELED);
		performClose();
		super.onBackPressed();
	}

	/**
	 * WebView calls closeView on one of its own background threads, so the work moves to the UI
	 * thread before touching the dialog.
	 */
	private class PaymentJsInterface
	{
		@JavascriptInterface
		public void closeView (){

			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					progressDialog.show();
					RequestUtil.Users.withTag(TAG)
							.userInfo(new ConnectionCallback<JsonObject>()
							{
								@Override
								public void success(final JsonObject responseEntity)
								{
									L.d(TAG, "success " + responseEntity);

									runOnUiThread(new Runnable()
												  {
													  @Override
													  public void run()
													  {
														  User member = new User(responseEntity);
														  if (member.isPro)
														  {
															  setResult(RESULT_OK);
														  }
														  else
														  {
															  setResult(RESULT_CANCELED);
														  }
														  App.getPrefs().setUser(member);
														  WebViewActivity.this.finish();
													  }
												  });

									// Called right after posting, not inside the posted runnable,
									// so it can run before the result is set and the activity
									// finishes.
									performClose();
								}

								@Override
								public void error(String errorCode)
								{
									L.d(TAG, "error " + errorCode);
									runOnUiThread(new Runnable()
												  {
													  @Override
													  public void run()
													  {

														  setResult(RESULT_CANCELED);
														  performClose();
														  WebViewActivity.this.finish();
													  }
												  });
								}
							});
				}
			});

		}
	}
}
