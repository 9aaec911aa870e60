/*
 * Exercises the callout widgets inside a Robolectric activity. CalloutLayout shows a Callout whose
 * arrow rotation follows its anchor on each layout pass, until the callout is removed from the
 * layout. A Callout built with a null listener list must still hide on dismiss. HighlightOverlay
 * draws its dim layer with fillPaint, and a touch inside a highlight is reported to its listener
 * as a dismissal and hides the overlay.
 */
package com.garrobex.widget.callout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CalloutTest.LastPaint.class)
public class CalloutTest {

  /** The legacy canvas keeps no pixels: this one notes the paint that last covered a canvas. */
  @Implements(Canvas.class)
  public static class LastPaint extends ShadowLegacyCanvas {
    static Paint last;

    @Implementation
    protected void drawPaint(Paint paint) {
      // Nothing is drawn or passed on. The field is static and never reset, so a check must draw
      // just before reading it.
      last = paint;
    }
  }

  /**
   * JUnit creates a new test instance per method, so each test gets a freshly set-up activity.
   */
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  @Test
  public void calloutFollowsLaterLayoutsUntilTakenFromItsParent() {
    CalloutLayout layout = new CalloutLayout(activity);
    activity.setContentView(layout);
    layout.showCallout(new CalloutBuilder(100, 10, "Drag here"));
    // The idle runs the layout pass that places the callout relative to its anchor; the rotation
    // is only meaningful after it.
    shadowOf(Looper.getMainLooper()).idle();
    Callout callout = layout.getVisibleCallout().createCallout(activity);
    View arrow = callout.getChildAt(0);
    // Below an anchor near the top, the arrow points up.
    assertEquals(180f, arrow.getRotation(), 0f);

    // Above a lower anchor, it points down again.
    callout.setAnchor(100, 400);
    // Moving the anchor alone is not asserted. The new rotation is expected only once a requested
    // layout has run in the following idle.
    layout.requestLayout();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0f, arrow.getRotation(), 0f);

    // Taken out without dismiss, it no longer reacts to the window's layouts.
    float y = callout.getY();
    // y is captured first so that any repositioning by a later layout would show. Removing the
    // view, unlike dismiss, must still stop the callout following layouts.
    layout.removeView(callout);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(y, callout.getY(), 0f);
  }

  @Test
  public void calloutWithoutListenerListDismisses() {
    // A null listener list is the case under test: dismiss must hide the view without any
    // listeners to notify.
    Callout callout = new Callout(activity, 100, 10, "Drag here", null);
    callout.show();

    callout.dismiss();

    assertEquals(View.GONE, callout.getVisibility());
  }

  @Test
  public void overlayDimsAllButItsHighlightAndReportsATouchOnIt() {
    // Set up as its creator would: one highlight at the top left, a callout, paints and listener.
    HighlightOverlay overlay = new HighlightOverlay(activity);
    Highlight highlight = new Highlight(activity);
    highlight.setShapeBounds(0, 0, 100, 100);
    // The highlight is also added as a child so it is laid out with the overlay, besides being
    // listed in highlights for hit-testing and drawing.
    overlay.addView(highlight);
    overlay.highlights = new ArrayList<Highlight>(Arrays.asList(highlight));
    overlay.callout = new Callout(activity, 0, 0, "Tap here", new ArrayList<DismissListener>());
    overlay.addView(overlay.callout);
    overlay.position = new Point();
    overlay.fillPaint = new Paint();
    overlay.fillPaint.setColor(0x80000000);
    overlay.clearPaint = new Paint();
    overlay.clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    List<DismissCause.Reason> reasons = new ArrayList<DismissCause.Reason>();
    // Each dismissal reason is recorded, so the test can check that exactly one reason arrives.
    overlay.listener = reasons::add;
    activity.setContentView(overlay);
    shadowOf(Looper.getMainLooper()).idle();

    // The 320 by 470 bitmap only gives the canvas a size. Since the shadow keeps no pixels, the
    // paint recorded by the last drawPaint is the only sign that the dim layer was drawn.
    overlay.draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
    assertSame(overlay.fillPaint, LastPaint.last);

    // The point 50,50 lies inside the 100 by 100 highlight at the origin, so this down event is a
    // touch on it. One HIGHLIGHT_INTERACTION reason is expected, and the overlay hides itself.
    overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50f, 50f, 0));
    assertEquals(Arrays.asList(DismissCause.Reason.HIGHLIGHT_INTERACTION), reasons);
    assertEquals(View.GONE, overlay.getVisibility());
  }
}
