/*
 * Runs a podcast episode list screen on top of a bound AudioService and a bound AudioCacheService:
 * onStart binds both and registers four local broadcast receivers, and onStop saves state, cancels
 * background work and releases everything in a fixed order. The shown Playlist is either built
 * directly from resource arrays or loaded and expanded by Podcast16233_PlaylistManager, which
 * reports back through PlaylistManagerReceiver. Transport buttons, options items and row context
 * menus act through the shared playlist, audioService and audioCacheService fields, mostly by
 * sending action intents to the services. CacheSyncTask reconciles every track's cache record with
 * the files on disk and the service's playback state, and redraws the list when something changed.
 * Track info is fetched into two managed dialogs, and ringtone assignment passes through
 * write-settings and storage-permission steps before reaching SetRingtoneService.
 */
package com.mivorio.dev476632.app434497;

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
 * Besides plain view clicks, the activity receives PlaylistAdapter's row-click and context-menu
 * callbacks, so the adapter created in refreshAdapter routes episode opening and row menus back
 * here.
 */
@SuppressWarnings("deprecation")
public class Podcast16233 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * View inflated when dialog 2 is created; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its ScrollView offset. A new view replaces it each time that
     * dialog is rebuilt after removeDialog.
     */
    private View trackInfoView;
    /**
     * Content and scroll offset of the info dialog, held in fields so onSaveInstanceState can
     * store them and onCreate can restore them, letting a recreated activity rebuild the same
     * dialog text. An empty or null value hides its section in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Assigned in onCreate; the service connections, receivers and playTrack call getAdapter on it
     * directly, so it must exist before any of those callbacks run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, non-null only while the inflated menu keeps it; showRefreshAction
     * expands and hideRefreshAction collapses its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when a refresh spinner is requested before the menu exists, so onCreateOptionsMenu can
     * apply it later; showRefreshAction clears it once applied. Saved across recreation under
     * StartProgressWhenActionReady.
     */
    private boolean progressStarted;
    /**
     * Keeps the refresh item in the options menu; it follows playlistExpandable, since only
     * expandable playlists can be rebuilt from resources.
     */
    private boolean needRefreshAction;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Resource id handed to AppUtils.getAppName when a share text has no track to describe; -1 is
     * passed through as it is.
     */
    int fallbackTitleId = -1;

    /**
     * Static gate for the download entries of the row context menu, shared by every instance of
     * this activity.
     */
    private static boolean downloadEnabled = true;

    /**
     * True while the info dialog should be visible; its OK and cancel handlers clear it, it is
     * saved across recreation, and when restored it makes onCreate request a playlist load with a
     * max age of zero.
     */
    boolean showingTrackInfo;

    private boolean shareActionEnabled = true;

    /**
     * Playlist this screen shows. It is replaced when the manager reports a load or expansion, and
     * its comparison with the service's playlist decides whether controls talk to the service or
     * only move the local cursor.
     */
    private Playlist playlist;
    private String statusText;

    /**
     * Track whose info is being fetched: set before showDialog(3), read in onPrepareDialog, and
     * cleared when results arrive, on failure or on cancel. Saved as a Parcelable, so a fetch in
     * progress is started again after recreation.
     */
    AudioItem pendingTrackItem;

    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding by the
     * manager; such playlists are loaded from and saved to a JSON file instead of being built
     * inline, and they get the refresh action.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both playlist and service are present;
     * onServiceConnected or refreshAdapter clears it after serving it.
     */
    private boolean autoPlayFirst;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker =
            new MivorioActivity.ParentChecker();

    private int toolbarColor;

    /**
     * Replaced from PodcastPreferences on every onStart; STREAM only until the first start.
     */
    private PlayMode playMode = PlayMode.STREAM;

    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;

    /**
     * audioBinding marks a bind call in flight, so a second onStart before onServiceConnected does
     * not bind twice; onServiceConnected sets audioBound, and onStop clears both after unbinding.
     */
    private AudioService audioService;
    private boolean audioBound = false;
    private boolean audioBinding = false;

    /**
     * cacheStarted marks that the cache service was started and a bind issued; cacheBound turns
     * true on connection. onStop resets both and nulls the service reference.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheStarted;

    /**
     * The three flags gate context-menu groups 1, 2 and 3 (ringtone, notification, alarm); with a
     * flag false, the selection is consumed without any action.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    private boolean shareEnabled = true;

    /**
     * Visibility phase of the current-time label, flipped on every blinkHandler tick.
     */
    private boolean blinkOn = false;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot selectionState;

    /**
     * Created with the no-argument constructor during activity construction, so it is tied to the
     * UI thread's looper and runnables posted from fetch listeners run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read at the end of onCreate; stays -1 when the window manager returns no
     * display.
     */
    private int rotation = -1;

    /**
     * Row index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. The first of onServiceConnected and refreshAdapter that has both a playlist and
     * the service consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance, which runs during a configuration change,
     * until the next onPause resets it.
     */
    private boolean retainingInstance;

    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and row position kept while a permission
     * dialog or the system settings screen is open, because the result arrives in a later
     * callback; -1 in both means nothing is pending.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;

    /**
     * Single instance for all four receivers, which onStart registers and onStop unregisters.
     */
    private LocalBroadcastManager localBroadcastManager;

    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The binder is a ServiceBinder whose serviceReference yields the AudioService instance
     * itself, so the activity calls service methods directly instead of going through IPC.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Reconciles the activity's playlist with the service once it connects, starts the cache
        // sync, and serves a pending autoplay request.
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;
            // Without a playlist yet, nothing is pushed; PlaylistManagerReceiver later hands the
            // loaded playlist to the service through syncPlaylistWithService.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist. If the service already holds the same
                // playlist, the activity adopts the service's instance so both share one current
                // index and state, and the adapter switches to it. A service holding a different
                // playlist is left untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the same value put on every play intent this class builds.
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setUseCache(true);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }

                }
                // Runs the reconciliation now that the service's current item can be compared with
                // each track.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // A pending row index wins over autoPlayFirst; both are cleared afterwards so the
                // request is served only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The visibility of the go-to-current-track item depends on the service, so the menu
            // is rebuilt.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag drops; audioService keeps the last instance until onDestroy
            // nulls it.
            audioBound = false;
        }
    };

    /**
     * Connection to the cache service, whose binder also exposes the service instance directly.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Selects the shared cache file and preloads this screen's own file; onStart repeats
            // both calls when already bound, and a LOADED broadcast for either name starts another
            // sync.
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast16233_cache.dat");

            // Cache use is switched on for the service only when it is playing this same playlist.
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }

            // Giving the adapter the cache lets each row read its download and playback state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter drops its cache reference so rows stop reading from a service that is
            // gone.
            cacheBound = false;

            selectionState = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }

        }
    };

    /**
     * Reference to the most recently started sync run; onStop cancels the run held here.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Wraps buildPlayIntent in a service PendingIntent. Callers pass a fresh requestId from
     * RequestCodes.next(), because PendingIntents are matched by request code and intent without
     * extras; two tracks sharing a code would get one PendingIntent carrying the first track's
     * extras.
     */
    static PendingIntent buildPlayPendingIntent(Context context,
                                                Playlist playlist, int trackIndex, String trackName, int requestId) {
        Intent playIntent = buildPlayIntent(context, playlist, trackIndex, trackName);
        PendingIntent pendingIntent = PendingIntent.getService(
                context, requestId, playIntent, 0);
        return pendingIntent;
    }

    /**
     * Builds the PLAY intent for AudioService with track index, player type 2, the playlist id
     * when a playlist is given, the manager's action prefix and, for a non-empty name, the title.
     * It also nests a PendingIntent that starts the manager's load of Podcast16233_playlist.json,
     * created with its own request code from RequestCodes.next().
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackName) {
        Intent playIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, context,
                AudioService.class);
        playIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_ID", playlist.id);
        }

        String prefix = Podcast16233_PlaylistManager.getActionPrefix();
        playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_MANAGER_PREFIX", prefix);

        if (trackName != null && !trackName.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev476632.app434497.extra.TITLE", trackName);
        }

        Intent loadIntent = Podcast16233_PlaylistManager.createLoadIntent(context, "Podcast16233_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(
                context, RequestCodes.next(), loadIntent, 0);
        playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT",
                loadPendingIntent);

        return playIntent;
    }

    /**
     * Background reconciliation of each track's cache record with the files on disk and with the
     * playback service. It reads the activity's playlist, audioService and audioCacheService
     * fields, returns whether any record changed, and onPostExecute redraws the list only for a
     * change in a run that was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            // Copying the cache service into a local means the loop keeps using one object even if
            // a disconnect nulls the field during the run.
            final AudioCacheService audioCacheService = Podcast16233.this.audioCacheService;

            if (playlist != null && audioCacheService != null) {
                // Storage availability and the download permission are read once per run, not once
                // per track.
                boolean externalStorageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean allowDownloadOverCellular = StorageUtils.isDownloadAllowed();

                // With the playback service bound, the loop also aligns PLAYING, STREAMING, PAUSED
                // and STOPPED states with what the service does; without it only the disk checks
                // run.
                if (audioService != null) {
                    boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService
                            .getPlaylist());

                    AudioItem currentItem;

                    // When the service plays another playlist, tracks are compared against
                    // AudioItem.empty(), so no track counts as current.
                    if (isPlayingCurrentPlaylist) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        // Checked on every track, so cancel(true) from onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = audioCacheService
                                        .getCacheItem(uri);
                                // A kept record loses its keep flag when storage is unavailable or
                                // its file name is empty or the file no longer exists at the path
                                // the cache service gives.
                                if (cacheItem.keepOnDisk) {
                                    if (!externalStorageAvailable
                                            || audioCacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() <= 0
                                            || !new File(
                                            audioCacheService
                                                    .getFilePath(cacheItem.fileName))
                                            .exists()) {
                                        changed = true;
                                        audioCacheService
                                                .setKeepOnDisk(uri, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (externalStorageAvailable
                                            && audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(audioCacheService
                                            .getFilePath(cacheItem.fileName))
                                            .exists()) {
                                        audioCacheService
                                                .setKeepOnDisk(uri, true);
                                    } else {
                                        audioCacheService
                                                .setState(
                                                        uri,
                                                        CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Queue and playback states are taken from the record read above.
                                // Example: with downloads allowed, a QUEUED remote podcast starts
                                // downloading here, while a QUEUED live stream does not.
                                CacheItem.CacheState state = cacheItem.state;
                                if (allowDownloadOverCellular
                                        && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(
                                                item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
                                    if (!isPlayingCurrentPlaylist
                                            || !isCurrentItem) {
                                        audioCacheService
                                                .setState(uri,
                                                        CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Applied even when the track had no cache record: a playing service
                            // sets STREAMING or PLAYING according to isStreaming, a paused service
                            // sets PAUSED, and either marks a change.
                            if (isPlayingCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService
                                                .setState(
                                                        uri,
                                                        CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService
                                                .setState(
                                                        uri,
                                                        CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setState(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service, the same disk checks run with no
                    // playback-state handling.
                    changed = false;
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = audioCacheService
                                        .getCacheItem(uri);
                                if (cacheItem.keepOnDisk) {
                                    if (!externalStorageAvailable
                                            || audioCacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() <= 0
                                            || !new File(
                                            audioCacheService
                                                    .getFilePath(cacheItem.fileName))
                                            .exists()) {
                                        changed = true;
                                        audioCacheService
                                                .setKeepOnDisk(uri, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (externalStorageAvailable
                                            && audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(audioCacheService
                                            .getFilePath(cacheItem.fileName))
                                            .exists()) {
                                        audioCacheService
                                                .setKeepOnDisk(uri, true);
                                    } else {
                                        audioCacheService
                                                .setState(
                                                        uri,
                                                        CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }
            // A true result makes onPostExecute notify the adapter.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Skipped after cancellation, so a stopped screen's list is not touched.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Each BlinkTimer tick flips the current-time label between visible and invisible, producing a
     * blink; until that label has been looked up the tick does nothing.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                int visibility;
                if (blinkOn) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Pulls the position from the service into the seek bar and time label, then reposts itself
     * every 1000 ms while the service is playing; once playback stops, it is no longer
     * rescheduled. Needs both a service and a seek bar to do anything.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means none is known; the bar receives it and the label
                    // shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        // The time label is looked up once and cached for later ticks.
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter
                                    .formatTime(seekPosition));
                        }

                    } else {
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }

                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Dispatches by view id among the transport buttons and the shuffle and repeat indicators; a
     * null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and starts it at the playlist's current
                // index, or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent
                            .putExtra(
                                    "com.mivorio.dev476632.app434497.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE",
                            2);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop send the service's own action strings, so the service decides
                // what they mean for its state.
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this playlist; otherwise
                // they just move the local cursor and redraw the rows, and nothing starts playing.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                final String toastMessage;
                final Playlist.ShuffleMode newMode;

                // Two-state toggle based on currentShuffleMode; the new mode is written to the
                // playlist, and the single reused toast shows which mode is now on.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    toastMessage = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastMessage = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null)
                    playlist.shuffleMode = newMode;
                // The toast is created once and then only gets new text, so rapid taps replace the
                // visible message instead of queueing toasts.
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                toast.setText(toastMessage);
                toast.show();
            } else if (id == R.id.indicator_repeat) {
                final String toastMessage;
                final Playlist.RepeatMode newMode;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing
                // playlist or null mode as OFF; setRepeatMode then applies and stores the new
                // mode.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        toastMessage = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastMessage = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        toastMessage = getString(R.string.repeat_is_off);
                        break;
                    default:
                        return;
                }
                if (newMode != null) {
                    setRepeatMode(newMode, toastMessage);
                }
            }
        }
    }

    /**
     * One toast shared by the shuffle and repeat handlers.
     */
    private Toast toast = null;

    /**
     * Applies the mode to the service and to the playlist, stores its enum name under REPEAT_MODE
     * in the SoundBoardActivity preferences with a synchronous commit, and shows a toast only for
     * a non-empty message; the options-menu callers pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev476632.app434497.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Stores the text so onSaveInstanceState can keep it, then shows it in the track title view.
     * The view is looked up lazily and cached; onStop and playTrack drop the cached view so the
     * next call looks it up again.
     */
    private void setStatusText(String displayText) {
        statusText = displayText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(displayText);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Sets up the list, restores dialog and refresh state, then gets the playlist one of three
     * ways: wait for a load or expansion the manager is already running, ask the manager to load
     * the saved file, or build it directly from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast16233_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoreDialog = false;
        // Keys match those written in onSaveInstanceState. restoreDialog is true when the info
        // dialog was open or an info fetch was running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoreDialog = showingTrackInfo || pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Autoplay is read from the launch intent only on a fresh start, so a recreated activity
        // does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // When the manager is already busy no second request is sent; expandability is computed
        // only on a fresh start, and a running expansion shows the refresh spinner.
        if (Podcast16233_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast16233_track_types, R.array.Podcast16233_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast16233_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16233_track_types, R.array.Podcast16233_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 forces a reload when a dialog is being restored; otherwise the
                // saved file is reused while younger than 86400000 ms, which is 24 × 60 × 60 ×
                // 1000, one day.
                long maxAge = showingTrackInfo || restoreDialog ? 0 : 86400000L;
                loadPlaylistIfStale(maxAge);
            } else {
                // Non-expandable playlists are built at once with a fixed id, the episode screen
                // as detail activity and repeat OFF. At this point neither playlist nor service
                // exists, so currentShuffleMode yields SEQUENTIAL.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast16233/podcast_playlist_42";
                builder = builder.addTracks(this,
                        R.array.Podcast16233_track_files,
                        R.array.Podcast16233_track_titles,
                        R.array.Podcast16233_track_descriptions,
                        R.array.Podcast16233_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.activityClassName = "com.mivorio.dev476632.app434497.Podcast16233_Episode";
                playlist = builder.build();
                refreshAdapter();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        View layout = findViewById(R.id.contentAdLayout);
        LinearLayout adLayout = (LinearLayout) layout;
        AdLoader.loadBanner(this, adLayout);
        // The rotation is recorded after the banner load; it stays -1 if no display is returned.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
    }

    /**
     * Loads the banner again into the same container when the base class signals a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        View layout = findViewById(R.id.contentAdLayout);
        LinearLayout adLayout = (LinearLayout) layout;
        AdLoader.loadBanner(this, adLayout);
    }

    /**
     * Asks the playlist manager service to load Podcast16233_playlist.json if it is no older than
     * maxAge milliseconds; the answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
     * leads to expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent playlistIntent = new Intent(
                "com.mivorio.dev476632.app434497.Podcast16233.PlaylistManager.action.LOAD", null,
                this, Podcast16233_PlaylistManager.class);
        String xmlFile = "Podcast16233_playlist.json";
        playlistIntent.putExtra(
                "com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME",
                xmlFile);
        playlistIntent.putExtra(
                "com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(playlistIntent);
    }

    /**
     * Precedence is the playlist's mode, then the service's mode, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Builds "title (album, artist, date) uri" with only the parts present, then wraps it in the
     * listening_to string. Example: title Intro, no album, artist Host and a year give "Intro
     * (Host, <date>) " followed by the uri. With no title the text is only the uri, and with no
     * item or uri it is empty before wrapping.
     */
    private String formatTrackLabel(AudioItem item) {
        String itemText = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemAlbum = item.album;
                String itemArtist = item.artist;
                String itemYear = item.year;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle += " (";
                    if (hasAlbum) {
                        itemTitle += itemAlbum;
                        if (hasArtist) {
                            itemTitle += ", " + itemArtist;
                        }
                        if (hasYear) {
                            // The year string goes through DateParser and is shown as an
                            // abbreviated date in the device's locale.
                            Date date = DateParser
                                    .parse(itemYear);
                            itemTitle += ", "
                                    + DateUtils.formatDateTime(this,
                                    date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        itemTitle += itemArtist;
                        if (hasYear) {
                            Date date = DateParser
                                    .parse(itemYear);
                            itemTitle += ", "
                                    + DateUtils.formatDateTime(this,
                                    date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser
                                .parse(itemYear);
                        itemTitle += DateUtils.formatDateTime(this,
                                date.getTime(), DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    itemTitle += ")";
                }
                if (itemTitle.length() > 0) {
                    itemTitle += " ";
                }
                itemText = itemTitle + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    itemText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemText);
    }

    /**
     * Inflates the list menu, pins share as an always-visible icon action when sharing is on, and
     * keeps refresh only when needRefreshAction. A spinner requested before the menu existed is
     * applied here through showRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (needRefreshAction) {
            // The item is captured so later spinner requests can expand it directly.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    /**
     * Teardown order matters: the playlist is saved unless the manager is already saving or
     * expanding; the sync run is cancelled before the cache service it reads is unbound; the
     * adapter drops the cache before the unbind; and requestSaveCache runs while audioCacheService
     * is still set, since it is nulled right after unbinding.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast16233_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound) {
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        // Every receiver is unregistered and nulled, so onStart registers fresh ones and no
        // broadcast reaches a stopped screen.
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

        // Cached views are dropped and the spinner collapsed; later lookups and onStart rebuild
        // them.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Cancels an info fetch still in progress and drops the pending item and the service reference
     * before the base teardown.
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
     * Saves scroll position, playback state and current index every time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * For expandable playlists, the manager's stored status decides what happens on return:
     * EXPANDED starts a fresh expansion, SAVED requests a load if the file is older than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Podcast16233_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the playback service, and starts then binds the cache service, each guarded by its
     * in-progress flag so repeated onStart calls before connection do not bind twice. When the
     * cache service is already bound, only the cache files are selected again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioBound && !audioBinding) {
            // The flag is set before bindService so a connection arriving quickly still finds it
            // consistent.
            audioBinding = true;
            Intent intent = new Intent(
                    "com.mivorio.dev476632.app434497.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent intent = new Intent(
                    "com.mivorio.dev476632.app434497.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT with auto-create; because the service was also started, it keeps
            // running after onStop unbinds.
            bindService(intent, cacheServiceConnection,
                    Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast16233_cache.dat");
        }

        // Cache broadcasts: finished, already cached, status change, deletion, file loaded,
        // cancellation and errors.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Playback broadcasts: state, now-playing text, position, track change and errors.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Manager broadcasts: loaded, not loaded, saved, expanded and errors.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev476632.app434497.Podcast16233.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast16233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast16233.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast16233.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast16233.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }



    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
    }

    /**
     * From API level 23, changing system settings such as the ringtone needs the separate
     * write-settings access; earlier releases need none.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * True when the bound service holds a playlist that isSamePlaylist treats as this one; used to
     * decide whether actions go to the service.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist
                .isSamePlaylist(audioService.getPlaylist()));
    }


    /**
     * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE blocks setting
     * a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        int phoneType = tm.getPhoneType();
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the three RingtoneManager types to a label and throws IllegalArgumentException for any
     * other value; the context-menu and permission paths pass only those three types.
     */
    private String ringtoneTypeName(int ringtoneType) {
        final int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast16233_activity_title);
    }

    /**
     * Lowercasing "Podcast" and appending "_event" gives podcast_event.
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Registers a playlist without tracks (fixed id, MANUAL source, current shuffle mode, repeat
     * OFF, episode screen) with the manager, then asks it to fill the tracks from the four
     * resource arrays and save the result to the JSON file. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent(
                "com.mivorio.dev476632.app434497.Podcast16233.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast16233_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast16233/podcast_playlist_42";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.mivorio.dev476632.app434497.Podcast16233_Episode";
        Podcast16233_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistIntent
                .putExtra(
                        "com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Podcast16233_track_files);
        playlistIntent
                .putExtra(
                        "com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Podcast16233_track_titles);
        playlistIntent
                .putExtra(
                        "com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Podcast16233_track_descriptions);
        playlistIntent
                .putExtra(
                        "com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Podcast16233_track_types);
        String fileName = "Podcast16233_playlist.json";
        playlistIntent
                .putExtra(
                        "com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME",
                        fileName);
        playlistIntent
                .putExtra(
                        "com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(playlistIntent);
        showRefreshAction();
    }

    /**
     * Each case sets handled when it consumes the item; anything not handled goes to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.preferences:
                startActivity(new Intent(this,
                        PodcastPreferences.class));
                handled = true;
                break;
            // Opens the episode screen only when the service plays this playlist and it has a
            // current index, the same condition onPrepareOptionsMenu uses for the item's
            // visibility; the playlist is published to the manager before launching.
            case R.id.goto_current_track:
                Intent intent = null;
                if (playlist != null && audioService != null) {
                    boolean isPlayingCurrentPlaylist = playlist
                            .isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (isPlayingCurrentPlaylist && currentTrack != -1) {
                        intent = new Intent(this, Podcast16233_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast16233_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (intent != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService
                            .getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Share text preference: the service's now-playing text, unless it equals the no_track
            // string, followed by the current uri; without an active service, the local current
            // track's formatted label; failing both, listening_to with the app name.
            case R.id.share:
                String shareLabel = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null
                            && nowPlaying.length() > 0
                            && !nowPlaying
                            .equals(getString(R.string.no_track))) {
                        shareLabel = getString(
                                R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        String playingTitle = shareLabel;
                        if (playingTitle.length() > 0) {
                            playingTitle += " ";
                        }
                        playingTitle += currentItem.uri;
                        shareLabel = playingTitle;
                    }
                } else {
                    // With no playlist the index is taken as -1, so the local branch adds nothing.
                    int currentTrack = playlist != null ? playlist.getCurrentIndex() : -1;
                    if (currentTrack != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareLabel = formatTrackLabel(currentItem);
                    }
                }
                if (shareLabel.length() == 0) {
                    shareLabel = getString(R.string.listening_to,
                            AppUtils.getAppName(this, fallbackTitleId));
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareLabel);
                startActivity(intent);

                handled = true;
                break;
            // Menu choices set the repeat mode without a toast and only when a playlist exists.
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
            // Shuffle choices only change the playlist's mode.
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode newMode =
                        Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null)
                    playlist.shuffleMode = newMode;
                break;
            case R.id.shuffle_mode_on:
                newMode =
                        Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null)
                    playlist.shuffleMode = newMode;
                break;
            // The list position is saved first, then the playlist is rebuilt from resources.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Storage stage of ringtone assignment, reached once write-settings access exists. The
     * ringtone type doubles as the permission request code, so onRequestPermissionsResult cases 1
     * to 3 know which type to apply. With storage permission already granted, the type is applied
     * at once and the pending state cleared.
     */
    private void setRingtoneAfterPermission(int ringtoneType, int item) {

        pendingPermissionGroup = ringtoneType;
        pendingPermissionItem = item;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When Android asks for a rationale, a dialog explains first; OK requests the
            // permission with the stored type as code, while Cancel or dismissal clears the
            // pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast16233.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionGroup);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionGroup = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Types 1, 2 and 3 map to ringtone, notification and alarm; any other value applies
            // nothing but still clears the pending state.
            switch (ringtoneType) {
                case 1: {
                    setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(item, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50. onActivityResult checks access again and continues with setRingtoneAfterPermission,
     * or clears the pending state if access is still missing.
     */
    private void requestWriteSettingsThenSave(int ringtoneType, int item) {
        pendingPermissionGroup = ringtoneType;
        pendingPermissionItem = item;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev476632.app434497"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Checks before handing off: external storage mounted, a valid position, no live stream, and
     * telephony for the ringtone type (notification and alarm do not need it). The item, the
     * playlist folder and the type then go to SetRingtoneService, whose outcome returns as a
     * broadcast.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One listener serves both buttons, which tell themselves apart through the which argument;
     * back or an outside touch reaches the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request code 50 is the write-settings screen; the pending type and position must both be set
     * for the flow to continue into the storage step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                        setRingtoneAfterPermission(pendingPermissionGroup, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionGroup = -1;
                    pendingPermissionItem = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the ringtone types set in setRingtoneAfterPermission; a grant
     * applies that type to the pending position and a denial applies nothing. The pending state is
     * cleared afterwards for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Marks that the activity is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys onCreate reads. The info dialog's scroll offset is captured from its
     * ScrollView only while the dialog shows; otherwise no offset is stored and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; an equal uri skips the remote request
     * and shows the dialog with empty stats.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    volatile String lastBadHtml;
    TrackInfoTask trackInfoTask;

    /**
     * Dialog 2 shows track info in a freshly inflated view, and dialog 3 is an indeterminate
     * progress dialog whose cancel stops the running fetch. Both are managed dialogs, so
     * removeDialog makes the next showDialog create them again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the task, forgets the pending item and removes the
                        // progress dialog, so its next showing is built anew.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Preparing dialog 3 starts the fetch for pendingTrackItem, and preparing dialog 2 copies the
     * stored info fields into its view.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams get a remote status request whose listener receives listener
                    // stats; other tracks get metadata read from an asset descriptor or from the
                    // stream uri. Every path ends in showTrackInfo or in a direct showDialog(2).
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            RemoteTrackInfoTask.FetchListener listener =
                                new RemoteTrackInfoTask.FetchListener() {
                                @Override
                                public void onFetched(
                                        ListenerStats stats) {
                                    showTrackInfo(item, stats);
                                }

                                @Override
                                public void onError(String uri, int code) {
                                    // onFetched follows with empty stats.
                                }
                            };
                            trackInfoTask = new RemoteTrackInfoTask(listener);
                            ((RemoteTrackInfoTask) trackInfoTask).execute(item.uri);
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoListener listener =
                            new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                showTrackInfo(item, ListenerStats.empty());
                            }
                        };

                        if (item.isAsset()) {
                            trackInfoTask = new AssetInfoLoader(listener);
                            try {
                                String assetPath = item.uri;
                                // Assets inside a playlist folder are opened as folder/uri, while
                                // an empty or missing folder leaves the uri alone. Example: folder
                                // audio with uri ep1.mp3 opens audio/ep1.mp3.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                                ((AssetInfoLoader) trackInfoTask).execute(descriptor);
                            } catch (IOException e) {
                                // When the asset cannot be opened, the info dialog falls back to
                                // the item's own title, artist, album, year and description, in a
                                // posted runnable so the progress dialog is removed after this
                                // prepare call returns.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = item.artist;
                                            trackInfoAlbum = item.album;
                                            trackInfoYear = item.year;
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            trackInfoTask = new StreamMetadataTask(listener);
                            ((StreamMetadataTask) trackInfoTask).execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            case 2:
                // Each section (artist, album, year, status, description) shows its heading,
                // divider and text only for a non-empty value, else all three become GONE; a
                // missing title shows track_has_no_title instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null &&
                                trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the description text has been laid out.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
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
     * Completion point of every fetch: clears the task references, then on the handler's thread
     * swaps the progress dialog for the info dialog. Present stats add the current song under the
     * item title and build the status block: online or offline, current and unique listeners,
     * peak, maximum and bitrate, one per line. Artist, album and year are blanked and the scroll
     * reset to the top.
     */
    void showTrackInfo(AudioItem item, ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            final AudioItem audioItem = item;
            final ListenerStats listenerStats = stats;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Null stats, or the very object ListenerStats.empty() returns, count as no
                    // data and leave the status block empty.
                    if (listenerStats != null && listenerStats != ListenerStats.empty()) {
                        String eol = System.getProperty("line.separator");
                        if (listenerStats.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title
                                    + eol + eol
                                    + listenerStats.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A non-zero status reads as online.
                        trackInfoShoutcast = getString(listenerStats.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                eol
                                + getString(R.string.metadata_current_listeners,
                                listenerStats.currentListeners, listenerStats.uniqueListeners)
                                + eol
                                + getString(R.string.metadata_peak_listeners,
                                listenerStats.peakListeners)
                                + eol
                                + getString(R.string.metadata_max_listeners,
                                listenerStats.maxListeners)
                                + eol
                                + getString(R.string.metadata_bitrate,
                                listenerStats.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Stores the first fully visible row, 0 when findFirstCompletelyVisibleItemPosition returns
     * -1, plus the playlist's state name and current index, in this activity's own preferences;
     * restoreScrollPosition reads listIndex back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {

            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * Publishes the playlist to the manager, then asks it to write Podcast16233_playlist.json;
     * completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent(
                "com.mivorio.dev476632.app434497.Podcast16233.PlaylistManager.action.SAVE", null,
                this, Podcast16233_PlaylistManager.class);
        String fileName = "Podcast16233_playlist.json";
        playlistIntent.putExtra(
                "com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME",
                fileName);
        Podcast16233_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    // Carries the service's current track and playback state over to a reloaded playlist.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // If the service's playlist neither matches the old one nor is the same list as the new
        // one, the service is left alone. Otherwise the index is kept while it still points at the
        // service's current item; if not, that item is looked up in the new list by identity, then
        // by uri. Example: service index -1 with its item at position 5 of the new list gives 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state and is handed to the service,
                // even when the service held no playlist before.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Scrolls to the row saved under listIndex, 0 when none was saved.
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
     * Creates the adapter on first use, with this activity as row-click, context-menu and
     * view-click callback, or feeds the existing one the new playlist and cache. Then the saved
     * scroll position is restored and any autoplay request served.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    audioCacheService, R.layout.podcast_list_row_podcast16233));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        // Autoplay starts only when the service is stopped, or paused on another playlist, so an
        // ongoing session is not interrupted; autoPlayTrack is cleared even when nothing starts.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean changePlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||(audioService.isPaused() && changePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                boolean changePlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||(audioService.isPaused() && changePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Each entry's group id names the action (4 share, 11 download and play, 12 download, 13
     * cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete) and its item
     * id is the row position, which onContextItemSelected decodes. Without a bound cache service
     * only share can appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                boolean isPlayingCurrentPlaylist = audioService != null
                        && playlist.isSamePlaylist(audioService
                        .getPlaylist());
                // A row is current only when the service plays this playlist and the row is the
                // playlist's current index.
                boolean isCurrentTrack =  isPlayingCurrentPlaylist && playlist.isCurrentIndex(position);
                // Remote tracks that are not cached get download, cancel and stream entries
                // according to their cache state, with pause, stop and rewind driven by the live
                // service.
                if (item != null && item.isRemote() && !item.isLocalFile()
                        && !audioCacheService.isCacheAvailable(item.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheState state = audioCacheService
                                .getState(item.uri);
                        // Download is offered unless the track is already queued, downloading,
                        // downloaded or playing; download-and-play is also hidden while it
                        // streams.
                        boolean enableDownload = audioCacheService != null
                                && (state != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING);
                        if (enableDownload) {
                            if (audioCacheService
                                    .getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(
                                        11,
                                        position,
                                        Menu.NONE,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12,
                                    position, Menu.NONE,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    boolean isDownloading = audioCacheService != null && audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(13, position, Menu.NONE,
                                R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState state = audioCacheService
                            .getState(item.uri);
                    // Streaming is offered unless the track already streams, downloads, is
                    // downloaded or plays.
                    boolean enableStream = audioCacheService != null
                            && (state != CacheItem.CacheState.STREAMING
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING);
                    if (enableStream) {
                        menu.add(14, position, Menu.NONE,
                        R.string.audio_context_menu_stream);
                    }

                    boolean isPlayable = isCurrentTrack;
                    if (isPlayable && audioService.isPlaying()) {
                        menu.add(16, position, Menu.NONE,
                                R.string.audio_context_menu_pause);
                    }

                    // Stop needs a playing or paused current row, and rewind then needs a service
                    // position above zero.
                    if (isPlayable && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, Menu.NONE,
                                R.string.audio_context_menu_stop);

                        if (audioService != null) {
                            int position1 = audioService.getPosition();
                            if (position1 > 0) {
                                menu.add(18, position, Menu.NONE,
                                        R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        // For rows that are not current, rewind appears when the cache holds a
                        // saved progress above zero.
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(18, position, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // Cached or local tracks use the playlist's recorded playback state: play
                    // unless the current row is Playing, pause while Playing or Preparing, stop
                    // unless Stopped.
                    AudioService.PlaybackState state = playlist.state;
                    if (isCurrentTrack && state == AudioService.PlaybackState.Playing) {
                    } else {
                        menu.add(15, position, Menu.NONE,
                                R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, Menu.NONE,
                                    R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                                menu.add(17, position, Menu.NONE,
                                        R.string.audio_context_menu_stop);
                        }

                        if (audioService != null) {
                            int position1 = audioService.getPosition();
                            if (position1 > 0) {
                                menu.add(18, position, Menu.NONE,
                                        R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(18, position, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only when the cache reports a stored copy for the uri.
                    if (item != null && audioCacheService
                            .isCacheAvailable(item.uri)) {
                        menu.add(19, position, Menu.NONE,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(4, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the row position; an item id of -1 and
     * unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position != -1) {
            final boolean ret;
            int menuGroup = item.getGroupId();
            switch (menuGroup) {
                case 15: {
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    ret = true;
                    break;
                }
                case 14: {
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    ret = true;
                    break;
                }
                // Pause and stop act only on the current row of the playlist the service is
                // playing; other rows consume the selection with no effect.
                case 16: {
                    boolean isPlayingCurrentPlaylist = audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingCurrentPlaylist &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(), null, this, audioService
                                .getClass());
                        startService(pauseIntent);
                    }
                    ret = true;
                    break;
                }
                case 17: {
                    boolean isPlayingCurrentPlaylist = audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingCurrentPlaylist &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(), null, this, audioService
                                .getClass());
                        startService(stopIntent);
                    }
                    ret = true;
                    break;
                }
                // The current track seeks to 0 and its saved progress resets; another track only
                // has its saved progress set to 0, so a later playTrack passes SEEK_TO 0 and
                // starts from the beginning.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean isPlayingCurrentPlaylist =
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean changed;
                        if (isPlayingCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            changed = true;
                            audioService.playerType = 2;
                            audioService.setUseCache(true);

                            int position1 = 0;
                            audioService.seekTo(position1);

                            if (audioCacheService != null) {
                                int seekPosition = 0;
                                audioCacheService.setProgress(playlist.getUri(position), seekPosition);
                            }
                        } else {
                            changed = false;
                            if (audioCacheService != null) {
                                int seekPosition = 0;
                                changed = true;
                                audioCacheService.setProgress(playlist.getUri(position), seekPosition);
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView
                                    .getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    ret = true;
                    break;
                }
                // Builds a play PendingIntent with a fresh request code and hands it to the
                // download as its autoplay intent; without a bound cache service, the same request
                // goes out as a DOWNLOAD intent with the AUTOPLAY extras.
                case 11: {
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null && cacheItem.isRemote() && !cacheItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            PendingIntent playIntent = buildPlayPendingIntent(
                                    Podcast16233.this, playlist, position, cacheItem.title, requestCode);
                            if (playIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(cacheItem.uri, false, true, playIntent);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.mivorio.dev476632.app434497.extra.FROM_URI",
                                            cacheItem.uri);
                                    intent.putExtra(
                                            "com.mivorio.dev476632.app434497.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra(
                                            "com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT",
                                            playIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Podcast16233.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    ret = true;
                    break;
                }
                // Plain download for remote, non-live tracks, by direct call when bound or by a
                // DOWNLOAD intent without autoplay otherwise.
                case 12: {
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null && cacheItem.isRemote() && !cacheItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        cacheItem.uri, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev476632.app434497.extra.FROM_URI",
                                        cacheItem.uri);
                                intent.putExtra(
                                        "com.mivorio.dev476632.app434497.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    ret = true;
                    break;
                }
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null) {
                            audioCacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    ret = true;
                    break;
                }
                // Deletes the cached copy directly when bound, or through a DELETE intent to the
                // cache service otherwise.
                case 19: {
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(position);
                        if (deleteItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(
                                        deleteItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev476632.app434497.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev476632.app434497.extra.FROM_URI",
                                        deleteItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    ret = true;
                    break;
                }
                // Stores the track and shows the progress dialog, whose onPrepareDialog starts the
                // info fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(position);
                        if (infoItem != null) {
                            pendingTrackItem = infoItem;
                            showDialog(3);
                        }
                    }
                    ret = true;
                    break;
                }
                // Write-settings access is checked first; without it the system settings route
                // runs and continues through onActivityResult.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(1, position);
                        } else {
                            requestWriteSettingsThenSave(1, position);
                        }
                    }
                    ret = true;
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(2, position);
                        } else {
                            requestWriteSettingsThenSave(2, position);
                        }
                    }
                    ret = true;
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(3, position);
                        } else {
                            requestWriteSettingsThenSave(3, position);
                        }
                    }
                    ret = true;
                    break;
                }
                // Shares the row's formatted label, or listening_to with the app name when the
                // label is empty; missing playlist or item shows an error toast instead.
                case 4: {
                    Intent intent = null;
                    if (shareEnabled) {
                        String shareText;
                        if (playlist != null) {
                            AudioItem itemToShare = playlist.getItem(position);
                            if (itemToShare != null) {
                                shareText = formatTrackLabel(itemToShare);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, fallbackTitleId));
                                }
                                intent = new Intent(
                                        android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT,
                                        shareText);
                            } else {
                                Toast.makeText(Podcast16233.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    ret = true;
                    break;
                }
                default: {
                    ret = super.onContextItemSelected(item);
                    break;
                }
            }
            return ret;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Negative positions are ignored; otherwise the playlist is published to the manager and the
     * episode screen for the row opens through AdLoader's interstitial step.
     */
    @Override
    public final void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast16233_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast16233_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Moves the playlist cursor first, then resolves the item through the adapter; without an
     * adapter, an item or a service nothing plays. The service gets the playlist and a PLAY intent
     * with the index, plus SEEK_TO when the cache records a progress of 0 or more, so playback
     * resumes there.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);

                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", position);
                if (audioCacheService != null) {
                    int seekTo = audioCacheService.getProgress(item.uri);
                    if (seekTo >= 0) {
                        playIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
                    }
                }
                startService(playIntent);
                // The title view is looked up again on the next status update.
                trackTitleView = null;

                // Binds again with the play intent if the connection was lost, so the activity
                // regains its service reference.
                if (!audioBound) {
                    audioBinding = true;
                    bindService(playIntent, audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * in progressStarted for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStarted = false;
        } else {
            progressStarted = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and always clears any request still waiting for the
     * menu.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStarted = false;
    }

    /**
     * The go-to-current-track item is visible only while the service plays this playlist and it
     * has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean isPlayingCurrentPlaylist = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (isPlayingCurrentPlaylist && currentTrack != -1) {
                    enabled = true;
                }
            }
            gotoCurrentTrackItem.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static checker with the key material.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * A color of -1 keeps the previous toolbar color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }

    /**
     * Ignores every broadcast while the service plays another playlist. State changes redraw the
     * rows, position changes move the seek bar and time label to the SEEK_POSITION extra, and
     * errors with a message go to the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isPlayingCurrentPlaylist = isPlayingPlaylist();

            if (!isPlayingCurrentPlaylist) {
                return;
            }

            if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(
                                TimeFormatter.formatTime(seekPosition));
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
            } else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Status changes redraw the list, a deletion shows a toast only for a uri in this playlist, a
     * LOADED broadcast for either cache file this screen selects starts CacheSyncTask and redraws,
     * and errors with text show a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE"
                    .equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED"
                    .equals(action) || "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE"
                    .equals(action)) {
                String downloadUri = intent
                        .getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(downloadUri);
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED"
                    .equals(action)) {
                String deletedUri = intent
                        .getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (deletedUri != null && deletedUri.length() > 0 && playlist != null) {
                    int trackIndex = playlist.indexOfUri(deletedUri);
                    if (trackIndex != -1) {
                        Toast.makeText(
                                Podcast16233.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED"
                    .equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                if (filename != null) {
                    // Only the two cache files chosen in the connection and in onStart trigger a
                    // new sync.
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast16233_cache.dat")) {
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED"
                    .equals(action)) {
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR"
                    .equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast16233.this,
                            errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the current one, a
     * missing file leads to expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev476632.app434497.Podcast16233.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced: true when the service has no
                // playlist or holds this one.
                final boolean isPlayingCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // A reloaded playlist keeps the repeat mode of the playlist it replaces and the
                // activity's current shuffle mode.
                Playlist.RepeatMode currentPlaylistRepeatMode =
                        playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentPlaylistShuffleMode =
                        currentShuffleMode();
                Playlist newPlaylist = Podcast16233_PlaylistManager
                        .getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentPlaylistRepeatMode;
                    playlist.shuffleMode = currentPlaylistShuffleMode;
                    // The service's current index and state are carried into the new list before
                    // the adapter shows it.
                    syncPlaylistWithService(playlist);
                    refreshAdapter();

                    // The replaced playlist, with its carried-over modes, is written back to the
                    // JSON file through the manager.
                    savePlaylist();

                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev476632.app434497.Podcast16233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved file to load, the playlist is built from resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev476632.app434497.Podcast16233.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without a save request because expandPlaylist already
                // asked the manager to save after expanding, and the spinner is hidden afterwards.
                final boolean isPlayingCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentPlaylistRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentPlaylistShuffleMode = currentShuffleMode();
                Playlist newPlaylist = Podcast16233_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentPlaylistRepeatMode;
                    playlist.shuffleMode = currentPlaylistShuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev476632.app434497.Podcast16233.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev476632.app434497.Podcast16233.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be the name of a PlaylistStatus constant, or valueOf
                // throws IllegalArgumentException. Only ERROR_EXPANDING changes the screen, by
                // hiding the spinner.
                String status = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus result = PlaylistStatus.valueOf(status);
                    switch (result) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered between onStart and onStop for the ringtone service's RINGTONE_SET and ERROR
     * broadcasts; neither branch changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }

    }

}
