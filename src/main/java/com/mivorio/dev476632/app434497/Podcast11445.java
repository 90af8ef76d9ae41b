/*
 * Shows a podcast playlist in a RecyclerView and drives playback, downloads, ringtone setting and
 * a track info dialog for its episodes, mostly by sending intents to services and reacting to
 * their local broadcasts. onStart binds AudioService and AudioCacheService and registers four
 * local receivers, and onStop saves the playlist, unbinds both services and unregisters the
 * receivers, so the service fields are live mainly between those two calls. The playlist is either
 * built in onCreate from string-array resources or, when expandable, obtained from
 * Podcast11445_PlaylistManager through LOAD and EXPAND requests whose results arrive as broadcasts
 * that replace the playlist field. CacheSyncTask brings each item's cache state in line with files
 * on disk and the player whenever a service connects or a cache file loads. Context menu group ids
 * tie the long-press menu to the actions in onContextItemSelected, and the track info dialog state
 * is kept across recreation through the saved instance bundle.
 */
package com.mivorio.dev476632.app434497;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast11445 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
   /**
    * File name handed to the playlist manager for load, save and expand requests; the same name
    * goes into the load intent that createPlaybackIntent attaches to every play command, so the
    * service can reload the same playlist without this activity.
    */
   public static final String PLAYLIST_FILENAME = "Podcast11445_playlist.json";
   /**
    * Cache file preloaded into the cache service when it connects and again in each onStart while
    * still bound; a LOADED broadcast naming this file or the shared cache file triggers a new sync
    * and a list redraw.
    */
   public static final String CACHE_FILENAME = "Podcast11445_cache.dat";

   /**
    * Keys of the instance state bundle, written in onSaveInstanceState and read back in onCreate;
    * each value must be read with the same key and type it was stored under, or the default
    * (false, null or 0) comes back instead.
    */
   private static final String DISPLAYING_TRACK_INFO = "ShowingTrackInfo";
   private static final String LAST_BAD_7_HTML = "LastBad7Html";
   private static final String GETTING_TRACKINFO = "GettingTrackInfo";
   private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
   private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
   private static final String TRACK_INFO_YEAR = "TrackInfoYear";
   private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

   /**
    * Keys for the refresh action state: whether the spinner must start once the menu item exists,
    * whether the refresh item is shown at all, whether the playlist comes from the manager, and
    * the status text shown in the title view.
    */
   private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
   private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
   private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
   private static final String STATUS_TEXT = "StatusText";

   /**
    * Static, so it is shared by every instance of this screen; onCreateItemContextMenu adds the
    * download and download-and-play entries only while it is true.
    */
   private static boolean downloadMenuEnabled = true;

   /**
    * Request code for the system write-settings screen; onActivityResult matches only this value,
    * and it differs from the codes 1 to 3 that carry the sound type through the permission prompt.
    */
   private static final int REQUEST_WRITE_SETTINGS = 50;

   /**
    * Ids of the managed dialogs: 2 shows the info built from the trackInfo fields, and 3 is the
    * spinner whose onPrepareDialog starts the fetch for pendingTrackInfoItem.
    */
   private static final int TRACK_INFO_DIALOG = 2;
   private static final int TRACK_INFO_PROGRESS = 3;

   /**
    * Obtained in onCreate; every receiver registration in onStart and removal in onStop goes
    * through this instance, so only broadcasts sent within this app reach the receivers.
    */
   private LocalBroadcastManager localBroadcastManager;

   /**
    * Current playlist shown by the adapter; replaced by the manager's playlist on LOADED or
    * EXPANDED, or by the service's own object when audioConnection finds the service already holds
    * the same playlist.
    */
   private Playlist playlist;
   protected LinearLayoutManager layoutManager;
   protected RecyclerView recyclerView;
   private AudioService audioService;
   /**
    * serviceBound is set on connect and cleared on disconnect or unbind; serviceBinding marks a
    * bind already requested, so onStart and playTrack do not bind a second time while the first is
    * pending.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   /**
    * Set from the binder in cacheConnection and cleared to null in onStop; cacheBound and
    * cacheBinding play the same roles as the audio service flags.
    */
   private AudioCacheService cacheService;
   private boolean cacheBound;
   private boolean cacheBinding;
   private AudioCacheServiceReceiver cacheReceiver;
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * Latest sync task; each startCacheSync replaces the field, and onStop cancels the task held
    * here.
    */
   private CacheSyncTask cacheSyncTask;

   /**
    * Null until onCreateOptionsMenu finds the refresh item, and null again when refresh is not
    * offered; startRefreshProgress checks it to decide between expanding the action view now and
    * deferring through progressRequested.
    */
   private MenuItem refreshMenuItem;
   private SeekBar seekBar;
   private TextView titleView;
   private TextView timeCurrentView;
   private View trackInfoView;
   /**
    * Compared by isNewHtml with a live stream uri; when equal, onPrepareDialog skips the remote
    * fetch and shows the dialog without listener stats. It is saved and restored with the instance
    * state, and volatile so a write from another thread is seen on the main thread.
    */
   volatile String lastBadHtml;
   /**
    * Offset of the description scroll view, saved from the live view in onSaveInstanceState and
    * applied after layout in onPrepareDialog; every new info text resets it to 0.
    */
   int trackInfoScrollY;
   /**
    * Texts the info dialog shows; onPrepareDialog hides the heading, line and text of each section
    * whose value is null or empty. The fetch callbacks write all of them before calling
    * showDialog, and they survive recreation through the bundle.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched; non-null means a fetch is running or was cut off by
    * recreation, and onCreate counts a restored value as a reason to reload the playlist at once.
    * Cleared when a result arrives, on cancel and in onDestroy.
    */
   AudioItem pendingTrackInfoItem;
   /**
    * Running fetch task; the spinner's cancel listener and onDestroy cancel it with interruption,
    * and the result callbacks clear it.
    */
   TrackInfoTask trackInfoTask;

   private CacheSnapshot cacheSnapshot;
   /**
    * Passed to AppUtils.getAppName to build the fallback share text when no item text is
    * available.
    */
   int podcastId = -1;
   /**
    * Sound type (1 ringtone, 2 notification, 3 alarm) and row waiting on a permission; -1 in both
    * means nothing is pending. They carry the request across the rationale dialog, the
    * write-settings screen and the permission prompt, and every refusal path resets both.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;
   /**
    * Default play mode read from PodcastPreferences at each onStart.
    */
   private PlayMode playMode = PlayMode.STREAM;
   /**
    * One toast reused by setRepeatMode and setShuffleMode, so a quick second press replaces the
    * text of the shown toast instead of queueing another.
    */
   private Toast toast = null;
   /**
    * Gates for the set-sound context actions: onContextItemSelected runs the ringtone,
    * notification or alarm flow only when the matching flag is true, and otherwise treats the item
    * as handled without doing anything.
    */
   private boolean canSetRingtone = false;
   private boolean canSetNotification = false;
   private boolean canSetAlarm = false;
   /**
    * showContextShare adds the share entry to the row menu and enables its handler;
    * showShareAction keeps the toolbar share item, otherwise onCreateOptionsMenu removes it.
    */
   private boolean showContextShare = true;
   private boolean showShareAction = true;

   /**
    * True while the info dialog should be on screen; set before showDialog, cleared by the
    * dialog's OK and cancel handlers, saved in the bundle so onCreate can reload for a reshown
    * dialog, and onPrepareDialog fills views only when it is true.
    */
   boolean showingTrackInfo;
   private String statusText;
   /**
    * Last toolbar colour reported by onToolbarSwatchReady; a report of -1 leaves the previous
    * value.
    */
   private int swatchColor;

   /**
    * Built during construction on the main thread, so runnables posted from fetch callbacks on
    * other threads run on the main thread, where dialogs may be shown and removed.
    */
   private final Handler handler = new Handler();

   private int invalidValue1 = -536870913;
   private int invalidValue2 = -536870913;

   /**
    * True when the track resources call for the playlist manager; then the playlist arrives
    * asynchronously by broadcast, is saved in onStop, and onRestart reloads or expands it from the
    * manager's stored status.
    */
   private boolean playlistExpandable;
   /**
    * Deferred auto-play request: autoPlayTrack comes from the launching intent's AutoPlayTrack
    * extra, and autoPlayFirst asks for track 0. Both wait until the service and the playlist are
    * present, then audioConnection or updateRecyclerView consumes them and resets them, so a
    * request plays at most once.
    */
   private boolean autoPlayFirst;
   private int autoPlayTrack = -1;
   private boolean retainingInstance;

   /**
    * refreshNeeded decides whether the refresh item stays in the menu; progressRequested remembers
    * a spinner start asked for before that item existed, and both are kept in the bundle.
    */
   private boolean refreshNeeded;
   private boolean progressRequested;
   /**
    * Rotation of the default display captured at the end of onCreate; stays -1 if the window
    * manager returned no display.
    */
   private int displayRotation = -1;

   // Blinking stuff
   private boolean blinkVisible = false;

   /**
    * Static, so one checker serves every instance; isParentReachable asks it with the material
    * key.
    */
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

   // Build the pending intent used for auto play after download which starts the playback service.
   static PendingIntent createPlaybackPendingIntent(Context ctx, Playlist pl, int trackIndex, String trackTitle, int requestCode) {
      // A distinct requestCode keeps this PendingIntent from matching an earlier one, because
      // PendingIntent compares intents without their extras and flag 0 hands back an existing
      // match with its old extras, which would replay the wrong track.
      return PendingIntent.getService(ctx, requestCode, createPlaybackIntent(ctx, pl, trackIndex, trackTitle), 0);
   }

   /**
    * Builds a PLAY command for AudioService that carries everything the service needs without this
    * activity: the track index, player type 2, the playlist id when a playlist is given, the
    * manager prefix, an optional title and a PendingIntent that asks the manager to load
    * PLAYLIST_FILENAME. A null or empty title adds no TITLE extra.
    */
   private static Intent createPlaybackIntent(Context ctx, Playlist pl, int trackIndex, String trackTitle) {
      Intent playIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, ctx, AudioService.class);
      playIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
      playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
      if (pl != null) {
         playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_ID", pl.id);
      }
      playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_MANAGER_PREFIX", Podcast11445_PlaylistManager.getPrefix());
      if (trackTitle != null && !trackTitle.isEmpty()) {
         playIntent.putExtra("com.mivorio.dev476632.app434497.extra.TITLE", trackTitle);
      }

      // Pending intent that starts the playlist manager service to load the playlist
      Intent loadIntent = Podcast11445_PlaylistManager.createLoadIntent(ctx, Podcast11445.PLAYLIST_FILENAME);
      // The load intent gets its own code from RequestCodes.next() for the same matching reason,
      // so each play command carries its own load request.
      PendingIntent loadPendingIntent = PendingIntent.getService(ctx, RequestCodes.next(), loadIntent, 0);
      playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

      return playIntent;
   }

   /**
    * Storage permission step of setting a track as a sound. With the permission held it calls
    * setTrackAsSound at once and clears the pending pair; without it the system prompt is shown,
    * after a rationale dialog when the platform asks for one, and the rest happens in
    * onRequestPermissionsResult. requestCode is both the permission request code and the sound
    * type, e.g. 2 leads to TYPE_NOTIFICATION on either path.
    */
   private void setSoundWithPermission(int requestCode, int trackIndex) {
      // Remember what media and track to use so it can be sent to the permission handler
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         // Permission is not granted
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            DialogInterface.OnClickListener fileRationalListener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        // Request permission. The answer will be received in onRequestPermissionsResult().
                        ActivityCompat.requestPermissions(Podcast11445.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                        break;

                     case DialogInterface.BUTTON_NEGATIVE:
                        // Declining the rationale drops the pending pair, so a later
                        // onActivityResult for the write-settings screen finds nothing to resume.
                        pendingRequestCode = pendingTrackIndex = -1;
                        break;

                     default:
                        pendingRequestCode = pendingTrackIndex = -1;
                        break;
                  }
               }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // Dismissing the rationale with back or a touch outside counts as declining and
                  // clears the pending pair as well.
                  pendingRequestCode = pendingTrackIndex = -1;
               }
            };

            showPermissionRationale(getString(R.string.file_save_permission_request), fileRationalListener, cancelListener);
         }
         else {
            // Request permission. The answer will be received in onRequestPermissionsResult().
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         }
      }
      else {
         // Codes outside 1 to 3 set nothing here but still clear the pending pair below.
         switch (requestCode) {
            case 1:
               // Set ringtone
               setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               // Set notification
               setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               // Set alarm
               setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
         }

         pendingRequestCode = pendingTrackIndex = -1;
      }
   }

   /**
    * Asks the playlist manager service to load PLAYLIST_FILENAME and passes maxAge in
    * milliseconds: onCreate sends 0 while track info is being restored and 86400000 (one day)
    * otherwise, and onRestart sends one day. The answer comes back as a PLAYLIST_LOADED or
    * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
    */
   private void loadPlaylist(long maxAge) {
      Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast11445.PlaylistManager.action.LOAD", null, this, Podcast11445_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", Podcast11445.PLAYLIST_FILENAME);
      intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   /**
    * Result callback for a live stream fetch: forgets the fetch, then on the main thread swaps the
    * spinner for the info dialog. With stats, the listener section lists status, current and
    * unique listeners, peak, maximum and bitrate on separate lines; with null or the empty stats
    * only the item title and description appear. Artist, album and year are emptied every time, so
    * their sections are hidden.
    */
   void onTrackInfoReady(final AudioItem item, final ListenerStats stats) {
      pendingTrackInfoItem = null;
      trackInfoTask = null;

      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(TRACK_INFO_PROGRESS);

               String shoutcastTextStr;
               // The empty check is by identity, matching the ListenerStats.empty() object that
               // onPrepareDialog passes for a repeated uri.
               if (stats != null && stats != ListenerStats.empty()) {
                  String newline = System.getProperty("line.separator");
                  // Example: item title Morning Show and song title Tune give Morning Show, a
                  // blank line, then Tune; an empty song title leaves only Morning Show.
                  if (stats.getSongTitle().length() > 0) {
                     trackInfoTitle = item.title + newline + newline + stats.getSongTitle();
                  }
                  else {
                     trackInfoTitle = item.title;
                  }

                  // A non-zero status reads as online; each line ends with the platform line
                  // separator except the bitrate line, so the text has no trailing blank line.
                  shoutcastTextStr = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                  shoutcastTextStr += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newline;
                  shoutcastTextStr += getString(R.string.metadata_peak_listeners, stats.peakListeners) + newline;
                  shoutcastTextStr += getString(R.string.metadata_max_listeners, stats.maxListeners) + newline;
                  shoutcastTextStr += getString(R.string.metadata_bitrate, stats.bitrate);
               }
               else {
                  trackInfoTitle = item.title;
                  shoutcastTextStr = "";
               }

               trackInfoShoutcast = shoutcastTextStr;
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               // New info text is shown from the top of its scroll view.
               trackInfoScrollY = 0;

               showingTrackInfo = true;
               showDialog(TRACK_INFO_DIALOG);
               isNewHtml(item.uri);
            }
         });
      }
   }

   // Drops the finished info request, so onDestroy does not cancel it.
   void resetTrackInfo() {
      trackInfoTask = null;
      pendingTrackInfoItem = null;
   }

   // New info text is shown from its top.
   void updateTrackInfoViews() {
      trackInfoScrollY = 0;
   }

   // The info dialog is built anew by the next showDialog.
   void prepareTrackInfoDialog() {
      removeDialog(TRACK_INFO_DIALOG);
   }

   /**
    * Applies a repeat mode in three places so they agree: the bound service, the local playlist
    * and the private preferences, where REPEAT_MODE holds the enum name. commit writes
    * synchronously before returning. A toast is shown only for a non-empty message, so the menu
    * items pass null and stay silent while the repeat button passes text.
    */
   private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
      if (audioService != null) {
         audioService.setRepeatMode(newRepeatMode);
      }

      if (playlist != null) {
         playlist.repeatMode = newRepeatMode;
      }

      // Stored as the enum name, so reading it back with RepeatMode.valueOf depends on the
      // constant names staying the same.
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev476632.app434497.SoundBoardActivity", MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor ed = prefs.edit();
         if (ed != null) {
            ed.putString("REPEAT_MODE", newRepeatMode.name());
            ed.commit();
         }
      }

      if (message != null && message.length() > 0) {
         if (message != null && message.length() > 0) {
            if (toast == null) {
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
               toast.setText(message);
               toast.show();
            }
         }
      }
   }

   /**
    * Shows a two-button message; OK and Cancel both go to allowListener, which tells them apart by
    * its which argument (BUTTON_POSITIVE or BUTTON_NEGATIVE), while cancelListener covers back and
    * a touch outside.
    */
   private void showPermissionRationale(String message, DialogInterface.OnClickListener allowListener,
                                DialogInterface.OnCancelListener cancelListener)
   {
      AlertDialog alert2 = new AlertDialog.Builder(this).
            setMessage(message).
            setPositiveButton(android.R.string.ok, allowListener).
            setNegativeButton(android.R.string.cancel, allowListener).
            setOnCancelListener(cancelListener).
            create();

      alert2.show();
   }

   /**
    * On connect the service is taken from the binder and the playlists are reconciled: a service
    * with no playlist or an empty one adopts this one, and a service already holding the same
    * playlist wins, so the adapter shows the service's object with its current index and state. A
    * different non-empty playlist on the service is left alone. Then the cache is synced, deferred
    * auto-play runs, and the menu is invalidated so goto_current_track is rechecked.
    */
   private ServiceConnection audioConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
         // get service
         audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
         serviceBound = true;
         if (playlist != null && audioService != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            // A null or empty service playlist means nothing else is queued, so handing over this
            // one does not displace another screen's list.
            if (svcPlaylist == null || svcPlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
               audioService.setUseCache(true);
            }
            else if (playlist.isSamePlaylist(svcPlaylist)) {
               // The playlist is there, so get that one instead
               playlist = svcPlaylist;
               // Player type 2 and cache use are set wherever this screen hands a playlist to the
               // service.
               audioService.playerType = 2;
               audioService.setUseCache(true);

               PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(svcPlaylist);
               }
            }

            // Synced here too because the PLAYING, STREAMING and PAUSED states depend on which
            // item the service is on, which the sync can only read once the service is bound.
            startCacheSync();
            // Only start auto play after audioService is ready.
            if (autoPlayTrack >= 0) {
               // autoPlayTrack takes priority over autoPlayFirst; both are cleared afterwards so a
               // later reconnect does not start playback again.
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayFirst = false;
            }
            else if (autoPlayFirst) {
               playTrack(0);
               autoPlayFirst = false;
            }
         }

         // Now that audioService is ready update the options menu
         supportInvalidateOptionsMenu();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared; audioService keeps its last reference until onDestroy nulls
         // it.
         serviceBound = false;
      }
   };

   /**
    * On connect the cache service is pointed at the shared active file and this screen's
    * CACHE_FILENAME is preloaded, cache use is enabled if the player already holds this playlist,
    * the adapter gets the cache and a sync starts. On disconnect the adapter loses its cache so
    * rows stop showing cache states.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
         cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
         cacheBound = true;
         // The preload completes asynchronously; its LOADED broadcast starts another sync once the
         // file's entries are available.
         cacheService.setActiveFile("audio_cache.dat");
         cacheService.preloadFile(CACHE_FILENAME);
         if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            audioService.setUseCache(true);
         }

         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setCache(cacheService);
         }
         startCacheSync();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         cacheSnapshot = null;
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setCache((CacheSnapshot)null);
         }
      }
   };

   /**
    * Starts a fresh task on each call; tasks started with execute run one after another on
    * AsyncTask's serial executor, so overlapping calls queue rather than run side by side.
    */
   private void startCacheSync() {
      cacheSyncTask = new CacheSyncTask();
      if (cacheSyncTask != null) {
         cacheSyncTask.execute();
      }
   }

   /**
    * True only for a bound service, a non-empty file name and a file that exists at the path the
    * service gives for it; any missing piece yields false, which the sync reads as a lost file.
    */
   private boolean cachedFileExists(AudioCacheService cacheService, String fileName) {
      return cacheService != null && fileName != null && fileName.length() > 0 &&
            new File(cacheService.getFilePath(fileName)).exists();
   }

   // Brings the cache states of the playlist items in line with the files and the player state
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
      public CacheSyncTask() {
      }

      @Override
      protected void onCancelled() {
      }

      /**
       * Runs off the main thread and reads both service fields once into locals, so a disconnect
       * during the loop cannot swap them halfway. Items are matched to cache entries by uri, the
       * loop stops early when the task is cancelled, and the result is true when any cache state
       * changed so onPostExecute redraws the list.
       */
      @Override
      protected Boolean doInBackground(Void... params) {
         final AudioCacheService cacheService = Podcast11445.this.cacheService;
         final AudioService audioService = Podcast11445.this.audioService;
         boolean changed = false;
         if (playlist != null && cacheService != null) {
            boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
            boolean autoDownload = StorageUtils.isDownloadAllowed();
            if (audioService != null) {
               boolean fromService = playlist.isSamePlaylist(audioService.getPlaylist());
               // When the service plays another playlist the empty item is used, so no row here
               // counts as current.
               AudioItem currentItem = fromService ? audioService.getCurrentItem() : AudioItem.empty();
               final int count = playlist.size();
               // count is read once; the loop works on the playlist field as it is at each step,
               // so it must not be resized on the main thread while this runs.
               for (int i = 0; i < count && !isCancelled(); i++) {
                  final AudioItem item = playlist.getItem(i);
                  if (item != null) {
                     final String uri = item.uri;
                     boolean isCurrent = item.isSameAs(currentItem);
                     if (cacheService.hasCacheItem(uri)) {
                        final CacheItem cacheItem = cacheService.getCacheItem(uri);
                        // A kept item whose file vanished, or whose storage is unavailable, loses
                        // its keep flag and counts as a change.
                        if (cacheItem.keepOnDisk) {
                           // Check that it is still available
                           boolean haveFile = storageAvailable && cachedFileExists(cacheService, cacheItem.fileName);
                           if (!haveFile) {
                              cacheService.setKeepOnDisk(uri, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           // A downloaded item not yet kept is promoted to kept when its file is
                           // present, and otherwise reset to NONE, which makes the row offer
                           // download again; both count as a change.
                           boolean haveFile = storageAvailable && cachedFileExists(cacheService, cacheItem.fileName);
                           if (haveFile) {
                              cacheService.setKeepOnDisk(uri, true);
                           }
                           else {
                              cacheService.setState(uri, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }

                        final CacheItem.CacheState state = cacheItem.state;
                        // A queued item starts downloading only when downloads are allowed, it is
                        // remote and it is not a live stream.
                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                           if (item.isRemote() && !item.type.isLiveStream()) {
                              cacheService.startDownload(item.uri, false);
                           }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!fromService || !isCurrent)) {
                           // A row still marked PLAYING or STREAMING while the service is
                           // elsewhere or on another item is set to STOPPED, e.g. after the player
                           // moved on to the next track while this screen was away.
                           cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current item takes its state from the live player: STREAMING or PLAYING
                     // while playing, PAUSED when paused; a stopped player leaves the stored state
                     // as it is.
                     if (fromService && isCurrent) {
                        if (audioService.isPlaying()) {
                           if (audioService.isStreaming()) {
                              cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                           }
                           else {
                              cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                           }
                           changed = true;
                        }
                        else if (audioService.isPaused()) {
                           cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else {
               // Audio service is not bound yet
               final int count = playlist.size();
               // Without the player only file presence is checked; playback states wait until the
               // audio service connects and starts another sync.
               for (int i = 0; i < count && !isCancelled(); i++) {
                  final AudioItem item = playlist.getItem(i);
                  if (item != null) {
                     final String uri = item.uri;
                     if (cacheService.hasCacheItem(uri)) {
                        final CacheItem cacheItem = cacheService.getCacheItem(uri);
                        if (cacheItem.keepOnDisk) {
                           // Check that it is still available
                           boolean haveFile = storageAvailable && cachedFileExists(cacheService, cacheItem.fileName);
                           if (!haveFile) {
                              cacheService.setKeepOnDisk(uri, false);
                              changed = true;
                           }
                        }
                        else {
                           if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                              boolean haveFile = storageAvailable && cachedFileExists(cacheService, cacheItem.fileName);
                              if (haveFile) {
                                 cacheService.setKeepOnDisk(uri, true);
                              }
                              else {
                                 cacheService.setState(uri, CacheItem.CacheState.NONE);
                              }
                              changed = true;
                           }
                        }
                     }
                  }
               }
            }
         }
         else if (playlist != null) {
            AudioCacheService service = cacheService;
         }

         return changed;
      }

      /**
       * Runs on the main thread; a full notifyDataSetChanged is used because the task does not
       * record which rows changed.
       */
      @Override
      protected void onPostExecute(final Boolean changed) {
         if (!isCancelled() && changed && recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * True when the service is bound and its playlist passes isSamePlaylist with this one; the
    * receivers and the prev and next buttons use it to choose between service commands and local
    * changes.
    */
   private boolean isPlaylistActive() {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Creates the adapter on first use, or gives the existing one the new playlist and cache, then
    * scrolls to the saved position and runs any pending auto-play. Auto-play starts only when the
    * player is stopped, or paused on another playlist, so a track already playing or paused here
    * is not interrupted; the request is cleared either way.
    */
   private void updateRecyclerView() {
      if (recyclerView == null) return;

      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(
               new PlaylistAdapter( this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast11445 ));
      }
      else {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
            if (cacheService != null) {
               adapter.setCache(cacheService);
            }
         }
      }

      restoreListPosition();

      // Without both the playlist and the service the auto-play request stays pending for
      // audioConnection to handle.
      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean fromService = playlist.isSamePlaylist(audioService.getPlaylist());
            // Example: the player is paused on this same playlist, so the requested track is not
            // started and the paused track keeps its place.
            if (audioService.isStopped() || (audioService.isPaused() && !fromService)) {
               // Either nothing is playing, or another playlist is paused, so play this track
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else {
            if (!autoPlayFirst) {
               return;
            }
            boolean fromService = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !fromService)) {
               // Either nothing is playing, or another playlist is paused, so play this track
               playTrack(0);
            }
         }
         autoPlayFirst = false;
      }
   }

   /**
    * Reads the mode from the local playlist first, then from the service, and falls back to
    * SEQUENTIAL when neither exists.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;
      if (shuffleMode == null) {

         if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
         }
         else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         }
         else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   /**
    * Changes only the local playlist's field and shows a toast for a non-empty message; nothing is
    * written to preferences, so the mode lasts as long as that playlist object, and the receivers
    * copy it onto each newly loaded playlist.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if (playlist != null)
         playlist.shuffleMode = mode;
      if (message != null && message.length() > 0) {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         toast.setText(message);
         toast.show();
      }
   }

   /**
    * Scrolls to the index saved by saveListPosition in this activity's own preferences, or to 0
    * when none was saved.
    */
   private void restoreListPosition() {
      // Find out where we were if the activity was recreated
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int listIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }
   }

   /**
    * Stores the first fully visible row, or 0 when no row is fully visible, together with the
    * playlist's state name and current index. Called from onPause and before a refresh, so the
    * list can return to the same row after the playlist is replaced.
    */
   private void saveListPosition() {
      if (layoutManager != null) {
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
               ed.putInt("listIndex", listIndex);
               if (playlist != null) {
                  ed.putString("playerState", playlist.state.name());
                  ed.putInt("currentTrack", playlist.getCurrentIndex());
               }
               ed.commit();
            }
         }
      }
   }

   /**
    * Only the write-settings screen is handled here. If the app may now write settings and a
    * request is pending, the flow resumes at the storage permission step with the remembered sound
    * type and row; otherwise the pending pair is cleared. The super call runs for every request
    * code.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         case REQUEST_WRITE_SETTINGS:
            // The result code is not used; the permission is checked again directly because the
            // settings screen reports no grant.
            if (canWriteSettings()) {
               if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                  // Restore the previously pressed item and start the set item process again
                  setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
               }
            }
            else {
               // They haven't granted permission so cancel current set process
               pendingRequestCode = pendingTrackIndex = -1;
            }
            break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * For a manager-backed playlist, returning to this screen reads the manager's stored status:
    * EXPANDED fetches the playlist again and SAVED loads the file when it is at most a day old.
    * Any other status does nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (playlistExpandable) {
         AdLoader.onActivityRestart();
         PlaylistStatus playlistStatus = Podcast11445_PlaylistManager.readStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED) {
            // Call the playlist manager service to expand the playlist
            expandPlaylist();
         }
         else if (playlistStatus == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   /**
    * Sets up the list, restores the track info and refresh state from the bundle, then gets the
    * playlist. If the manager is not loading, a manager-backed playlist is requested (at once,
    * with maxAge 0, when track info is being restored) and any other playlist is built here from
    * the four track arrays and shown. If a load is running, a fresh start only sets the refresh
    * flags, and the spinner restarts while an expansion is in progress.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Podcast11445_activity_title);
      recyclerView = (RecyclerView)findViewById(R.id.recycler);

      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      boolean restoringTrackInfo;
      if (savedInstanceState != null) {
         // Check if we were showing the track dialog when the Activity was killed.
         restoringTrackInfo = savedInstanceState.getBoolean(DISPLAYING_TRACK_INFO);
         showingTrackInfo = restoringTrackInfo;

         lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
         // A saved pending item means a fetch was cut off by recreation, so it counts as restoring
         // track info.
         pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACKINFO);
         if (pendingTrackInfoItem != null) {
            restoringTrackInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
         trackInfoDescription= savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

         // A saved status message is put back in the title view right away.
         statusText = savedInstanceState.getString(STATUS_TEXT);
         if (statusText != null) {
            setStatusText(statusText);
         }

         progressRequested = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
         refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
         playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
      }
      else {
         restoringTrackInfo = false;
      }

      // Get any intent parameters
      Intent intent = getIntent();
      // Intent extras are read only on a fresh start, so a recreated activity does not auto-play
      // the same track again.
      if (intent != null && savedInstanceState == null) {
         // This is the index of the track to start auto playing.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      // autoPlayFirst starts off on every create; only the AutoPlayTrack extra requests auto-play
      // here.
      autoPlayFirst = false;

      // When the manager already has a load running no second request is sent, and this screen
      // relies on that load's result.
      if (!Podcast11445_PlaylistManager.isLoading(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11445_track_types, R.array.Podcast11445_track_files);
         if (playlistExpandable) {
            refreshNeeded = true;

            // 86400000 ms is 24 × 60 × 60 × 1000, one day.
            long maxAge = 86400000; // One day
            // Reload the playlist right away when track info is being restored
            if (showingTrackInfo || restoringTrackInfo) {
               maxAge = 0;
            }

            loadPlaylist(maxAge);
         }
         else {
            // We need to create the playlist so it displays
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

            // The same name, source, repeat mode and episode class are set in expandPlaylist, so
            // both paths describe the same playlist.
            builder.name = "Podcast11445/podcast_playlist_29";
            Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Podcast11445_track_files, R.array.Podcast11445_track_titles,
                  R.array.Podcast11445_track_descriptions, R.array.Podcast11445_track_types);
            tracksBuilder.source = Playlist.PlaylistSource.MANUAL;
            // playlist and audioService are still null at this point in a new instance, so
            // getShuffleMode returns SEQUENTIAL.
            tracksBuilder.shuffleMode = getShuffleMode();
            tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
            tracksBuilder.activityClassName = "com.mivorio.dev476632.app434497.Podcast11445_Episode";
            playlist = tracksBuilder.build();

            updateRecyclerView();
         }
      }
      else {
         // On recreation these flags came from the bundle; only a fresh start recomputes them.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11445_track_types, R.array.Podcast11445_track_files);
            refreshNeeded = playlistExpandable;
         }

         // See if the playlist is still expanding
         if (Podcast11445_PlaylistManager.isExpanding(this)) {
            startRefreshProgress();
         }
      }

      // Hardware volume keys change the music stream while this screen is in front.
      setVolumeControlStream( AudioManager.STREAM_MUSIC );

      AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      // The window manager service is looked up by name and cast; getDefaultDisplay can return
      // null, hence the check.
      WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }
   }

   /**
    * Final step of setting a track as ringtone, notification or alarm. It checks mounted external
    * storage, a playlist, a valid index, a non-live item and, for ringtones only, a phone radio,
    * then hands the item, the playlist folder and the type to SetRingtoneService. Each failed
    * check shows its own long toast; an invalid index leaves item null and shows the
    * could-not-get-item toast.
    */
   private void setTrackAsSound(int trackIndex, int ringtoneType) {
      if (isExternalStorageMounted()) {

         AudioItem item = null;
         if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
               item = playlist.getItem(trackIndex);
            }
            if(item != null){
               if(item.type.isLiveStream()){
                  String ringtoneName = getSoundTypeName(ringtoneType);
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream,ringtoneName), Toast.LENGTH_LONG).show();
               }else{
                  // Ringtones need a phone radio; notification and alarm sounds are allowed on a
                  // device without one.
                  if(!hasPhoneRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)){
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }else{
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(intent);
                  }
               }
            }
            else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         String ringtoneName = getSoundTypeName(ringtoneType);
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneName), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Maps a RingtoneManager type to its display word for the toasts; any other type throws
    * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
    * TYPE_ALARM.
    */
   private String getSoundTypeName(int ringtoneType) {
      int ringtoneNameId;
      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            ringtoneNameId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            ringtoneNameId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            ringtoneNameId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return getString(ringtoneNameId);
   }

   /**
    * Only MEDIA_MOUNTED passes; read-only, removed and unmounted states all fail.
    */
   private static boolean isExternalStorageMounted() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * False for a null uri or one equal to lastBadHtml; while lastBadHtml is null every non-null
    * uri counts as new.
    */
   private boolean isNewHtml(String html) {
      return html != null && !html.equals(lastBadHtml);
   }

   /**
    * Used when the app may not modify system settings: it remembers the sound type and row,
    * explains why, and on OK opens the system page with startActivityForResult, so
    * onActivityResult can resume with setSoundWithPermission. Cancel and dismiss clear the pending
    * pair.
    */
   private void requestWriteSettings(int requestCode, int trackIndex) {
      // Remember what media and track to use so it can be sent to the permission handler
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;

      DialogInterface.OnClickListener writeRationalListener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  // Request permission. The answer will be received in onActivityResult
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The package URI opens this app's own write-settings page rather than the list
                  // of all apps.
                  intent.setData(Uri.parse("package:com.mivorio.dev476632.app434497"));
                  startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                  break;

               case DialogInterface.BUTTON_NEGATIVE:
                  pendingRequestCode = pendingTrackIndex = -1;
                  break;

               default:
                  pendingRequestCode = pendingTrackIndex = -1;
                  break;
            }
         }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingRequestCode = pendingTrackIndex = -1;
         }
      };

      showPermissionRationale(getString(R.string.write_settings_permission_request), writeRationalListener, cancelListener);
   }

   /**
    * Callback received when a permissions request has been completed.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // requestCode carries the sound type chosen earlier and the row comes from
      // pendingTrackIndex. An empty grantResults, which the platform sends when the request is
      // interrupted, counts as denied. The pending pair is cleared after every result, including
      // codes handed to super.
      switch (requestCode) {
         case 1:
            // Set ringtone
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            // Set notification
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            // Set alarm
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      pendingRequestCode = pendingTrackIndex = -1;
   }

   /**
    * goto_current_track is visible only when the service holds this playlist and the playlist has
    * a current index; audioConnection and the playlist receiver invalidate the menu, so this is
    * rechecked after each change.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem goToCurrent = menu.findItem(R.id.goto_current_track);
      if (goToCurrent != null) {
         boolean goToCurrentVisible = false;
         if (playlist != null && audioService != null) {
            boolean fromService = playlist.isSamePlaylist(audioService.getPlaylist());
            final int currentTrackIndex = playlist.getCurrentIndex();

            if (fromService && currentTrackIndex != -1) {
               goToCurrentVisible = true;
            }
         }
         goToCurrent.setVisible( goToCurrentVisible );
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Shows the text in the track_title view and keeps it in statusText for the bundle; the view is
    * looked up lazily because playTrack and onStop set titleView back to null.
    */
   private void setStatusText(String textToShow) {
      statusText = textToShow;
      if (titleView == null) {
         titleView = (TextView)findViewById(R.id.track_title);
      }

      if (titleView != null) {
         titleView.setText(textToShow);
      }
   }

   /**
    * Plays a row: marks it current, hands the whole playlist to the service so it plays this list,
    * and sends a PLAY intent with the index plus SEEK_TO when the cache has a saved position.
    * Without an adapter item or a bound service nothing is sent, although the playlist's current
    * index has already moved. If the service is not bound yet, it is bound with the same intent.
    */
   private void playTrack(int trackIndex) {
      if (playlist != null) {
         playlist.setCurrentIndex(trackIndex);
      }

      AudioItem item = null;
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
         item = (AudioItem)adapter.getItem(trackIndex);
      }

      if (item != null && audioService != null) {
         // Always set the playlist to make sure we are always playing this list.
         audioService.setPlaylist(playlist);
         audioService.playerType = 2;
         audioService.setUseCache(true);

         Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         playIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
         if (cacheService != null) {
            final int resumePoint = cacheService.getProgress(item.uri);
            // Only positions of 0 or more are sent; a negative value adds no SEEK_TO extra.
            if (resumePoint >= 0) {
               playIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", resumePoint);
            }
         }

         startService(playIntent);

         // Cleared so setStatusText looks the title view up again.
         titleView = null;
         if (!serviceBound) {
            serviceBinding = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
         }
      }
   }

   /**
    * Moves the seek bar and current time to the player position and reposts itself every 1000 ms
    * while playing; a position of -1 shows 0:00. Once playback pauses or stops it stops
    * rescheduling, so it must be posted again to resume.
    */
   private Runnable progressUpdater = new Runnable()
   {
      public void run() {
         if (audioService !=  null) {
            if (seekBar != null) {
               int seekPostition = audioService.getPosition();
               if (seekPostition != -1) {
                  seekBar.setProgress(seekPostition);

                  // Set the text
                  if (timeCurrentView == null) {
                     timeCurrentView = (TextView)findViewById(R.id.time_current);
                  }
                  if (timeCurrentView != null) {
                     timeCurrentView.setText(TimeFormatter.formatTime(seekPostition));
                  }
               }
               else {
                  seekBar.setProgress(seekPostition);
                  // Set the text
                  if (timeCurrentView == null) {
                     timeCurrentView = (TextView)findViewById(R.id.time_current);
                  }
                  if (timeCurrentView != null) {
                     timeCurrentView.setText("0:00");
                  }
               }

               // The repost is tied to the seek bar, so it runs on the main thread.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(this, 1000);
               }
            }
         }
      }
   };

   /**
    * Each tick toggles the time view between visible and invisible; ticks do nothing while the
    * time view has not been looked up.
    */
   private BlinkTimer blinkTimer = new BlinkTimer( new Runnable() {
            @Override
            public void run() {
               if (timeCurrentView != null) {
                  timeCurrentView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE);
                  blinkVisible = !blinkVisible;
               }
            }
         });

   /**
    * Handles player broadcasts only while the service holds this playlist, so events for another
    * screen's playlist are ignored. State changes redraw every row, position changes move the seek
    * bar and time text, and errors show their message in the title view.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // Checked first because a missing or different service playlist makes every action below
         // irrelevant to this list.
         if (!isPlaylistActive()) {
            return;
         }
         if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
            intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
            intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // A missing position extra reads as 0.
               int pos = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
               seekBar.setProgress(pos);

               // Set the text
               if (timeCurrentView == null) {
                  timeCurrentView = (TextView)findViewById(R.id.time_current);
               }
               if (timeCurrentView != null) {
                  timeCurrentView.setText(TimeFormatter.formatTime(pos));
               }
            }
         }
         else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Nothing to update here
         }
         else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
            // Nothing to update here
         }
         else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
            if (message != null) {
               setStatusText(message);
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // Nothing is shown for these broadcasts
         if ("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET".equals(action)) {
         }
         else if ("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Applies the manager's results. LOADED and EXPANDED replace the playlist with the manager's
    * last one, keep the modes the old one had, reattach it to the service and the list and refresh
    * the menu; LOADED also saves it back, and EXPANDED ends the spinner. NOT_LOADED starts an
    * expansion, and an ERROR_EXPANDING status ends the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.mivorio.dev476632.app434497.Podcast11445.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist is replaced: the service should take the new list if it
            // has none or already holds the old one.
            boolean playlistWillBeResumed = audioService != null &&
                  (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

            // Modes are read from the old playlist before it is swapped out, falling back to OFF
            // and getShuffleMode when there was none.
            Playlist.RepeatMode defaultRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // Refresh the playlist pointer as the manager will have it in memory.
            Playlist loadedPlaylist = Podcast11445_PlaylistManager.getLastPlaylist();
            // A null last playlist leaves the current one and its list untouched.
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               // Every load keeps the current repeat mode and reapplies the activity's shuffle
               // mode, so modes stored with the file are not carried over.
               playlist.repeatMode = defaultRepeatMode;
               playlist.shuffleMode = shuffleMode;

               attachPlaylist(playlist);
               updateRecyclerView();

               // The loaded playlist is saved again, now carrying the modes just applied.
               savePlaylist();

               if (playlistWillBeResumed) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }

               supportInvalidateOptionsMenu();
            }
         }
         else if ("com.mivorio.dev476632.app434497.Podcast11445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // We still need to get the online playlist
            expandPlaylist();
         }
         else if ("com.mivorio.dev476632.app434497.Podcast11445.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean playlistWillBeResumed = audioService != null &&
                  (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

            Playlist.RepeatMode defaultRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // Refresh the playlist pointer as the manager will have it in memory.
            Playlist expandedPlaylist = Podcast11445_PlaylistManager.getLastPlaylist();
            if (expandedPlaylist != null) {
               playlist = expandedPlaylist;
               playlist.repeatMode = defaultRepeatMode;
               playlist.shuffleMode = shuffleMode;

               attachPlaylist(playlist);
               updateRecyclerView();

               if (playlistWillBeResumed) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }
               supportInvalidateOptionsMenu();
            }
            stopRefreshProgress();
         }
         else if ("com.mivorio.dev476632.app434497.Podcast11445.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do once saved
         }
         else if ("com.mivorio.dev476632.app434497.Podcast11445.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS");
            if (statusName != null) {
               // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
               // constant.
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch (status) {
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

   /**
    * Reacts to cache events: status changes redraw the list, deleting a file of this playlist
    * shows a toast, a load of the shared or this screen's cache file starts a sync and redraws,
    * and non-empty error messages are shown as long toasts.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action)
               || "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            final String downloadedId = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
            if (downloadedId != null && downloadedId.length() > 0 && playlist != null) {
               playlist.indexOfUri(downloadedId);
            }
         }
         else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
            final String fileURI = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
            if (fileURI != null && fileURI.length() > 0) {
               if (playlist != null && playlist.indexOfUri( fileURI ) != -1) {
                  Toast.makeText(Podcast11445.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
               }
            }
         }
         else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
            final String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
            // Both names are accepted because cacheConnection and onStart make the first one
            // active and preload the second.
            if (filename != null && (filename.equals("audio_cache.dat") || filename.equals(CACHE_FILENAME))) {
               startCacheSync();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
         else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
            // Nothing to update here
         }
         else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
            final String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
               Toast.makeText(Podcast11445.this, errorMessage, Toast.LENGTH_LONG).show();
            }
         }
      }
   }

   /**
    * The manager saves the playlist it holds, so this one is handed over before the SAVE intent
    * starts the service; onStop skips the call while a save is already running.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast11445.PlaylistManager.action.SAVE", null, this, Podcast11445_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      // Save our current playlist into the manager so the manager can save it.
      Podcast11445_PlaylistManager.setLastPlaylist(playlist);
      startService(intent);
   }

   /**
    * Asks the manager to rebuild the playlist from the four track arrays. An empty playlist with
    * this screen's name and modes is placed in the manager first, and SAVE_AFTER_EXPANDING makes
    * it write PLAYLIST_FILENAME when done. The spinner starts now and stops on PLAYLIST_EXPANDED
    * or ERROR_EXPANDING.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast11445.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast11445_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

      builder.name = "Podcast11445/podcast_playlist_29";
      builder.source = Playlist.PlaylistSource.MANUAL;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.activityClassName = "com.mivorio.dev476632.app434497.Podcast11445_Episode";
      // Set the empty playlist in the playlist manager
      Podcast11445_PlaylistManager.setLastPlaylist(builder.build());

      intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11445_track_files);
      intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11445_track_titles);
      intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast11445_track_descriptions);
      intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11445_track_types);

      intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      // Requests saving of the playlist
      intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      // Started after the request so the spinner reflects work already queued.
      startRefreshProgress();
   }

   /**
    * Expands the refresh action view to show progress; before onCreateOptionsMenu has found the
    * item it only sets progressRequested, which that method acts on later and the bundle keeps
    * across recreation.
    */
   private void startRefreshProgress() {
      progressRequested = refreshMenuItem == null;

      if (refreshMenuItem != null) {
         MenuItemCompat.expandActionView(refreshMenuItem);
      }
   }

   /**
    * Clears the deferred request too, so a later onCreateOptionsMenu does not start a spinner for
    * finished work.
    */
   private void stopRefreshProgress() {
      progressRequested = false;

      if (refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
   }

   /**
    * Gives podcast_event: Podcast lowered to podcast, then _event appended.
    */
   private static String getEventPrefix() {
      return "Podcast".toLowerCase() + "_event";
   }

   /**
    * Opens the episode screen for a row: negative positions are ignored, the index goes in
    * TRACK_INDEX, and the playlist is parked in the manager so the episode screen can read it.
    * AdLoader may show an interstitial before ActivityLauncher starts the intent.
    */
   @Override
   public final void onEpisodeClick(int position) {
      if (position < 0) return;

      Intent intent = new Intent(this, Podcast11445_Episode.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // CLEAR_TOP closes any activities above an existing episode screen in the task instead of
      // stacking another on top.
      intent.putExtra( "TRACK_INDEX", position );
      // Set the playlist in our Manager, so it can be pulled down by the intent
      Podcast11445_PlaylistManager.setLastPlaylist(playlist);
      AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
   }

   /**
    * Item ids are row positions and group ids select the action, matching the groups added in
    * onCreateItemContextMenu. Some actions call a bound service directly; others build an intent
    * that is started as a service after the switch. Unknown groups go to the base class, while
    * known ones return true even when their condition fails.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The row position was stored as the item id by menu.add(group, position, 0, title).
      int position = item.getItemId();
      if (position != -1) {
         Intent intent = null;
         boolean trackEvent = false;
         switch (item.getGroupId()) {
            case 1:
               // Set ringtone
               if (canSetRingtone) {
                  // Before API 23 (M) canWriteSettings is always true, so only the storage
                  // permission step runs.
                  if (canWriteSettings()) {
                     setSoundWithPermission(1, position);
                  }
                  else {
                     requestWriteSettings(1, position);
                  }
               }
               break;
            case 2:
               // Set notification
               if (canSetNotification) {
                  if (canWriteSettings()) {
                     setSoundWithPermission(2, position);
                  }
                  else {
                     requestWriteSettings(2, position);
                  }
               }
               break;
            case 3:
               // Set alarm
               if (canSetAlarm) {
                  if (canWriteSettings()) {
                     setSoundWithPermission(3, position);
                  }
                  else {
                     requestWriteSettings(3, position);
                  }
               }
               break;
            case 4:
               // Share
               if (showContextShare) {
                  Intent shareIntent = null;
                  if (playlist != null) {
                     AudioItem selected = playlist.getItem(position);
                     if (selected != null) {
                        String shareText = buildListeningText(selected);
                        if (shareText.length() == 0) {
                           shareText = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                     }
                     else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if (shareIntent != null) {
                     startActivity(shareIntent);
                  }
               }
               break;
            case 6:
               // Show track info
               if (playlist != null) {
                  final AudioItem selected = playlist.getItem(position);
                  if (selected != null) {
                     pendingTrackInfoItem = selected;
                     // The spinner's onPrepareDialog starts the fetch for pendingTrackInfoItem, so
                     // the item must be set before showDialog.
                     showDialog(TRACK_INFO_PROGRESS);
                  }
               }
               break;
            case 11:
               // Download and play
               if (playlist != null) {
                  final AudioItem selected = playlist.getItem(position);
                  if (selected != null && selected.isRemote()) {
                     // Only download files that are not live streams
                     if (!selected.type.isLiveStream()) {
                        // Each download gets a new request code so its auto-play PendingIntent is
                        // not merged with an earlier one.
                        final int requestCode = RequestCodes.next();
                        final PendingIntent pendingIntent = createPlaybackPendingIntent(
                              this, playlist, position, selected.title, requestCode);

                        if (pendingIntent != null) {
                           if (cacheService != null) {
                              // With a bound cache service the download starts directly with
                              // auto-play; otherwise a DOWNLOAD intent carrying the same pending
                              // intent starts the service.
                              cacheService.startDownload(selected.uri, false, true, pendingIntent);
                           }
                           else {
                              Intent startIntent =  new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                              startIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", selected.uri);
                              startIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                              startIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", pendingIntent);
                              startService(startIntent);
                           }
                           trackEvent = true;
                        }
                        else {
                           Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                     }
                  }
               }
               break;
            case 12:
               // Download
               if (playlist != null) {
                  AudioItem selected = playlist.getItem(position);
                  if (selected != null && selected.isRemote()) {
                     // Only download files that are not live streams
                     if (!selected.type.isLiveStream()) {
                        if (cacheService != null) {
                           cacheService.startDownload(selected.uri, false);
                        }
                        else {
                           intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD",
                                 null, getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", selected.uri);
                           intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                        }
                     }
                  }
               }
               break;
            case 13:
               // Cancel download
               if (playlist != null && cacheService != null) {
                  final AudioItem selected = playlist.getItem(position);
                  if (selected != null) {
                     cacheService.cancelDownload(selected.uri);
                  }
               }
               break;
            case 14:
            case 15:
               // Stream or play
               playTrack(position);
               trackEvent = true;
               break;
            case 16:
               // Pause
               if (audioService != null && playlist != null
                     && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                  // Pause and stop act only on the row the service is playing from this playlist;
                  // for any other row no intent is built and the item still counts as handled.
                  audioService.playerType = 2;
                  audioService.setUseCache(true);

                  intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               }
               break;
            case 17:
               // Stop
               if (audioService != null && playlist != null
                     && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                  audioService.playerType = 2;
                  audioService.setUseCache(true);

                  intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               }
               break;
            case 18:
               // Rewind
               if (audioService != null && playlist != null) {
                  boolean refresh = false;
                  // On the playing row the player seeks to 0 and the saved progress is zeroed; on
                  // any other row only the saved progress is zeroed, which needs the cache
                  // service. The list redraws when either happened.
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                     audioService.playerType = 2;
                     audioService.setUseCache(true);
                     audioService.seekTo(0);
                     if (cacheService != null) {
                        cacheService.setProgress( playlist.getUri(position), 0);
                     }
                     refresh = true;
                  }
                  else if (cacheService != null) {
                     cacheService.setProgress(playlist.getUri(position), 0);
                     refresh = true;
                  }

                  if (refresh) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            case 19:
               // Delete the cached file
               if (playlist != null) {
                  AudioItem selected = playlist.getItem(position);
                  if (selected != null) {
                     if (cacheService != null) {
                        cacheService.deleteCachedFile(selected.uri);
                     }
                     else {
                        intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE",
                              null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", selected.uri);
                     }
                  }
               }
               break;
            default:
               return super.onContextItemSelected(item);
         }

         if (intent != null) {
            startService(intent);
         }
         if (trackEvent) {
            getEventPrefix();
            getActivityTitleForAnalytics();
         }
         return true;
      }
      return super.onContextItemSelected(item);
   }

   /**
    * Builds share text: the title, then artist, album and date in parentheses joined by commas,
    * then a space and the uri, all wrapped by R.string.listening_to. Example: title Ep 5, artist
    * Ann and album Talks with no date give Ep 5 (Ann, Talks) followed by the uri. Without a title
    * only the uri is used, and a null item wraps an empty string.
    */
   private String buildListeningText(AudioItem selected) {
      String shareText = "";
      if (selected != null) {
         final String selTitle = selected.title;
         if (selTitle != null && selTitle.length() > 0) {
            String artist = selected.artist;
            String album = selected.album;
            String date = selected.date;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasDate = date != null && date.length() > 0;
            if (hasArtist || hasAlbum || hasDate) {
               shareText = selTitle + " (";
               if (hasArtist) {
                  shareText += artist;
                  if (hasAlbum) shareText += ", " + album;
                  if (hasDate) {
                     // The date text is parsed and shown as an abbreviated date without time, in
                     // the device locale.
                     final Date microsoftDate = DateParser.parse(date);
                     shareText += ", " + DateUtils.formatDateTime(this, microsoftDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
               }
               else {
                  if (hasAlbum) {
                     shareText += album;
                     if (hasDate) {
                        final Date microsoftDate = DateParser.parse(date);
                        shareText += ", " + DateUtils.formatDateTime(this, microsoftDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                     }
                  }
                  else {
                     if (hasDate) {
                        final Date microsoftDate = DateParser.parse(date);
                        shareText += DateUtils.formatDateTime(this, microsoftDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                     }
                  }
               }
               shareText += ")";
            }
            else {
               shareText = selTitle;
            }
            // The uri follows after one space, or stands alone if nothing came before it.
            shareText = (shareText.length() > 0 ? shareText + " " : shareText) + selected.uri;
         }
         else {
            final String fileURL = selected.uri;
            if (fileURL != null && fileURL.length() > 0) {
               shareText = selected.uri;
            }
         }
      }

      shareText = getString(R.string.listening_to, shareText);

      return shareText;
   }

   /**
    * Builds the row's long-press menu from its cache and player state. Remote items not yet cached
    * get download, stream, pause, stop and rewind entries chosen by cache state; cached or local
    * items get play, pause, stop, rewind and delete chosen by the playlist state. Without a cache
    * service only share can appear. Group ids here must match the cases in onContextItemSelected.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      if (playlist != null && playlist.isValidIndex(position)) {
         final AudioItem selected = playlist.getItem(position);
         if (selected != null) {
            menu.setHeaderTitle(selected.title);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (cacheService != null) {
            boolean fromThis;
            if (selected != null && selected.isRemote() && !selected.isLocalFile() && !cacheService.isCacheAvailable(selected.uri)) {
               if (downloadMenuEnabled) {
                  CacheItem.CacheState downloadState = cacheService.getState(selected.uri);
                  // Download is offered unless the item is queued, downloading, downloaded or
                  // playing; download-and-play is also withheld while it streams.
                  boolean downloadable = downloadState != CacheItem.CacheState.QUEUED
                        && downloadState != CacheItem.CacheState.DOWNLOADING
                        && downloadState != CacheItem.CacheState.DOWNLOADED
                        && downloadState != CacheItem.CacheState.PLAYING;
                  if (downloadable) {
                     if (cacheService.getState( selected.uri ) != CacheItem.CacheState.STREAMING) {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                     }
                     menu.add(12, position, 0, R.string.audio_context_menu_download);
                  }
               }

               boolean isDownloading = cacheService.getState(selected.uri) == CacheItem.CacheState.DOWNLOADING;
               if (isDownloading) {
                  menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
               }

               CacheItem.CacheState streamState = cacheService.getState(selected.uri);
               // Stream is offered unless the item is already streaming, downloading, downloaded
               // or playing.
               boolean streamable = streamState != CacheItem.CacheState.STREAMING
                     && streamState != CacheItem.CacheState.DOWNLOADING
                     && streamState != CacheItem.CacheState.DOWNLOADED
                     && streamState != CacheItem.CacheState.PLAYING;
               if (streamable) {
                  menu.add(14, position, 0, R.string.audio_context_menu_stream);
               }

               // fromThis means the service holds this playlist and this row is its current one.
               fromThis = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
               if (fromThis && audioService.isPlaying()) {
                  menu.add(16, position, 0, R.string.audio_context_menu_pause);
               }
               if (fromThis && (audioService.isPlaying() || audioService.isPaused())) {
                  menu.add(17, position, 0, R.string.audio_context_menu_stop);
                  // Rewind needs a player position past 0 on the active row, or a saved progress
                  // past 0 on any other row.
                  if (audioService != null && audioService.getPosition() > 0) {
                     menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                  }
               }
               else if (cacheService.getProgress(selected.uri) > 0) {
                  menu.add(18, position, 0, R.string.audio_context_menu_rewind);
               }
            }
            else {
               fromThis = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

               // Uses the playlist's own state, which attachPlaylist copies from the service.
               AudioService.PlaybackState state = playlist.state;

               // Play is shown for every row except the current row while it plays.
               if (!fromThis || state != AudioService.PlaybackState.Playing) {
                  menu.add(15, position, 0, R.string.audio_context_menu_play);
               }

               if (fromThis) {
                  if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                     menu.add(16, position, 0, R.string.audio_context_menu_pause);
                  }
                  // Stop is offered for the current row in any state but Stopped, e.g. Paused or
                  // Preparing.
                  if (state != AudioService.PlaybackState.Stopped) {
                     menu.add(17, position, 0, R.string.audio_context_menu_stop);
                  }

                  if (audioService != null && audioService.getPosition() > 0 ) {
                     menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                  }
               }
               else  {
                  if (cacheService.getProgress(selected.uri) > 0) {
                     menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                  }
               }

               // Only offer delete for a file that is in the cache
               if (selected != null && cacheService.isCacheAvailable(selected.uri)) {
                  menu.add(19, position, 0, R.string.audio_context_menu_delete);
               }
            }
         }

         if (showContextShare) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   // Hands the new playlist to the audio service, keeping the track the service is on
   private void attachPlaylist(Playlist newPlaylist) {
      // Hands newPlaylist to the service. When the service holds a playlist that does not match
      // the current field but is the same playlist as the new one, the current index is carried
      // over; a different playlist on the service makes the method return without handing anything
      // over. The service's playback state is copied onto the new playlist before setPlaylist.
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.isDebugEnabled();
            if (!servicePlaylist.matches((Object) playlist)) {
               if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }
               int index = servicePlaylist.getCurrentIndex();
               // The service's index is kept only when it still points at the item the player is
               // on; otherwise the playing item is looked up in the new list, first by equality,
               // then by uri. Example: after a refresh the item at index 4 changed, the playing
               // item is found at 6, and 6 becomes current; if it is not found, the index stays
               // unchanged.
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  }
                  else {
                     index = -1;
                  }
               }
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The new object takes the player's state, so the menu and rows show Playing, Paused
            // or Stopped correctly.
            newPlaylist.state = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 2;
      }
   }

   /**
    * Binds the audio service with a START action, starts and binds the cache service so it keeps
    * running after unbinding until it stops itself, and registers four local receivers. The
    * binding flags and null checks keep a repeated onStart from binding or registering twice, and
    * onStop undoes each step. A cache service still bound is just pointed at its files again.
    */
   @Override
   public void onStart() {
      super.onStart();

      playMode = PodcastPreferences.getDefaultPlayMode(this);

      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         Intent playIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, this, AudioService.class);
         playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
         bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }

      if (!cacheBound && !cacheBinding) {
         cacheBinding = true;
         Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
         startService(intent);
         // BIND_IMPORTANT raises the cache service's scheduling importance to match this client.
         bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
      }
      else if (cacheBound && cacheService != null) {
         cacheService.setActiveFile("audio_cache.dat");
         cacheService.preloadFile(CACHE_FILENAME);
      }

      // Broadcast receivers are registered in code
      if (cacheReceiver == null) {
         // The actions listed must match those tested in AudioCacheServiceReceiver; intents with
         // no category still match a filter that only adds CATEGORY_DEFAULT.
         IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
         cacheFilter.addAction( "com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE" );
         cacheFilter.addAction( "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE" );
         cacheFilter.addAction( "com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED" );
         cacheFilter.addAction( "com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED" );
         cacheFilter.addAction( "com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED" );
         cacheFilter.addAction( "com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR" );
         cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
         cacheReceiver = new AudioCacheServiceReceiver();
         if (cacheReceiver != null) {
            localBroadcastManager.registerReceiver( cacheReceiver, cacheFilter );
         }
      }

      if (audioReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
         filter.addAction( "com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED" );
         filter.addAction( "com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED" );
         filter.addAction( "com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED" );
         filter.addAction( "com.mivorio.dev476632.app434497.broadcast.ERROR" );
         filter.addCategory( Intent.CATEGORY_DEFAULT );
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) {
            localBroadcastManager.registerReceiver( audioReceiver, filter );
         }
      }

      if ( ringtoneReceiver == null ) {
         IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction( "com.mivorio.dev476632.app434497.SetRingtoneService.ERROR" );
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            localBroadcastManager.registerReceiver( ringtoneReceiver, ringtoneFilter );
         }
      }

      if ( playlistReceiver == null ) {
         IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev476632.app434497.Podcast11445.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction( "com.mivorio.dev476632.app434497.Podcast11445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
         playlistFilter.addAction( "com.mivorio.dev476632.app434497.Podcast11445.PlaylistManager.broadcast.PLAYLIST_SAVED" );
         playlistFilter.addAction( "com.mivorio.dev476632.app434497.Podcast11445.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
         playlistFilter.addAction( "com.mivorio.dev476632.app434497.Podcast11445.PlaylistManager.broadcast.ERROR" );
         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            localBroadcastManager.registerReceiver( playlistReceiver, playlistFilter );
         }
      }
   }

   /**
    * Inflates the list menu and keeps or removes the share item. When refreshNeeded the refresh
    * item is remembered and any spinner requested earlier starts now; otherwise it is removed and
    * refreshMenuItem is null, so progress calls only set flags.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.podcast_list_options_menu, menu);

      if (showShareAction) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      // refreshNeeded is true only for a manager-backed playlist, so a resource-built list has no
      // refresh item.
      if (refreshNeeded) {
         refreshMenuItem = menu.findItem(R.id.refresh);

         // Start the progress if it was requested before the menu was ready
         if (progressRequested) {
            startRefreshProgress();
         }
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   /**
    * Creates the managed dialogs. The info dialog inflates a new view, kept in trackInfoView for
    * onPrepareDialog and onSaveInstanceState, and clears showingTrackInfo on OK or cancel. The
    * spinner is indeterminate, and cancelling it stops the running fetch and forgets it so no
    * result is shown later.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch (id) {
         case TRACK_INFO_DIALOG:
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            return new AlertDialog.Builder(this)
                  .setCancelable(true)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                     }
                  })
                  .create();
         // Cancel removes the dialog only while a task runs; with no task the platform dismisses
         // it and the next showDialog reuses it.
         case TRACK_INFO_PROGRESS:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;
                     removeDialog(TRACK_INFO_PROGRESS);
                  }
               }
            });
            return progressDialog;
         default:
            return super.onCreateDialog(id);
      }
   }

   /**
    * Runs before each show. For the info dialog it fills the title, using the no-title text when
    * empty, and hides artist, album, year, listener stats and description with their heading and
    * line when empty, then restores the description scroll offset. For the spinner it starts the
    * fetch: live streams fetch listener stats unless their uri equals lastBadHtml, assets read
    * tags from their file under the playlist folder, and any other item reads stream metadata.
    * With no pending item the spinner is removed.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
         case TRACK_INFO_DIALOG:
            if (showingTrackInfo && trackInfoView != null) {
               String tempStr;
               // Get title and when there is no title use "No Title"
               TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
               if (title != null) {
                  title.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
               }

               // Get artist and when there is no artist hide the artist section
               View heading = trackInfoView.findViewById(R.id.artist_heading);
               View line = trackInfoView.findViewById(R.id.artist_line);
               TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                  if (heading != null) heading.setVisibility(View.GONE);
                  if (line != null) line.setVisibility(View.GONE);
                  if (artist != null) artist.setVisibility(View.GONE);
               }
               else {
                  if (heading != null) heading.setVisibility(View.VISIBLE);
                  if (line != null) line.setVisibility(View.VISIBLE);
                  if (artist != null) {
                     tempStr = trackInfoArtist;
                     artist.setText(tempStr);
                     artist.setVisibility(View.VISIBLE);
                  }
               }

               // Get album and when there is no album hide the album section
               heading = trackInfoView.findViewById(R.id.album_heading);
               line = trackInfoView.findViewById(R.id.album_line);
               TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                  if (heading != null) heading.setVisibility(View.GONE);
                  if (line != null) line.setVisibility(View.GONE);
                  if (album != null) album.setVisibility(View.GONE);
               }
               else {
                  if (heading != null) heading.setVisibility(View.VISIBLE);
                  if (line != null) line.setVisibility(View.VISIBLE);
                  if (album != null) {
                     tempStr = trackInfoAlbum;
                     album.setText(tempStr);
                     album.setVisibility(View.VISIBLE);
                  }
               }

               // Get year and when there is no year hide the year section
               heading = trackInfoView.findViewById(R.id.year_heading);
               line = trackInfoView.findViewById(R.id.year_line);
               TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear == null || trackInfoYear.length() == 0) {
                  if (heading != null) heading.setVisibility(View.GONE);
                  if (line != null) line.setVisibility(View.GONE);
                  if (year != null) year.setVisibility(View.GONE);
               }
               else {
                  if (heading != null) heading.setVisibility(View.VISIBLE);
                  if (line != null) line.setVisibility(View.VISIBLE);
                  if (year != null) {
                     tempStr = trackInfoYear;
                     year.setText(tempStr);
                     year.setVisibility(View.VISIBLE);
                  }
               }

               // Get Shoutcast and when there is none hide the Shoutcast section
               heading = trackInfoView.findViewById(R.id.shoutcast_heading);
               line = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                  if (heading != null) heading.setVisibility(View.GONE);
                  if (line != null) line.setVisibility(View.GONE);
                  if (shoutcast != null) shoutcast.setVisibility(View.GONE);
               }
               else {
                  if (heading != null) heading.setVisibility(View.VISIBLE);
                  if (line != null) line.setVisibility(View.VISIBLE);
                  if (shoutcast != null) {
                     tempStr = trackInfoShoutcast;
                     shoutcast.setText(tempStr);
                     shoutcast.setVisibility(View.VISIBLE);
                  }
               }

               // Get description and when there is none hide the description section
               heading = trackInfoView.findViewById(R.id.description_heading);
               line = trackInfoView.findViewById(R.id.description_line);
               TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                  if (heading != null) heading.setVisibility(View.GONE);
                  if (line != null) line.setVisibility(View.GONE);
                  if (description != null) description.setVisibility(View.GONE);
               }
               else {
                  if (heading != null) heading.setVisibility(View.VISIBLE);
                  if (line != null) line.setVisibility(View.VISIBLE);
                  if (description != null) {
                     tempStr = trackInfoDescription;
                     description.setText(tempStr);
                     description.setVisibility(View.VISIBLE);

                     // Get the scroll view and move to the last scroll position shown
                     final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        // Posted so the scroll runs after layout, when the view has a height to
                        // scroll within.
                        scrollView.post(new Runnable() {
                           @Override
                           public void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
            }
            break;
         case TRACK_INFO_PROGRESS:
            if (pendingTrackInfoItem != null) {
               final AudioItem trackInfoItem = pendingTrackInfoItem;

               if (trackInfoItem.type.isLiveStream()) {
                  // Only do this for a new html document
                  if (isNewHtml(trackInfoItem.uri)) {
                     pendingTrackInfoItem = trackInfoItem;
                     RemoteTrackInfoTask.FetchListener listener = new AudioFetchListener(this, trackInfoItem);

                     RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                     trackInfoTask = remoteTask;
                     remoteTask.execute(new String[]{trackInfoItem.uri});
                  }
                  else {
                     // A repeated uri skips the network and shows the dialog without listener
                     // stats.
                     onTrackInfoReady(trackInfoItem, ListenerStats.empty());
                  }
               }
               else {
                  pendingTrackInfoItem = trackInfoItem;

                  TrackInfoListener listener = new TrackInfoLoadedListener(this, trackInfoItem);

                  if (trackInfoItem.isAsset()) {
                     AssetInfoLoader assetTask = new AssetInfoLoader(listener);
                     trackInfoTask = assetTask;

                     try {
                        String fileName = trackInfoItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder audio and uri ep1.mp3 open audio/ep1.mp3; a null or
                        // empty folder opens ep1.mp3.
                        String filename = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd works only for assets stored uncompressed; an IOException falls
                        // back to showing just the title and description.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                     }
                     catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null) {
                           handler.post(new Runnable() {
                              @Override
                              public void run() {
                                 removeDialog(TRACK_INFO_PROGRESS);

                                 trackInfoTitle = trackInfoItem.title;
                                 trackInfoShoutcast = "";
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";
                                 trackInfoDescription = trackInfoItem.description;

                                 showingTrackInfo = true;
                                 showDialog(TRACK_INFO_DIALOG);
                              }
                           });
                        }
                     }
                  }
                  else {
                     StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                     trackInfoTask = streamTask;
                     streamTask.execute(new String[]{trackInfoItem.uri});
                  }
               }
            }
            else {
               if (handler != null) {
                  handler.post(new Runnable() {
                     @Override
                     public void run() {
                        removeDialog(TRACK_INFO_PROGRESS);
                     }
                  });
               }
            }
            break;
      }
   }

   /**
    * Cancels a running fetch so it cannot post into a destroyed activity, and drops the service
    * reference.
    */
   @Override
   public void onDestroy() {
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackInfoItem = null;
      audioService = null;

      super.onDestroy();
   }

   /**
    * Saves what onCreate reads back: the pending fetch item, lastBadHtml, whether the info dialog
    * shows and all its texts, the description scroll offset read from the live view, and the
    * refresh and status state.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (pendingTrackInfoItem != null) {
         outState.putParcelable(GETTING_TRACKINFO, pendingTrackInfoItem);
      }
      outState.putString(LAST_BAD_7_HTML, lastBadHtml);
      outState.putBoolean(DISPLAYING_TRACK_INFO, showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         // Remember how far the track info was scrolled
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            // The offset is read from the view here because it changes by user scrolling without
            // updating the field.
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
         }
      }
      outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
      outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
      outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
      outState.putString(TRACK_INFO_YEAR, trackInfoYear);
      outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
      outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
      outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressRequested);
      outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
      outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
      outState.putString(STATUS_TEXT, statusText);
   }

   /**
    * The flag is set during a configuration change and cleared again in the next onPause.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * The list position is saved on every pause, so restoreListPosition finds it after rotation or
    * a return.
    */
   @Override
   public void onPause() {
      super.onPause();

      saveListPosition();

      retainingInstance = false;
   }

   /**
    * Handles the transport and mode buttons. Play hands this playlist to the service and plays its
    * current index, or 0 with no playlist; pause and stop go to the service whatever it plays.
    * Previous and next use the service when it holds this playlist, otherwise they move only the
    * local current index and redraw. Shuffle toggles SEQUENTIAL and SHUFFLE, and repeat cycles
    * OFF, ONE_TRACK, ALL_TRACKS.
    */
   @Override
   public void onClick(View v) {
      if (v == null) return;

      int actionId = v.getId();

      if (actionId == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // A playlist with no current index sends its -1 as TRACK_INDEX.
            playIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            startService(playIntent);

            getEventPrefix();
            getActivityTitleForAnalytics();
         }
      }
      else if (actionId == R.id.pause) {
         if (audioService != null) {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if (actionId == R.id.stop) {
         if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if (actionId == R.id.prev) {
         if (isPlaylistActive()) {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else {
            // Locally only the highlighted row moves; nothing plays until the user starts
            // playback.
            if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      }
      else if (actionId == R.id.next) {
         if (isPlaylistActive()) {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else {
            if (playlist != null) {
               playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      }
      else if (actionId == R.id.indicator_shuffle) {
         String message = "";
         Playlist.ShuffleMode shuffleMode = getShuffleMode();

         // Any mode other than SEQUENTIAL turns shuffle off, so the toggle always lands on one of
         // the two.
         switch (shuffleMode) {
            case SEQUENTIAL:
               shuffleMode = Playlist.ShuffleMode.SHUFFLE;
               message = getString(R.string.audio_shuffle_is_on);
               break;
            default:
               shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
               message = getString(R.string.audio_shuffle_is_off);
               break;
         }
         setShuffleMode(shuffleMode, message);
      }
      else if (actionId == R.id.indicator_repeat) {
         // Move to the next item in the circular list.
         Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
         // Example: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF; any
         // other value is left as it is.
         switch (repeatMode) {
            case OFF:
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
            default:
               break;
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Podcast11445_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Podcast";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Undoes onStart: saves a manager-backed playlist unless a save is running, cancels the sync,
    * unbinds the audio service, detaches the cache from the adapter, asks the cache service to
    * save, unbinds it and clears its field, unregisters the receivers, drops the cached views and
    * stops the spinner. The binding flags are reset, so the next onStart binds again.
    */
   @Override
   public void onStop() {
      super.onStop();

      // Don't attempt to save it while a save is in progress.
      if (playlistExpandable && !Podcast11445_PlaylistManager.isSaving(this)) {
         savePlaylist();
      }

      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      if (serviceBound) {
         unbindService(audioConnection);
         serviceBound = false;
         serviceBinding = false;
      }

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
         adapter.setCache( (CacheSnapshot)null );
      }

      // Runs before cacheService is set to null below, because it is given the bound service.
      AudioCacheService.requestSaveCache(this, cacheService);
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
         cacheBinding = false;
         cacheService = null;
      }

      if (cacheReceiver != null) {
         localBroadcastManager.unregisterReceiver( cacheReceiver );
         cacheReceiver = null;
      }

      if (audioReceiver != null) {
         localBroadcastManager.unregisterReceiver( audioReceiver );
         audioReceiver = null;
      }

      if (ringtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver( ringtoneReceiver );
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null) {
         localBroadcastManager.unregisterReceiver( playlistReceiver );
         playlistReceiver = null;
      }

      titleView = null;
      seekBar = null;

      stopRefreshProgress();
   }

   /**
    * A colour of -1 is ignored, leaving the previous swatch.
    */
   @Override
   protected void onToolbarSwatchReady(int primaryColorInt, int swatchPosition) {
      if (primaryColorInt != -1) {
         swatchColor = primaryColorInt;
      }
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Share prefers the player's now-playing text and current uri when the service is active, then
    * the playlist's current item, then the app name. Refresh saves the list position and expands
    * the playlist. goto_current_track opens the episode screen only when the service plays this
    * playlist, else it shows a toast. Repeat and shuffle items apply silently and count as handled
    * only with a playlist. Any intent left set is started.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {

      boolean handled = false;
      Intent intent = null;
      int selectedId = item.getItemId();
      switch (selectedId) {
         case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            break;
         case R.id.share:
            handled = true;

            String listeningStr = "";
            if (audioService != null && audioService.isActive()) {
               String title = audioService.getNowPlayingText();
               // The no_track text means nothing is playing, so it is not shared; the uri alone
               // may still follow.
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                  listeningStr = getString(R.string.listening_to, title);
               }

               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null) {
                  if (listeningStr.length() > 0) {
                     listeningStr += " ";
                  }
                  listeningStr += currentItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
               listeningStr = buildListeningText(playlist.getCurrentItem());
            }

            if (listeningStr.length() == 0) {
               listeningStr = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
            }

            Intent shareIntent = new Intent( Intent.ACTION_SEND );
            shareIntent.setType( "text/plain" );
            shareIntent.putExtra( Intent.EXTRA_TEXT, listeningStr );
            startActivity( shareIntent );
            break;

         case R.id.refresh:
            handled = true;
            // Update the current list position in preferences so we return to this position when needed.
            saveListPosition();

            // Now get the playlist
            expandPlaylist();

            getEventPrefix();
            getActivityTitleForAnalytics();
            break;
         case R.id.goto_current_track:
            handled = true;

            // The intent stays null unless the service holds this playlist with a current index,
            // which leads to the toast below.
            if (playlist != null && audioService != null) {
               boolean fromService = playlist.isSamePlaylist(audioService.getPlaylist());
               final int trackIndex = playlist.getCurrentIndex();
               if (fromService && trackIndex != -1) {
                  intent = new Intent( this, Podcast11445_Episode.class );
                  intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                  intent.putExtra( "TRACK_INDEX", trackIndex );
                  // Set the playlist in our Manager, so it can be pulled down by the intent
                  Podcast11445_PlaylistManager.setLastPlaylist(playlist);
               }
            }
            if (intent == null) {
               Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
            }
            break;
         case R.id.stop:
            handled = true;
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
         case R.id.repeat_mode_off:
            if (playlist != null) {
               handled = true;
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               handled = true;
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               handled = true;
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            break;
         case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
               handled = true;
               setShuffleMode(shuffleMode, null);
            }
            break;
         }
         case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            if (playlist != null) {
               handled = true;
               setShuffleMode(shuffleMode, null);
            }
            break;
         }
         default:
            break;
      }

      if (intent != null) {
         startActivity(intent);
         handled = true;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdLoader.loadBanner(this, contentAdLayout);
   }

   /**
    * Before API 23 (M) apps may write system settings without asking, so only M and later check
    * Settings.System.canWrite.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
   }

   /**
    * True unless the telephony manager reports PHONE_TYPE_NONE; without a telephony manager a
    * radio is assumed.
    */
   private boolean hasPhoneRadio() {
      boolean hasRadio = true;
      TelephonyManager manager = ((TelephonyManager)this.getSystemService(TELEPHONY_SERVICE));
      if (manager != null) {
         int phoneType = manager.getPhoneType();
         hasRadio = phoneType != TelephonyManager.PHONE_TYPE_NONE;
      }
      return hasRadio;
   }

/**
 * Static nested listener that feeds a non-live fetch result back to its activity; it holds the
 * activity as an explicit field rather than as an outer instance.
 */
static final class TrackInfoLoadedListener implements TrackInfoListener {
    /**
     * The enclosing class's top-level context.
     */
    final Podcast11445 owner;

    /**
     * Item representing the audio resource for which information is being fetched.
     */
    final AudioItem item;


    TrackInfoLoadedListener(Podcast11445 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }


    /**
     * Shows the fetched tags: title and description come from the item, artist, album and year
     * from the result, or are empty when it is null, and the listener section is always empty. The
     * spinner is removed and the fetch forgotten first, then the old info dialog is discarded so
     * showDialog builds a new one from these values.
     */
    @Override
    public final void onTrackInfo(TrackInfo fetchResult) {
        owner.removeDialog(TRACK_INFO_PROGRESS);
        owner.resetTrackInfo();

        // Show the track info that was fetched, or empty fields where none was fetched.
        owner.trackInfoTitle = item.title;
        if (fetchResult != null) {
            owner.trackInfoArtist = fetchResult.artist;
            owner.trackInfoAlbum = fetchResult.album;
            owner.trackInfoYear = fetchResult.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // All fields are set before this call and before showDialog, so both see the new
        // values.
        owner.prepareTrackInfoDialog();
        owner.showDialog(TRACK_INFO_DIALOG);
    }

}
}
