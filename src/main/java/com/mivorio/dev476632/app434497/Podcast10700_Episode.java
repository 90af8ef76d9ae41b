/*
 * Shows one podcast episode from a playlist and lets the user stream, play, pause, stop, rewind,
 * download or delete its audio. onStart binds to an audio playback service and an audio cache
 * service and registers local broadcast receivers for the audio service, the file downloader and
 * the cache service. onStop undoes all of that. The two service connections and the three
 * receivers drive most later screen refreshes. The shown track is kept in the playlist and
 * trackIndex fields, which showTrack sets and which helpers such as getCurrentFile,
 * isPlayingCurrentTrack and updateMenuItems read. Play positions are stored in the cache service's
 * progress store: seeks, position broadcasts and play requests write them, and restoreProgress and
 * updateSeekBar read them back into the seek bar.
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
 * Detail activity whose toolbar, parent lookup and analytics hooks are supplied through the
 * MivorioActivity overrides near the end of the class.
 */
public class Podcast10700_Episode extends MivorioActivity {

    /**
     * Shared by every instance and never reassigned in this class, so download items in both the
     * context menu and the options menu are gated only by the cache state checks.
     */
    private static boolean downloadAllowed = true;
    /**
     * One checker shared across instances; isParentReachable passes it this activity and a fixed
     * key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means the index has not been looked up yet; onCreate fills it from the app's activity
     * list.
     */
    int analyticsId = -1;
    /**
     * Index into playlist of the episode on screen, or -1 before any track is shown. It survives
     * recreation through the "Track" key written in onSaveInstanceState and read in onCreate.
     */
    private int trackIndex = -1;
    /**
     * When true, onCreateOptionsMenu promotes the share item to an always-visible action; when
     * false it removes the item.
     */
    private boolean showShareItem = true;
    /**
     * Mode used by the play button and by context item 15. It starts as STREAM and is replaced
     * from the podcast preferences on every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected or onStop, so every use
     * in this class is guarded or sits behind a check that implies it.
     */
    private AudioService audioService;
    /**
     * Set only once the binder yields a live service, which lets startAudioIntent and onStart tell
     * a finished binding from a pending one.
     */
    private boolean audioBound;
    /**
     * Records that bindService was called. This prevents a second bind while the connection is
     * pending, and lets onStop unbind even if onServiceConnected never ran.
     */
    private boolean audioBindRequested;
    /**
     * Playlist the shown episode belongs to. It may be replaced by the instance the audio service
     * holds, so that isSamePlaylist checks and current-index reads refer to the same object the
     * service advances.
     */
    private Playlist playlist;
    /**
     * Set from the cache binder. Menu visibility, stored progress and cache state all fall back to
     * hidden, zero or NONE while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Same role as audioBindRequested, but for the cache service.
     */
    private boolean cacheBindRequested;
    /**
     * Each receiver is created and registered in onStart only when null, and unregistered and
     * nulled in onStop, so at most one of each is registered at a time.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, which is why every updater
     * checks them before toggling visibility.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * View references are looked up lazily by the helpers that use them. onStop clears statusView
     * and seekBar so that the next start looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;
    private TextView statusView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Local broadcasts from the services arrive through this manager. The receivers registered
     * with it run on the main thread, so they can touch views directly.
     */
    private LocalBroadcastManager broadcastManager;
    private SeekBar seekBar;
    /**
     * Toggled on each blinker tick; it decides whether the next tick shows or hides the current
     * time.
     */
    private boolean blinkOn;
    /**
     * Used only to delay the status revert after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;
    /**
     * Tint for playback controls and texts. It keeps this starting value until applyControlColor
     * gets a real color or resolves one from the theme.
     */
    private int controlColor = -536870913;

    /*
     * Member variables - Helper classes
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * The same listener instances are reused so updateButtons can swap the buttons background
     * between play and pause without allocating.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Get the seek bar view
     *
     * @return the seek bar view
     */
    private SeekBar getSeekBar() {
        // Lazy lookup. Callers then read the field directly after a non-null result, relying on
        // this assignment.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Apply the given color to the playback controls and texts
     */
    private void applyControlColor(int color) {
        // -1 means "no color supplied", as passed from onCreate and possibly from
        // onToolbarSwatchReady. The color then comes from the text color of a context themed with
        // the toolbar_theme attribute. If that attribute resolves to 0, controlColor keeps its
        // previous value.
        if (color == -1) {
            int resourceId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resourceId));
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }

        // Every control is tinted with the stored controlColor rather than the argument, so a
        // failed theme lookup still applies the last known color. Views missing from the inflated
        // layout are skipped.
        ImageView playCtrl = (ImageView) findViewById(R.id.play);
        if (playCtrl != null) {
            playCtrl.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseCtrl = (ImageView) findViewById(R.id.pause);
        if (pauseCtrl != null) {
            pauseCtrl.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTextCtrl = (TextView) findViewById(R.id.time_current);
        if (currentTextCtrl != null) {
            currentTextCtrl.setTextColor(this.controlColor);
        }
        TextView statusCtrl = (TextView) findViewById(R.id.status_text);
        if (statusCtrl != null) {
            statusCtrl.setTextColor(this.controlColor);
        }
        TextView totalTextCtrl = (TextView) findViewById(R.id.time_total);
        if (totalTextCtrl != null) {
            totalTextCtrl.setTextColor(this.controlColor);
        }
        TextView trackTextCtrl = (TextView) findViewById(R.id.track_text);
        if (trackTextCtrl != null) {
            trackTextCtrl.setTextColor(this.controlColor);
        }
        TextView dateTextCtrl = (TextView) findViewById(R.id.date_text);
        if (dateTextCtrl != null) {
            dateTextCtrl.setTextColor(this.controlColor);
        }
    }

    /**
     * Get the cache state of the file
     *
     * @param fileUri   the file URI to test
     * @param altState  a fallback value to use if the cache is unavailable or returns CacheState.NONE
     */
    private CacheItem.CacheState resolveCacheState(String fileUri, CacheItem.CacheState altState) {
        // Prefers the cache service's view of the file and uses altState only when the service is
        // absent or reports NONE. For example, DOWNLOADED with altState PLAYING gives DOWNLOADED,
        // while NONE with altState PLAYING gives PLAYING.
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (null != cacheService) {
            state = cacheService.getState(fileUri);
        }
        if (CacheItem.CacheState.NONE == state) {
            state = altState;
        }
        return state;
    }

    /**
     * Start an intent to the audio service
     *
     * @param intent    the intent to start
     */
    private void startAudioIntent(Intent intent) {
        // The service is started as well as bound, so it keeps running after onStop unbinds. When
        // already bound, onServiceConnected will not fire again, so the seek bar is refreshed here
        // instead.
        startService(intent);
        if (!this.audioBound) {
            // Marked before binding so onStop unbinds this connection even if the service has not
            // connected yet.
            this.audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Helper to create a menu item in an onCreateContextMenu event
     */
    private static void addMenuItem(ContextMenu contextMenu, int itemId, int titleResId) {
        // Avoid duplicate menu items for the same ID
        if (null == contextMenu.findItem(itemId)) {
            // findItem guards against the same id being added twice when the context menu is
            // rebuilt over an existing one.
            contextMenu.add(ContextMenu.NONE, itemId, ContextMenu.NONE, titleResId);
        }
    }

    /**
     * Show the status
     *
     * @param state audio cache state
     */
    private void showStatus(CacheItem.CacheState state) {
        // Same lazy lookup as showStatusText, so both fill the shared statusView field.
        if (null == statusView) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (null != statusView) {
            // STOPPED and READY show an empty status; every other state shows its own label from
            // getLabel.
            if ((state == CacheItem.CacheState.STOPPED) || (state == CacheItem.CacheState.READY)) {
                statusView.setText("");
            } else {
                statusView.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Store the cache state of a file together with the current play position
     *
     * @param fileUri   the file to update
     * @param state     the new cache state
     */
    private void saveCacheState(String fileUri, CacheItem.CacheState state) {
        // Nothing is saved unless a file, the cache service and a playlist are all present.
        // Unless the audio service is on this track the position is -1, and only the state is
        // stored.
        if (null != fileUri && null != cacheService && null != playlist) {
            // Saves the service's live position only when the service is on the shown track in
            // this playlist. For example, a DOWNLOADED broadcast while that track plays at 42000
            // stores both 42000 and DOWNLOADED; on another track, only DOWNLOADED is stored and
            // the old progress is kept.
            int position;
            if (isPlayingCurrentTrack()) {
                position = audioService.getPosition();
            } else {
                position = -1;
            }
            if (position != -1) {
                cacheService.setProgressWithState(fileUri, position, state);
                return;
            }
            cacheService.setState(fileUri, state);
        }
    }

    /**
     * Play the selected item with the given preferred player type
     *
     * @param playerType    preferred player type
     */
    private void playItem(PlayMode playerType) {
        // Check preconditions
        if (null == playlist || !playlist.isValidIndex(trackIndex)) {
            // Without a playlist, or with a trackIndex the playlist rejects, no playback or
            // download starts.
            return;
        }
        // The service gets this playlist, player type 2 and cache use before any intent is sent.
        // The PLAY intents below carry only a track index, which the service resolves against this
        // playlist.
        if (null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
        }

        // From here there are three routes: assets and local files always play, remote non-live
        // files depend on the cache, and anything else falls through without action.
        AudioItem item = playlist.getItem(trackIndex);
        if (null == item) {
            return;
        }

        // Local content always plays. The seek bar position is stored as the file's progress and
        // also sent as SEEK_TO, so playback resumes where the seek bar stands.
        if (item.isAsset() || item.isLocalFile()) {
            // Resource is an embedded resource or a local file
            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            // Add the seek position to the intent
            int seekTo = getSeekPosition();
            intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
            // Unlike the remote branch, this write is skipped when the cache service is unbound,
            // but playback still starts.
            if (null != cacheService) {
                cacheService.setProgress(item.uri, seekTo);
            }
            showStatus(CacheItem.CacheState.PLAYING);
            startAudioIntent(intent);
            return;
        }
        // Live streams and non-remote items other than assets or local files reach no branch, so
        // the click does nothing for them.
        if (!item.isLiveStream() && item.isRemote()) {
            // Item is a file...
            if (null != cacheService) {
                // A cached copy is played whatever playerType asks for, so the preferred mode
                // matters only for files not yet in the cache.
                if (cacheService.isCacheAvailable(item.uri)) {
                    // file is in cache
                    Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                    // Add the seek position to the intent
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
                    cacheService.setProgress(item.uri, seekTo);
                    // The status reads STREAMING only if the bound service is already streaming
                    // this same file, and PLAYING otherwise, including when no service is bound.
                    boolean playing = !(null != audioService && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming());
                    showStatus(playing ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                    startAudioIntent(intent);
                } else {
                    // file is NOT in cache
                    if (playerType == PlayMode.STREAM) {
                        // Uncached file in STREAM mode: played straight from the remote URI, with
                        // the seek position sent and stored the same way as above.
                        Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                        // Add the seek position to the intent
                        int seekTo = getSeekPosition();
                        intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
                        cacheService.setProgress(item.uri, seekTo);
                        // Here PLAYING is shown only if the service already plays this file from
                        // its cache; otherwise STREAMING is shown.
                        boolean playing = (null != audioService && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache());
                        showStatus(playing ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                        startAudioIntent(intent);
                    } else if (isDownloadable(item.uri)) {
                        // Start a new download
                        String fromUri = item.uri;
                        // Reached when the mode is not STREAM and the cache state allows a new
                        // download. An empty URI is skipped without feedback.
                        if (null != fromUri && fromUri.length() > 0) {
                            if (StorageUtils.isExternalStorageAvailable()) {
                                // Remember the seek position
                                cacheService.setProgress(item.uri, getSeekPosition());
                                // The seek position was stored first, so restoreProgress can show
                                // it once the download finishes. A false result is reported by a
                                // toast, and nothing else changes.
                                boolean success = cacheService.startDownload(fromUri, true);
                                if (!success) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            } else {
                // Remote files cannot be played or downloaded until the cache service connects, so
                // the user is told instead.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Update the buttons
     */
    private void updateButtons(boolean isPlaying) {
        // Views are resolved lazily because this can run from broadcasts before or after
        // onCreate's lookups.
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null == buttonsView) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (null != buttonsView) {
            // The background view's click mirrors the visible button: it pauses while playing and
            // plays otherwise.
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (null != playButton) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (null != pauseButton) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Test if a specified file is downloadable
     *
     * @param fileUri   the file to test
     * @return true if the file can be downloaded
     */
    private boolean isDownloadable(String fileUri) {
        // if cacheService is NULL then the file is not suitable for downloading/caching
        if (null == cacheService) {
            // Without the cache service nothing counts as downloadable, which hides download menu
            // entries until it binds.
            return false;
        }
        // Get the file state and test if appropriate
        CacheItem.CacheState state = cacheService.getState(fileUri);
        // Only QUEUED, DOWNLOADING, DOWNLOADED and PLAYING block a new download. NONE, PAUSED,
        // ERROR, CANCELLED and the other states allow one, so a failed or cancelled download can
        // be retried.
        return ((state != CacheItem.CacheState.QUEUED) &&
                (state != CacheItem.CacheState.DOWNLOADING) &&
                (state != CacheItem.CacheState.DOWNLOADED) &&
                (state != CacheItem.CacheState.PLAYING));
    }

    /**
     * Show the specified track
     *
     * @param index index of the track to display
     */
    private void showTrack(int index) {
        // Check preconditions
        if (null == playlist) {
            // trackIndex changes only after the item exists, so an index the playlist cannot
            // resolve leaves the previous track on screen untouched.
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (null == item) {
            return;
        }
        // Show selected track
        trackIndex = index;
        // Extract data from the item
        String titleText = item.title;
        // A null title is passed to setText as is; a null description is replaced below.
        String descriptionText = item.description;
        String subtitleText = "";
        String dateText;
        // A parseable date is shown relative to now at minute resolution with abbreviations. A
        // date DateParser cannot parse is shown as the raw string, and a missing or empty date
        // hides the date view.
        if (null != item.date && item.date.length() > 0) {
            Date date = DateParser.parse(item.date);
            Date curDate = new Date();
            dateText = (null != date ? DateUtils.getRelativeTimeSpanString(date.getTime(), curDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString() : item.date);
        } else {
            dateText = "";
        }

        // Update UI
        TextView textCtrl = (TextView) findViewById(R.id.title_text);
        if (null != textCtrl) {
            textCtrl.setText(titleText);
        }
        textCtrl = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && null != playlist) {
            // One-based position, for example trackIndex 0 in a 12-item playlist gives the
            // arguments 1 and 12 for the x_of_y string.
            String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (null != textCtrl) {
                textCtrl.setText(trackText);
                textCtrl.setVisibility(View.VISIBLE);
            }
        } else {
            if (null != textCtrl) {
                textCtrl.setVisibility(View.GONE);
            }
        }

        textCtrl = (TextView) findViewById(R.id.date_text);
        // An empty date string hides the view, so an earlier track's date does not linger.
        if (null != dateText && dateText.length() > 0) {
            if (null != textCtrl) {
                textCtrl.setText(dateText);
                textCtrl.setVisibility(View.VISIBLE);
            }
        } else {
            if (null != textCtrl) {
                textCtrl.setVisibility(View.GONE);
            }
        }

        textCtrl = (TextView) findViewById(R.id.description_text);
        if (null != textCtrl) {
            // The placeholder is used only for a null description; an empty one is shown as empty.
            if (null == descriptionText) {
                descriptionText = getString(R.string.no_description);
            }
            textCtrl.setText(descriptionText);
        }

        TextView headingCtrl = (TextView) findViewById(R.id.artist_heading);
        View lineCtrl = findViewById(R.id.artist_line);
        textCtrl = (TextView) findViewById(R.id.artist_text);
        // subtitleText is set to an empty string above, so this takes the else branch and the
        // artist heading, line and text are hidden.
        if (subtitleText.length() > 0) {
            if (null != headingCtrl) {
                headingCtrl.setVisibility(View.VISIBLE);
            }
            if (null != lineCtrl) {
                lineCtrl.setVisibility(View.VISIBLE);
            }
            if (null != textCtrl) {
                textCtrl.setText(subtitleText);
                textCtrl.setVisibility(View.VISIBLE);
            }
        } else {
            if (null != headingCtrl) {
                headingCtrl.setVisibility(View.GONE);
            }
            if (null != lineCtrl) {
                lineCtrl.setVisibility(View.GONE);
            }
            if (null != textCtrl) {
                textCtrl.setVisibility(View.GONE);
            }
        }

        // Show the cache state of this track
        refreshStatus(item.uri);
        // If this track is not downloading then hide the download progress
        if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
            // The download bar stays visible only while this track is DOWNLOADING, so switching
            // tracks does not leave another file's progress on screen.
            hideDownloadProgress();
        }
        // Duration appears to be in seconds while the seek bar works in thousandths, so a
        // 90-second item gives a maximum of 90000. A non-positive duration leaves the previous
        // maximum and total time in place.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (null != getSeekBar()) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // Runs after the maximum is set because SeekBar clamps progress to its maximum, and a
        // stale smaller maximum would cut a restored position short.
        restoreProgress(item.uri);
        // Menus and play state are refreshed last, once trackIndex already names the new track.
        updateGotoTrackItem();
        updateMenuItems();
        updatePlaybackState();
        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(AppUtils.getAppName(this, analyticsId)).append(")");
    }

    /**
     * Determine whether the service is playing our playlist
     */
    private boolean isPlayingPlaylist() {
        // True whenever the service holds this playlist, whatever track it is on;
        // isPlayingCurrentTrack adds the track check.
        if (null != audioService && null != playlist &&
                playlist.isSamePlaylist(audioService.getPlaylist())) {
            return true;
        }
        return false;
    }

    /**
     * Determine whether the specified file is downloading
     */
    private boolean isDownloading(String fileUri) {
        if (null == cacheService) {
            return false;
        }
        // Unlike isQueuedOrDownloading, a QUEUED file does not count here.
        return (cacheService.getState(fileUri) == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Determine whether the current track is playing the
     * currently visible content
     */
    private boolean isCurrentTrack() {
        // Compares the playlist's own current index, not the service's trackIndex. It is false
        // when no playlist is set.
        return (null != playlist && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Determine whether is file is queued for download or downloading
     */
    private boolean isQueuedOrDownloading(String fileUri) {
        // if cacheService is NULL then the file is not suitable for downloading/caching
        if (null == cacheService) {
            return false;
        }
        // Get the file state and test if appropriate
        CacheItem.CacheState state = cacheService.getState(fileUri);
        // Used to offer the cancel entries, so queued files can be cancelled before they start
        // downloading.
        return ((state == CacheItem.CacheState.QUEUED) ||
                (state == CacheItem.CacheState.DOWNLOADING));
    }

    /**
     * Determine whether the service is on the displayed track
     */
    private boolean isPlayingCurrentTrack() {
        // Needs the same playlist and the same track index. Playback state is not checked, so this
        // is also true while paused or stopped on this track.
        if (null != audioService && null != playlist &&
                playlist.isSamePlaylist(audioService.getPlaylist())) {
            if (audioService.trackIndex == trackIndex) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determine if selected track is current track
     *
     * @param fileName  track to test
     */
    private boolean isCurrentFile(String fileName) {
        // getCurrentFile returns an empty string when there is no item, and empty names are
        // rejected here, so an empty name never matches an empty current file.
        return (null != fileName && fileName.length() > 0 && fileName.equals(getCurrentFile()));
    }

    /**
     * Returns the audio cache state for the currently visible file
     *
     * @param fileUri   uri of item to check
     */
    private CacheItem.CacheState getCacheState(String fileUri) {
        if (null != cacheService) {
            return cacheService.getState(fileUri);
        }
        // NONE stands in for "unknown" while the cache service is unbound.
        return CacheItem.CacheState.NONE;
    }

    /**
     * Pause playback
     */
    private void pausePlayback() {
        // Pausing only affects the shown track in this playlist. A tap while the service plays
        // another track or another playlist does nothing.
        if (null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist())) {
            // play list is loaded
            if (audioService.trackIndex == trackIndex) {
                // playing the track we are showing
                if (null != cacheService) {
                    // The cache state is set to PAUSED before the PAUSE intent goes out, so status
                    // reads of the cache already see the pause.
                    cacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
                }
                // The request goes through startService rather than the bound reference, so it
                // also reaches a service that is running but not yet connected here.
                Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Get the current seek position
     */
    private int getSeekPosition() {
        // 0 when the seek bar view cannot be found, so playback then starts from the beginning.
        if (null != getSeekBar()) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Show the given status text
     *
     * @param status    the text to show
     */
    private void showStatusText(String status) {
        if (null == statusView) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (null != statusView) {
            statusView.setText(status);
        }
    }

    /**
     * Returns the filename of the currently selected playlist item
     */
    private String getCurrentFile() {
        // Returns an empty string rather than null when there is no playlist or item, so callers
        // can call equals on it safely.
        String fileName = "";
        if (null != playlist) {
            AudioItem item = playlist.getItem(trackIndex);
            if (null != item) {
                fileName = item.uri;
            }
        }
        return fileName;
    }

    /**
     * Refresh download status
     */
    private void refreshStatus(String fileUri) {
        // With no cache service the status text is left as it was.
        if (null != cacheService) {
            showStatus(cacheService.getState(fileUri));
        }
    }

    /**
     * Hide the download progress indicator
     */
    private void hideDownloadProgress() {
        // Cached after the first lookup, like the other view getters; the download receiver can
        // also fill this field.
        if (null == downloadProgress) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (null != downloadProgress) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Restore any saved position
     *
     * @param fileName  the file to restore the position for
     */
    private void restoreProgress(String fileName) {
        if (null != cacheService) {
            int seekTo = cacheService.getProgress(fileName);
            // Only positive saved positions are applied; 0 or nothing stored leaves the seek bar
            // and time text as they were.
            if (seekTo > 0) {
                if (null != getSeekBar()) {
                    seekBar.setProgress(seekTo);
                    setCurrentTime(TimeFormatter.formatTime(seekTo));
                }
            }
        }
    }

    /**
     * Update the enabled state of the 'go to current track' menu item
     */
    private void updateGotoTrackItem() {
        // Skipped until the options menu has been created.
        if (null != gotoTrackItem) {
            boolean oldVisible = gotoTrackItem.isVisible();
            // Visible only when the service is bound, a track is shown, the service holds this
            // playlist and the playlist's current track differs from the shown one. It is the way
            // back to the playing episode.
            boolean newVisible = (null != audioService && trackIndex != -1 && isPlayingPlaylist() && !isCurrentTrack());
            // The menu is invalidated only on an actual change, avoiding a redraw on every
            // refresh.
            if (oldVisible != newVisible) {
                gotoTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Set the total track duration
     *
     * @param time  total time in mm:ss format
     */
    private void setTotalTime(String time) {
        // Lazy lookup shared with applyControlColor's view list; the text is left unchanged when
        // the view is missing.
        if (null == totalTimeView) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (null != totalTimeView) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Update the download/cancel/delete menu items
     */
    private void updateMenuItems() {
        // Mirrors onPrepareOptionsMenu but works incrementally, so broadcasts can refresh the
        // items without rebuilding the menu. This path is not gated by downloadAllowed.
        if (null != cacheService && null != playlist) {
            // The cache may become ready. When it does we need to update the menu items.
            boolean menuNeedsRefresh = false;

            // The file URI and the item come from the same trackIndex, so both describe the shown
            // episode.
            String fileUri = getCurrentFile();

            AudioItem item = playlist.getItem(this.trackIndex);
            // The download and cancel items are limited to remote files that are not yet cached,
            // the delete item to cached files.
            boolean isDownloadable = (null != item && item.isRemote() && !cacheService.isCacheAvailable(fileUri));

            if (null != this.downloadItem) {
                boolean oldVisible = this.downloadItem.isVisible();
                // For example, a remote, uncached file in state NONE shows Download; once the
                // cache reports DOWNLOADING, Download hides and Cancel shows.
                boolean newVisible = isDownloadable && this.isDownloadable(fileUri);
                if (oldVisible != newVisible) {
                    this.downloadItem.setVisible(newVisible);
                    menuNeedsRefresh = true;
                }
            }
            if (null != this.cancelDownloadItem) {
                boolean oldVisible = this.cancelDownloadItem.isVisible();
                // Cancel appears here only while DOWNLOADING, whereas onPrepareOptionsMenu also
                // shows it for QUEUED, so which one last ran decides visibility for queued files.
                boolean newVisible = isDownloadable && this.isDownloading(fileUri);
                if (oldVisible != newVisible) {
                    this.cancelDownloadItem.setVisible(newVisible);
                    menuNeedsRefresh = true;
                }
            }
            if (null != this.deleteItem) {
                boolean oldVisible = this.deleteItem.isVisible();
                // Delete depends only on a cached copy existing, whether or not the item is
                // remote.
                boolean newVisible = cacheService.isCacheAvailable(this.getCurrentFile());
                if (oldVisible != newVisible) {
                    this.deleteItem.setVisible(newVisible);
                    menuNeedsRefresh = true;
                }
            }
            // If the state changed we need to invalidate the menu
            if (menuNeedsRefresh) {
                // One invalidation covers any number of changed items.
                supportInvalidateOptionsMenu();
            }
        } else {
            // The cache is not ready. Ensure the menu items are hidden.
            boolean menuNeedsRefresh = false;
            // Without the cache service or a playlist the three cache items are forced hidden, but
            // the menu is only invalidated if one of them was visible.
            if (null != this.downloadItem) {
                if (this.downloadItem.isVisible()) {
                    this.downloadItem.setVisible(false);
                    menuNeedsRefresh = true;
                }
            }
            if (null != this.cancelDownloadItem) {
                if (this.cancelDownloadItem.isVisible()) {
                    this.cancelDownloadItem.setVisible(false);
                    menuNeedsRefresh = true;
                }
            }
            if (null != this.deleteItem) {
                if (this.deleteItem.isVisible()) {
                    this.deleteItem.setVisible(false);
                    menuNeedsRefresh = true;
                }
            }
            // If the state changed we need to invalidate the menu
            if (menuNeedsRefresh) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Set the current play time
     *
     * @param time  time in mm:ss format
     */
    private void setCurrentTime(String time) {
        // Same lazy pattern as setTotalTime. stopBlink requires this field to be set before it can
        // restore visibility.
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Update display using current playback state
     */
    private void updatePlaybackState() {
        // Does nothing before the audio service binds; the connection callback later calls
        // updateSeekBar, which refreshes the buttons itself.
        if (null != audioService) {
            // When the service is on another track or playlist, this screen shows Play and a
            // steady time, whatever the service is doing.
            if (!isPlayingCurrentTrack()) {
                updateButtons(false);
                stopBlink();
                return;
            }
            // Show or hide the pause button, depending on whether we are currently playing
            updateButtons(audioService.isPlaying());
            // Show status
            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            // Only the Playing, Paused and Stopped branches reach showStatus at the end; Preparing
            // and any other state return early.
            CacheItem.CacheState audioState = CacheItem.CacheState.NONE;
            // Playing: the seek bar is resynced, which also schedules the once-a-second updater.
            // The status prefers the cache state, for example DOWNLOADED, over a plain PLAYING.
            if (playbackState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlink();
                audioState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                // Paused: the current time starts blinking and PAUSED is shown without consulting
                // the cache.
                startBlink();
                audioState = CacheItem.CacheState.PAUSED;
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                // Stopped: the seek bar goes back to 0:00 and the cache state is shown, falling
                // back to STOPPED, which shows as an empty status.
                resetProgress();
                stopBlink();
                audioState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                // Preparing shows a buffering message only for a remote file with no cached copy;
                // local or cached files keep their previous status text.
                stopBlink();
                if (null != playlist) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (null != item && item.isRemote() && (null == cacheService || !cacheService.isCacheAvailable(item.uri))) {
                        // Resource has not yet been cached
                        showStatusText(getString(R.string.buffering));
                    }
                }
                return;
            } else {
                // Fallback
                return;
            }
            // The resolved state is shown through showStatus, so STOPPED and READY display as an
            // empty status.
            showStatus(audioState);
        }
    }

    /**
     * Update display for a playback state reported by the audio service
     *
     * @param playbackState the reported playback state
     */
    private void showPlaybackState(AudioService.PlaybackState playbackState) {
        // Same mapping as updatePlaybackState, but driven by the state in a broadcast rather than
        // a service query. The pause button shows only for Playing.
        updateButtons(playbackState == AudioService.PlaybackState.Playing);
        CacheItem.CacheState audioState;
        // The broadcast receiver has already matched the item to the shown track before calling
        // this, so no track check is repeated here.
        if (playbackState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlink();
            audioState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            startBlink();
            audioState = CacheItem.CacheState.PAUSED;
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlink();
            audioState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
        } else {
            // Preparing gets the buffering text; any other state leaves the buttons updated but
            // the status text unchanged.
            if (playbackState == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (null != playlist) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (null != item && item.isRemote() && (null == cacheService || !cacheService.isCacheAvailable(item.uri))) {
                        // Resource has not yet been cached
                        showStatusText(getString(R.string.buffering));
                    }
                }
            }
            // All non-terminal states return here, so showStatus is reached only from the three
            // branches above.
            return;
        }
        showStatus(audioState);
    }

    /**
     * Reset progress bar and seek position to zero
     */
    private void resetProgress() {
        // Resets the display to zero even when the seek bar view is missing; only the stored
        // progress in the cache is left untouched.
        if (null == seekBar) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (null != seekBar) {
            seekBar.setProgress(0);
        }
        // The literal matches the zero text used elsewhere, so a reset track and an unplayed track
        // look the same.
        setCurrentTime("0:00");
    }

    /**
     * Update the seek bar in response to changed current item
     */
    private void updateSeekBar() {
        // The view is looked up again on every call instead of using the cached field, so it also
        // picks up a view recreated since the last lookup.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar) {
            if (null != audioService) {
                // Live progress is shown only when the prepared service is on this exact track of
                // this playlist; otherwise the saved progress for the file is shown.
                boolean isSamePlaylist =  (null != playlist && playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean isSameTrack =  (isSamePlaylist && audioService.trackIndex == trackIndex);
                // isPrepared is required too, so while the service is still preparing this track
                // the seek bar shows the stored position.
                if (audioService.isPrepared() && isSameTrack) {
                    // The playlist is CURRENTLY playing the selected track so
                    // show the current playback progress
                    seekBar.setMax(audioService.getDuration());
                    String text;
                    // The maximum comes from the service's duration in this branch, replacing the
                    // item-duration maximum that showTrack set.
                    int seekTo = audioService.getPosition();
                    if (seekTo > 0) {
                        seekBar.setProgress(seekTo);
                        text = TimeFormatter.formatTime(seekTo);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);

                    // The total time falls back to 0:00 when the service reports no positive
                    // duration.
                    text = "0:00";
                    int duration = audioService.getDuration();
                    if (duration > 0) {
                        text = TimeFormatter.formatTime(duration);
                    }
                    setTotalTime(text);
                    // If we are playing then set off the progress updater
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second loop; progressUpdater reposts itself only while
                        // playing. Repeated calls can each post an updater, and every posted one
                        // reads the same service.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // The playlist is playing another track OR playing no tracks so
                    // show the progress of this track as CACHED (not PLAYED)
                    AudioItem audioItem = null;
                    // Another track or no track is playing: the stored cache progress, if
                    // positive, is shown, and 0 otherwise.
                    if (null != playlist) {
                        audioItem = playlist.getItem(trackIndex);
                    }
                    if (null != cacheService && null != audioItem) {
                        // The cache is available
                        String text = "0:00";
                        // For example, a stored 125000 sets the seek bar to 125000 and shows the
                        // text TimeFormatter gives for it. With no stored value the bar goes to 0
                        // and the text stays 0:00.
                        int seekTo = cacheService.getProgress(audioItem.uri);
                        if (seekTo > 0) {
                            seekBar.setProgress(seekTo);
                            text = TimeFormatter.formatTime(seekTo);
                        } else {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime(text);
                    } else {
                        seekBar.setProgress(0);
                    }
                }
                // The listener is replaced on each call. Only user drags act; progress set from
                // code, including the updater's, is ignored here.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user changes go to the service, and only when it is on this track.
                        // The position is still stored for the shown file, so dragging on an idle
                        // track sets where the next play starts.
                        if (fromUser && null != audioService) {
                            // Restrict seeking to the currently playing item
                            boolean isSamePlaylist =  (null != playlist && playlist.isSamePlaylist(audioService.getPlaylist()));
                            boolean isSameTrack =  (isSamePlaylist && audioService.trackIndex == trackIndex);
                            if (isSameTrack) {
                                audioService.seekTo(progress);
                            }
                            // The time text follows the drag even when the service is elsewhere,
                            // matching the position that will be stored.
                            setCurrentTime(TimeFormatter.formatTime(progress));
                            if (null != cacheService) {
                                // Remember the seek position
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
                // The buttons are refreshed last, after the seek state, using the same track
                // check.
                updateButtons(audioService.isPlaying() && isSameTrack);
            }
        }
    }

    /**
     * Start blinking the current time
     */
    private void startBlink() {
        // Starting the blinker makes the current time alternate visible and invisible each tick.
        if (null != blinker) {
            blinker.start();
        }
    }

    /**
     * Stop blinking and show the current time
     */
    private void stopBlink() {
        // Both the blinker and the time view must exist. The view is forced visible because the
        // blinker may have stopped on an invisible tick.
        if (null != blinker && null != currentTimeView) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Connection for the audio service
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Called on the main thread once the audio service binds. It reconciles the playlist this
        // screen shows with the one the service holds.
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The service comes from a reference held by the binder. If that yields null, the
            // connection is ignored and audioBound stays false.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            if (null == audioService) {
                return;
            }
            // Marked bound before updateSeekBar so later startAudioIntent calls take the refresh
            // path rather than binding again.
            audioBound = true;
            updateSeekBar();
            if (null != playlist) {
                // Sync with the playlist held by the service
                Playlist storedPlaylist = audioService.getPlaylist();
                // Three cases: the service has no playlist and gets ours; it has the same
                // playlist, and we adopt its instance to share its current index; or it has a
                // different one, which is replaced only when that one is idle.
                if (null == storedPlaylist || storedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(storedPlaylist)) {
                    // From here on, this screen reads the same instance the service advances, so
                    // getCurrentIndex follows playback.
                    playlist = storedPlaylist;
                } else {
                    // Only replace the service playlist when it is idle
                    if (storedPlaylist.state != AudioService.PlaybackState.Preparing &&
                            storedPlaylist.state != AudioService.PlaybackState.Playing &&
                            storedPlaylist.state != AudioService.PlaybackState.Paused) {
                        // A different playlist that is Preparing, Playing or Paused keeps running;
                        // this screen then sees isPlayingPlaylist as false.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // The goto-track and cache items depend on the service now being known.
                supportInvalidateOptionsMenu();
                // Resumes the blink only when the service is paused on the same item the playlist
                // marks current and that item is the shown track, for example after returning to a
                // paused episode.
                if (null != audioService && playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem playingItem = playlist.getCurrentItem();
                    if (null != playingItem &&
                            playingItem.isSameAs(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }
            } else {
                // Opened without a playlist: adopt the service's non-empty playlist, but only for
                // player type 2 and only when the playlist names this activity class or this class
                // name contains its owner name.
                Playlist storedPlaylist = audioService.getPlaylist();
                if (null != storedPlaylist && storedPlaylist.size() > 0) {
                    // There is now a playlist loaded - update form
                    if (audioService.getPlayerType() == 2) {
                        // getClass().getName() gives the fully qualified name, so the comparison
                        // is against the full class name rather than a short name.
                        String className = Podcast10700_Episode.this.getClass().getName();
                        if (className.equals(storedPlaylist.activityClassName) || className.contains(storedPlaylist.ownerName)) {
                            playlist = storedPlaylist;
                            // The screen jumps to whatever track the service considers current.
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service process goes away; audioBindRequested stays set, so onStop
            // still unbinds.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Connection for the cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // Marked bound even if the reference yields null, so onStop still unbinds; the null
            // case just skips the setup below.
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheBound = true;
            if (null != cacheService) {
                // The shared cache file becomes active and this podcast's own cache file is
                // preloaded. The cache receiver's LOADED branch checks these same two names.
                cacheService.setActiveFile("audio_cache.dat");
                cacheService.preloadFile("Podcast10700_cache.dat");
                if (null != playlist) {
                    // Now we are connected, obtain the associated file from the playlist
                    AudioItem item = playlist.getItem(trackIndex);
                    // An unresolved trackIndex skips the status and progress refresh, but the
                    // menus are still updated below.
                    if (null != item) {
                        // The selected resource IS in the playlist
                        refreshStatus(item.uri);
                        // Without the audio service the shown file counts as not playing, so its
                        // stored progress is restored.
                        boolean playingSameFile = false;
                        if (null != audioService) {
                            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isSameTrack = (audioService.trackIndex == trackIndex);
                            playingSameFile = (isSamePlaylist && isSameTrack);
                        }
                        // A live position from the audio service takes precedence, so stored
                        // progress is loaded only for a track the service is not on.
                        if (!playingSameFile) {
                            // Only update progress if not the same file
                            restoreProgress(item.uri);
                        }
                    }
                    // Download, cancel and delete items can only be decided now that the cache
                    // service is available.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the binding flag but not cacheBindRequested. While the flags are in that
            // state, onStart neither binds again nor reapplies the cache files.
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Blinks the current time while playback is paused
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick shows or hides the time and flips blinkOn. The toggle is skipped while the
            // view has not been looked up, so the first visible tick waits for the view.
            if (null != currentTimeView) {
                currentTimeView.setVisibility(Podcast10700_Episode.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                Podcast10700_Episode.this.blinkOn = !Podcast10700_Episode.this.blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar once a second while playing
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // The loop runs only while the service is playing or paused. It reposts only while
            // playing, so a pause ends the loop after one more update.
            if (null != seekBar && null != audioService && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlayingSelectedTrack = false;
                // Check whether we are CURRENTLY playing the selected track
                boolean isSamePlaylist =  (null != playlist && playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean isSameTrack =  (isSamePlaylist && audioService.trackIndex == trackIndex);
                // Progress from another track or playlist is not copied into this screen's seek
                // bar, but the loop keeps polling while that playback runs.
                if (isSameTrack) {
                    isPlayingSelectedTrack = true;
                }
                if (isPlayingSelectedTrack) {
                    // A non-positive position shows as 0 and 0:00 instead of a negative value.
                    int seekTo = audioService.getPosition();
                    if (seekTo > 0) {
                        seekBar.setProgress(seekTo);
                        setCurrentTime(TimeFormatter.formatTime(seekTo));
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
     * Listener for clicks on the play button
     */
    final class PlayClickListener implements View.OnClickListener {

        /**
         * Called when a view has been clicked.
         *
         * @param v The view that was clicked.
         */
        @Override
        public void onClick(View v) {
            // Uses the preferred mode from preferences, so an uncached file either streams or
            // starts downloading depending on the setting.
            playItem(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Listener for clicks on the pause button
     */
    final class PauseClickListener implements View.OnClickListener {

        /**
         * Called when a view has been clicked.
         *
         * @param v The view that was clicked.
         */
        @Override
        public void onClick(View v) {
            // pausePlayback itself ignores taps when the service is on another track.
            pausePlayback();
        }
    }

    /**
     * Inner class that implements an Android BroadcastReceiver for the Audio Service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches on the action. Only the five actions registered in onStart reach this
            // receiver, and NOW_PLAYING_TEXT_CHANGED is accepted but ignored.
            final String action = intent.getAction();
            // STATE extra must name a PlaybackState constant exactly; a null or unknown name makes
            // valueOf throw inside the receiver.
            if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                // A missing PLAYER_TYPE reads as 0, which never matches, so such broadcasts take
                // the reset branch.
                int playerType = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev476632.app434497.extra.CURRENT_ITEM");
                // Is this playing OUR track?
                if (playerType == 2 && null != playlist && null != item && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
                    // Reached when player type is 2, the playlist's current index is the shown
                    // track and the broadcast item equals that current item.
                    Podcast10700_Episode.this.showPlaybackState(AudioService.PlaybackState.valueOf(state));
                    // The goto-track item is refreshed only on Playing, when the playing track has
                    // just been settled.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // Playback moved elsewhere: show this file's stored position instead of live
                    // progress, show Play and stop any blink.
                    Podcast10700_Episode.this.resetProgress();
                    Podcast10700_Episode.this.restoreProgress(Podcast10700_Episode.this.getCurrentFile());
                    Podcast10700_Episode.this.updateButtons(false);
                    Podcast10700_Episode.this.stopBlink();
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions for files other than the shown one are dropped, so background playback
                // of another track does not move this seek bar.
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                if (isCurrentFile(fileName)) {
                    // The position is written both to the seek bar and to the cache store, so
                    // reopening the episode later resumes at the last reported point.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
                    if (null != getSeekBar()) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    if (null != cacheService) {
                        // Save the last play position to the audio cache
                        cacheService.setProgress(fileName, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Not handled here
            } else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing index reads as -1. Updating this screen requires that the service
                // plays this playlist and that the index differs from the shown track, so it
                // follows auto-advance.
                int trackIndex = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast10700_Episode.this.trackIndex && isPlayingPlaylist()) {
                    // Show the new track
                    Podcast10700_Episode.this.showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
                // Errors are shown only while bound; the text is the label of the ERROR cache
                // state.
                if (null != audioService) {
                    Podcast10700_Episode.this.showStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Inner class that implements an Android BroadcastReceiver for the Cache Service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Branches test actions in order. Only the actions listed in the cache filter
            // registered in onStart reach this receiver.
            final String action = intent.getAction();
            // Refreshes menus only for the two cache files named in the cache connection setup;
            // loads of other files are ignored.
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                if (null != filename) {
                    // Refresh when one of our cache files has loaded
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast10700_cache.dat")) {
                        // Cache availability may have changed with the load, which decides the
                        // download and delete items.
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Only downloads of the shown file refresh the menu.
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                // If we are downloading this track then update our download menu item
                if (null != fromUri && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike, so a request for an already
                // cached file updates the screen as if it had just finished.
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                // If we are still showing this track and the download is complete
                // or existed in cache then update download state
                if (null != fromUri && fromUri.length() > 0) {
                    // Progress is hidden and menus refreshed before the status is set. The final
                    // save also stores the live position if the service is on this track.
                    if (fromUri.equals(Podcast10700_Episode.this.getCurrentFile())) {
                        Podcast10700_Episode.this.hideDownloadProgress();
                        Podcast10700_Episode.this.updateMenuItems();
                        Podcast10700_Episode.this.showStatus(CacheItem.CacheState.DOWNLOADED);
                        Podcast10700_Episode.this.saveCacheState(fromUri, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
                // An empty or missing URI is ignored, as is any URI other than the shown file.
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    // If we are still showing this track then update download state
                    if (fromUri.equals(Podcast10700_Episode.this.getCurrentFile())) {
                        // Show status briefly and then revert to previous value
                        Podcast10700_Episode.this.showStatusText(context.getString(R.string.status_deleted));
                        // The deleted text stays for 4500 milliseconds. Then the status reverts to
                        // PLAYING or PAUSED if the service reports that, or otherwise to the cache
                        // state for the file shown at that moment.
                        if (null != handler) {
                            // Show deleted message for a short interval
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // By the time this runs the user may have switched tracks;
                                    // getCurrentFile is re-read, so the status and menus follow
                                    // the new track.
                                    if (null != audioService) {
                                        if (audioService.isPlaying()) {
                                            Podcast10700_Episode.this.showStatus(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            Podcast10700_Episode.this.showStatus(CacheItem.CacheState.PAUSED);
                                        } else if (null != cacheService) {
                                            Podcast10700_Episode.this.showStatus(cacheService.getState(getCurrentFile()));
                                        }
                                    } else if (null != cacheService) {
                                        Podcast10700_Episode.this.showStatus(cacheService.getState(getCurrentFile()));
                                    }
                                    // Update the menu for the deleted file
                                    Podcast10700_Episode.this.updateMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast shows at once, alongside the temporary status text.
                        Toast.makeText(Podcast10700_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
                // A cancel reported by the cache service is handled like the downloader's, except
                // that the progress bar is left visible here.
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    // If we are still showing this track and the download was cancelled
                    // then update download state
                    if (fromUri.equals(Podcast10700_Episode.this.getCurrentFile())) {
                        // Shows the CANCELLED label, and the menu update brings back the Download
                        // item.
                        Podcast10700_Episode.this.showStatus(CacheItem.CacheState.CANCELLED);
                        Podcast10700_Episode.this.updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
                // Error detail, when present, is wrapped in the error_message format; otherwise
                // the generic ERROR label is shown.
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    // If we are still showing this track and an error occurred
                    // then update download state
                    if (fromUri.equals(Podcast10700_Episode.this.getCurrentFile())) {
                        // And show the details
                        String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                        // An empty message counts as absent.
                        if (null != errorMessage && errorMessage.length() > 0) {
                            // Show details of error if available
                            Podcast10700_Episode.this.showStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            Podcast10700_Episode.this.showStatus(CacheItem.CacheState.ERROR);
                        }
                        Podcast10700_Episode.this.updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // The STATUS extra must be an exact CacheState name; a null STATUS is skipped, but
                // an unknown name makes valueOf throw.
                String fileUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                if (null != fileUri && fileUri.length() > 0) {
                    // If we are still showing this track then show the new status
                    if (fileUri.equals(Podcast10700_Episode.this.getCurrentFile())) {
                        String status = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATUS");
                        if (null != status) {
                            // The new state is shown and the menus refreshed together, so for
                            // example a change to DOWNLOADING swaps Download for Cancel.
                            CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
                            Podcast10700_Episode.this.showStatus(state);
                            Podcast10700_Episode.this.updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Inner class that implements an Android BroadcastReceiver for the Downloader Service
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only PROGRESS, CANCELLED and ERROR are handled; the DOWNLOADED action registered for
            // this receiver matches no branch.
            final String action = intent.getAction();
            // Progress is shown only for the shown file. With a known total, the status shows a
            // byte fraction and the bar is sized by TimeFormatter's scaled values.
            if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    // If we are still showing this track then update download state
                    if (fromUri.equals(Podcast10700_Episode.this.getCurrentFile())) {
                        // A missing TOTAL_BYTES reads as 0, which selects the received-bytes-only
                        // text below.
                        long receivedBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.TOTAL_BYTES", 0);
                        if (totalBytes > 0) {
                            Podcast10700_Episode.this.showStatusText(
                                    TimeFormatter.formatByteProgress(
                                            context,
                                            receivedBytes,
                                            totalBytes,
                                            context.getString(R.string.downloading_x_of_y_bytesize)
                                    )
                            );
                            // Both values go through the same conversion, so the bar's ratio
                            // follows received over total bytes.
                            int progress = TimeFormatter.toProgressValue(receivedBytes);
                            int max = TimeFormatter.toProgressValue(totalBytes);
                            ProgressBar progressBar = Podcast10700_Episode.this.downloadProgress;
                            // The bar may not have been looked up yet, so it is found here and
                            // cached in the shared field for hideDownloadProgress.
                            if (null == progressBar) {
                                progressBar = (ProgressBar) findViewById(R.id.download_progress);
                                Podcast10700_Episode.this.downloadProgress = progressBar;
                            }
                            if (null != progressBar) {
                                progressBar.setMax(max);
                                progressBar.setProgress(progress);
                                // The bar hides itself once progress reaches max, so a finished
                                // download leaves no full bar on screen.
                                progressBar.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            // Show receivedBytes as text
                            Podcast10700_Episode.this.showStatusText(TimeFormatter.formatBytes(context, receivedBytes, context.getString(R.string.downloading_x_bytesize)));
                        }
                        // Runs on each progress broadcast so the Download and Cancel items follow
                        // the state the cache records.
                        Podcast10700_Episode.this.updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Download cancelled for the shown file: status, progress bar and menus are all
                // reset.
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    // If we are still showing this track and the download was cancelled
                    // then update download state
                    if (fromUri.equals(Podcast10700_Episode.this.getCurrentFile())) {
                        Podcast10700_Episode.this.showStatus(CacheItem.CacheState.CANCELLED);
                        Podcast10700_Episode.this.hideDownloadProgress();
                        Podcast10700_Episode.this.updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR".equals(action)) {
                // Same message handling as the cache error, plus hiding the progress bar.
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    // If we are still showing this track and an error occurred
                    // then update download state
                    if (fromUri.equals(Podcast10700_Episode.this.getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                        if (null != errorMessage && errorMessage.length() > 0) {
                            // Show details of error if available
                            Podcast10700_Episode.this.showStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            Podcast10700_Episode.this.showStatus(CacheItem.CacheState.ERROR);
                        }
                        Podcast10700_Episode.this.hideDownloadProgress();
                        Podcast10700_Episode.this.updateMenuItems();
                    }
                }
            }
        }
    }

	// =============================================
	// From MivorioActivity
	// =============================================

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activities are looked up from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // false leaves window color handling to the base class default.
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        // Marks this as a detail screen for the base class.
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared checker for this activity and the given key.
        return parentChecker.isReachable(this, "material");
    }

    // =============================================
	// Super overrides
	// =============================================

    /**
     * Provide title for Android Analytics
	 *
	 * @return string containing activity title
     */
	@Override
    protected String getActivityTitleForAnalytics() {
        // Returns only a string resource; calls elsewhere in this class that ignore the result
        // have no other effect here.
        return getString(R.string.Podcast10700_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported for analytics.
        return "Podcast Episode";
    }

    @Override
    protected void setContentView() {
        // Layout the base class inflates; the music_controls stub and the ad layout referenced
        // later live in it.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color: backgrounds are left alone, but the text color is still
        // applied, and a -1 text color makes applyControlColor fall back to the theme.
        if (color != -1) {
            this.toolbarColor = color;

            LinearLayout layout;
            layout = (LinearLayout) findViewById(R.id.music_controls);
            if (null != layout) {
                layout.setBackgroundColor(this.toolbarColor);
            }
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (null != layout) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyControlColor(textColor);
    }

	/**
	 * Main activity onCreate
	 *
	 * Called when the activity is first created.
	 *
	 * @param savedInstanceState    activity state
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // super.onCreate runs first so the base class has set the content view before the lookups
        // below.
        super.onCreate(savedInstanceState);
        // Get broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // This activity shows a toolbar
        setToolbarTitle(R.string.Podcast10700_activity_title);

        // Inflate the audio controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub is filled with the episode controls layout. A null inflate result
        // hides the stub instead.
        if (null != stub) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID lets the inflated root keep the id from its own layout rather than taking a
            // new one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (null ==  inflated) {
                stub.setVisibility(View.GONE);
            }
        }
        // Get the play button
        if (null == this.playButton) {
            // Each button gets a single-click listener and, through registerForContextMenu, the
            // long-press menu built in onCreateContextMenu.
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != this.playButton) {
            // Handle single clicks
            this.playButton.setOnClickListener(playClickListener);
            // Show context menu on long pressed
            registerForContextMenu(playButton);
        }
        // Get the pause button
        if (null == this.pauseButton) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != this.pauseButton) {
            // Handle single clicks
            this.pauseButton.setOnClickListener(pauseClickListener);
            // Show context menu on long pressed
            registerForContextMenu(pauseButton);
        }
        // Get the buttons background view
        if (null == this.buttonsView) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (null != this.buttonsView) {
            // Show context menu on long pressed
            registerForContextMenu(buttonsView);
        }

        // If we don't yet know the analytics id then get it now
        if (analyticsId == -1) {
            // Looked up only once per instance, since the field starts at -1 and is not reset.
            analyticsId = AppUtils.getActivityIndex(this, "com.mivorio.dev476632.app434497.Podcast10700");
        }

        if (null != savedInstanceState) {
            // Restores only the index; the track shows when both a playlist and an index are
            // present, which onStart checks again.
            trackIndex = savedInstanceState.getInt("Track");
            if (null != this.playlist && this.trackIndex != -1) {
                showTrack(this.trackIndex);
            }
        }

        // Reads TRACK_INDEX from the launch intent only when no track was restored.
        if (this.playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (null != intent) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                // Playlist chosen by the manager at the time the screen opens.
                playlist = Podcast10700_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }
        // Loads the banner into the content ad layout; onDelayedAdLoad repeats this.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Make sure volume controls affect music channel
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyControlColor to use the toolbar theme's text color until
        // onToolbarSwatchReady supplies another.
        applyControlColor(-1);
    }

    /**
     * Called when a context menu item is selected
     *
     * @param item  the selected menu item
     * @return true if the selection was handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handles the ids added in onCreateContextMenu. Branches that break, rather than return,
        // fall to the analytics call at the end.
        Intent intent;
        switch (item.getItemId()) {
            // Download and play: builds a pending intent with a fresh request code to play this
            // track later and hands it to the download.
            case 11:
                // Download and play
                if (null != playlist) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (null != trackItem) {
                        int requestCode = RequestCodes.next();
                        // The pending intent carries the playlist, index and title, so playback
                        // can start once the file arrives even if this screen is gone.
                        PendingIntent playIntent = Podcast10700.buildPlayPendingIntent(this, playlist, trackIndex, trackItem.title, requestCode);
                        if (null != cacheService) {
                            // The bound service is used directly when available; otherwise an
                            // AudioCache DOWNLOAD intent with the same autoplay data starts the
                            // service.
                            cacheService.startDownload(getCurrentFile(), false, true, playIntent);
                            break;
                        }
                        intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                        intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", playIntent);
                        startService(intent);
                        break;
                    }
                }
                // Reached only when there is no playlist or item; nothing is downloaded.
                return true;

            case 12:
                // Download
                if (null != cacheService) {
                    // Plain download with no autoplay, by the bound service or by a DOWNLOAD
                    // intent with AUTOPLAY false.
                    cacheService.startDownload(getCurrentFile(), false);
                    return true;
                }
                intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                startService(intent);
                return true;

            case 13:
                // Cancel download
                if (null != cacheService) {
                    // Cancel needs the bound service; without it the item is consumed with no
                    // effect.
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case 14:
                // Stream
                playItem(PlayMode.STREAM);
                // Stream ignores the preferred mode, so an uncached file plays remotely without
                // downloading.
                break;

            case 15:
                // Play with the preferred mode
                playItem(playMode);
                // Uses the preferred mode, as the play button does.
                break;

            case 16:
                // Pause
                if (isPlayingCurrentTrack()) {
                    // Pause is sent only for the shown track.
                    pausePlayback();
                }
                return true;

            case 17:
                // Stop
                if (isPlayingPlaylist()) {
                    // Stop goes to the service whenever it holds this playlist, even if it is on
                    // another track.
                    intent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                    return true;
                }
                return true;

            case 18:
                // Rewind
                if (isPlayingPlaylist()) {
                    // isPlayingPlaylist has confirmed a bound service. The rewind applies to the
                    // playlist's current item, which may differ from the shown track.
                    audioService.seekTo(0);
                    if (null != cacheService && null != playlist) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (null != currentItem) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    // The seek bar is reset only when the rewound track is the one shown.
                    if (null != getSeekBar() && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        return true;
                    }
                }
                return true;

            case 19:
                // Delete
                if (null != cacheService) {
                    // Delete uses the bound service directly or an AudioCache DELETE intent; the
                    // DELETED broadcast then updates the screen.
                    cacheService.deleteCachedFile(getCurrentFile());
                    return true;
                }
                intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                startService(intent);
                return true;

            default:
                // Unknown ids go to the base class and skip the analytics call.
                return super.onContextItemSelected(item);
        }
        // Reached only by the break cases: download-and-play with an item, stream and play.
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Called when a context menu is created
     *
     * @param contextMenu   the menu to populate
     * @param view          the view
     * @param menuInfo      menu configuration information
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {

        // Rebuilt on each long press of the play, pause or background view; the entries depend on
        // cache and playback state at that moment.
        super.onCreateContextMenu(contextMenu, view, menuInfo);

        // With a null menu nothing is built.
        if (null == contextMenu) {
            return;
        }

        // Without the cache service or a playlist the menu has only its header.
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        if (null == cacheService || null == playlist) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        // Splits remote uncached files, which get download and stream entries, from local or
        // cached ones, which get play entries.
        boolean enableCaching = (null != item && item.isRemote() && !cacheService.isCacheAvailable(getCurrentFile()));
        if (enableCaching) {
            // Resource is downloadable

        	// Download items
            if (downloadAllowed && isDownloadable(getCurrentFile())) {
                // Download entries need both the static flag and a state that allows a new
                // download.
                addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
            }
            // Cancel is offered for queued as well as active downloads.
            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
            }

        	// Streaming items
            boolean streamingEnabled = true;
            // cacheService is known to be non-null here, so the check below always passes.
            String fileUri = getCurrentFile();
            if (null != cacheService) {
                CacheItem.CacheState state = cacheService.getState(fileUri);
                // Streaming is hidden while the file is already streaming, downloading,
                // downloaded, playing or paused; for example, NONE or ERROR offers Stream.
                if ((state == CacheItem.CacheState.STREAMING) ||
                        (state == CacheItem.CacheState.DOWNLOADING) ||
                        (state == CacheItem.CacheState.DOWNLOADED) ||
                        (state == CacheItem.CacheState.PLAYING) ||
                        (state == CacheItem.CacheState.PAUSED)) {
                    streamingEnabled = false;
                }
            }
            // Stream is the only play entry in this branch; pause, stop and rewind follow.
            if (streamingEnabled) {
                addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
            }

        	// Playback items
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                // isPlayingCurrentTrack is checked first, and it implies a bound service, so
                // audioService is non-null when isPlaying is called.
                addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
            }
            // Rewind depends only on the seek bar position, so a stored position on an idle track
            // also offers it.
            if (null != seekBar && seekBar.getProgress() > 0) {
                addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
            }
        } else {
        	// Resource is non-downloadable
            if (null == audioService) {
                // With no service bound, isPlayingCurrentTrack is false, so the condition holds
                // and Play is always offered.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                }
            } else {
                // Play and Pause are mutually exclusive here; Stop also appears when paused.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                	addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Progress seek bar items
            if (null != seekBar && seekBar.getProgress() > 0) {
                // Same rewind rule as the downloadable branch.
                addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
            }
        }

        // Shared items
        if (cacheService.isCacheAvailable(getCurrentFile())) {
            // Delete appears for any cached copy, whatever branch ran above; cacheService is
            // non-null after the earlier return.
            addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
        }
	}

    /**
     * Called when an Options Menu is created
     *
     * @param menu  the menu to populate
     * @return Return true for the menu to be displayed
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu and keeps the four items the updaters toggle; they stay null if the
        // menu resource lacks them.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // The share item, if present, is shown as an action with a share icon; otherwise it is
        // removed.
        if (showShareItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != item) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The base class receives the inflater and true, and its result decides whether the menu
        // shows.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the banner into the same layout after the base class's delayed ad handling.
        super.onDelayedAdLoad();
        AdLoader.loadBanner(Podcast10700_Episode.this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Called as part of activity lifecycle.
     */
    @Override
    public void onDestroy() {
        // Stops the blinker before teardown so it does not keep toggling a destroyed view.
        stopBlink();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A null intent is ignored and the current intent is kept.
        if (intent == null) {
            return;
        }
        // Replacing the stored intent makes onStart's fallback read the new TRACK_INDEX.
        setIntent(intent);
        // The manager's current playlist replaces ours only when it is non-null.
        Playlist tmpPlaylist = Podcast10700_PlaylistManager.getCurrentPlaylist();
        if (null != tmpPlaylist) {
            playlist = tmpPlaylist;
        }
        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        // Without a track index the screen keeps its current track.
        if (trackIndex != -1)
            showTrack(trackIndex);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Options mirror the context actions, plus preferences, goto current track and share.
        switch (item.getItemId()) {
            case R.id.download:
                // The same download request as context item 12.
                if (null != cacheService) {
                    cacheService.startDownload(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (null != cacheService) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case R.id.preferences:
                // Opens the podcast preferences, whose play mode is read again in onStart.
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.goto_current_track:
                // Errors are collected and shown once as a toast.
                String errorMsg = null;
                if (null != playlist) {
                    // Jumps to the playlist's current track; -1 means nothing is current.
                    int index = playlist.getCurrentIndex();
                    if (-1 != index) {
                        showTrack(index);
                    } else {
                        errorMsg = getString(R.string.no_current_track);
                    }
                } else {
                    errorMsg = getString(R.string.error_no_playlist);
                }
                if (null != errorMsg) {
                    Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.share:
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Without a playlist the shared text falls back to the activity title; with a
                // playlist but no item it stays empty.
                String shareText = "";
                String listeningTo = getTitle().toString();
                if (null != playlist) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (null != trackItem) {
                        String title = "";
                        title += trackItem.title;
                        String author = trackItem.author;
                        String subtitle = trackItem.album;
                        String publishDate = trackItem.date;
                        boolean hasAuthor = (null != author && author.length() > 0);
                        boolean hasSubtitle = (null != subtitle && subtitle.length() > 0);
                        boolean hasDate = (null != publishDate && publishDate.length() > 0);
                        // The details in parentheses are joined with commas in the order author,
                        // album, date. For example, title T with author A and a date gives "T (A,
                        // formatted date) uri", and title T with only an album B gives "T (B)
                        // uri".
                        if (hasAuthor || hasSubtitle || hasDate) {
                            Date date;
                            title += " (";
                            if (hasAuthor) {
                                title += author;
                                if (hasSubtitle) {
                                    title += ", " + subtitle;
                                }
                                if (hasDate) {
                                    date = DateParser.parse(publishDate);
                                    if (null != date) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasSubtitle) {
                                title += subtitle;
                                if (hasDate) {
                                    date = DateParser.parse(publishDate);
                                    if (null != date) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                date = DateParser.parse(publishDate);
                                if (null != date) {
                                    title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title += ")";
                        }
                        // The track URI always follows the title after a space.
                        title += " ";
                        title += trackItem.uri;
                        shareText = title;
                    }
                } else {
                    shareText = listeningTo;
                }

				// The text is wrapped in the listening_to string and sent as plain text through
				// the system share chooser flow.
				listeningTo = getString(R.string.listening_to, shareText);
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                return true;

            case R.id.stop:
                // Same rule as context item 17: stops the service whenever it holds this playlist.
                if (isPlayingPlaylist()) {
                    intent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.rewind:
                // Same as context item 18: rewinds the playlist's current item and clears its
                // stored progress.
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (null != cacheService) {
                        if (null != playlist) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (null != currentItem) {
                                // Reset the stored position
                                cacheService.setProgress(currentItem.uri, 0);
                            }
                        }
                    }
                    if (null != getSeekBar() && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.delete:
                // Same as context item 19.
                if (null != cacheService) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Called when an Options Menu is displayed to the user. Use this to update the visibility of the Cancel Download item
     *
     * @param menu  the menu to populate
     * @return Return true for the menu to be displayed
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Recomputes visibility each time the menu is shown. The updaters above only handle
        // changes that happen while it is open.
        if (null != gotoTrackItem) {
            if (playlist != null && audioService != null) {
                // We are playing...
                boolean isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                boolean hasTrack = (currentIndex != -1);
                // Go to current track appears when the service holds this playlist and its current
                // index is set and differs from the shown track.
                this.gotoTrackItem.setVisible(isPlayingList && hasTrack && currentIndex != trackIndex);
            } else {
                // Not playing...
                this.gotoTrackItem.setVisible(false);
            }
        }

        // Unlike updateMenuItems, this path also requires downloadAllowed.
        if (downloadAllowed && cacheService != null && playlist != null) {
            String fileUri = this.getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // Remote and uncached is the precondition for both Download and Cancel.
            boolean isDownloadable = (item != null && item.isRemote() && !cacheService.isCacheAvailable(fileUri));
            if (null != this.downloadItem) {
                this.downloadItem.setVisible(isDownloadable && this.isDownloadable(fileUri));
            }

            if (null != this.cancelDownloadItem) {
                // Cancel is shown for queued or active downloads.
                this.cancelDownloadItem.setVisible(isDownloadable && this.isQueuedOrDownloading(fileUri));
            }
            if (null != this.deleteItem) {
                this.deleteItem.setVisible(cacheService.isCacheAvailable(getCurrentFile()));
            }
        } else {
            if (null != this.downloadItem) {
                this.downloadItem.setVisible(false);
            }
            if (null != this.cancelDownloadItem) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (null != this.deleteItem) {
                this.deleteItem.setVisible(false);
            }
        }

        // The base class gets the adjusted menu last.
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
        // Only the track index is saved; the playlist is obtained again from the manager in
        // onStart.
        outState.putInt("Track", this.trackIndex);
    }

    /**
     * Called at the start of the visible lifetime.
     * At this point we can obtain the playlist and restore the service bindings
     */
    @Override
    public void onStart() {
        // Runs at each return to the foreground. It fills the playlist, shows a track, reads
        // preferences, binds both services, registers receivers and syncs the seek bar.
        super.onStart();

        // If the playlist has not been set as the result of an
        // intent then we should set it here
        if (null == playlist) {
            // A playlist adopted from an intent or from the service is kept; only a null one is
            // fetched.
            playlist = Podcast10700_PlaylistManager.getCurrentPlaylist();
        }

        // Display the current track
        if (playlist != null) {
            // A saved or earlier index wins; otherwise TRACK_INDEX from the intent is used, and -1
            // shows nothing.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (null != intent) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Re-read on every start, so a change made in preferences applies on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started; startAudioIntent starts it when the
        // user plays.
        if (!audioBound) {
            if (!audioBindRequested) {
                audioBindRequested = true;
                // START action with player type 2 sent as the bind intent.
                Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
	    }
        // The cache service is both started and bound, so it keeps running after unbinding.
        if (!cacheBound) {
            if (!cacheBindRequested) {
                cacheBindRequested = true;
                Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
                startService(intent);
                bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            }
	    } else if (null != cacheService) {
            // Already bound from an earlier start: only the active and preloaded cache files are
            // reapplied, because onServiceConnected will not run again.
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.preloadFile("Podcast10700_cache.dat");
        }

        // Register receivers
        if (null == audioReceiver) {
        	// Receive broadcasts from the audio service
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
            // The audio filter covers the five actions AudioServiceReceiver checks.
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
			// The null checks make registration happen once per start; onStop unregisters and
			// clears each receiver.
			audioReceiver = new AudioServiceReceiver();
            if (null != audioReceiver) {
				broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        // Receive broadcasts from the file downloader
        if (null == downloadReceiver) {
            // The downloader filter includes DOWNLOADED, PROGRESS, CANCELLED and ERROR.
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
            if (null != downloadReceiver) {
				broadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }
        // Receive broadcasts from the audio cache service
        if (null == cacheReceiver) {
            // The cache filter lists DOWNLOADED, STATUS_CHANGE, ALREADY_IN_CACHE, DELETED,
            // CANCELLED and ERROR; other cache actions do not reach the receiver through it.
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
            if (null != cacheReceiver) {
				// The seek bar sync that follows works with the services bound or not, falling
				// back to stored or zero progress.
				broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Sync UI
        updateSeekBar();
    }

    @Override
    public void onStop() {
        // Tears down everything onStart set up, in the reverse direction.
        super.onStop();

        // Ask the cache service to save the cache
        AudioCacheService.requestSaveCache(this, cacheService);

        // Unbinds even while the bind is pending, and clears both flags so the next onStart binds
        // again.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        // Checks only cacheBound, so a cache bind still pending at this point is not unbound here.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Receivers are removed so no broadcasts reach views while stopped; the null fields let
        // onStart register fresh ones.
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
        // Release cached views
        statusView = null;
        // Dropping the view references makes the lazy getters look them up again on the next
        // start.
        seekBar = null;
    }
}
