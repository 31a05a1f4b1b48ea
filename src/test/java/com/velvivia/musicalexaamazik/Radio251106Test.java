/*
 * Drives the Radio251106 screen end to end through AppHost. Each test launches the screen and
 * waits until its playlist manager has expanded the list into the expected rows and saved it. It
 * then checks rows, toolbar, playback controls, dialogs, menus, sharing, cache states and
 * recreation. Expansion, status pages and playback finish asynchronously, so the tests wait with
 * host.runUntil on a condition rather than for a fixed time. With AppHost.stopRadio in effect
 * before an expansion only 3 rows result, so a screen that still shows 5 proves the saved list
 * file was used.
 */
package com.velvivia.musicalexaamazik;

import static com.velvivia.musicalexaamazik.AppHost.idle;
import static com.velvivia.musicalexaamazik.AppHost.option;
import static com.velvivia.musicalexaamazik.AppHost.press;
import static com.velvivia.musicalexaamazik.AppHost.rowTitle;
import static com.velvivia.musicalexaamazik.AppHost.sentText;
import static com.velvivia.musicalexaamazik.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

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

@RunWith(RobolectricTestRunner.class)
public class Radio251106Test {
    /**
     * The stream URI of row 0, expected in the shared text and used as the cache item key.
     */
    private static final String LOUNGE = "http://localhost:47806/lounge/";
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.shutDown();
    }

    /** Opens the screen and waits until its manager has listed the rows and saved them. */
    private ActivityController<Radio251106> open(int rows) throws Exception {
        // rows is the count the list must reach; open returns only once the manager's saved status
        // is also reached.
        ActivityController<Radio251106> controller = host.launch("Radio251106");
        awaitList(controller.get(), rows);
        return controller;
    }

    private void awaitList(final Radio251106 screen, int rows) throws Exception {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Waiting for SAVED as well as the row count means the JSON file exists before any test
        // asserts on it or deletes it.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows
                && Radio251106_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
    }

    @Test
    public void opensWithItsStationsExpandedFromThePlaylistFile() throws Exception {
        Radio251106 screen = open(5).get();
        assertEquals("Lounge Radio", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Lounge stream", rowTitle(screen, 0));
        assertEquals("Silence", rowTitle(screen, 1));
        assertEquals("Lounge - lounge.wav", rowTitle(screen, 2));
        assertEquals("News - news.wav", rowTitle(screen, 3));
        assertEquals("Lounge file", rowTitle(screen, 4));
        assertTrue(host.app.getFileStreamPath("Radio251106_playlist.json").length() > 0);
        assertTrue(screen.findViewById(R.id.play).isShown());
        // No action view on refresh means no spinner is left after the first expansion.
        assertNull(option(screen, R.id.refresh).getActionView());
    }

    @Test
    public void theNextStartWithinADayLoadsTheSavedList() throws Exception {
        // The first open expands and saves; with the radio stopped a new expansion would give 3
        // rows, so 5 rows and row 3's title show the saved list was loaded.
        open(5).pause().stop().destroy();
        AppHost.stopRadio();
        Radio251106 screen = open(5).get();
        assertEquals("News - news.wav", rowTitle(screen, 3));
    }

    @Test
    public void anUnfetchablePlaylistFileLeavesTheOtherEntries() throws Exception {
        // Stopped before the first open, the playlist file cannot be fetched, so its entries drop
        // out, 3 rows remain with Silence still second, and the spinner is gone.
        AppHost.stopRadio();
        Radio251106 screen = open(3).get();
        assertEquals("Silence", rowTitle(screen, 1));
        assertNull(option(screen, R.id.refresh).getActionView());
    }

    @Test
    public void refreshShowsItsSpinnerUntilTheExpansionEnds() throws Exception {
        final Radio251106 screen = open(5).get();
        // Deleting the saved file first means its existence afterwards proves the refresh saved
        // again.
        host.app.deleteFile("Radio251106_playlist.json");
        final MenuItem refresh = option(screen, R.id.refresh);
        // Selecting refresh returns true and sets a spinner as the item's action view; it is
        // cleared when the expansion ends.
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertNotNull(refresh.getActionView());
        host.runUntil(() -> refresh.getActionView() == null);
        assertTrue(host.app.getFileStreamPath("Radio251106_playlist.json").exists());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsAct() throws Exception {
        final Radio251106 screen = open(5).get();
        final AudioService player = host.play(screen, 0);
        assertEquals("Lounge stream", text(screen, R.id.track_title));
        // the expanded list's notification reopens the screen
        Intent open = shadowOf(shadowOf(player).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Radio251106.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        assertFalse(screen.findViewById(R.id.play).isShown());
        assertTrue(screen.findViewById(R.id.pause).isShown());
        assertEquals(View.VISIBLE, AppHost.row(screen, 0).findViewById(R.id.row_state).getVisibility());
        // 3100 ms of playback shows in whole seconds as 0:03.
        idle(3100);
        assertEquals("0:03", text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        host.runUntil(player::isPaused);
        View time = screen.findViewById(R.id.time_current);
        assertTrue(screen.findViewById(R.id.play).isShown());
        // While paused, the current time view blinks, so its visibility changes within 500 ms.
        int before = time.getVisibility();
        idle(500);
        assertTrue(before != time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        host.runUntil(player::isPlaying);
        // Resuming leaves the time view steadily visible.
        assertEquals(View.VISIBLE, time.getVisibility());
        screen.findViewById(R.id.stop).performClick();
        host.runUntil(player::isStopped);
        // Stop resets the time to 0:00 and the title to "No track" and shows play again.
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("No track", text(screen, R.id.track_title));
        assertTrue(screen.findViewById(R.id.play).isShown());
    }

    @Test
    public void trackInfoShowsTheStationRowsOfTheStatusPage() throws Exception {
        Radio251106 screen = open(5).get();
        AlertDialog dialog = host.trackInfo(screen, 0);
        // The stream's title line is the row title, a blank line, then the song title from the
        // status page; the status lines follow in their own view, and the artist view is hidden.
        assertEquals("Lounge stream\n\nLounge - lounge.wav", text(dialog, R.id.title_text));
        assertEquals("Online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMaximum listeners: 32\nBitrate: 64 kbps",
                text(dialog, R.id.shoutcast_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        // The positive button dismisses the dialog and clears showingTrackInfo.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void trackInfoOfTheAssetAndOfAnUnreadableStatusPage() throws Exception {
        ActivityController<Radio251106> controller = open(5);
        AlertDialog dialog = host.trackInfo(controller.get(), 1);
        assertEquals("Silence", text(dialog, R.id.title_text));
        assertEquals("A silent track bundled with the app", text(dialog, R.id.description_text));
        // The asset has no status page, so the status view is hidden; cancelling the dialog also
        // clears the flag.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(controller.get().showingTrackInfo);
        // the file shows its row's title and description
        dialog = host.trackInfo(controller.get(), 4);
        assertEquals("Lounge file", text(dialog, R.id.title_text));
        assertEquals("The lounge.wav file of the local radio server, to download", text(dialog, R.id.description_text));
        // Robolectric runs onPrepareDialog only when it first creates a dialog: the next opens on a new screen
        AppHost.stopRadio();
        controller.recreate();
        awaitList(controller.get(), 5);
        // With the radio stopped the stream's status page cannot be read, so the title has no song
        // line and the status view is hidden.
        dialog = host.trackInfo(controller.get(), 0);
        assertEquals("Lounge stream", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void contextShareSendsTheRowsText() throws Exception {
        Radio251106 screen = open(5).get();
        // The share entry of row 0's context menu sends "Listening to", the row title and its URI.
        screen.onContextItemSelected(AppHost.contextItem(screen, 0, 4));
        assertEquals("Listening to Lounge stream " + LOUNGE, sentText(screen));
    }

    @Test
    public void optionsMenuItemsActAsTheCodeSays() throws Exception {
        Radio251106 screen = open(5).get();
        final AudioService player = host.play(screen, 3);
        screen.onOptionsItemSelected(option(screen, R.id.share));
        // Options share uses the playing track; the text travels in the next started activity's
        // EXTRA_TEXT.
        assertEquals("Listening to News - news.wav http://localhost:47806/news/",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        screen.onOptionsItemSelected(option(screen, R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        screen.onOptionsItemSelected(option(screen, R.id.shuffle_mode_on));
        // Menu choices set shuffle and repeat on the player's playlist itself.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        // the list a refresh loads keeps the shuffle chosen
        final MenuItem refresh = option(screen, R.id.refresh);
        // The refresh replaces the player's list, and the new one must keep the shuffle chosen
        // before it.
        screen.onOptionsItemSelected(refresh);
        host.runUntil(() -> refresh.getActionView() == null);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        screen.onOptionsItemSelected(option(screen, R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        // The repeat mode is also saved by enum name under REPEAT_MODE in the AudioActivity
        // preferences.
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.velvivia.musicalexaamazik.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
        screen.onOptionsItemSelected(option(screen, R.id.stop));
        host.runUntil(player::isStopped);
    }

    @Test
    public void recreatingKeepsTheListTheStatusAndTheTrackInfo() throws Exception {
        ActivityController<Radio251106> controller = open(5);
        host.play(controller.get(), 2);
        // For this file the song title from the status page equals the row title, so the line
        // appears twice.
        assertEquals("Lounge - lounge.wav\n\nLounge - lounge.wav", text(host.trackInfo(controller.get(), 2), R.id.title_text));
        controller.recreate();
        Radio251106 screen = controller.get();
        // The recreated screen must wait for its list again before rows can be read; the playing
        // title and row 2 survive.
        awaitList(screen, 5);
        assertEquals("Lounge - lounge.wav", text(screen, R.id.track_title));
        assertEquals("Lounge - lounge.wav", rowTitle(screen, 2));
        // Robolectric keeps managed dialogs out of the saved state; the platform shows the saved
        // DIALOG_TRACK_INFO (2) again, as here
        assertTrue(screen.showingTrackInfo);
        screen.showDialog(Radio251106.DIALOG_TRACK_INFO);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Lounge - lounge.wav\n\nLounge - lounge.wav", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Online"));
    }

    @Test
    public void aBlankSavedListIsReportedAsALoadError() throws Exception {
        // Collects the manager's three broadcasts as "action extra" strings, as the assertions
        // below compare.
        final List<String> broadcasts = host.managerBroadcasts("Radio251106", "PLAYLIST_NOT_LOADED", "ERROR", "PLAYLIST_SAVED");
        // A zero-byte saved file gives exactly one PLAYLIST_NOT_LOADED with ERROR_LOADING, and the
        // same status is stored.
        host.app.openFileOutput("Radio251106_playlist.json", Context.MODE_PRIVATE).close();
        host.app.startService(Radio251106_PlaylistManager.createLoadIntent(host.app, "Radio251106_playlist.json"));
        host.runUntil(() -> broadcasts.size() == 1);
        assertEquals("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING", broadcasts.get(0));
        assertEquals(PlaylistStatus.ERROR_LOADING, Radio251106_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void aCancelledExpansionIsReportedOnce() throws Exception {
        final List<String> broadcasts = host.managerBroadcasts("Radio251106", "PLAYLIST_NOT_LOADED", "ERROR", "PLAYLIST_SAVED");
        // An empty list under the manager's id gives EXPAND and SAVE something to work on.
        Radio251106_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder("Radio251106/list", "Lounge Radio").build());
        String action = Radio251106_PlaylistManager.getActionPrefix() + "action.";
        // CANCEL is queued before EXPAND, and the list must contain one CANCELLED_EXPANDING error,
        // then the save with a null extra, and nothing else.
        host.app.startService(new Intent(action + "CANCEL", null, host.app, Radio251106_PlaylistManager.class));
        host.app.startService(new Intent(action + "EXPAND", null, host.app, Radio251106_PlaylistManager.class));
        // a save queued after them shows when the two have ended
        host.app.startService(new Intent(action + "SAVE", null, host.app, Radio251106_PlaylistManager.class)
                .putExtra(Radio251106_PlaylistManager.EXTRA_FILENAME, "Radio251106_playlist.json"));
        host.runUntil(() -> broadcasts.contains("broadcast.PLAYLIST_SAVED null"));
        assertEquals(Arrays.asList("broadcast.ERROR CANCELLED_EXPANDING", "broadcast.PLAYLIST_SAVED null"), broadcasts);
    }

    @Test
    public void cacheStatesFollowTheCachedFilesAndThePlayingTrack() throws Exception {
        ActivityController<Radio251106> controller = open(5);
        final AudioCacheService cache = host.get(AudioCacheService.class);
        host.play(controller.get(), 0);
        String silence = "com.velvivia.musicalexaamazik.Radio251106/silence.wav";
        // The silence file is marked downloaded by hand; after the restart cycle the screen
        // updates the states, so it reads NONE again while the playing stream reads STREAMING.
        cache.setItemStatus(silence, CacheItem.CacheState.DOWNLOADED);
        controller.pause().stop().restart().start().resume();
        host.runUntil(() -> cache.getItem(LOUNGE).state == CacheItem.CacheState.STREAMING
                && cache.getItem(silence).state == CacheItem.CacheState.NONE);
    }

    @Test
    public void theCachesAutoplayReloadsTheListThroughItsManager() throws Exception {
        // The first open leaves the player holding this screen's list; its id is kept to name it
        // later.
        open(5).pause().stop().destroy();
        final AudioService player = host.get(AudioService.class);
        final String id = player.getPlaylist().id;
        // another screen plays its own list meanwhile
        ActivityController<Activity> other = host.launch("Radio251107");
        // Playing row 1 of another screen replaces the player's playlist, so the PLAY below must
        // bring the first list back.
        AppHost.row(other.get(), 1).performClick();
        host.runUntil(player::isPlaying);
        other.pause().stop().destroy();
        final Playlist before = player.getPlaylist();
        // the PLAY intent as the context menu's Play and keep (11) builds it for the cache
        String prefix = "com.velvivia.musicalexaamazik.";
        Intent play = new Intent(prefix + "audio.action.PLAY", null, host.app, AudioService.class);
        play.putExtra(prefix + "extra.TRACK_INDEX", 3);
        play.putExtra(prefix + "extra.PLAYER_TYPE", 3);
        play.putExtra(prefix + "extra.PLAYLIST_ID", id);
        play.putExtra(prefix + "extra.PLAYLIST_MANAGER_PREFIX", Radio251106_PlaylistManager.getActionPrefix());
        play.putExtra(prefix + "extra.TITLE", "News - news.wav");
        play.putExtra(prefix + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                Radio251106_PlaylistManager.createLoadIntent(host.app, "Radio251106_playlist.json"), 0));
        host.app.startService(play);
        // The service loads the named list through the pending LOAD intent and plays index 3 from
        // it, so the player's playlist becomes a new object with the first screen's id.
        host.runUntil(() -> player.isPlaying() && player.getPlaylist() != before);
        assertEquals(id, player.getPlaylist().id);
        assertEquals("News - news.wav", player.getCurrentItem().title);
    }
}
