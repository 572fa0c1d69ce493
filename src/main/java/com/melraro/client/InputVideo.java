/*
 * Defines a PeerUnitRes variant whose no-arg constructor tags it with resource type "IV", which
 * then appears in its generateResId key. Its parcel code only defers to PeerUnitRes, so the layout
 * is the same.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

public class InputVideo extends PeerUnitRes {

    public static final Parcelable.Creator<InputVideo> CREATOR = new Parcelable.Creator<InputVideo>() {
        @Override
        public InputVideo createFromParcel(Parcel in) {
            return new InputVideo(in);
        }

        @Override
        public InputVideo[] newArray(int size) {
            return new InputVideo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * The resource type is read back from the parcel here, so the "IV" tag from the no-arg
     * constructor is not applied.
     */
    protected InputVideo(Parcel in) {
        super(in);
    }

    public InputVideo() {
        mResType = "IV";
    }


}
