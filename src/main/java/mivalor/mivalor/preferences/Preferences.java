/*
 * Keeps an in-memory copy of a few account values and writes every setter through to the default
 * SharedPreferences with a synchronous commit. The constructor loads all fields once, so getters
 * read the cached fields rather than the store. clear writes the default values back and reloads
 * them, which keeps the fields and the store in step. Listeners added through addListener are told
 * when setUser replaces the user with one whose name differs.
 */
package mivalor.mivalor.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import mivalor.mivalor.model.update.ScheduleElement;
import mivalor.mivalor.model.update.User;

import java.util.ArrayList;
import java.util.List;

public class Preferences implements PreferenceKeys {

    public static final String TAG = Preferences.class.getSimpleName();

    private SharedPreferences mPrefs;

    private User mUser;

    private long mTokenExpireTimeMillis;

    private String mPass;

    private String mFbToken;

    private boolean mSubscriptionNotificationShown;

    public static final boolean SHOW_VOTE_DIALOG = false;

    /**
     * Registered name-change listeners. addListener skips duplicates, so each listener is called
     * at most once per change.
     */
    private List<UserNameChangeListener> mListeners;

    public Preferences(Context context) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mListeners = new ArrayList<>();
        loadFromPreferences();
    }

    private void loadFromPreferences() {
        // These defaults match the values clear writes, so a cleared store and a never-written
        // store load the same way. A token expiry of -1 makes TokenRefresherService.startIfNeed
        // treat the token as due.
        mUser = User.getFromString(mPrefs.getString(KEY_USER, ""));
        mTokenExpireTimeMillis = mPrefs.getLong(KEY_TOKEN_EXPIRE_TIME, -1);
        mPass = mPrefs.getString(KEY_PASS, "");
        mFbToken = mPrefs.getString(KEY_FB_TOKEN, "");
        mSubscriptionNotificationShown = mPrefs.getBoolean(KEY_SUBSCRIPTON_NOTIFICATION_SHOWN, false);
    }

    public void addListener(UserNameChangeListener listener){
        if(!mListeners.contains(listener)){
            mListeners.add(listener);
        }
    }

    public void removeListener(UserNameChangeListener listener){
        if(mListeners.contains(listener)){
            mListeners.remove(listener);
        }
    }

    public User getUser() {
        return mUser;
    }

    public void setUser(User user) {
        synchronized (this) {
            // The name comparison must run before mUser is replaced, because it compares the
            // incoming user with the previous one. Listeners fire only after the new user is
            // stored.
            boolean nameChanged = !user.nameEquals(mUser);
            mUser = user;
            mPrefs.edit().putString(KEY_USER, user.toJsonObject().toString()).commit();
            if(nameChanged) {
                for (UserNameChangeListener listener : mListeners) {
                    if(listener != null)
                        listener.onUserNameChange(user);
                }
            }
        }
    }

    public long getTokenExpireTime() {
        return mTokenExpireTimeMillis;
    }

    public void setTokenExpireTime(long time) {
        // Stores an absolute expiry: the current time, shifted by ScheduleElement.tzOffset, plus
        // the given lifetime. For example, a lifetime of 3,600,000 ms with a zero offset gives one
        // hour from now.
        long currentTime = System.currentTimeMillis() + ScheduleElement.tzOffset;
        mTokenExpireTimeMillis = currentTime + time;
        mPrefs.edit().putLong(KEY_TOKEN_EXPIRE_TIME, mTokenExpireTimeMillis).commit();
    }

    public boolean isSubscriptionNotificationShown() {
        return mSubscriptionNotificationShown;
    }

    public void setIsSubscriptionNotificationShown(boolean shown){
        mSubscriptionNotificationShown = shown;
        mPrefs.edit().putBoolean(KEY_SUBSCRIPTON_NOTIFICATION_SHOWN, shown).commit();
    }

    public String getFbToken() {
        return mFbToken;
    }

    public void setFbToken(String fbToken) {
        mPrefs.edit().putString(KEY_FB_TOKEN, fbToken).commit();
        mFbToken = fbToken;
    }

    public String getPassword() {
        return mPass;
    }

    public void setPassword(String pass) {
        mPrefs.edit().putString(KEY_PASS, pass).commit();
        mPass = pass;
    }

    public boolean isFreeUser() {
        // A missing user counts as free, so this is true whenever no user is loaded.
        return mUser == null || !mUser.isPro;
    }


    public void clear() {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(KEY_USER, "");
        editor.putLong(KEY_TOKEN_EXPIRE_TIME, -1);
        editor.putString(KEY_PASS, "");
        editor.putString(KEY_FB_TOKEN, "");
        editor.putBoolean(KEY_SUBSCRIPTON_NOTIFICATION_SHOWN, false);
        editor.commit();
        loadFromPreferences();
    }


    public interface UserNameChangeListener{
        void onUserNameChange(User user);
    }
}
