/*
 * Tests ConciergeManager, the singleton through which the app learns its licence and permission
 * state from the host package. Each test starts from HostApp.reset(), so licence queries run
 * inline and their results arrive only when the main looper idles. HostApp.arrive() and
 * HostApp.setLicense() then change what the host answers and broadcast the change. The tests check
 * the first answer, the listener calls, how a query that got no answer is asked again, and how nag
 * and purchase intents depend on state, trial time left and nag count.
 */
package com.garrobex.concierge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.garrobex.privacyfilter.PrivacyIntents;
import com.garrobex.privacyfilter.PrivacyService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ConciergeManagerTest {

  private static final String PACKAGE = "com.garrobex.privacyfilter";

  /**
   * This is the process-wide instance, so the fields that HostApp.reset clears are the only
   * isolation between tests.
   */
  private final ConciergeManager manager = ConciergeManager.getInstance();
  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void resetLibrary() throws Exception {
    HostApp.reset();
  }

  @Test
  public void licenceStateComesFromTheLicensingServiceAndFollowsItsChanges() {
    HostApp.arrive();
    final List<String> heard = new ArrayList<>();
    manager.addStateListener(new ResultCallback() {
      @Override
      public void onResult(String packageName) {
        heard.add(packageName);
      }
    });

    // The first call only starts the query and returns INIT. Idling delivers NOT_PAID, the
    // licensing service's default, and the listener hears it once.
    assertEquals(LicenseState.INIT, manager.getLicenseState(context, PACKAGE));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(LicenseState.NOT_PAID, manager.getLicenseState(context, PACKAGE));
    assertEquals(1, heard.size());

    // setLicense broadcasts the change and idles, so the new state is already stored and a second
    // listener call has arrived naming the same package.
    HostApp.setLicense(LicenseState.PAID, -1, 0);
    assertEquals(LicenseState.PAID, manager.getLicenseState(context, PACKAGE));
    assertEquals(PACKAGE, heard.get(1));
  }

  @Test
  public void aQueryWithoutAnswerIsAskedAgainWhenTheHostAnnouncesALicence() {
    // No host is installed, so the query gets no answer and the state is still INIT after idling.
    assertEquals(LicenseState.INIT, manager.getLicenseState(context, PACKAGE));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(LicenseState.INIT, manager.getLicenseState(context, PACKAGE));

    // Once the host is present, the broadcast from setLicense makes the manager ask again. The
    // resulting NOT_PAID keeps PrivacyService from turning its filter on, even with the overlay
    // permission granted.
    HostApp.arrive();
    HostApp.setLicense(LicenseState.NOT_PAID, -1, 0);
    assertEquals(LicenseState.NOT_PAID, manager.getLicenseState(context, PACKAGE));
    ShadowSettings.setCanDrawOverlays(true);
    Robolectric.buildService(PrivacyService.class, PrivacyIntents.createStartServiceIntent(context, "icon"))
        .create().startCommand(0, 1);
    assertFalse(PrivacyService.isFilterOn());
  }

  @Test
  public void aPermissionCheckWithoutAnswerTellsItsListenerAndTheNextCheckAsksAgain() {
    final List<Boolean> heard = new ArrayList<>();
    PermissionResultListener listener = new PermissionResultListener() {
      @Override
      public void onPermissionResult(PermissionResult result) {
        heard.add(result.isAllGranted());
      }
    };

    // Without the host the permission check cannot complete, and after idling the listener hears a
    // single false.
    manager.addListener(context, listener);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList(false), heard);

    HostApp.arrive();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ConciergeContract.ALL_PERMISSIONS);
    // The same listener is added again and the check is asked again rather than reusing the
    // earlier failure. With the host present and all concierge permissions granted, it now reports
    // true.
    manager.addListener(context, listener);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList(false, true), heard);
  }

  @Test
  public void nagAndPurchaseIntentsFollowStateTrialTimeAndNagCount() {
    HostApp.arrive();
    // INIT while the first query runs: neither
    assertNull(manager.getNagIntent(context, PACKAGE, false));
    assertNull(manager.getPurchaseIntent(context, PACKAGE, false));
    shadowOf(Looper.getMainLooper()).idle();

    // With the default NOT_PAID and no nags, the nag intent carries purchase mode 2 and nag state
    // 3, and the purchase intent requested with true carries mode 3.
    assertNag(2, 3, manager.getNagIntent(context, PACKAGE, false));
    assertEquals(3, manager.getPurchaseIntent(context, PACKAGE, true).getIntExtra("com.garrobex.extra.PURCHASE_MODE", 0));
    // With a nag count of 3, the nag is withheld when the boolean argument is true but is still
    // built when it is false.
    HostApp.setLicense(LicenseState.NOT_PAID, -1, 3);
    assertNull(manager.getNagIntent(context, PACKAGE, true));
    assertNag(2, 3, manager.getNagIntent(context, PACKAGE, false));

    // Trial cases as asserted below. 30 left with no nag gives mode 1 and state 1. 10 left gives
    // state 2. 10 left with one nag gives mode 2. 30 left with one nag gives no intent. 0 left
    // with two nags gives mode 2 and state 3.
    HostApp.setLicense(LicenseState.TRIAL, 30, 0);
    assertNag(1, 1, manager.getNagIntent(context, PACKAGE, false));
    HostApp.setLicense(LicenseState.TRIAL, 10, 0);
    assertNag(1, 2, manager.getNagIntent(context, PACKAGE, false));
    HostApp.setLicense(LicenseState.TRIAL, 10, 1);
    assertNag(2, 2, manager.getNagIntent(context, PACKAGE, false));
    HostApp.setLicense(LicenseState.TRIAL, 30, 1);
    assertNull(manager.getNagIntent(context, PACKAGE, false));
    HostApp.setLicense(LicenseState.TRIAL, 0, 2);
    assertNag(2, 3, manager.getNagIntent(context, PACKAGE, false));

    HostApp.setLicense(LicenseState.PAID, -1, 0);
    assertNull(manager.getNagIntent(context, PACKAGE, false));
    assertNull(manager.getPurchaseIntent(context, PACKAGE, false));
  }

  /**
   * Checks a nag intent's action, target package, purchase mode and updated nag state. getIntExtra
   * defaults to 0, so a missing extra fails against any non-zero expected value.
   */
  private static void assertNag(int purchaseMode, int nagState, Intent nag) {
    assertEquals("com.garrobex.concierge.action.LICENSE_PURCHASE", nag.getAction());
    assertEquals(PACKAGE, nag.getStringExtra("com.garrobex.extra.PACKAGE_NAME"));
    assertEquals(purchaseMode, nag.getIntExtra("com.garrobex.extra.PURCHASE_MODE", 0));
    assertEquals(nagState, nag.getIntExtra("com.garrobex.exra.UPDATED_NAG_STATE", 0));
  }
}
