package com.ixlerel.dev17179.app820909;

/**
 * One entry of an AudioCacheMap: where the track's cached file is, whether it is downloaded and
 * playable, its cache state and the saved playback position.
 */
public class CacheItem {

    /**
     * NONE and READY both mean idle: nothing is downloading or playing.
     */
    public enum State {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String path = "";
    public boolean downloaded;
    public State status = State.NONE;
    public int position;

    static CacheItem empty() {
        return new CacheItem();
    }
}
