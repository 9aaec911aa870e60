package com.garrobex.redactor;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceActivity;

/**
 * This contains common code that is used to create intents for Redactor components.
 */
public class RedactorIntents {
    /**
     * Creates an intent for Redactor Settings that are shown by default.
     */
    public static Intent createSettingsIntent(Context context, boolean warnPermissions) {
        Intent intent = new Intent();
        intent.setClass(context, RedactorSettingsActivity.class);
        // NEW_TASK allows starting from a service or tile. EXCLUDE_FROM_RECENTS keeps settings out
        // of recents, and NO_ANIMATION skips the opening transition.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                        Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // This opens the preference fragment directly instead of the header list. The name must
        // pass RedactorSettingsActivity.isValidFragment.
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                RedactorSettingsActivity.RedactorPreferenceFragment.class.getName());

        // ask the settings to prompt the user to enable the overlay permission if needed
        if (warnPermissions) {
            // RedactorPreferenceFragment.onCreate reads this, and it only has an effect while the
            // overlay permission is missing.
            intent.putExtra("warn_permissions", true);
        }

        return intent;
    }

    public static void startSettings(Context context, boolean warnPermissions) {
        // The intent already carries NEW_TASK, so any Context can start it.
        context.startActivity(createSettingsIntent(context, warnPermissions));
    }

    /**
     * Creates the 'Stop' intent for Redactor service.
     *
     * @param context App or Activity context to use to leverage in the
     *                construction of {@link Intent}.
     */
    public static Intent createStopServiceIntent(Context context) {
        Intent intent = new Intent(context, RedactorService.class);
        // Start and stop target the same service component and differ only in the "task" extra.
        intent.putExtra("task", "stop");
        return intent;
    }

    /**
     * Stops Redactor service.
     *
     * @param context App or Activity context to use to leverage in the
     *                construction of {@link Intent}.
     */
    public static void stopService(Context context) {
        // Stopping is sent through startService with the stop task, so the service itself receives
        // the request rather than being stopped directly.
        context.startService(createStopServiceIntent(context));
    }

    /**
     * Creates the 'Start' intent for Redactor service.
     *
     * @param context App or Activity context to use to leverage in the
     *                construction of {@link Intent}.
     */
    public static Intent createStartServiceIntent(Context context) {
        Intent intent = new Intent(context, RedactorService.class);
        intent.putExtra("task", "start");
        return intent;
    }

    /**
     * Creates the intent that launches the Redactor toggle activity in a new task.
     *
     * @param context App or Activity context to use to leverage in the
     *                construction of {@link Intent}.
     */
    public static Intent createToggleIntent(Context context) {
        Intent intent = new Intent(context, RDToggleActivity.class);
        // NEW_TASK lets this be started from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Starts Redactor service.
     *
     * @param context App or Activity context to use to leverage in the
     *                construction of {@link Intent}.
     */
    public static void startService(Context context) {
        context.startService(createStartServiceIntent(context));
    }

}
