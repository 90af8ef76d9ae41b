/*
 * Shows one podcast episode from a playlist and lets the user play, pause, seek, stream, download,
 * cancel or delete its cached audio. In onStart the screen binds an audio playback service and an
 * audio cache service, and in onStop it unbinds them. Their references stay null until the
 * ServiceConnection callbacks run, which is why nearly every method checks them first. Three local
 * broadcast receivers, registered and removed with the same lifecycle, push playback state,
 * position, download progress and cache status into the views, and they drop any broadcast whose
 * file is not getCurrentFile(). The pair of playlist and trackIndex selects the episode on screen;
 * showTrack fills the views and then refreshes the status line, seek bar, buttons and menus from
 * whatever service state is available.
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
 * A detail screen (isDetailActivity returns true) whose layout is audio_episode_main, with episode
 * controls inflated into a ViewStub in onCreate.
 */
public class Podcast19864_Episode extends MivorioActivity {

    /**
     * Built when the activity is constructed, so delayed runnables posted here run on the main
     * thread; only the DELETED cache broadcast uses it, to restore the status line after a pause.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Episode list shown by this screen. When the bound audio service holds the same playlist,
     * this field is replaced by the service's instance so both share current index and state.
     */
    private Playlist playlist;
    /**
     * Index of the episode on screen, or -1 before any episode is shown; showTrack sets it only
     * for an index the playlist resolves, and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    /**
     * Looked up once in onCreate while it is still -1, then passed to AppUtils.getAppName in
     * showTrack.
     */
    int analyticsId = -1;

    /**
     * Views below are looked up lazily on first use; statusText and seekBar are reset to null in
     * onStop so the next use looks them up again.
     */
    private TextView statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private SeekBar seekBar;
    private ProgressBar downloadProgress;

    /**
     * Filled in onCreateOptionsMenu and null until the options menu exists, so every method that
     * toggles them checks for null first.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable is its only
     * user here.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Flipped on each blink tick to alternate the current-time view between visible and invisible.
     */
    private boolean blinkOn;
    /**
     * Tint for the play and pause icons and the text views; applyColor replaces this initial value
     * with the toolbar foreground or theme text color.
     */
    private int iconColor = 0xdfffffff;

    /**
     * The started flag is set when bindService is issued and the bound flag only in
     * onServiceConnected; onStart binds only when both are false, so a second onStart before the
     * connection completes does not bind twice.
     */
    private boolean audioServiceStarted;
    private boolean audioServiceBound;
    private AudioService audioService;

    /**
     * Same started/bound pairing as the audio service, for the cache service; onStop clears both
     * flags so the next onStart binds again.
     */
    private boolean audioCacheStarted;
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;

    // Play options
    private static boolean downloadEnabled = true;
    /**
     * Read only in onCreateOptionsMenu: true keeps the share item pinned to the action bar, false
     * removes it.
     */
    private boolean shareEnabled = true;
    /**
     * Mode used by the play button and the Play context item; the STREAM default is overwritten
     * from PodcastPreferences on every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;

    // Broadcast intent receiver
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Receivers are created and registered in onStart only while null, and unregistered and nulled
     * in onStop, so each start/stop pair registers each one exactly once.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Obtained in onCreate; the receivers only see broadcasts sent through this in-process
     * manager, and their onReceive runs on the main thread.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Mirrors the audio service into the UI: playback state drives buttons, blinking and status
     * text, position drives the seek bar and the saved position, track changes follow the service
     * to a new episode, and errors show the error label.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
                // State changed
                String stateName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev476632.app434497.extra.CURRENT_ITEM");

                // The broadcast applies to this screen only when it comes from player type 2, the
                // playlist's current index is the shown track and the broadcast item matches the
                // playlist's current item. Example: viewing track 3 while the service plays track
                // 1 takes the else branch and shows the idle UI.
                if (playerType == 2 &&
                        playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    // stateName must be the exact name of a PlaybackState constant; Enum.valueOf
                    // throws NullPointerException for a missing extra and IllegalArgumentException
                    // for an unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    updatePlayButtons(state == AudioService.PlaybackState.Playing);

                    // Stays null for Preparing, so that state leaves the status line untouched
                    // unless the buffering text is shown below.
                    CacheState status = null;
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        // The cache's own state wins when it knows the file, so a downloaded
                        // episode shows DOWNLOADED while playing; only NONE falls back to PLAYING.
                        status = resolveCacheState(getCurrentFile(), CacheState.PLAYING);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        // Paused always shows PAUSED whatever the cache says, and the current-time
                        // view starts blinking.
                        status = CacheState.PAUSED;
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        status = resolveCacheState(getCurrentFile(), CacheState.STOPPED);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                // Buffering is shown only for a remote item the cache cannot
                                // serve; local files and cached copies need no network wait.
                                if (item.isRemote() && (audioCacheService == null || !audioCacheService.isCacheAvailable(item.uri))) {
                                    showStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    if (status != null) {
                        showStatus(status);
                    }

                    // The goto-current-track menu item is re-evaluated only when playback reaches
                    // Playing.
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    // Other playlist, old file or other player type
                    resetSeekBar();
                    // Another episode or player owns the service, so this screen shows its own
                    // saved position from the cache instead of the live one.
                    restoreDownloadProgress(getCurrentFile());
                    updatePlayButtons(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts name the file, and isCurrentFile rejects null or empty names
                // before comparing with the shown episode.
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                if (isCurrentFile(fileName)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);

                    // getSeekBar assigns the field as a side effect, so seekBar is non-null inside
                    // this block.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }

                    if (audioCacheService != null) {
                        // Storing each live position in the cache lets a later visit or a later
                        // Play resume from here via restoreDownloadProgress and getSeekProgress.
                        audioCacheService.setProgress(fileName, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
                // This local shadows the field, which is why the comparison below names the field
                // through Podcast19864_Episode.this.
                int trackIndex = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1);

                // Make sure we update the track UI
                if (trackIndex != Podcast19864_Episode.this.trackIndex && isPlaylistPlaying()) {
                    // Follows the service to its new episode only when it plays this screen's
                    // playlist, so track changes in other playlists are ignored.
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
                // Ignore old intents when the service is gone
                if (audioService != null) {
                    // An error broadcast may still be queued after the service went away; with no
                    // service bound it is ignored.
                    showStatus(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Shows download progress for the shown episode in the status line and the download_progress
     * bar, and hides the bar when a download is cancelled or fails.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    long currentSize = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES", 0);
                    long totalSize = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.TOTAL_BYTES", 0);

                    // A known total size shows "x of y" and drives the bar; an unknown size, sent
                    // as 0 or left out so the default 0 applies, shows only the bytes received so
                    // far.
                    if (totalSize > 0) {
                        String msg = TimeFormatter.formatByteProgress(context, currentSize, totalSize,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        showStatusText(msg);

                        // Both byte counts go through the same conversion, so the bar's max and
                        // progress are on one scale.
                        int prog = TimeFormatter.toProgressValue(currentSize);
                        int max = TimeFormatter.toProgressValue(totalSize);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(prog);
                            // The bar hides itself once progress reaches max, e.g. the final
                            // PROGRESS broadcast where both values are equal.
                            downloadProgress.setVisibility(prog < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String msg = TimeFormatter.formatBytes(context, currentSize,
                                context.getString(R.string.downloading_x_bytesize));
                        showStatusText(msg);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download clears the bar and refreshes menus so the download item can
                // appear again.
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    showStatus(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    // A non-empty message from the downloader is shown inside the error_message
                    // format; otherwise the generic ERROR label is used.
                    String msg = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        showStatusText(context.getString(R.string.error_message, msg));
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
     * Plays in the mode read from preferences, so a tap may stream, play a cached copy or start a
     * download (see startPlayback).
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playerType);
            Podcast19864_Episode.this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Pausing only acts when the service is on this exact episode (see pausePlayback).
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * One instance of each listener is reused so updatePlayButtons can swap the container's click
     * handler freely.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Service connections
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Reconciles this screen's playlist with the service's. With a playlist of our own: a
        // matching service playlist is adopted, a different one that is active is left alone, and
        // otherwise ours is handed over. Without one, an orphaned podcast playlist that belongs to
        // this activity is picked up and shown.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Cast the IBinder and get the AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // When the reference yields null the method returns early, so audioServiceBound stays
            // false and the rest of the screen keeps treating the service as absent.
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) return;

            AudioService.PlaybackState state;

            audioServiceBound = true;
            updateSeekBar();

            // Refreshes the seek bar above with the service now available, then aligns playlists.
            if (playlist != null) {
                // Restore playback if necessary
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    // Adopting the service's instance makes getCurrentIndex and state on the
                    // playlist field reflect live playback.
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                    } else {
                        // Different playlist may be playing, just restore the current one
                        state = svcPlaylist.state;
                        // Example: the service holds another playlist in Stopped, so ours replaces
                        // it; had it been Playing, Paused or Preparing, that playback would
                        // continue untouched.
                        if (state != AudioService.PlaybackState.Preparing &&
                                state != AudioService.PlaybackState.Playing &&
                                state != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2; // Podcast player
                        }
                    }
                } else {
                    // No previous state, restore saved playlist hopefully
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2; // Podcast player
                }

                // The goto-current-track visibility depends on the service, so the options menu is
                // rebuilt.
                supportInvalidateOptionsMenu();

                // Reopening the screen while this episode is paused resumes the blinking time
                // display.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem ai = playlist.getCurrentItem();
                    if (ai != null && ai.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            } else {
                // Grab orphaned playlist if it is a podcast
                Playlist svcPlaylist = audioService.getPlaylist();
                // Only player type 2 playlists are candidates, and ownership is matched by class
                // name or owner name.
                if (svcPlaylist != null && svcPlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String playlistId = getClass().getName();
                        if (playlistId.equals(svcPlaylist.activityClassName) || playlistId.contains(svcPlaylist.ownerName)) {
                            // This playlist was for this activity
                            playlist = svcPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Android calls this only when the service's process dies, not after unbindService;
        // clearing the reference makes every null check treat the service as gone.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * When the cache service arrives, preloads the cache files and shows the shown episode's cache
     * status, saved position (unless it is the playing track) and menu visibility.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Cast the IBinder and get the AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            audioCacheBound = true;

            // The same active-file and preload pair is repeated in onStart when the service is
            // already bound.
            if (audioCacheService != null) {
                // Preload current playlist
                audioCacheService.setActiveFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast19864_cache.dat");

                // Update status to show download has not started
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);

                        // For the track the service is playing, the seek bar follows live
                        // positions, so the saved position is restored only otherwise.
                        boolean playing = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.trackIndex == trackIndex;
                        if (!playing) {
                            restoreDownloadProgress(item.uri);
                        }
                    }
                    // Download, cancel and delete visibility all depend on the cache service,
                    // which has only just become available.
                    updateMenuItems();
                }
            }
        }

        // Clearing the reference makes getCacheState return NONE and hides the download items on
        // the next menu update.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioCacheBound = false;
            audioCacheService = null;
        }
    };

    // Seek bar stuff
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private int swatchColor;

    /**
     * Lazily looks up the seek bar and caches it in the field; returns null when the layout has no
     * seekbar view, and callers then skip all bar updates.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Asks the cache for the file's state, falling back to defaultState when the cache is unbound
     * or reports NONE. Example: unbound cache, defaultState PLAYING gives PLAYING; a DOWNLOADED
     * file gives DOWNLOADED.
     */
    private CacheState resolveCacheState(String fileName, CacheState defaultState) {
        CacheState state = (audioCacheService != null) ? audioCacheService.getState(fileName) : CacheState.NONE;
        if (state == CacheState.NONE) {
            state = defaultState;
        }
        return state;
    }

    // Toggles the current time view on every tick
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick alternates visibility using blinkOn; nothing flips while the time view has not
        // been looked up yet, and stopBlinking forces the view back to visible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Supplies this screen's title from resources for the base activity's analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast19864_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * A background of -1 means no swatch color, so the control and header rows keep their current
     * backgrounds; the foreground is always applied, with -1 handled by applyColor.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            swatchColor = bgColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        // Called for both branches so icons and text follow the toolbar even when the background
        // is unchanged.
        applyColor(fgColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Resolves the tint and applies it to the play and pause icons and the five text views of the
     * controls and header.
     */
    private void applyColor(int fontColor) {
        // -1 asks for the toolbar theme's text color; if the theme attribute resolves to 0,
        // iconColor keeps its previous value.
        if (fontColor == -1) {
            // Grab the default from the theme
            int textStyleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (textStyleId != 0) {
                fontColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, textStyleId));
                iconColor = fontColor;
            }
        } else {
            iconColor = fontColor;
        }

        // SRC_IN keeps each icon's alpha shape and replaces its colors with iconColor.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        tv = (TextView) findViewById(R.id.status_text);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        tv = (TextView) findViewById(R.id.track_text);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        tv = (TextView) findViewById(R.id.date_text);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
    }

    /**
     * startService keeps the service running past unbinding; binding is issued only once, and when
     * already bound onServiceConnected will not run again, so the seek bar is refreshed directly.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioServiceStarted = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Explicitly update the seek bar status in case it was reset
            updateSeekBar();
        }
    }

    /**
     * Skips ids already in the menu, so repeated calls never create duplicates; items go in group
     * 0 with order 0.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resID) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, resID);
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its label from CacheState.
     */
    private void showStatus(CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            // An idle or ready file needs no status text, so the line is blanked instead of
            // labelled.
            if (state == CacheState.STOPPED || state == CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Chooses how to play the shown episode. Local files and assets play directly. Remote,
     * non-live items play from the cache when a copy exists, otherwise stream in STREAM mode, or
     * start a download when the mode is not STREAM and canStartDownload allows it. Items that are
     * neither local, asset nor remote non-live get no action here.
     */
    private void startPlayback(PlayMode type) {

        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The service receives this playlist and player type before the PLAY intent, so the
            // TRACK_INDEX extra indexes into it.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2; // Podcast player
                audioService.setUseCache(true);
            }

            // Start playback on the audio service
            AudioItem item = playlist.getItem(trackIndex);
            // An index the playlist does not resolve leaves playback untouched.
            if (item != null) {
                Intent intent;

                // Local and asset items need no cache or network, so they go straight to the
                // service.
                if (item.isLocalFile() || item.isAsset()) {
                    intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);

                    // Playback starts where the seek bar sits, and that position is stored in the
                    // cache so it is restored on the next visit.
                    int prog = getSeekProgress();
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", prog);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, prog);
                    }

                    showStatus(CacheState.PLAYING);
                    startAudioService(intent);
                } else {
                    // Live streams and non-remote items are not handled below, so nothing is
                    // started for them.
                    if (!item.isLiveStream() && item.isRemote()) {
                        if (audioCacheService != null) {
                            // A cached copy is played through the same PLAY action; the service
                            // reads it from the cache because setUseCache(true) was set above.
                            if (audioCacheService.isCacheAvailable(item.uri)) {
                                intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);

                                int prog = getSeekProgress();
                                intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", prog);
                                audioCacheService.setProgress(item.uri, prog);

                                // STREAMING is shown only when the service is already on this file
                                // and reports streaming; otherwise PLAYING.
                                boolean streaming = audioService != null &&
                                        isCurrentFile(audioService.getCurrentItem().uri) &&
                                        audioService.isStreaming();

                                showStatus(streaming ? CacheState.STREAMING : CacheState.PLAYING);
                                startAudioService(intent);
                            } else {
                                // Stream mode plays without a cached copy; any other mode falls
                                // through to a download, which starts only when canStartDownload
                                // allows it.
                                if (type == PlayMode.STREAM) {
                                    intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                                    intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);

                                    int prog = getSeekProgress();
                                    intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", prog);
                                    audioCacheService.setProgress(item.uri, prog);

                                    // PLAYING is shown only when the service is already on this
                                    // file and reports playing from cache; otherwise STREAMING.
                                    boolean playing = audioService != null &&
                                            isCurrentFile(audioService.getCurrentItem().uri) &&
                                            audioService.isPlayingFromCache();

                                    showStatus(playing ? CacheState.PLAYING : CacheState.STREAMING);
                                    startAudioService(intent);
                                } else if (canStartDownload(item.uri)) {
                                    // After successful download, playback will start
                                    startDownload(item.uri);
                                }
                            }
                        } else {
                            // With the cache service unbound, remote playback cannot be set up, so
                            // the user gets a toast instead.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Queues a download of fileName through the cache service, reporting failures as toasts. The
     * caller must have a bound cache service; the only caller reaches here after canStartDownload,
     * which returns false when it is null.
     */
    private void startDownload(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        // Downloads need external storage; without it no download is attempted.
        if (StorageUtils.isExternalStorageAvailable()) {
            // The current bar position is stored for the file before the download begins.
            audioCacheService.setProgress(fileName, getSeekProgress());
            boolean success = audioCacheService.startDownload(fileName, true);
            if (!success) {
                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
        }
    }

    // Broadcast intent receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Reflects cache-service events for the shown file in the status line, progress bar and
         * menus. Every branch compares the file extra with getCurrentFile, so events for other
         * episodes are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Reacts only to loads of the two cache files named in onStart's preload calls.
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast19864_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled the same way. The player's position
                // is stored together with the DOWNLOADED state so a later play resumes there. -1
                // stands for "the player is not on this track", and then only the state is stored.
                String url = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                // A finished download hides the progress bar and swaps download items for delete.
                if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();

                    showStatus(CacheState.DOWNLOADED);

                    // Keep track of the current progress in case we need to resume
                    if (audioCacheService != null && playlist != null) {
                        // The position is read only when the service is on this playlist and track
                        // and is playing or paused. Example: paused at 42000 gives
                        // setProgressWithState(url, 42000, DOWNLOADED); stopped gives -1 and only
                        // the state is stored.
                        int prog = (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                                ? audioService.getPosition() : -1;
                        if (prog != -1) {
                            audioCacheService.setProgressWithState(url, prog, CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setState(url, CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
                // Shows the deleted text at once, then after 4.5 seconds replaces it with the live
                // playback or cache status.
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    showStatusText(context.getString(R.string.status_deleted));

                    if (uiHandler != null) {
                        // The delayed check prefers Playing, then Paused, then the cache's state
                        // for the file. If both services were unbound in the meantime, only
                        // updateMenuItems runs, which then hides the download items.
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showStatus(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showStatus(CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        showStatus(audioCacheService.getState(getCurrentFile()));
                                    }
                                } else if (audioCacheService != null) {
                                    showStatus(audioCacheService.getState(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast uses the activity as its context.
                    Toast.makeText(Podcast19864_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    showStatus(CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    String msg = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        showStatusText(context.getString(R.string.error_message, msg));
                    } else {
                        showStatus(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // The status extra must be an exact CacheState constant name, or
                // CacheState.valueOf throws.
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    String status = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATUS");
                    if (status != null) {
                        CacheState state = CacheState.valueOf(status);
                        showStatus(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Returns false when the cache service is unbound or the file is already QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING; any other state, such as CANCELLED, ERROR or STREAMING, allows a new
     * download.
     */
    private boolean canStartDownload(String fileName) {
        if (audioCacheService == null) {
            return false;
        }

        CacheState state = audioCacheService.getState(fileName);
        return state != CacheState.QUEUED &&
                state != CacheState.DOWNLOADING &&
                state != CacheState.DOWNLOADED &&
                state != CacheState.PLAYING;
    }

    /**
     * Displays the episode at trackIndex and makes it the shown episode. An index the playlist
     * does not resolve leaves trackIndex and all views unchanged; a valid one fills title,
     * position text, date and description, then refreshes status, progress, seek bar, menus and
     * play buttons.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null) {
            return;
        }

        // Set the name of the track
        AudioItem track = playlist.getItem(trackIndex);
        if (track != null) {
            this.trackIndex = trackIndex;

            String title = track.title;
            String description = track.description;
            String dateStr = "";
            // A parseable date is shown relative to now at minute resolution with abbreviated
            // units and month; a date that fails to parse is shown as the raw string. Example: a
            // date two hours old shows an hours-ago phrase rather than a calendar date.
            if (track.date != null && track.date.length() > 0) {
                Date d = DateParser.parse(track.date);
                Date now = new Date();
                if (d != null) {
                    dateStr = DateUtils.getRelativeTimeSpanString(
                            d.getTime(),
                            now.getTime(),
                            DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                } else {
                    dateStr = track.date;
                }
            }

            TextView textView = (TextView)findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(title);
            }

            textView = (TextView)findViewById(R.id.track_text);
            if (this.trackIndex == -1 || playlist == null) {
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                // The position text is 1-based: trackIndex 0 in a playlist of 5 gives the x_of_y
                // string with arguments 1 and 5.
                String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                if (textView != null) {
                    textView.setText(trackText);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            textView = (TextView)findViewById(R.id.date_text);
            // The date row is hidden when no date text is available.
            if (dateStr != null && dateStr.length() > 0) {
                if (textView != null) {
                    textView.setText(dateStr);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            textView = (TextView)findViewById(R.id.description_text);
            if (textView != null) {
                // A missing description shows the no_description string instead of an empty field.
                textView.setText(description != null ? description : getString(R.string.no_description));
            }

            boolean hasArtist = false;
            TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
            View lineShape = findViewById(R.id.artist_line);
            TextView artistText = (TextView)findViewById(R.id.artist_text);
            String artistText2 = "";
            if (hasArtist) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (lineShape != null) {
                    lineShape.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(artistText2);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (lineShape != null) {
                    lineShape.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            // Update the status
            updateCacheStatus(track.uri);

            // The progress bar stays up only while a download runs; a later PROGRESS broadcast
            // shows it again.
            CacheState state = getCacheState(track.uri);
            if (state != CacheState.DOWNLOADING) {
                hideDownloadProgress();
            }

            // Durations are in seconds and the bar works in milliseconds. Example: 1800 s gives
            // max 1,800,000, the unit of the positions the service and cache report. A zero
            // duration keeps the previous max and total text.
            if (track.duration > 0) {
                setTotalTime(TimeFormatter.formatSeconds(track.duration));
                if (getSeekBar() != null) {
                    seekBar.setMax(track.duration * 1000);
                }
            }
            // Shows the saved position from the cache when it is positive, overriding the bar's
            // current progress.
            restoreDownloadProgress(track.uri);

            // The goto item, menus and play buttons depend on the new trackIndex, so they are
            // refreshed after it changes.
            updateGotoItem();
            updateMenuItems();
            updatePlaybackUi();
            this.getActivityTitleForAnalytics();
            new StringBuilder("Podcast (").append(AppUtils.getAppName(this, analyticsId)).append(")");
        }
    }

    /**
     * Returns the shown episode's uri, or "" when there is no playlist or the index does not
     * resolve; this uri is the file key used for every cache call and broadcast comparison.
     */
    private String getCurrentFile() {
        String fileName = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                fileName = item.uri;
            }
        }
        return fileName;
    }

    /**
     * True whenever the service holds the same playlist, whatever its playback state; callers use
     * it to gate Stop, Rewind and following track changes.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Null and empty names never match, so broadcasts that lack a file extra are ignored.
     */
    private boolean isCurrentFile(String fileName) {
        return (fileName != null && fileName.length() > 0) && fileName.equals(getCurrentFile());
    }

    /**
     * Counts only DOWNLOADING, not QUEUED; updateMenuItems uses it for the cancel item.
     */
    private boolean isDownloading(String fileName) {
        if (audioCacheService == null) {
            return false;
        }
        return audioCacheService.getState(fileName) == CacheState.DOWNLOADING;
    }

    /**
     * QUEUED or DOWNLOADING; used for the cancel entries built when menus are created.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState state = audioCacheService.getState(fileName);
        return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
    }

    /**
     * Asks the service which track it is on, unlike isCurrentTrack, which only checks the
     * playlist's current index.
     */
    private boolean isPlayingThisTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex;
    }

    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * NONE when the cache service is unbound, so callers need no null check.
     */
    private CacheState getCacheState(String fileName) {
        return (audioCacheService == null) ? CacheState.NONE : audioCacheService.getState(fileName);
    }

    /**
     * Pauses only when the service is on this exact playlist and track; otherwise tapping pause is
     * ignored.
     */
    private void pausePlayback() {
        if (audioService == null || playlist == null) {
            return;
        }

        if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
            if (audioCacheService != null) {
                // The cache records PAUSED before the pause request, so menu and download checks
                // see the new state immediately.
                audioCacheService.setState(getCurrentFile(), CacheState.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Returns 0 when there is no seek bar, which makes playback start from the beginning.
     */
    private int getSeekProgress() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Sets up views and listeners once per instance. The controls stub is inflated, play, pause
     * and the buttons container get click listeners and long-press context menus, the saved track
     * index is restored, a banner loads and colors fall back to the theme; services and receivers
     * are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast19864_activity_title);

        // Inflate the music controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // setInflatedId(-1) leaves the inflated root with the id from its own layout; a stub that
        // inflates nothing is hidden.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Set up click listeners for play/pause
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Registering play, pause and the container for context menus makes a long press open the
        // menu built in onCreateContextMenu.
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

        // The analytics index is computed only once per instance.
        if (analyticsId == -1) {
            analyticsId = AppUtils.getActivityIndex(this, "com.mivorio.dev476632.app434497.Podcast19864");
        }

        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when the key is missing; onStart then shows this index once
            // a playlist is available.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast19864_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        // A banner is requested here and again from onDelayedAdLoad.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Set volume control channel
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Theme text color applies until onToolbarSwatchReady supplies a toolbar color.
        applyColor(-1);
    }

    /**
     * Handles a new request delivered to this running instance: the new intent replaces the old
     * one so onStart's getIntent fallback sees it, the playlist is re-read from the manager when
     * it has one, and a TRACK_INDEX other than -1 is shown at once.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Keep the new intent for later getIntent() calls
            setIntent(intent);

            Playlist newPlaylist = Podcast19864_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int idx = intent.getIntExtra("TRACK_INDEX", -1);
            if (idx != -1) {
                showTrack(idx);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * The index saved here is read back in onCreate from the same "Track" key.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("Track", trackIndex);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Stops the blink timer before the activity is torn down so it no longer ticks.
     */
    @Override
    public void onDestroy() {
        stopBlinking();
        super.onDestroy();
    }

    /**
     * Builds the long-press menu for the play controls from current state. Ids 11 to 19 are
     * matched in onContextItemSelected. Remote, uncached episodes get download, cancel and stream
     * entries; other episodes get play, pause and stop. Rewind and delete are added in both cases.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        // The header is set even when a service or the playlist is missing; the menu then has no
        // items.
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        // Download-related entries apply only to remote episodes without a cached copy.
        if (item != null && item.isRemote() && !audioCacheService.isCacheAvailable(getCurrentFile())) {
            if (downloadEnabled && canStartDownload(getCurrentFile())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            // Cancel appears while the download is queued or running.
            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            CacheState cacheState = getCacheState(getCurrentFile());
            // Streaming is offered only when the file is not already streaming, downloading,
            // downloaded, playing or paused. Example: NONE or CANCELLED shows the stream entry;
            // DOWNLOADING hides it.
            boolean canStream = cacheState != CacheState.STREAMING &&
                    cacheState != CacheState.DOWNLOADING &&
                    cacheState != CacheState.DOWNLOADED &&
                    cacheState != CacheState.PLAYING &&
                    cacheState != CacheState.PAUSED;

            if (canStream) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            if (isPlayingThisTrack() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        } else if (audioService == null) {
            if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
        } else {
            // Cached or local episodes show play unless this track is already playing, and pause
            // and stop while this track is active.
            if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
            if (isPlayingThisTrack() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }

        // Reads the seekBar field directly, so rewind is offered only when the bar has been looked
        // up and sits past position 0.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        // Delete is offered whenever a cached copy exists, whatever branch ran above.
        if (audioCacheService.isCacheAvailable(getCurrentFile())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Runs the chosen context action. Most cases return true at once; Stream and Play break out of
     * the switch to reach the analytics call, and unknown ids go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case 11: { // Download and play
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones, since PendingIntents with equal intents and equal request codes
                        // are treated as the same.
                        int requestCode = RequestCodes.next();
                        PendingIntent intent2 = Podcast19864.createPlayPendingIntent(this, playlist, trackIndex, ai.title, requestCode);

                        // With the cache service bound the download starts directly; otherwise the
                        // same request goes as a DOWNLOAD intent with autoplay extras, which also
                        // starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFile(), false, true, intent2);
                        } else {
                            intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", intent2);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            }
            case 12: // Download
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13: // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            // Stream forces STREAM mode whatever the preference, while Play uses the preference.
            case 14: // Stream
                startPlayback(PlayMode.STREAM);
                break;
            case 15: // Play
                startPlayback(playerType);
                break;
            case 16: // Pause
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;
            // Stop goes through the service's STOP action and only when the service holds this
            // playlist.
            case 17: // Stop
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Rewinds the service, clears the saved position of the playlist's current item, and
            // resets the bar only when the service is on the shown track, so another episode's bar
            // keeps its own position.
            case 18: // Rewind
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem item2 = playlist.getCurrentItem();
                        if (item2 != null) {
                            audioCacheService.setProgress(item2.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Deletes the cached copy directly or via a DELETE intent to the cache service; the
            // DELETED broadcast then updates the UI.
            case 19: // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        this.getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Inflates the options menu and keeps references to the items that updateMenuItems and
     * onPrepareOptionsMenu toggle later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Hide share menu?
        if (shareEnabled) {
            // The share item is pinned to the action bar with a share icon.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Let the base activity add its default items
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs options-menu actions; stop, rewind, download, cancel and delete mirror the matching
     * context-menu cases.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            // Jumps to the playlist's current episode; -1 means nothing is current, and the user
            // gets a toast instead.
            case R.id.goto_current_track: {
                if (playlist != null) {
                    int curTrack = playlist.getCurrentIndex();
                    if (curTrack != -1) {
                        showTrack(curTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Shares "title (artist, album, date) uri" wrapped in the listening_to string.
            // Example: artist "A", no album, a parseable date gives "Ep (A, <date>) <uri>"; only
            // album "B" gives "Ep (B) <uri>". Without a playlist the activity title is shared
            // instead.
            case R.id.share: {
                String toIntent = "";
                String title = getTitle().toString();

                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        String item2Title = item2.title;
                        boolean hasArtist = item2.artist != null && item2.artist.length() > 0;
                        boolean hasAlbum = item2.album != null && item2.album.length() > 0;
                        boolean hasDate = item2.date != null && item2.date.length() > 0;
                        // The parenthesis group is added only when at least one of artist, album
                        // and date is present; an unparseable date is skipped inside it.
                        if (hasArtist || hasAlbum || hasDate) {
                            item2Title += " (";
                            Date d;
                            if (hasArtist) {
                                item2Title += item2.artist;
                                if (hasAlbum) {
                                    item2Title += ", " + item2.album;
                                }
                                if (hasDate) {
                                    d = DateParser.parse(item2.date);
                                    if (d != null) {
                                        item2Title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                item2Title += item2.album;
                                if (hasDate) {
                                    d = DateParser.parse(item2.date);
                                    if (d != null) {
                                        item2Title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                d = DateParser.parse(item2.date);
                                if (d != null) {
                                    item2Title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            item2Title += ")";
                        }

                        item2Title += " ";
                        toIntent = item2Title + item2.uri;
                    }
                    title = toIntent;
                }

                // Plain-text ACTION_SEND lets the user pick any app that accepts shared text.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                break;
            }
            // Stop is sent only when the service holds this playlist.
            case R.id.stop: {
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            }
            // Same rewind steps as the context-menu Rewind case.
            case R.id.rewind: {
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem item2 = playlist.getCurrentItem();
                        if (item2 != null) {
                            audioCacheService.setProgress(item2.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            }
            // Starts a download without autoplay, directly or through a DOWNLOAD intent when the
            // cache service is unbound.
            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                break;
            }
            // Same delete path as the context-menu Delete case.
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Sets item visibility before each display. The goto item shows only when the service holds
     * this playlist, a current index exists and it differs from the shown one. The three download
     * items are hidden outright when downloads are disabled, the cache service is unbound or there
     * is no playlist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Adjust the menu items
        if (goToCurrentTrackItem != null) {
            // Enable the goto item if the current track is in a playlist and it is not the one being viewed
            if (playlist != null && audioService != null) {
                boolean cond = playlist.isSamePlaylist(audioService.getPlaylist());
                int curIdx = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(cond && curIdx != -1 && curIdx != trackIndex);
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }

        // The early return skips all cache queries when they cannot be answered.
        if (!downloadEnabled || audioCacheService == null || playlist == null) {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }

            return super.onPrepareOptionsMenu(menu);
        }

        // Downloadable means a remote episode without a cached copy. Example: remote, uncached,
        // state NONE shows download and hides cancel and delete.
        boolean isDownloadable = false;
        String fileName = getCurrentFile();

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null && item.isRemote()) {
            isDownloadable = true;

            if (audioCacheService.isCacheAvailable(fileName)) {
                isDownloadable = false;
            }
        }

        // Visibility is recomputed from cache state every time, so it also corrects items that
        // updateMenuItems set earlier.
        if (downloadItem != null) {
            downloadItem.setVisible(isDownloadable && canStartDownload(fileName));
        }
        if (cancelDownloadItem != null) {
            cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fileName));
        }
        if (deleteItem != null) {
            deleteItem.setVisible(audioCacheService.isCacheAvailable(getCurrentFile()));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reloads the banner when the base activity signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Prepares the screen each time it becomes visible. It takes the playlist from the manager if
     * none is held, shows the saved or requested episode, reads the play mode, binds both
     * services, registers the receivers and refreshes the seek bar. Cache status appears only
     * after the service connections complete.
     */
    @Override
    public void onStart() {
        super.onStart();

        // An existing playlist, possibly adopted from the service, is kept across stop and start.
        if (playlist == null) {
            playlist = Podcast19864_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                // No track was persisted -- we may have returned by selecting a new track
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Re-read on each start so a preference change made elsewhere applies on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service if it is not bound
        if (!audioServiceBound && !audioServiceStarted) {
            // The audio service is only bound here, not started; the service sees this START
            // intent in onBind, and a later PLAY intent from startAudioService starts it.
            audioServiceStarted = true;

            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the download service if it is not bound
        if (!audioCacheBound && !audioCacheStarted) {
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds it.
            audioCacheStarted = true;

            Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection,
                    Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (audioCacheBound && audioCacheService != null) {
            // Preload current playlist
            audioCacheService.setActiveFile("audio_cache.dat");
            // When the connection survives, onServiceConnected will not run again, so the preload
            // calls are repeated here.
            audioCacheService.preloadFile("Podcast19864_cache.dat");
        }

        IntentFilter filter;

        // Each receiver is registered only while its field is null, avoiding double registration
        // if onStart runs again before onStop.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Explicitly update the seek bar status in case it was reset
        updateSeekBar();
    }

    /**
     * Saves the cache, unbinds both services, unregisters all receivers and drops cached views, so
     * no UI updates arrive while the screen is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Runs before the unbind below, while audioCacheService still holds the bound instance.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbinding is also done when only the bind was issued, because bindService already
        // registered the connection; the cleared flags let the next onStart bind again.
        if (audioServiceBound || audioServiceStarted) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
            audioService = null;
        }

        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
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

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Dropping these makes the next use look the views up again.
        statusText = null;
        seekBar = null;
    }

    /**
     * Recomputes the goto item's visibility and rebuilds the options menu only when the visibility
     * actually changes, so frequent Playing broadcasts do not rebuild the menu each time.
     */
    private void updateGotoItem() {
        if (goToCurrentTrackItem != null) {
            boolean visible = goToCurrentTrackItem.isVisible();
            boolean newVisible = audioService != null &&
                    trackIndex != -1 &&
                    isPlaylistPlaying() &&
                    !isCurrentTrack();
            if (visible != newVisible) {
                goToCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Lazily looks up the download bar and hides it; does nothing when the layout has no such
     * view.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Restores the saved playback position for fileName from the cache onto the seek bar and time
     * text. A zero or missing position leaves both untouched. Example: 90000 puts the bar at 90000
     * and formats that value as the current time.
     */
    private void restoreDownloadProgress(String fileName) {
        if (audioCacheService != null) {
            // Update the current progress
            int prog = audioCacheService.getProgress(fileName);
            if (prog > 0 && getSeekBar() != null) {
                seekBar.setProgress(prog);
                setCurrentTime(TimeFormatter.formatTime(prog));
            }
        }
    }

    /**
     * Rebuilds buttons, blinking and status from the service's live state after the shown episode
     * changes, using the same mapping as the STATE_CHANGED broadcast. Does nothing while the
     * service is unbound.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            // Another track is active, so this screen shows idle controls and leaves its status as
            // showTrack set it.
            if (!isPlayingThisTrack()) {
                updatePlayButtons(false);
                stopBlinking();
                return;
            }
            CacheState status = null;

            updatePlayButtons(audioService.isPlaying());

            // Playing refreshes the bar, Paused blinks, Stopped resets the bar, and Preparing may
            // show buffering text.
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();

                status = resolveCacheState(getCurrentFile(), CacheState.PLAYING);
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                status = CacheState.PAUSED;
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();

                status = resolveCacheState(getCurrentFile(), CacheState.STOPPED);
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isRemote() && (audioCacheService == null || !audioCacheService.isCacheAvailable(item.uri))) {
                            showStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }

            if (status != null) {
                showStatus(status);
            }
        }
    }

    private void showStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(text);
        }
    }

    private void updateCacheStatus(String fileName) {
        if (audioCacheService != null) {
            CacheState state = audioCacheService.getState(fileName);
            showStatus(state);
        }
    }

    /**
     * Shows pause while playing and play otherwise, and points the whole buttons container at the
     * matching listener so a tap anywhere on it toggles playback.
     */
    private void updatePlayButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        // Change the click handler for the buttons container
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
     * Moves the bar and current time back to zero, looking the bar up first if needed.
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
     * Syncs the seek bar with either live playback or the saved position and attaches the
     * user-drag listener. Live values are used only when the service is prepared and on this exact
     * track; otherwise the cached position is shown.
     */
    private void updateSeekBar() {
        // Always looks the bar up again rather than using the cached field, so it picks up a view
        // that was recreated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null ||
                audioService == null) {
            return;
        }

        boolean playingPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean playingFile = playingPlaylist && audioService.trackIndex == trackIndex;

        // Outside live playback the bar keeps the max from showTrack and shows the saved position,
        // or 0 when none is stored.
        if (!audioService.isPrepared() || !playingFile) {
            AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
            if (audioCacheService != null && item != null) {
                int prog = audioCacheService.getProgress(item.uri);
                if (prog > 0) {
                    seekBar.setProgress(prog);
                    setCurrentTime(TimeFormatter.formatTime(prog));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        } else {
            // During live playback the bar's max comes from the service, matching the unit of
            // getPosition.
            seekBar.setMax(audioService.getDuration());

            int pos = audioService.getPosition();
            if (pos > 0) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.formatTime(pos));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            pos = audioService.getDuration();
            setTotalTime((pos > 0) ? TimeFormatter.formatTime(pos) : "0:00");
            if (audioService.isPlaying()) {
                // Schedules the first position tick; positionUpdater reschedules itself while
                // playback continues.
                seekBar.postDelayed(positionUpdater, 1000);
            }
        }

        // Replaced on every call, so only one listener is attached at a time.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int newProgress, boolean fromUser) {
                // Only user drags act; the many programmatic setProgress calls report fromUser
                // false and never loop back into seekTo.
                if (fromUser) {
                    if (audioService != null) {
                        boolean playingPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playingFile = playingPlaylist && audioService.trackIndex == trackIndex;

                        // The service seeks only when it is on this track; otherwise the dragged
                        // position is just stored, and a later Play starts there via
                        // getSeekProgress.
                        if (playingFile) {
                            audioService.seekTo(newProgress);
                        }

                        setCurrentTime(TimeFormatter.formatTime(newProgress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), newProgress);
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar sb) {

            }
        });

        // Pause is shown only when the service is both playing and on this file.
        updatePlayButtons(audioService.isPlaying() && playingFile);
    }

    /**
     * Refreshes the bar from the service once a second while it plays. It updates once but stops
     * rescheduling when playback pauses or stops, and stops entirely when onStop has dropped the
     * seek bar.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null &&
                    audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean playingPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playingFile = playingPlaylist && audioService.trackIndex == trackIndex;

                // Positions are applied only for this episode, but the timer keeps ticking while
                // the service plays any track so it resumes if playback moves here.
                if (playingFile) {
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
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            }
        }
    };

    /**
     * Recomputes download, cancel and delete visibility from cache state, rebuilding the options
     * menu only when one of them changed. With the cache service unbound or no playlist, all three
     * are hidden.
     */
    private void updateMenuItems() {
        boolean refreshMenu = false;

        if (audioCacheService != null && playlist != null) {
            String fileName = getCurrentFile();
            boolean isDownloadable = false;
            AudioItem item = playlist.getItem(trackIndex);
            // Downloadable means a remote episode with no cached copy yet.
            if (item != null && item.isRemote()) {
                isDownloadable = true;

                if (audioCacheService.isCacheAvailable(fileName)) {
                    isDownloadable = false;
                }
            }

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = isDownloadable && canStartDownload(fileName);
                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    refreshMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // The cancel item shows only while downloading, not while queued.
                boolean newVisible = isDownloadable && isDownloading(fileName);
                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    refreshMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = audioCacheService.isCacheAvailable(getCurrentFile());
                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    refreshMenu = true;
                }
            }
        } else {
            // Without the cache service or a playlist, every download item is hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                refreshMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                refreshMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                refreshMenu = true;
            }
        }

        // The rebuild then runs onPrepareOptionsMenu, which applies its own rules to the same
        // items.
        if (refreshMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Starts the timer that toggles the current-time view for a paused episode.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the timer and forces the time view visible, so it never stays hidden on an off tick;
     * nothing happens while the view has not been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lazily looks up the total-time view and sets its text, doing nothing when the layout lacks
     * it.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Lazily looks up the current-time view, which the blink timer also toggles, and sets its
     * text.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Delegates to the shared static checker, passing "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reports this screen as a detail activity to the base class.
     */
    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Supplies audio_episode_main as this screen's content layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }
}
