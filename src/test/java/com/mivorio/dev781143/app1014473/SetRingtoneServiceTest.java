/*
 * Tests SetRingtoneService directly and provides helpers for RingtoneScreenTest. listen records
 * the service's RINGTONE_SET and ERROR local broadcasts, and handle runs one asset intent for a
 * notification tone on the test thread. assertToneIsDefaultNotification checks the outcome in the
 * media store.
 */
package com.mivorio.dev781143.app1014473;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    static List<String> listen(Context context) {
        List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // IntentFilter matching needs every category of the intent to be in the filter, so this
        // lets broadcasts carrying CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        // The list fills as broadcasts arrive on the main looper, so a caller must idle that
        // looper before reading it.
        return actions;
    }

    private List<String> handle(String assetName) {
        List<String> actions = listen(app);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM,
                        new AudioItem(assetName, "Tone", "", AudioItem.Source.ASSET))
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Delivers the broadcast the service queued.
        shadowOf(Looper.getMainLooper()).idle();
        return actions;
    }

    /** Checks that the default notification sound is a MediaStore entry holding the asset. */
    static void assertToneIsDefaultNotification(Context context) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{
                MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_NOTIFICATION}, null, null, null);
             InputStream in = context.getAssets().open("tone.wav")) {
            assertTrue(cursor.moveToFirst());
            // Column 1, IS_NOTIFICATION, must be 1, and the file at the DATA path must equal the
            // tone.wav asset byte for byte.
            assertEquals(1, cursor.getInt(1));
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(Paths.get(cursor.getString(0))));
        }
    }

    @Test
    public void missingAssetGivesError() {
        // A missing asset gives exactly one ERROR and no RINGTONE_SET.
        assertEquals(List.of(SetRingtoneService.ERROR), handle("missing.wav"));
    }
}
