/*
 * Tests ConciergeHelperActivity with the host installed and its first licence answer, NOT_PAID,
 * already stored by setUp. nag() starts the activity with the nag action taken from resources.
 * When a nag is due, the activity starts the purchase screen for a result; once any result comes
 * back, it starts the privacy service and finishes. When no nag is due it only finishes, and any
 * other action makes setup throw IllegalStateException.
 */
package com.garrobex.privacyfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.concierge.HostApp;
import com.garrobex.concierge.LicenseState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ConciergeHelperActivityTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void installHost() throws Exception {
    HostApp.install();
    // This call starts the licence query and idling stores NOT_PAID, so the tests never see INIT
    // here.
    ConciergeManager.getInstance().getLicenseState(app, "com.garrobex.privacyfilter");
    shadowOf(Looper.getMainLooper()).idle();
  }

  private ConciergeHelperActivity nag() {
    return Robolectric.buildActivity(ConciergeHelperActivity.class,
        new Intent(app.getString(R.string.conciergeNAGAction))).setup().get();
  }

  @Test
  public void unpaidOrTrialShowsTheNagScreenWhoseResultStartsTheShade() {
    ConciergeHelperActivity helper = nag();
    ShadowActivity.IntentForResult nagScreen = shadowOf(helper).getNextStartedActivityForResult();
    assertEquals("com.garrobex.concierge.action.LICENSE_PURCHASE", nagScreen.intent.getAction());
    assertFalse(helper.isFinishing());

    // Even a cancelled result starts the service with task start and type bbci, and the activity
    // then finishes.
    shadowOf(helper).receiveResult(nagScreen.intent, Activity.RESULT_CANCELED, null);
    Intent start = shadowOf(app).getNextStartedService();
    assertEquals("start", start.getStringExtra("task"));
    assertEquals("bbci", start.getStringExtra("type"));
    assertTrue(helper.isFinishing());

    HostApp.setLicense(LicenseState.TRIAL, 30, 0);
    // A trial with no nag yet also shows the nag screen, with request code 1.
    assertEquals(1, shadowOf(nag()).getNextStartedActivityForResult().requestCode);
  }

  @Test
  public void withoutADueNagItOnlyFinishesAndOtherActionsAreRefused() throws Exception {
    HostApp.setLicense(LicenseState.TRIAL, 30, 1);
    assertTrue(nag().isFinishing());
    HostApp.setLicense(LicenseState.PAID, -1, 0);
    assertTrue(nag().isFinishing());
    // After a reset the state is INIT again, so no nag screen is shown.
    HostApp.reset();
    assertTrue(nag().isFinishing());
    assertNull(shadowOf(app).getNextStartedActivity());

    assertThrows(IllegalStateException.class,
        () -> Robolectric.buildActivity(ConciergeHelperActivity.class, new Intent("com.garrobex.OTHER")).setup());
  }
}
