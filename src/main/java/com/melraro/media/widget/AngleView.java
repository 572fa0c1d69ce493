package com.melraro.media.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows which part of a zoomed picture is in view: a track with a marker that moves from the left
 * end (-100) through the middle (0) to the right end (100).
 */
public class AngleView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mProgress;

    public AngleView(Context context) {
        this(context, null);
    }

    public AngleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrentProgress(int progress) {
        // Values outside -100..100 pin the marker to an end.
        mProgress = Math.max(-100, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight(), w = getWidth();
        mPaint.setColor(0x80FFFFFF);
        canvas.drawRect(0, h / 3, w, 2 * h / 3, mPaint);
        mPaint.setColor(Color.WHITE);
        // The centre runs from h/2 to w - h/2 so the circle stays inside: with w 300 and h 20,
        // progress 100 puts it at 290.
        float x = w / 2 + mProgress * (w - h) / 200;
        canvas.drawCircle(x, h / 2, h / 2, mPaint);
    }
}
