package com.velvivia.musicalexaamazik;

final class TrackInfoCacheCallback extends MetadataTask.Listener {
	
	final Radio251113 radio;
	final AudioItem item;
	
	TrackInfoCacheCallback(Radio251113 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataReady(TrackInfo info) {
		radio.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String uri, int statusCode) {
		// Only status codes -3 and -1 keep the uri on radio; other errors are dropped.
		if (statusCode == MetadataTask.ERROR_BAD_HTML || statusCode == MetadataTask.ERROR_IO) {
			radio.lastFailedUri = uri;
		}
	}
}
