/*
 * Stateless reporter: onMismatch only writes a warning to the Android log under the
 * IntegrityChecker tag and returns, changing nothing.
 */
package com.garrobex.integrity;

import android.util.Log;

/**
 * Watches the integrity of the licensing library's certificate. It keeps Object's own hash code, so
 * nothing about it can make a certificate check pass.
 */
public class IntegrityChecker {

    /**
     * Called when the certificate bytes do not match the expected hash; the caller has already
     * dropped the certificate.
     */
    public void onMismatch() {
        Log.w("IntegrityChecker", "Certificate integrity mismatch");
    }
}
