package com.ixlerel.dev17179.app820909;

/**
 * Receives the tags read from a file track; the argument is null when none could be read.
 */
public interface TrackInfoListener {

    void onTrackInfo(TrackInfo trackInfo);
}
