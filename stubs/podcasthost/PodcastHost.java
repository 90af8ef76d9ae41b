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

  public static void main(String[] paramArrayOfString) throws IOException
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
      public void handle(HttpExchange paramHttpExchange) throws IOException
      {
        try
        {
          serve(paramHttpExchange);
        }
        finally
        {
          paramHttpExchange.close();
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
      return currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + listenerAddresses.size() + "," + BITRATE + "," + LIVE_TITLE;
    }
  }

  private static void serve(HttpExchange paramHttpExchange) throws IOException
  {
    String path = paramHttpExchange.getRequestURI().getPath();
    Matcher localMatcher = FEED.matcher(path);
    if (localMatcher.matches())
    {
      send(paramHttpExchange, 200, "application/rss+xml; charset=UTF-8", buildFeed(localMatcher.group(1)).getBytes(StandardCharsets.UTF_8));
      return;
    }
    localMatcher = AUDIO.matcher(path);
    if (localMatcher.matches())
    {
      sendRange(paramHttpExchange, buildAudio(localMatcher.group(1), Integer.parseInt(localMatcher.group(2))));
      return;
    }
    if ("/7.html".equals(path))
    {
      String str = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + getStatsLine() + "</body></html>";
      send(paramHttpExchange, 200, "text/html", str.getBytes(StandardCharsets.UTF_8));
      return;
    }
    if ("/live".equals(path))
    {
      streamLive(paramHttpExchange);
      return;
    }
    send(paramHttpExchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange paramHttpExchange, int paramInt, String paramString, byte[] paramArrayOfByte) throws IOException
  {
    paramHttpExchange.getResponseHeaders().set("Content-Type", paramString);
    paramHttpExchange.sendResponseHeaders(paramInt, paramArrayOfByte.length);
    OutputStream localOutputStream = paramHttpExchange.getResponseBody();
    localOutputStream.write(paramArrayOfByte);
    localOutputStream.flush();
  }

  /**
   * Serves a whole file or, for "Range: bytes=a-" or "bytes=a-b", that part of it.
   */
  private static void sendRange(HttpExchange paramHttpExchange, byte[] paramArrayOfByte) throws IOException
  {
    paramHttpExchange.getResponseHeaders().set("Accept-Ranges", "bytes");
    String str = paramHttpExchange.getRequestHeaders().getFirst("Range");
    Matcher localMatcher = str != null ? Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(str) : null;
    if ((localMatcher == null) || (!localMatcher.matches()))
    {
      send(paramHttpExchange, 200, "audio/mpeg", paramArrayOfByte);
      return;
    }
    int i = Integer.parseInt(localMatcher.group(1));
    int j = localMatcher.group(2).length() > 0 ? Math.min(Integer.parseInt(localMatcher.group(2)), paramArrayOfByte.length - 1) : paramArrayOfByte.length - 1;
    if (i > j)
    {
      paramHttpExchange.getResponseHeaders().set("Content-Range", "bytes */" + paramArrayOfByte.length);
      send(paramHttpExchange, 416, "audio/mpeg", new byte[0]);
      return;
    }
    byte[] arrayOfByte = new byte[j - i + 1];
    System.arraycopy(paramArrayOfByte, i, arrayOfByte, 0, arrayOfByte.length);
    paramHttpExchange.getResponseHeaders().set("Content-Range", "bytes " + i + "-" + j + "/" + paramArrayOfByte.length);
    send(paramHttpExchange, 206, "audio/mpeg", arrayOfByte);
  }

  private static void streamLive(HttpExchange paramHttpExchange) throws IOException
  {
    paramHttpExchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
    paramHttpExchange.getResponseHeaders().set("icy-name", LIVE_TITLE);
    paramHttpExchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
    String str = paramHttpExchange.getRemoteAddress().getAddress().getHostAddress();
    synchronized (listenerAddresses)
    {
      currentListeners += 1;
      peakListeners = Math.max(peakListeners, currentListeners);
      listenerAddresses.add(str);
    }
    try
    {
      paramHttpExchange.sendResponseHeaders(200, 0);
      OutputStream localOutputStream = paramHttpExchange.getResponseBody();
      byte[] arrayOfByte = silentFrames(38);
      while (!Thread.currentThread().isInterrupted())
      {
        // 38 frames of 1152 samples at 44.1 kHz last about one second.
        localOutputStream.write(arrayOfByte);
        localOutputStream.flush();
        Thread.sleep(1000L);
      }
    }
    catch (InterruptedException localInterruptedException)
    {
      Thread.currentThread().interrupt();
    }
    catch (IOException localIOException)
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

  static String buildFeed(String paramString)
  {
    StringBuilder localStringBuilder = new StringBuilder();
    localStringBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
      .append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n")
      .append("<channel>\n")
      .append("<title>Podcast ").append(paramString).append("</title>\n")
      .append("<link>").append(getBaseUrl()).append("/feed/").append(paramString).append(".xml</link>\n")
      .append("<description>Stand-in feed of podcast ").append(paramString).append("</description>\n")
      .append("<language>en</language>\n")
      .append("<itunes:author>Stand-in Host</itunes:author>\n")
      .append("<category>Podcasts</category>\n");
    for (int i = EPISODES; i >= 1; i--)
    {
      String str = getBaseUrl() + "/audio/" + paramString + "-" + i + ".mp3";
      localStringBuilder.append("<item>\n")
        .append("<title>Episode ").append(i).append("</title>\n")
        .append("<description>Episode ").append(i).append(" of podcast ").append(paramString).append("</description>\n")
        .append("<pubDate>").append(String.format("Mon, %02d Jan 2024 08:00:00 GMT", i)).append("</pubDate>\n")
        .append("<guid isPermaLink=\"false\">").append(paramString).append("-").append(i).append("</guid>\n")
        .append("<itunes:author>Stand-in Host</itunes:author>\n")
        .append("<enclosure url=\"").append(str).append("\" length=\"").append(buildAudio(paramString, i).length).append("\" type=\"audio/mpeg\"/>\n")
        .append("</item>\n");
    }
    localStringBuilder.append("</channel>\n</rss>\n");
    return localStringBuilder.toString();
  }

  /**
   * An ID3v2.3 tag followed by FRAMES_PER_FILE silent MPEG-1 Layer III frames (128 kbit/s,
   * 44.1 kHz, mono), about four seconds.
   */
  static byte[] buildAudio(String paramString, int paramInt)
  {
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    byte[] arrayOfByte = buildId3("Episode " + paramInt, "Stand-in Host", "Podcast " + paramString, "2024");
    localByteArrayOutputStream.write(arrayOfByte, 0, arrayOfByte.length);
    arrayOfByte = silentFrames(FRAMES_PER_FILE);
    localByteArrayOutputStream.write(arrayOfByte, 0, arrayOfByte.length);
    return localByteArrayOutputStream.toByteArray();
  }

  private static byte[] silentFrames(int paramInt)
  {
    byte[] arrayOfByte = new byte[FRAME_SIZE * paramInt];
    for (int i = 0; i < paramInt; i++)
    {
      int j = i * FRAME_SIZE;
      arrayOfByte[j] = -1;
      arrayOfByte[(j + 1)] = -5;
      arrayOfByte[(j + 2)] = -112;
      arrayOfByte[(j + 3)] = -64;
    }
    return arrayOfByte;
  }

  private static byte[] buildId3(String paramString1, String paramString2, String paramString3, String paramString4)
  {
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    textFrame(localByteArrayOutputStream, "TIT2", paramString1);
    textFrame(localByteArrayOutputStream, "TPE1", paramString2);
    textFrame(localByteArrayOutputStream, "TALB", paramString3);
    textFrame(localByteArrayOutputStream, "TYER", paramString4);
    byte[] arrayOfByte1 = localByteArrayOutputStream.toByteArray();
    int i = arrayOfByte1.length;
    byte[] arrayOfByte2 = new byte[10 + i];
    arrayOfByte2[0] = 73;
    arrayOfByte2[1] = 68;
    arrayOfByte2[2] = 51;
    arrayOfByte2[3] = 3;
    // The tag size is synchsafe: 7 bits a byte.
    arrayOfByte2[6] = ((byte)(i >> 21 & 0x7F));
    arrayOfByte2[7] = ((byte)(i >> 14 & 0x7F));
    arrayOfByte2[8] = ((byte)(i >> 7 & 0x7F));
    arrayOfByte2[9] = ((byte)(i & 0x7F));
    System.arraycopy(arrayOfByte1, 0, arrayOfByte2, 10, i);
    return arrayOfByte2;
  }

  private static void textFrame(ByteArrayOutputStream paramByteArrayOutputStream, String paramString1, String paramString2)
  {
    byte[] arrayOfByte = paramString2.getBytes(StandardCharsets.ISO_8859_1);
    int i = arrayOfByte.length + 1;
    paramByteArrayOutputStream.write(paramString1.getBytes(StandardCharsets.ISO_8859_1), 0, 4);
    paramByteArrayOutputStream.write(i >> 24 & 0xFF);
    paramByteArrayOutputStream.write(i >> 16 & 0xFF);
    paramByteArrayOutputStream.write(i >> 8 & 0xFF);
    paramByteArrayOutputStream.write(i & 0xFF);
    paramByteArrayOutputStream.write(0);
    paramByteArrayOutputStream.write(0);
    // Text encoding 0 is ISO-8859-1.
    paramByteArrayOutputStream.write(0);
    paramByteArrayOutputStream.write(arrayOfByte, 0, arrayOfByte.length);
  }
}
