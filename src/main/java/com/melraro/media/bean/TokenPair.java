/*
 * Holds an address, two ports and two token strings, and carries them through an Android Parcel.
 */
package com.melraro.media.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class TokenPair implements Parcelable{
    public String mIP;
    public int mPort;
    public String mToken1;
    public String mToken2;
    public int mUDPPort;

    /**
     * Leaves strings null and ints 0, for callers that fill the public fields directly.
     */
    public TokenPair(){

    }

    public TokenPair(String ip, int port, String token1, String token2, int udpPort){
        this.mIP = ip;
        this.mPort = port;
        this.mToken1 = token1;
        this.mToken2 = token2;
        this.mUDPPort = udpPort;
    }

    /**
     * Reads in writeToParcel's order. mToken1 and mToken2 are adjacent strings, so swapping their
     * order on only one side would exchange the tokens without any error.
     */
    private TokenPair(Parcel in) {
        mIP = in.readString();
        mPort = in.readInt();
        mToken1 = in.readString();
        mToken2 = in.readString();
        mUDPPort = in.readInt();
    }

    public static final Creator<TokenPair> CREATOR = new Creator<TokenPair>() {

        @Override
        public TokenPair createFromParcel(Parcel source) {
            return new TokenPair(source);
        }

        @Override
        public TokenPair[] newArray(int size) {
            return new TokenPair[size];
        }
    };

    /**
     * 0 signals that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mIP);
        dest.writeInt(mPort);
        dest.writeString(mToken1);
        dest.writeString(mToken2);
        dest.writeInt(mUDPPort);
    }
}
