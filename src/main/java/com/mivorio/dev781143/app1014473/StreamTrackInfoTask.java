/*
 * fetch derives the status-page URL from the stream URL, requests it with timeouts and a
 * browser-like User-Agent, and reads the body line by line. parseStatus then strips tags and
 * splits the text into the seven fields. A non-200 response, too few fields or a non-numeric count
 * all yield TrackInfo.empty() instead of an exception.
 */
package com.mivorio.dev781143.app1014473;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's Shoutcast status page, /7.html at the stream's
 * host and port. The page's body, possibly wrapped in HTML tags, is
 * "current,status,peak,max,unique,bitrate,song title".
 */
public class StreamTrackInfoTask extends BaseTrackInfoTask<String>
{
    /**
     * Milliseconds, applied separately to the connect and to each read: 15 seconds each.
     */
    private static final int TIMEOUT = 15000;

    public StreamTrackInfoTask(BaseTrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    protected TrackInfo fetch(String streamUrl) throws Exception
    {
        URL url = new URL(streamUrl);
        URL statusUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
        StringBuilder body = new StringBuilder();

        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Shoutcast answers other clients with the stream itself instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackInfo.empty();
            }
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                // Cancellation is checked between lines, so a cancelled read still parses whatever
                // was read. Lines are joined without separators.
                while (!isCancelled() && (line = reader.readLine()) != null) {
                    body.append(line);
                }
            } finally {
                reader.close();
            }
        } finally {
            connection.disconnect();
        }

        return parseStatus(body.toString());
    }

    static TrackInfo parseStatus(String page)
    {
        // The limit of 7 keeps commas in the song title inside the last field:
        // "<body>5,1,10,100,8,128,A, B</body>" splits into 5, 1, 10, 100, 8, 128 and "A, B".
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);

        if (values.length < 7) {
            return TrackInfo.empty();
        }

        TrackInfo trackInfo = new TrackInfo();
        try {
            trackInfo.currentListeners = Integer.parseInt(values[0].trim());
            trackInfo.online = Integer.parseInt(values[1].trim());
            trackInfo.peakListeners = Integer.parseInt(values[2].trim());
            trackInfo.maxListeners = Integer.parseInt(values[3].trim());
            trackInfo.uniqueListeners = Integer.parseInt(values[4].trim());
            trackInfo.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return TrackInfo.empty();
        }
        trackInfo.nowPlaying = values[6].trim();
        return trackInfo;
    }
}
