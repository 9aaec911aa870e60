package com.garrobex.widget.viewCarousel;

import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.FrameLayout;

import java.util.Locale;

/**
 * Each item of a plain Adapter is wrapped in a padded FrameLayout for the ViewPager, with
 * positions reversed in RTL.
 */
class SlideAdapter extends PagerAdapter {

    int padding = 0;
    Adapter adapter = null;
    /**
     * This is null when ViewCarousel builds the adapter, since the pager does not exist yet.
     */
    ViewGroup pager = null;

    SlideAdapter(ViewCarousel carousel) {
        pager = carousel.getViewPager();
    }

    void setAdapter(Adapter ourAdapter) {
        adapter = ourAdapter;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if(adapter == null)
            return 0;
        return adapter.getCount();
    }

    @Override
    public boolean isViewFromObject(View view, Object key) {
        // The page key is the wrapping frame returned by instantiateItem.
        return key == view;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View slide;
        // With no items there is no page, and null is returned as the key.
        if(adapter == null || adapter.getCount() <= 0)
            return null;
        else if(TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
            // For example, with 5 items, pager position 0 shows adapter item 4.
            position = adapter.getCount()-position-1; // Backwards for RTL
        }
        // A view can have only one parent, so any frame still holding this adapter view is removed
        // first.
        if(pager != null)
            removeSlide(pager, position);
        View viewToAdd = (View)adapter.getItem(position);
        slide = wrapInFrame(viewToAdd);
        container.addView(slide);
        return slide;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object key) {
        if(key == null)
            return;
        // The key is the frame from instantiateItem. It is emptied first so the adapter view loses
        // its parent and can be wrapped again.
        ((ViewGroup) key).removeAllViews();
        container.removeView((View) key);
    }

    public void setSlidePadding(int padding) {
        this.padding = padding;
    }

    /**
     * Padding is read at wrap time, so later changes leave existing frames as they are.
     */
    protected View wrapInFrame(View viewToAdd) {
        FrameLayout frame = new FrameLayout(viewToAdd.getContext());
        frame.setPadding(padding, padding, padding, padding);
        frame.addView(viewToAdd);
        return frame;
    }

    /**
     * Determines if a slide contains a child which is related to the item
     * from the adapter at position. Removes relevant slide
     * @param container             viewgroup from which we are removing the slide
     * @param position              index of the adapter item we are searching for
     */
    private void removeSlide(ViewGroup container, int position) {
        // This assumes every child is a ViewGroup with at least one child. Only the first match is
        // removed.
        for (int i = 0; i < container.getChildCount(); i++) {
            ViewGroup slide = (ViewGroup) container.getChildAt(i);
            if (slide != null && slide.getChildAt(0).equals(adapter.getItem(position))) {
                // The frame is emptied first so the adapter view loses its parent and can be
                // wrapped again.
                slide.removeAllViews();
                container.removeView(slide);
                return;
            }
        }
    }
}
