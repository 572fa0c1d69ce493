/*
 * Describes one file entry with a name, size, path, begin and end values, a progress value, a
 * start time and a cloud flag, and carries it through an Android Parcel. The private Parcel
 * constructor and writeToParcel must keep one field sequence, which CSSVodFileInfo repeats and
 * then extends.
 */
package com.melraro.media.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class VodFileInfo implements Parcelable {

    public String   mName;
    public int      mSize;
    public String   mPath;
    public long     mBegin;
    public long     mEnd;
    public int      mProgress;
    public int      mStartTime;
    public boolean  mCloud;

    public VodFileInfo() {
    }

    /**
     * Sets every field. The argument order puts startTime before cloud, while the parcel stores
     * the cloud flag first.
     */
    public VodFileInfo(String name, int size, String path, long begin, long end, int progress, int startTime, boolean cloud) {
        mName = name;
        mSize = size;
        mPath = path;
        mBegin = begin;
        mEnd = end;
        mProgress = progress;
        mCloud = cloud;
        mStartTime = startTime;
    }

    private VodFileInfo(Parcel in){
        mName = in.readString();
        mSize = in.readInt();
        mPath = in.readString();
        mBegin = in.readLong();
        mEnd = in.readLong();
        mProgress = in.readInt();
        // Booleans are stored as 1 or 0. Reading compares with 1, so any other int becomes false.
        mCloud = in.readInt()==1;
        mStartTime = in.readInt();
    }

    public static final Creator<VodFileInfo> CREATOR = new Creator<VodFileInfo>() {

        @Override
        public VodFileInfo createFromParcel(Parcel source) {
            return new VodFileInfo(source);
        }

        @Override
        public VodFileInfo[] newArray(int size) {
            return new VodFileInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeInt(mSize);
        dest.writeString(mPath);
        dest.writeLong(mBegin);
        dest.writeLong(mEnd);
        dest.writeInt(mProgress);
        dest.writeInt(mCloud ? 1 : 0);
        // Appended after the cloud flag; CSSVodFileInfo writes its own fields after this one.
        dest.writeInt(mStartTime);
    }
}
