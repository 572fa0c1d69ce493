/*
 * Represents one resource of a peer unit, adding a usable flag and using generateResId as its id,
 * so each resource type and index gets its own key. It extends the parent's parcel layout with one
 * trailing int and its copyFrom with that flag.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

//PeerUnitResource
public class PeerUnitRes extends PeerUnit {

    public static final Parcelable.Creator<PeerUnitRes> CREATOR = new Parcelable.Creator<PeerUnitRes>() {
        @Override
        public PeerUnitRes createFromParcel(Parcel in) {
            return new PeerUnitRes(in);
        }

        @Override
        public PeerUnitRes[] newArray(int size) {
            return new PeerUnitRes[size];
        }
    };

    public PeerUnitRes() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mUsable? 1 : 0);
    }

    protected PeerUnitRes(Parcel in) {
        super(in);
        // mUsable's initializer runs after super(in) returns, so this read replaces it.
        mUsable = in.readInt() == 1;
    }

    @Override
    public String id() {
        return generateResId();
    }

    public boolean isUsable() {
        return mUsable;
    }

    @Override
    public void copyFrom(TSNode src) {
        super.copyFrom(src);
        if (src instanceof PeerUnitRes){
            PeerUnitRes peerUnitRes = (PeerUnitRes) src;
            mUsable = peerUnitRes.mUsable;
        }
    }

    protected boolean mUsable = true;
}
