/*
 * Receives tag-loading results for a Radio251107 or a Radio251113 and turns them into the owner's
 * track-info dialog. Each constructor sets one owner and nulls the other, and onTagsLoaded
 * branches on which one is set.
 */
package com.velvivia.musicalexaamazik;

final class TrackInfoLoadCallback implements MetadataTask.TagListener {
    final Radio251107 owner;
    final Radio251113 radio;
    final AudioItem item;

    TrackInfoLoadCallback(Radio251107 radio, AudioItem item) {
        this.owner = radio;
        this.radio = null;
        this.item = item;
    }

    TrackInfoLoadCallback(Radio251113 radio, AudioItem item) {
        this.owner = null;
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTagsLoaded(AudioItem result) {
        if (this.owner != null) {
            // The task reference and pendingTrack are both cleared before showDialog, so by the
            // time the dialog opens neither still refers to this lookup.
            this.owner.removeDialog(Radio251107.DIALOG_TRACK_INFO_PROGRESS_DIALOG);
            this.owner.loadTask = null;
            this.owner.trackInfoTitle = this.item.title;
            if (result != null) {
                this.owner.trackInfoArtist = result.artist;
                this.owner.trackInfoAlbum = result.album;
                this.owner.trackInfoYear = result.year;
            } else {
                this.owner.trackInfoArtist = "";
                this.owner.trackInfoAlbum = "";
                this.owner.trackInfoYear = "";
            }
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = this.item.description;
            this.owner.trackInfoScrollY = 0;
            this.owner.showingTrackInfo = true;
            this.owner.pendingTrack = null;
            this.owner.showDialog(Radio251107.DIALOG_INFO_LIST);
        } else {
            // Same sequence for Radio251113, using its own dialog constants and its trackInfoTask
            // field.
            radio.removeDialog(Radio251113.DIALOG_PROGRESS);
            radio.trackInfoTask = null;
            radio.trackInfoTitle = item.title;
            // A null result blanks artist, album and year, as TrackInfoFallbackTask does. All
            // fields are set before showDialog.
            if (result != null) {
                radio.trackInfoArtist = result.artist;
                radio.trackInfoAlbum = result.album;
                radio.trackInfoYear = result.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.pendingTrack = null;
            radio.showDialog(Radio251113.DIALOG_TRACK);
        }
    }
}
