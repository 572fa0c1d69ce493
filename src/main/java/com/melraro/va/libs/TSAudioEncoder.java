package com.melraro.va.libs;

/**
 * Wraps a native audio encoder using the same handle pattern as the decoder: create stores a
 * handle from a one-element out array, encode passes it, and close frees and zeroes it. The
 * no-argument create selects ADPCM.
 */
public class TSAudioEncoder {
    static {
        System.loadLibrary("TSMedia");
    }
    public static final int AUDIO_FRAMEALG_ADPCM = 1;
    public static final int AUDIO_FRAMEALG_PCM = 2;
    public static final int AUDIO_FRAMEALG_G711A = 3;
    public static final int AUDIO_FRAMEALG_G711U = 4;
    public static final int AUDIO_FRAMEALG_AMR = 5;

    private static native void create(int alg, long[] out);
    private static native int encode(long ptr,short src[], int off, int len, byte out[],int offset,int[] nb_data);
    private static native void close(long ptr);

    private long mHandler;

    public void create(int alg){
        long[] temp = new long[1];
        create(alg,temp);
        mHandler = temp[0];
    }

    //offset标注了只在变量值开始的位置
    public int encode(short src[], int srcOffset, int len, byte out[], int destOffset, int[] nb_data){
        return encode(mHandler,src,srcOffset,len,out,destOffset,nb_data);
    }

    /**
     * Takes the peak absolute sample, shifts it right by 5 and caps the result at 255; a peak of
     * 4000 gives 125, and a peak of 32767 gives 1023, which is capped to 255.
     */
    static short calcVolume(short buf[]){
        short maxValue = 0;
        for(int i=0;i<buf.length;i++){
            short v = (short) Math.abs(buf[i]);
            if (v > maxValue) {
                maxValue = v;
            }
        }

        short volume = (short)(maxValue>>5);
        if (volume > 255){
            volume = 255;
        }
        return volume;
    }


    public void close(){
        if( mHandler!=0 ) {
            close(mHandler);
            mHandler = 0;
        }
    }

    public void create() {
        create(AUDIO_FRAMEALG_ADPCM);
    }
}
