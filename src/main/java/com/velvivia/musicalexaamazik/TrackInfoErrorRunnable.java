/*
 * Removes the dialog with id 3 from its owning activity and shows a long toast with the
 * unable_to_get_track_info message; both constructors store the activity in one field.
 */
package com.velvivia.musicalexaamazik;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Activity owner;

    TrackInfoErrorRunnable(Radio251107 radio) {
        this.owner = radio;
    }

    TrackInfoErrorRunnable(Radio251109 radio251109) {
        this.owner = radio251109;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
