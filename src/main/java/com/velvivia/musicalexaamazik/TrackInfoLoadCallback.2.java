package com.velvivia.musicalexaamazik;

final class TrackInfoLoadCallback implements InfoCallback {
	
	final Radio251113 radio;
	final AudioItem item;
	
	TrackInfoLoadCallback(Radio251113 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(ResultData resultData) {
		radio.removeDialog(3);
		radio.cancelFallbackTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, as TrackInfoFallbackTask does. All fields
		// are set before showDialog(2).
		if (resultData != null) {
			radio.trackInfoArtist = resultData.artist;
			radio.trackInfoAlbum = resultData.album;
			radio.trackInfoYear = resultData.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshLastFmInfo();
		radio.showingTrackInfo = true;
		radio.scheduleDismissTrackInfo();
		radio.showDialog(2);
	}
}
