package host;

import android.view.Surface;

import com.melraro.va.libs.VideoDecoder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the software video decoder of libTSVideoDecoder: frames are decoded with JCodec
 * (H.264 only; H.265 answers an error) and shown on the Surface.
 */
public final class VideoDecoders {
    private static final AtomicLong sHandles = new AtomicLong(1);
    private static final Map<Long, Surface> sSurfaces = new ConcurrentHashMap<>();

    private VideoDecoders() {
    }

    /** libTSVideoDecoder as va.libs.VideoDecoder.VideoDecoderLite binds it. */
    @Implements(VideoDecoder.VideoDecoderLite.class)
    public static class ShadowVideoDecoderLite {
        @Implementation
        protected static void create(Surface surface, int h265, long[] out) {
            out[0] = h265 != 0 ? 0 : sHandles.getAndIncrement();
            if (out[0] != 0 && surface != null) {
                sSurfaces.put(out[0], surface);
            }
        }

        /** Decodes one access unit; size gets its width and height. */
        @Implementation
        protected static int decode(long handle, byte[] data, int offset, int length, int[] size) {
            if (handle == 0) {
                return -1;
            }
            return HostDisplay.show(sSurfaces.get(handle), data, offset, length, size) ? 0 : -1;
        }

        @Implementation
        protected static void close(long handle) {
            sSurfaces.remove(handle);
        }
    }
}
