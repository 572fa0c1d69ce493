package com.melraro.media.util.codec;

import android.view.Surface;

/**
 * The native software video decoder (libTSVideoDecoder) as the media player binds it: it decodes
 * H.264 or H.265 frames and draws them on a Surface.
 */
public class VideoDecoder {
    static {
        System.loadLibrary("TSVideoDecoder");
    }

    private long mHandle;

    public void decoder_create(Surface surface, int isH265) {
        long[] out = new long[1];
        create(surface, isH265, out);
        mHandle = out[0];
    }

    /** size gets the width and height of the frame drawn. */
    public int decoder_decode(byte[] data, int offset, int length, int[] size) {
        return decode(mHandle, data, offset, length, size);
    }

    public void decoder_close() {
        if (mHandle != 0) {
            close(mHandle);
            mHandle = 0;
        }
    }

    private static native void create(Surface surface, int h265, long[] out);

    private static native int decode(long handle, byte[] data, int offset, int length, int[] size);

    private static native void close(long handle);
}
