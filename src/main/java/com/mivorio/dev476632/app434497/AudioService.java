/*
 * Plays one Playlist on a MediaPlayer. Start commands go to handlePlay, pause, stop or skip; play
 * builds a fresh player for the chosen item and prepares it asynchronously, and onPrepared starts
 * it. setState is the one place where the state changes: it copies the state into the playlist and
 * the active cache map, broadcasts STATE_CHANGED, and moves the service into or out of the
 * foreground. The static instance lets playlist managers reach the running service, and their
 * hooks post to the main-looper handler.
 */
package com.mivorio.dev476632.app434497;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the episodes of a Playlist with a MediaPlayer. Screens bind to it to read its state and
 * start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it reports back with local
 * broadcasts (STATE_CHANGED, TRACK_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, ERROR).
 * While a track plays it runs in the foreground with a notification showing the title.
 */
public class AudioService
  extends Service
  implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
  public enum PlaybackState
  {
    Stopped,
    Preparing,
    Playing,
    Paused;
  }

  static final String ACTION_PLAY = "com.mivorio.dev476632.app434497.audio.action.PLAY";
  static final String ACTION_PAUSE = "com.mivorio.dev476632.app434497.audio.action.PAUSE";
  static final String ACTION_STOP = "com.mivorio.dev476632.app434497.audio.action.STOP";
  static final String ACTION_NEXT = "com.mivorio.dev476632.app434497.audio.action.NEXT";
  static final String ACTION_PREVIOUS = "com.mivorio.dev476632.app434497.audio.action.PREVIOUS";
  static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED";
  static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED";
  static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED";
  static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED";
  static final String BROADCAST_ERROR = "com.mivorio.dev476632.app434497.broadcast.ERROR";
  static final String EXTRA_TRACK_INDEX = "com.mivorio.dev476632.app434497.extra.TRACK_INDEX";
  static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev476632.app434497.extra.PLAYER_TYPE";
  static final String EXTRA_SEEK_TO = "com.mivorio.dev476632.app434497.extra.SEEK_TO";
  static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev476632.app434497.extra.PLAYLIST_ID";
  static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT";
  static final String EXTRA_TITLE = "com.mivorio.dev476632.app434497.extra.TITLE";
  static final String EXTRA_STATE = "com.mivorio.dev476632.app434497.extra.STATE";
  static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev476632.app434497.extra.CURRENT_ITEM";
  static final String EXTRA_FILE = "com.mivorio.dev476632.app434497.extra.FILE";
  static final String EXTRA_SEEK_POSITION = "com.mivorio.dev476632.app434497.extra.SEEK_POSITION";
  static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE";
  private static final int NOTIFICATION_ID = 4;
  /**
   * Set in onCreate and cleared in onDestroy only if it still refers to this service; while it is
   * null, the static hooks do nothing.
   */
  private static AudioService instance;
  public int playerType;
  /**
   * -1 until a track was chosen.
   */
  public int trackIndex = -1;
  public PlaybackState state = PlaybackState.Stopped;
  private Playlist playlist;
  private MediaPlayer player;
  private AudioItem currentItem;
  private String title;
  /**
   * True only between onPrepared and releasePlayer; resume, seekTo, getPosition and getDuration
   * depend on it.
   */
  private boolean prepared;
  private boolean streaming;
  private boolean fromCache;
  private boolean useCache = true;
  /**
   * Milliseconds to seek to once prepared; 0 or less starts from the beginning.
   */
  private int seekOnPrepared;
  /**
   * A PLAY waiting for its playlist: its id, index (-1 for the playlist's current one) and seek.
   * While the id is set, the service does not stop itself.
   */
  private String pendingPlaylistId;
  private int pendingIndex = -1;
  private int pendingSeek;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Sends the position every second while a track plays.
   */
  private final Runnable positionUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      // The updater stops rescheduling itself as soon as the state is not Playing; setState and
      // releasePlayer also remove it.
      if (state == PlaybackState.Playing)
      {
        broadcastPosition();
        handler.postDelayed(this, 1000L);
      }
    }
  };

  /**
   * Called by the playlist managers when a playlist was loaded from its file. A play command that
   * waits for this playlist starts now; a stopped service holding an older copy takes the new one.
   */
  public static void onPlaylistLoaded(final Playlist loaded)
  {
    // Read once into a local, so the posted task works on this service even if instance changes
    // later.
    final AudioService service = instance;
    if ((service == null) || (loaded == null)) {
      return;
    }
    service.handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        // Example: a PLAY for playlist "a" with index -1 waits; when "a" loads with current index
        // 3, play(3, pendingSeek) runs, and with current index -1, Math.max gives 0.
        if ((service.pendingPlaylistId != null) && (service.pendingPlaylistId.equals(loaded.id)))
        {
          service.pendingPlaylistId = null;
          service.setPlaylist(loaded);
          service.play(service.pendingIndex < 0 ? Math.max(loaded.getCurrentIndex(), 0) : service.pendingIndex, service.pendingSeek);
        }
        else if ((service.state == PlaybackState.Stopped) && (loaded.isSamePlaylist(service.playlist)))
        {
          service.setPlaylist(loaded);
        }
      }
    });
  }

  /**
   * Called by the playlist managers with the playlist as it was before its feeds were expanded.
   * A stopped service lets go of that copy, so the screens hand it the expanded one.
   */
  public static void onPlaylistExpanded(final Playlist unexpanded)
  {
    final AudioService service = instance;
    if ((service == null) || (unexpanded == null)) {
      return;
    }
    service.handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        // With playlist null, the next PLAY with an id asks for a load again instead of using the
        // unexpanded list.
        if ((service.state == PlaybackState.Stopped) && (unexpanded.isSamePlaylist(service.playlist))) {
          service.playlist = null;
        }
      }
    });
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    instance = this;
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // Bound screens get this object through ServiceBinder and call its public methods directly.
    return new ServiceBinder<AudioService>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent == null) {
      return START_NOT_STICKY;
    }
    if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
      // The player type is kept across commands unless a command carries a new one.
      playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
    }
    String action = intent.getAction();
    if (ACTION_PLAY.equals(action)) {
      handlePlay(intent);
    } else if (ACTION_PAUSE.equals(action)) {
      pause();
    } else if (ACTION_STOP.equals(action)) {
      stop();
    } else if (ACTION_NEXT.equals(action)) {
      skip(true);
    } else if (ACTION_PREVIOUS.equals(action)) {
      skip(false);
    }
    // Any command that leaves the service stopped ends its started part, unless a playlist load is
    // pending.
    if (state == PlaybackState.Stopped) {
      stopSelfWhenUnbound();
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy()
  {
    releasePlayer();
    handler.removeCallbacksAndMessages(null);
    // A newer instance that was created before this one was destroyed is not cleared.
    if (instance == this) {
      instance = null;
    }
    super.onDestroy();
  }

  /**
   * PLAY with the playlist id of a playlist the service does not hold asks for that playlist to be
   * loaded (PLAYLIST_LOAD_INTENT) and plays once onPlaylistLoaded delivers it. Playing the paused
   * track again resumes it.
   */
  private void handlePlay(Intent intent)
  {
    int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
    int seek = intent.getIntExtra(EXTRA_SEEK_TO, 0);
    title = intent.getStringExtra(EXTRA_TITLE);
    String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
    // A load is asked for only when the command names a playlist other than the one held and
    // carries a load intent. Without a load intent, the held playlist, if any, is played even
    // under another id.
    if ((id != null) && ((playlist == null) || (!id.equals(playlist.id))))
    {
      PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
      if (loadIntent != null)
      {
        pendingPlaylistId = id;
        pendingIndex = index;
        pendingSeek = seek;
        try
        {
          // The method returns here; playback starts from onPlaylistLoaded.
          loadIntent.send();
        }
        catch (PendingIntent.CanceledException e)
        {
          // A canceled load intent clears the wait, so the service can stop again.
          pendingPlaylistId = null;
          broadcastError(getString(R.string.error_no_playlist));
        }
        return;
      }
    }
    if (playlist == null)
    {
      broadcastError(getString(R.string.error_no_playlist));
      return;
    }
    // -1 (no index extra) means the playlist's current index, or 0 when it has none.
    if (index < 0) {
      index = Math.max(playlist.getCurrentIndex(), 0);
    }
    // Resuming needs both the same index and the same uri, so a changed playlist restarts the
    // track instead; the seek extra is not used on resume.
    if ((state == PlaybackState.Paused) && (index == trackIndex) && (AudioItem.areSame(playlist.getItem(index), currentItem)))
    {
      resume();
      return;
    }
    play(index, seek);
  }

  /**
   * Starts the item at the index from the position in milliseconds. Assets are read from the
   * playlist's folder, local files from their path; remote files play from the cache when
   * setUseCache is on and the file is downloaded, else they are streamed.
   */
  void play(int index, int positionMs)
  {
    // Only one player exists at a time; callbacks from any other player object are ignored by the
    // == player checks.
    releasePlayer();
    if ((playlist == null) || (!playlist.isValidIndex(index)))
    {
      setState(PlaybackState.Stopped);
      return;
    }
    playlist.setCurrentIndex(index);
    trackIndex = index;
    // The track that was loaded is marked STOPPED in the cache before currentItem moves to the new
    // item.
    if (state != PlaybackState.Stopped) {
      markCacheState(PlaybackState.Stopped);
    }
    currentItem = playlist.getItem(index);
    streaming = false;
    fromCache = false;
    // Kept until onPrepared; a seekTo before then overwrites it.
    seekOnPrepared = positionMs;
    broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, trackIndex));
    broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try
    {
      String uri = currentItem.uri;
      if (currentItem.isAsset())
      {
        // openFd throws for assets stored compressed; the descriptor's offset and length pick the
        // file inside the APK.
        AssetFileDescriptor descriptor = getAssets().openFd(currentItem.getAssetPath(playlist.folder));
        try
        {
          player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        }
        finally
        {
          // The descriptor can be closed as soon as setDataSource returns.
          descriptor.close();
        }
      }
      else if (currentItem.isLocalFile())
      {
        player.setDataSource(currentItem.getLocalPath());
      }
      else
      {
        // Remote items are streamed when no cached file exists or the cache is off. streaming and
        // fromCache are opposite here and both false for assets and local files.
        String path = useCache ? getCachedFile(uri) : null;
        fromCache = path != null;
        streaming = !fromCache;
        player.setDataSource(fromCache ? path : uri);
      }
      // Preparing is announced first; prepareAsync returns at once and reports through onPrepared
      // or onError.
      setState(PlaybackState.Preparing);
      player.prepareAsync();
    }
    catch (IOException | RuntimeException e)
    {
      // RuntimeException also covers the IllegalStateException and IllegalArgumentException that
      // setDataSource can throw.
      fail(getString(R.string.could_not_open_track));
    }
  }

  private void resume()
  {
    // Only a prepared player is started; otherwise nothing changes.
    if ((player != null) && (prepared))
    {
      player.start();
      setState(PlaybackState.Playing);
    }
  }

  private void pause()
  {
    if ((player != null) && (state == PlaybackState.Playing))
    {
      player.pause();
      setState(PlaybackState.Paused);
      // The position is sent once here, because the updater stops when the state leaves Playing.
      broadcastPosition();
    }
  }

  private void stop()
  {
    // The last position is sent before the player is released, because getPosition gives -1
    // afterwards.
    if (state != PlaybackState.Stopped) {
      broadcastPosition();
    }
    releasePlayer();
    setState(PlaybackState.Stopped);
  }

  /**
   * NEXT and PREVIOUS move through the playlist by its own order rules (shuffle, repeat); at an end
   * without repeat nothing changes. A loaded track is followed by the new one playing; a stopped
   * service only moves.
   */
  private void skip(boolean forward)
  {
    // next and previous move the playlist's current index themselves and return false when there
    // is nowhere to go.
    if ((playlist == null) || (!(forward ? playlist.next(Playlist.AdvanceReason.MANUAL) : playlist.previous()))) {
      return;
    }
    int index = playlist.getCurrentIndex();
    if (state != PlaybackState.Stopped)
    {
      play(index, 0);
      return;
    }
    // Only TRACK_CHANGED is sent: no STATE_CHANGED, and the cache state of either item is not
    // touched.
    trackIndex = index;
    currentItem = playlist.getItem(index);
    broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, trackIndex));
  }

  @Override
  public void onPrepared(MediaPlayer mediaPlayer)
  {
    // Callbacks from a player that has since been replaced are ignored.
    if (mediaPlayer != player) {
      return;
    }
    prepared = true;
    // The seek comes before start, so playback begins at that position.
    if (seekOnPrepared > 0) {
      player.seekTo(seekOnPrepared);
    }
    player.start();
    setState(PlaybackState.Playing);
  }

  /**
   * At the end of a track the playlist chooses what follows (repeat and shuffle); when it has
   * nothing more to play the service stops.
   */
  @Override
  public void onCompletion(MediaPlayer mediaPlayer)
  {
    if ((mediaPlayer != player) || (playlist == null)) {
      return;
    }
    broadcastPosition();
    // COMPLETED is passed, unlike MANUAL in skip, so the playlist can tell an automatic advance
    // from a user's.
    if (playlist.next(Playlist.AdvanceReason.COMPLETED))
    {
      play(playlist.getCurrentIndex(), 0);
      return;
    }
    stop();
  }

  @Override
  public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
  {
    if (mediaPlayer == player) {
      // The message carries the error code what and the uri; extra is not used.
      fail(getString(R.string.error_streaming_test_uri, Integer.valueOf(what), currentItem.uri));
    }
    // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
    // afterwards.
    return true;
  }

  private void fail(String message)
  {
    releasePlayer();
    setState(PlaybackState.Stopped);
    broadcastError(message);
  }

  private void releasePlayer()
  {
    // The updater is cancelled first, so it cannot read a released player.
    handler.removeCallbacks(positionUpdater);
    if (player != null)
    {
      player.release();
      player = null;
    }
    // prepared is reset even without a player, so getPosition gives -1 and getDuration gives 0.
    prepared = false;
  }

  /**
   * The path of the downloaded copy of a remote file, or null when it is not in the cache.
   */
  private String getCachedFile(String uri)
  {
    // "audio_cache.dat" is the cache file every screen makes active in AudioCacheService.
    AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
    if ((cacheMap == null) || (!cacheMap.isCacheAvailable(uri))) {
      return null;
    }
    String path = cacheMap.getFilePath(uri);
    // The file must still exist on disk; an entry whose file was removed is streamed.
    return new File(path).exists() ? path : null;
  }

  private void setState(PlaybackState newState)
  {
    state = newState;
    if (playlist != null) {
      playlist.state = newState;
    }
    markCacheState(newState);
    Intent intent = new Intent(BROADCAST_STATE_CHANGED);
    intent.putExtra(EXTRA_STATE, newState.name());
    intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
    // Before the first play currentItem is null, and receivers get null for this extra.
    intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
    broadcast(intent);
    if (newState == PlaybackState.Playing)
    {
      // startForeground runs on every switch to Playing, which also refreshes the notification
      // title for a new track.
      startForeground(NOTIFICATION_ID, buildNotification());
      // Removing before posting keeps a single updater chain running.
      handler.removeCallbacks(positionUpdater);
      handler.post(positionUpdater);
    }
    else if (newState == PlaybackState.Stopped)
    {
      // true also removes the notification.
      stopForeground(true);
      stopSelfWhenUnbound();
    }
  }

  /**
   * Writes the play state of the current item into the active cache map, where the screens' status
   * line and rows read it. Preparing leaves the entry as it is.
   */
  private void markCacheState(PlaybackState newState)
  {
    AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
    // Nothing is recorded while the map is not registered or before any item was played.
    if ((cacheMap == null) || (currentItem == null) || (newState == PlaybackState.Preparing)) {
      return;
    }
    // Playing becomes STREAMING only for a remote item that is not cached; cached and local files
    // count as PLAYING.
    cacheMap.setState(currentItem.uri, newState == PlaybackState.Playing ? (streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING)
      : newState == PlaybackState.Paused ? CacheItem.CacheState.PAUSED : CacheItem.CacheState.STOPPED);
  }

  /**
   * Ends the started part of the service; it lives on while screens are bound to it, or while a
   * play command waits for its playlist.
   */
  private void stopSelfWhenUnbound()
  {
    if (pendingPlaylistId == null) {
      stopSelf();
    }
  }

  private Notification buildNotification()
  {
    String channel = getString(R.string.audio_manager_notification_channel);
    // Channels exist only from API 26. Creating the same channel id again does not reset its
    // settings, so this runs on every build.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
      notificationManager.createNotificationChannel(new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_LOW));
    }
    // Without a launcher screen the notification has no tap action.
    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
    // FLAG_IMMUTABLE (API 23) is required from API 31 on.
    PendingIntent contentIntent = launchIntent != null ? PendingIntent.getActivity(this, 0, launchIntent, Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0) : null;
    return new NotificationCompat.Builder(this, channel)
      .setSmallIcon(R.drawable.music_headset)
      .setContentTitle(getNowPlayingText())
      .setContentText(getString(R.string.app_name))
      .setContentIntent(contentIntent)
      .setOngoing(true)
      .build();
  }

  private void broadcastPosition()
  {
    if (currentItem != null) {
      // A position of -1 before preparing is sent as 0.
      broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_FILE, currentItem.uri).putExtra(EXTRA_SEEK_POSITION, Math.max(getPosition(), 0)));
    }
  }

  private void broadcastError(String message)
  {
    broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
  }

  private void broadcast(Intent intent)
  {
    // Receivers' filters must list CATEGORY_DEFAULT, since every category of an intent must appear
    // in the filter for it to match.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  public Playlist getPlaylist()
  {
    return playlist;
  }

  public void setPlaylist(Playlist newPlaylist)
  {
    // Only the reference is replaced; a loaded track keeps playing, and trackIndex still refers to
    // the old list.
    playlist = newPlaylist;
  }

  /**
   * The item being played; an empty item before any was chosen, as the screens read it unchecked.
   */
  public AudioItem getCurrentItem()
  {
    return currentItem != null ? currentItem : AudioItem.empty();
  }

  public int getPlayerType()
  {
    return playerType;
  }

  /**
   * With the cache in use, remote files that were downloaded play from their local copy.
   */
  public void setUseCache(boolean useCache)
  {
    // Read only when the next remote track starts; a loaded track keeps its source.
    this.useCache = useCache;
  }

  public PlaybackState getPlaybackState()
  {
    return state;
  }

  public boolean isPlaying()
  {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused()
  {
    return state == PlaybackState.Paused;
  }

  public boolean isStopped()
  {
    return state == PlaybackState.Stopped;
  }

  public boolean isPrepared()
  {
    return prepared;
  }

  public boolean isStreaming()
  {
    // streaming and fromCache keep their last values after a stop, so these checks also need a
    // loaded track.
    return (state != PlaybackState.Stopped) && (streaming);
  }

  public boolean isPlayingFromCache()
  {
    return (state != PlaybackState.Stopped) && (fromCache);
  }

  /**
   * True while a track is loaded (preparing, playing or paused).
   */
  public boolean isActive()
  {
    return (state != PlaybackState.Stopped) && (currentItem != null);
  }

  /**
   * The current item's title, else the title the play command carried, else its uri; no_track
   * when nothing is loaded.
   */
  public String getNowPlayingText()
  {
    if (currentItem == null) {
      return getString(R.string.no_track);
    }
    if ((currentItem.title != null) && (currentItem.title.length() > 0)) {
      return currentItem.title;
    }
    return (title != null) && (title.length() > 0) ? title : currentItem.uri;
  }

  /**
   * The position in milliseconds, -1 when no track is prepared.
   */
  public int getPosition()
  {
    return (player != null) && (prepared) ? player.getCurrentPosition() : -1;
  }

  public int getDuration()
  {
    // 0 when no track is prepared; MediaPlayer itself can report -1 when the length is unknown, as
    // for live streams.
    return (player != null) && (prepared) ? player.getDuration() : 0;
  }

  /**
   * Before the track is prepared the position is kept and applied once it is.
   */
  public void seekTo(int positionMs)
  {
    if ((player != null) && (prepared))
    {
      player.seekTo(positionMs);
      broadcastPosition();
    }
    else
    {
      seekOnPrepared = positionMs;
    }
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode)
  {
    if (playlist != null) {
      // Without a playlist the mode is dropped, not kept for a later one.
      playlist.repeatMode = repeatMode;
    }
  }

  public Playlist.ShuffleMode getShuffleMode()
  {
    // SEQUENTIAL is reported when no playlist is held.
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  /**
   * These getters return the package-private ACTION_ constants for callers outside this package.
   */
  public String getPlayAction()
  {
    return ACTION_PLAY;
  }

  public String getPauseAction()
  {
    return ACTION_PAUSE;
  }

  public String getStopAction()
  {
    return ACTION_STOP;
  }

  public String getNextAction()
  {
    return ACTION_NEXT;
  }

  public String getPreviousAction()
  {
    return ACTION_PREVIOUS;
  }
}
