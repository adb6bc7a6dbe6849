/*
 * Closes any Closeable without letting a null or a close failure reach the caller.
 */
package com.netease.etag.disc;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {

    /**
     * Closes the stream, ignoring null and an IOException.
     */
    public static void closeSilently(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing to do
        }
    }
}
