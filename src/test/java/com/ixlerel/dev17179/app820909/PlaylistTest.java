package com.ixlerel.dev17179.app820909;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Parcel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The rules the playlist jobs rest on: moving through a playlist with repeat and shuffle, the
 * playlist file, which track lists need expanding, and reading a podcast feed.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /** A playlist of n tracks "t0".."t{n-1}", built the way a manager builds one. */
    private static Playlist playlist(int n, String type) {
        String[] files = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "t" + i;
            types[i] = type;
        }
        return new Playlist.PlaylistExpander("list", "List").expand(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessAllTracksRepeat() {
        Playlist p = playlist(3, "ASSET");
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
        assertNull(p.getItem(3));
        assertFalse(p.isValidIndex(-1));

        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.MANUAL);
        p.next(Playlist.AdvanceReason.MANUAL);
        assertTrue(p.isCurrentIndex(2));
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals("t2", p.getCurrentItem().uri);

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffleChangesOnlyThePlayOrder() {
        Playlist p = playlist(20, "REMOTE");
        Playlist copy = playlist(20, "REMOTE");
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        assertEquals("t7", p.getItem(7).uri);
        assertEquals("t7", p.getItemKey(7));
        assertTrue(p.isEqualTo(copy));
        assertFalse(p.hasSameOrder(copy));

        List<Integer> visited = playOrder(p);
        assertEquals(20, new HashSet<>(visited).size());
        assertEquals(20, visited.size());
        List<Integer> sequential = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            sequential.add(i);
        }
        assertNotEquals(sequential, visited);
        // A list whose mode is only set, as the screens restore it from the preferences, plays
        // shuffled too.
        copy.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        assertNotEquals(sequential, playOrder(copy));
        p.previous();
        assertEquals((int) visited.get(18), p.getCurrentIndex());

        // Back to sequential play, next goes by position again.
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.setCurrentIndex(4);
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(5, p.getCurrentIndex());
    }

    private static List<Integer> playOrder(Playlist p) {
        List<Integer> visited = new ArrayList<>();
        while (p.next(Playlist.AdvanceReason.MANUAL)) {
            visited.add(p.getCurrentIndex());
        }
        return visited;
    }

    @Test
    public void playlistsAreComparedByIdAndTracks() {
        Playlist p = playlist(3, "ASSET");
        Playlist other = playlist(2, "ASSET");
        assertTrue(p.hasSameId(other));
        assertFalse(p.isEqualTo(other));
        assertFalse(p.hasSameId(null));
        assertFalse(p.isEqualTo(null));
        other.id = "another";
        assertFalse(p.hasSameId(other));

        AudioItem t1 = new AudioItem("t1", "elsewhere", null, AudioItem.TrackType.ASSET);
        assertEquals(1, p.indexOf(t1));
        assertEquals(2, p.indexOfUri("t2"));
        assertEquals(-1, p.indexOfUri("t9"));
        assertFalse(AudioItem.areSameTrack(t1, null));
        assertFalse(p.getItem(0).isSameTrack(AudioItem.empty()));
    }

    @Test
    public void playlistFileAndParcelKeepEverythingTheScreensUse() throws Exception {
        Playlist p = playlist(4, "REMOTE");
        p.getItem(0).type = AudioItem.TrackType.STREAM;
        p.getItem(1).artist = "Artist";
        p.getItem(1).year = "1999";
        p.author = "Author";
        p.folder = "music";
        p.ownerClassName = "Owner";
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        p.setCurrentIndex(2);
        new Playlist.PlaylistFile(p).save(app, "p.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        long before = System.currentTimeMillis();
        file.open(app, "p.json");
        assertFalse(file.hasFailed());
        assertTrue(Math.abs(before - file.timestamp) < 60000);
        Playlist loaded = file.toPlaylist(app);
        assertTrue(loaded.isEqualTo(p));
        assertTrue(loaded.hasSameOrder(p));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals("Author", loaded.author);
        assertEquals("music", loaded.folder);
        assertEquals("Owner", loaded.ownerClassName);
        assertTrue(loaded.getItem(0).type.isLiveStream());
        assertTrue(loaded.getItem(1).isCacheable());
        assertEquals("Artist", loaded.getItem(1).artist);
        assertEquals(AudioService.PlaybackState.Stopped, loaded.playerState);

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(loaded.getItem(1), 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertEquals(Arrays.asList("t1", "t1", "t1", "Artist", null, "1999", AudioItem.TrackType.REMOTE),
                Arrays.asList(copy.uri, copy.title, copy.description, copy.artist, copy.album, copy.year, copy.type));

        Files.write(app.getFileStreamPath("bad.json").toPath(), "{\"items\":[]}".getBytes("UTF-8"));
        Playlist.PlaylistFile bad = new Playlist.PlaylistFile();
        bad.open(app, "bad.json");
        try {
            bad.toPlaylist(app);
            fail("a file without an id is not a playlist");
        } catch (IOException expected) {
        }
    }

    @Test
    public void onlyTrackListsWithAFeedNeedExpanding() {
        assertFalse(Playlist.isExpandable(app, R.array.Audioplayer_1594086815_31b9dffac2_track_types, R.array.Audioplayer_1594086815_31b9dffac2_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Audioplayer_1594086816_bdd4502f9f_track_types, R.array.Audioplayer_1594086816_bdd4502f9f_track_files));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "Audioplayer_1594086815_31b9dffac2/playlist_0";
        Playlist p = expander.loadFromResources(app, R.array.Audioplayer_1594086815_31b9dffac2_track_files, R.array.Audioplayer_1594086815_31b9dffac2_track_titles,
                R.array.Audioplayer_1594086815_31b9dffac2_track_descriptions, R.array.Audioplayer_1594086815_31b9dffac2_track_types).build();
        assertEquals("Audioplayer_1594086815_31b9dffac2/playlist_0", p.id);
        assertEquals(3, p.size());
        assertEquals("Middle Tone", p.getItem(1).title);
    }

    @Test
    public void feedItemsWithAnEnclosureBecomeRemoteTracks() throws Exception {
        String rss = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title><description>About</description>"
                + "<item><title>One &amp; two</title><description>First</description>"
                + "<enclosure url=\"http://h/1.mp3\" length=\"3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>No audio</title><link>http://h/page</link></item>"
                + "<item><enclosure url=\"http://h/3.ogg\" type=\"audio/ogg\"/><title>Three</title></item>"
                + "</channel></rss>";
        List<AudioItem> items = Playlist.PlaylistExpander.parseFeed(new ByteArrayInputStream(rss.getBytes("UTF-8")));
        assertEquals(2, items.size());
        assertEquals(Arrays.asList("http://h/1.mp3", "One & two", "First", AudioItem.TrackType.REMOTE),
                Arrays.asList(items.get(0).uri, items.get(0).title, items.get(0).description, items.get(0).type));
        assertEquals("Three", items.get(1).title);

        // A feed that cannot be read gives no playlist, so the manager reports ERROR_EXPANDING.
        StubMediaServer server = new StubMediaServer(temp.newFolder(), 0);
        try {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", null);
            expander.expand(new String[] {"a.ogg", server.getBaseUrl() + "/missing.xml"}, new String[2], new String[2], new String[] {"ASSET", "FEED"});
            assertNull(expander.build());
        } finally {
            server.stop();
        }
    }
}
