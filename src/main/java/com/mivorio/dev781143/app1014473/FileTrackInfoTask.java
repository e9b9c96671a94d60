/*
 * Points a MediaMetadataRetriever at the URL and lets readMetadata build the TrackInfo. Any
 * failure propagates to BaseTrackInfoTask, which reports TrackInfo.empty().
 */
package com.mivorio.dev781143.app1014473;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the own metadata of the track at a URL: an http(s) address or a file path.
 */
public class FileTrackInfoTask extends BaseTrackInfoTask<String>
{
    public FileTrackInfoTask(BaseTrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    protected TrackInfo fetch(String url) throws Exception
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // Remote addresses use the overload that takes request headers, here an empty map.
            // Everything else goes to setDataSource(String) as a local path.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return readMetadata(retriever);
        } finally {
            // Runs even when setDataSource throws, so the retriever's native resources are always
            // freed.
            retriever.release();
        }
    }
}
