/*
 * Supplies the Redactor hooks of BaseToggleActivity: the enabled state comes from
 * RedactorService.isFilterOn, toggle sends the start intent, applyCurrentState sends the stop
 * intent, and the permission step is WhatsNewActivity when it should show.
 */
package com.garrobex.redactor;

import com.garrobex.BaseToggleActivity;

/**
 * An activity to invoke and toggle background service on/off.
 */
public class RDToggleActivity extends BaseToggleActivity {
    @Override
    protected boolean isEnabled() {
        return RedactorService.isFilterOn();
    }

    @Override
    protected void toggle() {
        RedactorIntents.startService(this);
    }

    @Override
    protected void applyCurrentState() {
        RedactorIntents.stopService(this);
    }

    @Override
    protected boolean needsPermission() {
        return WhatsNewActivity.shouldShow(this);
    }

    @Override
    protected Class<?> getPermissionActivity() {
        return WhatsNewActivity.class;
    }
}
