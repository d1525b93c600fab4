/*
 * FrameLayout holding a SlidingUpPanelLayout as its first child and tracking a ListView registered
 * through setActiveListView, which must come after the children exist. Every touch passing through
 * this layout first sets the list's focusability in touch mode from the panel state, off while
 * collapsed and on otherwise, then dispatches as usual. As the list's scroll listener, onScroll
 * keeps two flags telling whether the list shows its last row or starts at its first.
 */
package mivalor.mivalor.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import mivalor.mivalor.utils.logging.L;

public class SlidingPanelRootLayout extends FrameLayout implements AbsListView.OnScrollListener {

    public static final String TAG = SlidingPanelRootLayout.class.getSimpleName();

    private boolean mScrolledToLast = false;
    private boolean mScrolledToFirst = true;

    private SlidingUpPanelLayout mPanel;

    private ListView mListView;

    public SlidingPanelRootLayout(Context context) {
        super(context);
        init();
    }

    public SlidingPanelRootLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SlidingPanelRootLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SlidingPanelRootLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // getChildAt returns null when there is no child; a child of another type makes the cast
        // throw.
        mPanel = (SlidingUpPanelLayout) getChildAt(0);
    }

    public void setActiveListView(final ListView lv) {
        // Inflation adds the panel only after the constructors ran, so it is looked up again here.
        init();
        mListView = lv;
        // This replaces any scroll listener the list already had.
        mListView.setOnScrollListener(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // One past the last visible index; e.g. first 7 with 3 visible gives 10, matching a 10-row
        // list.
        final int lastItem = firstVisibleItem + visibleItemCount;

        L.d(TAG, "onScroll, first =  " + firstVisibleItem + ", last = " + (firstVisibleItem + visibleItemCount));

        // Checked before the top case, so a list showing all its rows, or an empty one, counts as
        // scrolled to last.
        if (lastItem == totalItemCount) {
            Log.d("Last", "Last");
            mScrolledToLast = true;
            mScrolledToFirst = false;
        }
        else if (firstVisibleItem == 0) {
            mScrolledToFirst = true;
            mScrolledToLast = false;
        }
        else {
            mScrolledToFirst = false;
            mScrolledToLast = false;
        }
    }


    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {

        // With a list registered, mPanel must be non-null here or getPanelState throws.
        if (mListView != null) {
            if (mPanel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                mListView.setFocusableInTouchMode(false);
                L.d(TAG,"disable list");
            } else {
                L.d(TAG,"enable list");
                mListView.setFocusableInTouchMode(true);
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
