/*
 * Dismisses progress dialog 3 and shows the track-info error as a long toast.
 */
package com.velvivia.musicalexaamazik;

import android.widget.Toast;

final class Radio251111TrackInfoErrorRunnable implements Runnable {
	
	final Radio251111 radio;

	Radio251111TrackInfoErrorRunnable(Radio251111 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
