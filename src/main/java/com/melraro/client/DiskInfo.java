/*
 * Describes one storage disk (letter, status, label, type, file system and three space figures)
 * and makes it `Parcelable`. `writeToParcel` and the private `Parcel` constructor must write and
 * read the same eight fields in the same order. The type travels as the enum constant's name.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

public class DiskInfo implements Parcelable {

    public static enum Type {
        TF,SD, USB, Hard, NAS
    }

    public String mLetter;
    public String mStatus;
    public String mVolumeLabel;
    public Type mType;
    public String mFileSystem;
    public int mCapacity;
    public int mUsedSpace;
    public int mUsableSpace;


    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mLetter);
        parcel.writeString(mStatus);
        parcel.writeString(mVolumeLabel);
        // `mType` must be non-null here; the enum's `toString` gives its name, which `valueOf`
        // maps back when reading.
        parcel.writeString(mType.toString());
        parcel.writeString(mFileSystem);
        parcel.writeInt(mCapacity);
        parcel.writeInt(mUsedSpace);
        parcel.writeInt(mUsableSpace);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this `CREATOR` to rebuild `DiskInfo` objects and arrays from a parcel.
     */
    public final static Creator<DiskInfo> CREATOR = new Creator<DiskInfo>() {
        @Override
        public DiskInfo createFromParcel(Parcel parcel) {
            return new DiskInfo(parcel);
        }

        @Override
        public DiskInfo[] newArray(int i) {
            return new DiskInfo[i];
        }
    };

    private DiskInfo(Parcel parcel){
        mLetter = parcel.readString();
        mStatus = parcel.readString();
        mVolumeLabel = parcel.readString();
        // `Enum.valueOf` throws `IllegalArgumentException` if the string is not a constant name.
        mType = Enum.valueOf(Type.class, parcel.readString());
        mFileSystem = parcel.readString();
        mCapacity = parcel.readInt();
        mUsedSpace = parcel.readInt();
        mUsableSpace = parcel.readInt();
    }

    public DiskInfo() {

    }
}
