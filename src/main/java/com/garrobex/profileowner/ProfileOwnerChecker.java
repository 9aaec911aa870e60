/*
 * Reports whether any active device admin belongs to a profile owner app, by asking
 * DevicePolicyManager about each admin's package in turn.
 */
package com.garrobex.profileowner;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/**
 * Provides helper methods to get Profile Owner state.
 *
 * @hide
 */
public final class ProfileOwnerChecker {

  /**
   * Checks if any active device admin application is set as the Profile Owner application.
   *
   * @param context the context used to reach the device policy service
   * @return returns true if there is a ProfileOwner.
   */
  public static boolean hasProfileOwnerApp(Context context) {
    DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    List<ComponentName> activeAdmins = dpm.getActiveAdmins();
    // getActiveAdmins returns null when no admin is active, which yields false; the loop stops at
    // the first profile owner found.
    if (activeAdmins != null) {
      for (ComponentName admin : activeAdmins) {
        if (dpm.isProfileOwnerApp(admin.getPackageName())) {
          return true;
        }
      }
    }
    return false;
  }
}
