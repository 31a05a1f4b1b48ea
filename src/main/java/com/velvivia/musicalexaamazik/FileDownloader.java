/*
 * An IntentService that handles its queued request intents one at a time on its worker thread.
 * Each request names a source URI, a target path and a timestamp, and is fetched into a .part file
 * that is renamed to the target once it is complete. Cancel intents are caught in onStartCommand
 * on the main thread and stored in a concurrent map, which the worker checks between chunks. Every
 * outcome (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR) is a local broadcast built by
 * response(), so a receiver can match it to its request by the request's own extras.
 */
package com.velvivia.musicalexaamazik;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file over HTTP into the cache folder, one request after another, and reports each
 * step by a local broadcast that carries all the extras of the request.
 */
public class FileDownloader extends IntentService
{
    /**
     * Prefix of every extra key, as in EXTRA + "FROM_URI". The BROADCAST prefix below is followed
     * by the outcome name to form the action.
     */
    static final String EXTRA = "com.velvivia.musicalexaamazik.extra.";
    private static final String BROADCAST = "com.velvivia.musicalexaamazik.FileDownloader.broadcast.";

    /**
     * The time of the latest cancel request for each URI. A download requested at or before that
     * time stops.
     */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<String, Long>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * @return a broadcast with the action, carrying all the extras of the request
     */
    static Intent response(Intent request, String action)
    {
        // putExtras copies the request's extras into the response, so FROM_URI, TO_PATH and
        // TIMESTAMP come back with every broadcast.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    static void send(Context context, Intent response)
    {
        LocalBroadcastManager.getInstance(context).sendBroadcast(response);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A cancel is noted at once, so the running download sees it. Its queued intent does
        // nothing.
        if (intent != null &&
            "com.velvivia.musicalexaamazik.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A missing TIMESTAMP reads as 0. A later cancel for the same URI overwrites the
            // earlier one.
            cancelled.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp)
    {
        Long time = cancelled.get(fromUri);
        // Example: after a cancel stamped 1200, a request stamped 1000 stops, while a new request
        // stamped 1500 runs.
        return time != null && time >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        // Download requests carry no action, so any intent that has one, such as the queued
        // cancel, is dropped here.
        if (request == null || request.getAction() != null) return;
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        File dest = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // Data is written to the target path plus .part, so the target itself is only created by
        // the rename after a full read.
        File part = new File(dest.getPath() + ".part");
        // An existing target is reported as downloaded without contacting the server, unless
        // OVERWRITE is true.
        if (dest.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(this, response(request, BROADCAST + "DOWNLOADED"));
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 goes to the ERROR path below; for example 404 gives
            // 404 / 100 = 4.
            if (code / 100 != 2) throw new IOException("HTTP " + code + ": " + fromUri);
            String type = connection.getContentType();
            ArrayList<String> refused =
                request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null &&
                refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type + ": " + fromUri);
            }
            // getContentLength gives -1 when the length is unknown, and that is sent as a
            // TOTAL_BYTES of 0.
            long total = Math.max(connection.getContentLength(), 0);
            send(this, response(request, BROADCAST + "DOWNLOADING"));
            long done = 0;
            long nextProgress = 0;
            InputStream in = connection.getInputStream();
            // Opening the stream truncates any .part file left from an earlier attempt.
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // The read comes before the cancel check, so the chunk read when a cancel arrives
                // is dropped without being written. In either case the loop ends and the check
                // below decides the outcome.
                while ((n = in.read(buffer)) >= 0 && !isCancelled(fromUri, timestamp)) {
                    out.write(buffer, 0, n);
                    done += n;
                    // nextProgress starts at 0, so the first chunk always sends PROGRESS; after
                    // that at most one is sent every 300 ms. For example, of chunks at 0, 100 and
                    // 350 ms after the first send, only the first and the last send one.
                    if (SystemClock.uptimeMillis() >= nextProgress) {
                        nextProgress = SystemClock.uptimeMillis() + 300;
                        send(this, response(request, BROADCAST + "PROGRESS")
                            .putExtra(EXTRA + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancel ends the loop early, so the partial file is thrown away here instead of
            // being renamed.
            if (isCancelled(fromUri, timestamp)) {
                part.delete();
                send(this, response(request, BROADCAST + "CANCELLED"));
            } else if (part.renameTo(dest)) {
                send(this, response(request, BROADCAST + "DOWNLOADED"));
            } else throw new IOException("Unable to write " + dest);
        } catch (IOException e) {
            // Every IOException, including a failed rename, removes the partial file and reports
            // ERROR with the exception's text.
            part.delete();
            send(this, response(request, BROADCAST + "ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
