package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Stand-in for ActionBar-PullToRefresh's layout (no registry serves it): a downward drag that
 * begins on a pullable child scrolled to its top is a pull; a bar at the top shows how far it has
 * gone, and released past a third of the layout's height it starts a refresh (onRefreshStarted with
 * that child). The bar runs until setRefreshing(false).
 */
public class PullToRefreshLayout extends FrameLayout {
    private final ProgressBar mBar;
    private final int mTouchSlop;
    private int[] mPullableIds = {};
    private OnRefreshListener mListener;
    private View mPulled;
    private float mDownY;
    private boolean mPulling;
    private boolean mRefreshing;

    public PullToRefreshLayout(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mBar.setVisibility(GONE);
    }

    void setUp(int[] pullableIds, OnRefreshListener listener) {
        mPullableIds = pullableIds;
        mListener = listener;
        // The progress bar sits at the top of this layout, while the library shows pull progress
        // in a header over the action bar.
        addView(mBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        mBar.setIndeterminate(refreshing);
        mBar.setVisibility(refreshing ? VISIBLE : GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // a gesture that began on a pullable child no one else took stays here
        return track(ev) || mPulled != null;
    }

    /** Follows a gesture; true while it is a pull. */
    private boolean track(MotionEvent ev) {
        float distance = ev.getY() - mDownY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mPulled = mRefreshing ? null : pullableAt(ev.getX(), ev.getY());
                mPulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mPulling && mPulled != null && distance > mTouchSlop && !mPulled.canScrollVertically(-1)) {
                    mPulling = true;
                    mBar.setIndeterminate(false);
                    mBar.setVisibility(VISIBLE);
                }
                if (mPulling) mBar.setProgress((int) Math.min(100, distance * 300 / getHeight()));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean refresh = mPulling && ev.getActionMasked() == MotionEvent.ACTION_UP && distance * 3 >= getHeight();
                View pulled = mPulled;
                mPulled = null;
                if (mPulling) setRefreshing(refresh);
                mPulling = false;
                if (refresh && mListener != null) mListener.onRefreshStarted(pulled);
                break;
        }
        return mPulling;
    }

    private View pullableAt(float x, float y) {
        Rect r = new Rect();
        for (int id : mPullableIds) {
            View v = findViewById(id);
            if (v != null && v.isShown()) {
                v.getDrawingRect(r);
                offsetDescendantRectToMyCoords(v, r);
                if (r.contains((int) x, (int) y)) return v;
            }
        }
        return null;
    }
}
