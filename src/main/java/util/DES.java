/*
 * Wraps a native DES library behind an int handle. getNativeInstance returns one cached object per
 * key, creating the native handle when the object is new or its handle is zero. nativeEnc and
 * nativeDec pass a byte range of dst to native code under that handle. nativeDestory frees the
 * handle, and a later getNativeInstance call with the same key re-initializes it.
 */
package util;

import java.util.HashMap;

public class DES {
    static {
        System.loadLibrary("Des");
    }
    private static HashMap<String, DES> sInstanceMap;
    private int mHandle = 0;

    public static DES getNativeInstance(byte[] desKey) {
        // Instances are cached per key, using the key bytes as the map key
        StringBuffer _desKey = new StringBuffer();
        for (byte b : desKey) {
            // Builds the cache key as signed byte values each followed by a comma, so bytes {1,
            // -2} give "1,-2,".
            _desKey.append(String.valueOf(b)).append(',');
        }
        if (sInstanceMap == null) {
            sInstanceMap = new HashMap<>();
        }
        if (sInstanceMap.containsKey(_desKey.toString())) {
            DES des = sInstanceMap.get(_desKey.toString());
            // A zero handle means nativeDestory ran, so the cached object is re-initialized rather
            // than replaced.
            if (des.mHandle == 0) {
                des.mHandle = des.nativeInit(desKey);
            }
            return des;
        } else {
            DES des = new DES();
            des.mHandle = des.nativeInit(desKey);
            sInstanceMap.put(_desKey.toString(), des);
            return des;
        }
    }

    /**
     * Synchronized, so calls on one instance never overlap; a zero handle throws before any native
     * call.
     */
    public synchronized void nativeDec(byte[] dst, int offset, int len) {
        if (mHandle == 0) {
            throw new RuntimeException("not init yet!");
        }
        nativeDec(mHandle, dst, offset, len);
    }

    public synchronized void nativeEnc(byte[] dst, int offset, int len) {
        if (mHandle == 0) {
            throw new RuntimeException("not init yet!");
        }
        nativeEnc(mHandle, dst, offset, len);
    }

    public void nativeCancel() {
        // Reads the handle once into a local and takes no lock, so it can run while nativeEnc or
        // nativeDec holds the monitor.
        int mHandle = this.mHandle;
        if (mHandle == 0) {
            throw new RuntimeException("not init yet!");
        }
        nativeCancel(mHandle);
    }

    /**
     * Safe to call repeatedly, since the handle is zeroed after release; the object stays in the
     * cache.
     */
    public synchronized void nativeDestory() {
        if (mHandle != 0) {
            nativeDestory(mHandle);
            mHandle = 0;
        }
    }

    private native int nativeInit(byte[] desKey);

    private native void nativeDestory(int id);

    private native void nativeEnc(int id, byte[] dst, int offset, int len);

    private native void nativeDec(int id, byte[] dst, int offset, int len);

    private native void nativeCancel(int id);
}
