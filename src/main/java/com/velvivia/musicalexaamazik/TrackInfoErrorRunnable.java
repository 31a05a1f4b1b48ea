package com.velvivia.musicalexaamazik;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio251107 owner;

    TrackInfoErrorRunnable(Radio251107 radio) {
        this.owner = radio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
