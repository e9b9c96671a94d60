/*
 * Drives AudioService through its start intents and checks the broadcasts it sends and the state
 * it reports. Action and extra names are built by hand from the prefix P, so they must match the
 * service's own names. Each broadcast becomes a short string, the action's last segment plus one
 * chosen extra, appended to events in order. The shadow player is told each URL's duration, and
 * advancing the main looper's clock lets playback reach the ends of tracks.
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
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService driven by its intents over a two-row playlist (an asset and a remote file) plus a
 * stream row; the MediaPlayer shadow is given each source's duration, as the host would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix for every action, extra and broadcast name the tests build.
     */
    private static final String P = "com.mivorio.dev781143.app1014473.";
    /**
     * Nothing listens at these URLs; the shadow player looks them up only by data source.
     */
    private static final String CHIME = "http://127.0.0.1:8000/audio/chime.wav";
    private static final String BELL = "http://127.0.0.1:8000/audio/bell.wav";
    private static final String STREAM = "http://127.0.0.1:8000/stream";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        PlaylistManagerTest.freshBroadcasts();
        // MediaInfo takes a duration and a preparation delay: Bell 3000 ms, Chime 5000 ms, the
        // stream 60000 ms, each prepared with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BELL), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CHIME), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(60000, 0));
        playlist = new Playlist(Arrays.asList(
                new AudioItem(BELL, "Bell", "", AudioItem.Source.URL),
                new AudioItem(CHIME, "Chime", "", AudioItem.Source.URL)));
        playlist.playlistId = "test";

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the action's last segment is kept, for example STATE_CHANGED.
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String extra = intent.getStringExtra(P + "extra.STATE");
                if (extra == null) {
                    extra = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
                }
                if (extra == null) {
                    extra = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                }
                // The extras are tried in order STATE, NOW_PLAYING_TEXT, ERROR_MESSAGE, and
                // SEEK_POSITION overrides them all, so a seek to 2000 is recorded as
                // "POSITION_CHANGED 2000".
                if (intent.hasExtra(P + "extra.SEEK_POSITION")) {
                    extra = String.valueOf(intent.getIntExtra(P + "extra.SEEK_POSITION", -1));
                }
                events.add(extra != null ? action + " " + extra : action);
            }
        }, filter);

        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        // The intent names AudioService explicitly. A negative index leaves out TRACK_INDEX, for
        // actions that act on the current row.
        Intent intent = new Intent(P + "audio.action." + action, null, app, AudioService.class);
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        // Every command uses startId 1; idling afterwards delivers the broadcasts it posted.
        controller.withIntent(intent).startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    private static void playFor(long millis) {
        // Advances the main looper's clock by the given time and runs what falls due, so the
        // shadow player's completion and error callbacks fire.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void playingARowReportsPreparingThenPlayingWithItsTitleAndDuration() {
        // Index 1 is Chime. The expected order is track change, Preparing, the title, then
        // Playing.
        send("PLAY", 1);

        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Chime",
                "STATE_CHANGED Playing"), events);
        assertTrue(service.isPlaying());
        assertEquals("Chime", service.getTrackTitle());
        // 5000 is the duration given to CHIME in setUp.
        assertEquals(5000, service.getDuration());
        assertEquals(1, playlist.currentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertFalse(service.isStreaming());
    }

    @Test
    public void pauseHoldsThePositionPlayResumesItStopForgetsIt() {
        send("PLAY", 0);
        playFor(1000);
        send("PAUSE", -1);
        assertTrue(service.isPaused());
        // The position read while paused must not move during another simulated second.
        int paused = service.getPosition();
        playFor(1000);
        assertEquals(paused, service.getPosition());

        // the play button sends the current row: a paused row resumes where it was
        send("PLAY", 0);
        assertTrue(service.isPlaying());
        // paused > 0 shows that the first second really played before the pause.
        assertTrue(service.getPosition() >= paused && paused > 0);

        service.seekTo(2000);
        ShadowLooper.idleMainLooper();
        assertEquals("POSITION_CHANGED 2000", events.get(events.size() - 1));

        send("STOP", -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertFalse(service.hasTrack());
        // After STOP there is no track, and both position and duration report -1.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void nextAndPrevMoveAlongThePlaylistAndStopAtItsEndsWhenRepeatIsOff() {
        send("PLAY", 0);
        send("NEXT", -1);
        assertEquals("Chime", service.currentItem().title);
        assertTrue(service.isPlaying());
        events.clear();
        // NEXT on the last row with repeat off sends no broadcast at all.
        send("NEXT", -1);
        assertEquals(new ArrayList<String>(), events);
        send("PREV", -1);
        assertEquals("Bell", service.currentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        // OFF: the last row ends the playback
        send("PLAY", 0);
        // 3100 ms passes Bell's 3000 ms end, so the next row, Chime, starts.
        playFor(3100);
        assertEquals("Chime", service.currentItem().title);
        // 5100 ms passes Chime's 5000 ms end; with repeat off and no later row, playback stops.
        playFor(5100);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // ONE_TRACK: the row plays again
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 1);
        // Under ONE_TRACK, Chime starts again after its 5000 ms.
        playFor(5100);
        assertEquals("Chime", service.currentItem().title);
        assertTrue(service.isPlaying());

        // ALL_TRACKS: after the last row comes the first
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Chime is still playing from the previous step; at its end ALL_TRACKS wraps to index 0,
        // Bell.
        playFor(5100);
        assertEquals("Bell", service.currentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void anAssetRowPlaysFromTheAppsAssetsUnderThePlaylistsFolder() throws IOException {
        // The shadow player matches an asset by the descriptor opened for it, so the tone's 1000
        // ms is registered under a descriptor for the same asset.
        try (android.content.res.AssetFileDescriptor descriptor = app.getAssets().openFd("tone.wav")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(descriptor), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        Playlist assets = new Playlist(Arrays.asList(new AudioItem("tone.wav", "Tone", "", AudioItem.Source.ASSET)));
        service.setPlaylist(assets);
        send("PLAY", 0);
        assertTrue(service.isPlaying());
        assertEquals(1000, service.getDuration());

        // the same file name under a folder the APK does not have
        assets.folder = "nowhere";
        // Playing the row again reports the failure as an ERROR broadcast that carries the row's
        // title.
        send("PLAY", 0);
        assertEquals("ERROR Can't play Tone", events.get(events.size() - 1));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void aRowThatCannotBePlayedGivesAnError() {
        // addException makes setting CHIME as the source throw, so playback fails before it
        // prepares.
        ShadowMediaPlayer.addException(DataSource.toDataSource(CHIME), new IOException("unreachable"));
        send("PLAY", 1);
        assertEquals("ERROR Can't play Chime", events.get(events.size() - 1));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // the player's own error, as for a server that stops answering
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(BELL)).scheduleErrorAtOffset(500, 1, -1004);
        send("PLAY", 0);
        playFor(600);
        assertEquals("ERROR Can't play Bell", events.get(events.size() - 1));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void aStreamRowCountsAsStreaming() {
        // The row's source type STREAM is what makes isStreaming true.
        service.setPlaylist(new Playlist(Arrays.asList(new AudioItem(STREAM, "Live", "", AudioItem.Source.STREAM))));
        send("PLAY", 0);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
    }

    @Test
    public void aLoadedPlaylistGoesToAServiceWithoutOne() {
        Playlist loaded = new Playlist(new ArrayList<AudioItem>());
        // onPlaylistLoaded is static; a service that already holds a playlist keeps its own.
        AudioService.onPlaylistLoaded(loaded);
        ShadowLooper.idleMainLooper();
        assertSame(playlist, service.getPlaylist());

        service.setPlaylist(null);
        // Once the service has no playlist, the expanded playlist is taken over as the same
        // object.
        AudioService.onPlaylistExpanded(loaded);
        ShadowLooper.idleMainLooper();
        assertSame(loaded, service.getPlaylist());
    }
}
