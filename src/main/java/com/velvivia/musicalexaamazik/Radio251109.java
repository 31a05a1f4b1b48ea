/*
 * Presents a radio playlist in a RecyclerView and controls its playback through a bound
 * AudioService, with a second binding to AudioCacheService that tracks the cache state of each
 * track. onStart binds both services and registers three local broadcast receivers, and onStop
 * saves the playlist, cancels the cache sync task, unbinds and unregisters, so the two methods
 * must stay paired. The playlist is either built straight from resource arrays or, when those
 * describe an expandable list, requested from Radio251109_PlaylistManager through load, expand and
 * save intents whose results come back as broadcasts that replace the playlist field. Context-menu
 * entries set ringtones behind permission prompts, share text, fetch track metadata into a dialog
 * and drive caching.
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
import android.graphics.Color;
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

/**
 * The adapter created in refreshList receives this activity for its listener arguments, which is
 * how row taps reach onItemClick and long presses reach onCreateItemContextMenu.
 */
public class Radio251109 extends AndromoActivity implements View.OnClickListener,
										PlaylistAdapter.ItemClickListener,
										PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable passes it this activity and
	 * the "material" string.
	 */
	private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

	/**
	 * Holds the last non-white swatch color from onToolbarSwatchReady, which is also painted as
	 * the background of the music controls.
	 */
	private int toolbarColor;
	/**
	 * -1 means unresolved; onCreate replaces it with AppTitles.getDefaultTitleId, and both share
	 * paths use it for the fallback text when a track yields no description.
	 */
	int appTitleId = -1;
	/**
	 * Together with pendingTrackIndex, carries a ringtone request across a rationale dialog, the
	 * system permission prompt or the write-settings screen: 1 ringtone, 2 notification sound, 3
	 * alarm sound, and -1 for nothing pending. The outcome paths set both back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * One Toast is reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queueing another toast.
	 */
	private Toast toast = null;
	private View trackInfoView;
	/**
	 * Tint for the play, pause and stop icons and for the title and time text; applyToolbarColor
	 * replaces it, and themedColor is derived from it there.
	 */
	private int textColor = 0xDFFFFFFF;
	private int themedColor = 0xDFFFFFFF;

	/**
	 * serviceBound becomes true only in onServiceConnected, while serviceBinding marks that
	 * bindService was already requested; onStart checks both so a pending connection is not
	 * requested a second time.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate both the entries added in onCreateItemContextMenu and the matching handlers
	 * in onContextItemSelected, so an action stays inert when its flag is false even if its group
	 * id arrives.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	// Variables for blinking time current text
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick shows or hides the elapsed-time view and flips blinkVisible, producing a
		// blink; the timer is started when playback of this playlist is paused, and stopped with
		// the view forced visible on Preparing, Playing, Stopped and in onStop.
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * The visibility the next tick applies: true shows the view, and the flag then flips for the
	 * tick after.
	 */
	private boolean blinkVisible = false;

	/**
	 * showingTrackInfo and the trackInfo strings are the content of the track-info dialog (id 2);
	 * showTrackInfo fills them, onPrepareDialog renders them, and onSaveInstanceState together
	 * with onCreate carries them across recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose metadata the progress dialog (id 3) is fetching; onPrepareDialog reads it to
	 * start the fetch, and it is saved as a parcelable so a recreated activity still has it.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Vertical scroll of the dialog's ScrollView, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog; showTrackInfo sets it to 0 for new content.
	 */
	int trackInfoScrollY;

	/**
	 * The fetch in flight for dialog 3, kept so the dialog's cancel listener and onDestroy can
	 * cancel it; it is set back to null when a result or failure arrives.
	 */
	MetadataTask trackInfoTask;
	/**
	 * This holds the URI of the last failed track-info fetch.
	 */
	volatile String lastFailedUri;

	/**
	 * True when the track resources describe a playlist that Radio251109_PlaylistManager must load
	 * or expand; it decides between that path and the built-in list in onCreate, and gates the
	 * save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests playing track 0 once both the playlist and the service exist; refreshList and
	 * onServiceConnected consume it and reset it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retained;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * refreshMenuItem exists only while the refresh entry is in the menu. progressWhenReady
	 * records a spinner request made before that item existed, so onCreateOptionsMenu can apply it
	 * later, and needRefreshAction decides whether the entry is kept at all. Both flags are saved
	 * across recreation.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	private boolean needRefreshAction;


	// Broadcast Intent Receivers
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each receiver is non-null exactly while registered with localBroadcastManager; onStop
	 * unregisters and nulls it so the next onStart registers a fresh one.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Created while the activity is constructed, so posted runnables run on that thread; the
	 * metadata callbacks post through it before touching dialogs or toasts.
	 */
	private final Handler handler = new Handler();

	private int rotation = -1;
	/**
	 * The list shown by the adapter. It is replaced by playlists the manager loads, and
	 * onServiceConnected may swap in the service's own instance of the same playlist.
	 */
	private Playlist playlist;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it takes
	 * precedence over autoPlayPending and is cleared once acted upon.
	 */
	private int autoPlayTrack = -1;
	private AudioCacheListener audioCacheListener;

	/**
	 * Set from the binder in onServiceConnected and nulled in onDestroy; onStop unbinds but leaves
	 * this reference in place.
	 */
	private AudioService audioService;
	/**
	 * These views are looked up lazily; trackTitleView and seekBar are nulled in onStop, and
	 * trackTitleView also in playTrack, so the next use finds them again.
	 */
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private ImageButton stopButton;
	private SeekBar seekBar;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service instance comes through the binder's serviceRef; the code below checks
			// audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();

			// If the service is already paused on this playlist, the time display starts blinking
			// at once instead of waiting for the next state broadcast.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			// Reconciles the two playlists: an empty service gets ours; a service holding the same
			// playlist by isSamePlaylist keeps its instance, which replaces ours and the adapter's
			// so the shown selection matches what is playing; a service on a different playlist is
			// left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				} else {
					// Replace playlist if it is a different list
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						// Update adapter with new playlist
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Autoplay waits for this point because playTrack needs the service. Example:
				// launched with AutoPlayTrack 2, track 2 plays and both requests are cleared; with
				// no index but autoPlayPending set, track 0 plays.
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

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The cache file names are set on the service before the sync task below queries it.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio251109_cache.dat");

			// The sync runs only when a playlist already exists at connection time; the task reads
			// the activity's fields from its background thread, and onStop cancels it.
			if (playlist != null) {
				cacheTask = new CacheSyncTask();
				cacheTask.activity = Radio251109.this;
				cacheTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			audioCacheListener = null;
		}
	};

	/**
	 * Builds the share text. Example: title "Song", album "A", no artist, year "1999", with a
	 * link, gives "Song (A, 1999) <uri>". Without a title, the text is the uri alone, and a null
	 * track gives an empty text. A text that is not empty is wrapped in the listening_to string.
	 */
	private String getTrackDescription(AudioItem track) {
		String description = "";

		if (track != null) {
			String title = track.title;

			if (title != null && title.length() > 0) {
				boolean useAlbum = track.album != null && track.album.length() > 0;
				boolean useArtist = track.artist != null && track.artist.length() > 0;
				boolean useYear = track.year != null && track.year.length() > 0;

				description = title;

				// Parts come in the order album, artist, year, separated by ", "; with artist "B"
				// and year "1999" but no album the suffix is " (B, 1999)".
				if (useAlbum || useArtist || useYear) {
					description += " (";

					if (useAlbum) {
						description += track.album;

						if (useArtist) {
							description += ", " + track.artist;
						}

						if (useYear) {
							description += ", " + track.year;
						}
					} else if (useArtist) {
						description += track.artist;

						if (useYear) {
							description += ", " + track.year;
						}
					} else if (useYear) {
						description += track.year;
					}

					description += ")";
				}

				if (track.hasShareableUri()) {
					if (description.length() > 0) {
						description += " ";
					}

					description += track.uri;
				}
			} else {
				String uri = track.uri;

				if (uri != null && uri.length() > 0) {
					description = track.uri;
				}
			}
		}

		return description.length() > 0 ? getString(R.string.listening_to, description) : description;
	}

	/**
	 * Records the action first, because when permission is missing the work continues later in
	 * onRequestPermissionsResult, which reads pendingTrackIndex. With WRITE_EXTERNAL_STORAGE
	 * already granted it calls setRingtone directly and clears the pending values.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Ask for permission if it has not been granted
		if (ContextCompat.checkSelfPermission(this,
												 Manifest.permission.WRITE_EXTERNAL_STORAGE)
													 != PackageManager.PERMISSION_GRANTED) {
			// When the platform asks for a rationale, a confirm dialog explains the request first;
			// OK asks for the permission with the stored request code, while Cancel or dismissing
			// the dialog drops the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
												  Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
									   new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio251109.this,
										   new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										   pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
										 new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										 requestCode);
			}

			// Returning here keeps the pending values, since the permission result arrives later.
			return;
		} else {
			// Request codes map to ringtone types as 1 ringtone, 2 notification, 3 alarm; any
			// other code does nothing but still clears the pending values.
			switch (requestCode) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read Radio251109_playlist.json, limited by
	 * maxAgeInMillis; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
	 * PlaylistManagerReceiver, and the latter starts expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeInMillis) {
		Intent intent = new Intent("com.velvivia.musicalexaamazik.Radio251109.PlaylistManager.action.LOAD",
								  null,
								  this,
								  Radio251109_PlaylistManager.class);
		intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME", "Radio251109_playlist.json");
		intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(intent);
	}

	/**
	 * Clears the fetch state, then posts the dialog work to handler so it runs on the handler's
	 * thread whatever thread calls this. Dialog 3 (progress) is removed before dialog 2 (info) is
	 * shown, and onPrepareDialog then copies the fields set here into the views.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Radio251109.this.removeDialog(3);

					// The comparison is by reference to what TrackInfo.empty() returns.
					if (metadata != null && metadata != TrackInfo.empty()) {
						String sep = System.getProperty("line.separator");

						// With live metadata the title combines both names: item "Station" and
						// song "Tune" give "Station", a blank line, then "Tune".
						if (metadata.getSongTitle().length() > 0) {
							Radio251109.this.trackInfoTitle = item.title + sep + sep + metadata.getSongTitle();
						} else {
							Radio251109.this.trackInfoTitle = item.title;
						}

						// Builds five lines: online or offline from serverStatus, where any
						// nonzero value counts as online, then current and unique listeners, peak,
						// maximum and bitrate, each formatted by its string resource.
						String metadataString = Radio251109.this.getString(metadata.serverStatus != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline) + sep + Radio251109.this.getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners) + sep + Radio251109.this.getString(R.string.metadata_peak_listeners,
								metadata.peakListeners) + sep + Radio251109.this.getString(R.string.metadata_max_listeners,
								metadata.maxListeners) + sep + Radio251109.this.getString(R.string.metadata_bitrate,
								metadata.bitrate);


						Radio251109.this.trackInfoShoutcast = metadataString;
					} else {
						Radio251109.this.trackInfoTitle = item.title;
						Radio251109.this.trackInfoShoutcast = "";
					}

					// Artist, album and year are cleared in this path, so onPrepareDialog hides
					// those sections; the description comes from the item.
					Radio251109.this.trackInfoArtist = "";
					Radio251109.this.trackInfoAlbum = "";
					Radio251109.this.trackInfoYear = "";
					Radio251109.this.trackInfoDescription = item.description;
					Radio251109.this.trackInfoScrollY = 0;
					Radio251109.this.showingTrackInfo = true;

					Radio251109.this.showDialog(2);
				}
			});
		}
	}

	/**
	 * Applies the mode to this activity's playlist and to the service's playlist, which can be
	 * separate objects, then stores the mode name in the app preferences where getPlaylistOrder
	 * reads it. The menu passes null so no toast appears; the shuffle indicator passes a message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences settings = getAppPreferences();

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(PREFS_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * The repeat mode goes to the service through setRepeatMode, to this playlist, and to the app
	 * preferences under PREFS_REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}

		if (playlist != null) {
			playlist.repeatMode = repeat;
		}

		SharedPreferences settings = getAppPreferences();

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(PREFS_REPEAT_MODE, repeat.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * Both buttons share one click listener, so callers switch on the button id; dismissing with
	 * back or a touch outside reaches only the cancel listener.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);

		builder.create().show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing is true and the service is
	 * on this playlist, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null uri and for the uri whose fetch failed last: with lastFailedUri "a", uri
	 * "a" gives false and the dialog is shown without a new fetch.
	 */
	private boolean isNewUri(String uri) {
		return uri != null && !uri.equals(lastFailedUri);
	}

	/**
	 * On OK, opens the system write-settings screen for this package with request code 50;
	 * onActivityResult picks the pending action up again from there.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
					   new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.velvivia.musicalexaamazik")); //app package name
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// Made once with empty text and reused, so later calls only change the text and show
			// it.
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
	 * Color.WHITE is handled as a request for the toolbar theme's primary text color; if the theme
	 * attribute does not resolve, textColor keeps its previous value. Any other color is used as
	 * is. themedColor is the theme accent derived from textColor, or textColor when there is no
	 * theme. Icons are tinted with SRC_IN so only their opaque pixels take the color.
	 */
	private void applyToolbarColor(int color) {
		if (color == Color.WHITE) {
			int themeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);

			if (themeResId != 0) {
				Context themeContext = ThemeUtils.createThemedContext(this, themeResId);
				color = ThemeUtils.getPrimaryTextColor(themeContext);
				textColor = color;
			}
		} else {
			textColor = color;
		}

		themedColor = textColor;

		int themeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);

		if (themeResId != 0) {
			Context themeContext = ThemeUtils.createThemedContext(this, themeResId);
			themedColor = ThemeUtils.getAccentColor(themeContext, textColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(textColor);
		}

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(textColor);
		}

		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and telephony for the ringtone type; each failure shows a long toast. Otherwise
	 * SetRingtoneService gets the item, the playlist's audio folder and the type, and reports back
	 * through the actions SetRingtoneReceiver listens for.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String typeName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
						return;
					}

					// Devices without telephony can still set notification and alarm sounds; only
					// the ringtone type is refused.
					if (!hasTelephony()) {
						if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.velvivia.musicalexaamazik.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.velvivia.musicalexaamazik.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
					intent.putExtra("com.velvivia.musicalexaamazik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
				Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Selects the index in this playlist and takes the track from the adapter at the same
	 * position, so both must refer to the same list. Nothing happens until the service is
	 * connected and the index yields a track. The play intent carries the index.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = recyclerAdapter != null ? (AudioItem) recyclerAdapter.getItem(trackIndex) : null;

		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(),
									  null,
									  this,
									  audioService.getClass());
			intent.putExtra("com.velvivia.musicalexaamazik.extra.TRACK_INDEX", trackIndex);

			startService(intent);
			// Nulling the view makes updatePlaybackUi call setTrackTitle with the service's
			// now-playing text.
			trackTitleView = null;

			// When not yet bound, the play intent also serves as the bind intent, and
			// onServiceConnected refreshes the UI later.
			if (serviceBound) {
				updatePlaybackUi();
			} else {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * statusText keeps the text so it survives recreation and can be compared with the no-track
	 * text in the receiver.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Throws IllegalArgumentException for any type other than the three RingtoneManager constants;
	 * every caller in this class passes one of them.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}


	// Fields used to restore playback state after re-creating Activity
	private static final String PREFS_LIST_INDEX = "listIndex";
	/**
	 * PREFS_LIST_INDEX, PREFS_PLAYER_STATE and PREFS_CURRENT_TRACK are keys in this activity's
	 * getPreferences file, written by savePlaybackState; the two mode keys live in the app
	 * preferences file.
	 */
	private static final String PREFS_PLAYER_STATE = "playerState";
	private static final String PREFS_CURRENT_TRACK = "currentTrack";
	private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

	// Instance (dynamic) preferences (used to restore our state on rotation change)
	private static final String PREFS_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Keys for the instance-state Bundle written in onSaveInstanceState and read in onCreate.
	 */
	private static final String PREFS_POPUP_TRACK_INFO = "GettingTrackInfo";
	private static final String PREFS_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String PREFS_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String PREFS_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String PREFS_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String PREFS_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String PREFS_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String PREFS_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String PREFS_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String PREFS_REFRESH_PROGRESS = "StartProgressWhenActionReady";
	private static final String PREFS_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PREFS_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String PREFS_STATUS_TEXT = "StatusText";

	/**
	 * Updates the seek bar and elapsed time from the service's seek position, showing "0:00" when
	 * it reports -1, and reposts itself after 1000 ms only while the service is playing, so the
	 * loop ends by itself on pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getSeekPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						String timeString = TimeFormatter.format(position);
						setTimeText(timeString);
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int position = audioService.getSeekPosition();

					if (position != -1) {
						String timeString = TimeFormatter.format(position);
						setTimeText(timeString);
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	/**
	 * Last text passed to setTrackTitle.
	 */
	private String statusText;

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses its group id for the action and the row position as its item id, which
	 * onContextItemSelected decodes. An entry is added only when its flag is set; the ringtone
	 * entry also needs telephony, and track info needs a non-null item.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem trackItem = playlist.getItem(position);

		if (trackItem != null) {
			menu.setHeaderTitle(trackItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info); // Use position as item id
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasTelephony()) { // Phones only, not tablets
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone); // Use group id for ringtone type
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

	/**
	 * Supplies audio_main, the layout holding the recycler, the music_controls stub and
	 * contentAdLayout that onCreate looks up.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Request code 50 is the write-settings screen. If writing is now allowed and an
			// action is pending, it continues to the storage-permission step; otherwise the
			// pending action is dropped. super runs in every case.
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1) {
						if (pendingTrackIndex != -1) {
							setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
						}
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}

				break;
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
			// Play does nothing until the service is connected; it hands over this playlist and
			// asks to play its current index, or 0 without a playlist.
			if (audioService != null) {
				// Set the playlist for the AudioService
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(),
										  null,
										  this,
										  audioService.getClass());
				intent.putExtra("com.velvivia.musicalexaamazik.extra.TRACK_INDEX",
									  playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYER_TYPE", 3);

				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service is not on this playlist, previous and next only move this
			// playlist's selection and redraw the list, leaving the service's track alone.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode playlistOrder = getPlaylistOrder();
			if (playlistOrder == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS, then OFF again; without a
			// playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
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

	/**
	 * Context menu items carry the action in the group id and the track position in the item id,
	 * as set in onCreateItemContextMenu. A handled group that falls to `break` still returns true at the
	 * end. Only unknown groups and id -1 reach super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
			case 1: // Ringtone
				if (ringtoneEnabled) {
					// Write-settings permission is checked before the storage permission; the
					// request code 1, 2 or 3 travels through both steps so the right ringtone type
					// is set at the end.
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, id);
					} else {
						requestWriteSettingsPermission(1, id);
					}

					return true;
				}

				break;
			case 2: // Notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, id);
					} else {
						requestWriteSettingsPermission(2, id);
					}

					return true;
				}

				break;
			case 3: // Alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, id);
					} else {
						requestWriteSettingsPermission(3, id);
					}

					return true;
				}

				break;
			case 4: // Share
				if (shareEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(id);

						if (trackItem != null) {
							String description = getTrackDescription(trackItem);
							// A track with neither title nor uri gives empty text, so the share
							// falls back to the listening_to text with the app title.
							if (description.length() == 0) {
								description = getString(R.string.listening_to,
																	AppTitles.getTitle(this, appTitleId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}

				break;
			case 6: // Track Info
				// Only stashes the item and shows dialog 3; onPrepareDialog starts the fetch.
				// Returns true even when no item is found.
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(id);

					if (trackItem != null) {
						pendingTrackItem = trackItem;
						showDialog(3);
					}
				}

				return true;
			case 11: // Play & Cache
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(id);

					// Only downloadable, non-live items qualify. The autoplay intent carries the
					// track index, player type, playlist id, the manager's action prefix, the
					// title when present, and a PendingIntent that reloads
					// Radio251109_playlist.json. Each PendingIntent gets its own code from
					// RequestCodes.next().
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						final int requestCode = RequestCodes.next();
						final Playlist currentPlaylist = playlist;
						final String title = trackItem.title;

						Intent autoplayIntent = new Intent("com.velvivia.musicalexaamazik.audio.action.PLAY", null, this, AudioService.class);

						// Pass on track index to autoplay
						autoplayIntent.putExtra("com.velvivia.musicalexaamazik.extra.TRACK_INDEX", id);
						autoplayIntent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYER_TYPE", 3);

						if (currentPlaylist != null) {
							autoplayIntent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						autoplayIntent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYLIST_MANAGER_PREFIX", Radio251109_PlaylistManager.getActionPrefix()); // Let audio service know how to load correct playlist

						if (title != null && !title.isEmpty()) {
							autoplayIntent.putExtra("com.velvivia.musicalexaamazik.extra.TITLE", title);
						}

						// Get the playlist reload intent
						Intent reloadIntent = Radio251109_PlaylistManager.createLoadIntent(this, "Radio251109_playlist.json");
						PendingIntent reloadPendingIntent = PendingIntent.getService(this,
																					 RequestCodes.next(),
																					 reloadIntent,
																					 0);
						autoplayIntent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYLIST_LOAD_INTENT", reloadPendingIntent);

						PendingIntent pendingAutoplayIntent = PendingIntent.getService(this,
																					  requestCode,
																					  autoplayIntent,
																					  0);

						// With the cache service bound the download is requested directly;
						// otherwise a DOWNLOAD intent with the same uri and autoplay intent starts
						// the service.
						if (pendingAutoplayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(trackItem.uri, false, true, pendingAutoplayIntent);
							} else {
								Intent cacheIntent = new Intent("com.velvivia.musicalexaamazik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.velvivia.musicalexaamazik.extra.FROM_URI", trackItem.uri);
								cacheIntent.putExtra("com.velvivia.musicalexaamazik.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.velvivia.musicalexaamazik.extra.AUTOPLAY_INTENT", pendingAutoplayIntent);
								startService(cacheIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}

						// getService returned null, so only a toast is shown; the item still
						// counts as handled.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}

				break;
			case 12: // Cache Only
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(id);

					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(trackItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.velvivia.musicalexaamazik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.velvivia.musicalexaamazik.extra.FROM_URI", trackItem.uri);
							cacheIntent.putExtra("com.velvivia.musicalexaamazik.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}

						return true;
					}
				}

				break;
			case 13: // Cancel download
				// Cancelling has no intent fallback, so it needs the bound cache service.
				if (playlist != null && audioCacheService != null) { // Must have audio cache service
					AudioItem trackItem = playlist.getItem(id);

					if (trackItem != null) {
						audioCacheService.cancelDownload(trackItem.uri);
						return true;
					}
				}

				break;
			case 14:
			case 15:
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16: // Pause
				// Pause and stop act only when the service is on this playlist and the selected
				// row is its current index; otherwise the case breaks and the method still returns
				// true.
				if (audioService != null && playlist != null) {
					boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					if (isPlaylist && playlist.isCurrentIndex(id)) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
						return true;
					}
				}

				break;
			case 17: // Stop
				if (audioService != null && playlist != null) {
					boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					if (isPlaylist && playlist.isCurrentIndex(id)) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
						return true;
					}
				}

				break;
			case 18: // Reset cache progress
				// On the current track the service restarts it; for any row the cache progress of
				// its uri is set to 0 when the cache service is bound. The list is redrawn so the
				// row shows the reset.
				if (audioService != null && playlist != null) {
					boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean handled = false;

					if (isPlaylist && playlist.isCurrentIndex(id)) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						audioService.restartCurrentTrack();

						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getItemUri(id), 0);
						}

						handled = true;
					} else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getItemUri(id), 0);
						handled = true;
					}

					if (handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}

				break;
			case 19: // Cache Delete (delete cached file)
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(id);

					if (trackItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(trackItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.velvivia.musicalexaamazik.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.velvivia.musicalexaamazik.extra.FROM_URI", trackItem.uri);
							startService(deleteIntent);
						}

						return true;
					}
				}

				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: views are looked up after super.onCreate, the recycler and layout
		// manager exist before any refreshList call, and saved state is restored before the
		// playlist source is chosen, because that choice reads showingTrackInfo and
		// restoreTrackInfo.
		super.onCreate(savedInstanceState);

		// Set up Broadcast Receiver
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set toolbar title
		setToolbarTitle(R.string.Radio251109_activity_title);

		// Set up playback buttons
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout.
			musicControls.setInflatedId(View.NO_ID);
			View controls = musicControls.inflate();
			// If the stub inflates nothing it is hidden, and the later lookups of play, pause and
			// stop return null, which their null checks allow.
			if (controls == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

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

		// Set up recycler view (list)
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appTitleId == -1) {
			appTitleId = AppTitles.getDefaultTitleId(this);
		}

		boolean haveSavedInstanceState = savedInstanceState != null;
		boolean restoreTrackInfo;

		// restoreTrackInfo ends up true when the info dialog was showing or a fetch was pending,
		// and then the saved-playlist load below is asked with a max age of 0 instead of the
		// default.
		if (haveSavedInstanceState) {
			restoreTrackInfo = savedInstanceState.getBoolean(PREFS_SHOWING_TRACK_INFO);
			showingTrackInfo = restoreTrackInfo;
			lastFailedUri = savedInstanceState.getString(PREFS_LAST_BAD_7_HTML);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(PREFS_POPUP_TRACK_INFO);
			if (pendingTrackItem != null) {
				restoreTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(PREFS_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(PREFS_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(PREFS_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(PREFS_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(PREFS_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(PREFS_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(PREFS_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(PREFS_STATUS_TEXT);

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean(PREFS_REFRESH_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(PREFS_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PREFS_PLAYLIST_IS_EXPANDABLE);
		} else {
			restoreTrackInfo = false;
		}

		Intent intent = getIntent();

		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		autoPlayPending = false;

		// The manager is idle: an expandable playlist is loaded from the saved file and the
		// refresh entry is enabled; otherwise the playlist is built right away from the resource
		// arrays, in the saved shuffle order with repeat off, and shown by refreshList.
		if (!Radio251109_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
												   R.array.Radio251109_track_types,
												   R.array.Radio251109_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist((!showingTrackInfo && !restoreTrackInfo) ? Radio251109_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS : 0l); // Try to re-use a saved playlist
			} else {
				// The playlist is not expandable, so just use the builder to create embedded playlist and display it
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

				// The same id string is used in expandPlaylist.
				String playlistId =
					"Radio251109/radio_playlist_900634_666270_251109";

				// Set the id and initial playlist contents
				playlistBuilder.id = playlistId;
				playlistBuilder = playlistBuilder.loadFromResources(this,
								   R.array.Radio251109_track_files,
								   R.array.Radio251109_track_titles,
								   R.array.Radio251109_track_descriptions,
								   R.array.Radio251109_track_types);

				// Set extra values
				playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				Playlist.ShuffleMode playlistOrder = getPlaylistOrder();

				playlistBuilder.shuffleMode = playlistOrder;
				playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				playlistBuilder.activityClassName = getClass().getName();

				// Create the collection and assign it to the adapter
				playlist = playlistBuilder.build();
				refreshList();
			}
		} else {
			// The manager is busy, so its result will arrive through the receivers registered in
			// onStart. A fresh instance works out whether the refresh entry is needed, while a
			// recreated one keeps its saved flags; during an expansion the spinner is started or
			// deferred until the menu exists.
			if (!haveSavedInstanceState) { // A new instance of the activity has been called, and we are loading or expanding the playlist
				playlistExpandable = Playlist.isExpandable(this,
													   R.array.Radio251109_track_types,
													   R.array.Radio251109_track_files);

				// Refresh menu item should be displayed
				needRefreshAction = playlistExpandable;
			}

			if (Radio251109_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}

		// Set the volume control so that it works within activity
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdController.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The display rotation is recorded at creation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			rotation = display.getRotation();
		}

		// Reset the toolbar color if restarting
		applyToolbarColor(Color.WHITE);
	}

	/**
	 * Managed dialogs are created once per id and reused; removeDialog discards one so the next
	 * showDialog calls this again. Dialog 2 clears showingTrackInfo on OK or cancel. Cancelling
	 * dialog 3 cancels the running fetch, forgets the pending item and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener () {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							Radio251109.this.removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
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

		// With share visible, the entry is forced into the toolbar with the share icon; otherwise
		// it is removed.
		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh entry stays only while needRefreshAction is true; a spinner requested before
		// the menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady) {
				updateRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Loads the banner again once the base class reports a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdController.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels an outstanding metadata fetch and drops the service reference; unbinding already
	 * happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean result = false;

		if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show(); // Not implemented
			return true;
		} else if (itemId == R.id.refresh) {
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		} else if (itemId == R.id.share) {
			// The text prefers the service: if a track is loaded, its now-playing text, unless
			// empty or the no-track text, plus the current item's shareable uri; "Tune" with uri u
			// gives the listening_to text for "Tune" followed by " u". Otherwise this playlist's
			// current item goes through getTrackDescription, and empty text falls back to the app
			// title.
			String description = "";

			if (audioService != null && audioService.isTrackLoaded()) {
				String remoteTitle = audioService.getNowPlayingText();

				if (remoteTitle != null && remoteTitle.length() > 0 && !remoteTitle.equals(getString(R.string.no_track))) {
					description = getString(R.string.listening_to, remoteTitle);
				}

				AudioItem remoteMetaItem = audioService.getCurrentItem();

				if (remoteMetaItem != null && remoteMetaItem.hasShareableUri()) {
					if (description.length() > 0) {
						description += " ";
					}

					description += remoteMetaItem.uri;
				}
			} else if (playlist != null) {
				int track = playlist.getCurrentIndex();

				if (track != -1) {
					AudioItem trackItem = playlist.getCurrentItem();
					description = getTrackDescription(trackItem);
				}
			}

			if (description.length() == 0) {
				description = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(intent);

			return true;
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
		} else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
		} else if (itemId == R.id.shuffle_mode_off) {
			// Shuffle entries apply the mode and leave result false, so the item is also passed to
			// super and its answer is returned.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = false;
		} else if (itemId == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = false;
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}

			result = true;
		}

		if (result == false) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		}

		return result;
	}

	/**
	 * Persists the first fully visible row and the playlist's state and index each time the
	 * activity pauses.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Each section is shown with its heading and divider only when its text is non-empty;
			// the title falls back to the track_has_no_title string.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (titleText != null) {
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// The scroll is posted so it runs after the views just changed have
							// been laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}

						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}

				return;
			}
		} else if (id == 3) { // Retrieving track info for URL
			// Starts the fetch for the pending item: live streams through ShoutcastMetadataTask,
			// asset files through AssetMetadataTask, other files through UrlMetadataTask. Each
			// result or failure removes dialog 3 through handler, and callback failures record the
			// uri in lastFailedUri and show a toast.
			final AudioItem trackItem = pendingTrackItem;

			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) { // Live stream metadata
					// A live stream whose URI failed last time is not fetched again. It is shown
					// with TrackInfo.empty(), which means title and description only.
					if (isNewUri(trackItem.uri)) {
						pendingTrackItem = trackItem;
						MetadataTask.Listener callback = new MetadataTask.Listener() {
							@Override
							public void onMetadataReady(final TrackInfo result) {
								trackInfoTask = null;
								pendingTrackItem = null;

								if (handler != null) {
									// A null result counts as failure: the uri goes into
									// lastFailedUri, so isNewUri keeps the next request for the
									// same stream from fetching again.
									if (result != null) {
										showTrackInfo(trackItem, result);
									} else {
										handler.post(new Runnable() {
											@Override
											public void run() {
												Radio251109.this.removeDialog(3);
												lastFailedUri = trackItem.uri;
												showToast(getString(R.string.toast_retrieving_track_info_failed));
											}
										});
									}
								}
							}
						};

						ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(callback);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] {trackItem.uri});
					} else {
						showTrackInfo(trackItem, TrackInfo.empty());
					}
				} else {
					pendingTrackItem = trackItem;
					MetadataTask.TagListener callback = new MetadataTask.TagListener() {
						@Override
						public void onTagsLoaded(AudioItem tags) {
							// The text read for a file is its title, artist, album and year tags, one
							// to a line; null when none could be read.
							String text = null;
							// Example: title "T", no artist, album "A", year "1999" give "T", "A"
							// and "1999" on three lines.
							for (String tag : tags != null ? new String[] {tags.title, tags.artist, tags.album, tags.year} : new String[0]) {
								if (tag != null) {
									text = (text != null ? text + System.getProperty("line.separator") : "") + tag;
								}
							}
							final String result = text;
							trackInfoTask = null;
							pendingTrackItem = null;

							if (handler != null) {
								if (result != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											Radio251109.this.removeDialog(3);
											lastFailedUri = null;
											// The joined tags become the item's description and
											// the dialog gets TrackInfo.empty(), so showTrackInfo
											// shows the title and that description. A success also
											// clears lastFailedUri.
											trackItem.description = result;
											showTrackInfo(trackItem,
														   TrackInfo.empty());
										}
									});
								} else {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											lastFailedUri = trackItem.uri;
											showToast(getString(R.string.toast_retrieving_track_info_failed));
										}
									});
								}
							}
						}
					};

					if (trackItem.isAsset()) {
						AssetMetadataTask afTask = new AssetMetadataTask(callback);
						trackInfoTask = afTask;

						try {
							String localUrl = trackItem.uri;
							// The playlist's audio folder prefixes the asset path: folder "audio"
							// and uri "a.mp3" open "audio/a.mp3".
							String folder = playlist.audioFolder;

							if (folder != null && !"".equals(folder)) {
								localUrl = folder + "/" + localUrl;
							}

							// An asset that cannot be opened is handled like a failed fetch.
							// lastFailedUri is not set here, so the next attempt tries again.
							AssetFileDescriptor afd = getAssets().openFd(localUrl);
							afTask.execute(new AssetFileDescriptor[] {afd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										Radio251109.this.removeDialog(3);
										showToast(getString(R.string.toast_retrieving_track_info_failed));
									}
								});
							}
						}
					} else {
						UrlMetadataTask onlineTask = new UrlMetadataTask(callback);
						trackInfoTask = onlineTask;
						onlineTask.execute(new String[] {trackItem.uri});
					}
				}
			} else {
				// Without a pending item there is nothing to fetch, so the progress dialog is
				// removed and the failure toast shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							showToast(getString(R.string.toast_retrieving_track_info_failed));
						}
					});
				}
			}

			return;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For codes 1 to 3 the ringtone is set only if the first result is a grant, using the track
	 * index stored before the request; other codes go to super. The pending values are cleared
	 * afterwards in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
											String permissionList[], int[] grantResults) {
		switch(requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissionList, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only expandable playlists are checked: an EXPANDED status from the manager starts a new
	 * expansion, a SAVED status reloads the file with the default age limit, and other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdController.refresh();
			PlaylistStatus status = Radio251109_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(Radio251109_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS); // Load if less than a day old
			}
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
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		if (pendingTrackItem != null) {
			state.putParcelable(Radio251109.PREFS_POPUP_TRACK_INFO, pendingTrackItem);
		}

		state.putString(PREFS_LAST_BAD_7_HTML, lastFailedUri);
		state.putBoolean(PREFS_SHOWING_TRACK_INFO, showingTrackInfo);

		// The dialog's scroll offset is read only while it is showing; otherwise the key is not
		// written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt(PREFS_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		state.putString(PREFS_TRACK_INFO_TITLE, trackInfoTitle);
		state.putString(PREFS_TRACK_INFO_ALBUM, trackInfoAlbum);
		state.putString(PREFS_TRACK_INFO_ARTIST, trackInfoArtist);
		state.putString(PREFS_TRACK_INFO_YEAR, trackInfoYear);
		state.putString(PREFS_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		state.putString(PREFS_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		state.putBoolean(PREFS_REFRESH_PROGRESS, progressWhenReady);
		state.putBoolean(PREFS_NEED_REFRESH_ACTION, needRefreshAction);
		state.putBoolean(PREFS_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		state.putString(PREFS_STATUS_TEXT, statusText);
	}

	/**
	 * Binding uses the START action with the player type extra; the cache service and each
	 * receiver are bound or registered only when not already. updatePlaybackUi at the end acts
	 * only when audioService is set, which after an earlier connection is the reference kept
	 * through onStop; on a first start onServiceConnected runs it later.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);

		if (serviceBound == false && serviceBinding == false) {
			serviceBinding = true;
			Intent intent = new Intent("com.velvivia.musicalexaamazik.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velvivia.musicalexaamazik.broadcast.STATE_CHANGED");
			filter.addAction("com.velvivia.musicalexaamazik.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.velvivia.musicalexaamazik.broadcast.POSITION_CHANGED");
			filter.addAction("com.velvivia.musicalexaamazik.broadcast.TRACK_CHANGED");
			filter.addAction("com.velvivia.musicalexaamazik.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velvivia.musicalexaamazik.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.velvivia.musicalexaamazik.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velvivia.musicalexaamazik.Radio251109.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.velvivia.musicalexaamazik.Radio251109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.velvivia.musicalexaamazik.Radio251109.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.velvivia.musicalexaamazik.Radio251109.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.velvivia.musicalexaamazik.Radio251109.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Update control buttons and time shown according to UI
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save playlist if it can be saved and has no save or expand outstanding
		if (playlistExpandable && !Radio251109_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The sync task holds this activity and uses its services, so it is cancelled before they
		// are unbound.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding resets both flags, so the next onStart binds again, also after a bind that was
		// still pending or a connection that dropped.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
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

		// onStart and onServiceConnected start the progress loop and the blinking again.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
			if (blinkTimer != null) {
				blinkTimer.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}

		// Views are forgotten so the next start looks them up again, and clearing the spinner also
		// clears progressWhenReady.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * A non-white swatch becomes the controls' background; the title color is applied in every
	 * case, where Color.WHITE selects the theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
		if (toolbarColor != Color.WHITE) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarColor(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio251109_activity_title);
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
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Background pass that reconciles the cache service's records with the playlist and the files
	 * on disk, returning whether any record changed so onPostExecute can redraw the list. With the
	 * audio service connected it also writes the play state of the current track and stops stale
	 * playing records; without it only saved and downloaded records are reconciled. The
	 * cancellation check in each loop lets onStop end a pass early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio251109 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			// Without a playlist or cache service the pass changes nothing and returns false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean allowCaching = NetworkUtils.isCachingAllowed();
				boolean allowQueueing = NetworkUtils.isDownloadAllowed();

				if (activity.audioService != null) { // Is playing, notification and current streaming check, etc.
					boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist, AudioItem.empty() becomes the
					// current item and isPlaylist is false, so the current-item block below is
					// skipped for every row.
					AudioItem currentItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = activity.playlist.size();

					// Exit loop if it is no longer needed
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);

						// Check the status of the item
						if (trackItem != null) {
							String fromUri = trackItem.uri;
							boolean isCurrentPlaying = trackItem.isSameTrack(currentItem);

							// Check for caching completed or removed
							if (activity.audioCacheService.isTracked(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

								// A saved record whose file is gone, or when caching is not
								// allowed, loses its saved mark; a DOWNLOADED record becomes saved
								// if its file exists and returns to NONE if not.
								if (cacheItem.saved) { // Offline
									// Clear track if cache file is no longer valid
									if (!(allowCaching && activity.isCacheFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setItemSaved(fromUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (allowCaching && activity.isCacheFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemSaved(fromUri, true);
									} else {
										activity.audioCacheService.setItemStatus(fromUri,
																	  CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								// The state is read from the record fetched before the
								// setItemSaved/setItemStatus calls above, so those changes in this pass
								// do not affect this check.
								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued items are queued again when downloads are allowed;
								// PLAYING or STREAMING records for anything but the current item
								// of this playlist become STOPPED.
								if (allowQueueing && cacheState == CacheItem.CacheState.QUEUED) {
									// Re-queue using the cache service
									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(trackItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
												   cacheState == CacheItem.CacheState.STREAMING)
												   && (!isPlaylist || !isCurrentPlaying)) {
									// Stop any audio that shouldn't be playing
									activity.audioCacheService.setItemStatus(fromUri,
																  CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Check the current playing item
							if (isPlaylist && isCurrentPlaying) {
								CacheItem.CacheState playState;

								// The current item's record mirrors the service: STREAMING or
								// PLAYING while playing, PAUSED while paused, and unchanged
								// otherwise.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}

									playState = CacheItem.CacheState.PAUSED;
								}

								activity.audioCacheService.setItemStatus(fromUri, playState);
								changed = true;
							}
						}
					}
				} else { // No audio service, no playback, ignore play, pause, and stop
					// With no service, only saved and downloaded records are reconciled; the
					// continue statements skip records that need no change, so changed is set only
					// when a write happened.
					int playlistSize = activity.playlist.size();

					// Exit loop if it is no longer needed
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);

						// Check the status of the item
						if (trackItem != null) {
							String fromUri = trackItem.uri;

							// Check for caching completed or removed
							if (activity.audioCacheService.isTracked(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

								if (cacheItem.saved) { // Offline
									if (allowCaching && activity.isCacheFileAvailable(cacheItem.fileName)) {
										continue;
									}

									// Clear track, cache file is no longer valid
									activity.audioCacheService.setItemSaved(fromUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (allowCaching && activity.isCacheFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemSaved(fromUri, true);
									} else {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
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
		protected final void onPostExecute(Object obj) {
			// The list is redrawn only for an uncancelled pass that changed something and while
			// the recycler exists.
			Boolean changed = (Boolean)obj;

			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private CacheSyncTask cacheTask;

	/**
	 * Hands loaded to the service while keeping the service's place. If the service's playlist
	 * differs from this activity's and is not the same as loaded, the method returns and the
	 * service keeps its list. Otherwise the current index is carried over, and the playback state
	 * is copied before setPlaylist.
	 */
	private void syncPlaylistWith(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepareComparison();

				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}

					// Keep the track the service is on selected in the loaded playlist
					int trackIndex = servicePlaylist.getCurrentIndex();

					// The service's index is kept when it still points at the service's current
					// item; otherwise the item is searched in loaded by item, then by uri.
					// Example: the service is on index 4 but its track is now row 2 of loaded, so
					// indexOfItem gives 2 and row 2 is selected.
					if (trackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							trackIndex = loadedPlaylist.indexOfItem(currentItem);

							if (trackIndex == -1) {
								trackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					if (loadedPlaylist.isValidIndex(trackIndex)) {
						loadedPlaylist.setCurrentIndex(trackIndex);
					}
				}

				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	// Broadcast Receivers

	// BroadcastReceiver used to get audio service results or errors
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is dropped while the service is not on this playlist, so playback of
			// another playlist does not change these controls.
			String action = intent.getAction();

			// Ignore the broadcast if it refers to a playlist other than our current list
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.velvivia.musicalexaamazik.broadcast.STATE_CHANGED".equals(action)) { // Change in AudioService state
				String audioStateString = intent.getStringExtra("com.velvivia.musicalexaamazik.extra.STATE");

				// valueOf throws when the STATE extra is missing or not an AudioService.PlaybackState
				// name.
				switch (AudioService.PlaybackState.valueOf(audioStateString)) {
					// Each state sets buttons, blinking and time: Preparing and Playing stop the
					// blink and show pause, Stopped resets position and title, Paused shows play
					// and starts the blink. The list is redrawn after every state so the rows are
					// rebound with it.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");

						break;
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// Stopping clears the title unless it already shows the no-track text.
						if (statusText != null
									 && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					}
					case Playing: {
						updatePlaybackUi();
						// Update player buttons
						updatePlayPauseButtons(true);

						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						break;
					}
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTimer != null) {
							blinkTimer.start();
						}

						break;
					default: {
						break;
					}
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.velvivia.musicalexaamazik.broadcast.POSITION_CHANGED".equals(action)) { // Change in time position
				// The SEEK_POSITION extra defaults to 0 when absent, which is formatted as the
				// start time.
				int seekPos = 0;

				if (seekBar != null) {
					seekPos = intent.getIntExtra("com.velvivia.musicalexaamazik.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					String timeString = TimeFormatter.format(seekPos);
					setTimeText(timeString);
				} else {
					seekPos = intent.getIntExtra("com.velvivia.musicalexaamazik.extra.SEEK_POSITION", 0);
					String timeString = TimeFormatter.format(seekPos);
					setTimeText(timeString);
				}
			} else if ("com.velvivia.musicalexaamazik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty or absent text shows the no-track string.
				String intentTitle = intent.getStringExtra("com.velvivia.musicalexaamazik.extra.NOW_PLAYING_TEXT");

				// Show "No track" (no current track) if no track info is available
				if (intentTitle == null || intentTitle.length() == 0) {
					intentTitle = getString(R.string.no_track);
				} else {
					// Keep the title empty while stopped after an error
					if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						intentTitle = "";
					}
				}

				setTrackTitle(intentTitle);
			} else if ("com.velvivia.musicalexaamazik.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.velvivia.musicalexaamazik.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; without a message the title is left as it
				// is.
				String errorMsg = intent.getStringExtra("com.velvivia.musicalexaamazik.extra.ERROR_MESSAGE");

				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	// BroadcastReceiver used to get set ringtone intent results or errors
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

	// BroadcastReceiver used to get Playlist Manager results or errors
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Load and expand results both adopt the manager's loaded playlist with repeat off and the
		 * saved shuffle order, sync it into the service and redraw the list. A load also saves the
		 * list and resumes blinking if paused; an expansion stops the spinner. PLAYLIST_NOT_LOADED
		 * starts an expansion instead.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.velvivia.musicalexaamazik.Radio251109.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The match is computed against the previous playlist before it is replaced; it is
				// true when the service has no playlist or the same one, and stays false without a
				// service, which guards the later audioService call.
				boolean playlistsMatch = false;

				// Update audio service if there is no playlist, or it is the same as current playlist
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					playlistsMatch = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
				Playlist loadedPlaylist = Radio251109_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					// Set current playlist
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWith(playlist);
					refreshList();
					savePlaylist();

					if (playlistsMatch) { // Sync the audio service playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			} else if ("com.velvivia.musicalexaamazik.Radio251109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.velvivia.musicalexaamazik.Radio251109.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Update audio service if there is no playlist, or it is the same as current playlist
				boolean playlistsMatch = false;

				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					playlistsMatch = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
				Playlist loadedPlaylist = Radio251109_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					// Set current playlist
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWith(playlist);
					refreshList();

					if (playlistsMatch) { // Sync the audio service playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshSpinner();
			} else if ("com.velvivia.musicalexaamazik.Radio251109.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				;
			} else if ("com.velvivia.musicalexaamazik.Radio251109.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING has an effect,
				// stopping the spinner.
				String statusString = intent.getStringExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					PlaylistStatus intentStatus = PlaylistStatus.valueOf(statusString);

					switch (intentStatus) {
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							stopRefreshSpinner();
							break;
						}
						case ERROR_SAVING: {
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps the playlist into it, then
	 * scrolls to the row saved by savePlaybackState, 0 if none. Autoplay runs only with both
	 * playlist and service: the requested track, or track 0 when autoPlayPending, plays if the
	 * service is stopped or paused on another playlist. Example: service paused on this playlist,
	 * so nothing plays but the request is still cleared. Without a service the requests stay for
	 * onServiceConnected.
	 */
	void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
																this,
																this,
																playlist,
																R.layout.audio_list_row_radio251109));
		} else { // Replace playlist in the current adapter
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			int listIndex = prefs.getInt(PREFS_LIST_INDEX, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (!audioService.isStopped()) {
					if (audioService.isPaused() && !playlistsMatch) {
						playTrack(autoPlayTrack);
					}
				} else { // Not playing
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}

				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (!audioService.isStopped()) {
					if (audioService.isPaused() && !playlistsMatch) {
						playTrack(0);
					}
				} else { // Not playing
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file, unlike the activity-private getPreferences file used for the list
	 * position.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.velvivia.musicalexaamazik.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A saved mode name wins, and valueOf throws if it matches no ShuffleMode. Without one, the
	 * order comes from this playlist, then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistOrder() {
		String savedMode = getAppPreferences().getString(PREFS_PLAYLIST_MODE, null);
		Playlist.ShuffleMode playlistOrder = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (playlistOrder == null) {
			if (playlist != null) {
				playlistOrder = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistOrder = audioService.getShuffleMode();
			} else {
				playlistOrder = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistOrder;
	}

	/**
	 * Shows the spinner as the refresh entry's action view when the entry exists; otherwise sets
	 * progressWhenReady so onCreateOptionsMenu shows it later.
	 */
	private void updateRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Removes the spinner and cancels any deferred spinner request.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		progressWhenReady = false;
	}

	/**
	 * Builds a playlist from the id and modes alone and gives it to the manager as its loaded
	 * playlist before the EXPAND intent starts, together with the resource array ids and file
	 * name. The manager is asked to save after expanding, and the result comes back as
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.velvivia.musicalexaamazik.Radio251109.PlaylistManager.action.EXPAND",
								  null,
								  this.getApplicationContext(),
								  Radio251109_PlaylistManager.class);

		// Create the playlist
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

		String playlistId =
			"Radio251109/radio_playlist_900634_666270_251109";

		// Set the id
		playlistBuilder.id = playlistId;

		// Set extra values
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		Playlist.ShuffleMode playlistOrder = getPlaylistOrder();

		playlistBuilder.shuffleMode = playlistOrder;
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.activityClassName = getClass().getName();

		// Create the collection and hand it to the playlist manager as the loaded playlist
		Playlist newPlaylist = playlistBuilder.build();
		Radio251109_PlaylistManager.setLoadedPlaylist(newPlaylist);

		intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILES_RES_ID", R.array.Radio251109_track_files);
		intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio251109_track_titles);
		intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio251109_track_descriptions);
		intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio251109_track_types);
		intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME", "Radio251109_playlist.json");

		intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		updateRefreshAction();
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first completely visible row is saved, with -1, meaning no row is fully visible,
			// stored as 0; state and index are written only with a playlist.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			// Store values between instances here
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREFS_LIST_INDEX, listIndex);

					if (playlist != null) {
						editor.putString(PREFS_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The intent carries only the file name, so the list to write is passed by setting it as the
	 * manager's loaded playlist first.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.velvivia.musicalexaamazik.Radio251109.PlaylistManager.action.SAVE",
								  null,
								  this,
								  Radio251109_PlaylistManager.class);
		intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME", "Radio251109_playlist.json");
		Radio251109_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

	/**
	 * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		String name = "Radio";
		return name.toLowerCase() + "_event";
	}

	/**
	 * True only with a bound cache service, a non-empty name and an existing file at the service's
	 * path for it.
	 */
	private boolean isCacheFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getPath(fileName)).exists();
	}

	/**
	 * Before Android M there is no runtime check for this permission, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * A null TelephonyManager counts as telephony; only PHONE_TYPE_NONE means none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Acts only when the service is on this playlist. The title is set only when trackTitleView is
	 * null, which playTrack and onStop arrange; the time, the progress loop and the buttons then
	 * follow the service.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isTrackLoaded()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getSeekPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				// This starts the one-second progressRunnable loop, dropping a pending run first. The
				// loop keeps rescheduling itself only while the service reports isPlaying().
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
}
