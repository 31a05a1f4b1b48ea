/*
 * Background service that loads a playlist from a file, expands the current playlist with tracks
 * named by string-array resources, or saves it to a file. It handles one request at a time on the
 * IntentService worker thread. Callers send ACTION_* intents: onStartCommand catches ACTION_CANCEL
 * on the main thread, and onHandleIntent sends the other actions to loadPlaylist, the inline
 * expand branch or savePlaylist. Each step records a PlaylistStatus both in a volatile field and
 * in SharedPreferences, so other components can poll it through getStatus, and results go out as
 * local broadcasts. The static currentPlaylist is set by a load, an expansion or
 * setCurrentPlaylist; expand and save report an error while it is null.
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
 * Loads, expands, or saves a {@link Playlist}.
 */
public class Radio251113_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile; it is
	 * also the reason that broadcastError and the not-loaded broadcast report.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand on the main thread when ACTION_CANCEL arrives and checked by the
	 * worker between steps; nothing in this class resets it, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the loader of the latest load, or the writer of the latest save, so that cancel and
	 * onDestroy can mark it CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	/**
	 * Builder of the latest expansion, kept so that cancel and onDestroy can stop it; it stays set
	 * after the expansion ends.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static so it outlives service instances and is shared with other components through
	 * getCurrentPlaylist and setCurrentPlaylist; expand and save both read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Without its trailing dot, this is also the name of the SharedPreferences file that holds the
	 * status.
	 */
	private final static String ACTION_BASE = "com.velvivia.musicalexaamazik.Radio251113.PlaylistManager.";
	private final static String ACTION_BROADCAST = ACTION_BASE
			+ "broadcast.";
	private final static String EXTRA_BASE = "com.velvivia.musicalexaamazik.PlaylistManager.";

	/**
	 * Action for calling this service appropriately, to load a Playlist from a file.<br/>
	 * Required intent extras:<br/>
	 * - {@link #EXTRA_FILENAME}
	 * <p>
	 * Optional intent extras:<br/>
	 * - {@link #EXTRA_MAX_AGE_MILLISECS}
	 */
	public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	/**
	 * Action for calling this service appropriately, to expand the current Playlist.<br/>
	 * Required intent extras for creating a new Track list:<br/>
	 * - {@link #EXTRA_FILES_RES_ID} <br/>
	 * - {@link #EXTRA_TITLES_RES_ID} <br/>
	 * - {@link #EXTRA_DESCRIPTIONS_RES_ID} <br/>
	 * - {@link #EXTRA_TRACK_TYPES_RES_ID} <br/>
	 * Optional:<br/>
	 * - {@link #EXTRA_FILENAME} <br/>
	 * - {@link #EXTRA_SAVE_AFTER_EXPANDING}
	 */
	public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	/**
	 * Action for calling this service appropriately, to save the current Playlist to a file.<br/>
	 * Required intent extra: {@link #EXTRA_FILENAME}
	 */
	public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";

	/**
	 * Action for calling this service appropriately, to abort any loading, expanding, or saving.<br/>
	 * Required: launch by calling startService()
	 */
	public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	
	/**
	 * Every action and broadcast name of this service starts with this prefix, trailing dot
	 * included.
	 */
	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	/**
	 * Broadcast action for registering to receive errors.<br/>
	 * Optional broadcasted intent extras:<br/>
	 * - {@link #EXTRA_FILENAME}<br/>
	 * - {@link #EXTRA_PLAYLIST_ID}<br/>
	 * - {@link #EXTRA_STATUS}
	 */
	public static final String BROADCAST_ERROR = ACTION_BROADCAST + "ERROR";
	/**
	 * Broadcast action for registering to receive a Playlist once it's loaded.<br/>
	 * Broadcasted intent extras:<br/>
	 * - {@link #EXTRA_FILENAME}<br/>
	 * - {@link #EXTRA_PLAYLIST_ID}
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST + "PLAYLIST_LOADED";
	/**
	 * Broadcast action for registering to know a Playlist wasn't loaded.<br/>
	 * Broadcasted intent extras:<br/>
	 * - {@link #EXTRA_FILENAME}<br/>
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST + "PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast action for registering to receive a Playlist once it's expanded.<br/>
	 * Broadcasted intent extras:<br/>
	 * - {@link #EXTRA_PLAYLIST_ID}
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST
			+ "PLAYLIST_EXPANDED";
	/**
	 * Broadcast action for registering to know a Playlist may be safely refreshed to see a recently saved change.<br/>
	 * Broadcasted intent extras:<br/>
	 * - {@link #EXTRA_FILENAME}<br/>
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST
			+ "PLAYLIST_SAVED";

	// Intent Extras
	private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";

	/**
	 * Key under which setStatus stores the name of the status enum constant.
	 */
	private static final String PREF_KEY_STATUS = "STATUS";

	// These (static) are accessed by other components to gain information about this service.

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Creates an intent that loads the given playlist file regardless of its age.
	 *
	 * @param context
	 * @param filename Name of the file to load
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio251113_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Max age 0 switches off the staleness check in loadPlaylist, whereas an intent without
		// this extra is held to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Reads the status last committed by setStatus from any instance of this service and returns
	 * UNKNOWN when nothing is stored yet; the stored text must name a PlaylistStatus constant, as
	 * valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The file name is ACTION_BASE without its trailing dot, the same name setStatus writes
		// to; the two must change together.
		SharedPreferences prefs = context.getSharedPreferences(
				ACTION_BASE.substring(0, ACTION_BASE.length() - 1),
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading too, since an expansion replaces currentPlaylist.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as busy saving because an expansion saves its result when
	 * EXTRA_SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public Radio251113_PlaylistManager() {
		super("Radio251113_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every result and error of this service goes out through this manager as an in-process
		// local broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, while a running or pending load is marked
		// CANCELLED; the expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (fileTask != null) {
				if (fileTask.isRunning() || fileTask.isPending()) {
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread one intent at a time in arrival order, so a save queued after
		// a load sees the playlist that load produced.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Without this extra, a file older than DateUtils.DAY_IN_MILLIS (86,400,000 ms) is
				// rejected as stale.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				Playlist result = null;
				// A missing or empty file name fails at once with ERROR_LOADING, and the loader is
				// never created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					result = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over any result: the flag, a cancelled loader or a
					// cancelled expander left from an earlier request in this instance all turn
					// the outcome into CANCELLED_LOADING.
					if (cancelled || (fileTask != null && fileTask.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (result != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast goes out, so
							// receivers that call getCurrentPlaylist see the new playlist.
							currentPlaylist = result;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
									result.id);
							broadcastManager.sendBroadcast(loadedIntent);
						} else {
							Intent notReceivedIntent = new Intent();
							notReceivedIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notReceivedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// status holds the reason set by loadPlaylist, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							notReceivedIntent.putExtra(EXTRA_STATUS,
									status.name());
							notReceivedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notReceivedIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist resultPlaylist = null;
				// Read once, so the whole expansion works on one playlist even if
				// setCurrentPlaylist swaps it meanwhile.
				final Playlist oldPlaylist = currentPlaylist;
				String playlistId = null;
				// Retrieve additional References to resources
				final int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// "".equals(null) is false, so a missing file name together with the save flag
				// still sets saveAfterExpanding; savePlaylist then rejects the null name and
				// reports ERROR_SAVING.
				final boolean saveAfterExpanding = !("".equals(filename))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);

				// With no current playlist there is nothing to expand, and the error broadcast
				// carries no id.
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					playlistId = oldPlaylist.id;

					// A cancel that arrived before this point ends the request before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The builder starts from the old playlist's id and name, and the
							// metadata is copied below, so the expanded playlist keeps the same
							// identity.
							expander = new Playlist.PlaylistBuilder(
									oldPlaylist.id, oldPlaylist.name);
		
							if (expander != null) {
								// Resolve the file and title references into real array
								// lists.
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
		
								expander.description = oldPlaylist.description;
								expander.language = oldPlaylist.language;
								expander.author = oldPlaylist.author;
								expander.copyright = oldPlaylist.copyright;
								expander.activityClassName = oldPlaylist.activityClassName;
		
								resultPlaylist = expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// Checked after building, since cancel() from the main thread can reach the
					// expander while addTracks runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (resultPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the previous playlist, and is told before
							// currentPlaylist switches to the new one.
							AudioService.onPlaylistExpanded(oldPlaylist);
							if (resultPlaylist != null) {
								Intent playlistExpandedIntent = new Intent();
								playlistExpandedIntent
										.setAction(BROADCAST_PLAYLIST_EXPANDED);
								playlistExpandedIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// As with loading, the static field is updated before the
								// broadcast.
								currentPlaylist = resultPlaylist;
								playlistExpandedIntent.putExtra(
										EXTRA_PLAYLIST_ID,
										resultPlaylist.id);
								broadcastManager
										.sendBroadcast(playlistExpandedIntent);
							}
							// The save follows the expanded broadcast, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(resultPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Marked before validation; a null playlist or an empty name then turns it into
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	/**
	 * Stops the service, aborting any current actions, when a cancel action arrives.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect even while
		// the worker is busy with an earlier intent.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileTask != null) {
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on here and so reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Updates the field and commits synchronously, so a getStatus call elsewhere right afterwards
	 * sees the new value; broadcastError reads the field, so the status must be set before
	 * broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(ACTION_BASE
				.substring(0, ACTION_BASE.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns a playlist only when the file was read, the loader is neither cancelled nor failed,
	 * and the file is fresh enough. Otherwise it returns null with status STALE, NOT_FOUND or
	 * ERROR_LOADING, or with LOADING unchanged when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long expectedMilliSecsSinceSave) {
		Playlist result = null;
		fileTask = new Playlist.PlaylistLoader();

		if (fileTask != null) {
			try {
				// Taken before reading, so the time a slow read takes does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				fileTask.readFile(this, filename);
				if (!fileTask.isCancelled() && !fileTask.isFailed()) {
					long difference = now - fileTask.saveTimeMillis;
					// Example with a one-day limit of 86,400,000 ms: a file saved 25 hours ago
					// gives a difference of 90,000,000 and is STALE. A save time later than now
					// gives a negative difference and is STALE too. A limit of 0 accepts any age.
					if (expectedMilliSecsSinceSave > 0
							&& (difference < 0 || difference > expectedMilliSecsSinceSave)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = fileTask.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the load here, before onHandleIntent sets
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (fileTask.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Fails with ERROR_SAVING and an error broadcast for a null playlist, a null or empty name, or
	 * an IOException from writeFile; on success it sets SAVED and broadcasts
	 * BROADCAST_PLAYLIST_SAVED with the file name.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (playlist == null) {
			error = true;
		} else {
			if (filename == null || "".equals(filename)) {
				error = true;
			}
		}

		if (!error) {
			setStatus(PlaylistStatus.SAVING);
			// The writer replaces fileTask, and onDestroy skips fileTask while the status is
			// SAVING, so this write is left running.
			fileTask = new Playlist.PlaylistLoader(playlist);

			if (fileTask != null) {
				try {
					fileTask.writeFile(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sends the current status field as the reason, so callers set the status first; the file name
	 * and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS,
				status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}
