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

/**
 * Manages playlists in the background.
 * 
 * Public actions:
 * 
 * LOAD: This action will cause a playlist to be loaded from a file.
 * 
 * EXPAND: This action will cause the currently loaded playlist to be expanded
 * with additional content. If this action is called while there is no
 * currently loaded playlist, an ERROR is broadcast.
 * 
 * SAVE: This action will cause the currently loaded playlist to be saved to a
 * file. If this action is called while there is no currently loaded playlist,
 * an ERROR is broadcast.
 * 
 * CANCEL: This action will cause the current operation to be cancelled and the
 * service will self-terminate.
 * 
 * Broadcasts:
 * 
 * PLAYLIST_LOADED: The PLAYLIST_LOADED action is broadcast by the
 * PlaylistManager when the load action completes and the playlist was loaded
 * and copied to memory.
 * 
 * PLAYLIST_NOT_LOADED: The PLAYLIST_NOT_LOADED action is broadcast by the
 * PlaylistManager when the load action completes without a playlist.
 * 
 * PLAYLIST_EXPANDED: The PLAYLIST_EXPANDED action is broadcast by the
 * PlaylistManager when the expand action completes and the expanded playlist
 * is in memory.
 * 
 * PLAYLIST_SAVED: The PLAYLIST_SAVED action is broadcast by the
 * PlaylistManager when the save action completes and the playlist was saved.
 * 
 * ERROR: The ERROR action is broadcast by the PlaylistManager when something
 * goes wrong during execution (e.g., the filename is invalid, load failed,
 * expand failed, save failed) or an operation was cancelled.
 * 
 * Extras:
 * 
 * FILENAME: The FILENAME extra can be passed to the LOAD, SAVE or EXPAND
 * actions and is required for the LOAD and SAVE actions. This String contains
 * the filename to be used to load or save the playlist.
 * 
 * MAX_AGE_MILLISECS: The MAX_AGE_MILLISECS extra is optional for a LOAD action.
 * It defaults to one day. A value of 0 means no age checking is done. If a
 * value greater than 0 is passed, PlaylistManager will check if the playlist
 * file is older than the specified age and if so will refuse to load it,
 * broadcasting PLAYLIST_NOT_LOADED. Otherwise it loads the playlist normally.
 * 
 * PLAYLIST_ID: This extra is broadcast with the PLAYLIST_LOADED,
 * PLAYLIST_EXPANDED and some ERROR actions and indicates the ID of the
 * playlist.
 * 
 * STATUS: This extra is broadcast with the ERROR and PLAYLIST_NOT_LOADED
 * actions and indicates the status at time of broadcast.
 * 
 * Note that the PlaylistManager only persists the last known status, NOT the
 * playlist itself.
 */

public class Radio251107_PlaylistManager extends IntentService {
	/**
	 * The fully-qualified name prefix of all actions and broadcasts of the
	 * PlaylistManager service.
	 */
	private static final String ACTION_PREFIX = "com.velvivia.musicalexaamazik.Radio251107.PlaylistManager.";

	/** An action to start the loading sequence of the specified playlist. */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/** An action to start the expanding sequence of the current playlist. */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/** An action to save the current playlist. */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/** An action to cancel the current operation. */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/** A broadcast action to indicate that the playlist was successfully saved. */
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	/**
	 * A broadcast action to indicate that the playlist was successfully loaded
	 * and parsed from a file.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";

	/**
	 * A broadcast action to indicate that the playlist was not loaded. It could
	 * be due to the file not being found (i.e. never processed), the file could
	 * not be loaded/parsed or the playlist is too old to be used.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * A broadcast action to indicate that the playlist was expanded.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	/**
	 * A broadcast action to indicate that there was an error during the
	 * execution of the current request.
	 */
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * An extra to specify the filename of the playlist to load, the playlist to
	 * expand or the filename where the playlist should be saved.
	 */
	private static final String EXTRA_FILENAME = "com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME";

	/**
	 * An extra with the ID of the playlist being expanded or loaded.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.velvivia.musicalexaamazik.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * An extra with the maximum age tolerable when loading a playlist. If
	 * exceeded, the load operation fails. If this extra is specified with a
	 * value of 0, the age is not checked.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.velvivia.musicalexaamazik.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * An extra with the status of the PlaylistManager at the time of the
	 * broadcast.
	 */
	private static final String EXTRA_STATUS = "com.velvivia.musicalexaamazik.PlaylistManager.extra.STATUS";

	/**
	 * An extra specifying the resource ID of the string array to use as file
	 * list for expansion.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.velvivia.musicalexaamazik.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * An extra specifying the resource ID of the string array to use as title
	 * list for expansion.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.velvivia.musicalexaamazik.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * An extra specifying the resource ID of the string array to use as
	 * description list for expansion.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvivia.musicalexaamazik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * An extra specifying the resource ID of the string array of track types to
	 * use as the list for expansion.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvivia.musicalexaamazik.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * When using the EXPAND action, if this extra is true and a filename is
	 * given, the "expanded" version of the playlist is immediately saved with
	 * the provided filename.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvivia.musicalexaamazik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Name of the shared preferences file of this service. */
	private static final String SHARED_PREFS = "com.velvivia.musicalexaamazik.Radio251107.PlaylistManager";

	/** The key to the last know status, saved in shared preferences. */
	private static final String KEY_STATUS = "STATUS";

	/**
	 * volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both threads read and write these fields.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static so the playlist outlives this instance, which IntentService stops once its queue is
	 * empty, and stays readable through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set on the main thread by a CANCEL intent and read by the worker thread in onHandleIntent.
	 */
	private volatile boolean cancelled;

	/**
	 * Creates the service with the name of its worker thread.
	 */
	public Radio251107_PlaylistManager() {
		// All intents are handled one at a time on this single worker thread, in arrival order.
		super("Radio251107_PlaylistManager");
	}

	/**
	 * Creates and returns an intent to request an asynchronous load/parse
	 * operation of the playlist stored in the specified file, without age
	 * checking.
	 * 
	 * @param context
	 *            The context from which to make the request.
	 * @param fileName
	 *            The file from which the playlist should be loaded.
	 * @return The intent (so the calling context can re-use it).
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent i = new Intent(ACTION_LOAD, null, context,
				Radio251107_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		// 0 turns age checking off. Without this extra, onHandleIntent would apply its one-day
		// default of 86,400,000 ms.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Loads and parses the specified playlist. The loader is kept in a field so
	 * that the loading or parsing can be cancelled.
	 * 
	 * @param fileName
	 *            The file from which to load the playlist.
	 * @param maxAgeMilliSecs
	 *            The maximum age in milliseconds of the playlist file. If
	 *            older than specified, the playlist is not parsed. If this
	 *            value is 0, maximum age is not checked and the playlist is
	 *            parsed as is.
	 * @return The loaded playlist, or null if there was an I/O error, the
	 *         loading was cancelled or the playlist is too old for processing.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist result = null;
		PlaylistStatus newStatus;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// The FileNotFoundException catch must stay before the IOException one because it is a
			// subclass; this keeps NOT_FOUND apart from ERROR_LOADING.
			try {
				// Taken before reading, so the time spent reading is not counted in the file's
				// age.
				long now = System.currentTimeMillis();
				loader.readFile(this, fileName);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example with the one-day default: a file stamped 90,000,000 ms before now
					// gives age 90,000,000 > 86,400,000, so it is STALE. A negative age, meaning a
					// timestamp in the future, is also STALE while checking is on.
					long age = now - loader.saveTimeMillis;
					if (maxAgeMilliSecs > 0
							&& (age < 0 || age > maxAgeMilliSecs)) {
						// The caller sees null with status STALE and broadcasts
						// PLAYLIST_NOT_LOADED carrying it.
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					result = loader.buildPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent stores currentPlaylist and
					// broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(result);
				} else if (loader.isFailed()) {
					// a blank file; a cancelled read is reported by onHandleIntent
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			} catch (FileNotFoundException e) {
				// playlist cannot be found
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Only the two catch paths reach this; both returns inside the try skip it.
			setStatus(newStatus);
		}
		return result;
	}

	/**
	 * Retrieves the last known status of the playlist manager.
	 * 
	 * @param context
	 *            The context from where this is requested.
	 * @return The current or last known status of the playlist manager.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = context.getSharedPreferences(
				SHARED_PREFS, Context.MODE_PRIVATE);
		// A missing key, as before any status was ever saved, yields UNKNOWN.
		if (statusPrefs != null && statusPrefs.contains(KEY_STATUS)) {
			String status = statusPrefs.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name());
			// The stored value is a name written by setStatus. Renaming or removing a
			// PlaylistStatus constant makes valueOf throw IllegalArgumentException for a value
			// saved earlier.
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}

	/**
	 * Returns the prefix shared by the actions and broadcasts of this service.
	 * 
	 * @return The action prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Allows external requester to set the current playlist.
	 * 
	 * @param playlist
	 *            The new current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the specified playlist to the specified file.
	 * 
	 * @param playlist
	 *            The playlist to save.
	 * @param fileName
	 *            The file to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty file name writes nothing and broadcasts ERROR with
		// status ERROR_SAVING.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the shared field. While the status is SAVING, onDestroy leaves this loader's
			// state alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.writeFile(this, fileName);
					// SAVED is committed before the broadcast, so a receiver calling getStatus
					// sees it.
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * Saves the status (e.g., to indicate when the playlist was last saved or
	 * read from a file and parsed to memory).
	 * 
	 * @param newStatus
	 *            The updated status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences statusPrefs = getSharedPreferences(SHARED_PREFS,
				Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			SharedPreferences.Editor editor = statusPrefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, newStatus.name());
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows; apply() would return before the write.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error.
	 * 
	 * @param fileName
	 *            The file name for the playlist being processed.
	 * @param playlistId
	 *            The internal ID or playlist being processed.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so every caller sets the status first; the receiver gets that status as
		// a name string.
		i.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			i.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}

	/**
	 * Allows to request the current playlist without actually invoking the
	 * PlaylistManager.
	 * 
	 * @return The last loaded, expanded or externally set playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Tells if the PlaylistManager service is expanding.
	 * 
	 * @param context
	 *            The context from which this question is asked.
	 * @return True if the PlaylistManager is expanding the "raw" playlist,
	 *         false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Tells if the PlaylistManager service is loading OR expanding.
	 * 
	 * @param context
	 *            The context from which this question is asked.
	 * @return True if the PlaylistManager is loading from disk OR expanding a
	 *         "raw" playlist, false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Tells if the PlaylistManager service is saving OR expanding.
	 * 
	 * @param context
	 *            The context from which this question is asked.
	 * @return True if the PlaylistManager is saving to disk OR expanding a "raw"
	 *         playlist, false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Only a loader that is reading or parsing is marked cancelled, and not while the status
		// is SAVING.
		if (this.status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Cancels the builder only while it is loading or building.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here on the main thread, before the intent is queued, so cancellation
			// reaches the running request at once instead of waiting behind it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Needed so IntentService queues the intent for onHandleIntent. A CANCEL intent is queued
		// too and does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist loaded = null;
				// Persisted first, so isLoadingOrExpanding reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; it fits in an int before widening.
				// Applies only when the extra is absent.
				long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					loaded = loadPlaylist(fileName, maxAgeMilliSecs);
					// Checked before the result, because a cancelled read returns null and would
					// otherwise be reported as PLAYLIST_NOT_LOADED.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (loaded != null) {
							if (loaded != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so receivers calling
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = loaded;
								i.putExtra(EXTRA_FILENAME, fileName);
								i.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
								broadcaster.sendBroadcast(i);
							}
						} else {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is whatever loadPlaylist left. That is STALE, NOT_FOUND
							// or ERROR_LOADING.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, fileName);
							broadcaster.sendBroadcast(i);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static field once, so a concurrent setCurrentPlaylist does not change
				// the source partway through.
				Playlist original = currentPlaylist;
				Playlist expanded = null;
				String playlistId = null;
				if (original != null) {
					playlistId = original.id;
					// A missing ID defaults to 0, which is not a valid resource ID; getStringArray
					// then throws Resources.NotFoundException. Callers must pass all four IDs.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty name turns saving off. A null name with the flag set still
					// saves, and savePlaylist then reports ERROR_SAVING.
					boolean saveImmediately = !"".equals(fileName)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else if (original != null) {
						Resources r = getResources();
						if (r != null) {
							// The builder takes the original's id and name, so the expanded
							// playlist keeps the same id in broadcasts.
							this.expander = new Playlist.PlaylistBuilder(original.id, original.name);
							if (expander != null) {
								String[] files = r
										.getStringArray(filesResId);
								String[] titles = r
										.getStringArray(titlesResId);
								String[] descriptions = r
										.getStringArray(descriptionsResId);
								String[] types = r.getStringArray(typesResId);
								// copy the current playlist's details to the builder
								expander.title = original.title;
								expander.description = original.description;
								expander.imageUrl = original.imageUrl;
								expander.category = original.category;
								expander.activityClassName = original.activityClassName;
								expanded = expander
										.addTracks(files, titles, descriptions, types)
										.build();
							}
						}
					}
					// A builder that reports cancelled is treated as cancelled even if build
					// returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the original playlist, before currentPlaylist is
							// replaced.
							AudioService.onPlaylistExpanded(original);
							if (expanded != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast so receivers read the expanded
								// playlist.
								currentPlaylist = expanded;
								i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								broadcaster.sendBroadcast(i);
							}
							if (saveImmediately) {
								// Runs after the EXPANDED broadcast; the status then moves on to
								// SAVING and then SAVED or ERROR_SAVING.
								savePlaylist(expanded, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							// leave fileName unspecified
							broadcastError(null, playlistId);
						}
					}
				} else {
					// No current playlist, so the ERROR broadcast carries neither a file name nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here even when savePlaylist then rejects its arguments and overwrites it
				// with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist original = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(original, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}
}
