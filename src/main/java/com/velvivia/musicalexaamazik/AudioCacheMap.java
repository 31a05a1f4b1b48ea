/*
 * Keeps one CacheItem per source URI and persists the set to a private app file as binary records.
 * Services load a map with load() and write it back with save(). merge() folds in entries from
 * another map and deletes, through FileDeleter, files an entry no longer names. The setters touch
 * an entry only when the value differs. Paths are built from an entry's file name under the folder
 * from getDirectory().
 */
package com.velvivia.musicalexaamazik;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries by source URI. Its methods are synchronized: the screens' sync tasks call them
 * from a worker thread, the cache service from the main thread, its helper services from theirs.
 * Every change is reported to statusListener, which marks the cache as changed.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleteResult(String fromUri, String toPath, boolean deleted);
    }

    /** Shared and never changed. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told the outcome of each stale-file deletion started by merge(). It is read when the
     * deletion finishes, so it may be set after the merge.
     */
    DeleteListener deleteListener;
    /**
     * Gets the key and new state after each real change; null means no one is told.
     */
    AudioCacheListener.Callback statusListener;

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * Read a map from a file in the app files directory.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(
            new BufferedInputStream(context.openFileInput(fileName)));
        try {
            // Record layout, matching save(): an int count, then for each entry the key, the file
            // name and the state name as modified UTF, the saved flag, and the progress int. A
            // count of 0 or below gives an empty map, and a file that ends early throws
            // EOFException.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                // valueOf throws IllegalArgumentException for a name that is no CacheState; the
                // loader and updater services treat that as a load error.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.saved = in.readBoolean();
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        } finally {
            in.close();
        }
        return map;
    }

    /**
     * Write the map to a file in the app files directory, replacing the file only once it is
     * complete. A download that was running is written as queued, so it is queued again later.
     */
    synchronized void save(Context context, String fileName) throws IOException
    {
        // Writing goes to name.tmp first, so a failure partway leaves the old file whole; only the
        // rename makes the new content visible.
        File tmp = context.getFileStreamPath(fileName + ".tmp");
        DataOutputStream out = new DataOutputStream(
            new BufferedOutputStream(context.openFileOutput(tmp.getName(), Context.MODE_PRIVATE)));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeUTF((item.state == CacheItem.CacheState.DOWNLOADING ?
                    CacheItem.CacheState.QUEUED : item.state).name());
                out.writeBoolean(item.saved);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
        // renameTo reports failure by returning false rather than throwing, so the failure is
        // turned into an IOException here.
        if (!tmp.renameTo(context.getFileStreamPath(fileName))) {
            throw new IOException("Unable to write " + fileName);
        }
    }

    private void changed(String key, CacheItem item)
    {
        if (statusListener != null) statusListener.onStatusChange(key, item.state);
    }

    /**
     * Copy the entries of the other map over this one's. An entry that names no file keeps the
     * file this map knows for it; one that names another file has this map's file deleted, and
     * the result reported to deleteListener.
     */
    public void merge(AudioCacheMap other)
    {
        Map<String, CacheItem> newer;
        // The other map's entries are copied under its own lock, and this lock is taken only after
        // that one is released. Two maps merging into each other therefore cannot deadlock, and no
        // entry changes while being copied.
        synchronized (other) {
            newer = new HashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : newer.entrySet()) {
                CacheItem item = new CacheItem(entry.getValue());
                CacheItem old = items.get(entry.getKey());
                // Example: this map has key k with "a.mp3", saved. An incoming entry for k with
                // file name "" keeps "a.mp3" and its saved flag. One naming "b.mp3" replaces it
                // and has the file for "a.mp3" deleted. An old entry with no file name has nothing
                // to delete.
                if (old != null && item.fileName.length() == 0) {
                    item.fileName = old.fileName;
                    item.saved = old.saved;
                } else if (old != null && old.fileName.length() > 0 && !old.fileName.equals(item.fileName)) {
                    deleteStale(entry.getKey(), getPath(old.fileName));
                }
                // Entries only this map has are kept, and replacements here are not reported to
                // statusListener.
                items.put(entry.getKey(), item);
            }
        }
    }

    private void deleteStale(final String key, final String path)
    {
        // FileDeleter runs the delete and calls back with whether it worked; key and path are
        // captured so the report names the entry.
        new FileDeleter(new FileDeleter.Listener() {
            @Override
            public void onComplete(boolean success)
            {
                if (deleteListener != null) deleteListener.onDeleteResult(key, path, success);
            }
        }).execute(path);
    }

    public synchronized boolean isTracked(String key)
    {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    /**
     * @return a copy of the entry, or an empty item if the key is not tracked
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // Callers get a copy, so changing it leaves the map untouched; an untracked key gives
        // CacheItem.empty() rather than null.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key)
    {
        return getItem(key).state;
    }

    /**
     * Set the state of an entry, which is created if the key is not tracked yet.
     */
    public synchronized void setStatus(String key, CacheItem.CacheState state)
    {
        CacheItem item = items.get(key);
        // A new entry is always reported, even when it gets the state given. An existing entry
        // already in that state is left alone and not reported.
        if (item == null) items.put(key, item = new CacheItem());
        else if (item.state == state) return;
        item.state = state;
        changed(key, item);
    }

    /**
     * Set the file name of an entry, which is created if the key is not tracked yet.
     */
    public synchronized void setFileName(String key, String fileName)
    {
        CacheItem item = items.get(key);
        // Same pattern as setStatus: it creates the entry, and reports only when the name really
        // changes.
        if (item == null) items.put(key, item = new CacheItem());
        else if (item.fileName.equals(fileName)) return;
        item.fileName = fileName;
        changed(key, item);
    }

    public synchronized void setCached(String key, boolean saved)
    {
        CacheItem item = items.get(key);
        // Unlike setStatus and setFileName, this ignores an untracked key, so a caller that needs
        // the entry must create it first; setProgress follows the same rule.
        if (item != null && item.saved != saved) {
            item.saved = saved;
            changed(key, item);
        }
    }

    public synchronized void setProgress(String key, int progress)
    {
        CacheItem item = items.get(key);
        if (item != null && item.progress != progress) {
            item.progress = progress;
            changed(key, item);
        }
    }

    /**
     * @return the cache folder: the app's external files folder if there is one, else its internal
     *         one, with "audio_cache" under it
     */
    public String getDirectory()
    {
        // Not synchronized, as it reads no entries. getExternalFilesDir returns null when external
        // storage is not available, hence the fallback.
        File base = NetworkUtils.context.getExternalFilesDir(null);
        if (base == null) base = NetworkUtils.context.getFilesDir();
        return new File(base, "audio_cache").getPath();
    }

    /**
     * @return a file name for the URL: a hash of it, then its last path segment with only safe
     *         characters
     */
    public String makeFileName(String url)
    {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null) name = "";
        // Example: a URL whose last segment is "my song(1).mp3" gives the hash in hex, "_", then
        // "my_song_1_.mp3". toHexString prints a negative hash in its unsigned 32-bit form, so no
        // minus sign appears. A URL with no path segment ends with a bare "_".
        return Integer.toHexString(url.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * @param keyOrFileName A tracked key, or the name of a file in the cache folder
     * @return the path of the file in the cache folder, or "" if there is no file name
     */
    public synchronized String getPath(String keyOrFileName)
    {
        CacheItem item = items.get(keyOrFileName);
        // A tracked key wins; anything else is cut to its last name component, so "x/y.mp3" and
        // "y.mp3" give the same path. A tracked key whose entry has no file name yields "".
        String name = item != null ? item.fileName : new File(keyOrFileName).getName();
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }
}
