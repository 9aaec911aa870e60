/*
 * Drives the app under Robolectric the way a launcher and the host would, and prints what appears.
 * Each launcher activity of the manifest is resolved and set up, and any alert dialog it raises is
 * printed with its visible buttons and then dismissed. Then, with the overlay permission granted,
 * feature() starts each service with its start intent and prints the overlay windows and the
 * notification it added. It then sends the stop intent and counts the windows left.
 * HostApp.reset() runs first so the ConciergeManager singleton carries no state from other tests,
 * and every step is followed by idle() so that posted work finishes before anything is read.
 */
package com.garrobex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.garrobex.concierge.HostApp;
import com.garrobex.privacyfilter.PrivacyIntents;
import com.garrobex.privacyfilter.PrivacyService;
import com.garrobex.redactor.RedactorIntents;
import com.garrobex.redactor.RedactorService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Starts the app the way its host does: each launcher entry of the manifest, then, behind the
 * dependency check that ends in the host-install dialog on this machine, each feature's start and
 * stop intent. Prints what the screen shows.
 * Run with: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void start() throws Exception {
    HostApp.reset();

    // The query is limited to the app's own package, so only its manifest entries are set up. Each
    // entry gets its own copy of the launcher intent with an explicit class name.
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(launcher, 0);
    for (ResolveInfo entry : entries) {
      CharSequence label = entry.loadLabel(app.getPackageManager());
      System.out.println("== Launcher \"" + label + "\" (" + entry.activityInfo.name + ")");
      Intent intent = new Intent(launcher).setClassName(app, entry.activityInfo.name);
      // setup() runs create, start and resume. The class comes from the resolved name, so a
      // launcher entry whose class is not an Activity fails here with ClassCastException.
      Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(android.app.Activity.class), intent).setup();
      idle();
      Dialog dialog = ShadowDialog.getLatestDialog();
      // Only an AlertDialog is printed; any other kind of dialog is ignored.
      if (dialog instanceof AlertDialog) {
        AlertDialog alert = (AlertDialog) dialog;
        System.out.println("   The host app is absent, so the dependency check shows its dialog:");
        System.out.println("   title:   " + shadowOf(alert).getTitle());
        System.out.println("   message: " + shadowOf(alert).getMessage());
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
          Button button = alert.getButton(which);
          // getButton returns null for a button that was never set, and a hidden button is not on
          // screen, so both are skipped.
          if (button != null && button.getVisibility() == View.VISIBLE) {
            System.out.println("   button:  " + button.getText());
          }
        }
        alert.dismiss();
      }
    }

    // The permission is granted only after the launcher entries, so they ran without it; the
    // services below run with it.
    ShadowSettings.setCanDrawOverlays(true);
    System.out.println("== Behind the check, with the overlay permission granted");
    // The last argument is the id under which the service posts its notification, read back after
    // the start.
    feature("Privacy Shade", PrivacyService.class, PrivacyIntents.createStartServiceIntent(app, "icon"),
        PrivacyIntents.createStopServiceIntent(app, "icon"), 3);
    // The Redactor's tutorial hint repeats for as long as it is shown: from here on animation
    // frames come at a display's pace, only as the clock moves.
    ShadowChoreographer.setPostFrameCallbackDelay(16);
    feature("Privacy Redactor", RedactorService.class, RedactorIntents.createStartServiceIntent(app),
        RedactorIntents.createStopServiceIntent(app), 4);
  }

  /**
   * Starts the service as create plus onStartCommand with startId 1, then prints only the windows
   * this start added by diffing against the snapshot taken before. The stop intent goes through
   * the same controller as startId 2, so it reaches the running instance rather than a new one.
   * The count of windows left is taken against the same snapshot, so 0 means everything the start
   * added is gone.
   */
  private <T extends Service> void feature(String name, Class<T> service, Intent start, Intent stop, int notificationId) throws Exception {
    System.out.println("-- " + name + ": start intent");
    List<View> before = windows();
    ServiceController<T> controller = Robolectric.buildService(service, start).create().startCommand(0, 1);
    idle();
    List<View> windows = new ArrayList<>(windows());
    // View equality is identity, so removeAll drops exactly the windows that existed before the
    // start.
    windows.removeAll(before);
    for (View window : windows) {
      System.out.println("   window " + window.getClass().getSimpleName() + " " + window.getWidth() + "x" + window.getHeight());
    }
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification notification = shadowOf(notifications).getNotification(notificationId);
    System.out.println("   notification: " + shadowOf(notification).getContentTitle() + " / " + shadowOf(notification).getContentText());
    System.out.println("-- " + name + ": stop intent");
    controller.withIntent(stop).startCommand(0, 2);
    idle();
    System.out.println("   windows left: " + (windows().size() - before.size()));
  }

  /**
   * Returns every view the shadow window manager holds, that is, each window added through addView
   * and not yet removed.
   */
  private List<View> windows() {
    WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
    return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
  }

  /** Runs what is due, then one more second of the main looper. */
  private static void idle() {
    // idle() runs the tasks already due. idleFor then moves the clock on by one second so that
    // delayed posts run too.
    shadowOf(Looper.getMainLooper()).idle();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }
}
