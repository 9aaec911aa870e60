/*
 * Drives a started RedactorService through RedactorDriver and checks its windows, notification,
 * preferences and the static annotations CommandStack. Each test starts with the tutorial
 * complete, and tearDown closes whatever is still on, because filter state and drawings are static
 * and would reach the next test. Clicks go through click, which drains the main looper so posted
 * work has landed before asserting. black reads what is drawn and standby reads a tool's tint, so
 * a single drag can be checked for both its shape and the tool it enables.
 */
package com.garrobex.redactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.garrobex.SlideAnimator;
import com.garrobex.privacyfilter.PrivacyIntents;
import com.garrobex.privacyfilter.PrivacyService;
import com.garrobex.privacyfilter.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs in the default (legacy) graphics, with no native runtime: drawings are checked through the
 * commands the Redactor keeps to paint on its committed layer, and that canvas's history.
 */
@RunWith(RobolectricTestRunner.class)
public class RedactorServiceTest {

  private RedactorDriver redactor;
  private Application app;
  private SharedPreferences prefs;

  @Before
  public void setUp() throws Exception {
    redactor = new RedactorDriver(true);
    app = redactor.app;
    prefs = redactor.prefs;
  }

  @After
  public void tearDown() {
    redactor.close();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void tap() {
    // Down and up are only 5 px apart. The tests expect such a touch to draw nothing, and to count
    // towards the notice.
    redactor.touch(MotionEvent.ACTION_DOWN, 100, 100);
    redactor.touch(MotionEvent.ACTION_UP, 105, 105);
  }

  /**
   * Whether a drawing the Redactor keeps for its committed layer covers (x, y): an executed RectF
   * bar or rectangle, or an RgbColor(x, y, radius) circle. The display is 320 x 470 px.
   */
  private static boolean black(float x, float y) {
    // Only executed entries are read, so an undone drawing never counts as black.
    CommandStack kept = ReflectionHelpers.getStaticField(RedactorService.class, "annotations");
    for (Object drawn : kept.getExecuted()) {
      // Anything that is not an RgbColor is cast to RectF, so the stack must hold only these two
      // types. For a circle, red and green are the centre and blue is the radius, and a point
      // counts when its distance from the centre is within the radius.
      RgbColor circle = drawn instanceof RgbColor ? (RgbColor) drawn : null;
      if (circle == null ? ((RectF) drawn).contains(x, y)
          : Math.hypot(x - circle.red, y - circle.green) <= circle.blue) {
        return true;
      }
    }
    return false;
  }

  private boolean standby(int id) {
    // Returns true when the tool's ImageView carries exactly this SRC_ATOP tint. The tests expect
    // that tint on a tool when its action has something to work on. A view that is not in any
    // window makes this throw.
    int colour = app.getColor(R.color.toolStandbyColour);
    return new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_ATOP)
        .equals(((ImageView) redactor.find(id)).getColorFilter());
  }

  private void click(int id) {
    redactor.find(id).performClick();
    idle();
  }

  @Test
  public void startShowsWindowsAndNotificationAndStopTakesThemDown() {
    RedactorService service = redactor.start();

    // Both the filter window and the tools window must be up, found by their ids.
    assertTrue(RedactorService.isFilterOn());
    assertNotNull(redactor.find(R.id.redactor_filter_committed));
    assertNotNull(redactor.find(R.id.shapeButton));
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals(app.getString(R.string.notification_title_on_redactor),
        notification.extras.getString(Notification.EXTRA_TITLE));
    Intent tapIntent = shadowOf(notification.contentIntent).getSavedIntent();
    // The notification tap is set to send the stop task, not to open an activity.
    assertEquals("stop", tapIntent.getStringExtra("task"));

    // Delivering the notification's own intent does what a tap would do: both windows go, and the
    // service leaves the foreground and stops itself.
    redactor.controller.withIntent(tapIntent).startCommand(0, 2);

    assertFalse(RedactorService.isFilterOn());
    assertNull(redactor.find(R.id.redactor_filter_committed));
    assertNull(redactor.find(R.id.shapeButton));
    assertTrue(shadowOf(service).isForegroundStopped());
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void startWhileShadeIsOnIsRefusedWithShadeMessage() {
    // This writes the shade's tutorial key, which is separate from the redactor's, before
    // PrivacyService is started with the "icon" source.
    prefs.edit().putInt("pref_tutorial_state", 99).commit();
    ServiceController<PrivacyService> shade = Robolectric.buildService(PrivacyService.class,
        PrivacyIntents.createStartServiceIntent(app, "icon")).create().startCommand(0, 1);
    try {
      redactor.start();

      assertFalse(RedactorService.isFilterOn());
      // The refusal is sent as a service intent. Handing it to the shade's controller is what
      // raises the toast.
      Intent message = shadowOf(app).getNextStartedService();
      shade.withIntent(message).startCommand(0, 2);
      assertEquals(app.getString(R.string.redactor_cant_turn_on), ShadowToast.getTextOfLatestToast());
    } finally {
      // The shade is stopped in finally, so a failed assert does not leave it running for later
      // tests.
      shade.withIntent(PrivacyIntents.createStopServiceIntent(app, "icon")).startCommand(0, 3);
    }
  }

  @Test
  public void dragsDrawBarRectangleAndCircleAndShortTouchesDrawNothing() {
    redactor.start();
    tap();
    // A tap draws nothing, so the undo tool stays untinted.
    assertFalse(black(100, 100));
    assertFalse(standby(R.id.alterButton));

    // The bar is horizontal and pen-size high (20 dp = 20 px), whatever the finger's y.
    redactor.drag(50, 100, 200, 150);
    // With a 20 px pen and the down at y=100, the bar spans y 90 to 110 from x 50 to 200. So
    // (60,109) and (190,91) are covered, while (100,111) and (100,140), under the finger's later
    // path, are not.
    assertTrue(black(60, 109));
    assertTrue(black(190, 91));
    assertFalse(black(100, 111));
    assertFalse(black(100, 140));
    assertTrue(standby(R.id.alterButton));

    // One click moves from the bar to the rectangle. The drag's corners (50,200) and (150,300)
    // bound it, so (140,290) is inside and (160,290) is not.
    click(R.id.shapeButton);
    redactor.drag(50, 200, 150, 300);
    assertTrue(black(140, 290));
    assertFalse(black(160, 290));

    // A second click selects the circle, centred on the down point (200,400) with the drag length
    // as radius, here 30. (200,428) is 28 away and covered; (225,425) is about 35.4 away and not
    // covered.
    click(R.id.shapeButton);
    redactor.drag(200, 400, 230, 400);
    assertTrue(black(200, 428));
    assertFalse(black(225, 425));
    // The legacy canvas records circles, not RectF rectangles: this one is on the committed layer.
    Canvas committed = ReflectionHelpers.getField(redactor.controller.get(), "committedCanvas");
    assertEquals(30, shadowOf(committed).getDrawnCircle(0).radius, 0);
    assertEquals(RedactorService.ShapeType.CIRCLE.ordinal(), prefs.getInt("pref_redactor_shape", -1));

    click(R.id.shapeButton);
    // A third click wraps back to REDACT, so the shapes cycle through three.
    assertEquals(RedactorService.ShapeType.REDACT.ordinal(), prefs.getInt("pref_redactor_shape", -1));
  }

  @Test
  public void everyThirdTapShowsTheNotice() {
    redactor.start();
    View notice = redactor.find(R.id.redactor_notice);
    // After 4 s the notice is gone, so the tap count starts from a hidden notice.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    assertEquals(View.GONE, notice.getVisibility());

    tap();
    tap();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    assertEquals(View.GONE, notice.getVisibility());
    tap();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    // The third tap shows the notice within 300 ms, where two taps did not.
    assertEquals(View.VISIBLE, notice.getVisibility());
  }

  @Test
  public void theNoticeAnimatorKeepsTheLastOfShowAndHide() {
    View view = new View(app);
    SlideAnimator animator = new SlideAnimator(app, view);
    // Hide is called before show has finished, and the view still ends hidden. The later show
    // after a hide ends visible, so the last call decides.
    animator.show();
    animator.hide();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(View.GONE, view.getVisibility());
    assertFalse(animator.isShown());

    animator.show();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    animator.hide();
    animator.show();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(View.VISIBLE, view.getVisibility());
    assertTrue(animator.isShown());
  }

  @Test
  public void undoRedoAndClearChangeDrawingsAndToolColours() {
    redactor.start();
    // Two bars, at y=100 and y=200. An undo removes the second first.
    redactor.drag(50, 100, 200, 100);
    redactor.drag(50, 200, 200, 200);

    click(R.id.alterButton);
    assertTrue(black(100, 100));
    assertFalse(black(100, 200));

    // The long click opens the undo panel. The redo tool is tinted because one drawing is waiting
    // to be redone.
    redactor.find(R.id.alterButton).performLongClick();
    idle();
    assertEquals(View.VISIBLE, redactor.find(R.id.undoButton).getVisibility());
    assertTrue(standby(R.id.redoButton));

    click(R.id.redoButton);
    assertTrue(black(100, 200));
    assertFalse(standby(R.id.redoButton));

    // Two undos empty the executed side, so neither the undo tool nor the alter tool keeps its
    // tint.
    click(R.id.undoButton);
    click(R.id.undoButton);
    assertFalse(black(100, 100));
    assertFalse(standby(R.id.undoButton));
    assertFalse(standby(R.id.alterButton));

    click(R.id.redoButton);
    // Clear removes the redone bar as well as closing the undo panel, whose buttons then leave the
    // windows.
    click(R.id.clearButton);
    assertFalse(black(100, 100));
    assertNull(redactor.find(R.id.undoButton));
    assertFalse(standby(R.id.alterButton));
  }

  @Test
  public void penSizePanelStoresTheSizeOfTheNextBar() {
    redactor.start();
    redactor.find(R.id.shapeButton).performLongClick();
    SeekBar penSize = redactor.find(R.id.redactorPenSize);
    // The stored size is 40, not the raw progress of 32. The next bar is then 40 px high around
    // y=100, covering y 80 to 120: (100,119) is inside and (100,121) is not.
    penSize.setProgress(32);
    assertEquals(40, prefs.getInt("pref_redactor_pen_size", 0));

    redactor.drag(50, 100, 200, 100);
    // Drawing closes the pen size panel.
    assertNull(redactor.find(R.id.redactorPenSize));
    assertTrue(black(100, 119));
    assertFalse(black(100, 121));
  }

  @Test
  public void toolsMoveAsideAndBackAndBackKeyCloses() {
    redactor.start();
    View tools = redactor.find(R.id.redactor_tools_expanded).getRootView();
    redactor.find(R.id.closeButton).performLongClick();
    // The tools window moves its x to 272, which is the 320 px display width less 48, and shows
    // its collapsed view in place of the expanded one.
    assertEquals(320 - 48, ((WindowManager.LayoutParams) tools.getLayoutParams()).x);
    assertEquals(View.VISIBLE, redactor.find(R.id.redactor_tools_collapsed).getVisibility());
    assertEquals(View.GONE, redactor.find(R.id.redactor_tools_expanded).getVisibility());

    click(R.id.expandButton);
    assertEquals(0, ((WindowManager.LayoutParams) tools.getLayoutParams()).x);
    assertEquals(View.VISIBLE, redactor.find(R.id.redactor_tools_expanded).getVisibility());

    // Back on the filter window makes the service send itself a stop intent, which the test must
    // deliver by hand.
    redactor.find(R.id.redactor_filter_committed).getRootView()
        .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    Intent stop = shadowOf(app).getNextStartedService();
    redactor.controller.withIntent(stop).startCommand(0, 2);
    assertFalse(RedactorService.isFilterOn());
  }

  @Test
  public void closeWithDrawingsAsksAndExitClearsThemWhileBackKeepsThem() {
    redactor.start();
    redactor.drag(50, 100, 200, 100);

    click(R.id.closeButton);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    // The negative button keeps the filter on, keeps the drawing and leaves the don't-show
    // preference false.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    assertTrue(RedactorService.isFilterOn());
    assertTrue(black(100, 100));
    assertFalse(prefs.getBoolean("pref_redactor_close_dont_show_again", false));

    click(R.id.closeButton);
    dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((CheckBox) dialog.findViewById(R.id.skip)).setChecked(true);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertFalse(RedactorService.isFilterOn());
    assertTrue(prefs.getBoolean("pref_redactor_close_dont_show_again", false));

    prefs.edit().putBoolean("pref_redactor_close_dont_show_again", false).commit();
    redactor.start();
    // That exit cleared the drawings. With no drawings, close stops at once without a dialog.
    assertFalse(black(100, 100));
    click(R.id.closeButton);
    assertFalse(RedactorService.isFilterOn());
  }

  @Test
  public void settingsButtonClosesWithoutAskingAndKeepsDrawingsForNextStart() {
    redactor.start();
    redactor.drag(50, 100, 200, 100);

    click(R.id.settingsButton);
    assertFalse(RedactorService.isFilterOn());
    assertEquals(RedactorSettingsActivity.class.getName(),
        shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    // Two activities are started: settings first, then one carrying the close action.
    assertEquals("com.garrobex.redactor.close", shadowOf(app).getNextStartedActivity().getAction());

    redactor.start();
    // Closing through settings kept the bar, so it is back on the next start.
    assertTrue(black(100, 100));
  }

  @Test
  public void ringingCallTakesWindowsDownAndIdleBringsThemBack() {
    redactor.start();
    TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    // The call state reaches the service at once: the windows go and come back without idling the
    // looper.
    shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
    assertNull(redactor.find(R.id.redactor_filter_committed));
    assertNull(redactor.find(R.id.shapeButton));

    shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
    assertNotNull(redactor.find(R.id.redactor_filter_committed));
    assertNotNull(redactor.find(R.id.shapeButton));
  }

  @Test
  public void rotationKeepsOneDrawingStackPerOrientation() {
    redactor.start();
    redactor.drag(50, 100, 200, 100);

    RuntimeEnvironment.setQualifiers("+land");
    // The broadcast after the qualifier change is what makes the service switch stacks. Landscape
    // starts empty here.
    app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
    idle();
    assertFalse(black(100, 100));
    redactor.drag(50, 200, 200, 200);

    RuntimeEnvironment.setQualifiers("+port");
    app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
    idle();
    // Back in portrait only the first bar shows; the landscape bar stays with landscape, as the
    // next turn checks.
    assertTrue(black(100, 100));
    assertFalse(black(100, 200));

    RuntimeEnvironment.setQualifiers("+land");
    app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
    idle();
    assertFalse(black(100, 100));
    assertTrue(black(100, 200));
  }
}
