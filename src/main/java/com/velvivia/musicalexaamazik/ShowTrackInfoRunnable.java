package com.velvivia.musicalexaamazik;

/**
 * Shows the item's own title and description with every lookup field blank, without any lookup
 * result.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Radio251107 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio251107 radio, AudioItem item) {
        this.owner = radio;
        this.this$0 = null;
        this.item = item;
    }

    ShowTrackInfoRunnable(Radio251109 radio251109, AudioItem audioItem) {
        this.owner = null;
        this.this$0 = radio251109;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        if (this.owner != null) {
            this.owner.removeDialog(3);
            this.owner.loadTask = null;
            this.owner.pendingTrack = null;
            this.owner.trackInfoTitle = this.item.title;
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = this.item.description;
            this.owner.trackInfoScrollY = 0;
            this.owner.showingTrackInfo = true;
            this.owner.showDialog(2);
        } else {
            this.this$0.removeDialog(3);
            this.this$0.trackInfoTask = null;
            this.this$0.pendingTrackItem = null;
            // Unlike the result callback, the pending item is cleared here before the fields are
            // filled.
            this.this$0.trackInfoTitle = item.title;
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
            this.this$0.trackInfoShoutcast = "";
            this.this$0.trackInfoDescription = item.description;
            this.this$0.trackInfoScrollY = 0;
            this.this$0.showingTrackInfo = true;
            this.this$0.showDialog(2);
        }
    }

    final Radio251109 this$0;
}
