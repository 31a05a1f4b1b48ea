/*
 * Drives the Radio251112 screen, whose list is made of stations plus a playlist file that
 * Radio251112_PlaylistManager expands over the network and saves as Radio251112_playlist.json.
 * open waits until the list reaches an expected size. That is five rows when the file is expanded
 * or the saved list is loaded, and three when the server is stopped and nothing was saved.
 * tearDown destroys the screen before shutting down the host, so every test calls open. Tests act
 * through clicks, context items and options, then wait with host.runUntil for a service state, a
 * spinner or the manager status.
 */
package com.velvivia.musicalexaamazik;

import static com.velvivia.musicalexaamazik.AppHost.idle;
import static com.velvivia.musicalexaamazik.AppHost.option;
import static com.velvivia.musicalexaamazik.AppHost.rowTitle;
import static com.velvivia.musicalexaamazik.AppHost.sentText;
import static com.velvivia.musicalexaamazik.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio251112Test {
    /**
     * Stream URI of row 0. Share texts end with it, and the cache test uses it as a key.
     */
    private static final String LOUNGE = "http://localhost:47806/lounge/";
    /**
     * Cache key of the bundled asset in row 1.
     */
    private static final String SILENCE = "com.velvivia.musicalexaamazik.Radio251112/silence.wav";
    /**
     * Action prefix for the manager's intents, to which action.CANCEL or action.SAVE is appended.
     */
    private static final String MANAGER = "com.velvivia.musicalexaamazik.Radio251112.PlaylistManager.";
    private AppHost host;
    private ActivityController<Radio251112> controller;
    private Radio251112 screen;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    /** The screen is closed too: its receivers would otherwise hear the next test's broadcasts. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.shutDown();
    }

    /** Opens the screen from its launcher entry and waits for its list of the given size. */
    private void open(int rows) throws Exception {
        controller = host.launch("Radio251112");
        screen = controller.get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The adapter may be attached or filled after launch, so the wait checks both that it
        // exists and that it has the expected count.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
    }

    private void tap(int id, BooleanSupplier then) throws Exception {
        // Clicks the view, then waits for the condition, usually an AudioService state.
        screen.findViewById(id).performClick();
        host.runUntil(then);
    }

    /** Opens Track info on the row and waits for its dialog. */
    private Dialog trackInfo(int row) throws Exception {
        screen.onContextItemSelected(AppHost.contextItem(screen, row, 6));
        // Waits only for the flag; the dialog returned is whichever is latest once the flag turns
        // on.
        host.runUntil(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensWithThePlaylistFileExpandedAndSavedAndLoadsTheSavedListOnTheNextStart() throws Exception {
        open(5);
        assertEquals("Dance Radio", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(screen.findViewById(R.id.play).isShown() && screen.findViewById(R.id.stop).isShown());
        assertEquals("Lounge stream", rowTitle(screen, 0));
        assertEquals("Silence", rowTitle(screen, 1));
        // Rows 2 and 3 come from the expanded playlist file and carry the streams' now-playing
        // text as titles.
        assertEquals("Lounge - lounge.wav", rowTitle(screen, 2));
        assertEquals("News - news.wav", rowTitle(screen, 3));
        assertEquals("News file", rowTitle(screen, 4));
        // The expanded list is saved after it shows; the test reads the status back through the
        // manager.
        host.runUntil(() -> Radio251112_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        assertTrue(new File(screen.getFilesDir(), "Radio251112_playlist.json").exists());
        controller.pause().stop().destroy();

        // Without the server the playlist file could not be expanded: five rows come from the saved list
        AppHost.stopRadio();
        open(5);
        // Row 3 still has its expanded title, which shows the rows were loaded from the saved
        // file.
        assertEquals("News - news.wav", rowTitle(screen, 3));
    }

    @Test
    public void refreshExpandsAgainWithItsSpinner() throws Exception {
        open(5);
        // Refresh is used only after the first save has finished.
        host.runUntil(() -> Radio251112_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        MenuItem refresh = option(screen, R.id.refresh);
        assertTrue(screen.onOptionsItemSelected(refresh));
        // While the expand runs, the refresh item carries an action view, the spinner, which is
        // removed when the manager is done.
        assertNotNull(refresh.getActionView());
        host.runUntil(() -> refresh.getActionView() == null);
        // The refresh saves again and yields the same five rows.
        assertEquals(PlaylistStatus.SAVED, Radio251112_PlaylistManager.readStatus(screen));
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void withoutTheServerThePlaylistFileIsSkippedAndTrackInfoShowsTheStationOnly() throws Exception {
        AppHost.stopRadio();
        open(3);
        // Waits until the refresh item exists and has no spinner, so the failed expand has ended
        // before the rows are read.
        host.runUntil(() -> option(screen, R.id.refresh) != null && option(screen, R.id.refresh).getActionView() == null);
        assertEquals("Lounge stream", rowTitle(screen, 0));
        assertEquals("Silence", rowTitle(screen, 1));

        Dialog info = trackInfo(0);
        assertEquals("Lounge stream", text(info, R.id.title_text));
        // With the server down there is no status page either, so the station text stays hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsAct() throws Exception {
        open(5);
        host.play(screen, 0);
        assertEquals("Lounge stream", text(screen, R.id.track_title));
        assertFalse(screen.findViewById(R.id.play).isShown());
        assertTrue(screen.findViewById(R.id.pause).isShown());
        assertEquals(View.VISIBLE, AppHost.row(screen, 0).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, AppHost.row(screen, 1).findViewById(R.id.row_state).getVisibility());
        idle(3100);
        // After 3100 ms, any reading from 0:01 to 0:03 is accepted, since playback may start a
        // moment after the tap. The message shows the actual text on failure.
        assertTrue(text(screen, R.id.time_current), text(screen, R.id.time_current).matches("0:0[1-3]"));

        AudioService service = host.get(AudioService.class);
        tap(R.id.pause, service::isPaused);
        assertTrue(screen.findViewById(R.id.play).isShown());
        View time = screen.findViewById(R.id.time_current);
        // The paused time blinks, so its visibility must change within 500 ms.
        int before = time.getVisibility();
        idle(500);
        assertTrue(time.getVisibility() != before);

        tap(R.id.play, service::isPlaying);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertTrue(screen.findViewById(R.id.pause).isShown());

        tap(R.id.stop, service::isStopped);
        // Stop resets the elapsed time to 0:00 and the title to No track.
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("No track", text(screen, R.id.track_title));
        assertTrue(screen.findViewById(R.id.play).isShown());
    }

    @Test
    public void contextMenuShowsTrackInfoAndShares() throws Exception {
        open(5);
        Dialog info = trackInfo(0);
        // For a stream, the title joins the row title and its now-playing text, with a blank line
        // between them.
        assertEquals("Lounge stream\n\nLounge - lounge.wav",
                text(info, R.id.title_text));
        String station = text(info, R.id.shoutcast_text);
        // The listener count is left open; only the label and the maximum are fixed.
        assertTrue(station, station.startsWith("Online\nListeners: ") && station.contains("Maximum listeners: 32"));

        assertTrue(screen.onContextItemSelected(AppHost.contextItem(screen, 0, 4)));
        assertEquals("Listening to Lounge stream " + LOUNGE, sentText(screen));

        // the screen blanks the file's tags: its row's title and description show
        info = host.trackInfo(screen, 4);
        assertEquals("News file", text(info, R.id.title_text));
        assertEquals("An audio file of the local radio server, to download", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void optionsMenuActsOnThePlayingList() throws Exception {
        open(5);
        host.play(screen, 1);
        AudioService service = host.get(AudioService.class);
        screen.onOptionsItemSelected(option(screen, R.id.share));
        // Row 1 is the asset, whose share text has no URI after the title.
        assertEquals("Listening to Silence", sentText(screen));
        screen.onOptionsItemSelected(option(screen, R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        screen.onOptionsItemSelected(option(screen, R.id.shuffle_mode_on));
        // The shuffle mode is read from the service, not from the playlist.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        screen.onOptionsItemSelected(option(screen, R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        // the list expanded again keeps the shuffle chosen
        MenuItem refresh = option(screen, R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The spinner going away marks the end of the new expand.
        host.runUntil(() -> refresh.getActionView() == null);
        // Shuffle survives the re-expanded list.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        screen.onOptionsItemSelected(option(screen, R.id.stop));
        host.runUntil(service::isStopped);
        assertTrue(screen.findViewById(R.id.play).isShown());
    }

    @Test
    public void theManagerReportsAnEmptySavedListAsALoadErrorAndACancelledRefreshOnce() throws Exception {
        final List<String> reports = host.managerBroadcasts("Radio251112", "PLAYLIST_NOT_LOADED", "ERROR");
        // an empty saved list: the load fails, and the screen expands the playlist file instead
        assertTrue(new File(host.app.getFilesDir(), "Radio251112_playlist.json").createNewFile());
        // open still waits for five rows, because the screen falls back to expanding the file
        // after the failed load.
        open(5);
        // So far there is exactly one report, the load error; the expand that filled the list
        // reported nothing of these kinds.
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING"), reports);
        host.runUntil(() -> Radio251112_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);

        // a cancel, then a refresh; a save without a file name ends the manager's queue
        reports.clear();
        // Cancel, refresh and save are queued in this order. The refresh's expand sees the cancel
        // and reports CANCELLED_EXPANDING, and the save, which has no FILENAME extra, reports
        // ERROR_SAVING.
        screen.startService(new Intent(MANAGER + "action.CANCEL", null, screen, Radio251112_PlaylistManager.class));
        screen.onOptionsItemSelected(option(screen, R.id.refresh));
        screen.startService(new Intent(MANAGER + "action.SAVE", null, screen, Radio251112_PlaylistManager.class));
        host.runUntil(() -> reports.contains("broadcast.ERROR ERROR_SAVING"));
        assertEquals(Arrays.asList("broadcast.ERROR CANCELLED_EXPANDING", "broadcast.ERROR ERROR_SAVING"), reports);
    }

    @Test
    public void assetTrackInfoAndTheStatusTextAndTheListOutliveARotation() throws Exception {
        open(5);
        host.play(screen, 0);
        // Row 1's dialog is still open when the activity is recreated below.
        Dialog info = trackInfo(1);
        assertEquals("Silence", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A silent track bundled with the app",
                text(info, R.id.description_text));
        controller.recreate();
        screen = controller.get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The recreated screen fills its list again, so the wait is repeated for it.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        assertEquals("Lounge stream", text(screen, R.id.track_title));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Silence", text(dialog, R.id.title_text));
    }

    @Test
    public void boundCacheFollowsTheCachedFilesAndThePlayingTrack() throws Exception {
        open(5);
        host.play(screen, 0);
        AudioCacheService cache = host.get(AudioCacheService.class);
        // A finished download whose file is gone, then the user leaves and comes back
        cache.setItemStatus(SILENCE, CacheItem.CacheState.DOWNLOADED);
        // Leaving and returning makes the screen resync the cache: the playing stream becomes
        // STREAMING, and the asset, marked DOWNLOADED without a file, becomes NONE.
        controller.pause().stop().restart().resume();
        host.runUntil(() -> cache.getItem(LOUNGE).state == CacheItem.CacheState.STREAMING
                && cache.getItem(SILENCE).state == CacheItem.CacheState.NONE);
    }
}
