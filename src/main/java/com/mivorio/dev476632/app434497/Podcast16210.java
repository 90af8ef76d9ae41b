/*
 * Lists one podcast's episodes and controls their playback through a bound AudioService, while a
 * bound AudioCacheService tracks downloads and saved positions for each episode uri. The playlist
 * is built from resource arrays, or, when those arrays mark it expandable, it is loaded, expanded
 * and saved by Podcast16210_PlaylistManager, whose results arrive as local broadcasts. onStart
 * binds both services and registers four receivers, and onStop undoes each step, so those fields
 * stay paired across the two calls. After either service connects, a background CacheSyncTask
 * brings each episode's cache state in line with the disk and the player. Menu choices become
 * service intents, ringtone permission steps, or a fetched track-info dialog.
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

import com.mivorio.dev476632.app434497.AudioService.PlaybackState;
import com.mivorio.dev476632.app434497.CacheItem.CacheState;
import com.mivorio.dev476632.app434497.Playlist.RepeatMode;
import com.mivorio.dev476632.app434497.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click listener for the transport buttons and its own episode-click and
 * context-menu listener. updateRecyclerView passes this same instance to the PlaylistAdapter for
 * all three roles, so the adapter's row taps and long presses come back to onEpisodeClick and
 * onCreateItemContextMenu.
 */
public class Podcast16210 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast"; }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast16210_activity_title); }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    /**
     * A background of -1 means the swatch produced no color, so toolbarColor keeps its previous
     * value. The text color argument is not stored.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int text) {
        if (bgColor != -1) { toolbarColor = bgColor; }
    }
    /**
     * Passed to AppUtils.getAppName when share text has nothing better and falls back to the app
     * name.
     */
    int sectionId = -1;
    /**
     * Static switch read only by onCreateItemContextMenu; while true, remote episodes that are not
     * cached get the download entries.
     */
    private static boolean showDownloadOptions = true;
    /**
     * Used as the builder name both for the playlist built directly in onCreate and for the empty
     * working playlist built in expandPlaylist, so both builds carry the same name.
     */
    private static final String PLAYLIST_PATH = "Podcast16210/podcast_playlist_34";
    /**
     * Stored as activityClassName in every playlist this activity builds.
     */
    protected static final String EPISODE_ACTIVITY_CLASS = "com.mivorio.dev476632.app434497.Podcast16210_Episode";
    /**
     * The one playlist file name given to the manager for LOAD, SAVE and EXPAND, and inside the
     * load intent embedded in play intents.
     */
    protected static final String PLAYLIST_FILENAME = "Podcast16210_playlist.json";
    /**
     * Preloaded by the cache service whenever it connects or the activity restarts while it is
     * bound; a LOADED broadcast naming this file or "audio_cache.dat" triggers a new cache sync.
     */
    private static final String CACHE_FILE = "Podcast16210_cache.dat";
    /**
     * One day in milliseconds: 60 * 60 * 24 * 1000 = 86,400,000. It is sent as MAX_AGE_MILLISECS
     * when loading the saved playlist; onCreate sends 0 instead while a track-info dialog is being
     * shown or fetched.
     */
    private static final long MAX_PLAYLIST_AGE = 60 * 60 * 24 * 1000L;

    /**
     * Request codes 1 to 3 serve twice: as the permission request code, and to choose the ringtone
     * type when the result comes back in onRequestPermissionsResult. Code 50 identifies the return
     * from the system write-settings screen in onActivityResult.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Hold the requested sound action and its row while a permission dialog or the settings screen
     * is open; -1 in either means nothing is pending. Each outcome, whether granted, refused,
     * cancelled or completed, resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences on each onStart; STREAM only until the first start.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Wraps the play intent for use by another component, here the cache service's autoplay after
     * a download. Because the flags are 0, the platform returns an existing PendingIntent when the
     * request code and intent match an earlier one and keeps its old extras, so callers pass a
     * fresh code from RequestCodes.next().
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
                                                 int trackIndex, String title,
                                                 int requestCode) {
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode,
                createPlayIntent(context, playlist, trackIndex, title), 0);
        return pendingIntent;
    }
    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
     * id when there is one, the manager's action prefix, and a non-empty title. It also carries a
     * PendingIntent that starts the playlist manager's load of PLAYLIST_FILENAME.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent startIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, context,
                AudioService.class);
        startIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
        startIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
        // A null playlist still yields a valid intent; it then carries only the index and no
        // playlist id.
        if (playlist != null) {
            startIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_ID", playlist.id);
        }
        startIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast16210_PlaylistManager.getActionPrefix());
        // Null or empty titles are left out, so the extra is absent rather than blank.
        if (title != null && !title.isEmpty()) {
            startIntent.putExtra("com.mivorio.dev476632.app434497.extra.TITLE", title);
        }
        Intent playlistLoadIntent = Podcast16210_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // The load PendingIntent gets its own request code from RequestCodes.next(), separate from
        // the one the caller gave for the play PendingIntent.
        startIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), playlistLoadIntent, 0));
        return startIntent;
    }
    /**
     * Key of the repeat mode that setRepeatMode writes into a named shared-preferences file as the
     * enum's name.
     */
    private static final String PREF_REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * These three are written to the activity's own preferences by saveScrollPosition; of them
     * only LIST_POSITION_KEY is read back, by restoreScrollPosition.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String LIST_POSITION_KEY = "listIndex";
    /**
     * Saved and restored through the instance-state bundle, so the uri compared by isNewBadHtml
     * survives rotation.
     */
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    /**
     * Read from the launch intent only on a fresh create; AUTO_PLAY_EXTRA gives the track index to
     * start, -1 when absent.
     */
    private static final String AUTO_PLAY_EXTRA = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";
    /**
     * The remaining keys name values in the instance-state bundle, written in onSaveInstanceState
     * and read back in onCreate; INDETERMINATE_KEY holds refreshShown.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String INDETERMINATE_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
    private static final String EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String SHOWING_TRACKINFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled or started in
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu entries use these values as the group id and the row position as the item id;
     * onContextItemSelected switches on the group and reads the row back from the item id.
     */
    private static final int PLAYLIST_CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int PLAYLIST_CONTEXT_MENU_SET_NOTIFICATION = 2;
    private static final int PLAYLIST_CONTEXT_MENU_SET_ALARM = 3;
    private static final int PLAYLIST_CONTEXT_MENU_SHARE = 4;
    private static final int PLAYLIST_CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * Group ids 11 to 19 are the download and playback entries added by onCreateItemContextMenu
     * according to the episode's cache state.
     */
    private static final int PLAYLIST_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int PLAYLIST_CONTEXT_MENU_DOWNLOAD = 12;
    private static final int PLAYLIST_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int PLAYLIST_CONTEXT_MENU_STREAM = 14;
    private static final int PLAYLIST_CONTEXT_MENU_PLAY = 15;
    private static final int PLAYLIST_CONTEXT_MENU_PAUSE = 16;
    private static final int PLAYLIST_CONTEXT_MENU_STOP = 17;
    private static final int PLAYLIST_CONTEXT_MENU_REWIND = 18;
    private static final int PLAYLIST_CONTEXT_MENU_DELETE = 19;

    /**
     * Taken from the service binder on connect and set to null in onDestroy; every use in this
     * class is guarded by a null check.
     */
    private AudioService audioService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private Playlist playlist;

    /**
     * serviceBinding is set before bindService and both flags are reset in onStop, so onStart and
     * playTrack never issue a second bind while one is pending or active.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * On connect, merges the activity's playlist with the service's: an empty service receives
     * ours, a service already holding the same playlist has its instance adopted so rows show its
     * current index and state, and a service playing some other playlist is left alone. It then
     * starts a cache sync and plays any pending autoplay track.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference, which is dereferenced here;
            // the result can be null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // No playlist in the service, or an empty one, means nothing is playing that could
                // be disturbed, so ours replaces it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Switching to the service's own instance keeps its current index and state
                    // visible in the list instead of the activity's copy.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Runs now because the sync only updates PLAYING, STREAMING and PAUSED states when
                // audioService is set.
                startCacheSync();
                // An explicit track from the launch intent wins over autoPlayFirst, and both are
                // cleared so a reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // item now that the service is known.
            supportInvalidateOptionsMenu();
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Same pairing as the audio service flags, reset together in onStop.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    /**
     * On connect, makes "audio_cache.dat" the active cache file, preloads this podcast's cache
     * file, enables the cache on the player when it is playing our playlist, gives the service to
     * the adapter, and starts a sync.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile(CACHE_FILE);
            // Cache use is switched on only when the player holds this same playlist, so another
            // playlist's playback is not changed.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            startCacheSync();
        }
        public void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            // On disconnect the snapshot and the adapter's cache are dropped, so rows stop reading
            // from a service that is gone.
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };
    private AudioCacheService audioCacheService;
    private CacheSnapshot cacheSnapshot;
    /**
     * The latest sync task, cancelled before a new one starts and in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Inflated when the track-info dialog is first created, filled by onPrepareDialog, and read by
     * onSaveInstanceState for the description's scroll offset.
     */
    private View trackInfoView;
    /**
     * The values shown in the track-info dialog; each is saved in the bundle, and a null or empty
     * value hides its section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. A non-null value is saved in the bundle, and on
     * restore it marks the playlist as restored so onCreate asks for a load with age limit 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch; cancelled in onDestroy and when the progress dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose uri equals this value is shown from its playlist data without starting
     * the remote listener fetch.
     */
    volatile String lastBadHtml;
    /**
     * Computed from the track types and files arrays by Playlist.isExpandable. When true, the
     * manager service owns loading, expansion and saving, onStop saves the playlist, and onRestart
     * re-checks the manager's status.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate and after each use; when true, updateRecyclerView or the service
     * connection plays track 0.
     */
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up lazily by setStatusText and setTimeText and cleared in onStop, so the next use
     * finds the view again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Kept even when the view is missing, so onSaveInstanceState still holds the latest text.
     */
    private String statusText;
    // Set when the refresh progress should be shown as soon as the menu item exists
    private boolean refreshShown;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item found in the last onCreateOptionsMenu, or null when there is no menu yet or
     * the item was removed; showRefreshItem falls back to refreshShown while it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * Each gates one set-sound context action in onContextItemSelected; while false that action
     * does nothing.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;

    /**
     * showShareOption adds and handles the share entry in the row context menu; showShareAction
     * shows share as an always-visible toolbar action, otherwise the item is removed from the
     * options menu.
     */
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * True while the track-info dialog is up; cleared by its OK button or by cancelling it, and
     * saved across rotation.
     */
    boolean showingTrackInfo;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Each run shows or hides the elapsed-time view and flips blinkVisible, so successive runs
     * alternate between visible and invisible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Display rotation at creation, or -1 when no default display is available.
     */
    private int rotation = -1;
    /**
     * Index from the launch intent, consumed once by whichever comes first with both a playlist
     * and the service: the service connection or updateRecyclerView.
     */
    private int autoPlayTrack = -1;
    private int toolbarColor;
    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Copies the player position into the seek bar and time text, then reposts itself one second
     * later only while the player is playing, so the loop stops by itself on pause or stop. A
     * position of -1 is passed to the seek bar unchanged and shown as "0:00".
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L); // 1000 ms = 1 sec
                    }
                }
            }
        }
    };

    /**
     * Finds the time view only on first use or after it is cleared, and ignores the call when the
     * layout has no such view.
     */
    private void setTimeText(String s) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    /**
     * Sets up the list, restores state after rotation, reads autoplay only on a fresh start, then
     * picks one of three routes: wait for a manager that is already loading or expanding, ask the
     * manager to load an expandable playlist, or build a fixed playlist from the resource arrays
     * and show it at once. It ends by routing volume keys to music, loading the banner and
     * recording rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here, before onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast16210_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean playlistRestored = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACKINFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A pending track-info fetch means the previous instance was mid-request; that later
            // forces a load with age limit 0.
            playlistRestored = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Pushes the restored status line back into the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshShown = savedInstanceState.getBoolean(INDETERMINATE_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_KEY);
        }
        Intent initIntent = getIntent();
        // Only on a fresh create, so recreating after rotation does not replay the autoplay
        // request.
        if (initIntent != null && savedInstanceState == null) {
            autoPlayTrack = initIntent.getIntExtra(AUTO_PLAY_EXTRA, -1);
            initIntent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
        }
        autoPlayFirst = false;
        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist.
        if (Podcast16210_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // On a fresh start the expandable flag is recomputed, otherwise the restored
                // values are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16210_track_types, R.array.Podcast16210_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only expansion shows the refresh spinner; a plain load does not.
            if (Podcast16210_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16210_track_types, R.array.Podcast16210_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a normal launch passes 86,400,000 ms; a restore with the info dialog
                // showing or a fetch pending passes 0L.
                long maxPlaylistAge = (!showingTrackInfo && !playlistRestored ? MAX_PLAYLIST_AGE : 0L);
                loadPlaylist(maxPlaylistAge);
            } else {
                // A fixed playlist needs no manager: tracks come straight from the files, titles,
                // descriptions and types arrays, with shuffle from getShuffleMode and repeat
                // starting OFF.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_PATH;
                builder = builder.addTracks(this, R.array.Podcast16210_track_files, R.array.Podcast16210_track_titles, R.array.Podcast16210_track_descriptions, R.array.Podcast16210_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = RepeatMode.OFF;
                builder.activityClassName = EPISODE_ACTIVITY_CLASS;
                playlist = builder.build();

                // Creates the adapter now, before the cache service has connected, so it starts
                // with a null cache that the cache connection fills in later.
                updateRecyclerView();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }
    /**
     * For expandable playlists only, re-syncs with the manager after the activity comes back:
     * EXPANDED starts another expansion, SAVED reloads with the one-day limit, and any other
     * status leaves things as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast16210_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE);
            }
        }
    }
    /**
     * Binds the audio service with a START intent for player type 2, starts and binds the cache
     * service, and registers the four receivers, each guarded so a repeated onStart does nothing
     * twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Starting the cache service before binding keeps it running after onStop unbinds, as
            // the platform does for started services.
            startService(intent);
            bindService(intent, audioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile(CACHE_FILE);
        }
        // Each receiver is created only when its field is null; onStop unregisters it and sets the
        // field back to null, keeping registration and unregistration paired.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, so broadcasts must match it as well as one
            // of the actions.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app434497.Podcast16210.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast16210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast16210.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast16210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast16210.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }
    /**
     * Tears down in order: save the playlist unless the manager is already saving or expanding,
     * cancel the sync, unbind the player, detach the cache from the adapter before asking for a
     * cache save and unbinding, unregister every receiver, and forget cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast16210_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The adapter drops its cache before the service is unbound, so rows do not keep reading
        // from it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
        // Called whether or not the service is bound; audioCacheService may be null here.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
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
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;

        seekBar = null;
        // Collapses the spinner and clears refreshShown so a later start does not show it by
        // mistake.
        hideRefreshItem();
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    /**
     * Cancels a running track-info fetch so its callback does not reach a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * Play pushes our playlist to the service and starts it at the playlist's current index, or 0
     * without a playlist. Previous and next ask the service when it is playing our playlist,
     * otherwise only move the local cursor and redraw rows. Shuffle toggles two modes; repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist first, so the index in the intent refers
                    // to it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Podcast16210.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Podcast16210.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Podcast16210.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the player is on another playlist or unbound, previous only moves this
                // list's cursor and nothing starts playing.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Podcast16210.this, audioService.getClass());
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
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Podcast16210.this, audioService.getClass());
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
                // Only SEQUENTIAL turns shuffle on; any other value, including null when the
                // playlist has none set, turns it off.
                ShuffleMode mode = getShuffleMode();
                String toastString;
                if (mode == ShuffleMode.SEQUENTIAL) {
                    mode = ShuffleMode.SHUFFLE;
                    toastString = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = ShuffleMode.SEQUENTIAL;
                    toastString = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(mode, toastString);
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first tap gives
                // ONE_TRACK.
                RepeatMode mode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF);
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds "title (artist, album, date) uri" from the non-empty parts and wraps it in the
     * listening_to string. Example: title "Ep 1", artist "Host", no album, a date → "Ep 1 (Host,
     * <abbreviated date>) <uri>". Without a title the uri alone is used; a null item gives an
     * empty label.
     */
    private String getTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (item != null && (item.title != null && item.title.length() > 0)) {
            String label = item.title;
            boolean hasArtist = (item.artist != null && item.artist.length() > 0);
            boolean hasAlbum = (item.album != null && item.album.length() > 0);
            boolean hasYear = (item.date != null && item.date.length() > 0);
            if (hasArtist || hasAlbum || hasYear) {
                String suffix = "";
                if (hasArtist) {
                    suffix += item.artist;
                    if (hasAlbum) {
                        suffix += ", " + item.album;
                    }
                    if (hasYear) {
                        // The date text is parsed by DateParser and shown as a date with
                        // abbreviated month.
                        Date dateAdded = DateParser.parse(item.date);
                        suffix += ", " + DateUtils.formatDateTime(this,
                                dateAdded.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                } else if (hasAlbum) {
                    suffix += item.album;
                    if (hasYear) {
                        Date dateAdded = DateParser.parse(item.date);
                        suffix += ", " + DateUtils.formatDateTime(this,
                                dateAdded.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                } else if (hasYear) {
                    Date dateAdded = DateParser.parse(item.date);
                    suffix += DateUtils.formatDateTime(this,
                            dateAdded.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                }
                label = item.title + " (" + suffix + ")";
            }
            trackLabel = (label.length() > 0 ? label + " " : label) + item.uri;
        } else if (item != null && (item.uri != null && item.uri.length() > 0)) {
            trackLabel = item.uri;
        }
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * From API 23 writing system settings needs a runtime grant checked with
     * Settings.System.canWrite; earlier versions grant it at install, so true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ?
                Settings.System.canWrite(this) : true;
    }
    /**
     * The text is kept even when the view cannot be found, so it is still saved and restored.
     */
    private void setStatusText(String newText) {
        statusText = newText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newText);
        }
    }

    /**
     * Each call cancels the previous task and starts a new one; the field keeps the latest so
     * onStop can cancel it.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * False for a missing service or an empty name; otherwise checks the path the service gives
     * for the file on disk.
     */
    private boolean cachedFileExists(AudioCacheService audioCacheService, String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Moves the playlist cursor first, then looks the item up through the adapter. With an item
     * and a service it pushes the playlist, enables the cache, and resumes from the saved progress
     * when there is one. Example: progress 120000 adds SEEK_TO 120000; -1 adds nothing. If the
     * service is not bound, the same intent is used to bind.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        // The item comes from the adapter, so no item is found, and nothing is played, until
        // updateRecyclerView has created it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(track);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, Podcast16210.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", track);
            if (audioCacheService != null) {
                int seekTo = audioCacheService.getProgress(item.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // Clearing the cached view makes the next status update look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    /**
     * Receives the manager's results. LOADED and EXPANDED adopt the manager's current playlist
     * while keeping the old repeat and shuffle modes; LOADED also saves it back. NOT_LOADED falls
     * back to expanding from the resource arrays. An ERROR with status ERROR_EXPANDING collapses
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.Podcast16210.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, because it compares the service with
                // the old playlist; an empty service also counts.
                boolean wasPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast16210_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromService(playlist);
                    updateRecyclerView();
                    // The newly loaded playlist is handed to the manager and saved to
                    // PLAYLIST_FILENAME.
                    savePlaylistFile();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev476632.app434497.Podcast16210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev476632.app434497.Podcast16210.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast16210_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromService(playlist);
                    updateRecyclerView();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshItem();
            } else if ("com.mivorio.dev476632.app434497.Podcast16210.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev476632.app434497.Podcast16210.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Carries the current track and playback state over from the service's playlist
    private void setPlaylistFromService(Playlist serviceList) {
        // A service holding an unrelated playlist gets nothing. For the same playlist that no
        // longer matches, the service's current track is found in the new list. Example: index -1,
        // service item at position 5 in the new list → indexOf, or indexOfUri on its uri, gives 5.
        // The list takes the service's playback state and is pushed back to it.
        if (audioService != null && serviceList != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.isDebugEnabled();
                if (!current.matches((Object) playlist)) {
                    if (!current.isSamePlaylist(serviceList)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's own index is kept when it still points at the item being
                    // played; otherwise the new list is searched.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = serviceList.indexOf(currentItem);
                            if (index == -1) {
                                index = serviceList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the new list leaves its own current index unchanged.
                    if (serviceList.isValidIndex(index)) {
                        serviceList.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a playlist and the method
                // has not returned early.
                serviceList.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(serviceList);
            audioService.playerType = 2;
        }
    }

    /**
     * Turns cache broadcasts into UI changes: status changes redraw rows, a deletion toasts only
     * when the uri is in this playlist, a LOADED broadcast for either cache file starts a sync and
     * redraws, and an error with a message is toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int listIndex = playlist.indexOfUri(fromUri);
                        if (listIndex != -1) {
                            Toast.makeText(Podcast16210.this,
                                    R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                if (fileName != null &&
                        (fileName.equals("audio_cache.dat") ||
                                fileName.equals(CACHE_FILE))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                if (msg != null && msg.length() > 0) {
                    Toast.makeText(
                            Podcast16210.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {}
        @Override
        protected Boolean doInBackground(Void ... params) {
            boolean changed = false;
            final AudioCacheService audioCacheService = Podcast16210.this.audioCacheService;
            final AudioService audioService = Podcast16210.this.audioService;
            // With no cache service or no playlist, no item is changed and the task returns false.
            if (playlist != null && audioCacheService != null) {
                boolean storageReady = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    // The player's current item counts only when the player holds this playlist;
                    // otherwise every item is compared with AudioItem.empty().
                    boolean serviceIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem serviceItem;
                    if (serviceIsPlaying) {
                        serviceItem = audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on every item, so cancel(true) from startCacheSync or onStop
                        // ends the loop at the next one.
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameTrack = item.isSameAs(serviceItem);
                            if (audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem =
                                        audioCacheService.getCacheItem(uri);
                                // A file marked keep-on-disk loses the mark when storage is
                                // unavailable or the file is gone.
                                if (cacheItem.keepOnDisk) {
                                    if (!(storageReady && cachedFileExists(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.setKeepOnDisk(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (storageReady && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setKeepOnDisk(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheState state = cacheItem.state;
                                // Queued items start downloading only when StorageUtils allows it,
                                // and only for remote items that are not live streams.
                                if (downloadAllowed && state == CacheState.QUEUED) {
                                    if (item.isRemote()) {
                                        if (!item.type.isLiveStream()) {
                                            audioCacheService.startDownload(item.uri, false);
                                        }
                                    }
                                } else if (state == CacheState.PLAYING ||
                                        state == CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on any item other than the
                                    // player's current track is changed to STOPPED.
                                    if (!serviceIsPlaying || !sameTrack) {
                                        audioCacheService.setState(uri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The player's current track takes STREAMING or PLAYING from the
                            // service while it plays, and PAUSED while paused; otherwise its state
                            // stays as it was.
                            if (serviceIsPlaying && sameTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(uri, CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.setState(uri, CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setState(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the disk checks run, so playback states are left as
                    // they are.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem =
                                        audioCacheService.getCacheItem(uri);
                                if (cacheItem.keepOnDisk) {
                                    if (!(storageReady && cachedFileExists(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.setKeepOnDisk(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (storageReady && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setKeepOnDisk(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                if (audioCacheService == null) {
                }
            }
            return changed;
        }
        @Override
        protected void onCancelled() {
        }
        /**
         * Rows are redrawn only for a run that was not cancelled and changed at least one item.
         */
        @Override
        protected void onPostExecute(Boolean updateAdapter) {
            if (!isCancelled()) {
                if (updateAdapter && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast while the player is not on this playlist. STATE_CHANGED redraws
     * rows, POSITION_CHANGED moves the seek bar and time text when the bar exists, and ERROR shows
     * its message as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra
                            ("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                if (statusString != null) {
                    setStatusText(statusString);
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
     * Remembers the pending action, then asks before opening the system write-settings screen for
     * this package. The answer returns through onActivityResult with code 50; the negative button
     * and dialog cancel both clear the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri
                                        .parse("package:com.mivorio.dev476632.app434497"));
                                startActivityForResult(intent,
                                        REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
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
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Applies the sound at once when storage write permission is held. Otherwise it asks for it,
     * showing an explanation first when the platform says one is due, and the answer comes to
     * onRequestPermissionsResult under the same code 1, 2 or 3. Example: code 2 granted →
     * setSoundTrack(index, TYPE_NOTIFICATION).
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode, which holds the requestCode
                                        // stored at the top of this method.
                                        ActivityCompat.requestPermissions(Podcast16210.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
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
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With permission already held the pending fields are cleared here, since no result
            // callback follows.
            switch (requestCode) {
                case REQUEST_CODE_RINGTONE:
                    setSoundTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION:
                    setSoundTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM:
                    setSoundTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Only the return from the settings screen is handled. The write permission is checked again
     * through canWriteSettings, and when granted with an action pending the flow continues to the
     * storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A request that was interrupted gives empty grantResults, so nothing is set. The pending
     * fields are cleared for every request code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME subject to the given age limit; the receiver
     * handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long refreshInterval) {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast16210.PlaylistManager.action.LOAD", null,
                this, Podcast16210_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshInterval);
        startService(intent);
    }

    /**
     * True only when the bound service holds the same playlist as this screen.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null &&
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    /**
     * The local starts as null, so the lookup always runs: the playlist's mode wins even when it
     * is null, then the service's mode, then SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Changes only the playlist's mode; unlike setRepeatMode it neither tells the service nor
     * writes preferences. One toast is reused, so rapid taps replace its text.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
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
     * Offers entries by cache state. Example: a remote, uncached, non-current episode in state
     * NONE gets download-and-play, download, stream, rewind when its saved progress is above 0,
     * then share. Local or cached items get play, pause, stop and rewind according to playback
     * state, plus delete when cached. An invalid row gets no menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Without a bound cache service only the share entry can be added.
        if (audioCacheService != null) {
            if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
                    && !audioCacheService.isCacheAvailable(audioItem.uri)) {
                if (showDownloadOptions) {
                    CacheState state = audioCacheService.getState(audioItem.uri);
                    // Download entries appear only when no download is queued, running or finished
                    // and the item is not marked PLAYING; download-and-play is also hidden while
                    // streaming.
                    boolean canDownload = state != CacheState.QUEUED && state != CacheState.DOWNLOADING
                            && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
                    if (canDownload) {
                        if (audioCacheService.getState(audioItem.uri) != CacheState.STREAMING) {
                            menu.add(PLAYLIST_CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(PLAYLIST_CONTEXT_MENU_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
                    }
                }
                boolean cancelIsPossible = audioCacheService.getState(audioItem.uri) == CacheState.DOWNLOADING;
                if (cancelIsPossible) {
                    menu.add(PLAYLIST_CONTEXT_MENU_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }
                CacheState streamState = audioCacheService.getState(audioItem.uri);
                boolean streamIsPossible = streamState != CacheState.STREAMING && streamState != CacheState.DOWNLOADING
                        && streamState != CacheState.DOWNLOADED && streamState != CacheState.PLAYING;
                if (streamIsPossible) {
                    menu.add(PLAYLIST_CONTEXT_MENU_STREAM, position, Menu.NONE, R.string.audio_context_menu_stream);
                }
                // The row is current only when the service holds this playlist and the row is the
                // playlist's current index.
                boolean isCurrentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position));
                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(PLAYLIST_CONTEXT_MENU_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(PLAYLIST_CONTEXT_MENU_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(PLAYLIST_CONTEXT_MENU_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                    menu.add(PLAYLIST_CONTEXT_MENU_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                }
            } else {
                boolean isCurrentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position));
                // The playlist's copied playback state decides play, pause and stop for local or
                // cached items.
                PlaybackState state = playlist.state;
                if (!isCurrentTrack || state != PlaybackState.Playing) {
                    menu.add(PLAYLIST_CONTEXT_MENU_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
                }
                if (isCurrentTrack) {
                    if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                        menu.add(PLAYLIST_CONTEXT_MENU_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (state != PlaybackState.Stopped) {
                        menu.add(PLAYLIST_CONTEXT_MENU_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(PLAYLIST_CONTEXT_MENU_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                    menu.add(PLAYLIST_CONTEXT_MENU_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                }
                if (audioItem != null && audioCacheService.isCacheAvailable(audioItem.uri)) {
                    menu.add(PLAYLIST_CONTEXT_MENU_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete);
                }
            }
        }
        if (showShareOption) {
            menu.add(PLAYLIST_CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Negative positions are ignored. The playlist is handed over through the manager's static
     * current playlist before the episode screen opens, and CLEAR_TOP reuses an episode screen
     * already in the task.
     */
    @Override
    public void onEpisodeClick(int i) {
        if (i < 0) return;
        Intent intent = new Intent(this, Podcast16210_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", i);
        Podcast16210_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }
    /**
     * The intent names no playlist, so the current playlist is published to the manager first and
     * the SAVE request writes that one.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast16210.PlaylistManager.action.SAVE",
                null, this, Podcast16210_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast16210_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and a phone radio when setting a ringtone. Each failure toasts and stops; on success the
     * item, playlist folder and type go to SetRingtoneService.
     */
    private void setSoundTrack(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on devices
     * without a phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    /**
     * Only the three RingtoneManager types are mapped; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resourceId = -1;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }
    /**
     * The row position comes from the item id and the action from the group id; an id of -1 and
     * unknown groups go to super. Every handled group returns true, even when its guards lead to
     * no action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case PLAYLIST_CONTEXT_MENU_SET_RINGTONE:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, position);
                    }
                }
                break;
            case PLAYLIST_CONTEXT_MENU_SET_NOTIFICATION:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, position);
                    }
                }
                break;
            case PLAYLIST_CONTEXT_MENU_SET_ALARM:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM, position);
                    }
                }
                break;
            case PLAYLIST_CONTEXT_MENU_SHARE:
                if (showShareOption) {
                    Intent intent = null;
                    String intentTitle;
                    int resourceId;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            intentTitle = getTrackLabel(audioItem);
                            // When the label is empty, the share text falls back to the app name.
                            if (intentTitle.length() == 0) {
                                intentTitle = getString(R.string.listening_to, AppUtils.getAppName(Podcast16210.this, sectionId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, intentTitle);
                        } else {
                            resourceId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        resourceId = R.string.error_no_playlist;
                        Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case PLAYLIST_CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        trackInfoItem = trackItem;
                        // Only remembers the item and opens the progress dialog; onPrepareDialog
                        // starts the fetch.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case PLAYLIST_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Each download-and-play gets its own request code, so its
                            // PendingIntent does not reuse an earlier one's extras.
                            int requestCode = RequestCodes.next();
                            PendingIntent pendingPlayIntent = createPlayPendingIntent(
                                    this, playlist, position, audioItem.title, requestCode);
                            if (pendingPlayIntent != null) {
                                // With the service bound the download is started directly with
                                // autoplay; otherwise a DOWNLOAD intent carrying the same play
                                // PendingIntent starts the cache service.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(
                                            audioItem.uri, false, true, pendingPlayIntent);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT",
                                            pendingPlayIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case PLAYLIST_CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case PLAYLIST_CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case PLAYLIST_CONTEXT_MENU_STREAM:
            case PLAYLIST_CONTEXT_MENU_PLAY:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case PLAYLIST_CONTEXT_MENU_PAUSE:
                // Pause and stop act only when this row is the service's current track of the same
                // playlist; other rows are ignored.
                if (audioService != null && playlist != null) {
                    boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean sameItem = sameTrack && playlist.isCurrentIndex(position);
                    if (sameItem) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Podcast16210.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case PLAYLIST_CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null) {
                    boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean sameItem = sameTrack && playlist.isCurrentIndex(position);
                    if (sameItem) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Podcast16210.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the current track the player seeks to 0; for any track the saved progress is set
            // to 0. Example: rewinding a track saved at 90000 makes a later playTrack send SEEK_TO
            // 0.
            case PLAYLIST_CONTEXT_MENU_REWIND:
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;
                    boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean sameItem = sameTrack && playlist.isCurrentIndex(position);
                    if (sameItem) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        needUpdate = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            needUpdate = true;
                        }
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case PLAYLIST_CONTEXT_MENU_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", audioItem.uri);
                            startService(intent);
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
     * Publishes an empty working playlist with the usual name, source, shuffle, repeat and
     * activity class, then asks the manager to fill it from the four resource arrays and save it
     * to PLAYLIST_FILENAME. The spinner stays up until EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast16210.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast16210_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_PATH;
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.activityClassName = EPISODE_ACTIVITY_CLASS;
        Playlist workPlaylist = builder.build();
        Podcast16210_PlaylistManager.setCurrentPlaylist(workPlaylist);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast16210_track_files);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast16210_track_titles);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast16210_track_descriptions);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast16210_track_types);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }
    /**
     * Creates the adapter once and later only swaps its playlist and cache, then restores the
     * saved scroll position. Autoplay runs only when a playlist and the service both exist;
     * otherwise the request waits for onServiceConnected.
     */
    private void updateRecyclerView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, audioCacheService, R.layout.podcast_list_row_podcast16210));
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
        if (playlist == null || audioService == null) return;
        if (autoPlayTrack >= 0) {
            boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
            // Starts the track only when the player is stopped, or paused on another playlist;
            // autoPlayTrack is cleared either way.
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameTrack)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (!autoPlayFirst) {
                return;
            }
            boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameTrack)) {
                playTrack(0);
            }
        }
        autoPlayFirst = false;
    }
    /**
     * Each branch may set an intent that is started at the end; processed stays false for unknown
     * items and when a playlist is missing, and those go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.refresh:
                // The scroll position is saved first so the list returns to it when the expanded
                // playlist is shown.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track: {
                boolean serviceIsPlaying = false;
                int currentTrackIndex = -1;
                if (playlist != null && audioService != null) {
                    serviceIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentTrackIndex = playlist.getCurrentIndex();
                }
                // Opens the episode screen only when the service plays this playlist and it has a
                // current index; otherwise it toasts.
                if (serviceIsPlaying && currentTrackIndex != -1) {
                    intent = new Intent(this, Podcast16210_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrackIndex);
                    Podcast16210_PlaylistManager.setCurrentPlaylist(playlist);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Menu-driven repeat changes pass a null message, so no toast is shown.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    String toastString = null;
                    RepeatMode mode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, toastString);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    String toastString = null;
                    RepeatMode mode = RepeatMode.OFF;
                    setRepeatMode(mode, toastString);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    String toastString = null;
                    RepeatMode mode = RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, toastString);
                } else {
                    processed = false;
                }
                break;
            case R.id.share: {
                String optionsMenuMessage = "";
                // An active player gives "listening to" with its now-playing text, unless that
                // text is empty or equals the no_track string, followed by the current item's uri.
                // Example: "Live Show" and uri u → the wrapped text plus " " plus u. Otherwise the
                // current playlist item's label is used, then the app name.
                if (audioService != null && audioService.isActive()) {
                    String streamTitle = audioService.getNowPlayingText();
                    boolean validTitle = (streamTitle != null && (streamTitle.length() > 0 &&
                            !streamTitle.equals(getString(R.string.no_track))));
                    if (validTitle) {
                        optionsMenuMessage = getString(R.string.listening_to, streamTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (optionsMenuMessage.length() > 0) {
                            optionsMenuMessage += " ";
                        }
                        optionsMenuMessage += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    optionsMenuMessage = getTrackLabel(playlist.getCurrentItem());
                }
                if (optionsMenuMessage.length() == 0) {
                    optionsMenuMessage = getString(R.string.listening_to,
                            AppUtils.getAppName(Podcast16210.this, sectionId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, optionsMenuMessage);
                break;
            }
            case R.id.shuffle_mode_on: {
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null,
                            Podcast16210.this, audioService.getClass());
                    startService(audioIntent);
                }
                break;
            default:
                processed = false;
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
        return (processed || super.onOptionsItemSelected(item));
    }

    /**
     * Share is shown as an always-visible action with its icon. The refresh item is kept and
     * remembered only when needRefreshAction is true, and a spinner requested before the menu
     * existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshShown) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to item is visible only when the service plays this playlist with a current
        // index; supportInvalidateOptionsMenu recomputes it.
        MenuItem gotoMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoMenuItem != null) {
            boolean serviceIsPlaying = false;
            int currentTrackIndex = -1;
            if (playlist != null && audioService != null) {
                serviceIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                currentTrackIndex = playlist.getCurrentIndex();
            }
            if (serviceIsPlaying && currentTrackIndex != -1) {
                boolean visible = true;
                gotoMenuItem.setVisible(visible);
            } else {
                boolean visible = false;
                gotoMenuItem.setVisible(visible);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Managed dialogs are created once and reused until removeDialog, so the info view inflated
     * here persists between showings. OK and cancel both clear showingTrackInfo. Cancelling the
     * progress dialog stops a running fetch and removes the dialog, so the next showDialog creates
     * it anew and starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    /**
     * Runs before each display of a managed dialog. For the info dialog each section is shown,
     * with heading, divider line and text, only when its value is non-empty; otherwise all three
     * are GONE. For the progress dialog it starts the fetch that matches the item: remote listener
     * stats, asset metadata, or stream metadata.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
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
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the description is laid out;
                                // a direct scroll could run before there is content to scroll.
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
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // A live stream whose uri equals lastBadHtml, or is null, is shown from its
                // playlist data; any other live stream starts the remote fetch.
                if (item.type.isLiveStream()) {
                    if (!isNewBadHtml(item.uri)) {
                        showTrackInfo(item, ListenerStats.empty());
                    } else {
                        trackInfoItem = item;
                        RemoteTrackInfoTask.FetchListener callback = new Podcast16210$15(this, item);
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(new String[]{item.uri});
                    }
                } else {
                    trackInfoItem = item;
                    // Clears the task and item and removes the progress dialog. A null result
                    // shows nothing. Otherwise missing metadata becomes empty strings, the
                    // description comes from the playlist item, and the info dialog opens at
                    // scroll 0.
                    final TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo infoItem) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            if (infoItem != null) {
                                String artist = infoItem.artist;
                                if (artist == null) {
                                    artist = "";
                                }
                                String album = infoItem.album;
                                if (album == null) {
                                    album = "";
                                }
                                String year = infoItem.year;
                                if (year == null) {
                                    year = "";
                                }
                                String description = item.description;
                                if (description == null) {
                                    description = "";
                                }
                                trackInfoTitle = infoItem.title;
                                trackInfoShoutcast = "";
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoDescription = description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoLoader assetLoader = new AssetInfoLoader(callback);
                        trackInfoTask = assetLoader;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String resPath = filename;
                            // Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3"; an
                            // empty or null folder uses the uri as it is.
                            if (folder != null && !"".equals(folder)) {
                                resPath = folder + "/" + filename;
                            }
                            // openFd throws IOException when the asset is missing or stored
                            // compressed.
                            assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(resPath)});
                        } catch (IOException x) {
                            // On failure the info is shown from the playlist item alone, through a
                            // posted runnable.
                            x.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamMetadataTask ffmpegTask = new StreamMetadataTask(callback);
                        trackInfoTask = ffmpegTask;
                        ffmpegTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without an item there is nothing to fetch, so removing the progress dialog is
                // posted to the handler.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }
    // Drops the finished info request, so onDestroy does not cancel it.
    void resetTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    // New info text is shown from its top.
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // The info dialog is built anew by the next showDialog.
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Clears the fetch at once and does the rest in a runnable posted to the main thread's
     * handler. With stats other than the ListenerStats.empty() instance (compared by reference),
     * the song title goes under the item title after two line separators. Example: "Radio" and
     * "Tune" → "Radio", blank line, "Tune". A status, listener, peak, maximum and bitrate block
     * then fills the shoutcast section; artist, album and year are cleared.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastInfo;
                    if (stats != null && stats != ListenerStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 shows offline; any other value shows online.
                        shoutcastInfo = getString(stats.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }
    /**
     * Sets the mode in three places: the player, the playlist, and a named preferences file,
     * written synchronously with commit. A null or empty message shows no toast.
     */
    private void setRepeatMode(RepeatMode mode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev476632.app434497.SoundBoardActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastString);
                toast.show();
            }
        }
    }
    private Toast toast = null;

    /**
     * Setting a sound needs external storage in the MEDIA_MOUNTED state.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False for a null url and for the uri recorded in lastBadHtml.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * The list position is saved on every pause so updateRecyclerView can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }
    /**
     * Expands the action view now when the menu item exists; otherwise records the request in
     * refreshShown so onCreateOptionsMenu expands it once the menu is built.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshShown = false;
        } else {
            refreshShown = true;
        }
    }
    /**
     * Always clears the pending request, even when there is no menu item to collapse.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshShown = false;
    }
    /**
     * Stores the first fully visible row, with NO_POSITION (such as an empty list) stored as 0,
     * plus the playlist's state name and current index, which may be -1.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) pos = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_POSITION_KEY, pos);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.state.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Without a saved value the list scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollTo = prefs.getInt(LIST_POSITION_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollTo);
            }
        }
    }

    /**
     * The pending fetch item is saved only while a fetch runs. The description scroll offset is
     * read from the live view only while the info dialog is showing; otherwise no offset is saved
     * and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACKINFO_KEY, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(INDETERMINATE_KEY, refreshShown);
        outState.putBoolean(NEED_REFRESH_KEY, needRefreshAction);
        outState.putBoolean(EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() { }

    /**
     * Marks that the instance is being carried across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
}
