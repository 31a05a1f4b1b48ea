/*
 * Drives SetRingtoneService through Robolectric the way a screen does: it sends an intent carrying
 * an asset AudioItem and a RingtoneManager type, then collects the local broadcasts the service
 * sends back. One test checks that a readable asset gives a single RINGTONE_SET reply, a
 * MediaStore insert flagged for the chosen type, and a default sound whose bytes equal the
 * asset's. The other checks that an unreadable item gives a single ERROR reply and leaves that
 * default unset.
 */
package com.velvivia.musicalexaamazik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's action and extra names; appending a suffix such as
     * RINGTONE_SET or AUDIO_ITEM gives the full key the service uses.
     */
    private static final String X = "com.velvivia.musicalexaamazik.SetRingtoneService.";
    private static final String ASSET = "com.velvivia.musicalexaamazik.Radio251106/silence.wav";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the service as a screen does and returns the actions it broadcast. */
    private List<String> setSound(String assetUri, int type) {
        List<String> replies = new ArrayList<>();
        // The filter takes both outcomes, so the returned list shows which one came and whether
        // only one did. Adding the DEFAULT category lets it also match broadcasts that carry that
        // category.
        IntentFilter filter = new IntentFilter(X + "RINGTONE_SET");
        filter.addAction(X + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class);
        // The ASSET type marks the URI as a path in the app's assets, the same path the first test
        // opens to compare bytes.
        intent.putExtra(X + "AUDIO_ITEM", new AudioItem(assetUri, "Silence", "", AudioItem.TrackType.ASSET));
        intent.putExtra(X + "AUDIO_FOLDER", (String) null);
        intent.putExtra(X + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work on the test thread, so the copy and any broadcasts
        // have happened by the time it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // LocalBroadcastManager delivers through a handler on the main looper, so the looper must
        // be idled before the receiver sees anything; without this the list would come back empty.
        shadowOf(Looper.getMainLooper()).idle();
        return replies;
    }

    @Test
    public void copiesTheAssetAndMakesItTheDefaultSound() throws Exception {
        assertEquals(List.of(X + "RINGTONE_SET"), setSound(ASSET, RingtoneManager.TYPE_NOTIFICATION));
        // The first recorded insert is taken as the service's MediaStore row for the copied file.
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(Boolean.TRUE, values.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream asset = app.getAssets().open(ASSET);
                InputStream copy = app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void anItemThatCannotBeReadBroadcastsError() {
        // A path that names no asset makes the read fail, which must produce ERROR and must never
        // set a default sound.
        assertEquals(List.of(X + "ERROR"), setSound("missing.wav", RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
