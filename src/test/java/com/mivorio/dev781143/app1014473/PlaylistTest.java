/*
 * Tests Playlist without a screen. It covers moving through tracks under each repeat and shuffle
 * mode, a save-and-load round trip through PlaylistLoader, and PlaylistExpander. The expander
 * builds a playlist from parallel arrays, and one entry is a .pls served by a local HTTP server.
 */
package com.mivorio.dev781143.app1014473;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Playlist three() {
        // Three tracks, one for each source kind: asset, URL and stream.
        return new Playlist(Arrays.asList(
                new AudioItem("a.wav", "A", "", AudioItem.Source.ASSET),
                new AudioItem("http://h/b.wav", "B", "", AudioItem.Source.URL),
                new AudioItem("http://h/c", "C", "", AudioItem.Source.STREAM)));
    }

    @Test
    public void advanceAndPreviousFollowRepeatMode() {
        Playlist p = three();
        // The first MANUAL advance lands on index 0.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.currentIndex());
        // With the default repeat mode, previous from the first track returns false.
        assertFalse(p.previous());
        p.setCurrentIndex(2);
        // Completing the last track with the default mode returns false and stays on index 2.
        assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.currentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays on COMPLETED, so the index stays 2, but a MANUAL advance still moves
        // on, from 1 to 2.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.currentIndex());
        p.setCurrentIndex(1);
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.currentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps forward from 2 to 0, and previous wraps back from 0 to 2.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.currentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.currentIndex());

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            p.advance(Playlist.AdvanceReason.MANUAL);
            played.add(p.currentIndex());
        }
        // Three manual advances after shuffle reach three different indices, so the shuffled order
        // covers every track once.
        assertEquals(3, played.size());
    }

    @Test
    public void saveThenLoadGivesSamePlaylist() throws Exception {
        Playlist p = three();
        // Every field is set away from its default so the round trip checks each of them.
        p.itemAt(1).album = "Album";
        p.playlistId = "id";
        p.baseName = "base";
        p.storageKey = "key";
        p.source = Playlist.PlaylistSource.AUTOMATIC;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(2);
        new Playlist.PlaylistLoader(p).save(app, "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // start reads the saved file's header, including its timestamp, before load builds the
        // playlist; the timestamp must be within a minute of now.
        loader.start(app, "p.json");
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
        Playlist q = loader.load(app);
        assertTrue(q.sameContent(p));
        assertTrue(q.matches(p));
        assertEquals("Album", q.itemAt(1).album);
        assertEquals("key", q.storageKey);
        assertEquals(Playlist.PlaylistSource.AUTOMATIC, q.source);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, q.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, q.repeatMode);
        assertEquals(2, q.currentIndex());
    }

    @Test
    public void expanderReadsPlsAndDropsOnlyUnreadableList() throws Exception {
        HttpServer server = PlaylistManagerTest.serve(Map.of("/l.pls",
                "[playlist]\nFile1=http://h/x.mp3\nTitle1=X\nLength1=12\nFile2=y.mp3\nNumberOfEntries=2\n"), () -> { });
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Parallel arrays of url, title, description and type. The missing .m3u yields no
            // tracks, the asset stays, and the .pls expands into its two entries, so 3 tracks in
            // all.
            Playlist p = new Playlist.PlaylistExpander("id", "base").withEntries(
                    new String[]{base + "/missing.m3u", "a.wav", base + "/l.pls"},
                    new String[]{"M", "A", "L"}, new String[]{"", "", "d"},
                    new String[]{"playlist", "asset", "playlist"}).build();
            assertEquals(3, p.size());
            assertEquals("a.wav", p.itemAt(0).url);
            assertEquals("X", p.itemAt(1).title);
            // The relative File2 entry "y.mp3" is resolved against the .pls URL, giving base +
            // "/y.mp3".
            assertEquals(base + "/y.mp3", p.itemAt(2).url);
            assertTrue(p.itemAt(2).isCacheable());
        } finally {
            server.stop(0);
        }
    }
}
