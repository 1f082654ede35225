/*
 * Computes MD5 digests and renders them as hexadecimal text. The three MD5File overloads read a
 * path, a File or a stream through a 1 KB buffer into MessageDigest, convert the digest with
 * toHexString and return it upper-cased. MD5String hashes a string's bytes and returns lower-case
 * hex. A missing file yields an empty string, while any exception during hashing yields null.
 */
package com.veltadex.moocmate.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class HashUtil {
    public static char[] hexChar = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    public static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // Masking before the shift matters because the byte is sign-extended to int: for 0xAB,
            // & 0xf0 gives 0xA0 and >>> 4 gives 10, so 'a' is written; then & 0x0f gives 11, so
            // 'b'.
            sb.append(hexChar[(b[i] & 0xf0) >>> 4]);
            sb.append(hexChar[b[i] & 0x0f]);
        }
        return sb.toString();
    }

    public static String MD5File(String filePath) {
        File file = new File(filePath);
        if (!file.exists())
            return "";
        String result = null;
        try {
            InputStream mInputStream = new FileInputStream(filePath);
            byte[] buffer = new byte[1024];
            int len = 0;
            MessageDigest messagedigest = MessageDigest.getInstance("MD5");
            // read returns -1 at end of stream, which ends the loop; only the bytes actually read
            // are fed to the digest.
            while ((len = mInputStream.read(buffer)) > 0) {
                messagedigest.update(buffer, 0, len);
            }
            mInputStream.close();
            byte[] md5Out = messagedigest.digest();
            result = toHexString(md5Out);
            result = result.toUpperCase();
        } catch (Exception e) {
        }
        // This prints even when hashing failed, in which case result is still null.
        System.out.println("MD5  " + result);
        return result;
    }

    public static String MD5File(File file) {
        if (!file.exists())
            return "";
        String result = null;
        try {
            InputStream mInputStream = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int len = 0;
            MessageDigest messagedigest = MessageDigest.getInstance("MD5");
            while ((len = mInputStream.read(buffer)) > 0) {
                messagedigest.update(buffer, 0, len);
            }
            mInputStream.close();
            byte[] md5Out = messagedigest.digest();
            result = toHexString(md5Out);
            result = result.toUpperCase();
        } catch (Exception e) {
        }
        System.out.println("MD5  " + result);
        return result;
    }

    /**
     * The caller's stream is read to its end and closed here.
     */
    public static String MD5File(InputStream in) {
        String result = null;
        try {
            InputStream mInputStream = in;
            byte[] buffer = new byte[1024];
            int len = 0;
            MessageDigest messagedigest = MessageDigest.getInstance("MD5");
            while ((len = mInputStream.read(buffer)) > 0) {
                messagedigest.update(buffer, 0, len);
            }
            mInputStream.close();
            byte[] md5Out = messagedigest.digest();
            result = toHexString(md5Out);
            return result.toUpperCase();
        } catch (Exception e) {
        }
        return result;

    }


    public static String MD5String(String inStr) {
        MessageDigest md5 = null;
        try {
            // getBytes() uses the platform default charset, so non-ASCII text can hash differently
            // where the default differs.
            byte[] byteArray = inStr.getBytes();
            md5 = MessageDigest.getInstance("MD5");
            md5.update(byteArray);
            byte[] md5Bytes = md5.digest();
            char[] str = new char[md5Bytes.length * 2];
            int k = 0;
            for (byte md5Byte : md5Bytes) {
                // >>> binds tighter than &, so this is (md5Byte >>> 4) & 0xf; the mask drops the
                // sign-extension bits that >>> leaves on negative bytes. Unlike the file variants,
                // the result stays lower-case.
                str[k++] = hexChar[md5Byte >>> 4 & 0xf];
                str[k++] = hexChar[md5Byte & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
