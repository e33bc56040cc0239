/*
 * Drives the bundled-track screen through Robolectric as a user would: each test launches it
 * through the shared host from ScreenTestBase, acts through taps, the options menu and row context
 * menus, then checks visible text, the state the host's AudioService reports, and what the screen
 * started or stored. The helpers reduce the screen to comparable strings, such as the now-playing
 * line and the row list, where "> " marks the current track. Playback moves only when the host
 * runs its pending work or advances its clock, so tests call host.run or host.play before reading
 * results. The service lives on the host, so its state carries between screens launched in one
 * test; the next/previous and notification tests rely on that.
 */
package com.ixlerel.dev17179.app820909;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;

/**
 * Screen 15 as a user meets it, started as the launcher starts it: its bundled tracks listed,
 * played and controlled, shared, shown in detail and set as sounds.
 */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1594086815_31b9dffac2Test extends ScreenTestBase {

    /**
     * Every test here launches this class, either through the helper below or with an extra added
     * to the launcher intent.
     */
    private static final Class<Audioplayer_1594086815_31b9dffac2> SCREEN = Audioplayer_1594086815_31b9dffac2.class;

    /**
     * Gives the screen the intent the launcher would send, and returns the controller so a test
     * can later recreate the screen, as the rotation test does.
     */
    private ActivityController<Audioplayer_1594086815_31b9dffac2> launch() throws Exception {
        return launch(SCREEN, host.launcherIntent(SCREEN));
    }

    /**
     * Title, elapsed time and total time are joined so that one assertion covers the whole
     * now-playing area, e.g. "Middle Tone 0:01 / 0:05".
     */
    private String nowPlaying() {
        return text(R.id.track_title) + " " + text(R.id.time_current) + " / " + text(R.id.time_total);
    }

    /**
     * Read from the service, not the screen, so assertions check what the player does and not only
     * which button is shown.
     */
    private AudioService.PlaybackState state() {
        return host.audioService.getState();
    }

    @Test
    public void launchShowsTitleAndPlaylist() throws Exception {
        launch();
        assertEquals("Tracks", screen.getTitle().toString());
        assertEquals("Low Tone, Middle Tone, High Tone", rows());
        // Before any track is chosen, the now-playing area shows placeholders and the seek bar is
        // disabled.
        assertEquals("No track 0:00 / 0:00", nowPlaying());
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        // Play with no track chosen yet starts the list at its first track.
        tap(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, state());
        // Play began at the first row, so the "> " marker moved onto it.
        assertEquals("> Low Tone, Middle Tone, High Tone", rows());
    }

    @Test
    public void tapOnRowPlaysIt() throws Exception {
        launch();
        row(1).performClick();
        // Advancing the host clock 1500 ms after the click moves the elapsed time off zero; it
        // reads 0:01 against the track's 0:05.
        host.play(1500);
        assertEquals(AudioService.PlaybackState.Playing, state());
        assertEquals("Middle Tone 0:01 / 0:05", nowPlaying());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("Low Tone, > Middle Tone, High Tone", rows());
    }

    @Test
    public void pausePlayNextPreviousAndStop() throws Exception {
        launch();
        row(0).performClick();
        tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, state());
        assertTrue(shown(R.id.play));
        // The elapsed time blinks while paused.
        assertFalse(shown(R.id.time_current));
        // Advancing 500 ms reaches the visible phase of the blink, so the elapsed time shows
        // again.
        host.play(500);
        assertTrue(shown(R.id.time_current));
        tap(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, state());
        assertTrue(shown(R.id.pause));
        // Next and previous each move one row, and the title follows the new track.
        tap(R.id.next);
        assertEquals("Middle Tone", text(R.id.track_title));
        assertEquals("Low Tone, > Middle Tone, High Tone", rows());
        tap(R.id.prev);
        assertEquals("> Low Tone, Middle Tone, High Tone", rows());
        // Stop is reached through the options menu; afterwards the service reports Stopped, the
        // placeholders return and play is offered again.
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, state());
        assertEquals("No track 0:00", text(R.id.track_title) + " " + text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void nextAndPreviousWithNothingPlayingMoveTheList() throws Exception {
        // The player last played the other screen's list, and was stopped there.
        launch(Audioplayer_1594086816_bdd4502f9f.class, host.launcherIntent(Audioplayer_1594086816_bdd4502f9f.class));
        row(0).performClick();
        menu(R.id.stop);
        // The service still holds the other screen's list, so no track of this list is current
        // when it opens.
        launch();
        tap(R.id.next);
        tap(R.id.next);
        // Two nexts land on the second row: the first picks the first row, the second moves on by
        // one.
        assertEquals("Low Tone, > Middle Tone, High Tone", rows());
        tap(R.id.prev);
        assertEquals("> Low Tone, Middle Tone, High Tone", rows());
        // Moving through the list while stopped only selects rows and never starts playback.
        assertEquals(AudioService.PlaybackState.Stopped, state());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        launch();
        row(0).performClick();
        // Runs the host's pending work so playback of the clicked row is under way before the
        // drag.
        host.run();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a finger drag would call it; the
        // 3000 ms target must become the player's position and show as 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.run();
        assertEquals(3000, host.audioService.getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreShownToldStoredAndRestored() throws Exception {
        launch();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        // The untouched filter is kept as the "off" baseline, because the shuffle indicator shows
        // its mode only by tint.
        ColorFilter off = shuffle.getColorFilter();
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffle.getColorFilter());
        // Each tap on repeat advances its mode, first to one song and then to all songs, swapping
        // the icon each time.
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // Repeat is turned off through the menu, then the values are read straight from the
        // preferences file the screen writes.
        menu(R.id.repeat_mode_off);
        SharedPreferences prefs = host.app.getSharedPreferences("com.ixlerel.dev17179.app820909.AudioActivity", Context.MODE_PRIVATE);
        // Shuffle on is stored as SHUFFLE and repeat off as OFF.
        assertEquals("SHUFFLE OFF", prefs.getString("PLAYLIST_MODE", "") + " " + prefs.getString("REPEAT_MODE", ""));
        // A new screen shows the stored modes in its menu and on its buttons.
        launch();
        // The restored modes show as checked items in the new screen's options menu.
        Menu options = shadowOf(screen).getOptionsMenu();
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_off).isChecked());
        assertNotEquals(off, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        // Shuffle off is stored as SEQUENTIAL, and the tint goes back to a filter equal to the
        // baseline.
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", ""));
        assertEquals(off, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    /**
     * Takes the screen's next started activity and checks it is a plain-text send before returning
     * its text, so each call consumes exactly one share.
     */
    private String sharedText() {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " text/plain", sent.getAction() + " " + sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsTheTextTheScreenBuilds() throws Exception {
        launch();
        menu(R.id.share);
        // With nothing played, the options-menu share names the app; a context-menu share names
        // the row it was opened on; after a track plays, the options menu names that track.
        assertEquals("Listening to Audio Player", sharedText());
        contextMenu(2, R.string.audio_context_menu_share);
        assertEquals("Listening to High Tone", sharedText());
        row(1).performClick();
        host.run();
        menu(R.id.share);
        assertEquals("Listening to Middle Tone", sharedText());
    }

    @Test
    public void trackInfoDialogShowsAndSurvivesRotation() throws Exception {
        // The controller is kept so the same screen can be recreated as on a rotation.
        ActivityController<Audioplayer_1594086815_31b9dffac2> controller = launch();
        contextMenu(1, R.string.audio_context_menu_track_info);
        // The artist field is empty for this track, hence the trailing separator.
        String info = "Middle Tone|A 440 Hz sine tone|";
        assertEquals(info, dialogText(R.id.title_text) + "|" + dialogText(R.id.description_text) + "|" + dialogText(R.id.artist_text));
        // Switching to landscape and recreating replays a configuration change; the new activity
        // must be fetched from the controller because the old instance is gone.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        screen = controller.get();
        // Pending work is run so the dialog brought back with the new screen has a chance to show.
        host.run();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(info, dialogText(R.id.title_text) + "|" + dialogText(R.id.description_text) + "|" + dialogText(R.id.artist_text));
    }

    @Test
    public void soundsAreSetThroughThePermissionDialogs() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // The write-settings app op is refused and a storage rationale is requested, so both
        // permission dialogs appear in turn.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE", true);
        launch();
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        // The first dialog asks for the write-settings grant; accepting it opens the system screen
        // for this package.
        assertEquals(screen.getString(R.string.write_settings_permission_request), answer(DialogInterface.BUTTON_POSITIVE));
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS package:com.ixlerel.dev17179.app820909", settings.intent.getAction() + " " + settings.intent.getData());
        // The user allows it in the system screen and comes back.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Delivering the result from the system screen resumes the flow, which next shows the
        // storage rationale.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.run();
        assertEquals(screen.getString(R.string.file_save_permission_request), answer(DialogInterface.BUTTON_POSITIVE));
        // The storage request is granted in the shadow app and its result delivered by hand, as
        // the system would do after its own dialog.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        shadowOf(host.app).grantPermissions(request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        // Only after both grants is the first row, Low Tone, set as the notification sound.
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "Low Tone", "tone_low.ogg");
        // With both permissions held, the other sounds are set at once.
        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        assertSoundSet(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, "Middle Tone", "tone_mid.ogg");
        contextMenu(2, R.string.audio_context_menu_ringtone);
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, "High Tone", "tone_high.ogg");
    }

    /** The default sound of the type is a copy of the asset, in the media store as that kind of sound. */
    private void assertSoundSet(int type, String kind, String title, String asset) throws Exception {
        // Looks up the default sound for the type in system settings, then queries that entry in
        // the media store for its title and the type's flag.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(screen, type);
        try (Cursor row = screen.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.TITLE, kind}, null, null, null);
             InputStream copy = screen.getContentResolver().openInputStream(uri)) {
            assertTrue(row.moveToFirst());
            // The flag column must read 1, so the expected string is e.g. "Low Tone 1".
            assertEquals(title + " 1", row.getString(0) + " " + row.getInt(1));
            // The copy must be as long as the asset in the source tree; the path is relative to
            // the directory the tests run in.
            assertEquals(new File("src/main/assets", asset).length(), copy.readAllBytes().length);
        }
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() throws Exception {
        // AutoPlayTrack is a zero-based row, so 2 plays the third row, High Tone, with no tap.
        launch(SCREEN, host.launcherIntent(SCREEN).putExtra("AutoPlayTrack", 2));
        assertEquals(AudioService.PlaybackState.Playing, state());
        assertEquals("High Tone", text(R.id.track_title));
        assertEquals("Low Tone, Middle Tone, > High Tone", rows());
    }

    @Test
    public void notificationOpensTheScreen() throws Exception {
        launch();
        row(1).performClick();
        host.run();
        // Sends the content intent of the service's last foreground notification; the activity it
        // starts is then launched as a fresh screen.
        shadowOf(host.audioService).getLastForegroundNotification().contentIntent.send();
        launch(SCREEN, shadowOf(host.app).getNextStartedActivity());
        // The fresh screen takes the service's current track and playing state rather than
        // starting empty.
        assertEquals("Middle Tone", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertEquals("Low Tone, > Middle Tone, High Tone", rows());
    }
}
