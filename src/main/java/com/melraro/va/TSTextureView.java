/*
 * A TextureView that sizes itself to a video's aspect ratio and fans its SurfaceTexture events out
 * to several listeners. A listener installed in the constructor wraps each new SurfaceTexture in a
 * Surface, which getSurface returns until it is released on destroy, and forwards every event to
 * each still-reachable weakly held listener. setSurfaceTextureListener adds to that list instead
 * of replacing it. The video size comes from XML attributes or setVideoSize, which recomputes the
 * drawing size and posts a new layout. onMeasure then picks the measured size from the video size
 * and scale mode.
 */
package com.melraro.va;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import androidx.core.view.ViewCompat;

import com.melraro.android.mymodule.app2.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.melraro.media.widget.photoview.PhotoViewAttacher;

public class TSTextureView extends TextureView implements TSRenderView {

    private PhotoViewAttacher mAttacher;
    /**
     * Set by initDrawingSize: the view height, and a width scaled by the video aspect ratio that
     * is never less than the view width.
     */
    protected int mDrawingWidth, mDrawingHeight;
    protected int mVideoWidth, mVideoHeight;
    /**
     * Read by onMeasure: 0 derives height from an exact width, 1 derives width from an exact
     * height or otherwise fits inside, and 2 skips scaling; the default is 1.
     */
    protected byte mScaleMode;
    /**
     * Non-null only between the available and destroyed callbacks.
     */
    private Surface mSurface;
    /**
     * When true, onMeasure leaves sizing entirely to TextureView.
     */
    protected boolean passThroughMeasure = false;

    public TSTextureView(Context context) {
        this(context, null);
    }

    public TSTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TSTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = null;
        try {
            // If reading the attributes fails, even with NoClassDefFoundError, the scale mode
            // falls back to 1 and the video size stays 0; the array is recycled either way.
            typedArray = context.obtainStyledAttributes(attrs, R.styleable.TSRenderView);
            mScaleMode = (byte) typedArray.getInteger(R.styleable.TSRenderView_scaleMode, 1);
            mVideoWidth = typedArray.getInteger(R.styleable.TSRenderView_video_width, 0);
            mVideoHeight = typedArray.getInteger(R.styleable.TSRenderView_video_height, 0);
        } catch (NoClassDefFoundError e) {
            mScaleMode = 1;
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            mScaleMode = 1;
        } finally {
            if (typedArray != null)
                typedArray.recycle();
        }

        // super is called because this class's own setSurfaceTextureListener only registers a
        // listener in the list.
        super.setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                mSurface = new Surface(surface);
                // Each callback loops over a copy, so a listener may register or unregister while
                // being called; cleared references are skipped.
                for (WeakReference<SurfaceTextureListener> weakRef : new ArrayList<>(mListeners)) {
                    SurfaceTextureListener listener = weakRef.get();
                    if (listener != null)
                        listener.onSurfaceTextureAvailable(surface, width, height);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                for (WeakReference<SurfaceTextureListener> weakRef : new ArrayList<>(mListeners)) {
                    SurfaceTextureListener listener = weakRef.get();
                    if (listener != null)
                        listener.onSurfaceTextureSizeChanged(surface, width, height);
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // The Surface is released before listeners are told, and returning true lets
                // TextureView release the SurfaceTexture.
                mSurface.release();
                mSurface = null;
                for (WeakReference<SurfaceTextureListener> weakRef : new ArrayList<>(mListeners)) {
                    SurfaceTextureListener listener = weakRef.get();
                    if (listener != null)
                        listener.onSurfaceTextureDestroyed(surface);
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                for (WeakReference<SurfaceTextureListener> weakRef : new ArrayList<>(mListeners)) {
                    SurfaceTextureListener listener = weakRef.get();
                    if (listener != null)
                        listener.onSurfaceTextureUpdated(surface);
                }
            }
        });
    }

    @Override
    public void setSurfaceTextureListener(SurfaceTextureListener listener) {
        registerSurfaceTextureListener(listener);
    }

    public synchronized void registerSurfaceTextureListener(SurfaceTextureListener listener) {
        // Only a weak reference is kept, so a listener held nowhere else can be collected and stop
        // getting events; registering twice adds two entries.
        mListeners.add(new ComparableWeakRef<>(listener));
    }

    public synchronized void unregisterSurfaceTextureListener(SurfaceTextureListener listener) {
        // the stored references compare equal to their referent
        for (Iterator<WeakReference<SurfaceTextureListener>> iterator = mListeners.iterator(); iterator.hasNext(); ) {
            // Matching is by identity with the referent, and every entry for the listener is
            // removed.
            if (iterator.next().equals(listener))
                iterator.remove();
        }
    }

    public void setVideoSize(int width, int height) {
        // An unchanged size skips the relayout and attacher update.
        if (mVideoWidth == width && mVideoHeight == height)
            return;

        mVideoWidth = width;
        mVideoHeight = height;
        // A 704- or 720-wide video with 288 lines is given a height of 576, e.g. 704x288 is
        // treated as 704x576.
        if ((width == 704 || width == 720) && mVideoHeight == 288)
            mVideoHeight = 576;

        initDrawingSize();
        // The size may come from a decoder thread, so the view is measured again on its own thread.
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });

        // The update is posted too, and the attacher is checked again inside because it may be
        // cleared before the post runs.
        if (mAttacher != null)
            post(new Runnable() {
                @Override
                public void run() {
                    if (mAttacher != null)
                        mAttacher.update();
                }
            });
    }

    protected void initDrawingSize() {
        // A zero height would divide by zero below, so the previous drawing size is kept.
        if (mVideoHeight == 0)
            return;
        mDrawingHeight = getHeight();
        // E.g. a 1080x600 view and 1920x1080 video give 600*1920/1080+0.5, which is 1067; that is
        // under 1080, so the width becomes 1080.
        mDrawingWidth = (int) (mDrawingHeight * getVideoWidth() * 1.0f / getVideoHeight() + 0.5);
        if (mDrawingWidth < getWidth()) {
            mDrawingWidth = getWidth();
        }
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        initDrawingSize();
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public int getDrawingWidth() {
        return mDrawingWidth;
    }

    public int getDrawingHeight() {
        return mDrawingHeight;
    }

    @Override
    public void setScaleMode(byte mScaleMode) {
        this.mScaleMode = mScaleMode;
    }

    @Override
    public byte getScaleMode() {
        return mScaleMode;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (!isInEditMode()) {
            // Centring the pivot makes scaling and rotation happen around the middle of the view.
            ViewCompat.setPivotX(this, w / 2);
            ViewCompat.setPivotY(this, h / 2);
        }
    }

    @Override
    public Surface getSurface() {
        return mSurface;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (passThroughMeasure) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int w;
        int h;

        int widthMeasureMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);
        // Get default width.
        // Get default height.
        w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int widthSpecSize = 0;
        int heightSpecSize = 0;

        // Scaling needs both video dimensions; otherwise, or in mode 2, the default TextureView
        // size is used.
        if (mVideoHeight != 0 && mVideoWidth != 0 && mScaleMode != 2) {
            if (mScaleMode == 1 && heightMeasureMode == MeasureSpec.EXACTLY
                    && h != 0) {
                // E.g. an exact height of 600 with 1280x720 video gives width 1067, whatever the
                // width spec allows.
                widthSpecSize = (int) (((float) mVideoWidth / (float) mVideoHeight)
                        * h + 0.5f);
                heightSpecSize = h;

                setMeasuredDimension(widthSpecSize, heightSpecSize);
            } else if (mScaleMode == 0 && widthMeasureMode == MeasureSpec.EXACTLY
                    && w != 0) {
                // E.g. an exact width of 1080 with 1280x720 video gives 607.5+0.5, which is height
                // 608.
                heightSpecSize = (int) (((float) mVideoHeight / (float) mVideoWidth)
                        * w + 0.5f);
                widthSpecSize = w;
                setMeasuredDimension(widthSpecSize, heightSpecSize);
            } else if (mScaleMode == 1) {
                widthSpecSize = w;
                heightSpecSize = h;

                // adjust size based on aspect ratio
                if ((float) mVideoWidth / (float) widthSpecSize <= (float) mVideoHeight
                        / (float) heightSpecSize) {
                    // Integer math; e.g. a 1000x1000 space with 1280x720 video: 1.28 is not <=
                    // 0.72, so the height becomes 1000*720/1280 = 562.
                    widthSpecSize = heightSpecSize * mVideoWidth / mVideoHeight;
                } else {
                    heightSpecSize = widthSpecSize * mVideoHeight / mVideoWidth;
                }
                setMeasuredDimension(widthSpecSize, heightSpecSize);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {// 不缩放
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setAttacher(PhotoViewAttacher photoViewAttacher) {
        mAttacher = photoViewAttacher;
    }

    /**
     * Weakly held listeners that the internal listener forwards to; it is read from copies and
     * changed by the synchronized register and unregister methods.
     */
    private List<WeakReference<SurfaceTextureListener>> mListeners = new ArrayList<>();

    /**
     * A no-op base to extend when only some callbacks are needed; destroy returns true, so the
     * SurfaceTexture is released.
     */
    public static class SurfaceTextureListenerAdapter implements SurfaceTextureListener {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }

    }

    /**
     * A weak reference that equals its own referent by identity, which lets
     * unregisterSurfaceTextureListener match a listener against stored entries.
     */
    static class ComparableWeakRef<T> extends WeakReference<T> {

        public ComparableWeakRef(T referent) {
            super(referent);
        }

        @Override
        public boolean equals(Object o) {
            return o == get();
        }
    }
}
