package com.garrobex;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

/**
 * Slide up animation helper class that shows and hides a view by translating it vertically.
 */
public class SlideAnimator implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener
{
    private View view;

    private AccelerateInterpolator accelerateInterpolator;

    private DecelerateInterpolator decelerateInterpolator;

    private long animationDuration;

    private ValueAnimator currentAnimator;

    /**
     * Set when an animation is started, not when it ends; show() sets it only after its 200 ms
     * delay, so isShown() is false until then.
     */
    private boolean shown;

    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable showRunnable;

    /**
     * Creates the animator for the given view, using the system medium animation duration.
     */
    public SlideAnimator(Context context, View view)
    {
        this.view = view;

        // Factor 2 makes the hide start slow and speed up, and the show start fast and slow down.
        accelerateInterpolator = new AccelerateInterpolator(2);
        decelerateInterpolator = new DecelerateInterpolator(2);

        // The duration follows the platform's medium animation time rather than a fixed number.
        animationDuration = context.getResources().getInteger(android.R.integer.config_mediumAnimTime);
    }

    /**
     * Check if view is shown at the moment.
     */
    public boolean isShown()
    {
        return shown;
    }

    /**
     * Hide the view with a slide down animation
     */
    public void hide()
    {
        hideView(false);
    }

    /**
     * Hide the view. If the changeVisibility argument is set to true, visibility will be set to View.INVISIBLE
     * without animating, otherwise the view slides down.
     */
    public void hideView(boolean changeVisibility)
    {
        // A show still waiting for its delay is dropped, so it cannot undo this hide.
        handler.removeCallbacks(showRunnable);

        // The immediate path neither cancels a running animation nor changes shown.
        if (changeVisibility) {
            view.setVisibility(View.INVISIBLE);
            return;
        }

        // Starting from the current translation lets a hide that interrupts a show continue from
        // where the view is.
        ValueAnimator hideAnimator = ValueAnimator.ofFloat(view.getTranslationY(), view.getHeight());
        hideAnimator.setInterpolator(accelerateInterpolator);
        hideAnimator.setDuration(animationDuration);
        hideAnimator.addUpdateListener(this);
        // Only hide animators get this listener, so only they set the view GONE in onAnimationEnd.
        hideAnimator.addListener(this);

        // The previous animator is cancelled so two animators never write translationY at once.
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }

        currentAnimator = hideAnimator;
        currentAnimator.start();

        shown = false;
    }

    /**
     * Shows the view.
     */
    public void show()
    {
        // Set the initial visibility to invisible, because we need to take into account showDelay before showing the layout
        view.setVisibility(View.INVISIBLE);

        // Start animation to show the view
        showRunnable = new Runnable()
                                                        {
                                                            @Override
                                                            public void run()
                                                            {
                                                                // Cancelled before the view is made visible, since a
                                                                // cancelled hide ends by setting it GONE.
                                                                if (currentAnimator != null) {
                                                                    currentAnimator.cancel();
                                                                }

                                                                view.setVisibility(View.VISIBLE);

                                                                // Slides from one view height below its place up to
                                                                // translation 0; a view with height 0 does not move.
                                                                ValueAnimator showAnimator = ValueAnimator.ofFloat(view.getHeight(), 0);
                                                                showAnimator.setInterpolator(decelerateInterpolator);
                                                                showAnimator.setDuration(animationDuration);
                                                                showAnimator.addUpdateListener(SlideAnimator.this);

                                                                currentAnimator = showAnimator;
                                                                currentAnimator.start();

                                                                shown = true;
                                                            }
                                                        };
        handler.postDelayed(showRunnable, 200);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation)
    {
        float translationY = (Float) animation.getAnimatedValue();
        view.setTranslationY(translationY);
    }

    @Override
    public void onAnimationStart(Animator animation)
    {
    }

    @Override
    public void onAnimationEnd(Animator animation)
    {
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationCancel(Animator animation)
    {
    }

    @Override
    public void onAnimationRepeat(Animator animation)
    {
    }

}
