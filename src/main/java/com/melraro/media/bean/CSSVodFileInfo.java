/*
 * Extends VodFileInfo with three more public fields and carries the whole object across Android
 * Parcel boundaries. The private Parcel constructor, reached through CREATOR, reads values back in
 * exactly the sequence writeToParcel emits them, so the two methods must be edited together.
 */
package com.melraro.media.bean;

import android.os.Parcel;

/**
 * Parcels the fields it inherits from VodFileInfo, in its order, followed by mPUID, mResIdx and mID.
 */
public class CSSVodFileInfo extends VodFileInfo {

    public String   mPUID;
    public int      mResIdx;
    public String   mID;

    public CSSVodFileInfo() {
    }

    /**
     * Fills the inherited fields except mStartTime, which keeps its default of 0. mPUID, mResIdx
     * and mID stay null or 0 until they are assigned directly.
     */
    public CSSVodFileInfo(String name, int size, String path, long begin, long end, int progress, boolean cloud) {
        mName = name;
        mSize = size;
        mPath = path;
        mBegin = begin;
        mEnd = end;
        mProgress = progress;
        mCloud = cloud;
    }

    private CSSVodFileInfo(Parcel in){
        mName = in.readString();
        mSize = in.readInt();
        mPath = in.readString();
        mBegin = in.readLong();
        mEnd = in.readLong();
        mProgress = in.readInt();
        // The flag travels as an int, and any value other than 1 reads back as false.
        mCloud = in.readInt()==1;
        mStartTime = in.readInt();
        mPUID = in.readString();
        mResIdx = in.readInt();
        mID = in.readString();
    }

    /**
     * Supplies instances of this subclass, with the extra fields read in too, when a parcel names
     * this class.
     */
    public static final Creator<CSSVodFileInfo> CREATOR = new Creator<CSSVodFileInfo>() {

        @Override
        public CSSVodFileInfo createFromParcel(Parcel source) {
            return new CSSVodFileInfo(source);
        }

        @Override
        public CSSVodFileInfo[] newArray(int size) {
            return new CSSVodFileInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeInt(mSize);
        dest.writeString(mPath);
        dest.writeLong(mBegin);
        dest.writeLong(mEnd);
        dest.writeInt(mProgress);
        dest.writeInt(mCloud ? 1 : 0);
        dest.writeInt(mStartTime);
        dest.writeString(mPUID);
        dest.writeInt(mResIdx);
        dest.writeString(mID);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
