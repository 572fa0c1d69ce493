/*
 * Wraps a native video encoder whose handle create stores from a one-element out array. encode
 * forwards the input, the output and the rcinfo buffers together with that handle, and close
 * passes it to the native close.
 */
package com.melraro.va.libs;

public class TSVideoEncoder {
    static {
        System.loadLibrary("TSVideoEncoder");
    }
    private static native void create(int w, int h, int format, long[] out);
    private static native int encode(long ptr,byte[] input, int offset,byte[] out, int destOffset, int[] output, byte[] rcinfo);
    private static native void close(long ptr);

    private long mHandle;

    public void create(int width, int height, int format){
        long[] temp = new long[1];
        create(width, height, format, temp);
        mHandle = temp[0];
    }

    public int encode(byte[] input, int inputOffset,byte[] out, int outOffset, int[] output, byte[] rcinfo){
        return encode(this.mHandle, input, inputOffset, out, outOffset, output, rcinfo);
    }


    public void close(){
        close(mHandle);
    }
}
