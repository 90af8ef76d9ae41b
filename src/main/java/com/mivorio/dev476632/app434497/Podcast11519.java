/*
 * Lists one podcast's episodes in a RecyclerView and controls their playback, downloads, sharing,
 * ringtone use and info dialogs. It does not do that work itself; it sends intents to separate
 * services. onStart binds AudioService and AudioCacheService and registers four local broadcast
 * receivers, and onStop releases all of them. Between those calls, the service connections and
 * receivers keep the shared playlist field, the list adapter and the per-track cache states in
 * step. The playlist is either built directly from resource arrays or, when expandable, loaded or
 * expanded by Podcast11519_PlaylistManager. That manager returns its result through its static
 * current playlist plus a PLAYLIST_* broadcast. Context-menu group ids, toolbar items and playback
 * buttons each map to one action, and a background CacheStatusTask reconciles cached file states
 * with the disk and with what the audio service is playing.
 */
package com.mivorio.dev476632.app434497;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * PlaylistAdapter calls back into this activity for row clicks and row context menus, because
 * refreshList passes the activity as both listeners when it creates the adapter; buttons in the
 * layout reach onClick through View.OnClickListener.
 */
public class Podcast11519 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance because it is static; when false, onCreateItemContextMenu leaves
     * out the "download and play" and "download" items but still offers cancel and stream.
     */
    private static boolean downloadEnabled = true;

    private Playlist playlist;
    private CacheSnapshot adapterSource;

    /**
     * Starts at -1 so onCreate looks the index up only once; it picks the app name used in share
     * text when no track description is available.
     */
    int themeIndex = -1;
    private AudioService audioService;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private int swatchColor;
    private String statusText;

    /**
     * Group (1 ringtone, 2 notification, 3 alarm) and playlist position held while a permission
     * prompt or the system settings screen is open; -1 in either field means nothing is pending,
     * and onActivityResult checks both before replaying the request.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItemId = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart, so a preference changed on another
     * screen takes effect when this one becomes visible again.
     */
    private PlayMode streamType = PlayMode.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    private AudioCacheService audioCacheService;

    private int unsetPosition = -536870913;
    private int unsetDuration = -536870913;

    /**
     * audioBound becomes true only in onServiceConnected, while audioBindRequested is set as soon
     * as bindService is called; onStart checks both so a bind that is still connecting is not
     * issued twice.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;

    /**
     * These three flags gate context groups 1, 2 and 3 in onContextItemSelected; while a flag is
     * false, choosing that group does nothing.
     */
    private boolean ringtonePermitted = false;
    private boolean notificationPermitted = false;
    private boolean alarmPermitted = false;
    /**
     * shareEnabled controls the per-row share item (group 4) and its handling, while
     * shareOptionVisible controls only the toolbar share action in onCreateOptionsMenu.
     */
    private boolean shareEnabled = true;
    private boolean shareOptionVisible = true;
    /**
     * Same bound/requested pairing as the audio service flags, but for AudioCacheService; onStop
     * resets both so the next onStart binds again.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBindRequested;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * When set, the next refreshList or audio service connection starts track 0, provided the
     * service is stopped or paused on another playlist; both paths clear it after one try.
     */
    private boolean autoPlayPending;
    private CacheStatusTask cacheStatusTask;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so Runnables posted to it by the track info
     * code run on the UI thread where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Vertical scroll of the track info dialog's description, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog so a rotation keeps the reading position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is saved as a parcelable, and a non-null value on
     * restore reopens the info flow; it is cleared when the result is shown, on cancel and in
     * onDestroy.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Restored from saved state and compared with a live stream's URI by isDifferentFromLastBad;
     * when they are equal, the remote metadata request is skipped and only basic info is shown.
     */
    volatile String lastBadHtml;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * by whichever of refreshList or the service connection runs first with both the playlist and
     * the service available.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the resource arrays describe a playlist that Podcast11519_PlaylistManager must
     * expand or load; it decides whether onStop saves the playlist and onRestart reloads it.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Records that a refresh progress animation was requested before the refresh menu item
     * existed; onCreateOptionsMenu starts it later, and the flag survives recreation through saved
     * state.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh action stays in the toolbar; when false, onCreateOptionsMenu removes it
     * and refreshMenuItem stays null, so the refresh animation calls do nothing.
     */
    private boolean refreshAvailable;
    /**
     * Set just before dialog 2 is shown and cleared by its OK button or cancel; onPrepareDialog
     * fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Held so that startRefreshAnimation and stopRefreshAnimation can expand or collapse its
     * action view; it is replaced on every onCreateOptionsMenu.
     */
    private MenuItem refreshMenuItem;

    private LocalBroadcastManager localBroadcastManager;

    // Helpers for hierarchical parent checking
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * Wraps the PLAY intent for AudioService so the cache service can fire it once a download
     * finishes. Callers pass a fresh request code because PendingIntents whose intents differ only
     * in extras would otherwise be matched and reused.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the service intent that starts playback of trackIndex. It carries the playlist id,
     * the manager's action prefix and a pending LOAD intent, so the service can reload the
     * playlist from "Podcast11519_playlist.json" if the in-memory copy is gone.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        // We build an "Autoplay" intent because we're automating playback when other steps are complete (downloading in this case)
        Intent result = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, context, AudioService.class);
        result.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
        result.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            result.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_ID", playlist.id);
        // The prefix lets the service address the same Podcast11519_PlaylistManager instance this
        // screen uses.
        result.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_MANAGER_PREFIX", Podcast11519_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty())
            result.putExtra("com.mivorio.dev476632.app434497.extra.TITLE", title);
        // Create the pending intent that can be used to get the playlist if it's not preserved in memory
        Intent loadIntent = Podcast11519_PlaylistManager.buildLoadIntent(context, "Podcast11519_playlist.json");
        // A new request code per call keeps each embedded load intent a separate PendingIntent
        // rather than one shared slot.
        result.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return result;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11519_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Indicates that we will control window coloring
        return false;
    }

    /**
     * The array of class names is passed to MivorioActivity's parent-navigation handling through
     * this override.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates the up-navigation check to the shared static ParentChecker with the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 is treated as "no colour", so an earlier valid swatch colour is kept instead of being
     * overwritten.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        if (primary != -1) {
            swatchColor = primary;
        }
    }

    /**
     * Has no super call, so MivorioActivity's handling is skipped on this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds share text as the title, then any of album, artist and formatted date in parentheses,
     * then the item URI, and wraps the result in R.string.listening_to. For example, title "Ep 1",
     * album "A", artist "B" and no date give "Ep 1 (A, B) " followed by the URI. Without a title,
     * only the URI is used, and a null item yields the format applied to an empty string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String track = item.title;
            if (track != null && track.length() > 0) {
                // We have a track title
                String album = item.album;
                String artist = item.artist;
                String year = item.date;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The opening parenthesis is added only when at least one of album, artist or date
                // is non-empty, so a bare title gets no empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    // Show track (album, artist, year)
                    track = track + " (";
                    if (hasAlbum) {
                        track = track + album;
                        if (hasArtist) {
                            track = track + ", " + artist;
                        }
                        // The date text is parsed and reformatted with abbreviated month names;
                        // the three date branches differ only in whether a ", " separator is
                        // needed before it.
                        if (hasYear) {
                            Date d = DateParser.parse(year);
                            String m = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            track = track + ", " + m;
                        }
                    } else {
                        if (hasArtist) {
                            track = track + artist;
                            if (hasYear) {
                                // Artist and year
                                Date d = DateParser.parse(year);
                                String m = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                track = track + ", " + m;
                            }
                        } else {
                            if (hasYear) {
                                // Year only
                                Date d = DateParser.parse(year);
                                String m = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                track = track + m;
                            }
                        }
                    }
                    track = track + ")";
                }
                // Reached only with a non-empty title, so a single space always separates the
                // title part from the URI here.
                text = (track.length() > 0 ? track + " " : track) + item.uri;
            } else {
                String name = item.uri;
                if (name != null && name.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Every path, including a null item, passes through this format string, so callers receive
        // the wrapped text rather than the raw description.
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Called by PlaylistAdapter for a long-pressed row. Each item's group id names the action and
     * its item id is the row position, which onContextItemSelected decodes. If the playlist is
     * missing or the position invalid, the menu stays empty; without the cache service, only the
     * share item can be added.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, int position) {
        // Show the context menu for the specified item in the list
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Playback controls
            if (audioCacheService != null) {
                // The row counts as the current song only when the audio service holds this same
                // playlist and the row is its current index; otherwise pause, stop and the
                // service-position rewind are never offered.
                boolean isCurrentSource = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentSong = isCurrentSource && playlist.isCurrentIndex(position);
                // Playback state is read from this screen's playlist object, which the service
                // connection and syncWithService keep aligned with the service.
                AudioService.PlaybackState currentSongState = playlist.state;

                // Download controls
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.isCacheAvailable(item.uri)) {
                    // Remote, downloadable tracks with nothing cached yet get download, cancel and
                    // stream choices; every other item falls to the else branch with play, pause,
                    // stop, rewind and delete.
                    if (downloadEnabled) {
                        // Add "download and play" unless the file is already queued, downloading, downloaded, or playing
                        String itemUri = item.uri;
                        boolean canQueue;
                        if (audioCacheService == null)
                            canQueue = false;
                        else {
                            CacheItem.CacheState state = audioCacheService.getState(itemUri);
                            // Downloading is offered only when the cache state is none of QUEUED,
                            // DOWNLOADING, DOWNLOADED or PLAYING, so a track already in the
                            // pipeline cannot be queued twice.
                            canQueue = state != CacheItem.CacheState.QUEUED
                                    && state != CacheItem.CacheState.DOWNLOADING
                                    && state != CacheItem.CacheState.DOWNLOADED
                                    && state != CacheItem.CacheState.PLAYING;
                        }
                        if (canQueue) {
                            // Add "Download and play" unless the track is streaming
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING)
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            // Plain download is still added while streaming; only "download and
                            // play" is suppressed in that state.
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String itemUri2 = item.uri;
                    // Cancel appears only while the cache reports DOWNLOADING, not while the track
                    // is merely QUEUED.
                    boolean isDownloading = audioCacheService != null && audioCacheService.getState(itemUri2) == CacheItem.CacheState.DOWNLOADING;
                    if (isDownloading)
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    // Add "Stream" unless the track is streaming, already downloaded or downloading, or playing from a file
                    {
                        String itemUri = item.uri;
                        boolean canQueue;
                        if (audioCacheService == null)
                            canQueue = false;
                        else {
                            CacheItem.CacheState state = audioCacheService.getState(itemUri);
                            // The same exclusion test as above, except STREAMING replaces QUEUED,
                            // so a queued track can still be streamed.
                            canQueue = state != CacheItem.CacheState.STREAMING
                                    && state != CacheItem.CacheState.DOWNLOADING
                                    && state != CacheItem.CacheState.DOWNLOADED
                                    && state != CacheItem.CacheState.PLAYING;
                        }
                        if (canQueue)
                            menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // Playback controls for the current position
                    if (isCurrentSong && audioService.isPlaying()) {
                        // Show "Pause"
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop needs the current song to be playing or paused in the service; if it is
                    // neither, a rewind is still offered when the cache holds a saved position
                    // above zero.
                    if (isCurrentSong && (audioService.isPlaying() || audioService.isPaused())) {
                        // Show "Stop"
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);

                        // Show "Rewind to beginning" unless the position is at the beginning
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        // Show "Rewind to beginning" unless we're already there
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Play is hidden only when this row is the current song and already Playing;
                    // Paused, Preparing and Stopped rows keep it.
                    if (!isCurrentSong || currentSongState != AudioService.PlaybackState.Playing) {
                        // "Play"
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrentSong) {
                        // Preparing counts as pausable, so a track that is still buffering can be
                        // paused before sound starts.
                        if (currentSongState == AudioService.PlaybackState.Playing || currentSongState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }

                        if (currentSongState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

                        // Show "Rewind to beginning" unless the position is at the beginning
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    } else {
                        // Show "Rewind to beginning" unless we're already there
                        if (audioCacheService.getProgress(item.uri) > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete the downloaded file
                    if (item != null && audioCacheService.isCacheAvailable(item.uri))
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }

            // Share is added for any valid position, whatever the cache or service state.
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Publishes the playlist through the manager's static slot before leaving, because the episode
     * screen receives only the index in "TRACK_INDEX". The start is handed to AdLoader together
     * with an ActivityLauncher for the intent.
     */
    @Override
    public void onEpisodeClick(int position) {
        // Open the episode detail screen
        if (position < 0)
            return;
        Intent intent = new Intent(this, Podcast11519_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast11519_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * The group id picks the action and the item id is the playlist index, matching
     * onCreateItemContextMenu. Item id -1 is passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group ids 11 to 19 match those added in onCreateItemContextMenu. Groups 1, 2, 3 and 6
        // are also decoded here for ringtone, notification, alarm and track info.
        int id = item.getItemId();
        if (id != -1) {
            // Can handle the item
            switch (item.getGroupId()) {
                case 1: // Ringtone
                    // Ringtone setting runs as a chain: WRITE_SETTINGS first (requestWriteSettings
                    // sends the user to system settings and onActivityResult resumes), then the
                    // storage permission in setRingtoneChecked, then SetRingtoneService.
                    if (ringtonePermitted) {
                        if (canWriteSettings()) {
                            setRingtoneChecked(1, id);
                        } else {
                            // Request settings access, then set ringtone if success
                            requestWriteSettings(1, id);
                        }
                    }
                    break;

                case 2: // Notification
                    if (notificationPermitted) {
                        if (canWriteSettings()) {
                            setRingtoneChecked(2, id);
                        } else {
                            // Request settings access, then set ringtone if success
                            requestWriteSettings(2, id);
                        }
                    }
                    break;

                case 3: // Alarm
                    if (alarmPermitted) {
                        if (canWriteSettings()) {
                            setRingtoneChecked(3, id);
                        } else {
                            // Request settings access, then set ringtone if success
                            requestWriteSettings(3, id);
                        }
                    }
                    break;

                case 4: // Share
                    if (shareEnabled) {
                        Intent intent = null;
                        String name;
                        if (playlist != null) {
                            // Builds an ACTION_SEND text intent from describeTrack. A missing item
                            // or playlist shows an error toast, and intent stays null so nothing
                            // is started.
                            AudioItem track = playlist.getItem(id);
                            if (track != null) {
                                name = describeTrack(track);
                                if (name.length() == 0) {
                                    name = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, name);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                case 11: { // Download and play
                    // Download the track and play it automatically when the download is complete
                    if (playlist != null) {
                        AudioItem i = playlist.getItem(id);
                        if (i != null) {
                            if (i.isDownloadable() && !i.type.isLiveStream()) {
                                // Use the pending intent to start playback when downloaded
                                int requestCode = RequestCodes.next();
                                // The request code is drawn fresh for each download so that two
                                // queued "download and play" requests keep separate autoplay
                                // intents with their own track index.
                                PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, id, i.title, requestCode);
                                if (pendingIntent != null) {
                                    // When the cache service is bound, it is called directly;
                                    // otherwise the same request goes out as a DOWNLOAD intent
                                    // with AUTOPLAY extras, and startService creates the service
                                    // if needed.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(i.uri, false, true, pendingIntent);
                                    } else {
                                        // Build an intent for downloading and set up for autoplay
                                        Intent cacheIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", i.uri);
                                        cacheIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(cacheIntent);
                                    }
                                    String eventPrefix = getEventPrefix();
                                    String eventCategory = getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }

                case 12: { // Download
                    if (playlist != null) {
                        AudioItem i = playlist.getItem(id);
                        if (i != null) {
                            if (i.isDownloadable() && !i.type.isLiveStream()) {
                                // Same bound-or-intent choice as "download and play", but AUTOPLAY
                                // is false and no pending intent is attached.
                                if (audioCacheService == null) {
                                    Intent cacheIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", i.uri);
                                    cacheIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                } else {
                                    audioCacheService.startDownload(i.uri, false);
                                }
                            }
                        }
                    }
                    break;
                }

                case 13: { // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem i = playlist.getItem(id);
                        if (i != null) {
                            // Needs a bound cache service; without one, the cancel request is
                            // dropped.
                            audioCacheService.cancelDownload(i.uri);
                        }
                    }
                    break;
                }

                case 14: // Stream
                case 15: { // Play
                    // Stream and play share one path; playTrack resumes from any saved cache
                    // progress.
                    playTrack(id);
                    String eventPrefix = getEventPrefix();
                    String eventCategory = getActivityTitleForAnalytics();
                    break;
                }

                case 16: { // Pause
                    if (audioService != null && playlist != null) {
                        // Pause (and stop below) acts only if the service is on this playlist and
                        // this row is its current index, so a stale menu cannot pause a different
                        // track.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 17: { // Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 18: { // Rewind
                    boolean needsUpdate = false;
                    if (audioService != null && playlist != null) {
                        // For the current song, this seeks the live player and clears the saved
                        // progress. For any other row, only the saved progress is reset to 0, so
                        // its next play starts from the beginning.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            // Seek to beginning if possible
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            needsUpdate = true;
                        } else if (audioService != null && audioCacheService != null) {
                            // Reset the saved position of the indicated file
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            needsUpdate = true;
                        }
                        // Only a redraw is needed, because the adapter reads progress from the
                        // cache when binding rows.
                        if (needsUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                case 19: { // Delete file
                    if (playlist != null) {
                        AudioItem i = playlist.getItem(id);
                        if (i != null) {
                            // Deletion goes through the bound service if there is one, else
                            // through a DELETE intent; the DELETED broadcast later triggers the
                            // toast in AudioCacheServiceReceiver.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(i.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", i.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }

                case 6: { // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Storing the item before showDialog(3) matters, because
                            // onPrepareDialog for dialog 3 reads pendingTrackItem to decide which
                            // info loader to start.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            // Not handled
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the list, restores state after recreation, decides whether to build, load or wait
     * for the playlist, and records the display rotation. Services and receivers are connected
     * later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create the broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title bar title
        setToolbarTitle(R.string.Podcast11519_activity_title);

        // Configure the view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Initialize the theme index
        if (themeIndex == -1) {
            // Resolved once from the activity's class name; a value already set before onCreate is
            // kept.
            themeIndex = AppUtils.getActivityIndex(this, getClass().getName());
        }

        // This local becomes true when the dialog was showing or an info request was still
        // pending, which selects the zero maximum age in loadPlaylist below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            // Restore saved values
            this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key string must stay identical to the one written in onSaveInstanceState, or the
            // restored value is always null.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplies a saved status or error message to the track title view.
            if (statusText != null) {
                showTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Track to start playing automatically, if any
        Intent intent = getIntent();
        // Read only on a fresh start, so recreating after rotation does not start the autoplay
        // track a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, a second request is not sent; the result
        // arrives later as a PLAYLIST_* broadcast to the receiver registered in onStart.
        if (!Podcast11519_PlaylistManager.isLoadingOrExpanding(this)) {
            // Create the playlist if expandable, or start loading saved playlist if needed
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11519_track_types, R.array.Podcast11519_track_files);

            if (playlistExpandable) {
                refreshAvailable = true;
                // 86400000 ms is 24 hours; while the info dialog is restoring, 0 is passed
                // instead.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with repeat off, so the list can be shown at once without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Podcast11519/podcast_playlist_7";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Podcast11519_track_files,
                        R.array.Podcast11519_track_titles,
                        R.array.Podcast11519_track_descriptions,
                        R.array.Podcast11519_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.MANUAL;
                tracksBuilder.shuffleMode = getPlaybackOrder();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.activityClassName = "com.mivorio.dev476632.app434497.Podcast11519_Episode";
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // After recreation these flags come from saved state, so they are recomputed only on a
            // fresh start while the manager is busy.
            if (savedInstanceState == null) {
                // Make sure refresh is available if needed
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11519_track_types, R.array.Podcast11519_track_files);
                refreshAvailable = playlistExpandable;
            }
            if (Podcast11519_PlaylistManager.isExpanding(this)) {
                // Show progress while the playlist is expanding
                startRefreshAnimation();
            }
        }

        // Configure element properties
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize ads
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is captured once here and is not updated on later rotations within the same
        // instance.
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();
    }

    /**
     * Dialog 2 shows collected track info and dialog 3 is the indeterminate progress shown while
     * it is fetched. Both are managed dialogs: created once here and refreshed through
     * onPrepareDialog on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Inflated view is kept in a field so onPrepareDialog and onSaveInstanceState can
                // reach its text rows and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;

            case 3: {
                // Cancelling with back stops the running info task and removes the dialog, so the
                // next request builds a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Cleanup runs only while a task exists; if the task already finished,
                        // cancelling the progress dialog leaves the fields alone.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * For dialog 2, this copies the trackInfo* fields into the views. For dialog 3, it starts the
     * loader that will fill those fields, so opening the progress dialog is what triggers the
     * fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Only a dialog opened through showTrackInfo or ShowTrackInfoTask (which set
            // showingTrackInfo) is filled; otherwise the dialog keeps its previous contents.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title;
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    } else {
                        title = trackInfoTitle;
                    }
                    textView.setText(title);
                }

                // Each optional field has a heading, a divider line and a text view; all three
                // become GONE when the value is null or empty, so no blank section is shown.
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View viewLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                viewLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                viewLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                viewLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restoring the scroll is posted rather than run directly, so it happens
                        // after the newly set description has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // With no pending item, a TrackInfoFailureTask is posted instead of fetching anything.
            if (pendingTrackItem != null) {
                final AudioItem audioItem = pendingTrackItem;
                // Live streams get listener statistics from a remote request; other items read
                // tags from the media itself.
                if (audioItem.type.isLiveStream()) {
                    // Start or restart getting track info for the live stream
                    if (isDifferentFromLastBad(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        // The listener receives the fetched data and reports it back to this
                        // activity for display.
                        TrackDownloadListener listener = new TrackDownloadListener(this, audioItem);
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, ListenerStats.empty());
                    }
                } else {
                    // Get the track info from the media itself
                    pendingTrackItem = audioItem;
                    TrackInfoResultListener listener = new TrackInfoResultListener(this, audioItem);
                    // Assets are opened from the APK through the AssetManager, so a file
                    // descriptor is passed to the task instead of a URI.
                    if (audioItem.isAsset()) {
                        // This is a local asset
                        AssetInfoLoader assetTask = new AssetInfoLoader(listener);
                        trackInfoTask = assetTask;
                        try {
                            String filename = audioItem.uri;
                            String playlistPath = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is joined to the URI: folder "podcasts"
                            // and URI "ep1.mp3" give "podcasts/ep1.mp3".
                            if (playlistPath != null && !"".equals(playlistPath)) {
                                filename = playlistPath + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the request state is cleared and a
                            // dialog with only title and description is posted instead.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoTask(this, audioItem));
                            }
                        }
                    } else {
                        // Not an asset
                        StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                        // Non-asset, non-live items are read by URI; the task is stored so it can
                        // be cancelled from the progress dialog or onDestroy.
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new TrackInfoFailureTask(this));
                }
            }
        }
    }

    /**
     * Inflates the toolbar menu, pins share as an always-visible action with its icon, and keeps
     * or removes refresh according to refreshAvailable. A refresh animation deferred by
     * startRefreshAnimation starts here, once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (!shareOptionVisible) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        // refreshMenuItem is reassigned on each inflation, so the animation calls always use the
        // current menu's item.
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an unfinished info fetch before the activity goes away, so its result is not
     * delivered to a destroyed screen.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Returns true for any item handled here; other items, and repeat or shuffle choices made
     * while no playlist exists, go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding, because the expanded playlist goes
                // through refreshList, which scrolls back to the saved index.
                savePlaybackState();
                expandPlaylist();
                String eventPrefix = getEventPrefix();
                String eventCategory = getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean canGoToCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    int position = playlist.getCurrentIndex();
                    // The break inside this block skips the "no current track" toast; every other
                    // path falls through to it.
                    if (canGoToCurrent && position != -1) {
                        // Go to the current track detail
                        Intent intent = new Intent(this, Podcast11519_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", position);
                        Podcast11519_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                // Show a toast
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // With an active service, the message comes from its now-playing text plus the current
            // item's URI. Otherwise it comes from describeTrack on this playlist's current item,
            // and the app name is the last fallback.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null) {
                        // Example: now-playing "Ep 3" gives the listening_to text for "Ep 3", then
                        // a space and the URI; with no usable text, the URI alone is sent.
                        message = message + (message.length() > 0 ? " " : "") + streamItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }

                // The fallback is used only when neither the service nor the playlist produced any
                // text.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                }

                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(i);
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(order, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(order, null);
                    handled = true;
                }
                break;
            }
        }

        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The list position and playlist state are saved on every pause, so refreshList can restore
     * the scroll after returning or recreating.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * goto_current_track is visible only while the service is on this playlist and it has a
     * current index. supportInvalidateOptionsMenu calls elsewhere make this run again after those
     * change.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
        if (gotoCurrent != null) {
            boolean canGoToCurrent = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.getCurrentIndex() != -1;
            gotoCurrent.setVisible(canGoToCurrent);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the groups passed to requestPermissions by setRingtoneChecked.
     * A grant runs setRingtone for the remembered position; a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If the permission was granted, set ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If the permission was granted, set notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If the permission was granted, set alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Indicate permissions have been handled
        pendingPermissionGroup = -1;
        // Pending request data is cleared after every result, granted or not.
        pendingPermissionItemId = -1;
    }


    /**
     * When returning to an expandable playlist, the manager's status decides: EXPANDED expands
     * again and SAVED reloads if the file is under 24 * 60 * 60 * 1000 ms (one day) old. Other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Check whether the playlist should be expanded or loaded again
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus state = Podcast11519_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * The flag is set when a configuration change retains this instance and cleared in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, refresh flags and status text under the keys that onCreate
     * reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // Save global state
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // last stored trackInfoScrollY is written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four local receivers. Each step is guarded so that a
     * repeated onStart without an onStop does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The mode is taken from preferences each time the screen becomes visible.
        streamType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service
        if (!audioBound && !audioBindRequested) {
            // The flag is set before binding; onServiceConnected later sets audioBound.
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it.
        if (!audioCacheBound && !audioCacheBindRequested) {
            audioCacheBindRequested = true;
            // Start the service
            Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // Bind to the service
            bindService(intent, cacheServiceConnection,
                    BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else {
            // Already bound, so just set the cache files again
            if (audioCacheBound && audioCacheService != null) {
                // A service still bound from before is pointed back at the same active and
                // preloaded cache files that onServiceConnected sets.
                audioCacheService.setActiveFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast11519_cache.dat");
            }
        }

        // Each receiver is created and registered only if its field is null; onStop unregisters it
        // and nulls the field, keeping register and unregister paired.
        if (audioCacheReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }

        if (audioReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev476632.app434497.Podcast11519.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast11519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast11519.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast11519.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast11519.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    /**
     * Releases what onStart acquired. The cache snapshot is detached from the adapter and the
     * cache is asked to save before the service reference is dropped, and the playlist is saved
     * first if this screen owns an expandable one.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist if needed
        if (playlistExpandable && !Podcast11519_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is saving or expanding, so two writes to the playlist file
            // do not overlap.
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Resetting both flags lets the next onStart bind again. The audioService field itself is
        // kept here and cleared in onDestroy.
        if (audioBound) {
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        // The adapter stops reading from the cache service before that service is unbound below.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        // Called while audioCacheService still holds the bound instance, since the field is nulled
        // a few lines further down.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Disconnect from service
        if (audioCacheBound) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Discard
        trackTitleView = null;
        // Dropping the cached views makes showTrackTitle look them up again; seekBar being null
        // also stops progressUpdater from rescheduling itself.
        seekBar = null;

        // Collapses any running refresh animation and clears the pending-start flag.
        stopRefreshAnimation();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators. Play, pause and stop
     * need a bound service, while previous and next fall back to moving this playlist's own index.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play
                if (audioService != null) {
                    // Hands this playlist to the service before playing, and plays its current
                    // index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    String eventPrefix = getEventPrefix();
                    String eventCategory = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                // Stop
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on another playlist, only the local current index moves and
                // the list is redrawn; nothing starts playing.
                if (isServiceOnThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isServiceOnThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, based on the order getPlaybackOrder
                // reports.
                if (getPlaybackOrder() != Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
                    String status = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(order, status);
                } else {
                    Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
                    String status = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(order, status);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and shows a toast
                // for each step; with no playlist, the cycle starts from OFF.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        String status = getString(R.string.repeating_current_song);
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, status);
                        break;

                    case ALL_TRACKS:
                        status = getString(R.string.repeat_is_off);
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, status);
                        break;

                    case ONE_TRACK:
                        status = getString(R.string.repeating_all_songs);
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, status);
                        break;
                }
            }
        }
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE and sets the sound for the given group and position once it
     * is granted. Group and position are stored first so onRequestPermissionsResult can finish the
     * job, because the group doubles as the permission request code.
     */
    private void setRingtoneChecked(int group, int itemId) {
        // Checks for the storage permission and sets the ringtone if allowed
        // Can show a prompt explaining why the permission is requested
        pendingPermissionGroup = group;
        pendingPermissionItemId = itemId;

        // Without the permission, either a rationale dialog is shown first or the request is made
        // directly. The result then arrives in onRequestPermissionsResult, not here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show prompt with reason for requesting permission
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // -1 and -2 are DialogInterface.BUTTON_POSITIVE and
                                    // BUTTON_NEGATIVE; only OK goes on to the system permission
                                    // request.
                                    case -1: // dialogButtonOK
                                        ActivityCompat.requestPermissions(Podcast11519.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionGroup);
                                        // Should be handled in callback
                                        break;

                                    case -2: // dialogButtonCancel
                                        pendingPermissionGroup = -1;
                                        pendingPermissionItemId = -1;
                                        break;

                                    default:
                                        // Neutral
                                        pendingPermissionGroup = -1;
                                        pendingPermissionItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionGroup = -1;
                                pendingPermissionItemId = -1;
                            }
                        });
            } else {
                // Need to request this permission without showing a prompt
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        group);
                // Should be handled by callback
                return;
            }
        } else {
            // Permission is already granted
            switch (group) {
                case 1: // Ringtone
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2: // Notification
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3: // Alarm
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // With permission already granted, the sound is set at once and the pending state is
            // cleared, since no callback will follow.
            pendingPermissionGroup = -1;
            pendingPermissionItemId = -1;
        }
    }

    /**
     * Asks the manager to load "Podcast11519_playlist.json" if it is not older than maxAgeMillis.
     * PlaylistManagerReceiver receives PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an
     * expansion instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Load the saved track list
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast11519.PlaylistManager.action.LOAD", null, this, Podcast11519_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast11519_playlist.json");
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Repeat mode goes to three places: the running service, so its next-track choice changes at
     * once; this playlist; and the REPEAT_MODE preference. A non-empty message is shown in the
     * shared toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Update the service (if running) so the next track can be determined immediately
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save as the user's preference
        SharedPreferences preferences =
                getSharedPreferences("com.mivorio.dev476632.app434497.SoundBoardActivity", Context.MODE_PRIVATE);
        // commit writes the preference synchronously before the method returns.
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // One Toast instance is reused, so quick repeated taps replace its text instead of
                // queuing several toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
        return;
    }

    /**
     * The same click listener handles both buttons and tells them apart by the which argument;
     * dismissing with back goes to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Explains why WRITE_SETTINGS is needed and, on OK, opens the system screen for this package
     * with request code 50. The stored group and position let onActivityResult resume the ringtone
     * chain.
     */
    private void requestWriteSettings(int group, int itemId) {
        // Requests WRITE_SETTINGS permission
        // Must be handled in callback
        pendingPermissionGroup = group;
        pendingPermissionItemId = itemId;
        // Can show prompt and send to app listing for this app
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        // The package URI makes the settings screen open directly on this app's
                        // entry.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev476632.app434497"));
                        startActivityForResult(intent, 50);
                        break;
                    case -2:
                    default:
                        pendingPermissionGroup = -1;
                        pendingPermissionItemId = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionGroup = -1;
                pendingPermissionItemId = -1;
            }
        });
    }

    /**
     * Request code 50 returns from the WRITE_SETTINGS screen. The permission is checked again,
     * because the result code does not tell whether the user granted it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Resumes with the storage permission step only when both pending values
                    // survived; if either is -1, nothing is replayed.
                    if (pendingPermissionGroup != -1 && pendingPermissionItemId != -1) {
                        setRingtoneChecked(pendingPermissionGroup, pendingPermissionItemId);
                    }
                } else {
                    pendingPermissionGroup = -1;
                    pendingPermissionItemId = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
        return;
    }

    /**
     * The text is kept in statusText so onSaveInstanceState can restore it; the view is looked up
     * lazily, since onStop and playTrack clear the reference.
     */
    private void showTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Moves this playlist's current index, then asks the bound service to play that track from any
     * saved cache position. If the adapter has no item at the index or the service is not bound,
     * only the index changes.
     */
    private void playTrack(int trackIndex) {
        // Update playlist active position
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        AudioItem item;
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // The item is read from the adapter rather than from the playlist, so without an
            // adapter nothing plays.
            item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);

            // Check for saved playback position
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(item.uri);
                // A saved progress of 0 or more is sent as SEEK_TO; a negative value means none,
                // and playback starts from the beginning.
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", progress);
                }
            }

            startService(intent);
            // Clearing the view reference forces the next showTrackTitle to look it up again.
            trackTitleView = null;
            // Binds with the play intent itself if the earlier bind has not completed.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Most controls need this check because the audio service can be playing a playlist from a
     * different screen.
     */
    private boolean isServiceOnThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stores the first fully visible row, the playlist state name and its current index in this
     * activity's private preferences. restoreScrollPosition reads back "listIndex".
     */
    private void savePlaybackState() {
        // Find the first fully visible item in the list and store the index
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION occurs when no row is fully visible, for example with an empty list; 0
            // is stored instead.
            if (position == RecyclerView.NO_POSITION) {
                // Get the first one instead
                position = 0;
            }

            // Save the position and playlist state
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks that external storage is mounted, a playlist is loaded and the position is valid,
     * rejects live streams, then hands the item, its folder and the sound type to
     * SetRingtoneService. Each failure ends with a toast.
     */
    private void setRingtone(int itemId, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
                if (item != null) {
                    // Can't set live stream as ringtone or alert
                    if (item.type.isLiveStream()) {
                        // A live stream has no fixed file to copy, so it is refused with the sound
                        // type's name in the message.
                        String errorProperty = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, errorProperty), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone can't be set on a device without telephony
                    if (!hasTelephony() && ringtoneType == 1) {
                        // Type 1 is RingtoneManager.TYPE_RINGTONE; notification and alarm sounds
                        // are still allowed on devices without telephony.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // There is something to set
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The item is sent whole together with the playlist folder, so the service can
                    // locate the asset under that folder.
                    intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    // Item is not selected or the playlist is not loaded
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorProperty = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, errorProperty), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only or removed storage fails the check.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Values 1, 2 and 4 are RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any
     * other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }

    /**
     * Lower-cases the screen type, giving "podcast_event".
     */
    private static String getEventPrefix() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Publishes a configured but empty playlist through the manager's static slot, then sends
     * EXPAND with the ids of the four resource arrays. The manager fills that playlist and
     * broadcasts PLAYLIST_EXPANDED or an ERROR with a status.
     */
    private void expandPlaylist() {
        // Use Podcast11519_PlaylistManager to build or update the playlist
        Intent intent =
                new Intent("com.mivorio.dev476632.app434497.Podcast11519.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                        Podcast11519_PlaylistManager.class);

        // Create a new playlist to hold the configuration options
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The name, source and activity class match the synchronously built playlist in onCreate,
        // so both paths describe the same playlist.
        builder.name = "Podcast11519/podcast_playlist_7";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.mivorio.dev476632.app434497.Podcast11519_Episode";
        // Set the playlist so it can be accessed from the manager
        Podcast11519_PlaylistManager.setCurrentPlaylist(builder.build());

        // Add extras
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11519_track_files);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11519_track_titles);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast11519_track_descriptions);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11519_track_types);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast11519_playlist.json");
        // The manager also saves after expanding, which is why the EXPANDED handler, unlike the
        // LOADED one, does not call savePlaylist.
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show progress until the playlist is expanded
        startRefreshAnimation();
    }

    // Hands the playlist to the audio service, keeping the service's current track where possible
    private void syncWithService(Playlist newPlaylist) {
        // If the service's playlist is neither this screen's current one nor the same as
        // newPlaylist, the method returns and the service keeps its own. Otherwise the service's
        // current track is located in newPlaylist and its state copied before handing the playlist
        // over. A service with no playlist receives newPlaylist directly.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceCurrent = audioService.getPlaylist();
            if (serviceCurrent != null) {
                Playlist.isDebugEnabled();
                // The position search runs only when the service's playlist is not already the one
                // this screen holds.
                if (!serviceCurrent.matches((Object) playlist)) {
                    if (!serviceCurrent.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The playlist switched, so check for matching position, then value
                    int position = serviceCurrent.getCurrentIndex();
                    // The service's index is trusted only if the item there is still the one being
                    // played. Otherwise newPlaylist is searched by item, then by URI; for example,
                    // a track moved from index 3 to 5 by a refresh is found at 5.
                    if (position == -1 || !AudioItem.areSame(serviceCurrent.getItem(position), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            position = newPlaylist.indexOf(current);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An index that was not found (-1) leaves newPlaylist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // Synchronize playstate based on service
                newPlaylist.state = audioService.getPlaybackState();
            }
            // Player type 2 is set the same way as at every other place where this screen gives
            // the service a playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Listens for SetRingtoneService results; both the success and the error action are accepted
     * and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
                return;
            }
            if ("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
                return;
            }
        }
    }

    /**
     * Applies Podcast11519_PlaylistManager results. LOADED and EXPANDED replace the playlist field
     * with the manager's static playlist and redraw; NOT_LOADED starts an expansion; an ERROR with
     * status ERROR_EXPANDING stops the progress animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status;
            String action = intent.getAction();
            boolean needsUpdate;
            if ("com.mivorio.dev476632.app434497.Podcast11519.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only update the service afterwards if it has no playlist or is already using this one
                needsUpdate = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // needsUpdate and the carried-over repeat and shuffle modes are read from the old
                // playlist before the field is replaced, so user choices survive the reload.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist currentPlaylist = Podcast11519_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    // Force a save
                    savePlaylist();

                    // needsUpdate was computed against the old playlist, so the service is only
                    // repointed here when it had no playlist or was already following this
                    // screen's previous one.
                    if (needsUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            // A missing or too old saved file leads to a full expansion from the resource arrays.
            if ("com.mivorio.dev476632.app434497.Podcast11519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev476632.app434497.Podcast11519.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                needsUpdate = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist currentPlaylist = Podcast11519_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    if (needsUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
                return;
            }
            // Only the ERROR action passes this test; PLAYLIST_SAVED and any other action are
            // ignored.
            if (!"com.mivorio.dev476632.app434497.Podcast11519.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev476632.app434497.Podcast11519.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * WRITE_SETTINGS became a special grant in API 23; below that, it counts as held.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Reconciles every playlist track's cache entry with the disk and with the audio service off
     * the UI thread. It returns TRUE if any state was changed, so onPostExecute knows to redraw.
     * It is started after each service connection and after a cache file finishes loading.
     */
    final class CacheStatusTask extends AsyncTask {
        public CacheStatusTask() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // The outer fields are copied once, so the loop works on one consistent playlist and
            // service set even if the activity reassigns them meanwhile.
            final Playlist playlist = Podcast11519.this.playlist;
            final AudioCacheService audioCacheService = Podcast11519.this.audioCacheService;
            final AudioService audioService = Podcast11519.this.audioService;
            if (playlist == null || audioCacheService == null) {
                return Boolean.valueOf(false);
            }
            // Storage availability and download permission are read once for the whole pass.
            boolean isSDCardAvailable = StorageUtils.isExternalStorageAvailable();
            boolean canDownload = StorageUtils.isDownloadAllowed();

            // Check cached tracks whose media file is missing from the external storage device
            if (audioService != null) {
                // Tracks are compared with the service's current item only when the service is on
                // this playlist; otherwise AudioItem.empty() stands in as the current track.
                boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                AudioItem currentTrack = isActivePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                // Loop over all tracks
                int trackCount = playlist.size();
                // isCancelled is checked on each track, so cancelling in onStop ends the pass
                // early.
                for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        boolean currentTrackMatch = audioItem.isSameAs(currentTrack);
                        if (audioCacheService.hasCacheItem(uri)) {
                            CacheItem item = audioCacheService.getCacheItem(uri);
                            // If the media file has been deleted (doesn't exist) update the state
                            if (item.keepOnDisk) {
                                // Check for the file
                                boolean fileExists =
                                        isSDCardAvailable
                                                && audioCacheService != null
                                                && item.fileName != null && item.fileName.length() > 0
                                                && new File(audioCacheService.getFilePath(item.fileName)).exists();
                                // A kept file counts as missing if storage is unavailable, the
                                // name is empty or the file is absent; then the keep flag is
                                // cleared.
                                if (!fileExists) {
                                    audioCacheService.setKeepOnDisk(uri, false);
                                    changed = true;
                                }
                            } else {
                                // Check downloaded tracks for deleted media files
                                if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check for the file
                                    boolean fileExists =
                                            isSDCardAvailable
                                                    && audioCacheService != null
                                                    && item.fileName != null && item.fileName.length() > 0
                                                    && new File(audioCacheService.getFilePath(item.fileName)).exists();
                                    // A downloaded entry whose file exists is marked to keep; one
                                    // whose file is gone goes back to NONE so it can be downloaded
                                    // again.
                                    if (fileExists) {
                                        audioCacheService.setKeepOnDisk(uri, true);
                                    } else {
                                        // Set the state back to NONE
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            // Look at the state of the item to make sure it's not "stuck"
                            CacheItem.CacheState itemState = item.state;
                            // A QUEUED entry may have lost its download, so it is restarted when
                            // downloads are allowed and the item is downloadable and not live.
                            if (canDownload && itemState == CacheItem.CacheState.QUEUED) {
                                // Re-start downloads of queued media
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    audioCacheService.startDownload(audioItem.uri, false);
                                }
                            }
                            else if ((itemState == CacheItem.CacheState.PLAYING
                                    || itemState == CacheItem.CacheState.STREAMING)
                                    && (!isActivePlaylist || !currentTrackMatch)) {
                                // Stop this track since it's not actually playing
                                audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                // PLAYING or STREAMING is stale when the track is not what the
                                // service is playing on this playlist, so it becomes STOPPED.
                                changed = true;
                            }
                        }

                        // Track status if the current track
                        if (isActivePlaylist && currentTrackMatch) {
                            // The current track's cache state follows the service: streaming,
                            // playing from a file, or paused. A stopped service leaves it as it
                            // is.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without an audio service, only the file checks run; playback states are left as
                // they are.
                int trackCount = playlist.size();
                for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if (audioCacheService.hasCacheItem(uri)) {
                            CacheItem item = audioCacheService.getCacheItem(uri);
                            // Check downloads for deleted files
                            if (item.keepOnDisk) {
                                boolean fileExists =
                                        isSDCardAvailable
                                                && audioCacheService != null
                                                && item.fileName != null && item.fileName.length() > 0
                                                && new File(audioCacheService.getFilePath(item.fileName)).exists();
                                if (!fileExists) {
                                    audioCacheService.setKeepOnDisk(uri, false);
                                    changed = true;
                                }
                            } else {
                                // Check downloaded tracks for deleted media files
                                if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check for the file
                                    boolean fileExists =
                                            isSDCardAvailable
                                                    && audioCacheService != null
                                                    && item.fileName != null && item.fileName.length() > 0
                                                    && new File(audioCacheService.getFilePath(item.fileName)).exists();
                                    if (fileExists) {
                                        audioCacheService.setKeepOnDisk(uri, true);
                                    } else {
                                        // Set the state back to NONE
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object changed) {
            // The list is redrawn only for a pass that was not cancelled and changed something.
            Boolean bool = (Boolean) changed;
            if (!isCancelled() && bool.booleanValue()) {
                // Something changed, so update the list
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Reacts to AudioCacheService broadcasts by redrawing the list, showing toasts and, after one
     * of this screen's two cache files loads, starting a new CacheStatusTask.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fromUri;
            String action = intent.getAction();
            // A status change can affect any row's icons, so the whole list is redrawn.
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                // If the item is in the playlist, show a toast
                if ((fromUri != null && fromUri.length() > 0)
                        && (playlist != null && playlist.indexOfUri(fromUri) != -1)) {
                    // The toast appears only when the deleted URI belongs to this playlist, since
                    // other screens share the cache service.
                    Toast.makeText(Podcast11519.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                // Only "audio_cache.dat" and "Podcast11519_cache.dat", the files chosen in onStart
                // and onServiceConnected, trigger the status pass.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast11519_cache.dat"))) {
                    // Get track status from the cached items we just loaded
                    cacheStatusTask = new CacheStatusTask();
                    if (cacheStatusTask != null)
                        cacheStatusTask.execute(new Void[0]);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to indicate
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
                // A missing or empty message shows nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast11519.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the list, seek bar and title view, but only while the
     * service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another screen's playlist are dropped entirely, including error
            // messages.
            boolean isServiceOnThisPlaylist = isServiceOnThisPlaylist();
            if (isServiceOnThisPlaylist) {
                if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
                    // Get the state and type
                    intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
                    // Refresh the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position updates are applied only while a seek bar reference exists;
                        // onStop clears it.
                        int position = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatTime(position));
                        }
                    }
                } else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Nothing to update
                } else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to update
                } else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                    // An error replaces the track title text and is stored in statusText, so it
                    // survives recreation.
                    if (errorMessage != null) {
                        showTrackTitle(errorMessage);
                    }
                }
            }
            return;
        }
    }

    /**
     * On connection, it links the service and this screen's playlist so both refer to the same
     * object, starts a cache status pass, and runs any autoplay that was waiting for the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The service instance is taken from the binder's serviceReference, so the calls that
            // follow work on the running service object.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty service playlist is replaced by this screen's playlist, and the cache
                // is enabled for playback.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // The service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                } else {
                    // For the same playlist, the screen adopts the service's copy so the current
                    // index and state seen by the list are the service's own.
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // Use the service's copy of the same playlist
                        playlist = currentPlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                }
                // Runs after the service is known, so the pass can also set PLAYING, STREAMING or
                // PAUSED for the current track.
                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null)
                    cacheStatusTask.execute(new Void[0]);

                // An intent-requested track takes priority over the generic first-track autoplay,
                // and both flags are cleared once playback is requested.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so goto_current_track visibility is recalculated with the
            // connected service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps the old reference until
            // onDestroy.
            audioBound = false;
        }
    };

    /**
     * On connection, it selects this screen's cache files, gives the adapter access to cache state
     * and starts a status pass; on disconnection, it detaches the cache from the adapter.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;
            // Setting the files can lead to a LOADED broadcast, which AudioCacheServiceReceiver
            // answers with another status pass.
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast11519_cache.dat");

            // The audio service is told to use the cache only while it is playing this playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }

            // The adapter reads download and progress state from the service to draw each row.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(audioCacheService);

            // Check all tracks and get the status
            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null)
                cacheStatusTask.execute(new Void[0]);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the adapter's cache so rows stop reading from a service that is gone.
            audioCacheBound = false;
            adapterSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache((CacheSnapshot) null);
        }
    };

    /**
     * Each tick flips the current time label between visible and invisible, making it blink; ticks
     * are ignored until that view has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's playback position into the seek bar and time label and reposts itself
     * every 1000 ms while the service is playing. The loop stops once playback ends or the service
     * or seek bar reference is null.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means no position is known; the label then shows "0:00".
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                        }
                    } else {
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0" + ":" + "00");
                        }
                    }
                    // Only a playing service reschedules the update, so a pause freezes the
                    // display until something posts this Runnable again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Shows the current playlist, creating the adapter on the first call and updating it
     * afterwards, restores the saved scroll position, then handles pending autoplay. It does
     * nothing before the RecyclerView exists.
     */
    private void refreshList() {
        // Force an update of the entire list
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            // The activity is passed as both listeners; a null cache service is accepted here and
            // supplied later by cacheServiceConnection.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast11519));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCache(audioCacheService);
            }
        }
        // Restore position
        restoreScrollPosition();

        // Autoplay runs only when both the playlist and the service exist; otherwise the flags
        // stay set for the service connection to handle.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Starts the requested track only when the service is stopped, or paused on
                // another playlist, so current playback is never interrupted. The request is
                // cleared either way, so it is attempted once.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    // Start playing the first track
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The order comes from this playlist, then from the service, and defaults to SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode order = null;

        if (order == null) {
            if (playlist != null)
                order = playlist.shuffleMode;
            else if (audioService != null)
                order = audioService.getShuffleMode();
            else
                order = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return order;
    }

    /**
     * Only this screen's playlist object is changed here; unlike setRepeatMode, no service call or
     * preference write is made.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Reads the row index saved by savePlaybackState, 0 when none was saved, and scrolls the list
     * to it.
     */
    private void restoreScrollPosition() {
        // Scroll to the saved list position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Returns false for a null URL, so an item without a URI never starts a remote request.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * If the menu is not inflated yet, refreshAnimating is set instead, and onCreateOptionsMenu
     * calls this again once refreshMenuItem exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            // Start once the menu item is available
            refreshAnimating = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a deferred animation does not start
     * later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Publishes this playlist through the manager's static slot and asks it to write
     * "Podcast11519_playlist.json"; the manager replies with a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        // Save the current playlist
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast11519.PlaylistManager.action.SAVE",
                null, this, Podcast11519_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME",
                "Podcast11519_playlist.json");

        // Set the playlist so it can be accessed from the manager
        Podcast11519_PlaylistManager.setCurrentPlaylist(playlist);
        // The static slot must be set before the intent runs, because the SAVE intent carries only
        // the file name.
        startService(intent);
    }

    // Drops the finished info request, so onDestroy does not cancel it.
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    // New info text is shown from its top.
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // The info dialog is built anew by the next showDialog.
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Stores the fetched info in the trackInfo* fields and shows dialog 2 on the UI thread. The
     * request fields are cleared on the calling thread, so a later onDestroy does not cancel a
     * finished task.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats) {
        // Show the collected track information on the UI thread
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next info request
                    // creates it anew.
                    removeDialog(3);

                    String title = ""; String artist = ""; String album = ""; String year = ""; String shoutcast = "";
                    // Stats that are null, or the same object as ListenerStats.empty(), give only
                    // the item title. Real stats add the song title and a status and listener
                    // block.
                    if (listenerStats != null && listenerStats != ListenerStats.empty()) {
                        String lineBreak = System.getProperty("line.separator");

                        if (listenerStats.getSongTitle().length() > 0) {
                            // Example: item title "Morning Show" and song title "Song X" give
                            // "Morning Show", two line breaks, then "Song X".
                            title = audioItem.title + lineBreak + lineBreak + listenerStats.getSongTitle();
                        } else {
                            title = audioItem.title;
                        }

                        // Listener stats
                        if (listenerStats.status != 0) {
                            // The online/offline line comes first, followed by current and unique
                            // listeners, peak, maximum and bitrate, one per line.
                            shoutcast = getString(R.string.metadata_status_online) + lineBreak;
                        } else {
                            shoutcast = getString(R.string.metadata_status_offline) + lineBreak;
                        }
                        shoutcast = shoutcast
                                + getString(R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.uniqueListeners) + lineBreak
                                + getString(R.string.metadata_peak_listeners, listenerStats.peakListeners) + lineBreak
                                + getString(R.string.metadata_max_listeners, listenerStats.maxListeners) + lineBreak
                                + getString(R.string.metadata_bitrate, listenerStats.bitrate);
                    } else {
                        title = audioItem.title;
                    }

                    // Artist, album and year are always empty on this path, so onPrepareDialog
                    // hides those three sections.
                    trackInfoTitle = title;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    // The flag must be set before showDialog(2), because onPrepareDialog fills the
                    // views only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

/**
 * Fallback for an asset that cannot be opened. It drops the progress dialog and request state,
 * then shows dialog 2 with only the item's title and description. It holds the activity in a field
 * and is posted to its handler.
 */
static final class ShowTrackInfoTask implements Runnable {
	final Podcast11519 owner;
	final AudioItem track;
	
	ShowTrackInfoTask(Podcast11519 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	
	@Override
	public final void run() {
		// Removes the progress dialog before the info dialog opens, so both never show together.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// prepareTrackInfoDialog runs here before the fields are filled. Only title and description
		// get values, and the rest are cleared.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
	    owner.showDialog(2);
	}
}
}
