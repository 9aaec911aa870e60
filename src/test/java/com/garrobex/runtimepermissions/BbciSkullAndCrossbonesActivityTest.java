/*
 * Covers the blocking dialog that PermissionManager.showSkullAndCrossbones launches. show() takes
 * the started intent, checks that it carries FLAG_ACTIVITY_NEW_TASK and builds the activity from
 * it. The dialog fills the message's %s with the label of the installed host package when that
 * package is present, and with some other non-empty name otherwise. The negative button opens the
 * package's details settings; the positive one finishes with nothing started.
 */
package com.garrobex.runtimepermissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.garrobex.concierge.Resources2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BbciSkullAndCrossbonesActivityTest {

  private final Application app = RuntimeEnvironment.getApplication();

  private BbciSkullAndCrossbonesActivity show() {
    PermissionManager.showSkullAndCrossbones(app);
    Intent started = shadowOf(app).getNextStartedActivity();
    // The launch comes from an Application context, where starting an activity without NEW_TASK is
    // refused by the platform.
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    BbciSkullAndCrossbonesActivity activity =
        Robolectric.buildActivity(BbciSkullAndCrossbonesActivity.class, started).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  @Test
  public void namesTheInstalledHostAndSettingsOpensItsDetails() {
    PackageInfo host = new PackageInfo();
    host.packageName = "com.garrobex.infrastructure";
    host.applicationInfo = new ApplicationInfo();
    host.applicationInfo.packageName = host.packageName;
    host.applicationInfo.nonLocalizedLabel = "Host Services";
    // Installing this package with a label is what makes the dialog name it; the second test
    // leaves it out.
    shadowOf(app.getPackageManager()).installPackage(host);
    BbciSkullAndCrossbonesActivity activity = show();

    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    // The expected text is the raw template with the placeholder replaced by the host's label.
    assertEquals(app.getString(Resources2.Strings.apiconcierge_skull_and_crossbones_message).replace("%s", "Host Services"),
        shadowOf(dialog).getMessage().toString());
    PermissionRequestActivityTest.click(dialog, DialogInterface.BUTTON_NEGATIVE);

    Intent settings = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    // The details screen targets the host package rather than this app's own package.
    assertEquals("package:com.garrobex.infrastructure", settings.getDataString());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void withoutTheHostNamesTheFixedNameAndExitEndsTheTask() {
    BbciSkullAndCrossbonesActivity activity = show();

    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    String message = shadowOf(dialog).getMessage().toString();
    String rest = app.getString(Resources2.Strings.apiconcierge_skull_and_crossbones_message).replace("%s", "");
    // Without the host, the name filling the placeholder is unknown. The check therefore only
    // requires a longer message that ends with the rest of the template, which assumes %s leads
    // it.
    assertTrue(message.length() > rest.length() && message.endsWith(rest));
    assertFalse(message.contains("Host Services"));
    PermissionRequestActivityTest.click(dialog, DialogInterface.BUTTON_POSITIVE);

    assertTrue(activity.isFinishing());
    // Exit only finishes the activity; no settings or other activity is queued.
    assertNull(shadowOf(app).getNextStartedActivity());
  }
}
