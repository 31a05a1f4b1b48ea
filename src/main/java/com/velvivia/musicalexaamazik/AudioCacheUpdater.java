/*
 * Works with a cache that may not be registered: it uses the registered map for
 * AUDIO_CACHE_FILENAME, else loads that map from its file, else starts an empty one, and then
 * saves it. A map loaded or created here is written but not registered.
 */
package com.velvivia.musicalexaamazik;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache other than the current one (SET_DOWNLOADED): the entry
 * KEY gets the file of PATH, saved and DOWNLOADED, and the cache is written to its file. Broadcasts
 * SAVED or ERROR with the extras of the request. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.startForeground(this, R.id.audio_cache_update_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(FileDownloader.EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(FileDownloader.EXTRA + "KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // Order matters: setFileName creates a missing entry while setCached ignores untracked
            // keys, so marking it saved must come second. Only the last name of PATH is stored,
            // for example "abc_song.mp3" from "/files/audio_cache/abc_song.mp3", since getPath
            // rebuilds the folder.
            map.setFileName(key,
                new File(intent.getStringExtra(FileDownloader.EXTRA + "PATH")).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, fileName);
            result = "SAVED";
        } catch (IOException | IllegalArgumentException ignore) {
        }
        FileDownloader.send(this, FileDownloader.response(intent,
            "com.velvivia.musicalexaamazik.AudioCacheUpdater.broadcast." + result));
    }
}
