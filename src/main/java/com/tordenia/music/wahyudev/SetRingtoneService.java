package com.tordenia.music.wahyudev;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default sound of a type (extras AUDIO_ITEM, AUDIO_FOLDER, RINGTONE_TYPE:
 * 1 ringtone, 2 notification, 4 alarm, as in RingtoneManager). The track is copied to the shared
 * folder of that type, recorded in the media store as that kind of sound, and set. It broadcasts
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.example.musicapp.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        final AudioItem item = request.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = request.getStringExtra(PREFIX + "AUDIO_FOLDER");
        final int type = request.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, save(item, folder, type));
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        final Intent intent = new Intent(PREFIX + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Copies the track into the shared folder of the type, through the media store from Android
     * 10 on and as a file before, and returns its media store entry.
     */
    private Uri save(AudioItem item, String folder, int type) throws IOException {
        final String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
        final String name = new File(Uri.parse(item.uri).getPath()).getName();
        final String mimeType = URLConnection.guessContentTypeFromName(name);
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        File file = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            final File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            try (OutputStream out = new FileOutputStream(file)) {
                copy(item, folder, out);
            }
        }
        final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("The media store took no entry for " + name);
        }
        if (file == null) {
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                copy(item, folder, out);
            } catch (IOException | RuntimeException e) {
                // A failed copy leaves no empty entry behind
                getContentResolver().delete(uri, null, null);
                throw e;
            }
        }
        return uri;
    }

    /** Writes the track: a bundled asset from the folder, else its cached file, else the file at its URI. */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        final String cached = item.cachedPath();
        try (InputStream in = item.isAsset()
                ? getAssets().open(item.assetPath(folder))
                : !cached.isEmpty() ? new FileInputStream(cached) : new URL(item.uri).openStream()) {
            final byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
