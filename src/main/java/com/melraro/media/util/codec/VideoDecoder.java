package com.melraro.media.util.codec;

import android.view.Surface;

import com.melraro.va.Frame;
import com.melraro.va.libs.VideoDecoder.VideoDecoderLite;

/**
 * The native software video decoder (libTSVideoDecoder) as the media player calls it: it decodes
 * H.264 or H.265 frames and draws them on a Surface, through va.libs' binding of the library.
 */
public class VideoDecoder {
    private final VideoDecoderLite mDecoder = new VideoDecoderLite();

    public void decoder_create(Surface surface, int isH265) {
        mDecoder.create(surface, isH265);
    }

    /** size gets the width and height of the frame drawn. */
    public int decoder_decode(byte[] data, int offset, int length, int[] size) {
        // The slice is passed as a type-1 (video) frame with no key flag and timestamp 0, so the
        // decoder gets neither from here.
        return mDecoder.decodeFrame(new Frame((byte) 1, data, offset, length, (byte) 0, 0), size);
    }

    public void decoder_close() {
        mDecoder.close();
    }
}
