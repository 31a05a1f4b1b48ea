/*
 * Drives the Radio251113 screen, whose three rows come straight from arrays, with no playlist
 * manager started for them. launch opens the screen and drains the main looper so its services
 * connect. tearDown destroys the screen only if one was launched. Tests cover the controls, track
 * info for the stream and its status page, for the asset and for the file with tags fed to
 * Robolectric's metadata shadow, as well as sharing, the options menu and its stored modes, the
 * manager's broadcasts, rotation and the bound cache.
 */
package com.velvivia.musicalexaamazik;

import static com.velvivia.musicalexaamazik.AppHost.idle;
import static com.velvivia.musicalexaamazik.AppHost.optionsMenu;
import static com.velvivia.musicalexaamazik.AppHost.sentText;
import static com.velvivia.musicalexaamazik.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import java.io.File;
import java.util.Arrays;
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
public class Radio251113Test {
    /**
     * Stream URI of row 0, used both in share texts and as a cache key.
     */
    private static final String STREAM = "http://localhost:47806/news/";
    /**
     * Cache key of the bundled asset in row 1.
     */
    private static final String ASSET = "com.velvivia.musicalexaamazik.Radio251113/silence.wav";

    private AppHost host;
    private ActivityController<Radio251113> controller;
    private Radio251113 screen;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    /** An open screen is closed too: its receivers would otherwise hear the next test's broadcasts. */
    @After
    public void tearDown() {
        // controller is null when a test never launched a screen, and then the close is skipped.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.shutDown();
    }

    /** Opens the screen from its launcher entry and lets its services connect. */
    private void launch() throws Exception {
        controller = host.launch("Radio251113");
        screen = controller.get();
        // One drain of the main looper lets bindings and posted work finish before the assertions
        // run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithItsStationsBuiltWithoutTheNetwork() throws Exception {
        // The server is stopped first, so the rows appearing shows they need no network.
        AppHost.stopRadio();
        launch();
        // the rows come from the arrays at once: no playlist manager is asked
        assertEquals("Ambient Radio", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("News stream", text(AppHost.row(screen, 0), R.id.row_title));
        assertEquals("Silence", text(AppHost.row(screen, 1), R.id.row_title));
        assertTrue(screen.findViewById(R.id.play).isShown());
        assertTrue(screen.findViewById(R.id.stop).isShown());
        // Walks every service start the app recorded; none may be a PlaylistManager.
        for (Intent started; (started = shadowOf(host.app).getNextStartedService()) != null; ) {
            assertFalse(started.getComponent().getClassName().endsWith("PlaylistManager"));
        }
    }

    @Test
    public void tappingARowPlaysItAndTheControlsAct() throws Exception {
        launch();
        // host.play returns the AudioService, which the waits below use.
        AudioService player = host.play(screen, 0);
        // The now-playing views are read through the window's decor view.
        assertEquals("News stream", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertFalse(screen.findViewById(R.id.play).isShown());
        assertTrue(screen.findViewById(R.id.pause).isShown());
        assertEquals(View.VISIBLE, AppHost.row(screen, 0).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, AppHost.row(screen, 1).findViewById(R.id.row_state).getVisibility());
        // 2100 ms covers two full seconds of playback, so the time reads 0:02.
        idle(2100);
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        host.runUntil(() -> player.isPaused());
        assertTrue(screen.findViewById(R.id.play).isShown());
        View time = screen.findViewById(R.id.time_current);
        // The paused time blinks: it flips after 500 ms and flips back after another 500 ms.
        int shown = time.getVisibility();
        idle(500);
        assertTrue(time.getVisibility() != shown);
        idle(500);
        assertEquals(shown, time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        host.runUntil(() -> player.isPlaying());
        assertTrue(screen.findViewById(R.id.pause).isShown());
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.findViewById(R.id.stop).performClick();
        host.runUntil(() -> player.isStopped());
        assertTrue(screen.findViewById(R.id.play).isShown());
        // Stop resets the elapsed time to 0:00.
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
        assertEquals(View.INVISIBLE, AppHost.row(screen, 0).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void streamTrackInfoShowsTheStationRowsOfItsStatusPage() throws Exception {
        launch();
        // The host's helper returns the dialog, and its decor view holds the text views.
        View info = host.trackInfo(screen, 0).getWindow().getDecorView();
        // Only the two ends of the title are fixed, so the separator between them is not checked.
        assertTrue(text(info, R.id.title_text).startsWith("News stream"));
        assertTrue(text(info, R.id.title_text).endsWith("News - news.wav"));
        String station = text(info, R.id.shoutcast_text);
        assertTrue(station, station.startsWith("Online"));
        assertTrue(station, station.contains("Bitrate: "));
        // A stream's track info also shows the row's description.
        assertEquals("The news station of the local radio server", text(info, R.id.description_text));
    }

    @Test
    public void unreadableStatusPageShowsTheTitleOnlyAndIsNotAskedAgain() throws Exception {
        launch();
        // The server is stopped after launch, so the status fetch fails at track info time.
        AppHost.stopRadio();
        View info = host.trackInfo(screen, 0).getWindow().getDecorView();
        assertEquals("News stream", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("The news station of the local radio server", text(info, R.id.description_text));
        // Dismissed so that the second request shows a new dialog.
        ShadowDialog.getLatestDialog().dismiss();

        screen.onContextItemSelected(AppHost.contextItem(screen, 0, 6));
        // The remembered failure means the second request starts no task.
        assertNull("no second request", screen.trackInfoTask);
        host.trackInfoShown();
    }

    @Test
    public void trackInfoShowsTheTagsOfTheAssetAndOfTheFile() throws Exception {
        // The screen opens its own descriptor of the asset: descriptors are named by offset, not identity
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = host.app.getAssets().openFd(ASSET);
        // The data source is keyed by the transformed descriptor, so metadata registered here
        // matches any descriptor the screen opens at the same offset.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        // Only the offset and length of this descriptor are reused, so it is closed right away.
        asset.close();
        // These are the tags the shadow returns for the asset's data source.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Quiet");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nobody");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Empty Rooms");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2025");
        // Launching after the metadata is registered lets the screen read these tags.
        launch();
        View info = host.trackInfo(screen, 1).getWindow().getDecorView();
        assertEquals("Quiet", text(info, R.id.title_text));
        assertEquals("Nobody", text(info, R.id.artist_text));
        assertEquals("Empty Rooms", text(info, R.id.album_text));
        assertEquals("2025", text(info, R.id.year_text));
        // The headings show because the tags are present.
        assertTrue(info.findViewById(R.id.artist_heading).isShown());
        assertTrue(info.findViewById(R.id.year_heading).isShown());
        assertEquals("A silent track bundled with the app", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        info = host.trackInfo(screen, 2).getWindow().getDecorView();
        // Row 2 is the downloadable file; this test registers no tags for it.
        assertEquals("Evening Bulletin", text(info, R.id.title_text));
        assertEquals("Local Radio News", text(info, R.id.artist_text));
        assertEquals("Bulletins", text(info, R.id.album_text));
        assertEquals("2025", text(info, R.id.year_text));
        assertEquals("An audio file of the local radio server, to download", text(info, R.id.description_text));
    }

    @Test
    public void contextMenuShareSendsTheRowDescribed() throws Exception {
        launch();
        screen.onContextItemSelected(AppHost.contextItem(screen, 0, 4));
        assertEquals("Listening to News stream " + STREAM, sentText(screen));
        screen.onContextItemSelected(AppHost.contextItem(screen, 1, 4));
        // The asset's share text has no URI after its title.
        assertEquals("Listening to Silence", sentText(screen));
    }

    @Test
    public void optionsMenuActsAsTheCodeSays() throws Exception {
        launch();
        final AudioService player = host.get(AudioService.class);
        Menu menu = optionsMenu(screen);
        // Stations from arrays leave nothing to refresh, so the menu has no refresh item.
        assertNull("nothing to refresh", menu.findItem(R.id.refresh));

        screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        // Mode 0 is MODE_PRIVATE; this is the file where the menu stores the modes as enum names.
        SharedPreferences settings = host.app.getSharedPreferences("com.velvivia.musicalexaamazik.AudioActivity", 0);
        assertEquals("SHUFFLE", settings.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", settings.getString("REPEAT_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());

        // with nothing loaded share describes the list's current row; then the service's now-playing text
        screen.onOptionsItemSelected(menu.findItem(R.id.share));
        assertEquals("Listening to News stream " + STREAM, sentText(screen));
        // Once row 1 plays, share uses the service's now-playing text instead.
        host.play(screen, 1);
        screen.onOptionsItemSelected(menu.findItem(R.id.share));
        assertEquals("Listening to Silence", sentText(screen));

        screen.onOptionsItemSelected(menu.findItem(R.id.stop));
        host.runUntil(() -> player.isStopped());
    }

    @Test
    public void shuffleChosenInTheMenuIsTheModeOfTheListWhenTheAppStartsAgain() throws Exception {
        launch();
        // The shuffle chosen here must still hold after a fresh host.
        screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.shuffle_mode_on));
        // a new process: new services, the same settings
        controller.pause().stop().destroy();
        host.shutDown();
        host = new AppHost();
        launch();
        // The mode is read from the new service after launch alone, with no play.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.get(AudioService.class).getShuffleMode());
    }

    @Test
    public void theManagerReportsAnEmptySavedListAsALoadErrorAndACancelledExpandOnce() throws Exception {
        final List<String> reports = host.managerBroadcasts("Radio251113", "PLAYLIST_NOT_LOADED", "ERROR");
        // an empty saved list: the load fails, and no load is left running
        assertTrue(new File(host.app.getFilesDir(), "Radio251113_playlist.json").createNewFile());
        // The saved list file is empty, so this load must fail.
        host.app.startService(Radio251113_PlaylistManager.createLoadIntent(host.app, "Radio251113_playlist.json"));
        host.runUntil(() -> !reports.isEmpty());
        assertEquals("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING", reports.get(0));
        // The failed load leaves no loading flag behind.
        assertFalse(Radio251113_PlaylistManager.isLoading(host.app));

        // a cancel, then an expand of the current list; a save without a file name ends the queue
        Playlist.PlaylistBuilder current = new Playlist.PlaylistBuilder(host.app);
        current.id = "Radio251113/radio_playlist_900634_666270_251113";
        Radio251113_PlaylistManager.setCurrentPlaylist(current.build());
        // The action constants carry the full names, and no FILENAME extra is added, so the final
        // save reports ERROR_SAVING.
        for (String action : new String[] {Radio251113_PlaylistManager.ACTION_CANCEL,
                Radio251113_PlaylistManager.ACTION_EXPAND, Radio251113_PlaylistManager.ACTION_SAVE}) {
            host.app.startService(new Intent(action, null, host.app, Radio251113_PlaylistManager.class));
        }
        // The save is queued last, so its report means the cancel and the expand have been
        // handled.
        host.runUntil(() -> reports.contains("broadcast.ERROR ERROR_SAVING"));
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING", "broadcast.ERROR CANCELLED_EXPANDING",
                "broadcast.ERROR ERROR_SAVING"), reports);
    }

    @Test
    public void rotationKeepsTheListTheStatusAndAnOpenTrackInfo() throws Exception {
        launch();
        host.play(screen, 0);
        // the asset has no tags: its row's title and description are shown
        assertEquals("Silence", text(host.trackInfo(screen, 1), R.id.title_text));

        controller.recreate();
        screen = controller.get();
        // Drains the looper so the recreated screen restores its list, status text and dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("News stream", text(screen.getWindow().getDecorView(), R.id.track_title));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        View info = dialog.getWindow().getDecorView();
        assertEquals("Silence", text(info, R.id.title_text));
        // The asset has no tags, so the artist view stays hidden after recreation.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A silent track bundled with the app", text(info, R.id.description_text));
    }

    @Test
    public void boundCacheFollowsTheCachedFilesAndThePlayingTrack() throws Exception {
        launch();
        final AudioCacheService cache = host.get(AudioCacheService.class);
        host.play(screen, 0);
        // the asset was saved once, its file is gone, and it is still marked as playing
        cache.setItemStatus(ASSET, CacheItem.CacheState.PLAYING);
        cache.setItemSaved(ASSET, true);

        controller.pause().stop();
        // Returning to the screen makes it check the cache again against the files and the playing
        // track.
        controller.restart().start().resume();
        host.runUntil(() -> cache.getItem(STREAM).state == CacheItem.CacheState.STREAMING);
        // The asset is no longer counted as cached, and its PLAYING state becomes STOPPED.
        assertFalse(cache.isCached(ASSET));
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(ASSET).state);
    }
}
