package com.garrobex.platform.util;

import android.util.Log;

import java.util.Locale;
import java.util.regex.Pattern;

public class DebugLog {

    /**
     * -1 means no profile, so no profile prefix is added to messages.
     */
    private static long profileId = -1;

    private static Boolean forceLogging;

    public static final String tag = AppConstants.getAppName();

    private static final Pattern gmtOffsetPattern = Pattern.compile("GMT([-+]\\d{4})$");

    private static final Class<?> objectArrayClass = new Object[0].getClass();

    /**
     * While forceLogging is unset (null), forced logging is off.
     */
    protected static boolean isForceLogging() {
        if (forceLogging == null) {
            return false;
        }
        return forceLogging;
    }

    /**
     * Check the current android logger logging level vs the level requested by the caller
     *
     * @param tag   the tag for this log entry
     * @param level the required level of this log
     * @return true if logging at that leve is enabled, false otherwise
     */
    public static boolean isLoggable(String tag, int level) {
        // Levels below VERBOSE are never logged.
        if (Log.VERBOSE > level) {
            return false;
        }

        // Tags must be less than 23 printable characters
        return Log.isLoggable(tag != null && tag.length() > 23 ? tag.substring(0, 22) : tag, level)
                || Log.isLoggable(DebugLog.tag, level)
                || isForceLogging();
    }

    /**
     * Used to format a log message from a string and parameters.
     *
     * @param fmt  the message to format
     * @param args the parameters to use
     * @return the formatted message
     */
    static String formatMessage(final String fmt, final Object... args) {
        String msg = fmt;
        try {
            // The prefix joins the format string before formatting, so it shows even when there
            // are no arguments. Example: profile 3 gives "(profile 3) ...".
            if (profileId != -1) {
                msg = "(profile " + profileId + ") " + msg;
            }
            msg = String.format(Locale.US, msg, args);
        } catch (Exception e) {
            Log.e(tag, "Exception occured when logging", e);
            msg = msg == null ? "null" : msg;
        }
        return msg;
    }

    /**
     * Debug log routine
     *
     * @param tag   the tag to use for this log entry
     * @param msg   the message to use for this log entry
     * @param paras additional parameters for formatting this log message
     * @return number of bytes written to the log
     */
    public static int debug(String tag, String msg, Object... paras) {
        if (isLoggable(tag, Log.DEBUG)) {
            return Log.d(tag, formatMessage(msg, paras));
        } else {
            // Returns 0 when nothing was written.
            return 0;
        }
    }
}
