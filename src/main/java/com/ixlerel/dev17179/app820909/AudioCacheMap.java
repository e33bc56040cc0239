/*
 * Keeps one cache file's track records (path, downloaded flag, status, playback position) in a
 * LinkedHashMap in access order, so iteration runs from least to most recently used. Every
 * insertion goes through put, which trims the map back to its capacity. It does this by dropping
 * the eldest entries, deleting their files and telling deleteListener. The loader, saver and
 * updater services move the map to and from its app file with readFrom and writeTo. Status changes
 * reach statusListener outside the lock.
 */
package com.ixlerel.dev17179.app820909;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache of one cache file: track key (source URI) to CacheItem, least recently used
 * first. Past its capacity the oldest entry is dropped and its cached file deleted.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onDeleted(String file, String path, boolean success);
    }

    /**
     * With capacity 0, every put drops the entry it just added, so this map stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int capacity;
    /**
     * The true flag makes get and put move a key to the end; containsKey does not, so contains
     * leaves the order alone.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    StatusListener statusListener;
    DeleteListener deleteListener;

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Entries of other replace entries with the same key.
     */
    synchronized void merge(AudioCacheMap other) {
        // Locks this map, then other; other's entries go in least-recent-first order, each through
        // put, so the merged map is trimmed to this map's capacity.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded && item.path.length() > 0;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is returned but not stored, so lookups of unknown keys do not grow the
        // map.
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.State getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.State.NONE;
    }

    void setState(String key, CacheItem.State state) {
        StatusListener listener;
        synchronized (this) {
            CacheItem item = obtain(key);
            // An unchanged state sends no notice; the listener is called only after the lock is
            // released.
            if (item.status == state) {
                return;
            }
            item.status = state;
            listener = statusListener;
        }
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    synchronized void setPlayable(String key, boolean playable) {
        obtain(key).downloaded = playable;
    }

    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    synchronized void setPath(String key, String path) {
        obtain(key).path = path != null ? path : "";
    }

    /**
     * A path in getDirectory() named after the key's file name that no file has yet. The file is
     * not created.
     */
    String getTempPath(String key) {
        String name = AudioCacheService.getFileName(Uri.parse(key).getPath());
        // Example: a key whose hashCode is 255 with file name song.mp3 gives ff_song.mp3, then
        // ff_1_song.mp3, ff_2_song.mp3 and so on while those files exist.
        String prefix = Integer.toHexString(key.hashCode()) + "_";
        File file = new File(getDirectory(), prefix + name);
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), prefix + i + "_" + name);
        }
        return file.getAbsolutePath();
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.ixlerel.dev17179.app820909/files/audio_cache").getAbsolutePath();
    }

    synchronized String getName(String key) {
        CacheItem item = items.get(key);
        return item != null ? AudioCacheService.getFileName(item.path) : "";
    }

    synchronized void setProgress(String key, int positionMillis) {
        obtain(key).position = positionMillis;
    }

    void setProgress(String key, int positionMillis, CacheItem.State state) {
        setProgress(key, positionMillis);
        setState(key, state);
    }

    synchronized void writeTo(DataOutputStream out) throws IOException {
        // Layout: item count, then for each entry its key, path, downloaded flag, status name and
        // position; readFrom reads them in the same order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
            out.writeInt(item.position);
        }
    }

    synchronized void readFrom(DataInputStream in) throws IOException {
        // Entries come back in the written order, eldest first, so the recency order survives a
        // round trip, and put trims to capacity as they arrive. An unknown status name makes
        // valueOf throw IllegalArgumentException, which readCache turns into IOException.
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
            item.status = CacheItem.State.valueOf(in.readUTF());
            item.position = in.readInt();
            put(key, item);
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    private void put(String key, CacheItem item) {
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        // Example: capacity 2 holding a then b; putting c removes a and deletes a's file when its
        // path names an existing one. The loop stops as soon as the size is back within capacity.
        while (items.size() > capacity && eldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            File file = new File(entry.getValue().path);
            if (entry.getValue().path.length() > 0 && file.exists()) {
                boolean success = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(entry.getKey(), file.getPath(), success);
                }
            }
        }
    }
}
