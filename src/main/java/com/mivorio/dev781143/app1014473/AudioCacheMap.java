/*
 * Keeps one cache file's entries (state, path, download flag, progress) keyed by URL or item id.
 * It converts them to and from the JSON form that the loader and saver use, and tells a listener
 * of every status set. item() creates entries with putIfAbsent, so two threads naming a new key at
 * once share one entry. find() never creates, so getters leave the map unchanged.
 */
package com.mivorio.dev781143.app1014473;

import android.webkit.URLUtil;

import com.mivorio.dev781143.app1014473.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache of one cache file: a CacheItem per key (an audio URL or a playlist item id).
 * Entries are made by the first setter that names their key; getters answer for unknown keys as
 * for an empty entry. Maps are read and written from the helper services' worker threads as well
 * as the main thread, so the entries are kept in a ConcurrentHashMap.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean isSuccess);
    }

    /**
     * Stands for "no map yet"; AudioCacheService replaces it when it is created.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The folder downloads go to. The maps have no Context, so AudioCacheService sets it from its
     * own when it is created.
     */
    private static volatile String directory = "";

    /**
     * setStatus reads this once into a local, so clearing it from another thread between the check
     * and the call cannot lead to a call on null.
     */
    public StatusListener itemListener;
    /**
     * Set only through the constructor here: null for EMPTY and for maps made by fromJson.
     */
    public DeleteListener deleteListener;

    /**
     * ConcurrentHashMap takes no null keys, so setters with a null key throw NullPointerException
     * while getters, through find, answer as for an unknown key.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    static void setDirectory(String directory) {
        AudioCacheMap.directory = directory;
    }

    /**
     * Looks up without creating; a null key gives null instead of the NullPointerException that
     * ConcurrentHashMap.get would throw.
     */
    private CacheItem find(String key) {
        return key == null ? null : items.get(key);
    }

    /**
     * Get-or-create. The fresh entry is kept only when putIfAbsent finds no other thread's entry;
     * otherwise the earlier one is returned, so every caller for a key edits the same object. The
     * entry's fileName is the key.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            CacheItem created = CacheItem.empty();
            created.fileName = key;
            item = items.putIfAbsent(key, created);
            if (item == null) {
                item = created;
            }
        }
        return item;
    }

    /**
     * Every call is told to itemListener, whether or not the state differs.
     */
    public void setStatus(String key, CacheState state) {
        // The entry exists and holds the new state before the listener is called, so the listener
        // can read it back with getStatus.
        item(key).state = state;
        StatusListener listener = itemListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public CacheState getStatus(String key) {
        CacheItem item = find(key);
        return item == null ? CacheState.NONE : item.state;
    }

    public void setDownloadFlag(String key, boolean downloaded) {
        item(key).keep = downloaded;
    }

    /**
     * True when the entry has its download flag or its last status is DOWNLOADED.
     */
    public boolean isDownloaded(String key) {
        CacheItem item = find(key);
        return item != null && (item.keep || item.state == CacheState.DOWNLOADED);
    }

    /**
     * True when the entry keeps a downloaded copy (its download flag is set).
     */
    public boolean isCached(String key) {
        CacheItem item = find(key);
        return item != null && item.keep;
    }

    public String getPath(String key) {
        CacheItem item = find(key);
        return item == null ? "" : item.path;
    }

    public void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * Where a download of url goes: its guessed file name under getDirectory(), prefixed with the
     * URL's hash so that equal names from different URLs do not meet.
     */
    public String getPendingPath(String url) {
        // Example: for a URL ending in song.mp3 whose hashCode is 255, the name is ff_song.mp3; a
        // negative hash such as -1 prints as ffffffff.
        String name = Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
        return new File(getDirectory(), name).getPath();
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * The entry itself, or an empty one for an unknown key.
     */
    public CacheItem getCacheItem(String key) {
        CacheItem item = find(key);
        // The empty item for an unknown key is not stored, so changes made to it never reach the
        // map; use the setters to create entries.
        return item == null ? CacheItem.empty() : item;
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Copies every entry of other into this map; where both hold a key, other's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Entries are copied, not shared, so later changes in other do not reach this map. Keys
        // found only in this map stay, and itemListener is not called.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            items.put(entry.getKey(), copy(entry.getValue()));
        }
    }

    private static CacheItem copy(CacheItem from) {
        // Copies fileName plus the four fields that toJson saves.
        CacheItem item = CacheItem.empty();
        item.fileName = from.fileName;
        item.path = from.path;
        item.state = from.state;
        item.keep = from.keep;
        item.progress = from.progress;
        return item;
    }

    /**
     * The file form AudioCacheSaver writes: one object per key.
     */
    JSONObject toJson() throws JSONException {
        // Example: key u with path /d/a.mp3, state DOWNLOADED, keep true and progress 100 becomes
        // {"u":{"path":"/d/a.mp3","state":"DOWNLOADED","keep":true,"progress":100}}. fileName is
        // not written; fromJson rebuilds it from the key.
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("path", item.path)
                    .put("state", item.state.name())
                    .put("keep", item.keep)
                    .put("progress", item.progress));
        }
        return json;
    }

    /**
     * Throws IllegalArgumentException for an unknown state name.
     */
    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap cache = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // A missing field or a value of the wrong type throws JSONException, so one bad entry
            // fails the whole file.
            JSONObject value = json.getJSONObject(key);
            CacheItem item = cache.item(key);
            item.path = value.getString("path");
            item.state = CacheState.valueOf(value.getString("state"));
            item.keep = value.getBoolean("keep");
            item.progress = value.getInt("progress");
        }
        return cache;
    }
}
