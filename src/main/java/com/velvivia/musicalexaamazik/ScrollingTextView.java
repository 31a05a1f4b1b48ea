/*
 * Text view that always reports itself focused, so a marquee set on it keeps scrolling without
 * real focus.
 */
package com.velvivia.musicalexaamazik;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        // TextView runs its marquee only while focused, so answering true keeps it running.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Focus loss is swallowed so the marquee does not stop; focus gains still reach TextView.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // A lost window focus is likewise dropped, so the marquee keeps running.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
