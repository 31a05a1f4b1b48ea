/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each request records its progress as a
 * PlaylistStatus in a field and in private SharedPreferences, so static helpers can query the
 * state without the service instance. Loading reads a file and keeps the result in a static
 * current playlist. Expanding rebuilds that playlist with tracks from resource string arrays and
 * can then save it, and saving writes the current playlist to a file. A cancel request is handled
 * in onStartCommand, so it can flag work that is already running before the queue reaches the
 * cancel intent.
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

/**
 * An {@link IntentService} subclass that will handle asynchronous
 * loading, saving and expanding of playlists.
 */
public class Radio251108_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX =
            "com.velvivia.musicalexaamazik.Radio251108.PlaylistManager.";

    /**
     * Request actions handled by onHandleIntent; CANCEL is also acted on in onStartCommand.
     */
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Result broadcasts, all sent with CATEGORY_DEFAULT through the LocalBroadcastManager, so only
     * receivers in this app's process get them.
     */
    static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.velvivia.musicalexaamazik.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.velvivia.musicalexaamazik.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID = "com.velvivia.musicalexaamazik.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.velvivia.musicalexaamazik.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvivia.musicalexaamazik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvivia.musicalexaamazik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvivia.musicalexaamazik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_PLAYLIST_ID = "com.velvivia.musicalexaamazik.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Name of the private preferences file that holds the last status under PREFS_KEY_STATUS;
     * setStatus writes it and readStatus reads it.
     */
    static final String PREFS_NAME = "com.velvivia.musicalexaamazik.Radio251108.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides touch these fields.
     */
    private volatile PlaylistStatus status;
    /**
     * Set by a cancel request and never reset in this class, so every later load or expand handled
     * by the same service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance; a load or a successful expand replaces it, and
     * save and expand act on whatever is stored here.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    public Radio251108_PlaylistManager() {
        super("Radio251108_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Sets a max age of 0, which loadPlaylist treats as accepting any age, so the file is loaded
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio251108_PlaylistManager.ACTION_LOAD, null,
                context, Radio251108_PlaylistManager.class);
        intent.putExtra(Radio251108_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio251108_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the built playlist only when the file reads without failure and is young enough;
     * otherwise it returns null and leaves the reason in status. Example: with a max age of
     * 86,400,000 ms (one day), a file saved 7,200,000 ms ago gives FRESH, and one saved 90,000,000
     * ms ago gives STALE.
     */
    private Playlist loadPlaylist(String filename, long desiredMaxAgeInMilliseconds) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the time spent reading does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.readFile(this /* context */, filename);
                // A cancelled load leaves the status unchanged and returns null, and the caller
                // checks for cancellation itself. A failed read, such as an empty file, is an
                // ERROR_LOADING.
                if (loader.isCancelled()) {
                    // Swallow cancellation
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long playlistAge = now - loader.saveTimeMillis;
                    // A negative age, meaning a save time later than now, fails the second test
                    // and gives STALE unless the max age is 0 or less.
                    if ((desiredMaxAgeInMilliseconds <= 0)
                            || (playlistAge >= 0 && playlistAge <= desiredMaxAgeInMilliseconds)) {
                        playlist = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException exception) {
                // Caught before IOException because FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than an instance field, so it works from any
     * ContextWrapper without a service instance; it returns UNKNOWN when nothing has been stored
     * yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // We need some indicator of status
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            String statusString = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, a null filename or an empty filename ends as ERROR_SAVING with an error
        // broadcast before anything is written.
        if ((playlist == null) || (filename == null)
                || ("".equals(filename)) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Replaces the shared loader with a writer for this playlist; onDestroy leaves it alone
        // while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.writeFile(this /* context */, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_SAVED_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException exception) {
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field first and then the preferences; broadcastError reads the field, so callers
     * set the status before they broadcast.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, newStatus.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * The status extra is the current status name, so the broadcast reports whichever error or
     * cancellation status was set just before it; the filename and id are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three helpers test the persisted status, so they reflect the last status written by
     * any instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast below can use this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted when the service is destroyed; a pending or
        // running load is marked cancelled, and a pending or running build is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding returns true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                // loadPlaylist returns null and leaves the status unchanged on cancellation, so
                // cancellation is checked here before a null result is treated as not loaded.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (builder != null && builder.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // EXTRA_STATUS carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
                if (playlist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                } else {
                    // The loaded playlist becomes the shared current playlist that expand and save
                    // use.
                    currentPlaylist = playlist;

                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(PLAYLIST_LOADED_ACTION);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works from the current playlist, so a load or setCurrentPlaylist must
                // come first; when there is none, the request ends as ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                String playlistId = playlist.id;

                // The four array ids are passed to getStringArray as given, so an expand request
                // should carry all four.
                int audioFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int audioTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int audioDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int audioTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The save happens only when the flag is set and the filename is not the empty
                // string; a null filename passes this test, and savePlaylist then reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder keeps the original id and name and copies the description,
                        // category, author, language and activity class name, so only the tracks
                        // come from the resources.
                        builder = new Playlist.PlaylistBuilder(playlistId, playlist.name);
                        if (builder != null) {
                            String[] audioFiles = resources.getStringArray(audioFilesResId);
                            String[] audioTitles = resources.getStringArray(audioTitlesResId);
                            String[] audioDescriptions = resources.getStringArray(audioDescriptionsResId);
                            String[] audioTrackTypes = resources.getStringArray(audioTrackTypesResId);

                            builder.description = playlist.description;
                            builder.category = playlist.category;
                            builder.author = playlist.author;
                            builder.language = playlist.language;
                            builder.activityClassName = playlist.activityClassName;
                            expandedPlaylist = builder.addTracks(audioFiles, audioTitles, audioDescriptions, audioTrackTypes)
                                    .build();
                        }
                    }
                }
                // A builder cancelled from another thread takes precedence over a built result.
                if ((builder != null) && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replaced only after success, so a failed or cancelled expand leaves the
                    // loaded playlist in place.
                    currentPlaylist = expandedPlaylist;

                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(expandedIntent);

                    // The save runs after the EXPANDED broadcast on the same worker thread and
                    // moves the status on to SAVING, then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist saves whatever currentPlaylist holds when this request runs, and it
                // sets SAVING again only after its input passes the checks.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * onStartCommand runs on the main thread before IntentService queues the intent, so a cancel
     * takes effect at once instead of waiting behind the running request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null)) {
            String action = intent.getAction();
            if (Radio251108_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // After stopSelf, onDestroy also cancels pending or running loader and builder
                // work.
                this.stopSelf();
            }
        }
        // The cancel intent is still passed on, so it reaches onHandleIntent later, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
