package com.velvivia.musicalexaamazik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void buildsFromAScreensArraysWithoutNetwork() {
        assertTrue(Playlist.isExpandable(context, R.array.Radio251106_track_types, R.array.Radio251106_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Radio251107_track_types, R.array.Radio251107_track_files));

        Playlist playlist = new Playlist.PlaylistBuilder(context).loadFromResources(context,
                R.array.Radio251106_track_files, R.array.Radio251106_track_titles,
                R.array.Radio251106_track_descriptions, R.array.Radio251106_track_types).build();

        assertEquals(4, playlist.size());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("http://localhost:47806/lounge/", playlist.getItemUri(0));
        assertTrue(playlist.getItem(0).type.isLiveStream());
        assertTrue(playlist.getItem(1).isAsset());
        assertEquals("Silence", playlist.getItem(1).title);
        assertEquals(AudioItem.TrackType.PLAYLIST, playlist.getItem(2).type);
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
    }

    @Test
    public void expandsPlsAndM3uFilesIntoStreams() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        final String base = "http://localhost:" + server.getAddress().getPort() + "/";
        serve(server, "/radio.pls", "[playlist]\nNumberOfEntries=2\nFile1=" + base + "lounge/\nTitle1=Lounge\n"
                + "File2=news/\nLength2=-1\nVersion=2\n");
        serve(server, "/radio.m3u", "#EXTM3U\n#EXTINF:-1,News\n" + base + "news/\n");
        server.start();
        try {
            Playlist playlist = new Playlist.PlaylistBuilder("id", "name").addTracks(
                    new String[] {base + "radio.pls", base + "missing.pls", base + "radio.m3u", "a/silence.wav"},
                    new String[] {"All stations", "Missing", "From m3u", "Silence"},
                    new String[] {"d", "d", "d", "d"},
                    new String[] {"playlist", "playlist", "playlist", "asset"}).build();

            assertEquals(4, playlist.size());
            assertEquals(base + "lounge/", playlist.getItemUri(0));
            assertEquals("Lounge", playlist.getItem(0).title);
            // A relative entry resolves against the file; an untitled one keeps the resource title.
            assertEquals(base + "news/", playlist.getItemUri(1));
            assertEquals("All stations", playlist.getItem(1).title);
            assertEquals(base + "news/", playlist.getItemUri(2));
            assertEquals("News", playlist.getItem(2).title);
            for (int i = 0; i < 3; i++) {
                assertTrue(playlist.getItem(i).type.isLiveStream());
            }
            assertTrue(playlist.getItem(3).isAsset());
            assertTrue(playlist.lastUpdated > 0);

            // Nothing resolved, or a cancelled builder, gives no playlist: the manager reports an error.
            assertNull(new Playlist.PlaylistBuilder("id", "name").addTracks(new String[] {base + "missing.m3u"},
                    new String[] {"t"}, new String[] {"d"}, new String[] {"playlist"}).build());
            Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("id", "name");
            cancelled.cancel();
            assertNull(cancelled.addTracks(new String[] {base + "radio.m3u"}, new String[] {"t"},
                    new String[] {"d"}, new String[] {"playlist"}).build());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void loaderKeepsTheExpansionTimeAndReportsEmptyOrMissingFiles() throws Exception {
        Playlist playlist = new Playlist.PlaylistBuilder(context).loadFromResources(context,
                R.array.Radio251107_track_files, R.array.Radio251107_track_titles,
                R.array.Radio251107_track_descriptions, R.array.Radio251107_track_types).build();
        playlist.id = "Radio251107/list";
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.lastUpdated = System.currentTimeMillis() - 2 * 86400000L;
        new Playlist.PlaylistLoader(playlist).writeFile(context, "list.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.readFile(context, "list.json");
        // The saved time is the expansion time, so saving again does not make an old list fresh.
        assertEquals(playlist.lastUpdated, loader.saveTimeMillis);
        Playlist read = loader.buildPlaylist(context);
        assertTrue(read.isSamePlaylist(playlist));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals(playlist.size(), read.size());
        assertEquals(0, read.indexOfItem(playlist.getItem(0)));
        assertEquals(1, read.indexOfUri(playlist.getItemUri(1)));
        assertFalse(loader.isFailed());

        OutputStream empty = context.openFileOutput("empty.json", Context.MODE_PRIVATE);
        empty.close();
        Playlist.PlaylistLoader emptyLoader = new Playlist.PlaylistLoader();
        emptyLoader.readFile(context, "empty.json");
        assertTrue(emptyLoader.isFailed());
        try {
            new Playlist.PlaylistLoader().readFile(context, "none.json");
            throw new AssertionError("a missing file is reported");
        } catch (FileNotFoundException expected) {
            // the manager's NOT_FOUND
        }
    }

    @Test
    public void nextAndPreviousFollowShuffleAndRepeat() {
        Playlist playlist = new Playlist.PlaylistBuilder("id", "name").addTracks(
                new String[] {"a", "b", "c", "d"}, new String[] {"", "", "", ""},
                new String[] {"", "", "", ""}, new String[] {"file", "file", "file", "file"}).build();
        Playlist.AdvanceReason ended = Playlist.AdvanceReason.TRACK_COMPLETED;
        Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL;

        playlist.setCurrentIndex(3);
        assertFalse(playlist.moveToNext(ended));
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(playlist.moveToNext(manual));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.moveToPrevious();
        assertEquals(3, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.moveToNext(ended));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.moveToNext(ended));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.moveToNext(manual);
        assertEquals(1, playlist.getCurrentIndex());

        // Shuffled, every track plays once before the order starts again, and previous retraces it.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        Set<Integer> played = new HashSet<>(Arrays.asList(playlist.getCurrentIndex()));
        int before = playlist.getCurrentIndex();
        for (int i = 0; i < 3; i++) {
            before = playlist.getCurrentIndex();
            assertTrue(playlist.moveToNext(ended));
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(4, played.size());
        assertFalse(playlist.moveToNext(ended));
        playlist.moveToPrevious();
        assertEquals(before, playlist.getCurrentIndex());
    }

    private static void serve(HttpServer server, String path, final String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }
}
