/*
 * Closes progress dialog 3 and opens dialog 2 from the item's title and description alone. The
 * activity's loadTask and pendingItem are cleared first, and the scroll is reset so the dialog
 * opens at the top.
 */
package com.velvivia.musicalexaamazik;

/**
 * Shows dialog 2 with only title and description. The other fields are blanked so values from a
 * previous item do not show.
 */
final class Radio251112ShowTrackInfoRunnable implements Runnable {
    final Radio251112 radio;
    final AudioItem item;

    Radio251112ShowTrackInfoRunnable(Radio251112 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Dropping loadTask and pendingItem marks the request as done before the dialog opens.
        this.radio.loadTask = null;
        this.radio.pendingItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
