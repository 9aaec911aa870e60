/*
 * Callback for cross-profile communication changes: state 1 means allowed, 2 means not allowed.
 */
package com.garrobex.profile;

public interface CommunicationObserver {
    public void onCommunicationChanged(int state, Object identity);
}
