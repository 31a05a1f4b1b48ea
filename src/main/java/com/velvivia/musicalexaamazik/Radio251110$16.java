package com.velvivia.musicalexaamazik;

// -------------------------------------------------------------------------
/**
 * Fills in the track info dialog from the loaded info, or with empty
 * artist, album and year when there is none, and shows it.
 */
final class Radio251110$16
    implements InfoCallback
{
    // ~ Instance fields
    // --------------------------------------------------------

    final Radio251110 activity;
    final AudioItem track;


    // ~ Methods
    // ----------------------------------------------------------------

    // -------------------------------------------------------------------------
    Radio251110$16(Radio251110 activity, AudioItem track)
    {

        super();
        this.activity = activity;
        this.track = track;
    }


    // -------------------------------------------------------------------------
    @Override
    public final void onInfoLoaded(ResultData info)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = track.title;

        if (info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        // Always blank here, whatever info holds.
        activity.trackInfoShoutcast = "";
        // Description comes from the track, not from the loaded info.
        activity.trackInfoDescription = track.description;
        activity.bindTrackInfoViews();
        activity.showingTrackInfo = true;
        // Called after showingTrackInfo is true, so the menu sees the dialog as showing.
        activity.updateTrackInfoMenu();
        activity.showDialog(2);
    }
}
