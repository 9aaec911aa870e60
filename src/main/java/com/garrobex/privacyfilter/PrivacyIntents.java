/*
 * Builds the intents the app uses to reach ShadeSettingsActivity, ToggleActivity and
 * PrivacyService. Each service intent carries a "task" extra that names the operation ("start",
 * "stop", "quick_setting" or "show_message"), plus that task's own extras. The send methods pass
 * these intents straight to Context.startService, and startShadeSettings passes its intent to
 * startActivity.
 */
package com.garrobex.privacyfilter;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceActivity;

public class PrivacyIntents {

  public static Intent createShadeSettingsIntent(Context context, boolean warnPermissions) {
    Intent settings = new Intent();

    settings.setClass(context, ShadeSettingsActivity.class);

    // Don't keep the settings activity in the recent apps list.
    settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
      Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
      Intent.FLAG_ACTIVITY_NO_ANIMATION);

    // EXTRA_SHOW_FRAGMENT makes PreferenceActivity open this fragment directly, and
    // ShadeSettingsActivity.isValidFragment accepts only this class name.
    settings.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
      ShadeSettingsActivity.PrivacyFilterPreferenceFragment.class.getName());

    // Read in PrivacyFilterPreferenceFragment.onCreate, where it forces the overlay permission
    // dialog even before Nougat.
    if (warnPermissions) {
      settings.putExtra("warn_permissions", true);
    }

    return settings;
  }

  public static void startShadeSettings(Context context, boolean warnPermissions) {
    // startActivity works from a non-activity context here because createShadeSettingsIntent sets
    // FLAG_ACTIVITY_NEW_TASK.
    context.startActivity(PrivacyIntents.createShadeSettingsIntent(context, warnPermissions));
  }

  public static Intent createStopServiceIntent(Context context, String clickSource) {
    Intent intent = new Intent(context, PrivacyService.class);

    intent.putExtra("task", "stop");
    // "type" records which entry point sent the request, such as "icon", "settings" or "bbci".
    intent.putExtra("type", clickSource);

    return intent;
  }

  public static void sendStopService(Context context, String clickSource) {
    context.startService(createStopServiceIntent(context, clickSource));
  }

  public static Intent createStartServiceIntent(Context context, String clickSource) {
    Intent intent = new Intent(context, PrivacyService.class);

    intent.putExtra("task", "start");
    intent.putExtra("type", clickSource);

    return intent;
  }

  public static Intent createToggleIntent(Context context, String clickSource) {
    Intent toggleIntent = new Intent(context, ToggleActivity.class);
    // A new task is needed because callers such as the quick settings tile start it from a service
    // context.
    toggleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return toggleIntent;
  }

  public static void sendStartService(Context context, String clickSource) {
    context.startService(PrivacyIntents.createStartServiceIntent(context, clickSource));
  }

  public static void sendQuickSettingTile(Context context, boolean enable) {
    Intent intent = new Intent(context, PrivacyService.class);

    intent.putExtra("task", "quick_setting");
    // Tells the service whether the tile is now present: true from onTileAdded, false from
    // onTileRemoved.
    intent.putExtra("quick_setting_tile_on", enable);

    context.startService(intent);
  }

  public static void sendShowMessage(Context context, int messageId) {
    Intent intent = new Intent(context, PrivacyService.class);

    intent.putExtra("task", "show_message");
    intent.putExtra("show_message_id", messageId);

    context.startService(intent);
  }
}
