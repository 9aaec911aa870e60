/*
 * Picks the profile to read module properties from via ProfileManager: normally the current one,
 * but the oldest profile when the current one is managed and cross-profile is enabled.
 */
package com.garrobex.concierge;

import android.content.Context;

import com.garrobex.profile.Profile;
import com.garrobex.profile.ProfileManager;

/**
 *
 * An helper class to select the profile to query modules' properties from.
 *
 *
 * @hide
 */
public class ProfileSelector {

  /**
   * Returns the profile which is active to the user at a given time. When the current profile is a
   * managed profile and cross-profile is enabled, the oldest profile is returned instead.
   *
   * @param context the context used to query the profiles
   * @return the active profile
   */
  public static Profile getActiveProfile(Context context) {
    Profile activeProfile = ProfileManager.getCurrentProfile(context);
    // Both conditions are needed; a managed profile without cross-profile access is returned as
    // is.
    if (ProfileManager.isManagedProfile(context, activeProfile)
        && ProfileManager.isCrossProfileEnabled(context)) {
      return ProfileManager.getOldestProfile(context);
    }

    return activeProfile;
  }

}
