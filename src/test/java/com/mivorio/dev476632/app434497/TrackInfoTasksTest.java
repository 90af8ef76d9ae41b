/*
 * Tests the background tasks that fetch listener statistics and remote track tags against a local
 * PodcastHost, which is started before each test and stopped after it. Each task is started with
 * execute and awaited with get. The main looper is then idled so that the listener callbacks,
 * which run on that looper, add to the results list before the assertions read it.
 */
package com.mivorio.dev476632.app434497;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest
{
  private String base;

  @Before
  public void startHost() throws Exception
  {
    // Binding to port 0 makes the OS pick a free port; the socket is closed so the host can bind
    // that port.
    ServerSocket socket = new ServerSocket(0);
    System.setProperty("podcasthost.port", String.valueOf(socket.getLocalPort()));
    socket.close();
    PodcastHost.start();
    base = PodcastHost.getBaseUrl();
  }

  @After
  public void stopHost()
  {
    PodcastHost.stop();
    System.clearProperty("podcasthost.port");
  }

  @Test
  public void liveStreamStatsComeFromTheHost() throws Exception
  {
    // An open connection with one byte read keeps one listener on the live stream while stats are
    // fetched, which gives the counts of 1 asserted below; it is closed only after the task is
    // done.
    HttpURLConnection listener = (HttpURLConnection)new URL(base + "/live").openConnection();
    InputStream stream = listener.getInputStream();
    stream.read();
    final List<Object> results = new ArrayList<Object>();
    RemoteTrackInfoTask task = new RemoteTrackInfoTask(new RemoteTrackInfoTask.FetchListener()
    {
      @Override
      public void onFetched(ListenerStats stats)
      {
        results.add(stats);
      }

      @Override
      public void onError(String uri, int code)
      {
        results.add(code);
      }
    });
    task.execute(base + "/live");
    task.get();
    shadowOf(Looper.getMainLooper()).idle();
    listener.disconnect();

    ListenerStats stats = (ListenerStats)results.get(0);
    assertEquals(1, results.size());
    assertEquals(1, stats.status);
    assertEquals(1, stats.currentListeners);
    assertEquals(1, stats.peakListeners);
    assertEquals(PodcastHost.MAX_LISTENERS, stats.maxListeners);
    assertEquals(1, stats.uniqueListeners);
    assertEquals(PodcastHost.BITRATE, stats.bitrate);
    assertEquals(PodcastHost.LIVE_TITLE, stats.getSongTitle());
  }

  @Test
  public void statsPageNeedsSixFiguresAndHostMustAnswer() throws Exception
  {
    // A body of six comma-separated numbers gives the stats, with the first read as
    // currentListeners and the sixth as bitrate; the title is empty when nothing follows.
    ListenerStats stats = RemoteTrackInfoTask.parse("<html><body>3,1,5,32,2,64</body></html>");
    assertEquals(3, stats.currentListeners);
    assertEquals(64, stats.bitrate);
    assertEquals("", stats.getSongTitle());
    // Everything after the sixth number is kept as the title, commas included, so "Rock, Pop"
    // survives.
    assertEquals("Rock, Pop", RemoteTrackInfoTask.parse("<body>3,1,5,32,2,64,Rock, Pop</body>").getSongTitle());
    // Only five numbers, or a non-numeric field such as "x", makes parse return null.
    assertNull(RemoteTrackInfoTask.parse("<html><body>3,1,5,32,64</body></html>"));
    assertNull(RemoteTrackInfoTask.parse("<html><body>3,1,x,32,2,64,Song</body></html>"));

    final List<Object> results = new ArrayList<Object>();
    RemoteTrackInfoTask task = new RemoteTrackInfoTask(new RemoteTrackInfoTask.FetchListener()
    {
      @Override
      public void onFetched(ListenerStats stats)
      {
        results.add(stats);
      }

      @Override
      public void onError(String uri, int code)
      {
        results.add(uri);
        results.add(code);
      }
    });
    String uri = base + "/live";
    // The host is stopped first, so the request cannot connect.
    PodcastHost.stop();
    task.execute(uri);
    task.get();
    shadowOf(Looper.getMainLooper()).idle();
    // An unreachable host gives onError with the URI and ERROR_UNREACHABLE, and then onFetched
    // with the shared ListenerStats.empty() instance, in that order.
    assertEquals(uri, results.get(0));
    assertEquals(RemoteTrackInfoTask.ERROR_UNREACHABLE, results.get(1));
    assertSame(ListenerStats.empty(), results.get(2));
  }

  @Test
  public void remoteFileTagsAreRead() throws Exception
  {
    final List<TrackInfo> results = new ArrayList<TrackInfo>();
    TrackInfoListener listener = new TrackInfoListener()
    {
      @Override
      public void onTrackInfo(TrackInfo trackInfo)
      {
        results.add(trackInfo);
      }
    };
    StreamMetadataTask task = new StreamMetadataTask(listener);
    task.execute(base + "/audio/10700-2.mp3");
    task.get();
    // Each task is awaited before the looper is idled, so the two callbacks run in execution
    // order, putting the found file's tags at index 0 and the missing file's result at index 1.
    StreamMetadataTask missing = new StreamMetadataTask(listener);
    missing.execute(base + "/audio/missing.mp3");
    missing.get();
    shadowOf(Looper.getMainLooper()).idle();

    TrackInfo info = results.get(0);
    assertEquals("Episode 2", info.title);
    assertEquals("Stand-in Host", info.artist);
    assertEquals("Podcast 10700", info.album);
    assertEquals("2024", info.year);
    // A file the host cannot serve is reported as a null TrackInfo, not skipped.
    assertNull(results.get(1));
  }
}
