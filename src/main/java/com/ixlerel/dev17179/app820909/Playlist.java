package com.ixlerel.dev17179.app820909;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks a screen shows and plays, with the current position and the repeat and shuffle
 * modes. Shuffling keeps the items where they are and only changes the order next and previous
 * walk through. Built by {@link PlaylistExpander}, stored by {@link PlaylistFile}.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistType { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    public String id;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public String album;
    public String link;
    public String info;
    /** Sub-folder of the assets that asset tracks are in; may be null. */
    public String folder;
    public String ownerClassName;
    public PlaylistType type;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** Item positions in shuffled play order; null until shuffled. */
    private int[] order;
    private int currentIndex = -1;
    private static final Random random = new Random();

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    /** The item at a position, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The current position, or -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The cache key of an item: its uri. */
    public String getItemKey(int index) {
        return getItem(index).uri;
    }

    public boolean hasSameId(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist: same id and the same tracks in the same places. */
    public boolean isEqualTo(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || !TextUtils.equals(id, other.id) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSameTrack(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /** Puts the play order in a new random order; the items keep their positions. */
    public void shuffle() {
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            int j = random.nextInt(i + 1);
            order[i] = order[j];
            order[j] = i;
        }
    }

    /** Needs no preparation; kept for the screens, which call it before comparing playlists. */
    public static void describe() {
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSameTrack(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. After the last one it wraps round only when all
     * tracks repeat; otherwise it stays and returns false. Repeating one track is the player's
     * business when a track ends, so a manual move ignores it.
     */
    public boolean next(AdvanceReason reason) {
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track in play order, wrapping round as {@link #next} does. */
    public boolean previous() {
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** In SHUFFLE mode; a list set to it without a play order of its size gets one first. */
    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return true;
    }

    private int positionOf(int index) {
        if (!isShuffled() || !isValidIndex(index)) {
            return index;
        }
        int position = 0;
        while (order[position] != index) {
            position++;
        }
        return position;
    }

    private int indexAt(int position) {
        return isShuffled() ? order[position] : position;
    }

    /** True if any entry of the track-types array is a FEED, which only a manager can expand. */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        for (String type : context.getResources().getStringArray(trackTypesResId)) {
            if (AudioItem.TrackType.valueOf(type) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist: straight from the resource arrays on a screen, or, on a manager's worker
     * thread, by expanding them, where each FEED entry is replaced by the feed's items.
     */
    public static class PlaylistExpander {

        private enum State { PENDING, RUNNING, DONE }

        public String name;
        public String title;
        public String description;
        public String author;
        public String artwork;
        public String album;
        public String link;
        public String info;
        public String ownerClassName;
        public PlaylistType type;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final String id;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;
        private boolean failed;

        /** An empty builder; the playlist's id is {@link #name}. */
        public PlaylistExpander(Context context) {
            this(null, null);
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander loadFromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            String[] files = context.getResources().getStringArray(filesResId);
            String[] titles = context.getResources().getStringArray(titlesResId);
            String[] descriptions = context.getResources().getStringArray(descriptionsResId);
            String[] types = context.getResources().getStringArray(trackTypesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks, reading each FEED over the network. Stops at a cancel; a feed that
         * cannot be read makes {@link #build} return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                if (type == AudioItem.TrackType.FEED) {
                    try {
                        items.addAll(readFeed(files[i]));
                    } catch (IOException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            state = State.DONE;
            return this;
        }

        /** The playlist, or null when a feed could not be read. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist(id != null ? id : name, new ArrayList<>(items));
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.album = album;
            playlist.link = link;
            playlist.info = info;
            playlist.ownerClassName = ownerClassName;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        private static List<AudioItem> readFeed(String address) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                }
                return parseFeed(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        }

        /** The items of an RSS feed that have an enclosure, as REMOTE tracks. */
        static List<AudioItem> parseFeed(InputStream in) throws IOException {
            List<AudioItem> feedItems = new ArrayList<>();
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                AudioItem item = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(tag)) {
                            item = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
                        } else if (item != null && "title".equals(tag)) {
                            item.title = parser.nextText();
                        } else if (item != null && "description".equals(tag)) {
                            item.description = parser.nextText();
                        } else if (item != null && "enclosure".equals(tag)) {
                            item.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        if (item != null && item.uri != null) {
                            feedItems.add(item);
                        }
                        item = null;
                    }
                }
            } catch (XmlPullParserException e) {
                throw new IOException(e);
            }
            return feedItems;
        }
    }

    /**
     * A playlist stored as JSON in the app's private files. Its time is the file's modification
     * time. Loading and saving stop when {@link #cancelMode} is set.
     */
    public static class PlaylistFile {

        public enum CancelMode { NONE, ASYNC }

        private enum State { PENDING, RUNNING, DONE, FAILED }

        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** When the opened file was written, in epoch milliseconds. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;
        private volatile State state = State.PENDING;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads and parses the file; a missing file throws FileNotFoundException. */
        public void open(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            try {
                StringBuilder text = new StringBuilder();
                Reader reader = new InputStreamReader(context.openFileInput(fileName), "UTF-8");
                try {
                    timestamp = context.getFileStreamPath(fileName).lastModified();
                    char[] buffer = new char[4096];
                    for (int n = reader.read(buffer); n != -1 && !isCancelled(); n = reader.read(buffer)) {
                        text.append(buffer, 0, n);
                    }
                } finally {
                    reader.close();
                }
                if (isCancelled()) {
                    state = State.FAILED;
                    return;
                }
                json = new JSONObject(text.toString());
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /** The playlist read by {@link #open}. */
        public Playlist toPlaylist(Context context) throws IOException {
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null), o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                Playlist p = new Playlist(json.getString("id"), items);
                p.title = json.optString("title", null);
                p.description = json.optString("description", null);
                p.author = json.optString("author", null);
                p.artwork = json.optString("artwork", null);
                p.album = json.optString("album", null);
                p.link = json.optString("link", null);
                p.info = json.optString("info", null);
                p.folder = json.optString("folder", null);
                p.ownerClassName = json.optString("ownerClassName", null);
                if (json.has("type")) {
                    p.type = PlaylistType.valueOf(json.getString("type"));
                }
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.currentIndex = json.getInt("currentIndex");
                JSONArray order = json.optJSONArray("order");
                if (order != null) {
                    p.order = new int[order.length()];
                    for (int i = 0; i < p.order.length; i++) {
                        p.order[i] = order.getInt(i);
                    }
                }
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /** Writes the playlist given to the constructor. */
        public void save(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            try {
                JSONObject o = new JSONObject();
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("description", playlist.description);
                o.put("author", playlist.author);
                o.put("artwork", playlist.artwork);
                o.put("album", playlist.album);
                o.put("link", playlist.link);
                o.put("info", playlist.info);
                o.put("folder", playlist.folder);
                o.put("ownerClassName", playlist.ownerClassName);
                if (playlist.type != null) {
                    o.put("type", playlist.type.name());
                }
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("currentIndex", playlist.currentIndex);
                if (playlist.order != null) {
                    JSONArray order = new JSONArray();
                    for (int position : playlist.order) {
                        order.put(position);
                    }
                    o.put("order", order);
                }
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("type", item.type.name()));
                }
                o.put("items", items);
                if (isCancelled()) {
                    throw new InterruptedIOException("saving " + fileName + " cancelled");
                }
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /** The last open or save did not complete: it was cancelled or it threw. */
        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isCancelled() {
            return cancelMode != CancelMode.NONE;
        }
    }
}
