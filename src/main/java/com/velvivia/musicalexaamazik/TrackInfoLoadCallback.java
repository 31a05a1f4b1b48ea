package com.velvivia.musicalexaamazik;

final class TrackInfoLoadCallback implements InfoCallback {
    final Radio251107 owner;
    final AudioItem item;

    TrackInfoLoadCallback(Radio251107 radio, AudioItem item) {
        this.owner = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ResultData result) {
        this.owner.removeDialog(3);
        Radio251107.resetTrackInfo(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (result != null) {
            this.owner.trackInfoArtist = result.artist;
            this.owner.trackInfoAlbum = result.album;
            this.owner.trackInfoYear = result.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio251107.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        Radio251107.clearTrackInfoState(this.owner);
        this.owner.showDialog(2);
    }
}
