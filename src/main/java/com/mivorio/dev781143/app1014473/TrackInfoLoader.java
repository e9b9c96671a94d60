/*
 * Wrapper that declares only the listener for loaded track info and path changes.
 */
package com.mivorio.dev781143.app1014473;

/**
 * Holds the listener through which track info is handed back.
 */
public class TrackInfoLoader
{
    public interface TrackResultListener
    {
        void onTrackLoaded(TrackInfo trackInfo);

        void onPathChanged(String path, int code);
    }
}
