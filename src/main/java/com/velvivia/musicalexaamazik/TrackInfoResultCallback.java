package com.velvivia.musicalexaamazik;

/**
 * Fills the track-info fields for one item from a lookup result, then shows the track-info dialog.
 */
final class TrackInfoResultCallback implements MetadataTask.TagListener {
    final AudioItem item;

    TrackInfoResultCallback(Radio251109 radio251109, AudioItem item) {
        this.this$0 = radio251109;
        this.item = item;
    }

    // MetadataTask.TagListener
    @Override
    public final void onTagsLoaded(AudioItem resultData) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so values from an earlier track are not
        // shown.
        if (resultData != null) {
            this.this$0.trackInfoArtist = resultData.artist;
            this.this$0.trackInfoAlbum = resultData.album;
            this.this$0.trackInfoYear = resultData.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackItem = null;
        this.this$0.showDialog(2);
    }

    final Radio251109 this$0;
}
