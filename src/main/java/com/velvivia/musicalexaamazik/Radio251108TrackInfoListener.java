/*
 * Listens to a MetadataTask for one AudioItem. On success it hands the result, together with the
 * item it was created with, to the activity's showTrackInfo. On failure it records the reported
 * uri on the activity for the two listed error codes and changes nothing else.
 */
package com.velvivia.musicalexaamazik;

/**
 * Callback for a MetadataTask on one AudioItem. Track info is forwarded together with that item;
 * errors only record HTML.
 */
final class Radio251108TrackInfoListener extends MetadataTask.Listener {
     final Radio251108 radio;
     final AudioItem item;

     Radio251108TrackInfoListener(Radio251108 radio, AudioItem item) {
          this.radio = radio;
          this.item = item;
     }

     @Override
     public final void onMetadataReady(TrackInfo info) {
          // The item comes from this listener, not from the result, so each result is paired with
          // the item that started its task.
          radio.showTrackInfo(item, info);
     }
     
     @Override
     public final void onError(String uri, int errorCode) {
          switch (errorCode) {
          // Only codes -3 and -1 keep the uri in lastFailedUri; any other code is ignored.
          case MetadataTask.ERROR_BAD_HTML:
          case MetadataTask.ERROR_IO:
               // Save the uri
               radio.lastFailedUri = uri;
               break;
          default:
               break;
          }
     }
}
