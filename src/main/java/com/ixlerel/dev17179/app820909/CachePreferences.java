package com.ixlerel.dev17179.app820909;

import android.os.Environment;

/**
 * Settings of the audio cache. Caching needs mounted external storage, where the cached files are
 * kept.
 */
public class CachePreferences {

    static boolean isCachingAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Entries left QUEUED are queued again when a screen refreshes its cache states.
     */
    static boolean isAutoDownload() {
        return true;
    }
}
