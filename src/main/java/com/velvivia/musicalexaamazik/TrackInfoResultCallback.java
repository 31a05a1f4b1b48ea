/*
 * When tags arrive, removes dialog 3 and clears the radio's pending task. It then fills the
 * radio's track-info fields from the item and the result, resets scrolling, marks the track info
 * as showing and shows dialog 2.
 */
package com.velvivia.musicalexaamazik;

final class TrackInfoResultCallback implements MetadataTask.TagListener {
    final AudioItem item;

    TrackInfoResultCallback(Radio251109 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    // MetadataTask.TagListener
    @Override
    public final void onTagsLoaded(AudioItem resultData) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, while the title and
        // description still come from the item.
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
        this.radio.trackInfoDescription = item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.pendingTrackItem = null;
        this.radio.showDialog(2);
    }

    final Radio251109 radio;
}
