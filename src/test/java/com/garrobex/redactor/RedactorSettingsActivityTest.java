/*
 * Runs ShadeSettingsActivityTest's shared checks against RedactorSettingsActivity and its
 * fragment, opened with the redactor's settings intent. The checks are imported statically, so
 * these tests only supply the activity class and intent and assert what is specific to the
 * redactor. The first test seeds every preference that rerunning the tutorial is meant to reset.
 * It then clicks that preference and checks the reset values, the launch of WhatsNewActivity and
 * that the activity finishes.
 */
package com.garrobex.redactor;

import static com.garrobex.privacyfilter.ShadeSettingsActivityTest.click;
import static com.garrobex.privacyfilter.ShadeSettingsActivityTest.fragment;
import static com.garrobex.privacyfilter.ShadeSettingsActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.garrobex.concierge.HostApp;
import com.garrobex.privacyfilter.ShadeSettingsActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RedactorSettingsActivityTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

  @Before
  public void setUp() throws Exception {
    // No RedactorDriver is used here, so HostApp is reset directly before each test.
    HostApp.reset();
  }

  @Test
  public void opensOnItsFragmentAndRerunTutorialResetsTheRedactorTutorialAndDialogsOpensWhatsNewAndCloses() {
    // Each preference gets a value away from what the rerun leaves, so every assert below sees a
    // change. The feature-set flags are seeded too, but only the launch of WhatsNewActivity is
    // checked afterwards.
    prefs.edit().putInt("pref_redactor_tutorial_state", 99).putInt("pref_redactor_shape", 2)
        .putBoolean("pref_redactor_close_dont_show_again", true).putBoolean("pref_redactor_share_dont_show_again", true)
        .putBoolean("rd_show_feature_set_1", false).putBoolean("rd_show_feature_set_2", false)
        .putBoolean("rd_show_feature_set_3", false).putBoolean("rd_show_feature_set_4", false).commit();
    // Unlike the other tests, this one opens through openWithPermission. The result must be the
    // redactor's own fragment, not the shade's.
    PreferenceFragment fragment = ShadeSettingsActivityTest.openWithPermission(RedactorSettingsActivity.class,
        RedactorIntents.createSettingsIntent(app, false));
    assertTrue(fragment instanceof RedactorSettingsActivity.RedactorPreferenceFragment);

    click(fragment, "pref_redactor_rerun_tutorial");

    // The rerun sets the tutorial back to its first stage and the shape back to REDACT, and clears
    // both don't-show preferences.
    assertEquals(RedactorService.TutorialStage.TUTORIAL_REDACT.ordinal(), prefs.getInt("pref_redactor_tutorial_state", -1));
    assertEquals(RedactorService.ShapeType.REDACT.ordinal(), prefs.getInt("pref_redactor_shape", -1));
    assertFalse(prefs.getBoolean("pref_redactor_close_dont_show_again", true));
    assertFalse(prefs.getBoolean("pref_redactor_share_dont_show_again", true));
    assertEquals(WhatsNewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    assertTrue(fragment.getActivity().isFinishing());
  }

  @Test
  public void notificationSettingsRefreshItAndAskForTheOverlayPermission() {
    // The shared notification and overlay-permission checks run on the redactor's fragment.
    ShadeSettingsActivityTest.notificationSettingsRefreshItAndAskForTheOverlayPermission(
        fragment(open(RedactorSettingsActivity.class, RedactorIntents.createSettingsIntent(app, false))));
  }

  @Test
  public void subscribeSectionFollowsTheLicenceBehindTheCheck() throws Exception {
    // The shared subscription checks run on the same fragment.
    ShadeSettingsActivityTest.subscribeSectionFollowsTheLicenceBehindTheCheck(
        fragment(open(RedactorSettingsActivity.class, RedactorIntents.createSettingsIntent(app, false))));
  }

  @Test
  public void backRestartsTheRedactorOnlyWithPermissionAndOtherFragmentsAreRefused() {
    // The shared check returns the intent started on back. Its component must be RedactorService,
    // which ties the restart to this activity.
    assertEquals(RedactorService.class.getName(), ShadeSettingsActivityTest.backRestartsOnlyWithPermissionAndOtherFragmentsAreRefused(
        RedactorSettingsActivity.class, RedactorIntents.createSettingsIntent(app, false)).getComponent().getClassName());
  }
}
