package com.mivorio.dev476632.app434497;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the listener stats of a live stream from its server's SHOUTcast stats page, /7.html on
 * the stream's host, whose body reads "current,status,peak,max,unique,bitrate,song title".
 */
public class RemoteTrackInfoTask
  extends TrackInfoTask<String, ListenerStats>
{
  /**
   * Codes passed to FetchListener.onError with the stream uri: the host could not be reached or
   * answered with an error, or the page is not a stats page.
   */
  public static final int ERROR_UNREACHABLE = -1;
  public static final int ERROR_UNREADABLE = -3;

  /**
   * Both methods are called on the main thread. On failure onError comes first, then onFetched
   * with ListenerStats.empty().
   */
  public interface FetchListener
  {
    void onFetched(ListenerStats stats);

    void onError(String uri, int code);
  }

  private final FetchListener listener;
  private String uri;
  private int errorCode;

  public RemoteTrackInfoTask(FetchListener paramFetchListener)
  {
    listener = paramFetchListener;
  }

  @Override
  protected ListenerStats doInBackground(String... paramArrayOfString)
  {
    uri = (paramArrayOfString != null) && (paramArrayOfString.length > 0) ? paramArrayOfString[0] : null;
    HttpURLConnection localConnection = null;
    try
    {
      // SHOUTcast servers send the stream instead of the page to clients that are not browsers.
      localConnection = HttpFetcher.openConnection(new URL(new URL(uri), "/7.html").toString(), null, "Mozilla/5.0", 15000, 15000);
      ByteArrayOutputStream localBuffer = new ByteArrayOutputStream();
      InputStream localInputStream = localConnection.getInputStream();
      try
      {
        byte[] arrayOfByte = new byte[1024];
        int i;
        // A stats page is short; reading stops at 16 KB in case the server sends something else.
        while ((localBuffer.size() < 16384) && ((i = localInputStream.read(arrayOfByte)) != -1))
        {
          localBuffer.write(arrayOfByte, 0, i);
        }
      }
      finally
      {
        localInputStream.close();
      }
      ListenerStats localListenerStats = parse(localBuffer.toString("ISO-8859-1"));
      if (localListenerStats == null) {
        errorCode = ERROR_UNREADABLE;
      }
      return localListenerStats;
    }
    catch (IOException localIOException)
    {
      errorCode = ERROR_UNREACHABLE;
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
  protected void onPostExecute(ListenerStats paramListenerStats)
  {
    if (listener == null) {
      return;
    }
    if (paramListenerStats == null)
    {
      listener.onError(uri, errorCode);
      paramListenerStats = ListenerStats.empty();
    }
    listener.onFetched(paramListenerStats);
  }

  /**
   * Parses the body of a 7.html page. The six figures are required; the song title, which may
   * itself hold commas, may be missing. Returns null for anything else.
   */
  static ListenerStats parse(String paramString)
  {
    if (paramString == null) {
      return null;
    }
    String text = paramString;
    int i = text.toLowerCase().indexOf("<body>");
    if (i >= 0) {
      text = text.substring(i + 6);
    }
    text = text.replaceAll("<[^>]*>", "").trim();
    String[] arrayOfString = text.split(",", 7);
    if (arrayOfString.length < 6) {
      return null;
    }
    ListenerStats localListenerStats = new ListenerStats();
    try
    {
      localListenerStats.currentListeners = Integer.parseInt(arrayOfString[0].trim());
      localListenerStats.status = Integer.parseInt(arrayOfString[1].trim());
      localListenerStats.peakListeners = Integer.parseInt(arrayOfString[2].trim());
      localListenerStats.maxListeners = Integer.parseInt(arrayOfString[3].trim());
      localListenerStats.uniqueListeners = Integer.parseInt(arrayOfString[4].trim());
      localListenerStats.bitrate = Integer.parseInt(arrayOfString[5].trim());
    }
    catch (NumberFormatException localNumberFormatException)
    {
      return null;
    }
    localListenerStats.songTitle = arrayOfString.length > 6 ? arrayOfString[6].trim() : "";
    return localListenerStats;
  }
}
