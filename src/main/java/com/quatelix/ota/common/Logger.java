package com.quatelix.ota.common;

import android.util.Log;

/**
 * Static logging front for the SDK over android.util.Log. A null message is logged as "null",
 * since callers pass e.getMessage(), which Log itself rejects.
 */
public class Logger {

    private static String msg(String msg) {
        return msg == null ? "null" : msg;
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg(msg));
    }
}
