/*
 * Declares the calls that move cache state between the cache service and the screens: download
 * progress, state and saved flag per source URI, deletion by key, and the Callback for map
 * changes.
 */
package com.velvivia.musicalexaamazik;

/**
 * What the screens and the cache service call to keep the cache states of the playlist rows.
 */
public interface AudioCacheListener
{
    /**
     * Told of every change to an entry of a cache map.
     */
    interface Callback
    {
        void onStatusChange(String fromUri, CacheItem.CacheState status);
    }

    void updateProgress(String fromUri, int progress);

    void setItemStatus(String fromUri, CacheItem.CacheState status);

    void setItemSaved(String fromUri, boolean saved);

    boolean deleteCached(String key);
}
