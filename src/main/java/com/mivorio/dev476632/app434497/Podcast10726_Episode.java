/*
 * An Android screen that shows one podcast episode from a playlist and lets the user play, pause,
 * seek, stream, download, delete or share it. In onStart it binds to a playback service and an
 * audio cache service and registers three local broadcast receivers, and in onStop it releases all
 * of them, so both service references can be null at any moment and every method checks them
 * before use. The shared state is the playlist, trackIndex (the episode on screen) and the two
 * bound services. showTrack fills the views for an index and then restores the saved position and
 * syncs the buttons. Broadcasts from the services keep the status text, seek bar and menu items in
 * step with playback and downloads.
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

import com.mivorio.dev476632.app434497.AudioService.PlaybackState;
import com.mivorio.dev476632.app434497.CacheItem.CacheState;

import java.util.Date;

public class Podcast10726_Episode extends MivorioActivity {
    /**
     * Starts at -1 and is looked up once in onCreate. It is then passed to AppUtils.getAppName
     * when a track is shown.
     */
    int analyticsId = -1;
    private Playlist playlist;
    /**
     * Index into playlist of the episode on screen, or -1 when none. showTrack sets it only after
     * getItem returns an item. It is saved under "Track" in onSaveInstanceState.
     */
    private int trackIndex = -1;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar. Otherwise it removes the
     * item.
     */
    private boolean showShareOption = true;

    private AudioService audioService;
    /**
     * Set only once onServiceConnected receives a non-null service, and cleared on disconnect and
     * in onStop.
     */
    private boolean serviceBound;
    /**
     * Set before bindService is called, so a second onStart or startAudioService does not bind
     * again while a connection is still pending. onStop resets it together with serviceBound.
     */
    private boolean serviceBindRequested;
    private AudioServiceReceiver audioReceiver;
    /**
     * Play mode used by the play button and context item 15. onStart overwrites this default with
     * the stored preference each time.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    private FileDownloaderReceiver downloadReceiver;
    private LocalBroadcastManager broadcastManager;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Marks a pending bind to the cache service, so onStart does not bind twice. It is reset in
     * onStop.
     */
    private boolean cacheBindRequested;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Flipped on every blink tick, so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkOn;
    private int toolbarColor;

    /**
     * Main-thread handler, used to post the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * Initial tint for the controls and texts. applyTint replaces it with the toolbar theme's text
     * color or a swatch color.
     */
    private int tintColor = -536870913;

    /**
     * These four menu items are captured in onCreateOptionsMenu and stay null until the menu
     * exists. updateMenuItems, updateGotoTrackItem and onPrepareOptionsMenu check them before use.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Static, so one instance is shared by every instance of this screen. isParentReachable uses
     * it.
     */
    private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast10726_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Static switch that gates the download entries in both the context menu and
     * onPrepareOptionsMenu.
     */
    private static boolean canDownload = true;

    @SuppressWarnings("UnusedDeclaration")
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets up the views that do not depend on the services: the controls stub, the button
     * listeners, the context menus, the ad banner and the tint. The bound services are attached
     * later, in onStart.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast10726_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // With NO_ID as the inflated id, the inflated root keeps the id it has in the
            // episode_controls layout.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();

            // Hide the view stub if there was an error inflating it
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // View references are looked up only while null. The same lazy pattern is used throughout,
        // so a view missing from the layout just leaves its reference null.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            // A long press on the play button, the pause button or the buttons container opens the
            // menu built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        // updatePlayPauseButtons later sets this container's click listener to play or pause, so a
        // tap anywhere on it toggles playback.
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (analyticsId == -1) {
            // The activity index is resolved from the fully qualified screen name, only on the
            // first onCreate of this instance.
            analyticsId = AppUtils.getActivityIndex(this, "com.mivorio.dev476632.app434497.Podcast10726");
        }

        // Restores the shown track from a saved state. The index is kept in trackIndex even when
        // no playlist is set yet, and onStart shows it once the playlist manager supplies one.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }

        // With a playlist but no saved index, the intent's TRACK_INDEX extra is used, and the
        // playlist is re-read from the manager first.
        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int intentIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast10726_PlaylistManager.getCurrentPlaylist();
                showTrack(intentIndex);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // lets us use volume rocker buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyTint to take the text color from the toolbar theme.
        applyTint(-1);
    }

    /**
     * Returns the cache service's state for file, or defaultState when the service is unbound or
     * reports NONE. For example, with no cache service and default PLAYING, the result is PLAYING,
     * so the status still shows playback.
     */
    private CacheState resolveCacheState(String file, CacheState defaultState) {
        CacheState state = cacheService != null ? cacheService.getState(file) : CacheState.NONE;
        if (state == CacheState.NONE) {
            state = defaultState;
        }
        return state;
    }

    /**
     * A color of -1 means "resolve from the theme". If the toolbar_theme attribute resolves to 0,
     * tintColor keeps its previous value. The tint is then applied to the play and pause icons
     * with SRC_IN, which recolors each icon's opaque pixels, and to the five text views on the
     * controls.
     */
    private void applyTint(int color) {
        if (color == -1) {
            int resourceId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resourceId));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(tintColor);
        }

        text = (TextView)findViewById(R.id.status_text);
        if (text != null) {
            text.setTextColor(tintColor);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(tintColor);
        }

        text = (TextView)findViewById(R.id.track_text);
        if (text != null) {
            text.setTextColor(tintColor);
        }

        text = (TextView)findViewById(R.id.date_text);
        if (text != null) {
            text.setTextColor(tintColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        // -1 means no title color, and then the backgrounds are left untouched. The body color is
        // still passed on, and when it is also -1 applyTint falls back to the theme.
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
            LinearLayout header = (LinearLayout) this.findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }
        applyTint(bodyColor);
    }

    /**
     * startService is always called, so playback is a started service and not only a bound one.
     * When no binding exists yet, the seek bar is refreshed by onServiceConnected. When one
     * exists, it is refreshed here at once.
     */
    private void startAudioService(Intent audioServiceIntent) {
        startService(audioServiceIntent);

        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Adds the item only if its id is not already present, so calling this with the same id never
     * gives duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resid) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, resid);
        }
    }

    /**
     * STOPPED and READY clear the status line. Every other state shows its label from getLabel.
     */
    private void showStatus(CacheState state) {
        if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);

        if (statusText != null) {
            if ((state == CacheState.STOPPED) || (state == CacheState.READY)) {
                statusText.setText("");
            } else {
                String status = state.getLabel(this);
                statusText.setText(status);
            }
        }
    }

    /**
     * Returns false when the cache service is unbound. Otherwise it returns true unless the file
     * is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, so NONE, CANCELLED and ERROR allow a new
     * download.
     */
    private boolean isDownloadable(String file) {
        if (cacheService == null) return false;
        CacheState state = cacheService.getState(file);
        return ((state != CacheState.QUEUED) && (state != CacheState.DOWNLOADING) && (state != CacheState.DOWNLOADED) && (state != CacheState.PLAYING));
    }

    /**
     * Starts the shown track in one of three ways: play a local or asset file directly, play or
     * stream a remote downloadable file, or only queue its download. Nothing happens without a
     * valid playlist index. A remote item that is not downloadable is ignored.
     */
    private void playTrack(PlayMode playerType) {
        if ((playlist == null) || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The playlist and player type are handed to a bound service before the PLAY intent is
        // sent, because that intent's TRACK_INDEX is an index into this playlist. Player type 2 is
        // the value this screen uses in every intent and every broadcast check.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) return;

        String file = item.uri;

        // Assets and local files are played at once with a PLAY intent. The seek bar position is
        // sent as SEEK_TO and also stored as this file's progress.
        if (item.isAsset() || item.isLocalFile()) {
            Intent audioServiceIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
            audioServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            // The seek bar position in milliseconds becomes the start position. It is also stored
            // as the file's progress, so restoreProgress finds it again later.
            int seek = getSeekPosition();
            audioServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seek);
            if (cacheService != null) {
                cacheService.setProgress(item.uri, seek);
            }
            CacheState state = CacheState.PLAYING;
            showStatus(state);
            startAudioService(audioServiceIntent);
            return;
        }

        // Remote downloadable items need the cache service to decide between playing the cached
        // copy, streaming, or downloading.
        if (!item.isLocalFile() && item.isDownloadable()) {
            if (cacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }

            // A cached file is played directly. The status shows PLAYING, but switches to
            // STREAMING when the service is already streaming this same file.
            if (cacheService.isCacheAvailable(file)) {
                Intent audioServiceIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                audioServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                audioServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                int seek = getSeekPosition();
                audioServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seek);
                cacheService.setProgress(item.uri, seek);
                CacheState state = CacheState.PLAYING;
                if ((audioService != null) && isPlayingFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                    state = CacheState.STREAMING;
                }
                showStatus(state);
                startAudioService(audioServiceIntent);
            } else if (playerType == PlayMode.STREAM) {
                Intent audioServiceIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                audioServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                audioServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                int seek = getSeekPosition();
                audioServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seek);
                cacheService.setProgress(item.uri, seek);
                CacheState state = CacheState.STREAMING;
                if ((audioService != null) && isPlayingFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                    state = CacheState.PLAYING;
                }
                showStatus(state);
                startAudioService(audioServiceIntent);
            } else if (isDownloadable(file)) {
                if ((file != null) && !file.isEmpty()) {
                    if (StorageUtils.isExternalStorageAvailable()) {
                        // The current seek position is saved first, so playback of the downloaded
                        // file can resume from it.
                        cacheService.setProgress(item.uri, getSeekPosition());
                        boolean downloadStarted = cacheService.startDownload(file, true);
                        if (!downloadStarted) {
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Once the cache service connects, the screen selects its cache files, shows the shown track's
     * cache status, restores its saved position and refreshes the download menu items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            if (cacheService != null) {
                // Selects audio_cache.dat as the active file and preloads Podcast10726_cache.dat.
                // onStart repeats the same pair when the service is already bound, and the LOADED
                // broadcast check matches these two names.
                cacheService.setActiveFile("audio_cache.dat");
                cacheService.preloadFile("Podcast10726_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);

                        boolean restoreProgress = true;
                        if (audioService != null) {
                            // When the playback service is already on this playlist and track, the
                            // saved position is not restored, because updateSeekBar and the
                            // position broadcasts drive the seek bar instead.
                            boolean isThePlaylistPlaying = (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex);
                            if (isThePlaylistPlaying) {
                                restoreProgress = false;
                            }
                        }

                        if (restoreProgress) {
                            restoreProgress(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        // Clears the reference so every later check sees the cache service as gone.
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Returns null when the layout has no seek bar. Callers test the result and then use the
     * seekBar field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Displays the item at index and makes it the shown track. A null playlist or an index without
     * an item leaves trackIndex and the views unchanged. Afterwards it refreshes the cache status,
     * the duration, the saved position, the menu items and the play/pause state.
     */
    private void showTrack(int index) {
        String title;
        String description;
        String date = "";

        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }

        trackIndex = index;

        title = item.title;
        description = item.description;
        // A parseable date is shown relative to now, at minute resolution and abbreviated, so a
        // date two hours ago gives an abbreviated "2 hours ago" form. A date that DateParser
        // cannot parse is shown as the raw string, and an empty date hides the date line.
        if (item.date != null && item.date.length() > 0) {
            Date pubDate = DateParser.parse(item.date);
            Date now = new Date();
            if (pubDate == null) {
                date = item.date;
            } else {
                date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
        }

        TextView txt = (TextView)findViewById(R.id.title_text);
        if (txt != null) txt.setText(title);

        txt = (TextView)findViewById(R.id.track_text);
        if ((trackIndex != -1) && (playlist != null)) {
            // Shows a one-based position, so index 0 in a 12-item playlist gives x_of_y with 1 and
            // 12.
            String track = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (txt != null) {
                txt.setText(track);
                txt.setVisibility(View.VISIBLE);
            }
        } else {
            if (txt != null) {
                txt.setVisibility(View.GONE);
            }
        }

        txt = (TextView)findViewById(R.id.date_text);
        if ((date != null) && (date.length() > 0)) {
            if (txt != null) {
                txt.setText(date);
                txt.setVisibility(View.VISIBLE);
            }
        } else {
            if (txt != null) {
                txt.setVisibility(View.GONE);
            }
        }

        txt = (TextView)findViewById(R.id.description_text);
        // A null description shows the no_description string in its place.
        if (txt != null) txt.setText(description == null ? getString(R.string.no_description) : description);

        txt = (TextView)findViewById(R.id.artist_heading);
        View line = findViewById(R.id.artist_line);
        txt = (TextView)findViewById(R.id.artist_text);
        if ("".length() > 0) {
            txt = (TextView)findViewById(R.id.artist_heading);
            if (txt != null) {
                txt.setVisibility(View.VISIBLE);
            }
            line = findViewById(R.id.artist_line);
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            txt = (TextView)findViewById(R.id.artist_text);
            if (txt != null) {
                txt.setText("");
                txt.setVisibility(View.VISIBLE);
            }
        } else {
            txt = (TextView)findViewById(R.id.artist_heading);
            if (txt != null) {
                txt.setVisibility(View.GONE);
            }
            line = findViewById(R.id.artist_line);
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            txt = (TextView)findViewById(R.id.artist_text);
            if (txt != null) {
                txt.setVisibility(View.GONE);
            }
        }

        updateStatusFor(item.uri);
        // The download bar stays only while the file is DOWNLOADING. The PROGRESS broadcast shows
        // it again.
        CacheState state = getCacheState(item.uri);
        if (state != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Item durations are in seconds and the seek bar works in milliseconds, so a 95-second
        // item sets max 95000. A duration of 0 leaves the old total and max in place until
        // updateSeekBar reads the duration from the service.
        if (item.duration > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // Restores the stored position after max is set, so a saved position is not clipped by an
        // old max.
        restoreProgress(item.uri);

        updateGotoTrackItem();
        updateMenuItems();
        // Sets the play/pause buttons, blinking and status from the playback service's current
        // state.
        syncWithService();

        String name = getActivityTitleForAnalytics();
        String file = AppUtils.getAppName(this, analyticsId);
        name = "Podcast (" + file + ")";
    }

    /**
     * Reports NONE when the cache service is not bound.
     */
    private CacheState getCacheState(String file) {
        if (cacheService != null) {
            return cacheService.getState(file);
        }
        return CacheState.NONE;
    }

    /**
     * Does nothing while the cache service is unbound, which leaves the previous status text in
     * place.
     */
    private void updateStatusFor(String from) {
        if (cacheService != null) {
            CacheState state = cacheService.getState(from);
            showStatus(state);
        }
    }

    /**
     * Sets visibility for download, cancel and delete from the cache state of the shown file, and
     * rebuilds the menu only when a visibility actually changed. Here cancel is shown only for
     * DOWNLOADING, while onPrepareOptionsMenu also shows it for QUEUED. canDownload is not
     * consulted here.
     */
    private void updateMenuItems() {
        boolean updated = false;

        if ((cacheService != null) && (playlist != null)) {
            String from = getCurrentFile();

            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel apply only to a remote downloadable item with no cached copy.
            // Delete depends only on a cached copy existing.
            boolean downloadable = ((item != null) && item.isDownloadable() && !cacheService.isCacheAvailable(from));

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = downloadable && isDownloadable(from);
                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    updated = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible = downloadable && isDownloading(from);
                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    updated = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = cacheService.isCacheAvailable(getCurrentFile());
                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    updated = true;
                }
            }
        } else {
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                updated = true;
            }
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                updated = true;
            }
            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                updated = true;
            }
        }

        // Invalidating the menu runs onPrepareOptionsMenu again, and that method recomputes these
        // same visibilities.
        if (updated) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Lazily found views. statusText and seekBar are cleared in onStop, so they are looked up
     * again after a restart.
     */
    private TextView statusText;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ProgressBar downloadProgress;

    /**
     * Returns true only when from is a non-empty URI equal to the shown track's URI, whatever the
     * service is doing.
     */
    private boolean isPlayingFile(String from) {
        if ((from != null) && !from.isEmpty() && from.equals(getCurrentFile())) {
            return true;
        }
        return false;
    }

    /**
     * Handles broadcasts from the cache service. Every branch except LOADED acts only when the
     * broadcast's URI is the shown track's file, so events for other episodes are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                if (fileName != null) {
                    if ((fileName.equals("audio_cache.dat") || fileName.equals("Podcast10726_cache.dat"))) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if ((from != null) && (from.length() > 0) && from.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled the same way: hide the progress bar,
                // show DOWNLOADED, refresh the menu and record the state in the cache service.
                String from = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if ((from != null) && (from.length() > 0) && from.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showStatus(CacheState.DOWNLOADED);

                    if ((from != null) && (cacheService != null)) {
                        // A position of -1 means the audio service is not bound or not on this
                        // track. In that case only the state is stored, and any saved progress is
                        // left as it was.
                        int currentPosition = -1;

                        if (playlist != null) {
                            // isCurrentlyPlaying requires a bound service on this playlist and
                            // track, so getPosition is only asked of the service that plays this
                            // file.
                            if (isCurrentlyPlaying()) {
                                currentPosition = audioService.getPosition();
                            }

                            if (currentPosition != -1) {
                                String file = from;
                                // Stores the live playback position together with the DOWNLOADED
                                // state, so a later restoreProgress resumes where playback is now.
                                cacheService.setProgressWithState(file, currentPosition, CacheState.DOWNLOADED);
                            } else {
                                cacheService.setState(from, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if ((from != null) && (from.length() > 0) && from.equals(getCurrentFile())) {
                    // The "deleted" text stays for 4500 ms. After that, the status is rebuilt from
                    // playback first (PLAYING or PAUSED) and otherwise from the file's cache
                    // state.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The runnable reads audioService and cacheService when it runs,
                                // not when it is posted, so it sees null references if onStop ran
                                // in between.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showStatus(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showStatus(CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        showStatus(cacheService.getState(getCurrentFile()));
                                    }
                                } else if (cacheService != null) {
                                    showStatus(cacheService.getState(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast10726_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if ((from != null) && (from.length() > 0) && from.equals(getCurrentFile())) {
                    showStatus(CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if ((from != null) && (from.length() > 0) && from.equals(getCurrentFile())) {
                    String error = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, error));
                    } else {
                        showStatus(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries the file under the FILE extra, not FROM_URI like the other
                // cache broadcasts.
                String from = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                if ((from != null) && (from.length() > 0) && from.equals(getCurrentFile())) {
                    String s = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATUS");
                    if (s != null) {
                        // Enum.valueOf throws IllegalArgumentException for a name that is not a
                        // CacheState constant.
                        CacheState cacheState = CacheState.valueOf(s);
                        showStatus(cacheState);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Returns false when the cache service is unbound. Otherwise it is true for QUEUED or
     * DOWNLOADING.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (cacheService == null) {
            return false;
        }
        CacheState state = cacheService.getState(file);
        return (state == CacheState.QUEUED) || (state == CacheState.DOWNLOADING);
    }

    /**
     * Unlike isQueuedOrDownloading, this counts only DOWNLOADING.
     */
    private boolean isDownloading(String file) {
        if (cacheService == null) {
            return false;
        } else {
            CacheState state = cacheService.getState(file);
            return state == CacheState.DOWNLOADING;
        }
    }

    /**
     * Sets free text that stays until the next showStatus or setStatusText call replaces it.
     */
    private void setStatusText(String message) {
        if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Follows byte progress, cancellation and errors of the downloader for the shown file only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if ((from != null) && (from.length() > 0) && from.equals(getCurrentFile())) {
                    long progress = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.TOTAL_BYTES", 0);
                    // A missing TOTAL_BYTES extra gives 0, which means the size is unknown. Then
                    // only the byte count is shown and the progress bar is left as it was.
                    if (total > 0) {
                        setStatusText(TimeFormatter.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Progress and total go through the same conversion, so the bar keeps
                        // their ratio. The bar hides itself once units reach totalUnits.
                        int units = TimeFormatter.toProgressValue(progress);
                        int totalUnits = TimeFormatter.toProgressValue(total);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalUnits);
                            downloadProgress.setProgress(units);
                            downloadProgress.setVisibility(units < totalUnits ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if ((from != null) && (from.length() > 0) && from.equals(getCurrentFile())) {
                    showStatus(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if ((from != null) && (from.length() > 0) && from.equals(getCurrentFile())) {
                    String error = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, error));
                    } else {
                        showStatus(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
        
    }

    /**
     * True when the bound service holds this playlist, whatever its state and whichever track it
     * is on.
     */
    private boolean isPlaylistPlaying() {
        if ((audioService != null) && (playlist != null)) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reconciles this screen's playlist with the playback service's once the service connects.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();

            // A cleared reference leaves serviceBound false. serviceBindRequested stays true, so
            // onStart does not bind again until onStop resets both flags.
            if (audioService == null) {
                return;
            }

            serviceBound = true;

            updateSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // With the same playlist, the screen adopts the service's instance, so both
                    // read the same current index and playback state.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The same playlist, so use the service's instance.
                        playlist = servicePlaylist;
                    } else {
                        // The service holds another playlist; replace it with ours
                        // unless that playlist is active.
                        if ((servicePlaylist.state != PlaybackState.Preparing) && (servicePlaylist.state != PlaybackState.Playing) && (servicePlaylist.state != PlaybackState.Paused)) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    // The service has no playlist, so hand it the current one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The menu is rebuilt so onPrepareOptionsMenu recomputes the go-to-current-track
                // item against the service's playlist.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // When the service is paused on the shown track, the time text stops blinking.
                    if ((playlist.getCurrentIndex() == trackIndex) && (audioService.state == PlaybackState.Paused)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if ((currentItem != null) && currentItem.isSameAs(audioService.getCurrentItem())) {
                            stopBlinking();
                        }
                    }
                }
            } else {
                // With no playlist of its own, the screen adopts the service's playlist, but only
                // when it was started with player type 2 and names this screen's class or an owner
                // contained in that class name. It then shows the service's current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0)) {
                    if (audioService.getPlayerType() == 2) {
                        String myClass = Podcast10726_Episode.this.getClass().getName();
                        if (myClass.equals(servicePlaylist.activityClassName) || myClass.contains(servicePlaylist.ownerName)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Clears the reference, so serviceReady and every other check treat playback as absent.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Applies playback broadcasts to this screen. State changes from another player type or
     * another track reset the view to the saved position with the play button shown.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                int fromPlayerType = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev476632.app434497.extra.CURRENT_ITEM");

                // Any other player type means something else owns playback. The seek bar returns
                // to this file's saved position and the play button shows again.
                if (fromPlayerType != 2) {
                    resetProgress();
                    restoreProgress(getCurrentFile());
                    updatePlayPauseButtons(false);
                    startBlinking();
                    return;
                }

                // Same reset when the broadcast item is not the shown track, compared by playlist
                // index and by item identity.
                if ((playlist == null) || (item == null) || (playlist.getCurrentIndex() != trackIndex) || !item.isSameAs(playlist.getCurrentItem())) {
                    resetProgress();
                    restoreProgress(getCurrentFile());
                    updatePlayPauseButtons(false);
                    startBlinking();
                    return;
                }

                // Enum.valueOf throws IllegalArgumentException for an unknown name. A null STATE
                // extra throws NullPointerException.
                PlaybackState state = PlaybackState.valueOf(playbackState);
                updatePlayPauseButtons(state == PlaybackState.Playing);
                if (state == PlaybackState.Playing) {
                    updateSeekBar();
                    startBlinking();
                    // The cache state is preferred when it is known, so for example STREAMING is
                    // shown, and PLAYING is used when it reports NONE.
                    CacheState cacheState = resolveCacheState(getCurrentFile(), CacheState.PLAYING);
                    showStatus(cacheState);
                    updateGotoTrackItem();
                } else if (state == PlaybackState.Paused) {
                    stopBlinking();
                    CacheState cacheState = CacheState.PAUSED;
                    showStatus(cacheState);
                } else if (state == PlaybackState.Stopped) {
                    resetProgress();
                    startBlinking();

                    CacheState cacheState = resolveCacheState(getCurrentFile(), CacheState.STOPPED);
                    showStatus(cacheState);
                } else if (state == PlaybackState.Preparing) {
                    startBlinking();

                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                        if ((item != null) && item.isDownloadable()) {
                            if ((cacheService == null) || !cacheService.isCacheAvailable(item.uri)) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the seek bar to the reported millisecond position, only for the shown
                // file. The position is also stored as the file's progress, so leaving and
                // returning resumes there.
                String from = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                if (isPlayingFile(from)) {
                    int pos = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatTime(pos));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(from, pos);
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update here
            } else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track only when this playlist is the one the
                // service holds.
                int index = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1);
                if (index != trackIndex && isPlaylistPlaying()) {
                    showTrack(index);
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    showStatus(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * True when the playback service is bound and holds this playlist.
     */
    private boolean serviceReady() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares against the playlist's own current index, which can differ from the service's
     * trackIndex.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Also requires the service's track to be the shown one. It does not check whether audio is
     * actually playing or paused.
     */
    private boolean isCurrentlyPlaying() {
        return serviceReady() && (audioService.trackIndex == trackIndex);
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. "" never matches
     * isPlayingFile, nor the receivers' non-empty checks.
     */
    private String getCurrentFile() {
        String from = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                from = item.uri;
            }
        }
        return from;
    }

    /**
     * Reacts only to drags by the user. It seeks the service only when the service is on this
     * playlist and track, but the time text and the stored progress are always updated. A drag
     * before playback therefore sets the start position that playTrack reads with getSeekPosition.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && (audioService != null)) {
                boolean ready = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
                if (ready) {
                    audioService.seekTo(progress);
                }

                setCurrentTimeText(TimeFormatter.formatTime(progress));

                if (cacheService != null) {
                    cacheService.setProgress(getCurrentFile(), progress);
                }
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {}

        public void onStopTrackingTouch(SeekBar seekBar) {}
    };

    /**
     * Returns the seek bar position in milliseconds, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        int seek = 0;
        if (getSeekBar() != null) {
            seek = seekBar.getProgress();
        }
        return seek;
    }

    private PlayClickListener playListener = new PlayClickListener();

    /**
     * Plays using the preferred mode loaded in onStart.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            playTrack(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    private PauseClickListener pauseListener = new PauseClickListener();

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Does nothing unless the service is on this playlist and track. The PAUSED state is written
     * to the cache before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        // Only when the service is on this playlist and this track
        if (isCurrentlyPlaying()) {
            if (cacheService != null) {
                cacheService.setState(getCurrentFile(), CacheState.PAUSED);
            }
            Intent audioServiceIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(audioServiceIntent);
        }
    }

    /**
     * Exactly one of play and pause is visible. The container's click listener is set to match, so
     * tapping it does the opposite of the current state.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseListener : playListener);
        }

        if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(!playing ? View.GONE : View.VISIBLE);
    }

    /**
     * Mirrors the STATE_CHANGED handling for a freshly shown track. When the service is bound but
     * on another track or playlist, it shows the play button and stops blinking.
     */
    private void syncWithService() {
        if (audioService != null) {
            if (!isCurrentlyPlaying()) {
                updatePlayPauseButtons(false);
                stopBlinking();
                return;
            }
            // Button state comes from isPlaying. The status comes from the PlaybackState below.
            updatePlayPauseButtons(audioService.isPlaying());
            PlaybackState state = audioService.getPlaybackState();
            if (state == PlaybackState.Playing) {
                updateSeekBar();
                startBlinking();
                CacheState cacheState = resolveCacheState(getCurrentFile(), CacheState.PLAYING);
                showStatus(cacheState);
            } else if (state == PlaybackState.Paused) {
                stopBlinking();
                CacheState cacheState = CacheState.PAUSED;
                showStatus(cacheState);
            } else if (state == PlaybackState.Stopped) {
                resetProgress();
                startBlinking();
                CacheState cacheState = resolveCacheState(getCurrentFile(), CacheState.STOPPED);
                showStatus(cacheState);
            } else if (state == PlaybackState.Preparing) {
                startBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if ((item != null) && item.isDownloadable()) {
                        if ((cacheService == null) || !cacheService.isCacheAvailable(item.uri)) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts the seek bar at 0 and the current time at "0:00" without touching the stored progress.
     */
    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void setTotalTimeText(String totalTimeDisplay) {
        if (totalTimeText == null) totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) totalTimeText.setText(totalTimeDisplay);
    }

    private void setCurrentTimeText(String currentTimeDisplay) {
        if (currentTimeText == null) currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) currentTimeText.setText(currentTimeDisplay);
    }

    /**
     * The item is visible when the service is bound, a track is shown, this playlist is the
     * service's, and the playlist's current index is not the shown track. The menu is rebuilt only
     * when this changes.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean newVisible = (audioService != null) && (trackIndex != -1) && isPlaylistPlaying() && !isCurrentTrack();

            if (visible != newVisible) {
                gotoTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies a stored position only when it is greater than 0. A zero or missing value leaves the
     * seek bar where it is.
     */
    private void restoreProgress(String from) {
        int position = 0;
        if (cacheService != null) {
            position = cacheService.getProgress(from);
            if ((position > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatTime(position));
            }
        }
    }

    /**
     * Always looks the seek bar up again, because onStop clears the field. It does nothing until
     * the playback service is bound.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if ((seekBar != null) && (audioService != null)) {
            boolean ready = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
            // A prepared service playing this track supplies the duration and live position.
            // Otherwise the stored progress is shown.
            if (audioService.isPrepared() && ready) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                setTotalTimeText(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

                if (audioService.isPlaying()) {
                    // Starts the one-second refresh loop in progressUpdater, which reposts itself
                    // while playback continues.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem currentItem = null;

                if (playlist != null) {
                    currentItem = playlist.getItem(trackIndex);
                }

                if ((cacheService != null) && (currentItem != null)) {
                    int position = cacheService.getProgress(currentItem.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // Without the cache service or an item, only the bar is zeroed and the time
                    // text keeps its value.
                    seekBar.setProgress(0);
                }
            }

            // The drag listener is attached here, so seeking by drag works only after
            // updateSeekBar has run with a bound service.
            seekBar.setOnSeekBarChangeListener(seekListener);

            // The pause button shows only when the service plays this playlist's shown track.
            if (audioService.isPlaying() && ready) {
                updatePlayPauseButtons(true);
            } else {
                updatePlayPauseButtons(false);
            }
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Blinking starts only after setCurrentTimeText has cached currentTimeText. The text is made
     * visible first, so the blink starts from a shown state.
     */
    private void startBlinking() {
        if ((blinkTimer != null) && (currentTimeText != null)) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick of the timer toggles the visibility of the current-time text.
     */
    private BlinkTimer blinkTimer= new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar from the service once a second. It stops rescheduling when playback
     * is not playing, and it ends at once if onStop cleared seekBar or the service.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if ((seekBar == null) || (audioService == null)) {
                return;
            }

            // When the service is neither playing nor paused, nothing is updated. A paused service
            // gets one update and no repost.
            if (!audioService.isPlaying() && !audioService.isPaused()) {
                return;
            }

            boolean ready = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
            if (ready) {
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * The parent screen's reachability is checked with the "material" key by the shared navHelper.
     */
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Inflates the options menu and keeps the four items that other methods toggle, so their
     * visibility can change before the next prepare.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareOption) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            // Pins the share item to the toolbar and gives it the share icon.
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Builds the long-press menu from the cache and playback state. Ids 11 to 19 are handled in
     * onContextItemSelected. Nothing is added without both the cache service and a playlist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((cacheService != null) && (playlist != null)) {
            AudioItem item = playlist.getItem(trackIndex);

            // Remote downloadable items with no cached copy get the download, cancel and stream
            // choices. Other items only get play, pause and stop.
            if ((item != null) && item.isDownloadable() && !cacheService.isCacheAvailable(getCurrentFile())) {
                if (canDownload && isDownloadable(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // streaming is offered only while the file is not in use or cached
                String file = getCurrentFile();
                // Streaming is offered unless the file is STREAMING, DOWNLOADING, DOWNLOADED,
                // PLAYING or PAUSED.
                boolean streamable = false;
                if (cacheService != null) {
                    CacheState state = cacheService.getState(file);
                    streamable = (state != CacheState.STREAMING) && (state != CacheState.DOWNLOADING) && (state != CacheState.DOWNLOADED) && (state != CacheState.PLAYING) && (state != CacheState.PAUSED);
                }
                if (streamable) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isCurrentlyPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService == null) {
                    if (!isCurrentlyPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    // Play is offered unless the service is playing the shown track. Pause needs
                    // it playing, and stop needs it playing or paused.
                    if (!isCurrentlyPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isCurrentlyPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind is offered only when the seek bar is past 0.
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete is offered whenever a cached copy of the shown file exists.
            if (cacheService.isCacheAvailable(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Runs the context menu choices by id. Most choices return true at once. Cases 11, 14 and 15
     * break out of the switch and reach the final return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11: { // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code from RequestCodes.next() goes into the pending
                        // intent that starts playback once the download completes.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoPlayIntent = Podcast10726.pendingPlayService(this, playlist, trackIndex, audioItem.title, requestCode);

                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentFile(), false, true, autoPlayIntent);
                        } else {
                            // Without a bound cache service, the same download is requested by a
                            // DOWNLOAD intent to AudioCacheService, with the autoplay flag and the
                            // pending intent as extras.
                            Intent downloadServiceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                            downloadServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                            downloadServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(downloadServiceIntent);
                        }
                        break;
                    }
                }
                return true;
            }
            case 12: { // download
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFile(), false);
                } else {
                    Intent downloadServiceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    downloadServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                    startService(downloadServiceIntent);
                }
                return true;
            }
            case 13: { // cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            case 14: { // stream
                playTrack(PlayMode.STREAM);
                break;
            }
            case 15: { // play with the preferred mode
                playTrack(playerMode);
                break;
            }
            case 16: { // pause
                if (isCurrentlyPlaying()) {
                    pausePlayback();
                }
                return true;
            }
            case 17: { // stop
                if (isPlaylistPlaying()) {
                    Intent audioServiceIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(audioServiceIntent);
                }
                return true;
            }
            // Seeks the service to 0 and clears the stored progress of the playlist's current
            // item. The seek bar is zeroed only when the service is on the shown track.
            case 18: { // rewind
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if ((cacheService != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if ((getSeekBar() != null) && isCurrentlyPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }
            case 19: { // delete
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent deleteServiceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    startService(deleteServiceIntent);
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Recomputes item visibility before the menu is shown. Go-to-current-track needs the service
     * on this playlist and a current index other than the shown track. Unlike updateMenuItems,
     * cancel also appears for QUEUED files, and canDownload hides all three cache items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible((samePlaylist) && (currentIndex != -1) && (currentIndex != trackIndex));
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (canDownload && (cacheService != null) && (playlist != null)) {
            String from = getCurrentFile();

            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = ((item != null) && item.isDownloadable() && !cacheService.isCacheAvailable(from));

            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(from));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(from));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isCacheAvailable(getCurrentFile()));
            }
        } else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs toolbar menu actions. Every handled id ends at return true, and unknown ids go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.stop: {
                if (isPlaylistPlaying()) {
                    Intent audioServiceIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(audioServiceIntent);
                }
                break;
            }
            case R.id.download: {
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFile(), false);
                } else {
                    Intent downloadServiceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    downloadServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                    startService(downloadServiceIntent);
                }
                break;
            }
            case R.id.cancel_download: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                break;
            }
            // Shows the playlist's current track, or a toast when there is no current index or no
            // playlist.
            case R.id.goto_current_track: {
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.rewind: {
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if ((cacheService != null) && (playlist != null)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if ((getSeekBar() != null) && isCurrentlyPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            }
            case R.id.delete: {
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent deleteServiceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    startService(deleteServiceIntent);
                }
                break;
            }
            case R.id.share: {
                // The activity title is shared when there is no playlist. With a playlist, the
                // text starts empty and stays empty if there is no item at trackIndex.
                String description = getTitle().toString();
                if (playlist != null) {
                    description = "";
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;

                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String pubDate = audioItem.date;

                        boolean hasArtist = ((artist != null) && (artist.length() > 0));
                        boolean hasAlbum = ((album != null) && (album.length() > 0));
                        boolean hasPubDate = ((pubDate != null) && (pubDate.length() > 0));

                        // The text is built as "title (artist, album, date) uri", with any missing
                        // part left out. For example, title "Ep 5" with artist "Host", no album
                        // and a parseable date gives "Ep 5 (Host, <short date>) " followed by the
                        // URI. A date that does not parse is dropped, but the parentheses remain.
                        if (hasArtist || hasAlbum || hasPubDate) {
                            description += title + " (";

                            if (hasArtist) {
                                description += artist;
                                if (hasAlbum) {
                                    description += ", " + album;
                                }
                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        description += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                description += album;
                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        description += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasPubDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    description += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            description += ")";
                        } else {
                            description += title;
                        }

                        description += " ";
                        description += audioItem.uri;
                    }
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The description is wrapped in the listening_to format string and sent as plain
                // text to any app that accepts ACTION_SEND.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, description));

                startActivity(shareIntent);
                break;
            }
            case R.id.preferences: {
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                break;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Finishes the screen before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stops the blink timer so it does not keep ticking after the screen is gone.
     */
    public void onDestroy() {
        stopBlinking();
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stores the shown index under the key that onCreate reads back.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    /**
     * Takes the manager's current playlist when it has one, and shows TRACK_INDEX when that extra
     * is present. Without the extra, or with -1, the shown track stays.
     */
    public void onNewIntent(Intent intent) {
        Playlist pl;

        if (intent == null) {
            return;
        }

        setIntent(intent);

        pl = Podcast10726_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
            playlist = pl;
        }

        int foundIndex = -1;
        int index = intent.getIntExtra("TRACK_INDEX", foundIndex);
        if (index != -1) {
            showTrack(index);
        }
    }

    /**
     * The order matters: the track is shown first, then the play mode is read, then both services
     * are bound, the receivers are registered, and the seek bar is refreshed. Each step is skipped
     * when its bind or receiver is already in place.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) playlist = Podcast10726_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            int index;
            if (trackIndex != -1) {
                index = trackIndex;
                showTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int intentIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (intentIndex != -1) {
                        showTrack(intentIndex);
                    }
                }
            }
        }

        // Re-read on every start, so a preference changed elsewhere takes effect on return.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // bind to the audio service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent audioServiceIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // bind to the audio cache service
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheServiceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound. BIND_IMPORTANT raises its priority to
            // that of this foreground screen.
            startService(cacheServiceIntent);
            bindService(cacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && (cacheService != null)) {
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.preloadFile("Podcast10726_cache.dat");
        }

        // receive updates from the audio service
        if (audioReceiver == null) {
            // Receivers are registered with the local broadcast manager once per start. onStop
            // unregisters and nulls them, so the next start registers them again.
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // receive updates from the file downloader service
        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }

        // receive updates from the audio cache service
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Acts only if the playback service is already bound. Otherwise audioConnection calls
        // updateSeekBar once the binding completes.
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

    /**
     * Saves the cache through the still-referenced cache service, then unbinds both services,
     * unregisters the three receivers and drops the cached views. Clearing seekBar ends the
     * progressUpdater loop.
     */
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSaveCache(this, cacheService);

        // A pending bind is also undone, so a connection that never completed does not outlive
        // this stop.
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
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping these references makes the next getSeekBar, updateSeekBar and showStatus calls
        // look the views up again.
        statusText = null;
        seekBar = null;
    }
}
