package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowView;

/**
 * Stand-in for the device's display of video: a TextureView gets its SurfaceTexture once it has a
 * size, as the compositor would give it; a picture posted on a Surface made from that texture
 * becomes what the view shows (its getBitmap, and what it draws into a software canvas).
 */
public final class HostDisplay {
    private static final Map<SurfaceTexture, Bitmap> sFrames = new WeakHashMap<>();
    private static final Map<SurfaceTexture, WeakReference<TextureView>> sViews = new WeakHashMap<>();

    private HostDisplay() {
    }

    /**
     * Decodes an H.264 access unit and shows its picture on the view whose texture the surface draws
     * on; false when the unit holds no picture. size gets its width and height.
     */
    static boolean show(Surface surface, byte[] unit, int offset, int length, int[] size) {
        int[] argb = H264.decode(unit, offset, length, size);
        if (argb == null) {
            return false;
        }
        Bitmap picture = Bitmap.createBitmap(argb, size[0], size[1], Bitmap.Config.ARGB_8888);
        SurfaceTexture texture = surface == null ? null : ((ShadowHostSurface) Shadow.extract(surface)).mTexture;
        if (texture == null) {
            return true;
        }
        WeakReference<TextureView> ref;
        synchronized (sFrames) {
            sFrames.put(texture, picture);
            ref = sViews.get(texture);
        }
        TextureView view = ref == null ? null : ref.get();
        if (view != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                view.invalidate();
                TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
                if (listener != null) {
                    listener.onSurfaceTextureUpdated(texture);
                }
            });
        }
        return true;
    }

    static Bitmap frame(SurfaceTexture texture) {
        synchronized (sFrames) {
            return texture == null ? null : sFrames.get(texture);
        }
    }

    /** A Surface made from a SurfaceTexture draws on that texture. */
    @Implements(Surface.class)
    public static class ShadowHostSurface {
        SurfaceTexture mTexture;
        private boolean mReleased;

        @Implementation
        protected void __constructor__(SurfaceTexture texture) {
            mTexture = texture;
        }

        @Implementation
        protected boolean isValid() {
            return mTexture != null && !mReleased;
        }

        @Implementation
        protected void release() {
            mReleased = true;
        }
    }

    /** A TextureView shows the last picture posted on its texture. */
    @Implements(TextureView.class)
    public static class ShadowHostTextureView extends ShadowView {
        @RealObject
        private TextureView mView;
        private SurfaceTexture mTexture;

        @Implementation
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            TextureView.SurfaceTextureListener listener = mView.getSurfaceTextureListener();
            if (mTexture == null && w > 0 && h > 0) {
                mTexture = new SurfaceTexture(false);
                synchronized (sFrames) {
                    sViews.put(mTexture, new WeakReference<>(mView));
                }
                if (listener != null) {
                    listener.onSurfaceTextureAvailable(mTexture, w, h);
                }
            } else if (mTexture != null && listener != null) {
                listener.onSurfaceTextureSizeChanged(mTexture, w, h);
            }
        }

        @Implementation
        protected boolean isAvailable() {
            return mTexture != null;
        }

        @Implementation
        protected SurfaceTexture getSurfaceTexture() {
            return mTexture;
        }

        @Implementation
        protected Bitmap getBitmap() {
            return mView.getWidth() > 0 && mView.getHeight() > 0 ? getBitmap(mView.getWidth(), mView.getHeight()) : null;
        }

        /**
         * Gives a blank bitmap even before the texture exists, unlike Android's TextureView, which
         * returns null while it is not available.
         */
        @Implementation
        protected Bitmap getBitmap(int width, int height) {
            return getBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        }

        @Implementation
        protected Bitmap getBitmap(Bitmap bitmap) {
            Bitmap frame = frame(mTexture);
            if (frame != null) {
                new Canvas(bitmap).drawBitmap(frame, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
            }
            return bitmap;
        }

        /**
         * Draws the last posted picture into a software canvas; Android's TextureView draws no
         * content there, as it needs hardware acceleration.
         */
        @Implementation
        protected void draw(Canvas canvas) {
            Bitmap frame = frame(mTexture);
            if (frame != null) {
                canvas.drawBitmap(frame, null, new Rect(0, 0, mView.getWidth(), mView.getHeight()), null);
            }
        }
    }
}
