/*
 * Drives PermissionRequestActivity through its outcomes and provides helpers the other permission
 * tests share. Recorder keeps the last listener callback. hostPermission builds a Permission from
 * a hand-written parcel, openRequestActivity pops the started intent and builds the activity, and
 * click presses a dialog button and drains the main looper. Each test calls
 * PermissionManager.requestPermissions, opens the activity and feeds an answer through
 * onRequestPermissionsResult or dialog buttons. It then checks the listener event, the permission
 * statuses, broadcasts and any activity started next. The static grant cache is cleared before and
 * after every test.
 */
package com.garrobex.runtimepermissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.widget.CheckBox;

import com.garrobex.concierge.Resources2;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PermissionRequestActivityTest {

  private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
  private static final int DENIED = PackageManager.PERMISSION_DENIED;

  private final Application app = RuntimeEnvironment.getApplication();
  private final Recorder listener = new Recorder();

  /** Records the last callback a request's listener heard. */
  static class Recorder implements PermissionListener {
    /**
     * Each callback overwrites this, so a test sees only the final outcome of a request.
     */
    String event;
    Permission[] permissions;

    @Override
    public void onPermissionsDenied(PermissionRequest request, Permission[] denied) {
      event = "denied";
      permissions = denied;
    }

    @Override
    public void onPermissionsGranted(PermissionRequest request, Permission[] granted) {
      event = "granted";
      permissions = granted;
    }

    @Override
    public void onRequestDismissed(PermissionRequest request) {
      event = "dismissed";
    }
  }

  /** A permission as the host sends it, parcelled with the fields the builder cannot set. */
  static Permission hostPermission(String name, boolean required, boolean sticky, int flags,
      String group, LearnMoreActivity.RationaleIcon icon) {
    // Values are written in the exact order Permission's parcel reader expects: name, required
    // byte, flags, group, status ordinal, a zero byte, icon name or null, sticky byte. Any change
    // to that layout has to be mirrored here.
    Parcel parcel = Parcel.obtain();
    parcel.writeString(name);
    parcel.writeByte((byte) (required ? 1 : 0));
    parcel.writeInt(flags);
    parcel.writeString(group);
    // The status starts at Unknown; a permission that already has a status makes
    // requestPermissions refuse the request.
    parcel.writeInt(Permission.PermissionStatus.Unknown.ordinal());
    parcel.writeByte((byte) 0);
    parcel.writeString(icon == null ? null : icon.name());
    parcel.writeByte((byte) (sticky ? 1 : 0));
    parcel.setDataPosition(0);
    Permission permission = Permission.CREATOR.createFromParcel(parcel);
    parcel.recycle();
    return permission;
  }

  /** Opens the screen that requestPermissions() started; names listed get a system rationale. */
  static PermissionRequestActivity openRequestActivity(Application app, String... rationaleNames) {
    // Must be called once per requestPermissions, because each call consumes one started intent.
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(PermissionRequestActivity.class.getName(), started.getComponent().getClassName());
    for (String name : rationaleNames) {
      // Set before setup() so the flags are in place when the activity first runs.
      shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(name, true);
    }
    PermissionRequestActivity activity = Robolectric.buildActivity(PermissionRequestActivity.class, started).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  static void click(AlertDialog dialog, int which) {
    dialog.getButton(which).performClick();
    // Idling lets the button's dismissal and the follow-up callbacks run before the caller
    // asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Sticky grant decisions are cached statically; each test starts and ends without them. */
  @Before
  @After
  public void clearGrantCache() throws Exception {
    // grantedCache is a static field, so it is read with a null receiver.
    Field cache = PermissionManager.class.getDeclaredField("grantedCache");
    cache.setAccessible(true);
    ((Map<?, ?>) cache.get(null)).clear();
  }

  private PermissionRequest request(boolean showRationale, Permission... permissions) {
    return new PermissionRequest.Builder(app, Arrays.asList(permissions), listener)
        .setShowRationale(showRationale)
        .build();
  }

  @Test
  public void allGrantedMarksThemGrantedAndDismissesTheRequest() {
    PermissionRequest request = request(false,
        new Permission.Builder(Manifest.permission.CAMERA).setRequired(true).build(),
        new Permission.Builder(Manifest.permission.READ_CONTACTS).build());
    PermissionManager.requestPermissions(request);
    PermissionRequestActivity activity = openRequestActivity(app);

    String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    // The system is asked for every permission at once, in the order the request lists them.
    assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS}, asked);
    shadowOf(app).grantPermissions(asked);
    activity.onRequestPermissionsResult(0, asked, new int[] {GRANTED, GRANTED});

    // When everything is granted, the listener hears a dismissal, not "granted".
    assertEquals("dismissed", listener.event);
    assertTrue(request.getPermissions().get(0).isGranted() && request.getPermissions().get(1).isGranted());
    // The grant is also broadcast app-wide under this action.
    assertEquals("com.garrobex.runtimepermissions.RUNTIME_PERMISSIONS_GRANTED",
        shadowOf(app).getBroadcastIntents().get(0).getAction());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void requiredPermissionBlockedInShowRationaleModeBringsTheSettingsDialog() {
    String expected = app.getString(Resources2.Strings.apiconcierge_skull_and_crossbones_message)
        .replace("%s", "Privacy Shade");
    // Runs the same scenario once per button; each pass builds a fresh request because a used
    // request is refused.
    for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
      PermissionRequest request =
          request(true, new Permission.Builder(Manifest.permission.CAMERA).setRequired(true).build());
      PermissionManager.requestPermissions(request);
      PermissionRequestActivity activity = openRequestActivity(app);
      // The denial comes with no rationale flag set, so the permission is treated as Blocked and
      // the settings dialog follows.
      activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.CAMERA}, new int[] {DENIED});
      shadowOf(Looper.getMainLooper()).idle();
      // Clearing the queue makes the pop after the click show only what the button itself started.
      shadowOf(app).clearNextStartedActivities();

      AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
      assertEquals(expected, shadowOf(dialog).getMessage().toString());
      assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
      click(dialog, button);

      // Both buttons complete the request; a required denial reaches onPermissionsDenied.
      assertEquals("denied", listener.event);
      assertEquals(Permission.PermissionStatus.Blocked, listener.permissions[0].getStatus());
      assertTrue(activity.isFinishing());
      Intent settings = shadowOf(app).getNextStartedActivity();
      if (button == DialogInterface.BUTTON_POSITIVE) {
        // Exit starts nothing, while the other button opens this app's details screen.
        assertEquals(null, settings);
      } else {
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.garrobex.privacyfilter", settings.getDataString());
      }
    }
  }

  @Test
  public void optionalPermissionDeniedReachesOnPermissionsDenied() {
    PermissionManager.requestPermissions(
        request(true, new Permission.Builder(Manifest.permission.READ_CONTACTS).build()));
    PermissionRequestActivity activity = openRequestActivity(app);
    // Set after setup and before the answer: a denial that still shows a rationale stays Denied
    // rather than Blocked.
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
    activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.READ_CONTACTS}, new int[] {DENIED});

    assertEquals("denied", listener.event);
    assertEquals(Permission.PermissionStatus.Denied, listener.permissions[0].getStatus());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void stickyPermissionIsConfirmedAndTheAnswerIsStored() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
    // The OS already grants INTERNET, yet as a sticky entry it still asks the user in a dialog
    // whose message is the group text.
    Permission sticky = hostPermission(Manifest.permission.INTERNET, false, true, 0, "Sends reports", null);

    // Refused with "don't ask again" unchecked: not granted, and asked again next time.
    PermissionManager.requestPermissions(request(false, sticky));
    PermissionRequestActivity activity = openRequestActivity(app);
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Sends reports", shadowOf(dialog).getMessage().toString());
    CheckBox dontAskAgain = dialog.findViewById(Resources2.Ids.permission_dialog_dont_ask_again_checkbox);
    // With the box unchecked, the refusal is stored as to be asked again instead of being final.
    dontAskAgain.setChecked(false);
    click(dialog, DialogInterface.BUTTON_NEGATIVE);
    assertEquals("denied", listener.event);
    assertTrue(activity.isFinishing());
    assertNull("the refusal ends the request; no confirmation follows",
        activity.getFragmentManager().findFragmentByTag("permission_dialog"));
    assertFalse(PermissionManager.isEntryGranted(app, sticky));
    // The stored preference key is the permission name followed by ".verify.again".
    assertTrue(app.getSharedPreferences("com.garrobex.runtimepermissions.shared_preferences", 0)
        .getBoolean(Manifest.permission.INTERNET + ".verify.again", false));

    // Confirmed, "don't ask again" left checked: granted, and the next request needs no screen.
    PermissionRequest again = request(false,
        hostPermission(Manifest.permission.INTERNET, false, true, 0, "Sends reports", null));
    PermissionManager.requestPermissions(again);
    openRequestActivity(app);
    // The checkbox is left as shown, checked, so confirming stores a lasting grant.
    click((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
    assertEquals("dismissed", listener.event);
    assertTrue(again.getPermissions().get(0).isGranted());
    // Clearing the cache proves the grant came from the stored preference and not from the static
    // cache.
    clearGrantCache();
    assertTrue(PermissionManager.isEntryGranted(app, sticky));
  }

  @Test
  public void appSettingsFallBackToTheApplicationListFromTheApplicationContext() {
    // Only the list of applications can be opened; the details screen is missing.
    shadowOf(app).checkActivities(true);
    ComponentName applications = new ComponentName("com.android.settings", "com.android.settings.ManageApplications");
    IntentFilter filter = new IntentFilter(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(applications);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(applications, filter);

    // Passes the Application rather than an Activity, so the fallback start has to work from a
    // non-activity context.
    PermissionUtils.openAppSettings(Uri.fromParts("package", app.getPackageName(), null), app);

    assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
  }
}
