/*
 * Shows one episode from the current podcast playlist and lets the user play, pause, seek, stream,
 * download, cancel or delete it. onStart binds an audio playback service and an audio cache
 * service and registers three local broadcast receivers, and onStop releases all of them; the
 * receivers and the service-connection callbacks drive most screen updates. The shown episode is
 * the field trackIndex within playlist, and most checks compare these with the playlist and track
 * index the playback service holds, to decide whether the service is on this episode. playTrack
 * chooses between playing from the cache, streaming and downloading first. Views are looked up
 * lazily, stored in fields and looked up again after onStop clears some of them.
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
 * Most of the base activity's hooks are overridden below to give a toolbar, a detail-screen layout
 * and fixed analytics labels, while the rest of the class wires the playback and cache services to
 * the controls.
 */
public class Podcast11108_Episode extends MivorioActivity {

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * Static and never reassigned in this class. It gates the download entries in both the context
     * menu and onPrepareOptionsMenu, but updateMenuItems does not consult it.
     */
    private static boolean downloadEnabled = true;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * -1 means not yet resolved. onCreate looks it up once, and showTrack passes it to
     * AppUtils.getAppName.
     */
    int analyticsId = -1;
    private Playlist playlist;
    /**
     * -1 means no episode is shown. showTrack sets it only when the playlist has an item at the
     * requested index. onCreate restores it from the saved "Track" key, and onSaveInstanceState
     * writes it back.
     */
    private int trackIndex = -1;

    private boolean showShareItem = true;
    /**
     * Starts as STREAM, but onStart replaces it with the preference on every start. The play
     * button and context entry 15 use it; entry 14 always streams.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Filled in onCreateOptionsMenu and null until the menu exists, so every use below checks for
     * null first.
     */
    private MenuItem gotoCurrentTrackItem, downloadItem, cancelDownloadItem, deleteItem;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, statusTextView;
    private ImageButton playButton, pauseButton;
    private View buttonsView;

    /**
     * serviceBinding is set when a bind is requested and serviceBound when the connection arrives.
     * onStart checks both so it does not bind twice, and onStop unbinds when either is set, so a
     * bind that is still pending is also released.
     */
    private boolean serviceBound, serviceBinding;
    private AudioService audioService;
    /**
     * Same pair for the cache service. cacheBindRequested blocks a second bind in onStart while
     * the first is pending, and onStop resets both only when the binding has completed.
     */
    private boolean cacheBound, cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Last non-sentinel toolbar background from onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Tint applied until applyTint resolves a color from the toolbar theme or from the toolbar
     * swatch's text color.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * Created along with the activity, so it posts to the looper of that thread. It is used here
     * for the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * One listener of each kind serves the buttons and the surrounding buttons view;
     * updatePlayPauseButtons switches which one the buttons view gets.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast11108_activity_title);

        // Inflate the stub and change its layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is only found before it has been inflated. NO_ID as the inflated id leaves the
        // inflated root with the id its own layout gives it.
        if(stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation gives no view, the stub is hidden rather than leaving an empty
            // placeholder.
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // These lookups run after the stub is inflated, so buttons inside the inflated controls
        // can be found. Registering for the context menu makes a long press open the menu built in
        // onCreateContextMenu.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if(buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if(buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolved only while still -1; the string is a class name that AppUtils maps to an index.
        if(analyticsId == -1) {
            analyticsId = AppUtils.getActivityIndex(this, "com.mivorio.dev476632.app434497.Podcast11108");
        }

        // The restored index is kept in trackIndex even when it cannot be shown yet; onStart shows
        // it once a playlist is available, because a set trackIndex takes priority there over the
        // intent extra.
        if(savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if(playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Inside this block the local trackIndex hides the field; showTrack assigns the field only
        // when the playlist has an item at that index, so -1 or an out-of-range extra leaves
        // nothing shown.
        if(playlist != null && trackIndex == -1) {
            // we are starting from a fresh instance, get the track index from the intent
            Intent intent = getIntent();
            if(intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast11108_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The hardware volume keys adjust the music stream while this screen is in front, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyTint to take its color from the toolbar theme until the toolbar swatch
        // arrives.
        applyTint(-1);
    }

    /**
     * A color of -1 means the tint comes from the text color of the theme behind the toolbar_theme
     * attribute. If that attribute resolves to 0, tintColor keeps its previous value. Because -1
     * is the marker, an actual color whose int value is -1 also takes the theme path. The result
     * goes to the two button images and to five text views.
     */
    private void applyTint(int color) {
        if(color == -1) {
            // fall back to the color taken from the toolbar theme
            int themeResourceId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if(themeResourceId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResourceId));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }

        // play and pause buttons
        ImageView view = (ImageView) findViewById(R.id.play);
        if(view != null) {
            // SRC_IN replaces the icon's colors with the tint and keeps the icon's alpha, so the
            // icon's shape is kept in one flat color.
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if(view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // text item colors
        TextView tv = (TextView) findViewById(R.id.time_current);
        if(tv != null) {
            tv.setTextColor(tintColor);
        }
        tv = (TextView) findViewById(R.id.status_text);
        if(tv != null) {
            tv.setTextColor(tintColor);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if(tv != null) {
            tv.setTextColor(tintColor);
        }
        tv = (TextView) findViewById(R.id.track_text);
        if(tv != null) {
            tv.setTextColor(tintColor);
        }
        tv = (TextView) findViewById(R.id.date_text);
        if(tv != null) {
            tv.setTextColor(tintColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if(backgroundColor != -1) {
            this.toolbarColor = backgroundColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if(linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
            linearLayout = (LinearLayout) findViewById(R.id.episode_header);
            if(linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTint(textColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11108_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isParentReachable() {
        // The check runs against the shared static checker using the key "material".
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // The activity finishes itself before the base class handles the back press.
        finish();
        super.onBackPressed();
    }

    /**
     * Registered in onStart for the playback service's five action broadcasts and unregistered in
     * onStop, so it only reacts while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
                AudioItem current = intent.getParcelableExtra("com.mivorio.dev476632.app434497.extra.CURRENT_ITEM");

                // A state change drives this screen only if it comes from player type 2, the
                // broadcast item matches the playlist's current item, and that current index is
                // the shown track. Anything else, such as another episode starting, is treated as
                // this episode not playing.
                if(playerType == 2 && playlist != null && current != null && playlist.getCurrentIndex() == trackIndex && current.isSameAs(playlist.getCurrentItem())) {
                    // stateName must be one of PlaybackState's constant names. Enum.valueOf throws
                    // on any other string and on null.
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(state == PlaybackState.Playing);
                    if (state == PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        // resolveCacheStatus prefers the cache's own state. For example, a cached
                        // file in state DOWNLOADED still shows DOWNLOADED, while a URL the cache
                        // reports as NONE shows PLAYING.
                        showCacheStatus(resolveCacheStatus(getCurrentUrl(), CacheState.PLAYING));
                        updateGotoTrackItem();
                    } else if (state == PlaybackState.Paused) {
                        // While paused, the current-time text blinks through blinkTimer until a
                        // later state stops it.
                        startBlinking();
                        showCacheStatus(CacheState.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        showCacheStatus(resolveCacheStatus(getCurrentUrl(), CacheState.STOPPED));
                    } else if (state == PlaybackState.Preparing) {
                        stopBlinking();
                        if(playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            // Buffering is shown only for remote items that are not in the cache.
                            // An unbound cache service counts as not cached.
                            if(item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCacheAvailable(item.uri))) {
                                showStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                } else {
                    // In this branch the bar falls back to the position the cache saved for the
                    // shown episode. The play button comes back and any blinking stops.
                    resetProgress();
                    restoreCacheProgress(getCurrentUrl());
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are matched by the shown item's URL. Each matching position is also
                // written to the cache service, so it can be restored after playback moves
                // elsewhere.
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                if(isCurrentFile(fileName)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
                    if(getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }

                    if(audioCacheService != null) {
                        audioCacheService.setProgress(fileName, seekPosition);
                    }
                }
            } else if("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update on this screen
            } else if("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
                // The screen follows a track change only when the service holds this playlist and
                // the new index differs from the shown one.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1);
                if(newTrackIndex != trackIndex && isPlaylistActive()) {
                    showTrack(newTrackIndex);
                }
            } else if("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
                // The error is shown only while the playback service is bound.
                if(audioService != null) {
                    showCacheStatus(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible. The buttons view gets the listener of
     * the action on display, so tapping anywhere on it pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if(buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if(playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if(pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Plays the shown episode in the preferred mode from playMode, which onStart reads from the
     * preferences.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses through pausePlayback, which does nothing unless the playback service is on the shown
     * episode.
     */
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Reacts to broadcasts from the cache service. Every URL-based branch first checks that the
     * URL is non-empty and equals the shown item's URL, so events for other episodes are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                // Only the two cache file names this screen activates and preloads in the cache
                // connection refresh the menu.
                if(filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast11108_cache.dat"))) {
                    updateMenuItems();
                }
            } else if("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                // The length check matters because getCurrentUrl returns an empty string when
                // nothing is shown; without it an empty URL from the broadcast would match.
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    updateMenuItems();
                }
            } else if("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    // A completed or already-cached download hides the progress bar and switches
                    // the menu from download to delete.
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheState.DOWNLOADED);

                    // The current player position, when a service is on this track, is saved along
                    // with the DOWNLOADED state so playback from the cache can resume there. A
                    // position of -1 stands for no such service, and then only the state is set.
                    if(fromUri != null && audioCacheService != null && playlist != null) {
                        // isPlayingCurrentTrack already requires a bound playback service, so
                        // audioService is non-null whenever getPosition is reached.
                        int position = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
                        if (position != -1)
                            audioCacheService.setProgressWithState(fromUri, position, CacheState.DOWNLOADED);
                        else
                            audioCacheService.setState(fromUri, CacheState.DOWNLOADED);
                    }
                }
            } else if("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    // The deleted notice stays up for 4500 ms. The posted task then works out a
                    // status label again: playing first, then paused, then the cache state. If the
                    // screen has since stopped and both services are null, the task only updates
                    // the menu.
                    showStatusText(context.getString(R.string.status_deleted));
                    if(handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheState.PAUSED);
                                    } else if(audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getState(getCurrentUrl()));
                                    }
                                } else if(audioCacheService != null) {
                                    showCacheStatus(audioCacheService.getState(getCurrentUrl()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast appears at once, alongside the status text that is reset later.
                    Toast.makeText(Podcast11108_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    // A cancelled download shows its label, and updateMenuItems brings back the
                    // download entry.
                    showCacheStatus(CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                    // A non-empty message from the service is shown inside the error_message
                    // format; otherwise the generic ERROR label is used.
                    if(errorMessage != null && errorMessage.length() > 0) {
                        showStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                if(fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUrl())) {
                    String statusStr = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATUS");
                    if(statusStr != null) {
                        // statusStr must be a CacheState constant name, or valueOf throws. A
                        // missing status is skipped before that point.
                        CacheState status = CacheState.valueOf(statusStr);
                        showCacheStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reacts to downloader broadcasts for the shown episode's URL and drives the status text and
     * the download progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentUrl())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.TOTAL_BYTES", 0);
                    // When the total is known, the text reads "x of y" and the bar is scaled. A
                    // total of 0, including a missing extra, falls to the byte-count-only text and
                    // leaves the bar unchanged.
                    if (totalBytes > 0) {
                        showStatusText(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts go through the same TimeFormatter.toProgressValue call
                        // before becoming the bar's max and progress, since ProgressBar works with
                        // int values.
                        int progress = TimeFormatter.toProgressValue(progressBytes);
                        int total = TimeFormatter.toProgressValue(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            // The bar hides itself once progress reaches the total. For example,
                            // progress 500 of total 500 sets GONE, and 300 of 500 keeps it
                            // VISIBLE.
                            int progressVisibility = progress >= total ? View.GONE : View.VISIBLE;
                            downloadProgress.setVisibility(progressVisibility);
                        }
                    } else {
                        // Each progress event also refreshes the menu, so the download and cancel
                        // entries follow the current cache state.
                        showStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentUrl())) {
                    showCacheStatus(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentUrl())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * True when the playback service holds this playlist, whichever track it is on;
     * isPlayingCurrentTrack adds the track check.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Looks the view up once and stores it. onStop clears the field, so the next call finds it
     * again.
     */
    private SeekBar getSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns 0 when there is no seek bar. The play paths pass this value as SEEK_TO and store it
     * as the cached progress.
     */
    private int getSeekPosition() {
        if(getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private void setTotalTime(String time) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Always looks the seek bar up again rather than using the stored one. It does nothing while
     * the playback service is unbound, and onServiceConnected calls it again once the binding
     * arrives.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null && audioService != null) {

            boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isOnPlaylistTrack = isPlaylistActive && audioService.trackIndex == trackIndex;
            // Live values are used only when the service is prepared and on the shown episode.
            // Otherwise the bar shows the progress the cache saved for the shown item.
            if (audioService.isPrepared() && isOnPlaylistTrack) {
                // the service is prepared, use its position
                seekBar.setMax(audioService.getDuration());
                int audioPosition = audioService.getPosition();
                String currentTimeStr;
                // Positions of 0 or less show as "0:00" and an empty bar, rather than being
                // formatted.
                if (audioPosition > 0) {
                    seekBar.setProgress(audioPosition);
                    currentTimeStr = TimeFormatter.formatTime(audioPosition);
                } else {
                    seekBar.setProgress(0);
                    currentTimeStr = "0:00";
                }
                setCurrentTime(currentTimeStr);
                // get and format total time
                int totalTime = audioService.getDuration();
                String totalTimeStr = totalTime > 0 ? TimeFormatter.formatTime(totalTime) : "0:00";
                setTotalTime(totalTimeStr);

                if (audioService.isPlaying()) {
                    // Starts the once-per-second progressUpdater loop, which keeps posting itself
                    // while the service plays.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // When the cache service is unbound or nothing is shown, the bar is reset to 0 and
                // the time text is left as it was.
                AudioItem currentItem = null;
                if (playlist != null) {
                    currentItem = playlist.getItem(trackIndex);
                }
                if(audioCacheService != null && currentItem != null) {
                    int savedProgress = audioCacheService.getProgress(currentItem.uri);
                    String currentTimeStr;
                    if(savedProgress > 0) {
                        seekBar.setProgress(savedProgress);
                        currentTimeStr = TimeFormatter.formatTime(savedProgress);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeStr = "0:00";
                    }
                    setCurrentTime(currentTimeStr);
                } else {
                    seekBar.setProgress(0);
                }
            }

            // A new listener replaces the old one on every call. Only changes made by the user
            // act: they seek the service when it is on this episode, and they always update the
            // time text and the cached progress. A drag on an episode that is not playing
            // therefore sets where it will later start.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isOnPlaylistTrack = isPlaylistActive && audioService.trackIndex == trackIndex;
                        if (isOnPlaylistTrack) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if(audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUrl(), progress);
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
            // The pause button shows only when the service is playing and is on this playlist and
            // this track.
            updatePlayPauseButtons(audioService.isPlaying() && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex));
        }
    }

    /**
     * The empty-string guard keeps an empty name from matching the empty URL that getCurrentUrl
     * returns when nothing is shown.
     */
    private boolean isCurrentFile(String fileName) {
        return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUrl());
    }

    /**
     * The "go to current track" entry shows when the service holds this playlist and the
     * playlist's current index is not the shown track. The menu is invalidated only when
     * visibility actually changes, so frequent state broadcasts do not rebuild it each time.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean currentItemVisible = gotoCurrentTrackItem.isVisible();
            boolean enableCurrentItem = audioService != null
                    && trackIndex != -1
                    && isPlaylistActive()
                    && !isOnPlaylistTrack();
            if (currentItemVisible != enableCurrentItem) {
                gotoCurrentTrackItem.setVisible(enableCurrentItem);

                supportInvalidateOptionsMenu();
            }
        }
    }

    private void showStatusText(String status) {
        if(statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if(statusTextView != null) {
            statusTextView.setText(status);
        }
    }

    /**
     * Returns false while the cache service is unbound. Otherwise any state other than the four
     * listed counts as downloadable; for example NONE, CANCELLED or ERROR give true.
     */
    private boolean isDownloadable(String currentUrl) {
        if(audioCacheService == null) {
            return false;
        }
        CacheState status = audioCacheService.getState(currentUrl);
        // downloadable if state is not one of these:
        //  - queued or already downloading
        //  - download complete (not yet deleted)
        //  - already playing
        boolean result = status != CacheState.QUEUED
                    && status != CacheState.DOWNLOADING
                    && status != CacheState.DOWNLOADED
                    && status != CacheState.PLAYING;
        return result;
    }

    /**
     * The first argument is used as the URL to look up. NONE, including an unbound cache service,
     * gives the fallback; any other cache state is returned unchanged.
     */
    private CacheState resolveCacheStatus(String msg, CacheState fallback) {
        CacheState status = audioCacheService == null ? CacheState.NONE : audioCacheService.getState(msg);
        return status != CacheState.NONE ? status : fallback;
    }

    /**
     * Drives the cancel-download entries in the context menu and in onPrepareOptionsMenu.
     * updateMenuItems instead uses isDownloading, which leaves out QUEUED.
     */
    private boolean isQueuedOrDownloading(String currentUrl) {
        if(audioCacheService == null) {
            return false;
        }
        CacheState status = audioCacheService.getState(currentUrl);
        return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
    }

    /**
     * STOPPED and READY clear the status text; every other state shows its label from
     * CacheState.getLabel.
     */
    private void showCacheStatus(CacheState status) {
        if(statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if(statusTextView != null) {
            if(status == CacheState.STOPPED || status == CacheState.READY) {
                // clear the status text, no need to draw attention
                statusTextView.setText("");
            } else {
                statusTextView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Matches only DOWNLOADING, so during updateMenuItems a queued download hides the cancel
     * entry.
     */
    private boolean isDownloading(String currentUrl) {
        if(audioCacheService == null) {
            return false;
        }
        return audioCacheService.getState(currentUrl) == CacheState.DOWNLOADING;
    }

    /**
     * The menu is asked for the id first, so repeated calls never add the same entry twice. Every
     * entry uses group 0 and order 0, so entries keep the order they were added in.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleId) {
        if(menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleId);
        }
    }

    /**
     * Looks only at the playlist's own current index and does not consult the playback service.
     */
    private boolean isOnPlaylistTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * The service only has to be positioned on the shown track of the same playlist; a stopped or
     * paused service still counts, so callers check isPlaying or isPaused themselves.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * Returns the shown item's URI, or an empty string when there is no playlist or no item at
     * trackIndex. The broadcast handlers depend on that empty string never matching a real URL.
     */
    private String getCurrentUrl() {
        String result = "";
        if(playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if(currentItem != null) {
                result = currentItem.uri;
            }
        }
        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if(menu == null) {
            return;
        }
        // The header is always set, but no entries are added while the cache service or the
        // playlist is missing, because every choice below depends on cache state.
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if(audioCacheService == null || playlist == null) {
            return;
        }
        AudioItem currentItem = playlist.getItem(trackIndex);
        // Downloading is offered only for remote items not yet in the cache. Cached and non-remote
        // items get the simple play, pause and stop set in the else branch.
        boolean canDownload = currentItem != null && currentItem.isRemote() && !audioCacheService.isCacheAvailable(getCurrentUrl());
        if(canDownload) {
            if(downloadEnabled && isDownloadable(getCurrentUrl())) {
                addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
            }
            if(isQueuedOrDownloading(getCurrentUrl())) {
                addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            // Streaming is offered unless the item is already streaming, downloading, downloaded,
            // playing or paused. For example, NONE or CANCELLED allows it.
            boolean canStream = false;
            String currentUrl = getCurrentUrl();
            if(audioCacheService != null) {
                CacheState status = audioCacheService.getState(currentUrl);
                canStream = status != CacheState.STREAMING
                        && status != CacheState.DOWNLOADING
                        && status != CacheState.DOWNLOADED
                        && status != CacheState.PLAYING
                        && status != CacheState.PAUSED;
            }
            if(canStream) {
                addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
            }
            if(isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
            }
            if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
            }
        } else {
            if(audioService == null) {
                if(!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                // Play is offered unless this track is playing now, pause only while it plays, and
                // stop while it plays or is paused.
                if(!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
                if(isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }
        // Uses the stored seekBar field without a fresh lookup, so after onStop the rewind entry
        // stays hidden until the bar is looked up again.
        if(seekBar != null && seekBar.getProgress() > 0) {
            addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
        }

        // Delete is offered whenever the cache holds the file, whether it is remote or not.
        if(audioCacheService.isCacheAvailable(getCurrentUrl())) {
            addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The ids 11 to 19 match the entries added in onCreateContextMenu.
        switch(item.getItemId()) {

            case 11: { // download to cache and play
                AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if (currentItem != null) {
                    // A new request code per download keeps this PendingIntent from being merged
                    // with earlier ones, because PendingIntent matching ignores extras.
                    int requestCode = RequestCodes.next();

                    PendingIntent pendingIntent = Podcast11108.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);

                    // With the cache service bound, the download is started by a direct call.
                    // Otherwise the same URL, autoplay flag and pending intent travel to the
                    // service in a DOWNLOAD intent.
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(getCurrentUrl(), false, true, pendingIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUrl());
                        downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(downloadIntent);
                    }
                    getActivityTitleForAnalytics();
                }
                return true;
            }

            case 12: { // download to cache
                if(audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUrl(), false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUrl());
                    boolean alsoPlay = false;
                    downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", alsoPlay);
                    startService(downloadIntent);
                }
                return true;
            }

            case 13: { // cancel download
                if(audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            }

            case 14: { // play streaming
                playTrack(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            }

            case 15: { // play default mode
                playTrack(playMode);
                getActivityTitleForAnalytics();
                return true;
            }

            case 16: { // pause
                // Pausing is refused unless the service is on the shown track of this playlist.
                if(isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            }

            case 17: { // stop
                // Stop goes to the playback service as an intent, and only while it holds this
                // playlist.
                if(isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }

            case 18: { // rewind
                // The service rewinds whenever it holds this playlist. The cached progress reset
                // goes to the playlist's current item, and the seek bar is reset only when that
                // current track is the shown one.
                if(isPlaylistActive()) {
                    audioService.seekTo(0);
                    if(audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if(currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if(getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        return true;
                    }
                }
                return true;
            }

            case 19: { // delete from cache
                // With the cache service bound the file is deleted by a direct call; otherwise a
                // DELETE intent carries the URL to the service.
                if(audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUrl());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUrl());
                    startService(deleteIntent);
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Only positive saved positions are applied; 0 leaves the bar and time as they were, and
     * nothing happens while the cache service is unbound.
     */
    private void restoreCacheProgress(String fileName) {
        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(fileName);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            }
        }
    }

    /**
     * The cache state is set to PAUSED before the PAUSE intent is sent. Nothing happens when the
     * service is on another playlist or track.
     */
    private void pausePlayback() {
        boolean playing =
                audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex;

        if(playing) {
            if (audioCacheService != null)
                audioCacheService.setState(getCurrentUrl(), CacheState.PAUSED);

            Intent pauseIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Looks up the seek bar when the field is null, then zeroes both bar and time text.
     */
    private void resetProgress() {
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * startService comes first so the service keeps running after this screen unbinds. If a
     * binding already exists, no new connection callback will arrive, so the seek bar is refreshed
     * here.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if(!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder only holds a reference to the service. If that reference yields null,
            // nothing is marked bound and the screen keeps working without the service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) {
                return;
            }

            serviceBound = true;
            updateSeekBar();

            // An equal playlist is replaced by the service's instance, so both share one object. A
            // different playlist that is not preparing, playing or paused is replaced by this one.
            // A busy service with another playlist is left alone.
            if(playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                    } else if(!(serviceList.state == PlaybackState.Preparing || serviceList.state == PlaybackState.Playing ||
                            serviceList.state == PlaybackState.Paused)) {
                        // the service has a different playlist that is not active, take it over
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The "go to current track" entry depends on the service's playlist, so the menu
                // is rebuilt.
                supportInvalidateOptionsMenu();

                // If the service is paused on the shown episode, the time text starts blinking
                // right after binding.
                if(audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if(currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            } else {
                // With no playlist of its own, the screen takes over the service's playlist only
                // if it is non-empty, the player type is 2 and it belongs to this screen by class
                // name. It then shows the service's current track.
                Playlist serviceList = audioService.getPlaylist();
                if(serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == 2) {
                    String myName = Podcast11108_Episode.this.getClass().getName();
                    if(myName.equals(serviceList.activityClassName) || myName.contains(serviceList.ownerName)) {
                        playlist = serviceList;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing audioService makes every later check treat the service as absent until
            // onStart binds again.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // cacheBound is set even if the reference yields null; onStop still unbinds in that
            // case.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            cacheBound = true;
            if(audioCacheService != null) {
                // The same two cache files are activated here and in onStart when the service is
                // already bound; the LOADED broadcast filter in the cache receiver matches these
                // names.
                audioCacheService.setActiveFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast11108_cache.dat");

                if(playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if(item != null) {
                        updateCacheStatus(item.uri);
                        // The saved position is restored only when the playback service is not on
                        // this episode, because updateSeekBar shows its live position then.
                        boolean isPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                        if (!isPlaying)
                            restoreCacheProgress(item.uri);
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

    @Override
    public void onStart() {
        super.onStart();

        // A playlist kept from an earlier start is reused; only a missing one is fetched from the
        // playlist manager.
        if(playlist == null) {
            playlist = Podcast11108_PlaylistManager.getCurrentPlaylist();
        }
        if(playlist != null) {
            int track = -1;
            // A set trackIndex, whether restored from the bundle or left from an earlier start,
            // takes priority over the intent's TRACK_INDEX extra.
            if(trackIndex != -1) {
                track = trackIndex;
                showTrack(track);
            } else {
                // we are starting from a fresh instance, get the track index from the intent
                Intent intent = getIntent();
                if(intent != null) {
                    track = intent.getIntExtra("TRACK_INDEX", -1);
                    if(track != -1) {
                        showTrack(track);
                    }
                }
            }
        }

        // apply settings from Preferences
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // bindService alone does not start the playback service; startAudioService calls
        // startService when the user first plays.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // only bind here, playback is started later
            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it. BIND_IMPORTANT asks that its priority follow this client.
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // When already bound, the active and preloaded cache files are set again instead of
            // binding a second time.
            if(cacheBound && audioCacheService != null) {
                audioCacheService.setActiveFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast11108_cache.dat");
            }
        }

        // Each receiver is created only while its field is null. onStop unregisters it and clears
        // the field, so each start registers exactly one fresh receiver of each kind.
        if(audioServiceReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
            }
        }
        if(fileDownloaderReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADED");
            statusIntentFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS");
            statusIntentFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, statusIntentFilter);
            }
        }

        if(audioCacheReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
            statusIntentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
            statusIntentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
            statusIntentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
            statusIntentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if(audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, statusIntentFilter);
            }
        }

        // initialize the seek bar
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is asked to save before the binding is released, while audioCacheService may
        // still be set.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Each unbind is paired with clearing the fields, so a late broadcast or delayed task
        // finds no services.
        if(serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if(cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if(audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // These two are cleared so they are looked up again next time; clearing seekBar also ends
        // any running progressUpdater loop.
        statusTextView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        // Stops blinking before the activity is torn down so blinkTimer stops toggling the time
        // view.
        stopBlinking();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if(intent != null) {
            // The new intent replaces the old one, so a later fresh onStart reads its extra. The
            // playlist is replaced only when the manager has one, and an index of -1 keeps the
            // shown track.
            setIntent(intent);
            Playlist newPlaylist = Podcast11108_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null) {
                this.playlist = newPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if(trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the current track index
        super.onSaveInstanceState(savedInstanceState);
        // Saved after super so it sits with the view state; onCreate reads it back under the same
        // key.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The items are kept in fields so updateMenuItems and updateGotoTrackItem can change
        // visibility without rebuilding the menu.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // The share item is always shown in the toolbar while showShareItem is true; otherwise it
        // is removed from the menu.
        if(showShareItem) {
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

        // The base class's three-argument overload finishes the menu with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;

        // Cases that return true act in place. Preferences and share instead fill intent and
        // break, so startActivity at the end launches it.
        switch (item.getItemId()) {
            case R.id.download:
                // With the cache service bound the download starts by a direct call; otherwise a
                // DOWNLOAD intent with autoplay off goes to the service.
                if(audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUrl(), false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUrl());
                    boolean alsoPlay = false;
                    downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", alsoPlay);
                    startService(downloadIntent);
                }
                return true;

            case R.id.cancel_download:
                if(audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            case R.id.delete:
                if(audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUrl());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentUrl());
                    startService(deleteIntent);
                }
                return true;

            case R.id.rewind:
                // Same rewind rule as context entry 18: cached progress reset for the playlist's
                // current item, and the seek bar reset only when that track is the shown one.
                if(isPlaylistActive()) {
                    audioService.seekTo(0);
                    if(audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if(currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if(getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if(isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            // Jumps to the playlist's current track. A playlist without one, or no playlist at
            // all, gives a toast instead.
            case R.id.goto_current_track: {
                int errorId = -1;
                if(playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if(currentTrack != -1) {
                        showTrack(currentTrack);
                    } else {
                        errorId = R.string.no_current_track;
                    }
                } else {
                    errorId = R.string.error_no_playlist;
                }
                if(errorId != -1) {
                    Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                }
                return true;
            }

            case R.id.share: {
                String shareThis = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if(currentItem != null){
                        String name = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String date = currentItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        // Builds "title (details)" from the non-empty fields. For example, title
                        // "Ep 5", artist "Host", no album and a date that parses gives "Ep 5
                        // (Host, <abbreviated date>)" followed by a space and the URI. A date that
                        // does not parse is left out.
                        if(hasArtist || hasAlbum || hasDate) {
                            String details = name + " (";
                            if(hasArtist) {
                                details += artist;
                                if(hasAlbum) {
                                    details += ", " + album;
                                }
                                if(hasDate) {
                                    Date d = DateParser.parse(date);
                                    if(d != null) {
                                        details += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if(hasAlbum) {
                                details += album;
                                if(hasDate) {
                                    Date d = DateParser.parse(date);
                                    if(d != null) {
                                        details += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if(hasDate) {
                                Date d = DateParser.parse(date);
                                if(d != null) {
                                    details += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            name = details + ")";
                        }
                        shareThis = name + " " + currentItem.uri;
                    }
                    // With a playlist but no item at trackIndex, shareThis is still empty, so the
                    // shared text is built from an empty title.
                    title = shareThis;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                break;
            }

            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The "go to current track" entry shows when the service holds this playlist, its current
        // index is set and that index is not the shown track.
        if(gotoCurrentTrackItem != null) {
            if(playlist != null && audioService != null) {
                boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(isPlaylistActive && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        if(downloadEnabled && audioCacheService != null && playlist != null) {
            String currentUrl = getCurrentUrl();
            AudioItem currentItem = playlist.getItem(trackIndex);
            // The download entry needs a remote, uncached item in a downloadable state. The cancel
            // entry needs the same item queued or downloading, and the delete entry needs the file
            // to be cached.
            boolean canDownload =
                    currentItem != null
                    && currentItem.isRemote()
                    && !audioCacheService.isCacheAvailable(currentUrl);
            if (downloadItem != null) {
                downloadItem.setVisible(canDownload && isDownloadable(currentUrl));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(currentUrl));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isCacheAvailable(getCurrentUrl()));
            }
        } else {
            if(downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if(cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if(deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the same visibility rules as onPrepareOptionsMenu from broadcasts and callbacks, but
     * only invalidates the menu when a visibility actually changed. The rebuild then goes through
     * onPrepareOptionsMenu, whose rules win for what is finally shown.
     */
    private void updateMenuItems() {
        boolean invalidate = false;

        if(audioCacheService != null && playlist != null) {
            String currentUrl = getCurrentUrl();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean canDownload =
                    currentItem != null
                    && currentItem.isRemote()
                    && !audioCacheService.isCacheAvailable(currentUrl);
            if(downloadItem != null) {
                boolean downloadItemVisible = downloadItem.isVisible();
                boolean showDownloadItem = canDownload && isDownloadable(currentUrl);
                if (downloadItemVisible != showDownloadItem) {
                    downloadItem.setVisible(showDownloadItem);
                    invalidate = true;
                }
            }
            if(cancelDownloadItem != null) {
                boolean cancelDownloadItemVisible = cancelDownloadItem.isVisible();
                boolean showCancelDownloadItem = canDownload && isDownloading(currentUrl);
                if(cancelDownloadItemVisible != showCancelDownloadItem) {
                    cancelDownloadItem.setVisible(showCancelDownloadItem);
                    invalidate = true;
                }
            }
            if(deleteItem != null) {
                boolean deleteItemVisible = deleteItem.isVisible();
                boolean showDeleteItem = audioCacheService.isCacheAvailable(getCurrentUrl());
                if(deleteItemVisible != showDeleteItem) {
                    deleteItem.setVisible(showDeleteItem);
                    invalidate = true;
                }
            }
        } else {
            // Without a cache service or a playlist all three cache entries are hidden, and
            // invalidation happens only if one was visible.
            if(downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if(deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }
        if(invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Does nothing while the cache service is unbound, so the status text keeps its previous
     * contents.
     */
    private void updateCacheStatus(String currentUrl) {
        if(audioCacheService != null) {
            CacheState status = audioCacheService.getState(currentUrl);
            showCacheStatus(status);
        }
    }

    /**
     * Looks the bar up lazily and hides it; the progress receiver shows it again on the next
     * PROGRESS broadcast.
     */
    private void hideDownloadProgress() {
        if(downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if(downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing unless trackIndex is valid for the playlist. A bound service first receives
     * this playlist, player type 2 and cache use.
     */
    private void playTrack(PlayMode mode) {
        if(playlist != null && playlist.isValidIndex(trackIndex)) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if(item != null) {
                // Local files and assets play directly. Remote items that are not live streams go
                // through the cache logic below. A live stream, or an item that is none of these,
                // reaches no branch, and nothing starts.
                if(!item.isLocalFile() && !item.isAsset()) {
                    if(!item.isLiveStream() && item.isRemote()) {
                        if(audioCacheService != null) {
                            // A cached copy always wins, whatever the mode, and playback starts at
                            // the seek bar's position.
                            if(audioCacheService.isCacheAvailable(item.uri)) {
                                // already in the cache, play it from there
                                Intent playIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                playIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
                                audioCacheService.setProgress(item.uri, seekTo);
                                // STREAMING is shown only if the service's current item is this
                                // URL and it reports streaming; otherwise PLAYING.
                                showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                                startAudioService(playIntent);
                                return;
                            }
                            // Streaming stores the seek position as cached progress and starts the
                            // service on the remote URL.
                            if(mode == PlayMode.STREAM) {
                                Intent playIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                playIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
                                audioCacheService.setProgress(item.uri, seekTo);
                                // PLAYING is shown only if the service's current item is this URL
                                // and it reports playing from the cache; otherwise STREAMING.
                                showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheState.PLAYING : CacheState.STREAMING);
                                startAudioService(playIntent);
                                return;
                            }
                            // Any other mode downloads first, but only in a downloadable state; a
                            // queued or downloading item falls through without action. The saved
                            // position is stored before the download so later playback can start
                            // there.
                            if(isDownloadable(item.uri)) {
                                String url = item.uri;
                                if(url != null && url.length() > 0) {
                                    if(StorageUtils.isExternalStorageAvailable()) {
                                        audioCacheService.setProgress(item.uri, getSeekPosition());
                                        // This passes true, where the plain download in context
                                        // entry 12 passes false; a false return means the download
                                        // did not start.
                                        if(!audioCacheService.startDownload(url, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    // Reached only when external storage is unavailable, since the
                                    // successful path returns above.
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            // Remote items need the cache service even for streaming, so nothing
                            // plays until it is bound.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // no caching needed, play the item directly
                    Intent playIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
                    if(audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekTo);
                    }
                    showCacheStatus(CacheState.PLAYING);
                    startAudioService(playIntent);
                }
            }
        }
    }

    /**
     * An index with no item changes nothing, including trackIndex. Otherwise every header view,
     * the cache status, the progress, the menus and the play controls are refreshed for the new
     * track.
     */
    private void showTrack(int index) {
        if(playlist != null) {
            AudioItem track = playlist.getItem(index);
            if(track != null) {
                trackIndex = index;

                String trackName = track.title;
                String trackDescription = track.description;

                String trackDateStr = "";
                if(track.date != null && track.date.length() > 0)
                {
                    // Parseable dates are shown relative to now at minute resolution with
                    // abbreviated units; unparseable ones are shown as stored.
                    Date d = DateParser.parse(track.date);
                    Date t = new Date();
                    if(d != null) {
                        CharSequence rel = DateUtils.getRelativeTimeSpanString(d.getTime(), t.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        trackDateStr = rel.toString();
                    } else {
                        trackDateStr = track.date;
                    }
                }

                TextView nameText = (TextView) findViewById(R.id.title_text);
                if(nameText != null) {
                    nameText.setText(trackName);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);
                if(trackIndex != -1 && playlist != null) {
                    // The position is shown 1-based; for example index 0 in a 12-item playlist
                    // passes 1 and 12 to the x_of_y format.
                    String locationInPlaylistText = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                    if(trackText != null) {
                        trackText.setText(locationInPlaylistText);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                if(trackDateStr != null && trackDateStr.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(trackDateStr);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if(descriptionText != null) {
                    // A null description shows the no_description text instead.
                    descriptionText.setText(trackDescription == null ? getString(R.string.no_description) : trackDescription);
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);

                String artist = "";
                if(artist != null && artist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // With the cache service unbound, getCacheStatus returns NONE, so the progress bar
                // is hidden.
                updateCacheStatus(track.uri);
                if(getCacheStatus(track.uri) != CacheState.DOWNLOADING) {
                    // not downloading anymore, hide this
                    hideDownloadProgress();
                }

                // get and format total time
                if(track.duration > 0) {
                    String totalTime = TimeFormatter.formatSeconds(track.duration);
                    setTotalTime(totalTime);
                    if(getSeekBar() != null) {
                        seekBar.setMax(track.duration * 1000);
                    }
                }
                // The saved position is shown at once; if the service is on this track,
                // syncWithService then refreshes with live values.
                restoreCacheProgress(track.uri);

                updateGotoTrackItem();
                updateMenuItems();
                // Called last so the play controls match the service for the newly shown track.
                syncWithService();

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AppUtils.getAppName(this, analyticsId)).append(")");
            }
        }
    }

    /**
     * Returns NONE while the cache service is unbound.
     */
    private CacheState getCacheStatus(String currentUrl) {
        if(audioCacheService != null) {
            return audioCacheService.getState(currentUrl);
        } else {
            return CacheState.NONE;
        }
    }

    /**
     * Does for a newly shown track what the STATE_CHANGED handler does for a broadcast, reading
     * the state straight from the service. If the service is not on this track, the play button
     * shows and blinking stops.
     */
    private void syncWithService() {
        if(audioService != null) {
            if (!isPlayingCurrentTrack()) {
                updatePlayPauseButtons(false);
                stopBlinking();
                return;
            }
            updatePlayPauseButtons(audioService.isPlaying());

            PlaybackState state = audioService.getPlaybackState();
            if(state == PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
                showCacheStatus(resolveCacheStatus(getCurrentUrl(), CacheState.PLAYING));
            } else if(state == PlaybackState.Paused) {
                startBlinking();
                showCacheStatus(CacheState.PAUSED);
            } else if(state == PlaybackState.Stopped) {
                resetProgress();
                stopBlinking();
                showCacheStatus(resolveCacheStatus(getCurrentUrl(), CacheState.STOPPED));
            } else if(state == PlaybackState.Preparing) {
                stopBlinking();
                if(playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if(item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCacheAvailable(item.uri))) {
                        showStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Restarts the blink timer; the runnable below toggles the current-time view on each tick.
     */
    private void startBlinking() {
        if(blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Nothing happens while currentTimeView is still null. Otherwise the timer stops and the view
     * is made visible, since it may have stopped while hidden.
     */
    private void stopBlinking() {
        if(blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            // make sure the current time is visible again
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // A runnable to change the visibility
    private boolean blinkVisible;
    /**
     * blinkVisible starts false, so the first tick hides the time, the second shows it, and so on.
     * A null time view skips the toggle and keeps the flag.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                // toggle the visibility of the current time
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the bar and time once per second while the service plays this track. It posts
     * itself again only while playing, so a pause gives one last update, and a cleared seekBar or
     * service after onStop ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isOnPlaylistTrack = isPlaylistActive && audioService.trackIndex == trackIndex;
                if (isOnPlaylistTrack) {
                    int position = audioService.getPosition();
                    if(position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

}
