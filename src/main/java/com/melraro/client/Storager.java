/*
 * Defines a PeerUnitRes variant whose no-arg constructor tags it with resource type "SG", which
 * then appears in its generateResId key. Its parcel code only defers to PeerUnitRes.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

public class Storager extends PeerUnitRes {

    public Storager() {
        mResType = "SG";
    }

    public static final Parcelable.Creator<Storager> CREATOR = new Parcelable.Creator<Storager>() {
        @Override
        public Storager createFromParcel(Parcel in) {
            return new Storager(in);
        }

        @Override
        public Storager[] newArray(int size) {
            return new Storager[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * The resource type comes from the parcel, not from the no-arg constructor.
     */
    protected Storager(Parcel in) {
        super(in);
    }
}
