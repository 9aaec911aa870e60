/*
 * A RelativeLayout that turns the Back key into a request to stop the Redactor service.
 */
package com.garrobex.redactor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

public class RedactorRelativeLayout extends RelativeLayout {
    public RedactorRelativeLayout(Context context) {
        this(context, null);
    }

    public RedactorRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RedactorRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, 0);
    }

    /**
     * Every event with the Back key code is consumed, down and up alike, so Back never reaches
     * child views or default handling; other keys pass through unchanged.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            RedactorIntents.stopService(getContext());
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
