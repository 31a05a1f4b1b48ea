/*
 * Closes the progress dialog and opens the track-info dialog using only the track's title and
 * description. First it clears the running task and pending item on the activity, so nothing
 * remains in flight. Artist, album, year and shoutcast are set to empty strings rather than left
 * alone, so text from an earlier track cannot show. The scroll position and showing flag are set
 * before showDialog, so the dialog reads fresh values when it opens.
 */
package com.velvivia.musicalexaamazik;

/**
 * Shows the track info dialog with only title and description, both from the track, and every
 * other field empty.
 */
final class Radio251110ShowTrackInfoRunnable
    implements Runnable
{
    // ~ Instance fields
    // --------------------------------------------------------

    final Radio251110 activity;
    final AudioItem track;


    // ~ Methods
    // ----------------------------------------------------------------

    // -------------------------------------------------------------------------
    Radio251110ShowTrackInfoRunnable(Radio251110 activity, AudioItem track)
    {

        super();
        this.activity = activity;
        this.track = track;
    }


    // -------------------------------------------------------------------------
    @Override
    public final void run()
    {
        // The progress dialog is removed first, so it is gone before the track-info dialog is
        // shown.
        activity.removeDialog(Radio251110.DLG_GETTING_TRACK_INFO);
        activity.trackInfoTask = null;
        // Clearing the pending item marks the request as done.
        activity.trackInfoItem = null;
        activity.trackInfoTitle = track.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        // A new track's info always opens scrolled to the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // Called last, after every field it reads has been set.
        activity.showDialog(Radio251110.DLG_TRACK_INFO);
    }
}
