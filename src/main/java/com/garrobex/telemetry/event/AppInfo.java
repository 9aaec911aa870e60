/*
 * Immutable name-and-version pair; EventBuilder copies both into the appname and appversion
 * attributes, and build rejects the event when either is null or empty.
 */
package com.garrobex.telemetry.event;

public class AppInfo {
    private final String appVersion;
    private final String appName;

    public AppInfo(String appName, String appVersion) {
        this.appVersion = appVersion;
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppVersion() {
        return appVersion;
    }
}
