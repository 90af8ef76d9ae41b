/*
 * Shows one podcast episode from the shared playlist and lets the user play, pause, seek, stream,
 * download or delete it, working through a bound audio player service and a bound audio cache
 * service. onStart loads the playlist and track index, binds both services and registers three
 * local broadcast receivers. onStop saves the cache, unbinds both services and unregisters the
 * receivers, so every service reference here may be null outside that window. User actions become
 * direct service calls when a service is bound, or start intents when it is not. Results come back
 * as broadcasts that refresh the status text, seek bar, buttons and menus, but only for the track
 * currently shown.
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

public class Podcast19860_Episode extends MivorioActivity
{
    /**
     * -1 means the index has not been looked up yet. onCreate fills it once from
     * AppUtils.getActivityIndex, and showTrack reads it when it builds the screen type string.
     */
    int categoryId = -1;

    /**
     * Static, so every instance of this screen shares it. While it is false, onPrepareOptionsMenu
     * hides the download, cancel and delete items, and the context menu leaves out both download
     * entries.
     */
    private static boolean downloadEnabled = true;

    /**
     * Set in audioServiceConnection and cleared in onStop and onServiceDisconnected. Callers check
     * it for null, either directly or through isCurrentPlaylistActive or isCurrentTrackPlaying,
     * before calling it.
     */
    private AudioService audioService;
    /**
     * The list this screen shows. It comes from Podcast19860_PlaylistManager. When the player
     * already holds an equal list, onServiceConnected swaps in the service's own instance, so its
     * current index and state are shared with the player.
     */
    private Playlist playlist;
    /**
     * Position of the shown item in playlist. It stays -1 until showTrack accepts an index that
     * has an item, and it is saved under "Track" when the activity is recreated.
     */
    private int trackIndex = -1;
    /**
     * Mode used by the play button and the context play item, reloaded from PodcastPreferences on
     * every onStart. In STREAM mode an uncached remote item plays at once; in any other mode
     * startPlayback downloads it instead.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * Set when bindService is issued, before onServiceConnected sets serviceBound. Until then it
     * stops onStart and startAndBindService from binding a second time. onStop unbinds when either
     * flag is set and clears both.
     */
    private boolean serviceBindRequested;
    private boolean serviceBound;
    /**
     * Guards the cache service start and bind the same way. onStop clears it only inside its
     * cacheServiceBound branch, together with the binding.
     */
    private boolean cacheServiceStartRequested;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * The play and pause buttons and their container. Each is looked up lazily, and
     * updateControlButtons shows exactly one of the two buttons at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Options menu items captured in onCreateOptionsMenu. They are null until the menu is first
     * built, which is why updateMenuVisibility and updateTrackMenu test them before use.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Views cached by their lazy setter helpers. onStop drops statusText and seekBar so that the
     * next start looks them up again.
     */
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private ProgressBar downloadProgress;
    private TextView statusText;
    private SeekBar seekBar;
    /**
     * Blink phase. On each tick the timer shows timeCurrentText when this is true and hides it
     * when it is false, then flips the flag.
     */
    private boolean statusBlinkVisible;
    /**
     * Created with the activity on the main thread. The DELETED branch uses it to restore the
     * normal status text 4500 ms after showing the deleted message.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Tint for the play and pause icons and the time, status, track and date texts. It keeps this
     * initial value only when applyIconColor gets -1 and the toolbar theme attribute does not
     * resolve.
     */
    private int iconColor = -536870913;
    /**
     * The last primary color from onToolbarSwatchReady that was not -1. It is painted onto the
     * controls and header backgrounds.
     */
    private int toolbarSwatchColor;
    /**
     * Static, so one checker is shared by every instance. isParentReachable asks it about the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    /**
     * Kept as fields so that updateControlButtons can put these same listener objects on
     * buttonsView, which then acts as play or pause.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Each receiver exists only between onStart and onStop. A null value means it is not
     * registered, which is how onStart avoids registering it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * All three receivers are registered through this LocalBroadcastManager, so they only get
     * broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with its icon; when false,
     * it removes the item from the menu.
     */
    private boolean showShareOption = true;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A primaryColor of -1 means there is no swatch color, so the controls and header keep their
     * layout background. onPrimaryColor is always passed on to applyIconColor, where -1 selects
     * the toolbar theme's text color instead.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int onPrimaryColor) {
        if (primaryColor != -1) {
            toolbarSwatchColor = primaryColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
            final LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyIconColor(onPrimaryColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        int statusTextId = R.string.Podcast19860_activity_title;
        return getString(statusTextId);
    }

    /**
     * Builds the screen: inflates the controls stub, wires the buttons and their context menus,
     * restores the track index, and loads the banner ad. The services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        
        // Taken here because onStart, which runs after onCreate, registers all the receivers
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast19860_activity_title);

        // Inflates the music_controls stub with the episode_controls layout. setInflatedId(-1)
        // leaves the inflated root with the id from its own layout, instead of one given here.
        final ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.episode_controls);
            controls.setInflatedId(-1);
            final View stubView = controls.inflate();
            if (stubView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Each lookup runs only if the field is still empty. registerForContextMenu on play, pause
        // and the buttons view makes a long press on any of them open onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = this.findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Looked up only while the index is still -1, so a value already set is kept.
        if (categoryId == -1) {
            categoryId = AppUtils.getActivityIndex(this, "com.mivorio.dev476632.app434497.Podcast19860");
        }

        // Restores the index saved by onSaveInstanceState. If the playlist is not loaded yet,
        // onStart shows this index once it loads the list.
        if (bundle != null) {
            trackIndex = bundle.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }

        // Only when a playlist is already set and no index was restored: the index is read from
        // the launching intent's TRACK_INDEX extra, after the playlist is refreshed from the
        // manager.
        if (playlist != null && trackIndex == -1) {
            final Intent intent = getIntent();
            if (intent != null) {
                final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast19860_PlaylistManager.getCurrentPlaylist();
                showTrack(newTrackIndex);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Makes the hardware volume keys adjust the music stream while this screen is in front,
        // even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 makes applyIconColor take its color from the toolbar theme, until
        // onToolbarSwatchReady supplies a swatch color.
        applyIconColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);        
    }
        
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();    
    }

    /**
     * Calls startStatusBlink, which stops the blink timer and shows the time text again, before
     * the base teardown. This only happens if the time text was looked up at some point.
     */
    @Override
    public void onDestroy() {
        startStatusBlink();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
    
    /**
     * setIntent makes getIntent return the new intent, so a later onStart reads its TRACK_INDEX. A
     * null playlist from the manager keeps the old one, and an index of -1 keeps the track already
     * shown.
     */
    @Override
    public void onNewIntent(final Intent intent) {
        if (intent != null) {
            setIntent(intent);
            final Playlist newPlaylist = Podcast19860_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    /**
     * Works out the tint and applies it to the play and pause icons and to five text views. Any
     * view missing from the current layout is skipped.
     */
    private void applyIconColor(final int color) {
        int iconColor = color;
        // With -1, the color is read from the theme named by the toolbar_theme attribute. If that
        // attribute resolves to 0, the field keeps its previous value. Any other color is stored
        // directly.
        if (color == -1) {
            final int colorAttributeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (colorAttributeId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, colorAttributeId));
                this.iconColor = iconColor;
            }
        }
        else {
            this.iconColor = color;
        }
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN replaces the drawable's color with the tint but keeps its transparency, so
            // each icon keeps its shape.
            playView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.iconColor);
        }
        final TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(this.iconColor);
        }
        final TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.iconColor);
        }
        final TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackView != null) {
            trackView.setTextColor(this.iconColor);
        }
        final TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(this.iconColor);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores -1 when no track was ever shown, and onCreate reads that value back under the
        // same key.
        outState.putInt("Track", trackIndex);
    }
    
    /**
     * Captures the goto, download, cancel and delete items so that the visibility helpers can
     * change them later without rebuilding the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the share item always sits in the toolbar with the share icon.
        // Otherwise the item is removed, so onOptionsItemSelected never sees R.id.share.
        if (showShareOption) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Recomputes item visibility each time the menu is prepared. For example, if the player is on
     * index 3 of this same playlist while index 5 is shown, goto_current_track becomes visible.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist == null || audioService == null) {
                gotoCurrentTrackItem.setVisible(false);
            }
            else {
                boolean currentPlaylistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int playingTrackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(currentPlaylistIsActive && playingTrackIndex != -1 && playingTrackIndex != this.trackIndex);
            }
        }

        // Download shows only for a remote item that is not cached and whose cache state allows a
        // download. Cancel shows while the item is QUEUED or DOWNLOADING. Delete shows once a
        // cached copy exists. Without the cache service or a playlist, all three are hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            final String fileName = getCurrentFileUrl();
            final AudioItem currentItem = playlist.getItem(this.trackIndex);
            final boolean trackIsDownloadable = currentItem != null && currentItem.isRemote() && !audioCacheService.isCacheAvailable(fileName);
            if (downloadItem != null) {
                downloadItem.setVisible(trackIsDownloadable && isDownloadable(fileName));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(trackIsDownloadable && isQueuedOrDownloading(fileName));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isCacheAvailable(getCurrentFileUrl()));
            }
        }
        else {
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
    
    /**
     * Builds the long-press menu for the shown track, using local ids 11 to 19, which
     * onContextItemSelected handles.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
                
        if (menu == null) {
            return;
        }
        
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // With no cache service or no playlist, the menu has only its header, because every entry
        // below depends on both.
        if (audioCacheService == null || playlist == null) {
            return;
        }

        final AudioItem item = playlist.getItem(this.trackIndex);
        // This branch covers a remote item that has no cached copy: it offers download, cancel,
        // stream, pause and stop depending on cache and player state.
        if (item != null && item.isRemote() && !audioCacheService.isCacheAvailable(getCurrentFileUrl())) {
            if (downloadEnabled && isDownloadable(getCurrentFileUrl())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFileUrl())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            // Stream is offered unless the cache state is STREAMING, DOWNLOADING, DOWNLOADED,
            // PLAYING or PAUSED. For example, a state of NONE, QUEUED or CANCELLED adds item 14.
            if (getCacheState(getCurrentFileUrl()) != CacheItem.CacheState.STREAMING &&
                    getCacheState(getCurrentFileUrl()) != CacheItem.CacheState.DOWNLOADING &&
                    getCacheState(getCurrentFileUrl()) != CacheItem.CacheState.DOWNLOADED &&
                    getCacheState(getCurrentFileUrl()) != CacheItem.CacheState.PLAYING &&
                    getCacheState(getCurrentFileUrl()) != CacheItem.CacheState.PAUSED) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }
            // Pause needs the player to be on this exact track and playing. Stop also accepts the
            // paused state.
            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        else {
            // With no player bound, isCurrentTrackPlaying returns false, so the first operand is
            // true and the play item is added without calling audioService.
            if (audioService == null) {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else {
                // Play is offered unless this track is the one playing right now. Pause and stop
                // appear only for the track the player is on.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }
        // Rewind is offered only when the seek bar has moved past 0.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }
        // The cache service is non-null here, because of the early return above. Delete appears
        // once the shown file is cached.
        if (audioCacheService.isCacheAvailable(getCurrentFileUrl())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Handles the ids added by onCreateContextMenu. Cases that return true finish here. Cases 14
     * and 15, and case 11 when it starts a download, break out to the shared tail below.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Download and then play. A play PendingIntent for this track is built with a fresh
            // request code and handed over with the download. If there is no playlist or item,
            // nothing is sent and true is still returned.
            case 11:
                if (playlist != null) {
                    final AudioItem currentItem = playlist.getItem(this.trackIndex);
                    if (currentItem != null) {
                        final int requestCode = RequestCodes.next();
                        final PendingIntent autoplayIntent = Podcast19860.createPlayPendingIntent(this, playlist, this.trackIndex, currentItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFileUrl(), false, true, autoplayIntent);
                        }
                        else {
                            // When the cache service is not bound, the same request goes out as a
                            // DOWNLOAD start intent. It carries the URL, the autoplay flag and the
                            // PendingIntent as extras.
                            intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFileUrl());
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            // A plain download without autoplay, sent as a direct call when the cache service is
            // bound and as a start intent otherwise.
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUrl(), false);
                    return true;
                }
                intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFileUrl());
                intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            // 14 always streams, whatever the preference. 15 uses the preferred playerMode. Both
            // go through startPlayback.
            case 14:
                startPlayback(PlayMode.STREAM);
                break;
            case 15:
                startPlayback(playerMode);
                break;
            // Pause is sent only if the player is on this track, so a long press never pauses a
            // different episode.
            case 16:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            // Stop is sent to the player only when it holds this same playlist.
            case 17:
                if (isCurrentPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Seeks the player to 0 and records progress 0 for the playlist's current item. The
            // bar and the time text are reset only when the shown track is the one playing.
            case 18:
                if (isCurrentPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Deletes the cached copy directly, or through a DELETE start intent when the cache
            // service is not bound. The DELETED broadcast then updates the screen.
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUrl());
                    return true;
                }
                intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFileUrl());
                startService(intent);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached only after a break. The returned title is not used, and the item counts as
        // handled.
        getActivityTitleForAnalytics();
        return true;
    }
    
    /**
     * Adds an entry only if its id is not already in the menu, so no id appears twice.
     */
    static private void addMenuItem(final ContextMenu menu, final int id, final int stringId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, stringId);
        }
    }

    /**
     * A state of NONE, or no cache service, both come back as NONE.
     */
    private CacheItem.CacheState getCacheState(final String fileName) {
        return getCacheStateOr(fileName, CacheItem.CacheState.NONE);
    }

    /**
     * Falls back to defaultValue whenever the cache has no state for the file. For example, a
     * cache state of NONE with a default of PLAYING gives PLAYING, while DOWNLOADED is returned
     * unchanged.
     */
    private CacheItem.CacheState getCacheStateOr(final String fileName, final CacheItem.CacheState defaultValue) {
        final CacheItem.CacheState result = audioCacheService != null ? audioCacheService.getState(fileName) : CacheItem.CacheState.NONE;
        return (result != CacheItem.CacheState.NONE) ? result : defaultValue;
    }

    /**
     * Starts the shown track in the given mode. It does nothing if there is no playlist or the
     * index is not valid. Local files and assets always play. Remote items that are not live
     * streams play from cache, stream, or download, depending on cache state and playerMode.
     * Live-stream items match no branch here.
     */
    private void startPlayback(final PlayMode playerMode) {
        if (playlist == null || !playlist.isValidIndex(this.trackIndex)) {
            return;
        }
        // When the player is already bound, it is first given this playlist, player type 2 and
        // cache use. This happens before the PLAY intent names a track index within that playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
        }
        final AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            // Sends PLAY with the track index, player type 2 and the seek bar position. The same
            // position is saved as cache progress, so a later resume starts there.
            if (item.isLocalFile() || item.isAsset()) {
                final Intent startIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                startIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                final int seekPosition = getSeekPosition();
                startIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPosition);
                if (audioCacheService != null) {
                    audioCacheService.setProgress(item.uri, seekPosition);
                }
                setStatusState(CacheItem.CacheState.PLAYING);
                startAndBindService(startIntent);
            }
            else if (!item.isLiveStream() && item.isRemote()) {
                if (audioCacheService != null) {
                    if (audioCacheService.isCacheAvailable(item.uri)) {
                        final Intent startIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        startIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                        startIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                        final int seekPosition = getSeekPosition();
                        startIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPosition);
                        audioCacheService.setProgress(item.uri, seekPosition);
                        CacheItem.CacheState newState;
                        // The file is cached, so the status shows PLAYING. It shows STREAMING only
                        // when the player is already streaming this same file.
                        if (audioService == null || !isCurrentFile(audioService.getCurrentItem().uri) || !audioService.isStreaming()) {
                            newState = CacheItem.CacheState.PLAYING;
                        }
                        else {
                            newState = CacheItem.CacheState.STREAMING;
                        }
                        setStatusState(newState);
                        startAndBindService(startIntent);
                    }
                    else if (playerMode == PlayMode.STREAM) {
                        final Intent startIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        startIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                        startIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                        final int seekPosition = getSeekPosition();
                        startIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPosition);
                        audioCacheService.setProgress(item.uri, seekPosition);
                        CacheItem.CacheState newState;
                        if (audioService == null || !isCurrentFile(audioService.getCurrentItem().uri) || !audioService.isPlayingFromCache()) {
                            newState = CacheItem.CacheState.STREAMING;
                        }
                        else {
                            newState = CacheItem.CacheState.PLAYING;
                        }
                        setStatusState(newState);
                        startAndBindService(startIntent);
                    }
                    else {
                        // In any other mode, an uncached remote item is downloaded rather than
                        // played. This needs a state that allows a download, a non-empty URL and
                        // available external storage, and a toast reports each failure.
                        if (isDownloadable(item.uri)) {
                            final String fileName = item.uri;
                            if (fileName != null && fileName.length() > 0) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    // The seek position is saved before the download starts, so
                                    // playback of the finished file can resume from it.
                                    audioCacheService.setProgress(item.uri, getSeekPosition());
                                    if (!audioCacheService.startDownload(fileName, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                }
                                else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                else {
                    // Remote playback is refused while the cache service is not bound.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Returns the seek bar's progress in milliseconds, or 0 when the bar is not in the layout.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        final SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    /**
     * Plays in the preferred playerMode. The analytics title is fetched afterwards but not used.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            startPlayback(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only when the player is on this track. See pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Loads the playlist if needed, shows the saved or requested track, reloads playerMode, binds
     * both services and registers the receivers. Its matching teardown is in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast19860_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A saved index wins over the intent's TRACK_INDEX. An extra of -1 leaves nothing
            // shown until the player connects.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
            else {
                Intent intent = this.getIntent();
                if (intent != null) {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        showTrack(newTrackIndex);
                    }
                }
            }
        }

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds without starting: BIND_AUTO_CREATE creates the player only for the binding.
        // startAndBindService starts it when playback begins.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started and then bound, so it keeps running after onStop unbinds
        // it.
        if (!cacheServiceBound && !cacheServiceStartRequested) {
            cacheServiceStartRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheServiceConnection, 65);
        }
        else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast19860_cache.dat");
        }

        // Player broadcasts for state, now-playing text, position, track and error. Each receiver
        // is registered only while its field is null.
        if (audioServiceReceiver == null) {
            IntentFilter screenFilter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
            screenFilter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            screenFilter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
            screenFilter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
            screenFilter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
            screenFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, screenFilter);
            }
        }

        // Downloader broadcasts: downloaded, progress, cancelled and error.
        if (fileDownloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
            }
        }

        // Cache broadcasts: downloaded, status change, already in cache, deleted, cancelled and
        // error.
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
            }
        }

        // Right after a fresh bind request the player is not connected yet, so this only caches
        // the seek bar view. onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Asks the cache to save while audioCacheService still holds the bound service, because it
        // is cleared a few lines below.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Also unbinds a bind that is only pending, and clears both flags so that the next onStart
        // binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStartRequested = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dropped so that after a restart the status and seek bar are looked up again from the
        // current view tree.
        statusText = null;
        seekBar = null;
    }

    /**
     * Options menu actions. The download, cancel, delete, stop and rewind actions mirror context
     * items 12, 13, 19, 17 and 18.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Shares "title (artist, album, date) url". For example, title Ep 1, artist Ann, no
            // album and a parsable date give "Ep 1 (Ann, <short date>) <url>", while an item with
            // no artist, album or date gives "Ep 1 <url>". Without a playlist, the activity title
            // is shared instead.
            case R.id.share:
                String shareText = "";

                String trackTitle = this.getTitle().toString();
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        String title = item1.title;
                        String artist = item1.artist;
                        String album = item1.album;
                        String date = item1.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        // The parenthesis is opened whenever any of the three fields is non-empty.
                        // A date that DateParser cannot parse is left out, so a title with only
                        // such a date gives "Ep 1 () <url>".
                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) {
                                    title += ", " + album;
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        title += item1.uri;
                        shareText = title;
                    }
                    // With a playlist but no item at trackIndex, shareText is still empty, so an
                    // empty title goes into the listening_to text.
                    trackTitle = shareText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, trackTitle));
                startActivity(intent);

                return true;
            // Jumps to the playlist's current index. If that index is -1, a no-current-track toast
            // is shown, and with no playlist an error toast is shown.
            case R.id.goto_current_track:
                int messageStringId;
                if (playlist != null) {
                    final int playingTrackIndex = playlist.getCurrentIndex();
                    if (playingTrackIndex != -1) {
                        showTrack(playingTrackIndex);
                        return true;
                    }
                    messageStringId = R.string.no_current_track;
                }
                else {
                    messageStringId = R.string.error_no_playlist;
                }

                Toast.makeText(this, messageStringId, Toast.LENGTH_LONG).show();
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUrl(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUrl());
                }
                else {
                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            case R.id.stop:
                if (isCurrentPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Same rewind as context item 18: the player goes to 0, the current item's cached
            // progress is cleared, and the bar resets only when the shown track is the one
            // playing.
            case R.id.rewind:
                if (isCurrentPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    final SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Looks up the time view lazily. The blink timer acts only on this cached field, so it can
     * blink only after this method has run once.
     */
    private void setCurrentTime(final String time) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) this.findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(time);
        }
    }

    /**
     * False without the cache service. Otherwise true unless the file is QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING; for example, NONE, STREAMING or ERROR allow a download.
     */
    private boolean isDownloadable(final String fileName) {
        if (audioCacheService == null) {
            return false;
        }
        final CacheItem.CacheState state = audioCacheService.getState(fileName);
        return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Shows the item at newTrackIndex and makes it the current track. An index with no item
     * changes nothing, not even trackIndex. After filling the text views, it syncs status,
     * progress, menus and buttons for the new track.
     */
    private void showTrack(final int newTrackIndex) {
        if (playlist != null) {
            final AudioItem item = playlist.getItem(newTrackIndex);
            if (item != null) {
                this.trackIndex = newTrackIndex;
                final String title = item.title;
                final String description = item.description;
                String dateString = "";
                // A parsable date is shown relative to now, with minute resolution and abbreviated
                // months. A date DateParser cannot read is shown as its raw text, and an empty
                // date hides the date view.
                if (item.date != null && item.date.length() > 0) {
                    final Date d = DateParser.parse(item.date);
                    final Date now = new Date();
                    if (d != null) {
                        dateString = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    }
                    else {
                        dateString = item.date;
                    }
                }
                final TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }
                {
                    final TextView trackView = (TextView) findViewById(R.id.track_text);
                    String trackNumber = "";
                    if (this.trackIndex != -1 && playlist != null) {
                        // The shown number is one-based. For example, index 0 in a 12-item list
                        // passes 1 and 12 to the x_of_y string.
                        trackNumber = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                        if (trackView != null) {
                            trackView.setText(trackNumber);
                            trackView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackView != null) {
                            trackView.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    final TextView dateView = (TextView) findViewById(R.id.date_text);
                    if (dateString != null && dateString.length() > 0) {
                        if (dateView != null) {
                            dateView.setText(dateString);
                            dateView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (dateView != null) {
                            dateView.setVisibility(View.GONE);
                        }
                    }
                }
                final TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    descriptionView.setText(description != null ? description : getString(R.string.no_description));
                }
                {
                    final TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                    final View artistLine = findViewById(R.id.artist_line);
                    final TextView artistView = (TextView) findViewById(R.id.artist_text);
                    final String artistText = "";
                    if (artistText.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(artistText);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                }
                // Status comes from the cache state. The download bar stays visible only while
                // this file is DOWNLOADING.
                updateStatusFor(item.uri);
                if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // duration is in seconds, the seek bar works in milliseconds
                if (item.duration > 0) {
                    // For example, a duration of 90 sets the seek bar maximum to 90 * 1000 =
                    // 90000.
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Runs after setMax, because a SeekBar clamps progress to its current maximum and
                // a smaller old maximum would cut off the restored position.
                restoreCachedProgress(item.uri);
                updateTrackMenu();
                updateMenuVisibility();
                updatePlaybackState();

                final String activityTitle = getActivityTitleForAnalytics();
                final String screenType = "Podcast (" + AppUtils.getAppName(this, categoryId) + ")";
            }
        }
    }

    /**
     * True only when the player is bound and holds a playlist that isSamePlaylist accepts as this
     * one.
     */
    private boolean isCurrentPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Adjusts the download, cancel and delete items directly, and invalidates the menu only when
     * one of them actually changed visibility, so repeated broadcasts do not rebuild it.
     */
    private void updateMenuVisibility() {
        boolean invalidateOptionsMenu = false;
        if (audioCacheService != null && playlist != null) {
            final String fileName = getCurrentFileUrl();
            final AudioItem item = playlist.getItem(this.trackIndex);
            // Despite its name, trackCanBeDeleted is true for a remote item with no cached copy.
            // Download and cancel both depend on it.
            final boolean trackCanBeDeleted = item != null && item.isRemote() && !audioCacheService.isCacheAvailable(fileName);
            if (downloadItem != null) {
                if (downloadItem.isVisible() != (trackCanBeDeleted && isDownloadable(fileName))) {
                    downloadItem.setVisible((trackCanBeDeleted && isDownloadable(fileName)));
                    invalidateOptionsMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                // Here cancel tracks only the DOWNLOADING state. onPrepareOptionsMenu also shows
                // it for QUEUED the next time the menu is prepared.
                if (cancelDownloadItem.isVisible() != (trackCanBeDeleted && isDownloading(fileName))) {
                    cancelDownloadItem.setVisible((trackCanBeDeleted && isDownloading(fileName)));
                    invalidateOptionsMenu = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible() != audioCacheService.isCacheAvailable(getCurrentFileUrl())) {
                    deleteItem.setVisible(audioCacheService.isCacheAvailable(getCurrentFileUrl()));
                    invalidateOptionsMenu = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
        }

        if (invalidateOptionsMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * False without the cache service. Otherwise true only in the DOWNLOADING state.
     */
    private boolean isDownloading(final String fileName) {
        if (audioCacheService == null) {
            return false;
        }
        final CacheItem.CacheState state = audioCacheService.getState(fileName);
        return state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * True for QUEUED or DOWNLOADING, and false when the cache service is not bound.
     */
    private boolean isQueuedOrDownloading(final String fileName) {
        if (audioCacheService == null) {
            return false;
        }
        final CacheItem.CacheState state = audioCacheService.getState(fileName);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * STOPPED and READY clear the status text. Every other state shows its own label.
     */
    private void setStatusState(CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Shows free text such as buffering, byte progress or error messages in the same status view
     * that setStatusState uses.
     */
    private void setStatusMessage(final String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private void setTotalTime(final String time) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) this.findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(time);
        }
    }

    /**
     * Moves the bar to the position the cache stored for the file. A stored value of 0, or no
     * cache service, leaves the bar and time as they are.
     */
    private void restoreCachedProgress(final String fileName) {
        if (audioCacheService != null) {
            final int progress = audioCacheService.getProgress(fileName);
            if (progress > 0) {
                SeekBar seekBar = getSeekBar();
                if (seekBar != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
            }
        }
    }

    /**
     * Sets the bar to 0 and the time text to "0:00" for the shown track.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Returns the cached seek bar, looking it up the first time. It is null when the layout has no
     * seek bar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) this.findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Compares the playlist's own current index with the shown index, not the player's index.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == this.trackIndex;
    }

    /**
     * Brings the buttons, blink and status in line with the player when the shown track changes.
     * It is the same mapping the STATE_CHANGED broadcast uses. If the player is on another track,
     * only the play button shows and the blink stops.
     */
    private void updatePlaybackState() {
        if (audioService == null) {
            return;
        }
        if (!isCurrentTrackPlaying()) {
            updateControlButtons(false);
            startStatusBlink();
            return;
        }

        updateControlButtons(audioService.isPlaying());

        final AudioService.PlaybackState audioServicePlaybackState = audioService.getPlaybackState();
        // Playing refreshes the bar and restarts its one-second updates. The status shows the
        // cache state, falling back to PLAYING.
        if (audioServicePlaybackState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startStatusBlink();
            setStatusState(getCacheStateOr(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
        }
        else if (audioServicePlaybackState == AudioService.PlaybackState.Paused) {
            stopStatusBlink();
            setStatusState(CacheItem.CacheState.PAUSED);
        }
        else if (audioServicePlaybackState == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startStatusBlink();
            setStatusState(getCacheStateOr(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
        }
        else if (audioServicePlaybackState == AudioService.PlaybackState.Preparing) {
            startStatusBlink();
            if (playlist == null) {
                return;
            }
            final AudioItem item = playlist.getItem(this.trackIndex);
            if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCacheAvailable(item.uri))) {
                setStatusMessage(getString(R.string.buffering));
            }
        }
    }

    /**
     * Null or empty never matches, so the empty URL from getCurrentFileUrl cannot match a
     * broadcast.
     */
    private boolean isCurrentFile(final String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFileUrl());
    }

    /**
     * Returns the URI of the item at trackIndex, or "" when there is no playlist or no item.
     */
    private String getCurrentFileUrl() {
        if (playlist != null) {
            final AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                return currentItem.uri;
            }
        }
        return "";
    }

    /**
     * Shows pause while playing and play otherwise. The buttons view gets the matching listener,
     * so a tap on it toggles playback.
     */
    private void updateControlButtons(final boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = this.findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only when the player holds this playlist and its own trackIndex equals the shown index.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == this.trackIndex;
    }

    /**
     * Marks the file PAUSED in the cache before sending PAUSE, so the status is saved even before
     * the player broadcasts its new state.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            final boolean trackIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == this.trackIndex;
            if (trackIsPlaying) {
                if (audioCacheService != null) {
                    audioCacheService.setState(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
                }
                final Intent pauseIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * goto_current_track is visible when the player holds this playlist and the playlist's current
     * index is not the shown one. The menu is invalidated only when visibility flips.
     */
    private void updateTrackMenu() {
        if (gotoCurrentTrackItem != null) {
            final boolean oldVisible = gotoCurrentTrackItem.isVisible();
            final boolean newVisible = audioService != null && trackIndex != -1 && isCurrentPlaylistActive() && !isCurrentTrack();
            if (oldVisible != newVisible) {
                gotoCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Always looks the seek bar up again. It does nothing more until the player is bound. After
     * that it shows live position and duration for the playing track, or the cached progress for
     * any other track.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            final boolean currentPlaylistIsActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            final boolean currentTrackIsPlaying = currentPlaylistIsActive && audioService.trackIndex == this.trackIndex;
            if (audioService.isPrepared() && currentTrackIsPlaying) {
                // Here the maximum is the player's duration, replacing the item duration that
                // showTrack set.
                seekBar.setMax(audioService.getDuration());

                final int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                String timeTotal = "0:00";
                final int duration = audioService.getDuration();
                if (duration > 0) {
                    timeTotal = TimeFormatter.formatTime(duration);
                }
                setTotalTime(timeTotal);

                // Starts the once-per-second seekBarUpdater, but only while actually playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            }
            else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }

                if (audioCacheService != null && item != null) {
                    final int progress = audioCacheService.getProgress(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }

            // A new listener is installed on every call. Only changes made by touch seek the
            // player, and only if it is on this track. The touched position is always saved as
            // cache progress for the shown file.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    if (fromTouch && audioService != null) {
                        final boolean currentPlaylistIsActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                        final boolean currentTrackIsPlaying = currentPlaylistIsActive && audioService.trackIndex == trackIndex;
                        if (currentTrackIsPlaying) {
                            audioService.seekTo(progress);
                        }
                        String time = TimeFormatter.formatTime(progress);
                        setCurrentTime(time);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFileUrl(), progress);
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // Pause shows only when the player is playing this very track.
            final boolean isPlaying = audioService.isPlaying() && currentTrackIsPlaying;
            updateControlButtons(isPlaying);
        }
    }

    /**
     * Handles the player connection. It shares the playlist in one direction or the other, then
     * refreshes the menus and blink state.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            // If the reference is gone, serviceBound stays false, and the pending flag remains set
            // until onStop.
            if (audioService == null) {
                return;
            }

            Podcast19860_Episode.this.serviceBound = true;

            updateSeekBar();

            // An equal service list replaces ours, so its state is shared. A different non-empty
            // list is replaced by ours only when the player is not preparing, playing or paused,
            // so active playback elsewhere is left alone. An empty or null list always takes ours.
            if (playlist != null) {
                final Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                    }
                    else if (!(serviceList.state == AudioService.PlaybackState.Preparing || serviceList.state == AudioService.PlaybackState.Playing || serviceList.state == AudioService.PlaybackState.Paused)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();

                // When the shown track is the current one and the player is paused on the same
                // item, the time text starts blinking.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    final AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        stopStatusBlink();
                    }
                }
            }
            else {
                // Without a playlist of our own, the service's list is adopted only for player
                // type 2 and when its activity name equals this class or this class name contains
                // its owner name. Its current track is then shown.
                final Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        final String className1 = getClass().getName();
                        if (className1.equals(serviceList.activityClassName) || className1.contains(serviceList.ownerName)) {
                            playlist = serviceList;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Called when the service connection is lost. serviceBindRequested stays set, so onStop
        // still unbinds.
        public void onServiceDisconnected(ComponentName arg0) {
            Podcast19860_Episode.this.serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Handles the cache service connection. On connect it selects the cache files, then syncs
     * status, progress and menu items for the shown track.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Podcast19860_Episode.this.cacheServiceBound = true;
            if (audioCacheService != null) {
                audioCacheService.setActiveFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast19860_cache.dat");
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);

                        final boolean currentPlaylistIsActive = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                        final boolean itsThisTrackPlayingNow = (audioService != null && currentPlaylistIsActive && audioService.trackIndex == trackIndex);

                        // A track the player is on gets its live position from updateSeekBar. Only
                        // other tracks get the cached position.
                        if (!itsThisTrackPlayingNow) {
                            restoreCachedProgress(item.uri);
                        }
                    }
                    updateMenuVisibility();
                }
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            Podcast19860_Episode.this.cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Starts the player first, so it keeps running after unbinding, then binds if not yet bound.
     * When already bound, no connect callback will come, so the seek bar is refreshed here.
     */
    private void startAndBindService(final Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    /**
     * Without the cache service, the status text is left unchanged.
     */
    private void updateStatusFor(final String fileName) {
        if (audioCacheService != null) {
            setStatusState(audioCacheService.getState(fileName));
        }
    }

    // toggles the current time text on every tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Does nothing until setCurrentTime has cached timeCurrentText.
        @Override
        public void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });

    /**
     * Starts the blink timer. This is used for the paused state.
     */
    private void stopStatusBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the blink timer and leaves the time text visible. This happens only once
     * timeCurrentText has been cached.
     */
    private void startStatusBlink() {
        if (blinkTimer != null && timeCurrentText != null) {
            blinkTimer.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the player once a second for the position of the shown track. Progress 0 or less shows
     * "0:00".
     */
    private Runnable seekBarUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    final boolean playlistIsActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    final boolean trackIsActive = playlistIsActive && audioService.trackIndex == trackIndex;
                    if (trackIsActive) {
                        final int position = audioService.getPosition();
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.formatTime(position));
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    // Reschedules itself only while playing. Once paused or stopped the chain
                    // ends, and updateSeekBar starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Applies downloader broadcasts about the shown file only. Other URLs, and empty ones, are
     * ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    final long progressBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.TOTAL_BYTES", 0);
                    // With a known total, the status shows "x of y" and the bar shows progress.
                    // For example, 5 of 10 MB keeps the bar visible, while 10 of 10 hides it. A
                    // total of 0 shows only the bytes received.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        final int downloadProgress = TimeFormatter.toProgressValue(progressBytes);
                        final int duration = TimeFormatter.toProgressValue(totalBytes);
                        if (Podcast19860_Episode.this.downloadProgress == null) {
                            Podcast19860_Episode.this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (Podcast19860_Episode.this.downloadProgress != null) {
                            Podcast19860_Episode.this.downloadProgress.setMax(duration);
                            Podcast19860_Episode.this.downloadProgress.setProgress(downloadProgress);
                            Podcast19860_Episode.this.downloadProgress.setVisibility(downloadProgress < duration ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuVisibility();
                }
            }
            else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Cancelled: the status shows CANCELLED, the bar is hidden and the menu is
                // updated.
                final String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuVisibility();
                }
            }
            else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR".equals(action)) {
                // Shows the broadcast's error text when it has one, and the ERROR label otherwise.
                final String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuVisibility();
                }
            }
        }
    }

    /**
     * Applies cache broadcasts for the shown file, keeping the status text, download bar and menu
     * items in step with its cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Refreshes the menu when either of the two cache files set in onStart and on connect
            // finishes loading.
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast19860_cache.dat"))) {
                    updateMenuVisibility();
                }
            }
            else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    updateMenuVisibility();
                }
            }
            else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Download finished, or the file was already cached. The bar is hidden, the menus
                // update and the status shows DOWNLOADED.
                final String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    hideDownloadProgress();
                    updateMenuVisibility();
                    setStatusState(CacheItem.CacheState.DOWNLOADED);
                    // Records the player's position under the DOWNLOADED state, so a later play
                    // from cache starts there. The position is -1 when the player is unbound or
                    // not on this track, and then only the state is set.
                    if (audioCacheService != null && playlist != null) {
                        final int playingPosition = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
                        if (playingPosition != -1) {
                            audioCacheService.setProgressWithState(fromUri, playingPosition, CacheItem.CacheState.DOWNLOADED);
                        }
                        else {
                            audioCacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
                // Shows the deleted message at once, then after 4500 ms restores a status from the
                // player (playing or paused) or from the cache state, and updates the menu.
                final String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (uiHandler != null) {
                        uiHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusState(CacheItem.CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        setStatusState(CacheItem.CacheState.PAUSED);
                                    }
                                    else if (audioCacheService != null) {
                                        setStatusState(audioCacheService.getState(getCurrentFileUrl()));
                                    }
                                }
                                else if (audioCacheService != null) {
                                    setStatusState(audioCacheService.getState(getCurrentFileUrl()));
                                }
                                updateMenuVisibility();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast19860_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    updateMenuVisibility();
                }
            }
            else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }
                    updateMenuVisibility();
                }
            }
            else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action names the file in the FILE extra, not FROM_URI.
                final String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    final String stateName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATUS");
                    if (stateName != null) {
                        // Enum.valueOf accepts only the exact name of a CacheState constant and
                        // throws for any other string.
                        final CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateName);
                        setStatusState(state);
                        updateMenuVisibility();
                    }
                }
            }
        }
    }

    /**
     * Applies player broadcasts to the shown track: play state, position, track changes and
     * errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                final int type = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev476632.app434497.extra.CURRENT_ITEM");
                // Acts only for player type 2, when the playlist's current index is the shown one
                // and the broadcast item is the same as that current item. Any other broadcast
                // falls to the else branch.
                if (type == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must be the exact name of a PlaybackState constant, or
                    // valueOf throws.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updateControlButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startStatusBlink();
                        setStatusState(getCacheStateOr(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
                    }
                    else if (state == AudioService.PlaybackState.Paused) {
                        stopStatusBlink();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startStatusBlink();
                        setStatusState(getCacheStateOr(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
                    }
                    else if (state == AudioService.PlaybackState.Preparing) {
                        startStatusBlink();
                        if (playlist == null) {
                            return;
                        }
                        final AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCacheAvailable(item.uri))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }

                    // Parsed again so that the goto item is refreshed once playback is running.
                    final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                    if (newState == AudioService.PlaybackState.Playing) {
                        updateTrackMenu();
                    }
                }
                else {
                    // The player is on something else. The bar shows this track's cached progress,
                    // the play button returns and the blink stops.
                    resetProgress();
                    restoreCachedProgress(getCurrentFileUrl());
                    updateControlButtons(false);
                    startStatusBlink();
                }
            }
            else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the bar to the player's reported position and stores it as cache progress,
                // but only for the shown file.
                final String file = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                if (isCurrentFile(file)) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
                    final SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, seekPosition);
                    }
                }
            }
            else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the player to its new track, but only when it plays this same playlist.
                final int newTrackIndex = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isCurrentPlaylistActive()) {
                    showTrack(newTrackIndex);
                }
            }
            else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
                // Sets the ERROR status only while the player is bound.
                if (audioService != null) {
                    setStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }
}
