/*
 * Shows track-info dialog 2 using only the item's title and description, after removing progress
 * dialog 3 and clearing the running task and pending item.
 */
package com.velvivia.musicalexaamazik;

final class Radio251111ShowTrackInfoRunnable implements Runnable {

	final Radio251111 radio;
	final AudioItem item;

	Radio251111ShowTrackInfoRunnable(Radio251111 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same as the lookup callback but without a result. Fields are blanked so an earlier
		// track's values cannot appear in dialog 2.
		radio.removeDialog(3);
		// Dropping the task and the pending item marks the request as finished before the dialog
		// opens.
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
