/*
 * Shows favorite mix-show songs by loading the favorites rows whose stage-channel flag is 1 into
 * the shared favorites list UI.
 */
package mivalor.mivalor.favorites;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;

import mivalor.mivalor.db.Tables;

public class FavoritesMixShowFragment extends FavoritesChildFragmentBase {

    // =============================================================================================
    // Methods
    // =============================================================================================

    @Override
    void initLoader() {
        // Uses the activity's loader manager, so id 6 is scoped to the whole activity, and an
        // existing loader under that id is reused rather than made again.
        getActivity().getSupportLoaderManager().initLoader(6, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only rows whose is_stage_channel equals "1" are loaded, with no sort order; any other id
        // gets no loader.
        return id == 6 ? new CursorLoader(getActivity(), Tables.FavoritesColumns.CONTENT_URI, null, "is_stage_channel=?", new String[]{"1"}, null)
                : null;
    }

    // =============================================================================================
    // BaseFragment
    // =============================================================================================

    @Override
    public View getViewToAdjustPadding() {
        // This page has no view whose padding needs adjusting.
        return null;
    }

    @Override
    public String getScreenName() {
        return "Favorite mixshows screen";
    }
}
