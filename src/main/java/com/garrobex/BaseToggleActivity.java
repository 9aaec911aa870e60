package com.garrobex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garrobex.concierge.ArtifactCoordinate;
import com.garrobex.concierge.DependencyCheck;

/**
 * An Activity to handle toggling features from setting notification or other similar menu items.
 */
public abstract class BaseToggleActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // If the intent contains a 'close' extra, or the service is already in the requested state, finish the activity immediately
        if (getIntent().getBooleanExtra("close", false) || isEnabled()) {
            // Reapplying the current state, rather than toggling, lets a close request or a
            // repeated tap leave the service as it is.
            applyCurrentState();
            finishAndRemoveTask();
            return;
        }

        // The dependency check runs only when a toggle is actually needed; every outcome below
        // ends the activity, one of them after a delay.
        new DependencyCheck(this, "ToggleActivity", null)
        {
            @Override
            public void onConfirm(String packageName)
            {
                super.onConfirm(packageName);

                // Finish and remove the task after a short delay
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        finishAndRemoveTask();
                    }
                }, 250);
            }

            @Override
            protected void onCheckFailed()
            {
                finishAndRemoveTask();
            }

            @Override
            protected void onAllAvailable()
            {
                // When a permission activity is started, no toggle happens here; onActivityResult
                // only closes the activity.
                if (needsPermission()) {
                    Intent intent = new Intent(BaseToggleActivity.this, getPermissionActivity());
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    // Request code 0 must match the check in onActivityResult.
                    startActivityForResult(intent, 0);
                } else {
                    // It could happen that toggle happened in parallel (the user could press button twice, etc.),
                    // So check again, that's being toggled from intended state.
                    // And if not - don't toggle, apply opposite state.
                    if (isEnabled()) {
                        applyCurrentState();
                    } else {
                        toggle();
                    }
                    // Ends the activity whether it toggled or reapplied the state.
                    finishAndRemoveTask();
                }
            }

            @Override
            protected boolean isArtifactAvailable(ArtifactCoordinate coordinate)
            {
                Log.e("ToggleActivity", "Hard Dependency Failed: " + coordinate.toString());
                finishAndRemoveTask();
                // Every queried artifact is reported as unavailable, and the activity is already
                // closing.
                return false;
            }
        }.check();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 0) {
            // Without the right to display over other apps only finish; otherwise finish and remove the task
            if (!Utilities.canDrawOverlays(this)) {
                finish();
            } else {
                finishAndRemoveTask();
            }
        }

        // super is called for every request code, including ones other than 0.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns whether the service that this activity is controlling is already in the requested state
     *
     * @return True if the service is already enabled
     */
    protected abstract boolean isEnabled();

    /**
     * Toggle the state of the service to the opposite state of the currently requested state
     */
    protected abstract void toggle();

    /**
     * Notify the service that it should apply the currently requested state
     */
    protected abstract void applyCurrentState();

    /**
     * Return true if the UI must launch a permission activity
     *
     * @return true If the UI must launch a permission activity
     */
    protected abstract boolean needsPermission();

    /**
     * Get the permission activity. This should only be called if {@see BaseToggleActivity#needsPermission} returns true.
     *
     * @return The permission activity class
     */
    protected abstract Class<?> getPermissionActivity();
}
