/*
 * Checks the playlist-manager screen where it differs from the bundled-track screen, in the same
 * style: launch through the host, act, compare strings. The manager's work is seen through
 * host.started, the list of started component actions; managerActions keeps those with the
 * manager's prefix, trims them to their suffix and clears the list, so each call reports only what
 * happened since the previous one. Remote tracks and the stream are addressed at a local http
 * address, so sharing and sound setting are checked against it.
 */
package com.ixlerel.dev17179.app820909;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;

/**
 * Screen 16 where it differs from screen 15: its list is loaded, or expanded from a podcast feed
 * and saved, and refreshed; it has a live stream with a status page and remote tracks with an
 * address.
 */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1594086816_bdd4502f9fTest extends ScreenTestBase {

    private static final Class<Audioplayer_1594086816_bdd4502f9f> SCREEN = Audioplayer_1594086816_bdd4502f9f.class;
    /**
     * Prefix of the actions the screen sends its playlist manager; only the part after it is
     * compared.
     */
    private static final String MANAGER = "com.ixlerel.dev17179.app820909.Audioplayer_1594086816_bdd4502f9f.PlaylistManager.action.";
    /**
     * The full list once loaded: two titled tones, the live stream, then three tracks named by
     * their file names.
     */
    private static final String ROWS = "Low Tone, High Tone, Local Radio, tone_high, tone_low, tone_mid";

    private ActivityController<Audioplayer_1594086816_bdd4502f9f> launch() throws Exception {
        return launch(SCREEN, host.launcherIntent(SCREEN));
    }

    /** What the screen asked its playlist manager to do since the last call. */
    private String managerActions() {
        // Matching actions are joined with single spaces, e.g. "LOAD EXPAND".
        StringBuilder actions = new StringBuilder();
        for (String action : host.started) {
            if (action.startsWith(MANAGER)) {
                actions.append(actions.length() == 0 ? "" : " ").append(action.substring(MANAGER.length()));
            }
        }
        // Cleared even when nothing matched, so the next call starts from an empty log.
        host.started.clear();
        return actions.toString();
    }

    @Test
    public void launchLoadsElseExpandsTheFeedThenSaves() throws Exception {
        ActivityController<Audioplayer_1594086816_bdd4502f9f> first = launch();
        assertEquals("Radio and Podcasts", screen.getTitle().toString());
        assertEquals(ROWS, rows());
        // A first start finds nothing saved, so LOAD is followed by EXPAND, and the result is
        // written as a JSON file in the app's files folder.
        assertEquals("LOAD EXPAND", managerActions());
        assertTrue(new File(host.app.getFilesDir(), "Audioplayer_1594086816_bdd4502f9f_playlist.json").isFile());
        // The user leaves; the next start finds the saved list.
        first.pause().stop().destroy();
        host.run();
        managerActions();
        launch();
        assertEquals(ROWS, rows());
        // This time LOAD is followed by SAVE instead of EXPAND.
        assertEquals("LOAD SAVE", managerActions());
    }

    @Test
    public void refreshExpandsTheFeedAgainWithASpinner() throws Exception {
        launch();
        // The refresh item's action view is expanded while the feed is being expanded, and
        // collapsed once the host has run that work.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        // Cleared after the click so only the refresh's own actions are checked.
        managerActions();
        host.run();
        assertEquals("EXPAND", managerActions());
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(ROWS, rows());
    }

    @Test
    public void autoPlayTrackPlaysOnceTheListHasLoaded() throws Exception {
        // Index 4 is the fifth row, tone_low; it is already playing when launch returns, even
        // though the list loads first.
        launch(SCREEN, host.launcherIntent(SCREEN).putExtra("AutoPlayTrack", 4));
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals("tone_low", text(R.id.track_title));
        assertEquals("Low Tone, High Tone, Local Radio, tone_high, > tone_low, tone_mid", rows());
    }

    @Test
    public void streamTrackInfoShowsItsStatus() throws Exception {
        launch();
        contextMenu(2, R.string.audio_context_menu_track_info);
        // A stream's title shows the station name, a blank line, then the stream title from its
        // status page.
        assertEquals("Local Radio\n\ntone_high", dialogText(R.id.title_text));
        // Only the start is compared, leaving the bitrate value unchecked.
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: "));
        assertEquals("A live stream", dialogText(R.id.description_text));
    }

    private String sharedText() {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        // Unlike the other screen's helper, only the action is checked here.
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharingARemoteTrackAddsItsAddress() throws Exception {
        launch();
        contextMenu(4, R.string.audio_context_menu_share);
        // A remote track's share text adds its address after the title.
        assertEquals("Listening to tone_low http://127.0.0.1:8765/tone_low.ogg", sharedText());
        row(3).performClick();
        // After a second of playback the title shows the clicked row's track.
        host.play(1000);
        assertEquals("tone_high", text(R.id.track_title));
        menu(R.id.share);
        assertEquals("Listening to tone_high http://127.0.0.1:8765/tone_high.ogg", sharedText());
    }

    @Test
    public void refusalsGiveToasts() throws Exception {
        // Built directly rather than through the base launch, so the list has not loaded yet.
        screen = Robolectric.buildActivity(SCREEN, host.launcherIntent(SCREEN)).setup().get();
        // Until the list has loaded there is nothing to move through or to set as a sound.
        screen.findViewById(R.id.next).performClick();
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        String[] storage = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        // The permission result is delivered by hand; with external storage not mounted, it is
        // refused before the list is looked at.
        screen.onRequestPermissionsResult(1, storage, granted);
        assertEquals("No external storage to save the ringtone.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Toasts are reset so the next assertion cannot read the earlier message again.
        ShadowToast.reset();
        // With storage mounted, the same result gets as far as the list check and is refused
        // there.
        screen.onRequestPermissionsResult(1, storage, granted);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        // Running the host lets the list load, after which the row context menu has rows to act
        // on.
        host.run();
        shadowOf(host.app).grantPermissions(storage);
        contextMenu(2, R.string.audio_context_menu_ringtone);
        // Even with the permission held, the live stream row is refused as a ringtone.
        assertEquals("A live stream can't be set as ringtone.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRemoteTrackIsSetAsSoundFromItsServer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        launch();
        contextMenu(3, R.string.audio_context_menu_notification_sound);
        // The notification sound must be a copy of the remote track, as long as the bundled
        // tone_high.ogg asset.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream copy = screen.getContentResolver().openInputStream(sound)) {
            assertEquals(new File("src/main/assets/tone_high.ogg").length(), copy.readAllBytes().length);
        }
    }
}
