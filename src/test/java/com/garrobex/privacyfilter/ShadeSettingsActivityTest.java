/*
 * Exercises the shade settings screen under Robolectric and supplies static helpers that
 * RedactorSettingsActivityTest reuses for the same checks on its own screen. Each helper opens a
 * screen with `open`, finds its `PreferenceFragment` with `fragment`, and taps entries with
 * `click`, the same path a user tap takes. The overlay permission comes from
 * `ShadowSettings.setCanDrawOverlays`. `openWithPermission` sets it before opening and expects no
 * permission dialog, while the other helpers open without it and expect the dialog. `setUp` resets
 * `HostApp` before each test, because the subscribe helper installs it and changes its licence.
 */
package com.garrobex.privacyfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.widget.ListAdapter;

import com.garrobex.SettingsIntentActivity;
import com.garrobex.concierge.ConciergeManager;
import com.garrobex.concierge.HostApp;
import com.garrobex.concierge.LicenseState;
import com.garrobex.concierge.ResultCallback;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

/**
 * Shade settings; the static methods check what both settings screens share and serve
 * RedactorSettingsActivityTest too.
 */
@RunWith(RobolectricTestRunner.class)
public class ShadeSettingsActivityTest {

  /**
   * Application used for the whole test: its package manager, started activities and services, and
   * system services are all read from here.
   */
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Default preferences the screens read; tests write their starting state here before opening a
   * screen.
   */
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

  @Before
  public void setUp() throws Exception {
    // Puts `HostApp` back to its starting state so a licence set by one test does not reach the
    // next.
    HostApp.reset();
  }

  /**
   * Runs the activity through `setup()` and then drains the main looper, so fragments, dialogs and
   * other posted work exist before the caller looks.
   */
  public static Activity open(Class<? extends Activity> screen, Intent intent) {
    Activity settings = Robolectric.buildActivity(screen, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return settings;
  }

  /**
   * Returns the first `PreferenceFragment` attached to the activity, or null when there is none,
   * in which case the caller's next call fails.
   */
  public static PreferenceFragment fragment(Activity settings) {
    for (Fragment fragment : settings.getFragmentManager().getFragments()) {
      if (fragment instanceof PreferenceFragment) {
        return (PreferenceFragment) fragment;
      }
    }
    return null;
  }

  /** Taps the preference in the settings list. */
  public static void click(PreferenceFragment fragment, Preference preference) {
    // Looks the preference up by reference in the flattened root list. Only entries shown on the
    // root screen can be found, including the children of categories.
    PreferenceScreen screen = fragment.getPreferenceScreen();
    ListAdapter list = screen.getRootAdapter();
    for (int position = 0; position < list.getCount(); position++) {
      if (list.getItem(position) == preference) {
        // With a null parent, `PreferenceScreen` subtracts no header count, so the adapter
        // position is used as it is; the view and id are not needed.
        screen.onItemClick(null, null, position, 0);
        // The tap may post its result, such as a dialog, a started activity or a changed summary,
        // so the looper is drained before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return;
      }
    }
    // Fails the test with the preference's description when it is not on the root list.
    fail(preference.toString());
  }

  public static void click(PreferenceFragment fragment, String key) {
    click(fragment, fragment.findPreference(key));
  }

  /**
   * Opened with the overlay permission, the screen shows its common entries and, on this brand, the
   * explore entries (the EULA one leads to SettingsIntentActivity), without a permission dialog.
   */
  public static PreferenceFragment openWithPermission(Class<? extends Activity> screen, Intent intent) {
    // Set before opening because the screen decides whether to show the permission dialog while it
    // starts.
    ShadowSettings.setCanDrawOverlays(true);
    PreferenceFragment fragment = fragment(open(screen, intent));
    // With the permission there is no dialog fragment under the tag that the helper without
    // permission relies on.
    assertNull(fragment.getFragmentManager().findFragmentByTag("launch_settings_fragment"));
    assertEquals("Privacy Shade", fragment.findPreference("pref_notification_default").getSummary().toString());
    // Three top-level entries. The third one, at index 2, is a group whose fourth child, at index
    // 3, is the EULA entry tapped next.
    assertEquals(3, fragment.getPreferenceScreen().getPreferenceCount());
    click(fragment, ((PreferenceGroup) fragment.getPreferenceScreen().getPreference(2)).getPreference(3));
    // `getNextStartedActivity` removes the intent from the queue, so each started activity can be
    // read only once.
    Intent eula = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(SettingsIntentActivity.class.getName(), eula.getComponent().getClassName());
    assertEquals("com.garrobex.privacyfilter.action.SETTINGS_EULA", eula.getAction());
    return fragment;
  }

  /** The notification checkbox and list of a settings screen opened without the overlay permission. */
  public static void notificationSettingsRefreshItAndAskForTheOverlayPermission(PreferenceFragment fragment) {
    // Registers an activity that answers the manage-overlay action in the default category, so the
    // request sent from the dialog resolves.
    Application app = RuntimeEnvironment.getApplication();
    ComponentName overlaySettings = new ComponentName("com.android.settings", "com.android.settings.Overlay");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(overlaySettings);
    IntentFilter filter = new IntentFilter(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(overlaySettings, filter);
    // Without the permission, the screen shows its ask dialog under this tag.
    DialogFragment ask = (DialogFragment) fragment.getFragmentManager().findFragmentByTag("launch_settings_fragment");
    ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Drains the looper so the activity the button starts is queued before it is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
    NotificationManager notifications = app.getSystemService(NotificationManager.class);

    // First tap on the checkbox cancels notification 1 and drops the ask dialog. The second tap
    // posts the notification again and asks for the permission once more.
    click(fragment, "pref_privacy_filter_notification");
    assertNull(shadowOf(notifications).getNotification(1));
    assertNull(fragment.getFragmentManager().findFragmentByTag("launch_settings_fragment"));
    click(fragment, "pref_privacy_filter_notification");
    assertNotNull(shadowOf(notifications).getNotification(1));
    assertNotNull(fragment.getFragmentManager().findFragmentByTag("launch_settings_fragment"));

    // Opens the list of the default notification. Choosing item 1 changes the summary to "Privacy
    // Redactor" and gives the live notification the off-redactor title.
    click(fragment, "pref_notification_default");
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Privacy Redactor", fragment.findPreference("pref_notification_default").getSummary().toString());
    assertEquals(app.getString(R.string.notification_title_off_redactor),
        shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
  }

  /**
   * The subscribe section of a settings screen. The dependency check never reaches onAllAvailable
   * on this machine, so this does what it does there: registers the fragment's licence listener
   * and refreshes through it.
   */
  public static void subscribeSectionFollowsTheLicenceBehindTheCheck(PreferenceFragment fragment) throws Exception {
    // `HostApp` must be installed before the listener runs, or no licence state reaches the
    // fragment.
    HostApp.install();
    // `billingListener` is private, so reflection reads it. The listener is registered by hand, as
    // the check would register it after it passes.
    Field field = fragment.getClass().getDeclaredField("billingListener");
    field.setAccessible(true);
    ResultCallback listener = (ResultCallback) field.get(fragment);
    // Registered with `ConciergeManager` so that the later `setLicense` calls reach the fragment.
    ConciergeManager.getInstance().addStateListener(listener);
    listener.onResult("com.garrobex.privacyfilter");

    // The refresh is posted: the subscribe entry is missing until the main looper is drained.
    assertNull(fragment.findPreference("pref_subscribe"));
    shadowOf(Looper.getMainLooper()).idle();
    assertNotNull(fragment.findPreference("pref_subscribe"));
    // No idling follows a `setLicense` call, so these changes reach the screen at once: PAID hides
    // the entry, while TRIAL and NOT_PAID show it.
    HostApp.setLicense(LicenseState.PAID, -1, 0);
    assertNull(fragment.findPreference("pref_subscribe"));
    HostApp.setLicense(LicenseState.TRIAL, 30, 1);
    assertNotNull(fragment.findPreference("pref_subscribe"));
    HostApp.setLicense(LicenseState.NOT_PAID, -1, 0);
    // With the entry shown, the screen has four top-level entries.
    assertEquals(4, fragment.getPreferenceScreen().getPreferenceCount());
  }

  /**
   * Back closes the screen and, only with the overlay permission, sends the start request it
   * returns. Another fragment name is refused.
   */
  public static Intent backRestartsOnlyWithPermissionAndOtherFragmentsAreRefused(Class<? extends Activity> screen, Intent intent) {
    Activity settings = open(screen, intent);
    // Without the permission, back only finishes the screen, and no service is started.
    settings.onBackPressed();
    assertTrue(settings.isFinishing());
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

    Intent other = new Intent(intent).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PreferenceFragment.class.getName());
    // A fragment name the screen does not accept makes `PreferenceActivity` throw while it is
    // created.
    assertThrows(IllegalArgumentException.class, () -> Robolectric.buildActivity(screen, other).create());

    ShadowSettings.setCanDrawOverlays(true);
    // With the permission, back sends a start request. It is returned so each screen can check its
    // own target and type.
    open(screen, intent).onBackPressed();
    Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals("start", start.getStringExtra("task"));
    return start;
  }

  @Test
  public void opensOnItsFragmentAndRerunTutorialResetsTheShadeTutorialOpensWhatsNewAndCloses() {
    // Starting state: a tutorial state, view area mode 2, and all four feature sets switched off
    // before the screen opens.
    prefs.edit().putInt("pref_tutorial_state", 99).putInt("pref_privacy_filter_view_area_mode", 2)
        .putBoolean("show_feature_set_1", false).putBoolean("show_feature_set_2", false)
        .putBoolean("show_feature_set_3", false).putBoolean("show_feature_set_4", false).commit();
    PreferenceFragment fragment = openWithPermission(ShadeSettingsActivity.class, PrivacyIntents.createShadeSettingsIntent(app, false));
    assertTrue(fragment instanceof ShadeSettingsActivity.PrivacyFilterPreferenceFragment);

    // Rerun tutorial sets the tutorial back to the grab-handle state, sets the view area mode to
    // 1, opens What's New and closes the screen.
    click(fragment, "pref_rerun_tutorial");

    assertEquals(PrivacyService.TutorialState.TUTORIAL_GRAB_HANDLE.ordinal(), prefs.getInt("pref_tutorial_state", -1));
    assertEquals(1, prefs.getInt("pref_privacy_filter_view_area_mode", -1));
    assertEquals(WhatsNewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    assertTrue(fragment.getActivity().isFinishing());
  }

  @Test
  public void notificationSettingsRefreshItAndAskForTheOverlayPermission() {
    // Opens without the permission so that the ask dialog is present for the shared helper.
    notificationSettingsRefreshItAndAskForTheOverlayPermission(
        fragment(open(ShadeSettingsActivity.class, PrivacyIntents.createShadeSettingsIntent(app, false))));
  }

  @Test
  public void subscribeSectionFollowsTheLicenceBehindTheCheck() throws Exception {
    subscribeSectionFollowsTheLicenceBehindTheCheck(
        fragment(open(ShadeSettingsActivity.class, PrivacyIntents.createShadeSettingsIntent(app, false))));
  }

  @Test
  public void backRestartsTheShadeOnlyWithPermissionAndOtherFragmentsAreRefused() {
    Intent start = backRestartsOnlyWithPermissionAndOtherFragmentsAreRefused(ShadeSettingsActivity.class,
        PrivacyIntents.createShadeSettingsIntent(app, false));
    // For the shade screen, the start request goes to `PrivacyService` with type "settings".
    assertEquals(PrivacyService.class.getName(), start.getComponent().getClassName());
    assertEquals("settings", start.getStringExtra("type"));
  }
}
