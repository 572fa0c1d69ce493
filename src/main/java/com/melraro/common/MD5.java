/*
 * Computes MD5 digests through MessageDigest and rethrows the checked missing-algorithm exception
 * as an unchecked one.
 */
package com.melraro.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    /**
     * Returns the 16-byte MD5 digest of data.
     */
    public static byte[] encrypt(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
