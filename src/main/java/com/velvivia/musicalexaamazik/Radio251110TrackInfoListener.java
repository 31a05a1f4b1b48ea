/*
 * Forwards a MetadataTask's outcome for one track to the activity. On success, showTrackInfo gets
 * the result together with the track this listener was made with, so a late result stays tied to
 * its own track. On an error, only the two listed codes change activity state, by storing the
 * given text in lastFailedUri. Every other code leaves the activity unchanged.
 */
package com.velvivia.musicalexaamazik;

// -------------------------------------------------------------------------
/**
 * Callback for fetching track info: shows the info on success, and for the
 * error codes -3 and -1 keeps the text that came back.
 */
final class Radio251110TrackInfoListener
    extends MetadataTask.Listener
{
    // ~ Instance fields
    // --------------------------------------------------------

    final Radio251110 activity;
    final AudioItem track;


    // ~ Methods
    // ----------------------------------------------------------------

    // -------------------------------------------------------------------------
    Radio251110TrackInfoListener(Radio251110 activity, AudioItem track)
    {

        super();
        this.activity = activity;
        this.track = track;
    }


    // -------------------------------------------------------------------------
    @Override
    public final void onMetadataReady(TrackInfo trackInfo)
    {
        // Pairs the result with this listener's track, not with whatever track is current on the
        // activity.
        activity.showTrackInfo(track, trackInfo);
    }


    // -------------------------------------------------------------------------
    @Override
    public final void onError(String info, int errorCode)
    {
        // Any other code is dropped and nothing is shown. Each kept text replaces the previous one
        // in lastFailedUri.
        if ((errorCode == MetadataTask.ERROR_BAD_HTML) || (errorCode == MetadataTask.ERROR_IO))
        {
            // Only this field is changed on error; no dialog or toast is shown from here.
            activity.lastFailedUri = info;
        }
    }
}
