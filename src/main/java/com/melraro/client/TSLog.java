/*
 * Holds one log record of six fields and passes it between Android components as a Parcelable.
 * writeToParcel and the private Parcel constructor handle the fields in the same order, strings
 * around a single long, and the public no-argument constructor leaves them for callers to set.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

public class TSLog implements Parcelable{
    public String		mSrcID;
    public String		mResType;
    public String		mResIdx;
    public String		mID;
    public long		    mTime;
    public String		mDesc;

    /**
     * Reads in writeToParcel's order; reordering either side alone misaligns every later field.
     */
    private TSLog(Parcel src){
        mSrcID = src.readString();
        mResType = src.readString();
        mResIdx = src.readString();
        mID = src.readString();
        mTime = src.readLong();
        mDesc = src.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSrcID);
        dest.writeString(mResType);
        dest.writeString(mResIdx);
        dest.writeString(mID);
        dest.writeLong(mTime);
        dest.writeString(mDesc);
    }

    public static final Parcelable.Creator<TSLog> CREATOR = new Parcelable.Creator<TSLog>() {
        @Override
        public TSLog[] newArray(int size) {
            return new TSLog[size];
        }

        @Override
        public TSLog createFromParcel(Parcel source) {
            return new TSLog(source);
        }
    };

    public TSLog(){}
}
