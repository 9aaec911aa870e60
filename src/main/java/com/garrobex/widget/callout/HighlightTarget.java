/*
 * Holds the overlay that getOverlay returns and lists the shapes a highlight can take.
 */
package com.garrobex.widget.callout;

public class HighlightTarget {

    private HighlightOverlay overlay;

    enum Shape {
        CIRCLE,
        RECTANGLE
    }

    HighlightOverlay getOverlay() {
        return overlay;
    }

}
