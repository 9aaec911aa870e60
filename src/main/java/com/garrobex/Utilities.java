package com.garrobex;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.concierge.LicenseState;
import com.garrobex.privacyfilter.ConciergeHelperActivity;
import com.garrobex.privacyfilter.R;

/**
 * A collection of utility functions;
 * A set of static methods that can be quickly called anywhere to perform common
 * functions within the application
 */
public class Utilities
{
    /**
     * Checks whether this activity has permission to draw over screen
     *
     * @param activity Current activity
     * @return True if we have enough rights to draw over screen
     */
    @SuppressWarnings("SimplifiableIfStatement")
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean canDrawOverlays(Context activity)
    {
        // Before Marshmallow the overlay permission is granted at install, so there is no runtime
        // check to make.
        if (isMarshmallowOrLater()) {
            return Settings.canDrawOverlays(activity);
        } else {
            return true;
        }
    }

    /**
     * Discover if API level is Marshmallow or later
     */
    public static boolean isMarshmallowOrLater()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Discover if API level is Nougat or later
     */
    public static boolean isNougatOrLater()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Discover if API level is Oreo or later
     */
    public static boolean isOreoOrLater()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Resolve the provided {@code Intent} or display a toast using the provided {@code resId}
     *
     * @return true if a solution for the provided {@code Intent} was found, false otherwise
     */
    public static boolean resolveOrToast(Context context, Intent intent, int resId)
    {
        // Ensure that the intent is resolvable, if it is not, display a toast instead
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            // Only resolves; the caller must start the intent itself.
            return true;
        } else {
            // Display a toast notification
            Toast toast = Toast.makeText(context, resId, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        return false;
    }

    /**
     * Tells whether the device brand matches the vendor's own brand.
     */
    public static boolean isVendorBrandDevice()
    {
        // The literal comes first, so a null brand returns false instead of throwing; the match
        // ignores case.
        return "blackberry".equalsIgnoreCase(Build.BRAND);
    }

    /**
     * Opens the purchase page, if available.
     *
     * @param context       Context to open the intent from.
     * @param flagNewTask   Flag whether to open new task.
     */
    public static void openPurchase(Context context, boolean flagNewTask)
    {
        // Open the purchase page, logging an error if the intent cannot be resolved
        Intent purchaseIntent = ConciergeManager.getInstance().getPurchaseIntent(context, "com.garrobex.privacyfilter", false);
        // Callers passing a non-activity context must set flagNewTask, since starting an activity
        // from such a context needs FLAG_ACTIVITY_NEW_TASK.
        if (flagNewTask && purchaseIntent != null) {
            purchaseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // A null intent, or one with no handler, only logs.
        if (purchaseIntent != null && purchaseIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(purchaseIntent);
        } else {
            Log.e("Utilities", "No purchase intent available");
        }
    }

    /**
     * Tells whether the current device is licensed or not.
     */
    public static boolean isLicensed(Context context)
    {
        // Besides answering, this may start the nag screen or the purchase page, so call it only
        // where launching UI is acceptable.
        boolean result;
        ConciergeManager conciergeManager = ConciergeManager.getInstance();
        LicenseState licenseState = conciergeManager.getLicenseState(context, "com.garrobex.privacyfilter");

        switch (licenseState) {
            case NOT_PAID:
                // Not paid.
                result = false;
                break;
            case TRIAL:
                // Trial.
                result = true;
                break;
            // Any other state returns true at once, with no nag screen and no purchase page.
            default:
                return true;
        }

        // TRIAL reaches here too: a resolvable nag intent turns its result into false, so a trial
        // counts as licensed only when no nag screen is available.
        Intent nagIntent = conciergeManager.getNagIntent(context, "com.garrobex.privacyfilter", false);
        if (nagIntent != null && nagIntent.resolveActivity(context.getPackageManager()) != null) {
            Intent helperIntent = new Intent(context, ConciergeHelperActivity.class);
            // The context may not be an activity, so the helper gets its own task.
            helperIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            helperIntent.setAction(context.getString(R.string.conciergeNAGAction));

            context.startActivity(helperIntent);

            result = false;

        } else if (!result) {
            // If the nag screen is not available and the license check failed, open the purchase page directly
            openPurchase(context, true);
        }

        return result;
    }

    public static void removeViewSafely(WindowManager windowManager, View view)
    {
        try {
            // removeView throws IllegalArgumentException for a view not attached to this window
            // manager; that case is logged and ignored.
            windowManager.removeView(view);
        } catch (IllegalArgumentException exception) {
            Log.e("Utilities", "Unable to remove view: " + view.toString(), exception);
        }
    }

    public static void updateViewSafely(WindowManager windowManager, View view, ViewGroup.LayoutParams layoutParams)
    {
        try {
            // The same applies to updateViewLayout on a view that is not attached.
            windowManager.updateViewLayout(view, layoutParams);
        } catch (IllegalArgumentException exception) {
            Log.e("Utilities", "Unable to update view: " + view.toString(), exception);
        }
    }

    /**
     * Gets window type for display over screen views.
     * <p>
     * Starting from Android 8.0 need to use TYPE_APPLICATION_OVERLAY window type.
     * Other window managers like TYPE_SYSTEM_ALERT are deprecated and ignored.
     */
    public static int getOverlayWindowType()
    {
        if (Utilities.isOreoOrLater()) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
    }

    /**
     * Converts from Dp (density-independent pixels) to pixels, truncating the result.
     *
     * @param dp The density-independent pixel value to translate to pixels
     * @return The calculated equivalent number of pixels
     */
    public static int dpToPx(double dp)
    {
        // 160 dpi is the baseline density. The int cast truncates before Math.round, so rounding
        // has no effect: at 420 dpi, 30 dp is 78.75 px and becomes 78. Uses the system display
        // metrics, not those of a context.
        return Math.round((int) (dp * (Resources.getSystem().getDisplayMetrics().densityDpi / 160.0)));
    }

    /**
     * Show a toast at the bottom of the screen (64dp from bottom)
     *
     * @param context     Context object.
     * @param stringResId ID of string to show.
     */
    public static void showBottomToast(Context context, int stringResId)
    {
        Toast toast = Toast.makeText(context, stringResId, Toast.LENGTH_SHORT);
        // 64 dp at 420 dpi is 168 px above the bottom.
        toast.setGravity(Gravity.BOTTOM, 0, dpToPx(64.0));
        toast.show();
    }
}
