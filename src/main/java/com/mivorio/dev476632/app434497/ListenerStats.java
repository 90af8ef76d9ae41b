/*
 * Plain holder of a stream's listener counts, bitrate, status and song title.
 */
package com.mivorio.dev476632.app434497;

/**
 * Listener figures of a live stream, as read from the stream server's stats page.
 */
public class ListenerStats
{
  private static final ListenerStats EMPTY = new ListenerStats();
  public int status;
  public int currentListeners;
  public int uniqueListeners;
  public int peakListeners;
  public int maxListeners;
  public int bitrate;
  /**
   * Package-private, so only code in this package can set it; others read it through getSongTitle.
   */
  String songTitle = "";

  /**
   * The one shared instance that stands for "no stats"; callers compare against it by reference.
   */
  public static ListenerStats empty()
  {
    return EMPTY;
  }

  public String getSongTitle()
  {
    return songTitle;
  }
}
