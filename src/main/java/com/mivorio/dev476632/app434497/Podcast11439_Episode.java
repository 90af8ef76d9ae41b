/*
 * Shows one episode of a podcast playlist and drives its playback, download and cache state
 * through a metadata view, a seek bar, play and pause buttons, an options menu and a context menu.
 * onStart binds two services and onStop unbinds them: an audio service that plays the shared
 * playlist, and a cache service that downloads files and keeps a state and a saved position for
 * each file. Three local broadcast receivers, registered over the same span, feed state, position,
 * track and download events back into the view, each filtered to the shown file or track. Most
 * view updates go through showTrack, updateSeekBar, syncWithService, showCacheStatus and
 * updateMenuItems, which all key on the playlist field and trackIndex.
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

import java.util.Date;

/**
 * Subclasses MivorioActivity and overrides its hooks for analytics labels, parent navigation,
 * toolbar colouring and the content view; playback and download handling sit in this class and its
 * inner listeners and receivers.
 */
public class Podcast11439_Episode extends MivorioActivity
{
    /**
     * A value of -1 means the index has not been looked up yet, so onCreate asks
     * AppUtils.getActivityIndex once per instance. showTrack later passes it to
     * AppUtils.getAppName.
     */
    int analyticsId = -1;

    /**
     * Static, so every instance shares it. When false, the context menu skips its download entries
     * and onPrepareOptionsMenu hides the download, cancel and delete items.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Static and shared by every instance of this activity; isParentReachable passes it this
     * activity and a fixed key.
     */
    private static MivorioActivity.ParentChecker parentNavigator = new MivorioActivity.ParentChecker();

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast11439_activity_title);
    }

    // Structure to track the loading of a Service
    private boolean serviceBound;
    /**
     * serviceBindRequested is set as soon as bindService is called, before onServiceConnected
     * arrives, so a second onStart during a pending bind does not bind again. onStop clears both
     * flags. The cache pair below follows the same scheme, but onStop only unbinds the cache when
     * cacheBound is already true.
     */
    private boolean serviceBindRequested;
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * Filled from Podcast11439_PlaylistManager in onStart or onNewIntent, or replaced by the
     * service's own instance when the service holds the same playlist. While it is null, most
     * methods here return without doing anything.
     */
    private Playlist playlist;

    // Toggled by the blink timer to flash the current time
    private boolean blinkVisible;

    /**
     * When true, onCreateOptionsMenu shows the share item as an action with an icon. Otherwise it
     * removes the item from the menu.
     */
    private boolean showShareOption = true;

    // Keep track of the track program is displaying so we know about changes already handled
    private int trackIndex = -1;

    // Options menu items
    private MenuItem gotoTrackItem;
    /**
     * Captured in onCreateOptionsMenu so that updateMenuItems and updateGotoItem can change
     * visibility outside onPrepareOptionsMenu. They stay null until the menu is first created, and
     * every use checks for null.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // Cached views
    private ProgressBar downloadProgress;
    /**
     * These views are looked up lazily on first use. onStop clears seekBar and statusText so they
     * are found again after a restart. updateSeekBar re-finds seekBar on every call.
     */
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    // Default play mode from the preferences
    private PlayMode playMode = PlayMode.STREAM;

    // Broadcast receivers
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Set in onCreate and used by onStart and onStop to register and unregister the three
     * receivers. The receivers therefore see only broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Bound services
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Created with the activity on the main thread. Only the DELETED branch of the cache receiver
     * uses it, to post a delayed status refresh.
     */
    private final Handler handler = new Handler();

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with this activity and a fixed key.
        return Podcast11439_Episode.parentNavigator.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private int toolbarSwatch;
    /**
     * Initial tint, used only until applyToolbarColor stores a new value. onCreate calls
     * applyToolbarColor(-1), so this default survives only when the theme lookup yields no
     * attribute.
     */
    private int toolbarTint = (int)0xDFFFFFFF;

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
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Lazy lookup of the seek bar. Callers still null-check the result because the layout may not
     * contain the view.
     */
    private SeekBar getSeekBar()
    {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int tint) {
        // A swatch of -1 means no colour, so the control and header backgrounds keep their layout
        // colour. The tint is applied in either case.
        if (swatch != -1) {
            this.toolbarSwatch = swatch;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.toolbarSwatch);
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null)
                episodeHeader.setBackgroundColor(this.toolbarSwatch);
        }

        applyToolbarColor(tint);
    }

    /**
     * Returns the cache service's state for the item unless that state is NONE or the service is
     * unbound, in which case it returns defaultState. For example, with the service reporting
     * DOWNLOADED and a default of PLAYING, the result is DOWNLOADED; with the service reporting
     * NONE, it is PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String item, CacheItem.CacheState defaultState)
    {
        // Use the cache state if possible
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (this.audioCacheService != null) {
            state = this.audioCacheService.getState(item);
        }
        if (state != CacheItem.CacheState.NONE)
            return state;

        return defaultState;
    }

    /**
     * Stores the tint in toolbarTint and applies it as a colour filter on the play and pause
     * images and as the text colour of five labels. Views missing from the layout are skipped.
     */
    private void applyToolbarColor(int tint) {
        // In Java, (int)0xFFFFFFFF and -1 are the same int, so onCreate's call with -1 takes this
        // branch. That branch replaces the tint with the text colour of the themed context from
        // R.attr.toolbar_theme. If the attribute resolves to 0, toolbarTint keeps its previous
        // value.
        if (tint == (int)0xFFFFFFFF) {
            int themeAttrId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeAttrId != 0) {
                int color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeAttrId));
                tint = color;
                this.toolbarTint = color;
            }
        } else {
            this.toolbarTint = tint;
        }

        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null)
            playImageView.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);

        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null)
            pauseImageView.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(this.toolbarTint);

        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null)
            statusTextView.setTextColor(this.toolbarTint);

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(this.toolbarTint);

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null)
            trackText.setTextColor(this.toolbarTint);

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(this.toolbarTint);
    }

    @Override
    protected void setContentView() {

        // Set up the base layout for the activity here
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Runs when the audio service binds. It decides whose playlist wins: ours replaces the
     * service's when the service has none, or when it is not preparing, playing or paused. When
     * both hold the same playlist, this activity adopts the service's instance so both share one
     * current index and state. When no playlist was loaded here, it adopts the service's playlist
     * if that playlist belongs to this activity.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder whose serviceReference points at the
            // AudioService. If get() returns null, the method returns before serviceBound is set,
            // so the connection is treated as not yet bound.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceReference.get();
            if (audioService == null)
                return;

            serviceBound = true;

            // Runs before the playlist is reconciled, so the bar first shows the service's own
            // position or this item's saved progress.
            updateSeekBar();

            if (playlist != null) {

                // Set the current episode
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service that is preparing, playing or paused on a different playlist keeps its
                // playlist. This activity then only shows its own track without taking over
                // playback.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                    }
                    else if (currentPlaylist.state != AudioService.PlaybackState.Preparing &&
                            currentPlaylist.state != AudioService.PlaybackState.Playing &&
                            currentPlaylist.state != AudioService.PlaybackState.Paused)
                    {
                        audioService.setPlaylist(playlist);
                        // Player type 2 is the same value sent as PLAYER_TYPE by onStart and
                        // playEpisode, and checked through getPlayerType() below and in the state
                        // receiver.
                        audioService.playerType = 2;
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The goto-track and download items depend on the now-known service playlist, so
                // onPrepareOptionsMenu is forced to run again.
                supportInvalidateOptionsMenu();

                // When the shown track is the playlist's current item and the service is paused on
                // that same item, the blinking time display is stopped.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            if (currentItem.isSameAs(audioService.getCurrentItem())) {
                                stopBlink();
                            }
                        }
                    }
                }
            }
            else {
                // See if we can sync with the playlist of the service
                Playlist currentPlaylist = audioService.getPlaylist();
                // Adopts the service's playlist only when it is non-empty, was set by player type
                // 2, and names this activity by exact class name or contains its owner name. The
                // playlist's current index is then shown.
                if (currentPlaylist != null && currentPlaylist.size() > 0 &&
                    audioService.getPlayerType() == 2) {

                    String activityName = Podcast11439_Episode.this.getClass().getName();
                    if (activityName.equals(currentPlaylist.activityClassName) || activityName.contains(currentPlaylist.ownerName)) {
                        playlist = currentPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Also clears audioService, so every later check sees the service as unavailable until
            // the next bind.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Runs when the cache service binds. It points the service at the shared cache file, preloads
     * this podcast's file, and refreshes the status line and menu items for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();

            cacheBound = true;

            if (audioCacheService != null) {

                // onStart repeats these two calls when the cache is already bound, so they run on
                // every start, not only on the first bind.
                audioCacheService.setActiveFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast11439_cache.dat");

                AudioItem item = null;
                boolean isTrackPlaying = false;

                // Set the current episode
                if (playlist != null) {
                    // Without a loaded playlist or a valid trackIndex, item is null and only the
                    // menu refresh below runs.
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);

                        if (audioService != null) {
                            // See if we are actively streaming this track or playing it back
                            isTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.trackIndex == trackIndex;
                        }

                        if (!isTrackPlaying)
                            restoreDownloadProgress(item.uri);
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Starts the shown track in the default playMode, which onStart reloads from
     * PodcastPreferences. Set on the play button, and on the buttons area while not playing.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        public void onClick(View v)
        {
            playEpisode(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses through pausePlayback. That method does nothing unless the service is on this exact
     * track.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        public void onClick(View v)
        {
            pausePlayback();
        }
    }

    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * Each tick flips timeCurrent between visible and invisible. startBlink forces it visible
     * first, so the first tick shows it and the next one hides it. stopBlink stops the ticks but
     * leaves the last visibility in place.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
       public void run() {
            if (timeCurrent != null) {
                if (blinkVisible) {
                    timeCurrent.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Requires both the timer and the time label. If timeCurrent was never looked up, for example
     * before setCurrentTime has run, blinking does not start.
     */
    private void startBlink() {
        if (this.blinkTimer != null && this.timeCurrent != null) {
            this.blinkTimer.start();
            this.timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlink() {
        if (this.blinkTimer != null)
            this.blinkTimer.stop();
    }

    /**
     * Polls the service once a second while it plays and moves the bar and current-time label. It
     * stops reposting itself once playback is no longer active.
     */
    private Runnable progressUpdater = new Runnable() {
         public void run() {
            if (seekBar == null || audioService == null)
                return;

            // A paused service still gets one position update per run, but only the playing check
            // below reposts the runnable. Pausing therefore ends the polling after at most one
            // more tick.
            if (audioService.isPlaying() || audioService.isPaused()) {

                boolean inSync = false;

                if (playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.trackIndex == trackIndex) {
                        inSync = true;
                    }
                }

                // The bar moves only when the service's playlist and track index match the shown
                // track. Otherwise another episode's position would appear on this one.
                if (inSync) {

                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        String currentTimeString = TimeFormatter.formatTime(position);
                        setCurrentTime(currentTimeString);
                    }
                    else {
                        seekBar.setProgress(0);
                        String currentTimeString = "0:00";
                        setCurrentTime(currentTimeString);
                    }
                }

                // postDelayed takes milliseconds, so 1000 means one update per second.
                // updateSeekBar also posts this runnable whenever it finds the service playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast11439_activity_title);

        // Inflate our controls
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        // The controls layout is swapped into the stub at runtime. setInflatedId(View.NO_ID) keeps
        // the stub's own id, R.id.music_controls, from being given to the inflated view.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {

                // Our view didn't inflate so hide the view stub
                viewStub.setVisibility(View.GONE);
            }
        }

        // Both buttons and the buttons area are registered for the context menu, so a long press
        // on any of them opens onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

        // The analytics index is looked up once and kept on the instance, so a later onCreate call
        // does not repeat the lookup.
        if (analyticsId == -1) {
            analyticsId = AppUtils.getActivityIndex(this, "com.mivorio.dev476632.app434497.Podcast11439");
        }

        // The restored index waits in trackIndex. onStart shows it once the playlist has been
        // fetched, taking priority over the intent's TRACK_INDEX.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1)
                    showTrack(trackIndex);
            }
        }

        if (playlist != null) {
            if (trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast11439_PlaylistManager.getCurrentPlaylist();
                    showTrack(trackIndex);
                }
            }
        }

        // The banner is loaded here and again from onDelayedAdLoad.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);

         // Stream on music channel
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 equals 0xFFFFFFFF as an int, so this first call takes the theme-colour branch of
        // applyToolbarColor.
        applyToolbarColor(-1);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Get the current static playlist
        if (playlist == null) {
            // Fetched only when no playlist is held, so a playlist adopted from the service or set
            // by onNewIntent survives a stop and start.
            playlist = Podcast11439_PlaylistManager.getCurrentPlaylist();
        }

        // Show the track which was requested when this activity was created
        if (playlist != null) {
            // A saved or previously shown index wins. Otherwise the TRACK_INDEX extra from the
            // launching intent is used, and a missing extra (-1) shows nothing.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                        showTrack(trackIndex);
                }
            }
        }

        // Reloaded on every start, so a preference changed on the preferences screen applies when
        // the user returns.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Set up an intent for the Audio Player service
        if (!serviceBound && !serviceBindRequested) {
            // Marked before bindService is called, so a repeated onStart while the bind is pending
            // is skipped. The PLAYER_TYPE extra of 2 matches the value the connection later
            // assigns to playerType.
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            // By the Android service rules, starting the cache service before binding keeps it
            // running after onStop unbinds. BIND_IMPORTANT raises the bound service's priority
            // while this activity is bound.
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else {
            // On a start where the cache is still bound, the file setup from onServiceConnected is
            // repeated, because no new connection callback will arrive.
            if (cacheBound) {
                if (audioCacheService != null) {
                    audioCacheService.setActiveFile("audio_cache.dat");
                    audioCacheService.preloadFile("Podcast11439_cache.dat");
                }
            }
        }
        // Each receiver is registered only when its field is null. onStop unregisters and nulls
        // all three, so each start registers them exactly once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null)
                localBroadcastManager.registerReceiver(downloadReceiver, filter);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Make sure we sync our seek bar with the service
        updateSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Runs while audioCacheService is still set; the unbinding below nulls that field.
        AudioCacheService.requestSaveCache(this, this.audioCacheService);

        // Unbinds whenever a bind was requested, even if onServiceConnected never ran, then resets
        // both flags so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clear any references to cached views so they don't live past the activity lifecycle
        statusText = null;
        // Only statusText and seekBar are cleared. The other cached views keep their references
        // and are reused after a restart.
        seekBar = null;
    }

    @Override
    public void onDestroy()
    {
        // Stops the blink timer before the activity is torn down.
        stopBlink();
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        // setIntent makes later getIntent calls return this intent. The current playlist is taken
        // from the manager when it has one; otherwise the held playlist is kept. The track is
        // switched only when TRACK_INDEX is present.
        if (intent != null) {
            setIntent(intent);

            // Get the current static playlist and show the selected track
            Playlist intentPlaylist = Podcast11439_PlaylistManager.getCurrentPlaylist();
            if (intentPlaylist != null)
                playlist = intentPlaylist;
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                showTrack(trackIndex);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {

        super.onSaveInstanceState(bundle);

        // Saved under "Track" and read back in onCreate. A value of -1 means no track was shown.
        bundle.putInt("Track", trackIndex);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;

        AudioItem audioItem;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Nothing is added without a bound cache service and a playlist, so the menu then shows
        // only the header.
        if (audioCacheService != null) {
            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
                // First case: the item can be downloaded and is not cached yet. Download entries
                // appear only for states isDownloadable accepts, and cancel appears only while the
                // file is QUEUED or DOWNLOADING.
                if (audioItem != null && audioItem.isDownloadable() && !audioCacheService.isCacheAvailable(getCurrentFile())) {
                    if (downloadsEnabled) {
                        if (isDownloadable(getCurrentFile())) {
                            addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                            addMenuItem(menu, 12, R.string.audio_context_menu_download);
                        }
                    }
                    if (isQueuedOrDownloading(getCurrentFile()))
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    CacheItem.CacheState state =
                            CacheItem.CacheState.NONE;
                    // Streaming is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused in the cache. For example, a NONE or ERROR
                    // state still offers Stream.
                    boolean canStream = true;
                    if (audioCacheService != null) {
                        state = audioCacheService.getState(getCurrentFile());
                        if (state == CacheItem.CacheState.STREAMING ||
                                state == CacheItem.CacheState.DOWNLOADING ||
                                state == CacheItem.CacheState.DOWNLOADED ||
                                state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.PAUSED)
                            canStream = false;
                    }

                    if (canStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    // Pause needs the service to be playing this exact track; stop also accepts a
                    // paused one.
                    if (isPlayingCurrentTrack() && audioService.isPlaying())
                        addMenuItem(menu,16, R.string.audio_context_menu_pause);
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu,17, R.string.audio_context_menu_stop);
                }
                else {
                    if (audioService == null) {
                        if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    else {
                        if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                            addMenuItem(menu,15, R.string.audio_context_menu_play);
                        if (isPlayingCurrentTrack() && audioService.isPlaying())
                            addMenuItem(menu,16, R.string.audio_context_menu_pause);
                        if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                            addMenuItem(menu,17, R.string.audio_context_menu_stop);
                    }
                }

                // Rewind is offered only when the bar shows a position above 0.
                if (seekBar != null) {
                    int position = seekBar.getProgress();
                    if (position > 0) {
                        addMenuItem(menu,18, R.string.audio_context_menu_rewind);
                    }
                }

                // Delete appears whenever the cache holds the file, in either branch above.
                if (audioCacheService.isCacheAvailable(getCurrentFile()))
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds an item only when no item with that id exists yet, so repeated calls for the same id
     * leave a single entry.
     */
    private static void addMenuItem(ContextMenu menu, int menuId, int titleRes) {
        MenuItem item = menu.findItem(menuId);
        if (item == null) {
            menu.add(Menu.NONE, menuId, Menu.NONE, titleRes);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The PendingIntent is built by Podcast11439.buildPlayPendingIntent for
                        // this track and passed to the cache service, either directly or as the
                        // AUTOPLAY_INTENT extra of a DOWNLOAD intent when the service is not
                        // bound.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast11439.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {

                            audioCacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                            downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                // The selection is consumed even when there is no playlist or no item at
                // trackIndex; nothing is downloaded in that case.
                return true;
            case 12: // Download only
                if (audioCacheService != null) {

                    audioCacheService.startDownload(getCurrentFile(), false);
                }
                else {
                    Intent downloadIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case 13: // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case 14: // Stream
                playEpisode(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 15: // Play current (download if necessary)
                playEpisode(playMode);
                getActivityTitleForAnalytics();
                return true;
            case 16: // Pause current track
                if (isPlayingCurrentTrack())
                    pausePlayback();
                return true;
            case 17: // Stop
                // Stop is sent as a STOP intent to the audio service, and only when the service's
                // playlist is this one.
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18: // Restart the current track
                if (isPlaylistActive()) {
                    // Seeks the service to 0 and saves 0 as the progress of the playlist's current
                    // item. The bar and label reset only when the shown track is the one the
                    // service is on.
                    this.audioService.seekTo(0);

                    // Set status in cache so we can resume from there next time
                    if (this.audioCacheService != null && this.playlist != null) {

                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCacheService.setProgress(currentItem.uri, 0);
                    }

                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {

                            seekBar.setProgress(0);
                            String currentTimeString = "0:00";
                            setCurrentTime(currentTimeString);
                        }
                    }
                }
                return true;
            case 19: // Delete offline file
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                }
                else {
                    Intent deleteIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These references let updateMenuItems and updateGotoItem change visibility outside the
        // menu callbacks.
        this.gotoTrackItem = menu.findItem(R.id.goto_current_track);

        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);

        if (this.showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {

            menu.removeItem(R.id.share);
        }
        // The base class's three-argument overload receives the inflater and the menu and returns
        // the result.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the banner into the same layout as onCreate once the base class's delayed ad
        // load runs.
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Goto is shown when the service holds this playlist and its current index is set and
        // differs from the shown one. For example, current index 4 with track 2 shown makes it
        // visible; with track 4 shown, it is hidden.
        if (this.gotoTrackItem != null) {
            if (playlist != null && audioService != null) {

                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int playingIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isActive && playingIndex != -1 && playingIndex != trackIndex);
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }
        // Download is shown for a downloadable, uncached item in a state isDownloadable accepts.
        // Cancel is shown for the same item while it is QUEUED or DOWNLOADING, and delete whenever
        // the file is cached. Without downloads enabled, the cache service or a playlist, all
        // three are hidden.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            boolean canDownload = false;

            String currentFile = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (audioItem.isDownloadable() && !audioCacheService.isCacheAvailable(currentFile))
                    canDownload = true;
            }
            if (downloadItem != null)
                downloadItem.setVisible(canDownload && isDownloadable(currentFile));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(currentFile));
            if (deleteItem != null)
                deleteItem.setVisible(audioCacheService.isCacheAvailable(getCurrentFile()));
        }
        else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;
        CharSequence message;
        int duration = Toast.LENGTH_LONG;

        switch (item.getItemId()) {
            case R.id.preferences:
            {
                // Display Preference view
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }
            case R.id.goto_current_track:
            {
                // Jumps to the playlist's current track. A current index of -1 or a missing
                // playlist shows a toast instead, and the item is still reported as handled.
                int currentTrack = -1;
                if (playlist != null) {
                    currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                        return true;
                    }
                    else {
                        message = getText(R.string.no_current_track);
                    }
                }
                else {
                    message = getText(R.string.error_no_playlist);
                }

                Toast.makeText(Podcast11439_Episode.this, message, duration).show();
                return true;
            }
            case R.id.download:
            {
                if (audioCacheService != null) {

                    audioCacheService.startDownload(getCurrentFile(), false);
                }
                else {
                    Intent downloadIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }
            case R.id.cancel_download:
            {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            case R.id.delete:
            {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                }
                else {
                    Intent deleteIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;
            }
            case R.id.stop:
            {
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case R.id.rewind:
            {
                if (isPlaylistActive()) {
                    this.audioService.seekTo(0);

                    // Set status in cache so we can resume from there next time
                    if (this.audioCacheService != null && this.playlist != null) {

                        AudioItem audioItem = this.playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCacheService.setProgress(audioItem.uri, 0);
                    }

                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {

                            seekBar.setProgress(0);
                            String currentTimeString = "0:00";
                            setCurrentTime(currentTimeString);
                        }
                    }
                }
                return true;
            }
            case R.id.share:
            {
                // Builds the shared line as title, then optional details in parentheses, then the
                // item's URI. For example, title "Ep 5" with author "A", no album and a parseable
                // date gives "Ep 5 (A, <formatted date>) " followed by the URI. A date that does
                // not parse is left out, so an item with only such a date gets "Ep 5 ()".
                String uri = "";

                String title = getTitle().toString();
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String content = audioItem.title;
                        String author = audioItem.author;
                        String subtitle = audioItem.album;
                        String dateText = audioItem.date;

                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
                        boolean hasDate = dateText != null && dateText.length() > 0;

                        // Author, album and date are joined with ", " only after the first present
                        // part. With no author, the album or the date opens the bracket without a
                        // leading comma.
                        if (hasAuthor || hasSubtitle || hasDate) {
                            content += " (";
                            if (hasAuthor) {
                                content += author;
                                if (hasSubtitle) {
                                    content += ", " + subtitle;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null) {

                                        content += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasSubtitle) {
                                content += subtitle;
                                if (hasDate) {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null) {

                                        content += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasDate) {
                                Date date = DateParser.parse(dateText);
                                if (date != null) {

                                    content += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            content += ")";
                        }

                        // The text shared is this title plus the URI. Without a playlist, title
                        // stays the activity title from getTitle().
                        title = content + " ";
                        uri = title + audioItem.uri;
                    }
                    title = uri;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening_to format string and offered to any app
                // that accepts plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
            }
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * True only when both the service and a playlist exist and the service holds the same
     * playlist, whatever track it is on.
     */
    private boolean isPlaylistActive()
    {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns false without a bound cache service, and when the file is queued, downloading,
     * downloaded or playing. Any other state, NONE included, counts as downloadable.
     */
    private boolean isDownloadable(String item)
    {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState state = audioCacheService.getState(item);
        if (state == CacheItem.CacheState.QUEUED ||
            state == CacheItem.CacheState.DOWNLOADING ||
            state == CacheItem.CacheState.DOWNLOADED ||
            state == CacheItem.CacheState.PLAYING)
            return false;

        return true;
    }

    /**
     * True only for QUEUED or DOWNLOADING. Used for the cancel entries in the context menu and in
     * onPrepareOptionsMenu.
     */
    private boolean isQueuedOrDownloading(String item)
    {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState state = audioCacheService.getState(item);
        if (state == CacheItem.CacheState.QUEUED ||
            state == CacheItem.CacheState.DOWNLOADING)
            return true;

        return false;
    }

    /**
     * Narrower than isQueuedOrDownloading: QUEUED does not count. updateMenuItems uses this one
     * for the cancel item.
     */
    private boolean isDownloading(String item)
    {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState state = audioCacheService.getState(item);
        if (state == CacheItem.CacheState.DOWNLOADING)
            return true;

        return false;
    }

    /**
     * Requires the service to hold this playlist and to have its trackIndex equal the shown track.
     * Pause, rewind and the receivers use this test to tell whether the shown episode is the one
     * playing.
     */
    private boolean isPlayingCurrentTrack()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
            audioService.trackIndex == trackIndex;
    }

    /**
     * Compares the playlist's own current index, not the service's, with the shown track. False
     * without a playlist.
     */
    private boolean isCurrentTrack()
    {
        return this.playlist != null && this.playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Looks up the label on first use and caches it. setTotalTime below follows the same pattern
     * for the total-time label.
     */
    private void setCurrentTime(String text)
    {
        if (this.timeCurrent == null)
            this.timeCurrent = (TextView)findViewById(R.id.time_current);
        if (this.timeCurrent != null)
            this.timeCurrent.setText(text);
    }

    private void setTotalTime(String text)
    {
        if (this.timeTotal == null)
            this.timeTotal = (TextView)findViewById(R.id.time_total);
        if (this.timeTotal != null)
            this.timeTotal.setText(text);
    }

    /**
     * Goto becomes visible when the service is bound, a track is shown, the playlist is active,
     * and the shown track is not the playlist's current one. The menu is invalidated only when the
     * visibility actually changes.
     */
    private void updateGotoItem()
    {
        if (gotoTrackItem != null) {
            // Set Goto Current Number menu visible if track is not current
            boolean gotoTrackVisible = gotoTrackItem.isVisible();
            boolean gotoTrackShouldBeVisible = false;

            if (audioService != null && this.trackIndex != -1 && isPlaylistActive() && !isCurrentTrack())
                gotoTrackShouldBeVisible = true;

            if (gotoTrackVisible != gotoTrackShouldBeVisible) {

                gotoTrackItem.setVisible(gotoTrackShouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes download, cancel and delete visibility from the cache state of the shown file,
     * and invalidates the options menu only if one of them changed. Without a cache service or
     * playlist, all three are hidden.
     */
    private void updateMenuItems()
    {
        boolean menuItemChange = false;

        if (audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);

            // canDownload is false for items that cannot be downloaded or are already cached.
            // Cancel then stays hidden too, even while a download for that file runs.
            boolean canDownload = audioItem != null && audioItem.isDownloadable() && !audioCacheService.isCacheAvailable(currentFile);

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean shouldBeVisible = canDownload && isDownloadable(currentFile);
                if (visible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    menuItemChange = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = canDownload && isDownloading(currentFile);
                if (visible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    menuItemChange = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean shouldBeVisible = audioCacheService.isCacheAvailable(getCurrentFile());
                if (visible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    menuItemChange = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuItemChange = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuItemChange = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuItemChange = true;
            }
        }

        if (menuItemChange) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * While playing, only pause is visible and a tap on the buttons area pauses. Otherwise only
     * play is visible and a tap there plays.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseListener : playListener);

        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Brings the bar, time labels, seek listener and play or pause buttons in line with the
     * service. Does nothing until the audio service is bound.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean inSync = false;

            if (playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.trackIndex == trackIndex) {
                    inSync = true;
                }
            }

            // A prepared service on this exact track supplies the live duration and position. In
            // any other case, the saved progress from the cache is shown instead.
            if (audioService.isPrepared() && inSync) {
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    String currentTimeString = TimeFormatter.formatTime(position);
                    setCurrentTime(currentTimeString);
                }
                else {
                    seekBar.setProgress(0);
                    String currentTimeString = "0:00";
                    setCurrentTime(currentTimeString);
                }
                // A duration of 0 or less shows "0:00". Otherwise TimeFormatter formats the same
                // value that was set as the bar's max.
                int duration = audioService.getDuration();
                String totalTimeString = "0:00";
                if (duration > 0)
                    totalTimeString = TimeFormatter.formatTime(duration);
                setTotalTime(totalTimeString);

                // Starts the once-a-second progressUpdater loop.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else {
                // With no cache service or no item, the bar drops to 0 and the current-time label
                // keeps its text.
                AudioItem audioItem = null;
                if (playlist != null)
                    audioItem = playlist.getItem(trackIndex);
                if (audioCacheService != null && audioItem != null) {

                    int progress = audioCacheService.getProgress(audioItem.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        String currentTimeString = TimeFormatter.formatTime(progress);
                        setCurrentTime(currentTimeString);
                    }
                    else {
                        seekBar.setProgress(0);
                        String currentTimeString = "0:00";
                        setCurrentTime(currentTimeString);
                    }
                }
                else {

                    seekBar.setProgress(0);
                }
            }

            // The listener is replaced on every call. Only user drags are handled; progress set
            // from code has fromUser false and is ignored here.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null) {

                        boolean inSync = false;

                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.trackIndex == trackIndex) {
                                inSync = true;
                            }
                        }

                        // The service seeks only when it is on this track. The label and the saved
                        // cache progress change either way, so the next play of this episode
                        // starts from the dragged position.
                        if (inSync)
                            audioService.seekTo(progress);
                        String currentTimeString = TimeFormatter.formatTime(progress);
                        setCurrentTime(currentTimeString);

                        if (audioCacheService != null) { // Even if service isn't running yet

                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // Set up play/stop button
            boolean playing = false;
            // The pause button shows only when the service is playing and on this exact track. A
            // service playing another episode shows play here.
            if (audioService.isPlaying()) {
                inSync = false;
                if (playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.trackIndex == trackIndex) {
                        inSync = true;
                    }
                }

                if (inSync)
                    playing = true;
            }
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Sets the buttons, blinking and status line from the service's playback state for the shown
     * track. When the service is not on this track, it only shows play and stops blinking.
     */
    private void syncWithService()
    {
        if (audioService != null) {
            if (!isPlayingCurrentTrack()) {
                updatePlayPauseButtons(false);
                stopBlink();
                return;
            }

            // Set up play/stop button
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);

            // States other than Playing, Paused, Preparing and Stopped leave the status line
            // unchanged.
            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == AudioService.PlaybackState.Playing) {

                updateSeekBar();
                startBlink();

                // Use the cache state if possible
                CacheItem.CacheState state = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
                showCacheStatus(state);
            }
            else if (playbackState == AudioService.PlaybackState.Paused) {
                stopBlink();
                CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
                showCacheStatus(state);
            }
            else if (playbackState == AudioService.PlaybackState.Preparing) {
                // While preparing, a downloadable item that is not cached yet shows the buffering
                // text. A cached or non-downloadable item keeps its current status.
                startBlink();

                // If this track downloadable, assume it's buffering
                if (this.playlist != null) {

                    AudioItem item = playlist.getItem(this.trackIndex);
                    if (item != null) {
                        if (item.isDownloadable()) {
                            boolean cached = false;
                            if (this.audioCacheService != null)
                                cached = this.audioCacheService.isCacheAvailable(item.uri);
                            if (!cached) {
                                showStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
            else if (playbackState == AudioService.PlaybackState.Stopped) {
                // A stopped service resets the bar to 0 and blinks the time. The status line comes
                // from the cache state, falling back to STOPPED, which shows an empty line.
                hideSeekBarProgress();
                startBlink();

                // Use the cache state if possible
                CacheItem.CacheState state = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
                showCacheStatus(state);
            }
        }
    }

    /**
     * STOPPED and READY clear the line. Every other state shows its label from getLabel.
     */
    private void showCacheStatus(CacheItem.CacheState state)
    {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {

                statusText.setText("");
            }
            else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    private void showStatusText(String text)
    {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Resets the bar to 0 and the label to "0:00", even when the bar view is missing.
     */
    private void hideSeekBarProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        String currentTimeString = "0:00";
        setCurrentTime(currentTimeString);
    }

    /**
     * Hidden, not reset; the PROGRESS receiver sets max and progress again before showing it.
     */
    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Only a saved position above 0 is applied. A saved 0 leaves the bar and label as they are.
     */
    private void restoreDownloadProgress(String item)
    {
        // Restore the saved position of this item from the cache
        if (audioCacheService != null) {

            int progress = audioCacheService.getProgress(item);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    String currentTimeString = TimeFormatter.formatTime(progress);
                    setCurrentTime(currentTimeString);
                }
            }
        }
    }

    /**
     * Returns the URI of the shown item, or "" when there is none. The receivers require a
     * non-empty URI before comparing, so "" never matches a broadcast.
     */
    private String getCurrentFile()
    {
        if (playlist != null) {

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }
        return "";
    }

    // Show the metadata of the given track of the playlist
    private void showTrack(int trackIndex)
    {
        // An index with no item leaves trackIndex and the whole display unchanged. Any index that
        // has an item becomes the shown track.
        if (playlist != null) {

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {

                this.trackIndex = trackIndex;

                String title = item.title;
                String description = item.description;
                String artist = "";
                String dateText = "";
                // The relative time uses a one-minute resolution (60 × SECOND_IN_MILLIS) with
                // abbreviated units. A date that DateParser cannot read is shown as its raw text.
                if (item.date != null && item.date.length() > 0) {
                    Date releaseDate = DateParser.parse(item.date);
                    Date currentDate = new Date();
                    if (releaseDate != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(releaseDate.getTime(), currentDate.getTime(), DateUtils.SECOND_IN_MILLIS*60, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        dateText = item.date;
                    }
                }

                TextView titleTextView = (TextView)findViewById(R.id.title_text);
                if (titleTextView != null)
                    titleTextView.setText(title);
                TextView trackTextView = (TextView)findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // trackIndex is zero-based, so index 2 in a ten-item playlist reads as 3 of
                    // 10.
                    String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackTextView != null)
                        trackTextView.setVisibility(View.GONE);
                }
                TextView dateTextView = (TextView)findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateText);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (dateTextView != null)
                        dateTextView.setVisibility(View.GONE);
                }
                TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    // A null description shows the no_description string. An empty one is shown as
                    // empty.
                    if (description == null)
                        description = getString(R.string.no_description);
                    descriptionTextView.setText(description);
                }
                TextView artistHeadingTextView = (TextView)findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)findViewById(R.id.artist_text);
                // artist starts empty and is not assigned afterwards, so the else branch runs and
                // hides the artist heading, line and text.
                if (artist.length() > 0) {
                    if (artistHeadingTextView != null)
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingTextView != null)
                        artistHeadingTextView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }
                updateCacheStatus(item.uri);

                // The download bar stays only while the file is DOWNLOADING. Without a cache
                // service, the state is NONE and the bar is hidden.
                if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // The bar's max is duration × 1000. For example, a 90-second item gives a max of
                // 90000, and saved positions use the same units.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    // Set range on seek bar
                    if (getSeekBar() != null)
                        this.seekBar.setMax(item.duration * 1000);
                }
                // Runs after the max is set, so a restored position inside the new range is not
                // clipped by the previous track's max.
                restoreDownloadProgress(item.uri);

                // Menu items and playback controls are refreshed last, once trackIndex points at
                // the new item.
                updateGotoItem();
                updateMenuItems();
                syncWithService();

                getActivityTitleForAnalytics();
                StringBuilder builder = new StringBuilder();
                builder.append("Podcast");
                String name = AppUtils.getAppName(this, analyticsId);
                builder.append(" (").append(name).append(")");
            }
        }
    }

    /**
     * Like resolveCacheState without a fallback: NONE when the cache service is not bound.
     */
    private CacheItem.CacheState getCacheState(String item)
    {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {

            state = audioCacheService.getState(item);
        }
        return state;
    }

    private void pausePlayback()
    {
        // The cache entry is marked PAUSED before the PAUSE intent is sent, and only when the
        // service is on the shown track.
        if (audioService != null && playlist != null) {

            boolean inSync = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex) {
                inSync = true;
            }

            if (inSync) {
                if (audioCacheService != null)
                    audioCacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
                Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Plays the shown track. Local files and assets play directly. Live streams and
     * non-downloadable items do nothing. Cached items play from the cache. Otherwise the item is
     * streamed in STREAM mode, or downloaded in any other mode.
     */
    private void playEpisode(PlayMode playMode)
    {
        if (playlist == null)
            return;

        if (!playlist.isValidIndex(trackIndex))
            return;

        // Set the current episode
        if (audioService != null) {
            // When bound, the service gets this playlist, player type 2 and setUseCache(true)
            // before any PLAY intent is sent. When not bound, startAudioService binds later and
            // the connection hands the playlist over.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            boolean reset = true;
            audioService.setUseCache(reset);
        }

        AudioItem item = playlist.getItem(trackIndex);

        if (item == null)
            return;
        if (item.isLocalFile() || item.isAsset()) {

            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);

            // The bar's position is sent as SEEK_TO and saved as the item's progress, so playback
            // resumes where the bar shows.
            int seekPosition = getSeekPosition();
            intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPosition);

            if (audioCacheService != null)
                audioCacheService.setProgress(item.uri, seekPosition);

            showCacheStatus(CacheItem.CacheState.PLAYING);

            startAudioService(intent);
        }
        else if (item.isLiveStream() || !item.isDownloadable()) {

            return;
        }
        else {
            boolean downloadedItemAvailable = false;
            if (audioCacheService != null) {
                downloadedItemAvailable = audioCacheService.isCacheAvailable(item.uri);
                if (downloadedItemAvailable) {

                    Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);

                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPosition);

                    audioCacheService.setProgress(item.uri, seekPosition);

                    // Shown as PLAYING, unless the service's current item is this file and it
                    // reports streaming, in which case STREAMING is shown.
                    CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
                    if (audioService != null) {

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (isCurrentFile(currentItem.uri)) {
                            if (audioService.isStreaming())
                                cacheState = CacheItem.CacheState.STREAMING;
                        }
                    }
                    showCacheStatus(cacheState);

                    startAudioService(intent);
                }
                else {

                    // In STREAM mode an uncached file plays from its source. The label shows
                    // STREAMING, or PLAYING when the service's current item is this file and it
                    // reports playing from the cache.
                    if (playMode == PlayMode.STREAM) {
                        Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);

                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPosition);

                        audioCacheService.setProgress(item.uri, seekPosition);

                        CacheItem.CacheState cacheState = CacheItem.CacheState.STREAMING;
                        if (audioService != null) {

                            AudioItem currentItem = audioService.getCurrentItem();
                            if (isCurrentFile(currentItem.uri)) {
                                if (audioService.isPlayingFromCache())
                                    cacheState = CacheItem.CacheState.PLAYING;
                            }
                        }
                        showCacheStatus(cacheState);

                        startAudioService(intent);
                        return;
                    }

                    // In other modes the file is queued for download instead of played. Nothing
                    // happens when isDownloadable rejects the current state or the URI is null or
                    // empty. A failed start or unavailable external storage shows a toast.
                    String fileName = item.uri;
                    if (isDownloadable(item.uri) && fileName != null && fileName.length() > 0) {

                        // do we have ability to write to storage?
                        boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                        if (storageAvailable) {

                            // The bar position is saved first, so the download path keeps the same
                            // resume point as the play paths.
                            audioCacheService.setProgress(item.uri, getSeekPosition());
                            if (!audioCacheService.startDownload(fileName, true)) {
                                CharSequence message = getText(R.string.error_unable_to_start_download);
                                int duration = Toast.LENGTH_LONG;
                                Toast toast = Toast.makeText(this, message, duration);
                                toast.show();
                            }
                        }
                        else {
                            CharSequence message = getText(R.string.error_external_storage_not_available);
                            int duration = Toast.LENGTH_LONG;
                            Toast toast = Toast.makeText(this, message, duration);
                            toast.show();
                        }
                    }
                }
            }
            else {
                // Without a bound cache service, nothing plays or downloads for remote items; a
                // toast is shown instead.
                CharSequence message = getText(R.string.error_unable_to_access_cache);
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(this, message, duration);
                toast.show();
            }
        }
    }

    /**
     * Falls back to 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        if (getSeekBar() != null)
            seekPosition = seekBar.getProgress();
        return seekPosition;
    }

    /**
     * The PLAY intent starts the service and is also used to bind when not bound. When already
     * bound, no connection callback follows, so the seek bar is refreshed here instead.
     */
    private void startAudioService(Intent intent) {

        startService(intent);

        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    /**
     * Null or empty input returns false, so an empty filename never matches the empty string
     * getCurrentFile returns when there is no item.
     */
    private boolean isCurrentFile(String item) {
        if (item != null && item.length() > 0) {

            return item.equals(getCurrentFile());
        }
        return false;
    }

    /**
     * Without a cache service the status line keeps its current text.
     */
    private void updateCacheStatus(String item) {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            state = audioCacheService.getState(item);
            showCacheStatus(state);
        }
    }

    /**
     * Reacts to cache broadcasts about the shown file. Every branch except LOADED compares the
     * broadcast's URI with getCurrentFile, so events for other episodes are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Called when the service has loaded the cache file
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                if (filename != null) {
                    // Only the two cache files set up in the connection and in onStart trigger a
                    // menu refresh.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast11439_cache.dat")) {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (fromUri.equals(getCurrentFile())) {

                        updateMenuItems();
                    }
                }

            }
            // Called when download is completed
            else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (fromUri.equals(getCurrentFile())) {

                        hideDownloadProgress();

                        updateMenuItems();
                        // When the service is on this track, the live position is stored together
                        // with the DOWNLOADED state. Otherwise progress stays -1 and only the
                        // state is set.
                        showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                        // The service's position is stored along with the DOWNLOADED state when a
                        // service is bound on this track. Otherwise only the state is set.
                        if (audioCacheService != null && playlist != null) {

                            int progress = -1;
                            if (isPlayingCurrentTrack()) {
                                progress = audioService.getPosition();
                            }
                            if (progress != -1)
                                audioCacheService.setProgressWithState(fromUri, progress, CacheItem.CacheState.DOWNLOADED);
                            else
                                audioCacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (fromUri.equals(getCurrentFile())) {

                        // The deleted text stays for 4500 ms. The delayed task then shows PLAYING
                        // or PAUSED from the live service, or else the cache's current state, and
                        // refreshes the menu.
                        showStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                public void run() {

                                    // Synchronize downloaded status
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheItem.CacheState.PLAYING);
                                        }
                                        else if (audioService.isPaused())
                                            showCacheStatus(CacheItem.CacheState.PAUSED);
                                        else if (audioCacheService != null)
                                            showCacheStatus(audioCacheService.getState(getCurrentFile()));
                                    }
                                    else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getState(getCurrentFile()));
                                    }

                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        CharSequence message = context.getString(R.string.downloaded_file_deleted);
                        int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(Podcast11439_Episode.this, message, duration);
                        toast.show();
                    }
                }
            }
            else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (fromUri.equals(getCurrentFile())) {

                        // Synchronize downloaded status
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (fromUri.equals(getCurrentFile())) {

                        String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatusText(context.getString(R.string.error_message, errorMessage));
                        }
                        else {

                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                if (fromUri != null && fromUri.length() > 0) {

                    if (fromUri.equals(getCurrentFile())) {

                        String statusName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATUS");
                        if (statusName != null) {
                            // Enum.valueOf needs the exact name of a CacheState constant; an
                            // unknown name throws IllegalArgumentException.
                            CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);

                            showCacheStatus(status);

                            // Update menu available items with new status
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the audio service's broadcasts to the shown episode: state changes, position
     * updates, track switches and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev476632.app434497.extra.CURRENT_ITEM");

                boolean sameTrack = false;
                // Only broadcasts from player type 2 whose item matches the playlist's current
                // item, while that index is the shown track, count as this track. Any other state
                // change resets the view to the saved progress.
                if (playerType == 2 && playlist != null && currentItem != null) {

                    if (playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
                        sameTrack = true;
                }

                if (sameTrack) {
                    // stateName must be the name of a PlaybackState constant; valueOf throws
                    // IllegalArgumentException for any other name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
                    if (playbackState == AudioService.PlaybackState.Stopped) {
                        hideSeekBarProgress();
                        startBlink();

                        // Use the cache state if possible
                        CacheItem.CacheState state = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
                        showCacheStatus(state);
                    }
                    else if (playbackState == AudioService.PlaybackState.Playing ||
                             playbackState == AudioService.PlaybackState.Paused) {

                        if (playbackState == AudioService.PlaybackState.Playing) {

                            updateSeekBar();
                            startBlink();

                            // Use the cache state if possible
                            CacheItem.CacheState state = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
                            showCacheStatus(state);
                        }
                        else if (playbackState == AudioService.PlaybackState.Paused) {

                            stopBlink();

                            CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
                            showCacheStatus(state);
                        }
                    }
                    else if (playbackState == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        // If this track downloadable, assume it's buffering
                        if (playlist != null) {

                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (item.isDownloadable()) {
                                    boolean cached = false;
                                    if (audioCacheService != null)
                                        cached = audioCacheService.isCacheAvailable(item.uri);
                                    if (!cached) {
                                        showStatusText(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                    // Playing on the shown track can make it the playlist's current track, so the
                    // goto item is recomputed.
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {

                        updateGotoItem();
                    }
                }
                else {

                    // Playback of another track or player resets the bar to the saved progress
                    // and shows the play button.
                    hideSeekBarProgress();
                    restoreDownloadProgress(getCurrentFile());
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            }
            else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                if (isCurrentFile(filename)) {

                    // A missing SEEK_POSITION counts as 0. The position is also saved to the
                    // cache, keeping the resume point current while playing.
                    int position = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        String currentTimeString = TimeFormatter.formatTime(position);
                        setCurrentTime(currentTimeString);
                    }
                    if (audioCacheService != null)
                        audioCacheService.setProgress(filename, position);
                }
            }
            else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            }
            else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
                // Switches the view to the new index only when it differs from the shown one and
                // the service holds this playlist.
                int trackIndex = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast11439_Episode.this.trackIndex && isPlaylistActive()) {

                    // Show new track info and metadata for UI
                    showTrack(trackIndex);
                }
            }
            else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the service is bound.
                if (audioService != null) {

                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Turns file-downloader broadcasts for the shown file into a byte-count status line, the
     * download bar and menu refreshes.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (fromUri.equals(getCurrentFile())) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.TOTAL_BYTES", 0);

                        // With a known total, the line shows bytes done of total and the bar is
                        // drawn. An unknown total of 0 or less shows only the bytes so far.
                        if (totalBytes > 0) {
                            showStatusText(TimeFormatter.formatByteProgress(context, progressBytes,
                                    totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                            // Both byte counts go through TimeFormatter.toProgressValue before
                            // reaching the int-based ProgressBar, so max and progress stay in the
                            // same scale.
                            int newScaledProgress = TimeFormatter.toProgressValue(progressBytes);
                            int newScaledMax = TimeFormatter.toProgressValue(totalBytes);

                            if (downloadProgress == null)
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            if (downloadProgress != null) {
                                downloadProgress.setMax(newScaledMax);
                                downloadProgress.setProgress(newScaledProgress);
                                // The bar hides itself once progress reaches max, so a finished
                                // download does not leave a full bar behind.
                                downloadProgress.setVisibility(newScaledProgress < newScaledMax ? ProgressBar.VISIBLE : ProgressBar.GONE);
                            }
                        }
                        else {
                            showStatusText(TimeFormatter.formatBytes(context, progressBytes,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }

                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (fromUri.equals(getCurrentFile())) {

                        // Synchronize downloaded status
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        // Cancelled and failed downloads both hide the bar and refresh the menu,
                        // so the download entry can be offered again.
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (fromUri.equals(getCurrentFile())) {

                        String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatusText(context.getString(R.string.error_message, errorMessage));
                        }
                        else {

                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }

                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
