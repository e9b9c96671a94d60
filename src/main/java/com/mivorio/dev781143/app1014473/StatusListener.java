/*
 * Implementers get the entry's key and its new state.
 */
package com.mivorio.dev781143.app1014473;

/**
 * Told of every status set on an entry of an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
