package com.velvivia.musicalexaamazik;

/**
 * Callback for a MetadataTask on one AudioItem. Track info is forwarded together with that item;
 * errors only record HTML.
 */
final class Radio251108$15 extends MetadataTask.Listener {
     final Radio251108 this$0;
     final AudioItem val$item;

     Radio251108$15(Radio251108 radio, AudioItem item) {
          this$0 = radio;
          val$item = item;
     }

     @Override
     public final void onMetadataReady(TrackInfo info) {
          this$0.showTrackInfo(val$item, info);
     }
     
     @Override
     public final void onError(String html, int errorCode) {
          switch (errorCode) {
          // Only codes -3 and -1 keep the page in lastBadHtml; any other code is ignored.
          case -3:
          case -1:
               // Save the HTML
               this$0.lastBadHtml = html;
               break;
          default:
               break;
          }
     }
}
