/*
 * Starts whichever screen matches the incoming settings action, then closes. The action is
 * compared in order with five string resources to open the purchase flow, the suggested-apps
 * screen of another package, or a web page for shade help, redactor help or the EULA. The first
 * match wins; a null or unknown action starts nothing.
 */
package com.garrobex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.garrobex.privacyfilter.R;

/**
 * Activity that handles the settings actions (purchase, suggested apps, help pages and EULA)
 * by launching the matching intent and then finishing.
 */
public class SettingsIntentActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {

                    if (action.equals(getString(R.string.settingIntentSubscribeAction))) {

                        // Passes false for the new-task flag because this activity context can
                        // start the purchase screen in its own task.
                        Utilities.openPurchase(SettingsIntentActivity.this, false);

                    } else if (action.equals(getString(R.string.settingIntentSuggestedAppsAction))) {

                        // Show suggested apps
                        Intent suggestedAppsIntent = new Intent("com.garrobex.intent.action.SHOW_AVAILABLE_APPS");
                        // setPackage limits the intent to that one package; if it is not
                        // installed, resolveActivity returns null and only an error is logged
                        // instead of throwing ActivityNotFoundException.
                        suggestedAppsIntent.setPackage("com.garrobex.infrastructure");
                        suggestedAppsIntent.putExtra("com.garrobex.extra.PACKAGE_NAME", "com.garrobex.privacyfilter");
                        if (suggestedAppsIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(suggestedAppsIntent);
                        } else {
                            Log.e("SettingsIntentActivity", "No suggested apps intent available");
                        }

                    } else if (action.equals(getString(R.string.settingIntentHelpShadeAction))) {

                        Intent helpIntent = new Intent(Intent.ACTION_VIEW);
                        helpIntent.setData(Uri.parse(getString(R.string.helpUrlShade)));
                        // Checking resolveActivity first avoids ActivityNotFoundException when
                        // nothing can open the URL; in that case nothing is started and nothing is
                        // logged.
                        if (helpIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(helpIntent);
                        }

                    } else if (action.equals(getString(R.string.settingIntentHelpRedactorAction))) {

                        Intent helpIntent = new Intent(Intent.ACTION_VIEW);
                        helpIntent.setData(Uri.parse(getString(R.string.helpUrlRedactor)));
                        if (helpIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(helpIntent);
                        }

                    } else if (action.equals(getString(R.string.settingIntentEulaAction))) {

                        Intent eulaIntent = new Intent(Intent.ACTION_VIEW);
                        eulaIntent.setData(Uri.parse(getString(R.string.eulaUrl)));
                        if (eulaIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(eulaIntent);
                        }
                    }
                }
            }
        } finally {
            // finish in finally closes the activity even if starting a screen throws.
            finish();
        }
    }

}
