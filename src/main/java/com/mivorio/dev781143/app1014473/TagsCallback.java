/*
 * Single-method callback that hands one track's tags to whoever asked for them.
 */
package com.mivorio.dev781143.app1014473;

/**
 * Receives a track's tags; null when the track has none.
 */
public interface TagsCallback
{
    void onTagsLoaded(TrackTags tags);
}
