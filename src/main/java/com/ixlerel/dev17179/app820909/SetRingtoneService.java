package com.ixlerel.dev17179.app820909;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it to that kind's public
 * folder on external storage, adds it to the media store and sets it as the default. Broadcasts
 * RINGTONE_SET when done, or ERROR when the track could not be read or saved.
 */
public class SetRingtoneService extends IntentService {

    public static final String AUDIO_ITEM = "com.ixlerel.dev17179.app820909.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.ixlerel.dev17179.app820909.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.ixlerel.dev17179.app820909.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.ixlerel.dev17179.app820909.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.ixlerel.dev17179.app820909.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = RINGTONE_SET;
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream()) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(in, item, type));
        } catch (IOException e) {
            e.printStackTrace();
            action = ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Saves the track in the public ringtones, notifications or alarms folder and adds it to the
     * media store as a sound of the type. From Android 10 the media store makes the file; before,
     * the file is written at its path.
     */
    private Uri addToMediaStore(InputStream in, AudioItem item, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        if (scoped) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
        }
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("Not added to the media store: " + name);
        }
        try (OutputStream out = scoped ? getContentResolver().openOutputStream(uri) : new FileOutputStream(values.getAsString(MediaStore.MediaColumns.DATA))) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        }
        return uri;
    }
}
