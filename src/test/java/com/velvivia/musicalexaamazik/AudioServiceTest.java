/*
 * Drives AudioService under Robolectric with intents shaped like the screens' own, then checks the
 * playlist position, the play state and the local broadcasts the service sends. setUp gives three
 * one-second media sources to ShadowMediaPlayer and builds the playlist from the Radio251107
 * resource arrays. It then creates the service, hands it that playlist, and registers a receiver
 * that appends every state, text, position, track and error broadcast to broadcasts in arrival
 * order. Every send idles the main looper so the service's posted work runs before assertions.
 * idleFor advances fake time so tracks reach their end, and states and last read the collected
 * broadcasts back.
 */
package com.velvivia.musicalexaamazik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Drives AudioService with the intents and calls the screens use. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix joined in front of every action, extra and broadcast name below; the service and the
     * filter only match the full names, so a change here silently stops commands and broadcasts
     * from arriving.
     */
    private static final String X = "com.velvivia.musicalexaamazik.";
    /**
     * ShadowMediaPlayer keys media info and injected exceptions by data source, so this exact
     * string ties the one-second duration and the failure in
     * anUnplayableTrackEndsStoppedWithAnError to the stream track.
     */
    private static final String STREAM = "http://localhost:47806/news/";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp; nothing clears it, so each test sees every
     * broadcast since the service was created.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Track 0 is a stream, track 1 the bundled asset, track 2 a file; each plays for one second.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:47806/files/news.wav"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A bundled asset is opened through a file descriptor, not a URI, so every descriptor
        // source is mapped to the single key "asset"; tearDown resets this so it cannot reach
        // other test classes.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // MediaInfo(1000, 0) is a 1000 ms duration with no preparation delay, so each track
        // completes after one second of fake time; the 1100 and 2200 ms waits in the tests are
        // sized to end one or two tracks.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        playlist = screenPlaylist("Radio251107/list");
        // create() runs only onCreate; no command reaches the service until send calls
        // startCommand.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // The intents from send carry only a track index, so the service must already hold this
        // playlist before the first PLAY.
        service.setPlaylist(playlist);
        IntentFilter filter = new IntentFilter(X + "broadcast.STATE_CHANGED");
        for (String action : new String[] {"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(X + "broadcast." + action);
        }
        // An intent's categories must all appear in the filter, so listing DEFAULT lets broadcasts
        // that carry that category match as well as those without it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    /**
     * Builds the same list the Radio251107 screen would, from four parallel resource arrays, then
     * sets the id and activity class on the builder before build so the playlist carries them.
     */
    private Playlist screenPlaylist(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).loadFromResources(app,
                R.array.Radio251107_track_files, R.array.Radio251107_track_titles,
                R.array.Radio251107_track_descriptions, R.array.Radio251107_track_types);
        builder.id = id;
        builder.activityClassName = "com.velvivia.musicalexaamazik.Radio251107";
        return builder.build();
    }

    /**
     * A negative trackIndex sends the bare action, as next and previous need; otherwise the index
     * and player type 3 are added, the type that states() later demands back on every
     * STATE_CHANGED.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(X + "extra.TRACK_INDEX", trackIndex);
            intent.putExtra(X + "extra.PLAYER_TYPE", 3);
        }
        // Flags 0 and start id 1; the idle afterwards runs whatever the command posted to the main
        // looper, so assertions see its result.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idleFor(long millis) {
        // Advances the main looper's clock and runs everything that falls due, which is how a
        // playing track reaches its completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns the STATE extras of STATE_CHANGED broadcasts in the order sent, failing at once if
     * any carries a player type other than 3.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(X + "extra.STATE"));
                assertEquals(3, intent.getIntExtra(X + "extra.PLAYER_TYPE", 0));
            }
        }
        return states;
    }

    /**
     * Keeps overwriting text so the last matching broadcast wins; ERROR reads ERROR_MESSAGE and
     * any other action NOW_PLAYING_TEXT, and null comes back when no broadcast matched.
     */
    private String last(String action) {
        String text = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(X + "broadcast." + action)) {
                text = intent.getStringExtra(X + "extra." + (action.equals("ERROR") ? "ERROR_MESSAGE" : "NOW_PLAYING_TEXT"));
            }
        }
        return text;
    }

    @Test
    public void nextPreviousAndEndOfTrackFollowThePlaylist() {
        send(service.getPlayAction(), 0);
        // Next from track 0 lands on 1, and previous returns to 0 with the service's current item
        // being the playlist's own item object.
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertSame(playlist.getItem(0), service.getCurrentItem());

        // repeat one: the track starts again; repeat all: the last wraps to the first
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With repeat one, 1100 ms lets track 0 end once, and the index stays 0 with playback
        // restarted.
        idleFor(1100);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // With repeat all, 1100 ms ends track 0 and moves to 1; the next 2200 ms ends tracks 1 and
        // 2, so the last track wraps to 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idleFor(1100);
        assertEquals(1, playlist.getCurrentIndex());
        idleFor(2200);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // repeat off: the end of the last track stops
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, starting from 0, 2200 ms ends tracks 0 and 1 to reach 2, and the
        // further 1100 ms ends the last track with nothing after it.
        idleFor(2200);
        assertEquals(2, playlist.getCurrentIndex());
        idleFor(1100);
        assertTrue(service.isStopped());
    }

    @Test
    public void anUnplayableTrackEndsStoppedWithAnError() {
        // Preparing the stream now throws, so the only states are Preparing then Stopped, never a
        // playing state, and the final broadcast is the ERROR naming the track.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("unreachable"));
        send(service.getPlayAction(), 0);
        assertEquals(List.of("Preparing", "Stopped"), states());
        assertTrue(broadcasts.get(broadcasts.size() - 1).getAction().endsWith("ERROR"));
        assertEquals("Unable to play News stream", last("ERROR"));
    }

    /**
     * The PLAY names a playlist by id and carries a PendingIntent for the Radio251107 manager's
     * LOAD action; start id 2 follows the id 1 that send uses.
     */
    private void sendCachePlay(String playlistId, int trackIndex) {
        // as a screen builds it for the cache's play-and-keep
        String prefix = X + "Radio251107.PlaylistManager.";
        Intent load = new Intent(prefix + "action.LOAD").setClassName(app, X + "Radio251107_PlaylistManager");
        Intent play = new Intent(X + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(X + "extra.TRACK_INDEX", trackIndex);
        play.putExtra(X + "extra.PLAYER_TYPE", 3);
        play.putExtra(X + "extra.PLAYLIST_ID", playlistId);
        play.putExtra(X + "extra.PLAYLIST_MANAGER_PREFIX", prefix);
        play.putExtra(X + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        controller.withIntent(play).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // The service is expected to fire the load PendingIntent, which the shadow application
        // records as the next started service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(prefix + "action.LOAD", started.getAction());
    }

    @Test
    public void playNamingAPlaylistItsManagerCannotLoadEndsStoppedWithAnError() {
        // the success path runs through the real manager in Radio251106Test
        sendCachePlay("Radio251107/missing", 0);
        // The manager never runs here, so its PLAYLIST_NOT_LOADED broadcast is sent by hand under
        // its prefix; the service must answer by stopping and sending ERROR as its last broadcast.
        Intent notLoaded = new Intent(X + "Radio251107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).sendBroadcast(notLoaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());
        assertTrue(broadcasts.get(broadcasts.size() - 1).getAction().endsWith("ERROR"));
    }
}
