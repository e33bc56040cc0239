/*
 * Tests the audio playback services under Robolectric by driving them the way the screens do. Each
 * test binds or builds a service, sends it action intents through onStartCommand, and advances the
 * main looper so the shadow MediaPlayer prepares, plays and completes. It then checks the state,
 * the current item and the local broadcasts, recorded in order. Timing comes only from idling the
 * main looper, so the position and completion assertions depend on how many milliseconds each test
 * idles.
 */
package com.ixlerel.dev17179.app820909;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playback as the screens drive it: intents to AudioService and SoundboardService, broadcasts back. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix that suffixes such as "START" and "PLAY" are appended to, forming audio action names;
     * EXTRA and SOUNDBOARD prefix extra keys and soundboard actions the same way.
     */
    private static final String ACTION = "com.ixlerel.dev17179.app820909.audio.action.";
    private static final String EXTRA = "com.ixlerel.dev17179.app820909.extra.";
    private static final String SOUNDBOARD = "com.ixlerel.dev17179.app820909.soundboard.action.";
    /**
     * Length in milliseconds given to the shadow media; idling this long lets a started track
     * complete, and the seek test's 2500 is its midpoint.
     */
    private static final int DURATION = 5000;

    private Application app;
    private Playlist playlist;
    /**
     * Condensed broadcast log filled by the receiver from setUp; tests clear it before a step when
     * they want only that step's broadcasts.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Runs before any player is prepared, passing DURATION as the length the completion tests
        // rely on.
        MediaInfoSetup.assets(app, DURATION, 0);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The name is set on the expander before it loads from the four parallel resource arrays
        // of files, titles, descriptions and types.
        expander.name = "Audioplayer_1594086815_31b9dffac2/playlist_0";
        playlist = expander.loadFromResources(app, R.array.Audioplayer_1594086815_31b9dffac2_track_files, R.array.Audioplayer_1594086815_31b9dffac2_track_titles,
                R.array.Audioplayer_1594086815_31b9dffac2_track_descriptions, R.array.Audioplayer_1594086815_31b9dffac2_track_types).build();
        IntentFilter filter = new IntentFilter();
        // Only these five broadcast suffixes are recorded, so the exact-list assertions fail if
        // the service sends an extra one of these kinds.
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.ixlerel.dev17179.app820909.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, so an action ending in ".STATE_CHANGED" is
                // logged as "STATE_CHANGED".
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                // Detail priority: the STATE extra, else ERROR_MESSAGE, and a SEEK_POSITION extra
                // overrides both.
                String detail = intent.getStringExtra(EXTRA + "STATE");
                if (detail == null) {
                    detail = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                }
                if (intent.hasExtra(EXTRA + "SEEK_POSITION")) {
                    // hasExtra is checked first, so the -1 default never reaches the log; a seek
                    // to 2500 logs "POSITION_CHANGED 2500".
                    detail = "" + intent.getIntExtra(EXTRA + "SEEK_POSITION", -1);
                }
                // With no detail only the action is logged, as with NOW_PLAYING_TEXT_CHANGED and
                // TRACK_CHANGED in the first test.
                broadcasts.add(detail == null ? action : action + " " + detail);
            }
        }, filter);
    }

    /** Binds as the screens do, hands the playlist over and plays its track 1. */
    private AudioService bindAndPlay(Class<? extends AudioService> type, Playlist list, int index) {
        // create() runs onCreate but no start command; the service is then reached through the
        // binder's serviceRef rather than controller.get().
        ServiceController<? extends AudioService> controller = Robolectric.buildService(type).create();
        AudioService service = (AudioService) ((ServiceBinder) controller.get().onBind(new Intent(ACTION + "START"))).serviceRef.get();
        service.setPlaylist(list);
        // retryCount is zeroed before every play; the failure test's count of three Preparing
        // broadcasts for one missing file starts from this zero.
        service.retryCount = 0;
        service.setStopAfterTrack(false);
        // idle(0) runs the queued looper work so preparation and the Playing broadcast finish
        // before the service is returned.
        service.onStartCommand(play(service.getPlayAction(), index), 0, 1);
        idle(0);
        return service;
    }

    private static Intent play(String action, int index) {
        // PLAYER_TYPE is always 0 in these tests.
        return new Intent(action).putExtra(EXTRA + "TRACK_INDEX", index).putExtra(EXTRA + "PLAYER_TYPE", 0);
    }

    private static void idle(long ms) {
        // idleFor advances the main looper clock by ms and runs everything due; this is what moves
        // shadow playback position forward and triggers completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void send(AudioService service, String action) {
        // Every command sent this way reuses startId 2; no test checks start ids.
        service.onStartCommand(new Intent(action), 0, 2);
        idle(0);
    }

    @Test
    public void playReachesPlayingWithBroadcastsAndNotification() {
        AudioService service = bindAndPlay(AudioService.class, playlist, 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Exact order: Preparing, now-playing text, track change, then Playing.
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "STATE_CHANGED Playing"), broadcasts);
        String title = playlist.getItem(1).title;
        assertEquals(title, service.getNowPlayingText());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification text is the track title with " (playing)" appended.
        assertEquals(title + " (playing)", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(DURATION, service.getDuration());
    }

    @Test
    public void pauseThenPlayResumesAndStopEnds() {
        AudioService service = bindAndPlay(AudioService.class, playlist, 0);
        // One second is played before pausing; the second idle, while paused, must not advance the
        // position, so resuming reports 1000.
        idle(1000);
        send(service, service.getPauseAction());
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        idle(1000);
        broadcasts.clear();
        // PLAY for the same index while paused only resumes: the log holds a single Playing
        // broadcast, with no Preparing or TRACK_CHANGED.
        service.onStartCommand(play(service.getPlayAction(), 0), 0, 3);
        idle(0);
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), broadcasts);
        assertEquals(1000, service.getCurrentPosition());

        send(service, service.getStopAction());
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertFalse(service.hasActiveTrack());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        broadcasts.clear();
        // Pause after stop is ignored: the state stays Stopped and nothing is broadcast.
        send(service, service.getPauseAction());
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void skipAndRewindMoveBetweenTracksAndSeekMoves() {
        AudioService service = bindAndPlay(AudioService.class, playlist, 0);
        // Skip from index 0 moves the playlist's current index to 1 and rewind returns to 0, with
        // playback continuing both times.
        send(service, service.getSkipAction());
        assertEquals(1, playlist.getCurrentIndex());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
        send(service, service.getRewindAction());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        broadcasts.clear();
        // seekTo followed by idle(0) yields exactly one POSITION_CHANGED, carrying the new
        // position.
        service.seekTo(2500);
        idle(0);
        assertEquals(Arrays.asList("POSITION_CHANGED 2500"), broadcasts);
        assertEquals(2500, service.getCurrentPosition());
    }

    @Test
    public void completionFollowsRepeatMode() {
        int last = playlist.size() - 1;
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // Starting at last-1 with OFF, the first DURATION completes that track and moves to the
        // last one; the second completes the last track and stops without wrapping.
        AudioService service = bindAndPlay(AudioService.class, playlist, last - 1);
        idle(DURATION);
        assertSame(playlist.getItem(last), service.getCurrentItem());
        idle(DURATION);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // The mode is set on the stopped service before a new service is bound on the same
        // playlist; after DURATION the last track is current and still playing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        service = bindAndPlay(AudioService.class, playlist, last);
        idle(DURATION);
        assertSame(playlist.getItem(last), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // With ALL_TRACKS, completing the last track wraps to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(DURATION);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void failingTrackIsRetriedThenEndsInError() {
        String url = "http://127.0.0.1:8765/broken.mp3";
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        // The URL prepares and starts playing, then fails 100 ms in because of the scheduled
        // error.
        info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        // The first item fails while preparing, as its error message shows; the second fails
        // during playback.
        Playlist broken = new Playlist("broken", Arrays.asList(
                new AudioItem("missing.ogg", "Missing", null, AudioItem.TrackType.ASSET),
                new AudioItem(url, "Broken", null, AudioItem.TrackType.REMOTE)));
        AudioService service = bindAndPlay(AudioService.class, broken, 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("ERROR Cannot get file missing.ogg", broadcasts.get(broadcasts.size() - 1));
        // One play of the failing asset produces three Preparing broadcasts before the final
        // ERROR, leaving the service Stopped.
        assertEquals(3, broadcasts.stream().filter("STATE_CHANGED Preparing"::equals).count());

        broadcasts.clear();
        service = bindAndPlay(AudioService.class, broken, 1);
        assertTrue(service.isPlaying());
        // Within 1000 ms the error at 100 ms has fired on each attempt, giving three Playing
        // broadcasts before the ERROR.
        idle(1000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("ERROR Cannot get file " + url, broadcasts.get(broadcasts.size() - 1));
        assertEquals(3, broadcasts.stream().filter("STATE_CHANGED Playing"::equals).count());
    }

    @Test
    public void playNamingAnotherPlaylistLoadsItThenPlays() throws IOException {
        String file = "Audioplayer_1594086815_31b9dffac2_playlist.json";
        // Saves the shared playlist so that the load intent finds it on disk.
        new Playlist.PlaylistFile(playlist).save(app, file);
        // Built but not bound, so the service starts with no playlist handed to it.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Intent load = Audioplayer_1594086815_31b9dffac2_PlaylistManager.createLoadIntent(app, file);
        // PLAY names a playlist id and carries a PendingIntent to load it; the service starts that
        // intent and stays Stopped while it waits.
        service.onStartCommand(play(ACTION + "PLAY", 2).putExtra(EXTRA + "PLAYLIST_ID", playlist.id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // Running the load in the manager delivers the playlist; after idle(0) the service plays
        // its item 2, compared by uri because the items were read back from the file.
        Robolectric.buildIntentService(Audioplayer_1594086815_31b9dffac2_PlaylistManager.class).create().get().onHandleIntent(started);
        idle(0);
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals(playlist.getItem(2).uri, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        // Without a saved file the screen expands its empty list instead (15:2924); the waiting
        // PLAY then plays from the expanded list.
        assertTrue(app.deleteFile(file));
        // A different id and request code 8 make this a separate wait from the first PLAY.
        service.onStartCommand(play(ACTION + "PLAY", 1).putExtra(EXTRA + "PLAYLIST_ID", "other/list")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 8, load, PendingIntent.FLAG_IMMUTABLE)), 0, 2);
        Audioplayer_1594086815_31b9dffac2_PlaylistManager manager =
                Robolectric.buildIntentService(Audioplayer_1594086815_31b9dffac2_PlaylistManager.class).create().get();
        manager.onHandleIntent(shadowOf(app).getNextStartedService());
        // Gives the EXPAND a current playlist carrying the id the waiting PLAY names.
        Audioplayer_1594086815_31b9dffac2_PlaylistManager.setCurrentPlaylist(new Playlist("other/list", new ArrayList<AudioItem>()));
        manager.onHandleIntent(new Intent(Audioplayer_1594086815_31b9dffac2_PlaylistManager.getActionPrefix() + "action.EXPAND")
                .putExtra(Audioplayer_1594086815_31b9dffac2_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audioplayer_1594086815_31b9dffac2_track_files)
                .putExtra(Audioplayer_1594086815_31b9dffac2_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audioplayer_1594086815_31b9dffac2_track_titles)
                .putExtra(Audioplayer_1594086815_31b9dffac2_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audioplayer_1594086815_31b9dffac2_track_descriptions)
                .putExtra(Audioplayer_1594086815_31b9dffac2_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audioplayer_1594086815_31b9dffac2_track_types));
        idle(0);
        assertEquals("other/list", service.getPlaylist().id);
        // The expansion reads the same resource arrays, so its item 1 has the same uri as the
        // shared playlist's item 1.
        assertEquals(playlist.getItem(1).uri, service.getCurrentItem().uri);
    }

    @Test
    public void playIfPausedResumesClipPlayedByUrl() {
        String clip = "http://127.0.0.1:8765/clip.mp3";
        MediaInfoSetup.url(clip, DURATION, 0);
        AudioService board = bindAndPlay(SoundboardService.class, playlist, 0);
        // The URL action carries the clip in the intent data and plays it in place of the playlist
        // track.
        board.onStartCommand(new Intent(SOUNDBOARD + "URL").setData(android.net.Uri.parse(clip)), 0, 2);
        idle(1000);
        send(board, SOUNDBOARD + "PAUSE_IF_PLAYING");
        send(board, SOUNDBOARD + "PLAY_IF_PAUSED");
        assertTrue(board.isPlaying());
        assertEquals(clip, board.getCurrentItem().uri);
        // The current item is still the clip at 1000 ms, so PLAY_IF_PAUSED resumed the clip rather
        // than returning to the playlist.
        assertEquals(1000, board.getCurrentPosition());
    }

    @Test
    public void soundboardActions() {
        MediaInfoSetup.url("http://127.0.0.1:8765/clip.mp3", DURATION, 0);
        AudioService board = bindAndPlay(SoundboardService.class, playlist, 0);
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Binding and playing requested focus with AUDIOFOCUS_GAIN.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audioManager).getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
        idle(1000);
        // A bare PLAY, with no track index, leaves the position at 0 even after a second of
        // playback.
        send(board, SOUNDBOARD + "PLAY");
        assertTrue(board.isPlaying());
        assertEquals(0, board.getCurrentPosition());
        send(board, SOUNDBOARD + "SKIP");
        assertSame(playlist.getItem(1), board.getCurrentItem());
        send(board, SOUNDBOARD + "REWIND");
        assertSame(playlist.getItem(0), board.getCurrentItem());
        send(board, SOUNDBOARD + "PAUSE_IF_PLAYING");
        assertTrue(board.isPaused());
        send(board, SOUNDBOARD + "PLAY_IF_PAUSED");
        assertTrue(board.isPlaying());
        send(board, SOUNDBOARD + "PAUSE");
        assertTrue(board.isPaused());
        board.onStartCommand(play(SOUNDBOARD + "PLAY", 0), 0, 3);
        idle(0);
        assertTrue(board.isPlaying());
        // Sent as a global broadcast, not a local one; the service pauses on it.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertTrue(board.isPaused());
        board.onStartCommand(new Intent(SOUNDBOARD + "URL").setData(android.net.Uri.parse("http://127.0.0.1:8765/clip.mp3")), 0, 4);
        idle(0);
        assertTrue(board.isPlaying());
        assertEquals("http://127.0.0.1:8765/clip.mp3", board.getNowPlayingText());
        // The foreground notification uses id 1.
        assertEquals(1, shadowOf(board).getLastForegroundNotificationId());
        send(board, SOUNDBOARD + "STOP");
        assertTrue(board.isStopped());
    }
}
