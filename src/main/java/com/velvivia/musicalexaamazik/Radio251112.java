/*
 * Runs a radio playlist screen. It builds or loads the station list, shows it in a RecyclerView,
 * and forwards play, pause, stop, skip and mode changes to a bound AudioService as start-service
 * intents. Between onStart and onStop it binds AudioService and AudioCacheService and registers
 * three local broadcast receivers, whose callbacks update the title, elapsed time, play/pause
 * buttons and list rows. Expandable playlists are loaded, expanded and saved through
 * Radio251112_PlaylistManager service requests, and the results return as broadcasts. Context menu
 * entries share track text, manage cached downloads, open a metadata dialog and set ringtones
 * after a permission chain.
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

public class Radio251112
		extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so every instance of this screen shares one helper; in this class only
	 * isParentReachable reads it.
	 */
	private static AndromoActivity.ParentHelper activityHelper   =  new AndromoActivity.ParentHelper();
	/**
	 * Assigned in onCreate and used by onStart and onStop to register and unregister all three
	 * receivers, so it must exist before onStart runs.
	 */
	private   LocalBroadcastManager broadcastManager;

	protected RecyclerView        recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem            refreshMenuItem;
	/**
	 * True means a refresh spinner is owed but the refresh menu item did not exist when it was
	 * asked for. onCreateOptionsMenu pays the debt, and hideRefreshProgress clears the flag. It is
	 * saved across recreation as "StartProgressWhenActionReady".
	 */
	private boolean             refreshInProgress;
	/**
	 * Decides whether the refresh menu item is kept. Expandable playlists set it, so a screen
	 * built from static resources has no refresh action.
	 */
	private boolean             refreshNeeded;
	private boolean             playlistExpandable;
	/**
	 * When this is true and autoPlayTrack is -1, track 0 is played once both the playlist and the
	 * service exist. Each path that acts on it clears it, so it fires at most once.
	 */
	private boolean             autoPlayPending;
	/**
	 * Set while a configuration-change instance is being retained and reset on every pause.
	 */
	private boolean             retainingInstance;
	/**
	 * Null until built from resources or delivered by the playlist manager. It may be swapped for
	 * the service's own instance when both describe the same playlist, or for the manager's
	 * current playlist after a load or expand broadcast.
	 */
	private Playlist            playlist;

	private AudioService        audioService;
	/**
	 * serviceBound is set only in onServiceConnected. serviceBinding is set just before each
	 * bindService call. Together they stop onStart from binding twice, and onStop clears both
	 * after unbinding.
	 */
	private boolean             serviceBound           = false;
	private boolean             serviceBinding         = false;
	private AudioCacheService   audioCacheService;
	private boolean             cacheBound;
	private AudioCacheListener  audioCacheListener;
	/**
	 * A fresh task is created on each cache connection because an AsyncTask instance can execute
	 * only once; onStop cancels it.
	 */
	private CacheSyncTask       cacheSyncTask;
	private TextView            trackTitleView;
	private String              statusText;
	private TextView            timeCurrentView;
	private SeekBar             seekBar;
	private View                trackInfoView;
	/**
	 * The trackInfo fields are filled by showTrackInfo and read by onPrepareDialog for dialog 2.
	 * They are written to the instance bundle so an open info dialog comes back with the same text
	 * and scroll offset after recreation.
	 */
	int                         trackInfoScrollY;
	String                      trackInfoTitle;
	String                      trackInfoAlbum;
	String                      trackInfoArtist;
	String                      trackInfoYear;
	String                      trackInfoShoutcast;
	String                      trackInfoDescription;
	/**
	 * The item whose metadata is being fetched. It is non-null while progress dialog 3 is active
	 * and is saved as "GettingTrackInfo", which makes onCreate treat the restored screen as
	 * mid-fetch.
	 */
	AudioItem                   pendingItem;
	MetadataTask                loadTask;
	/**
	 * Holds the last live-stream uri whose metadata came back null or empty, and isNewUri skips
	 * that uri. It is written from the metadata callback and read elsewhere, and volatile makes
	 * each write visible across threads. It is saved under the key "LastBad7Html".
	 */
	volatile String             lastFailedUri;
	int                         appTitleId             = -1;
	boolean                     showingTrackInfo;
	/**
	 * -1 means no permission request is pending. This field and pendingTrackIndex are set and
	 * cleared together.
	 */
	private int                 pendingRequestCode     = -1;
	private int                 pendingTrackIndex      = -1;
	private PlayerType          playerType             = PlayerType.STREAM;
	private Toast               toast                  = null;
	/**
	 * ARGB white with alpha 0xdf until applyToolbarTheme replaces it with the toolbar theme's text
	 * color or a swatch color.
	 */
	private int                 textColor              = 0xdfffffff;
	private int                 controlColor           = 0xdfffffff;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Feature switches for the context menu. With ringtone, notification and alarm false, those
	 * entries are never added; share starts true and so is offered.
	 */
	private boolean             ringtoneEnabled        = false;
	private boolean             notificationSoundEnabled = false;
	private boolean             alarmSoundEnabled      = false;
	private boolean             shareEnabled           = true;
	private boolean             showShareAction        = true;

	private int                 toolbarColor;
	/**
	 * Built with no looper argument, so it posts to the thread that constructs the activity.
	 * Dialog show and remove calls from metadata callbacks go through it.
	 */
	private final Handler       handler                = new Handler();
	/**
	 * -1 until onCreate reads the display's current rotation.
	 */
	private int                 rotation               = -1;
	private boolean             blinkOn                = false;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, or -1. It is consumed by whichever of
	 * onServiceConnected or refreshAdapter first sees both a playlist and a service, and is then
	 * reset to -1.
	 */
	private int                 autoPlayTrack          = -1;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Player connection; it also runs when playTrack binds with a play intent.
	 */
	private ServiceConnection playerConnection  = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder baseBinder) {
			ServiceBinder binder = (ServiceBinder) baseBinder;
			// The service comes from a reference held in the binder. Each use below checks the
			// result for null before touching it.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// Refreshes the title, elapsed time and buttons first, because onStart's own
			// updatePlaybackUi call may run before the binding completes.
			updatePlaybackUi();
			if (audioService != null) {
				// A service already paused on this playlist gets its elapsed time blinking again,
				// matching what the Paused broadcast would have done.
				if (isPlaylistPlaying()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null)
							titleBlinker.start();
					}
				}
			}

			// If the service holds the same non-empty playlist, this screen adopts the service's
			// instance so the current index and playback state match. If the service has no
			// playlist or an empty one, ours is pushed to it. If it holds a different non-empty
			// playlist, neither branch runs and the service keeps its own.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
						}
					}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					}
				// autoPlayTrack takes precedence over autoPlayPending. Both are cleared here so a
				// later reconnection does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
					}
				}
			}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
			}
		};
	private ServiceConnection cacheConnection  = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder baseBinder) {
			// Cache connection; the cache file names are set before the sync task reads any cache
			// item.
			ServiceBinder binder = (ServiceBinder) baseBinder;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// setCurrentFile is called before mergeAndDelete, so the merge works against the file
			// named here.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio251112_cache.dat");
			// With no playlist yet there is nothing to reconcile, and no sync runs for this
			// connection.
			if (playlist != null) {
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Radio251112.this;
				cacheSyncTask.execute();
				}
			}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			audioCacheListener = null;
			}
		};
	/**
	 * Each tick flips the elapsed-time view between visible and invisible. With blinkOn false the
	 * first tick hides the view and sets blinkOn true, and the next tick shows it again.
	 * stopBlinking ends the cycle with the view visible.
	 */
	private BlinkTimer    titleBlinker           = new BlinkTimer(new Runnable() {
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
				}
			}
		});
	/**
	 * Polls the service once a second. A position of -1 means none is known, and the text shows
	 * 0:00. The runnable reposts itself only while the service reports playing, so a pause or stop
	 * ends the loop until updatePlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getSeekPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// The repost goes through the seek bar when one exists, otherwise through
						// the time view, and onStop removes callbacks only from the time view.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					// No seek bar: only the elapsed time is updated
					int position = audioService.getSeekPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio251112_activity_title);
		}

	@Override
	protected boolean isParentReachable() {
		// Uses the shared helper with the "material" style key to decide whether up-navigation to
		// a parent screen is offered.
		return activityHelper.isParentReachable(this, "material");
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
	protected boolean getHandleCustomWindowColor() {
		return false;
		}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
		}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
		}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate runs first because the base class calls setContentView, and every
		// findViewById below depends on that layout.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio251112_activity_title);

		// Replaces the music_controls stub with the radio control bar. NO_ID lets the inflated
		// root keep the id from its own layout.
		ViewStub stub =  (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
				}
			}

		// The controls come from the inflated bar and may be missing, so each button is looked up,
		// null-checked and given this activity as its click listener.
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

		// The recycler view is used without a null check, so the audio_main layout must contain
		// it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means not set yet. AppTitles supplies the default used for share text.
		if (appTitleId == -1) {
			appTitleId = AppTitles.getDefaultTitleId(this);
			}

		// Records whether a metadata fetch was in progress when state was saved. That forces a
		// zero max age for the playlist load below.
		boolean gettingTrackInfo = false;
		// These keys must match the ones written in onSaveInstanceState. Missing strings come back
		// null and the scroll offset defaults to 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUri = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
				}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored status text is shown at once so the title bar keeps its last message
			// after rotation.
			if (statusText != null) {
				setTrackTitle(statusText);
				}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means the launching intent asked for no particular track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
		autoPlayPending = false;

		// A load or expand still running from before recreation is left alone; its broadcast will
		// deliver the playlist instead.
		if (!Radio251112_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandable playlists are loaded from the saved JSON file through the manager.
			// Otherwise the list is built synchronously from the four resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio251112_track_types, R.array.Radio251112_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				long maxAgeMillis;
				if (!showingTrackInfo && !gettingTrackInfo) {
					// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, and it fits in an int before
					// widening to long. While track info is shown or being fetched, 0 is passed
					// instead.
					maxAgeMillis = 1000 * 60 * 60 * 24;
					}
				else {
					maxAgeMillis = 0;
					}
				loadPlaylist(maxAgeMillis);
				}
			else {
				//
				// Creating our playlist
				//
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Radio251112/radio_playlist_900634_666270_251112";

				Playlist.PlaylistBuilder loadedBuilder = builder.loadFromResources(this,
					R.array.Radio251112_track_files,
					R.array.Radio251112_track_titles,
					R.array.Radio251112_track_descriptions,
					R.array.Radio251112_track_types);
				// Shuffle comes from the saved preference or its fallbacks, while repeat starts
				// OFF on every build.
				loadedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loadedBuilder.shuffleMode = getPlaylistMode();
				loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
				loadedBuilder.activityClassName = getClass().getName();
				playlist = loadedBuilder.build();
				refreshAdapter();
				}
			}
		else {
			// Only a fresh launch recomputes the flags. A restored instance keeps the values read
			// from the bundle.
			if (savedInstanceState == null)
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio251112_track_types, R.array.Radio251112_track_files);
			// If the manager is mid-expansion, the spinner is requested now. It stays owed until
			// the menu exists.
			if (Radio251112_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
				}
			}
		// Makes the hardware volume keys adjust music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdController.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
			}
		// -1 tells applyToolbarTheme to derive colors from the toolbar theme attribute.
		applyToolbarTheme(-1);
		}

	/**
	 * A themeColor of -1 means no explicit color. The text color then comes from the toolbar
	 * theme's primary text, and stays at its previous value if no toolbar theme attribute exists.
	 * controlColor becomes the theme's accent, or the text color when there is no theme. Only
	 * textColor is applied to the play, pause and stop icons and to the title and time text.
	 */
	private void applyToolbarTheme(int themeColor) {
		if (themeColor == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				textColor = themeColor;
				}
			}
		else {
			textColor = themeColor;
			}
		controlColor = textColor;
		int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			controlColor = ThemeUtils.getAccentColor(ThemeUtils.createThemedContext(this, toolbarTheme), textColor);
			}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
			}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
			}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(textColor);
			}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(textColor);
			}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
			}
		}

	@Override
	public final void onItemClick(int position) {
		// A negative position, such as the adapter's "no position" value, is ignored.
		if (position < 0) {
			return;
			}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		}

	/**
	 * Each entry's group id selects the action and its item id carries the list position;
	 * onContextItemSelected reads both back. Track info (group 6) is offered only when the item
	 * exists. Ringtone (group 1) also needs a device with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
			}
		if (!playlist.isValidIndex(position)) {
			return;
			}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
		if (ringtoneEnabled) {
			if (hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
		if (notificationSoundEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
		if (alarmSoundEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 is the track info sheet and dialog 3 the indeterminate "getting info" progress.
		// Both are managed dialogs, so onPrepareDialog fills them each time they are shown.
		switch (id) {
			case 2: {
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its fields and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				Dialog dialog = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							// Both the OK button and cancel clear showingTrackInfo, so a later
							// save does not reopen the sheet after recreation.
							public void onClick(DialogInterface arg0, int arg1) {
								showingTrackInfo = false;
								}
							})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface arg0) {
								showingTrackInfo = false;
								}
							})
						.create();
				return dialog;
				}
			case 3: {
				ProgressDialog  progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Cancelling the progress dialog cancels the fetch and clears pendingItem, so
					// a later save does not record a fetch. Removal happens only when a task
					// exists.
					public void onCancel(DialogInterface dialog) {
						if (loadTask != null) {
							loadTask.cancel(true);
							loadTask = null;
							pendingItem = null;
							removeDialog(3);
							}
						}
					});
				return progressDialog;
				}
			default:
				return super.onCreateDialog(id);
			}
		}

	@Override
	protected void onDestroy() {
		// Cancels any running metadata fetch and drops the service reference; unbinding already
		// happened in onStop.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
			}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
		}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdController.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				// Nothing is filled unless the sheet is meant to be showing and its view was
				// inflated.
				if (!showingTrackInfo || trackInfoView == null) return;
				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					// An empty or null title falls back to the track_has_no_title string.
					tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
				View vh = trackInfoView.findViewById(R.id.artist_heading);
				View vl = trackInfoView.findViewById(R.id.artist_line);
				TextView tx = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each optional field has a heading, a divider line and a text view. All three are
				// shown only when the value is non-empty and hidden with GONE otherwise, so no
				// empty heading appears. The same pattern repeats for album, year, stream status
				// and description.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (vh != null) vh.setVisibility(View.VISIBLE);
					if (vl != null) vl.setVisibility(View.VISIBLE);
					if (tx != null) {
						tx.setText(trackInfoArtist);
						tx.setVisibility(View.VISIBLE);
						}
					}
				else {
					if (vh != null) vh.setVisibility(View.GONE);
					if (vl != null) vl.setVisibility(View.GONE);
					if (tx != null) tx.setVisibility(View.GONE);
					}
				vh = trackInfoView.findViewById(R.id.album_heading);
				vl = trackInfoView.findViewById(R.id.album_line);
				tx = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (vh != null) vh.setVisibility(View.VISIBLE);
					if (vl != null) vl.setVisibility(View.VISIBLE);
					if (tx != null) {
						tx.setText(trackInfoAlbum);
						tx.setVisibility(View.VISIBLE);
						}
					}
				else {
					if (vh != null) vh.setVisibility(View.GONE);
					if (vl != null) vl.setVisibility(View.GONE);
					if (tx != null) tx.setVisibility(View.GONE);
					}
				vh = trackInfoView.findViewById(R.id.year_heading);
				vl = trackInfoView.findViewById(R.id.year_line);
				tx = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (vh != null) vh.setVisibility(View.VISIBLE);
					if (vl != null) vl.setVisibility(View.VISIBLE);
					if (tx != null) {
						tx.setText(trackInfoYear);
						tx.setVisibility(View.VISIBLE);
						}
					}
				else {
					if (vh != null) vh.setVisibility(View.GONE);
					if (vl != null) vl.setVisibility(View.GONE);
					if (tx != null) tx.setVisibility(View.GONE);
					}
				vh = trackInfoView.findViewById(R.id.shoutcast_heading);
				vl = trackInfoView.findViewById(R.id.shoutcast_line);
				tx = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (vh != null) vh.setVisibility(View.VISIBLE);
					if (vl != null) vl.setVisibility(View.VISIBLE);
					if (tx != null) {
						tx.setText(trackInfoShoutcast);
						tx.setVisibility(View.VISIBLE);
						}
					}
				else {
					if (vh != null) vh.setVisibility(View.GONE);
					if (vl != null) vl.setVisibility(View.GONE);
					if (tx != null) tx.setVisibility(View.GONE);
					}
				vh = trackInfoView.findViewById(R.id.description_heading);
				vl = trackInfoView.findViewById(R.id.description_line);
				tx = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (vh != null) vh.setVisibility(View.VISIBLE);
					if (vl != null) vl.setVisibility(View.VISIBLE);
					if (tx != null) {
						tx.setText(trackInfoDescription);
						tx.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the description has been laid out.
							// trackInfoScrollY is 0 for a new sheet and the saved offset after
							// recreation.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				else {
					if (vh != null) vh.setVisibility(View.GONE);
					if (vl != null) vl.setVisibility(View.GONE);
					if (tx != null) tx.setVisibility(View.GONE);
					}
				break;
				}
			case 3: {
				// Preparing the progress dialog is what starts the fetch for pendingItem, so
				// showDialog(3) must follow setting pendingItem.
				final AudioItem item = pendingItem;
				if (item == null) {
					// With nothing to fetch, the dialog is removed by a posted runnable, after
					// preparation finishes.
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								removeDialog(3);
								}
							});
						}
					return;
					}
				// Live streams use the stream metadata task on the uri, assets use the asset task
				// on an opened file descriptor, and anything else uses the url task. Each task
				// stores itself in loadTask so it can be cancelled.
				if (item.type.isLiveStream()) {
					// A live stream uri equal to lastFailedUri is not fetched again and gets an
					// empty TrackInfo at once.
					if (isNewUri(item.uri)) {
						pendingItem = item;
						MetadataTask.Listener callbacks = new MetadataTask.Listener() {
							@Override
							public void onMetadataReady(TrackInfo trackInfo) {
								// Recording the uri here makes isNewUri false for the next request
								// on the same stream, which then shows an empty sheet without a
								// network call.
								if (trackInfo == null || trackInfo == TrackInfo.empty()) lastFailedUri = item.uri;
								showTrackInfo(item, trackInfo);
								}
							};
						ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(callbacks);
						loadTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						}
					else {
						// No html to load.  Write an 'Empty' TrackInfo.
						showTrackInfo(item, TrackInfo.empty());
						}
					}
				else {
					pendingItem = item;
					MetadataTask.Listener callbacks = new MetadataTask.Listener() {
						@Override
						public void onMetadataReady(TrackInfo trackInfo) {
							showTrackInfo(item, trackInfo);
							}
						};
					if (item.isAsset()) {
						AssetMetadataTask afTask = new AssetMetadataTask(callbacks);
						loadTask = afTask;
						try {
							// The playlist's audio folder prefixes asset paths. Folder "audio" and
							// uri "a.mp3" open "audio/a.mp3"; a null or empty folder leaves the
							// uri unchanged.
							String path = item.uri;
							String dir = playlist.audioFolder;
							if (dir != null && !"".equals(dir)) {
								path = dir + "/" + path;
								}
							AssetFileDescriptor afd = getAssets().openFd(path);
							afTask.execute(new AssetFileDescriptor[]{afd});
							}
						catch (IOException ioe) {
							// If the asset cannot be opened, the fetch state is cleared and the
							// dialog is removed through the handler, so no task is left running.
							ioe.printStackTrace();
							loadTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(3);
										}
									});
								}
							return;
							}
						}
					else {
						UrlMetadataTask urlTask = new UrlMetadataTask(callbacks);
						loadTask = urlTask;
						urlTask.execute(new String[]{item.uri});
						}
					}
				return;
				}
			default:
				return;
			}
		}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share action is forced into the toolbar with its own icon, or removed entirely when
		// sharing is not shown.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
			}
		else {
			menu.removeItem(R.id.share);
			}
		// The refresh item is kept only for expandable playlists. A spinner owed from before the
		// menu existed is applied now that refreshMenuItem is set.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
				}
			}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
			}
		// Delegates to the base class's three-argument variant to finish the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
		}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// used marks items handled here. Unhandled items fall through to super, and so do the
		// shuffle items, because they apply the mode without setting used.
		boolean used = false;

		switch (item.getItemId()) {
			case R.id.refresh: {
				// The list position and playback state are saved before the expand replaces the
				// playlist.
				savePlaybackState();
				refreshPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				used = true;
				break;
				}
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_all:
			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
				Playlist.RepeatMode repeatMode = null;
				// Repeat changes apply only when a playlist exists; otherwise used stays false and
				// super is asked.
				if (playlist != null) {
					switch (item.getItemId()) {
						case R.id.repeat_mode_all: {
							repeatMode = Playlist.RepeatMode.ALL_TRACKS;
							break;
							}
						case R.id.repeat_mode_off: {
							repeatMode = Playlist.RepeatMode.OFF;
							break;
							}
						case R.id.repeat_mode_single: {
							repeatMode = Playlist.RepeatMode.ONE_TRACK;
							break;
							}
						}
					setRepeatMode(repeatMode, null);
					used = true;
					}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				used = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					}
				used = true;
				break;
			case R.id.share: {
				// Share text is chosen in order: the service's now-playing text plus a shareable
				// uri when a track is loaded; else the formatted current playlist item; else the
				// generic listening_to text with the app title. Example: a loaded track titled
				// "Jazz Hour" with a shareable uri gives the formatted listening_to text, a space,
				// then the uri.
				String nowPlayingText = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();
					// Text equal to the no_track placeholder is treated as no title, so the
					// placeholder never reaches the share text.
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
						}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText = nowPlayingText + " ";
							}
						nowPlayingText = nowPlayingText + audioItem.uri;
						}
					}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					nowPlayingText = getNowPlayingText(audioItem);
					}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(
								R.string.listening_to,
								AppTitles.getTitle(this, appTitleId)
							);
					}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				used = true;
				break;
				}
			}
		boolean rv;
		if (!used) {
			if (super.onOptionsItemSelected(item)) {
				rv = true;
				}
			else {
				rv = false;
				}
			}
		else {
			rv = true;
			}
		return rv;
		}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that the instance is being kept through a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
		}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react to a restart. The manager's status decides the step:
		// EXPANDED runs a new expand, SAVED reloads the file with a one-day max age, and any other
		// status changes nothing.
		if (playlistExpandable) {
			AdController.refresh();
			PlaylistStatus result = Radio251112_PlaylistManager.readStatus(this);
			if (result == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
				}
			else if (result == PlaylistStatus.SAVED) {
				long maxAgeMillis;
				maxAgeMillis = 1000 * 60 * 60 * 24;
				loadPlaylist(maxAgeMillis);
				}
			}
		}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list scroll position and playback state on every pause, so refreshAdapter can
		// restore the scroll later.
		savePlaybackState();
		retainingInstance = false;
		}

	@Override
	protected void onUserLeaveHint() {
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is written only when a fetch is running, so its presence on restore
		// means "resume the fetch".
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
			}
		outState.putString("LastBad7Html", lastFailedUri);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// offset is stored and onCreate defaults it to 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
					}
				}
			}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is read at each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds with the START action and the player-type extra unless a binding is already made
		// or in progress. BIND_AUTO_CREATE creates the service if it is not running.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.velvivia.musicalexaamazik.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			}

		// Receivers are registered only when null. onStop unregisters and nulls them, so each
		// start gets exactly one fresh registration of each.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velvivia.musicalexaamazik.broadcast.STATE_CHANGED");
			filter.addAction("com.velvivia.musicalexaamazik.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.velvivia.musicalexaamazik.broadcast.POSITION_CHANGED");
			filter.addAction("com.velvivia.musicalexaamazik.broadcast.TRACK_CHANGED");
			filter.addAction("com.velvivia.musicalexaamazik.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
				}
			}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velvivia.musicalexaamazik.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.velvivia.musicalexaamazik.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
				}
			}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velvivia.musicalexaamazik.Radio251112.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.velvivia.musicalexaamazik.Radio251112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.velvivia.musicalexaamazik.Radio251112.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.velvivia.musicalexaamazik.Radio251112.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.velvivia.musicalexaamazik.Radio251112.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
				}
			}

		// Covers the case where the service connected before this start. If it has not connected
		// yet, onServiceConnected repeats this.
		updatePlaybackUi();
		}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves an expandable playlist at stop unless the manager is already saving or expanding
		// it.
		if (playlistExpandable && !Radio251112_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
			}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
			}
		// unbindService throws for a connection that is not bound, so it is called only when a
		// binding was made or requested.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
			}
		stopBlinking();
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
			}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
			}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
			}
		// The progress updates stop with the screen; the next connection starts them again.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
			}
		// Nulling trackTitleView makes the next updatePlaybackUi set the title again, since it
		// writes the title only when the view is unset. The seek bar is looked up again when
		// needed.
		trackTitleView = null;
		seekBar = null;
		// Clears the spinner and the owed flag, so a stopped screen does not restart a stale
		// spinner.
		hideRefreshProgress();
		}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
		// A background of -1 means no swatch color, and the control bar keeps its background. The
		// foreground goes to applyToolbarTheme, where -1 again means "use the theme".
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
				}
			}
		applyToolbarTheme(fgColor);
		}

	private void updatePlaybackUi() {
		// This is called from onStart, after possible onServiceConnected
		if (audioService != null) {
			// Nothing is updated unless the service is playing this playlist, so another screen's
			// playback never shows here.
			if (isPlaylistPlaying()) {
				if (audioService.isTrackLoaded()) {
					// The title is written only when trackTitleView is null, that is after onStop
					// or playTrack. Broadcasts keep it current otherwise.
					if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getSeekPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
						}
					else {
						setCurrentTimeText("0:00");
						}
					if (audioService.isPlaying()) {
						if (timeCurrentView != null) {
							// Removing pending callbacks before posting ensures only one progress
							// loop runs; two chains would tick twice a second.
							timeCurrentView.removeCallbacks(progressUpdater);
							timeCurrentView.postDelayed(progressUpdater, 1000);
							}
						}
					}
				else {
					setCurrentTimeText("0:00");
					}
				// Buttons reflect playing state only for this playlist; updatePlayPauseButtons
				// applies the same check again.
				updatePlayPauseButtons(audioService.isPlaying());
				}
			}
		}

	private boolean isPlaylistPlaying() {
		// Only the service's playlist identity is compared here, not which track is playing.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettingsPermission. If write-settings access
		// was granted, the ringtone flow continues with the storage permission step. Otherwise the
		// pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
					}
				}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
				}
			}
		super.onActivityResult(requestCode, resultCode, data);
		}

	/**
	 * Request codes 1, 2 and 3 are the context menu groups and select ringtone, notification or
	 * alarm. pendingTrackIndex holds the track position here. The pending pair is cleared after
	 * every result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					}
				break;
				}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
				break;
				}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					}
				break;
				}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
				}
			}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
		}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the list position stored by onCreateItemContextMenu, and the group id
		// selects the action. An id of -1 is passed to super.
		int position = item.getItemId();
		if (position == -1) return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
			// Ringtone, notification and alarm each take two steps: write-settings access first,
			// through a dialog and onActivityResult, then the storage permission. Each step
			// carries the action code and position in the pending pair.
			case 1: {		// Ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						// The second argument is the track position. It is stored as
						// pendingTrackIndex and later passed to setRingtoneFromItem as the
						// position.
						requestRingtonePermission(1, position);
						}
					else {
						requestWriteSettingsPermission(1, position);
						}
					}
				break;
				}
			case 2: {		// Notification Sound
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, position);
						}
					else {
						requestWriteSettingsPermission(2, position);
						}
					}
				break;
				}
			case 3: {		// Alarm Sound
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, position);
						}
					else {
						requestWriteSettingsPermission(3, position);
						}
					}
				break;
				}
			case 4: {		// Share
				// Builds share text from the chosen item rather than from current playback, and
				// falls back to the generic listening_to text when the item gives none.
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String nowPlayingText = getNowPlayingText(audioItem);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(
										R.string.listening_to,
										AppTitles.getTitle(this, appTitleId)
									);
								}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					if (shareIntent != null) {
						startActivity(shareIntent);
						}
					}
				break;
				}
			case 11: {		// Download now
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own code from RequestCodes.next().
						// PendingIntents that differ only in extras count as the same one, so
						// distinct codes keep each download's play intent separate.
						int requestId = RequestCodes.next();
						String title = audioItem.title;
						// The play intent carries the track index, playlist id and manager prefix,
						// plus a nested pending load intent for the saved playlist file. The cache
						// service hands it back after downloading, so the track can start playing.
						Intent intent = new Intent("com.velvivia.musicalexaamazik.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.velvivia.musicalexaamazik.extra.TRACK_INDEX", position);
						intent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							intent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYLIST_ID", playlist.id);
							}
						intent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYLIST_MANAGER_PREFIX", Radio251112_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.velvivia.musicalexaamazik.extra.TITLE", title);
							}
						Intent loadIntent = Radio251112_PlaylistManager.createLoadIntent(this, "Radio251112_playlist.json");
						intent.putExtra(
								"com.velvivia.musicalexaamazik.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0)
							);
						PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent, 0);
						if (pendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
							}
						// A bound cache service is called directly. Otherwise the same download is
						// requested by starting the cache service with the DOWNLOAD action and the
						// autoplay extras.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							}
						else {
							Intent downloadIntent = new Intent("com.velvivia.musicalexaamazik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.velvivia.musicalexaamazik.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.velvivia.musicalexaamazik.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.velvivia.musicalexaamazik.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
							}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						}
					}
				break;
				}
			case 12: {		// Queue for download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Queued downloads use the same direct-call or intent fallback, but with
						// autoplay off and no play intent.
						if (audioCacheService != null) {
							audioCacheService.queueDownload(audioItem.uri);
							}
						else {
							Intent intent = new Intent("com.velvivia.musicalexaamazik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.velvivia.musicalexaamazik.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.velvivia.musicalexaamazik.extra.AUTOPLAY", false);
							startService(intent);
							}
						}
					}
				break;
				}
			case 13: {		// Cancel download
				// Cancelling has no intent fallback and needs a bound cache service.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				break;
				}
			case 14:		// Play
			case 15: {		// Start playing
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
				}
			// Pause and stop act only when the selected row is the current track of the playlist
			// the service holds; any other row is ignored.
			case 16: {		// Pause (i.e. position preserved)
				boolean inThisPlaylist;
				if (audioService != null && playlist != null) {
					inThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (inThisPlaylist) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						}
					}
				break;
				}
			case 17: {		// Stop
				boolean inThisPlaylist;
				if (audioService != null && playlist != null) {
					inThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (inThisPlaylist) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						}
					}
				break;
				}
			case 18: {		// Reset position
				// If the row is the service's current track, that track restarts and its cached
				// progress resets to 0. Otherwise only the cached progress resets, which needs the
				// cache service. The list is redrawn whenever something changed.
				boolean needSync = false;
				boolean inThisPlaylist = false;
				if (audioService != null && playlist != null) {
					inThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (inThisPlaylist) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						audioService.restartCurrentTrack();
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getItemUri(position), 0);
							}
						needSync = true;
						}
					else {
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getItemUri(position), 0);
							needSync = true;
							}
						}
					if (needSync) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							}
						}
					}
				break;
				}
			case 19: {		// Delete from cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem.uri);
							}
						else {
							Intent intent = new Intent("com.velvivia.musicalexaamazik.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.velvivia.musicalexaamazik.extra.FROM_URI", audioItem.uri);
							startService(intent);
							}
						}
					}
				break;
				}
			case 6: {		// Track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Showing dialog 3 makes onPrepareDialog start the fetch for this item, so
						// pendingItem is set first.
						pendingItem = audioItem;
						showDialog(3);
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
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.play: {
					// Play pushes this playlist to the service and starts its current index, or 0
					// when there is no playlist.
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
								.putExtra(
										"com.velvivia.musicalexaamazik.extra.TRACK_INDEX",
										playlist != null ? playlist.getCurrentIndex() : 0
									)
								.putExtra(
										"com.velvivia.musicalexaamazik.extra.PLAYER_TYPE",
										3
									);
						startService(intent);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						}
					break;
					}
				case R.id.pause: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						}
					break;
					}
				case R.id.stop: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						}
					break;
					}
				case R.id.prev:
					// When the service is playing this playlist, previous and next are forwarded
					// to it. Otherwise only the local cursor moves and the rows are redrawn,
					// without starting playback.
					if (isPlaylistPlaying()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
						}
					else if (playlist != null) {
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							}
						}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					break;
				case R.id.next:
					if (isPlaylistPlaying()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
						}
					else if (playlist != null) {
						playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							}
						}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					break;
				case R.id.indicator_shuffle: {
					// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved
					// mode.
					Playlist.ShuffleMode playlistMode = getPlaylistMode();
					if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
						playlistMode = Playlist.ShuffleMode.SHUFFLE;
						setShuffleMode(playlistMode, getString(R.string.audio_shuffle_is_on));
						}
					else {
						playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
						setShuffleMode(playlistMode, getString(R.string.audio_shuffle_is_off));
						}
					}
					break;
				case R.id.indicator_repeat: {
					// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; no
					// playlist counts as OFF.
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
					break;
					}
				}
			}
		}

	/**
	 * Looks the view up lazily, so it works after onStop nulls other views and when the controls
	 * lack the view.
	 */
	private void setCurrentTimeText(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
			}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
			}
		}

	private void setTrackTitle(String title) {
		// statusText is stored even when no title view exists, so it is saved and restored across
		// recreation.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
			}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
			}
		}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when the service is playing and it is playing this playlist.
		isPlaying = isPlaying && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
			}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
			}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
			}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
			}
		}

	/**
	 * Builds "title (artist, album, year)" with empty parts skipped, then appends the uri for
	 * links. Example: title "Song", artist "A", year "1999" give "Song (A, 1999)". Without a title
	 * the uri is used, and a result that is not empty goes into the listening_to string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if (hasArtist) {
						title = title + artist;
						}
					if (hasAlbum) {
						if (hasArtist) title = title + ", ";
						title = title + album;
						}
					if (hasYear) {
						if (hasArtist || hasAlbum) title = title + ", ";
						title = title + year;
						}
					title = title + ")";
					}
				if (item.hasShareableUri()) {
					if (title.length() > 0) title = title + " ";
					title = title + item.uri;
					}
				result = title;
				}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					result = item.uri;
					}
				}
			}
		return result.length() > 0 ? getString(R.string.listening_to, result) : result;
		}

	/**
	 * A null uri is never new; only a uri that differs from lastFailedUri is.
	 */
	private boolean isNewUri(String uri) {
		return uri != null && !uri.equals(lastFailedUri);
		}

	/**
	 * Needs a bound cache service and a non-empty path. It resolves the path through the cache
	 * service and checks for the file, which CacheSyncTask does on its background thread.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getPath(path)).exists();
		}

	void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
		// Fetch state is cleared at once. The UI work is posted to the handler, so it runs on that
		// thread whatever thread delivers the metadata.
		loadTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					String description;
					if (trackInfo != null && trackInfo != TrackInfo.empty()) {
						String separator = System.getProperty("line.separator");
						// With metadata, the title is the item title, two line separators, then
						// the stream's song title. "Radio One" and "Track X" give "Radio One", a
						// blank line, "Track X". An empty song title leaves just the item title.
						trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + separator + separator +
								trackInfo.getSongTitle() : item.title;
						// The status block lists online or offline, current and unique listeners,
						// peak, maximum and bitrate, one per line. It is shown in the stream
						// section, while artist, album and year are blanked so their sections
						// hide.
						description = getString(trackInfo.serverStatus != 0 ?
									R.string.metadata_status_online : R.string.metadata_status_offline
								) + separator +
								getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator +
								getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator +
								getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator +
								getString(R.string.metadata_bitrate, trackInfo.bitrate);
						}
					else {
						trackInfoTitle = item.title;
						description = "";
						}
					trackInfoShoutcast = description;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					}
				});
			}
		}

	/**
	 * Sets the playlist cursor, then reads the item through the adapter. Without an item or a
	 * service nothing is sent.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
			}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.velvivia.musicalexaamazik.extra.TRACK_INDEX", index);
				startService(intent);
				// Nulling trackTitleView makes the next updatePlaybackUi write the new title.
				trackTitleView = null;
				// If the service is not bound, it is bound with the same play intent, and
				// onServiceConnected refreshes the UI. Otherwise the UI is refreshed now.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
					}
				else {
					updatePlaybackUi();
					}
				}
			}
		}

	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
			}
		// The first call creates the adapter with this activity as context, click listener and
		// context-menu listener. Later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio251112
					));
			}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				}
			}
			// This store is the activity's own preferences, where savePlaybackState writes
			// "listIndex". It is separate from the named file used for shuffle and repeat modes.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(index);
				}
			if (playlist != null && audioService != null) {
				boolean otherPlaylist;
				boolean stopped;
				// Auto-play starts only if the service is stopped, or paused while holding another
				// playlist; && binds tighter than ||. A service playing any playlist is never
				// interrupted. Example: paused on this same playlist gives no auto-play.
				if (autoPlayTrack >= 0) {
					otherPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
					stopped = audioService.isStopped();
					if (stopped || audioService.isPaused() && otherPlaylist) {
						playTrack(autoPlayTrack);
						}
					autoPlayTrack = -1;
					autoPlayPending = false;
					}
				else if (autoPlayPending) {
					otherPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
					stopped = audioService.isStopped();
					if (stopped || audioService.isPaused() && otherPlaylist) {
						playTrack(0);
						}
					autoPlayPending = false;
					}
				}
		}

	private boolean canWriteSettings() {
		boolean rv;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Before API 23 (M) there is no separate write-settings grant, so writing is treated
			// as allowed.
			rv = Settings.System.canWrite(this);
			}
		else {
			rv = true;
			}
		return rv;
		}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
		// hides the ringtone option.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

	/**
	 * A named preference file, separate from the per-activity preferences that hold the list
	 * position. Shuffle and repeat modes are stored here.
	 */
	private SharedPreferences getPreferences() {
		return getSharedPreferences("com.velvivia.musicalexaamazik.AudioActivity", Context.MODE_PRIVATE);
		}

	private Playlist.ShuffleMode getPlaylistMode() {
		// A saved PLAYLIST_MODE wins; otherwise the playlist's mode, then the service's, then
		// SEQUENTIAL. valueOf requires the stored string to be an exact constant name, which
		// setShuffleMode guarantees by writing name().
		String savedMode = getPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode playlistMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (playlistMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
				}
			if (audioService != null) {
				return audioService.getShuffleMode();
				}
			playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		return playlistMode;
		}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// The position is the first fully visible row; -1, when none is fully visible, is
			// stored as 0. commit writes synchronously, so the values exist before the screen
			// stops.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) position = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
						}
					editor.commit();
					}
				}
			}
		}

	/**
	 * Reconciles the cache service's per-uri records with the files on disk and with the service's
	 * playback state on a background thread. activity must be set before execute. When the service
	 * is connected, playing, streaming and paused states are also updated; otherwise only the
	 * saved and downloaded flags are fixed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio251112 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			Playlist thisPlaylist = activity.playlist;
			if (thisPlaylist != null && activity.audioCacheService != null) {
				boolean canCache = NetworkUtils.isCachingAllowed();
				boolean canDownload = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean activePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For another playlist the active item is an empty item, so activeTrack should
					// come out false for every row.
					AudioItem activeItem = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean activeTrack = audioItem.isSameTrack(activeItem);
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A saved record whose file is gone, or whose caching is now
								// disallowed, is marked unsaved. A downloaded but unsaved record
								// becomes saved if its file exists, or is reset to NONE.
								if (cacheItem.saved) {
									if (!(canCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setItemSaved(uri, false);
										changed = true;
										}
									}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (canCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemSaved(uri, true);
										}
									else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
									changed = true;
									}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued records are re-queued when downloading is allowed and the
								// item can be downloaded. PLAYING or STREAMING records that are
								// not the active track become STOPPED.
								if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(audioItem.uri);
										}
									}
								else if ((cacheState == CacheItem.CacheState.PLAYING ||
														cacheState == CacheItem.CacheState.STREAMING)
										&& (!activePlaylist || !activeTrack)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
									}
								}
							// The active track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused. Any other state leaves the record
							// as it is.
							if (activePlaylist && activeTrack) {
								CacheItem.CacheState status;
								if (activity.audioService.isPlaying()) {
									status = activity.audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
										}
									status = CacheItem.CacheState.PAUSED;
									}
								activity.audioCacheService.setItemStatus(uri, status);
								changed = true;
								}
							}
						}
					}
				else {
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.saved) {
									if (canCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
										}
									activity.audioCacheService.setItemSaved(uri, false);
									}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
										}
									if (canCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemSaved(uri, true);
										}
									else {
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
		protected final void onCancelled() {
			}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The adapter is redrawn only when something changed and the task was not cancelled,
			// which avoids touching a stopped screen.
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						}
					}
				}

			}
		}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache broadcasts need no handling here.
			}
		}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this playlist, so another
			// screen's playback leaves this one unchanged.
			if (!isPlaylistPlaying()) {
				return;
				}
			if ("com.velvivia.musicalexaamazik.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.velvivia.musicalexaamazik.extra.STATE");
				// The STATE extra must be a PlaybackState constant name. Any state change also
				// redraws the list rows after the switch.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the new title and the pause button, stops blinking and
					// resets the elapsed time, before any position arrives.
					case Preparing: {
						if (audioService != null) {
							String titleText = audioService.getNowPlayingText();
							setTrackTitle(titleText);
							}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
							}
						setCurrentTimeText("0:00");
						break;
						}
					case Playing: {
						// Playing runs a full UI refresh, which restarts the one-second progress
						// loop.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
						}
					case Paused: {
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
							}
						break;
						}
					case Stopped: {
						if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is cleared unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
							}
						break;
						}
					default:
						break;
					}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					}
				}
			else if ("com.velvivia.musicalexaamazik.broadcast.POSITION_CHANGED".equals(action)) {
				int position;
				if (seekBar != null) {
					position = intent.getIntExtra("com.velvivia.musicalexaamazik.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
					}
				else {
					position = intent.getIntExtra("com.velvivia.musicalexaamazik.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
					}
				}
			else if ("com.velvivia.musicalexaamazik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.velvivia.musicalexaamazik.extra.NOW_PLAYING_TEXT");
				// An empty text is replaced by no_track. A non-empty text that arrives while the
				// service is stopped clears the title instead, unless the title already reads
				// no_track.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
							}
						}
					}
				else {
					text = getString(R.string.no_track);
					}
				setTrackTitle(text);
				}
			else if ("com.velvivia.musicalexaamazik.broadcast.TRACK_CHANGED".equals(action)) {
				}
			else if ("com.velvivia.musicalexaamazik.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.velvivia.musicalexaamazik.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
					}
				}
			}
		}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.velvivia.musicalexaamazik.SetRingtoneService.RINGTONE_SET".equals(action)) {
				}
			else if ("com.velvivia.musicalexaamazik.SetRingtoneService.ERROR".equals(action)) {
				}
			}
		}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.velvivia.musicalexaamazik.Radio251112.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the swap: true when the service has no playlist or holds the
				// same one, so the new instance can replace it.
				boolean playlistPlaying = audioService != null &&
						(audioService.getPlaylist() == null ||
											audioService.getPlaylist().isSamePlaylist(playlist));
				// Reloaded playlists always get repeat OFF and the preferred shuffle mode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist managedPlaylist = Radio251112_PlaylistManager.getCurrentPlaylist();
				if (managedPlaylist != null) {
					playlist = managedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					attachPlaylistToService(playlist);
					refreshAdapter();
					// A loaded playlist is saved again at once; the expanded path skips this
					// because its expand request already asks the manager to save.
					savePlaylist();
					if (playlistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						}
					updatePlaybackUi();
					if (audioService != null) {
						if (isPlaylistPlaying()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (titleBlinker != null)
									titleBlinker.start();
								}
							}
						}
					}
				}
			else if ("com.velvivia.musicalexaamazik.Radio251112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A file that could not be loaded is rebuilt by expanding from the resource
				// arrays.
				refreshPlaylist();
				}
			else if ("com.velvivia.musicalexaamazik.Radio251112.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistPlaying = audioService != null &&
						(audioService.getPlaylist() == null ||
											audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist managedPlaylist = Radio251112_PlaylistManager.getCurrentPlaylist();
				if (managedPlaylist != null) {
					playlist = managedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					attachPlaylistToService(playlist);
					refreshAdapter();
					if (playlistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						}
					}
				hideRefreshProgress();
				}
			else if ("com.velvivia.musicalexaamazik.Radio251112.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				}
			else if ("com.velvivia.musicalexaamazik.Radio251112.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This local statusText holds the manager's status extra and hides the field of
				// the same name. Only ERROR_EXPANDING has an effect, clearing the spinner.
				String statusText = intent.getStringExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
						}
					}
				}
			}
		}

	/**
	 * Callers set playlist to the managed playlist first, so the isEqualTo check compares the
	 * service's list with the new one. When they differ but share an identity, the service's
	 * current track is carried over. When the service holds an unrelated playlist, nothing
	 * changes. Example: the service at index 4 but playing another item, found at 7 in the new
	 * list, sets index 7.
	 */
	private void attachPlaylistToService(Playlist managedPlaylist) {
		if (audioService != null && managedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(managedPlaylist)) {
						return;
						}
					int currentTrack = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if the item there matches the service's
					// current item. Otherwise the item is looked up in the new list, first by
					// item, then by uri.
					if (currentTrack == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentTrack = managedPlaylist.indexOfItem(item);
							if (currentTrack == -1) {
								currentTrack = managedPlaylist.indexOfUri(item.uri);
								}
							}
						else {
							currentTrack = -1;
							}
						}
					// setCurrentIndex is called only when isValidIndex accepts the index that was
					// found.
					if (managedPlaylist.isValidIndex(currentTrack)) {
						managedPlaylist.setCurrentIndex(currentTrack);
						}
					}
				// The new list takes the service's playback state before it replaces the service's
				// playlist.
				managedPlaylist.playbackState = audioService.getPlaybackState();
				}
			audioService.setPlaylist(managedPlaylist);
			audioService.playerType = 3;
			}
		}

	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		// The pending pair is stored before the dialog, so onActivityResult can continue the same
		// action for the same row.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// OK opens the system write-settings screen for this package; the result
						// returns to onActivityResult with code 50. The cancel button reaches the
						// default case and clears the pending pair.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.velvivia.musicalexaamazik"));
						startActivityForResult(intent, 50);
						return;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						return;
					}
				}
			};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
				}
			};
		showPermissionDialog(message, clickListener, cancelListener);
		}

	/**
	 * One Toast is reused, so rapid mode toggles replace the message instead of queueing several.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
			if (toast != null) {
				toast.setText(text);
				toast.show();
				}
			}
		}

	private void requestRingtonePermission(final int requestCode, final int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		// Without storage permission, a rationale dialog is shown first when the system asks for
		// one, and the request is made only after OK. Either way the result returns to
		// onRequestPermissionsResult with the same code, 1 to 3.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
															PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(
												Radio251112.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode
											);
								break;
								}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
								}
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
								}
							}
						}
					};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						}
					};
				showPermissionDialog(message, clickListener, cancelListener);
				}
			else {
				ActivityCompat.requestPermissions(
												this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												requestCode
											);
				}
			}
		else {
			// Permission is already held, so the action runs now and the pending pair is cleared
			// here.
			switch (requestCode) {
				case 1: {
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
					}
				case 2: {
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
					}
				case 3: {
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
					}
				}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
			}
		}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
														DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener, which tells them apart by the which argument.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);
		Dialog dialog = builder.create();
		dialog.show();
		}

	private void setRingtoneFromItem(int position, int type) {
		// Needs mounted external storage and a valid row. Live streams are refused, and so is the
		// ringtone type on devices without telephony. Otherwise the item, folder and type are
		// handed to SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
						}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
						}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.velvivia.musicalexaamazik.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.velvivia.musicalexaamazik.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
					intent.putExtra("com.velvivia.musicalexaamazik.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
					}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
				}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
			}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}

	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
				}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
				break;
				}
			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
				break;
				}
			default: {
				// Only the three RingtoneManager types used in this class are accepted; any other
				// value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
				}
			}
		return getString(resId);
		}

	private void loadPlaylist(long maxAgeMillis) {
		// Asks the manager to load the saved JSON file no older than maxAgeMillis. The outcome
		// arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent("com.velvivia.musicalexaamazik.Radio251112.PlaylistManager.action.LOAD", null, this, Radio251112_PlaylistManager.class);
		intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME", "Radio251112_playlist.json");
		intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
		}

	private static String getAnalyticsEventName() {
		// Lower-casing "Radio" gives "radio_event".
		String prefix = "Radio";
		prefix = prefix.toLowerCase();
		return prefix + "_event";
		}

	private void stopBlinking() {
		// The blinker is stopped only when the time view is known. The view is then forced
		// visible, since the last tick may have hidden it.
		if (titleBlinker != null && timeCurrentView != null) {
			titleBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
			}
		}

	private void refreshPlaylist() {
		String action = "com.velvivia.musicalexaamazik.Radio251112.PlaylistManager.action.EXPAND";
		Context context = getApplicationContext();
		Intent intent = new Intent(action, null, context, Radio251112_PlaylistManager.class);
		// An empty playlist with the shared id and the current modes is placed in the manager. The
		// manager then expands it from the four resource arrays and saves the result to the JSON
		// file. The new list arrives as PLAYLIST_EXPANDED, which also hides the spinner.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Radio251112/radio_playlist_900634_666270_251112";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = getClass().getName();
		Playlist managedPlaylist = builder.build();
		Radio251112_PlaylistManager.setCurrentPlaylist(managedPlaylist);
		intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILES_RES_ID", R.array.Radio251112_track_files);
		intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio251112_track_titles);
		intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio251112_track_descriptions);
		intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio251112_track_types);
		intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME", "Radio251112_playlist.json");
		intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();

		}

	private void savePlaylist() {
		String action = "com.velvivia.musicalexaamazik.Radio251112.PlaylistManager.action.SAVE";
		Intent intent = new Intent(action, null, this, Radio251112_PlaylistManager.class);
		intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME", "Radio251112_playlist.json");
		// The manager takes the playlist from its static current slot, so the slot is set before
		// the SAVE request starts.
		Radio251112_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
		}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastLabel) {
		// The mode goes to the service, the local playlist and the REPEAT_MODE preference. The
		// toast appears only for toggles that pass a label.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
			}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
			}
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
				}
			}
		if (toastLabel != null && toastLabel.length() > 0) {
			showToast(toastLabel);
			}
		}

	private void setShuffleMode(Playlist.ShuffleMode playlistMode, String toastLabel) {
		// Both the local and the service playlist objects are updated, since they may be different
		// instances. The mode is persisted as a constant name for getPlaylistMode.
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
			}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
			}
		else {
			servicePlaylist = null;
			}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;
			}
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
				}
			}
		if (toastLabel != null && toastLabel.length() > 0) {
			showToast(toastLabel);
			}
		}

	private void showRefreshProgress() {
		// With the menu item present, its action view becomes the spinner and nothing is owed.
		// Without it, refreshInProgress is set, so onCreateOptionsMenu shows the spinner once the
		// item exists.
		boolean needAction = refreshMenuItem == null;
		if (!needAction) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			}
		refreshInProgress = needAction;
		}

	private void hideRefreshProgress() {
		// Restores the plain refresh icon and cancels any owed spinner.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
			}
		refreshInProgress = false;
		}
	}
