/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a saved file through
 * Playlist.PlaylistLoader, rejects it when it is older than the requested max age, and publishes
 * the result in the static loadedPlaylist. An expand rebuilds that playlist from four string-array
 * resources and can then save it back to a file. Every step records a PlaylistStatus both in a
 * field and in SharedPreferences, so other components can poll it through readStatus and its
 * helpers. A cancel request is caught on the main thread and stops the current loader or builder.
 */
package com.velvivia.musicalexaamazik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio251106_PlaylistManager extends IntentService {
    /**
     * Set from onStartCommand on the main thread and read on the worker thread in onHandleIntent,
     * hence volatile, like the loader, builder and status fields.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each load and each save; onStartCommand and onDestroy reach into it to cancel
     * whatever read is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder of the current expand, kept in a field so a cancel can stop it mid-build.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Last value passed to setStatus; copied into the STATUS extra of not-loaded and error
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Shared with other components through the static accessors.
    private static Playlist loadedPlaylist;

    public Radio251106_PlaylistManager() {
        super("Radio251106_PlaylistManager");
    }

    /**
     * Called by the static initializers below, so every action and broadcast name shares this
     * prefix; the EXTRA_ names use their own literal prefix instead.
     */
    public static String getActionPrefix() {
        return "com.velvivia.musicalexaamazik.Radio251106.PlaylistManager.";
    }

    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String EXTRA_FILENAME = "com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.velvivia.musicalexaamazik.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.velvivia.musicalexaamazik.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvivia.musicalexaamazik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvivia.musicalexaamazik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvivia.musicalexaamazik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.velvivia.musicalexaamazik.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.velvivia.musicalexaamazik.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds a PlaylistStatus name as a string, not the enum, so receivers convert it back with
     * PlaylistStatus.valueOf.
     */
    static final String EXTRA_STATUS = "com.velvivia.musicalexaamazik.PlaylistManager.extra.STATUS";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Builds an ACTION_LOAD intent for this service; the max age of zero turns off the staleness
     * check in loadPlaylist, so a file of any age is accepted, whereas a missing extra would make
     * onHandleIntent default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio251106_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads filename and returns the built playlist, or null after setting STALE, NOT_FOUND or
     * ERROR_LOADING; on cancellation it returns null and leaves the status at LOADING, so
     * onHandleIntent can report CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        try {
            Playlist playlist;
            // Taken before the read, so the time spent reading doesn't count toward the playlist's
            // age.
            long now = System.currentTimeMillis();
            this.loader.readFile(this, filename);
            if (this.loader.isCancelled() || this.loader.isFailed()) {
                if (this.loader.isFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // Example: with maxAge of one day (86400000 ms) and a file saved two days ago, age is
            // 172800000, which exceeds maxAge and yields STALE; a save time in the future gives a
            // negative age, also treated as stale.
            long age = now - this.loader.saveTimeMillis;
            // A max age of zero or less disables the staleness check.
            if (maxAge > 0L && ((age < 0L) || (age > maxAge))) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = this.loader.buildPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // The audio service is told about the playlist before onHandleIntent publishes it to
            // loadedPlaylist.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Writes playlist to filename through a new PlaylistLoader and broadcasts
     * BROADCAST_PLAYLIST_SAVED; a null playlist, a null or empty filename, or an IOException all
     * fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Overwrites the loader field; onDestroy skips cancelling it while the status is
            // SAVING, so a write under way is not cut off.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.writeFile(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(intent);
                // Returning here keeps a successful save from reaching the error handling after
                // the if.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent == null || (action = intent.getAction()) == null) return;
        if (ACTION_LOAD.equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means one day; createLoadIntent always sends zero, which disables
            // the check.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            Playlist playlist = this.loadPlaylist(filename, maxAge);
            // Checked after the load returns because a cancel only sets flags, and a cancelled
            // read comes back as null without a status of its own.
            if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // Published before the broadcast so receivers can fetch the playlist through
                // getLoadedPlaylist; the intent itself carries only the filename and id.
                loadedPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
                return;
            }
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
        }
        if (!ACTION_EXPAND.equals(action)) {
            if (!ACTION_SAVE.equals(action)) return;
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is currently in loadedPlaylist, set by a load, an expand or
            // setLoadedPlaylist.
            this.savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        }
        this.setStatus(PlaylistStatus.EXPANDING);
        // Expand works on the playlist left by an earlier load or setLoadedPlaylist; with none, it
        // fails at once.
        Playlist playlist = loadedPlaylist;
        if (playlist == null) {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
        }
        String playlistId = playlist.id;
        // Each id names a string-array resource; a missing extra reads as 0, and the four arrays
        // are passed together to addTracks.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Only an explicitly empty filename blocks saving here; a missing one passes this test,
        // and savePlaylist then reports ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        Playlist expanded = null;
        if (this.cancelled) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlist.id);
            return;
        } else if (playlist != null) {
            Resources resources = this.getResources();
            if (resources != null) {
                // The builder starts from the loaded playlist's id and name, and the metadata
                // fields below are copied across so the expanded playlist keeps the loaded one's
                // description, category, author, language and activity class.
                this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                if (this.expander != null) {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    this.expander.description = playlist.description;
                    this.expander.category = playlist.category;
                    this.expander.author = playlist.author;
                    this.expander.language = playlist.language;
                    this.expander.activityClassName = playlist.activityClassName;
                    expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
        }
        // A cancel that arrives during build is detected only here, after build returns, and it
        // takes precedence over any result.
        if (this.expander != null && this.expander.isCancelled()) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlistId);
            return;
        }
        if (expanded != null) {
            this.setStatus(PlaylistStatus.EXPANDED);
            // Notified with the playlist as loaded, before loadedPlaylist is replaced by the
            // expanded one.
            AudioService.onPlaylistExpanded(playlist);
        } else {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, playlistId);
            return;
        }
        if (expanded != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            // From here on, saves and later expands use the expanded playlist.
            loadedPlaylist = expanded;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
        }
        if (!saveAfterExpanding) return;
        // Saves the expanded result, and savePlaylist reports it with its own broadcast.
        this.savePlaylist(expanded, filename);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate precedes any onHandleIntent call; every broadcast goes
        // through this manager and so stays within the app's process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still reading is cancelled, but not while the status is SAVING, so a
        // write under way is not interrupted.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        // Keeps the status in memory for broadcasts and in SharedPreferences for other components;
        // commit writes synchronously, so readStatus sees the new value once this returns.
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.velvivia.musicalexaamazik.Radio251106.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN when no status has been stored yet; a stored name that is not a
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.velvivia.musicalexaamazik.Radio251106.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        // These checks read the persisted status, so they work from any component without a
        // reference to the running service.
        PlaylistStatus playlistStatus = Radio251106_PlaylistManager.readStatus(contextWrapper);
        return PlaylistStatus.SAVING == playlistStatus || PlaylistStatus.EXPANDING == playlistStatus;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Radio251106_PlaylistManager.readStatus(contextWrapper);
        return PlaylistStatus.LOADING == playlistStatus || PlaylistStatus.EXPANDING == playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == Radio251106_PlaylistManager.readStatus(contextWrapper);
    }

    private void broadcastError(String filename, String playlistId) {
        // Sends BROADCAST_ERROR with the current status; filename and playlist id are added only
        // when non-null, so receivers must allow for either being absent.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
}
