/*
 * Runs load, expand and save requests for one playlist on the IntentService worker thread, one
 * intent at a time, and reports each outcome as a local broadcast. LOAD reads a saved file and
 * rejects it when missing, unreadable or older than the max age. EXPAND copies the metadata of the
 * static current playlist, adds tracks from four resource arrays and can chain a save. SAVE writes
 * whatever playlist is current. Every step records a PlaylistStatus both in a volatile field and
 * in a private preferences file, so the static helpers can query progress without a service
 * instance. CANCEL is caught in onStartCommand on the main thread and flags the loader or builder
 * the worker is using.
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

/**
 * Loads, expands and saves the playlist of Podcast10700 on a worker thread. Results go out as
 * local broadcasts; the status is also kept in shared preferences for the static helpers.
 */
public class Podcast10700_PlaylistManager
  extends IntentService
{
  /**
   * One private preferences file holds only the STATUS entry, which setStatus writes and getStatus
   * reads.
   */
  private static final String PREFS_NAME = "com.mivorio.dev476632.app434497.Podcast10700.PlaylistManager";
  private static final String STATUS_PREF = "STATUS";
  /**
   * Actions and broadcasts share this prefix, and getActionPrefix exposes it so receivers can
   * build matching filters.
   */
  private static final String ACTION_PREFIX = "com.mivorio.dev476632.app434497.Podcast10700.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  /**
   * Unlike the actions, the extra keys carry no Podcast10700 segment. The activity in this
   * document puts its extras under these same key strings.
   */
  private static final String EXTRA_FILENAME = "com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev476632.app434497.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS";
  // One day; a LOAD without a max age uses it.
  static final long DEFAULT_MAX_MILLISECS_FOR_ONLINE_LIST = 86400000L;
  // The playlist that EXPAND and SAVE act on; it outlives the service instance.
  private static Playlist currentPlaylist;
  /**
   * These fields are written on the worker thread and read on the main thread by onStartCommand
   * and onDestroy, which is why they are volatile. A new service instance starts with cancelled
   * false.
   */
  private volatile boolean cancelled;
  /**
   * Holds the loader of the latest load or save. Each call replaces it, so a cancel reaches the
   * operation now in flight.
   */
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * Read by broadcastError and the NOT_LOADED broadcast, so it must be set before either one is
   * sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set in onCreate, which runs before any intent reaches onHandleIntent.
   */
  private LocalBroadcastManager broadcastManager;

  public Podcast10700_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super("Podcast10700_PlaylistManager");
  }

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  /**
   * A max age of 0 loads the saved file whatever its age.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Podcast10700_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  static PlaylistStatus getStatus(ContextWrapper context)
  {
    // Without a STATUS entry the result is UNKNOWN. A stored string that is not a constant name
    // makes valueOf throw IllegalArgumentException.
    SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains(STATUS_PREF))) {
      return PlaylistStatus.valueOf(preferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
    }
    return PlaylistStatus.UNKNOWN;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    // Seeds the playlist that a later EXPAND copies metadata from and that a later SAVE writes.
    currentPlaylist = playlist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus currentStatus = getStatus(context);
    // Reads the preferences, not the field, so it reports the last status written by any instance.
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus currentStatus = getStatus(context);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * CANCEL is handled here, before the queued work, so it stops a running load or expansion.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      // The worker reads this flag after loadPlaylist returns and before an expansion starts.
      cancelled = true;
      if (playlistFile != null) {
        playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      // The CANCEL intent still goes to super.onStartCommand and is queued, but onHandleIntent has
      // no branch for it, so it does nothing there.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * A save in progress is left to finish; a load or expansion is cancelled.
   */
  @Override
  public void onDestroy()
  {
    // Checks pending or running first, so a finished loader is never marked cancelled.
    if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && ((playlistFile.isPending()) || (playlistFile.isRunning()))) {
      playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning()))) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // IntentService can pass null here, for example after the system restarts the service.
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra(EXTRA_FILENAME);
      // Without the extra the default of one day applies. createLoadIntent always sends 0, which
      // turns the age check off.
      long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_MILLISECS_FOR_ONLINE_LIST);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAge);
      // Either the flag or the loader's own state counts as a cancel. This covers a cancel that
      // arrives before the loader exists as well as one that arrives during the read.
      if ((cancelled) || ((playlistFile != null) && (playlistFile.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
      }
      else if (playlist != null)
      {
        // On success the status stays FRESH, as loadPlaylist set it. The playlist id travels in
        // the broadcast so receivers can tell which list arrived.
        currentPlaylist = playlist;
        Intent broadcast = new Intent(BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
      }
      else
      {
        // Missing, stale or unreadable: the status tells which.
        Intent broadcast = new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
      }
    }
    else if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // The static field is copied to a local once, so a concurrent setCurrentPlaylist cannot swap
      // the source halfway through.
      Playlist source = currentPlaylist;
      if (source == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, source.id);
        return;
      }
      String fileName = intent.getStringExtra(EXTRA_FILENAME);
      // A null file name passes the empty check. With SAVE_AFTER_EXPANDING true it then reaches
      // savePlaylist, which rejects it with ERROR_SAVING. An empty name turns the save off.
      boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
      Resources resources = getResources();
      // The builder is published before any work starts, so a CANCEL arriving during addTracks or
      // build can call cancel on it.
      playlistExpander = new Playlist.PlaylistBuilder(source.id, source.name);
      playlistExpander.author = source.author;
      playlistExpander.link = source.link;
      playlistExpander.category = source.category;
      playlistExpander.imageUrl = source.imageUrl;
      playlistExpander.activityClassName = source.activityClassName;
      // All four resource id extras are required. A missing one falls back to 0, and
      // getStringArray throws Resources.NotFoundException for it.
      String[] files = resources.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0));
      String[] titles = resources.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0));
      String[] descriptions = resources.getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0));
      String[] types = resources.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));
      Playlist expanded = playlistExpander.addTracks(files, titles, descriptions, types).build();
      if (playlistExpander.isCancelled())
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, source.id);
      }
      else if (expanded != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService is given the source playlist from before expansion, not the expanded
        // result.
        AudioService.onPlaylistExpanded(source);
        // The expanded playlist becomes current, so a later SAVE writes it.
        currentPlaylist = expanded;
        Intent broadcast = new Intent(BROADCAST_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
        broadcastManager.sendBroadcast(broadcast);
        // The save runs after the EXPANDED broadcast, so the status then moves through SAVING to
        // SAVED or ERROR_SAVING.
        if (saveAfterExpanding) {
          savePlaylist(expanded, fileName);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, source.id);
      }
    }
    else if (ACTION_SAVE.equals(action))
    {
      // Writes whichever playlist is current at this point, which may have been set by
      // setCurrentPlaylist from outside.
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    }
  }

  /**
   * Null when the file is missing (NOT_FOUND), older than the max age or stamped in the future
   * (STALE), or unreadable (ERROR_LOADING). A max age of 0 or less skips the age check.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    // A fresh loader per call keeps the cancelled state of an earlier load from carrying over.
    playlistFile = new Playlist.PlaylistLoader();
    try
    {
      // The time is taken before reading, so a slow read does not push the age past the limit.
      long now = System.currentTimeMillis();
      playlistFile.load(this, fileName);
      // A cancelled load returns null and leaves the status at LOADING. onHandleIntent then sets
      // CANCELLED_LOADING.
      if ((playlistFile.isCancelled()) || (playlistFile.hasFailed())) {
        if (playlistFile.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
      }
      // Example: with maxAge 86400000 and a file stamped 90000000 ms ago, the age exceeds the
      // limit and the result is STALE. A stamp 1000 ms in the future gives age -1000 and is also
      // STALE.
      long age = now - playlistFile.timestamp;
      if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
      {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      Playlist playlist = playlistFile.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(playlist);
      return playlist;
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return null;
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    // Invalid input skips SAVING and goes straight to ERROR_SAVING, and the error broadcast
    // carries the file name only when it is non-null.
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // The loader is built around the playlist to be written and is stored in the shared field,
    // where onDestroy skips cancelling it while the status is SAVING.
    playlistFile = new Playlist.PlaylistLoader(playlist);
    try
    {
      playlistFile.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      Intent broadcast = new Intent(BROADCAST_PLAYLIST_SAVED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_FILENAME, fileName);
      broadcastManager.sendBroadcast(broadcast);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  /**
   * The field is read by the broadcasts, the preferences by the static helpers. commit() writes
   * before the broadcast that follows.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    // The field is updated first, so a broadcast sent on this thread right after the call sees the
    // new value.
    status = newStatus;
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      preferences.edit().putString(STATUS_PREF, newStatus.name()).commit();
    }
  }

  private void broadcastError(String fileName, String playlistId)
  {
    // The status extra is always present. The file name and playlist id are added only when
    // non-null, so receivers must treat both as optional.
    Intent broadcast = new Intent(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      broadcast.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }
}
