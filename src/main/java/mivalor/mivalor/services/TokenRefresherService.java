/*
 * Renews the login session in the background when its stored expiry is near. startIfNeed compares
 * the expiry saved in Preferences with the current time. It starts the service only when expiry is
 * within REFRESH_DELTA or already past. onHandleIntent then runs refreshToken on the worker
 * thread, which uses Facebook login when a Facebook token is stored and email/password login
 * otherwise.
 */
package mivalor.mivalor.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.facebook.AccessToken;
import com.google.gson.JsonObject;

import mivalor.mivalor.App;
import mivalor.mivalor.api.ConnectionCallback;
import mivalor.mivalor.api.RequestUtil;
import mivalor.mivalor.utils.logging.L;

import java.util.Date;

public class TokenRefresherService extends IntentService {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long REFRESH_DELTA = 24 * 60 * 60 * 1000;
    public static final String TAG = TokenRefresherService.class.getSimpleName();


    public static void startIfNeed(Context context) {
        long tokenExpirationMillis = App.getPrefs().getTokenExpireTime();
        L.d(TAG, "expire time = " + tokenExpirationMillis + ", now = " + System.currentTimeMillis());
        Date expireDate = new Date(tokenExpirationMillis);
        L.d(TAG, "readable expire time = " + expireDate.toString());
        // Refreshes once fewer than 24 hours remain. An expiry 12 hours ahead gives a value 12
        // hours before now, which starts the service; an expiry 48 hours ahead does not. The -1
        // default also passes the test, so a missing expiry triggers a refresh.
        if ((tokenExpirationMillis - REFRESH_DELTA) < System.currentTimeMillis()) {
            startRefreshing(context);
        }
    }


    private static final String ACTION_REFRESH_TOKEN = "mivalor.mivalor.services.action.REFRESH_TOKEN";

    private static final String EXTRA_LOGIN = "mivalor.mivalor.services.extra.LOGIN";
    private static final String EXTRA_PASSWORD = "mivalor.mivalor.services.extra.PASSWORD";

    public static void startRefreshing(Context context) {
        Intent intent = new Intent(context, TokenRefresherService.class);
        intent.setAction(ACTION_REFRESH_TOKEN);
        context.startService(intent);
    }

    public TokenRefresherService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_REFRESH_TOKEN.equals(action)) {
                refreshToken();
            }
        }
    }

    private void refreshToken() {

        // An empty Facebook token selects email/password login, which also needs a saved user to
        // supply the email. With no user, nothing is sent.
        if (App.getPrefs().getFbToken().isEmpty()) {
            if (App.getPrefs().getUser() != null) {
                String login = App.getPrefs().getUser().email;
                String pass = App.getPrefs().getPassword();
                RequestUtil.Users.withTag(TAG).logIn(login, pass, new ConnectionCallback<JsonObject>() {
                    @Override
                    public void success(JsonObject responseEntity) {
                        L.d(TAG, "success " + responseEntity);
                        // live_time is passed as a lifetime. setTokenExpireTime turns it into an
                        // absolute expiry, which the next startIfNeed check reads.
                        long expireTime = responseEntity.get("live_time").getAsLong();
                        App.getPrefs().setTokenExpireTime(expireTime);
                        L.d(TAG, "new token = " + App.getAuthCookie().getValue());
                    }

                    @Override
                    public void error(String errorCode) {
                        L.d(TAG, "failure " + errorCode);
                    }
                });
            }
        } else {
            // The Facebook branch reuses the SDK's current access token and only logs the outcome.
            // The stored expiry is not changed in this branch.
            RequestUtil.Users.withTag(TAG).logInFacebook(AccessToken.getCurrentAccessToken().getToken(), new ConnectionCallback<JsonObject>() {
                @Override
                public void success(JsonObject responseEntity) {
                    L.d(TAG, "success on fb reauth " + responseEntity);
                }

                @Override
                public void error(String errorCode) {
                    L.d(TAG, "failure on fb reauth " + errorCode);
                }
            });
        }
    }
}
