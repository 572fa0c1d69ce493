/*
 * Packs five public numeric fields, three ints and two longs, into an Android Parcel and rebuilds
 * them from one.
 */
package com.melraro.media.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class VodFileFilter implements Parcelable {

    public int  mOffset;
    public int  mCount;
    public long mBegin;
    public long mEnd;
    public int  mType;

    public VodFileFilter() {
    }

    /**
     * Stores the arguments as given, with no check that begin precedes end or that the counts are
     * non-negative.
     */
    public VodFileFilter(int offset, int count, long begin, long end, int type) {
        mOffset = offset;
        mCount = count;
        mBegin = begin;
        mEnd = end;
        mType = type;
    }

    /**
     * Uses readInt and readLong in the same slots where writeToParcel uses writeInt and writeLong.
     * Mismatching a width would misread every later field.
     */
    private VodFileFilter(Parcel in){
        mOffset = in.readInt();
        mCount = in.readInt();
        mBegin = in.readLong();
        mEnd = in.readLong();
        mType = in.readInt();
    }

    public static final Creator<VodFileFilter> CREATOR = new Creator<VodFileFilter>() {

        @Override
        public VodFileFilter createFromParcel(Parcel source) {
            return new VodFileFilter(source);
        }

        @Override
        public VodFileFilter[] newArray(int size) {
            return new VodFileFilter[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mOffset);
        dest.writeInt(mCount);
        dest.writeLong(mBegin);
        dest.writeLong(mEnd);
        dest.writeInt(mType);
    }
}
