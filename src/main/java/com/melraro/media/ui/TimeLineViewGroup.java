/*
 * Inflates a layout holding a scroll view and a time line view, and wires the scroll view to
 * report scroll changes to the time line. Its public methods all delegate to the scroll view, so
 * they require that layout to have been inflated. That happens only in the two- and three-argument
 * constructors, and only outside the layout editor.
 */
package com.melraro.media.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.melraro.media.R;
import com.melraro.media.widget.TimeLineScrollView;
import com.melraro.media.widget.TimeLineView;

public class TimeLineViewGroup extends FrameLayout {

    private TimeLineScrollView mScrollView;
    private TimeLineView mTimeLine;
    private TimeLineScrollView.TimeLineScrollChangeListener mListener;

    public TimeLineViewGroup(Context context) {
        super(context);
    }

    public TimeLineViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Editor previews skip inflation, which leaves both child fields null.
        if(isInEditMode()){
            return;
        }

        LayoutInflater.from(context).inflate(R.layout.tlv_time_line, this);
        initView();
    }

    public TimeLineViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if(isInEditMode()){
            return;
        }

        LayoutInflater.from(context).inflate(R.layout.tlv_time_line, this);
        initView();
    }

    public TimeLineViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    private void initView() {
        mScrollView = findViewById(R.id.time_line_scroller);
        mTimeLine = findViewById(R.id.time_line);
        // Wires the time line with no outside listener until setOnScrollChangeListener supplies
        // one.
        mScrollView.setOnScrollChangeListener(mTimeLine, null);
    }

    public void addTimeSpan(int s, int e){
        mScrollView.addTimeSpan(s, e, true);
    }

    public void clearAllTimeSpan(){
        mScrollView.clearAllTimeSpan();
    }

    public void setPointerPos(int seek) {
        mScrollView.jumpToSecond(seek, false);
    }

    public void setOnScrollChangeListener(TimeLineScrollView.TimeLineScrollChangeListener listener){
        this.mListener = listener;
        // Re-registers with the time line as well, so supplying a listener keeps the time line
        // connected.
        mScrollView.setOnScrollChangeListener(mTimeLine, listener);
    }
}
