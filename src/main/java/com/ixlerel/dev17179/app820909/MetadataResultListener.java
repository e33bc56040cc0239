package com.ixlerel.dev17179.app820909;

/**
 * Result listener bound to one AudioItem, passing each result on to the player together with that
 * item.
 */
final class MetadataResultListener implements ResultCallbacks.ResultListener {

    final Audioplayer_1594086815_31b9dffac2 audioPlayer;
    final AudioItem item;

    MetadataResultListener(Audioplayer_1594086815_31b9dffac2 audioPlayer, AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void onResult(LoadedResult metadata) {
        audioPlayer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String path, int error) {
        // Only error codes -3 and -1 record the path in lastBadHtml. Any other code leaves
        // audioPlayer unchanged.
        if (error == -3 ||
                error == -1) {
            audioPlayer.lastBadHtml = path;
        }
    }

}
