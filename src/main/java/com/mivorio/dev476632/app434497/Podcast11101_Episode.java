/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services. onStart binds an audio service and a cache service and registers
 * three local broadcast receivers, and onStop releases all of them. Until the connection callbacks
 * fire, both service fields are null and every helper falls back to defaults. Buttons and menus
 * call a bound service directly or send it an intent. The receivers turn state, position, download
 * and cache broadcasts back into the seek bar, status line, buttons and menu, mostly only when the
 * broadcast's file equals the shown episode's uri.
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

/**
 * Lifecycle order matters. onCreate inflates the controls before any service exists. onStart
 * fetches the shared playlist, shows the track and starts binding. The connection callbacks later
 * fill in status, position and menus. onStop undoes the bindings and receivers, so each start
 * binds afresh.
 */
public class Podcast11101_Episode extends MivorioActivity {

    /**
     * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back.
     */
    private static final String KEY_TRACK = "Track";

    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    /**
     * ARGB text colour for the controls, replaced by applyToolbarColor; the default 0xDFFFFFFF is
     * white with alpha 0xDF (223 of 255).
     */
    private int toolbarTextColor = 0xDFFFFFFF;

	/**
	 * When false, onCreateOptionsMenu removes the share item instead of showing it as an action.
	 */
	private boolean shareEnabled = true;
    /**
     * Static, so it applies to every instance. When false, onPrepareOptionsMenu hides the
     * download, cancel and delete items, and the context menu leaves out both download entries.
     */
    private static boolean downloadEnabled = true;

	/**
	 * Playlist the shown episode belongs to. When the audio service holds the same list, the
	 * service's own instance replaces this one, so index changes made by the service are seen
	 * here.
	 */
	private Playlist playlist;
    /**
     * -1 until onCreate looks up this screen's index; showTrack passes it when building the app
     * name.
     */
    int podcastId = -1;

    /**
     * audioServiceBound turns true only in onServiceConnected. audioBindRequested marks a
     * bindService call made but not yet undone, so onStart and startAudioService do not bind
     * twice, and onStop unbinds when either flag is set.
     */
    private boolean audioServiceBound;
	private boolean audioBindRequested;
    private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheServiceBound;
    /**
     * Plays the same role for the cache service, but onStop unbinds the cache service only once
     * its connection has reported.
     */
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Index of the episode on screen within playlist, with -1 meaning none. showTrack changes it
     * only when the index resolves to an item.
     */
    private int trackIndex = -1;
    /**
     * Flipped by blinkTimer on each tick to alternate the elapsed time between visible and
     * invisible.
     */
    private boolean blinkVisible;

	/**
	 * Mode the play button passes to playTrack; onStart replaces it from the preferences each time
	 * the screen starts.
	 */
	private PlayMode playMode = PlayMode.STREAM;

    /**
     * Main-thread handler, used to post the delayed status reset after a cached file is deleted.
     */
    private final Handler handler = new Handler();

	private ImageButton playButton;
	private ImageButton pauseButton;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView statusText;
	private TextView totalTimeText;

    /**
     * Options menu items captured in onCreateOptionsMenu. They are null until the menu exists, and
     * the menu helpers skip them then.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Click target around the buttons; updatePlayPauseButtons points it at pause while playing and
     * at play otherwise.
     */
    private View controlsView;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Handles taps on the play button and, while not playing, on the controls area, using the
     * preferred play mode.
     */
    final class PlayClickListener implements View.OnClickListener {
        public final void onClick(View view) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Looks up the seek bar once and caches it; onStop clears the cache so a new view is found
     * after a restart.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    /**
     * Prefers the cache service's state for a file over the fallback. Example: fallback PLAYING
     * with cache state DOWNLOADED gives DOWNLOADED. With no cache service, or with state NONE, the
     * fallback PLAYING is returned.
     */
    private CacheState resolveStatus(String file, CacheState status) {
        CacheState effectiveStatus = this.audioCacheService != null ? this.audioCacheService.getState(file) : CacheState.NONE;
        return effectiveStatus != CacheState.NONE ? effectiveStatus : status;
    }

    /**
     * Applies one text colour to the play and pause icons and the time, status, track and date
     * texts. Opaque white 0xFFFFFFFF equals -1 as an int. So white takes the theme branch: the
     * toolbar theme's text colour is used if the attribute resolves, and otherwise the previous
     * colour stays.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == 0xFFFFFFFF) {
            int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                this.toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, styleId));
            }
        } else {
            this.toolbarTextColor = textColor;
        }
        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            // SRC_IN paints the colour only where the icon is drawn and keeps its transparent
            // parts.
            playImageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.toolbarTextColor);
        }
        TextView statusView = (TextView)findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(this.toolbarTextColor);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.toolbarTextColor);
        }
        TextView trackView = (TextView)findViewById(R.id.track_text);
        if (trackView != null) {
            trackView.setTextColor(this.toolbarTextColor);
        }
        TextView dateView = (TextView)findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(this.toolbarTextColor);
        }
    }

    /**
     * startService keeps the service running after this screen unbinds. The service is then bound
     * only once: if already bound, only the UI is refreshed. Flag 1 is BIND_AUTO_CREATE.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (this.audioServiceBound) {
            refreshPlayerUi();
            return;
        }
        this.audioBindRequested = true;
        bindService(intent, this.audioConnection, 1);
    }

    /**
     * Adds an item only when its id is not present yet, so repeated calls for one id leave a
     * single entry.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleId);
        }
    }

    /**
     * STOPPED and READY clear the line, and any other state shows its own label. The view is
     * looked up on first use and cached.
     */
    private void setStatusText(CacheState status) {
        if (this.statusText == null) {
            this.statusText = (TextView)findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            if (status == CacheState.STOPPED || status == CacheState.READY) {
                this.statusText.setText("");
            } else {
                this.statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Starts the shown episode in one of three ways. Local files and assets play at once. Remote
     * downloadable items need the cache service: a cached copy plays, an uncached one streams in
     * STREAM mode, and any other mode starts a download if the cache state allows one. Remote
     * items that are not downloadable do nothing. Each play intent carries the track index, player
     * type 2 and the seek bar position, which is also saved in the cache service.
     */
    private void playTrack(PlayMode playMode) {
        if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
            // Hands the service this playlist before the PLAY intent arrives, so the intent's
            // track index refers to this list.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setUseCache(true);
            }
            AudioItem currentItem = this.playlist.getItem(this.trackIndex);
            if (currentItem != null) {
                // Remote items reach the cache branches; local files and assets skip to the direct
                // play at the end.
                if (!currentItem.isLocalFile() && !currentItem.isAsset()) {
                    if (!currentItem.isLocalFile() && currentItem.isDownloadable()) {
                        // Every remote branch below uses the cache service, so without a
                        // connection playback stops here with a message.
                        if (this.audioCacheService == null) {
                            Toast.makeText(this, (int)R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (this.audioCacheService.isCacheAvailable(currentItem.uri)) {
                            Intent playIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", this.trackIndex);
                            playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPosition);
                            this.audioCacheService.setProgress(currentItem.uri, seekPosition);
                            // Shows PLAYING, except when the service is already streaming this
                            // same file; then STREAMING stays.
                            CacheState cacheState = (this.audioService == null || !isCurrentFile(this.audioService.getCurrentItem().uri) || !this.audioService.isStreaming()) ? CacheState.PLAYING : CacheState.STREAMING;
                            setStatusText(cacheState);
                            startAudioService(playIntent);
                            return;
                        } else if (playMode == PlayMode.STREAM) {
                            Intent playIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", this.trackIndex);
                            playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPosition);
                            this.audioCacheService.setProgress(currentItem.uri, seekPosition);
                            // Mirrors the cached case: STREAMING, except when the service is
                            // playing this same file from cache.
                            CacheState cacheState = (this.audioService == null || !isCurrentFile(this.audioService.getCurrentItem().uri) || !this.audioService.isPlayingFromCache()) ? CacheState.STREAMING : CacheState.PLAYING;
                            setStatusText(cacheState);
                            startAudioService(playIntent);
                            return;
                        } else if (isDownloadable(currentItem.uri)) {
                            String fromUri = currentItem.uri;
                            if (fromUri != null && fromUri.length() > 0) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    // The position is saved before the download starts, so it is
                                    // kept for this file in the cache service.
                                    this.audioCacheService.setProgress(currentItem.uri, getSeekPosition());
                                    if (!this.audioCacheService.startDownload(fromUri, true)) {
                                        Toast.makeText(this, (int)R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    return;
                                }
                                Toast.makeText(this, (int)R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                return;
                            }
                            return;
                        } else {
                            return;
                        }
                    }
                    return;
                }
                Intent playIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                playIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", this.trackIndex);
                playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();
                playIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPosition);
                if (this.audioCacheService != null) {
                    this.audioCacheService.setProgress(currentItem.uri, seekPosition);
                }
                setStatusText(CacheState.PLAYING);
                startAudioService(playIntent);
            }
        }
    }

    /**
     * Shows play or pause but never both (visibility 8 is GONE, 0 is VISIBLE) and points the
     * controls area's click at the action that is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.controlsView == null) {
            this.controlsView = findViewById(R.id.buttons);
        }
        if (this.controlsView != null) {
            this.controlsView.setOnClickListener(isPlaying ? this.pauseClickListener : this.playClickListener);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(isPlaying ? 8 : 0);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(isPlaying ? 0 : 8);
        }
    }

    /**
     * True unless the cache state is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, so NONE,
     * STREAMING and PAUSED allow a download. Without a cache service it returns false.
     */
    private boolean isDownloadable(String filename) {
        if (this.audioCacheService == null) {
            return false;
        }
        CacheState cacheStatus = this.audioCacheService.getState(filename);
        return cacheStatus != CacheState.QUEUED && cacheStatus != CacheState.DOWNLOADING
                && cacheStatus != CacheState.DOWNLOADED && cacheStatus != CacheState.PLAYING;
    }

    /**
     * Fills the screen with one episode and resets every dependent part. Nothing happens when the
     * playlist is null or the index has no item, and trackIndex keeps its old value then. Menus
     * and playback sync come last because they read the new trackIndex and the cache state for its
     * uri.
     */
    private void showTrack(int index) {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                this.trackIndex = index;
                String title = item.title;
                String body = item.description;
                String dateParagraph = "";
                // A date that parses becomes a span relative to now, at minute granularity with
                // abbreviated units and months. A date that does not parse is shown as stored. A
                // missing date hides the date view.
                if (!(item.date == null || item.date.length() <= 0)) {
                    Date pubDate = DateParser.parse(item.date);
                    Date today = new Date();
                    if (pubDate != null) {
                        dateParagraph = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateParagraph = item.date;
                    }
                }
                TextView textView = (TextView)findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }
                TextView trackText = (TextView)findViewById(R.id.track_text);
                if (this.trackIndex == -1 || this.playlist == null) {
                    if (trackText != null) {
                        trackText.setVisibility(8);
                    }
                } else {
                    // Shows a one-based position. Example: index 0 in a 12-item list passes 1 and
                    // 12 to the format string.
                    String trackStatus = getString(R.string.x_of_y, new Object[]{Integer.valueOf(this.trackIndex + 1), Integer.valueOf(this.playlist.size())});
                    if (trackText != null) {
                        trackText.setText(trackStatus);
                        trackText.setVisibility(0);
                    }
                }
                TextView dateText = (TextView)findViewById(R.id.date_text);
                if (dateParagraph == null || dateParagraph.length() <= 0) {
                    if (dateText != null) {
                        dateText.setVisibility(8);
                    }
                } else if (dateText != null) {
                    dateText.setText(dateParagraph);
                    dateText.setVisibility(0);
                }
                TextView descriptionText = (TextView)findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description is replaced by a placeholder string; an empty one is
                    // shown as it is.
                    if (body == null) {
                        body = getString(R.string.no_description);
                    }
                    descriptionText.setText(body);
                }
                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                String str = "";
                if (str.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(str);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                updateStatusFor(item.uri);
                // The download bar stays only while this file is downloading; the saved position
                // is then applied by restoreDownloadProgress.
                if (getCacheStatus(item.uri) != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // The seek bar maximum is item.duration times 1000, so a duration of 90 gives
                // 90000. A duration of 0 or less leaves the previous maximum and total time
                // unchanged.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        this.seekBar.setMax(item.duration * 1000);
                    }
                }
                restoreDownloadProgress(item.uri);
                updateMenuVisibility();
                updateMenuItems();
                syncPlaybackState();
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AppUtils.getAppName(this, this.podcastId)).append(")");
            }
        }
    }

    /**
     * True when the audio service holds the same playlist as this screen, whichever track it is
     * on.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * True only for state DOWNLOADING. A QUEUED file counts as not downloading here, unlike in
     * isQueuedOrDownloading.
     */
    private boolean isDownloading(String filename) {
        boolean result = false;
        if (this.audioCacheService == null) {
            return false;
        }
        CacheState cacheStatus = this.audioCacheService.getState(filename);
        if (cacheStatus == CacheState.DOWNLOADING) {
            result = true;
        }
        return result;
    }

    /**
     * Compares the playlist's own current index with the shown one; the service is not consulted.
     */
    private boolean isCurrentTrack() {
        return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
    }

    private boolean isQueuedOrDownloading(String filename) {
        if (this.audioCacheService == null) {
            return false;
        }
        CacheState cacheStatus = this.audioCacheService.getState(filename);
        return cacheStatus == CacheState.QUEUED || cacheStatus == CacheState.DOWNLOADING;
    }

    /**
     * True only when the service is bound, holds the same playlist and is on the shown index. It
     * does not check whether audio is actually playing.
     */
    private boolean isCurrentlyPlaying() {
        if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || this.audioService.trackIndex != this.trackIndex) {
            return false;
        }
        return true;
    }

    /**
     * Null and empty names never match, so broadcasts without a file are ignored even when no
     * track is shown and getCurrentFile returns an empty string.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }

    private CacheState getCacheStatus(String filename) {
        return this.audioCacheService != null ? this.audioCacheService.getState(filename) : CacheState.NONE;
    }

    /**
     * Acts only when the service is on the shown track. The cache state is set to PAUSED first,
     * then the PAUSE action is sent to the service.
     */
    private void pausePlayback() {
        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.trackIndex == this.trackIndex) {
            if (this.audioCacheService != null) {
                this.audioCacheService.setState(getCurrentFile(), CacheState.PAUSED);
            }
            startService(new Intent("com.mivorio.dev476632.app434497.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Position in seek bar units, or 0 when the seek bar is missing.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? this.seekBar.getProgress() : 0;
    }

    /**
     * Shows free text, such as an error message or download progress, where setStatusText shows a
     * state label.
     */
    private void setStatusMessage(String message) {
        if (this.statusText == null) {
            this.statusText = (TextView)findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(message);
        }
    }

    /**
     * uri of the shown episode, or an empty string when there is no playlist or no item at
     * trackIndex; the receivers compare it with broadcast file names.
     */
    private String getCurrentFile() {
        AudioItem item;
        if (this.playlist == null || (item = this.playlist.getItem(this.trackIndex)) == null) {
            return "";
        }
        return item.uri;
    }

    /**
     * Without a cache service the status line keeps its previous text.
     */
    private void updateStatusFor(String file) {
        if (this.audioCacheService != null) {
            setStatusText(this.audioCacheService.getState(file));
        }
    }

    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(8);
        }
    }

    /**
     * Moves the seek bar and elapsed time to the position saved in the cache service for this
     * file. A saved value of 0 or less changes nothing.
     */
    private void restoreDownloadProgress(String filename) {
        if (this.audioCacheService != null) {
            int savedPosition = this.audioCacheService.getProgress(filename);
            if (savedPosition > 0 && getSeekBar() != null) {
                this.seekBar.setProgress(savedPosition);
                setCurrentTime(TimeFormatter.formatTime(savedPosition));
            }
        }
    }

    /**
     * Shows 'go to current track' when the service holds this playlist and is on a different
     * track. The menu is invalidated only when visibility changes, so calling this on every state
     * broadcast does not rebuild the menu each time.
     */
    private void updateMenuVisibility() {
        if (this.goToCurrentTrackItem != null) {
            boolean originalVisible = this.goToCurrentTrackItem.isVisible();
            boolean newVisible = this.audioService != null && this.trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (originalVisible != newVisible) {
                this.goToCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String timeStr) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(timeStr);
        }
    }

    /**
     * Keeps the download, cancel and delete items in step with the cache. With no cache service or
     * playlist, all three are hidden. Otherwise download needs a downloadable, uncached item whose
     * state allows a download. Cancel needs such an item in state DOWNLOADING, and delete needs a
     * cached copy. The menu is invalidated once, and only if something changed.
     */
    private void updateMenuItems() {
        boolean needToInvalidateMenu = false;
        if (this.audioCacheService == null || this.playlist == null) {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                needToInvalidateMenu = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                needToInvalidateMenu = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                needToInvalidateMenu = true;
            }
        } else {
            String currentFile = getCurrentFile();
            AudioItem currentItem = this.playlist.getItem(this.trackIndex);
            boolean isDownloadable = false;
            // isDownloadable here means the item can be downloaded and no cached copy exists yet;
            // the state check comes per item below.
            if (!(currentItem == null || !currentItem.isDownloadable() || this.audioCacheService.isCacheAvailable(currentFile))) {
                isDownloadable = true;
            }
            boolean newVisible;
            if (this.downloadItem != null) {
                newVisible = this.downloadItem.isVisible();
                boolean z = isDownloadable && isDownloadable(currentFile);
                if (newVisible != z) {
                    this.downloadItem.setVisible(z);
                    needToInvalidateMenu = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                newVisible = this.cancelDownloadItem.isVisible();
                boolean z = isDownloadable && isDownloading(currentFile);
                if (newVisible != z) {
                    this.cancelDownloadItem.setVisible(z);
                    needToInvalidateMenu = true;
                }
            }
            if (this.deleteItem != null) {
                newVisible = this.deleteItem.isVisible();
                boolean z = this.audioCacheService.isCacheAvailable(getCurrentFile());
                if (newVisible != z) {
                    this.deleteItem.setVisible(z);
                    needToInvalidateMenu = true;
                }
            }
        }
        if (needToInvalidateMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String timeStr) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(timeStr);
        }
    }

    /**
     * Sets buttons, blinking and status from the service's playback state when the service is on
     * the shown track. For any other track it shows play and stops blinking. Without a service
     * nothing changes.
     */
    private void syncPlaybackState() {
        if (this.audioService != null) {
            if (!isCurrentlyPlaying()) {
                updatePlayPauseButtons(false);
                stopBlinking();
                return;
            }
            boolean isActuallyPlaying = this.audioService.isPlaying();
            updatePlayPauseButtons(isActuallyPlaying);
            PlaybackState playbackState = this.audioService.getPlaybackState();
            // The PLAYING label can be replaced by a cache state such as DOWNLOADED or STREAMING
            // through resolveStatus.
            if (playbackState == PlaybackState.Playing) {
                refreshPlayerUi();
                startBlinking();
                setStatusText(resolveStatus(getCurrentFile(), CacheState.PLAYING));
            } else if (playbackState == PlaybackState.Paused) {
                stopBlinking();
                setStatusText(CacheState.PAUSED);
            } else if (playbackState == PlaybackState.Stopped) {
                resetSeekBar();
                startBlinking();
                setStatusText(resolveStatus(getCurrentFile(), CacheState.STOPPED));
            } else if (playbackState == PlaybackState.Preparing) {
                startBlinking();
                if (this.playlist != null) {
                    AudioItem currentItem = this.playlist.getItem(this.trackIndex);
                    if (currentItem != null) {
                        // Buffering is shown only for a downloadable item with no cached copy.
                        if (currentItem.isDownloadable() && (this.audioCacheService == null || !this.audioCacheService.isCacheAvailable(currentItem.uri))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts the seek bar back at 0 and the elapsed time at 0:00, looking the bar up first if it is
     * not cached.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Redraws the seek bar from whichever source has the position. For the service's prepared
     * current track it uses the service's duration and position and, if playing, schedules
     * positionUpdater after 1000 ms. Otherwise it shows the position saved in the cache service,
     * or 0. It then installs a fresh seek listener and syncs the buttons.
     */
    private void refreshPlayerUi() {
        // Looked up again on every call, so a view replaced after a restart is picked up.
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            boolean equalLists = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            boolean playingCurrentTrack = equalLists && this.audioService.trackIndex == this.trackIndex;
            if (this.audioService.isPrepared() && playingCurrentTrack) {
                String currentTime;
                // Here the maximum comes from the service and overrides the one showTrack derived
                // from the item.
                this.seekBar.setMax(this.audioService.getDuration());
                int currentPosition = this.audioService.getPosition();
                if (currentPosition > 0) {
                    this.seekBar.setProgress(currentPosition);
                    currentTime = TimeFormatter.formatTime(currentPosition);
                } else {
                    this.seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTime(currentTime);
                int duration = this.audioService.getDuration();
                String totalTimeStr = duration > 0 ? TimeFormatter.formatTime(duration) : "0:00";
                setTotalTime(totalTimeStr);
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.positionUpdater, 1000);
                }
            } else {
                Playlist playlist = this.playlist;
                AudioItem currentItem = playlist != null ? playlist.getItem(this.trackIndex) : null;
                if (this.audioCacheService == null || currentItem == null) {
                    this.seekBar.setProgress(0);
                } else {
                    String currentTime;
                    int progressPosition = this.audioCacheService.getProgress(currentItem.uri);
                    if (progressPosition > 0) {
                        this.seekBar.setProgress(progressPosition);
                        currentTime = TimeFormatter.formatTime(progressPosition);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                }
            }
            // Each refresh replaces the previous listener. The listener reads the fields at drag
            // time, not at install time.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act. They seek the service if it is on this track, and
                    // always update the time and save the position for the shown file.
                    if (fromUser && audioService != null) {
                        boolean playingCurrentTrack = false;
                        boolean equalLists = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        if (equalLists && audioService.trackIndex == trackIndex) {
                            playingCurrentTrack = true;
                        }
                        if (playingCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // A track that is prepared or paused but not playing shows the play button.
            boolean isActuallyPlaying = playingCurrentTrack && this.audioService.isPlaying();
            updatePlayPauseButtons(isActuallyPlaying);
        }
    }

    /**
     * Stopping leaves the elapsed text in whichever visibility the last tick set.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
    }

    private void startBlinking() {
        // Starts the timer only when both the timer and the elapsed text exist, and makes the text
        // visible at that moment.
        if (this.blinkTimer != null && this.currentTimeText != null) {
            this.blinkTimer.start();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Connection for the audio service, which reconciles playlists on connect. An empty service
     * list takes this playlist. An equal list is adopted by this screen. A different list is
     * replaced only when it is not preparing, playing or paused. With no playlist of its own, the
     * screen adopts the service's list if the player type is 2 and the list names this class, then
     * shows its current track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; if that yields null, the screen stays
            // unbound.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService != null) {
                audioServiceBound = true;
                refreshPlayerUi();
                if (playlist != null) {
                    Playlist remotePlaylist = audioService.getPlaylist();
                    if (remotePlaylist == null || remotePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else if (playlist.isSamePlaylist(remotePlaylist)) {
                        // Sharing the service's instance keeps getCurrentIndex here in step with
                        // the service.
                        playlist = remotePlaylist;
                    } else if (!(remotePlaylist.state == PlaybackState.Preparing || remotePlaylist.state == PlaybackState.Playing || remotePlaylist.state == PlaybackState.Paused)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                    // When the service is paused on this same item, blinking is stopped.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused) {
                        AudioItem newItem = playlist.getCurrentItem();
                        if (newItem != null && newItem.isSameAs(audioService.getCurrentItem())) {
                            stopBlinking();
                        }
                    }
                } else {
                    Playlist remotePlaylist = audioService.getPlaylist();
                    if (remotePlaylist != null && remotePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        String playerName = Podcast11101_Episode.this.getClass().getName();
                        // Matches either the exact class name or a class name that contains the
                        // recorded owner name.
                        if (playerName.equals(remotePlaylist.activityClassName) || playerName.contains(remotePlaylist.ownerName)) {
                            playlist = remotePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the fields are cleared; audioBindRequested stays set, so onStop still unbinds.
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Connection for the cache service. On connect it selects the active cache file and preloads
     * this podcast's file. It then refreshes the status for the shown episode and restores that
     * episode's saved position, unless the audio service supplies the position for that track.
     * Last it updates the menu.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            // Marked bound even if the reference is null, so onStop unbinds in either case.
            cacheServiceBound = true;
            if (audioCacheService != null) {
                audioCacheService.setActiveFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast11101_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);
                        if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)) {
                            restoreDownloadProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    // Keeps the seek bar and elapsed time in step with playback, once a second
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs only while the service is playing or paused, and reschedules itself only while
            // playing. So a paused track gets one update, and the loop ends.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean equalLists = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                // Another track or playlist in the service leaves this screen's bar untouched.
                if (equalLists && audioService.trackIndex == trackIndex) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            }
        }
    };

    /**
     * Applies audio service broadcasts to this screen. STATE_CHANGED is applied in full only for
     * the shown track. POSITION_CHANGED moves the bar for the shown file and saves the position.
     * TRACK_CHANGED follows the service to another track of the same playlist, and ERROR shows an
     * error status while bound. NOW_PLAYING_TEXT_CHANGED is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev476632.app434497.extra.CURRENT_ITEM");
                // Needs all of these: player type 2, a playlist, an item in the broadcast, the
                // playlist's current index equal to the shown one, and that item matching the
                // playlist's current item.
                boolean isCurrentTrack = playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem());
                if (isCurrentTrack) {
                    // valueOf throws for a null or unknown state name.
                    PlaybackState audioServiceState = PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(audioServiceState == PlaybackState.Playing);

                    if (audioServiceState == PlaybackState.Playing) {
                        refreshPlayerUi();
                        startBlinking();
                        setStatusText(resolveStatus(getCurrentFile(), CacheState.PLAYING));
                        updateMenuVisibility();
                        return;
                    }
                    if (audioServiceState == PlaybackState.Paused) {
                        stopBlinking();
                        setStatusText(CacheState.PAUSED);
                    } else if (audioServiceState == PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        setStatusText(resolveStatus(getCurrentFile(), CacheState.STOPPED));
                    } else if (audioServiceState == PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.isCacheAvailable(item.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    return;
                }
                // A state change for any other track resets this screen's controls: bar at 0, then
                // the saved position if there is one, and the play button.
                resetSeekBar();
                restoreDownloadProgress(getCurrentFile());
                updatePlayPauseButtons(false);
                startBlinking();
            }

            if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
                String posFile = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                if (isCurrentFile(posFile)) {
                    int position = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(posFile, position);
                    }
                }
            } else if (!"com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
                    // -1 when the extra is missing; showTrack ignores indexes that have no item.
                    int newTrackIndex = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1);
                    if (newTrackIndex != trackIndex && isPlaylistActive()) {
                        showTrack(newTrackIndex);
                    }
                } else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action) && audioService != null) {
                    setStatusText(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Applies cache service broadcasts for the shown file: download finished or already cached,
     * deleted, cancelled, error and status changes. Each handler first checks that the broadcast's
     * file name is non-empty and equals the shown uri.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                // Only the two cache files chosen in cacheConnection trigger a menu update.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast11101_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheState.DOWNLOADED);
                    if (audioCacheService != null && playlist != null) {
                        // -1 means no audio service is bound on this track. Only the state is
                        // updated then, and no position is written.
                        int currentPosition = -1;
                        if (isCurrentlyPlaying()) {
                            currentPosition = audioService.getPosition();
                        }
                        if (currentPosition != -1) {
                            audioCacheService.setProgressWithState(fromUri, currentPosition, CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setState(fromUri, CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // The deleted message shows for 4500 ms. Then the status returns to PLAYING or
                    // PAUSED if the service is in that state, and otherwise to the file's cache
                    // state, and the menu is refreshed.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            public final void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheState.PAUSED);
                                    } else if(audioCacheService != null) {
                                        setStatusText(audioCacheService.getState(getCurrentFile()));
                                    }
                                } else if(audioCacheService != null) {
                                    setStatusText(audioCacheService.getState(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast11101_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusText(CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                    // A missing or empty message falls back to the ERROR label.
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        setStatusText(CacheState.ERROR);
                    } else {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String status = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATUS");
                    if (status != null) {
                        // valueOf throws if the name is not a CacheState constant.
                        setStatusText(CacheState.valueOf(status));
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Applies downloader broadcasts for the shown file. Progress shows a byte count and, when the
     * total is known, a bar. Cancel and error also hide the bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long downloadedBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.TOTAL_BYTES", 0);
                    // A total of 0 means the size is not known, so only the downloaded amount is
                    // shown, as text.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatByteProgress(context, downloadedBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Byte counts are scaled with TimeFormatter.toKilobytes before the int cast.
                        // ProgressBar takes ints, and a size of 3,000,000,000 bytes is larger than
                        // Integer.MAX_VALUE (2,147,483,647).
                        int progress = TimeFormatter.toProgressValue(downloadedBytes);
                        totalBytes = TimeFormatter.toProgressValue(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax((int)totalBytes);
                            downloadProgress.setProgress(progress);
                            // The bar stays while progress is below the total and hides when they
                            // are equal. Example: 500 of 1000 keeps it, 1000 of 1000 hides it.
                            downloadProgress.setVisibility(progress < totalBytes ? 0 : 8);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatBytes(context, downloadedBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusText(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        setStatusText(CacheState.ERROR);
                    } else {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    // Toggles the elapsed time view on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeText != null) {
                // Visibility 0 is VISIBLE and 4 is INVISIBLE; INVISIBLE keeps the text's space, so
                // the layout does not shift while blinking.
                currentTimeText.setVisibility(blinkVisible ? 0 : 4);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11101_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screen class names, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Delegates to the shared static checker with this screen and a fixed tag.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Finishes explicitly, then lets the base class handle back as well.
     */
    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    /**
     * Handles the ids added in onCreateContextMenu: 11 download and play, 12 download, 13 cancel,
     * 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Cases that break reach the
     * analytics call and return true; the rest return directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 11:
                AudioItem audioItem;
                if (this.playlist == null || (audioItem = this.playlist.getItem(this.trackIndex)) == null) {
                    return true;
                }
                // A new request code from RequestCodes.next keys the pending intent; Android
                // treats PendingIntents with an equal request code and equal intent as the same
                // one.
                int nextCode = RequestCodes.next();
                PendingIntent autoPlayIntent = Podcast11101.buildPlayPendingIntent(this, this.playlist, this.trackIndex, audioItem.title, nextCode);
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false, true, autoPlayIntent);
                    break;
                }
                // Without a bound cache service, the same request goes out as a DOWNLOAD intent
                // with autoplay and the pending intent as extras.
                intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", autoPlayIntent);
                startService(intent);
                break;

            case 12:
                if (this.audioCacheService != null) {
                    this.audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 13:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case 14:
                // Stream forces STREAM mode whatever the preference is, while play uses the
                // preferred mode.
                playTrack(PlayMode.STREAM);
                break;

            case 15:
                playTrack(this.playMode);
                break;

            case 16:
                if (isCurrentlyPlaying()) {
                    pausePlayback();
                }
                return true;

            case 17:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Rewind seeks the service to 0 and saves 0 for the playlist's current item.
            // isPlaylistActive checks only the list, so that item may differ from the one shown.
            // The bar resets only when the service is on the shown track.
            case 18:
                if (isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentlyPlaying()) {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        return true;
                    }
                }
                return true;

            case 19:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Inflates the episode controls into their stub and wires play and pause to click handlers and
     * context menus. It then resolves podcastId and tries to show a track from saved state or the
     * intent. No service is bound yet, so status, positions and menus fill in after onStart's
     * connections report.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Local broadcasts stay inside this app's process; this one manager registers and
        // unregisters all three receivers.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast11101_activity_title);

        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            // NO_ID lets the inflated layout keep its own root id.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            // Registering the buttons for context menus makes a long press open the list built in
            // onCreateContextMenu.
            registerForContextMenu(this.playButton);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(this.pauseButton);
        }

        if (this.controlsView == null) {
            this.controlsView = findViewById(R.id.buttons);
        }
        if (this.controlsView != null) {
            registerForContextMenu(this.controlsView);
        }

        // Resolved once per instance; -1 marks it as not yet resolved.
        if (this.podcastId == -1) {
            this.podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev476632.app434497.Podcast11101");
        }

        int index;
        if (bundle != null) {
            // getInt returns 0 if the key is absent, and onSaveInstanceState always writes it.
            this.trackIndex = bundle.getInt(KEY_TRACK);
            if (this.playlist != null && this.trackIndex != -1) {
                showTrack(this.trackIndex);
            }
        }

        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                index = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast11101_PlaylistManager.getSharedPlaylist();
                showTrack(index);
            }
        }
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 is 0xFFFFFFFF, so the colour comes from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Builds the long-press menu from the current cache and playback state; only the header
     * appears until the cache service and playlist are both present. Downloadable, uncached items
     * get download, cancel and stream entries as their state allows, and other items get play.
     * Pause and stop appear when the service is on this track, rewind when the bar is past 0, and
     * delete when a cached copy exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);

        if (contextMenu == null) {
            return;
        }
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        if (this.audioCacheService != null && this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(this.trackIndex);

            boolean isDownloadable;
            if ((audioItem != null && audioItem.isDownloadable()) && !this.audioCacheService.isCacheAvailable(getCurrentFile())) {
                isDownloadable = true;
            } else {
                isDownloadable = false;
            }
            if (isDownloadable) {
                if (downloadEnabled && isDownloadable(getCurrentFile())) {
                    addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                }

                boolean canStream = false;
                String file = getCurrentFile();
                if (this.audioCacheService != null) {
                    CacheState itemStatus = this.audioCacheService.getState(file);
                    // Streaming is offered only when the file is not already streaming,
                    // downloading, downloaded, playing or paused.
                    canStream = itemStatus != CacheState.STREAMING && itemStatus != CacheState.DOWNLOADING && itemStatus != CacheState.DOWNLOADED && itemStatus != CacheState.PLAYING && itemStatus != CacheState.PAUSED;
                }
                if (canStream) {
                    addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
                }
                if (isCurrentlyPlaying() && this.audioService.isPlaying()) {
                    addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentlyPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                }
            } else if (this.audioService == null) {
                // Without a service isCurrentlyPlaying is false, so play is always offered here.
                if (!(isCurrentlyPlaying() && this.audioService.isPlaying())) {
                    addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!(isCurrentlyPlaying() && this.audioService.isPlaying())) {
                    addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentlyPlaying() && this.audioService.isPlaying()) {
                    addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentlyPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears only when the bar is past 0; a seek bar not yet looked up leaves it
            // out.
            if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
            }
            if (this.audioCacheService.isCacheAvailable(getCurrentFile())) {
                addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Captures the four items whose visibility changes later and makes share show as an action; 2
     * is SHOW_AS_ACTION_ALWAYS.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if (this.shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The blink timer is stopped before the activity is destroyed.
        stopBlinking();
        super.onDestroy();
    }

    /**
     * A reused instance takes the shared playlist if one exists and shows the requested track; an
     * intent without TRACK_INDEX keeps the current track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast11101_PlaylistManager.getSharedPlaylist();
            if (newPlaylist != null) {
                this.playlist = newPlaylist;
            }
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    /**
     * Preferences and share end by starting the intent built in their case; every other case
     * returns on its own. Share builds the text as the title, author, album and date in
     * parentheses with absent parts left out, then the uri. Example: title Ep 1, no author, album
     * Show, parseable date gives 'Ep 1 (Show, <short date>) <uri>'.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent snapshotShare;
        switch (item.getItemId()) {
            case R.id.preferences:
                snapshotShare = new Intent(this, PodcastPreferences.class);
                break;

            case R.id.share:
                String title = "";
                String name = getTitle().toString();
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                    if (audioItem != null) {
                        String trackItemTitle = audioItem.title;
                        String trackItemAuthor = audioItem.author;
                        String trackItemSource = audioItem.album;
                        String trackItemDate = audioItem.date;
                        boolean hasAuthor = trackItemAuthor != null && trackItemAuthor.length() > 0;
                        boolean hasSource = trackItemSource != null && trackItemSource.length() > 0;
                        boolean hasDate = trackItemDate != null && trackItemDate.length() > 0;
                        // The parenthesised part is added only when at least one of author, album
                        // or date is present; a date that does not parse adds nothing.
                        if (hasAuthor || hasSource || hasDate) {
                            trackItemTitle = new StringBuilder(String.valueOf(trackItemTitle)).append(" (").toString();
                            if (hasAuthor) {
                                trackItemTitle = new StringBuilder(String.valueOf(trackItemTitle)).append(trackItemAuthor).toString();
                                if (hasSource) {
                                    trackItemTitle = new StringBuilder(String.valueOf(trackItemTitle)).append(", ").append(trackItemSource).toString();
                                }
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(trackItemDate);
                                    if (parsedDate != null) {
                                        trackItemTitle = new StringBuilder(String.valueOf(trackItemTitle)).append(", ").append(DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)).toString();
                                    }
                                }
                            } else if (hasSource) {
                                trackItemTitle = new StringBuilder(String.valueOf(trackItemTitle)).append(trackItemSource).toString();
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(trackItemDate);
                                    if (parsedDate != null) {
                                        trackItemTitle = new StringBuilder(String.valueOf(trackItemTitle)).append(", ").append(DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)).toString();
                                    }
                                }
                            } else if (hasDate) {
                                Date parsedDate = DateParser.parse(trackItemDate);
                                if (parsedDate != null) {
                                    trackItemTitle = new StringBuilder(String.valueOf(trackItemTitle)).append(DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)).toString();
                                }
                            }
                            trackItemTitle = new StringBuilder(String.valueOf(trackItemTitle)).append(")").toString();
                        }
                        title = new StringBuilder(String.valueOf(trackItemTitle)).append(" ").toString();
                        title = new StringBuilder(String.valueOf(title)).append(audioItem.uri).toString();
                    }
                } else {
                    // Without a playlist the activity title is shared; with a playlist but no item
                    // at trackIndex, the title stays empty.
                    title = name;
                }
                snapshotShare = new Intent(Intent.ACTION_SEND);
                snapshotShare.setType("text/plain");
                snapshotShare.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, new Object[]{title}));
                break;

            // Jumps to the playlist's current track, or shows a message when there is no current
            // track or no playlist.
            case R.id.goto_current_track:
                if (this.playlist != null) {
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    }
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    return true;
                }
                Context context = this;
                Toast.makeText(context, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;

            case R.id.stop:
                if (isPlaylistActive()) {
                    snapshotShare = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(snapshotShare);
                    return true;
                }
                return true;

            case R.id.rewind:
                if (isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        AudioItem audioItem = this.playlist.getCurrentItem();
                        if (audioItem != null) {
                            this.audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentlyPlaying()) {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        return true;
                    }
                }
                return true;

            case R.id.download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    snapshotShare = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    snapshotShare.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    snapshotShare.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                    startService(snapshotShare);
                }
                return true;

            case R.id.cancel_download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case R.id.delete:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    snapshotShare = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    snapshotShare.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    startService(snapshotShare);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(snapshotShare);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes visibility each time the menu is prepared. Go-to-current shows when the service
     * holds this playlist, its current index is set and differs from the shown one. Download items
     * hide when downloads are disabled or the cache service or playlist is missing. Otherwise
     * cancel shows for a downloadable, uncached item that is queued or downloading.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.goToCurrentTrackItem != null) {
            if (this.playlist == null || this.audioService == null) {
                this.goToCurrentTrackItem.setVisible(false);
            } else {
                boolean equalLists = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentTrackIndex = this.playlist.getCurrentIndex();
                this.goToCurrentTrackItem.setVisible(equalLists && currentTrackIndex != -1 && currentTrackIndex != this.trackIndex);
            }
        }
        if (!downloadEnabled || this.audioCacheService == null || this.playlist == null) {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        } else {
            String file = getCurrentFile();
            AudioItem audioItem = this.playlist.getItem(this.trackIndex);
            boolean isDownloadable = false;
            if (!(audioItem == null || !audioItem.isDownloadable() || this.audioCacheService.isCacheAvailable(file))) {
                isDownloadable = true;
            }
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(isDownloadable && isDownloadable(file));
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(file));
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(this.audioCacheService.isCacheAvailable(getCurrentFile()));
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the shown index so onCreate can restore it after the activity is recreated.
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_TRACK, this.trackIndex);
    }

    /**
     * Loads the shared playlist if none is held, shows the saved or requested track and reads the
     * play mode. It then binds both services, registers the three local receivers and refreshes
     * the player UI. Each bind and registration is guarded by its flag or field, so onStart does
     * not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (this.playlist == null) {
            this.playlist = Podcast11101_PlaylistManager.getSharedPlaylist();
        }
        if (this.playlist != null) {
            int index;
            // A trackIndex already set in this instance wins over the intent's index.
            if (this.trackIndex != -1) {
                index = this.trackIndex;
                showTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        this.playMode = PodcastPreferences.getDefaultPlayMode(this);

        Intent intent;
        // The audio service is only bound here; startService calls with PLAY, PAUSE or STOP come
        // from the playback actions.
        if (!this.audioServiceBound && !this.audioBindRequested) {
            this.audioBindRequested = true;
            intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            bindService(intent, this.audioConnection, 1);
        }
        if (!this.cacheServiceBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started before binding, so it keeps running after onStop
            // unbinds. Flag 65 includes BIND_AUTO_CREATE (1).
            startService(intent);
            bindService(intent, this.cacheConnection, 65);
        } else if (this.cacheServiceBound && this.audioCacheService != null) {
            this.audioCacheService.setActiveFile("audio_cache.dat");
            this.audioCacheService.preloadFile("Podcast11101_cache.dat");
        }

        IntentFilter intentFilter;
        if (this.audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.fileDownloaderReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, intentFilter);
            }
        }
        if (this.audioCacheServiceReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, intentFilter);
            }
        }
        // Before the connections report, audioService is null and this call changes nothing; the
        // connection callbacks call it again.
        refreshPlayerUi();
    }

    /**
     * Asks the cache service to save while the reference is still held, then unbinds both services
     * and unregisters the three receivers. Clearing the flags and fields lets the next onStart
     * bind and register afresh.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.requestSaveCache(this, this.audioCacheService);
        // A bind that has not reported yet is unbound too, since bindService registered the
        // connection when it was called.
        if (this.audioServiceBound || this.audioBindRequested) {
            unbindService(this.audioConnection);
            this.audioServiceBound = false;
            this.audioBindRequested = false;
            this.audioService = null;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheBindRequested = false;
            this.audioCacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.fileDownloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        // These cached views are looked up again after a restart.
        this.statusText = null;
        this.seekBar = null;
    }

    /**
     * Tints the music controls and episode header with the toolbar swatch, unless the swatch is
     * opaque white. It always re-applies the text colour, where white means the theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != 0xFFFFFFFF) {
            toolbarColor = color;
            LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout rootLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (rootLayout != null) {
                rootLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * Called by the base class to set this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }
}
