/*
 * Shows the stages table as a list that is filled by a cursor loader and highlights the stage the
 * shared player controller has selected. Creating the view binds the list, builds the adapter with
 * no cursor, restores the selection and starts the loader, whose cursors are then swapped into the
 * adapter. A row click either toggles playback of the current stage or selects a new stage and
 * opens its info screen. A player callback, added on attach and removed on detach, keeps the
 * selected row's playing state in step with the player and reports network errors.
 */
package mivalor.mivalor.impstage;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.os.Bundle;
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

import mivalor.mivalor.App;
import mivalor.mivalor.R;
import mivalor.mivalor.custom.BaseFragmentCallback;
import mivalor.mivalor.custom.FragmentWithChangingTitle;
import mivalor.mivalor.db.Tables;
import mivalor.mivalor.model.update.Channel;
import mivalor.mivalor.player.PlayerControllerCallbackBaseImpl;
import mivalor.mivalor.playerservice.IMediaPlayer;
import mivalor.mivalor.playerservice.PlayerController;
import mivalor.mivalor.playerservice.PlayerServiceInterface;
import mivalor.mivalor.utils.logging.L;

import java.util.TimeZone;

public class ImpulsiveStageFragment extends FragmentWithChangingTitle implements ImpulsiveStagesCursorAdapterCallback, LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = ImpulsiveStageFragment.class.getSimpleName();

    @InjectView(R.id.on_air_list) RecyclerView mList;
    private ImpulsiveStagesCursorAdapter mAdapter;
    private Context mContext;
    private BaseFragmentCallback mCallback;
    /**
     * Created once with the fragment, so the object added to the controller in onAttach is the
     * same one removed in onDetach.
     */
    private ImpulsiveStagePlayerCallback mPlayerCallback = new ImpulsiveStagePlayerCallback();

    private ItemTouchHelper mItemTouchHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        syncTitle();

        // A stage sync is requested on every view creation, including each time the view is
        // recreated.
        App.getSyncChannelsService().syncStages();
        View v = inflater.inflate(R.layout.fragment_on_air, container, false);
        // mContext is only set here, so it stays null until a view has been created.
        mContext = getActivity();
        ButterKnife.inject(this, v);

        L.d(TAG, "tz = " + TimeZone.getDefault().getRawOffset());

        LinearLayoutManager llm = new LinearLayoutManager(mContext);
        mList.setLayoutManager(llm);
        // The adapter starts with a null cursor, and rows appear only once onLoadFinished swaps in
        // the loaded cursor.
        mAdapter = new ImpulsiveStagesCursorAdapter(mContext, null, this);
        // Selection is restored before the adapter is attached to the list, so the adapter already
        // holds it when the list first uses the adapter.
        prepareAdapterSelection();

        mList.setAdapter(mAdapter);

        // The id 4 must match the check in onCreateLoader, or no loader is created. The fragment's
        // LoaderManager reuses an existing loader with that id instead of re-querying, and
        // destroys it with the fragment.
        getLoaderManager().initLoader(4, null, this);

        adjustPaddingIfNeed();
        return v;
    }

    /**
     * Highlights the controller's selected channel, with its playing flag, only when the
     * controller is in STAGES mode; in any other mode the selection is cleared. onResume calls
     * this again so that changes made while the fragment was not resumed are shown.
     */
    private void prepareAdapterSelection() {
        if (App.getPlayerController().getCurrentChannelType() == PlayerController.ChannelType.STAGES) {
            mAdapter.selectItem(App.getPlayerController().getSelectedChannel(), App.getPlayerController().isPlaying());
        } else {
            mAdapter.selectItem(null, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        prepareAdapterSelection();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The cast runs before addCallback, so an activity that is not a BaseFragmentCallback
        // fails here without the player callback being added, and the exception is rethrown with a
        // clearer message.
        try {
            mCallback = (BaseFragmentCallback) getActivity();
            App.getPlayerController().addCallback(mPlayerCallback);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement BaseFragmentCallback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removes the callback added in onAttach, so the controller stops calling into a detached
        // fragment.
        App.getPlayerController().removeCallback(mPlayerCallback);
    }

    @Override
    public View getViewToAdjustPadding() {
        return mList;
    }

    @Override
    public void onWantsToGoNext(ImpulsiveStagesCursorAdapter.BaseImpulsiveStageViewHolder viewHolder) {
        // Records an analytics event, then asks the host to show an info fragment built for this
        // row's stage, passing that fragment's TAG and the stage name.
        getAnalyticsActivity().sendEventGA("Stages", "show stage info", viewHolder.stage.mName);
        mCallback.onExtraFragmentRequest(ImpulsiveStageInfoFragment.newInstance(viewHolder.stage), ImpulsiveStageInfoFragment.TAG, viewHolder.stage.mName);
    }

    @Override
    public void onWantsToDelete(ImpulsiveStagesCursorAdapter.BaseImpulsiveStageViewHolder viewHolder) {

    }

    /**
     * The controller is switched to STAGES before the service check, so with no player service the
     * mode still changes but nothing else happens. With a service, clicking the stage that is
     * already selected in STAGES mode only toggles play/pause. Otherwise, for example when the
     * previous mode was different or another stage was selected, the row is marked selected and
     * playing, the controller selects the stage and the info screen opens.
     */
    @Override
    public void onItemClick(ImpulsiveStagesCursorAdapter.BaseImpulsiveStageViewHolder viewHolder) {
        getAnalyticsActivity().sendEventGA("Stages", "click on stage", viewHolder.stage.mName);
        PlayerServiceInterface service = PlayerController.getPlayerService();

        PlayerController.ChannelType oldChannelType = App.getPlayerController().getCurrentChannelType();
        App.getPlayerController().setCurrentChannelType(PlayerController.ChannelType.STAGES);

        if (service != null) {
            if (oldChannelType == PlayerController.ChannelType.STAGES) {
                Channel oldChannel = App.getPlayerController().getSelectedChannel();

                if (oldChannel != null && oldChannel.equals(viewHolder.stage)) {
                    App.getPlayerController().togglePlayPauseChannel();
                } else {
                    mAdapter.selectItem(viewHolder.stage, true);
                    App.getPlayerController().selectChannel(viewHolder.stage);
                    onWantsToGoNext(viewHolder);
                }
            } else {
                mAdapter.selectItem(viewHolder.stage, true);
                App.getPlayerController().selectChannel(viewHolder.stage);
                onWantsToGoNext(viewHolder);
            }
        }
    }

    /**
     * Only id 4 builds a loader; it queries every row and column of the stages content URI with no
     * selection and no sort order. Any other id returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 4) {
            return new CursorLoader(
                    getActivity(),
                    Tables.StagesColumn.CONTENT_URI,
                    null,
                    null,
                    null,
                    null);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Runs on every delivery, including redeliveries after the stages data changes, so the
        // adapter always shows the latest cursor.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Called when the loader's cursor is about to become invalid; passing null makes the
        // adapter stop using it.
        mAdapter.swapCursor(null);
    }

    @Override
    public String getScreenName() {
        return "Impulsive Stages list";
    }

    private class ImpulsiveStagePlayerCallback extends PlayerControllerCallbackBaseImpl {

        @Override
        public void onStateChanged(boolean isPlaying) {
            super.onStateChanged(isPlaying);
            if (mAdapter.getSelectedItem() != null) {
                mAdapter.setPlayingState(isPlaying);
            }
        }

        @Override
        public void onExtraError(final IMediaPlayer mp) {
            // The UI work is posted to the activity's UI thread, and it is only posted while the
            // fragment is added, so getActivity returns an attached activity here.
            if (ImpulsiveStageFragment.this.isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only network errors stop the displayed playback and show a toast. The
                        // toast is dropped if the fragment detached before this ran.
                        if (mp.getReceivedNetworkError()) {
                            // Calls this callback's own onStateChanged, so the selected row is
                            // shown as stopped.
                            onStateChanged(false);
                            if (isAdded()) Toast.makeText(getActivity(), R.string.player_connection_error, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    }

    private class CustomSwipeCallback extends ItemTouchHelper.SimpleCallback {

        public CustomSwipeCallback(int dragDirs, int swipeDirs) {
            super(dragDirs, swipeDirs);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            L.d(TAG, "onSwiped " + direction);
            viewHolder.setIsRecyclable(true);
            L.d(TAG, "current vh = " + viewHolder.toString());
            mAdapter.notifyItemSwiped(viewHolder.getAdapterPosition());
            mAdapter.notifyItemChanged(viewHolder.getAdapterPosition());
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

            float alpha = 1;
            if (viewHolder instanceof ImpulsiveStagesCursorAdapter.ImpulsiveStageViewHolder) {
                ImpulsiveStagesCursorAdapter.ImpulsiveStageViewHolder vh = (ImpulsiveStagesCursorAdapter.ImpulsiveStageViewHolder) viewHolder;

                int maxTrans = vh.itemContainer.getWidth();
                if (dX != 0) {
                    float percentComplete = Math.abs(dX / maxTrans);
                    alpha = 1 - 0.95f * percentComplete;
                }
                vh.itemContainer.setTranslationX(dX);
                vh.itemContainer.setAlpha(alpha);
            }
        }

    }


}
