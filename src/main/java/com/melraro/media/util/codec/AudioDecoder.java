/*
 * Wraps a native audio decoder behind one native handle. create() obtains the handle, decode()
 * passes it with the caller's buffers, and close() releases it once and sets it back to 0. Startup
 * and Cleanup are static and take no handle.
 */
package com.melraro.media.util.codec;

public class AudioDecoder {

	public static native void Startup();
	public static native void Cleanup();
	
	/**
	 * The new native handle comes back in handler[0], because a native method cannot assign the
	 * caller's long directly.
	 */
	private static native void Create(long[] handler);
	
	private static native int Decode(long handler,byte[] input,int offset,int length,short[] output,int output_offset,int [] output_length);
	
	private static native void Close(long handler);
	private long mHandler;
	
	public AudioDecoder(){
		
	}
	
	public void create(){
		long[] outHandler = new long[1];
		Create(outHandler);
		mHandler = outHandler[0];
	}
	
	public int decode(byte[] input,int offset,int length,short[] output,int outputOffset,int[] outputLength){
		return Decode(mHandler, input, offset, length, output, outputOffset, outputLength);
	}
	
	public void close(){
		// The zero check plus the reset below make repeated close() calls harmless.
		if(mHandler != 0)
			Close(mHandler);
		mHandler = 0;
	}
	
}
