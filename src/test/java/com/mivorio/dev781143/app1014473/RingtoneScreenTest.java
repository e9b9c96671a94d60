/*
 * Tests the notification sound entry of a row's context menu on the screen that
 * TrackInfoScreenTest.open returns. setUp first makes external storage mounted and grants write
 * permission, because the screen is opened last. The tests check three cases: the asset row makes
 * SetRingtoneService set the default sound, declining the settings permission leaves nothing to
 * start later, and the stream row is refused with a toast.
 */
package com.mivorio.dev781143.app1014473;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import com.sun.net.httpserver.HttpServer;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** "Set as notification sound" from the rows' context menu, storage mounted and granted. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private Audio574620 activity;

    @Before
    public void setUp() throws Exception {
        PlaylistManagerTest.freshBroadcasts();
        server = PlaylistManagerTest.serve(Map.of(), () -> { });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = TrackInfoScreenTest.open(server);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Sets the WRITE_SETTINGS app op for this uid and package through the shadow AppOpsManager;
     * this decides whether the screen may change settings.
     */
    private void setWriteSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void assetRowBecomesTheDefaultNotificationSound() throws Exception {
        List<String> actions = SetRingtoneServiceTest.listen(app);
        TrackInfoScreenTest.choose(activity, 0, R.string.audio_context_menu_notification_sound);
        // The intent that the menu started is run on the test thread; idling afterwards delivers
        // the local broadcast to the receiver from listen.
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(SetRingtoneService.RINGTONE_SET), actions);
        SetRingtoneServiceTest.assertToneIsDefaultNotification(app);
    }

    @Test
    public void decliningWriteSettingsLeavesNothingPending() {
        // MODE_ERRORED makes the screen ask first, with a dialog.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        TrackInfoScreenTest.choose(activity, 0, R.string.audio_context_menu_notification_sound);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The op is allowed before the later result arrives, yet no service may start, because the
        // negative button already dropped the request.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        activity.onActivityResult(50, 0, null);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void streamRowGivesTheLiveStreamToast() {
        // Row 2 is the stream; the toast names the notification sound, and no service is started.
        TrackInfoScreenTest.choose(activity, 2, R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
