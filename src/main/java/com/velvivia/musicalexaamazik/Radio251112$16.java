package com.velvivia.musicalexaamazik;

/**
 * Replaces dialog 3 with dialog 2 after filling the track info fields from the lookup result.
 */
final class Radio251112$16 implements InfoCallback {
    final Radio251112 radio;
    final AudioItem item;

    Radio251112$16(Radio251112 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ResultData resultData) {
        this.radio.removeDialog(3);
        Radio251112.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if (resultData != null) {
            this.radio.trackInfoArtist = resultData.artist;
            this.radio.trackInfoAlbum = resultData.album;
            this.radio.trackInfoYear = resultData.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio251112.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio251112.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
