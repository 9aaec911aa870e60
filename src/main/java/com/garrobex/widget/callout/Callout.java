/*
 * Builds a callout: a bubble holding a title and body text, with a small triangular arrow that
 * points at either a view or a fixed point. Once attached, it listens for global layout passes on
 * the root view. Each pass repositions the callout through updatePosition, picks the anchor
 * coordinates, flips and places the arrow, and starts the entrance animation if show was called
 * earlier. The show call only sets a flag, so the animation always waits for the next layout pass,
 * when sizes are known. dismiss hides the callout, stops the layout listening and notifies a copy
 * of the shared listener list. One outline provider gives the bubble and the arrow their shadow
 * shapes.
 */
package com.garrobex.widget.callout;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Point out items of interest in your UI
 */
@SuppressLint("ViewConstructor")
class Callout extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener {
	/**
	 * Final elevation in dp that animateIn raises the callout to; createPath also uses it to trim
	 * the flipped arrow's outline.
	 */
	private static float elevationDp = 4.0f;

    /**
     * Point anchor in the parent's coordinates, used when anchorView is null; updatePosition
     * overwrites it with the parent's centre whenever the callout would overflow.
     */
    private int anchorX = 0;
    private int anchorY = 0;
    private View anchorView = null;
    private Arrow arrow = null;
    private TextView bodyText = null;
    private LinearLayout bubble = null;
    private Paint arrowPaint = null;
    /**
     * Pixel distance between the anchor and the callout edge; updateGap sets it at construction,
     * and setAnchor resets it to 0.
     */
    private int arrowGap = 0;
    /**
     * Subtracted from the anchor view's screen Y to turn it into a Y in the parent's space; set
     * through setOffsetY.
     */
    private int windowOffsetY = 0;
    /**
     * The caller's list itself, not a copy, so add and remove change it for the caller too; when
     * null, add and remove do nothing.
     */
    private ArrayList<DismissListener> listeners = null;
    private TextView titleText = null;
    private boolean arrowVisible;
    private boolean dismissOnTouch = true;
    private LinearLayout content = null;
    /**
     * Set by show and cleared by the next onGlobalLayout, which then runs animateIn once.
     */
    private boolean pendingShow = false;
    /**
     * Start offset in ms for the bubble's scale animation; the other entrance animations are timed
     * from it.
     */
    private int delay = 0;

    /**
     * Child order is arrow first, then the bubble, which wraps a vertical content layout holding
     * the title and then the body. title must be non-null because its length is read; both public
     * constructors pass an empty title, so those callouts always hide it.
     */
    private Callout(Context context, CharSequence title, CharSequence content, ArrayList<DismissListener> listeners) {
        super(context);
        // Children are not clipped to the callout's bounds, so a bubble or arrow that is moved or
        // scaled past them still draws.
        setClipChildren(false);
        this.listeners = listeners;

        arrowVisible = true;

        arrow = new Arrow(context);
        addView(arrow);
        // One colour is shared by the arrow paint and the bubble background, so the arrow and
        // bubble match.
        int bgcolor = context.getResources().getColor(Resources2.Colors.sulphur_yellow);
        arrowPaint = new Paint();
        arrowPaint.setColor(bgcolor);

        // Container for the content
        bubble = new LinearLayout(context);
        bubble.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        bubble.setOrientation(LinearLayout.VERTICAL);
        int paddingTop = (int) getResources().getDimension(Resources2.Dimens.callout_top_padding);
        int paddingBottom = (int) getResources().getDimension(Resources2.Dimens.callout_bottom_padding);
        int paddingRight = (int) getResources().getDimension(Resources2.Dimens.callout_right_padding);
        int paddingLeft = (int) getResources().getDimension(Resources2.Dimens.callout_left_padding);
        this.content = new LinearLayout(getContext());
        this.content.setOrientation(LinearLayout.VERTICAL);
        bubble.setBackgroundColor(bgcolor);
        bubble.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        addView(bubble);
        bubble.addView(this.content);

        // Add title
        titleText = new TextView(context);
        titleText.setTextSize(22);
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        titleText.setTextColor(context.getResources().getColor(Resources2.Colors.font_dark_primary));
        this.content.addView(titleText);
        if (title.length() > 0) {
            titleText.setText(title);
        } else {
            titleText.setVisibility(GONE);
        }

        // Apply the default gap.
        updateGap();
        // Hide by default until shown.
        setVisibility(GONE);

        // Add body
        bodyText = new TextView(context);
        bodyText.setText(content);
        bodyText.setTextColor(context.getResources().getColor(Resources2.Colors.font_bright_primary));
        bodyText.setLineSpacing(0, 1.2f);
        this.content.addView(bodyText);

        bringToFront();

        // If dismissOnTouch is set, any touch on the callout dismisses it and consumes the event.
        // Otherwise returning false lets the touch pass on.
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if (dismissOnTouch) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });

        setupOutline();
    }

    /**
     * Anchors to a view; anchorX and anchorY stay 0 until updatePosition falls back to the
     * parent's centre.
     */
    public Callout(Context context, View anchor, CharSequence content, ArrayList<DismissListener> listeners) {
        this(context, "", content, listeners);
        this.anchorView = anchor;
    }

    public Callout(Context context, int x, int y, CharSequence content, ArrayList<DismissListener> listeners) {
        this(context, "", content, listeners);
        anchorX = x;
        anchorY = y;
    }

    /**
     * Switches to a point anchor and resets the gap to 0, so a caller wanting a gap must call
     * setGap afterwards, as HighlightOverlay.positionCallout does.
     */
    public void setAnchor(int x, int y) {
        anchorView = null;
        arrowGap = 0;
        anchorX = x;
        anchorY = y;
    }

    public void setGap(int arrowGap) {
        this.arrowGap = arrowGap;
    }

    /**
     * Gap of 6 scaled pixels, rounded: with scaledDensity 2.625 this gives 15.75 + 0.5 = 16.25,
     * truncated to 16 px.
     */
    public void updateGap() {
        float fontSize = getResources().getDisplayMetrics().scaledDensity * 6.0f;
        arrowGap = (int)(fontSize + 0.5f);
    }

    /**
     * Runs on every layout pass of the root view. The arrow placement below reads getY after
     * updatePosition has moved the callout.
     */
    @Override
    public void onGlobalLayout() {
        // Make sure to reposition the callout if the location of the anchor changes.
        updatePosition();

        // Leaves one arrow height of space above the bubble; onMeasure reserves a second arrow
        // height below it.
        bubble.setY(arrow.getMeasuredHeight());

        // Show the arrow only if enabled
        if (arrowVisible) {
            arrow.setVisibility(VISIBLE);
        } else {
            arrow.setVisibility(GONE);
        }

        // Determine the coordinates of the anchor as well as the offset needed for adjustment relative to
        // our parent.
        View parent = (View) getParent();
        int x = 0;
        int y = 0;
        int width = 0;
        // Uses the anchor view's live screen position unless the callout at its current Y would
        // overflow. In that case it uses the point anchor, which updatePosition may have just set
        // to the parent's centre.
        if (anchorView != null && !wouldOverflow(parent, (int) getY())) {
            int[] location = new int[2];
            anchorView.getLocationOnScreen(location);
            x = location[0];
            y = location[1] - windowOffsetY;
            // Only a view anchor has a width, so the arrow centres on the view's middle; for a
            // point anchor width is 0.
            width = anchorView.getMeasuredWidth();
        } else {
            x = anchorX;
            y = anchorY;
        }

        // Flip the arrow if appropriate
        if (y <= getY()) {
            arrow.setY(bubble.getY());
            if (arrow.isFlipped()) {
                arrow.flip();
            }
        } else {
            // Passing bubble bottom plus the arrow height puts the arrow's top edge right at the
            // bubble's bottom edge.
            arrow.setY(bubble.getY() + bubble.getMeasuredHeight() + arrow.getHeight());
            if (!arrow.isFlipped()) {
                arrow.flip();
            }
        }

        // Arrow.setX subtracts half the arrow width, so the arrow's centre lands on x plus half
        // the anchor width.
        arrow.setX(x + (width / 2));
        // The callout's outline is the arrow triangle, so it must be rebuilt whenever the arrow
        // moves or flips.
        invalidateOutline();

        if (pendingShow) {
            pendingShow = false;
            animateIn();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height reads the bubble size measured by super.onMeasure and adds two arrow heights.
        // For example, a 200 px bubble and a 30 px arrow give 260.
        int height = bubble.getMeasuredHeight() + arrow.getMeasuredHeight() * 2;
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    /**
     * Puts the callout above the anchor if there is room for it plus the gap; otherwise it goes
     * below. If the chosen place overflows the parent, the callout falls back to the parent's
     * centre. Example: anchor view at y 100, 50 px tall, callout 300 px, gap 12. Then ty = -200
     * and -212 < 0, so the callout moves below: 100 + 12 + 50 = 162, which does not overflow a
     * 1000 px parent, so setY(162).
     */
    public void updatePosition() {
        // Determine the coordinates of the anchor as well as the offset needed for adjustment relative to
        // our parent.
        int y = 0;
        int gap = 0;
        if (anchorView != null) {
            int[] location = new int[2];
            anchorView.getLocationOnScreen(location);
            y = location[1] - windowOffsetY;
            gap = arrowGap;
        } else {
            y = anchorY;
            gap = arrowGap;
        }

        int ty = y - getHeight();

        View parent = (View) getParent();

        if ((ty - gap) < 0) {
            ty = y + gap;
            if (anchorView != null) {
                ty += anchorView.getMeasuredHeight();
                if (wouldOverflow(parent, ty)) {
                    // Fallback: the callout's bottom sits at the parent's vertical middle, and the
                    // point anchor becomes the parent's centre.
                    anchorY = parent.getMeasuredHeight() / 2 - getHeight();
                    anchorX = parent.getMeasuredWidth() / 2;
                    ty = anchorY;
                }
            }
            setY(ty);
        } else {
            ty = y - (getHeight() + gap);
            if (wouldOverflow(parent, ty)) {
                anchorY = parent.getMeasuredHeight() / 2 - getHeight();
                anchorX = parent.getMeasuredWidth() / 2;
                setY(anchorY);
            } else {
                setY(ty);
            }
        }
    }

    /**
     * True when the callout plus the gap is taller than the parent, or when the proposed top y is
     * negative.
     */
    boolean wouldOverflow(View parent, int y) {
        int pheight = parent.getMeasuredHeight();
        return ((getHeight() + arrowGap) > pheight) || (y < 0);
    }

    void setOffsetY(int windowOffsetY) {
        this.windowOffsetY = windowOffsetY;
    }

    /**
     * Makes the view visible and defers the animation to the next layout pass; the accessibility
     * announcement is sent right away.
     */
    void show(int delay) {
        setVisibility(VISIBLE);
        pendingShow = true;
        this.delay = delay;
        sendAccessibilityAnnouncement();
    }

    /**
     * Timeline example with duration 400 and delay 200. The bubble grows vertically from its
     * centre with overshoot from 200 to 600 ms. The content fades in from 200 + 320 = 520 ms. The
     * arrow slides in from round(520 × 0.7) = 364 ms. Elevation then rises from 600 ms.
     */
    private void animateIn() {
        // Clears earlier animations on all three views so a repeated show does not start on top of
        // one still running.
        clearAnimation();
        bubble.clearAnimation();
        arrow.clearAnimation();
        // Layout has finished by now and we are attached and ready to animate.
        int duration = getResources().getInteger(android.R.integer.config_mediumAnimTime);

        ScaleAnimation sa = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sa.setDuration(duration);
        sa.setStartOffset(delay);
        sa.setInterpolator(new OvershootInterpolator());

        AlphaAnimation alphaContent = new AlphaAnimation(0.0f, 1.0f);
        alphaContent.setDuration(duration);
        alphaContent.setStartOffset(delay + Math.round(duration * 0.8f));

        if (arrowVisible) {
            TranslateAnimation arrowAnimation;
            // A flipped arrow sits under the bubble, so it starts one arrow height higher and
            // slides down out of it. An unflipped arrow starts lower and slides up.
            if (arrow.isFlipped()) {
                arrowAnimation = new TranslateAnimation(0.0f, 0.0f, -arrow.getArrowHeight(), 0.0f);
            } else {
                arrowAnimation = new TranslateAnimation(0.0f, 0.0f, arrow.getArrowHeight(), 0.0f);
            }
            arrowAnimation.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
            arrowAnimation.setStartOffset(Math.round(alphaContent.getStartOffset() * 0.7f));

            AlphaAnimation arrowAlpha = new AlphaAnimation(0.0f, 1.0f);
            // A 1 ms fade from 0 to 1 begins together with the slide.
            arrowAlpha.setDuration(1);
            arrowAlpha.setStartOffset(arrowAnimation.getStartOffset());

            AnimationSet arrowAnimationSet = new AnimationSet(true);
            arrowAnimationSet.addAnimation(arrowAlpha);
            arrowAnimationSet.addAnimation(arrowAnimation);
            arrow.startAnimation(arrowAnimationSet);
        }

		// The same animated value is applied to the callout, the bubble and the arrow, so their
		// shadows grow together once the scale has finished.
		ValueAnimator animator = ValueAnimator.ofFloat(0.0f, dpToPx(elevationDp));
		animator.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
		animator.setStartDelay(sa.getStartOffset() + sa.getDuration());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				Callout.this.setElevation((float) animation.getAnimatedValue());
                Callout.this.bubble.setElevation((float) animation.getAnimatedValue());
                Callout.this.arrow.setElevation((float) animation.getAnimatedValue());
			}
		});
        bubble.startAnimation(sa);
        content.startAnimation(alphaContent);
		animator.start();
    }

    void show() {
        show(0);
    }

    /**
     * Hides the callout at once and removes the root layout listener so it stops repositioning. It
     * then fades the bubble and notifies listeners.
     */
    public void dismiss() {
        setVisibility(GONE);
        setOnClickListener(null);
        getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        this.clearAnimation();
        Animation a = new AlphaAnimation(this.getAlpha(), 0.0f);
        a.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
        bubble.startAnimation(a);

        if (this.listeners != null) {
            // Iterates a copy, so a listener can add or remove listeners inside onDismiss without
            // disturbing the loop.
            for (DismissListener l : new ArrayList<DismissListener>(this.listeners)) {
                l.onDismiss();
            }
        }
    }

    void setArrowVisible(boolean visible) {
        arrowVisible = visible;
    }

    void setDismissOnTouch(boolean dismiss) {
        dismissOnTouch = dismiss;
    }

    /**
     * Sent only while accessibility is enabled. The text joins the platform alert title, the title
     * and the body with no separators.
     */
    private void sendAccessibilityAnnouncement() {
        AccessibilityManager manager = (AccessibilityManager)getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (manager != null && manager.isEnabled()) {
            final AccessibilityEvent event = AccessibilityEvent.obtain(
                    AccessibilityEvent.TYPE_ANNOUNCEMENT);
            event.getText().add(getContext().getString(android.R.string.dialog_alert_title) +
                    titleText.getText() + bodyText.getText());
            event.setSource(this);
            event.setClassName(this.getClass().getName());
            event.setPackageName(getContext().getPackageName());

            manager.sendAccessibilityEvent(event);
        }
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);

        // Accessibility nodes report the generic platform alert title instead of the callout's own
        // text.
        info.setText(getContext().getText(android.R.string.dialog_alert_title));
    }

    @Override
    public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
        super.onPopulateAccessibilityEvent(event);

        final CharSequence contentDescription = bodyText.getText();
        // Adds the body to events only when it is non-empty.
        if (!TextUtils.isEmpty(contentDescription)) {
            event.getText().add(contentDescription);
        }
    }

    public void addListener(DismissListener listener) {
        if (listeners != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(DismissListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Converts with the default display's density: at density 2.0, 4 dp becomes 8 px. The
     * parameter shadows the static field of the same name.
     */
    private float dpToPx(float elevationDp) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.density * elevationDp;
    }

    /**
     * A single provider serves both views; getOutline tells them apart by comparing the view it
     * receives.
     */
    private void setupOutline() {
        CalloutOutline provider = new CalloutOutline();
        bubble.setOutlineProvider(provider);
        this.setOutlineProvider(provider);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers on the root view's observer, which the dismiss and detach paths unregister
        // from.
        this.getRootView().getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistered here too, so a callout taken from its window or parent without dismiss
        // stops repositioning.
        this.getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onDetachedFromWindow();
    }

    /**
     * The bubble gets a rectangular outline and the callout itself gets the arrow triangle, so
     * each casts its own shadow. A path that is not convex leaves the callout's outline unset.
     */
    private class CalloutOutline extends ViewOutlineProvider {
        @Override
        public void getOutline(View view, Outline outline) {
            if (view == bubble) {
                // The rectangle spans from 0 to the bubble's measured width, between its layout
                // top and bottom.
                outline.setRect(new Rect(0, bubble.getTop(), bubble.getMeasuredWidth(), bubble.getBottom()));
            } else if (view == Callout.this) {
                Path arrow = createPath();

                // Outline results are undefined for non-convex path
                if (arrow.isConvex()) {
                    outline.setConvexPath(arrow);
                }
            }
        }

        /**
         * Builds the arrow triangle in the callout's coordinates from the arrow's current
         * position. When the arrow is hidden, the path stays empty.
         */
        private Path createPath() {
            Path path = new Path();

            if (arrowVisible) {
                final float halfHeight = arrow.getArrowHeight();
                final float halfWidth = arrow.getArrowWidth() / 2;
                PointF start;

                if (arrow.isFlipped()) {
                    // The flipped triangle's top edge is pushed down by 0.6 × the elevation in px,
                    // and its width shrinks so the sides keep the arrow's slope. With height 30,
                    // half width 20 and 8 px elevation: offset 4.8, flippedWidth = 20/30 × 25.2 =
                    // 16.8, start x = arrow x + 3.2, and the tip lands at the arrow's centre, 30
                    // px down.
                    float yTransparentOffset = dpToPx(elevationDp) * 0.6f;
                    float flippedWidth = (halfWidth / halfHeight) * (halfHeight - yTransparentOffset);

                    start = new PointF(
                            arrow.getX() + (halfWidth - flippedWidth),
                            arrow.getY() + yTransparentOffset
                    );

                    path.moveTo(start.x, start.y);
                    path.rLineTo(flippedWidth, (halfHeight - yTransparentOffset));
                    path.rLineTo(flippedWidth, -(halfHeight - yTransparentOffset));
                    path.close();

                } else {
                    // The up-pointing triangle runs from the bottom-left corner up to the top
                    // centre and back down to the bottom-right corner.
                    start = new PointF(
                            arrow.getX(),
                            arrow.getY() + halfHeight
                    );

                    path.moveTo(start.x, start.y);
                    path.rLineTo(halfWidth, -halfHeight);
                    path.rLineTo(halfWidth, halfHeight);
                    path.close();
                }
            }

            return path;
        }
    }

    /**
     * A fixed 40 × 30 px triangle drawn with the callout's arrowPaint. Its setX and setY take the
     * point where its centre and bottom edge should go.
     */
    private class Arrow extends FrameLayout {
        private final int width = 40;
        private final int height = 30;
        /**
         * True matches rotation 0, where the drawn path points down.
         */
        private boolean flipped = true;

        private Arrow(Context context) {
            super(context);

            // A FrameLayout skips onDraw unless this is cleared, and the triangle would then not
            // be drawn.
            setWillNotDraw(false);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            measureChildren(widthMeasureSpec, heightMeasureSpec);

            // Keeps the fixed pixel size whatever the parent's measure specs allow.
            setMeasuredDimension(width, height);
        }

        /**
         * Top edge from (0,0) to (width,0), tip at (width/2, height): a downward-pointing
         * triangle.
         */
        private Path arrowPath() {
            Path ret = new Path();
            ret.lineTo(width, 0);
            ret.lineTo(width / 2, height);
            ret.lineTo(0, 0);
            ret.close();
            return ret;
        }

        @Override
        public void setY(float y) {
            // Callers pass the desired bottom edge, so the top is placed one arrow height above
            // it.
            super.setY(y - height);
        }

        @Override
        public void setX(float x) {
            super.setX(x - (width / 2));
        }

        public boolean isFlipped() {
            return flipped;
        }

        /**
         * The rotation comes from the old state before toggling: flipped true gives 180 (pointing
         * up) and becomes false; false gives 0 (pointing down) and becomes true.
         */
        public void flip() {
            setRotation(flipped ? 180 : 0);
            flipped = !flipped;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(arrowPath(), arrowPaint);
        }

        public int getArrowHeight() {
            return height;
        }

        public int getArrowWidth() {
            return width;
        }
    }
}
