/*
 * Shows a non-cancelable warning dialog about the hard-coded infrastructure package, offering to
 * exit or to open that package's app settings. onCreate builds a SkullAndCrossbones
 * PermissionDialog, fills its message with that package's label and shows it; the dialog then
 * reports button presses back through the PermissionDialogListener methods here. Both buttons, and
 * leaving the screen, end by finishing and removing the whole task.
 */
package com.garrobex.runtimepermissions;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.garrobex.concierge.Resources2;

public class BbciSkullAndCrossbonesActivity extends Activity implements PermissionDialog.PermissionDialogListener {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any dialog already tagged "permission_dialog" is removed in the same transaction that
        // shows the new one, so at most one copy is on screen.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment fragment = getFragmentManager().findFragmentByTag("permission_dialog");
        if (fragment != null) {
            ft.remove(fragment);
        }
        ft.addToBackStack(null);
        final PermissionDialog dialog = PermissionDialog.newInstance(PermissionDialog.Type.SkullAndCrossbones);

        String dialogMessage;
        PackageManager packageManager = getPackageManager();
        try {
            // The label comes from the installed package; if it is not installed, the catch
            // formats the same message with a fixed fallback name, so the dialog always gets a
            // non-empty message.
            ApplicationInfo bbciApplicationInfo = packageManager.getApplicationInfo("com.garrobex.infrastructure", PackageManager.GET_META_DATA);
            String applicationName = String.valueOf(packageManager.getApplicationLabel(bbciApplicationInfo));
            dialogMessage = String.format(getString(Resources2.Strings.apiconcierge_skull_and_crossbones_message), applicationName);

        } catch (PackageManager.NameNotFoundException e) {
            // fallback if NameNotFoundException
            dialogMessage = String.format(getString(Resources2.Strings.apiconcierge_skull_and_crossbones_message), "BlackBerry Services");
        }

        // Positive maps to exit and negative to settings; the actions themselves are chosen in
        // onDialogButtonClicked.
        int positiveButtonStringId = Resources2.Strings.apiconcierge_permission_dialog_exit;
        int negativeButtonStringId = Resources2.Strings.apiconcierge_permission_dialog_settings;
        dialog.setMessage(dialogMessage);
        dialog.setPositiveButtonStringId(positiveButtonStringId);
        dialog.setNegativeButtonStringId(negativeButtonStringId);
        dialog.show(ft, "permission_dialog");
    }

    @Override
    public void onDialogButtonClicked(DialogInterface dialog, int buttonId, PermissionDialog dialogFragment) {
        switch (buttonId) {
            case DialogInterface.BUTTON_POSITIVE:
                Log.d("BbciSkAndCrAct", "positive button pressed");
                exitTask();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                Log.d("BbciSkAndCrAct", "negative button pressed");
                openSettingsAndFinish();
                break;
            default:
                Log.d("BbciSkAndCrAct", "unknown button pressed");
                break;
        }
        // Runs for every button id, after the chosen action has already started finishing the
        // task.
        Log.d("BbciSkAndCrAct", "dialog.cancel()");
        dialog.cancel();
    }

    @Override
    public void onDialogCancelled(DialogInterface dialog) {
        // intentionally left blank
    }

    @Override
    public void onLearnMoreClicked() {
        // intentionally left blank
    }

    /**
     * Pressing Home or switching away ends the task instead of leaving the warning behind;
     * finishAndRemoveTask needs API 21, as in the two helpers below.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onUserLeaveHint() {
        // close the whole task when the user leaves this screen
        finishAndRemoveTask();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void exitTask() {
        finishAndRemoveTask();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void openSettingsAndFinish() {
        // Settings open for the infrastructure package, not for this app.
        PermissionUtils.openAppSettings(Uri.parse("package:com.garrobex.infrastructure"), this);
        finishAndRemoveTask();
    }
}
