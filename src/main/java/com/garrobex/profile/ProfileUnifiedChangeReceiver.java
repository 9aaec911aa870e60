/*
 * Handles the hybrid agent's cross-profile state broadcast by making ProfileManager drop its
 * cached state and query it again at once; other actions are ignored.
 */
package com.garrobex.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ProfileUnifiedChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals("com.garrobex.hybridagent.CROSS_PROFILE_STATE_CHANGED")) {

            Log.i("ProfilePolicy", "Cross-profile state changed");

            // Force a fetch of the cross profile state
            try {
                // Resetting to UNKNOWN first makes the following query run immediately and count
                // as a change, so observers are notified unless the result is UNKNOWN.
                ProfileManager.resetCrossProfileState();
                ProfileManager.isCrossProfileEnabled(context);
            } catch (Exception ex) {
                Log.w("ProfilePolicy", "onReceive: can't communicate with profile manager, signature mismatch? Caused by " + ex.getMessage());
            }
        }
    }
}
