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

  public AssetInfoLoader(TrackInfoListener paramTrackInfoListener)
  {
    listener = paramTrackInfoListener;
  }

  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... paramArrayOfAssetFileDescriptor)
  {
    if ((paramArrayOfAssetFileDescriptor == null) || (paramArrayOfAssetFileDescriptor.length == 0) || (paramArrayOfAssetFileDescriptor[0] == null)) {
      return null;
    }
    InputStream localInputStream = null;
    try
    {
      localInputStream = paramArrayOfAssetFileDescriptor[0].createInputStream();
      return readTags(localInputStream);
    }
    catch (IOException localIOException)
    {
      return null;
    }
    finally
    {
      try
      {
        if (localInputStream != null) {
          localInputStream.close();
        }
        paramArrayOfAssetFileDescriptor[0].close();
      }
      catch (IOException localIOException) {}
    }
  }

  @Override
  protected void onPostExecute(TrackInfo paramTrackInfo)
  {
    if (listener != null) {
      listener.onTrackInfo(paramTrackInfo);
    }
  }
}
