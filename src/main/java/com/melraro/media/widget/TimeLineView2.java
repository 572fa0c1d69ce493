/*
 * Draws a horizontally scrollable 24-hour time ruler with hour labels, coloured interval markers
 * and a fixed red pointer at the view's centre, and reports the second under that pointer. Every
 * position derives from mRulerLeftPixel, the x of second 0, together with mPixelPerHour and
 * mSecondsPerPixel, which the level and scaler set. Touches go from onTouchEvent to a gesture
 * listener that pans, flings through an OverScroller advanced in computeScroll, zooms on double
 * tap, or drags the two selection handles. A listener hears onTimeBegin on touch down,
 * onTimeChanged while the ruler moves and onTimeFinish when the movement ends.
 */
package com.melraro.media.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.EdgeEffectCompat;

import com.melraro.media.R;
import com.melraro.media.bean.TimePerHourLevel;

import java.util.ArrayList;

public class TimeLineView2 extends View {
    private static final String TAG = "TimeLineView2";
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The pointer sits at getWidth()/2, so the second shown is (width/2 - this) *
     * mSecondsPerPixel; panning and flinging keep this between width/2 minus 24 hours of pixels
     * and width/2.
     */
    private int mRulerLeftPixel = 0;// ruler left x
    /**
     * Set from mPixelPerHour in initRulerUnit; it stays zero only until the constructor has run
     * that method.
     */
    private float mSecondsPerPixel = 0;
    /**
     * -1 means no selection has been placed yet; setSelectionTimeInterEnable fills both ends, and
     * onDraw skips the selection unless the end is past the begin.
     */
    private long mSelectionBeginSecond = -1;
    private long mSelectionEndSecond = -1;

    private boolean mSelectionTimeIntervalEnable = false;

    private final GestureDetectorCompat mGestureDetector;
    private final OverScroller mScroller;
    private final int mRulerHeight;//ruler height
    private Bitmap mSelectionLeftBmp;
    private Bitmap mSelectionRightBmp;
    private float mTextHeight;
    /**
     * Set in onDown by hit-testing the handles and cleared on ACTION_UP; while either is set,
     * scrolling moves a handle instead of the ruler and flings are ignored.
     */
    private boolean mDragingLeftSelector;
    private boolean mDragingRightSelector;

    public TimeLineView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setColor(Color.GRAY);
        // Text size of 10 dp rounded to whole pixels; the text height below feeds the handle
        // bitmap size, so both must be set before initData runs.
        mPaint.setTextSize((int) (getResources().getDisplayMetrics().density * 10 + 0.5));
        mTextHeight = mPaint.getFontMetrics().descent - mPaint.getFontMetrics().ascent;
        // A 60 dp band at the bottom of the view holds the ruler; labels and handle tops sit above
        // it.
        mRulerHeight = (int) (getResources().getDisplayMetrics().density * 60 + 0.5);
        mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMarkerPaint.setStyle(Paint.Style.FILL);
        // Copies mPaint, including its text size, then turns white for the tick lines.
        mTimeSplitPaint = new Paint(mPaint);
        mTimeSplitPaint.setColor(Color.WHITE);
        initData();
        mEdgeEffectLeft = new EdgeEffectCompat(context);
        mEdgeEffectTop = new EdgeEffectCompat(context);
        mEdgeEffectRight = new EdgeEffectCompat(context);
        mEdgeEffectBottom = new EdgeEffectCompat(context);
        mScroller = new OverScroller(context);
        mGestureDetector = new GestureDetectorCompat(context, mGestureListener);
        setClickable(true);
    }

    /**
     * Centres the given second under the pointer, e.g. width 1080 and 15 s per pixel put second
     * 3600 at left 540 - 240 = 300; it is ignored while the view is pressed or flinging, so a
     * gesture in progress is not overridden.
     */
    public void setPointerPos(int second) {
        if (!isPressed() && !mFling) {
            mRulerLeftPixel = (int) (getWidth() * 0.5 - second / mSecondsPerPixel);
            invalidate();
        }
    }

    public int getSecond() {
        // Inverse of setPointerPos rounded to the nearest second: with 15 s per pixel and left 300
        // on a 1080-wide view it gives (540 - 300) * 15 = 3600.
        return (int) ((getWidth() * 0.5 - mRulerLeftPixel) * mSecondsPerPixel + 0.5);
    }

    private void releaseEdgeEffects() {
        // Clearing the active flags lets computeScroll absorb a new fling velocity into a glow
        // again.
        mEdgeEffectBottomActive
                = mEdgeEffectRightActive
                = mEdgeEffectTopActive
                = mEdgeEffectLeftActive
                = false;
        mEdgeEffectLeft.onRelease();
        mEdgeEffectTop.onRelease();
        mEdgeEffectRight.onRelease();
        mEdgeEffectBottom.onRelease();
    }

    private void initData() {
        initRulerUnit();
        // Both handles are scaled to span the label row plus the ruler, keeping their aspect
        // ratio.
        int height = (int) (mRulerHeight + mTextHeight);
        Bitmap bmp = mSelectionLeftBmp = BitmapFactory.decodeResource(getResources(), R.drawable.time_selection_right);
        bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth() * height / bmp.getHeight(), height, false);
        mSelectionLeftBmp = bmp;

        bmp = mSelectionRightBmp = BitmapFactory.decodeResource(getResources(), R.drawable.time_selection_left);
        bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth() * height / bmp.getHeight(), height, false);
        mSelectionRightBmp = bmp;
    }

    private void initRulerUnit() {
        //a hour space
        int hourSpace = 120;
        // Only MAX widens the hour; every other level keeps 120 dp per hour.
        switch (mTimePerHourLevel) {
            case MAX:
                hourSpace = 6000;
                break;
        }
        // Example: density 2, a level other than MAX and scaler 1 give 240 px per hour and 3600 /
        // 240 = 15 s per pixel; scaler 8 gives 1920 px and 1.875 s.
        mPixelPerHour = (int) (getResources().getDisplayMetrics().density * hourSpace * mScaler + 0.5);
        mSecondsPerPixel = 3600f / mPixelPerHour;
    }

    public TimeLineView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeLineView2(Context context) {
        this(context, null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Zero is taken as not yet positioned, so the first layout puts second 0 under the centre
        // pointer; later layouts leave a nonzero offset alone.
        if (mRulerLeftPixel == 0) {
            mRulerLeftPixel = (int) ((right - left) * 0.5 + 0.5);
        }
    }

    public void setOnTimeLineScrollChangeListener(OnTimeLineScrollChangeListener l) {
        mScrollChangeListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The pressed state makes setPointerPos ignore outside updates until the finger lifts.
        if (event.getAction() == (MotionEvent.ACTION_DOWN)) {
            setPressed(true);
        }
        // The base class only sees events the gesture detector reports as unhandled.
        boolean b = mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
        if (event.getAction() == (MotionEvent.ACTION_UP)) {
            // The detector has already run onFling for this lift, so a fling that just started
            // reports its own finish from computeScroll when the scroller stops.
            if (!mFling) {
                if (mScrollChangeListener != null) {
                    mScrollChangeListener.onTimeFinish(getSecond());
                }
            }
            mDragingRightSelector = mDragingLeftSelector = false;
            setPressed(false);
        }
        return b;
    }

    private boolean mFling;
    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            releaseEdgeEffects();
            mScroller.forceFinished(true);
            ViewCompat.postInvalidateOnAnimation(TimeLineView2.this);
            mDragingLeftSelector = hitTestSelectionLeft(e.getX(), e.getY());
            mDragingRightSelector = hitTestSelectionRight(e.getX(), e.getY());
            if (mScrollChangeListener != null) {
                mScrollChangeListener.onTimeBegin();
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // The second under the pointer is read before the zoom step and restored after it,
            // while the scaler cycles 1, 2, 4, 8 and back to 1.
            int second = getSecond();
            if (mScaler == 8) {
                mScaler = 1;
            } else {
                mScaler *= 2;
            }
            initRulerUnit();
            mRulerLeftPixel = (int) (getWidth() * 0.5 - second / mSecondsPerPixel);
            invalidate();
            return true;
        }


        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // While a handle is held, the finger's second is taken from its x, and the handle
            // moves only if the finger is still inside that handle's enlarged hit area and at
            // least 300 s remain between the two ends; otherwise the step is dropped without a
            // redraw.
            if (mDragingLeftSelector || mDragingRightSelector) {
                if (mDragingLeftSelector) {
                    if (hitTestSelectionLeft(e2.getX(), e2.getY())) {
                        // Example: 15 s per pixel, left 300 and finger x 500 give 3000 s, which is
                        // accepted only if the end is past 3300 s.
                        float selectionLeft = mSecondsPerPixel * (e2.getX() - mRulerLeftPixel);
                        Log.d(TAG, String.format("selectionLeft:%.1f, mSelectionEndSecond:%d", selectionLeft, mSelectionEndSecond));
                        if (selectionLeft < mSelectionEndSecond - 300) {
                            Log.d(TAG, String.format("mSelectionBeginSecond move to :%.1f", selectionLeft));
                            mSelectionBeginSecond = (long) (selectionLeft + 0.5f);
                        } else {
                            return true;
                        }
                    }
                }
                if (mDragingRightSelector) {
                    if (hitTestSelectionRight(e2.getX(), e2.getY())) {
                        float right = mSecondsPerPixel * (e2.getX() - mRulerLeftPixel);
                        if (right > mSelectionBeginSecond + 300) {
                            mSelectionEndSecond = (long) (right + 0.5f);
                        } else {
                            return true;
                        }
                    }
                }
            } else {
                // distanceX is the finger's travel reversed, so subtracting it moves the ruler
                // with the finger; the compound assignment's int cast drops the fraction.
                mRulerLeftPixel -= distanceX;
                // At this bound second 0 is under the pointer, and at the other bound second 86400
                // is, so the pointer never leaves the day; hitting either bound pulls a glow by
                // the share of the view width moved.
                if (mRulerLeftPixel >= getWidth() / 2) {
                    mRulerLeftPixel = getWidth() / 2;
                    mEdgeEffectRight.onPull(Math.abs(distanceX / getWidth()));
                    mEdgeEffectRightActive = true;
                } else if (mRulerLeftPixel <= getWidth() / 2 - mPixelPerHour * 24) {
                    mRulerLeftPixel = getWidth() / 2 - mPixelPerHour * 24;
                    mEdgeEffectLeft.onPull(Math.abs(distanceX / getWidth()));
                    mEdgeEffectLeftActive = true;
                }
                // Panning reports the new second on each scroll step; handle drags do not.
                if (mScrollChangeListener != null) {
                    mScrollChangeListener.onTimeChanged(getSecond());
                }
            }
            ViewCompat.postInvalidateOnAnimation(TimeLineView2.this);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!mDragingLeftSelector && !mDragingRightSelector) {
                fling((int) velocityX);
            }
            return true;
        }
    };
    private int mPixelPerHour;

    /**
     * Starts a horizontal fling with the same bounds as panning and y fixed at 0; mFling makes
     * setPointerPos and the lift handler hold off until computeScroll sees the scroller finish.
     */
    private void fling(int velocityX) {
        releaseEdgeEffects();
        mScroller.forceFinished(true);
        mScroller.fling(mRulerLeftPixel,
                0, velocityX, 0, getWidth() / 2 - mPixelPerHour * 24, getWidth() / 2, 0, 0, 0, 0);
        Log.i(TAG, String.format("fling : %d,%d", mRulerLeftPixel, velocityX));
        ViewCompat.postInvalidateOnAnimation(this);
        mFling = true;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Each fling frame copies the scroller's x into the ruler offset, reports the new second
        // and asks for another frame.
        if (mScroller.computeScrollOffset()) {
            final int x = mScroller.getCurrX();
            //mScroller caculate by velocity, we adjust when reach end.
            boolean b = mRulerLeftPixel < getWidth() / 2 && mRulerLeftPixel > getWidth() / 2 - mPixelPerHour * 24;
            // With b set, a negative new x feeds the scroller's current speed to the left glow,
            // and an x past 24 hours of pixels less the width feeds the right glow, each only once
            // until releaseEdgeEffects clears its flag.
            if (b
                    && x < 0 && mEdgeEffectLeft.isFinished() && !mEdgeEffectLeftActive) {
                int velocity = (int) mScroller.getCurrVelocity();
                mEdgeEffectLeft.onAbsorb(velocity);
                mEdgeEffectLeftActive = true;
            } else if (b
                    && x > mPixelPerHour * 24 - getWidth() && mEdgeEffectRight.isFinished() && !mEdgeEffectRightActive) {

                int velocity = (int) mScroller.getCurrVelocity();
                mEdgeEffectRight.onAbsorb(velocity);
                mEdgeEffectRightActive = true;
            }
            mRulerLeftPixel = x;
            if (mScrollChangeListener != null) {
                mScrollChangeListener.onTimeChanged(getSecond());
            }
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            // This branch also runs on frames with no fling, so mFling limits the finish report to
            // one call per fling.
            if (mFling && mScrollChangeListener != null) {
                mScrollChangeListener.onTimeFinish(getSecond());
            }
            mFling = false;
        }
    }


    private boolean mEdgeEffectLeftActive;
    private boolean mEdgeEffectTopActive;
    private boolean mEdgeEffectRightActive;
    private boolean mEdgeEffectBottomActive;
    private EdgeEffectCompat mEdgeEffectLeft;
    private EdgeEffectCompat mEdgeEffectTop;
    private EdgeEffectCompat mEdgeEffectRight;
    private EdgeEffectCompat mEdgeEffectBottom;

    private Paint mMarkerPaint;
    /**
     * MAX widens each hour in initRulerUnit; setTimeHourIntervalLevel is the way to change it so
     * the scale is recomputed.
     */
    private TimePerHourLevel mTimePerHourLevel = TimePerHourLevel.MIN;
    /**
     * Zoom factor multiplied into the hour width; onDoubleTap cycles it.
     */
    private int mScaler = 1;
    Paint mTimeSplitPaint;


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.GRAY);
        final int outRectTextTop = getHeight() - mRulerHeight;
        // Outline of the whole day, from second 0 to 24 hours of pixels to its right.
        canvas.drawRect(mRulerLeftPixel, outRectTextTop, mRulerLeftPixel + mPixelPerHour * 24, getHeight(), mPaint);
        if (mMarkers != null) {
            for (TimeLineMarker marker : mMarkers) {
                mMarkerPaint.setColor(marker.mColor);
                // Seconds map to pixels in int arithmetic, truncating; e.g. 5400 s at 240 px per
                // hour lands 360 px right of the ruler start.
                canvas.drawRect(mRulerLeftPixel + marker.mBeginSecond * mPixelPerHour / 3600, outRectTextTop
                        , mRulerLeftPixel + marker.mEndSecond * mPixelPerHour / 3600, getHeight()
                        , mMarkerPaint);
            }
        }

        // The baseline is placed so the text's descent ends at the ruler's top edge.
        final int textBase = (int) (outRectTextTop - mPaint.getFontMetrics().descent - 0.5f);

        // Full-hour ticks are 10 dp long, and half-hour ticks are half that.
        int px = (int) (getResources().getDisplayMetrics().density * 5 + 0.5);
        px *= 2;
        String test = String.format("%02d:%02d", 1, 0);
        // Every label has the same length as this sample, so one widths array serves the whole
        // loop.
        float[] widths = new float[test.length()];
        // 25 iterations label 00:00 through 24:00 so both ends of the day are marked; each
        // half-hour tick sits halfway back toward the previous hour, hence none on the first pass.
        for (int i = 0; i < 25; i++) {

            float tableX = (mRulerLeftPixel + mPixelPerHour * i);
            canvas.drawLine(tableX, outRectTextTop, tableX, outRectTextTop + px, mTimeSplitPaint);
            if (i > 0) {
                canvas.drawLine(tableX - mPixelPerHour / 2, outRectTextTop, tableX - mPixelPerHour / 2, outRectTextTop + px / 2, mTimeSplitPaint);
            }
            String text = String.format("%02d:%02d", i, 0);
            mPaint.getTextWidths(text, widths);
            float width = 0;
            for (float w : widths) {
                width += w;
            }
            canvas.drawText(text, tableX - width / 2, textBase, mPaint);
        }
        mPaint.setColor(Color.RED);
        mPaint.setStyle(Paint.Style.FILL);
        int width = (int) (getResources().getDisplayMetrics().density * 1);
        // The pointer is a 1 dp red bar centred horizontally, running from the label baseline to
        // the bottom.
        canvas.drawRect((getWidth() - width) / 2, textBase, (getWidth() + width) / 2, getHeight(), mPaint);

        if (mSelectionTimeIntervalEnable) {
            if (mSelectionBeginSecond != -1 && mSelectionEndSecond > mSelectionBeginSecond) {
                // Each handle bitmap is centred on its second, with its top one text height above
                // the ruler so it covers labels and ruler.
                float x = (float) (mSelectionBeginSecond * mPixelPerHour / 3600 - mSelectionLeftBmp.getWidth() * 0.5) + mRulerLeftPixel;
                float y = outRectTextTop - mTextHeight;
                canvas.drawBitmap(mSelectionLeftBmp, x, y, mPaint);
                x = (float) (mSelectionEndSecond * mPixelPerHour / 3600 - mSelectionRightBmp.getWidth() * 0.5) + mRulerLeftPixel;
                canvas.drawBitmap(mSelectionRightBmp, x, y, mPaint);
                // Translucent fill between the two selected seconds, over the ruler band only.
                mPaint.setColor(Color.parseColor("#66f26a24"));
                canvas.drawRect(mSelectionBeginSecond * mPixelPerHour / 3600 + mRulerLeftPixel, outRectTextTop
                        , mSelectionEndSecond * mPixelPerHour / 3600 + mRulerLeftPixel, getHeight()
                        , mPaint);
            }
        }
    }


    /**
     * Appends a marker in seconds from the ruler start with a fixed colour; no ordering, overlap
     * or begin-before-end check is made, the list is created on first use, and the redraw in
     * finally runs only when refresh is set, so callers can batch adds.
     */
    public void markInterval(int beginSecond, int endSecond, boolean refresh) {
        if (mMarkers == null)
            mMarkers = new ArrayList<>();
        try {
            TimeLineMarker marker = new TimeLineMarker();
            marker.mBeginSecond = beginSecond;
            marker.mEndSecond = endSecond;
            marker.mColor = 0xff12b0f9;
            mMarkers.add(marker);
        } finally {
            if (refresh) {
                invalidate();
            }
        }
    }

    /**
     * Drops the list entirely so onDraw and setSelectionTimeInterEnable see null; the selection
     * seconds are left as they are.
     */
    public void clearMarker() {
        if (mMarkers != null) {
            mMarkers.clear();
            mMarkers = null;
            invalidate();
        }
    }

    /**
     * Returns false and changes nothing when enabling without markers; disabling always succeeds
     * and keeps the selection seconds for getSelectionLeft and getSelectionRight.
     */
    public boolean setSelectionTimeInterEnable(boolean enable) {
        if (enable && (mMarkers == null || mMarkers.isEmpty())) {
            return false;
        }
        if (enable) {
            // The first marker in insertion order that is at least partly on screen decides the
            // selection.
            for (TimeLineMarker marker : mMarkers) {
                if (marker.mBeginSecond * mPixelPerHour / 3600 + mRulerLeftPixel > getWidth()
                        || marker.mEndSecond * mPixelPerHour / 3600 + mRulerLeftPixel < 0) {
                    continue;
                }
                int second = getSecond();
                // With the pointer inside the marker, a 300 s selection starts 150 s before the
                // pointer but never before the marker start: marker 3600 to 7200 with pointer 5000
                // gives 4850 to 5150, and pointer 3650 gives 3600 to 3900.
                if (second >= marker.mBeginSecond && second < marker.mEndSecond) {
                    second -= 150;
                    mSelectionBeginSecond = Math.max(second, marker.mBeginSecond);

                    mSelectionEndSecond = mSelectionBeginSecond + 300;

                } else {
                    // With the pointer outside the marker, the selection starts at the marker's
                    // beginning.
                    mSelectionBeginSecond = marker.mBeginSecond;
                    mSelectionEndSecond = mSelectionBeginSecond + 300;
                }
                break;
            }
            // Nothing resets the selection to -1, so this fallback applies only if no selection
            // was ever set and no marker is on screen; it picks the first marker and scrolls its
            // start under the pointer.
            if (mSelectionBeginSecond == -1) {
                TimeLineMarker marker = mMarkers.get(0);
                mSelectionBeginSecond = marker.mBeginSecond;
                mSelectionEndSecond = mSelectionBeginSecond + 300;
                mRulerLeftPixel = (int) (getWidth() * 0.5 - marker.mBeginSecond * mPixelPerHour / 3600);
            }
        }
        mSelectionTimeIntervalEnable = enable;
        invalidate();
        return true;
    }

    public long getSelectionLeft() {
        return mSelectionBeginSecond;
    }

    public long getSelectionRight() {
        return mSelectionEndSecond;
    }

    /**
     * Tests against the left handle's drawn rectangle, grown by 25 dp on each side horizontally
     * and 10 dp vertically, since negative insets enlarge a RectF; it is always false while the
     * selection is disabled.
     */
    private boolean hitTestSelectionLeft(float x, float y) {
        if (!mSelectionTimeIntervalEnable) {
            return false;
        }
        float selectionX = (float) (mSelectionBeginSecond * mPixelPerHour / 3600 - mSelectionLeftBmp.getWidth() * 0.5) + mRulerLeftPixel;
        float selectionY = getHeight() - mRulerHeight - mTextHeight;

        RectF rect = new RectF(selectionX, selectionY, selectionX + mSelectionLeftBmp.getWidth(), selectionY + mSelectionLeftBmp.getHeight());
        rect.inset(-25 * getResources().getDisplayMetrics().density, -10 * getResources().getDisplayMetrics().density);
        if (rect.contains(x, y)) {
            return true;
        }
        return false;
    }

    /**
     * Same test as the left one, applied to the end handle.
     */
    private boolean hitTestSelectionRight(float x, float y) {
        if (!mSelectionTimeIntervalEnable) {
            return false;
        }
        float selectionX = (float) (mSelectionEndSecond * mPixelPerHour / 3600 - mSelectionRightBmp.getWidth() * 0.5) + mRulerLeftPixel;
        float selectionY = getHeight() - mRulerHeight - mTextHeight;

        RectF rect = new RectF(selectionX, selectionY, selectionX + mSelectionRightBmp.getWidth(), selectionY + mSelectionRightBmp.getHeight());
        rect.inset(-25 * getResources().getDisplayMetrics().density, -10 * getResources().getDisplayMetrics().density);
        if (rect.contains(x, y)) {
            return true;
        }
        return false;
    }

    private ArrayList<TimeLineMarker> mMarkers;

    /**
     * An interval in seconds from the ruler start, with an ARGB fill colour.
     */
    class TimeLineMarker {
        int mBeginSecond;
        int mEndSecond;
        int mColor;
    }

    OnTimeLineScrollChangeListener mScrollChangeListener;

    /**
     * onTimeBegin fires on every touch down and onTimeChanged on each pan step and fling frame;
     * onTimeFinish gets the pointer second when a lift ends a gesture without a fling, or when a
     * fling stops.
     */
    public interface OnTimeLineScrollChangeListener {

        void onTimeBegin();

        void onTimeChanged(int second);

        void onTimeFinish(int postOffset);
    }

    /**
     * Recomputes the scale and reloads the handles but keeps mRulerLeftPixel, so the second under
     * the pointer changes with the new scale unless the caller repositions it.
     */
    public void setTimeHourIntervalLevel(TimePerHourLevel level) {
        mTimePerHourLevel = level;
        initData();
        invalidate();
    }

}
