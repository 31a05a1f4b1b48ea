/*
 * Drives the Radio251111 screen under Robolectric and checks its list, transport controls, track
 * info dialog, options menu, playlist manager broadcasts, rotation and cache bookkeeping. The
 * screen is launched through an AppHost, which also hands out the running AudioService and
 * AudioCacheService. Each test gets a fresh host in setUp, and tearDown shuts it down; tests that
 * simulate a new process shut the host down themselves and build another. The service and the
 * track info status fetch finish asynchronously, so most steps act on the UI and then wait with
 * host.runUntil for the player or dialog state the next assertion needs.
 */
package com.velvivia.musicalexaamazik;

import static com.velvivia.musicalexaamazik.AppHost.idle;
import static com.velvivia.musicalexaamazik.AppHost.optionsMenu;
import static com.velvivia.musicalexaamazik.AppHost.press;
import static com.velvivia.musicalexaamazik.AppHost.sentText;
import static com.velvivia.musicalexaamazik.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Radio251111 (Folk Radio) from its launcher entry: a stream and a bundled asset, no playlist file. */
@RunWith(RobolectricTestRunner.class)
public class Radio251111Test {
    /**
     * Stream URI of row 0. The share text ends with it, and a failed status fetch records it in
     * lastFailedUri.
     */
    private static final String STREAM = "http://localhost:47806/news/";
    /**
     * Cache key of the bundled asset. The cache test marks it downloaded and expects the bound
     * cache to find its file and report it saved.
     */
    private static final String ASSET = "com.velvivia.musicalexaamazik.Radio251111/silence.wav";

    private AppHost host;
    /**
     * The host's AudioService, kept so tests can wait on isPaused, isPlaying and isStopped. It
     * must be fetched again whenever the host is rebuilt, as the shuffle test does.
     */
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        player = host.get(AudioService.class);
    }

    @After
    public void tearDown() {
        // Runs after every test. Tests that restart the app replace the host first, so this always
        // shuts down the latest one.
        host.shutDown();
    }

    @Test
    public void opensWithItsTitleControlsAndStationsBuiltWithoutTheNetwork() throws Exception {
        Radio251111 screen = open().get();
        // the rows are there at once: no service has run, nothing was fetched
        assertEquals("Folk Radio", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        // Three rows: the stream, the bundled asset and the news file that the track info test
        // opens as row 2.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("News stream", text(AppHost.row(screen, 0), R.id.row_title));
        assertEquals("A silent track bundled with the app", text(AppHost.row(screen, 1), R.id.row_description));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.stop).getVisibility());
        // no playlist file to refresh
        assertNull(optionsMenu(screen).findItem(R.id.refresh));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsPauseResumeAndStop() throws Exception {
        Radio251111 screen = open().get();
        // The title, the play/pause swap and the row markers are checked right after host.play,
        // with no further wait.
        host.play(screen, 0);
        assertEquals("News stream", text(screen, R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, AppHost.row(screen, 0).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, AppHost.row(screen, 1).findViewById(R.id.row_state).getVisibility());
        // 2100 ms of looper time covers two full seconds of playback, so the elapsed time reads
        // 0:02. The extra 100 ms keeps the check clear of the second boundary.
        idle(2100);
        assertEquals("0:02", text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        host.runUntil(() -> player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // While paused, the elapsed time blinks. The state is recorded first and compared after
        // each 500 ms step, so the check does not assume it starts VISIBLE.
        int shown = time.getVisibility();
        idle(500);
        assertTrue(time.getVisibility() != shown);
        idle(500);
        assertEquals(shown, time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        host.runUntil(() -> player.isPlaying());
        // Resuming ends the blink and leaves the elapsed time shown.
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.stop).performClick();
        host.runUntil(() -> player.isStopped());
        // the stop blanks the title, and the empty now-playing text that follows reads "No track"
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // The stopped track's row loses its playing marker.
        assertEquals(View.INVISIBLE, AppHost.row(screen, 0).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void trackInfoShowsTheStationStatusOrTheRowAloneAndShareSendsTheRow() throws Exception {
        Radio251111 screen = open().get();
        Dialog info = trackInfo(screen, 0);
        // For a stream, the dialog title joins the row title and the stream's now-playing text,
        // with a blank line between them.
        assertEquals("News stream\n\nNews - news.wav", text(info, R.id.title_text));
        // Only the two ends of the status text are fixed. The listener count between them is
        // whatever the local server reports.
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Online\nListeners: "));
        assertTrue(text(info, R.id.shoutcast_text).endsWith("\nMaximum listeners: 32\nBitrate: 128 kbps"));
        // Closing also removes the managed dialog, so the next trackInfo call creates and prepares
        // a new one.
        close(screen, info);

        // the asset's tags are not shown: its title and description alone
        info = trackInfo(screen, 1);
        assertEquals("Silence", text(info, R.id.title_text));
        assertEquals("A silent track bundled with the app", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        close(screen, info);

        // the screen blanks the file's tags: its row's title and description show
        info = trackInfo(screen, 2);
        assertEquals("News file", text(info, R.id.title_text));
        assertEquals("An audio file of the local radio server, to download", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        close(screen, info);

        // Context item 4 on row 0 shares the row; sentText reads back the text that was sent.
        screen.onContextItemSelected(AppHost.contextItem(screen, 0, 4));
        assertEquals("Listening to News stream " + STREAM, sentText(screen));
    }

    @Test
    public void anUnreadableStatusPageShowsTheRowAloneAndIsNotFetchedAgain() throws Exception {
        Radio251111 screen = open().get();
        Dialog info;
        // Saved first, so the finally block restores the default selector even if the dialog never
        // appears.
        ProxySelector proxies = ProxySelector.getDefault();
        // every HTTP request goes to a closed port (the radio server may be another JVM's)
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("localhost", closedPort())));
        try {
            // The status fetch runs on this first track info request, while every request is still
            // routed to the closed port.
            info = trackInfo(screen, 0);
        } finally {
            ProxySelector.setDefault(proxies);
        }
        assertEquals("News stream", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The screen records the URI whose status page could not be read.
        assertEquals(STREAM, screen.lastFailedUri);
        close(screen, info);
        // the failed page is remembered: the next request shows the row at once, without a fetch
        screen.onContextItemSelected(AppHost.contextItem(screen, 0, 6));
        // No task is started for the remembered URI, so the dialog can only come from the looper
        // drain that follows.
        assertNull(screen.trackInfoTask);
        // Draining the main looper lets the screen show the dialog it posted without any fetch.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.showingTrackInfo);
        assertEquals("News stream", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void optionsMenuSharesStopsAndSetsShuffleAndRepeat() throws Exception {
        Radio251111 screen = open().get();
        host.play(screen, 0);
        Menu menu = optionsMenu(screen);
        // Share from the options menu starts an activity whose EXTRA_TEXT names the playing row
        // and its URI.
        screen.onOptionsItemSelected(menu.findItem(R.id.share));
        assertEquals("Listening to News stream " + STREAM,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        // The test expects this toast even while row 0 is playing.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        // Both modes are also stored in the preferences as their enum names, under PLAYLIST_MODE
        // and REPEAT_MODE.
        assertEquals("SHUFFLE", prefs(screen).getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs(screen).getString("REPEAT_MODE", null));
        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        // Turning shuffle off and choosing single repeat map to SEQUENTIAL and ONE_TRACK.
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);

        screen.onOptionsItemSelected(menu.findItem(R.id.stop));
        host.runUntil(() -> player.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theShuffleChosenIsKeptByTheListOfTheNextStart() throws Exception {
        ActivityController<Radio251111> controller = open();
        controller.get().onOptionsItemSelected(optionsMenu(controller.get()).findItem(R.id.shuffle_mode_on));
        // The first screen is fully torn down before the host is replaced.
        controller.pause().stop().destroy();
        // the app starts again: new services, the same preferences
        host.shutDown();
        host = new AppHost();
        player = host.get(AudioService.class);
        // Shuffle is checked only after a play, once the new service holds the list built for this
        // start.
        host.play(open().get(), 0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
    }

    /** The playlist manager, started as a screen whose tracks name a playlist file starts it. */
    @Test
    public void theManagerReportsAnEmptySavedListAsALoadErrorAndACancelledExpandOnce() throws Exception {
        // The manager's action names are this prefix plus action.CANCEL, action.EXPAND or
        // action.SAVE, as the intents below build them.
        final String prefix = Radio251111_PlaylistManager.getActionPrefix();
        // Collects the manager's broadcasts of the three named kinds in arrival order, each as a
        // "broadcast.KIND detail" string.
        final List<String> sent = host.managerBroadcasts("Radio251111", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "ERROR");
        // Creates a zero-length saved list. createNewFile must return true, so a file left from
        // another run fails the test here.
        assertTrue(new File(host.app.getFilesDir(), "Radio251111_playlist.json").createNewFile());
        host.app.startService(Radio251111_PlaylistManager.createLoadIntent(host.app, "Radio251111_playlist.json"));
        host.runUntil(() -> !sent.isEmpty());
        // The empty file fails to load and is reported exactly once, as PLAYLIST_NOT_LOADED with
        // ERROR_LOADING.
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING"), sent);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.id = "Radio251111/radio_playlist_900634_666270_251111";
        // The expand acts on the manager's current playlist, which is set here to one built with
        // only an id.
        Radio251111_PlaylistManager.setCurrentPlaylist(builder.build());
        // a save queued last tells when the manager has done the expand
        for (String action : new String[] {"action.CANCEL", "action.EXPAND", "action.SAVE"}) {
            host.app.startService(new Intent(prefix + action, null, host.app, Radio251111_PlaylistManager.class)
                    .putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME", "Radio251111_playlist.json"));
        }
        // The save is the last intent queued, so its report means the cancel and the expand have
        // already been handled.
        host.runUntil(() -> sent.contains("broadcast.PLAYLIST_SAVED null"));
        // The cancel comes before the expand, so the expand reports CANCELLED_EXPANDING exactly
        // once. The save, which carries a file name, then reports a null detail.
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING", "broadcast.ERROR CANCELLED_EXPANDING",
                "broadcast.PLAYLIST_SAVED null"), sent);
    }

    @Test
    public void rotationKeepsTheListTheStatusTextAndAnOpenTrackInfoDialog() throws Exception {
        ActivityController<Radio251111> controller = open();
        host.play(controller.get(), 0);
        // The asset row's track info dialog is left open across the recreation.
        trackInfo(controller.get(), 1);
        controller.recreate();
        Radio251111 screen = controller.get();
        // Drains the looper so the recreated screen restores its list, its status text and the
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("News stream", text(screen, R.id.track_title));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Silence", text(info, R.id.title_text));
    }

    @Test
    public void theBoundCacheFollowsTheCachedFilesAndThePlayingTrack() throws Exception {
        AudioCacheService.putCacheMap("audio_cache.dat", null); // registered statically by earlier tests
        AudioCacheService cache = host.get(AudioCacheService.class);
        // The bound cache works on this map file. The map fetched next is the one registered under
        // that name.
        cache.setCurrentFile("audio_cache.dat");
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        // the asset was downloaded and its file is there; the stream's kept file is gone
        map.setStatus(ASSET, CacheItem.CacheState.DOWNLOADED);
        map.setFileName(ASSET, "silence.wav");
        // getPath gives the location where the cache expects the downloaded file. The file is
        // created empty, and the check also accepts a file left by an earlier run.
        File file = new File(map.getPath(ASSET));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile() || file.exists());
        // The stream is marked cached under a file name that is never created.
        map.setFileName(STREAM, "gone.wav");
        map.setCached(STREAM, true);

        ActivityController<Radio251111> controller = open();
        // On open, the cache checks each item's file: the asset's file exists, so it is saved, and
        // the stream's is missing, so it is not.
        host.runUntil(() -> cache.getItem(ASSET).saved && !cache.getItem(STREAM).saved);
        // The missing file also resets the stream's state to NONE.
        assertEquals(CacheItem.CacheState.NONE, cache.getItem(STREAM).state);

        // back on the screen while the stream plays, its row is marked streaming
        host.play(controller.get(), 0);
        // A stop-and-restart round trip makes the screen report the playing track to the cache
        // again, which marks the stream STREAMING.
        controller.pause().stop().restart().start().resume();
        host.runUntil(() -> cache.getItem(STREAM).state == CacheItem.CacheState.STREAMING);
    }

    private ActivityController<Radio251111> open() throws ClassNotFoundException {
        ActivityController<Radio251111> controller = host.launch("Radio251111");
        return controller;
    }

    /** Opens the row's track info from its context menu and waits for the dialog. */
    private Dialog trackInfo(Radio251111 screen, int row) throws InterruptedException {
        // Context item 6 opens track info. The wait requires the flag, an AlertDialog as the
        // latest dialog and that dialog showing, because the status fetch may finish after the
        // request returns.
        screen.onContextItemSelected(AppHost.contextItem(screen, row, 6));
        host.runUntil(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Closes the track info with its OK button. Robolectric prepares a managed dialog only when it
     * creates it, where Android prepares it on every showDialog: the closed dialog is removed so
     * that the next one is created and prepared again.
     */
    private static void close(Radio251111 screen, Dialog info) {
        press((AlertDialog) info, DialogInterface.BUTTON_POSITIVE);
        // Pressing OK must clear the flag that the fetch and rotation checks read.
        assertFalse(screen.showingTrackInfo);
        screen.removeDialog(2);
    }

    private static int closedPort() throws IOException {
        // Binds an ephemeral port and releases it on return, so the port is closed when the proxy
        // later points at it, unless another process takes it in between.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static android.content.SharedPreferences prefs(Activity screen) {
        // The preference file and mode from which the options test reads the stored shuffle and
        // repeat names.
        return screen.getSharedPreferences("com.velvivia.musicalexaamazik.AudioActivity", Activity.MODE_PRIVATE);
    }
}
