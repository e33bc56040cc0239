package com.ixlerel.dev17179.app820909;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;

import java.io.IOException;

/**
 * The player engine behind AudioService: one android.media.MediaPlayer for one track. It starts
 * the track once prepared and passes the player's events on to the service.
 */
class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

    enum PlayerFeature { SEEK_TO }

    private final AudioService service;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private boolean prepared;
    private boolean startWhenPrepared = true;

    AudioPlayer(AudioService service) {
        this.service = service;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(service.getAudioAttributes());
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        mediaPlayer.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
    }

    /** Opens a bundled asset; the path is relative to assets/. */
    void setAsset(String path) throws IOException {
        AssetFileDescriptor descriptor = service.getAssets().openFd(path);
        try {
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        } finally {
            descriptor.close();
        }
    }

    /** Opens a file path or an http(s) address. */
    void setUrl(String url) throws IOException {
        mediaPlayer.setDataSource(url);
    }

    void prepareAsync() {
        mediaPlayer.prepareAsync();
    }

    /** Seeking needs a prepared track with a duration, which a live stream lacks. */
    boolean supports(PlayerFeature feature) {
        return feature == PlayerFeature.SEEK_TO && prepared && mediaPlayer.getDuration() != -1;
    }

    void seekTo(int ms) {
        mediaPlayer.seekTo(ms);
    }

    /**
     * Starts or resumes the track and tells the service. Before the track is prepared it only
     * asks for a start once prepared, and returns false.
     */
    boolean start() {
        startWhenPrepared = true;
        if (!prepared) {
            return false;
        }
        mediaPlayer.start();
        service.onPrepared(mediaPlayer);
        return true;
    }

    /** Pauses the track, or keeps a track still being prepared from starting. */
    void pause() {
        startWhenPrepared = false;
        if (prepared) {
            mediaPlayer.pause();
        }
    }

    /** Milliseconds, or -1 when not prepared or a live stream. */
    int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    void release() {
        prepared = false;
        mediaPlayer.release();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        prepared = true;
        if (startWhenPrepared) {
            start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        service.onCompletion();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        prepared = false;
        service.onPlayerError();
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer player, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            service.onBuffering();
        }
        return false;
    }
}
