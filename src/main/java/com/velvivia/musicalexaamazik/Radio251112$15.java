package com.velvivia.musicalexaamazik;

/**
 * Caching callback for one item. Status text is kept only for seconds values -3 and -1.
 */
final class Radio251112$15 extends MetadataTask.Listener {
    final Radio251112 radio;
    final AudioItem item;

    Radio251112$15(Radio251112 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataReady(TrackInfo trackInfo) {
        // Passes this callback's item with the received track info.
        this.radio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String text, int seconds) {
        if (seconds == -3 || seconds == -1) {
            this.radio.lastBadHtml = text;
        }
    }
}
