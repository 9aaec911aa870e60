/*
 * Robolectric tests of SettingsIntentActivity: each of five settings actions, given as string
 * resources, must start one intent and finish, and must start nothing when no app can handle it.
 * run launches the activity with an action and returns the next started activity, and handle
 * registers a fake handler activity with an intent filter.
 */
package com.garrobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.concierge.HostApp;
import com.garrobex.privacyfilter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsIntentActivityTest {

  private static final int[] ACTIONS = {R.string.settingIntentSubscribeAction, R.string.settingIntentSuggestedAppsAction,
      R.string.settingIntentHelpShadeAction, R.string.settingIntentHelpRedactorAction, R.string.settingIntentEulaAction};

  private final Application app = RuntimeEnvironment.getApplication();

  /** Runs the activity with the action and returns what it started. */
  private Intent run(int action) {
    Activity activity = Robolectric.buildActivity(SettingsIntentActivity.class, new Intent(app.getString(action))).create().get();
    // The activity must finish at once in both outcomes.
    assertTrue(activity.isFinishing());
    return shadowOf(app).getNextStartedActivity();
  }

  private void handle(String packageName, IntentFilter filter) {
    ComponentName handler = new ComponentName(packageName, packageName + ".Main");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
    // Implicit activity starts only resolve to filters with CATEGORY_DEFAULT, so it is added to
    // every fake handler.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);
  }

  @Test
  public void eachActionStartsItsIntent() throws Exception {
    // Installs the host app and asks for the licence state; idling the looper delivers the answer
    // before the actions run.
    HostApp.install();
    ConciergeManager.getInstance().getLicenseState(app, "com.garrobex.privacyfilter");
    shadowOf(Looper.getMainLooper()).idle();
    handle("com.garrobex.infrastructure", new IntentFilter("com.garrobex.intent.action.SHOW_AVAILABLE_APPS"));
    // A browser that handles https lets the help and EULA URLs resolve.
    IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
    browser.addDataScheme("https");
    handle("com.example.browser", browser);

    assertEquals("com.garrobex.concierge.action.LICENSE_PURCHASE", run(ACTIONS[0]).getAction());
    Intent suggested = run(ACTIONS[1]);
    assertEquals("com.garrobex.infrastructure", suggested.getPackage());
    assertEquals("com.garrobex.privacyfilter", suggested.getStringExtra("com.garrobex.extra.PACKAGE_NAME"));
    assertEquals(app.getString(R.string.helpUrlShade), run(ACTIONS[2]).getDataString());
    assertEquals(app.getString(R.string.helpUrlRedactor), run(ACTIONS[3]).getDataString());
    assertEquals(app.getString(R.string.eulaUrl), run(ACTIONS[4]).getDataString());
  }

  @Test
  public void withNothingToHandleThemNoActionStartsAnything() throws Exception {
    // With the host app reset and no handler registered, run returns null for every action.
    HostApp.reset();
    for (int action : ACTIONS) {
      assertNull(run(action));
    }
  }
}
