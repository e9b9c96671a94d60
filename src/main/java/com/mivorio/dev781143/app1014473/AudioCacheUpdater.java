/*
 * Marks one key as downloaded in a cache file other than the one AudioCacheService is working on.
 * It runs as a foreground IntentService that shares AudioCacheSaver's notification channel under
 * its own id. The worker takes the registered map, else reads the file, else starts a new map when
 * the file does not exist. It then sets the download flag, path and DOWNLOADED state and writes
 * the whole map back with AudioCacheSaver.write. An intent with any other action is dropped
 * without a reply.
 */
package com.mivorio.dev781143.app1014473;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev781143.app1014473.CacheItem.CacheState;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than AudioCacheService's current one:
 * SET_DOWNLOADED marks EXTRA_KEY downloaded at EXTRA_PATH in the map of
 * EXTRA_AUDIO_CACHE_FILENAME (the one registered with putCache, else the file's, else a new one)
 * and saves it to that file. The reply, SAVED, CANCELLED or ERROR, carries the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev781143.app1014473.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String BROADCAST_SAVED = "com.mivorio.dev781143.app1014473.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev781143.app1014473.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev781143.app1014473.AudioCacheUpdater.broadcast.ERROR";

    private static final int NOTIFICATION_ID = 0x5a7f;

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String action = BROADCAST_ERROR;
        // filename and key must be non-empty; path only needs to be non-null.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null) {
            try {
                // A registered map is changed in place, so its holders see the new entry and its
                // itemListener hears the DOWNLOADED status.
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    try {
                        cache = AudioCacheLoader.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // A missing file is not an error: the key starts a new map, which is
                        // written below as a new file. Other read failures end in ERROR.
                        cache = new AudioCacheMap(null);
                    }
                }
                if (cancelled) {
                    action = BROADCAST_CANCELLED;
                } else {
                    // The flag and path are set before setStatus, so a listener called from it
                    // already sees them.
                    cache.setDownloadFlag(key, true);
                    cache.setPath(key, path);
                    cache.setStatus(key, CacheState.DOWNLOADED);
                    AudioCacheSaver.write(this, filename, cache);
                    action = BROADCAST_SAVED;
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so the listener can tell which key and file the reply is
        // about.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
