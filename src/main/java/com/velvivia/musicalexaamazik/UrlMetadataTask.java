/*
 * Points a MediaMetadataRetriever at the given URL and turns its tags into an AudioItem through
 * the inherited readTags. The retriever is always released, and any runtime failure returns null
 * with errorCode set to ERROR_IO.
 */
package com.velvivia.musicalexaamazik;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file at a URL.
 */
final class UrlMetadataTask extends MetadataTask<String, AudioItem>
{
    UrlMetadataTask(Listener listener)
    {
        super(listener);
    }

    UrlMetadataTask(TagListener tagListener)
    {
        super(tagListener);
    }

    @Override
    protected AudioItem doInBackground(String... params)
    {
        // Recorded before any work, so uri is set even when this call fails.
        uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The form with headers is the one that reads from the network.
            retriever.setDataSource(uri, new HashMap<String, String>());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            errorCode = ERROR_IO;
            return null;
        }
        finally
        {
            release(retriever);
        }
    }
}
