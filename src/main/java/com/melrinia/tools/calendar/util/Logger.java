package com.melrinia.tools.calendar.util;

import android.util.Log;

/**
 * Three-level log facade; every message goes out under one tag.
 */
public class Logger {

    private static final String TAG = "UcCalendar";

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

}
