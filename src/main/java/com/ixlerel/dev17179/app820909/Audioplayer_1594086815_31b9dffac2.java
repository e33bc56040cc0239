/*
 * Plays a track list through a bound audio service and lists it in a RecyclerView, with a control
 * bar for play, pause, previous, next, shuffle, repeat and seeking, and per-track context actions
 * for sounds, sharing, track info and caching. The playlist is built from resource arrays or, when
 * expandable, loaded or expanded by the playlist manager service, which returns it through a
 * static slot and a broadcast to PlaylistManagerReceiver. onStart binds the service and registers
 * three local receivers; onStop saves, unbinds and unregisters them. The playlist field,
 * audioService and the stored shuffle and repeat modes are the shared state.
 */
package com.ixlerel.dev17179.app820909;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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
 * Serves as the click listener for every control-bar button and as the adapter's item-click and
 * context-menu listener, so taps on buttons, rows and row menus all come back into this activity's
 * methods.
 */
public class Audioplayer_1594086815_31b9dffac2 extends AndromoActivity 
	implements View.OnClickListener, 
 PlaylistAdapter.ItemClickListener, 
 PlaylistAdapter.ItemContextMenuListener {

   private static boolean enabled;
   /**
    * One instance is shared by every activity of this class; isParentReachable asks it whether the
    * parent screen can be reached.
    */
   private static AndromoActivity.ParentReachability parentReachability;
   protected LinearLayoutManager layoutManager;
   protected RecyclerView recyclerView;
   /**
    * True when the options menu keeps its refresh action. It is set for expandable track lists and
    * saved across recreation, so a rotated screen still offers refresh.
    */
   private boolean needRefreshAction;
   /**
    * Decides how the playlist is obtained: from storage through the playlist manager when true, or
    * built from resource arrays when false. onStop saves and onRestart reloads only when it is
    * true.
    */
   private boolean playlistExpandable;
   /**
    * When true, the first track starts as soon as both a playlist and a bound service exist;
    * onServiceConnected and refreshPlaylistView clear it once they have acted on it.
    */
   private boolean playlistNeedsLoad;
   /**
    * Remembers a request to show refresh progress made before onCreateOptionsMenu created the
    * refresh item; that method replays the request once the item exists.
    */
   private boolean startProgressWhenReady;
   private MenuItem refreshMenuItem;
   /**
    * True while the track info dialog is open. The OK button and cancel clear it, and it is saved
    * so a recreated activity reopens the dialog with the same text.
    */
   boolean showingTrackInfo;
   /**
    * Vertical scroll offset of the description in the track info dialog, read in
    * onSaveInstanceState and applied again in onPrepareDialog.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   private View trackInfoView;
   /**
    * Track whose info is being fetched while the progress dialog is shown. It is saved as a
    * parcelable, so onCreate can tell that a fetch was under way before recreation.
    */
   AudioItem pendingTrackItem;
   /**
    * Running metadata fetch, kept so cancelling the progress dialog or destroying the activity can
    * cancel it; showTrackInfo clears it when a result arrives.
    */
   MetadataTask trackInfoTask;
   /**
    * Compared with a stream address by hasNewBadHtml and saved across recreation; volatile makes
    * writes from one thread visible to reads on another.
    */
   volatile String lastBadHtml;
   /**
    * -1 until onCreate fills in the default app name id, which the share text uses when no track
    * text is available.
    */
   int appNameId;
   private int toolbarColor;
   /**
    * Request code 1, 2 or 3 of a sound-setting action that is waiting on a permission dialog, the
    * settings screen or a permission result; -1 when nothing waits.
    */
   private int pendingPermissionRequest;
   /**
    * Playlist index of the track waiting to become a sound, paired with pendingPermissionRequest
    * and cleared together with it.
    */
   private int pendingSoundType;
   private PlayerType playerType;
   private Playlist playlist;
   private PlaybackRequest pendingRequest;
   /**
    * Single Toast reused by showToast so rapid messages replace each other instead of queueing.
    */
   private Toast toast;
   /**
    * Color for the play, pause, previous and next buttons and the time and title texts;
    * applyThemeColors sets it from the toolbar theme or swatch.
    */
   private int themeColor;
   /**
    * Color for the shuffle and repeat indicators when their mode is off, derived in
    * applyThemeColors from themeColor through the toolbar theme.
    */
   private int activeColor;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private TextView trackTitleView;
   private String statusText;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private SeekBar seekBar;
   /**
    * True from onServiceConnected until onServiceDisconnected or onStop; while true, playTrackAt
    * refreshes the UI directly instead of binding.
    */
   private boolean serviceBound;
   /**
    * Set when bindService is issued so onStart does not bind a second time while a bind is
    * pending; onStop clears it after unbinding.
    */
   private boolean serviceBinding;
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager broadcastManager;
   private boolean cacheBound;
   /**
    * Set by the cache connection; menu actions call it directly when present and otherwise start
    * the cache service with an intent.
    */
   private AudioCacheService audioCacheService;
   private UpdateCacheTask cacheUpdateTask;
   private boolean ringtoneMenuEnabled;
   private boolean notificationMenuEnabled;
   private boolean alarmMenuEnabled;
   private boolean shareMenuEnabled;
   private boolean showShareAction;
   private boolean isRetaining;
   private boolean blinkVisible;
   /**
    * Drives the blinking of the elapsed time while playback of this playlist is paused.
    */
   private BlinkController blinker;
   /**
    * The no-argument Handler uses the Looper of the thread that creates it, which for an activity
    * is the main thread, so posted runnables can touch views.
    */
   private final Handler handler;
   /**
    * Updates the seek bar and elapsed time once per second by posting itself again for as long as
    * the service reports it is playing.
    */
   private Runnable progressUpdater;
   private int displayRotation;
   /**
    * Track index from the launching intent's AutoPlayTrack extra, played once both the playlist
    * and the service are ready and then reset to -1.
    */
   private int autoPlayTrack;
   private ServiceConnection audioServiceConnection;
   private ServiceConnection cacheServiceConnection;

   static {
      enabled = true;
      parentReachability = new AndromoActivity.ParentReachability();
   }

   /**
    * -1 marks "not set" for appNameId, the pending permission request and sound type,
    * displayRotation and autoPlayTrack.
    */
   public Audioplayer_1594086815_31b9dffac2() {
      this.appNameId = -1;
      this.pendingPermissionRequest = -1;
      this.pendingSoundType = -1;
      this.playerType = PlayerType.STREAM;
      this.toast = null;
      this.themeColor = -536870913;
      this.activeColor = -536870913;
      this.serviceBound = false;
      this.serviceBinding = false;
      this.ringtoneMenuEnabled = true;
      this.notificationMenuEnabled = true;
      this.alarmMenuEnabled = true;
      this.shareMenuEnabled = true;
      this.showShareAction = true;
      this.blinkVisible = false;
      this.handler = new Handler();
      this.displayRotation = -1;
      this.autoPlayTrack = -1;
      this.audioServiceConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance comes from the binder's reference field; the steps below check
            // audioService for null before using it.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar, times, title and buttons first so they reflect whatever the
            // service was already doing before this activity bound.
            refreshPlaybackUi();
            if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
               startBlink();
            }

            // A service with no playlist, or an empty one, receives this activity's playlist. A
            // service already holding a playlist with the same id keeps its own object, which the
            // activity and adapter adopt, so both sides share one index and order. A service
            // playing a different playlist is left untouched.
            if(playlist != null && audioService != null) {
               Playlist servicePlaylist = audioService.getPlaylist();
               if(servicePlaylist == null || servicePlaylist.size() == 0) {
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
                  audioService.setStopAfterTrack(false);
               } else if(playlist.hasSameId(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.retryCount = 0;
                  audioService.setStopAfterTrack(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }

               // An explicit auto-play track takes precedence over starting from track 0. Both
               // paths clear their flags so the start happens only once per bind.
               if(autoPlayTrack >= 0) {
                  playTrackAt(autoPlayTrack);
                  autoPlayTrack = -1;
                  playlistNeedsLoad = false;
               } else if(playlistNeedsLoad) {
                  playTrackAt(0);
                  playlistNeedsLoad = false;
               }
            }

            // Indicators are drawn after the playlist exchange, because getShuffleMode and
            // getRepeatMode can fall back to the playlist or the service when no preferences
            // exist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy, so other
            // methods can still call it after the service is lost.
            serviceBound = false;
         }
      };
      this.cacheServiceConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // Hands the general cache file name to mergeAndDelete before switching the cache
            // service to this screen's own cache file.
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setCurrentFile("Audioplayer_1594086815_31b9dffac2_cache.dat");
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A pending cache request is dropped when the connection is lost, because no bound
            // service remains to carry it out.
            pendingRequest = null;
         }
      };
      // Toggles the elapsed time between VISIBLE and INVISIBLE on each tick. INVISIBLE
      // keeps the view's space, so the controls do not shift while blinking.
      this.blinker = new BlinkController(new Runnable() {
         @Override
         public final void run() {
            // The elapsed-time view is looked up lazily by setCurrentTime, so a blink tick before
            // that lookup does nothing.
            if(currentTimeView != null) {
               int visibility;
               if(blinkVisible) {
                  visibility = View.VISIBLE;
               } else {
                  visibility = View.INVISIBLE;
               }

               currentTimeView.setVisibility(visibility);
               blinkVisible = !blinkVisible;
            }
         }
      });
      this.progressUpdater = new Runnable() {
         @Override
         public final void run() {
            if(audioService != null) {
               if(seekBar != null) {
                  int position = audioService.getCurrentPosition();
                  // -1 means the service knows no position; ProgressBar clamps progress to its
                  // range, so the bar shows the start, and the label shows 0:00.
                  if(position != -1) {
                     seekBar.setProgress(position);
                     setCurrentTime(TimeFormatter.format(position));
                  } else {
                     seekBar.setProgress(position);
                     setCurrentTime("0:00");
                  }

                  // Rescheduling only while playing ends the loop on pause or stop;
                  // refreshPlaybackUi posts it again when playback resumes.
                  if(audioService.isPlaying()) {
                     seekBar.postDelayed(progressUpdater, 1000L);
                  }

               }
            }
         }
      };
   }

   /**
    * True when the address is non-null and differs from the last one stored. Example: with
    * lastBadHtml null, any non-null address gives true; with it equal to the address, false.
    */
   private boolean hasNewBadHtml(String uri) {
      return uri != null && !uri.equals(this.lastBadHtml);
   }

   /**
    * Only the fully mounted state counts, so read-only storage also makes sound setting fail with
    * the no-storage message.
    */
   private static boolean isExternalStorageMounted() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * getPreferences is private to this activity, unlike getPrefs. A missing listIndex scrolls to
    * row 0.
    */
   private void restoreScrollPosition() {
      SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
      if(preferences != null) {
         int listIndex = preferences.getInt("listIndex", 0);
         LinearLayoutManager manager = this.layoutManager;
         if(manager != null) {
            manager.scrollToPosition(listIndex);
         }
      }

   }

   /**
    * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible; that
    * is stored as 0. commit writes synchronously.
    */
   private void saveScrollPosition() {
      LinearLayoutManager manager = this.layoutManager;
      if(manager != null) {
         int firstVisible = manager.findFirstCompletelyVisibleItemPosition();
         if(firstVisible == RecyclerView.NO_POSITION) {
            firstVisible = 0;
         }

         SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
         if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
               editor.putInt("listIndex", firstVisible);
               if(this.playlist != null) {
                  // The player state name and current index are written in the same commit as the
                  // list position.
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   /**
    * Builds the event name "audio_event" from its two parts.
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_" + "event";
   }

   /**
    * Stored preferences win whenever they can be opened; since loadRepeatMode then defaults to
    * OFF, the playlist and service fall-backs are reached only when getPrefs returns null. With no
    * source at all the result is OFF, so the result is never null.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = this.loadRepeatMode();
      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.repeatMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   /**
    * Same order as getRepeatMode: stored value, then the playlist, then the service, then
    * SEQUENTIAL, so the result is never null.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = this.loadShuffleMode();
      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Compares playlist ids, not object identity, so a reloaded copy of the same list still counts.
    * With no service or no local playlist the answer is false.
    */
   private boolean isPlayingCurrentPlaylist() {
      Playlist current = this.playlist;
      boolean playing;
      if(this.audioService != null && current != null) {
         playing = current.hasSameId(this.audioService.getPlaylist());
      } else {
         playing = false;
      }

      return playing;
   }

   /**
    * Enum.valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
    * constant name; a missing key yields OFF.
    */
   private Playlist.RepeatMode loadRepeatMode() {
      SharedPreferences preferences = this.getPrefs();
      Playlist.RepeatMode mode;
      if(preferences != null) {
         mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      } else {
         mode = null;
      }

      return mode;
   }

   /**
    * As loadRepeatMode, but with SEQUENTIAL as the default and the PLAYLIST_MODE key that
    * setShuffleMode writes.
    */
   private Playlist.ShuffleMode loadShuffleMode() {
      SharedPreferences preferences = this.getPrefs();
      Playlist.ShuffleMode mode;
      if(preferences != null) {
         mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      } else {
         mode = null;
      }

      return mode;
   }

   /**
    * Remembers the request before showing the dialog, because the positive button leaves for the
    * system settings screen and onActivityResult needs both values to continue.
    */
   private void requestWriteSettingsThenSetSound(int requestCode, int itemIndex) {
      this.pendingPermissionRequest = requestCode;
      this.pendingSoundType = itemIndex;
      this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            // Every path except the positive button forgets the pending request.
            switch(which) {
            case DialogInterface.BUTTON_NEGATIVE:
               pendingPermissionRequest = -1;
               pendingSoundType = -1;
               break;
            case DialogInterface.BUTTON_POSITIVE:
               Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
               // The package URI makes the settings screen open this app's own write-settings
               // toggle; request code 50 is what onActivityResult matches.
               intent.setData(Uri.parse("package:com.ixlerel.dev17179.app820909"));
               startActivityForResult(intent, 50);
               break;
            default:
               pendingPermissionRequest = -1;
               pendingSoundType = -1;
            }

         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingSoundType = -1;
         }
      });
   }

   /**
    * Publishes an empty automatic playlist carrying the current shuffle and repeat modes through
    * the manager's static setter before starting the service, since the intent itself carries only
    * resource ids and a file name. The manager's PLAYLIST_EXPANDED or ERROR broadcast later ends
    * the refresh progress started here.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.ixlerel.dev17179.app820909.Audioplayer_1594086815_31b9dffac2.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audioplayer_1594086815_31b9dffac2_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.name = "Audioplayer_1594086815_31b9dffac2/playlist_0";
      expander.type = Playlist.PlaylistType.AUTOMATIC;
      expander.shuffleMode = this.getShuffleMode();
      expander.repeatMode = this.getRepeatMode();
      expander.ownerClassName = this.getClass().getName();
      Audioplayer_1594086815_31b9dffac2_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.ixlerel.dev17179.app820909.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1594086815_31b9dffac2_track_files);
      intent.putExtra("com.ixlerel.dev17179.app820909.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1594086815_31b9dffac2_track_titles);
      intent.putExtra("com.ixlerel.dev17179.app820909.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1594086815_31b9dffac2_track_descriptions);
      intent.putExtra("com.ixlerel.dev17179.app820909.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1594086815_31b9dffac2_track_types);
      intent.putExtra("com.ixlerel.dev17179.app820909.PlaylistManager.extra.FILENAME", "Audioplayer_1594086815_31b9dffac2_" + "playlist.json");
      // Asks the manager to write the expanded list to the same JSON file that
      // loadPlaylistFromStorage reads.
      intent.putExtra("com.ixlerel.dev17179.app820909.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.startRefreshProgress();
   }

   /**
    * Clears the task and pending item at once so a recreated activity does not start the fetch
    * again, then builds the dialog text on the handler's thread, since metadata callbacks may
    * arrive from elsewhere.
    */
   void showTrackInfo(final AudioItem item, final LoadedResult result) {
      this.trackInfoTask = null;
      this.pendingTrackItem = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               // removeDialog dismisses the progress dialog and discards it, so the next
               // showDialog(3) goes through onCreateDialog and onPrepareDialog again.
               removeDialog(3);
               String shoutcastText;
               // The empty result is compared by reference, so only the shared empty instance
               // skips the stream details.
               if(result != null && result != LoadedResult.empty()) {
                  String lineSeparator = System.getProperty("line.separator");
                  // A non-empty stream title goes after a blank line. Example: item title "A" and
                  // stream title "B" give "A", two line separators, then "B".
                  trackInfoTitle = result.getStreamTitle().length() > 0?item.title + lineSeparator + lineSeparator + result.getStreamTitle():item.title;
                  shoutcastText = getString(result.onlineStatus != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
               } else {
                  trackInfoTitle = item.title;
                  shoutcastText = "";
               }

               trackInfoShoutcast = shoutcastText;
               // Artist, album and year are blanked, so onPrepareDialog hides those sections; only
               // title, stream status and description can show.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               // showDialog(2) creates the dialog once through onCreateDialog; onPrepareDialog
               // fills it from the fields above on every showing.
               showDialog(2);
               hasNewBadHtml(item.uri);
            }
         });
      }

   }

   /**
    * Pause shows only while the service is playing this playlist. Exactly one of the two buttons
    * is visible, and the other is GONE.
    */
   private void updatePlayPauseVisibility(boolean playing) {
      boolean showPause = playing && this.isPlayingCurrentPlaylist();

      // The button is looked up once and cached; later calls reuse it.
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * mode must not be null; getRepeatMode never returns null. OFF keeps the plain icon in the
    * inactive color, ONE_TRACK swaps to the repeat-one icon, and both repeat modes end tinted with
    * the theme color.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(view != null) {
         int color;
         switch(mode) {
         case OFF:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = this.activeColor;
            break;
         case ONE_TRACK:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = this.themeColor;
            break;
         case ALL_TRACKS:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
            color = this.themeColor;
            break;
         default:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   private void setTotalTime(String text) {
      // Looked up lazily and cached so updates before the controls inflate are skipped rather than
      // failing.
      if(this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }

   }

   /**
    * One Toast is reused, so a new message replaces the text of the existing one. Null or empty
    * text is ignored.
    */
   private void showToast(String text) {
      if(text != null && text.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(text);
            this.toast.show();
         }
      }

   }

   /**
    * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, on which the receiver
    * expands the list from resources instead. A max age of one day allows a saved file up to that
    * old; 0 is passed while track info is showing or pending.
    */
   private void loadPlaylistFromStorage(long maxAgeMillis) {
      Intent intent = new Intent("com.ixlerel.dev17179.app820909.Audioplayer_1594086815_31b9dffac2.PlaylistManager.action.LOAD", null, this, Audioplayer_1594086815_31b9dffac2_PlaylistManager.class);
      intent.putExtra("com.ixlerel.dev17179.app820909.PlaylistManager.extra.FILENAME", "Audioplayer_1594086815_31b9dffac2_" + "playlist.json");
      intent.putExtra("com.ixlerel.dev17179.app820909.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   /**
    * color -1 means take the text color of the toolbar theme; if no toolbar theme attribute
    * exists, themeColor keeps its previous value. activeColor starts as themeColor and becomes the
    * theme's inactive variant when a toolbar theme is present. Each control found is then tinted,
    * and missing views are skipped.
    */
   private void applyThemeColors(int color) {
      if(color == -1) {
         int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if(themeResId != 0) {
            color = ThemeUtils.getTextColor(ThemeUtils.wrapWithTheme(this, themeResId));
            this.themeColor = color;
         }
      } else {
         this.themeColor = color;
      }

      this.activeColor = this.themeColor;
      int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if(themeResId != 0) {
         this.activeColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapWithTheme(this, themeResId), this.themeColor);
      }

      ImageView playView = (ImageView)this.findViewById(R.id.play);
      if(playView != null) {
         playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
      if(pauseView != null) {
         pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleView = (TextView)this.findViewById(R.id.track_title);
      if(titleView != null) {
         titleView.setTextColor(this.themeColor);
      }

      TextView currentView = (TextView)this.findViewById(R.id.time_current);
      if(currentView != null) {
         currentView.setTextColor(this.themeColor);
      }

      ImageView prevView = (ImageView)this.findViewById(R.id.prev);
      if(prevView != null) {
         prevView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextView = (ImageView)this.findViewById(R.id.next);
      if(nextView != null) {
         nextView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(shuffleView != null) {
         shuffleView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(repeatView != null) {
         repeatView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalView = (TextView)this.findViewById(R.id.time_total);
      if(totalView != null) {
         totalView.setTextColor(this.themeColor);
      }

   }

   /**
    * Accepts the ringtone, notification and alarm types of RingtoneManager. Any other value throws
    * IllegalArgumentException.
    */
   private String getSoundTypeName(int type) {
      int nameResId;
      switch(type) {
      case RingtoneManager.TYPE_RINGTONE:
         nameResId = R.string.ringtone;
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         nameResId = R.string.notification_sound;
         break;
      case RingtoneManager.TYPE_ALARM:
         nameResId = R.string.alarm_sound;
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + type);
      }

      return this.getString(nameResId);
   }

   /**
    * A fixed preference file name, so every activity opening it reads the same shuffle and repeat
    * choices, unlike the per-activity getPreferences.
    */
   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.ixlerel.dev17179.app820909.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Before API 23 no special permission existed for system settings, so the answer is true there.
    */
   private boolean canWriteSettings() {
      boolean canWrite;
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         canWrite = Settings.System.canWrite(this);
      } else {
         canWrite = true;
      }

      return canWrite;
   }

   /**
    * Expanding the refresh item's action view shows the progress; before the menu exists the
    * request is remembered in startProgressWhenReady.
    */
   private void startRefreshProgress() {
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
         this.startProgressWhenReady = false;
      } else {
         this.startProgressWhenReady = true;
      }
   }

   /**
    * SEQUENTIAL restores the plain icon in the inactive color; SHUFFLE keeps the current drawable
    * and only tints it with the theme color.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode) {
      ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(button != null) {
         int color;
         switch(mode) {
         case SEQUENTIAL:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = this.activeColor;
            break;
         case SHUFFLE:
            color = this.themeColor;
            break;
         default:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * The local playlist is reshuffled on SHUFFLE. The service's playlist is reshuffled only if its
    * order differs from the local one; when both are the same object, adopted in
    * onServiceConnected, hasSameOrder holds and the list is not shuffled twice. With no local
    * playlist the service's list is shuffled directly.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if(mode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if(mode == Playlist.ShuffleMode.SHUFFLE) {
            if(this.playlist != null) {
               if(!servicePlaylist.hasSameOrder(this.playlist)) {
                  servicePlaylist.shuffle();
               }
            } else {
               servicePlaylist.shuffle();
            }
         }
      }

      this.updateShuffleIcon(mode);
      SharedPreferences preferences = this.getPrefs();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            // commit writes synchronously, so the choice is stored before any later getShuffleMode
            // read.
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      // Menu callers pass null and get no toast; the indicator button passes a message.
      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * The service gets the mode through its setter and the local playlist through its field, so
    * both stay in step whichever list is playing.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIcon(mode);
      SharedPreferences preferences = this.getPrefs();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * Also clears the remembered request, so a menu created later does not start progress that is
    * already over.
    */
   private void stopRefreshProgress() {
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.startProgressWhenReady = false;
   }

   /**
    * The same click listener serves both buttons, and its switch on which tells them apart; back
    * or touch outside goes to the cancel listener.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * The seek bar is looked up on every call because onStop nulls it. Controls are live only when
    * the service is playing this playlist by id; otherwise everything resets to the no-track state
    * and the list redraws.
    */
   private void refreshPlaybackUi() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.hasActiveTrack()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The service text replaces the title only when no title view is cached yet or the
               // status is empty or the no-track text, so an error message or stream text shown by
               // a broadcast is not overwritten.
               if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int position = this.audioService.getCurrentPosition();
               String positionText;
               if(position != -1) {
                  this.seekBar.setProgress(position);
                  positionText = TimeFormatter.format(position);
               } else {
                  this.seekBar.setProgress(0);
                  positionText = "0:00";
               }

               this.setCurrentTime(positionText);
               int duration = this.audioService.getDuration();
               String durationText;
               if(duration != -1) {
                  durationText = TimeFormatter.format(duration);
               } else {
                  durationText = "0:00";
               }

               this.setTotalTime(durationText);
               // Starts the once-per-second progress loop only while playing; a paused track keeps
               // a fixed position.
               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // A new listener replaces the old one on each refresh. fromUser filters out
            // setProgress calls from this code, so only drags seek; the label follows the drag
            // even when this playlist is not the one playing.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  if(fromUser && audioService != null) {
                     if(isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                     }

                     setCurrentTime(TimeFormatter.format(progress));
                  }

               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar) {
               }
            });
            this.updatePlayPauseVisibility(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseVisibility(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.resetTimeBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

   }

   /**
    * The playlist goes through the manager's static slot before the SAVE intent starts, since the
    * intent carries only the file name.
    */
   private void savePlaylistState() {
      Intent intent = new Intent("com.ixlerel.dev17179.app820909.Audioplayer_1594086815_31b9dffac2.PlaylistManager.action.SAVE", null, this, Audioplayer_1594086815_31b9dffac2_PlaylistManager.class);
      intent.putExtra("com.ixlerel.dev17179.app820909.PlaylistManager.extra.FILENAME", "Audioplayer_1594086815_31b9dffac2_" + "playlist.json");
      Audioplayer_1594086815_31b9dffac2_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   private void setTrackTitle(String text) {
      // statusText is kept even when the view is missing, so it is saved in onSaveInstanceState
      // and compared against the no-track text elsewhere.
      this.statusText = text;
      if(this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(text);
      }

   }

   /**
    * Stopping the blinker can leave the time INVISIBLE mid-blink, so visibility is forced back
    * afterwards.
    */
   private void resetTimeBlink() {
      if(this.blinker != null && this.currentTimeView != null) {
         this.blinker.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }

   }

   private void startBlink() {
      if(this.blinker != null) {
         this.blinker.start();
      }

   }

   private void setCurrentTime(String text) {
      if(this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }

   }

   /**
    * Sets the local current index first, then takes the item from the adapter at the same index.
    * Without an item or a service nothing else happens. Otherwise the service receives the whole
    * playlist and a PLAY intent with the index, and retries and stop-after-track are reset.
    */
   private void playTrackAt(int index) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem item;
      if(adapter != null) {
         item = (AudioItem)adapter.getItem(index);
      } else {
         item = null;
      }

      if(item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.retryCount = 0;
         this.audioService.setStopAfterTrack(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.ixlerel.dev17179.app820909.extra.TRACK_INDEX", index);
         this.startService(intent);
         // Dropping the cached title view makes refreshPlaybackUi write the new track's text,
         // because its title check passes when this view is null.
         this.trackTitleView = null;
         // When not yet bound, binding leads to onServiceConnected, which refreshes the UI.
         // serviceBinding stops onStart from binding a second time.
         if(!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
         } else {
            this.refreshPlaybackUi();
         }
      }

   }

   /**
    * Storage permission is needed before a sound can be set. With it granted, the action runs at
    * once and the pending values are cleared; otherwise a request goes out, after a rationale
    * dialog when the system asks for one, and onRequestPermissionsResult finishes it.
    */
   private void setSoundWithPermission(int requestCode, int itemIndex) {
      this.pendingPermissionRequest = requestCode;
      this.pendingSoundType = itemIndex;
      if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                     pendingPermissionRequest = -1;
                     pendingSoundType = -1;
                     break;
                  case DialogInterface.BUTTON_POSITIVE:
                     // pendingPermissionRequest is used as the request code, so the result arrives
                     // as 1, 2 or 3 and maps to the same sound type.
                     ActivityCompat.requestPermissions(Audioplayer_1594086815_31b9dffac2.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                     break;
                  default:
                     pendingPermissionRequest = -1;
                     pendingSoundType = -1;
                  }

               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  pendingPermissionRequest = -1;
                  pendingSoundType = -1;
               }
            });
            return;
         }

         ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         return;
      }

      // Request codes 1, 2 and 3 map to the ringtone, notification and alarm sound types.
      switch(requestCode) {
      case 1:
         this.setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
         break;
      case 2:
         this.setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
         break;
      case 3:
         this.setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
         break;
      default:
         break;
      }

      this.pendingPermissionRequest = -1;
      this.pendingSoundType = -1;
   }

   /**
    * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and telephony
    * when the type is ringtone; each failure shows its own long toast. When all pass,
    * SetRingtoneService receives the item, the playlist folder and the type. An index of -1 fails
    * the index check and gives the could-not-get-item message.
    */
   private void setRingtoneOrSound(int itemIndex, int ringtoneType) {
      if(isExternalStorageMounted()) {
         if(this.playlist != null) {
            AudioItem item;
            if(this.playlist.isValidIndex(itemIndex)) {
               item = this.playlist.getItem(itemIndex);
            } else {
               item = null;
            }

            if(item != null) {
               if(item.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                  return;
               }

               if(!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.ixlerel.dev17179.app820909.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.ixlerel.dev17179.app820909.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               intent.putExtra("com.ixlerel.dev17179.app820909.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               this.startService(intent);
               return;
            }

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
   }

   /**
    * Only a device reporting PHONE_TYPE_NONE, no phone radio, counts as lacking telephony.
    * A missing TelephonyManager is treated as having it.
    */
   private boolean hasTelephony() {
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Creates the adapter once and on later calls only swaps its playlist, then restores the saved
    * scroll position.
    */
   private void refreshPlaylistView() {
      if(this.recyclerView == null) {
         return;
      }

      if(this.recyclerView.getAdapter() == null) {
         this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audioplayer_1594086815_31b9dffac2));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
         if(adapter != null) {
            adapter.setPlaylist(this.playlist);
         }
      }

      this.restoreScrollPosition();
      // Auto-play or a first-track start happens only when the service is stopped, or paused on a
      // different playlist; && binds tighter than ||. Example: paused on this same playlist,
      // nothing starts, yet autoPlayTrack is still reset to -1.
      if(this.playlist != null && this.audioService != null) {
         if(this.autoPlayTrack >= 0) {
            boolean samePlaylist = this.playlist.hasSameId(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrackAt(this.autoPlayTrack);
            }

            this.autoPlayTrack = -1;
         } else {
            if(!this.playlistNeedsLoad) {
               return;
            }

            boolean samePlaylist = this.playlist.hasSameId(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrackAt(0);
            }
         }

         this.playlistNeedsLoad = false;
      }
   }

   /**
    * The cache service resolves the cached path; no cache service, or a null or empty path, counts
    * as no file.
    */
   private boolean cachedFileExists(String path) {
      return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getCachePath(path)).exists();
   }

   // Keeps the current position of the service's playlist when a reloaded copy of it replaces the local one.
   private void syncWithServicePlaylist(Playlist newPlaylist) {
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.describe();
            // When the service's list equals the local one, nothing is recomputed. A service list
            // with a different id stops here, leaving the service's playlist in place.
            if(!servicePlaylist.isEqualTo(this.playlist)) {
               if(!servicePlaylist.hasSameId(newPlaylist)) {
                  return;
               }

               // The service's current index is trusted only if it points at the track the service
               // is actually playing; otherwise the current item is looked up in the new list,
               // first as an item and then by URI. Example: a reload moves the playing track from
               // index 3 to 5, and indexOf returns 5.
               int index = servicePlaylist.getCurrentIndex();
               if(index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem current = this.audioService.getCurrentItem();
                  if(current != null) {
                     index = newPlaylist.indexOf(current);
                     if(index == -1) {
                        index = newPlaylist.indexOfUri(current.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               // An index of -1 or one past the new list's end leaves the new list's own index
               // unchanged.
               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The player state is copied so the new list reports the same playing, paused or
            // stopped state as the list it replaces.
            newPlaylist.playerState = this.audioService.getState();
         }

         // When the service holds no playlist at all, the new list is handed over without any
         // index sync.
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.retryCount = 0;
      }
   }

   @Override
   public final void onItemClick(int position) {
      // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
      if(position < 0) {
         return;
      }

      this.playTrackAt(position);
      getEventName();
      this.getActivityTitleForAnalytics();
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audioplayer_1594086815_31b9dffac2_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return parentReachability.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Request code 50 comes back from the write-settings screen. If writing is now allowed and both
    * pending values are set, the storage permission step continues; if not, the pending request is
    * forgotten. The case has no break, so the superclass also sees the result.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch(requestCode) {
      case 50:
         if(this.canWriteSettings()) {
            if(this.pendingPermissionRequest != -1 && this.pendingSoundType != -1) {
               this.setSoundWithPermission(this.pendingPermissionRequest, this.pendingSoundType);
            }
         } else {
            this.pendingPermissionRequest = -1;
            this.pendingSoundType = -1;
         }
      default:
         super.onActivityResult(requestCode, resultCode, data);
      }
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onClick(View view) {
      if(view != null) {
         int id = view.getId();
         if(id == R.id.play) {
            // Play does nothing until the service is bound. It sends the whole playlist and its
            // current index, or index 0 without a playlist, with player type 0.
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.retryCount = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               int trackIndex;
               if(this.playlist != null) {
                  trackIndex = this.playlist.getCurrentIndex();
               } else {
                  trackIndex = 0;
               }

               intent.putExtra("com.ixlerel.dev17179.app820909.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.ixlerel.dev17179.app820909.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               getEventName();
               this.getActivityTitleForAnalytics();
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.prev) {
            // isPlayingCurrentPlaylist is true only with a non-null service, so the service can be
            // used directly here. When another list is playing, only the local index moves and the
            // list redraws; nothing plays.
            if(this.isPlayingCurrentPlaylist()) {
               this.startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.next) {
            if(this.isPlayingCurrentPlaylist()) {
               this.startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes; the toast text tells the user which one is
            // now on.
            if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if(id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = this.getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Example: ONE_TRACK becomes
            // ALL_TRACKS with the repeating-all toast.
            switch(mode) {
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            default:
               break;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
            }
         }

      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      // populateItemMenu uses the track position as the item id and the group id to pick the
      // action, so itemId is a playlist index throughout this method.
      int itemId = menuItem.getItemId();
      if(itemId != -1) {
         int groupId = menuItem.getGroupId();
         // Group 6 is track info: the item is remembered and the progress dialog opened, whose
         // onPrepareDialog starts the fetch. Groups 1 to 3 set a sound and need write-settings
         // access first, then storage permission.
         if(groupId != 6) {
            switch(groupId) {
            case 1:
               if(this.ringtoneMenuEnabled) {
                  if(this.canWriteSettings()) {
                     this.setSoundWithPermission(1, itemId);
                  } else {
                     this.requestWriteSettingsThenSetSound(1, itemId);
                  }
               }
               break;
            case 2:
               if(this.notificationMenuEnabled) {
                  if(this.canWriteSettings()) {
                     this.setSoundWithPermission(2, itemId);
                  } else {
                     this.requestWriteSettingsThenSetSound(2, itemId);
                  }
               }
               break;
            case 3:
               if(this.alarmMenuEnabled) {
                  if(this.canWriteSettings()) {
                     this.setSoundWithPermission(3, itemId);
                  } else {
                     this.requestWriteSettingsThenSetSound(3, itemId);
                  }
               }
               break;
            case 4:
               if(this.shareMenuEnabled) {
                  Intent shareIntent = null;
                  if(this.playlist != null) {
                     AudioItem selected = this.playlist.getItem(itemId);
                     if(selected != null) {
                        String text = this.formatNowPlaying(selected);
                        // Falls back to the generic listening text with the app name when the item
                        // yields no text.
                        String shareText = text.length() == 0?this.getString(R.string.listening_to, AppInfo.getName(this, this.appNameId)):text;
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if(shareIntent != null) {
                     this.startActivity(shareIntent);
                  }
               }
               break;
            default:
               switch(groupId) {
               case 11:
                  if(this.playlist != null) {
                     AudioItem selected = this.playlist.getItem(itemId);
                     if(selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        // Two request codes come from the generator so the autoplay and load
                        // PendingIntents stay distinct; PendingIntents with equal intents and
                        // request codes would otherwise be reused.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.ixlerel.dev17179.app820909.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev17179.app820909.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlerel.dev17179.app820909.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null) {
                           playIntent.putExtra("com.ixlerel.dev17179.app820909.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.ixlerel.dev17179.app820909.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1594086815_31b9dffac2_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                           playIntent.putExtra("com.ixlerel.dev17179.app820909.extra.TITLE", title);
                        }

                        // The play intent carries the playlist id and a pending load intent, so
                        // when the download ends the service can load this playlist from its JSON
                        // file and play the index.
                        Intent loadIntent = Audioplayer_1594086815_31b9dffac2_PlaylistManager.createLoadIntent(this, "Audioplayer_1594086815_31b9dffac2_" + "playlist.json");
                        playIntent.putExtra("com.ixlerel.dev17179.app820909.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(autoplayIntent != null) {
                           // A bound cache service is called directly; otherwise the cache service
                           // is started with a DOWNLOAD intent carrying the same address, autoplay
                           // flag and pending intent.
                           if(this.audioCacheService != null) {
                              this.audioCacheService.startDownload(selected.uri, false, true, autoplayIntent);
                           } else {
                              Intent downloadIntent = new Intent("com.ixlerel.dev17179.app820909.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                              downloadIntent.putExtra("com.ixlerel.dev17179.app820909.extra.FROM_URI", selected.uri);
                              downloadIntent.putExtra("com.ixlerel.dev17179.app820909.extra.AUTOPLAY", true);
                              downloadIntent.putExtra("com.ixlerel.dev17179.app820909.extra.AUTOPLAY_INTENT", autoplayIntent);
                              this.startService(downloadIntent);
                           }

                           getEventName();
                           this.getActivityTitleForAnalytics();
                        } else {
                           Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                     }
                  }
                  break;
               case 12:
                  if(this.playlist != null) {
                     AudioItem selected = this.playlist.getItem(itemId);
                     // Plain download without autoplay, for cacheable tracks that are not live
                     // streams; the same direct-or-intent split applies as for download-and-play.
                     if(selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        if(this.audioCacheService != null) {
                           this.audioCacheService.download(selected.uri);
                        } else {
                           Intent downloadIntent = new Intent("com.ixlerel.dev17179.app820909.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.ixlerel.dev17179.app820909.extra.FROM_URI", selected.uri);
                           downloadIntent.putExtra("com.ixlerel.dev17179.app820909.extra.AUTOPLAY", false);
                           this.startService(downloadIntent);
                        }
                     }
                  }
                  break;
               case 13:
                  // Cancelling needs a bound cache service; without one the action does nothing.
                  if(this.playlist != null && this.audioCacheService != null) {
                     AudioItem selected = this.playlist.getItem(itemId);
                     if(selected != null) {
                        this.audioCacheService.cancelDownload(selected.uri);
                     }
                  }
                  break;
               case 14:
               case 15:
                  this.playTrackAt(itemId);
                  getEventName();
                  this.getActivityTitleForAnalytics();
                  break;
               case 16:
                  // Pause and stop act only on the track that is current in the service's copy of
                  // this playlist; for any other row nothing is sent.
                  if(this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                     this.audioService.retryCount = 0;
                     this.audioService.setStopAfterTrack(false);
                     this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                  }
                  break;
               case 17:
                  if(this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                     this.audioService.retryCount = 0;
                     this.audioService.setStopAfterTrack(false);
                     this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                  }
                  break;
               case 18:
                  if(this.audioService != null && this.playlist != null) {
                     boolean changed = false;
                     // On the track now playing, both the playback position and the saved cache
                     // progress go back to 0; on another track only the saved progress is reset,
                     // which needs a bound cache service. The list redraws only when something
                     // changed.
                     if(this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setStopAfterTrack(false);
                        this.audioService.seekTo(0);
                        if(this.audioCacheService != null) {
                           this.audioCacheService.updateProgress(this.playlist.getItemKey(itemId), 0);
                        }

                        changed = true;
                     } else if(this.audioCacheService != null) {
                        this.audioCacheService.updateProgress(this.playlist.getItemKey(itemId), 0);
                        changed = true;
                     }

                     if(changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                           adapter.notifyDataSetChanged();
                        }
                     }
                  }
                  break;
               case 19:
                  if(this.playlist != null) {
                     AudioItem selected = this.playlist.getItem(itemId);
                     if(selected != null) {
                        if(this.audioCacheService != null) {
                           this.audioCacheService.deleteCacheFile(selected.uri);
                        } else {
                           Intent deleteIntent = new Intent("com.ixlerel.dev17179.app820909.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                           deleteIntent.putExtra("com.ixlerel.dev17179.app820909.extra.FROM_URI", selected.uri);
                           this.startService(deleteIntent);
                        }
                     }
                  }
                  break;
               default:
                  // Unknown group ids go to the superclass; every group handled above returns
                  // true.
                  return super.onContextItemSelected(menuItem);
               }
               break;
            }
         } else if(this.playlist != null) {
            AudioItem selected = this.playlist.getItem(itemId);
            if(selected != null) {
               this.pendingTrackItem = selected;
               this.showDialog(3);
            }
         }

         return true;
      } else {
         return super.onContextItemSelected(menuItem);
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // The toolbar title is set before the views below are looked up.
      super.onCreate(savedInstanceState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audioplayer_1594086815_31b9dffac2_activity_title);
      ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
      if(stub != null) {
         // The stub's layout is replaced with the music controls, and NO_ID keeps the inflated
         // root's own id, so findViewById on music_controls finds the controls layout later.
         stub.setLayoutResource(R.layout.music_controls);
         // With NO_ID the inflated layout keeps the id given in its own layout file.
         stub.setInflatedId(View.NO_ID);
         if(stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      // Row changes never change the RecyclerView's own size, so it can skip relayout of itself on
      // adapter updates.
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if(this.appNameId == -1) {
         this.appNameId = AppInfo.getDefaultId(this);
      }

      boolean trackInfoPending;
      // A fetch counts as pending when the dialog was showing or a track item was saved mid-fetch;
      // that forces a fresh playlist load further down. The keys must match those written in
      // onSaveInstanceState.
      if(savedInstanceState != null) {
         trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = trackInfoPending;
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.pendingTrackItem != null) {
            trackInfoPending = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         trackInfoPending = false;
      }

      Intent intent = this.getIntent();
      if(intent != null) {
         // -1 means no auto-play track was requested.
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      this.playlistNeedsLoad = false;
      // While the manager is not already loading, expandable track lists are loaded from storage. The max
      // age is one day, or 0 while track info is showing or pending. Other lists are built directly
      // from the resource arrays.
      if(!Audioplayer_1594086815_31b9dffac2_PlaylistManager.isLoading(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1594086815_31b9dffac2_track_types, R.array.Audioplayer_1594086815_31b9dffac2_track_files);
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            // Example: first launch with nothing pending loads a saved file up to one day old;
            // with track info showing or pending the max age is 0.
            this.loadPlaylistFromStorage(!this.showingTrackInfo && !trackInfoPending?DateUtils.DAY_IN_MILLIS:0L);
         } else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.name = "Audioplayer_1594086815_31b9dffac2" + "/" + "playlist_0";
            Playlist.PlaylistExpander loaded = expander.loadFromResources(this, R.array.Audioplayer_1594086815_31b9dffac2_track_files, R.array.Audioplayer_1594086815_31b9dffac2_track_titles, R.array.Audioplayer_1594086815_31b9dffac2_track_descriptions, R.array.Audioplayer_1594086815_31b9dffac2_track_types);
            loaded.type = Playlist.PlaylistType.AUTOMATIC;
            loaded.shuffleMode = this.getShuffleMode();
            loaded.repeatMode = this.getRepeatMode();
            loaded.ownerClassName = this.getClass().getName();
            this.playlist = loaded.build();
            this.refreshPlaylistView();
         }
      } else {
         // On a fresh start while the manager is busy, expandability is computed here; after
         // recreation the saved values from the bundle are kept instead.
         if(savedInstanceState == null) {
            boolean expandable = Playlist.isExpandable(this, R.array.Audioplayer_1594086815_31b9dffac2_track_types, R.array.Audioplayer_1594086815_31b9dffac2_track_files);
            this.playlistExpandable = expandable;
            this.needRefreshAction = expandable;
         }

         // Shows the refresh progress while the manager is still expanding; its EXPANDED or ERROR
         // broadcast stops it.
         if(Audioplayer_1594086815_31b9dffac2_PlaylistManager.isExpanding(this)) {
            this.startRefreshProgress();
         }
      }

      // The volume keys control media volume on this screen.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      // The display rotation is recorded once at creation.
      Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if(defaultDisplay != null) {
         this.displayRotation = defaultDisplay.getRotation();
      }

      // -1 asks applyThemeColors to take colors from the toolbar theme until onToolbarSwatchReady
      // supplies real ones.
      this.applyThemeColors(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
      case 2:
         // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
         // can reach its text and scroll views.
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
               showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               showingTrackInfo = false;
            }
         }).create();
         break;
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         dialog = progressDialog;
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         // Cancelling the progress dialog cancels the running fetch and discards the dialog, so a
         // late result cannot open the info dialog.
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               if(trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  pendingTrackItem = null;
                  removeDialog(3);
               }

            }
         });
         break;
      default:
         dialog = super.onCreateDialog(id);
      }

      return dialog;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      // The share item is set to show as an always-visible action with the share icon; otherwise
      // it is removed.
      if(this.showShareAction) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // The refresh item is kept only when needRefreshAction is set; a progress request made
      // before the menu existed is replayed now that the item can show it.
      if(this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if(this.startProgressWhenReady) {
            this.startRefreshProgress();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onDestroy() {
      // Cancelling the fetch stops its callback from opening a dialog on a destroyed activity.
      if(this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingTrackItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      boolean handled;
      switch(menuItem.getItemId()) {
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      case R.id.refresh:
         this.saveScrollPosition();
         this.expandPlaylist();
         getEventName();
         this.getActivityTitleForAnalytics();
         handled = true;
         break;
      case R.id.repeat_mode_all:
         // Repeat menu choices count as handled only when a playlist exists; without one the
         // superclass gets the item.
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
            break;
         }

         handled = false;
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
            break;
         }

         handled = false;
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
            break;
         }

         handled = false;
         break;
      case R.id.share:
         // The share text comes from the service's active track first: its now-playing text in the
         // listening template, plus the address for remote tracks. Example: text "T" and remote
         // address U give the template filled with "T", a space, then U. Without an active track
         // the local current item is used, and failing both, the app name.
         String text = "";
         if(this.audioService != null && this.audioService.hasActiveTrack()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
               text = this.getString(R.string.listening_to, nowPlaying);
            }

            AudioItem current = this.audioService.getCurrentItem();
            if(current != null && current.isRemote()) {
               if(text.length() > 0) {
                  text = text + " ";
               }

               text = text + current.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = this.formatNowPlaying(this.playlist.getCurrentItem());
         }

         String shareText = text.length() == 0?this.getString(R.string.listening_to, AppInfo.getName(this, this.appNameId)):text;
         Intent shareIntent = new Intent(Intent.ACTION_SEND);
         shareIntent.setType("text/plain");
         shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
         this.startActivity(shareIntent);
         handled = true;
         break;
      case R.id.shuffle_mode_off:
         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         handled = false;
         break;
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         handled = false;
         break;
      case R.id.stop:
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }

         handled = true;
         break;
      default:
         handled = false;
         break;
      }

      // Anything not handled here is passed to the superclass.
      return handled || super.onOptionsItemSelected(menuItem);
   }

   @Override
   public void onPause() {
      super.onPause();
      // The scroll position is saved whenever the activity leaves the foreground, so it survives
      // into the next restoreScrollPosition.
      this.saveScrollPosition();
      this.isRetaining = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         // Each optional section, artist, album, year, stream status and description, shows its
         // heading, divider and text only when its field is non-empty, and is GONE otherwise.
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleText != null) {
               String title;
               if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  title = this.trackInfoTitle;
               } else {
                  title = this.getString(R.string.track_has_no_title);
               }

               titleText.setText(title);
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if(artistText != null) {
                  artistText.setText(this.trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if(artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if(albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }

               if(albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if(yearText != null) {
                  yearText.setText(this.trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }

               if(yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if(descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     // The scroll is posted because before layout the ScrollView has no content
                     // height and scrollTo would be clamped to 0.
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }

               if(descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      } else if(id == 3) {
         // Starts the fetch for the pending track. Live streams with no new address show the empty
         // result at once; otherwise a stream task fetches status. Other tracks read tags from an
         // asset or over HTTP. Both tag callbacks call showTrackInfo with a null result, so the
         // dialog shows only title and description.
         final AudioItem item = this.pendingTrackItem;
         if(item != null) {
            if(item.type.isLiveStream()) {
               if(!this.hasNewBadHtml(item.uri)) {
                  this.showTrackInfo(item, LoadedResult.empty());
               } else {
                  this.pendingTrackItem = item;
                  ResultCallback streamCallback = new ResultCallback() {
                     @Override
                     public final void pending() {
                     }

                     @Override
                     public final void success(Object result) {
                        showTrackInfo(item, (LoadedResult)result);
                     }
                  };
                  ResultCallbacks streamTask = new ResultCallbacks(streamCallback);
                  this.trackInfoTask = streamTask;
                  streamTask.execute(item.uri);
               }
            } else {
               this.pendingTrackItem = item;
               ResultCallback tagCallback = new ResultCallback() {
                  @Override
                  public final void pending() {
                  }

                  @Override
                  public final void success(Object result) {
                     showTrackInfo(item, null);
                  }
               };
               if(item.isAsset()) {
                  AssetMetadataTask assetTask = new AssetMetadataTask(tagCallback);
                  this.trackInfoTask = assetTask;

                  try {
                     String assetPath = item.uri;
                     String folder = this.playlist.folder;
                     // A non-empty playlist folder is prefixed to the asset name. Example: folder
                     // "f" and uri "a.mp3" open "f/a.mp3".
                     if(folder != null && !"".equals(folder)) {
                        assetPath = folder + '/' + assetPath;
                     }

                     AssetFileDescriptor descriptor = this.getAssets().openFd(assetPath);
                     assetTask.execute(descriptor);
                  } catch (IOException e) {
                     // When the asset cannot be opened, the info dialog still appears, with the
                     // title and description only.
                     e.printStackTrace();
                     this.trackInfoTask = null;
                     this.pendingTrackItem = null;
                     if(this.handler != null) {
                        this.handler.post(new Runnable() {
                           @Override
                           public final void run() {
                              showTrackInfo(item, null);
                           }
                        });
                     }
                  }
               } else {
                  HttpMetadataTask httpTask = new HttpMetadataTask(tagCallback);
                  this.trackInfoTask = httpTask;
                  httpTask.execute(item.uri);
               }
            }
         } else if(this.handler != null) {
            // With no pending track there is nothing to fetch; the progress dialog is removed by a
            // post so it runs after onPrepareDialog returns.
            this.handler.post(new Runnable() {
               @Override
               public final void run() {
                  removeDialog(3);
               }
            });
         }
      }

   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Checks the radio item that matches the current shuffle and repeat modes each time the menu
      // opens.
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      SubMenu subMenu;
      if(shuffleItem != null) {
         subMenu = shuffleItem.getSubMenu();
         if(subMenu != null) {
            Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
            int checkedId;
            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
               checkedId = R.id.shuffle_mode_off;
            } else {
               checkedId = R.id.shuffle_mode_on;
            }

            MenuItem checkedItem = subMenu.findItem(checkedId);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if(repeatItem != null) {
         subMenu = repeatItem.getSubMenu();
         if(subMenu != null) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            // OFF is preselected, so any unexpected repeat mode shows as off.
            int checkedId = R.id.repeat_mode_off;
            switch(repeatMode) {
            default:
               break;
            case ALL_TRACKS:
               checkedId = R.id.repeat_mode_all;
               break;
            case OFF:
               checkedId = R.id.repeat_mode_off;
               break;
            case ONE_TRACK:
               checkedId = R.id.repeat_mode_single;
            }

            MenuItem checkedItem = subMenu.findItem(checkedId);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Example: title "T", artist "A" and year "Y" give "T (A, Y)"; remote tracks append a space and
    * the address; with no title the address alone is used. The text is always wrapped in the
    * listening template, with an empty text for a null item.
    */
   private String formatNowPlaying(AudioItem item) {
      String text = "";
      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if(hasArtist || hasAlbum || hasYear) {
               String details = title + " (";
               if(hasArtist) {
                  details = details + artist;
                  if(hasAlbum) {
                     details = details + ", " + album;
                  }

                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(hasAlbum) {
                  details = details + album;
                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(hasYear) {
                  details = details + year;
               }

               title = details + ")";
            }

            if(item.isRemote()) {
               text = (title.length() > 0?title + " ":title) + item.uri;
            } else {
               text = title;
            }
         } else {
            String uri = item.uri;
            if(uri != null && uri.length() > 0) {
               text = item.uri;
            }
         }
      }

      return this.getString(R.string.listening_to, text);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Same mapping as in setSoundWithPermission. grantResults can be empty when the request is
      // interrupted. Pending values are cleared for every request code.
      switch(requestCode) {
      case 1:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The track index stored before the request is used; if it was cleared to -1,
            // setRingtoneOrSound shows the could-not-get-item toast.
            this.setRingtoneOrSound(this.pendingSoundType, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setRingtoneOrSound(this.pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setRingtoneOrSound(this.pendingSoundType, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
      }

      this.pendingPermissionRequest = -1;
      this.pendingSoundType = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Only expandable lists reload. A manager status of EXPANDED triggers a fresh expansion,
      // SAVED reloads the file up to one day old, and any other status changes nothing.
      if(this.playlistExpandable) {
         AdManager.reset();
         PlaylistStatus status = Audioplayer_1594086815_31b9dffac2_PlaylistManager.readStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if(status == PlaylistStatus.SAVED) {
            this.loadPlaylistFromStorage(DateUtils.DAY_IN_MILLIS);
         }
      }

   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that the system is keeping a non-configuration instance across recreation; onPause
      // sets it back to false.
      this.isRetaining = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // The pending track is saved only when a fetch is under way; onCreate treats its presence as
      // a pending fetch.
      if(this.pendingTrackItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            // The dialog's scroll position is read live, since only onSaveInstanceState captures
            // it.
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   @Override
   public void onStart() {
      super.onStart();
      // The player type preference is read on each start.
      this.playerType = PodcastPreferences.getPlayerType(this);
      // Binds only when neither bound nor binding, so a bind issued by playTrackAt is not
      // repeated.
      if(!this.serviceBound && !this.serviceBinding) {
         this.serviceBinding = true;
         Intent intent = new Intent("com.ixlerel.dev17179.app820909.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.ixlerel.dev17179.app820909.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is created and registered only while its field is null; onStop unregisters
      // it and nulls the field, so registrations stay paired. LocalBroadcastManager delivers only
      // broadcasts sent inside this process.
      if(this.audioServiceReceiver == null) {
         IntentFilter audioFilter = new IntentFilter("com.ixlerel.dev17179.app820909.broadcast.STATE_CHANGED");
         audioFilter.addAction("com.ixlerel.dev17179.app820909.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioFilter.addAction("com.ixlerel.dev17179.app820909.broadcast.POSITION_CHANGED");
         audioFilter.addAction("com.ixlerel.dev17179.app820909.broadcast.TRACK_CHANGED");
         audioFilter.addAction("com.ixlerel.dev17179.app820909.broadcast.ERROR");
         audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
         }
      }

      if(this.setRingtoneReceiver == null) {
         IntentFilter ringtoneFilter = new IntentFilter("com.ixlerel.dev17179.app820909.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.ixlerel.dev17179.app820909.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if(this.setRingtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
         }
      }

      if(this.playlistManagerReceiver == null) {
         IntentFilter playlistFilter = new IntentFilter("com.ixlerel.dev17179.app820909.Audioplayer_1594086815_31b9dffac2.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("com.ixlerel.dev17179.app820909.Audioplayer_1594086815_31b9dffac2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.ixlerel.dev17179.app820909.Audioplayer_1594086815_31b9dffac2.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("com.ixlerel.dev17179.app820909.Audioplayer_1594086815_31b9dffac2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.ixlerel.dev17179.app820909.Audioplayer_1594086815_31b9dffac2.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if(this.playlistManagerReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
         }
      }

      // Runs before the bind completes, so it normally resets the controls to no-track;
      // onServiceConnected refreshes them again.
      this.refreshPlaybackUi();
   }

   @Override
   public void onStop() {
      super.onStop();
      // The playlist is saved only when the manager is not already saving or expanding, so two
      // writes of the same file do not overlap.
      if(this.playlistExpandable && !Audioplayer_1594086815_31b9dffac2_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylistState();
      }

      if(this.cacheUpdateTask != null) {
         this.cacheUpdateTask.cancel(true);
         this.cacheUpdateTask = null;
      }

      // Unbinding while a bind is only pending cancels it. onServiceDisconnected is not called for
      // a normal unbind, so the flags are cleared here.
      if(this.serviceBound || this.serviceBinding) {
         this.unbindService(this.audioServiceConnection);
         this.serviceBound = false;
         this.serviceBinding = false;
      }

      if(this.audioServiceReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.setRingtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if(this.playlistManagerReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      // Cached views are dropped so they are looked up fresh after the next start.
      this.trackTitleView = null;
      this.seekBar = null;
      this.stopRefreshProgress();
   }

   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
      // A background of -1 means no swatch color; the controls keep their background. The
      // foreground goes to applyThemeColors, where -1 likewise falls back to the theme.
      if(backgroundColor != -1) {
         this.toolbarColor = backgroundColor;
         LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
         if(controls != null) {
            controls.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyThemeColors(foregroundColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   public final void populateItemMenu(ContextMenu menu, int position) {
      // Each added item uses the row position as its id and the action as its group, matching the
      // groups decoded in onContextItemSelected. Track info is offered only for a non-null item,
      // and ringtone only on devices with telephony.
      if(this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(this.ringtoneMenuEnabled && this.hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }

   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Runs on a background thread and reads the activity's playlist and services there. The
    * activity field must be set before execute, since doInBackground dereferences it.
    */
   final class UpdateCacheTask extends AsyncTask {
      Audioplayer_1594086815_31b9dffac2 activity;

      // Brings the cache states of the playlist's tracks in line with the files on disk and the player's state.
      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist playlist = this.activity.playlist;
         boolean changed = false;
         if(playlist != null && this.activity.audioCacheService != null) {
            // The caching and auto-download preferences are read once per run.
            boolean storageAvailable = CachePreferences.isCachingAllowed();
            boolean autoDownloadEnabled = CachePreferences.isAutoDownload();
            if(this.activity.audioService != null) {
               boolean playingThisPlaylist = this.activity.playlist.hasSameId(this.activity.audioService.getPlaylist());
               // When the service plays another playlist, an empty item is compared in place of
               // its current track.
               AudioItem currentItem = playingThisPlaylist?this.activity.audioService.getCurrentItem():AudioItem.empty();
               int count = this.activity.playlist.size();
               changed = false;
               // Cancellation is checked before each track, so a cancelled run stops between
               // tracks.
               for(int index = 0; index < count && !this.isCancelled(); index++) {
                  AudioItem track = this.activity.playlist.getItem(index);
                  if(track != null) {
                     String uri = track.uri;
                     boolean isCurrent = track.isSameTrack(currentItem);
                     if(this.activity.audioCacheService.hasEntry(uri)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                        // A track marked downloaded becomes unplayable when caching is not allowed
                        // or its file is gone.
                        if(cacheItem.downloaded) {
                           if(!(storageAvailable && this.activity.cachedFileExists(cacheItem.path))) {
                              this.activity.audioCacheService.setPlayable(uri, false);
                              changed = true;
                           }
                        } else if(cacheItem.status == CacheItem.State.DOWNLOADED) {
                           if(storageAvailable && this.activity.cachedFileExists(cacheItem.path)) {
                              this.activity.audioCacheService.setPlayable(uri, true);
                           } else {
                              this.activity.audioCacheService.updateStatus(uri, CacheItem.State.NONE);
                           }

                           changed = true;
                        }

                        CacheItem.State status = cacheItem.status;
                        // With auto-download on, queued tracks that are cacheable and not live
                        // streams start downloading.
                        if(autoDownloadEnabled && status == CacheItem.State.QUEUED) {
                           if(track.isCacheable() && !track.type.isLiveStream()) {
                              this.activity.audioCacheService.download(track.uri);
                           }
                        } else if((status == CacheItem.State.PLAYING || status == CacheItem.State.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                           this.activity.audioCacheService.updateStatus(uri, CacheItem.State.STOPPED);
                           changed = true;
                        }
                     }

                     // The current track's status follows the service: STREAMING or PLAYING while
                     // playing, PAUSED while paused; a stopped service leaves it unchanged through
                     // continue.
                     if(playingThisPlaylist && isCurrent) {
                        CacheItem.State newStatus;
                        if(this.activity.audioService.isPlaying()) {
                           if(this.activity.audioService.isStreaming()) {
                              newStatus = CacheItem.State.STREAMING;
                           } else {
                              newStatus = CacheItem.State.PLAYING;
                           }
                        } else {
                           if(!this.activity.audioService.isPaused()) {
                              continue;
                           }

                           newStatus = CacheItem.State.PAUSED;
                        }

                        this.activity.audioCacheService.updateStatus(uri, newStatus);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without a bound audio service only file presence is reconciled, with the same
               // rules as above and no playback statuses.
               int count = this.activity.playlist.size();
               changed = false;
               for(int index = 0; index < count && !this.isCancelled(); index++) {
                  AudioItem track = this.activity.playlist.getItem(index);
                  if(track != null) {
                     String uri = track.uri;
                     if(this.activity.audioCacheService.hasEntry(uri)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                        if(cacheItem.downloaded) {
                           if(storageAvailable && this.activity.cachedFileExists(cacheItem.path)) {
                              continue;
                           }

                           this.activity.audioCacheService.setPlayable(uri, false);
                        } else {
                           if(cacheItem.status != CacheItem.State.DOWNLOADED) {
                              continue;
                           }

                           if(storageAvailable && this.activity.cachedFileExists(cacheItem.path)) {
                              this.activity.audioCacheService.setPlayable(uri, true);
                           } else {
                              this.activity.audioCacheService.updateStatus(uri, CacheItem.State.NONE);
                           }
                        }

                        changed = true;
                     }
                  }
               }
            }
         }

         // The boolean is boxed to a Boolean, which onPostExecute unboxes; it is true when any
         // cache entry changed.
         return changed;
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         // The list redraws only when the run was not cancelled and changed something.
         if(!this.isCancelled()) {
            if(changed) {
               if(this.activity.recyclerView != null) {
                  RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.ixlerel.dev17179.app820909.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.ixlerel.dev17179.app820909.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Broadcasts are ignored unless the service is playing this playlist by id.
         if(isPlayingCurrentPlaylist()) {
            if("com.ixlerel.dev17179.app820909.broadcast.STATE_CHANGED".equals(action)) {
               String state = intent.getStringExtra("com.ixlerel.dev17179.app820909.extra.STATE");
               intent.getIntExtra("com.ixlerel.dev17179.app820909.extra.PLAYER_TYPE", 0);
               // The STATE extra must hold a PlaybackState constant name; Enum.valueOf throws for
               // any other string.
               switch(AudioService.PlaybackState.valueOf(state)) {
               // Preparing shows the pause button and the new track's text, and resets the bar and
               // time to 0:00.
               case Preparing:
                  if(audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }

                  updatePlayPauseVisibility(true);
                  resetTimeBlink();
                  if(seekBar != null) {
                     seekBar.setProgress(0);
                  }

                  setCurrentTime("0:00");
                  break;
               case Stopped:
                  // The seek bar may have been nulled by onStop, so it is looked up again before
                  // being reset.
                  if(seekBar == null) {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }

                  if(seekBar != null) {
                     seekBar.setProgress(0);
                  }

                  setCurrentTime("0:00");
                  updatePlayPauseVisibility(false);
                  resetTimeBlink();
                  // On stop the title is blanked unless it already shows the no-track text.
                  if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               case Playing:
                  // refreshPlaybackUi restarts the once-per-second progress loop that stopped when
                  // playback paused.
                  refreshPlaybackUi();
                  updatePlayPauseVisibility(true);
                  resetTimeBlink();
                  break;
               case Paused:
                  updatePlayPauseVisibility(false);
                  startBlink();
                  break;
               default:
                  break;
               }

               // Each state change redraws the list so row indicators match the new state.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if("com.ixlerel.dev17179.app820909.broadcast.POSITION_CHANGED".equals(action)) {
               if(seekBar != null) {
                  int position = intent.getIntExtra("com.ixlerel.dev17179.app820909.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
            } else if("com.ixlerel.dev17179.app820909.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String nowPlaying = intent.getStringExtra("com.ixlerel.dev17179.app820909.extra.NOW_PLAYING_TEXT");
               // An empty or missing text becomes the no-track text. A non-empty text received
               // while stopped is blanked unless the title already shows no-track.
               if(nowPlaying != null && nowPlaying.length() != 0) {
                  if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     nowPlaying = "";
                  }
               } else {
                  nowPlaying = getString(R.string.no_track);
               }

               setTrackTitle(nowPlaying);
            } else if(!"com.ixlerel.dev17179.app820909.broadcast.TRACK_CHANGED".equals(action)) {
               // Track-changed broadcasts change nothing here; an error message, when present,
               // replaces the title.
               if("com.ixlerel.dev17179.app820909.broadcast.ERROR".equals(action)) {
                  String errorMessage = intent.getStringExtra("com.ixlerel.dev17179.app820909.extra.ERROR_MESSAGE");
                  if(errorMessage != null) {
                     setTrackTitle(errorMessage);
                  }
               }
            }

         }
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.ixlerel.dev17179.app820909.Audioplayer_1594086815_31b9dffac2.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided before the local playlist is replaced: the service gets the new list only if
            // it is bound and holds no playlist or one with the old local list's id. Example: a
            // service playing another list keeps playing it.
            boolean handToService = true;
            if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)) {
               handToService = false;
            }

            // Modes are captured before the replacement, because getRepeatMode and getShuffleMode
            // can fall back to the playlist field.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loaded = Audioplayer_1594086815_31b9dffac2_PlaylistManager.getCurrentPlaylist();
            if(loaded != null) {
               playlist = loaded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncWithServicePlaylist(playlist);
               refreshPlaylistView();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               // The loaded list is written straight back to storage through the manager.
               savePlaylistState();
               if(handToService) {
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
               }

               refreshPlaybackUi();
               // Restarts the blink when the service is paused on this playlist, since
               // refreshPlaybackUi does not start it.
               if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                  startBlink();
               }
            }
         } else if("com.ixlerel.dev17179.app820909.Audioplayer_1594086815_31b9dffac2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A missing or too-old saved file is replaced by expanding the list from resources.
            expandPlaylist();
         } else if("com.ixlerel.dev17179.app820909.Audioplayer_1594086815_31b9dffac2.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same handover rule as for a loaded list, but the expanded list is not saved here and
            // the refresh progress always ends.
            boolean handToService = true;
            if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)) {
               handToService = false;
            }

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist expanded = Audioplayer_1594086815_31b9dffac2_PlaylistManager.getCurrentPlaylist();
            if(expanded != null) {
               playlist = expanded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncWithServicePlaylist(playlist);
               refreshPlaylistView();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               if(handToService) {
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
               }
            }

            stopRefreshProgress();
         } else if(!"com.ixlerel.dev17179.app820909.Audioplayer_1594086815_31b9dffac2.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            if("com.ixlerel.dev17179.app820909.Audioplayer_1594086815_31b9dffac2.PlaylistManager.broadcast.ERROR".equals(action)) {
               String statusName = intent.getStringExtra("com.ixlerel.dev17179.app820909.PlaylistManager.extra.STATUS");
               if(statusName != null) {
                  PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                  switch(status) {
                  case ERROR_EXPANDING:
                     stopRefreshProgress();
                     break;
                  default:
                     break;
                  }
               }
            }

         }
      }
   }
}
