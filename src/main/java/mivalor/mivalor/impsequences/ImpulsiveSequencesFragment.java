/*
 * Shows the user's sequence list, loaded by a CursorLoader from the sequences table, and drives
 * playback of those channels through the shared player controller. Tapping a row or the big play
 * button copies the loaded rows into the controller and selects an index. The header button
 * toggles play and pause. A right swipe reveals a delete action, which removes the channel on the
 * server and then in the local tables. Player events arrive through a callback registered in
 * onAttach and removed in onDetach. They keep the header (logo, title, button icon) and the
 * adapter's selected and playing state in step with the controller.
 */
package mivalor.mivalor.impsequences;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.gson.JsonObject;

import mivalor.mivalor.App;
import mivalor.mivalor.R;
import mivalor.mivalor.api.ConnectionCallback;
import mivalor.mivalor.api.RequestUtil;
import mivalor.mivalor.custom.ContainerSwipeCallback;
import mivalor.mivalor.db.Tables;
import mivalor.mivalor.model.Station;
import mivalor.mivalor.model.update.Channel;
import mivalor.mivalor.player.PlayerControllerCallbackBaseImpl;
import mivalor.mivalor.playerservice.IMediaPlayer;
import mivalor.mivalor.playerservice.PlayerController;
import mivalor.mivalor.playerservice.PlayerServiceInterface;
import mivalor.mivalor.utils.ToastFragment;
import mivalor.mivalor.utils.animation.AnimationUtil;
import mivalor.mivalor.utils.logging.L;

import java.util.ArrayList;
import java.util.List;

public class ImpulsiveSequencesFragment extends ToastFragment implements ImpulsiveSequencesCursorAdapterCallback, LoaderManager.LoaderCallbacks<Cursor> {
	public static final String TAG = ImpulsiveSequencesFragment.class.getSimpleName();

	/**
	 * Filled by the generated injector during onCreateView. They stay null until then.
	 */
	@InjectView(R.id.imp_seq_play_button_big) View mBigPlayButton;
	@InjectView(R.id.imp_seq_recycler_list) RecyclerView mList;
	@InjectView(R.id.is_images_container) RelativeLayout mLogoContainer;
	@InjectView(R.id.imp_seq_logo) ImageView mLogoImage;
	@InjectView(R.id.imp_seq_play_pause) ImageView mPlayPauseButton;
	@InjectView(R.id.imp_seq_channel_title) TextView mChannelTitle;

	private ItemTouchHelper mItemTouchHelper;

	private ImpulsiveSequencesCursorAdapter mAdapter;
	private ISPlayerCallbackImpl mPlayerListener;

	private List<Station> stations;

	String[] titles = { "Real Impulses", "Trending Impulses", "Weekly Impulses", "Monthly Impulses", "Impulses 00's", "Impulses 10's", "Indie Dance" };

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Starts a sequences sync each time the view is built, before the list is set up.
		App.getSyncChannelsService().syncSequences();
		View root = inflater.inflate(R.layout.fragment_impulsive_sequences, container, false);
		ButterKnife.inject(this, root);

		LinearLayoutManager llm = new LinearLayoutManager(getActivity());
		mList.setLayoutManager(llm);

		//init adapter
		mAdapter = new ImpulsiveSequencesCursorAdapter<>(getActivity(), null, this);

		// Must run after the adapter exists, so the first bind already shows the controller's
		// current selection.
		prepareAdapterSelection();

		mList.setAdapter(mAdapter);

		//init swipe control
		ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new CustomSwipeCallback(0, ItemTouchHelper.RIGHT);

		mItemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
		mItemTouchHelper.attachToRecyclerView(mList);

		//init data loader
		getActivity().getSupportLoaderManager().initLoader(2, null, this);

		// initialize player
		if (App.getPlayerController().getCurrentChannelType() == PlayerController.ChannelType.SEQUENCES) {
			// mPlayerListener is already set because onAttach runs before onCreateView. Replaying
			// the current state sets the header icon and the adapter's playing flag right away.
			mPlayerListener.onStateChanged(App.getPlayerController().isPlaying());
		}

		initUI();

		adjustPaddingIfNeed();

		return root;
	}

	/**
	 * When sequences are the active type, selects the controller's current index and play state.
	 * Otherwise -1 with false marks no row.
	 */
	private void prepareAdapterSelection() {
		if (App.getPlayerController().getCurrentChannelType() == PlayerController.ChannelType.SEQUENCES) {
			final int selectedItem = App.getPlayerController().getCurrentISPosition();
			mAdapter.selectItem(selectedItem, App.getPlayerController().isPlaying());
		} else {
			mAdapter.selectItem(-1, false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-syncs the selection on return, since playback may have changed while the screen was
		// hidden.
		prepareAdapterSelection();
	}

	/**
	 * Shows the current channel's header only when a sequence position is set and a list exists.
	 * Example: position 2 with a loaded list gives initNewChannel(list.get(2)). Position -1 or a
	 * null list shows the big play button instead.
	 */
	private void initUI() {
		int isPosition = App.getPlayerController().getCurrentISPosition();
		if (isPosition != -1) {
			final List<Channel> is = App.getPlayerController().getListOfSequences();
			if (is != null) {
				initNewChannel(is.get(isPosition));
			} else {
				mLogoContainer.setVisibility(View.GONE);
				mBigPlayButton.setVisibility(View.VISIBLE);
			}
		} else {
			mLogoContainer.setVisibility(View.GONE);
			mBigPlayButton.setVisibility(View.VISIBLE);
		}
	}

	private void initNewChannel(Channel channel) {
		// A null channel leaves the header exactly as it was.
		if (channel != null) {
			mBigPlayButton.setVisibility(View.GONE);
			mLogoContainer.setVisibility(View.VISIBLE);

			mChannelTitle.setText(channel.mName);
			mChannelTitle.setTextColor(channel.mColorInteger);

			App.getImageLoader().displayImage(channel.getImageUrl(), mLogoImage);
			mAdapter.selectItem(App.getPlayerController().getCurrentISPosition(), App.getPlayerController().isPlaying());
		}
	}

	@Override public void onWantsToDelete(final ImpulsiveSequencesCursorAdapter.BaseImpSeqViewHolder viewHolder) {
		final Channel c = viewHolder.channel;

		getAnalyticsActivity().sendEventGA("Sequences", "remove station from sequences", viewHolder.channel.mName);

		// The local tables change only after the server confirms the delete. On failure nothing
		// local changes and the error code is shown as a toast.
		RequestUtil.ImpulsiveSequences.withTag(TAG).removeFromSequences(c.mId, new ConnectionCallback<JsonObject>() {
			@Override public void success(JsonObject responseEntity) {
				L.d(TAG, "success on delete " + responseEntity);
				// Removes the sequence row, then clears the channel's in-sequence mark in the
				// channels table (its list position stays), both matched by channel id. These calls run on whichever thread
				// delivers success; only the controller and adapter updates are posted to the UI
				// thread. None of it goes through the screen, which the user may have left by then.
				App.get().getContentResolver().delete(Tables.SequencesColumns.CONTENT_URI, "id=?", new String[] { c.mId + "" });
				ContentValues notInSequences = new ContentValues();
				notInSequences.put("in_is", false);
				App.get().getContentResolver().update(Tables.ChannelsColumns.CONTENT_URI, notInSequences, "id=?", new String[] { c.mId + "" });
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override public void run() {
						App.getPlayerController().removeChannelFromSequences(c);
						// Uses the holder's current adapter position, which may differ from where
						// it was when the swipe started.
						ImpulsiveSequencesFragment.this.mAdapter.notifyItemChanged(viewHolder.getAdapterPosition());
					}
				});
			}

			@Override public void error(String errorCode) {
				L.d(TAG, "error on delete " + errorCode);
				showToast(errorCode);
			}
		});
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The instance is created once and reused across attach cycles, so onDetach removes the
		// same object that was added.
		if (mPlayerListener == null) {
			mPlayerListener = new ISPlayerCallbackImpl();
		}
		App.getPlayerController().addCallback(mPlayerListener);
	}

	@Override public void onDetach() {
		App.getPlayerController().removeCallback(mPlayerListener);
		super.onDetach();
	}

	@Override
	public View getViewToAdjustPadding() {
		return mList;
	}

	/**
	 * Does nothing beyond logging when the player service is not available.
	 */
	@Override public void onItemClick(ImpulsiveSequencesCursorAdapter.BaseImpSeqViewHolder viewHolder) {
		final PlayerServiceInterface service = PlayerController.getPlayerService();
		getAnalyticsActivity().sendEventGA("Sequences", "click on channel", viewHolder.channel.mName);
		L.d(TAG, "onItemClick " + service + ", " + mAdapter.getCursor());
		if (service != null) {
			playImpulsiveSequences(viewHolder.getAdapterPosition());
		}
	}

	@Override public void onCancelClick(ImpulsiveSequencesCursorAdapter.BaseImpSeqViewHolder viewHolder) {
		getAnalyticsActivity().sendEventGA("Sequences", "click on \"Cancel\" in swiped item", viewHolder.channel.mName);
	}

	/**
	 * Copies every row of the adapter's cursor, in the loader's position order, into Channel
	 * objects. It hands them to the controller as the sequence dataset, switches the type to
	 * sequences, then selects the index. Example: with 5 rows, tapping the third row passes
	 * position 2. With no cursor, only the selection is made, against whatever dataset the
	 * controller already holds.
	 */
	private void playImpulsiveSequences(int position) {
		Cursor c = mAdapter.getCursor();
		if (c != null) {
			List<Channel> channels = new ArrayList<>();
			// The cursor is shared with the adapter, so it is rewound before reading. The loop
			// moves it through all rows.
			c.moveToFirst();
			for (int i = 0; i < c.getCount(); i++) {
				channels.add(new Channel(c));
				c.moveToNext();
			}

			App.getPlayerController().setCurrentChannelType(PlayerController.ChannelType.SEQUENCES);
			App.getPlayerController().setImpulsiveSequenceDataset(channels);
		}

		if (App.getPlayerController().getCurrentChannelType() == PlayerController.ChannelType.SEQUENCES) {
			App.getPlayerController().selectISPosition(position);
		} else {
			App.getPlayerController().selectISPosition(position);
		}
	}

	@OnClick(R.id.imp_seq_play_pause)
	void onPlayPauseClick() {
		getAnalyticsActivity().sendEventGA("Sequences", "click on play in info screen", "");
		AnimationUtil.playClickPulseAnimation(mPlayPauseButton);
		// Stops the other channel player before switching the controller to sequences, so the
		// toggle below acts on the sequence player.
		if (App.getPlayerController().getCurrentChannelType() != PlayerController.ChannelType.SEQUENCES) {
			App.getPlayerController().stopChannelPlayer();
		}
		App.getPlayerController().setCurrentChannelType(PlayerController.ChannelType.SEQUENCES);
		App.getPlayerController().togglePlayPauseSequences();
	}

	@OnClick(R.id.imp_seq_play_button_big)
	void onBigPlayClick() {
		getAnalyticsActivity().sendEventGA("Sequences", "click on a big play button", "");

		AnimationUtil.playClickPulseAnimation(mBigPlayButton);

		// Starts from the first row of the list.
		playImpulsiveSequences(0);
	}

	@Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;

		switch (id) {
			case 2:
				// A null projection returns every column. Rows are sorted by their stored
				// position, which the index passed to the controller relies on.
				loader = new CursorLoader(getActivity(), Tables.SequencesColumns.CONTENT_URI, null, null, null, "position ASC");
				break;
		}

		return loader;
	}

	@Override public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		L.d(TAG, "onLoadFinished(), count = " + (data == null ? 0 : data.getCount()));
		mAdapter.swapCursor(data);

		// Only an empty result resets the header. In that case initUI shows the big play button
		// unless the controller still holds a sequence selection.
		if (data != null && data.getCount() == 0) {
			initUI();
		}
	}

	@Override public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the cursor the loader is about to release.
		mAdapter.swapCursor(null);
	}

	@Override
	public String getScreenName() {
		return "Impulsive Sequences list";
	}

	/**
	 * Reflects player controller events on this screen.
	 */
	private class ISPlayerCallbackImpl extends PlayerControllerCallbackBaseImpl {
		@Override public void onStateChanged(final boolean isPlaying) {
			// The UI work is posted with runOnUiThread, so this callback may arrive on any thread.
			super.onStateChanged(isPlaying);
			getActivity().runOnUiThread(new Runnable() {
				@Override public void run() {
					final PlayerController.ChannelType type = App.getPlayerController().getCurrentChannelType();
					// The adapter's playing flag is updated for every channel type. The header
					// icon changes only while sequences are active.
					mAdapter.setPlayingState(isPlaying);
					if (type == PlayerController.ChannelType.SEQUENCES) {
						mPlayPauseButton.setImageResource(isPlaying ? R.drawable.playpause_icon_copy : R.drawable.pause_icon_copy_2);
					}
				}
			});
		}

		/**
		 * Refreshes the header and selection for the channel being prepared, but only when
		 * sequences are the active type.
		 */
		@Override public void onSongPreparing() {
			super.onSongPreparing();
			final PlayerController.ChannelType type = App.getPlayerController().getCurrentChannelType();
			if (type == PlayerController.ChannelType.SEQUENCES) {
				final Channel c = App.getPlayerController().getSelectedChannel();

				initNewChannel(c);
			}
		}

		@Override public void onExtraError(final IMediaPlayer mp) {
			// Skips the error when the fragment is not attached, since getActivity would have no
			// activity to post to.
			if (isAdded()) {
				getActivity().runOnUiThread(new Runnable() {
					@Override public void run() {
						if (mp.getReceivedNetworkError()) {
							// Only network errors are handled. Reusing onStateChanged(false)
							// resets the icon and the adapter before the toast appears.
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

		/**
		 * Returning false rejects every move, which keeps the list order fixed.
		 */
		@Override public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
			return false;
		}

		@Override public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
			L.d(TAG, "onSwiped "  + direction);
			// Makes the swiped row recyclable again, then tells the adapter which position was
			// swiped before rebinding that row.
			viewHolder.setIsRecyclable(true);
			L.d(TAG, "current vh = " + viewHolder.toString());
			mAdapter.notifyItemSwiped(viewHolder.getAdapterPosition());
			mAdapter.notifyItemChanged(viewHolder.getAdapterPosition());
			getAnalyticsActivity().sendEventGA("Sequences", "swipe station", ((ImpulsiveSequencesCursorAdapter.BaseImpSeqViewHolder)viewHolder).channel.mName);
		}

		/**
		 * Moves and fades only the inner container of default rows. Other holder types are not
		 * drawn here. Example: container width 400 and dX 200 give alpha 1 - 0.95 × 0.5 = 0.525. A
		 * full-width swipe reaches 0.05.
		 */
		@Override public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
			if (viewHolder instanceof ImpulsiveSequencesCursorAdapter.ImpSeqViewHolderDefault) {
				ImpulsiveSequencesCursorAdapter.ImpSeqViewHolderDefault vh = (ImpulsiveSequencesCursorAdapter.ImpSeqViewHolderDefault) viewHolder;
				int maxTrans = vh.itemContainer.getWidth();
				float alpha = 1;

				// The alpha left at a full-width swipe.
				float threshold = 0.05F;

				// At rest dX is 0, so alpha stays 1 and the division is skipped. A zero-width
				// container therefore cannot produce NaN here.
				if (dX != 0) {
					alpha = 1 - (1 - threshold) * Math.abs(dX / maxTrans) ;
				}

				vh.itemContainer.setTranslationX(dX);
				vh.itemContainer.setAlpha(alpha);
			}
		}
	}
}
