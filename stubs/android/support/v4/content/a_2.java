package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in for the support library's ContextCompat under the obfuscated name the code was built
 * against (no registry serves it). Each member hands on to support-compat's ContextCompat.
 */
public class a_2 {

    /** getColor */
    public static int c(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    /** checkSelfPermission */
    public static int b(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
