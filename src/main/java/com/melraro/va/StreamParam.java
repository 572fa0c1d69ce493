/*
 * Wraps a Bundle as a typed key-value store, and every accessor delegates to it. A missing key, or
 * a key stored under another type, yields the given default, or zero, false or null when no
 * default is given.
 */
package com.melraro.va;

import android.os.Bundle;
import android.os.Parcelable;

/**
 * The parameters of a media session by key, such as "stream-id", "video-delay",
 * "forbid-hw-on-video" or "private-password" (VAHelper.setBundleParams lists those it reads).
 */
public class StreamParam {
    private final Bundle mValues;

    public StreamParam() {
        mValues = new Bundle();
    }

    public StreamParam(StreamParam other) {
        // Copies the mappings into a new Bundle, so later sets on either object leave the other
        // unchanged; the stored objects themselves are shared.
        mValues = new Bundle(other.mValues);
    }

    public void setBoolean(String key, boolean value) {
        mValues.putBoolean(key, value);
    }

    public void setInteger(String key, int value) {
        mValues.putInt(key, value);
    }

    public void setString(String key, String value) {
        mValues.putString(key, value);
    }

    public void setParcelable(String key, Parcelable value) {
        mValues.putParcelable(key, value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mValues.getBoolean(key, defaultValue);
    }

    public int getInteger(String key, int defaultValue) {
        return mValues.getInt(key, defaultValue);
    }

    /**
     * A missing key gives 0.
     */
    public int getInteger(String key) {
        return mValues.getInt(key);
    }

    public long getLong(String key, long defaultValue) {
        return mValues.getLong(key, defaultValue);
    }

    public String getString(String key) {
        return mValues.getString(key);
    }

    public <T extends Parcelable> T getParcelable(String key) {
        return mValues.getParcelable(key);
    }
}
