/*
 * Holds an address, two port numbers, a token and a password string as public fields, and moves
 * them through an Android Parcel.
 */
package com.melraro.media.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class StreamInfo implements Parcelable {

    public String   mIP;
    public int      mPort;
    public String   mToken;
    public int      mUDPPort;
    public String   mPrivacyPassword;

    public StreamInfo() {
    }

    public StreamInfo(String ip, int port, String token, int udpPort, String privacyPassword) {
        this.mIP = ip;
        this.mPort = port;
        this.mToken = token;
        this.mUDPPort = udpPort;
        this.mPrivacyPassword = privacyPassword;
    }

    /**
     * Mirrors writeToParcel field by field: string, int, string, int, string. A change to one
     * sequence must be matched in the other, or later reads shift onto the wrong values.
     */
    private StreamInfo(Parcel in) {
        mIP = in.readString();
        mPort = in.readInt();
        mToken = in.readString();
        mUDPPort = in.readInt();
        mPrivacyPassword = in.readString();
    }

    public static final Creator<StreamInfo> CREATOR = new Creator<StreamInfo>() {

        @Override
        public StreamInfo createFromParcel(Parcel source) {
            return new StreamInfo(source);
        }

        @Override
        public StreamInfo[] newArray(int size) {
            return new StreamInfo[size];
        }
    };

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mIP);
        dest.writeInt(mPort);
        dest.writeString(mToken);
        dest.writeInt(mUDPPort);
        dest.writeString(mPrivacyPassword);
    }
}
