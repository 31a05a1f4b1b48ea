package com.velvivia.musicalexaamazik;

/**
 * Hands the track info for one item back to the activity.
 */
final class TrackInfoDownloadCallback extends MetadataTask.Listener {
    final AudioItem item;

    TrackInfoDownloadCallback(Radio251109 radio251109, AudioItem item) {
        this.this$0 = radio251109;
        this.item = item;
    }

    // MetadataTask.Listener
    @Override
    public final void onMetadataReady(TrackInfo trackInfo) {
        this.this$0.showTrackInfo(item, trackInfo);
    }

    /**
     * Other codes leave lastBadHtml as it was rather than clearing it.
     */
    @Override
    public final void onError(String html, int errorCode) {
        // Only these error codes keep the offending HTML
        switch (errorCode) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = html;
                break;
        }
    }

    final Radio251109 this$0;
}
