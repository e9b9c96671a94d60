/*
 * Drives Audio574620's player screen end to end under Robolectric and checks what each control
 * does to the real AudioService and to the views. Setup saves a playlist file, binds the service
 * through the application shadow, starts the activity, and then lays out the list so its rows
 * exist. runStartedServices stands in for the system: it delivers every intent the screen starts,
 * either to the bound AudioService or to a fresh IntentService, idling the main looper between
 * deliveries. Tests then tap rows, buttons and menu items, and read back player state, view text,
 * visibility, toasts and started activities.
 */
package com.mivorio.dev781143.app1014473;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The player controls of Audio574620 from the app's start: the real AudioService bound and its
 * started intents run, the track arrays' playlist as a fresh saved file (so nothing is fetched),
 * the remote rows given durations in the MediaPlayer shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    /**
     * Both addresses are only keys for the MediaPlayer shadow. No server answers them in this
     * class.
     */
    private static final String CHIME = "http://127.0.0.1:8000/audio/chime.wav";
    private static final String STREAM = "http://127.0.0.1:8000/stream";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> player;
    private ActivityController<Audio574620> controller;
    private Audio574620 screen;

    @Before
    public void setUp() throws Exception {
        PlaylistManagerTest.freshBroadcasts();
        // Registering a duration (5000 ms and 60000 ms) for each remote data source lets the
        // shadow player prepare them; unregistered sources would not play. The 5000 ms duration is
        // what makes the total read "0:05".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CHIME), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).fromResources(app,
                R.array.Audio574620_track_files, R.array.Audio574620_track_titles,
                R.array.Audio574620_track_descriptions, R.array.Audio574620_track_types);
        // Setting the playlist id to the activity's class name marks the saved list as belonging
        // to this screen. The file name matches the FILE used by PlaylistManagerTest, so the
        // screen's load finds it.
        builder.playlistId = Audio574620.class.getName();
        new Playlist.PlaylistLoader(builder.build()).save(app, "Audio574620_playlist.json");

        player = Robolectric.buildService(AudioService.class).create();
        // Any bindService call for AudioService now connects to this one created instance, so the
        // screen and the started intents both act on the same player object that the tests
        // inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), player.get().onBind(null));
        controller = Robolectric.buildActivity(Audio574620.class).setup();
        screen = controller.get();
        // Runs the intents the activity started during setup, such as the playlist load, before
        // any test touches the screen.
        runStartedServices();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Without a measure and layout pass, the RecyclerView has no view holders, and
        // findViewHolderForAdapterPosition in row() would return null. A height of 2000 leaves
        // room for every row.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
    }

    /** The host's part: runs what the screen started, the player's intents through the bound one. */
    private void runStartedServices() throws Exception {
        Intent intent;
        // Idling first lets work posted by the last click or option run, including any
        // startService it makes.
        ShadowLooper.idleMainLooper();
        // getNextStartedService consumes the queue, so each intent is delivered once. Intents
        // started while handling one are picked up on later turns of the loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (cls == AudioService.class) {
                // AudioService intents go to the shared bound instance instead of a new service,
                // with flags 0 and start id 1.
                player.withIntent(intent).startCommand(0, 1);
            } else if (IntentService.class.isAssignableFrom(cls)) {
                // Other IntentServices, such as the playlist managers, are built fresh with the
                // intent. onHandleIntent runs directly on the test thread because it is protected
                // in IntentService and would otherwise run on its worker thread.
                Object service = Robolectric.buildService(cls.asSubclass(IntentService.class), intent).create().get();
                Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private View row(int index) {
        // Throws a NullPointerException if the row at that adapter position has not been laid out.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        runStartedServices();
    }

    private void option(int id) throws Exception {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        runStartedServices();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void playChime() throws Exception {
        // Row 1 is the "Chime" track, whose remote source has the 5000 ms duration registered in
        // setUp.
        row(1).performClick();
        runStartedServices();
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        playChime();
        assertEquals(AudioService.PlaybackState.Playing, player.get().getState());
        assertEquals("Chime", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals("0:05", text(R.id.time_total));
        // the bar follows the player once a second
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pauseShowsPlayAndMakesTheTimeBlink() throws Exception {
        playChime();
        click(R.id.pause);
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        boolean hidden = false;
        boolean visible = false;
        // Four steps of 500 ms cover two seconds of the blink. The test only needs the time view
        // to be seen both hidden and visible at some step, not a fixed phase.
        for (int i = 0; i < 4; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            hidden |= !shown(R.id.time_current);
            visible |= shown(R.id.time_current);
        }
        assertTrue(hidden && visible);
        // closing the screen stops the blink
        controller.pause().stop().destroy();
        boolean shown = shown(R.id.time_current);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(shown, shown(R.id.time_current));
    }

    @Test
    public void nextAndPrevChangeTheRowPlayed() throws Exception {
        playChime();
        click(R.id.next);
        assertEquals("Live stream", text(R.id.track_title));
        assertTrue(player.get().isStreaming());
        click(R.id.prev);
        assertEquals("Chime", text(R.id.track_title));
        assertTrue(player.get().isPlaying());
    }

    @Test
    public void stopShowsPlayAndBlanksTheTitle() throws Exception {
        playChime();
        option(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, player.get().getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        playChime();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener with fromUser true, as a drag would. The idle lets the seek and the
        // label update run before the position is read.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        ShadowLooper.idleMainLooper();
        assertTrue(player.get().getPosition() >= 3000);
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void modeIndicatorsCycleWithToastsAndTheSubmenusCheckTheStoredMode() throws Exception {
        String[] toasts = {"repeating_current_song", "repeating_all_songs", "repeat_is_off"};
        int[] checked = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        // Each click advances the repeat mode one step, from single to all to off. Each step is
        // checked both by its toast and by which submenu item onPrepareOptionsMenu marks as
        // checked.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(string(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertTrue(preparedMenu().findItem(checked[i]).isChecked());
        }
        click(R.id.indicator_shuffle);
        assertEquals(string("audio_shuffle_is_on"), ShadowToast.getTextOfLatestToast());
        assertTrue(preparedMenu().findItem(R.id.shuffle_mode_on).isChecked());
        click(R.id.indicator_shuffle);
        assertEquals(string("audio_shuffle_is_off"), ShadowToast.getTextOfLatestToast());
        assertTrue(preparedMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    private String string(String name) {
        // Strings are looked up by resource name at run time. A missing name yields id 0, and
        // getString then throws.
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    /**
     * A new MenuBuilder inflated from the options menu resource, then passed to
     * onPrepareOptionsMenu, shows which items the screen checks for the stored modes without going
     * through an action bar.
     */
    private Menu preparedMenu() {
        Menu menu = new MenuBuilder(screen);
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void shareFromTheRowMenuAndTheOptionsMenuSendsTheListeningToText() throws Exception {
        // The context menu is built from row 1's view and searched by title for the share item, so
        // the test does not depend on the item's position.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(1).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(string("audio_context_menu_share"))) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        // getNextStartedActivity consumes the intent, so the later read after option(R.id.share)
        // sees only the share started from the options menu.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Chime " + CHIME, sent.getStringExtra(Intent.EXTRA_TEXT));

        playChime();
        option(R.id.share);
        assertEquals("Listening to Chime " + CHIME,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackShowsItsToast() throws Exception {
        // Nothing has been played in this test, so there is no current track to go to.
        option(R.id.goto_current_track);
        assertEquals(string("no_current_track"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRowThatCannotBePlayedShowsTheErrorText() throws Exception {
        // With this exception registered, the shadow player throws the IOException when the Chime
        // source is set, so the title shows the error text in place of the track name.
        ShadowMediaPlayer.addException(DataSource.toDataSource(CHIME), new IOException("unreachable"));
        playChime();
        assertEquals("Can't play Chime", text(R.id.track_title));
    }
}
