/*
 * Persists one registered cache map on the IntentService worker thread, one request at a time; its
 * startForeground() also serves AudioCacheUpdater.
 */
package com.velvivia.musicalexaamazik;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the cache map registered under a file name to that file, and broadcasts SAVED or ERROR
 * with the file name. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must go to the foreground at once. The channel
     * is the one AudioCacheService creates.
     */
    static void startForeground(Service service, int id)
    {
        // The id given keeps the saver's and the updater's notifications apart; the notification
        // stays while the service runs.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
            .setContentTitle(service.getString(R.string.status_saving_cache))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setShowWhen(false)
            .build());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs once per service instance, before the first request is handled, so the
        // notification is up before any file work starts.
        startForeground(this, R.id.audio_cache_save_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(FileDownloader.EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        try {
            // No registered map means nothing to write, and that is reported as ERROR just like a
            // failed write; the IOException itself is dropped.
            if (map != null) {
                map.save(this, fileName);
                result = "SAVED";
            }
        } catch (IOException ignore) {
        }
        FileDownloader.send(this, FileDownloader.response(intent,
            "com.velvivia.musicalexaamazik.AudioCacheSaver.broadcast." + result));
    }
}
