package com.ixlerel.dev17179.app820909;

final class TrackInfoCallback implements TrackInfoListener {

    final AudioPlayer audioPlayer;
    final AudioItem item;

    TrackInfoCallback(AudioPlayer audioPlayer, AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audioPlayer.removeDialog(3);
        // Fields are assigned after resetTrackInfo, so the reset cannot overwrite them.
        audioPlayer.resetTrackInfo();
        audioPlayer.title = item.title;
        // A null result still opens the dialog, with empty album, artist and year.
        if (trackInfo != null) {
            audioPlayer.album = trackInfo.album;
            audioPlayer.artist = trackInfo.artist;
            audioPlayer.year = trackInfo.year;
        } else {
            audioPlayer.album = "";
            audioPlayer.artist = "";
            audioPlayer.year = "";
        }
        audioPlayer.comment = "";
        audioPlayer.trackPath = item.path;
        audioPlayer.refreshTrackFields();
        audioPlayer.hasTrackInfo = true;
        audioPlayer.clearLoadingState();
        audioPlayer.showDialog(2);
    }
}
