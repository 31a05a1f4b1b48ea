package com.velvivia.musicalexaamazik;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows unable_to_get_track_info as a long toast.
 */
final class Radio251112$18 implements Runnable {
    final Radio251112 radio;

    Radio251112$18(Radio251112 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
