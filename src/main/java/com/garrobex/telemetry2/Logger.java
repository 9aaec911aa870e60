package com.garrobex.telemetry2;

import android.util.Log;

/**
 * Wraps android.util.Log: debug builds log every level, and release builds follow the per-tag log
 * level.
 */
public class Logger {

    /**
     * Write debug level log message
     *
     * @param tag message tag
     * @param msg message to log
     */
    public static void debug(String tag, String msg) {
        if (isLoggable(tag, Log.DEBUG)) {

            Log.d(tag, msg);

        }
    }

    /**
     * Write error level log message
     *
     * @param tag message tag
     * @param msg message to log
     */
    public static void error(String tag, String msg) {
        if (isLoggable(tag, Log.ERROR)) {
            Log.e(tag, msg);
        }
    }

    /**
     * Write error level log message with a throwable
     *
     * @param tag message tag
     * @param msg message to log
     * @param tr  throwable associated with the log
     */
    public static void error(String tag, String msg, Throwable tr) {
        if (isLoggable(tag, Log.ERROR)) {
            Log.e(tag, msg, tr);
        }
    }

    /**
     * Write info level log message
     *
     * @param tag message tag
     * @param msg message to log
     */
    public static void info(String tag, String msg) {
        if (isLoggable(tag, Log.INFO)) {
            Log.i(tag, msg);
        }
    }

    /**
     * Write verbose level log message
     *
     * @param tag message tag
     * @param msg message to log
     */
    public static void verbose(String tag, String msg) {
        if (isLoggable(tag, Log.VERBOSE)) {
            Log.v(tag, msg);
        }
    }

    public static boolean isLoggable(String tag, int level) {
        // Debug builds skip Log.isLoggable entirely.
        if (TelemetryManager.isDebugBuild()) {
            return true;
        } else {
            // limit the amount of characters kept for our tag on release builds
            int maxTagSize = 23;
            int tagLength = Math.min(tag.length(), maxTagSize);
            return Log.isLoggable(tag.substring(0, tagLength), level);
        }
    }
}
