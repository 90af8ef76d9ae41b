/*
 * Shows one podcast episode from a playlist and lets the user play, pause, seek, stream, download
 * or delete it. onStart binds an AudioService for playback and an AudioCacheService for download
 * and cache state, and registers three local broadcast receivers; onStop undoes all of this. The
 * connection callbacks, the receivers and showEpisode all refresh the same widgets (seek bar,
 * play/pause buttons, status label, menu items) from the shared playlist and episodeIndex fields.
 * playEpisode decides between direct playback, cached playback, streaming and downloading from the
 * item's kind, the cache contents and the preferred play mode. User actions reach the services
 * either by direct calls on the bound instance or by intents sent with startService when the
 * service is not bound.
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
 * Holds the shown episode as episodeIndex into playlist, where -1 means nothing is shown yet.
 * Several view lookups are cached lazily in fields. seekBar and statusText are cleared in onStop
 * so they are looked up again after a restart.
 */
@SuppressWarnings("deprecation")
/**
 * Activity for episode details and playback controls.
 */
public class Podcast11102_Episode extends MivorioActivity {

    /**
     * Shared by every instance and only read. It gates the download entries in the context menu
     * and hides all download, cancel and delete entries in onPrepareOptionsMenu when false.
     */
    private static boolean downloadEnabled = true;
    /**
     * A single checker shared by all instances, used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set in audioConnection.onServiceConnected and cleared on disconnect and in onStop, so every
     * use must allow for null.
     */
    private AudioService audioService;
    /**
     * Set in cacheConnection.onServiceConnected and cleared on disconnect and in onStop. When it
     * is null, downloads and deletes fall back to intents sent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * -1 means not yet resolved. onCreate replaces it with the value from
     * AppUtils.getActivityIndex, and showEpisode passes it to AppUtils.getAppName.
     */
    int accentColor = -1;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True only between onServiceConnected and a disconnect or onStop. startPlayback uses it to
     * decide whether it still needs to bind.
     */
    private boolean audioConnected;
    /**
     * Set as soon as bindService is called, before the connection arrives. onStart then does not
     * bind a second time, and onStop unbinds even if the connection never completed.
     */
    private boolean audioBindRequested;
    private boolean cacheBound;
    /**
     * Plays the same role for the cache service as audioBindRequested does for the audio service.
     * onStop resets it together with cacheBound.
     */
    private boolean cacheBindRequested;
    /**
     * May be swapped for the service's own Playlist instance when both describe the same playlist,
     * so that the current index and state come from the service.
     */
    private Playlist playlist;
    private int episodeIndex = -1;
    private boolean showShareAction = true;
    /**
     * Default until onStart reads the preferred mode from PodcastPreferences. Used by the play
     * button and by context item 15.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Used only to post the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Flipped on each blinker tick, so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible;
    /**
     * The four menu item fields stay null until onCreateOptionsMenu runs, so every method that
     * touches them checks for null first.
     */
    private MenuItem goToCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private TextView statusText;
    private ProgressBar downloadProgress;
    /**
     * Last background colour taken from the toolbar swatch. It is only written when
     * onToolbarSwatchReady gets an rgb other than -1.
     */
    private int swatchColor;
    /**
     * An ARGB white with alpha 0xDF. It stays in use when applyControlColor gets -1 and the
     * toolbar theme attribute resolves to 0.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * One instance of each listener is shared by the individual buttons and by the buttons
     * container. updatePlayButtons swaps which one the container uses.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Runs when the audio service binds. It reconciles this screen's playlist with the service's
     * and refreshes the seek bar, menu and blinking.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            // Takes the service out of the binder's serviceReference. If get() returns null the
            // method returns early, and audioConnected stays false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) {
                return;
            }

            audioConnected = true;
            updateSeekBar();

            // When this screen already has a playlist, there are three cases: the service has
            // none, the service has a different one, or both have the same one.
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // The service has no playlist or an empty one, so it takes ours with player type
                // 2.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (!playlist.isSamePlaylist(currentPlaylist)) {
                    if (currentPlaylist.state != AudioService.PlaybackState.Preparing &&
                            currentPlaylist.state != AudioService.PlaybackState.Playing &&
                            currentPlaylist.state != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // Same playlist: adopt the service's instance, so that getCurrentIndex below
                    // reflects the track actually loaded.
                    playlist = currentPlaylist;
                }

                // Rebuilds the options menu, whose go-to-current item depends on the service that
                // has just connected.
                supportInvalidateOptionsMenu();
                // The time label blinks only when the service is paused, the playlist's current
                // index is the shown episode, and that item matches the service's current item.
                if (audioService != null &&
                        playlist.getCurrentIndex() == episodeIndex &&
                        audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem mediaInfo = playlist.getCurrentItem();
                    if (mediaInfo != null && mediaInfo.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
                return;
            }

            // Without its own playlist, the screen adopts the service's playlist only if it is
            // non-empty, has player type 2, and names this activity. The match is either equality
            // with activityClassName or the class name containing ownerName.
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null &&
                    currentPlaylist.size() > 0 &&
                    audioService.getPlayerType() == 2) {
                String activityName = Podcast11102_Episode.this.getClass().getName();
                if (activityName.equals(currentPlaylist.activityClassName) ||
                        activityName.contains(currentPlaylist.ownerName)) {
                    playlist = currentPlaylist;
                    // Shows the track the service is on. showEpisode then sets episodeIndex and
                    // syncs the widgets.
                    showEpisode(playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioConnected = false;
            audioService = null;
        }
    };

    /**
     * Runs when the cache service binds. It selects the cache files and refreshes the status,
     * saved position and menu for the shown episode.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            // cacheBound is set before the null check, so onStop still unbinds even when the
            // service reference came back null.
            cacheBound = true;
            if (cacheService == null) {
                return;
            }

            // These two file names are the same ones onStart sets again on a bound service, and
            // the ones the LOADED broadcast handler compares against.
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.preloadFile("Podcast11102_cache.dat");

            if (playlist != null) {
                AudioItem item = playlist.getItem(episodeIndex);
                if (item != null) {
                    refreshCacheState(item.uri);
                    // The saved position is restored only when the service is not on this track.
                    // Otherwise updateSeekBar and progressUpdater own the seek bar.
                    boolean trackPlaying = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.trackIndex == episodeIndex;
                    if (!trackPlaying) {
                        restoreDownloadProgress(item.uri);
                    }
                }
                updateMenuItems();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Looks up the bar once and caches it. onStop nulls the field, so the next call finds the view
     * again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * The cache service's state wins unless it is NONE or the service is unbound; then the
     * fallback is used. For example, playing a file the service reports as DOWNLOADED shows
     * DOWNLOADED, while one reported as NONE shows the PLAYING fallback.
     */
    private CacheState resolveCacheState(String uri, CacheState fallback) {
        CacheState state = cacheService != null ? cacheService.getState(uri) : CacheState.NONE;
        if (state != CacheState.NONE) {
            return state;
        }
        return fallback;
    }

    /**
     * -1 means no colour was supplied, so the text colour of the toolbar theme is used. If that
     * theme attribute resolves to 0, the previous tintColor is kept. The chosen colour is then
     * applied to the play and pause icons and to five text views, skipping any that are missing.
     */
    private void applyControlColor(int colorFromWebView) {
        if (colorFromWebView == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                colorFromWebView = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                tintColor = colorFromWebView;
            }
        } else {
            tintColor = colorFromWebView;
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(tintColor);
        }
        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(tintColor);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(tintColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    /**
     * startService keeps the service alive after unbinding. Binding happens here only if not yet
     * connected; the connection callback then calls updateSeekBar, so the else branch covers the
     * already-connected case.
     */
    private void startPlayback(Intent intent) {
        startService(intent);
        if (!audioConnected) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Context menus can be rebuilt while entries already exist, so an id that is present is not
     * added again. New entries use group 0 and order 0.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
        MenuItem existing = menu.findItem(id);
        if (existing == null) {
            menu.add(0, id, 0, titleResId);
        }
    }

    /**
     * Looks up the status label lazily. A state of STOPPED or READY clears the text instead of
     * showing a label.
     */
    private void showCacheState(CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // Stopped and ready states show no label.
            if (state != CacheState.STOPPED && state != CacheState.READY) {
                statusText.setText(state.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Does nothing unless the playlist exists and episodeIndex is valid. The checks run in this
     * order: local or asset items play directly, live streams and non-remote items stop here,
     * cached remote items play, STREAM mode streams, and any other mode downloads when allowed.
     */
    private void playEpisode(PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(episodeIndex)) {
            // Before any intent is sent, the bound service gets this playlist, player type 2 and
            // cache use, so the PLAY intent's TRACK_INDEX refers to this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }
            AudioItem item = playlist.getItem(episodeIndex);
            if (item == null) {
                return;
            }
            if (item.isLocalFile() || item.isAsset()) {
                // Local item: play it directly without the cache.
                Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", episodeIndex);
                intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                // Playback starts from the seek bar position, or 0 without a bar. The same value
                // is stored as the item's progress in the cache service, so the position survives
                // leaving the screen.
                int seekTo = getSeekProgress();
                intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
                if (cacheService != null) {
                    cacheService.setProgress(item.uri, seekTo);
                }
                showCacheState(CacheState.PLAYING);
                startPlayback(intent);
                return;
            }
            if (item.isLiveStream()) {
                return;
            }
            if (!item.isRemote()) {
                return;
            }
            // Each remote path needs the cache service; without it the user gets the
            // unable-to-access-cache toast.
            if (cacheService != null) {
                if (cacheService.isCacheAvailable(item.uri)) {
                    Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", episodeIndex);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekProgress();
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
                    cacheService.setProgress(item.uri, seekTo);
                    // The label says STREAMING when the service is already streaming this same
                    // file, and PLAYING otherwise.
                    showCacheState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                    startPlayback(intent);
                    return;
                }

                // In stream mode an uncached file is played straight away. The label shows PLAYING
                // only if the service is already playing this file from its cache, and STREAMING
                // otherwise.
                if (playMode == PlayMode.STREAM) {
                    Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", episodeIndex);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekProgress();
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
                    cacheService.setProgress(item.uri, seekTo);
                    showCacheState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheState.PLAYING : CacheState.STREAMING);
                    startPlayback(intent);
                    return;
                }
                // The download path runs only when canStartDownload allows it. A file that is
                // already queued, downloading, downloaded or playing falls through with no
                // message.
                String filepath = item.uri;
                if (canStartDownload(filepath)) {
                    if (filepath == null || filepath.length() <= 0) {
                        return;
                    }
                    if (StorageUtils.isExternalStorageAvailable()) {
                        // The seek position is saved before the download starts, so later playback
                        // can resume from it.
                        cacheService.setProgress(item.uri, getSeekProgress());
                        // A false return from startDownload is reported with a toast. Without
                        // external storage no download is attempted at all.
                        if (!cacheService.startDownload(filepath, true)) {
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows exactly one of play and pause. When playing, a tap on the container pauses; otherwise
     * it plays.
     */
    private void updatePlayButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            if (isPlaying) {
                buttonsView.setOnClickListener(pauseClickListener);
            } else {
                buttonsView.setOnClickListener(playClickListener);
            }
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when the cache service is unbound. Otherwise every state except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING allows a download, for example NONE, CANCELLED or ERROR.
     */
    private boolean canStartDownload(String filepath) {
        if (cacheService == null) {
            return false;
        }
        CacheState state = cacheService.getState(filepath);
        return state != CacheState.QUEUED &&
                state != CacheState.DOWNLOADING &&
                state != CacheState.DOWNLOADED &&
                state != CacheState.PLAYING;
    }

    /**
     * Returns without changes when there is no playlist or no item at trackIndex, so episodeIndex
     * only ever moves to an index that resolved to an item. The method fills every detail view,
     * then syncs status, progress, menus and buttons.
     */
    private void showEpisode(int trackIndex) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        episodeIndex = trackIndex;
        String title = item.title;
        String description = item.description;
        // artist starts empty and is not read from the item, so the else branch below hides the
        // artist views.
        String artist = "";
        String pubDate = item.date;
        String formattedDate = "";
        // A parsable date becomes an abbreviated relative span against now, in steps of at least
        // one minute. A date that cannot be parsed is shown as the raw string, and an empty one
        // hides the date view.
        if (pubDate != null && pubDate.length() > 0) {
            Date pubDateDate = DateParser.parse(pubDate);
            Date today = new Date();
            if (pubDateDate != null) {
                formattedDate = DateUtils.getRelativeTimeSpanString(pubDateDate.getTime(),
                        today.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                formattedDate = pubDate;
            }
        }

        TextView titleTextView = (TextView) findViewById(R.id.title_text);
        if (titleTextView != null) {
            titleTextView.setText(title);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        // The position is shown 1-based. For example, index 2 in a playlist of 10 gives the x_of_y
        // string with 3 and 10.
        if (episodeIndex != -1 && playlist != null) {
            String trackString = this.getString(R.string.x_of_y, episodeIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(trackString);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (formattedDate != null && formattedDate.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(formattedDate);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateTextView != null) {
                dateTextView.setVisibility(View.GONE);
            }
        }

        TextView descriptionView = (TextView) findViewById(R.id.description_text);
        if (descriptionView != null) {
            if (description == null) {
                descriptionView.setText(getString(R.string.no_description));
            } else {
                descriptionView.setText(description);
            }
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);
        if (artist != null && artist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
                artistTextView.setText(artist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }

        // The state is read before refreshCacheState redraws the label. The download progress bar
        // is kept only while the state is DOWNLOADING and is hidden in all other cases.
        CacheState state = getCacheState(item.uri);
        refreshCacheState(item.uri);
        if (state == CacheState.DOWNLOADING) {
            // Keep showing the download progress while the episode is downloading.
        } else {
            hideDownloadProgress();
        }

        // item.duration is multiplied by 1000 to give the bar's maximum. For example, 90 becomes
        // 90000, the scale on which updateSeekBar later sets the service's getDuration and
        // getPosition. A duration of 0 or less leaves the total time and maximum unchanged.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // Puts the saved position back on the bar. updateSeekBar, called through syncWithService,
        // can override it with the live position if this is the service's track.
        restoreDownloadProgress(item.uri);

        // The menus are updated before syncWithService, so both menus reflect the new episodeIndex
        // before the buttons and status follow the service.
        updateMenuVisibility();
        updateMenuItems();
        syncWithService();
        getActivityTitleForAnalytics();
        String contentLabel = "Podcast (" + AppUtils.getAppName(this, accentColor) + ")";
    }

    /**
     * True when the service holds this same playlist, whatever its track or playback state.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String filepath) {
        if (cacheService == null) {
            return false;
        }
        CacheState state = cacheService.getState(filepath);
        return state == CacheState.DOWNLOADING;
    }

    /**
     * Compares against the playlist's own current index, not the service's trackIndex.
     */
    private boolean isCurrentEpisode() {
        return playlist != null && playlist.getCurrentIndex() == episodeIndex;
    }

    /**
     * Used for the cancel entries, which make sense for a download that is waiting as well as one
     * that is running.
     */
    private boolean isQueuedOrDownloading(String filepath) {
        if (cacheService == null) {
            return false;
        }
        CacheState state = cacheService.getState(filepath);
        return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
    }

    /**
     * True when the service holds this playlist and is on the shown track. It does not check
     * whether audio is actually playing.
     */
    private boolean isCurrentPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == episodeIndex;
    }

    /**
     * A null or empty name never matches, so broadcasts without a file extra are ignored.
     */
    private boolean isCurrentFile(String filename) {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentUri());
    }

    /**
     * NONE when the cache service is unbound, which callers treat like an uncached file.
     */
    private CacheState getCacheState(String uri) {
        return cacheService != null ? cacheService.getState(uri) : CacheState.NONE;
    }

    /**
     * Only the shown track is paused. The cache state is set to PAUSED before the PAUSE intent
     * goes to the service.
     */
    private void pausePlayback() {
        boolean isCurrentTrack = audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == episodeIndex;
        if (!isCurrentTrack) {
            return;
        }

        if (cacheService != null) {
            cacheService.setState(getCurrentUri(), CacheState.PAUSED);
        }

        Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(intent);
    }

    /**
     * 0 when the bar is missing, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Returns "" rather than null when there is no playlist or item. isCurrentFile never matches
     * an empty name.
     */
    private String getCurrentUri() {
        if (playlist == null) {
            return "";
        }
        AudioItem item = playlist.getItem(episodeIndex);
        return item != null ? item.uri : "";
    }

    /**
     * Leaves the label untouched when the cache service is unbound.
     */
    private void refreshCacheState(String uri) {
        if (cacheService != null) {
            CacheState state = cacheService.getState(uri);
            showCacheState(state);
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
     * Restores the saved playback position for uri from the cache service onto the bar and time
     * label. A saved value of 0 or less leaves both as they were.
     */
    private void restoreDownloadProgress(String uri) {
        if (cacheService == null) {
            return;
        }
        int lastPos = cacheService.getProgress(uri);
        if (lastPos > 0 && getSeekBar() != null) {
            seekBar.setProgress(lastPos);
            setCurrentTime(TimeFormatter.formatTime(lastPos));
        }
    }

    /**
     * Visible only when the service plays this playlist and its current index differs from the
     * shown episode. The menu is invalidated only when visibility actually changes, which avoids
     * redundant rebuilds.
     */
    private void updateMenuVisibility() {
        if (goToCurrentItem == null) {
            return;
        }
        boolean wasVisible = goToCurrentItem.isVisible();
        boolean shouldBeVisible = audioService != null &&
                episodeIndex != -1 &&
                isPlaylistPlaying() &&
                !isCurrentEpisode();
        if (wasVisible != shouldBeVisible) {
            goToCurrentItem.setVisible(shouldBeVisible);
            supportInvalidateOptionsMenu();
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Without a cache service or playlist, the three cache items are hidden. Otherwise download
     * shows for a remote uncached item that may start, cancel shows while it is downloading, and
     * delete shows whenever the file is cached. The menu is invalidated once, and only if some
     * visibility changed.
     */
    private void updateMenuItems() {
        boolean invalidateRequired = false;
        boolean cacheAvailable = cacheService != null && playlist != null;
        if (!cacheAvailable) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateRequired = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateRequired = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateRequired = true;
            }
            if (invalidateRequired) {
                supportInvalidateOptionsMenu();
            }
            return;
        }

        String uri = getCurrentUri();
        AudioItem item = playlist.getItem(episodeIndex);
        // Downloadable means remote and not yet in the cache. Local, asset and cached items never
        // show download or cancel.
        boolean isDownloadable = item != null && item.isRemote() && !cacheService.isCacheAvailable(uri);

        if (downloadItem != null) {
            boolean desiredVisibility = isDownloadable && canStartDownload(uri);
            if (downloadItem.isVisible() != desiredVisibility) {
                downloadItem.setVisible(desiredVisibility);
                invalidateRequired = true;
            }
        }

        if (cancelDownloadItem != null) {
            boolean desiredVisibility = isDownloadable && isDownloading(uri);
            if (cancelDownloadItem.isVisible() != desiredVisibility) {
                cancelDownloadItem.setVisible(desiredVisibility);
                invalidateRequired = true;
            }
        }

        if (deleteItem != null) {
            boolean desiredVisibility = cacheService.isCacheAvailable(getCurrentUri());
            if (deleteItem.isVisible() != desiredVisibility) {
                deleteItem.setVisible(desiredVisibility);
                invalidateRequired = true;
            }
        }

        if (invalidateRequired) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Applies the service's state to the buttons, blink and status label. It mirrors the
     * STATE_CHANGED handling in AudioServiceReceiver, but reads the state from the bound service
     * instead of a broadcast.
     */
    private void syncWithService() {
        if (audioService == null) {
            return;
        }
        // When the service is on another track or playlist, this screen shows an idle play button
        // with no blinking.
        if (!isCurrentPlaying()) {
            updatePlayButtons(false);
            stopBlinking();
            return;
        }
        updatePlayButtons(audioService.isPlaying());
        switch (audioService.getPlaybackState()) {
            case Playing:
                updateSeekBar();
                stopBlinking();
                showCacheState(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
                break;
            case Paused:
                startBlinking();
                showCacheState(CacheState.PAUSED);
                break;
            case Stopped:
                resetSeekBar();
                stopBlinking();
                showCacheState(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
                break;
            // Buffering is shown only for remote items that are not cached, since cached or local
            // items have nothing to buffer.
            case Preparing:
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(episodeIndex);
                    if (item != null && item.isRemote() &&
                            (cacheService == null || !cacheService.isCacheAvailable(item.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
                break;
        }
    }

    private void resetSeekBar() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        // Only the label is reset when the bar is missing.
        setCurrentTime("0:00");
    }

    /**
     * Looks the bar up fresh on every call, unlike getSeekBar. When the service is prepared on
     * this track, the bar shows the live position and duration. Otherwise it shows the position
     * saved in the cache service, or 0.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        boolean mediaIsReady = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == episodeIndex;
        if (audioService.isPrepared() && mediaIsReady) {
            seekBar.setMax(audioService.getDuration());
            int pos = audioService.getPosition();
            if (pos > 0) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.formatTime(pos));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

            // Starts the one-second progressUpdater loop only while playing; a paused track keeps
            // its last position.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(episodeIndex);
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
                seekBar.setProgress(0);
            }
        }

        // A new listener is set on every call. A user drag seeks the service only when this is its
        // current track; otherwise it just records the position for the next playback.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    boolean currentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.trackIndex == episodeIndex;
                    if (currentTrack) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.formatTime(progress));
                    if (cacheService != null) {
                        cacheService.setProgress(getCurrentUri(), progress);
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
        // The pause button appears only when the service is playing this exact track, not merely
        // playing something.
        updatePlayButtons(audioService.isPlaying() && mediaIsReady);
    }

    /**
     * Each tick of the blinker flips the time label's visibility. Ticks before currentTimeView is
     * looked up do nothing.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Re-posts itself every 1000 ms while the service is playing. A paused service gets one last
     * position update and the loop then ends. Positions from other tracks are not drawn, but the
     * loop keeps going while anything plays.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar == null) {
                return;
            }
            if (audioService == null) {
                return;
            }
            if (!audioService.isPlaying() && !audioService.isPaused()) {
                return;
            }

            boolean currentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.trackIndex == episodeIndex;
            if (currentTrack) {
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
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up. Otherwise it stops the timer and
     * makes the label visible again, since a blink may have left it INVISIBLE.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fixed type and title strings reported to the analytics hooks of MivorioActivity.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11102_activity_title);
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the entries added in onCreateContextMenu by numeric id: 15 play with the preferred
     * mode, 14 stream, 12 download, 11 download and play, 13 cancel, 16 pause, 17 stop, 18 rewind,
     * 19 delete. Only the cases that break reach the analytics call at the end; the others return
     * directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 15:
                playEpisode(playMode);
                break;
            case 14:
                playEpisode(PlayMode.STREAM);
                break;
            case 12:
                // When bound, the download starts on the service directly. Otherwise a DOWNLOAD
                // intent starts the service with AUTOPLAY false.
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 11:
                if (playlist == null) {
                    return true;
                }
                AudioItem item2 = playlist.getItem(episodeIndex);
                if (item2 == null) {
                    return true;
                }
                // A fresh request code keeps this PendingIntent distinct from earlier ones,
                // because PendingIntents with equal intents and request codes would be reused. The
                // cache service gets it to launch playback of this episode once the download ends.
                int nextRequestCode = RequestCodes.next();
                PendingIntent autoplayIntent = Podcast11102.createPlayPendingIntent(this, playlist, episodeIndex, item2.title, nextRequestCode);
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentUri(), false, true, autoplayIntent);
                } else {
                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", autoplayIntent);
                    startService(intent);
                }
                break;
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case 16:
                if (isCurrentPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                if (isPlaylistPlaying()) {
                    // Rewind seeks the service to 0 and clears the saved progress of the
                    // playlist's current item. The bar is reset only when that item is also the
                    // shown episode.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem media = playlist.getCurrentItem();
                        if (media != null) {
                            cacheService.setProgress(media.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUri());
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
     * Inflates the controls stub first, so the buttons it contains can be found. It then wires
     * their listeners and context menus and resolves the accent colour. Playlist loading and
     * service binding are left to onStart.
     */
    @Override
    /**
     * Activity created.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast11102_activity_title);

        // setInflatedId(View.NO_ID) lets the inflated layout keep its own root id. If inflation
        // yields nothing, the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Long-pressing play, pause or the buttons container opens the menu built in
        // onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (accentColor == -1) {
            accentColor = AppUtils.getActivityIndex(this, "com.mivorio.dev476632.app434497.Podcast11102");
        }

        // The restored index is what onStart later uses to show the episode, since onStart prefers
        // episodeIndex over the intent's TRACK_INDEX.
        if (savedInstanceState != null) {
            episodeIndex = savedInstanceState.getInt("Track");
            if (playlist != null && episodeIndex != -1) {
                showEpisode(episodeIndex);
            }
        }

        // Only when nothing was restored is the launching intent's TRACK_INDEX shown, with the
        // playlist taken from Podcast11102_PlaylistManager.
        if (playlist != null && episodeIndex == -1) {
            Intent intent = this.getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast11102_PlaylistManager.getCurrentPlaylist();
                showEpisode(trackIndex);
            }
        }
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Tint the player controls with the toolbar theme's text color.
        applyControlColor(-1);
    }

    /**
     * Always sets the header. Entries are added only when the cache service and playlist are
     * present. For local or cached items the menu offers play, pause and stop. For downloadable
     * items it offers download, cancel, stream, pause and stop. Rewind and delete are added in
     * both cases when they apply.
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
        AudioItem item = playlist.getItem(episodeIndex);
        boolean isDownloadable = item != null && item.isRemote() && !cacheService.isCacheAvailable(getCurrentUri());
        if (!isDownloadable) {
            if (audioService == null) {
                // With no audio service, isCurrentPlaying is false, so the condition
                // short-circuits and only play is offered.
                if (!isCurrentPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        } else {
            // Download and download-and-play appear together, and only when downloads are enabled
            // and the current state allows a new download.
            if (downloadEnabled && canStartDownload(getCurrentUri())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentUri())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            String filepath = getCurrentUri();
            // Streaming is offered unless the file is already streaming, downloading, downloaded,
            // playing or paused.
            boolean canStream = cacheService != null &&
                cacheService.getState(filepath) != CacheState.STREAMING &&
                cacheService.getState(filepath) != CacheState.DOWNLOADING &&
                cacheService.getState(filepath) != CacheState.DOWNLOADED &&
                cacheService.getState(filepath) != CacheState.PLAYING &&
                cacheService.getState(filepath) != CacheState.PAUSED;
            if (canStream) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }
            if (isCurrentPlaying() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        // Reads the field directly, so after onStop and before the next lookup there is no rewind
        // entry.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }
        if (cacheService.isCacheAvailable(getCurrentUri())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Keeps references to the go-to-current, download, cancel and delete items, so their
     * visibility can be changed later without re-inflating. Share is pinned as an action when
     * showShareAction is set and removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareAction) {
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
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    /**
     * Activity destroyed.
     */
    public void onDestroy() {
        stopBlinking();
        super.onDestroy();
    }

    /**
     * Adopts the manager's current playlist when it has one and shows the requested track. A
     * missing TRACK_INDEX, read as -1, keeps the shown episode.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast11102_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showEpisode(trackIndex);
            }
        }
    }

    /**
     * Preferences and share leave the switch with an intent that is started at the end. Every
     * other handled item returns true on its own.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Jumps to the playlist's current track. A missing playlist or no current track gives
            // a toast instead.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showEpisode(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            case R.id.share:
                // The share text is "Title (author, album, date) uri", leaving out empty parts.
                // For example, an author and date with no album gives "Title (Author, date)
                // uri". A date that cannot be parsed is dropped. A missing item gives empty text,
                // and no playlist gives the activity title.
                String[] authorCatDate = {"", "", ""};
                String shareThis = "";
                // The activity title is the text when there is no playlist. Otherwise it is
                // replaced by the item text, or by "" when the item is missing.
                shareThis = this.getTitle().toString();
                if (playlist != null) {
                    int currentIndex = episodeIndex;
                    AudioItem mediaInfo = playlist.getItem(currentIndex);
                    if (mediaInfo != null) {
                        shareThis = mediaInfo.title;
                        authorCatDate[0] = mediaInfo.author;
                        authorCatDate[1] = mediaInfo.album;
                        authorCatDate[2] = mediaInfo.date;
                        boolean hasAuthor = (authorCatDate[0] != null && authorCatDate[0].length() > 0);
                        boolean hasCategory = (authorCatDate[1] != null && authorCatDate[1].length() > 0);
                        boolean hasDate = (authorCatDate[2] != null && authorCatDate[2].length() > 0);
                        if (hasAuthor || hasCategory || hasDate) {
                            shareThis += " (";
                            if (hasAuthor) {
                                shareThis += authorCatDate[0];
                                if (hasCategory) {
                                    shareThis += ", " + authorCatDate[1];
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(authorCatDate[2]);
                                    if (date != null) {
                                        shareThis += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasCategory) {
                                shareThis += authorCatDate[1];
                                if (hasDate) {
                                    Date date = DateParser.parse(authorCatDate[2]);
                                    if (date != null) {
                                        shareThis += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(authorCatDate[2]);
                                if (date != null) {
                                    shareThis += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            shareThis += ")";
                        }
                        shareThis += " ";
                        shareThis += mediaInfo.uri;
                    } else {
                        shareThis = "";
                    }
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The assembled text is wrapped in the listening_to format string and sent as
                // plain text to any app that accepts ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, shareThis));
                break;

            case R.id.download:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            // Same rewind as context entry 18.
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem media = playlist.getCurrentItem();
                        if (media != null) {
                            cacheService.setProgress(media.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.stop:
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    /**
     * Activity no longer in foreground.
     */
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs on every invalidation. Go-to-current shows only when the service holds this playlist
     * and its current index is set and differs from the shown episode. The cache items follow the
     * same rules as updateMenuItems, except that cancel also shows while a download is queued.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                goToCurrentItem.setVisible(currentPlaylist && currentTrack != -1 && !(currentTrack == episodeIndex));
            } else {
                goToCurrentItem.setVisible(false);
            }
        }

        if (!downloadEnabled || cacheService == null || playlist == null) {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        } else {
            String filepath = getCurrentUri();
            AudioItem item = playlist.getItem(episodeIndex);
            boolean isDownloadable = item != null && item.isRemote() && !cacheService.isCacheAvailable(filepath);

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canStartDownload(filepath));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(filepath));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isCacheAvailable(getCurrentUri()));
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    /**
     * Activity back in foreground.
     */
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves only the shown index; the playlist is fetched again from Podcast11102_PlaylistManager
     * in onStart.
     */
    @Override
    /**
     * Saves the shown track index.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", episodeIndex);
    }

    /**
     * Shows the episode from the saved index or the intent's TRACK_INDEX, then reads the play
     * mode. After that it binds the audio service, starts and binds the cache service, registers
     * the receivers and refreshes the seek bar. Binding is asynchronous, so showEpisode here runs
     * before the services connect; the connection callbacks redo the service-dependent parts.
     */
    @Override
    /**
     * Activity about to become visible.
     */
    public void onStart() {
        super.onStart();
        int trackIndex;
        if (playlist == null) {
            playlist = Podcast11102_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (episodeIndex != -1) {
                trackIndex = episodeIndex;
                showEpisode(trackIndex);
            } else {
                Intent intent = this.getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showEpisode(trackIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound here, not started. startPlayback starts it when the user
        // plays, so it can outlive this screen.
        if (!audioConnected && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // The cache service is started as well as bound so downloads can go on after onStop
            // unbinds. BIND_IMPORTANT raises its binding priority while bound.
            bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheBound && cacheService != null) {
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.preloadFile("Podcast11102_cache.dat");
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and nulls the field, so each start registers exactly once.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Draws the seek bar from whatever is known now. It returns early until the audio service
        // connects, and the connection callback calls it again.
        updateSeekBar();
    }

    /**
     * Asks the cache service to save, possibly with a null service. It then unbinds both services,
     * unregisters the three receivers and drops the cached views.
     */
    @Override
    /**
     * Activity is no longer visible.
     */
    public void onStop() {
        super.onStop();
        AudioCacheService.requestSaveCache(this, cacheService);
        // Unbinds when a bind was only requested too, since a connection passed to bindService
        // must be unbound even if it never connected.
        if (audioConnected || audioBindRequested) {
            unbindService(audioConnection);
            audioConnected = false;
            audioBindRequested = false;
            audioService = null;
        }
        // Tested on cacheBound only. A cache bind that was requested but never connected is not
        // unbound here, and cacheBindRequested stays true.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // These views are looked up again after the next start, because getSeekBar, setStatusText
        // and showCacheState test for null.
        statusText = null;
        seekBar = null;
    }

    /**
     * An rgb of -1 leaves the backgrounds unchanged. colorFromWebView is passed on as is, so -1
     * there makes applyControlColor fall back to the toolbar theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int colorFromWebView) {
        if (rgb != -1) {
            swatchColor = rgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(swatchColor);
            }
        }
        applyControlColor(colorFromWebView);
    }

    @Override
    /**
     * Set the content view
     */
    protected void setContentView() {
        // The layout must contain the music_controls stub that onCreate inflates.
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

    /**
     * Receives the audio service's local broadcasts for state, position, track and error. Each one
     * is applied only when it concerns the shown episode.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev476632.app434497.extra.CURRENT_ITEM");
                // A state change is applied only for player type 2 on the shown episode, when the
                // broadcast's item is the playlist's current item. Any other change resets this
                // screen to idle with its saved position.
                if (playerType != 2 || playlist == null || currentItem == null
                        || playlist.getCurrentIndex() != episodeIndex || !currentItem.isSameAs(playlist.getCurrentItem())) {
                    resetSeekBar();
                    restoreDownloadProgress(getCurrentUri());
                    updatePlayButtons(false);
                    stopBlinking();
                    return;
                }
                // stateValue must be the name of a PlaybackState constant, since Enum.valueOf
                // throws for any other string or null.
                AudioService.PlaybackState stateEnum = AudioService.PlaybackState.valueOf(stateValue);
                updatePlayButtons(stateEnum == AudioService.PlaybackState.Playing);
                switch (stateEnum) {
                    case Playing:
                        updateSeekBar();
                        stopBlinking();
                        showCacheState(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
                        break;
                    case Paused:
                        startBlinking();
                        showCacheState(CacheState.PAUSED);
                        break;
                    case Stopped:
                        resetSeekBar();
                        stopBlinking();
                        showCacheState(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
                        break;
                    case Preparing:
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(episodeIndex);
                            if (item != null && item.isRemote() &&
                                    (cacheService == null || !cacheService.isCacheAvailable(item.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                        break;
                }
                // Only a change to Playing can make the go-to-current item change, so the other
                // states skip the menu update.
                if (AudioService.PlaybackState.valueOf(stateValue) == AudioService.PlaybackState.Playing) {
                    updateMenuVisibility();
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored unless the file is the shown episode. The position then moves the bar
                // and is saved to the cache service, so it survives the next visit.
                String filepath = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                if (!isCurrentFile(filepath)) {
                    return;
                }
                int seekPosition = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);

                if (getSeekBar() != null) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                }
                if (cacheService != null) {
                    cacheService.setProgress(filepath, seekPosition);
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text is not shown on this screen.
            } else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track when it is playing this playlist, so the
                // screen keeps showing the current episode.
                int trackIndex = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1);
                if (trackIndex != episodeIndex && isPlaylistPlaying()) {
                    showEpisode(trackIndex);
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the audio service is bound.
                if (audioService != null) {
                    showCacheState(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Pauses only when the shown episode is the service's current track; otherwise the click has
     * no effect.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Receives cache service broadcasts. Each one is acted on only when its file extra equals the
     * shown episode's uri; LOADED uses a file name instead.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                // Matches the same two cache file names selected in cacheConnection and onStart.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast11102_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String filepath = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (filepath != null && filepath.length() > 0 && filepath.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and a file that was already cached get the same handling:
                // hide the progress bar, refresh the menus and mark the file DOWNLOADED.
                String filepath = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (filepath != null && filepath.length() > 0 && filepath.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheState(CacheState.DOWNLOADED);
                    if (cacheService != null && playlist != null) {
                        // When no audio service is bound on this episode, -1 marks that there is
                        // no position, so only the state is updated.
                        int seekTo = isCurrentPlaying() ? audioService.getPosition() : -1;
                        if (seekTo != -1) {
                            cacheService.setProgressWithState(filepath, seekTo, CacheState.DOWNLOADED);
                        } else {
                            cacheService.setState(filepath, CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
                String filepath = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (filepath != null && filepath.length() > 0 && filepath.equals(getCurrentUri())) {
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // Shows the deleted label for 4500 ms, then replaces it with the current
                        // state. Playing or paused audio takes priority over the cache service's
                        // state, and the menus are refreshed at the same time.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheState(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheState(CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        showCacheState(cacheService.getState(getCurrentUri()));
                                    }
                                } else if (cacheService != null) {
                                    showCacheState(cacheService.getState(getCurrentUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast11102_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
                String filepath = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (filepath != null && filepath.length() > 0 && filepath.equals(getCurrentUri())) {
                    showCacheState(CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
                String filepath = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (filepath != null && filepath.length() > 0 && filepath.equals(getCurrentUri())) {
                    // A non-empty message from the service is shown inside the error_message
                    // format. Otherwise the generic ERROR label appears.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheState(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filepath = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                if (filepath != null && filepath.length() > 0 && filepath.equals(getCurrentUri())) {
                    String status = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATUS");
                    if (status != null) {
                        // The status extra must name a CacheState constant, since Enum.valueOf
                        // throws for any other string.
                        CacheState cacheItemStatus = CacheState.valueOf(status);
                        showCacheState(cacheItemStatus);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Plays with the preferred play mode read in onStart, then calls the analytics title hook.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            playEpisode(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Receives the file downloader's progress, cancel and error broadcasts for the shown episode,
     * and keeps the status text, progress bar and menus in step with them.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filepath = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (filepath != null && filepath.length() > 0 && filepath.equals(getCurrentUri())) {
                    long progress = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.TOTAL_BYTES", 0);
                    // With a known total, the text shows bytes of total and the bar is drawn. Both
                    // counts go through TimeFormatter.toProgressValue so the maximum and the
                    // progress share one scale. An unknown total shows only the byte count.
                    if (total > 0) {
                        String progressOfTotal = TimeFormatter.formatByteProgress(context, progress, total,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(progressOfTotal);
                        int currentProgress = TimeFormatter.toProgressValue(progress);
                        int totalProgress = TimeFormatter.toProgressValue(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalProgress);
                            downloadProgress.setProgress(currentProgress);
                            // The bar hides itself once progress reaches the maximum, for example
                            // when both counts map to the same value at the end of the download.
                            downloadProgress.setVisibility(currentProgress < totalProgress ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String progressText = TimeFormatter.formatBytes(context, progress,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusText(progressText);
                    }
                    // Refreshed on every progress update, so the download and cancel entries
                    // follow the state the cache service reports.
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String filepath = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (filepath != null && filepath.length() > 0 && filepath.equals(getCurrentUri())) {
                    showCacheState(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR".equals(action)) {
                String filepath = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (filepath != null && filepath.length() > 0 && filepath.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheState(CacheState.ERROR);
                    }
                    // Failure and cancellation both remove the progress bar and restore the menus,
                    // so a new download can be offered.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }
}
