/*
 * doInBackground opens the uri, hands the body stream to readTags and always closes the stream and
 * disconnects. onPostExecute passes the result to the listener on the main thread.
 */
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

  public StreamMetadataTask(TrackInfoListener listener)
  {
    this.listener = listener;
  }

  @Override
  protected TrackInfo doInBackground(String... uris)
  {
    if ((uris == null) || (uris.length == 0) || (uris[0] == null)) {
      return null;
    }
    HttpURLConnection connection = null;
    try
    {
      connection = HttpFetcher.openConnection(uris[0], null, null, 15000, 15000);
      InputStream in = connection.getInputStream();
      try
      {
        return readTags(in);
      }
      finally
      {
        in.close();
      }
    }
    catch (IOException e)
    {
      // Any IOException, including an EOFException from a body shorter than the ID3 header, gives
      // null, the same result as a file without a tag.
      return null;
    }
    finally
    {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info)
  {
    if (listener != null) {
      listener.onTrackInfo(info);
    }
  }
}
