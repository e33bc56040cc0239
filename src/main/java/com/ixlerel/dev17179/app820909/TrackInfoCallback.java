/*
 * Receives fetched track info for one AudioItem and turns it into the player's info dialog: it
 * closes dialog 3, fills the player's track fields and opens dialog 2. A null TrackInfo gives the
 * same fields as ShowEmptyTrackInfo.
 */
package com.ixlerel.dev17179.app820909;

final class TrackInfoCallback implements TrackInfoListener {

    final Audioplayer_1594086815_31b9dffac2 audioPlayer;
    final AudioItem item;

    TrackInfoCallback(Audioplayer_1594086815_31b9dffac2 audioPlayer, AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    /**
     * Fills the player's track fields from the item and the fetched info, then shows dialog 2. The
     * stream section is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audioPlayer.removeDialog(3);
        audioPlayer.trackInfoScrollY = 0;
        audioPlayer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audioPlayer.trackInfoAlbum = trackInfo.album;
            audioPlayer.trackInfoArtist = trackInfo.artist;
            audioPlayer.trackInfoYear = trackInfo.year;
        } else {
            audioPlayer.trackInfoAlbum = "";
            audioPlayer.trackInfoArtist = "";
            audioPlayer.trackInfoYear = "";
        }
        audioPlayer.trackInfoShoutcast = "";
        audioPlayer.trackInfoDescription = item.description;
        audioPlayer.showingTrackInfo = true;
        // Clearing the task and pending item before showDialog marks the fetch for this item as
        // finished.
        audioPlayer.trackInfoTask = null;
        audioPlayer.pendingTrackItem = null;
        audioPlayer.showDialog(2);
    }
}
