/*
 * Draws a horizontal time ruler, either 24 hours with hourly ticks or one hour with minute ticks,
 * plus coloured interval bars above the axis. onMeasure picks pixels per unit and makes the view
 * one screen width wider than the scale, which leaves half a screen of padding on each side.
 * onLayout caches the axis endpoints that onDraw reads, so drawing depends on a prior layout.
 * markInterval turns seconds relative to mOffsetSecond into pixel spans, using the
 * seconds-per-pixel from the last measure. Markers keep those pixels and are not recomputed when
 * the mode or offset changes.
 */
package com.melraro.va.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class TimeLineView extends View {
    /**
     * Begin and end are pixel distances from the axis start, not view coordinates.
     */
    class TimeLineMarker{
        int mBegin;
        int mEnd;
        int mColor;
    }
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Axis segment as x0, y0, x1, y1 in the form drawLines expects.
     */
    private float[] mPoints;

    private boolean mShowOneHour = false;
    /**
     * Pixels per hour in 24-hour mode, or pixels per minute in one-hour mode.
     */
    private int mLengthPerUnit;
    private float mSecondsPerPixel = 0;
    /**
     * Second shown at the axis start; it is used only for marker clipping and getEndSecond, while
     * the labels always start at zero.
     */
    private int mOffsetSecond = 0;

    private float mTextHeight;
    private ArrayList<TimeLineMarker> mMarkers ;
    private Paint mMarkerPaint;

    public void setShowOneHour(boolean mShowOneHour) {
        this.mShowOneHour = mShowOneHour;
        // Layout is requested because the mode changes both the measured width and the scale.
        this.requestLayout();
        this.invalidate();
    }

    public TimeLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setColor(Color.GRAY);
        mPaint.setTextSize((int) (10 * getResources().getDisplayMetrics().density + 0.5f));
        // The full text height is used to place labels below the axis.
        mTextHeight = mPaint.getFontMetrics().descent-mPaint.getFontMetrics().ascent;

        mMarkerPaint =new Paint(Paint.ANTI_ALIAS_FLAG);
        mMarkerPaint.setStyle(Paint.Style.FILL);
    }

    public TimeLineView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public TimeLineView(Context context) {
        this(context,null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width;
        // At density 2, one-hour mode gives 48 px per minute, a width of screen plus 2880 and 1.25
        // s per pixel; 24-hour mode gives 120 px per hour, screen plus 2880 and 30 s per pixel.
        if( mShowOneHour ){
            mLengthPerUnit = (int) (24 * getResources().getDisplayMetrics().density + 0.5f);
            width = getResources().getDisplayMetrics().widthPixels+mLengthPerUnit*60;
            mSecondsPerPixel=60f/mLengthPerUnit;
        }else{
            mLengthPerUnit = (int) (60 * getResources().getDisplayMetrics().density + 0.5f);
            width = getResources().getDisplayMetrics().widthPixels+mLengthPerUnit*24;
            mSecondsPerPixel=3600f/mLengthPerUnit;
        }

        // The height measured by the base class is kept, and only the width is replaced.
        setMeasuredDimension(width , getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Horizontal axis line through the vertical middle of the view
        int leftOffset = getLeftOffset();
        // With a 1080 px screen and a 3960 px width, the axis runs from 540 to 3420, which is 2880
        // px, the length of the scale.
        mPoints = new float[]{
                leftOffset,(bottom-top)/2,
                (right-left)-leftOffset,(bottom-top)/2
        };
    }

    public void setOffsetSecond(int offsetSecond) {
        this.mOffsetSecond = offsetSecond;
    }

    public int getOffsetSecond() {
        return mOffsetSecond;
    }

    public long getEndSecond(){
        return mOffsetSecond+(mShowOneHour?60*60:60*60*24);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawLines(mPoints,mPaint);
        float base = mPoints[0];
        float y= mPoints[1]+mTextHeight;
        // Tick length and label spacing are 2 dp.
        int delta = (int) (2 * getResources().getDisplayMetrics().density + 0.5f);
        int base1 = (int) (y+delta*1.5+0.5);
        // Every label is five characters, so a sample string sizes the width array once.
        String test = String.format("%02d:%02d",1,0);
        int count = test.length();
        float[]widths=new float[count];

        if( !mShowOneHour ) {
            // 25 ticks cover 00:00 through 24:00 inclusive, and each label is centred on its tick
            // by summing its character widths.
            for (int i = 0; i < 25; i++) {
                float x = base + i * mLengthPerUnit;
                canvas.drawLine(x, mPoints[1], x, mPoints[1] + delta, mPaint);
                String s = String.format("%02d:%02d", i, 0);
                mPaint.getTextWidths(s, widths);
                float width = 0;
                for (int c = 0; c < count; c++) {
                    width += widths[c];
                }
                canvas.drawText(s, x - width / 2, base1, mPaint);
            }
        }else{
            // 61 ticks, one per minute, with labels only every fifth minute, printed as the minute
            // followed by ":00".
            for (int i = 0; i < 61; i++) {
                float x = base + i * mLengthPerUnit;
                canvas.drawLine(x, mPoints[1], x, mPoints[1] + delta, mPaint);
                if(( i % 5 )==0){
                    String s = String.format("%02d:%02d", i, 0);
                    mPaint.getTextWidths(s, widths);
                    float width = 0;
                    for (int c = 0; c < count; c++) {
                        width += widths[c];
                    }
                    canvas.drawText(s, x - width / 2, base1, mPaint);
                }
            }
        }

        if( mMarkers!=null ){
            int dp = (int) (20 * getResources().getDisplayMetrics().density + 0.5f);
            for( TimeLineMarker marker:mMarkers){
                mMarkerPaint.setColor(marker.mColor);
                // The left offset converts marker pixels into view coordinates, and each bar is 20
                // dp tall and ends one pixel above the axis.
                canvas.drawRect(getLeftOffset()+marker.mBegin,mPoints[1]-dp,getLeftOffset()+marker.mEnd,mPoints[1]-1,mMarkerPaint);
            }
        }
    }

    public float getSecondsPerPixel(){
        return mSecondsPerPixel;
    }

    public float getLengthPerSecond(){
        // Reciprocal of getSecondsPerPixel, for example 120 / 3600 px per second in 24-hour mode.
        return mShowOneHour ? mLengthPerUnit*1f/60 :mLengthPerUnit*1f/3600;
    }

    public int getLeftOffset(){
        // Half the screen width, rounded; the right offset is the same value.
        return (int) (getResources().getDisplayMetrics().widthPixels * 0.5 + 0.5);
    }

    public int getRightOffset(){
        return (int) (getResources().getDisplayMetrics().widthPixels * 0.5 + 0.5);
    }

    /**
     * Clips the interval to the visible window and stores it as pixels. In 24-hour mode at 30 s
     * per pixel with offset 0, start 3600 and duration 1800 give a bar from 120 to 180 px.
     */
    public void markInterval(int startAtSecond, int durationSecond, int color, boolean refresh) {
        if( mMarkers == null ){
            mMarkers = new ArrayList<>();
        }
        try {
            int secondsPerScreen = mShowOneHour ? 60 * 60 : 60 * 60 * 24;
            // 直接跳过
            if (startAtSecond >= getOffsetSecond() + secondsPerScreen) {
                return;
            }
            if (startAtSecond + durationSecond <= getOffsetSecond())
                return;

            int begin = startAtSecond < getOffsetSecond() ? getOffsetSecond() : startAtSecond;
            int end = startAtSecond + durationSecond <= getOffsetSecond() + secondsPerScreen ? startAtSecond + durationSecond : getOffsetSecond() + secondsPerScreen;

            begin -= getOffsetSecond();
            end -= getOffsetSecond();
            TimeLineMarker timeLineMarker = new TimeLineMarker();
            timeLineMarker.mBegin = (int) (begin / getSecondsPerPixel() + 0.5f);
            timeLineMarker.mEnd = (int) (end / getSecondsPerPixel() + 0.5f);
            timeLineMarker.mColor = color;
            mMarkers.add(timeLineMarker);
        }finally {
            if (refresh) {
                invalidate();
            }
        }
    }

    public void clearMarker(boolean refresh) {
        if( mMarkers !=null ) {
            mMarkers.clear();
            // Dropping the list means the next markInterval allocates a new one, and refresh has
            // no effect when no list existed.
            mMarkers = null;
            if (refresh) {
                invalidate();
            }
        }
    }
}
