/*
 * Names the reasons HighlightOverlay passes to its listener when it closes.
 */
package com.garrobex.widget.callout;

public interface DismissCause {

    enum Reason {
        DISMISS_BUTTON,
        HIGHLIGHT_INTERACTION,
        PROGRAMMATIC
    }
}
