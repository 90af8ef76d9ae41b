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
  private static final String PREFS_NAME = "com.mivorio.dev476632.app434497.Podcast10700.PlaylistManager";
  private static final String STATUS_PREF = "STATUS";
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
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  public Podcast10700_PlaylistManager()
  {
    super("Podcast10700_PlaylistManager");
  }

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  /**
   * A max age of 0 loads the saved file whatever its age.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent(ACTION_LOAD, null, paramContext, Podcast10700_PlaylistManager.class);
    localIntent.putExtra(EXTRA_FILENAME, paramString);
    localIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return localIntent;
  }

  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences(PREFS_NAME, 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains(STATUS_PREF))) {
      return PlaylistStatus.valueOf(localSharedPreferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
    }
    return PlaylistStatus.UNKNOWN;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localStatus = getStatus(paramContextWrapper);
    return (localStatus == PlaylistStatus.LOADING) || (localStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localStatus = getStatus(paramContextWrapper);
    return (localStatus == PlaylistStatus.SAVING) || (localStatus == PlaylistStatus.EXPANDING);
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
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && (ACTION_CANCEL.equals(paramIntent.getAction())))
    {
      cancelled = true;
      if (playlistFile != null) {
        playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }

  /**
   * A save in progress is left to finish; a load or expansion is cancelled.
   */
  @Override
  public void onDestroy()
  {
    if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && ((playlistFile.isPending()) || (playlistFile.isRunning()))) {
      playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning()))) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null) {
      return;
    }
    String str = paramIntent.getAction();
    if (ACTION_LOAD.equals(str))
    {
      setStatus(PlaylistStatus.LOADING);
      String localFilename = paramIntent.getStringExtra(EXTRA_FILENAME);
      long l = paramIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_MILLISECS_FOR_ONLINE_LIST);
      if ((localFilename == null) || ("".equals(localFilename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(localFilename, null);
        return;
      }
      Playlist localPlaylist = loadPlaylist(localFilename, l);
      if ((cancelled) || ((playlistFile != null) && (playlistFile.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(localFilename, null);
      }
      else if (localPlaylist != null)
      {
        currentPlaylist = localPlaylist;
        Intent localIntent = new Intent(BROADCAST_PLAYLIST_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, localFilename);
        localIntent.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
        broadcastManager.sendBroadcast(localIntent);
      }
      else
      {
        // Missing, stale or unreadable: the status tells which.
        Intent localIntent = new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        localIntent.putExtra(EXTRA_FILENAME, localFilename);
        broadcastManager.sendBroadcast(localIntent);
      }
    }
    else if (ACTION_EXPAND.equals(str))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist localSource = currentPlaylist;
      if (localSource == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, localSource.id);
        return;
      }
      String localFilename = paramIntent.getStringExtra(EXTRA_FILENAME);
      boolean bool = (!"".equals(localFilename)) && (paramIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
      Resources localResources = getResources();
      playlistExpander = new Playlist.PlaylistBuilder(localSource.id, localSource.name);
      playlistExpander.author = localSource.author;
      playlistExpander.link = localSource.link;
      playlistExpander.category = localSource.category;
      playlistExpander.imageUrl = localSource.imageUrl;
      playlistExpander.activityClassName = localSource.activityClassName;
      String[] localFiles = localResources.getStringArray(paramIntent.getIntExtra(EXTRA_FILES_RES_ID, 0));
      String[] localTitles = localResources.getStringArray(paramIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0));
      String[] localDescriptions = localResources.getStringArray(paramIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0));
      String[] localTypes = localResources.getStringArray(paramIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));
      Playlist localExpanded = playlistExpander.addTracks(localFiles, localTitles, localDescriptions, localTypes).build();
      if (playlistExpander.isCancelled())
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, localSource.id);
      }
      else if (localExpanded != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(localSource);
        // The expanded playlist becomes current, so a later SAVE writes it.
        currentPlaylist = localExpanded;
        Intent localIntent = new Intent(BROADCAST_PLAYLIST_EXPANDED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_PLAYLIST_ID, localExpanded.id);
        broadcastManager.sendBroadcast(localIntent);
        if (bool) {
          savePlaylist(localExpanded, localFilename);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, localSource.id);
      }
    }
    else if (ACTION_SAVE.equals(str))
    {
      savePlaylist(currentPlaylist, paramIntent.getStringExtra(EXTRA_FILENAME));
    }
  }

  /**
   * Null when the file is missing (NOT_FOUND), older than the max age or stamped in the future
   * (STALE), or unreadable (ERROR_LOADING). A max age of 0 or less skips the age check.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    playlistFile = new Playlist.PlaylistLoader();
    try
    {
      long l = System.currentTimeMillis();
      playlistFile.load(this, paramString);
      if ((playlistFile.isCancelled()) || (playlistFile.hasFailed())) {
        if (playlistFile.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
      }
      long localAge = l - playlistFile.timestamp;
      if ((paramLong > 0L) && ((localAge < 0L) || (localAge > paramLong)))
      {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      Playlist localPlaylist = playlistFile.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(localPlaylist);
      return localPlaylist;
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return null;
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    playlistFile = new Playlist.PlaylistLoader(paramPlaylist);
    try
    {
      playlistFile.save(this, paramString);
      setStatus(PlaylistStatus.SAVED);
      Intent localIntent = new Intent(BROADCAST_PLAYLIST_SAVED);
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      localIntent.putExtra(EXTRA_FILENAME, paramString);
      broadcastManager.sendBroadcast(localIntent);
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
    }
  }

  /**
   * The field is read by the broadcasts, the preferences by the static helpers. commit() writes
   * before the broadcast that follows.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences(PREFS_NAME, 0);
    if (localSharedPreferences != null) {
      localSharedPreferences.edit().putString(STATUS_PREF, paramPlaylistStatus.name()).commit();
    }
  }

  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent(BROADCAST_ERROR);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra(EXTRA_STATUS, status.name());
    if (paramString1 != null) {
      localIntent.putExtra(EXTRA_FILENAME, paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra(EXTRA_PLAYLIST_ID, paramString2);
    }
    broadcastManager.sendBroadcast(localIntent);
  }
}
