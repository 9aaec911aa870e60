/*
 * Turns clicks on the overlay into carousel actions, matched by view id: the arrows step one page
 * with animation, ok and skip report actions 1 and 2 to the carousel's listeners, and a dot
 * scrolls to its stored index.
 */
package com.garrobex.widget.viewCarousel;

import android.view.View;

class OverlayClickListener implements View.OnClickListener{

    private ViewCarousel carousel;

    public OverlayClickListener(ViewCarousel carousel){
        this.carousel = carousel;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.slidesOverlayButtonNext) {
            carousel.showNext();
        } else if (v.getId() == R.id.slidesOverlayButtonPrevious) {
            carousel.showPrevious();
        } else if(v.getId() == R.id.slidesOverlayButtonOkGotIt) {

                carousel.notifyOverlayAction(1); // okay got it
        } else if(v.getId() == R.id.slidesOverlayButtonSkip) {
            carousel.notifyOverlayAction(2); // skip
        } else if (v.getClass() == OverlayDot.class) {
            carousel.scrollToPage(((OverlayDot) v).getDotIndex(), true);
        }

    }
}
