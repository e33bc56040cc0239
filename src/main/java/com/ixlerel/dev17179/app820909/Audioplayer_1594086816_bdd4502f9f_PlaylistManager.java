/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. Every step records its progress in the status field and mirrors it to the
 * private SharedPreferences key "STATUS", so the static helpers can query progress from other
 * components. A loaded or expanded playlist is kept in a static field for the whole process, and
 * expand and save act on whatever that field holds, so a load or setSharedPlaylist must come
 * first. Cancel intents are caught on the main thread in onStartCommand and set flags that the
 * worker checks between steps.
 */
package com.ixlerel.dev17179.app820909;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1594086816_bdd4502f9f_PlaylistManager extends IntentService {
	/**
	 * Written after a successful load or expand, and read by expand and save; being static, it
	 * outlives any single service instance.
	 */
	private static Playlist sharedPlaylist;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread; nothing in this class clears it again.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on the worker thread by each load or save, and read on the main thread by
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistFile fileHandler;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast report its
     * name in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	//Update broadcast
    
    static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev17179.app820909.Audioplayer_1594086816_bdd4502f9f.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev17179.app820909.Audioplayer_1594086816_bdd4502f9f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev17179.app820909.Audioplayer_1594086816_bdd4502f9f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev17179.app820909.Audioplayer_1594086816_bdd4502f9f.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_BROADCAST_ERROR = "com.ixlerel.dev17179.app820909.Audioplayer_1594086816_bdd4502f9f.PlaylistManager.broadcast.ERROR";

	// Actions
	static final String ACTION_LOAD = "com.ixlerel.dev17179.app820909.Audioplayer_1594086816_bdd4502f9f.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.ixlerel.dev17179.app820909.Audioplayer_1594086816_bdd4502f9f.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.ixlerel.dev17179.app820909.Audioplayer_1594086816_bdd4502f9f.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.ixlerel.dev17179.app820909.Audioplayer_1594086816_bdd4502f9f.PlaylistManager.action.CANCEL";

	// Extras
	static final String EXTRA_FILENAME = "com.ixlerel.dev17179.app820909.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.ixlerel.dev17179.app820909.PlaylistManager.extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev17179.app820909.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev17179.app820909.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Resource IDs of four parallel string arrays that an expand request reads; an absent extra
	 * becomes 0.
	 */
	static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev17179.app820909.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev17179.app820909.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev17179.app820909.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev17179.app820909.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	//Extras for broadcast
	static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev17179.app820909.PlaylistManager.extra.PLAYLIST_ID";

    public Audioplayer_1594086816_bdd4502f9f_PlaylistManager() {
		super("Audioplayer_1594086816_bdd4502f9f_PlaylistManager");
	}

	/**
	 * The max age evaluates to 0, which turns off the staleness check in loadPlaylist, so a file
	 * of any age is accepted; without this extra the default would be one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1594086816_bdd4502f9f_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0*24*60*60*1000L);

		return intent;
	}

    /**
     * Returns null on every path except a fresh, readable file; the status reached is FRESH,
     * STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING when the handler reports cancellation or
     * failure.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        fileHandler = new Playlist.PlaylistFile();
		Playlist playlist = null;
        if (null != fileHandler) {
			try {
				long now = System.currentTimeMillis(), timePlayListAge;

                fileHandler.open(this, filename);

                if (fileHandler.isCancelled() || fileHandler.hasFailed()) {
                    return playlist; // early exit
                }

				// Example: with maxAge 86,400,000 and a file two days old, the age is 172,800,000,
				// which exceeds the limit, so the result is STALE; a timestamp in the future gives
				// a negative age and is also STALE.
				timePlayListAge = now - fileHandler.timestamp;
                if(maxAgeMilliseconds > 0 && (timePlayListAge < 0 || timePlayListAge > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);

                    return playlist; // early exit
                }

				playlist = fileHandler.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified here, before onHandleIntent stores the playlist and
				// broadcasts LOADED.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus and falls back to UNKNOWN when the key is absent; a
	 * stored string that is not an enum constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.ixlerel.dev17179.app820909.Audioplayer_1594086816_bdd4502f9f.PlaylistManager", MODE_PRIVATE);

		if (null != prefs && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * Same string as the preferences file name, with a trailing dot.
	 */
	public static String getKeyPrefix() {
		return "com.ixlerel.dev17179.app820909.Audioplayer_1594086816_bdd4502f9f.PlaylistManager.";
	}

	/**
	 * Lets a caller supply the playlist that expand and save will use, without a load.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, fails right away with ERROR_SAVING; otherwise
	 * the status goes from SAVING to either SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

			return; // early exit
		}

		setStatus(PlaylistStatus.SAVING);
        fileHandler = new Playlist.PlaylistFile(playlist);
		if (null == fileHandler) return;

		try {
			fileHandler.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is updated before the commit, so a broadcast sent afterwards carries the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();

		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev17179.app820909.Audioplayer_1594086816_bdd4502f9f.PlaylistManager", MODE_PRIVATE);

		if (null != prefs) {
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (null != prefsEditor) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so readStatus sees the new
				// value as soon as setStatus returns.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Null arguments are left out of the intent; receivers tell which step failed from the status
	 * name.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();

		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistID)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both return true during an
	 * expand.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

        // Every broadcast uses this manager, so it has to be set before any intent is handled;
        // IntentService calls onCreate before onHandleIntent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {
        // A running save is left alone; any other pending or running file work is switched to
        // asynchronous cancellation.
        if (status != PlaylistStatus.SAVING && null != fileHandler && (fileHandler.isPending() || fileHandler.isRunning())) {
            fileHandler.cancelMode = Playlist.PlaylistFile.CancelMode.ASYNC;
        }

        if (null != expander && (expander.isPending() || expander.isRunning()) ) {
            expander.cancel();
        }

		super.onDestroy();
    }


	@Override
	protected void onHandleIntent(Intent intent) {
		String filename, action;

		if (null == intent) return;

		action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
			
			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);

				return; // early exit
			}

            Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

            // Checked after the load because a cancel can arrive on the main thread while
            // loadPlaylist is still running.
            if (cancelled ||
                    (null != fileHandler && fileHandler.isCancelled()) ||
                    (null != expander && expander.isCancelled()) ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);

                return; // early exit
            }

            if (null != playlist) {
                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // The playlist is stored before the broadcast, so a receiver that calls
                // getSharedPlaylist gets this playlist.
                sharedPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else {
                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND, so
                // receivers can tell why nothing loaded.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
		} else if (ACTION_EXPAND.equals(action)) {
			String playlistID;
            Playlist expandedPlaylist;
			int tracksResId, titlesResId, descriptionsResId
					, trackTypesResId;
			boolean saveAfterExpanding;

            setStatus(PlaylistStatus.EXPANDING);

			// Expansion starts from the playlist held in sharedPlaylist; with none held, it fails
			// with ERROR_EXPANDING.
			Playlist playlist = sharedPlaylist;
            if (null == playlist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);

				return; // early exit
			}

			Resources resources;
			playlistID = playlist.id;
			expandedPlaylist = null;
			// All four IDs must name string-array resources, because getStringArray is called on
			// each one below.
			tracksResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty filename turns off saving; a null filename with the flag set still
			// calls savePlaylist, which then reports ERROR_SAVING.
			saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);

				return; // early exit
            } else if (null != playlist && null != (resources = getResources())) {
				// The expander receives the source id, title and metadata, so the expanded
				// playlist keeps them.
				expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				if (null != expander) {
					String[] tracks, titles, descriptions, trackTypes;

					tracks = resources.getStringArray(tracksResId);
					titles = resources.getStringArray(titlesResId);
					descriptions = resources.getStringArray(descriptionsResId);
					trackTypes = resources.getStringArray(trackTypesResId);

					expander.description = playlist.description;
					expander.artwork = playlist.artwork;
					expander.author = playlist.author;
					expander.link = playlist.link;
					expander.ownerClassName = playlist.ownerClassName;

					// The four arrays are passed in the same order as the resource IDs that
					// produced them.
					expandedPlaylist = expander.expand(tracks, titles, descriptions, trackTypes).build();
				}
			}

			// A cancel received while expand ran takes priority over its result.
			if (null != expander && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);

				return; // early exit
			}

			if (null != expandedPlaylist) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);

                if (null != expandedPlaylist) {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The expanded playlist replaces the shared one, so a later ACTION_SAVE writes
                    // the expanded version.
                    sharedPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // The save runs after the expanded broadcast, so the status moves from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// Saves whatever is currently shared; when that is null, savePlaylist reports
			// ERROR_SAVING.
			Playlist playlist = sharedPlaylist;
			filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (null != fileHandler) {
				fileHandler.cancelMode = Playlist.PlaylistFile.CancelMode.ASYNC;
			}
			if (null != expander) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
