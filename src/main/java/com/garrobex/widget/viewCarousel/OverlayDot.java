/*
 * An image button carrying its dot index, which a click turns into a pager position; -1 until set.
 */
package com.garrobex.widget.viewCarousel;

import android.content.Context;
import android.widget.ImageButton;

class OverlayDot extends ImageButton {

    int dotIndex = -1;


    public OverlayDot(Context context) {
        super(context);
    }

    public void setDotIndex(int index) {
        dotIndex = index;
    }


    public int getDotIndex() {
        return dotIndex;
    }

}
