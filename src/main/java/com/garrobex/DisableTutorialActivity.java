/*
 * Marks both tutorials as finished, but only when started with the action named by the
 * disableTutorialAction string resource. It writes each tutorial's completed stage into default
 * shared preferences and sets all eight feature-set flags to false, then finishes whether or not
 * anything was written.
 */
package com.garrobex;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.garrobex.privacyfilter.PrivacyService;
import com.garrobex.privacyfilter.R;
import com.garrobex.redactor.RedactorService;

/**
 * Activity that, when started with the disable tutorial action, marks the tutorials of both
 * feature sets as complete and hides their feature set dialogs. It closes immediately after.
 */
public class DisableTutorialActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (action != null && action.equals(getString(R.string.disableTutorialAction))) {
                    // All ten values go through this one editor, so the single apply call below
                    // saves them together. Tutorial stages are stored as enum ordinals, so
                    // reordering those enums changes what saved values mean.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

                    // complete Privacy Shade's tutorial
                    editor.putInt("pref_tutorial_state", PrivacyService.TutorialState.TUTORIAL_COMPLETE_V2.ordinal());
                    editor.putBoolean("show_feature_set_1", false);
                    editor.putBoolean("show_feature_set_2", false);
                    editor.putBoolean("show_feature_set_3", false);
                    editor.putBoolean("show_feature_set_4", false);

                    // complete Privacy Redactor's tutorial
                    editor.putInt("pref_redactor_tutorial_state", RedactorService.TutorialStage.TUTORIAL_COMPLETE_V1.ordinal());
                    editor.putBoolean("rd_show_feature_set_1", false);
                    editor.putBoolean("rd_show_feature_set_2", false);
                    editor.putBoolean("rd_show_feature_set_3", false);
                    editor.putBoolean("rd_show_feature_set_4", false);

                    // apply saves in the background; the activity does not wait for it before
                    // finishing.
                    editor.apply();
                }
            }
        } finally {
            // Running finish in finally closes the activity for a null intent, a null or different
            // action, or an exception while writing.
            finish();
        }
    }
}
