/*
 * Keeps the audio cache map for one named cache file at a time and runs helper services that
 * download audio, save and load maps, and record finished downloads in other cache files. Requests
 * come in through onStartCommand and the PlaybackRequest methods. The helpers reply with local
 * broadcasts, which four inner receivers turn into state changes on the current map and into this
 * service's own broadcasts. savingFile and loadingFile allow only one save and one load per name
 * at a time. activeDownloads and pendingDownloads decide when the map is saved and when the
 * service leaves the foreground. A static registry shares maps by file name across service
 * instances.
 */
package com.ixlerel.dev17179.app820909;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PlaybackRequest {
    /**
     * Static map from cache file name to its AudioCacheMap, shared by every instance and by static
     * callers of getCache. It stays null until the first registerCache call, which creates it as a
     * ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * The four receivers are created and registered once in onCreate, and unregistered and set
     * back to null in onDestroy, so a null field means "not registered".
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Name of the cache file whose map is cacheMap; stays empty until a file is chosen. Downloads
     * are tagged with it, and receivers compare against it to tell events for the current list
     * from events for other lists.
     */
    private String currentFile = "";
    /**
     * Name of the save in flight. saveCache skips a second request for the same name, and the
     * saver receiver acts only on replies for this name before clearing it to "".
     */
    private String savingFile;
    /**
     * Name of the load in flight. loadFile skips repeats for the same name, and the loader
     * receiver clears it on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for this name.
     */
    private String loadingFile;
    /**
     * A cache file to load once the current save ends. Each saver reply for savingFile loads it
     * when non-empty and then clears it.
     */
    private String pendingFile = "";

    /**
     * Size value handed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * With lastChangeTime, these drive hasChanges. For example, a change at 5000 ms and a save at
     * 4000 ms give true; a save reply at 6000 ms then gives false until the next change.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Source URIs whose download this instance is tracking. It is null whenever empty, so
     * isPending and removePending only ever see a set with entries.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of started downloads that have not yet reported a finish. startForegroundCompat
     * raises it, onDownloadFinished lowers it, and it is clamped so it never goes below zero.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused so each progress update only changes text and progress and keeps the
     * title, icon and flags.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Passed to every map this service creates or adopts, so a map's own file deletions are
     * reported here: success becomes a DELETED broadcast, and failure becomes an error broadcast
     * that names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(final String file, final String path, final boolean success) {
            if (success) {
                broadcastDeleted(file, path);
                return;
            }
            broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Map for currentFile. switchCache and removeCache replace it, and onDestroy sets it to null,
     * which is why every public accessor checks it for null.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Attached to the current map. Each state change stamps lastChangeTime, so hasChanges turns
     * true and the next saveIfChanged writes the map. The change is then broadcast and passed to
     * externalStatusListener when one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.State status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fileName, status);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(fileName, status);
            }
        }
    };
    private StatusListener externalStatusListener;
    /**
     * Assigned in onCreate. Every broadcast method and every receiver registration uses it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;


    /************************************ Broadcasting ************************************/

    private void broadcastStatusChange(String fileName, CacheItem.State status) {
        // The status goes out as the enum constant's name string, with the cache key under
        // EXTRA_FILE.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fileFrom, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fileFrom);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fileFrom, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fileFrom);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fileFrom, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fileFrom);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR broadcast with an empty file and no message, for failures that have no key or
     * no text. broadcastErrorMessage below carries both.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /************************************ /Broadcasting ************************************/


    private void saveCache(String fileName) {
        // Saves the map currently in use under the given name.
        saveCache(fileName, cacheMap);
    }

    /**
     * The saver intent carries only the file name, so the map is registered under that name before
     * the saver starts. A null or empty name or a null map does nothing. A name equal to
     * savingFile is skipped, so repeated requests during one save start only one saver.
     * ContextCompat.startForegroundService uses startForegroundService on Android O and later and
     * startService before that.
     */
    private void saveCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (!fileName.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(fileName, cache);
                intent.putExtra(EXTRA_FILENAME, fileName);
                savingFile = fileName;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Passes a download that finished for another cache file to AudioCacheUpdater, which records
     * it in that file. All extras of the downloader's intent are copied first, such as the
     * autoplay flag and PendingIntent, and then the file name, key and path are set over them.
     * Nothing happens unless all three are non-empty.
     */
    private void startUpdater(String cacheFileName, String cacheKey, String filePath, Intent fromIntent) {
        if (cacheFileName != null && !cacheFileName.isEmpty() && cacheKey != null && !cacheKey.isEmpty() && filePath != null && !filePath.isEmpty()) {
            Intent intent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
            if (fromIntent != null) {
                intent.putExtras(fromIntent.getExtras());
            }
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
            intent.putExtra(EXTRA_KEY, cacheKey);
            intent.putExtra(EXTRA_PATH, filePath);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes fileName the current cache file. With merge set, entries of the map used so far are
     * carried into the map that takes over. Both branches attach this service's listeners and end
     * by setting currentFile, so currentFile and cacheMap always change together.
     */
    private void switchCache(String fileName, boolean merge) {
        AudioCacheMap cache = getCache(fileName);
        // No map is registered under this name yet. A fresh map is registered at once so lookups
        // by name succeed, and the stored contents arrive later through the loader's LOADED
        // broadcast. With merge, the fresh map takes over the entries of the map used so far.
        if (cache == null) {
            AudioCacheMap fresh = new AudioCacheMap(defaultCacheSize(), deleteListener);
            if (merge && cacheMap != null) {
                fresh.merge(cacheMap);
            }
            cacheMap = fresh;
            cacheMap.statusListener = statusListener;
            registerCache(fileName, cacheMap);

            loadFile(fileName);

        } else {
            // The map was found in the static registry, so the listeners are set again so that its
            // status and delete events reach this instance.
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself when the registered map
            // is already the current one.
            if (merge && cacheMap != null && cache != cacheMap) {
                cache.merge(cacheMap);
            }
            cacheMap = cache;
        }
        currentFile = fileName;
    }

    /**
     * Handles a merge-and-delete load. The map the loader registered under fileName absorbs the
     * current map's entries and becomes the current map, registered under currentFile. Then the
     * stored file for fileName is deleted, flagged as not found, and dropped from the registry.
     * For example, with current "a" and loaded "b", the entries of both end up in the map
     * registered as "a", and "b" is gone. The method returns true only for a non-empty name other
     * than currentFile that has a registered map.
     */
    private boolean removeCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFile)) {
            AudioCacheMap cache = getCache(fileName);
            if (cache != null) {
                if (cache != null) {
                    cache.deleteListener = deleteListener;
                    cache.statusListener = statusListener;
                    if (cache != cacheMap && cacheMap != null) {
                        cache.merge(cacheMap);
                    }
                    cacheMap = cache;
                    registerCache(currentFile, cacheMap);
                }

                // getFileStreamPath resolves the name inside the app's private files directory.
                // The delete runs asynchronously, and its result is ignored.
                File file = getFileStreamPath(fileName);
                final String path = file.getAbsolutePath();

                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            // the outcome of deleting the merged cache file is not used
                        }
                    }).execute(path);
                }
                // Flagging the name keeps mergeAndDelete from starting the loader again for a file
                // that no longer exists.
                markNotFound(this, fileName);
                // The registry entry for the merged file is removed last. The same map stays
                // registered under currentFile from the step above.
                if (fileName != null && fileName.length() > 0) {
                    if (cacheRegistry != null) {
                        cacheRegistry.remove(fileName);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Writes a true flag under the key prefix plus name, for example "notfound_b", into this
     * service's private preferences. apply writes it asynchronously, and a null or empty name
     * writes nothing.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NOT_FOUND_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the current file only when a change came after the last save; an empty currentFile is
     * ignored by saveCache.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            saveCache(currentFile);
        }
    }

    /**
     * Sent when a download request finds the file already cached on disk, with the source URI and
     * the existing path.
     */
    private void broadcastAlreadyInCache(String fromUrl, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUrl);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Both times start at zero, so this is false until the first status change. A change and a
     * save in the same millisecond also count as saved.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The notification is ongoing and alerts only once, so repeated progress notifications under
     * the same id update it quietly instead of alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /************************************ Download logic ************************************/

    final boolean isPending(String fileFrom) {
        // True only for a non-null URI that is in the non-null pending set.
        return pendingDownloads != null && fileFrom != null && pendingDownloads.contains(fileFrom);
    }

    /**
     * The set is dropped once it is empty, which keeps the "null when empty" rule used by
     * isPending.
     */
    private void removePending(String fileFrom) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fileFrom);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    private void addPendingDownload(String fileFrom) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fileFrom);
    }

    /**
     * Example: two started downloads give 2. The first finish leaves 1 and does nothing else. The
     * second reaches 0, saves the current map if it changed, and removes the foreground
     * notification. The clamp keeps extra finish events, such as those counted through
     * currentList, from making the counter negative.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns the part after the last slash. Only when there is no forward slash is a backslash
     * tried. "/music/a/song.mp3" gives "song.mp3", "dir\\x.mp3" gives "x.mp3", a path with neither
     * is returned unchanged, and null gives "".
     */
    static String getFileName(String filePath) {
        if (filePath == null) {
            return "";
        }
        int index = filePath.lastIndexOf('/');
        if (index < 0) {
            index = filePath.lastIndexOf('\\');
        }
        if (index >= 0) {
            filePath = filePath.substring(index + 1);
        }
        return filePath;
    }

    /**
     * Applies FileDownloader broadcasts to the current map. An event counts for this map when it
     * is tagged with currentFile or when the map already holds its source URI. Each action is
     * tested in turn, but the early returns mean one intent is handled by one branch.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

            // True when the download was started for the cache file that is current now. A null
            // tag always counts as another list.
            boolean currentList = cacheFileName != null && cacheFileName.equals(currentFile);

            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                String fileFrom = intent.getStringExtra(EXTRA_FROM_URI);
                // Even a download this instance did not start becomes pending here, so its later
                // finish event lowers the counter.
                if (fileFrom != null && fileFrom.length() > 0 && (currentList || cacheMap.contains(fileFrom))) {
                    String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setState(fileFrom, CacheItem.State.DOWNLOADING);

                    addPendingDownload(fileFrom);

                    broadcastDownloading(fileFrom, filePath);
                }
            }
            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                String fileFrom = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileFrom == null || fileFrom.length() <= 0) {
                    return;
                }

                // A completed download marks the entry as playable and then DOWNLOADED. Each state
                // change goes through statusListener, so the map counts as changed.
                if (currentList || cacheMap.contains(fileFrom)) {
                    String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setPlayable(fileFrom, true);
                    cacheMap.setState(fileFrom, CacheItem.State.DOWNLOADED);

                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay target is gone, nothing to play
                            }
                        }
                    }

                    // The decision is taken before removePending, because afterwards isPending
                    // would always be false for this URI.
                    boolean save = currentList || isPending(fileFrom);
                    removePending(fileFrom);
                    broadcastDownloaded(fileFrom, filePath);

                    if (save) {
                        onDownloadFinished();
                    }
                }

                // A download tagged for another cache file, or not tagged at all, is passed on to
                // the updater so that file records it. This happens even when the current map also
                // holds the URI. With a null or empty tag, startUpdater does nothing.
                if (!currentList) {
                    String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                    startUpdater(cacheFileName, fileFrom, filePath, intent);
                }

                return;
            }
            // Only updates the foreground notification: the text is the target's file name, and
            // the bar shows bytes so far against the total.
            if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                String fileFrom = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileFrom != null && fileFrom.length() > 0 && (currentList || cacheMap.contains(fileFrom))) {
                    long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long max = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                    String fileName = "";
                    if (filePath != null) {
                        fileName = AudioCacheService.getFileName(filePath);
                    }

                    NotificationCompat.Builder builder = getNotificationBuilder();
                    // The byte counts are narrowed from long to int for the notification's
                    // progress bar.
                    Notification notification = builder.setContentText(fileName).setProgress((int) max, (int) progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // The entry is marked CANCELLED. The counter goes down only for the current list or
            // for URIs this instance tracks as pending.
            if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                String fileFrom = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileFrom == null || fileFrom.length() <= 0) {
                    return;
                }
                if (currentList || cacheMap.contains(fileFrom)) {
                    cacheMap.setState(fileFrom, CacheItem.State.CANCELLED);
                    if (currentList || isPending(fileFrom)) {
                        removePending(fileFrom);
                        onDownloadFinished();
                    }
                }
            }

            // The error text from the downloader is forwarded when it has one; otherwise a generic
            // error is broadcast. The pending and counter handling then matches the cancelled
            // branch.
            if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                String fileFrom = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileFrom != null && fileFrom.length() > 0 && (currentList || cacheMap.contains(fileFrom))) {
                    cacheMap.setState(fileFrom, CacheItem.State.ERROR);
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (message != null && message.length() > 0) {
                        broadcastErrorMessage(fileFrom, message);
                    } else {
                        broadcastError();
                    }
                    if (currentList || isPending(fileFrom)) {
                        removePending(fileFrom);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater about downloads for other cache files. Each reply
     * with a non-empty key ends tracking for keys pending here. SAVED also broadcasts DOWNLOADED
     * whether or not the key was pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (UPDATER_BROADCAST_SAVED.equals(action)) {
                String cacheKey = intent.getStringExtra(EXTRA_KEY);
                if (cacheKey == null || cacheKey.length() <= 0) {
                    return;
                }
                String filePath = intent.getStringExtra(EXTRA_PATH);
                // The autoplay PendingIntent, when the reply carries one, is fired here, once the
                // other file has recorded the download. A cancelled PendingIntent is ignored.
                if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // the autoplay target is gone, nothing to play
                        }
                    }
                }
                if (isPending(cacheKey)) {
                    removePending(cacheKey);
                    broadcastDownloaded(cacheKey, filePath);
                    onDownloadFinished();
                    return;
                }
                broadcastDownloaded(cacheKey, filePath);
                return;
            }

            if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                String cacheKey = intent.getStringExtra(EXTRA_KEY);
                if (cacheKey == null || cacheKey.length() <= 0) {
                    return;
                }
                if (isPending(cacheKey)) {
                    removePending(cacheKey);
                    onDownloadFinished();
                }
            }

            if (UPDATER_BROADCAST_ERROR.equals(action)) {
                String cacheKey = intent.getStringExtra(EXTRA_KEY);
                if (cacheKey != null && cacheKey.length() > 0) {
                    if (isPending(cacheKey)) {
                        removePending(cacheKey);
                        onDownloadFinished();
                    }
                }
                return;
            }
        }

    }

    /**
     * Only replies for savingFile are used; replies for any other name are ignored. Each outcome
     * clears savingFile, so the same name can be saved again, and then starts a waiting
     * pendingFile load. Only SAVED stamps lastSaveTime, so after a cancel or error hasChanges
     * stays true and a later save retries.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (SAVER_BROADCAST_SAVED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }
            if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }
            if (SAVER_BROADCAST_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles replies from AudioCacheLoader. A reply carrying the merge-and-delete flag belongs to
     * mergeAndDelete, and all others to loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (LOADER_BROADCAST_LOADED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    // A merge-and-delete load folds the loaded map into the current one through
                    // removeCache. The change stamp makes the combined map due for saving.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        if (removeCache(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        return;
                    }
                    // A normal load is used only if its file is still current. switchCache with
                    // merge takes the map registered under the name and, when it differs from the
                    // map in use, folds the map in use into it, which keeps entries added while
                    // the load ran.
                    if (fileName.equals(currentFile)) {
                        switchCache(fileName, true);
                        if (fileName.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        // The map now holds merged content, so it is stamped as changed and the
                        // next saveIfChanged writes it back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFile = "";
                    }
                }
                return;
            }
            if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
                return;
            }
            // A missing file for a merge-and-delete request is flagged so mergeAndDelete skips
            // that name from now on. For a normal load it is reported as an error only when it
            // matches loadingFile.
            if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
                return;
            }
            // Errors from merge-and-delete loads are not broadcast. Errors from the load in flight
            // are broadcast and clear loadingFile.
            if (LOADER_BROADCAST_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Stores the map under the name, or removes the name when the map is null. A null or empty
     * name changes nothing. The registry is created on first use.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {

            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(fileName, cache);
                } else {
                    cacheRegistry.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or for an unknown name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            return cacheRegistry != null ? cacheRegistry.get(fileName) : null;
        }
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binders get a ServiceBinder around this instance. Returning true from onUnbind makes
        // Android call onRebind when a client binds again.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * The broadcast manager is set first, because the receivers below register through it. On
     * Android O and later, the low-importance channel must exist before startForeground posts a
     * notification on it. The lock-screen visibility is secret, and badge, lights and vibration
     * are off.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the shared EMPTY placeholder is replaced by a real map, so state
        // changes have a map that can hold them.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(DOWNLOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
            filter.addAction(SAVER_BROADCAST_CANCELLED);
            filter.addAction(SAVER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Once the receiver is registered, savingFile and loadingFile are reset to "", so
                // the first save or load request of each name is not skipped.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
            filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            filter.addAction(LOADER_BROADCAST_CANCELLED);
            filter.addAction(LOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            filter.addAction(UPDATER_BROADCAST_CANCELLED);
            filter.addAction(UPDATER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, then any unsaved change starts a save, then the listeners
     * are removed from the map. The map can stay in the static registry, so without removing them
     * it would keep calling this destroyed instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Empty save or load names fall back to currentFile. With EXTRA_ONLY_IF_CHANGED, a save starts
     * only when hasChanges is true. START_NOT_STICKY means Android does not restart the service
     * after killing it just to deliver a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // service started here

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String saveFile = intent.getStringExtra(EXTRA_FILENAME);
            if ((saveFile == null || saveFile.length() == 0) && currentFile != null && currentFile.length() > 0) {
                saveFile = currentFile;
            }
            // Without the flag the save always starts; with it, only after a status change newer
            // than the last completed save.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChanges()) {
                saveCache(saveFile);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String loadFile = intent.getStringExtra(EXTRA_FILENAME);
            if ((loadFile == null || loadFile.length() == 0) && currentFile != null && currentFile.length() > 0) {
                loadFile = currentFile;
            }
            loadFile(loadFile);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // not handled here
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fileFrom = intent.getStringExtra(EXTRA_FROM_URI);
            startDownload(fileFrom, intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            String fileFrom = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCacheFile(fileFrom);
        }
        return START_NOT_STICKY;
    }

    /**
     * Starts AudioCacheLoader with a plain startService. A null or empty name is ignored, and a
     * name already loading is skipped until its reply clears loadingFile.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                loadingFile = fileName;
                startService(intent);

                if (fileName.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    @Override
    public final void updateStatus(String file, CacheItem.State status) {
        if (cacheMap != null) {
            cacheMap.setState(file, status);
        }
    }

    @Override
    public final String getCacheDirectory() {
        // Once onDestroy has cleared the map, this and the accessors below return empty values or
        // false instead of failing.
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    @Override
    public final boolean deleteCacheFile(final String fileFrom) {
        if (cacheMap != null && fileFrom != null && fileFrom.length() > 0) {
            if (!CachePreferences.isCachingAllowed() || !cacheMap.isCached(fileFrom)) {
                return false;
            }
            final String path = cacheMap.getPath(fileFrom);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                cacheMap.setPlayable(fileFrom, false);
                                cacheMap.setState(fileFrom, CacheItem.State.READY);
                                broadcastDeleted(fileFrom, path);
                            } else {
                                broadcastErrorMessage(fileFrom, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    cacheMap.setPlayable(fileFrom, false);
                    cacheMap.setState(fileFrom, CacheItem.State.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final CacheItem getCacheItem(String cacheKey) {
        return cacheMap != null ? cacheMap.getItem(cacheKey) : CacheItem.empty();
    }

    @Override
    public final boolean hasEntry(String cacheKey) {
        return cacheMap != null && cacheMap.contains(cacheKey);
    }

    @Override
    public final boolean isCached(String cacheKey) {
        return cacheMap != null && cacheMap.isCached(cacheKey);
    }

    @Override
    public final String getFilePath(String cacheKey) {
        return cacheMap != null ? cacheMap.getPath(cacheKey) : "";
    }

    /**
     * Where a cached file of the given path is in the current cache directory, found by its file
     * name.
     */
    public final String getCachePath(String path) {
        return getCacheDirectory() + "/" + getFileName(path);
    }

    @Override
    public final String getDisplayName(String cacheKey) {
        return cacheMap != null ? cacheMap.getName(cacheKey) : "";
    }

    @Override
    public final void updateProgress(String cacheKey, int positionMillis) {
        if (cacheMap != null) {
            cacheMap.setProgress(cacheKey, positionMillis);
        }
    }

    @Override
    public final void updateProgress(String cacheKey, int positionMillis, CacheItem.State status) {
        if (cacheMap != null) {
            cacheMap.setProgress(cacheKey, positionMillis, status);
        }
    }

    /**
     * An empty name does nothing, and the same name as currentFile returns early. When a file was
     * already current, its map is registered and saved, and the switch does not merge. When no
     * file was current yet, the switch merges, so entries made before any file was chosen go into
     * the new file's map.
     */
    @Override
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFile)) {
                    return;
                }

                if (currentFile != null && currentFile.length() > 0) {
                    registerCache(currentFile, cacheMap);
                    saveCache(currentFile);

                } else {
                    switchCache(fileName, true);
                    return;
                }
            }
            switchCache(fileName, false);
        }
    }

    @Override
    public final void setPlayable(String fileFrom, boolean playable) {
        if (cacheMap != null) {
            cacheMap.setPlayable(fileFrom, playable);
        }
    }

    /**
     * Asks the loader to read another cache file and fold it into the current one. The reply is
     * handled by the merge-and-delete branches of the loader receiver. Names flagged as not found
     * and the current file are skipped, so neither is loaded for merging.
     */
    @Override
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            final boolean notFound;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                notFound = prefs != null && prefs.getBoolean(PREF_NOT_FOUND_PREFIX + fileName, false);
            } else {
                notFound = false;
            }
            if (!notFound && !fileName.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean download(String fileFrom) {
        return startDownload(fileFrom, false, false, null);
    }

    /**
     * Sends a cancel only for an entry that is QUEUED or DOWNLOADING, tagged with currentFile. The
     * downloader's CANCELLED broadcast then updates the state and the counter.
     */
    @Override
    public final void cancelDownload(String fileFrom) {
        if (cacheMap != null && fileFrom != null && fileFrom.length() > 0) {
            CacheItem.State state = cacheMap.getState(fileFrom);
            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fileFrom);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when the URI is already pending, when it is cached and its file exists (unless
     * overwrite is set), or when a download starts. It returns false for a null map, a null or
     * empty URI, or caching turned off. The state is set to QUEUED and a temporary target path is
     * stored before the downloader intent is built, so EXTRA_TO_PATH carries that path. The URI is
     * added to pending last, so a repeat request returns true early.
     */
    public final boolean startDownload(String fileFrom, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        if (isPending(fileFrom)) {
            return true;
        }

        if (cacheMap != null && fileFrom != null && fileFrom.length() > 0) {
            // The file is checked on disk as well, so an entry that claims to be cached but has no
            // file is downloaded again.
            if (!overwrite && cacheMap.isCached(fileFrom)) {
                String cachePath = cacheMap.getPath(fileFrom);
                File file = new File(cachePath);
                if (file.exists()) {
                    cacheMap.setState(fileFrom, CacheItem.State.READY);
                    broadcastAlreadyInCache(fileFrom, cachePath);
                    return true;
                }
            }
            if (!CachePreferences.isCachingAllowed()) {
                return false;
            }
            // Only a request that starts a download raises activeDownloads by one.
            // onDownloadFinished lowers it again.
            startForegroundCompat(getNotificationBuilder().setContentText("").build());
            cacheMap.setState(fileFrom, CacheItem.State.QUEUED);

            // mkdirs creates the cache directory and any missing parents before the downloader
            // writes there. Its result is not checked.
            File dir = new File(cacheMap.getDirectory());
            dir.mkdirs();
            String cachePath = cacheMap.getTempPath(fileFrom);
            cacheMap.setPath(fileFrom, cachePath);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fileFrom);
            intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fileFrom));
            // The request accepts audio types and lists text/html as unacceptable.
            intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

            if (autoplayIntent != null) {
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            intent.putExtra(EXTRA_OVERWRITE, false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
            startService(intent);
            addPendingDownload(fileFrom);

            return true;
        }
        return false;
    }

    /**
     * Each call counts one more active download and posts the notification again under the same
     * id, so all downloads share one foreground notification.
     */
    private void startForegroundCompat(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Name of the private preferences file and key prefix that markNotFound and mergeAndDelete use
     * for the not-found flags.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    private static final String PREF_NOT_FOUND_PREFIX = "notfound_";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Actions this service broadcasts to the app through the local broadcast manager.
     */
    private static final String BROADCAST_STATUS_CHANGE = "com.ixlerel.dev17179.app820909.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_LOADED = "com.ixlerel.dev17179.app820909.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_DOWNLOADING = "com.ixlerel.dev17179.app820909.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_CANCELLED = "com.ixlerel.dev17179.app820909.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.ixlerel.dev17179.app820909.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_DOWNLOADED = "com.ixlerel.dev17179.app820909.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev17179.app820909.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_DELETED = "com.ixlerel.dev17179.app820909.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_SAVED = "com.ixlerel.dev17179.app820909.AudioCache.broadcast.SAVED";

    /**
     * Actions that onStartCommand accepts.
     */
    private static final String ACTION_START = "com.ixlerel.dev17179.app820909.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.ixlerel.dev17179.app820909.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.ixlerel.dev17179.app820909.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.ixlerel.dev17179.app820909.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.ixlerel.dev17179.app820909.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.ixlerel.dev17179.app820909.AudioCache.action.DELETE";

    /**
     * Action sent to AudioCacheUpdater and the replies the updater receiver listens for.
     */
    private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.ixlerel.dev17179.app820909.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_BROADCAST_SAVED = "com.ixlerel.dev17179.app820909.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED = "com.ixlerel.dev17179.app820909.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR = "com.ixlerel.dev17179.app820909.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Replies from AudioCacheSaver, handled by the saver receiver.
     */
    private static final String SAVER_BROADCAST_SAVED = "com.ixlerel.dev17179.app820909.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED = "com.ixlerel.dev17179.app820909.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR = "com.ixlerel.dev17179.app820909.AudioCacheSaver.broadcast.ERROR";

    /**
     * Replies from AudioCacheLoader, handled by the loader receiver.
     */
    private static final String LOADER_BROADCAST_LOADED = "com.ixlerel.dev17179.app820909.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.ixlerel.dev17179.app820909.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED = "com.ixlerel.dev17179.app820909.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR = "com.ixlerel.dev17179.app820909.AudioCacheLoader.broadcast.ERROR";

    /**
     * FileDownloader broadcasts handled by the downloader receiver, plus the cancel action that
     * cancelDownload sends.
     */
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.ixlerel.dev17179.app820909.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.ixlerel.dev17179.app820909.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_PROGRESS = "com.ixlerel.dev17179.app820909.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.ixlerel.dev17179.app820909.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR = "com.ixlerel.dev17179.app820909.FileDownloader.broadcast.ERROR";
    private static final String DOWNLOADER_ACTION_CANCEL = "com.ixlerel.dev17179.app820909.FileDownloader.action.CANCEL";

    /**
     * Extra keys shared by the intents sent to the helper services and the broadcasts read back
     * from them.
     */
    private static final String EXTRA_STATUS = "com.ixlerel.dev17179.app820909.extra.STATUS";
    private static final String EXTRA_FILE = "com.ixlerel.dev17179.app820909.extra.FILE";
    private static final String EXTRA_FILENAME = "com.ixlerel.dev17179.app820909.extra.FILENAME";
    private static final String EXTRA_FROM_URI = "com.ixlerel.dev17179.app820909.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.ixlerel.dev17179.app820909.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev17179.app820909.extra.ERROR_MESSAGE";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixlerel.dev17179.app820909.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.ixlerel.dev17179.app820909.extra.KEY";
    private static final String EXTRA_PATH = "com.ixlerel.dev17179.app820909.extra.PATH";
    private static final String EXTRA_MERGE_AND_DELETE = "com.ixlerel.dev17179.app820909.extra.MERGE_AND_DELETE";
    private static final String EXTRA_ACCEPT_HEADER = "com.ixlerel.dev17179.app820909.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.ixlerel.dev17179.app820909.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.ixlerel.dev17179.app820909.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_TIMESTAMP = "com.ixlerel.dev17179.app820909.extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = "com.ixlerel.dev17179.app820909.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlerel.dev17179.app820909.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.ixlerel.dev17179.app820909.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_PROGRESS_BYTES = "com.ixlerel.dev17179.app820909.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.ixlerel.dev17179.app820909.extra.TOTAL_BYTES";
}
