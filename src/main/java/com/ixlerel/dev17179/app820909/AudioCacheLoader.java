package com.ixlerel.dev17179.app820909;

import android.content.Intent;

import java.io.IOException;

/**
 * Reads a cache file into a new cache map, registers it with AudioCacheService under the file's
 * name and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR. Replies carry the request's extras,
 * so MERGE_AND_DELETE goes back to the service.
 */
public class AudioCacheLoader extends AudioCacheFileService {

    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixlerel.dev17179.app820909.extra.FILENAME");
        String result = "FILE_NOT_FOUND";
        if (fileName != null) {
            try {
                AudioCacheMap cache = readCache(fileName);
                if (cache != null && cancelled) {
                    result = "CANCELLED";
                } else if (cache != null) {
                    AudioCacheService.registerCache(fileName, cache);
                    result = "LOADED";
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        reply("com.ixlerel.dev17179.app820909.AudioCacheLoader.broadcast." + result, intent);
    }
}
