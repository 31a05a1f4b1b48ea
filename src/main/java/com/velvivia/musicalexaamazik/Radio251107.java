/*
 * Shows one radio playlist as a RecyclerView list with play, pause and stop controls, and forwards
 * playback commands to a bound AudioService as action intents. onCreate either builds the playlist
 * from resource arrays or, when Playlist.isExpandable says so, asks the
 * Radio251107_PlaylistManager service to load or expand it, then waits for the PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED local broadcast. onStart binds AudioService and AudioCacheService and
 * registers three local receivers, and onStop saves, unbinds and unregisters them, so the two must
 * stay paired. The playlist, audioService and cacheService fields are shared by the service
 * connections, the receivers, the context-menu actions and CacheSyncTask. The row context menu
 * drives track-info dialogs, ringtone, notification and alarm requests with their permission
 * steps, and per-track download actions.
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

/**
 * The activity handles its own control buttons as well as the adapter's row clicks and row
 * context-menu requests, which is why refreshTrackList passes it to PlaylistAdapter three times.
 */
public class Radio251107 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static final String SCREEN_NAME = "Radio";

	/**
	 * Static, so every instance shares one helper; isParentReachable passes it the "material" key.
	 */
	private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();

	/**
	 * Sentinel colour that onCreate passes to applyToolbarTheme and that onToolbarSwatchReady
	 * compares against; it makes applyToolbarTheme take the control colour from the toolbar theme.
	 */
	private static final int NO_COLOR_CHOSEN = -1;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult. The three
	 * codes below serve both as storage-permission request codes and as values of
	 * pendingPermissionRequest, and requestPermissionThenSet and onRequestPermissionsResult map
	 * each one to a RingtoneManager sound type.
	 */
	private static final int REQUEST_WRITE_SETTING = 50;
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;

	/**
	 * Dialog ids for showDialog: onCreateDialog builds each dialog and onPrepareDialog fills it
	 * before it is shown.
	 */
	static final int DIALOG_INFO_LIST = 2;
	static final int DIALOG_TRACK_INFO_PROGRESS_DIALOG = 3;

	/**
	 * In the track context menu, the group id selects the action and the item id carries the track
	 * index (see onCreateItemContextMenu and onContextItemSelected).
	 */
	private static final int GROUP_RINGTONE = 1;
	/**
	 * onCreateItemContextMenu adds items in the info, ringtone, notification, alarm and share
	 * groups, and onContextItemSelected also handles the play, download, pause, stop, reset and
	 * delete groups numbered 11 to 19.
	 */
	private static final int GROUP_NOTIFICATION_SOUND = 2;
	private static final int GROUP_ALARM_SOUND = 3;
	static final int GROUP_SHARE = 4;
	static final int GROUP_INFO = 6;
	private static final int GROUP_PLAY_DOWNLOAD = 11;
	private static final int GROUP_DOWNLOAD_TRACK = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY_TRACK = 14;
	private static final int GROUP_SELECT_TRACK = 15;
	private static final int GROUP_PAUSE_TRACK = 16;
	private static final int GROUP_STOP_TRACK = 17;
	private static final int GROUP_RESET_TRACK = 18;
	private static final int GROUP_DELETE_DOWNLOAD = 19;

	/**
	 * Bundle keys that onSaveInstanceState writes and onCreate reads back; renaming one loses any
	 * value that was saved under the old name.
	 */
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_ACTION_SPINNING = "StartProgressWhenActionReady";
	private static final String STATE_ACTION_VISIBLE = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";

	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle. It is kept in the saved state, and AudioServiceReceiver
	 * compares it with the no_track string before it blanks the title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * True from the moment cacheConnection connects until onStop unbinds; onStart binds the cache
	 * service only while this is false.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Started by cacheConnection when a playlist already exists; onStop cancels it and drops the
	 * reference.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills its
	 * fields and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset and texts shown by the track-info dialog. showTrackInfo fills them,
	 * onSaveInstanceState saves them and onCreate restores them, so a recreated dialog shows the
	 * same content.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose info has been requested. When it is non-null, onPrepareDialog for the progress
	 * dialog starts a metadata fetch, and onCreate treats a restored value as an info request
	 * still in progress.
	 */
	AudioItem pendingTrack;
	/**
	 * The running metadata fetch; it is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	MetadataTask loadTask;
	/**
	 * URI of the last live stream whose metadata came back null or empty. isNewUri refuses a
	 * second fetch for that same URI, so the dialog then shows empty info at once.
	 */
	volatile String lastFailedUri;

	/**
	 * True when Playlist.isExpandable reports that the resource arrays need the playlist manager.
	 * It chooses between the manager path and building the list directly, and onStop and onRestart
	 * act only while it is true.
	 */
	private boolean playlistExpandable;
	/**
	 * When this is true and no autoPlayTrack is set, the audio connection or refreshTrackList
	 * plays track 0. onCreate clears it, and both consumers clear it after they act.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Held only while refreshVisible is true; startRefreshSpinner and stopRefreshSpinner swap its
	 * action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made while refreshMenuItem is still null, so onCreateOptionsMenu
	 * can start the spinner once the menu exists; startRefreshSpinner clears it when it shows the
	 * spinner.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh entry; onCreate sets it when the
	 * playlist is expandable.
	 */
	private boolean refreshVisible;
	/**
	 * True while the track-info dialog should be shown. The dialog's OK button and its cancel both
	 * clear it, and it is saved in state.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private AudioCacheListener audioCacheListener;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Stays -1 until onCreate resolves the default title id; the app title then fills share texts
	 * that have no track text.
	 */
	int appTitleId = -1;
	/**
	 * Sound request waiting for a permission or for the write-settings screen, together with the
	 * track it applies to. A value of -1 in either field means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;

	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the toast already
	 * on screen instead of queueing another.
	 */
	private Toast toast = null;

	/**
	 * Initial tints that applyToolbarTheme recomputes; controlColor keeps this value when no
	 * colour is passed and the toolbar_theme attribute does not resolve.
	 */
	private int controlColor = -536870913;
	private int toolbarThemeColor = -536870913;

	/**
	 * serviceBinding is set before bindService, so a repeated onStart or a playTrack call does not
	 * bind again while a connection is pending. onStop unbinds when either flag is set and clears
	 * both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * These flags gate both the context-menu entries and their handlers in onContextItemSelected;
	 * with these values only the info and share entries appear.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is shown as an action with an icon or
	 * removed from the menu.
	 */
	private boolean shareMenuVisible = true;

	/**
	 * Flipped on every blink tick.
	 */
	private boolean timeVisible = false;

	/**
	 * Created together with the activity, so posted runnables run on the main thread. It is used
	 * to defer dialog changes out of callbacks.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when absent. The audio
	 * connection or refreshTrackList plays it once and then resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * After binding, reconciles the activity's playlist with the service's and then starts any
	 * pending autoplay. The controls are refreshed first, so buttons and time reflect the service
	 * even before a playlist is loaded.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service instance comes from the binder's serviceRef. It must be assigned before
			// updatePlaybackUi below, which does nothing while audioService is null.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// A service paused on this playlist restarts the blinking time that onStop stopped.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist that isSamePlaylist matches,
				// the activity adopts the service's instance, so both share one current index and
				// state. An empty or missing service playlist is replaced with the activity's own.
				// A different non-empty playlist is left as it is.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				}
				// The intent's track takes priority over autoPlayPending. Either one runs here
				// only when a playlist exists; otherwise refreshTrackList handles it once the
				// playlist arrives.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		// Only the bound flag is cleared; audioService keeps its reference until onDestroy clears
		// it.
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * On connection, points the cache service at audio_cache.dat before mergeAndDelete runs on the
	 * activity's own cache file, then starts CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Radio251107_cache.dat");
			// Without a playlist no sync runs. Nothing in this class starts the task when the
			// playlist later arrives by broadcast.
			if (playlist != null) {
				cacheTask = new CacheSyncTask();
				cacheTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			audioCacheListener = null;
		}
	};

	// Blinks the elapsed time while playback is paused
	private BlinkTimer progressTicker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// setTimeText looks up the time view lazily, so it can still be null here. Each tick
			// shows the view when timeVisible is set and hides it otherwise, then flips the flag,
			// giving one change per tick.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Polls the service once, updates the seek bar (when present) and the time text, and reposts
	 * itself after 1000 ms only while the service reports isPlaying, so pausing or stopping ends
	 * the loop without an explicit removal.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				int currentPosition;
				if (seekBar != null) {
					currentPosition = audioService.getSeekPosition();
					// A position of -1 means the service has none; the bar is still set to that
					// value and the text reads 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					currentPosition = audioService.getSeekPosition();
					if (currentPosition != -1) {
						setTimeText(TimeFormatter.format(currentPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Radio251107_activity_title); }
	@Override
	protected String getActivityTypeForAnalytics() { return SCREEN_NAME; }
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. The cancel
	 * listener covers dismissal by the back key or a touch outside, so callers can reset pending
	 * state on that path too.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the request in the pending fields so onActivityResult can resume it when the user
	 * returns from the system write-settings screen.
	 * Declining or cancelling resets both fields to -1.
	 */
	private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Opens the system screen that grants this package write-settings
							// access; its result arrives in onActivityResult under
							// REQUEST_WRITE_SETTING.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.velvivia.musicalexaamazik"));
							startActivityForResult(intent, REQUEST_WRITE_SETTING);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Second step of setting a sound, taken once write-settings access exists. Without
	 * WRITE_EXTERNAL_STORAGE it either shows the rationale dialog first or asks directly, and the
	 * answer reaches onRequestPermissionsResult. With the permission already granted it sets the
	 * sound at once and clears the pending request.
	 */
	private void requestPermissionThenSet(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		final int permissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionResult != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionRequest = -1;
									pendingTrackIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// The stored pendingPermissionRequest is used as the request
									// code, so onRequestPermissionsResult can map the answer back
									// to the sound type.
									ActivityCompat.requestPermissions(Radio251107.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
									break;
								default:
									pendingPermissionRequest = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Request codes map one to one to sound types; for example,
			// REQUEST_NOTIFICATION_PERMISSION (2) sets RingtoneManager.TYPE_NOTIFICATION. Any
			// other code sets nothing.
			switch (requestCode) {
			case REQUEST_RINGTONE_PERMISSION:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION_PERMISSION:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM_PERMISSION:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Settings.System.canWrite exists from API 23. On older versions write access counts as
	 * granted, so the write-settings step is skipped.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * After the write-settings screen, the stored request continues only when access was granted
	 * and both pending fields are set; a refusal clears them. Every result, this one included, is
	 * also passed to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTING) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					requestPermissionThenSet(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1 to 3 set the stored track as the matching sound when the first grant result is
	 * PERMISSION_GRANTED; an empty result array sets nothing. Other codes go to super. The pending
	 * request is cleared after the switch on every path.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_RINGTONE_PERMISSION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_NOTIFICATION_PERMISSION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_ALARM_PERMISSION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks Radio251107_PlaylistManager to load the saved playlist JSON and passes maxAge, in
	 * milliseconds, as an extra. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * local broadcast, which PlaylistManagerReceiver handles.
	 */
	private void loadPlaylistFromFile(long maxAge) {
		Intent intent = new Intent("com.velvivia.musicalexaamazik.Radio251107.PlaylistManager.action.LOAD",
				null, this, Radio251107_PlaylistManager.class);
		intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME", "Radio251107_playlist.json");
		intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Binds both services and registers the local receivers through broadcastManager, which
	 * onCreate sets. Each receiver is registered only while its field is null, so a repeated
	 * onStart does not register it twice; onStop nulls the fields again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The audio service is bound with a START action intent that carries the player-type
			// extra. serviceBinding is raised first, so neither onStart nor playTrack issues a
			// second bind before onServiceConnected runs.
			Intent intent = new Intent("com.velvivia.musicalexaamazik.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.velvivia.musicalexaamazik.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.velvivia.musicalexaamazik.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.velvivia.musicalexaamazik.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.velvivia.musicalexaamazik.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.velvivia.musicalexaamazik.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.velvivia.musicalexaamazik.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.velvivia.musicalexaamazik.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.velvivia.musicalexaamazik.Radio251107.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.velvivia.musicalexaamazik.Radio251107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.velvivia.musicalexaamazik.Radio251107.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.velvivia.musicalexaamazik.Radio251107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.velvivia.musicalexaamazik.Radio251107.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Works with whatever audioService currently holds; onServiceConnected repeats the refresh
		// once the new binding completes.
		updatePlaybackUi();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services and unregisters the three receivers, nulling each field so
	 * onStart creates it again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio251107_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The progress updates and the blinking stop with the screen; the next connection starts
		// them again.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		stopTimeBlink();

		// Clearing the cached title view makes updatePlaybackUi, which writes the title only when
		// trackTitleView is null, refresh the title after the next connection. resetProgress looks
		// the seek bar up again.
		trackTitleView = null;
		seekBar = null;
		// Also clears refreshSpinning, so a spinner that was requested but never shown is
		// forgotten.
		stopRefreshSpinner();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdController.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Sets up the views, restores saved state and obtains the playlist, either directly or through
	 * the playlist manager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first, because onStart, which runs after onCreate, registers every receiver through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio251107_activity_title);
		// The controls come from a ViewStub switched to radio_controls. setInflatedId(NO_ID) lets
		// the inflated root keep its own id, and the stub is hidden if inflation yields nothing.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(ViewStub.NO_ID);
			View controls = controlsStub.inflate();
			if (controls == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		// Only play, pause and stop get this activity as their click listener here; each lookup is
		// skipped when the field is already set.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler, because the list is used below without a null
		// check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appTitleId == -1) {
			appTitleId = AppTitles.getDefaultTitleId(this);
		}

		// True when the restored state had the track info dialog showing or a metadata load
		// pending.
		boolean restoringTrackInfo = false;
		// Restores dialog, metadata and menu state. restoringTrackInfo becomes true when the
		// dialog was showing or a pendingTrack was saved, and it then sets the maxAge passed to
		// loadPlaylistFromFile.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			restoringTrackInfo = showingTrackInfo;
			lastFailedUri = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			pendingTrack = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingTrack != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			// A saved status text goes back into the title view before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean(STATE_ACTION_SPINNING);
			refreshVisible = savedInstanceState.getBoolean(STATE_ACTION_VISIBLE);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = false;

		// While the manager is idle, an expandable playlist is requested from it and any other
		// playlist is built here from four resource arrays and shown at once. While the manager is
		// still loading or expanding, the activity waits for its broadcast instead of starting
		// another request.
		if (!Radio251107_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio251107_track_types, R.array.Radio251107_track_files);
			if (playlistExpandable) {
				refreshVisible = true;
				// maxAge is DateUtils.DAY_IN_MILLIS (86,400,000 ms) on a plain start, and 0 when
				// the track-info dialog was showing or its info was being fetched.
				loadPlaylistFromFile(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Same id as in expandPlaylist, so both paths produce playlists with one shared
				// id.
				builder.id = "Radio251107/radio_playlist_900634_666270_251107";
				Playlist.PlaylistBuilder tracksBuilder = builder.loadFromResources(this, R.array.Radio251107_track_files,
						R.array.Radio251107_track_titles, R.array.Radio251107_track_descriptions,
						R.array.Radio251107_track_types);
				// At this point playlist and audioService are both still null, so getPlaybackMode
				// returns the saved PLAYLIST_MODE or SEQUENTIAL.
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getPlaybackMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.activityClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshTrackList();
			}
		} else {
			// Expandability is recomputed here only on a fresh launch; after recreation the
			// restored flags stand. The spinner is requested when the manager is expanding.
			if (savedInstanceState == null) {
				refreshVisible = playlistExpandable = Playlist.isExpandable(this, R.array.Radio251107_track_types, R.array.Radio251107_track_files);
			}
			if (Radio251107_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// The hardware volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdController.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// NO_COLOR_CHOSEN gives the controls the toolbar theme's primary text colour until
		// onToolbarSwatchReady supplies a colour.
		applyToolbarTheme(NO_COLOR_CHOSEN);
	}

	/**
	 * Returns the localised name of a RingtoneManager type for the toast texts. Any other type
	 * throws IllegalArgumentException; the callers in this class pass only the three listed types.
	 */
	private String getSoundTypeName(int soundType) {
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	/**
	 * Hands one track to SetRingtoneService. Each failed precondition shows its own long toast
	 * instead: storage not mounted, no playlist, an invalid index or missing item, a live stream,
	 * or a ringtone request on a device without telephony. The service's result broadcasts go to
	 * SetRingtoneReceiver.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		final String state = Environment.getExternalStorageState();
		boolean isMounted = Environment.MEDIA_MOUNTED.equals(state);
		if (isMounted) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(Radio251107.this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					} else if (!isPhoneAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Radio251107.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(Radio251107.this, SetRingtoneService.class);
						intent.putExtra("com.velvivia.musicalexaamazik.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.velvivia.musicalexaamazik.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
						intent.putExtra("com.velvivia.musicalexaamazik.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(Radio251107.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Radio251107.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Radio251107.this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The scroll position and playback state are written on every pause, so refreshTrackList can
	 * scroll back to the same row later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info and menu state that onCreate reads. pendingTrack is written only when
	 * non-null, and the scroll offset only while the dialog is showing and its scroll view exists;
	 * otherwise onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrack);
		}
		outState.putString(STATE_LAST_BAD_HTML, lastFailedUri);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_ACTION_SPINNING, refreshSpinning);
		outState.putBoolean(STATE_ACTION_VISIBLE, refreshVisible);
		outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * After a stop, an expandable playlist is expanded again when the manager reports EXPANDED and
	 * reloaded with a one-day maxAge when it reports SAVED. Other statuses only refresh the ad.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdController.refresh();
			PlaylistStatus status = Radio251107_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Hands the manager a playlist with this list's id and modes but no tracks, then starts the
	 * EXPAND action with the four resource array ids and the JSON file name, asking for a save
	 * afterwards. The spinner runs until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.velvivia.musicalexaamazik.Radio251107.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio251107_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Radio251107/radio_playlist_900634_666270_251107";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaybackMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = getClass().getName();
		Radio251107_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILES_RES_ID", R.array.Radio251107_track_files);
		intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio251107_track_titles);
		intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio251107_track_descriptions);
		intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio251107_track_types);
		intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME", "Radio251107_playlist.json");
		intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.velvivia.musicalexaamazik.Radio251107.PlaylistManager.action.SAVE",
				null, this, Radio251107_PlaylistManager.class);
		intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME", "Radio251107_playlist.json");
		// The playlist goes through the manager's static setter before the service starts, because
		// the intent carries only the file name.
		Radio251107_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Puts the current playlist into the list, creating the adapter the first time and swapping
	 * its playlist afterwards, then scrolls to the row saved under "listIndex", or row 0 when none
	 * is saved. When both the playlist and the service exist, it also handles pending autoplay.
	 */
	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio251107));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// A requested track is dropped if the service is neither stopped nor paused on a different
		// playlist. The else-return keeps autoPlayPending set until a later call can act on it.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean matchesService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !matchesService)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean matchesService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !matchesService)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Negative indexes are ignored; any other index starts playback through playTrack.
	 */
	@Override
	public final void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Every added item carries the track index as its item id and the action as its group id,
	 * which onContextItemSelected decodes. An invalid index adds nothing. A null item at a valid
	 * index still gets the enabled sound and share entries, under a generic header.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_INFO, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isPhoneAvailable()) {
				menu.add(GROUP_RINGTONE, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(GROUP_NOTIFICATION_SOUND, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(GROUP_ALARM_SOUND, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(GROUP_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible
	 * (RecyclerView.NO_POSITION), plus the playlist's playback-state name and current index.
	 * commit writes synchronously. Nothing is stored while layoutManager is null.
	 */
	private void saveListPosition() {
		int firstVisibleItem;
		if (layoutManager != null) {
			firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor preferencesEditor = preferences.edit();
				if (preferencesEditor != null) {
					preferencesEditor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						preferencesEditor.putString("playerState", playlist.playbackState.name());
						preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					preferencesEditor.commit();
				}
			}
		}
	}

	/**
	 * True only when both exist and isSamePlaylist matches the service's playlist;
	 * updatePlaybackUi and AudioServiceReceiver do nothing otherwise.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Copies the service state onto the controls when the service plays this playlist. The title
	 * is written only when trackTitleView is null, which is the case after onStop or playTrack
	 * clear it. removeCallbacks before postDelayed keeps a single progress loop even when this
	 * runs repeatedly.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isTrackLoaded()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getSeekPosition();
				setTimeText((currentPosition != -1) ? TimeFormatter.format(currentPosition) : "0:00");
				//register seekBar to update; update every second
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	public void onClick(View button) {
		if (button != null) {
			switch (button.getId()) {
			// Play hands the playlist to the service and starts its current index, or index 0
			// without a playlist. Pause and stop send the matching service actions.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.velvivia.musicalexaamazik.extra.TRACK_INDEX", index);
					intent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				// Previous and next go through the service only when it plays this playlist;
				// otherwise they move the local index and redraw the rows.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio251107.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio251107.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// Shuffle switches to SHUFFLE from SEQUENTIAL, and from any other mode to
				// SEQUENTIAL.
				if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
				// cycle starts from OFF.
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
				default:
					break;
				}
				break;
			}
		}
	}

	/**
	 * Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager counts as a phone being
	 * present.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * The share item is either kept as an always-shown action with an icon or removed. The refresh
	 * item stays only while refreshVisible, and a spinner requested before the menu existed starts
	 * now. The three-argument super overload receives the inflater and the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshVisible) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Builds a track's share text. A title gets its non-empty album, artist and year appended in
	 * brackets, separated by commas: title "Song", no album, artist "Band" and year "1999" give
	 * "Song (Band, 1999)". A shareable URI follows after a space, and without a title the URI
	 * alone is used. A non-empty result is wrapped in listening_to; an empty one is returned as
	 * "".
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String trackText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					String text = title + " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else {
						if (hasArtist) {
							text += artist;
							if (hasYear) {
								text += ", " + year;
							}
						} else if (hasYear) {
							text += year;
						}
					}
					title = text + ")";
				}
				if (audioItem.hasShareableUri()) {
					trackText = (title.length() > 0 ? title + " " : title) + audioItem.uri;
				} else {
					trackText = title;
				}
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					trackText = audioItem.uri;
				}
			}
		}
		return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : trackText;
	}

	/**
	 * Lower-cases SCREEN_NAME and appends "_event", giving "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return (SCREEN_NAME.toLowerCase() + "_event");
	}

	/**
	 * Preference file holding the player's shuffle and repeat modes; getPlaybackMode reads it, and
	 * setPlaylistMode and setRepeatMode write it.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.velvivia.musicalexaamazik.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaybackMode() {
		// The mode setPlaylistMode saved, else the list's, the service's or sequential.
		String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * A null or empty message shows nothing; otherwise the shared toast is created once and then
	 * only its text is replaced.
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

	/**
	 * Applies the shuffle mode to both the activity's and the service's playlist objects and
	 * stores it under PLAYLIST_MODE, the key getPlaybackMode checks first, so playlists built or
	 * loaded here later get the same mode.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode newMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
		}
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("PLAYLIST_MODE", newMode.name());
				preferencesEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the repeat mode on the service and on the local playlist and stores it under
	 * REPEAT_MODE; a non-empty message is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("REPEAT_MODE", newMode.name());
				preferencesEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Items handled here return true and are not passed on. The shuffle items and unknown ids
	 * return false and are also passed to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isItemSelected;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(Radio251107.this,
					R.string.no_current_track, Toast.LENGTH_LONG).show();
			isItemSelected = true;
			break;
		case R.id.refresh:
			// The list position is saved before the expansion replaces the playlist, so
			// refreshTrackList can scroll back to it.
			saveListPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			isItemSelected = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				isItemSelected = true;
			} else {
				isItemSelected = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				isItemSelected = true;
			} else {
				isItemSelected = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				isItemSelected = true;
			} else {
				isItemSelected = false;
			}
			break;
		case R.id.share:
			String shareText = "";
			// With a track loaded, the share text is the service's now-playing text (unless it
			// equals no_track) followed by the current item's shareable URI. Otherwise
			// buildNowPlayingText describes the playlist's current item, and an empty result falls
			// back to the app title.
			if (audioService != null && audioService.isTrackLoaded()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, trackTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasShareableUri()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			isItemSelected = true;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			isItemSelected = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			isItemSelected = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			isItemSelected = true;
			break;
		default:
			isItemSelected = false;
			break;
		}

		return (isItemSelected ? true : super.onOptionsItemSelected(item));
	}

	/**
	 * The info dialog is built once and reused. The progress dialog is removed after each use, so
	 * it is rebuilt for every request.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_INFO_LIST:
			// The inflated view is kept so that onPrepareDialog and onSaveInstanceState can reach
			// its fields later.
			trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
			    .setView(trackInfoView)
			    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			        @Override
			        public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
			        }
			    })
			    .setOnCancelListener(new DialogInterface.OnCancelListener() {
			        @Override
			        public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
			        }
			    })
			    .create();
		case DIALOG_TRACK_INFO_PROGRESS_DIALOG:
			ProgressDialog loadProgressDialog = new ProgressDialog(this);
			loadProgressDialog.setMessage(getString(R.string.getting_track_info));
			loadProgressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the fetch and forgets the pending track;
			// removeDialog makes the next request build a fresh dialog.
			loadProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface loadDialog) {
					if (loadTask != null) {
						loadTask.cancel(true);
						loadTask = null;
						pendingTrack = null;
						removeDialog(DIALOG_TRACK_INFO_PROGRESS_DIALOG);
					}
				}
			});
			return loadProgressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * For the info dialog, the title falls back to track_has_no_title, and artist, album, year,
	 * shoutcast and description each show their heading, divider and text when non-empty and hide
	 * all three otherwise. For the progress dialog, it starts the metadata fetch for pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_INFO_LIST:
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText;
				View titleHeading;
				View titleLine;

				titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				titleHeading = trackInfoView.findViewById(R.id.artist_heading);
				titleLine = trackInfoView.findViewById(R.id.artist_line);
				titleText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (titleHeading != null) {
						titleHeading.setVisibility(View.VISIBLE);
					}
					if (titleLine != null) {
						titleLine.setVisibility(View.VISIBLE);
					}
					if (titleText != null) {
						titleText.setText(trackInfoArtist);
						titleText.setVisibility(View.VISIBLE);
					}
				} else {
					if (titleHeading != null) {
						titleHeading.setVisibility(View.GONE);
					}
					if (titleLine != null) {
						titleLine.setVisibility(View.GONE);
					}
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}
				}

				titleHeading = trackInfoView.findViewById(R.id.album_heading);
				titleLine = trackInfoView.findViewById(R.id.album_line);
				titleText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (titleHeading != null) {
						titleHeading.setVisibility(View.VISIBLE);
					}
					if (titleLine != null) {
						titleLine.setVisibility(View.VISIBLE);
					}
					if (titleText != null) {
						titleText.setText(trackInfoAlbum);
						titleText.setVisibility(View.VISIBLE);
					}
				} else {
					if (titleHeading != null) {
						titleHeading.setVisibility(View.GONE);
					}
					if (titleLine != null) {
						titleLine.setVisibility(View.GONE);
					}
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}
				}

				titleHeading = trackInfoView.findViewById(R.id.year_heading);
				titleLine = trackInfoView.findViewById(R.id.year_line);
				titleText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (titleHeading != null) {
						titleHeading.setVisibility(View.VISIBLE);
					}
					if (titleLine != null) {
						titleLine.setVisibility(View.VISIBLE);
					}
					if (titleText != null) {
						titleText.setText(trackInfoYear);
						titleText.setVisibility(View.VISIBLE);
					}
				} else {
					if (titleHeading != null) {
						titleHeading.setVisibility(View.GONE);
					}
					if (titleLine != null) {
						titleLine.setVisibility(View.GONE);
					}
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}
				}

				titleHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				titleLine = trackInfoView.findViewById(R.id.shoutcast_line);
				titleText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (titleHeading != null) {
						titleHeading.setVisibility(View.VISIBLE);
					}
					if (titleLine != null) {
						titleLine.setVisibility(View.VISIBLE);
					}
					if (titleText != null) {
						titleText.setText(trackInfoShoutcast);
						titleText.setVisibility(View.VISIBLE);
					}
				} else {
					if (titleHeading != null) {
						titleHeading.setVisibility(View.GONE);
					}
					if (titleLine != null) {
						titleLine.setVisibility(View.GONE);
					}
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}
				}

				titleHeading = trackInfoView.findViewById(R.id.description_heading);
				titleLine = trackInfoView.findViewById(R.id.description_line);
				titleText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (titleHeading != null) {
						titleHeading.setVisibility(View.VISIBLE);
					}
					if (titleLine != null) {
						titleLine.setVisibility(View.VISIBLE);
					}
					if (titleText != null) {
						titleText.setText(trackInfoDescription);
						titleText.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a posted runnable, after the new
						// text has been laid out, and only when there is a description.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (titleHeading != null) {
						titleHeading.setVisibility(View.GONE);
					}
					if (titleLine != null) {
						titleLine.setVisibility(View.GONE);
					}
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_TRACK_INFO_PROGRESS_DIALOG: {
			// The fetch is chosen by item type: a live stream uses ShoutcastMetadataTask, an asset
			// uses AssetMetadataTask on an opened asset descriptor, and anything else uses
			// UrlMetadataTask. Each listener ends in showTrackInfo, which closes this dialog and
			// opens the info dialog.
			final AudioItem audioItem = pendingTrack;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// For live streams, metadata is fetched only when the URI differs from
					// lastFailedUri. A match shows empty info at once.
					if (isNewUri(audioItem.uri)) {
						pendingTrack = audioItem;
						MetadataTask.Listener listener = new MetadataTask.Listener() {
							@Override
							public void onMetadataReady(TrackInfo metadata) {
								// Both null and the TrackInfo.empty() instance, compared by
								// reference, count as failure and record the URI for isNewUri.
								if (metadata == null || metadata == TrackInfo.empty()) {
									lastFailedUri = audioItem.uri;
								}
								showTrackInfo(audioItem, metadata);
							}
						};
						ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(listener);
						loadTask = shoutcastTask;
						shoutcastTask.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, TrackInfo.empty());
					}
				} else {
					pendingTrack = audioItem;
					MetadataTask.Listener listener = new MetadataTask.Listener() {
						@Override
						public void onMetadataReady(TrackInfo metadata) {
							showTrackInfo(audioItem, metadata);
						}
					};
					if (audioItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						loadTask = assetTask;
						try {
							// An audio folder is prefixed to the asset path: folder "audio" and
							// URI "a.mp3" open "audio/a.mp3". A null or empty folder leaves the
							// URI as it is.
							String assetFileName = audioItem.uri;
							String folder = playlist.audioFolder;
							if (folder != null && !"".equals(folder)) {
								assetFileName = folder + "/" + assetFileName;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch state is dropped and empty
							// info is shown through the handler.
							e.printStackTrace();
							loadTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(audioItem, TrackInfo.empty());
									}
								});
							}
						}
					} else {
						UrlMetadataTask urlTask = new UrlMetadataTask(listener);
						loadTask = urlTask;
						urlTask.execute(new String[]{audioItem.uri});
					}
				}
			} else if (handler != null) {
				// Without a pending track there is nothing to wait for. The dialog removal is
				// posted, so it runs after onPrepareDialog returns.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_TRACK_INFO_PROGRESS_DIALOG);
					}
				});
			}
			break;
		}
		}
	}

	/**
	 * A null URI counts as not new, so a live stream without a URI shows empty info without a
	 * fetch.
	 */
	private boolean isNewUri(String uri) {
		return (uri != null && !uri.equals(lastFailedUri));
	}

	/**
	 * Clears the fetch state at once and posts the dialog work to the handler, so the dialogs
	 * change on the main thread whichever thread calls the listener.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackInfo metadata) {
		loadTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS_DIALOG);
					if (metadata != null && metadata != TrackInfo.empty()) {
						// With metadata, a title "T" and a song "S" give "T", two line separators,
						// then "S". The shoutcast block lists server status (online when
						// serverStatus is non-zero), current and unique listeners, peak, maximum
						// and bitrate, one per line.
						String line = System.getProperty("line.separator");
						trackInfoTitle = (metadata.getSongTitle().length() > 0
								? audioItem.title + line + line + metadata.getSongTitle()
								: audioItem.title);
						StringBuilder trackInformationBuilder = new StringBuilder();
						trackInformationBuilder
							.append(getString(metadata.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
							.append(line)
							.append(getString(R.string.metadata_current_listeners,
									Integer.valueOf(metadata.currentListeners),
									Integer.valueOf(metadata.uniqueListeners)))
							.append(line)
							.append(getString(R.string.metadata_peak_listeners,
									Integer.valueOf(metadata.peakListeners)))
							.append(line)
							.append(getString(R.string.metadata_max_listeners,
									Integer.valueOf(metadata.maxListeners)))
							.append(line)
							.append(getString(R.string.metadata_bitrate,
									Integer.valueOf(metadata.bitrate)));
						trackInfoShoutcast = trackInformationBuilder.toString();
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blanked, so those rows stay hidden. The
					// description comes from the playlist item, and the scroll starts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_INFO_LIST);
				}
			});
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the track index set in onCreateItemContextMenu. -1 means no track, and such
		// items go to super.
		int trackIndex = menuItem.getItemId();
		if (trackIndex != -1) {
			switch (menuItem.getGroupId()) {
			// Info only records the track and opens the progress dialog; onPrepareDialog then
			// starts the fetch.
			case GROUP_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						pendingTrack = audioItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS_DIALOG);
					}
				}
				break;
			case GROUP_RINGTONE:
				// The sound entries first need write-settings access on API 23 and later, then
				// storage permission; both steps carry the request code and the track index.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestPermissionThenSet(REQUEST_RINGTONE_PERMISSION, trackIndex);
					} else {
						requestWriteSettingsThenSet(REQUEST_RINGTONE_PERMISSION, trackIndex);
					}
					return true;
				}
				break;
			case GROUP_NOTIFICATION_SOUND:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestPermissionThenSet(REQUEST_NOTIFICATION_PERMISSION, trackIndex);
					} else {
						requestWriteSettingsThenSet(REQUEST_NOTIFICATION_PERMISSION, trackIndex);
					}
					return true;
				}
				break;
			case GROUP_ALARM_SOUND:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestPermissionThenSet(REQUEST_ALARM_PERMISSION, trackIndex);
					} else {
						requestWriteSettingsThenSet(REQUEST_ALARM_PERMISSION, trackIndex);
					}
					return true;
				}
				break;
			case GROUP_SHARE:
				// Builds the same text as buildNowPlayingText for the chosen row, falling back to
				// the app title. A missing item or playlist shows an error toast, and the item
				// still returns true through the break.
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String trackText = buildNowPlayingText(audioItem);
							if (trackText.length() == 0) {
								trackText = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
						} else {
							Toast.makeText(Radio251107.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Radio251107.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			case GROUP_PLAY_DOWNLOAD:
				// Play-after-download applies only to downloadable, non-live items; other items
				// fall through to the break.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						// The autoplay and playlist-load PendingIntents each take a code from
						// RequestCodes.next(). The play intent inside carries the track index,
						// player type, playlist id, the manager's action prefix, the title when
						// non-empty, and a PendingIntent that reloads the saved playlist JSON.
						int numericId = RequestCodes.next();
						Playlist pushPlaylist = playlist;
						String title = audioItem.title;
						Intent intent = new Intent("com.velvivia.musicalexaamazik.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.velvivia.musicalexaamazik.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYER_TYPE", 3);
						if (pushPlaylist != null) {
							intent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYLIST_ID", pushPlaylist.id);
						}
						intent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYLIST_MANAGER_PREFIX", Radio251107_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.velvivia.musicalexaamazik.extra.TITLE", title);
						}
						Intent loadIntent = Radio251107_PlaylistManager.createLoadIntent(this, "Radio251107_playlist.json");
						intent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, numericId, intent, 0);
						if (autoPlayIntent != null) {
							// A bound cache service receives the download directly; otherwise the
							// same request travels as a DOWNLOAD intent with AUTOPLAY set.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, autoPlayIntent);
							} else {
								String fromUri = audioItem.uri;
								Intent downloadIntent = new Intent("com.velvivia.musicalexaamazik.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.velvivia.musicalexaamazik.extra.FROM_URI", fromUri);
								downloadIntent.putExtra("com.velvivia.musicalexaamazik.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.velvivia.musicalexaamazik.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						// When no PendingIntent is returned, the error toast is shown and the item
						// still counts as handled.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			// Queues a download without autoplay, either through the bound cache service or as a
			// DOWNLOAD intent with AUTOPLAY false. Live streams and non-downloadable items fall
			// through.
			case GROUP_DOWNLOAD_TRACK:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.queueDownload(audioItem.uri);
						} else {
							String fromUri = audioItem.uri;
							Intent downloadIntent = new Intent("com.velvivia.musicalexaamazik.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.velvivia.musicalexaamazik.extra.FROM_URI", fromUri);
							downloadIntent.putExtra("com.velvivia.musicalexaamazik.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						return true;
					}
				}
				break;
			case GROUP_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; there is no intent-based route for it.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			case GROUP_PLAY_TRACK:
			case GROUP_SELECT_TRACK:
				playTrack(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			case GROUP_PAUSE_TRACK:
				// Pause and stop act only on the current track of the playlist the service is
				// playing; other rows fall through.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case GROUP_STOP_TRACK:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case GROUP_RESET_TRACK:
				// The current track of the service's playlist is restarted, and its stored
				// progress is reset to 0 when the cache service is bound. Any other track only
				// gets its progress reset, and only when the cache service is bound. The rows are
				// redrawn whenever either branch ran.
				if (audioService != null && playlist != null) {
					boolean refreshDisplay = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						audioService.restartCurrentTrack();
						if (cacheService != null) {
							cacheService.updateProgress(playlist.getItemUri(trackIndex), 0);
						}
						refreshDisplay = true;
					} else if (cacheService != null) {
						cacheService.updateProgress(playlist.getItemUri(trackIndex), 0);
						refreshDisplay = true;
					}
					if (refreshDisplay) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case GROUP_DELETE_DOWNLOAD:
				// Deletes the cached file through the bound cache service or through a DELETE
				// intent, so it works whether or not the cache service is connected.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCached(audioItem.uri);
						} else {
							String fromUri = audioItem.uri;
							Intent removeIntent = new Intent("com.velvivia.musicalexaamazik.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							removeIntent.putExtra("com.velvivia.musicalexaamazik.extra.FROM_URI", fromUri);
							startService(removeIntent);
						}
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
			}
			// Groups that end in break reach this line, so an action that could not run still
			// returns true; only unknown groups and item id -1 go to super.
			return true;
		} else {
			return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * A chosen primary colour paints the controls bar. The secondary colour always goes through
	 * applyToolbarTheme, which treats NO_COLOR_CHOSEN as a request to use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		if (primaryColor != NO_COLOR_CHOSEN) {
			toolbarColor = primaryColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(secondaryColor);
	}

	private void applyToolbarTheme(int selectedColor) {
		// NO_COLOR_CHOSEN takes the primary text colour of the theme named by the toolbar_theme
		// attribute and leaves controlColor unchanged when that attribute does not resolve; any
		// other value is used directly. toolbarThemeColor becomes the theme's accent colour
		// computed with controlColor, or controlColor itself.
		if (selectedColor == NO_COLOR_CHOSEN) {
			int toolbarThemeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				selectedColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
				controlColor = selectedColor;
			}
		} else {
			controlColor = selectedColor;
		}
		toolbarThemeColor = controlColor;
		int toolbarThemeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			toolbarThemeColor = ThemeUtils.getAccentColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), controlColor);
		}

		ImageView playView;
		ImageView pauseView;
		TextView trackTitleText;
		ImageView stopView;
		TextView currentTimeText;

		// The play, pause and stop icons are tinted with SRC_IN, which keeps their shapes and
		// replaces their colour; the title and time texts take the same colour.
		playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		trackTitleText = (TextView)findViewById(R.id.track_title);
		if (trackTitleText != null) {
			trackTitleText.setTextColor(controlColor);
		}
		currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(controlColor);
		}
		stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Moves the playlist's current index even when nothing plays. Playback starts only when the
	 * adapter returns an item for the index and the service is connected.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = (AudioItem)adapter.getItem(trackIndex);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.velvivia.musicalexaamazik.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing the title view makes updatePlaybackUi write the new track's title. An
			// unbound service is bound with the play intent; a bound one refreshes the controls at
			// once.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * statusText is updated even when no title view exists, so the saved state still carries the
	 * text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Looks the view up on first use and keeps it; later calls reuse the cached view.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Resets the seek bar, looked up on first use, and the time text to 0:00.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void startTimeBlink() {
		if (progressTicker != null) {
			progressTicker.start();
		}
	}

	/**
	 * Making the view visible after stopping keeps the time from being left hidden mid-blink.
	 * Nothing happens until timeCurrentView has been looked up.
	 */
	private void stopTimeBlink() {
		if (progressTicker != null && timeCurrentView != null) {
			progressTicker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Play and pause swap places: pause shows only while the service is playing this playlist, and
	 * play shows in every other case.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingThisPlaylist = (isPlaying && isPlayingThisPlaylist());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * With the menu item present, its action view becomes the indeterminate progress layout;
	 * without it, refreshSpinning records the request for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshSpinning = false;
	}

	// Aligns the playlist's current track and state with what the audio service is playing
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When prepareComparison and isEqualTo find the service's playlist equal to the
				// activity's, only the playback state is copied. Otherwise, a service playlist
				// that is not the same playlist as newPlaylist ends the method before any
				// handover.
				Playlist.prepareComparison();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The playing index is taken from the service's list when it still points at
					// the service's current item; otherwise newPlaylist is searched by item and
					// then by URI, and the index is set only if it is valid.
					int playingIndex = servicePlaylist.getCurrentIndex();
					if (playingIndex == -1
							|| !AudioItem.isSameTrack(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							playingIndex = newPlaylist.indexOfItem(audioItem);
							if (playingIndex == -1) {
								playingIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							playingIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(playingIndex)) {
						newPlaylist.setCurrentIndex(playingIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// A service without a playlist reaches this line directly and receives newPlaylist
			// without any state being copied.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Cleanup upon activity destroyed
	 */
	@Override
	protected void onDestroy() {
		// Cancels any running metadata fetch and drops the pending track and the service
		// reference; unbinding happens in onStop.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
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
	 * Receives the manager's results. LOADED and EXPANDED replace the playlist with the manager's
	 * copy, set repeat to OFF, keep the shuffle mode from getPlaybackMode, sync with the service
	 * and redisplay the list. LOADED also saves the list, and NOT_LOADED starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.velvivia.musicalexaamazik.Radio251107.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed from the old playlist, before it is replaced. It is true when the
				// service has no playlist or the same one, and in that case the new list is handed
				// to the service.
				boolean matchesService = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
				// getPlaybackMode runs before the replacement, so without a saved preference the
				// old playlist's shuffle mode carries over.
				Playlist.ShuffleMode oldShuffleMode = getPlaybackMode();

				Playlist managerPlaylist = Radio251107_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncWithServicePlaylist(playlist);
					refreshTrackList();
					savePlaylist();
					if (matchesService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			} else if ("com.velvivia.musicalexaamazik.Radio251107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the saved file does not load, the playlist is rebuilt by expansion, and the
				// result comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.velvivia.musicalexaamazik.Radio251107.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean matchesService = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode oldShuffleMode = getPlaybackMode();

				Playlist managerPlaylist = Radio251107_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncWithServicePlaylist(playlist);
					refreshTrackList();
					// No save here, because expandPlaylist already asked the manager to save after
					// expanding.
					if (matchesService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner stops even when the manager has no playlist to hand over.
				stopRefreshSpinner();
			} else if ("com.velvivia.musicalexaamazik.Radio251107.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.velvivia.musicalexaamazik.Radio251107.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect, which is to stop the spinner. valueOf
				// requires the status extra to name a PlaylistStatus constant.
				String playlistState = intent.getStringExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.STATUS");
				if (playlistState != null) {
					PlaylistStatus state = PlaylistStatus.valueOf(playlistState);
					switch (state) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED updates title,
	 * buttons, progress and blinking for each state and then redraws the rows. POSITION_CHANGED
	 * moves the bar and the time, using 0 when the extra is missing. NOW_PLAYING_TEXT_CHANGED and
	 * ERROR set the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.velvivia.musicalexaamazik.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.velvivia.musicalexaamazik.extra.STATE");
				// valueOf requires the STATE extra to name a PlaybackState constant.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
				switch (playbackState) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopTimeBlink();
					// After a stop, a real track title is blanked, while the no_track text stays
					// as it is.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startTimeBlink();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.velvivia.musicalexaamazik.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int currentPosition = intent.getIntExtra("com.velvivia.musicalexaamazik.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setTimeText(TimeFormatter.format(currentPosition));
				} else {
					int currentPosition = intent.getIntExtra("com.velvivia.musicalexaamazik.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(currentPosition));
				}
			} else if ("com.velvivia.musicalexaamazik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.velvivia.musicalexaamazik.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A non-empty text that arrives while the service
				// is stopped and a real title is showing is replaced by a blank.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.velvivia.musicalexaamazik.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.velvivia.musicalexaamazik.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.velvivia.musicalexaamazik.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * On a background thread, reconciles the cache service's record for each playlist track with
	 * the files on disk and with what the service is playing, and redraws the list if anything
	 * changed. The loops check isCancelled on each track, so the cancel in onStop ends them early.
	 */
	final class CacheSyncTask extends AsyncTask {

		@Override
		protected final Object doInBackground(Object... ignore) {
			boolean mediaStateChanged = false;
			if (playlist != null && cacheService != null) {
				boolean cachingAllowed = NetworkUtils.isCachingAllowed();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean matchesPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, tracks are compared with
					// AudioItem.empty() instead of a current item, and no playback state from the
					// service is written.
					AudioItem currentItem = (matchesPlaylist
							? audioService.getCurrentItem()
							: AudioItem.empty());
					int size = playlist.size();
					for (int trackIndex = 0; trackIndex < size && !isCancelled(); trackIndex++) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String fromUri = audioItem.uri;
							boolean isCurrent = audioItem.isSameTrack(currentItem);
							if (cacheService.isTracked(fromUri)) {
								CacheItem cacheItem = cacheService.getItem(fromUri);
								// A saved item stays saved only when isCachingAllowed() is true and
								// its cache file exists. In every other case it is marked unsaved.
								if (cacheItem.saved) {
									if (cachingAllowed
											&& cacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String cachePath = cacheService.getPath(cacheItem.fileName);
										if (new File(cachePath).exists()) {
										} else {
											cacheService.setItemSaved(fromUri, false);
											mediaStateChanged = true;
										}
									} else {
										cacheService.setItemSaved(fromUri, false);
										mediaStateChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED item that is not yet saved becomes saved when
									// caching is allowed and its file exists, and is reset to NONE
									// otherwise; both cases count as a change.
									if (cachingAllowed
											&& cacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(cacheService.getPath(cacheItem.fileName)).exists()) {
										cacheService.setItemSaved(fromUri, true);
									} else {
										cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									mediaStateChanged = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// When isDownloadAllowed() is true, queued downloadable non-live
								// items are queued again.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable()
											&& !audioItem.type.isLiveStream()) {
										cacheService.queueDownload(audioItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!matchesPlaylist || !isCurrent)) {
									// A PLAYING or STREAMING record on a track that is not the
									// service's current one is set to STOPPED.
									cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
									mediaStateChanged = true;
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped service writes
							// nothing.
							if (matchesPlaylist
									&& isCurrent) {
								CacheItem.CacheState state = null;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else if (audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								}
								if (state != null) {
									cacheService.setItemStatus(fromUri, state);
									mediaStateChanged = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the saved and downloaded checks run, and
					// queued or playback states stay untouched.
					int size = playlist.size();
					for (int trackIndex = 0; trackIndex < size && !isCancelled(); trackIndex++) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String fromUri = audioItem.uri;
							if (cacheService.isTracked(fromUri)) {
								CacheItem cacheItem = cacheService.getItem(fromUri);
								if (cacheItem.saved) {
									if (cachingAllowed
											&& cacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String cachePath = cacheService.getPath(cacheItem.fileName);
										if (new File(cachePath).exists()) {
										} else {
											cacheService.setItemSaved(fromUri, false);
											mediaStateChanged = true;
										}
									} else {
										cacheService.setItemSaved(fromUri, false);
										mediaStateChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingAllowed
											&& cacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(cacheService.getPath(cacheItem.fileName)).exists()) {
										cacheService.setItemSaved(fromUri, true);
									} else {
										cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									mediaStateChanged = true;
								}
							}
						}
					}
				}
			}
			return mediaStateChanged;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The Boolean result is unboxed. The list is redrawn only when something changed, the
			// task was not cancelled and the list view exists.
			Boolean updatedCache = (Boolean)result;
			if (!isCancelled() && updatedCache && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
