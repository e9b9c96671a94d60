/*
 * onHandleIntent runs on IntentService's worker thread, one intent at a time. It reads the item,
 * folder and type extras and hands them to addSound. addSound opens the source stream, fills in
 * the MediaStore columns, then on Android Q and later inserts the entry first and writes through
 * it, while older versions write the file first and insert the entry after. The result broadcast
 * is always sent; it carries ERROR unless a MediaStore entry was created and made the default.
 */
package com.mivorio.dev781143.app1014473;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets an AudioItem as the default ringtone, notification or alarm sound: copies its audio (an
 * asset under the playlist's folder, or the file at its URL) to the shared storage folder for
 * that kind of sound, adds the copy to MediaStore marked as that kind and makes it the default.
 * Reports RINGTONE_SET or ERROR through LocalBroadcastManager.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Extra keys and broadcast actions: AUDIO_ITEM holds a Parcelable AudioItem, AUDIO_FOLDER a
     * String and RINGTONE_TYPE one of RingtoneManager's TYPE_ constants; RINGTONE_SET and ERROR
     * are the result actions.
     */
    static final String AUDIO_ITEM = "com.mivorio.dev781143.app1014473.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.mivorio.dev781143.app1014473.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.mivorio.dev781143.app1014473.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.mivorio.dev781143.app1014473.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.mivorio.dev781143.app1014473.SetRingtoneService.ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Starts as ERROR so that an exception or a null uri both report failure; only the success
        // path changes it.
        String action = ERROR;

        try {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            // A missing type extra means a ringtone.
            int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            Uri uri = addSound(item, intent.getStringExtra(AUDIO_FOLDER), type);

            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = RINGTONE_SET;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent result = new Intent(action);
        // LocalBroadcastManager matches categories, so receivers must include CATEGORY_DEFAULT in
        // their IntentFilter to get this result.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the item's audio into the sound folder and returns its new MediaStore entry, or null
     * when MediaStore refused it.
     */
    private Uri addSound(AudioItem item, String folder, int type) throws IOException
    {
        InputStream in;

        if (item.isAsset()) {
            String path = item.url;
            // A null or empty folder uses the item's url as the asset path; folder "pl" with url
            // "a.mp3" opens asset "pl/a.mp3".
            if (folder != null && !"".equals(folder)) {
                path = folder + "/" + path;
            }
            in = getAssets().open(path);
        } else {
            in = new URL(item.url).openStream();
        }

        try {
            // The last path segment becomes the file and display name; url "dir/song.mp3" gives
            // "song.mp3".
            String name = Uri.parse(item.url).getLastPathSegment();
            String soundFolder = getSoundFolder(type);
            ContentResolver resolver = getContentResolver();
            ContentValues values = new ContentValues();
            Uri uri;

            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is guessed from the file extension and may be null when the extension
            // is unknown.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // At most one of the three flags is true; a type other than the three constants leaves
            // all of them false while still using the ringtones folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                    type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared storage is written through MediaStore, which puts the file in the folder.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, soundFolder);
                // If insert returns null, nothing is copied and null goes back to the caller,
                // which then reports ERROR.
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    copy(in, resolver.openOutputStream(uri));
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(soundFolder);
                // The mkdirs result is ignored; if the folder cannot be made, FileOutputStream
                // throws and the caller reports ERROR.
                dir.mkdirs();
                // A file with the same name in that folder is overwritten.
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                // The entry is inserted only after the copy finishes, so DATA points at a complete
                // file.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()),
                        values);
            }
            return uri;
        } finally {
            // Closes the source on every path; the output stream is closed by copy.
            in.close();
        }
    }

    /**
     * Closes out but not in, which stays with the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Any type other than notification or alarm maps to the ringtones folder.
     */
    private static String getSoundFolder(int type)
    {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
