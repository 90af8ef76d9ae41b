/*
 * Runs a podcast episode list screen: it shows a playlist in a RecyclerView and turns taps,
 * context-menu choices and options-menu choices into intents or direct calls on a bound playback
 * service and a bound download-cache service. The playlist is either built straight from four
 * resource arrays or produced by the Podcast10700_PlaylistManager service. That service reports
 * back through local broadcasts, and PlaylistManagerReceiver installs the result, syncs it with
 * the playback service and redraws the list. onStart binds both services and registers four local
 * receivers, and onStop undoes all of that, saves the playlist and asks for the cache to be saved.
 * Each time a service connects, a background CacheSyncTask reconciles cache states with files on
 * disk and with the current track. Track details and ringtone setting are multi-step flows: a
 * progress dialog starts a fetch that later opens the info dialog, and a permission round trip
 * carries the chosen item in pending fields.
 */
package com.mivorio.dev476632.app434497;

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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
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

/**
 * Activity that listens for its own play controls, episode row clicks and per-row context-menu
 * creation from PlaylistAdapter. Its fields fall into groups: service references with their bound
 * flags, broadcast receivers that exist only between onStart and onStop, track-info dialog content
 * that survives recreation through the saved-state Bundle, and a pending permission request that
 * is parked while the user answers a system prompt.
 */
public class Podcast10700
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Static, so all instances share it; it is set to true in the static block, and while it is true
   * the download entries can appear in onCreateItemContextMenu.
   */
  private static boolean downloadEnabled;
  /**
   * One checker shared by all instances; isParentReachable asks it about this activity with the
   * key "material".
   */
  private static MivorioActivity.ParentChecker navigationChecker;
  /**
   * Set when audioConnection connects and cleared only in onDestroy, so it can still be non-null
   * after onStop has unbound; most methods therefore null-check it rather than rely on
   * audioServiceBound.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Together with cacheServiceStarted this stops onStart from starting and binding the cache
   * service a second time; onStop resets both to false after unbinding.
   */
  private boolean cacheServiceBound;
  private boolean cacheServiceStarted;
  private AudioCacheService audioCacheService;
  private AudioCacheServiceReceiver cacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Holds only the most recently started sync task, which is the one onStop cancels.
   */
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Dialog 2 shows these track-info values. fillTrackInfo fills them, and onSaveInstanceState and
   * onCreate carry them across recreation, so the dialog can be rebuilt without fetching again.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose details are being fetched for dialog 3; non-null means a fetch is in flight. It
   * is saved as a Parcelable, and in onCreate its presence counts as "dialog involvement" when
   * choosing a playlist max age.
   */
  AudioItem pendingTrackInfo;
  TrackInfoTask trackInfoTask;
  /**
   * Last live-stream uri whose listener-stats fetch ended with error code -3 or -1; isNewBadHtml
   * compares against it so that uri is not fetched again. Volatile makes a write from one thread
   * visible to reads on another.
   */
  volatile String lastBadHtml;
  /**
   * True when the track resource arrays have to be expanded by the playlist manager rather than
   * turned into a playlist in place. It decides whether onStop saves, onRestart reloads, and a
   * refresh action exists.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 starts as soon as both the playlist and the playback service are ready;
   * each consumer clears it, so playback starts at most once.
   */
  private boolean startPlaybackPending;
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * refreshItem is the options-menu refresh entry, or null before the menu exists or when no
   * refresh action is wanted. refreshInProgress remembers a progress display requested while the
   * item was null, so onCreateOptionsMenu can replay it. needRefreshAction decides whether the
   * entry is kept at all.
   */
  private MenuItem refreshItem;
  private boolean refreshInProgress;
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheSnapshot cacheSnapshot;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private int toolbarColor;
  private String statusText;
  /**
   * -1 until onCreate resolves this activity's index through AppUtils. The share fallback text
   * uses it to name the app.
   */
  int defaultSourceId = -1;
  /**
   * Ringtone group (1 to 3) and playlist position parked while a permission prompt or the system
   * settings screen is up; -1 in both means nothing is pending, and every exit path of the flow
   * resets them.
   */
  private int pendingPermissionGroup = -1;
  private int pendingPermissionItem = -1;
  private PlayMode streamMode = PlayMode.STREAM;
  /**
   * A single Toast reused for shuffle and repeat messages, so quick taps replace the visible text
   * instead of queuing new toasts.
   */
  private Toast toast = null;
  private int textColor = -536870913;
  private int highlightColor = -536870913;
  private boolean audioServiceBound = false;
  private boolean audioServiceStarting = false;
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;
  private boolean blinkOn = false;
  /**
   * Created when the activity is constructed, so runnables posted to it run on the main thread
   * even when a fetch callback fires elsewhere.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Track index requested through the launching intent's "AutoPlayTrack" extra. It is read only on
   * a fresh start and reset to -1 once used.
   */
  private int autoPlayIndex = -1;
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      // The binder holds the service through a reference whose get() may return null, which is why
      // the playlist block below also checks audioService.
      audioService = ((AudioService)((ServiceBinder)service).serviceReference.get());
      audioServiceBound = true;
      isVerbose();
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // If the service already holds a non-empty playlist, ours is replaced by the service's
        // instance only when both are the same playlist, so index and state are shared; a
        // different playlist in the service is left alone. If the service's playlist is null or
        // empty, ours is handed over.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.playerType = 2;
            audioService.setUseCache(isUiUpdateEnabled());
            isUiUpdateEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setUseCache(isUiUpdateEnabled());
        }
        isUiUpdateEnabled();
        // The sync task copies audioService when it is created, so it has to be started after the
        // reference is set to see the current track.
        startCacheSync();
        // An explicit autoPlayIndex takes precedence over a pending start at track 0. Both markers
        // are cleared, so a reconnect does not start playback again.
        if (autoPlayIndex >= 0)
        {
          playTrack(autoPlayIndex);
          autoPlayIndex = -1;
          startPlaybackPending = false;
        }
        else if (startPlaybackPending)
        {
          playTrack(0);
          startPlaybackPending = false;
        }
      }
      // goto_current_track is visible only when the service plays this playlist, so the menu is
      // rebuilt now that the service is known.
      supportInvalidateOptionsMenu();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; the service reference stays until onDestroy.
      audioServiceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      // These two file names must match the ones AudioCacheServiceReceiver checks on LOADED; a
      // load of either file triggers a new sync and a list redraw.
      audioCacheService = ((AudioCacheService)((ServiceBinder)service).serviceReference.get());
      cacheServiceBound = true;
      audioCacheService.setActiveFile("audio_cache.dat");
      audioCacheService.preloadFile("Podcast10700_cache.dat");
      isUiUpdateEnabled();
      // The playback service is told to use the cache only when it is already playing this
      // screen's playlist.
      if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
        audioService.setUseCache(true);
      }
      // Rows read their download and progress state from the cache service, so the adapter gets
      // the new reference before the sync starts.
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCache(audioCacheService);
      }
      startCacheSync();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheServiceBound = false;
      // The snapshot belongs to the lost connection and is dropped together with the adapter's
      // cache reference.
      cacheSnapshot = null;
      isUiUpdateEnabled();
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCache(null);
      }
    }
  };
  /**
   * Each tick flips the current-time label. With blinkOn false it goes INVISIBLE and blinkOn
   * becomes true, so the next tick shows it again. Nothing happens while the view is not yet
   * looked up.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        TextView textView = currentTimeView;
        int i;
        if (blinkOn) {
          i = View.VISIBLE;
        } else {
          i = View.INVISIBLE;
        }
        textView.setVisibility(i);
        blinkOn = !blinkOn;
      }
    }
  });
  /**
   * Polls the playback position into the seek bar and time label. It posts itself again after 1000
   * ms only while the service is playing, so the loop ends by itself on pause or stop and also
   * once seekBar is null.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int i = audioService.getPosition();
          // A position of -1 means the service has none. The bar gets -1 and the label shows
          // "0:00" instead of a formatted negative time.
          if (i != -1)
          {
            seekBar.setProgress(i);
            setCurrentTimeText(formatTime(i));
          }
          else
          {
            seekBar.setProgress(i);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(Podcast10700.this.progressUpdater, 1000L);
          }
          return;
        }
        isVerbose();
      }
    }
  };
  
  static
  {
    downloadEnabled = true;
    navigationChecker = new MivorioActivity.ParentChecker();
  }
  
  /**
   * PendingIntents that differ only in extras count as equal, so each caller passes a fresh
   * requestCode; otherwise, with flags 0, an older PendingIntent holding another track's extras
   * would be returned.
   */
  static PendingIntent buildPlayPendingIntent(Context context, Playlist targetPlaylist, int trackIndex, String title, int requestCode)
  {
    return PendingIntent.getService(context, requestCode, buildPlayIntent(context, targetPlaylist, trackIndex, title), 0);
  }
  
  /**
   * The play intent for AudioService names the track index, player type 2, the playlist id when a
   * playlist is given, the manager's action prefix, and the title when it is non-empty. It also
   * carries a PendingIntent that asks the playlist manager to load the saved playlist file.
   */
  private static Intent buildPlayIntent(Context context, Playlist targetPlaylist, int trackIndex, String title)
  {
    Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
    if (targetPlaylist != null) {
      intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_ID", targetPlaylist.id);
    }
    intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_MANAGER_PREFIX", Podcast10700_PlaylistManager.getActionPrefix());
    if ((title != null) && (!title.isEmpty())) {
      intent.putExtra("com.mivorio.dev476632.app434497.extra.TITLE", title);
    }
    Intent loadIntent = Podcast10700_PlaylistManager.createLoadIntent(context, "Podcast10700_playlist.json");
    // The nested load PendingIntent also gets its own request code from RequestCodes.next(), for
    // the same equality reason as in buildPlayPendingIntent.
    intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
    return intent;
  }
  
  /**
   * Builds share text in the form "Title (Album, Artist, date) uri". For title "Ep 1" with no
   * album, artist "Ann" and a date, it gives "Ep 1 (Ann, <short date>) uri"; with only a date, "Ep
   * 1 (<short date>) uri" with no leading comma. An item without a title gives just its uri, and a
   * null item gives an empty description. The result is always wrapped in the listening_to string.
   */
  private String describeItem(AudioItem item)
  {
    String description = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String album = item.album;
        String artist = item.artist;
        String date = item.date;
        int i;
        // i, j and k are 1 when album, artist and date are non-empty; the parenthesis is added
        // only when at least one of them is set.
        if ((album != null) && (album.length() > 0)) {
          i = 1;
        } else {
          i = 0;
        }
        int j;
        if ((artist != null) && (artist.length() > 0)) {
          j = 1;
        } else {
          j = 0;
        }
        int k;
        if ((date != null) && (date.length() > 0)) {
          k = 1;
        } else {
          k = 0;
        }
        if ((i != 0) || (j != 0) || (k != 0))
        {
          String text = title + " (";
          Date parsedDate;
          if (i != 0)
          {
            text = text + album;
            if (j != 0) {
              text = text + ", " + artist;
            }
            if (k != 0)
            {
              // The parsed date is dereferenced right away, so DateParser must return a Date for
              // any non-empty date string.
              parsedDate = DateParser.parse(date);
              text = text + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (j == 0)
          {
            if (k != 0)
            {
              parsedDate = DateParser.parse(date);
              text = text + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else
          {
            text = text + artist;
            if (k != 0)
            {
              parsedDate = DateParser.parse(date);
              text = text + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          title = text + ")";
        }
        // The title is non-empty here, so a single space separates it from the uri.
        description = (title.length() > 0 ? title + " " : title) + item.uri;
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          description = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, description);
  }
  
  /**
   * Parks group and item, then makes sure external storage can be written before setting the
   * sound. Without the permission it shows a rationale when Android asks for one, or requests
   * directly. The group number is the request code, so onRequestPermissionsResult can map it back.
   * With the permission granted, groups 1, 2 and 3 become sound types 1, 2 and 4.
   */
  private void setRingtoneWithPermission(int group, int item)
  {
    pendingPermissionGroup = group;
    pendingPermissionItem = item;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            // -1 is DialogInterface.BUTTON_POSITIVE. The negative button uses the same listener
            // and lands in default, which drops the pending request.
            case -1: 
              ActivityCompat.requestPermissions(Podcast10700.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionGroup);
              return;
            default: 
              pendingPermissionGroup = -1;
              pendingPermissionItem = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, group);
      return;
    }
    switch (group)
    {
    case 1: 
      setRingtone(item, 1);
      break;
    case 2: 
      setRingtone(item, 2);
      break;
    case 3: 
      setRingtone(item, 4);
      break;
    default: 
      break;
    }
    pendingPermissionGroup = -1;
    pendingPermissionItem = -1;
  }
  
  /**
   * Asks the playlist manager to load the saved JSON playlist, passing the allowed age in
   * milliseconds; callers use 86400000 (one day) or 0. The answer arrives as a PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylistIfStale(long maxAge)
  {
    Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast10700.PlaylistManager.action.LOAD", null, this, Podcast10700_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast10700_playlist.json");
    intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }
  
  /**
   * Final step of the track-info flow. Clearing trackInfoTask and pendingTrackInfo first means a
   * later cancel of the progress dialog finds no task to cancel. The dialog work is posted to the
   * main-thread handler because fetch callbacks may arrive on another thread.
   */
  private void showTrackInfo(final AudioItem item, final ListenerStats stats)
  {
    trackInfoTask = null;
    pendingTrackInfo = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // The progress dialog (id 3) is removed before the info dialog (id 2) opens. The scroll
          // offset is reset so a new track's description starts at the top.
          removeDialog(3);
          fillTrackInfo(item, stats);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(item.uri);
        }
      });
    }
  }
  
  /**
   * Applies the mode to the service and to the playlist, then stores its enum name under
   * REPEAT_MODE with a synchronous commit. The toast appears only for a non-empty message, so
   * options-menu callers that pass null change the mode silently.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev476632.app434497.SoundBoardActivity", MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
    {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  /**
   * Stats count only when they are not the ListenerStats.empty() instance (compared by reference).
   * With stats, the title becomes the item title, two line separators and the current song title,
   * and a five-line block is built: status, current and unique listeners, peak, maximum, bitrate.
   * Artist, album and year are always cleared, so onPrepareDialog hides those sections.
   */
  private void fillTrackInfo(AudioItem item, ListenerStats stats)
  {
    String statsText;
    if ((stats != null) && (stats != ListenerStats.empty()))
    {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = (stats.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title);
      statsText = new StringBuilder()
        .append(getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate))).toString();
    }
    else
    {
      trackInfoTitle = item.title;
      statsText = "";
    }
    trackInfoShoutcast = statsText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }
  
  /**
   * The same click listener serves OK and Cancel and tells them apart by the which argument;
   * dismissing the dialog in any other way goes to the cancel listener.
   */
  private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
  }
  
  // Fixed switches of this screen; most callers ignore the result.
  private static boolean isVerbose()
  {
    return false;
  }
  
  private static boolean isNowPlayingTracked()
  {
    return false;
  }
  
  private static boolean isPlaylistTracked()
  {
    return false;
  }
  
  private static boolean isUiUpdateEnabled()
  {
    return true;
  }
  
  /**
   * True for a non-null uri that is not the last failed one; while lastBadHtml is null, any
   * non-null uri counts as new.
   */
  private boolean isNewBadHtml(String uri)
  {
    return (uri != null) && (!uri.equals(lastBadHtml));
  }
  
  private static String formatTime(int millis)
  {
    return TimeFormatter.formatTime(millis);
  }
  
  /**
   * Parks the request and, after OK, opens the system write-settings screen for this package with
   * request code 50. onActivityResult checks that code and resumes the flow when the permission
   * has been granted.
   */
  private void requestWriteSettingsPermission(int group, int item)
  {
    pendingPermissionGroup = group;
    pendingPermissionItem = item;
    showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case -1: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev476632.app434497"));
          startActivityForResult(intent, 50);
          return;
        default: 
          pendingPermissionGroup = -1;
          pendingPermissionItem = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
      }
    });
  }
  
  /**
   * Hands newPlaylist to the service, keeping the service's current track when the list is
   * replaced. If the service's playlist does not match the screen's current one, the handover goes
   * ahead only when it is the same playlist as the new one. In that case the index comes from the
   * service's playlist when its current item is the service's current item; otherwise the current
   * item is looked up in the new list by item and then by uri. For example, a stale index 3 with
   * the playing item at position 5 of the new list gives index 5. The service's playback state is
   * copied across before the handover.
   */
  private void syncPlaylistWithService(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.isDebugEnabled();
        // When the service's playlist matches the screen's, the index work is skipped and only the
        // playback state is copied.
        if (!servicePlaylist.matches(playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int i = servicePlaylist.getCurrentIndex();
          if ((i == -1) || (!AudioItem.areSame(servicePlaylist.getItem(i), audioService.getCurrentItem())))
          {
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null)
            {
              i = newPlaylist.indexOf(audioItem);
              if (i == -1) {
                i = newPlaylist.indexOfUri(audioItem.uri);
              }
            }
            else
            {
              i = -1;
            }
          }
          if (newPlaylist.isValidIndex(i)) {
            newPlaylist.setCurrentIndex(i);
          }
        }
        // If the service has no playlist, this step and the matching above are skipped and
        // newPlaylist is handed over as it is.
        newPlaylist.state = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }
  
  /**
   * The text is also kept in statusText so onSaveInstanceState can restore it; the title view is
   * looked up once and cached until playTrack or onStop drop it.
   */
  private void showStatusText(String text)
  {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }
  
  /**
   * Starts the track at index through the service. The item is read from the adapter, so nothing
   * plays before an adapter exists or while the service reference is null. A saved download
   * progress of 0 or more is passed as SEEK_TO, so playback resumes where it stopped. The service
   * is bound here when onStart's bind has not completed.
   */
  private void playTrack(int index)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem audioItem;
    if (adapter != null) {
      audioItem = (AudioItem)adapter.getItem(index);
    } else {
      audioItem = null;
    }
    if ((audioItem != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setUseCache(true);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", index);
      if (audioCacheService != null)
      {
        int i = audioCacheService.getProgress(audioItem.uri);
        if (i >= 0) {
          intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", i);
        }
      }
      startService(intent);
      // Dropping the cached title view makes showStatusText look it up again next time.
      trackTitleView = null;
      if (!audioServiceBound)
      {
        audioServiceStarting = true;
        bindService(intent, audioConnection, 1);
      }
    }
  }
  
  /**
   * Checks run in a fixed order, each ending with its own toast: storage mounted, playlist
   * present, valid index, not a live stream, and, for type 1 only, a telephony-capable device. The
   * item, playlist folder and type then go to SetRingtoneService, which reports back through
   * RINGTONE_SET or ERROR broadcasts.
   */
  private void setRingtone(int index, int type)
  {
    if (!isExternalStorageMounted())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem audioItem;
    if (playlist.isValidIndex(index)) {
      audioItem = playlist.getItem(index);
    } else {
      audioItem = null;
    }
    if (audioItem == null)
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (audioItem.type.isLiveStream())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }
    if ((!hasTelephony()) && (type == 1))
    {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_ITEM", audioItem);
    intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_TYPE", type);
    startService(intent);
  }
  
  private static Playlist.RepeatMode getRepeatModeDefault()
  {
    return Playlist.RepeatMode.OFF;
  }
  
  /**
   * Maps sound types to labels: 1 ringtone, 2 notification sound, 4 alarm sound. Any other value,
   * such as the group number 3, throws IllegalArgumentException, so callers must pass the mapped
   * type and not the menu group.
   */
  private String ringtoneTypeName(int type)
  {
    int i;
    if (type != 4)
    {
      switch (type)
      {
      case 1: 
        i = R.string.ringtone;
        break;
      case 2: 
        i = R.string.notification_sound;
        break;
      default: 
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
      }
    }
    else
    {
      i = R.string.alarm_sound;
    }
    return getString(i);
  }
  
  private static String buildAnalyticsEvent()
  {
    return "Podcast".toLowerCase() + "_event";
  }
  
  /**
   * Builds an empty playlist skeleton with the fixed id and the current shuffle mode and publishes
   * it as the manager's current playlist. It then asks the manager to fill it from the four track
   * resource arrays and save it to the JSON file. The refresh progress shows until a
   * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast10700.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast10700_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Podcast10700/podcast_playlist_6";
    builder.source = Playlist.PlaylistSource.MANUAL;
    builder.shuffleMode = resolveShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.activityClassName = "com.mivorio.dev476632.app434497.Podcast10700_Episode";
    // The skeleton has to be published before startService, because the manager reads it from this
    // shared static slot.
    Podcast10700_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast10700_track_files);
    intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast10700_track_titles);
    intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast10700_track_descriptions);
    intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast10700_track_types);
    intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast10700_playlist.json");
    intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }
  
  /**
   * Creates the adapter the first time; later calls swap in the current playlist and cache, and a
   * null cache is not pushed. The saved scroll position is restored afterwards.
   */
  private void refreshAdapter()
  {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast10700));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
        if (audioCacheService != null) {
          adapter.setCache(audioCacheService);
        }
      }
    }
    restoreListPosition();
    if ((playlist != null) && (audioService != null))
    {
      // A requested auto-play starts only if the service is stopped, or paused on another
      // playlist, so a paused track of this playlist is not restarted from the list. The request
      // is cleared whether or not it played.
      if (autoPlayIndex >= 0)
      {
        boolean bool = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!bool))) {
          playTrack(autoPlayIndex);
        }
        autoPlayIndex = -1;
      }
      else
      {
        if (!startPlaybackPending) {
          return;
        }
        boolean bool = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!bool))) {
          playTrack(0);
        }
      }
      startPlaybackPending = false;
    }
  }
  
  /**
   * Priority is the screen's playlist, then the service, then SEQUENTIAL; the local is always null
   * on entry, so the first branch always runs.
   */
  private Playlist.ShuffleMode resolveShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    if (shuffleMode == null)
    {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }
  
  /**
   * Uses the activity's private preferences; with nothing saved, the list scrolls to position 0.
   */
  private void restoreListPosition()
  {
    SharedPreferences sharedPreferences = getPreferences(0);
    if (sharedPreferences != null)
    {
      int i = sharedPreferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(i);
      }
    }
  }
  
  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }
  
  /**
   * Stores the first fully visible row, with -1 (no row fully visible) stored as 0. It also stores
   * the playlist's playback state name and current index, all in one synchronous commit.
   */
  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      int i = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (i == -1) {
        i = 0;
      }
      SharedPreferences sharedPreferences = getPreferences(0);
      if (sharedPreferences != null)
      {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", i);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  private boolean isPlayingThisPlaylist()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
  }
  
  /**
   * Below API 23 the write-settings permission is granted at install time, so no runtime check
   * applies.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }
  
  /**
   * Each call creates and runs a new task. The task copies playlist and both services at creation,
   * so it must start after those fields are set.
   */
  private void startCacheSync()
  {
    cacheSyncTask = new CacheSyncTask();
    if (cacheSyncTask != null) {
      cacheSyncTask.execute(new Void[0]);
    }
  }
  
  /**
   * A missing TelephonyManager counts as telephony present; only getPhoneType() == 0
   * (PHONE_TYPE_NONE) reports a device that cannot take a ringtone.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }
  
  /**
   * Environment.MEDIA_MOUNTED is the string "mounted".
   */
  private static boolean isExternalStorageMounted()
  {
    return "mounted".equals(Environment.getExternalStorageState());
  }
  
  /**
   * With the menu item available, its action view is expanded right away and nothing needs
   * replaying. Without it, refreshInProgress is set so onCreateOptionsMenu expands the view once
   * the item exists.
   */
  private void showRefreshAction()
  {
    boolean bool;
    if (refreshItem != null)
    {
      MenuItemCompat.expandActionView(refreshItem);
      bool = false;
    }
    else
    {
      bool = true;
    }
    refreshInProgress = bool;
  }
  
  private void hideRefreshAction()
  {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    refreshInProgress = false;
  }
  
  /**
   * The playlist is published to the manager's static slot before the SAVE intent is sent, because
   * the manager saves whatever that slot holds.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast10700.PlaylistManager.action.SAVE", null, this, Podcast10700_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast10700_playlist.json");
    Podcast10700_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  
  /**
   * Negative positions are ignored. The playlist is published statically for the episode screen,
   * and the launch runs after the interstitial through ActivityLauncher.
   */
  @Override
  public final void onEpisodeClick(int position)
  {
    if (position < 0) {
      return;
    }
    Intent intent = new Intent(this, Podcast10700_Episode.class);
    intent.addFlags(67108864);
    intent.putExtra("TRACK_INDEX", position);
    Podcast10700_PlaylistManager.setCurrentPlaylist(playlist);
    AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
  }
  
  /**
   * Builds the per-row context menu. The menu group id selects the action and the item id carries
   * the row position for onContextItemSelected. Remote, non-local items that are not cached get
   * download, cancel and stream entries according to their cache state. Other items get play,
   * pause and stop entries according to the playlist's own state, plus delete when a cached copy
   * exists. Rewind appears when the service or the cache holds a position above 0.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((playlist != null) && (playlist.isValidIndex(position)))
    {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (audioCacheService != null)
      {
        int i = 1;
        if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.isLocalFile()) && (!audioCacheService.isCacheAvailable(audioItem.uri)))
        {
          CacheItem.CacheState cacheState;
          int j;
          if (downloadEnabled)
          {
            String itemUri = audioItem.uri;
            // Download entries appear only when the cache state is not QUEUED, DOWNLOADING,
            // DOWNLOADED or PLAYING. "Download and play" is also hidden while the item is
            // streaming.
            if ((audioCacheService != null) && ((cacheState = audioCacheService.getState(itemUri)) != CacheItem.CacheState.QUEUED) && (cacheState != CacheItem.CacheState.DOWNLOADING) && (cacheState != CacheItem.CacheState.DOWNLOADED) && (cacheState != CacheItem.CacheState.PLAYING)) {
              j = 1;
            } else {
              j = 0;
            }
            if (j != 0)
            {
              if (audioCacheService.getState(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
              }
              menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
          }
          String downloadingUri = audioItem.uri;
          if ((audioCacheService != null) && (audioCacheService.getState(downloadingUri) == CacheItem.CacheState.DOWNLOADING)) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
          }
          String streamUri = audioItem.uri;
          if ((audioCacheService != null) && ((cacheState = audioCacheService.getState(streamUri)) != CacheItem.CacheState.STREAMING) && (cacheState != CacheItem.CacheState.DOWNLOADING) && (cacheState != CacheItem.CacheState.DOWNLOADED) && (cacheState != CacheItem.CacheState.PLAYING)) {
            j = 1;
          } else {
            j = 0;
          }
          if (j != 0) {
            menu.add(14, position, 0, R.string.audio_context_menu_stream);
          }
          // i stays 1 only when the service is playing this playlist and this row is its current
          // index; pause, stop and rewind use the service's position only in that case.
          if ((audioService == null) || (!playlist.isSamePlaylist(audioService.getPlaylist())) || (!playlist.isCurrentIndex(position))) {
            i = 0;
          }
          if ((i != 0) && (audioService.isPlaying())) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
          }
          if ((i != 0) && ((audioService.isPlaying()) || (audioService.isPaused())))
          {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            if ((audioService != null) && (audioService.getPosition() > 0)) {
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          }
          else if (audioCacheService.getProgress(audioItem.uri) > 0)
          {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
        }
        else
        {
          if ((audioService == null) || (!playlist.isSamePlaylist(audioService.getPlaylist())) || (!playlist.isCurrentIndex(position))) {
            i = 0;
          }
          // This branch reads the playlist's stored state, which the service sets through
          // syncPlaylistWithService, instead of querying the service. Play is offered unless this
          // row is current and Playing.
          AudioService.PlaybackState playbackState = playlist.state;
          if ((i == 0) || (playbackState != AudioService.PlaybackState.Playing)) {
            menu.add(15, position, 0, R.string.audio_context_menu_play);
          }
          if (i != 0)
          {
            if ((playbackState == AudioService.PlaybackState.Playing) || (playbackState == AudioService.PlaybackState.Preparing)) {
              menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (playbackState != AudioService.PlaybackState.Stopped) {
              menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            if ((audioService != null) && (audioService.getPosition() > 0)) {
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          }
          else if (audioCacheService.getProgress(audioItem.uri) > 0)
          {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
          if ((audioItem != null) && (audioCacheService.isCacheAvailable(audioItem.uri))) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
          }
        }
      }
      // Share is added last, even when no cache service is bound.
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast10700_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return navigationChecker.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  /**
   * 50 is the request code used by requestWriteSettingsPermission. If the permission was granted,
   * the parked request re-enters setRingtoneWithPermission, which next checks storage access;
   * otherwise the parked request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((pendingPermissionGroup != -1) && (pendingPermissionItem != -1)) {
          setRingtoneWithPermission(pendingPermissionGroup, pendingPermissionItem);
        }
      }
      else
      {
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Handles the play-bar buttons. Prev and next go to the service only while it plays this
   * playlist; otherwise they only move the playlist's index and redraw, without starting playback.
   * Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
   * back to OFF.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int i = view.getId();
    if (i == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Play resumes the playlist's current index, or index 0 when there is no playlist.
        intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
        startService(intent);
        buildAnalyticsEvent();
        getActivityTitleForAnalytics();
      }
    }
    else if (i == R.id.pause)
    {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (i == R.id.stop)
    {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (i == R.id.prev)
    {
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (i == R.id.next)
    {
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null)
      {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (i == R.id.indicator_shuffle)
    {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        toast.setText(getString(R.string.audio_shuffle_is_on));
        toast.show();
        if (playlist != null) {
          playlist.shuffleMode = shuffleMode;
        }
        return;
      }
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      toast.setText(getString(R.string.audio_shuffle_is_off));
      toast.show();
      if (playlist != null) {
        playlist.shuffleMode = shuffleMode;
      }
    }
    else if (i == R.id.indicator_repeat)
    {
      // Without a playlist the cycle starts from OFF, so the first tap asks for ONE_TRACK.
      Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatModeDefault();
      switch (repeatMode)
      {
      case OFF: 
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK: 
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        return;
      case ALL_TRACKS: 
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default: 
        break;
      }
    }
  }
  
  /**
   * The item id is the row position j set in onCreateItemContextMenu; an id of -1 has no position
   * and goes to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int j = item.getItemId();
    if (j == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Group 6 only parks the item and shows progress dialog 3; onPrepareDialog for id 3 is what
    // starts the fetch.
    if (groupId == 6)
    {
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(j);
        if (audioItem != null)
        {
          pendingTrackInfo = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    // Groups 1 to 3 first need write-settings access, then storage access. Each is gated by its
    // own allowed flag, and returns true whether or not anything ran.
    switch (groupId)
    {
    case 1: 
      if (ringtoneAllowed)
      {
        if (canWriteSettings()) {
          setRingtoneWithPermission(1, j);
        } else {
          requestWriteSettingsPermission(1, j);
        }
      }
      return true;
    case 2: 
      if (notificationAllowed)
      {
        if (canWriteSettings()) {
          setRingtoneWithPermission(2, j);
        } else {
          requestWriteSettingsPermission(2, j);
        }
      }
      return true;
    case 3: 
      if (alarmAllowed)
      {
        if (canWriteSettings()) {
          setRingtoneWithPermission(3, j);
        } else {
          requestWriteSettingsPermission(3, j);
        }
      }
      return true;
    case 4: 
      if (shareEnabled)
      {
        Intent intent = null;
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(j);
          if (audioItem != null)
          {
            String description = describeItem(audioItem);
            // An empty description falls back to a listening_to line naming the app.
            String shareText = description.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, defaultSourceId)) : description;
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null) {
          startActivity(intent);
        }
      }
      return true;
    case 11: 
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(j);
        if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream()))
        {
          // The autoplay PendingIntent gets a fresh request code, so each download keeps its own
          // track index and title. With a bound cache service the download starts directly;
          // otherwise the same request is sent to AudioCacheService as a DOWNLOAD intent.
          int i = RequestCodes.next();
          PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, j, audioItem.title, i);
          if (pendingIntent != null)
          {
            if (audioCacheService != null)
            {
              audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
            }
            else
            {
              Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
              intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(intent);
            }
            buildAnalyticsEvent();
            getActivityTitleForAnalytics();
            return true;
          }
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        }
      }
      return true;
    case 12: 
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(j);
        if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream()))
        {
          if (audioCacheService == null)
          {
            Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", audioItem.uri);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
            startService(intent);
            return true;
          }
          audioCacheService.startDownload(audioItem.uri, false);
        }
      }
      return true;
    case 13: 
      if ((playlist != null) && (audioCacheService != null))
      {
        AudioItem audioItem = playlist.getItem(j);
        if (audioItem != null) {
          audioCacheService.cancelDownload(audioItem.uri);
        }
      }
      return true;
    case 14: 
    case 15: 
      playTrack(j);
      buildAnalyticsEvent();
      getActivityTitleForAnalytics();
      return true;
    case 16: 
      if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(j)))
      {
        audioService.playerType = 2;
        audioService.setUseCache(true);
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      return true;
    case 17: 
      if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(j)))
      {
        audioService.playerType = 2;
        audioService.setUseCache(true);
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      return true;
    // For the service's current row, rewind seeks to 0 and resets the saved cache progress. For
    // any other row, only the saved progress is reset, which requires the cache service. The list
    // redraws only when one of these ran.
    case 18: 
      if ((audioService != null) && (playlist != null))
      {
        boolean bool = false;
        if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(j)))
        {
          audioService.playerType = 2;
          audioService.setUseCache(true);
          audioService.seekTo(0);
          if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(j), 0);
          }
          bool = true;
        }
        else if (audioCacheService != null)
        {
          audioCacheService.setProgress(playlist.getUri(j), 0);
          bool = true;
        }
        if (bool)
        {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      return true;
    case 19: 
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(j);
        if (audioItem != null)
        {
          // Without a bound cache service, deletion goes through a DELETE intent; the service then
          // sends DELETED, which AudioCacheServiceReceiver turns into a toast.
          if (audioCacheService == null)
          {
            Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", audioItem.uri);
            startService(intent);
            return true;
          }
          audioCacheService.deleteCachedFile(audioItem.uri);
        }
      }
      return true;
    default: 
      return super.onContextItemSelected(item);
    }
  }
  
  /**
   * Sets up the list, restores dialog and refresh state from the Bundle, and reads auto-play from
   * the intent. It then gets a playlist in one of three ways: wait for a load or expansion the
   * manager is already running, ask the manager to load the saved file, or build the playlist
   * directly from resources.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast10700_activity_title);
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (defaultSourceId == -1) {
      defaultSourceId = AppUtils.getActivityIndex(this, getClass().getName());
    }
    boolean bool;
    if (savedInstanceState != null)
    {
      // bool starts as the saved showingTrackInfo and also becomes true while a track-info fetch
      // was pending.
      bool = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = bool;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfo = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (pendingTrackInfo != null) {
        bool = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        showStatusText(statusText);
      }
      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      bool = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      // Only a fresh start reads the auto-play extra, so recreation after rotation does not start
      // the track again.
      autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      intent.getBooleanExtra("fromNotification", false);
    }
    startPlaybackPending = false;
    // When the manager is already loading or expanding, no second request is sent. The result
    // reaches this screen's receiver after onStart registers it.
    if (!Podcast10700_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast10700_track_types, R.array.Podcast10700_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // With no track-info dialog involved, the saved playlist may be up to one day old;
        // otherwise the max age passed is 0.
        loadPlaylistIfStale((!showingTrackInfo) && (!bool) ? 86400000L : 0L);
      }
      else
      {
        // Non-expandable tracks become the playlist right away, with the same fixed id
        // expandPlaylist uses, so isSamePlaylist can match it against the service's copy.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast10700/podcast_playlist_6";
        Playlist.PlaylistBuilder loadedBuilder = builder.addTracks(this, R.array.Podcast10700_track_files, R.array.Podcast10700_track_titles, R.array.Podcast10700_track_descriptions, R.array.Podcast10700_track_types);
        loadedBuilder.source = Playlist.PlaylistSource.MANUAL;
        loadedBuilder.shuffleMode = resolveShuffleMode();
        loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
        loadedBuilder.activityClassName = "com.mivorio.dev476632.app434497.Podcast10700_Episode";
        playlist = loadedBuilder.build();
        refreshAdapter();
      }
    }
    else
    {
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast10700_track_types, R.array.Podcast10700_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Podcast10700_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
  }
  
  /**
   * Id 2 is the track-info dialog, whose OK and cancel both clear showingTrackInfo. Id 3 is the
   * indeterminate progress dialog; cancelling it cancels the running fetch and removes the dialog,
   * so it is rebuilt on the next request.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case 2: 
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackInfo = null;
            removeDialog(3);
          }
        }
      });
      break;
    default: 
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }
  
  /**
   * The refresh entry is kept only when needRefreshAction is set. A progress display requested
   * before the menu existed is replayed here through showRefreshAction.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (shareMenuVisible)
    {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null)
      {
        menuItem.setShowAsAction(2);
        if (menuItem != null)
        {
          menuItem.setShowAsAction(2);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshInProgress) {
        showRefreshAction();
      }
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  @Override
  public void onDestroy()
  {
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfo = null;
    audioService = null;
    super.onDestroy();
  }
  
  /**
   * Handles the options menu. The repeat and shuffle entries act only with a playlist present and
   * otherwise fall through to the superclass. Refresh saves the scroll position before expanding,
   * so the list can return there once the new playlist arrives.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    case R.id.goto_current_track: 
      // The jump to the current track requires the service to play this playlist with a valid
      // index; otherwise a no_current_track toast is shown.
      if ((playlist != null) && (audioService != null))
      {
        boolean bool = playlist.isSamePlaylist(audioService.getPlaylist());
        int j = playlist.getCurrentIndex();
        if ((bool) && (j != -1))
        {
          Intent intent = new Intent(this, Podcast10700_Episode.class);
          intent.addFlags(67108864);
          intent.putExtra("TRACK_INDEX", j);
          Podcast10700_PlaylistManager.setCurrentPlaylist(playlist);
          startActivity(intent);
          return true;
        }
      }
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      return true;
    case R.id.preferences: 
      startActivity(new Intent(this, PodcastPreferences.class));
      return true;
    case R.id.refresh: 
      saveListPosition();
      expandPlaylist();
      buildAnalyticsEvent();
      getActivityTitleForAnalytics();
      return true;
    case R.id.repeat_mode_all: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        return true;
      }
      break;
    case R.id.repeat_mode_off: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        return true;
      }
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        return true;
      }
      break;
    case R.id.share: 
      // While the service is active, the text is listening_to with its now-playing line (unless
      // that line is the no_track placeholder), then a space and the current uri. Otherwise the
      // playlist's current item is described, and an empty result falls back to the app name.
      String text = "";
      if ((audioService != null) && (audioService.isActive()))
      {
        String nowPlaying = audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem audioItem = audioService.getCurrentItem();
        if (audioItem != null)
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + audioItem.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        text = describeItem(playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, defaultSourceId)) : text;
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(shareIntent);
      return true;
    case R.id.shuffle_mode_off: 
    {
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      if (playlist != null)
      {
        playlist.shuffleMode = shuffleMode;
        return true;
      }
      break;
    }
    case R.id.shuffle_mode_on: 
    {
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      if (playlist != null)
      {
        playlist.shuffleMode = shuffleMode;
        return true;
      }
      break;
    }
    case R.id.stop: 
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      return true;
    default: 
      break;
    }
    return super.onOptionsItemSelected(item);
  }
  
  /**
   * Saving the scroll position here keeps it current for restoreListPosition when the screen comes
   * back.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveListPosition();
    retainingConfig = false;
  }
  
  /**
   * For id 2, each of the five sections (title aside) shows its heading, divider and text only
   * when its value is non-empty. The scroll offset is restored through post because the new text
   * is not laid out yet. For id 3, the fetch is chosen by item kind: a live stream fetches
   * listener stats unless its uri failed before, an asset reads its file descriptor, and anything
   * else fetches stream metadata. Every path ends in showTrackInfo or in removing the progress
   * dialog.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      final AudioItem audioItem = pendingTrackInfo;
      if (audioItem != null)
      {
        if (audioItem.type.isLiveStream())
        {
          if (isNewBadHtml(audioItem.uri))
          {
            pendingTrackInfo = audioItem;
            RemoteTrackInfoTask shoutcastTask = new RemoteTrackInfoTask(new RemoteTrackInfoTask.FetchListener()
            {
              @Override
              public void onFetched(ListenerStats stats)
              {
                showTrackInfo(audioItem, stats);
              }
              
              @Override
              public void onError(String uri, int code)
              {
                // Codes -3 and -1 keep the uri in lastBadHtml, so it is not fetched again.
                if ((code == -3) || (code == -1)) {
                  lastBadHtml = uri;
                }
              }
            });
            trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[] { audioItem.uri });
            return;
          }
          // A live stream whose uri already failed opens the dialog at once with empty stats
          // instead of fetching again.
          showTrackInfo(audioItem, ListenerStats.empty());
          return;
        }
        pendingTrackInfo = audioItem;
        TrackInfoListener trackInfoListener = new TrackInfoListener()
        {
          @Override
          public void onTrackInfo(TrackInfo trackInfo)
          {
            showTrackInfo(audioItem, ListenerStats.empty());
          }
        };
        // Assets are opened through AssetManager under the playlist folder; folder "audio" with
        // uri "ep1.mp3" opens "audio/ep1.mp3". If the file cannot be opened, the dialog still
        // appears, with the item's own fields only.
        if (audioItem.isAsset())
        {
          AssetInfoLoader assetTask = new AssetInfoLoader(trackInfoListener);
          trackInfoTask = assetTask;
          try
          {
            String assetUri = audioItem.uri;
            String folder = playlist != null ? playlist.folder : null;
            String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + assetUri : assetUri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          }
          catch (IOException e)
          {
            e.printStackTrace();
            trackInfoTask = null;
            pendingTrackInfo = null;
            if (handler != null) {
              handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  showTrackInfo(audioItem, ListenerStats.empty());
                }
              });
            }
            return;
          }
        }
        StreamMetadataTask remoteTask = new StreamMetadataTask(trackInfoListener);
        trackInfoTask = remoteTask;
        remoteTask.execute(new String[] { audioItem.uri });
        return;
      }
      // With no pending item, as after a restore without one, the progress dialog is removed on
      // the next main-thread turn instead of staying up.
      if (handler != null) {
        handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
          }
        });
      }
    }
  }
  
  /**
   * Matches the check in onOptionsItemSelected, so the jump entry is visible only when it can
   * succeed.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem menuItem = menu.findItem(R.id.goto_current_track);
    if (menuItem != null)
    {
      boolean bool = false;
      if ((playlist != null) && (audioService != null))
      {
        boolean bool1 = playlist.isSamePlaylist(audioService.getPlaylist());
        int i = playlist.getCurrentIndex();
        if ((bool1) && (i != -1)) {
          bool = true;
        }
      }
      menuItem.setVisible(bool);
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * The request codes are the ringtone groups, mapped to sound types 1, 2 and 4. Result 0 is
   * PERMISSION_GRANTED, and an empty result array (an interrupted request) counts as denied. The
   * parked request is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtone(pendingPermissionItem, 1);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtone(pendingPermissionItem, 2);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtone(pendingPermissionItem, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingPermissionGroup = -1;
    pendingPermissionItem = -1;
  }
  
  /**
   * For expandable playlists, the manager's status decides the next step: EXPANDED expands again
   * from resources, SAVED reloads the file when it is more than a day old, and any other status
   * does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdLoader.onActivityRestart();
      PlaylistStatus playlistStatus = Podcast10700_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylistIfStale(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * The track-info scroll offset is read from the live ScrollView only while the dialog is
   * showing; otherwise the last stored value is not written.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingTrackInfo != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null)
      {
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  
  /**
   * Reads the default play mode, binds the playback service unless a bind is already done or in
   * progress, and both starts and binds the cache service. Starting the cache service as well as
   * binding it lets a download keep running after onStop unbinds. When the cache service is still
   * bound, its files are reactivated instead. Each receiver is registered only while its field is
   * null, so onStart without a matching onStop does not register it twice.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    streamMode = PodcastPreferences.getDefaultPlayMode(this);
    if ((!audioServiceBound) && (!audioServiceStarting))
    {
      audioServiceStarting = true;
      Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, 1);
    }
    if ((!cacheServiceBound) && (!cacheServiceStarted))
    {
      cacheServiceStarted = true;
      Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(intent);
      bindService(intent, cacheConnection, 65);
    }
    else if ((cacheServiceBound) && (audioCacheService != null))
    {
      audioCacheService.setActiveFile("audio_cache.dat");
      audioCacheService.preloadFile("Podcast10700_cache.dat");
    }
    IntentFilter intentFilter;
    if (cacheReceiver == null)
    {
      intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
      intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
      intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
      intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
      intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED");
      intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
      intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
      }
    }
    if (audioServiceReceiver == null)
    {
      intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (ringtoneReceiver == null)
    {
      intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }
    if (playlistReceiver == null)
    {
      intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.Podcast10700.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev476632.app434497.Podcast10700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev476632.app434497.Podcast10700.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev476632.app434497.Podcast10700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev476632.app434497.Podcast10700.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }
  }
  
  /**
   * Tears down in order. The playlist is saved unless the manager is already saving or expanding.
   * The sync task is cancelled and playback is unbound. The adapter drops its cache reference
   * before the cache service is unbound, and the save request gets the cache reference before it
   * is set to null. Finally all four receivers are unregistered and the cached views are dropped.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if ((playlistExpandable) && (!Podcast10700_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (audioServiceBound)
    {
      unbindService(audioConnection);
      audioServiceBound = false;
      audioServiceStarting = false;
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setCache(null);
    }
    AudioCacheService.requestSaveCache(this, audioCacheService);
    if (cacheServiceBound)
    {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      cacheServiceStarted = false;
      audioCacheService = null;
    }
    if (cacheReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }
  
  /**
   * A swatch color of -1 leaves the previous toolbar color in place.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int toolbarTextColor)
  {
    if (color != -1) {
      toolbarColor = color;
    }
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Receives the RINGTONE_SET and ERROR results of SetRingtoneService while the screen is between
   * onStart and onStop.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    public SetRingtoneReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev476632.app434497.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Applies playlist-manager results to the screen. LOADED and EXPANDED install the manager's
   * playlist, keep the old playlist's repeat and shuffle modes, sync it with the service and
   * redraw; only LOADED saves it again. NOT_LOADED falls back to expanding from resources. An
   * ERROR with status ERROR_EXPANDING ends the refresh progress.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean bool = "com.mivorio.dev476632.app434497.Podcast10700.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      int i = 1;
      if (bool)
      {
        // i must be worked out against the old playlist before it is replaced. It stays 1 when the
        // service has no playlist or the same one, in which case the service also gets the new
        // instance below.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
          i = 0;
        }
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatModeDefault();
        Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
        Playlist loadedPlaylist = Podcast10700_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          // A loaded playlist keeps the repeat and shuffle modes of the list it replaces, whatever
          // the file held.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          refreshAdapter();
          savePlaylist();
          if (i != 0)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          isPlaylistTracked();
          isVerbose();
          isUiUpdateEnabled();
          supportInvalidateOptionsMenu();
        }
        return;
      }
      if ("com.mivorio.dev476632.app434497.Podcast10700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      if ("com.mivorio.dev476632.app434497.Podcast10700.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same check as for LOADED, taken before the playlist field changes.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
          i = 0;
        }
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatModeDefault();
        Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
        Playlist loadedPlaylist = Podcast10700_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          refreshAdapter();
          if (i != 0)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          isUiUpdateEnabled();
          supportInvalidateOptionsMenu();
        }
        // Progress is hidden even when the manager had no playlist to hand over.
        hideRefreshAction();
        return;
      }
      if ((!"com.mivorio.dev476632.app434497.Podcast10700.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.mivorio.dev476632.app434497.Podcast10700.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
          // constant.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
          case ERROR_EXPANDING: 
            hideRefreshAction();
            break;
          default: 
            break;
          }
        }
      }
    }
  }
  
  /**
   * Reacts to cache-service broadcasts. STATUS_CHANGE redraws the rows. DELETED shows a toast only
   * for a uri in this playlist. LOADED of either cache file reruns the sync and redraws. ERROR
   * shows its message. DOWNLOADED and ALREADY_IN_CACHE only look the uri up.
   */
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      isUiUpdateEnabled();
      String action = intent.getAction();
      if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ((!"com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action)) && (!"com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
      {
        if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action))
        {
          String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
          if ((uri != null) && (uri.length() > 0) && (playlist != null) && (playlist.indexOfUri(uri) != -1)) {
            Toast.makeText(Podcast10700.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
          return;
        }
        if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action))
        {
          String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
          if ((filename != null) && ((filename.equals("audio_cache.dat")) || (filename.equals("Podcast10700_cache.dat"))))
          {
            startCacheSync();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          return;
        }
        if ((!"com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) && ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)))
        {
          String message = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
          if ((message != null) && (message.length() > 0)) {
            Toast.makeText(Podcast10700.this, message, Toast.LENGTH_LONG).show();
          }
        }
        return;
      }
      String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
      if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
        playlist.indexOfUri(uri);
      }
    }
  }
  
  /**
   * Ignores every broadcast unless the service is playing this playlist, so another screen's
   * playback does not move this seek bar. STATE_CHANGED redraws the rows, POSITION_CHANGED moves
   * the bar and label, and ERROR shows the message as status text.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    public AudioServiceReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action))
      {
        intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
        intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int i = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
          seekBar.setProgress(i);
          setCurrentTimeText(formatTime(i));
          return;
        }
        isVerbose();
        return;
      }
      if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        isNowPlayingTracked();
        return;
      }
      if ((!"com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) && ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)))
      {
        String message = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
        if (message != null) {
          showStatusText(message);
        }
      }
    }
  }
  
  /**
   * Runs off the main thread on the playlist and services captured when it was created. It reconciles cache records with
   * the files on disk and with the service's current track. It returns true when anything changed
   * so onPostExecute redraws the list, and stops between items once cancelled.
   */
  final class CacheSyncTask
    extends AsyncTask<Void, Void, Boolean>
  {
    // Taken on the main thread when the task is created, so onStop cannot change them mid-loop.
    private final Playlist playlist = Podcast10700.this.playlist;
    /**
     * Copies taken at creation. Once onStop clears the activity's cache field, this task keeps the
     * reference it started with.
     */
    private final AudioService audioService = Podcast10700.this.audioService;
    private final AudioCacheService audioCacheService = Podcast10700.this.audioCacheService;
    
    public CacheSyncTask() {}
    
    /**
     * False when there is no cache service or the name is null or empty. Otherwise it checks the
     * path the cache service resolves for the name.
     */
    private boolean cachedFileExists(String fileName)
    {
      return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(audioCacheService.getFilePath(fileName)).exists());
    }
    
    @Override
    protected final Boolean doInBackground(Void... params)
    {
      // Returns false without touching anything when the playlist or cache service is missing.
      // Each cache record that says "kept on disk" loses that flag when storage is gone or the
      // file is missing. A DOWNLOADED record without the flag either gains it, when the file
      // exists, or drops to NONE.
      Playlist currentPlaylist = playlist;
      boolean bool = false;
      if ((currentPlaylist != null) && (audioCacheService != null))
      {
        boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
        boolean downloadAllowed = StorageUtils.isDownloadAllowed();
        if (audioService != null)
        {
          boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          // When the service plays another playlist, a placeholder item stands in for the current
          // track so this list's items are not compared with another list's track.
          AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          bool = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              boolean isCurrent = audioItem.isSameAs(currentItem);
              if (audioCacheService.hasCacheItem(uri))
              {
                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                if (cacheItem.keepOnDisk)
                {
                  if (!((storageAvailable) && (cachedFileExists(cacheItem.fileName))))
                  {
                    audioCacheService.setKeepOnDisk(uri, false);
                    bool = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((storageAvailable) && (cachedFileExists(cacheItem.fileName))) {
                    audioCacheService.setKeepOnDisk(uri, true);
                  } else {
                    audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                  bool = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Downloads left QUEUED are restarted only when downloading is allowed and the
                // item is a remote, non-live track. PLAYING or STREAMING records that are not the
                // current track become STOPPED.
                if ((downloadAllowed) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((audioItem.isRemote()) && (!audioItem.type.isLiveStream())) {
                    audioCacheService.startDownload(audioItem.uri, false);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
                {
                  audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  bool = true;
                }
              }
              // The current track's record follows the service: STREAMING or PLAYING while
              // playing, PAUSED while paused. When neither applies, continue leaves the record and
              // the changed flag as they are.
              if ((samePlaylist) && (isCurrent))
              {
                CacheItem.CacheState newState;
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                audioCacheService.setState(uri, newState);
                bool = true;
              }
            }
          }
        }
        else
        {
          // Without a playback service only the disk reconciliation runs; play states are left
          // unchanged.
          int count = playlist.size();
          bool = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              if (audioCacheService.hasCacheItem(uri))
              {
                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                if (cacheItem.keepOnDisk)
                {
                  if ((storageAvailable) && (cachedFileExists(cacheItem.fileName))) {
                    continue;
                  }
                  audioCacheService.setKeepOnDisk(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((storageAvailable) && (cachedFileExists(cacheItem.fileName))) {
                    audioCacheService.setKeepOnDisk(uri, true);
                  } else {
                    audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                }
                bool = true;
              }
            }
          }
        }
      }
      else if (playlist != null)
      {
        AudioCacheService service = audioCacheService;
      }
      return bool;
    }
    
    @Override
    protected final void onCancelled() {}
    
    /**
     * Redraws only for a task that finished uncancelled, changed something, and still has a list
     * to redraw.
     */
    @Override
    protected final void onPostExecute(Boolean changed)
    {
      if ((!isCancelled()) && (changed) && (recyclerView != null))
      {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
