package com.mivorio.dev476632.app434497;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the episodes of a Playlist with a MediaPlayer. Screens bind to it to read its state and
 * start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it reports back with local
 * broadcasts.
 */
public class AudioService
  extends Service
{
  public enum PlaybackState
  {
    Stopped,
    Preparing,
    Playing,
    Paused;
  }

  public int playerType;
  public int trackIndex = -1;
  public PlaybackState state = PlaybackState.Stopped;

  public static void onPlaylistLoaded(Playlist paramPlaylist) {}

  public static void onPlaylistExpanded(Playlist paramPlaylist) {}

  @Override
  public IBinder onBind(Intent paramIntent)
  {
    return null;
  }

  public Playlist getPlaylist()
  {
    return null;
  }

  public void setPlaylist(Playlist paramPlaylist) {}

  public AudioItem getCurrentItem()
  {
    return null;
  }

  public int getPlayerType()
  {
    return playerType;
  }

  public void setUseCache(boolean paramBoolean) {}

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
    return false;
  }

  public boolean isStreaming()
  {
    return false;
  }

  public boolean isPlayingFromCache()
  {
    return false;
  }

  public boolean isActive()
  {
    return false;
  }

  public String getNowPlayingText()
  {
    return "";
  }

  public int getPosition()
  {
    return -1;
  }

  public int getDuration()
  {
    return 0;
  }

  public void seekTo(int paramInt) {}

  public void setRepeatMode(Playlist.RepeatMode paramRepeatMode) {}

  public Playlist.ShuffleMode getShuffleMode()
  {
    return Playlist.ShuffleMode.SEQUENTIAL;
  }

  public String getPlayAction()
  {
    return "com.mivorio.dev476632.app434497.audio.action.PLAY";
  }

  public String getPauseAction()
  {
    return "com.mivorio.dev476632.app434497.audio.action.PAUSE";
  }

  public String getStopAction()
  {
    return "com.mivorio.dev476632.app434497.audio.action.STOP";
  }

  public String getNextAction()
  {
    return "com.mivorio.dev476632.app434497.audio.action.NEXT";
  }

  public String getPreviousAction()
  {
    return "com.mivorio.dev476632.app434497.audio.action.PREVIOUS";
  }
}
