/*
 * Drives AudioService under Robolectric through its start intents, as the screens do.
 * ShadowMediaPlayer is given media info for the three track addresses so that preparing, playing
 * and completing run without real audio. Each test sends actions with send(), which starts a
 * command and idles the main looper, then checks the player's data source, the service's state,
 * its notification and the STATE_CHANGED, TRACK_CHANGED and ERROR broadcasts that the receiver
 * registered in setUp collects. A cache map that a test installs under audio_cache.dat is cleared
 * in tearDown.
 */
package com.mivorio.dev476632.app434497;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
  private static final String[] FILES = { "http://localhost:8765/audio/1-1.mp3", "http://localhost:8765/audio/1-2.mp3", "http://localhost:8765/audio/1-3.mp3" };
  private ServiceController<AudioService> controller;
  private AudioService service;
  private Playlist playlist;
  private final List<Intent> broadcasts = new ArrayList<Intent>();

  @Before
  public void setUp()
  {
    for (String file : FILES) {
      // Each track gets a duration of 1000 ms and a preparation delay of 0, so the shadow player
      // can prepare it and complete it after one second of looper time.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }
    controller = Robolectric.buildService(AudioService.class).create();
    service = controller.get();
    playlist = new Playlist.PlaylistBuilder("Podcast1/podcast_playlist_1", "Podcast1/podcast_playlist_1")
      .addTracks(FILES, new String[] { "One", "Two", "Three" }, new String[] { "", "", "" }, new String[] { "audio", "audio", "audio" })
      .build();
    // The playlist is set on the service directly, so play intents need no playlist id.
    service.setPlaylist(playlist);
    IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
    filter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
    filter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
    // The default category is added so that broadcasts sent with that category still match the
    // filter.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        broadcasts.add(intent);
      }
    }, filter);
  }

  @After
  public void tearDown()
  {
    // Removes any cache map a test installed under this name, so the next test starts without one.
    AudioCacheService.putCacheMap("audio_cache.dat", null);
  }

  private void send(String action, int index)
  {
    Intent intent = new Intent(action, null, service, AudioService.class);
    // A negative index sends the bare action. Otherwise the track index goes along with player
    // type 2, which the first test reads back as playerType.
    if (index >= 0) {
      intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", index);
      intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
    }
    // startCommand delivers the intent to onStartCommand; the idle then runs what the service
    // posted, such as preparing and starting the player.
    controller.withIntent(intent).startCommand(0, 1);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private DataSource playingFile()
  {
    // Reads the service's private player field to learn which data source it was given.
    MediaPlayer player = ReflectionHelpers.getField(service, "player");
    return shadowOf(player).getDataSource();
  }

  private String lastState()
  {
    // Keeps the state of the last STATE_CHANGED broadcast and skips track and error broadcasts;
    // the result is null when no state broadcast came.
    String state = null;
    for (Intent intent : broadcasts) {
      if (intent.getAction().endsWith("STATE_CHANGED")) {
        state = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
      }
    }
    return state;
  }

  @Test
  public void playIntentPlaysTheTrackUntilPausedAndStopped()
  {
    send(service.getPlayAction(), 1);

    assertTrue(service.isPlaying());
    assertEquals(1, service.trackIndex);
    assertEquals(2, service.playerType);
    assertEquals(DataSource.toDataSource(FILES[1]), playingFile());
    // An http track with no cached copy is played as a stream.
    assertTrue(service.isStreaming());
    assertEquals("Two", service.getNowPlayingText());
    assertEquals("Playing", lastState());
    Notification notification = shadowOf(service).getLastForegroundNotification();
    // The foreground notification takes its title from the track being played.
    assertEquals("Two", notification.extras.getString(Notification.EXTRA_TITLE));

    send(service.getPauseAction(), -1);
    assertTrue(service.isPaused());
    assertEquals("Paused", lastState());
    // Sending play again after pause leaves the service playing.
    send(service.getPlayAction(), 1);
    assertTrue(service.isPlaying());

    send(service.getStopAction(), -1);
    assertTrue(service.isStopped());
    assertFalse(service.isActive());
    assertEquals("Stopped", lastState());
    // Stopping also takes the service out of the foreground.
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void downloadedCopyPlaysFromItsFileWithoutSetUseCache() throws IOException
  {
    File file = File.createTempFile("episode", ".mp3");
    file.deleteOnExit();
    // The temp file gets media info of its own, since the player is handed its path instead of the
    // http address.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
    AudioCacheMap map = new AudioCacheMap(10, null);
    map.setDownloadPath(FILES[0], file.getAbsolutePath());
    map.setKeepOnDisk(FILES[0], true);
    // With keepOnDisk set and a download path recorded for track 0, the installed map is enough
    // for play to pick the file; setUseCache is never called.
    AudioCacheService.putCacheMap("audio_cache.dat", map);

    send(service.getPlayAction(), 0);
    assertEquals(DataSource.toDataSource(file.getAbsolutePath()), playingFile());
    assertTrue(service.isPlayingFromCache());
  }

  @Test
  public void playStateOfTheCurrentItemIsWrittenToTheCacheMap()
  {
    AudioCacheMap map = new AudioCacheMap(10, null);
    AudioCacheService.putCacheMap("audio_cache.dat", map);

    // The map follows the current item. Pausing marks track 0 PAUSED, moving to track 1 marks
    // track 0 STOPPED and track 1 STREAMING, and stop marks track 1 STOPPED.
    send(service.getPlayAction(), 0);
    assertEquals(CacheItem.CacheState.STREAMING, map.getState(FILES[0]));
    send(service.getPauseAction(), -1);
    assertEquals(CacheItem.CacheState.PAUSED, map.getState(FILES[0]));
    send(service.getPlayAction(), 1);
    assertEquals(CacheItem.CacheState.STOPPED, map.getState(FILES[0]));
    assertEquals(CacheItem.CacheState.STREAMING, map.getState(FILES[1]));
    send(service.getStopAction(), -1);
    assertEquals(CacheItem.CacheState.STOPPED, map.getState(FILES[1]));
  }

  @Test
  public void endOfTrackFollowsTheRepeatMode()
  {
    // Plays the last track, then idles 1100 ms, past its 1000 ms end. With repeat off the service
    // stops, and the playlist stays on index 2.
    send(service.getPlayAction(), 2);
    ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
    assertTrue(service.isStopped());
    assertEquals(2, playlist.getCurrentIndex());

    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    // With ALL_TRACKS, the end of the last track wraps playback to index 0.
    send(service.getPlayAction(), 2);
    ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
    assertTrue(service.isPlaying());
    assertEquals(0, service.trackIndex);
    assertEquals(DataSource.toDataSource(FILES[0]), playingFile());

    // ONE_TRACK, set while track 0 plays, makes its completion play track 0 again.
    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
    assertTrue(service.isPlaying());
    assertEquals(0, service.trackIndex);
  }

  @Test
  public void nextAndPreviousStopAtTheEndsUnlessAllTracksRepeat()
  {
    send(service.getPlayAction(), 0);
    // Previous on the first track with repeat off stays at 0.
    send(service.getPreviousAction(), -1);
    assertEquals(0, service.trackIndex);
    send(service.getNextAction(), -1);
    assertEquals(1, service.trackIndex);
    assertEquals(DataSource.toDataSource(FILES[1]), playingFile());
    assertTrue(service.isPlaying());

    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    // With ALL_TRACKS, two previous steps from 1 go to 0 and then wrap to 2.
    send(service.getPreviousAction(), -1);
    send(service.getPreviousAction(), -1);
    assertEquals(2, service.trackIndex);
    assertEquals(DataSource.toDataSource(FILES[2]), playingFile());
  }

  @Test
  public void playWaitingForItsPlaylistStartsOnceItIsLoaded()
  {
    Playlist loaded = new Playlist.PlaylistBuilder("Podcast2/podcast_playlist_1", "Podcast2/podcast_playlist_1")
      .addTracks(FILES, new String[] { "One", "Two", "Three" }, new String[] { "", "", "" }, new String[] { "audio", "audio", "audio" })
      .build();
    // The play names a playlist id (Podcast2/...) other than the one set in setUp, along with a
    // PendingIntent to load it. The play waits until onPlaylistLoaded hands over that playlist,
    // and the idle then starts track 0.
    Intent intent = new Intent(service.getPlayAction(), null, service, AudioService.class);
    intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_ID", loaded.id);
    intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(service, 0, new Intent(service, AudioService.class), 0));
    controller.withIntent(intent).startCommand(0, 1);
    AudioService.onPlaylistLoaded(loaded);
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(service.isPlaying());
    assertEquals(0, service.trackIndex);
  }

  @Test
  public void unreadableTrackReportsAnErrorAndStops()
  {
    // Makes setDataSource throw IOException for track 0, so playback cannot begin.
    ShadowMediaPlayer.addException(DataSource.toDataSource(FILES[0]), new IOException("gone"));
    send(service.getPlayAction(), 0);

    assertTrue(service.isStopped());
    // The error must be the last broadcast, and it must carry the could_not_open_track text.
    Intent error = broadcasts.get(broadcasts.size() - 1);
    assertEquals("com.mivorio.dev476632.app434497.broadcast.ERROR", error.getAction());
    assertEquals(service.getString(R.string.could_not_open_track), error.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE"));
  }
}
