/*
 * Tests Utilities.isLicensed and Utilities.openPurchase against an installed host. Setup shows
 * that isLicensed returns true while the state is still INIT, then idles so that the licensing
 * service's NOT_PAID answer is stored. An unpaid licence, or a trial with no nag yet, makes
 * isLicensed return false and start ConciergeHelperActivity with the nag action. A paid licence,
 * or a trial already nagged, returns true and starts nothing.
 */
package com.garrobex.concierge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.garrobex.Utilities;
import com.garrobex.privacyfilter.ConciergeHelperActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IsLicensedTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void installHost() throws Exception {
    HostApp.install();
    assertTrue(Utilities.isLicensed(app)); // INIT until the licensing service answers
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void anUnpaidOrNaggedLicenceStartsTheNagFlow() {
    assertFalse(Utilities.isLicensed(app));
    Intent helper = shadowOf(app).getNextStartedActivity();
    assertEquals(ConciergeHelperActivity.class.getName(), helper.getComponent().getClassName());
    assertEquals("com.garrobex.privacyfilter.action.CONCIERGE_NAG", helper.getAction());

    HostApp.setLicense(LicenseState.TRIAL, 30, 0);
    assertFalse(Utilities.isLicensed(app));
    assertEquals(ConciergeHelperActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void aPaidOrUnnaggedTrialLicenceStartsNothing() {
    HostApp.setLicense(LicenseState.TRIAL, 30, 1);
    assertTrue(Utilities.isLicensed(app));
    HostApp.setLicense(LicenseState.PAID, -1, 0);
    assertTrue(Utilities.isLicensed(app));
    // With a paid licence, openPurchase starts nothing.
    Utilities.openPurchase(app, true);
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void openPurchaseStartsThePurchaseScreenWhileUnpaid() {
    Utilities.openPurchase(app, true);
    Intent purchase = shadowOf(app).getNextStartedActivity();
    assertEquals("com.garrobex.concierge.action.LICENSE_PURCHASE", purchase.getAction());
    assertEquals(3, purchase.getIntExtra("com.garrobex.extra.PURCHASE_MODE", 0));
    // The purchase screen is started from the application context, which needs
    // FLAG_ACTIVITY_NEW_TASK.
    assertTrue((purchase.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }
}
