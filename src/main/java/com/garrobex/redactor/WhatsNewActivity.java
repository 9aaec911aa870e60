/*
 * Reuses the Shade's What's New screen with "rd_"-prefixed keys, such as "rd_show_feature_set_1",
 * and the Redactor's slides, so the two seen states stay independent.
 */
package com.garrobex.redactor;

import android.content.Context;

import com.garrobex.privacyfilter.R;

/**
 * What's New screen of Privacy Redactor: the Shade's screen with the "rd_" preferences and the
 * Redactor's slides.
 */
public class WhatsNewActivity extends com.garrobex.privacyfilter.WhatsNewActivity {

    private static final String PREFIX = "rd_";

    /**
     * Static methods are hidden, not overridden, so callers must name this class to check the rd_
     * keys.
     */
    public static boolean shouldShow(Context context) {
        return shouldShow(context, PREFIX);
    }

    public static void resetSeen(Context context) {
        setAll(context, PREFIX, true);
    }

    @Override
    protected String getPrefix() {
        return PREFIX;
    }

    @Override
    protected int[][] getSlides() {
        return new int[][] {
            {R.string.whats_new_redactor_title_1, R.string.whats_new_redactor_text_1},
            {R.string.whats_new_redactor_title_2, R.string.whats_new_redactor_text_2},
            {R.string.whats_new_redactor_title_3, R.string.whats_new_redactor_text_3},
            {R.string.whats_new_redactor_title_4, R.string.whats_new_redactor_text_4}};
    }
}
