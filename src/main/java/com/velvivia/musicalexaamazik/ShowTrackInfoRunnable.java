package com.velvivia.musicalexaamazik;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio251107 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio251107 radio, AudioItem item) {
        this.owner = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Radio251107.resetTrackInfo(this.owner);
        Radio251107.clearTrackInfoState(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio251107.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
