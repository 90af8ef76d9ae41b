/*
 * Tests Playlist together with its builder and loader. Feed entries are fetched from PodcastHost
 * and expanded into episodes, RSS items are parsed into tracks, and playlists are saved to and
 * loaded from the app's private files. Next and previous are checked against the repeat and
 * shuffle modes. PodcastHost is started before each test and stopped after; one test stops it
 * early to make a feed unreachable.
 */
package com.mivorio.dev476632.app434497;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        PodcastHost.start();
    }

    @After
    public void tearDown() {
        PodcastHost.stop();
    }

    /**
     * Only uris and types are given: the titles and descriptions are arrays of nulls of the same
     * length. build returns null when a feed cannot be expanded.
     */
    private static Playlist build(String[] files, String[] types) {
        return new Playlist.PlaylistBuilder("Podcast1/podcast_playlist_1", "Podcast1/podcast_playlist_1")
                .addTracks(files, new String[files.length], new String[files.length], types).build();
    }

    @Test
    public void feedEntryExpandsIntoTheFeedsEpisodesWithDates() {
        String base = PodcastHost.getBaseUrl();
        // The feed entry is replaced by its episodes, starting with episode 3, and the plain audio
        // entry follows them, so the size is EPISODES + 1.
        Playlist playlist = build(new String[]{base + "/feed/7.xml", base + "/audio/7-1.mp3"}, new String[]{"feed", "audio"});

        assertNotNull(playlist);
        assertEquals(PodcastHost.EPISODES + 1, playlist.size());
        assertEquals(base + "/audio/7-3.mp3", playlist.getUri(0));
        assertEquals("Episode 3", playlist.getItem(0).title);
        assertTrue(playlist.getItem(0).isDownloadable());
        // The parsed date is read in GMT, so the year and day do not shift with the test machine's
        // time zone.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTime(DateParser.parse(playlist.getItem(0).date));
        assertEquals(2024, calendar.get(Calendar.YEAR));
        assertEquals(3, calendar.get(Calendar.DAY_OF_MONTH));
        // With EPISODES expanded rows first, the plain entry sits at index 3.
        assertEquals(base + "/audio/7-1.mp3", playlist.getUri(3));
        // ownerName is the part of the id before '/'.
        assertEquals("Podcast1", playlist.ownerName);
    }

    @Test
    public void unreachableFeedGivesNoPlaylist() {
        // With the host stopped the feed fetch fails, and build gives null instead of a playlist
        // without the feed.
        PodcastHost.stop();
        assertNull(build(new String[]{PodcastHost.getBaseUrl() + "/feed/7.xml"}, new String[]{"feed"}));
    }

    @Test
    public void feedItemsKeepABadDateAndNeedAnEnclosure() throws Exception {
        // Has two items: one with an unparsable pubDate and an enclosure, one with a valid date
        // but no enclosure.
        String feed = "<rss version=\"2.0\"><channel><title>T</title>"
                + "<item><title>A</title><pubDate>sometime soon</pubDate><enclosure url=\"http://h/a.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>No audio</title><pubDate>Mon, 01 Jan 2024 08:00:00 GMT</pubDate></item>"
                + "</channel></rss>";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        builder.parseFeed(new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)));
        Playlist playlist = builder.build();

        // Only the item with an enclosure is kept, and its date text is stored as written even
        // though DateParser cannot parse it.
        assertEquals(1, playlist.size());
        assertEquals("sometime soon", playlist.getItem(0).date);
        assertNull(DateParser.parse(playlist.getItem(0).date));
    }

    @Test
    public void savedPlaylistLoadsAgainWithItsTimestamp() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast1/podcast_playlist_1", "Podcast1/podcast_playlist_1");
        // activityClassName is set on the builder before build, and it must survive the save and
        // the load.
        builder.activityClassName = "com.mivorio.dev476632.app434497.Podcast1_Episode";
        Playlist playlist = builder.addTracks(new String[]{"http://h/1.mp3", "http://h/live"}, new String[]{"One", "Live"},
                new String[]{"d1", "d2"}, new String[]{"audio", "live"}).build();
        // Index 1 is saved as the current one; before is taken ahead of the save to bound the
        // stored timestamp from below.
        playlist.setCurrentIndex(1);
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test_playlist.json");
        // getPlaylist gives the playlist built from what load read.
        Playlist loaded = loader.getPlaylist(context);

        assertFalse(loader.hasFailed());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        // matches compares the loaded tracks with the saved ones; the live type of track 1 and the
        // current index are checked separately.
        assertTrue(loaded.matches(playlist));
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(loaded.getCurrentItem().isLiveStream());
        assertEquals(builder.activityClassName, loaded.activityClassName);
    }

    @Test
    public void missingOrBrokenPlaylistFileIsReported() throws Exception {
        try {
            // A missing file makes load throw FileNotFoundException; reaching fail means it did
            // not throw.
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // The file holds JSON cut off after its first key.
        FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE);
        out.write("{\"timestamp\":".getBytes(StandardCharsets.UTF_8));
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Broken JSON does not throw from load; the loader records the failure, which hasFailed
        // reports.
        loader.load(context, "broken.json");
        assertTrue(loader.hasFailed());
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist playlist = build(new String[]{"http://h/0.mp3", "http://h/1.mp3", "http://h/2.mp3"}, new String[]{"audio", "audio", "audio"});

        // With repeat and shuffle off, previous at 0 and next at the last index return false and
        // leave the index as it was. The two successful steps end at 2.
        assertFalse(playlist.previous());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());

        // ONE_TRACK makes a completion return true without moving off index 2.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS wraps both ways: next from 2 gives 0, and previous from 0 gives 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // Shuffle without repeat visits each index once. next returns false after all 3 have
        // played, and a repeated index would fail the add.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        while (playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(3, played.size());

        // A new shuffle pass does not start with the track that ended the last one.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        int last = playlist.getCurrentIndex();
        // This call has to start a new pass, since all three tracks have already played in this
        // one.
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertTrue(last != playlist.getCurrentIndex());
    }
}
