package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

public class WifiUnitRes extends PeerUnitRes {

    public final static Parcelable.Creator<WifiUnitRes> CREATOR = new Parcelable.Creator<WifiUnitRes>(){

        @Override
        public WifiUnitRes createFromParcel(Parcel parcel) {
            return new WifiUnitRes(parcel);
        }

        @Override
        public WifiUnitRes[] newArray(int i) {
            return new WifiUnitRes[i];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);

    }

    protected WifiUnitRes(Parcel parcel) {
        super(parcel);
    }

    public WifiUnitRes(){
        mResType = "WIFI";
    }
}
