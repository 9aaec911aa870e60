/*
 * Drives the redactor's share flow end to end under Robolectric, from the share tap through the
 * system capture consent to one captured frame. share() draws a bar and taps share, and returns
 * the intent that starts ScreenshotActivity. answerConsent() opens that activity and hands it a
 * faked projection grant. frame() then pushes one frame through the activity's ImageReader
 * surface, and the FramePixels shadow supplies the pixel plane that the legacy reader lacks.
 * Outcomes arrive as "screen-shot-done" local broadcasts, collected in results. The helpers must
 * run in that order, since each one consumes the activity or intent the previous step started.
 */
package com.garrobex.redactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.compat.Compatibility;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Surface;
import android.widget.CheckBox;

import com.garrobex.privacyfilter.R;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowToast;

/** Runs in the default (legacy) graphics, with no native runtime; FramePixels plays the frame. */
@Config(shadows = ScreenshotActivityTest.FramePixels.class)
@RunWith(RobolectricTestRunner.class)
public class ScreenshotActivityTest {

  /**
   * Built fresh in setUp and closed in tearDown; its app is the Application that every queue and
   * file check reads.
   */
  private RedactorDriver redactor;
  private Application app;
  /**
   * Every "screen-shot-done" broadcast in arrival order; tests compare its size to prove each
   * capture reports exactly once.
   */
  private final List<Intent> results = new ArrayList<Intent>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      results.add(intent);
    }
  };

  @Before
  public void setUp() throws Exception {
    redactor = new RedactorDriver(true);
    app = redactor.app;
    // Registered before any share so no result broadcast can be missed; tearDown unregisters it so
    // receivers do not pile up across tests.
    LocalBroadcastManager.getInstance(app)
        .registerReceiver(receiver, new IntentFilter("screen-shot-done"));
    // On a device, an app targeting SDK 28 need not register a projection callback.
    Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
      @Override
      public boolean isChangeEnabled(long changeId) {
        // Reports every change as enabled except this single id, so only that one behaviour change
        // is switched off for the test.
        return changeId != 269849258L;
      }
    });
  }

  @After
  public void tearDown() {
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    // The delegate is process-wide static state, so clearing it keeps the override out of other
    // tests in the same run.
    Compatibility.clearBehaviorChangeDelegate();
    redactor.close();
  }

  /** Starts the redactor with one bar drawn and taps share; returns the ScreenshotActivity intent. */
  private Intent share(boolean dialog) {
    redactor.start();
    // One drag gives the redactor a bar, so there is something on the filter to capture.
    redactor.drag(50, 100, 200, 100);
    redactor.find(R.id.shareButton).performClick();
    // The dialog appears only while "don't show again" is unset, which is why the second share in
    // the first test passes false.
    if (dialog) {
      AlertDialog shareDialog = ShadowAlertDialog.getLatestAlertDialog();
      assertTrue(shareDialog.isShowing());
      ((CheckBox) shareDialog.findViewById(R.id.skip)).setChecked(true);
      shareDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
    // 400 ms covers the staged hiding checked below: the tools go first and the filter follows
    // after a delay, before the activity is started.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    // The tools and, a moment later, the filter leave the screen for the capture.
    assertNull(redactor.find(R.id.shapeButton));
    assertNull(redactor.find(R.id.redactor_filter_committed));
    // getNextStartedActivity pops the queue, so each call here and in the tests sees the next
    // activity in start order.
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals(ScreenshotActivity.class.getName(), intent.getComponent().getClassName());
    return intent;
  }

  /** Opens the activity and answers the system's capture consent. */
  private Activity answerConsent(Intent intent, int resultCode) {
    Activity activity = Robolectric.buildActivity(ScreenshotActivity.class, intent).setup().get();
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    // The activity asks for consent with request code 1; a different code would mean a different
    // request was sent.
    assertEquals(1, request.requestCode);
    // The system hands over the projection it granted as a binder.
    Binder token = new Binder();
    // A dynamic proxy stands in for the projection. asBinder returns the token, boolean methods
    // return true, int methods return 0 and everything else returns null. Those answers are enough
    // for the platform to wrap the grant.
    IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {IMediaProjection.class}, (proxy, method, args) ->
            method.getName().equals("asBinder") ? token
                : method.getReturnType() == boolean.class ? Boolean.TRUE
                : method.getReturnType() == int.class ? (Object) 0 : null);
    // attachInterface makes token.queryLocalInterface return the proxy, so
    // IMediaProjection.Stub.asInterface on the extra's binder resolves locally without any IPC.
    token.attachInterface(projection, IMediaProjection.class.getName());
    Bundle extras = new Bundle();
    extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
    // Delivers the answer to onActivityResult against the original request, with the binder in the
    // extras where MediaProjectionManager looks for it.
    shadowOf(activity).receiveResult(request.intent, resultCode, new Intent().putExtras(extras));
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  /** After the consent dialog has gone, the device mirrors the screen into the reader: one frame. */
  private void frame(Activity activity) throws Exception {
    // A full second lets the activity's wait for the consent dialog to go elapse, so the reader
    // exists before its surface is read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    // Reads the private imageReader field by name, so renaming that field in ScreenshotActivity
    // breaks this helper.
    Field readerField = ScreenshotActivity.class.getDeclaredField("imageReader");
    readerField.setAccessible(true);
    Surface surface = ((ImageReader) readerField.get(activity)).getSurface();
    // Drawing and posting on the reader's surface queues one image in the shadow reader; the idle
    // below then delivers it to the activity's listener.
    Canvas canvas = surface.lockCanvas(null);
    canvas.drawColor(Color.RED);
    surface.unlockCanvasAndPost(canvas);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * The device's part of a frame: the legacy reader's image has no pixel planes of its own, so it
   * hands out one plane of RGBA pixels, each row padded by 32 bytes as a device may pad it.
   */
  @Implements(className = "android.media.ImageReader$SurfaceImage")
  public static class FramePixels extends ShadowImageReader.ShadowSurfaceImage {
    @Implementation
    protected Image.Plane[] getPlanes() {
      // With 32 bytes of padding per row, a 100-pixel-wide frame has a 432-byte stride (400 pixel
      // bytes plus 32). The activity therefore has to step by getRowStride rather than by width*4.
      final int rowStride = getWidth() * 4 + 32;
      // ByteBuffer.allocate zero-fills the buffer, so the PNG carries no red; the tests check only
      // that a non-empty file was written.
      final ByteBuffer pixels = ByteBuffer.allocate(rowStride * getHeight());
      return new Image.Plane[] {new Image.Plane() {
        @Override
        public int getRowStride() {
          return rowStride;
        }

        @Override
        public int getPixelStride() {
          // Four bytes per pixel, one each for R, G, B and A.
          return 4;
        }

        @Override
        public ByteBuffer getBuffer() {
          return pixels;
        }
      }};
    }
  }

  @Test
  public void consentCapturesOneFrameSharesThePngAndClosesTheRedactor() throws Exception {
    Intent intent = share(true);
    // The extra is present only when share went through the dialog; the last line of this test
    // checks its absence.
    assertTrue(intent.getBooleanExtra("delay-before-capture", false));
    assertTrue(redactor.prefs.getBoolean("pref_redactor_share_dont_show_again", false));

    Activity activity = answerConsent(intent, Activity.RESULT_OK);
    // Consent given: the filter is back for the capture, which waits for the dialog to go.
    assertNotNull(redactor.find(R.id.redactor_filter_committed));
    frame(activity);

    // The PNG lands under the cache's images folder; the third test blocks that folder to force a
    // write failure.
    File png = new File(app.getCacheDir(), "images/image.png");
    assertTrue(png.length() > 0);
    // The redactor closed on the result, telling the activity to close too, after the chooser.
    assertEquals("com.garrobex.redactor.close", shadowOf(app).getNextStartedActivity().getAction());
    Intent chooser = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    // The image is shared through the file provider's content URI, not as a raw file path.
    assertEquals(Uri.parse("content://com.garrobex.redactor.fileprovider/images/image.png"),
        send.getParcelableExtra(Intent.EXTRA_STREAM));
    assertEquals("image/png", send.getType());
    assertEquals(1, results.size());
    assertTrue(results.get(0).getBooleanExtra("screen-shot-result", false));
    assertTrue(activity.isFinishing());
    // A finished capture leaves the redactor filter off.
    assertFalse(RedactorService.isFilterOn());

    // Once "don't show again" is set, share starts the capture without asking.
    assertFalse(share(false).hasExtra("delay-before-capture"));
  }

  @Test
  public void refusedConsentShowsCaptureDeniedAndReportsFailure() {
    // The share and consent steps are the same as in the first test, but the consent is refused.
    Activity activity = answerConsent(share(true), Activity.RESULT_CANCELED);

    assertEquals(app.getString(R.string.capture_denied), ShadowToast.getTextOfLatestToast());
    // A refusal still produces exactly one result broadcast, carrying false.
    assertEquals(1, results.size());
    assertFalse(results.get(0).getBooleanExtra("screen-shot-result", true));
    assertTrue(activity.isFinishing());
    assertFalse(RedactorService.isFilterOn());
  }

  @Test
  public void failedCaptureIsReportedOnceAndSharesNothing() throws Exception {
    // Reopened from the recents list: failure, and no new capture request.
    Intent fromRecents = new Intent(app, ScreenshotActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
    // A launch from the recents list finishes at once without asking for consent, yet it
    // broadcasts a failure. That broadcast is the first of the two results counted below.
    Activity stale = Robolectric.buildActivity(ScreenshotActivity.class, fromRecents).setup().get();
    assertNull(shadowOf(stale).getNextStartedActivityForResult());
    assertTrue(stale.isFinishing());

    // The PNG cannot be written: a file stands where the images folder goes.
    assertTrue(new File(app.getCacheDir(), "images").createNewFile());
    frame(answerConsent(share(true), Activity.RESULT_OK));

    assertEquals("com.garrobex.redactor.close", shadowOf(app).getNextStartedActivity().getAction());
    // Something is still started after the close action, but it is not a chooser, so nothing gets
    // shared.
    assertNotEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
    // Two failures in total: the stale launch and the failed write, each reported once.
    assertEquals(2, results.size());
    assertFalse(results.get(0).getBooleanExtra("screen-shot-result", true));
    assertFalse(results.get(1).getBooleanExtra("screen-shot-result", true));
    assertFalse(RedactorService.isFilterOn());
  }
}
