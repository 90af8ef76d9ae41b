/*
 * Shows one podcast episode from a shared playlist and drives its playback and download through
 * two bound services, an audio player service and an audio cache service. onStart loads the track,
 * binds both services and registers three local broadcast receivers; onStop saves the cache,
 * unbinds and unregisters them, so code that uses a service checks for null first. loadTrack fills
 * the text views from the AudioItem at trackIndex, then syncs the seek bar, status line, menus and
 * play/pause buttons from the cache and player state. Playback commands go to the player service
 * as start intents, while download and delete requests call the cache service directly when it is
 * bound and fall back to intents when it is not. The receivers then update status, progress and
 * menus as the services report back.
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
 * Episode detail screen identified by the pair playlist and trackIndex: helpers decide whether the
 * player service is busy with this episode by checking that the service holds the same playlist
 * and that its track index equals trackIndex. Views are looked up lazily and cached in fields, and
 * onStop drops the status and seek bar references so they are found again after the next start.
 */
public class Podcast11100_Episode extends MivorioActivity {
    /**
     * Gates the download and download-and-play context items and, in onPrepareOptionsMenu, the
     * download, cancel and delete options items; being static, it is shared by every instance of
     * this screen.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * passing the style key "material".
     */
    private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();
    /**
     * Stays -1 until onCreate resolves it from this podcast's activity class name; loadTrack
     * passes it to AppUtils.getAppName.
     */
    int activityId = -1;
    /**
     * Zero-based position of the shown episode in playlist, -1 while none is loaded. At runtime
     * loadTrack sets it, and only after playlist.getItem returned an item; onSaveInstanceState
     * writes it under the key "Track" and onCreate reads it back.
     */
    private int trackIndex = -1;
    /**
     * When true the share item is forced into the action bar with its own icon; when false
     * onCreateOptionsMenu removes it from the menu.
     */
    private boolean showShare = true;
    /**
     * Mode used by the play button and the Play context item; starts as STREAM and is replaced on
     * every onStart by the default from PodcastPreferences. In any mode other than STREAM,
     * playTrack downloads a remote uncached episode instead of streaming it.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    /**
     * Lazily found status and time labels; statusText is nulled in onStop so setStatus and
     * setStatusMessage look it up again after a restart.
     */
    private TextView statusText, timeTotalText, timeCurrentText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    /**
     * Phase of the blinking time label: the blinker shows the label when this is true and then
     * flips it, so one full on-off cycle takes two ticks.
     */
    private boolean statusBlinkOn;
    /**
     * Main-thread handler used to post the delayed status restore after a cached file of this
     * episode is deleted.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Color applied by applyTint to the play and pause icons and to the time, status, track and
     * date labels; replaced by the theme's toolbar text color or by the tint from
     * onToolbarSwatchReady.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Last toolbar swatch received, painted behind the player controls and the episode header.
     */
    private int swatchColor;
    /**
     * Set right before the cache service bindService call so a second onStart does not bind again
     * while a request is pending; cleared together with cacheBound in onStop.
     */
    private boolean cacheBindRequested;
    /**
     * True from onServiceConnected until disconnection or onStop; it is set even when the binder
     * yields a null service.
     */
    private boolean cacheBound;
    /**
     * Set before the player bindService call in onStart or startPlayerService; onStop unbinds when
     * either this or playerBound is set, so a binding that has not connected yet is released as
     * well.
     */
    private boolean playerBindRequested;
    /**
     * Set only once onServiceConnected obtained a non-null AudioService; startPlayerService uses
     * it to choose between binding and a direct refreshProgress.
     */
    private boolean playerBound;
    /**
     * Local receivers created and registered in onStart and unregistered and nulled in onStop, so
     * each is registered at most once per start.
     */
    private AudioServiceReceiver playerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Bound services, null whenever not connected; callers check them for null or go through a
     * helper such as isCurrentPlaying that does.
     */
    private AudioCacheService cacheService;
    private AudioService audioService;
    /**
     * Playlist of the shown episode, taken from Podcast11100_PlaylistManager in onStart or
     * onNewIntent, or replaced by the player service's instance in playerConnection when the
     * service holds the same or an owned playlist.
     */
    private Playlist playlist;
    /**
     * Button container whose click listener updateControls swaps between play and pause; it also
     * carries the playback context menu.
     */
    private View controlsView;
    private ImageButton playButton, pauseButton;

    /**
     * Options items captured in onCreateOptionsMenu; they stay null until the menu exists, and the
     * update methods skip null items.
     */
    private MenuItem gotoTrackItem, downloadItem, cancelDownloadItem, deleteItem;
    /**
     * Used to register and unregister all three local receivers.
     */
    private LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloadReceiver;

    // Toggles the current time label on every tick
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        // Runs on each blink tick and does nothing while timeCurrentText is still null, which it
        // is until setCurrentTime first looks the label up.
        @Override
        public final void run() {
            if (timeCurrentText != null) {
                if (statusBlinkOn)
                    timeCurrentText.setVisibility(View.VISIBLE);
                else
                    timeCurrentText.setVisibility(View.INVISIBLE);
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });

    // Updates the seek bar once a second while the current track is playing
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            // The loop keeps going while the service is playing or paused; once it is stopped the
            // updater ends without reposting.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean flag = false;
                // The bar only moves when the service is on this exact track, so the position of
                // another episode never lands on this screen.
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
                    flag = true;
                if (flag) {
                    int i = audioService.getPosition();
                    // A position of 0 or less sets the bar to 0 and the label to 0:00 without
                    // formatting.
                    if (i > 0) {
                        seekBar.setProgress(i);
                        setCurrentTime(TimeFormatter.formatTime(i));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // Reposts itself one second later only while playing, so a pause ends the loop
                // after this run; refreshProgress starts it again.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            // The binder carries the service in its serviceReference; if get() returns null,
            // cacheBound is still set but all the setup below is skipped.
            cacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                // Selects the shared cache file and preloads this podcast's own cache file;
                // onStart repeats the same pair when the service is already bound.
                cacheService.setActiveFile("audio_cache.dat");
                cacheService.preloadFile("Podcast11100_cache.dat");
                // With a playlist loaded, shows the cached state of the shown episode and restores
                // its saved position unless the player is on this track, whose live position comes
                // from refreshProgress instead; the download items are then rechecked.
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(trackIndex);
                    if (audioitem != null) {
                        refreshStatus(audioitem.uri);
                        boolean flag = false;
                        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
                            flag = true;
                        if (!flag)
                            restoreProgress(audioitem.uri);
                    }
                    updateDownloadMenu();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            // With the reference cleared, every cache helper falls back to its unbound result,
            // such as NONE or false.
            cacheBound = false;
            cacheService = null;
        }
    };
    /**
     * Reconciles this screen's playlist with the one the player service holds once the binding
     * completes.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceReference.get();
            // A null service returns before playerBound is set, so the next startPlayerService
            // binds again.
            if (audioService == null)
                return;
            playerBound = true;
            // Runs before the playlists are reconciled, so the bar is first filled against the
            // playlist the service held on connecting.
            refreshProgress();
            if (playlist != null) {
                Playlist playlist1 = audioService.getPlaylist();
                // Case choice: an empty or missing service playlist receives this screen's
                // playlist; the same playlist makes this screen adopt the service's instance so
                // both share one current index; a different playlist is swapped in only if the
                // service is not preparing, playing or paused, so an episode already active
                // elsewhere keeps going.
                if (playlist1 == null || playlist1.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the value this screen puts in its PLAY and START intents
                    // and accepts in STATE_CHANGED broadcasts.
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(playlist1))
                    playlist = playlist1;
                else if (playlist1.state != AudioService.PlaybackState.Preparing && playlist1.state != AudioService.PlaybackState.Playing && playlist1.state != AudioService.PlaybackState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Rebuilds the options menu so onPrepareOptionsMenu recomputes the goto and
                // download items against the now bound service.
                supportInvalidateOptionsMenu();
                // If the service is paused on this very item, the time label stops blinking.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem audioitem = playlist.getCurrentItem();
                    if (audioitem != null && audioitem.isSameAs(audioService.getCurrentItem()))
                        stopBlink();
                }
            } else {
                // Without a local playlist, the service's one is adopted only if it is non-empty,
                // of player type 2 and owned by this class, either by exact class name or by the
                // class name containing its ownerName; its current track is then shown.
                Playlist playlist2 = audioService.getPlaylist();
                if (playlist2 != null && playlist2.size() > 0 && audioService.getPlayerType() == 2) {
                    String s = getClass().getName();
                    if (s.equals(playlist2.activityClassName) || s.contains(playlist2.ownerName)) {
                        playlist = playlist2;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            // Clearing the reference makes every player check here report that this track is not
            // playing.
            playerBound = false;
            audioService = null;
        }
    };
    private final PlayClickListener playClickListener = new PlayClickListener();
    private final PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Adds an item only if its id is not in the menu yet, so repeated calls for one id leave a
     * single entry.
     */
    private static void addMenuItem(ContextMenu contextmenu, int i, int j) {
        if (contextmenu.findItem(i) == null)
            contextmenu.add(0, i, 0, j);
    }

    private CacheItem.CacheState getCacheStatus(String s) {
        // Returns NONE while the cache service is unbound.
        if (cacheService != null)
            return cacheService.getState(s);
        else
            return CacheItem.CacheState.NONE;
    }

    // Prefers the cached state of the file over the given fallback
    private CacheItem.CacheState resolveCacheStatus(String s, CacheItem.CacheState fallback) {
        // Example: a file the cache reports as DOWNLOADED shows DOWNLOADED while it plays; a file
        // reported as NONE, or any file while unbound, shows the fallback such as PLAYING.
        CacheItem.CacheState cachestate;
        if (cacheService != null)
            cachestate = cacheService.getState(s);
        else
            cachestate = CacheItem.CacheState.NONE;
        if (cachestate != CacheItem.CacheState.NONE)
            return cachestate;
        return fallback;
    }

    /**
     * Uri of the item at trackIndex, or an empty string when there is no playlist or item; callers
     * reject empty uris before comparing, so a missing episode matches nothing.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem audioitem = playlist.getItem(trackIndex);
            if (audioitem != null)
                return audioitem.uri;
        }
        return "";
    }

    /**
     * Matches only a non-empty uri equal to the shown episode's uri.
     */
    private boolean isCurrentFile(String s) {
        return s != null && s.length() > 0 && s.equals(getCurrentFile());
    }

    /**
     * True only when the player service holds this playlist and its track index is this screen's
     * trackIndex.
     */
    private boolean isCurrentPlaying() {
        boolean flag = false;
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
            flag = true;
        return flag;
    }

    /**
     * Compares the playlist's own current index, not the service's, with trackIndex.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * A file can be downloaded unless it is already queued, downloading, downloaded or playing;
     * while the cache service is unbound the answer is false.
     */
    private boolean isDownloadable(String s) {
        if (cacheService == null)
            return false;
        CacheItem.CacheState cachestate = cacheService.getState(s);
        return cachestate != CacheItem.CacheState.QUEUED && cachestate != CacheItem.CacheState.DOWNLOADING && cachestate != CacheItem.CacheState.DOWNLOADED && cachestate != CacheItem.CacheState.PLAYING;
    }

    /**
     * False while unbound; QUEUED does not count here.
     */
    private boolean isDownloading(String s) {
        if (cacheService == null)
            return false;
        else
            return cacheService.getState(s) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Checks only that the player service holds this playlist, whatever track it is on;
     * isCurrentPlaying adds the track check.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Decides the cancel items: true for QUEUED or DOWNLOADING, false while unbound.
     */
    private boolean isQueuedOrDownloading(String s) {
        if (cacheService == null)
            return false;
        CacheItem.CacheState cachestate = cacheService.getState(s);
        return cachestate == CacheItem.CacheState.QUEUED || cachestate == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Makes item i the shown episode and refreshes every view from it; an index without an item
     * leaves trackIndex and the screen unchanged.
     */
    private void loadTrack(int i) {
        if (playlist != null) {
            AudioItem audioitem = playlist.getItem(i);
            if (audioitem != null) {
                trackIndex = i;
                String title = audioitem.title;
                String description = audioitem.description;
                String dateText = "";
                // Dates that DateParser can read become a span relative to now, abbreviated and at
                // minute resolution at the finest; unreadable dates show their raw text, and a
                // missing date hides the date label.
                if (audioitem.date != null && audioitem.date.length() > 0) {
                    Date date = DateParser.parse(audioitem.date);
                    Date date1 = new Date();
                    if (date != null)
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), date1.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else
                        dateText = audioitem.date;
                }
                TextView textview = (TextView) findViewById(R.id.title_text);
                if (textview != null)
                    textview.setText(title);
                TextView textview1 = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The position label is one-based: trackIndex 0 in a playlist of 12 fills
                    // x_of_y with 1 and 12.
                    String positionText = getString(R.string.x_of_y, new Object[]{
                            Integer.valueOf(1 + trackIndex), Integer.valueOf(playlist.size())
                    });
                    if (textview1 != null) {
                        textview1.setText(positionText);
                        textview1.setVisibility(View.VISIBLE);
                    }
                } else if (textview1 != null)
                    textview1.setVisibility(View.GONE);
                TextView textview2 = (TextView) findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (textview2 != null) {
                        textview2.setText(dateText);
                        textview2.setVisibility(View.VISIBLE);
                    }
                } else if (textview2 != null)
                    textview2.setVisibility(View.GONE);
                TextView textview3 = (TextView) findViewById(R.id.description_text);
                if (textview3 != null)
                    textview3.setText(description == null ? getString(R.string.no_description) : description);
                TextView textview4 = (TextView) findViewById(R.id.artist_heading);
                View view = findViewById(R.id.artist_line);
                TextView textview5 = (TextView) findViewById(R.id.artist_text);
                if ("".length() > 0) {
                    if (textview4 != null)
                        textview4.setVisibility(View.VISIBLE);
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (textview5 != null) {
                        textview5.setText("");
                        textview5.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textview4 != null)
                        textview4.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (textview5 != null)
                        textview5.setVisibility(View.GONE);
                }
                // Status comes from the cache state, and the download bar is hidden unless this
                // file is downloading, so a bar left over from another episode disappears.
                refreshStatus(audioitem.uri);
                if (getCacheStatus(audioitem.uri) != CacheItem.CacheState.DOWNLOADING)
                    hideDownloadProgress();
                // Item durations are in seconds while the bar works in milliseconds: 1800 s gives
                // the label from formatSeconds(1800) and a bar maximum of 1,800,000. A duration of
                // 0 leaves the previous total label and maximum in place.
                if (audioitem.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(audioitem.duration));
                    if (getSeekBar() != null)
                        seekBar.setMax(audioitem.duration * 1000);
                }
                // Saved position first, then the menus, then syncPlayerState, so a live player
                // state for this track overrides the status and controls and, when playing, the
                // position.
                restoreProgress(audioitem.uri);
                updateGotoMenuItem();
                updateDownloadMenu();
                syncPlayerState();
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AppUtils.getAppName(this, activityId)).append(")");
            }
        }
    }

    /**
     * Acts only when the player is on this track: the file is marked PAUSED in the cache first,
     * then the service is asked to pause through a PAUSE start intent rather than a direct call.
     */
    private void pausePlayback() {
        boolean flag = false;
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
            flag = true;
        if (flag) {
            if (cacheService != null)
                cacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PAUSE", null, getApplicationContext(), com.mivorio.dev476632.app434497.AudioService.class);
            startService(intent);
        }
    }

    /**
     * Starts playback or a download of the shown item depending on where its audio lives and the
     * requested mode; with no playlist or an invalid trackIndex nothing happens.
     */
    private void playTrack(PlayMode playmode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The service is given this playlist and told to use the cache before any intent
                // goes out, so the TRACK_INDEX extra refers to this playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }
            AudioItem audioitem = playlist.getItem(trackIndex);
            if (audioitem != null)
                if (audioitem.isLocalFile() || audioitem.isAsset())
                {
                    // Local files and assets play at once from the seek bar's position in
                    // milliseconds, which is also stored as the cache progress so both agree.
                    Intent intent2 = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), com.mivorio.dev476632.app434497.AudioService.class);
                    intent2.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                    intent2.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                    int j = getSeekProgress();
                    intent2.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", j);
                    if (cacheService != null)
                        cacheService.setProgress(audioitem.uri, j);
                    setStatus(CacheItem.CacheState.PLAYING);
                    startPlayerService(intent2);
                } else
                if (!audioitem.isLiveStream() && audioitem.isRemote())
                    if (cacheService != null) {
                        // A cached copy plays at once; the status reads STREAMING only when the
                        // service is already streaming this same file, otherwise PLAYING.
                        if (cacheService.isCacheAvailable(audioitem.uri)) {
                            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), com.mivorio.dev476632.app434497.AudioService.class);
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                            int i = getSeekProgress();
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", i);
                            cacheService.setProgress(audioitem.uri, i);
                            CacheItem.CacheState cachestate1;
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                                cachestate1 = CacheItem.CacheState.STREAMING;
                            else
                                cachestate1 = CacheItem.CacheState.PLAYING;
                            setStatus(cachestate1);
                            startPlayerService(intent);
                        } else
                        if (playmode == PlayMode.STREAM) {
                            // Without a cached copy, STREAM mode plays from the network; the
                            // status reads PLAYING only when the service is already playing this
                            // file from cache, otherwise STREAMING.
                            Intent intent1 = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), com.mivorio.dev476632.app434497.AudioService.class);
                            intent1.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                            intent1.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                            int k = getSeekProgress();
                            intent1.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", k);
                            cacheService.setProgress(audioitem.uri, k);
                            CacheItem.CacheState cachestate2;
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
                                cachestate2 = CacheItem.CacheState.PLAYING;
                            else
                                cachestate2 = CacheItem.CacheState.STREAMING;
                            setStatus(cachestate2);
                            startPlayerService(intent1);
                        } else
                        if (isDownloadable(audioitem.uri)) {
                            // In any other mode an uncached remote item is downloaded instead, if
                            // its cache state allows a new download; the bar position is saved
                            // first so playback can later resume there.
                            String s = audioitem.uri;
                            if (s != null && s.length() > 0)
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    cacheService.setProgress(audioitem.uri, getSeekProgress());
                                    if (!cacheService.startDownload(s, true))
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                        }
                    } else {
                        // With the cache service unbound a remote item cannot be checked, played
                        // or downloaded here, so only a toast appears.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
        }
    }

    private void refreshStatus(String s) {
        // Leaves the status line untouched while the cache service is unbound.
        if (cacheService != null)
            setStatus(cacheService.getState(s));
    }

    private void hideDownloadProgress() {
        // Finds the download bar on first use, then hides it.
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    private void resetSeekBar() {
        // Zeroes the bar and the time label; the label is reset even when no bar is found.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void refreshProgress() {
        // Re-finds the seek bar on every call, since onStop drops it. With the player bound, the
        // bar follows the service when it has this track prepared and the cache's saved position
        // otherwise; the drag listener and the play/pause buttons are set as well. Nothing past
        // the lookup runs while the player is unbound.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean flag = false;
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
                flag = true;
            if (audioService.isPrepared() && flag) {
                // The service duration replaces the item-based maximum from loadTrack and uses the
                // same millisecond unit as getPosition.
                seekBar.setMax(audioService.getDuration());
                int i = audioService.getPosition();
                String s;
                if (i > 0) {
                    seekBar.setProgress(i);
                    s = TimeFormatter.formatTime(i);
                } else {
                    seekBar.setProgress(0);
                    s = "0:00";
                }
                setCurrentTime(s);
                int j = audioService.getDuration();
                setTotalTime(j > 0 ? TimeFormatter.formatTime(j) : "0:00");
                // Starts the once-a-second progressUpdater loop only while playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            } else {
                AudioItem audioitem;
                if (playlist != null)
                    audioitem = playlist.getItem(trackIndex);
                else
                    audioitem = null;
                // Not prepared or another track: the cache's saved position is shown, or 0 when no
                // episode or cache service is available.
                if (cacheService != null && audioitem != null) {
                    int k = cacheService.getProgress(audioitem.uri);
                    String savedTimeText;
                    if (k > 0) {
                        seekBar.setProgress(k);
                        savedTimeText = TimeFormatter.formatTime(k);
                    } else {
                        seekBar.setProgress(0);
                        savedTimeText = "0:00";
                    }
                    setCurrentTime(savedTimeText);
                } else {
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only user drags act: the service seeks only when it is on this track, but
                    // the time label follows the thumb and, while the cache is bound, so does the
                    // saved progress, which the next play reads back through getSeekProgress.
                    if (fromUser && audioService != null) {
                        boolean flag1 = false;
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
                            flag1 = true;
                        if (flag1)
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (cacheService != null)
                            cacheService.setProgress(getCurrentFile(), progress);
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            // The pause button shows only while the service is playing this very track.
            updateControls(audioService.isPlaying() && flag);
        }
    }

    private void restoreProgress(String s) {
        // Applies only a positive saved position; zero or unbound leaves the bar where it is, so
        // callers that need a reset call resetSeekBar first.
        if (cacheService != null) {
            int i = cacheService.getProgress(s);
            if (i > 0 && getSeekBar() != null) {
                seekBar.setProgress(i);
                setCurrentTime(TimeFormatter.formatTime(i));
            }
        }
    }

    // Stores the player position together with the cache state, or only the state when no position is known
    private void updateSavedProgress(String s, CacheItem.CacheState cachestate) {
        // The position is -1 when the player service is unbound or is not playing this track. The
        // playlist must be loaded even though only the cache is written.
        if (s != null && cacheService != null && playlist != null) {
            int i;
            // isCurrentPlaying already requires a bound service on this track, so the position is
            // read only in that case.
            if (audioService != null && isCurrentPlaying())
                i = audioService.getPosition();
            else
                i = -1;
            if (i != -1)
                cacheService.setProgressWithState(s, i, cachestate);
            else
                cacheService.setState(s, cachestate);
        }
    }

    private void setCurrentTime(String s) {
        // Looks the time label up once and reuses it.
        if (timeCurrentText == null)
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        if (timeCurrentText != null)
            timeCurrentText.setText(s);
    }

    private void setStatus(CacheItem.CacheState cachestate) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            if (cachestate == CacheItem.CacheState.STOPPED || cachestate == CacheItem.CacheState.READY)
                statusText.setText("");
            else
                statusText.setText(cachestate.getLabel(this));
    }

    /**
     * Writes free text such as download progress, buffering or an error over the status line until
     * the next setStatus.
     */
    private void setStatusMessage(String s) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(s);
    }

    private void setTotalTime(String s) {
        // Looks the total time label up once and reuses it.
        if (timeTotalText == null)
            timeTotalText = (TextView) findViewById(R.id.time_total);
        if (timeTotalText != null)
            timeTotalText.setText(s);
    }

    private void startBlink() {
        // Blinks only when the time label has already been found, and shows it first so the blink
        // begins from a visible label.
        if (blinker != null && timeCurrentText != null) {
            blinker.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    private void startPlayerService(Intent intent) {
        // startService comes first so the service keeps running after this screen unbinds. When
        // not yet bound, the binding's onServiceConnected refreshes the progress; otherwise it is
        // refreshed here at once.
        startService(intent);
        if (!playerBound) {
            playerBindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshProgress();
        }
    }

    private void stopBlink() {
        // Safe to call repeatedly; onDestroy and paused states use it.
        if (blinker != null)
            blinker.stop();
    }

    /**
     * Brings controls, blinking and status in line with the player; it mirrors the STATE_CHANGED
     * handling in AudioServiceReceiver, so the two are kept alike. Nothing happens while the
     * player is unbound.
     */
    private void syncPlayerState() {
        if (audioService != null) {
            // The service is on another track or playlist: show the play button and stop blinking.
            if (!isCurrentPlaying()) {
                updateControls(false);
                stopBlink();
                return;
            }
            updateControls(audioService.isPlaying());
            AudioService.PlaybackState playbackstate = audioService.getPlaybackState();
            // Playing restarts the progress loop and blinks, preferring the cache state over
            // PLAYING; Paused freezes the label; Stopped zeroes the bar; Preparing blinks and, for
            // a remote file without a cached copy, shows the buffering text.
            if (playbackstate == AudioService.PlaybackState.Playing) {
                refreshProgress();
                startBlink();
                setStatus(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
            } else if (playbackstate == AudioService.PlaybackState.Paused) {
                stopBlink();
                setStatus(CacheItem.CacheState.PAUSED);
            } else if (playbackstate == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startBlink();
                setStatus(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
            } else if (playbackstate == AudioService.PlaybackState.Preparing) {
                startBlink();
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(trackIndex);
                    if (audioitem != null && audioitem.isRemote() && (cacheService == null || !cacheService.isCacheAvailable(audioitem.uri)))
                        setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * A true flag means playing: the pause button shows, the play button hides and a click on the
     * container pauses; false does the reverse.
     */
    private void updateControls(boolean flag) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (controlsView == null)
            controlsView = findViewById(R.id.buttons);
        if (controlsView != null) {
            View view = controlsView;
            View.OnClickListener onclicklistener;
            if (flag)
                onclicklistener = pauseClickListener;
            else
                onclicklistener = playClickListener;
            view.setOnClickListener(onclicklistener);
        }
        if (playButton != null)
            playButton.setVisibility(flag ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    /**
     * Keeps the download, cancel and delete options items in step with the cache state of the
     * shown episode, changing only items whose visibility differs and rebuilding the menu only if
     * something changed.
     */
    private void updateDownloadMenu() {
        boolean flag = false;
        // Without the cache service or a playlist all three items are hidden.
        if (cacheService == null || playlist == null) {
            MenuItem menuitem2;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                flag = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                flag = true;
            }
            menuitem2 = deleteItem;
            boolean flag3 = false;
            if (menuitem2 != null && deleteItem.isVisible()) {
                deleteItem.setVisible(flag3);
                flag = true;
            }
        } else {
            String s = getCurrentFile();
            AudioItem audioitem = playlist.getItem(trackIndex);
            boolean flag1 = false;
            // flag1 becomes true for a remote episode with no cached copy; it chooses between the
            // download items and the delete item.
            if (audioitem != null) {
                boolean flag5 = audioitem.isRemote();
                flag1 = false;
                if (flag5) {
                    boolean flag6 = cacheService.isCacheAvailable(s);
                    flag1 = false;
                    if (!flag6)
                        flag1 = true;
                }
            }
            // Example: a remote episode in the QUEUED state gives flag1 true, isDownloadable false
            // and isDownloading false, so download and cancel stay hidden, and delete is hidden
            // because flag1 is true.
            if (downloadItem != null) {
                boolean flag7 = downloadItem.isVisible();
                boolean flag8 = false;
                if (flag1) {
                    boolean flag9 = isDownloadable(s);
                    flag8 = false;
                    if (flag9)
                        flag8 = true;
                }
                if (flag7 != flag8) {
                    downloadItem.setVisible(flag8);
                    flag = true;
                }
            }
            // Cancel shows here only while the state is DOWNLOADING.
            if (cancelDownloadItem != null) {
                boolean flag10 = cancelDownloadItem.isVisible();
                boolean flag11 = false;
                if (flag1) {
                    boolean flag12 = isDownloading(s);
                    flag11 = false;
                    if (flag12) {
                        flag11 = true;
                    }
                }
                if (flag10 != flag11) {
                    cancelDownloadItem.setVisible(flag11);
                    flag = true;
                }
            }
            // Delete shows for a local item or a cached remote one, and only when the cache
            // reports a copy.
            if (deleteItem != null) {
                boolean flag13 = deleteItem.isVisible();
                boolean flag14 = false;
                if (!flag1) {
                    boolean flag15 = cacheService.isCacheAvailable(getCurrentFile());
                    flag14 = false;
                    if (flag15 != false)
                        flag14 = true;
                }
                if (flag13 != flag14) {
                    deleteItem.setVisible(flag14);
                    flag = true;
                }
            }
        }
        if (flag)
            supportInvalidateOptionsMenu();
    }

    /**
     * Shows the goto item when the service holds this playlist and a track is loaded here but the
     * playlist's current track is another one, such as the service on track 4 while this screen
     * shows track 2.
     */
    private void updateGotoMenuItem() {
        if (gotoTrackItem != null) {
            boolean flag = gotoTrackItem.isVisible();
            boolean flag1 = false;
            if (audioService != null && trackIndex != -1 && isPlayingCurrentTrack() && !isCurrentTrack())
                flag1 = true;
            if (flag != flag1) {
                gotoTrackItem.setVisible(flag1);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Title reported for analytics, the same string resource used for the toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11100_activity_title);
    }

    /**
     * Fixed type label for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names accepted as parents, read from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private SeekBar getSeekBar() {
        // Finds the seek bar on first use and caches it; the result is null when the layout has
        // none.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    private int getSeekProgress() {
        // Bar position in milliseconds, or 0 without a bar; used as the SEEK_TO start and saved
        // progress when playback starts.
        if (getSeekBar() != null)
            return seekBar.getProgress();
        else
            return 0;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the "material" key.
        return Podcast11100_Episode.navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // finish is called before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the context menu built in onCreateContextMenu; ids 11 to 19 are the ones added
     * there, and each of those cases returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        switch (menuitem.getItemId()) {
            default:
                return super.onContextItemSelected(menuitem);

            // Download and play: a play PendingIntent for this track with a fresh request code
            // from RequestCodes goes to the cache service with the download; while unbound the
            // same request goes out as a DOWNLOAD intent with AUTOPLAY and AUTOPLAY_INTENT extras.
            case 11:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(trackIndex);
                    if (audioitem != null) {
                        int j = RequestCodes.next();
                        PendingIntent pendingintent = Podcast11100.createPlayPendingIntent(this, playlist, trackIndex, audioitem.title, j);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentFile(), false, true, pendingintent);
                        } else {
                            Intent intent1 = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), com.mivorio.dev476632.app434497.AudioCacheService.class);
                            intent1.putExtra(AudioCacheServiceReceiver.EXTRA_FROM_URI, getCurrentFile());
                            intent1.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                            intent1.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", pendingintent);
                            startService(intent1);
                        }
                        break;
                    }
                }
                return true;

            // Download only: a direct call while bound, otherwise a DOWNLOAD intent with AUTOPLAY
            // false.
            case 12:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), com.mivorio.dev476632.app434497.AudioCacheService.class);
                    intent.putExtra(AudioCacheServiceReceiver.EXTRA_FROM_URI, getCurrentFile());
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Cancel needs the bound cache service.
            case 13:
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentFile());
                return true;

            // Stream ignores the preferred mode, while Play below uses playbackMode.
            case 14:
                playTrack(PlayMode.STREAM);
                break;

            case 15:
                playTrack(playbackMode);
                break;

            // Pause only when the service is on this track.
            case 16:
                if (isCurrentPlaying())
                    pausePlayback();
                return true;

            // Stop is sent whenever the service holds this playlist, even if it is on another
            // track of it.
            case 17:
                if (isPlayingCurrentTrack()) {
                    Intent intent2 = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), com.mivorio.dev476632.app434497.AudioService.class);
                    startService(intent2);
                }
                return true;

            // Rewind seeks the service to 0 whenever it holds this playlist, resets the saved
            // progress of the playlist's current item, and zeroes the bar only if the service is
            // on this screen's track.
            case 18:
                if (isPlayingCurrentTrack()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioitem2 = playlist.getCurrentItem();
                        if (audioitem2 != null)
                            cacheService.setProgress(audioitem2.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            // Delete goes straight to the bound cache service or as a DELETE intent while unbound;
            // the DELETED broadcast then updates the screen.
            case 19:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent intent3 = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), com.mivorio.dev476632.app434497.AudioCacheService.class);
                    intent3.putExtra(AudioCacheServiceReceiver.EXTRA_FROM_URI, getCurrentFile());
                    startService(intent3);
                }
                return true;
        }
        // Reached by the download-and-play, stream and play cases after their break.
        getActivityTitleForAnalytics();
        boolean flag = true;
        return flag;
    }

    /**
     * Builds the controls, wires buttons and context menus, resolves activityId and tries to load
     * a track, then loads the banner ad and applies the theme tint.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast11100_activity_title);
        // Swaps the stub for the episode_controls layout; -1 is View.NO_ID, so the inflated root
        // keeps its own id, and the stub is hidden if inflation yields nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Long-pressing the play or pause button or their container opens the playback context
        // menu.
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
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            registerForContextMenu(controlsView);
        }
        if (activityId == -1) {
            activityId = AppUtils.getActivityIndex(this, "com.mivorio.dev476632.app434497.Podcast11100");
        }
        // The saved track index comes back here; on a new instance playlist has not been assigned
        // yet, so loading the track is left to onStart, which reuses this trackIndex.
        if (bundle != null) {
            trackIndex = bundle.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int i = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast11100_PlaylistManager.getCurrentPlaylist();
                loadTrack(i);
            }
        }
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies one.
        applyTint(-1);
    }

    /**
     * Builds the playback context menu for the shown episode; without the cache service or a
     * playlist only the header is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextmenu, View view, ContextMenu.ContextMenuInfo contextmenuinfo) {
        super.onCreateContextMenu(contextmenu, view, contextmenuinfo);
        if (contextmenu == null)
            return;
        contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            AudioItem audioitem = playlist.getItem(trackIndex);
            boolean flag;
            boolean flag1;
            // flag1 ends up true for a remote episode without a cached copy; such episodes get
            // download, cancel and stream items, all others get play, pause and stop.
            if (audioitem != null && audioitem.isRemote() && !cacheService.isCacheAvailable(getCurrentFile()))
                flag = false;
            else
                flag = true;
            flag1 = flag ^ true;
            if (flag1) {
                if (downloadEnabled && isDownloadable(getCurrentFile())) {
                    addMenuItem(contextmenu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(contextmenu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile()))
                    addMenuItem(contextmenu, 13, R.string.audio_context_menu_cancel_download);
                String s = getCurrentFile();
                CacheItem.CacheState cachestate;
                boolean flag3;
                // Stream is offered unless the cache has the file as streaming, downloading,
                // downloaded, playing or paused.
                if (cacheService != null && (cachestate = cacheService.getState(s)) != CacheItem.CacheState.STREAMING
                        && cachestate != CacheItem.CacheState.DOWNLOADING && cachestate != CacheItem.CacheState.DOWNLOADED
                        && cachestate != CacheItem.CacheState.PLAYING && cachestate != CacheItem.CacheState.PAUSED)
                    flag3 = true;
                else
                    flag3 = false;
                if (flag3)
                    addMenuItem(contextmenu, 14, R.string.audio_context_menu_stream);
                // isCurrentPlaying is checked first, so audioService is non-null whenever
                // isPlaying is called.
                if (isCurrentPlaying() && audioService.isPlaying())
                    addMenuItem(contextmenu, 16, R.string.audio_context_menu_pause);
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(contextmenu, 17, R.string.audio_context_menu_stop);
            } else if (audioService == null) {
                // With no player service isCurrentPlaying is false, so Play is added here.
                if (!isCurrentPlaying() || !audioService.isPlaying())
                    addMenuItem(contextmenu, 15, R.string.audio_context_menu_play);
            } else {
                if (!isCurrentPlaying() || !audioService.isPlaying())
                    addMenuItem(contextmenu, 15, R.string.audio_context_menu_play);
                if (isCurrentPlaying() && audioService.isPlaying())
                    addMenuItem(contextmenu, 16, R.string.audio_context_menu_pause);
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(contextmenu, 17, R.string.audio_context_menu_stop);
            }
            // Rewind appears once the bar is past 0, and Delete whenever the cache holds a copy of
            // this file.
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(contextmenu, 18, R.string.audio_context_menu_rewind);
            if (cacheService.isCacheAvailable(getCurrentFile()))
                addMenuItem(contextmenu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Inflates the options menu and keeps the goto, download, cancel and delete items so the
     * update methods can toggle them later; before this runs those fields are null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShare) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem != null) {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // A delayed ad load reloads the banner into the same content layout as onCreate.
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The blinker is stopped before teardown so its ticks stop touching this screen's views.
        stopBlink();
        super.onDestroy();
    }

    /**
     * A new intent for this already open screen: it is stored so later getIntent calls see it, the
     * playlist is replaced only when the manager has one, and the track is loaded when TRACK_INDEX
     * is present.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist playlist1 = Podcast11100_PlaylistManager.getCurrentPlaylist();
            if (playlist1 != null)
                playlist = playlist1;
            int i = intent.getIntExtra("TRACK_INDEX", -1);
            if (i != -1)
                loadTrack(i);
        }
    }

    /**
     * Options actions; download, delete, cancel, rewind and stop behave like the matching context
     * menu cases.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        switch (menuitem.getItemId()) {
            default:
                return super.onOptionsItemSelected(menuitem);

            case R.id.download:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), com.mivorio.dev476632.app434497.AudioCacheService.class);
                    intent.putExtra(AudioCacheServiceReceiver.EXTRA_FROM_URI, getCurrentFile());
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Share sends plain text built from the shown episode, made of the title, optional
            // parenthesized details and the uri, wrapped in the listening_to string.
            case R.id.share:
                String episodeText = "";
                String sharedText = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioitem1 = playlist.getItem(trackIndex);
                    if (audioitem1 != null) {
                        String title = audioitem1.title;
                        String artist = audioitem1.artist;
                        String album = audioitem1.album;
                        String date = audioitem1.date;
                        boolean flag2;
                        boolean flag3;
                        boolean flag4;
                        Date date5;
                        StringBuilder stringbuilder2;
                        Date date6;
                        // Example with title T, artist A, album B and a readable date d: the text
                        // becomes "T (A, B, d) uri"; with only an album it is "T (B) uri", and
                        // with none of the three just "T uri". An unreadable date is left out.
                        if (artist != null && artist.length() > 0)
                            flag2 = true;
                        else
                            flag2 = false;
                        if (album != null && album.length() > 0)
                            flag3 = true;
                        else
                            flag3 = false;
                        if (date != null && date.length() > 0)
                            flag4 = true;
                        else
                            flag4 = false;
                        if (flag2 || flag3 || flag4) {
                            StringBuilder stringbuilder1 = new StringBuilder();
                            stringbuilder1.append(title);
                            stringbuilder1.append(" (");
                            title = stringbuilder1.toString();
                            if (flag2) {
                                title = (new StringBuilder()).append(title).append(artist).toString();
                                if (flag3) {
                                    StringBuilder stringbuilder4 = new StringBuilder();
                                    stringbuilder4.append(title);
                                    stringbuilder4.append(", ");
                                    stringbuilder4.append(album);
                                    title = stringbuilder4.toString();
                                }
                                if (flag4) {
                                    Date date4 = DateParser.parse(date);
                                    if (date4 != null) {
                                        StringBuilder stringbuilder3 = new StringBuilder();
                                        stringbuilder3.append(title);
                                        stringbuilder3.append(", ");
                                        title = stringbuilder3.append(DateUtils.formatDateTime(this, date4.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)).toString();
                                    }
                                }
                            } else if (flag3) {
                                title = (new StringBuilder()).append(title).append(album).toString();
                                if (flag4) {
                                    date5 = DateParser.parse(date);
                                    if (date5 != null) {
                                        stringbuilder2 = new StringBuilder();
                                        stringbuilder2.append(title);
                                        stringbuilder2.append(", ");
                                        title = stringbuilder2.append(DateUtils.formatDateTime(this, date5.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)).toString();
                                    }
                                }
                            } else if (flag4) {
                                date6 = DateParser.parse(date);
                                // With only a date, the date follows the opening parenthesis
                                // directly with no comma.
                                if (date6 != null)
                                    title = (new StringBuilder()).append(title).append(DateUtils.formatDateTime(this, date6.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)).toString();
                            }
                            StringBuilder stringbuilder = new StringBuilder();
                            stringbuilder.append(title);
                            stringbuilder.append(")");
                            title = stringbuilder.toString();
                        }
                        String titleAndSpace = (new StringBuilder()).append(title).append(" ").toString();
                        episodeText = (new StringBuilder()).append(titleAndSpace).append(audioitem1.uri).toString();
                    }
                    // With a playlist the episode text replaces the activity title; without one
                    // the activity title is shared.
                    sharedText = episodeText;
                }
                Intent intent1 = new Intent("android.intent.action.SEND");
                intent1.setType("text/plain");
                intent1.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, new Object[] {
                        sharedText
                }));
                startActivity(intent1);
                return true;

            // Goto loads whichever track the playlist marks as current, with toasts when there is
            // no playlist or no current track.
            case R.id.goto_current_track:
                int j;
                AudioItem audioitem;
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return true;
                }
                j = playlist.getCurrentIndex();
                if (j == -1) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    return true;
                }
                loadTrack(j);
                return true;

            case R.id.rewind:
                if (isPlayingCurrentTrack()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        audioitem = playlist.getCurrentItem();
                        if (audioitem != null)
                            cacheService.setProgress(audioitem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlayingCurrentTrack()) {
                    Intent intent2 = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), com.mivorio.dev476632.app434497.AudioService.class);
                    startService(intent2);
                }
                return true;
            // Opens the podcast preferences, whose default play mode onStart reads back.
            case R.id.preferences:
                Intent intent3 = new Intent(this, com.mivorio.dev476632.app434497.PodcastPreferences.class);
                startActivity(intent3);
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent intent4 = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), com.mivorio.dev476632.app434497.AudioCacheService.class);
                    intent4.putExtra(AudioCacheServiceReceiver.EXTRA_FROM_URI, getCurrentFile());
                    startService(intent4);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentFile());
                return true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes item visibility on every menu preparation, replacing what updateGotoMenuItem and
     * updateDownloadMenu set earlier.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto shows only when the service holds this playlist and the playlist's current index is
        // valid and differs from trackIndex.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean flag = playlist.isSamePlaylist(audioService.getPlaylist());
                int i = playlist.getCurrentIndex();
                boolean flag1 = false;
                if (flag && i != -1) {
                    boolean flag2 = false;
                    if (i != trackIndex)
                        flag2 = true;
                    flag1 = flag2;
                }
                gotoTrackItem.setVisible(flag1);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        // Download shows for a remote uncached file that can be downloaded, cancel for one queued
        // or downloading, and delete for any other file the cache holds; with downloads disabled,
        // no cache service or no playlist all three are hidden.
        boolean flag3 = downloadEnabled;
        boolean flag4 = false;
        if (flag3 && cacheService != null && playlist != null) {
            String s = getCurrentFile();
            AudioItem audioitem = playlist.getItem(trackIndex);
            boolean flag;
            boolean flag1;
            if (audioitem != null && audioitem.isRemote() && !cacheService.isCacheAvailable(s))
                flag = false;
            else
                flag = true;
            flag1 = flag ^ true;
            if (downloadItem != null) {
                boolean flag5;
                if (flag1 && isDownloadable(s))
                    flag5 = true;
                else
                    flag5 = false;
                downloadItem.setVisible(flag5);
            }
            if (cancelDownloadItem != null) {
                boolean flag6;
                if (flag1 && isQueuedOrDownloading(s))
                    flag6 = true;
                else
                    flag6 = false;
                cancelDownloadItem.setVisible(flag6);
            }
            if (deleteItem != null) {
                boolean flag7 = false;
                if (!flag1)
                    flag7 = cacheService.isCacheAvailable(getCurrentFile());
                deleteItem.setVisible(flag7);
            }
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(flag4);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saves trackIndex under "Track", which onCreate reads back.
        super.onSaveInstanceState(bundle);
        bundle.putInt("Track", trackIndex);
    }

    /**
     * Each start fetches the playlist if needed, shows the track, rereads the play mode, binds
     * both services and registers the three receivers; onStop undoes the binding and registration.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (playlist == null)
            playlist = Podcast11100_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            int i;
            // A known index, from saved state or an earlier start, wins over the intent's
            // TRACK_INDEX.
            if (trackIndex != -1) {
                i = trackIndex;
                loadTrack(i);
            } else {
                Intent intent1 = getIntent();
                if (intent1 != null) {
                    i = intent1.getIntExtra("TRACK_INDEX", -1);
                    if (i != -1)
                        loadTrack(i);
                }
            }
        }
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        // The player is only bound here, not started; the first PLAY intent from
        // startPlayerService starts it.
        if (!playerBound && !playerBindRequested) {
            playerBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, getApplicationContext(), com.mivorio.dev476632.app434497.AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, with BIND_IMPORTANT, so it stays running
        // after onStop unbinds it.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent2 = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), com.mivorio.dev476632.app434497.AudioCacheService.class);
            startService(intent2);
            bindService(intent2, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.preloadFile("Podcast11100_cache.dat");
        }
        // Player state, position, track and error broadcasts reach AudioServiceReceiver.
        if (playerReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            playerReceiver = new AudioServiceReceiver();
            if (playerReceiver != null)
                broadcastManager.registerReceiver(playerReceiver, intentfilter);
        }
        // File downloader progress, finish, cancel and error broadcasts reach
        // FileDownloaderReceiver.
        if (downloadReceiver == null) {
            IntentFilter intentfilter1 = new IntentFilter("com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADED");
            intentfilter1.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS");
            intentfilter1.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED");
            intentfilter1.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null)
                broadcastManager.registerReceiver(downloadReceiver, intentfilter1);
        }
        // Cache download, status, delete, cancel and error broadcasts reach
        // AudioCacheServiceReceiver.
        if (cacheReceiver == null) {
            IntentFilter intentfilter2 = new IntentFilter(AudioCacheServiceReceiver.ACTION_DOWNLOADED);
            intentfilter2.addAction(AudioCacheServiceReceiver.ACTION_STATUS_CHANGE);
            intentfilter2.addAction(AudioCacheServiceReceiver.ACTION_ALREADY_IN_CACHE);
            intentfilter2.addAction(AudioCacheServiceReceiver.ACTION_DELETED);
            intentfilter2.addAction(AudioCacheServiceReceiver.ACTION_CANCELLED);
            intentfilter2.addAction(AudioCacheServiceReceiver.ACTION_ERROR);
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, intentfilter2);
        }
        // The seek bar that onStop cleared is found again here; if the player has not connected
        // yet, the rest waits for playerConnection, which calls refreshProgress again.
        refreshProgress();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cache is saved while the service reference is still set, before the unbinding below
        // clears it.
        AudioCacheService.requestSaveCache(this, cacheService);
        // A player binding that was requested but has not connected yet is unbound too, so the
        // next onStart can bind afresh.
        if (playerBound || playerBindRequested) {
            unbindService(playerConnection);
            playerBound = false;
            playerBindRequested = false;
            audioService = null;
        }
        // The cache service is unbound only once it has connected.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (playerReceiver != null) {
            broadcastManager.unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Dropping these views makes the lazy lookups find them again after a restart.
        statusText = null;
        seekBar = null;
    }

    /**
     * Receives the toolbar swatch and tint; a swatch of 0xffffffff, which is -1 as an int, leaves
     * the backgrounds as they are.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int tint) {
        if (swatch != 0xffffffff) {
            swatchColor = swatch;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(swatchColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(swatchColor);
            }
        }
        applyTint(tint);
    }

    // A tint of -1 means the color is taken from the toolbar theme
    private void applyTint(int resourceTint) {
        // Equal to -1 as an int: the theme's toolbar text color is used, and if the attribute
        // cannot be resolved the previous tintColor stays.
        if (resourceTint == 0xFFFFFFFF) {
            int i = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (i != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, i));
            }
        } else {
            tintColor = resourceTint;
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN recolors the icon's opaque pixels with the tint while keeping its shape.
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(tintColor);
        }

        TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(tintColor);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(tintColor);
        }

        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackView != null) {
            trackView.setTextColor(tintColor);
        }

        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(tintColor);
        }
    }

    @Override
    protected void setContentView() {
        // Layout that holds the controls stub, the episode texts and the ad container looked up
        // elsewhere.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Starts the shown episode in the preferred playbackMode.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View view) {
            playTrack(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only if the player is on this track.
     */
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Handles file downloader broadcasts about the shown episode, ignoring any whose FROM_URI is
     * empty or names another file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS".equals(s)) {
                String fromUri = intent.getStringExtra(AudioCacheServiceReceiver.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.TOTAL_BYTES", 0L);
                    // With a known total, both byte counts go through
                    // TimeFormatter.toProgressValue so the bar's max and progress share one scale,
                    // and the bar hides once progress reaches max. A total of 0 shows only the
                    // bytes received so far.
                    if (totalBytes > 0L) {
                        setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progress = TimeFormatter.toProgressValue(progressBytes);
                        int max = TimeFormatter.toProgressValue(totalBytes);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            int visibility = View.GONE;
                            if (progress < max)
                                visibility = View.VISIBLE;
                            downloadProgress.setVisibility(visibility);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // The download state may have changed, so the menu items are rechecked.
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED".equals(s)) {
                String fromUri = intent.getStringExtra(AudioCacheServiceReceiver.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // A cancelled download shows CANCELLED and hides the bar.
                    setStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR".equals(s)) {
                String fromUri = intent.getStringExtra(AudioCacheServiceReceiver.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // A non-empty error message is shown through the error_message string;
                    // otherwise the generic ERROR label appears.
                    String errorMessage = intent.getStringExtra(AudioCacheServiceReceiver.EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        setStatus(CacheItem.CacheState.ERROR);
                    hideDownloadProgress();
                    updateDownloadMenu();
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts; its action and extra names are also used by the rest of
     * the screen to build DOWNLOAD and DELETE intents.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public static final String ACTION_LOADED = "com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED";
        public static final String ACTION_DOWNLOADING = "com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADING";
        public static final String ACTION_DOWNLOADED = "com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED";
        public static final String ACTION_ALREADY_IN_CACHE = "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE";
        public static final String ACTION_DELETED = "com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED";
        public static final String ACTION_CANCELLED = "com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED";
        public static final String ACTION_ERROR = "com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR";
        public static final String ACTION_STATUS_CHANGE = "com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE";
        public static final String EXTRA_FROM_URI = "com.mivorio.dev476632.app434497.extra.FROM_URI";
        public static final String EXTRA_FILENAME = "com.mivorio.dev476632.app434497.extra.FILENAME";
        public static final String EXTRA_FILE = "com.mivorio.dev476632.app434497.extra.FILE";
        public static final String EXTRA_STATUS = "com.mivorio.dev476632.app434497.extra.STATUS";
        public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE";

        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            if (ACTION_LOADED.equals(s)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // LOADED is matched by file name, either the shared cache file or this podcast's
                // own one.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast11100_cache.dat")))
                    updateDownloadMenu();
            } else if (ACTION_DOWNLOADING.equals(s)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                    updateDownloadMenu();
            } else if (ACTION_DOWNLOADED.equals(s) || ACTION_ALREADY_IN_CACHE.equals(s)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // A finished or already cached download of this episode hides the bar, rechecks
                // menus and stores DOWNLOADED, with the live position when the player is on this
                // track.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateDownloadMenu();
                    setStatus(CacheItem.CacheState.DOWNLOADED);
                    updateSavedProgress(fromUri, CacheItem.CacheState.DOWNLOADED);
                }
            } else if (ACTION_DELETED.equals(s)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // The deleted text stays for 4.5 seconds, then the status returns to PLAYING
                    // or PAUSED from the player, or to the cache state, and the menus are
                    // rechecked.
                    if (uiHandler != null)
                        uiHandler.postDelayed(new Runnable() {

                            @Override
                            public final void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        setStatus(CacheItem.CacheState.PLAYING);
                                    else if (audioService.isPaused())
                                        setStatus(CacheItem.CacheState.PAUSED);
                                    else if (cacheService != null)
                                        setStatus(cacheService.getState(getCurrentFile()));
                                } else if (cacheService != null) {
                                    setStatus(cacheService.getState(getCurrentFile()));
                                }
                                updateDownloadMenu();
                            }
                        }, 4500L);
                    Toast.makeText(Podcast11100_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if (ACTION_CANCELLED.equals(s)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatus(CacheItem.CacheState.CANCELLED);
                    updateDownloadMenu();
                }
            } else if (ACTION_ERROR.equals(s)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatus(CacheItem.CacheState.ERROR);
                    }
                    updateDownloadMenu();
                }
            } else if (ACTION_STATUS_CHANGE.equals(s)) {
                // Status changes carry the file in EXTRA_FILE rather than EXTRA_FROM_URI.
                String file = intent.getStringExtra(EXTRA_FILE);
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    String status = intent.getStringExtra(EXTRA_STATUS);
                    if (status != null) {
                        // EXTRA_STATUS must hold the exact name of a CacheState constant, since
                        // Enum.valueOf throws IllegalArgumentException for any other string.
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
                        setStatus(state);
                        updateDownloadMenu();
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles player service broadcasts about state, position, track changes and errors.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(s)) {
                String state = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                int i = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
                AudioItem audioitem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev476632.app434497.extra.CURRENT_ITEM");
                // The broadcast counts for this screen only if it is of player type 2 and carries
                // an item that is the playlist's current item while the playlist's current index
                // is trackIndex; anything else shows this episode as idle, with its saved position
                // and the play button.
                if (i != 2 || playlist == null || audioitem == null || playlist.getCurrentIndex() != trackIndex || !audioitem.isSameAs(playlist.getCurrentItem())) {
                    resetSeekBar();
                    restoreProgress(getCurrentFile());
                    updateControls(false);
                    startBlink();
                } else {
                    // The STATE extra must be a PlaybackState constant name for valueOf; the cases
                    // below match syncPlayerState.
                    updateControls(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);
                    AudioService.PlaybackState playbackstate = AudioService.PlaybackState.valueOf(state);
                    if (playbackstate == AudioService.PlaybackState.Playing) {
                        refreshProgress();
                        startBlink();
                        setStatus(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
                    } else if (playbackstate == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        setStatus(CacheItem.CacheState.PAUSED);
                    } else if (playbackstate == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlink();
                        setStatus(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if (playbackstate == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem audioitem2 = playlist.getItem(trackIndex);
                            if (audioitem2 != null && audioitem2.isRemote() && (cacheService == null || !cacheService.isCacheAvailable(audioitem2.uri)))
                                setStatusMessage(getString(R.string.buffering));
                        }
                    }
                    // The goto item is rechecked only when playback starts.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                        updateGotoMenuItem();
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(s)) {
                String file = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                if (isCurrentFile(file)) {
                    // SEEK_POSITION defaults to 0 when missing; the position also becomes the
                    // saved cache progress.
                    int j = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(j);
                        setCurrentTime(TimeFormatter.formatTime(j));
                    }
                    if (cacheService != null)
                        cacheService.setProgress(file, j);
                }
            } else if (!"com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s)) {
                if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(s)) {
                    int newTrackIndex = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1);
                    // Follows the service to a new track only while it holds this playlist.
                    if (newTrackIndex != trackIndex && isPlayingCurrentTrack())
                        loadTrack(newTrackIndex);
                } else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(s) && audioService != null)
                    setStatus(CacheItem.CacheState.ERROR);
            }
        }
    }
}
