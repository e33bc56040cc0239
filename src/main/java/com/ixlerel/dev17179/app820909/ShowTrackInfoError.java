package com.ixlerel.dev17179.app820909;

import android.widget.Toast;

final class ShowTrackInfoError implements Runnable {

    final Audioplayer_1594086815_31b9dffac2 audioPlayer;

    ShowTrackInfoError(Audioplayer_1594086815_31b9dffac2 audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    @Override
    public final void run() {
        audioPlayer.removeDialog(3);

        // audioPlayer serves as the Toast's Context. No info dialog is shown and no track
        // field changes on this path.
        Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
