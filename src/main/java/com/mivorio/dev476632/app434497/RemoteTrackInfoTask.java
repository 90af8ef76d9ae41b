/*
 * Runs as an AsyncTask: doInBackground resolves /7.html against the given stream uri, reads the
 * reply body and hands it to parse, which turns the comma list into ListenerStats or returns null.
 * doInBackground stores the uri and the error code in fields, and onPostExecute reads them later
 * on the main thread. onPostExecute then either passes the stats on or reports the error code and
 * passes empty stats.
 */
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
  /**
   * Set in doInBackground so onPostExecute can name the uri that failed; null when execute got no
   * argument.
   */
  private String uri;
  /**
   * Only meaningful when doInBackground returned null; it stays 0 after a successful parse.
   */
  private int errorCode;

  public RemoteTrackInfoTask(FetchListener listener)
  {
    this.listener = listener;
  }

  @Override
  protected ListenerStats doInBackground(String... uris)
  {
    // A missing uri stays null; new URL(null) then throws MalformedURLException, an IOException,
    // so the task ends as ERROR_UNREACHABLE.
    uri = (uris != null) && (uris.length > 0) ? uris[0] : null;
    HttpURLConnection connection = null;
    try
    {
      // SHOUTcast servers send the stream instead of the page to clients that are not browsers.
      connection = HttpFetcher.openConnection(new URL(new URL(uri), "/7.html").toString(), null, "Mozilla/5.0", 15000, 15000);
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      InputStream in = connection.getInputStream();
      try
      {
        // Size is checked before each read of up to 1024 bytes, so the body can end up to 1023
        // bytes past 16 KB, e.g. 16000 + 1024 = 17024.
        byte[] buffer = new byte[1024];
        int count;
        // A stats page is short; reading stops at 16 KB in case the server sends something else.
        while ((body.size() < 16384) && ((count = in.read(buffer)) != -1))
        {
          body.write(buffer, 0, count);
        }
      }
      finally
      {
        in.close();
      }
      // ISO-8859-1 maps every byte to one char, so any reply decodes without error before it is
      // parsed.
      ListenerStats stats = parse(body.toString("ISO-8859-1"));
      // A reply that arrived but does not parse gets its own code, apart from a connection
      // failure.
      if (stats == null) {
        errorCode = ERROR_UNREADABLE;
      }
      return stats;
    }
    catch (IOException e)
    {
      errorCode = ERROR_UNREACHABLE;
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
  protected void onPostExecute(ListenerStats stats)
  {
    if (listener == null) {
      return;
    }
    if (stats == null)
    {
      listener.onError(uri, errorCode);
      stats = ListenerStats.empty();
    }
    listener.onFetched(stats);
  }

  /**
   * Parses the body of a 7.html page. The six figures are required; the song title, which may
   * itself hold commas, may be missing. Returns null for anything else.
   */
  static ListenerStats parse(String page)
  {
    if (page == null) {
      return null;
    }
    // Text before <body> is dropped so markup in the head cannot become fields; a reply without
    // <body> is used whole.
    String text = page;
    int i = text.toLowerCase().indexOf("<body>");
    if (i >= 0) {
      text = text.substring(i + 6);
    }
    // "<html><body>12,1,40,100,30,128,Artist - Song, Pt 2</body></html>" becomes
    // "12,1,40,100,30,128,Artist - Song, Pt 2".
    text = text.replaceAll("<[^>]*>", "").trim();
    // The limit of 7 keeps commas in the title: the example above gives seven fields, the last
    // "Artist - Song, Pt 2", while "12,1,40,100,30,128" gives six fields and an empty title.
    String[] fields = text.split(",", 7);
    if (fields.length < 6) {
      return null;
    }
    ListenerStats stats = new ListenerStats();
    // Any figure that is not a plain integer, such as an empty field, rejects the whole page.
    try
    {
      stats.currentListeners = Integer.parseInt(fields[0].trim());
      stats.status = Integer.parseInt(fields[1].trim());
      stats.peakListeners = Integer.parseInt(fields[2].trim());
      stats.maxListeners = Integer.parseInt(fields[3].trim());
      stats.uniqueListeners = Integer.parseInt(fields[4].trim());
      stats.bitrate = Integer.parseInt(fields[5].trim());
    }
    catch (NumberFormatException e)
    {
      return null;
    }
    stats.songTitle = fields.length > 6 ? fields[6].trim() : "";
    return stats;
  }
}
