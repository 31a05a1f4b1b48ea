/*
 * A mutable record of one track's cache entry, held in public fields that default to an empty file
 * name, state NONE, not saved and position 0, with a copy constructor and an empty() factory.
 */
package com.velvivia.musicalexaamazik;

/**
 * The cache entry of one track: the name of its file in the cache folder, its state, whether the
 * file is kept (saved), and its stored playback position.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public boolean saved;
    public int progress;

    CacheItem()
    {
    }

    /**
     * Copies field by field, so changing the copy's fields leaves the original as it was.
     */
    CacheItem(CacheItem other)
    {
        fileName = other.fileName;
        state = other.state;
        saved = other.saved;
        progress = other.progress;
    }

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
