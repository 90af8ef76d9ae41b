/*
 * Shows one episode of a podcast playlist with play and pause buttons, a seek bar, elapsed and
 * total time, a status line and menus to stream, download, cancel, delete and share it. Playback
 * runs through a bound AudioService, while cached files, saved positions and download states come
 * from a bound AudioCacheService. Both are bound in onStart and dropped in onStop, so every use
 * checks their fields for null first. The shown episode is trackIndex within playlist, and
 * getCurrentFile turns it into the uri that broadcasts and cache calls are matched against. Local
 * broadcasts from the audio service, the file downloader and the cache drive the status text, the
 * seek bar, the blinking paused time and which menu items are visible.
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
 * Detail screen for the entry at trackIndex. It shares the playlist object with the audio service
 * whenever both refer to the same list, so the current index and playback state read here are the
 * service's own.
 */
public class Podcast16208_Episode extends MivorioActivity {
    /**
     * Item ids for the context menu that is registered on the play, pause and buttons views.
     * onContextItemSelected switches on them, and addMenuItem uses them to avoid adding the same
     * entry twice.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Gates the download entries of the context menu and the download, cancel and delete entries
     * in onPrepareOptionsMenu. Nothing in this class assigns it after initialisation.
     */
    private static boolean downloadEnabled = true;
    /**
     * A single checker shared by all instances of this screen, used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker accessChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means not yet looked up. onCreate resolves it from the activity index, and showTrack
     * passes it to AppUtils.getAppName.
     */
    int podcastId = -1;
    /**
     * Index of the shown episode in playlist, or -1 when none is shown yet. It is saved under
     * "Track" across recreation. It is compared with audioService.trackIndex to decide whether the
     * service is playing this very episode.
     */
    private int trackIndex = -1;
    private boolean showShare = true;
    private AudioService audioService;
    /**
     * Used by the play button and the context Play entry. It starts as STREAM and onStart replaces
     * it with the stored preference.
     */
    private PlayMode defaultPlayMode = PlayMode.STREAM;
    /**
     * serviceBinding is set as soon as bindService is requested, and serviceBound once the
     * connection arrives. onStart checks both so that only one bind is in flight, and onStop
     * unbinds if either is set.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Replaced by the service's own instance when isSamePlaylist matches. After that, indices and
     * state changes made by the service show up here directly.
     */
    private Playlist playlist;
    private TextView statusText;
    /**
     * Tint for the buttons and the colour for the status and time texts. applyColors overwrites it
     * once a toolbar or theme colour is known.
     */
    private int statusColor = -536870913;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeCurrent;
    private TextView timeTotal;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    /**
     * The next four fields are filled in onCreateOptionsMenu and stay null until the menu exists,
     * which is why updateGotoMenu and updateMenuItems check them before use.
     */
    private MenuItem goToCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBinding;
    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Runs the delayed status restore after a cached file is deleted. Its callbacks run on the
     * thread that created the activity.
     */
    private final Handler handler = new Handler();
    // refreshes the seek bar once a second while the current track plays
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The updater is posted through seekBar.postDelayed. It reschedules itself only while
            // the service is playing, so a pause ends the loop and setupSeekBar starts it again.
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                // The bar is moved only when the service is on this playlist and this track.
                // Otherwise the bar keeps the saved progress of the shown episode, which belongs
                // to a different file.
                if (samePlaylist && audioService.trackIndex == trackIndex) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // A 1000 ms period makes the elapsed time advance once a second. The example: a
                // position of 61000 becomes TimeFormatter.formatTime(61000) on the next tick.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            }
        }
    };
    /**
     * Flipped on every blink tick, so the current time alternates between visible and invisible.
     */
    private boolean blinkOn;
    private BlinkTimer blinker;

    /**
     * Builds the blinker whose tick toggles timeCurrent. startBlink runs it while this track is
     * paused, and stopBlink halts it and makes the time visible again. The tick skips its work
     * until timeCurrent has been looked up.
     */
    public Podcast16208_Episode() {
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (timeCurrent != null) {
                    timeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });
    }

    /**
     * Looks up the seek bar lazily and caches it. onStop clears the cached field, so the next call
     * after a restart looks it up again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return(seekBar);
    }

    /**
     * Asks the cache service for the file's state and falls back to defaultState when the service
     * is unbound or reports NONE. Example: a playing file the cache marks DOWNLOADED is shown as
     * DOWNLOADED, while one it doesn't know is shown as the passed PLAYING.
     */
    private CacheState resolveState(String track, CacheState defaultState) {
        CacheState state = CacheState.NONE;
        if (audioCacheService != null) {
            state = audioCacheService.getState(track);
        }
        if (state == CacheState.NONE) {
            state = defaultState;
        }

        return(state);
    }

    /**
     * Click handler for the play button and, while nothing plays, for the whole buttons row.
     * updateControls swaps the row between this listener and the pause listener.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playTrack(defaultPlayMode);
            getActivityTitleForAnalytics();
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Receives the audio service and reconciles its playlist with this screen's playlist before
     * the first UI sync.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder only holds a reference to the service. If that reference is already
            // cleared, the method returns and serviceBound stays false.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            if (audioService == null) return;

            // serviceBound is set before setupSeekBar because setupSeekBar reads audioService to
            // decide between live and saved progress.
            serviceBound = true;
            setupSeekBar();

            // With a playlist of its own, the screen either adopts the service's matching instance
            // or hands its own list to the service.
            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                    } else {
                        // A different list only replaces the service's list when the service is
                        // not preparing, playing or paused, so playback of another playlist keeps
                        // running.
                        if (serviceList.state != PlaybackState.Preparing &&
                            serviceList.state != PlaybackState.Playing &&
                            serviceList.state != PlaybackState.Paused){
                            audioService.setPlaylist(playlist);
                            // Player type 2 is the same value that this class puts in every PLAY
                            // and START intent and checks in STATE_CHANGED broadcasts.
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    // An empty or missing service list is replaced with this screen's list
                    // straight away.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Invalidating the menu lets onPrepareOptionsMenu recompute the go-to-current
                // entry, now that the service is known.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // When reconnecting while the service is paused on this exact track, the time
                    // display resumes blinking to show the paused state.
                    if (playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused) {
                        AudioItem current_track = playlist.getCurrentItem();
                        if (current_track != null && current_track.isSameAs(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
            } else {
                // With no playlist of its own, the screen adopts the service's list only if the
                // list was set for player type 2 and belongs to this class. It matches by exact
                // class name or by containing the list's ownerName, then shows the list's current
                // track.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == 2) {
                    String activity_name = getClass().getName();

                    if (activity_name.equals(serviceList.activityClassName) ||
                            activity_name.contains(serviceList.ownerName)) {
                        playlist = serviceList;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag and the reference are cleared here. serviceBinding is left as it
            // is until onStop resets it.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Receives the cache service, selects the cache files and brings the status, progress and menu
     * of the shown episode up to date.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceReference.get();
            // cacheBound is set even when the reference turned out to be cleared, so onStop still
            // unbinds.
            cacheBound = true;

            if (audioCacheService != null) {
                // These are the same two file names that AudioCacheServiceReceiver accepts in a
                // LOADED broadcast, after which the menu is recomputed.
                audioCacheService.setActiveFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast16208_cache.dat");
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        updateCacheState(ai.uri);

                        // Saved progress is restored only when the service isn't on this track.
                        // Otherwise it would overwrite the live position that setupSeekBar and
                        // positionUpdater maintain.
                        boolean playingThisTrack = false;
                        if (audioService != null) {
                            Playlist serviceList = audioService.getPlaylist();
                            playingThisTrack = playlist.isSamePlaylist(serviceList) &&
                                            audioService.trackIndex == trackIndex;
                        }

                        if (!playingThisTrack) {
                            restoreProgress(ai.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * A title_color of -1 means: take the text colour of the toolbar theme attribute. If that
     * attribute resolves to 0, statusColor keeps its previous value. Any other title_color becomes
     * statusColor directly. The lookups below use local variables, so they don't fill the cached
     * view fields.
     */
    private void applyColors(int title_color) {
        if (title_color == -1) {
            int toolbar_theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0) {
                title_color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbar_theme));
                statusColor = title_color;
            }
        } else {
            statusColor = title_color;
        }

        // The SRC_IN filter replaces the icon's colour with statusColor while keeping its shape.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(statusColor);
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) statusText.setTextColor(statusColor);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setTextColor(statusColor);
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) trackText.setTextColor(statusColor);
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) dateText.setTextColor(statusColor);
    }

    /**
     * startService delivers the intent's action, such as PLAY with its extras, to the service. A
     * bind is added only when none exists yet. If the service is already bound, the seek bar is
     * synced at once because no new connection callback will arrive.
     */
    private void startAndBind(Intent intent) {
        startService(intent);

        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Skips ids already in the menu, so repeated calls, or an entry added by the base class, never
     * produce duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, 0, titleId);
        }
    }

    /**
     * STOPPED and READY clear the status text. Every other state shows its label, so an idle,
     * cached or stopped episode has an empty status line.
     */
    private void showStatus(CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            String stateText = "";
            if (state != CacheState.STOPPED && state != CacheState.READY) {
                stateText = state.getLabel(this);
            }
            statusText.setText(stateText);
        }
    }

    /**
     * Starts, streams or downloads the shown episode. Local files and assets play directly. A
     * remote, non-live file plays from the cache when cached, streams in STREAM mode, and
     * otherwise is downloaded. A live stream is not handled by this method. The service is given
     * this playlist first, so the TRACK_INDEX extra points into the right list.
     */
    private void playTrack(PlayMode mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }

            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                // Local files and assets need neither the cache nor a network, so they skip the
                // cache checks.
                if (track.isLocalFile() || track.isAsset()) {
                    Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                    // The offset is in seek bar units, and showTrack sets the bar's maximum to
                    // duration times 1000. Example: a bar at 90000 sends SEEK_TO 90000 and stores
                    // 90000 as the file's progress.
                    int offset = getSeekProgress();
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", offset);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(track.uri, offset);
                    }
                    showStatus(CacheState.PLAYING);
                    startAndBind(intent);
                } else if (!track.isLiveStream() && track.isRemote()) {
                    // a remote file is played from the cache, streamed or downloaded first
                    if (audioCacheService != null) {
                        // A cached copy can be played whatever mode was requested.
                        if (audioCacheService.isCacheAvailable(track.uri)) {
                            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                            int offset = getSeekProgress();
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", offset);
                            audioCacheService.setProgress(track.uri, offset);
                            // The status starts as PLAYING but becomes STREAMING when the service
                            // is already on this file and reports that it is streaming.
                            CacheState state = CacheState.PLAYING;
                            if (audioService != null) {
                                String curUri = audioService.getCurrentItem().uri;
                                if (isCurrentFile(curUri)) {
                                    if (audioService.isStreaming()) {
                                        state = CacheState.STREAMING;
                                    }
                                }
                            }
                            showStatus(state);
                            startAndBind(intent);
                        } else {
                            // STREAM mode plays the remote uri without waiting for a download.
                            if (mode == PlayMode.STREAM) {
                                Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                                int offset = getSeekProgress();
                                intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", offset);
                                audioCacheService.setProgress(track.uri, offset);
                                // The status starts as STREAMING but becomes PLAYING when the
                                // service already plays this file from the cache.
                                CacheState state = CacheState.STREAMING;
                                if (audioService != null) {
                                    String curUri = audioService.getCurrentItem().uri;
                                    if (isCurrentFile(curUri)) {
                                        if (audioService.isPlayingFromCache()) {
                                            state = CacheState.PLAYING;
                                        }
                                    }
                                }
                                showStatus(state);
                                startAndBind(intent);
                            } else {
                                // Any mode other than STREAM downloads instead of playing. Nothing
                                // happens if the file is already queued, downloading, downloaded
                                // or playing.
                                if (isDownloadable(track.uri)) {
                                    // download
                                    String file = track.uri;
                                    if (file != null && file.length() > 0) {
                                        boolean has_storage = StorageUtils.isExternalStorageAvailable();
                                        if (has_storage) {
                                            // The bar position is saved first, so a later play of
                                            // the downloaded file starts where the user left the
                                            // bar.
                                            int offset = getSeekProgress();
                                            audioCacheService.setProgress(track.uri, offset);
                                            // The second argument is true here, while the menu's
                                            // Download entry passes false. A false return only
                                            // shows a toast and does not change the status.
                                            boolean started = audioCacheService.startDownload(file, true);
                                            if (!started) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Without the cache service a remote episode cannot be checked for a
                        // cached copy, so nothing is started.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * With playActive the pause button is visible and the play button gone, and tapping the
     * buttons row pauses. Otherwise the reverse applies and tapping the row plays.
     */
    private void updateControls(boolean playActive) {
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
            buttonsView.setOnClickListener(playActive ? pauseClickListener : playClickListener);
        }
        if (playButton != null) playButton.setVisibility(playActive ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(playActive ? View.VISIBLE : View.GONE);
    }

    /**
     * False when the cache service is unbound. Otherwise true for every state except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING. Example: NONE or CANCELLED gives true.
     */
    private boolean isDownloadable(String uri) {
        boolean downloadable = false;

        if (audioCacheService != null) {
            CacheState state = audioCacheService.getState(uri);
            downloadable = (state != CacheState.QUEUED && state != CacheState.DOWNLOADING &&
                            state != CacheState.DOWNLOADED && state != CacheState.PLAYING);
        }

        return (downloadable);
    }

    /**
     * Checks only that the service holds the same playlist, not which track or whether it plays.
     * isPlayingCurrent below also requires the service's track index to equal trackIndex.
     */
    private boolean isCurrentPlaying() {
        return(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Unlike isQueuedOrDownloading, QUEUED counts as false here.
     */
    private boolean isDownloading(String uri) {
        boolean downloading = false;
        if (audioCacheService != null) {
            CacheState state = audioCacheService.getState(uri);
            downloading = (state == CacheState.DOWNLOADING);
        }

        return(downloading);
    }

    /**
     * Compares the playlist's current index, which may be the service's shared instance, with the
     * shown index. It says nothing about playback state.
     */
    private boolean isCurrentTrack() {
        return(playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isQueuedOrDownloading(String uri) {
        boolean downloading = false;
        if (audioCacheService != null) {
            CacheState state = audioCacheService.getState(uri);
            downloading = (state == CacheState.QUEUED || state == CacheState.DOWNLOADING);
        }

        return(downloading);
    }

    private boolean isPlayingCurrent() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex);
    }

    /**
     * NONE when the cache service is unbound, matching the default used by resolveState.
     */
    private CacheState getCacheState(String uri) {
        CacheState state = CacheState.NONE;
        if (audioCacheService != null) {
            state = audioCacheService.getState(uri);
        }
        return(state);
    }

    /**
     * An index whose item is missing leaves trackIndex and the whole screen unchanged. Otherwise
     * it fills the title, position, date and description, then syncs cache status, times, saved
     * progress, menus and controls for the new episode.
     */
    private void showTrack(int track_index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(track_index);
            if (item != null) {
                trackIndex = track_index;

                String title = item.title;
                String description = item.description;
                String dateStr = "";

                // A parsed date is shown relative to now, down to minutes and with abbreviated
                // units and months. An unparseable date is shown as its raw text, and an empty one
                // hides the date view.
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date today = new Date();
                    if (date != null) {
                        CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(),
                                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        dateStr = relativeDate.toString();
                    } else {
                        dateStr = item.date;
                    }
                }

                TextView text = (TextView) findViewById(R.id.title_text);
                if (text != null) text.setText(title);
                text = (TextView) findViewById(R.id.track_text);
                String subTitle = "";
                if (trackIndex != -1 && playlist != null) {
                    // The position is 1-based. Example: index 0 in a playlist of 12 passes 1 and
                    // 12 to the x_of_y string.
                    subTitle = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                    if (text != null) {
                        text.setText(subTitle);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (text != null) text.setVisibility(View.GONE);
                }
                text = (TextView) findViewById(R.id.date_text);
                if (dateStr != null && dateStr.length() > 0) {
                    if (text != null) {
                        text.setText(dateStr);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (text != null) text.setVisibility(View.GONE);
                }

                text = (TextView) findViewById(R.id.description_text);
                if (text != null) {
                    String temp = "";
                    if (description != null) {
                        temp = description;
                    } else {
                        temp = getString(R.string.no_description);
                    }
                    text.setText(temp);
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistDivider = findViewById(R.id.artist_line);
                TextView artists = (TextView) findViewById(R.id.artist_text);

                // artistText starts empty and nothing fills it, so the else branch runs and the
                // heading, divider and text for artists are hidden.
                String artistText = "";
                if (artistText.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
                    if (artists != null) {
                        artists.setText(artistText);
                        artists.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistDivider != null) artistDivider.setVisibility(View.GONE);
                    if (artists != null) artists.setVisibility(View.GONE);
                }

                // The progress bar of an earlier download would otherwise stay visible after
                // switching episodes, so it is hidden unless this file is downloading.
                updateCacheState(item.uri);
                CacheState cacheState = getCacheState(item.uri);
                if (cacheState != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // The item's duration is in seconds and the bar works in thousandths of it.
                // Example: 1800 gives a total of formatSeconds(1800) and a maximum of 1800000. A
                // duration of 0 leaves the previous total and maximum until setupSeekBar reads
                // them from the service.
                if (item.duration > 0) {
                    String time = TimeFormatter.formatSeconds(item.duration);
                    setTotalTime(time);
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Restoring after setMax matters because a SeekBar clamps progress to its current
                // maximum.
                restoreProgress(item.uri);

                updateGotoMenu();
                updateMenuItems();
                updateFromService();
                String activity_info = getActivityTitleForAnalytics();

                String pod_name = AppUtils.getAppName(this, podcastId);
                String pod_info = "Podcast (" + pod_name + ")";
            }
        }
    }

    /**
     * Null or empty uris never match. Any other uri matches only when it equals the uri of the
     * shown episode.
     */
    private boolean isCurrentFile(String uri) {
        return(uri != null && uri.length() > 0 && uri.equals(getCurrentFile()));
    }

    /**
     * Returns 0 when the bar cannot be found. getSeekBar stores the bar in the field that is read
     * next.
     */
    private int getSeekProgress() {
        int offset = 0;
        if (getSeekBar() != null) {
            offset = seekBar.getProgress();
        }

        return(offset);
    }

    /**
     * Pauses only when the service is on this exact track, so a pause tap never stops another
     * episode. The cache is marked PAUSED before the PAUSE action is sent to the service.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentFile(), CacheState.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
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
     * Returns an empty string when there is no playlist or no item at trackIndex. The receivers
     * first require a non-empty broadcast uri, so such a uri never matches.
     */
    private String getCurrentFile() {
        String uri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                uri = item.uri;
            }
        }

        return(uri);
    }

    /**
     * Does nothing while the cache service is unbound, so the status text keeps whatever it showed
     * before.
     */
    private void updateCacheState(String uri) {
        if (audioCacheService != null) {
            showStatus(audioCacheService.getState(uri));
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
     * A saved progress of 0, or none at all, leaves the bar and time as they are. This differs
     * from setupSeekBar, which resets them to zero.
     */
    private void restoreProgress(String uri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(uri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            }
        }
    }

    /**
     * The go-to entry is shown when the service is bound, an episode is shown, the service holds
     * this playlist and the playlist's current index differs from the shown one. The menu is
     * invalidated only when visibility actually changes.
     */
    private void updateGotoMenu() {
        if (goToCurrentItem != null) {
            boolean isVisible = goToCurrentItem.isVisible();
            boolean makeVisible = (audioService != null && trackIndex != -1 &&
                    isCurrentPlaying() && !isCurrentTrack());
            if (isVisible != makeVisible) {
                goToCurrentItem.setVisible(makeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String elapsedTime) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotal != null) {
            timeTotal.setText(elapsedTime);
        }
    }

    /**
     * Recomputes the download, cancel and delete entries and invalidates the menu only if one of
     * them changed. onPrepareOptionsMenu recomputes the same flags on every invalidation, and
     * there it also counts QUEUED for cancel. Without the cache service or a playlist, all three
     * are hidden.
     */
    private void updateMenuItems() {
        boolean needsInvalidate = false;

        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // The download and cancel entries require a remote item that is not yet cached, and
            // the delete entry an item that is cached.
            boolean downloadable = item != null && item.isRemote() && !audioCacheService.isCacheAvailable(uri);
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean makeVisible = downloadable && isDownloadable(uri);
                if (isVisible != makeVisible) {
                    downloadItem.setVisible(makeVisible);
                    needsInvalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean makeVisible = downloadable && isDownloading(uri);
                if (isVisible != makeVisible) {
                    cancelDownloadItem.setVisible(makeVisible);
                    needsInvalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean makeVisible = audioCacheService.isCacheAvailable(getCurrentFile());
                if (isVisible != makeVisible) {
                    deleteItem.setVisible(makeVisible);
                    needsInvalidate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needsInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needsInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needsInvalidate = true;
            }
        }

        if (needsInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    /**
     * Maps the service's playback state to the UI, using the same mapping as STATE_CHANGED in
     * AudioServiceReceiver. If the service isn't on this track, the screen just shows the play
     * button and a steady time.
     */
    private void updateFromService() {
        if (audioService != null) {
            if (!isPlayingCurrent()) {
                updateControls(false);
                stopBlink();
                return;
            }
            updateControls(audioService.isPlaying());

            // Playing and Stopped ask resolveState, so a cache state such as DOWNLOADED can
            // replace the plain label. Paused always shows PAUSED.
            PlaybackState pbState = audioService.getPlaybackState();
            if (pbState == PlaybackState.Playing) {
                setupSeekBar();
                stopBlink();
                CacheState defaultState = CacheState.PLAYING;
                CacheState state = resolveState(getCurrentFile(), defaultState);
                showStatus(state);
            } else if (pbState == PlaybackState.Paused) {
                startBlink();
                CacheState state = CacheState.PAUSED;
                showStatus(state);
            } else if (pbState == PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();
                CacheState defaultState = CacheState.STOPPED;
                CacheState state = resolveState(getCurrentFile(), defaultState);
                showStatus(state);
            } else if (pbState == PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    // "Buffering" is shown only for a remote file that has no cached copy or whose
                    // cache cannot be checked. A cached or local file preparing leaves the status
                    // as it is.
                    if (track != null && track.isRemote() && (audioCacheService == null ||
                            !audioCacheService.isCacheAvailable(track.uri))) {
                        // downloading file for streaming
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Resets the view to the start without touching the saved cache progress.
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
     * Looks up the bar again on every call, unlike getSeekBar, then fills it from the service when
     * the service has this track prepared, and from the saved cache progress otherwise. It
     * attaches a fresh change listener each time and sets the play or pause controls. Nothing
     * happens while the audio service is unbound.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean sameTrack = samePlaylist && audioService.trackIndex == trackIndex;

            if (audioService.isPrepared() && sameTrack) {
                // The service's duration replaces the maximum that showTrack estimated from the
                // item's metadata.
                seekBar.setMax(audioService.getDuration());
                int duration = audioService.getPosition();
                if (duration > 0) {
                    seekBar.setProgress(duration);
                    String time = TimeFormatter.formatTime(duration);
                    setCurrentTime(time);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int total_duration = audioService.getDuration();
                if (total_duration > 0) {
                    String time = TimeFormatter.formatTime(total_duration);
                    setTotalTime(time);
                } else {
                    setTotalTime("0:00");
                }
                // Only a playing service starts the once-a-second updater. A paused track keeps a
                // fixed position.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            } else {
                AudioItem queue_item = null;
                if (playlist != null) {
                    queue_item = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && queue_item != null) {
                    // get saved progress
                    int progress = audioCacheService.getProgress(queue_item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without cache data the bar goes back to 0 but the time text keeps its last
                    // value.
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags are acted on. The setProgress calls from the updater and the
                    // receivers report fromUser false, so they don't loop back into seekTo.
                    if (fromUser) {
                        if (audioService != null) {
                            // only update service if this track is actually playing
                            boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean sameTrackIndex = samePlaylist && audioService.trackIndex == trackIndex;

                            // Seeks the service only if it is on this track. Otherwise the dragged
                            // position is just saved, and playTrack later sends it as SEEK_TO.
                            if (samePlaylist && sameTrackIndex) {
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
                public void onStartTrackingTouch(SeekBar arg0) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar arg0) {
                }
            });
            // Pause is offered only when the service is playing this same track, never for another
            // episode of the list.
            updateControls(audioService.isPlaying() && sameTrack);
        }
    }

    /**
     * Called when this track is paused, so the elapsed time flashes.
     */
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the blinker and forces the time visible, so it can't stay hidden at an off phase. Both
     * steps are skipped until timeCurrent has been looked up.
     */
    private void stopBlink() {
        if (blinker != null) {
            if (timeCurrent != null) {
                blinker.stop();
                timeCurrent.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Handles downloader broadcasts only for the shown file. A progress event updates the status
     * text and progress bar, while a cancel or an error clears the bar. Each handled event
     * recomputes the menu.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        long downloadedBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.TOTAL_BYTES", 0);
                        // A known total gives an "x of y" text and a determinate bar. An unknown
                        // total, 0 or less, gives only the downloaded size and leaves the bar as
                        // it was.
                        if (totalBytes > 0) {
                            String progressStr = TimeFormatter.formatByteProgress(context,
                                    downloadedBytes,
                                    totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusText(progressStr);
                            // The byte counts are longs, while a ProgressBar takes ints, so both
                            // pass through the same conversion before being compared.
                            int progress = TimeFormatter.toProgressValue(downloadedBytes);
                            int maximum = TimeFormatter.toProgressValue(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(maximum);
                                downloadProgress.setProgress(progress);
                                // The bar hides itself once the progress reaches the maximum,
                                // which marks the finished download without waiting for another
                                // broadcast.
                                downloadProgress.setVisibility(progress < maximum ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String progressStr = TimeFormatter.formatBytes(context,
                                    downloadedBytes,
                                    context.getString(R.string.downloading_x_bytesize));
                            setStatusText(progressStr);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        showStatus(CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        String errorMsg = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                        if (errorMsg != null && errorMsg.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMsg));
                        } else {
                            showStatus(CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts. LOADED refreshes the menu for either of the two cache
     * files. Every other action is acted on only when its uri is the shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals("audio_cache.dat") ||
                            fileName.equals("Podcast16208_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        showStatus(CacheState.DOWNLOADED);

                        if (uri != null && audioCacheService != null && playlist != null) {
                            // Record that this file has been downloaded.
                            int resume_point = -1;
                            // -1 marks the case with no bound audio service on this track. Then
                            // only the DOWNLOADED state is stored and any earlier progress for the
                            // file stays.
                            if (isPlayingCurrent()) {
                                // Example: the service is at 120000 on this track, so the file is
                                // stored as DOWNLOADED with progress 120000. A later play of the
                                // cached copy can then resume there.
                                resume_point = audioService.getPosition();
                            }
                            if (resume_point != -1) {
                                audioCacheService.setProgressWithState(uri, resume_point,
                                        CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setState(uri, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        setStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // After 4500 ms the "deleted" text is replaced by the current state:
                            // PLAYING or PAUSED from the service, and otherwise the cache's state
                            // for the file. The menu is then recomputed so the delete entry
                            // disappears.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showStatus(CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showStatus(CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            CacheState state = audioCacheService.getState(getCurrentFile());
                                            showStatus(state);
                                        }
                                    } else if (audioCacheService != null) {
                                        CacheState state = audioCacheService.getState(getCurrentFile());
                                        showStatus(state);
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast16208_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        showStatus(CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        String errorMsg = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                        if (errorMsg != null && errorMsg.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMsg));
                        } else {
                            showStatus(CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFile())) {
                        String status = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATUS");
                        if (status != null) {
                            // The status must be the name of a CacheState constant, because
                            // Enum.valueOf throws IllegalArgumentException for any other string.
                            CacheState state = CacheState.valueOf(status);
                            showStatus(state);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles audio service broadcasts. It mirrors playback state onto this screen, follows the
     * position and track changes of the shown playlist, and reports errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev476632.app434497.extra.CURRENT_ITEM");
                // Acts only when the broadcast comes from player type 2, the playlist's current
                // index is the shown one and the broadcast item is the same as the current item.
                // For any other track, the else branch shows this episode's saved progress and the
                // play button.
                if (playerType == 2 && playlist != null && item != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        item.isSameAs(playlist.getCurrentItem())) {
                    // The state extra must be a PlaybackState constant name. valueOf throws for
                    // any other value, including null.
                    updateControls(PlaybackState.valueOf(state) == PlaybackState.Playing);
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                        setupSeekBar();
                        stopBlink();
                        CacheState defaultState = CacheState.PLAYING;
                        CacheState newState = resolveState(getCurrentFile(), defaultState);
                        showStatus(newState);
                    } else if (PlaybackState.valueOf(state) == PlaybackState.Paused) {
                        startBlink();
                        showStatus(CacheState.PAUSED);
                    } else if (PlaybackState.valueOf(state) == PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        CacheState defaultState = CacheState.STOPPED;
                        CacheState newState = resolveState(getCurrentFile(), defaultState);
                        showStatus(newState);
                    } else if (PlaybackState.valueOf(state) == PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem new_item = playlist.getItem(trackIndex);
                            if (new_item != null && new_item.isRemote() && (audioCacheService == null ||
                                    !audioCacheService.isCacheAvailable(new_item.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                    // The go-to entry is recomputed only once playback actually starts, not on
                    // pause or stop.
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                        updateGotoMenu();
                    }
                } else {
                    resetSeekBar();
                    restoreProgress(getCurrentFile());
                    updateControls(false);
                    stopBlink();
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                // A position change for another file is ignored. For the shown file it moves the
                // bar and is also saved as progress, so reopening the episode resumes there.
                if (isCurrentFile(uri)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(uri, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // the now playing text is not shown here
            } else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
                    // Follows the service to a new track only when it plays this same playlist. An
                    // unchanged index is skipped so the screen isn't rebuilt.
                    int track_index = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1);
                    if (track_index != trackIndex && isCurrentPlaying()) {
                        showTrack(track_index);
                    }
            } else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound.
                if (audioService != null) {
                    showStatus(CacheState.ERROR);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return(false);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return(true);
    }

    @Override
    protected boolean isDetailActivity() {
        return(true);
    }

    /**
     * Delegates to the shared checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return(accessChecker.isReachable(this, "material"));
    }

    @Override
    public String[] getParentClassNamesArray() {
        return(getResources().getStringArray(R.array.activity_000_classes));
    }

    /**
     * Inflates the control stub, wires the play and pause buttons and their context menus,
     * resolves podcastId, and restores the shown index from saved state. The playlist and both
     * services are handled later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast16208_activity_title);

        ViewStub mainStub = (ViewStub) findViewById(R.id.music_controls);
        // If the stub is missing, for example because it was already inflated, the controls found
        // below come from the existing layout.
        if (mainStub != null) {
            mainStub.setLayoutResource(R.layout.episode_controls);
            mainStub.setInflatedId(View.NO_ID); // use preset id
            View inflated = mainStub.inflate();
            if (inflated == null) {
                mainStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on play, pause or the buttons row opens the menu built in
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

        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev476632.app434497.Podcast16208");
        }

        // Only the index is restored here. The playlist is normally still null at this point, and
        // onStart shows the track once it has loaded the playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int track_index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast16208_PlaylistManager.getCurrentPlaylist();
                showTrack(track_index);
            }
        }

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);

        // The volume keys then adjust the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 takes the colour from the toolbar theme until onToolbarSwatchReady supplies a real
        // one.
        applyColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }

    /**
     * A bodyColor of -1 leaves the backgrounds unchanged. titleColor is passed on as it is, so -1
     * again falls back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int bodyColor, int titleColor) {
        if (bodyColor != -1) {
            toolbarColor = bodyColor;
            LinearLayout buttons = (LinearLayout) findViewById(R.id.music_controls);
            if (buttons != null) {
                buttons.setBackgroundColor(toolbarColor);
            }
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(titleColor);
    }

    /**
     * All entries need both the cache service and a playlist. A remote, uncached episode gets
     * download, cancel, stream, pause and stop entries. Any other episode gets play, pause and
     * stop. Rewind and delete are added in both cases.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            boolean downloadable = track != null && track.isRemote() && !audioCacheService.isCacheAvailable(getCurrentFile());
            if (downloadable) {
                if (downloadEnabled && isDownloadable(getCurrentFile())) {
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                String uri = getCurrentFile();
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheState state = audioCacheService.getState(uri);
                    // Streaming is offered only when the file is not already streaming,
                    // downloading, downloaded, playing or paused. Example: QUEUED or NONE allows
                    // it.
                    canStream = (state != CacheState.STREAMING &&
                            state != CacheState.DOWNLOADING &&
                            state != CacheState.DOWNLOADED &&
                            state != CacheState.PLAYING &&
                            state != CacheState.PAUSED);
                }
                if (canStream) {
                    addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrent() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService == null) {
                    if (!isPlayingCurrent() || !audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingCurrent() || !audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrent() && audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind is offered whenever the bar shows a position above 0, including a saved
            // position of a track that isn't playing.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.isCacheAvailable(getCurrentFile())) {
                addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String activity = getString(R.string.Podcast16208_activity_title);
        return(activity);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return("Podcast Episode");
    }

    /**
     * Returns true for this class's own ids and lets the base class handle any other id. The
     * intent variable is only used to talk to services, and no activity is started here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent = null;

        switch (item.getItemId()) {
            case CONTEXT_MENU_STREAM:
                playTrack(PlayMode.STREAM);
                break;
            case CONTEXT_MENU_PLAY:
                playTrack(defaultPlayMode);
                break;
            case CONTEXT_MENU_STOP:
                if (isCurrentPlaying()) {
                    intent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_PAUSE:
                if (isPlayingCurrent()) {
                    pausePlayback();
                }
                break;
            case CONTEXT_MENU_REWIND:
                // Needs the service to hold this playlist. It seeks the service to 0 and clears
                // the saved progress of the playlist's current item, then resets the bar only when
                // the service is on the shown track.
                if (isCurrentPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        handled = true;
                    }
                }
                break;
            case CONTEXT_MENU_DELETE:
                if (audioCacheService != null) {
                    // When the cache service is unbound, the DELETE action is sent by starting the
                    // service with the uri as an extra.
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_DOWNLOAD_PLAY:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        // Each download-and-play gets a fresh request code. PendingIntents that
                        // differ only in their extras but share a request code would otherwise be
                        // treated as the same intent.
                        int request_code = RequestCodes.next();
                        PendingIntent pi = Podcast16208.createPlayPendingIntent(this, playlist, trackIndex, trackItem.title, request_code);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFile(), false, true, pi);
                        } else {
                            intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", pi);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling works only while the cache service is bound, and no intent fallback is
            // sent.
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
        }

        if (handled) {
            String activity_info = getActivityTitleForAnalytics();
        }

        return(handled);
    }

    /**
     * Handles the toolbar menu. Share and preferences build an intent, which is started at the end
     * only when the item was handled and an intent exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menu_item) {
        boolean handled = true;
        Intent intent = null;

        switch (menu_item.getItemId()) {
            // Jumps to the playlist's current index, which is the service's while the playlist is
            // shared, and shows a toast when none is set.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int track_index = playlist.getCurrentIndex();
                    if (track_index != -1) {
                        showTrack(track_index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.stop:
                if (isCurrentPlaying()) {
                    startService(new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class));
                }
                break;
            case R.id.rewind:
                if (isCurrentPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                break;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                break;
            // Builds "title (artist, album, date) uri", where each part is present only if
            // non-empty and the date appears only when it parses. Example: artist A, no album and
            // a parsed date give "title (A, date) uri". Without a playlist the page title is
            // shared instead.
            case R.id.share:
                String title = "";
                String pageTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String itemTitle = item.title;
                        String itemArtist = item.artist;
                        String itemAlbum = item.album;
                        String itemDate = item.date;
                        boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                        boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                        boolean hasDate = itemDate != null && itemDate.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            itemTitle += " (";
                            if (hasArtist) {
                                itemTitle += itemArtist;
                                if (hasAlbum) {
                                    itemTitle += ", " + itemAlbum;
                                }
                                if (hasDate) {
                                    Date itemDate2 = DateParser.parse(itemDate);
                                    if (itemDate2 != null) {
                                        itemTitle += ", " +
                                                DateUtils.formatDateTime(this,
                                                        itemDate2.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                itemTitle += itemAlbum;
                                if (hasDate) {
                                    Date itemDate2 = DateParser.parse(itemDate);
                                    if (itemDate2 != null) {
                                        itemTitle += ", " +
                                                DateUtils.formatDateTime(this,
                                                        itemDate2.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date itemDate2 = DateParser.parse(itemDate);
                                if (itemDate2 != null) {
                                    itemTitle += DateUtils.formatDateTime(this,
                                            itemDate2.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            itemTitle += ")";
                        }
                        title = itemTitle + " ";
                        title += item.uri;
                    }
                } else {
                    title = pageTitle;
                }
                // The plain-text send intent is started directly, without a chooser.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            default:
                handled = super.onOptionsItemSelected(menu_item);
        }

        if (handled) {
            if (intent != null) {
                startActivity(intent);
            }
        }

        return(handled);
    }

    /**
     * Keeps references to the four entries that updateGotoMenu, updateMenuItems and
     * onPrepareOptionsMenu toggle. The share item is pinned as an action with an icon when
     * showShare is set, and removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShare) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return(super.onCreateOptionsMenu(inflater, menu, true));
    }

    /**
     * Runs on every invalidation and sets visibility from scratch. Go-to needs the shared playlist
     * and a current index other than -1 and the shown one. The download entries follow
     * downloadEnabled, cache state and whether the item is remote.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean playing_current = playlist.isSamePlaylist(audioService.getPlaylist());
                int track_index = playlist.getCurrentIndex();
                goToCurrentItem.setVisible(playing_current && track_index != -1 && track_index != trackIndex);
            } else {
                goToCurrentItem.setVisible(false);
            }
        }

        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = item != null && item.isRemote() && !audioCacheService.isCacheAvailable(uri);
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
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

        return(super.onPrepareOptionsMenu(menu));
    }

    @Override
    public void onDestroy() {
        // Stops the blinker so its callbacks don't keep toggling a view of a destroyed activity.
        stopBlink();
        super.onDestroy();
    }

    /**
     * Reuses this activity for another episode. It switches to the manager's current playlist if
     * there is one, and an intent without TRACK_INDEX keeps the shown episode.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast16208_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int track_index = intent.getIntExtra("TRACK_INDEX", -1);
            if (track_index != -1) {
                showTrack(track_index);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, which keeps the index until onStart can show it.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Loads the playlist and shows the saved or requested track, then reads the play mode. Next it
     * binds the audio service and starts and binds the cache service, and registers the three
     * receivers once. The services connect asynchronously, so the final setupSeekBar call usually
     * finds audioService null, and the connection callback syncs the bar later.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast16208_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int track_index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track_index != -1) {
                        showTrack(track_index);
                    }
                }
            }
        }

        defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is bound but not started here. It is started only when playTrack sends
        // a PLAY action.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, and BIND_IMPORTANT raises its priority to
        // match this screen's.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (audioCacheService != null) {
                audioCacheService.setActiveFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast16208_cache.dat");
            }
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and nulls the field, so start and stop stay paired.
        if (audioReceiver == null) {
            String action = "com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED";
            IntentFilter filter = new IntentFilter(action);
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (fileDownloaderReceiver == null) {
            String action = "com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADED";
            IntentFilter filter = new IntentFilter(action);
            filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            String action = "com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED";
            IntentFilter filter = new IntentFilter(action);
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        setupSeekBar();
    }

    /**
     * Saves the cache, unbinds both services, unregisters the receivers, and drops the cached
     * status and seek bar views so that the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save request is made before the cache service reference is cleared below.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }

    /**
     * Supplies the layout that the base activity inflates before the control stub is looked up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

}
