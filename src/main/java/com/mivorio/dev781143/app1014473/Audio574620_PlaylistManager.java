/*
 * Handles load, expand, save and cancel requests, which the IntentService base runs one at a time
 * on a worker thread, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus in shared preferences so that other components can query progress through the
 * static isLoading, isSaving and isExpanding checks. The static currentPlaylist links the actions:
 * a successful load or expand sets it, and expand and save read it, so a load or
 * setCurrentPlaylist has to come before either of them. Cancel requests arrive on the main thread
 * in onStartCommand and set flags on the loader and expander that the worker thread checks
 * afterwards.
 */
package com.mivorio.dev781143.app1014473;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper service to load, expand and save playlists.
 */

public class Audio574620_PlaylistManager extends IntentService {

    /**
     * These fields are volatile because the worker thread assigns them in onHandleIntent, while
     * onStartCommand and onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Nothing shown resets this once a cancel intent sets it, so it holds for the rest of this
     * instance's life; load checks it after loading and expand checks it before building.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written by setStatus; onDestroy reads it to decide whether a save is
     * in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Being static, the playlist outlives this service instance, so an expand or save handled by a
     * later instance still finds the playlist an earlier load produced.
     */
    private static Playlist currentPlaylist;

    public Audio574620_PlaylistManager() {
        super("Audio574620_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so onHandleIntent and broadcastError can
        // rely on this field being set.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop unfinished work, unless a playlist is being saved
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent joins the worker queue, so a
        // cancel reaches a loader or expander that is busy with an earlier intent; the cancel
        // intent is still queued by super and does nothing in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which also cancels any pending loader or
            // expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 86400000 ms is 24 hours; createLoadIntent passes 0, and loadPlaylist
            // skips the age check when the value is zero or less.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A missing filename leaves EXTRA_FILENAME out of the error broadcast, since
            // broadcastError only adds non-null values.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked after loading because the main thread can flag the loader
            // while the load is running; a cancelled load discards its result and leaves
            // currentPlaylist unchanged.
            if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null result reaches here with the status loadPlaylist set, such as STALE,
            // NOT_FOUND or ERROR_LOADING, and the NOT_LOADED broadcast carries it so receivers can
            // tell these cases apart.
            if (playlist != null) {
                Intent i = new Intent();
                i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is assigned before the broadcast is sent, so a receiver that
                // calls getCurrentPlaylist sees the new playlist.
                currentPlaylist = playlist;
                i.putExtra(EXTRA_FILENAME, filename);
                i.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                broadcastManager.sendBroadcast(i);
            }
            else {
                Intent i = new Intent();
                i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String baseName = playlist.playlistId;
            boolean saveAfter = false;
            Playlist newPlaylist = null;

            // A missing extra gives id 0, so callers must supply all four ids as string-array
            // resources for getStringArray to succeed.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // "".equals(null) is false, so a null filename still reads the save flag; savePlaylist
            // then rejects the null name and reports ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.playlistId);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    this.expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.baseName);
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                    // These settings are copied so the expanded playlist keeps the storage key,
                    // source, shuffle mode and repeat mode of the one it replaces.
                    expander.storageKey = playlist.storageKey;
                    expander.source = playlist.source;
                    expander.shuffleMode = playlist.shuffleMode;
                    expander.repeatMode = playlist.repeatMode;

                    newPlaylist = expander
                            .withEntries(files, titles, descriptions, trackTypes)
                            .build();
                }
            }
            // The main thread may cancel the expander while build runs, and a cancelled build
            // counts as cancelled even if it returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, baseName);
                return;
            }
            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist, before currentPlaylist is replaced by it.
                AudioService.onPlaylistExpanded(newPlaylist);

                Intent i = new Intent();
                i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = newPlaylist;
                i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.playlistId);
                broadcastManager.sendBroadcast(i);

                // Now we might need to save to file.
                if (saveAfter) {
                    savePlaylist(newPlaylist, filename);
                    return;
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, baseName);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // If nothing has been loaded or expanded yet, saved is null and savePlaylist reports
            // ERROR_SAVING.
            Playlist saved = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(saved, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Replacing the loader field lets onDestroy see this saving loader and, because the status is
     * SAVING, leave it running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Use a loader to save the playlist
            loader = new Playlist.PlaylistLoader(playlist);

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
                saved = true;
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }
        // A null playlist, a null or empty filename, or an IOException during the write each end
        // here with ERROR_SAVING and an error broadcast.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Set the status and store it in the preferences
     */

    private void setStatus(PlaylistStatus status) {
        // commit writes synchronously on the worker thread, so getStatus called from another
        // component sees the new value once this returns.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MANAGER_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries the current status so receivers can tell which stage failed or was
        // cancelled.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Check in playlist manager preferences if the PlaylistManager is loading a playlist.
     */
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as loading here and also as saving in isSaving.
        PlaylistStatus preference = getStatus(context);
        return (preference == PlaylistStatus.LOADING || preference == PlaylistStatus.EXPANDING);
    }

    /**
     * Check if the Playlist Manager is saving a playlist.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus preference = getStatus(context);
        return (preference == PlaylistStatus.SAVING || preference == PlaylistStatus.EXPANDING);
    }

    /**
     * Check if the Playlist Manager is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus preference = getStatus(context);
        return (preference == PlaylistStatus.EXPANDING);
    }

    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus preference = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_PLAYLIST_MANAGER_STATUS)) {
                // The stored string only ever comes from setStatus through name(), so valueOf maps
                // it back to the same constant.
                String preferenceName = prefs.getString(PREF_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
                preference = PlaylistStatus.valueOf(preferenceName);
            }
        }
        return preference;
    }

    /**
     * The current time is taken before start, and loader.timestamp is compared with it; for
     * example, with a limit of 86400000 and a timestamp 90000000 ms earlier, ageMs 90000000
     * exceeds the limit and the result is STALE with null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            long now = System.currentTimeMillis();
            loader.start(this, filename);
            // A cancelled or finished loader returns null with ERROR_LOADING (a cancel is then
            // reported as CANCELLED_LOADING by onHandleIntent).
            if (loader.isCancelled() || loader.isFinished()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            } else {
                long ageMs = now - loader.timestamp;
                // A negative age, meaning a timestamp later than now, is also treated as STALE,
                // while a limit of zero or less accepts any age.
                if (maxAgeMillis > 0 && (ageMs < 0 || ageMs > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.load(this);
                // AudioService is told about the playlist before onHandleIntent stores it in
                // currentPlaylist.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
        } catch (FileNotFoundException fnfex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio574620_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Get the action prefix
     */

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Action names use this prefix, while extra keys use EXTRA_PREFIX, which lacks the Audio574620
     * part; receivers build their filters from getActionPrefix because the broadcast action
     * constants are private.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev781143.app1014473.Audio574620.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev781143.app1014473.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Names the preferences file in which setStatus stores the status under the STATUS key.
     */
    private static final String PREFS_PLAYLIST_MANAGER_NAME = "com.mivorio.dev781143.app1014473.Audio574620.PlaylistManager";
    private static final String PREF_PLAYLIST_MANAGER_STATUS = "STATUS";

    /**
     * Create a new intent to load a playlist
     */

    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component targets this service, and the max age of 0 turns off the
        // staleness check, so a saved playlist of any age loads.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio574620_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
