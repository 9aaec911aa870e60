package com.garrobex;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

/**
 * Animates a pair of views horizontally: the first view slides between two offsets while the second
 * view stretches to follow it. The animation repeats after a delay until stopped.
 */
public class SlidePairAnimator implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener
{
    private static final int STATE_UNKNOWN = -1;
    private static final int STATE_LEFT_TO_RIGHT = 0;
    private static final int STATE_RIGHT_TO_LEFT = 1;

    private View firstView;

    private View secondView;

    private DecelerateInterpolator interpolator;
    /**
     * Indexed by the state constants; both animators report to this object.
     */
    private ValueAnimator[] animators = new ValueAnimator[2];
    private int startOffset;
    private int endOffset;

    private int state;

    /**
     * Creates the animators moving between 30dp and 80dp before the end of the given total width.
     */
    public SlidePairAnimator(View firstView, View secondView, int totalWidth)
    {
        this.firstView = firstView;
        this.secondView = secondView;

        // Initialize the interpolator and starting positions for the animations
        interpolator = new DecelerateInterpolator(2f);
        // At 320 dpi with totalWidth 1080, startOffset is 60 px and endOffset is 1080 - 160 = 920
        // px.
        startOffset = Utilities.dpToPx(30);
        endOffset = Utilities.dpToPx(80);
        endOffset = totalWidth - endOffset;

        ValueAnimator leftToRightAnimator = createAnimator(startOffset, endOffset);
        ValueAnimator rightToLeftAnimator = createAnimator(endOffset, startOffset);
        animators[STATE_LEFT_TO_RIGHT] = leftToRightAnimator;
        animators[STATE_RIGHT_TO_LEFT] = rightToLeftAnimator;
    }

    private ValueAnimator createAnimator(float start, float end)
    {
        ValueAnimator animator = ValueAnimator.ofFloat(start, end);
        animator.setInterpolator(interpolator);
        animator.setDuration(1000);
        animator.addUpdateListener(this);
        animator.addListener(this);
        return animator;
    }

    /**
     * true starts the animator running from endOffset to startOffset, false the one from
     * startOffset to endOffset; each waits 1000 ms first.
     */
    public void startAnimation(boolean rightToLeft)
    {
        if (rightToLeft) {
            state = STATE_RIGHT_TO_LEFT;
        } else {
            state = STATE_LEFT_TO_RIGHT;
        }

        animators[state].setStartDelay(1000);
        animators[state].start();
    }

    /**
     * Stop the animation
     */
    public void stop()
    {
        // cancel fires onAnimationCancel, which sets the state to unknown, so onAnimationEnd
        // returns before restarting the loop.
        for (ValueAnimator animator : animators) {
            animator.cancel();
        }

        state = STATE_UNKNOWN;

        firstView.setVisibility(View.GONE);
        secondView.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationStart(Animator animation)
    {
        // An unknown state means stopped; events arriving after a stop are ignored.
        if (state == STATE_UNKNOWN) {
            return;
        }

        // Make views visible, set their starting positions
        firstView.setVisibility(View.VISIBLE);
        secondView.setVisibility(View.VISIBLE);

        // Position views before showing them, for the corresponding animation directions
        switch (state) {
            case STATE_LEFT_TO_RIGHT:
                secondView.setTranslationX(startOffset);
                secondView.setScaleX(1);
                firstView.setTranslationX(startOffset);
                break;
            case STATE_RIGHT_TO_LEFT:
                secondView.setTranslationX(endOffset);
                // A scaleX of -1 mirrors the second view for the reverse direction.
                secondView.setScaleX(-1);
                firstView.setTranslationX(endOffset);
                break;
        }

        // The second view starts with no width and grows while the first view moves
        ViewGroup.LayoutParams layoutParams = secondView.getLayoutParams();
        layoutParams.width = 0;
        secondView.requestLayout();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation)
    {
        // Move the first view to the animated position
        float translationX = (Float) animation.getAnimatedValue();
        firstView.setTranslationX(translationX);

        // Resize the second view so that it follows the first view
        int halfWidth = firstView.getWidth() / 2;
        ViewGroup.LayoutParams layoutParams = secondView.getLayoutParams();
        switch (state) {
            case STATE_LEFT_TO_RIGHT:
                // The width spans from startOffset to the middle of the first view: x 500, start
                // 60 and a 40 px first view give 500 - 60 + 20 = 460.
                layoutParams.width = (int) translationX - startOffset + halfWidth;
                break;
            case STATE_RIGHT_TO_LEFT:
                // The width spans from the middle of the first view to endOffset, and the view
                // moves with it: end 920, x 500, half 20 give width 400 at translation 520.
                layoutParams.width = endOffset - (int) translationX - halfWidth;
                secondView.setTranslationX(translationX + halfWidth);
                break;
        }
        secondView.requestLayout();
    }

    @Override
    public void onAnimationEnd(Animator animation)
    {
        if (state == STATE_UNKNOWN) {
            return;
        }

        // Restart the current animation after a delay, if the state is valid (the state will be unknown if the animation was cancelled)
        animators[state].setStartDelay(1000);
        animators[state].start();

        // Hide the views until the next animation begins
        firstView.setVisibility(View.GONE);
        secondView.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationCancel(Animator animation)
    {
        // Invalidate the state, so future events won't be processed
        state = STATE_UNKNOWN;
    }

    @Override
    public void onAnimationRepeat(Animator animation)
    {
    }
}
