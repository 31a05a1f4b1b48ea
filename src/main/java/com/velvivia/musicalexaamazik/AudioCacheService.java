/*
 * Keeps a per-cache record of downloaded audio, keyed by source URI, in an AudioCacheMap, and
 * drives the FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services
 * through intents. Their results come back as local broadcasts to four inner receivers, which
 * update the map and rebroadcast them as AudioCache broadcasts. A static registry holds maps by
 * cache name: the saver is given only a name after the map is registered under it, and a LOADED
 * result is read back from the registry by that name. downloadCount and pendingSet track downloads
 * in flight, and the service keeps a foreground notification while any remain. When the count
 * reaches zero it starts a save if the cache changed and leaves the foreground.
 */
package com.velvivia.musicalexaamazik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public
class AudioCacheService extends Service implements AudioCacheListener
{
/**
 * Static, so it outlives any one service instance and keeps maps across onDestroy and a later
 * onCreate. It stays null until the first putCacheMap, and getCacheMap treats null as empty.
 * switchTo looks here first, so a name seen before is resumed rather than rebuilt.
 */
private static Map<String, AudioCacheMap> cacheMaps;
/**
 * Name of the cache with a saver in flight, or "" when there is none. It is null until onCreate
 * sets it. startSaver skips a second request for the same name, and AudioCacheSaverReceiver acts
 * only on results whose FILENAME equals it.
 */
private String savingFileName;
/**
 * Name of the cache with a plain load in flight, or "" when there is none. loadCache uses it to
 * drop a repeat request for the same name, and the loader receiver clears it once a CANCELLED,
 * FILE_NOT_FOUND or ERROR result arrives for that name, or once a LOADED result arrives for the
 * current cache.
 */
private String loadingFileName;
/**
 * Name of the active cache, stamped on every download request as AUDIO_CACHE_FILENAME. An empty
 * value means no cache has been named yet, and setCurrentFile then carries the unnamed map over
 * into the first named cache instead of saving it.
 */
private String currentFileName = "";
/**
 * Name of a cache to load once the running save reports back. Each saver result loads it and then
 * clears it, and loadCache also clears it when asked for that same name.
 */
private String pendingFileName = "";

/**
 * Number of download requests the foreground notification is held for. download adds one per URL
 * that is not already pending. Every finished, cancelled or failed report subtracts one and clamps
 * at zero, because a key can become pending through a DOWNLOADING broadcast without ever being
 * counted here.
 */
private int downloadCount;

/**
 * All are wall-clock milliseconds. The cache counts as dirty while the last change is newer than
 * the start of the last confirmed save.
 */
private long lastChangeTime;
/**
 * Both fields start at zero, so a fresh service reports no changes until a status change or a load
 * sets lastChangeTime.
 */
private long lastSaveTime;
/**
 * Set by startSaver and copied into lastSaveTime only when SAVED arrives for the same name. For
 * example, a save starting at 1000 and a change at 1500 leave the cache dirty after SAVED arrives
 * at 2000, because 1500 > 1000.
 */
private long saveStartTime;

/**
 * Return the cache map registered under the specified name
 *
 * @param fileName The name of the cache
 */
public static AudioCacheMap getCacheMap(String fileName)
{
    // Null and empty names, and a registry that does not exist yet, all give null, which callers
    // read as a cache not yet registered.
    AudioCacheMap result = null;
    if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
        result = cacheMaps.get(fileName);
    }
    return result;
}

/**
 * Register a cache map under a name, or unregister it when the map is null.
 *
 * @param fileName The name of the cache
 * @param map The cache map, or null to remove the entry
 */
public static void putCacheMap(String fileName, AudioCacheMap map)
{
    // Null or empty names are ignored. The registry is created on first use, and a null map
    // removes the name instead of storing it.
    if (fileName != null && fileName.length() > 0) {
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps != null) {
            if (map != null) cacheMaps.put(fileName, map);
            else             cacheMaps.remove(fileName);
        }
    }
}

/**
 * Remember in the preferences that the cache file is not to be looked for again.
 *
 * @param context The context owning the preferences
 * @param fileName The name of the cache file
 */
private static void markNotFound(Context context, String fileName)
{
    // Writes the flag "notfound_" + name into the private "AudioCacheService" preferences that
    // mergeAndDelete reads, so that cache is not loaded for merging again. apply() stores the flag
    // asynchronously.
    if (fileName != null && fileName.length() > 0) {
        SharedPreferences pref = context.getSharedPreferences("AudioCacheService",
            Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor prefEditor = pref.edit();
            if (prefEditor != null) {
                prefEditor.putBoolean("notfound_" + fileName, true);
                prefEditor.apply();
            }
        }
    }
}

/**
 * Delete listener given to every map this service creates or takes up. It turns each map-side
 * delete result into a DELETED broadcast, or into an ERROR broadcast whose message is formatted
 * with the target path.
 */
private AudioCacheMap.DeleteListener mapListener =
    new AudioCacheMap.DeleteListener()
    {
        @Override
        public
        void
        onDeleteResult(String fromUri, String toPath, boolean deleted)
        {
            if (deleted) broadcastDeleted(fromUri, toPath);
            else broadcastErrorMessage(fromUri,
                getString(R.string.unable_to_delete_file, toPath));
        }
    };

/**
 * The active map. Field initializers run in order, so mapListener above is already set when this
 * constructor runs. statusListener is declared further down, which is why onCreate attaches it.
 * switchTo and the merge-and-delete handler replace this map, and onDestroy sets it to null.
 */
AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

/**
 * Extra callback that statusListener calls after each STATUS_CHANGE broadcast, but only when it is
 * non-null.
 */
private AudioCacheListener.Callback listener;

/**
 * Keys with a download queued by download or reported as DOWNLOADING. Each receiver sets it back
 * to null when its last key is removed, so a null set means nothing is pending, and isPending
 * checks for null first.
 */
private Set<String> pendingSet;

private
void addPending(String uri)
{
    // Allocation -- avoided until needed
    if (pendingSet == null) pendingSet = new ArraySet<>();
    // A set, so adding a key that is already pending changes nothing.
    pendingSet.add(uri);
}

private FileDownloaderReceiver downloaderReceiver;

private NotificationCompat.Builder notificationBuilder;
private NotificationManager notificationManager;

private final
NotificationCompat.Builder createNotificationBuilder()
{
    // Allocation -- performed just once
    if (notificationBuilder == null) {
        // Built once and reused for every download notification, on the "audio_cache" channel that
        // onCreate creates. Because the builder is shared, a value one caller sets, such as the
        // progress bar, stays in later notifications until another caller changes it.
        notificationBuilder = new NotificationCompat.Builder(
            getApplicationContext(), "audio_cache")
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);
    }
    return notificationBuilder;
}

/**
 * Broadcast a generic error.
 */
final
void broadcastError()
{
    // Uses the same ERROR action as broadcastErrorMessage, but with an empty FILE and no
    // ERROR_MESSAGE extra. Receivers tell the two apart by those extras.
    Intent resp = new Intent();
    resp.setAction("com.velvivia.musicalexaamazik.AudioCache.broadcast.ERROR");
    resp.addCategory(Intent.CATEGORY_DEFAULT);
    resp.putExtra("com.velvivia.musicalexaamazik.extra.FILE", "");
    broadcastManager.sendBroadcast(resp);
}

@Override
public
IBinder onBind(Intent intent)
{
    // Each bind returns a new ServiceBinder built around this instance, which gives clients the
    // public methods below.
    return new ServiceBinder<>(this);
}

@Override
public
boolean onUnbind(Intent intent)
{
    // Returning true asks Android to call onRebind, not onBind, when clients bind again after all
    // of them have unbound.
    return true;
}

private
void saveCache(String fileName)
{
    // Saves whether or not anything changed. startSaver still drops an empty name and a save
    // already running under the same name.
    startSaver(fileName, cacheMap);
}

private
void saveIfChanged()
{
    // Called when the download count drops to zero and from onDestroy, so an idle cache is written
    // only when a status change or load happened after the last confirmed save started.
    if (hasChanged()) {
        startSaver(currentFileName, cacheMap);
    }
}

private
void startSaver(String fileName, AudioCacheMap map)
{
    // The map is registered under the name before the saver starts, because the intent carries
    // only FILENAME. startForegroundService requires the saver, on Android O and later, to enter
    // the foreground soon after it starts. A different name may start while an earlier save runs,
    // and savingFileName then holds only the latest name.
    if (fileName != null && fileName.length() > 0 &&
        map != null && !fileName.equals(savingFileName)) {
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(fileName, map);
        intent.putExtra("com.velvivia.musicalexaamazik.extra.FILENAME", fileName);
        savingFileName = fileName;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }
}

final
void loadCache(String fileName)
{
    // Skips empty names and a repeat of the load already in flight. The result comes back to
    // AudioCacheLoaderReceiver as a LOADED, FILE_NOT_FOUND, CANCELLED or ERROR broadcast.
    if (fileName != null &&
        fileName.length() > 0 &&
        !fileName.equals(loadingFileName)) {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.velvivia.musicalexaamazik.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        // Handle the case in which a pending file can now be processed
        if (fileName.equals(pendingFileName)) pendingFileName = "";
    }
}

/**
 * Switch to a new cache.
 *
 * @param fileName The name of the new cache
 * @param merge true of the previous cache is to be merged
 */
private
void switchTo(String fileName, boolean merge)
{
    // An unregistered name gets the current map (with merge) or a fresh, empty one, and an
    // asynchronous load. The LOADED broadcast later calls back here with merge set, and the
    // registered map is then taken up.
    AudioCacheMap newMap = getCacheMap(fileName);
    // With merge set, the unregistered name takes over the map in use with its entries kept.
    // Without it, the name gets a fresh map that this service's delete listener is built into.
    if (newMap == null) {
        // This is a new cache
        newMap = cacheMap = merge ? cacheMap : new AudioCacheMap(mapListener);
        // Hook up the listener
        newMap.statusListener = statusListener;
        // Register the new cache
        putCacheMap(fileName, cacheMap);
        loadCache(fileName);
    } else {
        // A cache being resumed this time
        newMap.deleteListener = mapListener;
        // A map resumed from the static registry may have had its listeners cleared by an earlier
        // onDestroy, so both are attached again here.
        newMap.statusListener = statusListener;
        // Merge the previous cache into this one
        if (merge && cacheMap != null && newMap != cacheMap) {
            // The identity check stops a map being merged into itself. That happens when the
            // LOADED handler calls back with the name whose registered map is already the active
            // one.
            newMap.merge(cacheMap);
        }
        cacheMap = newMap;
    }
    // Set last, so downloads requested from now on are tagged with the new cache.
    currentFileName = fileName;
}

/**
 * Determine if the cache was modified after the last time it was saved.
 *
 * @return true if there are changes to save, false if not
 */
private
boolean hasChanged()
{
    // Strictly greater, so a change stamped in the same millisecond as the last confirmed save
    // start counts as saved. For example, change 1500 against save 1500 gives false.
    return lastChangeTime > lastSaveTime;
}

/**
 * Trim the name to eliminate any path components.
 *
 * @param path The filename or URI to be examined
 * @return The input parameter with path elements trimmed away
 */
private static
String baseName(String path)
{
    // Null gives "". A backslash is tried only when there is no forward slash, so "dir\\x.mp3"
    // gives "x.mp3" but "a/b\\c.mp3" gives "b\\c.mp3". A name with neither separator is returned
    // unchanged.
    if (path == null) return "";
    int pos = path.lastIndexOf('/');
    if (pos < 0) pos = path.lastIndexOf('\\');
    if (pos >= 0) path = path.substring(1 + pos);
    return path;
}

public
void mergeAndDelete(String fileName)
{
    // fileName must not be null. A name flagged as not found, or the name of the active cache,
    // starts no loader. Otherwise AudioCacheLoader runs with MERGE_AND_DELETE, and the LOADED
    // handler merges the active map into the loaded one, deletes the old file and flags its name.
    if (fileName.length() > 0) {
        boolean notFound = false;
        // See if the file was flagged as "not found" in the preferences
        if (fileName.length() > 0) {
            // This preferences name and the "notfound_" prefix must match those markNotFound
            // writes.
            SharedPreferences pref = getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
            if (pref != null) notFound =
                pref.getBoolean("notfound_" + fileName, false);
        }
        // If it isn't flagged as "not found", load it for merging
        if (!notFound && !fileName.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.velvivia.musicalexaamazik.extra.FILENAME", fileName);
            intent.putExtra("com.velvivia.musicalexaamazik.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }
}

public
void setCurrentFile(String fileName)
{
    // fileName must not be null. With no active map, the old map is neither registered nor saved,
    // and the service switches without merging.
    if (fileName.length() > 0) {
        if (cacheMap != null) {
            // No change
            if (fileName.equals(currentFileName)) {
                // Asking for the active cache again does nothing, so no save or load is started.
                return;
            }
            // No current cache: merge the map into the new cache
            if (currentFileName == null || currentFileName.length() <= 0) {
                // The first name given takes over the unnamed startup map and its entries, with
                // nothing saved under the empty name.
                switchTo(fileName, true);
                return;
            }
            // Save current cache
            putCacheMap(currentFileName, cacheMap);
            saveCache(currentFileName);
        }
        // Switch to a new cache
        switchTo(fileName, false);
    }
}

final
void broadcastCancelled(String fileName)
{
    // Shared by the loader and saver receivers, so the FILENAME extra may name a cache being
    // loaded or one being saved.
    Intent resp = new Intent();
    resp.setAction("com.velvivia.musicalexaamazik.AudioCache.broadcast.CANCELLED");
    resp.addCategory(Intent.CATEGORY_DEFAULT);
    resp.putExtra("com.velvivia.musicalexaamazik.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(resp);
}

final
void broadcastDeleted(String fromUri, String toPath)
{
    // Sent both for a delete this service started and for one the map reports through mapListener.
    Intent resp = new Intent();
    resp.setAction("com.velvivia.musicalexaamazik.AudioCache.broadcast.DELETED");
    resp.addCategory(Intent.CATEGORY_DEFAULT);
    resp.putExtra("com.velvivia.musicalexaamazik.extra.FROM_URI", fromUri);
    resp.putExtra("com.velvivia.musicalexaamazik.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(resp);
}

/**
 * Returns true if the key is on the pending list
 *
 * @param key The key to find in the pending list
 * @return true if the key is on the pending list, false otherwise
 */
final
boolean isPending(String key)
{
    // Null keys and a null set both count as not pending.
    return
        pendingSet != null &&
        key        != null &&
        pendingSet.contains(key);
}

final
void broadcastErrorMessage(String fileName, String message)
{
    // Callers in this file pass a source URI as fileName, so the FILE extra holds a URI here.
    Intent resp = new Intent();
    resp.setAction("com.velvivia.musicalexaamazik.AudioCache.broadcast.ERROR");
    resp.addCategory(Intent.CATEGORY_DEFAULT);
    resp.putExtra("com.velvivia.musicalexaamazik.extra.ERROR_MESSAGE", message);
    resp.putExtra("com.velvivia.musicalexaamazik.extra.FILE", fileName);
    broadcastManager.sendBroadcast(resp);
}

@Override
public
void updateProgress(String fromUri, int progress)
{
    // Each AudioCacheListener call applies to the active map only and does nothing once onDestroy
    // has cleared it.
    if (cacheMap != null) cacheMap.setProgress(fromUri, progress);
}

@Override
public
void setItemStatus(String fromUri, CacheItem.CacheState status)
{
    if (cacheMap != null) cacheMap.setStatus(fromUri, status);
}

public
CacheItem getItem(String fromUri)
{
    // Falls back to CacheItem.empty() so callers never get null for lack of a map.
    if (cacheMap != null) return cacheMap.getItem(fromUri);
    else return CacheItem.empty();
}

@Override
public
void setItemSaved(String fromUri, boolean saved)
{
    if (cacheMap != null) cacheMap.setCached(fromUri, saved);
}

public
boolean queueDownload(String url)
{
    // Queues without overwrite or autoplay. The return value is download's, so true also covers a
    // URL already pending or already cached.
    return download(url, false, false, null);
}

public
void cancelDownload(String key)
{
    // Only QUEUED and DOWNLOADING items send a CANCEL to FileDownloader. The status and counters
    // change later, when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
    if (cacheMap != null && key != null && key.length() > 0) {
        CacheItem.CacheState status = cacheMap.getStatus(key);
        // Only process files for which there is a pending download
        if (status == CacheItem.CacheState.QUEUED ||
            status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.velvivia.musicalexaamazik.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.velvivia.musicalexaamazik.extra.FROM_URI", key);
            intent.putExtra("com.velvivia.musicalexaamazik.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.velvivia.musicalexaamazik.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }
}

public
boolean isTracked(String key)
{
    // When there is no map, these three queries answer false, false and "".
    return cacheMap != null ? cacheMap.isTracked(key) : false;
}

public
boolean isCached(String key)
{
    return cacheMap != null ? cacheMap.isCached(key) : false;
}

public
String getPath(String key)
{
    return cacheMap != null ? cacheMap.getPath(key) : "";
}

public
boolean download(String url, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
{
    // Returns true when the URL is already pending, is served from a cache file that exists, or is
    // queued. It returns false when there is no map, the URL is empty, or the network is down.
    boolean queued = false;

    // A URL already pending returns true at once, without a second count, so each pending URL is
    // counted only once.
    if (isPending(url)) queued = true;
    else {
        // Show the user that some downloads are pending
        Notification notification =
            createNotificationBuilder().setContentText("").build();
        downloadCount++;
        // Moves the service to the foreground before the checks below; a call that queues nothing
        // ends it again below.
        startForeground(R.id.audio_download_notification, notification);
        // The count is raised before these checks, so every path below either leaves the URL
        // pending or lowers the count again at the end.
        if (cacheMap != null &&
            url      != null &&
            url.length() > 0) {
            // If overwrite was not requested AND local copy exists,
            // send ALREADY_IN_CACHE
            if (!overwrite && cacheMap.isCached(url)) {
                // File exists in cache
                String path = cacheMap.getPath(url);
                // The cached flag alone is not trusted. If the file no longer exists, the URL
                // falls through and is downloaded again.
                if (new File(path).exists()) {
                    // Mark the item as ready
                    cacheMap.setStatus(url, CacheItem.CacheState.READY);
                    // File is already in the cache
                    Intent resp = new Intent();
                    resp.setAction("com.velvivia.musicalexaamazik.AudioCache.broadcast.ALREADY_IN_CACHE");
                    resp.addCategory(Intent.CATEGORY_DEFAULT);
                    resp.putExtra("com.velvivia.musicalexaamazik.extra.FROM_URI", url);
                    resp.putExtra("com.velvivia.musicalexaamazik.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(resp);
                    // Trigger autoplay, as a finished download does
                    if (autoPlay && autoPlayIntent != null) {
                        // A PendingIntent that has been cancelled is skipped without error. This
                        // matches the autoplay handling for a finished download.
                        try { autoPlayIntent.send(); }
                        catch (PendingIntent.CanceledException ignore) {}
                    }
                    queued = true;
                }
            }
            // Otherwise queue the download
            if (!queued && NetworkUtils.isAvailable()) {
                cacheMap.setStatus(url, CacheItem.CacheState.QUEUED);
                // Ensure cache directory exists
                File dir = new File(cacheMap.getDirectory());
                // mkdirs creates any absent parents and does nothing when the directory exists.
                dir.mkdirs();
                // A fresh destination name is recorded in the map before getPath is read for
                // TO_PATH below.
                String destBase = cacheMap.makeFileName(url);
                cacheMap.setFileName(url, destBase);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.velvivia.musicalexaamazik.extra.FROM_URI", url);
                intent.putExtra("com.velvivia.musicalexaamazik.extra.TO_PATH", cacheMap.getPath(url));
                intent.putExtra("com.velvivia.musicalexaamazik.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.velvivia.musicalexaamazik.extra.AUTOPLAY", autoPlay);
                // FileDownloaderReceiver compares this tag with currentFileName. A match updates
                // the active map, and any other name is passed to AudioCacheUpdater.
                intent.putExtra("com.velvivia.musicalexaamazik.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.velvivia.musicalexaamazik.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.velvivia.musicalexaamazik.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                intent.putExtra("com.velvivia.musicalexaamazik.extra.OVERWRITE", overwrite);
                // When start downloading, any url which responds with "text/html"
                // must be rejected as an unacceptable mime type
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                // The downloader is given text/html as an unacceptable MIME type, so a URL that
                // answers with a web page fails instead of being saved as audio.
                intent.putStringArrayListExtra("com.velvivia.musicalexaamazik.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(intent);
                // The URL is marked pending only after the downloader is started, and the check
                // below then sees it as pending and keeps the count.
                addPending(url);
                queued = true;
            }
        }
        // Nothing was queued (already cached, or no network): end as a finished download does
        if (!isPending(url)) {
            if (!queued) broadcastError();
            downloadCount--;
            if (downloadCount <= 0) {
                downloadCount = 0;
                saveIfChanged();
                stopForeground(true);
            }
        }
    }
    return queued;
}

@Override
public
boolean deleteCached(final String key)
{
    // True means handled, not deleted. The delete runs asynchronously and reports through DELETED
    // or ERROR. It also returns true when the item has no path or its file no longer exists. No
    // map, an empty key, no network, or an uncached item gives false.
    boolean result = false;
    if (cacheMap != null && key != null && key.length() > 0) {
        if (NetworkUtils.isAvailable()) {
            if (cacheMap.isCached(key)) {
                final String path = cacheMap.getPath(key);
                if (path != null && !path.isEmpty()) {
                    if (new File(path).exists()) {
                        // The item is marked uncached and READY only after FileDeleter reports
                        // success. On failure it keeps its state and an ERROR carries the path.
                        new FileDeleter(
                            new FileDeleter.Listener()
                            {
                                @Override
                                public
                                void onComplete(boolean success)
                                {
                                    if (success) {
                                        cacheMap.setCached(key, false);
                                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, path);
                                    } else broadcastErrorMessage(key,
                                        getString(R.string.unable_to_delete_file, path));
                                }
                            })
                            .execute(path);
                        result = true;
                    } else {
                        // The file is already gone, so the map is brought in line at once with no
                        // DELETED broadcast.
                        cacheMap.setCached(key, false);
                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                        result = true;
                    }
                } else result = true;
            }
        }
    }
    return result;
}

LocalBroadcastManager broadcastManager;

@Override
public
void onCreate()
{
    super.onCreate();
    // Created first because every broadcast and receiver registration below goes through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    // Initialized before any download can call NetworkUtils.isAvailable.
    NetworkUtils.init(this);
    // Create the notification channel
    notificationManager =
        (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O on. The id "audio_cache" must match the one
    // in createNotificationBuilder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationChannel notificationChannel = new NotificationChannel(
            "audio_cache",
            getString(R.string.audio_manager_notification_channel),
            NotificationManager.IMPORTANCE_LOW);
        // Configure the notification channel.
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        notificationChannel.setShowBadge(false);
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);
        notificationManager.createNotificationChannel(notificationChannel);
    }
    // Hook up to the listener
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
        cacheMap = new AudioCacheMap(mapListener);
    }
    cacheMap.statusListener = statusListener;
    // Each receiver is registered with LocalBroadcastManager, so only broadcasts from inside this
    // process reach it, and only once per instance, guarded by its null field.
    if (downloaderReceiver == null) {
        IntentFilter filter = new IntentFilter("com.velvivia.musicalexaamazik.FileDownloader.broadcast.DOWNLOADED");
        filter.addAction("com.velvivia.musicalexaamazik.FileDownloader.broadcast.DOWNLOADING");
        filter.addAction("com.velvivia.musicalexaamazik.FileDownloader.broadcast.PROGRESS");
        filter.addAction("com.velvivia.musicalexaamazik.FileDownloader.broadcast.CANCELLED");
        filter.addAction("com.velvivia.musicalexaamazik.FileDownloader.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        downloaderReceiver = new FileDownloaderReceiver();
        if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
    }
    if (saverReceiver == null) {
        IntentFilter filter = new IntentFilter("com.velvivia.musicalexaamazik.AudioCacheSaver.broadcast.SAVED");
        filter.addAction("com.velvivia.musicalexaamazik.AudioCacheSaver.broadcast.CANCELLED");
        filter.addAction("com.velvivia.musicalexaamazik.AudioCacheSaver.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        saverReceiver = new AudioCacheSaverReceiver();
        if (saverReceiver != null) {
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Resetting these to "" means no save or load is treated as in flight when the service
            // starts.
            savingFileName = "";
        }
    }
    if (loaderReceiver == null) {
        IntentFilter filter = new IntentFilter("com.velvivia.musicalexaamazik.AudioCacheLoader.broadcast.LOADED");
        filter.addAction("com.velvivia.musicalexaamazik.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        filter.addAction("com.velvivia.musicalexaamazik.AudioCacheLoader.broadcast.CANCELLED");
        filter.addAction("com.velvivia.musicalexaamazik.AudioCacheLoader.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        loaderReceiver = new AudioCacheLoaderReceiver();
        if (loaderReceiver != null) {
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }
    }
    if (updaterReceiver == null) {
        IntentFilter filter = new IntentFilter("com.velvivia.musicalexaamazik.AudioCacheUpdater.broadcast.SAVED");
        filter.addAction("com.velvivia.musicalexaamazik.AudioCacheUpdater.broadcast.CANCELLED");
        filter.addAction("com.velvivia.musicalexaamazik.AudioCacheUpdater.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        updaterReceiver = new AudioCacheUpdaterReceiver();
        if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, filter);
    }
}

@Override
public
void onDestroy()
{
    // Receivers are unregistered before the final save, so that save's result is not handled by
    // this instance.
    if (downloaderReceiver != null) {
        broadcastManager.unregisterReceiver(downloaderReceiver);
        downloaderReceiver = null;
    }
    if (saverReceiver != null) {
        broadcastManager.unregisterReceiver(saverReceiver);
        saverReceiver = null;
        savingFileName = "";
    }
    if (loaderReceiver != null) {
        broadcastManager.unregisterReceiver(loaderReceiver);
        loaderReceiver = null;
        loadingFileName = "";
    }
    if (updaterReceiver != null) {
        broadcastManager.unregisterReceiver(updaterReceiver);
        updaterReceiver = null;
    }
    // May start the saver one last time. The map stays reachable through the static registry, but
    // its listeners are detached so it no longer calls back into this service.
    saveIfChanged();
    if (cacheMap != null) {
        cacheMap.statusListener = null;
        cacheMap.deleteListener = null;
    }
    cacheMap = null;
    super.onDestroy();
}

@Override
public
void onLowMemory()
{
    super.onLowMemory();
}

public
class AudioCacheUpdaterReceiver
    extends BroadcastReceiver
{
    /**
     * Handles results from AudioCacheUpdater, which receives downloads that finished for a cache
     * other than the active one.
     */
    @Override
    public
    void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.velvivia.musicalexaamazik.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
            String key = intent.getStringExtra("com.velvivia.musicalexaamazik.extra.KEY");
            if (key != null && key.length() > 0) {
                // A key still pending here was never counted down by FileDownloaderReceiver,
                // because the active map did not track it. So the updater's result is what ends
                // that download.
                if (isPending(key)) {
                    // Remove from the pending set
                    if (pendingSet != null) {
                        pendingSet.remove(key);
                        if (pendingSet.isEmpty()) pendingSet = null;
                    }
                    // Count the finished download
                    downloadCount--;
                    if (downloadCount <= 0) {
                        downloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        } else if ("com.velvivia.musicalexaamazik.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
            String key = intent.getStringExtra("com.velvivia.musicalexaamazik.extra.KEY");
            if (key != null && key.length() > 0) {
                if (isPending(key)) {
                    // Remove from the pending set
                    if (pendingSet != null) {
                        pendingSet.remove(key);
                        if (pendingSet.isEmpty()) pendingSet = null;
                    }
                    // Count the finished download
                    downloadCount--;
                    if (downloadCount <= 0) {
                        downloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        } else if ("com.velvivia.musicalexaamazik.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
            String key = intent.getStringExtra("com.velvivia.musicalexaamazik.extra.KEY");
            if (key != null && key.length() > 0) {
                // Path may be null, and it is passed through to the DOWNLOADED broadcast as it is.
                String path =
                    intent.getStringExtra("com.velvivia.musicalexaamazik.extra.PATH");
                // Trigger autoplay
                if (intent.getBooleanExtra("com.velvivia.musicalexaamazik.extra.AUTOPLAY", false)) {
                    PendingIntent autoPlayIntent =
                        intent.getParcelableExtra("com.velvivia.musicalexaamazik.extra.AUTOPLAY_INTENT");
                    if (autoPlayIntent != null) {
                        try { autoPlayIntent.send(); }
                        catch (PendingIntent.CanceledException ignore) {}
                    }
                }
                // If pending, disable the notification
                if (isPending(key)) {
                    // Remove from the pending set
                    if (pendingSet != null) {
                        pendingSet.remove(key);
                        if (pendingSet.isEmpty()) pendingSet = null;
                    }
                    // The DOWNLOADED broadcast goes out whether or not the key is pending, but
                    // only a pending key releases a count.
                    broadcastDownloaded(key, path);
                    // Count the finished download
                    downloadCount--;
                    if (downloadCount <= 0) {
                        downloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            }
        }
    }
}

private AudioCacheLoaderReceiver loaderReceiver;

public
class AudioCacheLoaderReceiver
    extends BroadcastReceiver
{
    @Override
    public
    void onReceive(Context context, Intent intent)
    {
        // Handles results from AudioCacheLoader, for both plain loads and merge-and-delete loads.
        String action = intent.getAction();
        if ("com.velvivia.musicalexaamazik.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.velvivia.musicalexaamazik.extra.FILENAME");
            if (fileName != null && fileName.length() > 0) {
                // Handle merge and delete
                if (intent.getBooleanExtra("com.velvivia.musicalexaamazik.extra.MERGE_AND_DELETE", false)) {
                    boolean merged = false;
                    if (fileName.length() > 0) {
                        // A merge-and-delete load of the active cache is ignored, so the active
                        // map is never merged into itself and its file is never deleted.
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap oldMap =
                                AudioCacheService.getCacheMap(fileName);
                            if (oldMap != null) {
                                AudioCacheMap newMap = oldMap;
                                if (newMap != null) {
                                    // A cache being resumed this time
                                    newMap.deleteListener = mapListener;
                                    // Listeners are attached because the loaded map now becomes
                                    // the active one.
                                    newMap.statusListener = statusListener;
                                    // Merge the current cache into the loaded one
                                    if (newMap != cacheMap && cacheMap != null) {
                                        // The direction is the reverse of a plain switch: the
                                        // active map is merged into the loaded one, which then
                                        // replaces it.
                                        newMap.merge(cacheMap);
                                    }
                                    // Switch to new cache
                                    cacheMap = newMap;
                                    // Register the merged cache under the current name
                                    putCacheMap(currentFileName, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the old cache file is expected. The
                                // delete runs asynchronously, and its result is not used.
                                File old = getFileStreamPath(fileName);
                                String path = old.getAbsolutePath();
                                if (old.exists()) {
                                    FileDeleter deleter = new FileDeleter(
                                            new FileDeleter.Listener()
                                            {
                                                @Override
                                                public
                                                void onComplete(boolean success)
                                                {
                                                }
                                            });
                                    deleter.execute(path);
                                }
                                // Mark this file as "not found"
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0) {
                                    if (cacheMaps != null) cacheMaps.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                    }
                    // Only a merge that happened marks the cache changed, so the next
                    // saveIfChanged writes the merged entries. LOADED is then announced under the
                    // old name.
                    if (merged) {
                        // Mark the cache as changed
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                } else if (fileName.equals(currentFileName)) {
                    // A plain load is used only while its name is still current, and switchTo
                    // merges the map in use into the loaded one.
                    switchTo(fileName, true);
                    // Handle the case in which a pending cache can now be processed
                    if (fileName.equals(pendingFileName)) pendingFileName = "";
                    // Stamped as a change so the merged result is saved at the next saveIfChanged.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFileName = "";
                }
            }
        } else if ("com.velvivia.musicalexaamazik.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.velvivia.musicalexaamazik.extra.FILENAME");
            // Only the load in flight is reported, so results for other names are dropped.
            if (fileName != null && fileName.equals(loadingFileName)) {
                broadcastCancelled(fileName);
                loadingFileName = "";
            }
        } else if ("com.velvivia.musicalexaamazik.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
            String fileName = intent.getStringExtra("com.velvivia.musicalexaamazik.extra.FILENAME");
            // Set a flag name "notfound_" + fileName in a user preference
            if (intent.getBooleanExtra("com.velvivia.musicalexaamazik.extra.MERGE_AND_DELETE", false)) {
                // A merge-and-delete source that does not exist is flagged so it is not looked for
                // again. Nothing is broadcast for it.
                markNotFound(AudioCacheService.this, fileName);
            } else if (fileName != null && fileName.equals(loadingFileName)) {
                broadcastError();
                loadingFileName = "";
            }
        } else if ("com.velvivia.musicalexaamazik.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.velvivia.musicalexaamazik.extra.FILENAME");
            // Errors on merge-and-delete loads are ignored. Only the plain load in flight produces
            // a generic error and clears loadingFileName.
            if (!intent.getBooleanExtra("com.velvivia.musicalexaamazik.extra.MERGE_AND_DELETE", false)) {
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }
}

final
void broadcastDownloaded(String key, String path)
{
    // Used by the updater receiver. FileDownloaderReceiver builds the same broadcast inline.
    Intent resp = new Intent();
    resp.setAction("com.velvivia.musicalexaamazik.AudioCache.broadcast.DOWNLOADED");
    resp.addCategory(Intent.CATEGORY_DEFAULT);
    resp.putExtra("com.velvivia.musicalexaamazik.extra.FROM_URI", key);
    resp.putExtra("com.velvivia.musicalexaamazik.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(resp);
}

/**
 * Broadcast that a cache has been loaded.
 *
 * @param fileName The name of the cache that has been loaded
 */
final
void broadcastLoaded(String fileName)
{
    Intent resp = new Intent();
    resp.setAction("com.velvivia.musicalexaamazik.AudioCache.broadcast.LOADED");
    resp.addCategory(Intent.CATEGORY_DEFAULT);
    resp.putExtra("com.velvivia.musicalexaamazik.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(resp);
}

public
class AudioCacheSaverReceiver
    extends BroadcastReceiver
{
    @Override
    public
    void onReceive(Context context, Intent intent)
    {
        // Handles results from AudioCacheSaver. Only results for the save in flight count, and
        // each of them clears savingFileName before any deferred load starts.
        String action = intent.getAction();
        if ("com.velvivia.musicalexaamazik.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.velvivia.musicalexaamazik.extra.FILENAME");
            if (fileName != null && fileName.equals(savingFileName)) {
                broadcastCancelled(fileName);
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    // A cache name deferred until this save ended is loaded now, and then cleared.
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }
        } else if ("com.velvivia.musicalexaamazik.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.velvivia.musicalexaamazik.extra.FILENAME");
            if (fileName != null && fileName.equals(savingFileName)) {
                broadcastError();
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }
        } else if ("com.velvivia.musicalexaamazik.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String fileName = intent.getStringExtra("com.velvivia.musicalexaamazik.extra.FILENAME");
            if (fileName != null && fileName.equals(savingFileName)) {
                // The time the save started, so a change made while it ran still counts as unsaved.
                lastSaveTime = saveStartTime;
                // Announce that the cache has been saved
                Intent resp = new Intent();
                // Broadcast under the AudioCache action so clients need not listen to the saver
                // itself.
                resp.setAction("com.velvivia.musicalexaamazik.AudioCache.broadcast.SAVED");
                resp.addCategory(Intent.CATEGORY_DEFAULT);
                resp.putExtra("com.velvivia.musicalexaamazik.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(resp);
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }
}

public
class FileDownloaderReceiver
    extends BroadcastReceiver
{
    @Override
    public
    void onReceive(Context context, Intent intent)
    {
        // Handles FileDownloader broadcasts, whichever cache each download was requested for.
        String action = intent.getAction();
        // The cache the download belongs to
        String who = intent.getStringExtra("com.velvivia.musicalexaamazik.extra.AUDIO_CACHE_FILENAME");
        // True when the download was requested for the cache that is active now. Each branch also
        // acts for a key the active map tracks, even if the download was tagged with another
        // cache.
        boolean active = who != null && who.equals(currentFileName);
        if ("com.velvivia.musicalexaamazik.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            // Get parms for download broadcast
            String key =
                intent.getStringExtra("com.velvivia.musicalexaamazik.extra.FROM_URI");
            if (key != null && key.length() > 0) {
                if (active || cacheMap.isTracked(key)) {
                    String path =
                        intent.getStringExtra("com.velvivia.musicalexaamazik.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                    // Makes pending a key this instance did not queue, and no count is added for
                    // it. The clamp at zero then absorbs its later count-down.
                    addPending(key);
                    Intent resp = new Intent();
                    resp.setAction("com.velvivia.musicalexaamazik.AudioCache.broadcast.DOWNLOADING");
                    resp.addCategory(Intent.CATEGORY_DEFAULT);
                    resp.putExtra("com.velvivia.musicalexaamazik.extra.FROM_URI", key);
                    resp.putExtra("com.velvivia.musicalexaamazik.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(resp);
                }
            }
        }
        if ("com.velvivia.musicalexaamazik.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            // Get parms for download broadcast
            String key =
                intent.getStringExtra("com.velvivia.musicalexaamazik.extra.FROM_URI");
            if (key != null && key.length() > 0) {
                if (active || cacheMap.isTracked(key)) {
                    String path =
                        intent.getStringExtra("com.velvivia.musicalexaamazik.extra.TO_PATH");
                    // Marked cached before the status change, so anything reacting to DOWNLOADED
                    // already sees the item as cached.
                    cacheMap.setCached(key, true);
                    cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                    // Trigger autoplay
                    if (intent.getBooleanExtra("com.velvivia.musicalexaamazik.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent =
                            intent.getParcelableExtra("com.velvivia.musicalexaamazik.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try { autoPlayIntent.send(); }
                            catch (PendingIntent.CanceledException ignore) {}
                        }
                    }
                    // If pending, disable the notification
                    boolean decrement = false;
                    // An active download was counted by download. An inactive one releases a count
                    // only if this instance still holds it as pending.
                    if (active || isPending(key)) {
                        decrement = true;
                    }
                    // Remove from the pending set
                    if (pendingSet != null) {
                        pendingSet.remove(key);
                        if (pendingSet.isEmpty()) pendingSet = null;
                    }
                    Intent resp = new Intent();
                    resp.setAction("com.velvivia.musicalexaamazik.AudioCache.broadcast.DOWNLOADED");
                    resp.addCategory(Intent.CATEGORY_DEFAULT);
                    resp.putExtra("com.velvivia.musicalexaamazik.extra.FROM_URI", key);
                    resp.putExtra("com.velvivia.musicalexaamazik.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(resp);
                    // Count the finished download
                    if (decrement) {
                        downloadCount--;
                        if (downloadCount <= 0) {
                            // Save the cache once no downloads remain
                            downloadCount = 0;
                            saveIfChanged();
                            // Dismiss the notification
                            stopForeground(true);
                        }
                    }
                }
                // Downloads for a cache other than the active one are passed to AudioCacheUpdater,
                // together with the key and path it needs. This happens even when the branch above
                // already updated a tracked key in the active map.
                if (!active) {
                    // Hand the download to the updater of the cache it belongs to
                    String path = intent.getStringExtra("com.velvivia.musicalexaamazik.extra.TO_PATH");
                    if (who != null && !who.isEmpty() &&
                        key != null && !key.isEmpty() &&
                        path != null && !path.isEmpty()) {
                        Intent updateIntent = new Intent("com.velvivia.musicalexaamazik.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                        // The downloader's extras are copied first, so the explicit puts below
                        // replace any extras with the same name.
                        if (intent != null) updateIntent.putExtras(intent.getExtras());
                        updateIntent.putExtra("com.velvivia.musicalexaamazik.extra.AUDIO_CACHE_FILENAME", who);
                        updateIntent.putExtra("com.velvivia.musicalexaamazik.extra.KEY", key);
                        updateIntent.putExtra("com.velvivia.musicalexaamazik.extra.PATH", path);
                        ContextCompat.startForegroundService(
                                AudioCacheService.this, updateIntent);
                    }
                }
            }
        }
        else if ("com.velvivia.musicalexaamazik.FileDownloader.broadcast.PROGRESS".equals(action)) {
            // Get parms for download broadcast
            String key =
                intent.getStringExtra("com.velvivia.musicalexaamazik.extra.FROM_URI");
            if (key != null && key.length() > 0) {
                if (active || cacheMap.isTracked(key)) {
                    // An absent extra gives 0. Both values are narrowed to int for setProgress, so
                    // byte counts are expected to stay within int range. The map's own progress is
                    // not touched here and is set through updateProgress.
                    long current =
                        intent.getLongExtra("com.velvivia.musicalexaamazik.extra.PROGRESS_BYTES", 0);
                    long total =
                        intent.getLongExtra("com.velvivia.musicalexaamazik.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.velvivia.musicalexaamazik.extra.TO_PATH");
                    String item = path != null ? baseName(path) : "";
                    // Show notification progress
                    Notification notification =
                        createNotificationBuilder()
                        .setContentText(item)
                        .setProgress((int)total, (int)current, false)
                        .build();
                    // Posting under the foreground notification's id replaces that notification
                    // rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
        } else if ("com.velvivia.musicalexaamazik.FileDownloader.broadcast.CANCELLED".equals(action)) {
            // Get parms for download broadcast
            String key =
                intent.getStringExtra("com.velvivia.musicalexaamazik.extra.FROM_URI");
            if (key != null && key.length() > 0) {
                if (active || cacheMap.isTracked(key)) {
                    // Cancelled items keep their map entry with status CANCELLED, and count down
                    // just as a finished download does.
                    cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
                    // If pending, disable the notification
                    boolean decrement = false;
                    if (active || isPending(key)) {
                        decrement = true;
                    }
                    // Remove from the pending set
                    if (pendingSet != null) {
                        pendingSet.remove(key);
                        if (pendingSet.isEmpty()) pendingSet = null;
                    }
                    // Count the finished download
                    if (decrement) {
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        } else if ("com.velvivia.musicalexaamazik.FileDownloader.broadcast.ERROR".equals(action)) {
            // Get parms for download broadcast
            String key =
                intent.getStringExtra("com.velvivia.musicalexaamazik.extra.FROM_URI");
            if (key != null && key.length() > 0) {
                if (active || cacheMap.isTracked(key)) {
                    cacheMap.setStatus(key, CacheItem.CacheState.ERROR);
                    // Show error to user
                    String message = intent.getStringExtra("com.velvivia.musicalexaamazik.extra.ERROR_MESSAGE");
                    // A message from the downloader goes out with the key as FILE. Without one,
                    // the generic error has an empty FILE.
                    if (message != null && message.length() > 0) {
                        Intent resp = new Intent();
                        resp.setAction("com.velvivia.musicalexaamazik.AudioCache.broadcast.ERROR");
                        resp.addCategory(Intent.CATEGORY_DEFAULT);
                        resp.putExtra("com.velvivia.musicalexaamazik.extra.ERROR_MESSAGE", message);
                        resp.putExtra("com.velvivia.musicalexaamazik.extra.FILE", key);
                        broadcastManager.sendBroadcast(resp);
                    }
                    else broadcastError();
                    // If pending, disable the notification
                    boolean decrement = false;
                    if (active || isPending(key)) {
                        decrement = true;
                    }
                    // Remove from the pending set
                    if (pendingSet != null) {
                        pendingSet.remove(key);
                        if (pendingSet.isEmpty()) pendingSet = null;
                    }
                    // Count the finished download
                    if (decrement) {
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}

private AudioCacheUpdaterReceiver updaterReceiver;
private AudioCacheSaverReceiver saverReceiver;

@Override
public
int onStartCommand(Intent intent, int flags, int startId)
{
    // Do not restart the service after it is killed
    int command = Service.START_NOT_STICKY;
    final String action = intent.getAction();
    // START and SET_ITEM only make sure the service is running, with onCreate run if it was not.
    if (action.equals("com.velvivia.musicalexaamazik.AudioCache.action.START")) {
        // Nothing to do
    } else if (action.equals("com.velvivia.musicalexaamazik.AudioCache.action.SAVE_CACHE")) {
        String fileName =
            intent.getStringExtra("com.velvivia.musicalexaamazik.extra.FILENAME");
        // Fix name if needed
        if (fileName == null || fileName.length() == 0) {
            // With no name given, the active cache is saved. If neither name exists, startSaver
            // ignores the empty name.
            if (currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
        }
        // ONLY_IF_CHANGED turns this into saveIfChanged for the given name. Without it the save
        // always starts.
        if (!intent.getBooleanExtra("com.velvivia.musicalexaamazik.extra.ONLY_IF_CHANGED", false) ||
            hasChanged()) {
            saveCache(fileName);
        }
    } else if (action.equals("com.velvivia.musicalexaamazik.AudioCache.action.LOAD_CACHE")) {
        String fileName =
            intent.getStringExtra("com.velvivia.musicalexaamazik.extra.FILENAME");
        if (fileName == null || fileName.length() == 0) {
            // Fix name if necessary
            if (currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
        }
        // Uses the same default name as SAVE_CACHE, and loadCache ignores the request if no name
        // results.
        loadCache(fileName);
    } else if (action.equals("com.velvivia.musicalexaamazik.AudioCache.action.SET_ITEM")) {
        // Nothing to do
    } else if (action.equals("com.velvivia.musicalexaamazik.AudioCache.action.DOWNLOAD")) {
        download(intent.getStringExtra("com.velvivia.musicalexaamazik.extra.FROM_URI"),
            intent.getBooleanExtra("com.velvivia.musicalexaamazik.extra.OVERWRITE", false),
            intent.getBooleanExtra("com.velvivia.musicalexaamazik.extra.AUTOPLAY", false),
            (PendingIntent)intent.getParcelableExtra("com.velvivia.musicalexaamazik.extra.AUTOPLAY_INTENT"));
    } else if (action.equals("com.velvivia.musicalexaamazik.AudioCache.action.DELETE")) {
        deleteCached(intent.getStringExtra("com.velvivia.musicalexaamazik.extra.FROM_URI"));
    }
    return command;
}

@Override
public
void onTaskRemoved(Intent rootIntent)
{
    super.onTaskRemoved(rootIntent);
}

/**
 * Attached to every map this service takes up. Each status change sets lastChangeTime, which
 * drives hasChanged and the saves at idle and on destroy. It then rebroadcasts the change with the
 * status as its enum name.
 */
private AudioCacheListener.Callback statusListener =
    new AudioCacheListener.Callback()
    {
        @Override
        public
        void onStatusChange(String fromUri, CacheItem.CacheState status)
        {
            lastChangeTime = System.currentTimeMillis();
            // Augment the statusListener with broadcasts
            Intent resp = new Intent();
            resp.setAction("com.velvivia.musicalexaamazik.AudioCache.broadcast.STATUS_CHANGE");
            resp.addCategory(Intent.CATEGORY_DEFAULT);
            resp.putExtra("com.velvivia.musicalexaamazik.extra.STATUS", status.name());
            resp.putExtra("com.velvivia.musicalexaamazik.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(resp);
            // Augment the statusListener with specified listener
            if (listener != null) listener.onStatusChange(fromUri, status);
        }
    };
}

// EOF
