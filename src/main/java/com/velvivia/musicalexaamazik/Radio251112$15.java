package com.velvivia.musicalexaamazik;

/**
 * Caching callback for one item. Status text is kept only for seconds values -3 and -1.
 */
final class Radio251112$15 implements CacheTask.Callback {
    final Radio251112 radio;
    final AudioItem item;

    Radio251112$15(Radio251112 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Passes this callback's item with the received track info.
        Radio251112.access$3100(this.radio, this.item, trackInfo);
    }

    @Override
    public final void onStatus(String text, int seconds) {
        if (seconds == -3 || seconds == -1) {
            this.radio.lastBadHtml = text;
        }
    }
}
