package com.velvivia.musicalexaamazik;

/**
 * Same fields as the null-result case of Radio251108$16, but the pending item is cleared before they are set.
 */
final class Radio251108$17 implements Runnable {
     final Radio251108 this$0;
     final AudioItem val$item;

     Radio251108$17(Radio251108 radio, AudioItem item) {
          this$0 = radio;
          val$item = item;
     }

     @Override
     public final void run() {
          this$0.removeDialog(3);
          this$0.trackInfoTask = null;
          this$0.pendingTrackInfoItem = null;
          this$0.trackInfoTitle = val$item.title;
          // Artist, album and year are always empty on this path.
          this$0.trackInfoArtist = "";
          this$0.trackInfoAlbum = "";
          this$0.trackInfoYear = "";
          this$0.trackInfoShoutcast = "";
          this$0.trackInfoDescription = val$item.description;
          this$0.trackInfoScrollY = 0;
          this$0.showingTrackInfo = true;
          this$0.showDialog(2);
     }
}
