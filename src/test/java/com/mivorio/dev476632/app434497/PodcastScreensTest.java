/*
 * Runs every test once for each number in NUMBERS, against Podcast<number>, its _Episode screen
 * and its _PlaylistManager, found by name through reflection. setUp starts PodcastHost, creates
 * AudioService and AudioCacheService, and maps them as the binders for the screen's bindService
 * calls. It then opens the screen and runs the manager's load and feed expansion, so the list
 * holds the expanded episodes. Started intents are not run on their own, so helpers take them from
 * the shadow application, run them by hand and idle the main looper. tearDown deletes the first
 * episode's download and ends every started component.
 */
package com.mivorio.dev476632.app434497;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ComponentController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import podcasthost.PodcastHost;

/**
 * The 38 podcast screens, started as the home screen starts them, against the stand-in podcast
 * host: one test a job.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastScreensTest {

    /**
     * Ends with a dot, so class, action and extra names are formed by appending to it.
     */
    private static final String PACKAGE = "com.mivorio.dev476632.app434497.";
    /**
     * Space separated; screens() splits it into one test parameter per number.
     */
    private static final String NUMBERS = "10700 10718 10726 10728 10729 11099 11100 11101 11102 11103 11104 11105 11106 11107 "
            + "11108 11114 11439 11445 11519 16206 16207 16208 16209 16210 16212 16213 16214 16215 16216 16217 16232 16233 "
            + "16234 16235 19859 19860 19861 19864";
    private static final String PLAY = PACKAGE + "audio.action.PLAY";
    private static final String TRACK_INDEX = PACKAGE + "extra.TRACK_INDEX";
    /** Screens whose track info shows the episode alone, never the file's tags (as they were written). */
    private static final String EPISODE_ONLY_INFO = "10700 16207 16216 16217 16232 16233 16234 16235";
    /** Screens that show no track info when the file cannot be read (the progress dialog just closes). */
    private static final String NO_INFO_WHEN_UNREADABLE = "11101 16210";
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY = 86400000L;
    /** The context menu group the screens handle as "track info". */
    private static final int TRACK_INFO_GROUP = 6;

    /**
     * The name pattern labels each run with its screen, such as Podcast10700.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String number : NUMBERS.split(" ")) {
            screens.add(new Object[]{number});
        }
        return screens;
    }

    private final String number;
    private Application application;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private Activity screen;
    private RecyclerView list;
    /** Screens and services this test started; they are ended after it, so none outlives it. */
    private final List<ComponentController<?, ?>> started = new ArrayList<>();

    public PodcastScreensTest(String number) {
        this.number = number;
    }

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        PodcastHost.start();
        // Storage is marked as mounted before the cache service is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The services the screen binds to, as the system would hand them over.
        audioService = start(Robolectric.buildService(AudioService.class).create()).get();
        cacheService = start(Robolectric.buildService(AudioCacheService.class).create()).get();
        // bindService calls with intents equal to these get the services' own binders; the actions
        // and classes must match those of the screen's bind intents for the mapping to apply.
        Intent audioIntent = new Intent(PACKAGE + "audio.action.START", null, application, AudioService.class);
        Intent cacheIntent = new Intent(PACKAGE + "AudioCache.action.START", null, application, AudioCacheService.class);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(audioIntent,
                new ComponentName(application, AudioService.class), audioService.onBind(audioIntent));
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(application, AudioCacheService.class), cacheService.onBind(cacheIntent));

        // The manager's work runs before the list is looked up, so the adapter already holds the
        // expanded playlist.
        screen = open("Podcast" + number, null);
        runPlaylistManager();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
    }

    @After
    public void tearDown() throws Exception {
        // A download outlives the test (in the storage and the service's cache maps); none is left for the next.
        File file = new File(cacheService.getFilePath(firstUri()));
        // Waits for the deletion as well, so the next run of the test finds no file.
        cacheService.deleteCachedFile(firstUri());
        awaitDeleted(file);
        // Reverse order ends the screens before the services they bound to, which were started
        // first.
        for (int i = started.size() - 1; i >= 0; i--) {
            ComponentController<?, ?> controller = started.get(i);
            if (controller instanceof ActivityController) {
                ((ActivityController<?>) controller).pause().stop().destroy();
            } else {
                ((ServiceController<?>) controller).destroy();
            }
        }
        PodcastHost.stop();
    }

    /**
     * Records the controller so tearDown ends it, and returns it unchanged for chaining.
     */
    private <C extends ComponentController<?, ?>> C start(C controller) {
        started.add(controller);
        return controller;
    }

    /** Starts the screen of that class name as the system does, with that intent (null: a plain one). */
    private Activity open(String name, Intent intent) throws ClassNotFoundException {
        // asSubclass throws at once if the named class is not an Activity. setup takes the screen
        // through create, start and resume and makes it visible.
        return start(Robolectric.buildActivity(Class.forName(PACKAGE + name).asSubclass(Activity.class), intent)).setup().get();
    }

    /**
     * Runs the playlist manager requests the screen sent (load, then the feed expansion) and
     * delivers the manager's broadcasts; returns how many plays the screen started meanwhile.
     */
    private int runPlaylistManager() throws Exception {
        // The manager class is looked up per podcast. Only requests addressed to it are run; other
        // started intents are just consumed.
        Class<? extends IntentService> manager = Class.forName(PACKAGE + "Podcast" + number + "_PlaylistManager").asSubclass(IntentService.class);
        // Idling first lets the screen send what it had posted to the main looper.
        idle();
        int plays = 0;
        Intent request;
        // Drains every started intent. PLAY requests are counted but not run, and manager requests
        // are handled synchronously with handleIntent. Handling one may start another, such as the
        // expansion after the load, which the loop then also takes.
        while ((request = shadowOf(application).getNextStartedService()) != null) {
            if (PLAY.equals(request.getAction())) {
                plays++;
            }
            if (request.getComponent() != null && manager.getName().equals(request.getComponent().getClassName())) {
                Robolectric.buildIntentService(manager, request).create().handleIntent();
                idle();
            }
        }
        return plays;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next started service whose action or class is that name; others before it are skipped. */
    private Intent nextStartedService(String name) {
        Intent intent;
        // Skips intents until one whose action or component class equals name; the assert fails
        // once none are left.
        do {
            intent = shadowOf(application).getNextStartedService();
            assertNotNull("no " + name + " started", intent);
        } while (!name.equals(intent.getAction())
                && (intent.getComponent() == null || !name.equals(intent.getComponent().getClassName())));
        return intent;
    }

    private View row(int position) {
        // Measures and lays out the list at 480 by 1600 px so that RecyclerView binds rows;
        // without a layout, findViewHolderForAdapterPosition finds no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder.itemView;
    }

    /** Builds the row's context menu through the screen and picks the entry with that title. */
    private MenuItem contextMenuEntry(int position, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        String title = screen.getString(titleId);
        // Entries are matched by their title string, so the entry is found whatever its id or
        // position in the menu.
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no context menu entry " + title);
    }

    private String rowTitle(int position) {
        return text(row(position), R.id.title_text);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private void stream(int position) {
        screen.onContextItemSelected(contextMenuEntry(position, R.string.audio_context_menu_stream));
    }

    /**
     * Picks the track info entry of the row and waits until the screen closes its progress dialog;
     * returns the info dialog it shows then, or null when it shows none.
     */
    private View trackInfo(int position) throws InterruptedException {
        // Builds the entry directly, with group TRACK_INFO_GROUP and the row position as its item
        // id, instead of taking it from the row's menu.
        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(TRACK_INFO_GROUP, position, 0, "track info"));
        // Remembers the progress dialog's id, to tell it apart from any info dialog shown later.
        int progress = shadowOf(screen).getLastShownDialogId();
        // The file is read on a background thread; the dialogs change on the main thread.
        for (int i = 0; i < 500; i++) {
            // Polls up to 500 times at 10 ms, about 5 s.
            Thread.sleep(10);
            idle();
            Dialog dialog = shadowOf(screen).getDialogById(progress);
            if (dialog == null || !dialog.isShowing()) {
                int shown = shadowOf(screen).getLastShownDialogId();
                // If the last shown dialog is still the progress one, no info dialog followed and
                // the result is null; otherwise the info dialog's decor view is returned.
                return shown == progress ? null : shadowOf(screen).getDialogById(shown).getWindow().getDecorView();
            }
        }
        throw new AssertionError("track info still in progress");
    }

    /** Forgets the playlist the podcast's manager holds, as after the app's process was restarted. */
    private static void forgetPlaylist(String number) throws Exception {
        // Every static Playlist field of the manager class is set to null whatever its name, so
        // the next screen opened finds no held playlist.
        for (Field field : Class.forName(PACKAGE + "Podcast" + number + "_PlaylistManager").getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == Playlist.class) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }

    /**
     * Closes the screen (it saves its list as it stops), stamps the saved list with that time and
     * renames its first episode, then opens the screen again and runs its manager.
     */
    private void reopenWithSavedList(long timestamp) throws Exception {
        // Only the screen's own controller is ended and removed, so tearDown does not end it
        // twice. The break stops the loop before it continues over the list it just changed.
        for (ComponentController<?, ?> controller : started) {
            if (controller.get() == screen) {
                ((ActivityController<?>) controller).pause().stop().destroy();
                started.remove(controller);
                break;
            }
        }
        // Runs any manager request the closing screen sent, before the saved file is read.
        runPlaylistManager();
        File file = application.getFileStreamPath("Podcast" + number + "_playlist.json");
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The stamp is overwritten and Episode 3 is renamed, so a reopened list that shows Saved
        // episode can only have read this file.
        saved.put("timestamp", timestamp);
        Files.write(file.toPath(), saved.toString().replace("Episode 3", "Saved episode").getBytes(StandardCharsets.UTF_8));

        screen = open("Podcast" + number, null);
        runPlaylistManager();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
    }

    @Test
    public void listShowsTheFeedExpandedEpisodesAndThePlainEpisode() {
        // The expected title resource is looked up by name, Podcast<number>_activity_title.
        assertEquals(screen.getString(screen.getResources().getIdentifier("Podcast" + number + "_activity_title", "string", screen.getPackageName())),
                String.valueOf(screen.getTitle()));
        // The rows are the expanded feed episodes followed by the plain episode, which sits at
        // index EPISODES.
        assertEquals(PodcastHost.EPISODES + 1, list.getAdapter().getItemCount());
        assertEquals("Episode 3", rowTitle(0));
        assertEquals("Podcast " + number + " episode 1", rowTitle(PodcastHost.EPISODES));
    }

    @Test
    public void streamStartsTheAudioServiceOnTheScreensPlaylist() {
        stream(1);

        // The PLAY request goes to AudioService with the streamed row's index.
        Intent play = nextStartedService(PLAY);
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra(TRACK_INDEX, -1));
        // The screen hands its playlist to the bound service with the current index already set to
        // the streamed row.
        Playlist playlist = audioService.getPlaylist();
        assertEquals(PodcastHost.EPISODES + 1, playlist.size());
        assertEquals(rowTitle(1), playlist.getItem(1).title);
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void controlsSendTheirCommandsToTheAudioServiceAndSetRepeat() {
        stream(1);
        // Clears the intents sent so far, so each button's command is looked for only among what
        // that button started.
        shadowOf(application).clearStartedServices();

        int[] buttons = {R.id.pause, R.id.play, R.id.next, R.id.prev, R.id.stop};
        String[] actions = {audioService.getPauseAction(), audioService.getPlayAction(), audioService.getNextAction(),
                audioService.getPreviousAction(), audioService.getStopAction()};
        // buttons and actions are paired by index, and each click must start AudioService with its
        // own action.
        for (int i = 0; i < buttons.length; i++) {
            screen.findViewById(buttons[i]).performClick();
            assertEquals(AudioService.class.getName(), nextStartedService(actions[i]).getComponent().getClassName());
        }

        // Each click on the repeat indicator moves one step, through ONE_TRACK and ALL_TRACKS,
        // ending back at OFF.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[]{Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(mode, audioService.getPlaylist().repeatMode);
        }
        // The menu item sets ALL_TRACKS directly, without cycling.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getPlaylist().repeatMode);
    }

    @Test
    public void shuffleIndicatorTurnsShuffleOnAndOff() {
        stream(1);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getPlaylist().shuffleMode);
        // Each change of the shuffle mode also shows a toast naming the new mode.
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService.getPlaylist().shuffleMode);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatAndShuffleSurviveARefresh() throws Exception {
        stream(1);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        screen.findViewById(R.id.indicator_shuffle).performClick();

        // The refresh has the manager expand the feed again; the modes set before it must be found
        // on the service's playlist afterwards.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        runPlaylistManager();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getPlaylist().shuffleMode);
    }

    /** The track a launch asks to play is played once, not again when the screen is recreated. */
    @Test
    public void autoPlayTrackIsNotPlayedAgainWhenTheScreenIsRecreated() throws Exception {
        // Clears earlier intents, so only the plays of this launch are counted.
        shadowOf(application).clearStartedServices();
        ActivityController<? extends Activity> controller = start(Robolectric.buildActivity(
                Class.forName(PACKAGE + "Podcast" + number).asSubclass(Activity.class), new Intent().putExtra("AutoPlayTrack", 1))).setup();
        // runPlaylistManager counts the PLAY requests it drains; the AutoPlayTrack extra must give
        // exactly one.
        assertEquals(1, runPlaylistManager());
        // The play is stopped by calling onStartCommand directly, so the recreated screen meets a
        // stopped service.
        audioService.onStartCommand(new Intent(audioService.getStopAction()), 0, 1);

        // recreate keeps the launch intent with its AutoPlayTrack extra, yet the new screen must
        // send no second PLAY.
        controller.recreate();
        assertEquals(0, runPlaylistManager());
    }

    @Test
    public void tapOpensTheEpisodeScreenWhosePlayPlaysThatEpisode() throws Exception {
        row(2).performClick();
        Intent request = shadowOf(screen).getNextStartedActivity();
        assertEquals(PACKAGE + "Podcast" + number + "_Episode", request.getComponent().getClassName());
        // The episode screen gets the row index in a TRACK_INDEX extra without the package prefix.
        assertEquals(2, request.getIntExtra("TRACK_INDEX", -1));

        Activity episode = open("Podcast" + number + "_Episode", request);
        // Row 2 of the expanded list is Episode 1.
        assertEquals("Episode 1", text(episode, R.id.title_text));
        assertTrue(text(episode, R.id.date_text).length() > 0);
        assertTrue(text(episode, R.id.description_text).length() > 0);

        // Clears the intents, so the PLAY found next comes from the episode's play button.
        shadowOf(application).clearStartedServices();
        episode.findViewById(R.id.play).performClick();
        assertEquals(2, nextStartedService(PLAY).getIntExtra(TRACK_INDEX, -1));
        assertEquals("Episode 1", audioService.getPlaylist().getItem(2).title);
    }

    /** Back in the list from an episode being played, the service's playlist still points at that episode. */
    @Test
    public void listOpenedAgainKeepsThePlayingEpisodeAsTheServicesCurrentOne() throws Exception {
        // Every source gets a 5000 ms duration here, so the episode is still playing when the list
        // opens again.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        row(2).performClick();
        Activity episode = open("Podcast" + number + "_Episode", shadowOf(screen).getNextStartedActivity());
        shadowOf(application).clearStartedServices();
        episode.findViewById(R.id.play).performClick();
        // The PLAY is delivered by hand, since started intents are not run on their own.
        audioService.onStartCommand(nextStartedService(PLAY), 0, 1);

        // Opening the list again and running its manager must leave the service's current index at
        // 2.
        open("Podcast" + number, null);
        runPlaylistManager();
        assertEquals(2, audioService.getPlaylist().getCurrentIndex());
    }

    /**
     * A playlist's owner is the screen prefix of its name, or of its id when the screen set only
     * the id; an episode screen with no playlist of its own takes up the service's only when its
     * class name contains that owner.
     */
    @Test
    public void episodeScreenAdoptsTheServicesPlaylistOnlyWhenItIsItsOwnPodcasts() throws Exception {
        String[] numbers = NUMBERS.split(" ");
        // other is the number after this one in NUMBERS, wrapping from the last to the first, so
        // it always differs from number.
        String other = numbers[(Arrays.asList(numbers).indexOf(number) + 1) % numbers.length];
        stream(1);
        String playing = rowTitle(1);
        // Both managers drop their held playlists, so each episode screen opens without one and
        // can only find the service's.
        forgetPlaylist(other);
        forgetPlaylist(number);

        // Another podcast's episode screen, opened without a playlist of its own, leaves this one alone.
        Activity foreign = open("Podcast" + other + "_Episode", null);
        assertNotEquals(playing, text(foreign, R.id.title_text));

        // This podcast's episode screen takes it up and shows the episode being played.
        Activity own = open("Podcast" + number + "_Episode", null);
        assertEquals(playing, text(own, R.id.title_text));
    }

    @Test
    public void shareSendsTheEpisodeTitleAndAddress() {
        // Row 0 is Episode 3, so the shared text must hold that title and the address ending in
        // <number>-3.mp3.
        screen.onContextItemSelected(contextMenuEntry(0, R.string.audio_context_menu_share));

        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Episode 3"));
        assertTrue(text, text.contains(PodcastHost.getBaseUrl() + "/audio/" + number + "-3.mp3"));
    }

    @Test
    public void trackInfoShowsTheTagsOfTheEpisodeFile() throws Exception {
        View info = trackInfo(0);
        assertEquals("Episode 3", text(info, R.id.title_text));
        // String.contains is an exact test here, since every number has five digits and no number
        // in the list holds a space.
        if (EPISODE_ONLY_INFO.contains(number)) {
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        } else {
            // The other screens show the artist, the album and the year read from the file's tags.
            assertEquals("Stand-in Host", text(info, R.id.artist_text));
            assertEquals("Podcast " + number, text(info, R.id.album_text));
            assertEquals("2024", text(info, R.id.year_text));
        }
    }

    @Test
    public void trackInfoOfAnUnreachableFileShowsTheEpisodeAlone() throws Exception {
        // With the host stopped, the episode file cannot be read.
        PodcastHost.stop();
        View info = trackInfo(0);
        // These screens show no dialog after the progress one, so trackInfo gives null; the others
        // show the title with the tag fields hidden.
        if (NO_INFO_WHEN_UNREADABLE.contains(number)) {
            assertNull(info);
        } else {
            assertEquals("Episode 3", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
            assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        }
    }

    /** Picks download on the first row and returns the request the downloader gets. */
    private Intent requestDownload() {
        screen.onContextItemSelected(contextMenuEntry(0, R.string.audio_context_menu_download));
        Intent download = nextStartedService(FileDownloader.class.getName());
        // The downloader's request carries the source address in the FROM_URI extra, which must be
        // the first row's.
        assertEquals(firstUri(), download.getStringExtra(PACKAGE + "extra.FROM_URI"));
        return download;
    }

    private static void runDownload(Intent download) {
        // onHandleIntent runs the download on the test thread; the idle then delivers its
        // broadcasts to the cache service.
        Robolectric.buildService(FileDownloader.class, download).create().get().onHandleIntent(download);
        idle();
    }

    private String firstUri() {
        // Row 0, Episode 3, is served at /audio/<number>-3.mp3.
        return PodcastHost.getBaseUrl() + "/audio/" + number + "-3.mp3";
    }

    /** Waits until the file is deleted (it is, on a background thread). */
    private static void awaitDeleted(File file) throws InterruptedException {
        // Polls up to 500 times at 10 ms, idling the looper each time so the deletion's callback
        // can run.
        for (int i = 0; i < 500 && file.exists(); i++) {
            Thread.sleep(10);
            idle();
        }
        // A final idle delivers anything the deletion posted just as the file went.
        idle();
    }

    private Activity openFirstEpisode() throws Exception {
        row(0).performClick();
        return open("Podcast" + number + "_Episode", shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void downloadedEpisodeShowsItsStateAndDeleteRemovesTheFile() throws Exception {
        String uri = firstUri();
        runDownload(requestDownload());

        File file = new File(cacheService.getFilePath(uri));
        assertTrue(file.exists());
        // The row's status text reflects the finished download without the screen being reopened.
        assertEquals(screen.getString(R.string.status_downloaded), text(row(0), R.id.status_text));

        // The list screen comes back; its cache refresh (run at once here) keeps the download.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ((ActivityController<?>) started.get(started.size() - 1)).pause().stop().restart().resume();
        // Idles so that the results the resumed screen posted reach the list before the row is
        // read.
        idle();
        assertEquals(screen.getString(R.string.status_downloaded), text(row(0), R.id.status_text));

        // Delete from the row's context menu removes the file and the cache entry.
        screen.onContextItemSelected(contextMenuEntry(0, R.string.audio_context_menu_delete));
        awaitDeleted(file);
        assertFalse(file.exists());
        assertFalse(cacheService.isCacheAvailable(uri));
    }

    @Test
    public void downloadedEpisodesScreenOffersDeleteInItsMenuWhichRemovesTheFile() throws Exception {
        runDownload(requestDownload());
        File file = new File(cacheService.getFilePath(firstUri()));
        Activity episode = openFirstEpisode();

        // The options menu is built and prepared by hand. For a downloaded episode, download is
        // hidden and delete is shown.
        MenuBuilder menu = new MenuBuilder(episode);
        episode.onCreateOptionsMenu(menu);
        episode.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.download).isVisible());
        assertTrue(menu.findItem(R.id.delete).isVisible());
        episode.onOptionsItemSelected(menu.findItem(R.id.delete));
        awaitDeleted(file);
        assertFalse(file.exists());
    }

    /** A download ending on an episode's screen while the service plays another keeps the episode's progress. */
    @Test
    public void downloadEndingWhileAnotherEpisodePlaysKeepsTheEpisodesProgress() throws Exception {
        // Every source gets a 5000 ms duration, so the streamed row keeps playing while the
        // download finishes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        Intent download = requestDownload();
        // Progress of 3000 ms is stored for the first episode before row 1 starts playing, so
        // another episode is current when the download ends on Episode 3's screen.
        cacheService.setProgress(firstUri(), 3000);
        stream(1);
        audioService.onStartCommand(nextStartedService(PLAY), 0, 1);
        idle();
        openFirstEpisode();

        runDownload(download);
        assertTrue(cacheService.isCacheAvailable(firstUri()));
        // The stored progress must survive the download's completion.
        assertEquals(3000, cacheService.getProgress(firstUri()));
    }

    @Test
    public void refreshExpandsTheFeedAgain() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // peek leaves the intent in the queue, so runPlaylistManager still runs it.
        Intent expand = shadowOf(application).peekNextStartedService();
        assertEquals(PACKAGE + "Podcast" + number + "_PlaylistManager", expand.getComponent().getClassName());
        assertTrue(expand.getAction(), expand.getAction().endsWith("PlaylistManager.action.EXPAND"));

        runPlaylistManager();
        assertEquals(PodcastHost.EPISODES + 1, list.getAdapter().getItemCount());
        assertEquals("Episode 3", rowTitle(0));
    }

    /**
     * A saved list within the max age (a day) is shown as it is, without fetching; one older than
     * that, or stamped in the future, is stale: the feed is expanded again and saved.
     */
    @Test
    public void savedListIsShownWhileFreshAndExpandedAgainWhenStale() throws Exception {
        PodcastHost.stop();
        // Saved an hour ago (DAY / 24) while the host is stopped: the fresh list is shown as
        // saved, so row 0 reads Saved episode.
        reopenWithSavedList(System.currentTimeMillis() - DAY / 24);
        assertEquals("Saved episode", rowTitle(0));
        PodcastHost.start();

        // Two days old, or one day ahead, are both stale. The feed is fetched again, Saved episode
        // is replaced, and the file is saved anew with a timestamp no earlier than the reopen.
        for (long offset : new long[]{-2 * DAY, DAY}) {
            long before = System.currentTimeMillis();
            reopenWithSavedList(before + offset);
            assertEquals("Episode 3", rowTitle(0));
            assertEquals(PodcastHost.EPISODES + 1, list.getAdapter().getItemCount());
            File file = application.getFileStreamPath("Podcast" + number + "_playlist.json");
            JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            assertTrue(saved.getLong("timestamp") >= before);
            assertFalse(saved.toString().contains("Saved episode"));
        }
    }

    /** Adds the status of each broadcast of that name from the screen's playlist manager to statuses. */
    private BroadcastReceiver listen(String broadcast, List<String> statuses) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra(PACKAGE + "PlaylistManager.extra.STATUS"));
            }
        };
        // The action holds the podcast number, so only this screen's manager broadcasts are
        // caught.
        IntentFilter filter = new IntentFilter(PACKAGE + "Podcast" + number + ".PlaylistManager.broadcast." + broadcast);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(receiver, filter);
        return receiver;
    }

    @Test
    public void savedListThatIsNoPlaylistIsReportedAsALoadErrorAndTheListStillShows() throws Exception {
        List<String> statuses = new ArrayList<>();
        BroadcastReceiver notLoaded = listen("PLAYLIST_NOT_LOADED", statuses);
        // Overwrites the saved list with text that is not a playlist, before the screen is opened
        // again.
        Files.write(application.getFileStreamPath("Podcast" + number + "_playlist.json").toPath(), "no playlist".getBytes(StandardCharsets.UTF_8));

        screen = open("Podcast" + number, null);
        runPlaylistManager();
        // Unregistered before the asserts, so the receiver does not outlive the test.
        LocalBroadcastManager.getInstance(application).unregisterReceiver(notLoaded);
        assertEquals(Arrays.asList(PlaylistStatus.ERROR_LOADING.name()), statuses);
        // The load fails once with ERROR_LOADING, yet the list still has EPISODES + 1 rows.
        assertEquals(PodcastHost.EPISODES + 1, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void refreshWithTheFeedUnreadableReportsTheErrorAndKeepsTheList() throws Exception {
        List<String> statuses = new ArrayList<>();
        BroadcastReceiver errors = listen("ERROR", statuses);
        // With the host stopped, the refresh's feed expansion fails.
        PodcastHost.stop();

        shadowOf(screen).clickMenuItem(R.id.refresh);
        runPlaylistManager();
        LocalBroadcastManager.getInstance(application).unregisterReceiver(errors);
        // A single ERROR_EXPANDING status is broadcast, and the earlier list stays, with Episode 3
        // first.
        assertEquals(Arrays.asList(PlaylistStatus.ERROR_EXPANDING.name()), statuses);
        assertEquals(PodcastHost.EPISODES + 1, list.getAdapter().getItemCount());
        assertEquals("Episode 3", rowTitle(0));
    }

    @Test
    public void menuOpensThePreferences() {
        shadowOf(screen).clickMenuItem(R.id.preferences);
        // The preferences item starts PodcastPreferences.
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
