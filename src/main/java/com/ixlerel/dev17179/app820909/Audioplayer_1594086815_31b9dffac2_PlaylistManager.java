/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus, both in a
 * volatile field and in private SharedPreferences, so other components can query it through the
 * static readStatus helpers. The static currentPlaylist is the state shared between requests: a
 * successful load or expansion stores it, and expand and save read it back. Cancellation arrives
 * through onStartCommand on the main thread, which sets flags that the worker checks after loading
 * and before and after expanding.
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

public class Audioplayer_1594086815_31b9dffac2_PlaylistManager extends IntentService {
	public static final String TAG = "Audioplayer_1594086815_31b9dffac2_PlaylistManager";
	
	private static final String PACKAGE = "com.ixlerel.dev17179.app820909.Audioplayer_1594086815_31b9dffac2";

	/**
	 * Preferences file used only to hold the status under KEY_STATUS.
	 */
	private static final String PREFS_NAME = PACKAGE + ".PlaylistManager";

	public static String getActionPrefix() {
		return PACKAGE + ".PlaylistManager.";
	}

	/**
	 * Load, save and expand are private action names; ACTION_CANCEL and the broadcast names are
	 * public so that other components can send and receive them.
	 */
	private static final String ACTION_LOAD 							= getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE 							= getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND 						= getActionPrefix() + "action.EXPAND";

	public static final String ACTION_CANCEL 							= getActionPrefix() + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED 				= getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED 			= getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED 				= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED 				= getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR 							= getActionPrefix() + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME 							= "com.ixlerel.dev17179.app820909.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID 						= "com.ixlerel.dev17179.app820909.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID 						= "com.ixlerel.dev17179.app820909.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID 						= "com.ixlerel.dev17179.app820909.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID 				= "com.ixlerel.dev17179.app820909.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID 				= "com.ixlerel.dev17179.app820909.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING 				= "com.ixlerel.dev17179.app820909.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS 					= "com.ixlerel.dev17179.app820909.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS 							= "com.ixlerel.dev17179.app820909.PlaylistManager.extra.STATUS";

	public static final String KEY_STATUS 								= "STATUS";

	/**
	 * 60*60*24*1000 = 86,400,000 ms. It is the max age used when a load intent has no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long MILLISECS_IN_A_DAY 						= 60 * 60 * 24 * 1000;

	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance and is
	 * visible to the static getters.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;

	/**
	 * A max age of 0 makes loadPlaylist accept a saved playlist however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1594086815_31b9dffac2_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Counts EXPANDING as loading, so it is true during both phases.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when the key was never written. Otherwise the stored text is an enum name
	 * written by putStatus, so valueOf maps it back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public Audioplayer_1594086815_31b9dffac2_PlaylistManager() {
		super(TAG);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A pending or running load is switched to
		// asynchronous cancellation, and a running expansion is cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.ASYNC;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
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

		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// Falls back to one day when the extra is absent; createLoadIntent always supplies
	    		// 0.
	    		final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_A_DAY);
	    		if (filename != null && !"".equals(filename)) {
		    		final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
		    		// The result is treated as cancelled if any of the three sources reports
		    		// cancellation. CANCELLED_LOADING then replaces whatever status loadPlaylist
		    		// wrote.
		    		if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {
		    			if (playlist != null) {		    				
		    				broadcastPlaylistLoaded(filename, playlist);
		    			} else {
			    			// The EXTRA_STATUS sent here tells receivers whether the file was
			    			// NOT_FOUND, STALE or ERROR_LOADING.
			    			broadcastPlaylistNotLoaded(filename);
			    		}
		    		} else {
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(filename, null);
		    		}
	    		} else {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	    		}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the playlist stored by the last load; with none stored it
				// ends in ERROR_EXPANDING.
				Playlist partiallyLoadedPlaylist = currentPlaylist;
				Playlist playlist = null;
				if (partiallyLoadedPlaylist != null) {
					final String playlistId = partiallyLoadedPlaylist.id;
		    		// A missing resource id defaults to 0.
		    		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    		boolean saveAfterExpanding = false;
		    		if (!"".equals(filename)) {
		    			saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
		    		if (cancelled) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, partiallyLoadedPlaylist.id);
		    			return;
		    		} else if (partiallyLoadedPlaylist != null) {
		    			final Resources resources = getResources();
		    			if (resources != null) {
			    			// The four string arrays are passed to expand in a fixed order. The
			    			// playlist's title, author, description, artwork and owner class are
			    			// copied onto the expander before build.
			    			expander = new Playlist.PlaylistExpander(partiallyLoadedPlaylist.id, partiallyLoadedPlaylist.title);
			    			if (expander != null) {
			        			final String[] filenames = resources.getStringArray(filesResId);
			        			final String[] titles = resources.getStringArray(titlesResId);
			        			final String[] descriptions = resources.getStringArray(descriptionsResId);
			        			final String[] trackTypes = resources.getStringArray(trackTypesResId);
			        			// carry the playlist's own details over to the expanded one
			        			expander.title = partiallyLoadedPlaylist.title;
			        			expander.author = partiallyLoadedPlaylist.author;
			        			expander.description = partiallyLoadedPlaylist.description;
			        			expander.artwork = partiallyLoadedPlaylist.artwork;
			        			expander.ownerClassName = partiallyLoadedPlaylist.ownerClassName;
		    					playlist = expander
		    						.expand(filenames, titles, descriptions, trackTypes)
		    						.build();
			    			}
		    			}
		    		}
		    		// Cancellation is checked first, so a cancelled expansion is reported as an
		    		// error even if a playlist was built.
		    		if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
		    		} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is handed the expanded playlist before the broadcast goes out.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						// The save runs only after the expanded broadcast, so the status moves
						// EXPANDED, SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
		    		} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			broadcastError(null, playlistId);
		    		}
	    		} else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	    		}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current. With none stored, or with no filename,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
    	}
    }
    
	/**
	 * Sets FRESH, STALE, NOT_FOUND or ERROR_LOADING and returns a playlist only when FRESH.
	 * Example: with a saved timestamp of T and the current time at T + 3,600,000, the age is one
	 * hour; against a one-day max age of 86,400,000 the file is FRESH.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		playlistFile = new Playlist.PlaylistFile();
		Playlist playlist = null;
		boolean errorLoading = false;
		if (playlistFile != null) {
			try {
				// The age is measured from the time taken before the file is opened, so time spent
				// opening it is not counted.
				final long currentTime = System.currentTimeMillis();
				playlistFile.open(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
		    		long age = currentTime - playlistFile.timestamp;
		    		// a non-positive max age accepts a saved playlist of any age
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
		    			playlist = playlistFile.toPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);
			    		AudioService.onPlaylistLoaded(playlist);
		    		} else {
		    			setStatus(PlaylistStatus.STALE);
		    		}
		    	}
			} catch (FileNotFoundException fnfe) {
				// Caught before IOException because FileNotFoundException is a subclass of it;
				// otherwise a missing file would be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);				
			} catch (IOException ioe) {
				ioe.printStackTrace();
				errorLoading = true;
			}
			if (errorLoading) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;		
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean errorSaving = false;
		// A null playlist, or a null or empty filename, skips the write and goes straight to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					errorSaving = true;
				}
			}		
		} else {
			errorSaving = true;
		}
		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the field and the preference together, so readStatus in other components and the
	 * status extra in broadcasts agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(KEY_STATUS, status);
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously. This is acceptable here because setStatus is called
				// on the worker thread.
				editor.commit();
			}
		}
	}
    
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is stored before the broadcast is sent, so receivers that call
		// getCurrentPlaylist see the new playlist.
		if (playlist != null) {
			setCurrentPlaylist(playlist);			
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (playlist != null) {
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Sent for every failure and cancellation. Receivers tell the cases apart by EXTRA_STATUS; the
	 * filename and playlist id are added only when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
