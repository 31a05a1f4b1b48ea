/*
 * Shows a radio playlist in a list with play, pause and stop controls, drives a bound AudioService
 * with start-service intents, and keeps the screen in step with the service's local broadcasts.
 * onStart binds the playback and cache services and registers three receivers, and onStop undoes
 * each of these and saves an expandable playlist. A plain playlist is built at once from resource
 * arrays. An expandable one comes from Radio251111_PlaylistManager through LOAD or EXPAND intents,
 * whose results arrive in PlaylistManagerReceiver. Track info flows from the context menu through
 * dialog 3, which runs a metadata task, to dialog 2. Setting a track as a sound walks
 * write-settings and storage permission steps, carrying the request in pendingType and
 * pendingIndex.
 */
package com.velvivia.musicalexaamazik;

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

/**
 * Acts as the click, item-click and context-menu listener for its own controls and
 * PlaylistAdapter, so the button, row and menu handlers below all dispatch through this one
 * object.
 */
public class Radio251111 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabledByDefault = true;
	/**
	 * Item whose track info is being fetched. It is set before showDialog(3) and cleared once info
	 * is shown, cancelled or failed. It is saved to the instance state, so a recreated activity
	 * finds it, treats the playlist as needing a reload, and can restart the fetch.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Running metadata task, cancelled when the progress dialog is cancelled and in onDestroy; the
	 * listeners reset it to null when they finish.
	 */
	MetadataTask trackInfoTask;
	private AudioCacheListener audioCacheListener;
	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable asks
	 * it with the "material" key.
	 */
	private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();
	/**
	 * Created each time the cache service connects while a playlist exists, and cancelled in
	 * onStop so its loop stops at the next track.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The one stream URI whose info page last failed; isNewUri skips fetching it again. It is
	 * written from the load callbacks and kept across restarts.
	 */
	volatile String lastFailedUri;
	/**
	 * Obtained from the ServiceBinder in onServiceConnected and dropped only in onDestroy. It is
	 * not cleared on unbind, which is why nearly every use first checks it for null rather than
	 * relying on serviceBound.
	 */
	private AudioService audioService;
	/**
	 * True while dialog 2 is open. It is saved across recreation, and in onCreate it keeps the
	 * playlist load from passing the one-day age limit.
	 */
	boolean showingTrackInfo;
	/**
	 * The list shown on screen. It may be swapped for the service's own instance in
	 * onServiceConnected, or for the manager's loaded or expanded playlist, after which both sides
	 * share one object and its current index.
	 */
	private Playlist playlist;
	protected LinearLayoutManager layoutManager;
	/**
	 * Chooses between the two playlist sources. When true, loading, refreshing, saving and
	 * onRestart all go through Radio251111_PlaylistManager; the value is saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Looked up only by resetProgress and set back to null in onStop. While it is null,
	 * progressUpdater and the POSITION_CHANGED handler update only the time text.
	 */
	private SeekBar seekBar;
	/**
	 * -1 marks an id not yet resolved; onCreate fills it from AppTitles. It names the app in the
	 * fallback "listening to" share text.
	 */
	int appTitleId = -1;
	/**
	 * True from the moment bindService is called until onStop. Together with serviceBound it stops
	 * onStart from binding a second time while a connection is still pending.
	 */
	private boolean serviceBinding = false;
	// keep track of which event types are enabled:
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so a new shuffle or repeat message replaces the text on screen instead
	 * of queueing behind the previous one.
	 */
	private Toast toast = null;
	/**
	 * When true, track 0 starts as soon as both the service and the playlist are present;
	 * autoPlayTrackIndex takes priority over it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private boolean showShareAction = true;
	/**
	 * The refresh menu item whose action view is swapped for a spinner. It is null when the menu
	 * has no refresh entry or has not been created yet.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a refresh that was requested before the menu existed, so onCreateOptionsMenu can
	 * show the spinner once the item appears. It is saved across recreation.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps the refresh entry; it is true for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Created when the activity object is constructed, on the main thread, so posts from metadata
	 * callbacks run dialog work on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Toggled on every blink tick, so the time text alternates between visible and invisible.
	 */
	private boolean blinkState = false;
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
	 * reset to -1 after a play attempt, so it acts only once.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Last text given to setTrackTitle. It is kept even when the view is missing, saved across
	 * recreation, and compared against no_track when deciding whether to blank the title.
	 */
	private String statusText;
	private boolean serviceBound = false;
	/**
	 * Scroll offset of the track-info text, read from the dialog on save and applied after the
	 * dialog lays out.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * A pending set-as-sound request: the type (1 ringtone, 2 notification, 3 alarm) and the track
	 * position. It survives the permission dialogs, and -1 means no request; every exit path
	 * resets both to -1.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcaster;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	private int textColor = -536870913;
	private int accentColor = -536870913;
	private int toolbarColor;

	/**
	 * On connect, the activity first refreshes the UI and then reconciles playlists. If the
	 * service holds a non-empty playlist with the same identity, the activity adopts that
	 * instance. If the service holds none, or an empty one, it receives the activity's playlist. A
	 * different non-empty playlist is left playing untouched.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be the app's ServiceBinder; the service object is read from its
			// serviceRef.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// Resumes the flashing time for a session that was already paused before this
				// screen bound.
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(svcPlaylist)) {
						// Sharing the service's instance means index changes made by the service,
						// such as advancing tracks, show in this list without copying.
						playlist = svcPlaylist;
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				} else {
					// service doesn't have a playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				}
				// Autoplay runs here when the service arrives after the playlist. Both flags are
				// cleared, so a later reconnect does not start playback again.
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only serviceBound is cleared. audioService keeps its last reference and
			// serviceBinding is left as it was, so onStop still unbinds.
			serviceBound = false;
		}
	};

	/**
	 * On connect, the shared cache file is selected and the per-activity file is merged into it.
	 * After that, the cache records are reconciled with the playlist in the background, but only
	 * when a playlist is already present.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio251111_cache.dat");
			if (playlist != null) {
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Radio251111.this;
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// cacheBound and audioCacheListener are reset when the connection drops; audioCacheService
			// keeps its last reference.
			cacheBound = false;
			audioCacheListener = null;
		}
	};

	/**
	 * Builds the share text for one item. Example: title "Song", artist "A", year "1999" gives
	 * "Song (A, 1999)", followed by " " and the URI when the item has a shareable URI. With no
	 * title, the URI alone is used. A null item gives empty text. A text that is not empty is
	 * wrapped in the listening_to string.
	 */
	private String nowPlayingText(AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveAlbum) {
						title += album;
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				}
				if (audioItem.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				nowPlaying = title;
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = audioItem.uri;
				}
			}
		}
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
	}

	/**
	 * Each tick flips the time text between visible and invisible, so the elapsed time flashes
	 * while playback is paused; the timing belongs to BlinkTimer.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				int visibility = blinkState ? View.VISIBLE : View.INVISIBLE;
				timeCurrentView.setVisibility(visibility);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Reads the service's seek position and shows it. It reposts itself every 1000 ms only while
	 * the service is playing, so the loop ends by itself on pause or stop. A position of -1 shows
	 * "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getSeekPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// The next tick is posted on whichever view exists, the seek bar when
						// present, and the same view is used so that onStop's removeCallbacks on
						// the time view can cancel it.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				int position = audioService.getSeekPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio251111_activity_title);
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

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist the play intent asks for index 0.
					int trackIdx = 0;
					if (playlist != null) {
						trackIdx = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.velvivia.musicalexaamazik.extra.TRACK_INDEX", trackIdx);
					playIntent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The toggle reads the saved default order rather than the playlist field. For
				// example, a saved SHUFFLE turns shuffle off.
				Playlist.ShuffleMode shuffleMode = getDefaultPlayOrder();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; with no playlist
				// the current mode counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Writes the order to the activity's playlist and to the service's, which may be the same
	 * object. It then stores the name under PLAYLIST_MODE, where getDefaultPlayOrder and later
	 * playlist builds read it. A null or empty message, as the menu path passes, shows no toast.
	 */
	private void setPlayOrder(Playlist.ShuffleMode playOrder, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = playOrder;
		}
		Playlist svcPlaylist = null;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = playOrder;
		}
		// save this audio activity shuffle mode as the default for the next one loaded
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playOrder.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The service is told through setRepeatMode rather than by a field write. The mode name is
	 * stored under REPEAT_MODE in the same preference file.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		// save this audio activity repeat mode as the default for the next one loaded
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcaster = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio251111_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated controls keep the id from their own layout instead of taking
			// the stub's.
			stub.setInflatedId(View.NO_ID);
			View controlsView = stub.inflate();
			if (controlsView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appTitleId == -1) {
			appTitleId = AppTitles.getDefaultTitleId(this);
		}
		boolean needReload = false;
		// needReload is true when a track-info fetch was running. The pending item is restored so
		// that preparing dialog 3 again can restart the fetch.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUri = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			needReload = pendingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = false;
		// The manager is started only when it is not already loading or expanding. While it is
		// busy, its result arrives through PlaylistManagerReceiver, which onStart registers.
		if (!Radio251111_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Radio251111_track_types, R.array.Radio251111_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxPlaylistAge = 0L;
				// Normally a saved playlist older than one day is not accepted. While track info
				// is shown or being fetched, 0 is passed instead.
				if (!showingTrackInfo && !needReload) {
					maxPlaylistAge = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylist(maxPlaylistAge);
			} else {
				// A plain playlist is complete at once, so the adapter is attached here and no
				// manager broadcast follows.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Radio251111/radio_playlist_900634_666270_251111";
				builder = builder.loadFromResources(this, R.array.Radio251111_track_files, R.array.Radio251111_track_titles,
						R.array.Radio251111_track_descriptions, R.array.Radio251111_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getDefaultPlayOrder();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				updateAdapter();
			}
		} else {
			// On a fresh start the flags are recomputed; after recreation they came from the
			// bundle. If an expansion is running, the spinner request is recorded until the menu
			// exists.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio251111_track_types, R.array.Radio251111_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio251111_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Makes the hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdController.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// NO_ID makes applyToolbarColor take the text color from the toolbar theme.
		applyToolbarColor(View.NO_ID);
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist. It then restores the scroll
	 * row that savePlaybackState stored under listIndex, and runs any pending autoplay.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio251111);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter audioListAdapter = (PlaylistAdapter) adapter;
			if (audioListAdapter != null) {
				audioListAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				Playlist svcPlaylist = audioService.getPlaylist();
				boolean differentPlaylist = !playlist.isSamePlaylist(svcPlaylist);
				// Autoplay does not interrupt other audio. It plays only if the service is
				// stopped, or is paused on a different playlist. Example: the service is paused on
				// this same playlist, so nothing starts, yet the index is still cleared.
				if (audioService.isStopped()
						|| (audioService.isPaused()
						&& differentPlaylist)) {
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (autoPlayPending) {
				Playlist svcPlaylist = audioService.getPlaylist();
				boolean differentPlaylist = !playlist.isSamePlaylist(svcPlaylist);
				if (audioService.isStopped()
						|| (audioService.isPaused()
						&& differentPlaylist)) {
					playTrackAt(0);
				}
			}
			// Reached only when both the playlist and the service exist; otherwise the flags stay
			// set for onServiceConnected.
			autoPlayPending = false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code that requestWriteSettingsPermission uses for the system settings
		// screen. The grant is checked with canWriteSettings instead of resultCode, and on success
		// the request moves on to the storage-permission step.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					startSetAsSound(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before Android M the write-settings permission is granted at install, so the check applies
	 * only on M and later.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// OK and cancel both clear showingTrackInfo, so a later save or recreation does not
			// reopen the dialog.
			case 2: // track information
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3: // progress dialog while getting track information
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
				// builds a fresh one. Nothing is removed when no task exists.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progress;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share entry is either removed or forced into the toolbar with its icon.
		if (!showShareAction) {
			menu.removeItem(R.id.share);
		} else {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		// refreshItem is remembered only when the refresh entry stays. A spinner requested
		// earlier, while refreshInProgress was set, is shown now that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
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
		// A running fetch is cancelled so its callbacks do not post dialog work to a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		boolean consumed = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// The list position is saved before the expansion replaces the playlist.
				savePlaybackState();
				loadRadioPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.share:
				String nowPlaying = "";
				// When the service has a track loaded, its now-playing text is used unless it
				// equals the no_track text, and the item URI is added when it is shareable.
				// Otherwise the local current item is formatted by nowPlayingText. An empty result
				// falls back to "listening to" plus the app title.
				if (audioService != null && audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					nowPlaying = nowPlayingText(audioItem);
				}
				if (nowPlaying.length() == 0) {
					String appName = AppTitles.getTitle(this, appTitleId);
					nowPlaying = getString(R.string.listening_to, appName);
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// Shuffle items report not consumed, so the base class also handles the same menu item
			// after the order is changed here.
			case R.id.shuffle_mode_on:
				setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
				consumed = false;
				break;
			case R.id.shuffle_mode_off:
				setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				consumed = false;
				break;
			case R.id.repeat_mode_all:
				// Repeat items are handled only when a playlist exists; otherwise they pass to the
				// base class.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					consumed = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					consumed = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					consumed = false;
				}
				break;
			default:
				consumed = false;
				break;
		}
		if (!consumed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll row, playback state and current track whenever the screen leaves the
		// foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each section is shown with its heading and divider when its text is non-empty,
				// and all three are hidden otherwise. The title falls back to the
				// track_has_no_title string.
				if (showingTrackInfo && trackInfoView != null) {
					TextView title_text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (title_text != null) {
						title_text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
					View artist_line = trackInfoView.findViewById(R.id.artist_line);
					TextView artist_text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artist_heading != null) {
							artist_heading.setVisibility(View.VISIBLE);
						}
						if (artist_line != null) {
							artist_line.setVisibility(View.VISIBLE);
						}
						if (artist_text != null) {
							artist_text.setText(trackInfoArtist);
							artist_text.setVisibility(View.VISIBLE);
						}
					} else {
						if (artist_heading != null) {
							artist_heading.setVisibility(View.GONE);
						}
						if (artist_line != null) {
							artist_line.setVisibility(View.GONE);
						}
						if (artist_text != null) {
							artist_text.setVisibility(View.GONE);
						}
					}
					View album_heading = trackInfoView.findViewById(R.id.album_heading);
					View album_line = trackInfoView.findViewById(R.id.album_line);
					TextView album_text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (album_heading != null) {
							album_heading.setVisibility(View.VISIBLE);
						}
						if (album_line != null) {
							album_line.setVisibility(View.VISIBLE);
						}
						if (album_text != null) {
							album_text.setText(trackInfoAlbum);
							album_text.setVisibility(View.VISIBLE);
						}
					} else {
						if (album_heading != null) {
							album_heading.setVisibility(View.GONE);
						}
						if (album_line != null) {
							album_line.setVisibility(View.GONE);
						}
						if (album_text != null) {
							album_text.setVisibility(View.GONE);
						}
					}
					View year_heading = trackInfoView.findViewById(R.id.year_heading);
					View year_line = trackInfoView.findViewById(R.id.year_line);
					TextView year_text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (year_heading != null) {
							year_heading.setVisibility(View.VISIBLE);
						}
						if (year_line != null) {
							year_line.setVisibility(View.VISIBLE);
						}
						if (year_text != null) {
							year_text.setText(trackInfoYear);
							year_text.setVisibility(View.VISIBLE);
						}
					} else {
						if (year_heading != null) {
							year_heading.setVisibility(View.GONE);
						}
						if (year_line != null) {
							year_line.setVisibility(View.GONE);
						}
						if (year_text != null) {
							year_text.setVisibility(View.GONE);
						}
					}
					View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast_text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcast_heading != null) {
							shoutcast_heading.setVisibility(View.VISIBLE);
						}
						if (shoutcast_line != null) {
							shoutcast_line.setVisibility(View.VISIBLE);
						}
						if (shoutcast_text != null) {
							shoutcast_text.setText(trackInfoShoutcast);
							shoutcast_text.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcast_heading != null) {
							shoutcast_heading.setVisibility(View.GONE);
						}
						if (shoutcast_line != null) {
							shoutcast_line.setVisibility(View.GONE);
						}
						if (shoutcast_text != null) {
							shoutcast_text.setVisibility(View.GONE);
						}
					}
					View description_heading = trackInfoView.findViewById(R.id.description_heading);
					View description_line = trackInfoView.findViewById(R.id.description_line);
					TextView description_text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (description_heading != null) {
							description_heading.setVisibility(View.VISIBLE);
						}
						if (description_line != null) {
							description_line.setVisibility(View.VISIBLE);
						}
						if (description_text != null) {
							description_text.setText(trackInfoDescription);
							description_text.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog has laid out
								// its text; before layout there is no height to scroll into.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (description_heading != null) {
							description_heading.setVisibility(View.GONE);
						}
						if (description_line != null) {
							description_line.setVisibility(View.GONE);
						}
						if (description_text != null) {
							description_text.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// Chooses the fetch by item type. A live stream whose URI has not failed before
				// uses ShoutcastMetadataTask, and a stream that failed earlier shows the known
				// fields at once. Other items use AssetMetadataTask for bundled files and
				// UrlMetadataTask otherwise. With no item the progress dialog is just removed.
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					MetadataTask.Listener listener;
					if (item.type.isLiveStream()) {
						if (isNewUri(item.uri)) {
							pendingTrackInfoItem = item;
							listener = new MetadataTask.Listener() {
								@Override
								public void onMetadataReady(TrackInfo result) {
									// A null result fails this test too, so it is handled like an
									// unreadable page: the URI is recorded and empty info is
									// shown.
									if (result instanceof TrackInfo) {
										showTrackInfo(item, result);
									} else {
										// remember the stream whose info page could not be read
										lastFailedUri = item.uri;
										showTrackInfo(item, TrackInfo.empty());
									}
								}

								@Override
								public void onError(String uri, int errorCode) {
									lastFailedUri = item.uri;
									showTrackInfo(item, TrackInfo.empty());
								}

								@Override
								public void onCancelled() {
									pendingTrackInfoItem = null;
									trackInfoTask = null;
								}
							};
							ShoutcastMetadataTask streamInfoTask = new ShoutcastMetadataTask(listener);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
						} else {
							// the stream's info page failed before; show what is known
							showTrackInfo(item, TrackInfo.empty());
						}
					} else {
						pendingTrackInfoItem = item;
						listener = new MetadataTask.Listener() {
							@Override
							public void onMetadataReady(TrackInfo result) {
								// For non-stream items the result is not used; the dialog shows
								// the item's own title and description.
								showTrackInfo(item, TrackInfo.empty());
							}

							@Override
							public void onError(String uri, int errorCode) {
								pendingTrackInfoItem = null;
								trackInfoTask = null;
								if (handler != null) {
									// Removal is posted rather than called inline, so it runs
									// after onPrepareDialog returns and the dialog has been shown.
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
							}

							@Override
							public void onCancelled() {
								pendingTrackInfoItem = null;
								trackInfoTask = null;
							}
						};
						if (item.isAsset()) {
							AssetMetadataTask assetInfoTask = new AssetMetadataTask(listener);
							trackInfoTask = assetInfoTask;
							try {
								// Asset names are relative to the playlist's audio folder when it
								// has one. Example: folder "a" and uri "b.mp3" open "a/b.mp3".
								String fname = item.uri;
								String playlistFolder = playlist.audioFolder;
								if (playlistFolder != null && !"".equals(playlistFolder)) {
									fname = playlistFolder + "/" + fname;
								}
								assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fname)});
							}
							catch (IOException exception) {
								exception.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
							}
						} else {
							UrlMetadataTask loadTask = new UrlMetadataTask(listener);
							trackInfoTask = loadTask;
							loadTask.execute(new String[]{item.uri});
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A null URL counts as not new, so no fetch starts. Example: lastFailedUri "x" and url "x"
	 * give false.
	 */
	private boolean isNewUri(String url) {
		return url != null && !url.equals(lastFailedUri);
	}

	/**
	 * Clears the pending state at once, on whichever thread calls it, and then on the UI thread
	 * swaps the progress dialog for dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		pendingTrackInfoItem = null;
		trackInfoTask = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String streamInfo = "";
					// TrackInfo.empty() is compared by reference, so only that exact object skips
					// the stream section. With a song title "T", the dialog title becomes the item
					// title, two line breaks, then "T".
					if (info != null && info != TrackInfo.empty()) {
						String newline = System.getProperty("line.separator");
						trackInfoTitle = info.getSongTitle().length() > 0 ?
								item.title + newline + newline + info.getSongTitle() : item.title;
						// A serverStatus of 0 is reported as offline and any other value as
						// online.
						String onlineString = info.serverStatus != 0 ?
								getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						streamInfo = onlineString + newline;
						streamInfo += getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) + newline;
						streamInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
						streamInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
						streamInfo += getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = streamInfo;
					// Artist, album and year are blanked so dialog 2 hides those sections for
					// every item shown through this path.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new info page starts at the top rather than at the previous item's scroll
					// offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 are the pendingType values that startSetAsSound passed, mapped
		// to the ringtone, notification and alarm types. A denied grant does nothing.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after any result, including codes handled by the base
		// class.
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on return. EXPANDED triggers a new expansion,
		// SAVED reloads the file with a one-day age limit, and any other status leaves the list as
		// it is.
		if (playlistExpandable) {
			AdController.refresh();
			PlaylistStatus playlistStatus = Radio251111_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				loadRadioPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change restart; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastFailedUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while dialog 2 is open; otherwise no
		// offset is written and the restore defaults to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Refreshes the player type from PodcastPreferences each time the screen starts.
		playerType = PodcastPreferences.getPlayerType(this);
		// The START action and PLAYER_TYPE extra are sent with the bind, so the service gets them
		// when it is created by this binding.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.velvivia.musicalexaamazik.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// nulls the field, so registrations stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.velvivia.musicalexaamazik.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.velvivia.musicalexaamazik.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.velvivia.musicalexaamazik.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.velvivia.musicalexaamazik.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.velvivia.musicalexaamazik.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcaster.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter =
					new IntentFilter("com.velvivia.musicalexaamazik.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.velvivia.musicalexaamazik.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcaster.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velvivia.musicalexaamazik.Radio251111.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.velvivia.musicalexaamazik.Radio251111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.velvivia.musicalexaamazik.Radio251111.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.velvivia.musicalexaamazik.Radio251111.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.velvivia.musicalexaamazik.Radio251111.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcaster.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Because audioService survives unbinding, after a restart this refresh can use it before
		// the new connection arrives. On a first start it does nothing.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is written out unless the manager is already saving or expanding
		// it.
		if (playlistExpandable && !Radio251111_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			// Unbinding also covers a bind that is still pending, which serviceBinding tracks.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcaster.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcaster.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcaster.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The position loop and the blinking stop with the screen; onStart's refresh and the next
		// connection start them again.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		stopBlinking();
		// Cleared so the title and seek views are looked up again next time. A null trackTitleView
		// also lets refreshPlaybackUi reload the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
		// -1 means no toolbar color was supplied, and the controls background is left unchanged.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout playbackLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (playbackLayout != null) {
				playbackLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColor(toolbarTextColor);
	}

	/**
	 * NO_ID asks for the toolbar theme's primary text color. If no toolbar theme resolves,
	 * textColor keeps its previous value. The color tints the play, pause and stop icons and the
	 * title and time text.
	 */
	private void applyToolbarColor(int color) {
		if (color == View.NO_ID) {
			int toolbarThemeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				Context context = ThemeUtils.createThemedContext(this, toolbarThemeId);
				color = ThemeUtils.getPrimaryTextColor(context);
				this.textColor = color;
			}
		} else {
			this.textColor = color;
		}
		accentColor = textColor;
		int toolbarThemeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			Context context = ThemeUtils.createThemedContext(this, toolbarThemeId);
			accentColor = ThemeUtils.getAccentColor(context, textColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(textColor);
		}
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(textColor);
		}
		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onUserLeaveHint() {}

	/**
	 * Write-settings permission has already been granted at this point. When storage permission is
	 * missing, a rationale dialog may be shown first, and the request code sent to the system is
	 * pendingType, so onRequestPermissionsResult knows the sound type. When it is already granted,
	 * the sound is set immediately and the pending request is cleared.
	 */
	private void startSetAsSound(int type, int pos) {
		pendingType = type;
		pendingIndex = pos;
		int permissionStatus = ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (showRationale) {
				// explain to the user why the permission is needed
				String message = getString(R.string.file_save_permission_request);
				showChoiceDialog(message,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Show system dialog for permissions request
										ActivityCompat.requestPermissions(Radio251111.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingType = -1;
										pendingIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						});
			} else {
				// Show system dialog for permissions request
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						pendingType);
			}
		} else {
			// we already have permission to write to external storage
			switch (pendingType) {
				case 1:
					setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package. The answer
	 * returns to onActivityResult under request code 50. Declining or cancelling drops the pending
	 * request.
	 */
	private void requestWriteSettingsPermission(int type, final int pos) {
		pendingType = type;
		pendingIndex = pos;
		String msg = getString(R.string.write_settings_permission_request);
		showChoiceDialog(msg,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// open the system settings screen for this app
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.velvivia.musicalexaamazik"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	/**
	 * Checks in order: storage mounted, playlist present, index valid, item not a live stream, and
	 * for a ringtone a device with telephony. Only then does it hand the item, the playlist's
	 * audio folder and the RingtoneManager type to SetRingtoneService; every failed check shows a
	 * toast instead.
	 */
	private void setAsSound(int index, final int kind) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					// check whether we can set the ringtone from that file
					if (item.type.isLiveStream()) {
						// tell user we can't set live stream as a sound
						String soundTypeName = getSoundTypeName(kind);
						String msg =
								getString(R.string.unable_to_set_live_stream, soundTypeName);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && kind == RingtoneManager.TYPE_RINGTONE) {
							// a device without telephony can't use a ringtone
							String msg =
									getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						} else {
							// set the audio file/stream as the ringtone/notification/alarm
							// audio source
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.velvivia.musicalexaamazik.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.velvivia.musicalexaamazik.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
							intent.putExtra("com.velvivia.musicalexaamazik.SetRingtoneService.RINGTONE_TYPE", kind);
							startService(intent);
						}
					}
				} else {
					// item not in playlist
					String msg =
							getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				}
			} else {
				String msg = getString(R.string.error_no_playlist);
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			}
		} else {
			// media not "mounted"
			String soundTypeName = getSoundTypeName(kind);
			String msg = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
			Toast.makeText(this, msg,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * False when either the service or the playlist is missing; otherwise playlist identity is
	 * compared, not content.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlaying = false;
		if (audioService != null && playlist != null) {
			isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return isPlaying;
	}

	/**
	 * The saved name wins. An unknown saved name makes valueOf throw IllegalArgumentException.
	 * Without a saved value the order comes from the playlist, then from the service, then falls
	 * back to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getDefaultPlayOrder() {
		String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode playOrder = savedOrder != null ? Playlist.ShuffleMode.valueOf(savedOrder) : null;
		if (playOrder == null) {
			if (playlist != null) {
				playOrder = playlist.shuffleMode;
			} else if (audioService != null) {
				playOrder = audioService.getShuffleMode();
			} else {
				playOrder = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playOrder;
	}

	/**
	 * A named preference file, unlike getPreferences, which is keyed to this activity class and
	 * holds listIndex.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.velvivia.musicalexaamazik.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Asks the manager to read the saved JSON playlist, passing maxPlaylistAge as its age limit.
	 * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxPlaylistAge) {
		String playlistFileName = "Radio251111_playlist.json";
		String action = "com.velvivia.musicalexaamazik.Radio251111.PlaylistManager.action.LOAD";
		Intent intent = new Intent(action, null, this, Radio251111_PlaylistManager.class);
		String extraName = "com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME";
		intent.putExtra(extraName, playlistFileName);
		extraName = "com.velvivia.musicalexaamazik.PlaylistManager.extra.MAX_AGE_MILLISECS";
		intent.putExtra(extraName, maxPlaylistAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.velvivia.musicalexaamazik.Radio251111.PlaylistManager.action.SAVE", null,
				this, Radio251111_PlaylistManager.class);
		intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME", "Radio251111_playlist.json");
		// The playlist is handed over through the manager's static slot before the SAVE intent, so
		// the service finds it when it runs.
		Radio251111_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// View.NO_ID equals -1, the value the layout manager returns when no row is fully
			// visible, so the saved row becomes 0.
			if (index == View.NO_ID) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						String key = "playerState";
						String value = playlist.playbackState.name();
						editor.putString(key, value);
						key = "currentTrack";
						int position = playlist.getCurrentIndex();
						editor.putInt(key, position);
					}
					editor.commit();
				}
			}
		}
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The item is looked up through the adapter, so without an adapter nothing plays. The playlist
	 * is handed to the service before the play intent, so the index refers to this list.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem item = null;
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (playlistAdapter != null) {
			item = (AudioItem) playlistAdapter.getItem(trackIndex);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.velvivia.musicalexaamazik.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Clearing the view makes refreshPlaybackUi fetch it again and show the new
				// track's title.
				trackTitleView = null;
				// If the service is not bound, it is bound with the same play intent, and
				// onServiceConnected refreshes the UI.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The group id chooses the action in onContextItemSelected, and the item id carries the
		// track position. The ringtone entry also requires a device with telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean menuHandled = true;
		// The menu item id is the track position. NO_ID goes straight to the base class.
		int index = menuItem.getItemId();
		if (index != View.NO_ID) {
			final int trackIndex = index;
			int groupId = menuItem.getGroupId();
			AudioItem item;
			switch (groupId) {
				case 1:
					if (ringtoneEnabled) {
						// Each sound type first needs permission to write system settings, and
						// only then the storage check in startSetAsSound.
						if (canWriteSettings()) {
							startSetAsSound(1, trackIndex);
						} else {
							// start permission process by showing rationale
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							startSetAsSound(2, trackIndex);
						} else {
							// start permission process by showing rationale
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							startSetAsSound(3, trackIndex);
						} else {
							// start permission process by showing rationale
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							item = playlist.getItem(trackIndex);
							if (item != null) {
								String shareText = nowPlayingText(item);
								if (shareText.length() == 0) {
									String appTitle = AppTitles.getTitle(this, appTitleId);
									shareText = getString(R.string.listening_to, appTitle);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						item = playlist.getItem(trackIndex);
						if (item != null) {
							// get track info for this item
							pendingTrackInfoItem = item;
							// Dialog 3 reads pendingTrackInfoItem when it is prepared, so the item
							// is set before the dialog is shown.
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						item = playlist.getItem(trackIndex);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							// Downloads the track and plays it when the download finishes. The
							// play request is wrapped in a PendingIntent, together with a second
							// one that can reload the saved playlist if the service has lost it.
							// When the cache service is unbound, it is started with an intent
							// carrying the same data.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = item.title;
							Intent intent = new Intent("com.velvivia.musicalexaamazik.audio.action.PLAY", null,
									this, AudioService.class);
							intent.putExtra("com.velvivia.musicalexaamazik.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								intent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							intent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYLIST_MANAGER_PREFIX",
									Radio251111_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.velvivia.musicalexaamazik.extra.TITLE", title);
							}
							// intent to reload the playlist if it gets unloaded
							Intent loadPlaylistIntent = Radio251111_PlaylistManager.createLoadIntent(this,
									"Radio251111_playlist.json");
							intent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
							PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (autoPlayIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(item.uri, false, true, autoPlayIntent);
								} else {
									// cause the service to be instantiated by starting an intent
									Intent downloadIntent = new Intent("com.velvivia.musicalexaamazik.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.velvivia.musicalexaamazik.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("com.velvivia.musicalexaamazik.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.velvivia.musicalexaamazik.extra.AUTOPLAY_INTENT",
											autoPlayIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					// request download of this URL
					if (playlist != null) {
						item = playlist.getItem(trackIndex);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (audioCacheService != null) {
								// queue the download
								audioCacheService.queueDownload(item.uri);
							} else {
								// cause the service to be instantiated by starting an intent
								Intent intent = new Intent("com.velvivia.musicalexaamazik.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.velvivia.musicalexaamazik.extra.FROM_URI", item.uri);
								intent.putExtra("com.velvivia.musicalexaamazik.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					// cancel the download
					if (playlist != null && audioCacheService != null) {
						item = playlist.getItem(trackIndex);
						if (item != null) {
							audioCacheService.cancelDownload(item.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrackAt(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause and stop apply only when the chosen row is the current track of the
					// playlist the service is playing.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean progressUpdated = false;
						// The current track of this playlist is restarted and its cache progress
						// reset. For any other row only the cache progress goes back to 0, and the
						// list is redrawn when either happened.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							audioService.restartCurrentTrack();
							if (audioCacheService != null) {
								audioCacheService.updateProgress(playlist.getItemUri(trackIndex), 0);
							}
							progressUpdated = true;
						} else if (audioCacheService != null) {
							// update the download progress
							audioCacheService.updateProgress(playlist.getItemUri(trackIndex), 0);
							progressUpdated = true;
						}
						// refresh the list if we updated the progress
						if (progressUpdated) {
							RecyclerView.Adapter audioListAdapter = recyclerView.getAdapter();
							if (audioListAdapter != null) {
								audioListAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// delete the item from the cache
					if (playlist != null) {
						item = playlist.getItem(trackIndex);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCached(item.uri);
							} else {
								// cause the service to be instantiated by starting an intent
								Intent intent = new Intent("com.velvivia.musicalexaamazik.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.velvivia.musicalexaamazik.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					menuHandled = super.onContextItemSelected(menuItem);
					break;
			}
		} else {
			menuHandled = super.onContextItemSelected(menuItem);
		}
		return menuHandled;
	}

	/**
	 * The time view is looked up lazily, so calls made before the layout has it only skip the
	 * update.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private boolean hasTelephony() {
		TelephonyManager tManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		boolean hasTelephony = true;
		// If no TelephonyManager is available, the device is treated as having telephony.
		if (tManager != null && tManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = false;
		}
		return hasTelephony;
	}

	/**
	 * With the menu item present, its action view becomes a spinner at once. Otherwise
	 * refreshInProgress records the request for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		boolean showProgress = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			showProgress = false;
		}
		refreshInProgress = showProgress;
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		refreshInProgress = false;
	}

	/**
	 * A playlist carrying only id, expand mode and ordering is placed in the manager's slot as a
	 * template. The resource array ids describe the tracks to expand into it, and
	 * SAVE_AFTER_EXPANDING writes the result to the JSON file. The answer is PLAYLIST_EXPANDED or
	 * ERROR.
	 */
	private void loadRadioPlaylist() {
		Intent intent = new Intent("com.velvivia.musicalexaamazik.Radio251111.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio251111_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Radio251111/radio_playlist_900634_666270_251111";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getDefaultPlayOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = getClass().getName();
		Radio251111_PlaylistManager.setCurrentPlaylist(builder.build());
		String extraName = "com.velvivia.musicalexaamazik.PlaylistManager.extra.FILES_RES_ID";
		intent.putExtra(extraName, R.array.Radio251111_track_files);
		extraName = "com.velvivia.musicalexaamazik.PlaylistManager.extra.TITLES_RES_ID";
		intent.putExtra(extraName, R.array.Radio251111_track_titles);
		extraName = "com.velvivia.musicalexaamazik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		intent.putExtra(extraName, R.array.Radio251111_track_descriptions);
		extraName = "com.velvivia.musicalexaamazik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		intent.putExtra(extraName, R.array.Radio251111_track_types);
		extraName = "com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME";
		intent.putExtra(extraName, "Radio251111_playlist.json");
		extraName = "com.velvivia.musicalexaamazik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		intent.putExtra(extraName, true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Acts only when the service is playing this playlist. The title is reloaded only when
	 * trackTitleView is null, and the position loop restarts only while audio plays.
	 */
	private void refreshPlaybackUi() {
		// update UI elements to match current playback state
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isTrackLoaded()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getSeekPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						// a pending update is dropped, so that one loop runs
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			} else {
				setTimeText("0:00");
			}
			boolean playing = audioService.isPlaying();
			updatePlayControls(playing);
		}
	}

	/**
	 * Pause and play are shown one at a time. Example: playing is true but the service holds
	 * another playlist, so play stays visible.
	 */
	private void updatePlayControls(boolean playing) {
		// show the pause button only while this playlist is playing
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used here, and throws for anything else.
	 */
	private String getSoundTypeName(int type) {
		int resid;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resid = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resid = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resid = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resid);
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; the path comes from
	 * the cache service.
	 */
	private boolean isCacheFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getPath(fileName)).exists();
	}

	/**
	 * Hands a newly loaded playlist to the service without losing its place. If the service's
	 * playlist differs from the current one but has another identity, the service keeps it. For
	 * the same identity, the service's current track is located in the new list, first by index,
	 * then by item, then by URI. Example: service index 2 while the playing item sits at 5 in the
	 * new list gives index 5.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepareComparison();
				if (!svcPlaylist.isEqualTo(playlist)) {
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// adopt the service playlist's current track
					int playlistTrack = svcPlaylist.getCurrentIndex();
					if (playlistTrack == -1
							|| !AudioItem.isSameTrack(svcPlaylist.getItem(playlistTrack), audioService.getCurrentItem())) {
						// the service playlist's current track does not match
						// its current playing or pending track; find
						// the index for its pending or playing track, if it has one
						AudioItem svcItem = audioService.getCurrentItem();
						if (svcItem != null) {
							playlistTrack = newPlaylist.indexOfItem(svcItem);
							if (playlistTrack == -1) {
								// can't find it using the item equality test; fall back
								// to using the URI as identifier
								playlistTrack = newPlaylist.indexOfUri(svcItem.uri);
							}
						} else {
							playlistTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(playlistTrack)) {
						newPlaylist.setCurrentIndex(playlistTrack);
					}
				}
				// The service's playback state is copied, so the new list reflects whether audio
				// is playing or paused.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void stopBlinking() {
		// Visibility is restored so a stop in mid-blink does not leave the time hidden.
		if (progressBlinker != null && timeCurrentView != null) {
			progressBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void startBlinking() {
		if (progressBlinker != null) {
			progressBlinker.start();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.velvivia.musicalexaamazik.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.velvivia.musicalexaamazik.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service plays this playlist, so another screen's
			// playback does not change these controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.velvivia.musicalexaamazik.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.velvivia.musicalexaamazik.extra.STATE");
				// A missing or unknown state name makes valueOf throw. Preparing shows the title
				// and zeroes the time, Stopped clears a real title, and Paused starts the
				// blinking.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayControls(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayControls(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayControls(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayControls(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.velvivia.musicalexaamazik.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0, which shows as the start time.
					int position = intent.getIntExtra("com.velvivia.musicalexaamazik.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
					return;
				}
				int position = intent.getIntExtra("com.velvivia.musicalexaamazik.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(position));
				return;
			}
			if ("com.velvivia.musicalexaamazik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.velvivia.musicalexaamazik.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. While stopped, a new title is replaced
				// by an empty one unless the screen already shows no_track.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			if (!"com.velvivia.musicalexaamazik.broadcast.TRACK_CHANGED".equals(action)
					&& "com.velvivia.musicalexaamazik.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.velvivia.musicalexaamazik.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.velvivia.musicalexaamazik.Radio251111.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, because it compares against the old
				// one. A service with no playlist also counts as playing this one.
				boolean playingThisPlaylist =
						audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSamePlaylist(playlist));
				// Loaded and expanded playlists get the fixed repeat default and the saved shuffle
				// order before they are synced to the service and shown.
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode playOrder = getDefaultPlayOrder();
				Playlist loadedPlaylist = Radio251111_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;
					syncServicePlaylist(playlist);
					updateAdapter();
					// The loaded list is written back through the manager. The expanded branch
					// below does not save, since the expand request already asked for a save.
					savePlaylist();
					if (playingThisPlaylist) {
						// switch the service to playing this playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.velvivia.musicalexaamazik.Radio251111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// no saved playlist found; attempt to expand
				loadRadioPlaylist();
			} else if ("com.velvivia.musicalexaamazik.Radio251111.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean thisPlaylistPlaying = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode playOrder = getDefaultPlayOrder();
				Playlist expandedPlaylist = Radio251111_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;
					syncServicePlaylist(playlist);
					updateAdapter();
					if (thisPlaylistPlaying) {
						// switch the service to playing this playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden on every expansion result, including one where the manager
				// has no playlist.
				hideRefreshAction();
			} else if ("com.velvivia.musicalexaamazik.Radio251111.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do once the playlist is saved
			} else if ("com.velvivia.musicalexaamazik.Radio251111.PlaylistManager.broadcast.ERROR".equals(action)) {
				// error attempting to save, load or expand the playlist
				String errorName = intent.getStringExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.STATUS");
				// Only an expansion error clears the spinner; save and load errors leave the
				// screen as it is. An unknown status name makes valueOf throw.
				if (errorName != null) {
					PlaylistStatus error = PlaylistStatus.valueOf(errorName);
					switch (error) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private static Playlist.RepeatMode getRepeatModeDefault() {
		return Playlist.RepeatMode.OFF;
	}

	private void showChoiceDialog(final String message,
								  DialogInterface.OnClickListener actionChosen,
								  DialogInterface.OnCancelListener canceled) {
		// The same listener serves OK and Cancel, told apart by its which argument, while back or
		// an outside touch goes to the cancel listener.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, actionChosen)
				.setNegativeButton(android.R.string.cancel, actionChosen)
				.setOnCancelListener(canceled)
				.create()
				.show();
	}

	/**
	 * Reconciles the cache service's records for this playlist on a background thread, reading the
	 * activity through the field set before execute. Saved entries whose file is gone are marked
	 * unsaved, and downloaded entries become saved or reset to NONE. Queued items are queued again
	 * when downloads are allowed. The current track's record is set from the service's playing
	 * state. It reports whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio251111 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageAvailable = NetworkUtils.isCachingAllowed();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on each pass, so cancelling from onStop ends it
					// at the next track.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isPlayingTrack = track.isSameTrack(playingItem);
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.saved) {
									if (!(storageAvailable && activity.isCacheFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setItemSaved(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCacheFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemSaved(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(track.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isPlayingTrack)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playingThisPlaylist && isPlayingTrack) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A current track that is neither playing nor paused keeps its
									// record.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the playback service only the file check runs; play states are left
					// alone.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.saved) {
									if (storageAvailable && activity.isCacheFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemSaved(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCacheFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemSaved(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object o) {
			// doInBackground returns a Boolean, so this cast holds; the list is redrawn only when
			// a record changed and the task was not cancelled.
			Boolean result = (Boolean) o;
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
