package com.melraro.client;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A node of the platform tree (domain, group, unit or resource): a name, a description, extra
 * values kept in a Bundle, and its children by id in the order they were added.
 */
public abstract class TSNode implements Parcelable {

    public String mName;
    protected String mDesc;
    protected TSNode mParent;
    protected Map<String, TSNode> mID2Children = new LinkedHashMap<>();
    private final Bundle mExtra = new Bundle();

    public TSNode() {
    }

    protected TSNode(Parcel in) {
        mName = in.readString();
        mDesc = in.readString();
        mExtra.putAll(in.readBundle(getClass().getClassLoader()));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mDesc);
        dest.writeBundle(mExtra);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public abstract String id();

    public String getName() {
        return mName;
    }

    public Bundle getExtra() {
        return mExtra;
    }

    public TSNode findById(String id) {
        return mID2Children.get(id);
    }

    public Set<Map.Entry<String, TSNode>> getChildrenSet() {
        return mID2Children.entrySet();
    }

    public void copyFrom(TSNode src) {
        mName = src.mName;
        mDesc = src.mDesc;
        mExtra.clear();
        mExtra.putAll(src.mExtra);
    }
}
