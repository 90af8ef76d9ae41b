/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * seek, stream, download, delete and share it. The activity binds to an audio playback service and
 * an audio cache service in onStart and releases both in onStop, and registers its local broadcast
 * receivers over the same span. Commands go out as service intents or direct calls on the bound
 * services. State, position, track and download changes come back as broadcasts, and each is acted
 * on only when it matches the shown track's URL or index. The playlist and trackIndex fields are
 * the shared state: most helpers compare the service's playlist and track index against them to
 * decide whether the service is playing what the screen shows. Seek positions are stored per URL
 * in the cache service, so a later play starts from the position the bar shows.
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
 * View references are looked up lazily with findViewById and cached in fields; service and
 * receiver fields are non-null only between onStart and onStop.
 */
public class Podcast11104_Episode extends MivorioActivity {
    /**
     * -1 means the index has not been looked up yet; onCreate fills it once, and showTrack reads
     * it when naming the app for analytics.
     */
    int analyticsId = -1;

    /**
     * Index into playlist of the episode on screen, or -1 when none is shown yet. showTrack sets
     * it only when the playlist holds an item at that index. It is saved under "Track" so a
     * recreated activity returns to the same episode.
     */
    private int trackIndex = -1;
    /**
     * Set just before bindService, so a second onStart or play request does not bind again while
     * the connection is still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested;
    /**
     * True only after onServiceConnected received a non-null service from the binder.
     */
    private boolean serviceBound;
    private AudioService audioService;
    /**
     * After the service connects this may become the very same instance the service holds, so
     * index changes the service makes show up here too.
     */
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareEnabled = true;
    /**
     * Starts as STREAM and is replaced from preferences on every onStart. startPlayback reads it
     * to decide whether an uncached remote episode is streamed or only downloaded.
     */
    private PlayMode playbackMode = PlayMode.STREAM;

    // Toggles the current time text while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each run shows the time if the flag is set and hides it otherwise, then flips the
            // flag, so runs alternate hidden and visible. Nothing happens until the time view has
            // been found.
            if (currentTimeText != null) {
                int visibility;
                if (titleBlinkVisible) {
                    visibility = View.VISIBLE;
                }
                else {
                    visibility = View.INVISIBLE;
                }
                currentTimeText.setVisibility(visibility);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Created on the thread that builds the activity, so the delayed status restore after a delete
     * runs on the UI thread where views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Last toolbar swatch colour applied to the controls and header backgrounds.
     */
    private int swatchColor;
    /**
     * Colour for the play and pause icons and the time, status, track and date texts;
     * applyTintColor overwrites it from the theme or the toolbar callback.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * Static switch for every download entry in both menus; while it is false no download items
     * are offered.
     */
    private static boolean downloadsEnabled = true;

    /**
     * One parent checker shared by all instances, used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * These cache-service flags work like the audio-service pair above: requested guards against
     * double binding, bound is set on connection.
     */
    private boolean cacheServiceBindRequested;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Obtained in onCreate; onStart registers the receivers with it and onStop unregisters them,
     * so broadcasts arrive only while the activity is started.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is null whenever its receiver is not registered; onStart uses that null
     * check to register each one only once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * All four items stay null until onCreateOptionsMenu runs, so every helper that touches them
     * checks for null first.
     */
    private MenuItem gotoTrackMenuItem;
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;

    /**
     * Phase of the blink; flipped on every blink timer tick.
     */
    private boolean titleBlinkVisible = false;

    /**
     * One listener of each kind is reused, so updatePlayPauseButtons can swap the listener on the
     * buttons area to match the playing state.
     */
    private Podcast11104_Episode.PlayClickListener playClickListener = new Podcast11104_Episode.PlayClickListener();
    private Podcast11104_Episode.PauseClickListener pauseClickListener = new Podcast11104_Episode.PauseClickListener();

    /**
     * Starts playback of the shown episode in the preferred play mode.
     */
    final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View v) {
            // The mode comes from preferences, so an uncached remote episode may download instead
            // of playing.
            startPlayback(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only when the service is on the shown track; pausePlayback checks that itself.
     */
    final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Reconciles the screen's playlist with the one already held by the playback service once the
     * bind completes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands the service back through a reference whose get() can yield null; in
            // that case the connection is ignored and serviceBound stays false.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;

            // The seek bar refresh runs before any playlist hand-over, so it compares against the
            // screen's playlist as it stood before this callback.
            refreshSeekBar();

            if (playlist != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    // An idle service with no playlist simply takes the screen's playlist and
                    // player type 2, the value the receivers and the adopt check below look for.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else {
                    // Take over the service's playlist if it matches; otherwise hand ours to an idle service
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        // Taking the service's own instance means later getCurrentIndex calls
                        // return the index the service is actually on.
                        playlist = newPlaylist;
                    }
                    else {
                        // A service busy preparing, playing or paused on another playlist keeps
                        // it; only a service in any other state is handed the screen's playlist.
                        if (newPlaylist.state != AudioService.PlaybackState.Preparing &&
                                newPlaylist.state != AudioService.PlaybackState.Playing &&
                                newPlaylist.state != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                // The options menu is rebuilt so the goto, download and delete items reflect the
                // now bound service.
                supportInvalidateOptionsMenu();
                // If the selected track is paused, blink the current time
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    // The item check guards against an index that matches but points at a
                    // different item in the service's copy.
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            }
            else {
                // With no playlist of its own, the screen adopts the service's playlist only if it
                // is non-empty, has player type 2, and was built for this activity. That means an
                // exact class-name match, or a class name that contains the playlist's
                // ownerName.
                Playlist newPlaylist = audioService.getPlaylist();
                // With no playlist of its own the screen follows the service, but only for a
                // non-empty playlist with player type 2.
                if (newPlaylist != null && newPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String className = getClass().getName();
                    if (className.equals(newPlaylist.activityClassName) || className.contains(newPlaylist.ownerName)) {
                        playlist = newPlaylist;
                        // The service's current index becomes the shown track, which also sets
                        // trackIndex and syncs the buttons.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Both playback references are dropped; every helper checks audioService for null, so
            // the screen degrades to cache-only information.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // cacheServiceBound is set even if the reference yields null, so onStop still unbinds
            // this connection.
            audioCacheService = (AudioCacheService)(binder.serviceReference.get());
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // These are the same two file names onStart reapplies on a restart and the LOADED
                // broadcast is matched against.
                audioCacheService.setActiveFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast11104_cache.dat");
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // The status line shows the cache state of the shown episode as soon as
                        // the cache is reachable.
                        updateCacheStatus(currentItem.uri);

                        // If the service is NOT playing currently-viewed item, restore the seek position from the cache
                        boolean servicePlayingCurrentItem = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.trackIndex == trackIndex;

                        if (!servicePlayingCurrentItem) {
                            // Seek position is taken from the cache only when the service is
                            // elsewhere; otherwise refreshSeekBar has the live position from the
                            // service.
                            restoreSeekProgress(currentItem.uri);
                        }
                    }
                    // Download, cancel and delete visibility depend on cache state, which was
                    // unknown until now.
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Reacts to progress, cancel and error broadcasts from the file downloader, but only for the
     * shown episode's URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();

            if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS".equals(strAction)) {
                String strFromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                // Empty or null URIs are ignored, and downloads of other episodes never touch this
                // screen.
                if (strFromUri != null && strFromUri.length() > 0) {
                    if (strFromUri.equals(getCurrentFileUrl())) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.TOTAL_BYTES", 0);
                        // With a known total the text reads as progress of the total and the bar
                        // is shown; a total of 0 means unknown, so only the byte count is shown.
                        if (totalBytes > 0) {
                            String text = TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusText(text);

                            // Both values go through the same conversion so the bar keeps the
                            // ratio of bytes. The bar hides itself once progress reaches the
                            // total, for example when progressValue equals totalValue.
                            int progressValue = TimeFormatter.toProgressValue(progressBytes);
                            int totalValue = TimeFormatter.toProgressValue(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalValue);
                                downloadProgress.setProgress(progressValue);
                                downloadProgress.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
                            }
                        }
                        else {
                            String text = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                            setStatusText(text);
                        }
                        // Cancel and download items may change while a download runs.
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED".equals(strAction)) {
                // Cancelled event
                String strFromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (strFromUri != null && strFromUri.length() > 0) {
                    if (strFromUri.equals(getCurrentFileUrl())) {
                        // A cancelled download clears the progress bar and leaves the CANCELLED
                        // label as the status.
                        showCacheState(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR".equals(strAction)) {
                // Error event
                String strFromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (strFromUri != null && strFromUri.length() > 0) {
                    if (strFromUri.equals(getCurrentFileUrl())) {
                        // A non-empty message is shown inside the error_message string; without
                        // one the generic ERROR label is shown.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        }
                        else {
                            showCacheState(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service events; each branch first checks that the event concerns the shown
     * episode or one of this screen's cache files.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();

            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(strAction)) {
                // Loaded event
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                // LOADED events for other cache files are ignored; once one of this screen's two
                // files is loaded, menu visibility can be computed.
                if (fileName != null) {
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast11104_cache.dat")) {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADING".equals(strAction)) {
                // Downloading event
                String strFromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (strFromUri != null && strFromUri.length() > 0) {
                    // A download starting only changes which menu items apply.
                    if (strFromUri.equals(getCurrentFileUrl())) {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(strAction) ||
                    "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(strAction)) {
                // Downloaded event
                String strFromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (strFromUri != null && strFromUri.length() > 0) {
                    if (strFromUri.equals(getCurrentFileUrl())) {
                        // A finished download, or one already cached, hides the progress bar,
                        // updates the menus and shows DOWNLOADED.
                        hideDownloadProgress();
                        updateMenuItems();
                        showCacheState(CacheItem.CacheState.DOWNLOADED);

                        if (audioCacheService != null && playlist != null) {
                            // Store the playing position with the state when the service has one
                            int playProgress = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
                            if (playProgress != -1) {
                                // Storing the live position with the new state keeps a later
                                // resume from the downloaded copy at the same spot.
                                audioCacheService.setProgressWithState(strFromUri, playProgress, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setState(strFromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(strAction)) {
                // Deleted event
                String strFromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (strFromUri != null && strFromUri.length() > 0) {
                    if (strFromUri.equals(getCurrentFileUrl())) {
                        // The deleted notice is temporary; the runnable below restores a normal
                        // status after 4500 milliseconds, that is 4.5 seconds.
                        setStatusText(context.getString(R.string.status_deleted));

                        // Restore status after a brief delay
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The restored status prefers live playback, PLAYING or
                                    // PAUSED, over the cache state; without a bound playback
                                    // service only the cache state is used.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheState(CacheItem.CacheState.PLAYING);
                                        }
                                        else if (audioService.isPaused()) {
                                            showCacheState(CacheItem.CacheState.PAUSED);
                                        }
                                        else {
                                            if (audioCacheService != null) {
                                                // The URL is read again when the runnable fires, so
                                                // if the user moved to another episode in the
                                                // meantime, that episode's state is shown.
                                                showCacheState(audioCacheService.getState(getCurrentFileUrl()));
                                            }
                                        }
                                    }
                                    else {
                                        if (audioCacheService != null) {
                                            showCacheState(audioCacheService.getState(getCurrentFileUrl()));
                                        }
                                    }
                                    // Menus are refreshed after the delay too, so Delete
                                    // disappears and Download can reappear.
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast is shown right away, independent of the delayed status
                        // restore.
                        Toast.makeText(Podcast11104_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(strAction)) {
                // Cancelled event
                String strFromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (strFromUri != null && strFromUri.length() > 0) {
                    if (strFromUri.equals(getCurrentFileUrl())) {
                        // Cancelling a cache download shows CANCELLED and updates the menu items.
                        showCacheState(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(strAction)) {
                // Error event
                String strFromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (strFromUri != null && strFromUri.length() > 0) {
                    if (strFromUri.equals(getCurrentFileUrl())) {
                        // The error text comes from the broadcast when present, otherwise from the
                        // ERROR label.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        }
                        else {
                            showCacheState(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(strAction)) {
                String status;
                // Status item exists
                String strFile = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                // This event names the episode in the FILE extra rather than FROM_URI.
                if (strFile != null && strFile.length() > 0) {
                    if (strFile.equals(getCurrentFileUrl())) {
                        // The status must be the exact name of a CacheState constant; valueOf
                        // throws IllegalArgumentException for any other text.
                        status = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATUS");
                        if (status != null) {
                            CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
                            showCacheState(cacheState);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors playback service broadcasts onto the seek bar, buttons, blinking time and status
     * line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();
            CacheItem.CacheState cacheState;
            if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(strAction)) {
                String state = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev476632.app434497.extra.CURRENT_ITEM");
                // Any state change that is not for this screen's playlist and shown track resets
                // the controls. The seek bar falls back to 0, then to the position saved in the
                // cache for the shown episode, with the play button showing and no blinking.
                if (playerType != 2 || playlist == null || currentItem == null ||
                        playlist.getCurrentIndex() != trackIndex || !currentItem.isSameAs(playlist.getCurrentItem())) {
                    resetSeekBar();
                    restoreSeekProgress(getCurrentFileUrl());
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    return;
                }
                // The state must be the exact name of a PlaybackState constant, or valueOf throws.
                AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(state);
                updatePlayPauseButtons(playState == AudioService.PlaybackState.Playing);
                if (playState == AudioService.PlaybackState.Playing) {
                    refreshSeekBar();
                    stopBlinking();
                    // A cache state such as DOWNLOADED wins over the PLAYING label; PLAYING is
                    // used only when the cache reports NONE or is not bound.
                    cacheState = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);

                    showCacheState(cacheState);
                }
                else if (playState == AudioService.PlaybackState.Paused) {
                    // Paused makes the current time blink and shows PAUSED without asking the
                    // cache.
                    startBlinking();
                    cacheState = CacheItem.CacheState.PAUSED;

                    showCacheState(cacheState);
                }
                else if (playState == AudioService.PlaybackState.Stopped) {
                    // Stopped rewinds the display to 0:00 and shows the cache state, or a blank
                    // status when that falls back to STOPPED.
                    resetSeekBar();
                    stopBlinking();
                    cacheState = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
                    showCacheState(cacheState);
                }
                else if (playState == AudioService.PlaybackState.Preparing) {
                    // While preparing, buffering is shown only for a remote episode with no cached
                    // copy; a cached or local episode keeps its previous status.
                    stopBlinking();
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            if (track.isRemote()) {
                                if (audioCacheService == null || !audioCacheService.isCacheAvailable(track.uri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }
                // Once playback really starts, the goto item is rechecked, since the service may
                // have moved to another track.
                if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                    updateGotoTrackMenu();
                }
            }
            else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(strAction)) {
                String strFile = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                // Positions for other files are ignored.
                if (isCurrentFile(strFile)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        // The bar and the time text track the service position, and the position
                        // is saved in the cache so a later visit or play resumes there.
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(strFile, seekPosition);
                    }
                }
            }
            else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(strAction)) {
            }
            else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(strAction)) {
                // This local variable shadows the field, so the comparison below names the field
                // through the outer instance.
                int trackIndex = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1);
                // The screen follows the service to a new track only when the service holds this
                // playlist and the track differs from the one shown.
                if (trackIndex != Podcast11104_Episode.this.trackIndex && isPlaylistActive()) {
                    showTrack(trackIndex);
                }
            }
            else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(strAction)) {
                // Errors are shown only while the playback service is bound.
                if (audioService != null) {
                    showCacheState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Skips ids already present in the menu, so repeated calls never list an item twice.
     */
    private static void addMenuItem(ContextMenu contextMenu, int itemId, int titleId) {
        if (contextMenu.findItem(itemId) == null) {
            contextMenu.add(0, itemId, 0, titleId);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class is set up first; the layout with the controls stub must already exist for
        // the lookups below.
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast11104_activity_title);
        // The controls stub is filled with the episode controls layout; NO_ID keeps the inflated
        // layout's own id instead of replacing it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and the buttons area all open the same context menu on a long press, built
        // in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

        // Look up the analytics id once
        if (analyticsId == -1) {
            analyticsId = AppUtils.getActivityIndex(this, "com.mivorio.dev476632.app434497.Podcast11104");
        }

        // A recreated activity gets back the episode index saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            // Restore now playing text
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // A track index from the launching intent is used only when no index is known yet; the
        // playlist is taken from the playlist manager.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast11104_PlaylistManager.getCurrentPlaylist();
                showTrack(newTrackIndex);
            }
        }

        // The banner goes into the content ad area; onDelayedAdLoad asks for it again later.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Make sure that the hardware volume controls adjust media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyTintColor to take the colour from the toolbar theme.
        applyTintColor(-1);
    }

    /**
     * Returns the cache's own state when it reports one, and otherwise the given default. For
     * example, a DOWNLOADED episode shows DOWNLOADED rather than PLAYING, and with no bound cache
     * service the default is returned.
     */
    private CacheItem.CacheState resolveCacheState(String fileUrl, CacheItem.CacheState defaultState) {
        CacheItem.CacheState state = audioCacheService != null
                ? audioCacheService.getState(fileUrl)
                : CacheItem.CacheState.NONE;
        if (state != CacheItem.CacheState.NONE) {
            return state;
        }
        return defaultState;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Colours the play and pause icons with SRC_IN so only their shapes take the colour, and sets
     * the same colour on the time, status, track and date texts. -1 means resolve the colour from
     * the toolbar theme.
     */
    private void applyTintColor(int tintColor) {
        if (tintColor == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            // If the theme attribute resolves to 0, the stored tint stays as it was and is applied
            // unchanged.
            if (themeResId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
                this.tintColor = tintColor;
            }
        }
        else {
            this.tintColor = tintColor;
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.tintColor);
        }
        TextView statusView = (TextView)findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(this.tintColor);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.tintColor);
        }
        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(this.tintColor);
        }
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.tintColor);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Without a bound cache service or a playlist the menu carries only its header, since
        // every entry depends on cache state.
        if (audioCacheService == null || playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        // An uncached remote episode gets the download, cancel and stream entries; a local, cached
        // or missing item falls through to the plain play entries below.
        if (item != null && item.isRemote() && !audioCacheService.isCacheAvailable(getCurrentFileUrl())) {
            // Download entries appear only when downloads are enabled and the episode is not
            // already queued, downloading, downloaded or playing.
            if (downloadsEnabled && canDownload(getCurrentFileUrl())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFileUrl())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            CacheItem.CacheState cacheState;

            // Allow stream
            cacheState = getCacheState(getCurrentFileUrl());
            // Stream is offered only when the episode is not already streaming, downloading,
            // downloaded, playing or paused.
            if (cacheState != CacheItem.CacheState.STREAMING &&
                    cacheState != CacheItem.CacheState.DOWNLOADING &&
                    cacheState != CacheItem.CacheState.DOWNLOADED &&
                    cacheState != CacheItem.CacheState.PLAYING &&
                    cacheState != CacheItem.CacheState.PAUSED) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }
            // Pause requires the service to be on the shown track and playing; Stop also accepts
            // paused.
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        else {
            // With no playback service, isPlayingCurrentTrack is false, so the condition is
            // settled before audioService is touched and Play is always added.
            if (audioService == null) {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }
        // Rewind appears only when the bar is past the start.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }
        // Delete is offered only for an episode with a cached copy.
        if (audioCacheService.isCacheAvailable(getCurrentFileUrl())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent fileIntent;
        switch (item.getItemId()) {
            // Download and play: a fresh request code keeps this pending intent from replacing one
            // made earlier for another download.
            case 11: {
                // Download and play
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        int nextRequestCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast11104.buildPlayPendingIntent(this, playlist, trackIndex, currentItem.title, nextRequestCode);
                        if (audioCacheService != null) {
                            // When the cache service is not bound, the same request is sent as a
                            // DOWNLOAD intent that carries the URL, an autoplay flag and the
                            // pending intent.
                            audioCacheService.startDownload(getCurrentFileUrl(), false, true, pendingIntent);
                        }
                        else {
                            fileIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            fileIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFileUrl());
                            fileIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                            fileIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(fileIntent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }

            // Download only, with no autoplay.
            case 12: {
                // Download
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUrl(), false);
                }
                else {
                    fileIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    fileIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFileUrl());
                    fileIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                    startService(fileIntent);
                }
                return true;
            }

            // Cancelling needs the bound cache service; when it is not bound the choice does
            // nothing.
            case 13: {
                // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            }

            // Delete goes through the bound service when possible, otherwise through a DELETE
            // intent that starts the cache service.
            case 19: {
                // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUrl());
                }
                else {
                    fileIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    fileIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFileUrl());
                    startService(fileIntent);
                }
                return true;
            }

            // Stream forces STREAM mode whatever the preference says.
            case 14: {
                // Stream
                startPlayback(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            }

            case 15: {
                // Play
                startPlayback(playbackMode);
                getActivityTitleForAnalytics();
                return true;
            }

            // Pause is sent only when the service is on the shown track.
            case 16: {
                // Pause
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            }

            case 17: {
                // Stop
                if (isPlaylistActive()) {
                    fileIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(fileIntent);
                }
                return true;
            }

            case 18: {
                // Rewind
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        Playlist service_playlist = playlist;
                        if (service_playlist != null) {
                            AudioItem file = service_playlist.getCurrentItem();
                            if (file != null) {
                                audioCacheService.setProgress(file.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Starts or queues the shown episode. Local and asset files always play. A remote, non-live
     * episode plays from cache if one exists, streams in STREAM mode, and otherwise is only
     * downloaded. Every play resumes from the seek bar's position.
     */
    private void startPlayback(PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            // The service is given this playlist and player type 2 before the PLAY intent, so the
            // track index in the intent refers to this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }

            final AudioItem track = playlist.getItem(trackIndex);

            if (track != null) {
                // Local and asset files play right away, starting at the bar position, which is
                // also saved to the cache.
                if (track.isLocalFile() || track.isAsset()) {
                    Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(track.uri, seekPosition);
                    }
                    showCacheState(CacheItem.CacheState.PLAYING);
                    startAndBind(intent);
                }
                else if (!track.isLiveStream() && track.isRemote()) {
                    // Start streaming, unless there is an offline version
                    if (audioCacheService != null) {
                        // A cached copy plays directly whatever the play mode is.
                        if (audioCacheService.isCacheAvailable(track.uri)) {
                            // play offline version
                            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(track.uri, seekPosition);
                            // The label is STREAMING only if the service is already streaming this
                            // same file; otherwise PLAYING.
                            CacheItem.CacheState cacheState = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                                    ? CacheItem.CacheState.STREAMING
                                    : CacheItem.CacheState.PLAYING;
                            showCacheState(cacheState);
                            startAndBind(intent);
                        }
                        else {
                            // In STREAM mode an uncached episode plays over the network; the label
                            // is PLAYING only if the service already plays this file from cache.
                            if (playMode == PlayMode.STREAM) {
                                Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(track.uri, seekPosition);
                                CacheItem.CacheState cacheState = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()
                                        ? CacheItem.CacheState.PLAYING
                                        : CacheItem.CacheState.STREAMING;
                                showCacheState(cacheState);
                                startAndBind(intent);
                            }
                            else {
                                // In the other mode the episode is only downloaded, and only if it
                                // is not already queued, downloading, downloaded or playing.
                                if (canDownload(track.uri)) {
                                    // Download only, don't play
                                    String fromFile = track.uri;
                                    if (fromFile != null && fromFile.length() > 0) {
                                        // The seek position is recorded first, so playing the
                                        // downloaded copy later starts where the bar was.
                                        if (StorageUtils.isDownloadAllowed()) {
                                            // Record the current seek position before starting the download
                                            audioCacheService.setProgress(track.uri, getSeekPosition());
                                            // A false return from startDownload means the download
                                            // did not start and is reported with a toast.
                                            if (!audioCacheService.startDownload(fromFile, true)) {
                                                Toast.makeText(Podcast11104_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG)
                                                        .show();

                                            }
                                        }
                                        else {
                                            Toast.makeText(Podcast11104_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // Remote episodes cannot be played or downloaded without the cache
                        // service, so a toast explains that.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * startService comes first so the playback service keeps running after this activity unbinds.
     * An already bound service only needs the seek bar refreshed; otherwise the bind result
     * arrives in audioServiceConnection.
     */
    private void startAndBind(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            refreshSeekBar();
        }
    }

    /**
     * The cache is marked PAUSED before the PAUSE intent goes out, so the status is already right
     * if the activity stops before the state broadcast arrives.
     */
    private void pausePlayback() {
        if (isPlayingCurrentTrack()) {
            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Shows exactly one of play and pause and points the buttons area click at the matching
     * action; true means playing, so pause shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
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

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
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
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.swatchColor);
            }
        }
        applyTintColor(tintColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11104_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Download is refused without a cache service and for episodes already queued, downloading,
     * downloaded or playing; any other state, NONE included, allows it.
     */
    private boolean canDownload(String fromfilename) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState cacheState = audioCacheService.getState(fromfilename);
        if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING || cacheState == CacheItem.CacheState.DOWNLOADED || cacheState == CacheItem.CacheState.PLAYING) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Fills the screen for the episode at index and makes it the shown track, then refreshes cache
     * status, seek position, menus and playback controls. An index with no item leaves the screen
     * and trackIndex unchanged.
     */
    private void showTrack(int index) {
        String trackTitle = "";
        String trackDetails = "";
        String trackDate = "";

        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(index);
            if (currentItem != null) {
                trackIndex = index;
                trackTitle = currentItem.title;
                trackDetails = currentItem.description;
                // Parsable dates show as a relative span such as minutes or days ago, abbreviated;
                // unparsable text is shown as given; an empty or null date hides the date view.
                if (currentItem.date != null && currentItem.date.length() > 0) {
                    Date date = DateParser.parse(currentItem.date);
                    Date now = new Date();
                    if (date != null) {
                        trackDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        // Not a standard date string, just show what it is, then
                        trackDate = currentItem.date;
                    }
                }

                TextView title = (TextView)findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(trackTitle);
                }

                String trackText;
                TextView track = (TextView)findViewById(R.id.track_text);
                // The position is one-based: trackIndex 2 in a playlist of 10 passes 3 and 10 to
                // the x_of_y string.
                if (trackIndex != -1 && playlist != null) {
                    trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (track != null) {
                        track.setText(trackText);
                        track.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (track != null) {
                        track.setVisibility(View.GONE);
                    }
                }

                TextView date = (TextView)findViewById(R.id.date_text);
                if (trackDate != null && trackDate.length() > 0) {
                    if (date != null) {
                        date.setText(trackDate);
                        date.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (date != null) {
                        date.setVisibility(View.GONE);
                    }
                }
                TextView descriptionText = (TextView)findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description shows the no_description text.
                    descriptionText.setText(trackDetails != null ? trackDetails : getString(R.string.no_description));
                }
                String artistStr = "";

                TextView tvArtistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView tvArtist = (TextView)findViewById(R.id.artist_text);
                if (artistStr.length() > 0) {
                    if (tvArtistHeading != null) {
                        tvArtistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (tvArtist != null) {
                        tvArtist.setText(artistStr);
                        tvArtist.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (tvArtistHeading != null) {
                        tvArtistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (tvArtist != null) {
                        tvArtist.setVisibility(View.GONE);
                    }
                }

                updateCacheStatus(currentItem.uri);

                // The download bar stays only while this episode is downloading.
                if (getCacheState(currentItem.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // The seek bar max is the duration in seconds times 1000, so a duration of 90
                // gives a max of 90000. A duration of 0 or less keeps the earlier total and max.
                if (currentItem.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(currentItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(currentItem.duration * 1000);
                    }
                }
                // A saved position of 0 leaves the bar as it was; see restoreSeekProgress.
                restoreSeekProgress(currentItem.uri);

                updateGotoTrackMenu();
                updateMenuItems();
                // Syncing with the service comes last, so a live state overrides the cache status
                // and position shown just above.
                syncWithService();

                // Analytics
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AppUtils.getAppName(this, analyticsId)).append(")");
            }
        }
    }

    /**
     * True when a bound service holds this playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return false;
    }

    private boolean isDownloading(String filename) {
        if (audioCacheService == null) {
            return false;
        }
        return audioCacheService.getState(filename) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares against the playlist's own current index, which follows the service once its
     * instance has been adopted.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Cancel is possible both for queued downloads and for running ones.
     */
    private boolean isQueuedOrDownloading(String filename) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState cacheState = audioCacheService.getState(filename);
        return cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    /* true if the service holds this playlist and is on the shown track */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * Null or empty URLs never match, even when the shown URL is also empty.
     */
    private boolean isCurrentFile(String fileUrl) {
        return fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl());
    }

    /**
     * Reports NONE when the cache service is not bound.
     */
    private CacheItem.CacheState getCacheState(String fileUrl) {
        if (audioCacheService != null) {
            return audioCacheService.getState(fileUrl);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Falls back to 0 when the seek bar view is missing.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its label.
     */
    private void showCacheState(CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY) {
                statusText.setText(state.getLabel(this));
            }
            else {
                statusText.setText("");
            }
        }
    }

    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * @return the URL of the shown track, or an empty string
     */
    private String getCurrentFileUrl() {
        String fileUrl = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                fileUrl = item.uri;
            }
        }
        return fileUrl;
    }

    /**
     * Does nothing while the cache service is not bound, so the previous status stays.
     */
    private void updateCacheStatus(String fileUrl) {
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getState(fileUrl);
            showCacheState(state);
        }
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only positive saved positions are applied; 0 leaves the bar and time as they were.
     */
    private void restoreSeekProgress(String item) {
        if (audioCacheService != null) {
            int seekPosition = audioCacheService.getProgress(item);
            if (seekPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.formatTime(seekPosition));
            }
        }
    }

    /**
     * Goto is offered when the service holds this playlist and its current track is not the shown
     * one; the menu is rebuilt only when the visibility actually changes.
     */
    private void updateGotoTrackMenu() {
        if (gotoTrackMenuItem != null) {
            boolean wasShowing = gotoTrackMenuItem.isVisible();
            boolean canShow = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (wasShowing != canShow) {
                gotoTrackMenuItem.setVisible(canShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Matches menu item visibility to the cache state of the shown episode and rebuilds the
     * options menu only when some item changed, so frequent progress broadcasts do not rebuild it
     * each time.
     */
    private void updateMenuItems() {
        boolean invalidated = false;
        if (audioCacheService != null && playlist != null) {
            String fromfilename = getCurrentFileUrl();
            AudioItem item = playlist.getItem(trackIndex);

            // Download options apply only to remote items that are not cached yet
            boolean shouldShow = item != null && item.isRemote() && !audioCacheService.isCacheAvailable(fromfilename);
            if (downloadMenuItem != null) {
                boolean wasShowing = downloadMenuItem.isVisible();
                // Download needs an uncached remote episode that canDownload allows.
                boolean canShow = shouldShow && canDownload(fromfilename);
                if (wasShowing != canShow) {
                    invalidated = true;
                    downloadMenuItem.setVisible(canShow);
                }
            }
            if (cancelDownloadMenuItem != null) {
                boolean wasShowing = cancelDownloadMenuItem.isVisible();
                // Here Cancel shows only while the state is DOWNLOADING.
                boolean canShow = shouldShow && isDownloading(fromfilename);
                if (wasShowing != canShow) {
                    invalidated = true;
                    cancelDownloadMenuItem.setVisible(canShow);
                }
            }
            if (deleteMenuItem != null) {
                boolean wasShowing = deleteMenuItem.isVisible();
                // Delete depends only on a cached copy existing, not on the item being remote.
                boolean canShow = audioCacheService.isCacheAvailable(getCurrentFileUrl());
                if (wasShowing != canShow) {
                    invalidated = true;
                    deleteMenuItem.setVisible(canShow);
                }
            }
        }
        else {
            // Without a cache service or playlist every cache item is hidden.
            if (downloadMenuItem != null) {
                if (downloadMenuItem.isVisible()) {
                    invalidated = true;
                    downloadMenuItem.setVisible(false);
                }
            }
            if (cancelDownloadMenuItem != null) {
                if (cancelDownloadMenuItem.isVisible()) {
                    invalidated = true;
                    cancelDownloadMenuItem.setVisible(false);
                }
            }
            if (deleteMenuItem != null) {
                if (deleteMenuItem.isVisible()) {
                    invalidated = true;
                    deleteMenuItem.setVisible(false);
                }
            }
        }
        if (invalidated) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * Brings the buttons, blink and status in line with the service's current state; it uses the
     * same state mapping as the STATE_CHANGED broadcast. Another track or playlist in the service
     * resets to the play button without blinking.
     */
    private void syncWithService() {
        if (audioService != null) {
            if (!isPlayingCurrentTrack()) {
                updatePlayPauseButtons(false);
                stopBlinking();
                return;
            }
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            CacheItem.CacheState cacheState;
            if (playbackState == AudioService.PlaybackState.Playing) {
                refreshSeekBar();
                stopBlinking();
                cacheState = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
                showCacheState(cacheState);
            }
            else if (playbackState == AudioService.PlaybackState.Paused) {
                startBlinking();
                cacheState = CacheItem.CacheState.PAUSED;
                showCacheState(cacheState);
            }
            else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();
                cacheState = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
                showCacheState(cacheState);
            }
            else if (playbackState == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (track.isRemote()) {
                            if (audioCacheService == null || !audioCacheService.isCacheAvailable(track.uri)) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves the bar and time back to the start.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Sync the seek bar and times with the service (or the cached position) and keep them updated while playing.
     */
    private void refreshSeekBar() {
        // Looked up again on every call, since onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }
        boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
        // A prepared service on the shown track supplies max, position and total time; otherwise
        // the cached position is shown, or 0 with no cache entry.
        if (audioService.isPrepared() && isCurrent) {
            seekBar.setMax(audioService.getDuration());
            int seekPosition = audioService.getPosition();
            String valStr;
            if (seekPosition > 0) {
                seekBar.setProgress(seekPosition);
                valStr = TimeFormatter.formatTime(seekPosition);
            }
            else {
                seekBar.setProgress(0);
                valStr = "0:00";
            }
            setCurrentTime(valStr);
            int len = audioService.getDuration();
            // A duration of 0 or less shows 0:00 as the total.
            valStr = len > 0 ? TimeFormatter.formatTime(len) : "0:00";
            setTotalTime(valStr);

            // While playing, progressUpdater takes over and repeats once a second.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
            if (audioCacheService != null && item != null) {
                int seekPosition = audioCacheService.getProgress(item.uri);

                String valStr;
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    valStr = TimeFormatter.formatTime(seekPosition);
                }
                else {
                    seekBar.setProgress(0);
                    valStr = "0:00";
                }
                setCurrentTime(valStr);
            }
            else {
                seekBar.setProgress(0);
            }
        }
        // A user drag seeks the service only when it is on the shown track, but the new position
        // is always saved in the cache, so the next play starts there.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.formatTime(progress));
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentFileUrl(), progress);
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
        // Pause shows only when the service is playing the shown track.
        updatePlayPauseButtons(audioService.isPlaying() && isCurrent);
    }

    /**
     * Starts the blink timer; its runnable alternates the current time between hidden and visible.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the timer and forces the time visible so it never stays hidden mid-blink; both happen
     * only once the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service position once a second while playing; when playback pauses or stops, the
     * chain ends and nothing reposts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                    // Positions are copied only when the service is on the shown track; the chain
                    // keeps running even when it is not.
                    if (isCurrent) {
                        int seekPosition = audioService.getPosition();
                        String valStr;
                        if (seekPosition > 0) {
                            seekBar.setProgress(seekPosition);
                            valStr = TimeFormatter.formatTime(seekPosition);
                        }
                        else {
                            seekBar.setProgress(0);
                            valStr = "0:00";
                        }
                        setCurrentTime(valStr);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        // The blink is stopped before teardown, which also leaves the time visible.
        stopBlinking();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast11104_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The shown index is restored in onCreate under the same key.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        // Picks the playlist and episode, binds both services, registers the receivers and
        // refreshes the seek bar. The order matters: showTrack runs before any service is bound,
        // and the connection callbacks later refresh with live data.
        super.onStart();

        if (playlist == null) {
            playlist = Podcast11104_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        showTrack(newTrackIndex);
                    }
                }
            }
        }

        // Get the playback mode
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // The playback service is only bound here, not started; BIND_AUTO_CREATE creates it if
        // needed, and the PLAYER_TYPE extra rides on the bind intent.
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheServiceBound) {
            if (!cacheServiceBindRequested) {
                cacheServiceBindRequested = true;
                // The cache service is both started and bound, with BIND_IMPORTANT, so it outlives
                // this activity's binding.
                Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
                startService(intent);
                bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            }
        }
        else {
            // When the cache binding survives, the active and preloaded files are set again, as
            // the connection callback would do.
            if (audioCacheService != null) {
                audioCacheService.setActiveFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast11104_cache.dat");
            }
        }

        // Each receiver is registered only once per start; onStop unregisters it and clears the
        // field.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
            // Only broadcasts with the default category reach these receivers.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast11104_Episode.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new Podcast11104_Episode.FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new Podcast11104_Episode.AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
        // Shows the cached or live position right away; when services connect later, they refresh
        // it again.
        refreshSeekBar();
    }

    @Override
    public void onStop() {
        // Saves the cache, unbinds both services and unregisters the receivers, undoing onStart.
        super.onStop();

        // The cache is saved before the binding is dropped, while audioCacheService may still be
        // set.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // A bind still pending is unbound too, since bindService was already called for it.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            // Unregister from player state updates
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

        // Clearing these forces the next use to look the views up again with findViewById.
        statusText = null;
        seekBar = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Save any menu items we need to show/hide
        gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);
        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        // The base class finishes the menu with the inflater passed along.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update visibility of the Goto Track item based on current track
        if (gotoTrackMenuItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentPlaylistTrackIndex = playlist.getCurrentIndex();
                // Goto appears only when the service holds this playlist, the playlist has a
                // current track, and that track is not the one shown.
                gotoTrackMenuItem.setVisible(isCurrentPlaylist && currentPlaylistTrackIndex != -1 && currentPlaylistTrackIndex != trackIndex);
            }
            else {
                gotoTrackMenuItem.setVisible(false);
            }
        }

        // Without downloads enabled, a cache service or a playlist, every cache item is hidden.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String fromfilename = getCurrentFileUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean shouldShow = item != null && item.isRemote() && !audioCacheService.isCacheAvailable(fromfilename);
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(shouldShow && canDownload(fromfilename));
            }
            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(shouldShow && isQueuedOrDownloading(fromfilename));
            }
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(audioCacheService.isCacheAvailable(getCurrentFileUrl()));
            }
        }
        else {
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(false);
            }
            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(false);
            }
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }

            case R.id.goto_current_track: {
                // Goto shows the playlist's current track, or a toast when it has none or there is
                // no playlist.
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                        return true;
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }

            case R.id.share: {
                // Share text is built as title, details in parentheses, then URL; with artist A
                // and album B it reads "T (A, B) url". Details follow the order artist, album,
                // date, and the date appears only when it parses.
                String text = "";
                String title = getTitle().toString();

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        String itemTitle = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String date = currentItem.date;

                        boolean haveArtist = artist != null && artist.length() > 0;
                        boolean haveAlbum = album != null && album.length() > 0;
                        boolean haveDate = date != null && date.length() > 0;

                        if (haveArtist || haveAlbum || haveDate) {
                            itemTitle += " (";
                            if (haveArtist) {
                                itemTitle += artist;
                                if (haveAlbum) {
                                    itemTitle += ", " + album;
                                }
                                if (haveDate) {
                                    Date dt = DateParser.parse(date);
                                    if (dt != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (haveAlbum) {
                                itemTitle += album;
                                if (haveDate) {
                                    Date dt = DateParser.parse(date);
                                    if (dt != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (haveDate) {
                                Date dt = DateParser.parse(date);
                                if (dt != null) {
                                    itemTitle += DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            itemTitle += ")";
                        }
                        text = itemTitle + " " + currentItem.uri;
                    }
                    // With a playlist but no item at trackIndex, the shared title becomes the
                    // empty text; with no playlist it stays the activity title.
                    title = text;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text goes out as a plain-text send intent, wrapped in the listening_to
                // string.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
            }

            case R.id.rewind: {
                // Same rewind as the context menu: the service seeks to 0 and the cached position
                // of the playlist's current item is reset.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        Playlist service_playlist = playlist;
                        if (service_playlist != null) {
                            AudioItem file = service_playlist.getCurrentItem();
                            if (file != null) {
                                audioCacheService.setProgress(file.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }

            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            }

            case R.id.download: {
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
            }

            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUrl());
                }
                else {
                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            }

            case R.id.stop: {
                // Stop is sent only when the service holds this playlist.
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
}
