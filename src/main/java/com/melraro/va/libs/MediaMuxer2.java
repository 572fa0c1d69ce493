/*
 * Declares Java entry points to native muxing code, which opens an output at a path with audio and
 * video codec settings, accepts frames from arrays or ByteBuffers with a timestamp, and closes.
 * Both native libraries load when the class is initialized.
 */
package com.melraro.va.libs;

import java.nio.ByteBuffer;

public class MediaMuxer2 {
    static {
        System.loadLibrary("proffmpeg");
        System.loadLibrary("TSVideoDecoder");
    }


    public static final int AVMEDIA_TYPE_VIDEO = 0;
    public static final int AVMEDIA_TYPE_AUDIO = 1;

    public static final int VIDEO_CODEC_TYPE_H264 = 0;
    public static final int VIDEO_CODEC_TYPE_H265 = 1;

    private long ctx;

    public native int create(String path, int audioCodec, int audioFormat, int videoCodec, byte[] audioHeader, int audioHeaderSize, int option);
    public native int writeFrame(int media, byte data[], int offset, int len, long pts);
    public native int writeFrameBf(int media, ByteBuffer bf, int len, long pts);
    /**
     * The length passed is the buffer's capacity, regardless of its position or limit.
     */
    public int writeFrameBf(int media, ByteBuffer bf, long pts) {return writeFrameBf(media, bf, bf.capacity(), pts);}
    public native void close();
}
