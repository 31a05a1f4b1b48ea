/*
 * Turns a tag lookup for one item into the activity's track-info fields and then opens dialog 2.
 * Title and description come from the item, and artist, album and year come from the result when
 * it is non-null.
 */
package com.velvivia.musicalexaamazik;

final class Radio251111TagListener implements MetadataTask.TagListener {
	
	final Radio251111 radio;
	final AudioItem item;

	Radio251111TagListener(Radio251111 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTagsLoaded(AudioItem result) {
		// A null result clears artist, album and year to empty strings. The shoutcast field is
		// always cleared. Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		// The finished task is dropped first.
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		} else {
			radio.trackInfoYear = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoArtist = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// The pending item is cleared last, just before the dialog opens.
		radio.pendingTrackInfoItem = null;
		radio.showDialog(2);
	}

}
