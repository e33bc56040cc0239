/*
 * A soundboard playback service built on AudioService. It supplies its ids and action strings, and
 * onStartCommand routes each incoming intent by action to the inherited playback calls. Audio
 * focus is requested and released through the inherited focusListener, using an AudioFocusRequest
 * on Android O and later and the stream type before that. A receiver registered in onCreate turns
 * the audio-becoming-noisy broadcast into a pause command. The progress and state hooks are left
 * empty.
 */
package com.ixlerel.dev17179.app820909;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * Built lazily by getAudioFocusRequest and then reused.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    final int getServiceId() {
        return 2;
    }

    @Override
    final int getForegroundId() {
        return 1;
    }

    /**
     * These action strings are compared in onStartCommand, so intents that start the service must
     * use exactly these values.
     */
    @Override
    public final String getPlayAction() {
        return "com.ixlerel.dev17179.app820909.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.ixlerel.dev17179.app820909.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.ixlerel.dev17179.app820909.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.ixlerel.dev17179.app820909.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.ixlerel.dev17179.app820909.soundboard.action.REWIND";
    }

    @Override
    protected final void onBuffering() { }
    @Override
    protected final void onResumed() { }
    @Override
    protected final void onPaused() { }
    @Override
    protected final void onStopped() { }
    @Override
    protected final void onTrackChanged(String nextTrack) { }
    @Override
    protected final void onProgress(String currentTrack, long currentPosition) { }

    @Override
    final void play(Intent intent) {
        if (state == PlaybackState.Playing) {
            if (audioPlayer != null && audioPlayer.supports(AudioPlayer.PlayerFeature.SEEK_TO)) {
                audioPlayer.seekTo(0);
            }
        }
        super.play(intent);
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // Caching the request means abandonFocus gets the same object that requestFocus used.
        // AudioFocusRequest.Builder exists only from API 26, and it is reached only from the O
        // branches below.
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return audioFocusRequest;
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The state moves to Focused only when the request succeeds. A failed or delayed grant
            // leaves it unchanged, so the next call tries again.
            if (this.focusState != AudioFocusState.Focused && focusListener != null && focusListener.requestFocus(getAudioFocusRequest())) {
                this.focusState = AudioFocusState.Focused;
            }
        } else {
            if (this.focusState != AudioFocusState.Focused && focusListener != null && focusListener.requestFocus(AudioManager.STREAM_MUSIC)) {
                this.focusState = AudioFocusState.Focused;
            }
        }
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is released only if it was held, and the state stays Focused when abandonFocus
            // reports failure.
            if (this.focusState == AudioFocusState.Focused && focusListener != null && focusListener.abandonFocus(getAudioFocusRequest())) {
                this.focusState = AudioFocusState.NoFocus;
            }
        } else {
            if (this.focusState == AudioFocusState.Focused && focusListener != null && focusListener.abandonFocus()) {
                this.focusState = AudioFocusState.NoFocus;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            // Registered on the application context and unregistered on that same context in
            // onDestroy; any failure here is swallowed.
            getApplicationContext().registerReceiver(noisyReceiver, noisyFilter);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that isn't
            // registered; the catch keeps onDestroy from failing in that case.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
        }
    }

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // Instead of calling startService, this builds a pause intent and passes it
                // straight to onStartCommand on the receiver's thread.
                Intent forwardedIntent = new Intent(getPauseAction(), null, context, AudioService.class);
                forwardedIntent.putExtra("com.ixlerel.dev17179.app820909.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(forwardedIntent, 0, 0);
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored. START_NOT_STICKY means the system won't recreate the service
        // after killing it.
        if (intent != null) {
            final String action = intent.getAction();
            // Putting the constant first makes these checks return false rather than throw when
            // the intent has no action.
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.ixlerel.dev17179.app820909.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.ixlerel.dev17179.app820909.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.ixlerel.dev17179.app820909.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // The state becomes Playing only once the MediaPlayer is ready. The notification then
        // shows the title followed by the playing label in parentheses.
        setPlaybackState(PlaybackState.Playing);
        String notificationText = getNotificationTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
        setNotificationText(notificationText);
        refreshNotification();
    }
}
