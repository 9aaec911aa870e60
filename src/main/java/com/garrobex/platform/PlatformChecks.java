/*
 * Reports two platform facts, each computed once and kept in a static Boolean where null means not
 * yet computed: whether Google services are on, read by reflection from a system property, and
 * whether a named class can be loaded.
 */
package com.garrobex.platform;

import java.lang.reflect.Method;

public class PlatformChecks {
    private static String propertyValue;

    private static Boolean googleServicesEnabled;

    public static boolean isGoogleServicesEnabled() {
        if (googleServicesEnabled == null) {
            try {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                String res = (String) get.invoke(null, "ro.product.google.services");
                // Only the exact value "disabled" yields false; any other value, and any
                // reflection failure caught below, yields true.
                googleServicesEnabled = "disabled".equals(res) ? false : true;
            } catch (Exception ignore) {
                googleServicesEnabled = true;
            }
        }
        return googleServicesEnabled;
    }

    private static Boolean hijackPresent;

    public static boolean isHijackAppPresent() {
        if (hijackPresent == null) {
            try {
                Class.forName("com.apperian.hijack.HijackApplication");
                hijackPresent = true;
            } catch (ClassNotFoundException ignore) {
                hijackPresent = false;
            }
        }
        return hijackPresent;
    }
}
