/*
 * Shows a radio playlist in a scrolling list and drives playback through a bound AudioService,
 * while a bound AudioCacheService tracks downloaded and cached copies of each track. onCreate
 * either builds the playlist straight from resource arrays or asks Radio251113_PlaylistManager to
 * load or expand it. The manager replies through local broadcasts, and PlaylistManagerReceiver
 * then installs the playlist, reconciles it with the service's playlist and refreshes the adapter.
 * onStart binds both services and registers the receivers, and onStop undoes all of it in turn.
 * Row taps, control buttons, the options menu and the per-row context menu send action intents to
 * the services. A track-info dialog is filled by background metadata tasks through the legacy
 * showDialog and onPrepareDialog callbacks.
 */
package com.velvivia.musicalexaamazik;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio251113 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean firstRun = true;
	/**
	 * One checker is shared by every instance of this activity; isParentReachable asks it with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

	/**
	 * These codes serve as context-menu group ids, and the track index travels as the menu item
	 * id. The first three codes are also passed as permission request codes, so
	 * onRequestPermissionsResult can tell which sound type was asked for.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD = 11;
	private static final int CONTEXT_MENU_QUEUE = 12;
	private static final int CONTEXT_MENU_SAVE = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_RESUME = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESET = 18;
	private static final int CONTEXT_MENU_DELETE_FILE = 19;

	/**
	 * Ids for the legacy managed dialogs. Showing DIALOG_PROGRESS starts a metadata fetch in
	 * onPrepareDialog, and the fetch's result then shows DIALOG_TRACK.
	 */
	static final int DIALOG_TRACK = 2;
	static final int DIALOG_PROGRESS = 3;
	/**
	 * Request code for the system write-settings screen, handled in onActivityResult. Its value
	 * differs from the context-menu codes that reach onRequestPermissionsResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Single file name given to the playlist manager for LOAD, SAVE and EXPAND, and to the reload
	 * intent built for downloads.
	 */
	private static final String PLAYLIST_FILENAME = "Radio251113_playlist.json";
	/**
	 * Cache state file that the cache service merges in and deletes as soon as it connects.
	 */
	private static final String CACHE_STATE_FILENAME = "Radio251113_cache.dat";

	/**
	 * The activity's working playlist. It is null until it is built in onCreate or delivered by a
	 * manager broadcast. When the service already holds the same playlist, onServiceConnected
	 * replaces this with the service's instance so both share one object.
	 */
	private Playlist playlist;
	/**
	 * -1 means not yet resolved; onCreate fills it with the default title id, which the share
	 * fallback text uses.
	 */
	int appTitleId = -1;
	/**
	 * Together with permissionTrackIndex, this holds one pending "set as sound" request across the
	 * write-settings screen and the storage-permission dialog. -1 in both fields means nothing is
	 * pending, and each outcome resets them.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	/**
	 * Colours applied by applyThemeColor to the control icons and to the title and time text.
	 */
	private int toolbarColor, themeColor = -0x20000001, themeAccentColor = -0x20000001;

	/**
	 * Each flag adds its entry in onCreateItemContextMenu and is checked again in
	 * onContextItemSelected, so a disabled action cannot run even if a menu item with that group
	 * arrives.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
	 */
	private boolean shareMenuVisible = true;

	private AudioCacheService audioCacheService;
	/**
	 * Set in cacheConnection; onStart binds the cache service only while this is false, and onStop
	 * unbinds only while it is true.
	 */
	private boolean cacheServiceBound;
	private AudioCacheListener audioCacheListener;
	/**
	 * serviceBound becomes true once onServiceConnected runs. serviceBinding is true from the
	 * bindService call until onStop, so onStart does not bind a second time while a connection is
	 * still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	/**
	 * Each receiver field is non-null exactly while that receiver is registered with
	 * localBroadcastManager; onStart registers and onStop unregisters and nulls it.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;

	protected RecyclerView recyclerView;

	/**
	 * The running cache reconciliation started when the cache service connects; onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Last text passed to setTrackTitle. It is saved in instance state and compared against the
	 * no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;
	/**
	 * Cached lookup of the title view. playTrack and onStop set it to null, and updatePlaybackUi
	 * treats null as the signal to reload the title from the service.
	 */
	private TextView trackTitleView;

	/**
	 * Updates the control bar from playback broadcasts sent by AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String messageText;

			// Broadcasts are ignored while the service holds a different playlist, so another
			// screen's playback cannot change this screen's controls.
			if (!isPlaylistPlaying())
				return;

			if ("com.velvivia.musicalexaamazik.broadcast.STATE_CHANGED".equals(action)) {
				// Enum.valueOf throws if the STATE extra is missing or names an unknown state.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.velvivia.musicalexaamazik.extra.STATE"));

				switch (playbackState) {

					// A new track is starting: show its title, switch to the pause button, stop
					// any blinking, and reset the bar and clock to zero.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updateControlVisibility(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// The clock blinks while paused. Play and stop stop the blinker and force the
					// clock visible again, because a tick may have left it hidden.
					case Paused:
						updateControlVisibility(false);
						if (blinker != null)
							blinker.start();
						break;

					case Playing:
						updatePlaybackUi();
						updateControlVisibility(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Stopped:
						// onStop sets seekBar to null, so it is looked up again here before being
						// reset.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updateControlVisibility(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop unless it already reads no_track, so that
						// placeholder stays visible.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					default:
						break;
				}

				// Update the adapter so the playing track will update with the proper indicator.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

			} else if ("com.velvivia.musicalexaamazik.broadcast.POSITION_CHANGED".equals(action)) {
				// Both branches format the same SEEK_POSITION value; only the first also moves the
				// seek bar. A missing extra counts as position 0.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.velvivia.musicalexaamazik.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.velvivia.musicalexaamazik.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.velvivia.musicalexaamazik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				messageText = intent.getStringExtra("com.velvivia.musicalexaamazik.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. When the service is stopped and the
				// title is not already the placeholder, non-empty text is blanked instead, so a
				// stopped player does not show a stale track.
				if (messageText == null || messageText.length() == 0) {
					messageText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					messageText = "";
				setTrackTitle(messageText);

			} else if ("com.velvivia.musicalexaamazik.broadcast.TRACK_CHANGED".equals(action)) {

			}
			else if ("com.velvivia.musicalexaamazik.broadcast.ERROR".equals(action)) {
				// A null error message leaves the current title in place.
				messageText = intent.getStringExtra("com.velvivia.musicalexaamazik.extra.ERROR_MESSAGE");
				if (messageText != null) {
					setTrackTitle(messageText);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.velvivia.musicalexaamazik.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.velvivia.musicalexaamazik.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies playlist manager results: a loaded or expanded playlist replaces the current one, a
	 * missing saved file starts an expansion, and errors end the refresh spinner where needed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Playlist.RepeatMode repeatMode = null;
			Playlist.ShuffleMode shuffleMode = null;
			boolean loaded = false;

			if ("com.velvivia.musicalexaamazik.Radio251113.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so the comparison is against the old
				// playlist. It is true when the service has no playlist or holds this one, and in
				// that case the service is handed the new object below.
				loaded = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Each delivered playlist starts with repeat OFF. The shuffle mode comes from
				// getPlaylistMode, which prefers the saved preference.
				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getPlaylistMode();

				// The manager hands its result through a static slot. If the slot is empty, the
				// current playlist and adapter stay unchanged.
				Playlist loadedPlaylist = Radio251113_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Reconciling with the service first copies the service's current track and
					// state into the new playlist, so the adapter draws the right playing row.
					syncServicePlaylist(playlist);
					refreshAdapter();

					// A freshly loaded playlist is written back through the manager straight away.
					savePlaylist();

					if (loaded) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Resumes the clock and blinking if the service is already mid-track on this
					// playlist.
					updatePlaybackUi();

					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null)
								blinker.start();
						}
					}
				}
			} else if ("com.velvivia.musicalexaamazik.Radio251113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist was delivered, so the playlist is rebuilt from the resource
				// arrays through an expansion, which also shows the refresh spinner.
				startPlaylistExpand();
			} else if ("com.velvivia.musicalexaamazik.Radio251113.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED, but without the extra save, because the expand
				// request already asked the manager to save afterwards. The spinner stops even if
				// the slot is empty.
				loaded = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getPlaylistMode();

				Playlist expandedPlaylist = Radio251113_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();

					if (loaded) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshProgress();
			} else if ("com.velvivia.musicalexaamazik.Radio251113.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.velvivia.musicalexaamazik.Radio251113.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra names a PlaylistStatus constant. Only an expansion error needs
				// action here, because that is the case where a spinner is running.
				String statusName = intent.getStringExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service or no new playlist there is nothing to hand over.
		if (audioService == null || newPlaylist == null)
			return;
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			// Comparison is prepared here, before isEqualTo is used.
			Playlist.prepareComparison();
			// Index recovery runs only when the service's playlist differs from the activity's
			// current one. If the service plays an unrelated playlist, the method returns and
			// leaves the service on it.
			if (!servicePlaylist.isEqualTo(playlist)) {
				if (!servicePlaylist.isSamePlaylist(newPlaylist))
					return;
				// Start from the service playlist's current index, but only while that entry is
				// the item the service is actually playing. Otherwise look the playing item up in
				// the new list, first by item and then by uri. Example: the service plays a track
				// at index 4, and in the new list it sits at index 2, so the new list's current
				// index becomes 2.
				int playlistTrackIndex = servicePlaylist.getCurrentIndex();
				if (playlistTrackIndex == -1
						|| !AudioItem.isSameTrack(servicePlaylist.getItem(playlistTrackIndex), audioService.getCurrentItem())) {
					AudioItem serviceAudio = audioService.getCurrentItem();
					if (serviceAudio != null) {
						playlistTrackIndex = newPlaylist.indexOfItem(serviceAudio);
						if (playlistTrackIndex == -1)
							playlistTrackIndex = newPlaylist.indexOfUri(serviceAudio.uri);
					} else
						playlistTrackIndex = -1;
				}
				// When the track cannot be found (-1), the new playlist keeps its own current
				// index.
				if (newPlaylist.isValidIndex(playlistTrackIndex))
					newPlaylist.setCurrentIndex(playlistTrackIndex);
			}
			// Copying the service's playback state lets the adapter mark the current row as
			// playing or paused.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// serviceRef.get() may yield null; each later step checks audioService before using
			// it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlaylistPlaying()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinker != null)
						blinker.start();
				}
			}

			// Adoption rules: a service with no tracks takes this playlist. A service already on
			// the same playlist keeps it, and the activity and adapter switch to the service's
			// object so both see the same current index. A service on another playlist is left
			// alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}

				// A track index from the launching intent wins over autoPlayFirst. Both are
				// cleared here so a later reconnect does not start playback again.
				int playTrackIndex = -1;
				if (autoPlayTrack >= 0) {
					playTrackIndex = autoPlayTrack;
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrackIndex = 0;
					autoPlayFirst = false;
				}
				if (playTrackIndex >= 0)
					playTrack(playTrackIndex);
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The cache service is pointed at its working file and absorbs the saved state file
			// before the sync task reads any entries.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete(CACHE_STATE_FILENAME);
			if (playlist != null) {
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Radio251113.this;
				cacheSyncTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			audioCacheListener = null;
		}
	};

	/**
	 * Runs in the background to match cache entries against files on disk and against the
	 * service's playback state. It returns a Boolean that says whether any entry changed, so
	 * onPostExecute knows whether to redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Assigned before execute and read from the background thread for the whole run.
		 */
		Radio251113 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean madeChanges = false;
			if (playlist != null && activity.audioCacheService != null) {
				// Both network flags are read once per run and applied to every track.
				boolean cacheAllowed = NetworkUtils.isCachingAllowed();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					// Playback states are written only when the service holds this same playlist.
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// AudioItem.empty() is used when the service plays another playlist, so
					// isSameTrack() marks no track as current.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();
					// The loop checks for cancellation each time round, so onStop can end a long
					// pass early.
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String uri = item.uri;
						boolean isCurrentTrack = item.isSameTrack(currentItem);

						// Uris the cache does not track are skipped for the file checks.
						if (activity.audioCacheService.isTracked(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// A saved entry whose file is missing is unmarked. When caching is not
							// allowed, exists is forced false, so every saved entry is unmarked.
							if (cacheItem.saved) {
								boolean exists = !cacheAllowed || activity.audioCacheService == null
										|| cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ? false :
										new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
								if (!exists) {
									activity.audioCacheService.setItemSaved(uri, false);
									madeChanges = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean exists = !cacheAllowed || activity.audioCacheService == null
										|| cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ? false :
										new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
								if (exists) {
									activity.audioCacheService.setItemSaved(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								madeChanges = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;

							// When the item is not QUEUED, or downloads are not allowed, a
							// leftover PLAYING or STREAMING mark on a track that is not the
							// service's current one is reset to STOPPED. Otherwise a queued,
							// downloadable, non-live item is queued again.
							if (!downloadAllowed || cacheState != CacheItem.CacheState.QUEUED) {
								if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentTrack)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									madeChanges = true;
								}
							} else {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.queueDownload(item.uri);
								}
							}
						}

						// The current track's state is written from the live service, whether or
						// not the cache was tracking it before: STREAMING or PLAYING while
						// playing, PAUSED while paused.
						if (isCurrentPlaylist && isCurrentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									madeChanges = true;
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									madeChanges = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								madeChanges = true;
							}
						}
					}

				} else {
					// Without a bound audio service, only the file checks run and no playback
					// states are touched.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String uri = item.uri;

						if (activity.audioCacheService.isTracked(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.saved) {
								boolean exists = !cacheAllowed || activity.audioCacheService == null
										|| cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ? false :
										new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
								if (!exists) {
									activity.audioCacheService.setItemSaved(uri, false);
									madeChanges = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean exists = !cacheAllowed || activity.audioCacheService == null
										|| cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ? false :
										new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
								if (exists) {
									activity.audioCacheService.setItemSaved(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								madeChanges = true;
							}
						}
					}

				}
			} else if (activity.playlist != null) {
			}

			return madeChanges;
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground's boolean arrives here autoboxed.
			final Boolean madeChanges = (Boolean)result;
			if (isCancelled())
				return;
			// A single change redraws the whole list, because the task does not record which rows
			// changed.
			if (madeChanges) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Inflated when DIALOG_TRACK is created and filled each time it is prepared.
	 */
	private View trackInfoView;
	/**
	 * Content of the track-info dialog. It is filled by showTrackInfo or by the tag listener and
	 * kept in instance state, so the dialog can be rebuilt with the same text and scroll offset
	 * after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

	/**
	 * The track whose info is being fetched. It is kept in instance state, and a non-null value at
	 * onCreate makes the playlist load use a zero max age.
	 */
	AudioItem pendingTrack;
	/**
	 * Cancelled when the progress dialog is cancelled or the activity is destroyed.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Uri of the last live stream whose status lookup returned no info. isNewUri uses it to skip
	 * another lookup for that stream, and it is kept in instance state.
	 */
	volatile String lastFailedUri;

	/**
	 * True when the resource track list needs the manager to expand it. It decides how onCreate
	 * builds the playlist, whether onStop saves, and whether onRestart refreshes.
	 */
	private boolean playlistExpandable;
	/**
	 * autoPlayTrack comes from the launching intent, with -1 meaning none. refreshProgressPending
	 * records a spinner request made before the refresh menu item existed. needRefreshAction keeps
	 * the refresh item in the menu.
	 */
	private boolean autoPlayFirst;
	private int autoPlayTrack = -1;
	private boolean retainingInstance, refreshProgressPending, needRefreshAction;
	private MenuItem refreshMenuItem;
	protected LinearLayoutManager layoutManager;
	/**
	 * Looked up on demand by id, so code that runs before or after onCreate can still find the
	 * buttons.
	 */
	private ImageButton playButton, pauseButton, stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * True while the track-info dialog should show its content; its buttons and cancel clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
	 * it.
	 */
	private Toast toast = null;

	/**
	 * Each tick flips the clock between visible and invisible, which gives the blinking clock
	 * while paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
				timeBlinkState = !timeBlinkState;
			}
		}
	});
	private boolean timeBlinkState = false;
	/**
	 * Created with the activity, so its posts run on the main thread. Metadata callbacks use it to
	 * update dialogs from there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service's position and reposts itself one second later for as long as the service
	 * reports playing. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null)
				return;
			if (seekBar != null) {
				int seekPosition = audioService.getSeekPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				} else {
					// The bar takes the -1 position here as well, while the clock shows 0:00.
					seekBar.setProgress(seekPosition);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			} else {
				int seekPosition = audioService.getSeekPosition();
				if (seekPosition != -1)
					setCurrentTime(TimeFormatter.format(seekPosition));
				else
					setCurrentTime("0:00");
				// Without a seek bar, the clock view carries the repeating post.
				if (audioService.isPlaying())
					currentTimeView.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Builds share text such as "Song (Album, Artist, 1999)" from the fields that are not empty,
	 * then appends a space and the uri for remote items. An item without a title is described by
	 * its uri alone. A null item gives an empty description. A description that is not empty is
	 * wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String t;
		String description = "";
		if (item != null) {
			t = item.title;
			if (t != null && t.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					t += " (";
					if (hasAlbum) {
						t += album;
						if (hasArtist)
							t += ", " + artist;
						if (hasYear)
							t += ", " + year;
					} else if (hasArtist) {
						t += artist;
						if (hasYear)
							t += ", " + year;
					} else if (hasYear) {
						t += year;
					}
					t += ")";
				}

				// The title is non-empty in this branch, so a space always separates it from the
				// appended uri.
				if (item.hasShareableUri()) {
					if (t.length() > 0)
						t += " ";
					t += item.uri;
				}
				description = t;

			} else {
				// With no title, the uri alone describes the item, and hasShareableUri is not
				// consulted.
				t = item.uri;
				if (t != null && t.length() > 0)
					description = item.uri;
			}
		}
		// Example: "Song (Album, 1999)" becomes the listening_to text with that description in it.
		return description.length() > 0 ? getString(R.string.listening_to, description) : description;
	}

	/**
	 * Second step for setting a track as a sound: obtain external storage write access and then
	 * start the ring tone service. The request code and track are stored first, so whichever
	 * callback ends the flow knows what to apply.
	 */
	private void applySoundWithPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When Android says a rationale should be shown, the user confirms first. Confirming
			// re-requests with the stored code; declining or cancelling clears the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case (DialogInterface.BUTTON_POSITIVE):
										ActivityCompat.requestPermissions(Radio251113.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									case (DialogInterface.BUTTON_NEGATIVE):
									default:
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						});
			} else {
				// The outcome arrives in onRequestPermissionsResult, keyed by this request code.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}

		} else {
			// Permission is already held, so the sound is set at once. Codes other than the three
			// sound codes do nothing.
			switch (requestCode) {
				case CONTEXT_MENU_RINGTONE:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_NOTIFICATION_SOUND:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_ALARM_SOUND:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}
	/**
	 * Asks the manager to load the saved playlist file, passing a maximum age for the manager to
	 * apply. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {

		Intent serviceIntent = new Intent("com.velvivia.musicalexaamazik.Radio251113.PlaylistManager.action.LOAD", null,
				this, Radio251113_PlaylistManager.class);

		serviceIntent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

		startService(serviceIntent);

	}
	/**
	 * Turns a live stream's status lookup into dialog text and shows DIALOG_TRACK. The work is
	 * posted to the main handler, so the listener may call this from a background thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		trackInfoTask = null;
		pendingTrack = null;
		if (handler == null)
			return;
		handler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(DIALOG_PROGRESS);
				String shoutcast;
				// The comparison is by identity with the shared empty instance. A missing lookup
				// leaves only the item's title, with no status block.
				if (info == null || info == TrackInfo.empty()) {
					trackInfoTitle = item.title;
					shoutcast = "";
				} else {
					String newline = System.getProperty("line.separator");

					// The song title is placed after a blank line. Example: title "Station" and
					// song "Tune" give "Station", an empty line, then "Tune".
					if (info.getSongTitle().length() > 0)
						trackInfoTitle = item.title + newline + newline + info.getSongTitle();
					else
						trackInfoTitle = item.title;

					// Any non-zero serverStatus reads as online; the following lines add listener
					// counts and bitrate.
					shoutcast = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
					shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
					shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
					shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
					shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
				}
				trackInfoShoutcast = shoutcast;
				// Artist, album and year are blank for streams, so the dialog hides those
				// sections.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				showDialog(DIALOG_TRACK);
			}
		});
	}
	/**
	 * Applies a repeat mode to the service and the playlist and stores it under REPEAT_MODE. A
	 * null or empty message shows no toast, which is how the options menu calls it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences settings = getActivityPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	/**
	 * Applies a shuffle mode to this playlist and to the service's playlist, which may be a
	 * separate object. It is stored under PLAYLIST_MODE, which getPlaylistMode reads back before
	 * anything else.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastMessage) {
		if (playlist != null)
			playlist.shuffleMode = shuffle;

		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffle;

		SharedPreferences settings = getActivityPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	/**
	 * One click listener serves both buttons and tells them apart by the which argument. A
	 * separate listener handles back or outside-tap cancel.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener,
										 DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}
	private void updateControlVisibility(boolean playing) {
		// The pause button shows only when playback is running and the service holds this
		// playlist; otherwise the play button shows. Exactly one of the two is visible once both
		// are found.
		boolean servicePlaying = playing && isPlaylistPlaying();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (servicePlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (servicePlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isNewUri(String url) {
	    // A null uri counts as not new, so no lookup starts for it.
	    return url != null && !url.equals(lastFailedUri);
	}
	/**
	 * First step for setting a sound on devices where the app may not modify system settings. It
	 * stores the pending request and explains why, and confirming opens the system screen for this
	 * package. onActivityResult then continues to the storage permission.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		showPermissionRationale(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case (DialogInterface.BUTTON_POSITIVE):
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + "com.velvivia.musicalexaamazik"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case (DialogInterface.BUTTON_NEGATIVE):
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The Toast is created once with empty text and then only has its text replaced.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	/**
	 * Before Android M there is no per-app write-settings grant, so this is always true there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
	/**
	 * A colour of -1 means take the primary text colour of the toolbar theme. If that attribute is
	 * missing, the previous themeColor stays. The accent colour is derived from the same theme,
	 * with themeColor as its fallback.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		} else
			themeColor = color;
		themeAccentColor = themeColor;
		int themeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.createThemedContext(this, themeResId), themeColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(themeColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(themeColor);
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}
	/**
	 * Checks run in order, and each failure shows a toast and stops: external storage must be
	 * mounted, a playlist must exist, the index must be valid, and the track must not be a live
	 * stream. A ring tone also needs a phone-capable device. The result comes back on
	 * SetRingtoneReceiver.
	 */
	private void startSetRingtone(int trackIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist.isValidIndex(trackIndex))
			item = playlist.getItem(trackIndex);
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream())
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		else {
			// Ring tones are refused on devices without phone radio; notification and alarm sounds
			// are not affected.
			if (!isCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			else {
				Intent serviceIntent = new Intent(this, SetRingtoneService.class);
				serviceIntent.putExtra("com.velvivia.musicalexaamazik.SetRingtoneService.AUDIO_ITEM", item);
				serviceIntent.putExtra("com.velvivia.musicalexaamazik.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
				serviceIntent.putExtra("com.velvivia.musicalexaamazik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(serviceIntent);
			}
		}
	}
	/**
	 * The clock view is looked up on first use and after it has been dropped.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	/**
	 * Starts a track on the service. The playlist's current index moves even when playback cannot
	 * start, for example when the adapter has no item or the service is not bound yet.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item == null)
			return;		// Leave the current title alone.

		if (audioService == null) {
			return;
		}

		// The service gets this playlist before the PLAY intent, so TRACK_INDEX refers to the same
		// list.
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoResume(false);
		Intent intent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());

		intent.putExtra("com.velvivia.musicalexaamazik.extra.TRACK_INDEX", trackIndex);
		startService(intent);

		// Dropping the cached title view makes updatePlaybackUi set the new track's title from the
		// service.
		trackTitleView = null;
		// If not yet bound, binding makes onServiceConnected refresh the UI; otherwise the refresh
		// happens now.
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlaybackUi();
		}
	}
	/**
	 * statusText is updated even when the view cannot be found, so the title survives into saved
	 * state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}
	/**
	 * Only the three RingtoneManager types are accepted; anything else throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resourceId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resourceId);
	}
	/**
	 * Returns "radio_event"; every call in this class ignores the result.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	/**
	 * Rebuilds the playlist from the resource arrays through the manager. A shell playlist with
	 * the id, modes and this activity's class goes into the manager's static slot before the
	 * service starts. The request asks for a save afterwards, and the refresh spinner runs until
	 * PLAYLIST_EXPANDED or an expansion error.
	 */
	private void startPlaylistExpand() {
		Intent intent = new Intent("com.velvivia.musicalexaamazik.Radio251113.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio251113_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Radio251113/radio_playlist_900634_666270_251113";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = getClass().getName();
		Radio251113_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILES_RES_ID", R.array.Radio251113_track_files);
		intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio251113_track_titles);
		intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio251113_track_descriptions);
		intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio251113_track_types);
		intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshProgress();
	}

	/**
	 * Attaches the playlist to the list. It creates the adapter the first time and swaps the
	 * playlist in later, then scrolls back to the row saved by savePlaybackState.
	 */
	private void refreshAdapter() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio251113));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Pending auto-play is honoured only when the service is stopped, or paused on a different
		// playlist. It never interrupts playback that is running. If the playlist or service is
		// missing, the flags wait for onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// Example: with autoPlayTrack 3 and a stopped service, track 3 plays and
				// autoPlayTrack drops back to -1.
				boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(autoPlayTrack);
				} else if (audioService.isPaused() && !serviceHasPlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst) {
				boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(0);
				} else if (audioService.isPaused() && !serviceHasPlaylist) {
					playTrack(0);
				}
			} else {
				// Nothing is pending, so there is no flag to clear.
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * A fixed preference file name rather than getPreferences, which getPlaylistMode,
	 * setRepeatMode and setShuffleMode all use.
	 */
	private SharedPreferences getActivityPreferences() {
		return getSharedPreferences("com.velvivia.musicalexaamazik.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Resolution order: the saved preference, then the playlist's mode, then the service's mode,
	 * then SEQUENTIAL. A stored name that matches no constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String savedMode = getActivityPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	/**
	 * Stores the first fully visible row in this activity's own preferences; -1 (NO_POSITION) is
	 * stored as 0. The playlist's playback state and current index are stored alongside it.
	 */
	private void savePlaybackState() {
	    if (layoutManager == null)
	        return;
	    int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisibleItem == RecyclerView.NO_POSITION)
			firstVisibleItem = 0;
	    SharedPreferences settings = getPreferences(MODE_PRIVATE);
	    if (settings == null)
	        return;
	    SharedPreferences.Editor editor = settings.edit();
	    if (editor == null)
	        return;
	    editor.putInt("listIndex", firstVisibleItem);
		if (playlist != null) {
			editor.putString("playerState", playlist.playbackState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}
	    editor.commit();
	}

	/**
	 * This means "the service holds this playlist", not "audio is playing": it stays true while
	 * paused or stopped.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isCellular() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone-capable device.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshProgress() {
		// Before the options menu exists there is no item to show the spinner in, so the request
		// is recorded and onCreateOptionsMenu replays it.
		boolean setProgressPending = refreshMenuItem == null;
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
		refreshProgressPending = setProgressPending;
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		refreshProgressPending = false;
	}

	/**
	 * Brings the title, clock, poller and play or pause button in line with the service, but only
	 * when the service holds this playlist.
	 */
	private void updatePlaybackUi() {
		if (audioService == null || !isPlaylistPlaying())
			return;

		if (audioService.isTrackLoaded()) {
			// Loads the title from the service only when no title view is cached, which is the
			// state after playTrack or onStop.
			if (trackTitleView == null)
				setTrackTitle(audioService.getNowPlayingText());

			int seekPosition = audioService.getSeekPosition();
			setCurrentTime(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

			if (audioService.isPlaying() && currentTimeView != null) {
				// Removing any earlier post first keeps a single one-second poll chain running.
				currentTimeView.removeCallbacks(progressUpdater);
				currentTimeView.postDelayed(progressUpdater, 1000L);
			}
		} else
			setCurrentTime("0:00");

		updateControlVisibility(audioService.isPlaying());
	}
	/**
	 * The playlist goes into the manager's static slot before the SAVE request starts, so the
	 * manager writes this object.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.velvivia.musicalexaamazik.Radio251113.PlaylistManager.action.SAVE", null,
				this, Radio251113_PlaylistManager.class);
		saveIntent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio251113_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(saveIntent);
	}
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	@Override
	public final void onItemClick(int index) {

		// Negative indexes mean no valid row and are ignored.
		if (index < 0)
			return;

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();

	}

	/**
	 * Each entry's group is its action code and its item id is the track index;
	 * onContextItemSelected reads both back.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {

		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
		} else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ring tone entry also requires a phone-capable device, matching the check in
		// startSetRingtone.
		if (ringtoneAllowed && isCellular())
			menu.add(CONTEXT_MENU_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
		if (notificationAllowed)
			menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			menu.add(CONTEXT_MENU_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed)
			menu.add(CONTEXT_MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio251113_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	/**
	 * After the write-settings screen, a grant continues to the storage-permission step for the
	 * stored request, and a refusal clears it. super runs for every request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && permissionTrackIndex != -1)
						applySoundWithPermission(permissionRequestCode, permissionTrackIndex);
				} else {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Dispatches the control bar buttons by view id.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService == null)
				return;

			// Play hands the service this playlist and starts at its current index, or at 0 when
			// there is no playlist.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
			intent.putExtra("com.velvivia.musicalexaamazik.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYER_TYPE", 3);
			startService(intent);

			getEventName();
			getActivityTitleForAnalytics();

		} else if (id == R.id.pause) {
			if (audioService == null)
				return;
			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);

		}
		else if (id == R.id.stop) {
			if (audioService == null)
				return;
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);

		}
		else if (id == R.id.prev) {

			// With the service on this playlist, the service moves to the previous track.
			// Otherwise only the list's current index moves and the rows redraw, and no playback
			// starts.
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.next) {

			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {

				if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.indicator_shuffle) {
			// The toggle reads the effective mode through getPlaylistMode, so a stored preference
			// decides the direction.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

		} else if (id == R.id.indicator_repeat) {

			String message;
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the
			// cycle starts from OFF.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			Playlist.RepeatMode nextRepeat;

			switch (repeatMode) {
				case OFF:
					nextRepeat = Playlist.RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					setRepeatMode(nextRepeat, message);
					break;
				case ONE_TRACK:
					nextRepeat = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(nextRepeat, message);
					break;
				case ALL_TRACKS:
					nextRepeat = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					setRepeatMode(nextRepeat, message);
					break;
				default:
					break;
			}
		}
	}
	/**
	 * The item id carries the track index; -1 means the item did not come from
	 * onCreateItemContextMenu and goes to super. Each handled group returns true even when its
	 * checks lead to no action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex;
		Intent controlIntent;

		trackIndex = item.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId()) {

			case CONTEXT_MENU_RINGTONE:
				if (!ringtoneAllowed)
					break;
				// The sound flow is ordered: write-settings access first, then storage permission,
				// then the ring tone service.
				if (canWriteSettings()) {
					applySoundWithPermission(CONTEXT_MENU_RINGTONE, trackIndex);
				} else {
					requestWriteSettings(CONTEXT_MENU_RINGTONE, trackIndex);
				}
				break;

			case CONTEXT_MENU_NOTIFICATION_SOUND:
				if (!notificationAllowed)
					break;
				if (canWriteSettings()) {
					applySoundWithPermission(CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex);
				} else {
					requestWriteSettings(CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex);
				}
				break;

			case CONTEXT_MENU_ALARM_SOUND:
				if (!alarmAllowed)
					break;
				if (canWriteSettings()) {
					applySoundWithPermission(CONTEXT_MENU_ALARM_SOUND, trackIndex);
				} else {
					requestWriteSettings(CONTEXT_MENU_ALARM_SOUND, trackIndex);
				}
				break;

			case CONTEXT_MENU_SHARE:
				if (!shareAllowed)
					break;
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null) {
						String message = describeItem(audioItem);
						// An empty description falls back to the app title inside the listening_to
						// text.
						if (message.length() == 0) {
							message = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleId));
						}
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, message);
						startActivity(intent);
					} else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;

			case CONTEXT_MENU_TRACK_INFO:
				if (this.playlist != null) {
					AudioItem info = this.playlist.getItem(trackIndex);
					if (info != null) {
						// Storing pendingTrack before showDialog matters, because onPrepareDialog
						// reads it to start the fetch.
						this.pendingTrack = info;
						this.showDialog(DIALOG_PROGRESS);
					}
				}
				break;

			case CONTEXT_MENU_DOWNLOAD: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// The PendingIntent wraps a PLAY request for this track, with playlist id,
						// manager prefix, title and a second PendingIntent that reloads the
						// playlist file. It goes to the cache service directly when bound, or
						// inside a DOWNLOAD intent with AUTOPLAY true. Each PendingIntent takes
						// its own code from RequestCodes.next().
						int requestCode = RequestCodes.next();
						Playlist playlist = this.playlist;
						String title = audioItem.title;
						Intent serviceIntent = new Intent("com.velvivia.musicalexaamazik.audio.action.PLAY", null, this, AudioService.class);
						serviceIntent.putExtra("com.velvivia.musicalexaamazik.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYER_TYPE", 3);
						if (playlist != null)
							serviceIntent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYLIST_ID", playlist.id);
						serviceIntent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYLIST_MANAGER_PREFIX", Radio251113_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							serviceIntent.putExtra("com.velvivia.musicalexaamazik.extra.TITLE", title);
						Intent loadIntent = Radio251113_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						serviceIntent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
								RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
						if (pendingIntent != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.velvivia.musicalexaamazik.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.velvivia.musicalexaamazik.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.velvivia.musicalexaamazik.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.velvivia.musicalexaamazik.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}

			case CONTEXT_MENU_SAVE:
				// Needs both a playlist and a bound cache service; it calls cancelDownload for the
				// track's uri.
				if (this.playlist != null && this.audioCacheService != null) {
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null) {
						this.audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case CONTEXT_MENU_QUEUE:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					// Live streams and non-downloadable items are not queued. An unbound cache
					// service receives a DOWNLOAD intent with AUTOPLAY false instead.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.queueDownload(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.velvivia.musicalexaamazik.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.velvivia.musicalexaamazik.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.velvivia.musicalexaamazik.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;

			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_RESUME:
				playTrack(trackIndex);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case CONTEXT_MENU_DELETE_FILE:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCached(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.velvivia.musicalexaamazik.AudioCache.action.DELETE", null,
									this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.velvivia.musicalexaamazik.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;

			case CONTEXT_MENU_PAUSE:
				// Pause and stop act only on the service's current track of this same playlist;
				// other rows are ignored.
				if (this.audioService != null && this.playlist != null && playlist.isSamePlaylist(this.audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(trackIndex)) {
						this.audioService.playerType = 3;
						this.audioService.setAutoResume(false);
						controlIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						startService(controlIntent);
					}
				}
				break;

			case CONTEXT_MENU_STOP:
				if (this.audioService != null && this.playlist != null && playlist.isSamePlaylist(this.audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(trackIndex)) {
						this.audioService.playerType = 3;
						this.audioService.setAutoResume(false);
						controlIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						startService(controlIntent);
					}
				}
				break;

			case CONTEXT_MENU_RESET: {
				if (this.audioService != null && this.playlist != null) {
					boolean requestUpdates = false;
					// For the playing track, the service restarts it and its cache progress is
					// zeroed. For any other row, only the cache progress is zeroed, and only when
					// the cache service is bound.
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						requestUpdates = true;
						this.audioService.playerType = 3;
						this.audioService.setAutoResume(false);
						this.audioService.restartCurrentTrack();
						if (this.audioCacheService != null) {
							this.audioCacheService.updateProgress(this.playlist.getItemUri(trackIndex), 0);
						}
					} else if (this.audioCacheService != null) {
						this.audioCacheService.updateProgress(this.playlist.getItemUri(trackIndex), 0);
						requestUpdates = true;
					}
					if (requestUpdates) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// The control bar stub is inflated with the radio controls before any button lookup,
		// because the buttons live in that layout.
		setToolbarTitle(R.string.Radio251113_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own id, which onToolbarSwatchReady looks up as
			// music_controls.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// Set button listeners
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);      // The RecyclerView contents don't change size.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appTitleId == -1)
			appTitleId = AppTitles.getDefaultTitleId(this);

		// Restore previous state of this activity.
		boolean cachedTrackInfo = false;

		// Restores dialog text, the failed stream uri, the pending fetch, the title and the
		// refresh state saved in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false);
			lastFailedUri = savedInstanceState.getString("LastBad7Html");

			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			cachedTrackInfo = pendingTrack != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction", false);
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// A launching intent may ask for a track to start; -1 means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayFirst = false;

		// A load already in progress reports through the receiver, so no new request is made.
		// Expandability is recomputed only on a fresh start, because saved state already restored
		// it.
		if (Radio251113_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio251113_track_types, R.array.Radio251113_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio251113_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio251113_track_types, R.array.Radio251113_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// A shown or pending track-info dialog loads with max age 0; otherwise the age is
				// one day, that is 86,400,000 ms.
				long maxAge = showingTrackInfo || cachedTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			} else {
				// A playlist that needs no expansion is built at once from the resource arrays, so
				// no manager round trip is needed.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Radio251113/radio_playlist_900634_666270_251113";
				builder = builder.loadFromResources(this,
						R.array.Radio251113_track_files,
						R.array.Radio251113_track_titles,
						R.array.Radio251113_track_descriptions,
						R.array.Radio251113_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdController.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		// Starts from the theme-derived colour until onToolbarSwatchReady supplies one.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		switch (dialogId) {
			case DIALOG_PROGRESS: {
				final ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and clears pendingTrack, so a
				// late result does not open the info dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});

				return progressDialog;
			}
			case DIALOG_TRACK: {
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			}
			default:
				return super.onCreateDialog(dialogId);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is pinned to the toolbar with its icon, or removed when sharing is off.
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists. A spinner requested before this
		// point is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending)
				startRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdController.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// A running fetch is cancelled, and the service reference is dropped together with the
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		Playlist.RepeatMode repeatMode = null;
		Playlist.ShuffleMode shuffle = null;

		// Repeat choices need a playlist. Shuffle choices leave handled false, so super also
		// receives them.
		switch (item.getItemId()) {
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffle, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				shuffle = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffle, null);
				break;
			}
			case R.id.goto_current_track: {
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshAdapter can return to
				// the same row.
				this.savePlaybackState();
				this.startPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.share: {
				String title = "";
				String message;

				// Sharing prefers the service's loaded track: its now-playing text, unless that is
				// the no_track placeholder, plus a shareable uri. Otherwise it uses the playlist's
				// current item.
				if (audioService != null && audioService.isTrackLoaded()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						title = getString(R.string.listening_to, nowPlaying);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (title.length() > 0)
							title += " ";
						title += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					title = describeItem(playlist.getCurrentItem());
				}
				message = title;
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Scroll position and playback state are saved each time the screen leaves the foreground.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
			case DIALOG_PROGRESS: {
				final AudioItem track = pendingTrack;
				// Nothing to fetch, so the dialog is removed in a post that runs after preparing
				// finishes.
				if (track == null) {
					if (handler != null)
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_PROGRESS);
							}
						});
					return;
				}
				// A live stream gets a status lookup unless its uri is the last one that failed. A
				// stream that failed before shows its title straight away.
				if (track.type.isLiveStream()) {
					if (isNewUri(track.uri)) {
						pendingTrack = track;
						ShoutcastMetadataTask infoTask = new ShoutcastMetadataTask(new MetadataTask.Listener() {
							@Override
							public void onMetadataReady(TrackInfo info) {
								// A station whose status page failed is not asked again.
								if (info == null || info == TrackInfo.empty())
									lastFailedUri = track.uri;
								showTrackInfo(track, info);
							}
						});
						trackInfoTask = infoTask;
						infoTask.execute(new String[]{track.uri});
						return;
					}
					showTrackInfo(track, TrackInfo.empty());
					return;
				}
				pendingTrack = track;
				// For files, tags found by the task fill the dialog; a null result falls back to
				// the playlist item's own fields.
				MetadataTask.TagListener tagListener = new MetadataTask.TagListener() {
					@Override
					public void onTagsLoaded(final AudioItem tags) {
						trackInfoTask = null;
						pendingTrack = null;
						if (handler == null)
							return;
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_PROGRESS);
								AudioItem source = tags != null ? tags : track;
								trackInfoTitle = source.title;
								trackInfoAlbum = source.album;
								trackInfoArtist = source.artist;
								trackInfoYear = source.year;
								trackInfoShoutcast = "";
								trackInfoDescription = track.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK);
							}
						});
					}
				};
				// Assets are opened under the playlist's audio folder when it is set. Example:
				// folder "audio" and uri "a.mp3" give "audio/a.mp3". If the file cannot be opened,
				// the dialog shows the title only.
				if (track.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
					trackInfoTask = assetTask;
					try {
						String fileName = track.uri;
						String folder = playlist.audioFolder;
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrack = null;
						if (handler != null)
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(track, null);
								}
							});
						return;
					}
				}
				// Other files have their tags read from the uri.
				UrlMetadataTask streamTask = new UrlMetadataTask(tagListener);
				trackInfoTask = streamTask;
				streamTask.execute(new String[]{track.uri});
				break;
			}
			case DIALOG_TRACK:
				// Only fills the view while the info is meant to be showing and the view has been
				// inflated.
				if (!showingTrackInfo || trackInfoView == null)
					return;

				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

				// Each section shows or hides its heading, divider line and text together,
				// depending on whether its field is empty.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a post, after the new text has
						// been laid out.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) scrollView.post(new Runnable() {
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				break;
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from applySoundWithPermission. A grant uses the stored track
	 * index. The pending request is cleared after any result, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case CONTEXT_MENU_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_MENU_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_MENU_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.permissionRequestCode = -1;
		this.permissionTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists refresh on restart.
		if (!playlistExpandable)
			return;

		AdController.refresh();

		PlaylistStatus status = Radio251113_PlaylistManager.getStatus(this);

		// An expanded playlist is expanded again. A saved one is reloaded with a one-day max age.
		// Other statuses do nothing.
		if (status == PlaylistStatus.EXPANDED) {
			startPlaylistExpand();
		} else {
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// retainingInstance is set here for a configuration change and cleared in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrack != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		savedInstanceState.putString("LastBad7Html", lastFailedUri);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing;
		// otherwise the last stored value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);

	}
	@Override
	protected void onStart() {
		super.onStart();
		// Binds the audio service unless it is bound or a bind is pending, binds the cache
		// service, and registers each receiver once. The connections finish later, so the UI
		// update at the end only acts if the service is already known.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				// The bind intent carries the START action and player type 3 for the service to
				// read.
				Intent intent = new Intent("com.velvivia.musicalexaamazik.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYER_TYPE", 3);
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheServiceBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velvivia.musicalexaamazik.broadcast.STATE_CHANGED");
			filter.addAction("com.velvivia.musicalexaamazik.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.velvivia.musicalexaamazik.broadcast.POSITION_CHANGED");
			filter.addAction("com.velvivia.musicalexaamazik.broadcast.TRACK_CHANGED");
			filter.addAction("com.velvivia.musicalexaamazik.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			// Receivers go to the local broadcast manager, so only broadcasts sent inside this app
			// reach them.
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneIntentFilter = new IntentFilter("com.velvivia.musicalexaamazik.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.velvivia.musicalexaamazik.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter("com.velvivia.musicalexaamazik.Radio251113.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.velvivia.musicalexaamazik.Radio251113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.velvivia.musicalexaamazik.Radio251113.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.velvivia.musicalexaamazik.Radio251113.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.velvivia.musicalexaamazik.Radio251113.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
		}
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving.
		if (playlistExpandable && !Radio251113_PlaylistManager.isBusySaving(this))
			savePlaylist();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding covers a pending bind as well, and both flags are reset so the next onStart
		// binds again.
		if (serviceBound || serviceBinding) {

			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The progress updates stop with the screen; the next connection starts them again.
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressUpdater);

		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;

		// Any refresh spinner is cleared; a pending request is not carried over.
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 leaves the control bar background unchanged. The text colour goes to
		// applyThemeColor, where -1 again means derive it from the theme.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(toolbarColor);
		}
		applyThemeColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Uses the shared audio_main layout, which contains the music_controls stub filled in
		// onCreate.
		setContentView(R.layout.audio_main);
	}

}
