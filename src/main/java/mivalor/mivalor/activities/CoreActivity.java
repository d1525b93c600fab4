package mivalor.mivalor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MenuRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import mivalor.mivalor.App;
import mivalor.mivalor.R;
import mivalor.mivalor.analytics.Action;
import mivalor.mivalor.analytics.Category;
import mivalor.mivalor.auth.AuthActivity;
import mivalor.mivalor.custom.AnalyticsFragment;
import mivalor.mivalor.custom.BaseFragmentCallback;
import mivalor.mivalor.favorites.FavoritesFragment;
import mivalor.mivalor.impsequences.ImpulsiveSequencesFragment;
import mivalor.mivalor.impsequences.ImpulsiveSequencesUpgradeFragment;
import mivalor.mivalor.impstage.ImpulsiveStageFragment;
import mivalor.mivalor.model.update.User;
import mivalor.mivalor.onair.OnAirFragment;
import mivalor.mivalor.player.PlayerFragment;
import mivalor.mivalor.playerservice.PlayerController;
import mivalor.mivalor.playerservice.PlayerServiceInterface;
import mivalor.mivalor.preferences.Preferences;
import mivalor.mivalor.services.CalendarEventValidatorService;
import mivalor.mivalor.services.TokenRefresherService;
import mivalor.mivalor.userinfo.UserInfoFragment;
import mivalor.mivalor.userinfo.UserInfoMember;
import mivalor.mivalor.userinfo.WebViewActivity;
import mivalor.mivalor.utils.ToastFragment;
import mivalor.mivalor.utils.logging.L;

import java.util.ArrayList;

/**
 * The launcher activity. Signed out (no access_token cookie) it shows the sign-in screens
 * (AuthActivity) full-screen in its content area. Signed in it shows a row of five sections (On
 * Air, Impulsive Stages, Impulsive Sequences, Favorites, profile) above the content area, and the
 * player in a sliding-up panel that stays hidden until the first channel plays. Fragments the
 * sections open go on the back stack with their own action bar title.
 */
public class CoreActivity extends AnalyticsActivity implements BaseFragmentCallback,
        Preferences.UserNameChangeListener {

    public static final String TAG = CoreActivity.class.getSimpleName();

    /**
     * Set by the subscription notification (receiver/SubscriptionAlarmReceiver): open the
     * membership screen.
     */
    public static final String EXTRA_LAUNCH_FOR_SUBSCRIPTION = "launch_for_subscription";

    public static final int SECTION_NONE = -1;
    public static final int SECTION_ON_AIR = 0;
    public static final int SECTION_STAGES = 1;
    public static final int SECTION_SEQUENCES = 2;
    public static final int SECTION_FAVORITES = 3;
    public static final int SECTION_PROFILE = 4;

    private static final String KEY_SECTION = "section";
    private static final String KEY_MAIN_UI = "main_ui";
    private static final String KEY_TITLES = "titles";
    private static final String KEY_TITLE = "title";

    /**
     * Navigation buttons, indexed by section.
     */
    private static final int[] NAV_IDS = {
            R.id.core_nav_on_air,
            R.id.core_nav_stages,
            R.id.core_nav_sequences,
            R.id.core_nav_favorites,
            R.id.core_nav_profile
    };

    private SlidingUpPanelLayout mSlidingPanel;
    private View mNavigation;

    private int mSection = SECTION_NONE;
    private boolean mMainUiShown = false;

    /**
     * The action bar title, and the titles under each back stack entry (restored on Back).
     */
    private String mTitle;
    private ArrayList<String> mTitles = new ArrayList<>();
    private boolean mClearingBackStack = false;

    /**
     * A menu a fragment asked for with onMenuInflateRequest; it replaces the fragments' own
     * menus until the content changes. 0 for none.
     */
    private int mRequestedMenu = 0;
    private boolean mMenuHidden = false;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * The fragment manager reports a push twice, once before the fragments change, so the screen
     * is reported from a post, once they have.
     */
    private final Runnable mLogScreen = new Runnable() {
        @Override
        public void run() {
            logLastScreen();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_core);

        mSlidingPanel = (SlidingUpPanelLayout) findViewById(R.id.core_sliding_panel);
        mNavigation = findViewById(R.id.core_navigation);
        for (int i = 0; i < NAV_IDS.length; i++) {
            final int section = i;
            findViewById(NAV_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSection(section, true);
                }
            });
        }

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                CoreActivity.this.onBackStackChanged();
            }
        });

        if (savedInstanceState != null) {
            // The fragment manager brings the fragments back; only the chrome is set up again.
            mSection = savedInstanceState.getInt(KEY_SECTION, SECTION_NONE);
            mMainUiShown = savedInstanceState.getBoolean(KEY_MAIN_UI, false);
            ArrayList<String> titles = savedInstanceState.getStringArrayList(KEY_TITLES);
            if (titles != null) {
                mTitles = titles;
            }
            setActionBarTitle(savedInstanceState.getString(KEY_TITLE));
            if (mMainUiShown) {
                showMainChrome();
                startAccountUpkeep();
            } else {
                showAuthChrome();
            }
            return;
        }

        if (App.getAuthCookie() == null) {
            showAuthUi();
        } else {
            showMainUi();
            handleSubscriptionIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleSubscriptionIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SECTION, mSection);
        outState.putBoolean(KEY_MAIN_UI, mMainUiShown);
        outState.putStringArrayList(KEY_TITLES, mTitles);
        outState.putString(KEY_TITLE, mTitle);
    }

    @Override
    protected void onDestroy() {
        mMainHandler.removeCallbacks(mLogScreen);
        App.getPrefs().removeListener(this);
        super.onDestroy();
    }

    // Start and sign-in :--------------------------------------------------------------------------

    /**
     * The sign-in screens, full-screen: no action bar, sections or player.
     */
    private void showAuthUi() {
        mMainUiShown = false;
        clearBackStack();
        mSection = SECTION_NONE;
        mRequestedMenu = 0;
        mMenuHidden = false;

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment player = fm.findFragmentById(R.id.core_player);
        if (player != null) {
            ft.remove(player);
        }
        ft.replace(R.id.core_content, new AuthActivity(), AuthActivity.TAG);
        ft.commit();

        if (mSlidingPanel.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
            mSlidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
        mSlidingPanel.setPanelHeight(0);
        mSlidingPanel.setTouchEnabled(false);
        showAuthChrome();
        supportInvalidateOptionsMenu();
    }

    /**
     * Shows the app to a signed-in user: On Air first, the player in the panel (hidden until a
     * channel plays), and the account upkeep started. AuthActivity calls this after a successful
     * sign-in.
     */
    public void showMainUi() {
        mMainUiShown = true;
        showMainChrome();

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.core_player, new PlayerFragment(), PlayerFragment.TAG)
                .commit();
        openSection(SECTION_ON_AIR, false);
        startAccountUpkeep();
    }

    /**
     * Renews the token when it is about to run out, drops stored calendar events whose calendar
     * entry is gone, keeps the stored user current, and follows renames in the title.
     */
    private void startAccountUpkeep() {
        TokenRefresherService.startIfNeed(this);
        CalendarEventValidatorService.validateDatabase(this);
        App.getUserSyncService().start();
        App.getPrefs().addListener(this);
    }

    private void showAuthChrome() {
        mNavigation.setVisibility(View.GONE);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    private void showMainChrome() {
        mNavigation.setVisibility(View.VISIBLE);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
        updateNavigation();
    }

    /**
     * Called by the profile screen once App.logout() has cleared the account: playback stops, the
     * sections and the back stack go, and the intro screen returns for a new sign-in.
     */
    public void clickLogOut() {
        App.getPrefs().removeListener(this);
        PlayerServiceInterface playerService = PlayerController.getPlayerService();
        if (playerService != null) {
            playerService.requestStop();
        }
        showAuthUi();
    }

    // Sections :-----------------------------------------------------------------------------------

    /**
     * Replaces the content with a section, clearing the back stack.
     *
     * @param fromMenu true when the user picked it from the navigation, which sends its event
     */
    public void openSection(int section, boolean fromMenu) {
        AnalyticsFragment fragment;
        String tag;
        String title;
        String action;
        switch (section) {
            case SECTION_STAGES:
                fragment = new ImpulsiveStageFragment();
                tag = ImpulsiveStageFragment.TAG;
                title = getString(R.string.core_title_stages);
                action = Action.Menu.OPEN_STAGE;
                break;
            case SECTION_SEQUENCES:
                if (App.getPrefs().isFreeUser()) {
                    fragment = ImpulsiveSequencesUpgradeFragment.newInstance();
                    tag = ImpulsiveSequencesUpgradeFragment.TAG;
                } else {
                    fragment = new ImpulsiveSequencesFragment();
                    tag = ImpulsiveSequencesFragment.TAG;
                }
                title = getString(R.string.core_title_sequences);
                action = Action.Menu.OPEN_SEQUENCES;
                break;
            case SECTION_FAVORITES:
                fragment = new FavoritesFragment();
                tag = FavoritesFragment.TAG;
                title = getString(R.string.core_title_favorites);
                action = Action.Menu.OPEN_FAVORITES;
                break;
            case SECTION_PROFILE:
                fragment = new UserInfoFragment();
                tag = UserInfoFragment.TAG;
                User user = App.getPrefs().getUser();
                title = user != null ? user.firstName : getString(R.string.core_title_profile);
                action = Action.Menu.OPEN_USER;
                break;
            case SECTION_ON_AIR:
            default:
                section = SECTION_ON_AIR;
                fragment = new OnAirFragment();
                tag = OnAirFragment.TAG;
                title = getString(R.string.core_title_on_air);
                action = Action.Menu.OPEN_ON_AIR;
                break;
        }

        clearBackStack();
        mSection = section;
        mRequestedMenu = 0;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.core_content, fragment, tag)
                .commit();
        // Set before the fragment attaches, so a section that names itself (the playing channel,
        // the user's first name) has the last word.
        setActionBarTitle(title);
        updateNavigation();
        supportInvalidateOptionsMenu();

        if (fromMenu) {
            sendEventGA(Category.MENU, action, "");
        }
        startScreen(fragment.getScreenName());
    }

    /**
     * The section on screen, one of the SECTION_ constants (SECTION_NONE while signed out).
     */
    public int getCurrentSection() {
        return mSection;
    }

    private void clearBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            mClearingBackStack = true;
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            mClearingBackStack = false;
        }
        mTitles.clear();
    }

    private void updateNavigation() {
        for (int i = 0; i < NAV_IDS.length; i++) {
            View button = findViewById(NAV_IDS[i]);
            boolean selected = i == mSection;
            button.setSelected(selected);
            button.setAlpha(selected ? 1f : 0.6f);
        }
    }

    private Fragment getContentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.core_content);
    }

    /**
     * After a push the pushed fragment's title is applied again (the fragment under it may have
     * set its own while the transaction ran); after a pop the title from before the push returns.
     */
    private void onBackStackChanged() {
        if (mClearingBackStack) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        if (count < mTitles.size()) {
            String title = null;
            while (mTitles.size() > count) {
                title = mTitles.remove(mTitles.size() - 1);
            }
            setActionBarTitle(title);
        } else if (count > 0) {
            CharSequence title = fm.getBackStackEntryAt(count - 1).getBreadCrumbTitle();
            setActionBarTitle(title != null ? title.toString() : null);
        }
        mRequestedMenu = 0;
        supportInvalidateOptionsMenu();
        mMainHandler.removeCallbacks(mLogScreen);
        mMainHandler.post(mLogScreen);
    }

    // BaseFragmentCallback :-----------------------------------------------------------------------

    /**
     * Pushes a fragment on the back stack in the content area. Every caller passes the fragment's
     * TAG second and its title third.
     */
    @Override
    public void onExtraFragmentRequest(AnalyticsFragment fragment, String tag, String title) {
        mTitles.add(mTitle);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.core_content, fragment, tag)
                .addToBackStack(tag)
                .setBreadCrumbTitle(title)
                .commit();
        setActionBarTitle(title);
    }

    @Override
    public void onMenuInflateRequest(@MenuRes int resId) {
        mRequestedMenu = resId;
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onShowMenuRequest() {
        if (mMenuHidden) {
            mMenuHidden = false;
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onHideMenuRequest() {
        if (!mMenuHidden) {
            mMenuHidden = true;
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * The fragments inflate their menus themselves (onCreateOptionsMenu) and get the item clicks
     * through the fragment manager. A menu asked for with onMenuInflateRequest replaces theirs, and
     * the expanded player hides every item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mRequestedMenu != 0) {
            menu.clear();
            getMenuInflater().inflate(mRequestedMenu, menu);
        }
        if (mMenuHidden) {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Title :--------------------------------------------------------------------------------------

    /**
     * Safe from any thread.
     */
    public void setActionBarTitle(final String title) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTitle = title;
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(title);
                }
            }
        });
    }

    /**
     * The profile title is the first name; it follows a rename while the profile is showing, or
     * (a rename from the editor) is the title the profile returns to.
     */
    @Override
    public void onUserNameChange(final User user) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMainUiShown && mSection == SECTION_PROFILE) {
                    if (mTitles.isEmpty()) {
                        setActionBarTitle(user.firstName);
                    } else {
                        mTitles.set(0, user.firstName);
                    }
                }
            }
        });
    }

    // Player :-------------------------------------------------------------------------------------

    public SlidingUpPanelLayout getSlidingUpPanel() {
        return mSlidingPanel;
    }

    /**
     * PlayerFragment revealed the collapsed player (the first channel plays): the content moves
     * clear of it.
     */
    public void onPlayerOpened() {
        L.d(TAG, "onPlayerOpened");
        Fragment content = getContentFragment();
        if (content instanceof ToastFragment && content.isVisible()) {
            ((ToastFragment) content).adjustPaddingIfNeed();
        }
    }

    /**
     * Reports the screen under the player again once it collapses.
     */
    public void logLastScreen() {
        Fragment content = getContentFragment();
        if (content instanceof AnalyticsFragment) {
            startScreen(((AnalyticsFragment) content).getScreenName());
        }
    }

    // Back, results, intents :---------------------------------------------------------------------

    /**
     * Back ends the favourites selection first, then collapses the expanded player, then pops the
     * back stack; on the sign-in screens it closes a form.
     */
    @Override
    public void onBackPressed() {
        Fragment content = getContentFragment();
        if (content instanceof AuthActivity) {
            if (!((AuthActivity) content).onBackPressed()) {
                super.onBackPressed();
            }
            return;
        }
        if (content instanceof FavoritesFragment && ((FavoritesFragment) content).removeMultiSelection()) {
            return;
        }
        SlidingUpPanelLayout.PanelState state = mSlidingPanel.getPanelState();
        if (state == SlidingUpPanelLayout.PanelState.EXPANDED || state == SlidingUpPanelLayout.PanelState.ANCHORED) {
            mSlidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            return;
        }
        super.onBackPressed();
    }

    /**
     * WebViewActivity answers RESULT_OK when the user became pro: the screens that differ for a pro
     * user are shown again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == WebViewActivity.REQUEST_CODE && resultCode == RESULT_OK && mMainUiShown) {
            Fragment content = getContentFragment();
            if (content instanceof ImpulsiveSequencesUpgradeFragment) {
                openSection(SECTION_SEQUENCES, false);
            } else if (content instanceof UserInfoMember) {
                getSupportFragmentManager().beginTransaction()
                        .detach(content)
                        .attach(content)
                        .commit();
            }
        }
    }

    /**
     * The subscription notification opens the membership screen over the profile.
     */
    private void handleSubscriptionIntent(Intent intent) {
        if (intent == null || !intent.getBooleanExtra(EXTRA_LAUNCH_FOR_SUBSCRIPTION, false)) {
            return;
        }
        // Handled once, not again when the activity is recreated with the same intent.
        intent.removeExtra(EXTRA_LAUNCH_FOR_SUBSCRIPTION);
        if (mMainUiShown) {
            openSection(SECTION_PROFILE, false);
            onExtraFragmentRequest(new UserInfoMember(), UserInfoMember.TAG, getString(R.string.user_info_member));
        }
    }
}
