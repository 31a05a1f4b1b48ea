/*
 * A test host, built once per test and ended with shutDown. Its constructor starts or reuses the
 * shared radio server, gives every media source a fixed duration, registers tags for two served
 * files, and routes bindService calls to the player and cache services. Those services are created
 * lazily, with one controller per class held in the services map. runUntil pumps started services
 * and the main looper until a condition holds, and the static helpers read views, menus, dialogs
 * and sent intents from a screen.
 */
package com.velvivia.musicalexaamazik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import localradio.LocalRadioServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs the app under Robolectric as a device would: the local radio server of stubs/ on the port
 * the track arrays name, media for Robolectric's MediaPlayer, and the services the screens start
 * and bind, one instance per class. Screens open from their launcher entries.
 */
final class AppHost {
    /**
     * Duration in milliseconds that Robolectric's MediaPlayer reports for every source.
     */
    static final int MEDIA_MILLIS = 60000;
    /**
     * Static, so one server serves every host in the JVM; it is null until started here and again
     * after stopRadio.
     */
    private static LocalRadioServer radio;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, created on first use; its size also supplies the start id
     * passed to startCommand.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    AppHost() throws IOException {
        if (radio == null) {
            // A BindException means the port is taken; radio stays null and construction goes on,
            // so the next host tries to start it again.
            try {
                radio = LocalRadioServer.start(LocalRadioServer.DEFAULT_PORT, new File("stubs/localradio/stations"));
            } catch (BindException alreadyRunning) {
                // a server started earlier in this JVM, or by hand, serves the same stations
            }
        }
        // Every stream, file and asset plays for a minute
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_MILLIS, 0));
        // The files' tags, as a device's codec reads them from their LIST INFO chunks
        tag("news.wav", "Evening Bulletin", "Local Radio News", "Bulletins", "2025");
        tag("lounge.wav", "Slow Evening", "Local Radio Lounge", "Lounge Sessions", "2024");
        // A bind reaches the cache service with its plain intent, the player with any other
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                get(AudioService.class).onBind(new Intent()));
        // runStartedServices skips intents equal to this one, so a cache intent that also carries
        // an action, such as DOWNLOAD, is run as a start rather than treated as a bind.
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                get(AudioCacheService.class).onBind(cache));
    }

    private static void tag(String file, String... values) {
        // The key must equal the data source the app's retriever sets, the URL plus an empty
        // header map, as in UrlMetadataTask; it always uses DEFAULT_PORT, whichever server holds
        // it.
        DataSource source = DataSource.toDataSource("http://localhost:" + LocalRadioServer.DEFAULT_PORT + "/files/" + file,
                new HashMap<String, String>());
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        // Values pair with keys by position (title, artist, album, year); extra values are ignored
        // and too few throw an index error.
        for (int i = 0; i < keys.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(source, keys[i], values[i]);
        }
    }

    /** Takes the radio server down, for a test of an unreachable server; the next host starts it again. */
    static void stopRadio() {
        // With a server started elsewhere, radio is null and nothing is stopped; otherwise
        // clearing radio makes the next constructor start it again.
        if (radio != null) {
            radio.stop();
            radio = null;
        }
    }

    /** Opens the screen whose launcher entry names the class, as the launcher does. */
    @SuppressWarnings("unchecked")
    <T extends Activity> ActivityController<T> launch(String screen) throws ClassNotFoundException {
        // Only the package's own launcher activities are searched, and the match is on the class
        // name's last segment, e.g. "Radio251107" matches any class ending in ".Radio251107".
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (entry.activityInfo.name.endsWith("." + screen)) {
                Intent intent = new Intent(main).setClassName(app, entry.activityInfo.name)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // setup takes the activity through create, start, post-create, resume and visible,
                // so the screen is returned resumed.
                return Robolectric.buildActivity((Class<T>) Class.forName(entry.activityInfo.name), intent).setup();
            }
        }
        throw new AssertionError("no launcher entry for " + screen);
    }

    @SuppressWarnings("unchecked")
    <S extends Service> ServiceController<S> service(Class<S> cls) {
        // The unchecked cast holds because the map only stores a controller under its own service
        // class.
        ServiceController<S> controller = (ServiceController<S>) services.get(cls);
        if (controller == null) {
            // create runs onCreate once; later calls for the class reuse this instance, as a
            // device keeps one running service.
            services.put(cls, controller = Robolectric.buildService(cls).create());
        }
        return controller;
    }

    <S extends Service> S get(Class<S> cls) {
        return service(cls).get();
    }

    /** Runs the started services and the main looper until the condition holds. */
    void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for at most 15 seconds of wall time, since downloads and tasks run on
        // real threads; the condition is tested before each round.
        for (long end = System.nanoTime() + 15_000_000_000L; !condition.getAsBoolean(); Thread.sleep(10)) {
            // Fails the test with "timed out" instead of looping forever.
            assertTrue("timed out", System.nanoTime() < end);
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One last idle delivers anything posted during the round that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void runStartedServices() {
        // Drains every recorded start, including those made while earlier ones were handled.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric records a bind as a start too: these two intents are only ever bound
            if ("com.velvivia.musicalexaamazik.audio.action.START".equals(intent.getAction())
                    || intent.filterEquals(new Intent(app, AudioCacheService.class))) {
                continue;
            }
            try {
                // Each start goes to its class's single controller, with the number of controllers
                // as the start id, e.g. 2 once the player and the cache service both exist.
                service((Class) Class.forName(intent.getComponent().getClassName()))
                        .withIntent(intent).startCommand(0, services.size());
            } catch (ClassNotFoundException e) {
                // A started intent naming a class that cannot be loaded is a test setup error.
                throw new AssertionError(e);
            }
        }
    }

    /** The row view of the list's position, laid out as the screen shows it. */
    static View row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A fixed 800 by 2000 layout makes the RecyclerView bind its rows; a position that does
        // not fit has no view holder, and the call then throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The item of the group in the context menu that a long press on the row opens. */
    static MenuItem contextItem(Activity screen, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Fills the builder as a long press would, through the row's context menu listener.
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Returns the first item of the group, so a group with several items yields its first
            // one.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no item of group " + group + " in " + menu);
    }

    /** The text of the view of the id under the parent. */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The text of the screen's view of the id. */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text of the dialog's view of the id. */
    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The title the list's row shows. */
    static String rowTitle(Activity screen, int position) {
        return text(row(screen, position), R.id.row_title);
    }

    /** Advances the paused main looper by the time, running what falls due. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The item of the screen's options menu, as its toolbar holds it. */
    static MenuItem option(Activity screen, int id) {
        // Reads the menu the toolbar already holds, whereas optionsMenu builds a fresh one.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** The options menu the screen's own onCreateOptionsMenu builds. */
    static Menu optionsMenu(Activity screen) {
        Menu menu = new RoboMenu(screen);
        // Only onCreateOptionsMenu runs here; no prepare step adjusts the items afterwards.
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Taps the row and runs until the player plays; returns the player. */
    AudioService play(Activity screen, int position) throws InterruptedException {
        // The click starts playback through the app; runUntil pumps services and the looper until
        // the player reports playing.
        row(screen, position).performClick();
        AudioService player = get(AudioService.class);
        runUntil(player::isPlaying);
        return player;
    }

    /**
     * Opens Track info from the row's context menu and waits for its dialog. Robolectric prepares a
     * managed dialog only when it creates it: the last one is dropped, so that this one is prepared
     * with its own info, as on a device.
     */
    AlertDialog trackInfo(Activity screen, int position) throws InterruptedException {
        screen.removeDialog(2);
        screen.onContextItemSelected(contextItem(screen, position, 6));
        return trackInfoShown();
    }

    /** Runs until a track-info dialog shows, and returns it. */
    AlertDialog trackInfoShown() throws InterruptedException {
        // Only the newest dialog is checked, so this returns whichever AlertDialog is showing
        // last.
        runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the dialog's button; the dialog hands the tap to its listener through the main looper. */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the share the screen started last, checked to be a send. */
    static String sentText(Activity screen) {
        // Robolectric removes the intent as it hands it out, so a second call looks at the next
        // started activity.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * From now on, the screen's playlist manager's broadcasts of the names (PLAYLIST_NOT_LOADED, ERROR, ...),
     * each as "broadcast.<name> <its STATUS extra>", in the order sent.
     */
    List<String> managerBroadcasts(String screen, String... names) {
        // Actions are per screen, e.g. screen "Radio251106" and name "ERROR" give
        // com.velvivia.musicalexaamazik.Radio251106.PlaylistManager.broadcast.ERROR; the STATUS
        // extra key is the same for all screens.
        final String prefix = "com.velvivia.musicalexaamazik." + screen + ".PlaylistManager.";
        final List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // A filter matches only if it lists every category of the intent, so this accepts
        // broadcasts sent with CATEGORY_DEFAULT as well as those sent with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver stays registered with the process-wide manager, so the returned list keeps
        // growing for the rest of the test.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Entries keep only the text after the prefix, e.g. "broadcast.ERROR" followed by
                // the status; a missing STATUS prints as "null".
                broadcasts.add(intent.getAction().substring(prefix.length()) + " "
                        + intent.getStringExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.STATUS"));
            }
        }, filter);
        return broadcasts;
    }

    /** Ends the services, whose receivers would otherwise outlive the test. */
    void shutDown() {
        for (ServiceController<? extends Service> controller : services.values()) {
            // The map keeps the destroyed controllers, so get after shutDown returns a destroyed
            // service.
            controller.destroy();
        }
    }
}
