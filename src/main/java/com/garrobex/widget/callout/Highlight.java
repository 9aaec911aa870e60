/*
 * Adds screen-position caching and point hit testing to AnimatedShapeView.
 */
package com.garrobex.widget.callout;

import android.content.Context;
import android.graphics.Point;

/**
 * One highlighted target of a HighlightOverlay: an animated shape that knows where it is on screen.
 */
class Highlight extends AnimatedShapeView
{
    
    private final Point screenLocation = new Point();
    
    Highlight(Context context)
    {
        super(context);
    }
    
    /**
     * Caches the view's current position on screen; call it after layout, since getScreenLocation
     * returns the cached Point rather than a fresh one.
     */
    void updateLocation()
    {
        int[] location = new int[2];
        getLocationOnScreen(location);
        screenLocation.set(location[0], location[1]);
    }
    
    Point getScreenLocation()
    {
        return screenLocation;
    }
    
    boolean contains(int x, int y)
    {
        return hitTest(x, y);
    }
}
