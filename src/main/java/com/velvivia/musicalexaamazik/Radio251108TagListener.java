/*
 * Receives the tag-lookup result for one item and turns it into the activity's track-info state.
 * The item supplies title and description, and the result supplies artist, album and year when
 * there is one. The shoutcast field and scroll position are always reset. The listener clears the
 * finished task and the pending item so that neither is left pointing at this lookup once dialog 2
 * is open.
 */
package com.velvivia.musicalexaamazik;

/**
 * Fills the track-info fields for one item from a lookup result and then shows dialog 2.
 */
final class Radio251108TagListener implements MetadataTask.TagListener {
     final Radio251108 radio;
     final AudioItem item;

     Radio251108TagListener(Radio251108 radio, AudioItem item) {
          this.radio = radio;
          this.item = item;
     }

     @Override
     public final void onTagsLoaded(AudioItem resultData) {
          // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
          radio.removeDialog(Radio251108.DIALOG_GET_TRACK_INFO);
          // The lookup that called back is finished, so its task reference is dropped.
          radio.trackInfoTask = null;
          radio.trackInfoTitle = item.title;
          if (resultData != null) {
               radio.trackInfoArtist = resultData.artist;
               radio.trackInfoAlbum = resultData.album;
               radio.trackInfoYear = resultData.year;
          } else {
               // A null result leaves these as empty strings, never null.
               radio.trackInfoArtist = "";
               radio.trackInfoAlbum = "";
               radio.trackInfoYear = "";
          }
          // Blanked on every path so that a value from an earlier track cannot show.
          radio.trackInfoShoutcast = "";
          radio.trackInfoDescription = item.description;
          // Resets the scroll so the new text starts at the top.
          radio.trackInfoScrollY = 0;
          // Set before showDialog(2) is called.
          radio.showingTrackInfo = true;
          // Cleared only after every field is filled and just before the dialog opens.
          radio.pendingTrackInfoItem = null;
          radio.showDialog(Radio251108.DIALOG_TRACK_INFO);
     }
}
