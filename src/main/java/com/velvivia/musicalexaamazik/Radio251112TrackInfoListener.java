/*
 * Sends a MetadataTask success to showTrackInfo with this listener's item. On failure, it stores
 * the uri for the two listed codes only.
 */
package com.velvivia.musicalexaamazik;

/**
 * Caching callback for one item. The uri is kept only for error codes ERROR_BAD_HTML and ERROR_IO.
 */
final class Radio251112TrackInfoListener extends MetadataTask.Listener {
    final Radio251112 radio;
    final AudioItem item;

    Radio251112TrackInfoListener(Radio251112 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataReady(TrackInfo trackInfo) {
        // Passes this callback's item with the received track info.
        this.radio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // Each stored uri replaces the previous one.
        if (errorCode == MetadataTask.ERROR_BAD_HTML || errorCode == MetadataTask.ERROR_IO) {
            this.radio.lastFailedUri = uri;
        }
    }
}
