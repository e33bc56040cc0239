/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time. Each phase records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can poll it through the static getStatus helpers even
 * when no service instance exists. Results go out as local broadcasts. The loaded or expanded
 * playlist lives in the static currentPlaylist: load and expand replace it, save and expand read
 * it, so expand needs an earlier load or setCurrentPlaylist. Cancel intents act in onStartCommand
 * on the main thread, and the worker checks the flags they set once a load or expand returns.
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

public class PlaylistManager extends IntentService {

    /**
     * onHandleIntent picks its branch by string equality against these actions, so any sender must
     * use exactly these values, as createLoadIntent does.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.ixlerel.dev17179.app820909.Audioplayer_1594086817_d0ca20dbd0.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = "com.ixlerel.dev17179.app820909.Audioplayer_1594086817_d0ca20dbd0.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = "com.ixlerel.dev17179.app820909.Audioplayer_1594086817_d0ca20dbd0.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.ixlerel.dev17179.app820909.Audioplayer_1594086817_d0ca20dbd0.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.ixlerel.dev17179.app820909.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev17179.app820909.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev17179.app820909.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev17179.app820909.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev17179.app820909.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev17179.app820909.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev17179.app820909.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * These actions are sent through LocalBroadcastManager, so only receivers registered in the
     * same process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.ixlerel.dev17179.app820909.Audioplayer_1594086817_d0ca20dbd0.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.ixlerel.dev17179.app820909.Audioplayer_1594086817_d0ca20dbd0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.ixlerel.dev17179.app820909.Audioplayer_1594086817_d0ca20dbd0.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.ixlerel.dev17179.app820909.Audioplayer_1594086817_d0ca20dbd0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = "com.ixlerel.dev17179.app820909.Audioplayer_1594086817_d0ca20dbd0.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.ixlerel.dev17179.app820909.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev17179.app820909.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Status is persisted under this preferences file name; getPreferencePrefix exposes it with a
     * trailing dot.
     */
    private static final String PREFERENCES_NAME = "com.ixlerel.dev17179.app820909.Audioplayer_1594086817_d0ca20dbd0.PlaylistManager";
    private static final String PREFERENCES_STATUS = "STATUS";

    /**
     * Static, so it is shared by every instance of this service and outlives any one instance's
     * onDestroy.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are written on the worker thread and read in onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast helper depends on it being set.
     */
    private LocalBroadcastManager broadcaster;

    public PlaylistManager() {
        super("Audioplayer_1594086817_d0ca20dbd0_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist; the 24-hour default in
     * onHandleIntent applies only to intents without this extra.
     */
    static Intent createLoadIntent(Context ctx, String fileName) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, ctx, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist pl = null;
        // Each load replaces the field, so a later cancel or onDestroy acts on this file operation
        // rather than an earlier one.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {

            try {

                // record time and open file
                long now = System.currentTimeMillis();
                playlistFile.open(this, fileName);

                // If open ends cancelled or still running, pl stays null and status stays LOADING,
                // as set by onHandleIntent.
                if (!playlistFile.isCancelled() && !playlistFile.isRunning()) {

                    // if requested, check that file is recent enough
                    long fileAge = now - playlistFile.timestamp;

                    // Example: maxAge 86,400,000 (24 h) and a file stamped 25 h ago gives fileAge
                    // 90,000,000, which exceeds maxAge, so the status is STALE and null is
                    // returned. A timestamp in the future gives a negative age and counts as stale
                    // too.
                    if (maxAge > 0L && (fileAge < 0L || fileAge > maxAge)) {
                        // checked after opening but before converting, so no
                        // conversion work is wasted on a stale file
                        setStatus(PlaylistStatus.STALE);
                    } else {

                        // convert to get fully usable playlist
                        pl = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to keep the separate NOT_FOUND status.
                pl = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                pl = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    /**
     * Status is read from preferences, so this works from any ContextWrapper. It returns UNKNOWN
     * when the key is absent. Stored values come from putStatus via name(), which lets valueOf map
     * them back.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFERENCES_STATUS)) {
            String s = prefs.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }

        return status;
    }

    public static String getPreferencePrefix() {
        return PREFERENCES_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Success ends with SAVED, a saved broadcast and an early return. A null playlist, a null or
     * empty name, or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist pl, String fileName) {

        if (pl != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing playlistFile while status is SAVING makes onDestroy leave this operation
            // alone.
            playlistFile = new Playlist.PlaylistFile(pl);
            if (playlistFile == null) {
                return; // TODO: does this make sense?
            } else {

                try {
                    playlistFile.save(this, fileName);

                    setStatus(PlaylistStatus.SAVED);

                    sendSavedBroadcast(fileName);

                    return; // done
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // invalid arguments or save failed
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(fileName, null);
    }

    /**
     * Field and preferences are updated together, so getStatus and the broadcasts report the same
     * phase.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        putStatus(PREFERENCES_STATUS, s);
    }

    private void sendSavedBroadcast(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is readable through getStatus
                // once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the status last set, so callers must call setStatus before this.
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like isExpanding and isSavingOrExpanding, this reads only the persisted status, so the
     * answer is that of the most recent setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = PlaylistManager.getStatus(ctx);

        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = PlaylistManager.getStatus(ctx);

        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any onHandleIntent, so broadcaster is ready for every send.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While saving, the file operation is left untouched; otherwise a pending or running one
        // is switched to asynchronous cancel mode.
        if (status != PlaylistStatus.SAVING) {
            // cancel any file operation still in progress
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.ASYNC;
            }
        }

        // The expander is cancelled whatever the status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            // load playlist from file, check for errors and/or cancellation, and notify
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is persisted before the parameters are checked, so even an empty file
                // name passes through this state.
                setStatus(PlaylistStatus.LOADING);

                // get parameters
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
                long d24 = 1000L * 60L * 60L * 24L;
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, d24);

                if (fileName != null && !"".equals(fileName)) {
                    Playlist pl = loadPlaylist(fileName, maxAgeMillis);

                    // Three sources count as cancellation: the cancel flag from onStartCommand,
                    // the file's own state, or a cancelled expander left from earlier work on this
                    // instance.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(fileName, null);
                    } else {

                        // EXTRA_STATUS tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the open ended unfinished.
                        if (pl == null) { // notify: failed
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcaster.sendBroadcast(broadcast);
                        } else if (pl != null) { // notify: success
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = pl;
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                } else { // notify: playlist name is problem
                    // A null or empty file name fails the load without touching any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                }
            }

            // expand current playlist and, if requested, save results
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static field is read once, so a concurrent setCurrentPlaylist cannot change
                // the source in the middle of expansion.
                Playlist srcPl = currentPlaylist;
                String srcPlId = null;
                Playlist updatedPl = null;
                boolean saveAfterExpanding = false;

                // error if no playlist
                if (srcPl != null) {
                    srcPlId = srcPl.id;

                    // Missing extras default to 0, which is not a valid resource id, so
                    // Resources.getStringArray would throw NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null name passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    if (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }

                    // A cancel that arrived before expansion starts exits early. The error
                    // broadcast carries the source playlist id and no file name.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, srcPlId);
                        return;
                    } else {

                        // expand/transform playlist
                        if (srcPl != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Stored in the field so that onStartCommand and onDestroy can
                                // cancel it while expand runs.
                                expander = new Playlist.PlaylistExpander(srcPl.id, srcPl.title);

                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descs = res.getStringArray(descriptionsResId);
                                    String[] types = res.getStringArray(trackTypesResId);

                                    // The id and title go through the constructor; the other
                                    // metadata is copied from the source playlist.
                                    expander.description = srcPl.description;
                                    expander.album = srcPl.album;
                                    expander.author = srcPl.author;
                                    expander.artwork = srcPl.artwork;

                                    // expand results into updated playlist
                                    updatedPl = expander.expand(files, titles, descs, types).build();
                                }
                            }
                        }
                    }

                    // if there's a playlist expander and it was cancelled, notify, and exit
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, srcPlId);
                        return;
                    }

                    // Success order: EXPANDED status, AudioService notified, currentPlaylist
                    // replaced, broadcast sent, then the optional save moves status to SAVING and
                    // then SAVED or ERROR_SAVING.
                    if (updatedPl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the updated playlist before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(updatedPl);

                        if (updatedPl != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = updatedPl;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, updatedPl.id);
                            broadcaster.sendBroadcast(broadcast);
                        }

                        // also save to file, if requested
                        if (saveAfterExpanding) { // save to a file
                            savePlaylist(updatedPl, fileName);
                        }
                    } else { // could not expand
                        // Reached when getResources returned null, so no expander ran.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, srcPlId);
                    }
                } else { // could not expand
                    // No current playlist, so srcPlId is null and the error broadcast carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, srcPlId);
                }
            }

            // save current playlist to file
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // The save uses whatever currentPlaylist holds when this intent is handled; if it
                // is null, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist pl = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(pl, fileName);
            }

            // cancellation is handled in onStartCommand
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            // This runs on the main thread as soon as the intent arrives, while the worker may be
            // inside a load or expand. stopSelf then leads to onDestroy.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.ASYNC;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // super still queues the cancel intent, and its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
