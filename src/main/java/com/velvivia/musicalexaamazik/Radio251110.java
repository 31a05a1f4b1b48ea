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
 * Music player.
 */
public class Radio251110
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean initialized = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it, with the "material"
     * key, whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

    /**
     * Ids for the managed dialogs that onCreateDialog and onPrepareDialog switch on.
     * DLG_GETTING_TRACK_INFO is shown while a metadata lookup runs, and showTrackInfo replaces it
     * with DLG_TRACK_INFO once a result arrives.
     */
    final static int DLG_TRACK_INFO = 2;
    final static int DLG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen. It differs from the codes 1 to 3 below,
     * so onActivityResult can tell it apart from the storage permission requests.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Each value serves both as pendingRequestType and as the request code passed to
     * requestPermissions, so onRequestPermissionsResult maps the returned code straight back to
     * the kind of sound to set.
     */
    private final static int REQUEST_RINGTONE = 1;
    private final static int REQUEST_NOTIFICATION = 2;
    private final static int REQUEST_ALARM = 3;

    /**
     * Values sent to SetRingtoneService as RINGTONE_TYPE. getRingtoneTypeName has a label for each
     * of these three and throws for any other value.
     */
    private final static int RINGTONE_TYPE_RINGTONE = 1;
    private final static int RINGTONE_TYPE_NOTIFICATION = 2;
    private final static int RINGTONE_TYPE_ALARM = 4;

    // Player type this activity hands to the audio service
    private final static int PLAYER_TYPE = 3;

    int appTitleId = -1;      // String id of the app title that share text falls back to

    /**
     * Set from onToolbarSwatchReady when the background colour is not -1, and painted onto the
     * music_controls frame.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle. It is saved as StatusText so onCreate can show the title
     * again after rotation, and the service receiver compares it with no_track to decide whether
     * to clear the title on stop.
     */
    private String statusText;

    /**
     * Created at the start of onCreate because onStart registers the receivers through it and
     * onStop unregisters them through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    // If we're waiting for the ACTION_MANAGE_WRITE_SETTINGS screen to finish launching, what we were doing
    private int pendingRequestType = -1;    // One of the REQUEST_RINGTONE, etc. constants
    /**
     * Both fields hold -1 when nothing is pending. onActivityResult only moves a request on when
     * neither is -1, and every cancel, denial and permission result sets both back to -1.
     */
    private int pendingTrackIndex = -1;     // The index of the track that initiated the request

    /**
     * Read again from PodcastPreferences on each onStart. The intents built in this class send the
     * PLAYER_TYPE constant instead.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Sub tasks
    private CacheSyncTask cacheTask;         // Syncs the cache state of the playlist items

    // Track info dialog and its data members
    private View trackInfoView;         // The view that displays track info
    /**
     * Scroll offset of the track info dialog. It is saved on rotation, applied in onPrepareDialog
     * by a posted scrollTo, and reset to 0 by showTrackInfo for each new result.
     */
    int trackInfoScrollY;
    /**
     * Text blocks shown in the track info dialog. onPrepareDialog hides the heading, line and text
     * views of any block whose string is null or empty, and all of them are saved in
     * onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set just before DLG_GETTING_TRACK_INFO is shown,
     * cleared when a result arrives or the lookup is cancelled, and parcelled in
     * onSaveInstanceState so it survives rotation.
     */
    AudioItem trackInfoItem;
    /**
     * Cancelled with interruption in onDestroy and when the progress dialog is cancelled;
     * showTrackInfo clears it once a result is delivered.
     */
    MetadataTask trackInfoTask;         // A ShoutcastMetadataTask, AssetMetadataTask or UrlMetadataTask
    /**
     * Written by the ShoutcastMetadataTask listener when a live stream yields no info. isNewUri
     * compares against it, so a later request for the same uri shows empty info at once instead of
     * scraping again. Saved under the LastBad7Html key.
     */
    volatile String lastFailedUri;        // Live stream URI that is skipped when fetching track info

    // Data Members
    private boolean playlistExpandable;             // True if the playlist is loaded and expanded by the playlist manager
    private boolean pendingAutoPlay;                // True if the first track should play once the playlist is ready
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    // List of audio items displayed by the RecyclerView
    protected RecyclerView recyclerView;
    /**
     * savePosition reads the first fully visible row from it, and refreshList scrolls it back to
     * the saved listIndex.
     */
    protected LinearLayoutManager layoutManager;

    // Options menu items
    private MenuItem refreshMenuItem;

    // The current status of the progress expand menu item
    private boolean startProgressWhenReady;     // True if progress animation should start when refreshMenuItem is not null
    private boolean needRefreshAction;          // True if need to display the refreshMenuItem progress
    /**
     * Cleared by the OK and cancel handlers of the track info dialog. While it is true, onCreate
     * asks for the saved playlist with a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;                   // Copy these when the screen rotates

    // Music player
    private Playlist playlist;

    private AudioCacheListener audioCacheListener;

    /**
     * Looked up only in the Stopped branch of AudioServiceReceiver and nulled in onStop.
     * progressUpdater and the POSITION_CHANGED handler update it only while it is non-null, and
     * otherwise update only the time text.
     */
    private SeekBar seekBar;

    // Definitions for play controls
    private TextView timeCurrentView;
    /**
     * Cached by setTrackTitle. syncPlaybackState sets the now-playing title only while this is
     * null, so playTrack and onStop null it to force the next sync to fetch the new text.
     */
    private TextView trackTitleView;
    /**
     * Given this activity as click listener in onCreate. updatePlayPauseButtons keeps play and
     * pause in opposite visibility, so only one of them shows at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Taken from the binder in onServiceConnected and nulled only in onDestroy, so it may still
     * hold the previous reference after onStop unbinds. Control paths check it for null before
     * building intents from its action names.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Tracks the cache binding so onStart binds at most once per start and onStop unbinds only
     * what was bound.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Created and registered in onStart when null, then unregistered and nulled in onStop, so each
     * receiver is registered at most once per start.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Reused by showToast so a new message replaces the text of the one Toast rather than queuing
     * another.
     */
    private Toast toast = null;

    /**
     * Tint for the player controls and their text. applyToolbarTheme overwrites it when a toolbar
     * theme or a foreground colour is available.
     */
    private int controlColor = -536870913;
    private int accentColor = -536870913;

    /**
     * bindRequested is set before bindService and serviceBound once the connection arrives.
     * onStart binds only if both are false, and onStop unbinds if either is set, so a bind still
     * in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Context menu options
    private boolean ringtoneEnabled = false;
    /**
     * With ringtoneEnabled just above, these flags gate the context menu: onCreateItemContextMenu
     * adds an entry only when its flag is set, and onContextItemSelected checks the flag again
     * before acting.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Picks between pinning the share action to the toolbar and removing it in
     * onCreateOptionsMenu.
     */
    private boolean showShareAction = true;
    /**
     * Blink phase that the blinker runnable flips on each tick.
     */
    private boolean labelVisible = false;

    // Handler used to post dialog updates
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, captured near the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * Read from the launching intent's AutoPlayTrack extra. onServiceConnected or refreshList,
     * whichever first has both a playlist and a service, plays it and sets it back to -1, so the
     * request runs once.
     */
    private int autoPlayTrack = -1; // Starts playing if >= 0


    /**
     * Formats an AudioItem for use in the share action
     * @param item The audio item
     * @return The formatted text
     */
    private String getNowPlayingText(AudioItem item)
    {
        // Stays empty when the item is null or has neither title nor uri, so callers can test
        // length() == 0 and substitute the station title.
        String title = "";

        if (item != null)
        {
            String t = item.title;
            String uri = null;

            // A non-empty title is used together with its metadata; when the title is missing the
            // uri alone is used and artist, album and year are ignored.
            if ((t != null) && (t.length() > 0))
            {
                String a = item.artist;
                String al = item.album;
                String y = item.year;

                // A field counts only when non-null and non-empty, so blank metadata never adds a
                // stray comma or empty parentheses.
                boolean hasArtist = (a != null) && (a.length() > 0);
                boolean hasAlbum = (al != null) && (al.length() > 0);
                boolean hasYear = (y != null) && (y.length() > 0);

                title = t;

                // Example: title "Song", artist "Band", year "1999", no album gives "Song (Band,
                // 1999)". A remote item then gets " " plus its uri. An empty title falls back to
                // the uri alone, and a null item gives "". A result that is not empty goes
                // through listening_to.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title = t + " (";

                    // The first present field is written bare and later ones get a ", " prefix.
                    // Example: album "Live" and year "2001" with no artist give "Song (Live,
                    // 2001)".
                    if ( hasArtist )
                    {
                        title += a;

                        if ( hasAlbum )
                        {
                            title += ", " + al;
                        }

                        if ( hasYear )
                        {
                            title += ", " + y;
                        }
                    }
                    else
                    {
                        if ( hasAlbum )
                        {
                            title += al;

                            if ( hasYear )
                            {
                                title += ", " + y;
                            }
                        }
                        else if ( hasYear )
                        {
                            title += y;
                        }
                    }

                    title += ")";
                }
                // One last thing, if it's a remote file, add the uri so we can open
                // it outside the app later
                if ( item.hasShareableUri() )
                {
                    uri = item.uri;
                    if ( title.length() > 0 )
                    {
                        title += " ";
                    }
                    title += uri;
                }
            }
            else if ( (t = item.uri) != null && (t.length() > 0) )
            {
                // The uri fallback skips the shareable-uri step, so the uri does not appear twice.
                title = item.uri;
            }
        }
        // Only non-empty text is wrapped in listening_to; an empty result is returned unchanged.
        return title.length() > 0 ? getString(R.string.listening_to, title) : title;
    }

    /**
     * Dispatches taps on the player bar by view id. Play, pause and stop are sent to AudioService
     * as started-service intents built from the action names the bound service reports, so they do
     * nothing before the service has connected.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service is given this playlist before the play intent, so TRACK_INDEX
                    // refers into it; without a playlist, index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.velvivia.musicalexaamazik.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYER_TYPE", PLAYER_TYPE);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service is playing this playlist, previous and next go to the service;
                // otherwise only the local cursor moves and the list is redrawn, without starting
                // playback. With no playlist at all a long toast reports the error.
                if (isPlaylistActive())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaylistActive())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // back to SEQUENTIAL. The toast text states the new mode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the
                // cycle starts from OFF, so the first tap picks ONE_TRACK.
                Playlist.RepeatMode rMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (rMode)
                {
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
     * Stores the pending sound request and asks the user for write-settings access. OK opens the
     * system screen for this package and onActivityResult picks the request up from the stored
     * fields; Cancel, back or any other button drops it.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // onActivityResult rechecks canWriteSettings instead of reading
                                // the result code from this screen.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.velvivia.musicalexaamazik"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            default :
                                // fallthrough
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second step of the sound flow. If storage write permission is missing it asks for it,
     * through a rationale dialog first when the platform says one should be shown, with the
     * request type as the request code; if permission is already granted it starts
     * SetRingtoneService at once and clears the pending fields.
     */
    private void requestSoundPermission(final int requestType, final int trackIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestType was set to requestType at the top of
                                        // this method, so onRequestPermissionsResult receives the
                                        // same code.
                                        ActivityCompat.requestPermissions(Radio251110.this, new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    default :
                                        // fallthrough
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No rationale is needed, so the request goes out directly; the pending fields
                // stay set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else
        {
            // Permission has already been granted
            switch (requestType)
            {
                // An unknown requestType starts nothing here but still clears the pending fields
                // below.
                case REQUEST_RINGTONE:
                    startSetRingtoneService(trackIndex, RINGTONE_TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION:
                    startSetRingtoneService(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM:
                    startSetRingtoneService(trackIndex, RINGTONE_TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    // True if the cached file with this path is present on storage
    private boolean cachedFileExists(String path)
    {
        // The cache service turns the stored file name into a path. The result is false when the
        // service is unbound or the name is null or empty, so callers treat those cases as a
        // missing file.
        return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
                new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * Background pass over the playlist that brings each tracked cache entry in line with the
     * files on disk, the network policy and the audio service's playback state. The activity field
     * must be assigned before execute(), as the cache connection does. The Boolean result tells
     * onPostExecute whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object>
	{
		/**
		 * Outer activity whose playlist and services the task reads; it is assigned by the caller,
		 * not by a constructor.
		 */
		Radio251110 activity;
		
		@Override
		protected final void onCancelled()
		{
		}

		@Override 
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean updated = false;
			
			if ((currentPlaylist != null) && (activity.audioCacheService != null))
			{
				// onWiFi comes from isCachingAllowed and decides whether saved or downloaded
				// entries may stay saved; onNetwork comes from isDownloadAllowed and decides
				// whether QUEUED entries are handed to the download queue.
				boolean onWiFi = NetworkUtils.isCachingAllowed();
				boolean onNetwork = NetworkUtils.isDownloadAllowed();

                // With a service present, playback states are reconciled as well; the else branch
                // below only reconciles the saved and downloaded flags.
                if ( activity.audioService != null )
                {
                    boolean isPlaylistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is playing another playlist, rows are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = (isPlaylistActive) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    AudioItem item;
                    // Checking isCancelled on each pass lets the cancel(true) in onStop end the
                    // loop between items.
                    for (int i = 0; ((i < count) && (!isCancelled())); ++i)
                    {
                        item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);

                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // See if the item is stored, and if so verify that the file exists
                                if (cacheItem.saved)
                                {
                                    // If file is missing or we're not on WiFi un-itemize the item
                                    if (!(onWiFi && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        // Example: a saved entry whose file was deleted, or any
                                        // saved entry while onWiFi is false, is marked unsaved and
                                        // the list is flagged for a redraw.
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry that is not yet saved becomes saved when
                                    // caching is allowed and its file exists, and otherwise drops
                                    // to NONE; either way the list is redrawn.
                                    if (onWiFi && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // If the item is queued for caching and a network is available, queue its download
                                if (onNetwork && (state == CacheItem.CacheState.QUEUED))
                                {
                                    // Only downloadable items that are not live streams are
                                    // queued; a live stream keeps its QUEUED state.
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream()))
                                    {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                // If the cache item was playing, but the audio service disagrees, stop the cache item
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    // A PLAYING or STREAMING entry is set to STOPPED unless it is
                                    // the service's current item on this same playlist.
                                    if (!(isPlaylistActive && isCurrentItem))
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // This is where we apply the state the service is in to the current item's cached state
                            if (isPlaylistActive && isCurrentItem)
                            {
                                CacheItem.CacheState cacheState;

                                // Mapping: playing while streaming gives STREAMING, playing
                                // otherwise gives PLAYING, and paused gives PAUSED; a service that
                                // is neither playing nor paused leaves the entry alone. This step
                                // runs for the current item whether or not the cache tracks it.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    continue;	// Don't do anything if item is neither playing or paused
                                }
                                activity.audioCacheService.setItemStatus(uri, cacheState);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, the same saved and downloaded reconciliation runs, with
                    // no download queuing and no playback states.
                    int count = activity.playlist.size();
                    for (int i = 0; ((i < count) && (!isCancelled())); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.saved)
                                {
                                    if (onWiFi && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        // A saved entry whose file is present while caching is
                                        // allowed needs no change and does not trigger a redraw.
                                        continue;
                                    }
                                    // Un-itemize
                                    activity.audioCacheService.setItemSaved(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (onWiFi && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
			}
			return updated;
		}

		@Override
		protected final void onPostExecute(Object result) 
		{
			// Redraws only when the pass changed something, was not cancelled and the list view
			// still exists; notifyDataSetChanged rebinds every row so the new cache states show.
			Boolean updated = (Boolean) result;
			// Notify the list to refresh if the cache state changed
			if (!isCancelled() && updated && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Supplies audio_main, which must hold the recycler view that onCreate uses without a null
	 * check, along with the music_controls stub and contentAdLayout.
	 */
	@Override
	protected void setContentView()
	{
	    setContentView(R.layout.audio_main);
	}

    /**
     * Asks Radio251110_PlaylistManager to load the saved JSON playlist no older than maxAge
     * milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on
     * PlaylistManagerReceiver, and the latter falls back to a full expansion.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.velvivia.musicalexaamazik.Radio251110.PlaylistManager.action.LOAD",
                null, this, Radio251110_PlaylistManager.class);
        intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME", "Radio251110_playlist.json");
        intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

    /**
     * Builds the views and decides where the playlist comes from. When the playlist manager is
     * idle, an expandable playlist is loaded from its saved file and a fixed one is built straight
     * from resources; when the manager is busy, its broadcast will deliver the playlist and only
     * the refresh indicator is restored. Saved state is read before that choice because the load
     * age depends on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);

	    // Create the manager for local broadcasts
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

	    // Update title
	    setToolbarTitle(R.string.Radio251110_activity_title);

	    // Inflate player controls ViewStub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id it has in radio_controls instead of being
            // given a new one.
            stub.setInflatedId(View.NO_ID);
            View playerControls = stub.inflate();
            if (playerControls == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons already set are kept, and any button missing from the layout is simply left
        // without a listener.
        if (playButton == null)
	    {
	        playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
	    {
	        pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
	    {
	        stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Re-connect to the recycler view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes in content
        // do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no title id yet; the AppTitles default is then used by the share text when
        // nothing is playing.
        if (appTitleId == -1)
        {
            appTitleId = AppTitles.getDefaultTitleId(this);
        }

        // Despite its name, autoPlay here only records that track info was on screen or being
        // fetched; it shortens the playlist load age below and does not start playback.
        boolean autoPlay = false;
        if (savedInstanceState != null)
        {
        	autoPlay = savedInstanceState.getBoolean("ShowingTrackInfo");
        	showingTrackInfo = autoPlay;
        	lastFailedUri = savedInstanceState.getString("LastBad7Html");
            // A parcelled trackInfoItem means a metadata lookup was in progress when the activity
            // was torn down.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                autoPlay = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is shown at once, before the service reconnects and sends fresh
            // text.
            statusText = savedInstanceState.getString("StatusText");
            if ( statusText != null )
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check the intent for an auto-play command
        Intent intent = getIntent();
        if ( intent != null )
        {
            // -1 when the extra is absent, which disables auto-play; any index of 0 or more is
            // played once playlist and service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Cleared here, and set back to false by refreshList or onServiceConnected when they
        // consume it.
        pendingAutoPlay = false;
        // A load or expansion already running will broadcast its playlist, so no new one is
        // started.
        if (!Radio251110_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Whether the playlist is expandable is decided from the track types and track files
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio251110_track_types, R.array.Radio251110_track_files);

            if (playlistExpandable)
            {
                // Signal to show refresh animation
                needRefreshAction = true;

                // Try to load the pre-existing playlist
                long maxAgeMs = ( (!showingTrackInfo) && (!autoPlay) ) ? 60*60*24*1000 : 0;
                // Example: a fresh start accepts a saved playlist up to 86,400,000 ms (24 hours)
                // old, while a return with track info shown or being fetched passes 0.
                loadPlaylist(maxAgeMs);
            }
            // We have a fixed set of resources representing the playlist
            else
            {
                // Attach the data to the list
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist builds with the same id string, so playlists built on either path
                // carry one id.
                builder.id = "Radio251110/radio_playlist_900634_666270_251110";
                builder = builder.loadFromResources(this, R.array.Radio251110_track_files,
                        R.array.Radio251110_track_titles,
                        R.array.Radio251110_track_descriptions,
                        R.array.Radio251110_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // playlist is still null here, so getPlaylistMode uses the saved preference, then
                // the service's mode, then SEQUENTIAL.
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF; // The service will set this soon so use this value to prevent a race
                builder.activityClassName = this.getClass().getName();
                playlist = builder.build();
                // refreshList attaches the adapter now; in a new activity audioService is still
                // null because binding happens in onStart, so any auto-play waits for
                // onServiceConnected.
                refreshList();
            }
        }
        else
        {
            // Only a fresh start recomputes these flags; after rotation the values restored from
            // the bundle are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio251110_track_types, R.array.Radio251110_track_files);

                // Signal to show refresh animation
                needRefreshAction = playlistExpandable;
            }

            // The spinner is started only for an expansion in progress, not for a plain load.
            if (Radio251110_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Establish this as the main audio output route
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display Ad
        AdController.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The cast relies on WINDOW_SERVICE returning a WindowManager, as it does on this
        // platform.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its colours from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

	/**
	 * Set the color filters for the toolbar controls to match the current theme.
	 * @param toolbarColor		The fixed toolbar color, or -1 for "not fixed".
	 */
	private void applyToolbarTheme(int toolbarColor)
	{
		// With -1 the primary text colour of the toolbar theme becomes the control colour; if no
		// theme attribute resolves, controlColor keeps its earlier value.
		if ( toolbarColor == -1 )
		{
		    int themeAttr = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		    if (themeAttr != 0)
            {
                Context theme = ThemeUtils.createThemedContext(this, themeAttr);
                toolbarColor = ThemeUtils.getPrimaryTextColor(theme);
                this.controlColor = toolbarColor;
            }
		}
        else
        {
            this.controlColor = toolbarColor;
        }

        // accentColor defaults to controlColor and takes the theme's accent when a toolbar theme
        // resolves.
        this.accentColor = controlColor;
        int themeAttr = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (themeAttr != 0)
        {
            Context theme = ThemeUtils.createThemedContext(this, themeAttr);
            accentColor = ThemeUtils.getAccentColor(theme, controlColor);
        }

        // SRC_IN keeps each icon's shape and replaces its colour with controlColor.
        ImageView controlView = (ImageView) findViewById(R.id.play);
        if (controlView != null)
        {
            controlView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        controlView = (ImageView) findViewById(R.id.pause);
        if (controlView != null)
        {
            controlView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(controlColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(controlColor);
        }

        controlView = (ImageView) findViewById(R.id.stop);
        if (controlView != null)
        {
            controlView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

	/**
	 * Receives the toolbar's background and foreground colours. A background of -1 leaves the
	 * control frame as it is, and a foreground of -1 makes applyToolbarTheme fall back to the
	 * theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
	    if ( backgroundColor != -1 )
        {
            toolbarColor = backgroundColor;

            // Set the background color of the control panel frame
            LinearLayout frame = (LinearLayout) findViewById(R.id.music_controls);
            if (frame != null)
            {
                frame.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
	}

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

	/**
	 * Inflates the radio menu, pins or removes share, and keeps the refresh item only when loading
	 * or expanding wants the spinner. If startRefreshAnimation ran before the menu existed,
	 * startProgressWhenReady is true and the spinner is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    MenuInflater inflater = getMenuInflater();
          
	    // Inflate the menu; this adds items to the action bar item if it is present.
	    inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
	    
        // If loading or expanding show the progress
        if ( needRefreshAction )
        {
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        if ( startProgressWhenReady )
	        {
		        startRefreshAnimation();
	        }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

	    return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
	    super.onDelayedAdLoad();
	    AdController.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
	    return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the options menu; anything left with handled false goes to the superclass. The
	 * shuffle items leave handled false, so they also reach the superclass after the mode has
	 * changed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                String string = "";
                // The service's now-playing text is preferred when it has a track loaded, skipping
                // the no_track text; otherwise this playlist's current item is described.
                if ( (audioService != null) && audioService.isTrackLoaded() )
                {
                    String title = audioService.getNowPlayingText();
                    if ( (title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)) )
                    {
                        string = getString(R.string.listening_to, title);
                    }
                    // One more thing, if it's a remote file, add the uri so we can open
                    // it outside the app later
                    AudioItem currentItem = audioService.getCurrentItem();
                    // A shareable uri is appended even when the text is empty, in which case the
                    // uri alone is the message.
                    if ( (currentItem != null) && currentItem.hasShareableUri() )
                    {
                        if ( string.length() > 0 )
                        {
                            string += " ";
                        }
                        string += currentItem.uri;
                    }
                }
                else if ( (playlist != null) && (playlist.getCurrentIndex() != -1) )
                {
                    string = getNowPlayingText(playlist.getCurrentItem());
                }

                // If the player has no track, say that the user is listening to the station
                if ( string.length() == 0 )
                {
                    string = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, string);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved first so refreshList can return to the same row
                // once the rebuilt list arrives.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.goto_current_track:
            {
                // This item only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if ( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if ( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves the scroll row and player state on every pause; they go to preferences, so refreshList
     * can restore the row even in a later process.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Remember list position info so we can restore it later
        savePosition();

        retainingInstance = false;
    }

	@Override
    protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Only expandable playlists react here: the manager's saved status chooses between expanding
	 * again and reloading the saved file with a 24-hour limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() 
	{
		super.onRestart();

        // Reload or expand the playlist when it is expandable
        if ( playlistExpandable )
        {
            AdController.refresh();

            PlaylistStatus status = Radio251110_PlaylistManager.readStatus(this);
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED )
            {
                loadPlaylist(1000*60*60*24);
            }
        }
	}

    /**
     * Binds the audio and cache services and registers the three receivers; each step is guarded
     * so a repeated start binds and registers once. The closing syncPlaybackState only has an
     * effect when audioService is already set, since a new bind reports back later through
     * audioConnection.
     */
    @Override
    protected void onStart()
	{
		super.onStart();		

		playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service
		if ( !serviceBound && !bindRequested )
		{
            bindRequested = true;
            // The START action and PLAYER_TYPE travel in the bind intent, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.velvivia.musicalexaamazik.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to the audio cache service
        if ( !cacheServiceBound )
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive broadcasts  
        if (audioServiceReceiver == null)
		{
			// Covers state, now-playing text, position, track and error broadcasts;
			// AudioServiceReceiver ignores all of them unless the service is playing this
			// playlist.
			IntentFilter intentFilter = new IntentFilter("com.velvivia.musicalexaamazik.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.velvivia.musicalexaamazik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.velvivia.musicalexaamazik.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.velvivia.musicalexaamazik.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.velvivia.musicalexaamazik.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.velvivia.musicalexaamazik.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.velvivia.musicalexaamazik.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.velvivia.musicalexaamazik.Radio251110.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.velvivia.musicalexaamazik.Radio251110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.velvivia.musicalexaamazik.Radio251110.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.velvivia.musicalexaamazik.Radio251110.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.velvivia.musicalexaamazik.Radio251110.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Brings the player bar up to date if the service reference is still present from an
        // earlier connection.
        syncPlaybackState();
	}

	/**
	 * Redraws the player bar from the service while it plays this playlist: the title when no
	 * title view is cached, the time, the progress polling and the play and pause buttons. Nothing
	 * changes while the service plays another playlist or is missing.
	 */
	private void syncPlaybackState()
	{
        if ( (audioService != null) && isPlaylistActive() )
        {
            // If there is playback position info, display it
            if (audioService.isTrackLoaded())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // A seek position of -1 means none is known and shows as 0:00.
                int seekPosition = audioService.getSeekPosition();
                if (seekPosition != -1)
                {
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        // progressUpdater reschedules itself every 1000 ms for as long as the
                        // service reports playing; a pending one is dropped so one chain runs.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
	}

    /**
     * Moves the local cursor to position and asks the service to play that index of this playlist.
     * The adapter item only confirms that the position exists; with no item or no service nothing
     * is sent, though the cursor has already moved.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velvivia.musicalexaamazik.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the cached title view makes syncPlaybackState fetch the new now-playing
            // text.
            trackTitleView = null;
            // If the binding was lost, the play intent is also used to bind again, and
            // onServiceConnected then syncs the display.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackState();
        }
    }
	
	/**
	 * Saves an expandable playlist unless the manager is saving or expanding, cancels the cache
	 * sync, unbinds both services, unregisters the receivers and halts the timers. audioService
	 * itself is kept until onDestroy.
	 */
	@Override
    protected void onStop() 
	{
		super.onStop();

        // Save edited playlist if necessary
        if ( playlistExpandable && !Radio251110_PlaylistManager.isSavingOrExpanding(this) )
        {
            savePlaylist();
        }

        // Stop any background tasks
        if (cacheTask != null)
        {
            // cancel(true) ends the loop at its next isCancelled check, and AsyncTask then skips
            // onPostExecute.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from the audio service
		if (serviceBound || bindRequested)
		{
			// unbindService also runs when only bindRequested is set, which releases a bind whose
			// connection has not arrived yet.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
	    }

        // Disconnect from the audio cache service
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

	    if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}	

		if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

		// The progress updates and the blinking stop with the screen; onStart's sync and the
		// next connection start them again.
		if (timeCurrentView != null)
		{
			timeCurrentView.removeCallbacks(progressUpdater);
			if (blinker != null)
			{
				blinker.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}

		// The seek bar is looked up again only on the next Stopped broadcast, so until then
		// position updates change only the time text.
		trackTitleView = null;
		seekBar = null;
		
		// stopRefreshAnimation also clears startProgressWhenReady, so a deferred spinner request
		// is dropped.
		stopRefreshAnimation();
	}
	
	/**
	 * True only when both exist and isSamePlaylist matches the service's playlist with this one;
	 * the receivers, the pause button and the routing of previous and next all depend on it.
	 */
	private boolean isPlaylistActive()
	{
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Cancels any metadata lookup and drops the service reference; the binding itself is released
	 * in onStop.
	 */
	@Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

	/**
	 * Only REQUEST_WRITE_SETTINGS is handled here: if write access is now granted the stored
	 * request moves on to the storage permission step, otherwise it is dropped. Every code still
	 * reaches the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1))
                {
                    requestSoundPermission(pendingRequestType, pendingTrackIndex);
                }
            }
            else
            {
                // Permission denied
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the REQUEST_* type, so each case starts SetRingtoneService for the
	 * stored track when the first result is a grant; an empty result array counts as a denial. The
	 * pending fields are cleared afterwards for every code, including those passed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtoneService(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtoneService(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtoneService(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Writes each value onCreate reads back, under the same keys; GettingTrackInfo is written only
	 * while a lookup is running.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
		{
	        outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastFailedUri);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The live scroll offset is read only while the dialog view exists; otherwise
    	// TrackInfoScrollY is not written and onCreate's default of 0 applies.
    	if (showingTrackInfo && (trackInfoView != null))
    	{
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null)
    		{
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

    /**
     * Marks a configuration-change retain; onPause sets the flag back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * Builds the two managed dialogs. The content of DLG_TRACK_INFO is filled in by
	 * onPrepareDialog, and the lookup behind DLG_GETTING_TRACK_INFO is also started there.
	 */
	@Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch( id )
        {
            case DLG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the running lookup, forgets the item and removes the dialog so
                // the next request builds a fresh one; with no task running, nothing is removed.
                progressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if ( trackInfoTask != null )
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            // Display the last track info
            case DLG_TRACK_INFO:
            {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    // Both ways of closing clear showingTrackInfo, so a later rotation no longer
                    // saves or restores the dialog as showing.
                    public void onClick(DialogInterface dialog, int id)
                    {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

	/**
	 * Runs before each showing of a managed dialog. For DLG_TRACK_INFO it copies the trackInfo
	 * fields into the view; for DLG_GETTING_TRACK_INFO it starts the metadata task that suits the
	 * item.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);
    	
    	switch ( id )
    	{
			case DLG_TRACK_INFO:
			{
				if ( showingTrackInfo && (trackInfoView != null) )
				{
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if ( textView != null )
					{
						// An empty title shows track_has_no_title instead of hiding the block.
						textView.setText( (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title) );
					}
			        final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
			        final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
			        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// The same show-or-hide pattern repeats for album, year, shoutcast and
					// description, each with its own heading, line and text views.
					if ( (trackInfoArtist == null) || (trackInfoArtist.length() <= 0) )
					{
						if ( artistHeadingView != null )
						{
							artistHeadingView.setVisibility(View.GONE);
						}
						if ( artistLineView != null )
						{
							artistLineView.setVisibility(View.GONE);
						}
						if ( textView != null )
						{
							textView.setVisibility(View.GONE);
						}
					}
					else
					{
						if ( artistHeadingView != null )
						{
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if ( artistLineView != null )
						{
							artistLineView.setVisibility(View.VISIBLE);
						}
						if ( textView != null )
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					
			        final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
			        final View albumLineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ( (trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0) )
					{
						if ( albumHeadingView != null )
						{
							albumHeadingView.setVisibility(View.GONE);
						}
						if ( albumLineView != null )
						{
							albumLineView.setVisibility(View.GONE);
						}
						if ( textView != null )
						{
							textView.setVisibility(View.GONE);
						}
					}
					else
					{
						if ( albumHeadingView != null )
						{
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if ( albumLineView != null )
						{
							albumLineView.setVisibility(View.VISIBLE);
						}
						if ( textView != null )
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					
			        final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
			        final View yearLineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ( (trackInfoYear == null) || (trackInfoYear.length() <= 0) )
					{
						if ( yearHeadingView != null )
						{
							yearHeadingView.setVisibility(View.GONE);
						}
						if ( yearLineView != null )
						{
							yearLineView.setVisibility(View.GONE);
						}
						if ( textView != null )
						{
							textView.setVisibility(View.GONE);
						}
					}
					else
					{
						if ( yearHeadingView != null )
						{
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if ( yearLineView != null )
						{
							yearLineView.setVisibility(View.VISIBLE);
						}
						if ( textView != null )
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					
			        final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			        final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ( (trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0) )
					{
						if ( shoutcastHeadingView != null )
						{
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if ( shoutcastLineView != null )
						{
							shoutcastLineView.setVisibility(View.GONE);
						}
						if ( textView != null )
						{
							textView.setVisibility(View.GONE);
						}
					}
					else
					{
						if ( shoutcastHeadingView != null )
						{
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if ( shoutcastLineView != null )
						{
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if ( textView != null )
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					
			        final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
			        final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ( (trackInfoDescription == null) || (trackInfoDescription.length() <= 0) )
					{
						if ( descriptionHeadingView != null )
						{
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if ( descriptionLineView != null )
						{
							descriptionLineView.setVisibility(View.GONE);
						}
						if ( textView != null )
						{
							textView.setVisibility(View.GONE);
						}
					}
					else
					{
						if ( descriptionHeadingView != null )
						{
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if ( descriptionLineView != null )
						{
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if ( textView != null )
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							
				    		// The saved offset is applied in a post so it runs after the new text
				    		// is in place, and only when a description is shown.
				    		final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				    		if (scrollView != null)
				    		{
				    			scrollView.post(new Runnable() 
				    			{ 
				    				public void run() 
				    				{ 
				    					scrollView.scrollTo(0, trackInfoScrollY); 
				    				} 
				    			});
				    		}
						}
					}
				}
				break;
			}
			case DLG_GETTING_TRACK_INFO:
			{
				// With no item the progress dialog is removed through the handler rather than
				// during its own preparation.
				if ( trackInfoItem != null )
				{
					final AudioItem item = trackInfoItem;
                    if ( item.type.isLiveStream() )
					{
						// A live stream whose uri equals lastFailedUri skips scraping and shows
						// empty info.
						if ( isNewUri(item.uri) )
						{
							MetadataTask.Listener scraper =  new MetadataTask.Listener()
							{
								@Override
								public void onMetadataReady(TrackInfo trackInfo)
								{
									// A null result or the empty TrackInfo marks this uri, so the
									// next request for it skips the scrape.
									if ( trackInfo == null || trackInfo == TrackInfo.empty() ) lastFailedUri = item.uri;
									showTrackInfo(item, trackInfo);
								}
							};
							 
							ShoutcastMetadataTask task = new ShoutcastMetadataTask(scraper);
							trackInfoTask = task;
							task.execute(new String[] { item.uri } );
				        }
						else
						{
							showTrackInfo(item, TrackInfo.empty());
						}
					}
					else
					{
						MetadataTask.Listener scraper = new MetadataTask.Listener()
						{
							@Override
							public void onMetadataReady(TrackInfo trackInfo)
							{
								showTrackInfo(item, trackInfo);
							}
						};
						// Asset items are read from the app's assets under the playlist's audio
						// folder. Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a
						// null or empty folder uses the uri as it is.
						if (item.isAsset())
						{
							AssetMetadataTask task = new AssetMetadataTask(scraper);
							trackInfoTask = task;
							try
							{
								// Assemble final filename
								String fileName = item.uri;
								String folder = playlist.audioFolder;
								if ( (folder != null) && !"".equals(folder) )
								{
									fileName = folder + "/" + fileName;
								}
								// If openFd throws, the lookup is abandoned and empty info is
								// shown through a posted runnable.
								task.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
							}
							catch (IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								
				                if (handler != null)
				                {
				                    handler.post(new Runnable()
				                    {
				                        public void run()
				                        {
				                            removeDialog(DLG_GETTING_TRACK_INFO);
				                            showTrackInfo(item, TrackInfo.empty());
				                        }
				                    });
				                }
							}
						}
						else
						{
							// Items that are neither live streams nor assets are looked up with a
							// UrlMetadataTask on their uri.
							UrlMetadataTask task = new UrlMetadataTask(scraper);
							trackInfoTask = task;
							task.execute(new String[] { item.uri } );
						}
					}
				}
				else
				{
	                if (handler != null)
	                {
	                    handler.post(new Runnable()
	                    {
	                        public void run()
	                        {
	                            removeDialog(DLG_GETTING_TRACK_INFO);
	                        }
	                    });
	                }
				}
				break;
			}
    	}		
    }
    
    /**
     * Called by the task listeners with a result. It clears the lookup state at once and posts the
     * dialog swap to the handler: the progress dialog is removed and the track info fields are
     * rebuilt before DLG_TRACK_INFO is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
    	trackInfoTask = null;
		trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(DLG_GETTING_TRACK_INFO);
                    
                    // Without metadata only the item title is shown. Artist, album and year are
                    // cleared in every case, and the description always comes from the item.
                    if (info == null || info == TrackInfo.empty())
                    {
                		trackInfoTitle = item.title;

                		trackInfoShoutcast = "";
                    }
                    else
                    {
                        String crlf = System.getProperty("line.separator");
                        // Example: item title "Station" with song title "Tune" gives "Station",
                        // two line separators, then "Tune"; an empty song title leaves just
                        // "Station".
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + crlf + crlf + info.getSongTitle() : item.title;
                        
                		// A serverStatus of 0 reads as offline and any other value as online; the
                		// listener counts and the bitrate follow on separate lines.
                		trackInfoShoutcast = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf + 
				                			 getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf + 
				                			 getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf + 
							    			 getString(R.string.metadata_max_listeners, info.maxListeners) + crlf + 
							    			 getString(R.string.metadata_bitrate, info.bitrate);
                    }

            		trackInfoArtist = "";
            		trackInfoAlbum = "";
            		trackInfoYear = "";
            		trackInfoDescription = item.description;

            		// Each new result opens scrolled to the top.
            		trackInfoScrollY = 0;
            		
                	showingTrackInfo = true;
                	showDialog(DLG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device without
     * telephony, which blocks the ringtone entry and setting a ringtone.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if ( (message != null) && (message.length() > 0) )
		{
			if ( toast == null )
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if ( toast != null )
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Last step of the sound flow. It needs mounted external storage, a playlist and a valid
	 * index, refuses live streams for every type and ringtones on devices without telephony, and
	 * then passes the item, the playlist's audio folder and the type to SetRingtoneService. Each
	 * failure shows a long toast instead.
	 */
	private void startSetRingtoneService(final int trackIndex, final int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // You cannot use a live stream for a ringtone, alarm or notification, so show error if so
            AudioItem item = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                {
                    // Get the audio item that was long clicked
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if ((!isPhoneDevice()) && (type == RINGTONE_TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.velvivia.musicalexaamazik.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.velvivia.musicalexaamazik.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.velvivia.musicalexaamazik.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // If the user is trying to set the ringtone show warning
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * default is written first but the switch still matches the three named cases; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int resourceId;

        switch (type)
        {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

            case RINGTONE_TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RINGTONE_TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

        }

        return getString(resourceId);
    }

    /**
     * One listener serves both OK and Cancel, so it must switch on which; the cancel listener
     * covers dismissal without a button, such as the back key.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

	/**
	 * The manager takes the playlist from its static current playlist, so that is set before the
	 * SAVE intent starts; the result comes back as PLAYLIST_SAVED or an ERROR broadcast.
	 */
	private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.velvivia.musicalexaamazik.Radio251110.PlaylistManager.action.SAVE",
                null, this, Radio251110_PlaylistManager.class);
        saveIntent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME", "Radio251110_playlist.json");
        // Must happen before startService so the manager saves this exact object.
        Radio251110_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Hands the manager a playlist carrying only this activity's id and modes, plus the four
     * resource arrays, and asks it to expand and then save. PlaylistManagerReceiver takes the
     * result from PLAYLIST_EXPANDED and stops the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.velvivia.musicalexaamazik.Radio251110.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio251110_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio251110/radio_playlist_900634_666270_251110";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = this.getClass().getName();

        Radio251110_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILES_RES_ID", R.array.Radio251110_track_files);
        expandIntent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio251110_track_titles);
        expandIntent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio251110_track_descriptions);
        expandIntent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio251110_track_types);
        expandIntent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME", "Radio251110_playlist.json");
        expandIntent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Preferences file named after AudioActivity that holds PLAYLIST_MODE and REPEAT_MODE; it is
     * separate from the activity-private file used by savePosition and refreshList.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.velvivia.musicalexaamazik.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved PLAYLIST_MODE wins; without one, the playlist's mode, then the service's mode, then
     * SEQUENTIAL is used. valueOf throws if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if ( mode == null )
        {
            if ( playlist != null )
            {
                mode = playlist.shuffleMode;
            }
            else if ( audioService != null )
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which need not be the same
     * object, and stores it. A null or empty message shows no toast.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, String message)
    {
        if ( playlist != null )
        {
            playlist.shuffleMode = mode;
        }
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if ( audioPlaylist != null )
        {
            audioPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the method returns.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Repeat goes to the service through setRepeatMode and onto this playlist, and REPEAT_MODE is
     * stored; playlists built in this class start with OFF.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String message)
    {
        if ( audioService != null )
        {
            audioService.setRepeatMode(mode);
        }
        if ( playlist != null )
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Before API 23 (M) there is no runtime write-settings grant, so the result is true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
	
	/**
	 * Example: if the first fully visible row is 7, listIndex becomes 7; when no row is fully
	 * visible the layout manager returns -1 and 0 is stored.
	 */
	private void savePosition()
    {
    	if ( layoutManager != null )
    	{
    		// Remember position in list
	        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
	        if ( index == -1 )
	        {
	            index = 0;
	        }
	        // getPreferences(MODE_PRIVATE) is this activity's private file, which refreshList reads back.
	        // Keys are listIndex, playerState (an enum name) and currentTrack.
	        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	        if ( prefs != null )
	        {
	            SharedPreferences.Editor editor = prefs.edit();
	            if ( editor != null )
	            {
	            	editor.putInt("listIndex", index);
	            	// Player state and current track are stored only when a playlist exists;
	            	// listIndex is written either way.
	            	if ( playlist != null )
	            	{
	            		editor.putString("playerState", playlist.playbackState.name());
	                	editor.putInt("currentTrack", playlist.getCurrentIndex());
	            	}
	            	editor.commit();
	            }
	        }
    	}
    }

    /**
     * Binds playlist to the list, creating the adapter the first time and otherwise swapping its
     * playlist, scrolls to the saved row, and then starts a requested auto-play when both playlist
     * and service are present.
     */
    protected void refreshList()
    {
        if (recyclerView == null)
        {
            return;     // This will be called soon, after this activity finishes creating
        }

        // Attach the data to the list
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio251110));
        }
        else
        {
            // Refresh the adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if  ( prefs != null )
        {
            // Row 0 is used when no position was saved.
            int savedPosition = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(savedPosition);
            }
        }

        // If we've been waiting to autoplay, and we have an audio service...
        if ( (playlist != null) && (audioService != null) )
        {
            // Autoplay the requested track
            if (autoPlayTrack >= 0)
            {
                // A requested track starts only while the service is stopped, or is paused on a
                // different playlist. The request is dropped either way, so it runs once.
                Playlist sPlaylist = audioService.getPlaylist();
                boolean matches = playlist.isSamePlaylist(sPlaylist);
                if ( audioService.isStopped() || ( audioService.isPaused() && !matches) )
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            }
            // Didn't pass a specific track, do we just want to play first one in list
            else if ( pendingAutoPlay )
            {
                // The same start rule applies to the plain auto-play of track 0.
                Playlist sPlaylist = audioService.getPlaylist();
                boolean matches = playlist.isSamePlaylist(sPlaylist);
                if ( audioService.isStopped() || ( audioService.isPaused() && !matches) )
                {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // If the service plays another playlist it is left alone. Otherwise, when the service's
        // copy is not equal to this activity's playlist, the current track is carried into
        // newPlaylist by the service's own index, or, when that index no longer holds the playing
        // item, by finding the item in newPlaylist by item and then by uri. The playback state is
        // copied and newPlaylist becomes the service's playlist.
        if ( (audioService != null) && (newPlaylist != null) )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null )
            {
                Playlist.prepareComparison();
                if ( !servicePlaylist.isEqualTo(playlist) )
                {
                    if ( !servicePlaylist.isSamePlaylist(newPlaylist) )
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index 3 no longer holds the playing item, so
                    // newPlaylist is searched; if the item is found at 5 the cursor moves to 5,
                    // and if neither lookup finds it the index stays -1 and the cursor is not
                    // moved.
                    if ( (index == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()) )
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null )
                        {
                            index = newPlaylist.indexOfItem(currentItem);
                            if ( index == -1 )
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if ( newPlaylist.isValidIndex(index) )
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied even when the two lists are equal.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

	/**
	 * Puts the indeterminate progress view on the refresh action if the menu exists; otherwise it
	 * sets startProgressWhenReady so onCreateOptionsMenu applies the spinner once the item is
	 * found.
	 */
	private void startRefreshAnimation()
	{
    	boolean wait = false;
    	if ( refreshMenuItem != null )
    	{
    		android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
    	}
    	else
    	{
    		wait = true;
    	}
        startProgressWhenReady = wait;
	}

	/**
	 * Clears the progress view and any deferred request to show it.
	 */
	private void stopRefreshAnimation()
	{
    	if ( refreshMenuItem != null )
    	{
    		android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    	}
    	startProgressWhenReady = false;
	}

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(final int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu. Each entry's group id names the action and its item id carries
     * the row position, which onContextItemSelected reads back. Group 6 is track info, 1 ringtone
     * (phones only), 2 notification, 3 alarm and 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && (playlist.isValidIndex(position)))
        {
            // Set menu title to track title
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneDevice())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track position set in onCreateItemContextMenu; -1 goes to the superclass.
        final int trackIndex = item.getItemId();
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 4 and 6 match the entries built in onCreateItemContextMenu; groups 11 to 19
        // cover download, cache, play, pause, stop, restart and delete, and any other group goes
        // to the superclass.
        switch (item.getGroupId())
        {
            case 1:
                if (ringtoneEnabled)
                {
                    // Each sound type first needs write-settings access: with it the storage
                    // permission step runs, without it the user is sent to grant it and the
                    // request continues in onActivityResult.
                    if (canWriteSettings())
                    {
                        requestSoundPermission(REQUEST_RINGTONE, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, trackIndex);
                    }
                }
                break;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(REQUEST_NOTIFICATION, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(REQUEST_ALARM, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_ALARM, trackIndex);
                    }
                }
                break;

            case 4:
                if (shareEnabled)
                {
                    Intent i = null;
                    // Get the selected item
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            // An item with neither title nor uri gives empty text, which falls
                            // back to the station title below.
                            String string = getNowPlayingText(audioItem);

                            // If the player has no track, say that the user is listening to the station
                            if (string.length() == 0)
                            {
                                string = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleId));
                            }

                            i = new Intent(android.content.Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(android.content.Intent.EXTRA_TEXT, string);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (i != null)
                    {
                        startActivity(i);
                    }
                }
                break;

            case 6:
                // Get track info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ( audioItem != null )
                    {
                        // The item is stored before showDialog because onPrepareDialog reads it to
                        // start the lookup.
                        trackInfoItem = audioItem;
                        showDialog(DLG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 11:
                // Download, cache and autoplay
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ( audioItem != null )
                    {
                        if ( ( audioItem.isDownloadable() ) && ( !audioItem.type.isLiveStream() ) )
                        {
                            // Builds a PLAY intent for this track and playlist, wraps it and a
                            // playlist LOAD intent in PendingIntents with fresh request codes from
                            // RequestCodes, and gives the play PendingIntent to the cache service
                            // as its autoplay intent. Distinct request codes keep the two
                            // PendingIntents from matching and replacing each other, since extras
                            // are not compared.
                            int requestCode = RequestCodes.next();

                            // copy refers to the same Playlist object as playlist; only its id is
                            // sent.
                            Playlist copy = playlist;
                            String title = audioItem.title;

                            // Compose the action callback
                            Intent action = new Intent("com.velvivia.musicalexaamazik.audio.action.PLAY",
                                    null, this, AudioService.class);
                            action.putExtra("com.velvivia.musicalexaamazik.extra.TRACK_INDEX", trackIndex);
                            action.putExtra("com.velvivia.musicalexaamazik.extra.PLAYER_TYPE", PLAYER_TYPE);
                            if (copy != null)
                            {
                                action.putExtra("com.velvivia.musicalexaamazik.extra.PLAYLIST_ID", copy.id);
                            }
                            action.putExtra("com.velvivia.musicalexaamazik.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio251110_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                action.putExtra("com.velvivia.musicalexaamazik.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio251110_PlaylistManager.createLoadIntent(this, "Radio251110_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            action.putExtra("com.velvivia.musicalexaamazik.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent actionPendingIntent = PendingIntent.getService(this, requestCode, action, 0);

                            if (actionPendingIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    // A bound cache service is called directly; otherwise the same
                                    // request goes out as a DOWNLOAD intent that starts the cache
                                    // service.
                                    audioCacheService.download(audioItem.uri, false, true, actionPendingIntent);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.velvivia.musicalexaamazik.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.velvivia.musicalexaamazik.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.velvivia.musicalexaamazik.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.velvivia.musicalexaamazik.extra.AUTOPLAY_INTENT", actionPendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case 12:
                // Download and cache
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ( audioItem != null )
                    {
                        if ( ( audioItem.isDownloadable() ) && ( !audioItem.type.isLiveStream() ) )
                        {
                            // Queues the download without autoplay, directly or through a DOWNLOAD
                            // intent when the cache service is not bound.
                            if (audioCacheService != null)
                            {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.velvivia.musicalexaamazik.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.velvivia.musicalexaamazik.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.velvivia.musicalexaamazik.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                // Cancel download
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the selected track.
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause here and stop below apply only to the row the service is currently playing
            // from this playlist; for any other row nothing is sent.
            case 16:
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Restart: the playing row is restarted and its cached progress set to 0, while any
            // other row only has its cached progress reset, which needs the cache service. The
            // list is redrawn only when something was reset.
            case 18:
                if ((audioService != null) && (playlist != null))
                {
                    boolean found = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoResume(false);
                        audioService.restartCurrentTrack();
                        if ( audioCacheService != null )
                        {
                            audioCacheService.updateProgress(playlist.getItemUri(trackIndex), 0);
                        }
                        found = true;
                    }
                    else
                    {
                        if ( audioCacheService != null )
                        {
                            audioCacheService.updateProgress(playlist.getItemUri(trackIndex), 0);
                            found = true;
                        }
                    }
                    if (found)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy through the bound cache service, or through a DELETE intent
            // that starts it.
            case 19:
                // Delete
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ( audioItem != null )
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.velvivia.musicalexaamazik.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.velvivia.musicalexaamazik.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when a guard kept it from acting.
        return true;
    }

	/**
	 * "Radio" is lowercased at run time, so the result is "radio_event".
	 */
	private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio251110_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

    // Connection to the audio service
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Takes the service from the binder's serviceRef, redraws the player bar and starts
        // blinking if this playlist is paused. If the service already holds a non-empty copy of
        // this playlist, that copy replaces the local one so both share one object; if the service
        // has no playlist or an empty one, it is given this one. Any pending auto-play then
        // starts.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // Show current playback state
            syncPlaybackState();

            if ((audioService != null) && isPlaylistActive() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // Use the service's copy of this playlist
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoResume(false);
                }

                // Unlike refreshList, a requested track is played here without checking whether
                // the service is busy.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                    return;
                }
                if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its old reference.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Called when the connection to the service disconnects
            serviceBound = false;
        }
    };

    // Connection to the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // setCurrentFile selects audio_cache.dat and mergeAndDelete is given
        // Radio251110_cache.dat; then, if a playlist is loaded, a CacheSyncTask reconciles its
        // entries with the cache.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Called when the connection to the service is established
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio251110_cache.dat");

            // Sync the playlist items with the cache
            if (playlist != null)
            {
                // activity must be assigned before execute because doInBackground dereferences it
                // straight away.
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Radio251110.this;
                cacheTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Called when the connection to the service disconnects
        	cacheServiceBound = false;
        	audioCacheListener = null;
        }
    };

    // Broadcast receiver for audio service broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Ignores every broadcast while the service plays another playlist. STATE_CHANGED updates
         * the buttons, blinker, seek bar and title per state and redraws the list;
         * POSITION_CHANGED moves the time and seek bar; NOW_PLAYING_TEXT_CHANGED sets the title;
         * ERROR shows its message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // If we have a current playlist and a service and the service is playing this playlist then process event
            if ( !isPlaylistActive() )
            {
                return;
            }

            // Broadcast for audio service events
            if ("com.velvivia.musicalexaamazik.broadcast.STATE_CHANGED".equals(action))
            {
                String audioPlaybackStateString = intent.getStringExtra("com.velvivia.musicalexaamazik.extra.STATE");

                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(audioPlaybackStateString))
                {
                    // Preparing shows the new title and the pause button at once, stops the blink
                    // and resets the time to 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (timeCurrentView != null))
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        syncPlaybackState();
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (timeCurrentView != null))
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts blinking the time label; Playing and
                    // the other states stop the blink and leave the label visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if ((blinker != null) && (timeCurrentView != null))
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is cleared unless it is null or already shows
                        // no_track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.velvivia.musicalexaamazik.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.velvivia.musicalexaamazik.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.velvivia.musicalexaamazik.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.velvivia.musicalexaamazik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.velvivia.musicalexaamazik.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped, new text arriving over a title other
                // than no_track is replaced with empty, so the title stays blank after a stop.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.velvivia.musicalexaamazik.broadcast.TRACK_CHANGED".equals(action)
                    && "com.velvivia.musicalexaamazik.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.velvivia.musicalexaamazik.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * False for a null path or for the uri that last failed, so such streams skip scraping.
     */
    private boolean isNewUri(String path)
    {
    	return path != null && !path.equals(lastFailedUri);
    }
    
    /**
     * Records the text in statusText even when the view is missing, so it is still saved on
     * rotation.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Looks the view up once and caches it; progressUpdater and the blinker act on the same cached
     * timeCurrentView.
     */
    private void setTimeText(String timeString)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(timeString);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.velvivia.musicalexaamazik.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.velvivia.musicalexaamazik.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's broadcasts
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Applies the manager's results. LOADED and EXPANDED adopt the manager's current playlist
         * with repeat OFF and the saved shuffle mode, sync it with the service and redraw; LOADED
         * also saves it back and restores the paused blink. NOT_LOADED falls back to a full
         * expansion, and EXPANDED or an expansion ERROR stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            boolean matchesAudioServicePlaylist = false;
            
            if ( "com.velvivia.musicalexaamazik.Radio251110.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
            {
                // Computed against the playlist that is about to be replaced: true when the
                // service has no playlist or plays the same list. It stays false with no service,
                // which also keeps the setPlaylist call below from running on a null service.
                if ( audioService != null )
                {
                    Playlist playlist = audioService.getPlaylist();
                    matchesAudioServicePlaylist = ( playlist == null ) ||
                                                  playlist.isSamePlaylist(Radio251110.this.playlist);
                }

                // Repeat always starts OFF here, while shuffle takes the saved or fallback mode
                // from getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio251110_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    // Saving right after a load writes the list back with the modes just applied.
                    savePlaylist();

                    if ( matchesAudioServicePlaylist )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    syncPlaybackState();

                    if ((audioService != null) && isPlaylistActive() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ( "com.velvivia.musicalexaamazik.Radio251110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
            {
                expandPlaylist();
            }
            else if ( "com.velvivia.musicalexaamazik.Radio251110.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
            {
                if ( audioService != null )
                {
                    Playlist playlist = audioService.getPlaylist();
                    matchesAudioServicePlaylist = ( playlist == null ) ||
                                                  playlist.isSamePlaylist(Radio251110.this.playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio251110_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode; // The service will set this soon so use this value to prevent a race
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if ( matchesAudioServicePlaylist )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }
                stopRefreshAnimation();
            }
            else if ( !"com.velvivia.musicalexaamazik.Radio251110.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.velvivia.musicalexaamazik.Radio251110.PlaylistManager.broadcast.ERROR".equals(action) )
            {
                // STATUS names a PlaylistStatus; only ERROR_EXPANDING has an effect, stopping the
                // spinner.
                String name = intent.getStringExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.STATUS");
                if ( name != null )
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(name);

                    switch ( status )
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the audio cache service's broadcasts
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Update time text and SeekBar
    private Runnable progressUpdater = new Runnable()
    {
        // Polls the service once per run and reposts itself 1000 ms later while it is playing, so
        // one chain keeps the time and seek bar current and ends by itself on pause or stop. It
        // posts on the seek bar when one is known, otherwise on the time view.
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getSeekPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }

                int seekPosition = audioService.getSeekPosition();
                if (seekPosition != -1)
                {
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * visible is true when the service is playing or preparing; pause shows only when that is true
     * and the service plays this playlist, otherwise play shows. Example: a Preparing broadcast
     * for this playlist passes true, hiding play and showing pause.
     */
    private void updatePlayPauseButtons(final boolean visible)
    {
        // Should the pause button be shown?
        boolean isPausable = visible && isPlaylistActive();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPausable)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPausable)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // This timer is used to blink the time view
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        // Each tick flips the time label between visible and invisible using labelVisible. Code
        // that stops the blinker sets the label VISIBLE afterwards, since the blink may stop on
        // its invisible phase.
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                if (labelVisible)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                labelVisible = !labelVisible;
            }
        }
    });
}
