/*
 * Saves a registered cache map to app-private storage as a foreground IntentService and reports
 * the result with a local broadcast. Each start first posts an ongoing low-importance notification
 * and enters the foreground. The worker thread then looks up the map by file name, checks the
 * cancelled flag that onDestroy sets, and writes the JSON through AtomicFile. startInForeground
 * and write are shared with AudioCacheUpdater, which passes its own notification id. A reply goes
 * out for every request, ERROR included.
 */
package com.mivorio.dev781143.app1014473;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService.putCache registered under EXTRA_FILENAME to the app's
 * private file of that name and replies SAVED, CANCELLED (the service was stopped before the
 * write) or ERROR, each with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "com.mivorio.dev781143.app1014473.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev781143.app1014473.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev781143.app1014473.AudioCacheSaver.broadcast.ERROR";

    /**
     * AudioCacheService's channel; ids of their own, so that one service leaving the foreground
     * does not take another's notification with it.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = 0x5a7e;

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it must go to the foreground; it leaves it when it
     * stops.
     */
    static void startInForeground(Service service, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26. Creating a channel whose id already exists does not
            // add a second one, so this can run on every start.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    service.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
        // NotificationCompat ignores the channel id below API 26, so the same builder serves older
        // releases.
        Notification notification = new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        // After a startForegroundService start on API 26 and later, this call must come soon or
        // the system stops the app; that is why onStartCommand makes it before the work is queued.
        service.startForeground(id, notification);
    }

    /**
     * Replaces the file whole, so a reader never sees half a write.
     */
    static void write(Context context, String filename, AudioCacheMap cache) throws IOException, JSONException {
        // Encoded as UTF-8, which AudioCacheLoader.read decodes.
        byte[] data = cache.toJson().toString().getBytes("UTF-8");
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        FileOutputStream out = file.startWrite();
        try {
            out.write(data);
        } catch (IOException e) {
            // failWrite throws the new data away and puts back the previous file. The exception is
            // passed on, so onHandleIntent replies ERROR.
            file.failWrite(out);
            throw e;
        }
        // Until this commits, readers still see the old contents.
        file.finishWrite(out);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super queues the intent, so the service is in the foreground for every
        // start, not only the first.
        startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Null when nothing is registered under the name, which leaves the reply at ERROR.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String action = BROADCAST_ERROR;
        if (cache != null) {
            // Checked once, before the write, so a stop that comes during the write does not
            // interrupt it.
            if (cancelled) {
                action = BROADCAST_CANCELLED;
            } else {
                try {
                    write(this, filename, cache);
                    action = BROADCAST_SAVED;
                } catch (IOException | JSONException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
