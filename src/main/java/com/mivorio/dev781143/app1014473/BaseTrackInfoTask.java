/*
 * Runs a subclass's fetch off the main thread and turns every outcome into a TrackInfo for the
 * listener. A null result and a thrown exception both become TrackInfo.empty(), so the listener
 * never receives null. Subclasses supply only fetch. readMetadata is a shared helper that builds a
 * TrackInfo from a MediaMetadataRetriever already pointed at a track.
 */
package com.mivorio.dev781143.app1014473;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches a track's info in the background and hands it to the listener on the main thread. A
 * task that fails reports TrackInfo.empty(); a cancelled task reports nothing.
 */
public abstract class BaseTrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo>
{
    public interface BaseTrackInfoListener
    {
        /**
         * The task is not given the item, so item is null; callers keep their own.
         */
        void trackInfoReady(AudioItem item, TrackInfo trackInfo);
    }

    /**
     * May be null; the result is then computed and dropped.
     */
    private final BaseTrackInfoListener listener;

    protected BaseTrackInfoTask(BaseTrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected final TrackInfo doInBackground(Params... params)
    {
        try {
            // Only the first parameter is used. execute() with no parameters throws
            // ArrayIndexOutOfBoundsException here, which the catch reports as empty.
            TrackInfo trackInfo = fetch(params[0]);
            return trackInfo != null ? trackInfo : TrackInfo.empty();
        } catch (Exception e) {
            e.printStackTrace();
            return TrackInfo.empty();
        }
    }

    protected abstract TrackInfo fetch(Params param) throws Exception;

    @Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
        if (listener != null) {
            listener.trackInfoReady(null, trackInfo);
        }
    }

    /**
     * The now-playing text is "artist - title" (or whichever of them is set), the bitrate in kbps;
     * a track with none of them gives TrackInfo.empty().
     */
    protected static TrackInfo readMetadata(MediaMetadataRetriever retriever)
    {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // An empty title or artist counts as missing. The bitrate counts as missing only when it
        // is null.
        boolean hasTitle = title != null && title.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;

        if (!hasTitle && !hasArtist && bitrate == null) {
            return TrackInfo.empty();
        }

        TrackInfo trackInfo = new TrackInfo();
        if (hasArtist && hasTitle) {
            trackInfo.nowPlaying = artist + " - " + title;
        } else {
            // Exactly one of the two is set, or neither. With only a bitrate present, nowPlaying
            // is "" and the bitrate is still filled in.
            trackInfo.nowPlaying = hasArtist ? artist : (hasTitle ? title : "");
        }
        if (bitrate != null) {
            // The retriever gives bits per second, and integer division truncates: "128000" gives
            // 128 and "127999" gives 127. Text that is not a number throws NumberFormatException.
            // When that comes through fetch, doInBackground reports it as empty.
            trackInfo.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
        }
        return trackInfo;
    }
}
