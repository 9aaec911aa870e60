/*
 * Walks the redactor's tutorial stage by stage with the tutorial not yet done. Each stage is read
 * both from the stored preference and from the callout title shown in the tutorial window. setUp
 * paces frames and places windows by their requested size, because the repeating hint and the
 * tools position depend on both. tearDown restores these global settings after closing the
 * redactor.
 */
package com.garrobex.redactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.garrobex.privacyfilter.R;
import com.garrobex.redactor.RedactorService.TutorialStage;
import com.garrobex.widget.callout.CalloutBuilder;
import com.garrobex.widget.callout.CalloutLayout;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class RedactorTutorialTest {

  private RedactorDriver redactor;

  @Before
  public void setUp() throws Exception {
    redactor = new RedactorDriver(false);
    // The tutorial's hint repeats until stopped: frames come only as the clock is advanced.
    ShadowChoreographer.setPostFrameCallbackDelay(16);
    // Windows placed by their gravity, as on a device: the tools bar sits at the bottom.
    System.setProperty("robolectric.windowManager.useRequestedSize", "true");
  }

  @After
  public void tearDown() {
    redactor.close();
    // Both settings outlive the test class, so they are put back for the tests that follow.
    ShadowChoreographer.setPostFrameCallbackDelay(0);
    System.clearProperty("robolectric.windowManager.useRequestedSize");
  }

  /** Asserts the stored stage and its callout in the tutorial window (0: none, the stage waits). */
  private void assertStage(TutorialStage stage, int callout) {
    // Advances 100 ms so that frame-paced callouts can appear. find(0) is cast to CalloutLayout,
    // so the tutorial window must still exist.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals(stage.ordinal(), redactor.prefs.getInt("pref_redactor_tutorial_state", -1));
    CalloutBuilder shown = ((CalloutLayout) redactor.find(0)).getVisibleCallout();
    // A stage that waits shows no callout, and the title must then be null.
    assertEquals(callout == 0 ? null : redactor.app.getString(callout),
        shown == null ? null : shown.getTitleText().toString());
  }

  @Test
  public void eachStageWaitsForItsActionAndShowsItsCallout() {
    redactor.start();
    assertStage(TutorialStage.TUTORIAL_REDACT, R.string.tutorial_redactor);

    redactor.touch(MotionEvent.ACTION_DOWN, 50, 100);
    // A down and move with no up already moves on to the release stage and hides the callout.
    redactor.touch(MotionEvent.ACTION_MOVE, 200, 100);
    assertStage(TutorialStage.TUTORIAL_REDACT_RELEASE, 0);
    redactor.touch(MotionEvent.ACTION_UP, 200, 100);
    // The up finishes the bar and asks for a press-and-hold on the pen size.
    assertStage(TutorialStage.TUTORIAL_PEN_SIZE_PRESS_HOLD, R.string.tutorial_pen_size_press_hold);

    // Shape taps wait until the pen size is known.
    redactor.find(R.id.shapeButton).performClick();
    redactor.find(R.id.shapeButton).performLongClick();
    assertStage(TutorialStage.TUTORIAL_PEN_SIZE_WAITING, 0);
    View penSize = redactor.find(R.id.redactorPenSize);
    // A down and up on the pen size bar close the panel and move on to the shape tools stage.
    RedactorDriver.touch(penSize, MotionEvent.ACTION_DOWN, 0, 0);
    RedactorDriver.touch(penSize, MotionEvent.ACTION_UP, 0, 0);
    assertNull(redactor.find(R.id.redactorPenSize));
    assertStage(TutorialStage.TUTORIAL_SHAPE_TOOLS_PRESS, R.string.tutorial_shape_tool_press);

    redactor.find(R.id.shapeButton).performClick();
    assertStage(TutorialStage.TUTORIAL_UNDO_PRESS, R.string.tutorial_undo_press_hold);
    // One shape click moved from REDACT to RECT and moved on to the undo stage.
    assertEquals(RedactorService.ShapeType.RECT.ordinal(),
        redactor.prefs.getInt("pref_redactor_shape", -1));

    // A long click on undo opens the panel and the stage waits.
    redactor.find(R.id.alterButton).performLongClick();
    assertStage(TutorialStage.TUTORIAL_UNDO_WAITING, 0);
    // The undo panel closes itself when left alone.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    assertNull(redactor.find(R.id.undoButton));
    // Once the panel has closed, the stage moves to its final callout.
    assertStage(TutorialStage.TUTORIAL_GOT_THE_BASICS, R.string.tutorial_complete_text);

    redactor.touch(MotionEvent.ACTION_DOWN, 50, 100);
    // A tap on the filter window completes the tutorial and removes the callout layer.
    redactor.touch(MotionEvent.ACTION_UP, 50, 100);
    assertEquals(TutorialStage.TUTORIAL_COMPLETE_V1.ordinal(),
        redactor.prefs.getInt("pref_redactor_tutorial_state", -1));
    assertNull(redactor.find(0));
  }

  @Test
  public void closingDuringTheFirstStageStopsTheRepeatingHint() {
    redactor.start();
    assertStage(TutorialStage.TUTORIAL_REDACT, R.string.tutorial_redactor);
    // The pointer is taken while the first stage shows, so its visibility can be read after the
    // stop.
    View pointer = redactor.find(R.id.introductory_slide_touch_pointer);

    redactor.stop();
    // Left running, the hint would show for a second out of every two.
    for (int i = 0; i < 30; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      assertEquals(View.GONE, pointer.getVisibility());
    }
  }
}
