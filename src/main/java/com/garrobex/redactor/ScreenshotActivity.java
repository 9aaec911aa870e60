/*
 * Takes one screenshot through MediaProjection, saves it as a PNG in the app cache and opens a
 * share chooser, reporting the outcome with local broadcasts. onCreate asks for capture
 * permission, and onActivityResult announces the grant and starts capture at once or after an
 * animation delay. startCapture wires an ImageReader to a mirroring virtual display. The first
 * frame's callback tears the projection down, builds and saves the bitmap and finishes the task.
 * The handler field runs both the delayed start and the image callbacks.
 */
package com.garrobex.redactor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.garrobex.Utilities;
import com.garrobex.privacyfilter.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ScreenshotActivity extends Activity {

    /**
     * Bound to the looper of the thread that constructs the activity, so the delayed start and the
     * reader and display callbacks all run there.
     */
    private final Handler handler = new Handler();
    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    /**
     * Saved and restored with the instance state so the elapsed-time check in onActivityResult
     * still works after recreation.
     */
    private long captureRequestTime;
    /**
     * Kept for getMediaProjection in startCapture, which may run later from a posted runnable.
     */
    private int resultCode;
    private Intent resultData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(0, 0);

        Intent intent = getIntent();
        String action = intent.getAction();
        // A close action finishes at once, with no capture request and no result broadcast.
        if (action != null && action.equals("com.garrobex.redactor.close")) {
            finishAndRemoveTask();
            return;
        }

        // launched from the recents list: report a failed capture and close
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            Intent resultIntent = new Intent("screen-shot-done");
            resultIntent.putExtra("screen-shot-result", false);
            LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
            finishAndRemoveTask();
            return;
        }

        projectionManager =
                (MediaProjectionManager)getSystemService(MEDIA_PROJECTION_SERVICE);
        // Only a fresh start requests permission; on recreation the saved result and time come
        // back through onRestoreInstanceState instead.
        if (savedInstanceState == null) {
            Log.i("ScreenshotActivity", "Requesting capture permission");
            captureRequestTime = System.currentTimeMillis();
            // Request code 1 is the only one onActivityResult handles.
            startActivityForResult(projectionManager.createScreenCaptureIntent(), 1);
        } else {
            Log.i("ScreenshotActivity", "Not requesting capture permission due to activity being restored");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode != RESULT_OK) {
                Log.i("ScreenshotActivity", "User denied permission");
                Utilities.showBottomToast(this, R.string.capture_denied);
                // User denied permission - just notify that we finished
                Intent resultIntent = new Intent("screen-shot-done");
                resultIntent.putExtra("screen-shot-result", false);
                LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
                finishAndRemoveTask();
                return;
            }

            // User granted permission - notify about it
            Intent permissionDoneIntent = new Intent("screen-shot-permission-done");
            // Sent before capture starts, so listeners learn of the grant separately from
            // screen-shot-done.
            LocalBroadcastManager.getInstance(this).sendBroadcast(permissionDoneIntent);

            // Save the result
            this.resultCode = resultCode;
            resultData = data;

            // If the permission dialog was likely shown (slow answer or a delay was requested),
            // wait for it to disappear so that it does not end up in the screen capture.
            boolean delayRequested = getIntent().getBooleanExtra("delay-before-capture", false);
            long duration = System.currentTimeMillis() - captureRequestTime;
            // Example: an answer 180 ms after the request with no delay asked for captures
            // immediately; at 600 ms it waits getCaptureDelay milliseconds first.
            if (duration > 250 || delayRequested) {
                Log.i("ScreenshotActivity", "Waiting until dialog dismissed, it is likely that dialog was used in " + duration);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startCapture();
                    }
                }, getCaptureDelay());
            } else {
                Log.i("ScreenshotActivity", "Taking screenshot immediately, unlikely that dialog was used in " + duration);
                startCapture();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases whatever capture resources are still held; the image callback nulls each one it
        // has already released, so these checks skip them.
        super.onDestroy();
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }

        if (mediaProjection != null) {
            mediaProjection.stop();
        }

        if (imageReader != null) {
            imageReader.close();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("result_code", resultCode);
        outState.putParcelable("result_data", resultData);
        outState.putLong("result_time", captureRequestTime);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        resultData = savedInstanceState.getParcelable("result_data");
        resultCode = savedInstanceState.getInt("result_code");
        captureRequestTime = savedInstanceState.getLong("result_time");
    }

    private void startCapture() {
        Log.i("ScreenshotActivity", "Starting screen capture");

        // Depends on the resultCode and resultData stored by a successful onActivityResult.
        mediaProjection = projectionManager.getMediaProjection(resultCode, resultData);

        Point p = new Point();
        // getRealSize does not subtract system decoration, so the reader and virtual display match
        // the full physical display.
        getWindowManager().getDefaultDisplay().getRealSize(p);

        final int screenWidth = p.x;
        final int screenHeight = p.y;

        // Holds at most one image, since the listener tears everything down after the first frame.
        imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 1);

        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                // Release the virtual display as soon as we have the first frame
                virtualDisplay.release();
                virtualDisplay = null;

                // After the first frame app screen capture is complete
                mediaProjection.stop();
                mediaProjection = null;

                // Build the bitmap
                Image image = imageReader.acquireLatestImage();
                // No frame may be available; the failure is broadcast and the callback returns.
                if (image == null) {
                    Intent resultIntent = new Intent("screen-shot-done");
                    resultIntent.putExtra("screen-shot-result", false);
                    LocalBroadcastManager.getInstance(ScreenshotActivity.this).sendBroadcast(resultIntent);
                    return;
                }

                Image.Plane[] planes = image.getPlanes();
                ByteBuffer buffer = planes[0].getBuffer();
                int pixelStride = planes[0].getPixelStride();
                int rowStride = planes[0].getRowStride();
                // Each row may be longer than width times pixelStride bytes; rowPadding is that
                // surplus in bytes.
                int rowPadding = rowStride - pixelStride * image.getWidth();

                // Widening by rowPadding/pixelStride pixels makes each bitmap row match rowStride
                // for copyPixelsFromBuffer. Example: width 1080, pixelStride 4 and rowStride 4352
                // give rowPadding 32 and a bitmap 1088 pixels wide.
                Bitmap bitmap = Bitmap.createBitmap(image.getWidth() + rowPadding / pixelStride, image.getHeight(), Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(buffer);

                // Dispose of the image resources
                image.close();
                imageReader.close();
                ScreenshotActivity.this.imageReader = null;

                // Save the bitmap into a file to allow other apps to access it
                File imagesDir = new File(ScreenshotActivity.this.getCacheDir(), "images");
                // Fixed name, so each capture overwrites the previous file in cache/images.
                File file = new File(imagesDir, "image.png");

                try {
                    // The mkdirs result is ignored; a missing directory surfaces as an IOException
                    // from the stream and goes down the failure path.
                    imagesDir.mkdirs();
                    FileOutputStream out = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    finishWithFailure();
                    return;
                }

                // Get the URI for that file
                Uri uri = FileProvider.getUriForFile(ScreenshotActivity.this, "com.garrobex.redactor.fileprovider", file);
                // getUriForFile throws unless this authority belongs to a FileProvider of this app
                // whose paths cover cache/images.
                if (uri != null) {
                    // Launch the sharing dialogue with the image
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType(ScreenshotActivity.this.getContentResolver().getType(uri));
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    // The read grant lets the receiving app open the content URI.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    Intent chooser = Intent.createChooser(intent, getString(R.string.share_title));
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(chooser);

                    // Notify that the screen-shot has been taken
                    Intent resultIntent = new Intent("screen-shot-done");
                    resultIntent.putExtra("screen-shot-result", true);
                    LocalBroadcastManager.getInstance(ScreenshotActivity.this).sendBroadcast(resultIntent);

                    finishAndRemoveTask();
                } else {
                    finishWithFailure();
                }
            }
        }, handler);

        DisplayMetrics metric = getResources().getDisplayMetrics();
        int density = metric.densityDpi;

        // AUTO_MIRROR fills the reader's surface with the default display's content, and the
        // frames reach the listener above through the handler.
        virtualDisplay = mediaProjection.createVirtualDisplay("BBPrivacyShade",
                screenWidth, screenHeight, density,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                imageReader.getSurface(), null, handler);
    }

    /**
     * Shared failure path: broadcasts screen-shot-result false and removes the task.
     */
    private void finishWithFailure() {
        Intent resultIntent = new Intent("screen-shot-done");
        resultIntent.putExtra("screen-shot-result", false);
        LocalBroadcastManager.getInstance(ScreenshotActivity.this).sendBroadcast(resultIntent);
        finishAndRemoveTask();
    }

    /**
     * Scales the platform medium animation time by the user's window animation scale, which
     * defaults to 1.0 when unset. Example: 400 ms at scale 1.5 gives 600; scale 0 gives 0, so
     * capture runs on the next handler turn.
     */
    private int getCaptureDelay() {
        float windowAnim = Settings.Global.getFloat(getContentResolver(),
                Settings.Global.WINDOW_ANIMATION_SCALE,
                1.0f);

        int mediumAnimTimeMs = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        return (int)Math.ceil(mediumAnimTimeMs * windowAnim);
    }
}
