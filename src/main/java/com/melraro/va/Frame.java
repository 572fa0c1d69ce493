package com.melraro.va;

/**
 * One media frame taken from the data channel: its type (1 video, 2 audio), where its payload lies
 * in data, whether it is a key frame, and its timestamp in milliseconds. Video frames also carry
 * their size and whether they are H.265.
 */
public class Frame {
    public byte type;
    public byte[] data;
    public int offset;
    public int length;
    public byte keyFrmFlg;
    public long timeStamp;
    public byte alg;
    public int width;
    public int height;
    public int h265;

    public Frame() {
    }

    public Frame(byte type, byte[] data, int offset, int length, byte keyFrmFlg, long timeStamp) {
        // data is kept, not copied; offset and length mark the payload within it. width, height
        // and h265 stay 0.
        this.type = type;
        this.data = data;
        this.offset = offset;
        this.length = length;
        this.keyFrmFlg = keyFrmFlg;
        this.timeStamp = timeStamp;
    }

    public boolean isKeyFrame() {
        // Only a flag of exactly 1 counts as a key frame.
        return keyFrmFlg == 1;
    }
}
