/*
 * Turns the scroller's touch and scroll callbacks into begin, change and finish notifications for
 * one listener. A touch down sets a gesture flag, and the first scroll change while it is set
 * reports onScrollBegin. Every scroll change is then forwarded to the listener. Each change after
 * a begin, and each finger lift, re-posts an 800 ms delayed runnable, so onScrollFinish arrives
 * only once scrolling has stopped changing for that long. Over-scroll is switched off on attach,
 * and over-scroll positions are logged.
 */
package com.melraro.va.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.melraro.log.Log;

public class TimeLineScrollView extends HorizontalScrollView {

    private static final String TAG = "TimeLineScrollView";
    public interface TimeLineScrollChangeListener{
        void onScrollBegin();
        void onScrollChanged(int l, int t, int oldl, int oldt);
        void onScrollFinish();
    }
    /**
     * True only between ACTION_DOWN and ACTION_UP, and used only to decide whether a scroll change
     * counts as a user-started scroll.
     */
    private boolean mGuestureBegin;
    /**
     * Set when onScrollBegin is reported and cleared only by the finish runnable, so a fling that
     * continues after the finger lifts does not report a second begin.
     */
    private boolean mScrollBegin;
    TimeLineScrollChangeListener mScrollChangeListener;

    public TimeLineScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TimeLineScrollView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public TimeLineScrollView(Context context) {
        this(context,null);
    }

    public TimeLineScrollChangeListener getScrollChangeListener() {
        return mScrollChangeListener;
    }

    /**
     * Passing null also cancels any pending finish check.
     */
    public void setOnTimeLineScrollChangeListener(TimeLineScrollChangeListener changeListener) {
        this.mScrollChangeListener = changeListener;
        if( this.mScrollChangeListener==null ){
            removeCallbacks(mScrollFinishDetector);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // OVER_SCROLL_NEVER stops the content from being pulled past either end.
        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    // Fires once scrolling has been idle for a while after the gesture ended
    private Runnable mScrollFinishDetector = new Runnable() {
        @Override
        public void run() {
            mScrollBegin = false;
            if( mScrollChangeListener!=null )
                mScrollChangeListener.onScrollFinish();
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The base class handles the scroll first, and its result is returned unchanged.
        boolean result = super.onTouchEvent(ev);
        // Masking with 0xff drops the pointer-index bits, so multi-touch downs and ups still match
        // these cases.
        switch (ev.getAction()&0xff){
            case MotionEvent.ACTION_DOWN:
                mGuestureBegin = true;
                break;
            case MotionEvent.ACTION_UP:
                mGuestureBegin = false;
                // Removing before posting keeps at most one finish check pending, so a tap with no
                // scrolling still yields onScrollFinish 800 ms after the lift.
                removeCallbacks(mScrollFinishDetector);
                postDelayed(mScrollFinishDetector,800);
                break;
        }
        return result;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if( mScrollChangeListener!=null ) {
            // Only changes made while the finger is down can start a scroll, so scrollTo calls are
            // forwarded without a begin.
            if (mGuestureBegin && !mScrollBegin) {
                mScrollBegin = true;
                mScrollChangeListener.onScrollBegin();
            }
            mScrollChangeListener.onScrollChanged(l, t, oldl, oldt);
        }
        // Re-arming on every change pushes the finish 800 ms past the last movement; a fling whose
        // last change comes at time t finishes at t plus 800 ms.
        if( mScrollBegin && mScrollChangeListener!=null){
            removeCallbacks(mScrollFinishDetector);
            postDelayed(mScrollFinishDetector,800);
        }
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        Log.d(TAG,String.format("%d,%d,%s,%s", scrollX, scrollY, String.valueOf(clampedX),String.valueOf(clampedY)));
    }

    private boolean mFling;
    @Override
    public void fling(int velocityX) {
        super.fling(velocityX);
        mFling = true;
    }
}
