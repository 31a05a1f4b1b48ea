/*
 * Wraps the given task in a Runnable that reposts itself on a main-looper Handler, so each run
 * schedules the next one 500 ms later until stop() removes the pending post.
 */
package com.velvivia.musicalexaamazik;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a fixed period until stopped; the first run comes at once.
 */
public class BlinkTimer
{
    private static final long PERIOD_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            task.run();
            // The next run is scheduled only after the task has returned, so the period counts
            // from the end of one run.
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public BlinkTimer(Runnable task)
    {
        this.task = task;
    }

    // Starting again while running restarts the period instead of adding a second timer.
    public void start()
    {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop()
    {
        handler.removeCallbacks(tick);
    }
}
