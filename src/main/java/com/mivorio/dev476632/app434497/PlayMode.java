/*
 * Two ways to play an episode that is not cached; the preferences hold the constant's name.
 */
package com.mivorio.dev476632.app434497;

/**
 * How an episode that is not in the cache is played: streamed at once, or downloaded first and
 * played when the download is done. Stored by name under DEFAULT_PLAY_MODE in the preferences.
 */
public enum PlayMode
{
  STREAM,
  DOWNLOAD_AND_PLAY;
}
