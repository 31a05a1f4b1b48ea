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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own listener for the control buttons and for the adapter's row clicks and
 * row context menus, so every user action on the list or the controls ends up in onClick,
 * onItemClick, onCreateItemContextMenu or onContextItemSelected.
 */
public class Radio251108 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
 PlaylistAdapter.ContextMenuListener
{
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches on it to resume the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for dialogs managed through showDialog: onCreateDialog builds each once and
     * onPrepareDialog refills it every time it is shown. Preparing the progress dialog starts a
     * metadata fetch, and the fetch result opens DIALOG_TRACK_INFO.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Runtime permission request codes that also select the sound type: in checkPermissionAndSet
     * and onRequestPermissionsResult, 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
     * TYPE_ALARM, so a new type needs a case in both switches.
     */
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_ALARM = 3;

    // Context menu groups.
    private static final int GROUP_PLAYLIST_RINGTONE = 1;
    /**
     * The item id of each context-menu entry is the row's track index and the group id picks the
     * action. onCreateItemContextMenu adds only the track info, ringtone, notification, alarm and
     * share groups, while onContextItemSelected also dispatches the play, pause, stop and cache
     * groups declared below.
     */
    private static final int GROUP_PLAYLIST_NOTIFICATION = 2;
    private static final int GROUP_PLAYLIST_ALARM = 3;
    static final int GROUP_PLAYLIST_SHARE = 4;
    static final int GROUP_PLAYLIST_TRACK_INFO = 6;
    private static final int GROUP_PLAYLIST_PLAY_TRACK = 11;
    private static final int GROUP_TRACK_CACHE = 12;
    private static final int GROUP_TRACK_STOP_CACHE = 13;
    private static final int GROUP_PLAYLIST_PLAY_TRACK_2 = 14;
    private static final int GROUP_PLAYLIST_PLAY_TRACK_3 = 15;
    private static final int GROUP_PLAYLIST_PAUSE = 16;
    private static final int GROUP_PLAYLIST_STOP = 17;
    private static final int GROUP_PLAYLIST_CLEAR_FROM_CACHE = 18;
    private static final int GROUP_TRACK_DELETE = 19;

    private static boolean enabled = true;
    /**
     * Static helper shared by all instances; isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentHelper helper = new AndromoActivity.ParentHelper();

    /**
     * Pending sound request and its row, carried across the write-settings screen, the rationale
     * dialog and the permission result. -1 in either means nothing is pending, and the cancel,
     * denial and completion paths all put both back to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Registered in onStart and unregistered and nulled in onStop; a null value is what tells
     * onStart to register a new one.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    // The PlaylistManagerReceiver class processes any intents
    // broadcast by the PlaylistManagerService that it has finished
    // an operation on the current playlist.
    private PlaylistManagerReceiver playlistReceiver;

    // The Playlist class encapsulates the array of tracks, along with
    // other information (such as the mode) and methods that operate on it.
    private Playlist playlist;

    /**
     * -1 means not read yet; onCreate fills it from AppTitles, and both share actions use it for
     * the fallback text when no track gives anything to share.
     */
    int appTitleId = -1;
    /**
     * Set from onToolbarSwatchReady and painted onto the playback controls bar.
     */
    private int toolbarColor;
    /**
     * textColor tints the control icons and the title and time text; resolvedTextColor is derived
     * from it and the toolbar theme in applyToolbarTheme. Both are overwritten there when onCreate
     * calls it with -1.
     */
    private int textColor = -536870913;
    private int resolvedTextColor = -536870913;

    /**
     * Looked up lazily and allowed to stay null if the layout lacks the view; play and pause are
     * fetched again in updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Only looked up in the Stopped branch of AudioServiceReceiver and cleared in onStop; while it
     * is null, position broadcasts and progress ticks update just the time text.
     */
    private SeekBar seekBar;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * point at the service after onStop unbinds. Each use is guarded by a null check or by
     * isCurrentPlaylistPlaying, which is false without it.
     */
    private AudioService audioService;
    /**
     * Receiver for the audio service's broadcasts; created and registered in onStart, unregistered
     * and nulled in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with no_track when playback stops.
     */
    private String statusText;
    /**
     * Cached title view; nulling it in playTrack and onStop is also the signal for
     * updatePlaybackUi to write the service's title again.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;

    /**
     * Background pass started when the cache service connects and cancelled in onStop.
     */
    private PlaylistCacheTask cacheTask;

    private LocalBroadcastManager broadcastManager;

    private AudioCacheListener audioCacheListener;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType podcastPlayerPref = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so quick repeated mode changes replace the message instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Context-menu switches: with the values set here the ringtone, notification and alarm entries
     * are left out of the row menu and the share entry is added. shareActionEnabled separately
     * controls the share action in the options menu.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility the blink runnable gives the time text on its next tick; flipped after each tick.
     */
    private boolean textBlinkVisible = false;

    /**
     * Display rotation read in onCreate; stays -1 if no display is returned.
     */
    private int rotation = -1;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog and refilled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Track info dialog state. These fields are written to the instance-state bundle in
     * onSaveInstanceState and read back in onCreate, so a rotation restores the open dialog with
     * the same text and scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched, non-null while the progress dialog is up. It is saved
     * in the bundle as a Parcelable, so a recreated activity can start the fetch again when the
     * progress dialog is prepared.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    MetadataTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata came back null or empty; isNewUri compares
     * against it so that stream is not queried again. volatile, so a write from another thread is
     * seen by the UI thread at once.
     */
    volatile String lastFailedUri;

    /**
     * True from a successful bindService until onStop unbinds or the service disconnects; it keeps
     * bind and unbind calls paired.
     */
    private boolean cacheBound;
    /**
     * Set in onServiceConnected and not cleared on disconnect; callers check it for null and fall
     * back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;

    // This variable stores the current track number that was given
    // in the intent that called this activity, if any.
    private int autoPlayTrack = -1;

    // This variable holds true if we should automatically start playing
    // when we finish loading the list.
    private boolean autoPlayPending;

    // This variable holds true if the list displays a playlist
    // that auto-expands.
    private boolean playlistExpandable;

    // This variable holds true when we are changing configuration (such as
    // rotating the device).
    private boolean configurationChanging;

    // This holds a reference to the recycler view holding the list.
    protected RecyclerView recyclerView;

    // This holds a reference to the RecyclerView layout manager,
    // so we can use it to scroll the list to saved positions.
    protected LinearLayoutManager layoutManager;

    // This reference is to the refresh MenuItem.
    private MenuItem refreshItem;

    // This variable holds true if we should start our progress animation
    // when the Refresh icon is ready.
    private boolean progressPending;

    // This variable holds true if we should show the Refresh icon.
    // We don't show it if the list is not expandable.
    private boolean needRefresh;

    /**
     * Created on the thread that builds the activity, so runnables posted from metadata callbacks
     * run on that thread and may touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() { return "Radio".toLowerCase() + "_event"; }

    /**
     * Preferences file named after AudioActivity, separate from the per-activity getPreferences
     * file that holds the list position; it stores PLAYLIST_MODE and REPEAT_MODE as enum constant
     * names.
     */
    private SharedPreferences getPreferencesForApp() {
        return this.getSharedPreferences("com.velvivia.musicalexaamazik.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode in order: the stored preference, then the activity's playlist,
     * then the service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException. Example: nothing stored, no playlist, and a
     * connected service in SHUFFLE gives SHUFFLE.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPreferencesForApp().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, which may be the
     * same object after onServiceConnected, then stores it so getPlaylistMode and later playlist
     * loads pick it up. A null or empty name skips the toast, which the options menu relies on.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String newModeName) {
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
        SharedPreferences prefs = getPreferencesForApp();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so the new mode is stored before the next load
                // reads it back.
                editor.commit();
            }
        }
        if ((newModeName != null) && (newModeName.length() > 0)) {
            showToast(newModeName);
        }
    }

    /**
     * Sets the repeat mode on the service through its setter and on the activity's list, then
     * stores its name. Only the repeat indicator button passes a message to show.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String newModeName) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getPreferencesForApp();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if ((newModeName != null) && (newModeName.length() > 0)) {
            showToast(newModeName);
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON list, accepting it only if it is no
     * older than expireMillisecs; callers pass a day, or 0 when track info must be refreshed. The
     * answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter starts refreshPlaylist.
     */
    private void loadPlaylist(long expireMillisecs) {
        Intent intent = new Intent("com.velvivia.musicalexaamazik.Radio251108.PlaylistManager.action.LOAD", null,
                this, Radio251108_PlaylistManager.class);
        intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME", "Radio251108_playlist.json");
        intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.MAX_AGE_MILLISECS", expireMillisecs);
        startService(intent);
    }

    /**
     * Called from onStop for expandable lists and after every PLAYLIST_LOADED broadcast; the file
     * name must match the one loadPlaylist reads.
     */
    private void savePlaylist() {
        // The playlist manager reads the playlist set here when saving.
        Intent intent = new Intent("com.velvivia.musicalexaamazik.Radio251108.PlaylistManager.action.SAVE", null,
                this, Radio251108_PlaylistManager.class);
        intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME", "Radio251108_playlist.json");
        Radio251108_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a fresh expansion: a template list carrying the id and modes is handed to the
     * manager, and the intent passes the resource array ids for files, titles, descriptions and
     * types from which the manager builds the tracks, saving the result afterwards. The refresh
     * action turns into a spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.velvivia.musicalexaamazik.Radio251108.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(),
                                   Radio251108_PlaylistManager.class);
        // Set the playlist template in the playlist manager before expanding.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // This id must match the one used when building the list in onCreate. isSamePlaylist
        // comparisons against the service's list depend on it.
        builder.id = "Radio251108/radio_playlist_900634_666270_251108";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        // Repeat starts OFF here, and PlaylistManagerReceiver resets it to OFF again when the
        // expanded list arrives.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = getClass().getName();
        Radio251108_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio251108_track_files);
        intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio251108_track_titles);
        intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio251108_track_descriptions);
        intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio251108_track_types);
        intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME", "Radio251108_playlist.json");
        intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Shows the current playlist: the adapter is created on the first call and given the new list
     * afterwards, the saved scroll row is restored, and any pending auto-play is consumed. Without
     * a recycler view it returns at once and leaves auto-play pending.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio251108));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Try to restore last scroll position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Default 0 scrolls to the top when no row was saved; the value comes from
            // savePlaybackState.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start playing if we have a pending track to auto-play,
        // or if we have a pending auto-play.
        if ((playlist != null) && (audioService != null)) {
            // Auto-play starts a track only when the service is stopped, or paused on some other
            // playlist, so a paused session of this list is not restarted. Example: launched with
            // AutoPlayTrack 2 while the service is stopped plays track 2; while paused on this
            // same list nothing plays. Either way the pending values are cleared.
            boolean isCurrentPlaylist;
            if (autoPlayTrack >= 0) {
                isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && (!isCurrentPlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
                return;
            } else if (autoPlayPending) {
                isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && (!isCurrentPlaylist))) {
                    playTrack(0);
                }
                autoPlayPending = false;
                return;
            }
        }
    }

    /**
     * Turns the refresh action into an indeterminate spinner. If the options menu has not been
     * built yet, progressPending records the request and onCreateOptionsMenu applies it once the
     * item exists.
     */
    private void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the normal refresh icon and drops any spinner request that is still pending.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    /**
     * Stores the first fully visible row, the playback state name and the current index in the
     * activity's own preferences. NO_POSITION, as for an empty list, is stored as 0. Runs from
     * onPause and before a manual refresh; nothing is written while the layout manager is missing.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Plays a row: the index is set on the activity's list, the list is handed to the service and
     * a play intent carries the index. Nothing is sent unless the adapter has an item at that
     * index and the service is connected. recyclerView must already exist, since its adapter is
     * read without a check.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velvivia.musicalexaamazik.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi write the service's
            // now-playing text again.
            trackTitleView = null;
            // If the connection is not up yet, the same intent is used to bind, and
            // onServiceConnected refreshes the controls and runs any pending auto-play instead.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Syncs the controls with the service, but only while the service holds this playlist. The
     * title is rewritten only when trackTitleView is null, the time shows the seek position with
     * -1 shown as 0:00, and the buttons are updated whether or not a track is loaded.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isCurrentPlaylistPlaying()) {
            if (audioService.isTrackLoaded()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getSeekPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    // The first progress tick is scheduled only while playing. progressUpdater
                    // continues the chain from there, and a tick still pending is dropped first.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Moves the new playlist to the track the service is currently on
    // and hands it to the service.
    private void restoreServicePosition(Playlist newPlaylist) {
        // When the service has no list yet, the new one is handed over without adjusting its
        // index.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepareComparison();
                // Index matching runs only when the service's list is not equal to the activity's,
                // and it returns without handing anything over if the service plays a playlist
                // with another identity. The service's index is kept if it still points at the
                // service's current item; otherwise the item is searched in the new list, then its
                // URI. Example: service index 4 pointing at another track, item found at 6, gives
                // 6; not found either way gives -1 and the index is left alone.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int position = currentPlaylist.getCurrentIndex();
                    if ((position == -1) ||
                            !AudioItem.isSameTrack(currentPlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            position = newPlaylist.indexOfItem(item);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The playback state is copied even when the lists were equal, so the new list
                // reports the service's state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null-safe start of the time-text blink used for the paused state.
     */
    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Checks the disk for a cached copy: the bound cache service turns the name into a path, and a
     * null or empty name counts as missing. Called from PlaylistCacheTask's background thread.
     */
    private boolean cacheFileExists(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * When the user returns to a stopped screen with an expandable list, the manager's last
     * recorded status decides the resync: EXPANDED expands again, SAVED reloads the file if it is
     * less than a day old, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdController.refresh();
            PlaylistStatus status = Radio251108_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds the audio service with a START intent and player type 3, binds the cache service and
     * registers the three local receivers, each guarded so a repeated start does not bind or
     * register twice; onStop reverses all of it. broadcastManager is set in onCreate, which runs
     * before the first onStart.
     */
    @Override
    protected void onStart() {
        super.onStart();

        podcastPlayerPref = PodcastPreferences.getPlayerType(this);

        // serviceBinding covers the gap between bindService and onServiceConnected, so another
        // onStart in that window does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.velvivia.musicalexaamazik.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Stores the bindService result, so a failed bind is not unbound in onStop.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.velvivia.musicalexaamazik.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.velvivia.musicalexaamazik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.velvivia.musicalexaamazik.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.velvivia.musicalexaamazik.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.velvivia.musicalexaamazik.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // Create the SetRingtoneReceiver to receive messages
        // we have requested the ringtone to be set.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.velvivia.musicalexaamazik.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.velvivia.musicalexaamazik.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Create the PlaylistReceiver to receive messages
        // whether we have loaded or saved the playlist.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.velvivia.musicalexaamazik.Radio251108.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.velvivia.musicalexaamazik.Radio251108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.velvivia.musicalexaamazik.Radio251108.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.velvivia.musicalexaamazik.Radio251108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.velvivia.musicalexaamazik.Radio251108.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // bindService connects asynchronously, so on a first start audioService is still null and
        // this does nothing; onServiceConnected repeats the update.
        updatePlaybackUi();
    }

    /**
     * Mirrors onStart: saves an expandable list unless the manager is already saving or expanding
     * it, stops the cache pass, unbinds both services, unregisters the receivers and halts the
     * progress tick and the blink.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio251108_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still in flight is unbound too, since bindService already registered the
        // connection.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // onStart and onServiceConnected start the progress ticks and the blinking again.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
            if (blinkHelper != null) {
                blinkHelper.stop();
                // The time text is forced visible because the blink may have stopped on its hidden
                // phase.
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

        // Cached views are dropped so later code looks them up again, and the spinner stays hidden
        // until a new expansion asks for it.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout to the base activity.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen: inflates the controls into their stub, wires the buttons and list,
        // restores saved state, then either builds the playlist from resources or waits for the
        // manager's broadcast. Saved state is read before the playlist decision because it picks
        // the load age and, while the manager is busy, supplies playlistExpandable.
        super.onCreate(savedInstanceState);

        ViewStub stub;

        // Needed by onStart to register the receivers, so it is set first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio251108_activity_title);

        // We have to inflate the controls layout.
        stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID as the inflated id, the inflated controls keep the id given in the
            // radio_controls layout; a null inflate result hides the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Button lookups tolerate a missing view; clicks go to onClick.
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

        // The list view is taken as present in audio_main, and later code reads its adapter
        // without a null check. setHasFixedSize tells RecyclerView that adapter changes do not
        // alter its own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app title id as not yet read.
        if (appTitleId == -1) {
            appTitleId = AppTitles.getDefaultTitleId(this);
        }

        boolean refreshTrackInfo = false;

        // Restores the dialog and refresh-action state. refreshTrackInfo becomes true when the
        // info dialog was open or a fetch was in flight, which makes the load below use a maximum
        // age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            refreshTrackInfo = showingTrackInfo;
            lastFailedUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                refreshTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Refresh the track title.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restoring progressPending and needRefresh lets onCreateOptionsMenu show the refresh
            // spinner again after rotation.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Remember any track the launching intent asked us to play.
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent names no track; 0 or more is played by refreshList or
            // onServiceConnected, whichever first has both the list and the service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // If the playlist is loading or expanding, keep it (and keep
        // displaying the progress action bar button).
        if (!Radio251108_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio251108_track_types,
                    R.array.Radio251108_track_files);
            if (this.playlistExpandable) {
                // Have the PlaylistManagerService update the playlist.
                needRefresh = true;
                // Don't use a cache time if we are displaying track info.
                if ((!showingTrackInfo) && (!refreshTrackInfo)) {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                } else {
                    loadPlaylist(0L);
                }
            } else {
                // Build the playlist from the resource arrays.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio251108/radio_playlist_900634_666270_251108";
                Playlist.PlaylistBuilder loaded = builder.loadFromResources(this,
                        R.array.Radio251108_track_files,
                        R.array.Radio251108_track_titles,
                        R.array.Radio251108_track_descriptions,
                        R.array.Radio251108_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.activityClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // The list is still loading.
            if (savedInstanceState == null) {
                // On a fresh start during a running load the flags are recomputed; after
                // recreation they came from the bundle. The spinner is shown only for an
                // expansion, not a plain load.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio251108_track_types,
                        R.array.Radio251108_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio251108_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdController.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        // Get the screen rotation details.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay may return null, in which case rotation stays -1.
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the text colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Creates each managed dialog once. The info view is kept in trackInfoView so
        // onPrepareDialog can fill it on every show, and closing it by OK or cancel clears
        // showingTrackInfo so it is not restored after recreation.
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog so the
                // next showDialog builds a fresh one; without a task, as after a failed asset
                // open, a cancel does nothing here.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any running fetch and drops the pending item; when the activity is being
        // recreated, onSaveInstanceState has already stored that item, so the new instance can
        // fetch again.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position on every pause, so refreshList can scroll back after the list is
        // rebuilt.
        savePlaybackState();
        configurationChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The framework calls this only when recreating for a configuration change, so
        // configurationChanging marks that case.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onCreate reads back. The info dialog's scroll offset is read only
        // while the dialog shows; otherwise its key is not written and onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        // Save the data that was fetched here for later use.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUri);
        // Save the view state
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            // Get the scroll position of the ScrollView containing the text.
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Save the Refresh action state.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        // Save the playlist state.
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Save the TextView data.
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the same container as onCreate once the base activity reports a
        // delayed ad load.
        AdController.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the options menu from radio_list_options_menu. Share becomes an always-visible
        // action with its icon, or is removed; refresh is kept only when needRefresh is set, and
        // its MenuItem is stored so updateRefreshItem can put the spinner on it, applying any
        // spinner request made before the menu existed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The following call will remove some menu options.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that leave result false, including both shuffle items and the repeat items without
        // a playlist, still pass the item to the base class, whose answer becomes the return
        // value.
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.shuffle_mode_off:
                result = false;
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                result = false;
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.share:
                result = true;
                {
                    // Share text comes from the service when a track is loaded: listening_to
                    // filled with the now-playing title, skipped if empty or no_track, then the
                    // item URI if it can be shared. Without a loaded track the playlist's current
                    // item goes through buildShareText, and if both give nothing the app title is
                    // used.
                    String text = "";

                    String trackTitle;
                    if ((audioService != null) && audioService.isTrackLoaded()) {
                        trackTitle = audioService.getNowPlayingText();
                        if ((trackTitle != null) &&
                            (trackTitle.length() > 0) &&
                            (!trackTitle.equals(getString(R.string.no_track))))
                        {
                            text = getString(R.string.listening_to, trackTitle);
                        }
                        AudioItem item2 = audioService.getCurrentItem();
                        if ((item2 != null) && item2.hasShareableUri()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            // Example: title T and a shareable URI U give listening_to formatted
                            // with T, then a space, then U outside the formatted text; with no
                            // usable title the URI stands alone.
                            text = text + item2.uri;
                        }
                    } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        text = buildShareText(playlist.getCurrentItem());
                    }

                    if (text.length() == 0) {
                        text = getString(R.string.listening_to,
                                AppTitles.getTitle(this, appTitleId));
                    }

                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(i);
                }
                break;

            case R.id.stop:
                result = true;
                // Nothing is sent before the service connects.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.refresh:
                result = true;
                // The list position is saved before expanding, so refreshList can scroll back once
                // PLAYLIST_EXPANDED arrives.
                savePlaybackState();
                refreshPlaylist();
                Radio251108.getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                result = true;
                // This screen answers the go-to-current-track item with the no_current_track
                // message whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                result = false;
                break;
        }

        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // Fills the dialogs each time they are shown: the info dialog from the trackInfo fields,
        // and the progress dialog by starting a metadata fetch for pendingTrackInfoItem.
        super.onPrepareDialog(dialogId, dialog);

        // We use custom views for our dialogs,
        // so prepare the dialogs with this method.
        if (dialogId == DIALOG_TRACK_INFO) {
            // Fields are applied only while showingTrackInfo is true. The title falls back to
            // track_has_no_title, and each optional section (artist, album, year, stream status,
            // description) shows its heading, divider and text only when its value is non-empty,
            // hiding all three otherwise.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if ((trackInfoTitle != null) &&
                        (trackInfoTitle.length() > 0)) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View view = trackInfoView.findViewById(R.id.artist_heading);
                View viewLine = trackInfoView.findViewById(R.id.artist_line);
                TextView tvText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) &&
                    (trackInfoArtist.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (tvText != null) {
                        tvText.setText(trackInfoArtist);
                        tvText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (tvText != null) {
                        tvText.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                viewLine = trackInfoView.findViewById(R.id.album_line);
                tvText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) &&
                    (trackInfoAlbum.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (tvText != null) {
                        tvText.setText(trackInfoAlbum);
                        tvText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (tvText != null) {
                        tvText.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                viewLine = trackInfoView.findViewById(R.id.year_line);
                tvText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) &&
                    (trackInfoYear.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (tvText != null) {
                        tvText.setText(trackInfoYear);
                        tvText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (tvText != null) {
                        tvText.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tvText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) &&
                    (trackInfoShoutcast.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (tvText != null) {
                        tvText.setText(trackInfoShoutcast);
                        tvText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (tvText != null) {
                        tvText.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                viewLine = trackInfoView.findViewById(R.id.description_line);
                tvText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) &&
                    (trackInfoDescription.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (tvText != null) {
                        tvText.setText(trackInfoDescription);
                        tvText.setVisibility(View.VISIBLE);

                        // Scroll the text back to where it was.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the text is laid out; a scrollTo
                            // before layout has no content height to move within. Only the
                            // description section restores the offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (tvText != null) {
                        tvText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_GET_TRACK_INFO) {
            // Chooses how to read metadata: live streams use the stream metadata task, asset
            // tracks use AssetMetadataTask with a file descriptor, and all others use
            // UrlMetadataTask. The task is kept in trackInfoTask so cancelling the dialog can stop
            // it.
            final AudioItem trackData = pendingTrackInfoItem;
            if (trackData != null) {
                if (trackData.type.isLiveStream()) {
                    // A live stream whose URI equals lastFailedUri skips the network and opens the
                    // info dialog with empty info. isNewUri treats null as not new.
                    if (isNewUri(trackData.uri)) {
                        pendingTrackInfoItem = trackData;
                        MetadataTask.Listener callback = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataReady(TrackInfo info) {
                                // A null result, or the very TrackInfo.empty() instance, records
                                // this URI as failed before the dialog opens.
                                if (info == null || info == TrackInfo.empty()) lastFailedUri = trackData.uri;
                                showTrackInfo(trackData, info);
                            }
                        };
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{trackData.uri});
                    } else {
                        showTrackInfo(trackData, TrackInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = trackData;
                    MetadataTask.Listener callback = new MetadataTask.Listener() {
                        @Override
                        public void onMetadataReady(TrackInfo info) {
                            showTrackInfo(trackData, info);
                        }
                    };
                    if (trackData.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoTask = task;
                        try {
                            // Asset paths are joined under the playlist's audioFolder: folder
                            // audio and uri a.mp3 give audio/a.mp3, while a null or empty folder
                            // leaves a.mp3. openFd throws IOException when the asset is missing or
                            // stored compressed.
                            String filename = trackData.uri;
                            String folder = playlist.audioFolder;
                            String path = ((folder != null) && (!"".equals(folder)))
                                    ? folder + "/" + filename : filename;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // On failure the fetch state is cleared and the progress dialog is
                            // removed through the handler, after onPrepareDialog has returned
                            // rather than from inside it.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        UrlMetadataTask task = new UrlMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{trackData.uri});
                    }
                }
            } else {
                // With no item to fetch the progress dialog is removed the same deferred way.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    // Fills in the track information members on the UI thread
    // and opens the track information dialog.
    void showTrackInfo(final AudioItem trackData, final TrackInfo info) {
        // Cleared at once, before the posted work runs, so a later cancel of the progress dialog
        // finds no task.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // Fill in the members before opening the dialog.
                    if ((info != null) && (info != TrackInfo.empty())) {
                        String sep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = trackData.title + sep + sep + info.getSongTitle();
                        } else {
                            trackInfoTitle = trackData.title;
                        }
                        trackInfoShoutcast = getString( info.serverStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + sep +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + sep +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackInfoTitle = trackData.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so those sections stay hidden; the
                    // description comes from the playlist item and the scroll restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackData.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    private boolean isNewUri(String uri) {
        // True only for a non-null URI that differs from lastFailedUri. Example: lastFailedUri
        // null and uri s gives true; after s has failed, s gives false.
        boolean result = false;
        if (uri != null) {
            if (!uri.equals(lastFailedUri)) {
                result = true;
            }
        }
        return result;
    }

    private String timeFormat(int milliSecProgress) {
        return TimeFormatter.format(milliSecProgress);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows, and play hides, only while playing is true and the service holds
        // this playlist; every other case shows play. Example: the service playing another list
        // leaves play visible here.
        boolean isCurrentPlaylist = (playing && isCurrentPlaylistPlaying());
        int visibility;

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                visibility = View.GONE;
            } else {
                visibility = View.VISIBLE;
            }
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
            pauseButton.setVisibility(visibility);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, since it is saved in the bundle and
        // compared with no_track when playback stops.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String title) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(title);
        }
    }

    private void showToast(String s) {
        // Null or empty text shows nothing; otherwise the shared toast's text is replaced and
        // shown again.
        if ((s != null) && (s.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private String buildShareText(AudioItem item) {
        // Builds share text for one item: the title with any album, artist and year in
        // parentheses, then a space and the URI if it is shareable, all wrapped in listening_to.
        // Example: title T, artist R, year Y and no album give T (R, Y).
        String result = "";

        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;

                if ((album != null) && (album.length() > 0)) {
                    hasAlbum = true;
                }
                if ((artist != null) && (artist.length() > 0)) {
                    hasArtist = true;
                }
                if ((year != null) && (year.length() > 0)) {
                    hasYear = true;
                }

                if (hasAlbum || hasArtist || hasYear) {
                    // If we have more than a title,
                    // put the additional details in parentheses.
                    String details = trackTitle + " (";

                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }

                    trackTitle = details + ")";
                }

                if (item.hasShareableUri()) {
                    result = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.uri;
                } else {
                    result = trackTitle;
                }
            } else {
                // Without a title a non-empty URI is shared alone; otherwise the result stays
                // empty.
                String trackUri = item.uri;
                if ((trackUri != null)
                        && (trackUri.length() > 0)) {
                    result = item.uri;
                }
            }
        }

        // An empty result stays empty, so that callers can fall back to the app title.
        return result.length() > 0 ? getString(R.string.listening_to, result) : result;
    }

    private void applyToolbarTheme(int textColorIn) {
        ImageView view;

        // -1 reads the primary text colour of the toolbar theme, keeping the current colour when
        // the theme attribute resolves to 0; any other value is used as given. resolvedTextColor
        // then takes the theme's accent colour, with textColor passed as the second argument.
        if (textColorIn == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // Use the color of the theme.
                this.textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            this.textColor = textColorIn;
        }
        this.resolvedTextColor = this.textColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.resolvedTextColor = ThemeUtils.getAccentColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.textColor);
        }

        // Icons are tinted with SRC_IN, so each keeps its shape and takes textColor; the title and
        // time text get the same colour.
        view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }

        view = (ImageView)findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no separate write-settings grant, so this reports true; from
        // M on Settings.System.canWrite decides.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasTelephony() {
        // A device reporting PHONE_TYPE_NONE has no phone radio, so ringtone entries are hidden
        // and refused; when no TelephonyManager is returned, telephony is assumed present.
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void requestWriteSettings(int requestCode,
                                      int trackIndex)
    {
        // Records the pending request, then explains why the write-settings grant is needed. OK
        // opens the system screen for this package and onActivityResult continues from there;
        // Cancel, any other button or dismissing the dialog clears the pending request.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show the system screen for granting the permission.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.velvivia.musicalexaamazik"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * The track index comes from the context menu and is passed on to setRingtoneFromItem.
     */
    private void checkPermissionAndSet(int requestCode,
                                       int trackIndex)
    {
        // Records the pending request for the permission callback. If storage access is missing, a
        // rationale dialog asks first when the system says to explain, or the permission is
        // requested directly, and onRequestPermissionsResult then sets the sound. If access is
        // already granted the sound is set at once and the request cleared.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // permissionRequestCode, set above, is the request code,
                                        // so the result is dispatched by sound type.
                                        ActivityCompat.requestPermissions(Radio251108.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Radio251108.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case PERMISSIONS_REQUEST_RINGTONE:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSIONS_REQUEST_NOTIFICATION:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSIONS_REQUEST_ALARM:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, a valid item, not a live stream,
        // and a telephony device for ringtones, each failure with its own message. On success
        // SetRingtoneService gets the item, the audio folder and the type, and reports back to
        // SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.velvivia.musicalexaamazik.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.velvivia.musicalexaamazik.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.velvivia.musicalexaamazik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Maps a RingtoneManager type to its display string: TYPE_ALARM to alarm_sound,
        // TYPE_RINGTONE to ringtone, TYPE_NOTIFICATION to notification_sound; any other type
        // throws IllegalArgumentException.
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings result is handled here. If the grant was given and a request is
        // pending, the storage check runs next with the saved code and row; otherwise the pending
        // request is dropped. The base class sees every result.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
                    checkPermissionAndSet(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // An empty grantResults array, as when the request is interrupted, sets nothing. The row
        // comes from permissionTrackIndex, not from the result, and the pending request is cleared
        // after every branch, including codes passed to the base class.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionTrackIndex,
                                        RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSIONS_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionTrackIndex,
                                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSIONS_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionTrackIndex,
                                        RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio251108_activity_title);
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
        // Parent activity class names read from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the string "material".
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColorIn) {
        // -1 means no background colour, so the controls bar keeps its own; the text colour is
        // applied either way, and -1 there reads the theme colour.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColorIn);
    }

    //
    // View.OnClickListener
    //

    @Override
    public void onClick(View view) {
        // Dispatches the control buttons by view id. Play hands this playlist to the service and
        // plays its current index, or 0 without a playlist; pause and stop only send the service
        // action. Nothing is sent while the service is not connected.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.velvivia.musicalexaamazik.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYER_TYPE", 3);
                startService(intent);
                Radio251108.getEventName();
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
            // While the service holds this list, previous and next go to the service;
            // isCurrentPlaylistPlaying is false without a service, so audioService is non-null
            // here. Otherwise only the list's own cursor moves and the rows are redrawn, and no
            // playback starts.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE from the resolved mode and shows the new
            // state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, reading the playlist's mode (OFF
            // without a playlist) and showing each new mode.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    //
    // ItemClickListener
    //

    @Override
    public void onItemClick(int itemNumber) {
        // Negative numbers, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (itemNumber < 0) {
            return;
        }

        playTrack(itemNumber);
        Radio251108.getEventName();
        getActivityTitleForAnalytics();
    }

    //
    // ContextMenuListener
    //

    // This method loads the context menu for the list.
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Builds a row's menu only for a valid index. The track info entry needs a non-null item,
        // and ringtone also needs a telephony device.
        if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_PLAYLIST_TRACK_INFO,
                        trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(GROUP_PLAYLIST_RINGTONE,
                            trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(GROUP_PLAYLIST_NOTIFICATION,
                        trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(GROUP_PLAYLIST_ALARM,
                        trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(GROUP_PLAYLIST_SHARE,
                        trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        int trackIndex = aItem.getItemId();
        // Entries whose item id is -1 carry no row and go to the base class.
        if (trackIndex == -1) {
            return super.onContextItemSelected(aItem);
        }
        int groupId = aItem.getGroupId();
        switch (groupId) {
            case GROUP_PLAYLIST_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackData = playlist.getItem(trackIndex);
                    if (trackData != null) {
                        // Sets the item to fetch and shows the progress dialog; onPrepareDialog
                        // then starts the fetch.
                        pendingTrackInfoItem = trackData;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                return true;

            case GROUP_PLAYLIST_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Sound entries need the write-settings grant first, asked for by
                    // requestWriteSettings when missing, and then storage permission in
                    // checkPermissionAndSet; both steps carry the sound type as the request code.
                    if (canWriteSettings()) {
                        checkPermissionAndSet(PERMISSIONS_REQUEST_RINGTONE,
                                              trackIndex);
                    } else {
                        requestWriteSettings(PERMISSIONS_REQUEST_RINGTONE,
                                             trackIndex);
                    }
                }
                return true;

            case GROUP_PLAYLIST_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(PERMISSIONS_REQUEST_NOTIFICATION,
                                              trackIndex);
                    } else {
                        requestWriteSettings(PERMISSIONS_REQUEST_NOTIFICATION,
                                             trackIndex);
                    }
                }
                return true;

            case GROUP_PLAYLIST_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(PERMISSIONS_REQUEST_ALARM,
                                              trackIndex);
                    } else {
                        requestWriteSettings(PERMISSIONS_REQUEST_ALARM,
                                             trackIndex);
                    }
                }
                return true;

            case GROUP_PLAYLIST_SHARE:
                // Shares one row through a text/plain send intent, falling back to the app title
                // when buildShareText returns nothing; a missing playlist or item shows an error
                // instead.
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String showString = buildShareText(item);
                            if (showString.length() == 0) {
                                showString = getString(R.string.listening_to,
                                        AppTitles.getTitle(this, appTitleId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT,
                                    showString);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            case GROUP_PLAYLIST_PLAY_TRACK:
                // Downloads a downloadable, non-live track and plays it when done. The play intent
                // carries the row, playlist id, manager action prefix, title and a pending load
                // intent, wrapped in a PendingIntent the cache service fires. Each PendingIntent
                // gets its own request code from RequestCodes.next, because PendingIntent matching
                // ignores extras and, with flags 0, a later request for another row would
                // otherwise reuse the first one's extras.
                if (playlist != null) {
                    AudioItem trackData = playlist.getItem(trackIndex);
                    if ((trackData != null) &&
                            trackData.isDownloadable() &&
                            (!trackData.type.isLiveStream())) {
                        int requestCode = RequestCodes.next();

                        Playlist listToPlay = playlist;
                        String title = trackData.title;

                        Intent playIntent = new Intent("com.velvivia.musicalexaamazik.audio.action.PLAY", null,
                                                   this, AudioService.class);
                        playIntent.putExtra("com.velvivia.musicalexaamazik.extra.TRACK_INDEX",
                                        trackIndex);
                        playIntent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYER_TYPE", 3);
                        if (listToPlay != null) {
                            playIntent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYLIST_ID",
                                    listToPlay.id);
                        }
                        playIntent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio251108_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.velvivia.musicalexaamazik.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio251108_PlaylistManager.createLoadIntent(this,
                                "Radio251108_playlist.json");
                        playIntent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                RequestCodes.next(),
                                                loadIntent,
                                                0));

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent with the same auto-play PendingIntent starts
                            // AudioCacheService.
                            if (cacheService != null) {
                                cacheService.download(trackData.uri,
                                                      false,
                                                      true,
                                                      pendingIntent);
                            } else {
                                Intent intent = new Intent("com.velvivia.musicalexaamazik.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);
                                intent.putExtra("com.velvivia.musicalexaamazik.extra.FROM_URI",
                                                trackData.uri);
                                intent.putExtra("com.velvivia.musicalexaamazik.extra.AUTOPLAY",
                                                true);
                                intent.putExtra("com.velvivia.musicalexaamazik.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                startService(intent);
                            }
                            Radio251108.getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;

            case GROUP_PLAYLIST_PLAY_TRACK_2:
            case GROUP_PLAYLIST_PLAY_TRACK_3:
                playTrack(trackIndex);
                Radio251108.getEventName();
                getActivityTitleForAnalytics();
                return true;

            case GROUP_PLAYLIST_PAUSE:
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track.
                if ((audioService != null) && (playlist != null) &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex))) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case GROUP_PLAYLIST_STOP:
                if ((audioService != null) && (playlist != null) &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex))) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case GROUP_PLAYLIST_CLEAR_FROM_CACHE:
                // Resets a row's cached progress to 0. The playing row is first restarted in the
                // service; other rows need the bound cache service. Rows are redrawn only when
                // something was reset.
                if ((audioService != null) && (playlist != null)) {
                    boolean modified = false;
                    if ((playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.restartCurrentTrack();
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getItemUri(trackIndex), 0);
                        }
                        modified = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getItemUri(trackIndex), 0);
                        modified = true;
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case GROUP_TRACK_DELETE:
                // Deletes the cached copy through the bound service, or by a DELETE intent when it
                // is not bound.
                if ((playlist != null)) {
                    AudioItem trackData = playlist.getItem(trackIndex);
                    if (trackData != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(trackData.uri);
                        } else {
                            Intent intent = new Intent("com.velvivia.musicalexaamazik.AudioCache.action.DELETE",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.velvivia.musicalexaamazik.extra.FROM_URI",
                                            trackData.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            case GROUP_TRACK_CACHE:
                // Queues a downloadable, non-live track for caching without playing it, by a
                // direct call or by a DOWNLOAD intent with AUTOPLAY false.
                if ((playlist != null)) {
                    AudioItem trackData = playlist.getItem(trackIndex);
                    if ((trackData != null) &&
                            trackData.isDownloadable() &&
                            (!trackData.type.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.queueDownload(trackData.uri);
                        } else {
                            Intent intent = new Intent("com.velvivia.musicalexaamazik.AudioCache.action.DOWNLOAD",
                                                       null, getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.velvivia.musicalexaamazik.extra.FROM_URI",
                                            trackData.uri);
                            intent.putExtra("com.velvivia.musicalexaamazik.extra.AUTOPLAY",
                                            false);
                            startService(intent);
                        }
                    }
                }
                return true;

            case GROUP_TRACK_STOP_CACHE:
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem trackData = playlist.getItem(trackIndex);
                    if (trackData != null) {
                        cacheService.cancelDownload(trackData.uri);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(aItem);
        }
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener gets OK and Cancel and tells them apart by its which argument;
        // dismissing without a button goes to cancelListener.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a playlist with this list's identity, whatever its
        // playback state, and false without a service or a list.
        boolean result = false;
        if ((audioService != null) && (playlist != null)) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    //
    // PlaylistManagerReceiver
    //

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Applies the manager's results. LOADED and EXPANDED take the manager's list, reset
            // repeat to OFF, reapply the stored shuffle mode, realign it with the service's
            // current track and redisplay it; NOT_LOADED starts an expansion; SAVED needs nothing;
            // an ERROR with ERROR_EXPANDING hides the spinner.
            String action = intent.getAction();
            boolean playlistIsPlaying = false;

            if ("com.velvivia.musicalexaamazik.Radio251108.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                //  Check whether our playlist is the playing playlist.
                if ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     (audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    playlistIsPlaying = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist pl = Radio251108_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restoreServicePosition(playlist);
                    refreshList();
                    savePlaylist();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // If the service is paused on this list, the time text starts blinking to show
                    // that state.
                    if ((audioService != null) && isCurrentPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.velvivia.musicalexaamazik.Radio251108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
            } else if ("com.velvivia.musicalexaamazik.Radio251108.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                //  Check whether our playlist is the playing playlist.
                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    playlistIsPlaying = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist pl = Radio251108_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // No save after expanding: refreshPlaylist already asked the manager to save
                    // the expanded list.
                    restoreServicePosition(playlist);
                    refreshList();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshItem();
            } else if ("com.velvivia.musicalexaamazik.Radio251108.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.velvivia.musicalexaamazik.Radio251108.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING changes the screen; loading
                    // and saving errors leave the list as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //
    // AudioCacheServiceReceiver
    //

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //
    // AudioServiceReceiver
    //

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates the controls from the audio service's broadcasts; everything is ignored
            // unless the service holds this playlist, so playback from another list does not touch
            // these controls.
            String action = intent.getAction();

            // Only react when our playlist is the playing playlist.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.velvivia.musicalexaamazik.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.velvivia.musicalexaamazik.extra.STATE");

                // The STATE extra must name a PlaybackState constant; valueOf throws for any other
                // value, including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        // Preparing shows the new title, switches to the pause button, stops the
                        // blink with the time visible and resets the position and time to zero.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        // Cancel the blink and show the current time.
                        if ((blinkHelper != null) &&
                                (timeCurrentView != null)) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // Stopped resets the seek bar and time, shows the play button, stops the
                        // blink, and clears the title unless it already reads no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // Cancel the blink and show the current time.
                        if ((blinkHelper != null) &&
                                (timeCurrentView != null)) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing runs the full UI sync, which also schedules the one-second
                        // progress tick.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        // Cancel the blink and show the current time.
                        if ((blinkHelper != null) &&
                                (timeCurrentView != null)) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Paused shows the play button and starts the blink.
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    default:
                        break;
                }
                // The current track marker may need to be updated.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.velvivia.musicalexaamazik.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0; the time text is updated whether or not the
                // seek bar has been found.
                if (seekBar != null) {
                    // Update the SeekBar position.
                    int position = intent.getIntExtra("com.velvivia.musicalexaamazik.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    // Update the elapsed time.
                    setTimeText(timeFormat(position));
                } else {
                    // Update the elapsed time.
                    int position = intent.getIntExtra("com.velvivia.musicalexaamazik.extra.SEEK_POSITION", 0);
                    setTimeText(timeFormat(position));
                }
            } else if ("com.velvivia.musicalexaamazik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.velvivia.musicalexaamazik.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, new text is blanked unless the
                // title already reads no_track, keeping the title empty as the Stopped branch left
                // it.
                if ((s == null) || (s.length() == 0)) {
                    s = getString(R.string.no_track);
                } else if (audioService != null) {
                    if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                        s = "";
                    }
                }
                setTrackTitle(s);
            } else if ("com.velvivia.musicalexaamazik.broadcast.TRACK_CHANGED".equals(action)) {
                // No action is currently desired here.
            } else if ("com.velvivia.musicalexaamazik.broadcast.ERROR".equals(action)) {
                // Errors replace the title line; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.velvivia.musicalexaamazik.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    //
    // AudioServiceConnection
    //

    private boolean serviceBound = false;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop; serviceBinding
     * marks a requested bind, and onStop clears both after unbinding.
     */
    private boolean serviceBinding = false;
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder's serviceRef yields the AudioService instance; the cast requires the
            // service to return a ServiceBinder.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // Update the user interface with Playing / Paused states too.
            updatePlaybackUi();

            // Restart the time blinking.
            if ((audioService != null) &&
                    isCurrentPlaylistPlaying()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // Replace the Activity's Playlist with the service's Playlist
            // if it is the same one.
            if ((playlist != null) &&
                    (audioService != null))
            {
                // If the service holds a non-empty list with this playlist's identity, the
                // activity and adapter switch to the service's own object, so index and mode
                // changes on either side are seen by both. A service with no list or an empty one
                // gets this list; a different non-empty list is left alone.
                Playlist pl = audioService.getPlaylist();
                if ((pl != null) && (pl.size() != 0)) {
                    if (playlist.isSamePlaylist(pl)) {
                        playlist = pl;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }

                // Start playing if we have a pending track to auto-play,
                // or if we have a pending auto-play.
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
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its old reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Selects the shared audio_cache.dat file, passes this activity's own cache file name
            // to mergeAndDelete, then starts a pass that brings the playlist's cache states up to
            // date; the pass is skipped if no playlist has arrived yet.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio251108_cache.dat");
            if (playlist != null) {
                cacheTask = new PlaylistCacheTask();
                cacheTask.radio = Radio251108.this;
                cacheTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and the cache listener; cacheService keeps its reference.
            cacheBound = false;
            audioCacheListener = null;
        }
    };

    /**
     * Each tick flips the time text between visible and invisible. Starting with textBlinkVisible
     * false, the first tick hides it and the next shows it; stopping on a hidden tick would leave
     * it hidden, which is why each stop site sets it visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                int visibility;
                if (textBlinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                timeCurrentView.setVisibility(visibility);
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    /**
     * One progress tick: shows the service's position on the seek bar when found and as time text,
     * with -1 shown as 0:00, then posts itself again one second later while the service is
     * playing. When playback stops the chain ends, and updatePlaybackUi starts a new one.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    // Update the SeekBar position.
                    int position = audioService.getSeekPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        // Update the elapsed time.
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Update the elapsed time.
                    int position = audioService.getSeekPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void onUserLeaveHint() {
    }

    //
    // SetRingtoneReceiver
    //

    // This class receives the results of setting the ringtone.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both result actions are matched but neither changes the screen.
            if ("com.velvivia.musicalexaamazik.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.velvivia.musicalexaamazik.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    //
    // Task to cache playlist.
    //

    // Brings the cache state of each playlist item in line with
    // the files on disk and the current playback state.
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Activity whose fields the task reads; it must be set before execute and is read from the
         * background thread.
         */
        Radio251108 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Walks the playlist and reconciles each tracked item with the cache service: a saved
            // item loses that mark when caching is not allowed or its file is gone, and a
            // DOWNLOADED item becomes saved if caching is allowed and its file exists, or NONE
            // otherwise. With the audio service connected it also requeues QUEUED downloads, marks
            // stale PLAYING or STREAMING items STOPPED and sets the current track's state. The
            // loop stops early once cancelled.
            boolean needRefresh = false;
            if ((radio.playlist != null) && (radio.cacheService != null)) {
                // Network rules are read once per pass, before the loop.
                boolean includeCaching = NetworkUtils.isCachingAllowed();
                boolean restartDownloads = NetworkUtils.isDownloadAllowed();
                if (radio.audioService != null) {
                    boolean isCurrentPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // For another playlist the service's item is replaced by AudioItem.empty(),
                    // and each track is compared against that instead.
                    AudioItem current = (isCurrentPlaylist ?
                            radio.audioService.getCurrentItem() : AudioItem.empty());

                    int trackCount = radio.playlist.size();
                    for (int i = 0; (i < trackCount) && (!this.isCancelled()); ++i) {
                        AudioItem track = radio.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameTrack(current);
                            if (radio.cacheService.isTracked(uri)) {
                                CacheItem item = radio.cacheService.getItem(uri);
                                if (item.saved) {
                                    // Example: a saved item while caching is not allowed is
                                    // unmarked and the rows are flagged for a redraw.
                                    if (!(includeCaching && radio.cacheFileExists(item.fileName))) {
                                        // Marked as saved, but the file is missing.
                                        radio.cacheService.setItemSaved(uri, false);
                                        needRefresh = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (includeCaching && radio.cacheFileExists(item.fileName)) {
                                        radio.cacheService.setItemSaved(uri, true);
                                    } else {
                                        radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                                CacheItem.CacheState status = item.state;
                                // A QUEUED item is queued again only if downloads are allowed and
                                // the track is downloadable and not live.
                                if (restartDownloads && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && (!track.type.isLiveStream())) {
                                        radio.cacheService.queueDownload(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        ((!isCurrentPlaylist) ||
                                                (!isCurrent))) {
                                    // Only the current item can be playing.
                                    radio.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }
                            // The service's track in this list gets STREAMING or PLAYING while
                            // playing and PAUSED while paused, and is left as it is otherwise.
                            if (isCurrentPlaylist && isCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needRefresh = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the saved and DOWNLOADED checks run.
                    int trackCount = radio.playlist.size();
                    for (int i = 0; (i < trackCount) && (!this.isCancelled()); ++i) {
                        AudioItem track = radio.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (radio.cacheService.isTracked(uri)) {
                                CacheItem item = radio.cacheService.getItem(uri);
                                if (item.saved) {
                                    if (!(includeCaching && radio.cacheFileExists(item.fileName))) {
                                        // Marked as saved, but the file is missing.
                                        radio.cacheService.setItemSaved(uri, false);
                                        needRefresh = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (includeCaching && radio.cacheFileExists(item.fileName)) {
                                        radio.cacheService.setItemSaved(uri, true);
                                    } else {
                                        radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            // True when any branch above updated an item, which tells onPostExecute to redraw the
            // rows.
            return needRefresh;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; a cancelled pass, as from onStop, redraws nothing.
            if (!this.isCancelled()) {
                if ((Boolean)result) {
                    if (radio.recyclerView != null) {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

}
