/*
 * A TSTextureView that leaves measuring to TextureView and only works out a drawing size that fits
 * the video inside the view.
 */
package com.melraro.va;

import android.content.Context;
import android.util.AttributeSet;

public class TSTextureViewEx extends TSTextureView {
    public TSTextureViewEx(Context context) {
        super(context);
        passThroughMeasure = true;
    }

    public TSTextureViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        passThroughMeasure = true;
    }

    public TSTextureViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        passThroughMeasure = true;
    }

    /**
     * Unlike the parent, it always stores the size, with no 576-line change, relayout or attacher
     * update.
     */
    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;

        initDrawingSize();
    }

    @Override
    protected void initDrawingSize() {
        // E.g. an 800-wide view and 1280x720 video give drawing 800x450; in mode 1, a 600-high
        // view gives 1066x600; mode 2 leaves the size unchanged.
        if (mScaleMode == 0) {
            int w = getWidth();
            int h = getHeight();
            mDrawingWidth = Math.min(mVideoWidth, w);
            mDrawingHeight = (int) ((mVideoHeight / (mVideoWidth * 1.0f)) * mDrawingWidth);
        } else if (mScaleMode == 1) {
            int w = getWidth();
            int h = getHeight();
            mDrawingHeight = Math.min(mVideoHeight, h);
            mDrawingWidth = (int) ((mVideoWidth / (mVideoHeight * 1.0f)) * mDrawingHeight);
        }
    }
}
