/*
 * Keeps one Matrix as the picture's transform. Pinches, scrolls and double taps post scales or
 * translations to it, and each change passes through apply. apply pulls the picture back to cover
 * the view, sets the matrix on a TextureView and reports the new display rect. The constructor
 * installs the built-in double-tap zoom and takes over the view's touch listener; cleanup gives
 * the listener up and resets the transform.
 */
package com.melraro.media.widget.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;

/**
 * Pinch-to-zoom and pan on a video view: two fingers scale the picture (1 to the maximum scale),
 * one finger moves it within its bounds, a double tap zooms in or back out. The transform is set on
 * the TextureView. Taps are reported as photo taps (inside the picture, as fractions of its size)
 * and view taps (in view pixels).
 */
public class PhotoViewAttacher implements View.OnTouchListener {

    public interface OnMatrixChangedListener {
        void onMatrixChanged(RectF rect);
    }

    public interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);
    }

    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }

    private final View mView;
    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    /**
     * With the default of 3, a double tap zooms to 1.5.
     */
    private float mMaxScale = 3;
    private OnMatrixChangedListener mMatrixChangedListener;
    private OnPhotoTapListener mPhotoTapListener;
    private OnViewTapListener mViewTapListener;

    public PhotoViewAttacher(View view) {
        mView = view;
        mScaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the factor so the resulting scale stays between 1 and mMaxScale, e.g. at
                // scale 2.5 with maximum 3, a factor of 1.5 is cut to 1.2, which lands on 3.
                float scale = Math.max(1 / getScale(), Math.min(mMaxScale / getScale(), detector.getScaleFactor()));
                mMatrix.postScale(scale, scale, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // The scroll distances are the previous position minus the current one, so they
                // are negated to move the picture with the finger.
                mMatrix.postTranslate(-dx, -dy);
                apply();
                return true;
            }
        });
        setOnDoubleTapListener(null);
        view.setOnTouchListener(this);
    }

    /**
     * Reads the X scale only; every scale posted here uses the same factor for both axes.
     */
    private float getScale() {
        float[] values = new float[9];
        mMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Where the picture lies in the view now. */
    private RectF getDisplayRect() {
        // Untransformed, the picture fills the view exactly, so mapping the view bounds through
        // the matrix gives the picture's rect.
        RectF rect = new RectF(0, 0, mView.getWidth(), mView.getHeight());
        mMatrix.mapRect(rect);
        return rect;
    }

    /** Keeps the picture covering the view, then shows it and reports where it lies. */
    private void apply() {
        RectF rect = getDisplayRect();
        // An edge pulled inside the view is pushed back out, e.g. in a 1000-pixel-wide view a rect
        // spanning 100 to 2100 gets dx = -100.
        float dx = rect.left > 0 ? -rect.left : rect.right < mView.getWidth() ? mView.getWidth() - rect.right : 0;
        float dy = rect.top > 0 ? -rect.top : rect.bottom < mView.getHeight() ? mView.getHeight() - rect.bottom : 0;
        mMatrix.postTranslate(dx, dy);
        if (mView instanceof TextureView) {
            ((TextureView) mView).setTransform(mMatrix);
        }
        mView.invalidate();
        if (mMatrixChangedListener != null) {
            // The rect is recomputed so listeners see the position after the correction.
            mMatrixChangedListener.onMatrixChanged(getDisplayRect());
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The scale detector sees every event so it can track both pointers; panning is skipped
        // while a pinch runs, and every event is consumed.
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        return true;
    }

    /** Puts the picture back at scale 1, as after the video size changed. */
    public void update() {
        // The identity matrix means scale 1 with no offset.
        mMatrix.reset();
        apply();
    }

    public void cleanup() {
        mView.setOnTouchListener(null);
        mMatrix.reset();
        if (mView instanceof TextureView) {
            ((TextureView) mView).setTransform(mMatrix);
        }
    }

    public void setMaximumScale(float maxScale) {
        mMaxScale = maxScale;
    }

    public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
        mMatrixChangedListener = listener;
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        mPhotoTapListener = listener;
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        mViewTapListener = listener;
    }

    /** Replaces the double-tap zoom; null restores it. Single taps still reach the tap listeners. */
    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        final GestureDetector.OnDoubleTapListener doubleTap = listener;
        mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                RectF rect = getDisplayRect();
                if (mPhotoTapListener != null && rect.contains(e.getX(), e.getY())) {
                    // Reports the tap as fractions of the picture, e.g. rect.left 0, width 2000,
                    // tap x 500 gives 0.25.
                    mPhotoTapListener.onPhotoTap(mView, (e.getX() - rect.left) / rect.width(), (e.getY() - rect.top) / rect.height());
                } else if (mViewTapListener != null) {
                    mViewTapListener.onViewTap(mView, e.getX(), e.getY());
                }
                // A supplied listener still sees single taps, after the built-in tap reporting.
                return doubleTap != null && doubleTap.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (doubleTap != null) {
                    return doubleTap.onDoubleTap(e);
                }
                // Below half the maximum the picture zooms to half the maximum; otherwise it
                // returns to 1. With maximum 3, a tap at scale 1 gives factor 1.5, and a second
                // tap at 1.5 gives 1/1.5.
                float scale = getScale() < mMaxScale / 2 ? mMaxScale / 2 / getScale() : 1 / getScale();
                mMatrix.postScale(scale, scale, e.getX(), e.getY());
                apply();
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return doubleTap != null && doubleTap.onDoubleTapEvent(e);
            }
        });
    }
}
