package com.velvivia.musicalexaamazik;

/**
 * Hands the track info for one item back to the activity.
 */
final class TrackInfoDownloadCallback extends MetadataTask.Listener {
    final AudioItem item;

    TrackInfoDownloadCallback(Radio251109 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    // MetadataTask.Listener
    @Override
    public final void onMetadataReady(TrackInfo trackInfo) {
        this.radio.showTrackInfo(item, trackInfo);
    }

    /**
     * Other codes leave lastFailedUri as it was rather than clearing it.
     */
    @Override
    public final void onError(String uri, int errorCode) {
        // Only these error codes keep the failed uri
        switch (errorCode) {
            case MetadataTask.ERROR_BAD_HTML:
            case MetadataTask.ERROR_IO:
                this.radio.lastFailedUri = uri;
                break;
        }
    }

    final Radio251109 radio;
}
