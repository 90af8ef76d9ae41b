/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome through local broadcasts. Each step records a PlaylistStatus in a volatile field and in
 * shared preferences, so the static status queries work from any context without the service
 * instance. A successful load or expand replaces the static currentPlaylist, which later expand
 * and save requests work on. An expand or save therefore needs a prior load or a
 * setCurrentPlaylist call. A cancel intent is handled in onStartCommand on the main thread, which
 * flags the loader and expander that the worker thread checks.
 */
package com.mivorio.dev476632.app434497;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast16212_PlaylistManager extends IntentService
{
  protected static final String ACTION_BASE = "com.mivorio.dev476632.app434497.Podcast16212.PlaylistManager.";
  protected static final String EXTRA_BASE = "com.mivorio.dev476632.app434497.PlaylistManager.";

  public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
  public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
  public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
  public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
  public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";

  public static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
  public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
  /**
   * The preferences file name is ACTION_BASE without its trailing dot; getStatus reads the STATUS
   * key there and saveStatus writes it.
   */
  public static final String PREF_FILE = ACTION_BASE.substring(0, ACTION_BASE.length() - 1);
  public static final String PREF_STATUS = "STATUS";
  /**
   * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a load intent has no max-age extra.
   */
  public static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
  private LocalBroadcastManager broadcastManager;
  /**
   * Written by the worker thread through setStatus; volatile so that onDestroy on the main thread
   * sees the latest value.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the loader of the running load or save so that onStartCommand and onDestroy, on the main
   * thread, can mark it cancelled.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Set by a cancel intent and checked by the load and expand branches after their work.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Static, so it outlives any one service instance and is shared with callers of
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  public Podcast16212_PlaylistManager()
  {
    super("Podcast16212_PlaylistManager");
  }

  /**
   * Sends a max age of 0, which turns off the staleness check in loadPlaylist, so the file is used
   * however old it is.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    final Intent intent = new Intent(Podcast16212_PlaylistManager.ACTION_LOAD, null, context, Podcast16212_PlaylistManager.class);
    intent.putExtra(Podcast16212_PlaylistManager.EXTRA_FILENAME, filename);
    intent.putExtra(Podcast16212_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns the playlist only when the file loaded, was not cancelled and passed the age check.
   * Otherwise it returns null and leaves the reason in status, which onHandleIntent puts into the
   * not-loaded broadcast. A cancelled load sets no status here, and the caller detects it.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader == null)
    {
      return playlist;
    }

    PlaylistStatus newStatus;
    try
    {
      // The time is taken before loading, so age is measured from when the request started.
      long now = System.currentTimeMillis();

      loader.load(this, filename);

      if (!loader.isCancelled() && !loader.hasFailed())
      {
        long age = now - loader.timestamp;
        // The check is skipped when maxAgeMillis is 0 or less, and a negative age means the saved
        // timestamp lies in the future. Example: a max age of 86,400,000 and a file written 25
        // hours ago give an age of 90,000,000, so the status becomes STALE and null is returned.
        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
        {
          setStatus(PlaylistStatus.STALE);
        }
        else
        {
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);

          AudioService.onPlaylistLoaded(playlist);
        }
      }
      else if (loader.hasFailed())
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
      return playlist;
    }
    catch (FileNotFoundException e)
    {
      // FileNotFoundException is a subclass of IOException, so it has to be caught first for
      // NOT_FOUND to be reported instead of ERROR_LOADING.
      newStatus = PlaylistStatus.NOT_FOUND;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      newStatus = PlaylistStatus.ERROR_LOADING;
    }
    setStatus(newStatus);

    return playlist;
  }

  /**
   * Reads the persisted status, not the field, so it works while the service is not running. It
   * gives UNKNOWN when nothing has been saved, and Enum.valueOf throws if the stored name matches
   * no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILE, 0);
    if (prefs != null && prefs.contains(PREF_STATUS))
    {
      String statusName = prefs.getString(PREF_STATUS, status.name());
      status = PlaylistStatus.valueOf(statusName);
    }
    return status;
  }

  public static String getActionPrefix()
  {
    return ACTION_BASE;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast without
   * writing anything; otherwise a loader wrapping the playlist writes it.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist == null || filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);

    // Kept in the shared field; onDestroy leaves it alone while status is SAVING, so a save is not
    // interrupted.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null)
    {
      return;
    }

    PlaylistStatus newStatus;
    try
    {
      loader.save(this, filename);
      newStatus = PlaylistStatus.SAVED;
      setStatus(newStatus);
      sendSavedBroadcast(filename);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      newStatus = PlaylistStatus.ERROR_SAVING;
      setStatus(newStatus);
      sendErrorBroadcast(filename, null);
    }
  }

  /**
   * Keeps the field and the preferences in step; every status change in this class goes through
   * here.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    saveStatus(PREF_STATUS, newStatus);
  }

  private void sendSavedBroadcast(String filename)
  {
    Intent intentBroadcast = new Intent();
    intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
    intentBroadcast.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intentBroadcast);
  }

  private void saveStatus(String keyName, PlaylistStatus newStatus)
  {
    SharedPreferences prefs = getSharedPreferences(PREF_FILE, 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(keyName, newStatus.name());
        // commit writes synchronously, so a status query made right after this already sees the
        // new value.
        editor.commit();
      }
    }
  }

  /**
   * Carries the current status name, so receivers learn which step failed, for example
   * ERROR_SAVING or CANCELLED_LOADING.
   */
  private void sendErrorBroadcast(String filename, String playlistId)
  {
    final Intent intentBroadcast = new Intent();
    intentBroadcast.setAction(BROADCAST_ERROR);
    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
    intentBroadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) intentBroadcast.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intentBroadcast);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Like the other two queries, this reads shared preferences, so it reflects the last status that
   * any instance of the service recorded.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save is left to finish; only a pending or running load is marked cancelled.
    if (status != PlaylistStatus.SAVING)
    {
      if (loader != null && (loader.isPending() || loader.isRunning()))
      {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isPending() || expander.isRunning()))
    {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) return;

    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action))
    {
      // Recorded before any work, so isLoadingOrExpanding reports true while the file is being
      // read.
      setStatus(PlaylistStatus.LOADING);

      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A missing extra falls back to one day; createLoadIntent always sends 0.
      final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

      if (filename == null || "".equals(filename))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendErrorBroadcast(filename, null);
        return;
      }

      Playlist playlist = loadPlaylist(filename, maxAgeMillis);

      // Checked after loading because onStartCommand can flag a cancel at any moment on the main
      // thread; a cancelled request is reported as an error even if a playlist came back.
      if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        sendErrorBroadcast(filename, null);
        return;
      }

      if (playlist != null)
      {
        if (playlist != null)
        {
          Intent intentBroadcast = new Intent();
          intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
          intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // Stored before the broadcast so that a receiver calling getCurrentPlaylist gets the new
          // playlist.
          currentPlaylist = playlist;
          intentBroadcast.putExtra(EXTRA_FILENAME, filename);
          intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(intentBroadcast);
        }
      }
      else
      {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Here status is whatever loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
        intentBroadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intentBroadcast);
      }
    }
    else if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);

      // Read once into a local so that every later step of this request works on the same
      // playlist.
      final Playlist current = currentPlaylist;
      if (current == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendErrorBroadcast(null, null);
        return;
      }

      final String playlistId = current.id;
      // Each id defaults to 0 when absent, and Resources.getStringArray throws NotFoundException
      // for an id with no resource, so callers must send all four.
      final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A null filename passes this test, so with the flag set savePlaylist then reports
      // ERROR_SAVING; an empty filename turns saving off.
      final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

      Playlist playlist = null;
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendErrorBroadcast(null, current.id);
        return;
      }
      else
      {
        Resources resources = getResources();

        if (resources != null)
        {
          // Kept in the field so that onStartCommand and onDestroy can cancel the build while it
          // runs.
          expander = new Playlist.PlaylistBuilder(current.id, current.name);
          if (expander != null)
          {
            String[] mediaFiles = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            // Copies name, author, link and source from the current playlist onto the expanded one.
            expander.name = current.name;
            expander.author = current.author;
            expander.link = current.link;
            expander.source = current.source;
            playlist = expander.addTracks(mediaFiles, titles, descriptions, trackTypes).build();
          }
        }
      }

      // A cancel that arrives during the build discards the result instead of publishing it.
      if (expander != null && expander.isCancelled())
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendErrorBroadcast(null, playlistId);
        return;
      }

      if (playlist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(current);

        if (playlist != null)
        {
          Intent intentBroadcast = new Intent();
          intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
          intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // The expanded playlist replaces the current one before the broadcast, and it is what
          // the optional save then writes.
          currentPlaylist = playlist;
          intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(intentBroadcast);
        }

        if (saveAfterExpand) savePlaylist(playlist, filename);
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendErrorBroadcast(null, playlistId);
      }
    }
    else if (ACTION_SAVE.equals(action))
    {
      setStatus(PlaylistStatus.SAVING);

      // Saves whatever currentPlaylist holds at this moment; if it is null, the result is
      // ERROR_SAVING.
      final Playlist playlist = currentPlaylist;
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(playlist, filename);
    }
    else if (ACTION_CANCEL.equals(action))
    {
      // cancelling is handled in onStartCommand
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
   * expander while the worker thread is still busy with an earlier request. The cancel intent is
   * still queued afterwards, but onHandleIntent does nothing with it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (Podcast16212_PlaylistManager.ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        if (loader != null)
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null)
        {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
