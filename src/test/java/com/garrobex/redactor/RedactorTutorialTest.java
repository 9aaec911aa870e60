package com.garrobex.redactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import com.garrobex.redactor.RedactorService.TutorialStage;
import com.garrobex.widget.callout.CalloutBuilder;
import com.garrobex.widget.callout.CalloutLayout;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class RedactorTutorialTest {

  private Application app;
  private SharedPreferences prefs;
  private ServiceController<RedactorService> controller;

  @Before
  public void setUp() throws Exception {
    HostApp.reset();
    app = RuntimeEnvironment.getApplication();
    prefs = PreferenceManager.getDefaultSharedPreferences(app);
    ShadowSettings.setCanDrawOverlays(true);
    // The tutorial's hint repeats until stopped: frames come only as the clock is advanced.
    ShadowChoreographer.setPostFrameCallbackDelay(16);
    // Windows placed by their gravity, as on a device: the tools bar sits at the bottom.
    System.setProperty("robolectric.windowManager.useRequestedSize", "true");
  }

  @After
  public void tearDown() {
    ShadowChoreographer.setPostFrameCallbackDelay(0);
    System.clearProperty("robolectric.windowManager.useRequestedSize");
    if (RedactorService.isFilterOn()) {
      prefs.edit().putBoolean("pref_redactor_close_dont_show_again", true).commit();
      controller.withIntent(RedactorIntents.createStopServiceIntent(app)).startCommand(0, 9);
    }
  }

  private View find(int id) {
    WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
    for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
      if (id == 0 && view instanceof ViewGroup && ((ViewGroup) view).getChildAt(0) instanceof CalloutLayout) {
        return ((ViewGroup) view).getChildAt(0);
      } else if (id != 0 && view.findViewById(id) != null) {
        return view.findViewById(id);
      }
    }
    return null;
  }

  private void touch(View view, int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
  }

  /** Asserts the stored stage and the callout shown for it (0: none, it waits) in the tutorial window. */
  private void assertStage(TutorialStage stage, int callout) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals(stage.ordinal(), prefs.getInt("pref_redactor_tutorial_state", -1));
    CalloutBuilder shown = ((CalloutLayout) find(0)).getVisibleCallout();
    assertEquals(callout == 0 ? null : app.getString(callout), shown == null ? null : shown.getTitleText().toString());
  }

  @Test
  public void eachStageWaitsForItsActionAndShowsItsCallout() {
    controller = Robolectric.buildService(RedactorService.class,
        RedactorIntents.createStartServiceIntent(app)).create().startCommand(0, 1);
    assertStage(TutorialStage.TUTORIAL_REDACT, R.string.tutorial_redactor);

    View filter = find(R.id.redactor_filter_committed).getRootView();
    touch(filter, MotionEvent.ACTION_DOWN, 50, 100);
    touch(filter, MotionEvent.ACTION_MOVE, 200, 100);
    assertStage(TutorialStage.TUTORIAL_REDACT_RELEASE, 0);
    touch(filter, MotionEvent.ACTION_UP, 200, 100);
    assertStage(TutorialStage.TUTORIAL_PEN_SIZE_PRESS_HOLD, R.string.tutorial_pen_size_press_hold);

    // Shape taps wait until the pen size is known.
    find(R.id.shapeButton).performClick();
    find(R.id.shapeButton).performLongClick();
    assertStage(TutorialStage.TUTORIAL_PEN_SIZE_WAITING, 0);
    View penSize = find(R.id.redactorPenSize);
    touch(penSize, MotionEvent.ACTION_DOWN, 0, 0);
    touch(penSize, MotionEvent.ACTION_UP, 0, 0);
    assertNull(find(R.id.redactorPenSize));
    assertStage(TutorialStage.TUTORIAL_SHAPE_TOOLS_PRESS, R.string.tutorial_shape_tool_press);

    find(R.id.shapeButton).performClick();
    assertStage(TutorialStage.TUTORIAL_UNDO_PRESS, R.string.tutorial_undo_press_hold);
    assertEquals(RedactorService.ShapeType.RECT.ordinal(), prefs.getInt("pref_redactor_shape", -1));

    find(R.id.alterButton).performLongClick();
    assertStage(TutorialStage.TUTORIAL_UNDO_WAITING, 0);
    // The undo panel closes itself when left alone.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    assertNull(find(R.id.undoButton));
    assertStage(TutorialStage.TUTORIAL_GOT_THE_BASICS, R.string.tutorial_complete_text);

    touch(filter, MotionEvent.ACTION_DOWN, 50, 100);
    touch(filter, MotionEvent.ACTION_UP, 50, 100);
    assertEquals(TutorialStage.TUTORIAL_COMPLETE_V1.ordinal(), prefs.getInt("pref_redactor_tutorial_state", -1));
    assertNull(find(0));
  }
}
