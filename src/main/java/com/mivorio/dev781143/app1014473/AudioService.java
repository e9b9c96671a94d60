/*
 * Plays a playlist's tracks with one MediaPlayer at a time. Playback is driven by action intents
 * arriving in onStartCommand and by bound clients through ServiceBinder. play() releases any old
 * player, records the row as the playlist's current one and prepares a new player asynchronously.
 * onPrepared starts it, onCompletion asks the playlist for the next row, and onError or a failed
 * setup ends in fail(). Every state change goes through setState, which copies it into the
 * playlist and broadcasts it locally. Playlists loaded on worker threads reach the newest service
 * through a weak static reference and are handed over on the main thread.
 */
package com.mivorio.dev781143.app1014473;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a playlist with a MediaPlayer: asset rows from the app's assets (relative to
 * the playlist's folder), every other row from its URL. It is driven by PLAY, PAUSE, STOP, PREV and
 * NEXT intents, moves on at the end of a track as the playlist's repeat and shuffle modes say, and
 * reports what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Stopped is the starting state and the state after stop or fail. Preparing lasts from the set
     * source until onPrepared, and Paused is reached from Playing only.
     */
    public enum PlaybackState
    {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev781143.app1014473.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREV = ACTION_PREFIX + "PREV";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    /**
     * The row to play; absent or negative means no row was named.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev781143.app1014473.extra.TRACK_INDEX";
    /**
     * Taken from every action intent and echoed in each STATE_CHANGED broadcast; nothing else here
     * reads it.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev781143.app1014473.extra.PLAYER_TYPE";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev781143.app1014473.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_STATE = "com.mivorio.dev781143.app1014473.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev781143.app1014473.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev781143.app1014473.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev781143.app1014473.extra.ERROR_MESSAGE";

    /**
     * The service that was created last and is not destroyed; the playlist managers hand their
     * playlists to it.
     */
    private static WeakReference<AudioService> runningService = new WeakReference<>(null);

    /**
     * The row played when PLAY names no row and the playlist has no current row.
     */
    public int startIndex;

    /**
     * When set, a playlist handed to an empty service starts playing at startIndex right away.
     */
    private boolean autoStart;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Used only while there is no playlist. setRepeatMode writes both this and the playlist's
     * mode, while a playlist set later keeps its own mode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private int playerType;
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper, so hand-overs from worker threads run on the thread where the
     * player is used.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A playlist the loader read from file: the running service keeps it for later playing when it
     * has none of its own.
     */
    public static void onPlaylistLoaded(Playlist playlist)
    {
        handOver(playlist);
    }

    /**
     * A playlist the expander made: as onPlaylistLoaded.
     */
    public static void onPlaylistExpanded(Playlist playlist)
    {
        handOver(playlist);
    }

    private static void handOver(final Playlist newPlaylist)
    {
        final AudioService service = runningService.get();

        // With no running service the playlist is dropped; it is not kept for a service created
        // later.
        if (service != null && newPlaylist != null) {
            // The managers run on a worker thread; the player is only touched on the main thread.
            service.mainHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    // Runs on the main thread, so it sees the playlist as it is when the post
                    // runs. A service that already holds a non-empty playlist keeps it.
                    if (service.playlist == null || service.playlist.size() == 0) {
                        service.setPlaylist(newPlaylist);
                        if (service.autoStart) {
                            service.play(service.startIndex);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // A newer service replaces the reference, and onDestroy clears it only while it still
        // points here.
        runningService = new WeakReference<>(this);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent, or one without an action, does nothing.
        String action = intent != null ? intent.getAction() : null;

        if (action != null) {
            // Keeps the last value when the extra is absent, so the type stays until an intent
            // changes it.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                // The row already loaded and paused resumes; any other row plays from the start.
                if (state == PlaybackState.Paused && (index < 0 || isCurrentRow(index))) {
                    resume();
                } else if (index >= 0) {
                    play(index);
                } else if (state != PlaybackState.Playing && state != PlaybackState.Preparing) {
                    // Example: Stopped with current row 3 plays row 3 from the start, and with no
                    // current row it plays startIndex. While Playing or Preparing the intent is
                    // ignored.
                    play(playlist != null && playlist.currentIndex() != -1 ? playlist.currentIndex() : startIndex);
                }
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
                // stop has already released the player, so onDestroy's release finds nothing left.
                stopSelf();
            } else if (ACTION_PREV.equals(action)) {
                // At the first row (last row for NEXT) with nothing to move to, nothing changes.
                if (playlist != null && playlist.previous()) {
                    play(playlist.currentIndex());
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                    play(playlist.currentIndex());
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        // Cleared only if no newer service has replaced the reference.
        if (runningService.get() == this) {
            runningService = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    public String playAction()
    {
        return ACTION_PLAY;
    }

    public String pauseAction()
    {
        return ACTION_PAUSE;
    }

    public String stopAction()
    {
        return ACTION_STOP;
    }

    public String prevAction()
    {
        return ACTION_PREV;
    }

    public String nextAction()
    {
        return ACTION_NEXT;
    }

    public void setAutoStart(boolean autoStart)
    {
        this.autoStart = autoStart;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * The track being played goes on playing; the new playlist is used from the next PLAY, PREV,
     * NEXT or end of track on.
     */
    public void setPlaylist(Playlist playlist)
    {
        // The old playlist keeps the last playbackState it was given; the new one gets the state
        // from the next setState on.
        this.playlist = playlist;
    }

    /**
     * The track loaded into the player, or null when there is none.
     */
    public AudioItem currentItem()
    {
        return currentItem;
    }

    public PlaybackState getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isLoading()
    {
        return state == PlaybackState.Preparing;
    }

    public boolean isStreaming()
    {
        return currentItem != null && currentItem.source.isLive() && state != PlaybackState.Stopped;
    }

    public boolean hasTrack()
    {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public String getTrackTitle()
    {
        if (currentItem == null || currentItem.title == null || currentItem.title.length() == 0) {
            return getString(R.string.no_track);
        }
        return currentItem.title;
    }

    /**
     * Milliseconds into the track, or -1 while nothing prepared is loaded.
     */
    public int getPosition()
    {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /**
     * Length of the track in milliseconds, or -1 when it is not known (nothing prepared, or a live
     * stream).
     */
    public int getDuration()
    {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return player.getDuration();
        }
        return -1;
    }

    public void seekTo(int position)
    {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            // POSITION_CHANGED goes out at once with the requested position, without waiting for
            // the seek to finish.
            player.seekTo(position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // The playlist's mode wins whenever there is a playlist.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private boolean isCurrentRow(int index)
    {
        // Compares the track in the row with the loaded one, not row numbers, so PLAY for a row
        // that now holds the same track resumes it.
        return playlist != null && playlist.isValidIndex(index)
                && AudioItem.isSameTrack(playlist.itemAt(index), currentItem);
    }

    /**
     * Loads row index of the playlist into a new player and prepares it; it starts once prepared.
     */
    private void play(int index)
    {
        // An invalid row changes nothing, and a track that is playing keeps playing.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.itemAt(index);
        // Set before the player is built, so the playlist's current row moves even if the track
        // then fails.
        playlist.setCurrentIndex(index);

        // The old player is released and dropped first, so any late callback from it fails the mp
        // == player checks.
        releasePlayer();
        currentItem = item;
        // TRACK_CHANGED goes out while the state is still the old one; the Preparing broadcast
        // follows only after the source is set.
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = item.url;
                // Example: folder lists/rock and URL a.mp3 open the asset lists/rock/a.mp3; an
                // empty or null folder opens a.mp3 from the assets root.
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    // The AssetFileDescriptor overload exists from API 24; older releases pass the
                    // descriptor, offset and length separately.
                    if (Build.VERSION.SDK_INT >= 24) {
                        player.setDataSource(descriptor);
                    } else {
                        player.setDataSource(descriptor.getFileDescriptor(),
                                descriptor.getStartOffset(), descriptor.getLength());
                    }
                } finally {
                    // Closed whether setDataSource succeeds or throws; the player needs the
                    // descriptor only during that call.
                    descriptor.close();
                }
            } else {
                player.setDataSource(item.url);
            }
            // Reached only after the source is set, so a bad source goes straight to fail without
            // ever entering Preparing.
            setState(PlaybackState.Preparing);
            sendNowPlayingText(getTrackTitle());
            // Returns at once; onPrepared or onError follows later on the main looper.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // A missing asset, a bad URL or a player in the wrong state all end in fail, as a
            // player error does.
            fail(e.getMessage());
        }
    }

    private void resume()
    {
        if (player != null && state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void pause()
    {
        if (player != null && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Only the current player starts; a released player's late callback is ignored.
        if (mp == player) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mp != player) {
            return;
        }
        // The playlist says what follows: the same row again (ONE_TRACK), the next row of its play
        // order, the first again after the last (ALL_TRACKS), or nothing after the last (OFF).
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.currentIndex());
        } else {
            // With no next row the player is released and the state goes to Stopped, but the
            // service keeps running.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if (mp == player) {
            fail("error " + what + ", " + extra);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * The current track can't be played: the player is dropped, the state goes to Stopped and an
     * ERROR broadcast tells which track failed.
     */
    private void fail(String reason)
    {
        Log.w("AudioService", "can't play " + (currentItem != null ? currentItem.url : null) + ": " + reason);
        // currentItem is kept after a failure, and hasTrack turns false only through the Stopped
        // state. Example: a track titled Intro gets the error_unable_to_play text formatted with
        // Intro; with no track the title is empty.
        String title = currentItem != null ? currentItem.title : "";

        releasePlayer();
        setState(PlaybackState.Stopped);

        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play, title));
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer()
    {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        // The playlist follows every change while it is this service's playlist; a replaced
        // playlist keeps the last state it was given.
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNowPlayingText(String text)
    {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action)
    {
        Intent intent = new Intent(action);
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must include that
        // category or it will not match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
