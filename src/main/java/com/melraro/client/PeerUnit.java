/*
 * Describes one peer unit as a tree node: its puid, resource type and index, enable and online
 * flags, device details, position, and audio, talk and PTZ values. A unit is made with the nested
 * Builder, refreshed from another node with copyFrom, or sent through an Android Parcel. For the
 * parcel, writeToParcel and the Parcel constructor must keep the same field order after TSNode's
 * own fields. id() returns the puid, while generateResId joins puid, resource type and index for
 * the resource subclasses. queryPuidRes hands the unit to MCHelper to fetch its resources.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

import com.melraro.channel.MC;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class PeerUnit extends TSNode {


    /**
     * Rebuilds a plain PeerUnit; each subclass declares its own CREATOR so the right type comes
     * back from a parcel.
     */
    public static final Parcelable.Creator<PeerUnit> CREATOR = new Parcelable.Creator<PeerUnit>() {
        @Override
        public PeerUnit createFromParcel(Parcel in) {
            return new PeerUnit(in);
        }

        @Override
        public PeerUnit[] newArray(int size) {
            return new PeerUnit[size];
        }
    };

    public PeerUnit() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // TSNode's fields go first, and the Parcel constructor below reads the rest in exactly
        // this order and with the same types, so a new field must be added at the same place in
        // both.
        super.writeToParcel(dest, flags);
        dest.writeString(mPuid);
        dest.writeString(mResType);
        dest.writeInt(mResIdx);
        // Booleans travel as ints 1 or 0; on reading, only 1 becomes true and any other value
        // becomes false.
        dest.writeInt(mEnable? 1 : 0);
        dest.writeInt(mOnline? 1 : 0);
        dest.writeString(mImmitted);
        dest.writeString(mModel);
        dest.writeString(mType);
        dest.writeString(mManufactureID);
        dest.writeString(mHardwareVersion);
        dest.writeString(mSoftwareVersion);
        dest.writeDouble(mLongitude);
        dest.writeDouble(mLatitude);
        dest.writeString(mDeviceId);
        dest.writeString(mRemark);
        dest.writeInt(mAudio);
        dest.writeInt(mTalk);
        dest.writeInt(mPTZ);
    }

    /**
     * This class's field initializers run after super(in) returns and before these reads, so every
     * value read here replaces its default.
     */
    protected PeerUnit(Parcel in) {
        super(in);
        mPuid = in.readString();
        mResType = in.readString();
        mResIdx= in.readInt();
        mEnable = in.readInt() == 1;
        mOnline = in.readInt() == 1;
        mImmitted = in.readString();
        mModel = in.readString();
        mType = in.readString();
        mManufactureID = in.readString();
        mHardwareVersion = in.readString();
        mSoftwareVersion = in.readString();
        mLongitude = in.readDouble();
        mLatitude = in.readDouble();
        mDeviceId = in.readString();
        mRemark = in.readString();
        mAudio = in.readInt();
        mTalk = in.readInt();
        mPTZ = in.readInt();
    }

    @Override
    public String id() {
        // The id is the puid alone, so resource type and index play no part for a plain PeerUnit.
        return mPuid;
    }

    /**
     * Starts as an empty string rather than null, so id() and generateResId see null only if null
     * is passed to setPuid or the Builder.
     */
    protected String mPuid = "";
    /**
     * Plain PeerUnit objects keep "ST", including those from the Builder, which has no resource
     * type setter; subclasses replace it in their no-arg constructors.
     */
    protected String mResType = "ST";
    protected int mResIdx = 0;

    protected boolean mEnable = true;
    protected boolean mOnline = true;

    protected String mImmitted;
    protected String mModel;
    protected String mType;
    protected String mManufactureID;
    protected String mHardwareVersion;
    protected String mSoftwareVersion;
    protected double mLongitude = 0;
    protected double mLatitude = 0;
    protected String mDeviceId;
    protected String mRemark;
    /**
     * mAudio, mTalk and mPTZ default to 1 and are stored as plain ints with no range check.
     */
    protected int mAudio = 1;
    protected int mTalk = 1;
    protected int mPTZ = 1;

    /**
     * Example: puid "A1", type "IV" and index 0 give "A1_IV_0". Being final, it builds the key the
     * same way for every subclass.
     */
    public final String generateResId(){
        return String.format("%s_%s_%d", mPuid, mResType, mResIdx);
    }

    /**
     * Passes along the interrupt, parser and IO exceptions declared by MCHelper.queryPUIDRes.
     */
    public int queryPuidRes(MC mc) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        return MCHelper.queryPUIDRes(mc, this);
    }

    public String getResType(){
        return mResType;
    }

    /**
     * Changing the index changes the generateResId key and therefore the id() of resource
     * subclasses.
     */
    public void setResIdx(int idx){
        this.mResIdx = idx;
    }

    public String getPuid() {
        return mPuid;
    }

    public void setPuid(String puid) {
        this.mPuid = puid;
    }

    public void setDesc(String desc){
        // Writes the inherited mDesc field directly.
        this.mDesc = desc;
    }

    public int getResIdx(){
        return mResIdx;
    }

    public boolean isENC(){
        // The constant is compared against mType, so a null mType gives false instead of an
        // exception.
        return "ENC".equals(mType);
    }

    public boolean isWENC(){
        return "WENC".equals(mType);
    }

    public boolean isOnline() {
        return mOnline;
    }

    public boolean isEnable() {
        return mEnable;
    }

    public void setEnable(boolean enable){
        mEnable = enable;
    }

    public String getModel() {
        return mModel;
    }

    public String getHardwareVersion() {
        return mHardwareVersion;
    }

    public String getSoftwareVersion() {
        return mSoftwareVersion;
    }

    public String getRemark() {
        return mRemark;
    }

    public void setOnline(boolean online){
        mOnline = online;
    }

    public double getLng(){
        return mLongitude;
    }

    public double getLat(){
        return mLatitude;
    }

    public void setName(String name){
        this.mName = name;
    }

    public void setSoftwareVersion(String version) {
        this.mSoftwareVersion = version;
    }

    public int getAudio() {
        return mAudio;
    }

    public int getTalk() {
        return mTalk;
    }

    public int getPTZ() {
        return mPTZ;
    }

    @Override
    public void copyFrom(TSNode src) {
        // TSNode's fields are copied first; when src is not a PeerUnit, only those change and this
        // unit's own fields keep their values.
        super.copyFrom(src);

        if (src instanceof PeerUnit){
            PeerUnit peerUnit = (PeerUnit) src;

            // Strings are assigned by reference; as String is immutable, the two nodes cannot
            // change each other's values through them.
            mPuid = peerUnit.mPuid;
            mResType = peerUnit.mResType;
            mResIdx = peerUnit.mResIdx;
            mEnable = peerUnit.mEnable;
            mOnline = peerUnit.mOnline;
            mImmitted = peerUnit.mImmitted;
            mModel = peerUnit.mModel;
            mType = peerUnit.mType;
            mManufactureID = peerUnit.mManufactureID;
            mHardwareVersion = peerUnit.mHardwareVersion;
            mSoftwareVersion = peerUnit.mSoftwareVersion;
            mLongitude = peerUnit.mLongitude;
            mLatitude = peerUnit.mLatitude;
            mDeviceId = peerUnit.mDeviceId;
            mRemark = peerUnit.mRemark;
            mAudio = peerUnit.mAudio;
            mTalk = peerUnit.mTalk;
            mPTZ = peerUnit.mPTZ;
        }
    }

    /**
     * Collects values through chained setters and applies them in build(); the fields it shares
     * with PeerUnit start with the same defaults, so unset values match a new PeerUnit.
     */
    public static class Builder{

        private String mName;

        private String mDesc;

        protected String mPuid = "";
        protected boolean mEnable = true;
        protected boolean mOnline = true;

        protected String mImmitted;
        protected String mModel;
        protected String mType;
        protected String mManufactureID;
        protected String mHardwareVersion;
        protected String mSoftwareVersion;
        protected double mLongitude = 0;
        protected double mLatitude = 0;
        protected String mDeviceId;
        protected String mRemark;
        protected int mAudio = 1;
        protected int mTalk = 1;
        protected int mPTZ = 1;

        protected int mResIdx = 0;

        public Builder setName(String name) {
            mName = name;
            return this;
        }

        public Builder setDesc(String desc) {
            mDesc = desc;
            return this;
        }

        public Builder setPuid(String puid) {
            mPuid = puid;
            return this;
        }

        public Builder setEnable(boolean enable) {
            mEnable = enable;
            return this;
        }

        public Builder setOnline(boolean online) {
            mOnline = online;
            return this;
        }

        public Builder setImmitted(String immitted) {
            mImmitted = immitted;
            return this;
        }

        public Builder setModel(String model) {
            mModel = model;
            return this;
        }

        public Builder setType(String type) {
            mType = type;
            return this;
        }

        public Builder setManufactureID(String manufactureID) {
            mManufactureID = manufactureID;
            return this;
        }

        public Builder setHardwareVersion(String hardwareVersion) {
            mHardwareVersion = hardwareVersion;
            return this;
        }

        public Builder setSoftwareVersion(String softwareVersion) {
            mSoftwareVersion = softwareVersion;
            return this;
        }

        public Builder setLongitude(double longitude) {
            mLongitude = longitude;
            return this;
        }

        public Builder setLatitude(double latitude) {
            mLatitude = latitude;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            mDeviceId = deviceId;
            return this;
        }

        public Builder setRemark(String remark) {
            mRemark = remark;
            return this;
        }

        public Builder setAudio(int audio) {
            mAudio = audio;
            return this;
        }

        public Builder setTalk(int talk) {
            mTalk = talk;
            return this;
        }

        public Builder setPTZ(int PTZ) {
            mPTZ = PTZ;
            return this;
        }

        public Builder setResIdx(int resIdx) {
            mResIdx = resIdx;
            return this;
        }

        /**
         * Each call creates a new PeerUnit, so one Builder can produce several units; mResType is
         * not set here and stays "ST".
         */
        public PeerUnit build(){
            PeerUnit peerUnit = new PeerUnit();
            peerUnit.mName = mName;
            peerUnit.mDesc = mDesc;
            peerUnit.mPuid = mPuid;
            // mResIdx is carried over so generateResId reflects the builder's index.
            peerUnit.mResIdx = mResIdx;

            peerUnit.mEnable = mEnable;
            peerUnit.mOnline = mOnline;
            peerUnit.mImmitted = mImmitted;
            peerUnit.mModel = mModel;
            peerUnit.mType = mType;
            peerUnit.mManufactureID = mManufactureID;
            peerUnit.mHardwareVersion = mHardwareVersion;
            peerUnit.mSoftwareVersion = mSoftwareVersion;
            peerUnit.mDeviceId = mDeviceId;
            peerUnit.mRemark = mRemark;

            peerUnit.mLatitude = mLatitude;
            peerUnit.mLongitude = mLongitude;
            peerUnit.mTalk =  mTalk;
            peerUnit.mAudio = mAudio;
            peerUnit.mPTZ = mPTZ;
            return peerUnit;
        }
    }
}
