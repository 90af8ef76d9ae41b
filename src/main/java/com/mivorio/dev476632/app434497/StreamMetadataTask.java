package com.mivorio.dev476632.app434497;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Reads the tags of a remote audio file from the start of its download. The listener gets null
 * when the host cannot be reached or the file has no tag.
 */
public class StreamMetadataTask
  extends TrackInfoTask<String, TrackInfo>
{
  private final TrackInfoListener listener;

  public StreamMetadataTask(TrackInfoListener paramTrackInfoListener)
  {
    listener = paramTrackInfoListener;
  }

  @Override
  protected TrackInfo doInBackground(String... paramArrayOfString)
  {
    if ((paramArrayOfString == null) || (paramArrayOfString.length == 0) || (paramArrayOfString[0] == null)) {
      return null;
    }
    HttpURLConnection localConnection = null;
    try
    {
      localConnection = HttpFetcher.openConnection(paramArrayOfString[0], null, null, 15000, 15000);
      InputStream localInputStream = localConnection.getInputStream();
      try
      {
        return readTags(localInputStream);
      }
      finally
      {
        localInputStream.close();
      }
    }
    catch (IOException localIOException)
    {
      return null;
    }
    finally
    {
      if (localConnection != null) {
        localConnection.disconnect();
      }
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
