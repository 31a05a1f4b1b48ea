/*
 * Drives the Radio251110 screen under Robolectric through AppHost while a local receiver records
 * every broadcast of its playlist manager. Each test can then assert the exact sequence of load,
 * expand, save and error reports. setUp registers the recorder for the manager's five actions.
 * open() clears the records, launches a screen, waits for its PLAYLIST_SAVED and remembers the
 * controller, so that tearDown can destroy any screen still alive before unregistering the
 * recorder and shutting the host down. The tests cover first start, reloading or re-expanding the
 * saved list by its age, load errors, cancelling, refresh, unreachable playlist files, playback,
 * track info, sharing, the options menu, recreation and cache states.
 */
package com.velvivia.musicalexaamazik;

import static com.velvivia.musicalexaamazik.AppHost.idle;
import static com.velvivia.musicalexaamazik.AppHost.rowTitle;
import static com.velvivia.musicalexaamazik.AppHost.sentText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio251110Test {
    /**
     * Common prefix of the manager's broadcast actions. The recorder strips it, so entries read
     * like "PLAYLIST_SAVED".
     */
    private static final String MANAGER = "com.velvivia.musicalexaamazik.Radio251110.PlaylistManager.broadcast.";
    /**
     * URI of the lounge stream on the local test server, expected at the end of its share text.
     */
    private static final String LOUNGE = "http://localhost:47806/lounge/";
    private AppHost host;
    /** The playlist manager's broadcasts, by their last name part, in the order sent. */
    private final List<String> sent = new ArrayList<>();
    /** The statuses those broadcasts carry, in the order sent. */
    private final List<String> statuses = new ArrayList<>();
    /**
     * For each matching broadcast, the action without its prefix goes to sent, and the status
     * extra, only when present, goes to statuses. The two lists therefore do not line up by index.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent.getAction().substring(MANAGER.length()));
            if (intent.hasExtra(Radio251110_PlaylistManager.EXTRA_STATUS)) {
                statuses.add(intent.getStringExtra(Radio251110_PlaylistManager.EXTRA_STATUS));
            }
        }
    };
    /**
     * Every controller open() created, so that tearDown can close the ones a test left alive.
     */
    private final List<ActivityController<Radio251110>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(MANAGER + name);
        }
        // A filter matches an intent only if it holds every category the intent carries. Adding
        // DEFAULT lets broadcasts that carry it match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    /** Closes the screens, whose receivers would otherwise outlive the test in the broadcast manager. */
    @After
    public void tearDown() {
        for (ActivityController<Radio251110> controller : opened) {
            // Screens a test already destroyed itself are skipped.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
        host.shutDown();
    }

    /** Opens the screen and waits until its manager has saved the list it shows. */
    private ActivityController<Radio251110> open() throws Exception {
        sent.clear();
        statuses.clear();
        ActivityController<Radio251110> controller = host.launch("Radio251110");
        opened.add(controller);
        // Every start in these tests ends with a save of the list shown, whether it was loaded or
        // expanded, so the wait ends once the screen's list is settled.
        host.runUntil(() -> sent.contains("PLAYLIST_SAVED"));
        return controller;
    }

    /**
     * Collects each row's title through AppHost.rowTitle, in adapter order.
     */
    private static List<String> rowTitles(Radio251110 screen) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
            titles.add(rowTitle(screen, i));
        }
        return titles;
    }

    /**
     * Finds the view in a dialog or in the screen. It returns null when the view is not VISIBLE,
     * so a test can assert a hidden status with assertNull.
     */
    private static String text(Object parent, int id) {
        View view = parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((Radio251110) parent).findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** The item of the screen's options menu, as its toolbar holds it. */
    private static MenuItem option(Radio251110 screen, int id) {
        // Gives the toolbar's menu 100 ms of looper time to be built or updated before the item is
        // looked up.
        idle(100);
        return AppHost.option(screen, id);
    }

    @Test
    public void firstStartExpandsThePlaylistFileAndSavesTheList() throws Exception {
        Radio251110 screen = open().get();
        assertEquals("Rock Radio", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        // With no saved list, the manager reports not-loaded, expands the playlist file, then
        // saves.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent);
        // The two middle rows come from the fetched playlist file. When the server is stopped,
        // only the lounge stream, the bundled track and the news file remain.
        assertEquals(Arrays.asList("Lounge stream", "Silence", "Lounge - lounge.wav", "News - news.wav", "News file"), rowTitles(screen));
        assertTrue(new File(host.app.getFilesDir(), "Radio251110_playlist.json").exists());
    }

    @Test
    public void nextStartWithinADayLoadsTheSavedListAndAnOlderOneIsExpandedAgain() throws Exception {
        ActivityController<Radio251110> first = open();
        // Closing the screen triggers another save. The test waits for it so that the file is
        // complete before the next start.
        first.pause().stop().destroy();
        sent.clear();
        host.runUntil(() -> sent.contains("PLAYLIST_SAVED"));

        ActivityController<Radio251110> second = open();
        // A saved list younger than a day is loaded rather than expanded.
        assertTrue(sent.toString(), sent.contains("PLAYLIST_LOADED") && !sent.contains("PLAYLIST_EXPANDED"));
        assertEquals(5, rowTitles(second.get()).size());
        second.pause().stop().destroy();
        sent.clear();
        host.runUntil(() -> sent.contains("PLAYLIST_SAVED"));

        File saved = new File(host.app.getFilesDir(), "Radio251110_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // Back-dates the saved timestamp by 2 × 24 × 3600 × 1000 = 172,800,000 ms, two days, which
        // is past the one-day limit, so the next start expands the list again.
        json.put("timestamp", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        open();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent);
    }

    @Test
    public void anEmptySavedListIsALoadErrorAndIsExpandedAgain() throws Exception {
        assertTrue(new File(host.app.getFilesDir(), "Radio251110_playlist.json").createNewFile());
        open();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent);
        // The only status carried is ERROR_LOADING, and no ERROR broadcast is sent for it.
        assertEquals(Arrays.asList("ERROR_LOADING"), statuses);
    }

    @Test
    public void aCancelThenAnExpandIsReportedOnceAsCancelled() throws Exception {
        open();
        sent.clear();
        statuses.clear();
        // a save queued last tells when the manager has done the expand
        for (String action : new String[] {Radio251110_PlaylistManager.ACTION_CANCEL, Radio251110_PlaylistManager.ACTION_EXPAND,
                Radio251110_PlaylistManager.ACTION_SAVE}) {
            // Each intent names the saved list file.
            host.app.startService(new Intent(action, null, host.app, Radio251110_PlaylistManager.class)
                    .putExtra(Radio251110_PlaylistManager.EXTRA_FILENAME, "Radio251110_playlist.json"));
        }
        host.runUntil(() -> sent.contains("PLAYLIST_SAVED"));
        // The cancel turns the expand into a single ERROR carrying CANCELLED_EXPANDING, and no
        // PLAYLIST_EXPANDED is sent.
        assertEquals(Arrays.asList("ERROR", "PLAYLIST_SAVED"), sent);
        assertEquals(Arrays.asList("CANCELLED_EXPANDING"), statuses);
    }

    @Test
    public void refreshExpandsAgainWithItsSpinner() throws Exception {
        Radio251110 screen = open().get();
        MenuItem refresh = option(screen, R.id.refresh);
        // Before the refresh the item has no action view, so no spinner.
        assertNull(refresh.getActionView());
        sent.clear();
        assertTrue(screen.onOptionsItemSelected(refresh));
        // Selecting refresh puts a spinner in the item's action view at once, and the expand's
        // broadcast removes it.
        assertNotNull(refresh.getActionView());
        host.runUntil(() -> sent.contains("PLAYLIST_EXPANDED"));
        assertNull(refresh.getActionView());
        assertEquals(5, rowTitles(screen).size());
    }

    @Test
    public void aPlaylistFileThatCannotBeFetchedIsLeftOut() throws Exception {
        // With the local server stopped, the playlist file cannot be fetched.
        AppHost.stopRadio();
        Radio251110 screen = open().get();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent);
        // Only the entries of the unfetched playlist file drop out, and the list is still expanded
        // and saved.
        assertEquals(Arrays.asList("Lounge stream", "Silence", "News file"), rowTitles(screen));
        // No spinner is left after the failed fetch.
        assertNull(option(screen, R.id.refresh).getActionView());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsAct() throws Exception {
        Radio251110 screen = open().get();
        AudioService audio = host.get(AudioService.class);
        host.play(screen, 0);
        assertEquals("Lounge stream", text(screen, R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, AppHost.row(screen, 0).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, AppHost.row(screen, 1).findViewById(R.id.row_state).getVisibility());
        // After 2.1 seconds of playback the clock shows 0:02.
        idle(2100);
        assertEquals("0:02", text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        host.runUntil(audio::isPaused);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // Samples the visibility after half a second and again half a second later. The blink must
        // have changed it between the two samples.
        idle(500);
        int shown = time.getVisibility();
        idle(500);
        assertNotEquals(shown, time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        host.runUntil(audio::isPlaying);
        idle(1000);
        assertEquals(View.VISIBLE, time.getVisibility());
        // 2.1 s before the pause plus 1 s after resuming give 0:03, so the second spent paused is
        // not counted.
        assertEquals("0:03", text(screen, R.id.time_current));

        screen.findViewById(R.id.stop).performClick();
        host.runUntil(audio::isStopped);
        // Stop sets the title to "No track", resets the clock and hides the row indicator of the
        // track that was playing.
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.INVISIBLE, AppHost.row(screen, 0).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void contextMenuShowsTrackInfoAndShares() throws Exception {
        Radio251110 screen = open().get();
        Dialog stream = host.trackInfo(screen, 0);
        // The stream's title starts with the row title, and the rest comes from the server.
        assertTrue(text(stream, R.id.title_text), text(stream, R.id.title_text).startsWith("Lounge stream"));
        String station = text(stream, R.id.shoutcast_text);
        // The local server's status page reports no listeners.
        assertTrue(station, station.startsWith("Online") && station.contains("Listeners: 0 (0 unique)") && station.contains("Bitrate: "));

        Dialog asset = host.trackInfo(screen, 1);
        assertEquals("Silence", text(asset, R.id.title_text));
        assertEquals("A silent track bundled with the app", text(asset, R.id.description_text));
        assertNull(text(asset, R.id.shoutcast_text));

        // the screen blanks the file's tags: its row's title and description show
        Dialog file = host.trackInfo(screen, 4);
        assertEquals("News file", text(file, R.id.title_text));
        assertEquals("An audio file of the local radio server, to download", text(file, R.id.description_text));
        assertNull(text(file, R.id.shoutcast_text));

        // Context item 4 shares the row as "Listening to", its title, then its URI.
        screen.onContextItemSelected(AppHost.contextItem(screen, 0, 4));
        assertEquals("Listening to Lounge stream " + LOUNGE, sentText(screen));

        AppHost.stopRadio();
        // With the server stopped the status page cannot be read. The dialog still shows, with the
        // row title and no status.
        Dialog unread = host.trackInfo(screen, 0);
        assertEquals("Lounge stream", text(unread, R.id.title_text));
        assertNull(text(unread, R.id.shoutcast_text));
    }

    @Test
    public void optionsMenuActs() throws Exception {
        Radio251110 screen = open().get();
        AudioService audio = host.get(AudioService.class);
        screen.onOptionsItemSelected(option(screen, R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // Row 3 came from the playlist file. Sharing it while it plays uses its now-playing text
        // and the news stream URI.
        host.play(screen, 3);
        screen.onOptionsItemSelected(option(screen, R.id.share));
        assertEquals("Listening to News - news.wav http://localhost:47806/news/",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        screen.onOptionsItemSelected(option(screen, R.id.shuffle_mode_on));
        // The shuffle mode is read from the service, and the repeat mode from its playlist.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        screen.onOptionsItemSelected(option(screen, R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        // the list expanded again by a refresh keeps the shuffle chosen
        sent.clear();
        // A refresh expands the list again, and the new list must keep the shuffle chosen.
        screen.onOptionsItemSelected(option(screen, R.id.refresh));
        host.runUntil(() -> sent.contains("PLAYLIST_EXPANDED"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());

        screen.onOptionsItemSelected(option(screen, R.id.stop));
        host.runUntil(audio::isStopped);
    }

    @Test
    public void recreatingKeepsTheListTheStatusTextAndTheTrackInfoDialog() throws Exception {
        ActivityController<Radio251110> controller = open();
        host.play(controller.get(), 0);
        host.trackInfo(controller.get(), 0);
        sent.clear();
        // Recreating makes the new screen load the saved list, which the test waits for.
        controller.recreate();
        Radio251110 screen = controller.get();
        assertEquals("Lounge stream", text(screen, R.id.track_title));
        host.runUntil(() -> sent.contains("PLAYLIST_LOADED"));
        assertEquals(5, rowTitles(screen).size());
        // The framework shows the managed dialogs it saved again, created and prepared by the new
        // screen; Robolectric's showDialog saves none, so the test does that step
        assertTrue(screen.showingTrackInfo);
        screen.showDialog(Radio251110.DLG_TRACK_INFO);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog belongs to the new screen, is showing, and repeats the stream's info.
        assertTrue(dialog.getOwnerActivity() == screen && dialog.isShowing());
        assertTrue(text(dialog, R.id.title_text).startsWith("Lounge stream"));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Online"));
    }

    @Test
    public void cacheStatesFollowTheCachedFilesAndThePlayingTrack() throws Exception {
        ActivityController<Radio251110> controller = open();
        host.play(controller.get(), 0);
        AudioCacheService cache = host.get(AudioCacheService.class);
        // Cache keys of the news stream and of the bundled track.
        String news = "http://localhost:47806/news/";
        String silence = "com.velvivia.musicalexaamazik.Radio251110/silence.wav";
        // A saved entry whose file is gone, and a downloaded one whose file is there
        cache.setItemStatus(news, CacheItem.CacheState.DOWNLOADED);
        cache.setItemSaved(news, true);
        cache.setItemStatus(silence, CacheItem.CacheState.DOWNLOADED);
        AudioCacheService.getCacheMap("audio_cache.dat").setFileName(silence, "silence.wav");
        File file = new File(cache.getPath(silence));
        // Both calls must succeed, so the folder must not exist yet and the file must be new.
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());

        // The screen syncs the cache each time it connects to the cache service
        controller.pause().stop().restart().start().resume();
        // The lounge stream, still playing, is marked STREAMING.
        host.runUntil(() -> cache.getItem(LOUNGE).state == CacheItem.CacheState.STREAMING);
        // The news entry, whose file is gone, loses its saved mark, and the track whose file
        // exists gains one.
        host.runUntil(() -> !cache.getItem(news).saved && cache.getItem(silence).saved);
        // The news entry is no longer counted as cached.
        assertFalse(cache.isCached(news));
    }
}
