/*
 * Relays each pager event to two lists held by the carousel, first the plain pager listeners and
 * then the carousel listeners. In right-to-left locales the page index is swapped for the
 * carousel's mirrored current page. After each scroll state change the overlay is refreshed, so
 * its buttons and dots follow the pager.
 */
package com.garrobex.widget.viewCarousel;

import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

class PageChangeForwarder implements ViewPager.OnPageChangeListener {

    private ViewCarousel carousel;

    public PageChangeForwarder(ViewCarousel carousel){
        this.carousel = carousel;
    }

    @Override
    public void onPageScrolled(int index, float offset, int offsetPixels) {
        // The pager's raw index counts from the left, where the last page sits in right-to-left
        // locales, so the carousel's mirrored current page is sent instead. This names the current
        // page, not the leftmost page on screen.
        if(TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
            index = carousel.getCurrentPage();
        }
        for(ViewPager.OnPageChangeListener listener: carousel.getOnPageChangeListeners()){
            listener.onPageScrolled(index, offset, offsetPixels);
        }
        for(ViewCarousel.PageListener listener: carousel.getCarouselListeners()){
            listener.onPageScrolled(index, offset, offsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if(TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
            position = carousel.getCurrentPage();
        }
        for(ViewPager.OnPageChangeListener listener: carousel.getOnPageChangeListeners()){
            listener.onPageSelected(position);
        }
        for(ViewCarousel.PageListener listener: carousel.getCarouselListeners()){
            listener.onPageSelected(position);
        }
    }


    @Override
    public void onPageScrollStateChanged(int state) {
        for(ViewPager.OnPageChangeListener listener: carousel.getOnPageChangeListeners()){
            listener.onPageScrollStateChanged(state);
        }
        for(ViewCarousel.PageListener listener: carousel.getCarouselListeners()){
            listener.onPageScrollStateChanged(state);
        }
        carousel.refreshOverlay();
    }
}
