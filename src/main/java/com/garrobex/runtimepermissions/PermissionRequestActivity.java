/*
 * Runs the permission flow for one PermissionRequest: it gets the request either as a parcel from
 * a notification's intent or by ID from PermissionManager's registry, then repeatedly sorts the
 * still-pending permissions into sticky, rationale and directly requestable groups. Sticky
 * permissions get a confirmation dialog whose answer is stored through
 * PermissionManager.storeGrantState, and rationale permissions get an explanation dialog. The rest
 * go to the system permission prompt. System results and dialog buttons update mPendingPermissions
 * and call processPermissions again until nothing is left. Each exit path calls completeRequest,
 * which removes the request from PermissionManager and delivers its results, before finish().
 */
package com.garrobex.runtimepermissions;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import com.garrobex.concierge.Resources2;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity is used to manage the permission requesting process in a new activity.
 *
 * This activity is used internally in {@link PermissionManager} to guide the user through
 * the permissions the app requested and, if the user has denied permissions before, to show
 * rationales explaining the reason behind the permissions.
 */
public class PermissionRequestActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback, PermissionDialog.PermissionDialogListener {
    // Set once the user has granted a permission or denied one that can still be asked again
    private boolean mPermissionDenied;

    // The pending permissions that this activity still needs to dispatch
    private List<Permission> mPendingPermissions;

    // The permission request handled by this activity
    private PermissionRequest mPermissionRequest;

    // Used to identity request associated with this activity
    private int mRequestId = -1;

    // The permissions shown in the current dialog
    private List<Permission> mDialogPermissions;

    private final static String TAG = "PermReqActivity";

    /**
     * All setup, including the first dialog or system prompt, happens through handleIntent during
     * creation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Initialisation.
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate() is called.");
        // Any error path inside handleIntent calls finish() before a request ID is resolved.
        handleIntent();
    }

    /**
     * Resolves mPermissionRequest and mRequestId from one of two launch paths, then starts
     * processing every permission not yet granted.
     */
    void handleIntent() {
        Log.i(TAG, "handleOnCreate() is called.");

        Intent intent = getIntent();
        // A notification's pending intent carries the whole request as a parcel under
        // "permissionRequest"; a direct launch from PermissionManager carries only
        // "permissionRequestId".
        if (intent.getParcelableExtra("permissionRequest") != null) {
            // Creates a copy of the received PermissionRequest bound to this activity
            mPermissionRequest = intent.getParcelableExtra("permissionRequest");
            // Only requests that carry a pending intent take this path, because their results are
            // later sent back through that intent rather than through a listener.
            if (mPermissionRequest == null || mPermissionRequest.getPendingIntent() == null) {
                Log.e(TAG, "Expect valid permission request and pending intent");
                finish();
                return;
            }
            // The request is rebuilt with this activity as its Context, so dialogs, preferences
            // and result delivery use a live Context.
            mPermissionRequest = new PermissionRequest.Builder(mPermissionRequest).setContext(this).build();
            // Registering gives the parcelled request an ID, so completeRequest and onDestroy can
            // find and remove it the same way as a directly launched request.
            mRequestId = PermissionManager.registerRequest(mPermissionRequest);
        } else {
            // The -1 default is the same sentinel used by mRequestId, so a missing extra is
            // rejected below.
            mRequestId = intent.getIntExtra("permissionRequestId", -1);
            if (mRequestId == -1) {
                Log.e(TAG, "started PermissionRequestActivity with no request ID");
                finish();
                return;
            }

            // A null result means the ID was never registered or has already been removed by
            // completeRequest.
            mPermissionRequest = PermissionManager.getRequest(mRequestId);
            if (mPermissionRequest == null) {
                Log.e(TAG, "no request found for request ID");
                finish();
                return;
            }
        }

        // Permission objects are shared with mPermissionRequest, so status changes made here are
        // seen when the results are delivered.
        mPendingPermissions = new ArrayList<>();

        for(Permission permission: mPermissionRequest.getPermissions()) {
            if (!permission.isGranted()) {
                mPendingPermissions.add(permission);
            }
        }
        // If every permission was already granted, the list is empty and processPermissions starts
        // no dialog or system request.
        processPermissions(mPendingPermissions);
    }

    @Override
    protected void onStart() {
        super.onStart();
        setVisible(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A request still found in PermissionManager's registry means no exit path ran
        // completeRequest, so the results are delivered here instead.
        PermissionRequest request =
                (mPermissionRequest == null) ? null : PermissionManager.getRequest(mRequestId);
        if (request != null) {
            Log.e(TAG, "PermissionManager should have been notified "
                    + "request was complete before onDestroy()");
            // removeRequest is a no-op for an ID that is already gone, so the request's results
            // are delivered once.
            completeRequest();
        }
    }

    /**
     * Removing the request from PermissionManager is what triggers delivery of its results to the
     * listener or pending intent.
     */
    void completeRequest() {
        PermissionManager.removeRequest(mRequestId);
    }

    /**
     * Only the first non-empty group in priority order is acted on per call; the others stay in
     * mPendingPermissions for a later call through onDialogCancelled, applyProtectionResult or
     * onRequestPermissionsResult.
     */
    protected void processPermissions(List<Permission> permissions) {
        boolean showRationale;
        List<Permission> actionable = new ArrayList<>();
        List<Permission> showRationaleList = new ArrayList<>();
        List<Permission> stickyList = new ArrayList<>();

        // Group permissions into 3 groups:
        // - the actionable ones
        // - the ones which user has dismitted the message and need explanation
        // - the sticky ones which will display a dialog asking for confirmation
        for (Permission permission : permissions) {
            // Example: an unrequested permission that the system says needs a rationale and that
            // has a flags string or group text is routed to the rationale list. With
            // isDismissOnTouch, any permission not yet requested is routed there, whatever the
            // system says.
            showRationale = (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.getName()) && !permission.isRequested() && (permission.getFlags() != 0 || !TextUtils.isEmpty(permission.getGroup())))
                    || (!permission.isRequested() && mPermissionRequest.isDismissOnTouch());

            // Dispatch the permission group
            if (permission.isSticky()) {
                // Sticky has precedence over rationale
                stickyList.add(permission);
            } else if (showRationale) {
                // Depends on the returned value of shouldShowRequestPermissionRationale
                Log.i(TAG, "showRationale true for: " + permission);
                // The !isRequested() test in the condition above lets a permission enter this list
                // only once, because createRationaleDialog marks every permission it shows as
                // requested.
                showRationaleList.add(permission);
            } else if (permission.getStatus() != Permission.PermissionStatus.Blocked) {
                // Not blocked, so ask the system for it.
                actionable.add(permission);
            }
        }

        // Decides which of the 3 types will be displayed.
        // The most important one is stickyList, which will override everything
        // The less important one is showRationaleList, which is displayed only if everything else
        // is skip
        if (stickyList.size() > 0) {
            // The sticky list holds permissions that must show a confirmation dialog
            // before they are granted.
            showPermissionDialog(PermissionDialog.Type.ProtectionOverride, stickyList);
        } else if (actionable.size() > 0) {
            // Asks if rationale list has values
            if (showRationaleList.size() > 0) {
                // When some permissions can go to the system prompt, the rationale ones go with it
                // instead of getting their own dialog.
                actionable.addAll(showRationaleList);
            }
            // Request code 0 is the only code onRequestPermissionsResult handles itself; any other
            // code is passed to the superclass.
            ActivityCompat.requestPermissions(this, PermissionUtils.getPermissionNames(actionable), 0);
        } else if (showRationaleList.size() > 0) {
            // Reached only when nothing is sticky or directly requestable; permissions already
            // Blocked are in no list and are never asked for again here.
            showPermissionDialog(PermissionDialog.Type.Rationale, showRationaleList);
        }
    }

    /**
     * Only the single permission passed in is described; further sticky permissions get their own
     * dialog when applyProtectionResult calls processPermissions again.
     */
    private PermissionDialog createProtectionOverrideDialog(Permission permission) {
        PermissionDialog pdialog = PermissionDialog.newInstance(PermissionDialog.Type.ProtectionOverride);
        // The checkbox state is read back in onDialogButtonClicked and stored, inverted, as the
        // permission's verify-again flag.
        pdialog.setShowDontAskAgain(true);

        // A non-zero flags value is used as a string resource ID; otherwise the group text is
        // shown.
        String message = (permission.getFlags() != 0) ? getString(permission.getFlags()) :  permission.getGroup();

        pdialog.setShowLearnMore(false);
        pdialog.setMessage(message);
        pdialog.setPositiveButtonStringId(Resources2.Strings.apiconcierge_dlg_ok_btn_lbl);
        pdialog.setNegativeButtonStringId(Resources2.Strings.apiconcierge_dlg_cancel_btn_lbl);
        return pdialog;
    }

    /**
     * The message and buttons are chosen from the request's mode (dismiss-on-touch, implicit with
     * isShowRationale, or explicit) and from whether mPermissionDenied is set and any shown
     * permission is required.
     */
    private PermissionDialog createRationaleDialog(List<Permission> permissions) {
        PermissionDialog pdialog;
        pdialog = PermissionDialog.newInstance(PermissionDialog.Type.Rationale);

        boolean showLearnMore = false;
        String message;
        int negativeButtonResId;
        int positiveButtonResId;

        // Learn More is offered when at least one permission has text that showLearnMore can list.
        for (Permission permission : permissions) {
            if (permission.getFlags() != 0 || !TextUtils.isEmpty(permission.getGroup())) {
                showLearnMore = true;
                break;
            }
        }
        pdialog.setShowLearnMore(showLearnMore);

        boolean hasAnyRequiredPermissions = false;
        for (Permission permission : permissions) {
            // After this, processPermissions no longer routes these permissions to a rationale
            // dialog, so the next pass sends them to the system prompt unless they are Blocked.
            permission.setRequested(true);// tag that we have already displayed the dialog

            if (permission.isRequired()) {
                hasAnyRequiredPermissions = true;
            }
        }

        int appLabelResId = getApplicationInfo().labelRes;

        // A positive button ID of 0 stays in effect for the dismiss-on-touch branch and for the
        // branches where mPermissionDenied is false.
        positiveButtonResId = 0;
        negativeButtonResId = android.R.string.ok;
        // Quantity strings choose singular or plural wording from the number of permissions; for
        // example, one permission selects the "one" form.
        if (mPermissionRequest.isDismissOnTouch()) {
            // dismiss on touch.
            final int messageResId = (hasAnyRequiredPermissions) ? Resources2.Messages.apiconcierge_rationale_upgrade_essential_permission_message : Resources2.Messages.apiconcierge_rationale_upgrade_optional_permission_message;
            message = getResources().getQuantityString(messageResId, permissions.size());
            message = String.format(message, getString(appLabelResId));

            // Add explanation if permission only request is 1
            if (permissions.size() == 1) {
                // With a single permission its own explanation replaces the Learn More link,
                // because that link would list the same text.
                Permission permission = permissions.get(0);
                if (permission != null) {
                    int resId = permission.getFlags();
                    String rationale = (resId != 0) ? getString(resId) : permission.getGroup();
                    if (!TextUtils.isEmpty(rationale)) {
                        // Show the rationale in-line instead of the Learn More link
                        pdialog.setShowLearnMore(false);
                        pdialog.setInlineRationale(rationale);
                    }
                }
            }
        } else if (mPermissionRequest.isShowRationale()) {
            // mPermissionDenied is set by onRequestPermissionsResult after a system result that
            // granted a permission or denied one that can still be asked again, so these variants
            // add a back button.
            if (mPermissionDenied) {
                negativeButtonResId = Resources2.Strings.apiconcierge_permission_dialog_back;
                if (hasAnyRequiredPermissions) {
                    positiveButtonResId = Resources2.Strings.apiconcierge_permission_dialog_exit;
                    final int messageResId = Resources2.Messages.apiconcierge_rationale_implicit_essential_permission_message;
                    message = getResources().getQuantityString(messageResId, permissions.size());
                } else {
                    final int messageResId = Resources2.Messages.apiconcierge_rationale_implicit_optional_permission_message;
                    message = getResources().getQuantityString(messageResId, permissions.size());
                    positiveButtonResId = android.R.string.ok;
                }
            } else {
                if (hasAnyRequiredPermissions) {
                    message = getString(Resources2.Strings.apiconcierge_rationale_implicit_essential_permission_new_request_message);
                } else {
                    message = getString(Resources2.Strings.apiconcierge_rationale_implicit_optional_permission_new_request_message);
                }
            }

            message = String.format(message, getString(appLabelResId));
        } else {
            if (mPermissionDenied) {
                negativeButtonResId = Resources2.Strings.apiconcierge_permission_dialog_back;
                if (hasAnyRequiredPermissions) {
                    message = getResources().getQuantityString(Resources2.Messages.apiconcierge_rationale_explicit_essential_permission_denied_message, permissions.size());
                } else {
                    message = getResources().getQuantityString(Resources2.Messages.apiconcierge_rationale_explicit_optional_permission_denied_message, permissions.size());
                }
                // In the denied variants the positive button is shown as OK; onRationaleConfirmed
                // then decides whether the request ends.
                positiveButtonResId = android.R.string.ok;
            } else {
                if (hasAnyRequiredPermissions) {
                    message = getString(Resources2.Strings.apiconcierge_rationale_explicit_essential_permission_denied_new_request_message);
                } else {
                    message = getString(Resources2.Strings.apiconcierge_rationale_explicit_optional_permission_denied_new_request_message);
                }
            }
        }

        pdialog.setMessage(message);
        pdialog.setPositiveButtonStringId(positiveButtonResId);
        pdialog.setNegativeButtonStringId(negativeButtonResId);
        return pdialog;
    }

    /**
     * The positive button exits and the negative button opens the app settings, matching how
     * onDialogButtonClicked handles a SkullAndCrossbones dialog.
     */
    private PermissionDialog createSkullDialog() {
        PermissionDialog permissionDialog;
        permissionDialog = PermissionDialog.newInstance(PermissionDialog.Type.SkullAndCrossbones);
        permissionDialog.setShowLearnMore(false);

        String message;
        final int appLabelResId = getApplicationInfo().labelRes;
        int exitButtonStringId = Resources2.Strings.apiconcierge_permission_dialog_exit;
        int settingsButtonStringId = Resources2.Strings.apiconcierge_permission_dialog_settings;

        // The application's label is formatted into the message so it names the app.
        message = String.format(getString(Resources2.Strings.apiconcierge_skull_and_crossbones_message), getString(appLabelResId));

        permissionDialog.setMessage(message);
        permissionDialog.setPositiveButtonStringId(exitButtonStringId);
        permissionDialog.setNegativeButtonStringId(settingsButtonStringId);
        return permissionDialog;
    }

    /**
     * Only one permission dialog is shown at a time; any earlier one with the same tag is removed
     * in the same transaction that shows the new one.
     */
    private void showPermissionDialog(PermissionDialog.Type type, List<Permission> permissions) {
        Log.i(TAG, "showPermissionDialog: " + type + " " + permissions);

        // Remembered so the button handlers know which permissions the dialog referred to.
        mDialogPermissions = permissions;
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        Fragment prevFragment = getFragmentManager().findFragmentByTag("permission_dialog");
        if (prevFragment != null) {
            fragmentTransaction.remove(prevFragment);
        }
        fragmentTransaction.addToBackStack(null);

        PermissionDialog dialog;
        switch (type) {
            case Rationale:
                dialog = createRationaleDialog(permissions);
                break;
            case SkullAndCrossbones:
                dialog = createSkullDialog();
                break;
            case ProtectionOverride:
                // Example: with sticky permissions A then B pending, A is shown first, and
                // applyProtectionResult also acts on the first sticky entry of
                // mPendingPermissions, which is A.
                dialog = createProtectionOverrideDialog(mDialogPermissions.get(0));
                break;
            default:
                return;
        }
        dialog.show(fragmentTransaction, "permission_dialog");
    }

    /**
     * After this returns without finishing, the caller cancels the dialog, and onDialogCancelled
     * processes whatever is still pending.
     */
    private void onRationaleConfirmed(List<Permission> rationalePermissions) {
        Log.d(TAG, "Positive button pressed");
        // for the positive action, just remove the rationale..
        if (mPermissionRequest.isShowRationale()) {
            // With isShowRationale, confirming a dialog that covers a required permission ends the
            // whole request rather than asking again.
            boolean hasRequired = false;
            for (Permission p : rationalePermissions) {
                if (p.isRequired()) {
                    hasRequired = true;
                    break;
                }
            }
            if (hasRequired) {
                // If any permission is required, complete the request and finish.
                completeRequest();
                finish();
            } else {
                // Otherwise, continue execution as if they removed the rationale.
                for (Permission permission : rationalePermissions) {
                    // Optional permissions are dropped from the pending list, so they keep the
                    // status they had and are not asked for again.
                    mPendingPermissions.remove(permission);
                }
            }
        } else {
            // Without isShowRationale, confirming simply drops every shown permission from the
            // pending list.
            for (Permission permission : rationalePermissions) {
                mPendingPermissions.remove(permission);
            }
        }
    }

    /**
     * Only the first sticky pending permission is updated, matching the one shown by
     * createProtectionOverrideDialog; the loop ends right after one change to the list, so no
     * further iteration follows.
     */
    private void applyProtectionResult(boolean allGranted, boolean neverAskAgain) {
        for(Permission permission: mPendingPermissions) {
            if (permission.isSticky()) {
                if (allGranted) {
                    // The verify-again flag is saved with the grant;
                    // PermissionManager.isEntryGranted treats a sticky permission as not granted
                    // while that flag is true.
                    PermissionManager.storeGrantState(this, permission.getName(), true, neverAskAgain);
                    permission.setStatus(Permission.PermissionStatus.Granted);
                    // Removing the entry keeps the next processPermissions call from showing the
                    // same sticky dialog again.
                    mPendingPermissions.remove(permission);
                } else {
                    PermissionManager.storeGrantState(this, permission.getName(), false, neverAskAgain);
                }
                break;
            }
        }
        // A refusal always ends the request; an acceptance ends it only when nothing else is
        // pending.
        if (allGranted && mPendingPermissions.size() != 0) {
            processPermissions(mPendingPermissions);
        } else {
            completeRequest();
            finish();
        }
    }

    /**
     * Used by the SkullAndCrossbones positive button, leaving ungranted permissions as they are.
     */
    private void exitWithoutGranting() {
        completeRequest();
        finish();
    }

    private void openAppSettings() {
        // Results are delivered before the settings screen opens and this activity finishes.
        completeRequest();
        Uri uri = Uri.fromParts("package", getApplication().getPackageName(), null);
        PermissionUtils.openAppSettings(uri, this);
        finish();
    }

    /**
     * Collects one explanation per ungranted permission, in request order, skipping permissions
     * with neither a flags string nor group text.
     */
    private void showLearnMore() {
        Log.i(TAG, "startLearnMoreActivity");
        ArrayList<String> rationales = new ArrayList<>();
        ArrayList<LearnMoreActivity.RationaleIcon> rationalesIcons = new ArrayList<>(rationales.size());
        for (Permission p : mPermissionRequest.getPermissions()) {
            if (!p.isGranted()) {
                String rationale;
                if (p.getFlags() != 0) {
                    rationale = getString(p.getFlags());
                } else if (!TextUtils.isEmpty(p.getGroup())) {
                    rationale = p.getGroup();
                } else {
                    continue;
                }
                rationales.add(rationale);
                // The icon list stays parallel to the rationale list, so index i of each describes
                // the same permission.
                rationalesIcons.add(p.getLearnMore());
            }
        }
        final Intent learnMoreIntent = LearnMoreActivity.buildIntent(this, rationales, rationalesIcons);
        startActivity(learnMoreIntent, null);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // 0 is the code used by processPermissions, so only this activity's own system prompts are
        // handled here.
        if (requestCode == 0) {
            Log.i(TAG, "Received response for permission request: " + requestCode);

            // If request is cancelled, result arrays are empty.
            if (permissions.length == 0) {
                // Empty result arrays mean the system prompt was interrupted, so the request ends
                // with the permissions' current statuses.
                completeRequest();
                finish();
                return;
            }

            boolean hasAnyRequiredPermissions = false;
            boolean hasAnyRequiredDeniedPermissions = false;
            List<Permission> requiredPermissionsList = new ArrayList<>();
            // When every result is a grant, each named permission in the full request is marked
            // Granted, and the request ends at once.
            if (PermissionUtils.allGranted(grantResults)) {
                List<Permission> permissionList = mPermissionRequest.getPermissions();
                if (permissionList == null) {
                    Log.w(TAG, "Permission request has a null permissions list");
                } else {
                    for (String permissionName : permissions) {
                        Permission permission = PermissionUtils.findPermission(permissionList, permissionName);
                        permission.setStatus(Permission.PermissionStatus.Granted);
                    }
                }
                completeRequest();
                finish();
                return;
            }

            // The index advances for every name, including names skipped below, so grantResults[i]
            // always belongs to permissions[i].
            int grantResultsIndex = 0;
            for (String permissionName : permissions) {
                // Only pending permissions are looked up, because the status changes below apply
                // to permissions this activity is still handling.
                Permission permission = PermissionUtils.findPermission(mPendingPermissions, permissionName);
                if (permission == null) {
                    Log.w(TAG, "Ungranted permission not found for name: " + permissionName);
                    grantResultsIndex++;
                    continue;
                }

                if (grantResults[grantResultsIndex] == PackageManager.PERMISSION_GRANTED) {
                    // We have this permission so mark it as granted.
                    permission.setStatus(Permission.PermissionStatus.Granted);
                    mPendingPermissions.remove(permission);
                    // This flag makes later rationale dialogs use their denied wording and back
                    // button.
                    mPermissionDenied = true;
                } else {
                    // Permission has been denied.
                    if (permission.isRequired()) {
                        // Remember the denied required permission for the settings dialog
                        hasAnyRequiredPermissions = true;
                        requiredPermissionsList.add(permission);
                    }

                    // The permission can be asked again only if the system would still show a
                    // rationale and the app has not yet shown its own dialog for it.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.getName()) && !permission.isRequested()) {
                        // The permission can still be asked again
                        permission.setStatus(Permission.PermissionStatus.Denied);

                        // A Denied permission with explanation text stays pending, so the next
                        // processPermissions pass puts it in a rationale dialog.
                        if (permission.getFlags() == 0 && TextUtils.isEmpty(permission.getGroup())) {
                            // We're not notifying why this permission should be given, so remove
                            // it from the list of permissions to ask again.
                            mPendingPermissions.remove(permission);
                        }
                        mPermissionDenied = true;
                    } else {
                        // The permission can no longer be asked for.
                        permission.setStatus(Permission.PermissionStatus.Blocked);
                        // Blocked permissions leave the pending list, and processPermissions never
                        // puts them in the actionable group.
                        mPendingPermissions.remove(permission);

                        // Only a blocked required permission under isShowRationale can trigger the
                        // first, immediate settings dialog below.
                        if (permission.isRequired() && mPermissionRequest.isShowRationale()) {
                            hasAnyRequiredDeniedPermissions = true;
                        }
                    }
                }
                grantResultsIndex++;
            }

            // Example: a required permission denied with "don't ask again" under isShowRationale
            // and isShowSettingsButton shows the settings dialog even while other permissions are
            // still pending.
            if (hasAnyRequiredDeniedPermissions && mPermissionRequest.isShowSettingsButton()) {
                showPermissionDialog(PermissionDialog.Type.SkullAndCrossbones, requiredPermissionsList);
            } else if (mPendingPermissions.size() > 0) {
                // Continue with the permissions still pending.
                processPermissions(mPendingPermissions);
            } else if (hasAnyRequiredPermissions && mPermissionRequest.isShowRationale() && mPermissionRequest.isShowSettingsButton()) {
                // A required permission was denied, so bring up the skull and crossbones message
                showPermissionDialog(PermissionDialog.Type.SkullAndCrossbones, requiredPermissionsList);
            } else {
                // Reached when nothing is pending and no settings dialog is due, so the denied
                // statuses set above are delivered as the result.
                completeRequest();
                finish();
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Every case either ends the request and finishes, or cancels the dialog so onDialogCancelled
     * continues with the pending permissions.
     */
    @Override
    public void onDialogButtonClicked(DialogInterface dialog, int which, PermissionDialog permissionDialog) {
        PermissionDialog.Type dialogType = permissionDialog.getType();
        switch(which) {
            case DialogInterface.BUTTON_POSITIVE:
            {
                Log.d(TAG, "positive button pressed");

                if (dialogType == PermissionDialog.Type.Rationale){
                    onRationaleConfirmed(mDialogPermissions);
                } else if (dialogType == PermissionDialog.Type.SkullAndCrossbones) {
                    exitWithoutGranting();
                } else if (dialogType == PermissionDialog.Type.ProtectionOverride) {
                    // The stored verify-again flag is the inverse of the dialog's checkbox, so a
                    // ticked box skips the check next time; the early return skips the dialog
                    // cancel because applyProtectionResult has already shown the next dialog or
                    // finished.
                    applyProtectionResult(true, !permissionDialog.getDontAskAgain());
                    return;
                }
                break;
            }
            case DialogInterface.BUTTON_NEGATIVE:
            {
                Log.d(TAG,"negative button pressed");
                if (dialogType == PermissionDialog.Type.SkullAndCrossbones) {
                    openAppSettings();
                } else if (dialogType == PermissionDialog.Type.ProtectionOverride) {
                    // With allGranted false, applyProtectionResult always completes the request
                    // and finishes, so the isFinishing check below returns.
                    applyProtectionResult(false, !permissionDialog.getDontAskAgain());
                }
                break;
            }
            default:
            {
                Log.d(TAG, "unknown button pressed");
                break;
            }
        }
        // Every other button path ends by cancelling the dialog, unless it has already finished the
        // request: onDialogCancelled() would then process the pending permissions again.
        if (isFinishing()) {
            // Returning here also covers openAppSettings, exitWithoutGranting and a
            // required-permission rationale, which all finish the activity.
            return;
        }
        Log.d(TAG, "dialog.cancel()");
        dialog.cancel();
    }

    /**
     * Also reached when the user cancels the dialog directly, not only through dialog.cancel() in
     * onDialogButtonClicked.
     */
    @Override
    public void onDialogCancelled(DialogInterface dialog) {
        Log.d(TAG,"onCancel() happened from the Dialog");
        // Example: after an optional rationale's negative button, its permissions are still
        // pending and already marked requested, so this pass sends them to the system prompt.
        if (mPendingPermissions.size() > 0) {
            mDialogPermissions = null;
            dialog.dismiss();
            // mDialogPermissions was cleared just before, because the next dialog, if any, sets it
            // again in showPermissionDialog.
            processPermissions(mPendingPermissions);
        } else {
            Log.d(TAG, "finish() the activity");
            dialog.dismiss();
            completeRequest();
            finish();
        }
    }

    @Override
    public void onLearnMoreClicked() {
        showLearnMore();
    }

}
