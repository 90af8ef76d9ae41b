/*
 * Runs the detail screen for one podcast episode taken from a shared playlist. It shows the
 * episode's text, drives playback through AudioService, and drives downloads, cancels and deletes
 * through AudioCacheService. onStart fetches the playlist, shows the track, binds both services
 * and registers three local broadcast receivers; onStop saves the cache index, unbinds the
 * services and unregisters the receivers. The two connection callbacks fill audioService and
 * cacheService, which stay null until then, so nearly every method checks them first. User actions
 * leave as service intents or direct service calls, and the services answer with broadcasts that
 * update the controls and status for the episode trackIndex selects.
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
 * Holds the shown episode as a playlist plus trackIndex. Comparing these with the service's
 * playlist and track index decides whether the live player state belongs to this screen or whether
 * the position saved in the cache is shown instead.
 */
public class Podcast11105_Episode extends MivorioActivity {
    /**
     * Item ids for the context menu, built in onCreateContextMenu and dispatched in
     * onContextItemSelected; the ids 11 to 19 are all distinct, and addMenuItem relies on that to
     * keep one entry per id.
     */
    private static final int MENUITEM_ID_DOWNLOADANDPLAY = 11;
    private static final int MENUITEM_ID_DOWNLOAD = 12;
    private static final int MENUITEM_ID_CANCEL_DOWNLOAD = 13;
    private static final int MENUITEM_ID_STREAM = 14;
    private static final int MENUITEM_ID_PLAY = 15;
    private static final int MENUITEM_ID_PAUSE = 16;
    private static final int MENUITEM_ID_STOP = 17;
    private static final int MENUITEM_ID_REWIND = 18;
    private static final int MENUITEM_ID_DELETE_FILE_FOR_LIST_ITEM = 19;

    /**
     * Static and never assigned here, so it stays true for every instance; it gates the download
     * entries both in the context menu and in onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;
    /**
     * A single checker shared by all instances; isParentReachable asks it with this activity and
     * the string material.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Stays -1 until onCreate looks up this screen's activity index; showTrack then passes it to
     * AppUtils.getAppName.
     */
    int colorTheme = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private MenuItem goToItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private TextView statusTextView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ProgressBar downloadProgress;
    /**
     * The visibility the BlinkRunnable applies on its next run; it flips after each run, so
     * successive runs alternate between visible and invisible.
     */
    private boolean blinkVisible;
    private int toolbarColor;
    /**
     * Tint for the play and pause icons and the header text views; it keeps this starting value
     * when setToolbarColor gets -1 and the theme defines no toolbar_theme attribute.
     */
    private int iconColor = 0xDFFFFFFF;
    private Playlist playlist;
    /**
     * Index of the shown episode inside playlist, or -1 when none is shown yet; it is saved under
     * the key Track so a recreated activity can show the same episode.
     */
    private int trackIndex = -1;
    /**
     * Mode used by the play button and the Play context entry; onStart replaces this default with
     * the value from PodcastPreferences.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Field initializers run during construction, so this handler uses the main thread's looper;
     * the DELETED branch posts its delayed status restore through it.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    /**
     * Set true only in onServiceConnected, after the binder has yielded a non-null service.
     */
    private boolean audioServiceBound;
    /**
     * Set as soon as bindService is called, before the connection callback arrives; onStart checks
     * it together with audioServiceBound so a pending bind is not repeated, and onStop unbinds
     * when either flag is set.
     */
    private boolean audioServiceBindRequested;
    private boolean cacheServiceBound;
    /**
     * Set when onStart starts and binds the cache service, so a second onStart before the
     * connection arrives does not start and bind it again; onStop clears it only if the bind had
     * completed.
     */
    private boolean cacheServiceStarted;
    /**
     * Both service references come only from the connection callbacks and are nulled in
     * onServiceDisconnected and onStop, so every use must allow for null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Driven only through stopBlink, which calls start on it, and startBlink, which calls stop on
     * it; the BlinkRunnable it receives toggles the current-time view.
     */
    private BlinkTimer blinker = new BlinkTimer(new BlinkRunnable());
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Fixed at true, so onCreateOptionsMenu keeps the share item and shows it as an action.
     */
    private boolean showShare = true;

    /**
     * Looks the seek bar up on first use and again after onStop has cleared the field; callers
     * must still check for null because the layout may lack R.id.seekbar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
   }

    /**
     * Applies the position saved in the cache for fileName. A saved value of 0 or less leaves the
     * bar and time text as they are, so a caller that wants 0:00 in that case must reset first, as
     * the STATE_CHANGED handler does.
     */
    private void restoreProgress(String fileName) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(fileName);
            if ((progress > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            }
        }
    }

    /**
     * Finds the view lazily and skips the update when the layout has no such view.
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
     * Same lazy lookup as setCurrentTime, for the total-duration text.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Shows or hides the download, cancel and delete options-menu items for the shown episode. The
     * menu is rebuilt only when at least one visibility actually changed. Without a cache service
     * or playlist, all three items are hidden.
     */
    private void updateDownloadItems() {
        boolean invalidate = false;

        if ((cacheService != null) && (playlist != null)) {
            String fileName = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            // An episode is on demand when it is remote and not yet in the cache; a local file or
            // a cached remote episode gives false, which hides both download and cancel.
            boolean onDemand = (item != null && item.isRemote() && !cacheService.isCacheAvailable(fileName));

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                // Download shows only for an on-demand episode whose cache state is none of
                // QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; for example, a remote uncached
                // episode in state PAUSED shows it.
                boolean shouldBeVisible = onDemand && canDownload(fileName);

                if (visible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    invalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Cancel shows here only while the cache state is DOWNLOADING.
                boolean shouldBeVisible = onDemand && isDownloading(fileName);

                if (visible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    invalidate = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                // Delete depends only on cache availability, not on whether the episode is remote.
                boolean shouldBeVisible = cacheService.isCacheAvailable(getCurrentFileName());

                if (visible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    invalidate = true;
                }
            }
        } else {
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }

            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }

            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
       }

        // Skipping the rebuild when nothing changed means frequent PROGRESS broadcasts do not
        // rebuild the menu each time.
        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shows the cache's state label for fileName; with no cache service, the status text is left
     * unchanged.
     */
    private void updateStatus(String fileName) {
        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getState(fileName);
            setStatusText(state);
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
     * Returns the shown episode's uri, which the cache service and every broadcast use as the file
     * key. The result is the empty string when there is no playlist or when trackIndex selects no
     * item.
     */
    private String getCurrentFileName() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            return ((item != null) ? item.uri : "");
        }
        
        return "";
    }
    
    /**
     * STOPPED and READY clear the status text; every other state shows its label from getLabel, so
     * the state passed in must be non-null.
     */
    private void setStatusText(CacheItem.CacheState state) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            if ((state == CacheItem.CacheState.STOPPED) || (state == CacheItem.CacheState.READY)) {
                statusTextView.setText("");
            } else {
                statusTextView.setText(state.getLabel(this));
            }
        }
    }

    private void setStatusMessage(String message) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(message);
        }
    }

    /**
     * Requiring a non-empty name means the empty string that getCurrentFileName returns when
     * nothing is shown never counts as a match.
     */
    private boolean isCurrentFile(String fileName) {
        return (fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFileName());
    }
    
    /**
     * Returns the cache's state unless it is NONE, in which case defaultState is used. With no
     * cache service the state counts as NONE, so resolveState(f, PLAYING) then gives PLAYING.
     */
    private CacheItem.CacheState resolveState(String fileName, CacheItem.CacheState defaultState) {
        CacheItem.CacheState state = (cacheService == null) ? CacheItem.CacheState.NONE : cacheService.getState(fileName);
        if (state == CacheItem.CacheState.NONE) {
            return defaultState;
        }
        return state;
    }

    /**
     * Returns false without a cache service; otherwise true only for the DOWNLOADING state.
     */
    private boolean isDownloading(String fileName) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = cacheService.getState(fileName);
        
        return (state == CacheItem.CacheState.DOWNLOADING);
    }
    
    /**
     * Allows a download in every cache state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING,
     * so NONE, PAUSED, STREAMING, CANCELLED or ERROR each allow one; without a cache service it
     * returns false.
     */
    private boolean canDownload(String fileName) {
        if (cacheService == null) {
            return false;
        }
        
        CacheItem.CacheState state = cacheService.getState(fileName);
        
        return ((state != CacheItem.CacheState.QUEUED)
                && (state != CacheItem.CacheState.DOWNLOADING)
                && (state != CacheItem.CacheState.DOWNLOADED)
                && (state != CacheItem.CacheState.PLAYING)
        );
    }
    
    /**
     * Counts a file as queued while it is waiting or already downloading; onCreateContextMenu and
     * onPrepareOptionsMenu use this to offer cancel.
     */
    private boolean isQueued(String fileName) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = cacheService.getState(fileName);
        
        return ((state == CacheItem.CacheState.QUEUED)
                || (state == CacheItem.CacheState.DOWNLOADING));
    }
    
    /**
     * Like the other helpers, treats a missing cache service as state NONE.
     */
    private CacheItem.CacheState getCacheState(String fileName) {
        if (cacheService != null) {
            return cacheService.getState(fileName);
        }
        return CacheItem.CacheState.NONE;
    }
    
    /**
     * Compares the playlist's own current index with the shown index, without asking the service.
     */
    private boolean isCurrentTrack() {
        return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
    }
    
    /**
     * True only when the service plays this same playlist and its track index equals the shown
     * one; pausePlayback, setupSeekBar and the seek listener repeat this test inline.
     */
    private boolean isCurrentTrackPlaying() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex));
    }
    
    /**
     * A looser test than isCurrentTrackPlaying: the service's playlist is this playlist, whatever
     * track it is on.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows the go-to item only when the service plays this playlist and the playlist's current
     * index differs from the shown one. For example, a current index of 4 while track 2 is shown
     * makes it visible. The menu is rebuilt only on a visibility change.
     */
    private void updateGotoItem() {
        if (goToItem == null) {
            return;
        }

        boolean isVisible = goToItem.isVisible();
        boolean shouldBeVisible = ((audioService != null) && (trackIndex != -1) && isPlayingCurrentPlaylist() && !isCurrentTrack());

        if (isVisible != shouldBeVisible) {
            goToItem.setVisible(shouldBeVisible);
            supportInvalidateOptionsMenu();
        }
    }
    
    /**
     * Reads the seek bar fresh from the layout, then fills it from the live player when the
     * service has prepared this very track, or otherwise from the position saved in the cache. It
     * also installs the drag listener and sets the play and pause buttons. Nothing happens while
     * audioService is null.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        
        if (seekBar != null && audioService != null) {
            boolean playingCurrent = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex));

            // Live case: the max and position come from the service, and the once-a-second updater
            // is started only while playing, so a paused track shows a fixed position.
            if (audioService.isPrepared() && playingCurrent) {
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

                // A duration of 0 or less shows 0:00 rather than formatting a non-positive value.
                setTotalTime((duration > 0) ? TimeFormatter.formatTime(duration) : "0:00");

                if (audioService.isPlaying()) {
                    // Starts the once-a-second refresh; seekUpdater then reposts itself for as
                    // long as the service keeps playing.
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            } else {
                // When the track is not this one or is not yet prepared, the bar shows the cache's
                // saved position, or 0 when nothing positive is saved. It also stays at 0 when
                // there is no cache service or item.
                int position = 0;
                AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
                
                if ((cacheService != null) && (item != null)) {
                    position = cacheService.getProgress(item.uri);
                    
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(position);
                }
            }
            
            // Only user drags act, and only while the service is bound. A drag seeks the service
            // when it plays this very track, and in every case updates the time text and saves the
            // position in the cache. A drag on a stopped episode therefore sets the SEEK_TO that
            // the next playTrack sends.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        boolean playingCurrent = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex));
            
                        if (playingCurrent) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFileName(), progress);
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
            
            // Pause shows only when the service is playing and the track is this very one.
            updatePlayButtons(audioService.isPlaying() && playingCurrent);
        }
    }
    
    /**
     * Each run copies the service position into the bar, but only for this very track. It reposts
     * only while the service reports playing, so pausing or stopping ends the loop. The loop also
     * ends once onStop has nulled seekBar or audioService.
     */
    private final Runnable seekUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean playingCurrent = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex));

                if (playingCurrent) {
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
     * Puts the bar and time text back to 0 without touching the position saved in the cache.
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
     * Calls start on the blinker; syncPlaybackState and the STATE_CHANGED handler use this for the
     * Paused state.
     */
    private void stopBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }
    
    /**
     * Each run shows or hides the current-time view according to blinkVisible, then flips the
     * flag; it does nothing until the view has been looked up.
     */
    private class BlinkRunnable implements Runnable {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                
                blinkVisible = !blinkVisible;
            }
        }
    }
    
    /**
     * Calls stop on the blinker and leaves the current-time view visible. It is used for the
     * Playing, Stopped and Preparing states and from onDestroy, and does nothing before the time
     * view has been looked up.
     */
    private void startBlink() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Returns the bar's progress, or 0 without a seek bar; playTrack sends this as the start
     * position.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }
    
    /**
     * Acts only when the service plays this very track: it first marks the file PAUSED in the
     * cache, then sends the PAUSE action, and leaves any other track alone.
     */
    private void pausePlayback() {
        boolean playingCurrent = (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex);

        if (playingCurrent) {
            if (cacheService != null) {
                cacheService.setState(getCurrentFileName(), CacheItem.CacheState.PAUSED);
            }

            startService(new Intent("com.mivorio.dev476632.app434497.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Starts the shown episode. It hands the playlist to a bound service, then branches: local
     * files and assets play at once, and a remote episode plays from the cache when cached,
     * streams when playMode is STREAM, or otherwise is queued for download with startDownload's
     * second argument true. Each play path stores the seek bar position in the cache and sends it
     * as SEEK_TO. A missing playlist or invalid trackIndex does nothing.
     */
    private void playTrack(PlayMode playMode) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }

            final AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                // Local files and assets do not consult the cache service, so this path works
                // before the cache is bound.
                if (item.isLocalFile() || item.isAsset()) {
                    Intent i = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    i.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);

                    int seekTo = getSeekProgress();
                    i.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
                    if (cacheService != null) {
                        cacheService.setProgress(item.uri, seekTo);
                    }
                    setStatusText(CacheItem.CacheState.PLAYING);

                    startAudioService(i);
                } else if (!item.isLiveStream() && item.isRemote()) {
                    // Every decision for a remote item below needs the cache service; without it
                    // only a toast is shown.
                    if (cacheService != null) {
                        if (cacheService.isCacheAvailable(item.uri)) {
                            Intent i = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            i.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                            i.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);

                            int seekTo = getSeekProgress();
                            i.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
                            cacheService.setProgress(item.uri, seekTo);
                            // The status is STREAMING when the service's current item is this file
                            // and the service reports streaming, and PLAYING otherwise.
                            setStatusText((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);

                            startAudioService(i);
                        } else {
                            // When the file is not cached, STREAM mode plays straight from the
                            // remote uri. Any other mode downloads first when canDownload allows
                            // it, and does nothing when it does not.
                            if (playMode == PlayMode.STREAM) {
                                Intent i = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                i.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                                i.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);

                                int seekTo = getSeekProgress();
                                i.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
                                cacheService.setProgress(item.uri, seekTo);
                                // If the service already holds this file, the status is PLAYING
                                // when it plays from the cache and STREAMING otherwise; for any
                                // other file the status is STREAMING.
                                setStatusText((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) ? (audioService.isPlayingFromCache() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING) : CacheItem.CacheState.STREAMING);

                                startAudioService(i);
                            } else if (canDownload(item.uri)) {
                                String fileName = item.uri;

                                if ((fileName != null) && (fileName.length() > 0)) {
                                    // The download path needs external storage. Without it, or
                                    // when startDownload returns false, a long toast reports the
                                    // problem; the seek position has already been stored before
                                    // the download starts.
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        cacheService.setProgress(item.uri, getSeekProgress());
                                        if (!cacheService.startDownload(fileName, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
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
     * Offers streaming unless the file is already streaming, downloading, downloaded, playing or
     * paused; QUEUED, NONE and the remaining states allow it, and no cache service gives false.
     */
    private boolean canStream(String fileName) {
        if (cacheService == null) {
            return false;
        }
        
        CacheItem.CacheState state = cacheService.getState(fileName);
        
        return ((state != CacheItem.CacheState.STREAMING)
                && (state != CacheItem.CacheState.DOWNLOADING)
                && (state != CacheItem.CacheState.DOWNLOADED)
                && (state != CacheItem.CacheState.PLAYING)
                && (state != CacheItem.CacheState.PAUSED)
        );
    }

    /**
     * Brings the buttons, blink and status text into line with the service after showTrack, using
     * the same state table as the STATE_CHANGED branch of AudioServiceReceiver. When the service
     * is on another track, only the buttons and blink are reset, and the status text stays as
     * updateStatus set it.
     */
    private void syncPlaybackState() {
        if (audioService == null) {
            return;
        }
        if (!isCurrentTrackPlaying()) {
            updatePlayButtons(false);
            startBlink();
            return;
        }

        updatePlayButtons(audioService.isPlaying());

        AudioService.PlaybackState audioState = audioService.getPlaybackState();

        CacheItem.CacheState cacheState = null;
        // Playing refreshes the seek bar from the service and calls startBlink; a NONE cache state
        // falls back to PLAYING.
        if (audioState == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            startBlink();
            cacheState = resolveState(getCurrentFileName(), CacheItem.CacheState.PLAYING);
        } else if (audioState == AudioService.PlaybackState.Paused) {
            // Paused is shown as PAUSED whatever the cache reports.
            stopBlink();
            cacheState = CacheItem.CacheState.PAUSED;
        } else if (audioState == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            startBlink();
            cacheState = resolveState(getCurrentFileName(), CacheItem.CacheState.STOPPED);
        } else if (audioState == AudioService.PlaybackState.Preparing) {
            startBlink();

            if (playlist != null) {
                final AudioItem item = playlist.getItem(trackIndex);

                if (item != null && item.isRemote()) {
                    if ((cacheService == null) || !cacheService.isCacheAvailable(item.uri)) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }

            return;
        }

        if (cacheState != null) {
            setStatusText(cacheState);
        }
    }

    /**
     * Handles playback broadcasts from the audio service. It acts on state changes only when they
     * concern player type 2 on this screen's track, and treats any other state change as a sign
     * that this episode is not the one playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev476632.app434497.extra.CURRENT_ITEM");

                // Another player type, a missing playlist or item, or a current index or item that
                // differs from the shown track means the broadcast is about other audio. The bar
                // is reset to 0 and then the cache position is reapplied, so an episode with no
                // saved position shows 0:00.
                if ((playerType != 2) || (playlist == null) || (currentItem == null) || (playlist.getCurrentIndex() != trackIndex) || !currentItem.isSameAs(playlist.getCurrentItem())) {
                    resetSeekBar();
                    restoreProgress(getCurrentFileName());
                    updatePlayButtons(false);
                    startBlink();

                    return;
                }

                // valueOf needs the STATE extra to name a PlaybackState constant; a null or
                // unknown name throws.
                final AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(state);

                // Pause shows only for Playing; Paused, Stopped and Preparing all show the play
                // button.
                updatePlayButtons(audioState == AudioService.PlaybackState.Playing);

                CacheItem.CacheState cacheState = null;
                if (audioState == AudioService.PlaybackState.Playing) {
                    setupSeekBar();
                    startBlink();
                    // A NONE cache state falls back to PLAYING, so a file the cache does not track
                    // still gets a status.
                    cacheState = resolveState(getCurrentFileName(), CacheItem.CacheState.PLAYING);
                } else if (audioState == AudioService.PlaybackState.Paused) {
                    stopBlink();
                    cacheState = CacheItem.CacheState.PAUSED;
                } else if (audioState == AudioService.PlaybackState.Stopped) {
                    resetSeekBar();
                    startBlink();
                    // Stopped clears the bar to 0 without changing the position saved in the
                    // cache.
                    cacheState = resolveState(getCurrentFileName(), CacheItem.CacheState.STOPPED);
                } else if (audioState == AudioService.PlaybackState.Preparing) {
                    startBlink();

                    final AudioItem item = playlist.getItem(trackIndex);

                    if (item != null && item.isRemote()) {
                        if ((cacheService == null) || !cacheService.isCacheAvailable(item.uri)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }

                    return;
                }

                if (cacheState != null) {
                    setStatusText(cacheState);
                }

                // The go-to item is refreshed only after Playing; the Preparing branch has already
                // returned.
                if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                    updateGotoItem();
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are matched by file uri rather than by track index. Each one moves the
                // bar and time text and is saved in the cache, so the cache holds the last
                // reported position.
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                
                if (isCurrentFile(fileName)) {
                    int position = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
                    
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    
                    if (cacheService != null) {
                        cacheService.setProgress(fileName, position);
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track only when it plays this playlist; showTrack
                // then changes trackIndex, so later broadcasts are matched against the new track.
                int tempTrack = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1);
                
                if (tempTrack != trackIndex && isPlayingCurrentPlaylist()) {
                    showTrack(tempTrack);
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
                // Shows ERROR only while the service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to FileDownloader broadcasts whose FROM_URI equals the shown episode's uri; null and
     * empty uris are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                
                if ((fileName != null) && (fileName.length() > 0)) {
                    if (fileName.equals(getCurrentFileName())) {
                        long progress = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.TOTAL_BYTES", 0);
                        
                        // With a known total, the text shows both sizes and the bar is sized from
                        // the totals, hiding itself once current reaches max. With a total of 0 or
                        // missing, only the downloaded size is shown and the bar is left as it
                        // was. For example, progress equal to total gives current equal to max, so
                        // the bar is hidden.
                        if (total > 0) {
                            setStatusMessage(TimeFormatter.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                            int max = TimeFormatter.toProgressValue(total);
                            int current = TimeFormatter.toProgressValue(progress);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(current);
                                downloadProgress.setVisibility((current < max) ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }
                        // The items are refreshed on every progress broadcast, but
                        // updateDownloadItems rebuilds the menu only when a visibility changes.
                        updateDownloadItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                
                if ((fileName != null) && (fileName.length() > 0)) {
                    if (fileName.equals(getCurrentFileName())) {
                        // Cancelled and failed downloads both hide the bar and refresh the menu
                        // items, so download can be offered again when the cache state allows it.
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                
                if ((fileName != null) && (fileName.length() > 0)) {
                    if (fileName.equals(getCurrentFileName())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                        
                        // A non-empty ERROR_MESSAGE is shown through the error_message format;
                        // otherwise the generic ERROR label is used.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateDownloadItems();
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts about the shown episode's uri. A LOADED broadcast instead names a
     * cache data file, and refreshes the menu items when it is either of the two files this screen
     * sets up.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                
                if ((fileName != null) && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast11105_cache.dat"))) {
                    updateDownloadItems();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                
                if ((fileName != null) && (fileName.length() > 0)) {
                    if (fileName.equals(getCurrentFileName())) {
                        updateDownloadItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike, because in both cases the
                // episode now counts as cached.
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                
                if ((fileName != null) && (fileName.length() > 0)) {
                    if (fileName.equals(getCurrentFileName())) {
                        // Hiding the bar and refreshing the items first lets the delete item
                        // appear; the status then shows DOWNLOADED, and the state is stored in the
                        // cache.
                        hideDownloadProgress();
                        updateDownloadItems();
                        setStatusText(CacheItem.CacheState.DOWNLOADED);
                        
                        if ((cacheService != null) && (playlist != null)) {
                            // -1 marks that no player position is known. With a service on this
                            // track, the position and the new state are saved together in one call.
                            int progress = -1;
                            
                            if (isCurrentTrackPlaying()) {
                                progress = audioService.getPosition();
                            }
                            
                            if (progress != -1) {
                                cacheService.setProgressWithState(fileName, progress, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                cacheService.setState(fileName, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                
                if ((fileName != null) && (fileName.length() > 0)) {
                    if (fileName.equals(getCurrentFileName())) {
                        setStatusMessage(context.getString(R.string.status_deleted));

                        if (handler != null) {
                            // The delay keeps the deleted message on screen for 4500 ms. The
                            // status shown afterwards prefers the service's playing or paused
                            // state over the cache's state, and the menu items are refreshed at
                            // the same time.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Restore the status text after the "deleted" message
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheItem.CacheState.PAUSED);
                                        } else if (cacheService != null) {
                                            setStatusText(cacheService.getState(getCurrentFileName()));
                                        }
                                    } else if (cacheService != null) {
                                        setStatusText(cacheService.getState(getCurrentFileName()));
                                    }
                                    updateDownloadItems();
                                }
                            }, 4500);
                        }
                        
                        Toast.makeText(Podcast11105_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                
                if ((fileName != null) && (fileName.length() > 0)) {
                    if (fileName.equals(getCurrentFileName())) {
                        // A cancel reported by the cache is handled like the downloader's, except
                        // that the progress bar is not hidden here.
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        updateDownloadItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                
                if ((fileName != null) && (fileName.length() > 0)) {
                    if (fileName.equals(getCurrentFileName())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                        
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.CacheState.ERROR);
                        }
                        // As in the downloader's error branch, but the progress bar is left as it
                        // is.
                        updateDownloadItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                
                if ((fileName != null) && (fileName.length() > 0)) {
                    if (fileName.equals(getCurrentFileName())) {
                        String status = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATUS");
                        
                        if (status != null) {
                            // valueOf needs STATUS to name a CacheState constant, and an unknown
                            // name throws; a missing extra is skipped by the null check above.
                            CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);

                            setStatusText(state);
                            updateDownloadItems();
                        }
                    }
                }
             }
        }
    }

    /**
     * Applies one tint to the play and pause icons and to five text views. A value of -1 asks for
     * the theme's toolbar text color, and if the theme has no toolbar_theme, iconColor keeps its
     * previous value. Any other value is used as it is.
     */
    private void setToolbarColor(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                iconColor = swatchColor;
            }
        } else {
            iconColor = swatchColor;
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each icon's shape and replaces its colors with iconColor.
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(iconColor);
        tv = (TextView) findViewById(R.id.status_text);
        if (tv != null) tv.setTextColor(iconColor);
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(iconColor);
        tv = (TextView) findViewById(R.id.track_text);
        if (tv != null) tv.setTextColor(iconColor);
        tv = (TextView) findViewById(R.id.date_text);
        if (tv != null) tv.setTextColor(iconColor);
    }

    /**
     * Swaps the visible button and points the shared buttons container at the matching listener,
     * so a tap on the container pauses while playing and plays otherwise. Each view is looked up
     * once and kept.
     */
    private void updatePlayButtons(boolean playing) {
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
     * Switches the screen to the episode at trackIndex and repaints it. With no playlist, or an
     * index with no item, it returns before trackIndex changes, so the previous episode stays
     * shown. Order matters: the cached status and progress are drawn first, and syncPlaybackState
     * runs last so a live player state overrides them.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);

        if (item == null) {
            return;
        }

        this.trackIndex = trackIndex;

        String title = item.title, description = item.description, artistName = "";
        String releaseDate = "";

        // A parsable date is shown relative to now, to the minute and abbreviated; an unparsable
        // one is shown as its raw text, and a missing or empty one hides the date view.
        if ((item.date != null) && (item.date.length() > 0)) {
            String dateTimeText = item.date;
            Date date = DateParser.parse(dateTimeText); 
            Date now = new Date();

            if (date != null) {
                releaseDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                releaseDate = dateTimeText;
            }
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);

        if (titleText != null) {
            titleText.setText(title);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if ((this.trackIndex != -1) && (playlist != null)) {
            // The position is shown one-based: trackIndex 2 in a 10-item playlist formats x_of_y
            // with 3 and 10.
            String test = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(test);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }

        TextView releaseDateText = (TextView) findViewById(R.id.date_text);
        if ((releaseDate != null) && (releaseDate.length() > 0)) {
            if (releaseDateText != null) {
                releaseDateText.setText(releaseDate);
                releaseDateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (releaseDateText != null) {
                releaseDateText.setVisibility(View.GONE);
            }
        }

        TextView descriptionText = (TextView) findViewById(R.id.description_text);

        if (descriptionText != null) {
            // A null description shows the no_description string; an empty one is shown as empty.
            descriptionText.setText((description == null) ? getString(R.string.no_description) : description);
        }

        TextView artistHeaderTextView = (TextView) findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);
        
        // artistName is set to the empty string above and never changed, so this takes the else
        // branch and hides the artist views.
        if (artistName.length() > 0) {
            if (artistHeaderTextView != null) {
                artistHeaderTextView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
                artistTextView.setText(artistName);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeaderTextView != null) {
                artistHeaderTextView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }

        // Update status
        updateStatus(item.uri);

        // The progress bar stays visible only while the cache reports DOWNLOADING, so moving to
        // another episode hides a bar left over from the previous one.
        if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // A positive item.duration sets the total text through formatSeconds and sets the bar max
        // scaled by 1000, in the same units as positions, so 1800 gives a max of 1,800,000. The
        // int product stays exact only for durations up to 2,147,483. A zero duration leaves both
        // the text and the max unchanged.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // ProgressBar clamps progress to its max, so restoring after the max has been set keeps a
        // saved position that lies beyond the old max.
        restoreProgress(item.uri);

        updateGotoItem();
        updateDownloadItems();

        syncPlaybackState();

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(AppUtils.getAppName(this, colorTheme)).append(")");
    }

    /**
     * Both listeners are built once; onCreate attaches them to the two image buttons, and
     * updatePlayButtons swaps them on the buttons container.
     */
    private final View.OnClickListener playClickListener = new PlayClickListener();
    private final View.OnClickListener pauseClickListener = new PauseClickListener();
    
    /**
     * Plays with the mode that onStart read from the preferences.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only when the service is on this very track, as pausePlayback checks.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Starts the service with the given play intent and, on the first call, binds with the same
     * intent. When already bound it only refreshes the seek bar, because onServiceConnected does
     * that refresh after a first bind.
     */
    private void startAudioService(Intent intent) {
        // Make service run in background

        startService(intent);

        // Bind to service, we need its binder

        if (!audioServiceBound) {
            audioServiceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * On connection it takes the service from the binder, refreshes the seek bar, and settles
     * which playlist both sides use. A null service reference returns at once, leaving
     * audioServiceBound false.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();

            if (audioService == null) {
                return;
            }

            audioServiceBound = true;

            setupSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service counts as holding a playlist only when that playlist is non-empty.
                boolean currentPlaylistPlaying = (servicePlaylist != null) && (servicePlaylist.size() != 0);

                if (currentPlaylistPlaying) {
                    // With the same playlist, the service's instance replaces the local one, so
                    // both share one object and one current index. A different playlist is
                    // replaced by this one only when it is not preparing, playing or paused, so
                    // other audio in progress is not cut off.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else if ((servicePlaylist.state != AudioService.PlaybackState.Preparing)
                            && (servicePlaylist.state != AudioService.PlaybackState.Playing)
                            && (servicePlaylist.state != AudioService.PlaybackState.Paused)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu so onPrepareOptionsMenu can use the newly bound
                // service.
                supportInvalidateOptionsMenu();

                // Repaint state for the track item

                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)) {
                    // When this track is the paused current item of the service, the paused blink
                    // is started.
                    if ((audioService.state == AudioService.PlaybackState.Paused)) {
                        AudioItem item = playlist.getCurrentItem();

                        if ((item != null) && (item.isSameAs(audioService.getCurrentItem()))) {
                            stopBlink();
                        }
                    }
                }
            } else {
                // Without a local playlist, the service's playlist is adopted only if it is
                // non-empty, has player type 2, and belongs to this activity: its
                // activityClassName equals this class name or its ownerName is contained in it.
                // showTrack then shows its current track.
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2)) {
                    String activityClassName = getClass().getName();
                    boolean isOwnPlaylist = activityClassName.equals(servicePlaylist.activityClassName) || activityClassName.contains(servicePlaylist.ownerName);

                    if (isOwnPlaylist) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The system calls this when the connection is lost; clearing both fields makes later
            // calls skip the service work.
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * On connection it points the cache at audio_cache.dat, preloads Podcast11105_cache.dat, then
     * paints the shown episode's cache status, saved position and menu items. cacheServiceBound
     * becomes true even when the binder yields null, so onStop still unbinds.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            if (cacheService != null) {
                cacheService.setActiveFile("audio_cache.dat");
                cacheService.preloadFile("Podcast11105_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        updateStatus(item.uri);

                        // The saved position is restored only when the service is not on this very
                        // track, so it does not overwrite the live position that setupSeekBar
                        // shows.
                        boolean isPlaying = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex);

                        if ((audioService == null) || !isPlaying) {
                            restoreProgress(item.uri);
                        }
                    }

                    updateDownloadItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11105_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A swatch of -1 leaves both header backgrounds untouched. The icon color, including -1, goes
     * on to setToolbarColor, where -1 means the theme's toolbar text color. The iconColor
     * parameter hides the field of the same name inside this method.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
            controlsView = (LinearLayout) findViewById(R.id.episode_header);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }

        setToolbarColor(iconColor);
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Sets up the layout and the controls once; the playlist and services are attached later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
 
        setToolbarTitle(R.string.Podcast11105_activity_title);

        // Inflating removes the stub from the view tree and puts episode_controls in its place, so
        // later lookups find the inflated views.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // -1 equals View.NO_ID, so the inflated root keeps whatever id its own layout gives
            // it.
            stub.setInflatedId(-1);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing either button or the container opens the context menu built in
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

        // Looks the index up once per instance; showTrack passes it to getAppName.
        if (colorTheme == -1) {
            colorTheme = AppUtils.getActivityIndex(Podcast11105_Episode.this, "com.mivorio.dev476632.app434497.Podcast11105");
        }

        // Restore saved instance

        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when the key is missing. onStart shows any kept trackIndex
            // other than -1.
            trackIndex = savedInstanceState.getInt("Track");

            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }

        if ((playlist != null) && (trackIndex == -1)) {
            Intent i = getIntent();

            if (i != null) {
                int playlistTrackIndex = i.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast11105_PlaylistManager.getCurrentPlaylist();
                showTrack(playlistTrackIndex);
            }
        }

        // Setup AdView

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 makes setToolbarColor take the theme's toolbar text color.
        setToolbarColor(-1);
    }

    /**
     * Adds an entry only when its id is not already present, so each id appears at most once in
     * the menu.
     */
    private static void addMenuItem(ContextMenu menu, int menuItemId, int titleResId) {
        if (menu.findItem(menuItemId) == null) {
            menu.add(0, menuItemId, 0, titleResId);
        }
    }

    /**
     * Builds the long-press menu from the shown episode's cache and playback state, setting only
     * the header title until both the cache service and the playlist exist. A remote uncached
     * episode gets download, cancel, stream, pause and stop choices; any other episode gets play,
     * pause and stop. Rewind and delete are considered after either branch.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((cacheService == null) || (playlist == null)) {
            return;
        }

        final AudioItem item = playlist.getItem(trackIndex);

        if ((item != null) && (item.isRemote()) && !cacheService.isCacheAvailable(getCurrentFileName())) {
            boolean canDownload = downloadEnabled && canDownload(getCurrentFileName());
            
            if (canDownload) {
                addMenuItem(menu, MENUITEM_ID_DOWNLOADANDPLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, MENUITEM_ID_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isQueued(getCurrentFileName())) {
                addMenuItem(menu, MENUITEM_ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }
            boolean canStream = canStream(getCurrentFileName());

            if (canStream) {
                addMenuItem(menu, MENUITEM_ID_STREAM, R.string.audio_context_menu_stream);
            }
            // isCurrentTrackPlaying checks audioService for null first, so these calls run only
            // with a bound service.
            if (isCurrentTrackPlaying() && (audioService.isPlaying())) {
                addMenuItem(menu, MENUITEM_ID_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, MENUITEM_ID_STOP, R.string.audio_context_menu_stop);
            }
        } else {
            // With no service, isCurrentTrackPlaying is false, so the play entry is added and
            // audioService is not dereferenced.
            if (audioService == null) {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, MENUITEM_ID_PLAY, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, MENUITEM_ID_PLAY, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying())) {
                    addMenuItem(menu, MENUITEM_ID_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENUITEM_ID_STOP, R.string.audio_context_menu_stop);
                }
            }
        }

        // Rewind is offered whenever the bar is past 0, even if the service is on another track;
        // the handler checks the playlist before acting.
        if ((seekBar != null) && (seekBar.getProgress() > 0)) {
            addMenuItem(menu, MENUITEM_ID_REWIND, R.string.audio_context_menu_rewind);
        }

        // cacheService is non-null here because of the early return above.
        if (cacheService.isCacheAvailable(getCurrentFileName())) {
            addMenuItem(menu, MENUITEM_ID_DELETE_FILE_FOR_LIST_ITEM, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Carries out a context menu choice. Download, download-and-play and delete fall back to
     * service intents carrying the uri in FROM_URI when the cache is not bound; cancel needs the
     * bound service and does nothing otherwise.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENUITEM_ID_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFileName(), false);
                } else {
                    Intent i = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFileName());
                    i.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;
                
            case MENUITEM_ID_DOWNLOADANDPLAY:
                // Download-and-play needs a playlist item to build its playback PendingIntent;
                // without one nothing is started.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    
                    if (audioItem != null) {
                        // A fresh request code keeps this PendingIntent apart from others, because
                        // the system reuses an existing PendingIntent whose intent and request
                        // code match. The PendingIntent then goes to the cache service with the
                        // autoplay flag set.
                        int requestCode = RequestCodes.next();
                        PendingIntent playbackPending = Podcast11105.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentFileName(), false, true, playbackPending);
                        } else {
                            Intent i = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFileName());
                            i.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                            i.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", playbackPending);
                            startService(i);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
                
            case MENUITEM_ID_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileName());
                }
                return true;
                
            // Streams whatever the saved play mode says.
            case MENUITEM_ID_STREAM:
                playTrack(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
                
            case MENUITEM_ID_PLAY:
                playTrack(playMode);
                getActivityTitleForAnalytics();
                return true;
                
            case MENUITEM_ID_PAUSE:
                // The track is checked again because the service may have moved on since the menu
                // was built.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
                
            case MENUITEM_ID_STOP:
                // Stop is sent whenever the service plays this playlist, even when it is on
                // another track of it.
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(i);
                }
                return true;

            // Rewind seeks the service to 0 and zeroes the saved position of the playlist's
            // current item. The bar is reset only when the service is on the shown track, because
            // otherwise it shows another episode's saved position.
            case MENUITEM_ID_REWIND:
                if (isPlayingCurrentPlaylist()) {
                    audioService.seekTo(0);

                    if ((cacheService != null) && (playlist != null)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        boolean isPlaying = isCurrentTrackPlaying();
                        
                        if (isPlaying) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
                
            case MENUITEM_ID_DELETE_FILE_FOR_LIST_ITEM:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileName());
                } else {
                    Intent i = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFileName());
                    startService(i);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Inflates the options menu and keeps references to the items whose visibility
     * updateDownloadItems, updateGotoItem and onPrepareOptionsMenu change later.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShare) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the shown index under Track, the key that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    /**
     * Recomputes every toggled item each time the menu is prepared, using the same rules as
     * updateDownloadItems, except that cancel uses isQueued and so also shows while a download
     * waits in the queue.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set if the goto item is visible

        if (goToItem != null) {
            if ((playlist == null) || (audioService == null)) {
                goToItem.setVisible(false);
            } else {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();

                // The go-to item needs the service on this playlist and a playlist current index
                // that is set and differs from the shown one.
                goToItem.setVisible(isPlayingPlaylist && (currentTrack != -1) && (currentTrack != trackIndex));
            }
        }

        if (downloadEnabled && (cacheService != null) && (playlist != null)) {
            String fileName = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            boolean onDemand = (item != null && item.isRemote() && !cacheService.isCacheAvailable(fileName));

            if (downloadItem != null) {
                boolean enabled = onDemand && canDownload(fileName);
                
                downloadItem.setVisible(enabled);
            }

            if (cancelDownloadItem != null) {
                boolean enabled = onDemand && isQueued(fileName);
                
                cancelDownloadItem.setVisible(enabled);
            }

            if (deleteItem != null) {
                boolean enabled = cacheService.isCacheAvailable(getCurrentFileName());
                
                deleteItem.setVisible(enabled);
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

        return super.onPrepareOptionsMenu( menu);
    }

    /**
     * Handles the options menu. Share builds a plain-text message; rewind, stop, download, cancel
     * and delete mirror the context menu actions; go-to shows the playlist's current track;
     * preferences opens PodcastPreferences.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;

        switch (item.getItemId()) {
            case R.id.share:
                // Without a playlist the activity title is shared, and with a playlist but no item
                // at trackIndex the shared text is empty.
                String track = "";
                String file = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        track = audioItem.title;
                        
                        String album = audioItem.album;
                        String artist = audioItem.artist;
                        String date = audioItem.date;
                        
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasDate = (date != null) && (date.length() > 0);

                        // Builds title, then album, artist and date in brackets from whichever of
                        // them are present, then the uri. For example, title Ep 5, album Show,
                        // artist Host and no date give "Ep 5 (Show, Host) " followed by the uri. A
                        // date that does not parse is dropped, so when it is the only part the
                        // brackets stay empty.
                        if (hasAlbum || hasArtist || hasDate) {
                            track += " (";
                        
                            if (hasAlbum) {
                                track += album;
                                
                                if (hasArtist) {
                                    track += ", " + artist;
                                }
                                if (hasDate) {
                                    Date dateValue = DateParser.parse(date);
                                    
                                    if (dateValue != null) {
                                        track += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasArtist) {
                                track += artist;
                                
                                if (hasDate) {
                                    Date dateValue = DateParser.parse(date);
                                    
                                    if (dateValue != null) {
                                        track += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date dateValue = DateParser.parse(date);
                                
                                if (dateValue != null) {
                                    track += DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            
                            track += ")";
                        }
                        
                        track += " ";
                        track += audioItem.uri;
                    }
                    
                    file = track;
                }

                // ACTION_SEND with type text/plain lets any app that accepts shared text receive
                // the message, which is wrapped in the listening_to string.
                i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, file));
                startActivity(i);
                return true;
            case R.id.rewind:
                if (isPlayingCurrentPlaylist()) {
                    audioService.seekTo(0);

                    if ((cacheService != null) && (playlist != null)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        boolean isPlaying = isCurrentTrackPlaying();
                        
                        if (isPlaying) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case R.id.stop:
                if (isPlayingCurrentPlaylist()) {
                    i = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(i);
                }
                return true;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFileName(), false);
                } else {
                    i = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFileName());
                    i.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileName());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileName());
                } else {
                    i = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFileName());
                    startService(i);
                }
                return true;
            // Jumps to the playlist's current index, or shows a toast when there is no current
            // track or no playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();

                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                        return true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        return true;
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return true;
                }
            case R.id.preferences:
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadBanner(Podcast11105_Episode.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Attaches everything onStop detaches: it gets the playlist, shows the episode, reads the play
     * mode, binds the audio service, starts and binds the cache service, registers the three
     * receivers and fills the seek bar. On a first start setupSeekBar returns at once because
     * audioService is still null, and the connection callback calls it again later.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast11105_PlaylistManager.getCurrentPlaylist();
        }

        // Should we show a different track

        if (playlist != null) {
            int extraTrackIndex = -1;

            // A kept trackIndex, from an earlier start or a restored state, wins over the intent's
            // TRACK_INDEX extra.
            if (trackIndex != -1) {
                extraTrackIndex = trackIndex;
                showTrack(extraTrackIndex);
            } else {
                Intent i = getIntent();
                if (i != null) {
                    extraTrackIndex = i.getIntExtra("TRACK_INDEX", -1);

                    if (extraTrackIndex != -1) {
                        showTrack(extraTrackIndex);
                    }
                }
            }
        }
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;

            // The START intent with player type 2 is only bound here, not passed to startService.
            Intent i = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, getApplicationContext(), AudioService.class);
            i.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;

            // The cache service is started before it is bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT asks the system to treat the service as important to this
            // client.
            Intent i = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(i);

            bindService(i, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && (cacheService != null)) {
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.preloadFile("Podcast11105_cache.dat");
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so each start and stop cycle registers it exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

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

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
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

    /**
     * Undoes onStart in order. The cache index is saved while cacheService is still set, then both
     * services are unbound and the receivers unregistered, and two view references are dropped so
     * getSeekBar and the status helpers look them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save cache index

        AudioCacheService.requestSaveCache(this, cacheService);

        // Unbind audio service

        if (audioServiceBound || audioServiceBindRequested) {
            // The unbind also covers a bind still waiting for its callback. audioService is
            // cleared here because onServiceDisconnected is not called for an unbind the activity
            // requests itself.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
            audioService = null;
        }

        // Unbind cache service

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            // Clearing cacheServiceStarted lets the next onStart start and bind the cache service
            // again.
            cacheServiceStarted = false;
            cacheService = null;
        }

        // Unregister receiver

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clear strong references

        statusTextView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        // Calls startBlink, which stops the blinker and leaves the time view visible, before the
        // activity is destroyed.
        startBlink();
        super.onDestroy();
    }

    /**
     * A new intent for a running screen replaces the stored one, adopts the manager's current
     * playlist when there is one, and shows the track named by TRACK_INDEX. Without that extra the
     * shown track index stays, even if the playlist object has been replaced.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist newPlaylist = Podcast11105_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int playlistTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (playlistTrackIndex != -1) {
                showTrack(playlistTrackIndex);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
