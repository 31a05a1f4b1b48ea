/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread. Each
 * stage is recorded as a PlaylistStatus, both in a field and in private shared preferences, and
 * outcomes are announced through local broadcasts. LOAD reads a saved file, rejects it if it is
 * older than a max age, and makes the result the shared current playlist. EXPAND rebuilds the
 * current playlist from four string-array resources and may then save it, while SAVE writes the
 * current playlist to a named file. Cancellation arrives through onStartCommand on the main thread
 * and flags the running loader or builder, which the worker checks once the load or build returns.
 */
package com.velvivia.musicalexaamazik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio251111_PlaylistManager extends IntentService {
    /**
     * Preferences file holding the last status under PREFS_STATUS_KEY; readStatus reads it, so
     * callers can follow progress without a reference to the service.
     */
    private static final String PREFS_FILE = "com.velvivia.musicalexaamazik.Radio251111.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives any one service instance; LOAD and EXPAND replace it on success,
     * while SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status set; broadcastError and the not-loaded broadcast report
     * it, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL in onStartCommand and never cleared in this class, so once set, every later
     * LOAD or EXPAND handled by the same instance reports itself as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because the main thread changes its state on cancel while the worker thread reads
     * it; it holds the reader during LOAD and the writer during SAVE.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    private LocalBroadcastManager broadcastManager;

    public Radio251111_PlaylistManager() {
        super("Radio251111_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for the given file with a max age of 0, which loadPlaylist treats as no
     * age limit, so the file is accepted however old it is.
     */
    static Intent createLoadIntent(@NonNull final Context context,
                                   @NonNull final String filename) {
        Intent result = new Intent("com.velvivia.musicalexaamazik.Radio251111.PlaylistManager.action.LOAD", null,
                context, Radio251111_PlaylistManager.class);
        result.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or the open was cancelled or
     * failed. A cancelled open leaves the status as the caller's LOADING; a failed one sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist result = null;
        // A fresh loader for each call, stored in the field so that a CANCEL or onDestroy running
        // on the main thread can reach it.
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // Taken before the read starts, so the age is measured from the start of the
                // request rather than its end.
                long now = System.currentTimeMillis();
                this.playlistLoader.readFile(this, filename);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.isFailed()) {
                    long age = now - this.playlistLoader.saveTimeMillis;
                    // Example: with the default max age of 86,400,000 ms and a file saved 25 hours
                    // ago, age is 90,000,000, so the playlist is STALE. A save time in the future
                    // gives a negative age and is STALE too. A max age of 0 or less skips the
                    // check entirely.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        // Too old
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        result = this.playlistLoader.buildPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent updates currentPlaylist
                        // and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (this.playlistLoader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                // The subclass FileNotFoundException is caught before IOException so a missing
                // file gets its own NOT_FOUND status.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise maps the stored enum name back
     * to its constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = cw.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if ((settings != null) && (settings.contains(PREFS_STATUS_KEY))) {
            result = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Shared start of every action and broadcast string used by this class, so receivers can match
     * on it.
     */
    public static String getActionPrefix() {
        return "com.velvivia.musicalexaamazik.Radio251111.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name skips writing and ends in ERROR_SAVING plus an
     * error broadcast. Success ends in SAVED plus a PLAYLIST_SAVED broadcast carrying the file
     * name.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        boolean saved = false;
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds a writer; onDestroy leaves it alone while the status is
            // SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.writeFile(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    // Send out an intent to advise the UI that we saved
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.velvivia.musicalexaamazik.Radio251111.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME",
                            filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        // Reached both for rejected input and for an IOException thrown by writeFile.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Stores the status with commit(), which writes synchronously, so a readStatus call made right
     * afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences settings = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor edit = settings.edit();
            if (edit != null) {
                edit.putString(PREFS_STATUS_KEY, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which stage failed or was cancelled,
     * which is why callers set the status first. The file name and ID extras are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.velvivia.musicalexaamazik.Radio251111.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Uses the persisted status rather than the instance field, so any component holding a context
     * can ask.
     */
    static boolean isExpanding(final ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since every result of this service is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished load or build when the service is torn down; a loader in use while
        // SAVING is skipped so a write in progress is not cut off.
        if ((status != PlaylistStatus.SAVING) &&
            (playlistLoader != null) &&
            (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) &&
            (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     *               This may be null if the service is being restarted after
     *               its process has gone away; see
     *               {@link Service#onStartCommand}
     *               for details.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.velvivia.musicalexaamazik.Radio251111.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the extras are read, so readers see LOADING for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME");
                // Defaults to 86,400,000 ms, one day, when the extra is absent; createLoadIntent
                // always supplies 0 instead.
                long maxAgeMillis = intent.getLongExtra(
                        "com.velvivia.musicalexaamazik.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        (24L * 60L * 60L * 1000L));

                Playlist playlist = null;
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loadPlaylist returns because cancelling only flags state. A
                    // cancelled read returns null and leaves the status at LOADING, so this turns
                    // it into CANCELLED_LOADING.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // Send out an intent to advise the UI that we loaded a playlist
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.velvivia.musicalexaamazik.Radio251111.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast goes out, so a receiver
                        // calling getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Send out an intent to advise the UI that we didn't load anything
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.velvivia.musicalexaamazik.Radio251111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ("com.velvivia.musicalexaamazik.Radio251111.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever LOAD, EXPAND or setCurrentPlaylist last stored; a null
                // playlist ends in ERROR_EXPANDING with no ID in the broadcast.
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistID = playlist.id;
                    // Each of the four extras names a string-array resource and defaults to 0 when
                    // missing.
                    int titlesResID =
                            intent.getIntExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.TITLES_RES_ID",
                                    0);
                    int descriptionsResID =
                            intent.getIntExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int filesResID =
                            intent.getIntExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILES_RES_ID",
                                    0);
                    int trackTypesResID =
                            intent.getIntExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename =
                            intent.getStringExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME");

                    // True only when the flag extra is true and the name is not empty. A missing
                    // name (null) still passes the empty check, and savePlaylist then rejects it
                    // with ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !("".equals(filename)) &&
                                    intent.getBooleanExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is stored in the field so that a CANCEL on the main
                            // thread can call cancel() on it while the build runs.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                final String[] titles = resources.getStringArray(titlesResID);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResID);
                                final String[] files = resources.getStringArray(filesResID);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResID);
                                // Carry the source playlist's description, category, author and
                                // language over to the expanded one.
                                playlistExpander.description = playlist.description;
                                playlistExpander.category = playlist.category;
                                playlistExpander.author = playlist.author;
                                playlistExpander.language = playlist.language;
                                playlistExpander.activityClassName = playlist.activityClassName;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancellation flagged during the build wins over any playlist the build
                    // produced.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        // The shared playlist is replaced by the expanded one just before
                        // PLAYLIST_EXPANDED is sent, so receivers read the expanded version.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            // Send out an intent to advise the UI that we expanded the playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.velvivia.musicalexaamazik.Radio251111.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the broadcast on the same worker thread, so the status
                        // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.velvivia.musicalexaamazik.Radio251111.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes the shared current playlist; savePlaylist sets SAVING again itself
                // after checking its input.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename =
                        intent.getStringExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.velvivia.musicalexaamazik.Radio251111.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean cancel = false;
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent takes one intent at
            // a time. If it waited in that queue, it would only run after the load or expand it is
            // meant to stop.
            if ("com.velvivia.musicalexaamazik.Radio251111.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                cancel = true;
            }
        }
        if (cancel) {
            stopSelf();
        }
        // Every intent, CANCEL included, is still passed to the superclass, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
