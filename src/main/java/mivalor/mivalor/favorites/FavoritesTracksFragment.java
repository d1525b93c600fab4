/*
 * Loads the favorite tracks whose is_stage_channel column equals "0" through a CursorLoader with
 * id 3.
 */
package mivalor.mivalor.favorites;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;

import mivalor.mivalor.db.Tables;

public class FavoritesTracksFragment extends FavoritesChildFragmentBase {
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only id 3, the id that initLoader registers, gets a loader; any other id returns null.
        switch (id) {
            case 3:
                return new CursorLoader(getActivity(), Tables.FavoritesColumns.CONTENT_URI, null, "is_stage_channel=?", new String[]{"0"}, null);
            default:
                return null;
        }

    }

    @Override
    void initLoader() {
        // Registers with the activity's support LoaderManager, passing this fragment as callbacks,
        // so onCreateLoader is asked for id 3.
        getActivity().getSupportLoaderManager().initLoader(3, null, this);
    }

    @Override
    public View getViewToAdjustPadding() {
        return null;
    }

    @Override
    public String getScreenName() {
        return "Favorite tracks screen";
    }
}
