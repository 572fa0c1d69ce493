/*
 * A peer-unit resource whose type string is "GPS"; it adds no fields and parcels entirely through
 * `PeerUnitRes`.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

public class GPS extends PeerUnitRes {

    public final static Parcelable.Creator<GPS> CREATOR = new Parcelable.Creator<GPS>(){

        @Override
        public GPS createFromParcel(Parcel parcel) {
            return new GPS(parcel);
        }

        @Override
        public GPS[] newArray(int i) {
            return new GPS[i];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);

    }

    /**
     * Rebuilds the object from the superclass's parcel data, which includes the resource type.
     */
    protected GPS(Parcel parcel) {
        super(parcel);
    }

    public GPS(){
        mResType = "GPS";
    }
}
