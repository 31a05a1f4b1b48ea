/*
 * Closes the progress dialog and shows a long error toast in place of the track-info dialog. The
 * track-info fields, the task and the pending item are left as they are.
 */
package com.velvivia.musicalexaamazik;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be got.
 */
final class Radio251110TrackInfoErrorRunnable
    implements Runnable
{
    // ~ Instance fields
    // --------------------------------------------------------

    final Radio251110 activity;


    // ~ Methods
    // ----------------------------------------------------------------

    // -------------------------------------------------------------------------
    Radio251110TrackInfoErrorRunnable(Radio251110 activity)
    {

        super();
        this.activity = activity;
    }


    // -------------------------------------------------------------------------
    @Override
    public final void run()
    {
        // Removed before the toast, so the progress dialog does not stay on screen behind the
        // message.
        activity.removeDialog(Radio251110.DLG_GETTING_TRACK_INFO);
        // The activity itself is the Context for the toast.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
