package mivalor.mivalor.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import mivalor.mivalor.App;
import mivalor.mivalor.R;
import mivalor.mivalor.custom.AnalyticsFragment;

/**
 * Base for the content fragments. Shows toasts from any thread, and keeps the fragment's content
 * clear of the collapsed player panel once the player is showing.
 */
public abstract class ToastFragment extends AnalyticsFragment {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Shows msg as a short toast. Safe from any thread: the toast is posted to the main thread, and
     * is dropped if by then the fragment is no longer added.
     */
    public void showToast(final String msg) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded() && getActivity() != null) {
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Gives the view from getViewToAdjustPadding a bottom padding of the collapsed player's height
     * while the player is showing. The player panel is revealed once a channel is selected, and
     * stays revealed after that. Called at the end of onCreateView, and again by the activity when
     * the player opens.
     */
    public void adjustPaddingIfNeed() {
        View view = getViewToAdjustPadding();
        if (view == null || !isPlayerShowing()) {
            return;
        }
        int bottom = view.getResources().getDimensionPixelSize(R.dimen.small_player_height);
        if (view.getPaddingBottom() != bottom) {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottom);
        }
    }

    /**
     * Same test PlayerFragment uses to reveal the collapsed player: a channel is selected.
     */
    protected boolean isPlayerShowing() {
        return App.getPlayerController() != null
                && App.getPlayerController().getSelectedChannel() != null;
    }

    /**
     * The view kept clear of the collapsed player, or null when nothing needs to move.
     */
    public abstract View getViewToAdjustPadding();
}
