/*
 * Application subclass that builds the app-wide services once at process start and hands them out
 * through static getters that read the sInstance set first in onCreate. onCreate wires crash
 * reporting, Stetho, preferences, analytics, image loading, the Facebook SDK, a shared OkHttp
 * client with a persisted cookie store, a call-state listener and the player service, in an order
 * where later steps read fields set by earlier ones. The shared client's cookie store holds the
 * cookie that getAuthCookie looks up, and logout clears the login state across preferences,
 * cookies, content tables, notifications and sync.
 */
package mivalor.mivalor;

import android.app.Application;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.stetho.Stetho;
import com.facebook.stetho.okhttp.StethoInterceptor;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.OkHttpClient;

import mivalor.mivalor.custom.imageloader.CustomDiscCache;
import mivalor.mivalor.db.Tables;
import mivalor.mivalor.model.update.User;
import mivalor.mivalor.playerservice.PlayerController;
import mivalor.mivalor.playerservice.PlayerServiceInterface;
import mivalor.mivalor.preferences.Preferences;
import mivalor.mivalor.services.FavoritesManager;
import mivalor.mivalor.services.SyncChannelsService;
import mivalor.mivalor.services.UserSyncService;
import mivalor.mivalor.utils.font.FontCache;
import mivalor.mivalor.utils.logging.L;
import mivalor.mivalor.utils.net.PersistentCookieStore;
import mivalor.mivalor.views.impulseview.CoordinateStorage;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class App extends Application {

    public static final String TAG = App.class.getSimpleName();
    public static final String VERSION = "1.0.0";
    public static final String COOKIE_NAME = "access_token";
    /**
     * Set at the very start of onCreate; every static getter below dereferences it, so they throw
     * NullPointerException if called before the application is created.
     */
    public static App sInstance;
    public static final String IMAGE_CACHE_FOLDER = "image_cache";
    /**
     * Filled in by onCreate and null until then.
     */
    public static String EXTERNAL_STORAGE_IMAGE_CACHE;

    private Preferences mPreferences;
    private GoogleAnalytics analytics;
    private SyncChannelsService mSyncChannelsService;
    private Tracker tracker;
    private PlayerController mPlayerController;
    private ImageLoader mImageLoader;
    /**
     * Static, so the flag is shared rather than tied to one listener object; true from the moment
     * a call paused playback until the next idle state seen while a player service exists.
     */
    private static boolean mHasCurrentlyGoingCall = false;
    private PhoneStateListener mPhoneStateListener;
    private FavoritesManager mFavoritesManager;
    private UserSyncService mUserSyncService;
    private FontCache mFontCache;
    private CoordinateStorage mCoordinateStorage;
    /**
     * Created once at class load and shared by all callers; keeps at most 3 idle connections alive
     * for 30000 ms each. Its cookie handler is installed later, in initHttpCookieManager.
     */
    private static OkHttpClient sClient = new OkHttpClient().setConnectionPool(new ConnectionPool(3, 30000));

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, so code run later in onCreate can reach this instance through
        // App.get() and the static getters.
        sInstance = this;

        try {
            // A failure to start Crashlytics is only printed, so startup goes on without crash
            // reporting.
            Fabric.with(this, new Crashlytics());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Stetho.initializeWithDefaults(this);

        // Must come before initAnalytics, which reads the stored user from mPreferences.
        mPreferences = new Preferences(this);
        initAnalytics();

        mFontCache = new FontCache();
        mSyncChannelsService = new SyncChannelsService(this);
        mPlayerController = new PlayerController();
        mFavoritesManager = new FavoritesManager(this);
        mUserSyncService = new UserSyncService(this);
        mCoordinateStorage = new CoordinateStorage(this);

        // Absolute path of an "impulsive_cache" folder inside the external cache directory, or the
        // internal one while external storage is unavailable. This method does not create the folder.
        File cacheDir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        EXTERNAL_STORAGE_IMAGE_CACHE = cacheDir.getAbsolutePath() + File.separator + "impulsive_cache";
        // Only logs signature digests; nothing later in onCreate depends on it.
        checkHashKey();
        initImageLoader();
        FacebookSdk.sdkInitialize(getApplicationContext());
        // An expired Facebook token is refreshed asynchronously; onCreate does not wait for the
        // result.
        if(AccessToken.getCurrentAccessToken() != null && AccessToken.getCurrentAccessToken().isExpired() ){
            L.d(TAG, "refresh access token");
            AccessToken.refreshCurrentAccessTokenAsync();
        }
        initHttpCookieManager();
        initPhoneListener();
        initPlayerService();
    }

    /**
     * Starts the player service only when PlayerController reports none, so calling this again
     * while a service is reported does nothing.
     */
    public void initPlayerService(){
        PlayerServiceInterface playerService = PlayerController.getPlayerService();
        L.d(TAG, "playerService = " + playerService);
        if (playerService == null) {
            PlayerController.startPlayerService(this);
        }
    }

    private void initHttpCookieManager(){

        // Cookies go to a PersistentCookieStore, so cookies saved in an earlier run are available
        // to the shared client from the start; every cookie is accepted.
        CookieManager cookieManager = new CookieManager(
                new PersistentCookieStore(this),
                CookiePolicy.ACCEPT_ALL);
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

        sClient.setCookieHandler(cookieManager);
        sClient.networkInterceptors().add(new StethoInterceptor());

        List<HttpCookie> cookieList = ((CookieManager) sClient.getCookieHandler()).getCookieStore().getCookies();
        // Logs, at error level, how many cookies the persisted store held at startup.
        L.e("Cookies", "saved cookies' store size is: " + cookieList.size());
    }

    private void checkHashKey(){
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "mivalor.mivalor",
                    PackageManager.GET_SIGNATURES);
            // Each signing certificate is digested with the "SHA" algorithm and logged in Base64;
            // a missing package or missing algorithm is printed and otherwise ignored.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                L.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    private void initImageLoader() {
        mImageLoader = ImageLoader.getInstance();

        DiskCache cache = null;
        File dlCacheFolder = getCacheDir();
        // The custom disk cache is used only when the internal cache directory exists; it lives in
        // an image_cache subfolder made on demand. Otherwise cache stays null and no disk cache is
        // passed to the configuration.
        if (dlCacheFolder.exists()) {
            File imCache = new File(dlCacheFolder, IMAGE_CACHE_FOLDER);
            if(!imCache.exists()) {
                imCache.mkdir();
            }

            cache = new CustomDiscCache(imCache);
        }


        DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory()
            .cacheOnDisc()
            .resetViewBeforeLoading()
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .build();

        // 1024 * 1024 * 28 is 29,360,128 bytes, 28 MB.
        int discCacheSize = 1024 * 1024 * 28;
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration
            .Builder(getApplicationContext())
            .memoryCacheSize(calculateCacheSize())
            .discCacheSize(discCacheSize)
            .defaultDisplayImageOptions(imageOptions);

        if(cache != null) {
            config.diskCache(cache);
        }

        mImageLoader.init(config.build());
    }

    private static int calculateCacheSize() {
        // maxMemory is the heap limit in bytes, and the memory cache gets an eighth of it: a limit
        // of 268,435,456 bytes (256 MB) yields 33,554,432 bytes (32 MB).
        int memoryClass = (int) Runtime.getRuntime().maxMemory();
        return memoryClass / 8;
    }

    // Analytics :---------------------------------------------------------------------------------------------------------------------------------

    private void initAnalytics(){
        try {
            analytics = GoogleAnalytics.getInstance(this);
            // Hits stored locally are dispatched every 1200 seconds, that is every 20 minutes.
            analytics.setLocalDispatchPeriod(1200);
            tracker = analytics.newTracker(getString(R.string.google_tracker_id));
            tracker.enableExceptionReporting(false);
            tracker.enableAdvertisingIdCollection(true);
            tracker.enableAutoActivityTracking(false);
            tracker.setAppVersion(VERSION);
            User uInfo = mPreferences.getUser();
            // When a stored user has a non-empty email, it becomes both the analytics client id
            // and the Crashlytics user identifier; otherwise both keep their defaults.
            if(uInfo != null) {
                String email = uInfo.email;
                if (email != null && !email.isEmpty()) {
                    L.d("App", "identify analytics " + email);
                    tracker.setClientId(email);
                    Crashlytics.setUserIdentifier(email);
                }
            }
        } catch (NullPointerException e) {
            // A NullPointerException anywhere above is printed and reported to Crashlytics, which
            // can leave tracker null or only partly configured.
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    private void initPhoneListener(){
        // Only creates the listener; it is not registered here, so call states arrive only after
        // registerPhoneStateListener runs.
        mPhoneStateListener = new PhoneStateListener(){
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Ringing and off-hook are handled alike: if something is playing it is paused,
                // the flag marks the pause as caused by a call, and the listener is registered
                // again. When nothing was playing the flag is left as is, so a later idle state
                // resumes nothing that was already stopped.
                if(state == TelephonyManager.CALL_STATE_RINGING){
                    if(PlayerController.getPlayerService() != null && PlayerController.getPlayerService().isPlaying()){
                        PlayerController.getPlayerService().requestPauseCurrent();
                        mHasCurrentlyGoingCall = true;
                        // The pause unregistered this listener; it listens on for the end of the call.
                        registerPhoneStateListener();
                    }
                } else if(state == TelephonyManager.CALL_STATE_IDLE){
                    if(PlayerController.getPlayerService() != null){
                        // The flag is cleared only when a player service exists at idle. Otherwise
                        // it stays set for the next idle state. Cleared before resuming, since
                        // resuming registers this listener again and that reports the idle state anew.
                        if(mHasCurrentlyGoingCall){
                            mHasCurrentlyGoingCall = false;
                            PlayerController.getPlayerService().requestPlayCurrent();
                        }
                    }
                } else if(state == TelephonyManager.CALL_STATE_OFFHOOK){
                    if(PlayerController.getPlayerService() != null && PlayerController.getPlayerService().isPlaying()){
                        PlayerController.getPlayerService().requestPauseCurrent();
                        mHasCurrentlyGoingCall = true;
                        registerPhoneStateListener();
                    }
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };
    }

    /**
     * Subscribes this listener to call-state changes; does nothing when no TelephonyManager is
     * available.
     */
    public void registerPhoneStateListener(){
        TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if(mgr != null) {
            mgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * LISTEN_NONE stops all call-state callbacks for this listener.
     */
    public void unregisterPhoneStateListener(){
        TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if(mgr != null) {
            mgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    public static App get() {
        return sInstance;
    }

    public static OkHttpClient getHttpClient() {
        return sClient;
    }

    public static List<HttpCookie> getHttpCookies() {
        // Relies on initHttpCookieManager having run, since it casts the client's cookie handler
        // to CookieManager.
        return ((CookieManager) sClient.getCookieHandler()).getCookieStore().getCookies();
    }

    public static HttpCookie getAuthCookie() {
        List<HttpCookie> cookieList = getHttpCookies();
        // Returns the first cookie whose name equals access_token exactly (case-sensitive), or
        // null when none is stored, for example before login or after logout.
        for(HttpCookie cookie : cookieList) {
            if(cookie.getName().equals(COOKIE_NAME)) {
                return cookie;
            }
        }

        return null;
    }

    public void logout() {
        // Clears stored preferences, the Facebook session and every cookie, the auth cookie
        // included.
        getPrefs().clear();
        LoginManager.getInstance().logOut();
        ((CookieManager)getHttpClient().getCookieHandler()).getCookieStore().removeAll();
        // A delete with null selection and arguments removes all rows, here from each of the five
        // tables in turn.
        App.get().getContentResolver().delete(Tables.FavoritesColumns.CONTENT_URI, null, null);
        App.get().getContentResolver().delete(Tables.ChannelsColumns.CONTENT_URI, null, null);
        App.get().getContentResolver().delete(Tables.SequencesColumns.CONTENT_URI, null, null);
        App.get().getContentResolver().delete(Tables.StagesColumn.CONTENT_URI, null, null);
        App.get().getContentResolver().delete(Tables.StoredEventColumns.CONTENT_URI, null, null);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancelAll();
        // Cancels the scheduled sync alarm, then stops the running sync service instance.
        UserSyncService.cancelAlarmManager(this);
        mUserSyncService.stop();
    }

    // Getters for singletons :---------------------------------------------------------------------------------------------------------------------------------

    public static Preferences getPrefs(){
        // These getters read fields of sInstance, so a service whose setup failed comes back as
        // null.
        return sInstance.mPreferences;
    }

    public FontCache getFontCache() {
        return mFontCache;
    }

    public static ImageLoader getImageLoader(){
        return sInstance.mImageLoader;
    }

    public static SyncChannelsService getSyncChannelsService(){
        return sInstance.mSyncChannelsService;
    }

    public static PlayerController getPlayerController(){
        return sInstance.mPlayerController;
    }

    public static FavoritesManager getFavoritesManager(){
        return sInstance.mFavoritesManager;
    }

    public static UserSyncService getUserSyncService(){
        return sInstance.mUserSyncService;
    }

    public static CoordinateStorage getCoordinateStorage(){
        return sInstance.mCoordinateStorage;
    }

    public static Tracker getTracker(){
        // Null when initAnalytics caught a NullPointerException before the tracker was created.
        return sInstance.tracker;
    }

    public static GoogleAnalytics getAnalytics() {
        return sInstance.analytics;
    }
}
