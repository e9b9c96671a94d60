/*
 * Tests the track info tasks on their own. run builds a task around a listener that captures its
 * result, executes it, waits up to 20 seconds for the background work, then idles the main looper
 * so the listener runs. Stream tasks read a status page from a local HTTP server, and asset and
 * file tasks read metadata registered with Robolectric's shadow retriever.
 */
package com.mivorio.dev781143.app1014473;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    @SuppressWarnings("unchecked")
    private static <P> TrackInfo run(java.util.function.Function<BaseTrackInfoTask.BaseTrackInfoListener,
            BaseTrackInfoTask<P>> factory, P param) throws Exception {
        // A one-element array, because the lambda cannot assign to a local variable.
        TrackInfo[] result = new TrackInfo[1];
        BaseTrackInfoTask<P> task = factory.apply((item, info) -> result[0] = info);
        task.execute(param);
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void streamReadsTheStatusPageAtTheStreamsHostAndPort() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The stream URL's path is /stream, yet the status comes from /7.html on the same host and
        // port.
        server.createContext("/7.html", exchange -> {
            // The commas split the first six numbers, and the now-playing text keeps its own
            // comma: "Band - Song, live".
            byte[] body = "<HTML><body>12,1,40,500,9,128,Band - Song, live</body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            TrackInfo info = run(StreamTrackInfoTask::new,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
            assertEquals(12, info.currentListeners);
            assertEquals(1, info.online);
            assertEquals(40, info.peakListeners);
            assertEquals(500, info.maxListeners);
            assertEquals(9, info.uniqueListeners);
            assertEquals(128, info.bitrate);
            assertEquals("Band - Song, live", info.getNowPlaying());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void streamWithNothingServingReportsEmpty() throws Exception {
        int port;
        // Binds a free port and closes it at once, so nothing listens there; the task then returns
        // the shared TrackInfo.empty() instance.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertSame(TrackInfo.empty(), run(StreamTrackInfoTask::new, "http://127.0.0.1:" + port + "/stream"));
    }

    @Test
    public void assetAndFileReadTheirOwnMetadata() throws Exception {
        // Every file descriptor maps to the key "asset-track", so metadata registered under it
        // applies to the asset's descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset-track");
        ShadowMediaMetadataRetriever.addMetadata("asset-track",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata("asset-track",
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata("asset-track",
                MediaMetadataRetriever.METADATA_KEY_BITRATE, "705600");
        TrackInfo info = run(AssetTrackInfoTask::new,
                RuntimeEnvironment.getApplication().getAssets().openFd("tone.wav"));
        // Artist and title are joined as "Band - Tone"; a bitrate of 705600 bps becomes 705 kbps,
        // with the fraction dropped.
        assertEquals("Band - Tone", info.getNowPlaying());
        assertEquals(705, info.bitrate);

        ShadowMediaMetadataRetriever.addMetadata("/music/song.mp3",
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        assertEquals("Song", run(FileTrackInfoTask::new, "/music/song.mp3").getNowPlaying());
        // A path with no registered metadata gives the empty instance, while one with only a title
        // gives just "Song".
        assertSame(TrackInfo.empty(), run(FileTrackInfoTask::new, "/music/untagged.mp3"));
    }
}
