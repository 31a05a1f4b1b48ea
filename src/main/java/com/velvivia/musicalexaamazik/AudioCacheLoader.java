/*
 * Handles each load request on the IntentService worker thread, one at a time. A map that fails to
 * load is not registered, yet a result broadcast is always sent.
 */
package com.velvivia.musicalexaamazik;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map from its file, registers it under the file name, and broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR with the extras of the request.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(FileDownloader.EXTRA + "FILENAME");
        String result = "LOADED";
        try {
            // FileNotFoundException is caught ahead of IOException, its superclass, so a missing
            // file gets its own result. A truncated file ends in an IOException and an unknown
            // state name in IllegalArgumentException; both are reported as ERROR.
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.load(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        FileDownloader.send(this, FileDownloader.response(intent,
            "com.velvivia.musicalexaamazik.AudioCacheLoader.broadcast." + result));
    }
}
