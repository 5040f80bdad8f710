/*
 * An IntentService handles each request on its worker thread, one request at a time.
 * onHandleIntent reads the item, folder and type extras, and save opens the source through open
 * and copies it with copy into the media store; the returned content uri then becomes the default
 * for the type. Any IOException or RuntimeException on the way leaves the action as ERROR, so each
 * request ends in exactly one local broadcast.
 */
package com.velsalor.avb;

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

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it to the matching directory
 * of the external storage (an asset out of the playlist's folder, a remote file by download), adds
 * it to the media store and makes it the default for its type. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Request extras: the AudioItem parcel, and the folder that asset uris are joined to; with no
     * folder, an asset is opened by its uri alone.
     */
    public static final String AUDIO_ITEM = "com.velsalor.avb.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.velsalor.avb.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
    public static final String RINGTONE_TYPE = "com.velsalor.avb.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Actions of the result broadcast, which carries the default category, so a receiver's filter
     * must list that category too; an intent matches only filters holding all its categories.
     */
    public static final String RINGTONE_SET = "com.velsalor.avb.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.velsalor.avb.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // ERROR stays the action unless both save and setActualDefaultRingtoneUri return normally;
        // a missing item fails inside save with a NullPointerException, which is caught here as a
        // RuntimeException.
        String action = ERROR;
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, save(item, intent.getStringExtra(AUDIO_FOLDER), type));
            action = RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Asset paths are relative to the folder when one is set, as in Audio507571: folder "tracks"
     * and uri "a.mp3" open "tracks/a.mp3".
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Anything not an asset is fetched from its uri as a URL, so a uri that is no URL fails
        // with MalformedURLException, an IOException.
        if (!item.isAsset()) {
            return new URL(item.uri).openStream();
        }
        String filename = item.uri;
        if (folder != null && !"".equals(folder)) {
            filename = folder + "/" + filename;
        }
        return getAssets().open(filename);
    }

    /**
     * Copies the track, under its own file name, into the Ringtones, Notifications or Alarms
     * directory of the external storage and adds it to the media store, marked for its type. From
     * Android 10 the media store makes the file; before, the file is written and its row replaced.
     */
    private Uri save(AudioItem item, String folder, int type) throws IOException {
        String name = Uri.parse(item.uri).getLastPathSegment();
        // Any type other than alarm or notification goes to Ringtones, so an unexpected value is
        // handled as a ringtone.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // For the three known types exactly one of these flags is true; for any other value all
        // three are false. The copy is never marked as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The source is opened before any row or file is made, so an unreachable source fails
        // without leaving either behind.
        InputStream in = open(item, folder);
        try {
            Uri uri;
            // From API 29, the row is inserted first, with DISPLAY_NAME and RELATIVE_PATH placing
            // it under the directory, and the bytes go through its content uri; a null uri skips
            // the copy and ends in the IOException below.
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(table, values);
                if (uri != null) {
                    copy(in, resolver.openOutputStream(uri));
                }
            } else {
                // mkdirs lets the first save create the directory; a file of the same name already
                // there is overwritten.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                String path = new File(dir, name).getAbsolutePath();
                copy(in, new FileOutputStream(path));
                values.put(MediaStore.MediaColumns.DATA, path);
                // Rows already pointing at this path are deleted first, so the insert leaves one
                // row for the file.
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                uri = resolver.insert(table, values);
            }
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            return uri;
        } finally {
            // The source is closed here whatever happens; copy closes only its output.
            in.close();
        }
    }

    /**
     * Copies in 8 KiB chunks until read returns -1. The output is closed even when a read or write
     * fails, while the input is left to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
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
}
