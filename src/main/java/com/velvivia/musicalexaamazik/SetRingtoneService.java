/*
 * Handles each request intent in turn. It reads the item, asset folder and sound type from
 * prefixed extras, opens the source as a bundled asset or a URL stream, and adds a new audio row
 * to the media store. It then copies the bytes into that row and makes the row the default sound
 * of the type. The outcome always goes out as one local broadcast, PREFIX plus RINGTONE_SET or
 * ERROR, so each request gets exactly one reply.
 */
package com.velvivia.musicalexaamazik;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a playlist item (a bundled asset or a file at a URL) into the public ringtone,
 * notification or alarm folder and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Shared start of the extra keys and the reply actions; senders and receivers must build their
     * names from this same string.
     */
    private static final String PREFIX = "com.velvivia.musicalexaamazik.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless every step, up to and including setting the default, completes.
        String result = "ERROR";
        try
        {
            // Any type other than alarm or notification goes to the ringtones folder; for a type
            // that is not ringtone either, all three IS_ flags below stay false.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The stored name is the last path segment of the item's uri, e.g. "tones/bell.mp3"
            // gives "bell.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            // Assets are opened relative to the folder when one is given, e.g. folder "audio" and
            // uri "bell.mp3" open "audio/bell.mp3"; other items are read over the network.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                    : new URL(item.uri).openStream();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // From Android 10 the media store places the file itself; before, it records ours.
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            }
            else
            {
                // Creates the public folder if it is absent; the result is ignored, so a failure
                // only shows when the FileOutputStream opens.
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            // On Android 10 and up the same uri is both the write target and the value stored as
            // the default sound.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream out = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? getContentResolver().openOutputStream(uri) : new FileOutputStream(file);
            try
            {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks; the loop ends on a read of zero as well as at end of
                // stream (-1).
                for (int n; (n = in.read(buffer)) > 0; )
                {
                    out.write(buffer, 0, n);
                }
            }
            finally
            {
                // Runs even when the copy throws, so both streams are always closed; the input is
                // closed first.
                in.close();
                out.close();
            }
            // Reached only after the whole copy, so the default never points at a partly written
            // file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        }
        catch (IOException | RuntimeException e)
        {
            // A missing item extra surfaces here as a RuntimeException and a bad URL as an
            // IOException; both lead to the ERROR reply.
            e.printStackTrace();
        }
        Intent reply = new Intent(PREFIX + result);
        // An intent filter matches only if it lists every category of the intent, so receivers of
        // this reply must include CATEGORY_DEFAULT.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
