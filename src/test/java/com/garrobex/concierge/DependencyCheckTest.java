/*
 * Tests DependencyCheck, which shows a dialog when the host package is missing or cannot be
 * verified. check() runs an anonymous subclass that counts onCheckFailed and onAllAvailable calls
 * in failed and available. It then returns the dialog that was shown, after asserting that the
 * dialog is visible and that its neutral button is absent or hidden. Each test starts from
 * HostApp.reset() and a fresh plain Activity.
 */
package com.garrobex.concierge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DependencyCheckTest {

  private Activity activity;
  /**
   * These counters are written by the callbacks. JUnit builds a new instance for each test, so
   * they always start at 0.
   */
  private int failed;
  private int available;

  @Before
  public void setUp() throws Exception {
    HostApp.reset();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  private AlertDialog check() {
    new DependencyCheck(activity, "com.garrobex.privacyfilter", null) {
      @Override
      protected void onCheckFailed() {
        failed++;
      }

      @Override
      protected void onAllAvailable() {
        available++;
      }
    }.check();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    Button devIgnore = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
    assertTrue(devIgnore == null || devIgnore.getVisibility() != View.VISIBLE);
    return dialog;
  }

  @Test
  public void withoutTheHostTheInstallDialogOpensTheStoreOrFailsTheCheck() {
    AlertDialog dialog = check();
    assertEquals("Install Garrobex Services", shadowOf(dialog).getTitle().toString());
    // The positive button opens the store page for the host package and does not count as a
    // failure.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent store = shadowOf(activity).getNextStartedActivity();
    assertEquals("market://details?id=com.garrobex.infrastructure", store.getDataString());
    assertEquals(0, failed);

    // A second check shows a new dialog. Its negative button fails the check once, and neither
    // button reports everything as available.
    check().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, failed);
    assertEquals(0, available);
  }

  @Test
  public void aHostThatCannotBeVerifiedGetsTheUpdateDialog() throws Exception {
    // The installed host's certificate is not accepted by the library, so licences are not
    // satisfied and the dialog asks for an update rather than an install.
    HostApp.install();
    assertFalse(ConciergeManager.getInstance().checkLicenses(activity).isSatisfied());
    assertEquals("Update Garrobex Services", shadowOf(check()).getTitle().toString());
    assertEquals(0, available);
  }
}
