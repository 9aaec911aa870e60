/*
 * A full-screen frame that shows at most one callout at a time, plus an optional highlight
 * overlay. showCallout dismisses any current callout, stores the builder, adds its callout as a
 * child and shows it, then registers a global layout listener and a key listener. A touch on the
 * layout or a key press dismisses the callout. The layout listener also dismisses it once it stops
 * being VISIBLE. When the callout reports a dismiss, the dismiss listener unregisters the layout
 * listener, clears the stored builder and removes the callout view.
 */
package com.garrobex.widget.callout;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class CalloutLayout extends FrameLayout implements View.OnKeyListener
{
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        // Children are measured with the incoming specs, but the layout itself always reports the
        // display size read at construction.
        setMeasuredDimension(screenWidth, screenHeight);
    }

    private CalloutBuilder visibleCallout           = null;
    private HighlightTarget visibleOverlay             = null;
    private LayoutListener layoutListener           = null;
    private DismissCalloutListener dismissListener  = new DismissCalloutListener();
    private int screenWidth, screenHeight;

    public CalloutLayout(Context context)
    {
        super(context);
        init(context);
    }

    private void init(Context context)
    {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        screenWidth = size.x;
        screenHeight = size.y;
        layoutListener = new LayoutListener();
        // FrameLayout skips drawing by default; this lets the layout draw itself.
        this.setWillNotDraw(false);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        int loc[] = new int[2];
        getLocationOnScreen(loc);
        if (visibleCallout != null)
        {
            // Passes the layout's top edge on screen as the callout offset. For example, a layout
            // starting at screen y 80 gives setOffsetY(80), which reaches the callout only if it
            // is already created.
            visibleCallout.setOffsetY(loc[1]);
        }
    }

    public void dismissCallout()
    {
        if (visibleCallout != null)
        {
            visibleCallout.dismiss();
        }
    }

    public void removeOverlay()
    {
        if (visibleOverlay != null)
        {
            HighlightOverlay overlay = visibleOverlay.getOverlay();
            if (overlay != null)
            {
                overlay.dismiss();
                // The overlay is dismissed before its view is removed, and the reference is
                // dropped even when it held no overlay view.
                removeView(overlay);
            }
            visibleOverlay = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Any touch on the layout dismisses the callout before normal touch handling runs.
        dismissCallout();
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        dismissCallout();
        clearFocus();
        // Returning false leaves the key unconsumed, so it still reaches other handlers after the
        // dismiss.
        return false;
    }

    public void showCallout(CalloutBuilder builder)
    {
        // Dismissing first keeps at most one callout on screen.
        dismissCallout();
        if (builder == null)
        {
            dismissCallout();
            return;
        }
        if (builder.getTitleText() == null || builder.getTitleText().length() == 0)
        {
            // By the time this throws, any previous callout has already been dismissed.
            throw new IllegalStateException("Callout text cannot be null or empty string.");
        }
        // The builder is stored before the callout is created and shown, since both listeners look
        // the callout up through visibleCallout.
        this.visibleCallout = builder;
        Callout callout = builder.createCallout(getContext());
        callout.addListener(dismissListener);
        addView(callout);
        callout.show();
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // Focus is needed for onKey to receive key events.
        if (!hasFocus())
        {
            setFocusable(true);
            requestFocus();
        }
        setOnKeyListener(this);
    }

    public CalloutBuilder getVisibleCallout()
    {
        return visibleCallout;
    }

    public HighlightTarget getVisibleOverlay()
    {
        return visibleOverlay;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Registers the layout listener again after re-attaching while a callout is still held.
        // A callout shown before attaching already brought its registration along, so that one is
        // dropped first.
        if (visibleCallout != null)
        {
            getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // The callout and the overlay are cleared before the view leaves the window.
        dismissCallout();
        removeOverlay();
        super.onDetachedFromWindow();
    }

    private class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        @Override
        public void onGlobalLayout()
        {
            if (visibleCallout != null)
            {
                Callout callout = visibleCallout.createCallout(getContext());
                // On INVISIBLE or GONE, this listener unregisters itself and dismisses the
                // callout.
                if (callout.getVisibility() != VISIBLE)
                {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    dismissCallout();
                }
            }
        }
    }

    private class DismissCalloutListener implements DismissListener
    {
        @Override
        public void onDismiss()
        {
            // This fetches the builder's cached instance rather than a new one, as long as the
            // builder still holds it.
            Callout callout = visibleCallout.createCallout(getContext());
            getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            visibleCallout = null;
            removeView(callout);
            callout.removeListener(dismissListener);
        }
    }
}
