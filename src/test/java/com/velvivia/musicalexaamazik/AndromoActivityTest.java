package com.velvivia.musicalexaamazik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The base activity and its helpers as the screens use them, through a screen reduced to those
 * calls (the screens themselves need other areas' classes).
 */
@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    public static class Screen extends AndromoActivity {
        MenuItem refreshItem;

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Radio251106_activity_title);
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            stub.inflate();
            int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            ((TextView) findViewById(R.id.track_title)).setTextColor(
                    ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme)));
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.radio_list_options_menu, menu);
            refreshItem = menu.findItem(R.id.refresh);
            return super.onCreateOptionsMenu(inflater, menu, false);
        }

        void showRefreshing(boolean refreshing) {
            if (refreshing) {
                MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            } else {
                MenuItemCompat.setActionView(refreshItem, (View) null);
            }
        }
    }

    private static Screen open() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return screen;
    }

    @Test
    public void opensWithItsTitleInTheToolbarAndTheControlsInflated() {
        Screen screen = open();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertEquals(screen.getString(R.string.Radio251106_activity_title), toolbar.getTitle().toString());
        assertTrue(screen.findViewById(R.id.music_controls) instanceof LinearLayout);
    }

    @Test
    public void controlsTakeTheToolbarThemesLightForegroundNotTheScreensDarkText() {
        Screen screen = open();
        int title = ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor();
        assertTrue(Color.luminance(title) > 0.8f);
        assertTrue(Color.luminance(ThemeUtils.getPrimaryTextColor(screen)) < 0.2f);
    }

    @Test
    public void menuShowsItsItemsAndRefreshGetsAndLosesItsSpinner() {
        Screen screen = open();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertEquals(9, menu.size());
        MenuItem refresh = menu.findItem(R.id.refresh);
        screen.showRefreshing(true);
        assertNotNull(refresh.getActionView());
        screen.showRefreshing(false);
        assertNull(refresh.getActionView());
    }

    @Test
    public void screenRootDrawsItsScrimOverTheInsetsItIsGiven() {
        Screen screen = open();
        ScrimInsetsLinearLayout root = (ScrimInsetsLinearLayout)
                ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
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
        int w = root.getWidth();
        int h = root.getHeight();
        assertTrue(h > 48);
        assertEquals(2, scrims.size());
        assertEquals(new Rect(0, 0, w, 24), scrims.get(0));
        assertEquals(new Rect(0, h - 48, w, h), scrims.get(1));
    }

    @Test
    public void elapsedTimeReadsMinutesSecondsAndHoursFromAnHour() {
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }
}
