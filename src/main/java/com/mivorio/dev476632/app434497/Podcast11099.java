/*
 * Shows a podcast's episode list and lets the user play, stream, download, rewind, delete or share
 * episodes. It does this by binding to an audio playback service and an audio cache service and
 * listening for their local broadcasts. The playlist is built straight from resource arrays, or,
 * when expandable, comes from a playlist manager service that loads, expands and saves it and
 * reports back by broadcast. A received playlist is pushed into the audio service when the service
 * has no playlist or is playing the same one. onStart binds both services and registers four
 * receivers, and onStop saves the playlist, cancels the refresh task, unbinds and unregisters. A
 * background CacheRefreshTask reconciles each episode's cache record with files on disk and with
 * the player's state, and the list is redrawn when anything changed.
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
 * The activity is its own listener for the transport buttons (View.OnClickListener), for row taps
 * and for row context menus; updateAdapter passes this as all three listeners when it creates the
 * PlaylistAdapter.
 */
public class Podcast11099 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static switch checked in onCreateItemContextMenu; while true, remote episodes that are not
     * cached can offer the download and download-and-play entries.
     */
    private static boolean downloadEnabled = true;

    private int toolbarSwatch;
    /**
     * Shared by every instance; isParentReachable asks it whether this activity can reach a parent
     * screen for the "material" case.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheStartRequested is set before the start and bind calls in onStart, so a second onStart
     * before onServiceConnected arrives does not start and bind the cache service again; both
     * flags are cleared in onStop after unbinding.
     */
    private boolean cacheBound, cacheStartRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the refresh task started last; startCacheRefresh replaces it on each call and onStop
     * cancels whatever task it holds.
     */
    private CacheRefreshTask cacheTask;

    /**
     * Cleared when the cache service disconnects, together with the adapter's cache reference.
     */
    private CacheSnapshot cacheSnapshot;

    /**
     * Stays -1 until onCreate resolves it through AppUtils.getActivityIndex; the share actions
     * pass it to AppUtils.getAppName for their fallback text.
     */
    int appNameId = -1;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    private TextView timeCurrentView, trackTitleView;
    private SeekBar seekBar;
    protected LinearLayoutManager layoutManager;

    /**
     * Overwritten in onStart from PodcastPreferences, so the STREAM value only holds before the
     * first onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * One Toast is created lazily and reused; repeated shuffle or repeat taps change its text and
     * show it again instead of building a new toast each time.
     */
    private Toast toast = null;
    private int defaultColor = -536870913;
    private int accentColor = -536870913;

    /**
     * audioBindRequested marks a bind that is in flight, so onStart does not bind again while
     * waiting for onServiceConnected; onStop clears both flags after unbindService.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * These three flags gate context groups 1, 2 and 3 in onContextItemSelected; while a flag is
     * false, a selection in its group does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private View trackInfoView;
    /**
     * Text for the track info dialog (id 2); onSaveInstanceState writes each field and onCreate
     * reads them back, so the dialog can be refilled after recreation.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView; captured in onSaveInstanceState and
     * re-applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    private boolean contextShareEnabled = true;
    private boolean optionsShareEnabled = true;
    /**
     * Set when showRefreshSpinner runs before the options menu exists; onCreateOptionsMenu checks
     * it and expands the refresh item then.
     */
    private boolean startProgressWhenReady;
    boolean showingTrackInfo;
    /**
     * infoLoader is the info request in flight for the progress dialog (id 3), and pendingItem is
     * the episode it is for. onDestroy and the dialog's cancel listener cancel the request, and
     * pendingItem is saved under "GettingTrackInfo" so the request can be resumed after
     * recreation.
     */
    TrackInfoTask infoLoader;
    AudioItem pendingItem;
    /**
     * Uri whose live-stream info lookup last failed; isNewBadHtml compares against it so that uri
     * is not queried again. It is volatile so a write made on another thread is seen by the main
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * Set in onCreateOptionsMenu only when needRefreshAction is true, otherwise null; the spinner
     * helpers do nothing visible while it is null.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable reports that the resource arrays describe an expandable
     * playlist; it decides whether the manager service loads and saves the playlist, and it
     * survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Ringtone request kept across the permission and settings dialogs: the code (1 ringtone, 2
     * notification, 3 alarm) and the track index. -1 in either field means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Auto-play requested by the launching intent. It is consumed by whichever runs first with
     * both a playlist and a bound audio service: the service connection or updateAdapter.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private String statusText;

    /**
     * Set when the activity hands over its non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time label between visible and invisible, giving a blinking
     * clock; blinkOn is read before it is flipped.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Podcast11099.this.timeCurrentView != null) {
                TextView textView = Podcast11099.this.timeCurrentView;
                // blinkOn starts false, so the first tick hides the label, the second shows it,
                // and so on.
                int i = Podcast11099.this.blinkOn ? View.VISIBLE : View.INVISIBLE;
                textView.setVisibility(i);
                blinkOn = !blinkOn;
            }
        }
    });

    private int displayRotation = -1;
    /**
     * Copies the player position to the seek bar and time label, then reposts itself after 1000 ms
     * while the service reports playing, so the updates stop once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (Podcast11099.this.audioService != null && seekBar != null) {
                int position = Podcast11099.this.audioService.getPosition();
                // A position of -1 means the player has none; the label then reads "0:00" instead
                // of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    Podcast11099.this.setTimeCurrentText(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    Podcast11099.this.setTimeCurrentText("0:00");
                }
                if (Podcast11099.this.audioService.isPlaying()) {
                    seekBar.postDelayed(Podcast11099.this.progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Runs when the audio service binding completes. It reconciles which playlist the service
     * should hold, starts a cache refresh and consumes any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a ServiceBinder whose serviceReference yields the service instance, so
            // the activity calls the service's methods directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // There are three cases. If the service already holds a non-empty playlist that is
                // the same playlist, that instance is adopted. If it holds a different non-empty
                // playlist, nothing is handed over and that playlist keeps playing. If it holds
                // none or an empty one, it receives this activity's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean equals = playlist.isSamePlaylist(servicePlaylist);
                    // After adoption the list rows and the service share one Playlist object, so
                    // index and mode changes made here are seen by the service.
                    if (equals) {
                        // adopt the service's instance of this playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }
                // Refreshing here lets the row states reflect the player now that the service can
                // be queried.
                startCacheRefresh();

                // An explicit track index takes precedence over the plain pending flag, which
                // starts at track 0; both are cleared so the auto-play happens once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so goto_current_track's visibility reflects the service
            // that just connected.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioBound = false;
        }
    };
    /**
     * Runs when the cache service binding completes: selects its files, enables cache use on the
     * player when both show this playlist, gives the adapter the service and starts a refresh.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The same two file names are set again in onStart when the service is already bound,
            // and the LOADED broadcast handler reacts only to these names.
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast11099_cache.dat");

            // Cache use is turned on only when the player is on this playlist, so another playlist
            // playing in the service is left alone.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setUseCache(true);
                }
            }
            // getAdapter can return null here if updateAdapter has not run yet; the adapter then
            // receives the cache service in updateAdapter instead.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            startCacheRefresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The adapter's cache is cleared so rows stop reading from a service that is gone.
            cacheBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };
    /**
     * Wraps buildPlayIntent in a service PendingIntent; context group 11 hands it to the cache
     * service so a finished download can start playback. Android treats PendingIntents that differ
     * only in extras as the same one, so callers pass a fresh request code to keep each track's
     * intent separate.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(
                context,
                requestCode,
                buildPlayIntent(context, playlist, trackIndex, title),
                0);
    }
    /**
     * Builds the PLAY intent for AudioService with the track index, player type, playlist id,
     * manager prefix and an optional title; empty titles are left out.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
        // The playlist id is added only for a non-null playlist; the other extras are set in every
        // case.
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_MANAGER_PREFIX", Podcast11099_PlaylistManager.getPackagePrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev476632.app434497.extra.TITLE", title);
        }
        // lets the audio service reload the playlist if it was started without one
        Intent loadIntent = Podcast11099_PlaylistManager.createLoadIntent(
                context,
                "Podcast11099_playlist.json");
        // The load intent gets its own request code from RequestCodes.next(), so it does not
        // collide with the play PendingIntent built around it.
        PendingIntent loadPendingIntent = PendingIntent.getService(
                context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }
    /**
     * Reacts to player broadcasts only while the service is on this playlist, so broadcasts about
     * another playlist do not move this screen's seek bar or rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The check runs on every broadcast, so it follows playlist changes made after the
            // receiver was registered.
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = Podcast11099.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        // A state change can alter any row's play indicator, so the whole list is
                        // rebound.
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra counts as 0, so the bar and the label
                        // reset to the start.
                        int i = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(i);
                        setTimeCurrentText(TimeFormatter.formatTime(i));
                    }
                } else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
                    // The error text replaces the track title line; setStatusText also stores it
                    // so it survives recreation.
                    String error = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                    if (error != null) {
                        Podcast11099.this.setStatusText(error);
                    }
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Applies results from the playlist manager service: a loaded or expanded playlist replaces
     * the current one, a failed load triggers an expansion, and an expansion error removes the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.Podcast11099.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the service
                // against the old playlist. It is true when the service has no playlist or has the
                // one being replaced.
                final boolean playing = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The user's repeat and shuffle settings are read from the outgoing playlist and
                // copied onto the loaded one; getShuffleMode still sees the old playlist at this
                // point.
                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist result = Podcast11099_PlaylistManager.getLoadedPlaylist();
                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // attachPlaylist moves the service's current track onto the new instance
                    // before the adapter is rebound, so the highlighted row stays on the playing
                    // episode.
                    attachPlaylist(playlist);
                    updateAdapter();
                    // The merged playlist, with its carried-over modes, is written back through
                    // the manager.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

            } else if ("com.mivorio.dev476632.app434497.Podcast11099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays;
                // expandPlaylist also shows the spinner.
                expandPlaylist();

            } else if ("com.mivorio.dev476632.app434497.Podcast11099.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same order as for a loaded playlist: the service check uses the old playlist
                // before the field is replaced. No save follows here because expandPlaylist
                // already asks the manager to save after expanding.
                final boolean playing = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist result = Podcast11099_PlaylistManager.getLoadedPlaylist();
                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    updateAdapter();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Runs even when the manager has no playlist to hand over, so the spinner does not
                // stay up.
                hideRefreshSpinner();

            } else if ("com.mivorio.dev476632.app434497.Podcast11099.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev476632.app434497.Podcast11099.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the status string is not a
                    // PlaylistStatus constant name; only ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Keeps the list in step with the cache service: status changes and reloaded cache files
     * rebind the rows, deletions of this playlist's episodes and errors are reported in toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // Any cache status change can alter a row's download state, so the whole adapter is
            // rebound.
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    // The deletion toast is shown only when the deleted uri belongs to an episode
                    // of this playlist.
                    int trackIndex = playlist.indexOfUri(uri);
                    if (trackIndex != -1) {
                        Toast.makeText(Podcast11099.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                if (filename != null) {
                    // Only the two files selected in onStart and in the cache connection trigger a
                    // refresh; loads of other files are ignored.
                    if (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast11099_cache.dat")) {
                        startCacheRefresh();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
                // Empty messages are skipped so no blank toast appears.
                String error = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast11099.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    /**
     * True only when both the service and the playlist exist and isSamePlaylist matches them.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * Resolves the name to a path through the cache service and checks the file on disk; a null
     * service or a null or empty name yields false without touching the file system.
     */
    private boolean isFileAvailable(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }
    /**
     * Before API 23 (M) there is no runtime check for writing system settings, so the result is
     * true there.
     */
    private boolean canWriteSettings() {
        boolean returnValue = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            returnValue = Settings.System.canWrite(this);
        }
        return returnValue;
    }
    /**
     * Builds the share text for an episode: the title, an optional bracketed album, artist and
     * formatted date, then the uri, wrapped in the listening_to string. Example: title T, no
     * album, artist A and year Y give "T (A, <abbreviated date of Y>) " followed by the uri.
     * Without a title only the uri is used.
     */
    private String describeTrack(AudioItem item) {
        String outputText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String yearString = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = yearString != null && yearString.length() > 0;
                String descriptionText = title;
                // The bracket is opened only when at least one of album, artist or year is
                // present, so a bare title gets no empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    descriptionText += " (";
                    if (hasAlbum) {
                        descriptionText += album;
                        if (hasArtist) {
                            descriptionText += ", " + artist;
                        }
                        if (hasYear) {
                            Date year = DateParser.parse(yearString);
                            descriptionText += ", " + DateUtils.formatDateTime(this, year.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        descriptionText += artist;
                        if (hasYear) {
                            Date year = DateParser.parse(yearString);
                            descriptionText += ", " + DateUtils.formatDateTime(this, year.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date year = DateParser.parse(yearString);
                        descriptionText += DateUtils.formatDateTime(this, year.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    descriptionText += ")";
                }
                // The title is non-empty in this branch, so a space separates the description from
                // the uri.
                if (descriptionText.length() > 0) {
                    descriptionText += ' ';
                }
                descriptionText += item.uri;
                outputText = descriptionText;
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    outputText = item.uri;
                }
            }
        }
        // The final text is the listening_to format resource with outputText as its argument.
        return getString(R.string.listening_to, outputText);
    }
    /**
     * Creates the adapter on the first call and afterwards only swaps the playlist and cache into
     * it. It then restores the saved scroll position and consumes any pending auto-play.
     */
    private void updateAdapter() {
        if (recyclerView != null) {
            // The new adapter receives this activity as all three listeners, the current playlist,
            // the cache service (which may still be null) and the row layout.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                audioCacheService,
                                R.layout.podcast_list_row_podcast11099));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCache(audioCacheService);
                    }
                }
            }
            // Scrolling happens after the data is set, so the saved row index refers to the new
            // list.
            restoreScrollPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playing_this_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // && binds tighter than ||, so playback starts when the service is stopped, or
                    // when it is paused on a different playlist. A service that is playing
                    // anything, or paused on this playlist, is left alone, and the auto-play
                    // request is dropped either way.
                    if (audioService.isStopped() || audioService.isPaused() && !playing_this_playlist) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    boolean playing_this_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !playing_this_playlist) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }
    /**
     * Order of sources: the playlist's own mode, then the service's mode when there is no
     * playlist, and SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode returnValue = null;
        if (returnValue == null) {
            if (playlist != null) {
                returnValue = playlist.shuffleMode;
            }
            else if (audioService != null) {
                returnValue = audioService.getShuffleMode();
            }
            else {
                returnValue = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return returnValue;
    }
    /**
     * Applies the repeat mode to the service and the playlist and stores its enum name under
     * "REPEAT_MODE". A toast is shown only when text is given, so the menu callers, which pass
     * null, change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // The mode is kept in a named private preferences file, so it is saved apart from this
        // activity's own getPreferences file; commit writes it synchronously.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev476632.app434497.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // The shared toast is reused, so quick taps on the repeat indicator replace the previous
        // message.
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }
    /**
     * Shows an OK/Cancel dialog. Both buttons share okClickListener, which tells them apart by the
     * which argument; cancelListener covers dismissal by back press or outside touch.
     */
    private void showPermissionDialog(
                                       String message,
                                       DialogInterface.OnClickListener okClickListener,
                                       DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * The text is stored before the view is touched, so it is saved even if the title view is
     * missing; the view is looked up lazily and cached in trackTitleView.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    /**
     * Hands an episode to SetRingtoneService after these checks in order: external storage
     * mounted, a playlist present, a valid index, not a live stream, and for the ringtone type a
     * device with telephony. Each failed check shows its own toast instead.
     */
    private void setAudioAs(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only TYPE_RINGTONE needs telephony; notification and alarm sounds are
                        // allowed on devices without a phone.
                        if (!hasPhoneCapability() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers pass only these three.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }
    // requestCode: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void ensureStorageThenSetRingtone(final int requestCode, int trackIndex) {
        // The request is stored first, so onRequestPermissionsResult can finish it after the
        // system permission dialog returns.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission, a rationale dialog is shown when the system asks for one and
        // a direct permission request is made otherwise. With permission, the action runs at once.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Podcast11099.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The request code selects the ringtone type: 1 ringtone, 2 notification, 3 alarm;
            // other codes do nothing but still clear the pending request.
            switch (requestCode) {
                case 1:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Stores the request and, after the user agrees, opens the system screen for modifying system
     * settings with request code 50. onActivityResult resumes the request when the user returns,
     * and declining or cancelling clears it.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri targets this application's own entry on the
                                // settings screen.
                                writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev476632.app434497"));
                                startActivityForResult(writeSettingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }
    /**
     * True only when the external storage state is exactly MEDIA_MOUNTED; read-only mounts give
     * false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * A missing TelephonyManager counts as capable, so only a reported PHONE_TYPE_NONE blocks
     * setting a ringtone.
     */
    private boolean hasPhoneCapability() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    private void setTimeCurrentText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }
    /**
     * Hands a new playlist instance to the service while keeping the current track. If the service
     * holds a playlist that neither matches this.playlist nor is the same playlist as the
     * argument, the method returns and the service keeps it. Otherwise the current index is
     * carried over when needed, the playback state is copied and the service receives the new
     * instance. With no playlist in the service, the argument is set directly.
     */
    private void attachPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service's playlist matches this.playlist, the index copy is skipped and
                // only the playback state is copied.
                if (!audioPlaylist.matches((Object) Podcast11099.this.playlist)) {
                    if (!audioPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // carry the service's current track over to the new playlist instance
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    // The service playlist's index is trusted only if its item is the one the
                    // service is playing. Otherwise the playing item is searched in the new
                    // playlist, first as an object and then by uri, with -1 when nothing is
                    // playing or nothing is found.
                    if (trackIndex == -1 || !AudioItem.areSame(
                            audioPlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            trackIndex = playlist.indexOf(trackItem);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new playlist leaves its current index
                    // unchanged.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                // The context menu reads playlist.state later to decide between play, pause and
                // stop, so the service's state is copied here.
                playlist.state = audioService.getPlaybackState();
            }
            // The service is pointed at the new instance in every branch that reaches here,
            // including when it had no playlist at all.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    // Drops the finished info request, so onDestroy does not cancel it.
    void resetTrackInfo() {
        infoLoader = null;
        pendingItem = null;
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
     * Clears the request state at once, then posts the dialog work to the handler, which was
     * created on the main thread with the activity. It replaces the progress dialog with the info
     * dialog, scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        infoLoader = null;
        pendingItem = null;
        if (handler != null) {
            // Posting delays removeDialog and showDialog until the current message finishes on the
            // main thread.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    Podcast11099.this.removeDialog(3);
                    Podcast11099.this.storeTrackInfo(item, stats);
                    Podcast11099.this.trackInfoScrollY = 0;
                    Podcast11099.this.showingTrackInfo = true;
                    Podcast11099.this.showDialog(2);
                    Podcast11099.this.isNewBadHtml(item.uri);
                }
            });
        }
    }
    /**
     * True for a non-null uri that differs from the last failed one; while lastBadHtml is null,
     * any non-null uri counts as new.
     */
    private boolean isNewBadHtml(String uriString) {
        return uriString != null && !uriString.equals(lastBadHtml);
    }
    /**
     * An AsyncTask instance can execute only once, so every refresh creates a new task.
     */
    private void startCacheRefresh() {

        cacheTask = new CacheRefreshTask();
        if (cacheTask != null) {
            cacheTask.execute();
        }
    }
    /**
     * Asks the manager service to load the saved playlist file; maxAge is passed in milliseconds.
     * onCreate passes 0 while track info is being restored and one day (24 × 60 × 60 × 1000 =
     * 86400000) otherwise.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev476632.app434497.Podcast11099.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast11099_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast11099_playlist.json");
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * Rebuilds the playlist from the four resource arrays through the manager service and saves it
     * to the playlist file afterwards. The answer arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {

        Intent intent = new Intent(
                "com.mivorio.dev476632.app434497.Podcast11099.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast11099_PlaylistManager.class);

        // An empty playlist with the id, modes and episode activity class is stored in the
        // manager's static slot before the service starts, so the expansion has these settings to
        // build on.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast11099/podcast_playlist_4";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        // Repeat is reset to OFF here, but the PLAYLIST_EXPANDED handler copies the previous
        // playlist's repeat mode back onto the result.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.mivorio.dev476632.app434497.Podcast11099_Episode";
        Podcast11099_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra(
                "com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast11099_track_files);

        intent.putExtra(
                "com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast11099_track_titles);

        intent.putExtra(
                "com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast11099_track_descriptions);

        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast11099_track_types);

        intent.putExtra(
                "com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME",
                "Podcast11099_playlist.json");

        // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }
    /**
     * The intent carries only the file name; the playlist itself goes through the manager's static
     * slot, which is filled before startService so the service finds it.
     */
    private void savePlaylist() {

        Intent intent = new Intent(
                "com.mivorio.dev476632.app434497.Podcast11099.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast11099_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME",
                "Podcast11099_playlist.json");

        // This overwrites whatever playlist the manager was holding, so it must stay before
        // startService.
        Podcast11099_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
    /**
     * Scrolls to the row index saved by saveListState in this activity's private preferences,
     * defaulting to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    /**
     * Saves the first fully visible row, plus the playlist's player state and current track, to
     * this activity's preferences. Nothing is saved while there is no layout manager.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION, returned for example when no row is fully visible, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {

                        // The state is stored by enum name and the track as an index, where -1
                        // means no current track.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }
    // shows the progress indicator on the refresh action, or defers it until the menu exists
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    /**
     * The deferred flag is cleared too, so a later onCreateOptionsMenu does not bring the spinner
     * back.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean result = false;
        return result;
    }
    @Override
    protected boolean isToolbarEnabled() {
        boolean returnValue = true;
        return returnValue;
    }
    @Override
    protected boolean isDetailActivity() {
        boolean returnValue = false;
        return returnValue;
    }
    /**
     * Delegates to the shared ParentChecker with the fixed "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        String returnValue = "Podcast";
        return returnValue;
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11099_activity_title);
    }
    /**
     * Gives "podcast_event": "Podcast" lower-cased plus the suffix.
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase()
                + "_event";
    }
    @Override
    public String[] getParentClassNamesArray() {
        String[] returnValue = getResources().getStringArray(R.array.activity_000_classes);
        return returnValue;
    }
    /**
     * Fills the info dialog fields from the episode and, for a live stream, from listener
     * statistics. Artist, album and year are set empty, so onPrepareDialog hides those three
     * sections.
     */
    private void storeTrackInfo(AudioItem item, ListenerStats stats) {
        if (stats == null || stats == ListenerStats.empty()) {
            trackTitle = item.title;
            trackShoutcast = "";
        } else {
            String newline = System.getProperty("line.separator");
            // Example: title T and stream song S give T, two line separators, then S; an empty
            // song title leaves just T.
            trackTitle = stats.getSongTitle().length() > 0
                    ? item.title + newline + newline + stats.getSongTitle()
                    : item.title;
            // Online or offline depends on stats.status being non-zero; current and unique
            // listeners, peak, maximum and bitrate follow, one per line.
            trackShoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newline + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, stats.peakListeners) + newline + getString(R.string.metadata_max_listeners, stats.maxListeners) + newline + getString(R.string.metadata_bitrate, stats.bitrate);
        }
        // Artist, album and year are set empty for every item here.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Opens the episode screen for the tapped row; negative indexes are ignored.
     */
    @Override
    public void onEpisodeClick(int index) {

        if (index < 0) {
            return;
        }

        // FLAG_ACTIVITY_CLEAR_TOP brings an episode screen already in the task to the front,
        // removing the activities above it.
        Intent detailIntent = new Intent(this, Podcast11099_Episode.class);
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        detailIntent.putExtra("TRACK_INDEX", index);

        // The episode screen receives only an index, so the playlist is parked in the manager's
        // static slot for it to read.
        Podcast11099_PlaylistManager.setLoadedPlaylist(playlist);

        ActivityLauncher launcher = new ActivityLauncher(this, detailIntent);
        AdLoader.showInterstitial(this, launcher);
    }

    /**
     * Builds a row's context menu. Each entry's group id selects the action in
     * onContextItemSelected and its item id carries the track index. Remote episodes that are not
     * live and not yet cached get download, stream and transport entries; every other episode gets
     * play, pause, stop, rewind and delete entries. Share is added whenever contextShareEnabled is
     * set.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (
            playlist != null &&
            playlist.isValidIndex(trackIndex)
        ) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without a bound cache service no play or download entries are offered, because their
            // states come from that service.
            if (audioCacheService != null) {
                boolean isPlayingThisPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isPlayingThisTrack = isPlayingThisPlaylist && playlist.isCurrentIndex(trackIndex);
                // This branch is for remote, non-live episodes that the cache does not hold yet.
                if (item != null && item.isRemote() && !item.isLiveStream() && !audioCacheService.isCacheAvailable(item.uri)) {
                    if (downloadEnabled) {
                        boolean enableDownloadAction = true;
                        String fromUri = item.uri;
                        if (audioCacheService != null) {
                            CacheItem.CacheState state = audioCacheService.getState(fromUri);
                            // These states mean a download is already queued, running or finished,
                            // or the file is in use, so the download entries are left out.
                            if (
                                    state == CacheItem.CacheState.QUEUED ||
                                    state == CacheItem.CacheState.DOWNLOADING ||
                                    state == CacheItem.CacheState.DOWNLOADED ||
                                    state == CacheItem.CacheState.PLAYING
                            ) {
                                enableDownloadAction = false;
                            }
                        }

                        if (enableDownloadAction) {
                            // Download-and-play is hidden while the episode is streaming; plain
                            // download stays available.
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel is offered only while a download is actually running, not while it is
                    // merely queued.
                    boolean enableCancelDownloadAction = false;
                    String fromUri = item.uri;
                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getState(fromUri);
                        if (
                                state == CacheItem.CacheState.DOWNLOADING
                                ) {
                            enableCancelDownloadAction = true;
                        }
                    }
                    if (enableCancelDownloadAction) {
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    boolean enableStreamAction = false;
                    String fromUri2 = item.uri;
                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getState(fromUri2);
                        // Streaming is offered unless the episode is already streaming,
                        // downloading, downloaded or playing.
                        enableStreamAction = !(
                                state == CacheItem.CacheState.STREAMING ||
                                        state == CacheItem.CacheState.DOWNLOADING ||
                                        state == CacheItem.CacheState.DOWNLOADED ||
                                        state == CacheItem.CacheState.PLAYING
                                );
                    }
                    if (enableStreamAction) {
                        menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                    }
                    // Pause and stop need the service to be on this exact track, judged by the
                    // live service state.
                    if (isPlayingThisTrack && audioService.isPlaying()) {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThisTrack && (audioService.isPlaying() || audioService.isPaused())
                        ) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // For other tracks, rewind appears only when the cache holds a saved
                        // position above 0 for the episode.
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // Here the decisions use playlist.state, which attachPlaylist copies from the
                    // service, instead of asking the service directly.
                    AudioService.PlaybackState serviceState = playlist.state;
                    if (!isPlayingThisTrack || serviceState != AudioService.PlaybackState.Playing) {
                        menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isPlayingThisTrack) {
                        if (
                                serviceState == AudioService.PlaybackState.Playing ||
                                        serviceState == AudioService.PlaybackState.Preparing
                                ) {
                            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (serviceState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only for episodes whose file the cache holds.
                    if (item != null && audioCacheService.isCacheAvailable(
                            item.uri
                    )
                            ) {
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added even when no cache service is bound, as long as the index is valid.
            if (contextShareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Makes trackIndex current, gives the service this playlist and sends it a PLAY intent with
     * the index and any saved position. The item is read through the adapter, so nothing is sent
     * before an adapter exists or while the service is unbound.
     */
    private void playTrackAt(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The adapter decides whether the index maps to an item; a null result stops the play
            // request.
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // resume from the saved position of this episode
                int seekTo = audioCacheService.getProgress(item.uri);
                // Only non-negative progress values are sent as SEEK_TO, so 0 is also passed
                // explicitly.
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // The cached title view is dropped, so the next setStatusText looks it up again.
            trackTitleView = null;
            // If the service is not bound yet, the play intent itself is used for the bind, so the
            // service connection arrives once the service is up.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    /**
     * Sets up the list, restores saved dialog and spinner state, reads the auto-play request, and
     * starts or waits for the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast11099_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppUtils.getActivityIndex(this, getClass().getName());
        }
        boolean trackInfoActive;
        if (savedInstanceState != null) {
            // The info dialog counts as active when it was showing or when a lookup was still
            // running (a saved pendingItem); loadPlaylist uses this to choose its maximum age.
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // pendingItem comes back as a Parcelable, so onPrepareDialog for dialog 3 can restart
            // its lookup after recreation.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoActive = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is taken from the launching intent only on a fresh start, so a
            // recreation such as a rotation does not play it again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is made; its broadcast
        // later delivers the playlist to the registered receiver.
        if (!Podcast11099_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11099_track_types,
                    R.array.Podcast11099_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // reuse a saved playlist up to a day old unless track info is being restored
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                // A playlist that is not expandable is built directly from the four resource
                // arrays, without the manager service, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast11099/podcast_playlist_4";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Podcast11099_track_files,
                        R.array.Podcast11099_track_titles,
                        R.array.Podcast11099_track_descriptions,
                        R.array.Podcast11099_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = "com.mivorio.dev476632.app434497.Podcast11099_Episode";
                playlist = resourceBuilder.build();
                updateAdapter();
            }
        } else {
            // On a fresh start during a busy manager, expandability is worked out here; after
            // recreation the saved flags are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11099_track_types,
                        R.array.Podcast11099_track_files);
            }
            if (Podcast11099_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The screen rotation at creation time is stored in displayRotation; it stays -1 if no
        // display is returned.
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    /**
     * Cancels a running info lookup with interruption and drops the service reference before the
     * activity is torn down.
     */
    @Override
    public void onDestroy() {
        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * The list position and player state are saved on every pause, so a later
     * restoreScrollPosition finds them.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }
    /**
     * On return to a stopped activity an expandable playlist is refreshed: an EXPANDED status
     * leads to a new expansion, and a SAVED status to a reload accepting a copy up to a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast11099_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * Marks that the activity is handing over its instance for a configuration change; onPause
     * clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Releases everything onStart set up, in order: save the playlist, cancel the refresh, unbind
     * the player, detach and save the cache, unbind it, unregister receivers, then drop view
     * references and the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is saving or expanding, so the request does not
        // overlap one already running.
        if (
            playlistExpandable &&
            !Podcast11099_PlaylistManager.isSavingOrExpanding(this)
        ) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding happens only after a completed connection; audioService keeps its reference
        // until onDestroy sets it to null.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        // The adapter stops reading cache state before the cache service is unbound below.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
        // The save request is made before the unbind, while audioCacheService may still refer to
        // the bound service.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStartRequested = false;
            audioCacheService = null;
        }
        // Each receiver is unregistered and nulled so the next onStart registers a fresh one.
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The seek bar and title views are looked up again once the activity is visible.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }
    /**
     * Binds the audio and cache services and registers the receivers for the cache, player,
     * ringtone and playlist manager broadcasts. Each step is guarded, so calls that repeat without
     * an onStop in between do nothing twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // The START intent carries player type 2, the same value this activity writes into the
        // service's playerType elsewhere.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it; BIND_IMPORTANT raises its priority while bound.
        if (!cacheBound && !cacheStartRequested) {
            cacheStartRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast11099_cache.dat");
        }
        // All receivers go through LocalBroadcastManager, so only broadcasts sent inside this app
        // reach them.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }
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
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.Podcast11099.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.Podcast11099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.Podcast11099.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.Podcast11099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.Podcast11099.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }
    /**
     * Handles the options menu. Items this method does not handle, and mode changes refused
     * because there is no playlist, fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                returnValue = true;
                break;
            // Jumps to the playing episode only when the service is on this playlist and the
            // playlist has a current index; otherwise a toast says there is no current track.
            case R.id.goto_current_track:
                boolean offerFeedback = true;
                int currentTrack = -1;
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentTrack = playlist.getCurrentIndex();
                    if (samePlaylist && currentTrack != -1) {
                        offerFeedback = false;
                    }
                }
                if (offerFeedback) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    Intent gotoCurrentTrackIntent = new Intent(this, Podcast11099_Episode.class);
                    gotoCurrentTrackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    gotoCurrentTrackIntent.putExtra("TRACK_INDEX", currentTrack);

                    Podcast11099_PlaylistManager.setLoadedPlaylist(playlist);
                    startActivity(gotoCurrentTrackIntent);
                }
                returnValue = true;
                break;
            // Stop goes to the service as an intent; nothing is sent before the service has
            // connected.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                returnValue = true;
                break;
            // The repeat items set their mode silently by passing null as the toast text.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    returnValue = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    returnValue = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    returnValue = true;
                }
                break;
            // The shuffle items change only the playlist's own mode; the service sees it through
            // the shared playlist instance when adopted.
            case R.id.shuffle_mode_off:
                if (playlist != null) {
                    playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    returnValue = true;
                }
                break;
            case R.id.shuffle_mode_on:
                if (playlist != null) {
                    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    returnValue = true;
                }
                break;
            // The share text comes from the active service's now-playing text and current item
            // uri, else from the playlist's current episode through describeTrack, else from the
            // app name.
            case R.id.share:
                String shareString = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title, but the item uri is still
                    // appended.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, title);
                    }
                    AudioItem shareItem = audioService.getCurrentItem();
                    if (shareItem != null) {
                        if (shareString.length() > 0) {
                            shareString += ' ';
                        }
                        shareString += shareItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // describeTrack receives whatever getCurrentItem returns and handles null by
                    // returning only the listening_to wording.
                    shareString = describeTrack(playlist.getCurrentItem());
                }
                // An empty result is replaced by the app name, so the share sheet always receives
                // some text.
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(shareIntent);
                returnValue = true;
                break;
            // The scroll position is saved first, so updateAdapter restores it when the expanded
            // playlist arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                returnValue = true;
                break;
            default:
                break;
        }
        // A false result from this method is replaced by the superclass result.
        returnValue = returnValue || super.onOptionsItemSelected(item);
        return returnValue;
    }
    /**
     * Shows share as an action button with its icon when sharing is enabled, and keeps the refresh
     * item only for expandable playlists. A spinner requested before the menu existed is shown
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (optionsShareEnabled) {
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

        // refreshMenuItem is set only here; while it is null, showRefreshSpinner sets
        // startProgressWhenReady instead of expanding the item.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    /**
     * goto_current_track is visible only when the service plays this playlist and there is a
     * current track, the same test onOptionsItemSelected applies.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean returnValue = false;
        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrack != null) {
            boolean sameAsService = false;
            int currentTrack = -1;
            if (playlist != null && audioService != null) {
                sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                currentTrack = playlist.getCurrentIndex();
            }
            boolean visible = sameAsService && currentTrack != -1;
            gotoCurrentTrack.setVisible(visible);
        }
        returnValue = super.onPrepareOptionsMenu(menu);
        return returnValue;
    }
    /**
     * Saves the info dialog state, the status text and the refresh flags for onCreate to read
     * back. Each key here has a matching read there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * Dialog 3 is an indeterminate progress dialog shown while info is fetched, and dialog 2 is
     * the track info dialog. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and clears its item,
                // so no info dialog follows.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Podcast11099.this.infoLoader != null) {
                            Podcast11099.this.infoLoader.cancel(true);
                            Podcast11099.this.infoLoader = null;
                            Podcast11099.this.pendingItem = null;
                            Podcast11099.this.removeDialog(3);
                        }
                    }
                });
                break;
            // OK and cancel both clear showingTrackInfo, so the dialog is not reopened after
            // recreation.
            case 2:
                // The inflated view is kept for onPrepareDialog to fill and for
                // onSaveInstanceState to read the scroll offset from.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Podcast11099.this.showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        Podcast11099.this.showingTrackInfo = false;
                                    }
                                });
                android.support.v7.app.AlertDialog alert = builder.create();
                dialog = alert;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    /**
     * Fills dialog 2 from the stored fields, and for dialog 3 starts the info lookup for
     * pendingItem. This runs each time the dialog is shown, not only when it is created.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, statistics, description) has a heading, a divider
            // and a text; all three are hidden when the field is null or empty and shown with the
            // text otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    text.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // storeTrackInfo sets artist, album and year empty, so those sections are hidden
                // after a fresh lookup; restored state can still fill them.
                if (trackArtist == null || trackArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum == null || trackAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear == null || trackYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast == null || trackShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription == null || trackDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll offset is re-applied only when there is a description.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the ScrollView has laid out
                            // the new text; scrolling earlier could be clamped to the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Podcast11099.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            // Three lookups are possible: remote listener statistics for live streams, asset file
            // metadata for bundled episodes, and stream metadata for everything else. With no
            // pending item, an error toast is shown and the progress dialog is removed.
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream whose uri already failed skips the network and shows the info
                // dialog with empty statistics.
                if (item.type.isLiveStream()) {
                    // live streams: query listener statistics unless this URL already failed
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        // A failed fetch records the uri, so the next request for it skips the
                        // network call.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(new TrackFetchListener(this, item));
                        infoLoader = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // showTrackInfo removes this progress dialog and opens the info dialog in a
                    // posted runnable.
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }
                // pendingItem is set before the task starts, so a recreation during the lookup can
                // restart it from the saved state.
                pendingItem = item;
                TrackInfoListener listener = new TrackInfoLoadedListener(this, item);
                // Assets are opened through the AssetManager as file descriptors; everything else
                // is fetched from its uri.
                if (item.isAsset()) {
                    AssetInfoLoader task = new AssetInfoLoader(listener);
                    infoLoader = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A non-empty folder is prefixed: folder "sounds" and uri "a.mp3" give
                        // "sounds/a.mp3", while a null or empty folder leaves the uri unchanged.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        // If the asset cannot be opened, the request state is cleared and a toast
                        // naming the episode is posted, together with removal of the progress
                        // dialog, so both run after onPrepareDialog returns.
                        e.printStackTrace();
                        infoLoader = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(
                                                    Podcast11099.this,
                                                    getString(R.string.error_getting_track_info, item.title),
                                                    Toast.LENGTH_LONG).show();
                                            removeDialog(3);
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    // Non-asset, non-live items get their metadata through StreamMetadataTask,
                    // which reports back to the same TrackInfoLoadedListener.
                    StreamMetadataTask streamMetadataTask = new StreamMetadataTask(listener);
                    infoLoader = streamMetadataTask;
                    streamMetadataTask.execute(new String[]{item.uri});
                }
            } else if (handler != null) {
                // With no item to look up there is nothing to wait for, so the progress dialog is
                // removed again, after this preparation returns.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(
                                Podcast11099.this,
                                getString(R.string.error_getting_track_info, ""),
                                Toast.LENGTH_LONG).show();
                        removeDialog(3);
                    }
                });
            }
        }
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Handles the transport and mode buttons: play, pause and stop go to the service, previous and
     * next are delegated or applied to the local playlist, and shuffle and repeat toggle with a
     * toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands this playlist to the service and starts from its current index; nothing is
        // sent while the service is unbound.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Track 0 is used when there is no playlist; otherwise the current index is sent
                // as it is, including -1.
                int startTrack = playlist == null ? 0 : playlist.getCurrentIndex();
                intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", startTrack);
                intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.prev) {
            // When the service plays this playlist, it moves the track itself; otherwise only the
            // local cursor moves and the rows are rebound to show it.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Mirrors the previous button, with next() given the MANUAL reason.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from getShuffleMode's
            // fallback chain; a missing playlist still gets the toast but no mode change.
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                toast.setText(getString(R.string.audio_shuffle_is_on));
                if (playlist != null) {
                    playlist.shuffleMode = newMode;
                }
            } else {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                toast.setText(getString(R.string.audio_shuffle_is_off));
                if (playlist != null) {
                    playlist.shuffleMode = newMode;
                }
            }
            toast.show();
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing playlist or a
            // null mode counts as OFF.
            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Carries out a context menu choice; the group id selects the action and the item id is the
     * track index set in onCreateItemContextMenu. Handled groups return true, and unknown groups
     * or the id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // the item id carries the track index; the group id selects the action
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 3 set a sound type, 4 shares, 6 shows track info, 11 downloads and plays, 12
        // downloads, 13 cancels, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds and 19 deletes.
        int group = item.getGroupId();
        boolean canControlTrack;
        switch (group) {
            // Setting a sound first needs the system settings write permission, then storage
            // permission; each missing one is requested and the action resumes from its callback.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStorageThenSetRingtone(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStorageThenSetRingtone(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStorageThenSetRingtone(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;
            // Share builds a plain text intent from describeTrack; missing playlists or items give
            // a toast instead of a share sheet.
            case 4:
                if (contextShareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem actionItem = playlist.getItem(trackIndex);
                        if (actionItem != null) {
                            String descriptionText = describeTrack(actionItem);
                            // describeTrack's result is wrapped in listening_to, so this fallback
                            // applies only if that wording itself is empty.
                            if (descriptionText.length() == 0) {
                                descriptionText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, descriptionText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // The item is stored for onPrepareDialog to look up when dialog 3 is shown.
            case 6:
                if (playlist != null) {
                    AudioItem actionItem = playlist.getItem(trackIndex);
                    if (actionItem != null) {
                        pendingItem = actionItem;
                        showDialog(3);
                    }
                }
                break;
            // Only remote, non-live episodes can be downloaded; the download is paired with a play
            // PendingIntent so playback starts once the file is ready.
            case 11:
                if (playlist != null) {
                    AudioItem actionItem = playlist.getItem(trackIndex);
                    if (actionItem != null && actionItem.isRemote() && !actionItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code, so intents for different
                        // tracks are not merged by the system.
                        int requestCode = RequestCodes.next();
                        PendingIntent actionIntent = createPlayPendingIntent(this, playlist, trackIndex, actionItem.title, requestCode);
                        if (actionIntent != null) {
                            // With a bound cache service the call is direct; otherwise a DOWNLOAD
                            // intent carries the uri, the autoplay flag and the play intent to a
                            // started service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        actionItem.uri,
                                        false,
                                        true,
                                        actionIntent);
                            } else {
                                // getApplicationContext() is used for the service intent's
                                // context, as in the START intent of onStart.
                                Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", actionItem.uri);
                                intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", actionIntent);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same as group 11 but without autoplay, and without a play PendingIntent.
            case 12:
                if (playlist != null) {
                    AudioItem actionItem = playlist.getItem(trackIndex);
                    if (actionItem != null && actionItem.isRemote() && !actionItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", actionItem.uri);
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.startDownload(actionItem.uri, false);
                        }
                    }
                }
                break;
            // Cancel needs the bound cache service; there is no intent fallback here.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem actionItem = playlist.getItem(trackIndex);
                    if (actionItem != null) {
                        audioCacheService.cancelDownload(actionItem.uri);
                    }
                }
                break;
            // Stream (14) and play (15) share one path; whether the file is streamed or played
            // from cache is left to the services.
            case 14:
            case 15:
                playTrackAt(trackIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service is on this playlist and this row is its
            // current track, so a stale menu cannot pause another track.
            case 16:
                canControlTrack = false;
                if (playlist != null && audioService != null) {
                    boolean service_playing_this_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (service_playing_this_playlist &&
                            playlist.isCurrentIndex(trackIndex)
                            ) {
                        canControlTrack = true;
                    }
                }
                if (canControlTrack) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Same guard as pause, then the stop action is sent.
            case 17:
                canControlTrack = false;
                if (playlist != null && audioService != null) {
                    boolean service_playing_this_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (service_playing_this_playlist &&
                            playlist.isCurrentIndex(trackIndex)
                            ) {
                        canControlTrack = true;
                    }
                }
                if (canControlTrack) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // On the service's current track, rewind seeks the player to 0 and clears the saved
            // position; on any other track only the saved position in the cache is reset. The rows
            // are rebound after either change.
            case 18:
                boolean playlistChanged = false;
                canControlTrack = (playlist != null && audioService != null);
                if (canControlTrack) {
                    boolean service_playing_this_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (service_playing_this_playlist &&
                            playlist.isCurrentIndex(trackIndex)
                            ) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        playlistChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        playlistChanged = true;
                    }
                }
                if (playlistChanged) {
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file directly when the cache service is bound, or by sending it a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem actionItem = playlist.getItem(trackIndex);
                    if (actionItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", actionItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(actionItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }
    /**
     * Finishes a storage permission request made by ensureStorageThenSetRingtone. Codes 1 to 3
     * pick the sound type, other codes go to the superclass, and the pending request is cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, as delivered when the request is interrupted,
                // counts as not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after any result, granted or not, so a later result cannot replay an old
        // request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If the
     * permission is now held, the stored request continues with the storage check; otherwise it is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // returning from the system "modify system settings" screen
        if (requestCode == 50) {
            boolean writeSettingsAllowed = canWriteSettings();
            if (writeSettingsAllowed) {
                // Both stored values must be set, since either being -1 means the request was
                // cancelled meanwhile.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    ensureStorageThenSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A swatch of -1 is ignored, so toolbarSwatch keeps its previous value.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int alpha) {

        if (swatch != -1) {
            toolbarSwatch = swatch;
        }
    }

    @Override
    protected void onUserLeaveHint() { }


    // syncs the cache states of the playlist's episodes with the files on disk and the player
    final class CacheRefreshTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean returnValue = false;
            // Local copies keep this pass on one playlist and one set of services, even if the
            // main thread replaces or clears the fields meanwhile.
            final Playlist playlist = Podcast11099.this.playlist;
            final AudioCacheService audioCacheService = Podcast11099.this.audioCacheService;
            final AudioService audioService = Podcast11099.this.audioService;

            // Storage availability and download permission are read once per pass, not per
            // episode.
            if (playlist != null && audioCacheService != null) {
                // With a bound audio service, the first loop also syncs play states; without one,
                // the second loop only reconciles files.
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean playing_this_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // isServiceItem is only used together with playing_this_playlist, so for
                    // another playlist the comparison against AudioItem.empty() has no effect.
                    AudioItem serviceItem = playing_this_playlist ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // The playlist is a local copy, and isCancelled() is checked before
                            // each episode so onStop can end the pass early.
                            boolean isServiceItem = item.isSameAs(serviceItem);
                            if (audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A record marked to stay on disk whose file is gone, or whose
                                // storage is unavailable, loses the mark.
                                if (cacheItem.keepOnDisk) {
                                    boolean fileAvailable = storageAvailable && isFileAvailable(audioCacheService, cacheItem.fileName);
                                    if (!fileAvailable) {
                                        audioCacheService.setKeepOnDisk(uri, false);
                                        returnValue = true;
                                    }
                                } else {
                                    // A DOWNLOADED record is marked to stay on disk if its file
                                    // exists, and reset to NONE if it does not.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileAvailable = storageAvailable && isFileAvailable(audioCacheService, cacheItem.fileName);
                                        if (fileAvailable) {
                                            audioCacheService.setKeepOnDisk(uri, true);
                                        } else {
                                            audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        returnValue = true;
                                    }
                                }

                                CacheItem.CacheState downloadState = cacheItem.state;
                                // QUEUED downloads start only when downloads are allowed and the
                                // episode is remote and not live.
                                if (downloadAllowed && downloadState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                } else if ((downloadState == CacheItem.CacheState.PLAYING || downloadState == CacheItem.CacheState.STREAMING) && !(playing_this_playlist && isServiceItem)) {
                                    audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    returnValue = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused.
                            if (playing_this_playlist && isServiceItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    // Any other player state leaves the record unchanged and does
                                    // not count as a change.
                                    continue;
                                }
                                returnValue = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, play states are left as they are and only the
                    // on-disk checks run.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A kept file that still exists needs no change and skips the
                                // change flag.
                                if (cacheItem.keepOnDisk) {
                                    boolean fileAvailable = storageAvailable && isFileAvailable(audioCacheService, cacheItem.fileName);
                                    if (fileAvailable) {
                                        continue;
                                    }
                                    audioCacheService.setKeepOnDisk(uri, false);
                                } else {
                                    // Records that are neither kept on disk nor DOWNLOADED are
                                    // left alone.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean fileAvailable = storageAvailable && isFileAvailable(audioCacheService, cacheItem.fileName);
                                    if (fileAvailable) {
                                        audioCacheService.setKeepOnDisk(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the record changes above, so the flag
                                // means something was written.
                                returnValue = true;
                            }
                        }
                    }
                }
            }
            return returnValue;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after the background pass and rebinds the rows only when the
         * pass changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {

            Boolean returnValue = (Boolean) result;
            // A cancelled task does not redraw, since onStop may already have torn down the
            // activity's bindings.
            if (!isCancelled() && returnValue && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
