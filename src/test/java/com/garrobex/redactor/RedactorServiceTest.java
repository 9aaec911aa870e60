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
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.garrobex.concierge.HostApp;
import com.garrobex.privacyfilter.PrivacyIntents;
import com.garrobex.privacyfilter.PrivacyService;
import com.garrobex.privacyfilter.R;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Drawing is checked on the layers' pixels, so the canvas draws for real. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class RedactorServiceTest {

  private Application app;
  private SharedPreferences prefs;
  private ServiceController<RedactorService> controller;

  @Before
  public void setUp() throws Exception {
    HostApp.reset();
    app = RuntimeEnvironment.getApplication();
    prefs = PreferenceManager.getDefaultSharedPreferences(app);
    prefs.edit().putInt("pref_redactor_tutorial_state",
        RedactorService.TutorialStage.TUTORIAL_COMPLETE_V1.ordinal()).commit();
    ShadowSettings.setCanDrawOverlays(true);
  }

  @After
  public void tearDown() {
    // filterOn and the drawings are static: a plain close without the dialog drops both.
    if (RedactorService.isFilterOn()) {
      prefs.edit().putBoolean("pref_redactor_close_dont_show_again", true).commit();
      stop();
    }
  }

  private RedactorService start() {
    controller = Robolectric.buildService(RedactorService.class,
        RedactorIntents.createStartServiceIntent(app)).create().startCommand(0, 1);
    idle();
    return controller.get();
  }

  private void stop() {
    controller.withIntent(RedactorIntents.createStopServiceIntent(app)).startCommand(0, 2);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private List<View> windows() {
    WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
    return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
  }

  private <T extends View> T find(int id) {
    for (View view : windows()) {
      if (view.findViewById(id) != null) {
        return view.findViewById(id);
      }
    }
    return null;
  }

  private void touch(int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    find(R.id.redactor_filter_committed).getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
  }

  private void drag(float x1, float y1, float x2, float y2) {
    touch(MotionEvent.ACTION_DOWN, x1, y1);
    touch(MotionEvent.ACTION_MOVE, x2, y2);
    touch(MotionEvent.ACTION_UP, x2, y2);
  }

  private void tap() {
    touch(MotionEvent.ACTION_DOWN, 100, 100);
    touch(MotionEvent.ACTION_UP, 105, 105);
  }

  /** Whether the committed layer is black at (x, y); the display is 320 x 470 px. */
  private boolean black(int x, int y) {
    ImageView layer = find(R.id.redactor_filter_committed);
    BitmapDrawable drawable = (BitmapDrawable) layer.getDrawable();
    return drawable != null && drawable.getBitmap().getPixel(x, y) == 0xFF000000;
  }

  private boolean standby(int id) {
    int colour = app.getColor(R.color.toolStandbyColour);
    return new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_ATOP)
        .equals(((ImageView) find(id)).getColorFilter());
  }

  private void click(int id) {
    find(id).performClick();
    idle();
  }

  @Test
  public void startShowsWindowsAndNotificationAndStopTakesThemDown() {
    RedactorService service = start();

    assertTrue(RedactorService.isFilterOn());
    assertNotNull(find(R.id.redactor_filter_committed));
    assertNotNull(find(R.id.shapeButton));
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals(app.getString(R.string.notification_title_on_redactor),
        notification.extras.getString(Notification.EXTRA_TITLE));
    Intent tapIntent = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals("stop", tapIntent.getStringExtra("task"));

    controller.withIntent(tapIntent).startCommand(0, 2);

    assertFalse(RedactorService.isFilterOn());
    assertTrue(windows().isEmpty());
    assertTrue(shadowOf(service).isForegroundStopped());
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void startWhileShadeIsOnIsRefusedWithShadeMessage() {
    prefs.edit().putInt("pref_tutorial_state", 99).commit();
    ServiceController<PrivacyService> shade = Robolectric.buildService(PrivacyService.class,
        PrivacyIntents.createStartServiceIntent(app, "icon")).create().startCommand(0, 1);
    try {
      start();

      assertFalse(RedactorService.isFilterOn());
      Intent message = shadowOf(app).getNextStartedService();
      shade.withIntent(message).startCommand(0, 2);
      assertEquals(app.getString(R.string.redactor_cant_turn_on), ShadowToast.getTextOfLatestToast());
    } finally {
      shade.withIntent(PrivacyIntents.createStopServiceIntent(app, "icon")).startCommand(0, 3);
    }
  }

  @Test
  public void dragsDrawBarRectangleAndCircleAndShortTouchesDrawNothing() {
    start();
    tap();
    assertFalse(black(100, 100));
    assertFalse(standby(R.id.alterButton));

    // The bar is horizontal and pen-size high (20 dp = 20 px), whatever the finger's y.
    drag(50, 100, 200, 150);
    assertTrue(black(60, 109));
    assertTrue(black(190, 91));
    assertFalse(black(100, 111));
    assertFalse(black(100, 140));
    assertTrue(standby(R.id.alterButton));

    click(R.id.shapeButton);
    drag(50, 200, 150, 300);
    assertTrue(black(140, 290));
    assertFalse(black(160, 290));

    click(R.id.shapeButton);
    drag(200, 400, 230, 400);
    assertTrue(black(200, 428));
    assertFalse(black(225, 425));
    assertEquals(RedactorService.ShapeType.CIRCLE.ordinal(), prefs.getInt("pref_redactor_shape", -1));

    click(R.id.shapeButton);
    assertEquals(RedactorService.ShapeType.REDACT.ordinal(), prefs.getInt("pref_redactor_shape", -1));
  }

  @Test
  public void everyThirdTapShowsTheNotice() {
    start();
    View notice = find(R.id.redactor_notice);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    assertEquals(View.GONE, notice.getVisibility());

    tap();
    tap();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    assertEquals(View.GONE, notice.getVisibility());
    tap();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    assertEquals(View.VISIBLE, notice.getVisibility());
  }

  @Test
  public void undoRedoAndClearChangeDrawingsAndToolColours() {
    start();
    drag(50, 100, 200, 100);
    drag(50, 200, 200, 200);

    click(R.id.alterButton);
    assertTrue(black(100, 100));
    assertFalse(black(100, 200));

    find(R.id.alterButton).performLongClick();
    idle();
    assertEquals(View.VISIBLE, find(R.id.undoButton).getVisibility());
    assertTrue(standby(R.id.redoButton));

    click(R.id.redoButton);
    assertTrue(black(100, 200));
    assertFalse(standby(R.id.redoButton));

    click(R.id.undoButton);
    click(R.id.undoButton);
    assertFalse(black(100, 100));
    assertFalse(standby(R.id.undoButton));
    assertFalse(standby(R.id.alterButton));

    click(R.id.redoButton);
    click(R.id.clearButton);
    assertFalse(black(100, 100));
    assertNull(find(R.id.undoButton));
    assertFalse(standby(R.id.alterButton));
  }

  @Test
  public void penSizePanelStoresTheSizeOfTheNextBar() {
    start();
    find(R.id.shapeButton).performLongClick();
    SeekBar penSize = find(R.id.redactorPenSize);
    penSize.setProgress(32);
    assertEquals(40, prefs.getInt("pref_redactor_pen_size", 0));

    drag(50, 100, 200, 100);
    assertNull(find(R.id.redactorPenSize));
    assertTrue(black(100, 119));
    assertFalse(black(100, 121));
  }

  @Test
  public void toolsMoveAsideAndBackAndBackKeyCloses() {
    start();
    View tools = find(R.id.redactor_tools_expanded).getRootView();
    find(R.id.closeButton).performLongClick();
    assertEquals(320 - 48, ((WindowManager.LayoutParams) tools.getLayoutParams()).x);
    assertEquals(View.VISIBLE, find(R.id.redactor_tools_collapsed).getVisibility());
    assertEquals(View.GONE, find(R.id.redactor_tools_expanded).getVisibility());

    click(R.id.expandButton);
    assertEquals(0, ((WindowManager.LayoutParams) tools.getLayoutParams()).x);
    assertEquals(View.VISIBLE, find(R.id.redactor_tools_expanded).getVisibility());

    find(R.id.redactor_filter_committed).getRootView()
        .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    Intent stop = shadowOf(app).getNextStartedService();
    controller.withIntent(stop).startCommand(0, 2);
    assertFalse(RedactorService.isFilterOn());
  }

  @Test
  public void closeWithDrawingsAsksAndExitClearsThemWhileBackKeepsThem() {
    start();
    drag(50, 100, 200, 100);

    click(R.id.closeButton);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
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
    start();
    assertFalse(black(100, 100));
    click(R.id.closeButton);
    assertFalse(RedactorService.isFilterOn());
  }

  @Test
  public void settingsButtonClosesWithoutAskingAndKeepsDrawingsForNextStart() {
    start();
    drag(50, 100, 200, 100);

    click(R.id.settingsButton);
    assertFalse(RedactorService.isFilterOn());
    assertEquals(RedactorSettingsActivity.class.getName(),
        shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    assertEquals("com.garrobex.redactor.close", shadowOf(app).getNextStartedActivity().getAction());

    start();
    assertTrue(black(100, 100));
  }

  @Test
  public void ringingCallTakesWindowsDownAndIdleBringsThemBack() {
    start();
    TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
    assertNull(find(R.id.redactor_filter_committed));
    assertNull(find(R.id.shapeButton));

    shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
    assertNotNull(find(R.id.redactor_filter_committed));
    assertNotNull(find(R.id.shapeButton));
  }

  @Test
  public void rotationKeepsOneDrawingStackPerOrientation() {
    start();
    drag(50, 100, 200, 100);

    RuntimeEnvironment.setQualifiers("+land");
    app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
    idle();
    assertFalse(black(100, 100));
    drag(50, 200, 200, 200);

    RuntimeEnvironment.setQualifiers("+port");
    app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
    idle();
    assertTrue(black(100, 100));
    assertFalse(black(100, 200));

    RuntimeEnvironment.setQualifiers("+land");
    app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
    idle();
    assertFalse(black(100, 100));
    assertTrue(black(100, 200));
  }
}
