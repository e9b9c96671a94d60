/*
 * Downloads with a single blocking call. It checks the status and media type before creating the
 * file, streams the body in buffer-sized chunks, and reports progress through the callback, which
 * can stop the loop. Nested finally blocks close both streams, delete an unfinished file and
 * disconnect in every case.
 */
package com.mivorio.dev781143.app1014473;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file with a plain HTTP GET.
 */
public final class HttpDownloader {

    public interface DownloadCallback {
        /**
         * The response's length, or 0 when the server sends none.
         */
        void setTotalBytes(long totalBytes);

        /**
         * The most bytes read between two onProgress calls.
         */
        int getBufferSize();

        /**
         * Called after every read with the bytes received so far; returning true cancels.
         */
        boolean onProgress(long bytesReceived);
    }

    private HttpDownloader() {
    }

    /**
     * Sends acceptHeader (when not null) as Accept, refuses an error status or a response whose
     * media type is one of unacceptableMimeTypes with an IOException, and writes the body to
     * file. A download that fails or is cancelled midway leaves no file behind, so a partial file
     * is never taken for a finished one.
     */
    public static void download(String uri, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            // Any non-2xx status, such as 404 or an unfollowed 302, fails before the file is
            // opened, so an existing file at that path is left untouched.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Keeps only the media type, lower-cased: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg". The comparison also ignores case, so the list may hold any case.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                    }
                }
            }
            // getContentLength returns -1 when the length is unknown, and the max turns that into
            // 0.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            boolean complete = false;
            try {
                // The callback's buffer size bounds each read, so it also sets how often
                // onProgress runs.
                byte[] buffer = new byte[callback.getBufferSize()];
                long received = 0;
                boolean cancelled = false;
                int count;
                // Cancellation is checked after each chunk is written, so the chunk that triggered
                // it is already on disk. The delete below then removes it.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    received += count;
                    cancelled = callback.onProgress(received);
                }
                complete = !cancelled;
            } finally {
                out.close();
                in.close();
                // complete stays false when the loop was cancelled or any read or write threw, so
                // the file is removed in both cases before the exception propagates.
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            // Runs last, after the streams are closed and the partial file is handled.
            connection.disconnect();
        }
    }
}
