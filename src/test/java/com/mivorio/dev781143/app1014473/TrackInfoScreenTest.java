/*
 * Tests the track info dialog opened from a row's context menu. open and choose are static helpers
 * that RingtoneScreenTest also uses. pages holds the status pages each test serves, and hold
 * together with release lets a test keep the server's reply waiting. trackInfo waits for
 * activity.pendingTask on its background thread, then idles the main looper so the dialog shows,
 * and reads its three texts.
 */
package com.mivorio.dev781143.app1014473;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** "Track info" from the rows' context menu, on the screen as it starts (rows: asset, url, stream). */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreenTest {
    private final Map<String, String> pages = new HashMap<>();
    /**
     * Counted down in the cancel test and in tearDown, so a held request always ends.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Volatile because the server's handler thread reads it.
     */
    private volatile boolean hold;
    private HttpServer server;
    private Audio574620 activity;

    /** Opens the screen bound to AudioService; its playlist manager runs the intents it starts, the arrays' :8000 entries on server. */
    static Audio574620 open(HttpServer server) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        Audio574620 activity = Robolectric.buildActivity(Audio574620.class).setup().get();
        // One manager runs every intent here, unlike runStarted in PlaylistScreenTest, which
        // builds a new one for each.
        Audio574620_PlaylistManager manager = PlaylistManagerTest.served20(PlaylistManagerTest.servedResources(app, server));
        Intent intent;
        // Idles before the loop so intents started from posted work are already queued; intents
        // for other services are dropped.
        ShadowLooper.idleMainLooper();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(Audio574620_PlaylistManager.class.getName())) {
                manager.onHandleIntent(intent);
                ShadowLooper.idleMainLooper();
            }
        }
        return activity;
    }

    /** Long-presses the row and picks the context menu entry with the given title. */
    static void choose(Audio574620 activity, int row, int titleId) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A fixed 480 by 2000 layout makes the RecyclerView bind its rows; without it,
        // findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        // Builds the menu the way a long press does, then selects every item whose title matches;
        // if none matches, nothing is chosen.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleId))) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        PlaylistManagerTest.freshBroadcasts();
        // When hold is set, each request waits up to 10 seconds for release; an interrupt is
        // passed on by restoring the flag.
        server = PlaylistManagerTest.serve(pages, () -> {
            try {
                if (hold) {
                    release.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        activity = open(server);
    }

    @After
    public void tearDown() {
        // Releases any held request before stopping, so stop does not wait on a blocked handler.
        release.countDown();
        server.stop(0);
    }

    /** Shows the info dialog of the row, returning "title|status|description" ("-" for hidden). */
    private String trackInfo(int row) throws Exception {
        choose(activity, row, R.string.audio_context_menu_track_info);
        // Waits up to 20 seconds for the task's background work; the idle then runs its result on
        // the main thread, which shows the dialog.
        activity.pendingTask.get(20, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        StringBuilder shown = new StringBuilder();
        for (int id : new int[]{R.id.title_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView text = dialog.findViewById(id);
            // Hidden views read as "-", so the asset row gives "Tone|-|A short tone from the app's
            // assets".
            shown.append(shown.length() > 0 ? "|" : "").append(text.getVisibility() == View.VISIBLE ? text.getText() : "-");
        }
        return shown.toString();
    }

    @Test
    public void assetRowShowsTitleAndDescription() throws Exception {
        assertEquals("Tone|-|A short tone from the app's assets", trackInfo(0));
    }

    @Test
    public void assetRowInfoGoesOnWhenTheScreenTurnsBeforeThePlaylistIsLoaded() throws Exception {
        choose(activity, 0, R.string.audio_context_menu_track_info);
        activity.pendingTask.get(20, TimeUnit.SECONDS);
        Bundle saved = new Bundle();
        // Saves state through Activity.performSaveInstanceState, and the screen is rebuilt from
        // that bundle before any playlist exists.
        ReflectionHelpers.callInstanceMethod(android.app.Activity.class, activity, "performSaveInstanceState",
                ClassParameter.from(Bundle.class, saved));
        activity = Robolectric.buildActivity(Audio574620.class).setup(saved).get();
        assertTrue(ReflectionHelpers.getField(activity, "playlist") == null);
        activity.showDialog(3); // the saved progress dialog, restored as the system does
        // The info task must still finish and show the title after the restore.
        activity.pendingTask.get(20, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        assertEquals("Tone", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void streamRowShowsNowPlayingAndStatusFromTheStatusPage() throws Exception {
        // Fields in order: 12 current, 1 online, 40 peak, 500 max, 9 unique, 128 bitrate, then the
        // song. They appear below as "Listeners: 12 (unique: 9)" and "Bitrate: 128 kbps".
        pages.put("/7.html", "<html><body>12,1,40,500,9,128,Band - Song</body></html>");
        assertEquals("Live stream\n\nBand - Song|Stream is online\nListeners: 12 (unique: 9)\n"
                + "Peak listeners: 40\nMax listeners: 500\nBitrate: 128 kbps|The server's live stream", trackInfo(2));
    }

    @Test
    public void streamRowWithoutStatusPageShowsTitleAndDescription() throws Exception {
        assertEquals("Live stream|-|The server's live stream", trackInfo(2));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        // Holding the status request keeps the task running while its progress dialog is
        // cancelled.
        hold = true;
        pages.put("/7.html", "0,1,0,0,0,128,Song");
        choose(activity, 2, R.string.audio_context_menu_track_info);
        BaseTrackInfoTask task = activity.pendingTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(task.isCancelled());
        release.countDown();
        ShadowLooper.idleMainLooper();
        // After release, the cancelled task shows no info dialog, so the progress dialog is still
        // the latest one.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }
}
