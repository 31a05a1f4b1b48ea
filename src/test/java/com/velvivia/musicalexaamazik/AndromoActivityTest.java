/*
 * Launches the Radio251107 screen, gives its root layout insets of 24 at the top and 48 at the
 * bottom, and draws it onto a Canvas that records only non-empty rectangles painted in the scrim
 * colour. Exactly two bands are expected, each spanning the full width: one over the top inset and
 * one over the bottom inset.
 */
package com.velvivia.musicalexaamazik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The base activity's root view, on a screen opened from its launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    @Test
    public void screenRootDrawsItsScrimOverTheInsetsItIsGiven() throws Exception {
        AppHost host = new AppHost();
        Activity screen = host.launch("Radio251107").get();
        ScrimInsetsLinearLayout root = (ScrimInsetsLinearLayout)
                ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // Insets are passed in directly, so the result does not depend on the emulated device's
        // system bars.
        root.fitSystemWindows(new Rect(0, 24, 0, 48));
        final List<Rect> scrims = new ArrayList<>();
        root.draw(new Canvas() {
            @Override
            public void drawRect(Rect r, Paint paint) {
                if (paint.getColor() == 0x66000000 && !r.isEmpty()) {
                    scrims.add(new Rect(r));
                }
            }
        });
        // Size is read before shutDown, so the asserts use the laid-out dimensions.
        int w = root.getWidth();
        int h = root.getHeight();
        host.shutDown();
        // A height above 48 keeps the expected bottom band, from h - 48 to h, inside the view.
        assertTrue(h > 48);
        assertEquals(2, scrims.size());
        assertEquals(new Rect(0, 0, w, 24), scrims.get(0));
        assertEquals(new Rect(0, h - 48, w, h), scrims.get(1));
    }
}
