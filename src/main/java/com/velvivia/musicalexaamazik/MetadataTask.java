/*
 * A base AsyncTask whose subclasses do the lookup in doInBackground and record any failure in the
 * uri and errorCode fields; onPostExecute then routes the result to whichever listener the
 * constructor set. Exactly one of the two listeners is set, and an errorCode of 0 means success.
 * readTags and release are helpers shared by subclasses that read a source with
 * MediaMetadataRetriever.
 */
package com.velvivia.musicalexaamazik;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up what can be shown of a track in the background and hands it to its listener on the
 * main thread: a Listener gets a TrackInfo (a stream's station data, or TrackInfo.empty() for a
 * file whose tags were read), a TagListener gets the tags. A cancelled task calls only
 * Listener.onCancelled().
 */
abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R>
{
    /** onError codes: the page or file could not be read; the page is not a status line. */
    static final int ERROR_IO = -1;
    static final int ERROR_BAD_HTML = -3;

    abstract static class Listener
    {
        public abstract void onMetadataReady(TrackInfo info);

        /**
         * uri is the stream or file uri read (null for an asset). By default a failure is a null
         * result.
         */
        public void onError(String uri, int errorCode)
        {
            onMetadataReady(null);
        }

        public void onCancelled()
        {
        }
    }

    interface TagListener
    {
        /** tags is null when the source could not be read or has none of the tags. */
        void onTagsLoaded(AudioItem tags);
    }

    /**
     * Only one of listener and tagListener is non-null, and onPostExecute tests tagListener first.
     */
    private final Listener listener;
    private final TagListener tagListener;
    /** Set by doInBackground when it fails: what onError reports. */
    String uri;
    /**
     * Zero, the default, means no failure; the ERROR_ codes are negative.
     */
    int errorCode;

    MetadataTask(Listener listener)
    {
        this.listener = listener;
        this.tagListener = null;
    }

    MetadataTask(TagListener tagListener)
    {
        this.listener = null;
        this.tagListener = tagListener;
    }

    /** Title, artist, album and year of the retriever's source; null when it has none of them. */
    static AudioItem readTags(MediaMetadataRetriever retriever)
    {
        // The title goes through the constructor and the other tags are set afterwards.
        // extractMetadata gives null for a key the source lacks.
        AudioItem tags = new AudioItem(null, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), null, null);
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return tags.title != null || tags.artist != null || tags.album != null || tags.year != null ? tags : null;
    }

    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (Exception e)
        {
            // release() declares IOException from API 29; nothing is left to free then
        }
    }

    @Override
    protected void onPostExecute(R result)
    {
        if (tagListener != null)
        {
            // A TagListener gets null on any error, so the result of a failed task is never passed
            // on.
            tagListener.onTagsLoaded(errorCode != 0 ? null : (AudioItem) result);
        }
        else if (errorCode != 0)
        {
            listener.onError(uri, errorCode);
        }
        else
        {
            listener.onMetadataReady(result instanceof TrackInfo ? (TrackInfo) result : TrackInfo.empty());
        }
    }

    @Override
    protected void onCancelled()
    {
        if (listener != null)
        {
            // A TagListener hears nothing on cancel, and AsyncTask does not call onPostExecute for
            // a cancelled task.
            listener.onCancelled();
        }
    }
}
