package host;

import com.melraro.media.util.codec.AudioDecoder;
import com.melraro.va.libs.TSAudioDecoder;
import com.melraro.va.libs.TSAudioEncoder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-ins for the audio codecs of libTSMedia. An audio frame (from byte 12 of a data-channel
 * frame) starts with a header: algorithm, header length, channels, bits, rate/100 (short), and at
 * 12 an energy flag; the samples follow the header. G.711 A-law, mu-law and 16-bit PCM are decoded
 * and encoded for real; other algorithms answer an error.
 */
public final class AudioCodecs {
    static final int ALG_PCM = 2, ALG_G711A = 3, ALG_G711U = 4, HEADER = 16;
    private static final AtomicLong sHandles = new AtomicLong(1);
    private static final Map<Long, Integer> sEncoders = new ConcurrentHashMap<>();

    private AudioCodecs() {
    }

    /** nb[0]: room in samples on the way in, samples written on the way out. */
    static int decode(byte[] src, int off, int len, short[] out, int outOff, int[] nb) {
        int alg = src[off], header = src[off + 1] & 0xff;
        int count = alg == ALG_PCM ? (len - header) / 2 : len - header;
        if (header < HEADER || count < 0 || count > nb[0] || (alg != ALG_PCM && alg != ALG_G711A && alg != ALG_G711U)) {
            return -1;
        }
        for (int i = 0; i < count; i++) {
            int p = off + header + (alg == ALG_PCM ? 2 * i : i);
            out[outOff + i] = alg == ALG_PCM ? (short) ((src[p] & 0xff) | (src[p + 1] << 8))
                    : alg == ALG_G711A ? G711.alawToLinear(src[p]) : G711.ulawToLinear(src[p]);
        }
        nb[0] = count;
        return 0;
    }

    /** nb[0]: room in bytes on the way in, bytes written on the way out. */
    static int encode(int alg, short[] src, int off, int len, byte[] out, int outOff, int[] nb) {
        int size = HEADER + (alg == ALG_PCM ? 2 * len : len);
        if (size > nb[0] || (alg != ALG_PCM && alg != ALG_G711A && alg != ALG_G711U)) {
            return -1;
        }
        boolean energy = false;
        for (int i = 0; i < len; i++) {
            short s = src[off + i];
            energy |= Math.abs(s) > 64;
            int p = outOff + HEADER + (alg == ALG_PCM ? 2 * i : i);
            if (alg == ALG_PCM) {
                out[p] = (byte) s;
                out[p + 1] = (byte) (s >> 8);
            } else {
                out[p] = alg == ALG_G711A ? G711.linearToAlaw(s) : G711.linearToUlaw(s);
            }
        }
        java.util.Arrays.fill(out, outOff, outOff + HEADER, (byte) 0);
        out[outOff] = (byte) alg;
        out[outOff + 1] = HEADER;
        out[outOff + 2] = 1;
        out[outOff + 3] = 16;
        out[outOff + 4] = 80;
        out[outOff + 12] = (byte) (energy ? 1 : 0);
        nb[0] = size;
        return 0;
    }

    /** libTSMedia's decoder as va.libs.TSAudioDecoder binds it. */
    @Implements(TSAudioDecoder.class)
    public static class ShadowTSAudioDecoder {
        @Implementation
        protected static void create(long[] out) {
            out[0] = sHandles.getAndIncrement();
        }

        @Implementation
        protected static int decode(long ptr, byte[] src, int off, int len, short[] out, int offset, int[] nb) {
            return AudioCodecs.decode(src, off, len, out, offset, nb);
        }
    }

    /** libTSMedia's decoder as media.util.codec.AudioDecoder binds it. */
    @Implements(AudioDecoder.class)
    public static class ShadowAudioDecoder {
        @Implementation
        protected static void Create(long[] handler) {
            handler[0] = sHandles.getAndIncrement();
        }

        @Implementation
        protected static int Decode(long handler, byte[] input, int offset, int length, short[] output, int outputOffset, int[] outputLength) {
            return AudioCodecs.decode(input, offset, length, output, outputOffset, outputLength);
        }
    }

    /** libTSMedia's encoder as va.libs.TSAudioEncoder binds it. */
    @Implements(TSAudioEncoder.class)
    public static class ShadowTSAudioEncoder {
        @Implementation
        protected static void create(int alg, long[] out) {
            out[0] = sHandles.getAndIncrement();
            sEncoders.put(out[0], alg);
        }

        @Implementation
        protected static int encode(long ptr, short[] src, int off, int len, byte[] out, int offset, int[] nb) {
            Integer alg = sEncoders.get(ptr);
            return alg == null ? -1 : AudioCodecs.encode(alg, src, off, len, out, offset, nb);
        }

        @Implementation
        protected static void close(long ptr) {
            sEncoders.remove(ptr);
        }
    }
}
