/*
 * Ends a failed track-info request: the progress dialog is dismissed and a toast shown instead,
 * with no track-info fields changed.
 */
package com.velvivia.musicalexaamazik;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast in place of the track-info dialog.
 */
final class Radio251108TrackInfoErrorRunnable implements Runnable {
     final Radio251108 radio;

     Radio251108TrackInfoErrorRunnable(Radio251108 radio) {
          this.radio = radio;
     }

     @Override
     public final void run() {
          radio.removeDialog(Radio251108.DIALOG_GET_TRACK_INFO);
          // LENGTH_LONG keeps the message up longer, since no dialog follows.
          Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                    .show();
     }
}
