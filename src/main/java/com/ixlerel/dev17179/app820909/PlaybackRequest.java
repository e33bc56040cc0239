package com.ixlerel.dev17179.app820909;

/**
 * What a bound client may ask of the audio cache: entry states, cached paths, playback positions,
 * the current cache file and downloads. AudioCacheService implements it.
 */
public interface PlaybackRequest {
    void updateStatus(String file, CacheItem.State status);

    String getCacheDirectory();

    boolean deleteCacheFile(String fileFrom);

    CacheItem getCacheItem(String cacheKey);

    boolean hasEntry(String cacheKey);

    boolean isCached(String cacheKey);

    String getFilePath(String cacheKey);

    String getDisplayName(String cacheKey);

    void updateProgress(String cacheKey, int positionMillis);

    void updateProgress(String cacheKey, int positionMillis, CacheItem.State status);

    void setCurrentFile(String fileName);

    void setPlayable(String fileFrom, boolean playable);

    void mergeAndDelete(String fileName);

    boolean download(String fileFrom);

    void cancelDownload(String fileFrom);
}
