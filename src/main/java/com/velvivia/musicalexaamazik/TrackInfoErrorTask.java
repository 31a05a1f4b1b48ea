/*
 * A Runnable that closes the radio screen's progress dialog and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.velvivia.musicalexaamazik;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	
	final Radio251113 radio;
	
	TrackInfoErrorTask(Radio251113 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(Radio251113.DIALOG_PROGRESS);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
