/*
 * Tests PrivacyService. Started with the overlay permission, it adds two windows and a foreground
 * notification whose tap stops it; without the permission it opens the settings screen; and it
 * refuses to start while the Redactor runs. Dragging the handle resizes the top area, a tap
 * switches the stored view-area mode, and a tutorial callout stays until the first drag. run()
 * builds a new controller for each start. tearDown stops the shade through that controller,
 * because the on flag is static and would otherwise carry over into the next test. Stored tutorial
 * and mode values in the default shared preferences steer what each test sees.
 */
package com.garrobex.privacyfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.garrobex.concierge.HostApp;
import com.garrobex.redactor.RedactorIntents;
import com.garrobex.redactor.RedactorService;
import com.garrobex.widget.callout.CalloutLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrivacyServiceTest {

  private Application app;
  private SharedPreferences prefs;
  /**
   * Holds the controller from the latest run(), which tearDown uses. It is null if run() never
   * ran, and tearDown touches it only while the filter is on.
   */
  private ServiceController<PrivacyService> controller;

  @Before
  public void setUp() throws Exception {
    HostApp.reset();
    app = RuntimeEnvironment.getApplication();
    prefs = PreferenceManager.getDefaultSharedPreferences(app);
  }

  @After
  public void tearDown() {
    // filterOn is static: take the shade down through its own stop request.
    if (PrivacyService.isFilterOn()) {
      controller.withIntent(PrivacyIntents.createStopServiceIntent(app, "icon")).startCommand(0, 9);
    }
  }

  private PrivacyService run(Intent intent) {
    // Each call builds a new service instance and replaces controller, so later intents for this
    // instance must go through this controller.
    controller = Robolectric.buildService(PrivacyService.class, intent).create().startCommand(0, 1);
    shadowOf(Looper.getMainLooper()).idle();
    return controller.get();
  }

  private List<View> windows() {
    WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
    return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
  }

  /**
   * Returns the first top-level window that contains a view with the given id, or null; callers
   * then find the view inside that window.
   */
  private View window(int id) {
    for (View view : windows()) {
      if (view.findViewById(id) != null) {
        return view;
      }
    }
    return null;
  }

  /**
   * The callout layer is the window whose first child is a CalloutLayout; null means that window
   * has been removed.
   */
  private CalloutLayout calloutLayer() {
    for (View view : windows()) {
      if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0
          && ((ViewGroup) view).getChildAt(0) instanceof CalloutLayout) {
        return (CalloutLayout) ((ViewGroup) view).getChildAt(0);
      }
    }
    return null;
  }

  /**
   * Sends one touch at x 10 and the given y, with the down time and the event time both set to
   * now; only y matters to the drag asserts.
   */
  private void touch(View view, int action, float y) {
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10f, y, 0));
  }

  @Test
  public void startShowsShadeWithNotificationAndStopTakesItDown() {
    ShadowSettings.setCanDrawOverlays(true);
    // An unknown stored tutorial state counts as complete: no tutorial window.
    prefs.edit().putInt("pref_tutorial_state", 99).commit();

    PrivacyService service = run(PrivacyIntents.createStartServiceIntent(app, "icon"));

    assertTrue(PrivacyService.isFilterOn());
    // The two windows are the top area and the handle; the stored state 99 keeps a tutorial window
    // from being added.
    assertEquals(2, windows().size());
    assertNotNull(window(R.id.privacy_filter_top));
    assertNotNull(window(R.id.privacy_filter_handle));
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals(app.getString(R.string.notification_title_on_shade),
        notification.extras.getString(Notification.EXTRA_TITLE));
    // The content intent is read back through its shadow, and sending it to the same controller
    // does what a tap on the notification would.
    Intent tapIntent = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals("stop", tapIntent.getStringExtra("task"));
    assertEquals("notification", tapIntent.getStringExtra("type"));

    controller.withIntent(tapIntent).startCommand(0, 2);

    assertFalse(PrivacyService.isFilterOn());
    assertTrue(windows().isEmpty());
    assertTrue(shadowOf(service).isForegroundStopped());
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void startWithoutOverlayPermissionOpensSettingsAskingForIt() {
    // The tile type is used here. Without the permission, the service starts the settings activity
    // with warn_permissions set and stops itself.
    PrivacyService service = run(PrivacyIntents.createStartServiceIntent(app, "tile"));

    assertFalse(PrivacyService.isFilterOn());
    assertTrue(windows().isEmpty());
    Intent settings = shadowOf(app).getNextStartedActivity();
    assertEquals(ShadeSettingsActivity.class.getName(), settings.getComponent().getClassName());
    assertTrue(settings.getBooleanExtra("warn_permissions", false));
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void startWhileRedactorIsOnIsRefusedWithMessage() {
    ShadowSettings.setCanDrawOverlays(true);
    // The Redactor's tutorial hint repeats until stopped, which would keep the looper busy.
    prefs.edit().putInt("pref_redactor_tutorial_state",
        RedactorService.TutorialStage.TUTORIAL_COMPLETE_V1.ordinal()).commit();
    // The Redactor runs on its own controller, and the finally block stops it so that its static
    // on flag does not leak into other tests.
    ServiceController<RedactorService> redactor = Robolectric.buildService(RedactorService.class,
        RedactorIntents.createStartServiceIntent(app)).create().startCommand(0, 1);
    try {
      assertTrue(RedactorService.isFilterOn());

      run(PrivacyIntents.createStartServiceIntent(app, "icon"));

      assertFalse(PrivacyService.isFilterOn());
      assertEquals(app.getString(R.string.shade_cant_turn_on), ShadowToast.getTextOfLatestToast());
    } finally {
      redactor.withIntent(RedactorIntents.createStopServiceIntent(app)).startCommand(0, 2);
    }
  }

  @Test
  public void dragMovesViewAreaAndTapSwitchesStoredMode() {
    ShadowSettings.setCanDrawOverlays(true);
    run(PrivacyIntents.createStartServiceIntent(app, "icon"));
    View handle = window(R.id.privacy_filter_handle);
    View top = window(R.id.privacy_filter_top).findViewById(R.id.privacy_filter_top);
    View viewArea = window(R.id.privacy_filter_top).findViewById(R.id.privacy_filter_view_area);
    // The starting sizes are read before dragging, so the asserts hold whatever the default layout
    // is.
    int topHeight = top.getLayoutParams().height;
    int handleY = ((WindowManager.LayoutParams) handle.getLayoutParams()).y;

    // A drag from y 200 to 250 moves by 50, so the top area grows by 50 and the handle window's y
    // moves down by 50.
    touch(handle, MotionEvent.ACTION_DOWN, 200f);
    touch(handle, MotionEvent.ACTION_MOVE, 250f);
    touch(handle, MotionEvent.ACTION_UP, 250f);

    assertEquals(topHeight + 50, top.getLayoutParams().height);
    assertEquals(handleY + 50, ((WindowManager.LayoutParams) handle.getLayoutParams()).y);

    // The view area stays within the screen.
    touch(handle, MotionEvent.ACTION_DOWN, 200f);
    // A move far above the screen clamps the top area's height at 0 instead of letting it go
    // negative.
    touch(handle, MotionEvent.ACTION_MOVE, -5000f);
    touch(handle, MotionEvent.ACTION_UP, -5000f);
    assertEquals(0, top.getLayoutParams().height);

    // Down and up at the same y count as a tap. The first tap hides the view area and stores mode
    // 2; the next shows it again and stores mode 1.
    touch(handle, MotionEvent.ACTION_DOWN, 100f);
    touch(handle, MotionEvent.ACTION_UP, 100f);
    assertEquals(View.GONE, viewArea.getVisibility());
    assertEquals(2, prefs.getInt("pref_privacy_filter_view_area_mode", 0));

    touch(handle, MotionEvent.ACTION_DOWN, 100f);
    touch(handle, MotionEvent.ACTION_UP, 100f);
    assertEquals(View.VISIBLE, viewArea.getVisibility());
    assertEquals(1, prefs.getInt("pref_privacy_filter_view_area_mode", 0));
  }

  @Test
  public void tutorialCalloutShowsUntilTheFirstDrag() {
    ShadowSettings.setCanDrawOverlays(true);
    // Starting at the grab-handle stage makes the service show a callout with that title.
    prefs.edit().putInt("pref_tutorial_state",
        PrivacyService.TutorialState.TUTORIAL_GRAB_HANDLE.ordinal()).commit();
    run(PrivacyIntents.createStartServiceIntent(app, "icon"));

    assertEquals(app.getString(R.string.tutorial_grab_handle),
        calloutLayer().getVisibleCallout().getTitleText());

    View handle = window(R.id.privacy_filter_handle);
    // A drag of 50 upward finishes the tutorial: the callout window goes away and the stored state
    // becomes TUTORIAL_COMPLETE_V2.
    touch(handle, MotionEvent.ACTION_DOWN, 200f);
    touch(handle, MotionEvent.ACTION_MOVE, 150f);
    touch(handle, MotionEvent.ACTION_UP, 150f);

    assertNull(calloutLayer());
    assertEquals(PrivacyService.TutorialState.TUTORIAL_COMPLETE_V2.ordinal(),
        prefs.getInt("pref_tutorial_state", -1));
  }

  @Test
  public void messageAndTileStateRequestsAreHandledWhileShadeIsOff() {
    // These helpers only start the service with an intent; the test takes that intent and runs it
    // itself. The message request shows a toast, and the service stops itself because the shade is
    // off.
    PrivacyIntents.sendShowMessage(app, R.string.redactor_cant_turn_on);
    PrivacyService service = run(shadowOf(app).getNextStartedService());
    assertEquals(app.getString(R.string.redactor_cant_turn_on), ShadowToast.getTextOfLatestToast());
    assertTrue(shadowOf(service).isStoppedBySelf());

    // The tile request stores quick_setting_tile_on as true.
    PrivacyIntents.sendQuickSettingTile(app, true);
    run(shadowOf(app).getNextStartedService());
    assertTrue(prefs.getBoolean("quick_setting_tile_on", false));
  }
}
