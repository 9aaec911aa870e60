/*
 * Hosts the license nag screen that ConciergeManager supplies and, once that screen returns, asks
 * PrivacyService to start. onResume accepts only the conciergeNAGAction action and throws
 * IllegalStateException for any other non-null action. For NOT_PAID or TRIAL it launches the nag
 * intent for a result. Otherwise, or when no activity can handle that intent, it finishes.
 * onActivityResult then sends a start request tagged "bbci" and finishes.
 */
package com.garrobex.privacyfilter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.concierge.LicenseState;

/**
 * ConciergeHelperActivity gives BBCI a way to run a startActivityForResult if needed.
 */
public class ConciergeHelperActivity extends Activity {

  /**
   * Request code that links the nag launch in onResume to the result handled in onActivityResult.
   */
  private static final int ACTIVITY_START_CODE = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case ACTIVITY_START_CODE:
        // Only the request code is checked, so any result code, including a cancelled nag screen,
        // leads to a start request.
        PrivacyIntents.sendStartService(this, "bbci");
        finish();
        break;
      default:
        break;
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Get the Action from the Intent, and take the appropriate action.
    Intent intent = getIntent();

    if (null != intent) {
      String action = intent.getAction();

      if (null != action) {
        if (action.equals(getString(R.string.conciergeNAGAction))) {
          ConciergeManager manager = ConciergeManager.getInstance();

          LicenseState state = manager.getLicenseState(this, "com.garrobex.privacyfilter");

          switch (state) {
            case NOT_PAID:
            case TRIAL:
              Intent startIntent = manager.getNagIntent(this, "com.garrobex.privacyfilter", false);

              // resolveActivity keeps startActivityForResult from throwing
              // ActivityNotFoundException when nothing can handle the nag intent; in that case the
              // activity just closes.
              if ((null != startIntent) && (null != startIntent.resolveActivity(getPackageManager()))) {
                startActivityForResult(startIntent, ACTIVITY_START_CODE);
              } else {
                finish();
              }
              break;

            default:
              // Paid or initializing, nothing to show
              finish();
              break;
          }
        } else {
          throw new IllegalStateException("Invalid use of ConciergeHelperActivity");
        }
      }
    }
  }
}
