/*
 * Gives tests one object that owns the RedactorService under test. The constructor resets HostApp
 * and grants the overlay permission, and it can mark the tutorial complete. start builds the
 * service from the start intent and keeps its controller; stop and the tests reuse that controller
 * to deliver later intents to the same instance, so start must run first. find searches every
 * window the shadow window manager holds, and the touch methods send synthetic motion events to a
 * view's root.
 */
package com.garrobex.redactor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.garrobex.concierge.HostApp;
import com.garrobex.privacyfilter.R;
import com.garrobex.widget.callout.CalloutLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Drives the Redactor for tests: starts and stops it with RedactorIntents' intents, as the toggle
 * does behind the dependency check, with the overlay permission granted; finds views in its
 * windows and touches its filter window.
 */
final class RedactorDriver {

  final Application app = RuntimeEnvironment.getApplication();
  final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
  /**
   * Stays null until start runs. Calling stop before start throws a NullPointerException.
   */
  ServiceController<RedactorService> controller;

  RedactorDriver(boolean tutorialDone) throws Exception {
    // Runs first in every driver, so HostApp.reset happens before any service or activity of a
    // test is built.
    HostApp.reset();
    ShadowSettings.setCanDrawOverlays(true);
    if (tutorialDone) {
      // Stored as the enum's ordinal, which is the form the tests read back from this key. With
      // false the key is left untouched and the service runs the tutorial.
      prefs.edit().putInt("pref_redactor_tutorial_state",
          RedactorService.TutorialStage.TUTORIAL_COMPLETE_V1.ordinal()).commit();
    }
  }

  RedactorService start() {
    // Creates the service and delivers the start intent with flags 0 and start id 1. Idling then
    // lets the windows it posts appear before the service is returned.
    controller = Robolectric.buildService(RedactorService.class,
        RedactorIntents.createStartServiceIntent(app)).create().startCommand(0, 1);
    shadowOf(Looper.getMainLooper()).idle();
    return controller.get();
  }

  void stop() {
    // The stop intent goes to the same instance under start id 2.
    controller.withIntent(RedactorIntents.createStopServiceIntent(app)).startCommand(0, 2);
  }

  /** filterOn and the drawings are static: a close without the dialog takes down both. */
  void close() {
    // When the filter is already off, close does nothing. The preference is committed before stop
    // so that it is in place when the service handles the stop.
    if (RedactorService.isFilterOn()) {
      prefs.edit().putBoolean("pref_redactor_close_dont_show_again", true).commit();
      stop();
    }
  }

  /** The view with the id in one of the windows; 0 finds the tutorial's callout layer. */
  <T extends View> T find(int id) {
    WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
    // Windows are searched in the order the shadow returns them and the first match wins. When no
    // window matches, the result is null, so callers that dereference it fail.
    for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
      if (id == 0 && view instanceof ViewGroup
          && ((ViewGroup) view).getChildAt(0) instanceof CalloutLayout) {
        return (T) ((ViewGroup) view).getChildAt(0);
      } else if (id != 0 && view.findViewById(id) != null) {
        return view.findViewById(id);
      }
    }
    return null;
  }

  static void touch(View view, int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    // Down time and event time are both the current uptime, and the meta state is 0. One call is
    // one event.
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
  }

  /** Touches the filter window; the display is 320 x 470 px. */
  void touch(int action, float x, float y) {
    // The event goes to the root of the window that holds the committed layer, so x and y are
    // relative to that whole window.
    touch(find(R.id.redactor_filter_committed).getRootView(), action, x, y);
  }

  void drag(float x1, float y1, float x2, float y2) {
    // A drag is exactly three events: down at the start, a single move to the end and up at the
    // end. Nothing in between is interpolated.
    touch(MotionEvent.ACTION_DOWN, x1, y1);
    touch(MotionEvent.ACTION_MOVE, x2, y2);
    touch(MotionEvent.ACTION_UP, x2, y2);
  }
}
