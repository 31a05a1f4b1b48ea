/*
 * Fills the owning activity's track-info fields from an AudioItem alone and opens the info dialog,
 * for either a Radio251107 or a Radio251109 owner. Artist, album, year and shoutcast are always
 * blanked; only the title and description come from the item.
 */
package com.velvivia.musicalexaamazik;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio251107 owner;
    final AudioItem item;

    /**
     * Each constructor sets exactly one of owner and radio251109 and nulls the other; run picks
     * its branch by whether owner is null.
     */
    ShowTrackInfoRunnable(Radio251107 radio, AudioItem item) {
        this.owner = radio;
        this.radio251109 = null;
        this.item = item;
    }

    ShowTrackInfoRunnable(Radio251109 radio251109, AudioItem audioItem) {
        this.owner = null;
        this.radio251109 = radio251109;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Clears the task and pending track before the dialog is shown, and resets the stored
        // scroll position to 0.
        if (this.owner != null) {
            this.owner.removeDialog(Radio251107.DIALOG_TRACK_INFO_PROGRESS_DIALOG);
            this.owner.loadTask = null;
            this.owner.pendingTrack = null;
            this.owner.trackInfoTitle = this.item.title;
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = this.item.description;
            this.owner.trackInfoScrollY = 0;
            this.owner.showingTrackInfo = true;
            this.owner.showDialog(Radio251107.DIALOG_INFO_LIST);
        } else {
            this.radio251109.removeDialog(3);
            this.radio251109.trackInfoTask = null;
            this.radio251109.pendingTrackItem = null;
            // Unlike the result callback, the pending item is cleared here before the fields are
            // filled.
            this.radio251109.trackInfoTitle = item.title;
            this.radio251109.trackInfoArtist = "";
            this.radio251109.trackInfoAlbum = "";
            this.radio251109.trackInfoYear = "";
            this.radio251109.trackInfoShoutcast = "";
            this.radio251109.trackInfoDescription = item.description;
            this.radio251109.trackInfoScrollY = 0;
            this.radio251109.showingTrackInfo = true;
            this.radio251109.showDialog(2);
        }
    }

    final Radio251109 radio251109;
}
