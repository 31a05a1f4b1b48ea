/*
 * Drives Classic Radio (Radio251108) under Robolectric, whose list only fills after its playlist
 * manager has expanded a playlist file into station rows or loaded a saved copy. open launches the
 * screen, keeps its controller and screen in fields, and waits for the five rows. Every helper
 * reads those fields, and tearDown takes the same controller down before ending the host. Tests
 * cover how the list is expanded, saved and reloaded, the transport controls, track info dialogs,
 * sharing, playback modes, surviving recreation and how the bound cache's records are kept in
 * line.
 */
package com.velvivia.musicalexaamazik;

import static com.velvivia.musicalexaamazik.AppHost.idle;
import static com.velvivia.musicalexaamazik.AppHost.option;
import static com.velvivia.musicalexaamazik.AppHost.sentText;
import static com.velvivia.musicalexaamazik.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Classic Radio (Radio251108) from its launcher entry, with the local radio server its arrays name. */
@RunWith(RobolectricTestRunner.class)
public class Radio251108Test {
    /**
     * The two stream URIs the assertions and the cache test refer to.
     */
    private static final String LOUNGE = "http://localhost:47806/lounge/";
    private static final String NEWS = "http://localhost:47806/news/";
    /**
     * Prefix of the manager's broadcast actions. The receiver below strips it so only the bare
     * names are kept.
     */
    private static final String MANAGER = "com.velvivia.musicalexaamazik.Radio251108.PlaylistManager.broadcast.";

    private AppHost host;
    /**
     * Set by open. tearDown destroys this controller, so each test opens the screen before
     * anything else.
     */
    private ActivityController<Radio251108> controller;
    /**
     * Replaced after recreation so the helpers read the new activity.
     */
    private Radio251108 screen;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // A screen left started would answer the next test's playlist broadcasts
        controller.pause().stop().destroy();
        host.shutDown();
    }

    /** Opens the screen and waits for its rows: the stream, the asset, the two stations radio.m3u names and the file. */
    private void open() throws Exception {
        controller = host.launch("Radio251108");
        screen = controller.get();
        // The rows arrive after the manager answers, so launch alone is not enough.
        host.runUntil(() -> rows() == 5);
    }

    private int rows() {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // Before the list is set the adapter is null. That counts as 0 rows so the wait can keep
        // polling.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private String status() {
        // The lookup stays inside music_controls, so it reads the player's title and not some
        // other track_title view.
        return text(screen.findViewById(R.id.music_controls), R.id.track_title);
    }

    private AudioService player() {
        // Looked up on each call, so checks made after a refresh or recreation see the current
        // service.
        return host.get(AudioService.class);
    }

    /** Opens the track info of the row from its context menu and waits for the info dialog. */
    private Dialog trackInfo(int row) throws Exception {
        screen.onContextItemSelected(AppHost.contextItem(screen, row, Radio251108.GROUP_PLAYLIST_TRACK_INFO));
        // Held so the wait can skip the progress dialog and return the finished info dialog.
        final Dialog progress = ShadowDialog.getLatestDialog();
        host.runUntil(() -> ShadowDialog.getLatestDialog() != progress && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Taps OK. Robolectric prepares a managed dialog only when it creates it (a device prepares it on
     * every show), so the screen's dialog is forgotten for the next show to be prepared afresh.
     */
    private void close(Dialog info) {
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.removeDialog(Radio251108.DIALOG_TRACK_INFO);
    }

    @Test
    public void expandsThePlaylistFileSavesItAndLoadsItOnTheNextStartWithinADay() throws Exception {
        final List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // Listens for all four outcomes so their order can be checked.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(MANAGER + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before open so the very first broadcast of the start is caught.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The stored names are the actions with the shared prefix removed.
                broadcasts.add(intent.getAction().substring(MANAGER.length()));
            }
        }, filter);

        open();
        assertEquals("Classic Radio", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Lounge stream", text(AppHost.row(screen, 0), R.id.row_title));
        assertEquals("Silence", text(AppHost.row(screen, 1), R.id.row_title));
        // Rows 2 and 3 are the stations found by expanding the playlist file, named by their
        // stream titles.
        assertEquals("Lounge - lounge.wav", text(AppHost.row(screen, 2), R.id.row_title));
        assertEquals("News - news.wav", text(AppHost.row(screen, 3), R.id.row_title));
        assertEquals("Lounge file", text(AppHost.row(screen, 4), R.id.row_title));
        host.runUntil(() -> broadcasts.contains("PLAYLIST_SAVED"));
        // With no saved file yet, not-loaded must be the first broadcast of the start.
        assertEquals(0, broadcasts.indexOf("PLAYLIST_NOT_LOADED"));
        // The expanded list is saved only after expansion ends.
        assertTrue(broadcasts.indexOf("PLAYLIST_EXPANDED") < broadcasts.indexOf("PLAYLIST_SAVED"));
        assertTrue(new File(screen.getFilesDir(), "Radio251108_playlist.json").exists());

        // The next start loads the saved list: the stations stay listed with the server down
        controller.pause().stop().destroy();
        // With the server down, the stations can only come from the saved file.
        AppHost.stopRadio();
        broadcasts.clear();
        open();
        assertTrue(broadcasts.contains("PLAYLIST_LOADED"));
        // A successful load means no fresh expansion.
        assertFalse(broadcasts.contains("PLAYLIST_EXPANDED"));
        assertEquals("News - news.wav", text(AppHost.row(screen, 3), R.id.row_title));
    }

    @Test
    public void anEmptySavedListIsAnErrorLoading() throws Exception {
        final List<String> statuses = host.managerBroadcasts("Radio251108", "PLAYLIST_NOT_LOADED");
        // A zero-byte saved list makes the load fail.
        assertTrue(new File(host.app.getFilesDir(), "Radio251108_playlist.json").createNewFile());
        open();
        // The status ends as SAVED, so after the failed load a fresh list is still built and
        // saved.
        host.runUntil(() -> Radio251108_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        // The failure is the first broadcast, carrying ERROR_LOADING.
        assertEquals("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING", statuses.get(0));
    }

    @Test
    public void refreshExpandsAgainWithItsSpinnerAndSkipsAPlaylistFileThatCannotBeFetched() throws Exception {
        open();
        // Stopping the server means the playlist file cannot be fetched again.
        AppHost.stopRadio();
        assertTrue(screen.onOptionsItemSelected(option(screen, R.id.refresh)));
        // While the refresh runs, the menu item shows a spinner as its action view.
        assertNotNull(option(screen, R.id.refresh).getActionView());
        // The unreadable file yields no rows, leaving 3: stream, asset and file. The spinner is
        // gone once the refresh ends.
        host.runUntil(() -> rows() == 3 && option(screen, R.id.refresh).getActionView() == null);
        assertEquals("Silence", text(AppHost.row(screen, 1), R.id.row_title));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsPausePlayAndStop() throws Exception {
        open();
        host.play(screen, 0);
        assertEquals("Lounge stream", status());
        // Play is GONE here, not merely hidden, while a track plays.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, AppHost.row(screen, 0).findViewById(R.id.row_state).getVisibility());
        // 2500 ms is two whole seconds plus half a second, so the elapsed time reads 0:02.
        idle(2500);
        View time = screen.findViewById(R.id.time_current);
        assertEquals("0:02", ((TextView) time).getText().toString());

        screen.findViewById(R.id.pause).performClick();
        host.runUntil(() -> player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        int shown = time.getVisibility();
        idle(500);
        // Half a second later the paused time view has blinked.
        assertTrue(time.getVisibility() != shown);

        screen.findViewById(R.id.play).performClick();
        // The wait also needs the time visible, since the blink may have left it hidden when play
        // was tapped.
        host.runUntil(() -> player().isPlaying() && time.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.stop).performClick();
        host.runUntil(() -> player().isStopped());
        assertEquals("No track", status());
        // Stopping resets the elapsed time to 0:00 and clears row 0's state marker.
        assertEquals("0:00", ((TextView) time).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.INVISIBLE, AppHost.row(screen, 0).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void contextMenuShowsTrackInfoAndShares() throws Exception {
        open();
        // The stream's station rows come from its status page
        Dialog info = trackInfo(0);
        assertTrue(text(info.getWindow().getDecorView(), R.id.title_text).startsWith("Lounge stream"));
        String station = text(info.getWindow().getDecorView(), R.id.shoutcast_text);
        // The station text is passed as the failure message. Its middle holds live figures, so
        // only its start, its fixed label and its ending are checked.
        assertTrue(station, station.startsWith("Online\n") && station.contains("Maximum listeners: ") && station.endsWith(" kbps"));
        close(info);
        // The asset shows its title and description alone
        info = trackInfo(1);
        assertEquals("Silence", text(info.getWindow().getDecorView(), R.id.title_text));
        // The asset has no status page, so only its title and description show.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A silent track bundled with the app", text(info.getWindow().getDecorView(), R.id.description_text));
        close(info);
        // So does the file
        info = trackInfo(4);
        assertEquals("Lounge file", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("The lounge.wav file of the local radio server, to download",
                text(info.getWindow().getDecorView(), R.id.description_text));
        close(info);
        // A status page that cannot be read leaves the stream's title alone
        AppHost.stopRadio();
        // With the server stopped the status page cannot be read, and the dialog shows the
        // stream's title alone.
        info = trackInfo(0);
        assertEquals("Lounge stream", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        close(info);

        screen.onContextItemSelected(AppHost.contextItem(screen, 3, Radio251108.GROUP_PLAYLIST_SHARE));
        // Shares row 3, a station found by expansion, with its stream title and URI.
        assertEquals("Listening to News - news.wav " + NEWS, sentText(screen));
    }

    @Test
    public void optionsMenuSharesStopsAndSetsTheModes() throws Exception {
        open();
        // Row 3 is played so the share has a current track.
        host.play(screen, 3);
        assertTrue(screen.onOptionsItemSelected(option(screen, R.id.share)));
        assertEquals("Listening to News - news.wav " + NEWS,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        screen.onOptionsItemSelected(option(screen, R.id.shuffle_mode_on));
        assertTrue(screen.onOptionsItemSelected(option(screen, R.id.repeat_mode_all)));
        // The modes are stored in these preferences as enum names, besides being set on the
        // player's playlist.
        SharedPreferences modes = screen.getSharedPreferences("com.velvivia.musicalexaamazik.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
        // The list a refresh expands again keeps the shuffle chosen
        final Playlist before = player().getPlaylist();
        screen.onOptionsItemSelected(option(screen, R.id.refresh));
        host.runUntil(() -> player().getPlaylist() != before && option(screen, R.id.refresh).getActionView() == null);
        // The new list keeps the shuffle already chosen.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getPlaylist().shuffleMode);

        assertTrue(screen.onOptionsItemSelected(option(screen, R.id.goto_current_track)));
        // After the refresh replaced the list, go-to reports no current track even though row 3
        // was played.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        assertTrue(screen.onOptionsItemSelected(option(screen, R.id.stop)));
        // Stop is done once the player has stopped and the title reads "No track".
        host.runUntil(() -> player().isStopped() && status().equals("No track"));
    }

    @Test
    public void recreatingTheScreenKeepsTheListTheStatusAndTheTrackInfo() throws Exception {
        open();
        host.play(screen, 0);
        // The info dialog for row 1 stays open across recreation.
        trackInfo(1);
        controller.recreate();
        screen = controller.get();
        // The new screen must fill its five rows again.
        host.runUntil(() -> rows() == 5);
        assertEquals("Lounge stream", status());
        // The framework shows the managed dialog again with the state the screen restored
        assertTrue(screen.showingTrackInfo);
        // The test shows the dialog itself, then checks it still holds row 1's content.
        screen.showDialog(Radio251108.DIALOG_TRACK_INFO);
        assertEquals("Silence", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void theBoundCacheFollowsTheCachedFilesAndThePlayingTrack() throws Exception {
        open();
        host.play(screen, 0);
        AudioCacheService cache = host.get(AudioCacheService.class);
        String asset = "com.velvivia.musicalexaamazik.Radio251108/silence.wav";
        // Stale records: the asset is READY and saved, and NEWS claims PLAYING though the lounge
        // stream is the one playing.
        cache.setItemStatus(asset, CacheItem.CacheState.READY);
        cache.setItemSaved(asset, true);
        cache.setItemStatus(NEWS, CacheItem.CacheState.PLAYING);
        // Back to the screen: it binds the cache again and brings the rows' states in line
        controller.pause().stop().restart().start().resume();
        // Once the screen is back, only the playing stream is STREAMING, NEWS is STOPPED and the
        // asset loses its saved flag.
        host.runUntil(() -> cache.getItem(LOUNGE).state == CacheItem.CacheState.STREAMING
                && cache.getItem(NEWS).state == CacheItem.CacheState.STOPPED && !cache.getItem(asset).saved);
    }
}
