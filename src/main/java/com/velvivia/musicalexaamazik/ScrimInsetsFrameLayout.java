/*
 * Frame layout that paints a drawable, read from the insetForeground attribute, over the strips
 * along its edges that system-window insets cover. fitSystemWindows stores the insets and turns
 * drawing on only when a drawable exists. draw() then renders the children first and fills the
 * top, bottom, left and right strips over them. The drawable's callback points at this view only
 * while it is attached to a window.
 */
package com.velvivia.musicalexaamazik;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * <p>
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(android.graphics.Rect)}, i.e. the area above UI chrome (status and nav bars, overlay action bars).
 * </p>
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    /**
     * Scrim painted into each inset strip; it is null when the attribute is absent, and drawing
     * then stays off.
     */
    private Drawable scrimDrawable;
    /**
     * Copy of the last insets; it is null until fitSystemWindows runs, and draw() paints no scrim
     * before then.
     */
    private Rect insets;
    /**
     * Reused for every strip, so draw() allocates nothing per frame.
     */
    private Rect tempRect = new Rect();
    private OnInsetsCallback insetsCallback;

    public interface OnInsetsCallback {
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Reads the ScrimInsetsFrameLayout styleable, which the linear and relative variants read
        // as well.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (typedArray == null) {
            return;
        }
        scrimDrawable = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        typedArray.recycle();
        // Drawing stays off until fitSystemWindows supplies insets.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Example: in a 1080 by 1920 view with insets top 63 and bottom 126, the strips are
        // (0,0,1080,63) and (0,1794,1080,1920). The side strips run only from 63 to 1794, so the
        // corners are painted once, and they are empty when the left and right insets are 0.
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Shifting by the scroll offset keeps the strips at the visible edges when content
            // scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempRect.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Bottom
            tempRect.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Left
            tempRect.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Right
            tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied because the caller may reuse the passed Rect; returning true consumes the insets,
        // so they are not applied as padding.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        // Schedules a redraw on the next animation frame so the new strips appear.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets an animated or state-changing drawable invalidate this view;
            // onDetachedFromWindow clears the callback, so the drawable no longer refers to the
            // view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback callback) {
        this.insetsCallback = callback;
    }
}
