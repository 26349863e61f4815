package com.tordenia.music.wahyudev;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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

/**
 * Makes a track the default sound of a type (extras AUDIO_ITEM, AUDIO_FOLDER, RINGTONE_TYPE:
 * 1 ringtone, 2 notification, 4 alarm, as in RingtoneManager). The track (a bundled asset from
 * the folder, else its cached file, else the file at its URI) is copied to the shared folder of
 * that type, recorded in the media store as that kind of sound, and set. It broadcasts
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
            final File file = copy(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, record(file, item, type));
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        final Intent intent = new Intent(PREFIX + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private File copy(AudioItem item, String folder, int type) throws IOException {
        final String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        final File file = new File(dir, new File(Uri.parse(item.uri).getPath()).getName());
        // The screen's shared cache file
        final AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        final String cached = cache != null && cache.hasCachedFile(item.uri) ? cache.getPath(item.uri) : "";
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                : new File(cached).isFile() ? new FileInputStream(cached) : new URL(item.uri).openStream();
             OutputStream out = new FileOutputStream(file)) {
            final byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    /** Adds the file to the media store as a sound of the type, in place of an earlier entry. */
    private Uri record(File file, AudioItem item, int type) {
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        final Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + " = ?", new String[]{file.getAbsolutePath()});
        final Uri uri = getContentResolver().insert(table, values);
        if (uri == null) {
            throw new IllegalStateException("The media store took no entry for " + file);
        }
        return uri;
    }
}
