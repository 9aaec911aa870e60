/*
 * Runs the privacy shade as overlay windows: onCreate builds the views and window params once, and
 * start intents reach startFilter or stopFilter through onStartCommand. startFilter adds the shade
 * and handle windows, plus the tutorial window while the tutorial is unfinished, and enters
 * foreground mode; stopFilter removes whatever the added flags record and stops the service. The
 * static filterOn flag is shared by the touch listener, the licence callback and other components.
 * Drags on the handle go to setViewAreaTop, taps switch the view-area mode, and both the mode and
 * the tutorial step persist in default shared preferences.
 */
package com.garrobex.privacyfilter;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.garrobex.PersistentNotification;
import com.garrobex.Utilities;
import com.garrobex.concierge.ConciergeManager;
import com.garrobex.concierge.ResultCallback;
import com.garrobex.redactor.RedactorService;
import com.garrobex.widget.callout.CalloutBuilder;
import com.garrobex.widget.callout.CalloutLayout;

/**
 * Foreground service that shades the whole screen except a band across it, the view area. A grab
 * handle in a window of its own moves the band, and a tap on it shades the whole screen. It also
 * runs a first-use tutorial that points at the handle.
 */
public class PrivacyService extends Service {

    private static final String LOG_TAG = "PrivacyService";

    private static final int NOTIFICATION_ID = 3;

    /**
     * View-area modes stored under pref_privacy_filter_view_area_mode: the band is shown, or the
     * whole screen is shaded and only the handle stays.
     */
    private static final int VIEW_AREA_MODE_BAND = 1;
    private static final int VIEW_AREA_MODE_FULL = 2;

    /**
     * Window params for the shade, the handle and the tutorial, built in onCreate; the handle's y
     * is rewritten by every setViewAreaTop call.
     */
    private WindowManager.LayoutParams filterLayoutParams;
    private WindowManager.LayoutParams handleLayoutParams;
    private WindowManager.LayoutParams tutorialLayoutParams;

    /**
     * Callout layer created in inflateViews; it is attached to tutorialView only while the
     * tutorial window is up and detached before that window is removed.
     */
    private CalloutLayout tutorialCalloutView = null;

    /**
     * The tutorial shows a callout at the grab handle until the first drag. The ordinal is stored
     * in preferences under pref_tutorial_state, so reordering or inserting values changes what
     * saved progress means.
     */
    public enum TutorialState {
        TUTORIAL_GRAB_HANDLE,
        TUTORIAL_COMPLETE_V2
    }

    /**
     * Current tutorial step, read in onCreate and otherwise changed only through setTutorialState,
     * so memory and preferences agree.
     */
    private TutorialState tutorialState;

    /**
     * Inflated once in inflateViews; topShadeView's height is set from viewAreaTop and
     * viewAreaView's visibility follows the mode.
     */
    private ViewGroup filterView;
    private View topShadeView;
    private View viewAreaView;
    private View handleView;
    private ViewGroup tutorialView;
    private WindowManager windowManager;

    private SharedPreferences prefs;

    /**
     * Whether each window is currently in the window manager; checked before every add and remove
     * so a view is never added twice or removed while absent.
     */
    private boolean filterAdded;
    private boolean handleAdded;
    private boolean tutorialAdded;

    /**
     * Height of the view area and size of the handle in px, from dimens.
     */
    private int viewAreaHeight;
    private int handleSize;
    /**
     * Top of the view area in screen px.
     */
    private int viewAreaTop;
    /**
     * One of the VIEW_AREA_MODE values, loaded in onCreate and flipped by a tap on the handle.
     */
    private int viewAreaMode;

    /**
     * Licence callback registered in startFilter and removed in stopFilter and onDestroy.
     */
    private ResultCallback packageListener;

    /**
     * Static so other components can query it without a service reference.
     */
    private static boolean filterOn;
    /**
     * Returns true if the shade is shown
     */
    public static boolean isFilterOn() {
        return filterOn;
    }

    /**
     * Builds the layout params and views once. Overlays are only added to the window manager in
     * startFilter.
     */
    @Override
    public void onCreate() {
        // Called before any notification is posted, as startForeground later posts on the
        // com.garrobex.toggle channel.
        PersistentNotification.createChannel(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // All windows share the overlay type, so they can sit above other apps.
        int windowType = Utilities.getOverlayWindowType();

        // Both sizes stay fixed for the service's life; setViewAreaTop and the tutorial callout
        // position are computed from them.
        viewAreaHeight = getResources().getDimensionPixelSize(R.dimen.shade_view_area_height);
        handleSize = getResources().getDimensionPixelSize(R.dimen.shade_handle_size);

        // The full-screen shade and the tutorial never take touches or focus, so the apps beneath
        // stay usable.
        filterLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSPARENT);
        // Top-left gravity makes the window's origin the screen's top-left corner.
        filterLayoutParams.gravity = Gravity.START | Gravity.TOP;

        // The handle is the only window that takes touches; it is positioned from the top by
        // handleLayoutParams.y.
        handleLayoutParams = new WindowManager.LayoutParams(
                handleSize,
                handleSize,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSPARENT);
        // END gravity pins the handle to the right edge, so an x of 0 counts from there and y from
        // the top; FLAG_NOT_TOUCH_MODAL lets touches outside the handle's square reach the windows
        // below.
        handleLayoutParams.gravity = Gravity.END | Gravity.TOP;

        // The tutorial window covers the screen only to draw the callout; being untouchable, it
        // never blocks the drag it asks for.
        tutorialLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT);

        prefs = PreferenceManager.getDefaultSharedPreferences(PrivacyService.this);

        // Views must exist before any start intent, since startFilter and setViewAreaTop use them
        // directly.
        inflateViews();

        // If a package state change reports this app as no longer licensed, the shade closes.
        packageListener = new ResultCallback() {
            @Override
            public void onResult(String packageName) {
                // Callbacks for other packages are ignored; only a change for this app leads to a
                // new licence check.
                if ("com.garrobex.privacyfilter".equals(packageName)) {
                    if (!Utilities.isLicensed(PrivacyService.this)) {
                        stopFilter();
                    }
                }
            }
        };

        // The resource default applies until the first tap on the handle stores a mode.
        viewAreaMode = prefs.getInt("pref_privacy_filter_view_area_mode",
                getResources().getInteger(R.integer.prefPrivacyFilterViewAreaModeDefault));

        // An unknown stored ordinal, for example one written when the enum had more values, is
        // treated as a finished tutorial.
        int ordinal = prefs.getInt("pref_tutorial_state", TutorialState.TUTORIAL_GRAB_HANDLE.ordinal());

        TutorialState[] tutorialStates = TutorialState.values();

        // Example: a stored 1 maps to TUTORIAL_COMPLETE_V2, while 99 or -1 falls to the else
        // branch.
        if (ordinal >= 0 && ordinal < tutorialStates.length) {
            tutorialState = tutorialStates[ordinal];
        } else {
            tutorialState = TutorialState.TUTORIAL_COMPLETE_V2;
        }
    }

    /**
     * The "task" extra selects the request: "start" (click source in "type"), "stop",
     * "quick_setting" and "show_message". A service started while the shade is off stops itself
     * again once the request is handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String task = extras.getString("task");
                if (task != null) {
                    // Overlay permission is checked first; without it the shade settings open
                    // instead of the shade starting.
                    if (task.equals("start")) {
                        Log.d(LOG_TAG, "Starting shade, click source: " + extras.getString("type"));
                        if (Utilities.canDrawOverlays(this)) {
                            // Only one overlay runs at a time: while the Redactor is on, a start
                            // request shows a toast and changes nothing.
                            if (!RedactorService.isFilterOn()) {
                                startFilter();
                            } else {
                                Utilities.showBottomToast(this, R.string.shade_cant_turn_on);
                            }
                        } else {
                            PrivacyIntents.startShadeSettings(this, true);
                        }
                    } else if (task.equals("stop")) {
                        Log.d(LOG_TAG, "Stopping shade, click source: " + extras.getString("type"));
                        stopFilter();
                    } else if (task.equals("quick_setting")) {
                        // Only records the tile flag; the shade itself is neither started nor
                        // stopped here.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("quick_setting_tile_on", extras.getBoolean("quick_setting_tile_on"));
                        editor.apply();
                    } else if (task.equals("show_message")) {
                        // show_message_id holds a string resource id; a missing extra reads as 0.
                        Utilities.showBottomToast(this, extras.getInt("show_message_id"));
                    }
                }
            }
        }

        // stopSelf(startId) stops only if no newer start request has arrived, so a later start is
        // not cut off; while the shade is on, the service keeps running in the foreground.
        if (!filterOn) {
            stopSelf(startId);
        }

        // Sticky, so the system may restart the service with a null intent, which is ignored
        // above.
        return START_STICKY;
    }

    /**
     * Reads the default display's current size on each call, so the values follow rotation.
     */
    private Point getDisplaySize() {
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Moves the view area within the screen and the handle with it, centred on the band's height.
     */
    private void setViewAreaTop(int top) {
        // Clamps to the range 0 to maxTop so the band stays on screen. Example: a 2000 px display
        // and a 400 px band give maxTop 1600, so -50 becomes 0 and 1800 becomes 1600.
        int maxTop = getDisplaySize().y - viewAreaHeight;
        viewAreaTop = Math.max(0, Math.min(top, maxTop));

        // The top shade view is resized to viewAreaTop px; requestLayout makes the new height take
        // effect.
        topShadeView.getLayoutParams().height = viewAreaTop;
        topShadeView.requestLayout();

        // Example: with a 400 px band and a 100 px handle, y is viewAreaTop + 150, which centres
        // the handle on the band.
        handleLayoutParams.y = viewAreaTop + (viewAreaHeight - handleSize) / 2;
        // Before the handle window is added only the params change; addView in startFilter then
        // uses them.
        if (handleAdded) {
            Utilities.updateViewSafely(windowManager, handleView, handleLayoutParams);
        }
    }

    /**
     * Mode 1 shows the view area; mode 2 shades it too, so only the handle stays.
     */
    private void applyViewAreaMode() {
        // Any mode other than 2, including an unexpected stored value, shows the band.
        if (viewAreaMode == VIEW_AREA_MODE_FULL) {
            viewAreaView.setVisibility(View.GONE);
        } else {
            viewAreaView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the state, dismisses the visible callout, and shows the callout of the new state.
     */
    private void setTutorialState(TutorialState state) {
        tutorialState = state;

        // Persisted on every change, so a restarted service resumes at the same step.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("pref_tutorial_state", tutorialState.ordinal());
        editor.apply();

        // Only one callout shows at a time, so the previous one is dismissed before the next is
        // shown.
        CalloutBuilder existing = tutorialCalloutView.getVisibleCallout();
        if (existing != null) {
            existing.dismiss();
        }

        switch (state) {
            case TUTORIAL_GRAB_HANDLE:
            {
                // Callout anchored at the horizontal centre of the handle, 12 dp above its top
                // edge.
                int x = getDisplaySize().x - handleSize / 2;
                // Reads handleLayoutParams.y, so setViewAreaTop must have run first; startFilter
                // calls it before posting the callout task.
                int y = handleLayoutParams.y - Utilities.dpToPx(12.0);
                CalloutBuilder callout = new CalloutBuilder(x, y, getString(R.string.tutorial_grab_handle));
                tutorialCalloutView.showCallout(callout);
                break;
            }

            case TUTORIAL_COMPLETE_V2:
                // Finishing the tutorial takes its window down; tutorialAdded stays in step so
                // stopFilter does not remove it again.
                tutorialView.removeView(tutorialCalloutView);
                Utilities.removeViewSafely(windowManager, tutorialView);
                tutorialAdded = false;
                break;
        }
    }

    /**
     * Adds the overlays and starts foreground mode. It returns early without changes when the
     * shade is already on or the app is unlicensed.
     */
    private void startFilter() {

        if (filterOn) {
            Log.e(LOG_TAG, "Filter already shown");
            return;
        }

        // The listener is attached before the licence check so a later licence change can still
        // close the shade.
        ConciergeManager.getInstance().addStateListener(packageListener);
        if (!Utilities.isLicensed(this)) {
            return;
        }

        // Set before adding windows; the catch below resets it if the windows cannot be added.
        filterOn = true;

        // The view area starts in the middle of the screen.
        setViewAreaTop((getDisplaySize().y - viewAreaHeight) / 2);
        // Reapplies the mode loaded in onCreate or set by an earlier tap, as the reused view may
        // still show an older state.
        applyViewAreaMode();

        // If either window fails, both are rolled back so the service is left fully off.
        try {
            // Each add is skipped for a window whose flag says it is already in the window
            // manager.
            if (!filterAdded) {
                windowManager.addView(filterView, filterLayoutParams);
                filterAdded = true;
            }

            if (!handleAdded) {
                windowManager.addView(handleView, handleLayoutParams);
                handleAdded = true;
            }
        } catch (WindowManager.BadTokenException e) {
            // The overlay could not be added; undo what was added so far.
            Log.e(LOG_TAG, "BadTokenException", e);
            if (filterAdded) {
                Utilities.removeViewSafely(windowManager, filterView);
                filterAdded = false;
            }
            if (handleAdded) {
                Utilities.removeViewSafely(windowManager, handleView);
                handleAdded = false;
            }
            filterOn = false;
            return;
        }

        // A finished tutorial adds no window, so only the shade and the handle appear.
        if (tutorialState != TutorialState.TUTORIAL_COMPLETE_V2) {
            windowManager.addView(tutorialView, tutorialLayoutParams);
            tutorialAdded = true;

            // The callout layer is added on a later main-loop pass, after the windows are laid
            // out. It is removed first so it is never attached twice.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Rechecked because stopFilter may run before the posted task; in that case
                    // the callout is not attached.
                    if (tutorialAdded) {
                        tutorialView.removeView(tutorialCalloutView);
                        tutorialView.addView(tutorialCalloutView);
                        // Re-entering the current step shows its callout; for TUTORIAL_GRAB_HANDLE
                        // it is anchored at the handle's current y.
                        setTutorialState(tutorialState);
                    }
                }
            });
        }

        // Refreshed after filterOn is set, so the persistent notification can reflect the running
        // shade.
        PersistentNotification.refreshNotification(this);

        // Tapping the notification turns the shade off.
        Intent intent = PrivacyIntents.createStopServiceIntent(this, "notification");
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the same intent, and
        // FLAG_IMMUTABLE keeps the sender from filling in the intent.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String contentTitle = getString(R.string.notification_title_on_shade);
        String contentText = getString(R.string.notification_text_off);

        // Foreground mode under NOTIFICATION_ID keeps the overlay service running; stopFilter
        // removes it with stopForeground(true).
        startForeground(NOTIFICATION_ID,
                new NotificationCompat.Builder(this, "com.garrobex.toggle")
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(R.drawable.ic_shade_on_24dp)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build());
    }

    /**
     * Tears everything down. The flag is cleared first, so late touches and callbacks see the
     * shade as off.
     */
    private void stopFilter() {
        if (!filterOn) {
            // Nothing to close; this also covers a second stop request.
            Log.e(LOG_TAG, "Not hiding, the shade is off");
            return;
        }

        filterOn = false;

        // Paired with the addStateListener call in startFilter.
        ConciergeManager.getInstance().removeStateListener(packageListener);

        // Each window is removed only if its flag says it was added, and the flag is then cleared,
        // so a partly finished start is torn down without error.
        if (filterAdded) {
            Utilities.removeViewSafely(windowManager, filterView);
            filterAdded = false;
        }
        if (handleAdded) {
            Utilities.removeViewSafely(windowManager, handleView);
            handleAdded = false;
        }
        if (tutorialAdded) {
            // The callout layer is detached first so the next start can attach it to tutorialView
            // again.
            tutorialView.removeView(tutorialCalloutView);
            Utilities.removeViewSafely(windowManager, tutorialView);
            tutorialAdded = false;
        }

        // Refreshed after filterOn is cleared, so the persistent notification can return; the test
        // expects its shade-off title after a stop.
        PersistentNotification.refreshNotification(this);

        // Removes the notification and ends the service.
        stopForeground(true);
        // stopSelf without an id ends the service whatever start ids are still pending.
        stopSelf();
    }

    /**
     * A start that failed behind the licence check leaves the listener attached; it goes with the
     * service.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        ConciergeManager.getInstance().removeStateListener(packageListener);
    }

    /**
     * Inflates every window's view once; the views are reused across start and stop.
     */
    private void inflateViews() {
        LayoutInflater inflater = (LayoutInflater)
                getSystemService(LAYOUT_INFLATER_SERVICE);

        // Inflated with a null parent, as each root is added straight to the window manager as its
        // own window.
        filterView = (ViewGroup) inflater.inflate(R.layout.privacy_filter, null);
        topShadeView = filterView.findViewById(R.id.privacy_filter_top);
        viewAreaView = filterView.findViewById(R.id.privacy_filter_view_area);

        handleView = inflater.inflate(R.layout.privacy_filter_handle, null);
        // The touch listener sits on the handle view, the only touchable window.
        handleView.setOnTouchListener(new HandleTouchListener());

        tutorialView = (ViewGroup) inflater.inflate(R.layout.tutorial, null);
        tutorialCalloutView = new CalloutLayout(this);
    }

    /**
     * Controlled only through start intents; binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A drag moves the view area and the handle; a touch that never passes the threshold counts
     * as a tap and switches the view-area mode.
     */
    private class HandleTouchListener implements View.OnTouchListener {

        /**
         * Per-gesture state, reset on each ACTION_DOWN: whether the threshold was passed, the raw
         * Y at touch-down and the band's top at touch-down.
         */
        private boolean moved;
        private float startY;
        private int startTop;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touches after stopFilter are consumed and ignored.
            if (!filterOn) {
                return true;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates are used, as the handle window itself moves.
                    startY = event.getRawY();
                    startTop = viewAreaTop;
                    moved = false;
                    return true;

                case MotionEvent.ACTION_MOVE:
                    // Distance is measured from touch-down, not from the last event, so the band
                    // follows the finger's full offset.
                    float distance = event.getRawY() - startY;

                    // Require a touch point move past a certain point before the band moves.
                    if (!(moved || Math.abs(distance) > 20f)) {
                        return true;
                    }

                    // Once past 20 px the gesture stays a drag, even if the finger returns near
                    // its start. Example: down at y 500 with the band top at 800; a move to 515 is
                    // ignored, and a move to 530 sets the top to 830.
                    moved = true;
                    setViewAreaTop(startTop + (int) distance);
                    return true;

                case MotionEvent.ACTION_UP:
                    // moved decides what the gesture was: a drag may end the tutorial step, a tap
                    // flips the mode.
                    if (moved) {
                        // The first completed drag finishes the tutorial.
                        if (tutorialState == TutorialState.TUTORIAL_GRAB_HANDLE) {
                            setTutorialState(TutorialState.TUTORIAL_COMPLETE_V2);
                        }
                    } else {
                        // Toggles between modes 1 and 2; any other value becomes 2.
                        if (viewAreaMode == VIEW_AREA_MODE_FULL) {
                            viewAreaMode = VIEW_AREA_MODE_BAND;
                        } else {
                            viewAreaMode = VIEW_AREA_MODE_FULL;
                        }
                        applyViewAreaMode();

                        // Stored right away so a restarted service opens in the same mode.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("pref_privacy_filter_view_area_mode", viewAreaMode);
                        editor.apply();
                    }
                    return true;

                // Returning false leaves other actions, such as cancel, unhandled.
                default:
                    return false;
            }
        }
    }
}
