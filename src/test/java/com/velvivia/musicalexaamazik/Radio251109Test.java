/*
 * Drives the Radio251109 screen under Robolectric through AppHost, which builds the app, launches
 * screens, plays rows and runs the looper until a condition holds. Each test starts from a fresh
 * host in setUp. launch() keeps the controller so that tearDown can pause, stop and destroy the
 * screen before the host shuts down and DataSource's registrations are cleared. The tests cover
 * the station list built without the network, the playback controls and the blinking time while
 * paused, and track-info dialogs for a stream, an asset and a file. They also cover sharing, the
 * options menu and its saved modes, the playlist manager's status broadcasts, recreation and cache
 * states.
 */
package com.velvivia.musicalexaamazik;

import static com.velvivia.musicalexaamazik.AppHost.idle;
import static com.velvivia.musicalexaamazik.AppHost.sentText;
import static com.velvivia.musicalexaamazik.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Radio251109Test {
    /**
     * URI of the news stream on the local test server. The share tests expect it at the end of the
     * sent text.
     */
    private static final String STREAM = "http://localhost:47806/news/";
    /**
     * Key under which the cache-state test records the bundled silent track in the cache map.
     */
    private static final String ASSET = "com.velvivia.musicalexaamazik.Radio251109/silence.wav";
    /**
     * Platform line separator, which the dialogs' multi-line texts are expected to place between
     * their parts.
     */
    private static final String SEP = System.getProperty("line.separator");
    /**
     * A new host is made for each test, and is replaced mid-test when the options-menu test
     * imitates a fresh start of the app.
     */
    private AppHost host;
    /**
     * Set only by launch(). It stays null when a test never opened the screen, which tearDown
     * checks.
     */
    private ActivityController<Radio251109> controller;
    /**
     * The current host's AudioService, whose state the tests poll. It is fetched again whenever
     * the host is replaced.
     */
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        player = host.get(AudioService.class);
    }

    @After
    public void tearDown() {
        // A screen left started would answer the next test's playlist broadcasts
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.shutDown();
        // Clears the file-descriptor transform and the metadata the track-info test registers, so
        // they do not carry into later tests.
        DataSource.reset();
    }

    /**
     * Launches the screen by name through the host and keeps the controller for tearDown and for
     * tests that recreate or restart the screen.
     */
    private Radio251109 launch() throws Exception {
        controller = host.launch("Radio251109");
        return controller.get();
    }

    /** Track info from the row's context menu: the dialog once it shows. */
    private Dialog trackInfo(Radio251109 screen, int row) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it; the platform does so on every show
        screen.removeDialog(2);
        // Context item 6 is the track-info request. For a stream the dialog may only appear after
        // a status page is fetched, so the helper waits on the screen's showingTrackInfo flag
        // rather than on the call returning.
        screen.onContextItemSelected(AppHost.contextItem(screen, row, 6));
        host.runUntil(() -> screen.showingTrackInfo);
        // The latest dialog Robolectric recorded is taken as the one just shown.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensWithItsStationsBuiltWithoutTheNetwork() throws Exception {
        // With the local radio server stopped, any network fetch of the station list would fail,
        // yet the three rows must still appear.
        AppHost.stopRadio();
        Radio251109 screen = launch();
        assertEquals("Talk Radio", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("News stream", text(AppHost.row(screen, 0), R.id.row_title));
        assertEquals("A silent track bundled with the app", text(AppHost.row(screen, 1), R.id.row_description));
        assertEquals("News file", text(AppHost.row(screen, 2), R.id.row_title));
        assertTrue(screen.findViewById(R.id.play).isShown());
        assertTrue(screen.findViewById(R.id.stop).isShown());
        // no playlist manager was asked for the list
        for (Intent started; (started = shadowOf(host.app).getNextStartedService()) != null; ) {
            assertNotEquals(Radio251109_PlaylistManager.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void tappingARowPlaysItAndTheControlsAct() throws Exception {
        Radio251109 screen = launch();
        host.play(screen, 0);
        assertEquals(player.getNowPlayingText(), text(screen.getWindow().getDecorView(), R.id.track_title));
        assertFalse(player.getNowPlayingText().isEmpty());
        assertFalse(screen.findViewById(R.id.play).isShown());
        assertTrue(screen.findViewById(R.id.pause).isShown());
        // Only the playing row shows its state indicator. The other rows keep theirs INVISIBLE
        // rather than GONE.
        assertEquals(View.VISIBLE, AppHost.row(screen, 0).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, AppHost.row(screen, 1).findViewById(R.id.row_state).getVisibility());
        // After 2.5 seconds of looper time the clock must read between one and three seconds,
        // which allows for when playback actually began.
        idle(2500);
        TextView time = (TextView) screen.findViewById(R.id.time_current);
        assertTrue(time.getText().toString(), time.getText().toString().matches("0:0[1-3]"));

        screen.findViewById(R.id.pause).performClick();
        host.runUntil(() -> player.isPaused());
        assertTrue(screen.findViewById(R.id.play).isShown());
        // While paused the time view blinks, so its visibility half a second later must differ
        // from what it was.
        int shown = time.getVisibility();
        idle(500);
        assertNotEquals(shown, time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        host.runUntil(() -> player.isPlaying());
        // Resuming stops the blinking and leaves the time visible.
        assertEquals(View.VISIBLE, time.getVisibility());
        screen.findViewById(R.id.stop).performClick();
        host.runUntil(() -> player.isStopped());
        // Stop resets the clock to 0:00 and brings the play button back.
        assertEquals("0:00", time.getText().toString());
        assertTrue(screen.findViewById(R.id.play).isShown());
    }

    @Test
    public void trackInfoShowsTheStatusPageForTheStreamAndTheTagsForTheAssetAndTheFile() throws Exception {
        // Any file descriptor handed to the metadata retriever resolves to the data source
        // "asset". The bundled track's tags therefore come from the metadata registered below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Radio251109 screen = launch();
        Dialog dialog = trackInfo(screen, 0);
        // For the stream, the title joins the row title, a blank line and the stream's current
        // title, each break being SEP.
        assertEquals("News stream" + SEP + SEP + "News - news.wav", text(dialog.getWindow().getDecorView(), R.id.title_text));
        String station = text(dialog.getWindow().getDecorView(), R.id.shoutcast_text);
        // Listener count and bitrate vary, so only the fixed parts are checked: the online state
        // first, then the maximum-listeners and bitrate lines.
        assertTrue(station, station.startsWith("Online" + SEP + "Listeners: "));
        assertTrue(station, station.contains(SEP + "Maximum listeners: 32" + SEP + "Bitrate: "));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dismissal run so that the screen clears showingTrackInfo.
        idle(0);
        assertFalse(screen.showingTrackInfo);

        dialog = trackInfo(screen, 1);
        assertEquals("Silence", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Song" + SEP + "Artist" + SEP + "Album" + SEP + "1999",
                text(dialog.getWindow().getDecorView(), R.id.description_text));
        // The status view stays hidden for a row that is not a stream.
        assertFalse(dialog.findViewById(R.id.shoutcast_text).isShown());

        dialog = trackInfo(screen, 2);
        // The file's title comes from its row, and the description lists the file's own tags
        // rather than those registered for the asset.
        assertEquals("News file", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Evening Bulletin" + SEP + "Local Radio News" + SEP + "Bulletins" + SEP + "2025",
                text(dialog.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void anUnreadableStatusPageToastsAndIsNotFetchedAgain() throws Exception {
        Radio251109 screen = launch();
        // a station the server does not have: its status page is not found
        AudioItem station = (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        // The adapter's item is changed in place, so the screen's next track-info request uses
        // this URI.
        station.uri = "http://localhost:47806/gone/";
        screen.onContextItemSelected(AppHost.contextItem(screen, 0, 6));
        // The failure is reported only by a toast, so the test waits for the toast instead of a
        // dialog.
        host.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Retrieving track info failed", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.showingTrackInfo);
        // lastFailedUri records the station whose status page failed.
        assertEquals(station.uri, screen.lastFailedUri);

        // the failed page is not asked for again: the dialog shows the row's own text
        Dialog dialog = trackInfo(screen, 0);
        assertEquals("News stream", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertFalse(dialog.findViewById(R.id.shoutcast_text).isShown());
    }

    @Test
    public void shareFromTheRowAndTheOptionsMenu() throws Exception {
        Radio251109 screen = launch();
        // Context item 4 shares the row. The text is "Listening to", the row title, then its URI.
        screen.onContextItemSelected(AppHost.contextItem(screen, 0, 4));
        assertEquals("Listening to News stream " + STREAM, sentText(screen));

        host.play(screen, 0);
        // With a track playing, the options-menu share uses the player's now-playing text in place
        // of the row title.
        screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.share));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to " + player.getNowPlayingText() + " " + STREAM, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Invalidates the menu and idles the main looper so the toolbar holds the rebuilt menu before
     * its items are looked up.
     */
    private static Menu optionsMenu(Radio251109 screen) {
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void optionsMenuStopsAndSetsShuffleAndRepeat() throws Exception {
        Radio251109 screen = launch();
        host.play(screen, 0);
        Menu menu = optionsMenu(screen);
        // This screen's menu has no refresh item.
        assertNull(menu.findItem(R.id.refresh));
        screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        // Go-to-current-track answers with this toast here even though row 0 was played.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        // Both modes are kept, under their enum names, in the preferences file named after
        // AudioActivity.
        SharedPreferences prefs = screen.getSharedPreferences("com.velvivia.musicalexaamazik.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        screen.onOptionsItemSelected(menu.findItem(R.id.stop));
        host.runUntil(() -> player.isStopped());

        // The list built when the app starts again keeps the shuffle chosen
        controller.pause().stop().destroy();
        // The old host is shut down before a new one is built, so the second launch starts with a
        // newly created player and playlist.
        host.shutDown();
        host = new AppHost();
        player = host.get(AudioService.class);
        launch();
        // The player builds its list after launch, so the test waits for it before reading the
        // shuffle mode restored from preferences.
        host.runUntil(() -> player.getPlaylist() != null);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
    }

    @Test
    public void anEmptySavedListIsAnErrorLoadingAndACancelledExpandOneCancelledError() throws Exception {
        // Collects one entry per PLAYLIST_NOT_LOADED or ERROR broadcast of the named screen's
        // manager, made of the action's last part and its status.
        final List<String> statuses = host.managerBroadcasts("Radio251109", "PLAYLIST_NOT_LOADED", "ERROR");
        // A zero-length saved playlist file, which the manager must report as ERROR_LOADING.
        assertTrue(new File(host.app.getFilesDir(), "Radio251109_playlist.json").createNewFile());
        // The load the player asks the manager for
        host.app.startService(Radio251109_PlaylistManager.createLoadIntent(host.app, "Radio251109_playlist.json"));
        host.runUntil(() -> !statuses.isEmpty());
        assertEquals("[broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING]", statuses.toString());
        // The next screen builds its list instead of waiting for that load
        Radio251109 screen = launch();
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        statuses.clear();
        host.runUntil(() -> player.getPlaylist() != null);
        // Gives the manager the player's current list so that the expand has a list to work on.
        // The cancel started just before it must still stop it.
        Radio251109_PlaylistManager.setLoadedPlaylist(player.getPlaylist());
        host.app.startService(new Intent(Radio251109_PlaylistManager.ACTION_CANCEL, null, host.app, Radio251109_PlaylistManager.class));
        host.app.startService(new Intent(Radio251109_PlaylistManager.ACTION_EXPAND, null, host.app, Radio251109_PlaylistManager.class));
        host.runUntil(() -> !statuses.isEmpty());
        // time for a second broadcast of the same job to come
        Thread.sleep(500);
        idle(0);
        // Exactly one entry is allowed: the cancel is reported once as CANCELLED_EXPANDING, and no
        // second error arrives in the half second waited.
        assertEquals("[broadcast.ERROR CANCELLED_EXPANDING]", statuses.toString());
        // The manager also keeps its last status where the screen can read it.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio251109_PlaylistManager.readStatus(screen));
    }

    @Test
    public void rotationKeepsTheListTheStatusAndTheTrackInfo() throws Exception {
        Radio251109 screen = launch();
        host.play(screen, 0);
        String status = text(screen.getWindow().getDecorView(), R.id.track_title);
        trackInfo(screen, 0);
        // recreate runs the whole destroy-and-create cycle with saved state, as a rotation does.
        controller.recreate();
        Radio251109 rotated = controller.get();
        assertEquals(3, ((RecyclerView) rotated.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // The now-playing text survives recreation unchanged.
        assertEquals(status, text(rotated.getWindow().getDecorView(), R.id.track_title));
        // The new screen restores the flag saying a track-info dialog was open.
        assertTrue(rotated.showingTrackInfo);
        // Robolectric keeps managed dialogs from the platform, which shows dialog 2 again on restore
        rotated.showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The restored dialog shows the same stream info as before, without a new tap.
        assertEquals("News stream" + SEP + SEP + "News - news.wav", text(dialog.getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void rowsCacheStatesFollowTheCachedFilesAndThePlayingTrack() throws Exception {
        Radio251109 screen = launch();
        AudioCacheService cache = host.get(AudioCacheService.class);
        // The cache map is looked up by its file name. The asset gets an entry with a file name
        // and the DOWNLOADED state.
        AudioCacheMap records = AudioCacheService.getCacheMap("audio_cache.dat");
        records.setFileName(ASSET, "silence.wav");
        records.setStatus(ASSET, CacheItem.CacheState.DOWNLOADED);
        // An empty file is created at the path the cache service gives for that entry, so the
        // entry's file exists.
        File file = new File(cache.getPath(ASSET));
        // mkdirs returns false when the folder already exists, hence the isDirectory fallback.
        assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
        assertTrue(file.createNewFile());
        host.play(screen, 0);

        // Stopping and restarting the screen makes it sync the cache states again when it resumes.
        controller.pause().stop();
        controller.restart();
        controller.resume();
        // The playing stream's entry becomes STREAMING.
        host.runUntil(() -> cache.getItem(STREAM).state == CacheItem.CacheState.STREAMING);
        // The asset's entry, whose file exists, is marked saved.
        assertTrue(cache.getItem(ASSET).saved);
    }
}
