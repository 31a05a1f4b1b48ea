/*
 * Launches each screen named in the screen property through AppHost and waits until its list shows
 * at least as many rows as that screen's track-file array. It then checks the toolbar title
 * against the activity title, prints the rows and the player status line, and checks that the play
 * button is shown. A fresh host is made before the test and shut down after it. Each activity is
 * torn down before the next one is launched.
 */
package com.velvivia.musicalexaamazik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as its launcher does: each screen named by -Dscreen (all eight by default) opens
 * from its launcher entry with the local radio server running, and what it shows is printed.
 * Run: mvn -B -q test -Dtest=StartScreen -Dscreen=Radio251106
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.shutDown();
    }

    @Test
    public void opensEachScreenFromItsLauncherEntry() throws Exception {
        // The property is a comma-separated list of screen names; when it is not set, all eight
        // screens run in this order.
        String screens = System.getProperty("screen", "Radio251106,Radio251107,Radio251108,Radio251109,"
                + "Radio251110,Radio251111,Radio251112,Radio251113");
        for (String screen : screens.split(",")) {
            ActivityController<Activity> controller = host.launch(screen);
            Activity activity = controller.get();
            final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            // A screen with a playlist file lists its streams once the manager has expanded it
            final int rows = list.getResources().getStringArray(activity.getResources().getIdentifier(
                    screen + "_track_files", "array", activity.getPackageName())).length;
            // The adapter may not be set yet, so it is checked for null before its count; the wait
            // ends once the count reaches the number of track files, not when it equals it.
            host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= rows);
            String title = ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
            assertEquals(activity.getTitle().toString(), title);
            System.out.println(screen + ": " + title);
            // Prints every row the adapter holds, numbered from 1. This can be more rows than the
            // track-file count waited for.
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                TextView row = (TextView) AppHost.row(activity, i).findViewById(R.id.row_title);
                System.out.println("  " + (i + 1) + ". " + row.getText());
            }
            TextView status = (TextView) activity.findViewById(R.id.track_title);
            System.out.println("  [" + status.getText() + "  "
                    + ((TextView) activity.findViewById(R.id.time_current)).getText() + "  play | stop]");
            assertTrue(activity.findViewById(R.id.play).isShown());
            // its receivers would otherwise hear the next screen's broadcasts
            controller.pause().stop().destroy();
        }
    }
}
