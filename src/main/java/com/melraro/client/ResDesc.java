/*
 * Holds a parcelable record of a resource's name, description, and enable and usable values, the
 * last two kept as ints rather than booleans. The public fields are written and read in the same
 * order, and describeContents returns 0 because the record holds no file descriptors.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

public class ResDesc implements Parcelable {

    public String mName;

    public String mDesc;

    public int mEnable;

    public int mUsable;

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mDesc);
        dest.writeInt(mEnable);
        dest.writeInt(mUsable);
    }

    protected ResDesc(Parcel in) {
        mName = in.readString();
        mDesc = in.readString();
        mEnable = in.readInt();
        mUsable = in.readInt();
    }

    public ResDesc() {

    }

    public static final Creator<ResDesc> CREATOR = new Creator<ResDesc>() {
        @Override
        public ResDesc createFromParcel(Parcel in) {
            return new ResDesc(in);
        }

        @Override
        public ResDesc[] newArray(int size) {
            return new ResDesc[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
