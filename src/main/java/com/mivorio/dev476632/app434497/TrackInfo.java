/*
 * Plain holder filled by TrackInfoTask.readTags; every field starts empty, not null.
 */
package com.mivorio.dev476632.app434497;

/**
 * Tags read from an episode's audio file. Missing tags are empty strings.
 */
public class TrackInfo
{
  public String title = "";
  public String artist = "";
  public String album = "";
  public String year = "";
}
