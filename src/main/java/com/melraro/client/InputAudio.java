/*
 * A peer-unit resource whose type string is "IA"; it adds no fields and relies on `PeerUnitRes`
 * for parcelling.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

public class InputAudio extends PeerUnitRes {

    public final static Parcelable.Creator<InputAudio> CREATOR = new Parcelable.Creator<InputAudio>(){

        @Override
        public InputAudio createFromParcel(Parcel parcel) {
            return new InputAudio(parcel);
        }

        @Override
        public InputAudio[] newArray(int i) {
            return new InputAudio[i];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);

    }

    /**
     * Everything, including the resource type, is restored by the superclass constructor.
     */
    protected InputAudio(Parcel parcel) {
        super(parcel);
    }

    public InputAudio(){
        mResType = "IA";
    }
}
