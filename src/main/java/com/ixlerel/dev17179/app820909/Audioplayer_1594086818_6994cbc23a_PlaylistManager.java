/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist from a
 * file, expanding the shared playlist with track lists read from string-array resources, and
 * saving a playlist to a file. Each job records its progress as a PlaylistStatus, both in a
 * volatile field and in private SharedPreferences, so other components can query it through
 * readStatus and the isX helpers. Results go out as local broadcasts, while the loaded or expanded
 * playlist itself is published through the static sharedPlaylist just before the matching
 * broadcast is sent. Cancel intents are caught in onStartCommand on the main thread, which sets a
 * flag and cancels the active loader or expander; onHandleIntent checks for this after the work
 * returns.
 */
package com.ixlerel.dev17179.app820909;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1594086818_6994cbc23a_PlaylistManager extends IntentService {

    private static final String ACTION_BASE_NAME = "com.ixlerel.dev17179.app820909.Audioplayer_1594086818_6994cbc23a.PlaylistManager.";
    private static final String BROADCAST_BASE_NAME = "com.ixlerel.dev17179.app820909.Audioplayer_1594086818_6994cbc23a.PlaylistManager.broadcast.";

    private static final String TAG = "Audioplayer_1594086818_6994cbc23a_PlaylistManager";

    /**
     * Static, so it outlives each service instance and is read and replaced from outside through
     * getSharedPlaylist and setSharedPlaylist; jobs on the worker thread replace it when
     * publishing.
     */
    private static Playlist sharedPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The current loader and expander are kept in fields so that onStartCommand and onDestroy,
     * running on the main thread, can reach a job the worker thread is running.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent in onStartCommand; the load and expand branches check it after their
     * work returns.
     */
    private volatile boolean cancelled;

    /**
     * Name of the private preferences file that holds the last status under PLAYER_STATUS_KEY, as
     * a PlaylistStatus constant name.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.ixlerel.dev17179.app820909.Audioplayer_1594086818_6994cbc23a.PlaylistManager";
    private static final String PLAYER_STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD = ACTION_BASE_NAME + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE_NAME + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE_NAME + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE_NAME + "action.CANCEL";

    public static final String EXTRA_FILENAME = "com.ixlerel.dev17179.app820909.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev17179.app820909.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev17179.app820909.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev17179.app820909.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev17179.app820909.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev17179.app820909.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Load jobs default to one day when this extra is absent; a value of zero or less turns the
     * age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev17179.app820909.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries the status name in not-loaded and error broadcasts, so receivers can tell why a job
     * produced no playlist.
     */
    public static final String EXTRA_STATUS = "com.ixlerel.dev17179.app820909.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev17179.app820909.PlaylistManager.extra.PLAYLIST_ID";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE_NAME + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE_NAME + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE_NAME + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE_NAME + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_BASE_NAME + "ERROR";

    /**
     * IntentService takes the name for its worker thread, here TAG.
     */
    public Audioplayer_1594086818_6994cbc23a_PlaylistManager() {
        super(TAG);
    }

    public static String getActionPrefix() {
        return ACTION_BASE_NAME;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method sends through this manager, so it must exist before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Unless a save is running, a pending or running loader is only switched to asynchronous
     * cancel mode, and the expander is cancelled outright; a save in progress is left to finish.
     */
    @Override
    public void onDestroy() {
        // do not cancel the file operation when saving
        if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
            fileLoader.cancelMode = Playlist.PlaylistFile.CancelMode.ASYNC;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; createLoadIntent always sends 0,
                // which disables the age check.
                final long fileMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, fileMaxAge);
                    // A cancel can arrive on the main thread while loadPlaylist runs, so the
                    // result is checked here; a cancelled load reports CANCELLED_LOADING as an
                    // error instead of a loaded or not-loaded broadcast.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // A null result without cancellation means the file was stale, not found
                        // or unreadable; the status set by loadPlaylist goes out in the broadcast.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static is copied to a local once, so a concurrent setSharedPlaylist cannot
                // swap the base list partway through the job.
                final Playlist baseList = sharedPlaylist;
                String baseListId = null;
                Playlist expandedPlaylist = null;

                if (baseList != null) {
                    baseListId = baseList.id;
                    // A missing extra gives 0, which is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it; callers must
                    // supply all four ids.
                    final int fileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int nameListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typeListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a filename other than the empty string; a null
                    // filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    expandedPlaylist = expandPlaylist(baseList,
                            fileListResId, nameListResId, descriptionListResId, typeListResId);
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseListId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The service is given the expanded list before the broadcast publishes
                        // it as the shared playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            broadcastPlaylistExpanded(expandedPlaylist);
                        }

                        // The save overwrites the EXPANDED status with SAVING and then SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, baseListId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, baseListId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever shared playlist is current; savePlaylist sets the failure status
                // and sends the error broadcast itself when there is none.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.cancelMode = Playlist.PlaylistFile.CancelMode.ASYNC;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Opens the file, stops on cancellation or failure, rejects it as STALE if too old, then
     * converts it to a playlist, marks it FRESH and hands it to AudioService. Example: with
     * fileMaxAge 86,400,000 and a timestamp 90,000,000 ms before now, fileAge exceeds the limit
     * and null is returned.
     */
    private Playlist loadPlaylist(String filename, long fileMaxAge) {
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistFile();
        if (fileLoader != null) {
            try {
                // The time is taken before opening, so time spent reading the file does not count
                // toward its age.
                final long now = System.currentTimeMillis();
                fileLoader.open(this, filename);
                // Returns without setting a status, so LOADING stays recorded.
                if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
                    return playlist;
                }
                final long fileAge = now - fileLoader.timestamp;

                // A negative age, with the timestamp later than now, is treated as stale too.
                if (fileMaxAge > 0 && (fileAge < 0L || fileAge > fileMaxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = fileLoader.toPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService gets the playlist before the loaded broadcast publishes it as the
                // shared playlist.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Copies the base list's id, title and metadata into a new expander, reads the four parallel
     * string arrays, and builds the expanded playlist from them. A null return makes the caller
     * report cancellation or ERROR_EXPANDING.
     */
    private Playlist expandPlaylist(Playlist baseList,
                                    int fileListResId, int nameListResId,
                                    int descriptionListResId, int typeListResId) {

        // A cancelled job builds nothing; the caller reports the cancellation.
        if (cancelled) {
            return null;
        }
        Resources resources = getResources();
        if (resources == null) {
            return null;
        }
        Playlist expandedPlaylist = null;
        // Stored in the field before the arrays are read and expanded, so a cancel from the main
        // thread can reach it during the work.
        expander = new Playlist.PlaylistExpander(baseList.id, baseList.title);
        if (expander != null) {
            final String[] fileList = resources.getStringArray(fileListResId);
            final String[] nameList = resources.getStringArray(nameListResId);
            final String[] descriptionList = resources.getStringArray(descriptionListResId);
            final String[] typeList = resources.getStringArray(typeListResId);
            expander.description = baseList.description;
            expander.author = baseList.author;
            expander.artwork = baseList.artwork;
            expander.info = baseList.info;
            expandedPlaylist = expander.expand(fileList, nameList, descriptionList, typeList).build();
        }
        return expandedPlaylist;
    }

    /**
     * Rejects a null playlist or an empty or null filename with ERROR_SAVING. Otherwise it writes
     * the file and reports SAVED, or ERROR_SAVING if an IOException occurs.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces any earlier loader; since status is already SAVING, onDestroy will not switch
        // this one to asynchronous cancel.
        fileLoader = new Playlist.PlaylistFile(playlist);
        if (fileLoader == null) {
            return;
        }
        try {
            fileLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. Enum valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences(PLAYLIST_MANAGER_PREFS,
                Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PLAYER_STATUS_KEY)) {
                result = PlaylistStatus.valueOf(settings.getString(
                        PLAYER_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus playerStatus = readStatus(cw);
        return playerStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus playerStatus = readStatus(cw);
        return playerStatus == PlaylistStatus.SAVING ||
                playerStatus == PlaylistStatus.EXPANDING;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus playerStatus = readStatus(cw);
        return playerStatus == PlaylistStatus.LOADING ||
                playerStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets max age 0, so a load started through this intent accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1594086818_6994cbc23a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The field serves this instance's own checks and broadcasts; the preferences copy serves
     * readStatus in other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PLAYER_STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFS,
                Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, so the status is stored before the job moves on to its
            // next step.
            editor.commit();
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is made shared before sending, so receivers that call getSharedPlaylist
            // on this broadcast see the new list.
            publishSharedPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            publishSharedPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The current status name is always included; the filename and playlist id are added only when
     * non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void publishSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }
}
