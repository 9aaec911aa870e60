package com.garrobex.widget.viewCarousel;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * View Carousel View Widget
 */
public class ViewCarousel extends RelativeLayout {

    private ViewPager viewPager;
    private SlideAdapter slideAdapter;
    /**
     * overlap and margin together set the slide padding as overlap / 2 + margin. For example,
     * overlap 40 with margin 10 gives 30 px on every side of each slide, and the pager margin
     * becomes -40.
     */
    private int overlap = 0;
    private int offscreenPageLimit = 3;
    private ViewCarouselOverlay overlay;
    private OverlayClickListener overlayClickListener;
    private PageChangeForwarder pageChangeListener;
    private GestureDetector gestureDetector;
    private SwipeListener swipeListener;
    /**
     * This list gets the same forwarded callbacks as carouselListeners. Both lists are returned
     * live to PageChangeForwarder.
     */
    private List<ViewPager.OnPageChangeListener> pageChangeListeners;
    private int margin = 0;
    private List<PageListener> carouselListeners;

    /**
     * You must implement the PageListener interface in order to listen for ViewCarousel Events.
     */
    public interface PageListener {

        /**
         * This method will be invoked when a new page becomes selected.
         *
         * @param position     Position selected, normalized for RTL.
         */
        void onPageSelected(int position);

        /**
         * This method will be invoked when the current page is scrolled, either as part
         * of a programmatically initiated smooth scroll or a user initiated touch scroll.
         *
         * @param position             Position index of the first page currently being displayed.
         *                             Page position+1 will be visible if positionOffset is nonzero.
         * @param positionOffset       Value from [0, 1) indicating the offset from the page at position.
         * @param positionOffsetPixels Value in pixels indicating the offset from position.
         */
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        /**
         * Called when the scroll state changes. Useful for discovering when the user
         * begins dragging, when the pager is automatically settling to the current page,
         * or when it is fully stopped/idle.
         *
         * @param state The new scroll state.
         * @see android.support.v4.view.ViewPager#SCROLL_STATE_IDLE
         * @see android.support.v4.view.ViewPager#SCROLL_STATE_DRAGGING
         * @see android.support.v4.view.ViewPager#SCROLL_STATE_SETTLING
         */
        void onPageScrollStateChanged(int state);

        /**
         * This method is invoked when an overlay action is performed (such as okay got it or skip).
         *
         * @param action the action associated with the button.
         */
        void onOverlayAction(int action);
    }

    public ViewCarousel(Context context) {
        super(context);
        init(context);
    }

    public ViewCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewCarousel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ViewCarousel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * The parent state is wrapped in a Bundle together with the raw pager item. In RTL that item
     * is the reversed index, not the value getCurrentPage returns.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable existingState = super.onSaveInstanceState();
        Bundle bundle = new Bundle();
        bundle.putParcelable("VIEW_CAROUSEL_SUPER", existingState);
        bundle.putInt("VIEW_CAROUSEL_INDEX", viewPager.getCurrentItem());
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only an exact Bundle is treated as this class's state. Any other Parcelable, including a
        // Bundle subclass, goes straight to the parent.
        if (state.getClass() != Bundle.class) {
            super.onRestoreInstanceState(state);
        } else {
            Bundle bundle = (Bundle) state;
            super.onRestoreInstanceState(bundle.getParcelable("VIEW_CAROUSEL_SUPER"));
            // If the key is absent, the index falls back to 0.
            viewPager.setCurrentItem(bundle.getInt("VIEW_CAROUSEL_INDEX", 0));
            refreshOverlay(); // Make sure the overlay is "reset" to the resumed page after a resume;
        }
    }

    /**
     * Sets the adapter to produce the views to be hosted in the view pager
     * @param adapter the adapter to be associated with the view pager
     */
    public void setAdapter(Adapter adapter) {
        // The inner adapter is set before the pager gets the SlideAdapter, so the pager's first
        // getCount already sees the new item count.
        slideAdapter.setAdapter(adapter);
        viewPager.setAdapter(slideAdapter);
        // In RTL, setPage(0) maps to pager item count - 1, which shows adapter item 0 because
        // SlideAdapter reverses positions. With 5 pages it selects pager item 4.
        if(TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
            setPage(0); // so first screen on intro is far left for RTL.
        }
        // The overlay receives the raw pager index, and updateButtons does its own RTL mirroring.
        overlay.updateButtons(viewPager.getCurrentItem(), slideAdapter.getCount());
    }

    /**
     * Interanl method for initializing the carousel
     * @param context the context to be used to create the carousel view widget
     */
    private void init(Context context) {

        // The adapter is built before the pager is inflated, so getViewPager() returns null here
        // and the adapter keeps no pager reference.
        slideAdapter = new SlideAdapter(this);

        // Field initializers have already run, so this is 0 / 2 + 0 = 0 until setOverlap or
        // setMargin changes it.
        slideAdapter.setSlidePadding(overlap / 2 + margin);

        // viewPager is still null here, so the layout is inflated with no parent and then added to
        // this view.
        addView(((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.view_carousel_layout, viewPager));

        // The pager and overlay are looked up only after addView, because findViewById searches
        // only attached children.
        viewPager = (ViewPager) findViewById(R.id.slides_pager);
        pageChangeListener = new PageChangeForwarder(this);
        viewPager.setOnPageChangeListener(pageChangeListener);
        viewPager.setOffscreenPageLimit(offscreenPageLimit);
        // A negative page margin pulls neighbouring pages in by the overlap so their edges show.
        viewPager.setPageMargin(overlap * -1);


        overlayClickListener = new OverlayClickListener(this);

        overlay = (ViewCarouselOverlay) findViewById(R.id.slides_overlay);
        setOverlayPadding(getResources().getDimensionPixelSize(R.dimen.view_carousel_overlay_padding));
        overlay.setListener(overlayClickListener);
        // With only DOT_NAVIGATION set, next and previous become invisible and skip is kept hidden
        // by updateButtons.
        overlay.setDisplayOptions(ViewCarouselOverlay.DOT_NAVIGATION);

        swipeListener = new SwipeListener();
        gestureDetector = new GestureDetector(getContext(), swipeListener);
        pageChangeListeners = new ArrayList<ViewPager.OnPageChangeListener>();

        carouselListeners = new ArrayList<PageListener>();
    }


    /**
     * Call to animate the tranisition to the next page in the carousel.
     * Wraps for RTL.
     */
    void showNext() {
        // In RTL, pages run backwards in the pager, so going forward means a lower pager index.
        // ViewPager clamps indices past either end, so at the last page nothing moves.
        if( TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
        } else
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
    }

    /**
     * Call to animate the tranisition to the previous page in the carousel.
     * Wraps for RTL.
     */
    void showPrevious() {
        // This mirrors showNext: in RTL, going back means a higher pager index.
        if( TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
        } else
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
    }

    /**
     * Moves to a -particular slide in the carousel
     * Changes current slide and redraws immediately
     * Wraps for RTL.
     * @param page the page to navigate to
     */
    public void setPage(int page){
        scrollToPage(page, false);
    }

    /**
     * Internal method for navigating to a page with option to animate the transition or not.
     * Wraps for RTL.
     * @param page              page to navigate to. Index starts at 0
     * @param withAnimation     animate the transition
     */
    void scrollToPage(int page, boolean withAnimation) {
        // Dot clicks pass withAnimation = true with a dot index that is already a pager index, so
        // only non-animated calls reverse for RTL. For example, in RTL with 5 pages, page 1
        // becomes item 3, -1 becomes item 4 and 7 becomes item 0. Every branch passes
        // withAnimation on, so setPage jumps at once.
        if( TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR
                || withAnimation) {
            if (page < 0) {
                viewPager.setCurrentItem(0, withAnimation);
            } else if (page >= slideAdapter.getCount()) {
                viewPager.setCurrentItem(slideAdapter.getCount() - 1, withAnimation);
            } else {
                viewPager.setCurrentItem(page, withAnimation);
            }
        } else {
            if (page < 0) {
                viewPager.setCurrentItem(slideAdapter.getCount()-1, withAnimation);
            } else if (page >= slideAdapter.getCount()) {
                viewPager.setCurrentItem(0, withAnimation);
            } else {
                viewPager.setCurrentItem(slideAdapter.getCount()-page-1, withAnimation);
            }
        }
    }

    /**
     * Method for notifying listeners that an overlay action was invoked (such as okay got it or skip)
     * @param action the action associated with the button that was clicked on
     */
    public void notifyOverlayAction(int action){
        // Listeners are called in the order they were added, and one added twice is called twice.
        for(PageListener listener: carouselListeners) {
            listener.onOverlayAction(action);
        }
    }

    /**
     * Returns the number of pages in the carousel
     * @return the number of pages
     */
    public int getPageCount() {
        return slideAdapter.getCount();
    }

    /**
     * Returns the current page of the carousel.  Normalized for RTL
     * @return current page */
    public int getCurrentPage() {
        // This maps the pager index back to the logical page. In RTL with 5 pages, pager item 4 is
        // page 0. In RTL with no pages the result is -1.
        if(TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR) {
            return viewPager.getCurrentItem();
        } else
            return slideAdapter.getCount()-viewPager.getCurrentItem()-1;
    }

    /**
     * This runs after every scroll state change and after a restore, so the buttons and dots
     * follow the pager's raw index.
     */
    void refreshOverlay() {
        overlay.updateButtons(viewPager.getCurrentItem(), slideAdapter.getCount()); // Make sure the overlay is "reset" to the resumed page after a resume;
    }

    /**
     * Get the ViewPager from with each page is created
     * @return the ViewPager
     */
    ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Sets the desired overlap (in pixels) between pages of the carousel. Passing a negative value
     * will not allow for exposing adjacent slides.  The margin value will be applied in RTL or LTR.
     * @param overlap the desired amount of overlap between pages of the carousel
     */
    public void setOverlap(int overlap) {
        // A negative overlap is stored as 0. For example, overlap 30 with margin 8 gives page
        // margin -30 and slide padding 15 + 8 = 23. Slides already wrapped keep their old padding.
        if (overlap < 0) {
            overlap = 0;
        }
        this.overlap = overlap;
        viewPager.setPageMargin(this.overlap * -1);
        if (this.slideAdapter != null) {
            this.slideAdapter.setSlidePadding(this.overlap / 2+this.margin);
        }
    }

    /**
     * The desired margin (in pixels) between the edge of the display and the edge of the slides.
     * @param margin  empty margin
     */
    public void setMargin(int margin) {
        if (margin < 0)  // all slides are zero margin
            this.margin = 0;
        else
            this.margin = margin;

        // The current overlap is reapplied so the slide padding picks up the new margin.
        setOverlap(this.overlap);
    }

    public int getMargin() {
        return this.margin;
    }

    /**
     * Sets the options for displaying the guide, okay got it, skip, and next buttons.
     *
     * @param displayOptions  pass in an integer for whichever buttons you want to display from ViewCarouselOverlays
     */
    public void setOverlayOptions(int displayOptions) {
        // A negative value becomes 0, which turns every optional control off.
        if(displayOptions < 0) {
            displayOptions = 0;
        }
        overlay.setDisplayOptions(displayOptions);
        // The refresh happens at once, so the new options reach the buttons without waiting for a
        // page change.
        if(viewPager != null && slideAdapter != null)
            overlay.updateButtons(viewPager.getCurrentItem(), slideAdapter.getCount());
    }

    /**
     * This sets on which slide the skip button is displayed.
     * @param index   the page number you wish to display
     */
    public void setIntroSlideIndex(int index) {
        // The index is a logical page. In RTL, updateButtons mirrors it as count - 1 - index.
        overlay.setIntroSlideIndex(index);
    }

    /**
     * Sets the pixel padding for the overlay.  Lets you control the position of the overlay on the screen.
     * @param padding  padding in pixels
     */
    public void setOverlayPadding(int padding) {
        overlay.setPadding(padding);
    }

    /**
     * Sets the padding in dp for the overlay.  Lets you control the position of the overlay on the screen.
     * @param paddingDp   padding in dp
     */
    public void setOverlayPaddingDp(int paddingDp) {
        overlay.setPaddingDp(paddingDp);
    }

    /**
     * Sets a pixel margin below the overlay
     *
     * @param margin  margin in pixels
     */
    public void setMarginBelowOverlay(int margin) {
        // The overlay's layout params must be FrameLayout params, or the cast throws. Only the
        // bottom margin is changed.
        LinearLayout overlayView = (LinearLayout) findViewById(R.id.slides_overlay);
        FrameLayout.LayoutParams overlayViewParams = (FrameLayout.LayoutParams) overlayView.getLayoutParams();
        overlayViewParams.setMargins(overlayViewParams.leftMargin, overlayViewParams.topMargin, overlayViewParams.rightMargin, margin);
        overlayView.setLayoutParams(overlayViewParams);
    }

    /**
     * Sets a pixel margin in dp below the overlay
     *
     * @param dpMargin  margin in dp
     */
    public void setMarginBelowOverlayDp(int dpMargin) {
        // Get the screen': density scale
        float scale = getResources().getDisplayMetrics().density;

        // Convert the dps to pixels, based on density scale
        int marginPixel = (int) (dpMargin * scale + 0.5f);

        // For example, 16 dp at density 2.0 gives (int)(32 + 0.5) = 32 px. Adding 0.5 rounds
        // positive values to the nearest pixel.
        setMarginBelowOverlay(marginPixel);
    }

    /**
     * Returns the overlap between pages of the carousel in pixels
     * @return the overlap between pages of the carousel in pixels
     */
    public int getOverlap() {
        return overlap;
    }

    /**
     * A negative limit is stored as 0. ViewPager raises limits below 1 to 1, so the getter reports
     * the stored value, not the pager's.
     */
    public void setOffscreenPageLimit(int limit) {
        if(limit < 0)
            limit = 0;
        this.offscreenPageLimit = limit;

        viewPager.setOffscreenPageLimit(this.offscreenPageLimit);
    }

    /**
     * Returns the offscreen page limit (The number of pages that should be retained)
     * @return  offscreen page limit
     */
    public int getOffscreenPageLimit() {
        return this.offscreenPageLimit;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Only touchpad events reach the detector, and the direction read is the one from the last
        // fling. A leftward fling (RIGHT) advances, a rightward one goes back, and vertical flings
        // do nothing. Other generic motion events go to the parent class, so enclosing views can
        // still take them.
        if (event.isFromSource(InputDevice.SOURCE_TOUCHPAD)
                && gestureDetector.onTouchEvent(event)) {
            if(swipeListener.getSwipeDirection() == SwipeListener.RIGHT) {
                showNext();
            } else if (swipeListener.getSwipeDirection() == SwipeListener.LEFT) {
                showPrevious();
            }
            return true;
        } else {
            return super.onGenericMotionEvent(event);
        }
    }

    /**
     * The field is returned directly, not copied.
     */
    List<ViewPager.OnPageChangeListener> getOnPageChangeListeners() {
        return pageChangeListeners;
    }

    /**
     * Add a ViewCarousel Listener that can listen for PageListener events
     *
     * @param listener used to listen for page change and page scroll events.
     */
    public void addCarouselListener(PageListener listener) {
        // Listeners are never removed, and each one receives every forwarded callback.
        carouselListeners.add(listener);

    }

    List<PageListener> getCarouselListeners() {
        return carouselListeners;
    }
}
