/*
 * Holds one track's source, titles, tags and TrackType, and passes between components as a
 * Parcelable. The type decides whether a track is opened from the assets or from its uri, and
 * whether it may be cached.
 */
package com.velvivia.musicalexaamazik;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, a file bundled in the assets, or a remote audio file.
 */
public class AudioItem implements Parcelable
{
    /**
     * The kind of an entry, parsed from the tokens of the RadioNN_track_types arrays
     * (stream, asset, file, playlist).
     */
    public enum TrackType
    {
        STREAM, ASSET, FILE, PLAYLIST;

        public boolean isLiveStream()
        {
            return this == STREAM;
        }
    }

    /**
     * Shared by every empty() call; its null uri makes isSameTrack false against any item.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * An item with no uri, which matches no track.
     */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    /**
     * A file in the APK assets, under the playlist's audio folder when it has one.
     */
    public boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    /**
     * A remote file that can be downloaded into the cache (a live stream cannot).
     */
    public boolean isDownloadable()
    {
        // Only FILE counts, so streams, assets and playlists are never downloadable.
        return type == TrackType.FILE;
    }

    /**
     * The uri is a web address others can open.
     */
    public boolean hasShareableUri()
    {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isSameTrack(AudioItem other)
    {
        // Needs an equal uri and type, so the same address as a stream and as a file are different
        // tracks. An item with a null uri matches nothing, not even itself.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b)
    {
        // The identity test comes first, so two nulls or the same object are equal, including
        // empty() with itself.
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The fields are written in the order createFromParcel reads them back, so changing one
        // side means changing the other. The type goes by its name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // The type is passed as null and set last, since it comes after the other strings in
            // the parcel.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
