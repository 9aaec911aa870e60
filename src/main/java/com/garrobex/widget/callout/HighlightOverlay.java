/*
 * Shows an overlay that draws highlights onto a filled offscreen bitmap, plus a Callout pointing
 * at one target highlight and an OK button. On the first layout that changes, it updates each
 * highlight's location, records its own screen origin and passes it to the callout as the Y
 * offset. It then anchors the callout at the target and starts a circular reveal, which shows the
 * callout when it ends. The highlights, paints, callout and listener are assigned from outside
 * before layout. Each way of closing calls hide and then reports a DismissCause.Reason to the
 * listener.
 */
package com.garrobex.widget.callout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.ArrayList;

class HighlightOverlay extends RelativeLayout implements View.OnClickListener, View.OnHoverListener, View.OnKeyListener {
    private static final HighlightTarget.Shape DEFAULT_SHAPE = HighlightTarget.Shape.CIRCLE;
    /**
     * reveal, hide and the draw pass use this without a null check, so it must be set before the
     * first layout.
     */
    Callout callout;
    /**
     * The overlay's own screen origin, refreshed on each changed layout and subtracted from
     * highlight screen coordinates.
     */
    private int[] screenLocation = new int[2];
    /**
     * Keeps the reveal to the first changed layout only.
     */
    private boolean revealed;
    Paint fillPaint;
    Paint clearPaint;
    /**
     * Offscreen mask the same size as the overlay; it is recreated on resize and freed by hide,
     * and while it is null draw skips the mask.
     */
    Bitmap bitmap;
    /**
     * Index into highlights of the callout's target; a negative or out-of-range value makes
     * positionCallout do nothing.
     */
    int targetIndex;
    /**
     * Reused point that positionCallout only fills while it is non-null; hide sets it to null,
     * which stops any further repositioning.
     */
    Point position;
    Listener listener;

    ArrayList<Highlight> highlights;
    private Button closeButton;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (!changed) {
            return;
        }

        // Highlight locations are refreshed before the overlay's own origin is read, and
        // positionCallout needs both.
        for (Highlight h : highlights) {
            h.updateLocation();
        }

        getLocationOnScreen(screenLocation);

        if (callout != null) {
            callout.setOffsetY(screenLocation[1]);
        }

        positionCallout();

        if (!revealed) {
            reveal();
            revealed = true;
        }
    }

    /**
     * Anchors the callout at the target's centre in overlay coordinates. The gap is half the
     * target's height plus 7 scaled px, set after setAnchor because setAnchor resets the gap to 0.
     * Example: highlight at screen (100, 500), bounds 80 × 60, overlay at (0, 50), scaledDensity
     * 2. The anchor is (140, 480) and the gap is 30 + 14 = 44.
     */
    protected void positionCallout() {
        if (position != null && targetIndex > -1 && targetIndex < highlights.size()) {
            Highlight h = highlights.get(targetIndex);
            Point pt = h.getScreenLocation();
            Rect r = h.getBounds();
            position.set(pt.x - screenLocation[0] + r.centerX(), pt.y - screenLocation[1] + r.centerY());
            callout.setAnchor(position.x, position.y);
            int gap = 7;
            float fontSize = getResources().getDisplayMetrics().scaledDensity * gap;
            int gapPx = (int)(fontSize + 0.5f);
            callout.setGap(h.getBounds().height() / 2 + gapPx);
        }
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w != oldw || h != oldh) {
            if (bitmap != null) {
                 bitmap.recycle();
                 bitmap = null;
            }

            // A fresh transparent ARGB bitmap of the new size replaces the old one, which is
            // recycled first.
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.TRANSPARENT);
        }
    }

    /**
     * Centres the reveal on the target highlight, or on the overlay's middle when there are none;
     * with nothing to point at, the callout's arrow is hidden. targetIndex must be valid whenever
     * highlights is not empty.
     */
    private void reveal() {
        int centerX;
        int centerY;
        if (highlights.size() > 0) {
            Highlight h = highlights.get(targetIndex);
            centerX = h.getScreenLocation().x + h.getBounds().centerX() - screenLocation[0];
            centerY = h.getScreenLocation().y + h.getBounds().centerY() - screenLocation[1];
        } else {
            centerX = getMeasuredWidth() / 2;
            centerY = getMeasuredHeight() / 2;
            callout.setArrowVisible(false);
        }
        Animator a = ViewAnimationUtils.createCircularReveal(this, centerX, centerY, 0.0f, computeRevealRadius(centerX, centerY));
        a.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));

            a.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The callout appears only after the reveal, with a short start delay. It is
                    // repositioned now that layout is settled and raised above the other children.
                    callout.show(getResources().getInteger(android.R.integer.config_shortAnimTime));
                    positionCallout();
                    callout.bringToFront();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    super.onAnimationRepeat(animation);
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                }

                @Override
                public void onAnimationPause(Animator animation) {
                    super.onAnimationPause(animation);
                }

                @Override
                public void onAnimationResume(Animator animation) {
                    super.onAnimationResume(animation);
                }
            });

        // Every highlight starts its own 300 ms entrance at the same time as the reveal.
        for (Highlight h : highlights) {
            h.animateIn(300);
        }

        a.start();
    }

    /**
     * Returns the distance from the centre to the farthest corner of the display, so the circle
     * covers the whole screen. For 1080 × 1920 with centre (540, 960), every corner is sqrt(540² +
     * 960²) ≈ 1101.45 away, giving 1101.
     */
    private int computeRevealRadius(int centerX, int centerY) {
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;

        double topLeft = Math.pow(centerX, 2) + Math.pow(centerY, 2);
        double topRight = Math.pow(width - centerX, 2) + Math.pow(centerY, 2);
        double btmLeft = Math.pow(centerX, 2) + Math.pow(height - centerY, 2);
        double btmRight = Math.pow(width - centerX, 2) + Math.pow(height - centerY, 2);

        double max = Math.max(Math.max(topLeft, topRight), Math.max(btmLeft, btmRight));

        return (int) Math.round(Math.sqrt(max));
    }

    @Override
    public void draw(Canvas outerCanvas) {
        // Builds the mask offscreen: clear it with clearPaint, fill, then draw highlights at their
        // screen positions shifted by the overlay's origin. super.draw painted the callout and
        // button beneath the mask, so they are drawn again on top.
        super.draw(outerCanvas);

        if (bitmap != null) {
            Canvas canvas = new Canvas(bitmap);
            canvas.drawPaint(clearPaint);

            canvas.drawPaint(fillPaint);

            // Enable independence from screen coordinates.
            canvas.translate(-screenLocation[0], -screenLocation[1]);

            if (highlights.size() > 0) {
                for (Highlight h : highlights) {
                    // Save and restore around each highlight so its translate and scale do not
                    // carry over to the next one.
                    int depth = canvas.save();
                    // Each highlight is drawn at its own X/Y, scaled about its bounds' centre.
                    canvas.translate(h.getX(), h.getY());
                    canvas.scale(h.getScale(), h.getScale(), h.getBounds().centerX(), h.getBounds().centerY());
                    h.draw(canvas);
                    canvas.restoreToCount(depth);
                }
            }

            // The finished mask covers everything super.draw painted, starting at the overlay's
            // origin.
            outerCanvas.drawBitmap(bitmap, 0, 0, null);
        }

        drawChild(outerCanvas, callout, 0);
        drawChild(outerCanvas, closeButton, 0);
    }

    /** Get the index of the highlight under the given x, y, or -1 if none. */
    protected int indexAt(int x, int y) {
        // Returns the first highlight in list order that contains the point; onTouchEvent passes
        // raw screen coordinates.
        int i = 0;
        for (Highlight h : highlights) {
            if (h.contains(x, y)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Hides the overlay, dismisses the callout, stops further positioning and frees the bitmap; it
     * does not notify the listener.
     */
    private void hide() {
        setVisibility(GONE);
        callout.dismiss();
        position = null;
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    public void dismiss() {
        hide();
        if (listener != null) {
            listener.onDismissed(DismissCause.Reason.PROGRAMMATIC);
        }
    }

    /**
     * A touch on any highlight closes the overlay and returns false, leaving the event unconsumed.
     * Every other touch is consumed. Every action, including down and move, goes through this
     * check.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int)event.getRawX();
        int y = (int)event.getRawY();

        if (indexAt(x, y) != -1) {
            hide();
            if (listener != null) {
                listener.onDismissed(DismissCause.Reason.HIGHLIGHT_INTERACTION);
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter and Escape close the overlay with the DISMISS_BUTTON reason and return false. All
        // other keys return true.
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_ESCAPE:
                hide();
                if (listener != null) {
                    listener.onDismissed(DismissCause.Reason.DISMISS_BUTTON);
                }
                return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        hide();
        if (listener != null) {
            listener.onDismissed(DismissCause.Reason.DISMISS_BUTTON);
        }
    }

    @Override
    public boolean onHover(View v, MotionEvent event) {
        // Returns false only when the hover point falls inside the close button's bounds.
        Rect r = new Rect(closeButton.getLeft(), closeButton.getTop(), closeButton.getRight(), closeButton.getBottom());
        return !r.contains((int)event.getX(), (int)event.getY());
    }

    /**
     * Only the close button is created here. highlights must be assigned before the first layout,
     * which iterates over it.
     */
    protected HighlightOverlay(Context context) {
        super(context);
        // The close button sits at the bottom right and closes the overlay through onClick.
        closeButton = new Button(context);
        closeButton.setText(android.R.string.ok);
        closeButton.setOnClickListener(this);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.bottomMargin = (int) getResources().getDimension(Resources2.Dimens.overlay_button_bottom_margin);
        params.rightMargin = (int) getResources().getDimension(Resources2.Dimens.overlay_button_right_margin);
        addView(closeButton, params);
    }

    interface Listener {
        void onDismissed(DismissCause.Reason reason);
    }

}
