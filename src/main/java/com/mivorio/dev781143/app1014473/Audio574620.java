/*
 * Shows a playlist of audio tracks in a RecyclerView and controls a bound AudioService by sending
 * it play, pause, stop, previous and next intents. The playlist is built from string-array
 * resources, or, when those resources are expandable, it comes from Audio574620_PlaylistManager,
 * which loads, expands and saves it in a service and reports back through local broadcasts.
 * onStart binds the player service and registers the three broadcast receivers, and onStop unbinds
 * and unregisters them, so playback updates reach the screen only between those two calls. Shuffle
 * and repeat modes are kept in shared preferences and pushed into both this screen's playlist and
 * the one the service holds. Long-pressing a row opens a context menu for track info, sharing,
 * caching through AudioCacheService, and setting the track as a ringtone, notification or alarm
 * sound once write-settings and storage permissions are granted.
 */
package com.mivorio.dev781143.app1014473;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons, and it is passed three times
 * to PlaylistAdapter in refreshPlaylistView as the adapter's listeners, so row clicks and row
 * context menus come back into this class's fields and methods.
 */
public class Audio574620 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.RowClickListener, PlaylistAdapter.RowContextMenuListener {
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsThenApply;
     * onActivityResult matches it to resume a pending set-as-sound. It differs from 1 to 3, which
     * serve as runtime permission request codes.
     */
    private static final int REQUEST_CODE_CAN_WRITE_SETTINGS = 50;

    // request codes and context menu groups for setting a track as a sound
    private static final int SET_AS_RINGTONE = 1;
    /**
     * The SET_AS_ values are used three ways: as context menu group ids, as runtime permission
     * request codes and as pendingRequestCode, so onRequestPermissionsResult can map a grant
     * straight back to the sound type.
     */
    private static final int SET_AS_NOTIFICATION_SOUND = 2;
    private static final int SET_AS_ALARM_SOUND = 3;

    /**
     * Context menu group ids. onContextItemSelected switches on the group id and reads the row
     * from the item id, so each of these must stay distinct from the SET_AS_ values 1 to 3.
     */
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE = 12;
    private static final int CONTEXT_MENU_STOP_CACHING = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_START_CURRENT_TRACK_AT_BEGINNING = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_CURRENT_TRACK_POSITION = 18;
    private static final int CONTEXT_MENU_DELETE_CACHE_COPY = 19;

    /**
     * File name given to the playlist manager for LOAD, SAVE and EXPAND, and to createLoadIntent
     * for cache-and-play, so all of those paths read and write the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio574620_playlist.json";
    /**
     * Storage key set on each PlaylistBuilder here, both when building from resources in onCreate
     * and before expanding in openPlaylistManager.
     */
    private static final String PLAYLIST_STORAGE_KEY = "Audio574620/playlist_1014473_781143_574620";

    private static boolean verboseLogging = true;
    /**
     * Static checker shared by every instance of this screen and used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Read through AppIdentity in onCreate and used to name the app in share text when no track
     * text can be built.
     */
    int appId = -1;
    /**
     * pendingRequestCode and pendingTrackIndex hold the sound type and row chosen while a
     * permission dialog or the settings screen is open. -1 means nothing is pending, and the shown
     * completion and cancel paths reset both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    // to handle list row items:
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text put in the track title, kept even when the title view has not been found yet. It
     * is saved and restored across recreation and compared with the no_track string to decide
     * whether a new title may replace it.
     */
    private String statusText;

    /**
     * One Toast reused by showToast, so quick mode changes replace the text on screen instead of
     * queuing separate toasts.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * Tints for the transport controls and mode indicators. These starting values stay until
     * applyThemeColor replaces them in onCreate and in onToolbarSwatchReady.
     */
    private int primaryTint = 0xdfffffff;
    private int secondaryTint = 0xdfffffff;

    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy. Nearly every handler
     * checks it for null before building an intent from its action getters.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set by cacheConnection. When it is false or cacheService is null, the cache menu actions
     * fall back to starting AudioCacheService with intents.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated in onCreateDialog(2) and filled by onPrepareDialog(2) from the trackInfo fields
     * below.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, read from its scroll view in onSaveInstanceState,
     * reapplied by a posted scroll in onPrepareDialog, and reset to 0 each time new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfoFields and stored in the saved bundle, so
     * the info dialog can be filled again after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is parcelled into the saved bundle so a recreated
     * activity knows a fetch was under way, and it is cleared by showTrackInfo, by cancelling the
     * progress dialog and in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * Running info task, kept so cancelling the progress dialog or onDestroy can stop it.
     */
    BaseTrackInfoTask pendingTask;
    /**
     * Volatile because it is compared from isNewHtml. A live stream's info is fetched only when
     * its url differs from this value.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need the playlist manager. It decides whether onStop saves the
     * playlist to file and whether onRestart resumes ads.
     */
    private boolean playlistExpandable;
    /**
     * When true and no auto-play track is set, the next service connection or playlist refresh
     * starts track 0. onCreate resets it to false.
     */
    private boolean reloadPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainedInstance;
    /**
     * refreshItem is the menu's refresh entry while the menu exists. refreshProgress records a
     * request to animate that arrived while refreshItem was null, and onCreateOptionsMenu replays
     * it. needRefresh decides whether the refresh entry stays in the menu.
     */
    private MenuItem refreshItem;
    private boolean refreshProgress;
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be open. It is saved so the dialog's content
     * survives recreation, and cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. It may differ from the service's playlist, and
     * isPlayingCurrentPlaylist compares the two with matches.
     */
    private Playlist playlist;
    private CacheObserver cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBound is true only between onServiceConnected and an unbind or disconnect.
     * bindRequested stops onStart from binding again while an earlier bind is still waiting to
     * connect.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches checked when building and handling the row context menu. They start true
     * and are not changed by the code shown.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the next blink tick applies to the current-time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity. It is used to post dialog changes out of task callbacks and out of
     * onPrepareDialog.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Row to start once both the playlist and the service are ready, taken from the launch
     * intent's AutoPlayTrack extra. It is reset to -1 after use, so it fires only once.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. It makes the service's playlist and this screen's playlist
     * agree, then applies any pending auto-play or reload.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder holds the service through a reference whose get() result is stored here.
            // The null checks that follow cover a null result.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            // Refreshes the seek bar, times and buttons right away, before the playlists are made
            // to agree below.
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            // If the service already holds a non-empty playlist that matches this one, this screen
            // adopts the service's instance so its cursor and state follow playback. If the
            // service holds nothing, this playlist is handed over. A different non-empty playlist
            // in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;
                        // startIndex 0 and autoStart false so that attaching a playlist does not
                        // by itself start playback.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // A pending auto-play row takes priority over reloadPending. Both are cleared once
                // one of them has been used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                } else if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Merges entries from the shared cache file before switching the service to this
            // screen's own cache file. The order matters, because the merge must happen before the
            // current file changes.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheServiceBound = true;
            cacheService.mergeCacheFile("audio_cache.dat");
            cacheService.setCurrentFile("Audio574620_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    // toggles the current time text while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            // Each tick flips the current-time text between visible and invisible. startBlink runs
            // the timer while playback is paused, and stopBlink ends it and leaves the text
            // visible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service's position into the seek bar and the time text. It reposts itself each
     * second only while the service reports playing, so polling stops on its own after a pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position, and 0:00 is shown.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Makes cache states agree with playback and connectivity, working off the main thread and
     * reading the activity's fields directly. The activity field must be set before execute,
     * because doInBackground dereferences it. The result tells onPostExecute whether the list
     * needs redrawing.
     */
    class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        Audio574620 activity;

        @Override
        protected Boolean doInBackground(Object... params)
        {
            boolean changed = false;

            // Without a playlist or a bound cache service there is nothing to check, and false is
            // returned.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean onWifi;
                boolean onNetwork;

                // Connectivity is sampled once per run, so every row in this pass is judged on the
                // same Wi-Fi and network state.
                onWifi = NetworkCheck.isWifi();
                onNetwork = NetworkCheck.isNetworkAvailable();

                if (activity.audioService != null) {
                    boolean isPlaylistCurrent;
                    AudioItem currentItem;
                    int count;
                    CacheItem cacheItem;
                    CacheItem.CacheState cacheState;

                    // When the service is playing another playlist, AudioItem.empty() is used as
                    // the comparison item for isActive.
                    isPlaylistCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    currentItem = isPlaylistCurrent ? activity.audioService.currentItem() : AudioItem.empty();
                    count = activity.playlist.size();

                    // The loop checks isCancelled on each row, so cancelling the task in onStop
                    // ends the pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.itemAt(i);

                        if (item != null) {
                            final String url = item.url;
                            final boolean isActive = item.matches(currentItem);

                            if (activity.cacheService.isDownloaded(url)) {
                                cacheItem = activity.cacheService.getCacheItem(url);

                                // Rows marked keep lose their download flag when off Wi-Fi or when
                                // their file is gone. An unkept DOWNLOADED row gets the flag back
                                // when on Wi-Fi with its file present, and otherwise falls to
                                // NONE. For example, an unkept DOWNLOADED row on mobile data
                                // becomes NONE and sets changed.
                                if (cacheItem.keep) {
                                    if (!onWifi || !activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setDownloadFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setDownloadFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Read from the CacheItem fetched before the updates above.
                                cacheState = cacheItem.state;

                                // QUEUED rows start downloading when any network is available,
                                // skipping live and uncacheable sources. Rows left in PLAYING or
                                // STREAMING that are no longer the active track become STOPPED.
                                if (onNetwork && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.startDownload(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistCurrent || !isActive)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The active row's cache status follows the player: STREAMING or
                            // PLAYING while playing, depending on isStreaming, and PAUSED while
                            // paused.
                            if (isPlaylistCurrent && isActive) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player service bound, only the keep and downloaded rules are
                    // applied. There is no active track to mirror.
                    int count = activity.playlist.size();
                    CacheItem cacheItem;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.itemAt(i);

                        if (item != null) {
                            final String url = item.url;

                            if (activity.cacheService.isDownloaded(url)) {
                                cacheItem = activity.cacheService.getCacheItem(url);

                                if (cacheItem.keep) {
                                    if (!onWifi || !activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setDownloadFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setDownloadFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed)
        {
            // The list is redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter;

                adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio"; //$NON-NLS-1$
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio574620_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Reachability is decided by the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Runs on return from the write-settings screen. It checks the permission again instead of
     * trusting resultCode. If the permission is granted and a request is pending, it moves on to
     * the storage-permission step; otherwise the pending pair is cleared. super is called for
     * every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case REQUEST_CODE_CAN_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Write-settings is a runtime permission only from API 23 (M), so earlier releases return
     * true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service. PHONE_TYPE_NONE is the case where
     * ringtone entries are hidden and setting a ringtone is refused.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager;

        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the two mode indicators. A null view is ignored.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {

                        // Play hands this playlist to the service and starts at the playlist's
                        // current index, or at 0 when there is no playlist.
                        audioService.setPlaylist(playlist);

                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.playAction(), null,
                                Audio574620.this, audioService.getClass());

                        intent.putExtra("com.mivorio.dev781143.app1014473.extra.TRACK_INDEX", playlist != null ? playlist
                                .currentIndex() : 0);
                        intent.putExtra("com.mivorio.dev781143.app1014473.extra.PLAYER_TYPE", 0);

                        startService(intent);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.pauseAction(), null,
                                Audio574620.this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.stopAction(), null,
                                Audio574620.this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // When the service is playing this playlist, prev and next go to the service.
                    // Otherwise only this playlist's cursor moves and the rows are redrawn, and no
                    // audio starts.
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.prevAction(), null,
                                Audio574620.this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio574620.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.nextAction(), null,
                                Audio574620.this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio574620.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Shuffle toggles between two states. The toast text says which state is now
                // active.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode;

                    shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast at each step.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode;

                    repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * onCreateRowContextMenu puts the row in the item id and the action in the group id. An item
     * with id -1 and any unknown group go to super, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index;

        index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem;
                        audioItem = playlist.itemAt(index);
                        if (audioItem != null) {
                            // Remembers the item, then shows progress dialog 3, whose
                            // onPrepareDialog starts the info fetch for pendingItem.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // The three set-as cases share one flow: with write-settings granted they go
                // straight to the storage-permission step, and otherwise they ask first and resume
                // in onActivityResult.
                case SET_AS_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(SET_AS_RINGTONE, index);
                        } else {
                            requestWriteSettingsThenApply(SET_AS_RINGTONE, index);
                        }
                    }
                    break;

                case SET_AS_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(SET_AS_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsThenApply(SET_AS_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;

                case SET_AS_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(SET_AS_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsThenApply(SET_AS_ALARM_SOUND, index);
                        }
                    }
                    break;

                case CONTEXT_MENU_SHARE:
                    Intent intent = null;

                    if (shareEnabled) {
                        AudioItem audioItem;

                        if (playlist != null) {
                            audioItem = playlist.itemAt(index);
                            if (audioItem != null) {
                                String playingText;

                                playingText = buildNowPlayingText(audioItem);

                                // Falls back to a line naming the app when the built text is
                                // empty.
                                if (playingText.length() == 0) {
                                    playingText = getString(R.string.listening_to,
                                            AppIdentity.getName(this, appId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain"); //$NON-NLS-1$
                                intent.putExtra(Intent.EXTRA_TEXT, playingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Builds a PLAY intent for the chosen row, wraps it in a PendingIntent and gives
                // it to the downloader with autoplay on, so playback can start once the file is
                // cached. The intent also carries a nested PendingIntent that reloads the playlist
                // file.
                case CONTEXT_MENU_CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem;

                        audioItem = playlist.itemAt(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            PendingIntent pendingIntent;
                            int pendingIntentId;
                            String title;
                            Playlist currentPlaylist;

                            // Each PendingIntent gets its own id from PendingIntentIds.next. With
                            // flags 0, an equal intent under a reused request code would return
                            // the existing PendingIntent instead of a new one.
                            pendingIntentId = PendingIntentIds.next();
                            currentPlaylist = playlist;
                            title = audioItem.title;

                            Intent serviceIntent;
                            serviceIntent = new Intent("com.mivorio.dev781143.app1014473.audio.action.PLAY", //$NON-NLS-1$
                                    null, this, AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev781143.app1014473.extra.TRACK_INDEX", index);
                            serviceIntent.putExtra("com.mivorio.dev781143.app1014473.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                serviceIntent.putExtra("com.mivorio.dev781143.app1014473.extra.PLAYLIST_ID",
                                        currentPlaylist.playlistId);
                            }
                            serviceIntent.putExtra("com.mivorio.dev781143.app1014473.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio574620_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.mivorio.dev781143.app1014473.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio574620_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev781143.app1014473.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, 0));

                            pendingIntent = PendingIntent.getService(this, pendingIntentId,
                                    serviceIntent, 0);

                            // Without a PendingIntent the service cannot be started later, so the
                            // user is told and nothing is queued.
                            if (pendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                break;
                            }

                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent carrying the url, autoplay true and the same PendingIntent
                            // starts the service.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.url, false, true,
                                        pendingIntent);
                            } else {
                                Intent downloadIntent;
                                downloadIntent = new Intent(
                                        "com.mivorio.dev781143.app1014473.AudioCache.action.DOWNLOAD", //$NON-NLS-1$
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev781143.app1014473.extra.FROM_URI",
                                        audioItem.url);
                                downloadIntent.putExtra("com.mivorio.dev781143.app1014473.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev781143.app1014473.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Same paths as cache-and-play, but nothing starts playback when the download
                // ends.
                case CONTEXT_MENU_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem;

                        audioItem = playlist.itemAt(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.url);
                            } else {
                                Intent serviceIntent;
                                serviceIntent = new Intent("com.mivorio.dev781143.app1014473.AudioCache.action.DOWNLOAD", //$NON-NLS-1$
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev781143.app1014473.extra.FROM_URI",
                                        audioItem.url);
                                serviceIntent.putExtra("com.mivorio.dev781143.app1014473.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                // Stopping a download needs the bound cache service, and without it nothing
                // happens.
                case CONTEXT_MENU_STOP_CACHING:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem;

                        audioItem = playlist.itemAt(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                // Both entries start the row through playTrack.
                case CONTEXT_MENU_PLAY:
                case CONTEXT_MENU_START_CURRENT_TRACK_AT_BEGINNING:
                    playTrack(index);
                    break;

                // Pause and stop act only when this playlist is the service's and the row can be
                // played. The action goes to whatever track the service has, not to the row as
                // such.
                case CONTEXT_MENU_PAUSE:
                    if (audioService != null
                            && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.canPlayIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.pauseAction(), null,
                                Audio574620.this, audioService.getClass()));
                    }
                    break;

                case CONTEXT_MENU_STOP:
                    if (audioService != null
                            && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.canPlayIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.stopAction(), null,
                                Audio574620.this, audioService.getClass()));
                    }
                    break;

                // When this playlist is playing, the service seeks to 0 and the row's saved
                // progress is zeroed. Otherwise only the cache's saved progress is zeroed. The
                // rows are redrawn only if one of these happened.
                case CONTEXT_MENU_RESET_CURRENT_TRACK_POSITION:
                    if (audioService != null && playlist != null) {
                        boolean consumed;
                        consumed = false;

                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.canPlayIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.idAt(index), 0);
                            }
                            consumed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.idAt(index), 0);
                            consumed = true;
                        }

                        if (consumed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_DELETE_CACHE_COPY:
                    if (playlist != null) {
                        AudioItem audioItem;

                        audioItem = playlist.itemAt(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.url);
                            } else {
                                Intent serviceIntent;
                                serviceIntent = new Intent("com.mivorio.dev781143.app1014473.AudioCache.action.DELETE", //$NON-NLS-1$
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev781143.app1014473.extra.FROM_URI",
                                        audioItem.url);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Stores the pending pair before asking. OK opens the system write-settings screen for this
     * package and comes back through onActivityResult, while Cancel, any other button or
     * dismissing the dialog clears the pair.
     */
    private void requestWriteSettingsThenApply(final int typeID, final int index)
    {
        pendingRequestCode = typeID;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent;
                                intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" +
                                        "com.mivorio.dev781143.app1014473"));
                                startActivityForResult(intent,
                                        REQUEST_CODE_CAN_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Sets up the controls and the list, restores the info-dialog state, then obtains the
     * playlist: it asks the manager to load it, builds it from resources, or waits for a load
     * already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        ViewStub stub;
        ImageButton button;

        super.onCreate(savedInstanceState);

        // The service, ringtone and playlist receivers are registered on this local manager in
        // onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio574620_activity_title);

        // The stub is inflated with the music controls layout. NO_ID leaves the inflated root's
        // own id as it is.
        stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // If inflation gives no view, the stub is hidden.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Row count changes do not resize the list view itself, so setHasFixedSize can skip full
        // layout passes.
        recyclerView = findViewById(R.id.recycler);

        // size of the RecyclerView will not change:
        recyclerView.setHasFixedSize(true);

        // LinearLayoutManager is used here: vertical layout manager by default
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app's id has not been read yet.
        if (appId == -1) {
            appId = AppIdentity.getId(this);
        }

        boolean checkLoading;

        // checkLoading becomes true when the info dialog was open or a fetch was running. That
        // forces a playlist reload with no age limit below.
        if (savedInstanceState != null) {
            checkLoading = savedInstanceState.getBoolean("ShowingTrackInfo"); //$NON-NLS-1$
            showingTrackInfo = checkLoading;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A parcelled pendingItem means the progress dialog and its fetch were live when state
            // was saved.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo"); //$NON-NLS-1$
            if (pendingItem != null) {
                checkLoading = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle"); //$NON-NLS-1$
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum"); //$NON-NLS-1$
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist"); //$NON-NLS-1$
            trackInfoYear = savedInstanceState.getString("TrackInfoYear"); //$NON-NLS-1$
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast"); //$NON-NLS-1$
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription"); //$NON-NLS-1$
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0); //$NON-NLS-1$
            // Restores the title text so it shows before the service connects.
            statusText = savedInstanceState.getString("StatusText"); //$NON-NLS-1$
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // restart the refresh animation of the menu item after a screen rotation
            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            checkLoading = false;
        }

        Intent intent;

        intent = getIntent();

        if (intent != null) {
            // A row to auto-play, -1 when the launch intent has none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1); //$NON-NLS-1$
        }

        reloadPending = false;

        // A new LOAD or resource build happens only when the manager is not already loading for
        // this screen.
        if (!Audio574620_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio574620_track_types,
                    R.array.Audio574620_track_files);
            if (playlistExpandable) {

                // An expandable playlist gets the refresh menu entry.
                needRefresh = true;

                // Age limit in milliseconds: 86400000 is 24 × 60 × 60 × 1000, one day.
                long maxAge;

                // reload immediately while track info is showing or being fetched
                maxAge = !showingTrackInfo && !checkLoading ? 86400000L : 0L;

                // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // makes PlaylistManagerReceiver start an expand instead.
                intent = new Intent(
                        "com.mivorio.dev781143.app1014473.Audio574620.PlaylistManager.action.LOAD",
                        null, Audio574620.this,
                        Audio574620_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev781143.app1014473.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);
                intent.putExtra("com.mivorio.dev781143.app1014473.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                startService(intent);
            } else {
                // all of the track item strings are defined in string resources
                Playlist.PlaylistBuilder builder;
                Playlist.PlaylistBuilder resourceBuilder;

                builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = PLAYLIST_STORAGE_KEY;
                resourceBuilder = builder.fromResources(this,
                        R.array.Audio574620_track_files,
                        R.array.Audio574620_track_titles,
                        R.array.Audio574620_track_descriptions,
                        R.array.Audio574620_track_types);
                // The resource-built playlist takes the saved modes and uses the class name as its
                // id. refreshPlaylistView then attaches it to the list.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // A load is already running, for example after a rotation. No new request is sent, and
            // on a fresh start only the expandable and refresh flags are worked out.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio574620_track_types,
                        R.array.Audio574620_track_files);
                needRefresh = playlistExpandable;
            }
            // if expansion is in progress when the activity is restored,
            // make sure some progress is shown:
            if (Audio574620_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // the volume keys control the music stream:
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.init();

        // Rotation at creation, kept in lastRotation.
        Display display;
        display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColor to take the tint from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Second step of set-as-sound: it needs WRITE_EXTERNAL_STORAGE. The sound type doubles as the
     * permission request code, so for example a ringtone on row 4 without permission calls
     * requestPermissions with code 1, and onRequestPermissionsResult maps 1 to setAsSound(4,
     * TYPE_RINGTONE). With the permission already granted it acts at once and clears the pair.
     */
    private void setAsSoundWithPermission(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // If we don't have permission yet, ask the user to grant it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio574620.this, new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // We can ask without displaying a dialog
                ActivityCompat.requestPermissions(this, new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We already have permission:
            switch (requestCode) {
                // Maps this screen's codes to RingtoneManager types. An unknown code does nothing.
                case SET_AS_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_AS_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_AS_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons, so each caller tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or an outside tap goes to cancelListener.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Managed dialogs: 2 shows track info and 3 shows fetch progress. Both are created once and
     * filled in onPrepareDialog, which runs before each show.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        switch (dialogId) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);

                AlertDialog.Builder builder;

                builder = new AlertDialog.Builder(this);

                builder.setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Clearing the flag stops onSaveInstanceState from recording the dialog as
                        // open.
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

                return builder.create();
            // Dialog 3 is indeterminate because the info tasks report no progress, only a result.
            case 3:
                // show a progress dialog here
                ProgressDialog dialog;

                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling stops the task and removes the dialog, so the next
                        // showDialog(3) creates it again and onPrepareDialog starts a new fetch.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item;
        // When enabled, share is pinned to the action bar with its icon; otherwise it is removed.
        if (shareMenuEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only for expandable playlists. An animation requested before
        // the menu existed is started here.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdManager.init();
    }

    /**
     * Stops the info fetch and the blink timer and drops the service reference. Unbinding and
     * unregistering happen in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        blinkTimer.stop();

        audioService = null;
        super.onDestroy();
    }

    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        handled = false;

        // Items in this switch that set handled skip super. The shuffle items leave handled false,
        // so they are also passed to super.
        switch (item.getItemId()) {
            // Only a toast is shown for this item.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the list position first, then asks the manager to expand and save the
            // playlist.
            case R.id.refresh:
                savePlaylistState();
                openPlaylistManager();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Share text prefers the service's title, skipping the no_track placeholder, and adds
            // the url when the item allows it. Without a loaded track it uses this playlist's
            // current item, and if all of that is empty it names the app.
            case R.id.share:
                String playingText;

                playingText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title;

                    title = audioService.getTrackTitle();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        playingText = getString(R.string.listening_to, title);
                    }

                    AudioItem serviceItem;

                    serviceItem = audioService.currentItem();

                    if (serviceItem != null && serviceItem.isUrlShown()) {
                        if (playingText.length() > 0) {
                            playingText += " ";
                        }
                        playingText += serviceItem.url;
                    }
                } else {
                    if (playlist != null && playlist.currentIndex() != -1) {
                        playingText = buildNowPlayingText(playlist.currentItem());
                    }
                }

                if (playingText.length() == 0) {
                    playingText = getString(R.string.listening_to,
                            AppIdentity.getName(this, appId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain"); //$NON-NLS-1$
                intent.putExtra(Intent.EXTRA_TEXT, playingText);

                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.stopAction(), null,
                            Audio574620.this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Saves the list position, playback state and current row into the activity's private
     * preferences.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();

        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        View heading;
        View line;
        TextView textView;
        // Dialog 2 is filled from the trackInfo fields. Each optional section's heading, rule and
        // text are shown only when that field is non-empty and are hidden otherwise.
        if (id == 2) {

            if (showingTrackInfo && trackInfoView != null) {

                // An empty title falls back to the track_has_no_title string.
                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(
                            trackInfoTitle != null && trackInfoTitle
                                    .length() > 0
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist
                        .length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum
                        .length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast
                        .length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription
                        .length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView;

                        // The saved scroll offset is applied only when a description section is
                        // shown.
                        scrollView = trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the text has only just been set and the
                            // heading has not been laid out yet.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {

            // Dialog 3 starts a fetch each time it is prepared, choosing a stream, asset or file
            // task from the item.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live items are fetched from their url unless that url equals lastBadHtml. In
                // that case empty info is shown at once.
                if (item.source.isLive()) {
                    if (isNewHtml(item.url)) {
                        pendingItem = item;
                        BaseTrackInfoTask.BaseTrackInfoListener listener;
                        listener = new BaseTrackInfoTask.BaseTrackInfoListener() {
                            // for livestream info
                            @Override
                            public void trackInfoReady(AudioItem readyItem, TrackInfo trackInfo)
                            {
                                showTrackInfo(item, trackInfo);
                            }
                        };

                        StreamTrackInfoTask streamInfoTask;
                        streamInfoTask = new StreamTrackInfoTask(listener);

                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.url});
                    } else {
                        // Shows empty info for this live item straight away, without starting a
                        // fetch.
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    // Non-live items are asset files or other files, and each gets a matching task
                    // with a listener that shows the result.
                    pendingItem = item;

                    BaseTrackInfoTask.BaseTrackInfoListener listener;

                    listener = new BaseTrackInfoTask.BaseTrackInfoListener() {
                        @Override
                        public void trackInfoReady(AudioItem readyItem, TrackInfo trackInfo)
                        {
                            showTrackInfo(item, trackInfo);
                        }
                    };

                    if (item.isAsset()) {
                        AssetTrackInfoTask assetInfoTask;

                        assetInfoTask = new AssetTrackInfoTask(listener);
                        pendingTask = assetInfoTask;

                        try {
                            AssetFileDescriptor descriptor;
                            String path;
                            String folder;
                            // Asset paths are relative to the playlist folder when one is set (none
                            // while a restored screen's playlist is still loading). For example,
                            // folder "f" and url "a.mp3" open "f/a.mp3".
                            folder = playlist != null ? playlist.folder : null;

                            path = item.url;

                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            // The asset is opened on this thread and only the descriptor is handed
                            // to the task.
                            descriptor = getAssets().openFd(path);
                            assetInfoTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, TrackInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileTrackInfoTask fileInfoTask;
                        fileInfoTask = new FileTrackInfoTask(listener);

                        pendingTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.url});
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed in a posted runnable,
                // after the show now under way.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the radio entries that match the saved shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem;

        shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu;

            shuffleMenu = shuffleItem.getSubMenu();

            if (shuffleMenu != null) {
                MenuItem menuItem;
                int id;

                id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                menuItem = shuffleMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem;
        repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu;
            repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                MenuItem menuItem;
                int id;

                Playlist.RepeatMode repeatMode;
                repeatMode = getRepeatMode();

                // Any mode other than ONE_TRACK and ALL_TRACKS checks the "off" entry.
                id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                menuItem = repeatMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type set in setAsSoundWithPermission, and the row comes from
     * pendingTrackIndex. An empty result array is treated as a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case SET_AS_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_AS_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_AS_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pair is cleared whatever the outcome, so a later grant cannot replay an old request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Ads are resumed only for expandable playlists.
        if (playlistExpandable) {
            AdManager.resume();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate under the same name, so a key must be
     * renamed in both places together.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem); //$NON-NLS-1$
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo); //$NON-NLS-1$
        // The scroll offset is captured only while the info dialog is marked as open.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView;

                scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }

        }

        outState.putString("TrackInfoTitle", trackInfoTitle); //$NON-NLS-1$
        outState.putString("TrackInfoAlbum", trackInfoAlbum); //$NON-NLS-1$
        outState.putString("TrackInfoArtist", trackInfoArtist); //$NON-NLS-1$
        outState.putString("TrackInfoYear", trackInfoYear); //$NON-NLS-1$
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast); //$NON-NLS-1$
        outState.putString("TrackInfoDescription", trackInfoDescription); //$NON-NLS-1$

        // remember to save the progress animation state
        outState.putBoolean("StartProgressWhenActionReady", refreshProgress);

        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText); //$NON-NLS-1$
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Player type is read fresh each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and BIND_AUTO_CREATE, so the service is created if needed.
        // Once connected, playerConnection finishes setting up.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev781143.app1014473.audio.action.START", null,
                    Audio574620.this, AudioService.class);

            intent.putExtra("com.mivorio.dev781143.app1014473.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, matching onStop, which
        // unregisters it and sets the field back to null.
        if (audioReceiver == null) {
            IntentFilter declaredFilter;

            declaredFilter = new IntentFilter("com.mivorio.dev781143.app1014473.broadcast.STATE_CHANGED");
            declaredFilter.addAction("com.mivorio.dev781143.app1014473.broadcast.NOW_PLAYING_TEXT_CHANGED");
            declaredFilter.addAction("com.mivorio.dev781143.app1014473.broadcast.POSITION_CHANGED");
            declaredFilter.addAction("com.mivorio.dev781143.app1014473.broadcast.TRACK_CHANGED");
            declaredFilter.addAction("com.mivorio.dev781143.app1014473.broadcast.ERROR");
            declaredFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, declaredFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter declaredFilter;

            declaredFilter = new IntentFilter(
                    "com.mivorio.dev781143.app1014473.SetRingtoneService.RINGTONE_SET");
            declaredFilter.addAction("com.mivorio.dev781143.app1014473.SetRingtoneService.ERROR");
            declaredFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver,
                    declaredFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter declaredFilter;

            declaredFilter = new IntentFilter(
                    "com.mivorio.dev781143.app1014473.Audio574620.PlaylistManager.broadcast.PLAYLIST_LOADED");
            declaredFilter
                    .addAction("com.mivorio.dev781143.app1014473.Audio574620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            declaredFilter
                    .addAction("com.mivorio.dev781143.app1014473.Audio574620.PlaylistManager.broadcast.PLAYLIST_SAVED");
            declaredFilter
                    .addAction("com.mivorio.dev781143.app1014473.Audio574620.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            declaredFilter.addAction("com.mivorio.dev781143.app1014473.Audio574620.PlaylistManager.broadcast.ERROR");
            declaredFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, declaredFilter);
        }

        // Runs before the service connects. If audioService is still null, the controls show the
        // disabled no-track state.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
     * unbinds the player and unregisters the receivers.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // The static playlist hand-off is skipped while a save is in progress.
        if (playlistExpandable && !Audio574620_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next refresh looks these views up again.
        titleView = null;
        seekBar = null;

        // Also clears refreshProgress, so the animation is not replayed when the menu is created
        // again.
        stopRefreshAnimation();
    }

    /**
     * A background of -1 means there is no colour. The foreground goes to applyThemeColor, where
     * -1 again means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor)
    {
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout layout;

            layout = findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(fgColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts and adding the url when the
     * item allows it. For example title "Song", empty album, artist "Band" and year "1999" give
     * "Song (Band, 1999)". An untitled item uses its url, and the result is wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String trackName;

        trackName = "";

        if (item != null) {
            String title;

            title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasAlbum;
                boolean hasArtist;
                boolean hasYear;
                String album;
                String artist;
                String year;

                album = item.album;
                artist = item.artist;
                year = item.year;
                hasAlbum = (album != null && album.length() > 0);
                hasArtist = (artist != null && artist.length() > 0);
                hasYear = (year != null && year.length() > 0);

                // Each optional part after the first is preceded by ", ", and the bracket is added
                // only when at least one part exists.
                trackName = title;

                if (hasAlbum || hasArtist || hasYear) {
                    trackName += " (";
                    if (hasAlbum) {
                        trackName += album;
                        if (hasArtist) {
                            trackName += ", ";
                            trackName += artist;
                        }
                        if (hasYear) {
                            trackName += ", ";
                            trackName += year;
                        }
                    } else if (hasArtist) {
                        trackName += artist;
                        if (hasYear) {
                            trackName += ", ";
                            trackName += year;
                        }
                    } else if (hasYear) {
                        trackName += year;
                    }
                    trackName += ")";
                }
                if (item.isUrlShown()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.url;
                }
            } else {
                String url;

                url = item.url;

                if (url != null && url.length() > 0) {
                    trackName = item.url;
                }
            }
        }

        // With a null item, the listening_to string gets an empty track name.
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Named preference file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences(MODE_PRIVATE), which holds this activity's list position and playback state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev781143.app1014473.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode name, defaulting to OFF when none is stored. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences preferences;
        Playlist.RepeatMode repeatMode;

        preferences = getPrefs();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }

        // This fallback to the playlist, then the service, then OFF is used only when the
        // preferences object is null.
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences preferences;
        Playlist.ShuffleMode shuffleMode;

        preferences = getPrefs();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, with -1 (no such row) stored as 0, plus the playlist's
     * state and current index. refreshPlaylistView scrolls back to listIndex. commit writes
     * synchronously.
     */
    private void savePlaylistState()
    {
        int firstVisiblePosition;

        if (layoutManager != null) {
            firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences preferences;
            preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor;
                editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition); //$NON-NLS-1$
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    // commit rather than apply, so the values are on disk before the manager or a
                    // recreated screen reads them.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Starts an expand through the manager and shows the refresh animation. The result comes back
     * as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
     */
    private void openPlaylistManager()
    {
        Intent intent;
        Playlist.PlaylistBuilder builder;

        intent = new Intent("com.mivorio.dev781143.app1014473.Audio574620.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio574620_PlaylistManager.class);

        // The playlist handed over carries only the key, source, modes and id. The manager gets
        // the track arrays through the resource-id extras below.
        builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = PLAYLIST_STORAGE_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        // The hand-off is static, so it must be set before startService for the manager to see it.
        Audio574620_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev781143.app1014473.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio574620_track_files);
        intent.putExtra("com.mivorio.dev781143.app1014473.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio574620_track_titles);
        intent.putExtra("com.mivorio.dev781143.app1014473.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio574620_track_descriptions);
        intent.putExtra("com.mivorio.dev781143.app1014473.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio574620_track_types);
        intent.putExtra("com.mivorio.dev781143.app1014473.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The expand request asks the manager to save the result, which is why the EXPANDED
        // handler does not save.
        intent.putExtra("com.mivorio.dev781143.app1014473.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    private void savePlaylistToFile()
    {
        Intent intent;

        intent = new Intent("com.mivorio.dev781143.app1014473.Audio574620.PlaylistManager.action.SAVE", null,
                this, Audio574620_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev781143.app1014473.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Publishes this playlist for the SAVE action to read. If the playlist is null, null is
        // published.
        Audio574620_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies the mode to the service, this playlist, the indicator and the preferences, in that
     * order. A null or empty message, as from the options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences;
        preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor;
            editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then only retexted.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * A null link counts as not new. A null lastBadHtml makes any non-null link new.
     */
    private boolean isNewHtml(String link)
    {
        return link != null && !link.equals(lastBadHtml);
    }

    /**
     * The file path comes from the bound cache service, so the answer is false while it is unbound
     * or the name is empty.
     */
    private boolean isCacheFilePresent(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * May be called from a task callback. The pending state is cleared at once, and the dialog
     * work is posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // Removes the progress dialog, fills the fields, resets the scroll to the top and
            // shows dialog 2.
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);

                    setTrackInfoFields(item, trackInfo);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Sets the mode on this playlist and on the service's, shuffling when SHUFFLE, then updates
     * the indicator, the preferences and the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when there is no local playlist or its
                // content differs from this screen's.
                if (playlist == null || !currentPlaylist.sameContent(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences;
        preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor;
            editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Gives the service a newly loaded playlist while keeping the track it is playing selected.
     */
    private void mergePlaylist(Playlist newPlaylist)
    {
        // Needs both a service and a new playlist; otherwise nothing happens.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist;

            currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                Playlist.prepare();

                // When the service's playlist is not the one this screen held, the new one is
                // accepted only if it matches the service's; otherwise the method returns without
                // handing anything over.
                if (!currentPlaylist.isSameAs(playlist)) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is reused when it points at the track being
                    // played. Otherwise the played item is searched for in the new list, first as
                    // an item and then by url. For example, an index of -1 and a url found at
                    // position 3 give index 3.
                    int index = currentPlaylist.currentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(currentPlaylist.itemAt(index), audioService.currentItem())) {
                        AudioItem currentItem = audioService.currentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new playlist's cursor
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's current playback state.
                newPlaylist.playbackState = audioService.getState();
            }

            // The new playlist is handed to the service even when the service had none before.
            audioService.setPlaylist(newPlaylist);

            audioService.startIndex = 0;
        }
    }

    /**
     * Brings both indicators in line with the saved modes.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        int tintColor;

        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // OFF uses the plain icon with the secondary tint. ONE_TRACK uses the repeat-one icon
            // and ALL_TRACKS the plain icon, both with the primary tint applied at the end.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = secondaryTint;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = primaryTint;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintColor = primaryTint;
                    break;
                default:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        int tintColor;

        ImageButton imageButton;
        imageButton = findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = secondaryTint;
                    break;
                // SHUFFLE keeps whatever icon is showing and changes only the tint.
                case SHUFFLE:
                    tintColor = primaryTint;
                    break;
                default:
                    imageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Works out the tints and applies them to the controls. primaryTint colours the play, pause,
     * prev and next buttons and the time and title texts. secondaryTint colours the mode
     * indicators until updateModeIndicators tints them by mode.
     */
    private void applyThemeColor(int color)
    {
        int attr;
        // -1 means take the primary colour from the toolbar_theme attribute. If that attribute
        // does not resolve, primaryTint keeps its previous value.
        if (color == -1) {
            attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                color = ThemeUtils.primaryColorOf(ThemeUtils.resolveThemeStyle(this, attr));
                primaryTint = color;
            }
        } else {
            primaryTint = color;
        }
        // secondaryTint equals primaryTint unless the toolbar theme resolves, in which case it is
        // derived from that style and the primary tint.
        secondaryTint = primaryTint;
        attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            secondaryTint = ThemeUtils.tintOf(ThemeUtils.resolveThemeStyle(this, attr), primaryTint);
        }

        ImageView imageView;

        imageView = findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
        imageView = findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
    }

    /**
     * Registered in onStart for the set-ringtone service's two result actions. It changes no state
     * for either action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev781143.app1014473.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev781143.app1014473.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Checks that external storage is mounted, a playlist exists, the row is valid, the track is
     * not live and, for ringtones, that the device has phone service. It then hands the item, the
     * playlist folder and the type to SetRingtoneService, whose result arrives by broadcast.
     */
    private void setAsSound(int index, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;

                if (playlist.isValidIndex(index)) {
                    item = playlist.itemAt(index);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Setting a ringtone without telephony is refused with a toast. Notification
                    // and alarm sounds go ahead.
                    if (!hasPhoneService()
                            && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent;

                        intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev781143.app1014473.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev781143.app1014473.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev781143.app1014473.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives playlist manager results and puts the manager's playlist in place of this screen's.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;

            action = intent.getAction();

            if ("com.mivorio.dev781143.app1014473.Audio574620.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before playlist is replaced, so it compares the service's playlist
                // with the old local one. It is true when the service has no playlist or holds
                // this screen's.
                boolean isNewPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist currentPlaylist;
                currentPlaylist = Audio574620_PlaylistManager.getCurrentPlaylist();
                // The loaded playlist takes the saved modes, is merged into the service, redrawn
                // and saved to file, and is given to the service when isNewPlaylist.
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylistToFile();
                    if (isNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev781143.app1014473.Audio574620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No stored playlist could be loaded, so one is expanded from the resources.
                openPlaylistManager();

            } else if ("com.mivorio.dev781143.app1014473.Audio574620.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as LOADED but without saving, and the refresh animation stops even
                // when the manager returned no playlist.
                boolean isNewPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist currentPlaylist;
                currentPlaylist = Audio574620_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (isNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev781143.app1014473.Audio574620.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.mivorio.dev781143.app1014473.Audio574620.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status;

                status = intent.getStringExtra("com.mivorio.dev781143.app1014473.PlaylistManager.extra.STATUS");

                // A missing status is ignored. valueOf throws for a name that is not a
                // PlaylistStatus.
                if (status != null) {
                    PlaylistStatus playlistStatus;

                    // Only an expand error needs handling here, because it ends the refresh
                    // animation.
                    playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Keeps the controls and rows in step with the player's local broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this screen's playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev781143.app1014473.broadcast.STATE_CHANGED".equals(action)) {
                String value;

                value = intent
                        .getStringExtra("com.mivorio.dev781143.app1014473.extra.STATE");

                // The STATE extra must hold a PlaybackState name, because valueOf throws on null
                // or an unknown name.
                switch (AudioService.PlaybackState.valueOf(value)) {
                    // Preparing shows the pause button, stops blinking and zeroes the progress,
                    // and sets the title from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);

                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // On stop, a real title is blanked, while the no_track placeholder is left.
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);

                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs a full refresh, which also restarts the one-second progress
                    // polling.
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlink();
                        break;
                    // Paused shows play and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        startBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so they can show the new state.
                RecyclerView.Adapter adapter;

                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev781143.app1014473.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0 when missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev781143.app1014473.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev781143.app1014473.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title;

                title = intent.getStringExtra("com.mivorio.dev781143.app1014473.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. While stopped, incoming text replaces
                // a real title with an empty string.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }

                setTrackTitle(title);
            } else if ("com.mivorio.dev781143.app1014473.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev781143.app1014473.broadcast.ERROR".equals(action)) {
                // An error message, when present, is shown in the title line.
                String errorTitle = intent.getStringExtra(
                        "com.mivorio.dev781143.app1014473.extra.ERROR_MESSAGE");

                if (errorTitle != null) {
                    setTrackTitle(errorTitle);
                }
            }
        }
    }

    /**
     * The time and title setters look their view up only the first time, or after onStop clears
     * it.
     */
    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title)
    {
        this.statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Looks up the seek bar if needed, zeroes it and shows 0:00.
     */
    private void resetSeekBar()
    {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when playing is true and the service
     * holds this screen's playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause;

        showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void startBlink()
    {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the timer and forces the time visible only when the time view has been looked up.
     */
    void stopBlink()
    {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a bound service whose playlist matches this screen's.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Draws the controls from the service when it is playing this screen's playlist, and otherwise
     * resets them to the no-track state.
     */
    private void refreshPlaybackUi()
    {
        // Looked up on each call because onStop clears it.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is used only when no real title is showing, so error or
                    // status text already there stays in place.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();

                    String timeText;

                    timeText = "0:00";

                    // A position or duration of -1 is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeText);

                    position = audioService.getDuration();
                    timeText = "0:00";
                    if (position != -1) {
                        timeText = TimeFormat.format(position);
                    }
                    setTotalTimeText(timeText);

                    // Starts the one-second polling loop while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces any earlier one on each refresh. A user drag seeks the
                // service only when it still holds this playlist, but the time text always follows
                // the drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disabled state: zeroed seek bar and times, the no_track title, no blinking, and
                // the rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter;

                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Attaches this playlist to the list, scrolls back to the saved position, then runs a pending
     * auto-play or reload.
     */
    void refreshPlaylistView()
    {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as its three listeners. Later calls only
        // swap in the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio574620
                    ));
        } else {
            PlaylistAdapter adapter;
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the listIndex that savePlaylistState stored.
        SharedPreferences preferences;

        preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int position;
            position = preferences.getInt("listIndex", 0); //$NON-NLS-1$
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Auto-play needs both the playlist and the service, and otherwise waits for the service
        // connection to run it.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            final boolean isCurrentPlaylist;
            Playlist currentPlaylist;

            currentPlaylist = audioService.getPlaylist();
            isCurrentPlaylist = playlist.matches(currentPlaylist);

            // Plays only while the service is loading, or paused on another playlist. For example,
            // AutoPlayTrack 2 with the service paused on another list plays row 2.
            if (audioService.isLoading() || audioService.isPaused() && !isCurrentPlaylist) {
                playTrack(autoPlayTrack);
            }
            // The auto-play row is used up whether or not it played.
            autoPlayTrack = -1;
        } else if (reloadPending) {
            // start playing the first item in this playlist
            final boolean isCurrentPlaylist;
            Playlist currentPlaylist;

            currentPlaylist = audioService.getPlaylist();
            isCurrentPlaylist = playlist.matches(currentPlaylist);

            if (audioService.isLoading() || audioService.isPaused() && !isCurrentPlaylist) {
                playTrack(0);
            }
        } else {
            return;
        }

        // reloadPending is cleared only after its own branch has run.
        reloadPending = false;
    }

    /**
     * Starts a row: moves this playlist's cursor, gives the playlist to the service and sends PLAY
     * with the row index.
     */
    private void playTrack(int selectedRowIndex)
    {
        PlaylistAdapter playlistAdapter;
        AudioItem audioItem;

        if (playlist != null) {
            // The cursor moves even when no service is bound, so the row appears selected.
            playlist.setCurrentIndex(selectedRowIndex);
        }

        // The adapter's row index is assumed to equal the playlist index, so the same number is
        // sent as TRACK_INDEX.
        playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        audioItem = (playlistAdapter != null) ? playlistAdapter
                .getItem(selectedRowIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent;

            intent = new Intent(audioService.playAction(), null,
                    Audio574620.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev781143.app1014473.extra.TRACK_INDEX", selectedRowIndex);

            startService(intent);

            titleView = null;

            // If not yet bound, it binds with the same PLAY intent and the connection callback
            // refreshes the controls. Otherwise they are refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * A negative row such as -1 is ignored.
     */
    @Override
    public void onRowClick(int row)
    {
        if (row < 0) {
            return;
        }

        playTrack(row);
    }

    /**
     * Entries are added only for a valid row, with the row as item id and the action as group id,
     * which is the pairing onContextItemSelected reads.
     */
    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int row)
    {
        if (playlist != null && playlist.isValidIndex(row)) {
            AudioItem audioItem;

            audioItem = playlist.itemAt(row);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The track info entry is offered only when the row has an item.
                menu.add(CONTEXT_MENU_TRACK_INFO, row, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only when the device has phone service.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(SET_AS_RINGTONE, row, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(SET_AS_NOTIFICATION_SOUND, row, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(SET_AS_ALARM_SOUND, row, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, row, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type)
    {
        final String result;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    /**
     * Fills the info fields from the item and any fetched stream data.
     */
    private void setTrackInfoFields(AudioItem item, TrackInfo trackInfo)
    {
        // Null or the shared empty TrackInfo, checked by identity, gives just the item title and
        // an empty stream section.
        if (trackInfo == null || trackInfo == TrackInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String title;
            String newLine;

            // Lines are joined with the platform line separator.
            newLine = System.getProperty("line.separator"); //$NON-NLS-1$

            // Now-playing text, when present, goes under the title after a blank line.
            if (trackInfo.getNowPlaying().length() > 0) {
                title = item.title + newLine + newLine + trackInfo.getNowPlaying();
            } else {
                title = item.title;
            }

            trackInfoTitle = title;

            int resId;

            // A non-zero online value selects the online status string.
            if (trackInfo.online != 0) {
                resId = R.string.metadata_status_online;
            } else {
                resId = R.string.metadata_status_offline;
            }

            trackInfoShoutcast = getString(resId)
                    + newLine
                    + getString(R.string.metadata_current_listeners,
                    trackInfo.currentListeners, trackInfo.uniqueListeners)
                    + newLine
                    + getString(R.string.metadata_peak_listeners,
                    trackInfo.peakListeners)
                    + newLine
                    + getString(R.string.metadata_max_listeners,
                    trackInfo.maxListeners)
                    + newLine
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }
        // Artist, album and year are emptied here, so those sections of dialog 2 are hidden for
        // info set by this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * With the menu item present, a progress view replaces its icon. Otherwise the request is
     * remembered and onCreateOptionsMenu starts it.
     */
    void startRefreshAnimation()
    {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshProgress = false;
        } else {
            refreshProgress = true;
        }
    }

    /**
     * Restores the icon and drops any remembered request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshProgress = false;
    }
}
