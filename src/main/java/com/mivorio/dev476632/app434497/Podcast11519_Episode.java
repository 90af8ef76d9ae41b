/*
 * Shows one episode of a podcast playlist and controls its playback, download and cached copy from
 * this screen. onStart takes the shared playlist, shows the chosen track through showTrack, binds
 * the playback service and the cache service, and registers three local broadcast receivers;
 * onStop saves the cache, unbinds and unregisters them. Every handler shares the playlist, the
 * shown track index and the two service references, which are null until their connection
 * callbacks run, so nearly every method checks them first. Service callbacks and broadcasts feed
 * back into the same helpers, which set the seek bar, play/pause buttons, status line and menu
 * items.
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
 * Episode screen built on MivorioActivity. Overrides of the base-class hooks sit near the end of
 * the class. The rest keeps the controls in step with AudioService, which plays audio, and
 * AudioCacheService, which holds download states and saved positions per URI.
 */
public class Podcast11519_Episode extends MivorioActivity {
    /**
     * Gates the download entries in onPrepareOptionsMenu and the download items of the context
     * menu; nothing in this class assigns it.
     */
    private static boolean downloadEnabled = true;
    /**
     * Set from the binder in audioConnection, and cleared on disconnect and in onStop, so every
     * use has to check it for null.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * audioBound is true only between a successful onServiceConnected and a disconnect or onStop.
     * audioBindRequested marks a bindService call that may not have connected yet, so onStart does
     * not bind twice, and onStop unbinds when either flag is set.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
    /**
     * cacheBound is set in onServiceConnected even when the binder's reference comes back null;
     * onStop unbinds the cache connection only when this flag is true.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * -1 means not looked up yet; onCreate resolves it through AppUtils.getActivityIndex.
     */
    int podcastId = -1;
    /**
     * Taken from Podcast11519_PlaylistManager, or replaced by the service's own instance when
     * isSamePlaylist matches, so both sides share one current index and state.
     */
    private Playlist playlist;
    /**
     * Index of the shown item in playlist; -1 means nothing is shown. It is saved under the
     * "Track" key and read back in onCreate.
     */
    private int trackIndex = -1;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ProgressBar downloadProgress;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem gotoTrackItem;
    private int headerColor;
    private boolean showShare = true;
    /**
     * Reloaded from PodcastPreferences on every onStart; the play button and context item 15 pass
     * it to playWithMode, while item 14 always streams.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Runs the delayed status restore that follows a DELETED broadcast.
     */
    private final Handler handler = new Handler();
    static private MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();
    /**
     * Flipped on each blink tick, and only once the current-time view has been found.
     */
    private boolean blinkVisible;
    private LocalBroadcastManager broadcastManager;
    /**
     * applyToolbarColor replaces this value before any view uses it; when the theme lookup returns
     * 0, this initial value is used.
     */
    private int toolbarColor = -536870913;
    /**
     * Kept as single instances so updateControlButtons can swap the same two listeners on the
     * buttons container without creating new ones.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Finds the slider on first use. onStop nulls the field, so the slider is looked up again
     * after a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache service's state for the file and falls back to defaultStatus when the
     * service is unbound or reports NONE. For example, a file that is DOWNLOADED and starts
     * playing shows DOWNLOADED, while an uncached one shows the given PLAYING.
     */
    private CacheItem.CacheState resolveCacheStatus(String file, CacheItem.CacheState defaultStatus) {
        CacheItem.CacheState cacheStatus = audioCacheService != null ? audioCacheService.getState(file) : CacheItem.CacheState.NONE;
        return cacheStatus != CacheItem.CacheState.NONE ? cacheStatus : defaultStatus;
    }

    /**
     * -1 asks for the text color of the theme named by the toolbar_theme attribute; any other
     * value is used as given. The color then tints the play and pause icons with SRC_IN, which
     * keeps each icon's shape but replaces its color, and recolors five text views. Each view may
     * be missing from the layout, so every lookup is checked for null.
     */
    private void applyToolbarColor(int color) {
        if (-1 == color) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (0 != themeResId) {
                this.toolbarColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        } else {
            this.toolbarColor = color;
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (null != play) {
            play.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (null != pause) {
            pause.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView time = (TextView)findViewById(R.id.time_current);
        if (null != time) {
            time.setTextColor(this.toolbarColor);
        }

        TextView status = (TextView)findViewById(R.id.status_text);
        if (null != status) {
            status.setTextColor(this.toolbarColor);
        }

        time = (TextView)findViewById(R.id.time_total);
        if (null != time) {
            time.setTextColor(this.toolbarColor);
        }

        TextView track = (TextView)findViewById(R.id.track_text);
        if (null != track) {
            track.setTextColor(this.toolbarColor);
        }

        TextView date = (TextView)findViewById(R.id.date_text);
        if (null != date) {
            date.setTextColor(this.toolbarColor);
        }
    }

    /**
     * startService runs on every call so the PLAY intent reaches the service. Binding happens only
     * when not yet bound. When the service is already bound, no new onServiceConnected will
     * follow, so the seek bar is refreshed here instead.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }
    /**
     * Adds at most one entry per id, so an id is never listed twice. Every entry uses group 0 and
     * order 0, so entries appear in the order they are added.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, resId);
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows the label from
     * CacheState.getLabel. The view is found on first use and forgotten in onStop.
     */
    private void setStatusText(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                String statusString = status.getLabel(this);
                statusText.setText(statusString);
            }
        }
    }

    /**
     * Decides how to start the shown track. Local files and assets play directly. Remote items
     * that are not live streams play directly when a cached copy exists or when mode is STREAM.
     * Otherwise, if the cache state allows it, a download is queued. Live streams and items that
     * are neither local, asset nor remote start nothing. Before each PLAY, the slider position
     * goes into the SEEK_TO extra and into the cache service, so playback resumes where the slider
     * sits.
     */
    private void playWithMode(PlayMode mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The service's playlist is replaced before the PLAY intent goes out, so its
            // TRACK_INDEX extra refers to this playlist. Player type 2 is the value that the
            // STATE_CHANGED handler and onServiceConnected compare against.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }

            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                if (item.isLocalFile() || item.isAsset()) {
                    Intent playIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                    // The slider counts milliseconds, because showTrack sets its max to duration ×
                    // 1000. A slider at 90000 therefore sends SEEK_TO 90000 and stores 90000 as
                    // the file's progress.
                    int position = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", position);

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, position);
                    }

                    setStatusText(CacheItem.CacheState.PLAYING);
                    startAudioService(playIntent);
                } else if (!item.isLiveStream() && item.isRemote()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.isCacheAvailable(item.uri)) {
                            Intent playIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", position);
                            audioCacheService.setProgress(item.uri, position);
                            // A cached copy exists here, so the status reads PLAYING. It reads
                            // STREAMING only when the service is already on this file and reports
                            // that it is streaming.
                            setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            startAudioService(playIntent);
                        } else if (mode == PlayMode.STREAM) {
                            Intent playIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", position);
                            audioCacheService.setProgress(item.uri, position);
                            // The reverse of the cached case: the status reads STREAMING unless
                            // the service is already on this file and reads it from the cache.
                            setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                            startAudioService(playIntent);
                        } else if (isDownloadable(item.uri)) {
                            String url = item.uri;

                            if (url != null && url.length() > 0) {
                                // A download needs external storage. Without it, or when
                                // startDownload returns false, the user only sees a toast and the
                                // status line is left unchanged.
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    audioCacheService.setProgress(item.uri, getSeekPosition());

                                    if (!audioCacheService.startDownload(url, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
    /**
     * Resolves the service through the binder's stored reference. When that reference is empty,
     * the method returns early and audioBound stays false.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

            if (audioService == null) {
                return;
            }

            audioBound = true;
            setupSeekBar();

            // With a playlist of its own, this screen takes one of three paths. If the service
            // holds the same playlist, its instance is adopted. If it holds a different one that
            // is not preparing, playing or paused, the service's playlist is replaced. A busy
            // different playlist is left alone. A missing or empty service playlist is always
            // replaced. The menu is then invalidated so onPrepareOptionsMenu can recompute the
            // go-to-track item.
            if (playlist != null) {
                Playlist current = audioService.getPlaylist();

                if (current != null && current.size() != 0) {
                    if (playlist.isSamePlaylist(current)) {
                        playlist = current;
                    } else if ((current.state != AudioService.PlaybackState.Preparing) &&
                            (current.state != AudioService.PlaybackState.Playing) &&
                            (current.state != AudioService.PlaybackState.Paused)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();

                // The service is paused on this exact item, so stopBlink starts the blink timer
                // and the current time flashes.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();

                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                            stopBlink();
                    }
                }
            } else {
                    // Without a playlist of its own, the screen adopts the service's non-empty
                    // playlist, but only when the service is using player type 2 and the
                    // playlist's activityClassName equals this class name, or this class name
                    // contains its ownerName. The service's current track is then shown.
                    Playlist current = audioService.getPlaylist();

                    if (current != null && current.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String className1 = Podcast11519_Episode.this.getClass().getName();
                        if (className1.equals(current.activityClassName) || className1.contains(current.ownerName)) {
                            playlist = current;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Only the service reference and flag are cleared. audioBindRequested stays set, so
        // onStart does not bind again until onStop has unbound.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Once bound, this callback selects audio_cache.dat as the active file and preloads
     * Podcast11519_cache.dat; a LOADED broadcast for either name refreshes the menu. It then shows
     * the shown track's cache state and restores its saved position, except when the service is
     * already on this playlist and track, where the live position drives the slider instead.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                audioCacheService.setActiveFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast11519_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);

                        boolean isPlaying = false;

                        if (audioService != null) {
                            isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.trackIndex == trackIndex;
                        }

                        if (!isPlaying) {
                            restoreProgress(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };
    /**
     * Each tick toggles the current-time view between visible and invisible. Before that view has
     * been found, a tick changes nothing and the flag is not flipped.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reposts itself on the slider's message queue every 1000 ms while the service plays. Only the
     * shown track moves the slider; while another track plays, the loop keeps running without
     * touching it. Pausing or stopping ends the loop, since it reposts only while isPlaying, and
     * setupSeekBar starts it again. A position of 0 or less shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())){
                boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean currentTrack = playlistActive && audioService.trackIndex == trackIndex;
                if (currentTrack) {
                    int position = audioService.getPosition();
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

    /**
     * Receives the playback broadcasts registered in onStart: state changes, position updates,
     * track changes and errors. Each one is applied only when it concerns the shown track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateString = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev476632.app434497.extra.CURRENT_ITEM");

                // A state change is applied only when it comes from player type 2, the playlist's
                // current index is the shown track, and the broadcast item matches that entry. Any
                // other state change puts the screen back to the idle look of the shown file.
                if ((playerType == 2) &&
                        playlist != null &&
                        audioItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioItem.isSameAs(playlist.getCurrentItem())) {
                    // stateString has to name a PlaybackState constant; valueOf throws for a null
                    // or unknown string.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    updateControlButtons(state == AudioService.PlaybackState.Playing);
                    CacheItem.CacheState cacheStatus;
                    String file;

                    // Playing: setupSeekBar reads the live duration and position and restarts the
                    // once-a-second updater. startBlink keeps the time steady, and the status
                    // comes from the cache state or falls back to PLAYING.
                    if (state == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        startBlink();
                        file = getCurrentFile();
                        cacheStatus = resolveCacheStatus(file, CacheItem.CacheState.PLAYING);
                        setStatusText(cacheStatus);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        cacheStatus = CacheItem.CacheState.PAUSED;
                        setStatusText(cacheStatus);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlink();
                        file = getCurrentFile();
                        cacheStatus = resolveCacheStatus(file, CacheItem.CacheState.STOPPED);
                        setStatusText(cacheStatus);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlink();

                        if (playlist != null) {
                            AudioItem audioItem1 = playlist.getItem(trackIndex);

                            if (audioItem1 != null &&
                                    audioItem1.isRemote() &&
                                    !(audioCacheService != null &&
                                            audioCacheService.isCacheAvailable(audioItem1.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    // The reset comes first because restoreProgress only writes positive
                    // positions. A file with no saved progress still ends at 0 and "0:00" instead
                    // of keeping the old values.
                    resetProgress();
                    restoreProgress(getCurrentFile());
                    updateControlButtons(false);
                    startBlink();
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // Applies only to the shown file. The slider moves and the same position is stored
                // in the cache service, so reopening the episode later starts from there.
                String file = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);

                    // getSeekBar() sets the seekBar field when needed before the next line uses it
                    // directly.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, position);
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // nothing to update for this broadcast
            } else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // This local variable shadows the field. When the service moves to another track
                // of this playlist, the screen follows it with showTrack. An index of -1 gets no
                // special case here; showTrack ignores it because there is no item at -1.
                int trackIndex = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1);

                if (trackIndex != Podcast11519_Episode.this.trackIndex && isPlaylistActive()) {
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(intentAction)) {
                // The error status is shown only while the service is bound, whichever track it
                // concerns.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Receives cache-service broadcasts registered in onStart. Each branch acts only when the
     * broadcast's file or URI equals the shown track's URI, so events for other episodes are
     * ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                // Only the two cache file names selected in cacheConnection and onStart trigger a
                // menu refresh.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast11519_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADING".equals(intentAction)) {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(intentAction) ||
                    "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
                // The final copy is ready: the progress bar is hidden, the menu refreshed,
                // DOWNLOADED shown, and the new state stored in the cache service.
                final String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        uri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheItem.CacheState.DOWNLOADED);

                    if (audioCacheService != null && playlist != null) {
                        // -1 means the service is not on this track. In that case only the
                        // DOWNLOADED state is stored and the saved position is left alone.
                        int offsetMs = -1;

                        // isCurrentTrackPlaying returns true only with a bound service, so reading
                        // its position is safe here. For example, being 42000 ms into the stream
                        // stores setProgressWithState(uri, 42000, DOWNLOADED).
                        if (isCurrentTrackPlaying()) {
                            offsetMs = audioService.getPosition();
                        }

                        if (offsetMs != -1) {
                            audioCacheService.setProgressWithState(uri, offsetMs, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setState(uri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(intentAction)) {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        uri.equals(getCurrentFile())) {
                    // The deleted message stays up for 4500 ms. The delayed task then shows
                    // PLAYING or PAUSED from the service, or else the cache state of whatever file
                    // is shown at that moment, and refreshes the menu. It reads the fields when it
                    // runs, so it uses whichever services are bound at that time.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getState(getCurrentFile()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getState(getCurrentFile()));
                                }

                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast11519_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        uri.equals(getCurrentFile())) {
                    // A cancelled download leaves only the CANCELLED label and a refreshed menu;
                    // the progress bar is hidden by the downloader's own CANCELLED broadcast.
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(intentAction)) {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        uri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");

                    // A non-empty ERROR_MESSAGE is shown inside the error_message text; without
                    // one, the generic ERROR label is used.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }

                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                String file = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");

                // The STATUS extra has to name a CacheState constant. A null extra is ignored; an
                // unknown name makes valueOf throw.
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    String stateString = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATUS");

                    if (stateString != null) {
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateString);
                        setStatusText(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Receives the downloader's progress, cancel and error broadcasts for the shown URI and keeps
     * the download progress bar and status text in step with them.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");

                if (uri != null && uri.length() > 0 &&
                        uri.equals(getCurrentFile())) {
                    long bytesFetched = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.TOTAL_BYTES", 0);

                    // With a known total, the status shows "x of y" and both byte counts go
                    // through the same TimeFormatter.toProgressValue before they set the bar's max
                    // and progress. The bar hides itself once progress reaches the max. With a
                    // total of 0 or missing, only the fetched byte count is shown and the bar is
                    // left as it was.
                    if (totalBytes > 0)
                    {
                        setStatusMessage(TimeFormatter.formatByteProgress(context, bytesFetched, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progressSeconds = TimeFormatter.toProgressValue(bytesFetched);
                        int durationSeconds = TimeFormatter.toProgressValue(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(durationSeconds);
                            downloadProgress.setProgress(progressSeconds);
                            downloadProgress.setVisibility(progressSeconds < durationSeconds ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        setStatusMessage(TimeFormatter.formatBytes(context, bytesFetched, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");

                if (uri != null && uri.length() > 0 &&
                        uri.equals(getCurrentFile())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");

                if (uri != null && uri.length() > 0 &&
                        uri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }
    /**
     * True only when the service is bound and holds a playlist that isSamePlaylist matches with
     * this screen's playlist, whatever track or state it is in.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns false while the cache service is unbound. Otherwise it is true for QUEUED or
     * DOWNLOADING; onPrepareOptionsMenu and the context menu use it to offer cancel.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState cacheState = audioCacheService.getState(file);

        return cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Narrower than isQueuedOrDownloading: a QUEUED file does not count. updateMenuItems uses this
     * test for the cancel item.
     */
    private boolean isDownloading(String file) {
        if (audioCacheService == null) {
            return false;
        }

        return audioCacheService.getState(file) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Returns false while the cache service is unbound, so download entries stay hidden until it
     * connects. Every state other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING counts as
     * downloadable, including NONE and PAUSED.
     */
    private boolean isDownloadable(String file) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState cacheState = audioCacheService.getState(file);
        return cacheState != CacheItem.CacheState.QUEUED &&
                cacheState != CacheItem.CacheState.DOWNLOADING &&
                cacheState != CacheItem.CacheState.DOWNLOADED &&
                cacheState != CacheItem.CacheState.PLAYING;
    }

    /**
     * A null or empty file never matches, so the empty string that getCurrentFile returns when no
     * track is shown cannot match an empty broadcast extra.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }

    /**
     * True when the service holds this playlist and its trackIndex is the shown one, whatever its
     * playback state. Callers add isPlaying or isPaused where the state matters.
     */
    private boolean isCurrentTrackPlaying() {
        boolean activePlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return activePlaylist && audioService.trackIndex == trackIndex;
    }

    /**
     * Compares the playlist's own current index, not the service's trackIndex, with the shown
     * track.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Returns the shown item's URI, or "" when there is no playlist or no item at trackIndex.
     * Every receiver compares incoming URIs against this value.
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
     * Returns NONE while the cache service is unbound.
     */
    private CacheItem.CacheState getCacheStatus(String file) {
        if (audioCacheService != null) {
            return audioCacheService.getState(file);
        }

        return CacheItem.CacheState.NONE;
    }

    private void updateStatusFor(String file) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getState(file);
            setStatusText(status);
        }
    }

    /**
     * Writes only positive saved positions. A position of zero or none leaves the slider
     * untouched, which is why callers that need a clean slider call resetProgress first.
     */
    private void restoreProgress(String file) {
        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(file);

            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            }
        }
    }

    /**
     * Unlike getSeekBar, this lookup is written inline, but it has the same effect; the time text
     * is set to "0:00" even when no slider exists.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Makes the given index the shown track only when the playlist has an item there; an invalid
     * index leaves the screen unchanged. It fills the title, the "x of y" line, the release date
     * and the description, then refreshes status, download bar, duration, saved position, menus
     * and buttons.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
                this.trackIndex = trackIndex;

                String headerText = audioItem.title;

                String bodyText = audioItem.description;

                String releaseDate = "";

                // A parsable date is shown as a relative time with minute resolution and
                // abbreviated units and month; a date DateParser cannot read is shown as the raw
                // string.
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date date = DateParser.parse(audioItem.date);
                    Date now = new Date();

                    if (date != null) {
                        releaseDate = DateUtils.getRelativeTimeSpanString(
                                date.getTime(),
                                now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        releaseDate = audioItem.date;
                    }
                }

                TextView text = (TextView)findViewById(R.id.title_text);

                if (text != null) {
                    text.setText(headerText);
                }

                text = (TextView)findViewById(R.id.track_text);

                if (this.trackIndex != -1 && playlist != null) {
                    // The zero-based index is shown one-based: index 0 in a 12-item playlist
                    // formats x_of_y with 1 and 12.
                    String trackCount = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());

                    if (text != null) {
                        text.setText(trackCount);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                text = (TextView)findViewById(R.id.date_text);

                if (releaseDate != null && releaseDate.length() > 0) {
                    if (text != null) {
                        text.setText(releaseDate);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                text = (TextView)findViewById(R.id.description_text);

                if (text != null) {
                    text.setText(bodyText != null ? bodyText : getString(R.string.no_description));
                }

                TextView artistHeadingTextView = (TextView)findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                updateStatusFor(audioItem.uri);

                // The download bar from an earlier track is hidden unless this file is DOWNLOADING
                // now.
                if (getCacheStatus(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // The duration is in seconds, while the slider counts milliseconds: 1800 s gives a
                // max of 1800000. A zero or negative duration leaves the previous max and total
                // time in place.
                if (audioItem.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));

                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }
                restoreProgress(audioItem.uri);

                updateGotoItem();
                updateMenuItems();
                // No broadcast arrives when a track is merely shown, so the buttons and status are
                // read directly from the service.
                syncPlaybackState();

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AppUtils.getAppName(this, podcastId)).append(")");
            }
        }
    }

    /**
     * Uses the playMode loaded from preferences in onStart; before the first onStart it is STREAM.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playWithMode(playMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Acts only when the service is on this playlist and the shown track. PAUSED is stored in the
     * cache service before the PAUSE intent goes out, so the stored state is already set when the
     * service's own broadcasts follow.
     */
    private void pausePlayback() {
        if (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex) {

            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }

            Intent pauseIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Returns the slider value in milliseconds, or 0 when the layout has no slider.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(timeString);
        }
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Shows the go-to item when the service is bound, a track is shown, the playlist is active,
     * and the playlist's current index is not the shown track. The menu is invalidated only when
     * visibility changes.
     */
    private void updateGotoItem() {
        if (gotoTrackItem != null) {
            boolean enabled = gotoTrackItem.isVisible();
            boolean newEnabled = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();

            if (enabled != newEnabled) {
                gotoTrackItem.setVisible(newEnabled);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * A remote item without a cached copy can be downloaded or cancelled; the delete item follows
     * the presence of a cached copy. Without the cache service or a playlist, all three items are
     * hidden. The menu is invalidated only when a visibility changed, and onPrepareOptionsMenu
     * then recomputes the items with its own rules, including QUEUED for cancel.
     */
    private void updateMenuItems() {
        boolean invalidate = false;

        if (audioCacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean episode = item != null
                    && item.isRemote() && !audioCacheService.isCacheAvailable(file);

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = episode && isDownloadable(file);

                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible = episode && isDownloading(file);

                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = audioCacheService.isCacheAvailable(getCurrentFile());

                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }

        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Looks the bar up on first use and hides it with GONE, so it takes no space in the layout.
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
     * The parameter shadows the playMode field. True shows pause, hides play and routes clicks on
     * the buttons container to the pause listener; false does the reverse.
     */
    private void updateControlButtons(boolean playMode) {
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
            buttonsView.setOnClickListener(playMode ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playMode ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playMode ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Starts the blink timer, so the current time flashes; the paused paths call it.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the blink timer and forces the time visible. It does nothing until currentTimeText has
     * been found by setCurrentTime.
     */
    private void startBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void setupSeekBar() {
        // The slider is looked up on every call, so a view recreated after a restart is picked up.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean currentTrack = playlistActive && audioService.trackIndex == trackIndex;

            // When the service is prepared on this track, the slider takes the service's duration
            // and position and the updater starts if playing. Otherwise the cache service's saved
            // position for the shown item is used.
            if (audioService.isPrepared() &&
                    currentTrack) {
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
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;

                if (audioCacheService != null && item != null) {
                    int position = audioCacheService.getProgress(item.uri);

                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without the cache service or an item, only the slider is zeroed and the time
                    // text keeps its previous value.
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act. The service seeks only when it is on this playlist and
                    // track, but the position is always shown and stored in the cache, so the next
                    // play resumes there through SEEK_TO.
                    if (fromUser && audioService != null) {
                        boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean currentTrack = playlistActive && audioService.trackIndex == trackIndex;

                        if (currentTrack) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatTime(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // currentTrack is the value computed before the listener was installed, so the pause
            // button appears only while the service plays this very track.
            boolean playing = audioService.isPlaying() && currentTrack;
            updateControlButtons(playing);
        }
    }

    /**
     * Mirrors the STATE_CHANGED handling but reads the state from the service directly. When the
     * service is on another track or playlist, it shows the play button and a steady time instead.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            if (!isCurrentTrackPlaying()) {
                updateControlButtons(false);
                startBlink();
                return;
            }
            updateControlButtons(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getPlaybackState();

            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                startBlink();
                String file = getCurrentFile();
                CacheItem.CacheState cacheStatus = resolveCacheStatus(file, CacheItem.CacheState.PLAYING);
                setStatusText(cacheStatus);
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlink();
                CacheItem.CacheState cacheStatus = CacheItem.CacheState.PAUSED;
                setStatusText(cacheStatus);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startBlink();
                String file = getCurrentFile();
                CacheItem.CacheState cacheStatus = resolveCacheStatus(file, CacheItem.CacheState.STOPPED);
                setStatusText(cacheStatus);
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlink();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null &&
                            audioItem.isRemote() &&
                            !(audioCacheService != null &&
                                    audioCacheService.isCacheAvailable(audioItem.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    /**
     * -1 means no muted swatch, so the header and controls keep their layout backgrounds. The
     * vibrant swatch always goes to applyToolbarColor, where -1 falls back to the theme's text
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedSwatchColor, int vibrantSwatchColor) {
        if (-1 != mutedSwatchColor) {
            headerColor = mutedSwatchColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(headerColor);
            }

            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(headerColor);
            }
        }

        applyToolbarColor(vibrantSwatchColor);
    }

    @Override
    public void onBackPressed() {
        // finish() runs before the default back handling.
        finish();
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11519_activity_title);
    }

    /**
     * Reuses this instance for a new request. It adopts the manager's current playlist when there
     * is one and shows TRACK_INDEX; -1 or a missing extra keeps the shown track. setIntent lets
     * later getIntent calls, such as the one in onStart, see the new extras.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist current = Podcast11519_PlaylistManager.getCurrentPlaylist();
            if (current != null) {
                playlist = current;
            }
            int showId = intent.getIntExtra("TRACK_INDEX", -1);
            if (showId != -1) {
                showTrack(showId);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast11519_activity_title);

        // The controls layout is inflated into the stub. NO_ID keeps the inflated root's own id
        // instead of giving it the stub's id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev476632.app434497.Podcast11519");
        }

        // The restored index is the one onStart later passes to showTrack, since onStart prefers a
        // non-negative trackIndex over the intent extra.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                Playlist current = Podcast11519_PlaylistManager.getCurrentPlaylist();
                playlist = current;
                showTrack(index);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The volume keys adjust the music stream on this screen. -1 makes applyToolbarColor take
        // the theme's toolbar text color until a swatch arrives.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyToolbarColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The four MenuItems are kept in fields so updateMenuItems and updateGotoItem can change
        // their visibility later. The share item is forced into the action bar with its icon when
        // showShare is set, and removed otherwise.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShare) {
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int newTrackIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(activePlaylist && newTrackIndex != -1 && newTrackIndex != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean episode = item != null && item.isRemote() && !audioCacheService.isCacheAvailable(file);

            if (downloadItem != null) {
                downloadItem.setVisible(episode && isDownloadable(file));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(episode && isQueuedOrDownloading(file));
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

    /**
     * Stop, rewind, download, cancel and delete mirror the context-menu actions. When the cache
     * service is unbound, download and delete go to it as START intents carrying the URI.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                // Rewind seeks the service to 0 and clears the saved position of the playlist's
                // current item, which may differ from the shown track. The slider is zeroed only
                // when the service is on the shown track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem item1 = playlist.getCurrentItem();

                        if (item1 != null) {
                            audioCacheService.setProgress(item1.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.goto_current_track:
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
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                    startService(intent);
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
                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.share:
                // Builds "title (artist, album, date) uri", leaving out missing parts. For
                // example, artist A with a parsable date gives "Ep 5 (A, <date>) <uri>". A date
                // that cannot be parsed adds nothing inside the brackets. With a playlist but no
                // item at the index, the shared title is empty; without a playlist, the activity
                // title is used.
                String textToShare = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        textToShare = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        if (hasArtist || hasAlbum || hasDate) {
                            textToShare += " (";
                            if (hasArtist) {
                                textToShare += artist;

                                if (hasAlbum) {
                                    textToShare += (", " + album);
                                }
                                if (hasDate) {
                                    Date releaseDate = DateParser.parse(date);
                                    if (releaseDate != null) {
                                        textToShare += (", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                    }
                                }
                            } else if (hasAlbum) {
                                textToShare += album;

                                if (hasDate) {
                                    Date releaseDate = DateParser.parse(date);
                                    if (releaseDate != null) {
                                        textToShare += (", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                    }
                                }
                            } else if (hasDate) {
                                Date releaseDate = DateParser.parse(date);
                                if (releaseDate != null) {
                                    textToShare += DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            textToShare += ")";
                        }

                        textToShare += " ";
                        textToShare += audioItem.uri;
                    }

                    title = textToShare;
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The menu is rebuilt on each long press of the play, pause or buttons views, and gets entries
     * only when the cache service and a playlist are present. Remote uncached items get the
     * download, cancel, stream, pause and stop entries. Other items get play, pause and stop.
     * Rewind appears when the slider is past 0, and delete when a cached copy exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote() && !audioCacheService.isCacheAvailable(getCurrentFile())) {
                if (downloadEnabled && isDownloadable(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                // Streaming is offered only when the file is not already STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED.
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheState cacheStatus = audioCacheService.getState(file);
                    canStream = cacheStatus != CacheItem.CacheState.STREAMING &&
                            cacheStatus != CacheItem.CacheState.DOWNLOADING &&
                            cacheStatus != CacheItem.CacheState.DOWNLOADED &&
                            cacheStatus != CacheItem.CacheState.PLAYING &&
                            cacheStatus != CacheItem.CacheState.PAUSED;
                }

                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }

            } else {
                if (audioService != null) {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
            }

            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            if (audioCacheService.isCacheAvailable(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * The ids match those added in onCreateContextMenu. 11 downloads and then plays, 12 only
     * downloads, 13 cancels, 14 streams, 15 plays in the preferred mode, 16 pauses, 17 stops, 18
     * rewinds and 19 deletes the cached copy.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);

                    if (playlistItem != null) {
                        // A request code from RequestCodes.next() builds the play PendingIntent,
                        // which goes to startDownload with autoplay true, or travels as
                        // AUTOPLAY_INTENT when the cache service is unbound.
                        int pendingIntentId = RequestCodes.next();
                        PendingIntent autoPlayIntent = Podcast11519.createPlayPendingIntent(this, playlist, trackIndex, playlistItem.title, pendingIntentId);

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
            case 14:
                playWithMode(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 15:
                playWithMode(playMode);
                getActivityTitleForAnalytics();
                return true;
            case 16:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case 18:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem item1 = playlist.getCurrentItem();

                        if (item1 != null) {
                            audioCacheService.setProgress(item1.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 17:
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * The order matters here. The playlist must exist before showTrack runs, the services are
     * bound before the receivers are registered, and setupSeekBar runs last. audioService is null
     * until the connection callback runs later on the main thread, so this first setupSeekBar does
     * nothing after an onStop, and onServiceConnected calls it again.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast11519_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int index = -1;

            // A non-negative trackIndex, whether restored or set by an earlier showTrack, wins
            // over the intent extra, so the shown episode survives a stop and start.
            if (this.trackIndex != -1)
            {
                index = this.trackIndex;
                showTrack(index);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // Read on every start so a changed preference applies the next time play is pressed.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The playback service is only bound here, with player type 2; playback itself starts
        // through startAudioService.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent startServiceIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, getApplicationContext(), AudioService.class);
            startServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, with BIND_IMPORTANT. When it is already
        // bound, only the active and preloaded cache files are selected again.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast11519_cache.dat");
        }

        // The three receivers go through LocalBroadcastManager, so they only get broadcasts sent
        // inside this app. The null checks prevent a second registration, and onStop nulls the
        // fields so the next onStart registers again.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (downloadReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();

            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, downloadFilter);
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

        setupSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "Track" and read back in onCreate; -1 is saved when no track is shown.
        outState.putInt("Track", trackIndex);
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
    public void onStop() {
        super.onStop();

        // The cache save is requested before the unbind below, while audioCacheService is still
        // set.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbinding when only a bind was requested undoes a pending bindService as well; both
        // flags are then cleared so onStart can bind again.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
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

        // Cached views are dropped so that later lookups find them in the current layout;
        // getSeekBar and setStatusText find them again.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again into the same container used in onCreate.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer and leaves the time visible before the activity goes away.
        startBlink();
        super.onDestroy();
    }
}
