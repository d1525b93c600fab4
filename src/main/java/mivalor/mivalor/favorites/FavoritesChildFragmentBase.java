/*
 * Shows one list of favorite songs loaded from a cursor and lets the user share it, swipe a row to
 * delete it, or delete all or selected rows. Subclasses choose the rows by starting a loader in
 * initLoader; each cursor that reaches onLoadFinished becomes a new FavoritesRecyclerAdapter,
 * which calls back here through FavoritesAdapterCallback. Every kind of delete goes to the app's
 * FavoritesManager with this fragment as its notifier, and of those callbacks only the error one
 * acts. Selection mode starts in onToggleMultiselect and ends in removeMultiSelection, and each
 * asks the host activity to swap the menu.
 */
package mivalor.mivalor.favorites;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.google.gson.JsonObject;

import mivalor.mivalor.App;
import mivalor.mivalor.R;
import mivalor.mivalor.custom.BaseFragmentCallback;
import mivalor.mivalor.custom.ContainerSwipeCallback;
import mivalor.mivalor.model.update.FavoriteSong;
import mivalor.mivalor.services.FavoritesManager;
import mivalor.mivalor.utils.ShareIntentUtil;
import mivalor.mivalor.utils.ToastFragment;
import mivalor.mivalor.utils.logging.L;

import java.util.List;

abstract public class FavoritesChildFragmentBase extends ToastFragment implements LoaderManager.LoaderCallbacks<Cursor>, FavoritesAdapterCallback,
        FavoritesManager.OnFavoritesUpdateProgressNotifier {

    // =============================================================================================
    // Inner Classes
    // =============================================================================================

    private class CustomSwipeCallback extends ContainerSwipeCallback {

        /**
         * onCreateView builds this with drag flags 0 and swipe RIGHT, so rows can only be swiped
         * to the right and never dragged.
         */
        public CustomSwipeCallback(int dragDirs, int swipeDirs) {
            super(dragDirs, swipeDirs);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder viewHolder1) {
            // Returning false means no reorder is ever applied, even if a drag did start.
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // Header rows are skipped, so swiping one records nothing in the adapter.
            if (!(viewHolder instanceof FavoritesRecyclerAdapter.FavoritesViewHolderHeader)) {
                L.d(TAG, "onSwiped " + direction);
                viewHolder.setIsRecyclable(true);
                L.d(TAG, "current vh = " + viewHolder.toString());
                // The swipe is recorded before the rebind below, so the rebind already sees this
                // position as swiped.
                mAdapter.notifyItemSwiped(viewHolder.getAdapterPosition());
                // Rebinding the row shows it in the swiped layout; clearView puts the moved view
                // back at rest.
                mAdapter.notifyItemChanged(viewHolder.getAdapterPosition()); // это бесит, но пока хз как разэкзать вьюшку иначе
            }
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // Only default rows move. This override never calls super, so holders of any other
            // type are not drawn offset at all.
            if (!(viewHolder instanceof FavoritesRecyclerAdapter.FavoritesViewHolderDefault)) {
                return;
            }

            FavoritesRecyclerAdapter.FavoritesViewHolderDefault vh = (FavoritesRecyclerAdapter.FavoritesViewHolderDefault) viewHolder;
            // The container's width counts as a full swipe and scales the fade.
            int maxTrans = vh.itemContainer.getWidth();
            float alpha = 1f;

            // Opacity falls in step with the offset, from 1 down to 0.05 at a full width. For
            // example, width 400 and dX 200 give 1 − 0.95 × 0.5 = 0.525, and with no offset the
            // row stays fully opaque.
            if (dX != 0) {
                alpha = Math.abs(dX / maxTrans);
                alpha = 1f - 0.95f * alpha;
            }

            // Only the inner container is shifted and faded, not the whole item view.
            vh.itemContainer.setTranslationX(dX);
            vh.itemContainer.setAlpha(alpha);
        }
    }

    // =============================================================================================
    // Fields
    // =============================================================================================

    private BaseFragmentCallback mCallback;

    public static final String TAG = FavoritesChildFragmentBase.class.getSimpleName();

    /**
     * Null until the first cursor arrives and again after a loader reset, which is why the share
     * action checks it.
     */
    private FavoritesRecyclerAdapter mAdapter;
    private ItemTouchHelper mItemTouchHelper;

    @InjectView(R.id.fav_list)
    RecyclerView mList;

    Intent mShareIntent;

    /**
     * Built once per view creation by initDialog, then shown from the delete menu action.
     */
    private Dialog mFavoritesDeleteDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Asks the favorites manager to fetch favorites with no listener, so nothing here waits on
        // that call; the list is filled only from the loader.
        App.getFavoritesManager().getFavorites(null);

        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_favorites_child_base, container, false);
        // Injection must come first, because the following lines use mList.
        ButterKnife.inject(this, root);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        mList.setLayoutManager(llm);

        ItemTouchHelper.SimpleCallback simpleItemSwipeCallback = new CustomSwipeCallback(0, ItemTouchHelper.RIGHT);
        mItemTouchHelper = new ItemTouchHelper(simpleItemSwipeCallback);
        mItemTouchHelper.attachToRecyclerView(mList);

        // Runs after mList is injected and set up, because onLoadFinished puts the adapter on
        // mList.
        initLoader();
        initDialog();

        setHasOptionsMenu(true);
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_favorites, menu);
    }

    /**
     * Builds the delete dialog, whose two buttons remove either every loaded favorite or only the
     * selected ones. Each then dismisses the dialog and triggers a back press.
     */
    void initDialog() {
        View content = LayoutInflater.from(getContext()).inflate(R.layout.favorites_delete_dialog, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.CustomDialogTheme);
        builder.setView(content);

        content.findViewById(R.id.favorites_delete_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collects the ids of every loaded row, in list order; rows with ids 4, 7 and 9
                // give {4, 7, 9}.
                List<FavoriteSong> data = mAdapter.getAllData();
                int[] selection = new int[data.size()];
                for(int i = 0; i < data.size(); ++i) {
                    selection[i] = data.get(i).mId;
                }
                // The mix-show flag comes from the concrete subclass, and only the delete-all path
                // passes it to the manager.
                boolean isMixshow = FavoritesChildFragmentBase.this instanceof FavoritesMixShowFragment;
                App.getFavoritesManager().removeAllFavorites(selection, isMixshow, FavoritesChildFragmentBase.this);

                mFavoritesDeleteDialog.dismiss();
                getActivity().onBackPressed(); // не совсем изящно, но - чтобы выйти из режима выбора всех, кнпки и тайты сбрасываются
            }
        });

        content.findViewById(R.id.favorites_delete_selected).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the rows marked in the adapter's selector; removeFromFavorites takes no
                // mix-show flag.
                List<FavoriteSong> data = mAdapter.getSelectedData();
                int[] selection = new int[data.size()];
                for(int i = 0; i < data.size(); ++i) {
                    selection[i] = data.get(i).mId;
                }
                App.getFavoritesManager().removeFromFavorites(selection, FavoritesChildFragmentBase.this);

                mFavoritesDeleteDialog.dismiss();
                getActivity().onBackPressed(); // не совсем изящно, но - чтобы выйти из режима выбора всех, кнпки и тайты сбрасываются
            }
        });

        mFavoritesDeleteDialog = builder.create();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The result of super is returned even when share or delete was handled here. Share
        // does nothing until the first load has given the list its adapter.
        if (item.getItemId() == R.id.action_share && mAdapter != null) {
            List<FavoriteSong> data = mAdapter.getAllData();
            // The analytics label tells the two lists apart, and the same flag tells the share
            // helper which kind of list it is sharing.
            boolean isMixShow = this instanceof FavoritesMixShowFragment;
            String label = isMixShow ? "mixshow" : "tracks";
            getAnalyticsActivity().sendEventGA("Favorites", "share favorites", label);
            ShareIntentUtil.callShareIntentForFavorites(getContext(), data, isMixShow);

        } else if (item.getItemId() == R.id.action_delete) {
            mFavoritesDeleteDialog.show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        try {
            // The host activity is cast rather than the context argument, although the error
            // message names the argument.
            mCallback = (BaseFragmentCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement BaseFragmentCallback");
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A fresh adapter is made for each cursor, so state kept in the old adapter, such as its
        // selector, is not carried over on reload.
        List<FavoriteSong> songs = FavoriteSong.listFromCursor(data);
        mAdapter = new FavoritesRecyclerAdapter(getActivity(), songs, this);
        mList.setAdapter(mAdapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter is detached from the list before the reference is dropped, so the list keeps
        // no adapter over a reset cursor.
        mList.setAdapter(null);
        mAdapter = null;
    }


    @Override
    public void onWantsToDelete(FavoritesRecyclerAdapter.FavoritesViewHolderSwiped vh) {
        // Deletes just the swiped row's song, passing its id as a single-element array.
        App.getFavoritesManager().removeFromFavorites(new int[] {vh.mSong.mId}, this);
    }

    /**
     * Progress and completion from the manager are ignored; only errors are shown, in
     * onErrorUpdateFavorite.
     */
    @Override
    public void onStartUpdateFavorite() {
    }

    @Override
    public void onDoneUpdateFavorite(JsonObject res) {
    }

    @Override
    public void onToggleMultiselect() {
        // Swaps in the selection menu; removeMultiSelection swaps the plain menu back in.
        mCallback.onMenuInflateRequest(R.menu.menu_favorites_w_selection);
    }

    /**
     * Subclasses must start their loader with this fragment as its callbacks, or the list is never
     * filled.
     */
    abstract void initLoader();


    /**
     * Ends selection mode: turns selecting off, clears the marks and restores the plain menu.
     * Returns true only when selection mode was on; with no adapter yet, or with selection already
     * off, it changes nothing and returns false.
     */
    public boolean removeMultiSelection() {
        if (mAdapter != null) {
            MultiSelector selector = mAdapter.getMultiSelector();
            if (selector.isSelectable()) {
                selector.setSelectable(false);
                selector.clearSelections();
                mCallback.onMenuInflateRequest(R.menu.menu_favorites);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onErrorUpdateFavorite(String error) {
        // Failures reported by the manager are shown to the user as a toast.
        showToast(error);
    }
}
