package com.ixlerel.dev17179.app820909;

import android.content.Intent;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the one AudioCacheService has in use:
 * the entry gets the downloaded path, becomes playable and DOWNLOADED, and the file is written
 * back. Replies SAVED, CANCELLED or ERROR carry the request's extras (KEY, PATH, AUTOPLAY...).
 */
public class AudioCacheUpdater extends AudioCacheFileService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixlerel.dev17179.app820909.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixlerel.dev17179.app820909.extra.KEY");
        String result = "ERROR";
        if ("com.ixlerel.dev17179.app820909.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && fileName != null && fileName.length() > 0) {
            try {
                AudioCacheMap cache = AudioCacheService.getCache(fileName);
                if (cache == null) {
                    cache = readCache(fileName);
                    if (cache == null) {
                        cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                    AudioCacheService.registerCache(fileName, cache);
                }
                cache.setPath(key, intent.getStringExtra("com.ixlerel.dev17179.app820909.extra.PATH"));
                cache.setPlayable(key, true);
                cache.setState(key, CacheItem.State.DOWNLOADED);
                writeCache(fileName, cache);
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        reply("com.ixlerel.dev17179.app820909.AudioCacheUpdater.broadcast." + result, intent);
    }
}
