/*
 * Runs on the IntentService worker thread, one intent at a time. It opens the track from the app's
 * assets or from its URL, inserts a media store row for it, copies the bytes into that row, makes
 * the row the default sound of the requested type and broadcasts the outcome. addToMediaStore
 * takes over the input stream from open and closes it whether the copy works or not.
 */
package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: adds it to the media store
 * in the public folder of that sound type and sets it as the default. Broadcasts
 * RINGTONE_SET when done, ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM =
            "com.talvatix.lagu.vinna.panduwinata.terbaik.free.SetRingtoneService.AUDIO_ITEM";
    /**
     * Asset subfolder put in front of a local track's uri; may be absent.
     */
    public static final String EXTRA_AUDIO_FOLDER =
            "com.talvatix.lagu.vinna.panduwinata.terbaik.free.SetRingtoneService.AUDIO_FOLDER";
    /**
     * A RingtoneManager TYPE_ value; when absent, onHandleIntent uses TYPE_RINGTONE.
     */
    public static final String EXTRA_RINGTONE_TYPE =
            "com.talvatix.lagu.vinna.panduwinata.terbaik.free.SetRingtoneService.RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET =
            "com.talvatix.lagu.vinna.panduwinata.terbaik.free.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR =
            "com.talvatix.lagu.vinna.panduwinata.terbaik.free.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as ERROR, so any exception before the default is set, a missing item included,
        // still ends in a broadcast, with ERROR as its action.
        String action = ACTION_ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            Uri uri = addToMediaStore(item, open(item, folder), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = ACTION_RINGTONE_SET;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isLocal()) {
            String path = item.uri;
            // With folder rock and uri song.mp3 the asset path is rock/song.mp3; a null or empty
            // folder uses the uri as the path.
            if (folder != null && folder.length() > 0) {
                path = folder + "/" + path;
            }
            return getAssets().open(path);
        }
        // Any item that is not local is read from its uri as a URL, on this worker thread.
        return new URL(item.uri).openStream();
    }

    /**
     * Adds a row for the track to the media store and writes the track into it. From API 29 the
     * media store places the file in the sound type's folder; before, the row names that file.
     */
    private Uri addToMediaStore(AudioItem item, InputStream in, int type) throws IOException {
        // The finally at the end closes the input stream on every path, including a failed insert
        // or copy.
        try {
            String name = AudioItem.fileNameOf(item.uri);
            String extension = MimeTypeMap.getFileExtensionFromUrl(name);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Exactly one of the three flags is true for the three known types; any other value
            // sets none of them and files the sound under the ringtones folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryOf(type));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directoryOf(type));
                // Before API 29 the public folder must exist for the DATA path to be valid, so it
                // is created, and failing that the whole request fails.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                String path = new File(dir, name).getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                // A row left by an earlier copy of the same file would keep the new one out.
                getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            }
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null uri means no row was made; the exception turns the result into ERROR.
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            OutputStream out = getContentResolver().openOutputStream(uri);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // The output stream is closed even when reading fails part way, before the
                // exception moves on.
                out.close();
            }
            return uri;
        } finally {
            in.close();
        }
    }

    /**
     * Maps the sound type to the public folder name used as RELATIVE_PATH from API 29, and as the
     * folder under external storage before it; unknown types give the ringtones folder.
     */
    private static String directoryOf(int type) {
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            return Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            return Environment.DIRECTORY_ALARMS;
        }
        return Environment.DIRECTORY_RINGTONES;
    }
}
