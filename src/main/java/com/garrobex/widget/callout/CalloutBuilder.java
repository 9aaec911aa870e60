/*
 * Holds the settings for one Callout and creates it lazily, anchored either to a view or to a
 * non-negative screen point. createCallout builds the callout once, applies the stored offset,
 * arrow and touch-dismiss settings, and returns that same instance on later calls. Each setter
 * stores its value and also pushes it to the instance if one exists. dismiss dismisses the callout
 * and drops it, so the next createCallout builds a fresh one from the stored settings.
 */
package com.garrobex.widget.callout;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

public class CalloutBuilder
{

    private View                          anchorView            = null;
    private Callout                       callout               = null;
    private CharSequence                  titleText             = "";
    private int                           offsetY               = 0;
    /**
     * The same list is handed to every Callout this builder creates.
     */
    private ArrayList<DismissListener>    listeners             = null;
    private boolean                       arrowVisible;
    private boolean                       closeable;
    /**
     * These stay 0 for the view-anchored constructor and are only used when anchorView is null.
     */
    private int                           anchorX, anchorY;
    
    /**
     * Shared by all constructors. The arrow is visible and the callout closeable by default.
     */
    private void init()
    {
        listeners = new ArrayList<DismissListener>();
        arrowVisible = true;
        closeable = true;
    }
    
    @SuppressWarnings("unused")
    private CalloutBuilder()
    {
        init();
    }
    
    public CalloutBuilder(View v, CharSequence titleText)
    {
        init();
        this.anchorView = v;
        this.titleText = titleText;
    }
    
    public CalloutBuilder(int x, int y, CharSequence titleText)
    {
        init();
        validateAnchor(x, y);
        this.anchorX = x;
        this.anchorY = y;
        this.titleText = titleText;
    }
    
    private static void validateAnchor(int x, int y)
    {
        if (x < 0)
        {
            // x is checked first, so for -1,-1 the message names X.
            throw new IllegalArgumentException("X value is negative! X: " + x);
        }
        else if (y < 0)
        {
            throw new IllegalArgumentException("Y value is negative! Y: " + y);
        }
    }
    
    public void dismiss()
    {
        if (callout != null)
        {
            callout.dismiss();
            // Clearing the reference makes a later createCallout build a new Callout instead of
            // returning the dismissed one.
            callout = null;
        }
    }
    
    public CharSequence getTitleText()
    {
        return titleText;
    }
    
    void setOffsetY(int y)
    {
        offsetY = y;
        if (callout != null)
        {
            callout.setOffsetY(offsetY);
        }
    }
    
    public void setArrowVisible(boolean visible)
    {
        arrowVisible = visible;
        if (callout != null)
        {
            callout.setArrowVisible(arrowVisible);
        }
    }
    
    /**
     * A callout that is not closeable stays when it is touched.
     */
    public void setCloseable(boolean closeable)
    {
        this.closeable = closeable;
        if (callout != null)
        {
            callout.setDismissOnTouch(closeable);
        }
    }
    
    Callout createCallout(Context context)
    {
        // The context is only used on the first call; once a callout is cached, the argument is
        // ignored. CalloutLayout relies on this to fetch the current callout.
        if (callout == null)
        {
            if (anchorView != null)
            {
                callout = new Callout(context, anchorView, titleText, listeners);
            }
            else
            {
                callout = new Callout(context, anchorX, anchorY, titleText, listeners);
            }
            // Applying the stored values here carries settings made before creation into the new
            // callout.
            callout.setOffsetY(offsetY);
            callout.setArrowVisible(arrowVisible);
            callout.setDismissOnTouch(closeable);
        }
        return callout;
    }
}
