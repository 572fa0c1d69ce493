package com.melraro.media.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The day's time line inside a TimeLineScrollView: the 24-hour ruler of TimeLineView2, which scrolls
 * itself under its centre pointer.
 */
public class TimeLineView extends TimeLineView2 {

    /**
     * There is only the constructor that takes attributes, so this view is created from a layout.
     */
    public TimeLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
