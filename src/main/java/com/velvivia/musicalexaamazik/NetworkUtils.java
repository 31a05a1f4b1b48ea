/*
 * Static checks of connectivity and storage that go through a Context stored once by init().
 * isDownloadAllowed builds on isAvailable, and each check returns true while no context has been
 * set.
 */
package com.velvivia.musicalexaamazik;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.File;

/**
 * Whether the network and the storage allow the audio cache to work. The answers need the
 * application context, which the cache service hands over when it is created; without it they
 * allow everything.
 */
public class NetworkUtils
{
    /**
     * One application-wide value, which stays null until init runs.
     */
    static Context context;

    static void init(Context ctx)
    {
        context = ctx.getApplicationContext();
    }

    private static ConnectivityManager connectivity()
    {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * @return true if there is a connected network
     */
    public static boolean isAvailable()
    {
        // getActiveNetworkInfo gives null when there is no active network, and an active network
        // may still be connecting, hence both tests.
        if (context == null) return true;
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * @return true if there is a connected network and Data Saver does not restrict it
     */
    public static boolean isDownloadAllowed()
    {
        if (context == null) return true;
        ConnectivityManager cm = connectivity();
        // Before Android 7.0 there is no Data Saver API, so a connection is enough. From 7.0 on, a
        // metered network is refused only when background data is restricted for this app (status
        // ENABLED); a whitelisted or disabled status allows it.
        return isAvailable() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N ||
            !cm.isActiveNetworkMetered() ||
            cm.getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
    }

    /**
     * @return true if the storage of the cache folder can be written: the external files folder
     *         when there is one (the internal one is used otherwise, see AudioCacheMap)
     */
    public static boolean isCachingAllowed()
    {
        if (context == null) return true;
        File dir = context.getExternalFilesDir(null);
        // A null folder, meaning no external storage, still allows caching, because the internal
        // folder is used then.
        return dir == null || dir.canWrite();
    }
}
