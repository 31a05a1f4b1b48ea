/*
 * A Runnable that closes the progress dialog, clears the pending task and track, fills the track
 * info from the item's own title and description, blanks the other fields, resets the scroll and
 * opens DIALOG_TRACK.
 */
package com.velvivia.musicalexaamazik;

final class TrackInfoFallbackTask implements Runnable {
	
	final Radio251113 radio;
	final AudioItem item;
	
	TrackInfoFallbackTask(Radio251113 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(Radio251113.DIALOG_PROGRESS);
		radio.trackInfoTask = null;
		radio.pendingTrack = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(Radio251113.DIALOG_TRACK);
	}
}
