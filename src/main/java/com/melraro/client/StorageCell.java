/*
 * Defines a PeerUnitRes variant whose no-arg constructor tags it with resource type "SC", which
 * then appears in its generateResId key. Its parcel code only defers to PeerUnitRes.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

public class StorageCell extends PeerUnitRes {

    public static final Parcelable.Creator<StorageCell> CREATOR = new Parcelable.Creator<StorageCell>() {
        @Override
        public StorageCell createFromParcel(Parcel in) {
            return new StorageCell(in);
        }

        @Override
        public StorageCell[] newArray(int size) {
            return new StorageCell[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * The resource type comes from the parcel, not from the no-arg constructor.
     */
    protected StorageCell(Parcel in) {
        super(in);
    }

    public StorageCell() {
        mResType = "SC";
    }


}
