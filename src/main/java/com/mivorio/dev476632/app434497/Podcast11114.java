/*
 * Shows a podcast's episode list in a RecyclerView and drives playback and downloads through a
 * bound AudioService and AudioCacheService, while a playlist manager service loads, expands and
 * saves the list in the background. onStart binds both services and registers four local broadcast
 * receivers, and onStop saves, cancels, unbinds and unregisters them, so the service fields may be
 * null or stale outside that window. The service connections, the manager's broadcasts and
 * CacheSyncTask all meet on the shared playlist field, the adapter and the cache states, and they
 * redraw the list after a change. Context-menu entries carry the track position as their item id.
 * Ringtone requests pass through one or two permission steps that park their group and track in
 * the pending permission fields until a result arrives.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click, episode-click and context-menu listener, and updateAdapter passes
 * it to the PlaylistAdapter constructor three times, so row taps and long presses come back to
 * onEpisodeClick and onCreateItemContextMenu below.
 */
public class Podcast11114 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Static switch read by onCreateItemContextMenu: when false, the Download and Download and
     * Play entries are not added even for remote items that are not cached.
     */
    private static boolean downloadEnabled = true;

    /**
     * The list this screen shows. onServiceConnected may swap it for the service's equivalent
     * instance, and the manager receiver swaps it for the manager's copy after a load or
     * expansion, so code should read the field each time rather than keep an older reference.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * The most recent cache reconciliation run; several callbacks start a new one and onStop
     * cancels whichever one the field holds at that moment.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Flipped by the blinkHandler runnable each time it runs, so the time view alternates between
     * visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created together with the activity, so its posted runnables run on that thread;
     * showTrackInfo and the metadata error paths post through it to touch dialogs and toasts from
     * task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Content view of dialog 2, kept so onPrepareDialog can fill its sections and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog: saved in the bundle, restored in onCreate with a default
     * of 0, reapplied after the dialog lays out, and reset to 0 by showTrackInfo for new content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3. It is saved in the bundle as
     * GettingTrackInfo, so a recreated activity knows a fetch was under way, and is cleared when
     * the fetch ends, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    private Toast toast = null;
    /**
     * Compared by isNewHtml with a live stream's URL to decide whether remote stats must be
     * fetched again; volatile, so a write made on one thread is visible to reads on another.
     */
    volatile String lastHtml;
    /**
     * True while dialog 2 should be on screen; its OK and cancel handlers clear it, and onCreate
     * uses it to request the saved playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is consumed and
     * reset the first time the service and the playlist are both available.
     */
    private int autoPlayTrack = -1;
    /**
     * When set and no index is requested, playback starts at track 0 once the service is ready;
     * onCreate clears it, and onServiceConnected and updateAdapter clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * Last text put in the track title view; saved in the bundle as StatusText and shown again
     * when the activity is recreated.
     */
    private String statusText;

    /**
     * True when the resource arrays describe a playlist the manager must expand; it enables the
     * save in onStop, the reload in onRestart and the refresh menu path.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it and
     * forgets refreshMenuItem.
     */
    private boolean needRefreshAction;
    /**
     * Null until the menu is built, or when refresh is removed; showRefreshAction then falls back
     * to setting refreshProgressShown instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh started before the menu existed, so onCreateOptionsMenu must expand the
     * refresh action view once the item is found; saved in the bundle as
     * StartProgressWhenActionReady.
     */
    private boolean refreshProgressShown;

    /**
     * Holds -1 until onCreate fills it from AppUtils.getActivityIndex; later passed to
     * AppUtils.getAppName to build the fallback share text.
     */
    int accentColor = -1;
    /**
     * Set from the toolbar swatch callback, which ignores a swatch of -1 and keeps the previous
     * value.
     */
    private int themeColor;
    /**
     * Rotation of the default display read at the end of onCreate; stays -1 when the window
     * manager returns no display.
     */
    private int displayRotation = -1;
    private int actionBarColor = -536870913;
    private int actionBarTextColor = -536870913;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it, and it
     * stays clear of the group ids 1 to 3 that serve as runtime-permission request codes.
     */
    private static final int WRITE_PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Delay in milliseconds between progressUpdater runs while audio plays, so the seek bar and
     * time text move about once a second.
     */
    private static final int PAUSE_ON_STATE_CHANGE_POSITION_CHANGE_TIMEOUT = 1000;

    /**
     * These three values equal RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM,
     * which is why setRingtone and getRingtoneTypeName can switch on the RingtoneManager constants
     * when given them.
     */
    private static final int RINGTONE_TYPE_MEDIA = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Holds the context-menu group (1 to 3) of a ringtone request waiting on a permission step,
     * while pendingPermissionType holds its track index; the request methods store them in that
     * order and the result and dismiss paths reset both to -1.
     */
    private int pendingPermissionPosition = -1;
    private int pendingPermissionType = -1;
    /**
     * Set when the activity hands back a non-configuration instance and cleared in onPause.
     */
    private boolean retainingConfig;

    /**
     * Reloaded from PodcastPreferences on each onStart, so a change made in the preferences screen
     * applies on return.
     */
    private PlayMode streamMode = PlayMode.STREAM;

    /**
     * serviceStarting covers the gap between bindService and onServiceConnected, so a second
     * onStart or playTrack does not bind twice; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioService audioService;
    /**
     * cacheStarted plays the same role for the cache service, covering the gap between bind and
     * connection; onStop clears both after unbinding.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    private AudioCacheService audioCacheService;

    /**
     * Gate the set-ringtone, set-notification and set-alarm groups in onContextItemSelected; while
     * a flag is false, selecting that group does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled adds a Share entry to each item's context menu and enables its handler;
     * shareMenuEnabled separately decides whether the toolbar share item is kept.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Connection to the playback service. On connect it reconciles the service's playlist with
     * this screen's, starts a cache sync and runs any pending auto-play; on disconnect it only
     * clears the bound flag.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes a reference to the service instance, so the activity can call its
            // methods and fields directly instead of only sending intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Adopting a playlist and auto-play both need the playlist and the service; without a
            // playlist, only the menu is rebuilt.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // An empty or missing service playlist is replaced by ours. A different, non-empty
                // list already in the service is left alone, so playback started elsewhere keeps
                // running.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // No playlist has been set in the audio service yet
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    // Playlists are equivalent but may not actually be the same object
                    playlist = audioServicePlaylist;
                    audioService.playerType = 2;
                    audioService.setUseCache(true);

                    // The adapter is pointed at the service's instance as well, so the list and
                    // the service read the same playlist object.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // Reconciles cache states now that the service, and so its current track, is
                // known.
                cacheSyncTask = new Podcast11114.CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // Auto-play is consumed here when the service connects after the playlist exists;
                // updateAdapter handles the opposite order. For example AutoPlayTrack=3 plays
                // track 3 and resets the index to -1, so a later reconnect does not start it
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the menu so onPrepareOptionsMenu can reconsider the go-to-current-track
            // item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it selects the cache files, enables caching when
     * the service plays this list, gives the adapter the cache and starts a sync; on disconnect it
     * detaches all of that.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // audio_cache.dat is made the active cache file and this podcast's own file is
            // preloaded; a LOADED broadcast naming either file later triggers another sync.
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast11114_cache.dat");

            // Caching is switched on in the player only when it is playing a list equivalent to
            // this one.
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {

                audioService.setUseCache(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            // A sync runs here too, since the cache states can only be checked once the cache
            // service is available.
            cacheSyncTask = new Podcast11114.CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // The snapshot is dropped and the adapter detached from the cache, so rows stop
            // reading a disconnected service.
            cacheBound = false;
            cacheItemList = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };
    private CacheSnapshot cacheItemList;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11114_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            themeColor = swatchColor;
        }
    }

    /**
     * Sets up the list, restores saved dialog and refresh state, and then either builds the
     * playlist directly from resources or asks the manager to load or expand it, depending on the
     * arrays and on what the manager is already doing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast11114_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Create a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once per instance; -1 means not yet computed.
        if (accentColor == -1) {
            accentColor = AppUtils.getActivityIndex(this, getClass().getName());
        }

        // Also becomes true when a saved info fetch was under way, which makes the playlist
        // request below pass a maximum age of 0.
        boolean isGettingTrackInfo = false;
        // Restores the track info dialog, the status line and the refresh flags written by
        // onSaveInstanceState, under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");

            lastHtml = savedInstanceState.getString(
                    "LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            if (pendingTrackItem != null) {
                isGettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Reapplied right away, so the title view shows the saved message before any broadcast
            // arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh launch; on recreation the saved state wins and the
        // intent extra is ignored.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not already loading or expanding, this decides how the playlist is
        // obtained; otherwise a manager broadcast will deliver it and only the flags are set here.
        if (!Podcast11114_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast11114_track_types, R.array.Podcast11114_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Asks for the saved JSON, accepting a copy up to one day old; while the info
                // dialog is shown or a fetch is pending, 0 is passed instead.
                loadPlaylist(showingTrackInfo || isGettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Lists that need no expansion are built synchronously from the four resource
                // arrays, with the same name and id that refreshPlaylist uses, so the adapter can
                // be filled at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Podcast11114/podcast_playlist_24";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Podcast11114_track_files,
                        R.array.Podcast11114_track_titles,
                        R.array.Podcast11114_track_descriptions,
                        R.array.Podcast11114_track_types);
                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = "com.mivorio.dev476632.app434497.Podcast11114_Episode";
                playlist = trackBuilder.build();

                updateAdapter();
            }
        } else {
            // On recreation the bundle has already restored these flags, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast11114_track_types, R.array.Podcast11114_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running shows the refresh progress now, or has it remembered
            // until the menu exists.
            if (Podcast11114_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner is loaded here and loaded again from onDelayedAdLoad.
        AdLoader.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the PLAY intent for the audio service: track index, player type 2, playlist id when a
     * playlist is given, the manager's action prefix, an optional title and a pending load intent
     * for the playlist file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist,
                                          int trackIndex, String trackTitle) {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY",
                null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast11114_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev476632.app434497.extra.TITLE", trackTitle);
        }

        // The manager's load intent for Podcast11114_playlist.json is wrapped in a PendingIntent
        // under a code from RequestCodes.next(); the platform keeps PendingIntents with different
        // request codes apart even when their intents match.
        Intent loadIntent = Podcast11114_PlaylistManager.createLoadIntent(context,
                "Podcast11114_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(),
                loadIntent, 0);
        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return intent;
    }

    /**
     * Used by Download and Play, which hands the result to the cache service with the download
     * request; flags 0 mean an existing PendingIntent with the same request code and matching
     * intent is returned unchanged.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist,
                                                int trackIndex, String trackTitle, int requestCode) {
        Intent playIntent = buildPlayIntent(context, playlist, trackIndex, trackTitle);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds the share text for an item: the title, then artist, album and a formatted date in
     * parentheses when present, then the URI, all wrapped in the listening_to string. For example
     * title "Intro", artist "Ann" and album "Show" give "Intro (Ann, Show) " followed by the URI.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackDescription = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.date;

                boolean hasArtist = ((trackArtist != null) && (trackArtist.length() > 0));
                boolean hasAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));
                boolean hasYear = ((trackYear != null) && (trackYear.length() > 0));

                // The parenthesised part starts with the first available of artist, album or date,
                // and each later part is preceded by a comma and a space.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    int flags = DateUtils.FORMAT_SHOW_DATE |
                            DateUtils.FORMAT_ABBREV_ALL;

                    // The date is parsed by DateParser and formatted by DateUtils as an
                    // abbreviated date without time.
                    if (hasArtist) {
                        title += trackArtist;

                        if (hasAlbum) {
                            title += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            Date date = DateParser.parse(trackYear);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), flags);
                        }
                    } else if (hasAlbum) {
                        title += trackAlbum;
                        if (hasYear) {
                            Date date = DateParser.parse(trackYear);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), flags);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(trackYear);
                        title += DateUtils.formatDateTime(this, date.getTime(), flags);
                    }
                    title += ")";
                }

                // The URI always follows the title text after a single space.
                trackDescription = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            } else {
                // With no title, the description is the URI alone, or stays empty when the URI is
                // missing too.
                String url = audioItem.uri;
                if ((url != null) && (url.length() > 0)) {
                    trackDescription = url;
                }
            }
        }

        // Even an empty description is wrapped in the listening_to string, so callers get that
        // string's text rather than an empty result.
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Asks the manager service to read the playlist file, accepting it only up to maxAgeMillis
     * old; the outcome comes back as a PlaylistManagerReceiver broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast11114.PlaylistManager.action.LOAD",
                null, this, Podcast11114_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast11114_playlist.json");
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Lowercases the activity type, giving the event name podcast_event.
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop are sent to the service as
     * intents; previous and next go to the service only when it plays this list; shuffle and
     * repeat change the modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service first, so it replaces whatever the service
            // was playing before.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // Playback starts at the playlist's current index, or at 0 with no playlist.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, it moves the track itself; otherwise only the
            // local cursor moves and the list is redrawn, so a later Play starts from the new
            // index.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a tap turns it to SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step;
            // without a playlist it starts from OFF, so the first tap chooses ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String msgSingle = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, msgSingle);
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    String msgAll = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, msgAll);
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    String msgOff = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, msgOff);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Prefers the playlist's own mode, then the service's, and falls back to SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Unlike setRepeatMode, this changes only the local playlist; it neither tells the service nor
     * stores the mode in preferences. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (msg != null && msg.length() > 0) {
            // One toast is kept and reused, so rapid taps replace its text instead of queueing
            // several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Pushes the repeat mode to the service and the playlist, persists it, and shows msg when one
     * is given; the options menu passes null and so changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Saved in the preferences file named after SoundBoardActivity, under REPEAT_MODE as the
        // enum's name; commit writes synchronously before returning.
        SharedPreferences userPreferences = getSharedPreferences(
                "com.mivorio.dev476632.app434497.SoundBoardActivity", Context.MODE_PRIVATE);
        if (userPreferences != null) {
            SharedPreferences.Editor editor = userPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            if (msg != null && msg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    /**
     * Scrolls to the row saved under listIndex by savePlaybackState, defaulting to 0;
     * getPreferences gives a file private to this activity class.
     */
    private void restoreListPosition() {
        int index = 0;
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            index = preferences.getInt("listIndex", index);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Writes the list position and, when a playlist exists, its player state and current track to
     * this activity's preferences; with no layout manager nothing is written.
     */
    private void savePlaybackState() {
        int index = 0;
        if (layoutManager != null) {
            // Saves the first fully visible row; when no row is fully visible, NO_POSITION becomes
            // 0.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // playerState is stored as the enum name and currentTrack as the playlist's
                    // current index.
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
     * True only when the service exists and its playlist is equivalent to ours by isSamePlaylist,
     * which need not be the same object.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Marks that the activity is handing back a non-configuration instance; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, its field texts, the refresh flags and the status line under
     * the keys onCreate restores.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * List position and player state are written on each pause, so the next restoreListPosition
     * finds them.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For expandable lists, a return to this screen reads the manager's stored status: EXPANDED
     * starts a new expansion, SAVED reloads the file if it is at most a day old, and other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus playlistStatus = Podcast11114_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }


    /**
     * Binds the audio and cache services and registers the four local broadcast receivers; the
     * flag and null checks make a repeated onStart skip work already in place.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // The START intent with player type 2 creates the audio service if needed; the connection
        // callback completes the setup.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds;
        // when it is still bound, only the active and preload files are set again.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast11114_cache.dat");
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, so onStart cannot register the same receiver twice.
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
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
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev476632.app434497.Podcast11114.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.Podcast11114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.Podcast11114.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.Podcast11114.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.Podcast11114.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Undoes onStart in order: saves the playlist, cancels the sync, unbinds the audio service,
     * detaches and saves the cache, unbinds it, unregisters receivers and forgets lazily found
     * views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are written back unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Podcast11114_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The background sync is cancelled before the services it reads are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // The adapter drops its cache reference first, and the cache is asked to persist its
        // records while audioCacheService is still set, before the binding and field are cleared.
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

        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views found lazily are forgotten here, so their next use looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh progress and clears refreshProgressShown, so the progress is not
        // restored when the menu is rebuilt.
        hideRefreshAction();
    }

    /**
     * A running info fetch is cancelled, which with AsyncTask keeps its onPostExecute from running
     * on this destroyed activity; the audio service reference is dropped only here.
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
     * Inflates the menu, pins or removes share, keeps or removes refresh, then defers to the
     * superclass overload with its extra flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // shareMenuEnabled decides whether the share action is pinned to the toolbar with its icon
        // or removed from the menu.
        if (shareMenuEnabled) {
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

        // With refresh needed, the item is kept for showRefreshAction, and a progress request made
        // before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressShown) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item is visible only when the service plays this list and the
        // playlist has a current index other than -1.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if ((playlist != null) && (audioService != null)) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (same && (trackIndex != -1)) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; each recognised item returns true, and anything not handled falls
     * back to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The list position is saved before expanding, so updateAdapter can scroll back to it
            // when the new list arrives.
            case R.id.refresh:
                savePlaybackState();
                refreshPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // These mode items count as handled only when a playlist exists; otherwise they fall
            // through to the superclass.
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
            case R.id.shuffle_mode_on:
                if (playlist != null) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                if (playlist != null) {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    handled = true;
                }
                break;
            // Stop is reported as handled even when the service is missing and nothing is sent.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Opens the episode screen on the track the service is playing, clearing any copies
            // above it in the back stack.
            case R.id.goto_current_track:
                if ((playlist != null) && (audioService != null)) {
                    boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (same && (trackIndex != -1)) {
                        Intent intent = new Intent(this,
                                Podcast11114_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        // The intent carries only the index; the playlist object itself goes to
                        // the episode screen through the manager's static holder.
                        Podcast11114_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                // Reached whenever the jump cannot happen, because the success path breaks out of
                // the switch before this toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            // Builds plain-text share content for what is playing, or for the list's current
            // track, falling back to the app name.
            case R.id.share:
                String trackDescription = "";
                // While the service is active, its now-playing text is preferred unless it equals
                // the no_track string, and the current item's URI follows after a space.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // With an idle service, the playlist's current item is described instead, but
                    // only when the list has a current index.
                    trackDescription = describeTrack(playlist.getCurrentItem());
                }

                // Nothing could be described, so the share text names the app through
                // listening_to.
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to,
                            AppUtils.getAppName(this, accentColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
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
     * Reacts to cache service broadcasts: redraws on status changes, warns about deleted files of
     * this list, resyncs after a cache file loads and shows error messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A status change redraws the whole list; no extras are read to narrow it to one row.
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null)) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
                // A deletion is announced only when the URI belongs to this screen's playlist.
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null)) {
                    int index = playlist.indexOfUri(fromUri);
                    if (index != -1) {
                        Toast.makeText(Podcast11114.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
                // Only loads of the two cache files this screen set up in the cache service start
                // a new sync and redraw.
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");

                if ((fileName != null) && (fileName.equals("audio_cache.dat") ||
                        (fileName.equals("Podcast11114_cache.dat")))) {
                    cacheSyncTask = new Podcast11114.CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors reach the user as a long toast, and only when the message is not
                // empty.
                String error = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                if ((error != null) && (error.length() > 0)) {
                    Toast.makeText(Podcast11114.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Updates the list and the progress views from playback broadcasts, but only for the playlist
     * this screen shows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts while the service plays some other playlist are ignored entirely.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // A state change redraws the list; the state and player type extras are read but do
            // not affect the outcome.
            if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while a seek bar is attached, since onStop
                // nulls it; the time view is looked up lazily on first use.
                if (seekBar != null) {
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
            } else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
                // Playback errors go to the title line through setStatusText, so they are also
                // saved in the bundle.
                String error = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist with the current repeat and
     * shuffle modes. Nothing happens when the manager has none. NOT_LOADED falls back to
     * expanding the playlist from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the manager's outcomes for this podcast's playlist file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.Podcast11114.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has a playlist-less
                // state or holds a list equivalent to the old local one, so the new list must be
                // handed to it.
                boolean playlistWasPlaying =
                        ((audioService != null) && ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat and shuffle are taken from the old list, so a reload keeps the user's
                // choice.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist audioPlaylist = Podcast11114_PlaylistManager.getCurrentPlaylist();
                if (audioPlaylist != null) {
                    playlist = audioPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();
                    // LOADED writes the list back through the manager; the EXPANDED branch does
                    // not, and refreshPlaylist has already asked the manager to save after
                    // expanding.
                    savePlaylist();

                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev476632.app434497.Podcast11114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager has nothing to load, the list is expanded from resources
                // instead, which also shows refresh progress.
                refreshPlaylist();
            } else if ("com.mivorio.dev476632.app434497.Podcast11114.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistWasPlaying =
                        ((audioService != null) && ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist audioPlaylist = Podcast11114_PlaylistManager.getCurrentPlaylist();
                if (audioPlaylist != null) {
                    playlist = audioPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Runs whether or not the manager delivered a playlist, ending the progress
                // started by refreshPlaylist.
                hideRefreshAction();
            } else if ("com.mivorio.dev476632.app434497.Podcast11114.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev476632.app434497.Podcast11114.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The manager's error carries a PlaylistStatus name; only ERROR_EXPANDING changes
                // the screen, by hiding the refresh progress.
                String status = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // A status string that is not a PlaylistStatus constant name makes valueOf
                    // throw IllegalArgumentException.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Carries the current track and player state over from the service's playlist, then hands the
    // new playlist to the service. Stops early when the service plays an unrelated playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist; when the service has no playlist yet,
        // the new one is simply handed over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.isDebugEnabled();
                // At the call sites the playlist field already refers to newPlaylist, so this asks
                // whether the service's list matches the new one; when it does, the index repair
                // is skipped and only the playback state is copied.
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Index repair: the service playlist's index is trusted only if its item is
                    // the one the service is playing. For example index 3 holding another item,
                    // with the playing item's URI at index 5 of the new list, moves the new list
                    // to index 5.
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) ||
                            !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index not found in the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The playback state is copied whenever the service has a playlist, so rows in the
                // new list show the real player state.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Returning from the write-settings screen: when the permission is now held, the parked group
     * and track continue to the storage-permission step; otherwise both are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_PERMISSION_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingPermissionPosition != -1) && (pendingPermissionType != -1)) {
                        requestRingtonePermission(pendingPermissionPosition, pendingPermissionType);
                    }
                } else {
                    pendingPermissionPosition = -1;
                    pendingPermissionType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the context-menu group that asked for storage access; on a grant the
     * ringtone is set for the track parked in pendingPermissionType.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_SET_RINGTONE:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // The group fixes the kind: group 1 becomes a ringtone, 2 a notification sound
                    // and 3 an alarm, as the later cases show.
                    setRingtone(pendingPermissionType, RINGTONE_TYPE_MEDIA);
                }
                break;
            case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionType, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_GROUP_SET_ALARM:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionType, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Pending values are cleared after any result, granted or refused, including request codes
        // handled by the superclass.
        pendingPermissionPosition = -1;
        pendingPermissionType = -1;
    }

    /**
     * The first argument is the context-menu group and the second the track index; they are parked
     * in the pending fields in that order, which onActivityResult relies on when it calls back
     * with them.
     */
    private void requestRingtonePermission(final int ringtoneType, final int trackIndex) {
        pendingPermissionPosition = ringtoneType;
        pendingPermissionType = trackIndex;
        // Storage access is required before the ringtone service runs; when it is already held,
        // the ringtone is set at once and the pending values cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, a dialog explains the request first; OK
            // asks for the permission and Cancel or back clears the parked values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener positiveClick =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The group id parked in pendingPermissionPosition doubles
                                        // as the request code that onRequestPermissionsResult
                                        // switches on.
                                        ActivityCompat.requestPermissions(Podcast11114.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionPosition);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionPosition = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionPosition = -1;
                                pendingPermissionType = -1;
                            }
                        };

                showPermissionRationale(message, positiveClick, cancelListener);
            } else {
                // Without a rationale the permission is requested directly, again with the group
                // id as request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Only groups 1 to 3 lead anywhere; any other value sets nothing but still clears the
            // pending values.
            switch (ringtoneType) {
                case CONTEXT_MENU_GROUP_SET_RINGTONE:
                    setRingtone(trackIndex, RINGTONE_TYPE_MEDIA);
                    break;
                case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
                    setRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_GROUP_SET_ALARM:
                    setRingtone(trackIndex, RINGTONE_TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionPosition = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * with back reaches the cancel listener instead.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener positiveClick, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveClick)
                .setNegativeButton(android.R.string.cancel, positiveClick)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Explains why WRITE_SETTINGS is needed and, on OK, opens the system screen for it; the answer
     * arrives in onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        pendingPermissionPosition = ringtoneType;
        pendingPermissionType = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener positiveClick = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Points the system screen at this app's package, so the user grants the
                        // permission to this app.
                        intent.setData(Uri.parse("package:com.mivorio.dev476632.app434497"));
                        startActivityForResult(intent, WRITE_PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionPosition = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionPosition = -1;
                pendingPermissionType = -1;
            }
        };

        showPermissionRationale(message, positiveClick, cancelListener);
    }

    /**
     * Dialog 2 shows track info and dialog 3 a cancellable progress spinner while the info is
     * fetched; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll position.
            case 2:
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            // Indeterminate progress while onPrepareDialog's fetch runs; showTrackInfo removes it
            // when the result is ready.
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds a new one and starts a new fetch; with no task
                        // running, the cancel does nothing here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or for dialog 3 starts the fetch that will produce
     * those fields.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Fields are written only while showingTrackInfo is true; each section's heading,
            // divider and text are shown or hidden together depending on whether its string is
            // empty.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleTextView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or missing title falls back to the track_has_no_title string.
                    titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                        trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading =
                        trackInfoView.findViewById(R.id.year_heading);
                View yearLine =
                        trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after the dialog's views have been laid out; it is restored only when a
                        // description is shown.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starts a fetch for pendingTrackItem each time dialog 3 is prepared; the task is kept
            // in trackInfoTask so cancel and onDestroy can stop it.
            if ((pendingTrackItem != null)) {
                final AudioItem audioItem = pendingTrackItem;
                // Live streams fetch remote listener stats only when their URL differs from
                // lastHtml.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        RemoteTrackInfoTask.FetchListener listener =
                                new Podcast11114$15(this, audioItem);
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    } else {
                        // Same URL as last time: the info is shown at once with empty listener
                        // stats instead of a new request.
                        showTrackInfo(audioItem, ListenerStats.empty());
                    }
                } else {
                    // Non-live items read their own metadata: assets through an asset file
                    // descriptor, anything else from its URI.
                    pendingTrackItem = audioItem;
                    TrackInfoListener metadataTaskListener =
                            new Podcast11114$16(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoLoader assetLoader = new AssetInfoLoader(metadataTaskListener);
                        trackInfoTask = assetLoader;
                        try {
                            String audioUri = audioItem.uri;
                            // Asset paths are relative to the playlist's folder when one is set;
                            // for example folder "pods" and URI "ep1.mp3" open "pods/ep1.mp3".
                            String path = playlist != null ? playlist.folder : null;
                            String filename = audioUri;
                            if ((path != null) && !"".equals(path)) {
                                filename = path + "/" + audioUri;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(filename);

                            assetLoader.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch is dropped and a toast
                            // names the URI, posted through the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        String msg = getString(R.string.error_cannot_get_metadata) +
                                                ": " + audioItem.uri;
                                        Toast.makeText(Podcast11114.this, msg, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live nor assets are read from their URI by
                        // StreamMetadataTask.
                        StreamMetadataTask streamTask = new StreamMetadataTask(metadataTaskListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no item to describe, only an error toast is posted.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Toast.makeText(Podcast11114.this,
                                    R.string.error_cannot_get_metadata,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Expands the refresh action view when the item exists; otherwise it records the request so
     * onCreateOptionsMenu can start it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressShown = false;
        } else {
            refreshProgressShown = true;
        }
    }

    /**
     * Collapses the refresh action view when present and clears any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressShown = false;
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
     * Turns a fetch result into dialog 2: clears the pending fetch at once, then on the handler
     * removes the progress dialog, builds the text fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so a later fetch gets a
                    // freshly prepared one.
                    removeDialog(3);

                    String nl = System.getProperty("line.separator");

                    String title = "";
                    String shoutcast = "";
                    // Stats count only when they are not the shared empty instance. For example a
                    // song title "Live set" on an item titled "Radio" gives "Radio", two line
                    // breaks, then "Live set"; an empty song title leaves just "Radio".
                    if ((stats != null) && (stats != ListenerStats.empty())) {
                        title = stats.getSongTitle();
                        if (title.length() > 0) {
                            title = audioItem.title + nl + nl + stats.getSongTitle();
                        } else {
                            title = audioItem.title;
                        }

                        // A non-zero status reads as online; the following lines give current and
                        // unique listeners, the peak, the maximum and the bitrate, one per line.
                        shoutcast = getString(stats.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        shoutcast += nl + getString(R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners);
                        shoutcast += nl + getString(R.string.metadata_peak_listeners,
                                stats.peakListeners);
                        shoutcast += nl + getString(R.string.metadata_max_listeners,
                                stats.maxListeners);
                        shoutcast += nl + getString(R.string.metadata_bitrate,
                                stats.bitrate);
                    } else {
                        title = audioItem.title;
                    }

                    // Album, artist and year are blanked, so onPrepareDialog hides those sections
                    // for this kind of result.
                    trackInfoTitle = title;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * A null URL is never new; any other URL is new unless it equals lastHtml.
     */
    private boolean isNewHtml(String url) {
        return ((url != null) && !url.equals(lastHtml));
    }

    /**
     * Stores the message for the bundle and shows it in the title view, looking the view up only
     * when it is not yet known.
     */
    private void setStatusText(String msg) {
        statusText = msg;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(msg);
        }
    }

    /**
     * Makes position current in the local list and, when the adapter has an item there and the
     * service exists, hands the list to the service and asks it to play that index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is looked up through the adapter; with no adapter, no item or no service, only
        // the local index changes.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", position);

            // A stored cache progress of 0 or more is sent as SEEK_TO, so the service can start
            // from the saved progress; a negative value sends none.
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(audioItem.uri);
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", progress);
                }
            }

            startService(intent);

            // Forgetting the title view makes the next setStatusText look it up again.
            trackTitleView = null;
            // When the binding is gone, binding again with the same PLAY intent lets
            // onServiceConnected adopt the playlist.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards,
     * and shows refresh progress until the EXPANDED or error broadcast arrives.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast11114.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast11114_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast11114/podcast_playlist_24";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = "com.mivorio.dev476632.app434497.Podcast11114_Episode";
        // The manager receives an empty playlist with this screen's name, id and shuffle mode
        // through its static holder, plus the resource array ids to fill it from.
        Podcast11114_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast11114_track_files);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast11114_track_titles);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast11114_track_descriptions);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast11114_track_types);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast11114_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the JSON after expanding; the EXPANDED
        // handler accordingly does not call savePlaylist.
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * The list is handed over through the manager's static holder, set before the SAVE intent goes
     * out.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast11114.PlaylistManager.action.SAVE",
                null, this, Podcast11114_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast11114_playlist.json");
        Podcast11114_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Attaches the playlist to the list, scrolls back to the saved row and runs any auto-play the
     * service can serve right now.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        boolean startPlaying = false;

        // The first call creates the adapter with the current playlist and cache, either of which
        // may still be null; later calls swap in the new playlist, and the cache only when one is
        // bound.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, audioCacheService, R.layout.podcast_list_row_podcast11114));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        restoreListPosition();

        // Auto-play runs here only when the service is already there; otherwise onServiceConnected
        // handles it.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service is stopped or paused on another list, so a pause on
                // this list keeps its position. For example AutoPlayTrack=2 with the service
                // stopped plays track 2; paused on this list nothing plays, and either way the
                // index resets to -1.
                startPlaying = (audioService.isStopped() || (audioService.isPaused() && !same));
                if (startPlaying) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // With no pending request, the method returns here and leaves autoPlayPending
                // unchanged.
                if (!autoPlayPending) {
                    return;
                }
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                startPlaying = (audioService.isStopped() || (audioService.isPaused() && !same));
                if (startPlaying) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Opens the episode screen at the tapped position; negative positions are ignored.
     */
    @Override
    public final void onEpisodeClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast11114_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast11114_PlaylistManager.setCurrentPlaylist(playlist);
            // The playlist travels through the manager's static holder, and the episode screen is
            // started by ActivityLauncher after the interstitial step.
            AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
        }
    }

    /**
     * Builds the long-press menu for one row; each entry stores the row position as its item id,
     * which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Rows outside the playlist get no menu at all.
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;    // No playlist or invalid position
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Without a bound cache service, only the Share entry can be added.
        if (audioCacheService != null) {
            // Downloadable means remote, not a local file and not already cached; such items get
            // the download branch, and everything else the play branch below.
            boolean canDownload = ((audioItem != null) && audioItem.isRemote() &&
                    !audioItem.isLocalFile() && !audioCacheService.isCacheAvailable(audioItem.uri));
            boolean isCurrentPlaylist =
                    ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position));

            if (canDownload) {
                // Download entries appear only when the item is not queued, downloading,
                // downloaded or playing; Download and Play is also left out while the item
                // streams.
                if (downloadEnabled && isReadyToQueue(audioItem.uri)) {
                    if (audioCacheService.getState(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                        contextMenu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0,
                                R.string.audio_context_menu_download_and_play);
                    }
                    contextMenu.add(CONTEXT_MENU_GROUP_DOWNLOAD, position, 0,
                            R.string.audio_context_menu_download);
                }

                // Cancel is offered only while the cache reports the item as downloading.
                boolean alreadyDownloading = ((audioCacheService != null) &&
                        (audioCacheService.getState(audioItem.uri) == CacheItem.CacheState.DOWNLOADING));
                if (alreadyDownloading) {
                    contextMenu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, position, 0,
                            R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered unless the item is streaming, downloading, downloaded or
                // playing.
                if (isReadyToStream(audioItem.uri)) {
                    contextMenu.add(CONTEXT_MENU_GROUP_STREAM, position, 0,
                            R.string.audio_context_menu_stream);
                }

                // Pause needs this row to be the current track of the list the service plays, and
                // the service to be playing.
                if (isCurrentPlaylist && audioService.isPlaying()) {
                    contextMenu.add(CONTEXT_MENU_GROUP_PAUSE, position, 0,
                            R.string.audio_context_menu_pause);
                }

                // Stop and Rewind apply to the current track while playing or paused, Rewind only
                // past position 0; for other rows, Rewind depends on a stored cache progress above
                // 0.
                if (isCurrentPlaylist && (audioService.isPlaying() || audioService.isPaused())) {
                    contextMenu.add(CONTEXT_MENU_GROUP_STOP, position, 0,
                            R.string.audio_context_menu_stop);
                    if ((audioService != null) && (audioService.getPosition() > 0)) {
                        contextMenu.add(CONTEXT_MENU_GROUP_REWIND, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                    contextMenu.add(CONTEXT_MENU_GROUP_REWIND, position, 0,
                            R.string.audio_context_menu_rewind);
                }
            } else {
                // For cached or local items the playlist's own state is used, which
                // syncServicePlaylist copies from the service.
                AudioService.PlaybackState state = playlist.state;
                // Play is offered unless this exact row is current and playing.
                if (!isCurrentPlaylist || (state != AudioService.PlaybackState.Playing)) {
                    contextMenu.add(CONTEXT_MENU_GROUP_PLAY, position, 0,
                            R.string.audio_context_menu_play);
                }

                // Pause appears while playing or preparing, Stop for any state but Stopped, and
                // Rewind when the service position is past 0.
                if (isCurrentPlaylist) {
                    if ((state == AudioService.PlaybackState.Playing)
                            || (state == AudioService.PlaybackState.Preparing)) {
                        contextMenu.add(CONTEXT_MENU_GROUP_PAUSE, position, 0,
                                R.string.audio_context_menu_pause);
                    }

                    if (state != AudioService.PlaybackState.Stopped) {
                        contextMenu.add(CONTEXT_MENU_GROUP_STOP, position, 0,
                                R.string.audio_context_menu_stop);
                    }

                    if ((audioService != null) && (audioService.getPosition() > 0)) {
                        contextMenu.add(CONTEXT_MENU_GROUP_REWIND, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                    contextMenu.add(CONTEXT_MENU_GROUP_REWIND, position, 0,
                            R.string.audio_context_menu_rewind);
                }

                // Delete is offered only when the cache holds a file for the item.
                if ((audioItem != null) && audioCacheService.isCacheAvailable(audioItem.uri)) {
                    contextMenu.add(CONTEXT_MENU_GROUP_DELETE, position, 0,
                            R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added regardless of the cache service, as long as sharing is enabled.
        if (shareEnabled) {
            contextMenu.add(CONTEXT_MENU_GROUP_SHARE, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Context-menu group ids; the item id of each entry is the track position, and groups 1 to 3
     * also serve as permission request codes.
     */
    private final static int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private final static int CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;
    private final static int CONTEXT_MENU_GROUP_SET_ALARM = 3;
    private final static int CONTEXT_MENU_GROUP_SHARE = 4;
    private final static int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private final static int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private final static int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private final static int CONTEXT_MENU_GROUP_STREAM = 14;
    private final static int CONTEXT_MENU_GROUP_PLAY = 15;
    private final static int CONTEXT_MENU_GROUP_PAUSE = 16;
    private final static int CONTEXT_MENU_GROUP_STOP = 17;
    private final static int CONTEXT_MENU_GROUP_REWIND = 18;
    private final static int CONTEXT_MENU_GROUP_DELETE = 19;
    private final static int CONTEXT_MENU_GROUP_SHOW_INFO = 6;

    /**
     * Dispatches a context-menu choice by group, using the item id as the track position; a
     * handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int id = item.getItemId();

        // Entries built by onCreateItemContextMenu carry the track position as their id; an id of
        // -1 goes to the superclass instead.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;

        switch (groupId) {
            // With WRITE_SETTINGS already allowed, the request goes straight to the
            // storage-permission step; otherwise the settings permission is asked for first and
            // onActivityResult resumes the chain.
            case CONTEXT_MENU_GROUP_SET_RINGTONE:
                if (ringtoneEnabled) {
                    boolean granted = canWriteSettings();
                    if (granted) {
                        requestRingtonePermission(CONTEXT_MENU_GROUP_SET_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_RINGTONE, id);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
                if (notificationEnabled) {
                    boolean granted = canWriteSettings();
                    if (granted) {
                        requestRingtonePermission(CONTEXT_MENU_GROUP_SET_NOTIFICATION, id);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_NOTIFICATION, id);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SET_ALARM:
                if (alarmEnabled) {
                    boolean granted = canWriteSettings();
                    if (granted) {
                        requestRingtonePermission(CONTEXT_MENU_GROUP_SET_ALARM, id);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_ALARM, id);
                    }
                }
                break;
            // Shares the selected row's description as plain text, or toasts why it could not.
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareEnabled) {
                    intent = null;
                    String errorString = null;

                    // A missing playlist or item yields an error toast and no share intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String body = describeTrack(audioItem);
                            if (body.length() == 0) {
                                body = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, body);
                        } else {
                            errorString = getString(R.string.error_could_not_get_selected_item);
                        }
                    } else {
                        errorString = getString(R.string.error_no_playlist);
                    }

                    if (errorString != null) {
                        Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Queues a download that should start playback, sending the play PendingIntent along;
            // live streams and non-remote items are skipped.
            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A code from RequestCodes.next() is used for the play PendingIntent;
                        // PendingIntents that match in intent and request code would be treated by
                        // the platform as one and keep the first extras.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist,
                                id, audioItem.title, requestCode);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false,
                                        true, pendingIntent);
                            } else {
                                // When the cache service is not bound, the same request goes by
                                // intent, with the AUTOPLAY flag and the play PendingIntent as
                                // extras.
                                Intent downloadIntent =
                                        new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // A plain download without autoplay, again limited to remote items that are not live
            // streams, sent directly or by intent.
            case CONTEXT_MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false);
                        } else {
                            intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both go through playTrack, which resumes from any stored cache progress.
            case CONTEXT_MENU_GROUP_STREAM:
            case CONTEXT_MENU_GROUP_PLAY:
                playTrack(id);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Acts only when this row is the current track of the list the service plays, so a
            // stale menu for another row sends nothing.
            case CONTEXT_MENU_GROUP_PAUSE:
                if (audioService != null) {
                    boolean isCurrentPlaylist = ((playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                    if (isCurrentPlaylist) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);

                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_STOP:
                if (audioService != null) {
                    boolean isCurrentPlaylist = ((playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                    if (isCurrentPlaylist) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);

                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the current track the player seeks to 0 and the stored progress is reset; for
            // another track only the stored progress is reset, so its next play starts at the
            // beginning. The list is redrawn whenever something was reset.
            case CONTEXT_MENU_GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist =
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                    boolean refresh;
                    if (isCurrentPlaylist) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        refresh = true;
                    } else {
                        refresh = false;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly or by intent; the DELETED broadcast later reports
            // it.
            case CONTEXT_MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Parks the item and shows the progress dialog; onPrepareDialog for id 3 starts the
            // fetch, and showTrackInfo then replaces it with dialog 2.
            case CONTEXT_MENU_GROUP_SHOW_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The state is fetched once, inside the first clause, and the short-circuit && compares it
     * only after that assignment; a null cache service returns false.
     */
    private boolean isReadyToQueue(String url) {
        CacheItem.CacheState state;
        return ((audioCacheService != null)
                && ((state = audioCacheService.getState(url)) != CacheItem.CacheState.QUEUED)
                && (state != CacheItem.CacheState.DOWNLOADING)
                && (state != CacheItem.CacheState.DOWNLOADED)
                && (state != CacheItem.CacheState.PLAYING));
    }

    /**
     * Same pattern as isReadyToQueue, except that STREAMING rather than QUEUED counts as not
     * ready.
     */
    private boolean isReadyToStream(String url) {
        CacheItem.CacheState state;
        return ((audioCacheService != null)
                && ((state = audioCacheService.getState(url)) != CacheItem.CacheState.STREAMING)
                && (state != CacheItem.CacheState.DOWNLOADING)
                && (state != CacheItem.CacheState.DOWNLOADED)
                && (state != CacheItem.CacheState.PLAYING));
    }

    /**
     * Checks storage, the item and the device, then hands the item to SetRingtoneService; any
     * failure becomes a long toast instead.
     */
    private void setRingtone(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        String errorMessage = null;
        if (playlist != null) {
            AudioItem item = (playlist.isValidIndex(position)) ?
                    playlist.getItem(position) : null;
            if (item != null) {
                // Live streams cannot be set, and a ringtone (type 1) needs telephony, while
                // notification sounds and alarms are allowed without it.
                if (item.type.isLiveStream()) {
                    errorMessage = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type));
                } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                } else {
                    // SetRingtoneService receives the item, its playlist folder and the type; its
                    // result comes back as a broadcast to SetRingtoneReceiver.
                    Context context = this;
                    Intent intent = new Intent(context, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                errorMessage = getString(R.string.error_could_not_get_selected_item);
            }
        } else {
            errorMessage = getString(R.string.error_no_playlist);
        }

        if (errorMessage != null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a phone type of PHONE_TYPE_NONE
     * reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
        return hasTelephony;
    }

    /**
     * Any type other than the three RingtoneManager constants throws IllegalArgumentException, so
     * callers must pass 1, 2 or 4.
     */
    private String getRingtoneTypeName(int type) {
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(id);
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only or absent storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before Android 6.0 (M) this permission is granted at install and is treated as granted; from
     * M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean granted = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            granted = true;
        } else {
            granted = Settings.System.canWrite(this);
        }

        return granted;
    }

    /**
     * This brings cache records in line with what is on disk and with the service's playback
     * state. Because it runs off the main thread, it reads the activity's playlist and audio
     * service fields directly, works on its own copy of the cache service reference, and it checks
     * cancellation before each track.
     */
    final class CacheSyncTask extends AsyncTask<Void, Object, Boolean> {
        /**
         * Walks the playlist once, checking each cached item against the disk and, when a service
         * exists, against the player, and reports whether any cache state was changed.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            // The service references are copied once at the start, so a disconnect during the run
            // does not swap them inside the loop.
            final AudioCacheService audioCacheService = Podcast11114.this.audioCacheService;
            final AudioService audioService = Podcast11114.this.audioService;
            boolean changed = false;
            boolean keepFileWithUri;

            if ((playlist != null) && (audioCacheService != null)) {
                // Storage availability and the download permission are read once for the whole
                // run.
                boolean updateExternalStorageFound = StorageUtils.isExternalStorageAvailable();
                boolean cacheWifiDownloads = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    // serviceConnected means the service plays this list; otherwise
                    // currentTrackItem is AudioItem.empty(), which is what each row is compared
                    // with.
                    boolean serviceConnected = playlist.isSamePlaylist(audioService.getPlaylist());

                    AudioItem currentTrackItem = (serviceConnected) ? audioService.getCurrentItem() :
                            AudioItem.empty();

                    int nTracks = playlist.size();
                    for (int trackNumber = 0; trackNumber < nTracks; ++trackNumber) {
                        // Checked before each track, so onStop's cancel ends the loop at the next
                        // item.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(trackNumber);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            boolean isCurrentTrackItem = audioItem.isSameAs(currentTrackItem);

                            if (audioCacheService.hasCacheItem(audioUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(audioUri);
                                // An item marked to keep on disk loses the mark when storage is
                                // unavailable, its file name is empty, or the file no longer
                                // exists.
                                if (cacheItem.keepOnDisk) {
                                    keepFileWithUri = (updateExternalStorageFound &&
                                            (audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                    if (!keepFileWithUri) {
                                        audioCacheService.setKeepOnDisk(audioUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED item not yet marked is marked when its file
                                    // exists; otherwise its state drops to NONE. Either case
                                    // counts as a change.
                                    keepFileWithUri = (updateExternalStorageFound &&
                                            (audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                    if (keepFileWithUri) {
                                        audioCacheService.setKeepOnDisk(audioUri, true);
                                    } else {
                                        audioCacheService.setState(audioUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are restarted when downloads are allowed,
                                // skipping live streams and non-remote items.
                                if (cacheWifiDownloads && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.startDownload(audioItem.uri, false);
                                    }
                                } else {
                                    // A PLAYING or STREAMING mark on any row that is not the
                                    // service's current track becomes STOPPED.
                                    if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                            (cacheState == CacheItem.CacheState.STREAMING)) {
                                        if (!serviceConnected || !isCurrentTrackItem) {
                                            audioCacheService.setState(audioUri,
                                                    CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (serviceConnected && isCurrentTrackItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(audioUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setState(audioUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setState(audioUri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the on-disk checks run; play states are left as they
                    // are.
                    int nTracks = playlist.size();
                    for (int trackNumber = 0; trackNumber < nTracks; ++trackNumber) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(trackNumber);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;

                            if (audioCacheService.hasCacheItem(audioUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(audioUri);
                                if ((cacheItem.keepOnDisk)) {
                                    keepFileWithUri =
                                            (updateExternalStorageFound &&
                                                    (audioCacheService != null) &&
                                                    (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                    (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                    if (!keepFileWithUri) {
                                        audioCacheService.setKeepOnDisk(audioUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    keepFileWithUri =
                                            (updateExternalStorageFound &&
                                                    (audioCacheService != null) &&
                                                    (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                    (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                    if (keepFileWithUri) {
                                        audioCacheService.setKeepOnDisk(audioUri, true);
                                    } else {
                                        audioCacheService.setState(audioUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only after a run that changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runnable handed to BlinkTimer; each run flips the time view between visible and invisible,
     * and does nothing until that view has been found.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and the time view, and reposts itself every 1000
     * ms while the service plays; a position of -1 shows 0:00. It returns early when the service
     * or the seek bar is missing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ((audioService == null) || (seekBar == null)) {
                return;
            }

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);

                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.formatTime(position));
                }
            } else {
                seekBar.setProgress(position);

                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
            }

            // Once playback stops, the repost is skipped and the updates end until something posts
            // this runnable again.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, PAUSE_ON_STATE_CHANGE_POSITION_CHANGE_TIMEOUT);
            }
        }
    };
}
