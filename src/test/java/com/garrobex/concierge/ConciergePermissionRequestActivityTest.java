/*
 * Tests ConciergePermissionRequestActivity with the host installed. start() launches the activity
 * with one required POST_NOTIFICATIONS permission and a callback intent, then idles the looper so
 * its posted work finishes. With the host permissions granted, the activity goes on to the app
 * permission, starts the callback and finishes. Without them it finishes without starting the
 * callback.
 */
package com.garrobex.concierge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.garrobex.runtimepermissions.Permission;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConciergePermissionRequestActivityTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void installHost() throws Exception {
    HostApp.install();
  }

  private ConciergePermissionRequestActivity start() {
    ArrayList<Permission> permissions = new ArrayList<>();
    permissions.add(new Permission.Builder(Manifest.permission.POST_NOTIFICATIONS).setRequired(true).build());
    // The extra keys are the ones the activity reads; the callback intent is identified afterwards
    // only by its action.
    Intent intent = new Intent(app, ConciergePermissionRequestActivity.class)
        .putParcelableArrayListExtra("EXTRA_PERMISSION_LIST", permissions)
        .putExtra("EXTRA_CALLBACK_ACTIVITY", new Intent("com.garrobex.test.CALLBACK"));
    ConciergePermissionRequestActivity activity =
        Robolectric.buildActivity(ConciergePermissionRequestActivity.class, intent).setup().get();
    // Idling lets results posted to the main looper reach the activity before the test reads what
    // it started.
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  @Test
  public void withTheHostPermissionsGrantedRequestsTheAppPermissionsThenStartsTheCallback() {
    // Both the concierge permissions and the app's own permission are granted up front, so the
    // flow can reach the callback without any request being answered.
    shadowOf(app).grantPermissions(ConciergeContract.ALL_PERMISSIONS);
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

    ConciergePermissionRequestActivity activity = start();

    assertEquals("com.garrobex.test.CALLBACK", shadowOf(activity).getNextStartedActivity().getAction());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void withoutTheHostPermissionsFinishesWithoutTheCallback() {
    ConciergePermissionRequestActivity activity = start();

    // Null means nothing was started at all, not just the callback.
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertTrue(activity.isFinishing());
  }
}
