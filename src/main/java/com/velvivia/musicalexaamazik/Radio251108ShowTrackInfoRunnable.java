/*
 * Closes the track-info progress dialog and opens the track-info dialog built from the item alone,
 * with no lookup result. It first clears the activity's running task and pending item, then fills
 * title and description from the item and blanks the other text fields. showDialog and
 * removeDialog are Activity calls for the main thread, so this runs there.
 */
package com.velvivia.musicalexaamazik;

/**
 * Same fields as the null-result case of Radio251108TagListener, but the pending item is cleared before they are set.
 */
final class Radio251108ShowTrackInfoRunnable implements Runnable {
     final Radio251108 radio;
     final AudioItem item;

     Radio251108ShowTrackInfoRunnable(Radio251108 radio, AudioItem item) {
          this.radio = radio;
          this.item = item;
     }

     @Override
     public final void run() {
          radio.removeDialog(Radio251108.DIALOG_GET_TRACK_INFO);
          radio.trackInfoTask = null;
          radio.pendingTrackInfoItem = null;
          radio.trackInfoTitle = item.title;
          // Artist, album and year are always empty on this path.
          radio.trackInfoArtist = "";
          radio.trackInfoAlbum = "";
          radio.trackInfoYear = "";
          radio.trackInfoShoutcast = "";
          radio.trackInfoDescription = item.description;
          // Resets the scroll so the dialog opens at the top rather than where the previous
          // track's text was left.
          radio.trackInfoScrollY = 0;
          // Set before showDialog, so the activity's dialog code sees the flag already true when
          // it builds or restores dialog 2.
          radio.showingTrackInfo = true;
          radio.showDialog(Radio251108.DIALOG_TRACK_INFO);
     }
}
