package com.ixlerel.dev17179.app820909;

/**
 * Same result as TrackInfoCallback given null track info. Only title and description are filled, and the
 * other fields are set to empty strings.
 */
final class ShowEmptyTrackInfo implements Runnable {

    final Audioplayer_1594086815_31b9dffac2 audioPlayer;
    final AudioItem item;

    ShowEmptyTrackInfo(Audioplayer_1594086815_31b9dffac2 audioPlayer, AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void run() {
        audioPlayer.removeDialog(3);
        audioPlayer.trackInfoScrollY = 0;
        audioPlayer.trackInfoTask = null;
        audioPlayer.pendingTrackItem = null;
        audioPlayer.trackInfoTitle = item.title;
        audioPlayer.trackInfoAlbum = "";
        audioPlayer.trackInfoArtist = "";
        audioPlayer.trackInfoYear = "";
        audioPlayer.trackInfoShoutcast = "";
        audioPlayer.trackInfoDescription = item.description;
        audioPlayer.showingTrackInfo = true;
        audioPlayer.showDialog(2);
    }
}
