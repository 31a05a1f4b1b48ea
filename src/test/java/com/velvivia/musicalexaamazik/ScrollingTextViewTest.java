/*
 * Inflates the radio controls under the app theme and checks that the track title is a
 * ScrollingTextView that stays focused after clearFocus and scrolls as a MARQUEE.
 */
package com.velvivia.musicalexaamazik;

import static org.junit.Assert.assertTrue;

import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScrollingTextViewTest {

    @Test
    public void controlsTitleIsAMarqueeThatKeepsFocus() {
        View controls = LayoutInflater.from(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
                .inflate(R.layout.radio_controls, null);
        TextView title = (TextView) controls.findViewById(R.id.track_title);
        assertTrue(title instanceof ScrollingTextView);
        // A TextView marquee runs only while the view is focused or selected, so this check passes
        // only if the view still reports focus right after clearFocus.
        title.clearFocus();
        assertTrue(title.isFocused());
        assertTrue(title.getEllipsize() == TextUtils.TruncateAt.MARQUEE);
    }
}
