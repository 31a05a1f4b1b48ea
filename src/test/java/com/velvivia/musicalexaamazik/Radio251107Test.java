/*
 * Drives the Radio251107 screen under Robolectric through a fresh AppHost per test. Each test
 * launches the screen and acts on it through its list rows, context menu, options menu and
 * transport buttons. It then polls with host.runUntil until the screen and services have reacted,
 * and asserts on views, dialogs, broadcasts or AudioService state. Some tests skip the screen and
 * send intents straight to Radio251107_PlaylistManager, reading back what it broadcasts for an
 * empty file, a cancelled expansion and a queued save.
 */
package com.velvivia.musicalexaamazik;

import static com.velvivia.musicalexaamazik.AppHost.idle;
import static com.velvivia.musicalexaamazik.AppHost.optionsMenu;
import static com.velvivia.musicalexaamazik.AppHost.sentText;
import static com.velvivia.musicalexaamazik.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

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

/** Radio251107: a screen whose list is built from its arrays, run from its launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class Radio251107Test {
    /**
     * The first row's URI. Share text is expected to end with it, and the cache test uses it as
     * the key of the playing stream.
     */
    private static final String STREAM = "http://localhost:47806/news/";
    /**
     * Cache key of the bundled asset row, under which the cache test plants a saved record.
     */
    private static final String ASSET = "com.velvivia.musicalexaamazik.Radio251107/silence.wav";
    /**
     * Not final because theShuffleChosenStaysForTheListOfTheNextStart shuts this host down and
     * puts a second one here, which tearDown then ends.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // A new host per test, so no activity or service outlives the test that made it.
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Runs after a failed test too, ending the host this test used.
        host.shutDown();
    }

    private Radio251107 open() throws Exception {
        // Only the activity is kept. Tests that drive lifecycle steps call host.launch themselves
        // to hold on to the controller.
        return host.<Radio251107>launch("Radio251107").get();
    }

    /** Opens track info on row i from its context menu; returns the dialog that ends the lookup. */
    private Dialog trackInfo(Radio251107 screen, int i) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it; the platform does so on every show
        screen.removeDialog(Radio251107.DIALOG_INFO_LIST);
        // Picking the GROUP_INFO item for row i starts the lookup, which first shows a progress
        // dialog.
        screen.onContextItemSelected(AppHost.contextItem(screen, i, Radio251107.GROUP_INFO));
        // Remembered so the wait below can tell the finished info dialog apart from the progress
        // one.
        final Dialog progress = ShadowDialog.getLatestDialog();
        // The info dialog is the first showing dialog that is not the progress one. Waiting on
        // isShowing alone would return the progress dialog.
        host.runUntil(() -> ShadowDialog.getLatestDialog() != progress && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensWithItsRowsBuiltWithoutTheNetwork() throws Exception {
        // the rows are there at once, before any service or network answer has run
        Radio251107 screen = open();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // No wait comes before this count, so the three rows must exist as soon as launch returns.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("News stream", text(AppHost.row(screen, 0), R.id.row_title));
        assertEquals("Silence", text(AppHost.row(screen, 1), R.id.row_title));
        assertEquals("News file", text(AppHost.row(screen, 2), R.id.row_title));
        // no playlist manager is asked for anything
        for (Intent started; (started = shadowOf(host.app).getNextStartedService()) != null; ) {
            // Any start aimed at the playlist manager fails the test.
            assertNotEquals(Radio251107_PlaylistManager.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void tappingARowPlaysItAndTheControlsAct() throws Exception {
        Radio251107 screen = open();
        // Fetched once up front so the waits below can poll its state.
        AudioService player = host.get(AudioService.class);
        host.play(screen, 0);
        assertEquals("News stream", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertFalse(screen.findViewById(R.id.play).isShown());
        assertTrue(screen.findViewById(R.id.pause).isShown());
        // Only the playing row shows its state marker. Row 1 stays INVISIBLE rather than GONE.
        assertEquals(View.VISIBLE, AppHost.row(screen, 0).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, AppHost.row(screen, 1).findViewById(R.id.row_state).getVisibility());
        // 2100 ms is just over two seconds, so the elapsed time reads 0:02 with a little margin.
        idle(2100);
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        host.runUntil(() -> player.isPaused());
        assertTrue(screen.findViewById(R.id.play).isShown());
        View time = screen.findViewById(R.id.time_current);
        // While paused the elapsed time blinks. One 500 ms step flips its visibility and the next
        // flips it back.
        int before = time.getVisibility();
        idle(500);
        assertNotEquals(before, time.getVisibility());
        idle(500);
        assertEquals(before, time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        host.runUntil(() -> player.isPlaying());
        // Playing again leaves the time visible whatever phase the blink was in.
        assertEquals(View.VISIBLE, time.getVisibility());
        screen.findViewById(R.id.stop).performClick();
        host.runUntil(() -> player.isStopped());
        // Stopping clears the current track, so the title falls back to "No track".
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertTrue(screen.findViewById(R.id.play).isShown());
    }

    @Test
    public void contextMenuShowsTheStationsStatusPageAndSharesTheRow() throws Exception {
        Radio251107 screen = open();
        View info = trackInfo(screen, 0).findViewById(R.id.title_text).getRootView();
        // The expected text is joined with the platform separator, so the comparison holds on any
        // OS the tests run on.
        String line = System.getProperty("line.separator");
        // The title is the row's title, a blank line, then the station's own stream title.
        assertEquals("News stream" + line + line + "News - news.wav", text(info, R.id.title_text));
        // Counts and bitrate come live from the server, so they are matched as digits. Only the
        // maximum of 32 is fixed.
        assertTrue(text(info, R.id.shoutcast_text).matches("Online" + line + "Listeners: \\d+ \\(\\d+ unique\\)" + line
                + "Peak listeners: \\d+" + line + "Maximum listeners: 32" + line + "Bitrate: \\d+ kbps"));
        // the file shows its row's title and description
        info = trackInfo(screen, 2).findViewById(R.id.title_text).getRootView();
        // Row 2 is a file rather than a stream, so its dialog shows the row's own title and
        // description.
        assertEquals("News file", text(info, R.id.title_text));
        assertEquals("The news.wav file of the local radio server, to download", text(info, R.id.description_text));

        // Returns true for the share group. sentText reads the shared text, which is "Listening
        // to", the title, then the URI.
        assertTrue(screen.onContextItemSelected(AppHost.contextItem(screen, 0, Radio251107.GROUP_SHARE)));
        assertEquals("Listening to News stream " + STREAM, sentText(screen));
    }

    @Test
    public void trackInfoOfAnUnreachableStationShowsTheTitleOnly() throws Exception {
        Radio251107 screen = open();
        // the station's server is down: nothing listens on a port just freed (other test runs on
        // this machine may share the radio server, so it is not stopped)
        int port;
        // Port 0 lets the OS pick a free port. Closing the socket at the end of the try leaves
        // that port with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ((AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0)).uri =
                "http://localhost:" + port + "/news/";
        View info = trackInfo(screen, 0).findViewById(R.id.title_text).getRootView();
        assertEquals("News stream", text(info, R.id.title_text));
        // With no status page the station block is GONE and only the title remains.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void optionsMenuSharesStopsAndSetsTheModes() throws Exception {
        Radio251107 screen = open();
        AudioService player = host.get(AudioService.class);
        // With nothing played yet, go-to-current-track can only report a toast.
        screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // Sharing needs a current track, so row 0 is played first.
        host.play(screen, 0);
        screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.share));
        // The options share starts an activity directly, so the text is read from that intent's
        // EXTRA_TEXT.
        assertEquals("Listening to News stream " + STREAM,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Each mode item changes the player's playlist at once with no wait, and each mode is
        // checked set and then unset.
        screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getPlaylist().shuffleMode);
        screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
        screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.repeat_mode_off));
        assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);

        screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.stop));
        // The stop option reaches the same stopped state as the stop button, so play shows again.
        host.runUntil(() -> player.isStopped());
        assertTrue(screen.findViewById(R.id.play).isShown());
    }

    @Test
    public void theShuffleChosenStaysForTheListOfTheNextStart() throws Exception {
        // The controller is kept so the screen can be taken down through its full lifecycle.
        ActivityController<Radio251107> controller = host.launch("Radio251107");
        controller.get().onOptionsItemSelected(optionsMenu(controller.get()).findItem(R.id.shuffle_mode_on));
        // Destroying the screen and the whole host means only stored state can carry the shuffle
        // into the next start.
        controller.pause().stop().destroy();
        host.shutDown();
        host = new AppHost();
        host.launch("Radio251107");
        final AudioService player = host.get(AudioService.class);
        // The new host's player gets its playlist some time after launch, so the check waits for
        // one.
        host.runUntil(() -> player.getPlaylist() != null);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
    }

    @Test
    public void aBlankSavedListIsReportedAsALoadError() throws Exception {
        // Gathers the manager's broadcasts of these three kinds, each recorded as its action and
        // its extra as the assertions below show.
        final List<String> broadcasts = host.managerBroadcasts("Radio251107", "PLAYLIST_NOT_LOADED", "ERROR", "PLAYLIST_SAVED");
        // Opening and closing with MODE_PRIVATE leaves a zero-byte list file.
        host.app.openFileOutput("Radio251107_playlist.json", Context.MODE_PRIVATE).close();
        host.app.startService(Radio251107_PlaylistManager.createLoadIntent(host.app, "Radio251107_playlist.json"));
        // Exactly one broadcast is expected, so the wait stops at the first.
        host.runUntil(() -> broadcasts.size() == 1);
        assertEquals("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING", broadcasts.get(0));
        // The manager's stored status also reads ERROR_LOADING, not just the broadcast.
        assertEquals(PlaylistStatus.ERROR_LOADING, Radio251107_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void aCancelledExpansionIsReportedOnce() throws Exception {
        final List<String> broadcasts = host.managerBroadcasts("Radio251107", "PLAYLIST_NOT_LOADED", "ERROR", "PLAYLIST_SAVED");
        // A current playlist gives the EXPAND request something to act on.
        Radio251107_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Radio251107/list", "Jazz Radio").build());
        String action = Radio251107_PlaylistManager.getActionPrefix() + "action.";
        host.app.startService(new Intent(action + "CANCEL", null, host.app, Radio251107_PlaylistManager.class));
        // CANCEL goes in before EXPAND, yet the expected broadcasts show that expansion ending as
        // cancelled.
        host.app.startService(new Intent(action + "EXPAND", null, host.app, Radio251107_PlaylistManager.class));
        // a save queued after them shows when the two have ended
        host.app.startService(new Intent(action + "SAVE", null, host.app, Radio251107_PlaylistManager.class)
                .putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME", "Radio251107_playlist.json"));
        // The save's broadcast carries a null extra, and it is the last one expected.
        host.runUntil(() -> broadcasts.contains("broadcast.PLAYLIST_SAVED null"));
        // Exact equality shows a single cancellation error and nothing else before the save.
        assertEquals(Arrays.asList("broadcast.ERROR CANCELLED_EXPANDING", "broadcast.PLAYLIST_SAVED null"), broadcasts);
    }

    @Test
    public void assetTrackInfoShowsItsOwnTextAndRecreatingKeepsItTheListAndTheStatus() throws Exception {
        ActivityController<Radio251107> controller = host.launch("Radio251107");
        // Playing row 0 gives the screen a track title that recreating must keep.
        host.play(controller.get(), 0);
        View info = trackInfo(controller.get(), 1).findViewById(R.id.title_text).getRootView();
        assertEquals("Silence", text(info, R.id.title_text));
        assertEquals("A silent track bundled with the app", text(info, R.id.description_text));
        // The asset has no status page, so its station block is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // Recreating tears the activity down and builds a new one, which must show the managed
        // dialog again.
        controller.recreate();
        host.runUntil(() -> ShadowDialog.getLatestDialog().isShowing());
        Radio251107 screen = controller.get();
        // The rebuilt screen has all three rows and the title of the track still playing.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("News stream", text(screen.getWindow().getDecorView(), R.id.track_title));
        info = ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
        assertEquals("Silence", text(info, R.id.title_text));
        assertEquals("A silent track bundled with the app", text(info, R.id.description_text));
    }

    @Test
    public void withTheCacheBoundTheRecordsFollowTheFilesAndThePlayingTrack() throws Exception {
        ActivityController<Radio251107> controller = host.launch("Radio251107");
        final AudioCacheService cache = host.get(AudioCacheService.class);
        host.play(controller.get(), 0);
        // a saved copy of the asset whose file is gone
        cache.cacheMap.setFileName(ASSET, "gone.wav");
        cache.cacheMap.setStatus(ASSET, CacheItem.CacheState.DOWNLOADED);
        cache.cacheMap.setCached(ASSET, true);
        controller.pause().stop();
        // Leaving and coming back to the screen makes it bring the cache records in line.
        controller.restart().start().resume();
        // The stream playing in row 0 should be marked STREAMING.
        host.runUntil(() -> cache.getItem(STREAM).state == CacheItem.CacheState.STREAMING);
        // The asset's record loses its saved flag because its file is missing.
        host.runUntil(() -> !cache.getItem(ASSET).saved);
    }
}
