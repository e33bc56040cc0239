package com.ixlerel.dev17179.app820909;

/**
 * Told by an AudioCacheMap about every change of an entry's state. fileName is the entry's key,
 * the track's source URI.
 */
public interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.State status);
}
