/*
 * Shows one podcast episode from a shared playlist and drives its playback, download and cache
 * actions. onStart binds an audio playback service and an audio cache service, and onStop unbinds
 * them. Commands go out as intents with action strings or as direct calls on the bound services.
 * State comes back through three local broadcast receivers that update the status text, the seek
 * bar, the blinking time label and the menu items. showTrack is the central refresh: it fills the
 * episode views for trackIndex, reads the cache state and saved position, then syncs the play and
 * pause controls with the service.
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
 * Extends MivorioActivity and overrides its toolbar, analytics, ad and menu hooks further down.
 * The fields below hold views looked up on first use, the two bound services, and the flags that
 * keep binding and receiver registration to one instance per start. Either service reference can
 * be null at any moment, so nearly every method checks it before use.
 */
public class Podcast11445_Episode extends MivorioActivity {
    /**
     * Stays -1 until onCreate resolves it through AppUtils.getActivityIndex. showTrack then passes
     * it to AppUtils.getAppName.
     */
    int podcastId = -1;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageButton pauseButton;
    private View controlsLayout;
    private ImageButton playButton;
    private SeekBar seekBar;
    /**
     * Index into playlist of the episode on screen, with -1 meaning none is chosen yet. It can
     * differ from the playlist's current index, which tracks what the service plays, and that
     * difference drives the go-to-current menu item. onSaveInstanceState saves it under "Track".
     */
    private int trackIndex = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set to true just before bindService, so onStart does not bind a second time while a
     * connection is still pending. onStop clears it together with serviceBound.
     */
    private boolean serviceBinding;
    /**
     * Becomes true only when onServiceConnected receives a non-null service. startPlaybackService
     * uses it to decide between binding and refreshing the seek bar.
     */
    private boolean serviceBound;
    private AudioServiceReceiver audioReceiver;
    /**
     * Defaults to STREAM, but onStart overwrites it from PodcastPreferences each time the screen
     * starts. The play button and the context Play entry both pass this value to startPlayback.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private FileDownloaderReceiver downloaderReceiver;
    private ProgressBar downloadProgress;
    /**
     * True once the cache connection has delivered its service. onStop clears it when it unbinds.
     */
    private boolean cacheBound;
    /**
     * Marks that start and bind have been requested for the cache service, so a second onStart
     * does not repeat them before the connection arrives.
     */
    private boolean cacheStarted;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Flipped by the blink runnable on each tick to alternate the current-time label between
     * visible and invisible.
     */
    private boolean blinkVisible;
    private int toolbarColor;
    /**
     * Static, so every instance of this screen shares one checker. isParentReachable is the only
     * user.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private final Handler handler = new Handler();
    /**
     * Starting tint for the controls. applyAccentColor replaces it as soon as onCreate calls it
     * with the sentinel value.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * Looks the view up only when the field is null. onStop nulls the field, so after a restart
     * the next call finds the view again. Callers read the seekBar field directly once this
     * returns non-null.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * The cache service's state wins unless it is NONE. Example: while a downloaded file plays,
     * resolveStatus(f, PLAYING) returns DOWNLOADED. For a file the cache does not know, or with no
     * cache service bound, the fallback PLAYING is returned.
     */
    private CacheState resolveStatus(String f, CacheState s) {
        CacheState cs = cacheService != null ? cacheService.getState(f) : CacheState.NONE;
        if (cs != CacheState.NONE) {
            return cs;
        }
        return s;
    }

    /**
     * The sentinel 0xFFFFFFFF means that no color is given, and the text color of the toolbar
     * theme attribute is used instead. If that attribute resolves to 0, accentColor keeps its
     * previous value and the views below are tinted with it. Any other argument is stored as is.
     * onCreate calls this with the sentinel, and onToolbarSwatchReady calls it with the swatch
     * text color.
     */
    private void applyAccentColor(int accent) {
        if (accent == 0xFFFFFFFF) {
            int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accent = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
                accentColor = accent;
            }
        } else {
            accentColor = accent;
        }
        // SRC_IN keeps each icon's alpha shape and fills it with the accent color.
        ImageView playRes = (ImageView) findViewById(R.id.play);
        if (playRes != null) {
            playRes.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseRes = (ImageView) findViewById(R.id.pause);
        if (pauseRes != null) {
            pauseRes.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // The five text views share the accent color with the icons. Each lookup is guarded
        // because the layout may lack any of them.
        TextView tvTime = (TextView) findViewById(R.id.time_current);
        if (tvTime != null) {
            tvTime.setTextColor(accentColor);
        }
        tvTime = (TextView) findViewById(R.id.status_text);
        if (tvTime != null) {
            tvTime.setTextColor(accentColor);
        }
        tvTime = (TextView) findViewById(R.id.time_total);
        if (tvTime != null) {
            tvTime.setTextColor(accentColor);
        }
        tvTime = (TextView) findViewById(R.id.track_text);
        if (tvTime != null) {
            tvTime.setTextColor(accentColor);
        }
        tvTime = (TextView) findViewById(R.id.date_text);
        if (tvTime != null) {
            tvTime.setTextColor(accentColor);
        }
    }

    /**
     * startService comes first, so the service keeps running after this screen unbinds. If the
     * service is not bound yet, this binds it and onServiceConnected refreshes the seek bar. If it
     * is already bound, that callback will not fire again, so the seek bar is refreshed here
     * instead.
     */
    private void startPlaybackService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Skips any id already in the menu, so the repeated addMenuItem calls in onCreateContextMenu
     * never create duplicate entries. Each entry is added with group 0 and order 0.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int resId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, resId);
        }
    }

    /**
     * STOPPED and READY clear the status line, and every other state shows the label from
     * CacheState.getLabel. The text view is looked up again after onStop has nulled it.
     */
    private void showStatus(CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheState.STOPPED || status == CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(Podcast11445_Episode.this));
            }
        }
    }

    /**
     * Chooses how to start the shown episode from the item type, the cache and the play mode. The
     * outcome is one of: play directly, play from the cache, stream, start a download, show an
     * error toast, or do nothing. Without a playlist or with an invalid trackIndex, it returns
     * before changing anything.
     */
    private void startPlayback(PlayMode playMode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        // The service gets this playlist, player type 2 and cache use before any intent is built.
        // The TRACK_INDEX sent next therefore refers to this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
        }
        final AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        final PlayMode pm = playMode;
        // Local files and assets play at once without asking the cache. The seek bar position, in
        // milliseconds, goes out as SEEK_TO and is also saved as progress. Example: with the bar
        // at 30000, the service starts 30 s in and the cache records 30000 for the uri.
        if (item.isLocalFile() || item.isAsset()) {
            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
            if (cacheService != null) {
                cacheService.setProgress(item.uri, seekTo);
            }
            CacheState state = CacheState.PLAYING;
            showStatus(state);
            startPlaybackService(intent);
        } else if (item.isLiveStream() || !item.isDownloadable()) {
        } else {
            if (cacheService != null) {
                // A cached copy exists, so playback starts from it. The label is STREAMING only if
                // the service is already streaming this same file; otherwise it is PLAYING.
                if (cacheService.isCacheAvailable(item.uri)) {
                    Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
                    cacheService.setProgress(item.uri, seekTo);
                    CacheState statusLabel = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ?
                            CacheState.STREAMING : CacheState.PLAYING;
                    showStatus(statusLabel);
                    startPlaybackService(intent);
                } else if (pm == PlayMode.STREAM) {
                    Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
                    cacheService.setProgress(item.uri, seekTo);
                    // Stream mode with no cached copy. The label is PLAYING only when the service
                    // plays this file from the cache. Otherwise it is STREAMING.
                    CacheState statusLabel = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ?
                            CacheState.PLAYING : CacheState.STREAMING;
                    showStatus(statusLabel);
                    startPlaybackService(intent);
                } else if (isDownloadable(item.uri)) {
                    String url = item.uri;
                    if (url != null && url.length() > 0) {
                        // The download needs external storage. A false return from startDownload
                        // is reported with a long toast.
                        boolean available = StorageUtils.isExternalStorageAvailable();
                        if (available) {
                            cacheService.setProgress(item.uri, getSeekPosition());
                            boolean started = cacheService.startDownload(url, true);
                            if (!started) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. The whole controls layout also gets the matching
     * listener, so a tap anywhere on the bar pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (controlsLayout == null) {
            controlsLayout =  findViewById(R.id.buttons);
        }
        if (controlsLayout != null) {
            controlsLayout.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for every cache state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE,
     * CANCELLED and ERROR all allow a new download. It returns false when no cache service is
     * bound.
     */
    private boolean isDownloadable(String f) {
        if (cacheService == null) {
            return false;
        }
        CacheState state = cacheService.getState(f);
        return state != CacheState.QUEUED && state != CacheState.DOWNLOADING &&
                state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
    }

    /**
     * If the index has no item, this returns and trackIndex is left unchanged. Otherwise
     * trackIndex is set before anything else, so that getCurrentFile and the other helpers follow
     * the new episode.
     */
    private void showTrack(int index) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        trackIndex = index;
        String title = item.title;
        String desc = item.description;
        String date = "";
        // A date that parses is shown as a relative span with minutes as the smallest unit,
        // abbreviated. If parsing fails, the raw string from the item is shown. An empty or null
        // date hides the date view.
        if (item.date != null && item.date.length() > 0) {
            Date d = DateParser.parse(item.date);
            Date now = new Date();
            if (d != null) {
                CharSequence ds = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                date = ds.toString();
            } else {
                date = item.date;
            }
        }
        TextView tv = (TextView) findViewById(R.id.title_text);
        if (tv != null) {
            tv.setText(title);
        }
        tv = (TextView) findViewById(R.id.track_text);
        // The track number is one-based. Example: index 0 in a 12-item playlist passes 1 and 12 to
        // R.string.x_of_y.
        if (trackIndex != -1 && playlist != null) {
            CharSequence t = getString(R.string.x_of_y, index + 1, playlist.size());
            if (tv != null) {
                tv.setText(t);
                tv.setVisibility(View.VISIBLE);
            }
        } else if (tv != null) {
            tv.setVisibility(View.GONE);
        }
        tv = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (tv != null) {
                tv.setText(date);
                tv.setVisibility(View.VISIBLE);
            }
        } else if (tv != null) {
            tv.setVisibility(View.GONE);
        }
        tv = (TextView) findViewById(R.id.description_text);
        if (tv != null) {
            // A null description is replaced by the no_description string. An empty description is
            // shown as it is.
            String s = (desc == null) ? getString(R.string.no_description) : desc;
            tv.setText(s);
        }
        // artist is always empty here, so the else branch runs and the artist heading, divider and
        // text are all hidden.
        String artist = "";
        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        tv = (TextView) findViewById(R.id.artist_text);
        if (artist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
                tv.setText(artist);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }
        // Status text and menus come from the cache state. The byte progress bar is hidden unless
        // the file is downloading; FileDownloaderReceiver shows it again on the next progress
        // broadcast.
        refreshStatus(item.uri);
        CacheState status = getCacheStatus(item.uri);
        if (status != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        // The item duration is in seconds, while the seek bar works in milliseconds. Example: 95 s
        // gives a max of 95000. For a duration of 0 or less, the total and max keep their previous
        // values until updateSeekBar reads the real duration from the service.
        int seconds = item.duration;
        if (seconds > 0) {
            String formatted = TimeFormatter.formatSeconds(seconds);
            setTotalTime(formatted);
            SeekBar seekBar = getSeekBar();
            if (seekBar != null) {
                seekBar.setMax(seconds * 1000);
            }
        }
        // The saved position is applied before syncWithService. When this track is playing,
        // updateSeekBar then overwrites it with the service's live position.
        restoreSavedProgress(item.uri);
        updateGoToMenuItem();
        updateMenuVisibility();
        syncWithService();
        String actTitle = getActivityTitleForAnalytics();
        String pd = "Podcast (" + AppUtils.getAppName(Podcast11445_Episode.this, podcastId) + ")";
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen, judged by
     * isSamePlaylist.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String f) {
        if (cacheService == null) {
            return false;
        }
        CacheState state = cacheService.getState(f);
        return state == CacheState.DOWNLOADING;
    }

    /**
     * Needs no service. It only compares the playlist's current index with the displayed index, so
     * -1 on both sides also counts as a match.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex; 
    }

    private boolean isQueuedOrDownloading(String f) {
        if (cacheService == null) {
            return false;
        }
        CacheState state = cacheService.getState(f);
        return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
    }

    /**
     * True when the service plays from this playlist and its track index equals the shown one.
     * Pause, stop, rewind and the seek listener all check this condition.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex;
    }

    /**
     * Null and empty names never match. This matters because getCurrentFile returns an empty
     * string when there is no item.
     */
    private boolean isCurrentFile(String f) {
        return f != null && f.length() > 0 && f.equals(getCurrentFile());
    }

    private CacheState getCacheStatus(String f) {
        return cacheService != null ? cacheService.getState(f) : CacheState.NONE;
    }

    /**
     * Acts only when the service is on this episode. The cache state is set to PAUSED before the
     * PAUSE intent goes out. This method does not swap the buttons: syncWithService or the
     * STATE_CHANGED receiver does that.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex) {
            if (cacheService != null) {
                cacheService.setState(getCurrentFile(), CacheState.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Returns the seek bar progress in milliseconds, or 0 when the bar cannot be found.
     */
    private int getSeekPosition() {
        int pos = 0;
        if (getSeekBar() != null) {
            pos = seekBar.getProgress();
        }
        return pos;
    }

    private void setStatusText(String s) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(s);
        }
    }

    /**
     * Returns the uri of the item at trackIndex, or an empty string when there is no playlist or
     * no item. Broadcast filters compare a non-empty extra against this value, so an empty result
     * never matches any broadcast.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    private void refreshStatus(String f) {
        if (cacheService != null) {
            CacheState status = cacheService.getState(f);
            showStatus(status);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only a positive saved position is applied, so 0 leaves the bar where it was. Example: a
     * saved 125000 puts the bar at 125000 and shows TimeFormatter.formatTime(125000) as the
     * current time.
     */
    private void restoreSavedProgress(String f) {
        if (cacheService != null) {
            int position = cacheService.getProgress(f);
            if (position > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    String formatted = TimeFormatter.formatTime(position);
                    setCurrentTime(formatted);
                }
            }
        }
    }

    /**
     * The go-to item shows when the service is bound, a track is chosen, both sides use the same
     * playlist and the shown track is not the playlist's current one. The menu is invalidated only
     * when visibility actually flips. onPrepareOptionsMenu applies a similar rule of its own.
     */
    private void updateGoToMenuItem() {
        if (goToCurrentItem != null) {
            boolean vis = goToCurrentItem.isVisible();
            boolean newVis = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (vis != newVis) {
                goToCurrentItem.setVisible(newVis);
                supportInvalidateOptionsMenu();
            }
        }
    } 

    /**
     * Looks the total-time view up on first use, and skips the update when the layout lacks it.
     */
    private void setTotalTime(String formatted) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(formatted);
        }
    }

    /**
     * Download and cancel are gated on a downloadable item with no cached copy, delete on one with it.
     * Without the cache service or playlist all three are hidden. The menu is redrawn only when
     * something changed.
     */
    private void updateMenuVisibility() {
        boolean updateMenu = false;
        if (cacheService != null && playlist != null) {
            String f = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean showDlItem = item != null && item.isDownloadable() && !cacheService.isCacheAvailable(f);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = showDlItem && isDownloadable(f);
                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    updateMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible = showDlItem && isDownloading(f);
                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    updateMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = cacheService.isCacheAvailable(getCurrentFile());
                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    updateMenu = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    updateMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    updateMenu = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    updateMenu = true;
                }
            }
        }
        // The menu is invalidated at most once, after all three items have been checked.
        if (updateMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String formatted) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(formatted);
        }
    }

    /**
     * When the service plays a different track or playlist, the screen shows the play button with
     * a steady time label. Otherwise the service state is mapped. Playing refreshes the live seek
     * bar and blinks. Paused holds the label steady. Stopped resets to zero and blinks. Preparing
     * blinks and shows "buffering" only for a remote item with no cached copy.
     * AudioServiceReceiver repeats this same mapping for STATE_CHANGED broadcasts.
     */
    private void syncWithService() {
        if (audioService != null) {
            if (!isPlayingCurrentTrack()) {
                updatePlayPauseButtons(false);
                stopBlinking();
                return;
            }
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
            PlaybackState state = audioService.getPlaybackState();
            if (state == PlaybackState.Playing) {
                updateSeekBar();
                startBlinking();
                showStatus(resolveStatus(getCurrentFile(), CacheState.PLAYING));
            } else if (state == PlaybackState.Paused) {
                stopBlinking();
                showStatus(CacheState.PAUSED);
            } else if (state == PlaybackState.Stopped) {
                resetSeekBar();
                startBlinking();
                showStatus(resolveStatus(getCurrentFile(), CacheState.STOPPED));
            } else if (state == PlaybackState.Preparing) {
                startBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && (cacheService == null || !cacheService.isCacheAvailable(item.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Resets only the bar and the text. The progress saved in the cache is left unchanged.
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
     * Always looks the view up again. When the service is prepared on this track, the service
     * supplies max, position and total, and progressUpdater is scheduled 1000 ms later while
     * playing. Otherwise the bar shows the progress saved in the cache, or 0. Each call also
     * installs a new change listener.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrent = isActive && audioService.trackIndex == trackIndex;
            if (audioService.isPrepared() && isCurrent) {
                seekBar.setMax(audioService.getDuration());
                String pos = "";
                int progress = audioService.getPosition();
                // A position of 0 or less is shown as "0:00", with the bar at 0.
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    pos = TimeFormatter.formatTime(progress);
                } else {
                    seekBar.setProgress(0);
                    pos = "0:00";
                }
                setCurrentTime(pos);
                // The total text falls back to "0:00" when the service reports no positive
                // duration.
                String total = "0:00";
                int duration = audioService.getDuration();
                if (duration > 0) {
                    total = TimeFormatter.formatTime(duration);
                }
                setTotalTime(total);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (cacheService != null && item != null) {
                    int p = cacheService.getProgress(item.uri);
                    String pos = "0:00";
                    if (p > 0) {
                        seekBar.setProgress(p);
                        pos = TimeFormatter.formatTime(p);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(pos);
                } else {
                    seekBar.setProgress(0);
                }
            }
            // Only user drags act on the listener. The service seeks only when it is on this
            // track, but the position is always saved to the cache. Example: dragging to 60000 on
            // an episode that is not playing leaves the service alone, records 60000, and
            // startPlayback later sends it as SEEK_TO.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrent = isActive && audioService.trackIndex == trackIndex;
                        if (isCurrent) {
                            audioService.seekTo(progress);
                        }
                        String formatted = TimeFormatter.formatTime(progress);
                        setCurrentTime(formatted);
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }
    
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
    
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Calling updatePlayPauseButtons here keeps the buttons consistent with the service
            // whichever branch above ran.
            updatePlayPauseButtons(audioService.isPlaying() && isCurrent);
        }
    }

    /**
     * Stops the blink timer. The label keeps whatever visibility the last tick left it with.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Blinking needs currentTimeText, which is looked up only inside setCurrentTime. Before the
     * first time update this does nothing. When it runs, the label is also forced visible.
     */
    private void startBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            BlinkTimer bt = blinkTimer;
            bt.start();
            TextView tv = currentTimeText;
            tv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Kept as a field because updatePlayPauseButtons swaps this instance onto the controls layout,
     * and onCreate attaches it to the play button.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Paired with playClickListener. onCreate attaches it to the pause button, and
     * updatePlayPauseButtons puts it on the controls layout while playing.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Connection to the playback service. Binding happens in onStart and in startPlaybackService,
     * and unbinding happens in onStop.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // If the reference yields null, the method returns early, so serviceBound stays false
            // and serviceBinding stays true.
            AudioService cast = (AudioService) binder.serviceReference.get();
            audioService = cast;
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            updateSeekBar();
            // With a playlist of its own, the screen adopts the service's playlist when the two
            // are the same. If they differ, this playlist replaces the service's only when the
            // service is idle. An empty or missing service playlist is always replaced.
            if (playlist != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean sameAsPlaylist = false;
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    sameAsPlaylist = playlist.isSamePlaylist(svcPlaylist);
                    if (!sameAsPlaylist) {
                        // True when the service is preparing, playing or paused on another
                        // playlist. In that case that playlist is left alone so its playback is
                        // not taken over.
                        boolean framework = svcPlaylist.state == PlaybackState.Preparing ||
                                svcPlaylist.state == PlaybackState.Playing ||
                                svcPlaylist.state == PlaybackState.Paused;
                        if (!framework) {
                            svcPlaylist = playlist;
                            audioService.setPlaylist(svcPlaylist);
                            audioService.playerType = 2;
                        }
                    } else {
                        playlist = svcPlaylist;
                    }
                } else {
                    svcPlaylist = playlist;
                    audioService.setPlaylist(svcPlaylist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();
                // A paused service on this same item means the time label should hold still, not
                // blink.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            } else {
                // Without a playlist of its own, the screen adopts the service's playlist only for
                // player type 2. The playlist's activityClassName must equal this class name, or
                // this class name must contain its ownerName. The screen then shows the service's
                // current track.
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String cn = getClass().getName();
                        if (cn.equals(svcPlaylist.activityClassName) || cn.contains(svcPlaylist.ownerName)) {
                            playlist = svcPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Only clears the reference and the bound flag. serviceBinding keeps its value, so onStart
        // will not issue a new bind until onStop resets it.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }  
    };

    /**
     * Connection to the cache service. On connect it makes "audio_cache.dat" the active file and
     * preloads "Podcast11445_cache.dat", the same two names the LOADED branch of
     * AudioCacheServiceReceiver matches.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            AudioCacheService cast = (AudioCacheService) binder.serviceReference.get();
            cacheService = cast;
            cacheBound = true;
            if (cacheService != null) {
                final String cacheFileName = "audio_cache.dat";
                final String moduleCacheFileName = "Podcast11445_cache.dat";
                cacheService.setActiveFile(cacheFileName);
                cacheService.preloadFile(moduleCacheFileName);
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshStatus(item.uri);
                        // The saved position is restored only when the service is not on this
                        // track. When it is, the live position from updateSeekBar takes priority.
                        boolean currentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.trackIndex == trackIndex;
                        if (!currentTrack) {
                            restoreSavedProgress(item.uri);
                        }
                    }
                    updateMenuVisibility();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Each tick applies the current blinkVisible and then flips it. Starting from false, the first
     * tick hides the label and the second shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runs on the UI thread through seekBar.postDelayed. It re-posts itself every 1000 ms only
     * while playing, so a paused service gets one last update. The loop ends when seekBar is
     * nulled in onStop or the service goes away. The bar moves only when the service is on the
     * shown track.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrent = isActive && audioService.trackIndex == trackIndex;
                if (isCurrent) {
                    int progress = audioService.getPosition();
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        String pos = TimeFormatter.formatTime(progress);
                        setCurrentTime(pos);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
        
    /**
     * Handles playback broadcasts from the audio service. It is registered in onStart and
     * unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
                String ss = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev476632.app434497.extra.CURRENT_ITEM");
                // State is applied only for player type 2, and only when the shown track is the
                // playlist's current one and the broadcast item matches it. In every other case
                // the screen shows its own episode as idle: the bar is reset and the saved
                // progress reapplied, the play button shown and the label blinking.
                if (playerType == 2 &&
                        playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    // Enum.valueOf needs the STATE extra to be exactly a PlaybackState constant
                    // name. A missing extra or any other name throws.
                    PlaybackState state = PlaybackState.valueOf(ss);
                    updatePlayPauseButtons(state == PlaybackState.Playing);
                    if (state == PlaybackState.Playing) {
                        updateSeekBar();
                        startBlinking();
                        showStatus(resolveStatus(getCurrentFile(), CacheState.PLAYING));
                    } else if (state == PlaybackState.Paused) {
                        stopBlinking();
                        showStatus(CacheState.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        showStatus(resolveStatus(getCurrentFile(), CacheState.STOPPED));
                    } else if (state == PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable() && (cacheService == null || !cacheService.isCacheAvailable(item.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                        // Preparing returns here, so only a Playing state reaches the go-to menu
                        // refresh below.
                        return;
                    }
                    if (PlaybackState.valueOf(ss) == PlaybackState.Playing) {
                        updateGoToMenuItem();
                    }
                } else {
                    resetSeekBar();
                    restoreSavedProgress(getCurrentFile());
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only to the shown file. They move the bar and store the
                // position in the cache, so it survives leaving the screen.
                String f = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                if (isCurrentFile(f)) {
                    int position = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        String formatted = TimeFormatter.formatTime(position);
                        setCurrentTime(formatted);
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(f, position);
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now-playing text is not shown on this screen.
            } else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
                // The screen follows the service to a new track only when the service uses this
                // playlist and the index differs from the one shown.
                int index = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1);
                if (index != trackIndex && isPlaylistActive()) {
                    showTrack(index);
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
                // This error is not filtered by file, and it is shown only while the service is
                // bound.
                if (audioService != null) {
                    showStatus(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts. Every branch except LOADED acts only when the broadcast's
     * uri equals the shown file. LOADED instead reacts to either of the two cache file names set
     * in the cache connection.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override 
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
                final String cacheFileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                if (cacheFileName != null) {
                    if (cacheFileName.equals("audio_cache.dat") ||
                            cacheFileName.equals("Podcast11445_cache.dat")) {
                        updateMenuVisibility();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String f = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (f != null && f.length() > 0) {
                    if (f.equals(getCurrentFile())) {
                        updateMenuVisibility();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished or already cached download hides the byte progress and updates the
                // status and menus. The cache entry then becomes DOWNLOADED.
                String f = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (f != null && f.length() > 0) {
                    if (f.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateMenuVisibility();
                        showStatus(CacheState.DOWNLOADED);
                        if (cacheService != null && playlist != null) {
                            // -1 means the service is unbound or on another track. In that case
                            // only the state is set to DOWNLOADED and the saved position is left
                            // unchanged.
                            int position = -1;
                            if (isPlayingCurrentTrack()) {
                                position = audioService.getPosition(); 
                            }
                            // With a live position, the position and the DOWNLOADED state are
                            // stored together, so resuming from the cached copy starts where
                            // playback is.
                            if (position != -1) {
                                cacheService.setProgressWithState(f, position, CacheState.DOWNLOADED);
                            } else {
                                cacheService.setState(f, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
                String f = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (f != null && f.length() > 0) {
                    if (f.equals(getCurrentFile())) {
                        // The deleted notice stays for 4.5 seconds. Then the posted runnable
                        // replaces it with the service state (playing or paused) or with the cache
                        // state, and refreshes the menus.
                        setStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showStatus(CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showStatus(CacheState.PAUSED);
                                        } else if (cacheService != null) {
                                            CacheState state = cacheService.getState(getCurrentFile());
                                            showStatus(state);
                                        }
                                    } else {
                                        if (cacheService != null) {
                                            CacheState state = cacheService.getState(getCurrentFile());
                                            showStatus(state);
                                        }
                                    }
                                    updateMenuVisibility();
                                }
                            }, 4500L);
                        }
                        Toast.makeText(Podcast11445_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
                String f = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (f != null && f.length() > 0) {
                    if (f.equals(getCurrentFile())) {
                        showStatus(CacheState.CANCELLED);
                        updateMenuVisibility();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
                String f = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (f != null && f.length() > 0) {
                    if (f.equals(getCurrentFile())) {
                        // A non-empty ERROR_MESSAGE extra is shown inside R.string.error_message.
                        // Without it the generic ERROR label is used.
                        String error = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, error));
                        } else {
                            showStatus(CacheState.ERROR);
                        }
                        updateMenuVisibility();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String f = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                if (f != null && f.length() > 0) {
                    if (f.equals(getCurrentFile())) {
                        String state = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATUS");
                        if (state != null) {
                            // The same valueOf rule as in the playback receiver applies: STATUS
                            // must name a CacheState constant exactly.
                            CacheState cs = CacheState.valueOf(state);
                            showStatus(cs);
                            updateMenuVisibility();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles download progress broadcasts for the shown file, driving the status text and the
     * download progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (from.equals(getCurrentFile())) {
                        long progress = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.TOTAL_BYTES", 0);
                        // With a known total, the text shows bytes out of total and the bar is
                        // updated. The bar hides once the progress value reaches the max value. A
                        // total of 0 or less means the size is unknown, so only the byte count is
                        // shown and the bar is left unchanged.
                        if (max > 0) {
                            String formatted = TimeFormatter.formatByteProgress(context, progress, max,
                                    context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusText(formatted);
                            // ProgressBar takes int values, so both byte counts pass through
                            // TimeFormatter.toProgressValue before use.
                            int progStd = TimeFormatter.toProgressValue(progress);
                            int maxStd = TimeFormatter.toProgressValue(max);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(maxStd);
                                downloadProgress.setProgress(progStd);
                                downloadProgress.setVisibility(progStd < maxStd ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String text = TimeFormatter.formatBytes(context, progress,
                                    context.getString(R.string.downloading_x_bytesize));
                            setStatusText(text);
                        }
                        updateMenuVisibility();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (from.equals(getCurrentFile())) {
                        showStatus(CacheState.CANCELLED);
                        // A cancelled download hides the progress bar and refreshes the menus so
                        // the download entries can show again.
                        hideDownloadProgress();
                        updateMenuVisibility();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (from.equals(getCurrentFile())) {
                        String error = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, error));
                        } else {
                            showStatus(CacheState.ERROR); 
                        }
                        hideDownloadProgress();
                        updateMenuVisibility();
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Podcast11445_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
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
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Sets up the views and the listeners. The playlist, the bindings and the receivers are all
     * handled in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(Podcast11445_Episode.this);
        setToolbarTitle(R.string.Podcast11445_activity_title);
        // The controls stub is inflated before the lookups below, so findViewById can reach any
        // views the controls layout adds. setInflatedId(-1) uses View.NO_ID, which lets the
        // inflated view keep its own id. If inflation yields nothing, the stub is hidden.
        ViewStub contentAdStub = (ViewStub) findViewById(R.id.music_controls);
        if (contentAdStub != null) {
           contentAdStub.setLayoutResource(R.layout.episode_controls);
           contentAdStub.setInflatedId(-1);
           View stubInflated = contentAdStub.inflate();
           if (stubInflated == null) {
               contentAdStub.setVisibility(View.GONE);
           }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // The play and pause buttons and the controls layout get context menus, built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (controlsLayout == null) {
            controlsLayout = findViewById(R.id.buttons);
        }
        if (controlsLayout != null) {
            registerForContextMenu(controlsLayout);
        }
        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(Podcast11445_Episode.this, "com.mivorio.dev476632.app434497.Podcast11445");
        }
        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when the "Track" key is absent. onStart later shows the
            // track restored here once it has a playlist.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }
        if (playlist != null) {
            if (trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast11445_PlaylistManager.getLastPlaylist();
                    showTrack(index);
                }
            }
        }
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(Podcast11445_Episode.this, ll);
        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyAccentColor(0xFFFFFFFF);
    }

    /**
     * Built fresh from the current state each time the menu opens. After setting the title it
     * returns when either the cache service or the playlist is missing, so everything below can
     * use both.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService == null || playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        // Remote episode with no cached copy. It may offer download, cancel, stream, pause and
        // stop, each according to the cache and playback state.
        if (item != null && item.isDownloadable() && !cacheService.isCacheAvailable(getCurrentFile())) {
            if (downloadEnabled && isDownloadable(getCurrentFile())) {
                addMenuItem(menu, CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, CONTEXT_MENU_ID_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItem(menu, CONTEXT_MENU_ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }
            String f = getCurrentFile();
            CacheState state = getCacheStatus(f);
            // Streaming is offered only while the file is in none of the listed active states, so
            // the entry never duplicates playback or a download in progress.
            boolean streamable = cacheService != null &&
                    state != CacheState.STREAMING &&
                    state != CacheState.DOWNLOADING &&
                    state != CacheState.DOWNLOADED && 
                    state != CacheState.PLAYING &&
                    state != CacheState.PAUSED;
            if (streamable) {
                addMenuItem(menu, CONTEXT_MENU_ID_STREAM_AND_CACHE, R.string.audio_context_menu_stream);
            }
            if (isPlayingCurrentTrack()) {
                if (audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_ID_PAUSE, R.string.audio_context_menu_pause);
                }
            }
            if (isPlayingCurrentTrack()) {
                boolean playing = audioService.isPlaying();
                boolean paused = audioService.isPaused();
                if (playing || paused) {
                    addMenuItem(menu, CONTEXT_MENU_ID_STOP, R.string.audio_context_menu_stop);
                }
            }
        } else {
            if (audioService == null) {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_ID_PLAY, R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_ID_PLAY, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack()) {
                    boolean playing = audioService.isPlaying();
                    boolean paused = audioService.isPaused();
                    if (playing) {
                        addMenuItem(menu, CONTEXT_MENU_ID_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (playing || paused) {
                        addMenuItem(menu, CONTEXT_MENU_ID_STOP, R.string.audio_context_menu_stop);
                    }
                }
           }
        }
        // Rewind appears only when the bar is past 0. Delete appears whenever a cached copy
        // exists, regardless of the branch above.
        if (seekBar != null) {
            int p = seekBar.getProgress();
            if (p > 0) {
                addMenuItem(menu, CONTEXT_MENU_ID_REWIND, R.string.audio_context_menu_rewind);
            }
        }
        if (cacheService.isCacheAvailable(getCurrentFile())) {
            addMenuItem(menu, CONTEXT_MENU_ID_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Keeps references to the four items that updateMenuVisibility, updateGoToMenuItem and
     * onPrepareOptionsMenu toggle later. Share is pinned to the toolbar with an icon, or removed
     * when showShareOption is false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Loads the banner again into the same content layout as onCreate when the base class signals
     * a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(Podcast11445_Episode.this, ll);
    }

    @Override
    public void onDestroy() {
        stopBlinking();
        super.onDestroy();
    }

    /**
     * A new intent switches to the playlist manager's last playlist when it has one. The episode
     * changes only when TRACK_INDEX is given.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist pl = Podcast11445_PlaylistManager.getLastPlaylist();
            if (pl != null) {
                playlist = pl;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    /**
     * Handles the entries added in onCreateContextMenu. Ids not listed here go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        String title;
        switch (item.getItemId()) {
            case CONTEXT_MENU_ID_STREAM_AND_CACHE:
                startPlayback(PlayMode.STREAM);
                title = getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_ID_PLAY:
                startPlayback(playMode);
                title = getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_ID_PAUSE:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                break;
            case CONTEXT_MENU_ID_STOP:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            // Rewind seeks the service to 0 and clears the saved progress of the playlist's
            // current item, the track the service plays. The bar is reset only when the shown
            // track is that one.
            case CONTEXT_MENU_ID_REWIND:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem fi = playlist.getCurrentItem();
                        if (fi != null) {
                            cacheService.setProgress(fi.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;
            case CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        // Each download-and-play request gets a fresh request code from
                        // RequestCodes.next, so its pending intent stays distinct from earlier
                        // ones.
                        int downloadId = RequestCodes.next();
                        PendingIntent downloadIntent = Podcast11445.createPlaybackPendingIntent(this, playlist, trackIndex, item1.title, downloadId);
                        // When the cache service is bound it is called directly. Otherwise the
                        // same request goes out as a DOWNLOAD intent with AUTOPLAY true and the
                        // pending intent attached.
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentFile(), false, true, downloadIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", downloadIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    } 
                }
                break;
            case CONTEXT_MENU_ID_DOWNLOAD:
                if (cacheService != null) {
                    // A plain download passes false where download-and-play uses autoplay. The
                    // intent fallback sends AUTOPLAY false explicitly.
                    cacheService.startDownload(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_ID_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                break;
            case CONTEXT_MENU_ID_DELETE:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A background of 0xFFFFFFFF leaves the control and header backgrounds unchanged. The text
     * color always goes to applyAccentColor; the same sentinel value there switches to the toolbar
     * theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int newTextColor) {
        if (bgColor != 0xFFFFFFFF) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }
        applyAccentColor(newTextColor);
    }

    /**
     * Preferences and share only build an intent and fall through to startActivity below. Every
     * other case handles itself and returns true. Unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(Podcast11445_Episode.this, PodcastPreferences.class);
                break;
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent intent2 = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent2);
                }
                return true;
            case R.id.goto_current_track:
                if (playlist != null) {
                    int current = playlist.getCurrentIndex();
                    if (current != -1) {
                        showTrack(current);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem fi = playlist.getCurrentItem();
                        if (fi != null) {
                            cacheService.setProgress(fi.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case R.id.share:
                // The share text is the title, optional details in parentheses, and the uri.
                // Example: title "T", author "A", no album, a parseable date gives "T (A, <short
                // date>) <uri>". A date that does not parse adds nothing, so with only a date the
                // result is "T () <uri>". Without a playlist, the activity title is shared.
                String shareText = "";
                String musicTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem artistItem = playlist.getItem(trackIndex);
                    if (artistItem != null) {
                        String title = artistItem.title;
                        String artist = artistItem.author;
                        String album = artistItem.album;
                        String date = artistItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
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
                            } else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        title += artistItem.uri;
                        shareText = title;
                    }
                    musicTitle = shareText;
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, musicTitle));
                intent = sendIntent;
                break;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
        }
        if (intent != null) {
            startActivity(intent);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes all four items whenever the menu is prepared. The download entries also depend on
     * the static downloadEnabled flag. The cancel entry here appears for both queued and
     * downloading files.
     */
    @Override 
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();
                // The go-to item needs a current index other than -1 that differs from the shown
                // track, on the playlist the service uses.
                boolean visible = isActive && current != -1 && current != trackIndex;
                goToCurrentItem.setVisible(visible);
            } else {
                goToCurrentItem.setVisible(false);
            }
        }
        if (downloadEnabled && cacheService != null && playlist != null) {
            String f = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean showDlItem = item != null && item.isDownloadable() && !cacheService.isCacheAvailable(f);
            if (downloadItem != null) {
                downloadItem.setVisible(showDlItem && isDownloadable(f));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(showDlItem && isQueuedOrDownloading(f));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isCacheAvailable(getCurrentFile()));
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
 
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved after super so "Track" sits in the same bundle. onCreate reads it back.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Loads the playlist and shows the episode: the saved trackIndex first, then TRACK_INDEX from
     * the intent. It then binds both services and registers the three receivers. The flags and the
     * null checks keep each of these to once per start, and onStop undoes them.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast11445_PlaylistManager.getLastPlaylist();  
        }
        if (playlist != null) {
            int index = -1;
            if (trackIndex != -1) {
                index = trackIndex;
                showTrack(trackIndex);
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
        // Reread on every start, so a change made in PodcastPreferences applies when the user
        // returns.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries player type 2. The service object arrives later in
            // audioConnection.
            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started and bound once. If it is still bound, the two cache files
        // are selected again just as the connection callback does.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            final Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (cacheService != null) {
                cacheService.setActiveFile("audio_cache.dat");
                cacheService.preloadFile("Podcast11445_cache.dat");
            }
        }
        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and nulls the field, so every start gets exactly one registration.
        if (audioReceiver == null) {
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
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
               broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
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
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        updateSeekBar();
    }
    
    /**
     * Asks the cache service to save before the reference is cleared. It then unbinds both
     * services, unregisters the receivers, and nulls the status and seek bar views so they are
     * looked up again on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.requestSaveCache(Podcast11445_Episode.this, cacheService);
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        statusText = null;
        seekBar = null;
    }

    /**
     * The four menu item references stay null until onCreateOptionsMenu runs. Every method that
     * uses them checks for null first.
     */
    private MenuItem goToCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Static and true by default. It gates the download entries in both the context menu and the
     * options menu.
     */
    private static boolean downloadEnabled = true;
    /**
     * The episode list shared with the playback service and the playlist manager.
     * onServiceConnected may replace it with the service's instance when both are the same
     * playlist.
     */
    private Playlist playlist;

    /**
     * Each context menu id is distinct. onContextItemSelected switches on them and passes any
     * other id to the superclass.
     */
    private static final int CONTEXT_MENU_ID_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_ID_DELETE = 19;
    private static final int CONTEXT_MENU_ID_PLAY = 15;
    private static final int CONTEXT_MENU_ID_STREAM_AND_CACHE = 14;
    private static final int CONTEXT_MENU_ID_PAUSE = 16;
    private static final int CONTEXT_MENU_ID_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_ID_STOP = 17;
    private static final int CONTEXT_MENU_ID_REWIND = 18;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned or removed.
     */
    private boolean showShareOption = true;
}
