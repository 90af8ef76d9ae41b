/*
 * Reads tag data from one bundled asset off the main thread through TrackInfoTask. doInBackground
 * opens the descriptor's stream and hands it to readTags, and onPostExecute passes the result, or
 * null, to the listener.
 */
package com.mivorio.dev476632.app434497;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an audio file bundled in the assets. The listener gets null when the file
 * cannot be read or has no tag.
 */
public class AssetInfoLoader
  extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
  private final TrackInfoListener listener;

  public AssetInfoLoader(TrackInfoListener listener)
  {
    this.listener = listener;
  }

  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... descriptors)
  {
    // Only the first descriptor is read, and a missing one yields null.
    if ((descriptors == null) || (descriptors.length == 0) || (descriptors[0] == null)) {
      return null;
    }
    InputStream in = null;
    try
    {
      in = descriptors[0].createInputStream();
      return readTags(in);
    }
    catch (IOException e)
    {
      return null;
    }
    finally
    {
      // The stream and the descriptor are both closed on every path, including after an
      // IOException; errors while closing are ignored.
      try
      {
        if (in != null) {
          in.close();
        }
        descriptors[0].close();
      }
      catch (IOException e) {}
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info)
  {
    // The listener may be null, and then the result is dropped.
    if (listener != null) {
      listener.onTrackInfo(info);
    }
  }
}
