/*
 * Shows a radio playlist, plays it through a bound AudioService, tracks downloads through a bound
 * AudioCacheService, and gets saved or expanded playlists from Radio251106_PlaylistManager by
 * intents and local broadcasts. onCreate either builds the playlist from array resources or asks
 * the manager to load one; onStart binds both services and registers three receivers; onStop
 * saves, unbinds and unregisters them again. When the playback service connects, the activity
 * either hands over its playlist or adopts the service's copy, then starts any autoplay that is
 * waiting. Broadcasts from the service drive the seek bar, elapsed time, title and play/pause
 * buttons, while a timer blinks the time during a pause. Ringtone, notification and alarm requests
 * are kept in two pending fields while the write-settings screen and the storage permission prompt
 * run, and the result callbacks resume them.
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
 * Receives clicks from the control buttons through View.OnClickListener, and row taps and row
 * context menus through the two PlaylistAdapter listener interfaces.
 */
public class Radio251106 extends AndromoActivity implements
            View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener
{
    /**
     * Last text given to setTitleText, even when no title view exists yet. It is saved under
     * STATUS and restored in onCreate. Comparing it with the no_track string decides whether a
     * shown error message gets cleared.
     */
    private String mStatusText;
    /**
     * Assigned when playbackConnection connects and set to null in onDestroy. Binding is
     * asynchronous, so almost every use first checks it for null.
     */
    private AudioService audioService;
    /**
     * Assigned when cacheConnection connects. While it is null, the download, keep and delete
     * actions start AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Guards bindService in onStart and unbindService in onStop, so the cache connection is bound
     * once and unbound once.
     */
    private boolean cacheBound;
    /**
     * Set to null when the cache service disconnects.
     */
    private AudioCacheListener audioCacheListener;
    // below are for receiving status changes from the service
    private AudioServiceReceiver audioReceiver;
    /**
     * Registered in onStart and set to null when unregistered in onStop, so null means not
     * registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate. All three receivers register with it, so only broadcasts sent inside
     * this process reach them.
     */
    private LocalBroadcastManager mBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The item whose track info is being fetched. When it is not null, showing the progress dialog
     * starts a lookup for it. It is saved as a Parcelable under GETTING_TRACKINFO so a recreated
     * activity shows the progress dialog again.
     */
    AudioItem pendingTrackItem;
    /**
     * The metadata task in flight. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo once a result arrives.
     */
    MetadataTask pendingTask;
    /**
     * Uri of the last live stream whose lookup returned no info; isNewUri compares against it to
     * skip repeat lookups. It is volatile, so a write made on one thread is seen by the others.
     */
    volatile String lastFailedUri;

    private static boolean initialized = true;
    /**
     * Static, so every instance of this activity shares one helper for the parent-reachability
     * check.
     */
    private static AndromoActivity.ParentHelper sharedHelper = new AndromoActivity.ParentHelper();
    private static final String ANALYTICS_NAME = "Radio";

    /**
     * Both playlist builders give the playlist this id, and the play-and-keep intent sends it as
     * the PLAYLIST_ID extra.
     */
    private static final String PLAYLIST_ID = "Radio251106/radio_playlist_900634_666270_251106";
    /**
     * File name that the playlist manager is told to load, save and expand into, and that the
     * play-and-keep load intent uses.
     */
    private static final String PLAYLIST_FILENAME = "Radio251106_playlist.json";
    /**
     * Passed to mergeAndDelete each time the cache service connects, right after setCurrentFile
     * receives the shared cache file name.
     */
    private static final String AUDIO_CACHE_FILENAME = "Radio251106_cache.dat";
    /**
     * Codes 1 to 3 name the ringtone kind. They are also the request codes for the storage
     * permission, so onRequestPermissionsResult maps them back to a RingtoneManager type.
     */
    private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    private static final int PROGRESS_GETINFO_TRACK = 3;

    /**
     * Keys for the instance-state Bundle. onSaveInstanceState writes them and onCreate reads them
     * back.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String SHOW_TRACKINFO = "ShowingTrackInfo";
    private static final String GETTING_TRACKINFO = "GettingTrackInfo";
    private static final String TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String TRACKINFO_YEAR = "TrackInfoYear";
    private static final String TRACKINFO_STATION = "TrackInfoShoutcast";
    private static final String TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACKINFO_SCROLLY = "TrackInfoScrollY";
    private static final String START_PROGRESS = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS = "StatusText";

    /**
     * Int extra read in onCreate into autoPlayTrack. When the extra is absent the value is -1,
     * which means no autoplay.
     */
    private static final String AUTOPLAY_EXTRA = "AutoPlayTrack";

    /**
     * Name of the SharedPreferences file that keeps PLAYLIST_MODE and REPEAT_MODE. This is
     * separate from getPreferences, which keeps the list position and player state.
     */
    private static final String SETTINGS_NAME = "com.velvivia.musicalexaamazik.AudioActivity";

    /**
     * The REQUEST_WRITE_STORAGE_* code of a ringtone request that is waiting for a permission
     * answer, or -1. It is always set and reset together with pendingRingtoneTrackIndex.
     */
    private int pendingPermissionRequest = -1;
    /**
     * The playlist index of the track the pending request is for, or -1.
     */
    private int pendingRingtoneTrackIndex = -1;

    /**
     * Track-info texts filled in by showTrackInfo and shown by onPrepareDialog. A null or empty
     * value hides that row's heading, separator line and text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog. It is read from the view in onSaveInstanceState
     * and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;

    /**
     * The list on screen. It can be replaced by the service's copy on connect, or by the manager's
     * playlist after a load or expand broadcast.
     */
    private Playlist playlist;

    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills its fields every time the dialog is
     * shown.
     */
    private View trackInfoView;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * seekBar and titleView are cleared in onStop. The button and text views are looked up lazily
     * when a field is null.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * When true, the playlist comes from the manager by load or expand, and onStop saves it. The
     * value is kept in the instance state under EXPANDABLE.
     */
    private boolean playlistExpandable;
    /**
     * Set to false in onCreate. When true, a service connection or refreshTrackList plays track 0
     * and then clears it.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;

    /**
     * Reused by showToast, so a new message replaces the text of the current toast instead of
     * queuing another one.
     */
    private Toast toast = null;
    /**
     * Status colour from onToolbarSwatchReady, used as the background of the music_controls
     * layout.
     */
    private int themeColor;
    /**
     * String id of the app title, used as share text when there is nothing more specific.
     */
    int appTitleId = -1;
    /**
     * Starting colour for the control icons and texts until applyToolbarColor replaces it.
     */
    private int iconColor = 0xDFFFFFFF;
    private int iconColorThemed = 0xDFFFFFFF;

    /**
     * serviceBound becomes true when the connection callback runs. serviceBinding is true from the
     * bindService call until onStop. onStart checks both, so it does not bind a second time while
     * a bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide whether a context-menu entry is added and whether its action runs; the
     * ringtone, notification and alarm flags start false and share starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true the toolbar share item is shown as an action with its icon; when false the item is
     * removed from the menu.
     */
    private boolean shareMenuShown = true;

    @Override
    protected boolean isParentReachable() {
        // The static helper decides reachability for this activity, using the "material" string.
        return sharedHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * True while the track-info dialog is meant to be up. The OK button or a cancel clears it. It
     * is saved in the instance state, and in onCreate it shortens the playlist max age to 0.
     */
    boolean showingTrackInfo;
    /**
     * Flipped on each blink tick. Because it starts false, the first tick hides the time and the
     * second tick shows it.
     */
    private boolean blinkVisible = false;
    // toggles the elapsed time on and off while playback is paused
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {

            // The time view can still be null if setTimeText has not looked it up yet; the tick
            // then does nothing.
            if (timeCurrentView != null)
            {
                // Trace: blinkVisible false gives INVISIBLE and then flips to true; the next tick
                // gives VISIBLE and flips back to false, so the time alternates every tick.
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Built with the default constructor while the activity is constructed, so it posts to the
     * main thread's looper. showTrackInfo relies on it to change dialogs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; it stays -1 if no Display was returned.
     */
    private int rotation = -1;

    // if this is set, AutoPlay will be played for the specified track
    private int autoPlayTrack = -1;
    /**
     * Runs after bindService in onStart or playTrack. It syncs the playlist between activity and
     * service and starts any waiting autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder holds a reference to the service. The result is used with null checks
            // because get() may return null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist sync below, so the UI only reflects playback when the
            // service already holds this playlist.
            refreshPlayerUi();
            if (audioService != null && isPlayingPlaylist())
            {
                // A paused service at connect time restarts the time blinking, which onStop had
                // stopped.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkRunner != null)
                    {
                        blinkRunner.start();
                    }
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service list gets this activity's list. A matching one replaces this
                // list, so both share one object and its current index and state.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // give the current list to the service, so it doesn't need to be loaded from a JSON file
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // use the service's version of the playlist if currently playing
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    // The adapter switches to the service's object so the rows show the state the
                    // service updates.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // The intent's track index wins over autoPlayPending. Both are reset so a later
                // reconnect does not play again. Example: extra 2 gives playTrack(2), then
                // autoPlayTrack becomes -1. With no playlist yet, refreshTrackList does the
                // autoplay once one arrives.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Runs after onStart binds the cache service. It passes the cache file names and starts a
     * CacheSyncTask when a playlist exists.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // setCurrentFile receives the shared cache file name first, and mergeAndDelete then
            // receives this activity's own cache file name.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete(AUDIO_CACHE_FILENAME);
            if (playlist != null)
            {
                // The task reads playlist and both services through its radio field. onStop
                // cancels it, and it checks isCancelled for each track.
                cacheTask = new CacheSyncTask();
                cacheTask.radio = Radio251106.this;
                cacheTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            audioCacheListener = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers the receivers.
        this.mBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio251106_activity_title);

        // After inflation the stub leaves the view hierarchy, so a null lookup means the controls
        // are already inflated. NO_ID lets the inflated layout keep its own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when its field is null, and clicks go to onClick in this
        // class.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager =  new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);
        // -1 marks "not loaded yet".
        if (appTitleId == -1) {
            appTitleId = AppTitles.getDefaultTitleId(this);
        }
        // Becomes true when the saved state shows track info or a pending info item. It then
        // forces the playlist max age to 0 below.
        boolean showProgress = false;
        if (savedInstanceState != null)
        {
            showProgress = savedInstanceState.getBoolean(SHOW_TRACKINFO);
            showingTrackInfo = showProgress;
            lastFailedUri = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACKINFO);
            if (pendingTrackItem != null)
            {
                showProgress = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACKINFO_STATION);
            trackInfoDescription = savedInstanceState.getString(TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACKINFO_SCROLLY, 0);
            // The restored status text is put straight back into the title view.
            if ((mStatusText = savedInstanceState.getString(STATUS)) != null) {
                setTitleText(mStatusText);
            }
            // Restored before the options menu is built, so onCreateOptionsMenu can restart the
            // refresh animation and decide whether to keep the refresh item.
            startRefreshing = savedInstanceState.getBoolean(START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            // The result is -1 when the intent has no AUTOPLAY_EXTRA.
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_EXTRA, -1);
        }
        autoPlayPending = false;
        // Only when the manager is idle does this activity decide between loading and building.
        // While the manager is loading or expanding, its broadcast delivers the playlist later.
        if (!Radio251106_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio251106_track_types,
                    R.array.Radio251106_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // the saved playlist can be used for a day, unless track info is being shown
                long maxAge = !showingTrackInfo && !showProgress
                        ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            }
            else
            {
                // the list is built from the resources included with the APK
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_ID;
                Playlist.PlaylistBuilder resourceBuilder = builder.loadFromResources(this,
                        R.array.Radio251106_track_files, R.array.Radio251106_track_titles,
                        R.array.Radio251106_track_descriptions, R.array.Radio251106_track_types);
                // Repeat always starts OFF. Shuffle comes from getPlaylistMode, which reads the
                // saved preference first.
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                // Attaches or updates the adapter, restores the list position and may start
                // autoplay.
                refreshTrackList();
            }
        }
        else
        {
            // Without saved state the flags are recomputed. With saved state they were already
            // restored from the Bundle.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio251106_track_types,
                        R.array.Radio251106_track_files);
            }
            if (Radio251106_PlaylistManager.isExpanding(this))
            {
                // If the menu does not exist yet, this only sets startRefreshing, and
                // onCreateOptionsMenu starts the animation.
                startRefreshAnimation();
            }
        }

        // The hardware volume keys now change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdController.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null)
        {
            rotation = disp.getRotation();
        }
        // Passing -1 makes the icon colour come from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Builds the toolbar menu from radio_list_options_menu. It keeps or removes the share and
     * refresh items according to shareMenuShown and needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuShown)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            // The item is kept so start/stopRefreshAnimation can swap its action view.
            // startRefreshing means an animation was requested before the menu existed.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startRefreshing)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // A null field makes both animation methods skip the view change.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base overload takes the inflater and false as well as the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Builds each managed dialog the first time its id is shown, until removeDialog discards it.
     * Both ways of closing the info dialog clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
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
            case PROGRESS_GETINFO_TRACK:
                ProgressDialog prog = new ProgressDialog(this);
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup, clears the pending
                // item and discards the dialog, so the next request builds a new one.
                prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancel the task
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_GETINFO_TRACK);
                        }
                    }
                });
                dialog = prog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills the views from the trackInfo* fields;
     * for the progress dialog it starts the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView;
                View textHeading;
                View lineView;
                // An empty or null title shows the track_has_no_title string instead.
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Artist, album, year, station and description follow one rule: all three views
                // become VISIBLE when the text has content, or GONE, which removes them from the
                // layout.
                textHeading = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (textHeading != null) textHeading.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                textHeading = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (textHeading != null) textHeading.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                textHeading = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (textHeading != null) textHeading.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                textHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (textHeading != null) textHeading.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                textHeading = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // restore the saved scroll position once the view has been laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // trackInfoScrollY is 0 for fresh info and keeps the saved offset
                            // after recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (textHeading != null) textHeading.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == PROGRESS_GETINFO_TRACK)
        {
            // Copied into a final local because the listeners capture it while the field may be
            // cleared.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null)
            {
                if (trackItem.type.isLiveStream())
                {
                    // A live stream whose uri equals lastFailedUri skips the network lookup and
                    // shows the item with empty metadata. A null uri also lands there.
                    if (isNewUri(trackItem.uri))
                    {
                        pendingTrackItem = trackItem;
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(new MetadataTask.Listener() {
                            @Override
                            public void onMetadataReady(TrackInfo trackInfo) {
                                // An empty result marks this stream's uri. Example: a failed
                                // lookup for uri u sets lastFailedUri to u, so the next info
                                // request for u goes straight to empty metadata.
                                if (trackInfo == null || trackInfo == TrackInfo.empty()) lastFailedUri = trackItem.uri;
                                showTrackInfo(trackItem, trackInfo);
                            }
                        });
                        pendingTask = task;
                        // The method returns with the progress dialog still up; showTrackInfo
                        // removes it when the listener fires.
                        task.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, TrackInfo.empty());
                    return;
                }
                pendingTrackItem = trackItem;
                MetadataTask.Listener listener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadataReady(TrackInfo trackInfo) {
                        showTrackInfo(trackItem, trackInfo);
                    }
                };
                // Asset tracks are opened from the playlist's audioFolder. Example: folder "audio"
                // and uri "a.mp3" give "audio/a.mp3"; a null or empty folder gives "a.mp3".
                if (trackItem.isAsset())
                {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    pendingTask = assetTask;
                    try
                    {
                        String fileName = trackItem.uri;
                        String folder = playlist.audioFolder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // throws IOException if not found
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        // When opening fails, the result is posted with empty metadata, so the
                        // dialog still shows the title and description.
                        if (handler != null)
                        {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(trackItem, TrackInfo.empty()); // no metadata
                                }
                            });
                        }
                        return;
                    }
                }
                // Any track that is neither a live stream nor an asset is looked up by its uri
                // through UrlMetadataTask.
                UrlMetadataTask urlTask = new UrlMetadataTask(listener);
                pendingTask = urlTask;
                urlTask.execute(new String[]{trackItem.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed on
            // the next turn of the main loop.
            if (handler != null)
            {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(PROGRESS_GETINFO_TRACK);
                    }
                });
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from setRingtoneWithPermission and choose the ringtone type; any other
        // code goes to the base class. The pending fields are cleared below in every case, granted
        // or not.
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingRingtoneTrackIndex holds the playlist index of the track, not a
                    // RingtoneManager type. The type comes from the request code.
                    setRingtone(pendingRingtoneTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_WRITE_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_WRITE_STORAGE_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // the pending request has been answered
        pendingPermissionRequest = -1;
        pendingRingtoneTrackIndex = -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The shuffle cases leave handled false, so the base class also sees those items.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item always shows no_current_track and never scrolls the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a startService intent with the service's own stop action and
                    // class.
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the manager replaces the list.
                savePlayerState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
            {
                String title = "";
                String desc = "";
                // Example: now-playing text "Song" and a shareable uri u give listening_to("Song")
                // + " " + u. A title equal to the no_track string adds no listening text.
                if (audioService != null && audioService.isTrackLoaded())
                {
                    title = audioService.getNowPlayingText();
                    if (title == null) title = "";
                    if (title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                    {
                        desc = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri())
                    {
                        if (desc.length() > 0) desc += " ";
                        desc += audioItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    if (playlist.getCurrentIndex() != -1)
                    {
                        desc = describeItem(playlist.getCurrentItem());
                    }
                }
                // With nothing to describe, the share text names the app title instead.
                if (desc.length() == 0)
                {
                    title = AppTitles.getTitle(this, appTitleId);
                    desc = getString(R.string.listening_to, title);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onToolbarSwatchReady(int statusColor, int toolbarColor)
    {
        // -1 means no status colour was found, so only the toolbar colour is applied.
        if (statusColor != -1)
        {
            themeColor = statusColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) linearLayout.setBackgroundColor(themeColor);
        }
        applyToolbarColor(toolbarColor);
    }

    /**
     * -1 makes the colour the contrast of the toolbar theme's primary colour. If the theme
     * attribute does not resolve (0), the previous iconColor stays. Play, pause, stop and both
     * texts get iconColor; iconColorThemed is only computed.
     */
    private void applyToolbarColor(int toolbarColor)
    {
        if (toolbarColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                toolbarColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, toolbarTheme));
                iconColor = toolbarColor;
            }
        }
        else
        {
            iconColor = toolbarColor;
        }
        iconColorThemed = iconColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            iconColorThemed = ThemeUtils.blendColors(ThemeUtils.getPrimaryColor(this, toolbarTheme), iconColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null)
        {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null)
        {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(iconColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(iconColor);
        button = (ImageView) findViewById(R.id.stop);
        if (button != null)
        {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

    }

    @Override
    protected void onDestroy()
    {
        // A lookup still running would call back into a destroyed activity, so it is cancelled
        // here.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * itemId is the row position from the menu entry. For groups 1 to 3, when settings can be
     * written the storage permission is checked next; otherwise the write-settings screen is
     * requested first and onActivityResult resumes the request.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }
        // Group ids pick the action and itemId is the playlist position the entry was added with.
        // onCreateItemContextMenu adds groups 1, 2, 3, 4 and 6.
        switch (item.getGroupId()) {
            case 1: // Set ringtone
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(REQUEST_WRITE_STORAGE_RINGTONE, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_RINGTONE, itemId);
                    }
                }
                break;
            case 2: // Set notification
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(REQUEST_WRITE_STORAGE_NOTIFICATION, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_NOTIFICATION, itemId);
                    }
                }
                break;
            case 3: // Set alarm sound
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(REQUEST_WRITE_STORAGE_ALARM, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_ALARM, itemId);
                    }
                }
                break;
            case 4: // Share
                if (shareAllowed)
                {
                    // The intent stays null on any error, and a toast explains which one.
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String desc = describeItem(audioItem);
                            if (desc.length() == 0)
                            {
                                String title = AppTitles.getTitle(this, appTitleId);
                                desc = getString(R.string.listening_to, title);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, desc);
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
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            case 6: // Track info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        // The item is stored before showDialog, because onPrepareDialog reads it
                        // to start the lookup.
                        pendingTrackItem = audioItem;
                        showDialog(PROGRESS_GETINFO_TRACK);
                    }
                }
                break;
            case 11: // Play and keep
                // download the file if necessary, then have the AudioService play it
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // The play and load PendingIntents each get a fresh request code from
                        // RequestCodes.next, so one does not replace the other.
                        int requestCode = RequestCodes.next();
                        Playlist theList = playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.velvivia.musicalexaamazik.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.velvivia.musicalexaamazik.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYER_TYPE", 3);
                        if (theList != null)
                        {
                            playIntent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYLIST_ID", theList.id);
                        }
                        playIntent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio251106_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                        {
                            playIntent.putExtra("com.velvivia.musicalexaamazik.extra.TITLE", trackTitle);
                        }
                        // The manager's load intent is wrapped as a PendingIntent extra, so
                        // whoever fires it can start that load.
                        Intent loadIntent = Radio251106_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pending != null)
                        {
                            // A bound cache service gets the download call directly. Otherwise the
                            // same uri, autoplay flag and PendingIntent travel as extras on a
                            // DOWNLOAD intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, pending);
                            }
                            else
                            {
                                Intent intent = new Intent("com.velvivia.musicalexaamazik.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvivia.musicalexaamazik.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.velvivia.musicalexaamazik.extra.AUTOPLAY", true);
                                intent.putExtra("com.velvivia.musicalexaamazik.extra.AUTOPLAY_INTENT", pending);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // Keep (download)
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    // Only downloadable tracks that are not live streams can be queued; other rows
                    // do nothing.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.velvivia.musicalexaamazik.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velvivia.musicalexaamazik.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.velvivia.musicalexaamazik.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13: // Cancel download
                // Cancelling needs the bound cache service; with none bound, nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // play the track contained in this row
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause
                // Pause and stop act only when the service holds this playlist and the row is its
                // current index.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent buttonIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(buttonIntent);
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent buttonIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(buttonIntent);
                }
                break;
            case 18: // Restart
            {
                // The current track restarts in the service and its cached progress drops to 0.
                // For any other track only the cached progress is reset, which needs the cache
                // service. The rows are redrawn when anything was reset.
                if (audioService != null && playlist != null)
                {
                    boolean restart = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.restartCurrentTrack();
                        if (audioCacheService != null)
                        {
                            audioCacheService.updateProgress(playlist.getItemUri(itemId), 0);
                        }
                        restart = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.updateProgress(playlist.getItemUri(itemId), 0);
                        restart = true;
                    }
                    if (restart)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: // Delete cached file
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        // A bound service deletes directly; otherwise a DELETE intent carries the
                        // uri.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.velvivia.musicalexaamazik.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velvivia.musicalexaamazik.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Called for a row's context menu. An invalid position leaves the menu empty. Each entry's
     * item id is the position, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed)
        {
            // The ringtone entry also needs a phone radio, as judged by hasTelephony.
            if (hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationAllowed)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The playlist travels through the manager's static setLoadedPlaylist, not the intent, so it
     * is set before the SAVE intent starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.velvivia.musicalexaamazik.Radio251106.PlaylistManager.action.SAVE",
                null, this, Radio251106_PlaylistManager.class);

        intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio251106_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Skips saving while the manager is already saving or expanding.
        if (playlistExpandable && !Radio251106_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // serviceBinding also triggers unbinding, so a bind that has not connected yet is released
        // too.
        if (serviceBound || serviceBinding)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null)
        {
            // disable receiving broadcasts
            mBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            mBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            mBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The progress updates and the blinking stop with the screen; the next connection starts
        // them again.
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressRunner);
            if (blinkRunner != null)
            {
                blinkRunner.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
        // Cleared so the next refreshPlayerUi and setTitleText look the views up again.
        this.titleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Reads the player type before binding, on every start.
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The bind intent carries the START action and the player type extra 3.
            Intent intent = new Intent(
                    "com.velvivia.musicalexaamazik.audio.action.START",
                    null,
                    this, AudioService.class);
            intent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null)
        {
            // Only these five AudioService actions with the default category reach audioReceiver.
            IntentFilter iFilter = new IntentFilter("com.velvivia.musicalexaamazik.broadcast.STATE_CHANGED");
            iFilter.addAction("com.velvivia.musicalexaamazik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.velvivia.musicalexaamazik.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.velvivia.musicalexaamazik.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.velvivia.musicalexaamazik.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                mBroadcastManager.registerReceiver(audioReceiver, iFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.velvivia.musicalexaamazik.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.velvivia.musicalexaamazik.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                mBroadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.velvivia.musicalexaamazik.Radio251106.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.velvivia.musicalexaamazik.Radio251106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.velvivia.musicalexaamazik.Radio251106.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.velvivia.musicalexaamazik.Radio251106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.velvivia.musicalexaamazik.Radio251106.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                mBroadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }
        // Does nothing until the service is connected; the connection callback calls it again.
        refreshPlayerUi();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // List position and playback state are written on every pause, including config changes.
        savePlayerState();
        configChanging = false;
    }

    /**
     * Writes listIndex, playerState and currentTrack to the activity's own preferences.
     * NO_POSITION (-1) is stored as 0. commit writes at once, before the activity can be stopped.
     */
    private void savePlayerState()
    {
        if (layoutManager != null)
        {
            int listPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPos == RecyclerView.NO_POSITION) listPos = 0;
            SharedPreferences savedSettings = getPreferences(
                    Context.MODE_PRIVATE);
            if (savedSettings != null)
            {
                SharedPreferences.Editor state = savedSettings.edit();
                if (state != null)
                {
                    state.putInt("listIndex", listPos);
                    if (playlist != null)
                    {
                        AudioService.PlaybackState playingState = playlist.playbackState;
                        // playbackState must not be null here, because its name() is stored.
                        state.putString("playerState", playingState.name());
                        int currentTrackIndex = playlist.getCurrentIndex();
                        state.putInt("currentTrack", currentTrackIndex);
                    }
                    state.commit();
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        // Brings an expandable playlist in line with whatever the manager wrote while the activity
        // was stopped. EXPANDED starts a new expand; SAVED reloads with a one-day max age; any
        // other status does nothing.
        super.onRestart();

        // synchronize expandable playlists with any expanded data
        if (playlistExpandable)
        {
            AdController.refresh();
            PlaylistStatus status = Radio251106_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                // the saved playlist can be used for a day
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change, which the next onPause clears.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending item is only written when present, so a missing key restores as null.
        if (pendingTrackItem != null)
        {
            outState.putParcelable(GETTING_TRACKINFO, pendingTrackItem);
        }

        outState.putString(LAST_BAD7_HTML, lastFailedUri);

        outState.putBoolean(SHOW_TRACKINFO, showingTrackInfo);
        // The scroll offset is taken from the view only while the info dialog shows; otherwise the
        // key is absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACKINFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(TRACKINFO_YEAR, trackInfoYear);
        outState.putString(TRACKINFO_STATION, trackInfoShoutcast);
        outState.putString(TRACKINFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS, startRefreshing);
        outState.putBoolean(NEED_REFRESH, needRefreshAction);
        outState.putBoolean(EXPANDABLE, playlistExpandable);
        outState.putString(STATUS, mStatusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * play hands the list to the service and sends its current index, or 0 without a list. prev
     * and next go to the service when it holds this playlist; otherwise they move the local index
     * and redraw the rows. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.pause: {
                    if (audioService != null) {
                        Intent buttonIntent = new Intent(audioService.getPauseAction(),
                                null, this,audioService.getClass());
                        startService(buttonIntent);
                    }
                    break;
                }
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(this.playlist);
                        audioService.playerType = 3;
                        Intent buttonIntent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        buttonIntent.putExtra("com.velvivia.musicalexaamazik.extra.TRACK_INDEX", trackIndex);
                        buttonIntent.putExtra("com.velvivia.musicalexaamazik.extra.PLAYER_TYPE", 3);
                        startService(buttonIntent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent buttonIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(buttonIntent);
                    }
                    break;
                }
                case R.id.prev:
                    if (isPlayingPlaylist())
                    {
                        Intent buttonIntent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(buttonIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist())
                    {
                        Intent buttonIntent = new Intent(audioService.getNextAction(),
                                null, this,audioService.getClass());
                        startService(buttonIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Matches both ringtone-service actions but changes nothing for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.velvivia.musicalexaamazik.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.velvivia.musicalexaamazik.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    // Receives broadcasts from the PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.velvivia.musicalexaamazik.Radio251106.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is computed before the list is replaced, so it compares the service's list
                // with the old one.
                boolean stopFirst = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loaded = Radio251106_PlaylistManager.getLoadedPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistSync(playlist);
                    refreshTrackList();

                    // A loaded list is saved right away. An expanded one is not, because the
                    // expand intent already asks the manager to save.
                    savePlaylist();

                    if (stopFirst)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isPlayingPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkRunner != null)
                            {
                                blinkRunner.start();
                            }
                        }
                    }
                }
            }
            else if ("com.velvivia.musicalexaamazik.Radio251106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.velvivia.musicalexaamazik.Radio251106.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean stopFirst = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expanded = Radio251106_PlaylistManager.getLoadedPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistSync(playlist);

                    refreshTrackList();
                    if (stopFirst)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.velvivia.musicalexaamazik.Radio251106.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.velvivia.musicalexaamazik.Radio251106.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra(
                        "com.velvivia.musicalexaamazik.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // status must name a PlaylistStatus constant, or valueOf throws
                    // IllegalArgumentException. Only ERROR_EXPANDING changes the UI, by stopping
                    // the refresh animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Receives broadcasts from the AudioService
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.velvivia.musicalexaamazik.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.velvivia.musicalexaamazik.extra.STATE");
                // The STATE extra must name a PlaybackState constant, or valueOf throws.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState)
                {
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && timeCurrentView != null)
                        {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused only swaps the buttons and starts the blinking; the progress chain
                    // stops by itself because the service no longer reports playing.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null)
                        {
                            blinkRunner.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null && timeCurrentView != null)
                        {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Any text other than no_track is treated as a leftover error message and
                        // cleared.
                        if (mStatusText != null
                                && !(mStatusText.equals(getString(R.string.no_track))))
                        {
                            // get rid of an error message if any
                            setTitleText("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null)
                        {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && timeCurrentView != null)
                        {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    // let the rows update their play/stop state
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.velvivia.musicalexaamazik.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.velvivia.musicalexaamazik.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    int pos = intent.getIntExtra("com.velvivia.musicalexaamazik.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.velvivia.musicalexaamazik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes no_track. While stopped, a non-empty text replaces a shown
                // error message with an empty title.
                String title = intent.getStringExtra("com.velvivia.musicalexaamazik.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && mStatusText != null && !(mStatusText.equals(getString(R.string.no_track))))
                {
                    title = ""; // get rid of an error message if any
                }
                setTitleText(title);
                return;
            }
            else if ("com.velvivia.musicalexaamazik.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.velvivia.musicalexaamazik.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.velvivia.musicalexaamazik.extra.ERROR_MESSAGE");
                if (message != null) setTitleText(message);
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as this list. It says
     * nothing about whether audio is playing.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist())
                ;
    }

    /**
     * The title is only set while titleView is null, which happens after playTrack or onStop clear
     * it. The progress chain is restarted only while the service reports playing.
     */
    private void refreshPlayerUi()
    {
        if (audioService == null) return;

        boolean isPlaying = isPlayingPlaylist();
        if (isPlaying)
        {
            if (audioService.isTrackLoaded())
            {
                if (titleView == null)
                {
                    setTitleText(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getSeekPosition();
                setTimeText(seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    // Starts the once-a-second progress updates; a pending one is dropped so one
                    // chain runs.
                    timeCurrentView.removeCallbacks(progressRunner);
                    timeCurrentView.postDelayed(progressRunner, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // A playing flag for another playlist still shows the play button. Exactly one of play and
        // pause is visible.
        boolean isPlaying = playing && isPlayingPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(
                R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(
                R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Clears the pending lookup, then posts the dialog work to the handler. There the progress
     * dialog goes away, the fields are filled and the info dialog is shown. Artist, album and year
     * are always empty here, so those rows are hidden.
     */
    private void showTrackInfo(AudioItem item, TrackInfo trackInfo)
    {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            final AudioItem handlerAudioItem = item;
            final TrackInfo shoutcastInfo = trackInfo;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_GETINFO_TRACK);
                    String station = "";
                    if (shoutcastInfo != null && shoutcastInfo != TrackInfo.empty())
                    {
                        String lineSep = System.getProperty("line.separator");
                        // Example: item title "Station" and song "Tune" give "Station", two line
                        // separators, then "Tune". With no song title only "Station" is used.
                        trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ?
                                handlerAudioItem.title + lineSep + lineSep + shoutcastInfo.getSongTitle()
                                : handlerAudioItem.title;
                        // The station text is five lines: online or offline by serverStatus,
                        // current and unique listeners, peak, max and bitrate.
                        station = getString(shoutcastInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + lineSep + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                            + lineSep + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                            + lineSep + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                            + lineSep + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate)
                            ;
                    }
                    else
                    {
                        trackInfoTitle = handlerAudioItem.title;
                    }
                    trackInfoShoutcast = station;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = handlerAudioItem.description;
                    trackInfoScrollY = 0; // reset the scroller to top after switching Track Info
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    private boolean isNewUri(String uri)
    {
        // A null uri returns false, so a null stream uri skips the network lookup.
        return uri != null && !uri.equals(lastFailedUri);
    }

    private boolean cacheFileExists(String fileName)
    {
        // False without a bound cache service or with an empty name. Otherwise the file at the
        // service's path for that name must exist.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    private CacheSyncTask cacheTask;

    private void setTimeText(String text)
    {
        // The view is looked up lazily and kept. If the layout lacks it, the text is dropped.
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) timeCurrentView.setText(text);
    }

    private void setTitleText(String title)
    {
        TextView tv;
        mStatusText = title;
        tv = titleView;
        if (tv == null)
        {
            tv = (TextView) findViewById(R.id.track_title);
            titleView = tv;
        }
        if (tv != null) tv.setText(title);
    }

    private static String getAnalyticsEventName()
    {
        // "Radio" gives "radio_event".
        return ANALYTICS_NAME.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ANALYTICS_NAME;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio251106_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    // synchronizes the cache states with the playlist and the playback state
    final class CacheSyncTask extends AsyncTask
    {
        Radio251106 radio;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if (radio.playlist != null && radio.audioCacheService != null)
            {
                boolean allowCaching = NetworkUtils.isCachingAllowed();
                boolean allowDownload = NetworkUtils.isDownloadAllowed();

                if (radio.audioService != null)
                {
                    // Without this playlist in the service, AudioItem.empty() stands for "no
                    // current track" in the isSameTrack checks below.
                    boolean isPlayingPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem currentTrack = isPlayingPlaylist ?
                            radio.audioService.getCurrentItem() :
                            AudioItem.empty();
                    final int trackCount = radio.playlist.size();
                    for (int currTrackIndex = 0; currTrackIndex < trackCount && !isCancelled(); currTrackIndex++)
                    {
                        final AudioItem item = radio.playlist.getItem(currTrackIndex);
                        if (item == null)
                        {
                            continue;
                        }
                        String trackUri = item.uri;
                        boolean isCurrentTrack = item.isSameTrack(currentTrack);
                        if (radio.audioCacheService.isTracked(trackUri))
                        {
                            CacheItem cacheItem = radio.audioCacheService.getItem(trackUri);
                            // A saved item loses its saved flag when caching is disallowed or its
                            // file is missing. A DOWNLOADED but unsaved item becomes saved if its
                            // file exists, and NONE otherwise.
                            if (cacheItem.saved)
                            {
                                if (!(allowCaching && radio.cacheFileExists(cacheItem.fileName)))
                                {
                                    radio.audioCacheService.setItemSaved(trackUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (allowCaching && radio.cacheFileExists(cacheItem.fileName))
                                {
                                    radio.audioCacheService.setItemSaved(trackUri, true);
                                }
                                else radio.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // QUEUED items are queued again only when downloads are allowed and
                            // the item is downloadable and not a live stream.
                            if (allowDownload && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    radio.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingPlaylist || !isCurrentTrack))
                            {
                                radio.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track takes STREAMING, PLAYING or PAUSED from the service.
                        // When the service is neither playing nor paused, the loop goes on without
                        // setting a state.
                        if (isPlayingPlaylist && isCurrentTrack)
                        {
                            CacheItem.CacheState newState;
                            if (radio.audioService.isPlaying())
                            {
                                if (radio.audioService.isStreaming())
                                {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else
                            {
                                if (!radio.audioService.isPaused())
                                {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            radio.audioCacheService.setItemStatus(trackUri, newState);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without the playback service only the saved and downloaded states are
                    // reconciled; play states stay as they are.
                    final int trackCount = radio.playlist.size();
                    for (int currTrackIndex = 0; currTrackIndex < trackCount && !isCancelled(); currTrackIndex++)
                    {
                        final AudioItem item = radio.playlist.getItem(currTrackIndex);
                        if (item == null)
                        {
                            continue;
                        }
                        String trackUri = item.uri;
                        if (radio.audioCacheService.isTracked(trackUri))
                        {
                            CacheItem cacheItem = radio.audioCacheService.getItem(trackUri);
                            if (cacheItem.saved)
                            {
                                if (allowCaching && radio.cacheFileExists(cacheItem.fileName))
                                {
                                    continue;
                                }
                                radio.audioCacheService.setItemSaved(trackUri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (allowCaching && radio.cacheFileExists(cacheItem.fileName))
                                {
                                    radio.audioCacheService.setItemSaved(trackUri, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // A cancelled run or one with no changes leaves the rows as they are.
            if (!isCancelled() && changed && radio.recyclerView != null)
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The banner is loaded again into the same layout as in onCreate.
        AdController.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes from the adapter are ignored.
        if (index < 0)
        {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the list's current index even when the service is missing. Playback starts only when
     * the adapter has the item and the service is bound. If the connection was lost, the same play
     * intent is used to bind, and the UI refresh waits for onServiceConnected.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (track != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.velvivia.musicalexaamazik.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so refreshPlayerUi sets the title for the new track.
            titleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    // updates the seek bar and elapsed time once a second while playing
    private Runnable progressRunner = new Runnable() {
        @Override
        public void run() {

            // Reschedules itself every 1000 ms while the service reports playing, and stops when
            // it does not. A seek position of -1 shows "0:00". It posts on the seek bar when
            // present and on the time view otherwise.
            if (audioService != null)
            {
                SeekBar bar = seekBar;
                if (bar != null)
                {
                    final int seekPos = audioService.getSeekPosition();
                    if (seekPos != -1)
                    {
                        bar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        bar.postDelayed(progressRunner, 1000);
                    }
                }
                else
                {
                    final int seekPos = audioService.getSeekPosition();
                    if (seekPos != -1)
                    {
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressRunner, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text from title and tags in the order artist, album, year. Example: title
     * "Song" with only year "1999" gives "Song (1999)". With no title the uri is used, and with
     * neither the result is "" and is not wrapped.
     */
    private String describeItem(AudioItem item)
    {
        String desc = "";
        if (item != null && item.title != null && item.title.length() > 0)
        {
            String label = item.title;
            String tag = item.year;
            String album = item.album;
            String artist = item.artist;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasTag = tag != null && tag.length() > 0;
            // Example: title "Song", artist "A", album "B" and no tag give "Song (A, B)". A
            // shareable uri is appended after a space. A result that is not empty is wrapped in
            // the listening_to text.
            if (hasArtist || hasAlbum || hasTag)
            {
                desc = label + " (";
                if (hasArtist)
                {
                    desc += artist;
                    if (hasAlbum)
                    {
                        desc += ", " + album;
                    }
                    if (hasTag)
                    {
                        desc += ", " + tag;
                    }
                }
                else if (hasAlbum)
                {
                    desc += album;
                    if (hasTag)
                    {
                        desc += ", " + tag;
                    }
                }
                else if (hasTag)
                {
                    desc += tag;
                }
                desc += ")";
            }
            else
            {
                desc = label;
            }
            if (item.hasShareableUri())
            {
                if (desc.length() > 0) desc += " ";
                desc += item.uri;
            }
        }
        else if (item != null && item.uri != null && item.uri.length() > 0)
        {
            desc = item.uri;
        }
        return desc.length() > 0 ? getString(R.string.listening_to, desc) : desc;
    }

    /**
     * Called with the new list. When the service holds the same playlist with other content, the
     * service's current item is found in the new list by item and then by uri, and becomes its
     * current index. Playback state is copied, and the new list is handed to the service. A
     * different playlist returns early without handing anything over.
     */
    private void applyPlaylistSync(Playlist copyStatus)
    {
        if (audioService != null && copyStatus != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                // Called before every isEqualTo comparison, as here.
                Playlist.prepareComparison();
                if (!serviceList.isEqualTo(playlist))
                {
                    if (!serviceList.isSamePlaylist(copyStatus))
                    {
                        return;
                    }
                    int lastCurrentTrackIndex = serviceList.getCurrentIndex();
                    // The service's own index is used only when it still points at the service's
                    // current item; otherwise the item is searched for.
                    if (lastCurrentTrackIndex == -1
                            || !AudioItem.isSameTrack(serviceList.getItem(lastCurrentTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            lastCurrentTrackIndex = copyStatus.indexOfItem(serviceItem);
                            if (lastCurrentTrackIndex == -1)
                            {
                                lastCurrentTrackIndex = copyStatus.indexOfUri(serviceItem.uri);
                            }
                        }
                        else
                        {
                            lastCurrentTrackIndex = -1;
                        }
                    }
                    if (copyStatus.isValidIndex(lastCurrentTrackIndex))
                    {
                        copyStatus.setCurrentIndex(lastCurrentTrackIndex);
                    }
                }
                copyStatus.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(copyStatus);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its list. It scrolls to the saved
     * listIndex and may start a waiting autoplay.
     */
    private void refreshTrackList()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio251106));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // restore the scroll position
        SharedPreferences savedSettings = getPreferences(Context.MODE_PRIVATE);
        if (savedSettings != null)
        {
            int lastVisibleTrack = savedSettings.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(lastVisibleTrack);
            }
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean fromService = playlist.isSamePlaylist(servicePlaylist);
                // && binds tighter than ||, so this reads isStopped || (isPaused && !fromService).
                // Example: a paused service on this same playlist does not play. autoPlayTrack is
                // reset either way.
                if (audioService.isStopped()
                        || audioService.isPaused()
                        && !fromService
                        )
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With nothing waiting, the method returns before the flag reset below, which
                // leaves autoPlayPending false.
                if (!autoPlayPending)
                {
                    return;
                }
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean fromService = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped()
                        || audioService.isPaused()
                        && !fromService
                        )
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Seeds the manager with an empty playlist that has this list's id and modes, and passes the
     * resource array ids and file name. It starts the expand and the refresh animation. The
     * PLAYLIST_EXPANDED or ERROR broadcast stops the animation.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.velvivia.musicalexaamazik.Radio251106.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio251106_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = this.getClass().getName();
        Radio251106_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILES_RES_ID", R.array.Radio251106_track_files);
        intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio251106_track_titles);
        intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio251106_track_descriptions);
        intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio251106_track_types);
        intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // save the playlist right after expanding it
        intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Swaps the refresh item for an indeterminate progress view. Without the item, startRefreshing
     * stays true so onCreateOptionsMenu starts it later and onSaveInstanceState keeps it.
     */
    private void startRefreshAnimation()
    {
        boolean pending;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            pending = false;
        }
        else
        {
            // the animation starts once the menu item exists
            pending = true;
        }
        startRefreshing = pending;
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startRefreshing = false;
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver start an expand.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // the saved playlist is used unless it is older than maxAgeMillis
        Intent intent = new Intent(
                "com.velvivia.musicalexaamazik.Radio251106.PlaylistManager.action.LOAD",
                null, this, Radio251106_PlaylistManager.class);

        intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.velvivia.musicalexaamazik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * startRefreshing and needRefreshAction survive recreation in the instance state.
     * refreshMenuItem is null whenever the refresh item was removed.
     */
    private boolean startRefreshing;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // The mode setShuffleMode saved, else the list's, the service's or sequential.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        // A stored name that matches no ShuffleMode constant makes valueOf throw.
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null)
        {
            if (playlist != null) return playlist.shuffleMode;
            if (audioService != null) return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // When the user comes back from the write-settings screen with the permission granted, the
        // stored request resumes, which may then ask for storage permission. Without it, the
        // request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // the user returned from the Settings app; check whether the permission was granted
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingRingtoneTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest,
                            pendingRingtoneTrackIndex);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingRingtoneTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the mode on the service and the list and stores it as REPEAT_MODE. A toast is shown
     * only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor state = prefs.edit();
            if (state != null)
            {
                state.putString("REPEAT_MODE", newMode.name());
                state.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Changes the shuffle mode on this list and on the service's list object directly, then stores
     * it as PLAYLIST_MODE, which getPlaylistMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage)
    {
        if (playlist != null) playlist.shuffleMode = newMode;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor state = prefs.edit();
            if (state != null)
            {
                state.putString("PLAYLIST_MODE", newMode.name());
                state.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Messages that are null or empty are ignored. The single toast is made once with empty text
     * and then re-texted each time.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean canWriteSettings()
    {
        // Before API 23 there is no separate write-settings grant, so this is always true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the request, then asks through a rationale dialog. Yes opens the system screen for
     * this package with code 50; No or cancel clears the stored request.
     */
    private void requestWriteSettingsPermission(int kind, int trackIndex)
    {
        pendingPermissionRequest = kind;
        pendingRingtoneTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE: // Yes
                            {
                                // launch the Settings app
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.velvivia.musicalexaamazik"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE: // No
                            default:
                            {
                                pendingPermissionRequest = -1;
                                pendingRingtoneTrackIndex = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneTrackIndex = -1;
                    }
                });
    }

    /**
     * The request is stored before any dialog is shown, so onRequestPermissionsResult and
     * onActivityResult can resume it. kind is one of the REQUEST_WRITE_STORAGE_* codes and doubles
     * as the permission request code. trackIndex is the playlist index.
     */
    private void setRingtoneWithPermission(int kind, int trackIndex)
    {
        pendingPermissionRequest = kind;
        pendingRingtoneTrackIndex = trackIndex;
        // Without storage permission, either a rationale is shown first or the system prompt opens
        // at once, using kind as the request code. Both paths leave the pending fields set for
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // display a Yes No dialog
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE: // Yes
                                        // pendingPermissionRequest still equals kind here unless
                                        // another request replaced it while the dialog was open.
                                        ActivityCompat.requestPermissions(Radio251106.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE: // No
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingRingtoneTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    kind);
            return;
        }
        // With permission already granted the type is chosen from kind; an unknown kind does
        // nothing. The pending fields are then cleared.
        switch (kind)
        {
            case REQUEST_WRITE_STORAGE_RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_WRITE_STORAGE_NOTIFICATION:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_WRITE_STORAGE_ALARM:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingRingtoneTrackIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by which. A cancel goes to the
     * separate cancel listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean hasTelephony() {
        TelephonyManager cellManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        // No TelephonyManager counts as having telephony; otherwise any phone type except
        // PHONE_TYPE_NONE does.
        return (cellManager == null ? true
                : ((cellManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE)));
    }

    /**
     * trackIndex is a playlist index and ringtoneType is a RingtoneManager type. External storage
     * must be mounted.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        // The checks run in order: storage mounted, playlist present, index valid, not a live
        // stream, then a phone radio for the ringtone type. Each failure shows its own toast. On
        // success SetRingtoneService receives the item, the audio folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.velvivia.musicalexaamazik.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.velvivia.musicalexaamazik.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.audioFolder);
                            intent.putExtra("com.velvivia.musicalexaamazik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the alarm, notification and ringtone types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int nameId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }
  }
