/*
 * Shows a podcast's episodes in a RecyclerView and drives playback, downloads, sharing and
 * ringtone setting through AudioService, AudioCacheService and helper services. onStart binds the
 * audio and cache services and registers four local broadcast receivers, and onStop saves, unbinds
 * and unregisters them, so most service calls are guarded by null or bound checks. The playlist is
 * either built at once from resource arrays or loaded and expanded by
 * Podcast10726_PlaylistManager, which answers by broadcast. Each new playlist is then reconciled
 * with the playlist the service holds, so the player's current track survives. CacheStatusTask
 * keeps each item's cache state in line with files on disk and the player, and the track-info
 * dialog keeps its text in fields saved across recreation.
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
 * The activity itself is passed as the click, episode-click and context-menu listener when
 * refreshList builds the PlaylistAdapter, so list events come back to onEpisodeClick and
 * onCreateItemContextMenu here.
 */
public class Podcast10726 extends MivorioActivity
  implements View.OnClickListener,
             PlaylistAdapter.EpisodeClickListener,
             PlaylistAdapter.ContextMenuListener
{
  /**
   * Static, so the value is shared by every instance of this screen; onCreateItemContextMenu
   * leaves out the download choices when it is false.
   */
  private static boolean downloadOptionsEnabled = true;

  /**
   * One checker shared by all instances, used only by isParentReachable with the "material" key.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * Ids for the managed showDialog flow: GETTING_INFO is the progress dialog whose preparation
   * starts a loader, and SHOW_TRACK_INFO shows the loaded text.
   */
  private static final int DIALOG_SHOW_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_INFO = 3;

  /**
   * Request code for the system write-settings screen; onActivityResult matches it to continue the
   * ringtone permission chain.
   */
  private static final int REQUEST_CODE_SETTINGS_APPROVAL = 50;

  /**
   * Context-menu group ids; onContextItemSelected switches on the group while the item id carries
   * the playlist position. The values must not collide with 1, 2 and 3, which that method treats
   * as the ringtone, notification and alarm groups.
   */
  private static final int MENU_SHARE = 4;
  private static final int MENU_TRACK_INFO = 6;
  private static final int MENU_DOWNLOAD_AND_PLAY = 11;
  private static final int MENU_DOWNLOAD = 12;
  private static final int MENU_CANCEL_DOWNLOAD = 13;
  private static final int MENU_STREAM = 14;
  private static final int MENU_PLAY = 15;
  private static final int MENU_PAUSE = 16;
  private static final int MENU_STOP = 17;
  private static final int MENU_REWIND = 18;
  private static final int MENU_DELETE = 19;

  /**
   * Set in onServiceConnected and cleared only in onDestroy, which is why callers check it for
   * null instead of relying on audioBound.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * audioCacheStarted stops onStart from starting and binding the cache service a second time
   * while the first connection is still pending; onStop resets both flags.
   */
  private boolean audioCacheBound;
  private boolean audioCacheStarted;
  private AudioCacheService audioCache;
  private AudioCacheServiceReceiver audioCacheReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * At most one task runs at a time, because startCacheStatusTask cancels the previous one before
   * creating a new one.
   */
  private CacheStatusTask cacheStatusTask;

  private View trackInfoView;

  /**
   * The trackInfo fields are filled by setTrackInfo, read by onPrepareDialog, and written to and
   * read back from the instance state bundle so the dialog can be rebuilt after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; a non-null value in the saved state makes onCreate treat a
   * fetch as still in progress.
   */
  AudioItem trackInfoItem;
  /**
   * Running loader for the info dialog; cancelled when the progress dialog is cancelled or the
   * activity is destroyed.
   */
  TrackInfoTask infoLoadTask;
  /**
   * Compared with an item URI by isNewHtml; when they are equal, a live stream skips the remote
   * lookup and opens the dialog without listener stats.
   */
  volatile String lastBadHtml;

  /**
   * True when the playlist comes from the playlist manager; it turns on the save in onStop and the
   * reload or re-expand in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When set, track 0 is played once both the playlist and the service are available, and the flag
   * is then cleared.
   */
  private boolean pendingRefresh;
  private boolean retainingConfig;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Null until the options menu is built, and stays null when the refresh item is removed;
   * showRefreshAction uses startProgressWhenReady to defer the spinner until the menu exists.
   */
  private MenuItem refreshMenuItem;
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  /**
   * True while the info dialog is meant to be on screen; cleared by its OK button or by cancelling
   * it.
   */
  boolean showingTrackInfo;

  /**
   * The list's playlist; replaced by the instance from the service or the manager as they report
   * in.
   */
  private Playlist playlist;
  private CacheSnapshot cacheSnapshot;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private int toolbarSwatch;
  private String statusText;

  /**
   * -1 until onCreate looks up this activity's index; passed to AppUtils.getAppName for the
   * fallback share text.
   */
  int colorIndex = -1;
  /**
   * Ringtone request held across the permission dialogs and the settings screen: the group (1 to
   * 3) and the playlist position. -1 means nothing is pending.
   */
  private int pendingGroup = -1;
  private int pendingItem = -1;
  /**
   * Refreshed from preferences in each onStart.
   */
  private PlayMode streamMode = PlayMode.STREAM;
  /**
   * Created once and reused, so a new message replaces the text of the shown toast rather than
   * queueing another.
   */
  private Toast toast = null;
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;

  /**
   * audioBindRequested blocks a second bindService while a bind is in flight; both flags are reset
   * when onStop unbinds.
   */
  private boolean audioBound = false;
  private boolean audioBindRequested = false;
  /**
   * These flags gate the ringtone, notification and alarm groups in onContextItemSelected; while
   * false, those selections do nothing.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  /**
   * shareEnabled gates the per-item share entry and its handling; shareMenuVisible decides whether
   * the toolbar share action is kept.
   */
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;
  private boolean blinkOn = false;

  /**
   * Created with the activity on the main thread, so work posted to it runs on the main looper.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track to start once the service is connected; -1 means none. It comes from the launching
   * intent only on a fresh start.
   */
  private int autoPlayTrack = -1;

  /**
   * Handles the audio service connection: adopts or supplies the playlist, starts the cache status
   * check and performs any pending autoplay.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override public void onServiceConnected(ComponentName name, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      audioBound = true;
      isDebugLogging();
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // Service already has a playlist; take it over only if it is the same playlist.
          if (playlist.isSamePlaylist(servicePlaylist)) {
            // Taking the service's instance lets the list show the service's own current index and
            // playback state.
            playlist = servicePlaylist;
            audioService.playerType = 2;
            audioService.setUseCache(isCacheSyncEnabled());
            isCacheSyncEnabled();
            // The adapter must be pointed at the adopted instance too, or it would keep drawing
            // the replaced one.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // Service has no playlist, so give it ours.
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setUseCache(isCacheSyncEnabled());
        }
        isCacheSyncEnabled();
        // The player is now known, so the per-item cache states can be brought in line with what
        // it is playing.
        startCacheStatusTask();
        // Autoplay here starts the track whatever the player is doing, unlike refreshList, which
        // plays only when the player is stopped or paused on another playlist. Whichever of the
        // two runs first with both a playlist and a service consumes autoPlayTrack.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingRefresh = false;
        } else if (pendingRefresh) {
          playTrack(0);
          pendingRefresh = false;
        }
      }
      // Rebuilds the menu so onPrepareOptionsMenu can show the go-to-current-track item now that
      // the service is known.
      supportInvalidateOptionsMenu();
    }

    @Override public void onServiceDisconnected(ComponentName name) {
      // Only the flag is reset; audioService keeps its last value until onDestroy.
      audioBound = false;
    }
  };

  private ServiceConnection audioCacheConnection = new ServiceConnection() {
    // Handles the cache service connection: selects the cache files, enables cache use for this
    // playlist's playback and gives the adapter the cache.
    @Override public void onServiceConnected(ComponentName name, IBinder service) {
      audioCache = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      audioCacheBound = true;
      // The active file and preload are set before any state is read, so later cache queries see
      // both files.
      audioCache.setActiveFile("audio_cache.dat");
      audioCache.preloadFile("Podcast10726_cache.dat");
      isCacheSyncEnabled();
      // Cache use is switched on only when the service is playing this screen's playlist.
      if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
        audioService.setUseCache(true);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCache(audioCache);
      }
      // The cache is now available, so item states can be reconciled with disk and player.
      startCacheStatusTask();
    }

    @Override public void onServiceDisconnected(ComponentName name) {
      // Drops the snapshot and clears the adapter's cache so rows stop showing stale cache states.
      audioCacheBound = false;
      cacheSnapshot = null;
      isCacheSyncEnabled();
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCache((CacheSnapshot) null);
      }
    }
  };

  /**
   * Each tick flips the time view's visibility. blinkOn starts false, so the first tick hides the
   * view and sets blinkOn true, and the next tick shows it again.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(
    new Runnable() {
      @Override public void run() {
        if (currentTimeView != null) {
          currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
          blinkOn = !blinkOn;
        }
      }
    }
  );

  /**
   * Copies the player position into the seek bar and time text, and reposts itself after 1000 ms
   * only while the player is playing. A position of -1 is shown as "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(formatSeconds(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
          return;
        }
        // With no seek bar nothing is drawn and the runnable is not reposted, so updates stop
        // until it is posted again.
        isDebugLogging();
      }
    }
  };

  /**
   * Wraps buildPlayIntent in a service PendingIntent with flags 0; callers pass a fresh request
   * code so separate pending intents do not collapse into one.
   */
  static PendingIntent pendingPlayService(Context context, Playlist playlist, int trackIndex, String title,
                                          int requestCode) {
    return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
  }

  /**
   * Builds a PLAY intent for AudioService with the track index, player type 2, the playlist id and
   * the manager prefix. It also carries a PendingIntent for the playlist manager's load action on
   * the playlist file.
   */
  private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
    Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, context,
      AudioService.class);
    intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
    if (playlist != null) {
      intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_ID", playlist.id);
    }
    intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_MANAGER_PREFIX",
      Podcast10726_PlaylistManager.getPrefix());
    // The title extra is added only when it is non-null and non-empty.
    if (title != null && ! title.isEmpty()) {
      intent.putExtra("com.mivorio.dev476632.app434497.extra.TITLE", title);
    }
    Intent loadIntent = Podcast10726_PlaylistManager.createLoadIntent(context, "Podcast10726_playlist.json");
    intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT",
      PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
    return intent;
  }

  /** Build the "listening to" text for an item: title, optional details, and URI. */
  private String describeItem(AudioItem item) {
    // Example: title "Show", artist "Ann", album "Best", no date gives "Show (Ann, Best) "
    // followed by the URI. Title only gives "Show " and the URI, no title gives just the URI, and
    // that text is then put into the listening_to string.
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String pubDate = item.date;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasDate = pubDate != null && pubDate.length() > 0;
        // The parenthesised part is built only when at least one of artist, album or date is
        // present.
        if (hasArtist || hasAlbum || hasDate) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasDate) {
              // The date string is parsed and shown in the locale's abbreviated date form.
              Date date = DateParser.parse(pubDate);
              details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (! hasAlbum) {
            // In this branch artist and album are both empty, so the earlier check guarantees a
            // date, and it goes in with no leading comma.
            if (hasDate) {
              Date date = DateParser.parse(pubDate);
              details = details + DateUtils.formatDateTime(this, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else {
            details = details + album;
            if (hasDate) {
              Date date = DateParser.parse(pubDate);
              details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          title = details + ")";
        }
        // The title is non-empty in this branch, so the URI always follows a single space.
        text = (title.length() > 0 ? title + " " : title) + item.uri;
      } else {
        // With no title, the URI alone is used when it is non-empty; otherwise the text stays
        // empty.
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    // Even an empty text is wrapped in the listening_to format, so the result is not empty unless
    // that format string is.
    return getString(R.string.listening_to, text);
  }

  /** Request storage permission, if not already granted. */
  private void requestStoragePermission(int group, int item) {
    // The request is stored first because the dialog callbacks and the permission result read it
    // from these fields.
    pendingGroup = group;
    pendingItem = item;
    // Without the storage grant the method returns after asking, and setAsRingtone runs later from
    // onRequestPermissionsResult.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Both dialog buttons share one listener and tell themselves apart by the button id; any
        // answer other than OK clears the pending request.
        showPermissionDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                  pendingGroup = -1;
                  pendingItem = -1;
                  return;
                case DialogInterface.BUTTON_POSITIVE:
                  // The pending group doubles as the request code, so onRequestPermissionsResult
                  // can map codes 1 to 3 back to ringtone, notification and alarm.
                  ActivityCompat.requestPermissions(Podcast10726.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingGroup);
                  return;
                default:
                  pendingGroup = -1;
                  pendingItem = -1;
                  return;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingGroup = -1;
              pendingItem = -1;
            }
          }
        );
        return;
      }
      // No explanation needed, so request the permission directly.
      ActivityCompat.requestPermissions(this,
        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
        group);
      // The request code here is the group again, for the same mapping in
      // onRequestPermissionsResult.
      return;
    }
    // Permission has already been granted.
    switch (group) {
      // Groups map 1 to ringtone, 2 to notification and 3 to alarm; any other group does nothing
      // but still clears the pending request.
      case 1:
        setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAsRingtone(item, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingGroup = -1;
    pendingItem = -1;
  }

  /**
   * Asks the playlist manager to load the playlist file with the given maximum age; the outcome
   * comes back to PlaylistManagerReceiver as a LOADED or NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast10726.PlaylistManager.action.LOAD", null,
      this, Podcast10726_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast10726_playlist.json");
    intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /** Show track info dialog. */
  void showTrackInfo(final AudioItem item, final ListenerStats stats) {
    // The fetch fields are cleared at once, so onDestroy and onSaveInstanceState no longer see a
    // fetch in progress. The dialog work is posted through the handler and so runs on the main
    // thread.
    infoLoadTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override public void run() {
          // The progress dialog is removed first, then the fields are filled and the scroll offset
          // is reset so the new text opens at its top.
          removeDialog(DIALOG_GETTING_INFO);
          setTrackInfo(item, stats);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_SHOW_TRACK_INFO);
          isNewHtml(item.uri);
        }
      });
    }
  }

  // Drops the finished info request, so onDestroy does not cancel it.
  void resetTrackInfo() {
    infoLoadTask = null;
    trackInfoItem = null;
  }

  // New info text is shown from its top.
  void updateTrackInfoViews() {
    trackInfoScrollY = 0;
  }

  // The info dialog is built anew by the next showDialog.
  void prepareTrackInfoDialog() {
    removeDialog(DIALOG_SHOW_TRACK_INFO);
  }

  /** Set the repeat mode. */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    // Applies the mode to the service and the playlist, then persists it so it outlives this
    // screen.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    // Stored as the enum name under REPEAT_MODE, for example "ALL_TRACKS"; commit writes
    // synchronously.
    SharedPreferences prefs = getSharedPreferences(
      "com.mivorio.dev476632.app434497.SoundBoardActivity",
      Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    // A null or empty message applies the mode silently, which is how the options-menu repeat
    // items call this.
    if (message != null && message.length() > 0) {
      if (message != null && message.length() > 0) {
        // One toast is created on demand and reused by the shuffle and repeat buttons.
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
   * Fills the fields the info dialog shows. Stats counted as present are non-null and not the same
   * reference as ListenerStats.empty(). With stats, the stream title follows the item title after a
   * blank line, for example "Show" + two line separators + "Song". The status, current/total
   * listeners, peak, max and bitrate then go one per line into the shoutcast text. Artist, album
   * and year are always cleared, so their sections stay hidden.
   */
  private void setTrackInfo(AudioItem item, ListenerStats stats) {
    String shoutcast;
    if (stats != null && stats != ListenerStats.empty()) {
      // Lines are joined with the line.separator system property rather than a literal.
      String lineEnd = System.getProperty("line.separator");
      if (stats.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + lineEnd + lineEnd + stats.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      // Any nonzero status selects the online string; the five lines carry no trailing separator.
      shoutcast = getString(stats.status != 0 ? R.string.metadata_status_online
        : R.string.metadata_status_offline) + lineEnd +
        getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineEnd +
        getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineEnd +
        getString(R.string.metadata_max_listeners, stats.maxListeners) + lineEnd +
        getString(R.string.metadata_bitrate, stats.bitrate);
    } else {
      // Without stats the shoutcast text is empty, so onPrepareDialog hides that section.
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    // The description is used as it is; when it is null or empty, its section is hidden as well.
    trackInfoDescription = item.description;
  }

  /**
   * Both buttons go to the same click listener, while dismissing the dialog with back goes to the
   * cancel listener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  private static boolean isDebugLogging() {
    return false;
  }

  /**
   * Returns true only when the cache service is present, the name is non-empty and the path the
   * cache service gives for it exists on disk. CacheStatusTask passes the cache item's file name
   * here.
   */
  private boolean isCacheFileAvailable(AudioCacheService audioCache, String uri) {
    boolean exists = false;
    if ((audioCache != null) && (uri != null) && (uri.length() > 0)) {
      File file = new File(audioCache.getFilePath(uri));
      exists = file.exists();
    }
    return exists;
  }

  /**
   * False for null and for the remembered value; any other string counts as new.
   */
  private boolean isNewHtml(String html) {
    return html != null && ! html.equals(lastBadHtml);
  }

  /**
   * Passes the value straight to TimeFormatter; callers hand in positions read from the service or
   * its broadcasts.
   */
  private static String formatSeconds(int milliSecs) {
    return TimeFormatter.formatTime(milliSecs);
  }

  /** Request settings change permission. */
  private void requestSettingsPermission(int group, int item) {
    // First link of the chain when writing system settings is not yet allowed: the OK button opens
    // the system settings screen, and onActivityResult then continues to the storage permission
    // step.
    pendingGroup = group;
    pendingItem = item;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
              pendingGroup = -1;
              pendingItem = -1;
              return;
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // The package URI opens the write-settings page for this app.
              intent.setData(Uri.parse("package:com.mivorio.dev476632.app434497"));
              startActivityForResult(intent, REQUEST_CODE_SETTINGS_APPROVAL);
              return;
            default:
              pendingGroup = -1;
              pendingItem = -1;
              return;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingGroup = -1;
          pendingItem = -1;
        }
      }
    );
  }

  /** Hand the given playlist to the audio service, keeping the service's current track where possible. */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Does nothing when there is no service or no new playlist; otherwise the service ends up with
    // the new playlist unless it is playing a different one.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.isDebugEnabled();
        // When the service's playlist matches the activity's current one, the index carry-over is
        // skipped and only the state copy and hand-over happen.
        if (! servicePlaylist.matches((Object) playlist)) {
          // A different playlist in the service is left alone, so another screen's playback is not
          // replaced.
          if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's own index is trusted only when its item equals the player's current
          // item. Otherwise the current item is looked up in the new playlist, first as the same
          // item and then by URI, for example a track at index 3 in the old list and at 5 in the
          // new one gives 5.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            // Look up the service's current item in the new playlist.
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
              index = newPlaylist.indexOf(audioItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(audioItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // When no valid index is found (-1), the new playlist keeps its own current index.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The service's state is copied so the context menu, which reads playlist.state,
        // agrees with the player.
        newPlaylist.state = audioService.getPlaybackState();
      }
      // Reached also when the service had no playlist at all, which hands this one over.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }

  /**
   * The text is kept in statusText for the saved state; the view is looked up lazily because
   * onStop and playTrack clear the reference.
   */
  private void setStatusText(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private static boolean isNowPlayingTextShown() {
    return false;
  }

  /**
   * Selects the track, sends the service a PLAY intent with a resume position from the cache, and
   * binds if not yet bound.
   */
  private void playTrack(int item) {
    if (playlist != null) {
      playlist.setCurrentIndex(item);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem;
    if (adapter != null) {
      // The item is read from the adapter; with no adapter, or no service, nothing is played.
      audioItem = (AudioItem) adapter.getItem(item);
    } else {
      audioItem = null;
    }
    if ((audioItem != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setUseCache(true);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", item);
      if (audioCache != null) {
        // A stored progress of 0 or more is sent as the seek position, so a partly heard episode
        // resumes.
        int seekTo = audioCache.getProgress(audioItem.uri);
        if (seekTo >= 0) {
          intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
        }
      }
      startService(intent);
      // Cleared so the next setStatusText finds the view again.
      trackTitleView = null;
      if (! audioBound) {
        audioBindRequested = true;
        // The same PLAY intent serves for the bind; audioBindRequested stops onStart from binding
        // a second time.
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /** Sets the item as the ringtone, notification sound or alarm sound. */
  private void setAsRingtone(int item, int type) {
    // Checks in order: external storage mounted, a playlist, a valid position, not a live stream,
    // and for ringtones a phone radio. Each failure shows its own toast and stops.
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem audioItem;
        if (playlist.isValidIndex(item)) {
          audioItem = playlist.getItem(item);
        } else {
          audioItem = null;
        }
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          // Only the ringtone type needs telephony; notification and alarm sounds are allowed on
          // devices without a phone radio.
          if (! hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The item, the playlist folder and the type go to SetRingtoneService; its result comes
          // back as a broadcast to SetRingtoneReceiver.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this,
      getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
  }

  private static boolean isCacheSyncEnabled() {
    return true;
  }

  private static Playlist.RepeatMode getDefaultRepeatMode() {
    return Playlist.RepeatMode.OFF;
  }

  /** Get the name of the ringtone type. */
  private String ringtoneTypeName(int type) {
    // Maps the three RingtoneManager types to display names and throws IllegalArgumentException
    // for any other; the callers here pass only those three.
    int name;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        name = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        name = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        name = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(name);
  }

  private static boolean isPlaylistLogging() {
    return false;
  }

  /**
   * Get the event name.
   *
   * @return the event name.
   */
  private static String eventName() {
    // Lower-casing the literal gives "podcast_event".
    return "Podcast".toLowerCase() + "_event";
  }

  /** Ask the playlist manager to expand the playlist from resources. */
  private void refreshPlaylist() {
    // Starts a full re-expansion of the playlist from the resource arrays through the playlist
    // manager.
    Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast10726.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Podcast10726_PlaylistManager.class);
    // The builder gets no tracks here; it carries the id, modes and detail activity as the
    // manager's current playlist, while the intent names the resource arrays to expand from.
    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.id = "Podcast10726/podcast_playlist_8";
    playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
    // getPlayOrder keeps the shuffle mode now in effect, while repeat is reset to OFF in the
    // template.
    playlistBuilder.shuffleMode = getPlayOrder();
    playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
    playlistBuilder.activityClassName = "com.mivorio.dev476632.app434497.Podcast10726_Episode";
    Podcast10726_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
    intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID",
      R.array.Podcast10726_track_files);
    intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Podcast10726_track_titles);
    intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Podcast10726_track_descriptions);
    intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Podcast10726_track_types);
    intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast10726_playlist.json");
    // The manager saves after expanding, and the PLAYLIST_EXPANDED branch of
    // PlaylistManagerReceiver does not call savePlaylist, unlike the PLAYLIST_LOADED branch.
    intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast arrives or onStop
    // hides it.
    showRefreshAction();
  }

  /**
   * Binds the playlist to the list, restores the scroll position, then starts any pending autoplay
   * or refresh playback.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    // The adapter is created once; later calls only swap its playlist and cache.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCache,
        R.layout.podcast_list_row_podcast10726));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
        if (audioCache != null) {
          adapter.setCache(audioCache);
        }
      }
    }
    // Scrolls back to the row stored by saveListPosition.
    restoreListPosition();
    if ((playlist != null) && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // && binds tighter than ||, so this reads "stopped, or paused on another playlist".
        // Example: paused on this same playlist gives no autoplay, while paused on another one
        // starts the track.
        if (audioService.isStopped() || audioService.isPaused() && ! samePlaylist) {
          playTrack(autoPlayTrack);
        }
        // The autoplay request is consumed even when the player state blocked it.
        autoPlayTrack = -1;
      } else {
        // With nothing pending, the method returns before clearing pendingRefresh.
        if (! pendingRefresh) {
          return;
        }
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && ! samePlaylist) {
          playTrack(0);
        }
      }
      pendingRefresh = false;
    }
  }

  /** Get the shuffle mode. */
  private Playlist.ShuffleMode getPlayOrder() {
    // The playlist's mode wins, then the service's, then SEQUENTIAL when neither exists.
    Playlist.ShuffleMode playOrder = null;
    if (playOrder == null) {
      if (playlist != null) {
        playOrder = playlist.shuffleMode;
      } else if (audioService != null) {
        playOrder = audioService.getShuffleMode();
      } else {
        playOrder = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return playOrder;
  }

  private void restoreListPosition() {
    // Defaults to row 0 when nothing is stored.
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      // -1 means no row is fully visible, for example an empty list, so 0 is stored instead.
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null) {
            // The playback state and current index are stored next to the scroll row.
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are on disk before onPause returns.
          editor.commit();
        }
      }
    }
  }

  /** Returns true if the service has this playlist. */
  private boolean isPlayingThisPlaylist() {
    // True only when a service exists and holds the same playlist as this screen.
    return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    boolean grantedSettingsPermission;
    // Settings.System.canWrite exists from API 23, so older versions are treated as granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      grantedSettingsPermission = Settings.System.canWrite(this);
    } else {
      grantedSettingsPermission = true;
    }
    return grantedSettingsPermission;
  }

  /**
   * The old task is cancelled with interruption before the new one starts; the task also stops its
   * loop once it sees isCancelled.
   */
  private void startCacheStatusTask() {
    if (cacheStatusTask != null) {
      cacheStatusTask.cancel(true);
    }
    cacheStatusTask = new CacheStatusTask();
    if (cacheStatusTask != null) {
      cacheStatusTask.execute();
    }
  }

  private boolean hasTelephony() {
    TelephonyManager teleMgr =
      (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE means there is no
    // phone radio.
    return (teleMgr == null) || (teleMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Expands the refresh action view now, or records the request so onCreateOptionsMenu starts it
   * once the menu exists.
   */
  private void showRefreshAction() {
    boolean startWhenReady;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startWhenReady = false;
    } else {
      // The menu is not built yet, so start once it is.
      startWhenReady = true;
    }
    startProgressWhenReady = startWhenReady;
  }

  /**
   * Clearing the deferred flag stops a later menu build from restarting the spinner.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * The playlist is handed to the manager through its static current playlist before the SAVE
   * intent starts, because the intent itself carries only the file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast10726.PlaylistManager.action.SAVE", null,
      this, Podcast10726_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast10726_playlist.json");
    Podcast10726_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Negative positions are ignored. CLEAR_TOP reuses an existing detail screen, and the launch
   * goes through AdLoader.showInterstitial with an ActivityLauncher wrapping the intent.
   */
  @Override public void onEpisodeClick(int position) {
    if (position < 0) {
      return;
    }
    Intent intent = new Intent(this, Podcast10726_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", position);
    // Set the playlist, so the detail screen will know about it.
    Podcast10726_PlaylistManager.setCurrentPlaylist(playlist);
    AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
  }

  /**
   * Builds the long-press menu for one playlist position. Items that are playable, not special and
   * not yet cached get stream and download choices based on their cache state. All others get
   * play, pause and stop based on playlist.state. Share is added last whenever sharing is
   * enabled, even without a cache service.
   */
  @Override public void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Positions outside the playlist get no menu at all.
    if ((playlist != null) && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Without the cache service only the share entry can be added.
      if (audioCache != null) {
        boolean isCurrentItem = true;
        // Downloadable, non-local items that are not yet cached get the cache-aware choices; every
        // other item falls to the plain play, pause and stop branch.
        if ((item != null) && item.isDownloadable() && ! item.isLocalFile() && ! audioCache.isCacheAvailable(item.uri)) {
          if (downloadOptionsEnabled) {
            String uri = item.uri;
            CacheItem.CacheState state;
            // Download is offered unless the item is queued, downloading, downloaded or playing.
            // Example: a STOPPED item gets both download entries, while a STREAMING item gets only
            // the plain download.
            boolean canDownload = audioCache != null
              && (state = audioCache.getState(uri)) != CacheItem.CacheState.QUEUED
              && state != CacheItem.CacheState.DOWNLOADING
              && state != CacheItem.CacheState.DOWNLOADED
              && state != CacheItem.CacheState.PLAYING;
            if (canDownload) {
              if (audioCache.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                menu.add(MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
              }
              menu.add(MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
          }
          // Cancel appears only while the download is running.
          if (audioCache != null && audioCache.getState(item.uri) == CacheItem.CacheState.DOWNLOADING) {
            menu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
          }
          String streamUri = item.uri;
          CacheItem.CacheState streamState;
          // Stream is offered unless the item is streaming, downloading, downloaded or playing.
          boolean canStream = audioCache != null
            && (streamState = audioCache.getState(streamUri)) != CacheItem.CacheState.STREAMING
            && streamState != CacheItem.CacheState.DOWNLOADING
            && streamState != CacheItem.CacheState.DOWNLOADED
            && streamState != CacheItem.CacheState.PLAYING;
          if (canStream) {
            menu.add(MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
          }
          // The item is current only when the service holds this playlist and the position is its
          // current index; a false result also keeps audioService from being dereferenced below.
          if (! ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())) || ! playlist.isCurrentIndex(position)) {
            isCurrentItem = false;
          }
          if (isCurrentItem && audioService.isPlaying()) {
            menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
          }
          // A current item that is playing or paused gets stop, and rewind when the player is past
          // 0. Any other item gets rewind only when the cache holds progress above 0.
          if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
            if ((audioService != null) && (audioService.getPosition() > 0)) {
              menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
            }
          } else if (audioCache.getProgress(item.uri) > 0) {
            menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
          }
        } else {
          if (! ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())) || ! playlist.isCurrentIndex(position)) {
            isCurrentItem = false;
          }
          // playlist.state is the copy taken from the service in syncServicePlaylist.
          AudioService.PlaybackState state = playlist.state;
          // Play is shown unless this item is the one playing, so a paused current item gets Play.
          if (! isCurrentItem || state != AudioService.PlaybackState.Playing) {
            menu.add(MENU_PLAY, position, 0, R.string.audio_context_menu_play);
          }
          if (isCurrentItem) {
            if ((state == AudioService.PlaybackState.Playing) ||
              (state == AudioService.PlaybackState.Preparing)) {
              menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
            }
            // Stop is offered for any current item that is not already stopped.
            if (state != AudioService.PlaybackState.Stopped) {
              menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
            }
            if ((audioService != null) && (audioService.getPosition() > 0)) {
              menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
            }
          } else if (audioCache.getProgress(item.uri) > 0) {
            menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
          }
          // Delete appears only when a cached file exists for the item.
          if ((item != null) && audioCache.isCacheAvailable(item.uri)) {
            menu.add(MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
          }
        }
      }
      // Share is added last and whenever sharing is enabled, whatever the cache state.
      if (shareEnabled) {
        menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast10726_activity_title);
  }

  @Override protected String getActivityTypeForAnalytics() {
    return "Podcast";
  }

  @Override protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override public String[] getParentClassNamesArray() {
    // The names come from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override protected boolean isDetailActivity() {
    return false;
  }

  @Override protected boolean isParentReachable() {
    // Delegates to the shared static checker with the "material" key.
    return parentChecker.isReachable(this, "material");
  }

  @Override protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Back from the settings screen: if writing is now allowed and a request is pending, the storage
   * permission step runs next; otherwise the pending request is dropped.
   */
  @Override public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if (requestCode == REQUEST_CODE_SETTINGS_APPROVAL) {
      if (canWriteSettings()) {
        if ((pendingGroup != -1) && (pendingItem != -1)) {
          requestStoragePermission(pendingGroup, pendingItem);
        }
      } else {
        pendingGroup = -1;
        pendingItem = -1;
      }
    }
    // The superclass is always called after the local handling.
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the player buttons and the shuffle and repeat indicators; views without a matching id
   * are ignored.
   */
  @Override public void onClick(View v) {
    if (v != null) {
      switch (v.getId()) {
        case R.id.play:
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Plays the playlist's current index, or 0 when there is no playlist.
            int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            startService(intent);
            eventName();
            getActivityTitleForAnalytics();
          }
          break;
        case R.id.pause:
          if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;
        case R.id.stop:
          if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;
        case R.id.prev:
          // When the service is playing this playlist, the step goes to the player; otherwise only
          // the local playlist index moves and the list is redrawn.
          if (isPlayingThisPlaylist()) {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
          } else {
            if (playlist != null) {
              playlist.previous();
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;
        case R.id.next:
          if (isPlayingThisPlaylist()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
          } else {
            if (playlist != null) {
              // Advances with the MANUAL reason, the local counterpart of the service's next
              // action.
              playlist.next(Playlist.AdvanceReason.MANUAL);
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;
        case R.id.indicator_shuffle:
          if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
          }
          // Toggles between SEQUENTIAL and SHUFFLE; without a playlist only the toast is shown and
          // nothing changes.
          if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
            Playlist.ShuffleMode newPlayOrder = Playlist.ShuffleMode.SHUFFLE;
            toast.setText(getString(R.string.audio_shuffle_is_on));
            if (playlist != null) {
              playlist.shuffleMode = newPlayOrder;
            }
          } else {
            Playlist.ShuffleMode newPlayOrder = Playlist.ShuffleMode.SEQUENTIAL;
            toast.setText(getString(R.string.audio_shuffle_is_off));
            if (playlist != null) {
              playlist.shuffleMode = newPlayOrder;
            }
          }
          toast.show();
          break;
        case R.id.indicator_repeat:
          // A null repeat mode counts as OFF. Each press cycles OFF to ONE_TRACK to ALL_TRACKS and
          // back to OFF, with a toast each time.
          Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
          switch (repeatMode) {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF,
                getString(R.string.repeat_is_off));
              break;
            default:
              break;
          }
          break;
        default:
          break;
      }
    }
  }

  /**
   * The group id picks the action and the item id is the playlist position set in
   * onCreateItemContextMenu.
   */
  @Override public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // An item id of -1 is not a playlist position, so the item goes to the superclass.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int group = item.getGroupId();
    switch (group) {
      // Ringtone chain: when writing settings is allowed, go straight to the storage permission
      // step; otherwise ask for the settings permission first. The notification and alarm groups
      // below follow the same chain.
      case 1: // Ringtone
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            requestStoragePermission(1, itemId);
          } else {
            requestSettingsPermission(1, itemId);
          }
        }
        break;
      case 2: // Notification
        if (notificationAllowed) {
          if (canWriteSettings()) {
            requestStoragePermission(2, itemId);
          } else {
            requestSettingsPermission(2, itemId);
          }
        }
        break;
      case 3: // Alarm
        if (alarmAllowed) {
          if (canWriteSettings()) {
            requestStoragePermission(3, itemId);
          } else {
            requestSettingsPermission(3, itemId);
          }
        }
        break;
      case MENU_SHARE:
        if (shareEnabled) {
          Intent shareIntent = null;
          if (playlist != null) {
            // The share text comes from describeItem, with the app name as fallback when it is
            // empty.
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              String message = describeItem(audioItem);
              if (message.length() == 0) {
                message = getString(R.string.listening_to, AppUtils.getAppName(this, colorIndex));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      case MENU_TRACK_INFO:
        // Sets the item and shows the progress dialog; onPrepareDialog then starts the right
        // loader for it.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            trackInfoItem = audioItem;
            showDialog(DIALOG_GETTING_INFO);
          }
        }
        break;
      case MENU_DOWNLOAD_AND_PLAY:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          // Live streams and non-downloadable items are skipped without a message.
          if ((audioItem != null) && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
            // The pending intent starts playback once the download completes.
            int requestCode = RequestCodes.next();
            // The fresh request code keeps this pending play distinct from any other pending
            // download.
            PendingIntent pendingIntent = pendingPlayService(this, playlist, itemId, audioItem.title, requestCode);
            if (pendingIntent != null) {
              // With the cache bound the download is started directly; otherwise a DOWNLOAD intent
              // with autoplay and the pending play is sent to the cache service.
              if (audioCache != null) {
                audioCache.startDownload(audioItem.uri, false, true, pendingIntent);
              } else {
                Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(intent);
              }
              eventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this,
                R.string.error_unable_to_start_audio_service,
                Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case MENU_DOWNLOAD:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if ((audioItem != null) && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
            // Without a bound cache the download goes to the service by intent with autoplay off;
            // otherwise it is started directly.
            if (audioCache == null) {
              Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
              startService(intent);
            } else {
              audioCache.startDownload(audioItem.uri, false);
            }
          }
        }
        break;
      case MENU_CANCEL_DOWNLOAD:
        // Cancelling needs the bound cache; otherwise the selection does nothing.
        if (playlist != null && audioCache != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            audioCache.cancelDownload(audioItem.uri);
          }
        }
        break;
      case MENU_STREAM:
      // Stream and Play both go through playTrack, which decides between cache and network through
      // the service.
      case MENU_PLAY:
        playTrack(itemId);
        eventName();
        getActivityTitleForAnalytics();
        break;
      case MENU_PAUSE:
        // Pause only acts when the service holds this playlist and the position is its current
        // track.
        if (audioService != null && playlist != null
          && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.playerType = 2;
          audioService.setUseCache(true);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case MENU_STOP:
        if (audioService != null && playlist != null
          && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.playerType = 2;
          audioService.setUseCache(true);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      case MENU_REWIND:
        // For the current track the player seeks to 0 and the stored progress is zeroed; for any
        // other track only the stored progress is zeroed, which needs the cache.
        if (audioService != null && playlist != null) {
          boolean rewound = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.playerType = 2;
            audioService.setUseCache(true);
            audioService.seekTo(0);
            if (audioCache != null) {
              audioCache.setProgress(playlist.getUri(itemId), 0);
            }
            rewound = true;
          } else if (audioCache != null) {
            audioCache.setProgress(playlist.getUri(itemId), 0);
            rewound = true;
          }
          // Redrawn only when something was actually reset.
          if (rewound) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case MENU_DELETE:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            // Without a bound cache the delete is sent to the service by intent; otherwise the
            // file is deleted directly.
            if (audioCache == null) {
              Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null,
                getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", audioItem.uri);
              startService(intent);
            } else {
              audioCache.deleteCachedFile(audioItem.uri);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    // Every handled group returns true, even when its guards skipped the action.
    return true;
  }

  /**
   * Sets up the list, restores saved state and starts or builds the playlist; service binding
   * waits for onStart.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast10726_activity_title);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Looked up once per instance; later onCreate calls keep the value.
    if (colorIndex == -1) {
      colorIndex = AppUtils.getActivityIndex(this, getClass().getName());
    }
    boolean gettingTrackInfo;
    // The saved keys mirror those written in onSaveInstanceState, including "LastBad7Html".
    if (savedInstanceState != null) {
      gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = gettingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // A saved fetch item means the info lookup was still running, so it counts as getting track
      // info.
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        gettingTrackInfo = true;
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
        setStatusText(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      gettingTrackInfo = false;
    }

    // Get and save intent fields.
    Intent intent = getIntent();
    if (intent != null) {
      // Autoplay is taken from the intent only on a fresh start, so recreation does not replay the
      // track.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      intent.getBooleanExtra("fromNotification", false);
    }

    pendingRefresh = false;

    // When the manager is not already busy, an expandable playlist is loaded through it and a
    // plain one is built here from resources.
    if (! Podcast10726_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Podcast10726_track_types, R.array.Podcast10726_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Passes a maximum age of one day normally and 0 when the info dialog was showing or
        // loading.
        loadPlaylist(! showingTrackInfo && ! gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        // Non-expandable playlists are built at once from the four resource arrays and shown
        // without the manager.
        Playlist.PlaylistBuilder plBuilder = new Playlist.PlaylistBuilder(this);
        plBuilder.id = "Podcast10726/podcast_playlist_8";
        Playlist.PlaylistBuilder resourceBuilder = plBuilder.addTracks(this,
          R.array.Podcast10726_track_files,
          R.array.Podcast10726_track_titles,
          R.array.Podcast10726_track_descriptions,
          R.array.Podcast10726_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
        resourceBuilder.shuffleMode = getPlayOrder();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.activityClassName = "com.mivorio.dev476632.app434497.Podcast10726_Episode";
        playlist = resourceBuilder.build();
        // The service may not be bound yet; onServiceConnected picks up autoplay in that case.
        refreshList();
      }
    } else {
      // The manager is already loading, so no new request is made; its broadcast reaches the
      // receiver registered in onStart. On a fresh start the expandable flag is still worked out
      // here.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
          R.array.Podcast10726_track_types, R.array.Podcast10726_track_files);
      }
      // Brings the spinner back when an expansion is still running.
      if (Podcast10726_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    // The volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // The rotation is stored when a display is available.
    Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (d != null) {
      displayRotation = d.getRotation();
    }
  }

  /**
   * Creates the two managed dialogs; the content of each is filled or started in onPrepareDialog.
   */
  @Override protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_SHOW_TRACK_INFO:
        // The inflated view is kept in a field because onPrepareDialog and onSaveInstanceState
        // read from it.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setCancelable(true)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int whichButton) {
              // Both OK and cancel clear showingTrackInfo, so a recreated activity does not reopen
              // the dialog.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
          .create();
        break;
      case DIALOG_GETTING_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the loader, clears the fetch fields and removes
        // the dialog so the next show builds a fresh one; with no loader it just closes.
        progressDialog.setOnCancelListener(
          new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface unused) {
              if (infoLoadTask != null) {
                infoLoadTask.cancel(true);
                infoLoadTask = null;
                trackInfoItem = null;
                removeDialog(DIALOG_GETTING_INFO);
              }
            }
          }
        );
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Keeps the share action always shown with its icon, or removes it, and keeps the refresh item
   * only when a refresh action is needed.
   */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (shareMenuVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // A spinner requested before the menu existed starts now.
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Loads the content banner again after the superclass's delayed ad handling.
   */
  @Override public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running info loader and drops the service reference before the superclass tears
   * down.
   */
  @Override public void onDestroy() {
    if (infoLoadTask != null) {
      infoLoadTask.cancel(true);
      infoLoadTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Unhandled ids and actions that need a missing playlist fall through to the superclass.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        if (playlist != null && audioService != null) {
          boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          int trackIndex = playlist.getCurrentIndex();
          // Opens the detail screen only when the service plays this playlist and a track is
          // current, the same test onPrepareOptionsMenu uses for visibility.
          if (samePlaylist && trackIndex != -1) {
            Intent intent = new Intent(this, Podcast10726_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", trackIndex);
            // Set the playlist, so the detail screen will know about it.
            Podcast10726_PlaylistManager.setCurrentPlaylist(playlist);
            startActivity(intent);
            break;
          }
        }
        // Reached whenever the go-to test fails.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.preferences:
        startActivity(new Intent(this, PodcastPreferences.class));
        break;
      case R.id.refresh:
        // The scroll position is saved before the playlist is replaced, so refreshList can restore
        // it.
        saveListPosition();
        refreshPlaylist();
        eventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.repeat_mode_all:
        // The menu path passes a null message, so the mode changes with no toast.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;
      case R.id.share: {
        String message = "";
        // An active service supplies its now-playing text, unless it equals the no_track string,
        // followed by the current URI; otherwise the playlist's current item is described.
        if ((audioService != null) && audioService.isActive()) {
          String currentTrackName = audioService.getNowPlayingText();
          if (currentTrackName != null && currentTrackName.length() > 0 &&
            ! currentTrackName.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, currentTrackName);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            if (message.length() > 0) {
              message = message + " ";
            }
            message = message + currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          message = describeItem(playlist.getCurrentItem());
        }
        // With nothing to say, the listening_to text names the app instead.
        String text = message.length() == 0
          ? getString(R.string.listening_to, AppUtils.getAppName(this, colorIndex)) : message;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);
        break;
      }
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode newPlayOrder = Playlist.ShuffleMode.SEQUENTIAL;
        // Without a playlist the item counts as unhandled and goes to the superclass.
        if (playlist != null) {
          playlist.shuffleMode = newPlayOrder;
        } else {
          handled = false;
        }
        break;
      }
      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode newPlayOrder = Playlist.ShuffleMode.SHUFFLE;
        if (playlist != null) {
          playlist.shuffleMode = newPlayOrder;
        } else {
          handled = false;
        }
        break;
      }
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      default:
        handled = false;
        break;
    }
    // The superclass sees only items not handled here.
    return handled || super.onOptionsItemSelected(item);
  }

  @Override public void onPause() {
    super.onPause();
    saveListPosition();
    retainingConfig = false;
  }

  /**
   * Fills the info dialog from the trackInfo fields, or for the progress dialog starts the loader
   * that will fill them.
   */
  @Override protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_SHOW_TRACK_INFO) {
      // The fields are drawn only while the dialog is flagged as showing and its view exists.
      if (showingTrackInfo && (trackInfoView != null)) {
        // Show the track info
        TextView trackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (trackTitleView != null) {
          // An empty or null title shows the track_has_no_title string.
          String text = (trackInfoTitle != null) && trackInfoTitle.length() > 0 ?
            trackInfoTitle :
            getString(R.string.track_has_no_title);
          trackTitleView.setText(text);
        }

        // Artist
        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each section shows its heading, divider line and text together when the text is
        // non-empty and hides all three otherwise; album, year, shoutcast and description follow
        // the same pattern.
        if ((trackInfoArtist != null) && trackInfoArtist.length() > 0) {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.VISIBLE);
          }
          if (artistLineView != null) {
            artistLineView.setVisibility(View.VISIBLE);
          }
          if (artistTextView != null) {
            artistTextView.setText(trackInfoArtist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.GONE);
          }
          if (artistLineView != null) {
            artistLineView.setVisibility(View.GONE);
          }
          if (artistTextView != null) {
            artistTextView.setVisibility(View.GONE);
          }
        }

        // Album
        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        View albumLineView = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && trackInfoAlbum.length() > 0) {
          if (albumHeadingView != null) {
            albumHeadingView.setVisibility(View.VISIBLE);
          }
          if (albumLineView != null) {
            albumLineView.setVisibility(View.VISIBLE);
          }
          if (albumTextView != null) {
            albumTextView.setText(trackInfoAlbum);
            albumTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeadingView != null) {
            albumHeadingView.setVisibility(View.GONE);
          }
          if (albumLineView != null) {
            albumLineView.setVisibility(View.GONE);
          }
          if (albumTextView != null) {
            albumTextView.setVisibility(View.GONE);
          }
        }

        // Year
        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        View yearLineView = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && trackInfoYear.length() > 0) {
          if (yearHeadingView != null) {
            yearHeadingView.setVisibility(View.VISIBLE);
          }
          if (yearLineView != null) {
            yearLineView.setVisibility(View.VISIBLE);
          }
          if (yearTextView != null) {
            yearTextView.setText(trackInfoYear);
            yearTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeadingView != null) {
            yearHeadingView.setVisibility(View.GONE);
          }
          if (yearLineView != null) {
            yearLineView.setVisibility(View.GONE);
          }
          if (yearTextView != null) {
            yearTextView.setVisibility(View.GONE);
          }
        }

        // Shoutcast
        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeadingView != null) {
            shoutcastHeadingView.setVisibility(View.VISIBLE);
          }
          if (shoutcastLineView != null) {
            shoutcastLineView.setVisibility(View.VISIBLE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setText(trackInfoShoutcast);
            shoutcastTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeadingView != null) {
            shoutcastHeadingView.setVisibility(View.GONE);
          }
          if (shoutcastLineView != null) {
            shoutcastLineView.setVisibility(View.GONE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setVisibility(View.GONE);
          }
        }

        // Description
        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && trackInfoDescription.length() > 0) {
          if (descriptionHeadingView != null) {
            descriptionHeadingView.setVisibility(View.VISIBLE);
          }
          if (descriptionLineView != null) {
            descriptionLineView.setVisibility(View.VISIBLE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setText(trackInfoDescription);
            descriptionTextView.setVisibility(View.VISIBLE);

            // The scroll is posted so it runs after the new text is laid out; only this branch
            // restores the saved offset.
            final ScrollView scrollViewObject = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewObject != null) {
              scrollViewObject.post(new Runnable() {
                @Override public void run() {
                  scrollViewObject.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeadingView != null) {
            descriptionHeadingView.setVisibility(View.GONE);
          }
          if (descriptionLineView != null) {
            descriptionLineView.setVisibility(View.GONE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_GETTING_INFO) {
      // Picks a loader for the track-info lookup. Live streams use RemoteTrackInfoTask, unless the
      // URI equals lastBadHtml; then the dialog opens at once with no listener stats. Assets are
      // read from a file descriptor, and everything else is fetched remotely. Each loader reports
      // back through showTrackInfo.
      final AudioItem item = trackInfoItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (isNewHtml(item.uri)) {
            trackInfoItem = item;
            // The listener built here receives the remote result for this item.
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Podcast10726$15(this, item));
            infoLoadTask = task;
            task.execute(new String[]{item.uri});
            return;
          }
          // A URI equal to lastBadHtml skips the lookup and opens the dialog with empty stats.
          showTrackInfo(item, ListenerStats.empty());
          return;
        }
        trackInfoItem = item;
        TrackInfoListener callback = new Podcast10726$16(this, item);
        // Assets are read through a file descriptor from the app's assets.
        if (item.isAsset()) {
          AssetInfoLoader task = new AssetInfoLoader(callback);
          infoLoadTask = task;
          try {
            String uri = item.uri;
            String audioFolder = playlist != null ? playlist.folder : null;
            // Example: folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3"; with no folder the
            // URI alone is used.
            String assetName = audioFolder != null && ! "".equals(audioFolder) ? audioFolder + "/" + uri : uri;
            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
            return;
          } catch (IOException e) {
            // When the asset cannot be opened, the fetch fields are cleared and the dialog opens
            // with empty stats.
            e.printStackTrace();
            infoLoadTask = null;
            trackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override public void run() {
                  showTrackInfo(item, ListenerStats.empty());
                }
              });
            }
            return;
          }
        }
        // Every other item is fetched remotely by StreamMetadataTask with the same listener.
        StreamMetadataTask task = new StreamMetadataTask(callback);
        infoLoadTask = task;
        task.execute(new String[]{item.uri});
        return;
      }
      // With no item to fetch, the progress dialog is removed on the next main-loop turn.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override public void run() {
            removeDialog(DIALOG_GETTING_INFO);
          }
        });
      }
    }
  }

  /**
   * The go-to-current-track item is shown only when the service plays this playlist and a track is
   * current.
   */
  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem goToItem = menu.findItem(R.id.goto_current_track);
    if (goToItem != null) {
      boolean visible = false;
      if ((playlist != null) && (audioService != null)) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int trackIndex = playlist.getCurrentIndex();
        if (samePlaylist && trackIndex != -1) {
          visible = true;
        }
      }
      goToItem.setVisible(visible);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 are the ringtone groups used in requestStoragePermission; any grant runs
   * setAsRingtone for the pending item, and other codes go to the superclass.
   */
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingItem, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingItem, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingItem, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending request is cleared whatever the result, so a denial leaves nothing behind.
    pendingGroup = -1;
    pendingItem = -1;
  }

  /**
   * For expandable playlists, an EXPANDED status expands the playlist again and a SAVED status
   * reloads it with a one-day maximum age.
   */
  @Override protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdLoader.onActivityRestart();
      PlaylistStatus status = Podcast10726_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        refreshPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override public void onResume() {
    super.onResume();
  }

  /**
   * Set when the activity is retained across a configuration change, and reset in onPause.
   */
  @Override public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the fetch item, the info fields, the menu flags and the status text under the keys
   * onCreate reads back.
   */
  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is saved only while the dialog is shown; otherwise onCreate falls back to
    // 0.
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollViewObject = trackInfoView.findViewById(R.id.scrollview);
      if (scrollViewObject != null) {
        trackInfoScrollY = scrollViewObject.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the services and registers the broadcast receivers that onStop releases again.
   */
  @Override public void onStart() {
    super.onStart();
    streamMode = PodcastPreferences.getDefaultPlayMode(this);

    // Bind to existing service, or start new one.
    if (! audioBound && ! audioBindRequested) {
      // The audio service is only bound here, with BIND_AUTO_CREATE; it is started by the intents
      // sent from the play actions.
      audioBindRequested = true;
      Intent serviceIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null,
        this, AudioService.class);
      serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
      bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Bind to existing service, or start new one.
    if (! audioCacheBound && ! audioCacheStarted) {
      // The cache service is both started and bound, so it keeps running after onStop unbinds.
      audioCacheStarted = true;
      Intent serviceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null,
        getApplicationContext(), AudioCacheService.class);
      startService(serviceIntent);
      bindService(serviceIntent, audioCacheConnection,
        Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (audioCacheBound && audioCache != null) {
      // When still bound, the cache files are selected again as on a new connection.
      audioCache.setActiveFile("audio_cache.dat");
      audioCache.preloadFile("Podcast10726_cache.dat");
    }

    // Each receiver is registered only while its field is null, which onStop resets, so repeated
    // onStart calls do not register twice.
    if (audioCacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheReceiver = new AudioCacheServiceReceiver();
      if (audioCacheReceiver != null) {
        localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
      }
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
        "com.mivorio.dev476632.app434497.Podcast10726.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev476632.app434497.Podcast10726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev476632.app434497.Podcast10726.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev476632.app434497.Podcast10726.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev476632.app434497.Podcast10726.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
  }

  /**
   * Saves the playlist, cancels the cache task, unbinds both services and unregisters every
   * receiver registered in onStart.
   */
  @Override public void onStop() {
    super.onStop();
    // The playlist is saved only when it came from the manager and no save is already running.
    if (playlistExpandable && ! Podcast10726_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    // Cancelled first so it does not touch the cache after the unbind.
    if (cacheStatusTask != null) {
      cacheStatusTask.cancel(true);
      cacheStatusTask = null;
    }

    if (audioBound) {
      unbindService(audioServiceConnection);
      audioBound = false;
      audioBindRequested = false;
    }

    // The adapter drops its cache before the cache reference goes away.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setCache((CacheSnapshot) null);
    }

    // The save is requested while audioCache still holds the bound service; the reference is
    // cleared just after.
    AudioCacheService.requestSaveCache(this, audioCache);
    if (audioCacheBound) {
      unbindService(audioCacheConnection);
      audioCacheBound = false;
      audioCacheStarted = false;
      audioCache = null;
    }
    if (audioCacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // The cached views are cleared and are looked up again when next needed.
    trackTitleView = null;
    seekBar = null;

    // Collapses the spinner and clears any deferred start.
    hideRefreshAction();
  }

  /**
   * A swatch of -1 is ignored and the previous value kept.
   */
  @Override protected void onToolbarSwatchReady(int swatch, int cookie) {
    if (swatch != -1) {
      toolbarSwatch = swatch;
    }
  }

  @Override protected void onUserLeaveHint() {
  }

  /**
   * The superclass calls this to set the screen layout.
   */
  @Override protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (! "com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev476632.app434497.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Takes the manager's playlist after a load or expansion, keeps the current repeat and shuffle
   * settings, and reconciles it with the service.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean samePlaylist = true;
      if ("com.mivorio.dev476632.app434497.Podcast10726.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // samePlaylist is worked out before the playlist is replaced, comparing the service's
        // playlist with the old one. A service with no playlist counts as the same, and a missing
        // service does not.
        if (audioService == null
          || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist)) {
          samePlaylist = false;
        }
        // The modes are read before the swap, so the loaded file cannot override them.
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getDefaultRepeatMode();
        Playlist.ShuffleMode playOrder = getPlayOrder();
        Playlist newPlaylist = Podcast10726_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          // The current repeat mode and play order override whatever the loaded file carried.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playOrder;
          // Reconcile with the service first, then redraw and save the loaded playlist.
          syncServicePlaylist(playlist);
          refreshList();
          savePlaylist();
          // samePlaylist is false whenever the service is null, so audioService is set here.
          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          isPlaylistLogging();
          isDebugLogging();
          isCacheSyncEnabled();
          supportInvalidateOptionsMenu();
        }
        return;
      }
      if ("com.mivorio.dev476632.app434497.Podcast10726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
        .equals(action)) {
        // When loading fails, the playlist is built again by expanding it from resources.
        refreshPlaylist();
        return;
      }
      if ("com.mivorio.dev476632.app434497.Podcast10726.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
        .equals(action)) {
        // Same handling as a load, but without saving here, and the spinner is stopped afterwards.
        if (audioService == null
          || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist)) {
          samePlaylist = false;
        }
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getDefaultRepeatMode();
        Playlist.ShuffleMode playOrder = getPlayOrder();
        Playlist newPlaylist = Podcast10726_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playOrder;
          syncServicePlaylist(playlist);
          refreshList();
          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          isCacheSyncEnabled();
          supportInvalidateOptionsMenu();
        }
        hideRefreshAction();
        return;
      }
      // Only ERROR broadcasts reach the status check; an ERROR_EXPANDING status stops the spinner,
      // and other statuses are ignored.
      if (! "com.mivorio.dev476632.app434497.Podcast10726.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        && "com.mivorio.dev476632.app434497.Podcast10726.PlaylistManager.broadcast.ERROR".equals(action)) {
        String extra = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS");
        if (extra != null) {
          // The status extra must be a PlaylistStatus name; valueOf throws
          // IllegalArgumentException for any other string.
          PlaylistStatus status = PlaylistStatus.valueOf(extra);
          switch (status) {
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
   * Keeps the list in step with cache broadcasts: redraws on status changes and loads, reports
   * deletions and errors.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      isCacheSyncEnabled();
      String action = intent.getAction();
      // A status change only needs the rows redrawn.
      if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if (! "com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action)
        && ! "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        // A deletion is reported only for a URI in this playlist.
        if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
          String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
          if (fromUri != null && fromUri.length() > 0 && playlist != null
            && playlist.indexOfUri(fromUri) != -1) {
            Toast.makeText(Podcast10726.this,
              R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
          return;
        }
        // Only loads of the two cache files used by this screen restart the status check and
        // redraw.
        if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
          String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
          if (filename != null
            && (filename.equals("audio_cache.dat") || filename.equals("Podcast10726_cache.dat"))) {
            startCacheStatusTask();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          return;
        }
        // Only ERROR broadcasts with a non-empty message show a toast; CANCELLED does nothing.
        if (! "com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)
          && "com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
          String error = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
          if (error != null && error.length() > 0) {
            Toast.makeText(Podcast10726.this, error, Toast.LENGTH_LONG).show();
          }
        }
        return;
      }
      String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && playlist != null) {
        playlist.indexOfUri(fromUri);
      }
    }
  }

  /**
   * Follows the player while it plays this screen's playlist: redraws on state changes, moves the
   * seek bar, and shows errors.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts about another playlist are ignored.
      if (! isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
        intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      // Without a seek bar the position update is dropped.
      if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(formatSeconds(position));
          return;
        }
        isDebugLogging();
        return;
      }
      if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        isNowPlayingTextShown();
        return;
      }
      // Only ERROR broadcasts set the status text; TRACK_CHANGED does nothing here.
      if (! "com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)
        && "com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
        String error = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
        if (error != null) {
          setStatusText(error);
        }
      }
    }
  }

  /** Brings the cache state of each playlist item in line with the files on disk and the player. */
  final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
    public CacheStatusTask() {
      super();
    }

    /**
     * Runs off the main thread, reading the activity's playlist and service fields directly, and
     * returns whether any cache state changed.
     */
    @Override protected final Boolean doInBackground(Void... unused) {
      // The cache field is read once into a local, so a disconnect during the loop cannot swap it
      // midway.
      AudioCacheService audioCache = Podcast10726.this.audioCache;
      boolean dataChanged = false;
      if (playlist != null && audioCache != null) {
        // keepOnDisk is kept only while external storage is available and the file exists.
        boolean cleanupEnabled = StorageUtils.isExternalStorageAvailable();
        boolean autoDownloadEnabled = StorageUtils.isDownloadAllowed();
        if (audioService != null) {
          boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
          // When another playlist is playing, no item matches the empty item, so none counts as
          // current.
          AudioItem currentItem = playlistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
          int playlistSize = playlist.size();
          dataChanged = false;
          // The loop stops early once the task is cancelled.
          for (int i = 0; (i < playlistSize) && ! isCancelled(); ++i) {
            AudioItem item = playlist.getItem(i);
            if (item == null) continue;
            String uri = item.uri;
            boolean isCurrentItem = item.isSameAs(currentItem);
            if (audioCache.hasCacheItem(uri)) {
              CacheItem cacheItem = audioCache.getCacheItem(uri);
              // Example: keepOnDisk set but the file is gone, so keepOnDisk is cleared and a
              // change is reported.
              if (cacheItem.keepOnDisk) {
                if (! cleanupEnabled || ! isCacheFileAvailable(audioCache, cacheItem.fileName)) {
                  audioCache.setKeepOnDisk(uri, false);
                  dataChanged = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                // A downloaded item whose file exists is marked keepOnDisk; otherwise its state
                // falls back to NONE.
                if (cleanupEnabled && isCacheFileAvailable(audioCache, cacheItem.fileName)) {
                  audioCache.setKeepOnDisk(uri, true);
                } else {
                  audioCache.setState(uri, CacheItem.CacheState.NONE);
                }
                dataChanged = true;
              }
              CacheItem.CacheState state = cacheItem.state;
              // Queued items are started only when downloads are allowed and the item is a
              // downloadable, non-live file.
              if (autoDownloadEnabled && (state == CacheItem.CacheState.QUEUED)) {
                if (item.isDownloadable() && ! item.type.isLiveStream()) {
                  audioCache.startDownload(item.uri, false);
                }
              } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                && (! playlistPlaying || ! isCurrentItem)) {
                // A playing or streaming state left on an item the player is not on is reset to
                // STOPPED.
                audioCache.setState(uri, CacheItem.CacheState.STOPPED);
                dataChanged = true;
              }
            }
            // The current item's state mirrors the player: STREAMING or PLAYING while playing,
            // PAUSED when paused, and unchanged when stopped.
            if (playlistPlaying && isCurrentItem) {
              // Set the current state for this item.
              if (audioService.isPlaying()) {
                if (audioService.isStreaming()) {
                  audioCache.setState(uri, CacheItem.CacheState.STREAMING);
                } else {
                  audioCache.setState(uri, CacheItem.CacheState.PLAYING);
                }
              } else {
                // A stopped current item is skipped without marking a change.
                if (! audioService.isPaused()) {
                  continue;
                }
                audioCache.setState(uri, CacheItem.CacheState.PAUSED);
              }
              dataChanged = true;
            }
          }
        } else {
          // Without a service only the disk checks run; no playing states are touched.
          int playlistSize = playlist.size();
          dataChanged = false;
          for (int i = 0; (i < playlistSize) && ! isCancelled(); ++i) {
            AudioItem item = playlist.getItem(i);
            if (item == null) continue;
            String uri = item.uri;
            if (audioCache.hasCacheItem(uri)) {
              CacheItem cacheItem = audioCache.getCacheItem(uri);
              // A kept file that still exists needs nothing; otherwise keepOnDisk is cleared.
              if (cacheItem.keepOnDisk) {
                if (cleanupEnabled && isCacheFileAvailable(audioCache, cacheItem.fileName)) {
                  continue;
                }
                audioCache.setKeepOnDisk(uri, false);
              } else {
                // Only DOWNLOADED items are checked against the disk in this branch.
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (cleanupEnabled && isCacheFileAvailable(audioCache, cacheItem.fileName)) {
                  audioCache.setKeepOnDisk(uri, true);
                } else {
                  audioCache.setState(uri, CacheItem.CacheState.NONE);
                }
              }
              dataChanged = true;
            }
          }
        }
      } else if (playlist != null) {
        AudioCacheService service = audioCache;
      }
      return dataChanged;
    }

    @Override protected final void onCancelled() {
    }

    /**
     * The list is redrawn only for a finished, uncancelled run that changed something.
     */
    @Override protected final void onPostExecute(Boolean result) {
      if (! isCancelled() && result && recyclerView != null) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
