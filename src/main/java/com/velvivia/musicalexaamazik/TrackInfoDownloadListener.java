/*
 * Forwards metadata results to a Radio251107 and remembers which URI failed.
 */
package com.velvivia.musicalexaamazik;

final class TrackInfoDownloadListener extends MetadataTask.Listener {
    final Radio251107 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Radio251107 radio, AudioItem item) {
        this.owner = radio;
        this.item = item;
    }

    @Override
    public final void onError(String uri, int code) {
        // Only ERROR_BAD_HTML and ERROR_IO record the failed uri; any other code is ignored.
        if (code != MetadataTask.ERROR_BAD_HTML && code != MetadataTask.ERROR_IO) {
            return;
        }
        this.owner.lastFailedUri = uri;
    }

    @Override
    public final void onMetadataReady(TrackInfo trackInfo) {
        this.owner.showTrackInfo(this.item, trackInfo);
    }
}
