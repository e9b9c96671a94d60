/*
 * Loads a saved audio cache map from app-private storage on the IntentService worker thread and
 * reports the outcome with a local broadcast. Requests are handled one at a time. onDestroy runs
 * on the main thread and raises the volatile cancelled flag, which the worker checks after the
 * slow read, so a map read for a stopped service is dropped instead of registered. A reply goes
 * out for every request, even one with no file name.
 */
package com.mivorio.dev781143.app1014473;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file EXTRA_FILENAME (as AudioCacheSaver writes it) into a map, registers the map
 * with AudioCacheService.putCache and replies LOADED, FILE_NOT_FOUND, CANCELLED (the service was
 * stopped before the map was registered) or ERROR, each with the file name and
 * EXTRA_MERGE_AND_DELETE as it was sent.
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "com.mivorio.dev781143.app1014473.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev781143.app1014473.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev781143.app1014473.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev781143.app1014473.AudioCacheLoader.broadcast.ERROR";

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Throws FileNotFoundException when there is no such file, and IllegalArgumentException for
     * a name with a path separator or an unknown state.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        // AtomicFile.readFully prefers a leftover backup over a half-written base file. The bytes
        // are decoded as UTF-8, the encoding AudioCacheSaver.write uses.
        byte[] data = new AtomicFile(context.getFileStreamPath(filename)).readFully();
        return AudioCacheMap.fromJson(new JSONObject(new String(data, "UTF-8")));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // ERROR is the default: a null or empty name, or any caught failure other than a missing
        // file, leaves it in place.
        String action = BROADCAST_ERROR;
        if (filename != null && filename.length() > 0) {
            try {
                AudioCacheMap cache = read(this, filename);
                if (cancelled) {
                    action = BROADCAST_CANCELLED;
                } else {
                    AudioCacheService.putCache(filename, cache);
                    action = BROADCAST_LOADED;
                }
            } catch (FileNotFoundException e) {
                action = BROADCAST_FILE_NOT_FOUND;
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // The flag is echoed back, false when absent, so the listener can tell what the loaded map
        // was requested for.
        reply.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
