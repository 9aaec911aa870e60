/*
 * Records the direction of the latest fling so its owner can read it after feeding events to a
 * gesture detector; the value is 0 until a fling arrives and is never cleared.
 */
package com.garrobex.widget.viewCarousel;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeListener extends GestureDetector.SimpleOnGestureListener {

    private int swipeDirection;


    SwipeListener(){
        swipeDirection = 0;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 != null && e2 != null) {

            // The axis with the larger travel wins, so a fling of 30 px across and 80 px down
            // counts as DOWN.
            if(Math.abs(e2.getY() - e1.getY()) > Math.abs(e2.getX() - e1.getX())) {

                if(e1.getY() > e2.getY()) {
                    swipeDirection = UP;
                } else {
                    swipeDirection = DOWN;
                }
            } else {
                if(e1.getX() > e2.getX()) {
                    swipeDirection = RIGHT;
                } else {
                    swipeDirection = LEFT;
                }
            }
        }
        return true;
    }
    public int getSwipeDirection(){
        return swipeDirection;
    }

    public static final int LEFT = 4;
    public static final int RIGHT = 3;
    public static final int UP = 1;
    public static final int DOWN = 2;


}
