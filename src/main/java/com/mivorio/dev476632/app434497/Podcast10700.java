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

public class Podcast10700
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean downloadEnabled;
  private static MivorioActivity.ParentChecker navigationChecker;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  private boolean cacheServiceStarted;
  private AudioCacheService audioCacheService;
  private AudioCacheServiceReceiver cacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem pendingTrackInfo;
  TrackInfoTask trackInfoTask;
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  private boolean startPlaybackPending;
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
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
  int defaultSourceId = -1;
  private int pendingPermissionGroup = -1;
  private int pendingPermissionItem = -1;
  private PlayMode streamMode = PlayMode.STREAM;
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
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  private int autoPlayIndex = -1;
  /**
   * Runs once the bind completes. If the service already holds the same playlist, its instance
   * replaces ours, so the index and state are one shared object. An empty or missing service
   * playlist receives ours instead. A service holding a different non-empty playlist is left as it
   * is.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      audioService = ((AudioService)((ServiceBinder)paramIBinder).serviceReference.get());
      audioServiceBound = true;
      isVerbose();
      if ((playlist != null) && (audioService != null))
      {
        Playlist localPlaylist = audioService.getPlaylist();
        if ((localPlaylist != null) && (localPlaylist.size() != 0))
        {
          if (playlist.isSamePlaylist(localPlaylist))
          {
            playlist = localPlaylist;
            // Player type 2 is set on every hand-over and in every play intent in this class; keep
            // the value the same everywhere.
            audioService.playerType = 2;
            audioService.setUseCache(isUiUpdateEnabled());
            isUiUpdateEnabled();
            PlaylistAdapter localAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (localAdapter != null) {
              localAdapter.setPlaylist(localPlaylist);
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
        startCacheSync();
        // A pending auto-play index wins over startPlaybackPending. Both are cleared, so playback
        // starts at most once. This only runs when a playlist already exists; otherwise
        // refreshAdapter consumes the pending start later.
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
      // The visibility of goto_current_track depends on audioService, so the menu is rebuilt now
      // that the field is set.
      supportInvalidateOptionsMenu();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      audioServiceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      audioCacheService = ((AudioCacheService)((ServiceBinder)paramIBinder).serviceReference.get());
      cacheServiceBound = true;
      // These two file names also appear in onStart and in the LOADED check of
      // AudioCacheServiceReceiver; change all of them together.
      audioCacheService.setActiveFile("audio_cache.dat");
      audioCacheService.preloadFile("Podcast10700_cache.dat");
      isUiUpdateEnabled();
      if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
        audioService.setUseCache(true);
      }
      // The adapter reads download state straight from the service. It gets the service here and
      // loses it on disconnect or in onStop.
      PlaylistAdapter localAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (localAdapter != null) {
        localAdapter.setCache(audioCacheService);
      }
      // Reconcile the cache records with the files on disk now that the cache is reachable.
      startCacheSync();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      cacheServiceBound = false;
      // The snapshot belongs to the disconnected service and is dropped with it.
      cacheSnapshot = null;
      isUiUpdateEnabled();
      PlaylistAdapter localAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (localAdapter != null) {
        localAdapter.setCache(null);
      }
    }
  };
  /**
   * Toggles the elapsed-time view between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps the
   * view's space, so the layout does not jump while it blinks.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        TextView localTextView = currentTimeView;
        int i;
        if (blinkOn) {
          i = View.VISIBLE;
        } else {
          i = View.INVISIBLE;
        }
        localTextView.setVisibility(i);
        blinkOn = !blinkOn;
      }
    }
  });
  /**
   * Reposts itself every 1000 ms, but only while the service reports playing. It stops on pause,
   * on stop, or when the seek bar or the service is missing, and must be posted again to restart.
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
          // A position of -1 is shown as 0:00 instead of being formatted.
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
   * The request code keeps PendingIntents apart. With flags 0, a request for an equal intent under
   * the same code returns the existing PendingIntent, and that one keeps its old extras: a stale
   * track index and title. Callers therefore pass RequestCodes.next().
   */
  static PendingIntent buildPlayPendingIntent(Context paramContext, Playlist paramPlaylist, int paramInt1, String paramString, int paramInt2)
  {
    return PendingIntent.getService(paramContext, paramInt2, buildPlayIntent(paramContext, paramPlaylist, paramInt1, paramString), 0);
  }
  
  /**
   * Builds the play command handed to the cache service for auto-play after a download. It carries
   * the track index, player type 2, the playlist id when a playlist is given, the manager prefix,
   * the title when non-empty, and a PendingIntent that loads the playlist JSON.
   */
  private static Intent buildPlayIntent(Context paramContext, Playlist paramPlaylist, int paramInt, String paramString)
  {
    Intent localIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, paramContext, AudioService.class);
    localIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", paramInt);
    localIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
    if (paramPlaylist != null) {
      localIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_ID", paramPlaylist.id);
    }
    localIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_MANAGER_PREFIX", Podcast10700_PlaylistManager.getActionPrefix());
    if ((paramString != null) && (!paramString.isEmpty())) {
      localIntent.putExtra("com.mivorio.dev476632.app434497.extra.TITLE", paramString);
    }
    Intent localLoadIntent = Podcast10700_PlaylistManager.createLoadIntent(paramContext, "Podcast10700_playlist.json");
    // The nested load PendingIntent takes its own fresh request code for the same reason.
    localIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(paramContext, RequestCodes.next(), localLoadIntent, 0));
    return localIntent;
  }
  
  /**
   * Builds share text of the form "Title (Album, Artist, Date) uri" inside listening_to. Empty
   * parts are left out, and so are the brackets when all three are empty. Example: title "Ep 5",
   * empty album, artist "Host" and no date give "Ep 5 (Host) uri". An item without a title shares
   * only its uri. A null item gives listening_to with an empty argument.
   */
  private String describeItem(AudioItem paramAudioItem)
  {
    String str = "";
    if (paramAudioItem != null)
    {
      String localTitle = paramAudioItem.title;
      if ((localTitle != null) && (localTitle.length() > 0))
      {
        String localAlbum = paramAudioItem.album;
        String localArtist = paramAudioItem.artist;
        String localDate = paramAudioItem.date;
        int i;
        if ((localAlbum != null) && (localAlbum.length() > 0)) {
          i = 1;
        } else {
          i = 0;
        }
        int j;
        if ((localArtist != null) && (localArtist.length() > 0)) {
          j = 1;
        } else {
          j = 0;
        }
        int k;
        if ((localDate != null) && (localDate.length() > 0)) {
          k = 1;
        } else {
          k = 0;
        }
        if ((i != 0) || (j != 0) || (k != 0))
        {
          String localText = localTitle + " (";
          Date localParsedDate;
          if (i != 0)
          {
            localText = localText + localAlbum;
            if (j != 0) {
              localText = localText + ", " + localArtist;
            }
            if (k != 0)
            {
              localParsedDate = DateParser.parse(localDate);
              localText = localText + ", " + DateUtils.formatDateTime(this, localParsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (j == 0)
          {
            if (k != 0)
            {
              localParsedDate = DateParser.parse(localDate);
              // When the date is the only part present, no comma precedes it: "Ep 5 (date) uri".
              localText = localText + DateUtils.formatDateTime(this, localParsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else
          {
            localText = localText + localArtist;
            if (k != 0)
            {
              localParsedDate = DateParser.parse(localDate);
              localText = localText + ", " + DateUtils.formatDateTime(this, localParsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          localTitle = localText + ")";
        }
        str = (localTitle.length() > 0 ? localTitle + " " : localTitle) + paramAudioItem.uri;
      }
      else
      {
        String localUri = paramAudioItem.uri;
        if ((localUri != null) && (localUri.length() > 0)) {
          str = paramAudioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, str);
  }
  
  /**
   * Groups 1, 2 and 3 mean ringtone, notification and alarm, which map to RingtoneManager types 1,
   * 2 and 4. The group doubles as the permission request code so onRequestPermissionsResult can
   * tell them apart. The pending pair is stored first because the grant arrives in a later
   * callback.
   */
  private void setRingtoneWithPermission(int paramInt1, int paramInt2)
  {
    pendingPermissionGroup = paramInt1;
    pendingPermissionItem = paramInt2;
    // 0 is PERMISSION_GRANTED; anything else means storage access must be asked for.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramDialogInterface, int paramInt)
          {
            switch (paramInt)
            {
            // -1 is the positive button and goes on to the system request. Any other button drops
            // the pending request.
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
          public final void onCancel(DialogInterface paramDialogInterface)
          {
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
          }
        });
        return;
      }
      // No rationale is needed, so the permission is asked for directly. The answer comes back in
      // onRequestPermissionsResult.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramInt1);
      return;
    }
    switch (paramInt1)
    {
    case 1: 
      setRingtone(paramInt2, 1);
      break;
    case 2: 
      setRingtone(paramInt2, 2);
      break;
    case 3: 
      setRingtone(paramInt2, 4);
      break;
    default: 
      break;
    }
    // Cleared after a direct set so that onActivityResult cannot replay the request.
    pendingPermissionGroup = -1;
    pendingPermissionItem = -1;
  }
  
  /**
   * Asks the playlist manager to load the saved JSON with the given maximum age in milliseconds.
   * The answer arrives in PlaylistManagerReceiver.
   */
  private void loadPlaylistIfStale(long paramLong)
  {
    Intent localIntent = new Intent("com.mivorio.dev476632.app434497.Podcast10700.PlaylistManager.action.LOAD", null, this, Podcast10700_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast10700_playlist.json");
    localIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
    startService(localIntent);
  }
  
  /**
   * May be called from a fetch callback, so the UI work is posted to handler. That handler was
   * created with the activity and runs on the main thread. The task and the pending item are
   * cleared first, so onSaveInstanceState no longer stores an unfinished fetch.
   */
  private void showTrackInfo(final AudioItem paramAudioItem, final ListenerStats paramListenerStats)
  {
    trackInfoTask = null;
    pendingTrackInfo = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // The progress dialog (3) is removed before the info dialog (2) is shown.
          removeDialog(3);
          fillTrackInfo(paramAudioItem, paramListenerStats);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(paramAudioItem.uri);
        }
      });
    }
  }
  
  /**
   * Applies the mode to the service and to the local playlist, then stores it under REPEAT_MODE
   * with commit, which writes synchronously. A single Toast is reused, so quick taps replace the
   * message instead of queueing new ones.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
  {
    if (audioService != null) {
      audioService.setRepeatMode(paramRepeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = paramRepeatMode;
    }
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev476632.app434497.SoundBoardActivity", MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    // A null or empty message shows no toast; the menu items pass null.
    if ((paramString != null) && (paramString.length() > 0))
    {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(paramString);
        toast.show();
      }
    }
  }
  
  /**
   * Only the shared ListenerStats.empty() instance skips the stats block, because it is compared
   * by reference. Artist, album and year are always blanked, so onPrepareDialog hides those rows.
   * Example: title "Show" with now-playing "Song" becomes "Show", a blank line, then "Song".
   */
  private void fillTrackInfo(AudioItem paramAudioItem, ListenerStats paramListenerStats)
  {
    String str;
    if ((paramListenerStats != null) && (paramListenerStats != ListenerStats.empty()))
    {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = (paramListenerStats.getSongTitle().length() > 0 ? paramAudioItem.title + lineSeparator + lineSeparator + paramListenerStats.getSongTitle() : paramAudioItem.title);
      // A status of 0 reads as offline; any other value reads as online.
      str = new StringBuilder()
        .append(getString(paramListenerStats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(paramListenerStats.currentListeners), Integer.valueOf(paramListenerStats.uniqueListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(paramListenerStats.peakListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(paramListenerStats.maxListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(paramListenerStats.bitrate))).toString();
    }
    else
    {
      trackInfoTitle = paramAudioItem.title;
      str = "";
    }
    trackInfoShoutcast = str;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = paramAudioItem.description;
  }
  
  /**
   * The same listener serves both buttons and tells them apart by the button value it receives.
   */
  private void showPermissionRationale(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    new AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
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
   * True only for a non-null uri other than lastBadHtml. onPrepareDialog uses this to skip the
   * stream fetch for that uri.
   */
  private boolean isNewBadHtml(String paramString)
  {
    return (paramString != null) && (!paramString.equals(lastBadHtml));
  }
  
  private static String formatTime(int paramInt)
  {
    return TimeFormatter.formatTime(paramInt);
  }
  
  /**
   * WRITE_SETTINGS is granted on a system settings screen, not through a runtime prompt. The
   * stored group and item wait for onActivityResult with request code 50.
   */
  private void requestWriteSettingsPermission(int paramInt1, int paramInt2)
  {
    pendingPermissionGroup = paramInt1;
    pendingPermissionItem = paramInt2;
    showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface paramDialogInterface, int paramInt)
      {
        switch (paramInt)
        {
        case -1: 
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          localIntent.setData(Uri.parse("package:com.mivorio.dev476632.app434497"));
          startActivityForResult(localIntent, 50);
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
      public final void onCancel(DialogInterface paramDialogInterface)
      {
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
      }
    });
  }
  
  /**
   * Hands a freshly loaded playlist to the service while keeping the service's place in it. If the
   * service holds a playlist with a different identity, the method returns early and pushes
   * nothing. If the service has no playlist, it simply receives the new one.
   */
  private void syncPlaylistWithService(Playlist paramPlaylist)
  {
    if ((audioService != null) && (paramPlaylist != null))
    {
      Playlist localPlaylist = audioService.getPlaylist();
      if (localPlaylist != null)
      {
        Playlist.isDebugEnabled();
        if (!localPlaylist.matches(playlist))
        {
          if (!localPlaylist.isSamePlaylist(paramPlaylist)) {
            return;
          }
          // The service's own index is reused only while it still points at the item the service
          // is playing. It is applied to the new playlist unchanged, so this path relies on the
          // positions agreeing between the two lists.
          int i = localPlaylist.getCurrentIndex();
          if ((i == -1) || (!AudioItem.areSame(localPlaylist.getItem(i), audioService.getCurrentItem())))
          {
            AudioItem localAudioItem = audioService.getCurrentItem();
            if (localAudioItem != null)
            {
              // Otherwise the playing item is looked up in the new list, first as the same item
              // and then by uri alone. If both lookups give -1, the validity check below leaves
              // the new playlist's index untouched.
              i = paramPlaylist.indexOf(localAudioItem);
              if (i == -1) {
                i = paramPlaylist.indexOfUri(localAudioItem.uri);
              }
            }
            else
            {
              i = -1;
            }
          }
          if (paramPlaylist.isValidIndex(i)) {
            paramPlaylist.setCurrentIndex(i);
          }
        }
        // Playback state is copied whenever the service has any playlist, including one equal to
        // the new one, so the row indicators match the service.
        paramPlaylist.state = audioService.getPlaybackState();
      }
      audioService.setPlaylist(paramPlaylist);
      audioService.playerType = 2;
    }
  }
  
  private void showStatusText(String paramString)
  {
    statusText = paramString;
    if (trackTitleView == null) {
      trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (trackTitleView != null) {
      trackTitleView.setText(paramString);
    }
  }
  
  /**
   * Sends play for the given index, adding SEEK_TO whenever the cache has a saved position, 0
   * included. If the service is not bound yet, only the index moves and nothing plays. Reads the
   * adapter, so recyclerView must already be set.
   */
  private void playTrack(int paramInt)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(paramInt);
    }
    PlaylistAdapter localAdapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem localAudioItem;
    if (localAdapter != null) {
      localAudioItem = (AudioItem)localAdapter.getItem(paramInt);
    } else {
      localAudioItem = null;
    }
    if ((localAudioItem != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setUseCache(true);
      Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      localIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", paramInt);
      if (audioCacheService != null)
      {
        int i = audioCacheService.getProgress(localAudioItem.uri);
        if (i >= 0) {
          localIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", i);
        }
      }
      startService(localIntent);
      // Makes the next showStatusText look the view up again.
      trackTitleView = null;
      if (!audioServiceBound)
      {
        audioServiceStarting = true;
        // Binding here lets onServiceConnected sync the playlist once the service is up.
        bindService(localIntent, audioConnection, 1);
      }
    }
  }
  
  /**
   * Checks run in this order: mounted storage, a playlist, a valid index, not a live stream, then
   * telephony. The type must be 1, 2 or 4, or ringtoneTypeName throws on the error paths.
   */
  private void setRingtone(int paramInt1, int paramInt2)
  {
    if (!isExternalStorageMounted())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(paramInt2)), Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem localAudioItem;
    if (playlist.isValidIndex(paramInt1)) {
      localAudioItem = playlist.getItem(paramInt1);
    } else {
      localAudioItem = null;
    }
    if (localAudioItem == null)
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (localAudioItem.type.isLiveStream())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(paramInt2)), Toast.LENGTH_LONG).show();
      return;
    }
    // Without telephony, notification and alarm sounds can still be set; only the ringtone type is
    // refused.
    if ((!hasTelephony()) && (paramInt2 == 1))
    {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    Intent localIntent = new Intent(this, SetRingtoneService.class);
    localIntent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_ITEM", localAudioItem);
    localIntent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    localIntent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_TYPE", paramInt2);
    startService(localIntent);
  }
  
  private static Playlist.RepeatMode getRepeatModeDefault()
  {
    return Playlist.RepeatMode.OFF;
  }
  
  /**
   * Maps RingtoneManager types 1, 2 and 4 to their labels. Any other value throws
   * IllegalArgumentException.
   */
  private String ringtoneTypeName(int paramInt)
  {
    int i;
    if (paramInt != 4)
    {
      switch (paramInt)
      {
      case 1: 
        i = R.string.ringtone;
        break;
      case 2: 
        i = R.string.notification_sound;
        break;
      default: 
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(paramInt)));
      }
    }
    else
    {
      i = R.string.alarm_sound;
    }
    return getString(i);
  }
  
  /**
   * Produces "podcast_event"; callers ignore the result.
   */
  private static String buildAnalyticsEvent()
  {
    return "Podcast".toLowerCase() + "_event";
  }
  
  /**
   * The manager reads the playlist through its static setter, so the setter runs before
   * startService. The expanded list comes back as PLAYLIST_EXPANDED, and SAVE_AFTER_EXPANDING
   * makes the manager also write the JSON file. The refresh indicator stays on until that
   * broadcast, an ERROR_EXPANDING error, or onStop.
   */
  private void expandPlaylist()
  {
    Intent localIntent = new Intent("com.mivorio.dev476632.app434497.Podcast10700.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast10700_PlaylistManager.class);
    Playlist.PlaylistBuilder localBuilder = new Playlist.PlaylistBuilder(this);
    localBuilder.id = "Podcast10700/podcast_playlist_6";
    localBuilder.source = Playlist.PlaylistSource.MANUAL;
    localBuilder.shuffleMode = resolveShuffleMode();
    localBuilder.repeatMode = Playlist.RepeatMode.OFF;
    localBuilder.activityClassName = "com.mivorio.dev476632.app434497.Podcast10700_Episode";
    Podcast10700_PlaylistManager.setCurrentPlaylist(localBuilder.build());
    localIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast10700_track_files);
    localIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast10700_track_titles);
    localIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast10700_track_descriptions);
    localIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast10700_track_types);
    localIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast10700_playlist.json");
    localIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    showRefreshAction();
  }
  
  /**
   * The first call creates the adapter. Later calls swap in the playlist and set the cache only
   * when one is bound, so a missing service never clears it here.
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
      PlaylistAdapter localAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (localAdapter != null)
      {
        localAdapter.setPlaylist(playlist);
        if (audioCacheService != null) {
          localAdapter.setCache(audioCacheService);
        }
      }
    }
    restoreListPosition();
    if ((playlist != null) && (audioService != null))
    {
      if (autoPlayIndex >= 0)
      {
        boolean bool = playlist.isSamePlaylist(audioService.getPlaylist());
        // Auto-play starts only when the service is stopped, or paused on another playlist; a
        // track that is playing is left alone. The index is cleared even when nothing starts.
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
  
  private Playlist.ShuffleMode resolveShuffleMode()
  {
    Playlist.ShuffleMode localShuffleMode = null;
    if (localShuffleMode == null)
    {
      if (playlist != null) {
        localShuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        localShuffleMode = audioService.getShuffleMode();
      } else {
        localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return localShuffleMode;
  }
  
  /**
   * Reads the position written by saveListPosition from this activity's own preferences; the
   * default is row 0.
   */
  private void restoreListPosition()
  {
    SharedPreferences localSharedPreferences = getPreferences(0);
    if (localSharedPreferences != null)
    {
      int i = localSharedPreferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(i);
      }
    }
  }
  
  private void setCurrentTimeText(String paramString)
  {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null) {
      currentTimeView.setText(paramString);
    }
  }
  
  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      int i = layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible (for example an empty list) and is stored as 0.
      if (i == -1) {
        i = 0;
      }
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", i);
          if (playlist != null)
          {
            // The playlist's state name and current index are stored alongside the list position.
            localEditor.putString("playerState", playlist.state.name());
            localEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          localEditor.commit();
        }
      }
    }
  }
  
  private boolean isPlayingThisPlaylist()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
  }
  
  private boolean canWriteSettings()
  {
    // Before API 23, WRITE_SETTINGS is granted at install, so no check is needed.
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }
  
  private void startCacheSync()
  {
    // Each call starts a new task. Only the newest one is kept in cacheSyncTask, and that is the
    // one onStop cancels.
    cacheSyncTask = new CacheSyncTask();
    if (cacheSyncTask != null) {
      cacheSyncTask.execute(new Void[0]);
    }
  }
  
  private boolean hasTelephony()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
    // 0 is PHONE_TYPE_NONE. A missing TelephonyManager is treated as having telephony.
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != 0);
  }
  
  private static boolean isExternalStorageMounted()
  {
    return "mounted".equals(Environment.getExternalStorageState());
  }
  
  /**
   * If the menu is not built yet, refreshInProgress records the request and onCreateOptionsMenu
   * replays it. It survives rotation under StartProgressWhenActionReady.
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
  
  private void savePlaylist()
  {
    Intent localIntent = new Intent("com.mivorio.dev476632.app434497.Podcast10700.PlaylistManager.action.SAVE", null, this, Podcast10700_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast10700_playlist.json");
    // The manager takes the playlist through its static setter before the SAVE command runs.
    Podcast10700_PlaylistManager.setCurrentPlaylist(playlist);
    startService(localIntent);
  }
  
  @Override
  public final void onEpisodeClick(int paramInt)
  {
    // Negative positions are ignored; RecyclerView.NO_POSITION is -1.
    if (paramInt < 0) {
      return;
    }
    Intent localIntent = new Intent(this, Podcast10700_Episode.class);
    // 67108864 is FLAG_ACTIVITY_CLEAR_TOP: if an episode screen is already in the task, that one
    // is reused and the activities above it are closed.
    localIntent.addFlags(67108864);
    localIntent.putExtra("TRACK_INDEX", paramInt);
    Podcast10700_PlaylistManager.setCurrentPlaylist(playlist);
    // The episode screen gets the playlist through the manager's static setter. The launch goes
    // through AdLoader.showInterstitial, which is given the ActivityLauncher for it.
    AdLoader.showInterstitial(this, new ActivityLauncher(this, localIntent));
  }
  
  /**
   * Group ids are the action codes handled in onContextItemSelected, and the item id is the row
   * position; keep both in step. Without a cache service, only Share is offered.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu paramContextMenu, int paramInt)
  {
    if ((playlist != null) && (playlist.isValidIndex(paramInt)))
    {
      AudioItem localAudioItem = playlist.getItem(paramInt);
      if (localAudioItem != null) {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
      } else {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (audioCacheService != null)
      {
        int i = 1;
        // Remote items not yet downloaded get download and stream actions. Local or downloaded
        // items get Play, plus Delete when downloaded.
        if ((localAudioItem != null) && (localAudioItem.isRemote()) && (!localAudioItem.isLocalFile()) && (!audioCacheService.isCacheAvailable(localAudioItem.uri)))
        {
          CacheItem.CacheState localCacheState;
          int j;
          if (downloadEnabled)
          {
            String str = localAudioItem.uri;
            // Download is offered only when nothing is queued or downloading, the file is not
            // already downloaded, and the item is not playing. "Download and play" is also hidden
            // while the item streams.
            if ((audioCacheService != null) && ((localCacheState = audioCacheService.getState(str)) != CacheItem.CacheState.QUEUED) && (localCacheState != CacheItem.CacheState.DOWNLOADING) && (localCacheState != CacheItem.CacheState.DOWNLOADED) && (localCacheState != CacheItem.CacheState.PLAYING)) {
              j = 1;
            } else {
              j = 0;
            }
            if (j != 0)
            {
              if (audioCacheService.getState(localAudioItem.uri) != CacheItem.CacheState.STREAMING) {
                paramContextMenu.add(11, paramInt, 0, R.string.audio_context_menu_download_and_play);
              }
              paramContextMenu.add(12, paramInt, 0, R.string.audio_context_menu_download);
            }
          }
          String str1 = localAudioItem.uri;
          if ((audioCacheService != null) && (audioCacheService.getState(str1) == CacheItem.CacheState.DOWNLOADING)) {
            paramContextMenu.add(13, paramInt, 0, R.string.audio_context_menu_cancel_download);
          }
          String str2 = localAudioItem.uri;
          if ((audioCacheService != null) && ((localCacheState = audioCacheService.getState(str2)) != CacheItem.CacheState.STREAMING) && (localCacheState != CacheItem.CacheState.DOWNLOADING) && (localCacheState != CacheItem.CacheState.DOWNLOADED) && (localCacheState != CacheItem.CacheState.PLAYING)) {
            j = 1;
          } else {
            j = 0;
          }
          if (j != 0) {
            paramContextMenu.add(14, paramInt, 0, R.string.audio_context_menu_stream);
          }
          // i stays 1 only for the service's current track in this playlist; pause, stop and
          // rewind depend on it.
          if ((audioService == null) || (!playlist.isSamePlaylist(audioService.getPlaylist())) || (!playlist.isCurrentIndex(paramInt))) {
            i = 0;
          }
          if ((i != 0) && (audioService.isPlaying())) {
            paramContextMenu.add(16, paramInt, 0, R.string.audio_context_menu_pause);
          }
          if ((i != 0) && ((audioService.isPlaying()) || (audioService.isPaused())))
          {
            paramContextMenu.add(17, paramInt, 0, R.string.audio_context_menu_stop);
            if ((audioService != null) && (audioService.getPosition() > 0)) {
              paramContextMenu.add(18, paramInt, 0, R.string.audio_context_menu_rewind);
            }
          }
          else if (audioCacheService.getProgress(localAudioItem.uri) > 0)
          {
            // A row that is not current still offers rewind when a resume position is saved for
            // it.
            paramContextMenu.add(18, paramInt, 0, R.string.audio_context_menu_rewind);
          }
        }
        else
        {
          if ((audioService == null) || (!playlist.isSamePlaylist(audioService.getPlaylist())) || (!playlist.isCurrentIndex(paramInt))) {
            i = 0;
          }
          // This branch reads the playlist's copy of the playback state instead of asking the
          // service.
          AudioService.PlaybackState localPlaybackState = playlist.state;
          if ((i == 0) || (localPlaybackState != AudioService.PlaybackState.Playing)) {
            paramContextMenu.add(15, paramInt, 0, R.string.audio_context_menu_play);
          }
          if (i != 0)
          {
            if ((localPlaybackState == AudioService.PlaybackState.Playing) || (localPlaybackState == AudioService.PlaybackState.Preparing)) {
              paramContextMenu.add(16, paramInt, 0, R.string.audio_context_menu_pause);
            }
            if (localPlaybackState != AudioService.PlaybackState.Stopped) {
              paramContextMenu.add(17, paramInt, 0, R.string.audio_context_menu_stop);
            }
            if ((audioService != null) && (audioService.getPosition() > 0)) {
              paramContextMenu.add(18, paramInt, 0, R.string.audio_context_menu_rewind);
            }
          }
          else if (audioCacheService.getProgress(localAudioItem.uri) > 0)
          {
            paramContextMenu.add(18, paramInt, 0, R.string.audio_context_menu_rewind);
          }
          if ((localAudioItem != null) && (audioCacheService.isCacheAvailable(localAudioItem.uri))) {
            paramContextMenu.add(19, paramInt, 0, R.string.audio_context_menu_delete);
          }
        }
      }
      if (shareEnabled) {
        paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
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
  
  @Override
  public void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    // 50 is the code used when opening the WRITE_SETTINGS screen. If the permission was granted,
    // the stored ringtone request continues into the storage check; otherwise it is dropped.
    if (paramInt1 == 50)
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
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  @Override
  public void onClick(View paramView)
  {
    if (paramView == null) {
      return;
    }
    int i = paramView.getId();
    if (i == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        localIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        localIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
        startService(localIntent);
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
        RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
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
        RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (i == R.id.indicator_shuffle)
    {
      if (toast == null) {
        toast = Toast.makeText(this, "", 0);
      }
      if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        Playlist.ShuffleMode localShuffleMode = Playlist.ShuffleMode.SHUFFLE;
        toast.setText(getString(R.string.audio_shuffle_is_on));
        toast.show();
        if (playlist != null) {
          playlist.shuffleMode = localShuffleMode;
        }
        return;
      }
      Playlist.ShuffleMode localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      toast.setText(getString(R.string.audio_shuffle_is_off));
      toast.show();
      if (playlist != null) {
        playlist.shuffleMode = localShuffleMode;
      }
    }
    else if (i == R.id.indicator_repeat)
    {
      Playlist.RepeatMode localRepeatMode = playlist != null ? playlist.repeatMode : getRepeatModeDefault();
      switch (localRepeatMode)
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
  
  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    // The item id is the row position; -1 goes to super.
    int j = paramMenuItem.getItemId();
    if (j == -1) {
      return super.onContextItemSelected(paramMenuItem);
    }
    int groupId = paramMenuItem.getGroupId();
    if (groupId == 6)
    {
      if (playlist != null)
      {
        AudioItem localAudioItem = playlist.getItem(j);
        if (localAudioItem != null)
        {
          pendingTrackInfo = localAudioItem;
          // Dialog 3 is the progress dialog. Its onPrepareDialog starts the info fetch for
          // pendingTrackInfo.
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    case 1: 
      if (ringtoneAllowed)
      {
        // Ringtone, notification and alarm first need WRITE_SETTINGS, then storage access in
        // setRingtoneWithPermission.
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
        Intent localIntent = null;
        if (playlist != null)
        {
          AudioItem localAudioItem = playlist.getItem(j);
          if (localAudioItem != null)
          {
            String str1 = describeItem(localAudioItem);
            String str2 = str1.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, defaultSourceId)) : str1;
            localIntent = new Intent("android.intent.action.SEND");
            localIntent.setType("text/plain");
            localIntent.putExtra("android.intent.extra.TEXT", str2);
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
        if (localIntent != null) {
          startActivity(localIntent);
        }
      }
      return true;
    case 11: 
      if (playlist != null)
      {
        AudioItem localAudioItem = playlist.getItem(j);
        if ((localAudioItem != null) && (localAudioItem.isRemote()) && (!localAudioItem.type.isLiveStream()))
        {
          // A fresh request code keeps each download's auto-play PendingIntent distinct.
          int i = RequestCodes.next();
          PendingIntent localPendingIntent = buildPlayPendingIntent(this, playlist, j, localAudioItem.title, i);
          if (localPendingIntent != null)
          {
            if (audioCacheService != null)
            {
              audioCacheService.startDownload(localAudioItem.uri, false, true, localPendingIntent);
            }
            else
            {
              // Without a bound cache service, the same download is requested by intent, with the
              // auto-play PendingIntent passed as an extra.
              Intent localIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              localIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", localAudioItem.uri);
              localIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
              localIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", localPendingIntent);
              startService(localIntent);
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
        AudioItem localAudioItem = playlist.getItem(j);
        if ((localAudioItem != null) && (localAudioItem.isRemote()) && (!localAudioItem.type.isLiveStream()))
        {
          if (audioCacheService == null)
          {
            Intent localIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            localIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", localAudioItem.uri);
            localIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
            startService(localIntent);
            return true;
          }
          audioCacheService.startDownload(localAudioItem.uri, false);
        }
      }
      return true;
    case 13: 
      if ((playlist != null) && (audioCacheService != null))
      {
        AudioItem localAudioItem = playlist.getItem(j);
        if (localAudioItem != null) {
          audioCacheService.cancelDownload(localAudioItem.uri);
        }
      }
      return true;
    case 14: 
    // Stream and Play share one path.
    case 15: 
      playTrack(j);
      buildAnalyticsEvent();
      getActivityTitleForAnalytics();
      return true;
    case 16: 
      // Pause and stop act only on the service's current track in this playlist; other rows ignore
      // them.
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
    case 18: 
      if ((audioService != null) && (playlist != null))
      {
        boolean bool = false;
        // On the playing track, rewind seeks to 0 and clears the saved position. On any other row
        // only the saved position is cleared, and only while the cache is bound.
        if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(j)))
        {
          audioService.playerType = 2;
          audioService.setUseCache(true);
          audioService.seekTo(0);
          if (audioCacheService != null) {
            audioCacheService.setProgress2(playlist.getUri(j), 0);
          }
          bool = true;
        }
        else if (audioCacheService != null)
        {
          audioCacheService.setProgress2(playlist.getUri(j), 0);
          bool = true;
        }
        if (bool)
        {
          RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
          if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
          }
        }
      }
      return true;
    case 19: 
      if (playlist != null)
      {
        AudioItem localAudioItem = playlist.getItem(j);
        if (localAudioItem != null)
        {
          if (audioCacheService == null)
          {
            Intent localIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            localIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", localAudioItem.uri);
            startService(localIntent);
            return true;
          }
          audioCacheService.deleteCachedFile(localAudioItem.uri);
        }
      }
      return true;
    default: 
      return super.onContextItemSelected(paramMenuItem);
    }
  }
  
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast10700_activity_title);
    // The recycler and layout manager are set up before anything below that can call
    // refreshAdapter.
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (defaultSourceId == -1) {
      defaultSourceId = AppUtils.getActivityIndex(this, getClass().getName());
    }
    boolean bool;
    if (paramBundle != null)
    {
      // bool becomes true when the track-info dialog was showing or a fetch was in progress; it
      // chooses the load age below.
      bool = paramBundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = bool;
      // Bundle keys must match onSaveInstanceState exactly, spelling included.
      lastBadHtml = paramBundle.getString("LastBad7Html");
      pendingTrackInfo = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      if (pendingTrackInfo != null) {
        bool = true;
      }
      trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      trackInfoYear = paramBundle.getString("TrackInfoYear");
      trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      statusText = paramBundle.getString("StatusText");
      if (statusText != null) {
        showStatusText(statusText);
      }
      refreshInProgress = paramBundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
      playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      bool = false;
    }
    Intent localIntent = getIntent();
    if (localIntent != null)
    {
      // The requested auto-play track is consumed by the service connection or by refreshAdapter,
      // whichever runs with a playlist first.
      autoPlayIndex = paramBundle == null ? localIntent.getIntExtra("AutoPlayTrack", -1) : -1;
      localIntent.getBooleanExtra("fromNotification", false);
    }
    startPlaybackPending = false;
    if (!Podcast10700_PlaylistManager.isLoadingOrExpanding(this))
    {
      // Expandable lists come from the saved JSON or are expanded by the manager. Other lists are
      // built directly from the resource arrays.
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast10700_track_types, R.array.Podcast10700_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // 86400000 ms is 24 h. While a track-info dialog is being restored, the limit passed is 0
        // instead.
        loadPlaylistIfStale((!showingTrackInfo) && (!bool) ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistBuilder localBuilder = new Playlist.PlaylistBuilder(this);
        localBuilder.id = "Podcast10700/podcast_playlist_6";
        Playlist.PlaylistBuilder localLoadedBuilder = localBuilder.addTracks(this, R.array.Podcast10700_track_files, R.array.Podcast10700_track_titles, R.array.Podcast10700_track_descriptions, R.array.Podcast10700_track_types);
        localLoadedBuilder.source = Playlist.PlaylistSource.MANUAL;
        localLoadedBuilder.shuffleMode = resolveShuffleMode();
        localLoadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
        localLoadedBuilder.activityClassName = "com.mivorio.dev476632.app434497.Podcast10700_Episode";
        playlist = localLoadedBuilder.build();
        refreshAdapter();
      }
    }
    else
    {
      if (paramBundle == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast10700_track_types, R.array.Podcast10700_track_files);
        needRefreshAction = playlistExpandable;
      }
      // The manager is still working on an earlier request, so the refresh indicator is shown.
      if (Podcast10700_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    // 3 is STREAM_MUSIC, so the volume keys change media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null) {
      // The rotation is recorded in lastRotation.
      lastRotation = localDisplay.getRotation();
    }
  }
  
  @Override
  protected Dialog onCreateDialog(int paramInt)
  {
    Dialog localDialog;
    switch (paramInt)
    {
    case 2: 
      // Dialog 2 is the track-info view. Dialog 3 is an indeterminate progress dialog whose cancel
      // also cancels the running fetch.
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      localDialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface paramDialogInterface, int paramInt)
        {
          // Both ways of closing clear showingTrackInfo, so it is saved as false and the info is
          // not treated as showing after rotation.
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramDialogInterface)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;
    case 3: 
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localDialog = localProgressDialog;
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramDialogInterface)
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
      localDialog = super.onCreateDialog(paramInt);
      break;
    }
    return localDialog;
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.podcast_list_options_menu, paramMenu);
    if (shareMenuVisible)
    {
      MenuItem localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null)
      {
        // 2 is SHOW_AS_ACTION_ALWAYS.
        localMenuItem.setShowAsAction(2);
        if (localMenuItem != null)
        {
          localMenuItem.setShowAsAction(2);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    // The refresh item stays only when needRefreshAction is set. A refresh started before the menu
    // existed is replayed here.
    if (needRefreshAction)
    {
      refreshItem = paramMenu.findItem(R.id.refresh);
      if (refreshInProgress) {
        showRefreshAction();
      }
    }
    else
    {
      refreshItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, true);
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
    // Cancels a running info fetch and drops the pending item and the service reference.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfo = null;
    audioService = null;
    super.onDestroy();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    switch (paramMenuItem.getItemId())
    {
    case R.id.goto_current_track: 
      // Only when the service holds this playlist and it has a current index; onPrepareOptionsMenu
      // uses the same test.
      if ((playlist != null) && (audioService != null))
      {
        boolean bool = playlist.isSamePlaylist(audioService.getPlaylist());
        int j = playlist.getCurrentIndex();
        if ((bool) && (j != -1))
        {
          Intent localIntent = new Intent(this, Podcast10700_Episode.class);
          localIntent.addFlags(67108864);
          localIntent.putExtra("TRACK_INDEX", j);
          Podcast10700_PlaylistManager.setCurrentPlaylist(playlist);
          startActivity(localIntent);
          return true;
        }
      }
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      return true;
    case R.id.preferences: 
      startActivity(new Intent(this, PodcastPreferences.class));
      return true;
    case R.id.refresh: 
      // The list position is saved first so refreshAdapter restores it after the reload.
      saveListPosition();
      expandPlaylist();
      buildAnalyticsEvent();
      getActivityTitleForAnalytics();
      return true;
    case R.id.repeat_mode_all: 
      // Without a playlist the repeat items fall through to super.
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
      String str1 = "";
      if ((audioService != null) && (audioService.isActive()))
      {
        String str2 = audioService.getNowPlayingText();
        // The no_track placeholder is never shared as a title. The current uri is appended when
        // known, and the source name is the fallback.
        if ((str2 != null) && (str2.length() > 0) && (!str2.equals(getString(R.string.no_track)))) {
          str1 = getString(R.string.listening_to, str2);
        }
        AudioItem localAudioItem = audioService.getCurrentItem();
        if (localAudioItem != null)
        {
          if (str1.length() > 0) {
            str1 = str1 + " ";
          }
          str1 = str1 + localAudioItem.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        str1 = describeItem(playlist.getCurrentItem());
      }
      String str3 = str1.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, defaultSourceId)) : str1;
      Intent localShareIntent = new Intent("android.intent.action.SEND");
      localShareIntent.setType("text/plain");
      localShareIntent.putExtra("android.intent.extra.TEXT", str3);
      startActivity(localShareIntent);
      return true;
    case R.id.shuffle_mode_off: 
    {
      Playlist.ShuffleMode localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      if (playlist != null)
      {
        playlist.shuffleMode = localShuffleMode;
        return true;
      }
      break;
    }
    case R.id.shuffle_mode_on: 
    {
      Playlist.ShuffleMode localShuffleMode = Playlist.ShuffleMode.SHUFFLE;
      if (playlist != null)
      {
        playlist.shuffleMode = localShuffleMode;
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
    return super.onOptionsItemSelected(paramMenuItem);
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    // Saving the list position here covers every way of leaving the screen.
    saveListPosition();
    retainingConfig = false;
  }
  
  @Override
  protected void onPrepareDialog(int paramInt, Dialog paramDialog)
  {
    super.onPrepareDialog(paramInt, paramDialog);
    // Dialog 2: each section is shown (0) or removed (8, GONE) depending on whether its text is
    // empty. Dialog 3: starts the fetch that fits the item's type.
    if (paramInt == 2)
    {
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        TextView localTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (localTitleView != null) {
          localTitleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View localArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View localArtistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView localArtistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (localArtistHeading != null) {
            localArtistHeading.setVisibility(View.VISIBLE);
          }
          if (localArtistLine != null) {
            localArtistLine.setVisibility(View.VISIBLE);
          }
          if (localArtistText != null)
          {
            localArtistText.setText(trackInfoArtist);
            localArtistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localArtistHeading != null) {
            localArtistHeading.setVisibility(View.GONE);
          }
          if (localArtistLine != null) {
            localArtistLine.setVisibility(View.GONE);
          }
          if (localArtistText != null) {
            localArtistText.setVisibility(View.GONE);
          }
        }
        View localAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
        View localAlbumLine = trackInfoView.findViewById(R.id.album_line);
        TextView localAlbumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (localAlbumHeading != null) {
            localAlbumHeading.setVisibility(View.VISIBLE);
          }
          if (localAlbumLine != null) {
            localAlbumLine.setVisibility(View.VISIBLE);
          }
          if (localAlbumText != null)
          {
            localAlbumText.setText(trackInfoAlbum);
            localAlbumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localAlbumHeading != null) {
            localAlbumHeading.setVisibility(View.GONE);
          }
          if (localAlbumLine != null) {
            localAlbumLine.setVisibility(View.GONE);
          }
          if (localAlbumText != null) {
            localAlbumText.setVisibility(View.GONE);
          }
        }
        View localYearHeading = trackInfoView.findViewById(R.id.year_heading);
        View localYearLine = trackInfoView.findViewById(R.id.year_line);
        TextView localYearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (localYearHeading != null) {
            localYearHeading.setVisibility(View.VISIBLE);
          }
          if (localYearLine != null) {
            localYearLine.setVisibility(View.VISIBLE);
          }
          if (localYearText != null)
          {
            localYearText.setText(trackInfoYear);
            localYearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localYearHeading != null) {
            localYearHeading.setVisibility(View.GONE);
          }
          if (localYearLine != null) {
            localYearLine.setVisibility(View.GONE);
          }
          if (localYearText != null) {
            localYearText.setVisibility(View.GONE);
          }
        }
        View localShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View localShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView localShoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (localShoutcastHeading != null) {
            localShoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (localShoutcastLine != null) {
            localShoutcastLine.setVisibility(View.VISIBLE);
          }
          if (localShoutcastText != null)
          {
            localShoutcastText.setText(trackInfoShoutcast);
            localShoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localShoutcastHeading != null) {
            localShoutcastHeading.setVisibility(View.GONE);
          }
          if (localShoutcastLine != null) {
            localShoutcastLine.setVisibility(View.GONE);
          }
          if (localShoutcastText != null) {
            localShoutcastText.setVisibility(View.GONE);
          }
        }
        View localDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View localDescriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView localDescriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (localDescriptionHeading != null) {
            localDescriptionHeading.setVisibility(View.VISIBLE);
          }
          if (localDescriptionLine != null) {
            localDescriptionLine.setVisibility(View.VISIBLE);
          }
          if (localDescriptionText != null)
          {
            localDescriptionText.setText(trackInfoDescription);
            localDescriptionText.setVisibility(View.VISIBLE);
            final ScrollView localScrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (localScrollView != null) {
              // The scroll offset is restored via post, after the new text has been laid out.
              localScrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  localScrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (localDescriptionHeading != null) {
            localDescriptionHeading.setVisibility(View.GONE);
          }
          if (localDescriptionLine != null) {
            localDescriptionLine.setVisibility(View.GONE);
          }
          if (localDescriptionText != null) {
            localDescriptionText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (paramInt == 3)
    {
      final AudioItem localAudioItem = pendingTrackInfo;
      if (localAudioItem != null)
      {
        if (localAudioItem.type.isLiveStream())
        {
          // A live stream whose uri equals lastBadHtml skips the fetch and shows empty stats.
          if (isNewBadHtml(localAudioItem.uri))
          {
            pendingTrackInfo = localAudioItem;
            RemoteTrackInfoTask localShoutcastTask = new RemoteTrackInfoTask(new RemoteTrackInfoTask.FetchListener()
            {
              @Override
              public void onFetched(ListenerStats paramListenerStats)
              {
                showTrackInfo(localAudioItem, paramListenerStats);
              }
              
              @Override
              public void onError(String paramString, int paramInt)
              {
                // Codes -3 and -1 keep the uri in lastBadHtml, so it is not fetched again.
                if ((paramInt == -3) || (paramInt == -1)) {
                  lastBadHtml = paramString;
                }
              }
            });
            trackInfoTask = localShoutcastTask;
            localShoutcastTask.execute(new String[] { localAudioItem.uri });
            return;
          }
          showTrackInfo(localAudioItem, ListenerStats.empty());
          return;
        }
        pendingTrackInfo = localAudioItem;
        TrackInfoListener localListener = new TrackInfoListener()
        {
          @Override
          public void onTrackInfo(TrackInfo paramTrackInfo)
          {
            showTrackInfo(localAudioItem, ListenerStats.empty());
          }
        };
        if (localAudioItem.isAsset())
        {
          AssetInfoLoader localAssetTask = new AssetInfoLoader(localListener);
          trackInfoTask = localAssetTask;
          try
          {
            String str1 = localAudioItem.uri;
            String str2 = playlist != null ? playlist.folder : null;
            // Assets sit under the playlist's audio folder: folder "audio" and uri "ep1.mp3" open
            // "audio/ep1.mp3". With no folder, the uri is used as is.
            String str3 = (str2 != null) && (!"".equals(str2)) ? str2 + "/" + str1 : str1;
            localAssetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(str3) });
            return;
          }
          catch (IOException localIOException)
          {
            // A missing asset still shows the dialog, with empty stats.
            localIOException.printStackTrace();
            trackInfoTask = null;
            pendingTrackInfo = null;
            if (handler != null) {
              handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  showTrackInfo(localAudioItem, ListenerStats.empty());
                }
              });
            }
            return;
          }
        }
        StreamMetadataTask localRemoteTask = new StreamMetadataTask(localListener);
        trackInfoTask = localRemoteTask;
        localRemoteTask.execute(new String[] { localAudioItem.uri });
        return;
      }
      // With no item to fetch, the progress dialog is removed via post, after the current
      // showDialog call has returned.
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
  
  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    MenuItem localMenuItem = paramMenu.findItem(R.id.goto_current_track);
    if (localMenuItem != null)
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
      localMenuItem.setVisible(bool);
    }
    return super.onPrepareOptionsMenu(paramMenu);
  }
  
  @Override
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    // The request code is the group from setRingtoneWithPermission. An empty result array, as on
    // an interrupted request, sets nothing. The pending pair is cleared in every case.
    switch (paramInt)
    {
    case 1: 
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        setRingtone(pendingPermissionItem, 1);
      }
      break;
    case 2: 
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        setRingtone(pendingPermissionItem, 2);
      }
      break;
    case 3: 
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        setRingtone(pendingPermissionItem, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
      break;
    }
    pendingPermissionGroup = -1;
    pendingPermissionItem = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists refresh on return. EXPANDED status expands again; SAVED reloads
    // when the file is older than a day.
    if (playlistExpandable)
    {
      AdLoader.onActivityRestart();
      PlaylistStatus localPlaylistStatus = Podcast10700_PlaylistManager.getStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (localPlaylistStatus == PlaylistStatus.SAVED) {
        loadPlaylistIfStale(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // onPause resets this flag.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    // Keys mirror onCreate. The scroll offset is captured only while the info dialog is up.
    if (pendingTrackInfo != null) {
      paramBundle.putParcelable("GettingTrackInfo", pendingTrackInfo);
    }
    paramBundle.putString("LastBad7Html", lastBadHtml);
    paramBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View localView = trackInfoView.findViewById(R.id.scrollview);
      if (localView != null)
      {
        trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", trackInfoArtist);
    paramBundle.putString("TrackInfoYear", trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    paramBundle.putBoolean("NeedRefreshAction", needRefreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    paramBundle.putString("StatusText", statusText);
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
    streamMode = PodcastPreferences.getDefaultPlayMode(this);
    // audioServiceStarting blocks a second bind while the first connection is still pending;
    // onStop clears it. Here the audio service is only bound, with flag 1 (BIND_AUTO_CREATE), not
    // started. It is started separately by the play commands, for example in playTrack.
    if ((!audioServiceBound) && (!audioServiceStarting))
    {
      audioServiceStarting = true;
      Intent localIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
      bindService(localIntent, audioConnection, 1);
    }
    if ((!cacheServiceBound) && (!cacheServiceStarted))
    {
      cacheServiceStarted = true;
      Intent localIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(localIntent);
      // 65 is BIND_AUTO_CREATE (1) plus BIND_IMPORTANT (64). The service is also started first, so
      // it keeps running after the unbind in onStop.
      bindService(localIntent, cacheConnection, 65);
    }
    else if ((cacheServiceBound) && (audioCacheService != null))
    {
      // Already bound from an earlier start: select the same two cache files as
      // onServiceConnected, so both paths leave the cache in the same state.
      audioCacheService.setActiveFile("audio_cache.dat");
      audioCacheService.preloadFile("Podcast10700_cache.dat");
    }
    IntentFilter localIntentFilter;
    // Each receiver is registered only when its field is null, and onStop unregisters it and nulls
    // the field. Registrations and unregistrations therefore always come in pairs.
    if (cacheReceiver == null)
    {
      localIntentFilter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
      localIntentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
      localIntentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
      localIntentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
      localIntentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED");
      localIntentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
      localIntentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        localBroadcastManager.registerReceiver(cacheReceiver, localIntentFilter);
      }
    }
    if (audioServiceReceiver == null)
    {
      localIntentFilter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
      localIntentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
      localIntentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
      localIntentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, localIntentFilter);
      }
    }
    if (ringtoneReceiver == null)
    {
      localIntentFilter = new IntentFilter("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET");
      localIntentFilter.addAction("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, localIntentFilter);
      }
    }
    if (playlistReceiver == null)
    {
      localIntentFilter = new IntentFilter("com.mivorio.dev476632.app434497.Podcast10700.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter.addAction("com.mivorio.dev476632.app434497.Podcast10700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter.addAction("com.mivorio.dev476632.app434497.Podcast10700.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter.addAction("com.mivorio.dev476632.app434497.Podcast10700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter.addAction("com.mivorio.dev476632.app434497.Podcast10700.PlaylistManager.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, localIntentFilter);
      }
    }
  }
  
  /**
   * Tears down what onStart set up, and the order matters. The adapter drops the cache before
   * unbinding so rows stop querying the service. requestSaveCache runs while audioCacheService is
   * still set, because the field is nulled a few lines later.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    // Only expandable playlists are written back, and only when the manager does not report them
    // as already saved.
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
    PlaylistAdapter localAdapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (localAdapter != null) {
      localAdapter.setCache(null);
    }
    AudioCacheService.requestSaveCache(this, audioCacheService);
    if (cacheServiceBound)
    {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      // Resetting cacheServiceStarted makes the next onStart start and bind the cache service
      // again.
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
    // The cached views are dropped so the next lookup finds them in the current layout.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }
  
  @Override
  protected void onToolbarSwatchReady(int paramInt1, int paramInt2)
  {
    // -1 means no swatch color; the previous toolbar color is kept.
    if (paramInt1 != -1) {
      toolbarColor = paramInt1;
    }
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    public SetRingtoneReceiver() {}
    
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      if (!"com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET".equals(str)) {
        "com.mivorio.dev476632.app434497.SetRingtoneService.ERROR".equals(str);
      }
    }
  }
  
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}
    
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      boolean bool = "com.mivorio.dev476632.app434497.Podcast10700.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str);
      int i = 1;
      if (bool)
      {
        // The hand-over decision is made against the old playlist field, before that field is
        // replaced below. The service only receives the new list when it has no playlist or
        // already holds this one; a service playing some other playlist keeps it.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
          i = 0;
        }
        Playlist.RepeatMode localRepeatMode = playlist != null ? playlist.repeatMode : getRepeatModeDefault();
        Playlist.ShuffleMode localShuffleMode = resolveShuffleMode();
        Playlist localPlaylist = Podcast10700_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null)
        {
          playlist = localPlaylist;
          // A loaded playlist keeps the repeat and shuffle modes of the list it replaces, whatever
          // the file held.
          playlist.repeatMode = localRepeatMode;
          playlist.shuffleMode = localShuffleMode;
          syncPlaylistWithService(playlist);
          refreshAdapter();
          // Saving here marks the manager's copy as saved, which lets onStop skip its own save.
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
      if ("com.mivorio.dev476632.app434497.Podcast10700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str))
      {
        // Nothing usable was loaded, so the list is rebuilt from the resource arrays. The result
        // arrives later as PLAYLIST_EXPANDED.
        expandPlaylist();
        return;
      }
      if ("com.mivorio.dev476632.app434497.Podcast10700.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str))
      {
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
          i = 0;
        }
        Playlist.RepeatMode localRepeatMode = playlist != null ? playlist.repeatMode : getRepeatModeDefault();
        Playlist.ShuffleMode localShuffleMode = resolveShuffleMode();
        Playlist localPlaylist = Podcast10700_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null)
        {
          playlist = localPlaylist;
          playlist.repeatMode = localRepeatMode;
          playlist.shuffleMode = localShuffleMode;
          syncPlaylistWithService(playlist);
          // Unlike the loaded case there is no save here, because expandPlaylist already asks the
          // manager to save after expanding.
          refreshAdapter();
          if (i != 0)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          isUiUpdateEnabled();
          supportInvalidateOptionsMenu();
        }
        hideRefreshAction();
        return;
      }
      if ((!"com.mivorio.dev476632.app434497.Podcast10700.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str)) && ("com.mivorio.dev476632.app434497.Podcast10700.PlaylistManager.broadcast.ERROR".equals(str)))
      {
        String localStatus = paramIntent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS");
        if (localStatus != null)
        {
          // valueOf throws IllegalArgumentException for any name not in PlaylistStatus, so the
          // STATUS extra must be an exact enum name.
          PlaylistStatus localPlaylistStatus = PlaylistStatus.valueOf(localStatus);
          switch (localPlaylistStatus)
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
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver() {}
    
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      isUiUpdateEnabled();
      String str = paramIntent.getAction();
      if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(str))
      {
        RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
        return;
      }
      if ((!"com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(str)) && (!"com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(str)))
      {
        if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(str))
        {
          String localUri = paramIntent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
          if ((localUri != null) && (localUri.length() > 0) && (playlist != null) && (playlist.indexOfUri(localUri) != -1)) {
            Toast.makeText(Podcast10700.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
          return;
        }
        if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(str))
        {
          String localFilename = paramIntent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
          // Only the two files chosen in onServiceConnected and onStart trigger a resync.
          if ((localFilename != null) && ((localFilename.equals("audio_cache.dat")) || (localFilename.equals("Podcast10700_cache.dat"))))
          {
            startCacheSync();
            RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
            if (localAdapter != null) {
              localAdapter.notifyDataSetChanged();
            }
          }
          return;
        }
        if ((!"com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(str)) && ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(str)))
        {
          String localMessage = paramIntent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
          if ((localMessage != null) && (localMessage.length() > 0)) {
            Toast.makeText(Podcast10700.this, localMessage, Toast.LENGTH_LONG).show();
          }
        }
        return;
      }
      String localUri = paramIntent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
      if ((localUri != null) && (localUri.length() > 0) && (playlist != null)) {
        playlist.indexOfUri(localUri);
      }
    }
  }
  
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    public AudioServiceReceiver() {}
    
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      // Broadcasts about a playlist other than this one are ignored.
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(str))
      {
        paramIntent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
        paramIntent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(str))
      {
        if (seekBar != null)
        {
          int i = paramIntent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
          seekBar.setProgress(i);
          setCurrentTimeText(formatTime(i));
          return;
        }
        isVerbose();
        return;
      }
      if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str))
      {
        isNowPlayingTracked();
        return;
      }
      if ((!"com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(str)) && ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(str)))
      {
        String localMessage = paramIntent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
        if (localMessage != null) {
          showStatusText(localMessage);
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
    private final AudioService audioService = Podcast10700.this.audioService;
    private final AudioCacheService audioCacheService = Podcast10700.this.audioCacheService;
    
    public CacheSyncTask() {}
    
    private boolean cachedFileExists(String paramString)
    {
      return (audioCacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(audioCacheService.getFilePath(paramString)).exists());
    }
    
    @Override
    protected final Boolean doInBackground(Void... paramArrayOfVoid)
    {
      Playlist localPlaylist = playlist;
      boolean bool = false;
      if ((localPlaylist != null) && (audioCacheService != null))
      {
        boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
        boolean downloadAllowed = StorageUtils.isDownloadAllowed();
        if (audioService != null)
        {
          boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          // When the service holds another playlist, items are compared against AudioItem.empty(),
          // so no item counts as current.
          AudioItem localCurrentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          bool = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem localAudioItem = playlist.getItem(i);
            if (localAudioItem != null)
            {
              String str = localAudioItem.uri;
              boolean isCurrent = localAudioItem.isSameAs(localCurrentItem);
              if (audioCacheService.hasCacheItem(str))
              {
                CacheItem localCacheItem = audioCacheService.getCacheItem(str);
                if (localCacheItem.keepOnDisk)
                {
                  // A downloaded flag whose file is missing, or whose storage is unavailable, is
                  // cleared.
                  if (!((storageAvailable) && (cachedFileExists(localCacheItem.fileName))))
                  {
                    audioCacheService.setKeepOnDisk(str, false);
                    bool = true;
                  }
                }
                else if (localCacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A DOWNLOADED state without the flag is confirmed when the file exists and
                  // reset to NONE otherwise.
                  if ((storageAvailable) && (cachedFileExists(localCacheItem.fileName))) {
                    audioCacheService.setKeepOnDisk(str, true);
                  } else {
                    audioCacheService.setState(str, CacheItem.CacheState.NONE);
                  }
                  bool = true;
                }
                CacheItem.CacheState localState = localCacheItem.state;
                // Queued downloads are restarted only when downloads are allowed and the item is
                // remote and not live.
                if ((downloadAllowed) && (localState == CacheItem.CacheState.QUEUED))
                {
                  if ((localAudioItem.isRemote()) && (!localAudioItem.type.isLiveStream())) {
                    audioCacheService.startDownload(localAudioItem.uri, false);
                  }
                }
                else if (((localState == CacheItem.CacheState.PLAYING) || (localState == CacheItem.CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
                {
                  // Leftover PLAYING or STREAMING marks on tracks that are not current become
                  // STOPPED.
                  audioCacheService.setState(str, CacheItem.CacheState.STOPPED);
                  bool = true;
                }
              }
              if ((samePlaylist) && (isCurrent))
              {
                CacheItem.CacheState localNewState;
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming()) {
                    localNewState = CacheItem.CacheState.STREAMING;
                  } else {
                    localNewState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!audioService.isPaused()) {
                    // A current track that is neither playing nor paused keeps its cached state.
                    continue;
                  }
                  localNewState = CacheItem.CacheState.PAUSED;
                }
                audioCacheService.setState(str, localNewState);
                bool = true;
              }
            }
          }
        }
        else
        {
          // Without the audio service, only the file checks run.
          int count = playlist.size();
          bool = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem localAudioItem = playlist.getItem(i);
            if (localAudioItem != null)
            {
              String str = localAudioItem.uri;
              if (audioCacheService.hasCacheItem(str))
              {
                CacheItem localCacheItem = audioCacheService.getCacheItem(str);
                if (localCacheItem.keepOnDisk)
                {
                  if ((storageAvailable) && (cachedFileExists(localCacheItem.fileName))) {
                    continue;
                  }
                  audioCacheService.setKeepOnDisk(str, false);
                }
                else
                {
                  if (localCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((storageAvailable) && (cachedFileExists(localCacheItem.fileName))) {
                    audioCacheService.setKeepOnDisk(str, true);
                  } else {
                    audioCacheService.setState(str, CacheItem.CacheState.NONE);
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
        AudioCacheService localService = audioCacheService;
      }
      return bool;
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Boolean paramBoolean)
    {
      // No redraw when the task was cancelled or nothing changed.
      if ((!isCancelled()) && (paramBoolean) && (recyclerView != null))
      {
        RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
    }
  }
}
