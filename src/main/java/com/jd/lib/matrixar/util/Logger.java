/*
 * Writes messages to the Android log under one fixed tag; the six static methods map to debug,
 * info and error levels, several as aliases.
 */
package com.jd.lib.matrixar.util;

import android.util.Log;

public final class Logger {
    private static final String TAG = "MatrixAr";

    public static void debug(String msg) { Log.d(TAG, msg); }
    public static void info(String msg) { Log.i(TAG, msg); }
    public static void log(String msg) { Log.i(TAG, msg); }
    public static void i(String msg) { Log.i(TAG, msg); }
    public static void error(String msg) { Log.e(TAG, msg); }
    public static void e(String msg) { Log.e(TAG, msg); }
}
