package com.ixlerel.dev17179.app820909;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base of the services that read and write AudioCacheService's cache files (app files named
 * after the cache) and report back to it by local broadcast.
 */
abstract class AudioCacheFileService extends IntentService {

    /**
     * Set when the service is destroyed while it works.
     */
    volatile boolean cancelled;
    private final boolean foreground;

    /**
     * foreground is for services started with startForegroundService.
     */
    AudioCacheFileService(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (foreground) {
            // On the channel AudioCacheService creates.
            startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .build());
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Returns null when the file does not exist.
     */
    final AudioCacheMap readCache(String fileName) throws IOException {
        if (!getFileStreamPath(fileName).exists()) {
            return null;
        }
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(openFileInput(fileName))) {
            cache.readFrom(in);
        } catch (IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + fileName, e);
        }
        return cache;
    }

    final void writeCache(String fileName, AudioCacheMap cache) throws IOException {
        try (DataOutputStream out = new DataOutputStream(openFileOutput(fileName, MODE_PRIVATE))) {
            cache.writeTo(out);
        }
    }

    /**
     * Sends the reply with the request's extras.
     */
    final void reply(String action, Intent request) {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
