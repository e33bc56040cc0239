package com.ixlerel.dev17179.app820909;

/**
 * Status of a live stream as its server's status page gives it. The one shared empty() instance
 * stands for "no status", and callers compare with it by reference.
 */
public class LoadedResult {

    private static final LoadedResult EMPTY = new LoadedResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int onlineStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamTitle;

    LoadedResult(int currentListeners, int onlineStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.onlineStatus = onlineStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    static LoadedResult empty() {
        return EMPTY;
    }

    /**
     * The song or stream title; "" when the server gives none.
     */
    String getStreamTitle() {
        return streamTitle;
    }
}
