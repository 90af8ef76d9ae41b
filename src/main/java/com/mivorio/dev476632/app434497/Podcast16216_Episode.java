/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services: an audio service that plays, and a cache service that downloads,
 * deletes and keeps per-file state and playback position. onStart binds both services and
 * registers three local broadcast receivers. Those broadcasts and the ServiceConnection callbacks
 * keep the seek bar, play/pause buttons, status line and menus in step with the episode at
 * trackIndex. Button, context-menu and options-menu actions call a bound service directly, or send
 * it an intent when it is not bound yet. onStop unbinds and unregisters everything.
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

public class Podcast16216_Episode extends MivorioActivity {

    /**
     * Reacts to cache service broadcasts. Every branch except LOADED acts only when the
     * broadcast's URI equals getCurrentFile(), so news about other episodes in the playlist leaves
     * this screen untouched.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            // LOADED carries a cache file name, not an episode URI. It is matched against the two
            // cache files that the cache connection and onStart pass to setActiveFile and
            // preloadFile, so the menu is refreshed once either file has been read.
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast16216_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // A finished or already-cached download no longer needs the progress bar. The
                    // menus switch from download and cancel to delete, and the status line shows
                    // DOWNLOADED.
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheState.DOWNLOADED);
                    if (fromUri != null) {
                        // When the audio service is on this exact track, the live position is
                        // stored together with the DOWNLOADED state, so the saved progress matches
                        // where playback is. getPosition() returning -1 means no position is
                        // available, so then only the state is written.
                        if (cacheService != null && playlist != null) {
                            if (isCurrentPlaying()) {
                                int currentPosition = audioService.getPosition();
                                if (currentPosition != -1) {
                                    cacheService.setProgressWithState(fromUri, currentPosition, CacheState.DOWNLOADED);
                                } else {
                                    cacheService.setState(fromUri, CacheState.DOWNLOADED);
                                }
                            } else {
                                cacheService.setState(fromUri, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                // The deleted message is shown at once. After 4.5 seconds the runnable replaces it
                // with PLAYING or PAUSED when the audio service is in that state, and otherwise
                // with the cache service's state for the file. It then refreshes the menu items.
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheState.PAUSED);
                                    } else {
                                        if (cacheService != null) {
                                            setStatusText(cacheService.getState(getCurrentFile()));
                                        }
                                    }
                                } else {
                                    if (cacheService != null) {
                                        setStatusText(cacheService.getState(getCurrentFile()));
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast16216_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                // A cancelled download shows the CANCELLED label and lets updateMenuItems bring
                // back the download entry, since canDownload accepts that state.
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    setStatusText(CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                // A non-empty error message from the service is shown inside the error_message
                // string. Without one, the generic ERROR label from CacheState is used instead.
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                // The STATUS extra holds a CacheState constant name. A null status is skipped, and
                // a name that matches no constant makes valueOf throw IllegalArgumentException.
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    String status = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATUS");
                    if (status != null) {
                        CacheState state = CacheState.valueOf(status);
                        setStatusText(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Attached to the pause button, and to the buttons container while playback runs, by
     * updatePlayPauseButtons.
     */
    final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Starts playback in playMode. onStart reads that mode from preferences, and it is STREAM
     * until then.
     */
    final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View view) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Mirrors audio service broadcasts onto this screen. onStart registers it for STATE_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev476632.app434497.extra.CURRENT_ITEM");
                // A state broadcast counts only if it comes from player type 2 and the service's
                // current item is this screen's track. Otherwise the episode is shown as idle at
                // its stored progress. Example: the service moves to track 4 while track 3 is
                // shown, so the bar drops to track 3's saved position and the play button returns.
                if (playerType != 2 || playlist == null || item == null || playlist.getCurrentIndex() != trackIndex
                        || !item.isSameAs(playlist.getCurrentItem())) {
                    resetProgress();
                    restoreProgress(getCurrentFile());
                    updatePlayPauseButtons(false);
                    stopBlinking();
                } else {
                    // Playing restarts the once-per-second seek bar updates and shows the cache
                    // state if there is one. Paused makes the current time blink. Stopped zeroes
                    // the bar. Preparing shows buffering only for remote items that have no cached
                    // copy.
                    PlaybackState aState = AudioService.PlaybackState.valueOf(state);
                    updatePlayPauseButtons(aState == PlaybackState.Playing);
                    if (aState == PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        setStatusText(resolveCacheStatus(getCurrentFile(), CacheState.PLAYING));
                        updateGotoTrackItem();
                    } else if (aState == PlaybackState.Paused) {
                        startBlinking();
                        setStatusText(CacheState.PAUSED);
                    } else if (aState == PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        setStatusText(resolveCacheStatus(getCurrentFile(), CacheState.STOPPED));
                    } else if (aState == PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null && currentItem.isRemote()
                                    && (cacheService == null || !cacheService.isCacheAvailable(currentItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                // Each position report for the episode shown moves the bar and saves the position
                // in the cache service. Reopening the episode later therefore starts from the last
                // reported point.
                if (isNowPlaying(file)) {
                    int position = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(file, position);
                    }
                }

            } else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
                    || !"com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
                // By the condition above, every action other than TRACK_CHANGED lands here. Of
                // those actions only ERROR changes the screen, and only while the audio service is
                // bound.
                if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action) && audioService != null) {
                    setStatusText(CacheState.ERROR);
                }
            } else {
                // A missing index reads as -1. The screen follows the service to the new track
                // only when that track differs from the one shown and the service is playing this
                // screen's playlist.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlaylistActive()) {
                    showTrack(newTrackIndex);
                }
            }
        }
    }

    /**
     * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back.
     */
    private static final String EXTRA_TRACK = "Track";
    /**
     * Item ids for the context menu that onCreateContextMenu builds and onContextItemSelected
     * dispatches. addMenuItem uses them to avoid adding the same entry twice.
     */
    private static final int contextItem_CancelDownload = 13;
    private static final int contextItem_Delete = 19;
    private static final int contextItem_Download = 12;
    private static final int contextItem_DownloadAndPlay = 11;
    private static final int contextItem_Pause = 16;
    private static final int contextItem_Play = 15;
    private static final int contextItem_Rewind = 18;
    private static final int contextItem_Stop = 17;
    private static final int contextItem_Stream = 14;
    /**
     * Static and never assigned elsewhere in this class, so every instance sees true. It gates the
     * download entries in the context menu and the options menu.
     */
    private static boolean downloadsEnabled = true;
    /**
     * One ParentChecker shared by all instances of this screen and used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 until onCreate looks up this activity's index. showTrack passes it to
     * AppUtils.getAppName.
     */
    int activityId;
    /**
     * Visibility that the blink runnable applies on its next tick. It flips on every tick, so the
     * current time alternates between shown and hidden.
     */
    private boolean blinkVisible;
    private BlinkTimer blinker;
    private View buttonsView;
    private ImageButton playButton;
    private PlayClickListener playClickListener;
    /**
     * STREAM from the constructor, then replaced in onStart by the preferred mode. The play button
     * and the context Play entry use it; the Stream entry ignores it.
     */
    private PlayMode playMode;
    private PauseClickListener pauseClickListener;
    private ImageButton pauseButton;

    private ProgressBar downloadProgress;

    /**
     * Options menu items captured in onCreateOptionsMenu. They stay null until the menu exists,
     * which is why updateMenuItems, updateGotoTrackItem and onPrepareOptionsMenu check them for
     * null first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private MenuItem gotoTrackItem;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;

    /**
     * Set to true in the constructor and never changed, so the share item is kept and always shown
     * as an action.
     */
    private boolean showShareAction;
    /**
     * Background colour from the toolbar swatch. Only onToolbarSwatchReady sets it, and only for a
     * colour other than -1.
     */
    private int toolbarColor;

    /**
     * Receives the audio service. The binder exposes the service through a reference whose get()
     * may return null, and in that case nothing is marked as bound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService != null) {
                serviceBound = true;
                updateSeekBar();
                // With its own playlist, the screen hands the list to an idle service. When both
                // describe the same playlist, it adopts the service's instance so both share the
                // current index and state. A different playlist is replaced only when that list is
                // not preparing, playing or paused, which leaves other playback running.
                if (playlist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else {
                        if (playlist.isSamePlaylist(currentPlaylist)) {
                            playlist = currentPlaylist;
                        } else if (!(currentPlaylist.state == PlaybackState.Preparing || currentPlaylist.state == PlaybackState.Playing || currentPlaylist.state == PlaybackState.Paused)) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                    // Invalidating the menu makes onPrepareOptionsMenu recompute the goto,
                    // download, cancel and delete items now that the service is known.
                    supportInvalidateOptionsMenu();
                    // A track the service left paused starts blinking again when the screen
                    // reconnects to it. The item comparison confirms that the service is on the
                    // same item, not merely on the same index.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                } else {
                    // Without its own playlist, the screen adopts the service's playlist only if
                    // it belongs to player type 2 and names this activity class, either exactly or
                    // through ownerName. It then shows the service's current track.
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        String className = Podcast16216_Episode.this.getClass().getName();
                        if (className.equals(currentPlaylist.activityClassName) || className.contains(currentPlaylist.ownerName)) {
                            playlist = currentPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // When the connection is lost, serviceBindRequested stays true, so onStart does not
            // bind again until onStop has unbound and cleared both flags.
            serviceBound = false;
            audioService = null;
        }
    };
    /**
     * Null until the audio connection delivers the service, and null again after a disconnect or
     * onStop. Code that uses it checks it, or checks isPlaylistActive or isCurrentPlaying, first.
     */
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Built in the constructor. updateSeekBar posts it on the seek bar, and it reposts itself
     * every second while playback continues.
     */
    private Runnable progressUpdater;
    private Playlist playlist;
    private SeekBar seekBar;
    private boolean serviceBound;
    /**
     * Created in the constructor on the thread that builds the activity. It is used only to delay
     * restoring the status line after a deletion.
     */
    private final Handler handler;

    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Starting tint for the controls and their texts until applyTint replaces it with the theme's
     * text colour or a swatch colour.
     */
    private int tintColor = -536870913;
    /**
     * cacheBound turns true in the cache connection callback. cacheBindRequested, like
     * serviceBindRequested for the audio service, stops onStart from binding a second time between
     * bindService and that callback.
     */
    private boolean cacheBound;

    private AudioCacheService cacheService;
    private boolean cacheBindRequested;
    private boolean serviceBindRequested;

    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Index into playlist of the episode shown. -1 means none, and showTrack sets it only for an
     * index that has an item.
     */
    private int trackIndex = -1;

    /**
     * Receives the cache service and brings the screen up to date with the shown file's cached
     * state and stored position.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                // Makes audio_cache.dat the active cache and preloads this podcast's own cache
                // file. onStart repeats both calls when the service is already bound.
                cacheService.setActiveFile("audio_cache.dat");
                cacheService.preloadFile("Podcast16216_cache.dat");
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        refreshStatus(currentItem.uri);
                        // Stored progress is restored only when the audio service is not on this
                        // exact track. Otherwise the live position that updateSeekBar reads from
                        // the service wins over the stored one.
                        if (audioService == null
                                || !(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)) {
                            restoreProgress(currentItem.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the service makes status, menu and download helpers fall back to their
            // no-cache answers: NONE, false or hidden items.
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Current bar value, used as the start offset for playback and stored before a download. It is
     * 0 when the layout has no seek bar.
     */
    private int getSeekProgress() {
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            return seekBar.getProgress();
        }
        return 0;
    }


    /**
     * Handles byte-level progress, cancellation and errors from the downloader. Only broadcasts
     * for the episode shown change the screen.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.TOTAL_BYTES", 0);
                    // With a known total, the status shows the x-of-y text, both byte counts go
                    // through toProgressValue to become the bar's progress and maximum, and the
                    // bar hides once progress reaches the maximum. With a total of 0 or less, only
                    // the downloaded byte count is shown.
                    if (totalBytes > 0) {
                        String text = TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(text);
                        int position = TimeFormatter.toProgressValue(progressBytes);
                        int maxPosition = TimeFormatter.toProgressValue(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(maxPosition);
                            downloadProgress.setProgress(position);
                            downloadProgress.setVisibility(position < maxPosition ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String text = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(text);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusText(CacheState.CANCELLED);
                    // Cancelled and failed downloads hide the progress bar, so no stale partial
                    // bar stays on screen.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Sets the defaults that onCreate and onStart rely on: no activity index, STREAM play mode and
     * the share action shown. It also builds the runnables and listeners that later code only
     * posts or attaches.
     */
    public Podcast16216_Episode() {
        this.activityId = -1;
        this.handler = new Handler();
        this.showShareAction = true;
        this.playMode = PlayMode.STREAM;
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                // The body runs only while the service is playing or paused, and it writes the
                // position only for this screen's track. It reposts itself after 1000 ms only
                // while playback continues, so a pause or stop ends the loop after at most one
                // more tick.
                if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                    boolean isFile = false;
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isFile = true;
                    }
                    if (isFile && audioService.trackIndex == trackIndex) {
                        int position = audioService.getPosition();
                        // Any position that is not positive, such as 0 or -1, shows as 0:00 with
                        // an empty bar.
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.formatTime(position));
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
        // Toggles the current time on and off while playback is paused.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                View timeCurrent = timeCurrentText;
                if (timeCurrent != null) {
                    if (blinkVisible) {
                        timeCurrent.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrent.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
        this.playClickListener = new PlayClickListener();
        this.pauseClickListener = new PauseClickListener();
    }

    /**
     * Looks the seek bar up lazily. onStop clears the cached view, and the next call finds it
     * again.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    /**
     * Prefers the cache's view of the file over the playback fallback. A DOWNLOADED file that
     * starts playing reports DOWNLOADED. A file in state NONE, or any file while no cache service
     * is bound, reports the fallback, for example PLAYING.
     */
    private CacheState resolveCacheStatus(String file, CacheState fallback) {
        CacheState status = cacheService != null ? cacheService.getState(file) : CacheState.NONE;
        if (status != CacheState.NONE) {
            return status;
        }
        return fallback;
    }

    /**
     * -1 asks for the toolbar theme's text colour; if the theme attribute resolves to 0, the
     * previous tintColor stays. The colour tints the play and pause icons with SRC_IN, which keeps
     * each icon's shape but replaces its colour. It also colours the current-time, status,
     * total-time, track and date texts.
     */
    private void applyTint(int color) {
        if (color == -1) {
            int themeResource = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResource));
            }
        } else {
            tintColor = color;
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Starts the service, then binds only if not already bound. When the service is already bound,
     * no connection callback will follow, so the seek bar is refreshed here instead.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!this.serviceBound) {
            this.serviceBindRequested = true;
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updateSeekBar();
    }

    /**
     * Adds an entry only if its id is not yet in the menu, so several calls for the same id leave
     * one entry.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleRes) {
        MenuItem item = menu.findItem(itemId);
        if (item == null) {
            menu.add(0, itemId, 0, titleRes);
        }
    }

    /**
     * STOPPED and READY blank the status line. Every other state shows its label from
     * CacheState.getLabel.
     */
    private void setStatusText(CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state == CacheState.STOPPED || state == CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Decides between playing now and downloading first. Local files and assets play directly.
     * Remote, non-live items play at once when cached or in STREAM mode; in any other mode they
     * start a download flagged to play later, and no play intent is sent. Live streams, and items
     * that are neither local, asset nor remote, leave doStream false, so nothing is sent for them.
     */
    private void startPlayback(PlayMode mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The playlist, player type 2 and cache use are set before the PLAY intent goes
                // out. The service then plays from this screen's list, and its broadcasts pass the
                // player-type check in AudioServiceReceiver.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }
            AudioItem loadedItem = playlist.getItem(trackIndex);
            if (loadedItem != null) {
                boolean doStream = false;
                CacheState playStatus = CacheState.PLAYING;
                if (loadedItem.isLocalFile()) {
                    doStream = true;
                } else {
                    if (loadedItem.isAsset()) {
                        doStream = true;
                    } else {
                        if (!loadedItem.isLiveStream() && loadedItem.isRemote()) {
                            if (cacheService != null) {
                                if (cacheService.isCacheAvailable(loadedItem.uri)) {
                                    doStream = true;
                                    // For a cached file, the label is STREAMING only if the
                                    // service is already on this file and streaming it, and
                                    // PLAYING otherwise. For an uncached file in STREAM mode, the
                                    // next branch shows PLAYING only if the service already plays
                                    // this file from cache, and STREAMING otherwise.
                                    playStatus = (audioService != null && isNowPlaying(audioService.getCurrentItem().uri)
                                            && audioService.isStreaming()) ? CacheState.STREAMING : CacheState.PLAYING;
                                } else {
                                    if (mode == PlayMode.STREAM) {
                                        doStream = true;
                                        playStatus = (audioService != null && isNowPlaying(audioService.getCurrentItem().uri)
                                                && audioService.isPlayingFromCache()) ? CacheState.PLAYING : CacheState.STREAMING;
                                    } else {
                                        // Start downloading, then play.
                                        if (this.canDownload(loadedItem.uri)) {
                                            String currentFile = loadedItem.uri;
                                            if (currentFile != null && currentFile.length() > 0) {
                                                if (StorageUtils.isExternalStorageAvailable()) {
                                                    // The bar position is stored for the file before the
                                                    // download starts, so the position stays recorded
                                                    // while the file downloads. A false return from
                                                    // startDownload is reported with a toast.
                                                    cacheService.setProgress(loadedItem.uri, getSeekProgress());
                                                    if (!cacheService.startDownload(currentFile, true)) {
                                                        Toast.makeText(this, R.string.error_unable_to_start_download,
                                                                Toast.LENGTH_LONG).show();
                                                    }
                                                } else {
                                                    Toast.makeText(this,
                                                            R.string.error_external_storage_not_available,
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Error: no cache service available.
                                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                // The track, player type 2 and the bar position travel in the PLAY intent, so a
                // track starts where its bar sits. The same position is stored in the cache before
                // the service is started.
                if (doStream) {
                    Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(),
                            AudioService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                    int seekProgress = getSeekProgress();
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekProgress);
                    if (cacheService != null) {
                        cacheService.setProgress(loadedItem.uri, seekProgress);
                    }
                    setStatusText(playStatus);
                    startAudioService(intent);
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. The shared buttons container gets the listener
     * that matches the visible button, so a tap anywhere on it toggles playback.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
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
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false without a cache service, or when the file is QUEUED, DOWNLOADING, DOWNLOADED
     * or PLAYING. Any other state, such as NONE, CANCELLED or ERROR, allows a new download.
     */
    private boolean canDownload(String fileName) {
        if (cacheService == null) {
            return false;
        }
        CacheState state = cacheService.getState(fileName);
        if (state == CacheState.QUEUED
                || state == CacheState.DOWNLOADING
                || state == CacheState.DOWNLOADED
                || state == CacheState.PLAYING) {
            return false;
        }
        return true;
    }

    /**
     * Compares with the episode shown, not with what the service plays. A null or empty file never
     * matches, so the empty string from getCurrentFile matches nothing.
     */
    private boolean isNowPlaying(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }

    /**
     * Fills every view for the item at index and resyncs with the services. An index with no item
     * leaves both the screen and trackIndex unchanged.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String date = "";
                // A date that DateParser can read is shown relative to now, in abbreviated form at
                // minute resolution. A date it cannot read is shown as stored, and a missing date
                // hides the date view.
                if (item.date != null && item.date.length() > 0) {
                    Date dateValue = DateParser.parse(item.date);
                    Date now = new Date();
                    if (dateValue != null) {
                        date = DateUtils.getRelativeTimeSpanString(dateValue.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.date;
                    }
                }
                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }
                TextView textView2 = (TextView) findViewById(R.id.track_text);
                // The counter is 1-based. For example, trackIndex 0 in a 12-item playlist fills
                // the x_of_y string with 1 and 12.
                if (trackIndex != -1 && playlist != null) {
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (textView2 != null) {
                        textView2.setText(trackText);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else if (textView2 != null) {
                    textView2.setVisibility(View.GONE);
                }
                textView = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (textView != null) {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description is replaced by the no_description string, so the
                    // description view is never left empty.
                    textView.setText(description != null ? description : getString(R.string.no_description));
                }
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                final TextView artistText = (TextView) findViewById(R.id.artist_text);
                if ("".length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText("");
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                // The status line shows the file's cached state. The download bar stays only for a
                // DOWNLOADING file and is otherwise hidden until the next PROGRESS broadcast.
                refreshStatus(item.uri);
                if (getCacheStatus(item.uri) != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // Item duration is in seconds, while the bar counts milliseconds: 1800 s gives a
                // maximum of 1,800,000. A duration of 0 leaves the previous total and maximum in
                // place.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Stored progress is applied first. syncWithService then overrides the buttons,
                // bar and status if the service is on this track.
                restoreProgress(item.uri);
                updateGotoTrackItem();
                updateMenuItems();
                syncWithService();
                getActivityTitleForAnalytics();
                new StringBuilder().append("Podcast (").append(AppUtils.getAppName(this, activityId)).append(")");
            }
        }
    }

    /**
     * True when the service is bound and plays this screen's playlist, whichever track of it is
     * current.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void refreshStatus(String file) {
        if (cacheService != null) {
            setStatusText(cacheService.getState(file));
        }
    }

    /**
     * Finds the download bar lazily, because the receivers and showTrack may call this before any
     * PROGRESS broadcast has looked it up.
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
     * Only a stored position above 0 moves the bar, and 0 leaves the bar as it was. This is why
     * the reset path in AudioServiceReceiver calls resetProgress before this method.
     */
    private void restoreProgress(String file) {
        if (cacheService != null) {
            int pos = cacheService.getProgress(file);
            if (pos > 0 && getSeekBar() != null) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.formatTime(pos));
            }
        }
    }

    /**
     * Compares only indexes, and uses the playlist's own current index rather than the service's.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * The goto item is visible only when the service is bound, a track is shown, the service plays
     * this playlist and that playlist's current index differs from the shown one. For example,
     * showing track 2 while track 5 plays makes it visible. The menu is invalidated only when
     * visibility changes.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean isVisible = gotoTrackItem.isVisible();
            boolean canGoto = (audioService == null || trackIndex == -1 || !isPlaylistActive() || isCurrentTrack()) ? false : true;
            if (isVisible != canGoto) {
                gotoTrackItem.setVisible(canGoto);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String time) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(time);
        }
    }

    /**
     * Used by the context menu's cancel entry and by onPrepareOptionsMenu. QUEUED counts here too,
     * unlike isDownloading, which updateMenuItems uses.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        if (cacheService == null) {
            return false;
        }
        CacheState state = cacheService.getState(fileName);
        return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
    }

    private boolean isDownloading(String fileName) {
        if (cacheService == null) {
            return false;
        }
        return cacheService.getState(fileName) == CacheState.DOWNLOADING;
    }

    /**
     * True when the service holds this playlist and its track index equals the shown one, whatever
     * the playback state. Callers check isPlaying or isPaused separately.
     */
    private boolean isCurrentPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
    }

    private CacheState getCacheStatus(String file) {
        if (cacheService != null) {
            return cacheService.getState(file);
        }
        return CacheState.NONE;
    }

    /**
     * Pauses only when the service is on this screen's track. The file is marked PAUSED in the
     * cache before PAUSE is sent, so the state is recorded without waiting for the STATE_CHANGED
     * broadcast.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == this.trackIndex) {
            if (cacheService != null) {
                cacheService.setState(this.getCurrentFile(), CacheState.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Shows free text in the status line, such as byte progress, buffering or error messages, in
     * place of a CacheState label.
     */
    private void setStatusMessage(String status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(status);
        }
    }

    /**
     * URI of the episode shown, or an empty string when there is no playlist or no item at
     * trackIndex. The receivers compare broadcast URIs against this value.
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

    /**
     * An incremental form of onPrepareOptionsMenu's download logic: only items whose visibility
     * differs are changed, and the menu is invalidated at most once. Without a cache service or a
     * playlist, all three items are hidden.
     */
    private void updateMenuItems() {
        boolean needsRefresh = false;
        if (cacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needsRefresh = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needsRefresh = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needsRefresh = true;
            }
        } else {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isExternal = false;
            // Download and cancel apply only to remote items that are not already cached.
            if (item != null && item.isRemote() && !cacheService.isCacheAvailable(file)) {
                isExternal = true;
            }
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean canDownload = isExternal && canDownload(file);
                if (isVisible != canDownload) {
                    downloadItem.setVisible(canDownload);
                    needsRefresh = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean canCancel = isExternal && isDownloading(file);
                if (isVisible != canCancel) {
                    cancelDownloadItem.setVisible(canCancel);
                    needsRefresh = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                // Delete depends only on a cached copy of the file existing.
                boolean canDelete = cacheService.isCacheAvailable(this.getCurrentFile());
                if (isVisible != canDelete) {
                    deleteItem.setVisible(canDelete);
                    needsRefresh = true;
                }
            }
        }
        if (needsRefresh) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(time);
        }
    }

    /**
     * Reads the service's state directly instead of waiting for a broadcast, and applies the same
     * per-state handling as STATE_CHANGED in AudioServiceReceiver. When the service is on another
     * track, the screen shows the play button with the time not blinking.
     */
    private void syncWithService() {
        if (audioService != null) {
            if (!isCurrentPlaying()) {
                updatePlayPauseButtons(false);
                stopBlinking();
                return;
            }
            updatePlayPauseButtons(audioService.isPlaying());
            PlaybackState state = audioService.getPlaybackState();
            if (state == PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
                setStatusText(resolveCacheStatus(this.getCurrentFile(), CacheState.PLAYING));
            } else if (state == PlaybackState.Paused) {
                startBlinking();
                setStatusText(CacheState.PAUSED);
            } else if (state == PlaybackState.Stopped) {
                resetProgress();
                stopBlinking();
                setStatusText(resolveCacheStatus(this.getCurrentFile(), CacheState.STOPPED));
            } else if (state == PlaybackState.Preparing) {
                this.stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && (cacheService == null || !cacheService.isCacheAvailable(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Zeroes the bar and the current time. Callers use this before restoreProgress, which leaves
     * the bar alone when nothing is stored.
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
     * Looks the seek bar up again on every call. When the service is prepared and on this track,
     * the bar takes the live duration and position, and the once-a-second updater starts if
     * playback is running. Otherwise the bar shows the position stored in the cache. The change
     * listener and the play/pause buttons are reset on every call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean isFile = false;
        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            isFile = true;
        }
        boolean isCurrentPlaying = false;
        if (isFile && audioService.trackIndex == trackIndex) {
            isCurrentPlaying = true;
        }
        if (audioService.isPrepared() && isCurrentPlaying) {
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            if (duration > 0) {
                setTotalTime(TimeFormatter.formatTime(duration));
            } else {
                setTotalTime("0:00");
            }
            if (audioService.isPlaying()) {
                // The first tick comes one second later, and progressUpdater keeps itself going
                // from there.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            AudioItem currentItem = null;
            if (playlist != null) {
                currentItem = playlist.getItem(trackIndex);
            }
            // Without a cache service or a shown item only the bar is zeroed, and the time label
            // keeps its previous text.
            if (cacheService == null || currentItem == null) {
                seekBar.setProgress(0);
            } else {
                int position = cacheService.getProgress(currentItem.uri);
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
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
                // Only user drags count. The service seeks only when it is on this track, but the
                // time label and stored position always update, so dragging an idle episode sets
                // where startPlayback will begin through getSeekProgress.
                if (fromUser && audioService != null) {
                    boolean isFile = false;
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isFile = true;
                    }
                    if (isFile && audioService.trackIndex == trackIndex) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.formatTime(progress));
                    if (cacheService != null) {
                        cacheService.setProgress(getCurrentFile(), progress);
                    }
                }
            }
        });

        // The pause button is shown only when the service is actually playing this screen's track.
        boolean doUpdate = false;
        if (audioService.isPlaying() && isCurrentPlaying) {
            doUpdate = true;
        }
        updatePlayPauseButtons(doUpdate);
    }

    /**
     * The blinker toggles the current time until stopBlinking runs.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping also forces the time visible, because a blink tick may have left it hidden. Before
     * timeCurrentText has been looked up, nothing is stopped.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentText != null) {
            blinker.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast16216_activity_title);
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Candidate parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Reachability of the parent is decided by the shared ParentChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    /**
     * Entries that start playback break out of the switch into the shared tail. Every other entry
     * returns true directly, and unknown ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        PlayMode mode;
        switch (item.getItemId()) {
            case contextItem_DownloadAndPlay:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(this.trackIndex);
                    if (currentItem != null) {
                        // Download-and-play passes a PendingIntent built for this playlist and
                        // track, with a request code from RequestCodes.next(). Through that
                        // intent, the finished download can start playback.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast16216.createPlayPendingIntent(this, playlist, this.trackIndex, currentItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentFile(), false, true, playIntent);
                            break;
                        }
                        // Without a bound cache service, the same download is requested by
                        // starting the service with the DOWNLOAD action, the autoplay flag and the
                        // PendingIntent as extras.
                        intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                        intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", playIntent);
                        startService(intent);
                        break;
                    }
                }
                return true;
            case contextItem_Download:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFile(), false);
                    return true;
                }
                intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            case contextItem_CancelDownload:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case contextItem_Stream:
                // Stream always uses STREAM mode, while Play uses the preferred playMode, which
                // may download first.
                mode = PlayMode.STREAM;
                startPlayback(mode);
                break;
            case contextItem_Play:
                mode = playMode;
                startPlayback(mode);
                break;
            case contextItem_Pause:
                if (isCurrentPlaying()) {
                    pausePlayback();
                }
                return true;
            case contextItem_Stop:
                // Stop is sent only while the service plays this playlist. The service's
                // STATE_CHANGED broadcast then updates the screen.
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                    return true;
                }
                return true;
            case contextItem_Rewind:
                // Rewind seeks the service to 0 and clears the stored position of the playlist's
                // current item, which is the one playing. The bar is reset only if this screen
                // shows that track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        return true;
                    }
                }
                return true;
            case contextItem_Delete:
                // Deleting through the bound service or through the DELETE intent both lead to a
                // DELETED broadcast, which AudioCacheServiceReceiver handles.
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                    return true;
                }
                intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                startService(intent);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast16216_activity_title);
        // The episode controls layout is inflated into the stub, and setInflatedId(-1) lets the
        // inflated root keep its own id. Play, pause and the buttons container are then registered
        // for the context menu, so a long press on any of them opens it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(playClickListener);
            this.registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }
        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.registerForContextMenu(buttonsView);
        }
        // The activity index is looked up only once and is kept on later creates of the same
        // instance.
        if (this.activityId == -1) {
            this.activityId = AppUtils.getActivityIndex(this, "com.mivorio.dev476632.app434497.Podcast16216");
        }
        // A restored trackIndex is shown here only if a playlist is already present. Otherwise
        // onStart shows it after loading the playlist.
        if (savedInstanceState != null) {
            this.trackIndex = savedInstanceState.getInt(Podcast16216_Episode.EXTRA_TRACK);
            if (this.playlist != null && this.trackIndex != -1) {
                this.showTrack(this.trackIndex);
            }
        }

        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = this.getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast16216_PlaylistManager.getLoadedPlaylist();
                this.showTrack(trackIndex);
            }
        }
        AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Volume keys adjust the music stream while this screen is in front. The tint starts from
        // the toolbar theme until a swatch arrives.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.applyTint(-1);
    }


    /**
     * Builds entries from the current cache and playback state. Remote items without a cached copy
     * offer download, cancel, stream, pause and stop as their states allow; other items offer
     * play, pause and stop. Rewind needs the bar past 0, and delete needs a cached copy. Without a
     * bound cache service or a playlist, only the header is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (cacheService != null && playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null && currentItem.isRemote() && !cacheService.isCacheAvailable(getCurrentFile())) {
                    if (downloadsEnabled && canDownload(getCurrentFile())) {
                        addMenuItem(menu, contextItem_DownloadAndPlay, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, contextItem_Download, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentFile())) {
                        addMenuItem(menu, contextItem_CancelDownload, R.string.audio_context_menu_cancel_download);
                    }
                    boolean canStream = true;
                    String currentFile = getCurrentFile();
                    if (cacheService != null) {
                        CacheState state = cacheService.getState(currentFile);
                        // Streaming is offered only when the cache sees the file as idle. A file
                        // that is streaming, downloading, downloaded, playing or paused hides the
                        // entry.
                        if (state == CacheState.STREAMING
                                || state == CacheState.DOWNLOADING
                                || state == CacheState.DOWNLOADED
                                || state == CacheState.PLAYING
                                || state == CacheState.PAUSED) {
                            canStream = false;
                        }
                        if (canStream) {
                            addMenuItem(menu, contextItem_Stream, R.string.audio_context_menu_stream);
                        }
                    }
                    if (isCurrentPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, contextItem_Pause, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, contextItem_Stop, R.string.audio_context_menu_stop);
                    }
                } else if (audioService == null) {
                    // With no service bound, isCurrentPlaying() is false, so Play is added and
                    // isPlaying() is never reached.
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, contextItem_Play, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, contextItem_Play, R.string.audio_context_menu_play);
                    }
                    if (isCurrentPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, contextItem_Pause, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, contextItem_Stop, R.string.audio_context_menu_stop);
                    }
                }
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, contextItem_Rewind, R.string.audio_context_menu_rewind);
                }
                if (cacheService.isCacheAvailable(getCurrentFile())) {
                    addMenuItem(menu, contextItem_Delete, R.string.audio_context_menu_delete);
                }
            }
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The four items are kept so that updateMenuItems and updateGotoTrackItem can toggle them
        // later without rebuilding the menu.
        this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        MenuItem menuItem;
        if (showShareAction) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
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
        AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        stopBlinking();
        super.onDestroy();
    }

    /**
     * A reused instance takes the new intent, picks up the playlist the playlist manager has
     * loaded, if any, and moves to TRACK_INDEX. Without that extra, the shown track stays.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            this.setIntent(intent);
            Playlist loadedPlaylist = Podcast16216_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
                this.playlist = loadedPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                this.showTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item1) {
        Intent intent = null;
        int itemId = item1.getItemId();
        switch (itemId) {
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(this.getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(this.getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", this.getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.startDownload(this.getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", this.getCurrentFile());
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track:
                // Goto jumps to the playlist's current index. No playlist, or a current index of
                // -1, gives a toast with the matching message instead.
                int error = R.string.error_no_playlist;
                if (this.playlist != null) {
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        this.showTrack(currentIndex);
                        return true;
                    } else {
                        error = R.string.no_current_track;
                    }
                }
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                return true;
            case R.id.share:
                // The shared text is the title, then in parentheses whichever of album, author and
                // parsed date exist, then a space and the URI. For example, title T, album A and
                // author B give "T (A, B) uri" inside the listening_to string. A playlist without
                // an item at trackIndex shares an empty name, and with no playlist the activity
                // title is used.
                String name = this.getTitle().toString();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        name = item.title;
                        String subtitle = item.album;
                        String author = item.author;
                        String date = item.date;
                        boolean haveSubtitle = subtitle != null && subtitle.length() > 0;
                        boolean haveAuthor = author != null && author.length() > 0;
                        boolean haveDate = date != null && date.length() > 0;
                        if (haveSubtitle || haveAuthor || haveDate) {
                            name += " (";
                            if (haveSubtitle) {
                                name += subtitle;
                                if (haveAuthor) {
                                    name += ", " + author;
                                }
                                if (haveDate) {
                                    Date dateValue = DateParser.parse(date);
                                    if (dateValue != null) {
                                        name += ", " + DateUtils.formatDateTime(this, dateValue.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveAuthor) {
                                name += author;
                                if (haveDate) {
                                    Date dateValue = DateParser.parse(date);
                                    if (dateValue != null) {
                                        name += ", " + DateUtils.formatDateTime(this, dateValue.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveDate) {
                                Date dateValue = DateParser.parse(date);
                                if (dateValue != null) {
                                    name += DateUtils.formatDateTime(this, dateValue.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            name += ")";
                        }
                        name += " ";
                        name += item.uri;
                    } else {
                        name = "";
                    }
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, name));
                this.startActivity(intent);
                return true;
            case R.id.rewind:
                if (this.isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            cacheService.setProgress(item.uri, 0);
                        }
                    }
                    if (this.getSeekBar() != null && this.isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (this.isPlaylistActive()) {
                    Intent intent2 = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(intent2);
                }
                return true;
        }

        return super.onOptionsItemSelected(item1);
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes all four dynamic items every time the menu is prepared. Cancel is shown for
     * QUEUED as well as DOWNLOADING files, and every download item is hidden when downloads are
     * disabled or a service or the playlist is missing.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.gotoTrackItem != null) {
            if (playlist == null || audioService == null) {
                this.gotoTrackItem.setVisible(false);
            } else {
                boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                // Goto needs the service to be playing this playlist at a known index other than
                // the one shown.
                boolean canGoto = isActivePlaylist && currentIndex != -1 && currentIndex != trackIndex;
                this.gotoTrackItem.setVisible(canGoto);
            }
        }

        if (downloadsEnabled && cacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isExternal = false;
            if (item != null && item.isRemote() && !cacheService.isCacheAvailable(currentFile)) {
                isExternal = true;
            }
            if (downloadItem != null) {
                downloadItem.setVisible(isExternal && canDownload(currentFile));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isExternal && isQueuedOrDownloading(currentFile));
            }
            if (deleteItem != null) {
                boolean shouldDelete = cacheService.isCacheAvailable(getCurrentFile());
                deleteItem.setVisible(shouldDelete);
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
        // Only the track index survives recreation. The playlist is loaded again from the playlist
        // manager in onStart.
        outState.putInt(Podcast16216_Episode.EXTRA_TRACK, this.trackIndex);
    }


    /**
     * Loads the playlist and shows a track, preferring the index kept from earlier over the
     * intent's TRACK_INDEX. It then reads the play mode, binds both services once, registers the
     * three receivers and refreshes the seek bar.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast16216_PlaylistManager.getLoadedPlaylist();
        }
        int trackIndex;
        if (playlist != null) {
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }
        this.playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The flag is set before bindService, so a second onStart before the connection callback
        // does not bind again.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, this.getApplicationContext(),
                    AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            // The service is created by the bind, and the
            // START action tags it with player type 2.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, and BIND_IMPORTANT raises its priority
        // while this binding exists. If a binding already exists, the active and preloaded cache
        // files are selected again.
        if (!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, this.getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (this.cacheBound && this.cacheService != null) {
                cacheService.setActiveFile("audio_cache.dat");
                cacheService.preloadFile("Podcast16216_cache.dat");
            }
        }

        // Each receiver is created and registered only after onStop has cleared it, so repeated
        // onStart calls do not register twice.
        if (this.audioReceiver == null) {
            IntentFilter filter1 = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
            filter1.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter1.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
            filter1.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
            filter1.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
            filter1.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter1);
            }
        }

        if (this.fileDownloaderReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADED");
            filter2.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS");
            filter2.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED");
            filter2.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, filter2);
            }
        }

        if (this.cacheReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
            filter3.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
            filter3.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter3.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
            filter3.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
            filter3.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
            filter3.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.cacheReceiver, filter3);
            }
        }
        // With no service bound yet, this only looks up the seek bar. The audio connection
        // callback repeats it once the service arrives.
        updateSeekBar();
    }

    /**
     * Asks the cache service to save its state, then unbinds both services, clears their flags and
     * fields, and unregisters all three receivers. Cached status and seek bar views are dropped,
     * and later calls look them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.requestSaveCache(this, this.cacheService);
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
            this.audioService = null;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
            this.cacheService = null;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.fileDownloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        this.statusText = null;
        this.seekBar = null;
    }


    @Override
    protected void onToolbarSwatchReady(int color, int swatchTitleColor) {
        // -1 means no swatch colour, so the control and header backgrounds keep their layout
        // colours. applyTint still runs, and a title colour of -1 makes it fall back to the
        // toolbar theme.
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout v = (LinearLayout) this.findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(this.toolbarColor);
            }
            v = (LinearLayout) this.findViewById(R.id.episode_header);
            if (v != null) {
                v.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyTint(swatchTitleColor);
    }

    @Override
    protected void setContentView() {
        // The base class calls this to set the layout, which must hold the music_controls stub and
        // every view id this screen looks up.
        setContentView(R.layout.audio_episode_main);
    }
}
