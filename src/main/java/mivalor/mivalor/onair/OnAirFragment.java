/*
 * Lists the channels stored in the local channels table and lets the user play or pause one, open
 * its info screen, or add it to or remove it from sequences. A CursorLoader reads the table
 * ordered by position and feeds the cursor adapter, whose row events come back through the
 * ChannelsAdapterCallback methods here. Sequence changes first call the remote API; only on
 * success are the channels table, the sequences table and the player controller updated. The
 * player callback is registered in onAttach and removed in onDetach, and the highlighted row is
 * re-synced from the player controller on view creation and on resume.
 */
package mivalor.mivalor.onair;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.JsonObject;

import mivalor.mivalor.App;
import mivalor.mivalor.R;
import mivalor.mivalor.activities.CoreActivity;
import mivalor.mivalor.api.ConnectionCallback;
import mivalor.mivalor.api.RequestUtil;
import mivalor.mivalor.custom.ContainerSwipeCallback;
import mivalor.mivalor.custom.FragmentWithChangingTitle;
import mivalor.mivalor.db.Tables;
import mivalor.mivalor.model.update.Channel;
import mivalor.mivalor.player.PlayerControllerCallbackBaseImpl;
import mivalor.mivalor.playerservice.IMediaPlayer;
import mivalor.mivalor.playerservice.PlayerController;
import mivalor.mivalor.playerservice.PlayerServiceInterface;
import mivalor.mivalor.utils.logging.L;

public class OnAirFragment extends FragmentWithChangingTitle
        implements ChannelsAdapterCallback, LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = OnAirFragment.class.getSimpleName();

    /**
     * Built in onCreateView with a null cursor, so the list stays empty until onLoadFinished swaps
     * in the loader's data.
     */
    private ChannelsCursorAdapter mAdapter;

    @InjectView(R.id.on_air_list)
    RecyclerView mList;

    private Context mContext;

    /**
     * One instance for the fragment's lifetime, so the object removed in onDetach is the same one
     * added in onAttach.
     */
    private OnAirPlayerCallback mPlayerCallback = new OnAirPlayerCallback();

    private ItemTouchHelper mItemTouchHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        L.d(TAG, "onCreate");
        syncTitle();

        // Starts the on-air sync each time the view is created; the list itself only shows what
        // the channels table holds via the loader below.
        App.getSyncChannelsService().syncOnAir();
        View root = inflater.inflate(R.layout.fragment_on_air, container, false);

        mContext = getActivity();
        ButterKnife.inject(this, root);

        mAdapter = new ChannelsCursorAdapter<>(getActivity(), null, this);
        // Must follow the adapter's creation, since prepareAdapterSelection calls mAdapter
        // directly; selection can be set before any cursor arrives.
        prepareAdapterSelection();

        LinearLayoutManager llm = new LinearLayoutManager(mContext);
        mList.setLayoutManager(llm);
        mList.setAdapter(mAdapter);

        // A drag mask of 0 and a swipe mask of RIGHT mean rows can only be swiped rightwards and
        // never reordered.
        ItemTouchHelper.SimpleCallback simpleItemSwipeCallback = new CustomSwipeCallback(0, ItemTouchHelper.RIGHT);
        mItemTouchHelper = new ItemTouchHelper(simpleItemSwipeCallback);
        mItemTouchHelper.attachToRecyclerView(mList);


        // The id 1 must match the case in onCreateLoader; any other id would get a null loader.
        getLoaderManager().initLoader(1, null, this);

        adjustPaddingIfNeed();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the player so the highlighted row matches any channel change or pause made
        // while this screen was not visible.
        prepareAdapterSelection();
    }


    /**
     * A row is highlighted only when the player's current channel type is ON_AIR; otherwise the
     * selection is cleared with null, so a channel of another type is never shown as playing here.
     */
    private void prepareAdapterSelection() {
        if (App.getPlayerController().getCurrentChannelType() == PlayerController.ChannelType.ON_AIR) {
            boolean isPlaying = App.getPlayerController().isPlaying();
            mAdapter.selectItem(App.getPlayerController().getSelectedChannel(), isPlaying);
        } else {
            mAdapter.selectItem(null, false);
        }

    }


    @Override
    public void onWantsToGoNext(ChannelsCursorAdapter.BaseOnAirViewHolder viewHolder) {
        // The cast requires the host activity to be a CoreActivity; the info screen opens as an
        // extra fragment titled with the on-air title.
        getAnalyticsActivity().sendEventGA("On Air", "show station info", viewHolder.channel.mName);
        ((CoreActivity) getActivity()).onExtraFragmentRequest(
                OnAirInfoFragment.newInstance(PlayerController.ChannelType.ON_AIR,
                        viewHolder.channel),
                OnAirInfoFragment.TAG,
                getString(R.string.title_on_air));
    }

    @Override
    public void onWantsToAddToSequence(final ChannelsCursorAdapter.BaseOnAirViewHolder viewHolder) {
        getAnalyticsActivity().sendEventGA("On Air", "add station to sequences", viewHolder.channel.mName);

        // Free users only see the upgrade dialog and no request is sent.
        if (App.getPrefs().isFreeUser()) {
            OnAirUpgradeFragment.show(getChildFragmentManager());
        } else {
            // The sequence position is counted off the UI thread before the add request is made.
            new AsyncAddToSequencesTask(viewHolder).execute();
        }
    }

    @Override
    public void onWantsToDeleteFromSequence(final ChannelsCursorAdapter.BaseOnAirViewHolder viewHolder) {
        getAnalyticsActivity().sendEventGA("On Air", "remove station from sequences", viewHolder.channel.mName);
        final Channel channel = viewHolder.channel;
        RequestUtil.ImpulsiveSequences.withTag(TAG).removeFromSequences(channel.mId, new ConnectionCallback<JsonObject>() {
            @Override
            public void success(JsonObject responseEntity) {
                L.d(TAG, "successfully removed " + responseEntity);
                // toUpdate is the same Channel object the view holder holds, so clearing the flag
                // also changes what the row shows when it is rebound.
                final Channel toUpdate = channel;
                toUpdate.mIsInSequence = false;
                App.get().getContentResolver().update(Tables.ChannelsColumns.CONTENT_URI,
                        toUpdate.toContentValues(),
                        "id=?",
                        new String[]{"" + toUpdate.mId});

                // Rows in both tables are matched by the channel id passed as a string argument.
                App.get().getContentResolver().delete(Tables.SequencesColumns.CONTENT_URI,
                        "id=?",
                        new String[]{"" + toUpdate.mId});

                // Adapter and player changes are posted to the UI thread; the local table writes
                // above are not. Neither needs the activity, so both still run once the user has
                // left this screen.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyItemChanged(viewHolder.getAdapterPosition());
                        App.getPlayerController().removeChannelFromSequences(toUpdate);
                    }
                });
            }

            @Override
            public void error(String errorCode) {
                // On failure the error code is shown as a toast and neither table nor the player
                // is touched.
                showToast(errorCode);
                L.d(TAG, "error when remove " + errorCode);
            }
        });
    }

    /**
     * Counts the sequences rows in doInBackground, then in onPostExecute on the UI thread sends
     * the add request with that count plus one as the position.
     */
    private class AsyncAddToSequencesTask extends AsyncTask<Void, Void, Integer> {
        private ChannelsCursorAdapter.BaseOnAirViewHolder mHolder;

        public AsyncAddToSequencesTask(ChannelsCursorAdapter.BaseOnAirViewHolder viewHolder) {
            mHolder = viewHolder;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // The new channel goes to the end of the current sequences list
            Cursor cursor = App.get().getContentResolver().query(Tables.SequencesColumns.CONTENT_URI,
                    new String[]{"id"},
                    null,
                    null,
                    null);
            // For example, three rows in the sequences table give position 4; a null cursor is
            // treated like an empty table and gives 1.
            final int position;
            if (cursor == null) {
                position = 1;
            } else {
                position = cursor.getCount() + 1;
                cursor.close();
            }
            return position;
        }

        @Override
        protected void onPostExecute(Integer position) {
            super.onPostExecute(position);

            Channel channel = mHolder.channel;
            RequestUtil.ImpulsiveSequences.withTag(TAG).addToSequences(channel.mId, position, new ConnectionCallback<JsonObject>() {
                @Override
                public void success(JsonObject responseEntity) {
                    L.d(TAG, "success add " + responseEntity);
                    // The success path sets the flag on the holder's Channel, writes it to the
                    // channels table, inserts it into the sequences table and tells the player;
                    // unlike removal, nothing here is posted to the main thread.
                    final Channel toUpdate = channel;
                    toUpdate.mIsInSequence = true;
                    App.get().getContentResolver().update(Tables.ChannelsColumns.CONTENT_URI,
                            toUpdate.toContentValues(),
                            "id=?",
                            new String[]{"" + toUpdate.mId});

                    App.get().getContentResolver().insert(Tables.SequencesColumns.CONTENT_URI,
                            toUpdate.toContentValues());

                    App.getPlayerController().addChannelToSequences(toUpdate);
                }

                @Override
                public void error(String errorCode) {
                    showToast(errorCode);
                    L.d(TAG, "error when add " + errorCode);
                }
            });
            // Refreshes the row as soon as the request is issued, independently of whether the
            // callback later reports success or error.
            mAdapter.notifyItemChanged(mHolder.getAdapterPosition());
        }
    }

    /**
     * The channel type is switched to ON_AIR before the service check, so it changes even when
     * getPlayerService returns null and nothing else happens.
     */
    @Override
    public void onItemClick(ChannelsCursorAdapter.BaseOnAirViewHolder viewHolder) {
        getAnalyticsActivity().sendEventGA("On Air", "click on station", viewHolder.channel.mName);
        final PlayerServiceInterface service = PlayerController.getPlayerService();
        PlayerController.ChannelType oldChannelType = App.getPlayerController().getCurrentChannelType();
        App.getPlayerController().setCurrentChannelType(PlayerController.ChannelType.ON_AIR);

        if (service != null) {
            if (oldChannelType == PlayerController.ChannelType.ON_AIR) {
                Channel oldChannel = App.getPlayerController().getSelectedChannel();
                // Clicking the channel already selected for on-air toggles play and pause; any
                // other channel, or any click after another channel type, selects it as playing
                // and opens its info screen.
                if (oldChannel != null && oldChannel.equals(viewHolder.channel)) {
                    App.getPlayerController().togglePlayPauseChannel();
                } else {
                    mAdapter.selectItem(viewHolder.channel, true);
                    App.getPlayerController().selectChannel(viewHolder.channel);
                    onWantsToGoNext(viewHolder);
                }
            } else {
                mAdapter.selectItem(viewHolder.channel, true);
                App.getPlayerController().selectChannel(viewHolder.channel);
                onWantsToGoNext(viewHolder);
            }
        }
    }

    @Override
    public void onCancelClick(ChannelsCursorAdapter.BaseOnAirViewHolder baseOnAirViewHolder) {
        getAnalyticsActivity().sendEventGA("On Air", "click on \"Cancel\" in swiped item", baseOnAirViewHolder.channel.mName);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {
            case 1:
                loader = new CursorLoader(getActivity(), Tables.ChannelsColumns.CONTENT_URI,
                        null, null, null, "position ASC");
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the old cursor once the loader resets it.
        mAdapter.swapCursor(null);
    }

    @Override
    public String getScreenName() {
        return "On Air list";
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Paired with addCallback in onAttach so player events stop reaching a detached fragment.
        App.getPlayerController().removeCallback(mPlayerCallback);
    }

    @Override
    public View getViewToAdjustPadding() {
        return mList;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        App.getPlayerController().addCallback(mPlayerCallback);
    }

    private class OnAirPlayerCallback extends PlayerControllerCallbackBaseImpl {


        @Override
        public void onStateChanged(final boolean isPlaying) {
            L.d(TAG, "onStateChanged " + isPlaying);
            super.onStateChanged(isPlaying);
            // runOnUiThread runs the update immediately when already on the UI thread and posts it
            // otherwise.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The playing state only matters for a selected row, so it is ignored when
                    // nothing is selected.
                    if (mAdapter.getSelectedItem() != null) {
                        mAdapter.setPlayingState(isPlaying);
                    }
                }
            });
        }

        @Override
        public void onExtraError(final IMediaPlayer mp) {
            // Checked so getActivity is non-null before posting to its UI thread.
            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only network errors are handled: the row is shown as stopped and a long
                        // toast is shown; other errors are ignored here.
                        if (mp.getReceivedNetworkError()) {
                            onStateChanged(false);
                            Toast.makeText(getActivity(), R.string.player_connection_error, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    }

    private class CustomSwipeCallback extends ContainerSwipeCallback {

        public CustomSwipeCallback(int dragDirs, int swipeDirs) {
            super(dragDirs, swipeDirs);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Returning false refuses every move, matching the zero drag mask.
            return false;
        }

        @Override
        public void onSwiped(final RecyclerView.ViewHolder viewHolder, int direction) {
            getAnalyticsActivity().sendEventGA("On Air", "swipe station", ((ChannelsCursorAdapter.BaseOnAirViewHolder) viewHolder).channel.mName);
            L.d(TAG, "onSwiped " + direction);
            // Lets the swiped holder be recycled again after the swipe completes.
            viewHolder.setIsRecyclable(true);
            L.d(TAG, "current vh = " + viewHolder.toString());
            // The adapter is told which position was swiped and then rebinds that row so it can
            // show its swiped state.
            mAdapter.notifyItemSwiped(viewHolder.getAdapterPosition());
            mAdapter.notifyItemChanged(viewHolder.getAdapterPosition());
        }

        @Override
        public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            float defaultAlpha = 1F;
            // Only default holders are moved and faded; other holder types are left where they are
            // while swiping.
            if (viewHolder instanceof ChannelsCursorAdapter.OnAirViewHolderDefault) {
                final ChannelsCursorAdapter.OnAirViewHolderDefault vh = (ChannelsCursorAdapter.OnAirViewHolderDefault) viewHolder;
                final int maxTrans = vh.itemContainer.getWidth();
                // Fade the item out as it is swiped further across its width
                final float alpha = dX != 0 ? (1 - Math.abs(dX / maxTrans) * 0.95F) : defaultAlpha;
                // super.onChildDraw is not called, so only the inner container is translated
                // rather than the whole item view.
                vh.itemContainer.setTranslationX(dX);
                vh.itemContainer.setAlpha(alpha);
            }
        }
    }
}
