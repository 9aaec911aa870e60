/*
 * Holds the fixed application name that DebugLog uses as its default log tag.
 */
package com.garrobex.platform.util;

public class AppConstants {

    private static String appName = "UnifiedEmail";

    public static String getAppName() {
        return appName;
    }
}
