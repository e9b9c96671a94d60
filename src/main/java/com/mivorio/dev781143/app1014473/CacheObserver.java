package com.mivorio.dev781143.app1014473;

/**
 * The type of Audio574620's cacheObserver field: a StatusListener on the cache service's items.
 * Nothing in this build sets one; the activity only clears the field when the service
 * disconnects.
 */
public interface CacheObserver extends StatusListener {
}
