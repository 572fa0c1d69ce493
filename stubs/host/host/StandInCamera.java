package host;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * The stand-in cameras of the platform stand-in: a camera films a picture in its unit's colour
 * with a white square crossing it, and hears a 440 Hz tone when its unit has sound. Frames carry
 * the headers the app reads: 12 bytes of time, then for video the key-frame flag at 8 (every
 * picture is a key frame), the size at 12 and the H.264 access unit at 40, for audio the G.711 A-law frame that AudioCodecs writes.
 */
final class StandInCamera {
    static final int WIDTH = 320, HEIGHT = 180;
    static final int VIDEO_INTERVAL_MILLIS = 200, AUDIO_SAMPLES = 480;

    private StandInCamera() {
    }

    static int[] picture(int color, long millis) {
        int[] argb = new int[WIDTH * HEIGHT];
        Arrays.fill(argb, 0xff000000 | color);
        int x = (int) (millis / 20 % (WIDTH - 40));
        for (int j = 70; j < 110; j++) {
            Arrays.fill(argb, j * WIDTH + x, j * WIDTH + x + 40, 0xffffffff);
        }
        return argb;
    }

    private static ByteBuffer header(int size, long millis) {
        ByteBuffer bb = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(0, (int) (millis / 1000));
        bb.putInt(4, (int) millis);
        return bb;
    }

    static byte[] videoFrame(int color, long millis) {
        byte[] au = H264.encode(picture(color, millis), WIDTH, HEIGHT);
        ByteBuffer bb = header(40 + au.length, millis);
        bb.put(8, (byte) 1);
        bb.putShort(12, (short) WIDTH);
        bb.putShort(14, (short) HEIGHT);
        bb.position(40);
        bb.put(au);
        return bb.array();
    }

    static byte[] audioFrame(long millis, long sample0) {
        short[] pcm = new short[AUDIO_SAMPLES];
        for (int i = 0; i < AUDIO_SAMPLES; i++) {
            pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (sample0 + i) / 8000));
        }
        ByteBuffer bb = header(12 + AudioCodecs.HEADER + AUDIO_SAMPLES, millis);
        AudioCodecs.encode(AudioCodecs.ALG_G711A, pcm, 0, AUDIO_SAMPLES, bb.array(), 12, new int[]{bb.capacity() - 12});
        return bb.array();
    }
}
