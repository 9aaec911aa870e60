package com.garrobex.redactor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.garrobex.PersistentNotification;
import com.garrobex.Utilities;
import com.garrobex.concierge.ConciergeManager;
import com.garrobex.concierge.DependencyCheck;
import com.garrobex.concierge.LicenseState;
import com.garrobex.concierge.ResultCallback;
import com.garrobex.privacyfilter.LaunchSettingsDialog;
import com.garrobex.privacyfilter.R;

import java.util.List;

/**
 * A {@link PreferenceActivity} that presents a set of application settings as
 * a single list.
 */
public class RedactorSettingsActivity extends PreferenceActivity {
    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener summaryListener = new SummaryUpdater();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // on exit of the Settings panel make sure that the service is running
        if (Utilities.canDrawOverlays(this)) {
            // The service is started only when the overlay permission is held. The application
            // context keeps the start independent of this activity, which is finishing.
            RedactorIntents.startService(getApplicationContext());
        }
        // This also removes the task from recents, matching EXCLUDE_FROM_RECENTS on the launching
        // intent.
        finishAndRemoveTask();
    }

    /**
     * This method stops fragment injection in malicious applications.
     * Make sure to deny any unknown fragments here.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only the fragment named by RedactorIntents.createSettingsIntent is accepted. Any other
        // EXTRA_SHOW_FRAGMENT value is refused.
        return RedactorSettingsActivity.RedactorPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.pref_headers_redactor, target);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        // Always single pane, whatever the screen size.
        return false;
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static class SummaryUpdater implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(final Preference preference, final Object value) {
            // value must not be null. bindPreference always passes the stored string or the given
            // default.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // A value not in the list gives index -1 and clears the summary instead of
                // indexing out of range.
                int index = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);
            }

            if (preference.getKey().equals("pref_notification_default")) {
                // this is new default notification settings, so refresh the
                // notification after the prefs were commited
                Handler handler = new Handler(Looper.getMainLooper());
                // The change listener runs before the new value is stored. Posting delays the
                // refresh until after this callback returns, so it reads the saved value rather
                // than the old one.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        PersistentNotification.refreshNotification(preference.getContext());
                    }
                });
            }

            // Returning true lets the new value be saved.
            return true;
        }
    }

    /**
     * Binds a preference's summary to its value, with an empty default value.
     */
    private static void bindDefaultPreference(Preference preference) {
        bindPreference(preference, "");
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #summaryListener
     */
    private static void bindPreference(Preference preference, String defaultValue) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(summaryListener);

        // Trigger the listener immediately with the preference's
        // current value.
        summaryListener.onPreferenceChange(preference, PreferenceManager
                .getDefaultSharedPreferences(preference.getContext())
                .getString(preference.getKey(), defaultValue));
    }

    /**
     * This fragment shows the general preferences.
     */
    public static class RedactorPreferenceFragment extends android.preference.PreferenceFragment implements Preference.OnPreferenceClickListener,
            LaunchSettingsDialog.SettingsDialogListener {
        /**
         * Registered in onAllAvailable after onResume and removed in onPause, so billing updates
         * arrive only while the fragment is resumed.
         */
        private ResultCallback billingListener;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Both resources append to one screen, so the common settings come first.
            addPreferencesFromResource(R.xml.pref_common_settings);
            addPreferencesFromResource(R.xml.pref_redactor);

            // refresh the notification whenever this preference is touched
            Preference pfNotificationPreference = findPreference("pref_privacy_filter_notification");
            // There is no null check, so one of the two resources must define this key.
            pfNotificationPreference.setOnPreferenceClickListener(this);

            boolean showPermissionsReminder = false;
            // On Nougat and later a missing overlay permission always brings up the dialog. On
            // earlier versions it appears only when the intent set warn_permissions.
            if (Utilities.isNougatOrLater()) {
                pfNotificationPreference.setSummary(R.string.pref_notification_tray_summary_android_n);

                // remind the user about the missing overlay permission
                showPermissionsReminder = !Utilities.canDrawOverlays(getActivity());
            } else {
                pfNotificationPreference.setSummary(R.string.pref_notification_tray_summary);
            }

            // in case no permissions are available then prominently ask for them
            if (!Utilities.canDrawOverlays(getActivity())) {
                if (getActivity().getIntent().getBooleanExtra("warn_permissions", false) ||
                        showPermissionsReminder) {
                    showOverlayPermissionDialog(R.string.turn_on_draw_over_message);
                }
            }

            // keep the summary in sync with the selected default notification
            bindDefaultPreference(findPreference("pref_notification_default"));

            // allow the user to restart the guided tutorial
            findPreference("pref_redactor_rerun_tutorial").setOnPreferenceClickListener(this);

            // Callbacks for other products are ignored.
            billingListener = new ResultCallback() {
                @Override
                public void onResult(String product) {
                    if ("com.garrobex.privacyfilter".equals(product)) {
                        refreshBillingState();
                    }
                }
            };

            // The explore links are appended last, and only on non-BlackBerry devices.
            if (!Utilities.isVendorBrandDevice()) {
                // show links to explore other Android apps
                addPreferencesFromResource(R.xml.pref_explore);
            }
        }

        private void refreshBillingState() {
            Activity activity = getActivity();
            // getActivity is null once the fragment is detached, and then nothing is done.
            if (activity != null) {
                LicenseState state = ConciergeManager.getInstance().getLicenseState(activity, "com.garrobex.privacyfilter");

                // This switch only logs. INIT changes no preferences in the next one.
                switch (state) {
                    case INIT:
                        Log.d("RedactSettingsActivity", "Billing State - Init");
                        break;
                    case PAID:
                        Log.d("RedactSettingsActivity", "Billing State - Paid");
                        break;
                    case NOT_PAID:
                        Log.d("RedactSettingsActivity", "Billing State - Not Paid");
                        break;
                    case TRIAL:
                        Log.d("RedactSettingsActivity", "Billing State - Trial");
                        break;
                }

                switch (state) {
                    case PAID:
                        // dont show the 'Subscribe' button for paid users
                        Preference preference = findPreference("pref_subscribe");
                        // The guard makes repeated refreshes for a paid user harmless once the
                        // button is gone.
                        if (preference != null) {
                            getPreferenceScreen().removePreference(preference);
                        }
                        break;
                    case NOT_PAID:
                    case TRIAL:
                        // add the 'Subscribe' button for unpaid and trial users if it hasn't been added yet
                        if (findPreference("pref_subscribe") == null) {
                            addPreferencesFromResource(R.xml.pref_subscribe);
                        }
                        break;
                }

            }
        }

        @Override
        public void onPause() {
            super.onPause();

            // Matches the addStateListener in onAllAvailable, so no billing callback reaches a
            // paused fragment.
            ConciergeManager.getInstance().removeStateListener(billingListener);
        }

        @Override
        public void onResume() {
            super.onResume();
            // The billing listener is registered only after the dependency check succeeds. If the
            // check fails, the whole task is closed.
            new DependencyCheck(getActivity(), "RedactSettingsActivity", null) {
                @Override
                protected void onCheckFailed() {
                    Log.e("RedactSettingsActivity", "Failed to install BBCI");

                    Activity activity = RedactorPreferenceFragment.this
                            .getActivity();
                    if (activity != null) {
                        activity.finishAndRemoveTask();
                    }
                }

                @Override
                protected void onAllAvailable() {
                    ConciergeManager.getInstance().addStateListener(billingListener);

                    refreshBillingState();
                }
            }
            .check();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            if (key.equals("pref_privacy_filter_notification")) {
                // The box has already been toggled when this runs, so isChecked is the new value.
                // The dialog shows only when the notification is being turned on without the
                // overlay permission. The cast requires this key to be a CheckBoxPreference.
                if (((CheckBoxPreference) preference).isChecked() &&
                        !Utilities.canDrawOverlays(preference.getContext())) {
                    showOverlayPermissionDialog(R.string.turn_on_draw_over_message);
                }

                // when the user touches the checkbox of this preference then
                // make sure the system notification is updated accordingly
                PersistentNotification.refreshNotification(preference.getContext());
            } else if (key.equals("pref_redactor_rerun_tutorial")) {
                // make sure the tutorial shows again and exit the app

                Context context = preference.getContext();

                // make sure the tutorial shows again
                SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(context).edit();
                // Values are stored as enum ordinals, so reordering TutorialStage or ShapeType
                // changes the meaning of saved settings.
                settings.putInt("pref_redactor_tutorial_state", RedactorService.TutorialStage.TUTORIAL_REDACT.ordinal());
                settings.putBoolean("pref_redactor_close_dont_show_again", getResources().getBoolean(R.bool.prefRedactorCloseDontShowAgainDefault));
                settings.putBoolean("pref_redactor_share_dont_show_again", getResources().getBoolean(R.bool.prefRedactorShareDontShowAgainDefault));
                settings.putInt("pref_redactor_shape", RedactorService.ShapeType.REDACT.ordinal());

                // apply writes to disk asynchronously, but later reads in this process already see
                // the new values.
                settings.apply();

                // The reset must come before shouldShow so the check sees the reset state.
                WhatsNewActivity.resetSeen(context);

                if (WhatsNewActivity.shouldShow(context)) {
                    // show the updated whats-new content
                    startActivity(new Intent(context, WhatsNewActivity.class));
                }

                // close the settings dialog so that the tutorial pops in front
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finishAndRemoveTask();
                }
            }
            // Every click is reported as handled.
            return true;
        }

        /**
         * Show the dialogue that directs the user to the Settings panel, and
         * from where he can enable 'Display over other apps' permission for
         * this app.
         *
         * @param messageRes string resource of the dialogue message
         */
        private void showOverlayPermissionDialog(int messageRes) {
            LaunchSettingsDialog dialog = new LaunchSettingsDialog();
            Bundle bundle = new Bundle();
            bundle.putInt(LaunchSettingsDialog.argTitleId, R.string.turn_on_draw_over_title);
            bundle.putInt(LaunchSettingsDialog.argMessageId, messageRes);
            bundle.putBoolean(LaunchSettingsDialog.argShowCancel, true);
            bundle.putString(LaunchSettingsDialog.argSettingsAction, Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            dialog.setArguments(bundle);
            dialog.setListener(this);
            dialog.show(getFragmentManager(), "launch_settings_fragment");
        }

        /**
         * Nothing to do after either choice. The permission is checked again on the next onCreate
         * or notification click.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onSettingsLaunched(DialogFragment dialog) {
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onSettingsCancelled(DialogFragment dialog) {

        }
    }
}
