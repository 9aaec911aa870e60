/*
 * Runs a foreground service that lays a full-screen drawing overlay and a tool bar over other
 * apps, so the user can paint black bars, rectangles and circles over the screen and then ask
 * ScreenshotActivity to capture it. startFilter attaches the overlay windows and registers
 * call-state and configuration listeners. stopFilter detaches them, releases the layer bitmaps and
 * stops the service, and requestClose decides whether a confirmation dialog comes first. Touches
 * on the filter view draw a live preview on the drawing layer; on release the shape is pushed onto
 * the static annotations CommandStack and painted on the committed layer, and undo, redo and
 * redraw replay that stack. A persisted TutorialStage decides which tool gestures respond and
 * moves forward as the user performs each taught gesture.
 */
package com.garrobex.redactor;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.garrobex.PersistentNotification;
import com.garrobex.SlideAnimator;
import com.garrobex.SlidePairAnimator;
import com.garrobex.Utilities;
import com.garrobex.concierge.ConciergeManager;
import com.garrobex.concierge.ResultCallback;
import com.garrobex.privacyfilter.PrivacyIntents;
import com.garrobex.privacyfilter.PrivacyService;
import com.garrobex.privacyfilter.R;
import com.garrobex.widget.callout.CalloutBuilder;
import com.garrobex.widget.callout.CalloutLayout;

/**
 * Used only as a started service. onBind returns null, and onStartCommand acts on a "task" extra
 * of "start" or "stop". The annotation stacks, orientation and filterOn are static, so they
 * outlive a single start and stop while the process lives.
 */
public class RedactorService extends Service {

    private static final String LOG_TAG = "RedactorService";

    /**
     * Id passed to startForeground in startFilter; stopForeground(true) in stopFilter removes the
     * same notification.
     */
    private static final int NOTIFICATION_ID = 4;

    /** Distance in px from a screen edge within which touch points snap to that edge. */
    private static final int edgeSnapPx = Utilities.dpToPx(10.0);

    /**
     * Full-screen window that holds the two layer ImageViews and receives the drawing touches. It
     * is the only overlay here that is both touchable and focusable.
     */
    private WindowManager.LayoutParams filterLayoutParams;
    /**
     * Bottom tool bar. FLAG_NOT_TOUCH_MODAL lets touches outside the bar reach the filter window
     * beneath, and its x offset is moved by setToolsCollapsed.
     */
    private WindowManager.LayoutParams toolsLayoutParams;
    /**
     * Shared by the pen-size and undo panels. Only one panel is meant to be open at a time,
     * because hideToolPanels runs before either one opens.
     */
    private WindowManager.LayoutParams subpanelLayoutParams;
    /**
     * The notice and tutorial windows are not touchable, so gestures made through them still land
     * on the filter view.
     */
    private WindowManager.LayoutParams noticeLayoutParams;
    private WindowManager.LayoutParams tutorialLayoutParams;

    private ConfigChangeReceiver mConfigReceiver;
    private CalloutLayout tutorialCalloutView = null;

    /**
     * True while tutorialView is attached to the window manager. startFilter also uses it to
     * decide between clearing the annotations and redrawing them.
     */
    private boolean tutorialAdded;
    /**
     * Set only when an incoming ring removed the overlays. The idle state re-adds them only if it
     * is set, so a call that starts while the filter is off restores nothing.
     */
    private boolean pausedForCall;

    /**
     * Ordinals are stored under "pref_redactor_tutorial_state" and read back by position in
     * onCreate, so reordering these constants changes what a stored value means. The RELEASE and
     * WAITING stages show no new callout; they wait for the gesture that was just begun to finish.
     */
    public enum TutorialStage {
        TUTORIAL_REDACT,
        TUTORIAL_REDACT_RELEASE,
        TUTORIAL_PEN_SIZE_PRESS_HOLD,
        TUTORIAL_PEN_SIZE_WAITING,
        TUTORIAL_SHAPE_TOOLS_PRESS,
        TUTORIAL_UNDO_PRESS,
        TUTORIAL_UNDO_WAITING,
        TUTORIAL_GOT_THE_BASICS,
        TUTORIAL_COMPLETE_V1
    }

    /**
     * Tracks whether the tool bar is slid almost off screen. setToolsCollapsed compares against it
     * so repeated calls with the same value do nothing.
     */
    private boolean toolsCollapsed;

    private TutorialStage tutorialStage;

    /**
     * orientation is rewritten by initLayerBitmaps. savedOrientation is -1 while no second stack
     * exists; otherwise savedAnnotations holds the shapes drawn in that other orientation, and
     * ConfigChangeReceiver swaps the two stacks.
     */
    private static int orientation;
    private static int savedOrientation = -1;
    /**
     * Holds RectF entries for bars and rectangles and RgbColor entries for circles. The draw, undo
     * and redo methods branch on these two types and skip anything else.
     */
    private static CommandStack annotations = new CommandStack();
    private static CommandStack savedAnnotations;

    /**
     * Ordinal is stored under "pref_redactor_shape". A tap on the shape button cycles REDACT,
     * RECT, CIRCLE and back to REDACT.
     */
    enum ShapeType {
        REDACT,
        RECT,
        CIRCLE
    }

    /**
     * DRAWING holds only the live preview of the gesture in progress; COMMITTED holds every
     * finished shape. Each has its own bitmap, canvas and ImageView.
     */
    enum Layer {
        COMMITTED,
        DRAWING
    }

    private ShapeType currentShape = ShapeType.REDACT;

    private View collapsedToolsView;
    private View expandedToolsView;
	private ViewGroup filterView;
	private ViewGroup noticeView;
    private ViewGroup tutorialView;

	private ViewGroup toolsView;
    private ViewGroup shapeToolsView;
    private ViewGroup undoToolsView;
    private WindowManager windowManager;

    private SharedPreferences prefs;

	private ImageView committedLayerView;
	private ImageView drawingLayerView;
    private ViewGroup noticeContainer;
    private SeekBar penSizeSeekBar;
    private View penSizeIcon;

    private ImageView pointerView;
    private ImageView pointerShadowView;
    private View tutorialTextContainer;
    private SlidePairAnimator tutorialHint;

	/**
	 * Both bitmaps are sized to the display by initLayerBitmaps and set to null by stopFilter.
	 * DrawTouchListener treats a null drawingCanvas as the filter being off.
	 */
	private Bitmap committedBitmap;
    private Canvas committedCanvas;
	private Bitmap drawingBitmap;
    private Canvas drawingCanvas;

	private ImageView shapeButton;

	private ImageView expandButton;
	private ImageView alterButton;
    private ImageView undoButton;
	private ImageView redoButton;
    private ImageView clearButton;
    private ImageView shareButton;

	private ImageView settingsButton;
	private ImageView closeButton;

	private boolean filterAdded;
	private boolean noticeAdded;
    private boolean toolsAdded;

    /**
     * Counts taps that ended without a drag, while the notice is hidden; every third one brings
     * the notice back. A completed drag resets it to zero.
     */
    private int tapCount;

    private SlideAnimator noticeController;
    /**
     * Main-looper handler that runs the delayed hide runnables, so they can touch views and
     * windows directly.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Delay between launching ScreenshotActivity and detaching the filter, unless the permission
     * broadcast arrives first and cancels it. The next two values are how long the notice stays up
     * and how long an idle tool panel stays open.
     */
    private int captureDelayMs = 300;
    private int noticeDelayMs = 3000;
    private int toolsAutoHideMs = 5000;
    /**
     * Each flag is true only while its panel is attached to the window manager. hideToolPanels
     * uses them to avoid removing a window that was never added.
     */
    private boolean penToolActive;
    private boolean undoToolActive;

    /**
     * Registered through LocalBroadcastManager by launchScreenshot and unregistered when capture
     * is done or when stopFilter runs. It keeps the overlay in step with ScreenshotActivity's
     * progress.
     */
    private BroadcastReceiver screenshotReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action == null) {
                return;
            }

            // A broadcast that arrives after the filter closed only unregisters this receiver, so
            // it does not re-add windows for a service that is shutting down.
            if (!filterOn) {
                Log.e(LOG_TAG, "Filter was turned off, ignoring message");
                LocalBroadcastManager.getInstance(RedactorService.this).unregisterReceiver(screenshotReceiver);
                return;
            }

            // The permission step finished. The pending hideFilterRunnable is cancelled and the
            // filter window is attached again if it had already been removed, so the drawn shapes
            // are on screen for the capture.
            if (action.equals("screen-shot-permission-done")) {
                Log.i(LOG_TAG, "Service - permission done");
                handler.removeCallbacks(hideFilterRunnable);
                try {
                    if (!filterAdded) {
                        windowManager.addView(filterView, filterLayoutParams);
                        filterAdded = true;
                    }
                } catch (WindowManager.BadTokenException e) {
                    Log.i(LOG_TAG, "BadTokenException", e);
                    if (filterAdded) {
                        Utilities.removeViewSafely(windowManager, filterView);
                        filterAdded = false;
                    }
                }
            } else if (action.equals("screen-shot-done")) {
                Log.i(LOG_TAG, "Service - screen shot complete");
                LocalBroadcastManager.getInstance(RedactorService.this).unregisterReceiver(screenshotReceiver);
                requestClose(true, false);
            }
        }
    };

    /**
     * Created once in onCreate and started in startFilter. stopFilter switches it off with
     * LISTEN_NONE.
     */
    private CallStateListener phoneStateListener;

    Paint fillPaint;
    Paint erasePaint;

    /**
     * The three runnables are built once in onCreate. Passing the same instances to
     * removeCallbacks is what lets a pending hide be cancelled or rescheduled.
     */
    private ResultCallback packageListener;
    private Runnable hideFilterRunnable;
    private Runnable hideNoticeRunnable;
    private Runnable autoHideToolsRunnable;

    /**
     * Blocks requestClose while its confirmation dialog is up. It is cleared by the dialog's back
     * and cancel paths and by stopFilter.
     */
    private boolean dialogShowing;
    /**
     * Static, so isFilterOn can be read without a service instance. startFilter sets it before
     * attaching windows and resets it if attaching fails.
     */
    private static boolean filterOn;
    /**
     * Returns true if the filter/redactor is shown
     */
    public static boolean isFilterOn() {
        return filterOn;
    }

    @Override
    public void onCreate() {
        // Steps run in dependency order. prefs is read inside inflateViews, and the notice
        // controller and updateToolColors need the views that inflateViews finds, so moving either
        // call earlier would fail on a null field.
        PersistentNotification.createChannel(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // The same window type is given to every overlay here and to the dialogs, because a
        // service has no activity window to attach them to.
        int windowType = Utilities.getOverlayWindowType();

        // Anchored at the top-left of the whole screen, so the raw screen coordinates used by
        // DrawTouchListener land on the matching bitmap pixels.
        filterLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                windowType,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSPARENT);
        filterLayoutParams.gravity = Gravity.START | Gravity.TOP;

        toolsLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSPARENT);
        toolsLayoutParams.gravity = Gravity.BOTTOM;

        // Top-start gravity makes subpanelLayoutParams.y a distance from the top of the screen.
        // For example, on a 1920 px display at density 3, y = 1920 - 384 = 1536 places a panel 128
        // dp above the bottom edge.
        subpanelLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSPARENT);
        subpanelLayoutParams.gravity = Gravity.START | Gravity.TOP;

        noticeLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT);
        noticeLayoutParams.gravity = Gravity.START | Gravity.BOTTOM;

        // Full screen so callouts can be placed anywhere. Not touchable, so drawing during the
        // tutorial still reaches the filter view underneath.
        tutorialLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT);

        prefs = PreferenceManager.getDefaultSharedPreferences(RedactorService.this);

        inflateViews();

        inflateTutorialView();

        // When the callback reports the package name tested here and the license check now fails,
        // the redactor closes without a prompt and clears its shapes. It is added in startFilter
        // and removed in stopFilter.
        packageListener = new ResultCallback() {
            @Override
            public void onResult(String packageName) {
                if ("com.garrobex.privacyfilter".equals(packageName)) {
                    if (!Utilities.isLicensed(RedactorService.this)) {
                        requestClose(true, false);
                    }
                }
            }
        };

        // Opaque fill used for every shape, in the colorBlack resource.
        fillPaint = new Paint();
        fillPaint.setColor(ContextCompat.getColor(RedactorService.this, com.garrobex.privacyfilter.R.color.colorBlack));
        fillPaint.setStyle(Paint.Style.FILL);

        // CLEAR mode makes the covered pixels fully transparent whatever the paint colour. Preview
        // cleanup and undo use it to punch holes in a layer.
        erasePaint = new Paint();
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        erasePaint.setStyle(Paint.Style.FILL);

        // Detaches the filter so ScreenshotActivity does not capture the overlay itself.
        // launchScreenshot posts it and the permission broadcast cancels it.
        hideFilterRunnable = new Runnable() {
            @Override
            public void run() {
                Utilities.removeViewSafely(windowManager, filterView);
                filterAdded = false;
            }
        };

        // Hides the notice only if it is still shown, because a share tap may already have hidden
        // it.
        hideNoticeRunnable = new Runnable() {
            @Override
            public void run() {
                if(noticeController.isShown()) {
                    noticeController.hide();
                }
            }
        };

        autoHideToolsRunnable = new Runnable() {
            @Override
            public void run() {
                hideToolPanels();
            }
        };

        // Needs noticeContainer, which inflateViews found earlier in this method.
        noticeController = new SlideAnimator(this, noticeContainer);

        // The static stack may still hold shapes from an earlier start, so the undo, redo and
        // clear icons start in the matching colour.
        updateToolColors();


        phoneStateListener = new CallStateListener();

        // Restores the tutorial stage by ordinal. For example, a stored 3 gives
        // TUTORIAL_PEN_SIZE_WAITING, while 9 or -1 falls outside the nine constants and gives
        // TUTORIAL_COMPLETE_V1.
        int defaultstage = TutorialStage.TUTORIAL_REDACT.ordinal();

        int ordinal = prefs.getInt("pref_redactor_tutorial_state", defaultstage);

        TutorialStage[] tutorialStages = TutorialStage.values();

        if (ordinal >= 0 && ordinal < tutorialStages.length) {
            tutorialStage = tutorialStages[ordinal];
        } else {
            tutorialStage = TutorialStage.TUTORIAL_COMPLETE_V1;
        }

        // Created once and reused. startFilter registers it and stopFilter unregisters it on each
        // cycle.
        mConfigReceiver = new ConfigChangeReceiver();
    }

    /**
     * A null intent does nothing. "start" needs overlay permission, otherwise it opens the
     * settings screen; it is refused with a message while PrivacyService reports its own filter
     * on. "stop" goes through requestClose, so a confirmation dialog may appear. Any other task is
     * ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String task = extras.getString("task");
                if (task != null) {
                    if (task.equals("start")) {
                        if (Utilities.canDrawOverlays(this)) {
                            if (!PrivacyService.isFilterOn()) {
                                Log.d(LOG_TAG, "Starting redactor");
                                startFilter();
                            } else {
                                PrivacyIntents.sendShowMessage(this, R.string.redactor_cant_turn_on);
                            }
                        } else {
                            RedactorIntents.startSettings(this, true);
                        }
                    } else if (task.equals("stop")) {
                        Log.d(LOG_TAG, "Stopping redactor");
                        requestClose(false, false);
                    }
                }
            }
        }

        return START_STICKY;
    }

    /**
     * Read fresh on each call, so after a rotation the width and height reflect the new
     * orientation.
     */
    private Point getDisplaySize() {
        Display display = windowManager.getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);
        return displaySize;
    }

    /**
     * Records the orientation that ConfigChangeReceiver compares against, then allocates two new
     * transparent ARGB_8888 bitmaps. At 1080 x 1920 each takes 1080 * 1920 * 4 = 8,294,400 bytes.
     * Anything drawn on the old bitmaps is gone, so callers redraw from the annotations
     * afterwards.
     */
    private void initLayerBitmaps() {
        orientation = getResources().getConfiguration().orientation;

        Point displaySize = getDisplaySize();

        committedBitmap = Bitmap.createBitmap(displaySize.x, displaySize.y, Bitmap.Config.ARGB_8888);
        drawingBitmap = Bitmap.createBitmap(displaySize.x, displaySize.y, Bitmap.Config.ARGB_8888);

        committedCanvas = new Canvas(committedBitmap);
        drawingCanvas = new Canvas(drawingBitmap);
    }

    /**
     * Wipes only the pixels of both layers. The annotation stack is untouched, so clearButton
     * empties that separately.
     */
    private void clearLayers() {
        int mask = Color.argb(0, 0, 0, 0);
        committedBitmap.eraseColor(mask);
        drawingBitmap.eraseColor(mask);
        committedLayerView.setImageBitmap(committedBitmap);
        drawingLayerView.setImageBitmap(drawingBitmap);
    }

    /**
     * Persists the stage and replaces the visible callout. The share button is greyed for every
     * stage and coloured again only in TUTORIAL_COMPLETE_V1. Calling it with the current stage
     * re-shows that stage's callout, which startFilter and the configuration receiver rely on
     * after a relayout.
     */
    private void setTutorialStage(TutorialStage stage) {
        tutorialStage = stage;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("pref_redactor_tutorial_state", tutorialStage.ordinal());
        editor.apply();

        CalloutBuilder existing = tutorialCalloutView.getVisibleCallout();
        if (existing != null) {
            existing.dismiss();
        }

        shareButton.setColorFilter(ContextCompat.getColor(RedactorService.this,
                com.garrobex.privacyfilter.R.color.toolDisabledColour),
                PorterDuff.Mode.SRC_ATOP);

        switch (stage) {
            case TUTORIAL_REDACT:
            {
                // Places the text box at half the screen height and centres the pointer on it. For
                // example, with a 1920 px screen, a 200 px text box and a 100 px pointer: top =
                // 960, textBoxMidY = 1060, pointerY = 1010.
                int screenHeight = getDisplaySize().y;
                int top = (screenHeight / 2);
                int textBoxMidY = top + (tutorialTextContainer.getHeight() / 2);
                int pointerY = (textBoxMidY - pointerView.getHeight() / 2);

                tutorialTextContainer.setVisibility(View.VISIBLE);
                tutorialTextContainer.setTranslationY(top);
                pointerView.setTranslationY(pointerY);
                pointerShadowView.setTranslationY(pointerY);

                // The hint animation is told whether the layout is right-to-left.
                int layoutDirection = getResources().getConfiguration().getLayoutDirection();
                if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    tutorialHint.startAnimation(true);
                } else {
                    tutorialHint.startAnimation(false);
                }

                CalloutBuilder callout = new CalloutBuilder(tutorialTextContainer, getString(R.string.tutorial_redactor));
                tutorialCalloutView.showCallout(callout);

                // Shape taps and long presses are ignored in this stage, so the button is greyed
                // to match.
                shapeButton.setColorFilter(ContextCompat.getColor(RedactorService.this,
                        com.garrobex.privacyfilter.R.color.toolDisabledColour),
                        PorterDuff.Mode.SRC_ATOP);
                break;
            }

            case TUTORIAL_PEN_SIZE_PRESS_HOLD:
            {
                // The sliding hint and the text box belong only to the first stage, so they are
                // stopped and hidden once the user has drawn.
                tutorialHint.stop();
                tutorialTextContainer.setVisibility(View.GONE);

                int[] buttonLocation = new int[2];
                shapeButton.getLocationOnScreen(buttonLocation);

                // The callout points 12 dp above the horizontal centre of the shape button, in
                // screen coordinates. The next two stages use the same placement, on the shape
                // button and then on alterButton.
                int x = buttonLocation[0] + shapeButton.getWidth()/2;
                int y = buttonLocation[1] - Utilities.dpToPx(12.0);
                CalloutBuilder callout = new CalloutBuilder(x, y, getString(R.string.tutorial_pen_size_press_hold));
                tutorialCalloutView.showCallout(callout);

                shapeButton.setColorFilter(ContextCompat.getColor(RedactorService.this,
                        com.garrobex.privacyfilter.R.color.toolStandbyColour),
                        PorterDuff.Mode.SRC_ATOP);
                break;
            }

            case TUTORIAL_SHAPE_TOOLS_PRESS:
            {
                int[] buttonLocation = new int[2];
                shapeButton.getLocationOnScreen(buttonLocation);

                int x = buttonLocation[0] + shapeButton.getWidth()/2;
                int y = buttonLocation[1] - Utilities.dpToPx(12.0);
                CalloutBuilder callout = new CalloutBuilder(x, y, getString(R.string.tutorial_shape_tool_press));
                tutorialCalloutView.showCallout(callout);
            }
                break;

            case TUTORIAL_UNDO_PRESS:
            {
                int[] buttonLocation = new int[2];
                alterButton.getLocationOnScreen(buttonLocation);

                int x = buttonLocation[0] + alterButton.getWidth()/2;
                int y = buttonLocation[1] - Utilities.dpToPx(12.0);
                CalloutBuilder callout = new CalloutBuilder(x, y, getString(R.string.tutorial_undo_press_hold));
                tutorialCalloutView.showCallout(callout);
            }
                break;

            case TUTORIAL_GOT_THE_BASICS:
            {
                int screenHeight = getDisplaySize().y;
                int top = (screenHeight / 2);
                // Pinned at x 0, halfway down, and not closeable. Touching the screen or tapping
                // any tool button moves the tutorial on to TUTORIAL_COMPLETE_V1.
                CalloutBuilder callout = new CalloutBuilder(0, top, getString(R.string.tutorial_complete_text));
                callout.setCloseable(false);
                tutorialCalloutView.showCallout(callout);
            }
                break;

            // Ends the tutorial by detaching the callout layout from tutorialView and removing the
            // tutorial window.
            case TUTORIAL_COMPLETE_V1:
                // Enable the share button coloring now
                shareButton.setColorFilter(ContextCompat.getColor(RedactorService.this,
                        com.garrobex.privacyfilter.R.color.toolStandbyColour),
                        PorterDuff.Mode.SRC_ATOP);

                tutorialView.removeView(tutorialCalloutView);
                Utilities.removeViewSafely(windowManager, tutorialView);
                tutorialAdded = false;
                break;

            // These stages only wait; the earlier callout has already been dismissed above.
            case TUTORIAL_REDACT_RELEASE:
            case TUTORIAL_PEN_SIZE_WAITING:
            case TUTORIAL_UNDO_WAITING:
                break;
        }
    }

    /**
     * Does nothing if the filter is already on. The package listener is registered before the
     * license check, and an unlicensed start returns with filterOn still false and no window
     * added.
     */
    private void startFilter() {

        if(filterOn) {
            Log.e(LOG_TAG, "Filter already shown");
            return;
        }

        ConciergeManager.getInstance().addStateListener(packageListener);
        if(!Utilities.isLicensed(this)) {
            return;
        }

        filterOn = true;

        initLayerBitmaps();

        // The notice appears only after the tutorial is complete. Its window is added once per
        // session and removed in stopFilter, and it hides itself after noticeDelayMs.
        if (!noticeController.isShown() && tutorialStage == TutorialStage.TUTORIAL_COMPLETE_V1) {
            noticeController.show();
            if (!noticeAdded) {
                windowManager.addView(noticeView, noticeLayoutParams);
                noticeAdded = true;
            }
            handler.postDelayed(hideNoticeRunnable, noticeDelayMs);
        }

        // If either add throws, both windows are detached and filterOn is reset, so the service is
        // left as if it had never started.
        try {
            if (!filterAdded) {
                windowManager.addView(filterView, filterLayoutParams);
                filterAdded = true;
            }

            if (!toolsAdded) {
                windowManager.addView(toolsView, toolsLayoutParams);
                toolsAdded = true;
            }
        } catch (WindowManager.BadTokenException e) {
            // The overlay could not be added; undo what was added so far.
            Log.e(LOG_TAG, "BadTokenException", e);
            if (filterAdded) {
                Utilities.removeViewSafely(windowManager, filterView);
                filterAdded = false;
            }
            if (toolsAdded) {
                Utilities.removeViewSafely(windowManager, toolsView);
                toolsAdded = false;
            }
            filterOn = false;
            return;
        }

        // Listening is needed so an incoming call can hide the overlay. A SecurityException is
        // only logged, so without phone permission the overlay simply stays up during calls.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            try {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            } catch (SecurityException e) {
                Log.e(LOG_TAG, "Unable to listen for phone changes");
            }
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        registerReceiver(mConfigReceiver, filter);

        // The tutorial window is attached now, but the callout is attached and positioned in a
        // posted runnable, after the views already queued have been handled.
        if (tutorialStage != TutorialStage.TUTORIAL_COMPLETE_V1) {
            windowManager.addView(tutorialView, tutorialLayoutParams);
            tutorialAdded = true;

            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The callout layout may still have tutorialView as its parent from an earlier
                    // session. Removing it first avoids the exception ViewGroup.addView throws for
                    // a child that already has a parent.
                    tutorialView.removeView(tutorialCalloutView);
                    tutorialView.addView(tutorialCalloutView);
                    setTutorialStage(tutorialStage);
                }
            });
        }

        // During the tutorial the shapes from earlier sessions are dropped. Otherwise they are
        // repainted on the new, empty committed bitmap in a posted runnable.
        if (tutorialAdded) {
            // The tutorial starts from an empty canvas
            annotations.clear();
        } else if (annotations.getUndoCount() > 0) {
            // Redraw the annotations kept from the previous session
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    redrawCommitted();
                }
            });
        }

        PersistentNotification.refreshNotification(this);

        // Tapping the notification sends the stop intent to this service. FLAG_CANCEL_CURRENT
        // replaces any pending intent left from an earlier start.
        Intent intent = RedactorIntents.createStopServiceIntent(this);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        String contentTitle = getString(R.string.notification_title_on_redactor);
        String contentText = getString(R.string.notification_text_off);

        // Made a foreground service with a minimum-priority notification that is kept off the lock
        // screen. stopFilter removes it with stopForeground(true).
        startForeground(NOTIFICATION_ID,
                new NotificationCompat.Builder(this, "com.garrobex.toggle")
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(com.garrobex.privacyfilter.R.drawable.ic_redactor_on_24dp)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Windows, listeners and receivers are released in stopFilter; here only the receiver
        // reference is dropped.
        mConfigReceiver = null;
    }

    /**
     * Closes the filter. When there are annotations that would be lost, the user is
     * asked to confirm first unless that prompt is skipped or turned off.
     */
    private void requestClose(boolean skipExitPrompt, boolean switchOrientation) {
        // A second request while the dialog is up is ignored, so repeated stop intents or taps
        // cannot stack dialogs.
        if (dialogShowing) {
            return;
        }

        // Prompts only if shapes would be lost, counting the other orientation's stack too. For
        // example, shapes drawn in portrait followed by a rotation to an empty landscape canvas
        // still trigger the prompt.
        if (filterOn) {
            boolean disableDialogCheck = prefs.getBoolean("pref_redactor_close_dont_show_again",
                    getResources().getBoolean(R.bool.prefRedactorCloseDontShowAgainDefault));

            boolean showDialog = false;
            if (annotations.getUndoCount() > 0) {
                showDialog = true;
            } else if (savedAnnotations != null && savedAnnotations.getUndoCount() > 0) {
                showDialog = true;
            }

            // AlertDialog needs the overlay window type set on its window to appear from a
            // service.
            if (!disableDialogCheck && !skipExitPrompt && showDialog) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                LayoutInflater inflater = (LayoutInflater)
                        getSystemService(LAYOUT_INFLATER_SERVICE);

                View dialogView = inflater.inflate(R.layout.dialog_checkbox, null);
                final CheckBox skip = dialogView.findViewById(R.id.skip);
                builder.setView(dialogView);

                builder.setTitle(R.string.close_dialog_title)
                        .setMessage(R.string.close_dialog_message)
                        .setPositiveButton(R.string.close_dialog_exit, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The "don't show again" box is saved whichever button is pressed.
                                if (skip.isChecked()) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("pref_redactor_close_dont_show_again", true);
                                    editor.apply();
                                }

                                // Exiting discards both stacks and marks the saved stack as absent
                                // before the filter stops.
                                annotations.clear();
                                savedAnnotations = null;
                                savedOrientation = -1;
                                stopFilter();
                            }
                        })
                        .setNegativeButton(R.string.close_dialog_back, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (skip.isChecked()) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("pref_redactor_close_dont_show_again", true);
                                    editor.apply();
                                }

                                // Going back only clears the guard; the filter and its shapes stay
                                // as they were.
                                dialogShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialogShowing = false;
                            }
                        });

                AlertDialog dialog = builder.create();
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setType(Utilities.getOverlayWindowType());
                    dialogShowing = true;
                    dialog.show();
                } else {
                    // Something failed with the dialog so close the filter.
                    stopFilter();
                }
            } else {
                // switchOrientation keeps both stacks, so the next startFilter redraws them.
                // Otherwise, for example after the screenshot finished, every shape is cleared.
                if (switchOrientation) {
                    // Keep the annotations so they are redrawn on the next start.
                    stopFilter();
                } else {
                    annotations.clear();
                    savedAnnotations = null;
                    savedOrientation = -1;
                    stopFilter();
                }
            }
        } else {
            Log.e(LOG_TAG, "Not hiding. mFilterOn: " + filterOn);
        }
    }

    /**
     * filterOn goes false first, so a screenshot broadcast arriving late unregisters itself
     * instead of re-adding the filter. The shape stacks are left as they are; the callers of
     * stopFilter decide whether to clear them.
     */
    private void stopFilter() {
        filterOn = false;
        dialogShowing = false;

        ConciergeManager.getInstance().removeStateListener(packageListener);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(screenshotReceiver);

        // Tell the screenshot activity to close
        Intent newIntent = new Intent(this, ScreenshotActivity.class);
        // Launching ScreenshotActivity with this action and CLEAR_TASK is how it is told to close,
        // whether or not it is running.
        newIntent.setAction("com.garrobex.redactor.close");
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(newIntent);

        // Panels are closed before the main windows so that no subpanel window is left attached.
        hideToolPanels();

        if (filterAdded) {
            Utilities.removeViewSafely(windowManager, filterView);
            filterAdded = false;
        }
        if (toolsAdded) {
            Utilities.removeViewSafely(windowManager, toolsView);
            toolsAdded = false;
        }
        if (noticeAdded) {
            Utilities.removeViewSafely(windowManager, noticeView);
            noticeAdded = false;
        }
        if (tutorialAdded) {
            Utilities.removeViewSafely(windowManager, tutorialView);
            tutorialHint.stop();
            tutorialAdded = false;
        }

        // Dropping the bitmaps frees their memory. The null canvases make DrawTouchListener ignore
        // any touch still in flight.
        committedCanvas = null;
        committedLayerView.setImageBitmap(null);
        committedBitmap = null;

        drawingCanvas = null;
        drawingLayerView.setImageBitmap(null);
        drawingBitmap = null;

        PersistentNotification.refreshNotification(this);

        // Matches the registerReceiver in startFilter. The service must not be stopped without a
        // prior start, or this call has nothing to unregister.
        unregisterReceiver(mConfigReceiver);

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        stopForeground(true);
        stopSelf();
    }

    /**
     * Runs after every stack change and at the end of hideToolPanels, which is what resets
     * alterButton after a long press tinted it as enabled.
     */
    private void updateToolColors() {

        // undoButton, alterButton and clearButton act on executed annotations: undo on click
        // and clear.
        if (annotations.getUndoCount() > 0) {
            undoButton.setColorFilter(ContextCompat.getColor(RedactorService.this,
                    com.garrobex.privacyfilter.R.color.toolStandbyColour),
                    PorterDuff.Mode.SRC_ATOP);

            alterButton.setColorFilter(ContextCompat.getColor(RedactorService.this,
                    com.garrobex.privacyfilter.R.color.toolStandbyColour),
                    PorterDuff.Mode.SRC_ATOP);

            clearButton.setColorFilter(ContextCompat.getColor(RedactorService.this,
                    com.garrobex.privacyfilter.R.color.toolStandbyColour),
                    PorterDuff.Mode.SRC_ATOP);
        } else {
            undoButton.setColorFilter(ContextCompat.getColor(RedactorService.this,
                    com.garrobex.privacyfilter.R.color.toolDisabledColour),
                    PorterDuff.Mode.SRC_ATOP);

            alterButton.setColorFilter(ContextCompat.getColor(RedactorService.this,
                    com.garrobex.privacyfilter.R.color.toolDisabledColour),
                    PorterDuff.Mode.SRC_ATOP);

            clearButton.setColorFilter(ContextCompat.getColor(RedactorService.this,
                    com.garrobex.privacyfilter.R.color.toolDisabledColour),
                    PorterDuff.Mode.SRC_ATOP);
        }

        // redoButton's click runs redoLast, so it follows the redo count.
        if (annotations.getRedoCount() > 0) {
            redoButton.setColorFilter(ContextCompat.getColor(RedactorService.this,
                    com.garrobex.privacyfilter.R.color.toolStandbyColour),
                    PorterDuff.Mode.SRC_ATOP);
        } else {
            redoButton.setColorFilter(ContextCompat.getColor(RedactorService.this,
                    com.garrobex.privacyfilter.R.color.toolDisabledColour),
                    PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Sets both the icon and the content description, so screen readers announce the current
     * shape.
     */
    private void updateShapeIcon() {
        switch (currentShape) {
            case REDACT:
                shapeButton.setImageDrawable(getDrawable(com.garrobex.privacyfilter.R.drawable.ic_redact_white_24dp));
                shapeButton.setContentDescription(getString(R.string.tool_cd_redact));
                break;

            case RECT:
                shapeButton.setImageDrawable(getDrawable(com.garrobex.privacyfilter.R.drawable.ic_shape_white_24dp));
                shapeButton.setContentDescription(getString(R.string.tool_cd_rectangle));
                break;

            case CIRCLE:
                shapeButton.setImageDrawable(getDrawable(com.garrobex.privacyfilter.R.drawable.ic_shape_circle_white_24dp));
                shapeButton.setContentDescription(getString(R.string.tool_cd_circle));
                break;
        }
    }

    /**
     * Removing before posting leaves only one pending hide, so each interaction restarts the
     * countdown. For example, seek-bar moves at 0 s and 3 s close the panel at 8 s.
     */
    private void scheduleAutoHide() {
        handler.removeCallbacks(autoHideToolsRunnable);
        handler.postDelayed(autoHideToolsRunnable, toolsAutoHideMs);
    }

    /**
     * A true result makes a tool-bar tap only close the open panel instead of running its usual
     * action.
     */
    private boolean isToolActive() {
        return penToolActive || undoToolActive;
    }

    /**
     * The undone shape's area is cleared and then every remaining shape is repainted. Clearing a
     * rectangle that overlapped an earlier one also cuts a hole in the earlier one, and the
     * repaint fills that hole again.
     */
    private void undoLast() {
        if (annotations.getUndoCount() != 0) {
            Object obj = annotations.undo();
            if (obj instanceof RectF) {
                RectF rect = (RectF) obj;
                eraseRectOnLayer(Layer.COMMITTED, rect);
            } else if (obj instanceof RgbColor) {
                RgbColor circle = (RgbColor) obj;
                eraseCircleOnLayer(Layer.COMMITTED, circle);
            }
            redrawCommitted();
        }
    }

    /**
     * Paints every executed shape in stack order without clearing the layer first. Repainting a
     * shape that is already there changes nothing, because all shapes use the same opaque fill.
     */
    private void redrawCommitted() {
        for (Object obj : annotations.getExecuted()) {
            if (obj instanceof RectF) {
                RectF rect = (RectF) obj;
                fillRectOnLayer(Layer.COMMITTED, rect);
            } else if (obj instanceof RgbColor) {
                RgbColor circle = (RgbColor) obj;
                fillCircleOnLayer(Layer.COMMITTED, circle);
            }
        }
    }

    /**
     * Only the redone shape is painted. Filling adds pixels and never removes any, so the rest of
     * the layer can stay as it is.
     */
    private void redoLast() {
        if (annotations.getRedoCount() != 0) {
            Object obj = annotations.redo();
            if (obj instanceof RectF) {
                RectF rect = (RectF) obj;
                fillRectOnLayer(Layer.COMMITTED, rect);
            } else if (obj instanceof RgbColor) {
                RgbColor circle = (RgbColor) obj;
                fillCircleOnLayer(Layer.COMMITTED, circle);
            }
        }
    }

    /**
     * A fresh CalloutLayout is made each time; the configuration receiver calls this to rebuild the
     * tutorial at the new size.
     */
    private void inflateTutorialView() {
        // tutorialView is rebuilt too, so the caller must detach the old instance from the window
        // manager first, as the configuration receiver does.
        LayoutInflater inflater = (LayoutInflater)
                getSystemService(LAYOUT_INFLATER_SERVICE);

        tutorialView = (ViewGroup) inflater.inflate(
                com.garrobex.privacyfilter.R.layout.tutorial, null);

        tutorialCalloutView = new CalloutLayout(this);
    }

    /**
     * Inflates every overlay root with no parent, because each becomes its own window, and wires
     * all tool listeners. It runs once, in onCreate, after prefs is set.
     */
    private void inflateViews() {
        LayoutInflater inflater = (LayoutInflater)
                getSystemService(LAYOUT_INFLATER_SERVICE);

        filterView = (ViewGroup) inflater.inflate(
                com.garrobex.privacyfilter.R.layout.redactor_filter, null);

        noticeView = (ViewGroup) inflater.inflate(
                com.garrobex.privacyfilter.R.layout.redactor_notice, null);

        shapeToolsView = (ViewGroup) inflater.inflate(
                com.garrobex.privacyfilter.R.layout.redactor_shape_tools, null);

        undoToolsView = (ViewGroup) inflater.inflate(
                com.garrobex.privacyfilter.R.layout.redactor_undo_tools, null);

        toolsView = (ViewGroup) inflater.inflate(
                com.garrobex.privacyfilter.R.layout.redactor_tools, null);

        collapsedToolsView = toolsView.findViewById(com.garrobex.privacyfilter.R.id.redactor_tools_collapsed);
        expandedToolsView = toolsView.findViewById(com.garrobex.privacyfilter.R.id.redactor_tools_expanded);

        expandButton = toolsView.findViewById(com.garrobex.privacyfilter.R.id.expandButton);
        // expandButton calls setToolsCollapsed(false), which brings the full bar back on screen.
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setToolsCollapsed(false);
            }
        });

        // The hint slides across the display width measured here, once, when the views are
        // inflated.
        pointerView = filterView.findViewById(com.garrobex.privacyfilter.R.id.introductory_slide_touch_pointer);
        pointerShadowView = filterView.findViewById(com.garrobex.privacyfilter.R.id.introductory_slide_touch_pointer_shadow);
        tutorialTextContainer = filterView.findViewById(com.garrobex.privacyfilter.R.id.tutorial_text_container);
        Point displaySize = getDisplaySize();
        tutorialHint = new SlidePairAnimator(pointerView, pointerShadowView, displaySize.x);

        committedLayerView = filterView.findViewById(com.garrobex.privacyfilter.R.id.redactor_filter_committed);
        drawingLayerView = filterView.findViewById(com.garrobex.privacyfilter.R.id.redactor_filter_drawing);

        noticeContainer = noticeView.findViewById(com.garrobex.privacyfilter.R.id.redactor_notice);

        filterView.setOnTouchListener(new DrawTouchListener());

        //
        // Various other tools
        //

        shapeButton = toolsView.findViewById(com.garrobex.privacyfilter.R.id.shapeButton);
        // Taps cycle the shape. A tap while a panel is open only closes it, and during the first
        // two tutorial stages a tap does nothing. The chosen shape is saved so the next session
        // starts with it.
        shapeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean hadActiveTools = isToolActive();
                hideToolPanels();
                if (hadActiveTools) {
                    return;
                }

                if (tutorialStage == TutorialStage.TUTORIAL_REDACT ||
                        tutorialStage == TutorialStage.TUTORIAL_PEN_SIZE_PRESS_HOLD) {
                    return;
                } else if (tutorialStage == TutorialStage.TUTORIAL_SHAPE_TOOLS_PRESS) {
                    setTutorialStage(TutorialStage.TUTORIAL_UNDO_PRESS);
                } else if (tutorialStage == TutorialStage.TUTORIAL_GOT_THE_BASICS) {
                    setTutorialStage(TutorialStage.TUTORIAL_COMPLETE_V1);
                }

                switch (currentShape) {
                    case REDACT:
                        currentShape = ShapeType.RECT;
                        break;

                    case RECT:
                        currentShape = ShapeType.CIRCLE;
                        break;

                    case CIRCLE:
                        currentShape = ShapeType.REDACT;
                        break;
                }

                updateShapeIcon();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("pref_redactor_shape", currentShape.ordinal());
                editor.apply();
            }
        });

        // A long press opens the pen-size panel, but only for the REDACT shape. Returning true in
        // every branch consumes the press, so the tap handler does not also cycle the shape.
        shapeButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                hideToolPanels();

                if (tutorialStage == TutorialStage.TUTORIAL_REDACT ||
                        tutorialStage == TutorialStage.TUTORIAL_SHAPE_TOOLS_PRESS) {
                    return true;
                } else if (tutorialStage == TutorialStage.TUTORIAL_PEN_SIZE_PRESS_HOLD) {
                    setTutorialStage(TutorialStage.TUTORIAL_PEN_SIZE_WAITING);
                } else if (tutorialStage == TutorialStage.TUTORIAL_GOT_THE_BASICS) {
                    setTutorialStage(TutorialStage.TUTORIAL_COMPLETE_V1);
                }

                // Bar width is the only setting on this panel, so rectangles and circles get no
                // panel. A second long press does not add the window twice.
                if (penToolActive || currentShape != ShapeType.REDACT) {
                    return true;
                }

                penToolActive = true;
                shapeButton.setColorFilter(ContextCompat.getColor(RedactorService.this,
                        com.garrobex.privacyfilter.R.color.toolEnabledColour),
                        PorterDuff.Mode.SRC_ATOP);

                int defaultPenSize = getResources().getInteger(R.integer.prefRedactorPenDefault);
                int penSize = prefs.getInt("pref_redactor_pen_size", defaultPenSize);
                setPenSizeHeight(penSize);

                Point displaySize = getDisplaySize();
                // y is set before the window is added, so the panel first appears 128 dp above the
                // bottom of the screen.
                subpanelLayoutParams.y = displaySize.y - Utilities.dpToPx(128.0);
                windowManager.addView(shapeToolsView, subpanelLayoutParams);
                handler.postDelayed(autoHideToolsRunnable, toolsAutoHideMs);
                return true;
            }
        });

        // Progress is stored as an offset from the minimum pen size. For example, a minimum of 4
        // and a stored size of 12 give progress 8.
        penSizeSeekBar = shapeToolsView.findViewById(com.garrobex.privacyfilter.R.id.redactorPenSize);
        int defaultPenSize = prefs.getInt("pref_redactor_pen_size", getResources().getInteger(R.integer.prefRedactorPenDefault));
        int penProgress = (defaultPenSize - getResources().getInteger(R.integer.prefRedactorPenMin));
        penSizeSeekBar.setProgress(penProgress);

        penSizeIcon = shapeToolsView.findViewById(com.garrobex.privacyfilter.R.id.redactor_pen_size_icon);

        penSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress back to a size, saves it, keeps the panel open a while longer and
                // resizes the preview icon. The new width is read on the next touch down.
                int penSize = (getResources().getInteger(R.integer.prefRedactorPenMin) + seekBar.getProgress());

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("pref_redactor_pen_size", penSize);
                editor.apply();

                scheduleAutoHide();
                setPenSizeHeight(penSize);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the slider in this tutorial stage closes the panel and moves on to the
                // shape-button step.
                if (tutorialStage == TutorialStage.TUTORIAL_PEN_SIZE_WAITING) {
                    hideToolPanels();
                    setTutorialStage(TutorialStage.TUTORIAL_SHAPE_TOOLS_PRESS);
                }
            }
        });

        alterButton = toolsView.findViewById(com.garrobex.privacyfilter.R.id.alterButton);
        // Auto-mirroring flips the icon in right-to-left layouts.
        alterButton.getDrawable().setAutoMirrored(true);
        // A plain tap undoes one shape. In TUTORIAL_UNDO_PRESS a tap advances the tutorial just as
        // a long press would.
        alterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean hadActiveTools = isToolActive();
                hideToolPanels();
                if (hadActiveTools) {
                    return;
                }

                if (tutorialStage == TutorialStage.TUTORIAL_GOT_THE_BASICS) {
                    setTutorialStage(TutorialStage.TUTORIAL_COMPLETE_V1);
                } else if (tutorialStage == TutorialStage.TUTORIAL_UNDO_PRESS) {
                    setTutorialStage(TutorialStage.TUTORIAL_GOT_THE_BASICS);
                }

                undoLast();
                updateToolColors();
            }
        });
        // A long press opens the undo, redo and clear panel. The window is added with whatever y
        // is left in the shared params, and the posted runnable then sets the position and arms
        // the auto-hide.
        alterButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                hideToolPanels();

                if (tutorialStage == TutorialStage.TUTORIAL_SHAPE_TOOLS_PRESS) {
                    return true;
                } else if (tutorialStage == TutorialStage.TUTORIAL_UNDO_PRESS) {
                    setTutorialStage(TutorialStage.TUTORIAL_UNDO_WAITING);
                }

                if (undoToolActive) {
                    return true;
                }

                undoToolActive = true;
                alterButton.setColorFilter(ContextCompat.getColor(RedactorService.this,
                        com.garrobex.privacyfilter.R.color.toolEnabledColour),
                        PorterDuff.Mode.SRC_ATOP);

                windowManager.addView(undoToolsView, subpanelLayoutParams);

                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        undoToolsView.setVisibility(View.VISIBLE);
                        Point displaySize = getDisplaySize();
                        subpanelLayoutParams.y = displaySize.y - Utilities.dpToPx(128.0);
                        handler.postDelayed(autoHideToolsRunnable, toolsAutoHideMs);
                        windowManager.updateViewLayout(undoToolsView, subpanelLayoutParams);
                    }
                });
                return true;
            }
        });

        // The panel's buttons act on the current orientation's stack and restart the auto-hide
        // countdown, so the panel stays open while the user is using it.
        undoButton = undoToolsView.findViewById(com.garrobex.privacyfilter.R.id.undoButton);
        undoButton.getDrawable().setAutoMirrored(true);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                undoLast();
                updateToolColors();
                scheduleAutoHide();
            }
        });

        redoButton = undoToolsView.findViewById(com.garrobex.privacyfilter.R.id.redoButton);
        redoButton.getDrawable().setAutoMirrored(true);
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                redoLast();
                updateToolColors();
                scheduleAutoHide();
            }
        });

        clearButton = undoToolsView.findViewById(com.garrobex.privacyfilter.R.id.clearButton);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Wipes both layers and empties only the current stack; the other orientation's
                // shapes in savedAnnotations remain. The panel then closes at once, because
                // hideToolPanels also cancels the hide that was just scheduled.
                clearLayers();
                annotations.clear();

                updateToolColors();
                scheduleAutoHide();
                hideToolPanels();

            }
        });

        shareButton = toolsView.findViewById(com.garrobex.privacyfilter.R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The notice is hidden before anything else, including a tap that only closes a
                // panel.
                if (noticeController.isShown()) {
                    noticeController.hideView(true);
                }

                boolean hadActiveTools = isToolActive();
                hideToolPanels();
                if (hadActiveTools) {
                    return;
                }

                // Sharing works only once the tutorial is complete; in TUTORIAL_GOT_THE_BASICS a
                // tap completes the tutorial and continues.
                if (tutorialStage == TutorialStage.TUTORIAL_GOT_THE_BASICS) {
                    setTutorialStage(TutorialStage.TUTORIAL_COMPLETE_V1);
                } else if (tutorialStage != TutorialStage.TUTORIAL_COMPLETE_V1) {
                    return;
                }

                boolean disableDialogCheck = prefs.getBoolean("pref_redactor_share_dont_show_again",
                        getResources().getBoolean(R.bool.prefRedactorShareDontShowAgainDefault));

                // With the prompt turned off, capture starts at once with no delay extra.
                // Confirming the dialog passes true, so the capture is delayed.
                if (disableDialogCheck) {
                    launchScreenshot(false);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(RedactorService.this);

                    LayoutInflater layoutInflater = (LayoutInflater)
                            getSystemService(LAYOUT_INFLATER_SERVICE);

                    View dialogView = layoutInflater.inflate(R.layout.dialog_checkbox, null);
                    final CheckBox skip = dialogView.findViewById(R.id.skip);
                    builder.setView(dialogView);

                    builder.setTitle(R.string.share_dialog_title)
                            .setMessage(R.string.share_dialog_message)
                            .setPositiveButton(R.string.share_dialog_share, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (skip.isChecked()) {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("pref_redactor_share_dont_show_again", true);
                                        editor.apply();
                                    }
                                    launchScreenshot(true);
                                }
                            })
                            .setNegativeButton(R.string.share_dialog_back, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (skip.isChecked()) {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("pref_redactor_share_dont_show_again", true);
                                        editor.apply();
                                    }
                                }
                            });

                    AlertDialog dialog = builder.create();
                    Window window = dialog.getWindow();
                    if (window != null) {
                        window.setType(Utilities.getOverlayWindowType());
                        // The dialog gets the overlay window type like the close dialog. If no
                        // window is available, nothing is shown and no capture starts.
                        window.setWindowAnimations(com.garrobex.privacyfilter.R.style.dialog_no_animation);
                        dialog.show();
                    }
                }
            }
        });

        settingsButton = toolsView.findViewById(com.garrobex.privacyfilter.R.id.settingsButton);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean hadActiveTools = isToolActive();
                hideToolPanels();
                if (hadActiveTools) {
                    return;
                }

                if (tutorialStage == TutorialStage.TUTORIAL_GOT_THE_BASICS) {
                    setTutorialStage(TutorialStage.TUTORIAL_COMPLETE_V1);
                }

                // Close without clearing the annotations, then open the settings
                requestClose(true, true);
                RedactorIntents.startSettings(RedactorService.this, false);
            }
        });

        closeButton = toolsView.findViewById(com.garrobex.privacyfilter.R.id.closeButton);
        closeButton.getDrawable().setAutoMirrored(true);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean hadActiveTools = isToolActive();
                hideToolPanels();
                if (hadActiveTools) {
                    return;
                }

                if (tutorialStage == TutorialStage.TUTORIAL_GOT_THE_BASICS) {
                    setTutorialStage(TutorialStage.TUTORIAL_COMPLETE_V1);
                }

                requestClose(false, false);
            }
        });
        // After the tutorial, a long press slides the bar almost off screen; the expand button
        // brings it back. During the tutorial the press is consumed and nothing happens.
        closeButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (tutorialStage != TutorialStage.TUTORIAL_COMPLETE_V1) {
                    return true;
                }

                setToolsCollapsed(true);
                return true;
            }
        });

        // Restores the saved shape; an out-of-range ordinal falls back to REDACT.
        int shapeOrdinal = prefs.getInt("pref_redactor_shape", ShapeType.REDACT.ordinal());
        ShapeType[] shapeTypes = ShapeType.values();
        if (shapeOrdinal >= 0 && shapeOrdinal < shapeTypes.length) {
            currentShape = shapeTypes[shapeOrdinal];
        } else {
            currentShape = ShapeType.REDACT;
        }
        updateShapeIcon();
    }

    /**
     * The tool bar is removed at once, and the filter is removed after captureDelayMs unless the
     * permission broadcast cancels that first. The receiver is registered before the activity
     * starts, so no broadcast is missed.
     */
    private void launchScreenshot(boolean delayCapture) {
        Intent newIntent = new Intent(this, ScreenshotActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (delayCapture) {
            newIntent.putExtra("delay-before-capture", true);
        }
        handler.postDelayed(hideFilterRunnable, captureDelayMs);

        Utilities.removeViewSafely(windowManager, toolsView);
        toolsAdded = false;

        // The same receiver is registered twice, once for each action; stopFilter and the done
        // handler remove both with a single unregister.
        LocalBroadcastManager.getInstance(this).registerReceiver(screenshotReceiver, new IntentFilter("screen-shot-permission-done"));
        LocalBroadcastManager.getInstance(this).registerReceiver(screenshotReceiver, new IntentFilter("screen-shot-done"));

        startActivity(newIntent);
    }

    /**
     * Collapsing shifts the full-width bar sideways by the display width minus 48 dp, leaving a 48
     * dp strip on screen. For example, at 1080 px wide and density 3, x = 1080 - 144 = 936, or
     * -936 in right-to-left layouts. Expanding resets x to 0.
     */
    private void setToolsCollapsed(boolean collapsed) {
        if (collapsed && !toolsCollapsed) {
            Point displaySize = getDisplaySize();
            int layoutDirection = getResources().getConfiguration().getLayoutDirection();
            if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                toolsLayoutParams.x = -(displaySize.x - Utilities.dpToPx(48.0));
            } else {
                toolsLayoutParams.x = (displaySize.x - Utilities.dpToPx(48.0));
            }

            windowManager.updateViewLayout(toolsView, toolsLayoutParams);
            toolsCollapsed = true;
            expandedToolsView.setVisibility(View.GONE);
            collapsedToolsView.setVisibility(View.VISIBLE);
        } else if (!collapsed && toolsCollapsed) {
            toolsLayoutParams.x = 0;

            expandedToolsView.setVisibility(View.VISIBLE);
            collapsedToolsView.setVisibility(View.GONE);
            windowManager.updateViewLayout(toolsView, toolsLayoutParams);
            toolsCollapsed = false;
        }
    }

    /**
     * The pen size is in dp, and the icon height is set both as the minimum height and in its
     * layout params.
     */
    private void setPenSizeHeight(int penSizeDp) {
        penSizeIcon.setMinimumHeight(Utilities.dpToPx(penSizeDp));
        penSizeIcon.getLayoutParams().height = Utilities.dpToPx(penSizeDp);
    }

    /**
     * Can be called at any time. Each panel is removed only if its flag says it is attached,
     * waiting tutorial stages move forward, and the closing updateToolColors restores
     * alterButton's normal tint.
     */
    private void hideToolPanels() {
        if (penToolActive) {
            penToolActive = false;
            Utilities.removeViewSafely(windowManager, shapeToolsView);
            handler.removeCallbacks(autoHideToolsRunnable);
            shapeButton.setColorFilter(ContextCompat.getColor(RedactorService.this,
                    com.garrobex.privacyfilter.R.color.toolStandbyColour),
                    PorterDuff.Mode.SRC_ATOP);
            if (tutorialStage == TutorialStage.TUTORIAL_PEN_SIZE_WAITING) {
                setTutorialStage(TutorialStage.TUTORIAL_SHAPE_TOOLS_PRESS);
            }
        }
        if (undoToolActive) {
            undoToolActive = false;
            Utilities.removeViewSafely(windowManager, undoToolsView);
            handler.removeCallbacks(autoHideToolsRunnable);
            if (tutorialStage == TutorialStage.TUTORIAL_UNDO_WAITING) {
                setTutorialStage(TutorialStage.TUTORIAL_GOT_THE_BASICS);
            }
        }
        updateToolColors();
    }

    /**
     * Each layer helper draws on the chosen canvas and then sets the same bitmap on that layer's
     * ImageView again, so the change shows up.
     */
    private void fillRectOnLayer(Layer layer, RectF rect) {
        switch (layer) {
            case COMMITTED:
                committedCanvas.drawRect(rect, fillPaint);
                committedLayerView.setImageBitmap(committedBitmap);
                break;

            case DRAWING:
                drawingCanvas.drawRect(rect, fillPaint);
                drawingLayerView.setImageBitmap(drawingBitmap);
                break;

            default:
                throw new IllegalStateException("Invalid layer");
        }
    }

    /**
     * The coordinate variants serve the live preview, which works with raw touch floats; the RectF
     * and RgbColor variants serve shapes stored in the stack.
     */
    private void fillRectCoordsOnLayer(Layer layer, float l, float t, float r, float b) {
        switch (layer) {
            case COMMITTED:
                committedCanvas.drawRect(l, t, r, b, fillPaint);
                committedLayerView.setImageBitmap(committedBitmap);
                break;

            case DRAWING:
                drawingCanvas.drawRect(l, t, r, b, fillPaint);
                drawingLayerView.setImageBitmap(drawingBitmap);
                break;

            default:
                throw new IllegalStateException("Invalid layer");
        }
    }

    private void eraseRectOnLayer(Layer layer, RectF rect) {
        switch (layer) {
            case COMMITTED:
                committedCanvas.drawRect(rect, erasePaint);
                committedLayerView.setImageBitmap(committedBitmap);
                break;

            case DRAWING:
                drawingCanvas.drawRect(rect, erasePaint);
                drawingLayerView.setImageBitmap(drawingBitmap);
                break;

            default:
                throw new IllegalStateException("Invalid layer");
        }
    }

    private void eraseRectCoordsOnLayer(Layer layer, float l, float t, float r, float b) {
        switch (layer) {
            case COMMITTED:
                committedCanvas.drawRect(l, t, r, b, erasePaint);
                committedLayerView.setImageBitmap(committedBitmap);
                break;

            case DRAWING:
                drawingCanvas.drawRect(l, t, r, b, erasePaint);
                drawingLayerView.setImageBitmap(drawingBitmap);
                break;

            default:
                throw new IllegalStateException("Invalid layer");
        }
    }

    /**
     * A circle is an RgbColor whose red, green and blue fields carry centre x, centre y and
     * radius, as built in ACTION_UP. The eraser below reads them the same way.
     */
    private void fillCircleOnLayer(Layer layer, RgbColor circle) {
        switch (layer) {
            case COMMITTED:
                committedCanvas.drawCircle(circle.red, circle.green, circle.blue, fillPaint);
                committedLayerView.setImageBitmap(committedBitmap);
                break;

            case DRAWING:
                drawingCanvas.drawCircle(circle.red, circle.green, circle.blue, fillPaint);
                drawingLayerView.setImageBitmap(drawingBitmap);
                break;

            default:
                throw new IllegalStateException("Invalid layer");
        }
    }

    /**
     * Arguments are centre x, centre y and radius.
     */
    private void fillCircleCoordsOnLayer(Layer layer, float cx, float cy, float radius) {
        switch (layer) {
            case COMMITTED:
                committedCanvas.drawCircle(cx, cy, radius, fillPaint);
                committedLayerView.setImageBitmap(committedBitmap);
                break;

            case DRAWING:
                drawingCanvas.drawCircle(cx, cy, radius, fillPaint);
                drawingLayerView.setImageBitmap(drawingBitmap);
                break;

            default:
                throw new IllegalStateException("Invalid layer");
        }
    }

    private void eraseCircleCoordsOnLayer(Layer layer, float cx, float cy, float radius) {
        switch (layer) {
            case COMMITTED:
                committedCanvas.drawCircle(cx, cy, radius, erasePaint);
                committedLayerView.setImageBitmap(committedBitmap);
                break;

            case DRAWING:
                drawingCanvas.drawCircle(cx, cy, radius, erasePaint);
                drawingLayerView.setImageBitmap(drawingBitmap);
                break;

            default:
                throw new IllegalStateException("Invalid layer");
        }
    }

    private void eraseCircleOnLayer(Layer layer, RgbColor circle) {
        switch (layer) {
            case COMMITTED:
                committedCanvas.drawCircle(circle.red, circle.green, circle.blue, erasePaint);
                committedLayerView.setImageBitmap(committedBitmap);
                break;

            case DRAWING:
                drawingCanvas.drawCircle(circle.red, circle.green, circle.blue, erasePaint);
                drawingLayerView.setImageBitmap(drawingBitmap);
                break;

            default:
                throw new IllegalStateException("Invalid layer");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A ringing phone detaches the tool bar and filter and marks the pause; only the idle state
     * puts them back. During the off-hook state of an answered call the overlay stays hidden.
     */
    private class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String ignored) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.i(LOG_TAG, "CALL_STATE_IDLE");
                    if (pausedForCall) {
                        pausedForCall = false;
                        try {
                            if (!filterAdded) {
                                windowManager.addView(filterView, filterLayoutParams);
                                filterAdded = true;
                            }
                            if (!toolsAdded) {
                                windowManager.addView(toolsView, toolsLayoutParams);
                                toolsAdded = true;
                            }
                        } catch (WindowManager.BadTokenException e) {
                            // The overlay could not be added; undo what was added so far.
                            Log.e(LOG_TAG, "BadTokenException", e);
                            if (filterAdded) {
                                Utilities.removeViewSafely(windowManager, filterView);
                                filterAdded = false;
                            }
                            if (toolsAdded) {
                                Utilities.removeViewSafely(windowManager, toolsView);
                                toolsAdded = false;
                            }
                        }
                    }
                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                    Log.i(LOG_TAG, "CALL_STATE_RINGING");
                    if (toolsAdded) {
                        Utilities.removeViewSafely(windowManager, toolsView);
                        toolsAdded = false;
                    }
                    if (filterAdded) {
                        Utilities.removeViewSafely(windowManager, filterView);
                        filterAdded = false;
                    }
                    pausedForCall = true;
                    if (tutorialAdded) {
                        // The stage is changed in memory only, without setTutorialStage, so the
                        // stored stage is kept and the tutorial shows again on the next service
                        // start.
                        tutorialStage = TutorialStage.TUTORIAL_COMPLETE_V1;
                        Utilities.removeViewSafely(windowManager, tutorialView);
                        tutorialHint.stop();
                        tutorialTextContainer.setVisibility(View.GONE);
                        tutorialAdded = false;
                    }
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.i(LOG_TAG, "CALL_STATE_OFFHOOK");
                    break;
            }
        }
    }

    /**
     * Turns one finger gesture into a preview on the drawing layer and, on release, a stored
     * shape. The start point, the last point and the last radius persist between events so each
     * preview can be erased before the next one is drawn.
     */
    private class DrawTouchListener implements View.OnTouchListener {

        private boolean moved;
        private float startX;
        private float startY;
        private float lastX;
        private float lastY;
        private float lastRadius;
        private int halfPen;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touches after stopFilter has released the canvases are consumed and ignored.
            if (drawingCanvas == null) {
                return true;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (tutorialStage == TutorialStage.TUTORIAL_GOT_THE_BASICS) {
                        setTutorialStage(TutorialStage.TUTORIAL_COMPLETE_V1);
                    }

                    hideToolPanels();

                    // Raw screen coordinates are used, which match bitmap pixels because the
                    // filter window covers the whole screen from the top-left. halfPen is half the
                    // saved pen width in px; for example, 24 dp at density 2 gives 48 px, so
                    // halfPen is 24.
                    startX = event.getRawX();
                    startY = event.getRawY();
                    lastX = startX;
                    lastY = startY;
                    lastRadius = 0;
                    moved = false;

                    int pen_size = prefs.getInt("pref_redactor_pen_size",
                            getResources().getInteger(R.integer.prefRedactorPenDefault));

                    halfPen = Utilities.dpToPx(pen_size) / 2;
                    return true;

                case MotionEvent.ACTION_MOVE:
                    // Distance is measured from the touch-down point, not from the previous move.
                    // It also serves as the circle radius.
                    float distance = distanceMoved(event);

                    // Require a touch point move past a certain point before
                    // we start rendering anything onto the screen.
                    if (!(moved || distance > 20f)) {
                        return true;
                    }

                    if (tutorialStage == TutorialStage.TUTORIAL_REDACT) {
                        setTutorialStage(TutorialStage.TUTORIAL_REDACT_RELEASE);
                    }

                    float x = event.getRawX();
                    float y = event.getRawY();

                    Point displaySize = getDisplaySize();

                    // Snap points close to the screen edges onto the edge
                    if (x > displaySize.x - edgeSnapPx) {
                        // On the side
                        x = displaySize.x;
                    }
                    if (x < edgeSnapPx) {
                        // On the side
                        x = 0;
                    }
                    if (y < edgeSnapPx) {
                        // At the top
                        y = 0;
                    }
                    if (y > displaySize.y - edgeSnapPx) {
                        // At the bottom
                        y = displaySize.y;
                    }

                    switch (currentShape) {
                        // The bar is always horizontal, centred on startY and halfPen tall on each
                        // side; the finger's y is ignored. The previous preview is erased using
                        // lastX.
                        case REDACT:
                            if (moved) {
                                // Clean up old line
                                eraseRectCoordsOnLayer(Layer.DRAWING,
                                        startX, startY - halfPen, lastX, startY + halfPen);
                            }
                            fillRectCoordsOnLayer(Layer.DRAWING,
                                    startX, startY - halfPen, x, startY + halfPen);
                            break;

                        case RECT:
                            if (moved) {
                                // Cleanup old square
                                eraseRectCoordsOnLayer(Layer.DRAWING, startX, startY, lastX, lastY);
                            }
                            fillRectCoordsOnLayer(Layer.DRAWING, startX, startY, x, y);
                            break;

                        // The radius uses the unsnapped distance, so edge snapping does not change
                        // circles.
                        case CIRCLE:
                            if (moved) {
                                // Cleanup old circle
                                eraseCircleCoordsOnLayer(Layer.DRAWING, startX, startY, lastRadius);
                            }
                            fillCircleCoordsOnLayer(Layer.DRAWING, startX, startY, distance);
                            break;
                    }

                    moved = true;
                    lastX = x;
                    lastY = y;
                    lastRadius = distance;
                    return true;

                case MotionEvent.ACTION_UP:

                    // The committed shape uses the last MOVE point, not the lift point, which
                    // matches the preview the user saw. The preview is erased from the drawing
                    // layer and the same shape is filled on the committed layer.
                    if (moved) {
                        tapCount = 0;
                        if (tutorialStage == TutorialStage.TUTORIAL_REDACT_RELEASE) {
                            setTutorialStage(TutorialStage.TUTORIAL_PEN_SIZE_PRESS_HOLD);
                        }

                        switch (currentShape) {
                            case REDACT: {
                                RectF newRect = new RectF(startX, startY - halfPen, lastX, startY + halfPen);
                                annotations.execute(newRect);
                                updateToolColors();

                                eraseRectOnLayer(Layer.DRAWING, newRect);
                                fillRectOnLayer(Layer.COMMITTED, newRect);
                                break;
                            }

                            case RECT: {
                                RectF newRect = new RectF(startX, startY, lastX, lastY);
                                annotations.execute(newRect);
                                updateToolColors();

                                eraseRectOnLayer(Layer.DRAWING, newRect);
                                fillRectOnLayer(Layer.COMMITTED, newRect);
                                break;
                            }

                            case CIRCLE: {
                                RgbColor circle = new RgbColor(startX, startY, lastRadius);
                                annotations.execute(circle);
                                updateToolColors();

                                eraseCircleOnLayer(Layer.DRAWING, circle);
                                fillCircleOnLayer(Layer.COMMITTED, circle);
                                break;
                            }
                        }
                    } else if (!noticeController.isShown()) {
                        // Don't increment the tap while the notice is shown.
                        tapCount += 1;

                        if (tapCount % 3 == 0) {
                            noticeController.show();
                            setToolsCollapsed(false);
                            handler.postDelayed(hideNoticeRunnable, noticeDelayMs);

                        }
                    }
                    return true;

                default:
                    return false;
            }
        }

        /**
         * Straight-line distance from the start point. For example, (300, 400) to (330, 440) is
         * 50.
         */
        private float distanceMoved(MotionEvent event) {
            return (float) Math.sqrt((event.getRawY() - startY) * (event.getRawY() - startY) +
                    (event.getRawX() - startX) * (event.getRawX() - startX));
        }
    }

    /**
     * On a configuration change, keeps one shape stack per orientation and rebuilds the layers at
     * the new size. Using the Configuration constants portrait 1 and landscape 2: starting in
     * portrait, a rotation moves the stack to savedAnnotations with savedOrientation 1 and starts
     * an empty one, and rotating back swaps the two stacks again.
     */
    public class ConfigChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                int currentOrientation = getResources().getConfiguration().orientation;

                if (orientation != currentOrientation) {
                    if(savedOrientation == -1) {
                        savedAnnotations = annotations;
                        savedOrientation = orientation;
                        annotations = new CommandStack();
                    } else if (savedOrientation == currentOrientation) {
                        // We should be switching to the old annotations
                        CommandStack tmpAnnotations = annotations;
                        int tmpOrientation = orientation;

                        annotations = savedAnnotations;
                        orientation = savedOrientation;

                        savedAnnotations = tmpAnnotations;
                        savedOrientation = tmpOrientation;
                    }
                }

                // Runs on any configuration change, even without a rotation. The bitmaps are
                // reallocated at the current display size, initLayerBitmaps records the new
                // orientation, and the current stack is repainted.
                hideToolPanels();
                initLayerBitmaps();
                redrawCommitted();
                updateToolColors();

                committedLayerView.setImageBitmap(committedBitmap);

                // The tutorial window is rebuilt from fresh views and re-added, then the current
                // stage is shown again so its callouts line up with the new layout.
                if (tutorialAdded) {
                    final Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            tutorialView.removeView(tutorialCalloutView);
                            Utilities.removeViewSafely(windowManager, tutorialView);
                            inflateTutorialView();
                            tutorialView.addView(tutorialCalloutView);
                            windowManager.addView(tutorialView, tutorialLayoutParams);

                            setTutorialStage(tutorialStage);
                        }
                    });
                }
            }
        }
    }
}
