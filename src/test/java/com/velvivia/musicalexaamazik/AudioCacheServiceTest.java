/*
 * Each test starts an in-process HTTP server on a free port and a fresh AppHost, then drives the
 * single AudioCacheService instance directly through onStartCommand, queueDownload and its
 * cacheMap, pumping work with host.runUntil. The server answers by path prefix: /missing with 404,
 * /page with an HTML content type, and /slow with one copy of the audio before holding until
 * slowRelease opens. Every other path gets the audio bytes once. tearDown destroys the services,
 * frees any held request, stops the server and resets both named cache maps, so tests share no
 * state.
 */
package com.velvivia.musicalexaamazik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cache service as the screens use it: DOWNLOAD and DELETE intents, bound calls, and the
 * connection's setCurrentFile/mergeAndDelete. AppHost runs the services it starts; downloads come
 * from a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix of every action and extra key used below.
     */
    private static final String P = "com.velvivia.musicalexaamazik.";
    /**
     * The body every successful download returns; saved files are compared against it.
     */
    private static final byte[] AUDIO = "ID3-some-audio-bytes".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opens once the /slow handler has flushed its first chunk, telling the test a download is in
     * progress.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    /**
     * Holds the /slow handler mid-response until the test or tearDown counts it down, or 10
     * seconds pass.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AppHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type",
                    path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length is announced up front: -1 means no body for the 404, and /slow announces
            // three copies but sends them in two steps.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200,
                    path.startsWith("/missing") ? -1 : path.startsWith("/slow") ? 3 * AUDIO.length : AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
                // The first copy is flushed before the wait, so the client has partial data while
                // the rest is held back.
                if (path.startsWith("/slow")) {
                    out.flush();
                    slowRequested.countDown();
                    slowRelease.await(10, TimeUnit.SECONDS);
                    out.write(AUDIO);
                    out.write(AUDIO);
                }
            } catch (InterruptedException e) {
                // The handler cannot throw InterruptedException, so it is rethrown unchecked.
                throw new RuntimeException(e);
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        host = new AppHost();
        // The host creates the service once; the starts that AppHost replays reach this same
        // instance.
        service = host.get(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Their receivers stay in the process-wide LocalBroadcastManager until they are destroyed
        host.shutDown();
        // Releasing the latch lets a held /slow handler finish, so its thread is not left waiting
        // while the server stops.
        slowRelease.countDown();
        server.stop(0);
        // Both map names are reset so that the next test loads them afresh.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Radio251106_cache.dat", null);
    }

    /** What the screens' cache connection does once the service is bound. */
    private void connect() {
        // Same order as the screens' connection: choose the current file, then merge the screen's
        // own file into it.
        service.setCurrentFile("audio_cache.dat");
        service.mergeAndDelete("Radio251106_cache.dat");
    }

    private Intent cacheIntent(String action, String uri) {
        // An explicit intent whose action is built from the name, e.g. DOWNLOAD gives
        // com.velvivia.musicalexaamazik.AudioCache.action.DOWNLOAD, with the source URI under
        // extra.FROM_URI.
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    /** The cache service's broadcasts of the action, as they arrive. */
    private List<Intent> received(String action) {
        final List<Intent> intents = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast." + action);
        // The filter needs the category so that it matches broadcasts sent with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, filter);
        return intents;
    }

    @Test
    public void downloadIntentFetchesSavesAndAutoplaysAndDeleteIntentRemovesTheFile() throws Exception {
        String uri = base + "/files/song.mp3";
        // When autoplay fires, this PendingIntent is sent and shows up as a broadcast with the
        // PLAY action.
        PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent(P + "audio.action.PLAY"), 0);
        // Sent before the screen's connection has chosen the cache file, as the menu does unbound
        service.onStartCommand(cacheIntent("DOWNLOAD", uri)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 1);
        // The download runs in the foreground from the first start, before any connection has been
        // made.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        connect();
        // The asserts below need both the DOWNLOADED state and the map file on disk, so the test
        // waits for both.
        host.runUntil(() -> service.getItem(uri).state == CacheItem.CacheState.DOWNLOADED
                && app.getFileStreamPath("audio_cache.dat").exists());

        File file = new File(service.getPath(uri));
        // Cached files live in audio_cache under the app's external files folder.
        assertEquals(new File(app.getExternalFilesDir(null), "audio_cache"), file.getParentFile());
        assertEquals(new String(AUDIO), new String(Files.readAllBytes(file.toPath())));
        assertTrue(service.isCached(uri));
        // Reloading from disk checks the saved map, not only the service's memory.
        assertTrue(AudioCacheMap.load(app, "audio_cache.dat").isCached(uri));
        // The app's first broadcast is the autoplay PendingIntent firing.
        assertEquals(P + "audio.action.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // Start id 2 follows the first start's id of 1.
        service.onStartCommand(cacheIntent("DELETE", uri), 0, 2);
        host.runUntil(() -> service.getItem(uri).state == CacheItem.CacheState.READY);
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void aCachedOrOfflineRequestEndsItsNotificationAndACachedOnePlays() throws Exception {
        String uri = base + "/files/kept.mp3";
        // Marks the URI as cached, with an empty file really on disk, so the request plays it
        // without fetching.
        service.cacheMap.setFileName(uri, "kept.mp3");
        service.cacheMap.setCached(uri, true);
        File file = new File(service.getPath(uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent(P + "audio.action.PLAY"), 0);
        service.onStartCommand(cacheIntent("DOWNLOAD", uri)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 1);
        assertEquals(P + "audio.action.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // A request for a cached item never leaves a foreground notification behind.
        assertNull(shadowOf(service).getLastForegroundNotification());

        List<Intent> errors = received("ERROR");
        // With no active network, queueDownload refuses and returns false; its single ERROR
        // broadcast is delivered once the looper idles.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.queueDownload(base + "/files/song.mp3"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(1, errors.size());
    }

    @Test
    public void anOverwritingDownloadReplacesTheFileOnDisk() throws Exception {
        String uri = base + "/files/song.mp3";
        // The file the map would choose for this URI, written beforehand with different content.
        File file = new File(service.cacheMap.getDirectory(), service.cacheMap.makeFileName(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "old".getBytes());
        service.onStartCommand(cacheIntent("DOWNLOAD", uri).putExtra(P + "extra.OVERWRITE", true), 0, 1);
        host.runUntil(() -> service.getItem(uri).state == CacheItem.CacheState.DOWNLOADED);
        // The content has changed from "old" to the downloaded bytes.
        assertEquals(new String(AUDIO), new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        connect();
        String uri = base + "/slow.mp3";
        // true means the download was accepted.
        assertTrue(service.queueDownload(uri));
        // Waits until the server has sent the first chunk, so the cancel hits a download in
        // progress.
        host.runUntil(() -> slowRequested.getCount() == 0);
        service.cancelDownload(uri);
        // Drains the pending starts so the cancel is handled before the server resumes.
        host.runUntil(() -> shadowOf(app).peekNextStartedService() == null);
        // Only now does the server send the rest, letting the blocked read return and see the
        // cancel.
        slowRelease.countDown();
        host.runUntil(() -> service.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(service.getPath(uri)).exists());
        // Neither the finished file nor its .part file remains.
        assertFalse(new File(service.getPath(uri) + ".part").exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void httpErrorAndRefusedMimeTypeEndAsError() throws Exception {
        connect();
        String missing = base + "/missing.mp3";
        String page = base + "/page.mp3";
        // Return values are not checked; both requests are expected to fail only during the
        // download itself.
        service.queueDownload(missing);
        service.queueDownload(page);
        host.runUntil(() -> service.getItem(missing).state == CacheItem.CacheState.ERROR
                && service.getItem(page).state == CacheItem.CacheState.ERROR);
        assertFalse(new File(service.getPath(page)).exists());
        assertFalse(service.isCached(page));
    }

    @Test
    public void mapLoadsFromItsFileAndMergeAndDeleteTakesInTheScreensCacheFile() throws Exception {
        // one track cached under two names: the current map's file is the newer
        File dir = new File(app.getExternalFilesDir(null), "audio_cache");
        // Both names exist on disk; after the merge only the current map's name for the URI should
        // survive.
        File newer = new File(dir, "3.mp3");
        File older = new File(dir, "3-old.mp3");
        assertTrue(dir.mkdirs() && newer.createNewFile() && older.createNewFile());
        // Both maps are built in memory and saved under the two names the service reads.
        AudioCacheMap current = new AudioCacheMap(null);
        current.setFileName("http://a/1.mp3", "1.mp3");
        current.setCached("http://a/1.mp3", true);
        current.setFileName("http://a/3.mp3", "3.mp3");
        current.save(app, "audio_cache.dat");
        AudioCacheMap screens = new AudioCacheMap(null);
        screens.setFileName("http://a/2.mp3", "2.mp3");
        screens.setCached("http://a/2.mp3", true);
        screens.setFileName("http://a/3.mp3", "3-old.mp3");
        screens.save(app, "Radio251106_cache.dat");
        final List<Intent> deleted = received("DELETED");

        connect();
        // Waits until both cached URIs are known, the screen's file is gone and a DELETED
        // broadcast has arrived.
        host.runUntil(() -> service.isCached("http://a/1.mp3") && service.isCached("http://a/2.mp3")
                && !app.getFileStreamPath("Radio251106_cache.dat").exists() && !deleted.isEmpty());
        assertTrue(service.getPath("http://a/2.mp3").endsWith("/audio_cache/2.mp3"));
        // The DELETED broadcast names the URI and the path of the file that lost the merge.
        assertEquals("http://a/3.mp3", deleted.get(0).getStringExtra(P + "extra.FROM_URI"));
        assertEquals(older.getPath(), deleted.get(0).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(older.exists());
        assertTrue(newer.exists());
    }
}
