/*
 * Shows one podcast's track list in a RecyclerView and drives playback, downloads, deletion,
 * sharing and ringtone setting through started and bound services. The playlist is either built
 * directly from resource arrays or obtained from Podcast11107_PlaylistManager. The manager loads a
 * saved JSON file or expands the arrays, and hands the result back through its static playlist
 * slot plus a local broadcast that PlaylistManagerReceiver handles. onStart binds AudioService and
 * AudioCacheService and registers four local receivers, and onStop saves, unbinds and unregisters
 * them, so every service reference may be null in between. Context menu choices carry the action
 * as the menu group and the track index as the item id, and ringtone actions pass through
 * write-settings and storage permission checks before SetRingtoneService starts. Track details are
 * fetched by background tasks and shown in managed dialogs whose text survives recreation through
 * saved state.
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

public class Podcast11107 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Managed dialog ids passed to showDialog and removeDialog and switched on in both
   * onCreateDialog and onPrepareDialog, so each id must stay unique within this activity.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Bundle keys written by onSaveInstanceState and read back by onCreate. STATE_LAST_BAD_HTML
   * carries lookupErrorMessage, STATE_GETTING_TRACK_INFO carries the pending AudioItem as a
   * Parcelable, and the TRACK_INFO keys carry the dialog's section texts and scroll offset. A key
   * renamed on one side only would silently restore null, false or 0.
   */
  private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
  private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String STATE_START_PROGRESS_ANIMATION = "StartProgressWhenActionReady";
  private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String STATE_STATUS_TEXT = "StatusText";

  /**
   * The one item id that onContextItemSelected forwards to the superclass untouched. Every other
   * id is read as a track index, so a real track index must never be -1.
   */
  private static final int MENU_ITEM_NONE = -1;

  /**
   * Context menu groups name the action, while the item id carries the track index. The three
   * sound-setting groups double as runtime permission request codes, which
   * onRequestPermissionsResult switches on, so their values must not clash with other request
   * codes this activity uses.
   */
  private static final int MENU_GROUP_SET_RINGTONE = 1;
  private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
  private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
  private static final int MENU_GROUP_SHARE = 4;

  /**
   * Playback and cache groups used by onCreateItemContextMenu and onContextItemSelected.
   * MENU_GROUP_TRACK_INFO is checked before the switch because it opens the progress dialog
   * instead of acting immediately.
   */
  private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
  private static final int MENU_GROUP_DOWNLOAD = 12;
  private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int MENU_GROUP_STREAM = 14;
  private static final int MENU_GROUP_PLAY = 15;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_REWIND = 18;
  private static final int MENU_GROUP_DELETE = 19;
  private static final int MENU_GROUP_TRACK_INFO = 6;

  /**
   * Read by onCreate only when there is no saved state, so a recreated activity does not auto-play
   * again. The notification flag is read but its value is not kept.
   */
  private static final String INTENT_EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
  private static final String INTENT_EXTRA_FROM_NOTIFICATION = "fromNotification";

  // Request code to use when launching the settings activity for write settings
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

  /**
   * Static, so every instance of this activity shares it. When false, onCreateItemContextMenu
   * offers neither Download nor Download and play, though Cancel download can still appear.
   */
  private static boolean downloadEnabled = true;

  /**
   * One static checker shared by all instances and consulted by isParentReachable.
   */
  private static ParentChecker parentChecker = new ParentChecker();

  /**
   * -1 until onCreate replaces it with the activity index from AppUtils. The same value is later
   * passed to AppUtils.getAppName to build the fallback share text.
   */
  int toolbarColor = -1;

  /**
   * Stores the toolbar background colour reported by onToolbarSwatchReady, kept only when it is
   * not -1.
   */
  private int toolbarSwatch;

  /**
   * True when the resource arrays describe a playlist that the manager must expand. It decides
   * whether onCreate asks the manager or builds the list itself, and whether onRestart and onStop
   * talk to the manager at all. It is saved across recreation.
   */
  private boolean playlistExpandable;

  /**
   * Both are set up in onCreate before anything can call refreshList, saveListState or
   * restoreScrollPosition, which read them.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * When set and no specific track is waiting, refreshList or the service connection plays track 0
   * and then clears the flag. onCreate always starts it as false.
   */
  private boolean autoPlayPending;
  /**
   * -1 means no track is waiting to auto-play.
   */
  private int autoPlayTrack = -1;

  /**
   * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
   */
  private boolean retainingInstance;

  /**
   * refreshInProgress records a request to show the refresh indicator made while refreshMenuItem
   * did not exist yet, and onCreateOptionsMenu replays it. refreshAvailable decides whether the
   * refresh menu item is kept at all. Both are saved across recreation.
   */
  private boolean refreshInProgress;
  private boolean refreshAvailable;
  private MenuItem refreshMenuItem;

  /**
   * The list being shown. It is replaced wholesale by the manager broadcasts, and by the service
   * connection when the service already holds the same playlist. It may be null until the manager
   * replies, so nearly every use checks it.
   */
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheSnapshot cacheListener;
  /**
   * Holds only the newest sync task, so onStop cancels that one and no earlier run.
   */
  private PlaylistCacheSyncTask playlistCacheSyncTask;

  /**
   * Re-read from PodcastPreferences on every onStart.
   */
  private PlayMode streamType = PlayMode.STREAM;

  /**
   * Set from the binders in the two ServiceConnection callbacks. audioService is null before its
   * first connection and after onDestroy, and audioCacheService is null before connection and
   * after onStop, so each use tests for null first.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;

  /**
   * Each receiver field is non-null exactly while that receiver is registered with
   * localBroadcastManager. onStart creates and registers it only when it is null, and onStop
   * unregisters it and nulls it.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver audioCacheReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;

  // Keep track of a pending action that had to wait for Write Settings permission.
  private int pendingRequestGroup = -1;
  /**
   * Holds the track index of the waiting action. A value of -1 in both fields means nothing is
   * waiting, and onActivityResult resumes only when both are set.
   */
  private int pendingRequestId = -1;

  /**
   * Looked up lazily by setCurrentTimeText and also toggled by progressBlinker.
   */
  private TextView currentTimeView;

  /**
   * A single toast reused by setRepeatMode and the shuffle indicator, so quick presses change its
   * text instead of stacking toasts.
   */
  private Toast toast = null;

  private int lastStatusFlags = -536870913;
  private int lastStatusFlagsMask = -536870913;

  /**
   * True from onServiceConnected until onStop unbinds or the connection is lost. Together with
   * serviceBindRequested it keeps onStart and playTrack from binding twice.
   */
  private boolean serviceBound = false;
  /**
   * Set as soon as a bind is issued, and cleared only in onStop, so a slow connection cannot cause
   * a second bind.
   */
  private boolean serviceBindRequested = false;
  /**
   * audioCacheBound follows the live connection. audioCacheStarted is set when onStart issues the
   * start and bind, and it keeps a second start from happening while that connection is still
   * pending. onStop clears both.
   */
  private boolean audioCacheBound;
  private boolean audioCacheStarted;

  /**
   * These flags gate the matching context menu groups. With a flag false, selecting that group
   * does nothing and still reports the item as handled. shareMenuVisible controls only the options
   * menu Share item, while shareEnabled controls the context menu Share entry and its handling.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;

  /**
   * Flipped by progressBlinker on each tick to alternate the time label's visibility.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so its posted Runnables run on the thread that created the
   * activity. showTrackInfo and onPrepareDialog use it to defer dialog changes.
   */
  private final Handler handler = new Handler();
  private SeekBar progressBar;
  private TextView trackTitleView;
  /**
   * The last status message, kept so that onSaveInstanceState can store it and onCreate can put it
   * back on screen.
   */
  private String statusText;

  /**
   * The display rotation read at the end of onCreate.
   */
  private int screenRotation = -1;

  /**
   * Builds the PLAY intent for AudioService with the track index, player type 2, and the playlist
   * id when there is one. A title is added only when it is non-empty. The intent also carries a
   * PendingIntent that can load the saved playlist file.
   */
  private static Intent buildPlayIntent(final Context context, final Playlist playlist, final int index, final String title)
  {
    // The explicit AudioService component plus the PLAY action means only that service receives
    // the intent. Player type 2 matches the value this activity assigns to audioService.playerType
    // everywhere else.
    final Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", index);
    intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);

    if (playlist != null)
      intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_ID", playlist.id);

    // The manager's action prefix travels with the play request, next to the playlist id, so the
    // service receives both with the track.
    intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_MANAGER_PREFIX", Podcast11107_PlaylistManager.getActionPrefix());

    if (title != null && !title.isEmpty())
      intent.putExtra("com.mivorio.dev476632.app434497.extra.TITLE", title);

    // The load intent names the same JSON file that loadPlaylist and savePlaylist use, so the
    // service can ask the manager to reload this exact playlist from disk.
    final Intent loadIntent = Podcast11107_PlaylistManager.createLoadIntent(context, "Podcast11107_playlist.json");
    // Each load PendingIntent gets a fresh request code from RequestCodes.next(). With flags 0, an
    // existing PendingIntent that has an equal intent and the same code would be returned with its
    // old extras instead.
    intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
    return intent;
  }

  /**
   * With flags 0, reusing a request code whose intent is equal to an existing one returns that
   * PendingIntent with its original extras. Callers therefore pass a fresh code, as the
   * download-and-play action does.
   */
  static PendingIntent createPlayPendingIntent(final Context context, final Playlist playlist, final int index, final String title, int requestCode)
  {
    // The request code is the only thing that separates otherwise equal play intents for different
    // callers.
    final Intent intent = buildPlayIntent(context, playlist, index, title);
    return PendingIntent.getService(context, requestCode, intent, 0);
  }

  /**
   * Selects the track, hands this playlist to the service and starts playback with a PLAY intent.
   * If the adapter has no item at that index or the service is not bound, only the selection
   * changes.
   */
  private void playTrack(final int trackIndex)
  {
    // The selection moves even when playback cannot start, so the list still reflects the user's
    // choice.
    if (playlist != null)
      playlist.setCurrentIndex(trackIndex);

    // Assumes the adapter is the PlaylistAdapter that refreshList installs. Before refreshList has
    // run the adapter is null and nothing plays.
    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    final AudioItem itemToPlay = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

    if (itemToPlay != null && audioService != null)
    {
      // The service receives this playlist before the PLAY intent arrives, so TRACK_INDEX refers
      // to this list's order.
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setUseCache(true);

      // The action and class come from the bound service instance, so the intent reaches the same
      // service this activity is bound to.
      final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);

      // Look for seek position
      if (audioCacheService != null)
      {
        // A saved position of 0 or more resumes from there. A negative value means no saved
        // position, so playback starts from the beginning.
        final int seekPosition = audioCacheService.getProgress(itemToPlay.uri);
        if (seekPosition >= 0)
          intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPosition);
      }

      // The service is started before it is bound, so it keeps running after onStop unbinds it.
      startService(intent);

      // Dropping the cached title view makes setStatusText look it up again on its next call.
      trackTitleView = null;

      // serviceBindRequested is set first so that onStart does not issue a second bind before the
      // connection arrives.
      if (!serviceBound)
      {
        serviceBindRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * True only when the service is bound, a playlist exists, and the service holds the same
   * playlist according to isSamePlaylist. The receivers and the previous and next buttons branch
   * on this.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
   * afterwards. The base playlist is placed in the manager's static slot before the service
   * starts. The indicator stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
   */
  private void expandPlaylist()
  {
    final Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast11107.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast11107_PlaylistManager.class);
    // The built playlist carries only identity, source, modes and the detail activity name. The
    // tracks come from the four resource array ids sent as extras. getPlayOrder supplies the
    // shuffle mode, so whatever mode is in effect carries over to the expanded list.
    final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Podcast11107/podcast_playlist_22";
    builder.source = Playlist.PlaylistSource.MANUAL;
    builder.shuffleMode = getPlayOrder();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.activityClassName = "com.mivorio.dev476632.app434497.Podcast11107_Episode";
    // The manager reads the base playlist from its static slot, so it must be stored there before
    // startService.
    Podcast11107_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11107_track_files);
    intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11107_track_titles);
    intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast11107_track_descriptions);
    intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11107_track_types);
    intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast11107_playlist.json");
    intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    // The indicator starts as soon as the request is sent. If the menu is not built yet,
    // startRefreshIndicator only remembers the request.
    startRefreshIndicator();
  }

  /**
   * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis. A
   * PLAYLIST_NOT_LOADED reply triggers expandPlaylist.
   */
  private void loadPlaylist(final long maxAgeMillis)
  {
    // Only the file name and age limit are sent. The manager replies with PLAYLIST_LOADED, leaving
    // the result in its static slot, or with PLAYLIST_NOT_LOADED.
    final Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast11107.PlaylistManager.action.LOAD", null, this, Podcast11107_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast11107_playlist.json");
    intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Opens the detail screen for a tapped row. It uses the same TRACK_INDEX extra and static
   * playlist slot as the go-to-current-track menu item, so both paths hand the detail activity
   * identical input.
   */
  @Override
  public final void onEpisodeClick(final int trackNumber)
  {
    // Negative indices ignored.
    if (trackNumber < 0)
      return;

    final Intent intent = new Intent(this, Podcast11107_Episode.class);
    // Return to the main (parent) activity, instead of adding a new copy of this activity instance to the history
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", trackNumber);
    // The detail activity takes the playlist from the manager's static slot, so it is stored there
    // before launching.
    Podcast11107_PlaylistManager.setCurrentPlaylist(playlist);

    // The activity is launched through the interstitial loader rather than directly.
    AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
  }

  /**
   * Each call starts a new task. Only the latest one is kept in the field, and that is the one
   * onStop cancels.
   */
  private void startPlaylistCacheSync()
  {
    playlistCacheSyncTask = new PlaylistCacheSyncTask();
    if (playlistCacheSyncTask != null)
      playlistCacheSyncTask.execute();
  }

  /**
   * The view is looked up once and then cached. If the layout has no such view, the call does
   * nothing.
   */
  private void setCurrentTimeText(final String text)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);

    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  /**
   * A null or empty name, or an unbound cache service, counts as not existing.
   */
  private boolean cacheFileExists(final AudioCacheService cacheService, final String cacheFile)
  {
    // The cache service turns the stored file name into a full path, and the check is then a plain
    // File.exists on that path.
    return cacheService != null && cacheFile != null && cacheFile.length() > 0 && new File(cacheService.getFilePath(cacheFile)).exists();
  }

  // Sync the given playlist with the audio service's playlist and selection
  private void syncWithServicePlaylist(final Playlist newPlaylist)
  {
    // Without a bound service or a new playlist nothing happens. If the service has no playlist
    // yet, newPlaylist is simply handed over at the end.
    if (audioService != null && newPlaylist != null)
    {
      final Playlist syncPlaylist = audioService.getPlaylist();

      if (syncPlaylist != null)
      {
        Playlist.isDebugEnabled();
        // The matches test compares against the playlist field, which both callers have already
        // set to newPlaylist. When it matches, selection repair is skipped and only the playback
        // state is copied.
        if (!syncPlaylist.matches((Object)playlist))
        {
          // A service busy with a different playlist is left alone. Returning here also skips
          // setPlaylist, so that other playlist keeps its place in the player.
          if (!syncPlaylist.isSamePlaylist(newPlaylist))
            return;

          // Worked example: the service reports index 3, but its loaded item is not the item at
          // index 3. The loaded item is then looked up in newPlaylist, and if its URI sits at
          // position 5, the selection becomes 5.
          int newIndex = syncPlaylist.getCurrentIndex();
          // The service's selected index is trusted only when it points at the item actually
          // loaded in the player. Otherwise the loaded item is searched for in newPlaylist, first
          // by identity and then by path. If neither search finds it, the result stays -1.
          if (newIndex == -1 || !AudioItem.areSame(syncPlaylist.getItem(newIndex), audioService.getCurrentItem()))
          {
            // Look for the loaded selection in the new playlist
            final AudioItem loadedItem = audioService.getCurrentItem();
            if (loadedItem != null)
            {
              newIndex = newPlaylist.indexOf(loadedItem);
              if (newIndex == -1)
                newIndex = newPlaylist.indexOfUri(loadedItem.uri);
            }
            else
              newIndex = -1;
          }

          // Only change the selection if there's a valid result.
          if (newPlaylist.isValidIndex(newIndex))
            newPlaylist.setCurrentIndex(newIndex);
        }

        // Copying the player state lets the rows and the context menu, which read playlist.state,
        // show whether this list is playing, paused or stopped.
        newPlaylist.state = audioService.getPlaybackState();
      }

      // Player type 2 is set together with the playlist, the same pairing used wherever this
      // activity hands a playlist to the service.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }

  /**
   * Every broadcast is ignored unless the service is playing this playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      // The action is read before the ownership test, but nothing is done until that test passes.
      final String action = intent.getAction();

      if (!isPlayingThisPlaylist())
        return;

      if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action))
      {
        intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
        intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);

        // A state change can alter any row's play indicator, so the whole list is redrawn.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action))
      {
        // Position broadcasts are applied only while a progress bar reference is held, and onStop
        // clears that reference.
        if (progressBar != null)
        {
          // A missing position extra is treated as 0.
          final int seekPosition = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
          progressBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
        }
      }
      else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
      }
      else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action))
      {
        // A missing message leaves the status line unchanged. Any non-null message, even an empty
        // one, replaces it.
        final String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          setStatusText(errorMessage);
      }
    }
  }

  /**
   * Keeps the list in step with download, delete and cache-load events from the cache service.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      final String action = intent.getAction();

      // STATUS_CHANGE does not name a row here, so the whole list is redrawn.
      if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {
        // The FROM_URI extra names the downloaded item. Nothing happens when it is missing or no
        // playlist exists.
        final String downloadedFile = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
        if (downloadedFile != null && downloadedFile.length() > 0 && playlist != null)
        {
          playlist.indexOfUri(downloadedFile);
        }
      }
      else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action))
      {
        final String deletedFile = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
        // A toast is shown only for deletions of files that belong to this playlist.
        if (deletedFile != null && deletedFile.length() > 0 && playlist != null && playlist.indexOfUri(deletedFile) != -1)
          Toast.makeText(Podcast11107.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
      }
      else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action))
      {
        final String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
        // Only the two cache files this screen uses trigger a re-sync and redraw.
        if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast11107_cache.dat")))
        {
          startPlaylistCacheSync();

          final RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action))
      {
      }
      else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action))
      {
        // Cache errors are shown as a long toast, but only when the message is non-empty, unlike
        // the player error path, which writes even an empty message to the status line.
        final String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
        if (errorMessage != null && errorMessage.length() > 0)
          Toast.makeText(Podcast11107.this, errorMessage, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Registered in onStart alongside the other receivers so that the ringtone service's success and
   * error broadcasts are consumed while this activity is started. Both branches take no action.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      final String action = intent.getAction();

      if ("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /**
   * Handles the playlist manager's results. Each success branch computes changingSelection against
   * the old playlist field before that field is replaced, so it answers whether the service was
   * empty or was already on this playlist when the result arrived.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      final String action = intent.getAction();

      if ("com.mivorio.dev476632.app434497.Podcast11107.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Worked example: if the service has no playlist, this is true, so the loaded playlist is
        // pushed to the service below. If the service plays some other list, this is false and the
        // service keeps its list.
        final boolean changingSelection = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        final Playlist.RepeatMode originalRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        final Playlist.ShuffleMode shuffleMode = getPlayOrder();

        // The manager leaves its result in the static slot before broadcasting. If the slot is
        // null, the field is left as it was and no menu refresh happens.
        final Playlist loadedPlaylist = Podcast11107_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          // The loaded playlist replaces the field. It keeps the repeat mode of the playlist it
          // replaces and its shuffle mode is taken from getPlayOrder.
          playlist = loadedPlaylist;

          // We don't load repeating state from saved playlist.
          playlist.repeatMode = originalRepeatMode;
          playlist.shuffleMode = shuffleMode;

          // Syncing before refreshList means the repaired selection and the copied playback state
          // are already in place for the redraw and for any pending auto-play.
          syncWithServicePlaylist(playlist);

          refreshList();
          // After loading, the playlist is saved back right away.
          savePlaylist();

          if (changingSelection)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          // Update the Selection menu items
          supportInvalidateOptionsMenu();
        }
      }
      else if ("com.mivorio.dev476632.app434497.Podcast11107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No usable saved playlist, so it is rebuilt from resources; the reply comes back as
        // PLAYLIST_EXPANDED.
        expandPlaylist();
      }
      else if ("com.mivorio.dev476632.app434497.Podcast11107.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Evaluated before the playlist field is replaced, for the same reason as in the loaded
        // branch.
        final boolean changingSelection = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        final Playlist.RepeatMode originalRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        final Playlist.ShuffleMode shuffleMode = getPlayOrder();

        // Expansion results reach this receiver through the same static slot used for loaded
        // playlists.
        final Playlist expandedPlaylist = Podcast11107_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;

          // We don't load repeating state from saved playlist.
          playlist.repeatMode = originalRepeatMode;
          playlist.shuffleMode = shuffleMode;

          // The expanded list is not saved back from here, unlike the loaded branch, since the
          // expand request itself asked the manager to save.
          syncWithServicePlaylist(playlist);

          refreshList();

          if (changingSelection)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          // Update the Selection menu items
          supportInvalidateOptionsMenu();
        }

        // The indicator is stopped even when the manager returned no playlist.
        stopRefreshIndicator();
      }
      else if ("com.mivorio.dev476632.app434497.Podcast11107.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.mivorio.dev476632.app434497.Podcast11107.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // Errors without a status extra are ignored. Only ERROR_EXPANDING needs handling, because
        // only expansion starts the refresh indicator.
        final String statusString = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS");
        if (statusString != null)
        {
          // The status extra must be the exact name of a PlaylistStatus constant, otherwise
          // valueOf throws IllegalArgumentException.
          final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch(status)
          {
          case ERROR_EXPANDING:
            stopRefreshIndicator();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  /**
   * Preconditions are checked in order: external storage must be mounted, the index must be valid,
   * the item must not be a live stream, and a ringtone needs telephony. Each failure shows a toast
   * and stops.
   */
  private void setRingtoneOrSound(final int ringtoneType, final int trackIndex)
  {
    if (!isExternalStorageMounted())
    {
      // The type name fills the toast message, and getRingtoneTypeName throws for anything other
      // than the three RingtoneManager types.
      final String typeName = getRingtoneTypeName(ringtoneType);

      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem item = null;

    if (playlist != null)
    {
      // An out-of-range index leaves item null, which leads to the could-not-get-item toast below
      // rather than an exception.
      if (playlist.isValidIndex(trackIndex))
        item = playlist.getItem(trackIndex);

      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          return;
        }
        else
        {
          // Only TYPE_RINGTONE is blocked on devices without telephony. Notification and alarm
          // sounds go through.
          if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
        }
        // The service receives the item, the playlist folder and the type, and reports back
        // through the SetRingtoneService broadcasts.
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);
      }
      else
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
    else
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
  }

  /**
   * Builds the per-track context menu. Every item's id is the track index and its group is the
   * action, which is the pairing onContextItemSelected relies on. The download, stream and play
   * entries come only when the cache service is bound, while Share is added whenever sharing is
   * enabled.
   */
  @Override
  public final void onCreateItemContextMenu(final ContextMenu menu, final int index)
  {
    // An invalid index returns before anything is added, so even Share is missing and the menu
    // stays empty.
    if (playlist == null || !playlist.isValidIndex(index))
      return;

    final AudioItem item = playlist.getItem(index);
    if (item != null)
    {
      menu.setHeaderTitle(item.title);
    }
    else
      menu.setHeaderTitle(R.string.audio_context_menu_title);

    // Without a bound cache service, none of the playback or cache entries are added, and only
    // Share can appear.
    if (audioCacheService != null)
    {
      // Check to see if file is remote and not cached, and set the download and
      // stream items accordingly
      if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCacheAvailable(item.uri))
      {
        if (downloadEnabled)
        {
          final CacheItem.CacheState downloadState;
          // Downloading is offered only when the item is not already queued, downloading,
          // downloaded or playing.
          final boolean downloadable = audioCacheService != null
              && (downloadState = audioCacheService.getState(item.uri)) != CacheItem.CacheState.QUEUED
              && downloadState != CacheItem.CacheState.DOWNLOADING
              && downloadState != CacheItem.CacheState.DOWNLOADED
              && downloadState != CacheItem.CacheState.PLAYING;

          if (downloadable)
          {
            // Download-and-play is left out while the item is streaming, leaving only a plain
            // download.
            if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING)
            {
              menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
            }

            menu.add(MENU_GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
          }
        }

        // Cancel download depends only on the DOWNLOADING state, so it appears even when
        // downloadEnabled is false.
        if (audioCacheService != null && audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING)
        {
          menu.add(MENU_GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
        }

        final CacheItem.CacheState streamState;
        // Streaming is offered only when the item is not already streaming, downloading,
        // downloaded or playing.
        final boolean streamable = audioCacheService != null
            && (streamState = audioCacheService.getState(item.uri)) != CacheItem.CacheState.STREAMING
            && streamState != CacheItem.CacheState.DOWNLOADING
            && streamState != CacheItem.CacheState.DOWNLOADED
            && streamState != CacheItem.CacheState.PLAYING;

        if (streamable)
        {
          menu.add(MENU_GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
        }

        // A track is "being controlled" only when the service holds this playlist and this index
        // is the selected one.
        boolean thisTrackIsBeingControlled =
            (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));

        // This branch reads the service's live isPlaying and isPaused, while the cached-item
        // branch reads the playlist's stored state.
        if (thisTrackIsBeingControlled && audioService.isPlaying())
          menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);

        if (thisTrackIsBeingControlled && (audioService.isPlaying() || audioService.isPaused()))
        {
          menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
          // Rewind for the controlled track depends on the player's live position being above 0.
          if (audioService != null && audioService.getPosition() > 0)
          {
            menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
          }
        }
        else
        {
          // For a track not under control, Rewind appears when the cache service has a saved
          // position above 0. Zero and the negative no-position value both hide it.
          if (audioCacheService.getProgress(item.uri) > 0)
          {
            menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
          }

        }
      }
      else
      {
        boolean thisTrackIsBeingControlled = (audioService != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
        // playlist.state is the value syncWithServicePlaylist copied from the service, so it can
        // lag behind the player until the next sync.
        final AudioService.PlaybackState playbackState = playlist.state;

        // Play is offered unless this exact track is controlled and stored as Playing. Worked
        // example: controlled and Paused gives Play, Stop, and Rewind if the position is above 0,
        // but no Pause.
        if (!thisTrackIsBeingControlled || playbackState != AudioService.PlaybackState.Playing)
          menu.add(MENU_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);

        if (thisTrackIsBeingControlled)
        {
          if ((playbackState == AudioService.PlaybackState.Playing) ||
              (playbackState == AudioService.PlaybackState.Preparing))
          {
            menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
          }

          // Stop is offered for any stored state except Stopped, including Preparing and Paused.
          if (playbackState != AudioService.PlaybackState.Stopped)
          {
            menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
          }

          if (audioService != null && audioService.getPosition() > 0)
          {
            menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
          }
        }
        else
        {
          if (audioCacheService.getProgress(item.uri) > 0)
          {
            menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
          }

        }

        // Check to see if file is locally or not and set the delete context menu item accordingly
        if (item != null && audioCacheService.isCacheAvailable(item.uri))
        {
          menu.add(MENU_GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
        }
      }
    }

    // Share is added last and independently of the cache service, so it is the only entry when
    // that service is unbound.
    if (shareEnabled)
      menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
  }

  /**
   * The text is kept in statusText so that it survives in saved state. The view is looked up once
   * and then reused until the reference is cleared.
   */
  private void setStatusText(final String statusMessage)
  {
    statusText = statusMessage;

    // The reference is cleared by playTrack and onStop, forcing a fresh lookup after views may
    // have changed.
    if (trackTitleView == null)
    {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }

    if (trackTitleView != null)
    {
      trackTitleView.setText(statusMessage);
    }
  }

  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * A missing TelephonyManager is treated as having telephony, so only a confirmed PHONE_TYPE_NONE
   * blocks ringtones.
   */
  private boolean hasTelephony()
  {
    final TelephonyManager tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return ((tManager == null) || (tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
  }

  /**
   * Before API 23 (M), writing system settings needs no runtime grant.
   */
  private boolean canWriteSettings()
  {
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
  }

  /**
   * Records the action waiting for write-settings permission. A negative answer, any other button,
   * or cancelling the dialog clears it. A positive answer opens the system settings screen, and
   * onActivityResult resumes the action from there.
   */
  private void requestWriteSettingsPermission(
      final int menuGroup,
      final int menuItemId)
  {
    // The pending action is stored before the dialog, because the answer arrives later through the
    // dialog callbacks or onActivityResult.
    pendingRequestGroup = menuGroup;
    pendingRequestId = menuItemId;

    final String message = getString(R.string.write_settings_permission_request);

    final DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(final DialogInterface dialog, final int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_NEGATIVE:
          pendingRequestGroup = -1;
          pendingRequestId = -1;
          break;
        case DialogInterface.BUTTON_POSITIVE:
          final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
          // The package URI must name this app so that the settings screen opens this app's own
          // toggle.
          intent.setData(Uri.parse("package:com.mivorio.dev476632.app434497"));

          // REQUEST_CODE_WRITE_SETTINGS is what onActivityResult matches to resume the waiting
          // action.
          startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
          break;
        default:
          pendingRequestGroup = -1;
          pendingRequestId = -1;
          break;
        }
      }
    };

    final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(final DialogInterface dialog)
      {
        pendingRequestGroup = -1;
        pendingRequestId = -1;
      }
    };

    showPermissionRationale(message, handler, cancelListener);
  }

  /**
   * The same click listener serves both buttons and tells them apart by `which`. The cancel
   * listener covers dismissal without a button.
   */
  private void showPermissionRationale(
      final String message,
      final DialogInterface.OnClickListener handler,
      final DialogInterface.OnCancelListener cancelListener)
  {
    // Show an explanation to the user asynchronously. After the user sees the explanation, try again to request the permission.
    new android.support.v7.app.AlertDialog.Builder(this)
    .setMessage(message)
    .setPositiveButton(android.R.string.ok, handler)
    .setNegativeButton(android.R.string.cancel, handler)
    .setOnCancelListener(cancelListener)
    .create()
    .show();
  }

  /**
   * The menu group doubles as the permission request code, and onRequestPermissionsResult switches
   * on it. The track index waits in pendingRequestId until the result arrives.
   */
  private void requestStoragePermissionThenSet(
      final int menuGroup,
      final int menuItemId)
  {
    pendingRequestGroup = menuGroup;
    pendingRequestId = menuItemId;

    // Checked on every call. A grant that already exists takes the immediate path at the end of
    // the method.
    final int permissionCheck = ContextCompat.checkSelfPermission(
        this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if (permissionCheck != PackageManager.PERMISSION_GRANTED)
    {
      // The rationale dialog's OK button repeats the request, using pendingRequestGroup as the
      // request code, which still holds menuGroup at that point.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        final String message = getString(R.string.file_save_permission_request);

        final DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(final DialogInterface dialog, final int which)
          {
            switch (which)
            {
            case DialogInterface.BUTTON_NEGATIVE:
              pendingRequestGroup = -1;
              pendingRequestId = -1;
              break;
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Podcast11107.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestGroup);
              break;
            default:
              pendingRequestGroup = -1;
              pendingRequestId = -1;
              break;
            }
          }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(final DialogInterface dialog)
          {
            pendingRequestGroup = -1;
            pendingRequestId = -1;
          }
        };

        showPermissionRationale(message, handler, cancelListener);
      }
      else
      {
        // No explanation needed; request the permission
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            menuGroup);
      }
    }
    else
    {
      // Permission has already been granted
      switch (menuGroup)
      {
      case MENU_GROUP_SET_RINGTONE:
        setRingtoneOrSound(RingtoneManager.TYPE_RINGTONE, menuItemId);
        break;
      case MENU_GROUP_SET_NOTIFICATION_SOUND:
        setRingtoneOrSound(RingtoneManager.TYPE_NOTIFICATION, menuItemId);
        break;
      case MENU_GROUP_SET_ALARM_SOUND:
        setRingtoneOrSound(RingtoneManager.TYPE_ALARM, menuItemId);
        break;
      }
      pendingRequestGroup = -1;
      pendingRequestId = -1;
    }
  }

  /**
   * Builds share text as "title (artist, album, date) path". Absent parts are skipped along with
   * their commas, and the parentheses appear only if at least one part exists. For example, title
   * "Intro" with only album "Season 2" gives "Intro (Season 2) " followed by the path. An untitled
   * item gives just its path. The result is wrapped in the listening_to string.
   */
  private String describeItem(final AudioItem item)
  {
    // Stays empty only for a null item, or an untitled item with no path, so the listening_to
    // string may receive an empty argument.
    String longTitle = "";

    if (item != null)
    {
      if (item.title != null && item.title.length() > 0)
      {
        final String itemTitle = item.title;
        final String itemArtist = item.artist;
        final String itemAlbum = item.album;
        final String itemDate = item.date;
        final boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
        final boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
        final boolean hasDate = (itemDate != null && itemDate.length() > 0);

        // Worked example: title "Intro" with artist "Host" and no album or date gives "Intro
        // (Host)", then a space and the URI are appended.
        longTitle = itemTitle;

        if (hasArtist || hasAlbum || hasDate)
        {
          longTitle = itemTitle + " (";
          if (hasArtist)
          {
            longTitle += itemArtist;

            if (hasAlbum)
              longTitle += (", " + itemAlbum);

            if (hasDate)
            {
              // The parsed date is formatted with FORMAT_SHOW_DATE and FORMAT_ABBREV_ALL, giving
              // an abbreviated date without a time of day.
              final Date theDate = DateParser.parse(itemDate);
              longTitle += (", " + DateUtils.formatDateTime(this, theDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
            }
          }
          else if (hasAlbum)
          {
            longTitle += itemAlbum;

            if (hasDate)
            {
              final Date theDate = DateParser.parse(itemDate);
              longTitle += (", " + DateUtils.formatDateTime(this, theDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
            }
          }
          else if (hasDate)
          {
            final Date theDate = DateParser.parse(itemDate);
            longTitle += DateUtils.formatDateTime(this, theDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }

          longTitle += ")";
        }

        if (longTitle.length() > 0)
          longTitle += " ";

        longTitle += item.uri;
      }
      else
      {
        // An untitled item is described by its URI alone, with no parenthesised details even if
        // artist, album or date exist.
        final String itemPath = item.uri;

        if (itemPath != null && itemPath.length() > 0)
          longTitle = item.uri;
      }
    }

    return getString(R.string.listening_to, longTitle);
  }

  /**
   * Cancels any running track info load. The service binding itself is released in onStop.
   */
  @Override
  public void onDestroy()
  {
    // Cancelling with true lets a running task be interrupted. Dropping the reference keeps later
    // dialog callbacks from cancelling it again.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * The pending track item is saved so that onCreate can tell a track info request was in
   * progress. The scroll offset is read from the live view only while the dialog is showing.
   */
  @Override
  public void onSaveInstanceState(final Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // Written only when a lookup is pending, so onCreate reads a null Parcelable, and therefore
    // false for gettingTrackInfo, otherwise.
    if (pendingTrackItem != null)
    {
      outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
    }

    // Saved even when null, so a recreated activity keeps the same path to compare against.
    outState.putString(STATE_LAST_BAD_HTML, lookupErrorMessage);
    outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

    // The scroll offset is refreshed from the live view only while the dialog shows. Otherwise no
    // offset is written and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null)
    {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }

    // The info texts are saved whether or not the dialog is showing, so onPrepareDialog can refill
    // a restored dialog without a new lookup.
    outState.putString(STATE_TRACK_INFO_TITLE, infoTitle);
    outState.putString(STATE_TRACK_INFO_ALBUM, infoAlbum);
    outState.putString(STATE_TRACK_INFO_ARTIST, infoArtist);
    outState.putString(STATE_TRACK_INFO_YEAR, infoYear);
    outState.putString(STATE_TRACK_INFO_SHOUTCAST, infoComment);
    outState.putString(STATE_TRACK_INFO_DESCRIPTION, infoDescription);

    // Saves whether an indicator request is still waiting for the menu, along with the refresh and
    // expandable flags that onCreate would otherwise recompute.
    outState.putBoolean(STATE_START_PROGRESS_ANIMATION, refreshInProgress);
    outState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshAvailable);
    outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

    outState.putString(STATE_STATUS_TEXT, statusText);
  }

  /**
   * The item whose details are being fetched. It is set by the context menu choice and by
   * onPrepareDialog, and cleared when results arrive, on cancel, on an asset open failure, and in
   * onDestroy.
   */
  AudioItem pendingTrackItem;

  /**
   * The running lookup: a RemoteTrackInfoTask, an AssetInfoLoader or a StreamMetadataTask. It is
   * cancelled by onDestroy and by cancelling the progress dialog.
   */
  TrackInfoTask trackInfoTask;

  /**
   * Inflated in onCreateDialog. onPrepareDialog fills its sections and onSaveInstanceState reads
   * its scroll offset.
   */
  View trackInfoView;

  /**
   * Vertical offset of the dialog's scroll view. It is saved and restored across recreation and
   * reset to 0 whenever new info arrives.
   */
  int trackInfoScrollY;

  /**
   * Texts for the dialog's sections. onPrepareDialog hides any section whose text is null or
   * empty. infoComment holds the stream listener stats.
   */
  String infoTitle;
  String infoAlbum;
  String infoArtist;
  String infoYear;
  String infoComment;
  String infoDescription;

  /**
   * True while the info dialog should be visible. onPrepareDialog fills the views only when it is
   * set, and the dialog's OK and cancel clear it.
   */
  boolean showingTrackInfo;

  /**
   * Compared with a track's path by isDifferentFromLastBad and saved under STATE_LAST_BAD_HTML.
   * volatile makes a write from another thread visible to later reads on the UI thread.
   */
  volatile String lookupErrorMessage;

  /**
   * Null counts as not different, so a null path never starts a remote request.
   */
  private boolean isDifferentFromLastBad(final String html)
  {
    // Worked example: with lookupErrorMessage equal to a stream's URI, that stream returns false
    // and gets the empty-stats dialog instead of a new remote request.
    return (html != null && !html.equals(lookupErrorMessage));
  }

  // The lookup is over: the task and its item are dropped.
  void resetTrackInfo()
  {
    // Clears both references without cancelling the task and without touching any dialog.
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
   * May be called from a loader callback, so all dialog work is posted to the handler. That
   * handler belongs to the thread that created the activity. The progress dialog is removed before
   * the info dialog is shown.
   */
  void showTrackInfo(final AudioItem item, final ListenerStats listenerStats)
  {
    // Both references are cleared at once on the calling thread, so cancelling the progress dialog
    // after this point finds no task and no longer removes that dialog itself.
    trackInfoTask = null;
    pendingTrackItem = null;

    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          // The progress dialog is removed first, so it is never stacked beneath the info dialog.
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          // Stats are used only when they are not the very instance returned by
          // ListenerStats.empty(); the comparison is by reference.
          if (listenerStats != null && listenerStats != ListenerStats.empty())
          {
            final String newLine = System.getProperty("line.separator");

            // A non-empty song title from the stream is placed under the track title, separated by
            // a blank line.
            infoTitle = listenerStats.getSongTitle().length() > 0 ? item.title + newLine + newLine + listenerStats.getSongTitle() : item.title;

            // Any non-zero status is reported as online.
            final String status = getString(listenerStats.status != 0 ?
                                                        R.string.metadata_status_online : R.string.metadata_status_offline);

            // Current and unique listener counts share one formatted string resource.
            final String currentListeners = getString(R.string.metadata_current_listeners,
                                                      listenerStats.currentListeners, listenerStats.uniqueListeners);

            final String peakListeners = getString(R.string.metadata_peak_listeners, listenerStats.peakListeners);
            final String maxListeners = getString(R.string.metadata_max_listeners, listenerStats.maxListeners);
            final String bitrate = getString(R.string.metadata_bitrate, listenerStats.bitrate);

            // Worked example: the comment becomes five lines, namely status, current with unique
            // listeners, peak, maximum and bitrate, joined by the platform line separator.
            infoComment = status + newLine + currentListeners + newLine + peakListeners + newLine + maxListeners + newLine + bitrate;
          }
          else
          {
            infoTitle = item.title;
            infoComment = "";
          }

          // Artist, album and year are always cleared here, so the dialog shows only the title,
          // the stream stats and the description.
          infoArtist = "";
          infoAlbum = "";
          infoYear = "";
          // The description comes from the playlist item itself, not from the fetched stats.
          infoDescription = item.description;

          trackInfoScrollY = 0;

          // The flag must be set before showDialog, because onPrepareDialog fills the views only
          // when showingTrackInfo is true.
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isDifferentFromLastBad(item.uri);
        }
      });
    }
  }

  /**
   * The menu item id is the track index set in onCreateContextMenu, and MENU_ITEM_NONE (-1) is
   * passed to the superclass. Returns true for every handled group, even when nothing could be
   * done.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item)
  {
    // For these menus the id is the track index, as set in onCreateItemContextMenu.
    final int menuItemId = item.getItemId();

    if (menuItemId == MENU_ITEM_NONE)
    {
      return super.onContextItemSelected(item);
    }

    Intent intent;

    final int groupId = item.getGroupId();

    // This only records the track and shows the progress dialog. Loading starts in
    // onPrepareDialog.
    if (groupId == MENU_GROUP_TRACK_INFO)
    {
      // The dialog is shown only when the playlist has an item at this index. The lookup itself
      // begins when onPrepareDialog runs for the progress dialog.
      if (playlist != null)
      {
        final AudioItem itemToPlay = playlist.getItem(menuItemId);
        if (itemToPlay != null)
        {
          pendingTrackItem = itemToPlay;
          showDialog(DIALOG_GETTING_TRACK_INFO);
        }
      }
    }
    else
    {
      switch (groupId)
      {
      case MENU_GROUP_SET_RINGTONE:
        // A disabled action falls through to break and still returns true, so the superclass never
        // sees it.
        if (ringtoneEnabled)
        {
          // For ringtone-style actions, system write-settings permission is needed first. Storage
          // permission is requested after it.
          if (canWriteSettings())
          {
            requestStoragePermissionThenSet(MENU_GROUP_SET_RINGTONE, menuItemId);
          }
          else
            requestWriteSettingsPermission(MENU_GROUP_SET_RINGTONE, menuItemId);
        }
        break;

      case MENU_GROUP_SET_NOTIFICATION_SOUND:
        if (notificationSoundEnabled)
        {
          if (canWriteSettings())
          {
            requestStoragePermissionThenSet(MENU_GROUP_SET_NOTIFICATION_SOUND, menuItemId);
          }
          else
            requestWriteSettingsPermission(MENU_GROUP_SET_NOTIFICATION_SOUND, menuItemId);
        }
        break;

      case MENU_GROUP_SET_ALARM_SOUND:
        if (alarmSoundEnabled)
        {
          if (canWriteSettings())
          {
            requestStoragePermissionThenSet(MENU_GROUP_SET_ALARM_SOUND, menuItemId);
          }
          else
            requestWriteSettingsPermission(MENU_GROUP_SET_ALARM_SOUND, menuItemId);
        }
        break;

      case MENU_GROUP_SHARE:
        // intent stays null whenever nothing can be shared, which is what the launch check below
        // relies on.
        intent = null;
        if (shareEnabled)
        {
          if (playlist != null)
          {
            final AudioItem selectedItem = playlist.getItem(menuItemId);
            if (selectedItem != null)
            {
              String longTitle = describeItem(selectedItem);
              // An empty description falls back to "listening to" plus the app name.
              if (longTitle.length() == 0)
                longTitle = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarColor));

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, longTitle);
            }
            else
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
          else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

          if (intent != null)
            startActivity(intent);
        }
        break;

      case MENU_GROUP_DOWNLOAD_AND_PLAY:
      {
        if (playlist != null)
        {
          final AudioItem selectedItem = playlist.getItem(menuItemId);
          if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
          {
            // A new request code for every download-and-play, so play intents for different tracks
            // stay separate PendingIntents.
            final int requestCode = RequestCodes.next();
            final PendingIntent playPendingIntent = createPlayPendingIntent(this, playlist, menuItemId, selectedItem.title, requestCode);
            if (playPendingIntent != null)
            {
              // When the cache service is bound it is called directly. Otherwise the same
              // download, with autoplay and the play PendingIntent, is sent to it as a DOWNLOAD
              // start command.
              if (audioCacheService != null)
              {
                // The bound call receives the same play PendingIntent that the DOWNLOAD fallback
                // intent carries as AUTOPLAY_INTENT.
                audioCacheService.startDownload(selectedItem.uri, false, true, playPendingIntent);
              }
              else
              {
                final Intent pendingIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null,
                                                        getApplicationContext(), AudioCacheService.class);
                pendingIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", selectedItem.uri);
                pendingIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);

                pendingIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(pendingIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
            else
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;

      case MENU_GROUP_DOWNLOAD:
      {
        if (playlist != null)
        {
          final AudioItem selectedItem = playlist.getItem(menuItemId);
          if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
          {
            // Without a bound service, the download goes out as a DOWNLOAD start command with
            // AUTOPLAY false and no play intent. Live streams and local items are skipped in both
            // cases.
            if (audioCacheService == null)
            {
              final Intent pendingIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null,
                                                      getApplicationContext(), AudioCacheService.class);
              pendingIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", selectedItem.uri);
              pendingIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
              startService(pendingIntent);
            }
            else
              audioCacheService.startDownload(selectedItem.uri, false);
          }
        }
      }
      break;

      case MENU_GROUP_CANCEL_DOWNLOAD:
        // Cancelling needs the bound service, and there is no start-command fallback here, unlike
        // download and delete.
        if (playlist != null && audioCacheService != null)
        {
          final AudioItem selectedItem = playlist.getItem(menuItemId);
          if (selectedItem != null)
          {
            audioCacheService.cancelDownload(selectedItem.uri);
          }
        }
        break;

      case MENU_GROUP_STREAM:
      case MENU_GROUP_PLAY:
        // Stream and Play share one path, which always asks the service to use the cache before
        // playing the tapped index.
        playTrack(menuItemId);
        getEventName();
        getActivityTitleForAnalytics();
        break;

      case MENU_GROUP_PAUSE:
        // Pause and Stop act only when this index is the controlled track of the playlist the
        // service holds. A stale menu for any other row does nothing.
        if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)))
        {
          audioService.playerType = 2;
          audioService.setUseCache(true);

          intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case MENU_GROUP_STOP:
        if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)))
        {
          audioService.playerType = 2;
          audioService.setUseCache(true);
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      // For the controlled track, the player seeks to 0 and the saved position is cleared. For any
      // other track only the saved position is cleared. The list is redrawn only if one of these
      // happened.
      case MENU_GROUP_REWIND:
        // wasPlaying here means that a position was reset, not that the track was playing, and it
        // decides whether the list is redrawn.
        boolean wasPlaying = false;
        if (audioService != null && playlist != null)
        {
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId))
          {
            audioService.playerType = 2;
            audioService.setUseCache(true);
            audioService.seekTo(0);

            if (audioCacheService != null)
              audioCacheService.setProgress(playlist.getUri(menuItemId), 0);

            wasPlaying = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setProgress(playlist.getUri(menuItemId), 0);
            wasPlaying = true;
          }

          if (wasPlaying)
          {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;

      case MENU_GROUP_DELETE:
      {
        if (playlist != null)
        {
          final AudioItem selectedItem = playlist.getItem(menuItemId);
          if (selectedItem != null)
          {
            // Deletion falls back to a DELETE start command when the cache service is unbound,
            // mirroring the download path.
            if (audioCacheService == null)
            {
              final Intent pendingIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null,
                                                      getApplicationContext(), AudioCacheService.class);
              pendingIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", selectedItem.uri);
              startService(pendingIntent);
            }
            else
              audioCacheService.deleteCachedFile(selectedItem.uri);
          }
        }
      }
      break;

      default:
        // Unknown groups are the only case that does not return true from this method.
        return super.onContextItemSelected(item);
      }
    }

    return true;
  }

  /**
   * The track info dialog's OK and cancel both clear showingTrackInfo, so it is not restored after
   * a configuration change.
   */
  @Override
  protected Dialog onCreateDialog(final int id)
  {
    switch (id)
    {
    case DIALOG_TRACK_INFO:
      // The inflated view is kept in trackInfoView so that onPrepareDialog and onSaveInstanceState
      // can reach its children later.
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

      return new android.support.v7.app.AlertDialog.Builder(this)
      .setCancelable(true)
      .setView(trackInfoView)
      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(final DialogInterface dialog, final int which)
        {
          showingTrackInfo = false;
        }
      })
      .setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(final DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      })
      .create();

    case DIALOG_GETTING_TRACK_INFO:
    {
      // A fresh indeterminate progress dialog. Once removed with removeDialog, the next showDialog
      // creates it again here.
      final ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(final DialogInterface dialog)
        {
          // Cleanup happens only when a loader was actually started.
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackItem = null;
            removeDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
      });

      return progressDialog;
    }
    }
    // Any other id is left to the superclass.
    return super.onCreateDialog(id);
  }

  /**
   * Creates the adapter the first time, and afterwards only swaps in the current playlist and
   * cache. The saved scroll position is then restored. Any pending auto-play is consumed here once
   * both the playlist and the service exist.
   */
  private void refreshList()
  {
    if (recyclerView == null)
      return;

    // The activity is passed for three constructor arguments, since it implements both
    // PlaylistAdapter listener interfaces. The first adapter receives whatever cache service is
    // bound at that moment, possibly null.
    if (recyclerView.getAdapter() == null)
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast11107));
    else
    {
      final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

      if (adapter != null)
      {
        adapter.setPlaylist(playlist);

        // A null cache service leaves the adapter's previous cache in place. onStop and the
        // disconnect callback clear it separately.
        if (audioCacheService != null)
          adapter.setCache(audioCacheService);
      }
    }

    // Scrolling happens on every refresh, so the saved row from preferences wins over the user's
    // current scroll.
    restoreScrollPosition();

    if (playlist != null && (audioService != null))
    {
      if (autoPlayTrack >= 0)
      {
        // changingSelection is true when the service already holds this playlist. Worked example:
        // paused on this playlist means no auto-play, while paused on another playlist means the
        // requested track plays.
        final boolean changingSelection = playlist.isSamePlaylist(audioService.getPlaylist());
        // Auto-play starts only if the player is stopped, or paused on a different playlist. A
        // player that is busy with this playlist is left alone. The pending request is cleared
        // either way so it cannot fire twice.
        if (audioService.isStopped())
        {
          playTrack(autoPlayTrack);
        }
        else if (audioService.isPaused() && !changingSelection)
        {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;

      }
      else if (autoPlayPending)
      {
        // Same rules as above, but track 0 is played, because no specific track was requested.
        final boolean changingSelection = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped())
        {
          playTrack(0);
        }
        else if (audioService.isPaused() && !changingSelection)
        {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  @Override
  protected boolean isParentReachable()
  {
    // Reachability of the parent screen is decided by the shared static checker with the
    // "material" argument.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast11107_activity_title);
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
    // Parent activity class names are read from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * On return to the activity, an expandable playlist is re-expanded if its last status was
   * EXPANDED, and reloaded if it was SAVED.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    // Only expandable playlists are refreshed on restart. A fixed playlist built in onCreate stays
    // as it is.
    if (playlistExpandable)
    {
      AdLoader.onActivityRestart();
      // The manager's last recorded status picks the action. Any status other than EXPANDED or
      // SAVED does nothing here.
      final PlaylistStatus status = Podcast11107_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  private Playlist.ShuffleMode getPlayOrder()
  {
    // The playlist's mode wins, then the service's, then SEQUENTIAL. That is why expanded and
    // loaded playlists inherit the shuffle mode already in effect.
    Playlist.ShuffleMode mode = null;

    if (mode == null)
    {
      if (playlist != null)
        mode = playlist.shuffleMode;
      else if (audioService != null)
        mode = audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return mode;
  }

  /**
   * Saved state is restored first, because the playlist step below depends on whether a track info
   * dialog was open or pending.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Every receiver in this activity is registered with this local broadcast manager, so it only
    // hears broadcasts sent inside the app.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast11107_activity_title);

    // The layout must contain the recycler view, since it is used at once without a null check.
    recyclerView = (RecyclerView)this.findViewById(R.id.recycler);

    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 means no color has been chosen yet.
    if (toolbarColor == -1)
      toolbarColor = AppUtils.getActivityIndex(this, getClass().getName());

    boolean gettingTrackInfo = false;

    if (savedInstanceState != null)
    {
      // These fields must be restored before the playlist decision below, because that decision
      // reads showingTrackInfo and gettingTrackInfo.
      showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
      lookupErrorMessage = savedInstanceState.getString(STATE_LAST_BAD_HTML);

      pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
      // A saved pending item means a lookup was under way when the old instance went away.
      gettingTrackInfo = pendingTrackItem != null;

      infoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
      infoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
      infoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
      infoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
      infoComment = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
      infoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(STATE_STATUS_TEXT);

      // The restored message is pushed straight to the title view, not just stored.
      if (statusText != null)
      {
        setStatusText(statusText);
      }

      refreshInProgress = savedInstanceState.getBoolean(STATE_START_PROGRESS_ANIMATION);
      refreshAvailable = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
    }

    final Intent intent = getIntent();
    if (intent != null)
    {
      // -1 means no track was requested for auto-play.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(INTENT_EXTRA_AUTOPLAY_TRACK, -1) : -1;
      intent.getBooleanExtra(INTENT_EXTRA_FROM_NOTIFICATION, false);
    }

    // Auto-play of track 0 is never requested by a fresh start, only by a specific AutoPlayTrack
    // extra.
    autoPlayPending = false;

    // If the manager holds no playlist, an expandable playlist is loaded from its saved file. A
    // fixed one is built directly from the resource arrays.
    if (!Podcast11107_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11107_track_types, R.array.Podcast11107_track_files);
      if (playlistExpandable)
      {
        // An expandable playlist always offers the refresh menu item.
        refreshAvailable = true;
        final boolean loadedTrackInfo = (showingTrackInfo || gettingTrackInfo);
        // Passes 0 instead of one day as the maximum age while a track info dialog is being
        // restored.
        loadPlaylist(loadedTrackInfo ? 0 : 86400000L);
      }
      else
      {
        // The fixed playlist uses the same id string as expandPlaylist and the same modes and
        // detail activity, so both routes produce the same identity.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast11107/podcast_playlist_22";
        final Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Podcast11107_track_files, R.array.Podcast11107_track_titles, R.array.Podcast11107_track_descriptions, R.array.Podcast11107_track_types);
        trackBuilder.source = Playlist.PlaylistSource.MANUAL;
        trackBuilder.shuffleMode = getPlayOrder();
        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
        trackBuilder.activityClassName = "com.mivorio.dev476632.app434497.Podcast11107_Episode";
        playlist = trackBuilder.build();

        // No manager broadcast follows this path, so the list is filled right away.
        refreshList();
      }
    }
    else
    {
      // On recreation these flags already came from saved state, so they are recomputed only on a
      // fresh start.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11107_track_types, R.array.Podcast11107_track_files);
        refreshAvailable = playlistExpandable;
      }

      // A manager that is still busy from before means the refresh indicator must show again.
      if (Podcast11107_PlaylistManager.isExpanding(this))
      {
        startRefreshIndicator();
      }
    }

    // Hardware volume keys adjust media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // The display rotation is read once at creation.
    final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      screenRotation = display.getRotation();
  }

  /**
   * Binding to the audio service happens once per start. serviceBindRequested guards against a
   * second bind while the first is still pending.
   */
  @Override
  public void onStart()
  {
    super.onStart();

    // The default play mode is re-read from preferences on every start, so changes made on the
    // preferences screen take effect on return.
    streamType = PodcastPreferences.getDefaultPlayMode(this);

    if (!serviceBound && !serviceBindRequested)
    {
      serviceBindRequested = true;
      // This bind uses the START action and does not start the service, unlike playTrack, which
      // starts it before binding.
      final Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // The cache service is both started and bound, so it keeps running after onStop unbinds. When
    // it is already bound, only its active and preloaded files are selected again.
    if (!audioCacheBound && !audioCacheStarted)
    {
      audioCacheStarted = true;
      final Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null,
                                       getApplicationContext(), AudioCacheService.class);
      startService(intent);
      // BIND_IMPORTANT raises the cache service's priority while this activity is bound to it.
      bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if (audioCacheBound && audioCacheService != null)
    {
      // The files are selected again on each start, because the connection callback that normally
      // does this does not fire again for an existing binding.
      audioCacheService.setActiveFile("audio_cache.dat");
      audioCacheService.preloadFile("Podcast11107_cache.dat");
    }

    // Receivers are registered only when their field is null. onStop unregisters them and sets the
    // field back to null, so each start registers exactly once.
    if (audioCacheReceiver == null)
    {
      // The filter lists every cache action that AudioCacheServiceReceiver distinguishes, and
      // CANCELLED is included even though that branch does nothing.
      final IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheReceiver = new AudioCacheServiceReceiver();
      if (audioCacheReceiver != null)
        localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
    }

    if (audioServiceReceiver == null)
    {
      // Actions the service receiver handles. Every one of them is still filtered by
      // isPlayingThisPlaylist on arrival.
      final IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    if (setRingtoneReceiver == null)
    {
      final IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }

    if (playlistManagerReceiver == null)
    {
      // Covers every manager outcome, so the expand and load requests always get a reply here
      // while the activity is started.
      final IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.Podcast11107.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev476632.app434497.Podcast11107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev476632.app434497.Podcast11107.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev476632.app434497.Podcast11107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev476632.app434497.Podcast11107.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }
  }

  /**
   * Teardown mirrors onStart. An expandable playlist that is not yet saved is written out first.
   * The adapter is detached from the cache before the cache service reference is dropped. Cached
   * view references are cleared because the views may be replaced.
   */
  @Override
  public void onStop()
  {
    super.onStop();

    // Only an expandable playlist is saved, and only when the manager is neither saving nor
    // expanding, so a save never overlaps one already in flight.
    if (playlistExpandable && !Podcast11107_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    if (playlistCacheSyncTask != null)
    {
      playlistCacheSyncTask.cancel(true);
      playlistCacheSyncTask = null;
    }

    // serviceBindRequested is reset only here, which lets the next onStart bind again.
    if (serviceBound)
    {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }

    // The adapter is detached from the cache before the cache service reference is dropped further
    // below.
    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null)
      adapter.setCache((CacheSnapshot)null);

    // Called before unbinding, while audioCacheService is still set.
    AudioCacheService.requestSaveCache(this, audioCacheService);

    // Both cache flags are cleared so the next onStart starts and binds the cache service again.
    if (audioCacheBound)
    {
      unbindService(audioCacheConnection);
      audioCacheBound = false;
      audioCacheStarted = false;
      audioCacheService = null;
    }

    if (audioCacheReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }

    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Both references may point to views that no longer exist, so they are cleared. setStatusText
    // looks its view up again, and position updates stop until a progress bar is set.
    trackTitleView = null;
    progressBar = null;
    // The refresh indicator is stopped on every stop. onCreateOptionsMenu starts it again if a
    // refresh is still in progress.
    stopRefreshIndicator();
  }

  /**
   * Remembers the first fully visible row, along with the playlist's play state and selection. -1,
   * meaning no fully visible row, is stored as 0. commit() writes synchronously.
   */
  private void saveListState()
  {
    if (layoutManager != null)
    {
      // Worked example: with rows 4 to 9 on screen and row 4 cut off at the top, row 5 is saved.
      // With no fully visible row, -1 becomes 0.
      int startIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (startIndex == -1)
        startIndex = 0;

      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        final SharedPreferences.Editor editor = prefs.edit();

        if (editor != null)
        {
          // Stored in this activity's own preferences, which restoreScrollPosition reads back.
          editor.putInt(PREF_LIST_INDEX, startIndex);

          if (playlist != null)
          {
            final AudioService.PlaybackState playbackState = playlist.state;

            // playlist.state must be non-null here, since name() is called on it.
            editor.putString(PREF_PLAYER_STATE, playbackState.name());
            editor.putInt(PREF_CURRENT_PLAYLIST, playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * Scrolls to the row saved by saveListState, or to the top if none was saved.
   */
  private void restoreScrollPosition()
  {
    // getPreferences gives a file private to this activity, the same one saveListState writes.
    final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      // A missing key gives 0, which scrolls to the top.
      final int startIndex = prefs.getInt(PREF_LIST_INDEX, 0);

      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(startIndex);
      }

    }
  }

  /**
   * Preference keys used by saveListState, with PREF_LIST_INDEX also read by
   * restoreScrollPosition.
   */
  private static final String PREF_LIST_INDEX = "listIndex";

  private static final String PREF_PLAYER_STATE = "playerState";
  private static final String PREF_CURRENT_PLAYLIST = "currentTrack";

  /**
   * Refreshes the seek bar and time label, and re-posts itself every 1000 ms while the player is
   * playing. It stops once playback halts or the progress bar reference is cleared.
   */
  private Runnable progressUpdater = new Runnable()
  {
    public void run()
    {
      // Nothing is updated or re-posted without a bound service or a progress bar, and re-posting
      // happens only while playing.
      if (audioService != null)
      {
        if (progressBar != null)
        {
          final int seekPosition = audioService.getPosition();
          if (seekPosition != -1)
          {
            progressBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
          }
          else
          {
            // -1 means the player has no position, so the label shows 0:00.
            progressBar.setProgress(seekPosition);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying())
            progressBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Toggles the time label's visibility on each tick, making it blink.
   */
  private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
  {
    public void run()
    {
      // The tick does nothing before the time label has been looked up by setCurrentTimeText.
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  // Create connection to service
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    public void onServiceConnected(final ComponentName className, final IBinder binder)
    {
      // The binder is expected to be a ServiceBinder, and the service instance is read from its
      // serviceReference.
      final ServiceBinder serviceBinder = (ServiceBinder)binder;
      final AudioService newSvc = (AudioService)serviceBinder.serviceReference.get();
      audioService = newSvc;
      serviceBound = true;

      // Do we need to reload our playlist?
      if (playlist != null && audioService != null)
      {
        final Playlist syncPlaylist = audioService.getPlaylist();

        // A service with no playlist or an empty one receives ours. A non-empty service playlist
        // that is the same as ours replaces our field, so both share the service's instance and
        // selection. A different non-empty playlist is left alone.
        if (syncPlaylist != null && syncPlaylist.size() != 0)
        {
          if (playlist.isSamePlaylist(syncPlaylist))
          {
            playlist = syncPlaylist;

            audioService.playerType = 2;
            audioService.setUseCache(true);

            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(syncPlaylist);
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setUseCache(true);
        }

        // The cache sync runs once the shared playlist is settled, so its play-state marks use the
        // right list.
        startPlaylistCacheSync();

        // Auto-start a track or the list?
        if (autoPlayTrack >= 0)
        {
          // Auto-play here ignores the player's current state, unlike refreshList, which only
          // starts a track when the player is stopped or paused elsewhere.
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // The options menu is rebuilt so the go-to-current-track item reflects the new service.
      supportInvalidateOptionsMenu();
    }

    // Only the flag is cleared; onStop decides whether to unbind.
    public void onServiceDisconnected(final ComponentName className)
    {
      // The references are kept, and onStop still sees serviceBound false and skips unbinding.
      serviceBound = false;
    }
  };

  /**
   * On connect, selects the active cache file and preloads this playlist's cache file, attaches
   * the cache to the adapter, and re-syncs. A LOADED broadcast for either file triggers another
   * sync.
   */
  private ServiceConnection audioCacheConnection = new ServiceConnection()
  {
    public void onServiceConnected(final ComponentName className, final IBinder binder)
    {
      final ServiceBinder serviceBinder = (ServiceBinder)binder;
      // Stored before the bound flag and the file calls, so everything below can use it.
      audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();

      audioCacheBound = true;

      audioCacheService.setActiveFile("audio_cache.dat");
      audioCacheService.preloadFile("Podcast11107_cache.dat");

      // The cache is enabled on the service only when it is playing this playlist.
      if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
      {
        audioService.setUseCache(true);
      }
      final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
        adapter.setCache(audioCacheService);

      // With the cache attached, the list's cache states are reconciled at once.
      startPlaylistCacheSync();
    }

    // The adapter stops reading from the cache once the connection is lost.
    public void onServiceDisconnected(final ComponentName className)
    {
      // Only the flag is cleared. audioCacheService is kept until onStop.
      audioCacheBound = false;
      cacheListener = null;

      final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
        adapter.setCache((CacheSnapshot)null);
    }
  };

  /**
   * Go to current track is visible only while the service plays this playlist and a track is
   * selected.
   */
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu)
  {
    final MenuItem gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);
    if (gotoCurrentMenuItem != null)
    {
      boolean visible = false;

      if (playlist != null && audioService != null)
      {
        // The item shows only when the service holds this list and a track is selected.
        final boolean arePlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
        final int currentTrack = playlist.getCurrentIndex();

        visible = arePlayingThisList && currentTrack != -1;
      }

      gotoCurrentMenuItem.setVisible(visible);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes here are menu groups, as set by requestStoragePermissionThenSet. The pending
   * request is cleared afterwards in every case, including a denial.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode,
                                         final String permissions[], final int[] grantResults)
  {
    switch (requestCode)
    {
    case MENU_GROUP_SET_RINGTONE:
    {
      // If request is cancelled, the result arrays are empty.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        // pendingRequestId still holds the track index saved when the request was made.
        setRingtoneOrSound(RingtoneManager.TYPE_RINGTONE, pendingRequestId);
      }
    }
    break;

    case MENU_GROUP_SET_NOTIFICATION_SOUND:
    {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        setRingtoneOrSound(RingtoneManager.TYPE_NOTIFICATION, pendingRequestId);
      }
    }
    break;

    case MENU_GROUP_SET_ALARM_SOUND:
    {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        setRingtoneOrSound(RingtoneManager.TYPE_ALARM, pendingRequestId);
      }
    }
    break;

    default:
      // Requests with other codes are left to the superclass, and the pending fields are still
      // cleared below.
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    pendingRequestGroup = -1;
    pendingRequestId = -1;
  }

  /**
   * Permission is checked again directly, so the action resumes only if write access is now
   * granted. Otherwise the pending request is discarded.
   */
  @Override
  public void onActivityResult(
      final int requestCode,
      final int resultCode,
      final Intent data)
  {
    if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
    {
      // The settings screen returns no usable result code, so the permission is checked directly
      // instead.
      if (canWriteSettings())
      {
        // Resuming leads to the storage permission step, so both permissions are granted before
        // the ringtone service starts.
        if (pendingRequestGroup != -1 && pendingRequestId != -1)
        {
          requestStoragePermissionThenSet(pendingRequestGroup, pendingRequestId);
        }
      }
      else
      {
        pendingRequestGroup = -1;
        pendingRequestId = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Managed dialogs are created once by onCreateDialog and reused until removeDialog is called.
   * This method refills them every time they are shown.
   */
  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
    case DIALOG_TRACK_INFO:
      // Each section of the track info dialog (title, artist, album, year, stream stats,
      // description) has its heading, rule and text shown only when its value is non-empty, and
      // hidden with GONE otherwise.
      if (showingTrackInfo && trackInfoView != null)
      {
        // The sections below are filled only while showingTrackInfo is set. A dialog prepared
        // after OK or cancel keeps its old contents.
        final TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleView != null)
        {
          // A null or empty title shows the track_has_no_title string instead.
          titleView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
        }

        final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        final TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

        if (infoArtist != null && infoArtist.length() > 0)
        {
          if (artistHeadingView != null)
            artistHeadingView.setVisibility(View.VISIBLE);

          if (artistLineView != null)
            artistLineView.setVisibility(View.VISIBLE);

          if (artistTextView != null)
          {
            artistTextView.setText(infoArtist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeadingView != null)
            artistHeadingView.setVisibility(View.GONE);

          if (artistLineView != null)
            artistLineView.setVisibility(View.GONE);

          if (artistTextView != null)
            artistTextView.setVisibility(View.GONE);
        }

        final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        final View albumLineView = trackInfoView.findViewById(R.id.album_line);
        final TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

        if (infoAlbum != null && infoAlbum.length() > 0)
        {
          if (albumHeadingView != null)
            albumHeadingView.setVisibility(View.VISIBLE);

          if (albumLineView != null)
            albumLineView.setVisibility(View.VISIBLE);

          if (albumTextView != null)
          {
            albumTextView.setText(infoAlbum);
            albumTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeadingView != null)
            albumHeadingView.setVisibility(View.GONE);

          if (albumLineView != null)
            albumLineView.setVisibility(View.GONE);

          if (albumTextView != null)
            albumTextView.setVisibility(View.GONE);
        }

        final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        final View yearLineView = trackInfoView.findViewById(R.id.year_line);
        final TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

        if (infoYear != null && infoYear.length() > 0)
        {
          if (yearHeadingView != null)
            yearHeadingView.setVisibility(View.VISIBLE);

          if (yearLineView != null)
            yearLineView.setVisibility(View.VISIBLE);

          if (yearTextView != null)
          {
            yearTextView.setText(infoYear);
            yearTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeadingView != null)
            yearHeadingView.setVisibility(View.GONE);

          if (yearLineView != null)
            yearLineView.setVisibility(View.GONE);

          if (yearTextView != null)
            yearTextView.setVisibility(View.GONE);
        }

        final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        final TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

        // The stream stats built by showTrackInfo go in this section. For non-stream tracks
        // infoComment is empty and the section is hidden.
        if (infoComment != null && infoComment.length() > 0)
        {
          if (shoutcastHeadingView != null)
            shoutcastHeadingView.setVisibility(View.VISIBLE);

          if (shoutcastLineView != null)
            shoutcastLineView.setVisibility(View.VISIBLE);

          if (shoutcastTextView != null)
          {
            shoutcastTextView.setText(infoComment);
            shoutcastTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeadingView != null)
            shoutcastHeadingView.setVisibility(View.GONE);

          if (shoutcastLineView != null)
            shoutcastLineView.setVisibility(View.GONE);

          if (shoutcastTextView != null)
            shoutcastTextView.setVisibility(View.GONE);
        }

        final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
        final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        final TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

        if (infoDescription != null && infoDescription.length() > 0)
        {
          if (descriptionHeadingView != null)
            descriptionHeadingView.setVisibility(View.VISIBLE);

          if (descriptionLineView != null)
            descriptionLineView.setVisibility(View.VISIBLE);

          if (descriptionTextView != null)
          {
            descriptionTextView.setText(infoDescription);
            descriptionTextView.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // The scroll is posted so that it runs after the newly set description has been laid
              // out. Scrolling earlier would be limited by the old content height.
              scrollView.post(new Runnable()
              {
                @Override
                public void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeadingView != null)
            descriptionHeadingView.setVisibility(View.GONE);

          if (descriptionLineView != null)
            descriptionLineView.setVisibility(View.GONE);

          if (descriptionTextView != null)
            descriptionTextView.setVisibility(View.GONE);
        }
      }
      break;

    case DIALOG_GETTING_TRACK_INFO:
      // Read once into a local, because later steps clear or reassign the field.
      final AudioItem itemToPlay = pendingTrackItem;

      // With no pending item there is nothing to load. The dialog's removal is posted to the
      // handler rather than called from inside prepare.
      if (itemToPlay == null)
      {
        if (handler != null)
        {
          handler.post(new Runnable()
          {
            public void run()
            {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          });
        }
      }
      else if (itemToPlay.type.isLiveStream())
      {
        // A live stream whose path equals lookupErrorMessage skips the remote request and shows
        // empty stats. A null path also goes that way.
        if (isDifferentFromLastBad(itemToPlay.uri))
        {
          pendingTrackItem = itemToPlay;

          final RemoteTrackInfoTask.FetchListener listener = new Podcast11107$15(this, itemToPlay);
          final RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
          // The task is stored before execute, so cancelling the progress dialog can reach it at
          // once.
          trackInfoTask = remoteTrackInfoTask;
          remoteTrackInfoTask.execute(new String[]{itemToPlay.uri});
        }
        else
        {
          // The empty-stats path builds the dialog from the item alone, with no network request.
          showTrackInfo(itemToPlay, ListenerStats.empty());
        }
      }
      else
      {
        pendingTrackItem = itemToPlay;

        final TrackInfoListener listener = new Podcast11107$16(this, itemToPlay);

        // Asset tracks are read from the app's assets, placed under the playlist's folder when one
        // is set.
        if (itemToPlay.isAsset())
        {
          final AssetInfoLoader assetInfoLoader = new AssetInfoLoader(listener);
          trackInfoTask = assetInfoLoader;
          try
          {
            String path = itemToPlay.uri;
            final String folder = playlist != null ? playlist.folder : null;

            // For example, folder "audio" and path "ep1.mp3" open "audio/ep1.mp3". A null or empty
            // folder uses the path as it is.
            if (folder != null && !"".equals(folder))
              path = folder + "/" + path;

            // openFd throws IOException when the asset cannot be opened as a descriptor, which
            // leads to the catch below.
            assetInfoLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
          }
          catch (final IOException e)
          {
            // On failure the details dialog is still shown, built from the item with empty stats
            // and posted to the handler.
            e.printStackTrace();
            trackInfoTask = null;
            pendingTrackItem = null;
            if (handler != null)
            {
              handler.post(new Runnable()
              {
                public void run()
                {
                  showTrackInfo(itemToPlay, ListenerStats.empty());
                }
              });
            }
          }
        }
        else
        {
          // StreamMetadataTask receives the item's URI as its only argument.
          final StreamMetadataTask streamMetadataTask = new StreamMetadataTask(listener);
          trackInfoTask = streamMetadataTask;
          streamMetadataTask.execute(new String[]{itemToPlay.uri});
        }
      }

      break;
    }
  }

  /**
   * Shuffle and repeat items return false when there is no playlist, so the superclass can
   * handle them.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item)
  {
    boolean handled = true;

    Intent intent;
    switch (item.getItemId())
    {
    case R.id.goto_current_track:
      boolean started = false;
      // The go-to-current-track item shows a toast whenever the service is not on this list or no
      // track is selected.
      if (playlist != null && audioService != null)
      {
        final boolean arePlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
        final int selectedTrackIndex = playlist.getCurrentIndex();
        if (arePlayingThisList && selectedTrackIndex != -1)
        {
          // The playlist travels to the detail activity through the manager's static slot, not
          // through the intent.
          intent = new Intent(this, Podcast11107_Episode.class);
          // Return to the main (parent) activity, instead of adding a new copy of this activity instance to the history
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("TRACK_INDEX", selectedTrackIndex);
          Podcast11107_PlaylistManager.setCurrentPlaylist(playlist);
          startActivity(intent);
          started = true;
        }
      }
      if (!started)
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      break;
    case R.id.stop:
      if (audioService != null)
      {
        // Stop goes through the service's own stop action, whichever playlist it is playing.
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      break;
    case R.id.shuffle_mode_on:
    case R.id.shuffle_mode_off:
      if (playlist != null)
        playlist.shuffleMode = item.getItemId() == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
      else
        handled = false;
      break;
    case R.id.repeat_mode_off:
      if (playlist != null)
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      else
        handled = false;
      break;
    case R.id.repeat_mode_single:
      if (playlist != null)
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      else
        handled = false;
      break;
    case R.id.repeat_mode_all:
      if (playlist != null)
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      else
        handled = false;
      break;
    case R.id.refresh:
      // The list position is saved first so that refreshList can restore it after expanding.
      saveListState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      break;
    case R.id.share:
      // Share prefers the player's now-playing text, unless it is the no_track placeholder,
      // followed by the current item's path. If the player is inactive, the selected item's
      // description is used instead. If both are empty, the app name is used.
      String longTitle = "";

      if (audioService != null && audioService.isActive())
      {
        // The service's now-playing text is used unless it equals the no_track placeholder,
        // compared in the current locale.
        final String nowPlayingTitle = audioService.getNowPlayingText();
        if (nowPlayingTitle != null && (nowPlayingTitle.length() > 0) && !nowPlayingTitle.equals(getString(R.string.no_track)))
        {
          longTitle = getString(R.string.listening_to, nowPlayingTitle);
        }

        final AudioItem currentAudioItem = audioService.getCurrentItem();
        if (currentAudioItem != null)
        {
          if (longTitle.length() > 0)
            longTitle += " ";
          longTitle += currentAudioItem.uri;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1)
      {
        // describeItem handles a null current item by giving the listening_to string an empty
        // argument.
        longTitle = describeItem(playlist.getCurrentItem());
      }

      if (longTitle.length() == 0)
        longTitle = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarColor));

      // The share text is never empty at this point, because the app-name fallback fills it.
      intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, longTitle);
      startActivity(intent);
      break;
    case R.id.preferences:
      intent = new Intent(this, PodcastPreferences.class);
      startActivity(intent);
      break;
    default:
      handled = false;
    }

    if (handled)
      return true;

    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu)
  {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);

    // The share item is pinned to the toolbar with its icon, or removed entirely.
    if (shareMenuVisible)
    {
      final MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null)
      {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareMenuItem != null)
        {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);

    // Re-applies a refresh indicator that was requested before the menu existed.
    if (refreshAvailable)
    {
      // The reference is stored so the refresh indicator methods can expand or collapse it later.
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshInProgress)
        startRefreshIndicator();
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // The superclass's three-argument variant finishes the menu.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    // The banner is loaded again into the same content layout used in onCreate.
    AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * If the refresh menu item does not exist yet, the request is only remembered in
   * refreshInProgress, and onCreateOptionsMenu starts the indicator once the menu is built.
   */
  private void startRefreshIndicator()
  {
    if (refreshMenuItem != null)
    {
      // The action view is expanded as the indicator, and the pending request is then cleared.
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

      refreshInProgress = false;
    }
    else
      refreshInProgress = true;
  }

  private void stopRefreshIndicator()
  {
    if (refreshMenuItem != null)
    {
      // Collapses only when the menu exists, but always clears a waiting request, so
      // onCreateOptionsMenu will not replay it.
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    refreshInProgress = false;
  }

  /**
   * The manager reads the playlist from its static slot, so it is set before the service starts.
   */
  private void savePlaylist()
  {
    // The save uses the same file name as loadPlaylist and the play intent's load request.
    final Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast11107.PlaylistManager.action.SAVE", null, this, Podcast11107_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast11107_playlist.json");
    Podcast11107_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  public void onPause()
  {
    super.onPause();

    // The list position is written on every pause, so restoreScrollPosition finds it after
    // recreation or return.
    saveListState();

    retainingInstance = false;
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Set just before the superclass returns its retained object.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onToolbarSwatchReady(final int backgroundColor, final int textColor)
  {
    // -1 means no colour was found, so the previous swatch is kept.
    if (backgroundColor != -1)
    {
      toolbarSwatch = backgroundColor;
    }
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Applies the mode to the service and the playlist, then stores its name under REPEAT_MODE. mode
   * must not be null, since name() is called on it. The toast is reused so rapid presses replace
   * its text rather than queue new toasts.
   */
  private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
  {
    if (audioService != null)
      audioService.setRepeatMode(mode);

    if (playlist != null)
      playlist.repeatMode = mode;

    // Stored in a named preference file under REPEAT_MODE, separate from this activity's own
    // preferences.
    final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev476632.app434497.SoundBoardActivity", MODE_PRIVATE);
    if (prefs != null)
    {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        // mode.name() is written, so the stored value is the enum constant's name.
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Only the three RingtoneManager types are accepted. Any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(final int ringtoneType)
  {
    final int typeString;

    switch (ringtoneType)
    {
    // The three RingtoneManager types map to their display strings. Any other value throws before
    // getString.
    case RingtoneManager.TYPE_RINGTONE:
      typeString = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      typeString = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      typeString = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(typeString);
  }

  /**
   * Always returns "podcast_event".
   */
  private static String getEventName()
  {
    return "Podcast".toLowerCase() + "_event";
  }

  @Override
  public void onClick(final View v)
  {
    if (v != null)
    {
      final int userCommand;

      switch (v.getId())
      {
      // The play button hands the playlist to the service and plays the selected index. Unlike
      // playTrack, it adds no seek position, does not enable the cache and does not bind.
      case R.id.play:
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;

          final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Plays the selected track, or index 0 when there is no playlist.
          intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
        break;
      case R.id.pause:
        if (audioService != null)
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        break;
      case R.id.stop:
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        break;
      // Previous and next go to the service only when it is playing this playlist. Otherwise only
      // the local selection moves and the list is redrawn.
      case R.id.prev:
        // The previous and next actions go to the service only when it plays this playlist.
        // Otherwise the local selection moves and the list is redrawn.
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.previous();
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        break;
      case R.id.next:
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
      else
      {
        if (playlist != null)
        {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      break;
      case R.id.indicator_shuffle:
      {
        // The toast names the new mode. Worked example: a SEQUENTIAL order shows
        // audio_shuffle_is_on and switches the playlist to SHUFFLE.
        final Playlist.ShuffleMode shuffleMode = getPlayOrder();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
        {
          userCommand = R.string.audio_shuffle_is_on;
        }
        else
        {
          userCommand = R.string.audio_shuffle_is_off;
        }
        if (toast == null)
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        toast.setText(getString(userCommand));
        toast.show();
        // With no playlist, the toast still shows but nothing changes.
        if (playlist != null)
          playlist.shuffleMode = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
        break;
      }
      // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast describing the new mode.
      case R.id.indicator_repeat:
        final Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        int userMessage;
        Playlist.RepeatMode playlistRepeatMode;
        switch (repeatMode)
        {
        case OFF:
          // Each case passes its message to setRepeatMode, which also applies the mode to the
          // service and stores it.
          userMessage = R.string.repeating_current_song;
          playlistRepeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(playlistRepeatMode, getString(userMessage));
          break;
        case ONE_TRACK:
          userMessage = R.string.repeating_all_songs;
          playlistRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(playlistRepeatMode, getString(userMessage));
          break;
        case ALL_TRACKS:
          userMessage = R.string.repeat_is_off;
          playlistRepeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(playlistRepeatMode, getString(userMessage));
          break;
        default:
          break;
        }
        break;
      }
    }
  }

  /**
   * Reconciles the cache service's records for every playlist item with the files on disk and with
   * the player. It returns true when any record was changed, so the list is redrawn only when
   * needed. The loop stops early once the task is cancelled.
   */
  final class PlaylistCacheSyncTask extends AsyncTask<Void, Void, Boolean>
  {
    @Override
    protected Boolean doInBackground(final Void... params)
    {
      boolean changed = false;
      // The field is copied into a local once, so an onStop that nulls the field does not change
      // which service this run uses.
      final AudioCacheService audioCacheService = Podcast11107.this.audioCacheService;

      if (playlist != null && audioCacheService != null)
      {
        // Storage and download availability are read once per run and applied to every item.
        final boolean externalStorageAvailable = StorageUtils.isExternalStorageAvailable();
        final boolean usingWifi = StorageUtils.isDownloadAllowed();

        if (audioService != null)
        {
          // Whether the service holds this playlist is decided once, before the loop.
          final boolean choosingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          // When the service is on another playlist, every item is compared against
          // AudioItem.empty(). The result is only used together with choosingPlaylist, which is
          // false in that case.
          final AudioItem choosingItem = choosingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          final int trackCount = playlist.size();

          changed = false;
          for (int i = 0; i < trackCount && !isCancelled(); i++)
          {
            final AudioItem item = playlist.getItem(i);
            if (item == null)
              continue;

            final String itemPath = item.uri;
            // Marks the item the service has loaded. It is only used together with
            // choosingPlaylist.
            final boolean isChoosingItem = item.isSameAs(choosingItem);

            if (audioCacheService.hasCacheItem(itemPath))
            {
              final CacheItem cacheItem = audioCacheService.getCacheItem(itemPath);
              // A keepOnDisk record is dropped when external storage is unavailable or the cached
              // file no longer exists.
              if (cacheItem.keepOnDisk)
              {
                // The keepOnDisk flag is dropped when the file cannot be confirmed, and that
                // counts as a change.
                if (!(externalStorageAvailable && cacheFileExists(audioCacheService, cacheItem.fileName)))
                {
                  audioCacheService.setKeepOnDisk(itemPath, false);
                  changed = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                // Worked example: a DOWNLOADED record whose file exists gains keepOnDisk, while
                // one whose file is gone falls back to NONE. Either way the list is marked for a
                // redraw.
                if (externalStorageAvailable && cacheFileExists(audioCacheService, cacheItem.fileName))
                {
                  audioCacheService.setKeepOnDisk(itemPath, true);
                }
                else
                  audioCacheService.setState(itemPath, CacheItem.CacheState.NONE);
                changed = true;
              }

              // The state captured here was read before the updates above, so a record just reset
              // to NONE still shows its earlier state in the checks below.
              final CacheItem.CacheState cacheState = cacheItem.state;

              // Queued downloads are resumed only while on Wi-Fi, and never for live streams or
              // local items.
              if (usingWifi && cacheState == CacheItem.CacheState.QUEUED)
              {
                if (item.isRemote() && !item.type.isLiveStream())
                  audioCacheService.startDownload(item.uri, false);
              }
              else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
              {
                // Stale PLAYING or STREAMING marks on items the player is not on become STOPPED.
                if (!choosingPlaylist || !isChoosingItem)
                {
                  audioCacheService.setState(itemPath, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
            }

            // The item the service currently has loaded is marked STREAMING, PLAYING or PAUSED to
            // match the player's live state. A stopped player leaves its mark unchanged.
            if (choosingPlaylist && isChoosingItem)
            {
              if (audioService.isPlaying())
              {
                if (audioService.isStreaming())
                  audioCacheService.setState(itemPath, CacheItem.CacheState.STREAMING);
                else
                  audioCacheService.setState(itemPath, CacheItem.CacheState.PLAYING);

                changed = true;
              }
              else if (audioService.isPaused())
              {
                audioCacheService.setState(itemPath, CacheItem.CacheState.PAUSED);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a bound player only the disk checks run, and no play states are changed.
          final int trackCount2 = playlist.size();

          changed = false;
          for (int i = 0; i < trackCount2 && !isCancelled(); i++)
          {
            final AudioItem item = playlist.getItem(i);
            if (item == null)
              continue;
            final String itemPath = item.uri;

            if (audioCacheService.hasCacheItem(itemPath))
            {
              final CacheItem cacheItem = audioCacheService.getCacheItem(itemPath);
              if (cacheItem.keepOnDisk)
              {
                if (!(externalStorageAvailable && cacheFileExists(audioCacheService, cacheItem.fileName)))
                {
                  audioCacheService.setKeepOnDisk(itemPath, false);
                  changed = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                if (externalStorageAvailable && cacheFileExists(audioCacheService, cacheItem.fileName))
                {
                  audioCacheService.setKeepOnDisk(itemPath, true);
                }
                else
                  audioCacheService.setState(itemPath, CacheItem.CacheState.NONE);
                changed = true;
              }
            }
          }
        }
      }

      return changed;
    }

    /**
     * A cancelled task never touches the list. An uncancelled one redraws it only when
     * doInBackground reported a change.
     */
    @Override
    protected void onPostExecute(Boolean anyChanges)
    {
      // A task cancelled by onStop never touches the list, even if its background work has
      // finished.
      if (!isCancelled())
      {
        if (anyChanges && recyclerView != null)
        {
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled()
    {
    }
  }
}
