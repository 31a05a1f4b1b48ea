/*
 * Playlist holds the track list and a current index, which moveToNext and moveToPrevious step
 * through a play order. playOrder builds that order either in list order or as a cached shuffle
 * pinned to the current track. PlaylistBuilder gathers settings and tracks, either straight from
 * resource arrays or by fetching and parsing .pls and .m3u files on the calling thread, and
 * build() copies them into a new Playlist positioned on its first track. PlaylistLoader writes a
 * Playlist as one JSON object with openFileOutput and, after readFile, rebuilds a Playlist from
 * it. Both helpers keep a volatile state that can be set to CANCELLED from another thread, and
 * their loops check it between steps.
 */
package com.velvivia.musicalexaamazik;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks a screen plays, with the current position and the shuffle and repeat modes.
 * Screens build it from their resource arrays (PlaylistBuilder); a playlist manager expands the
 * arrays' playlist files into streams and keeps the result in an app-private file
 * (PlaylistLoader).
 */
public class Playlist
{
    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * AUTOMATIC: the playlist files among the entries are resolved into their streams by the
     * manager's EXPAND.
     */
    public enum ExpandMode
    {
        AUTOMATIC
    }

    /**
     * MANUAL: the user asked for the next track. TRACK_COMPLETED: the player finished one.
     */
    public enum AdvanceReason
    {
        MANUAL, TRACK_COMPLETED
    }

    /**
     * Compared by isSamePlaylist; a null id never matches.
     */
    public String id;
    public String name;
    public String activityClassName;
    public String audioFolder;
    public ExpandMode expandMode;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /**
     * Starts as Stopped and is not written to the file, so a loaded playlist is stopped too.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String title;
    public String description;
    public String category;
    public String author;
    public String language;
    public String copyright;
    public String imageUrl;
    public String sourceUrl;
    /** When the entries were last expanded (epoch ms), 0 if never. */
    public long lastUpdated;
    public List<AudioItem> tracks = new ArrayList<AudioItem>();
    /**
     * Kept at -1 or at a valid index by setCurrentIndex and the move methods.
     */
    private int currentIndex = -1;
    // The shuffled play order of the track indexes, made when first needed.
    private List<Integer> shuffleOrder;

    Playlist()
    {
    }

    public int size()
    {
        return tracks.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < tracks.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getItemUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * -1 when there is no current track.
     */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        // Any other value, for example 5 in a list of 3, is ignored and the current index stays as
        // it was.
        if (index == -1 || isValidIndex(index))
        {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index)
    {
        // -1 never counts, so asking about -1 when there is no current track gives false.
        return index != -1 && index == currentIndex;
    }

    public int indexOfItem(AudioItem item)
    {
        for (int i = 0; i < tracks.size(); i++)
        {
            // Matches by AudioItem.isSameTrack and returns the first match.
            if (tracks.get(i).isSameTrack(item))
            {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < tracks.size(); i++)
        {
            // Entries without a uri are skipped, and a null argument matches nothing.
            if (tracks.get(i).uri != null && tracks.get(i).uri.equals(uri))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same list, possibly another copy of it: the ids are equal.
     */
    public boolean isSamePlaylist(Playlist other)
    {
        // Two lists without ids are never the same, even when they are the same instance.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * This very instance, as held by the service and by a screen.
     */
    public boolean isEqualTo(Object other)
    {
        return this == other;
    }

    /**
     * Called by the screens before they compare their list with the service's; there is nothing
     * to prepare.
     */
    public static void prepareComparison()
    {
    }

    /**
     * Moves to the next track in play order. ONE_TRACK repeats the current track when it has
     * completed; at the end of the list ALL_TRACKS and a MANUAL move start again from the top,
     * a completed track with repeat OFF does not.
     *
     * @return false when there is no track to play next
     */
    public boolean moveToNext(AdvanceReason reason)
    {
        // An empty list has no next track, whatever the modes.
        if (tracks.isEmpty())
        {
            return false;
        }
        // Only automatic advances repeat the track; a MANUAL next still moves on under ONE_TRACK.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
        {
            return true;
        }
        List<Integer> order = playOrder();
        // With no current track, indexOf gives -1 and so position 0, which is the first track in
        // play order.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size())
        {
            // Example: order [0,1,2] with current track 2 gives position 3. A completed track
            // stops here unless the mode is ALL_TRACKS, and the current index stays on 2.
            if (reason != AdvanceReason.MANUAL && repeatMode != RepeatMode.ALL_TRACKS)
            {
                return false;
            }
            // A new cycle, which does not begin with the track that just ended
            int ended = currentIndex;
            // Clearing the index and the cached order makes playOrder build a fresh order that is
            // not pinned to the old track. In SEQUENTIAL mode that is simply list order again.
            currentIndex = -1;
            shuffleOrder = null;
            order = playOrder();
            // Under SHUFFLE, order is the cached shuffleOrder itself, so the swap changes the
            // stored order: for example, [2,0,1] after track 2 has ended becomes [1,0,2]. The
            // Integer is unboxed for the comparison.
            if (order.size() > 1 && order.get(0) == ended)
            {
                Collections.swap(order, 0, order.size() - 1);
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, from the first to the last.
     *
     * @return false when the list is empty
     */
    public boolean moveToPrevious()
    {
        if (tracks.isEmpty())
        {
            return false;
        }
        List<Integer> order = playOrder();
        // Example: order [0,1,2] with current track 1 gives position 0, which is track 0; with
        // current track 0 it gives -1, which wraps to the last track, 2.
        int position = order.indexOf(currentIndex) - 1;
        // With no current track the position would be -2 and would wrap to the last track; this
        // picks the first track instead.
        if (currentIndex == -1)
        {
            position = 0;
        }
        else if (position < 0)
        {
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * The track indexes in the order they play: in list order, or for SHUFFLE a random order
     * that starts at the current track and is kept while the mode and the size stay.
     */
    private List<Integer> playOrder()
    {
        // The cached order is reused only while SHUFFLE is on and the track count is unchanged, so
        // a list replaced by one of the same size keeps the old order.
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == tracks.size())
        {
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < tracks.size(); i++)
        {
            order.add(i);
        }
        // Leaving SHUFFLE drops the cached order, so turning it back on shuffles anew.
        if (shuffleMode != ShuffleMode.SHUFFLE)
        {
            shuffleOrder = null;
            return order;
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex))
        {
            // Integer.valueOf makes remove() take a value, not a position. With order [3,0,1,2]
            // and current track 1 this removes the 1, giving [1,3,0,2] after the insert; remove(1)
            // by position would have removed the 0.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
        return order;
    }

    /**
     * True when an entry is a playlist file that has to be fetched and expanded before its
     * tracks are known. Reads the resources only.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId)
    {
        // parseType throws IllegalArgumentException for a type string that names no TrackType, so
        // a bad array fails here.
        for (String type : context.getResources().getStringArray(typesResId))
        {
            if (parseType(type) == AudioItem.TrackType.PLAYLIST)
            {
                return true;
            }
        }
        return false;
    }

    static AudioItem.TrackType parseType(String token)
    {
        // Trimming and upper-casing let " playlist " read as PLAYLIST; an unknown word throws
        // IllegalArgumentException.
        return AudioItem.TrackType.valueOf(token.trim().toUpperCase(Locale.US));
    }

    /**
     * Makes a Playlist from the four parallel track arrays of a screen (files, titles,
     * descriptions, types). build() returns null once cancel() was called, or when tracks were
     * given and none came out.
     */
    public static class PlaylistBuilder
    {
        private enum BuildState
        {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        public String id;
        public String name;
        public String activityClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title;
        public String description;
        public String category;
        public String author;
        public String language;
        public String copyright;
        public String imageUrl;
        public String sourceUrl;
        public long lastUpdated;
        public List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Volatile so that a cancel() from another thread is seen by the loops in addTracks and
         * addStreams, which check it between entries and between lines.
         */
        private volatile BuildState state = BuildState.PENDING;
        /**
         * Set once any track arrays were given. This lets build() tell a builder with no arrays,
         * which gives an empty playlist, from arrays that yielded nothing, which give null.
         */
        private boolean tracksGiven;
        /**
         * Set only by addTracks, and it makes build() stamp lastUpdated with the current time.
         */
        private boolean expanded;

        /**
         * Nothing is read from the context; id and name stay null until they are set.
         */
        public PlaylistBuilder(Context context)
        {
        }

        public PlaylistBuilder(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one item per entry of the arrays, as they are: nothing is fetched.
         */
        public PlaylistBuilder loadFromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId)
        {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            tracksGiven = true;
            // The arrays are read in parallel by index. Titles, descriptions and types must each
            // be at least as long as files, or an ArrayIndexOutOfBoundsException is thrown.
            for (int i = 0; i < files.length; i++)
            {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], parseType(types[i])));
            }
            return this;
        }

        /**
         * Adds one item per entry, and for a `playlist` entry the streams its .pls or .m3u file
         * names, fetched over HTTP. An entry that cannot be fetched is skipped.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            tracksGiven = true;
            // Playlist entries are fetched over the network on the calling thread, which Android
            // refuses on the main thread.
            expanded = true;
            // Only PENDING moves to RUNNING, so a cancel made before this call stays in force.
            if (state == BuildState.PENDING)
            {
                state = BuildState.RUNNING;
            }
            // A cancel stops the loop between entries, and build() then returns null, so the
            // tracks added so far are not used.
            for (int i = 0; i < files.length && !isCancelled(); i++)
            {
                AudioItem.TrackType type = parseType(types[i]);
                if (type != AudioItem.TrackType.PLAYLIST)
                {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    continue;
                }
                try
                {
                    addStreams(files[i], titles[i], descriptions[i]);
                }
                catch (IOException e)
                {
                    // Only the failing entry is lost: its error is printed and the loop goes on
                    // with the next entry.
                    e.printStackTrace();
                }
            }
            return this;
        }

        /**
         * Reads a .pls (FileN=, TitleN=) or .m3u (uri lines, titles from #EXTINF) file.
         */
        private void addStreams(String playlistUri, String title, String description) throws IOException
        {
            URL base = new URL(playlistUri);
            // An HTTP error status makes getInputStream throw IOException, so addTracks skips that
            // entry.
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            List<String> uris = new ArrayList<String>();
            List<String> titles = new ArrayList<String>();
            try
            {
                // The file is decoded as UTF-8, whatever charset the server declares.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String extinfTitle = null;
                String line;
                // A cancel stops the reading, and the loop below then adds nothing either.
                while ((line = reader.readLine()) != null && !isCancelled())
                {
                    line = line.trim();
                    String lower = line.toLowerCase(Locale.US);
                    if (lower.matches("file[0-9]+=.*"))
                    {
                        putAt(uris, line.substring(4, line.indexOf('=')), line.substring(line.indexOf('=') + 1).trim());
                    }
                    else if (lower.matches("title[0-9]+=.*"))
                    {
                        // Works like FileN, with the number following the five letters of "Title".
                        putAt(titles, line.substring(5, line.indexOf('=')), line.substring(line.indexOf('=') + 1).trim());
                    }
                    else if (lower.startsWith("#extinf:"))
                    {
                        // For "#EXTINF:-1,Morning Show" the title is "Morning Show", and it waits
                        // for the next uri line. A line without a comma clears it.
                        extinfTitle = line.indexOf(',') != -1 ? line.substring(line.indexOf(',') + 1).trim() : null;
                    }
                    else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("[") && !line.matches("[A-Za-z]+[0-9]*=.*"))
                    {
                        uris.add(line);
                        // The title is appended even when null, so titles stays index-aligned with
                        // uris.
                        titles.add(extinfTitle);
                        extinfTitle = null;
                    }
                }
            }
            finally
            {
                connection.disconnect();
            }
            // Holes left by FileN numbering, such as File1 and File3 with no File2, are null and
            // are skipped.
            for (int i = 0; i < uris.size() && !isCancelled(); i++)
            {
                if (uris.get(i) == null)
                {
                    continue;
                }
                // A missing or empty stream title falls back to the entry's own title from the
                // arrays.
                String streamTitle = i < titles.size() && titles.get(i) != null && !titles.get(i).isEmpty() ? titles.get(i) : title;
                tracks.add(new AudioItem(new URL(base, uris.get(i)).toString(), streamTitle, description,
                        AudioItem.TrackType.STREAM));
            }
        }

        // Sets list[n - 1] for the "N" of FileN= and TitleN=, growing the list as needed.
        private static void putAt(List<String> list, String number, String value)
        {
            int index;
            try
            {
                // FileN counts from 1, so N becomes index N - 1; a non-numeric N leaves the line
                // unused.
                index = Integer.parseInt(number.trim()) - 1;
            }
            catch (NumberFormatException e)
            {
                return;
            }
            // Pads with nulls up to the index: putting index 2 into an empty list gives [null,
            // null, value].
            while (list.size() <= index)
            {
                list.add(null);
            }
            // File0 gives index -1, which the loop above leaves alone and this test skips.
            if (index >= 0)
            {
                list.set(index, value);
            }
        }

        public Playlist build()
        {
            // The result is null when the builder is cancelled, or when arrays were given but
            // every entry failed. A builder given no arrays still builds an empty playlist.
            if (isCancelled() || (tracksGiven && tracks.isEmpty()))
            {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.activityClassName = activityClassName;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.title = title;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.language = language;
            playlist.copyright = copyright;
            playlist.imageUrl = imageUrl;
            playlist.sourceUrl = sourceUrl;
            // Tracks from addTracks were just expanded, so the time is now; otherwise the value
            // set on the builder is kept.
            playlist.lastUpdated = expanded ? System.currentTimeMillis() : lastUpdated;
            // The list is copied, so later changes to the builder's tracks do not reach the
            // playlist. The AudioItem objects themselves are shared.
            playlist.tracks = new ArrayList<AudioItem>(tracks);
            // A new playlist starts on its first track, or at -1 when it is empty.
            playlist.currentIndex = tracks.isEmpty() ? -1 : 0;
            // The state becomes FINISHED only after a successful build; a null result leaves it as
            // it was.
            state = BuildState.FINISHED;
            return playlist;
        }

        public void cancel()
        {
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == BuildState.CANCELLED;
        }

        public boolean isPending()
        {
            return state == BuildState.PENDING;
        }

        public boolean isRunning()
        {
            return state == BuildState.RUNNING;
        }
    }

    /**
     * Writes a playlist to an app-private JSON file and reads it back. The file's "timestamp" is
     * when its tracks were expanded, so saving a loaded list again does not make it fresh.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState
        {
            PENDING, READING, WRITING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Public and volatile: another thread may set CANCELLED, which readFile checks between
         * chunks.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file read was saved (epoch ms). */
        public long saveTimeMillis;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its save time. An empty file leaves the loader FAILED.
         */
        public void readFile(Context context, String filename) throws IOException
        {
            state = LoaderState.READING;
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            try
            {
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1)
                {
                    // A cancel stops reading between chunks of 4096 chars. Returning here still
                    // closes the reader through finally and keeps the CANCELLED state.
                    if (state == LoaderState.CANCELLED)
                    {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
            }
            finally
            {
                reader.close();
            }
            // An empty or whitespace-only file sets FAILED without throwing, and json is left
            // unset.
            if (text.toString().trim().isEmpty())
            {
                state = LoaderState.FAILED;
                return;
            }
            try
            {
                json = new JSONObject(text.toString());
                // A missing or non-numeric timestamp throws JSONException, which is rethrown as
                // IOException.
                saveTimeMillis = json.getLong("timestamp");
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }
        }

        /**
         * The playlist of the file read, stopped.
         */
        public Playlist buildPlaylist(Context context) throws IOException
        {
            // Uses the json kept by readFile, which must have been called first.
            try
            {
                Playlist playlist = new Playlist();
                playlist.id = string(json, "id");
                playlist.name = string(json, "name");
                playlist.activityClassName = string(json, "activityClassName");
                playlist.audioFolder = string(json, "audioFolder");
                // Enum names must match exactly. An unknown name throws IllegalArgumentException,
                // which is caught below and rethrown as IOException, as a missing key is.
                playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.title = string(json, "title");
                playlist.description = string(json, "description");
                playlist.category = string(json, "category");
                playlist.author = string(json, "author");
                playlist.language = string(json, "language");
                playlist.copyright = string(json, "copyright");
                playlist.imageUrl = string(json, "imageUrl");
                playlist.sourceUrl = string(json, "sourceUrl");
                // Unlike the string fields, lastUpdated, the three modes and each track's type are
                // required keys.
                playlist.lastUpdated = json.getLong("lastUpdated");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++)
                {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                            string(track, "description"), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.album = string(track, "album");
                    item.artist = string(track, "artist");
                    item.year = string(track, "year");
                    playlist.tracks.add(item);
                }
                // The current index and shuffle order are not stored, so a loaded list starts at
                // its first track in a fresh order.
                playlist.currentIndex = playlist.tracks.isEmpty() ? -1 : 0;
                state = LoaderState.FINISHED;
                return playlist;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                throw new IOException(e);
            }
        }

        public void writeFile(Context context, String filename) throws IOException
        {
            state = LoaderState.WRITING;
            // The whole JSON text is built before the file is opened, so a JSONException leaves an
            // existing file untouched.
            String text;
            try
            {
                JSONObject json = new JSONObject();
                // Keeps the expand time: a list loaded with lastUpdated 5000 and saved again still
                // carries 5000. Only a never-expanded list, with lastUpdated 0, is stamped with
                // the current time.
                json.put("timestamp", playlist.lastUpdated > 0 ? playlist.lastUpdated : System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("activityClassName", playlist.activityClassName);
                json.put("audioFolder", playlist.audioFolder);
                json.put("expandMode", playlist.expandMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("category", playlist.category);
                json.put("author", playlist.author);
                json.put("language", playlist.language);
                json.put("copyright", playlist.copyright);
                json.put("imageUrl", playlist.imageUrl);
                json.put("sourceUrl", playlist.sourceUrl);
                json.put("lastUpdated", playlist.lastUpdated);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks)
                {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("type", item.type.name());
                    track.put("album", item.album);
                    track.put("artist", item.artist);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                text = json.toString();
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier content of the file.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try
            {
                out.write(text.getBytes("UTF-8"));
            }
            finally
            {
                out.close();
            }
            state = LoaderState.FINISHED;
        }

        // A value put as null is left out of the file, and reads back as null.
        private static String string(JSONObject json, String key)
        {
            return json.has(key) ? json.optString(key) : null;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            // Both the read phase and the write phase count as running.
            return state == LoaderState.READING || state == LoaderState.WRITING;
        }

        public boolean isFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }
    }
}
