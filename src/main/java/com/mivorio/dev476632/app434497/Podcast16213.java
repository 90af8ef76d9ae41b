/*
 * Shows a podcast's episode list and drives playback, downloads, sharing, track information and
 * ringtone setting for it, mostly by sending intents to separate services. onCreate either builds
 * the playlist directly from resource arrays or asks the playlist manager service to load or
 * expand it. The result comes back through PlaylistManagerReceiver, which replaces the playlist
 * field, aligns it with whatever the audio service is playing and redraws the list. onStart binds
 * the audio and cache services and registers four local broadcast receivers, and onStop reverses
 * every one of those steps. The track-information and permission flows keep their progress in
 * fields, so each callback can take up where the previous one stopped and the dialogs survive
 * recreation.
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

/**
 * Acts as the click listener for the transport buttons, and as the listener for the adapter's
 * episode-tap and context-menu callbacks, so one instance handles all user input on this screen.
 */
public class Podcast16213 extends MivorioActivity

  implements View.OnClickListener,
      PlaylistAdapter.EpisodeClickListener,
      PlaylistAdapter.ContextMenuListener
{
  /**
   * Passed to AppUtils.getAppName when a share message would otherwise be empty, both for a shared
   * context-menu item and for the toolbar share action.
   */
  int shareFallbackId = -1;
  /**
   * Bundle keys that onSaveInstanceState writes and onCreate reads back. Each put has a matching
   * get, so renaming one key without the other silently loses that piece of state.
   */
  private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
  private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
  private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
  private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
  private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

  /**
   * Keys for the text of the track information dialog. They let the dialog be rebuilt with the
   * same content after a configuration change.
   */
  private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
  private static final String STATUS_TEXT_KEY = "StatusText";

  /**
   * Ids for the managed dialogs. showDialog and removeDialog take them, and onCreateDialog and
   * onPrepareDialog switch on them. They must differ from each other and from any id the
   * superclass handles.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Request code for the system write-settings screen. It must not clash with 1 to 3, which are
   * used as runtime-permission request codes for the ringtone groups.
   */
  private static final int REQUEST_ID_PERMISSION_WRITE_SETTINGS = 50;

  /**
   * Static, so it is shared by every instance of this activity. It gates the download entries when
   * the context menu is built.
   */
  private static boolean downloadOptionsEnabled = true;

  /**
   * One checker shared by all instances. isParentReachable queries it with "material".
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  private Playlist playlist;
  /**
   * Overwritten in onStart from PodcastPreferences. The intents and service calls in this class
   * pass the literal player type 2 rather than this field.
   */
  private PlayMode playerType = PlayMode.STREAM;
  private Toast toast = null;
  private int lastProgress = 0xDFFFFFFF;
  private int lastDuration = 0xDFFFFFFF;

  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver cacheServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioService audioService;
  /**
   * The bound flag is set only in onServiceConnected. The requested flag is set just before
   * bindService, so onStart does not bind a second time while a connection is still pending.
   * onStop clears both flags.
   */
  private boolean audioServiceBound = false;
  private boolean audioServiceBindRequested = false;
  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;
  private boolean cacheServiceBindRequested;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheSnapshot cacheProvider;
  /**
   * These flags gate context-menu groups 1 to 4. With ringtone, notification and alarm set to
   * false, selecting groups 1 to 3 reaches the break without doing anything.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuShown = true;
  /**
   * Holds the visibility that the blinker applies to the time view on its next tick.
   */
  private boolean titleVisible = false;
  private View trackInfoView;
  private final Handler mainHandler = new Handler();
  private int rotation = -1;
  private int toolbarColor;

  /**
   * Index from the launch intent's "AutoPlayTrack" extra, read only on a fresh creation. It is
   * consumed by whichever of onServiceConnected and refreshList first finds both the playlist and
   * the audio service available, and is then reset to -1 so it plays once.
   */
  private int autoPlayTrackIndex = -1;
  /**
   * When no explicit index is given, this asks for track 0 to be played. onCreate resets it to
   * false every time.
   */
  private boolean autoPlayPending;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private TextView trackTitleView;
  private TextView currentTimeView;
  private SeekBar seekBar;
  /**
   * Each new sync replaces this reference without cancelling the previous task. onStop cancels
   * only the latest one.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Non-null only while the inflated options menu kept the refresh item, which happens only when
   * refreshActionNeeded is true.
   */
  private MenuItem refreshMenuItem;
  private boolean startProgressOnReady;
  /**
   * Records that an expansion started before the options menu existed, so onCreateOptionsMenu can
   * start the progress view once the item is available.
   */
  private boolean refreshActionNeeded;
  /**
   * True when the playlist comes from the resource arrays through the manager's load and expand
   * steps. onRestart and onStop act on the manager only when it is set.
   */
  private boolean playlistExpandable;
  private boolean retainingInstance;
  /**
   * Contents of the track information dialog. fillTrackInfo or the fetch listeners fill them,
   * onPrepareDialog reads them, and they are saved in the instance state bundle. showingTrackInfo
   * stays true from when the dialog is shown until it is dismissed.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  private String statusText;
  /**
   * The item whose information is being fetched, non-null while the progress dialog is up. It is
   * saved so that after recreation onCreate forces a fresh playlist load and the progress dialog
   * can restart the fetch.
   */
  AudioItem pendingTrackItem;
  TrackInfoTask trackInfoTask;

  /**
   * The uri that isNewHtml rejects. It is volatile so that a write from another thread is visible
   * to the main thread reading it, and it is saved across recreation.
   */
  volatile String lastBadHtml;

  /**
   * Carries a pending ringtone request across the dialog, settings-screen and permission
   * callbacks. The group is 1 for ringtone, 2 for notification, 3 for alarm, and -1 means nothing
   * is pending. Both values go back to -1 after every outcome.
   */
  private int pendingPermissionGroup = -1;
  private int pendingPermissionItem = -1;

  /**
   * Wraps buildPlayIntent in a service PendingIntent. Callers pass a fresh request code from
   * RequestCodes.next, so PendingIntents built for different downloads are not merged by the
   * system, which would happen for equal intents sharing one request code.
   */
  static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String name, int requestCode)
  {
    return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, name), 0);
  }

  /**
   * Builds a PLAY intent for AudioService that names the track by index, sets player type 2, and
   * adds the playlist id when a playlist is given, the manager's action prefix, and the title when
   * it is non-empty. It also nests a PendingIntent that asks the playlist manager to load the
   * saved playlist file.
   */
  private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String name)
  {
    Intent i = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, context, AudioService.class);
    i.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
    i.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
    if (playlist != null)
      i.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_ID", playlist.id);
    i.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_MANAGER_PREFIX", Podcast16213_PlaylistManager.getActionPrefix());
    if (name != null && !name.isEmpty())
    {
      i.putExtra("com.mivorio.dev476632.app434497.extra.TITLE", name);
    }
    // Each call takes a new request code, so every play intent carries its own load PendingIntent
    // rather than sharing one.
    Intent loadIntent = Podcast16213_PlaylistManager.newLoadIntent(context, "Podcast16213_playlist.json");
    PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
    i.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
    return i;
  }

  /**
   * Composes "title (album, artist, date) uri", leaving out empty parts. For example, title "T",
   * album "B", no artist and year "2020-01-05" give "T (B, <abbreviated date>) uri". With no title
   * only the uri is used, and with neither the inner text is empty. The result is always wrapped
   * in the listening_to string resource.
   */
  private String buildShareText(AudioItem item)
  {
    String putMe = "";
    if (item != null)
    {
      String name = item.title;
      if (name != null && name.length() > 0)
      {
        String album = item.album;
        String artist = item.artist;
        String year = item.date;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // The parentheses are added only when at least one of album, artist or year is present. A
        // title alone gives "T uri".
        if (hasAlbum || hasArtist || hasYear)
        {
          name += " (";
          if (hasAlbum)
          {
            name = name + album;
            if (hasArtist)
              name += ", " + artist;
            if (hasYear)
            {
              // The stored year text is parsed to a Date and then formatted as an abbreviated,
              // locale-dependent date.
              Date dt = DateParser.parse(year);
              name = name + ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (hasArtist)
          {
            name = name + artist;
            if (hasYear)
            {
              Date dt = DateParser.parse(year);
              name = name + ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (hasYear)
          {
            // With only a year present, no leading comma is written, so the result reads "T
            // (<date>) uri".
            Date dt = DateParser.parse(year);
            name = name + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }
          name = name + ")";
        }
        // The title is non-empty on this path, so a space always separates the text from the uri.
        if (name.length() > 0)
          name = name + " ";
        name = name + item.uri;
        putMe = name;
      }
      else
      {
        String uri = item.uri;
        if (uri != null && uri.length() > 0)
        {
          putMe = item.uri;
        }
      }
    }
    // getString formats putMe into the resource's placeholder, so even an empty putMe returns the
    // resource's own text.
    return getString(R.string.listening_to, putMe);
  }

  /**
   * Links this screen to the audio service. On connect, the service is given this playlist if it
   * has none, or this screen adopts the service's instance if both describe the same playlist.
   * After that, a cache sync runs and any pending autoplay starts.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // The binder holds the service through serviceReference, and its get() result is checked for
      // null just below before any use.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      audioServiceBound = true;

      if (playlist != null && audioService != null)
      {
        final Playlist otherPlaylist = audioService.getPlaylist();
        // A service with no playlist, or an empty one, takes this screen's playlist and is set to
        // player type 2 with caching on.
        if (otherPlaylist == null || otherPlaylist.size() == 0)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setUseCache(true);
        }
        else if (playlist.isSamePlaylist(otherPlaylist))
        {
          // Adopting the service's own Playlist object keeps the current index and playback state
          // shown in the list identical to what is playing. The adapter is pointed at the same
          // object.
          playlist = otherPlaylist;
          audioService.playerType = 2;
          audioService.setUseCache(true);

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            ((PlaylistAdapter) adapter).setPlaylist(otherPlaylist);
          }
        }

        // A new sync starts on every connect, so cache states are rechecked against the now-known
        // playback state.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null)
          cacheSyncTask.execute();

        // An explicit index takes precedence over autoPlayPending. Both are cleared so the
        // autoplay happens only once.
        if (autoPlayTrackIndex >= 0)
        {
          playTrackAt(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }
      // Rebuilds the options menu so the go-to-current-track item reflects the newly bound
      // service.
      supportInvalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName component)
    {
      // Only the bound flag is cleared here. The audioService reference stays until onDestroy.
      audioServiceBound = false;
    }

  };

  /**
   * Links this screen to the cache service. On connect it selects the cache files, turns on
   * caching if the audio service plays this playlist, gives the adapter the cache and starts a
   * sync. On disconnect it takes the cache away from the adapter.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheServiceBound = true;

      // Sets the active cache file and preloads this podcast's own file. When a load finishes, a
      // LOADED broadcast for either name triggers another sync in AudioCacheServiceReceiver.
      audioCacheService.setActiveFile("audio_cache.dat");

      audioCacheService.preloadFile("Podcast16213_cache.dat");

      // Caching is turned on only when the audio service is already playing this same playlist.
      if (audioService != null)
      {
        if (playlist != null)
        {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            audioService.setUseCache(true);
          }
        }
      }

      // recyclerView is set in onCreate before any binding starts in onStart, so it is not null
      // here.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null)
      {
        ((PlaylistAdapter) adapter).setCache(audioCacheService);
      }

      // Syncs again now that cache entries can be read.
      cacheSyncTask = new CacheSyncTask();
      if (cacheSyncTask != null)
        cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName component)
    {
      // The adapter stops reading cache state from the disconnected service.
      cacheServiceBound = false;
      cacheProvider = null;
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null)
      {
        ((PlaylistAdapter) adapter).setCache(null);
      }
    }
  };

  /**
   * Each tick flips the time view between visible and invisible. When the view is null, nothing
   * happens and the flag is not toggled.
   */
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        // Applies the current flag value and then inverts it, so the view alternates on successive
        // ticks.
        currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
        titleVisible = !titleVisible;
      }
    }
  });

  /**
   * Copies the service's playback position into the seek bar and the time label. It re-posts
   * itself every 1000 ms only while the service is playing, so it stops after pause or stop and
   * also when seekBar is null.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      // Without a bound service there is no position to read, and the updater stops until it is
      // posted again.
      if (audioService == null)
        return;
      if (seekBar != null)
      {
        int position = audioService.getPosition();
        // A position of -1 means the service reports no position. The label then shows "0:00"
        // while the bar still receives -1.
        if (position != -1)
        {
          seekBar.setProgress(position);
          if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
          if (currentTimeView != null)
          {
            currentTimeView.setText(TimeFormatter.formatTime(position));
          }
        }
        else
        {
          seekBar.setProgress(position);
          if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
          if (currentTimeView != null)
          {
            currentTimeView.setText("0:00");
          }
        }
        // Posting through the seek bar ties the next tick to that view's message queue.
        if (audioService.isPlaying())
        {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Second step of setting a sound: makes sure storage write permission is held before calling
   * setRingtone. The group number doubles as the permission request code, so
   * onRequestPermissionsResult can tell ringtone (1), notification (2) and alarm (3) apart.
   */
  private void requestRingtonePermission(int group, int item)
  {
    pendingPermissionGroup = group;
    pendingPermissionItem = item;
    // Without the permission, either a rationale dialog is shown first, when the system says one
    // is due, or the request is made directly.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            case DialogInterface.BUTTON_POSITIVE:
              // Uses the stored group as the request code, which equals the group argument saved
              // above.
              ActivityCompat.requestPermissions(Podcast16213.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionGroup);
              break;
            default:
              pendingPermissionGroup = -1;
              pendingPermissionItem = -1;
              break;
            }
          }

        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
          }

        });
      }
      else
      {
        // The request code is the group, so the result is routed by group number.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
      }
    }
    else
    {
      // Maps group numbers to RingtoneManager constants: 1 to TYPE_RINGTONE, 2 to
      // TYPE_NOTIFICATION and 3 to TYPE_ALARM, whose values are 1, 2 and 4.
      switch (group)
      {
      case 1:
        setRingtone(item, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtone(item, RingtoneManager.TYPE_ALARM);
        break;
      }
      // The request is complete, so the pending values are cleared.
      pendingPermissionGroup = -1;
      pendingPermissionItem = -1;
    }
  }

  /**
   * First step of setting a sound when the app may not change system settings. It asks the user,
   * then opens the system write-settings screen for this package. onActivityResult receives the
   * result under REQUEST_ID_PERMISSION_WRITE_SETTINGS and resumes with the saved group and item.
   */
  private void requestWriteSettings(int group, int item)
  {
    pendingPermissionGroup = group;
    pendingPermissionItem = item;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE:
        {
          // Opens the per-app write-settings screen. The result only signals a return, so
          // onActivityResult checks canWriteSettings again.
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev476632.app434497"));
          startActivityForResult(intent, REQUEST_ID_PERMISSION_WRITE_SETTINGS);
          break;
        }
        default:
          pendingPermissionGroup = -1;
          pendingPermissionItem = -1;
          break;
        }
      }

    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
      }

    });
  }

  /**
   * Both buttons share one listener, which separates them by the which value. Cancel reports
   * BUTTON_NEGATIVE and falls to the default branch, which clears the pending request.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  private boolean canWriteSettings()
  {
    // Before API 23 (M), write access to system settings has no runtime check, so this returns
    // true.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  private boolean hasTelephony()
  {
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, meaning no
    // phone radio, returns false.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Takes RingtoneManager type values (1, 2 or 4), not the group numbers 1 to 3. Any other value
   * throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type)
  {
    int resId;
    switch (type)
    {
    case 1:
      resId = R.string.ringtone;
      break;
    case 2:
      resId = R.string.notification_sound;
      break;
    case 4:
      resId = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  /**
   * Hands one playlist item to SetRingtoneService as the given sound type. The checks run in this
   * order: storage mounted, playlist present, valid index, not a live stream, and telephony for
   * ringtones. The first check that fails shows a toast and stops.
   */
  private void setRingtone(int position, int type)
  {
    // External storage must be mounted. The toast names the sound type via getRingtoneTypeName.
    if (!isExternalStorageMounted())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    if (item == null)
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (item.type.isLiveStream())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }
    // Only the ringtone type needs a phone radio. Notification and alarm sounds pass this check on
    // devices without one.
    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
    {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    // The service receives the item, the playlist folder and the type. Its outcome arrives as
    // RINGTONE_SET or ERROR at SetRingtoneReceiver.
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_TYPE", type);
    startService(intent);
  }

  /**
   * Asks the playlist manager to load the saved playlist file, passing maxAge as
   * MAX_AGE_MILLISECS. Callers pass 86400000 (one day) or 0. The outcome arrives at
   * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void startLoadPlaylist(long maxAge)
  {
    Intent loadIntent = new Intent("com.mivorio.dev476632.app434497.Podcast16213.PlaylistManager.action.LOAD", null, this, Podcast16213_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast16213_playlist.json");
    // The age limit is in milliseconds, so 86400000 equals 24 × 60 × 60 × 1000.
    loadIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(loadIntent);
  }

  /**
   * Applies a repeat mode to the service, the playlist and a SharedPreferences file under
   * REPEAT_MODE. A message is shown only when non-empty, so the menu entries that pass null change
   * the mode without a toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;
    // commit writes synchronously. The stored value is the enum name, for example "ALL_TRACKS".
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev476632.app434497.SoundBoardActivity", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor e = prefs.edit();
      if (e != null)
      {
        e.putString("REPEAT_MODE", mode.name());
        e.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      // One Toast instance is reused, so rapid taps replace its text instead of stacking toasts.
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  // Drops the finished info request, so onDestroy does not cancel it.
  void resetTrackInfo()
  {
    trackInfoTask = null;
    pendingTrackItem = null;
  }

  // New info text is shown from its top.
  void updateTrackInfoViews()
  {
    trackInfoScrollY = 0;
  }

  // The info dialog is built anew by the next showDialog.
  void prepareTrackInfoDialog()
  {
    removeDialog(DIALOG_TRACK_INFO);
  }

  /**
   * Displays information for a live stream. It may be called from any thread because the UI work
   * is posted to mainHandler. The fetch state is cleared right away, so onDestroy and the progress
   * dialog's cancel listener no longer see a running task.
   */
  void showTrackInfo(final AudioItem track, final ListenerStats stats)
  {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (mainHandler != null)
    {
      // mainHandler was created without a Looper argument while the activity was constructed, so
      // its runnables run on the main thread, where dialogs may be shown.
      mainHandler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          fillTrackInfo(track, stats);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          // Its boolean result is not used here.
          isNewHtml(track.uri);
        }
      });
    }
  }

  /**
   * Fills the dialog fields for a live stream. With real stats, the title gains the current song
   * after a blank line and the stats text gets five lines: status, current and unique listeners,
   * peak, maximum and bitrate. Artist, album and year are always blanked, so onPrepareDialog hides
   * those sections.
   */
  private void fillTrackInfo(AudioItem track, ListenerStats stats)
  {
    String shoutcast;
    // Compares by identity with ListenerStats.empty(), so only that exact instance, or null,
    // counts as no stats.
    if (stats != null && stats != ListenerStats.empty())
    {
      String nl = System.getProperty("line.separator");
      // For example, title "Ep" and song "Song" give "Ep", a blank line, then "Song". An empty
      // song title leaves just "Ep".
      trackInfoTitle = stats.getSongTitle().length() > 0 ? track.title + nl + nl + stats.getSongTitle() : track.title;
      // A status other than zero is reported as online, and zero as offline.
      shoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
          + getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)) + nl
          + getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)) + nl
          + getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)) + nl
          + getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
    }
    else
    {
      trackInfoTitle = track.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = track.description;
  }

  /**
   * Returns "podcast_event": the literal "Podcast" lowercased with "_event" appended.
   */
  private static String getAnalyticsEventName()
  {
    return "Podcast".toLowerCase() + "_event";
  }


  /**
   * Builds the per-row menu. The group id encodes the action and the item id carries the row
   * position, and onContextItemSelected decodes both. Playback and cache entries appear only while
   * the cache service is bound. The share entry depends only on shareEnabled.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    // An invalid position, or no playlist, leaves the menu empty, with no header and no share
    // entry.
    if (playlist == null || !playlist.isValidIndex(position))
      return;

    AudioItem item = playlist.getItem(position);
    if (item != null)
      menu.setHeaderTitle(item.title);
    else
      menu.setHeaderTitle(R.string.audio_context_menu_title);

    if (audioCacheService != null)
    {
      // First branch: a remote, non-live item that is not yet available in the cache, which offers
      // download and stream entries. Every other item takes the play, pause and delete branch.
      if (item != null && item.isRemote() && !item.isLiveStream() && !audioCacheService.isCacheAvailable(item.uri))
      {
        if (downloadOptionsEnabled)
        {
          CacheItem.CacheState state = audioCacheService.getState(item.uri);
          // Downloading is offered only when the item is not already queued, downloading,
          // downloaded or playing.
          boolean downloadable = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
              && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
          if (downloadable)
          {
            // "Download and play" is left out while the item streams. Plain download stays
            // available.
            if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING)
              menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
          }
        }
        // Cancel appears only during an active download.
        if (audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING)
        {
          menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // Streaming is offered only when the item is not streaming, downloading, downloaded or
        // playing.
        CacheItem.CacheState streamState = audioCacheService.getState(item.uri);
        if (streamState != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING
            && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING)
        {
          menu.add(14, position, 0, R.string.audio_context_menu_stream);
        }

        // A row is active when the service plays this same playlist and this row is its current
        // index.
        boolean isActive = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

        // Pause is offered only while the active row is actually playing.
        if (isActive && audioService.isPlaying())
          menu.add(16, position, 0, R.string.audio_context_menu_pause);

        if (isActive && (audioService.isPlaying() || audioService.isPaused()))
        {
          menu.add(17, position, 0, R.string.audio_context_menu_stop);
          // Rewind needs a playback position above zero for the active row.
          if (audioService != null && audioService.getPosition() > 0)
          {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
        }
        else if (audioCacheService.getProgress(item.uri) > 0)
        {
          // For inactive rows, rewind appears when the cache holds a saved progress above zero.
          menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
      }
      else
      {
        // The second branch covers local, live or already cached items.
        boolean isActive = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
        // Here the state comes from the playlist object, not from the service.
        AudioService.PlaybackState state = playlist.state;
        // Play is offered unless this exact row is already playing.
        if (!isActive || state != AudioService.PlaybackState.Playing)
          menu.add(15, position, 0, R.string.audio_context_menu_play);
        if (isActive)
        {
          // Pause applies while playing or preparing, and stop applies in any state except
          // Stopped.
          if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
          if (state != AudioService.PlaybackState.Stopped)
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
          if (audioService != null && audioService.getPosition() > 0)
          {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
        }
        else
        {
          // A saved progress above zero means the row can be rewound without being active.
          int progress = audioCacheService.getProgress(item.uri);
          if (progress > 0)
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }

        // Delete appears only when a cached copy exists.
        if (item != null && audioCacheService.isCacheAvailable(item.uri))
        {
          menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
      }
    }
    // Group 4 is the share action handled in onContextItemSelected.
    if (shareEnabled)
    {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Opens the episode screen for a tapped row. Negative positions are ignored.
   */
  @Override
  public void onEpisodeClick(int position)
  {
    if (position < 0)
      return;

    Intent i = new Intent(this, Podcast16213_Episode.class);
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    i.putExtra("TRACK_INDEX", position);
    // The episode screen receives the playlist through the manager's static last-playlist holder
    // rather than through the intent.
    Podcast16213_PlaylistManager.setLastPlaylist(playlist);

    // The launch is wrapped in an ActivityLauncher and handed to AdLoader.showInterstitial instead
    // of calling startActivity directly.
    AdLoader.showInterstitial(this, new ActivityLauncher(this, i));
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast16213_activity_title);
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

  /**
   * Parent activity class names come from a string-array resource.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  private static boolean isExternalStorageMounted()
  {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }


  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    // Delegates to the shared static checker with the "material" key.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Only the write-settings return is handled here. If the permission is now held and a request is
   * pending, the flow continues to the storage step. Otherwise the pending request is dropped.
   * super always runs.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == REQUEST_ID_PERMISSION_WRITE_SETTINGS)
    {
      if (canWriteSettings())
      {
        // Both values are checked because either one being -1 means the pending request was
        // already cleared.
        if (pendingPermissionGroup != -1 && pendingPermissionItem != -1)
        {
          requestRingtonePermission(pendingPermissionGroup, pendingPermissionItem);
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
   * Routes transport and indicator clicks by view id. Unknown ids and a null view do nothing.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null)
      return;
    switch (view.getId())
    {
    // Play hands this playlist to the service and starts its current index.
    case R.id.play:
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // With no playlist the index is 0. A playlist with no current item passes -1.
        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
        i.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
        i.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
        startService(i);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
      break;
    }
    // Pause and stop act only through a bound service. Without one, the click does nothing.
    case R.id.pause:
    {
      if (audioService != null)
      {
        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(i);
      }
      break;
    }
    case R.id.stop:
    {
      if (audioService != null)
      {
        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(i);
      }
      break;
    }
    // Previous goes to the service when it plays this playlist. Otherwise only the local current
    // index moves, and the list is redrawn to show it.
    case R.id.prev:
    {
      // isPlayingThisPlaylist checks both the service and the playlist for null, so audioService
      // is safe to use in this branch.
      if (isPlayingThisPlaylist())
      {
        Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(i);
      }
      else if (playlist != null)
      {
        playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }

      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      break;
    }
    // Next mirrors previous, passing MANUAL as the reason for the local advance.
    case R.id.next:
    {
      if (isPlayingThisPlaylist())
      {
        Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(i);
      }
      else if (playlist != null)
      {
        playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      break;
    }
    // Toggles shuffle. SEQUENTIAL becomes SHUFFLE, and any other value becomes SEQUENTIAL.
    // setShuffleMode changes only the playlist object, not the service.
    case R.id.indicator_shuffle:
    {
      Playlist.ShuffleMode order = getPlaybackOrder();
      if (order == Playlist.ShuffleMode.SEQUENTIAL)
      {
        order = Playlist.ShuffleMode.SHUFFLE;
        String s = getString(R.string.audio_shuffle_is_on);
        setShuffleMode(order, s);
      }
      else
      {
        order = Playlist.ShuffleMode.SEQUENTIAL;
        String s = getString(R.string.audio_shuffle_is_off);
        setShuffleMode(order, s);
      }
      break;
    }
    case R.id.indicator_repeat:
    {
      // A missing playlist or a null mode counts as OFF.
      Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each step.
      switch (mode)
      {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      }
      break;
    }
    }
  }

  /**
   * Carries out a context-menu choice. The item id is the row position and the group id the
   * action. Groups that this screen handles return true even when their checks skip the work. Any
   * other group goes to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int position = item.getItemId();
    // Item id -1 marks entries not built by onCreateItemContextMenu, so super handles them.
    if (position == -1)
      return super.onContextItemSelected(item);

    int group = item.getGroupId();
    // Group 6 requests track information. The item is stored and the progress dialog shown, and
    // onPrepareDialog then starts the fetch.
    if (group == 6)
    {
      if (playlist != null)
      {
        AudioItem track = playlist.getItem(position);
        if (track != null)
        {
          pendingTrackItem = track;
          showDialog(DIALOG_GETTING_TRACK_INFO);
        }
      }
      return true;
    }

    switch (group)
    {
    // Groups 1 to 3 run the sound-setting flow. When settings can be written they go straight to
    // the storage-permission step. Otherwise the write-settings dialog comes first.
    case 1:
      if (ringtoneEnabled)
      {
        if (canWriteSettings())
          requestRingtonePermission(1, position);
        else
          requestWriteSettings(1, position);
      }
      break;
    case 2:
      if (notificationEnabled)
      {
        if (canWriteSettings())
          requestRingtonePermission(2, position);
        else
          requestWriteSettings(2, position);
      }
      break;
    case 3:
      if (alarmEnabled)
      {
        if (canWriteSettings())
          requestRingtonePermission(3, position);
        else
          requestWriteSettings(3, position);
      }
      break;
    case 4:
      if (shareEnabled)
      {
        // shareIntent stays null on every failure path, so the chooser starts only when a message
        // was built.
        Intent shareIntent = null;
        if (playlist != null)
        {
          AudioItem track = playlist.getItem(position);
          if (track != null)
          {
            String putMe = buildShareText(track);
            if (putMe.length() == 0)
              putMe = getString(R.string.listening_to, AppUtils.getAppName(this, shareFallbackId));
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, putMe);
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
        if (shareIntent != null)
          startActivity(shareIntent);
      }
      break;
    // Download and play: a PendingIntent that plays this position is attached to the download,
    // using a fresh request code per request.
    case 11:
      if (playlist != null)
      {
        AudioItem track = playlist.getItem(position);
        if (track != null && track.isRemote() && !track.type.isLiveStream())
        {
          int requestCode = RequestCodes.next();
          PendingIntent playIntent = buildPlayPendingIntent(this, playlist, position, track.title, requestCode);
          if (playIntent != null)
          {
            // With the cache service bound it is called directly. Otherwise the same request is
            // sent as a DOWNLOAD intent with AUTOPLAY set and the play PendingIntent attached.
            if (audioCacheService != null)
            {
              audioCacheService.startDownload(track.uri, false, true, playIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", track.uri);
              downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", playIntent);
              startService(downloadIntent);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    // Download only: like group 11 but with no play intent. The unbound path sends AUTOPLAY false.
    case 12:
      if (playlist != null)
      {
        AudioItem track = playlist.getItem(position);
        if (track != null && track.isRemote() && !track.type.isLiveStream())
        {
          if (audioCacheService == null)
          {
            Intent downloadIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", track.uri);
            downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
          else
          {
            audioCacheService.startDownload(track.uri, false);
          }
        }
      }
      break;
    // Cancel needs the bound cache service. Without it, the choice is ignored.
    case 13:
      if (playlist != null && audioCacheService != null)
      {
        AudioItem track = playlist.getItem(position);
        if (track != null)
          audioCacheService.cancelDownload(track.uri);
      }
      break;
    // Stream and play share one path. playTrackAt starts the service and resumes from any saved
    // progress.
    case 14:
    case 15:
      playTrackAt(position);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      break;
    // Pause and stop are sent only when the chosen row is the current track of the playlist the
    // service is playing.
    case 16:
      if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
      {
        audioService.playerType = 2;
        audioService.setUseCache(true);
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      break;
    case 17:
      if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
      {
        audioService.playerType = 2;
        audioService.setUseCache(true);
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      break;
    // Rewind on the active row seeks the service to 0 and clears the saved progress. On any other
    // row only the saved progress is cleared. The list is redrawn only if one of these happened.
    case 18:
      if (audioService != null && playlist != null)
      {
        boolean rewound = false;
        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
        {
          audioService.playerType = 2;
          audioService.setUseCache(true);
          audioService.seekTo(0);
          if (audioCacheService != null)
            audioCacheService.setProgress(playlist.getUri(position), 0);
          rewound = true;
        }
        else if (audioCacheService != null)
        {
          // Zeroing the stored progress means playTrackAt will send SEEK_TO 0 for this row.
          audioCacheService.setProgress(playlist.getUri(position), 0);
          rewound = true;
        }
        if (rewound)
        {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      break;
    // Delete goes through the bound cache service, or through a DELETE intent when unbound.
    case 19:
      if (playlist != null)
      {
        AudioItem track = playlist.getItem(position);
        if (track != null)
        {
          if (audioCacheService == null)
          {
            Intent deleteIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", track.uri);
            startService(deleteIntent);
          }
          else
          {
            audioCacheService.deleteCachedFile(track.uri);
          }
        }
      }
      break;
    // Groups this screen does not handle go to super. The handled ones fall through to return
    // true.
    default:
      return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Starts playback of one row. It sets the playlist's current index, gives the playlist to the
   * service and sends PLAY with the index and any saved progress. It binds the service if not yet
   * bound. Without an adapter, or a bound service, only the index changes.
   */
  private void playTrackAt(int position)
  {

    if (playlist != null)
    {
      playlist.setCurrentIndex(position);
    }


    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    // The item comes from the adapter, so this depends on refreshList having installed one.
    AudioItem item = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(position) : null;
    if (item != null)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setUseCache(true);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", position);
        if (audioCacheService != null)
        {
          int progress = audioCacheService.getProgress(item.uri);
          // Progress 0 is sent as SEEK_TO 0, while a negative value leaves the extra out. For
          // example, saved progress 120000 sends SEEK_TO 120000.
          if (progress >= 0)
          {
            intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", progress);
          }
        }
        startService(intent);

        // Dropping the cached view makes setStatusText look it up again.
        trackTitleView = null;
        // Binds with the same PLAY intent and records the request so onStart does not bind again.
        if (!audioServiceBound)
        {
          audioServiceBindRequested = true;
          bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
      }
    }
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it to
   * the playlist file. An empty playlist carrying name, shuffle, repeat and episode-activity
   * metadata is placed in the static holder first. The result arrives as PLAYLIST_EXPANDED, and
   * the refresh progress stays visible until then.
   */
  private void expandPlaylist()
  {
    Intent expandIntent = new Intent("com.mivorio.dev476632.app434497.Podcast16213.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast16213_PlaylistManager.class);
    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.name = "Podcast16213/podcast_playlist_36";
    playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
    playlistBuilder.shuffleMode = getPlaybackOrder();
    playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
    playlistBuilder.activityClassName = "com.mivorio.dev476632.app434497.Podcast16213_Episode";
    // The builder gets no tracks here. Tracks come from the arrays passed as resource ids below.
    Playlist pending = playlistBuilder.build();
    Podcast16213_PlaylistManager.setLastPlaylist(pending);
    expandIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast16213_track_files);
    expandIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast16213_track_titles);
    expandIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast16213_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast16213_track_types);
    expandIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast16213_playlist.json");
    // The manager is asked to save after expanding, so a later load can read the file.
    expandIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    showRefreshAction();
  }

  /**
   * Installs the adapter on first use or gives the existing one the current playlist and cache,
   * then restores the saved scroll position. If the service is bound, a pending autoplay starts
   * only when the service is stopped, or paused on another playlist.
   */
  private void refreshList()
  {
    if (recyclerView == null)
    {
      return;
    }
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    // The first call creates the adapter with this activity as all three listeners and the podcast
    // row layout.
    if (adapter == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast16213));
    }
    else
    {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
      playlistAdapter.setPlaylist(playlist);
      if (audioCacheService != null)
        playlistAdapter.setCache(audioCacheService);
    }
    // Scrolls back to the position saved by saveListPosition, or to row 0 when none was saved.
    restoreListPosition();
    if (playlist != null && audioService != null)
    {
      // A pending index is always consumed here, even when playback was not started. For example,
      // a service paused on this same playlist keeps its state and the index is discarded.
      if (autoPlayTrackIndex >= 0)
      {
        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        // Evaluated as stopped OR (paused AND on a different playlist), because && binds tighter
        // than ||.
        if (audioService.isStopped() || audioService.isPaused() && !sameList)
          playTrackAt(autoPlayTrackIndex);
        autoPlayTrackIndex = -1;
      }
      else if (autoPlayPending)
      {
        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !sameList)
          playTrackAt(0);
      }
      else
      {
        // With nothing pending, the method returns without touching autoPlayPending.
        return;
      }
      autoPlayPending = false;
    }
  }

  /**
   * The playlist's shuffle mode wins, then the service's, and SEQUENTIAL is the fallback when
   * neither exists.
   */
  private Playlist.ShuffleMode getPlaybackOrder()
  {
    Playlist.ShuffleMode order = null;
    if (order == null)
    {
      if (playlist != null)
        order = playlist.shuffleMode;
      else if (audioService != null)
        order = audioService.getShuffleMode();
      else
        order = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return order;
  }

  /**
   * Changes only the playlist's mode and optionally shows a toast. The single Toast instance is
   * reused, as in setRepeatMode.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
    }
    if (message != null && message.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      toast.setText(message);
      toast.show();
    }
  }

  private boolean isPlayingThisPlaylist()
  {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Expands the refresh item's action view when the menu already exists. Otherwise it records the
   * wish so onCreateOptionsMenu can do it once the item is found.
   */
  private void showRefreshAction()
  {
    boolean pending;
    if (refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    }
    else
    {
      pending = true;
    }
    startProgressOnReady = pending;
  }

  /**
   * Collapses the action view and clears any deferred request.
   */
  private void hideRefreshAction()
  {
    if (refreshMenuItem != null)
      MenuItemCompat.collapseActionView(refreshMenuItem);
    startProgressOnReady = false;
  }

  private void savePlaylist()
  {
    Intent saveIntent = new Intent("com.mivorio.dev476632.app434497.Podcast16213.PlaylistManager.action.SAVE", null, this, Podcast16213_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast16213_playlist.json");
    // The manager receives the playlist through its static holder, then the SAVE intent names the
    // file.
    Podcast16213_PlaylistManager.setLastPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView so that
   * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset. Closing it by
   * OK or cancel clears showingTrackInfo.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog d;
    switch (id)
    {
    case DIALOG_TRACK_INFO:
    {
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      d = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;
    }
    // The progress dialog is indeterminate. Cancelling it cancels the running fetch and removes
    // the dialog so the next request builds a fresh one.
    case DIALOG_GETTING_TRACK_INFO:
    {
      ProgressDialog p = new ProgressDialog(this);
      d = p;
      p.setMessage(getString(R.string.getting_track_info));
      p.setIndeterminate(true);
      p.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          // When no task is running, cancelling only dismisses the dialog. pendingTrackItem and
          // the dialog instance are left as they are.
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackItem = null;
            removeDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
      });
      break;
    }
    default:
      d = super.onCreateDialog(id);
      break;
    }
    return d;
  }

  /**
   * Inflates the list menu. Share is forced into the toolbar with its icon when shareMenuShown is
   * set, and removed otherwise. Refresh is kept only when refreshActionNeeded, and any deferred
   * progress is started once the item is known.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (shareMenuShown)
    {
      final MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (refreshActionNeeded)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // Starts the progress view deferred by an earlier showRefreshAction call made before the
      // menu existed.
      if (startProgressOnReady)
        showRefreshAction();
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // Delegates to the superclass's three-argument variant with the same inflater.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any running info fetch so its callback does not run against a finished activity, and
   * drops the service reference.
   */
  @Override
  public void onDestroy()
  {
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Sets up the list, restores dialog and refresh state, reads autoplay only on a fresh launch,
   * and then gets a playlist. If the manager is still busy, only flags are set. Expandable
   * playlists are loaded through the manager. Otherwise the playlist is built directly from the
   * resource arrays.
   */
  @Override
  public void onCreate(Bundle state)
  {
    super.onCreate(state);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast16213_activity_title);

    // The RecyclerView and layout manager must exist before refreshList or restoreListPosition
    // runs.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean inetRequired = false;

    if (state != null)
    {
      showingTrackInfo = state.getBoolean(SHOWING_TRACK_INFO_KEY);
      lastBadHtml = state.getString(LAST_BAD_7_HTML_KEY);
      // A restored pending item means an info fetch was interrupted, so the playlist load below is
      // forced to skip its age limit.
      pendingTrackItem = state.getParcelable(GETTING_TRACK_INFO_KEY);
      if (pendingTrackItem != null)
        inetRequired = true;
      trackInfoTitle = state.getString(TRACK_INFO_TITLE_KEY);
      trackInfoAlbum = state.getString(TRACK_INFO_ALBUM_KEY);
      trackInfoArtist = state.getString(TRACK_INFO_ARTIST_KEY);
      trackInfoYear = state.getString(TRACK_INFO_YEAR_KEY);
      trackInfoShoutcast = state.getString(TRACK_INFO_SHOUTCAST_KEY);
      trackInfoDescription = state.getString(TRACK_INFO_DESCRIPTION_KEY);
      trackInfoScrollY = state.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

      statusText = state.getString(STATUS_TEXT_KEY);
      if (statusText != null)
      {
        setStatusText(statusText);
      }

      // These flags come back together, so a refresh that was running before recreation shows its
      // progress again.
      startProgressOnReady = state.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
      refreshActionNeeded = state.getBoolean(NEED_REFRESH_ACTION_KEY);
      playlistExpandable = state.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
    }

    // Launch extras are read only on first creation, so recreation does not replay autoplay.
    Intent i = getIntent();
    if (i != null && state == null)
    {
      autoPlayTrackIndex = i.getIntExtra("AutoPlayTrack", -1);
      i.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // While the manager is still loading or expanding, no new request is sent. The running one
    // will broadcast its result to PlaylistManagerReceiver.
    if (Podcast16213_PlaylistManager.isLoadingOrExpanding(this))
    {
      if (state == null)
      {
        // On a fresh creation both flags are derived from the track resource arrays. On recreation
        // the saved values are kept.
        boolean countThemSuckas = Playlist.isExpandable(this, R.array.Podcast16213_track_types, R.array.Podcast16213_track_files);
        refreshActionNeeded = countThemSuckas;
        playlistExpandable = countThemSuckas;
      }
      if (Podcast16213_PlaylistManager.isExpanding(this))
      {
        showRefreshAction();
      }
    }
    else
    {
      // a quick reload is forced while track info is shown or being fetched
      long ms = 86400000L;
      if (showingTrackInfo || inetRequired)
        ms = 0;
      // Expandable playlists go through the manager's load, and its broadcast leads to
      // refreshList.
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16213_track_types, R.array.Podcast16213_track_files);
      if (playlistExpandable)
      {
        refreshActionNeeded = true;
        startLoadPlaylist(ms);
      }
      else
      {
        // Other playlists are built directly from the resource arrays and shown immediately.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Podcast16213/podcast_playlist_36";
        playlistBuilder = playlistBuilder.addTracks(this, R.array.Podcast16213_track_files, R.array.Podcast16213_track_titles,
            R.array.Podcast16213_track_descriptions, R.array.Podcast16213_track_types);
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        playlistBuilder.shuffleMode = getPlaybackOrder();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.activityClassName = "com.mivorio.dev476632.app434497.Podcast16213_Episode";
        playlist = playlistBuilder.build();
        refreshList();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Records the display rotation at creation.
    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null)
      rotation = display.getRotation();
  }


  /**
   * Handles the toolbar menu. Every case this screen knows sets handled, except repeat and shuffle
   * entries when no playlist exists. Those, and unknown ids, fall back to super.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    Intent i;
    switch (item.getItemId())
    {
    // Opens the episode screen only when the service plays this playlist and a current index
    // exists. Otherwise a toast explains there is none. The test matches onPrepareOptionsMenu.
    case R.id.goto_current_track:
    {
      boolean goodTrack = false;
      int trackIndex = -1;
      if (playlist != null && audioService != null)
      {
        if (playlist.isSamePlaylist(audioService.getPlaylist()))
        {
          trackIndex = playlist.getCurrentIndex();
          if (trackIndex != -1)
          {
            goodTrack = true;
          }
        }
      }
      if (goodTrack)
      {
        i = new Intent(this, Podcast16213_Episode.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("TRACK_INDEX", trackIndex);
        Podcast16213_PlaylistManager.setLastPlaylist(playlist);
        startActivity(i);
        handled = true;
      }
      else
      {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
      }
      break;
    }
    case R.id.preferences:
      i = new Intent(this, PodcastPreferences.class);
      startActivity(i);
      handled = true;
      break;
    // Menu entries set repeat and shuffle without a toast by passing a null message, and only when
    // a playlist exists.
    case R.id.repeat_mode_off:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_all:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    case R.id.shuffle_mode_on:
    {
      Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
      if (playlist != null)
      {
        setShuffleMode(order, null);
        handled = true;
      }
      break;
    }
    case R.id.shuffle_mode_off:
    {
      Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
      if (playlist != null)
      {
        setShuffleMode(order, null);
        handled = true;
      }
      break;
    }
    // Counted as handled even without a bound service.
    case R.id.stop:
      if (audioService != null)
      {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
      handled = true;
      break;
    // Saves the scroll position before rebuilding, so refreshList can restore it afterwards.
    case R.id.refresh:
    {
      saveListPosition();
      expandPlaylist();
      handled = true;
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      break;
    }
    // Shares what is playing. When the service is active it uses the now-playing text and current
    // uri. Otherwise it uses the playlist's current item. When nothing is found, it falls back to
    // the app name.
    case R.id.share:
    {
      String putMe = "";
      if (audioService != null && audioService.isActive())
      {
        String title = audioService.getNowPlayingText();
        // The placeholder no_track text is not shared. For example, text "X" with uri u gives
        // listening_to("X") followed by " u".
        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
          putMe = getString(R.string.listening_to, title);
        AudioItem item2 = audioService.getCurrentItem();
        if (item2 != null)
        {
          if (putMe.length() > 0)
            putMe += " ";
          putMe += item2.uri;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1)
      {
        // Reached only when the playlist has a current index. buildShareText covers the title,
        // album, artist and date.
        AudioItem track = playlist.getCurrentItem();
        putMe = buildShareText(track);
      }
      if (putMe.length() == 0)
        putMe = getString(R.string.listening_to, AppUtils.getAppName(this, shareFallbackId));
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, putMe);
      startActivity(shareIntent);
      handled = true;
      break;
    }
    }
    if (!handled)
    {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * Stores the first fully visible row in the activity's private preferences, using 0 when none is
   * fully visible. It also stores the playback state name and current track, but
   * restoreListPosition reads only the row.
   */
  private void saveListPosition()
  {
    if (layoutManager == null)
      return;

    int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (pos == RecyclerView.NO_POSITION)
      pos = 0;
    SharedPreferences p = getPreferences(MODE_PRIVATE);
    if (p != null)
    {
      SharedPreferences.Editor e = p.edit();
      if (e != null)
      {
        e.putInt("listIndex", pos);
        if (playlist != null)
        {
          e.putString("playerState", playlist.state.name());
          e.putInt("currentTrack", playlist.getCurrentIndex());
        }
        e.commit();
      }
    }
  }

  /**
   * Scrolls to the stored row, default 0, without checking it against the list size.
   */
  private void restoreListPosition()
  {
    SharedPreferences p = getPreferences(MODE_PRIVATE);
    if (p != null)
    {
      int pos = p.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(pos);
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();

    saveListPosition();

    // Cleared here so that onRetainCustomNonConfigurationInstance can mark the next configuration
    // change.
    retainingInstance = false;
  }

  /**
   * Fills a managed dialog each time it is shown. The info dialog shows each section only when its
   * text is non-empty. The progress dialog picks how to fetch the pending item's information:
   * stream stats for live streams, file tags for assets, and stream metadata otherwise.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO)
    {
      // Views are filled only while showingTrackInfo is set, so a stale dialog keeps its old text.
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (tv != null)
        {
          // An empty or null title shows the track_has_no_title string instead.
          tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Heading, divider line and text appear or hide together. An empty artist, for example,
        // sets all three to GONE.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (tv != null)
          {
            tv.setText(trackInfoArtist);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (tv != null)
            tv.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (tv != null)
          {
            tv.setText(trackInfoAlbum);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (tv != null)
            tv.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (tv != null)
          {
            tv.setText(trackInfoYear);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (tv != null)
            tv.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (tv != null)
          {
            tv.setText(trackInfoShoutcast);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (tv != null)
            tv.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (tv != null)
          {
            tv.setText(trackInfoDescription);
            tv.setVisibility(View.VISIBLE);
            // The saved scroll offset is applied in a posted runnable so that it runs after layout
            // has given the scroll view its content height.
            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
              sv.post(new Runnable()
              {
                @Override
                public void run()
                {
                  sv.scrollTo(0, trackInfoScrollY);
                }
              });
          }
        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (tv != null)
            tv.setVisibility(View.GONE);
        }
      }
    }
    else if (id == DIALOG_GETTING_TRACK_INFO)
    {
      // With no pending item, the dialog is removed in a posted runnable after this call returns.
      final AudioItem track = pendingTrackItem;
      if (track != null)
      {
        // Live streams fetch listener stats unless the uri equals lastBadHtml. In that case the
        // dialog opens at once with empty stats.
        if (track.type.isLiveStream())
        {
          if (isNewHtml(track.uri))
          {
            pendingTrackItem = track;
            RemoteTrackInfoTask.FetchListener listener = new Podcast16213$15(this, track);
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
            trackInfoTask = task;
            task.execute(new String[]{track.uri});
            return;
          }
          // With ListenerStats.empty(), fillTrackInfo shows only the title and description.
          showTrackInfo(track, ListenerStats.empty());
          return;
        }

        // The same item is stored again because the dialog may have been reshown from restored
        // state.
        pendingTrackItem = track;
        // Converts a fetch result into dialog fields on the main thread. A null result keeps the
        // track's title and blanks the other fields. The description always comes from the
        // playlist item.
        TrackInfoListener listener = new TrackInfoListener()
        {
          @Override
          public void onTrackInfo(final TrackInfo info)
          {
            // Locals are copied here so the posted runnable sees fixed values.
            final String title = (info != null) ? info.title : track.title;
            final String artist = (info != null) ? info.artist : "";
            final String album = (info != null) ? info.album : "";
            final String year = (info != null) ? info.year : "";
            final String description = track.description;
            if (mainHandler != null)
            {
              mainHandler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                  trackInfoTitle = title;
                  trackInfoArtist = artist;
                  trackInfoAlbum = album;
                  trackInfoYear = year;
                  trackInfoDescription = description;
                  trackInfoShoutcast = "";
                  trackInfoScrollY = 0;

                  showingTrackInfo = true;
                  showDialog(DIALOG_TRACK_INFO);
                  trackInfoTask = null;
                  pendingTrackItem = null;
                }
              });
            }
          }
        };
        // Assets are read through an AssetFileDescriptor. A successful start returns early, which
        // skips the stream metadata fetch below.
        if (track.isAsset())
        {
          AssetInfoLoader task = new AssetInfoLoader(listener);
          trackInfoTask = task;
          try
          {
            String fileName = track.uri;
            String dir = playlist != null ? playlist.folder : null;
            // A non-empty playlist folder is prefixed. For example, folder "audio" and uri
            // "ep1.mp3" open "audio/ep1.mp3".
            if (dir != null && !"".equals(dir))
              fileName = dir + "/" + fileName;
            AssetFileDescriptor afd = getAssets().openFd(fileName);
            task.execute(new AssetFileDescriptor[]{afd});
            return;
          }
          catch (IOException e)
          {
            // When the asset cannot be opened, the dialog still appears, with the title or the uri
            // and no other fields.
            e.printStackTrace();
            trackInfoTask = null;
            pendingTrackItem = null;
            if (mainHandler != null)
            {
              mainHandler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                  trackInfoTitle = track.title != null ? track.title : track.uri;
                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
                  trackInfoDescription = "";
                  trackInfoShoutcast = "";
                  trackInfoScrollY = 0;

                  showingTrackInfo = true;
                  showDialog(DIALOG_TRACK_INFO);
                }
              });
            }
            return;
          }
        }
        // Any other track gets its metadata read from its uri.
        StreamMetadataTask task = new StreamMetadataTask(listener);
        trackInfoTask = task;
        task.execute(new String[]{track.uri});
        return;
      }
      // The removal is posted, so it runs after this preparation step has finished.
      if (mainHandler != null)
      {
        mainHandler.post(new Runnable()
        {
          @Override
          public void run()
          {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
          }
        });
      }
    }
  }

  /**
   * Shows the go-to-current-track entry only under the same condition onOptionsItemSelected
   * checks.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem item = menu.findItem(R.id.goto_current_track);
    if (item != null)
    {
      boolean goodTrack = false;
      int trackIndex = -1;
      if (playlist != null && audioService != null)
      {
        if (playlist.isSamePlaylist(audioService.getPlaylist()))
        {
          trackIndex = playlist.getCurrentIndex();
          if (trackIndex != -1)
          {
            goodTrack = true;
          }
        }
      }
      item.setVisible(goodTrack);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Finishes a storage-permission request. Codes 1 to 3 are the sound groups and set the stored
   * item as the matching RingtoneManager type when the permission was granted. A denied or empty
   * result does nothing.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      // An empty grantResults, which happens when the request is interrupted, counts as not
      // granted.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    // The pending request is cleared after every result, including codes passed to super.
    pendingPermissionGroup = -1;
    pendingPermissionItem = -1;
  }

  /**
   * On return to an expandable playlist, the manager's stored status picks the next step: EXPANDED
   * runs the expansion again, and SAVED reloads the file with a one-day age limit. Other statuses
   * do nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdLoader.onActivityRestart();
      PlaylistStatus ps = Podcast16213_PlaylistManager.readStatus(this);
      if (ps == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (ps == PlaylistStatus.SAVED)
      {
        startLoadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle state)
  {
    super.onRestoreInstanceState(state);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  /**
   * Marks that the instance is being kept across a configuration change. onPause clears the mark
   * again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }


  /**
   * Saves the fetch, dialog and refresh state. The dialog's scroll offset is read from its live
   * view only while the dialog shows. Otherwise no offset is stored, and onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(Bundle state)
  {
    super.onSaveInstanceState(state);

    // Stored only when a fetch is under way, so onCreate reads null otherwise.
    if (pendingTrackItem != null)
      state.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);

    state.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
    state.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      View sv = trackInfoView.findViewById(R.id.scrollview);
      if (sv != null)
      {
        int y = sv.getScrollY();
        trackInfoScrollY = y;
        state.putInt(TRACK_INFO_SCROLL_Y_KEY, y);
      }
    }
    state.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
    state.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
    state.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
    state.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
    state.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
    state.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

    // Saved so recreation keeps the refresh item and its progress view in step with a running
    // expansion.
    state.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, startProgressOnReady);
    state.putBoolean(NEED_REFRESH_ACTION_KEY, refreshActionNeeded);
    state.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
    state.putString(STATUS_TEXT_KEY, statusText);
  }

  /**
   * Reads the default play mode, binds both services when not yet bound or requested, and
   * registers the four local receivers if they are null. onStop unregisters them and nulls the
   * fields, so each start registers each receiver once.
   */
  @Override
  public void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getDefaultPlayMode(this);

    // Binding with the START action and BIND_AUTO_CREATE creates the service if needed.
    if (!audioServiceBound && !audioServiceBindRequested)
    {
      audioServiceBindRequested = true;
      Intent i = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, this, AudioService.class);
      i.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
      bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // The cache service is started before it is bound, so it keeps running after onStop unbinds
    // it.
    if (!cacheServiceBound && !cacheServiceBindRequested)
    {
      cacheServiceBindRequested = true;
      Intent startIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(startIntent);
      bindService(startIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if (cacheServiceBound && audioCacheService != null)
    {
      // When already bound, the same two cache files are selected again, as in onServiceConnected.
      audioCacheService.setActiveFile("audio_cache.dat");

      audioCacheService.preloadFile("Podcast16213_cache.dat");
    }


    // Cache broadcasts drive list redraws, toasts and resyncs. CATEGORY_DEFAULT is added to the
    // filter, so broadcasts must match it.
    if (cacheServiceReceiver == null)
    {
      IntentFilter cis = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
      cis.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
      cis.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
      cis.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
      cis.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED");
      cis.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
      cis.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
      cis.addCategory(Intent.CATEGORY_DEFAULT);

      cacheServiceReceiver = new AudioCacheServiceReceiver();
      if (cacheServiceReceiver != null)
      {
        localBroadcastManager.registerReceiver(cacheServiceReceiver, cis);
      }
    }

    // Playback broadcasts. AudioServiceReceiver handles them only for this playlist.
    if (audioServiceReceiver == null)
    {
      IntentFilter ais = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
      ais.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
      ais.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
      ais.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
      ais.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");

      ais.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        localBroadcastManager.registerReceiver(audioServiceReceiver, ais);
      }
    }

    if (ringtoneReceiver == null)
    {
      IntentFilter ris = new IntentFilter("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET");
      ris.addAction("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR");
      ris.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
      {
        localBroadcastManager.registerReceiver(ringtoneReceiver, ris);
      }
    }

    // Playlist manager results, which replace the playlist field.
    if (playlistManagerReceiver == null)
    {
      IntentFilter pis = new IntentFilter("com.mivorio.dev476632.app434497.Podcast16213.PlaylistManager.broadcast.PLAYLIST_LOADED");
      pis.addAction("com.mivorio.dev476632.app434497.Podcast16213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      pis.addAction("com.mivorio.dev476632.app434497.Podcast16213.PlaylistManager.broadcast.PLAYLIST_SAVED");
      pis.addAction("com.mivorio.dev476632.app434497.Podcast16213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      pis.addAction("com.mivorio.dev476632.app434497.Podcast16213.PlaylistManager.broadcast.ERROR");
      pis.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, pis);
      }
    }

  }

  /**
   * Receives the outcome of SetRingtoneService. Only the action string is compared.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.mivorio.dev476632.app434497.SetRingtoneService.ERROR".equals(action);
      }
    }

  }

  /**
   * Reacts to cache changes. STATUS_CHANGE redraws the list, DELETED shows a toast for items in
   * this playlist, LOADED of either cache file starts a new sync and redraw, and ERROR shows its
   * message.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action)
          || "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {
        String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
        // The uri is looked up in the playlist, and the index is not used further.
        if (uri != null && uri.length() > 0 && playlist != null)
        {
          playlist.indexOfUri(uri);
        }
      }
      else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action))
      {
        // The toast appears only for a deleted file that belongs to a row of this playlist.
        String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && playlist != null)
        {
          int index = playlist.indexOfUri(uri);
          if (index != -1)
          {
            Toast.makeText(Podcast16213.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action))
      {
        String name = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
        if (name != null)
        {
          // Only the two files this screen selected trigger a resync.
          if (name.equals("audio_cache.dat") || name.equals("Podcast16213_cache.dat"))
          {
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
              cacheSyncTask.execute();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
      else if (!"com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)
          && "com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action))
      {
        String error = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
        if (error != null && error.length() > 0)
          Toast.makeText(Podcast16213.this, error, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Reflects playback broadcasts in the UI, but only while the service plays this playlist. State
   * changes redraw the list, position changes move the seek bar and time label, and errors replace
   * the status text.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Broadcasts about another playlist are ignored entirely.
      if (!isPlayingThisPlaylist())
        return;

      if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action))
      {
        intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
        intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action))
      {
        // Without a seek bar, position broadcasts are dropped.
        if (seekBar != null)
        {
          int progress = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
          seekBar.setProgress(progress);
          if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
          if (currentTimeView != null)
          {
            currentTimeView.setText(TimeFormatter.formatTime(progress));
          }
        }
      }
      else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
      }
      else if (!"com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action))
      {
        String error = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
        if (error != null)
          setStatusText(error);
      }
    }
  }

  /**
   * Applies the playlist manager's results. LOADED and EXPANDED replace the playlist, keep the old
   * repeat and shuffle modes, align it with the service and redraw. NOT_LOADED starts an
   * expansion, and an expansion error hides the progress view.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.mivorio.dev476632.app434497.Podcast16213.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided against the previous playlist before it is replaced. The service takes the new
        // one only if it has none or was on the same playlist.
        boolean newPlaylistLoaded = false;
        if (audioService != null)
        {
          Playlist otherPlaylist = audioService.getPlaylist();
          if (otherPlaylist == null || otherPlaylist.isSamePlaylist(playlist))
            newPlaylistLoaded = true;
        }

        // The current repeat mode is kept on every load.
        Playlist.RepeatMode defaultRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        // The old order is read before replacement, so shuffle survives the reload.
        Playlist.ShuffleMode defaultOrder = getPlaybackOrder();
        // The loaded playlist arrives through the manager's static holder, not through the
        // broadcast.
        Playlist loaded = Podcast16213_PlaylistManager.getLastPlaylist();
        if (loaded != null)
        {
          playlist = loaded;
          playlist.repeatMode = defaultRepeatMode;
          playlist.shuffleMode = defaultOrder;
          // Position and state are aligned with the service before the list is drawn.
          syncPlayback(playlist);
          refreshList();

          // Written back to the playlist file after each load.
          savePlaylist();

          // newPlaylistLoaded can be true only when audioService was non-null above.
          if (newPlaylistLoaded)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
      }
      else if ("com.mivorio.dev476632.app434497.Podcast16213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // With no saved playlist, it is rebuilt from the resource arrays.
        expandPlaylist();
      }
      else if ("com.mivorio.dev476632.app434497.Podcast16213.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same handling as LOADED, without the save step, and the refresh progress ends.
        boolean newPlaylistLoaded = false;
        if (audioService != null)
        {
          Playlist otherPlaylist = audioService.getPlaylist();
          if (otherPlaylist == null || otherPlaylist.isSamePlaylist(playlist))
            newPlaylistLoaded = true;
        }

        Playlist.RepeatMode defaultRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode defaultOrder = getPlaybackOrder();
        Playlist defaultPlaylist = Podcast16213_PlaylistManager.getLastPlaylist();
        if (defaultPlaylist != null)
        {
          playlist = defaultPlaylist;
          playlist.repeatMode = defaultRepeatMode;
          playlist.shuffleMode = defaultOrder;
          syncPlayback(playlist);
          refreshList();
          if (newPlaylistLoaded)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        // Runs even when no playlist was delivered, so the progress view always stops.
        hideRefreshAction();
      }
      else if (!"com.mivorio.dev476632.app434497.Podcast16213.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev476632.app434497.Podcast16213.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // The STATUS extra holds a PlaylistStatus enum name. Only ERROR_EXPANDING causes an
        // action.
        String errorMsg = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS");
        if (errorMsg != null)
        {
          PlaylistStatus ps = PlaylistStatus.valueOf(errorMsg);
          switch (ps)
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

  // Carries the playback position over from the playlist the audio service is playing.
  private void syncPlayback(Playlist newPlaylist)
  {
    // Without a service or a new playlist, there is nothing to align.
    if (audioService == null || newPlaylist == null)
      return;

    // When the service has no playlist, the state copy below is skipped and the service simply
    // takes the new one.
    Playlist playingPlaylist = audioService.getPlaylist();
    if (playingPlaylist != null)
    {
      Playlist.isDebugEnabled();
      // Both callers assign the playlist field to newPlaylist first, so this compares the
      // service's playlist with the new one by matches.
      if (!playingPlaylist.matches(playlist))
      {
        // A service playing a different playlist is left alone. Returning here also skips
        // setPlaylist.
        if (!playingPlaylist.isSamePlaylist(newPlaylist))
          return;

        // Starts from the service's own index, and searches only when that index is -1 or points
        // at an item other than the one the service reports playing.
        int trackIndex = playingPlaylist.getCurrentIndex();
        if (trackIndex == -1 || !AudioItem.areSame(playingPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
        {
          AudioItem item = audioService.getCurrentItem();
          if (item != null)
          {
            // Searches by item first and then by uri. For example, the playing item found at 5 in
            // the new list sets index 5.
            trackIndex = newPlaylist.indexOf(item);
            if (trackIndex == -1)
              trackIndex = newPlaylist.indexOfUri(item.uri);
          }
          else
          {
            trackIndex = -1;
          }
        }
        // An index that is invalid, including -1, leaves the new playlist's current index
        // unchanged.
        if (newPlaylist.isValidIndex(trackIndex))
          newPlaylist.setCurrentIndex(trackIndex);
      }
      // The new playlist takes the service's playback state, so the rows show the real state.
      newPlaylist.state = audioService.getPlaybackState();
    }
    audioService.setPlaylist(newPlaylist);
    audioService.playerType = 2;
  }

  /**
   * True only when the service is available, the name is non-empty and a file exists at the
   * service's path for that name.
   */
  private boolean cachedFileExists(AudioCacheService audioCacheService, String fileName)
  {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * Reconciles each playlist item's cache entry with the disk and with playback. Stale
   * keep-on-disk flags are cleared, downloaded files are kept or reset, queued downloads start
   * when allowed, and stray playing states are stopped. It returns whether anything changed, and
   * onPostExecute redraws only in that case.
   */
  final class CacheSyncTask extends AsyncTask
  {

    public CacheSyncTask()
    {
    }

    @Override
    protected final Object doInBackground(Object[] ps)
    {
      // Captured once, so the loop keeps using these references even if onStop nulls the fields
      // while it runs.
      AudioCacheService audioCacheService = Podcast16213.this.audioCacheService;
      AudioService audioService = Podcast16213.this.audioService;
      boolean cacheDirty = false;
      if (playlist != null && audioCacheService != null)
      {
        // When storage is unavailable, every kept or downloaded entry is reset, because the file
        // check below also requires this flag.
        boolean keepLocalCache = StorageUtils.isExternalStorageAvailable();
        boolean downloadInBackground = StorageUtils.isDownloadAllowed();
        if (audioService != null)
        {
          // When the service plays another playlist, AudioItem.empty() is used for the comparison
          // instead of the service's current item.
          boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          AudioItem playingItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int itemCount = playlist.size();
          for (int i = 0; i < itemCount && !isCancelled(); i++)
          {
            AudioItem item = playlist.getItem(i);
            if (item == null)
              continue;
            String uri = item.uri;
            boolean isThisItem = item.isSameAs(playingItem);
            if (audioCacheService.hasCacheItem(uri))
            {
              CacheItem cacheItem = audioCacheService.getCacheItem(uri);
              // A kept file that has gone, or storage that is unavailable, clears the keep flag.
              if (cacheItem.keepOnDisk)
              {
                if (!(keepLocalCache && cachedFileExists(audioCacheService, cacheItem.fileName)))
                {
                  audioCacheService.setKeepOnDisk(uri, false);
                  cacheDirty = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                // A downloaded entry is marked kept when its file exists, and reset to NONE
                // otherwise. Either way the entry counts as changed.
                if (keepLocalCache && cachedFileExists(audioCacheService, cacheItem.fileName))
                {
                  audioCacheService.setKeepOnDisk(uri, true);
                }
                else
                {
                  audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                }
                cacheDirty = true;
              }
              CacheItem.CacheState cacheState = cacheItem.state;
              // Queued entries start downloading only when background downloads are allowed, and
              // only for remote, non-live items.
              if (downloadInBackground && cacheState == CacheItem.CacheState.QUEUED)
              {
                if (item.isRemote() && !item.type.isLiveStream())
                  audioCacheService.startDownload(item.uri, false);
              }
              else if ((cacheState == CacheItem.CacheState.PLAYING ||
                  cacheState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isThisItem))
              {
                // An entry marked playing or streaming that is not the current item of this
                // playlist is set to STOPPED.
                audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                cacheDirty = true;
              }
            }
            // The current item's state is set from the service: streaming, playing or paused. A
            // stopped service leaves it unchanged.
            if (playingThisPlaylist && isThisItem)
            {
              CacheItem.CacheState ns;
              if (audioService.isPlaying())
              {
                if (audioService.isStreaming())
                  ns = CacheItem.CacheState.STREAMING;
                else
                  ns = CacheItem.CacheState.PLAYING;
              }
              else if (audioService.isPaused())
              {
                ns = CacheItem.CacheState.PAUSED;
              }
              else
              {
                // continue skips the setState call and the change flag.
                continue;
              }
              audioCacheService.setState(uri, ns);
              cacheDirty = true;
            }
          }
        }
        else
        {
          // Without the audio service only the disk checks run. Queued and playing states are left
          // as they are.
          int itemCount = playlist.size();
          for (int i = 0; i < itemCount && !isCancelled(); i++)
          {
            AudioItem item = playlist.getItem(i);
            if (item == null)
              continue;
            String uri = item.uri;
            if (audioCacheService.hasCacheItem(uri))
            {
              CacheItem cacheItem = audioCacheService.getCacheItem(uri);
              if (cacheItem.keepOnDisk)
              {
                // A kept file that still exists needs no change.
                if (keepLocalCache && cachedFileExists(audioCacheService, cacheItem.fileName))
                  continue;
                audioCacheService.setKeepOnDisk(uri, false);
              }
              else
              {
                // Entries that are neither kept nor downloaded are skipped.
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  continue;
                if (keepLocalCache && cachedFileExists(audioCacheService, cacheItem.fileName))
                  audioCacheService.setKeepOnDisk(uri, true);
                else
                  audioCacheService.setState(uri, CacheItem.CacheState.NONE);
              }
              cacheDirty = true;
            }
          }
        }
      }
      else if (playlist != null)
      {
        AudioCacheService cacheService = audioCacheService;
      }
      // Boxed so it fits the raw AsyncTask result type.
      return Boolean.valueOf(cacheDirty);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object o)
    {
      Boolean cacheDirty = (Boolean) o;
      // A cancelled task, or one with no changes, leaves the list as it is.
      if (!isCancelled() && cacheDirty)
      {
        if (recyclerView != null)
        {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * -1 means no color was found, and the previous toolbar color stays.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int count)
  {
    if (color != -1)
    {
      toolbarColor = color;
    }
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Saves the playlist unless the manager is busy, cancels the sync, unbinds both services,
   * unregisters all four receivers, and drops the view references. A later onStart redoes each of
   * these steps.
   */
  @Override
  public void onStop()
  {
    super.onStop();

    // Skipped while the manager saves or expands, because that run writes the file itself.
    if (playlistExpandable && !Podcast16213_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    // A cancelled sync stops at its next isCancelled check and does not redraw.
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Clearing both flags lets the next onStart bind again.
    if (audioServiceBound)
    {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      audioServiceBindRequested = false;
    }

    // The adapter stops using the cache service before it is unbound.
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter != null)
    {
        ((PlaylistAdapter) adapter).setCache(null);
    }

    // The save request must come before the reference is nulled below.
    AudioCacheService.requestSaveCache(this, audioCacheService);

    if (cacheServiceBound)
    {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
      cacheServiceBindRequested = false;
      audioCacheService = null;
    }

    // Each receiver is unregistered and nulled, so onStart registers a fresh one.
    if (cacheServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
      cacheServiceReceiver = null;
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

    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Views are looked up again after restart. Hiding the refresh progress also clears any
    // deferred start.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  /**
   * Keeps the text for onSaveInstanceState and finds the title view lazily.
   */
  private void setStatusText(String text)
  {
    statusText = text;
    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(text);
  }

  /**
   * True for a non-null uri that differs from lastBadHtml. When lastBadHtml is null, every
   * non-null uri counts as new.
   */
  private boolean isNewHtml(String uri)
  {
    return uri != null && !uri.equals(lastBadHtml);
  }

}
