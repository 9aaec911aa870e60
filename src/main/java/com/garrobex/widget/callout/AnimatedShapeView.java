/*
 * A view that draws one ShapeDrawable inside a rectangle and exposes an animated scale for its
 * parent to read. The rectangle comes either from this view's layout edges or from setShapeBounds.
 * It drives both the measured size and the drawable's bounds. hitTest checks points against it
 * after subtracting the offset.
 */
package com.garrobex.widget.callout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.animation.OvershootInterpolator;

class AnimatedShapeView extends View
{
    
    private ShapeDrawable shape = new ShapeDrawable();
    private float scale;
    private Rect bounds = new Rect();
    
    private Point offset = new Point();
    
    AnimatedShapeView(Context context)
    {
        super(context);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Replaces the size from super with the shape rectangle. Until a layout pass or a
        // setShapeBounds call, that rectangle is empty, so the view measures 0 by 0.
        setMeasuredDimension(bounds.width(), bounds.height());
    }
    
    protected final void setShapeBounds(int left, int top, int right, int bottom)
    {
        bounds.set(left, top, right, bottom);
        shape.setBounds(bounds);
    }
    
    @Override
    protected void onLayout(boolean isChanged, int left, int top, int right, int bottom)
    {
        super.onLayout(isChanged, left, top, right, bottom);
        if (isChanged)
        {
            // The layout edges are in the parent's coordinates, and the bounds are only refreshed
            // when position or size changed.
            setShapeBounds(left, top, right, bottom);
        }
    }
    
    public void animateIn(int delayInMillis)
    {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
        // The overshoot interpolator carries the value a little past 1 before it settles at 1.
        animator.setInterpolator(new OvershootInterpolator());
        animator.setStartDelay(delayInMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
                // Only the parent is invalidated, since the scale is read back through getScale.
                // It stays 0 until the first frame after the start delay.
                scale = (Float) valueAnimator.getAnimatedValue();
                View parent = (View) getParent();
                if (parent != null)
                    parent.invalidate();
            }
        });
        animator.start();
    }
    
    public float getScale()
    {
        return scale;
    }
    
    public Rect getBounds()
    {
        // Returns the field itself, so change it through setShapeBounds to keep the drawable in
        // step.
        return bounds;
    }
    
    public final Point getOffset()
    {
        return offset;
    }
    
    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        shape.draw(canvas);
    }
    
    boolean hitTest(int x, int y)
    {
        // For example, with bounds 10,10,50,50 and offset 5,0, point 55,20 becomes 50,20 and
        // misses, because Rect.contains excludes the right and bottom edges.
        x -= offset.x;
        y -= offset.y;
        return bounds.contains(x, y);
    }
    
    public void reset()
    {
    }
}
