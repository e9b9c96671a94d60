/*
 * Checks the audio screen's first state: the toolbar title, the idle player controls and one row
 * per track. A local server set up through PlaylistManagerTest serves one M3U list, and
 * AudioService is bound for real. The test plays the started-service queue by hand. It passes only
 * the playlist manager's intents to a manager prepared by PlaylistManagerTest.served20, calling
 * onHandleIntent directly, and idles the main looper after each so the results reach the screen.
 */
package com.mivorio.dev781143.app1014473;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Opens the audio screen. Its playlist manager runs the intents the screen starts (LOAD, then
 * EXPAND and SAVE), with the track arrays' remote entries served by this test on a free port.
 * The screen is tall enough to lay out every row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class AudioScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private AudioService audioService;

    @Before
    public void setUp() throws Exception {
        PlaylistManagerTest.freshBroadcasts();
        server = PlaylistManagerTest.serve(Map.of("/lists/tracks.m3u", PlaylistManagerTest.M3U), () -> { });
        // the screen binds the real AudioService
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // The binder is registered before the activity is built, so the screen's bind during setup
        // gets this service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Casts without checking; id must name a TextView under root.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void screenShowsToolbarControlsAndOneRowPerTrack() {
        Audio574620 activity = Robolectric.buildActivity(Audio574620.class).setup().get();
        Audio574620_PlaylistManager manager = PlaylistManagerTest.served20(PlaylistManagerTest.servedResources(app, server));

        List<String> actions = new ArrayList<>();
        Intent intent;
        ShadowLooper.idleMainLooper();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Only the playlist manager's intents are handled; other started services are taken
            // off the queue and dropped.
            if (Audio574620_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                // Keeps the part after the last dot, so an action ending in ".LOAD" is recorded as
                // LOAD.
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                // onHandleIntent runs on the test thread, and the next idle delivers what it
                // posted to the screen.
                manager.onHandleIntent(intent);
                ShadowLooper.idleMainLooper();
            }
        }
        // Exactly LOAD and then EXPAND must have been started, in that order.
        assertEquals(List.of("LOAD", "EXPAND"), actions);

        assertEquals("Audio", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        View screen = activity.getWindow().getDecorView();
        // With no track chosen, the controls show a placeholder title and zero times.
        assertEquals("no track", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("0:00", text(screen, R.id.time_total));

        // the served list's two tracks stand in place of the playlist entry
        String[] rows = {
                "Tone|A short tone from the app's assets",
                "Chime|A short chime from the server",
                "Live stream|The server's live stream",
                "Served one|The tracks of the server's playlist",
                "Served radio|The tracks of the server's playlist"};
        // Each expected row is "title|description", in adapter order.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The count is checked first, so a missing or extra row fails before any row is compared.
        assertEquals(rows.length, list.getAdapter().getItemCount());
        for (int i = 0; i < rows.length; i++) {
            // findViewHolderForAdapterPosition returns null for rows that are not laid out; the
            // h640dp qualifier keeps all five on screen.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(rows[i], text(row, R.id.row_title) + "|" + text(row, R.id.row_description));
        }
    }
}
