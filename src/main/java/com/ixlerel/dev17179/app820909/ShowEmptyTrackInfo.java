package com.ixlerel.dev17179.app820909;

/**
 * Same result as TrackInfoCallback given null track info. Only title and path are filled, and the
 * other fields are set to empty strings.
 */
final class ShowEmptyTrackInfo implements Runnable {

    final AudioPlayer audioPlayer;
    final AudioItem item;

    ShowEmptyTrackInfo(AudioPlayer audioPlayer, AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void run() {
        audioPlayer.removeDialog(3);
        audioPlayer.resetTrackInfo();
        audioPlayer.clearLoadingState();
        audioPlayer.title = item.title;
        audioPlayer.album = "";
        audioPlayer.artist = "";
        audioPlayer.year = "";
        audioPlayer.comment = "";
        audioPlayer.trackPath = item.path;
        audioPlayer.refreshTrackFields();
        audioPlayer.hasTrackInfo = true;
        audioPlayer.showDialog(2);
    }
}
