package com.ixlerel.dev17179.app820909;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist in the background for the screens, which start and bind it. It
 * takes PLAY, PAUSE, STOP, SKIP and REWIND intents, tells the screens what happens through local
 * broadcasts and shows a foreground notification while a track plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /** Where playback stands; broadcast by name in STATE_CHANGED. */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /** Whether the service holds audio focus. */
    enum AudioFocusState { NoFocus, Focused }

    private static final String EXTRA = "com.ixlerel.dev17179.app820909.extra.";
    private static final String BROADCAST = "com.ixlerel.dev17179.app820909.broadcast.";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /** Times a failing track is opened again before playback stops with an error. */
    private static final int MAX_RETRIES = 2;

    /** The service waiting for a playlist that a PLAY intent's load intent loads, and what to play. */
    private static AudioService pendingService;
    private static String pendingPlaylistId;
    private static int pendingTrackIndex;

    PlaybackState state = PlaybackState.Stopped;
    AudioPlayer audioPlayer;
    AudioFocusListener focusListener;
    AudioFocusState focusState = AudioFocusState.NoFocus;
    int retryCount;

    private LocalBroadcastManager broadcaster;
    private NotificationManager notificationManager;
    private AudioFocusRequest audioFocusRequest;
    private Playlist playlist;
    private AudioItem currentItem;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean stopAfterTrack;
    private int playerType;
    private String notificationText;

    int getServiceId() {
        return 1;
    }

    int getForegroundId() {
        return 2;
    }

    public String getPlayAction() {
        return "com.ixlerel.dev17179.app820909.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.ixlerel.dev17179.app820909.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.ixlerel.dev17179.app820909.audio.action.STOP";
    }

    /** Next track. */
    public String getSkipAction() {
        return "com.ixlerel.dev17179.app820909.audio.action.SKIP";
    }

    /** Previous track. */
    public String getRewindAction() {
        return "com.ixlerel.dev17179.app820909.audio.action.REWIND";
    }

    /**
     * Called by the playlist managers on their worker thread once a playlist is loaded. A service
     * whose PLAY intent waits for this playlist takes it and plays the requested track.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = pendingService;
                if (service != null && loaded != null && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
                    pendingService = null;
                    service.setPlaylist(loaded);
                    service.playIndex(pendingTrackIndex);
                }
            }
        });
    }

    /**
     * Called by the playlist managers once a playlist is expanded. A service whose PLAY intent
     * waits for this playlist takes it as it takes a loaded one.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        focusListener = new AudioFocusListener(this, this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        abandonAudioFocus();
        stopForeground(true);
        if (pendingService == this) {
            pendingService = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    /** Runs once the engine has started a prepared (or resumed) track. */
    @Override
    public void onPrepared(MediaPlayer player) {
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getNotificationTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        refreshNotification();
    }

    /**
     * Plays TRACK_INDEX (default: the current index) of the service playlist. A PLAYLIST_ID that
     * the service does not hold fires PLAYLIST_LOAD_INTENT instead; onPlaylistLoaded then plays.
     */
    void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingService = this;
            pendingPlaylistId = playlistId;
            pendingTrackIndex = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
            try {
                ((PendingIntent) intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT")).send();
            } catch (PendingIntent.CanceledException e) {
                pendingService = null;
                broadcastError(getString(R.string.error_no_playlist));
            }
            return;
        }
        // A later request replaces one still waiting for its playlist.
        pendingService = null;
        if (playlist != null) {
            playIndex(intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex()));
        }
    }

    /**
     * The same track resumes when paused and goes on when playing; another one is prepared. With
     * no current track (-1) the playlist starts at its first track.
     */
    private void playIndex(int index) {
        if (index < 0) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (audioPlayer != null && AudioItem.areSameTrack(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        retryCount = 0;
        prepare(item);
    }

    /** Opens the track in a new engine; it starts playing once prepared. */
    private void prepare(AudioItem item) {
        releasePlayer();
        currentItem = item;
        notificationText = item.title;
        requestAudioFocus();
        setPlaybackState(PlaybackState.Preparing);
        broadcastNowPlayingText(item.title);
        broadcaster.sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        onTrackChanged(item.title);
        refreshNotification();
        audioPlayer = new AudioPlayer(this);
        try {
            if (item.isAsset()) {
                String path = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder)) {
                    path = folder + '/' + path;
                }
                audioPlayer.setAsset(path);
            } else {
                audioPlayer.setUrl(item.uri);
            }
            audioPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onPlayerError();
        }
    }

    /** Plays the intent's data address, outside the playlist. */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        retryCount = 0;
        prepare(new AudioItem(url, url, null, AudioItem.TrackType.REMOTE));
    }

    /** The flag is the IGNORE_PAUSE_IF_STOPPED extra: only a playing or preparing track pauses. */
    void pause(boolean ignoreIfStopped) {
        if (state != PlaybackState.Playing && state != PlaybackState.Preparing) {
            return;
        }
        audioPlayer.pause();
        setPlaybackState(PlaybackState.Paused);
        onProgress(currentItem.uri, audioPlayer.getCurrentPosition());
        setNotificationText(getNotificationTitle());
        refreshNotification();
    }

    void pauseIfPlaying() {
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            pause(true);
        }
    }

    /** The paused track plays on, whether a playlist track or a clip played by its address. */
    void playIfPaused(Intent intent) {
        if (state == PlaybackState.Paused) {
            resume();
        }
    }

    private void resume() {
        requestAudioFocus();
        if (!audioPlayer.start()) {
            setPlaybackState(PlaybackState.Preparing);
        }
    }

    /** Next track. */
    void skip() {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            playIndex(playlist.getCurrentIndex());
        }
    }

    /** Previous track. */
    void rewind() {
        if (playlist != null && playlist.previous()) {
            playIndex(playlist.getCurrentIndex());
        }
    }

    void stop() {
        pendingService = null;
        releasePlayer();
        abandonAudioFocus();
        currentItem = null;
        setPlaybackState(PlaybackState.Stopped);
        broadcastNowPlayingText("");
        stopForeground(true);
        stopSelf();
    }

    /** A track ended: stop after it, replay it, or go on as the repeat mode says. */
    void onCompletion() {
        if (stopAfterTrack || playlist == null) {
            stop();
        } else if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            prepare(currentItem);
        } else if (playlist.next(Playlist.AdvanceReason.MANUAL)) {
            // MANUAL is the only reason there is; next() wraps round only when all tracks repeat.
            retryCount = 0;
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    /** The track failed to open or play: open it again a few times, then stop with an error. */
    void onPlayerError() {
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            prepare(currentItem);
            return;
        }
        String message = getString(R.string.cannot_get_file, currentItem.uri);
        stop();
        broadcastError(message);
    }

    private void releasePlayer() {
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    /** Sets the state, tells the screens and calls the matching hook. */
    void setPlaybackState(PlaybackState newState) {
        PlaybackState oldState = state;
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcaster.sendBroadcast(intent);
        switch (newState) {
        case Preparing:
            onBuffering();
            break;
        case Playing:
            if (oldState == PlaybackState.Paused) {
                onResumed();
            }
            break;
        case Paused:
            onPaused();
            break;
        case Stopped:
            onStopped();
            break;
        }
    }

    private void broadcastNowPlayingText(String text) {
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }

    String getNotificationTitle() {
        return currentItem != null ? currentItem.title : getApplicationInfo().loadLabel(getPackageManager()).toString();
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /**
     * Shows the notification: in the foreground while preparing or playing, as a plain one while
     * paused. Tapping it opens the playlist's screen.
     */
    void refreshNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNotificationTitle())
                .setContentText(notificationText)
                .setOngoing(state != PlaybackState.Paused);
        if (playlist != null && playlist.ownerClassName != null) {
            Intent intent = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, getServiceId(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        Notification notification = builder.build();
        if (state == PlaybackState.Paused) {
            stopForeground(false);
            notificationManager.notify(getForegroundId(), notification);
        } else if (state != PlaybackState.Stopped) {
            startForeground(getForegroundId(), notification);
        }
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /** Built once, so abandoning focus passes the object that requested it. */
    AudioFocusRequest getAudioFocusRequest() {
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return audioFocusRequest;
    }

    void requestAudioFocus() {
        if (focusState != AudioFocusState.Focused && focusListener != null) {
            boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? focusListener.requestFocus(getAudioFocusRequest())
                    : focusListener.requestFocus(AudioManager.STREAM_MUSIC);
            if (granted) {
                focusState = AudioFocusState.Focused;
            }
        }
    }

    void abandonAudioFocus() {
        if (focusState == AudioFocusState.Focused && focusListener != null) {
            boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? focusListener.abandonFocus(getAudioFocusRequest())
                    : focusListener.abandonFocus();
            if (abandoned) {
                focusState = AudioFocusState.NoFocus;
            }
        }
    }

    protected void onBuffering() {
    }

    protected void onResumed() {
    }

    protected void onPaused() {
    }

    protected void onStopped() {
    }

    protected void onTrackChanged(String nextTrack) {
    }

    protected void onProgress(String currentTrack, long currentPosition) {
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasActiveTrack() {
        return state != PlaybackState.Stopped && currentItem != null;
    }

    /** Milliseconds, or -1 when unknown (not prepared, or a live stream). */
    public int getDuration() {
        return audioPlayer != null ? audioPlayer.getDuration() : -1;
    }

    /** Milliseconds, or -1 when there is no position. */
    public int getCurrentPosition() {
        return audioPlayer != null ? audioPlayer.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (audioPlayer != null && audioPlayer.supports(AudioPlayer.PlayerFeature.SEEK_TO)) {
            audioPlayer.seekTo(ms);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", ms);
            broadcaster.sendBroadcast(intent);
        }
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** True while the track comes over the network. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist to play from; what plays now goes on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** When true, playback stops once the current track ends. */
    public void setStopAfterTrack(boolean stopAfterTrack) {
        this.stopAfterTrack = stopAfterTrack;
    }
}
