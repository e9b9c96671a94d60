package com.mivorio.dev781143.app1014473;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The playlist managers' jobs, run with the intents Audio574620 sends. The track arrays' remote
 * entries (http://127.0.0.1:8000/) are served by this test on a free port instead.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String M3U = "#EXTM3U\n#EXTINF:3,Served one\none.wav\n#EXTINF:-1,Served radio\n/radio\n";
    static final String FILE = "Audio574620_playlist.json";
    static final String P20 = "com.mivorio.dev781143.app1014473.Audio574620.PlaylistManager.";
    static final String P22 = "com.mivorio.dev781143.app1014473.Audio574622.PlaylistManager.";
    static final String EXTRA = "com.mivorio.dev781143.app1014473.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final CountDownLatch listRequested = new CountDownLatch(1);
    private final CountDownLatch releaseList = new CountDownLatch(1);
    private volatile boolean holdList;
    private HttpServer server;

    /** Serves the given paths on 127.0.0.1 at a free port; other paths get 404. */
    static HttpServer serve(Map<String, String> bodies, Runnable beforeReply) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            beforeReply.run();
            String body = bodies.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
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
    }

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Resources whose track arrays point at this test's server. */
    private Resources servedResources() {
        Resources real = app.getResources();
        final String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                String[] values = super.getStringArray(id);
                for (int i = 0; i < values.length; i++) {
                    values[i] = values[i].replace("http://127.0.0.1:8000/", base);
                }
                return values;
            }
        };
    }

    private Audio574620_PlaylistManager manager20() {
        final Resources resources = servedResources();
        listen(P20);
        return ServiceController.of(new Audio574620_PlaylistManager() {
            @Override
            public Resources getResources() {
                return resources;
            }
        }, null).create().get();
    }

    private Audio574622_PlaylistManager manager22() {
        final Resources resources = servedResources();
        listen(P22);
        return ServiceController.of(new Audio574622_PlaylistManager() {
            @Override
            public Resources getResources() {
                return resources;
            }
        }, null).create().get();
    }

    /** Runs one intent on the manager and returns the broadcasts it sent. */
    private List<Intent> run(Object manager, String prefix, String action, Object... extras) throws Exception {
        Intent intent = new Intent(prefix + "action." + action, null, app, manager.getClass());
        for (int i = 0; i < extras.length; i += 2) {
            String name = EXTRA + extras[i];
            Object value = extras[i + 1];
            if (value instanceof Long) {
                intent.putExtra(name, (Long) value);
            } else if (value instanceof Integer) {
                intent.putExtra(name, (Integer) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(name, (Boolean) value);
            } else {
                intent.putExtra(name, (String) value);
            }
        }
        received.clear();
        if (manager instanceof Audio574620_PlaylistManager) {
            ((Audio574620_PlaylistManager) manager).onHandleIntent(intent);
        } else {
            ((Audio574622_PlaylistManager) manager).onHandleIntent(intent);
        }
        ShadowLooper.idleMainLooper();
        return new ArrayList<>(received);
    }

    /** The seed playlist openPlaylistManager hands to the manager. */
    private Playlist seed() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.storageKey = "Audio574620/playlist_1014473_781143_574620";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.playlistId = "com.mivorio.dev781143.app1014473.Audio574620";
        return builder.build();
    }

    private Object[] expandExtras() {
        return new Object[]{"FILES_RES_ID", R.array.Audio574620_track_files, "TITLES_RES_ID", R.array.Audio574620_track_titles,
                "DESCRIPTIONS_RES_ID", R.array.Audio574620_track_descriptions, "TRACK_TYPES_RES_ID", R.array.Audio574620_track_types,
                "FILENAME", FILE, "SAVE_AFTER_EXPANDING", true};
    }

    private static String action(Intent intent) {
        return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
    }

    private static String status(Intent intent) {
        return intent.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandReplacesListEntryWithServedTracksThenSaves() throws Exception {
        Audio574620_PlaylistManager manager = manager20();
        Audio574620_PlaylistManager.setCurrentPlaylist(seed());
        List<Intent> out = run(manager, P20, "EXPAND", expandExtras());

        assertEquals("PLAYLIST_EXPANDED", action(out.get(0)));
        assertEquals("PLAYLIST_SAVED", action(out.get(1)));
        Playlist expanded = Audio574620_PlaylistManager.getCurrentPlaylist();
        assertEquals(5, expanded.size());
        assertEquals("Served one", expanded.itemAt(3).title);
        assertTrue(expanded.itemAt(3).url.endsWith("/lists/one.wav"));
        assertTrue(expanded.itemAt(4).source.isLive());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
        assertEquals("Audio574620/playlist_1014473_781143_574620", expanded.storageKey);
        assertTrue(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void loadIsFreshStaleOrNotFound() throws Exception {
        Audio574620_PlaylistManager manager = manager20();
        List<Intent> out = run(manager, P20, "LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", 86400000L);
        assertEquals("PLAYLIST_NOT_LOADED", action(out.get(0)));
        assertEquals("NOT_FOUND", status(out.get(0)));

        new Playlist.PlaylistLoader(seed()).save(app, FILE);
        out = run(manager, P20, "LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", 86400000L);
        assertEquals("PLAYLIST_LOADED", action(out.get(0)));
        assertEquals("com.mivorio.dev781143.app1014473.Audio574620", out.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));

        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        out = run(manager, P20, "LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", 86400000L);
        assertEquals("PLAYLIST_NOT_LOADED", action(out.get(0)));
        assertEquals("STALE", status(out.get(0)));
    }

    @Test
    public void saveWritesCurrentPlaylist() throws Exception {
        Audio574620_PlaylistManager manager = manager20();
        Audio574620_PlaylistManager.setCurrentPlaylist(seed());
        List<Intent> out = run(manager, P20, "SAVE", "FILENAME", FILE);
        assertEquals("PLAYLIST_SAVED", action(out.get(0)));
        assertTrue(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void emptyOrMissingFileNameIsAnError() throws Exception {
        Audio574620_PlaylistManager manager = manager20();
        List<Intent> out = run(manager, P20, "LOAD", "FILENAME", "");
        assertEquals("ERROR", action(out.get(0)));
        assertEquals("ERROR_LOADING", status(out.get(0)));

        Audio574620_PlaylistManager.setCurrentPlaylist(seed());
        out = run(manager, P20, "SAVE");
        assertEquals("ERROR", action(out.get(0)));
        assertEquals("ERROR_SAVING", status(out.get(0)));
    }

    @Test
    public void cancelStopsRunningExpansion() throws Exception {
        final Audio574620_PlaylistManager manager = manager20();
        Audio574620_PlaylistManager.setCurrentPlaylist(seed());
        holdList = true;
        final List<List<Intent>> result = new ArrayList<>();
        Thread worker = new Thread(() -> {
            try {
                Intent intent = new Intent(P20 + "action.EXPAND", null, app, Audio574620_PlaylistManager.class);
                Object[] extras = expandExtras();
                for (int i = 0; i < 8; i += 2) {
                    intent.putExtra(EXTRA + extras[i], (Integer) extras[i + 1]);
                }
                manager.onHandleIntent(intent);
            } catch (RuntimeException e) {
                e.printStackTrace();
                result.add(null);
            }
        });
        worker.start();
        assertTrue(listRequested.await(10, TimeUnit.SECONDS));
        manager.onStartCommand(new Intent(P20 + "action.CANCEL", null, app, Audio574620_PlaylistManager.class), 0, 2);
        worker.join(10000);
        assertFalse(worker.isAlive());
        ShadowLooper.idleMainLooper();

        assertTrue(result.isEmpty());
        assertEquals(1, received.size());
        assertEquals("ERROR", action(received.get(0)));
        assertEquals("CANCELLED_EXPANDING", status(received.get(0)));
    }

    @Test
    public void audio574622ManagerExpandsSavesAndLoadsUnderItsPrefix() throws Exception {
        Audio574622_PlaylistManager manager = manager22();
        Audio574622_PlaylistManager.setCurrentPlaylist(seed());
        List<Intent> out = run(manager, P22, "EXPAND", expandExtras());
        assertEquals("PLAYLIST_EXPANDED", action(out.get(0)));
        assertEquals("PLAYLIST_SAVED", action(out.get(1)));
        assertEquals(5, Audio574622_PlaylistManager.getCurrentPlaylist().size());

        Audio574622_PlaylistManager.setCurrentPlaylist(null);
        out = run(manager, P22, "LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", 86400000L);
        assertEquals("PLAYLIST_LOADED", action(out.get(0)));
        Playlist loaded = Audio574622_PlaylistManager.getCurrentPlaylist();
        assertEquals(5, loaded.size());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    }
}
