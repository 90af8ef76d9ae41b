/*
 * Single callback, invoked from StreamMetadataTask's onPostExecute with the tags it read.
 */
package com.mivorio.dev476632.app434497;

/**
 * Receives the tags read by AssetInfoLoader or StreamMetadataTask, on the main thread. The
 * argument is null when the file could not be read.
 */
public interface TrackInfoListener
{
  void onTrackInfo(TrackInfo trackInfo);
}
