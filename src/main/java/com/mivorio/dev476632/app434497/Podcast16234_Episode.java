/*
 * Shows one podcast episode from a loaded playlist and drives its playback and offline caching
 * through two bound services, an audio player service and an audio cache service. The activity
 * treats playlist and trackIndex as the episode on screen. It compares them with the audio
 * service's playlist and track to decide whether that episode is the one actually playing. User
 * actions from the buttons, the context menu and the options menu become service method calls when
 * a service is bound, or start-service intents otherwise. Local broadcasts from the audio service,
 * the cache service and the file downloader come back through three receivers, which update the
 * seek bar, status text, play/pause buttons and menu items. onStart loads the playlist, binds both
 * services and registers the receivers, and onStop saves the cache, unbinds and unregisters, so
 * this setup is repeated each time the screen becomes visible.
 */
package com.mivorio.dev476632.app434497;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev476632.app434497.CacheItem.CacheState;

import java.util.Date;

/**
 * Extends MivorioActivity and overrides its hooks near the end of the class: content view, toolbar
 * swatch colours, analytics names, parent reachability and ad loading.
 */
public class Podcast16234_Episode extends MivorioActivity {
    /**
     * Shared by all instances of this screen; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static MivorioActivity.ParentChecker accessChecker = new MivorioActivity.ParentChecker();
    /**
     * Read before any download entry is offered. When false, the context menu leaves out download
     * and download-and-play, and the options menu hides download, cancel and delete together.
     */
    private static boolean downloadEnabled = true;

    /**
     * Starts at -1 so onCreate fills it once from AppUtils.getActivityIndex; showEpisode later
     * passes it to AppUtils.getAppName.
     */
    int themeColor = -1;

    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    /**
     * Index of the episode on screen within playlist, or -1 until showEpisode accepts an index.
     * Most helpers reach the current episode through playlist.getItem(trackIndex). The value is
     * saved under "Track" in onSaveInstanceState and read back in onCreate.
     */
    private int trackIndex = -1;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean shareEnabled = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    private AudioService audioService;
    /**
     * True only after onServiceConnected received a non-null service, and reset by
     * onServiceDisconnected and onStop.
     */
    private boolean audioBound;
    /**
     * Set when bindService is called, before the connection arrives, so onStart does not bind a
     * second time while a bind is pending. onStop unbinds when either flag is set.
     */
    private boolean audioBindRequested;

    /**
     * Play mode used by the play button and context item 15. onStart replaces the STREAM default
     * with the user's preference each time.
     */
    private PlayMode playerType = PlayMode.STREAM;

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Guards the start-and-bind of the cache service in onStart, so it runs once until onStop
     * clears both this flag and cacheServiceBound.
     */
    private boolean cacheServiceStarted;

    /**
     * Runs the delayed status restore after a DELETED broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * Current phase of the blinking time label; each blink tick uses it and then inverts it.
     */
    private boolean statusVisible;

    // Toggles the current time view on every tick so it blinks.
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until setCurrentTime has looked up the view. Because statusVisible
            // starts false, the first tick hides the label and later ticks alternate between shown
            // and hidden.
            if (timeCurrentView != null) {
                if (statusVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                statusVisible = !statusVisible;
            }
        }
    });

    private int toolbarColor;
    /**
     * Colour applied as a filter to the play and pause icons and as the text colour of the time,
     * status, track and date labels. applyTintColor overwrites it when given an explicit colour,
     * or when the toolbar theme resolves one; otherwise this initial value stays.
     */
    private int tintColor = -536870913;

    private SeekBar seekBar;
    private TextView statusTextView;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * The menu items are looked up in onCreateOptionsMenu and are null before the menu exists, so
     * every method that toggles them null-checks first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;

    /**
     * Each receiver field is non-null only while that receiver is registered, from onStart until
     * onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * A single instance of each listener is reused, so updatePlayControls can point the whole
     * buttons area at whichever action matches the current state.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * Connection to the audio service. On connect it reconciles this screen's playlist with the
     * one the service holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service. A null get() result leaves audioBound
            // false, and the callback then does nothing further.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService != null) {
                audioBound = true;
                // Brings the seek bar, time labels and play/pause buttons in line with the service
                // before the playlist is reconciled below.
                updateSeekBar();

                // Check the current audioService state
                if (playlist != null) {
                    // There are three cases. If the service has no list, it gets ours. If it holds
                    // the same list, we adopt the service's instance so both sides share its
                    // current index and state. If it holds a different list, ours replaces it only
                    // when nothing in it is active.
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        // Player type 2 is the same value this activity sends in every PLAYER_TYPE
                        // extra, and the value AudioServiceReceiver requires before it reacts to
                        // STATE_CHANGED.
                        audioService.playerType = 2;
                    } else if (playlist.isSamePlaylist(serviceList)) {
                        // Sync current and selected playlists with the one used by the audio audioService
                        playlist = serviceList;
                    } else {
                        // Only replace the service's playlist when nothing is active in it
                        AudioService.PlaybackState state = serviceList.state;
                        // Preparing, Playing and Paused count as active; Stopped, for example,
                        // lets this screen's list take over the service.
                        if (state != AudioService.PlaybackState.Preparing && state != AudioService.PlaybackState.Playing && state != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                    // Goto-track visibility depends on the service's playlist, which may have just
                    // changed, so the options menu is rebuilt.
                    supportInvalidateOptionsMenu();
                    // When the episode on screen is the service's paused current item, the blink
                    // is stopped so the time label stays still.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            stopBlink();
                        }
                    }
                } else {
                    // Loaded activity directly.
                    Playlist serviceList = audioService.getPlaylist();
                    // Only a non-empty list whose player type is 2, the value this activity
                    // assigns, is considered for adoption.
                    if (serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == 2) {
                        // Adopt the service's playlist if it belongs to this activity
                        String name = getClass().getName();
                        // The list is taken if the full class name equals its activityClassName, or
                        // contains its ownerName.
                        if (name.equals(serviceList.activityClassName) || name.contains(serviceList.ownerName)) {
                            playlist = serviceList;
                            // showEpisode sets trackIndex to the service's current index and
                            // refreshes every view for it.
                            showEpisode(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // Runs when the service connection is lost unexpectedly; onStop clears the same fields
            // on a normal unbind.
            audioBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // Marked bound even when get() returns null, so onStart will not start or bind again
            // until onStop resets the flag.
            cacheServiceBound = true;

            if (cacheService != null) {
                // Selects the shared cache data file and preloads this podcast's own file. The
                // LOADED branch of AudioCacheServiceReceiver checks for these same two names.
                cacheService.setActiveFile("audio_cache.dat");
                cacheService.preloadFile("Podcast16234_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheState(item.uri);
                        // If the service is playing this exact episode, the live position is left
                        // to updateSeekBar and to POSITION_CHANGED broadcasts; otherwise the
                        // stored position is shown.
                        boolean playing = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;

                        if (!playing) {
                            restoreProgress(item.uri);
                        }
                    }

                    // Download, cancel and delete visibility all need the cache service, so they
                    // are recomputed now that it is available.
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * Lazy lookup. onStop clears the field, so the first call after a restart finds the view
     * again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * A NONE result from the service, or having no service, both yield defaultState. For example,
     * a URL the cache has never seen, asked with PLAYING as the default, gives PLAYING, while
     * DOWNLOADING passes through unchanged.
     */
    private CacheState getCacheState(String url, CacheState defaultState) {
        CacheState state = CacheState.NONE;
        if (cacheService != null) {
            state = cacheService.getState(url);
        }
        return state != CacheState.NONE ? state : defaultState;
    }

    /**
     * -1 means no explicit colour was given, so the text colour of the toolbar_theme attribute's
     * theme is used. If that attribute resolves to 0, tintColor keeps its previous value. The
     * colour then goes to the play and pause icons and to five labels, and each view missing from
     * the layout is skipped.
     */
    private void applyTintColor(int textColor) {
        int color = textColor;
        if (textColor == -1) {
            int toolbarColorRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarColorRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarColorRes));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            // SRC_IN keeps the icon's shape from its alpha and paints it entirely in tintColor.
            playImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView view = (TextView) findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(tintColor);
        }
        view = (TextView) findViewById(R.id.status_text);
        if (view != null) {
            view.setTextColor(tintColor);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(tintColor);
        }
        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(tintColor);
        }
        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(tintColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The steps run in this order: fill the control stub, find the buttons and attach
        // listeners, compute the theme index, read the saved track, load the ad, set the volume
        // stream, apply the tint. The views must exist before listeners and tint can reach them.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast16234_activity_title);

        // The music_controls stub is replaced by the episode_controls layout. With NO_ID as the
        // inflated id, the inflated root keeps the id it has in that layout. If inflation returns
        // nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View playBar = stub.inflate();
            if (playBar == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            // Registering for a context menu means a long press on play, pause or the buttons area
            // opens the action menu built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (themeColor == -1) {
            themeColor = AppUtils.getActivityIndex(this, "com.mivorio.dev476632.app434497.Podcast16234");
        }

        // A restored "Track" value goes into trackIndex. playlist is only assigned in onStart,
        // onNewIntent and the audio connection callback, so the episode is normally shown by
        // onStart, which gives a known trackIndex priority over the intent.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                showEpisode(trackIndex);
            }
        }

        // Runs only if a playlist is already held and no index has been chosen yet; onStart
        // repeats the same TRACK_INDEX lookup once the playlist is loaded.
        if (playlist != null && trackIndex == -1) {
            // Get the track position.
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast16234_PlaylistManager.getLoadedPlaylist();
                showEpisode(index);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Applies the theme-derived tint. onToolbarSwatchReady calls applyTintColor again with the
        // swatch's title colour when one is available.
        applyTintColor(-1);
    }

    /**
     * Adds an item only if its id is not already present, so no id appears twice in the same menu.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResource) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleResource);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Nothing beyond the header is added unless both the cache service and the playlist are
        // present. Item ids map to actions as follows: 11 download and play, 12 download, 13
        // cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, all
        // handled in onContextItemSelected.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // First branch: a downloadable episode with no cached copy. It can offer download,
            // cancel, stream, pause and stop, but never plain play (15).
            if (item != null && item.isDownloadable() && !cacheService.isCacheAvailable(getCurrentUrl())) {

                // If download is not enabled don't show download menu item
                if (downloadEnabled && canDownload(getCurrentUrl())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String url = getCurrentUrl();
                // Stream (14) is offered unless the state is one of the five listed below; for
                // example, NONE, QUEUED or CANCELLED still show it.
                boolean downloaded = true;
                CacheState state = getState(url);

                if (state == CacheState.STREAMING ||
                        state == CacheState.DOWNLOADING ||
                        state == CacheState.DOWNLOADED ||
                        state == CacheState.PLAYING ||
                        state == CacheState.PAUSED) {
                    downloaded = false;
                }
                if (downloaded) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // audioService is non-null whenever isCurrentEpisode() is true, because that check
                // requires it.
                if (isCurrentEpisode() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentEpisode() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }

            } else if (audioService == null) {
                // Reached for a non-downloadable or already cached episode when no audio service
                // is bound. isCurrentEpisode() is then false, so play is added and the isPlaying()
                // call is never evaluated.
                if (!isCurrentEpisode() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                // With a bound service and a cached or non-downloadable episode: play unless this
                // episode is playing, pause while it plays, and stop while it plays or is paused.
                if (!isCurrentEpisode() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                if (isCurrentEpisode() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentEpisode() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Reads the field rather than getSeekBar, so rewind is offered only once the bar has
            // been looked up and has moved past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete is offered whenever a cached copy exists, whichever branch ran above.
            if (cacheService.isCacheAvailable(getCurrentUrl())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Returns false without a cache service. Otherwise every state except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING allows a download; for example, NONE, CANCELLED or ERROR do.
     */
    private boolean canDownload(String url) {
        if (cacheService == null) {
            return false;
        }
        CacheState state = cacheService.getState(url);
        return state != CacheState.QUEUED &&
                state != CacheState.DOWNLOADING &&
                state != CacheState.DOWNLOADED &&
                state != CacheState.PLAYING;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        Intent intent;

        // Each handled id returns true to consume the selection; any other id goes to the
        // superclass.
        switch (menuItem.getItemId()) {
            case 14:
                // Stream ignores the preferred mode, so playEpisode takes its STREAM path and
                // never starts a download.
                playEpisode(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 15:
                playEpisode(playerType);
                getActivityTitleForAnalytics();
                return true;
            case 16:
                if (isCurrentEpisode()) {
                    pausePlayback();
                }
                return true;
            case 17:
                // Stop is sent only when the service holds this screen's playlist, so playback of
                // some other list is left alone.
                if (isSamePlaylist()) {
                    intent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                if (isSamePlaylist()) {
                    // Seeks the service to the start and zeroes the stored progress of the
                    // playlist's current item, so a later restoreProgress does not jump back. The
                    // visible bar is reset only when the episode on screen is the one the service
                    // plays.
                    audioService.seekTo(0);
                    // Move the seek bar
                    if (cacheService != null && playlist != null) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            cacheService.setProgress(item.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentEpisode()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String name = item.title;
                        // A fresh request code from RequestCodes.next() keeps each play
                        // PendingIntent distinct. The cache service uses it to start playback of
                        // trackIndex once the download finishes. Without a bound service the same
                        // request goes out as a DOWNLOAD intent with AUTOPLAY true.
                        int id = RequestCodes.next();
                        PendingIntent intent2 = Podcast16234.createPlayPendingIntent(this, playlist, trackIndex, name, id);

                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentUrl(), false, true, intent2);
                        } else {
                            intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUrl());
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", intent2);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            case 12:
                // Plain download: same as item 11 but without autoplay, both through the bound
                // service and in the intent fallback.
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentUrl(), false);
                } else {
                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                // Cancel works only through a bound cache service; there is no intent fallback
                // here.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case 19:
                // Delete uses the bound service when there is one, or a DELETE intent to the cache
                // service otherwise; the DELETED broadcast then updates the screen.
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUrl());
                } else {
                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Goto-track is visible when the service holds the same list, that list has a current
        // index, and the index differs from the one on screen; for example, the service at 4 while
        // index 2 is shown.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(sameList && index != -1 && index != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        // online means downloadable and not yet cached. Download and cancel both require it, while
        // delete only requires a cached copy.
        if (downloadEnabled && cacheService != null && playlist != null) {
            String url = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean online = item != null && item.isDownloadable() && !cacheService.isCacheAvailable(url);

            if (downloadItem != null) {
                downloadItem.setVisible(online && canDownload(url));
            }
            if (cancelDownloadItem != null) {
                // Cancel stays visible while the download is QUEUED or DOWNLOADING.
                cancelDownloadItem.setVisible(online && isQueuedOrDownloading(url));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isCacheAvailable(getCurrentUrl()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The items are kept in fields so updateGotoItem and updateMenuItems can toggle them later
        // without holding the Menu.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        MenuItem item;
        // When sharing is enabled, the share item is pinned to the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (shareEnabled) {
            item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent emailIntent;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.stop:
                // Same guard as context item 17: a STOP intent is sent only when the service holds
                // this screen's playlist.
                if (isSamePlaylist()) {
                    intent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // Jumps the screen to the playlist's current index. -1 means no track is
                    // current, and a toast says so instead.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showEpisode(index);
                        return true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.rewind:
                if (isSamePlaylist()) {
                    // Same steps as context item 18: seek the service to 0, zero the stored
                    // progress, and reset the bar if this episode is the one playing.
                    audioService.seekTo(0);
                    // Move the seek bar
                    if (cacheService != null && playlist != null) {
                        AudioItem item2 = playlist.getCurrentItem();
                        if (item2 != null) {
                            cacheService.setProgress(item2.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentEpisode()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentUrl(), false);
                } else {
                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUrl());
                } else {
                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
            case R.id.share:
                // Builds "title (artist, album, date) uri", adding each part only when it is
                // non-empty and the date only when DateParser understands it. For example, title
                // "Ep 5", no artist, album "Show" and an unparseable date give "Ep 5 (Show) "
                // followed by the uri.
                String shareText = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem item3 = playlist.getItem(trackIndex);
                    if (item3 != null) {
                        String name = item3.title;
                        String artist2 = item3.artist;
                        String album = item3.album;
                        String dateText = item3.date;

                        boolean hasArtist = artist2 != null && artist2.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = dateText != null && dateText.length() > 0;

                        // The parentheses are added whenever any of the three fields is non-empty,
                        // even if the date turns out to be unparseable.
                        if (hasArtist || hasAlbum || hasDate) {
                            name = name + " (";
                            if (hasArtist) {
                                name = name + artist2;
                                if (hasAlbum) {
                                    name = name + ", " + album;
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(dateText);
                                    if (d != null) {
                                        name = name + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                name = name + album;
                                if (hasDate) {
                                    Date d = DateParser.parse(dateText);
                                    if (d != null) {
                                        name = name + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(dateText);
                                if (d != null) {
                                    name = name + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            name = name + ")";
                        }
                        name = name + " ";

                        shareText = name + item3.uri;
                    }
                    // Once a playlist is loaded, the shared text is shareText; the activity title
                    // is used only when no playlist is held.
                    title = shareText;
                }
                emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                // The text goes through the listening_to string resource with title as its
                // argument, and is sent as a plain-text ACTION_SEND for the user to choose a
                // target.
                emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(emailIntent);
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns 0 when there is no seek bar. playEpisode sends this value as SEEK_TO and stores it
     * as the episode's progress.
     */
    private int getSeekProgress() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its own label from
     * getLabel.
     */
    private void setCacheStatus(CacheState state) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            if (state == CacheState.STOPPED || state == CacheState.READY) {
                statusTextView.setText("");
            } else {
                String txt = state.getLabel(this);
                statusTextView.setText(txt);
            }
        }
    }

    private void setStatusText(String value) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(value);
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible. The surrounding buttons area gets the
     * opposite action, so a tap anywhere in it pauses while playing and plays otherwise.
     */
    private void updatePlayControls(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        // Clicks on the whole button area toggle play/pause, not just the buttons themselves.
        if (buttonsView != null) {
            if (playing) {
                buttonsView.setOnClickListener(pauseListener);
            } else {
                buttonsView.setOnClickListener(playListener);
            }
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. The broadcast
     * handlers also require a non-empty URI, so an empty extra never matches.
     */
    private String getCurrentUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Returns NONE without a cache service, so showEpisode hides the download bar in that case.
     */
    private CacheState getState(String fromUrl) {
        return cacheService != null ? cacheService.getState(fromUrl) : CacheState.NONE;
    }

    /**
     * Does nothing for an invalid index. Each play path stores the current seek position as both
     * SEEK_TO and the item's progress, so playback starts where the bar stands.
     */
    private void playEpisode(PlayMode playerType) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                if (audioService != null) {
                    // The service gets this playlist before any PLAY intent, so the TRACK_INDEX
                    // extra refers to the same list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {

                    // Local and cached items are played directly
                    if (item.isLocalFile() || item.isAsset()) {
                        Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekProgress();
                        intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
                        if (cacheService != null) {
                            cacheService.setProgress(item.uri, seekTo);
                        }
                        setCacheStatus(CacheState.PLAYING);
                        startPlayback(intent);
                        return;
                    }
                    if (!item.isLocalFile() && item.isDownloadable()) {
                        if (cacheService != null) {
                            // A cached copy plays from the cache whatever the play mode. The
                            // status shows STREAMING if the service is already streaming this URL,
                            // and PLAYING otherwise.
                            if (cacheService.isCacheAvailable(item.uri)) {

                                // Play local cache file
                                Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekProgress();
                                intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
                                cacheService.setProgress(item.uri, seekTo);
                                boolean sameUrl = audioService != null && isCurrentUrl(audioService.getCurrentItem().uri);
                                boolean streaming = sameUrl && audioService != null && audioService.isStreaming();
                                setCacheStatus(streaming ? CacheState.STREAMING : CacheState.PLAYING);
                                startPlayback(intent);
                                return;
                            }

                            // If the user only wants to stream we can start playback immediately
                            if (playerType == PlayMode.STREAM) {
                                Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekProgress();
                                intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
                                cacheService.setProgress(item.uri, seekTo);
                                boolean sameUrl = audioService != null && isCurrentUrl(audioService.getCurrentItem().uri);
                                boolean playingCached = sameUrl && audioService != null && audioService.isPlayingFromCache();
                                setCacheStatus(playingCached ? CacheState.PLAYING : CacheState.STREAMING);
                                startPlayback(intent);
                                return;
                            }

                            // Otherwise download the file first and play it from the cache
                            if (!canDownload(item.uri)) {
                                return;
                            }
                            String sourceUrl = item.uri;
                            if (sourceUrl != null && sourceUrl.length() > 0) {
                                // Downloads need external storage. If it is unavailable a toast
                                // explains why and nothing else happens.
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    // Tell the cache service where our progress is, it will restore it later on
                                    int seekTo = getSeekProgress();
                                    cacheService.setProgress(item.uri, seekTo);

                                    // This will download and then play from the cache.
                                    boolean result = cacheService.startDownload(sourceUrl, true);
                                    if (!result) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            // A downloadable episode with no bound cache service cannot be played
                            // here, so only an error toast is shown.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * True only when the service holds this playlist and is on the same track. isCurrentTrack
     * checks only the playlist's own current index, and isSamePlaylist checks only the list.
     */
    private boolean isCurrentEpisode() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * A null or empty URL never counts as current, even when getCurrentUrl would also return an
     * empty string.
     */
    private boolean isCurrentUrl(String url) {
        return url != null && url.length() > 0 && url.equals(getCurrentUrl());
    }

    private boolean isQueuedOrDownloading(String url) {
        if (cacheService == null) {
            return false;
        }
        CacheState state = cacheService.getState(url);
        return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
    }

    private boolean isDownloading(String uri) {
        return cacheService == null ? false : cacheService.getState(uri) == CacheState.DOWNLOADING;
    }

    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isSamePlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Changes visibility and rebuilds the options menu only when the computed value differs, so
     * frequent callers such as showEpisode and the Playing broadcast do not rebuild it every time.
     */
    private void updateGotoItem() {
        if (gotoTrackItem != null) {
            boolean isVisible = gotoTrackItem.isVisible();
            boolean shouldBeVisible = audioService != null && trackIndex != -1 && isSamePlaylist() && !isCurrentTrack();
            if (isVisible != shouldBeVisible) {
                gotoTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Lazy lookup of the download bar, then hides it. It is called when a download ends, is
     * cancelled or fails, and by showEpisode.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Recomputes download, cancel and delete visibility and rebuilds the menu only if at least one
     * of them changed. Cancel here tracks DOWNLOADING alone. Without a cache service or playlist
     * all three are hidden.
     */
    private void updateMenuItems() {
        if (cacheService != null && playlist != null) {
            String url = getCurrentUrl();
            boolean refreshMenu = false;
            AudioItem item = playlist.getItem(trackIndex);
            boolean online = item != null && item.isDownloadable() && !cacheService.isCacheAvailable(url);
            if (downloadItem != null) {
                boolean canShow = downloadItem.isVisible();
                boolean shouldShow = online && canDownload(url);
                if (canShow != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    refreshMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean canShow = cancelDownloadItem.isVisible();
                boolean shouldShow = online && isDownloading(url);
                if (canShow != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    refreshMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean canShow = deleteItem.isVisible();
                boolean shouldShow = cacheService.isCacheAvailable(getCurrentUrl());
                if (canShow != shouldShow) {
                    deleteItem.setVisible(shouldShow);
                    refreshMenu = true;
                }
            }
            if (refreshMenu) {
                supportInvalidateOptionsMenu();
            }
        } else {
            boolean refreshMenu = false;
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    refreshMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    refreshMenu = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    refreshMenu = true;
                }
            }
            if (refreshMenu) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Lazy lookup; startBlink needs this view already found before it will run.
     */
    private void setCurrentTime(String value) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(value);
        }
    }

    private void setTotalTime(String value) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(value);
        }
    }

    /**
     * Ignores an index with no item, so trackIndex only ever moves to an existing episode. It
     * fills the title, position, date, description and artist rows, then refreshes the cache
     * status, download bar, duration, saved position and menus, and finally syncs with the
     * service.
     */
    private void showEpisode(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String date = "";
                // A date DateParser understands is shown relative to now, at minute resolution and
                // abbreviated. Unparseable text is shown as given, and a null or empty date hides
                // the row.
                if (item.date != null && item.date.length() > 0) {
                    Date d = DateParser.parse(item.date);
                    Date now = new Date();
                    if (d != null) {
                        CharSequence text = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        date = text.toString();
                    } else {
                        date = item.date;
                    }
                }
                TextView view = (TextView) findViewById(R.id.title_text);
                if (view != null) {
                    view.setText(title);
                }
                view = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The arguments are the 1-based position and the list size; index 2 in a
                    // 10-item list passes 3 and 10.
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (view != null) {
                        view.setText(trackText);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                view = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (view != null) {
                        view.setText(date);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                view = (TextView) findViewById(R.id.description_text);
                if (view != null) {
                    // A null description shows the no_description string instead.
                    view.setText(description != null ? description : getString(R.string.no_description));
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);

                String artist = "";
                // Hide the artist line if we don't have any artist data
                if (artist != null && artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Show the cache state of this episode
                String sourceUrl = item.uri;
                // The status line shows the cache state only when a cache service is bound;
                // otherwise it keeps its previous text.
                updateCacheState(sourceUrl);

                // The download bar stays visible only while this episode is DOWNLOADING, so
                // FileDownloaderReceiver can keep advancing it.
                if (getState(sourceUrl) != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // item.duration goes to formatSeconds for the label and is multiplied by 1000 for
                // the bar. A duration of 1800 gives a maximum of 1800000, matching the positions
                // the service reports. A duration of 0 or less leaves the previous total and
                // maximum in place.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Restore the saved play position
                restoreProgress(sourceUrl);
                updateGotoItem();
                updateMenuItems();
                // Runs last, so the service's real state overrides the cache status and play/pause
                // buttons set above.
                syncWithService();
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AppUtils.getAppName(this, themeColor)).append(")");
            }
        }
    }

    /**
     * Only writes the status line when a cache service is bound.
     */
    private void updateCacheState(String url) {
        if (cacheService != null) {
            CacheState state = cacheService.getState(url);
            setCacheStatus(state);
        }
    }

    /**
     * Only a stored position above 0 is applied; a stored 0 leaves the bar and label as they are.
     */
    private void restoreProgress(String url) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(url);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
            }
        }
    }

    /**
     * Acts only when the service is on this exact episode, as isCurrentEpisode checks. It marks
     * the cache entry PAUSED and then sends a PAUSE intent to the audio service.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
            if (cacheService != null) {
                cacheService.setState(getCurrentUrl(), CacheState.PAUSED);
            }
            Intent i = new Intent("com.mivorio.dev476632.app434497.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(i);
        }
    }

    /**
     * If the episode on screen is not the one the service plays, the buttons show play and
     * blinking stops. Otherwise the service state picks the display: Playing refreshes the bar and
     * blinks; Paused holds still; Stopped zeroes the bar and blinks; Preparing blinks and may show
     * buffering.
     */
    private void syncWithService() {
        if (audioService != null) {
            if (!isCurrentEpisode()) {
                updatePlayControls(false);
                stopBlink();
                return;
            }
            updatePlayControls(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlink();
                String url = getCurrentUrl();
                CacheState defaultState = CacheState.PLAYING;
                // A NONE cache state falls back to PLAYING, while states such as STREAMING or
                // DOWNLOADED are shown as they are.
                CacheState state2 = getCacheState(url, defaultState);
                setCacheStatus(state2);
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlink();
                setCacheStatus(CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startBlink();
                String url = getCurrentUrl();
                CacheState defaultState = CacheState.STOPPED;
                CacheState state2 = getCacheState(url, defaultState);
                setCacheStatus(state2);
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    // The status indicates buffering for downloadable items where we don't have the file already
                    if (item != null && item.isDownloadable()) {
                        // Buffering is shown when there is no cache service or no cached copy,
                        // since only then does preparing involve the network.
                        if (cacheService == null || cacheService.isCacheAvailable(item.uri) != true) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the bar and time label to the start; the service's position is not touched.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Polls the service once a second while it plays, moving the bar only if the episode on screen
     * is the one playing. Once playback pauses or stops it no longer reschedules itself, and
     * updateSeekBar starts it again.
     */
    private Runnable timeUpdater = new Runnable() {
        public void run() {
            // A paused service still gets one final position update here, but no further ticks are
            // posted.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean sameList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean sameTrack = sameList && audioService.trackIndex == trackIndex;
                if (sameTrack) {
                    int pos = audioService.getPosition();
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatTime(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Looks the seek bar up again on every call. If the service has a prepared player on this
     * episode, the bar takes the service's duration and live position and polling starts.
     * Otherwise it shows the cache service's stored position, or 0. Then the drag listener is
     * installed and the buttons are set.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {

            // Are we viewing the current list?
            boolean sameList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean sameTrack = sameList && audioService.trackIndex == trackIndex;

            if (audioService.isPrepared() && sameTrack) {
                // The service's own duration replaces the maximum showEpisode derived from
                // item.duration.
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatTime(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int dur = audioService.getDuration();
                setTotalTime(dur > 0 ? TimeFormatter.formatTime(dur) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(timeUpdater, 1000);
                }
            } else {
                // Just restore the saved position if we have it
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (cacheService != null && item != null) {
                    int progress = cacheService.getProgress(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // With no cache service or no item, only the bar is zeroed and the time label
                    // keeps its text.
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act. The service seeks only when it plays this episode, but
                    // the label and stored progress update either way, so dragging an idle episode
                    // sets where the next playEpisode starts.
                    if (fromUser && audioService != null) {
                        boolean sameList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean sameTrack = sameList && audioService.trackIndex == trackIndex;
                        if (sameTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentUrl(), progress);
                        }
                    }
                }
            });

            // Show the pause button only while this episode is the one playing
            boolean enabled = audioService.isPlaying();
            enabled = enabled && sameTrack;
            updatePlayControls(enabled);
        }
    }

    /**
     * Needs the time label to have been looked up already. It starts the timer and shows the label
     * at once so the blink begins from a visible state.
     */
    private void startBlink() {
        if (statusBlinker != null && timeCurrentView != null) {
            statusBlinker.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the blink timer but leaves the label's visibility as it was on the last tick.
     */
    private void stopBlink() {
        if (statusBlinker != null) {
            statusBlinker.stop();
        }
    }

    /**
     * Starts the service with the play intent. If not bound yet, it binds with the same intent,
     * and onServiceConnected then refreshes the bar. If already bound, it refreshes the bar right
     * away.
     */
    private void startPlayback(final Intent i) {
        startService(i);

        // Bind to the audio service if we aren't already
        if (audioBound == false) {
            audioBindRequested = true;
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        } else if (audioBound) {
            updateSeekBar();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // STATE_CHANGED is applied in full only for player type 2, when the playlist's current
            // index is the one on screen and the broadcast item matches the playlist's current
            // item. Any other case resets the screen to the stored position with play showing.
            if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
                // Keep the ui in sync, although the activity might not be visible
                String state = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev476632.app434497.extra.CURRENT_ITEM");

                if (playerType == 2 && playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem())) {
                    // Enum.valueOf throws if the STATE extra is missing or is not a constant name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                    updatePlayControls(playbackState == AudioService.PlaybackState.Playing);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlink();
                        String url = getCurrentUrl();
                        CacheState defaultState = CacheState.PLAYING;
                        CacheState state2 = getCacheState(url, defaultState);
                        setCacheStatus(state2);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        setCacheStatus(CacheState.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlink();
                        String url = getCurrentUrl();
                        CacheState defaultState = CacheState.STOPPED;
                        CacheState state2 = getCacheState(url, defaultState);
                        setCacheStatus(state2);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);

                            // The status indicates buffering for downloadable items where we don't have the file already
                            if (item != null && item.isDownloadable()) {
                                if (cacheService == null || cacheService.isCacheAvailable(item.uri) != true) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                            // Preparing and any unlisted state return here, so only Playing,
                            // Paused and Stopped reach the goto check below.
                            return;
                        }
                        return;
                    } else {
                        return;
                    }

                    // Only Playing can move the service's track away from the one on screen, so
                    // only then is goto-track re-evaluated.
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    // When the broadcast is not for this screen's episode, the bar shows the
                    // stored position and play is offered.
                    resetSeekBar();
                    restoreProgress(getCurrentUrl());
                    updatePlayControls(false);
                    startBlink();
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
                // A position is applied only if the broadcast's FILE is this screen's URL. It is
                // also stored in the cache service so restoreProgress and updateSeekBar can show
                // it later.
                String playingUrl = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                if (isCurrentUrl(playingUrl)) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.formatTime(seekPos));
                    }

                    // Play position has changed, keep the cache service up to date.
                    if (cacheService != null) {
                        cacheService.setProgress(playingUrl, seekPos);
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
                // The screen follows the service to its new track only when the service holds this
                // playlist and the index differs. A missing extra gives -1, which showEpisode
                // ignores.
                int index = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1);
                if (index != trackIndex && isSamePlaylist()) {
                    showEpisode(index);
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
                // A playback error is reported in the status line only while an audio service is
                // bound.
                if (audioService != null) {
                    setCacheStatus(CacheState.ERROR);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                if (filename != null) {
                    // Refreshes the menu when either data file chosen in the cache connection
                    // finishes loading.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast16234_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri2ToDelete = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (uri2ToDelete != null) {
                    // Progress changes for this episode can flip the download and cancel items.
                    if (uri2ToDelete.length() > 0 && uri2ToDelete.equals(getCurrentUrl())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Download is done, show play button
                String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (uri != null) {
                    if (uri.length() > 0 && uri.equals(getCurrentUrl())) {
                        // For this episode's finished download: hide the progress bar, update the
                        // menus so download hides and delete shows, and show DOWNLOADED.
                        hideDownloadProgress();
                        updateMenuItems();

                        setCacheStatus(CacheState.DOWNLOADED);

                        if (cacheService != null && playlist != null) {
                            // The audio service's current position is stored together with the
                            // DOWNLOADED state. -1 means no audio service is bound on this episode,
                            // and then only the state is set.
                            int duration = -1;
                            if (isCurrentEpisode()) {
                                duration = audioService.getPosition();
                            }
                            if (duration != -1) {
                                cacheService.setProgressWithState(uri, duration, CacheState.DOWNLOADED);
                            } else {
                                cacheService.setState(uri, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
                String uri2ToDelete = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (uri2ToDelete != null) {
                    if (uri2ToDelete.length() > 0 && uri2ToDelete.equals(getCurrentUrl())) {
                        // Shows a deleted status for 4500 ms. After that it shows the live state:
                        // PLAYING or PAUSED from the service, otherwise the cache state. The menu
                        // is refreshed at the same moment.
                        setStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setCacheStatus(CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            CacheState state = CacheState.PAUSED;
                                            setCacheStatus(state);
                                        } else {
                                            if (cacheService != null) {
                                                CacheState state = cacheService.getState(getCurrentUrl());
                                                setCacheStatus(state);
                                            }
                                        }
                                    } else {
                                        if (cacheService != null) {
                                            CacheState state = cacheService.getState(getCurrentUrl());
                                            setCacheStatus(state);
                                        }
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast appears immediately, while the status text changes only after
                        // the delay.
                        Toast.makeText(Podcast16234_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (uri != null) {
                    if (uri.length() > 0 && uri.equals(getCurrentUrl())) {
                        // A cancelled download shows CANCELLED and re-enables the download item
                        // through updateMenuItems.
                        setCacheStatus(CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (uri != null) {
                    if (uri.length() > 0 && uri.equals(getCurrentUrl())) {
                        String error = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");

                        if (error != null && error.length() > 0) {
                            // A non-empty error message from the service is shown through the
                            // error_message string; otherwise the generic ERROR label is used.
                            setStatusText(context.getString(R.string.error_message, error));
                        } else {
                            setCacheStatus(CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE identifies the episode by the FILE extra, not FROM_URI.
                String toUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");

                if (toUri != null && toUri.length() > 0 && toUri.equals(getCurrentUrl())) {
                    String state = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATUS");
                    if (state != null) {
                        // Enum.valueOf throws if the STATUS extra does not name a CacheState
                        // constant.
                        CacheState cacheState = CacheState.valueOf(state);
                        setCacheStatus(cacheState);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (uri != null) {
                    if (uri.length() > 0 && uri.equals(getCurrentUrl())) {
                        long progress = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.TOTAL_BYTES", 0);
                        // With a known total, the status shows bytes out of total and the bar is
                        // sized from both values through toProgressValue. The bar hides once
                        // progress reaches the maximum. With no total, 0, only the bytes received
                        // so far are shown.
                        if (max > 0) {
                            setStatusText(TimeFormatter.formatByteProgress(context, progress, max, context.getString(R.string.downloading_x_of_y_bytesize)));
                            int newProgress = TimeFormatter.toProgressValue(progress);
                            int newMax = TimeFormatter.toProgressValue(max);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(newMax);
                                downloadProgress.setProgress(newProgress);
                                // For example, equal progress and total values give equal scaled
                                // values, so the bar hides as the download completes.
                                downloadProgress.setVisibility(newProgress < newMax ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (uri != null) {
                    if (uri.length() > 0 && uri.equals(getCurrentUrl())) {
                        // The downloader's own cancel broadcast also hides the progress bar,
                        // unlike the cache service's CANCELLED branch.
                        setCacheStatus(CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (uri != null) {
                    if (uri.length() > 0 && uri.equals(getCurrentUrl())) {
                        String error = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");

                        if (error != null && error.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, error));
                        } else {
                            setCacheStatus(CacheState.ERROR);
                        }
                        // On a download error the bar is hidden and the menus are refreshed so
                        // download can be offered again.
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist comes from the manager when none is held. A known trackIndex, restored or
        // from an earlier start, takes priority over the intent's TRACK_INDEX.
        if (playlist == null) {
            playlist = Podcast16234_PlaylistManager.getLoadedPlaylist();
        }

        if (playlist != null) {
            int index = -1;
            if (trackIndex != -1) {
                index = trackIndex;
                showEpisode(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showEpisode(index);
                    }
                }
            }
        }

        // Re-read on every start, so a preference change takes effect when the user returns from
        // the preferences screen.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        Intent i;

        // Bind to the audio service if we aren't already
        if (audioBound == false && audioBindRequested == false) {
            audioBindRequested = true;
            i = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, getApplicationContext(), AudioService.class);
            i.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind to the audio cache service if we aren't already
        if (cacheServiceBound == false && cacheServiceStarted == false) {
            // The cache service is both started and bound, so as a started service it keeps
            // running after onStop unbinds. BIND_IMPORTANT raises its priority while bound.
            cacheServiceStarted = true;
            i = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            startService(i);
            bindService(i, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound) {
            // Already bound from earlier: select the same cache files again.
            if (cacheService != null) {
                cacheService.setActiveFile("audio_cache.dat");
                cacheService.preloadFile("Podcast16234_cache.dat");
            }
        }

        // Each filter lists the actions its receiver handles, in the default category, and each
        // receiver is registered with the local broadcast manager.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        if (cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                broadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
            }
        }
        // Runs after binding has been requested; the bar is refreshed again once the audio
        // connection arrives.
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Asks the cache service to save before the reference is cleared below.
        AudioCacheService.requestSaveCache(this, cacheService);

        // Unbinds even when the bind is still pending, since bindService was already called; both
        // flags are cleared so the next onStart binds again.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            // Clearing cacheServiceStarted lets the next onStart start and bind the cache service
            // again.
            cacheServiceStarted = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        // Cached views are dropped so the getters look them up again after the next start.
        statusTextView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer so no further ticks run after the activity is destroyed.
        stopBlink();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate, where it gives the episode on screen priority over the intent's
        // index.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onToolbarSwatchReady(int darkMutedColor, int titleTextColor) {
        // -1 means the swatch gave no colour, so the backgrounds stay as they are. Otherwise the
        // colour goes to the controls bar and the episode header.
        if (darkMutedColor != -1) {
            toolbarColor = darkMutedColor;

            LinearLayout playBar = (LinearLayout) findViewById(R.id.music_controls);
            if (playBar != null) {
                playBar.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerBar = (LinearLayout) findViewById(R.id.episode_header);
            if (headerBar != null) {
                headerBar.setBackgroundColor(toolbarColor);
            }
        }
        // A titleTextColor of -1 makes applyTintColor fall back to the toolbar theme's text
        // colour.
        applyTintColor(titleTextColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast16234_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Replaces the stored intent so later getIntent calls, such as in onStart, see the new
            // TRACK_INDEX.
            setIntent(intent);

            Playlist newList = Podcast16234_PlaylistManager.getLoadedPlaylist();
            if (newList != null) {
                // Keeps the current playlist when the manager has none loaded.
                playlist = newList;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            // A missing index, -1, leaves the episode on screen unchanged.
            if (index != -1) {
                showEpisode(index);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return accessChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again when the superclass signals a delayed ad load.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Plays using the preferred mode read in onStart; the buttons area also uses this
            // listener while play is showing.
            playEpisode(playerType);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Pauses only when the service is on this exact episode; otherwise the tap does
            // nothing.
            pausePlayback();
        }
    }
}
