package com.velvivia.musicalexaamazik;

final class TrackInfoDownloadListener extends MetadataTask.Listener {
    final Radio251107 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Radio251107 radio, AudioItem item) {
        this.owner = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int code) {
        if (code != -3 && code != -1) {
            return;
        }
        this.owner.lastBadHtml = html;
    }

    @Override
    public final void onMetadataReady(TrackInfo trackInfo) {
        this.owner.showTrackInfo(this.item, trackInfo);
    }
}
