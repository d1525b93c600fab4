/*
 * Hosts the two favorites lists, tracks and mix shows, as the two pages of a pager that is
 * switched by two buttons above it. Each button click logs an analytics screen and event, ends
 * selection mode on the page being left, restyles both buttons and moves the pager to its page.
 * The pager adapter keeps both page fragments in fields, so removeMultiSelection here can reach
 * them directly.
 */
package mivalor.mivalor.favorites;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import mivalor.mivalor.App;
import mivalor.mivalor.R;
import mivalor.mivalor.custom.BaseButtonFragment;
import mivalor.mivalor.views.UnscrollableViewPager;

public class FavoritesFragment extends BaseButtonFragment {

    // =============================================================================================
    // Fields
    // =============================================================================================

    private FavoritesPagerAdapter mAdapter;

    public static final String TAG = FavoritesFragment.class.getSimpleName();

    @InjectView(R.id.fav_tracks_btn)
    Button mTracksButton;

    @InjectView(R.id.fav_mixshow_btn)
    Button mMixshowButton;

    @InjectView(R.id.fav_fragment_pager)
    UnscrollableViewPager mFragmentPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Asks the favorites manager to refresh with no listener before the view is built; the
        // child pages show the data through their own loaders.
        App.getFavoritesManager().getFavorites(null);
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.fragment_favorites, container, false);
        ButterKnife.inject(this, root);
        // The tracks button starts selected to match the pager's first page, index 0.
        selectButton(mTracksButton);
        unselectButton(mMixshowButton);
        setHasOptionsMenu(true);
        mAdapter = new FavoritesPagerAdapter(getChildFragmentManager());
        mFragmentPager.setAdapter(mAdapter);

        // Runs after the pager is injected, since getViewToAdjustPadding returns it.
        adjustPaddingIfNeed();
        return root;
    }

    @OnClick(R.id.fav_mixshow_btn)
    void onMixshowClick() {
        getAnalyticsActivity().startScreen("Favorite mixshows screen");
        getAnalyticsActivity().sendEventGA("Favorites", "open mixshow section", "");
        // Selection mode is cleared only on the page being left; if the pager is already on page
        // 1, nothing is cleared.
        if (mFragmentPager.getCurrentItem() == 0)
            mAdapter.mTracksFragment.removeMultiSelection();

        selectButton(mMixshowButton);
        unselectButton(mTracksButton);
        mFragmentPager.setCurrentItem(1, true);

    }


    @OnClick(R.id.fav_tracks_btn)
    void onTracksClick() {
        getAnalyticsActivity().startScreen("Favorite tracks screen");
        getAnalyticsActivity().sendEventGA("Favorites", "open tracks section", "");
        if (mFragmentPager.getCurrentItem() == 1)
            mAdapter.mMixShowFragment.removeMultiSelection();

        selectButton(mTracksButton);
        unselectButton(mMixshowButton);
        mFragmentPager.setCurrentItem(0, true);
    }

    @Override
    public View getViewToAdjustPadding() {
        return mFragmentPager;
    }

    @Override
    public String getScreenName() {
        // Page index 0 is tracks and anything above it is mix shows. Before injection,
        // mFragmentPager is null and the tracks name is used.
        return (mFragmentPager != null && mFragmentPager.getCurrentItem() > 0) ?
               "Favorite mixshows screen" : "Favorite tracks screen";
    }

    /**
     * Returns false while the adapter or either page is missing. Otherwise it tries the mix-show
     * page first and tries tracks only if mix shows were not in selection mode, so at most one
     * page is changed per call.
     */
    public boolean removeMultiSelection() {
        return mAdapter != null &&
                mAdapter.mMixShowFragment != null &&
                mAdapter.mTracksFragment != null &&
                ( mAdapter.mMixShowFragment.removeMultiSelection() ||
                  mAdapter.mTracksFragment.removeMultiSelection());
    }

    // == ADAPTER ==================================================================================

    private class FavoritesPagerAdapter extends FragmentPagerAdapter {

        /**
         * Filled in the constructor and replaced in instantiateItem by whichever fragment the
         * pager actually shows.
         */
        public FavoritesChildFragmentBase mTracksFragment;
        public FavoritesChildFragmentBase mMixShowFragment;

        /**
         * Both pages are created up front and kept in fields, so the selection helpers can reach
         * them directly. Where the fragment manager still holds a page (after a restore),
         * instantiateItem puts that one in its field instead.
         */
        public FavoritesPagerAdapter(FragmentManager fm) {
            super(fm);
            mTracksFragment = new FavoritesTracksFragment();
            mMixShowFragment = new FavoritesMixShowFragment();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a restore, super returns the fragment the fragment manager already holds,
            // which may not be the one made in the constructor; storing it keeps
            // removeMultiSelection acting on the visible page.
            FavoritesChildFragmentBase page = (FavoritesChildFragmentBase) super.instantiateItem(container, position);
            if (position == 0) {
                mTracksFragment = page;
            } else {
                mMixShowFragment = page;
            }
            return page;
        }

        @Override
        public int getCount() {
            // Fixed at two pages: 0 is tracks, 1 is mix shows.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            return position == 0 ? mTracksFragment : mMixShowFragment;
        }
    }
}
