/*
 * Plain holder whose fields are set directly by code in this package and read through
 * getNowPlaying.
 */
package com.mivorio.dev781143.app1014473;

/**
 * What a track info task found out about a track: a live stream's status (online, listeners,
 * bitrate in kbps, the song now playing) or a file's own metadata. The one instance returned by
 * empty() means "no info".
 */
public class TrackInfo
{
    /**
     * One shared instance whose numbers are zero and whose nowPlaying is empty; every call to
     * empty() returns this same object.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String nowPlaying = "";

    public static TrackInfo empty()
    {
        return EMPTY;
    }

    /**
     * Never null: an empty string when nothing is known to be playing.
     */
    public String getNowPlaying()
    {
        // Guards against nowPlaying having been set to null after construction.
        return nowPlaying != null ? nowPlaying : "";
    }
}
