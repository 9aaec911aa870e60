/*
 * Exercises PermissionManager on paths that need no request screen or that end outside one. These
 * cover already-granted requests, the sticky grant store with its static cache, pending-intent
 * requests delivered through a notification, and parcel round trips. The grant cache is cleared
 * around every test through PermissionRequestActivityTest's reflective helper, so no cached
 * decision leaks between tests. parcelled() writes a request and reads it back to mimic one that
 * crossed processes, which keeps the pending intent but drops the listener.
 */
package com.garrobex.runtimepermissions;

import static com.garrobex.runtimepermissions.PermissionRequestActivityTest.hostPermission;
import static com.garrobex.runtimepermissions.PermissionRequestActivityTest.openRequestActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcel;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PermissionManagerTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final PermissionRequestActivityTest.Recorder listener = new PermissionRequestActivityTest.Recorder();

  @Before
  @After
  public void clearGrantCache() throws Exception {
    // clearGrantCache is an instance method there, so a throwaway instance runs it.
    new PermissionRequestActivityTest().clearGrantCache();
  }

  private PermissionRequest request(Permission permission) {
    return new PermissionRequest.Builder(app, Collections.singletonList(permission), listener).build();
  }

  private static PermissionRequest parcelled(PermissionRequest request) {
    Parcel parcel = Parcel.obtain();
    request.writeToParcel(parcel, 0);
    // Rewinding to position 0 is required; otherwise createFromParcel would start reading at the
    // end of the written data.
    parcel.setDataPosition(0);
    PermissionRequest copy = PermissionRequest.CREATOR.createFromParcel(parcel);
    parcel.recycle();
    return copy;
  }

  @Test
  public void alreadyGrantedPermissionsDismissAtOnceAndAUsedRequestIsRefused() {
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    PermissionRequest request = request(new Permission.Builder(Manifest.permission.CAMERA).build());

    PermissionManager.requestPermissions(request);

    // Everything was already granted, so the listener hears a dismissal and no activity is
    // started.
    assertEquals("dismissed", listener.event);
    assertTrue(request.getPermissions().get(0).isGranted());
    assertNull(shadowOf(app).getNextStartedActivity());
    try {
      // The first call stored a status on the permission, so reusing the same request object
      // throws IllegalArgumentException.
      PermissionManager.requestPermissions(request);
      fail("a request whose permissions have a status must be refused");
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void alreadyGrantedRequestWithOnlyAPendingIntentShowsNothing() {
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    PendingIntent results = PendingIntent.getBroadcast(app, 0, new Intent("x"), PendingIntent.FLAG_IMMUTABLE);
    PermissionRequest sent = new PermissionRequest.Builder(app,
        Collections.singletonList(new Permission.Builder(Manifest.permission.CAMERA).build()), listener)
        .setPendingIntent(results)
        .build();
    // As it arrives in a parcel: the pending intent stays, the listener does not.
    PermissionRequest received = new PermissionRequest.Builder(parcelled(sent)).setContext(app).build();

    PermissionManager.requestPermissions(received);

    assertTrue(received.getPermissions().get(0).isGranted());
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void stickyEntryFollowsThisRunsAnswerThenTheStoredOne() throws Exception {
    Permission sticky = new Permission.Builder(Manifest.permission.INTERNET).setSticky(true).build();
    shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
    // An OS grant alone does not satisfy a sticky entry; a stored decision is also needed.
    assertFalse(PermissionManager.isEntryGranted(app, sticky));

    // Granted, to be verified again: holds for this run only.
    PermissionManager.storeGrantState(app, Manifest.permission.INTERNET, true, true);
    assertTrue(PermissionManager.isEntryGranted(app, sticky));
    clearGrantCache();
    assertFalse(PermissionManager.isEntryGranted(app, sticky));

    // Stored as granted without re-verification, the decision survives the cache clear.
    PermissionManager.storeGrantState(app, Manifest.permission.INTERNET, true, false);
    clearGrantCache();
    assertTrue(PermissionManager.isEntryGranted(app, sticky));
    // The stored answer never overrides a revoked OS permission.
    shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
    assertFalse(PermissionManager.isEntryGranted(app, sticky));
  }

  @Test
  public void pendingIntentRequestPostsTheNotificationOnceTheAppHasRunAndSendsTheResults() {
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    PendingIntent results = PendingIntent.getBroadcast(app, 0,
        new Intent("com.garrobex.privacyfilter.test.PERMISSION_RESULTS"), PendingIntent.FLAG_MUTABLE);
    Permission camera = new Permission.Builder(Manifest.permission.CAMERA).setRequired(true).build();
    PermissionRequest.Builder builder = new PermissionRequest.Builder(
        app, Collections.singletonList(camera), listener).setPendingIntent(results);

    PermissionManager.requestPermissions(builder.build());
    // Nothing is posted under this id until the app has run once; the first request is simply
    // held.
    assertNull(shadowOf(notifications).getNotification(919191));

    // A listener request marks the app as run.
    PermissionManager.requestPermissions(request(new Permission.Builder(Manifest.permission.READ_CONTACTS).build()));
    // The listener request started an activity, so clearing the queue makes the next pop below the
    // notification's own intent.
    shadowOf(app).clearNextStartedActivities();
    PermissionManager.requestPermissions(builder.build());

    Notification notification = shadowOf(notifications).getNotification(919191);
    // The notification uses the application's icon as its small icon.
    assertEquals(app.getApplicationInfo().icon, notification.getSmallIcon().getResId());
    Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
    // The content intent carries the whole request, which the request activity reads when it
    // opens.
    assertTrue(opened.hasExtra("permissionRequest"));

    app.startActivity(opened.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    PermissionRequestActivity activity = openRequestActivity(app);
    String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(asked));
    shadowOf(app).grantPermissions(asked);
    // Simulates the user granting CAMERA. The results then go out as a broadcast through the
    // pending intent, and the notification is removed.
    activity.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_GRANTED});

    Intent sent = shadowOf(app).getBroadcastIntents().get(0);
    assertEquals("com.garrobex.privacyfilter.test.PERMISSION_RESULTS", sent.getAction());
    // The broadcast carries the updated request, so the caller reads the grant from it rather than
    // from a listener.
    PermissionRequest delivered = sent.getParcelableExtra("permissionRequest");
    assertTrue(delivered.getPermissions().get(0).isGranted());
    assertNull(shadowOf(notifications).getNotification(919191));
  }

  @Test
  public void permissionAndRequestSurviveAParcelRoundTrip() {
    Permission permission = hostPermission(Manifest.permission.READ_CALENDAR, true, true, 7, "Calendar",
        LearnMoreActivity.RationaleIcon.CALENDAR);
    permission.setStatus(Permission.PermissionStatus.Denied);
    permission.setRequested(true);
    PendingIntent pendingIntent = PendingIntent.getBroadcast(app, 0, new Intent("x"), PendingIntent.FLAG_IMMUTABLE);
    PermissionRequest request = new PermissionRequest.Builder(app, Collections.singletonList(permission), listener)
        .setShowRationale(true)
        .setDismissOnTouch(true)
        .setPendingIntent(pendingIntent)
        .build();

    PermissionRequest copy = parcelled(request);

    // isShowSettingsButton is never set in this test, yet it also reads true after the trip.
    assertTrue(copy.isShowRationale() && copy.isDismissOnTouch() && copy.isShowSettingsButton());
    assertEquals(pendingIntent, copy.getPendingIntent());
    // The listener is not parcelled, so the copy has none.
    assertNull(copy.getListener());
    Permission permissionCopy = copy.getPermissions().get(0);
    assertEquals(permission, permissionCopy);
    // Status and the requested flag are checked on their own in addition to equals.
    assertEquals(Permission.PermissionStatus.Denied, permissionCopy.getStatus());
    assertTrue(permissionCopy.isRequested());
  }
}
