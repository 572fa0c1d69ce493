package com.melraro.media.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds the day's TimeLineView and drives it: the time spans drawn on it, the second under its
 * pointer, and the listener told when the user drags it.
 */
public class TimeLineScrollView extends FrameLayout {
    private TimeLineView mTimeLine;
    private TimeLineScrollChangeListener mListener;

    /** Told when a drag starts, as the second under the pointer changes, and where the drag ends. */
    public interface TimeLineScrollChangeListener extends TimeLineView2.OnTimeLineScrollChangeListener {
    }

    public TimeLineScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Drives that time line; a null listener is told nothing. */
    public void setOnScrollChangeListener(TimeLineView timeLine, TimeLineScrollChangeListener listener) {
        mTimeLine = timeLine;
        mListener = listener;
        // The listener goes to the time line itself, so drag callbacks come from TimeLineView2,
        // not through this class.
        timeLine.setOnTimeLineScrollChangeListener(listener);
    }

    /** Marks the span between two seconds of the day (the start may lie before midnight). */
    public void addTimeSpan(int beginSecond, int endSecond, boolean refresh) {
        // setOnScrollChangeListener must have been called first; before that mTimeLine is null.
        mTimeLine.markInterval(beginSecond, endSecond, refresh);
    }

    public void clearAllTimeSpan() {
        mTimeLine.clearMarker();
    }

    /** Puts that second under the pointer unless the user holds the time line; report also tells the listener. */
    public void jumpToSecond(int second, boolean report) {
        mTimeLine.setPointerPos(second);
        if (report && mListener != null) {
            // The listener gets the second that was asked for, as if a drag had ended there.
            mListener.onTimeFinish(second);
        }
    }
}
