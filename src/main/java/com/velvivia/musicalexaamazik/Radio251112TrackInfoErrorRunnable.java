/*
 * Ends a failed track-info load with an error toast instead of a dialog. The fields are left
 * untouched.
 */
package com.velvivia.musicalexaamazik;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows unable_to_get_track_info as a long toast.
 */
final class Radio251112TrackInfoErrorRunnable implements Runnable {
    final Radio251112 radio;

    Radio251112TrackInfoErrorRunnable(Radio251112 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
