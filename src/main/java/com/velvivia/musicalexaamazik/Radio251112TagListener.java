/*
 * Handles a tag result for one item. Artist, album and year come from the result, or are empty
 * strings when it is null. Title and description come from the item.
 */
package com.velvivia.musicalexaamazik;

/**
 * Replaces dialog 3 with dialog 2 after filling the track info fields from the lookup result.
 */
final class Radio251112TagListener implements MetadataTask.TagListener {
    final Radio251112 radio;
    final AudioItem item;

    Radio251112TagListener(Radio251112 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTagsLoaded(AudioItem resultData) {
        this.radio.removeDialog(3);
        // The completed load is dropped before any field changes.
        this.radio.loadTask = null;
        this.radio.trackInfoTitle = this.item.title;
        if (resultData != null) {
            this.radio.trackInfoArtist = resultData.artist;
            this.radio.trackInfoAlbum = resultData.album;
            this.radio.trackInfoYear = resultData.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        // Cleared only after every field is set, just before dialog 2 opens.
        this.radio.pendingItem = null;
        this.radio.showDialog(2);
    }
}
