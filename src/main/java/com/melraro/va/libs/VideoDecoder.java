package com.melraro.va.libs;

import android.view.Surface;

import com.melraro.va.Frame;

/**
 * The native software video decoder (libTSVideoDecoder): it decodes H.264 or H.265 frames and
 * draws them on a Surface.
 */
public class VideoDecoder {
    /** One decoder drawing on one Surface, fed whole frames. */
    public static class VideoDecoderLite {
        static {
            System.loadLibrary("TSVideoDecoder");
        }

        /**
         * Native decoder handle: 0 before create() and again after close().
         */
        private long mHandle;

        public void create(Surface surface, int h265) {
            // The native call hands the handle back through this one-slot array.
            long[] out = new long[1];
            create(surface, h265, out);
            mHandle = out[0];
        }

        /** size gets the width and height of the frame drawn. */
        public int decodeFrame(Frame frame, int[] size) {
            // Only length bytes starting at offset in the frame's array go to the native side.
            return decode(mHandle, frame.data, frame.offset, frame.length, size);
        }

        public void close() {
            // The handle is zeroed after closing, so later close() calls do nothing.
            if (mHandle != 0) {
                close(mHandle);
                mHandle = 0;
            }
        }

        private static native void create(Surface surface, int h265, long[] out);

        private static native int decode(long handle, byte[] data, int offset, int length, int[] size);

        private static native void close(long handle);
    }
}
