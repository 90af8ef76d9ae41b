// Stand-in for the podcast host: a small local HTTP server (loopback only) that serves RSS feeds,
// generated audio files, a live stream and its listener-stats page, for runs and tests.
package podcasthost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Paths served (port: system property podcasthost.port, default 8765):
 * <ul>
 * <li>/feed/N.xml: RSS 2.0 feed of podcast N with EPISODES items; item k's enclosure is
 * /audio/N-k.mp3.</li>
 * <li>/audio/N-k.mp3: a few seconds of silent MPEG audio behind an ID3v2.3 tag (title
 * "Episode k", artist "Stand-in Host", album "Podcast N", year "2024"). Byte ranges are
 * honoured.</li>
 * <li>/live: an endless live stream of silent MPEG audio, sent at playing speed.</li>
 * <li>/7.html: the live stream's listener stats in the SHOUTcast 7.html form
 * "current,status,peak,max,unique,bitrate,song title". The figures are the host's own: open /live
 * connections, the most there were at once, MAX_LISTENERS, the distinct client addresses seen.</li>
 * </ul>
 */
public class PodcastHost
{
  public static final int EPISODES = 3;
  public static final int MAX_LISTENERS = 32;
  public static final int BITRATE = 128;
  public static final String LIVE_TITLE = "Stand-in Live Show";
  private static final int FRAME_SIZE = 417;
  private static final int FRAMES_PER_FILE = 150;
  private static final Pattern FEED = Pattern.compile("/feed/(\\d+)\\.xml");
  private static final Pattern AUDIO = Pattern.compile("/audio/(\\d+)-(\\d+)\\.mp3");
  private static HttpServer server;
  private static ExecutorService executor;
  private static int currentListeners;
  private static int peakListeners;
  private static final Set<String> listenerAddresses = new HashSet<String>();

  public static void main(String[] args) throws IOException
  {
    start();
    System.out.println("Podcast host on http://localhost:" + getPort() + "/");
  }

  public static int getPort()
  {
    return Integer.getInteger("podcasthost.port", 8765);
  }

  public static String getBaseUrl()
  {
    return "http://localhost:" + getPort();
  }

  public static synchronized void start() throws IOException
  {
    if (server != null) {
      return;
    }
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), getPort()), 0);
    executor = Executors.newCachedThreadPool();
    server.setExecutor(executor);
    server.createContext("/", new HttpHandler()
    {
      @Override
      public void handle(HttpExchange exchange) throws IOException
      {
        try
        {
          serve(exchange);
        }
        finally
        {
          exchange.close();
        }
      }
    });
    server.start();
  }

  public static synchronized void stop()
  {
    if (server != null)
    {
      server.stop(0);
      executor.shutdownNow();
      server = null;
      executor = null;
    }
    synchronized (listenerAddresses)
    {
      currentListeners = 0;
      peakListeners = 0;
      listenerAddresses.clear();
    }
  }

  /**
   * The stats line as /7.html carries it inside its body.
   */
  public static String getStatsLine()
  {
    synchronized (listenerAddresses)
    {
      // The status field is always 1 and the title always LIVE_TITLE, where a SHOUTcast server
      // reports 0 while no source is connected and the title of the song playing.
      return currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + listenerAddresses.size() + "," + BITRATE + "," + LIVE_TITLE;
    }
  }

  private static void serve(HttpExchange exchange) throws IOException
  {
    String path = exchange.getRequestURI().getPath();
    Matcher matcher = FEED.matcher(path);
    if (matcher.matches())
    {
      send(exchange, 200, "application/rss+xml; charset=UTF-8", buildFeed(matcher.group(1)).getBytes(StandardCharsets.UTF_8));
      return;
    }
    matcher = AUDIO.matcher(path);
    if (matcher.matches())
    {
      sendRange(exchange, buildAudio(matcher.group(1), Integer.parseInt(matcher.group(2))));
      return;
    }
    if ("/7.html".equals(path))
    {
      String page = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + getStatsLine() + "</body></html>";
      send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
      return;
    }
    if ("/live".equals(path))
    {
      streamLive(exchange);
      return;
    }
    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException
  {
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.sendResponseHeaders(status, data.length);
    OutputStream out = exchange.getResponseBody();
    out.write(data);
    out.flush();
  }

  /**
   * Serves a whole file or, for "Range: bytes=a-" or "bytes=a-b", that part of it.
   */
  private static void sendRange(HttpExchange exchange, byte[] data) throws IOException
  {
    exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
    String range = exchange.getRequestHeaders().getFirst("Range");
    Matcher matcher = range != null ? Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range) : null;
    if ((matcher == null) || (!matcher.matches()))
    {
      send(exchange, 200, "audio/mpeg", data);
      return;
    }
    int start = Integer.parseInt(matcher.group(1));
    int end = matcher.group(2).length() > 0 ? Math.min(Integer.parseInt(matcher.group(2)), data.length - 1) : data.length - 1;
    if (start > end)
    {
      exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
      send(exchange, 416, "audio/mpeg", new byte[0]);
      return;
    }
    byte[] part = new byte[end - start + 1];
    System.arraycopy(data, start, part, 0, part.length);
    exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
    send(exchange, 206, "audio/mpeg", part);
  }

  private static void streamLive(HttpExchange exchange) throws IOException
  {
    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
    // No icy-metaint is sent and no metadata is put into the audio, so a player asking with
    // "Icy-MetaData: 1" gets plain audio, where a SHOUTcast server would interleave title blocks.
    exchange.getResponseHeaders().set("icy-name", LIVE_TITLE);
    exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
    String address = exchange.getRemoteAddress().getAddress().getHostAddress();
    synchronized (listenerAddresses)
    {
      currentListeners += 1;
      peakListeners = Math.max(peakListeners, currentListeners);
      listenerAddresses.add(address);
    }
    try
    {
      exchange.sendResponseHeaders(200, 0);
      OutputStream out = exchange.getResponseBody();
      byte[] frames = silentFrames(38);
      while (!Thread.currentThread().isInterrupted())
      {
        // 38 frames of 1152 samples at 44.1 kHz last about one second.
        out.write(frames);
        out.flush();
        Thread.sleep(1000L);
      }
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
    catch (IOException e)
    {
      // The listener went away.
    }
    finally
    {
      synchronized (listenerAddresses)
      {
        currentListeners -= 1;
      }
    }
  }

  static String buildFeed(String podcast)
  {
    StringBuilder xml = new StringBuilder();
    xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
      .append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n")
      .append("<channel>\n")
      .append("<title>Podcast ").append(podcast).append("</title>\n")
      .append("<link>").append(getBaseUrl()).append("/feed/").append(podcast).append(".xml</link>\n")
      .append("<description>Stand-in feed of podcast ").append(podcast).append("</description>\n")
      .append("<language>en</language>\n")
      .append("<itunes:author>Stand-in Host</itunes:author>\n")
      .append("<category>Podcasts</category>\n");
    for (int i = EPISODES; i >= 1; i--)
    {
      String url = getBaseUrl() + "/audio/" + podcast + "-" + i + ".mp3";
      xml.append("<item>\n")
        .append("<title>Episode ").append(i).append("</title>\n")
        .append("<description>Episode ").append(i).append(" of podcast ").append(podcast).append("</description>\n")
        .append("<pubDate>").append(String.format("Mon, %02d Jan 2024 08:00:00 GMT", i)).append("</pubDate>\n")
        .append("<guid isPermaLink=\"false\">").append(podcast).append("-").append(i).append("</guid>\n")
        .append("<itunes:author>Stand-in Host</itunes:author>\n")
        .append("<enclosure url=\"").append(url).append("\" length=\"").append(buildAudio(podcast, i).length).append("\" type=\"audio/mpeg\"/>\n")
        .append("</item>\n");
    }
    xml.append("</channel>\n</rss>\n");
    return xml.toString();
  }

  /**
   * An ID3v2.3 tag followed by FRAMES_PER_FILE silent MPEG-1 Layer III frames (128 kbit/s,
   * 44.1 kHz, mono), about four seconds.
   */
  static byte[] buildAudio(String podcast, int episode)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] bytes = buildId3("Episode " + episode, "Stand-in Host", "Podcast " + podcast, "2024");
    out.write(bytes, 0, bytes.length);
    bytes = silentFrames(FRAMES_PER_FILE);
    out.write(bytes, 0, bytes.length);
    return out.toByteArray();
  }

  private static byte[] silentFrames(int count)
  {
    byte[] frames = new byte[FRAME_SIZE * count];
    for (int i = 0; i < count; i++)
    {
      int offset = i * FRAME_SIZE;
      frames[offset] = -1;
      frames[(offset + 1)] = -5;
      frames[(offset + 2)] = -112;
      frames[(offset + 3)] = -64;
    }
    return frames;
  }

  private static byte[] buildId3(String title, String artist, String album, String year)
  {
    ByteArrayOutputStream frames = new ByteArrayOutputStream();
    textFrame(frames, "TIT2", title);
    textFrame(frames, "TPE1", artist);
    textFrame(frames, "TALB", album);
    textFrame(frames, "TYER", year);
    byte[] body = frames.toByteArray();
    int size = body.length;
    byte[] tag = new byte[10 + size];
    tag[0] = 73;
    tag[1] = 68;
    tag[2] = 51;
    tag[3] = 3;
    // The tag size is synchsafe: 7 bits a byte.
    tag[6] = ((byte)(size >> 21 & 0x7F));
    tag[7] = ((byte)(size >> 14 & 0x7F));
    tag[8] = ((byte)(size >> 7 & 0x7F));
    tag[9] = ((byte)(size & 0x7F));
    System.arraycopy(body, 0, tag, 10, size);
    return tag;
  }

  private static void textFrame(ByteArrayOutputStream out, String id, String text)
  {
    byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
    int size = bytes.length + 1;
    out.write(id.getBytes(StandardCharsets.ISO_8859_1), 0, 4);
    out.write(size >> 24 & 0xFF);
    out.write(size >> 16 & 0xFF);
    out.write(size >> 8 & 0xFF);
    out.write(size & 0xFF);
    out.write(0);
    out.write(0);
    // Text encoding 0 is ISO-8859-1.
    out.write(0);
    out.write(bytes, 0, bytes.length);
  }
}
