package com.ixlerel.dev17179.app820909;

final class MetadataResultListener implements OnlineMetadataTask.ResultListener {

    final AudioPlayer audioPlayer;
    final AudioItem item;

    MetadataResultListener(AudioPlayer audioPlayer, AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        audioPlayer.handleMetadata(item, metadata);
    }

    @Override
    public final void onError(String path, int error) {
        // Only error codes -3 and -1 record the path in failedPath. Any other code leaves
        // audioPlayer unchanged.
        if (error == -3 ||
                error == -1) {
            audioPlayer.failedPath = path;
        }
    }

}
