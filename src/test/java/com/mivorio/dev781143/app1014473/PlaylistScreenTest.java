/*
 * Robolectric tests that start the Audio574620 screen with AudioService bound and then run the
 * playlist manager intents it starts, by hand, against a local HTTP server that serves an .m3u.
 * setUp resets broadcasts, starts the server and registers the service binder. It must finish
 * before start(), because the screen binds as soon as it is set up. Each started screen goes into
 * opened so that tearDown can take it down. runStarted drains the started services and idles the
 * main looper after each one, so the manager's results reach the screen before the next assertion.
 */
package com.mivorio.dev781143.app1014473;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The playlist manager from the app's start; its .m3u is served by the test. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private Resources resources;
    /**
     * Screens still open at the end of a test; a test that closes one itself removes it here so
     * tearDown does not destroy it twice.
     */
    private final List<ActivityController<Audio574620>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        PlaylistManagerTest.freshBroadcasts();
        server = PlaylistManagerTest.serve(Map.of("/lists/tracks.m3u", PlaylistManagerTest.M3U), () -> { });
        resources = PlaylistManagerTest.servedResources(app, server);
        // Any bindService to AudioService gets this binder, from a service Robolectric has set up,
        // so the screen connects without a real service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.setupService(AudioService.class).onBind(new Intent()));
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives a test: a screen left open would still take broadcasts.
        for (ActivityController<Audio574620> controller : opened) {
            controller.pause().stop().destroy();
        }
        server.stop(0);
    }

    private Audio574620 start() {
        // setup() runs create, start and resume; the controller is kept for tearDown.
        opened.add(Robolectric.buildActivity(Audio574620.class).setup());
        return opened.get(opened.size() - 1).get();
    }

    /** Runs the manager intents the screen started; returns their actions. */
    private List<String> runStarted() {
        List<String> actions = new ArrayList<>();
        Intent started;
        // Started services are taken from the shadow queue, so each intent is run or dropped
        // exactly once; intents for other services are dropped.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(Audio574620_PlaylistManager.class.getName())) {
                // Keeps only the text after the last '.', so an action ending in ".EXPAND" is
                // recorded as "EXPAND".
                actions.add(started.getAction().substring(started.getAction().lastIndexOf('.') + 1));
                // A new manager built on the served resources runs each intent on the test thread
                // instead of a worker thread.
                PlaylistManagerTest.served20(resources).onHandleIntent(started);
            }
            ShadowLooper.idleMainLooper();
        }
        return actions;
    }

    private static int rows(Audio574620 activity) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    @Test
    public void firstStartExpandsAndSavesSecondStartLoads() {
        Audio574620 first = start();
        // The first start loads, then expands the served list into 5 rows, and the saved JSON
        // exists afterwards.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), runStarted());
        assertEquals(5, rows(first));
        assertTrue(new File(app.getFilesDir(), "Audio574620_playlist.json").exists());
        // Removed from opened before destroying, so tearDown does not destroy it again; closing
        // the screen starts a SAVE.
        opened.remove(0).pause().stop().destroy();
        assertEquals(Arrays.asList("SAVE"), runStarted());

        Audio574620 second = start();
        // The second start finds the saved file, so it saves after loading instead of expanding.
        assertEquals(Arrays.asList("LOAD", "SAVE"), runStarted());
        assertEquals(5, rows(second));
    }

    @Test
    public void refreshExpandsAgainWhileItsActionViewSpins() {
        Audio574620 activity = start();
        runStarted();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // The action view is set while the refresh runs and is cleared once its EXPAND has been
        // handled.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        assertEquals(Arrays.asList("EXPAND"), runStarted());
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(5, rows(activity));
    }
}
