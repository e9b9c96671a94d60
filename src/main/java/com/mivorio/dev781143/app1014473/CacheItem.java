/*
 * Holds one cache entry's state as public fields that callers read and write directly. Every field
 * starts non-null (empty strings and state NONE), so a fresh entry needs no null checks.
 */
package com.mivorio.dev781143.app1014473;

/**
 * One entry of an AudioCacheMap. fileName is the key the entry is stored under (the "file" that
 * AudioCacheService's broadcasts name), path the cached copy on disk, keep the download flag and
 * progress the stored playback position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public String fileName = "";
    public String path = "";
    public CacheState state = CacheState.NONE;
    public boolean keep;
    public int progress;

    /**
     * A fresh entry for a key the cache does not hold: state NONE, no path, not kept.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
