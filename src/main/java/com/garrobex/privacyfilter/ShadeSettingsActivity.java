/*
 * Settings screen for the privacy filter, built on PreferenceActivity with exactly one allowed
 * fragment. The fragment assembles preferences from several XML resources and prompts for the
 * draw-over-apps permission through LaunchSettingsDialog. After a DependencyCheck passes in
 * onResume, it listens to ConciergeManager license changes to add or remove the subscribe section,
 * and it drops that listener in onPause. A shared static change listener keeps the default
 * notification preference's summary matched to its value and refreshes the persistent
 * notification. Pressing back starts the filter when overlays are allowed and removes the task.
 */
package com.garrobex.privacyfilter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.garrobex.PersistentNotification;
import com.garrobex.Utilities;
import com.garrobex.concierge.ConciergeManager;
import com.garrobex.concierge.DependencyCheck;
import com.garrobex.concierge.LicenseState;
import com.garrobex.concierge.ResultCallback;

import java.util.List;

/**
 * Settings screen for Shade.
 */

public class ShadeSettingsActivity extends PreferenceActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onBackPressed() {
    // Back replaces the default finish: the filter starts with source "settings" only when the
    // overlay permission is present, and finishAndRemoveTask also drops the task, in line with the
    // recents exclusion set in createShadeSettingsIntent.
    if (Utilities.canDrawOverlays(this)) {
      PrivacyIntents.sendStartService(this.getApplicationContext(), "settings");
    }
    finishAndRemoveTask();
  }

  /**
   * Guards EXTRA_SHOW_FRAGMENT; PreferenceActivity refuses to load any fragment name this rejects.
   */
  @Override
  protected boolean isValidFragment(String fragmentName) {
    return PrivacyFilterPreferenceFragment.class.getName().equals(fragmentName);
  }

  @Override
  public void onBuildHeaders(List<Header> target) {
    loadHeadersFromResource(R.xml.pref_headers_shade, target);
  }

  public static class PrivacyFilterPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, LaunchSettingsDialog.SettingsDialogListener {

    /**
     * Created in onCreate, registered in onAllAvailable only after the dependency check passes,
     * and removed in onPause.
     */
    private ResultCallback billingListener;

    @Override
    public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      addPreferencesFromResource(R.xml.pref_common_settings);
      addPreferencesFromResource(R.xml.pref_privacy_filter);

      // Assumes the key exists in the loaded XML; findPreference would return null and the next
      // line would throw.
      Preference pref = findPreference("pref_privacy_filter_notification");
      pref.setOnPreferenceClickListener(this);
      if (Utilities.isNougatOrLater()) {
        pref.setSummary(R.string.pref_notification_tray_summary_android_n);
      } else {
        pref.setSummary(R.string.pref_notification_tray_summary);
      }

      // Keep the summary of the default notification preference in sync with its value
      initPreferenceSummary(findPreference("pref_notification_default"));

      // Ask about the overlay privilege if it hasn't been granted.
      boolean requestedWithIntent = getActivity().getIntent().getBooleanExtra("warn_permissions", false);
      // Example: the tile on an older device sends warn_permissions true and gets the dialog; on
      // Nougat or later the dialog appears whenever overlays are missing, with or without the
      // extra.
      if (!Utilities.canDrawOverlays(getActivity()) && (requestedWithIntent || Utilities.isNougatOrLater())) {
        showOverlayPermissionDialog(R.string.turn_on_draw_over_message);
      }
      pref = findPreference("pref_rerun_tutorial");
      pref.setOnPreferenceClickListener(this);

      // Filters on the license name so that changes to other licenses leave this screen alone.
      billingListener = new ResultCallback() {
        @Override
        public void onResult(String licenseName) {
          if ("com.garrobex.privacyfilter".equals(licenseName)) {
            updateBillingUi();
          }
        }
      };

      // pref_explore is appended last and is left out on vendor-brand devices.
      if (!Utilities.isVendorBrandDevice()) {
        addPreferencesFromResource(R.xml.pref_explore);
      }
    }

    /**
     * Reads the current license state and edits the screen: PAID removes the subscribe section,
     * NOT_PAID and TRIAL add it, and INIT changes nothing. The null activity check covers a
     * callback that arrives after the fragment has detached.
     */
    private void updateBillingUi() {

      Activity activity = getActivity();
      if (null != activity) {

        LicenseState state = ConciergeManager.getInstance().getLicenseState(activity, "com.garrobex.privacyfilter");

        switch (state) {
          case INIT:
            Log.d("ShadeSettingsActivity", "Billing State - Init");
            break;
          case NOT_PAID:
            Log.d("ShadeSettingsActivity", "Billing State - Not Paid");
            break;
          case PAID:
            Log.d("ShadeSettingsActivity", "Billing State - Paid");
            break;
          case TRIAL:
            Log.d("ShadeSettingsActivity", "Billing State - Trial");
            break;

          default:
            break;
        }

        switch (state) {
          case PAID:
            Preference subscribeCategory = findPreference("pref_subscribe");
            if (null != subscribeCategory) {
              getPreferenceScreen().removePreference(subscribeCategory);
            }
            break;
          case NOT_PAID:
          case TRIAL:
            // The lookup keeps repeated callbacks from adding the subscribe section twice.
            if (null == findPreference("pref_subscribe")) {
              addPreferencesFromResource(R.xml.pref_subscribe);
            }
            break;
          default:
            break;
        }
      }
    }

    @Override
    public void onPause() {
      super.onPause();

      // Paired with addStateListener in onAllAvailable, so license callbacks stop while the screen
      // is paused.
      ConciergeManager.getInstance().removeStateListener(billingListener);
    }

    @Override
    public void onResume() {
      super.onResume();

      // If the check fails, the whole settings task closes. If it passes, the fragment registers
      // for license changes and refreshes right away, so the current state shows without waiting
      // for a change. check() starts the work.
      DependencyCheck check = new DependencyCheck(getActivity(), "ShadeSettingsActivity", null) {
        @Override
        protected void onCheckFailed() {
          Log.e("ShadeSettingsActivity", "Failed to install BBCI");
          // The activity is read when the callback runs, not captured earlier, because the
          // fragment may have detached by then.
          Activity activity = PrivacyFilterPreferenceFragment.this.getActivity();
          if (null != activity) {
            activity.finishAndRemoveTask();
          }
        }

        @Override
        protected void onAllAvailable() {
          ConciergeManager.getInstance().addStateListener(PrivacyFilterPreferenceFragment.this.billingListener);

          PrivacyFilterPreferenceFragment.this.updateBillingUi();
        }
      };

      check.check();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
      String keyPref = preference.getKey();

      if (keyPref.equals("pref_privacy_filter_notification")) {
        // The checkbox has already toggled when the click listener runs, so this is the value the
        // user just chose.
        boolean on = ((CheckBoxPreference)preference).isChecked();
        if (on && !Utilities.canDrawOverlays(preference.getContext())) {
          /* Prompt for draw-over-apps permission if both enabling notifications and
           * the draw-over-apps has not been supplied.
           */
          showOverlayPermissionDialog(R.string.turn_on_draw_over_message);
        }
        // The notification refreshes whatever the permission outcome is.
        PersistentNotification.refreshNotification(preference.getContext());
      } else if (keyPref.equals("pref_rerun_tutorial")) {
        Context context = preference.getContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();

        // Restarts the tutorial at its first state, stored as an ordinal, so reordering
        // TutorialState's constants changes what saved values mean.
        edit.putInt("pref_tutorial_state",
          PrivacyService.TutorialState.TUTORIAL_GRAB_HANDLE.ordinal());

        // reset view area mode 2 back to mode 1
        int viewPositionMode = sp.getInt("pref_privacy_filter_view_area_mode",
          getResources().getInteger(R.integer.prefPrivacyFilterViewAreaModeDefault));

        // Example: a stored 2 becomes 1, while 0, 1 or any other value is written back unchanged;
        // when nothing is stored, the resource default is used.
        edit.putInt("pref_privacy_filter_view_area_mode", viewPositionMode == 2 ? 1 : viewPositionMode);
        edit.apply();

        // shouldShow is queried only after this reset.
        WhatsNewActivity.reset(context);

        if(WhatsNewActivity.shouldShow(context)) {
          Intent intent = new Intent(context, WhatsNewActivity.class);
          startActivity(intent);
        }

        Activity activity = getActivity();
        if (activity != null) {
          // Closes the settings task once the tutorial has been rearmed.
          activity.finishAndRemoveTask();
        }
      }

      // Returning true marks the click as handled for both keys.
      return true;
    }

    private void showOverlayPermissionDialog(int message) {
      LaunchSettingsDialog dialog = new LaunchSettingsDialog();
      Bundle args = new Bundle();
      args.putInt(LaunchSettingsDialog.argTitleId, R.string.turn_on_draw_over_title);
      args.putInt(LaunchSettingsDialog.argMessageId, message);
      args.putBoolean(LaunchSettingsDialog.argShowCancel, true);
      args.putString(LaunchSettingsDialog.argSettingsAction, Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
      dialog.setArguments(args);
      dialog.setListener(this);
      // All the dialog text and the overlay-permission action travel as arguments; the fragment
      // registers itself to receive the dialog's callbacks.
      dialog.show(getFragmentManager(), "launch_settings_fragment");
    }

    /**
     * Both callbacks are empty; the permission is checked again the next time onCreate or the
     * notification click runs.
     */
    @TargetApi(23)
    @Override
    public void onSettingsLaunched(DialogFragment dialog) {
    }

    @TargetApi(23)
    @Override
    public void onSettingsCancelled(DialogFragment dialog) {
    }
  }

  /**
   * Forces the single-pane layout on every screen size.
   */
  @Override
  public boolean onIsMultiPane() {
      return false;
  }

  /**
   * Static so the static fragment can call it; the empty string is the default when nothing is
   * stored.
   */
  private static void initPreferenceSummary(Preference pref) {
    applyPreferenceValue(pref, "");
  }

  /**
   * Updates the summary of a preference when its value changes.
   */
  private static Preference.OnPreferenceChangeListener summaryChangeListener = new SummaryChangeListener();

  /**
   * Attaches the summary listener to the preference and triggers it immediately
   * with the stored value of the preference.
   *
   * @param pref the preference to watch
   * @param defaultValue value used when nothing is stored for the preference
   */
  private static void applyPreferenceValue(Preference pref, String defaultValue) {

    // One stateless listener instance is shared by every preference that uses it.
    pref.setOnPreferenceChangeListener(summaryChangeListener);

    /* Trigger the listener immediately with the stored
     * pref value.
     */
    SharedPreferences sp =
      PreferenceManager.getDefaultSharedPreferences(pref.getContext());

    // SharedPreferences.getString throws ClassCastException if the stored value under this key is
    // not a String.
    String sp_value = sp.getString(pref.getKey(), defaultValue);

    // Calling the listener directly persists nothing; it only sets the summary and may post a
    // notification refresh.
    summaryChangeListener.onPreferenceChange(pref, sp_value);
  }

  /**
   * Sets the summary of list preferences to the display string of the new value
   * and refreshes the persistent notification when the default notification
   * setting changes.
   */
  private static class SummaryChangeListener implements
    Preference.OnPreferenceChangeListener {

    @Override
    public boolean onPreferenceChange(final Preference pref, Object value) {

      String sval = value.toString();

      if (pref instanceof ListPreference) {

        /* Preference is a ListPreference, set the summary text to be the
         * display string for the new value.
         */
        ListPreference list_pref = (ListPreference) pref;

        int list_index = list_pref.findIndexOfValue(sval);

        // A value with no matching entry clears the summary.
        pref.setSummary((list_index >= 0) ? list_pref.getEntries()[list_index] : null);
      }

      /* refresh the persistent notification when the default
       * notification setting has changed.
       */
      String key = pref.getKey();
      if (key.equals("pref_notification_default")) {
        // Posting defers the refresh until after this listener returns true and the preference
        // saves the new value, so the refresh reads the updated setting.
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
          @Override
          public void run() {
            PersistentNotification.refreshNotification(pref.getContext());
          }
        });
      }
      // Returning true lets the preference store the new value.
      return true;
    }
  }
}
