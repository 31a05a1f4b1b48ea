/*
 * Hands a MetadataTask result for one item to the activity. On the two listed errors, it records
 * the uri on the activity.
 */
package com.velvivia.musicalexaamazik;

final class Radio251111TrackInfoListener extends MetadataTask.Listener {
	
	final Radio251111 radio;
	final AudioItem item;

	Radio251111TrackInfoListener(Radio251111 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataReady(TrackInfo trackInfo) {
		// Uses this listener's item, so a result goes with the item that started the task.
		radio.showTrackInfo(item, trackInfo);
	}

	/**
	 * Only statuses -3 and -1 keep the uri; every other status is ignored.
	 */
	@Override
	public final void onError(String uri, int status) {
		switch (status) {
		case MetadataTask.ERROR_BAD_HTML:
		case MetadataTask.ERROR_IO:
			radio.lastFailedUri = uri;
			break;
		}
	}

}
