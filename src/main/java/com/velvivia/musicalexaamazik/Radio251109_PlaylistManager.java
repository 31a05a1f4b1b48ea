/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. Loading reads a file through a PlaylistLoader and checks its age, expanding adds tracks
 * from string-array resources through a PlaylistBuilder, and saving writes through a
 * PlaylistLoader. Each step records a PlaylistStatus both in a field and in shared preferences, so
 * the static helpers can read progress from any context. The static loadedPlaylist carries a
 * loaded playlist into later expand and save requests, while cancel requests are caught in
 * onStartCommand on the main thread.
 */
package com.velvivia.musicalexaamazik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio251109_PlaylistManager extends IntentService
{
    /**
     * Shared-preferences file that holds the last status under PREFS_KEY_STATUS; getActionPrefix
     * also builds on this name.
     */
    static final String PREFS_NAME = "com.velvivia.musicalexaamazik.Radio251109.PlaylistManager";
    static final String PREFS_KEY_STATUS = "STATUS";

    static final String ACTION_LOAD = "com.velvivia.musicalexaamazik.Radio251109.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.velvivia.musicalexaamazik.Radio251109.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.velvivia.musicalexaamazik.Radio251109.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.velvivia.musicalexaamazik.Radio251109.PlaylistManager.action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = "com.velvivia.musicalexaamazik.Radio251109.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velvivia.musicalexaamazik.Radio251109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.velvivia.musicalexaamazik.Radio251109.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.velvivia.musicalexaamazik.Radio251109.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.velvivia.musicalexaamazik.Radio251109.PlaylistManager.broadcast.ERROR";

    // Extras use a shorter prefix than the actions and broadcasts
    static final String EXTRA_FILENAME = "com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.velvivia.musicalexaamazik.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.velvivia.musicalexaamazik.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.velvivia.musicalexaamazik.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.velvivia.musicalexaamazik.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.velvivia.musicalexaamazik.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvivia.musicalexaamazik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvivia.musicalexaamazik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvivia.musicalexaamazik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // One day
    static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile; each load or save replaces it with a new loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Holds the last value given to setStatus; broadcastError and the not-loaded broadcast send
     * its name, so it must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent in onStartCommand and never cleared, so it holds for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; load and expand replace it, and save
     * writes whatever it holds.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager localBroadcastManager;

    public Radio251109_PlaylistManager()
    {
        super("Radio251109_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so any readable file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadIntent;
        loadIntent = new Intent(ACTION_LOAD, null, context, Radio251109_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable or not read at all. Status is
     * set for stale, fresh, not found, failed reads and IO errors; after a cancel it stays as the
     * caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        try
        {
            loader = new Playlist.PlaylistLoader();

            if (loader != null)
            {
                // Taken before readFile(), so the age counts from before the file is read.
                long now = System.currentTimeMillis();
                long age;

                loader.readFile(this, filename);

                // The playlist is read only when the loader ended up neither cancelled nor
                // failed. Otherwise null is returned, with ERROR_LOADING for a failed read (an
                // empty file) and status left at LOADING for a cancel.
                if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else if (!loader.isCancelled())
                {
                    // Example: with a max age of 86400000 and a file saved 90000000 ms before now,
                    // age is 90000000 and the status becomes STALE; a save time later than now
                    // gives a negative age and is also STALE, while a max age of 0 or less skips
                    // the test.
                    age = now - loader.saveTimeMillis;

                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else
                    {
                        // Only a fresh playlist is built and handed to AudioService here;
                        // onHandleIntent decides afterwards whether to publish it.
                        playlist = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
        }
        catch (FileNotFoundException ex)
        {
            // FileNotFoundException is caught before IOException, its superclass, so a missing
            // file gets NOT_FOUND rather than ERROR_LOADING.
            playlist = null;
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            playlist = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the status last stored by setStatus in any instance, and gives UNKNOWN when nothing is
     * stored; setStatus stores enum names, the form valueOf needs.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(PREFS_KEY_STATUS))
        {
            readStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return readStatus;
    }

    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Lets other code set the playlist that later expand and save requests work on.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * On success the status becomes SAVED and PLAYLIST_SAVED carries the filename. A null
     * playlist, a null or empty filename, or an IOException from writeFile all give ERROR_SAVING
     * and an error broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) &&
            (filename != null) &&
            !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onStartCommand can reach it, although onDestroy leaves a
            // loader alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                try
                {
                    loader.writeFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent playlistSavedBroadcast = new Intent();
                    playlistSavedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    playlistSavedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedBroadcast.putExtra(EXTRA_FILENAME, filename);

                    localBroadcastManager.sendBroadcast(playlistSavedBroadcast);
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field first, then stores the name synchronously with commit(), so a static
     * reader called right after sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        status = newStatus;
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null)
        {
            editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(PREFS_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name; filename and playlist ID are added only when non-null, so
     * receivers must allow for either extra being absent.
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(BROADCAST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            errorBroadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistID != null)
        {
            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        localBroadcastManager.sendBroadcast(errorBroadcast);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * These checks read the stored status, so they work from any context without a running service
     * instance.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is not cancelled.

        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is cancelled when it is pending or running.
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {


        // IntentService hands intents here one at a time on its worker thread, so a load, an
        // expand and a save never overlap within one instance.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true even for a request that then fails.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                final Playlist playlist;

                if ((filename != null) && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // The load counts as cancelled when the flag is set or when the loader or an
                    // expander left from an earlier request reports cancellation; any of these
                    // gives CANCELLED_LOADING, even after a playlist was read.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                // Only send loaded broadcast if not cancelled
                                final Intent loadedBroadcast = new Intent();
                                loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending, so a receiver that calls getLoadedPlaylist
                                // sees this playlist.
                                loadedPlaylist = playlist;
                                loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                                loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(loadedBroadcast);
                            }
                        }
                        else
                        {
                            final Intent notloadedBroadcast = new Intent();
                            notloadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notloadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, so receivers can tell why nothing loaded.
                            notloadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                            notloadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(notloadedBroadcast);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // The expand works on the static playlist read once into a local, so a later
                // replacement does not change it midway.
                Playlist current = loadedPlaylist;

                if (current != null)
                {
                    final String playlistID = current.id;
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding;
                    Playlist expanded = null;
                    Resources resources;

                    // Saving follows only when the caller asked for it and the filename is not the
                    // empty string.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                    {
                        saveAfterExpanding = true;
                    }
                    else
                    {
                        saveAfterExpanding = false;
                    }

                    // A cancel that arrived before this point ends the request here, before any
                    // resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    }
                    else if (current != null)
                    {
                        resources = getResources();

                        if (resources != null)
                        {
                            // Stored in the field so a cancel on the main thread can call
                            // expander.cancel() while the tracks are being added.
                            expander = new Playlist.PlaylistBuilder(current.id, current.name);

                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);

                                // The builder starts from the current playlist's fields and track
                                // list before addTracks receives the four resource arrays.
                                expander.sourceUrl = current.sourceUrl;
                                expander.tracks = current.tracks;
                                expander.imageUrl = current.imageUrl;
                                expander.lastUpdated = current.lastUpdated;
                                expander.activityClassName = current.activityClassName;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a builder cancelled during
                    // addTracks yields CANCELLED_EXPANDING even if build returned a playlist.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(current);

                        if (expanded != null)
                        {
                            final Intent expandedBroadcast = new Intent();
                            expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast goes out, so receivers and any
                            // following save see the expanded playlist.
                            loadedPlaylist = expanded;
                            expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            localBroadcastManager.sendBroadcast(expandedBroadcast);
                        }

                        // The save runs after the expanded broadcast, and savePlaylist then moves
                        // the status on from EXPANDED.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else
                {
                    // With no loaded playlist there is nothing to expand, so the error carries
                    // neither filename nor ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVING is stored before savePlaylist checks its inputs, so the status passes
                // through SAVING even when the save is refused.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // does nothing here; cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the worker handles it, which lets a
     * cancel reach a load or expand already in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }

            // Stopping the service leads to onDestroy, which cancels any loader or builder that is
            // still pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
