/*
 * Exposes a native demuxer whose state lives in ctx. Callers create, prepare with a URL and
 * format, read frames and close. read wraps each native buffer in a MediaFrame, which parses a
 * 44-byte little-endian header and leaves the buffer positioned at the payload. The public stream
 * fields hold codec parameters; no Java code in this class assigns them.
 */
package com.melraro.media.util.codec;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MediaDemuxer {
	
	static{
		System.loadLibrary("proffmpeg");
		System.loadLibrary("TSVideoDecoder");
	}
	
	public final static int AVMEDIA_TYPE_VIDEO = 0;
	public final static int AVMEDIA_TYPE_AUDIO = 1;

	public final static int VIDEO_CODEC_TYPE_H264 = 0;
	public final static int VIDEO_CODEC_TYPE_H265 = 1;
	
	/**
	 * Read and written only from native code.
	 */
	private long ctx;
	
	public native void interrupt();
	
	public native int create();
	
	public native int prepare(String url,String format);

	private native ByteBuffer readFrame() throws IOException;
	
	public native void close();
	
	public MediaFrame read() throws IOException{
		ByteBuffer frame = readFrame();
		return new MediaFrame(frame);
	}
	
	private static native void releaseFrame(ByteBuffer frame);
	
	/**
	 * One demuxed packet. Its header fields are copied out at construction, and the buffer is
	 * released through close().
	 */
	public static class MediaFrame implements Closeable{
		public final long pts;
		public long dtsMillis;
		public int stream_index;
		public final int flags;
		public final long duration;
		public final long pos;
		public final int size;
		
		private boolean closed = false;
		
		private final ByteBuffer frame;
		private final boolean nativeAlloc;
		MediaFrame(ByteBuffer frame){
			this(frame,true);
		}
		
		MediaFrame(ByteBuffer frame,boolean nativeAlloc){
			this.frame = frame;
			this.nativeAlloc = nativeAlloc;
			// The order must be set before the reads. They advance the position through
			// 8+8+4+4+8+8+4 = 44 bytes.
			frame.order(ByteOrder.LITTLE_ENDIAN);
			pts = frame.getLong();
			dtsMillis = frame.getLong();
			stream_index = frame.getInt();
			flags  = frame.getInt();
			duration  = frame.getLong();
			pos = frame.getLong();
			size = frame.getInt();
		}
		
		public ByteBuffer getFrame() {
			// After close the buffer may already be freed, so access is refused.
			if(closed)
				throw new IllegalStateException("frame has been closed.");
			return frame;
		}
		
		@Override
		public synchronized void close() {
			if(closed)
				return;
			
			if(nativeAlloc){
				releaseFrame(frame);
			}
			
			closed = true;
		}
		public boolean keyFrame(){
			// Bit 0 of flags marks a key frame.
			return (flags&0x0001)==1;
		}
		
		@Override
		public MediaFrame clone(){
			// Copies the whole capacity, including the header, into a new direct buffer. The
			// original gets back its previous position, with its limit set to the capacity.
			int position = frame.position();
			
			ByteBuffer newFrame = ByteBuffer.allocateDirect(frame.capacity()).order(ByteOrder.LITTLE_ENDIAN);
			
			frame.clear();
			newFrame.put(frame);
			newFrame.flip();
			frame.clear();
			frame.position(position);
			
			// The header is parsed again from the copy. nativeAlloc is false, so closing the clone
			// never calls releaseFrame.
			return new MediaFrame(newFrame, false);
		}
	}
	
	public byte[] v_ex;
	public int video_codec;
	public byte[] a_ex;
	public int sample;
	public int channels;
	public int sample_fmt;
	public int audio_codec;
	public int width;
	public int height;
	
	public int objecttype;
	public int coded_width;
	public int coded_height;
	
	public int video_st;
	public int audio_st;
}
