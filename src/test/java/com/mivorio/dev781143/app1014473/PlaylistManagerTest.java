/*
 * Exercises the two playlist managers, Audio574620_PlaylistManager and
 * Audio574622_PlaylistManager, by calling onHandleIntent directly with intents shaped like the
 * ones Audio574620 sends. Each test resets LocalBroadcastManager, starts a loopback HTTP server
 * for an M3U list, and creates a manager whose string arrays point at that server. run() delivers
 * one intent and turns the local broadcasts it produces into "ACTION/STATUS" strings. The latches
 * and holdList let a test pause the server mid-request so a CANCEL can arrive while an expansion
 * is still running.
 */
package com.mivorio.dev781143.app1014473;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The playlist managers' LOAD, EXPAND, SAVE and CANCEL, with the intents Audio574620 sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Two entries: a 3-second track with a relative path, and one with duration -1 and an absolute
     * path. The expansion test expects the -1 entry to come out as a live source.
     */
    static final String M3U = "#EXTM3U\n#EXTINF:3,Served one\none.wav\n#EXTINF:-1,Served radio\n/radio\n";
    static final String FILE = "Audio574620_playlist.json";
    /**
     * Actions and broadcasts are built as one of these prefixes plus "action." or "broadcast."
     * plus a name. Extras are built as EXTRA plus a name.
     */
    static final String P20 = "com.mivorio.dev781143.app1014473.Audio574620.PlaylistManager.";
    static final String P22 = "com.mivorio.dev781143.app1014473.Audio574622.PlaylistManager.";
    static final String EXTRA = "com.mivorio.dev781143.app1014473.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Counted down by the server thread on every request. The cancel test waits on it to know the
     * expansion has reached the fetch.
     */
    private final CountDownLatch listRequested = new CountDownLatch(1);
    /**
     * Released only in tearDown, so a held request stays blocked until the test ends or its
     * 10-second wait runs out.
     */
    private final CountDownLatch releaseList = new CountDownLatch(1);
    /**
     * Volatile because it is set on the test thread and read on the server's handler thread.
     */
    private volatile boolean holdList;
    private HttpServer server;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are delivered on the main looper, so this list fills only when the looper
            // is idled.
            received.add(intent);
        }
    };

    /** LocalBroadcastManager is a singleton that outlives a test: each test starts with a new one. */
    static void freshBroadcasts() {
        try {
            // Clearing the static instance makes the next getInstance build a new manager with no
            // receivers left over from earlier tests. A missing field fails the test as an
            // AssertionError.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Serves bodies on 127.0.0.1 at a free port; 404 else. */
    static HttpServer serve(Map<String, String> bodies, Runnable beforeReply) throws Exception {
        // Port 0 lets the system choose a free port, which servedResources later reads from
        // getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Runs before every reply, on the server's thread, so it can block a request before
            // any bytes are sent.
            beforeReply.run();
            String body = bodies.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends the 404 with no body, and writing the empty array is then
            // harmless. For 200 the exact byte count is declared.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    @Before
    public void setUp() throws Exception {
        freshBroadcasts();
        server = serve(Map.of("/lists/tracks.m3u", M3U), () -> {
            listRequested.countDown();
            try {
                if (holdList) {
                    releaseList.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    @After
    public void tearDown() {
        releaseList.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** The track arrays with the server in place of 127.0.0.1:8000. */
    static Resources servedResources(Application app, HttpServer server) {
        Resources real = app.getResources();
        final String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Only getStringArray is changed: each value gets the server's base in place of the
        // resources' fixed base, so the track arrays fetch from this test's port.
        return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                String[] values = super.getStringArray(id);
                for (int i = 0; i < values.length; i++) {
                    // Rewrites the array that super.getStringArray returned, in place, before
                    // returning it.
                    values[i] = values[i].replace("http://127.0.0.1:8000/", base);
                }
                return values;
            }
        };
    }

    static Audio574620_PlaylistManager served20(final Resources resources) {
        // The anonymous subclass makes the manager's getResources return the rewritten arrays, and
        // create() runs its onCreate without any intent.
        return ServiceController.of(new Audio574620_PlaylistManager() {
            @Override
            public Resources getResources() {
                return resources;
            }
        }, null).create().get();
    }

    private Audio574620_PlaylistManager manager20() {
        // The receiver is registered before the manager exists, so no broadcast from creation or
        // handling is missed.
        listen(P20);
        return served20(servedResources(app, server));
    }

    private Audio574622_PlaylistManager manager22() {
        final Resources resources = servedResources(app, server);
        listen(P22);
        return ServiceController.of(new Audio574622_PlaylistManager() {
            @Override
            public Resources getResources() {
                return resources;
            }
        }, null).create().get();
    }

    private Intent intent(String prefix, String action) {
        return new Intent(prefix + "action." + action);
    }

    private Intent load(String prefix) {
        // The maximum age is 86,400,000 ms, which is 24 hours. The stale case in
        // loadIsNotFoundFreshOrStale depends on this limit.
        return intent(prefix, "LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
    }

    private Intent expand(String prefix) {
        // Passes the four track array ids and asks for a save once expansion finishes, which is
        // why a successful expand yields both PLAYLIST_EXPANDED and PLAYLIST_SAVED.
        return intent(prefix, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio574620_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio574620_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio574620_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio574620_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Runs one intent on the manager; returns its broadcasts as "ACTION/STATUS". */
    private List<String> run(Object manager, Intent intent) {
        // Cleared so the result holds only this intent's broadcasts.
        received.clear();
        if (manager instanceof Audio574620_PlaylistManager) {
            ((Audio574620_PlaylistManager) manager).onHandleIntent(intent);
        } else {
            ((Audio574622_PlaylistManager) manager).onHandleIntent(intent);
        }
        // Idling delivers the queued local broadcasts to the receiver before they are read.
        ShadowLooper.idleMainLooper();
        List<String> out = new ArrayList<>();
        for (Intent broadcast : received) {
            String action = broadcast.getAction();
            // Keeps the last dotted segment of the action. A broadcast with no STATUS extra shows
            // as "null" through string concatenation.
            out.add(action.substring(action.lastIndexOf('.') + 1) + "/" + broadcast.getStringExtra(EXTRA + "STATUS"));
        }
        return out;
    }

    /** The seed playlist openPlaylistManager hands to the manager. */
    private Playlist seed() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.storageKey = "key";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.playlistId = "com.mivorio.dev781143.app1014473.Audio574620";
        return builder.build();
    }

    @Test
    public void expandReplacesListEntryWithServedTracksThenSaves() {
        Audio574620_PlaylistManager manager = manager20();
        Audio574620_PlaylistManager.setCurrentPlaylist(seed());
        // The AudioService is created before the expansion so the test can check that the running
        // player is handed the expanded playlist itself, not a copy.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        assertEquals(List.of("PLAYLIST_EXPANDED/null", "PLAYLIST_SAVED/null"), run(manager, expand(P20)));
        Playlist expanded = Audio574620_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, player.destroy().get().getPlaylist());
        // The two served tracks replace the list entry, giving five items. Item 3 is the relative
        // "one.wav" resolved against the list's "/lists/" path, and item 4 is the -1 entry, which
        // comes out live.
        assertEquals(5, expanded.size());
        assertEquals("Served one", expanded.itemAt(3).title);
        assertTrue(expanded.itemAt(3).url.endsWith("/lists/one.wav"));
        assertTrue(expanded.itemAt(4).source.isLive());
        // The seed's modes and storage key must survive the expansion unchanged.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
        assertEquals("key", expanded.storageKey);
        assertTrue(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void loadIsNotFoundFreshOrStale() throws Exception {
        Audio574620_PlaylistManager manager = manager20();
        // The first load finds no file. After the seed is saved it loads, and after its timestamp
        // is set back 25 hours, past the 24-hour maximum age, the same load reports STALE.
        assertEquals(List.of("PLAYLIST_NOT_LOADED/NOT_FOUND"), run(manager, load(P20)));
        new Playlist.PlaylistLoader(seed()).save(app, FILE);
        assertEquals(List.of("PLAYLIST_LOADED/null"), run(manager, load(P20)));
        Path file = new File(app.getFilesDir(), FILE).toPath();
        // The regex rewrites every "timestamp" number in the saved JSON to 25 hours ago.
        Files.writeString(file, Files.readString(file).replaceAll("\"timestamp\":\\d+",
                "\"timestamp\":" + (System.currentTimeMillis() - 25 * 3600 * 1000L)));
        assertEquals(List.of("PLAYLIST_NOT_LOADED/STALE"), run(manager, load(P20)));
    }

    @Test
    public void saveWritesCurrentPlaylist() {
        Audio574620_PlaylistManager manager = manager20();
        Audio574620_PlaylistManager.setCurrentPlaylist(seed());
        assertEquals(List.of("PLAYLIST_SAVED/null"), run(manager, intent(P20, "SAVE").putExtra(EXTRA + "FILENAME", FILE)));
        assertTrue(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void emptyOrMissingFileNameIsAnError() {
        Audio574620_PlaylistManager manager = manager20();
        // An empty FILENAME replaces the one load() set and is reported as a loading error. A SAVE
        // with no FILENAME extra at all is reported as a saving error.
        assertEquals(List.of("ERROR/ERROR_LOADING"), run(manager, load(P20).putExtra(EXTRA + "FILENAME", "")));
        Audio574620_PlaylistManager.setCurrentPlaylist(seed());
        assertEquals(List.of("ERROR/ERROR_SAVING"), run(manager, intent(P20, "SAVE")));
    }

    @Test
    public void cancelStopsRunningExpansion() throws Exception {
        final Audio574620_PlaylistManager manager = manager20();
        Audio574620_PlaylistManager.setCurrentPlaylist(seed());
        // Makes the server hold the M3U request until tearDown, so the expansion stays in progress
        // while CANCEL is sent.
        holdList = true;
        final Intent expand = expand(P20);
        Thread worker = new Thread(() -> manager.onHandleIntent(expand));
        worker.start();
        // Waiting until the server has the request ensures the cancel arrives in the middle of the
        // expansion rather than before it starts.
        assertTrue(listRequested.await(10, TimeUnit.SECONDS));
        // CANCEL goes through onStartCommand on the test thread while the worker is still blocked
        // inside onHandleIntent.
        manager.onStartCommand(intent(P20, "CANCEL"), 0, 2);
        // The worker must end within 10 seconds of the cancel. If it does not, isAlive fails the
        // test.
        worker.join(10000);
        assertFalse(worker.isAlive());
        ShadowLooper.idleMainLooper();
        // Exactly one broadcast, with status CANCELLED_EXPANDING, shows that neither
        // PLAYLIST_EXPANDED nor PLAYLIST_SAVED was sent.
        assertEquals(1, received.size());
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void audio574622ManagerExpandsSavesAndLoadsUnderItsPrefix() {
        Audio574622_PlaylistManager manager = manager22();
        Audio574622_PlaylistManager.setCurrentPlaylist(seed());
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        assertEquals(List.of("PLAYLIST_EXPANDED/null", "PLAYLIST_SAVED/null"), run(manager, expand(P22)));
        assertSame(Audio574622_PlaylistManager.getCurrentPlaylist(), player.destroy().get().getPlaylist());
        // Clearing the current playlist makes the following LOAD rebuild it from the file the
        // expansion just saved under this manager's prefix.
        Audio574622_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(List.of("PLAYLIST_LOADED/null"), run(manager, load(P22)));
        Playlist loaded = Audio574622_PlaylistManager.getCurrentPlaylist();
        // The five expanded items and the seed's repeat mode survive the save and load round trip.
        assertEquals(5, loaded.size());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    }
}
