/*
 * Draws the navigation controls over a carousel: next and previous arrows, an ok button, a skip
 * button and one dot per page. setDisplayOptions records which controls are enabled as a bit mask.
 * updateButtons, fed the pager's raw current item and the page count, then shows or hides each
 * enabled control and calls updateDots to grow or trim the dot row and mark the selected dot. In
 * right-to-left locales the pager items run backwards, so the first and last page checks swap ends
 * and dots are inserted at the front. setListener must run before dots are made, since each new
 * dot takes the listener held at that moment.
 */
package com.garrobex.widget.viewCarousel;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * View Carousel Overlay View Widget
 * Overlays on top of a view carousel
 */
public class ViewCarouselOverlay extends LinearLayout {

    /**
     * Position last passed to updateDots, kept so the next call can restore the plain look of the
     * dot that was selected before.
     */
    private int index = 0;
    /**
     * Click listener handed to each dot as it is created; null until setListener runs.
     */
    private OverlayClickListener listener;
    /**
     * Option flags set by setDisplayOptions; updateButtons changes a control's visibility only
     * while its flag is true, except skip, which it hides when its flag is false.
     */
    private boolean dotsVisible;
    private boolean nextVisible;
    private boolean prevVisible;
    private boolean okVisible;
    private boolean skipVisible;

    /**
     * Logical page on which skip appears; updateButtons mirrors it to max-1-introSlideIndex in
     * right-to-left locales.
     */
    private int introSlideIndex;
    private ImageButton nextButton, prevButton;
    private TextView okButton, skipButton;
    private LinearLayout dotsLayout;
    /**
     * Generated ids of the dots, kept in the same order as the children of dotsLayout so both are
     * trimmed from the same end.
     */
    private ArrayList<Integer> dotIds;

    public ViewCarouselOverlay(Context context) {
        super(context);
        init(context);
    }

    public ViewCarouselOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewCarouselOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ViewCarouselOverlay(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        // The inflated layout is added as the only child, and the buttons are looked up after it
        // is attached so findViewById can reach them.
        this.addView(((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.view_carousel_overlay, null));
        dotIds = new ArrayList<Integer>();
        nextButton = (ImageButton) findViewById(R.id.slidesOverlayButtonNext);
        prevButton = (ImageButton) findViewById(R.id.slidesOverlayButtonPrevious);
        okButton = (TextView) findViewById(R.id.slidesOverlayButtonOkGotIt);
        dotsLayout = (LinearLayout) findViewById(R.id.slidesOverlayDots);
        skipButton = (TextView) findViewById(R.id.slidesOverlayButtonSkip);

        listener = null;

        dotsVisible = true;
        nextVisible = true;
        prevVisible = true;
        okVisible = true;
        skipVisible = true;

        introSlideIndex = 0;


        // Next moves toward the left in right-to-left locales, so the arrow images are swapped to
        // point the way each button moves.
        if(TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
            nextButton.setImageDrawable(getResources().getDrawable(R.drawable.view_carousel_left));
            prevButton.setImageDrawable(getResources().getDrawable(R.drawable.view_carousel_right));
        }

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Use RippleDrawable
            applyRipple(nextButton, R.drawable.view_carousel_ripple);
            applyRipple(prevButton, R.drawable.view_carousel_ripple);
            applyRipple(okButton, R.drawable.view_carousel_ripple);
            applyRipple(skipButton, R.drawable.view_carousel_ripple);

        } else {

            nextButton.setBackgroundColor(Color.TRANSPARENT);
            prevButton.setBackgroundColor(Color.TRANSPARENT);
            okButton.setBackgroundColor(Color.TRANSPARENT);
            skipButton.setBackgroundColor(Color.TRANSPARENT);
        }

    }

    /**
     * Setting a background resource can replace the view's padding with the drawable's padding, so
     * the four values are saved first and put back after.
     */
    private void applyRipple(View view, int drawable) {
        int paddingBottom = view.getPaddingBottom();
        int paddingLeft = view.getPaddingLeft();
        int paddingRight = view.getPaddingRight();
        int paddingTop = view.getPaddingTop();
        view.setBackgroundResource(drawable);
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

    }


    /**
     * Sets the listener for the buttons in the view carousel overlay
     *
     * @param overlayClickListener the listener
     */
    public void setListener(OverlayClickListener overlayClickListener) {
        // Only the four fixed buttons are wired here; dots get the listener when updateDots
        // creates them.
        this.listener = overlayClickListener;
        nextButton.setOnClickListener(overlayClickListener);
        prevButton.setOnClickListener(overlayClickListener);
        okButton.setOnClickListener(overlayClickListener);
        skipButton.setOnClickListener(overlayClickListener);
    }

    /**
     * Sets the horizontal padding of the overlay
     *
     * @param padding   the padding
     */
    public void setPadding(int padding) {
        // Only the horizontal sides change; top and bottom keep their current padding.
        setPadding(padding, getPaddingTop(), padding, getPaddingBottom());
    }

    /**
     * Sets the horizontal padding of the overlay in dp
     *
     * @param dpPadding  the padding in dp
     */
    public void setPaddingDp(int dpPadding) {
        // Get the screen': density scale
        final float scale = getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        int pixelPadding = (int) (dpPadding * scale + 0.5f);

        // The dp value is rounded to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5
        // px.
        setPadding(pixelPadding);
    }

    /**
     * A control is enabled when its bit is set in displayOptions; a negative value is treated as
     * 0, which disables all five. For example DOT_NAVIGATION alone (0x4) leaves both arrows
     * invisible, the dots visible and the ok and skip flags false. Ok and skip only have their
     * flags set here, and their views change on the next updateButtons.
     */
    public void setDisplayOptions(int displayOptions){
        if(displayOptions < 0){
            displayOptions = 0;
        }

        if((displayOptions & ViewCarouselOverlay.BUTTON_NEXT) == ViewCarouselOverlay.BUTTON_NEXT) {
            nextVisible = true;
            nextButton.setVisibility(View.VISIBLE);
        } else {
            nextVisible = false;
            nextButton.setVisibility(View.INVISIBLE); // maintain gap for layout
        }

        if((displayOptions & ViewCarouselOverlay.BUTTON_OK_GOT_IT) == ViewCarouselOverlay.BUTTON_OK_GOT_IT) {
                okVisible = true;
        } else {
            okVisible = false;
        }

        if((displayOptions & ViewCarouselOverlay.BUTTON_SKIP) == ViewCarouselOverlay.BUTTON_SKIP) {
            skipVisible = true;
        } else {
            skipVisible = false;
        }

        if((displayOptions & ViewCarouselOverlay.BUTTON_PREVIOUS) == ViewCarouselOverlay.BUTTON_PREVIOUS) {
            prevVisible = true;
            prevButton.setVisibility(View.VISIBLE);
        } else {
            prevVisible = false;
            prevButton.setVisibility(View.INVISIBLE); // maintain gap for layout
        }

        if((displayOptions & ViewCarouselOverlay.DOT_NAVIGATION) == ViewCarouselOverlay.DOT_NAVIGATION) {
            dotsVisible = true;
            dotsLayout.setVisibility(View.VISIBLE);
        } else {
            dotsVisible = false;
            dotsLayout.setVisibility(View.INVISIBLE); // maintain gap for layout
        }
    }

    /**
     * position is the pager's raw item and max the page count. Calls with position above max or a
     * negative max are ignored; position equal to max still passes, so an empty carousel (0, 0)
     * updates the buttons while updateDots returns early.
     */
    void updateButtons(int position, int max){

        if(max < position  || max < 0) {
            return;
        }

        // Left to right the last page is item max-1: with 5 pages at item 4, next is GONE, ok is
        // VISIBLE and previous is VISIBLE.
        if(TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR) {
            if(nextVisible) {
                if (position >= max - 1) {
                    nextButton.setVisibility(GONE);
                } else {
                    nextButton.setVisibility(View.VISIBLE);
                }
            }

            if(okVisible) {
                    if (position >= max - 1) {
                        okButton.setVisibility(View.VISIBLE);
                    } else {
                        okButton.setVisibility(View.GONE);
                    }
            }


            if(prevVisible) {
                // On the first page the previous arrow is made INVISIBLE rather than GONE, so it
                // still holds its space.
                if (position == 0) {
                    prevButton.setVisibility(View.INVISIBLE);
                } else {
                    prevButton.setVisibility(View.VISIBLE);
                }
            }

            if(skipVisible) {
                    // Skip shows only on the intro slide; with its option off it is hidden on
                    // every page.
                    if(position == introSlideIndex) {
                        skipButton.setVisibility(View.VISIBLE);
                    } else {
                        skipButton.setVisibility(View.INVISIBLE);
                    }
            } else {
                skipButton.setVisibility(View.INVISIBLE);
            }

        } else {

            // Right to left the pager items run backwards, so item 0 is the last page: next hides
            // and ok shows there, and previous hides at item max-1, the first page.
            if(nextVisible) {
                if (position > 0) {
                    nextButton.setVisibility(View.VISIBLE);
                } else {
                    nextButton.setVisibility(GONE);
                }
            }

            if(okVisible) {
                if (position == 0) {
                    okButton.setVisibility(View.VISIBLE);
                } else {
                    okButton.setVisibility(View.GONE);
                }
            }


            if(prevVisible) {
                if (position >= max - 1) {
                    prevButton.setVisibility(View.INVISIBLE);
                } else {
                    prevButton.setVisibility(View.VISIBLE);
                }
            }

            if(skipVisible) {
                // With 5 pages and introSlideIndex 0, skip shows at item 4.
                if(position == max-1-introSlideIndex) {
                    skipButton.setVisibility(View.VISIBLE);
                } else {
                    skipButton.setVisibility(View.INVISIBLE);
                }
            } else {
                skipButton.setVisibility(View.INVISIBLE);
            }


        }

        updateDots(position, max);
    }


    /**
     * Keeps one dot per page and marks the dot for position as selected. The call is ignored when
     * position is not below max, and when dots are disabled all existing dots are removed.
     */
    void updateDots(int position, int max){

        if(position >= max  || max < 0) {
            return;
        }

        int lastIndex = index;
        index = position;
        if(!dotsVisible) {
            if(dotsLayout.getChildCount() != 0) {
                dotsLayout.removeAllViews();
                dotIds.clear();
            }
            return;
        }

        // Surplus dots are removed from the end holding the highest dot indexes: the last child
        // left to right, the first child right to left, since dots are inserted at the front
        // there.
        while(dotsLayout.getChildCount() > max) {
            if( TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR) {
                dotsLayout.removeViewAt(dotsLayout.getChildCount()-1);
                dotIds.remove(dotIds.size()-1);
            } else  {
                dotsLayout.removeViewAt(0);
                dotIds.remove(0);
            }
        }

        while(dotsLayout.getChildCount() < max) {
            OverlayDot newDot = new OverlayDot(getContext());
            newDot.setImageDrawable(getResources().getDrawable(R.drawable.view_carousel_dot));
            Integer newId = generateViewId();
            dotIds.add(newId);
            newDot.setId(newId);
            // A dot's index is the child count before it is added, so indexes run 0, 1, 2 in
            // creation order; right to left, inserting at 0 gives children ordered 2, 1, 0, which
            // puts the dot for item 0 at the right.
            newDot.setDotIndex(dotsLayout.getChildCount());
            newDot.setOnClickListener(listener);
            // Descriptions number the dots from 1, so dot index 0 is described as dot 1.
            newDot.setContentDescription(getResources().getString(R.string.view_carousel_button_description, newDot.getDotIndex() + 1));
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                applyRipple(newDot, R.drawable.view_carousel_ripple);
            } else {
                newDot.setBackgroundColor(Color.TRANSPARENT);
            }
            int pad = getResources().getDimensionPixelOffset(R.dimen.view_carousel_overlay_horizontal_spacing);
            newDot.setPadding(pad, 0, pad, 0);
            if( TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR) {
                dotsLayout.addView(newDot);
            } else  {
                dotsLayout.addView(newDot, 0);
            }
        }

        if( TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR) {
            // The earlier index is reset only if it still names an existing dot, so not when 5
            // pages shrink to 3 after item 4 was selected.
            if(lastIndex < max && lastIndex >= 0) {
                OverlayDot dot = (OverlayDot) dotsLayout.getChildAt(lastIndex);
                dot.setImageResource(R.drawable.view_carousel_dot);
                // read content description from strings resource
                dot.setContentDescription(getResources().getString(R.string.view_carousel_button_description, lastIndex + 1));
            }

            if(index >= 0) {
                OverlayDot dot = (OverlayDot) dotsLayout.getChildAt(index);
                dot.setImageResource(R.drawable.view_carousel_selected_dot);
                // read content description from strings resource
                dot.setContentDescription(getResources().getString(R.string.view_carousel_button_description_selected, index + 1));
            }
        } else {
            if(lastIndex < max && lastIndex >= 0) {
                // Child order is reversed here, so item i is child count-i-1; with 3 dots, item 0
                // is child 2.
                OverlayDot dot = (OverlayDot) dotsLayout.getChildAt(dotsLayout.getChildCount()-lastIndex-1);
                dot.setImageResource(R.drawable.view_carousel_dot);
                // read content description from strings resource
                dot.setContentDescription(getResources().getString(R.string.view_carousel_button_description, lastIndex + 1));
            }

            if(index >= 0) {
                OverlayDot dot = (OverlayDot) dotsLayout.getChildAt(dotsLayout.getChildCount()-index-1);
                dot.setImageResource(R.drawable.view_carousel_selected_dot);
                // read content description from strings resource
                dot.setContentDescription(getResources().getString(R.string.view_carousel_button_description_selected, index + 1));
            }
        }


    }

    void setIntroSlideIndex(int slideIndex){
        introSlideIndex = slideIndex;
    }

    int getIndex(){
        return index;
    }
    int getMax(){
        // The dot count, which is 0 while dots are disabled.
        return dotsLayout.getChildCount();
    }

    /**
     * Options for use with ViewCarousel.setOverlayOptions(). Use these to specify which buttons and
     * overlays you would like to display on the overlay.
     */
    public static final int BUTTON_NEXT = 0x2;
    /**
     * Each option has its own bit, so options combine with |: BUTTON_NEXT | BUTTON_PREVIOUS |
     * DOT_NAVIGATION is 0x7 and enables both arrows and the dots but not ok or skip.
     */
    public static final int BUTTON_PREVIOUS = 0x1;
    public static final int BUTTON_OK_GOT_IT = 0x8;
    public static final int BUTTON_SKIP = 0x10;
    public static final int DOT_NAVIGATION = 0x4;
}
