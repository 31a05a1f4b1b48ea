/*
 * Runs playback in one MediaPlayer as a started and bound service. Start intents carry PLAY,
 * PAUSE, STOP, NEXT and PREVIOUS. A PLAY naming a playlist not held here has that playlist's
 * manager load it through a PendingIntent, and the manager's onPlaylistLoaded call then starts the
 * track. State, track and title changes and errors go out as local broadcasts. A foreground
 * notification shows from the start of preparation until stop, and the static callbacks post their
 * work to the main looper.
 */
package com.velvivia.musicalexaamazik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState
    {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.velvivia.musicalexaamazik.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.velvivia.musicalexaamazik.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.velvivia.musicalexaamazik.audio.action.STOP";
    private static final String ACTION_NEXT = "com.velvivia.musicalexaamazik.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.velvivia.musicalexaamazik.audio.action.PREVIOUS";
    private static final String EXTRA = "com.velvivia.musicalexaamazik.extra.";
    private static final String BROADCAST = "com.velvivia.musicalexaamazik.broadcast.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    // The running instance, for the hooks the playlist managers call from their worker threads.
    private static volatile AudioService instance;

    // Sent back in every STATE_CHANGED broadcast; the screens set it to 3.
    public int playerType;

    /**
     * One player for the service's life: each track resets it rather than making a new one, and
     * onDestroy releases it.
     */
    private final MediaPlayer player = new MediaPlayer();
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the player's phase; the player itself is not queried, so every change must go
     * through setState.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    // Kept apart from playlist.getCurrentItem(), since a screen may swap the list while it plays.
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * False for assets and true for anything played from its uri, so a remote file counts as
     * streaming just as a live stream does.
     */
    private boolean streaming;
    private boolean autoResume;
    // Set when the manager has expanded the list this service holds: a PLAY naming it reloads it.
    private boolean playlistSuperseded;
    // A PLAY that named another playlist waits here until its manager has loaded it.
    private String pendingPlaylistId;
    private int pendingIndex;
    private BroadcastReceiver loadReceiver;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Tied to the main looper so the worker-thread callbacks below run there.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Channels exist from API level O on; creating one with an id that already exists does not
        // add a second channel, so doing this on each create is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        // Published last, so a callback never sees an instance whose handler is not set yet.
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        // Cleared first so callbacks arriving during shutdown do nothing; the load receiver is
        // removed before the player is released.
        instance = null;
        endPendingLoad();
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A restart with a null intent, or an intent with no action, does nothing;
        // START_NOT_STICKY keeps the system from recreating the service just to deliver no
        // command.
        if (intent == null || intent.getAction() == null)
        {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action))
        {
            // Without TRACK_INDEX the current track is played, or index 0 when no list is held.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // Example: holding list "a", a PLAY naming "b" loads "b". One naming "a" plays at
            // once, unless the manager has marked "a" as expanded, in which case "a" is reloaded.
            // A PLAY with no PLAYLIST_ID always plays from the held list.
            if (playlistId != null && (playlist == null || playlistSuperseded || !playlistId.equals(playlist.id)))
            {
                loadPlaylist(intent, playlistId, index);
            }
            else
            {
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action))
        {
            // Only a playing track is paused; a PAUSE during Preparing is dropped, and playback
            // starts when preparation ends.
            if (state == PlaybackState.Playing)
            {
                player.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if (ACTION_STOP.equals(action))
        {
            stop();
        }
        else if (ACTION_NEXT.equals(action))
        {
            if (playlist != null)
            {
                // The result of moveToNext is ignored here, so the track at whatever index it
                // leaves is played, unlike on completion.
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex());
            }
        }
        else if (ACTION_PREVIOUS.equals(action))
        {
            if (playlist != null)
            {
                playlist.moveToPrevious();
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    private void play(int index)
    {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // With no playlist, or no item for the index, nothing changes.
        if (item == null)
        {
            return;
        }
        // Compares identity, not isSameTrack: a reloaded list yields new objects, so its track
        // starts over from the beginning.
        if (state == PlaybackState.Paused && item == currentItem)
        {
            // a pause keeps the position, so this resumes where it stopped
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // reset returns the player to its idle state, which setDataSource requires, and drops any
        // earlier track.
        player.reset();
        playlist.setCurrentIndex(index);
        currentItem = item;
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        setNowPlayingText(item.title);
        setState(PlaybackState.Preparing);
        // Goes foreground before preparation, so the service keeps running while a remote track
        // buffers.
        startForeground(NOTIFICATION_ID, buildNotification());
        try
        {
            if (item.isAsset())
            {
                String folder = playlist.audioFolder;
                // Example: with audioFolder "music" and uri "a.mp3" the asset opened is
                // "music/a.mp3"; with no folder it is just "a.mp3".
                String path = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player needs the descriptor only during setDataSource, so it is closed right
                // away.
                fd.close();
                streaming = false;
            }
            else
            {
                player.setDataSource(item.uri);
                streaming = true;
            }
            // Preparation ends in onPrepared, or in onError on failure.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // Missing assets, unreadable uris and player state errors all end here, reported with
            // the item's title.
            fail(item);
        }
    }

    private void stop()
    {
        player.reset();
        streaming = false;
        setState(PlaybackState.Stopped);
        setNowPlayingText("");
        stopForeground(true);
        // A bound screen keeps the service alive until it unbinds.
        stopSelf();
    }

    // Stopped first, then the message, since Stopped clears the screen's title.
    private void fail(AudioItem item)
    {
        stop();
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track,
                item != null && item.title != null ? item.title : ""));
        broadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // Runs on completion of prepareAsync; a track resumed from pause does not pass through
        // here.
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // The playlist applies repeat and shuffle; it returns false at the end of a list that
        // does not repeat.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.TRACK_COMPLETED))
        {
            play(playlist.getCurrentIndex());
        }
        else
        {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        // Returning true marks the error as handled, which keeps the player from also calling
        // onCompletion and advancing past the failure.
        fail(currentItem);
        return true;
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null)
        {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        // Receivers must list CATEGORY_DEFAULT in their filters, since a broadcast matches only
        // filters that hold every category it carries.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    // Tapping the notification reopens the screen that owns the playlist.
    private Notification buildNotification()
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(nowPlayingText)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setShowWhen(false);
        // Only called from play after its item check, so a playlist is held here. Without an
        // activity class name, tapping the notification opens nothing.
        if (playlist.activityClassName != null)
        {
            // FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent made with
            // request code 0, so the latest class and extra win.
            Intent intent = new Intent().setClassName(this, playlist.activityClassName);
            intent.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    // Has the playlist's manager load it again; onPlaylistLoaded then plays the track.
    private void loadPlaylist(Intent intent, String playlistId, int index)
    {
        // Any earlier pending load is dropped first, so only the latest PLAY gets its playlist
        // played.
        endPendingLoad();
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        // The failure receiver is set up only when the manager's broadcast prefix is given;
        // without it, only a failed send below ends the request early.
        if (prefix != null)
        {
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loadReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // Either failure broadcast from the manager ends the request and reports an
                    // error with no track title.
                    endPendingLoad();
                    fail(null);
                }
            };
            broadcastManager.registerReceiver(loadReceiver, filter);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        try
        {
            // A missing PLAYLIST_LOAD_INTENT makes this throw NullPointerException, which the
            // RuntimeException branch turns into the same failure as a cancelled intent.
            loadIntent.send();
        }
        catch (PendingIntent.CanceledException | RuntimeException e)
        {
            endPendingLoad();
            fail(null);
        }
    }

    private void endPendingLoad()
    {
        pendingPlaylistId = null;
        if (loadReceiver != null)
        {
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
    }

    /**
     * Called by a playlist manager on its worker thread when it has loaded a playlist.
     */
    public static void onPlaylistLoaded(final Playlist loaded)
    {
        // Read once, as onDestroy may clear the volatile field at any time.
        final AudioService service = instance;
        if (service == null || loaded == null)
        {
            return;
        }
        service.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Only the playlist the latest PLAY asked for is accepted; one arriving after
                // another request, or after a failure, is ignored.
                if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId))
                {
                    // The index is taken before the request is ended; the list is then installed,
                    // which clears playlistSuperseded, and the track is played.
                    int index = service.pendingIndex;
                    service.endPendingLoad();
                    service.setPlaylist(loaded);
                    service.play(index);
                }
            }
        });
    }

    /**
     * Called by a playlist manager on its worker thread with the playlist as it was before its
     * manager expanded it.
     */
    public static void onPlaylistExpanded(final Playlist beforeExpansion)
    {
        final AudioService service = instance;
        if (service == null || beforeExpansion == null)
        {
            return;
        }
        service.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Only marks the held list, and only when it is the one that was expanded;
                // playback goes on, and the next PLAY naming it reloads it.
                if (beforeExpansion.isSamePlaylist(service.playlist))
                {
                    service.playlistSuperseded = true;
                }
            }
        });
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    // Only hands the list over: playback is neither started nor stopped.
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        playlistSuperseded = false;
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    // Whether playback may resume by itself after an interruption; the screens clear it on each
    // command of their own.
    public void setAutoResume(boolean autoResume)
    {
        this.autoResume = autoResume;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    public boolean isTrackLoaded()
    {
        // True while Preparing as well as while Playing or Paused.
        return currentItem != null && state != PlaybackState.Stopped;
    }

    // The position in ms, or -1 when nothing is playing or paused.
    public int getSeekPosition()
    {
        // MediaPlayer gives a meaningful position only once prepared, so Preparing and Stopped
        // give -1.
        return state == PlaybackState.Playing || state == PlaybackState.Paused
                ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming()
    {
        return streaming;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        // With no list held the mode is dropped, not kept for the next list.
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
    }

    public void restartCurrentTrack()
    {
        // seekTo is only valid on a prepared player, so in other states nothing happens and no
        // broadcast goes out.
        if (state == PlaybackState.Playing || state == PlaybackState.Paused)
        {
            player.seekTo(0);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", 0);
            broadcast(intent);
        }
    }
}
