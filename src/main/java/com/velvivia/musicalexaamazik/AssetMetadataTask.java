/*
 * Reads the metadata tags of one asset in the background, using the descriptor's offset and
 * length. The task owns the descriptor: it is closed when the task finishes, whether or not
 * reading succeeded.
 */
package com.velvivia.musicalexaamazik;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, opened by the caller.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, AudioItem>
{
    AssetMetadataTask(Listener listener)
    {
        super(listener);
    }

    AssetMetadataTask(TagListener tagListener)
    {
        super(tagListener);
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... params)
    {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // A source the retriever cannot read throws a runtime exception; the task then yields
            // null with errorCode set to ERROR_IO.
            errorCode = ERROR_IO;
            return null;
        }
        finally
        {
            // Runs on both paths, so the retriever and the asset are released even after a
            // failure; a failed close is only printed.
            release(retriever);
            try
            {
                afd.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
