package com.ixlerel.dev17179.app820909;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under a file name to the app file of
 * that name, and reports SAVED, CANCELLED or ERROR back to the service.
 */
public class AudioCacheSaver extends AudioCacheFileService {

    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixlerel.dev17179.app820909.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        if (cache != null) {
            try {
                writeCache(fileName, cache);
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        reply("com.ixlerel.dev17179.app820909.AudioCacheSaver.broadcast." + result, intent);
    }
}
