/*
 * Runs a two-stage permission flow: a retained fragment is registered with ConciergeManager for
 * the essential permission result, and when that result grants everything it may go on to request
 * the app permissions carried in the launching Intent through PermissionManager. Every outcome
 * ends in finishWithResult, which starts the EXTRA_CALLBACK_ACTIVITY Intent only on the dismissed
 * path and always finishes. The fragment looks up its activity anew in each callback, so it keeps
 * working across recreation.
 */
package com.garrobex.concierge;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.garrobex.runtimepermissions.Permission;
import com.garrobex.runtimepermissions.PermissionListener;
import com.garrobex.runtimepermissions.PermissionManager;
import com.garrobex.runtimepermissions.PermissionRequest;

import java.util.ArrayList;

/**
 * Shows dialog to grant essential and app permissions to the specific application.
 *
 * If the intent's "EXTRA_CALLBACK_ACTIVITY" extra is set, this activity launches that Intent
 * before finishing once permissions are granted.
 * If permissions are not granted, the activity finishes without launching the Intent.
 *
 * @hide
 */
public final class ConciergePermissionRequestActivity extends Activity {

  /**
   * Same fragment instance across configuration changes, found again by its tag in onCreate.
   */
  private PermissionListenerFragment permissionListener;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Touches outside the window do not finish the activity.
    setFinishOnTouchOutside(false);

    // The listener lives in a retained fragment so it survives configuration changes.
    final FragmentManager fragmentManager = getFragmentManager();
    permissionListener =
        (PermissionListenerFragment) fragmentManager.findFragmentByTag("permission_listener");
    // Only the first creation adds the fragment; after recreation the retained instance is found
    // by tag and reused.
    if (permissionListener == null) {
      permissionListener = new PermissionListenerFragment();
      fragmentManager.beginTransaction().add(permissionListener, "permission_listener").commit();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Register the listener again each time the activity resumes.
    ConciergeManager.getInstance().addListener(this.getApplicationContext(), permissionListener);
  }

  private void finishWithResult(boolean requestDismissed) {
    if (requestDismissed) {
      Log.i("PermReqBaseActivity", "Permissions are granted, launching the caller activity.");
      // Launched only when the caller supplied one; without it the activity just finishes.
      Intent callbackIntent = getIntent().getParcelableExtra("EXTRA_CALLBACK_ACTIVITY");
      if (callbackIntent != null) {
        startActivity(callbackIntent);
      }
    } else {
      Log.w("PermReqBaseActivity", "Permissions are not granted, finish.");
    }
    finish();
  }

  public static class PermissionListenerFragment
      extends Fragment
      implements PermissionResultListener, PermissionListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Resilient against configuration changes
      setRetainInstance(true);
    }

    // Implementation of PermissionResultListener
    @Override
    public void onPermissionResult(PermissionResult permissionResult) {
      Activity currentActivity = getActivity();
      if (currentActivity != null && !currentActivity.isFinishing()) {
        final Intent intent = currentActivity.getIntent();

        // The app-permission stage runs unless EXTRA_BBCI_ONLY is set, and
        // EXTRA_SHOW_UPGRADE_RATIONALE forces it even then; otherwise it finishes as dismissed,
        // which launches the callback.
        if (permissionResult.isAllGranted()) {
          if (!intent.getBooleanExtra("EXTRA_BBCI_ONLY", false)
              || intent.getBooleanExtra("EXTRA_SHOW_UPGRADE_RATIONALE", false)) {
            Log.i(
                "PermReqBaseActivity",
                "BBCI essential permissions are granted. Continue to request app permissions");
            requestAppPermissions();
          } else {
            Log.i("PermReqBaseActivity", "BBCI essential permissions are granted.");
            onRequestDismissed(null);
          }
        } else {
          Log.w("PermReqBaseActivity", "BBCI essential permissions are not granted.");
          // Passing nulls reuses onPermissionsGranted, which finishes without launching the
          // callback Intent.
          onPermissionsGranted(null, null);
        }
      } else {
        // The activity is gone or finishing, so the result is dropped.
        Log.w("PermReqBaseActivity", "Activity is not valid");
      }
    }

    // Implementation of PermissionListener
    @Override
    public void onRequestDismissed(PermissionRequest originatedRequest) {
      // getActivity is null while the retained fragment is detached, and the callback is then
      // dropped.
      ConciergePermissionRequestActivity activity =
          (ConciergePermissionRequestActivity) getActivity();
      if (activity != null) {
        activity.finishWithResult(true);
      }
    }

    @Override
    public void onPermissionsGranted(PermissionRequest originatedRequest, Permission[] permissions) {
      ConciergePermissionRequestActivity activity =
          (ConciergePermissionRequestActivity) getActivity();
      if (activity != null) {
        activity.finishWithResult(false);
      }
    }

    @Override
    public void onPermissionsDenied(PermissionRequest originatedRequest, Permission[] permissions) {
      ConciergePermissionRequestActivity activity =
          (ConciergePermissionRequestActivity) getActivity();
      if (activity != null) {
        activity.finishWithResult(false);
      }
    }

    /** Request the application permissions passed in the intent, showing the rationale UI */
    private void requestAppPermissions() {
      // Only reached from onPermissionResult after it checked that the activity exists and is not
      // finishing.
      ConciergePermissionRequestActivity activity =
          (ConciergePermissionRequestActivity) getActivity();
      final ArrayList<Permission> permissions =
          activity
              .getIntent()
              .getParcelableArrayListExtra("EXTRA_PERMISSION_LIST");

      final boolean showUpgradeRationale = activity.getIntent().getBooleanExtra(
          "EXTRA_SHOW_UPGRADE_RATIONALE",
          false);

      // The fragment itself is the request's PermissionListener, so the outcome returns through
      // onRequestDismissed, onPermissionsGranted or onPermissionsDenied;
      // EXTRA_SHOW_UPGRADE_RATIONALE is passed through to setDismissOnTouch.
      PermissionManager.requestPermissions(
          new PermissionRequest.Builder(activity, permissions, this)
              .setShowRationale(true)
              .setDismissOnTouch(showUpgradeRationale)
              .build());
    }
  }
}
