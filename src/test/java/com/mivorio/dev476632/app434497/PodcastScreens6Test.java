package com.mivorio.dev476632.app434497;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

import podcasthost.PodcastHost;

/**
 * The podcast screens of issue 6, started as the home screen starts them, against the stand-in
 * podcast host.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastScreens6Test {

    private static final String PACKAGE = "com.mivorio.dev476632.app434497.";
    /** The context menu group the screens handle as "track info". */
    private static final int TRACK_INFO_GROUP = 6;

    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"10700"}, {"10718"}, {"10726"}, {"10728"}, {"10729"}, {"11099"},
                {"11100"},
                {"11101"},
                {"11102"},
                {"11103"}});
    }

    private final String number;
    private Application application;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private Activity screen;
    private RecyclerView list;

    public PodcastScreens6Test(String number) {
        this.number = number;
    }

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        PodcastHost.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The services the screen binds to, as the system would hand them over.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent audioIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, application, AudioService.class);
        Intent cacheIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, application, AudioCacheService.class);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(audioIntent,
                new ComponentName(application, AudioService.class), audioService.onBind(audioIntent));
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(application, AudioCacheService.class), cacheService.onBind(cacheIntent));

        screen = Robolectric.buildActivity(screenClass("Podcast" + number)).setup().get();
        runPlaylistManager();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
    }

    @After
    public void tearDown() {
        PodcastHost.stop();
    }

    private static Class<? extends Activity> screenClass(String name) throws ClassNotFoundException {
        return Class.forName(PACKAGE + name).asSubclass(Activity.class);
    }

    /**
     * Runs the playlist manager requests the screen sent (load, then the feed expansion) and
     * delivers the manager's broadcasts.
     */
    private void runPlaylistManager() throws Exception {
        Class<? extends IntentService> manager = Class.forName(PACKAGE + "Podcast" + number + "_PlaylistManager").asSubclass(IntentService.class);
        idle();
        Intent request;
        while ((request = shadowOf(application).getNextStartedService()) != null) {
            if (request.getComponent() != null && manager.getName().equals(request.getComponent().getClassName())) {
                Robolectric.buildIntentService(manager, request).create().handleIntent();
                idle();
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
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
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no context menu entry " + title);
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.title_text)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void screenListsTheFeedEpisodesAndThePlainEpisode() {
        assertEquals(screen.getString(screen.getResources().getIdentifier("Podcast" + number + "_activity_title", "string", screen.getPackageName())),
                String.valueOf(screen.getTitle()));
        assertEquals(PodcastHost.EPISODES + 1, list.getAdapter().getItemCount());
        assertEquals("Episode 3", rowTitle(0));
        assertEquals("Podcast " + number + " episode 1", rowTitle(PodcastHost.EPISODES));
    }

    @Test
    public void streamingAnEpisodeStartsTheAudioServiceOnTheScreensPlaylist() {
        screen.onContextItemSelected(contextMenuEntry(1, R.string.audio_context_menu_stream));

        Intent play = shadowOf(application).getNextStartedService();
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        assertEquals("com.mivorio.dev476632.app434497.audio.action.PLAY", play.getAction());
        assertEquals(1, play.getIntExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1));
        Playlist playlist = audioService.getPlaylist();
        assertEquals(PodcastHost.EPISODES + 1, playlist.size());
        assertEquals(rowTitle(1), playlist.getItem(1).title);
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void tapOpensTheEpisodeScreenWithThatEpisode() throws Exception {
        row(2).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(PACKAGE + "Podcast" + number + "_Episode", open.getComponent().getClassName());
        assertEquals(2, open.getIntExtra("TRACK_INDEX", -1));

        Activity episode = Robolectric.buildActivity(screenClass("Podcast" + number + "_Episode"), open).setup().get();
        assertEquals("Episode 1", text(episode.getWindow().getDecorView(), R.id.title_text));
        assertTrue(text(episode.getWindow().getDecorView(), R.id.date_text).length() > 0);
        assertTrue(text(episode.getWindow().getDecorView(), R.id.description_text).length() > 0);

        // Play on the episode screen plays that episode of the screen's playlist.
        shadowOf(application).clearStartedServices();
        episode.findViewById(R.id.play).performClick();
        Intent play;
        do {
            play = shadowOf(application).getNextStartedService();
            assertNotNull("no PLAY command", play);
        } while (!"com.mivorio.dev476632.app434497.audio.action.PLAY".equals(play.getAction()));
        assertEquals(2, play.getIntExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1));
        assertEquals("Episode 1", audioService.getPlaylist().getItem(2).title);
    }

    @Test
    public void shareSendsTheEpisodeTitleAndAddress() {
        screen.onContextItemSelected(contextMenuEntry(0, R.string.audio_context_menu_share));

        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Episode 3"));
        assertTrue(text, text.contains(PodcastHost.getBaseUrl() + "/audio/" + number + "-3.mp3"));
    }

    /** Picks the track info entry of the row and waits for the info dialog. */
    private View trackInfo(int position) throws InterruptedException {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onContextItemSelected(menu.add(TRACK_INFO_GROUP, position, 0, "track info"));
        // The tags are read on a background thread; the dialog follows on the main thread.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog.getWindow().getDecorView();
            }
        }
        throw new AssertionError("no track info dialog");
    }

    @Test
    public void trackInfoShowsTheEpisode() throws Exception {
        View info = trackInfo(0);
        assertEquals("Episode 3", text(info, R.id.title_text));
    }

    @Test
    public void controlsSendTheirCommandsToTheAudioService() {
        screen.onContextItemSelected(contextMenuEntry(1, R.string.audio_context_menu_stream));
        shadowOf(application).clearStartedServices();

        int[] buttons = {R.id.pause, R.id.play, R.id.next, R.id.prev, R.id.stop};
        String[] actions = {audioService.getPauseAction(), audioService.getPlayAction(), audioService.getNextAction(),
                audioService.getPreviousAction(), audioService.getStopAction()};
        for (int i = 0; i < buttons.length; i++) {
            screen.findViewById(buttons[i]).performClick();
            Intent command = shadowOf(application).getNextStartedService();
            assertEquals(AudioService.class.getName(), command.getComponent().getClassName());
            assertEquals(actions[i], command.getAction());
        }

        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getPlaylist().repeatMode);
    }

    @Test
    public void downloadedEpisodeShowsItsStateAndIsDeleted() throws Exception {
        String uri = PodcastHost.getBaseUrl() + "/audio/" + number + "-3.mp3";
        screen.onContextItemSelected(contextMenuEntry(0, R.string.audio_context_menu_download));
        Intent download = shadowOf(application).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        Robolectric.buildService(FileDownloader.class, download).create().get().onHandleIntent(download);
        idle();

        File file = new File(cacheService.getFilePath(uri));
        assertTrue(file.exists());
        assertEquals(screen.getString(R.string.status_downloaded), text(row(0), R.id.status_text));

        screen.onContextItemSelected(contextMenuEntry(0, R.string.audio_context_menu_delete));
        for (int i = 0; i < 500 && file.exists(); i++) {
            Thread.sleep(10);
            idle();
        }
        idle();
        assertFalse(file.exists());
        assertFalse(cacheService.isCacheAvailable(uri));
    }

    @Test
    public void refreshExpandsTheFeedAgain() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Intent expand = shadowOf(application).peekNextStartedService();
        assertEquals(PACKAGE + "Podcast" + number + "_PlaylistManager", expand.getComponent().getClassName());
        assertTrue(expand.getAction(), expand.getAction().endsWith("PlaylistManager.action.EXPAND"));

        runPlaylistManager();
        assertEquals(PodcastHost.EPISODES + 1, list.getAdapter().getItemCount());
        assertEquals("Episode 3", rowTitle(0));
    }

    @Test
    public void menuOpensThePreferences() {
        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
