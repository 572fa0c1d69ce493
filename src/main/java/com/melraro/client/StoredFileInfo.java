/*
 * Holds a parcelable record of one stored file: name and path, cloud flag, size, start and end
 * times in UTC seconds, reasons, offset and progress, source and destination resource, and an
 * extra Bundle. Callers set the public fields directly. The Parcel constructor must read fields in
 * the exact order writeToParcel writes them. lengthInSecond and toString derive a duration and a
 * time range label from the two time fields.
 */
package com.melraro.client;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StoredFileInfo implements Parcelable {


    public static final Creator<StoredFileInfo> CREATOR = new Creator<StoredFileInfo>() {
        @Override
        public StoredFileInfo createFromParcel(Parcel in) {
            return new StoredFileInfo(in);
        }

        @Override
        public StoredFileInfo[] newArray(int size) {
            return new StoredFileInfo[size];
        }
    };

    /**
     * Only this constructor creates mExtra, so getExtra returns a Bundle that callers can fill in
     * place.
     */
    public StoredFileInfo() {
        mExtra = new Bundle();
    }

    public boolean bTime;
    public String mName;
    public String mPath;
    public boolean mInCloud;
    public long mSize;
    public long mBeginUTCSecond;
    public long mEndUTCSecond;
    public List<String> mReasons = new ArrayList<>();
    public int mOffset = 0;
    public int mProgress = 0;

    public String mSrcPuid;
    public String mSrcResType;
    public int mSrcResIdx;
    public String mID;
    public String mDstPuid;
    public String mDstResType;
    public int mDstIdx;
    public String mExtended;
    public long mFirstFrameStamp = -1;

    private Bundle mExtra;

    protected StoredFileInfo(Parcel in) {
        // Booleans are stored as single bytes; any non-zero byte reads back as true.
        bTime = in.readByte() != 0;
        mName = in.readString();
        mPath = in.readString();
        mInCloud = in.readByte() != 0;
        mSize = in.readLong();
        mBeginUTCSecond = in.readLong();
        mEndUTCSecond = in.readLong();
        mReasons = in.createStringArrayList();
        mOffset = in.readInt();
        mProgress = in.readInt();
        mSrcPuid = in.readString();
        mSrcResType = in.readString();
        mSrcResIdx = in.readInt();
        mID = in.readString();
        mDstPuid = in.readString();
        mDstResType = in.readString();
        mDstIdx = in.readInt();
        mExtended = in.readString();
        mFirstFrameStamp = in.readLong();
        mExtra = in.readBundle();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (bTime ? 1 : 0));
        dest.writeString(mName);
        dest.writeString(mPath);
        dest.writeByte((byte) (mInCloud ? 1 : 0));
        dest.writeLong(mSize);
        dest.writeLong(mBeginUTCSecond);
        dest.writeLong(mEndUTCSecond);
        dest.writeStringList(mReasons);
        dest.writeInt(mOffset);
        dest.writeInt(mProgress);
        dest.writeString(mSrcPuid);
        dest.writeString(mSrcResType);
        dest.writeInt(mSrcResIdx);
        dest.writeString(mID);
        dest.writeString(mDstPuid);
        dest.writeString(mDstResType);
        dest.writeInt(mDstIdx);
        dest.writeString(mExtended);
        dest.writeLong(mFirstFrameStamp);
        dest.writeBundle(mExtra);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Example: begin 1000 and end 1090 give 90; the long difference is cast to int, and an end
     * before the begin gives a negative result.
     */
    public int lengthInSecond() {
        return (int) ( mEndUTCSecond - mBeginUTCSecond);
    }

    public Bundle getExtra(){
        return mExtra;
    }

    @Override
    public String toString() {
        // Seconds are multiplied by 1000 to get the milliseconds Date expects. The pattern has no
        // year and uses the default time zone, giving two times in square brackets joined by a
        // hyphen.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
        return String.format("[%s-%s]", simpleDateFormat.format(new Date(mBeginUTCSecond * 1000)), simpleDateFormat.format(new Date(mEndUTCSecond*1000)));
    }
}
