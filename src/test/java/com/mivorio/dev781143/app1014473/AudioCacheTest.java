/*
 * Tests the audio cache end to end against a local HttpServer that serves a fixed random audio
 * body, an HTML page and a slowly trickled copy of the audio. Every local broadcast from
 * AudioCacheService and FileDownloader is recorded in heard, and the tests look up the newest one
 * of each action. Services the cache service starts are not run automatically. runStarted takes
 * each queued intent, builds its service, delivers the command and then waits on the service's
 * worker looper and the main looper, so a download is complete before the next assertion. await
 * covers work the test does not drive itself, polling until a condition holds.
 */
package com.mivorio.dev781143.app1014473;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev781143.app1014473.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService with its helper services, and FileDownloader, against an HTTP server on
 * 127.0.0.1. Started services are run by hand, each on its own worker thread.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * 50000 bytes, which send writes as 50 pieces of 1000 bytes.
     */
    private static final byte[] AUDIO = new byte[50000];

    static {
        // A fixed seed of 7 gives the same body on every run, so downloaded files can be compared
        // byte for byte.
        new Random(7).nextBytes(AUDIO);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order; last() and has() search it, and some tests clear it to look
     * only at later broadcasts.
     */
    private final List<Intent> heard = new ArrayList<>();
    /**
     * Every cache service built by startCacheService is kept here so tearDown can destroy it.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        PlaylistManagerTest.freshBroadcasts();
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.wav", x -> send(x, "audio/wav", AUDIO, 0));
        server.createContext("/page.html", x -> send(x, "text/html", "<html></html>".getBytes(), 0));
        server.createContext("/slow.wav", x -> send(x, "audio/wav", AUDIO, 50));
        // A thread pool answers requests in parallel, so the slow response can keep streaming
        // while other requests are served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // One receiver records every cache and downloader broadcast the tests check.
        listen(recorder, AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED,
                AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_ERROR,
                FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_DOWNLOADED,
                FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR);
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // stop(0) does not wait for open exchanges such as an unfinished slow download.
        server.stop(0);
    }

    /** Sends body in 1000-byte pieces, pausing between them; stops when the client hangs up. */
    private static void send(HttpExchange exchange, String type, byte[] body, int pauseMillis) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A fixed length sets Content-Length to the body size, 50000, which the progress test
        // expects as the notification's maximum.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // The last piece is cut by Math.min, so body lengths that aren't a multiple of 1000
            // still end exactly.
            for (int i = 0; i < body.length; i += 1000) {
                out.write(body, i, Math.min(1000, body.length - i));
                out.flush();
                // With a 50 ms pause, slow.wav takes about 2.5 s in total, long enough to cancel
                // in the middle; a pause of 0 adds no real delay.
                Thread.sleep(pauseMillis);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    private void listen(BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The filter lists CATEGORY_DEFAULT so that broadcasts carrying that category still match;
        // an intent with a category the filter lacks would not be delivered.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private boolean has(String action) {
        return last(action) != null;
    }

    /**
     * Scans all of heard and keeps the last match, so the newest broadcast of the action wins;
     * returns null when none arrived.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : heard) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private AudioCacheService startCacheService() {
        // Only create() runs; each test calls onStartCommand itself with its own startId.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller.get();
    }

    private static Intent download(String url) {
        return new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, url);
    }

    /** Waits for an IntentService's worker thread to finish what it was given. */
    private static void idleWorker(Service service) {
        // mServiceLooper is read by its private field name, so this depends on IntentService's
        // internals. Idling it finishes the queued onHandleIntent work, and idling the main looper
        // then delivers the broadcasts that work posted.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        ShadowLooper.idleMainLooper();
    }

    private static void run(Intent intent) throws ClassNotFoundException {
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // startCommand queues the intent on the service's worker, and idleWorker waits for it to
        // be handled.
        idleWorker(Robolectric.buildService(type, intent).create().startCommand(0, 1).get());
    }

    /** Runs every service started so far, and those they start, in order. */
    private void runStarted() throws ClassNotFoundException {
        // Intents started while an earlier one runs join the queue and are handled in turn.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            run(intent);
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 polls 10 ms apart, about ten seconds. The main looper is idled each time so
        // that broadcasts posted from other threads are delivered, and the final assert fails the
        // test on a timeout.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Uses startIds 1, 2 and 3 on the same service for download, cache hit and delete of one URL.
     */
    @Test
    public void downloadsIntoCacheAnswersFromCacheAndDeletes() throws Exception {
        AudioCacheService service = startCacheService();
        String url = base + "/song.wav";
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int[] progressMax = {0};
        // On each progress broadcast this reads the download notification's maximum, which must
        // end up as the 50000-byte length.
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progressMax[0] = shadowOf(notifications).getNotification(R.id.audio_download_notification)
                        .extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            }
        }, FileDownloader.BROADCAST_PROGRESS);

        // onStartCommand only queues the downloader; runStarted performs the transfer.
        service.onStartCommand(download(url), 0, 1);
        runStarted();
        assertTrue(has(AudioCacheService.BROADCAST_DOWNLOADING));
        String path = last(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // Cached files are placed under the app's cache directory.
        assertTrue(path.startsWith(app.getCacheDir().getPath()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(AUDIO.length, progressMax[0]);

        // A second request for a cached URL is answered at once: no service is started and the
        // service leaves the foreground.
        service.onStartCommand(download(url), 0, 2);
        ShadowLooper.idleMainLooper();
        assertEquals(path, last(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        service.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, url), 0, 3);
        // The test waits for the DELETED broadcast rather than assuming the file is gone when
        // onStartCommand returns.
        await(() -> has(AudioCacheService.BROADCAST_DELETED));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void htmlEndsInErrorAndCancelInCancelled() throws Exception {
        AudioCacheService service = startCacheService();
        String page = base + "/page.html";
        service.onStartCommand(download(page), 0, 1);
        runStarted();
        // A text/html response is refused: the item ends in ERROR and no file is left behind.
        assertEquals(CacheState.ERROR, service.getCacheItem(page).state);
        assertTrue(has(AudioCacheService.BROADCAST_ERROR));
        assertFalse(new File(service.getFilePath(page)).exists());

        String slow = base + "/slow.wav";
        service.onStartCommand(download(slow), 0, 2);
        // The downloader is built by hand from the queued intent so the test keeps its controller
        // and can later send the cancel to this same running instance.
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waiting for DOWNLOADING makes the cancel arrive during the transfer, not before it
        // begins.
        await(() -> service.getCacheItem(slow).state == CacheState.DOWNLOADING);
        service.cancelDownload(slow);
        // cancelDownload queued a cancel intent; it is delivered to the running downloader as
        // startId 2.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Idling the worker lets the interrupted transfer finish unwinding, leaving CANCELLED and
        // no partial file.
        idleWorker(downloader.get());
        assertEquals(CacheState.CANCELLED, service.getCacheItem(slow).state);
        assertFalse(new File(service.getFilePath(slow)).exists());
    }

    @Test
    public void savedCacheLoadsInNewService() throws Exception {
        AudioCacheService first = startCacheService();
        String url = base + "/song.wav";
        first.onStartCommand(download(url), 0, 1);
        runStarted();
        String path = first.getFilePath(url);
        // The first cache file keeps the entries gathered before it; it does not exist yet.
        first.setCurrentFile("saved.dat");
        runStarted();
        // Saving starts a helper service, which runStarted executes; its SAVED broadcast names the
        // file written.
        first.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 2);
        runStarted();
        assertEquals("saved.dat", last(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));

        // With no map held in memory under saved.dat, the second service has to load the entries
        // from the file.
        AudioCacheService.putCache("saved.dat", null); // as in a new process
        AudioCacheService second = startCacheService();
        // setCurrentFile starts a loader, which runStarted executes before the checks.
        second.setCurrentFile("saved.dat");
        runStarted();
        assertTrue(second.isDownloaded(url));
        assertEquals(path, second.getFilePath(url));
    }

    @Test
    public void mergeCacheFileTakesItsEntriesAndDeletesIt() throws Exception {
        AudioCacheMap other = new AudioCacheMap(null);
        other.setDownloadFlag("u2", true);
        other.setPath("u2", "/p2");
        AudioCacheService.putCache("other.dat", other);
        // The saver writes the map put under other.dat to storage.
        run(new Intent(app, AudioCacheSaver.class).putExtra(AudioCacheService.EXTRA_FILENAME, "other.dat"));
        // Clearing the in-memory map means the merge must read other.dat from storage.
        AudioCacheService.putCache("other.dat", null);

        AudioCacheService service = startCacheService();
        service.setCurrentFile("current.dat");
        runStarted();
        service.setDownloadFlag("u1", true);
        // The merge adds u2 from other.dat while keeping u1, which was set on the current map.
        service.mergeCacheFile("other.dat");
        runStarted();
        assertTrue(service.isDownloaded("u1"));
        assertTrue(service.isDownloaded("u2"));
        assertEquals("/p2", service.getFilePath("u2"));
        // The merged file is removed afterwards, and the test polls for that instead of assuming
        // it is already done.
        await(() -> !app.getFileStreamPath("other.dat").exists());
        service.mergeCacheFile("other.dat"); // marked not found now
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService service = startCacheService();
        service.setCurrentFile("a.dat");
        runStarted();
        String url = base + "/song.wav";
        service.onStartCommand(download(url), 0, 1);
        // The fetch intent is taken out of the queue before switching files, so it runs only after
        // b.dat has become current.
        Intent fetch = shadowOf(app).getNextStartedService();
        service.setCurrentFile("b.dat");
        runStarted();
        // The download finishes while b.dat is current, but it was requested for a.dat.
        run(fetch);
        runStarted();

        // Reading a.dat straight from storage shows that the finished download was recorded in the
        // file that was current when it was requested.
        AudioCacheMap saved = AudioCacheLoader.read(app, "a.dat");
        assertTrue(saved.isCached(url));
        assertEquals(saved.getPath(url), last(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(saved.getPath(url)).toPath()));
        // b.dat, now current, does not gain the entry.
        assertFalse(service.isDownloaded(url));
    }

    @Test
    public void requestsThatFailOrEndForAnotherCacheFileLeaveTheForeground() throws Exception {
        AudioCacheService service = startCacheService();
        service.setCurrentFile("a.dat");
        runStarted();
        // An empty URL starts no download, and the service leaves the foreground at once.
        service.onStartCommand(download(""), 0, 1);
        assertTrue(shadowOf(service).isForegroundStopped());

        service.onStartCommand(download(base + "/page.html"), 0, 2);
        // A real request keeps the service in the foreground while its download is pending.
        assertFalse(shadowOf(service).isForegroundStopped());
        Intent fetch = shadowOf(app).getNextStartedService();
        service.setCurrentFile("b.dat");
        runStarted();
        // The HTML fetch fails after the current file changed; the service must still leave the
        // foreground.
        run(fetch);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void fileDownloaderFillsFolderAndCancelsByTimestamp() throws Exception {
        File folder = new File(app.getFilesDir(), "music");
        folder.mkdirs();
        // EXTRA_TO_PATH names a folder here, so the file takes the URL's last path segment,
        // song.wav.
        run(new Intent(app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, base + "/song.wav")
                .putExtra(FileDownloader.EXTRA_TO_PATH, folder.getPath()));
        File song = new File(folder, "song.wav");
        assertEquals(song.getPath(), last(FileDownloader.BROADCAST_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(AUDIO, Files.readAllBytes(song.toPath()));

        heard.clear();
        String slow = base + "/slow.wav";
        File target = new File(folder, "slow.wav");
        // Timestamp 200 marks this download; the later cancels carry 100 and 300.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                new Intent().putExtra(FileDownloader.EXTRA_FROM_URI, slow).putExtra(FileDownloader.EXTRA_TO_PATH, target.getPath())
                        .putExtra(FileDownloader.EXTRA_TIMESTAMP, 200L)).create().startCommand(0, 1);
        await(() -> has(FileDownloader.BROADCAST_DOWNLOADING));
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, slow);
        // A cancel stamped 100, older than the download's 200, is ignored. new Intent(cancel)
        // copies the intent, so 100 is not left on cancel.
        downloader.withIntent(new Intent(cancel).putExtra(FileDownloader.EXTRA_TIMESTAMP, 100L)).startCommand(0, 2);
        ShadowLooper.idleMainLooper();
        assertFalse(has(FileDownloader.BROADCAST_CANCELLED));
        // A cancel stamped 300, newer than 200, stops the transfer.
        downloader.withIntent(cancel.putExtra(FileDownloader.EXTRA_TIMESTAMP, 300L)).startCommand(0, 3);
        // Idling the worker lets the cancelled transfer end, delete the partial file and broadcast
        // CANCELLED rather than ERROR.
        idleWorker(downloader.get());
        assertTrue(has(FileDownloader.BROADCAST_CANCELLED));
        assertFalse(has(FileDownloader.BROADCAST_ERROR));
        assertFalse(target.exists());

        // a cancel with no extras cancels whatever runs
        heard.clear();
        // The slow transfer has already ended here, yet this bare cancel still produces a
        // CANCELLED broadcast.
        downloader.withIntent(new Intent(FileDownloader.ACTION_CANCEL)).startCommand(0, 4);
        ShadowLooper.idleMainLooper();
        assertTrue(has(FileDownloader.BROADCAST_CANCELLED));
    }
}
