/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Load reads a file through Playlist.PlaylistLoader
 * and, if it is recent enough, keeps the result as the static current playlist. Expand rebuilds
 * that current playlist with tracks from four string-array resources and can then save it; save
 * writes the current playlist to a file. Each step records a PlaylistStatus both in a volatile
 * field and in private shared preferences, so the static is* checks can read progress without a
 * service instance. Cancel is acted on in onStartCommand on the main thread rather than waiting in
 * the worker queue.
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

public class Radio251110_PlaylistManager extends IntentService {

	static final String ACTION_PREFIX = getActionPrefix();
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	static final String EXTRA_PREFIX = "com.velvivia.musicalexaamazik.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String PREFS_FILE = "com.velvivia.musicalexaamazik.Radio251110.PlaylistManager";

	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Static so the playlist outlives each service instance, which ends once its queue is empty; a
	 * successful load or expand sets it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Last value passed to setStatus; broadcasts send its name, so a status must be set before
	 * broadcasting.
	 */
	private volatile PlaylistStatus status;
	
	/**
	 * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel work the
	 * worker thread is running.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Once set it stays true for this instance, so later load or expand requests in the same queue
	 * end as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Radio251110_PlaylistManager() {
		super("Radio251110_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a playlist of any age; without this extra the
	 * handler would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio251110_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		long maxAgeMillisecs = 0;
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
		return loadIntent;
	}
	
	/**
	 * Returns null whenever no playlist is built, and the caller reads the reason from status. For
	 * example, a file saved two hours ago with a one-day limit has age 7,200,000 ms, which is
	 * within 86,400,000, so the status becomes FRESH. A save time in the future gives a negative
	 * age and STALE unless the limit is non-positive.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        
        loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is taken before the read, so the time spent reading does not count
				// toward the playlist's age.
				long now =  System.currentTimeMillis(); 
				loader.readFile(this, filename);
				// A cancelled load sets no status here and returns null, so the status stays as the
				// caller left it; a failed one returns null with ERROR_LOADING.
				if(!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.saveTimeMillis;
					// a non-positive max age accepts a playlist of any age
					if(maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {
						loadedPlaylist = loader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfEx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}
	
	/**
	 * Reads the persisted status and returns UNKNOWN when none is stored; a stored name that
	 * matches no PlaylistStatus constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(Radio251110_PlaylistManager.PREFS_FILE, 
    			Context.MODE_PRIVATE);

		if(prefs != null && prefs.contains(Radio251110_PlaylistManager.PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(Radio251110_PlaylistManager.PREFS_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.velvivia.musicalexaamazik.Radio251110.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio251110_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the write. That case and a write that
	 * throws both end in ERROR_SAVING and an error broadcast carrying the filename, if any.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		boolean saved = false;
		
		if(playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if(loader != null) {
				try {
					loader.writeFile(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent bcIntent = new Intent();
					bcIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bcIntent);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if(!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes before returning, so a readStatus call that follows sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, 
    			Context.MODE_PRIVATE);

		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString(PREFS_KEY_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String upstreamPlaylistId) {
		Intent bcIntent = new Intent();
		bcIntent.setAction(BROADCAST_ERROR);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			bcIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(upstreamPlaylistId != null) {
			bcIntent.putExtra(EXTRA_PLAYLIST_ID, upstreamPlaylistId);
		}
		broadcastManager.sendBroadcast(bcIntent);
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * These checks use only the persisted status, so any component holding a ContextWrapper can
	 * call them.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		
		expanding = readStatus(context) == PlaylistStatus.EXPANDING;
		
		return expanding;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean loadingOrExpanding = false;
		
		PlaylistStatus status = readStatus(context); 
		loadingOrExpanding = status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
		
		return loadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean savingOrExpanding = false;
		
		PlaylistStatus status = readStatus(context); 
		savingOrExpanding = status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
		
		return savingOrExpanding;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is not marked cancelled, so a write under way is left to
		// finish.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent, the limit is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
			Playlist loadedPlaylist = null;
			if(filename != null && !"".equals(filename)) {
				loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Cancellation comes from the flag, the loader or an expander cancelled earlier in
			// this instance, and it wins over any result. A null playlist without cancellation is
			// reported as not loaded, carrying the status loadPlaylist set: NOT_FOUND, STALE or
			// ERROR_LOADING.
			if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
				if(loadedPlaylist != null) {							
					if(loadedPlaylist != null) {
						Intent bcIntent = new Intent();
						bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before sending, so receivers that call
						// getCurrentPlaylist see the new one.
						setCurrentPlaylist(loadedPlaylist);
						bcIntent.putExtra(EXTRA_FILENAME, filename);
						bcIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(bcIntent);
					}
				} else {		
					Intent bcIntent = new Intent();
					bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcIntent.putExtra(EXTRA_STATUS, status.name());
					if(filename != null) {
						bcIntent.putExtra(EXTRA_FILENAME, filename);
					}
					broadcastManager.sendBroadcast(bcIntent);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			String upstreamPlaylistId = null;
			Playlist playlistToExpand = getCurrentPlaylist();
			if(playlistToExpand != null) {
				upstreamPlaylistId = playlistToExpand.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null filename still passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(outputFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
				Playlist expandedPlaylist = null;
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand != null ? playlistToExpand.id : null);				
					return;
				} else if(playlistToExpand != null) {
					Resources resources = getResources();
					if(resources != null) {
						expander = new Playlist.PlaylistBuilder(playlistToExpand.id,
								playlistToExpand.name);
						if(expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
							// The builder starts with only the id and name, so the remaining
							// metadata is copied across before the tracks are added.
							expander.description = playlistToExpand.description;
							expander.author = playlistToExpand.author;
							expander.sourceUrl = playlistToExpand.sourceUrl;
							expander.imageUrl = playlistToExpand.imageUrl;
							expander.activityClassName = playlistToExpand.activityClassName;
							expandedPlaylist = expander
								.addTracks(files, titles, descriptions, trackTypeStrings)
								.build();
						}
					}
				}
				// This is checked after build because onStartCommand can cancel the builder from
				// the main thread while tracks are being added.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, upstreamPlaylistId);					
				} else if(expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlistToExpand);
					if(expandedPlaylist != null) {
						Intent bcIntent = new Intent();
						bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here too, the expanded playlist becomes current before the broadcast
						// goes out.
						setCurrentPlaylist(expandedPlaylist);
						bcIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(bcIntent);
					}
					if(saveAfterExpanding) {
						savePlaylist(expandedPlaylist, outputFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, upstreamPlaylistId);					
				}
			} else {
				// cannot  expand a null playlist
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);					
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again itself, but only when its arguments are valid.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		} else if(ACTION_CANCEL.equals(action)) {
			// a no-op here
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the cancel intent arrives, so it can flag work
		// the busy worker thread is doing. The intent is still queued by the superclass, where the
		// handler ignores it.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
