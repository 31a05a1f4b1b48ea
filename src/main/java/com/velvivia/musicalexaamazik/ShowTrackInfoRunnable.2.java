package com.velvivia.musicalexaamazik;

/**
 * Shows the item's own title and description with every lookup field blank, without any lookup
 * result.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;

    ShowTrackInfoRunnable(Radio251109 radio251109, AudioItem audioItem) {
        this.this$0 = radio251109;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio251109.clearTrackInfoState(this.this$0);
        Radio251109.prepareTrackInfoDialog(this.this$0);
        // Unlike the result callback, prepareTrackInfoDialog runs here before the fields are
        // filled.
        this.this$0.trackInfoTitle = item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = item.description;
        Radio251109.refreshTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }

    final Radio251109 this$0;
}
