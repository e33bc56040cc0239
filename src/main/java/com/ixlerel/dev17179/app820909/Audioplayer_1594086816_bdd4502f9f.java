/*
 * Shows one audio playlist in a RecyclerView with play, pause, seek, skip, shuffle and repeat
 * controls, and lets the user act on single tracks through a context menu. Playback runs in
 * AudioService, which the activity binds in onStart and unbinds in onStop; it sends commands as
 * intents and hears state changes through local broadcast receivers registered over the same span.
 * The playlist is either built at once from resource arrays or obtained from the playlist manager
 * service, which loads or expands it and hands the result back through its static shared playlist
 * plus a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. Shuffle and repeat modes are stored in
 * SharedPreferences and pushed to both the activity's list and the service's list. Context menu
 * items set tones through a chain of permission checks, start or cancel cache downloads, share a
 * track, or fetch metadata for a track-info dialog.
 */
package com.ixlerel.dev17179.app820909;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener; refreshList passes it three times to PlaylistAdapter, which calls back
 * into onItemClick and populateItemMenu.
 */
public class Audioplayer_1594086816_bdd4502f9f extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
	/**
	 * Returned by getActivityTypeForAnalytics; getEventName lowercases it and adds "_event",
	 * giving "audio_event".
	 */
	private static final String EVENT_TYPE = "Audio";
	/**
	 * Passed to parentReachability.isReachable to decide whether the toolbar's parent is
	 * reachable.
	 */
	private static final String TOOLBAR_THEME = "material";

	/**
	 * The name of the saved playlist file.
	 */
	private static final String SAVED_PLAYLIST_FILENAME = "Audioplayer_1594086816_bdd4502f9f_playlist.json";
	/**
	 * The cache index file name.
	 */
	private static final String CACHE_INDEX_FILENAME = "audio_cache.dat";
	/**
	 * The cache file name.
	 */
	private static final String CACHE_FILENAME = "Audioplayer_1594086816_bdd4502f9f_cache.dat";
	private static boolean firstLaunch = true;
	// keep a reference to the view that displays the track information
	private View trackInfoView;
	/**
	 * The trackInfo* strings and scroll offset hold the content of dialog 2. onPrepareDialog reads
	 * them to fill the dialog, showTrackInfo writes them, and onSaveInstanceState and onCreate
	 * carry them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched. Context menu group 6 sets it before showDialog(3);
	 * onPrepareDialog starts the fetch for it; showTrackInfo, the progress dialog's cancel and
	 * onDestroy clear it. When it survives in the saved state, onCreate treats track info as
	 * pending.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running metadata fetch. Cancelled when the progress dialog is cancelled and in
	 * onDestroy, and set to null once showTrackInfo runs.
	 */
	MetadataTask metadataTask;
	/**
	 * Compared by differsFromLastHtml against a live stream's uri. When they are equal, dialog 3
	 * shows the track info without fetching anything. Saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when Playlist.isExpandable reports that the resource arrays must go through the
	 * playlist manager. When true, onStop saves the list, onRestart reloads or re-expands it, and
	 * the refresh menu item is kept.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshList or service connection plays track 0 if conditions allow;
	 * each of those clears it after use. onCreate resets it to false.
	 */
	private boolean pendingAutoSelect;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * These four flags gate both the entries added in populateItemMenu and the matching cases in
	 * onContextItemSelected, so turning one off hides the entry and ignores a stale selection.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the toolbar share action.
	 */
	private boolean shareMenuEnabled = true;
	/**
	 * The blink runnable shows the current-time view when this is true and then flips it, so the
	 * view toggles on every tick.
	 */
	private boolean titleBlinkVisible = false;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Menu item whose action view is expanded as the refresh animation. Null before the menu
	 * exists and when the refresh item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a request to start the refresh animation that arrived before refreshItem existed;
	 * onCreateOptionsMenu starts it once the item is found. Saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. Set from playlistExpandable in
	 * onCreate and restored from the saved state.
	 */
	private boolean needRefreshAction;

	/**
	 * Static, so every instance of this activity shares one reachability helper.
	 */
	private static AndromoActivity.ParentReachability parentReachability =
			new AndromoActivity.ParentReachability();
	/**
	 * Cached track_title view. Set to null in onStop and after playTrack so the next setStatusText
	 * looks the view up again.
	 */
	private TextView titleView;
	/**
	 * True while dialog 2 should be showing. Cleared by the dialog's OK and cancel, and saved so
	 * the dialog is restored after recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's playlist. onServiceConnected may replace it with the service's list when both
	 * share an id, and PlaylistManagerReceiver replaces it with the loaded or expanded list.
	 */
	private Playlist playlist;
	private PlaybackRequest playbackRequest;
	/**
	 * The three receivers are registered in onStart only while null and are unregistered and
	 * nulled in onStop, which keeps exactly one registration per visible period.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheUpdateTask cacheUpdateTask;
	/**
	 * Built when the activity object is constructed, so runnables posted to it run on the looper
	 * of the thread that created the activity; showTrackInfo and the metadata error paths use it
	 * to touch dialogs and toasts.
	 */
	private final Handler handler = new Handler();
	/**
	 * Looked up in updateControls and cleared in onStop; progressRunnable and the receivers check
	 * it for null before use.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. onServiceDisconnected
	 * leaves it in place, so most uses guard only against null.
	 */
	private AudioService audioService;
	/**
	 * Read from PodcastPreferences in onStart. The play intents built here pass 0 as the player
	 * type regardless.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * App name resource used in share fallbacks; defaulted from AppInfo in onCreate when still -1.
	 */
	int appNameId = -1;
	/**
	 * One Toast reused by showToast so repeated announcements replace each other rather than
	 * queueing.
	 */
	private Toast toast = null;
	/**
	 * Background colour of the music controls, set from the toolbar swatch.
	 */
	private int toolbarColor;
	/**
	 * Tint for controls and text in their active state. applyThemeColors overwrites it when a text
	 * colour is supplied or the toolbar theme attribute resolves; inactiveColor is then derived
	 * from it.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBinding is set before bindService and serviceBound when the connection arrives.
	 * onStop unbinds when either is true, so a bind still in flight is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Last text passed to setStatusText. Saved and restored, and compared against the no_track
	 * string to decide whether the service's now-playing text may replace it.
	 */
	private String statusText;
	/**
	 * The menu type (1 ringtone, 2 notification, 3 alarm) and playlist position waiting on a
	 * permission dialog or the system settings screen. -1 in both means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemId = -1;
	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * The index of a playlist item to start playing when the list is loaded. If the value is -1, it will be ignored.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Set by cacheConnection. When audioCacheService is null, the context menu cases start
	 * AudioCacheService with intents instead of calling it directly.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	/**
	 * Activity title string reported to analytics and used by the event-name lines after playback
	 * starts.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audioplayer_1594086816_bdd4502f9f_activity_title );
	}

	/**
	 * False tells the base activity not to apply a custom window colour here.
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Builds the share text for one item. A non-empty title gets album, artist and year in
	 * parentheses, comma-separated and in that order, skipping empty parts: title "Song", album
	 * "A", year "1999" gives "Song (A, 1999)". Remote items then get a space and their uri.
	 * Without a title the uri alone is used. The result always goes through the listening_to
	 * format string, including when the item is null.
	 */
	private String describeItem( AudioItem item )
	{
		String description = "";
		if ( item != null )
		{
			String title = item.title;
			if ( title != null && title.length() > 0 )
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses are added only when at least one of album, artist or year is
				// non-empty; with none, the title stays bare, for example "Song".
				if ( hasAlbum || hasArtist || hasYear )
				{
					title += " (";
					if ( hasAlbum )
					{
						title += album;
						if ( hasArtist )
						{
							title += ", " + artist;
						}
						if ( hasYear )
						{
							title += ", " + year;
						}
					}
					else if ( hasArtist )
					{
						title += artist;
						if ( hasYear )
						{
							title += ", " + year;
						}
					}
					else if ( hasYear )
					{
						title += year;
					}
					title += ")";
				}
				// Remote items carry their uri so the shared text points at the stream; "Song (A)"
				// becomes "Song (A) " followed by the uri.
				if ( item.isRemote() )
				{
					if ( title.length() > 0 )
					{
						title += " ";
					}
					title += item.uri;
				}
				description = title;
			}
			else
			{
				// No title: the description is the uri alone, with no parentheses and no extra
				// space.
				String uri = item.uri;
				if ( uri != null && uri.length() > 0 )
				{
					description = item.uri;
				}
			}
		}
		return getString( R.string.listening_to, description );
	}

	/**
	 * Second step of setting a tone, after the WRITE_SETTINGS check. The type and item are stored
	 * first so the permission callbacks can finish the job. With storage permission the tone is
	 * set at once and the pending values cleared; otherwise either a rationale dialog or a direct
	 * permission request follows, and onRequestPermissionsResult completes it.
	 */
	private void setAsTypeWithPermission( int type, int itemId )
	{
		pendingRingtoneType = type;
		pendingItemId = itemId;
		int permissionCheckResult = ContextCompat.checkSelfPermission
				( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
		if ( permissionCheckResult == PackageManager.PERMISSION_GRANTED )
		{
			// Menu types 1 and 2 become TYPE_RINGTONE and TYPE_NOTIFICATION; the menu numbers are
			// not the RingtoneManager constants, so they must be mapped here.
			switch ( type )
			{
				case 1:
					setRingtone( itemId, RingtoneManager.TYPE_RINGTONE );
					break;
				case 2:
					setRingtone( itemId, RingtoneManager.TYPE_NOTIFICATION );
					break;
				case 3:
					// Menu type 3 (alarm) becomes TYPE_ALARM. getTypeLabel accepts only the three
					// RingtoneManager types and throws for anything else, so a new type must be
					// added to both switches and to onRequestPermissionsResult.
					setRingtone( itemId, RingtoneManager.TYPE_ALARM );
					break;
			}
			pendingRingtoneType = -1;
			pendingItemId = -1;
		}
		else
		{
			// With a rationale to show, the request is only made if the user presses OK; its
			// request code is pendingRingtoneType, which equals type here. The negative button,
			// any other button and a cancel all clear the pending values.
			if ( ActivityCompat.shouldShowRequestPermissionRationale
					( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				String message = getString( R.string.file_save_permission_request );
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						switch ( which )
						{
							case DialogInterface.BUTTON_NEGATIVE:
								// cancel button
								pendingRingtoneType = -1;
								pendingItemId = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions( Audioplayer_1594086816_bdd4502f9f.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRingtoneType );
								break;
							default:
								// cancel button
								pendingRingtoneType = -1;
								pendingItemId = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						pendingRingtoneType = -1;
						pendingItemId = -1;
					}
				};
				showPermissionDialog( message, okListener, cancelListener );
			}
			else
			{
				// The request code is the menu type, 1 to 3. onRequestPermissionsResult switches
				// on these same values and maps 3 to TYPE_ALARM again, so the codes must not
				// collide with other permission requests handled by the superclass.
				ActivityCompat.requestPermissions(
						this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type );
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAge in
	 * milliseconds as an extra. The answer comes back as a PLAYLIST_LOADED broadcast, which adopts
	 * the shared playlist, or PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver call
	 * expandPlaylist.
	 */
	private void loadPlaylist( long maxAge )
	{
		Intent intent = new Intent(
				"com.ixlerel.dev17179.app820909.Audioplayer_1594086816_bdd4502f9f.PlaylistManager.action.LOAD",
				null,
				this,
				Audioplayer_1594086816_bdd4502f9f_PlaylistManager.class );
		intent.putExtra( "com.ixlerel.dev17179.app820909.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME );
		intent.putExtra( "com.ixlerel.dev17179.app820909.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
		startService( intent );
	}

	/**
	 * Completion point of a metadata fetch. The task references are cleared at once, and the
	 * dialog work is posted to the handler so it runs on the handler's looper thread whatever
	 * thread the callback came from. The progress dialog 3 is removed and the info dialog 2 shown
	 * with freshly built fields.
	 */
	void showTrackInfo( AudioItem item, final LoadedResult result )
	{
		metadataTask = null;
		gettingTrackInfoItem = null;
		if ( handler != null )
		{
			handler.post( new Runnable()
			{

				@Override
				public void run()
				{
					removeDialog( 3 );
					String shoutcast;
					// The empty result is compared by reference, so only the shared
					// LoadedResult.empty() instance counts as having no metadata.
					if ( result != null && result != LoadedResult.empty() )
					{
						String NEW_LINE = System.getProperty( "line.separator" );
						// With a stream title the dialog title becomes the item title, a blank
						// line, then the stream title; with an empty stream title it is the item
						// title alone.
						trackInfoTitle = result.getStreamTitle().length() > 0
								? item.title + NEW_LINE + NEW_LINE + result.getStreamTitle()
								: item.title;
						// The stream block is five lines: online or offline status, current and
						// unique listeners, peak listeners, maximum listeners and bitrate.
						shoutcast = getString( result.onlineStatus != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline ) +
								NEW_LINE +
								getString( R.string.metadata_current_listeners,
										result.currentListeners,
										result.uniqueListeners ) +
								NEW_LINE +
								getString( R.string.metadata_peak_listeners, result.peakListeners ) +
								NEW_LINE +
								getString( R.string.metadata_max_listeners, result.maxListeners ) +
								NEW_LINE +
								getString( R.string.metadata_bitrate, result.bitrate );
					}
					else
					{
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked, so onPrepareDialog hides those three
					// sections for results shown through here.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( 2 );
					differsFromLastHtml( item.uri );
				}
			} );
		}
	}

	/**
	 * Sets up views and listeners, restores saved dialog and menu state, reads the autoplay track
	 * from the intent, then gets a playlist in one of three ways: wait for a load already running
	 * in the manager, ask the manager to load, or build the list directly from resource arrays.
	 * Binding to the audio service is left to onStart.
	 */
	@Override
	public void onCreate( Bundle bundle )
	{
		super.onCreate( bundle );
		localBroadcastManager = LocalBroadcastManager.getInstance( this );
		setToolbarTitle( R.string.Audioplayer_1594086816_bdd4502f9f_activity_title );
		// Prepare views
		ViewStub viewStub = ( ViewStub ) findViewById( R.id.music_controls );
		// The music controls are inflated into the stub; if inflation yields no view, the stub is
		// hidden so it takes no space.
		if ( viewStub != null )
		{
			viewStub.setLayoutResource( R.layout.music_controls );
			viewStub.setInflatedId( View.NO_ID );
			View inflated = viewStub.inflate();
			if ( inflated == null )
			{
				viewStub.setVisibility( View.GONE );
			}
		}
		// Play and pause are kept in fields because setPlayPauseVisibility toggles them; the other
		// buttons only need their click listener.
		if ( playButton == null )
		{
			playButton = ( ImageButton ) findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			playButton.setOnClickListener( this );
		}
		if ( pauseButton == null )
		{
			pauseButton = ( ImageButton ) findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener( this );
		}
		ImageButton prevButton = ( ImageButton ) findViewById( R.id.prev );
		if ( prevButton != null )
		{
			prevButton.setOnClickListener( this );
		}
		ImageButton nextButton = ( ImageButton ) findViewById( R.id.next );
		if ( nextButton != null )
		{
			nextButton.setOnClickListener( this );
		}
		ImageButton shuffleButton = ( ImageButton ) findViewById( R.id.indicator_shuffle );
		if ( shuffleButton != null )
		{
			shuffleButton.setOnClickListener( this );
		}
		ImageButton repeatButton = ( ImageButton ) findViewById( R.id.indicator_repeat );
		if ( repeatButton != null )
		{
			repeatButton.setOnClickListener( this );
		}
		// RecycleView initialization
		recyclerView = ( RecyclerView ) findViewById( R.id.recycler );
		// Rows do not change the RecyclerView's size, which lets it skip relayout of itself when
		// adapter content changes.
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );
		// The field starts at -1, so the default app id is looked up once per instance.
		if ( appNameId == -1 )
		{
			appNameId = AppInfo.getDefaultId( this );
		}
		// Retrieve state variables
		boolean trackInfoPending;
		// trackInfoPending becomes true when the saved state had the info dialog showing or a fetch
		// in progress. This changes the max age passed to loadPlaylist.
		if ( bundle != null )
		{
			// Restores the track-info dialog content. A saved gettingTrackInfoItem also marks
			// track info as pending, which changes the max age passed to loadPlaylist below.
			trackInfoPending = bundle.getBoolean( "ShowingTrackInfo" );
			showingTrackInfo = trackInfoPending;
			lastBadHtml = bundle.getString( "LastBad7Html" );
			gettingTrackInfoItem = ( AudioItem ) bundle.getParcelable( "GettingTrackInfo" );
			if ( gettingTrackInfoItem != null )
			{
				trackInfoPending = true;
			}
			trackInfoTitle = bundle.getString( "TrackInfoTitle" );
			trackInfoAlbum = bundle.getString( "TrackInfoAlbum" );
			trackInfoArtist = bundle.getString( "TrackInfoArtist" );
			trackInfoYear = bundle.getString( "TrackInfoYear" );
			trackInfoShoutcast = bundle.getString( "TrackInfoShoutcast" );
			trackInfoDescription = bundle.getString( "TrackInfoDescription" );
			trackInfoScrollY = bundle.getInt( "TrackInfoScrollY", 0 );
			// setStatusText writes the restored text back into the title view as well as into the
			// field.
			statusText = bundle.getString( "StatusText" );
			if ( statusText != null )
			{
				setStatusText( statusText );
			}
			startProgressWhenReady = bundle.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = bundle.getBoolean( "NeedRefreshAction" );
			playlistExpandable = bundle.getBoolean( "PlaylistIsExpandable" );
		}
		else
		{
			trackInfoPending = false;
		}
		// AutoPlayTrack is the playlist index to play once the list and the service are ready; -1
		// when the extra is absent.
		Intent intent = getIntent();
		if ( intent != null )
		{
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			intent.getBooleanExtra( "fromNotification", false );
		}
		pendingAutoSelect = false;
		// When the manager is already loading, no second request is made; the playlist arrives
		// through the receiver registered in onStart.
		boolean loading = Audioplayer_1594086816_bdd4502f9f_PlaylistManager.isLoading( this );
		if ( !loading )
		{
			// Expandable lists go through the manager service asynchronously, and
			// needRefreshAction makes the toolbar offer a manual refresh.
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audioplayer_1594086816_bdd4502f9f_track_types,
					R.array.Audioplayer_1594086816_bdd4502f9f_track_files );
			if ( playlistExpandable )
			{
				needRefreshAction = true;
				// Max age is one day on a normal start. It is 0 when the activity
				// is rebuilt with the track-info dialog open or its fetch pending.
				loadPlaylist( !showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L );
			}
			else
			{
				// Non-expandable lists are built synchronously from the four resource arrays under
				// the fixed name also used by expandPlaylist, with the saved shuffle and repeat
				// modes, then shown through refreshList.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.name = "Audioplayer_1594086816_bdd4502f9f/playlist_1";
				expander = expander.loadFromResources(
						this,
						R.array.Audioplayer_1594086816_bdd4502f9f_track_files,
						R.array.Audioplayer_1594086816_bdd4502f9f_track_titles,
						R.array.Audioplayer_1594086816_bdd4502f9f_track_descriptions,
						R.array.Audioplayer_1594086816_bdd4502f9f_track_types );
				expander.type = Playlist.PlaylistType.AUTOMATIC;
				expander.shuffleMode = resolveShuffleMode();
				expander.repeatMode = resolveRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			// Expandability is recomputed only on a fresh start; after recreation the values
			// restored from the bundle are kept.
			if ( bundle == null )
			{
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audioplayer_1594086816_bdd4502f9f_track_types,
						R.array.Audioplayer_1594086816_bdd4502f9f_track_files );
				needRefreshAction = playlistExpandable;
			}
			// If the running manager work is an expansion, the refresh animation starts, or is
			// deferred until the menu exists.
			if ( Audioplayer_1594086816_bdd4502f9f_PlaylistManager.isExpanding( this ) )
			{
				startRefreshAnimation();
			}
		}
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		LinearLayout adLayout = ( LinearLayout ) findViewById( R.id.contentAdLayout );
		AdManager.loadContentAd( this, adLayout );
		WindowManager wm = ( WindowManager ) getSystemService( Context.WINDOW_SERVICE );
		Display display = wm.getDefaultDisplay();
		if ( display != null )
		{
			displayRotation = display.getRotation();
		}
		// -1 tells applyThemeColors to take the text colour from the toolbar theme rather than
		// from a swatch.
		applyThemeColors( -1 );
	}

	/**
	 * Builds the managed dialogs: 2 is the track-info dialog and 3 the indeterminate progress
	 * shown while metadata is fetched. Other ids go to the superclass. Filling and starting work
	 * happen in onPrepareDialog, which runs before every show.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog = null;
		switch ( id )
		{
			case 2:
				LayoutInflater inflater = LayoutInflater.from( this );
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the child
				// views; replaced each time dialog 2 is created.
				trackInfoView = inflater.inflate( R.layout.audio_track_info, null );
				dialog = new android.support.v7.app.AlertDialog.Builder( this )
						.setTitle( R.string.track_info_dialog_title )
						.setView( trackInfoView )
						.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface dialog, int which )
							{
								// Clearing the flag on OK and on cancel stops onSaveInstanceState
								// from recording the dialog as open, so it is not shown again
								// after recreation.
								showingTrackInfo = false;
							}
						} )
						.setOnCancelListener( new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel( DialogInterface dialog )
							{
								showingTrackInfo = false;
							}
						} )
						.create();
				break;
			case 3:
				ProgressDialog getTrackInfoDialog = new ProgressDialog( this );
				dialog = getTrackInfoDialog;
				getTrackInfoDialog.setMessage( getString( R.string.getting_track_info ) );
				getTrackInfoDialog.setIndeterminate( true );
				getTrackInfoDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						// Cancelling the progress dialog stops the fetch; removeDialog(3) discards
						// the managed dialog so the next showDialog(3) creates a new one and
						// onPrepareDialog starts a new fetch.
						if ( metadataTask != null )
						{
							metadataTask.cancel( true );
							metadataTask = null;
							gettingTrackInfoItem = null;
							removeDialog( 3 );
						}
					}
				} );
				break;
			default:
				dialog = super.onCreateDialog( id );
		}
		return dialog;
	}

	/**
	 * For dialog 2, fills each section from the trackInfo fields. For dialog 3, starts the
	 * metadata fetch for gettingTrackInfoItem, so every showing of the progress dialog begins a
	 * new request.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );
		switch ( id )
		{
			case 2:
				// Each of artist, album, year, stream status and description has a heading, a
				// separator line and a text view; all three are shown when the string is non-empty
				// and set GONE otherwise. The title falls back to track_has_no_title.
				if ( showingTrackInfo && trackInfoView != null )
				{
					// populate title
					TextView titleView = ( TextView ) trackInfoView.findViewById( R.id.title_text );
					if ( titleView != null )
					{
						titleView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0
								? trackInfoTitle
								: getString( R.string.track_has_no_title ) );
					}
					// populate artist
					View artistHeadingView = trackInfoView.findViewById( R.id.artist_heading );
					View artistLineView = trackInfoView.findViewById( R.id.artist_line );
					TextView artistView = ( TextView ) trackInfoView.findViewById( R.id.artist_text );
					if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
					{
						if ( artistHeadingView != null )
						{
							artistHeadingView.setVisibility( View.VISIBLE );
						}
						if ( artistLineView != null )
						{
							artistLineView.setVisibility( View.VISIBLE );
						}
						if ( artistView != null )
						{
							artistView.setText( trackInfoArtist );
							artistView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( artistHeadingView != null )
						{
							artistHeadingView.setVisibility( View.GONE );
						}
						if ( artistLineView != null )
						{
							artistLineView.setVisibility( View.GONE );
						}
						if ( artistView != null )
						{
							artistView.setVisibility( View.GONE );
						}
					}
					// populate album
					View albumHeadingView = trackInfoView.findViewById( R.id.album_heading );
					View albumLineView = trackInfoView.findViewById( R.id.album_line );
					TextView albumView = ( TextView ) trackInfoView.findViewById( R.id.album_text );
					if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
					{
						if ( albumHeadingView != null )
						{
							albumHeadingView.setVisibility( View.VISIBLE );
						}
						if ( albumLineView != null )
						{
							albumLineView.setVisibility( View.VISIBLE );
						}
						if ( albumView != null )
						{
							albumView.setText( trackInfoAlbum );
							albumView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( albumHeadingView != null )
						{
							albumHeadingView.setVisibility( View.GONE );
						}
						if ( albumLineView != null )
						{
							albumLineView.setVisibility( View.GONE );
						}
						if ( albumView != null )
						{
							albumView.setVisibility( View.GONE );
						}
					}
					// populate year
					View yearHeadingView = trackInfoView.findViewById( R.id.year_heading );
					View yearLineView = trackInfoView.findViewById( R.id.year_line );
					TextView yearView = ( TextView ) trackInfoView.findViewById( R.id.year_text );
					if ( trackInfoYear != null && trackInfoYear.length() > 0 )
					{
						if ( yearHeadingView != null )
						{
							yearHeadingView.setVisibility( View.VISIBLE );
						}
						if ( yearLineView != null )
						{
							yearLineView.setVisibility( View.VISIBLE );
						}
						if ( yearView != null )
						{
							yearView.setText( trackInfoYear );
							yearView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( yearHeadingView != null )
						{
							yearHeadingView.setVisibility( View.GONE );
						}
						if ( yearLineView != null )
						{
							yearLineView.setVisibility( View.GONE );
						}
						if ( yearView != null )
						{
							yearView.setVisibility( View.GONE );
						}
					}
					// populate shoutcast
					View shoutcastHeadingView = trackInfoView.findViewById( R.id.shoutcast_heading );
					View shoutcastLineView = trackInfoView.findViewById( R.id.shoutcast_line );
					TextView shoutcastView = ( TextView ) trackInfoView.findViewById( R.id.shoutcast_text );
					if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
					{
						if ( shoutcastHeadingView != null )
						{
							shoutcastHeadingView.setVisibility( View.VISIBLE );
						}
						if ( shoutcastLineView != null )
						{
							shoutcastLineView.setVisibility( View.VISIBLE );
						}
						if ( shoutcastView != null )
						{
							shoutcastView.setText( trackInfoShoutcast );
							shoutcastView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( shoutcastHeadingView != null )
						{
							shoutcastHeadingView.setVisibility( View.GONE );
						}
						if ( shoutcastLineView != null )
						{
							shoutcastLineView.setVisibility( View.GONE );
						}
						if ( shoutcastView != null )
						{
							shoutcastView.setVisibility( View.GONE );
						}
					}
					// populate description
					View descriptionHeadingView = trackInfoView.findViewById( R.id.description_heading );
					View descriptionLineView = trackInfoView.findViewById( R.id.description_line );
					TextView descriptionView = ( TextView ) trackInfoView.findViewById( R.id.description_text );
					if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
					{
						if ( descriptionHeadingView != null )
						{
							descriptionHeadingView.setVisibility( View.VISIBLE );
						}
						if ( descriptionLineView != null )
						{
							descriptionLineView.setVisibility( View.VISIBLE );
						}
						if ( descriptionView != null )
						{
							descriptionView.setText( trackInfoDescription );
							descriptionView.setVisibility( View.VISIBLE );
							// Scrolling is posted so it runs after the dialog lays out; it
							// restores the offset saved in onSaveInstanceState, or 0 for new info.
							final ScrollView scrollView = ( ScrollView ) trackInfoView.findViewById( R.id.scrollview );
							if ( scrollView != null )
							{
								scrollView.post( new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo( 0, trackInfoScrollY );
									}
								} );
							}
						}
					}
					else
					{
						if ( descriptionHeadingView != null )
						{
							descriptionHeadingView.setVisibility( View.GONE );
						}
						if ( descriptionLineView != null )
						{
							descriptionLineView.setVisibility( View.GONE );
						}
						if ( descriptionView != null )
						{
							descriptionView.setVisibility( View.GONE );
						}
					}
				}
				break;
			// Chooses the fetcher by item kind: live streams use ResultCallbacks on the uri,
			// assets use AssetMetadataTask on an opened file descriptor, and other items use
			// HttpMetadataTask on the uri. Each reports through a callback that calls
			// showTrackInfo.
			case 3:
				final AudioItem item = gettingTrackInfoItem;
				if ( item != null )
				{
					if ( item.type.isLiveStream() )
					{
						// A live stream whose uri equals lastBadHtml is not fetched; the dialog is
						// shown at once with the empty result, giving the title and description
						// only.
						if ( differsFromLastHtml( item.uri ) )
						{
							gettingTrackInfoItem = item;
							ResultCallback listener = new ResultCallback()
							{
								@Override
								public void pending()
								{
								}

								@Override
								public void success( final Object result )
								{
									// Any result that is not a LoadedResult is replaced by the
									// empty one, so showTrackInfo shows the title without stream
									// details.
									showTrackInfo( item, result instanceof LoadedResult ? ( LoadedResult ) result : LoadedResult.empty() );
								}
							};
							ResultCallbacks httpTask = new ResultCallbacks( listener );
							metadataTask = httpTask;
							httpTask.execute( item.uri );
						}
						else
						{
							showTrackInfo( item, LoadedResult.empty() );
						}
					}
					else
					{
						gettingTrackInfoItem = item;
						ResultCallback listener = new ResultCallback()
						{
							@Override
							public void pending()
							{
							}

							@Override
							public void success( final Object result )
							{
								showTrackInfo( item, result instanceof LoadedResult ? ( LoadedResult ) result : LoadedResult.empty() );
							}
						};
						// Asset paths are relative to the playlist's folder when it is set: folder
						// "audio" and uri "a.mp3" open "audio/a.mp3"; an empty or null folder
						// opens "a.mp3".
						if ( item.isAsset() )
						{
							AssetMetadataTask assetTask = new AssetMetadataTask( listener );
							metadataTask = assetTask;
							try
							{
								String path = item.uri;
								String audioFolder = playlist.folder;
								if ( audioFolder != null && !"".equals( audioFolder ) )
								{
									path = audioFolder + "/" + path;
								}
								AssetFileDescriptor assetFileDescriptor = getAssets().openFd( path );
								assetTask.execute( assetFileDescriptor );
							}
							catch ( IOException e )
							{
								// When the asset cannot be opened, the fetch state is cleared and
								// the progress dialog removed on the handler thread, and a toast
								// names the uri.
								e.printStackTrace();
								metadataTask = null;
								gettingTrackInfoItem = null;
								if ( handler != null )
								{
									handler.post( new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog( 3 );
											String message = getString( R.string.cannot_get_file, item.uri );
											Toast.makeText( Audioplayer_1594086816_bdd4502f9f.this, message, Toast.LENGTH_LONG ).show();
										}
									} );
								}
							}
						}
						else
						{
							HttpMetadataTask remoteTask = new HttpMetadataTask( listener );
							metadataTask = remoteTask;
							remoteTask.execute( item.uri );
						}
					}
				}
				else
				{
					// With no pending item, for example when dialog 3 is shown again after
					// recreation and nothing was saved, the progress dialog is removed and a toast
					// says the track is gone.
					if ( handler != null )
					{
						handler.post( new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog( 3 );
								Toast.makeText(
										Audioplayer_1594086816_bdd4502f9f.this,
										R.string.track_removed_from_list,
										Toast.LENGTH_LONG
								).show();
							}
						} );
					}
				}
		}
	}

	/**
	 * False for a null uri or one equal to lastBadHtml; while lastBadHtml is null, every non-null
	 * uri counts as different.
	 */
	private boolean differsFromLastHtml( String html )
	{
		return html != null && !html.equals( lastBadHtml );
	}

	/**
	 * A bgColor of -1 means no swatch colour, leaving the controls' background as it was. The text
	 * colour, which may also be -1, goes on to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady( int bgColor, int textColor )
	{
		if ( bgColor != -1 )
		{
			toolbarColor = bgColor;
			LinearLayout musicControlsLayout = ( LinearLayout ) findViewById( R.id.music_controls );
			if ( musicControlsLayout != null )
			{
				musicControlsLayout.setBackgroundColor( toolbarColor );
			}
		}
		applyThemeColors( textColor );
	}

	/**
	 * Inflates the list options menu. Share is shown as an action with its icon, or removed when
	 * disabled. Refresh is kept only when needRefreshAction is set; refreshItem is captured here,
	 * and an animation requested earlier starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );
		if ( shareMenuEnabled )
		{
			MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( shareItem != null )
				{
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}
		if ( needRefreshAction )
		{
			refreshItem = menu.findItem( R.id.refresh );
			if ( startProgressWhenReady )
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}
		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	/**
	 * Handles toolbar and overflow items. Items that leave processed false, including both shuffle
	 * choices, are also passed to the superclass, and its answer is returned.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean processed = false;
		switch ( item.getItemId() )
		{
			case R.id.stop:
				if ( audioService != null )
				{
					startService( new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass() ) );
				}
				processed = true;
				break;
			// With an active track the share text comes from the service's now-playing text,
			// skipped when it equals no_track, plus the uri of a remote current item. Otherwise it
			// comes from the playlist's current item. If still empty, the app name is used.
			case R.id.share:
				String description = "";
				if ( audioService != null && audioService.hasActiveTrack() )
				{
					String title = audioService.getNowPlayingText();
					if ( title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ) )
					{
						description = getString( R.string.listening_to, title );
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ( currentItem != null && currentItem.isRemote() )
					{
						if ( description.length() > 0 )
						{
							description += ' ';
						}
						description += currentItem.uri;
					}
				}
				else
				{
					if ( playlist != null && playlist.getCurrentIndex() != -1 )
					{
						description = describeItem( playlist.getCurrentItem() );
					}
				}
				if ( description.length() == 0 )
				{
					description = getString( R.string.listening_to,
							AppInfo.getName( this, appNameId ) );
				}
				Intent shareIntent = new Intent( android.content.Intent.ACTION_SEND );
				shareIntent.setType( "text/plain" );
				shareIntent.putExtra( android.content.Intent.EXTRA_TEXT, description );
				startActivity( shareIntent );
				processed = true;
				break;
			// The scroll position is saved before expanding so refreshList can restore it when the
			// expanded list arrives.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				String eventName = getEventName();
				String activityTitle = getActivityTitleForAnalytics();
				processed = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				break;
			// This item only shows a toast with no_current_track.
			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				processed = true;
				break;
			// The repeat choices count as handled only when a playlist exists; otherwise the
			// superclass gets the item.
			case R.id.repeat_mode_off:
				processed = false;
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					processed = true;
				}
				break;
			case R.id.repeat_mode_single:
				processed = false;
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					processed = true;
				}
				break;
			case R.id.repeat_mode_all:
				processed = false;
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					processed = true;
				}
				break;
		}
		return processed || super.onOptionsItemSelected( item );
	}

	/**
	 * Checks the submenu entries that match the modes resolveShuffleMode and resolveRepeatMode
	 * report, so the radio groups reflect saved preferences each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		MenuItem shuffleItem = menu.findItem( R.id.shuffle_mode );
		if ( shuffleItem != null )
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if ( subMenu != null )
			{
				MenuItem checkedItem = subMenu.findItem( resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on );
				if ( checkedItem != null )
				{
					checkedItem.setChecked( true );
				}
			}
		}
		MenuItem repeatItem = menu.findItem( R.id.repeat_mode );
		if ( repeatItem != null )
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if ( subMenu != null )
			{
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch ( repeatMode )
				{
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem( checkedId );
				if ( checkedItem != null )
				{
					checkedItem.setChecked( true );
				}
			}
		}
		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * SHUFFLE tints the current drawable with the active colour without changing the image;
	 * SEQUENTIAL and any other value reset the shuffle drawable and tint it inactive.
	 */
	private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode )
	{
		ImageButton shuffleButton = ( ImageButton ) findViewById( R.id.indicator_shuffle );
		if ( shuffleButton != null )
		{
			switch ( shuffleMode )
			{
				case SHUFFLE:
					shuffleButton.setColorFilter(
							activeColor, PorterDuff.Mode.SRC_IN );
					break;
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(
							getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffleButton.setColorFilter(
							inactiveColor, PorterDuff.Mode.SRC_IN );
					break;
				default:
					shuffleButton.setImageDrawable(
							getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffleButton.setColorFilter(
							inactiveColor, PorterDuff.Mode.SRC_IN );
			}
		}
	}

	/**
	 * Applies the mode to the activity's list, then to the service's list, refreshes the
	 * indicator, stores the mode and shows the announcement. The menu passes a null announcement,
	 * so no toast; the indicator button passes text.
	 */
	private void setShuffleMode( Playlist.ShuffleMode newMode, String announcement )
	{
		Playlist sharedPlaylist = playlist;
		if ( sharedPlaylist != null )
		{
			sharedPlaylist.shuffleMode = newMode;
			if ( newMode == Playlist.ShuffleMode.SHUFFLE )
			{
				sharedPlaylist.shuffle();
			}
		}
		// The service's list is shuffled only when there is no activity list or, per hasSameOrder,
		// its order differs from the activity list that was just shuffled; a matching order is
		// left as is.
		Playlist servicePlaylist = ( audioService != null ) ? audioService.getPlaylist() : null;
		if ( servicePlaylist != null )
		{
			servicePlaylist.shuffleMode = newMode;
			if ( newMode == Playlist.ShuffleMode.SHUFFLE )
			{
				if ( sharedPlaylist == null || !servicePlaylist.hasSameOrder( sharedPlaylist ) )
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator( newMode );
		// persist the new mode
		SharedPreferences prefs = prefs();
		// commit writes synchronously, so resolveShuffleMode reads the new value straight away.
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				// The enum name is stored and read back with valueOf in getSavedShuffleMode;
				// renaming a ShuffleMode constant would make valueOf throw for values already
				// stored.
				editor.putString( "PLAYLIST_MODE", newMode.name() );
				editor.commit();
			}
		}
		// inform the user of the new mode
		if ( announcement != null && announcement.length() > 0 )
		{
			showToast( announcement );
		}
	}

	/**
	 * ALL_TRACKS and OFF use the repeat drawable and ONE_TRACK the repeat-one drawable; ALL_TRACKS
	 * and ONE_TRACK end with the active tint and OFF with the inactive one.
	 */
	private void updateRepeatIndicator( Playlist.RepeatMode repeatMode )
	{
		ImageView repeatIcon = ( ImageView ) findViewById( R.id.indicator_repeat );
		if ( repeatIcon != null )
		{
			switch ( repeatMode )
			{
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(
							getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIcon.setColorFilter(
							ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
					repeatIcon.setColorFilter(
							activeColor, PorterDuff.Mode.SRC_IN );
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(
							getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					repeatIcon.setColorFilter(
							activeColor, PorterDuff.Mode.SRC_IN );
					break;
				case OFF:
					repeatIcon.setImageDrawable(
							getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIcon.setColorFilter(
							inactiveColor, PorterDuff.Mode.SRC_IN );
					break;
				default:
					repeatIcon.setImageDrawable(
							getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIcon.setColorFilter(
							inactiveColor, PorterDuff.Mode.SRC_IN );
			}
		}
	}

	/**
	 * The service receives the mode first, then the activity's list, the indicator and the
	 * preferences under REPEAT_MODE, read back by getSavedRepeatMode. A non-empty announcement is
	 * shown as a toast.
	 */
	private void setRepeatMode( Playlist.RepeatMode newMode, String announcement )
	{
		if ( audioService != null )
		{
			audioService.setRepeatMode( newMode );
		}
		Playlist sharedPlaylist = playlist;
		if ( sharedPlaylist != null )
		{
			sharedPlaylist.repeatMode = newMode;
		}
		updateRepeatIndicator( newMode );
		// persist the new mode
		SharedPreferences prefs = prefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", newMode.name() );
				editor.commit();
			}
		}
		// inform the user of the new mode
		if ( announcement != null && announcement.length() > 0 )
		{
			showToast( announcement );
		}
	}

	/**
	 * From API 23, Settings.System.canWrite decides; earlier versions report true.
	 */
	private boolean canWriteSettings()
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			return Settings.System.canWrite( this );
		}
		else
		{
			return true;
		}
	}

	/**
	 * First step of setting a tone when WRITE_SETTINGS is missing. The type and item are stored,
	 * and on OK the system write-settings screen for this package opens with request code 50;
	 * onActivityResult then rechecks and continues with setAsTypeWithPermission. Cancel, the
	 * negative button and back clear the pending values.
	 */
	private void setSettingsPermission( final int type, final int itemId )
	{
		pendingRingtoneType = type;
		pendingItemId = itemId;
		{
			String message = getString( R.string.write_settings_permission_request );
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					switch ( which )
					{
						case DialogInterface.BUTTON_NEGATIVE:
							// cancel button
							pendingRingtoneType = -1;
							pendingItemId = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// settings button
							Intent settingsIntent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
							settingsIntent.setData( Uri.parse( "package:com.ixlerel.dev17179.app820909" ) );
							startActivityForResult( settingsIntent, 50 );
							break;
						default:
							// cancel button
							pendingRingtoneType = -1;
							pendingItemId = -1;
					}
				}
			};
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel( DialogInterface dialog )
				{
					pendingRingtoneType = -1;
					pendingItemId = -1;
				}
			};
			showPermissionDialog( message, okListener, cancelListener );
		}
	}

	private void showPermissionDialog( String message,
									   DialogInterface.OnClickListener okListener,
									   DialogInterface.OnCancelListener cancelListener )
	{
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder( this );
		// One listener serves both buttons, which is why the callers switch on which; back or a
		// touch outside goes to cancelListener instead.
		Dialog dialog = builder.setMessage( message )
				.setPositiveButton( android.R.string.ok, okListener )
				.setNegativeButton( android.R.string.cancel, okListener )
				.setOnCancelListener( cancelListener )
				.create();
		dialog.show();
	}

	/**
	 * Request codes 1 to 3 are the menu types sent by setAsTypeWithPermission and map to
	 * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM for pendingItemId. Any other code goes to
	 * the superclass.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode,
											String permissions[], int[] grantResults )
	{
		switch ( requestCode )
		{
			case 1:
			{
				// if the request is cancelled, the result arrays are empty
				if ( grantResults.length > 0
						&& grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone( pendingItemId, RingtoneManager.TYPE_RINGTONE );
				}
			}
			break;
			case 2:
			{
				// if the request is cancelled, the result arrays are empty
				if ( grantResults.length > 0
						&& grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone( pendingItemId, RingtoneManager.TYPE_NOTIFICATION );
				}
			}
			break;
			case 3:
			{
				// if the request is cancelled, the result arrays are empty
				if ( grantResults.length > 0
						&& grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone( pendingItemId, RingtoneManager.TYPE_ALARM );
				}
			}
			break;
			default:
			{
				// Let other handlers process this result
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
			}
		}
		// The pending values are cleared after every result, including denials and codes handled
		// by the superclass.
		pendingRingtoneType = -1;
		pendingItemId = -1;
	}

	/**
	 * Request code 50 returns from the write-settings screen. If writing is now allowed and both
	 * pending values are set, the flow resumes at the storage permission step; otherwise the
	 * pending values are cleared. Every result is also forwarded to the superclass.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		switch ( requestCode )
		{
			case 50:
				if ( canWriteSettings() )
				{
					if ( pendingRingtoneType != -1 && pendingItemId != -1 )
					{
						setAsTypeWithPermission( pendingRingtoneType, pendingItemId );
					}
				}
				else
				{
					pendingRingtoneType = -1;
					pendingItemId = -1;
				}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	private void expandPlaylist()
	{
		Intent expanderIntent = new Intent(
				"com.ixlerel.dev17179.app820909.Audioplayer_1594086816_bdd4502f9f.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audioplayer_1594086816_bdd4502f9f_PlaylistManager.class );
		// The expander carries only the name, type, modes and owner; the track data is read by the
		// manager from the resource ids sent in the intent, and the name matches the list built in
		// onCreate.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander( this );
		playlistExpander.name = "Audioplayer_1594086816_bdd4502f9f/playlist_1";
		playlistExpander.type = Playlist.PlaylistType.AUTOMATIC;
		playlistExpander.shuffleMode = resolveShuffleMode();
		playlistExpander.repeatMode = resolveRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		// The template reaches the manager through its static shared playlist rather than through
		// the intent.
		Audioplayer_1594086816_bdd4502f9f_PlaylistManager.setSharedPlaylist( playlistExpander.build() );
		expanderIntent.putExtra(
				"com.ixlerel.dev17179.app820909.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audioplayer_1594086816_bdd4502f9f_track_files );
		expanderIntent.putExtra(
				"com.ixlerel.dev17179.app820909.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audioplayer_1594086816_bdd4502f9f_track_titles );
		expanderIntent.putExtra(
				"com.ixlerel.dev17179.app820909.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audioplayer_1594086816_bdd4502f9f_track_descriptions );
		expanderIntent.putExtra(
				"com.ixlerel.dev17179.app820909.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audioplayer_1594086816_bdd4502f9f_track_types );
		expanderIntent.putExtra(
				"com.ixlerel.dev17179.app820909.PlaylistManager.extra.FILENAME",
				SAVED_PLAYLIST_FILENAME );
		// Asks the manager to save the result to SAVED_PLAYLIST_FILENAME, which is why the
		// PLAYLIST_EXPANDED handler does not save.
		expanderIntent.putExtra(
				"com.ixlerel.dev17179.app820909.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true );
		startService( expanderIntent );
		// The animation stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status, or in onStop.
		startRefreshAnimation();
	}

	/**
	 * After the superclass's delayed ad handling, the content ad is loaded into the content ad
	 * layout again.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = ( LinearLayout ) findViewById( R.id.contentAdLayout );
		AdManager.loadContentAd( this, adLayout );
	}

	/**
	 * A running metadata fetch is cancelled and the item and service references dropped before the
	 * superclass tears down.
	 */
	@Override
	public void onDestroy()
	{
		if ( metadataTask != null )
		{
			metadataTask.cancel( true );
			metadataTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Builds the per-track context menu for a valid position. Each entry's item id is the position
	 * and its group id the action: 6 track info, added only when the item exists, 1 ringtone,
	 * added only with the flag on and a cellular radio, 2 notification, 3 alarm and 4 share, each
	 * behind its flag.
	 */
	@Override
	public void populateItemMenu( ContextMenu menu, int position )
	{
		Playlist sharedPlaylist = playlist;
		AudioItem clickedItem = null;
		if ( ( sharedPlaylist != null ) &&
				sharedPlaylist.isValidIndex( position ) )
		{
			clickedItem = sharedPlaylist.getItem( position );
			if ( clickedItem != null )
			{
				menu.setHeaderTitle( clickedItem.title );
				menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
			}
			else
			{
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}
			if ( ringtoneEnabled && hasCellularRadio() )
			{
				menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
			}
			if ( notificationEnabled )
			{
				menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
			}
			if ( alarmEnabled )
			{
				menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
			}
			if ( shareEnabled )
			{
				menu.add( 4, position, 0, R.string.audio_context_menu_share );
			}
		}
	}

	/**
	 * Reads the position from the item id and the action from the group id. Each group handled
	 * here returns true even when a guard leaves it without effect; unknown groups and an id of -1
	 * go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		int position = item.getItemId();
		if ( position != -1 )
		{
			Playlist sharedPlaylist = playlist;
			switch ( item.getGroupId() )
			{
				// Groups 14 and 15 both play the track at the position.
				case 14:
				case 15:
					playTrack( position );
					String eventName = getEventName();
					String activityTitle = getActivityTitleForAnalytics();
					break;
				// Group 13 cancels a download, only when the playlist, the cache service and the
				// item all exist.
				case 13:
					if ( sharedPlaylist == null )
					{
						break;
					}
					if ( audioCacheService == null )
					{
						break;
					}
					AudioItem cItem = sharedPlaylist.getItem( position );
					if ( cItem == null )
					{
						break;
					}
					audioCacheService.cancelDownload( cItem.uri );
					break;
				// Group 12 downloads a cacheable, non-live item without playing it. Without a
				// bound cache service, a DOWNLOAD intent starts AudioCacheService with autoplay
				// set to false.
				case 12:
					if ( sharedPlaylist == null )
					{
						break;
					}
					AudioItem downloadItem = sharedPlaylist.getItem( position );
					if ( downloadItem == null )
					{
						break;
					}
					if ( !downloadItem.isCacheable() || downloadItem.type.isLiveStream() )
					{
						break;
					}
					if ( audioCacheService == null )
					{
						Intent cacheIntent = new Intent(
								"com.ixlerel.dev17179.app820909.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class );
						cacheIntent.putExtra( "com.ixlerel.dev17179.app820909.extra.FROM_URI", downloadItem.uri );
						cacheIntent.putExtra( "com.ixlerel.dev17179.app820909.extra.AUTOPLAY", false );
						startService( cacheIntent );
						break;
					}
					audioCacheService.download( downloadItem.uri );
					break;
				// Group 11 downloads a cacheable, non-live item and plays it afterwards. A PLAY
				// intent for AudioService is wrapped in a PendingIntent and handed to the cache
				// service to fire once the download allows playback.
				case 11:
					if ( sharedPlaylist == null )
					{
						break;
					}
					AudioItem cacheItem = sharedPlaylist.getItem( position );
					if ( cacheItem == null )
					{
						break;
					}
					if ( !cacheItem.isCacheable() || cacheItem.type.isLiveStream() )
					{
						break;
					}
					// Fresh request codes from RequestCodeGenerator keep these PendingIntents
					// distinct; intents that differ only in extras but share a request code would
					// resolve to one existing PendingIntent.
					int requestCode = RequestCodeGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = cacheItem.title;

					Intent playIntent = new Intent(
							"com.ixlerel.dev17179.app820909.audio.action.PLAY",
							null,
							this,
							AudioService.class );
					playIntent.putExtra( "com.ixlerel.dev17179.app820909.extra.TRACK_INDEX", position );
					playIntent.putExtra( "com.ixlerel.dev17179.app820909.extra.PLAYER_TYPE", 0 );
					if ( currentPlaylist != null )
					{
						playIntent.putExtra( "com.ixlerel.dev17179.app820909.extra.PLAYLIST_ID", currentPlaylist.id );
					}
					playIntent.putExtra(
							"com.ixlerel.dev17179.app820909.extra.PLAYLIST_MANAGER_PREFIX",
							Audioplayer_1594086816_bdd4502f9f_PlaylistManager.getKeyPrefix() );
					if ( title != null && !title.isEmpty() )
					{
						playIntent.putExtra( "com.ixlerel.dev17179.app820909.extra.TITLE", title );
					}
					// The play intent also carries a PendingIntent for the manager's load of the
					// saved playlist file, so the service can reload the list by id.
					Intent loadPlaylistIntent = Audioplayer_1594086816_bdd4502f9f_PlaylistManager.createLoadIntent
							( this, SAVED_PLAYLIST_FILENAME );
					playIntent.putExtra(
							"com.ixlerel.dev17179.app820909.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService( this, RequestCodeGenerator.next(), loadPlaylistIntent, 0 ) );

					PendingIntent playIntentSender = PendingIntent.getService(
							this, requestCode, playIntent, 0 );
					if ( playIntentSender == null )
					{
						Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
						break;
					}
					// Without a bound cache service the download and the autoplay intent go in a
					// DOWNLOAD intent; otherwise startDownload receives the same PendingIntent
					// directly.
					if ( audioCacheService == null )
					{
						Intent cacheIntent = new Intent(
								"com.ixlerel.dev17179.app820909.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class );
						cacheIntent.putExtra( "com.ixlerel.dev17179.app820909.extra.FROM_URI", cacheItem.uri );
						cacheIntent.putExtra( "com.ixlerel.dev17179.app820909.extra.AUTOPLAY", true );
						cacheIntent.putExtra( "com.ixlerel.dev17179.app820909.extra.AUTOPLAY_INTENT", playIntentSender );
						startService( cacheIntent );
					}
					else
					{
						audioCacheService.startDownload( cacheItem.uri, false, true, playIntentSender );
					}
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Group 19 deletes the cached file of the item, by direct call when the cache
				// service is bound and by a DELETE intent when it is not.
				case 19:
					if ( sharedPlaylist == null )
					{
						break;
					}
					AudioItem deleteItem = sharedPlaylist.getItem( position );
					if ( deleteItem == null )
					{
						break;
					}
					if ( audioCacheService == null )
					{
						Intent cacheIntent = new Intent(
								"com.ixlerel.dev17179.app820909.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class );
						cacheIntent.putExtra( "com.ixlerel.dev17179.app820909.extra.FROM_URI", deleteItem.uri );
						startService( cacheIntent );
						break;
					}
					audioCacheService.deleteCacheFile( deleteItem.uri );
					break;
				case 17:
					Intent stopIntent;
					if ( audioService == null )
					{
						break;
					}
					if ( sharedPlaylist == null )
					{
						break;
					}
					boolean isPlayingSharedPlaylist = sharedPlaylist.hasSameId( audioService.getPlaylist() )
							&& sharedPlaylist.isCurrentIndex( position );
					// The stop is sent only when the service is playing this activity's list and
					// the position is its current track. Otherwise the item is consumed without
					// effect.
					if ( isPlayingSharedPlaylist )
					{
						audioService.retryCount = 0;
						audioService.setStopAfterTrack( false );
						stopIntent = new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass() );
						startService( stopIntent );
						break;
					}
					break;
				// Group 16 mirrors group 17 but sends the pause action, again only when the
				// service is on this list and the position is its current track.
				case 16:
					Intent pauseIntent;
					if ( audioService == null )
					{
						break;
					}
					if ( sharedPlaylist == null )
					{
						break;
					}
					boolean isPlayingSharedPlaylist1 = sharedPlaylist.hasSameId( audioService.getPlaylist() )
							&& sharedPlaylist.isCurrentIndex( position );
					if ( isPlayingSharedPlaylist1 )
					{
						audioService.retryCount = 0;
						audioService.setStopAfterTrack( false );
						pauseIntent = new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass() );
						startService( pauseIntent );
						break;
					}
					break;
				// Group 18 rewinds a track. The service's current track is sought to 0 and its
				// stored progress reset; any other track only has its stored progress reset, which
				// needs a bound cache service.
				case 18:
					if ( audioService == null )
					{
						break;
					}
					if ( sharedPlaylist == null )
					{
						break;
					}
					boolean isPlayingSharedPlaylist2 = sharedPlaylist.hasSameId( audioService.getPlaylist() )
							&& sharedPlaylist.isCurrentIndex( position );
					boolean changed = false;
					if ( isPlayingSharedPlaylist2 )
					{
						audioService.retryCount = 0;
						audioService.setStopAfterTrack( false );
						audioService.seekTo( 0 );
						if ( audioCacheService != null )
						{
							audioCacheService.updateProgress( sharedPlaylist.getItemKey( position ), 0 );
						}
						changed = true;
					}
					else if ( audioCacheService != null )
					{
						audioCacheService.updateProgress( sharedPlaylist.getItemKey( position ), 0 );
						changed = true;
					}
					// The list is redrawn only when the track's cached position was reset to 0, so
					// row states pick up the change.
					if ( changed )
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
					break;
				// Groups 3, 2 and 1 set alarm, notification and ringtone sounds. WRITE_SETTINGS is
				// checked first; once it is allowed, setAsTypeWithPermission checks storage
				// permission and then sets the tone.
				case 3:
					if ( !alarmEnabled )
					{
						break;
					}
					if ( canWriteSettings() )
					{
						setAsTypeWithPermission( 3, position );
					}
					else
					{
						setSettingsPermission( 3, position );
					}
					break;
				case 2:
					if ( !notificationEnabled )
					{
						break;
					}
					if ( canWriteSettings() )
					{
						setAsTypeWithPermission( 2, position );
					}
					else
					{
						setSettingsPermission( 2, position );
					}
					break;
				case 1:
					if ( !ringtoneEnabled )
					{
						break;
					}
					if ( canWriteSettings() )
					{
						setAsTypeWithPermission( 1, position );
					}
					else
					{
						setSettingsPermission( 1, position );
					}
					break;
				// Group 4 shares one track using describeItem, falling back to the app name, with
				// toasts when the list or the item is missing.
				case 4:
					if ( !shareEnabled )
					{
						break;
					}
					String description = "";
					Intent shareIntent = null;
					if ( playlist != null )
					{
						AudioItem selectedItem = playlist.getItem( position );
						if ( selectedItem != null )
						{
							description = describeItem( selectedItem );
							if ( description.length() == 0 )
							{
								description = getString( R.string.listening_to,
										AppInfo.getName( this, appNameId ) );
							}
							shareIntent = new Intent( android.content.Intent.ACTION_SEND );
							shareIntent.setType( "text/plain" );
							shareIntent.putExtra( android.content.Intent.EXTRA_TEXT, description );
						}
						else
						{
							Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
						}
					}
					else
					{
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
					if ( shareIntent != null )
					{
						startActivity( shareIntent );
					}
					break;
				// Group 6 stores the item and shows the progress dialog; onPrepareDialog then
				// starts the metadata fetch for it.
				case 6:
					if ( playlist == null )
					{
						break;
					}
					AudioItem infoItem = playlist.getItem( position );
					if ( infoItem == null )
					{
						break;
					}
					gettingTrackInfoItem = infoItem;
					showDialog( 3 );
					break;
				default:
					return super.onContextItemSelected( item );
			}
			return true;
		}
		return super.onContextItemSelected( item );
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable( this, TOOLBAR_THEME );
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	/**
	 * Empty and null texts are ignored; the one Toast is created on first use and reused
	 * afterwards.
	 */
	private void showToast( String text )
	{
		if ( text != null && text.length() > 0 )
		{
			if ( toast == null )
			{
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if ( toast != null )
			{
				toast.setText( text );
				toast.show();
			}
		}
	}

	/**
	 * Works out the active and inactive colours and tints the controls. A textColor of -1 takes
	 * the active colour from the toolbar theme's text colour, when the theme attribute resolves;
	 * inactive starts equal to active and is derived from it through the same theme.
	 */
	private void applyThemeColors( int textColor )
	{
		if ( textColor == -1 )
		{
			int theme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
			if ( theme != 0 )
			{
				Context themeContext = ThemeUtils.wrapWithTheme( this, theme );
				activeColor = ThemeUtils.getTextColor( themeContext );
			}
		}
		else
		{
			activeColor = textColor;
		}
		// If the toolbar_theme attribute does not resolve, inactive stays equal to active and the
		// indicators cannot be told apart by tint.
		inactiveColor = activeColor;
		int theme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
		if ( theme != 0 )
		{
			Context themeContext = ThemeUtils.wrapWithTheme( this, theme );
			inactiveColor = ThemeUtils.getInactiveColor( themeContext, activeColor );
		}
		// Play, pause, prev, next and the three text views get the active colour; shuffle and
		// repeat start with the inactive tint until their update methods retint them.
		ImageView playImage = ( ImageView ) findViewById( R.id.play );
		if ( playImage != null )
		{
			playImage.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView pauseImage = ( ImageView ) findViewById( R.id.pause );
		if ( pauseImage != null )
		{
			pauseImage.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}
		TextView trackTextView = ( TextView ) findViewById( R.id.track_title );
		if ( trackTextView != null )
		{
			trackTextView.setTextColor( activeColor );
		}
		TextView timeCurrentView = ( TextView ) findViewById( R.id.time_current );
		if ( timeCurrentView != null )
		{
			timeCurrentView.setTextColor( activeColor );
		}
		ImageView prevImage = ( ImageView ) findViewById( R.id.prev );
		if ( prevImage != null )
		{
			prevImage.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView nextImage = ( ImageView ) findViewById( R.id.next );
		if ( nextImage != null )
		{
			nextImage.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView shuffleImage = ( ImageView ) findViewById( R.id.indicator_shuffle );
		if ( shuffleImage != null )
		{
			shuffleImage.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView repeatImage = ( ImageView ) findViewById( R.id.indicator_repeat );
		if ( repeatImage != null )
		{
			repeatImage.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
		}
		TextView timeTotalView = ( TextView ) findViewById( R.id.time_total );
		if ( timeTotalView != null )
		{
			timeTotalView.setTextColor( activeColor );
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid item, not a live
	 * stream, and for TYPE_RINGTONE a cellular radio. Each failure shows its own toast; on success
	 * SetRingtoneService receives the item, the playlist folder and the tone type.
	 */
	private void setRingtone( int itemId, int type )
	{
		if ( isExternalStorageMounted() )
		{
			if ( playlist != null )
			{
				AudioItem selectedItem = playlist.isValidIndex( itemId ) ? playlist.getItem( itemId ) : null;
				if ( selectedItem != null )
				{
					// Live streams cannot be set as tones; getTypeLabel names the type in the
					// message and throws for any value other than the three RingtoneManager types.
					if ( selectedItem.type.isLiveStream() )
					{
						String message = getString( R.string.unable_to_set_live_stream,
								getTypeLabel( type ) );
						Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
					}
					else
					{
						// A ringtone (TYPE_RINGTONE) needs a cellular radio. Notification and alarm
						// sounds are set without one.
						if ( hasCellularRadio() || type != RingtoneManager.TYPE_RINGTONE )
						{
							Intent intent = new Intent( this, SetRingtoneService.class );
							intent.putExtra( "com.ixlerel.dev17179.app820909.SetRingtoneService.AUDIO_ITEM", selectedItem );
							intent.putExtra( "com.ixlerel.dev17179.app820909.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
							intent.putExtra( "com.ixlerel.dev17179.app820909.SetRingtoneService.RINGTONE_TYPE", type );
							startService( intent );
						}
						else
						{
							Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
						}
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else
		{
			String message = getString( R.string.unable_to_set_no_external_storage,
					getTypeLabel( type ) );
			Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * Reports true when no TelephonyManager is available and false only for PHONE_TYPE_NONE.
	 */
	private boolean hasCellularRadio()
	{
		boolean hasCellular = true;
		TelephonyManager telephonyManager = ( TelephonyManager ) getSystemService( Context.TELEPHONY_SERVICE );
		if ( telephonyManager != null )
		{
			int phoneType = telephonyManager.getPhoneType();
			hasCellular = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasCellular;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
	}

	/**
	 * Maps a RingtoneManager type to its label string. It accepts only TYPE_RINGTONE,
	 * TYPE_NOTIFICATION and TYPE_ALARM, not the menu numbers 1 to 3, and throws
	 * IllegalArgumentException otherwise.
	 */
	private String getTypeLabel( int type )
	{
		int labelId;
		switch ( type )
		{
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + type );
		}
		return getString( labelId );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return EVENT_TYPE;
	}

	/**
	 * Looks the time_total view up on first use and caches it; does nothing while the view is
	 * absent.
	 */
	private void setTotalTimeText( String time )
	{
		if ( totalTimeView == null )
		{
			totalTimeView = ( TextView ) findViewById( R.id.time_total );
		}
		if ( totalTimeView != null )
		{
			totalTimeView.setText( time );
		}
	}

	private void setCurrentTimeText( String time )
	{
		if ( currentTimeView == null )
		{
			currentTimeView = ( TextView ) findViewById( R.id.time_current );
		}
		if ( currentTimeView != null )
		{
			currentTimeView.setText( time );
		}
	}

	/**
	 * The text is stored in statusText before the view lookup, so it is kept for saved state even
	 * when the title view is not there.
	 */
	private void setStatusText( String text )
	{
		statusText = text;
		if ( titleView == null )
		{
			titleView = ( TextView ) findViewById( R.id.track_title );
		}
		if ( titleView != null )
		{
			titleView.setText( text );
		}
	}

	/**
	 * Lowercases EVENT_TYPE and appends "_event", giving "audio_event".
	 */
	private static String getEventName()
	{
		return EVENT_TYPE.toLowerCase() + "_event";
	}

	@Override
	public void onItemClick( int position )
	{
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if ( position < 0 )
		{
			return;
		}
		playTrack( position );

		String eventName = getEventName();
		String activityTitle = getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist cursor, then starts playback through the service when both the adapter
	 * item and the service exist. Without a service only the cursor moves.
	 */
	private void playTrack( int position )
	{
		if ( playlist != null )
		{
			playlist.setCurrentIndex( position );
		}
		PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
		AudioItem item = adapter != null ? ( AudioItem ) adapter.getItem( position ) : null;
		if ( item != null && audioService != null )
		{
			// The service receives the activity's list first so the TRACK_INDEX in the play intent
			// refers to it; the retry count and stop-after-track flag are reset so playback starts
			// clean.
			audioService.setPlaylist( playlist );
			audioService.retryCount = 0;
			audioService.setStopAfterTrack( false );
			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( "com.ixlerel.dev17179.app820909.extra.TRACK_INDEX", position );
			startService( intent );
			// Dropping the cached title view makes the next setStatusText look it up again.
			titleView = null;
			// When not bound, the play intent itself is used to bind; otherwise the controls are
			// refreshed at once.
			if ( !serviceBound )
			{
				serviceBinding = true;
				bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
			}
			else
			{
				updateControls();
			}
		}
	}

	/**
	 * Attaches a PlaylistAdapter on first call and later only swaps its playlist, then restores
	 * the saved scroll position and handles a pending autoplay.
	 */
	private void refreshList()
	{
		if ( recyclerView == null )
		{
			return;
		}
		if ( recyclerView.getAdapter() == null )
		{
			recyclerView.setAdapter(
					new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audioplayer_1594086816_bdd4502f9f )
			);
		}
		else
		{
			PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
			if ( adapter != null )
			{
				adapter.setPlaylist( playlist );
			}
		}
		restoreListPosition();
		if ( playlist != null && audioService != null )
		{
			// autoPlayTrack starts playback here only when the service is stopped, or is paused on
			// a different list. It is reset either way.
			if ( autoPlayTrack >= 0 )
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playingTheSame = playlist.hasSameId( servicePlaylist );
				if (
						audioService.isStopped() ||
								( audioService.isPaused() && !playingTheSame )
						)
				{
					playTrack( autoPlayTrack );
				}
				autoPlayTrack = -1;
				pendingAutoSelect = false;
			}
			else
			{
				// Track 0 is played only when the service is stopped, or paused on a different
				// list, so an ongoing session is not interrupted.
				if ( pendingAutoSelect )
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean playingTheSame = playlist.hasSameId( servicePlaylist );
					if (
							audioService.isStopped() ||
									( audioService.isPaused() && !playingTheSame )
							)
					{
						playTrack( 0 );
					}
					pendingAutoSelect = false;
				}
			}
		}
	}

	/**
	 * Named preference file shared by anything that opens the same name, holding PLAYLIST_MODE and
	 * REPEAT_MODE; saveListState uses the activity's own getPreferences file instead.
	 */
	private SharedPreferences prefs()
	{
		return getSharedPreferences
				( "com.ixlerel.dev17179.app820909.AudioActivity", MODE_PRIVATE );
	}

	/**
	 * getSavedShuffleMode returns SEQUENTIAL when nothing is stored and null only when prefs()
	 * returns null, so the fallbacks to the playlist and the service apply only in that case.
	 */
	private Playlist.ShuffleMode resolveShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if ( shuffleMode == null )
		{
			if ( playlist != null )
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if ( audioService != null )
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode resolveRepeatMode()
	{
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if ( repeatMode == null )
		{
			if ( playlist != null )
			{
				repeatMode = playlist.repeatMode;
			}
			else if ( audioService != null )
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Defaults to OFF when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored name matches no RepeatMode constant.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs = prefs();
		return prefs != null ? Playlist.RepeatMode.valueOf( prefs.getString(
				"REPEAT_MODE",
				Playlist.RepeatMode.OFF.name() )
		) : null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences prefs = prefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf( prefs.getString(
				"PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name() )
		) : null;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, in the activity's private
	 * preferences, together with the playlist's player state name and current index. Nothing is
	 * saved before the layout manager exists.
	 */
	private void saveListState()
	{
		int listIndex;
		if ( layoutManager != null )
		{
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == RecyclerView.NO_POSITION )
			{
				listIndex = 0;
			}
		}
		else
		{
			return;
		}

		SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putInt( "listIndex", listIndex );
				if ( playlist != null )
				{
					editor.putString( "playerState", playlist.playerState.name() );
					editor.putInt( "currentTrack", playlist.getCurrentIndex() );
				}
				editor.commit();
			}
		}
	}

	/**
	 * Scrolls to the saved row, 0 when none was saved; called from refreshList each time the list
	 * is set.
	 */
	private void restoreListPosition()
	{
		final SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		if ( prefs != null )
		{
			int listIndex = prefs.getInt( "listIndex", 0 );
			if ( layoutManager != null )
			{
				layoutManager.scrollToPosition( listIndex );
			}
		}
	}

	/**
	 * For expandable lists only, reads the manager's status: EXPANDED triggers a new expansion,
	 * SAVED a reload with a one-day max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if ( playlistExpandable )
		{
			AdManager.reset();
			PlaylistStatus status = Audioplayer_1594086816_bdd4502f9f_PlaylistManager.readStatus( this );
			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED )
			{
				loadPlaylist( DateUtils.DAY_IN_MILLIS );
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle inState )
	{
		super.onRestoreInstanceState( inState );
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the instance is being retained for a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the dialog state, menu flags and status text read back in onCreate. The dialog's
	 * scroll offset is read from the live view only while the dialog is showing; otherwise the key
	 * is left out and restore falls back to 0.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		if ( gettingTrackInfoItem != null )
		{
			outState.putParcelable( "GettingTrackInfo", gettingTrackInfoItem );
		}
		outState.putString( "LastBad7Html", lastBadHtml );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		if ( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", statusText );
	}

	/**
	 * Reads the player type, binds to AudioService with a START intent unless bound or binding,
	 * registers the service, tone and playlist manager receivers, then updates the controls; until
	 * the service connects they show the stopped state.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType( this );
		if ( !serviceBound )
		{
			if ( !serviceBinding )
			{
				serviceBinding = true;
				Intent serviceIntent = new Intent(
						"com.ixlerel.dev17179.app820909.audio.action.START",
						null,
						this,
						AudioService.class );
				serviceIntent.putExtra( "com.ixlerel.dev17179.app820909.extra.PLAYER_TYPE", 0 );
				bindService( serviceIntent, playerConnection, Context.BIND_AUTO_CREATE );
			}
		}

		// The audio service broadcasts handled are state, now-playing text, position, track change
		// and error.
		if ( audioServiceReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.ixlerel.dev17179.app820909.broadcast.STATE_CHANGED" );
			filter.addAction( "com.ixlerel.dev17179.app820909.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.ixlerel.dev17179.app820909.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.ixlerel.dev17179.app820909.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.ixlerel.dev17179.app820909.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
			{
				localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
			}
		}

		if ( setRingtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.ixlerel.dev17179.app820909.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.ixlerel.dev17179.app820909.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null )
			{
				localBroadcastManager.registerReceiver( setRingtoneReceiver, filter );
			}
		}

		if ( playlistManagerReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.ixlerel.dev17179.app820909.Audioplayer_1594086816_bdd4502f9f.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.ixlerel.dev17179.app820909.Audioplayer_1594086816_bdd4502f9f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.ixlerel.dev17179.app820909.Audioplayer_1594086816_bdd4502f9f.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.ixlerel.dev17179.app820909.Audioplayer_1594086816_bdd4502f9f.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.ixlerel.dev17179.app820909.Audioplayer_1594086816_bdd4502f9f.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null )
			{
				localBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
			}
		}

		updateControls();
	}

	/**
	 * Saves an expandable list unless the manager is already saving, cancels the cache task,
	 * unbinds the service, unregisters the receivers and drops cached views, mirroring onStart so
	 * a later onStart rebinds and reregisters.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if ( playlistExpandable && !Audioplayer_1594086816_bdd4502f9f_PlaylistManager.isSaving( this ) )
		{
			savePlaylist();
		}
		if ( cacheUpdateTask != null )
		{
			cacheUpdateTask.cancel( true );
			cacheUpdateTask = null;
		}
		// Both flags are cleared, so onStart binds again, and a connection that was still pending
		// is released too.
		if ( serviceBound || serviceBinding )
		{
			unbindService( playerConnection );
			serviceBound = false;
			serviceBinding = false;
		}
		if ( audioServiceReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if ( setRingtoneReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}
		if ( playlistManagerReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * The playlist travels through the manager's static shared playlist; the intent carries only
	 * the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
				"com.ixlerel.dev17179.app820909.Audioplayer_1594086816_bdd4502f9f.PlaylistManager.action.SAVE",
				null,
				this,
				Audioplayer_1594086816_bdd4502f9f_PlaylistManager.class );
		intent.putExtra( "com.ixlerel.dev17179.app820909.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME );
		Audioplayer_1594086816_bdd4502f9f_PlaylistManager.setSharedPlaylist( playlist );
		startService( intent );
	}

	/**
	 * The scroll position is saved on every pause so refreshList can restore it later.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	/**
	 * On connect, refreshes the controls, restarts the blink if the service is paused on this
	 * list, reconciles playlists, runs any pending autoplay and updates both indicators.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName className, IBinder service )
		{
			// The binder holds a reference to the service; audioService is null-checked below
			// because get() may return null.
			audioService = ( AudioService ) ( ( ServiceBinder ) service ).serviceRef.get();
			serviceBound = true;
			updateControls();
			if ( audioService != null && isPlayingThisPlaylist() )
			{
				if ( audioService.getState() == AudioService.PlaybackState.Paused )
				{
					if ( blinkController != null )
					{
						blinkController.start();
					}
				}
			}
			// If necessary, transfer the playlist that this activity deems most current
			// to the audioService
			if ( playlist != null && audioService != null )
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();

				// An empty service takes the activity's list. A service list with the same id
				// replaces the activity's list, since it carries the live cursor and state, and
				// the adapter is rebound. A different list is left alone.
				if ( audioServicePlaylist == null || audioServicePlaylist.size() == 0 )
				{
					// Initialize the audio service playlist, no matter what
					audioService.setPlaylist( playlist );
					audioService.retryCount = 0;
					audioService.setStopAfterTrack( false );
				}
				else
				{
					if ( playlist.hasSameId( audioServicePlaylist ) )
					{
						playlist = audioServicePlaylist;
						audioService.retryCount = 0;
						audioService.setStopAfterTrack( false );
						PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.setPlaylist( playlist );
						}
					}
				}
				// autoPlayTrack plays here whatever the service is doing, unlike in refreshList,
				// then both autoplay markers are cleared.
				if ( autoPlayTrack >= 0 )
				{
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					pendingAutoSelect = false;
				}
				else
				{
					if ( pendingAutoSelect )
					{
						playTrack( 0 );
						pendingAutoSelect = false;
					}
				}
			}
			updateShuffleIndicator( resolveShuffleMode() );
			updateRepeatIndicator( resolveRepeatMode() );
		}

		// Only serviceBound is cleared; audioService stays set until onDestroy.
		@Override
		public void onServiceDisconnected( ComponentName arg0 )
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName className, IBinder service )
		{
			audioCacheService = ( AudioCacheService ) ( ( ServiceBinder ) service ).serviceRef.get();
			cacheServiceBound = true;
			// On every connect the old index file is merged into the cache and deleted, and this
			// player's own cache file becomes the current one.
			audioCacheService.mergeAndDelete( CACHE_INDEX_FILENAME );
			audioCacheService.setCurrentFile( CACHE_FILENAME );
		}

		// A lost cache connection also drops playbackRequest.
		@Override
		public void onServiceDisconnected( ComponentName arg0 )
		{
			cacheServiceBound = false;
			playbackRequest = null;
		}
	};

	/**
	 * Routes control clicks. Play, pause and stop go to the service as intents; prev and next go
	 * to the service only while it plays this list and otherwise move this list's cursor locally;
	 * the indicators toggle shuffle and cycle repeat.
	 */
	@Override
	public void onClick( View view )
	{
		if ( view != null )
		{
			switch ( view.getId() )
			{
				case R.id.stop:
					if ( audioService != null )
					{
						startService( new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass() ) );
					}
					break;
				// Play pushes the activity's list to the service and plays its current index, or 0
				// without a list.
				case R.id.play:
					if ( audioService != null )
					{
						audioService.setPlaylist( playlist );
						audioService.retryCount = 0;
						Intent playIntent = new Intent(
								audioService.getPlayAction(),
								null,
								this,
								audioService.getClass() );
						playIntent.putExtra(
								"com.ixlerel.dev17179.app820909.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0 );
						playIntent.putExtra(
								"com.ixlerel.dev17179.app820909.extra.PLAYER_TYPE",
								0 );
						startService( playIntent );

						String eventName = getEventName();
						String activityTitle = getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if ( audioService != null )
					{
						startService( new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass() ) );
					}
					break;
				case R.id.prev:
					if ( isPlayingThisPlaylist() )
					{
						startService( new Intent(
								audioService.getRewindAction(),
								null,
								this,
								audioService.getClass() ) );
					}
					else
					{
						// Locally, previous or next only moves the cursor and redraws rows;
						// nothing starts playing.
						if ( playlist != null )
						{
							playlist.previous();
							RecyclerView recyclerView = this.recyclerView;
							RecyclerView.Adapter adapter =
									recyclerView.getAdapter();
							if ( adapter != null )
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
						}
					}
					break;
				case R.id.next:
					if ( isPlayingThisPlaylist() )
					{
						startService( new Intent(
								audioService.getSkipAction(),
								null,
								this,
								audioService.getClass() )
						);
					}
					else
					{
						Playlist sharedPlaylist = playlist;
						if ( sharedPlaylist != null )
						{
							sharedPlaylist.next( Playlist.AdvanceReason.MANUAL );
							RecyclerView recyclerView = this.recyclerView;
							RecyclerView.Adapter adapter =
									recyclerView.getAdapter();
							if ( adapter != null )
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
						}
					}
					break;
				// Toggles by the resolved mode, so a stored preference decides the starting point,
				// and announces the new mode in a toast.
				case R.id.indicator_shuffle:
					if ( resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
					{
						setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
								getString( R.string.audio_shuffle_is_on ) );
					}
					else
					{
						setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
								getString( R.string.audio_shuffle_is_off ) );
					}
					break;
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step.
				case R.id.indicator_repeat:
					switch ( resolveRepeatMode() )
					{
						case ALL_TRACKS:
							setRepeatMode( Playlist.RepeatMode.OFF,
									getString( R.string.repeat_is_off ) );
							break;
						case ONE_TRACK:
							setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
									getString( R.string.repeating_all_songs ) );
							break;
						case OFF:
							setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
									getString( R.string.repeating_current_song ) );
							break;
					}
					break;
				default:
			}
		}
	}

	/**
	 * True when the service holds a list with the same id as the activity's list, whether or not
	 * it is playing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean result = false;
		if ( audioService != null && playlist != null )
		{
			result = playlist.hasSameId( audioService.getPlaylist() );
		}
		return result;
	}

	/**
	 * Pause shows only when playing and the service is on this list; otherwise play shows. One of
	 * the two buttons is visible at a time.
	 */
	private void setPlayPauseVisibility( boolean isPlaying )
	{
		boolean showPause = isPlaying && isPlayingThisPlaylist();
		if ( playButton == null )
		{
			playButton = ( ImageButton ) findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			if ( showPause )
			{
				playButton.setVisibility( View.GONE );
			}
			else
			{
				playButton.setVisibility( View.VISIBLE );
			}
		}
		if ( pauseButton == null )
		{
			pauseButton = ( ImageButton ) findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{
			if ( showPause )
			{
				pauseButton.setVisibility( View.VISIBLE );
			}
			else
			{
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * Each tick sets the current-time view visible or invisible from titleBlinkVisible and then
	 * flips the flag; nothing happens until the view has been looked up.
	 */
	private BlinkController blinkController = new BlinkController(
			new Runnable()
			{
				@Override
				public void run()
				{
					if ( currentTimeView != null )
					{
						currentTimeView.setVisibility(
								titleBlinkVisible
										? View.VISIBLE
										: View.INVISIBLE );
						titleBlinkVisible = !titleBlinkVisible;
					}
				}
			} );

	/**
	 * Stops the blink and forces the time view visible, but only once the time view has been
	 * looked up.
	 */
	private void stopBlink()
	{
		if ( blinkController != null )
		{
			if ( currentTimeView != null )
			{
				blinkController.stop();
				currentTimeView.setVisibility( View.VISIBLE );
			}
		}
	}

	/**
	 * Re-reads the seek bar and syncs it with the service. While the service is on this list, the
	 * bar, times and status reflect the active track and a once-per-second progress update starts
	 * if playing; otherwise everything resets to the stopped look and the rows are redrawn.
	 */
	private void updateControls()
	{
		seekBar = ( SeekBar ) findViewById( R.id.seekbar );
		if ( seekBar != null )
		{
			if ( audioService != null && isPlayingThisPlaylist() )
			{
				seekBar.setEnabled( true );
				if ( audioService.hasActiveTrack() )
				{
					seekBar.setMax( audioService.getDuration() );
					// The service's now-playing text replaces the status only when the title view
					// is uncached, no status was set, or the status reads no_track, so an error or
					// other message is not overwritten.
					if (
							titleView == null ||
									( statusText == null ||
											statusText.equals( getString( R.string.no_track ) ) )
							)
					{
						setStatusText( audioService.getNowPlayingText() );
					}
					int pms = audioService.getCurrentPosition();
					// A position or duration of -1 shows "0:00".
					if ( pms != -1 )
					{
						seekBar.setProgress( pms );
						setCurrentTimeText( TimeFormatter.format( pms ) );
					}
					else
					{
						seekBar.setProgress( 0 );
						setCurrentTimeText( "0:00" );
					}
					int dms = audioService.getDuration();
					String durationStr;
					if ( dms != -1 )
					{
						durationStr = TimeFormatter.format( dms );
					}
					else
					{
						durationStr = "0:00";
					}
					setTotalTimeText( durationStr );
					if ( audioService.isPlaying() )
					{
						seekBar.postDelayed(
								progressRunnable,
								1000 );
					}
				}
				else
				{
					seekBar.setProgress( 0 );
				}
				// Only user drags seek, and only while the service is on this list; the time label
				// follows the drag either way.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener()
						{
							@Override
							public void onProgressChanged( SeekBar seekBar,
														   int progress,
														   boolean fromUser )
							{
								if ( fromUser )
								{
									if ( audioService != null )
									{
										if ( isPlayingThisPlaylist() )
										{
											audioService.seekTo( progress );
										}
										setCurrentTimeText( TimeFormatter.format( progress ) );
									}
								}
							}

							@Override
							public void onStartTrackingTouch( SeekBar seekBar )
							{
							}

							@Override
							public void onStopTrackingTouch( SeekBar seekBar )
							{
							}
						} );
				setPlayPauseVisibility( audioService.isPlaying() );
			}
			else
			{
				seekBar.setEnabled( false );
				seekBar.setProgress( 0 );
				setPlayPauseVisibility( false );
				setCurrentTimeText( "0:00" );
				setTotalTimeText( "0:00" );
				setStatusText( getString( R.string.no_track ) );
				stopBlink();
				RecyclerView recyclerView = this.recyclerView;
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					recyclerView.getAdapter().notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Updates the bar and current time from the service, then posts itself again one second later
	 * while playing; the loop ends when playback stops or onStop clears seekBar.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if ( audioService != null )
			{
				if ( seekBar != null )
				{
					int pms = audioService.getCurrentPosition();
					if ( pms != -1 )
					{
						seekBar.setProgress( pms );
						setCurrentTimeText( TimeFormatter.format( pms ) );
					}
					else
					{
						seekBar.setProgress( pms );
						setCurrentTimeText( "0:00" );
					}
					if ( audioService.isPlaying() )
					{
						seekBar.postDelayed(
								progressRunnable,
								1000 );
					}
				}
			}
		}
	};

	public class SetRingtoneReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "com.ixlerel.dev17179.app820909.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
			}
			else if ( "com.ixlerel.dev17179.app820909.SetRingtoneService.ERROR".equals( action ) )
			{
			}
		}
	}

	/**
	 * Reacts to the service's broadcasts only while the service holds this list; all others are
	 * dropped at once.
	 */
	public class AudioServiceReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( !isPlayingThisPlaylist() )
			{
				return;
			}
			if ( "com.ixlerel.dev17179.app820909.broadcast.STATE_CHANGED".equals( action ) )
			{
				String stateName = intent.getStringExtra
						( "com.ixlerel.dev17179.app820909.extra.STATE" );
				intent.getIntExtra( "com.ixlerel.dev17179.app820909.extra.PLAYER_TYPE", 0 );
				// The state extra holds a PlaybackState name; valueOf throws if it is missing or
				// unknown.
				AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf( stateName );
				switch ( state )
				{
					case Paused:
						setPlayPauseVisibility( false );
						if ( blinkController != null )
						{
							blinkController.start();
						}
						break;
					// On stop, the bar and time reset and the blink stops; a status other than
					// no_track is blanked.
					case Stopped:
						if ( seekBar == null )
						{
							seekBar = ( SeekBar ) findViewById( R.id.seekbar );
						}
						if ( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						setCurrentTimeText( "0:00" );
						setPlayPauseVisibility( false );
						stopBlink();
						if ( statusText != null &&
								!statusText.equals( getString( R.string.no_track ) ) )
						{
							setStatusText( "" );
						}
						break;
					case Playing:
						updateControls();
						setPlayPauseVisibility( true );
						stopBlink();
						break;
					case Preparing:
						if ( audioService != null )
						{
							setStatusText( audioService.getNowPlayingText() );
						}
						setPlayPauseVisibility( true );
						stopBlink();
						if ( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						setCurrentTimeText( "0:00" );
						break;
				}
				// After any state change the rows are redrawn so each row can reflect the new
				// playback state.
				RecyclerView recyclerView = Audioplayer_1594086816_bdd4502f9f.this.recyclerView;
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if ( adapter != null )
				{
					recyclerView.getAdapter().notifyDataSetChanged();
				}
			}
			else if ( "com.ixlerel.dev17179.app820909.broadcast.POSITION_CHANGED".equals( action ) )
			{
				// SEEK_POSITION is in milliseconds and defaults to 0 when absent.
				if ( seekBar != null )
				{
					int ms = intent.getIntExtra( "com.ixlerel.dev17179.app820909.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( ms );
					setCurrentTimeText( TimeFormatter.format( ms ) );
				}
			}
			else if ( "com.ixlerel.dev17179.app820909.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				String npt =
						intent.getStringExtra( "com.ixlerel.dev17179.app820909.extra.NOW_PLAYING_TEXT" );
				// Empty text shows no_track. While the service is stopped and the status shows
				// something other than no_track, the new text is replaced by an empty string.
				if ( npt == null || npt.length() == 0 )
				{
					npt = getString( R.string.no_track );
				}
				else
				{
					if (
							audioService != null &&
									audioService.getState() == AudioService.PlaybackState.Stopped
							)
					{
						if (
								statusText != null &&
										!statusText.equals( getString( R.string.no_track ) )
								)
						{
							npt = "";
						}
					}
				}
				setStatusText( npt );
			}
			else if ( "com.ixlerel.dev17179.app820909.broadcast.TRACK_CHANGED".equals( action ) )
			{
			}
			else if ( "com.ixlerel.dev17179.app820909.broadcast.ERROR".equals( action ) )
			{
				// Error messages replace the status line; a null message is ignored.
				String text = intent.getStringExtra( "com.ixlerel.dev17179.app820909.extra.ERROR_MESSAGE" );
				if ( text != null )
				{
					setStatusText( text );
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	/**
	 * Handles the playlist manager's results: loaded or expanded lists become the activity's list,
	 * a failed load triggers an expansion, and an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "com.ixlerel.dev17179.app820909.Audioplayer_1594086816_bdd4502f9f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Computed before playlist is replaced, so it compares the service's list with the
				// previous list; a service without any list also counts as playing the same.
				boolean playingTheSame =
						( audioService != null ) &&
								( audioService.getPlaylist() == null ||
										audioService.getPlaylist().hasSameId( playlist ) );
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				// The saved repeat and shuffle modes, resolved just above, are written onto the
				// loaded list.
				Playlist loadedPlaylist =
						Audioplayer_1594086816_bdd4502f9f_PlaylistManager.getSharedPlaylist();
				if ( loadedPlaylist != null )
				{
					// always use the loadedPlaylist as a basis
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist( playlist );
					refreshList();
					updateShuffleIndicator( resolveShuffleMode() );
					updateRepeatIndicator( resolveRepeatMode() );
					// The loaded list is saved back after being applied, so the file matches what
					// is shown.
					savePlaylist();
					if ( playingTheSame )
					{
						audioService.setPlaylist( playlist );
						audioService.retryCount = 0;
					}
					updateControls();
					if ( audioService != null && isPlayingThisPlaylist() )
					{
						if ( audioService.getState() == AudioService.PlaybackState.Paused )
						{
							if ( blinkController != null )
							{
								blinkController.start();
							}
						}
					}
				}
			}
			else if ( "com.ixlerel.dev17179.app820909.Audioplayer_1594086816_bdd4502f9f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				// Same adoption as PLAYLIST_LOADED without saving, because the expand request
				// asked the manager to save.
				boolean playingTheSame =
						( audioService != null ) &&
								( audioService.getPlaylist() == null ||
										audioService.getPlaylist().hasSameId( playlist ) );
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist loadedPlaylist =
						Audioplayer_1594086816_bdd4502f9f_PlaylistManager.getSharedPlaylist();
				if ( loadedPlaylist != null )
				{
					//	always use the loadedPlaylist as a basis
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist( playlist );
					refreshList();
					updateShuffleIndicator( resolveShuffleMode() );
					updateRepeatIndicator( resolveRepeatMode() );
					if ( playingTheSame )
					{
						audioService.setPlaylist( playlist );
						audioService.retryCount = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ( "com.ixlerel.dev17179.app820909.Audioplayer_1594086816_bdd4502f9f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// When no saved playlist could be loaded, the list is rebuilt by expanding the
				// resources.
				expandPlaylist();
			}
			else if ( "com.ixlerel.dev17179.app820909.Audioplayer_1594086816_bdd4502f9f.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
			}
			else if ( "com.ixlerel.dev17179.app820909.Audioplayer_1594086816_bdd4502f9f.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				// STATUS holds a PlaylistStatus name; valueOf throws on an unknown name, and only
				// ERROR_EXPANDING changes anything here.
				String status = intent.getStringExtra( "com.ixlerel.dev17179.app820909.PlaylistManager.extra.STATUS" );
				if ( status != null )
				{
					switch ( PlaylistStatus.valueOf( status ) )
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
					}
				}
			}
		}
	}

	/**
	 * When called from PlaylistManagerReceiver, playlist is already the loaded list, so the isEqualTo
	 * check compares the service's list with the loaded one.
	 */
	private void applyLoadedPlaylist( Playlist loadedPlaylist )
	{
		// Does nothing without a service. If the service list differs from the activity's list and
		// has another id as well, the service keeps its own list; in every other case the service
		// gets the loaded list with its retry count reset.
		if ( audioService != null )
		{
			if ( loadedPlaylist != null )
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ( servicePlaylist != null )
				{
					Playlist.describe();
					if ( !servicePlaylist.isEqualTo( playlist ) )
					{
						if ( !servicePlaylist.hasSameId( loadedPlaylist ) )
						{
							// the service's list differs from both the activity's list and the newly loaded list
							return;
						}
						// update the loaded list with the current index
						int li = servicePlaylist.getCurrentIndex();
						// The service's own index is reused when it points at the service's
						// current item. Otherwise the current item is searched in the loaded list
						// by item, then by uri. Example: service index 4 holding the playing track
						// keeps index 4; if the track sits at loaded index 2, index 2 is used.
						if ( li == -1 || !AudioItem.areSameTrack( servicePlaylist.getItem( li ), audioService.getCurrentItem() ) )
						{
							// find the playing item in the loaded list
							AudioItem audioItem = audioService.getCurrentItem();
							if ( audioItem != null )
							{
								li = loadedPlaylist.indexOf( audioItem );
								if ( li == -1 )
								{
									li = loadedPlaylist.indexOfUri( audioItem.uri );
								}
							}
							else
							{
								li = -1;
							}
						}
						// The loaded list's cursor moves only to a valid index; when the search
						// finds nothing, li is -1 and the cursor stays.
						if ( loadedPlaylist.isValidIndex( li ) )
						{
							loadedPlaylist.setCurrentIndex( li );
						}
					}
					// The loaded list takes the service's playback state so rows show playing or
					// paused correctly.
					loadedPlaylist.playerState = audioService.getState();
				}
				audioService.setPlaylist( loadedPlaylist );
				audioService.retryCount = 0;
			}
		}
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise records the request for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if ( refreshItem != null )
		{
			android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the action view when the item exists and clears any deferred start request.
	 */
	private void stopRefreshAnimation()
	{
		if ( refreshItem != null )
		{
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );
		}
		startProgressWhenReady = false;
	}

	/**
	 * Background pass that reconciles the cache service's records with the playlist and the
	 * playback state, then redraws the list if anything changed. The activity field must be
	 * assigned before execute, since doInBackground reads the playlist and both services through
	 * it.
	 */
	final class CacheUpdateTask extends AsyncTask
	{
		Audioplayer_1594086816_bdd4502f9f activity;

		@Override
		protected void onCancelled()
		{

		}

		@Override
		protected Object doInBackground( Object[] params )
		{
			boolean updated = false;
			if ( activity.playlist != null && activity.audioCacheService != null )
			{
				// When caching is not allowed, every downloaded entry is treated as missing below.
				boolean cachingAllowed = CachePreferences.isCachingAllowed();
				boolean autoDownload = CachePreferences.isAutoDownload();
				if ( activity.audioService != null )
				{
					// Only when the service holds this list does its current item count; otherwise
					// an empty item is used and no row is marked as playing.
					boolean similarPlaylists =
							activity.playlist.hasSameId( activity.audioService.getPlaylist() );
					AudioItem currentItem = similarPlaylists ? activity.audioService.getCurrentItem() : AudioItem.empty();
					// The loop checks isCancelled on each item, so onStop's cancel ends it early.
					for ( int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++ )
					{
						AudioItem item = activity.playlist.getItem( i );
						if ( item == null )
						{
							continue;
						}
						String uri = item.uri;
						boolean sameItem = item.isSameTrack( currentItem );
						if ( activity.audioCacheService.hasEntry( uri ) )
						{
							boolean fileMissing;
							CacheItem cacheItem = activity.audioCacheService.getCacheItem( uri );
							// A downloaded entry whose file is missing loses its playable mark. An
							// entry whose status is DOWNLOADED without the downloaded flag is
							// reset to NONE when its file is missing and marked playable when
							// present.
							if ( cacheItem.downloaded )
							{
								// When CachePreferences.isCachingAllowed() is false every entry counts
								// as missing. Otherwise an entry counts as missing only when its
								// cached file is not on disk.
								fileMissing =
										!cachingAllowed ||
												( activity.audioCacheService == null ||
														cacheItem.path == null ||
														cacheItem.path.length() <= 0 ||
														!new File( activity.audioCacheService.getCachePath( cacheItem.path ) ).exists() );
								if ( fileMissing )
								{
									activity.audioCacheService.setPlayable( uri, false );
									updated = true;
								}
							}
							else if ( cacheItem.status == CacheItem.State.DOWNLOADED )
							{
								fileMissing =
										!cachingAllowed ||
												( activity.audioCacheService == null ||
														cacheItem.path == null ||
														cacheItem.path.length() <= 0 ||
														!new File( activity.audioCacheService.getCachePath( cacheItem.path ) ).exists() );
								if ( fileMissing )
								{
									activity.audioCacheService.updateStatus( uri, CacheItem.State.NONE );
								}
								else
								{
									activity.audioCacheService.setPlayable( uri, true );
								}
								updated = true;
							}
							// With auto-download on, queued items are downloaded if cacheable and
							// not live. Otherwise an entry left as PLAYING or STREAMING is set to
							// STOPPED unless it is the service's current item on this list.
							CacheItem.State itemState = cacheItem.status;
							if ( autoDownload && itemState == CacheItem.State.QUEUED )
							{
								// the item should not be auto-downloaded if it is not cacheable
								if ( item.isCacheable() && !item.type.isLiveStream() )
								{
									activity.audioCacheService.download( item.uri );
								}
							}
							else
							{
								if (
										( itemState == CacheItem.State.PLAYING ||
												itemState == CacheItem.State.STREAMING ) &&
												( !similarPlaylists || !sameItem )
										)
								{
									activity.audioCacheService.updateStatus( uri, CacheItem.State.STOPPED );
									updated = true;
								}
							}
						}
						// The service's current item gets STREAMING or PLAYING while playing, or
						// PAUSED while paused.
						if ( similarPlaylists && sameItem )
						{
							AudioCacheService cacheService = activity.audioCacheService;
							if ( activity.audioService.isPlaying() )
							{
								if ( activity.audioService.isStreaming() )
								{
									cacheService.updateStatus( uri, CacheItem.State.STREAMING );
								}
								else
								{
									cacheService.updateStatus( uri, CacheItem.State.PLAYING );
								}
								updated = true;
							}
							else if ( activity.audioService.isPaused() )
							{
								cacheService.updateStatus( uri, CacheItem.State.PAUSED );
								updated = true;
							}
						}
					}
				}
				else
				{
					// Without an audio service only the file checks run; there is no auto-download
					// and no playback status.
					for ( int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++ )
					{
						AudioItem item = activity.playlist.getItem( i );
						if ( item == null )
						{
							continue;
						}
						String uri = item.uri;
						if ( activity.audioCacheService.hasEntry( uri ) )
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem( uri );
							boolean fileMissing;
							if ( cacheItem.downloaded )
							{
								fileMissing =
										!cachingAllowed ||
												( activity.audioCacheService == null ||
														cacheItem.path == null ||
														cacheItem.path.length() <= 0 ||
														!new File( activity.audioCacheService.getCachePath( cacheItem.path ) ).exists() );
								if ( fileMissing )
								{
									activity.audioCacheService.setPlayable( uri, false );
									updated = true;
								}
							}
							else if ( cacheItem.status == CacheItem.State.DOWNLOADED )
							{
								fileMissing =
										!cachingAllowed ||
												( activity.audioCacheService == null ||
														cacheItem.path == null ||
														cacheItem.path.length() <= 0 ||
														!new File( activity.audioCacheService.getCachePath( cacheItem.path ) ).exists() );
								if ( fileMissing )
								{
									activity.audioCacheService.updateStatus( uri, CacheItem.State.NONE );
								}
								else
								{
									activity.audioCacheService.setPlayable( uri, true );
								}
								updated = true;
							}
						}
					}
				}
			}
			else
			{
				if ( activity.playlist != null )
				{
					AudioCacheService cacheService = activity.audioCacheService;
				}
			}
			return updated;
		}

		@Override
		protected void onPostExecute( Object resultObj )
		{
			// The result unboxes to the updated flag; a cancelled task skips the redraw.
			Boolean updated = ( Boolean ) resultObj;
			if ( !isCancelled() )
			{
				if ( updated )
				{
					if ( activity.recyclerView != null )
					{
						RecyclerView recyclerView = activity.recyclerView;
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
}
