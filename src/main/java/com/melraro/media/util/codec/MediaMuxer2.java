/*
 * Exposes a native muxer that writes to the output given to create, along with the video size,
 * codec type, codec extra data and fps. Frames are then written with AVMEDIA_TYPE_VIDEO or
 * AVMEDIA_TYPE_AUDIO as the type and an absolute timestamp in microseconds, and close finishes the
 * output.
 */
package com.melraro.media.util.codec;

import java.nio.ByteBuffer;

public class MediaMuxer2 {
	static{
		System.loadLibrary("proffmpeg");
		System.loadLibrary("TSVideoDecoder");
	}
	
	public final static int AVMEDIA_TYPE_VIDEO = 0;
	public final static int AVMEDIA_TYPE_AUDIO = 1;

	public final static int VIDEO_CODEC_TYPE_H264 = 0;
	public final static int VIDEO_CODEC_TYPE_H265 = 1;
	
	private long ctx;
	
	public native int create(String output,int width,int height,int video_codec_type,byte[] videoCodecExtraData,int videoCodecExtraDataLength,int fps);
	
	public native int writeFrame(int type,byte[] data,int offset,int length,long absolutePresentTimeMicros);
	public int writeFrameBf(int type,ByteBuffer data,long absolutePresentTimeMicros){
        // The length is the buffer's capacity, not its position or limit. A 4096-byte buffer
        // holding 1000 bytes still passes 4096.
        return writeFrameBf(type, data, data.capacity(), absolutePresentTimeMicros);
    }
	public native int writeFrameBf(int type,ByteBuffer buffer, int length, long absolutePresentTimeMicros);
	
	
	public native void close();
	
}
