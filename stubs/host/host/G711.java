package host;

/**
 * G.711 A-law and mu-law for the host's stand-ins: the stand-in cameras' sound, and the audio
 * codec stand-ins of libTSMedia.
 */
public final class G711 {
    private G711() {
    }

    public static byte linearToAlaw(short pcm) {
        int sign = (pcm >> 8) & 0x80;
        int value = sign != 0 ? -pcm - 1 : pcm;
        if (value > 32635) {
            value = 32635;
        }
        int exponent = 7;
        for (int mask = 0x4000; (value & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (value >> (exponent == 0 ? 4 : exponent + 3)) & 0x0f;
        return (byte) (((sign ^ 0x80) | (exponent << 4) | mantissa) ^ 0x55);
    }

    public static short alawToLinear(byte alaw) {
        int a = (alaw ^ 0x55) & 0xff;
        int exponent = (a >> 4) & 0x07;
        int value = ((a & 0x0f) << 4) + 8;
        if (exponent != 0) {
            value = (value + 0x100) << (exponent - 1);
        }
        return (short) ((a & 0x80) != 0 ? value : -value);
    }

    public static byte linearToUlaw(short pcm) {
        int sign = (pcm >> 8) & 0x80;
        int value = sign != 0 ? -pcm : pcm;
        value = Math.min(value, 32635) + 0x84;
        int exponent = 7;
        for (int mask = 0x4000; (value & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (value >> (exponent + 3)) & 0x0f;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }

    public static short ulawToLinear(byte ulaw) {
        int u = ~ulaw & 0xff;
        int value = (((u & 0x0f) << 3) + 0x84) << ((u >> 4) & 0x07);
        return (short) ((u & 0x80) != 0 ? 0x84 - value : value - 0x84);
    }
}
