/*
 * Exercises the audio download cache under Robolectric. The cache service queues a FileDownloader
 * request; each test runs that request by hand and drains the main looper so the downloader's
 * broadcasts reach the service. The tests then check the cache state, the file on disk and the
 * playlist row's status. PodcastHost serves the episodes and is started before each test and
 * stopped after. The last test drives AudioCacheMap directly to check its size limit, its eviction
 * callback and its JSON round trip.
 */
package com.mivorio.dev476632.app434497;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mivorio.dev476632.app434497.CacheItem.CacheState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private Application application;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        PodcastHost.start();
        // Storage is marked as mounted before the service is built, so the service sees it mounted
        // from its creation onward.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        PodcastHost.stop();
    }

    /**
     * Runs the FileDownloader request that the cache service started, as the system would, and
     * delivers the downloader's broadcasts.
     */
    private void runDownloader() {
        // The next started intent must be the downloader's, because the cache service started
        // nothing else since startDownload.
        Intent request = shadowOf(application).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        // onHandleIntent is called directly, so the whole download runs on the test thread before
        // this returns.
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        // Idling the main looper delivers the broadcasts the downloader posted; these are how the
        // service learns that the download ended.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadedEpisodeIsCachedShownAndDeleted() throws Exception {
        String uri = PodcastHost.getBaseUrl() + "/audio/7-1.mp3";
        assertTrue(service.startDownload(uri, false));
        // Right after startDownload, before the downloader has run, the item is only QUEUED.
        assertEquals(CacheState.QUEUED, service.getState(uri));
        runDownloader();

        File file = new File(service.getFilePath(uri));
        assertEquals(CacheState.DOWNLOADED, service.getState(uri));
        assertTrue(service.isCacheAvailable(uri));
        assertTrue(file.length() > 0);

        // A one-track playlist holding the downloaded uri lets the adapter's row show the cache
        // state that the service keeps for it.
        Playlist playlist = new Playlist.PlaylistBuilder("Podcast7/podcast_playlist_1", "Podcast7/podcast_playlist_1")
                .addTracks(new String[]{uri}, new String[]{"One"}, new String[]{""}, new String[]{"audio"}).build();
        PlaylistAdapter adapter = new PlaylistAdapter(application, null, null, playlist, service, R.layout.podcast_list_row_podcast10718);
        PlaylistAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(application), 0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals(application.getString(R.string.status_downloaded), ((TextView) holder.itemView.findViewById(R.id.status_text)).getText().toString());

        assertTrue(service.deleteCachedFile(uri));
        // Deletion completes asynchronously, so this polls up to 500 times at 10 ms (about 5 s),
        // idling the looper each time so the completion can run.
        for (int i = 0; i < 500 && file.exists(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle after the file is gone delivers anything posted in the final moment,
        // before the state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(service.isCacheAvailable(uri));
        // After deletion the item returns to READY; it is not dropped from the service's map.
        assertEquals(CacheState.READY, service.getState(uri));
    }

    @Test
    public void secondDownloadOfCachedEpisodeLeavesNoDownloadNotification() {
        String uri = PodcastHost.getBaseUrl() + "/audio/7-1.mp3";
        assertTrue(service.startDownload(uri, false));
        runDownloader();

        assertTrue(service.startDownload(uri, false));
        // Starting a download for an already cached uri must end with the service out of the
        // foreground, so no download notification is left behind.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelledDownloadStaysCancelled() {
        String uri = PodcastHost.getBaseUrl() + "/audio/7-1.mp3";
        assertTrue(service.startDownload(uri, false));
        Intent request = shadowOf(application).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // Sets the downloader's private fromUri as if it were already fetching this uri, so the
        // cancel meets a download in progress.
        ReflectionHelpers.setField(downloader, "fromUri", uri);
        service.cancelDownload(uri);
        Intent cancel = shadowOf(application).getNextStartedService();

        // The cancel first arrives through onStartCommand, the path a running downloader gets new
        // intents by, before the worker handles it.
        downloader.onStartCommand(cancel, 0, 2);
        // The worker then takes the cancel from its queue.
        downloader.onHandleIntent(cancel);
        shadowOf(Looper.getMainLooper()).idle();
        // After the cancel is handled and its broadcasts are delivered, the state must be
        // CANCELLED and not fall back to another state.
        assertEquals(CacheState.CANCELLED, service.getState(uri));
    }

    @Test
    public void htmlResponseIsNotStoredAsAudio() {
        // This address serves an html page, not audio, so the download must end in ERROR with no
        // file at the cache path.
        String uri = PodcastHost.getBaseUrl() + "/7.html";
        assertTrue(service.startDownload(uri, false));
        runDownloader();

        assertEquals(CacheState.ERROR, service.getState(uri));
        assertFalse(service.isCacheAvailable(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void fullMapDropsLeastRecentlyUsedItemAndItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // The map holds at most 2 items. The callback records each deleted key, and appends "
        // failed" when the file could not be deleted.
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.DeleteCallback() {
            @Override
            public void onFileDeleted(String key, String path, boolean success) {
                deleted.add(key + (success ? "" : " failed"));
            }
        });
        File dir = application.getCacheDir();
        for (String key : new String[]{"a", "b"}) {
            File file = new File(dir, key + ".mp3");
            file.createNewFile();
            map.setDownloadPath(key, file.getPath());
            map.setKeepOnDisk(key, true);
            map.setState(key, CacheState.DOWNLOADED);
        }
        // PLAYING makes a the most recently used item, so adding c as a third item evicts b, the
        // least recently used, and deletes b.mp3.
        map.setState("a", CacheState.PLAYING);
        map.setState("c", CacheState.DOWNLOADING);

        assertFalse(map.hasCacheItem("b"));
        assertFalse(new File(dir, "b.mp3").exists());
        // The callback ran once, for b, and its delete succeeded.
        assertEquals("[b]", deleted.toString());
        assertTrue(map.isCacheAvailable("a"));

        // The JSON is turned into text and parsed again, so the load reads serialized data and not
        // the live object; no callback is needed for the loaded map.
        AudioCacheMap loaded = AudioCacheMap.fromJson(new JSONObject(map.toJson().toString()), 2, null);
        // An item saved while DOWNLOADING loads back as QUEUED, while PLAYING loads back
        // unchanged.
        assertEquals(CacheState.QUEUED, loaded.getState("c"));
        assertEquals(CacheState.PLAYING, loaded.getState("a"));
        // getCacheKey maps a download path back to its key, which shows the path survived the
        // round trip.
        assertEquals("a", loaded.getCacheKey(new File(dir, "a.mp3").getPath()));
    }
}
