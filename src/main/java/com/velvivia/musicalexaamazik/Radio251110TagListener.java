/*
 * Handles the tag-lookup result for one track and shows it in the track-info dialog. Title and
 * description always come from the track held by this listener. Artist, album and year come from
 * the result, or are empty strings when the result is null, so the dialog never sees null for
 * them. The finished task and the pending item are both cleared. The scroll is reset and the
 * showing flag set before showDialog runs.
 */
package com.velvivia.musicalexaamazik;

// -------------------------------------------------------------------------
/**
 * Fills in the track info dialog from the loaded info, or with empty
 * artist, album and year when there is none, and shows it.
 */
final class Radio251110TagListener
    implements MetadataTask.TagListener
{
    // ~ Instance fields
    // --------------------------------------------------------

    final Radio251110 activity;
    final AudioItem track;


    // ~ Methods
    // ----------------------------------------------------------------

    // -------------------------------------------------------------------------
    Radio251110TagListener(Radio251110 activity, AudioItem track)
    {

        super();
        this.activity = activity;
        this.track = track;
    }


    // -------------------------------------------------------------------------
    @Override
    public final void onTagsLoaded(AudioItem info)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(Radio251110.DLG_GETTING_TRACK_INFO);
        // The lookup has delivered its result, so the task reference is dropped.
        activity.trackInfoTask = null;
        activity.trackInfoTitle = track.title;

        // A null info means the lookup found no tags. That is not an error, and the dialog still
        // opens.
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
        // Starts the new text at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // Cleared after the fields are filled, just before the dialog opens.
        activity.trackInfoItem = null;
        activity.showDialog(Radio251110.DLG_TRACK_INFO);
    }
}
