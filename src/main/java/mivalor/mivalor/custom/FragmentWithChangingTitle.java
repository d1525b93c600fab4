/*
 * Keeps the activity's action bar title equal to the selected channel's name while the player is
 * playing this fragment's kind of channel. onAttach picks the channel type from the concrete
 * subclass, registers a player callback and sets the title once. The callback then updates the
 * title on each channel change until onDetach unregisters it.
 */
package mivalor.mivalor.custom;

import android.content.Context;

import mivalor.mivalor.App;
import mivalor.mivalor.activities.CoreActivity;
import mivalor.mivalor.impstage.ImpulsiveStageFragment;
import mivalor.mivalor.model.update.Channel;
import mivalor.mivalor.onair.OnAirFragment;
import mivalor.mivalor.player.PlayerControllerCallbackBaseImpl;
import mivalor.mivalor.playerservice.PlayerController;
import mivalor.mivalor.utils.ToastFragment;
import mivalor.mivalor.utils.logging.L;

public abstract class FragmentWithChangingTitle extends ToastFragment {

    public static final String TAG = FragmentWithChangingTitle.class.getSimpleName();

    private TitleChangePlayerCallbackImpl mPlayerCallback;

    private PlayerController.ChannelType mFragmentChannelType;

    @Override
    public void onDetach() {
        super.onDetach();
        L.d(TAG, "onDetach " + this);
        App.getPlayerController().removeCallback(mPlayerCallback);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        L.d(TAG, "onAttach " + this);

        // Only OnAirFragment and ImpulsiveStageFragment get a type. Any other subclass keeps null,
        // which matches only when the controller's current type is also null.
        if (this instanceof OnAirFragment) {
            mFragmentChannelType = PlayerController.ChannelType.ON_AIR;
        } else if (this instanceof ImpulsiveStageFragment) {
            mFragmentChannelType = PlayerController.ChannelType.STAGES;
        }

        mPlayerCallback = new TitleChangePlayerCallbackImpl();
        App.getPlayerController().addCallback(mPlayerCallback);

        if (App.getPlayerController().getCurrentChannelType() == mFragmentChannelType) {
            Channel current = App.getPlayerController().getSelectedChannel();
            if (current != null) {
                ((CoreActivity) getActivity()).setActionBarTitle(current.mName);
            }
        }
    }

    /**
     * Replays the currently selected channel through the callback with track 0, applying the same
     * type and null checks; before onAttach it does nothing.
     */
    protected void syncTitle() {
        if (mPlayerCallback != null) {
            mPlayerCallback.onChannelChanged(App.getPlayerController().getSelectedChannel(), 0);
        }
    }

    private class TitleChangePlayerCallbackImpl extends PlayerControllerCallbackBaseImpl {
        @Override
        public void onChannelChanged(Channel item, int trackNumber) {
            super.onChannelChanged(item, trackNumber);
            // A null item, or a channel of another type, leaves the title unchanged.
            if (App.getPlayerController().
                    getCurrentChannelType() == mFragmentChannelType && item != null) {
                ((CoreActivity) getActivity()).setActionBarTitle(item.mName);
            }
        }
    }

}
