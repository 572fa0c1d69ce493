/*
 * Defines a PeerUnitRes variant whose no-arg constructor tags it with resource type "OA", which
 * then appears in its generateResId key. Its parcel code only defers to PeerUnitRes, so the layout
 * is the same.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

public class OutputAudio extends PeerUnitRes {

    public static final Parcelable.Creator<OutputAudio> CREATOR = new Parcelable.Creator<OutputAudio>() {
        @Override
        public OutputAudio createFromParcel(Parcel in) {
            return new OutputAudio(in);
        }

        @Override
        public OutputAudio[] newArray(int size) {
            return new OutputAudio[size];
        }
    };


    public OutputAudio() {
        mResType = "OA";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * The resource type is read back from the parcel here, so the "OA" tag from the no-arg
     * constructor is not applied.
     */
    protected OutputAudio(Parcel in) {
        super(in);
    }


}
