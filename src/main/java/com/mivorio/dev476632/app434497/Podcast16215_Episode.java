/*
 * Shows one podcast episode from a playlist and lets the user play, pause, seek, stream, download,
 * delete or share it. In onStart the activity binds to an audio playback service and an audio
 * cache service and registers three local broadcast receivers; onStop undoes all of this, so every
 * helper must cope with either service being null while a bind is pending or after a stop.
 * showTrack fills the views for trackIndex and then asks the services for the cache state, the
 * saved position and the playback state. Playback, download and cache events arrive as broadcasts
 * and feed the same helpers that showTrack uses: updateStatusText, updateMenuItems, updateSeekBar
 * and updatePlayPauseButtons. This keeps the screen in step with what the services report.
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

public class Podcast16215_Episode extends MivorioActivity {

    private LocalBroadcastManager localBroadcastManager;

    @Override
    protected void setContentView() {
       setContentView(R.layout.audio_episode_main);
    }

    /**
     * Holds -1 until onCreate resolves the activity index once through AppUtils.getActivityIndex;
     * showTrack later passes it to AppUtils.getAppName.
     */
    int analyticsId = -1;

    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The "requested" flags are set before bindService returns. The connection callback arrives
     * later, so without them a second onStart could bind again while the first bind is still
     * pending. onStop clears the flags together with the bound flags so that the next onStart
     * binds afresh.
     */
    private boolean audioBindRequested;
    private boolean audioServiceBound;
    private boolean cacheBindingRequested;
    private boolean cacheServiceBound;
    private Playlist playlist;
    /**
     * Index of the shown episode in playlist, or -1 when no episode is shown. It is saved under
     * "Track" in onSaveInstanceState and read back in onCreate. showTrack changes it only after
     * the playlist returns an item for the new index.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable is
     * its only user here.
     */
    private static ParentChecker parentReachabilityChecker = new ParentChecker();

    /**
     * Starts as STREAM but onStart overwrites it from PodcastPreferences on every start. The play
     * button and the Play context entry use this mode, while the Stream context entry always
     * passes STREAM to playTrack.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Static switch read by onCreateContextMenu and onPrepareOptionsMenu; when false, neither menu
     * offers the download entries.
     */
    private static boolean downloadEnabled = true;

    /**
     * Created with the activity on the thread that builds it. The DELETED handler in the cache
     * receiver uses it to restore the status line after a delay.
     */
    private final Handler handler = new Handler();

    private TextView timeTotalText;
    private TextView timeCurrentText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;

    /**
     * Tint used for the control icons and header texts. applyTint replaces it with the theme's
     * toolbar text colour or a swatch colour, and it keeps this starting value when neither is
     * available.
     */
    private int tintColor = 0xdfffffff;

    /**
     * One instance of each listener is made up front, so updatePlayPauseButtons can swap the
     * listener on buttonsView as often as the playback state changes.
     */
    private Podcast16215_Episode.PlayClickListener playClickListener = new Podcast16215_Episode.PlayClickListener();
    private Podcast16215_Episode.PauseClickListener pauseClickListener = new Podcast16215_Episode.PauseClickListener();

    // Toggles the visibility of the current time on every tick.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The timer can tick before setCurrentTime has looked the view up, so ticks do nothing
            // until then. blinkVisible flips on every tick, so two ticks make one hidden-and-shown
            // cycle.
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Ids for the context menu entries built in onCreateContextMenu and dispatched in
     * onContextItemSelected; any other id goes to the superclass.
     */
    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ITEM_DOWNLOAD = 12;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_STREAM = 14;
    private static final int MENU_ITEM_PLAY = 15;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_REWIND = 18;
    private static final int MENU_ITEM_DELETE = 19;
    /**
     * statusText and seekBar are looked up lazily and nulled in onStop, so after a restart they
     * are found again in the current view hierarchy.
     */
    private TextView statusText;
    private SeekBar seekBar;
    private int toolbarColor;
    private boolean blinkVisible;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Options menu items captured in onCreateOptionsMenu. They stay null until the menu is first
     * inflated, which is why every method that toggles them checks for null first.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Fills the seekBar field on first use. Callers test the return value and then use the field
     * directly, relying on this call to have set it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * The cache service's state wins unless it is NONE. For example, a file stored as DOWNLOADED
     * that starts playing shows DOWNLOADED rather than PLAYING. Without a cache service the
     * playback fallback is always returned.
     */
    private CacheItem.CacheState resolveCacheStatus(String file, CacheItem.CacheState playState) {
        CacheItem.CacheState currentState = cacheService != null ? cacheService.getState(file) : CacheItem.CacheState.NONE;
        return currentState != CacheItem.CacheState.NONE ? currentState : playState;
    }

    /**
     * A color of -1 means "take the text colour of the toolbar theme attribute"; if the attribute
     * resolves to 0, the current tintColor is kept. onCreate calls this with -1 and
     * onToolbarSwatchReady calls it again with the swatch text colour. Each view is null-checked
     * because the controls come from an optional stub.
     */
    private void applyTint(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps the icon's own shape and alpha and replaces its colour with tintColor.
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(tintColor);
        }

        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(tintColor);
        }

        time = (TextView) findViewById(R.id.time_total);
        if (time != null) {
            time.setTextColor(tintColor);
        }

        TextView track = (TextView) findViewById(R.id.track_text);
        if (track != null) {
            track.setTextColor(tintColor);
        }

        TextView date = (TextView) findViewById(R.id.date_text);
        if (date != null) {
            date.setTextColor(tintColor);
        }
    }

    /**
     * startService comes first, so playback keeps running after this activity unbinds in onStop.
     * Binding happens only when not yet bound; when already bound no new onServiceConnected will
     * arrive, so the seek bar is refreshed here instead.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);

        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }

    }

    private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleResId) {
        // Menu.add allows duplicates, so only add the item when it isn't there yet.
        MenuItem existing = menu.findItem(id);
        if (existing == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleResId);
        }
    }

    /**
     * STOPPED and READY clear the line, and every other state shows its own label. The TextView is
     * looked up on first use and again after onStop has nulled it.
     */
    private void updateStatusText(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY) {
                statusText.setText(status.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * For free text that is not a CacheState label, such as buffering, byte progress or error
     * messages coming from broadcasts.
     */
    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Picks one of four outcomes for the shown item. Local files and assets play at once. Items
     * that are live streams or not remote are ignored. A cached remote item plays from the cache.
     * An uncached remote item either streams when the mode is STREAM or starts a download for any
     * other mode. Nothing happens without a playlist or a valid trackIndex.
     */
    private void playTrack(PlayMode playMode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // When bound, the service is pointed at this page's playlist and player type 2 before any
        // PLAY intent is sent, because the intent carries only an index into a playlist. If not
        // yet bound, onServiceConnected hands the playlist over instead.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
        }

        AudioItem currentItem = playlist.getItem(trackIndex);
        if (currentItem == null) {
            return;
        }

        if (currentItem.isLocalFile() || currentItem.isAsset()) {
            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            // Seek bar progress is in milliseconds, because showTrack sets the max to duration *
            // 1000. A bar at 90000 sends SEEK_TO 90000, which is 1:30. The same value is saved in
            // the cache service, so restoreCacheProgress can bring it back later.
            int seekTo = getSeekPosition();
            intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
            if (cacheService != null) {
                cacheService.setProgress(currentItem.uri, seekTo);
            }

            updateStatusText(CacheItem.CacheState.PLAYING);

            startAndBindAudio(intent);
            return;
        }

        // Local and asset items have already returned above. From here on only remote, non-live
        // items continue; anything else is ignored without feedback.
        if (currentItem.isLiveStream() || !currentItem.isRemote()) {
            return;
        }

        // Remote items need the cache service to decide between cache, stream and download, so
        // nothing plays while it is unbound; a toast explains this instead.
        if (cacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        if (cacheService.isCacheAvailable(currentItem.uri)) {
            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
            cacheService.setProgress(currentItem.uri, seekTo);

            CacheItem.CacheState status;
            // A cached copy normally shows PLAYING, but if the service is already streaming this
            // very file the label stays STREAMING.
            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                status = CacheItem.CacheState.STREAMING;
            } else {
                status = CacheItem.CacheState.PLAYING;
            }
            updateStatusText(status);

            startAndBindAudio(intent);
            return;
        }

        // Without a cached copy, STREAM mode plays over the network and labels it STREAMING. It
        // shows PLAYING only when the service reports that the current file is already playing
        // from the cache.
        if (playMode == PlayMode.STREAM) {
            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
            cacheService.setProgress(currentItem.uri, seekTo);

            CacheItem.CacheState status;
            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                status = CacheItem.CacheState.PLAYING;
            } else {
                status = CacheItem.CacheState.STREAMING;
            }
            updateStatusText(status);

            startAndBindAudio(intent);
        } else {
            // Every non-STREAM mode downloads instead of playing. canDownload blocks files that
            // are already queued, downloading, downloaded or playing, so a second request is never
            // issued for them.
            if (!canDownload(currentItem.uri)) {
                return;
            }

            String fromUri = currentItem.uri;
            if (fromUri == null || fromUri.length() <= 0) {
               return;
            }

            if (!StorageUtils.isExternalStorageAvailable()) {
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                return;
            }

            // The current seek position is saved before the download starts. A false return from
            // startDownload shows a toast, and success is reported later through the cache and
            // downloader broadcasts.
            cacheService.setProgress(currentItem.uri, getSeekPosition());
            if (!cacheService.startDownload(fromUri, true)) {
                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. The click listener on the surrounding buttons view
     * is swapped too, so a tap anywhere on it does the opposite of the current state: pause while
     * playing, play otherwise.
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
     * Returns false without a cache service. Otherwise it allows every state except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING, so NONE, CANCELLED and ERROR can be retried and even
     * STREAMING may be downloaded.
     */
    private boolean canDownload(String filename) {
        if (cacheService == null) {
           return false;
        }
        CacheItem.CacheState state = cacheService.getState(filename);
        return state != CacheItem.CacheState.QUEUED
                && state != CacheItem.CacheState.DOWNLOADING
                && state != CacheItem.CacheState.DOWNLOADED
                && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Fills the title, track count, date, description, cache status, duration and saved position
     * for the item at index, then refreshes the menus and the playback controls. An index with no
     * item returns before trackIndex changes, so the previous episode stays shown.
     */
    private void showTrack(int index) {
        if (playlist == null) {
            return;
        }

        // Set the current track.
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }

        this.trackIndex = index;

        String title = item.title;
        String description = item.description;
        String date = "";

        // A parseable date becomes an abbreviated relative span from now with minute resolution. A
        // date that cannot be parsed is shown as the raw string, and an empty or missing date
        // hides the date view below.
        String pubDate = item.date;
        if (pubDate != null && pubDate.length() > 0) {
            Date pubD = DateParser.parse(pubDate);
            Date now = new Date();
            if (pubD != null) {
                CharSequence dateOut = android.text.format.DateUtils.getRelativeTimeSpanString(pubD.getTime(), now.getTime(), android.text.format.DateUtils.MINUTE_IN_MILLIS, android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE | android.text.format.DateUtils.FORMAT_ABBREV_MONTH);
                date = dateOut.toString();
            } else {
                date = pubDate;
            }
        }

        TextView tv = (TextView) findViewById(R.id.title_text);
        if (tv != null) {
            tv.setText(title);
        }

        tv = (TextView) findViewById(R.id.track_text);
        // The string resource receives a 1-based position; for example, trackIndex 2 in a playlist
        // of 10 passes the arguments 3 and 10.
        int currentTrack = trackIndex;
        if (currentTrack != -1 && playlist != null) {
            String trackString = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
            if (tv != null) {
                tv.setText(trackString);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }

        tv = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (tv != null) {
                tv.setText(date);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }

        tv = (TextView) findViewById(R.id.description_text);
        if (tv != null) {
            // Only null is replaced with the no_description text; an empty description is shown as
            // it is.
            if (description == null) {
                description = getString(R.string.no_description);
            }

            tv.setText(description);
        }


        tv = (TextView) findViewById(R.id.artist_heading);
        View view = findViewById(R.id.artist_line);
        TextView artist = (TextView) findViewById(R.id.artist_text);
        String artistName = "";
        if (artistName.length() > 0) {
            if (tv != null) {
                tv.setVisibility(View.VISIBLE);
            }
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (artist != null) {
                artist.setText(artistName);
                artist.setVisibility(View.VISIBLE);
            }
        } else {
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (artist != null) {
                artist.setVisibility(View.GONE);
            }
        }

        String filename = item.uri;

        // Status and progress are refreshed only after the text views are filled. A progress bar
        // left visible by another episode is hidden unless this file is itself DOWNLOADING.
        updateCacheStatus(filename);

        if (getCacheStatus(filename) != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Set the total duration.
        if (item.duration > 0) {
            // item.duration is in seconds while the seek bar works in milliseconds: a duration of
            // 125 gives a max of 125000. A duration of 0 or less leaves the previous max and total
            // text in place.
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // Runs after setMax, because SeekBar clamps progress to the current max and an older,
        // shorter max would cut the restored position.
        restoreCacheProgress(filename);

        // These run last so that they read the new trackIndex and the refreshed cache state.
        updateGoToTrackOption();
        updateMenuItems();
        syncPlaybackState();

        getActivityTitleForAnalytics();
        String msg = "Podcast (" + AppUtils.getAppName(this, analyticsId) + ")";
    }

    /**
     * True when the bound service holds this page's playlist according to isSamePlaylist,
     * whichever track it has loaded.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String fromUri) {
        if (cacheService == null) {
            return false;
        }
        return cacheService.getState(fromUri) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index, not the service's trackIndex, with the shown
     * track.
     */
    private boolean isOnTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Covers both the waiting and the running phases of a download; the cancel entries in the
     * context menu and the options menu use this check.
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = cacheService.getState(fromUri);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Means "the service has this playlist and this track loaded". It stays true while paused or
     * stopped, so callers check isPlaying or isPaused separately.
     */
    private boolean isTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * A null or empty uri never counts as the shown file, even though getCurrentFile returns an
     * empty string when there is no item.
     */
    private boolean isCurrentFile(String fromUri) {
        return fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile());
    }

    private CacheItem.CacheState getCacheStatus(String fromUri) {
        return cacheService != null ? cacheService.getState(fromUri) : CacheItem.CacheState.NONE;
    }

    /**
     * Does nothing unless the service has this playlist and track loaded. The cache state is set
     * to PAUSED before the PAUSE intent is sent, so status lookups through the cache read PAUSED
     * at once.
     */
    private void pausePlayback() {
        if (audioService == null
                || playlist == null
                || !(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)) {
            return;
        }

        if (cacheService != null) {
            cacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
        }

        Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(intent);
    }

    /**
     * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex; callers compare
     * broadcast uris against this value.
     */
    private String getCurrentFile() {
        String file = "";

        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                file = item.uri;
            }
        }

        return file;
    }

    /**
     * Without a cache service the previous status text is left untouched.
     */
    private void updateCacheStatus(String filename) {
        if (cacheService != null) {
            updateStatusText(cacheService.getState(filename));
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
     * Only positive saved positions are applied. A saved 0 leaves the seek bar and time text as
     * they are rather than resetting them.
     */
    private void restoreCacheProgress(String file) {
        if (cacheService != null) {
            int seekTo = cacheService.getProgress(file);
            if (seekTo > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(seekTo);
                    setCurrentTime(TimeFormatter.formatTime(seekTo));
                }
            }
        }
    }

    /**
     * The item is shown only when the service is bound, a track is shown, the service holds this
     * playlist and the playlist's current index differs from the shown track. The menu is
     * invalidated only when the visibility actually changes.
     */
    private void updateGoToTrackOption() {
        if (goToCurrentTrackItem != null) {
            boolean isVisible = goToCurrentTrackItem.isVisible();
            boolean shouldBeVisible = !(audioService == null || trackIndex == -1 || !isPlaylistActive() || isOnTrack());
            if (isVisible != shouldBeVisible) {
                goToCurrentTrackItem.setVisible(shouldBeVisible);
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
     * Download and cancel appear only for remote items without a cached copy, and delete appears
     * whenever a cached copy exists. Without a cache service or a playlist all three are hidden.
     * The menu is invalidated once, and only if at least one item changed.
     */
    private void updateMenuItems() {
        boolean requireUpdate = false;

        if (cacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean allowService = item != null && item.isRemote() && !cacheService.isCacheAvailable(currentFile);

            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean shouldBeVisible = allowService && canDownload(currentFile);
                if (isVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    requireUpdate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = allowService && isDownloading(currentFile);
                if (isVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    requireUpdate = true;
                }
            }

            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean shouldBeVisible = cacheService.isCacheAvailable(currentFile);
                if (isVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    requireUpdate = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    requireUpdate = true;
                    downloadItem.setVisible(false);
                }
            }

            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    requireUpdate = true;
                    cancelDownloadItem.setVisible(false);
                }
            }

            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    requireUpdate = true;
                    deleteItem.setVisible(false);
                }
            }
        }

        if (requireUpdate) {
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
     * Mirrors the STATE_CHANGED handling of AudioServiceReceiver for the moment this screen
     * attaches. If the service has another track loaded, the controls show play with a steady
     * time. Otherwise the service's playback state decides the seek bar, the blinking and the
     * status label. Preparing an uncached remote item shows the buffering text instead of a label.
     */
    private void syncPlaybackState() {
        if (audioService == null) {
            return;
        }
        if (!isTrackPlaying()) {
            updatePlayPauseButtons(false);
            startBlinking();
            return;
        }

        updatePlayPauseButtons(audioService.isPlaying());

        AudioService.PlaybackState state = audioService.getPlaybackState();

        CacheItem.CacheState status = null;

        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startBlinking();
            String file = getCurrentFile();
            status = resolveCacheStatus(file, CacheItem.CacheState.PLAYING);
        } else if (state == AudioService.PlaybackState.Paused) {
            stopBlinking();
            status = CacheItem.CacheState.PAUSED;
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startBlinking();
            String file = getCurrentFile();
            status = resolveCacheStatus(file, CacheItem.CacheState.STOPPED);
        } else if (state == AudioService.PlaybackState.Preparing) {
            startBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote()) {
                    if (cacheService == null || !cacheService.isCacheAvailable(item.uri)) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            } else {
                return;
            }
        }

        if (status != null) {
            updateStatusText(status);
        }

    }

    /**
     * Puts the seek bar and the current time back to zero, for instance when the service reports
     * Stopped for this track.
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
     * The seek bar is looked up again on each call. When the service is prepared with this track,
     * the duration and position come from the service and a one-second refresh is scheduled while
     * it plays. Otherwise the cache service's saved position for the shown item is used, and 0
     * when there is none.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isTrackPlaying = isPlaylistActive && audioService.trackIndex == trackIndex;

        if (audioService.isPrepared() && isTrackPlaying) {
            seekBar.setMax(audioService.getDuration());

            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int total = audioService.getDuration();
            setTotalTime(total > 0 ? TimeFormatter.formatTime(total) : "0:00");

            if (audioService.isPlaying()) {
                // postDelayed on the view runs progressUpdater on the UI thread one second later,
                // and progressUpdater keeps rescheduling itself while the service plays.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
            if (cacheService != null && item != null) {
                int seekTime = cacheService.getProgress(item.uri);
                if (seekTime > 0) {
                    seekBar.setProgress(seekTime);
                    setCurrentTime(TimeFormatter.formatTime(seekTime));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        // A new listener is attached on every call. Only user drags act: they seek the service
        // when this track is loaded, and they always save the position in the cache, so a later
        // playTrack starts from the dragged point.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isTrackPlaying = isPlaylistActive && audioService.trackIndex == trackIndex;
                    if (isTrackPlaying) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.formatTime(progress));
                    if (cacheService != null) {
                        cacheService.setProgress(getCurrentFile(), progress);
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

        // Shows pause only when the service is playing and it is this track that is loaded.
        updatePlayPauseButtons(audioService.isPlaying() && isTrackPlaying);
    }

    /**
     * Starts blinkTimer so that the current-time text flashes. The Paused branches of
     * syncPlaybackState, the audio connection and the receiver call it.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops blinkTimer and forces the time text visible, so it is not left hidden halfway through
     * a blink. This does nothing until timeCurrentText has been looked up. onDestroy calls it to
     * stop the timer.
     */
    private void startBlinking() {
        if (blinkTimer != null && timeCurrentText != null) {
            blinkTimer.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One tick of the progress refresh. It updates the bar only when the service has this track
     * loaded, but keeps rescheduling while the service plays any track. A paused service gets one
     * last update and no further tick, and once onStop nulls seekBar the chain ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isTrackPlaying = isPlaylistActive && audioService.trackIndex == trackIndex;
                    if (isTrackPlaying) {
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
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The binder carries a reference to the service. If that reference is already empty, the
     * connection returns without marking the service bound, so onStop's unbind still runs through
     * the requested flag.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
                return;
            }

            audioServiceBound = true;

            updateSeekBar();

            // There are three cases. If the service holds the same playlist, its instance replaces
            // ours so both sides share one current index. If it holds a different playlist, ours
            // is handed over only while that playlist is not Preparing, Playing or Paused, so
            // other audio that is active keeps going. If the service's playlist is empty, ours is
            // handed over.
            if (playlist != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // Reattach to the playlist the service already holds.
                        playlist = audioServicePlaylist;
                    } else {
                        // Only hand our playlist over when the service is idle.
                        AudioService.PlaybackState state = audioServicePlaylist.state;
                        if (state != AudioService.PlaybackState.Preparing
                                && state != AudioService.PlaybackState.Playing
                                && state != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The go-to-current-track item depends on the service's playlist, which may have
                // just changed.
                supportInvalidateOptionsMenu();

                // If the service is paused on the shown track, the time text starts flashing at
                // once, before any state broadcast arrives.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    AudioService.PlaybackState state = audioService.state;
                    if (state == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            stopBlinking();
                        }
                    }
                }
            } else {
                // No playlist yet: take over the service's playlist if it belongs to this page.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // Adoption needs player type 2 and a playlist whose activityClassName equals this
                // class's name, or whose ownerName occurs as a substring of that name. The adopted
                // playlist's current index then becomes the shown track.
                if (audioServicePlaylist != null && audioServicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        // Check if this is our podcast.
                        String className = getClass().getName();
                        if (className.equals(audioServicePlaylist.activityClassName) || className.contains(audioServicePlaylist.ownerName)) {
                            playlist = audioServicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * cacheServiceBound is set even when the reference is empty, so onStart does not bind again
     * before onStop unbinds. The two named data files are selected and preloaded; a LOADED
     * broadcast for either name refreshes the menu items.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            if (cacheService == null) {
                return;
            }

            cacheService.setActiveFile("audio_cache.dat");
            cacheService.preloadFile("Podcast16215_cache.dat");

            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    String fromUri = item.uri;
                    updateCacheStatus(fromUri);
                    // When the service already has this track loaded, the audio connection's
                    // updateSeekBar supplies the live position, so the saved cache position is
                    // restored only otherwise.
                    boolean setTimerFromAudioService = false;
                    if (audioService != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(audioPlaylist) && audioService.trackIndex == trackIndex) {
                            setTimerFromAudioService = true;
                        }
                    }
                    if (!setTimerFromAudioService) {
                        restoreCacheProgress(fromUri);
                    }
                }
                updateMenuItems();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the fixed key "material".
        return Podcast16215_Episode.parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast16215_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activities come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // finish is requested before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    /**
     * Most branches return true on their own. Only Stream, Play and a download-and-play with a
     * valid item break out of the switch to the trailing analytics call. While the cache service
     * is unbound, the download and delete actions are sent as intents to AudioCacheService,
     * carrying the shown file's uri.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case MENU_ITEM_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // PendingIntents that differ only in their extras count as the same
                        // intent, so a fresh request code keeps this play intent from replacing an
                        // earlier one. The cache service fires it once the download completes and
                        // autoplay is requested.
                        int requestCode = RequestCodes.next();
                        PendingIntent intentToLaunch = Podcast16215.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentFile(), false, true, intentToLaunch);
                        } else {
                            intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", intentToLaunch);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            case MENU_ITEM_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case MENU_ITEM_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case MENU_ITEM_STREAM:
                playTrack(PlayMode.STREAM);
                break;
            case MENU_ITEM_PLAY:
                playTrack(playMode);
                break;
            case MENU_ITEM_PAUSE:
                if (isTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case MENU_ITEM_STOP:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Seeks the service to 0 whenever it holds this playlist and clears the saved position
            // of the playlist's current item. The visible seek bar is reset only when that item is
            // the shown track.
            case MENU_ITEM_REWIND:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case MENU_ITEM_DELETE:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast16215_activity_title);

        // The controls layout is inflated into the stub. NO_ID lets the inflated root keep the id
        // from its own layout instead of being given a new one.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All three control views are registered for the context menu, so a long press opens the
        // play, stream and download choices built in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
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

        if (analyticsId == -1) {
            analyticsId = AppUtils.getActivityIndex(this, "com.mivorio.dev476632.app434497.Podcast16215");
        }

        if (savedInstanceState != null) {
            // Restore value of members from saved state.
            trackIndex = savedInstanceState.getInt("Track");
            // showTrack runs here only when a playlist is already set; otherwise onStart shows the
            // restored index once it has fetched the playlist from Podcast16215_PlaylistManager.
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist !=null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast16215_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The hardware volume keys adjust the music stream on this screen, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The first tint comes from the toolbar theme; onToolbarSwatchReady replaces it once a
        // swatch colour is known.
        applyTint(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The header is always set, but the entries need both the cache service and a playlist.
        // The menu may therefore open with a title and no entries at all.
        if (cacheService == null || playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        // Local, asset and already-cached items get the play, pause and stop entries. Remote
        // uncached items get the download, cancel, stream, pause and stop entries instead.
        if (item == null || !item.isRemote() || cacheService.isCacheAvailable(getCurrentFile())) {
            if (audioService == null) {
                // Without the audio service isTrackPlaying returns false, so the short-circuit
                // adds Play without touching the service.
                if (!isTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                }
            } else {
                if (!isTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                }
                if (isTrackPlaying() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                }
            }
        } else {
            if (downloadEnabled && canDownload(getCurrentFile())) {
                addMenuItemIfMissing(menu, MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItemIfMissing(menu, MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItemIfMissing(menu, MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }

            String file = getCurrentFile();
            CacheItem.CacheState state = cacheService != null ? cacheService.getState(file) : CacheItem.CacheState.NONE;
            // Stream is offered unless the file is already streaming, downloading, downloaded,
            // playing or paused.
            if (state != CacheItem.CacheState.STREAMING
                    && state != CacheItem.CacheState.DOWNLOADING
                    && state != CacheItem.CacheState.DOWNLOADED
                    && state != CacheItem.CacheState.PLAYING
                    && state != CacheItem.CacheState.PAUSED) {
                addMenuItemIfMissing(menu, MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
            }

            if (isTrackPlaying() && audioService.isPlaying()) {
                addMenuItemIfMissing(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfMissing(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
            }
        }

        // Rewind appears only once the seek bar has moved past 0.
        if (seekBar != null) {
            if (seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
            }
        }

        if (cacheService.isCacheAvailable(getCurrentFile())) {
            addMenuItemIfMissing(menu, MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The four items captured here are later toggled by updateMenuItems and
        // updateGoToTrackOption, and their visibility is set in full in onPrepareOptionsMenu.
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer and leaves the time visible before the activity is torn down.
        startBlinking();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            // The manager's current playlist replaces ours only when it is not null. An intent
            // without TRACK_INDEX keeps the shown track, but still stores the intent through
            // setIntent.
            Playlist newPlaylist = Podcast16215_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                // Ensure that the playlist is the one just set up.
                playlist = newPlaylist;
            }

            int newIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (newIndex != -1) {
                showTrack(newIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            // Jumps to the playlist's current index. A toast appears when there is no playlist or
            // no current track.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev476632.app434497.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // The message is built as title, then an optional parenthesised part, then the item's
            // uri. With artist "A", album "B" and a parseable date, it reads "title (A, B, date)
            // uri". With only a parseable date, it reads "title (date) uri". Without a playlist,
            // the activity title is shared instead.
            case R.id.share:
                String name = getTitle().toString();
                String shareMessage = name;
                if (playlist != null) {
                    name = "";
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        name = currentItem.title;
                        String location = currentItem.artist;
                        String country = currentItem.album;
                        String pubDate = currentItem.date;

                        boolean hasLocation = location != null && location.length() > 0;
                        boolean hasCountry = country != null && country.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;

                        if (hasLocation || hasCountry || hasDate) {
                            name += " (";

                            if (hasLocation) {
                                name += location;
                                if (hasCountry) {
                                    name += ", " + country;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        name += ", " + android.text.format.DateUtils.formatDateTime(this, date.getTime(), android.text.format.DateUtils.FORMAT_ABBREV_ALL | android.text.format.DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else {
                                if (hasCountry) {
                                    name += country;
                                    if (hasDate) {
                                        Date date = DateParser.parse(pubDate);
                                        if (date != null) {
                                            name += ", " + android.text.format.DateUtils.formatDateTime(this, date.getTime(), android.text.format.DateUtils.FORMAT_ABBREV_ALL | android.text.format.DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                }
                            }

                            // The date alone, when there is nothing to put before it.
                            if (!hasLocation && !hasCountry && hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    name += android.text.format.DateUtils.formatDateTime(this, date.getTime(), android.text.format.DateUtils.FORMAT_ABBREV_ALL | android.text.format.DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            name += ")";
                        }

                        name += " ";

                        name += currentItem.uri;  // Show the link to the file.
                    }
                    shareMessage = name;
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The composed text fills the listening_to string resource and is offered to any
                // app that accepts plain text.
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareMessage));
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visible only when the service holds this playlist and the playlist has a current index
        // that is not the shown track; this is computed again each time the menu is prepared.
        if (goToCurrentTrackItem != null) {
            if (playlist == null || audioService == null) {
                goToCurrentTrackItem.setVisible(false);
            } else {
                boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(isPlaylistActive
                        && currentTrack != -1
                        && currentTrack != trackIndex);
            }
        }

        // Download, cancel and delete are all hidden when downloads are switched off or when the
        // cache service or the playlist is missing. Otherwise the rules match those of
        // updateMenuItems, except that cancel also appears for queued files.
        if (!downloadEnabled || cacheService == null || playlist == null) {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        } else {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean allowService = item != null && item.isRemote() && !cacheService.isCacheAvailable(currentFile);

            if (downloadItem != null) {
                downloadItem.setVisible(allowService && canDownload(currentFile));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(allowService && isQueuedOrDownloading(currentFile));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isCacheAvailable(currentFile));
            }
        }

        return super.onPrepareOptionsMenu(menu);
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
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // trackIndex is read back under the same "Track" key in onCreate.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist is fetched from the manager only when none is set, so a playlist adopted
        // from the service or set by onNewIntent survives a stop and restart.
        if (playlist == null) {
            playlist = Podcast16215_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int index = this.trackIndex;
            // A trackIndex restored or kept from earlier wins over the launching intent's
            // TRACK_INDEX extra.
            if (index != -1) {
                showTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // Read the play mode from the preferences.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, with a START action and player type 2. It is
        // started only when playback begins through startAndBindAudio.
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, with BIND_IMPORTANT. The else branch
        // re-selects the data files when the binding has survived, which cannot happen after
        // onStop because onStop clears both flags.
        if (!cacheServiceBound && !cacheBindingRequested) {
            cacheBindingRequested = true;
            Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.preloadFile("Podcast16215_cache.dat");
        }

        // The receivers are registered with LocalBroadcastManager, so they only get broadcasts
        // sent within this process. The null checks stop a second registration, and onStop
        // unregisters each receiver and nulls it.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }

        // Does nothing until the audio service has connected; onServiceConnected calls it again at
        // that point.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Runs before cacheService is cleared below, so the save request still receives the bound
        // service.
        AudioCacheService.requestSaveCache(this, cacheService);

        // Unbinding is also needed when a bind was requested but never connected, because
        // bindService was still called for it. Clearing the flags lets the next onStart bind
        // again.
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindingRequested = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // The views are nulled so that the lazy lookups run again after a restart.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchBodyTextColor) {
        // A toolbar colour of -1 leaves the backgrounds alone; the text tint is still applied
        // either way.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
            linearLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyTint(swatchBodyTextColor);
    }

    /**
     * Handles broadcasts from the audio service. A state change updates the controls only when it
     * is for player type 2, the sent item matches the playlist's current item and the playlist's
     * current index is the shown track. Any other state change puts the controls back in the
     * not-playing look.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
                AudioItem trackInProgress = intent.getParcelableExtra("com.mivorio.dev476632.app434497.extra.CURRENT_ITEM");

                if (playerType == 2 && playlist != null && trackInProgress != null) {
                    // If this is for my playlist and matches the current index and item, handle it.
                    if (playlist.getCurrentIndex() == trackIndex && trackInProgress.isSameAs(playlist.getCurrentItem())) {
                        // Enum.valueOf throws IllegalArgumentException for a name that is not a
                        // PlaybackState and NullPointerException when the STATE extra is missing.
                        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                        updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

                        CacheItem.CacheState status = null;

                        if (playbackState == AudioService.PlaybackState.Playing) {
                            updateSeekBar();
                            startBlinking();
                            String file = getCurrentFile();
                            status = resolveCacheStatus(file, CacheItem.CacheState.PLAYING);
                        } else if (playbackState == AudioService.PlaybackState.Paused) {
                            stopBlinking();
                            status = CacheItem.CacheState.PAUSED;
                        } else if (playbackState == AudioService.PlaybackState.Stopped) {
                            resetProgress();
                            startBlinking();
                            String file = getCurrentFile();
                            status = resolveCacheStatus(file, CacheItem.CacheState.STOPPED);
                        } else if (playbackState == AudioService.PlaybackState.Preparing) {
                            startBlinking();
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(trackIndex);
                                if (item != null && item.isRemote()) {
                                    if (cacheService == null || !cacheService.isCacheAvailable(item.uri)) {
                                        setStatusText(getString(R.string.buffering));
                                    }
                                }
                            } else {
                                return;
                            }
                        }

                        if (status != null) {
                            updateStatusText(status);
                        }

                        // Only a change to Playing can move the playlist's current track, so the
                        // go-to-track item is refreshed only then.
                        if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                            updateGoToTrackOption();
                        }

                        return;
                    }
                }

                // Any state change that does not concern the shown track leaves the controls in
                // the not-playing look with the saved position.
                resetProgress();
                restoreCacheProgress(getCurrentFile());
                updatePlayPauseButtons(false);
                startBlinking();
            } else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                // Position updates are applied only for the shown file. The position is also saved
                // in the cache, so leaving and coming back restores it.
                if (isCurrentFile(filename)) {
                    int seekTime = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekTime);
                        setCurrentTime(TimeFormatter.formatTime(seekTime));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(filename, seekTime);
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for now-playing text changes.
            } else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
                // Track has changed - update the current track.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only while the service holds this playlist
                // and the index differs from the shown one.
                if (newTrackIndex != trackIndex && isPlaylistActive()) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
                // Errors are ignored while the audio service is unbound.
                if (audioService == null) return;

                updateStatusText(CacheItem.CacheState.ERROR);
            }
        }
    }

    /**
     * Handles broadcasts from the file downloader for progress, cancel and error, and reacts only
     * to those about the shown file. A known total shows a progress bar together with the byte
     * text, while an unknown total shows the received bytes only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        long progress = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev476632.app434497.extra.TOTAL_BYTES", 0);

                        if (total > 0) {
                            setStatusText(TimeFormatter.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                            // ProgressBar takes int values, so both long byte counts go through
                            // toProgressValue. The bar stays visible while p is below t and is
                            // hidden once they are equal.
                            int p = TimeFormatter.toProgressValue(progress);
                            int t = TimeFormatter.toProgressValue(total);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }

                            if (downloadProgress != null) {
                                downloadProgress.setMax(t);
                                downloadProgress.setProgress(p);
                                downloadProgress.setVisibility(p < t ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }

                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        updateStatusText(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String message = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                        if (message == null || message.length() <= 0) {
                            updateStatusText(CacheItem.CacheState.ERROR);
                        } else {
                            String status = context.getString(R.string.error_message, message);
                            setStatusText(status);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles broadcasts from the cache service, each filtered to the shown file except LOADED,
     * which is filtered by data file name. Each handler refreshes the status line and the menu
     * items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast16215_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        updateStatusText(CacheItem.CacheState.DOWNLOADED);

                        if (filename != null && cacheService != null && playlist != null) {
                            // A seekTime of -1 means "no live position". When the shown track is
                            // loaded in the service, its current position is stored along with
                            // DOWNLOADED, so the finished download keeps the listening point.
                            int seekTime = -1;
                            if (audioService != null && isTrackPlaying()) {
                                seekTime = audioService.getPosition();
                            }
                            if (seekTime != -1) {
                                cacheService.setProgressWithState(filename, seekTime, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                cacheService.setState(filename, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        setStatusText(context.getString(R.string.status_deleted));

                        // The deleted text stays for 4.5 seconds. After that the status returns to
                        // PLAYING or PAUSED from the audio service, or else to the cache state of
                        // the shown file, and the menu items are refreshed.
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatusText(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusText(CacheItem.CacheState.PAUSED);
                                        } else {
                                            if (cacheService != null) {
                                                updateStatusText(cacheService.getState(getCurrentFile()));
                                            }
                                        }
                                    } else {
                                        if (cacheService != null) {
                                            updateStatusText(cacheService.getState(getCurrentFile()));
                                        }
                                    }

                                    updateMenuItems();
                                }
                            }, 4500L);
                        }

                        Toast.makeText(Podcast16215_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        updateStatusText(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        String status = context.getString(R.string.error_message, message);
                        setStatusText(status);
                    } else {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILE");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        String statusString = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATUS");
                        if (statusString != null) {
                            // The STATUS extra must be a CacheState name; Enum.valueOf throws for
                            // any other value.
                            CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusString);
                            updateStatusText(state);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Plays in the mode read from the preferences in onStart, so a tap can download first instead
     * of playing when that mode is not STREAM.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * pausePlayback does nothing unless the service has the shown track loaded.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }
}
