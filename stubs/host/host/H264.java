package host;

import java.nio.ByteBuffer;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

/**
 * H.264 for the host's stand-ins, with JCodec: the stand-in cameras encode their pictures, and the
 * decoder stand-ins (the device's decoder and the app's software decoders) decode them to ARGB.
 * Every picture is encoded as an IDR frame carrying its SPS and PPS, so each decodes on its own.
 */
public final class H264 {
    private H264() {
    }

    /** Encodes ARGB pixels (width and height even) as one Annex-B access unit. */
    public static byte[] encode(int[] argb, int width, int height) {
        Picture pic = Picture.create(width, height, ColorSpace.YUV420J);
        byte[] y = pic.getPlaneData(0), u = pic.getPlaneData(1), v = pic.getPlaneData(2);
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int c = argb[j * width + i];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                y[j * width + i] = (byte) (((77 * r + 150 * g + 29 * b) >> 8) - 128);
                if ((i & 1) == 0 && (j & 1) == 0) {
                    int k = (j / 2) * (width / 2) + i / 2;
                    u[k] = (byte) (((-43 * r - 85 * g + 128 * b) >> 8));
                    v[k] = (byte) (((128 * r - 107 * g - 21 * b) >> 8));
                }
            }
        }
        ByteBuffer out = ByteBuffer.allocate(width * height * 3);
        ByteBuffer frame = H264Encoder.createH264Encoder().encodeIDRFrame(pic, out);
        byte[] bytes = new byte[frame.remaining()];
        frame.get(bytes);
        return bytes;
    }

    private static final ThreadLocal<byte[][]> BUFFERS = ThreadLocal.withInitial(() -> new byte[3][1920 * 1088]);

    /** Decodes one access unit; wh gets its size. Returns ARGB pixels, or null if it holds no picture. */
    public static int[] decode(byte[] data, int offset, int length, int[] wh) {
        Picture pic = new H264Decoder().decodeFrame(ByteBuffer.wrap(data, offset, length), BUFFERS.get());
        if (pic == null) {
            return null;
        }
        int width = pic.getCroppedWidth(), height = pic.getCroppedHeight(), stride = pic.getPlaneWidth(0);
        byte[] y = pic.getPlaneData(0), u = pic.getPlaneData(1), v = pic.getPlaneData(2);
        int[] argb = new int[width * height];
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int yy = y[j * stride + i] + 128;
                int k = (j / 2) * (stride / 2) + i / 2;
                int cb = u[k], cr = v[k];
                int r = clamp(yy + ((359 * cr) >> 8));
                int g = clamp(yy - ((88 * cb + 183 * cr) >> 8));
                int b = clamp(yy + ((454 * cb) >> 8));
                argb[j * width + i] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        wh[0] = width;
        wh[1] = height;
        return argb;
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : Math.min(c, 255);
    }
}
