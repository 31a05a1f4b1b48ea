package com.velvivia.musicalexaamazik;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of the playlist a screen hands it.
 */
public class AudioService extends Service
{
    public enum PlaybackState
    {
        Stopped, Preparing, Playing, Paused
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }
}
