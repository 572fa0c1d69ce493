/*
 * Wraps a native audio decoder behind a handle held in mHandler. create obtains the handle through
 * a one-element out array, decode passes it with each call, and close frees it once and zeroes it,
 * so later closes do nothing.
 */
package com.melraro.va.libs;

public class TSAudioDecoder {
    static {
        System.loadLibrary("TSMedia");
    }
    private long mHandler;


    private static native void create(long[] out);
    private static native int decode(long ptr,byte src[], int off, int len, short out[],int offset,int[] nb_data);
    private static native void close(long ptr);

    public void create(){
        long[] temp = new long[1];
        create(temp);
        mHandler = temp[0];
    }
    public int decode(byte src[], int off, int len, short out[],int offset,int[] nb_data){
        return decode(mHandler,src,off,len,out,offset,nb_data);
    }

    public void close(){
        if( mHandler!=0 ) {
            close(mHandler);
            mHandler = 0;
        }
    }
}
