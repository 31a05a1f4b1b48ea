package com.velvivia.musicalexaamazik;

/**
 * Fills the track-info fields for one item from a lookup result and then shows dialog 2.
 */
final class Radio251108$16 implements MetadataTask.TagListener {
     final Radio251108 this$0;
     final AudioItem val$item;

     Radio251108$16(Radio251108 radio, AudioItem item) {
          this$0 = radio;
          val$item = item;
     }

     @Override
     public final void onTagsLoaded(AudioItem resultData) {
          // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
          this$0.removeDialog(3);
          this$0.trackInfoTask = null;
          this$0.trackInfoTitle = val$item.title;
          if (resultData != null) {
               this$0.trackInfoArtist = resultData.artist;
               this$0.trackInfoAlbum = resultData.album;
               this$0.trackInfoYear = resultData.year;
          } else {
               // A null result leaves these as empty strings, never null.
               this$0.trackInfoArtist = "";
               this$0.trackInfoAlbum = "";
               this$0.trackInfoYear = "";
          }
          this$0.trackInfoShoutcast = "";
          this$0.trackInfoDescription = val$item.description;
          this$0.trackInfoScrollY = 0;
          // Set before showDialog(2) is called.
          this$0.showingTrackInfo = true;
          this$0.pendingTrackInfoItem = null;
          this$0.showDialog(2);
     }
}
