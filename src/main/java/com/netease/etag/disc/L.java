/*
 * Debug logging helpers that default the tag to "etag". Each overload checks DEBUG before calling
 * Log.d, and since DEBUG is the constant false, none of them logs anything.
 */
package com.netease.etag.disc;

import android.util.Log;

public class L {

    private static final boolean DEBUG = false;
    private static final String DEFAULT_TAG = "etag";

    public static void d(String msg) {
        d(DEFAULT_TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (DEBUG)
            Log.d(tag, msg);
    }

    public static void d(String msg, Throwable e) {
        d(DEFAULT_TAG, msg, e);
    }

    public static void d(String tag, String msg, Throwable e) {
        if (DEBUG)
            Log.d(tag, msg, e);
    }
}
