package com.velvivia.musicalexaamazik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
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
    private static final String LOUNGE = "http://localhost:47806/lounge/";
    private static final String SILENCE = "com.velvivia.musicalexaamazik.Radio251112/silence.wav";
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
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
    }

    private String rowTitle(int i) {
        return ((TextView) AppHost.row(screen, i).findViewById(R.id.row_title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The item of the screen's options menu, as its toolbar holds it. */
    private MenuItem option(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void tap(int id, BooleanSupplier then) throws Exception {
        screen.findViewById(id).performClick();
        host.runUntil(then);
    }

    private void play(int row) throws Exception {
        AppHost.row(screen, row).performClick();
        host.runUntil(() -> host.get(AudioService.class).isPlaying());
    }

    /** Opens Track info on the row and waits for its dialog. */
    private Dialog trackInfo(int row) throws Exception {
        screen.onContextItemSelected(AppHost.contextItem(screen, row, 6));
        host.runUntil(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private String sharedText() {
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, chooser.getAction());
        return chooser.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithThePlaylistFileExpandedAndSavedAndLoadsTheSavedListOnTheNextStart() throws Exception {
        open(4);
        assertEquals("Dance Radio", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(screen.findViewById(R.id.play).isShown() && screen.findViewById(R.id.stop).isShown());
        assertEquals("Lounge stream", rowTitle(0));
        assertEquals("Silence", rowTitle(1));
        assertEquals("Lounge - lounge.wav", rowTitle(2));
        assertEquals("News - news.wav", rowTitle(3));
        host.runUntil(() -> Radio251112_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        assertTrue(new File(screen.getFilesDir(), "Radio251112_playlist.json").exists());
        controller.pause().stop().destroy();

        // Without the server the playlist file could not be expanded: four rows come from the saved list
        AppHost.stopRadio();
        open(4);
        assertEquals("News - news.wav", rowTitle(3));
    }

    @Test
    public void refreshExpandsAgainWithItsSpinner() throws Exception {
        open(4);
        host.runUntil(() -> Radio251112_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        MenuItem refresh = option(R.id.refresh);
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertNotNull(refresh.getActionView());
        host.runUntil(() -> refresh.getActionView() == null);
        assertEquals(PlaylistStatus.SAVED, Radio251112_PlaylistManager.readStatus(screen));
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void withoutTheServerThePlaylistFileIsSkippedAndTrackInfoShowsTheStationOnly() throws Exception {
        AppHost.stopRadio();
        open(2);
        host.runUntil(() -> option(R.id.refresh) != null && option(R.id.refresh).getActionView() == null);
        assertEquals("Lounge stream", rowTitle(0));
        assertEquals("Silence", rowTitle(1));

        Dialog info = trackInfo(0);
        assertEquals("Lounge stream", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsAct() throws Exception {
        open(4);
        play(0);
        assertEquals("Lounge stream", text(R.id.track_title));
        assertFalse(screen.findViewById(R.id.play).isShown());
        assertTrue(screen.findViewById(R.id.pause).isShown());
        assertEquals(View.VISIBLE, AppHost.row(screen, 0).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, AppHost.row(screen, 1).findViewById(R.id.row_state).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertTrue(text(R.id.time_current), text(R.id.time_current).matches("0:0[1-3]"));

        AudioService service = host.get(AudioService.class);
        tap(R.id.pause, service::isPaused);
        assertTrue(screen.findViewById(R.id.play).isShown());
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(time.getVisibility() != before);

        tap(R.id.play, service::isPlaying);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertTrue(screen.findViewById(R.id.pause).isShown());

        tap(R.id.stop, service::isStopped);
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("No track", text(R.id.track_title));
        assertTrue(screen.findViewById(R.id.play).isShown());
    }

    @Test
    public void contextMenuShowsTrackInfoAndShares() throws Exception {
        open(4);
        Dialog info = trackInfo(0);
        assertEquals("Lounge stream\n\nLounge - lounge.wav",
                ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        String station = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(station, station.startsWith("Online\nListeners: ") && station.contains("Maximum listeners: 32"));

        assertTrue(screen.onContextItemSelected(AppHost.contextItem(screen, 0, 4)));
        assertEquals("Listening to Lounge stream " + LOUNGE, sharedText());
    }

    @Test
    public void optionsMenuActsOnThePlayingList() throws Exception {
        open(4);
        play(1);
        AudioService service = host.get(AudioService.class);
        screen.onOptionsItemSelected(option(R.id.share));
        assertEquals("Listening to Silence", sharedText());
        screen.onOptionsItemSelected(option(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        screen.onOptionsItemSelected(option(R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        screen.onOptionsItemSelected(option(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);

        screen.onOptionsItemSelected(option(R.id.stop));
        host.runUntil(service::isStopped);
        assertTrue(screen.findViewById(R.id.play).isShown());
    }

    @Test
    public void assetTrackInfoAndTheStatusTextAndTheListOutliveARotation() throws Exception {
        open(4);
        play(0);
        Dialog info = trackInfo(1);
        assertEquals("Silence", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A silent track bundled with the app",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        controller.recreate();
        screen = controller.get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        assertEquals("Lounge stream", text(R.id.track_title));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Silence", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void boundCacheFollowsTheCachedFilesAndThePlayingTrack() throws Exception {
        open(4);
        play(0);
        AudioCacheService cache = host.get(AudioCacheService.class);
        // A finished download whose file is gone, then the user leaves and comes back
        cache.setItemStatus(SILENCE, CacheItem.CacheState.DOWNLOADED);
        controller.pause().stop().restart().resume();
        host.runUntil(() -> cache.getItem(LOUNGE).state == CacheItem.CacheState.STREAMING
                && cache.getItem(SILENCE).state == CacheItem.CacheState.NONE);
    }
}
