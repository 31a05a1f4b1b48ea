/*
 * Tests the metadata tasks against a local HTTP server and Robolectric's metadata retriever
 * shadow. Each task runs in the background and answers one listener callback on the main looper,
 * which Recorder captures as the object or a formatted string and await waits for. The server
 * serves three status pages; the slow one blocks on slowRelease after counting down slowRequested,
 * so the cancel test can cancel while the request is in flight. stopServer releases that latch
 * before stopping the server.
 */
package com.velvivia.musicalexaamazik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {

    /** Records every callback, of either listener kind, in order. */
    static class Recorder extends MetadataTask.Listener implements MetadataTask.TagListener {
        /**
         * Holds each callback's argument, or "error <uri> <code>" and "cancelled", in arrival
         * order; the tests compare against these exact strings.
         */
        final List<Object> calls = new ArrayList<>();

        @Override public void onMetadataReady(TrackInfo info) { calls.add(info); }
        @Override public void onError(String uri, int errorCode) { calls.add("error " + uri + " " + errorCode); }
        @Override public void onCancelled() { calls.add("cancelled"); }
        @Override public void onTagsLoaded(AudioItem tags) { calls.add(tags); }

        /** Idles the main looper until the task has answered, and returns its one answer. */
        Object await() throws InterruptedException {
            // Polls for at most 10 s of real time, idling the main looper so the task's posted
            // result is delivered and sleeping 5 ms to give the worker thread time to run.
            for (long end = System.currentTimeMillis() + 10000; calls.isEmpty() && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            // After the first answer, waits briefly and idles again so a second, unwanted callback
            // would also land and fail the size check of one.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, calls.size());
            return calls.get(0);
        }
    }

    private HttpServer server;
    private String base;
    /**
     * Counted down when the slow handler is entered, so the cancel test knows the request is in
     * flight before it cancels.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The first six comma fields become current listeners 3, status 1, peak 7, maximum 100,
        // unique 5 and bitrate 128; everything after the sixth comma stays the title, so "Night,
        // Rain" keeps its comma.
        serve("/lounge/7.html", "<html><body>3,1,7,100,5,128,Night, Rain</body></html>", null);
        // A root stream's status page lives here, and this body is not a comma list, which yields
        // ERROR_BAD_HTML.
        serve("/7.html", "<html><body>Server is down</body></html>", null);
        serve("/slow/7.html", "<html><body>1,1,1,10,1,64,Late</body></html>", slowRelease);
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    private void serve(String path, String body, final CountDownLatch wait) {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        server.createContext(path, exchange -> {
            try {
                // Only the slow page waits; if the wait is interrupted, the flag is restored and
                // the page is still sent.
                if (wait != null) {
                    slowRequested.countDown();
                    wait.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The declared length is the exact UTF-8 byte count, and closing the body stream ends
            // the exchange.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    @After
    public void stopServer() {
        // Releasing first lets a handler still blocked on the slow page return instead of holding
        // its thread for the 10 s timeout.
        slowRelease.countDown();
        server.stop(0);
    }

    @Test
    public void liveStreamGetsTheSevenFieldsOfItsStatusPage() throws Exception {
        Recorder recorder = new Recorder();
        // The task reads the 7.html page under the stream URI, here /lounge/7.html.
        new ShoutcastMetadataTask(recorder).execute(new String[]{base + "lounge/"});

        TrackInfo info = (TrackInfo) recorder.await();
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.serverStatus);
        assertEquals(7, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Night, Rain", info.getSongTitle());
    }

    @Test
    public void unreadableOrMalformedStatusPageIsAnErrorWithTheStreamUri() throws Exception {
        Recorder missing = new Recorder();
        // No context serves /news/7.html, so the read fails with ERROR_IO, and the error reports
        // the stream URI given to the task rather than the page URI.
        new ShoutcastMetadataTask(missing).execute(new String[]{base + "news/"});
        assertEquals("error " + base + "news/ " + MetadataTask.ERROR_IO, missing.await());

        // a root stream's page is /7.html; this one is not a status line
        Recorder malformed = new Recorder();
        new ShoutcastMetadataTask(malformed).execute(new String[]{base});
        assertEquals("error " + base + " " + MetadataTask.ERROR_BAD_HTML, malformed.await());

    }

    @Test
    public void cancelledTaskAnswersOnlyOnCancelled() throws Exception {
        Recorder recorder = new Recorder();
        ShoutcastMetadataTask task = new ShoutcastMetadataTask(recorder);
        task.execute(new String[]{base + "slow/"});
        // Waiting until the server has the request ensures cancel(true) lands during the download,
        // not before it starts.
        slowRequested.await(10, TimeUnit.SECONDS);

        task.cancel(true);
        // The response is released only after cancelling, so the worker may finish its read, yet
        // the listener must hear only onCancelled.
        slowRelease.countDown();

        assertEquals("cancelled", recorder.await());
    }

    @Test
    public void anUnreadableUrlIsAnErrorToEitherListener() throws Exception {
        String bad = base + "files/broken.mp3";
        // The exception is keyed by the URI plus an empty header map, so it applies when the task
        // sets its source in that form.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        Recorder recorder = new Recorder();
        // The casts pick the constructor: a Listener hears onError with ERROR_IO, while a
        // TagListener hears onTagsLoaded with null, which the recorder stores as null.
        new UrlMetadataTask((MetadataTask.Listener) recorder).execute(new String[]{bad});
        assertEquals("error " + bad + " " + MetadataTask.ERROR_IO, recorder.await());
        Recorder badTags = new Recorder();
        new UrlMetadataTask((MetadataTask.TagListener) badTags).execute(new String[]{bad});
        assertNull(badTags.await());
    }
}
