/*
 * Bundles a string identifier, a type string and an integer index into one object that Android can
 * pass through a Parcel.
 */
package com.melraro.media.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ResInfo implements Parcelable {
    public String mPuid;
    public String mResType;
    public int mResIdx;


    public ResInfo(){

    }

    public ResInfo(String puid, String resType, int resIdx) {
        this.mPuid = puid;
        this.mResType = resType;
        this.mResIdx = resIdx;
    }

    /**
     * Reads the three fields in the same order that writeToParcel writes them. Both leading fields
     * are strings, so reordering only one side would silently swap them.
     */
    private ResInfo(Parcel in) {
        mPuid = in.readString();
        mResType = in.readString();
        mResIdx = in.readInt();
    }

    public static final Parcelable.Creator<ResInfo> CREATOR = new Parcelable.Creator<ResInfo>() {

        @Override
        public ResInfo createFromParcel(Parcel source) {
            return new ResInfo(source);
        }

        @Override
        public ResInfo[] newArray(int size) {
            return new ResInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPuid);
        dest.writeString(mResType);
        dest.writeInt(mResIdx);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
