package com.velvivia.musicalexaamazik;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast in place of the track-info dialog.
 */
final class Radio251108$18 implements Runnable {
     final Radio251108 this$0;

     Radio251108$18(Radio251108 radio) {
          this$0 = radio;
     }

     @Override
     public final void run() {
          this$0.removeDialog(3);
          Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                    .show();
     }
}
