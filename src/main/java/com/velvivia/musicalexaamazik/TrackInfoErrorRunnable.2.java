package com.velvivia.musicalexaamazik;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable(Radio251109 radio251109) {
        this.this$0 = radio251109;
    }

    @Override
    public final void run() {
        // Removes the same dialog the other track-info paths remove, then reports the failure with
        // a long toast.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio251109 this$0;
}
