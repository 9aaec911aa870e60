package com.garrobex.widget.callout;

/**
 * Used to notify when a {@link Callout} has been dismissed.
 */
public interface DismissListener {
    /**
     * Called after dismissal is complete.
     */
    void onDismiss();
}
