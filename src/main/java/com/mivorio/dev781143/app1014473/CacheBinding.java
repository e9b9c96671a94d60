package com.mivorio.dev781143.app1014473;

/**
 * The type AudioCacheService is bound as. Its clients take the service back from ServiceBinder and
 * call it directly, so nothing is called through this type.
 */
public interface CacheBinding {
}
