/*
 * Helpers for the cache package: one turns a string into a fixed-length hex name used as a key,
 * and the other reads a whole file into memory.
 */
package com.netease.etag.disc;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util {

    /**
     * The lowercase hex MD5 of the string's UTF-8 bytes, used as the cache key.
     */
    public static String getMD5(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
            StringBuilder sbr = new StringBuilder();
            for (byte b : digest) {
                // Each byte yields two hex digits, high nibble first. Masking with 0xf drops the
                // sign bits, so byte -1 becomes "ff" and the result is always 32 characters.
                sbr.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sbr.toString();
        } catch (NoSuchAlgorithmException e) {
            // Both failures are rethrown unchecked, since every Java platform must provide MD5 and
            // UTF-8.
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The whole content of the file.
     */
    public static byte[] readFile(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8 * 1024];
            int count;
            // read returns -1 only at the end of the stream, and each short count is copied as it
            // is, so a file of any size, empty included, comes back whole.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            IoUtils.closeSilently(in);
        }
    }
}
