package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

public class WmUnitRes extends PeerUnitRes {

    public final static Parcelable.Creator<WmUnitRes> CREATOR = new Parcelable.Creator<WmUnitRes>(){

        @Override
        public WmUnitRes createFromParcel(Parcel parcel) {
            return new WmUnitRes(parcel);
        }

        @Override
        public WmUnitRes[] newArray(int i) {
            return new WmUnitRes[i];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);

    }

    protected WmUnitRes(Parcel parcel) {
        super(parcel);
    }

    public WmUnitRes(){
        mResType = "WM";
    }
}
