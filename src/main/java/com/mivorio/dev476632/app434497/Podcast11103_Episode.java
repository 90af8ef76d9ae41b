/*
 * Shows one podcast episode from a shared playlist and drives its playback, download, caching and
 * deletion through two bound services: AudioService plays tracks and AudioCacheService keeps
 * downloaded files, their cache states and saved positions. onStart loads the playlist, shows the
 * selected track, binds both services and registers three local broadcast receivers, and onStop
 * saves the cache, unbinds and unregisters them, so code that touches a service must cope with
 * audioService or audioCacheService being null. User actions from the play and pause controls,
 * context menu, options menu and seek bar either send intents to the services or call them
 * directly. State, position, track, download and cache broadcasts flow back into the receivers,
 * which refresh the status text, seek bar, control buttons and menu items. currentTrackIndex names
 * the track shown here, and it is compared with the player's playlist and track index to decide
 * whether a broadcast or control applies to this screen.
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

public class Podcast11103_Episode extends MivorioActivity {

    //Context menu item ids
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * These ids belong to the context menu only: onCreateContextMenu adds them and
     * onContextItemSelected switches on them, passing any unmatched id to the superclass.
     */
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * A value of -1 means not yet resolved; onCreate looks it up once through
     * AppUtils.getActivityIndex and showTrack passes it to AppUtils.getAppName.
     */
    int activityId = -1;
    /**
     * Index into playlist of the track shown on this screen, -1 until showTrack accepts an index
     * with an item. onSaveInstanceState stores it under "Track" and onCreate reads it back; many
     * checks compare it with the player's trackIndex or the playlist's current index.
     */
    private int currentTrackIndex = -1;
    /**
     * Static, so it is shared by every instance of this activity; when false the context menu
     * omits both download entries and onPrepareOptionsMenu hides the download, cancel and delete
     * items.
     */
    private static boolean downloadEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = true;

    /**
     * Mode used by the play button and the Play context item; onStart replaces it with
     * PodcastPreferences.getDefaultPlayMode, and only STREAM lets playEpisode play an uncached
     * remote item while it downloads.
     */
    private PlayMode playerMode = PlayMode.STREAM;

    /**
     * Shared by all instances; isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * It comes from Podcast11103_PlaylistManager in onStart and onNewIntent. When the player
     * already holds a playlist that isSamePlaylist matches, onServiceConnected replaces this
     * reference with the player's instance, so both then hold the same object.
     */
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created when the activity is constructed and used only to post the delayed status reset
     * after a cached file is deleted.
     */
    final private Handler uiHandler = new Handler();

    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested marks a
     * bindService call already made, so onStart does not bind again before the connection arrives.
     * onStop unbinds if either is set and clears both.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * The cache pair works like the audio pair, except that onStop unbinds and clears
     * audioCacheBindRequested only once audioCacheBound is true.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBindRequested;
    /**
     * Visibility to apply on the next blink step; the blink runnable flips it each time it runs.
     */
    private boolean blinkVisible;

    /**
     * Each service is taken from its binder in onServiceConnected and set back to null on
     * disconnect and in onStop, so callers check for null before use.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and nulls the field, so it is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Color applied by applyToolbarColor to the play and pause icons and the header texts; it
     * keeps its current value when the theme lookup finds no toolbar_theme attribute.
     */
    private int toolbarIconColorValue = 0xDFFFFFFF;
    /**
     * Last swatch color given to onToolbarSwatchReady, used as the background of the controls and
     * the header.
     */
    private int toolbarColor;
    /**
     * Single instances attached to the play and pause buttons in onCreate; updateControlButtons
     * also switches the buttons container between them.
     */
    private Podcast11103_Episode.PlayClickListener playClickListener = new Podcast11103_Episode.PlayClickListener();
    private Podcast11103_Episode.PauseClickListener pauseClickListener = new Podcast11103_Episode.PauseClickListener();

    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgressBar;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Reconciles this screen's playlist with the one held by the player once AudioService binds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // If the binder's reference yields null, the method returns with serviceBound still
            // false and nothing else changes.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) {
                return;
            }

            serviceBound = true;
            // Refreshes position, total time and the play/pause buttons now that the player can be
            // queried.
            updateSeekBar();

            // With a playlist here there are three cases: the player has none, so this one is
            // handed over with player type 2; the player already has the same playlist, so its
            // instance is adopted; or it has a different one, which is kept only while Preparing,
            // Playing or Paused and replaced otherwise.
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                    } else if (currentPlaylist.state == AudioService.PlaybackState.Preparing
                                || currentPlaylist.state == AudioService.PlaybackState.Playing
                                || currentPlaylist.state == AudioService.PlaybackState.Paused) {
                        //Keep the currently active playlist.
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // Forces onPrepareOptionsMenu to rerun so the goto-track item and download items
                // are computed with the service now available.
                supportInvalidateOptionsMenu();

                // If the shown track is the playlist's current one and the player is paused on
                // that same item, the current time starts blinking just as a Paused broadcast
                // would make it.
                if (audioService != null
                        && playlist.getCurrentIndex() == currentTrackIndex
                        && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())){
                        //The specified track is already paused.
                        startBlinking();
                    }
                }
            } else {
                //No playlist loaded. Attempt to load it from the AudioService.
                Playlist currentPlaylist = audioService.getPlaylist();
                // Without a playlist of its own, the screen adopts the player's playlist only if
                // it holds items, was set with player type 2, and was created by this activity
                // class or by an owner whose name appears in this class name; the player's current
                // index then becomes the shown track.
                if (currentPlaylist != null
                        && currentPlaylist.size() > 0
                        && audioService.getPlayerType() == 2) {
                    //See if it is the same AudioType
                    String className = getClass().getName();
                    if (className.equals(currentPlaylist.activityClassName)
                            || className.contains(currentPlaylist.ownerName)) {
                        //Same AudioType. Load the playlist and show the track.
                        playlist = currentPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            //This is called when the connection with the service has been unexpectedly disconnected --
            // that is, its process crashed.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Once the cache service binds, selects its active file, preloads this screen's cache file,
     * then refreshes the status, saved position and menu items of the shown track.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            // audioCacheBound is set even when the reference is null, so onStop still unbinds this
            // connection.
            audioCacheBound = true;

            if (audioCacheService != null) {
                // onStart repeats these two calls when the service is already bound; the two file
                // names are also the only ones the LOADED branch of AudioCacheServiceReceiver
                // reacts to.
                audioCacheService.setActiveFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast11103_cache.dat");

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.uri);

                        // When the player holds this track, updateSeekBar and progressUpdater show
                        // its live position, so the stored position is applied only for a track
                        // the player does not hold.
                        boolean isSameFile = audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.trackIndex == currentTrackIndex;
                        if (!isSameFile) {
                            //Restore the saved position if this track is not the one loaded in the player.
                            restoreDownloadProgress(audioItem.uri);
                        }
                    }

                    // Menu visibility depends on cache state, which could not be read before the
                    // service bound.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            //This is called when the connection with the service has been unexpectedly disconnected --
            // that is, its process crashed.
            audioCacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Each run toggles the current-time text between visible and invisible; stopBlinking halts the
     * timer and forces the text visible so it is not left hidden between toggles.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Does nothing until setCurrentTime or stopBlinking has a looked-up currentTimeText,
            // and blinkVisible then stays unchanged.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the player once per second: the seek bar and current time follow the player only when
     * it holds this screen's track, and the runnable reposts itself on the seek bar only while
     * isPlaying is true, so a pause or stop ends the loop until updateSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {

                boolean isSameFile = (playlist == null ? false : playlist.isSamePlaylist(audioService.getPlaylist()))
                        && audioService.trackIndex == currentTrackIndex;
                if (isSameFile) {
                    //This file is playing or paused. Show progress accordingly.
                    int position = audioService.getPosition();
                    // A position of 0 or less shows 0:00 instead of a formatted time.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        String timeString = TimeFormatter.formatTime(position);
                        setCurrentTime(timeString);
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
     * Plays the shown track in the current playerMode through playEpisode.
     */
    final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public void onClick(View view) {
            playEpisode(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only when the player holds the shown track; see pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Applies the given toolbar icon color to the transport controls and header texts on this screen.
     *
     * @param color The color to apply. If -1, the color specified for the 'toolbar_theme'
     *              attribute is applied.
     */
    private void applyToolbarColor(int color) {
        // When the theme lacks the toolbar_theme attribute, resolveThemeAttr returns 0 and
        // toolbarIconColorValue keeps its previous value, which all views below then receive.
        if (color == -1) {
            //Get the correct icon color for the current theme
            int themeAttrId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeAttrId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeAttrId));
                toolbarIconColorValue = color;
            }
        } else {
            toolbarIconColorValue = color;
        }

        // Each view is looked up fresh and skipped when the inflated layout lacks it, so layouts
        // without some of these controls still work.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(toolbarIconColorValue, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(toolbarIconColorValue, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(toolbarIconColorValue);
        }

        TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(toolbarIconColorValue);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(toolbarIconColorValue);
        }

        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackView != null) {
            trackView.setTextColor(toolbarIconColorValue);
        }

        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(toolbarIconColorValue);
        }
    }

    /**
     * Applies player broadcasts to this screen: state changes update controls and status for the
     * shown track, position changes move the seek bar, track changes follow the player, and errors
     * show the error state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
                // Parsed with PlaybackState.valueOf only after the match below; the extra must
                // then hold an exact constant name, since valueOf throws for a null or unknown
                // name.
                String statusString = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev476632.app434497.extra.CURRENT_ITEM");

                // Together these conditions mean the broadcast concerns this screen's track:
                // player type 2, a playlist, an item, the playlist's current index equal to the
                // shown index, and the same item as the playlist's current one.
                if (playerType == 2
                        && playlist != null
                        && currentItem != null
                        && playlist.getCurrentIndex() == currentTrackIndex
                        && currentItem.isSameAs(playlist.getCurrentItem())) {
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusString);
                    updateControlButtons(state == AudioService.PlaybackState.Playing);

                    // Playing and Stopped prefer the file's cache state whenever it is not NONE,
                    // while Paused always shows PAUSED. Example: a Playing broadcast for a file
                    // cached as DOWNLOADED shows DOWNLOADED rather than PLAYING.
                    CacheItem.CacheState cacheState;
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        cacheState = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        cacheState = CacheItem.CacheState.PAUSED;
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        cacheState = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
                    } else {
                        // Preparing and any other state return before showCacheStatus and leave
                        // the status text alone, except that Preparing shows buffering for a
                        // downloadable item that has no cached copy.
                        if (state == AudioService.PlaybackState.Preparing) {
                            stopBlinking();
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(currentTrackIndex);
                                if (item != null && item.isDownloadable()) {
                                    if (!(audioCacheService != null && audioCacheService.isCacheAvailable(item.uri))) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                        return;
                    }

                    showCacheStatus(cacheState);

                    // Only a Playing state refreshes the goto-track item here; otherwise its
                    // visibility is left to onPrepareOptionsMenu.
                    if (AudioService.PlaybackState.valueOf(statusString) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    //another track is active, or no track is playing
                    resetSeekBar();
                    restoreDownloadProgress(getCurrentFile());
                    updateControlButtons(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
                String changedFile = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                // Only the shown file is updated; isCurrentFile rejects a missing or empty name,
                // so such a broadcast never matches.
                boolean isCurrentFile = isCurrentFile(changedFile);
                if (isCurrentFile) {
                    int position = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        String timeString = TimeFormatter.formatTime(position);
                        setCurrentTime(timeString);
                    }
                    //Store the position in the AudioCacheService, but do not change the state
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(changedFile, position);
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                //Nothing to update on this screen.
            } else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1);
                // The screen follows the player to a new track only while it shows the player's
                // playlist; the same index is ignored, and a missing extra gives -1, which
                // showTrack applies only if the playlist has an item there.
                if (trackIndex != currentTrackIndex && isPlaylistActive()) {
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
                // The ERROR state is shown whenever the player is bound, without checking which
                // track the error concerns.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Reflects downloader progress, cancellation and errors, each only for the shown file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                // Broadcasts for other files are dropped; empty names are rejected before the
                // comparison.
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    long downloadedBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.TOTAL_BYTES", 0);

                    // With a known total, the status shows downloaded of total and both byte
                    // counts pass through TimeFormatter.toProgressValue before setting the bar's
                    // max and progress; the bar hides once progress reaches max. With no total
                    // only the downloaded amount is shown and the bar is left as it is.
                    if (totalBytes > 0) {
                        String statusText = TimeFormatter.formatByteProgress(context,
                                downloadedBytes,
                                totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(statusText);

                        int progress = TimeFormatter.toProgressValue(downloadedBytes);
                        int max = TimeFormatter.toProgressValue(totalBytes);

                        // Looked up lazily because the field may still be null or was never found
                        // in this layout.
                        if (downloadProgressBar == null) {
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgressBar != null) {
                            downloadProgressBar.setMax(max);
                            downloadProgressBar.setProgress(progress);
                            if (progress >= max) {
                                //Download is complete, hide the progress bar
                                downloadProgressBar.setVisibility(View.GONE);
                            } else {
                                downloadProgressBar.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        String statusText = TimeFormatter.formatBytes(context,
                                downloadedBytes,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(statusText);
                    }
                    // Menu items are refreshed on each progress broadcast, since the cache state
                    // behind download and cancel visibility can move during a download.
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // A non-empty message is shown inside the error_message string; otherwise
                        // the generic ERROR label appears.
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Applies cache-service broadcasts about the shown file to the status text, progress bar, menu
     * items and stored cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast11103_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Either action means the shown file now has a cached copy: the progress bar
                // hides, menus switch from download to delete, and the cache entry becomes
                // DOWNLOADED.
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                        // The position is -1 when the player does not hold this track. In that case
                        // only the state becomes DOWNLOADED and the stored position is kept.
                        if (audioCacheService != null && playlist != null) {
                            // isPlayingCurrentTrack also proves audioService is non-null before
                            // getPosition. Example: the player holds this track at 42000, so the
                            // entry stores 42000 with state DOWNLOADED.
                            int position = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
                            if (position != -1) {
                                //Set progress to the current playing position and update state to DOWNLOADED.
                                audioCacheService.setProgressWithState(fromUri, position, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // The deleted notice stays for 4.5 seconds, then gives way to the player's
                        // state if it is playing or paused, or else to the file's cache state; the
                        // menu refresh is deferred to that same point.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (uiHandler != null) {
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    //Reset status message to reflect actual playback status or cache status
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheStatus(CacheItem.CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            showCacheStatus(audioCacheService.getState(getCurrentFile()));
                                        }
                                    } else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getState(getCurrentFile()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast11103_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // The extra carries a CacheState constant name; a null status is skipped, while an
                // unknown name makes valueOf throw.
                String cacheItem = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                if (cacheItem != null && cacheItem.length() > 0) {
                    if (cacheItem.equals(getCurrentFile())) {
                        String statusString = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATUS");
                        if (statusString != null) {
                            CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusString);
                            showCacheStatus(state);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Lazily caches the seek bar; onStop clears the field and updateSeekBar reassigns it, so the
     * view is looked up again after a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the file's cache state unless it is NONE or the cache service is unbound, in which
     * case the given state comes back. Example: asking with STOPPED for a file cached as
     * DOWNLOADED yields DOWNLOADED, and with no cache service it yields STOPPED.
     */
    private CacheItem.CacheState resolveCacheStatus(String fileName, CacheItem.CacheState currentStatus) {
        CacheItem.CacheState cacheState = audioCacheService != null
                ? audioCacheService.getState(fileName)
                : CacheItem.CacheState.NONE;
        if (cacheState != CacheItem.CacheState.NONE) {
            //The file has a cache state. Use that status instead of the given one.
            currentStatus = cacheState;
        }
        return currentStatus;
    }

    /**
     * Starting the service keeps it running beyond the binding; binding happens only while not yet
     * bound, and when already bound the seek bar is refreshed at once because onServiceConnected
     * will not run again.
     */
    private void startAndBindService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Adds an item in group 0 with order 0 unless one with the same id already exists in the menu.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int resourceId, int labelResourceId) {
        if (menu.findItem(resourceId) == null) {
            menu.add(0, resourceId, 0, labelResourceId);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11103_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * STOPPED and READY clear the status text, and every other state shows its label from
     * CacheState.getLabel; the call does nothing when the layout has no status view.
     */
    private void showCacheStatus(CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            String statusMessage;
            if (state == CacheItem.CacheState.STOPPED ||
                    state == CacheItem.CacheState.READY) {
                statusMessage = "";
            } else {
                statusMessage = state.getLabel(this);
            }

            statusText.setText(statusMessage);
        }
    }

    /**
     * Requires a playlist and a valid currentTrackIndex, and does nothing otherwise. Assets and
     * local files play at once. A remote downloadable item plays from the cache if it is
     * cached, plays while downloading in STREAM mode, and in any other mode is only downloaded.
     */
    private void playEpisode(PlayMode playerMode) {
        // Before dispatching, the player receives this playlist with player type 2 and cache use
        // on, so the TRACK_INDEX in the PLAY intent refers to this playlist.
        if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }

            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null) {
                // Assets and local files skip all cache checks; the seek bar position is sent as
                // SEEK_TO and stored as the file's saved position, so playback starts where the
                // bar shows.
                if (item.isAsset() || item.isLocalFile()) {
                    Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", currentTrackIndex);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPosition);
                    //Save the seek position for this file.
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekPosition);
                    }

                    showCacheStatus(CacheItem.CacheState.PLAYING);
                    startAndBindService(intent);
                } else if (!item.isLocalFile() && item.isDownloadable()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.isCacheAvailable(item.uri)) {
                            //This item has previously been downloaded, and the downloaded file is intact.
                            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", currentTrackIndex);
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPosition);
                            //Save the seek position for this file.
                            audioCacheService.setProgress(item.uri, seekPosition);

                            // With a cached copy the status is STREAMING only if the player
                            // already holds this file and reports streaming; otherwise it is
                            // PLAYING.
                            showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                                    ? CacheItem.CacheState.STREAMING
                                    : CacheItem.CacheState.PLAYING);
                            startAndBindService(intent);
                        } else {
                            if (playerMode == PlayMode.STREAM) {
                                //Playing while downloading
                                Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", currentTrackIndex);
                                intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPosition);
                                //Save the seek position for this file.
                                audioCacheService.setProgress(item.uri, seekPosition);

                                // The choice is reversed here: PLAYING if the player already plays
                                // this file from cache, otherwise STREAMING.
                                showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()
                                        ? CacheItem.CacheState.PLAYING
                                        : CacheItem.CacheState.STREAMING);
                                startAndBindService(intent);
                            } else if (canDownload(item.uri)) {
                                //Just download. Don't play when complete
                                String fileName = item.uri;
                                if (fileName != null && fileName.length() > 0) {
                                    // The seek position is stored first so a later play resumes
                                    // there; startDownload is called with true here, while the
                                    // menu download paths pass false.
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        audioCacheService.setProgress(item.uri, getSeekPosition());
                                        boolean started = audioCacheService.startDownload(fileName, true);
                                        if (!started) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else {
                        // Remote downloadable items need the bound cache service, so before it
                        // binds a toast is shown and nothing plays.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Shows one of play or pause and points the container's click at the matching action, so a tap
     * anywhere on the controls pauses while playing and plays otherwise.
     */
    private void updateControlButtons(boolean isPlaying) {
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
     * Returns false while unbound or when the file is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING;
     * any other state, such as NONE, PAUSED, STREAMING, CANCELLED or ERROR, allows a download.
     */
    private boolean canDownload(String fileName) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState state = audioCacheService.getState(fileName);
        CacheItem.CacheState[] disabledStates = new CacheItem.CacheState[] {
                CacheItem.CacheState.QUEUED,
                CacheItem.CacheState.DOWNLOADING,
                CacheItem.CacheState.DOWNLOADED,
                CacheItem.CacheState.PLAYING
        };
        for (CacheItem.CacheState disabledState : disabledStates) {
            if (state == disabledState) {
                return false;
            }
        }
        return true;
    }

    /**
     * Switches the screen to trackIndex and redraws everything derived from it; an index whose
     * item is null leaves the screen and currentTrackIndex unchanged.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                currentTrackIndex = trackIndex;

                String trackTitle = audioItem.title;
                String description = audioItem.description;
                String dateString = "";

                // A parsable date shows relative to now at minute resolution with abbreviations, a
                // date DateParser cannot parse is shown as given, and a missing one hides the date
                // view.
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date date = DateParser.parse(audioItem.date);
                    Date now = new Date();
                    if (date != null) {
                        dateString = DateUtils.getRelativeTimeSpanString(
                                date.getTime(),
                                now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
                                .toString();
                    } else {
                        dateString = audioItem.date;
                    }
                }

                TextView titleTextView = (TextView) findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(trackTitle);
                }

                TextView trackNumberView = (TextView) findViewById(R.id.track_text);
                String trackLabel;
                if (currentTrackIndex != -1 && playlist != null) {
                    // The label is one-based: index 0 in a playlist of 12 items passes 1 and 12 to
                    // the x_of_y string.
                    trackLabel = getString(R.string.x_of_y,
                            currentTrackIndex + 1,
                            playlist.size());
                    if (trackNumberView != null) {
                        trackNumberView.setText(trackLabel);
                        trackNumberView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackNumberView != null) {
                        trackNumberView.setVisibility(View.GONE);
                    }
                }

                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateString);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    // A null description shows the no_description string, while an empty one is
                    // shown as is.
                    descriptionTextView.setText(description == null ? getString(R.string.no_description) : description);
                }

                TextView artistLabelTextView = (TextView) findViewById(R.id.artist_heading);
                View artistUnderlineView = findViewById(R.id.artist_line);

                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                String artistLabel = "";
                if (artistLabel.length() > 0) {
                    if (artistLabelTextView != null) {
                        artistLabelTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistUnderlineView != null) {
                        artistUnderlineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artistLabel);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabelTextView != null) {
                        artistLabelTextView.setVisibility(View.GONE);
                    }
                    if (artistUnderlineView != null) {
                        artistUnderlineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                updateCacheStatus(audioItem.uri);

                CacheItem.CacheState state = getCacheStatus(audioItem.uri);
                // The progress bar stays untouched only while the file is DOWNLOADING, so progress
                // broadcasts can keep driving it.
                if (state != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // The duration is in seconds and the seek bar range in milliseconds, matching
                // player positions. Example: 1800 seconds gives a max of 1800000. A duration of 0
                // leaves the previous max and total time in place.
                if (audioItem.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }
                //Restore the saved position of this track.
                restoreDownloadProgress(audioItem.uri);

                updateGotoTrackItem();
                updateMenuItems();

                // Runs after currentTrackIndex and the views are updated, because it compares the
                // new index with the player's track.
                syncPlaybackState();

                getActivityTitleForAnalytics();
                String label = "Podcast (" + AppUtils.getAppName(this, activityId)+ ")";
            }
        }
    }

    /**
     * True when the player's playlist matches this one by isSamePlaylist, whichever track it is
     * on.
     */
    private boolean isPlaylistActive() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String fileName) {
        if (audioCacheService == null) {
            return false;
        }
        return audioCacheService.getState(fileName) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares with the playlist's own current index and does not consult the player.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
    }

    /**
     * Unlike isDownloading this also counts QUEUED; the context menu and onPrepareOptionsMenu use
     * this test for cancel, while updateMenuItems uses isDownloading.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState state = audioCacheService.getState(fileName);
        return state == CacheItem.CacheState.QUEUED
           || state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * True when the player holds this playlist at the shown index, whatever its playback state;
     * callers add isPlaying or isPaused when they need the actual state.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == currentTrackIndex;
    }

    /**
     * Missing or empty names never match, so a broadcast without a file name is ignored.
     */
    private boolean isCurrentFile(String fileName) {
        return fileName != null
                && fileName.length() > 0
                && fileName.equals(getCurrentFile());
    }

    private CacheItem.CacheState getCacheStatus(String fileName) {
        return audioCacheService != null
                ? audioCacheService.getState(fileName)
                : CacheItem.CacheState.NONE;
    }

    /**
     * The cache entry is marked PAUSED before the PAUSE intent goes out; when the player holds
     * another track nothing is sent.
     */
    private void pausePlayback() {
        boolean playingCurrentTrack = audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == currentTrackIndex;

        if (playingCurrentTrack) {
            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Returns the seek bar's progress, in the same unit as player positions, or 0 when there is no
     * seek bar.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    private void setStatusMessage(String statusMessage) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(statusMessage);
        }
    }

    /**
     * Returns the shown item's URI, or an empty string with no playlist or no item, which the
     * receivers' empty-name checks never match.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Without the cache service the status text keeps its current content.
     */
    private void updateCacheStatus(String fileName) {
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getState(fileName);
            showCacheStatus(state);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the seek bar to the cache's saved position for the file; a position of 0 or less
     * leaves the bar where it is, so callers reset it first when they need 0.
     */
    private void restoreDownloadProgress(String fileName) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(fileName);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
            }
        }
    }

    /**
     * Shows the goto item when the player runs this playlist but the playlist's current index
     * differs from the shown track, and invalidates the menu only on a change. Example: viewing
     * track 3 while the current index is 5 makes it visible.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean isShown = gotoCurrentTrackItem.isVisible();
            boolean isVisible = audioService != null
                    && currentTrackIndex != -1
                    && isPlaylistActive()
                    && !isCurrentTrack();
            if (isShown != isVisible) {
                gotoCurrentTrackItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(timeString);
        }
    }

    /**
     * Follows the rules of onPrepareOptionsMenu with two differences: cancel uses isDownloading
     * and downloadEnabled is not consulted. The menu is invalidated only when some visibility
     * changed, which then reruns onPrepareOptionsMenu.
     */
    private void updateMenuItems() {
        boolean visibilityChanged = false;

        if (audioCacheService != null && playlist != null) {
            String fileName = getCurrentFile();
            AudioItem audioItem = playlist.getItem(currentTrackIndex);
            // Downloadable means a remote downloadable item without an intact cached copy; the
            // delete item depends only on that cached copy.
            boolean downloadable = audioItem != null
                    && audioItem.isDownloadable()
                    && !audioCacheService.isCacheAvailable(fileName);

            if (downloadItem != null) {
                boolean shouldBeEnabled = downloadable && canDownload(fileName);
                boolean isShown = downloadItem.isVisible();
                if (isShown != shouldBeEnabled) {
                    downloadItem.setVisible(shouldBeEnabled);
                    visibilityChanged = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean shouldBeEnabled = downloadable && isDownloading(fileName);
                boolean isShown = cancelDownloadItem.isVisible();
                if (isShown != shouldBeEnabled) {
                    cancelDownloadItem.setVisible(shouldBeEnabled);
                    visibilityChanged = true;
                }
            }

            if (deleteItem != null) {
                boolean shouldBeEnabled = audioCacheService.isCacheAvailable(getCurrentFile());
                boolean isShown = deleteItem.isVisible();
                if (isShown != shouldBeEnabled) {
                    deleteItem.setVisible(shouldBeEnabled);
                    visibilityChanged = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                visibilityChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                visibilityChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                visibilityChanged = true;
            }
        }

        if (visibilityChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeString);
        }
    }

    /**
     * Pulls the player's current state and applies the same mapping as the STATE_CHANGED branch of
     * AudioServiceReceiver, for when the shown track changes without a broadcast; the two mappings
     * should be changed together. When the player holds another track, the controls show play and
     * blinking stops.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            if (!isPlayingCurrentTrack()) {
                updateControlButtons(false);
                stopBlinking();
                return;
            }
            updateControlButtons(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getPlaybackState();

            CacheItem.CacheState cacheState;
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
                cacheState = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                cacheState = CacheItem.CacheState.PAUSED;
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();
                cacheState = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
            } else {
                if (state == AudioService.PlaybackState.Preparing) {
                    stopBlinking();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(currentTrackIndex);
                        if (item != null && item.isDownloadable()) {
                            if (!(audioCacheService != null && audioCacheService.isCacheAvailable(item.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
                return;
            }

            showCacheStatus(cacheState);
        }
    }

    /**
     * Used on Stopped and when a state broadcast concerns another track.
     */
    private void resetSeekBar() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Re-finds the seek bar on every call. If the player is not prepared or holds another track,
     * the bar shows the cache's saved position or 0; otherwise it takes the player's duration,
     * position and total time, and starts progressUpdater while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isPlayingCurrentTrack = (playlist == null ? false : playlist.isSamePlaylist(audioService.getPlaylist()))
                    && audioService.trackIndex == currentTrackIndex;

            if (!audioService.isPrepared() || !isPlayingCurrentTrack) {
                AudioItem audioItem = playlist != null ? playlist.getItem(currentTrackIndex) : null;
                if (audioCacheService != null && audioItem != null) {
                    //Show the position saved in the cache.
                    int progress = audioCacheService.getProgress(audioItem.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        String timeString = TimeFormatter.formatTime(progress);
                        setCurrentTime(timeString);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            } else if (audioService.isPrepared() && isPlayingCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    String timeString = TimeFormatter.formatTime(position);
                    setCurrentTime(timeString);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration > 0) {
                    String timeString = TimeFormatter.formatTime(duration);
                    setTotalTime(timeString);
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    //The handler will be called once per second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }

            // Set again on every call, replacing the previous listener. Only user drags act, and
            // only while the player is bound: they seek the player when it holds this track and
            // always store the new position in the cache, so a later play starts there.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            boolean isPlayingCurrentTrack = (playlist == null ? false : playlist.isSamePlaylist(audioService.getPlaylist()))
                                    && audioService.trackIndex == currentTrackIndex;
                            if (isPlayingCurrentTrack) {
                                //Seek only if this track is the one loaded in the player.
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatTime(progress));

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentFile(), progress);
                            }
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

            // The pause control shows only when the player is playing this very track.
            updateControlButtons(audioService.isPlaying() && isPlayingCurrentTrack);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Acts only once currentTimeText has been looked up; it halts the timer and forces the time
     * visible.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls, restores the shown index and loads the banner; services and
        // receivers are handled in onStart.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast11103_activity_title);

        // The play, pause and buttons views below exist only after this inflation, so it must come
        // before their lookups; if inflation returns null the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            //Keep the id of the inflated layout.
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or their container opens the menu built in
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

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (activityId == -1) {
            activityId = AppUtils.getActivityIndex(this, "com.mivorio.dev476632.app434497.Podcast11103");
        }

        // The restored index is kept in currentTrackIndex, and onStart redraws it once the
        // playlist is loaded; a saved index takes precedence over the intent's TRACK_INDEX there.
        if (savedInstanceState != null) {
            currentTrackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrackIndex != -1) {
                showTrack(currentTrackIndex);
            }
        }

        if (playlist != null && currentTrackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast11103_PlaylistManager.getCurrentPlaylist();

                showTrack(trackIndex);
            }
        }

        //Load the ads
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 selects the theme's icon color until onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
        // A swatch of -1 leaves the backgrounds unchanged; the icon color is applied in any case,
        // and an icon color of -1 falls back to the theme color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerView = (LinearLayout) findViewById(R.id.episode_header);
            if (headerView != null) {
                headerView.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(iconColor);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Items are rebuilt each time the menu opens from the current cache and player state;
        // until the cache service and playlist are available only the header title is set.
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            String fileName = getCurrentFile();
            AudioItem audioItem = playlist.getItem(currentTrackIndex);
            boolean downloadable = audioItem != null
                    && audioItem.isDownloadable()
                    && !audioCacheService.isCacheAvailable(fileName);

            // For a remote item without a cached copy: download entries when allowed, cancel while
            // queued or downloading, stream unless the file is already streaming, downloading,
            // downloaded, playing or paused, and pause or stop by the player's state.
            if (downloadable) {
                if (downloadEnabled && canDownload(getCurrentFile())) {
                    addMenuItemIfMissing(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItemIfMissing(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                boolean allowStream;
                if (audioCacheService != null) {
                    CacheItem.CacheState status = audioCacheService.getState(fileName);
                    allowStream = (status != CacheItem.CacheState.STREAMING
                            && status != CacheItem.CacheState.DOWNLOADING
                            && status != CacheItem.CacheState.DOWNLOADED
                            && status != CacheItem.CacheState.PLAYING
                            && status != CacheItem.CacheState.PAUSED);
                } else {
                    allowStream = false;
                }

                if (allowStream) {
                    addMenuItemIfMissing(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
                }

                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                // Without a bound player isPlayingCurrentTrack is false, so only Play is added and
                // the isPlaying call is never reached.
                if (audioService == null) {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }

                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                    }

                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind appears whenever the seek bar is past 0, even for a track the player does not
            // hold; its handler acts only while the playlist is active.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
            }

            if (audioCacheService.isCacheAvailable(getCurrentFile())) {
                addMenuItemIfMissing(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        // The four items kept below are the ones updateMenuItems, updateGotoTrackItem and
        // onPrepareOptionsMenu toggle; they stay null until the menu is first created, and those
        // methods skip null items.
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (!shareEnabled) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case CONTEXT_MENU_PLAY:
                playEpisode(playerMode);
                getActivityTitleForAnalytics();
                return true;
            case CONTEXT_MENU_DOWNLOAD:
                // Without the bound cache service the request goes as a DOWNLOAD intent to
                // AudioCacheService with autoplay off, so a download can start even before
                // binding.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(currentTrackIndex);
                    if (item1 != null) {
                        // A fresh request code from RequestCodes.next keeps this PendingIntent
                        // from replacing an earlier one built with a matching intent; it is passed
                        // with autoplay on.
                        int fileDownloadRequest = RequestCodes.next();
                        PendingIntent autoPlayIntent = Podcast11103.buildPlayPendingIntent(this, playlist, currentTrackIndex, item1.title, fileDownloadRequest);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFile(), false, true, autoPlayIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case CONTEXT_MENU_STREAM:
                // Forces STREAM mode whatever playerMode holds, so an uncached item plays while it
                // downloads.
                playEpisode(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case CONTEXT_MENU_PAUSE:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case CONTEXT_MENU_STOP:
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case CONTEXT_MENU_REWIND:
                // Seeks the player to 0 and clears the saved position of the playlist's current
                // item; the seek bar resets only when the player holds the shown track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        boolean isPlayingCurrentTrack = isPlayingCurrentTrack();
                        if (isPlayingCurrentTrack) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;

            case CONTEXT_MENU_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                // Cancelling needs the bound service; unlike download and delete there is no
                // intent fallback, so nothing happens before binding.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.rewind:
                // Same steps as the Rewind context item.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        boolean isPlayingCurrentTrack = isPlayingCurrentTrack();
                        if (isPlayingCurrentTrack) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }

                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }

                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.goto_current_track:
                // Jumps to the playlist's current index; -1 means there is none and a toast
                // explains it.
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    Intent intent1 = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent1.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    intent1.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                    startService(intent1);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent intent1 = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent1.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    startService(intent1);
                }
                return true;
            case R.id.share:
                // The shared text is the title, then artist, album and date in parentheses
                // separated by commas, then a space and the item URI. Example: title T with artist
                // A and no album or date gives T (A) followed by the URI. Without a playlist the
                // activity title is shared.
                String title = "";
                String shareText = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null) {
                        String trackTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String pubDateString = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasPubDate = pubDateString != null && pubDateString.length() > 0;

                        trackTitle = hasArtist || hasAlbum || hasPubDate ? trackTitle + " (" : trackTitle;

                        if (hasArtist) {
                            trackTitle += artist;
                            if (hasAlbum) {
                                trackTitle += ", " + album;
                            }
                            if (hasPubDate) {
                                // A date DateParser cannot parse is left out of the parentheses.
                                Date date = DateParser.parse(pubDateString);
                                if (date != null) {
                                    trackTitle += ", " + DateUtils.formatDateTime(this,
                                            date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (hasAlbum) {
                            trackTitle += album;
                            if (hasPubDate) {
                                Date date = DateParser.parse(pubDateString);
                                if (date != null) {
                                    trackTitle += ", " + DateUtils.formatDateTime(this,
                                            date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (hasPubDate) {
                            Date date = DateParser.parse(pubDateString);
                            if (date != null) {
                                trackTitle += DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }

                        trackTitle = hasArtist || hasAlbum || hasPubDate ? trackTitle + ")" : trackTitle;

                        title = (trackTitle + " ") + audioItem.uri;
                    }
                    shareText = title;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(intent);

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs after each invalidate and recomputes all four visibilities; goto shows when the
        // player runs this playlist and its current index is neither -1 nor the shown track.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                boolean enabled = isSamePlaylist
                        && currentIndex != -1
                        && (currentIndex != currentTrackIndex);
                gotoCurrentTrackItem.setVisible(enabled);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        //Update download, cancel download, and delete items
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String fileName = getCurrentFile();
            AudioItem audioItem = playlist.getItem(currentTrackIndex);
            boolean downloadable = audioItem != null
                    && audioItem.isDownloadable()
                    && !audioCacheService.isCacheAvailable(fileName);

            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && canDownload(fileName));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileName));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isCacheAvailable(getCurrentFile()));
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
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        //Load the ads
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // The new intent replaces the stored one and the manager's playlist is adopted if
            // there is one; only a TRACK_INDEX other than -1 changes the shown track.
            setIntent(intent);

            Playlist currentPlaylist = Podcast11103_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate.
        outState.putInt("Track", currentTrackIndex);
    }

    @Override
    public void onStart() {
        // The playlist and shown track are set before binding, so both service connections find
        // them and can reconcile with the player.
        super.onStart();

        //Load the playlist and show the track
        if (playlist == null) {
            playlist = Podcast11103_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (currentTrackIndex != -1) {
                showTrack(currentTrackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Read on each start so a changed preference applies on return to this screen.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started; startAndBindService starts it when
        // playback is requested.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound; when a bind is pending but not yet
        // connected, neither branch calls setActiveFile, leaving that to onServiceConnected.
        if (!audioCacheBound && !audioCacheBindRequested) {
            audioCacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (audioCacheBound && audioCacheService != null) {
                audioCacheService.setActiveFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast11103_cache.dat");
            }
        }

        // Registered through LocalBroadcastManager, so only broadcasts sent within this app's
        // process reach these receivers.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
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
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        // Does nothing until the player is bound, since updateSeekBar needs audioService;
        // onServiceConnected calls it again.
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

        // The cache is saved first, while audioCacheService is still set; then both services are
        // unbound, all receivers unregistered, and the cached status and seek bar views dropped so
        // they are looked up again.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        //Unbind from the services and stop listening for state change broadcasts
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer and leaves the time text visible before the superclass tears down
        // the activity.
        stopBlinking();
        super.onDestroy();
    }
}
