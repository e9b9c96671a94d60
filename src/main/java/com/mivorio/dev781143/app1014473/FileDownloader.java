/*
 * Runs download requests one at a time on the IntentService worker thread and reports each stage
 * to local broadcast receivers. onHandleIntent reads the request extras and calls downloadFile,
 * which resolves the target file, holds a Wi-Fi lock, announces the start and passes the transfer
 * to HttpDownloader along with a DownloadProgressListener that sends progress broadcasts. Cancel
 * intents are handled in onStartCommand on the main thread and are never queued. There they set
 * the shared volatile cancelled flag and copy it to the current listener, whose onProgress returns
 * that flag. broadcastManager is set in onCreate, so every broadcast depends on that having run
 * first.
 */
package com.mivorio.dev781143.app1014473;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns null when an argument is missing or after an IOException has been reported through
     * broadcastError. When overwrite is false it returns an existing file without downloading. The
     * IllegalArgumentException for an unguessable file name is not caught here.
     */
    private File downloadFile(String fromUri, String toFile, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toFile == null) {
            return null;
        }

        // When the target is a directory, place the download inside it under a guessed file name
        File file = new File(toFile);
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            else {
                file = new File(file, filename);
            }
        }

        if (!overwrite && file.exists()) {
            return file; // Just return immediately if file exists and overwrite not specified
        }

        // Declared outside the try so the finally block can release it on every exit path.
        WifiManager.WifiLock wifiLock = null;
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");
            if (wifiLock != null) {
                // Without reference counting, a single release frees the lock no matter how many
                // acquires came before it.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e) {
                    e.printStackTrace(); // The download goes on without the lock
                }
            }

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADING);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            String filePath = file.getAbsolutePath();
            // The caller's extras are copied first so that FROM_URI and TO_PATH then overwrite
            // them; for a directory target, TO_PATH becomes the resolved path ending in the
            // guessed file name.
            if (originalIntent != null) {
                broadcastIntent.putExtras(originalIntent.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, filePath);
            broadcastManager.sendBroadcast(broadcastIntent);

            // The listener gets its own copy of the request intent and replaces any listener left
            // from an earlier download.
            progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            // A cancel that came before the listener existed still stops this download.
            progressListener.cancelled = cancelled;
            HttpDownloader.download(fromUri, file, acceptHeader,
                    unacceptableMimeTypes, progressListener);
            // The file is returned even if a cancel arrived meanwhile; onHandleIntent checks
            // cancelled before treating this as success.
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
            return null;
        }
        finally {
            // Checking isHeld covers the case where acquire threw and the download went on without
            // the lock.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * Receives callbacks from HttpDownloader during a transfer and echoes the request's URI and
     * extras in every progress broadcast.
     */
    private final class DownloadProgressListener implements HttpDownloader.DownloadCallback {

        private String sourceUri;
        private Intent originalIntent;
        private long totalBytes;
        /**
         * Written from the main thread in onStartCommand and onDestroy and read on the worker
         * thread, hence volatile.
         */
        volatile boolean cancelled;

        DownloadProgressListener(String sourceUri, Intent originalIntent) {
            this.sourceUri = sourceUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize() {
            // Uses 5% of the total size but never less than 2097152 bytes. For example,
            // 100,000,000 bytes gives 5,000,000, while 10,000,000 gives 500,000, which is raised
            // to 2097152. Before setTotalBytes runs, totalBytes is 0, so the minimum applies.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long bytesReceived) {
            // Once cancelled, no more progress is broadcast. The flag is still returned so the
            // caller sees the cancel.
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PROGRESS);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    broadcastIntent.putExtras(originalIntent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, sourceUri);
                broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, bytesReceived);
                broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return cancelled;
        }
    }
    /**
     * Replaced for each download in downloadFile and read from the main thread when a cancel or
     * destroy arrives.
     */
    volatile DownloadProgressListener progressListener;
    /**
     * Assigned in onCreate; the broadcast helpers assume it is non-null.
     */
    LocalBroadcastManager broadcastManager;

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // Copies the extras if there are any: a cancel with only its action has none.
            broadcastIntent.putExtras(originalIntent);
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used both for invalid request parameters and for IOExceptions during a download; fromUri may
     * be null in the first case.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent);
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The URI and timestamp of the request being handled, written on the worker thread and read by
     * onStartCommand to decide whether a cancel applies.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent reads it to choose between the
     * cancelled and downloaded broadcasts.
     */
    private volatile boolean cancelled;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Copying the flag to the listener lets a transfer still running on the worker thread see
        // it at its next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Kept in fields so a later cancel request can be matched against the download in
        // progress.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A value of 0 means no timestamp, which turns off the staleness check in onStartCommand.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String targetFile = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || targetFile == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(fromUri, targetFile, acceptHeader,
                unacceptableMimeTypes, overwrite, intent);
        // Cancel is checked first, so a download that returned a file after being cancelled is
        // reported as cancelled. A null result without a cancel sends nothing here, because
        // downloadFile has already broadcast the error.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        }
        else if (downloadedFile != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // getExtras is non-null here because the request carried FROM_URI and TO_PATH.
            broadcastIntent.putExtras(intent.getExtras());
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, downloadedFile.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Ignore cancel requests that are older than the download currently running
                long requestedTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean isCurrentRequest = true; // Assume it is current until we can check otherwise
                // A cancel is stale only when both timestamps are set and the request is older.
                // For example, with the running download at 2000, a cancel stamped 1500 is
                // ignored, while one stamped 0 or 2500 counts as current.
                if (requestedTimestamp != 0 && timestamp != 0 && requestedTimestamp < timestamp) {
                    isCurrentRequest = false;
                }
                // A cancel without a URI stops whatever is running. An empty URI matches nothing.
                // Any other URI must equal the running download's URI and be current.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && isCurrentRequest)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = cancelled;
                    }
                    // Reports the running download's URI rather than the one in the cancel
                    // request, which may be null.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
                // A cancel request is not queued as work: onHandleIntent would take it for a
                // download with no target and report an error.
                return START_NOT_STICKY;
            }
        }
        // Everything other than a cancel is queued for onHandleIntent by the IntentService.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Actions of the local broadcasts sent at each stage of a download.
     */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev781143.app1014473.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev781143.app1014473.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev781143.app1014473.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev781143.app1014473.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev781143.app1014473.FileDownloader.broadcast.ERROR";

    /**
     * Intent action that onStartCommand treats as a cancel request instead of a download.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev781143.app1014473.FileDownloader.action.CANCEL";

    /**
     * Extra keys shared by requests and broadcasts; every broadcast sets FROM_URI.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev781143.app1014473.extra.FROM_URI";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev781143.app1014473.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev781143.app1014473.extra.TOTAL_BYTES";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev781143.app1014473.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev781143.app1014473.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev781143.app1014473.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev781143.app1014473.extra.ERROR_MESSAGE";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev781143.app1014473.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev781143.app1014473.extra.TIMESTAMP";
}
