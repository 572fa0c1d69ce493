/*
 * Defines a PeerUnitRes variant whose no-arg constructor tags it with resource type "PTZ", used in
 * its generateResId key. Its parcel code only defers to PeerUnitRes.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

public class PTZ extends PeerUnitRes {

    public static final Parcelable.Creator<PTZ> CREATOR = new Parcelable.Creator<PTZ>() {
        @Override
        public PTZ createFromParcel(Parcel in) {
            return new PTZ(in);
        }

        @Override
        public PTZ[] newArray(int size) {
            return new PTZ[size];
        }
    };


    public PTZ() {
        mResType = "PTZ";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * The resource type is restored from the parcel, not from the no-arg constructor.
     */
    protected PTZ(Parcel in) {
        super(in);
    }


}
