/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by each intent's action, and reports results as local broadcasts. Progress is
 * kept in the volatile status field and also written as a status name to private shared
 * preferences, so the static is...Expanding queries can read it from any ContextWrapper without a
 * service instance. The static currentPlaylist passes data between steps: a successful load or
 * expand replaces it, and expand and save read it as their input. A cancel intent is acted on in
 * onStartCommand before it is queued, marking the loader and builder cancelled so the running step
 * can notice and end with a cancelled status.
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Radio251112_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread by loadPlaylist and savePlaylist and read on the main thread by
	 * onStartCommand and onDestroy, hence volatile; it keeps the last loader after its work ends.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	
	/**
	 * Set only by a cancel intent in onStartCommand and never cleared in this class, so once true,
	 * any later load or expand handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last value given to setStatus; broadcastError and the not-loaded broadcast send
	 * its name, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives a single service instance and is the input that later expand and save
	 * requests work on.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so the saved file is used however old
	 * it is; without this extra onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Actions.ACTION_LOAD, null, context, Radio251112_PlaylistManager.class);
		intent.putExtra(Extras.EXTRA_FILENAME, filename);
		intent.putExtra(Extras.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Reads the file with a new loader and builds a playlist only when the saved copy is within
	 * maxAgeMillis; it returns null for stale, missing, failed or cancelled files, and the caller
	 * tells these apart through status and the loader's state. A fresh playlist is handed to
	 * AudioService before the caller broadcasts it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before readFile(). A timestamp in the future gives a negative age,
				// which counts as STALE unless maxAgeMillis <= 0. For example, with a 86400000 ms
				// limit, a file saved 90000000 ms ago is STALE.
				final long now = System.currentTimeMillis();
				loader.readFile(this, filename);
				// A cancelled load returns null and leaves the status the caller set; a failed one
				// (an empty file) sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = now - loader.saveTimeMillis;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the name that setStatus stored; UNKNOWN is returned when nothing has been stored yet.
	 * valueOf throws IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.velvivia.musicalexaamazik.Radio251112.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value. The preference file name and STATUS key must match those in readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(
				"com.velvivia.musicalexaamazik.Radio251112.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
		
	}
	
/**
	   *
	   * Constructors
	   *
     **/
	
	public Radio251112_PlaylistManager() {
		// The name labels the worker thread that IntentService creates.
		super("Radio251112_PlaylistManager");
	}
	
	/**
	 * Shared by every action and broadcast string in Actions and Broadcasts; the extra keys use a
	 * different prefix.
	 */
	public static String getActionPrefix() {
		return "com.velvivia.musicalexaamazik.Radio251112.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist through a loader that wraps it and broadcasts PLAYLIST_SAVED with the
	 * filename. A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING
	 * and an error broadcast instead. While status is SAVING, onDestroy leaves the loader alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.writeFile(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Broadcasts.BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(Extras.EXTRA_FILENAME, filename);
			
			localBroadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
/**
	   *
	   * Methods
	   *
     **/
	
	private void broadcastError(String filename, String playlistId) {
		
		// Carries the current status name, so callers set the final status first; a null filename
		// or playlist id is left out, so receivers must treat both extras as optional.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Broadcasts.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(Extras.EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(Extras.EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra(Extras.EXTRA_PLAYLIST_ID, playlistId);
		}
		
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These queries read the persisted status rather than the field, so they work from any context
	 * without access to the service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
/**
	   *
	   * Overrides
	   *
     **/
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created here because every broadcast is sent from onHandleIntent, which only runs after
		// onCreate.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a pending or running loader is forced to
		// CANCELLED, and a pending or running builder is cancelled in any case.
		if (status != PlaylistStatus.SAVING) {
			
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread, one intent at a time. Each branch sets a progress status, then a
	 * final status, then broadcasts; that order lets broadcastError include the final status name.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Actions.ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(Extras.EXTRA_FILENAME);
				// Without the extra, the age limit is one day; createLoadIntent passes 0 instead,
				// which means no limit.
				final long maxAgeMillis = intent.getLongExtra(Extras.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// do the work
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// A cancel can arrive at any point, so three signals are checked: the flag, the
				// loader state set by onStartCommand on the main thread, and the builder field.
				if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				
				if (playlist != null) {
					if (playlist != null) {
						// notify the broadcast listeners that the playlist has been loaded
						
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Broadcasts.BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on success, so a stale or failed load
						// keeps the previous playlist for later expand and save requests.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(Extras.EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(Extras.EXTRA_PLAYLIST_ID, playlist.id);
						
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					
					
				} else {
					// propagate an error
					
					Intent broadcastIntent = new Intent();
					// STATUS carries what loadPlaylist set, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell the cases apart.
					broadcastIntent.setAction(Broadcasts.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					broadcastIntent.putExtra(Extras.EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(Extras.EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
				
			} else if (Actions.ACTION_EXPAND.equals(action)) {
				
				// Expanding rebuilds currentPlaylist with tracks read from four string-array
				// resources named by id extras, keeping its id, name and metadata, and can then
				// save the result.
				setStatus(PlaylistStatus.EXPANDING);
				
				
				
				Playlist playlist = null;
				String playlistId = null;
				
				final Playlist srcPlaylist = currentPlaylist;
				if (srcPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else {
					playlistId = srcPlaylist.id;
				}
				
				
				// Each id defaults to 0 when absent, and getStringArray(0) throws
				// Resources.NotFoundException, so callers must supply all four ids.
				final int filesResId = intent.getIntExtra(Extras.EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(Extras.EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(Extras.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(Extras.EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String filename = intent.getStringExtra(Extras.EXTRA_FILENAME);
				
				// A null filename passes this check and savePlaylist then reports ERROR_SAVING; an
				// empty filename skips the save.
				final boolean save = (!"".equals(filename) &&
						intent.getBooleanExtra(Extras.EXTRA_SAVE_AFTER_EXPANDING, false));
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, srcPlaylist.id);
					return;
				} else if (srcPlaylist != null) {
					// do the work
					Resources res = getResources();
					if (res != null) {
						
						builder = new Playlist.PlaylistBuilder(srcPlaylist.id, srcPlaylist.name);
						if (builder != null) {
							
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							builder.description = srcPlaylist.description;
							builder.author = srcPlaylist.author;
							builder.sourceUrl = srcPlaylist.sourceUrl;
							builder.imageUrl = srcPlaylist.imageUrl;
							builder.activityClassName = srcPlaylist.activityClassName;
							
							playlist = builder
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				
				// A cancel that reached the builder wins over any returned playlist, so nothing is
				// published or saved.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the source playlist; only after that call is
					// currentPlaylist replaced by the expanded one.
					AudioService.onPlaylistExpanded(srcPlaylist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Broadcasts.BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(Extras.EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// The save runs after the EXPANDED broadcast, so receivers see the expanded
					// playlist before PLAYLIST_SAVED or the save error.
					if (save) {
						savePlaylist(playlist, filename);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
			} else if (Actions.ACTION_SAVE.equals(action)) {
				
				// Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(Extras.EXTRA_FILENAME);
				
				final Playlist playlist = currentPlaylist;
				
				savePlaylist(playlist, filename);
				
			} else if (Actions.ACTION_CANCEL.equals(action)) {
				// cancelled handled by onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind the work it should stop. The cancel intent is still passed to
	 * super and later reaches onHandleIntent, where it does nothing; stopSelf leads to onDestroy,
	 * which cancels pending work again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// handle cancel request immediately
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (Actions.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (builder != null) {
					builder.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The actions that onHandleIntent and onStartCommand switch on.
	 */
	private static class Actions {
		public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
		public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
		public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
		public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	}
	
	private static class Extras {
		public static final String EXTRA_FILENAME = "com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME";
		public static final String EXTRA_STATUS = "com.velvivia.musicalexaamazik.PlaylistManager.extra.STATUS";
		
		public static final String EXTRA_PLAYLIST_ID = "com.velvivia.musicalexaamazik.PlaylistManager.extra.PLAYLIST_ID";
		
		public static final String EXTRA_FILES_RES_ID = "com.velvivia.musicalexaamazik.PlaylistManager.extra.FILES_RES_ID";
		public static final String EXTRA_TITLES_RES_ID = "com.velvivia.musicalexaamazik.PlaylistManager.extra.TITLES_RES_ID";
		public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvivia.musicalexaamazik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		public static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvivia.musicalexaamazik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		
		public static final String EXTRA_MAX_AGE_MILLISECS = "com.velvivia.musicalexaamazik.PlaylistManager.extra.MAX_AGE_MILLISECS";
		
		public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvivia.musicalexaamazik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	}
	
	/**
	 * Sent only through LocalBroadcastManager, so only receivers in this process get them; each
	 * carries CATEGORY_DEFAULT.
	 */
	private static class Broadcasts {
		public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
		public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
		public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
		public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
		public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	}
}
