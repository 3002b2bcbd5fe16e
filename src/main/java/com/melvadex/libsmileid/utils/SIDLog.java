/*
 * Sends each message to the Android log at the level its method names (debug, info, warning or
 * error), with the caller's tag unchanged.
 */
package com.melvadex.libsmileid.utils;

import android.util.Log;

/**
 * The SDK's log.
 */
public class SIDLog {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
