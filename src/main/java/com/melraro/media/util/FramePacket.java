/*
 * Declares native unpack calls from the TSPacket library, loaded when the class initializes; a
 * handle from UNPACK_Create goes to the push, pop and delete calls.
 */
package com.melraro.media.util;

public class FramePacket {
	public final static int PACK_ERROR_OK = 0;
	public final static int PACK_ERROR_UNKWON= -1;
	public final static int PACK_ERROR_MEM_OVERLOAD= -2;
	
	public FramePacket(){
		
	}
	
	public native long UNPACK_Create();
	
	public native int UNPACK_Delete(long client);
	
	public native int UNPACK_PushPackage(long client,byte[] data,int len);
	
	public native int UNPACK_PopFrame(long client, byte[] data, int[] len);
	
	static {
		System.loadLibrary("TSPacket");
	}
}
