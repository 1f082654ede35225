/*
 * A single static entry point for MD5 hashing of text; the hashing itself is done in HashUtil.
 */
package com.veltadex.moocmate.core.util;

import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a string as lowercase hex, used for cache keys and upload names.
 */
public class MD5Util {

    /**
     * Hands on to HashUtil.MD5String. The throws clause is kept for the callers, which catch it.
     */
    public static String getMD5(String str) throws NoSuchAlgorithmException {
        return HashUtil.MD5String(str);
    }
}
