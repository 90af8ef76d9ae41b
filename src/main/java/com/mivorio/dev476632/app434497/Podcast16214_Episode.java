/*
 * Shows one podcast episode from a shared playlist and drives its playback, caching and download
 * through two bound services. onStart fetches the playlist, loads the track, binds AudioService
 * and AudioCacheService and registers three local broadcast receivers. onStop saves the cache,
 * unbinds both services and unregisters the receivers, so the service fields are usable only
 * between those calls and every method checks them for null. Playback commands go out as action
 * intents through startService. Cache commands call the cache service directly when it is bound
 * and fall back to an intent otherwise. Broadcasts about playback state, position, track changes,
 * cache state and download progress come back through the receivers and update the buttons, seek
 * bar, status text, download bar and menu items, always keyed to playlist and trackIndex.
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
 * The overrides below tie this screen to MivorioActivity: the layout to inflate, toolbar and
 * detail flags, parent class names for navigation, analytics labels and the toolbar swatch
 * callback that recolors the control bar.
 */
public class Podcast16214_Episode extends MivorioActivity {
    /**
     * Static, so every instance shares it. When false, onCreateContextMenu omits the two download
     * entries and onPrepareOptionsMenu hides the download, cancel and delete items;
     * updateMenuItems does not read it.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Static helper whose only use is isParentReachable, which passes it this activity and the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker appHelper = new MivorioActivity.ParentChecker();
    /**
     * Stays -1 until onCreate looks up this activity's index; loadTrack later passes it to
     * AppUtils.getAppName.
     */
    int podcastId = -1;
    /**
     * Set when audioServiceConnection connects and cleared on disconnect and in onStop, so any use
     * must tolerate null and fall back to unbound behavior.
     */
    private AudioService audioService;
		/**
		 * Non-null only while registered: onStart creates and registers it when null, and onStop
		 * unregisters and nulls it, so the null check also serves as the registration flag.
		 */
		private AudioServiceReceiver audioServiceReceiver;
		/**
		 * Follows the same register-when-null, unregister-and-null lifecycle as the audio service
		 * receiver.
		 */
		private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Set once the cache connection arrives; onStop unbinds only when this is true.
     */
    private boolean audioCacheBound;
    /**
     * Set when onStart asks for the bind. onStart binds only while both this and audioCacheBound
     * are false, so a bind still pending is not requested a second time.
     */
    private boolean audioCacheBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Visibility the next blink tick gives the time label; the tick applies it and then flips it,
     * so the label alternates on each tick.
     */
    private boolean blinkVisible;
    /**
     * Index of the shown episode in playlist, -1 while none is loaded. It is saved under "Track"
     * in onSaveInstanceState and compared with the service's track index throughout.
     */
    private int trackIndex = -1;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with its own icon; when
     * false, it removes the item from the menu.
     */
    private boolean shareEnabled = true;
    /**
     * STREAM until onStart reads the default from PodcastPreferences. startPlayback uses it to
     * decide whether an uncached episode streams or is downloaded first.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Last toolbar swatch color other than -1, applied as background to the control and header
     * layouts.
     */
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Posts the delayed status restore that follows a cache deletion message.
     */
    private final Handler handler = new Handler();
    /**
     * Tint for the play and pause icons and color for the control bar texts. applyToolbarColor
     * keeps this value when no explicit color and no toolbar theme are available.
     */
    private int toolbarTextColor = 0xdfffffff;
    /**
     * Single listener instances, so updatePlayButtons can swap the buttons view's click listener
     * between play and pause without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Set while a bind to the audio service is pending; onStart skips binding while this or
     * serviceBound is true, and onStop unbinds in either case.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    /**
     * The four options menu items are found in onCreateOptionsMenu and stay null until the menu is
     * built, so every use checks for null first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem goToCurrentTrackItem;
    /**
     * Shared playlist, either fetched from Podcast16214_PlaylistManager or adopted from the audio
     * service. It is null until one is found, and most methods return early while it is.
     */
    private Playlist playlist;
    /**
     * View references here are found lazily by the helpers that use them; onStop clears statusText
     * and seekBar so they are looked up again on the next start.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView statusText;
    private TextView timeCurrent;
    private TextView timeTotal;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Finds the seek bar on first call and caches it. Callers then read the seekBar field
     * directly, which is only valid once this returned non-null.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }
    /**
     * Prefers the cache service's state for the file and returns defaultState when that state is
     * NONE or the service is unbound. For example, while playing, a DOWNLOADED file shows
     * DOWNLOADED, while a file the cache does not know shows the PLAYING default.
     */
    private CacheItem.CacheState resolveCacheStatus(String audioFile, CacheItem.CacheState defaultState) {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (audioCacheService != null) state = audioCacheService.getState(audioFile);
        if (state == CacheItem.CacheState.NONE) return defaultState;
        return state;
    }
    /**
     * Colors the play and pause icons and five text views of the control bar. A textColor of -1
     * means no explicit color: the toolbar theme attribute is resolved and its text color used,
     * and when the theme attribute resolves to 0 the previous toolbarTextColor stays in effect.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int themeToolbarId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeToolbarId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeToolbarId));
                toolbarTextColor = textColor;
            }
        } else {
            toolbarTextColor = textColor;
        }
        // Any of these views may be absent from the inflated layout, so every lookup is checked
        // before it is colored.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(toolbarTextColor);
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) textView.setTextColor(toolbarTextColor);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(toolbarTextColor);
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) textView.setTextColor(toolbarTextColor);
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) textView.setTextColor(toolbarTextColor);
    }
    /**
     * The service is started before it is bound, so it keeps running after the activity unbinds in
     * onStop. When already bound, no new connection callback will arrive, so the seek bar is
     * refreshed here instead.
     */
    private void startAndBindAudioService(Intent startIntent) {
        startService(startIntent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(startIntent, audioServiceConnection, 1);
        } else {
            updateSeekBar();
        }
    }
    /**
     * Adds an entry only when its id is not yet in the menu, so the branches of
     * onCreateContextMenu that may ask for the same id twice still produce one entry.
     */
    static private void addContextMenuItem(ContextMenu menu, int id, int title) {
        if (menu.findItem(id) == null) menu.add(0, id, 0, title);
    }
    /**
     * Used on the play button and, while nothing plays, on the buttons view; plays in the
     * preferred playMode.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Used on the pause button and, while playing, on the buttons view; pausePlayback ignores the
     * tap when the service is on another track or playlist.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }
    /**
     * STOPPED and READY clear the text, since the buttons already show the idle state; every other
     * state shows its own label.
     */
    private void setStatusText(CacheItem.CacheState status) {
        if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Plays the shown track, choosing the source. Assets and local files play directly.
     * Downloadable, non-live items play from the cache when cached, stream when playMode is
     * STREAM, or are otherwise queued for download. Items matching neither branch get no action
     * here. Every play path sends a PLAY intent with the track index, player type 2 and the seek
     * bar position, and stores that position as the file's saved progress.
     */
    private void startPlayback(PlayMode playMode) {
        Intent intent;
        if (playlist == null) return;
        // Returns on a null playlist or on an index the playlist rejects, including -1 when no
        // track has been loaded.
        if (!playlist.isValidIndex(trackIndex)) return;
        // When already bound, the service is given this playlist, player type 2 and cache use
        // ahead of the PLAY intent; when unbound, only the intent extras carry the track.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
        }
        AudioItem episode = playlist.getItem(trackIndex);
        if (episode == null) return;
        if (episode.isAsset() || episode.isLocalFile())  {
            intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            // The seek bar progress is the resume point, in the same units as the bar; it is 0
            // when the bar is missing, which starts from the beginning.
            int seekPosition = getSeekPosition();
            intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null) audioCacheService.setProgress(episode.uri, seekPosition);
            // Local items always show PLAYING, since there is nothing to stream or download.
            setStatusText(CacheItem.CacheState.PLAYING);
            startAndBindAudioService(intent);
        } else if (!episode.isLiveStream() && episode.isDownloadable()) {
            // The remaining branches all need the cache service, so the user is told by a toast
            // when it is not bound yet and nothing else happens.
            if (audioCacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            } else {
                if (audioCacheService.isCacheAvailable(episode.uri)) {
                    intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPosition);
                    audioCacheService.setProgress(episode.uri, seekPosition);
                    CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                    if (audioService != null) {
                        // The label becomes STREAMING only when the service is already on this
                        // file and reports streaming; otherwise it is PLAYING.
                        if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                            status = CacheItem.CacheState.STREAMING;
                    }
                    setStatusText(status);
                    startAndBindAudioService(intent);
                } else if (playMode == PlayMode.STREAM) {
                    intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekPosition);
                    audioCacheService.setProgress(episode.uri, seekPosition);
                    CacheItem.CacheState status = CacheItem.CacheState.STREAMING;
                    if (audioService != null) {
                        if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
                            status = CacheItem.CacheState.PLAYING;
                    }
                    setStatusText(status);
                    startAndBindAudioService(intent);
                } else {
                    if (canStartDownload(episode.uri)) {
                        String url = episode.uri;
                        if (url != null && url.length() > 0) {
                            if (StorageUtils.isExternalStorageAvailable()) {
                                // The current seek position is saved before the download starts,
                                // so the later playback can resume from it.
                                audioCacheService.setProgress(episode.uri, getSeekPosition());
                                if (!audioCacheService.startDownload(url, true))
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Exactly one of play and pause is visible: pause while playing, play otherwise. The buttons
     * view's click listener follows the same choice, so a tap anywhere on that area toggles
     * playback.
     */
    private void updatePlayButtons(boolean isPlaying) {
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);

        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
    /**
     * A download may start only when the file is not QUEUED, DOWNLOADING, DOWNLOADED or PLAYING;
     * NONE and every other state allow it, while an unbound cache service blocks it.
     */
    private boolean canStartDownload(String uri) {
        if (audioCacheService == null) return false;
        CacheItem.CacheState status = audioCacheService.getState(uri);
        return (status != CacheItem.CacheState.QUEUED &&
                status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED &&
                status != CacheItem.CacheState.PLAYING);
    }
    /**
     * Shows the episode at the given index and syncs the controls to it. An index the playlist has
     * no item for leaves trackIndex and the screen unchanged. After the text fields it sets
     * status, seek bar max, saved progress, menu items and play state in that order; the saved
     * progress comes after the max so the bar does not clamp it to an older max.
     */
    private void loadTrack(int trackIndex) {
        if (playlist == null) return;
        AudioItem episode = playlist.getItem(trackIndex);
        if (episode == null) return;
        this.trackIndex = trackIndex;
        String title = episode.title;
        String description = episode.description;
        String artist = "";
        String formattedDate = "";
        String publishDate = episode.date;
        // A parseable date becomes relative text against now, with minute resolution and
        // abbreviated month and relative words; an unparseable date is shown exactly as stored,
        // and a null or empty one hides the date view.
        if (publishDate != null && publishDate.length() > 0) {
            Date date = DateParser.parse(publishDate);
            Date now = new Date();
            if (date != null) {
                long t = date.getTime();
                long n = now.getTime();
                formattedDate = DateUtils.getRelativeTimeSpanString(t, n, DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                formattedDate = publishDate;
            }
        }

        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null) titleView.setText(title);

        TextView trackText = (TextView) findViewById(R.id.track_text);
        // Shows a one-based position, so index 0 of a five-item playlist formats x_of_y with 1 and
        // 5.
        if (this.trackIndex != -1 && playlist != null) {
            String trackDescription = getString(R.string.x_of_y, (this.trackIndex + 1), playlist.size());
            if (trackText != null) {
                trackText.setText(trackDescription);
                trackText.setVisibility(View.VISIBLE);
            }
        } else if (trackText != null) {
            trackText.setVisibility(View.GONE);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (formattedDate != null && formattedDate.length() > 0) {
            if (dateText != null) {
                dateText.setText(formattedDate);
                dateText.setVisibility(View.VISIBLE);
            }
        } else if (dateText != null){
            dateText.setVisibility(View.GONE);
        }

        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        // Only a null description falls back to the no_description string; an empty one is shown
        // as empty.
        String descriptionValue = (description != null) ? description : getString(R.string.no_description);
        if (descriptionText != null) descriptionText.setText(descriptionValue);

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        if (artist.length() > 0) {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (artistText != null) artistText.setVisibility(View.GONE);
        }

        String uri = episode.uri;
        // The cache state label is set first; syncPlaybackState below may replace it when the
        // service is on this track.
        updateStatus(uri);
        CacheItem.CacheState status = getCacheStatus(uri);
        // The download bar stays only while this file is DOWNLOADING; progress broadcasts make it
        // visible again as bytes arrive.
        if (status != CacheItem.CacheState.DOWNLOADING) hideDownloadProgress();

        // The episode duration is in seconds, while the seek bar works in milliseconds, so 1800
        // seconds gives a max of 1,800,000. A duration of 0 or less leaves the total time and max
        // untouched.
        if (episode.duration > 0) {
            String duration = TimeFormatter.formatSeconds(episode.duration);
            setTotalTime(duration);
            if (getSeekBar() != null) seekBar.setMax(episode.duration * 1000);
        }
        // Moves the bar to the saved position for this file, if the cache service has one above 0.
        restoreDownloadProgress(uri);
        // Menu visibility is refreshed here because it depends on whether the newly shown track is
        // the playlist's current one and on its cache state.
        updateGoToTrackItem();
        updateMenuItems();
        // Runs last so the buttons, blinking and status reflect the service's state for the newly
        // loaded track.
        syncPlaybackState();

        getActivityTitleForAnalytics();
        String podcastTitle = AppUtils.getAppName(this, podcastId);
        StringBuilder title2 = new StringBuilder();
        title2.append("Podcast (");
        title2.append(podcastTitle);
        title2.append(")");
    }
    /**
     * True when the service is bound and holds the same playlist as this screen, whatever track it
     * is on.
     */
    private boolean isPlaylistActive() {
        if (audioService == null) return false;
        if (playlist == null) return false;
        return playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * Only the DOWNLOADING state counts; a QUEUED file is not reported here, unlike
     * isQueuedOrDownloading.
     */
    private boolean isDownloading(String uri) {
        if (audioCacheService == null) return false;
        CacheItem.CacheState status = audioCacheService.getState(uri);
        if (status == CacheItem.CacheState.DOWNLOADING) return true;
        return false;
    }
    /**
     * Compares the playlist's own current index, not the service's track index, with the shown
     * track.
     */
    private boolean isCurrentTrack() {
        if (playlist == null) return false;
        return (playlist.getCurrentIndex() == trackIndex);
    }
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) return false;
        CacheItem.CacheState status = audioCacheService.getState(uri);
        return (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING);
    }
    /**
     * True when the service holds this playlist and sits on the shown track; it does not check
     * whether audio is actually playing.
     */
    private boolean isPlayingCurrentTrack() {
        if (audioService == null || playlist == null) return false;
        return playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }
    /**
     * A null or empty uri never matches, so a broadcast without a file extra is ignored.
     */
    private boolean isCurrentFile(String uri) {
        if (uri == null || uri.length() <= 0) return false;
        return uri.equals(getCurrentFile());
    }
    private CacheItem.CacheState getCacheStatus(String uri) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getState(uri);
        }
        return status;
    }
    /**
     * Acts only when the service is on the shown track. The cache state is set to PAUSED before
     * the PAUSE intent goes out, so the status read back later already says paused.
     */
    private void pausePlayback() {
        boolean isCurrent = false;
        if (audioService != null && playlist != null) {
            isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
        }
        if (isCurrent) {
            if (audioCacheService != null) audioCacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);

            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }
    /**
     * Position on the seek bar in the bar's units, or 0 when the bar is not in the layout.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        if (getSeekBar() != null) seekPosition = seekBar.getProgress();
        return seekPosition;
    }
    private void setStatusMessage(String message) {
        if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) statusText.setText(message);
    }
    /**
     * Uri of the shown episode, or an empty string when there is no playlist or item. The
     * broadcast handlers only compare non-empty uris with it, so the empty string matches no
     * broadcast.
     */
    private String getCurrentFile() {
        AudioItem episode = null;
        if (playlist != null) episode = playlist.getItem(trackIndex);
        return (episode != null) ? episode.uri : "";
    }
    /**
     * Leaves the status text unchanged while the cache service is unbound.
     */
    private void updateStatus(String filename) {
        if (audioCacheService == null) return;
        CacheItem.CacheState status = audioCacheService.getState(filename);
        setStatusText(status);
    }
    /**
     * Caches the progress bar lookup in downloadProgress, shared with the download progress
     * handler.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
    }
    /**
     * Applies the cache service's saved progress for the uri to the seek bar and time label; a
     * value of 0 or less leaves both as they were.
     */
    private void restoreDownloadProgress(String uri) {
        if (audioCacheService == null) return;
        int milliseconds = audioCacheService.getProgress(uri);
        if (milliseconds > 0 && getSeekBar() != null) {
            seekBar.setProgress(milliseconds);
            String timeText = TimeFormatter.formatTime(milliseconds);
            setCurrentTime(timeText);
        }
    }
    /**
     * Shows the jump-to-current item when the service is bound, a track is shown, the service
     * holds this playlist and the playlist's current index differs from the shown track. The menu
     * is invalidated only when visibility actually changes.
     */
    private void updateGoToTrackItem() {
        if (goToCurrentTrackItem != null) {
            boolean currentlyVisible = goToCurrentTrackItem.isVisible();
            boolean visible = false;
            if (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack()) {
                visible = true;
            }
            if (currentlyVisible != visible) {
                goToCurrentTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }
    private void setTotalTime(String timeText) {
        if (timeTotal == null) timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setText(timeText);
    }
    /**
     * Without the cache service or a playlist, the three cache items are hidden. Otherwise
     * download shows for a downloadable, uncached file that canStartDownload allows, cancel for a
     * downloadable file in DOWNLOADING, and delete whenever a cached copy exists. Visibility is
     * written only when it changes, and the menu is invalidated at most once per call.
     */
    private void updateMenuItems() {
        boolean invalidate = false;
        if (audioCacheService == null || playlist == null) {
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

            if (invalidate) supportInvalidateOptionsMenu();
            return;
        }
        String filename = getCurrentFile();
        AudioItem episode = playlist.getItem(trackIndex);
        boolean downloadable = episode != null && episode.isDownloadable() && !audioCacheService.isCacheAvailable(filename);
        if (downloadItem != null) {
            boolean currentlyVisible = downloadItem.isVisible();
            boolean visible = downloadable && canStartDownload(filename);
            if (currentlyVisible != visible) {
                downloadItem.setVisible(visible);
                invalidate = true;
            }
        }
        if (cancelDownloadItem != null) {
            boolean currentlyVisible = cancelDownloadItem.isVisible();
            boolean visible = downloadable && isDownloading(filename);
            if (currentlyVisible != visible) {
                cancelDownloadItem.setVisible(visible);
                invalidate = true;
            }
        }
        if (deleteItem != null) {
            boolean currentlyVisible = deleteItem.isVisible();
            boolean visible = audioCacheService.isCacheAvailable(getCurrentFile());
            if (currentlyVisible != visible) {
                deleteItem.setVisible(visible);
                invalidate = true;
            }
        }
        if (invalidate) supportInvalidateOptionsMenu();
    }
    private void setCurrentTime(String timeString) {
        if (timeCurrent == null) timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setText(timeString);
    }
    /**
     * Links the bound audio service to this screen and reconciles the two playlists when the
     * connection arrives.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; when it yields null, the screen stays
            // unbound and serviceBound stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) return;
            serviceBound = true;
            updateSeekBar();
            // Reconciling: an empty service receives this playlist; an equal playlist is replaced
            // by the service's instance so both share the same current index; a different playlist
            // replaces the service's only when that one is not preparing, playing or paused, so
            // ongoing playback of another list is left alone.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                } else if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
                        servicePlaylist.state != AudioService.PlaybackState.Playing &&
                        servicePlaylist.state != AudioService.PlaybackState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();
                // Reopening the screen on a paused track starts the blinking time label, but only
                // when the playlist's current item is the same as the service's current item.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem servicePlaylistItem = playlist.getCurrentItem();
                    AudioItem serviceCurrentItem = (servicePlaylistItem != null) ? audioService.getCurrentItem() : null;
                    if (servicePlaylistItem != null && servicePlaylistItem.isSameAs(serviceCurrentItem)) {
                        startBlinking();
                    }
                }
            } else {
                // With no playlist of its own, the screen adopts the service's playlist when it
                // holds items for player type 2 and names this activity class, or an owner
                // contained in the class name, and then shows its current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String activityClassName = getClass().getName();
                    if (activityClassName.equals(servicePlaylist.activityClassName) || activityClassName.contains(servicePlaylist.ownerName)) {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing both fields makes every method fall back to its unbound path until the next
            // bind.
            serviceBound = false;
            audioService = null;
        }
    };
    /**
     * Links the cache service; on connect it selects the shared cache file, preloads this
     * podcast's cache file and refreshes status, saved progress and menus for the shown episode.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;
            if (audioCacheService != null) {
                audioCacheService.setActiveFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast16214_cache.dat");
                if (playlist != null) {
                    AudioItem episode = playlist.getItem(trackIndex);
                    if (episode != null) {
                        updateStatus(episode.uri);
                        boolean isCurrent = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.trackIndex == trackIndex;
                        // Saved progress is applied only when the service is not on this track, so
                        // it does not overwrite the live position that updateSeekBar shows.
                        if (!isCurrent) restoreDownloadProgress(episode.uri);
                    }
                    updateMenuItems();
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            audioCacheService = null;
        }
    };
    /**
     * Pulls the service's current state into the UI with the same per-state rules as the
     * STATE_CHANGED broadcast. When the service is on another track or playlist, play is shown and
     * blinking stops.
     */
    private void syncPlaybackState() {
        if (audioService == null) return;
        if (!isPlayingCurrentTrack()) {
            updatePlayButtons(false);
            stopBlinking();
            return;
        }

        boolean isPlaying = audioService.isPlaying();
        updatePlayButtons(isPlaying);

        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
        // Playing shows the live bar and the cache label or PLAYING; Paused blinks and shows
        // PAUSED; Stopped zeroes the bar and shows the cache label or STOPPED; Preparing shows
        // buffering only for a downloadable item without a cached copy.
        if (playbackState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlinking();
            String filename = getCurrentFile();
            CacheItem.CacheState defaultState = CacheItem.CacheState.PLAYING;
            CacheItem.CacheState status = resolveCacheStatus(filename, defaultState);
            setStatusText(status);
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            startBlinking();
            setStatusText(CacheItem.CacheState.PAUSED);
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlinking();
            String filename = getCurrentFile();
            CacheItem.CacheState defaultState = CacheItem.CacheState.STOPPED;
            CacheItem.CacheState status = resolveCacheStatus(filename, defaultState);
            setStatusText(status);
        } else if (playbackState == AudioService.PlaybackState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null) {
                    if (currentItem.isDownloadable()) {
                        String uri = currentItem.uri;
                        if (audioCacheService == null || !audioCacheService.isCacheAvailable(uri)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }
    /**
     * Zeroes the bar and sets the time label to 0:00.
     */
    private void resetSeekBar() {
        if (getSeekBar() != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Refreshes the seek bar from the service when it is prepared on this track, and otherwise
     * from the saved cache progress. In both cases it reinstalls the seek listener and updates the
     * play buttons. While audio plays it schedules progressUpdater for one second later.
     */
    private void updateSeekBar() {
        // Looked up afresh instead of through getSeekBar, so the field matches the current layout
        // even after onStop cleared it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isCurrent = playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.trackIndex == trackIndex;
            if (audioService.isPrepared() && isCurrent) {
                int duration, position;
                // The service's duration becomes the bar's max, and a position of 0 or less shows
                // 0:00; the total time label reads 0:00 when the duration is 0 or less.
                duration = audioService.getDuration();
                seekBar.setMax(duration);
                position = audioService.getPosition();
                String timeText;
                if (position > 0) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.formatTime(position);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);
                duration = audioService.getDuration();
                String totalTimeText = (duration > 0) ? TimeFormatter.formatTime(duration) : "0:00";
                setTotalTime(totalTimeText);
                if (audioService.isPlaying()) {
                    // The updater reposts itself while audio plays, so this one post keeps the bar
                    // moving.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Not prepared, or on another track: the saved progress shows where this track
                // will resume. With no cache service or no item, the bar is zeroed and the time
                // label left as it was.
                AudioItem episode = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && episode != null) {
                    String uri = episode.uri;
                    int milliseconds = audioCacheService.getProgress(uri);
                    String timeText;
                    if (milliseconds > 0) {
                        seekBar.setProgress(milliseconds);
                        timeText = TimeFormatter.formatTime(milliseconds);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                } else {
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isCurrent = playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.trackIndex == trackIndex;
                        if (isCurrent) audioService.seekTo(progress);
                        String timeText = TimeFormatter.formatTime(progress);
                        setCurrentTime(timeText);
                        if (audioCacheService != null) audioCacheService.setProgress(getCurrentFile(), progress);
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            // Pause is shown only when the service is playing this very track.
            updatePlayButtons(audioService.isPlaying() && isCurrent);
        }
    }

    /**
     * Polls the service's position about once a second. It reposts only while playing, so after a
     * pause it runs one more time and stops; a position of 0 or less shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean isCurrent = playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.trackIndex == trackIndex;
                    // A service on another track keeps this poll alive while it plays but leaves
                    // this screen's bar untouched.
                    if (isCurrent) {
                        int position = audioService.getPosition();
                        if (position > 0) {
                            seekBar.setProgress(position);
                            String timeString = TimeFormatter.formatTime(position);
                            setCurrentTime(timeString);
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    // Toggles the current time label so that it blinks while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks do nothing until setCurrentTime has cached the time label.
            if (timeCurrent != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrent.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Called for each Paused state, whether pulled by syncPlaybackState or pushed by a broadcast.
     */
    private void startBlinking() {
        if (blinkTimer != null) blinkTimer.start();
    }
    /**
     * Does nothing until the time label has been looked up; afterwards it stops the timer and
     * forces the label visible, whatever phase the blink was in.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrent != null) {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }
    /**
     * The same title string is set as the toolbar title in onCreate.
     */
    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast16214_activity_title); }
	@Override protected String getActivityTypeForAnalytics() {return "Podcast Episode";}
	@Override protected boolean getHandleCustomWindowColor() {return false;}
	/**
	 * Parent activity class names come from the activity_000_classes array resource.
	 */
	@Override public String[] getParentClassNamesArray() {return getResources().getStringArray(R.array.activity_000_classes);}
	@Override protected boolean isDetailActivity() {
 	    return true;
 	}
	@Override protected boolean isParentReachable() {return appHelper.isReachable(this, "material");}
	@Override protected boolean isToolbarEnabled() {
		return true;
	}
	@Override public void onBackPressed() {finish();super.onBackPressed();}
	/**
	 * Handles the entries built in onCreateContextMenu, ids 11 to 19. Cache actions call the cache
	 * service when bound and otherwise send an AudioCache intent carrying the file uri. The play
	 * cases break to the shared tail, the others return directly, and unknown ids go to the base
	 * class.
	 */
	@Override public boolean onContextItemSelected(MenuItem item) {
        PendingIntent pendingIntent = null;
        Intent intent;
        AudioItem episode;
        int requestCode;
        switch (item.getItemId()) {
            // Download and play: a pending intent for this track, with a fresh request code from
            // RequestCodes, goes with the download, or in the fallback intent as AUTOPLAY_INTENT
            // with AUTOPLAY true.
            case 11:
                if (playlist == null) return true;
                episode = playlist.getItem(trackIndex);
                if (episode == null) return true;
                requestCode = RequestCodes.next();
                pendingIntent = Podcast16214.createPlayPendingIntent(this, playlist, trackIndex, episode.title, requestCode);
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
                } else {
                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);
                }
                break;
            // Plain download, with AUTOPLAY false in the fallback intent.
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Cancel needs the bound cache service; without it the entry does nothing.
            case 13:
                if (audioCacheService != null) audioCacheService.cancelDownload(getCurrentFile());
                return true;
            // Stream forces STREAM mode whatever the preference; the next case plays in the
            // preferred mode.
            case 14:
                startPlayback(PlayMode.STREAM);
                break;
            case 15:
                startPlayback(playMode);
                break;
            // Pause acts only when the service is on the shown track.
            case 16:
                if (isPlayingCurrentTrack()) pausePlayback();
                return true;
            // Stop is sent whenever the service holds this playlist, even when it is on another
            // track.
            case 17:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Rewind seeks the service to 0 and zeroes the saved progress of the playlist's
            // current item, which may differ from the shown one; the bar resets only when the
            // service is on the shown track.
            case 18:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        episode = playlist.getCurrentItem();
                        if (episode != null) audioCacheService.setProgress(episode.uri, 0);
                    }
                    boolean isPlayingCurrent = isPlayingCurrentTrack();
                    if (getSeekBar() != null && isPlayingCurrent) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Delete goes to the cache service directly, or to a DELETE intent with the file uri.
            case 19:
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
        getActivityTitleForAnalytics();
        return true;
    }
	/**
	 * Inflates the episode controls into the stub, wires the play and pause buttons and the
	 * buttons area to click listeners and the context menu, and resolves podcastId. The playlist
	 * and service bindings are set up in onStart.
	 */
	@Override public void onCreate(Bundle b) {
		super.onCreate(b);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast16214_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub may be missing from the layout; if inflation yields no view, the stub is
        // hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
            }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) registerForContextMenu(buttonsView);
        if (podcastId == -1) podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev476632.app434497.Podcast16214");

        // A saved "Track" index is read back into trackIndex, where onStart loads it once a
        // playlist is held; getInt gives 0 when the key is absent.
        if (b != null) {
            trackIndex = b.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // The launch intent's TRACK_INDEX is used only when a playlist exists and no index came
        // from the saved state.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast16214_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyToolbarColor to take the text color from the toolbar theme;
        // onToolbarSwatchReady may later supply an explicit one.
        applyToolbarColor(-1);
    }
	/**
	 * Entries are added only when the cache service is bound and a playlist exists; otherwise the
	 * menu has just its header. A downloadable, uncached file gets the download entries, cancel,
	 * stream, pause and stop; any other file gets play, pause and stop. Rewind appears when the
	 * bar is past 0 and delete when a cached copy exists.
	 */
	@Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        boolean isCurrent;
        if (audioCacheService != null && playlist != null) {
            AudioItem episode = playlist.getItem(trackIndex);
            boolean downloadable = episode != null && episode.isDownloadable() && !audioCacheService.isCacheAvailable(getCurrentFile());
            if (downloadable) {
                if (downloadsEnabled) {
                    if (canStartDownload(getCurrentFile())) {
                        addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addContextMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                }
                // Cancel is offered for a queued file as well as one downloading.
                if (isQueuedOrDownloading(getCurrentFile())) addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                String uri = getCurrentFile();
                // Stream is offered unless the file is already streaming, downloading, downloaded,
                // playing or paused.
                boolean addOption = true;
                if (audioCacheService != null) {
                    CacheItem.CacheState status = audioCacheService.getState(uri);
                    if (status == CacheItem.CacheState.STREAMING ||
                            status == CacheItem.CacheState.DOWNLOADING ||
                            status == CacheItem.CacheState.DOWNLOADED ||
                            status == CacheItem.CacheState.PLAYING ||
                            status == CacheItem.CacheState.PAUSED)
                        addOption = false;
                }
                if (addOption) addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);
                isCurrent = isPlayingCurrentTrack();
                if (isCurrent && audioService.isPlaying())
                    addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);

                if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
                    addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
            } else {
                // With the audio service unbound, only play is offered, since pause and stop
                // depend on its state.
                if ((audioService == null)) {
                    addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
                } else {
                    // Play is offered unless the service is playing this very track.
                    boolean isCurrentTrackPlaying = isPlayingCurrentTrack() && audioService.isPlaying();
                    if (!isCurrentTrackPlaying) addContextMenuItem(menu, 15, R.string.audio_context_menu_play);

                    isCurrent = isPlayingCurrentTrack();
                    if (isCurrent && audioService.isPlaying())
                        addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);

                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
                        addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Uses the seekBar field as is, so the entry stays out while the bar has not been
            // looked up.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.isCacheAvailable(getCurrentFile())) {
                addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
	}
	/**
	 * Inflates the options menu and keeps references to the items that updateMenuItems and
	 * onPrepareOptionsMenu toggle later.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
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
	
    /**
     * Reloads the banner into the same layout after the base class's delayed ad load.
     */
    @Override public void onDelayedAdLoad() {
	    super.onDelayedAdLoad();
	    AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));}
	/**
	 * Stops the blink timer before teardown; it has no effect when the time label was never looked
	 * up.
	 */
	@Override public void onDestroy() {
	    stopBlinking();
	    super.onDestroy();
	}
	/**
	 * Reuses this instance for a new launch: the manager's playlist replaces the held one when
	 * present, and a TRACK_INDEX other than -1 is loaded; a missing index keeps the current track.
	 */
	@Override public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast16214_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) playlist = currentPlaylist;
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
	}
	/**
	 * Share and preferences fall through to startActivity below; every other handled item returns
	 * directly, and unknown ones go to the base class.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
        Intent activity;
   		switch (item.getItemId()) {
		    // Builds "title (artist, album, date) uri", joining only the present parts with commas
		    // and formatting the date as an abbreviated date; without artist, album or date it is
		    // "title uri". For example title "Ep 5" with album "Season 2" and no artist or date
		    // gives "Ep 5 (Season 2) " followed by the uri. The result fills the listening_to
		    // string.
		    case R.id.share: {
                String shareText = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem episode = playlist.getItem(trackIndex);
                    if (episode != null) {
                        String episodeTitle = episode.title;
                        String artist = episode.artist;
                        String album = episode.album;
                        String date = episode.date;

                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);
                        if (hasArtist || hasAlbum || hasDate) {
                            StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append(episodeTitle);
                            stringBuilder.append(" (");
                            String details = stringBuilder.toString();
                            if (hasArtist) {
                                details = details + artist;
                                if (hasAlbum) {
                                    details = details + ", " + album;
                                }
                                if (hasDate) {
                                    Date dateValue = DateParser.parse(date);
                                    if (dateValue != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, dateValue.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                details = details + album;
                                if (hasDate) {
                                    Date dateValue = DateParser.parse(date);
                                    if (dateValue != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, dateValue.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date dateValue = DateParser.parse(date);
                                if (dateValue != null) {
                                    details = details + DateUtils.formatDateTime(this, dateValue.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            stringBuilder = new StringBuilder();
                            stringBuilder.append(details);
                            stringBuilder.append(")");
                            episodeTitle = stringBuilder.toString();
                        }
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(episodeTitle);
                        stringBuilder.append(" ");
                        episodeTitle = stringBuilder.toString();

                        stringBuilder = new StringBuilder();
                        stringBuilder.append(episodeTitle);
                        stringBuilder.append(episode.uri);
                        shareText = stringBuilder.toString();
                    }
                    // With a playlist, the built text replaces the activity title, even when it
                    // stays empty because no item exists; without a playlist, the activity title
                    // is shared.
                    title = shareText;
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                activity = shareIntent;
                break;
            }
            case R.id.preferences:
                activity = new Intent(this, PodcastPreferences.class);
                break;
            // Same download path as the context menu's plain download, without autoplay.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    Intent serviceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) audioCacheService.cancelDownload(getCurrentFile());
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent serviceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    startService(serviceIntent);
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;
            // Same rewind rules as the context menu entry.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem episode = playlist.getCurrentItem();
                        if (episode != null) audioCacheService.setProgress(episode.uri, 0);
                    }
                    boolean isPlayingCurrent = isPlayingCurrentTrack();
                    if (getSeekBar() != null && isPlayingCurrent) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Loads the playlist's current track; -1 means nothing is current and a toast says so,
            // and a missing playlist shows its own toast.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex == -1) {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    loadTrack(currentIndex);
                    return true;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
		    default:
				return super.onOptionsItemSelected(item);
		}
        // Reached only by share and preferences, each of which set activity.
        startActivity(activity);
        return true;
	}
	@Override public void onPause() {
		super.onPause();
	}
	/**
	 * Recomputes visibility on every preparation. Go-to-current needs the service to hold this
	 * playlist with a current index other than -1 and the shown track. The cache items follow the
	 * updateMenuItems rules, except that cancel also shows while queued, and all three are hidden
	 * when downloads are disabled or the cache service or playlist is missing.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                boolean visible = (isCurrent && currentIndex != -1 && currentIndex != trackIndex);
                goToCurrentTrackItem.setVisible(visible);
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String filename = getCurrentFile();
            AudioItem episode = playlist.getItem(trackIndex);
            boolean downloadable = episode != null && episode.isDownloadable() && !audioCacheService.isCacheAvailable(filename);
            if (downloadItem != null) downloadItem.setVisible(downloadable && canStartDownload(filename));
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(filename));
            if (deleteItem != null) deleteItem.setVisible(audioCacheService.isCacheAvailable(getCurrentFile()));
        } else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }
		return super.onPrepareOptionsMenu(menu);
    }
	@Override protected void onRestoreInstanceState(Bundle b) {super.onRestoreInstanceState(b);}
	@Override public void onResume() {super.onResume();}
	/**
	 * Stores the shown index under "Track" for onCreate to read back.
	 */
	@Override public void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);
        b.putInt("Track", trackIndex);
	}
	/**
	 * Fetches the playlist and loads the track, reads the play mode, binds both services and
	 * registers the three receivers, each step guarded so it runs once per start. onStop undoes
	 * the binds and registrations.
	 */
	@Override public void onStart() {
		super.onStart();
        // The playlist is fetched from the manager only when none is held, so one adopted from the
        // service survives a stop and restart.
        if (playlist == null) {
            playlist = Podcast16214_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A restored or previously shown index wins; otherwise the launch intent's TRACK_INDEX
            // is used, and -1 loads nothing.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) loadTrack(trackIndex);
                }
            }
        }
        // Read on every start so a preference change applies after returning from
        // PodcastPreferences.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // Binds with a START action intent and player type 2; serviceBinding stops a second bind
        // while the first is pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, 1);
        }
        // The cache service is started as well as bound. When it is still bound from earlier, only
        // the cache file selection is reapplied.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent cacheIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast16214_cache.dat");
        }
        // Each receiver's filter names the actions it handles under the default category;
        // registration goes through the local broadcast manager, so only broadcasts sent inside
        // this app arrive.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        // Has an effect only when the audio service is already bound; otherwise the connection
        // callback refreshes the bar.
        updateSeekBar();
	}
	@Override public void onStop() {
		super.onStop();
        // Saving runs first, while audioCacheService still refers to the bound service.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        // A pending bind counts too, so the connection is released in both cases and the flags
        // reset for the next start.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (audioCacheBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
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
        // Cached views are dropped so getSeekBar and the status setters look them up again on the
        // next start.
        statusText = null;
        seekBar = null;
	}
    /**
     * A color of -1 leaves the backgrounds as they are; the text color is passed on, where -1
     * means take it from the toolbar theme.
     */
    @Override protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) linearLayout.setBackgroundColor(toolbarColor);
            linearLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (linearLayout != null) linearLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(textColor);
    }
	@Override protected void setContentView() {setContentView(R.layout.audio_episode_main);}
    /**
     * Each branch acts only on broadcasts about the shown file, compared with getCurrentFile, and
     * ends by refreshing the menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                if (cacheFile != null) {
                    if (cacheFile.equals("audio_cache.dat") ||
                            cacheFile.equals("Podcast16214_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFile())) updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusText(CacheItem.CacheState.DOWNLOADED);
                        if (audioCacheService != null && playlist != null) {
                            // -1 marks an unbound playback service or one on another track. In that
                            // case only the state is recorded, and the saved position is left as it
                            // was.
                            int milliseconds = -1;
                            if (isPlayingCurrentTrack()) milliseconds = audioService.getPosition();
                            if (milliseconds != -1) {
                                audioCacheService.setProgressWithState(fileUri, milliseconds, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setState(fileUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
                final String fileUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    // Shows a deleted message and a toast, then after 4500 ms replaces the message
                    // with PLAYING or PAUSED when the service says so, or with the file's cache
                    // state otherwise, and refreshes menus.
                    if (fileUri.equals(getCurrentFile())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) setStatusText(CacheItem.CacheState.PLAYING);
                                        else if (audioService.isPaused()) setStatusText(CacheItem.CacheState.PAUSED);
                                        else if (audioCacheService != null) setStatusText(audioCacheService.getState(getCurrentFile()));
                                    } else {
                                        if (audioCacheService != null) setStatusText(audioCacheService.getState(getCurrentFile()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast16214_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    // A cancelled download shows CANCELLED; the download bar is left as is here.
                    if (fileUri.equals(getCurrentFile())) {
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    // A non-empty error message is shown through the error_message string;
                    // otherwise the generic ERROR label.
                    if (fileUri.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        else
                            setStatusText(CacheItem.CacheState.ERROR);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries the file under FILE rather than FROM_URI and the state by
                // name; valueOf throws for a name that is not a CacheState constant.
                String currentFile = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                if (currentFile != null && currentFile.length() > 0) {
                    if (currentFile.equals(getCurrentFile())) {
                        String statusString = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATUS");
                        if (statusString != null) {
                            CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
                            setStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }
	/**
	 * Mirrors the audio service's broadcasts onto the screen: play state, position, track changes
	 * and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
                AudioItem episode = intent.getParcelableExtra("com.mivorio.dev476632.app434497.extra.CURRENT_ITEM");
                // A state broadcast counts for this screen only when it comes from player type 2,
                // a playlist is held, the playlist's current index is the shown track and the
                // broadcast item is the playlist's current item.
                boolean isAudioPlayer = playerType == 2;
                boolean isPlayable = isAudioPlayer && playlist != null;
                boolean isEpisode = episode != null;
                boolean isCurrent = isAudioPlayer && isPlayable && isEpisode &&
                        playlist.getCurrentIndex() == trackIndex &&
                        episode.isSameAs(playlist.getCurrentItem());
                if (isCurrent) {
                    // STATE must name a PlaybackState constant; valueOf throws for null or unknown
                    // names.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    boolean isPlayingRemote = (state == AudioService.PlaybackState.Playing);
                    updatePlayButtons(isPlayingRemote);
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        String filename = getCurrentFile();
                        CacheItem.CacheState defaultState = CacheItem.CacheState.PLAYING;
                        CacheItem.CacheState status = resolveCacheStatus(filename, defaultState);
                        setStatusText(status);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        String filename = getCurrentFile();
                        CacheItem.CacheState defaultState = CacheItem.CacheState.STOPPED;
                        CacheItem.CacheState status = resolveCacheStatus(filename, defaultState);
                        setStatusText(status);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null) {
                                if (currentItem.isDownloadable()) {
                                    String uri = currentItem.uri;
                                    if (audioCacheService == null || !audioCacheService.isCacheAvailable(uri)) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                    // On Playing, the go-to-current item is refreshed as well.
                    state = AudioService.PlaybackState.valueOf(stateString);
                    if (state == AudioService.PlaybackState.Playing) {
                        updateGoToTrackItem();
                    }
                } else {
                    resetSeekBar();
                    restoreDownloadProgress(getCurrentFile());
                    updatePlayButtons(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates for the shown file move the bar and label and are stored as the
                // file's progress, so it resumes there later.
                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                if (isCurrentFile(filename)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        String timeString = TimeFormatter.formatTime(seekPosition);
                        setCurrentTime(timeString);
                    }
                    if (audioCacheService != null) audioCacheService.setProgress(filename, seekPosition);
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The episode screen does not show the now playing text.
            } else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
                // The service moved to another track of this playlist, and the screen follows it;
                // an index equal to the shown one is skipped to avoid a reload.
                int trackIndex = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast16214_Episode.this.trackIndex && isPlaylistActive()) {
                    loadTrack(trackIndex);
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
                // The error is shown only while the service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }
	/**
	 * Reports downloader progress, cancellation and errors for the shown file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                boolean isFromUri = (uri != null && uri.length() > 0);
                if (isFromUri && uri.equals(getCurrentFile())) {
                    final long progress = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES", 0);
                    final long bytesTotal = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.TOTAL_BYTES", 0);
                    // A known total shows bytes of total and drives the progress bar; a total of 0
                    // shows only the bytes received and leaves the bar as is.
                    if (bytesTotal > 0) {
                        String statusText = context.getString(R.string.downloading_x_of_y_bytesize);
                        statusText = TimeFormatter.formatByteProgress(context, progress, bytesTotal, statusText);
                        setStatusMessage(statusText);
                        // Both ends go through TimeFormatter.toProgressValue before reaching the
                        // int-based ProgressBar.
                        int progressValue = TimeFormatter.toProgressValue(progress);
                        int progressMax = TimeFormatter.toProgressValue(bytesTotal);
                        if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(progressMax);
                            downloadProgress.setProgress(progressValue);
                            // The bar hides itself once progress reaches the max, such as when
                            // both converted values are equal at completion.
                            int visibility = (progressValue < progressMax) ? View.VISIBLE : View.GONE;
                            downloadProgress.setVisibility(visibility);
                        }
                    } else {
                        String statusText = context.getString(R.string.downloading_x_bytesize);
                        statusText = TimeFormatter.formatBytes(context, progress, statusText);
                        setStatusMessage(statusText);
                    }
                    // Menus refresh on each progress tick so the cancel and download items follow
                    // the changing cache state.
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download shows CANCELLED, hides the bar and refreshes menus.
                String cancelUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (cancelUri != null && cancelUri.length() > 0) {
                    if (cancelUri.equals(getCurrentFile())) {
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFile())) {
                        // Same error display as the cache receiver, and the download bar is hidden
                        // as well.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        else
                            setStatusText(CacheItem.CacheState.ERROR);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
            }
    }
}
