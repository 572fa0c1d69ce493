package host;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stand-in for the device's hardware H.264 decoder, on Robolectric's MediaCodec: each video/avc
 * decoder passes access units through (in buffers large enough for a frame), and a buffer released
 * for rendering is decoded with JCodec and shown on the Surface it was configured with. The device
 * has no AAC encoder.
 */
@Implements(MediaCodec.class)
public class ShadowHostMediaCodec extends ShadowMediaCodec {
    private static final int BUFFER_SIZE = 1 << 18;
    private static final String AVC_DECODER = "host.avc.decoder";
    @RealObject
    private MediaCodec mCodec;
    private AvcDecoder mDecoder;

    /** Passes the units through, and keeps them in order until they are released. */
    private static final class AvcDecoder implements CodecConfig.Codec {
        private final ConcurrentLinkedQueue<byte[]> mUnits = new ConcurrentLinkedQueue<>();
        private Surface mSurface;

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            byte[] unit = new byte[in.remaining()];
            in.get(unit);
            out.put(unit);
            mUnits.add(unit);
        }

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            mSurface = surface;
        }

        /** Output buffers are released in the order they came out, as the app does. */
        void release(boolean render) {
            byte[] unit = mUnits.poll();
            if (render && unit != null && mSurface != null) {
                HostDisplay.show(mSurface, unit, 0, unit.length, new int[2]);
            }
        }
    }

    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        if (nameIsType && encoder && "audio/mp4a-latm".equals(name)) {
            ShadowHostMediaCodec.<RuntimeException>raise(new IOException("this device has no AAC encoder"));
        }
        if (nameIsType && !encoder && "video/avc".equals(name)) {
            mDecoder = new AvcDecoder();
            addDecoder(name, new CodecConfig(BUFFER_SIZE, BUFFER_SIZE, mDecoder));
        }
        super.__constructor__(name, nameIsType, encoder);
    }

    /** Throws a checked exception where the real constructor's native setup would. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void raise(Throwable t) throws T {
        throw (T) t;
    }

    @Implementation
    protected String getName() {
        // Gives this fixed name for every video/avc decoder, unlike Android, which gives the name
        // of the device's own codec component.
        return mDecoder != null ? AVC_DECODER : Shadow.directlyOn(mCodec, MediaCodec.class, "getName");
    }

    @Implementation
    protected MediaCodecInfo getCodecInfo() {
        if (mDecoder == null) {
            return Shadow.directlyOn(mCodec, MediaCodec.class, "getCodecInfo");
        }
        // Fixed capabilities (a 1920x1088 format, no profile levels, Surface colour format only),
        // not those of a real device decoder.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1920, 1088);
        return MediaCodecInfoBuilder.newBuilder().setName(AVC_DECODER).setIsEncoder(false).setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(false).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build();
    }

    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        if (mDecoder != null) {
            mDecoder.release(render);
        }
        super.releaseOutputBuffer(index, render);
    }

    @Implementation
    protected void releaseOutputBuffer(int index, long renderTimestampNs) {
        if (mDecoder != null) {
            mDecoder.release(true);
        }
        super.releaseOutputBuffer(index, renderTimestampNs);
    }
}
