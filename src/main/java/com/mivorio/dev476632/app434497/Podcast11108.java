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

public class Podcast11108
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The list on screen, or null until a load or expansion finishes, so nearly every handler
     * checks it first. The PlaylistManagerReceiver replaces it outright, and on connection it
     * becomes the service's own object when isSamePlaylist matches.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Taken from the binder's serviceReference in onServiceConnected and cleared only in
     * onDestroy; onServiceDisconnected only resets the bound flag.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * audioCacheStarted is set as soon as onStart asks for the bind, and audioCacheBound only when
     * the connection arrives. Together they stop onStart from starting and binding the cache
     * service twice while a connection is still pending. onStop resets both.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private int toolbarSwatch;
    private boolean playlistExpandable;
    private boolean playFirstTrack;
    private boolean retainingConfig;

    private CacheSnapshot cacheStatusSource;
    private Podcast11108.TrackSyncTask trackSyncTask;

    private int savedPositionA = -536870913;
    private int savedPositionB = -536870913;

    /**
     * Last text passed to setTrackTitle. It is written into the saved state so the title line
     * survives recreation, for example after rotation.
     */
    private String statusText;
    private TextView trackTitleView;
    private View trackInfoView;
    private MenuItem refreshMenuItem;

    /**
     * audioServiceStarting is set when a bind is requested and stays set until onStop unbinds. It
     * keeps onStart and playTrack from binding again before onServiceConnected has set
     * audioServiceBound.
     */
    private boolean audioServiceBound = false, audioServiceStarting = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Ringtone request code and track index that are waiting on a permission or settings decision,
     * with -1 meaning none. Each outcome path (granted, refused, cancelled, permission result)
     * puts both back to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start.
     * Whichever comes first, onServiceConnected or updateAdapter with a connected service, plays
     * it and sets it back to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Context-menu groups 1 to 3 (ringtone, notification, alarm) do anything only while the
     * matching flag is true.
     */
    private boolean ringtoneSettingAllowed = false;
    private boolean notificationSettingAllowed = false;
    private boolean alarmSettingAllowed = false;

    /**
     * Track-info dialog state. All of it is written to the saved-instance Bundle so that onCreate
     * can restore it and onPrepareDialog can refill the dialog after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in flight. If it is non-null at save time, onCreate restores it
     * and the loading dialog's onPrepareDialog starts the lookup again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup task, kept so the loading dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTaskRef;
    int trackInfoScrollY;
    /**
     * URI that isNewHtml compares against. A live-stream item with exactly this URI skips the
     * remote lookup and is shown with empty listener stats.
     */
    volatile String lastBadHtml;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity, the main thread. Dialog changes requested from task callbacks are
     * posted through it.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * -1 means not yet resolved. onCreate looks it up once, and share messages use it to get the
     * app name.
     */
    int themeIndex = -1;
    /**
     * progressWhenReady records a request to show the refresh progress made before the menu item
     * existed; onCreateOptionsMenu honours it once the item is inflated. needRefreshAction decides
     * whether the refresh item stays in the menu at all. Both go into the saved state.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayMode playbackSource = PlayMode.STREAM;
    /**
     * One Toast reused by setRepeatMode and applyShuffleMode. Repeated taps change its text in
     * place instead of queueing a new toast for each tap.
     */
    private Toast toast = null;

    /**
     * Toggled by Blinker on each run to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinker = new BlinkTimer(new Blinker());
    /**
     * Polls the service position into the seek bar and time label and reposts itself only while
     * playing.
     */
    private Runnable progressUpdater = new ProgressUpdater();

    /**
     * Static gate for the download and download-and-play entries in the item context menu.
     */
    private static boolean allowDownloadMenu = true;
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    /**
     * On connect the two playlists are reconciled. If the service holds a non-empty list that
     * isSamePlaylist matches, this activity adopts the service's object, with its current index
     * and state, and gives it to the adapter. If the service holds none, it is given ours. If it
     * holds a different non-empty list, both are left as they are. After that the cache states are
     * resynced and any pending auto-play starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            if ((playlist != null) && (audioService != null)) {
                final Playlist audioServicePlaylist = audioService.getPlaylist();
                // The else branch covers both a null and an empty service playlist.
                if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
                    // The service has a playlist - check to see whether it matches ours
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // The audio service's playlist is a match for ours
                        playlist = audioServicePlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // The audio service has no playlist - give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }

                // A fresh task every time, because an AsyncTask instance can be executed only
                // once.
                trackSyncTask = new Podcast11108.TrackSyncTask();
                if (trackSyncTask != null)
                    trackSyncTask.execute(new Void[0]);

                // An explicit auto-play index takes priority over playFirstTrack. Both are cleared
                // so that updateAdapter does not start the same track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show "go to current track" now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        // Only the flag is reset; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };

    /**
     * Once the cache service connects it selects its cache files and turns on cache use in the
     * audio service, but only when that service plays our playlist. It then hands the cache to the
     * adapter so rows can show download state, and starts a resync.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;
            // onStart selects the same two names again when the service is already bound, and a
            // LOADED broadcast naming either of them triggers a resync.
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast11108_cache.dat");
            if (audioService != null) {
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                    audioService.setUseCache(true);
            }
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            trackSyncTask = new Podcast11108.TrackSyncTask();
            if (trackSyncTask != null)
                trackSyncTask.execute(new Void[0]);
        }

        // The adapter's cache is set to null so that rows stop querying a service that has gone
        // away.
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            cacheStatusSource = null;
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * The order matters. First the list view is set up, then dialog and menu state is restored
     * from the Bundle, then the auto-play extra is read on a fresh launch only. Last, the playlist
     * is either built or loaded, or, if the manager is already busy, the screen just reflects that
     * and waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Get the Local Broadcast Manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast11108_activity_title);

        // Set up the recycler / list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // The RV adapter doesn't change size itself.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Ensure themeIndex is initialized
        if (themeIndex == -1)
            themeIndex = AppUtils.getActivityIndex(this, getClass().getName());

        boolean needTrackInfo = false;
        // These keys must match those written in onSaveInstanceState exactly. needTrackInfo
        // records that a lookup was in flight when the state was saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) needTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored status text back into the title view straight away.
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // Only a fresh launch reads the extra. After recreation the Bundle is non-null, and the
        // same intent would otherwise replay an auto-play that has already happened.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;
        // Starting a second load while the manager is loading or expanding is avoided. The result
        // of the running job arrives through PlaylistManagerReceiver, which onStart registers.
        if (!Podcast11108_PlaylistManager.isLoadingOrExpanding(this)) {

            // The playlist is not currently being loaded - set up the playlist and display it

            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11108_track_types, R.array.Podcast11108_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit sent is 24*60*60*1000 = 86,400,000 ms, one day, or 0 when a
                // track-info dialog was showing or being fetched at save time.
                startPlaylistLoad(showingTrackInfo || needTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // For a list that is not expandable, the playlist is built synchronously from the
                // files, titles, descriptions and types arrays, which are read in parallel.
                // addTracks returns the builder that carries the remaining settings, and
                // activityClassName names the episode screen. updateAdapter then creates the
                // adapter.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Podcast11108/podcast_playlist_23";
                Playlist.PlaylistBuilder trackBuilder = playlistBuilder.addTracks(this, R.array.Podcast11108_track_files, R.array.Podcast11108_track_titles, R.array.Podcast11108_track_descriptions, R.array.Podcast11108_track_types);
                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.activityClassName = "com.mivorio.dev476632.app434497.Podcast11108_Episode";
                playlist = trackBuilder.build();

                updateAdapter();
            }
        } else {
            // A load or expansion is in progress. If we're starting from scratch, we need to determine
            // whether this list is loadable; otherwise we rely on the saved state.
            if (savedInstanceState == null) {
                // With no saved state, expandability has to be worked out here, and
                // needRefreshAction follows it.
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11108_track_types, R.array.Podcast11108_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the refresh progress; a plain load does not.
            if (Podcast11108_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
    }

    /**
     * Managed dialogs keyed by the two DIALOG_ constants. The info dialog's inflated view is kept
     * in trackInfoView so that onPrepareDialog can fill it and onSaveInstanceState can read its
     * scroll offset. Closing it with OK or by cancelling clears showingTrackInfo, so it is not
     * restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final Dialog trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                dialog = trackInfoDialog;
                break;
            // Cancelling the spinner cancels the lookup, drops the pending item and removes the
            // dialog, so the next showDialog builds a new one and its onPrepareDialog starts a new
            // lookup.
            case DIALOG_TRACK_INFO_LOADING:
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTaskRef != null) {
                            trackInfoTaskRef.cancel(true);
                            trackInfoTaskRef = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Android calls this on every showDialog, including when the dialog is rebuilt after
     * recreation. For the info dialog it fills the fields. For the loading dialog it is the point
     * where the lookup actually starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The title falls back to the track_has_no_title string. Each of the five sections after
        // it is a heading, a line and a text view, all three made visible when the text is
        // non-empty and GONE when it is null or empty.
        if ((id == DIALOG_TRACK_INFO)
                && (showingTrackInfo)
                && (trackInfoView != null)) {
            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    tv.setText(trackInfoTitle);
                else
                    tv.setText(getString(R.string.track_has_no_title));
            }

            View tiList, tiLine;
            tv = null;

            tiList = trackInfoView.findViewById(R.id.artist_heading);
            tiLine = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (tiList != null) tiList.setVisibility(View.VISIBLE);
                if (tiLine != null) tiLine.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (tiList != null) tiList.setVisibility(View.GONE);
                if (tiLine != null) tiLine.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }

            tiList = trackInfoView.findViewById(R.id.album_heading);
            tiLine = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (tiList != null) tiList.setVisibility(View.VISIBLE);
                if (tiLine != null) tiLine.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (tiList != null) tiList.setVisibility(View.GONE);
                if (tiLine != null) tiLine.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }

            tiList = trackInfoView.findViewById(R.id.year_heading);
            tiLine = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (tiList != null) tiList.setVisibility(View.VISIBLE);
                if (tiLine != null) tiLine.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (tiList != null) tiList.setVisibility(View.GONE);
                if (tiLine != null) tiLine.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }

            tiList = trackInfoView.findViewById(R.id.shoutcast_heading);
            tiLine = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (tiList != null) tiList.setVisibility(View.VISIBLE);
                if (tiLine != null) tiLine.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (tiList != null) tiList.setVisibility(View.GONE);
                if (tiLine != null) tiLine.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }

            tiList = trackInfoView.findViewById(R.id.description_heading);
            tiLine = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (tiList != null) tiList.setVisibility(View.VISIBLE);
                if (tiLine != null) tiLine.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after layout, once the text's height is
                    // known. An immediate scrollTo would be clamped to the empty content and the
                    // saved offset lost.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (tiList != null) tiList.setVisibility(View.GONE);
                if (tiLine != null) tiLine.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }
        } else if (id == DIALOG_TRACK_INFO_LOADING) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        RemoteTrackInfoTask.FetchListener streamTrackInfoListener = new TrackInfoFetchListener(this, item);
                        RemoteTrackInfoTask riTask = new RemoteTrackInfoTask(streamTrackInfoListener);
                        trackInfoTaskRef = riTask;
                        riTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoListener fileTrackInfoListener = new TrackInfoLoadedListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoLoader trackInfoTask = new AssetInfoLoader(fileTrackInfoListener);
                        trackInfoTaskRef = trackInfoTask;
                        try {
                            // Asset path example: folder "sounds" and uri "ep1.mp3" give
                            // "sounds/ep1.mp3". A null or empty folder leaves the uri unchanged.
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder))
                                filename = folder + "/" + filename;
                            trackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTaskRef = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamMetadataTask fileInfoTask = new StreamMetadataTask(fileTrackInfoListener);
                        trackInfoTaskRef = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, for example after a restore without one, nothing can be
                // fetched, so removal of the empty spinner is posted for after preparation.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns false for a null URI or one equal to lastBadHtml. While lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    // The lookup is over: the task and its item are dropped.
    void resetTrackInfo() {
        trackInfoTaskRef = null;
        pendingTrackInfoItem = null;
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
     * Everything onCreate reads back is written here. The scroll offset is taken live from the
     * dialog's ScrollView only while the info dialog is showing; otherwise the key is left out,
     * and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Capturing the scroll at save time lets onPrepareDialog return the reader to the same
        // place after rotation.
        if (showingTrackInfo
                && (trackInfoView != null)) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * The menu is rebuilt after every supportInvalidateOptionsMenu call, so the share and refresh
     * choices below are made again each time.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When sharing is on, the share item is forced into the action bar with its icon.
        // Otherwise it is removed.
        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item is kept in refreshMenuItem so that showRefreshAction and
        // hideRefreshAction can expand and collapse it. A progress request made before the menu
        // existed is applied now. Without a refresh action, the reference is nulled so that those
        // two methods only update the flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) showRefreshAction();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Each branch either handles its item directly or sets intent, which the common tail starts.
     * handled decides whether the superclass also gets the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding, so that updateAdapter can restore
                // it when the expanded list arrives.
                saveViewState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    applyShuffleMode(shuffleMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    applyShuffleMode(shuffleMode, null);
                    handled = true;
                }
                break;
            }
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

            case R.id.share:
                // Message build-up while the service is active: "listening to <now playing>" is
                // used unless the text is empty or equals the no_track string, and the current
                // item's URI is then appended after a space. Otherwise the playlist's current item
                // is described. If nothing results, the app name fills the template.
                String message = "";

                if ((audioService != null) && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, nowPlaying);
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (message.length() > 0) message += " ";
                        message += item2.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem item2 = playlist.getCurrentItem();
                        message = describeItem(item2);
                    }
                }

                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppUtils.getAppName(Podcast11108.this, themeIndex));

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                // Nulled after startActivity so the common tail below does not launch the share
                // intent a second time.
                intent = null;
                handled = true;
                break;
            // Commands reach the service as startService intents that carry the service's own
            // action and class.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, Podcast11108.this, audioService.getClass()));
                handled = true;
                break;
            // Works only when the service plays this same playlist and a current index exists. The
            // playlist is published to the manager so the episode screen reuses it instead of
            // rebuilding it; otherwise a toast explains that there is no current track.
            case R.id.goto_current_track:
                if ((playlist != null) && (audioService != null)) {
                    boolean foundPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (foundPlaylist && (index != -1)) {
                        intent = new Intent(this, Podcast11108_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast11108_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (intent == null)
                    Toast.makeText(Podcast11108.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        // If an intent was created above,
        if (intent != null) {
            // invoke that intent
            startActivity(intent);
            handled = true;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Uses the same condition as the goto_current_track handler, so the item is visible only when
     * choosing it would open the episode. supportInvalidateOptionsMenu calls after connection and
     * loading re-run this check.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrack != null) {
            gotoCurrentTrack.setVisible(((playlist != null) && (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.getCurrentIndex() != -1)));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * If the menu item does not exist yet, the request is remembered in progressWhenReady and
     * onCreateOptionsMenu applies it. Otherwise the item's action view is expanded at once.
     */
    private void showRefreshAction() {
        progressWhenReady = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Also clears any remembered request, so a menu created later does not expand the item.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Stores, in the activity's private preferences, the first fully visible row (0 when none is,
     * for example with an empty list), plus the playlist state name and current index. commit
     * writes synchronously before the activity moves on.
     */
    private void saveViewState() {
        if (layoutManager != null) {
            // Example: with rows 0 to 2 partly scrolled off and row 3 the first fully shown, 3 is
            // stored and restoreScrollPosition later scrolls back to row 3.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            final SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Reads the row stored by saveViewState, 0 if none, and scrolls there. updateAdapter calls it
     * after the rows have been set.
     */
    private void restoreScrollPosition() {
        final SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Coming back from stopped, an expandable list is refreshed according to the manager's stored
     * status. EXPANDED triggers a new expansion, SAVED a load with the one-day limit, and any
     * other status nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus plStatus = Podcast11108_PlaylistManager.readStatus(this);
            if (plStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (plStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Binds the services and registers the receivers. The null checks and flags make a second call
     * without an onStop in between do nothing extra, and onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackSource = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here; playback starts later through startService
        // intents.
        if (!audioServiceBound && !audioServiceStarting) {
            audioServiceStarting = true;
            final Intent audioStartIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, this, AudioService.class);
            audioStartIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            bindService(audioStartIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds,
        // for example to finish downloads.
        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            final Intent audioCacheIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(audioCacheIntent);
            bindService(audioCacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && (audioCacheService != null)) {
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast11108_cache.dat");
        }

        // Each receiver is registered once with its own action set on the local broadcast manager,
        // and onStop unregisters it and nulls the field.
        if (audioCacheReceiver == null) {
            final IntentFilter ebrFilter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
            ebrFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
            ebrFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
            ebrFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
            ebrFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED");
            ebrFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
            ebrFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
            ebrFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiate a new BroadcastReceiver
            audioCacheReceiver = new AudioCacheServiceReceiver();
            // Register the receiver and its intent filters
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, ebrFilter);
            }
        }

        if (audioServiceReceiver == null) {
            final IntentFilter ebrFilter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
            ebrFilter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            ebrFilter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
            ebrFilter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
            ebrFilter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
            ebrFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiate a new BroadcastReceiver
            audioServiceReceiver = new AudioServiceReceiver();
            // Register the receiver and its intent filters
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, ebrFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter ebrFilter = new IntentFilter("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET");
            ebrFilter.addAction("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR");
            ebrFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiate a new BroadcastReceiver
            setRingtoneReceiver = new SetRingtoneReceiver();
            // Register the receiver and its intent filters
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ebrFilter);
            }

        }

        if (playlistManagerReceiver == null) {
            final IntentFilter ebrFilter = new IntentFilter("com.mivorio.dev476632.app434497.Podcast11108.PlaylistManager.broadcast.PLAYLIST_LOADED");
            ebrFilter.addAction("com.mivorio.dev476632.app434497.Podcast11108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            ebrFilter.addAction("com.mivorio.dev476632.app434497.Podcast11108.PlaylistManager.broadcast.PLAYLIST_SAVED");
            ebrFilter.addAction("com.mivorio.dev476632.app434497.Podcast11108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            ebrFilter.addAction("com.mivorio.dev476632.app434497.Podcast11108.PlaylistManager.broadcast.ERROR");
            ebrFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiate a new BroadcastReceiver
            playlistManagerReceiver = new PlaylistManagerReceiver();
            // Register the receiver and its intent filters
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, ebrFilter);
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll position is saved on every pause, so a list that is rebuilt later reopens at the
     * same row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveViewState();
        retainingConfig = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Teardown order matters. The playlist is saved unless the manager is already saving or
     * expanding. The sync task is cancelled before the services it uses go away. The adapter loses
     * the cache before the unbind. The cache save is requested while audioCacheService still holds
     * its reference.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipping the save while the manager works avoids racing its own save or expansion.
        if (playlistExpandable && !Podcast11108_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (trackSyncTask != null) {
            trackSyncTask.cancel(true);
            trackSyncTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }

        // Rows stop reading cache state before the service reference is dropped.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCache((CacheSnapshot) null);

        // Called with the service reference before it is cleared further down, and also when no
        // service is bound.
        AudioCacheService.requestSaveCache(Podcast11108.this, audioCacheService);
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are looked up again lazily with findViewById after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A running info lookup is cancelled so it cannot call back into a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTaskRef != null) {
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Return from the system's write-settings screen. If the grant was given, the pending ringtone
     * request continues through requestDownloadPermission, which still has to check storage
     * permission. Otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
                    requestDownloadPermission(pendingPermissionRequest, pendingPermissionTrack);
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The visibility applied is the flag's old value. With blinkVisible false, a run sets
     * INVISIBLE and flips the flag to true, and the next run sets VISIBLE.
     */
    private class Blinker implements Runnable {
        public void run() {
            if (currentTimeView != null) {
                final int newVisibility = (blinkVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeView.setVisibility(newVisibility);
                blinkVisible = !blinkVisible;
            }
        }
    }

    /**
     * Runs on the main thread through the seek bar's post queue. It does nothing until both the
     * service and the seek bar exist.
     */
    private class ProgressUpdater implements Runnable {
        public void run() {
            if ((audioService != null) && (seekBar != null)) {
                int currentPos = audioService.getPosition();
                // A position of -1 means no position is known. The label then reads 0:00, while
                // the seek bar receives -1 as it is.
                if (currentPos != -1) {
                    seekBar.setProgress(currentPos);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.formatTime(currentPos));
                }
                else {
                    seekBar.setProgress(currentPos);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText("0:00");
                }
                // Reposts itself 1000 ms later only while playing, so pausing or stopping ends the
                // polling loop.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    }

    /**
     * The text is stored first so it survives recreation even when the title view cannot be found
     * yet.
     */
    private void setTrackTitle(final String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(message);
    }

    /**
     * Play, pause and stop go to the service as intents. Previous and next go to the service only
     * when it plays this playlist; otherwise just the local cursor moves and the rows are
     * refreshed.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {

            switch (v.getId()) {
                // Our playlist is handed to the service before the play intent, which carries the
                // current index, or 0 when there is no playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        final Intent audioPlayIntent = new Intent(audioService.getPlayAction(), null, Podcast11108.this, audioService.getClass());
                        audioPlayIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        audioPlayIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                        startService(audioPlayIntent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                        startService(new Intent(audioService.getPauseAction(), null, Podcast11108.this, audioService.getClass()));
                    break;

                case R.id.stop:
                    if (audioService != null)
                        startService(new Intent(audioService.getStopAction(), null, Podcast11108.this, audioService.getClass()));
                    break;

                // When another list plays, only the local current index steps back, and the list
                // refresh moves the highlight.
                case R.id.prev:
                    if (isPlayingThisPlaylist())
                        startService(new Intent(audioService.getPreviousAction(), null, Podcast11108.this, audioService.getClass()));
                    else {
                        if (playlist != null) {
                            playlist.previous();
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist())
                        startService(new Intent(audioService.getNextAction(), null, Podcast11108.this, audioService.getClass()));
                    else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows the new
                // state in the shared toast.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    String message = null;
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        message = getString(R.string.audio_shuffle_is_on);
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        message = getString(R.string.audio_shuffle_is_off);
                    }
                    applyShuffleMode(shuffleMode, message);
                    break;

                // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                // OFF. With no playlist it starts from OFF, so the first tap gives ONE_TRACK.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }

        }
    }

    /**
     * Asks the manager to load the saved JSON file. The argument travels as the MAX_AGE_MILLISECS
     * extra. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and NOT_LOADED
     * leads to expandPlaylist.
     */
    private void startPlaylistLoad(long minAge) {
        final Intent loadIntent =
                new Intent("com.mivorio.dev476632.app434497.Podcast11108.PlaylistManager.action.LOAD", null, this, Podcast11108_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast11108_playlist.json");
        loadIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", minAge);
        startService(loadIntent);
    }

    /**
     * Publishes a named playlist with no tracks added, carrying the current shuffle mode and OFF
     * repeat, and then sends the resource ids the manager expands it from. SAVE_AFTER_EXPANDING
     * asks the manager to write the result to the same JSON file. The outcome comes back as
     * PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        final Intent expandIntent =
                new Intent("com.mivorio.dev476632.app434497.Podcast11108.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast11108_PlaylistManager.class);
        // The name, source and episode-screen class must match those used in onCreate.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Podcast11108/podcast_playlist_23";
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.activityClassName = "com.mivorio.dev476632.app434497.Podcast11108_Episode";
        Podcast11108_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11108_track_files);
        expandIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11108_track_titles);
        expandIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast11108_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11108_track_types);
        expandIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast11108_playlist.json");
        expandIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Precedence is the shown playlist first, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * The mode is applied to the service and the shown playlist, and its enum name is persisted
     * under REPEAT_MODE. A toast appears only when a non-empty message is given, which the menu
     * paths never pass.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if ((audioService != null))
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Save the preference
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev476632.app434497.SoundBoardActivity", 0);
        // The preference file name is fixed instead of this activity's own, so it is not the file
        // getPreferences uses.
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // The shared toast is created once and then only gets new text.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Only the shown playlist's field changes, and the toast follows the same rule as
     * setRepeatMode.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Lower-casing "Podcast" gives "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item. With a title, the available details are added in
     * parentheses and the URI follows after a space. With no title, the URI alone is used, or an
     * empty string. The result always passes through the listening_to template.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String pubDate = item.date;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasDate = (pubDate != null) && (pubDate.length() > 0);
                // Detail examples: artist "Ann" with album "Show" gives "Ep 1 (Ann, Show)". Album
                // only gives "Ep 1 (Show)". A date alone gives "Ep 1 (<date>)". With no artist,
                // album or date, the title stays "Ep 1".
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum)
                            details += ", " + album;
                        if (hasDate)
                            details += ", " + formatPubDate(pubDate);
                    } else if (!hasAlbum) {
                        if (hasDate)
                            details += formatPubDate(pubDate);
                    } else {
                        details += album;
                        if (hasDate)
                            details += ", " + formatPubDate(pubDate);
                    }
                    title = details + ")";
                }
                // Example: "Ep 1 (Ann, Show)" with uri "ep1.mp3" gives "Ep 1 (Ann, Show) ep1.mp3".
                description = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Parses the item's date string with DateParser and formats it as a date with an abbreviated
     * month in the device's locale.
     */
    private String formatPubDate(String pubDate) {
        Date date = DateParser.parse(pubDate);
        return DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
    }

    /**
     * Used for live streams. The task references are cleared at once, and the dialog work is
     * posted to the main thread so it is safe to call from a task callback. Fields not filled from
     * stats are blanked. showingTrackInfo is set before showDialog so onPrepareDialog fills the
     * view.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTaskRef = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_LOADING);
                    // With real stats, the stream's current song title is placed under the item
                    // title after two line separators, unless it is empty. The Shoutcast section
                    // holds five lines: online or offline status, current and unique listeners,
                    // peak, maximum and bitrate.
                    if ((stats != null) && (stats != ListenerStats.empty())) {
                        final String LINESEP = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + LINESEP + LINESEP + stats.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Status is online when stats.status is non-zero and offline when it is 0.
                        String text = "";
                        text += getString((stats.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        text += LINESEP;
                        text += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        text += LINESEP;
                        text += getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        text += LINESEP;
                        text += getString(R.string.metadata_max_listeners, stats.maxListeners);
                        text += LINESEP;
                        text += getString(R.string.metadata_bitrate, stats.bitrate);
                        trackInfoShoutcast = text;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing the dialog another way runs the cancel listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the pending request first so that the rationale dialog and
     * onRequestPermissionsResult can use it. Without WRITE_EXTERNAL_STORAGE it shows a rationale
     * or asks directly, using the PERMISSION_REQUEST_ constant as the request code, and returns
     * with the request still pending.
     */
    private void requestDownloadPermission(int request, int track) {
        pendingPermissionRequest = request;
        pendingPermissionTrack = track;
        // The rationale is shown only when the platform reports that the user has already refused
        // once.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Podcast11108.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                } else {
                                    pendingPermissionRequest = -1;
                                    pendingPermissionTrack = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            return;
        }
        // With the permission held, the request code maps to its RingtoneManager type. The pending
        // pair is then cleared because nothing is left waiting.
        switch (request) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                setRingtone(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Needed when the app may not write system settings. On OK the system's write-settings screen
     * opens for this package, and the result returns to onActivityResult under
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestRingtonePermission(int request, int track) {
        pendingPermissionRequest = request;
        pendingPermissionTrack = track;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev476632.app434497"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        } else {
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Receives the audio service's local broadcasts. All of them are ignored unless the service is
     * playing the list shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            // The playlist check below runs before any action is compared.
            final String action = intent.getAction();

            // Cheap test first
            if (!isPlayingThisPlaylist())
                return;

            // A state change refreshes every row so the play and pause markers follow the service.
            if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the broadcast's SEEK_POSITION extra, with 0 when it is
                // missing.
                if (seekBar != null) {
                    int currentPos = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPos);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.formatTime(currentPos));
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title line through setTrackTitle, so it
                // also survives recreation.
                final String message = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }


    /**
     * True only when the service is known, a playlist is shown, and isSamePlaylist matches the
     * service's list.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null &&
                playlist != null &&
                (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Receives cache service broadcasts and keeps the rows' download state current.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            // A status change refreshes every row, because the cache state drives each row's
            // indicators.
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                // A missing or empty FROM_URI marks the broadcast as not about any item.
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");

                boolean isMe = (fromUri != null) && (fromUri.length() > 0);

                if (isMe && (playlist != null)) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion toast appears only when the URI belongs to the playlist shown here.
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (playlist != null) &&
                        (playlist.indexOfUri(fromUri) != -1)) {
                    Toast.makeText(Podcast11108.this,
                            R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the two cache files this screen selected trigger a resync and refresh.
                // Other screens' cache loads are ignored.
                String cacheName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                if ((cacheName != null) && (cacheName.equals("audio_cache.dat") || cacheName.equals("Podcast11108_cache.dat"))) {
                    trackSyncTask = new Podcast11108.TrackSyncTask();
                    if (trackSyncTask != null)
                        trackSyncTask.execute(new Void[0]);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                if ((message != null) && (message.length() > 0))
                    Toast.makeText(Podcast11108.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Receives the manager's outcomes. LOADED and EXPANDED swap in the manager's current playlist
     * while keeping the old repeat and shuffle modes. NOT_LOADED falls back to expanding. An ERROR
     * with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            if ("com.mivorio.dev476632.app434497.Podcast11108.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old list before it is replaced. It is also true when the
                // service has no playlist, so an idle service takes the new list.
                final boolean playing = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Modes are read from the old list first because the new object's own values would
                // replace them.
                final Playlist.RepeatMode newRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                // A null result leaves the current list untouched.
                Playlist newPlaylist = Podcast11108_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    updatePlaylist(playlist);

                    updateAdapter();
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev476632.app434497.Podcast11108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev476632.app434497.Podcast11108.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev476632.app434497.Podcast11108.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must hold the name of a PlaylistStatus constant, as valueOf
                // requires.
                final String statusString = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.Podcast11108.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for LOADED but without savePlaylist, because the expand
                // intent already asked the manager to save afterwards.
                final boolean playing = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist)));

                // The expanded playlist keeps the current repeat and shuffle modes
                final Playlist.RepeatMode newRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast11108_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    updatePlaylist(playlist);

                    updateAdapter();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                // The spinner is hidden even when no new playlist was returned.
                hideRefreshAction();
            }
        }
    }

    /**
     * Hands a replacement list to the service while keeping its place. If the service's list
     * matches the old one, only the playback state is copied. If it matches neither the old nor
     * the new list, the service is left alone and nothing else happens. Otherwise the position is
     * carried over before the service gets the new list.
     */
    private void updatePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.isDebugEnabled();
                // Comparison is against the field, which at this point still holds the old list in
                // the PlaylistManagerReceiver path.
                if (!serviceList.matches((Object) playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist))
                        return;

                    // The new list matches the one used by the service, so carry over the current position
                    int newPosition = serviceList.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service is
                    // actually playing. Otherwise that item is looked up in the new list, first as
                    // an item and then by URI. Example: the item at index 3 before two episodes
                    // were added in front is found at index 5.
                    if ((newPosition == -1) || !AudioItem.areSame(serviceList.getItem(newPosition), audioService.getCurrentItem())) {
                        // Try to find the item the service is playing in the new list
                        final AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            newPosition = newPlaylist.indexOf(serviceItem);
                            if (newPosition == -1)
                                newPosition = newPlaylist.indexOfUri(serviceItem.uri);
                        } else {
                            newPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newPosition))
                        newPlaylist.setCurrentIndex(newPosition);
                }
                // Copy the status enum to the renewed playlist object
                newPlaylist.state = audioService.getPlaybackState();
            }
            // Reached also when the service had no list, so an idle service always ends up with
            // the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Creates the adapter on first use and after that only swaps its playlist and cache. Auto-play
     * runs here only if the service is already connected; otherwise onServiceConnected handles it.
     */
    private void updateAdapter() {
        // This should be run on the main thread
        if (recyclerView != null) {
            // The activity serves as the context, the episode-click listener and the context-menu
            // listener, and its row layout is the one passed here.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast11108));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null)
                        adapter.setCache(audioCacheService);
                }
            }
            // Scrolling happens after the rows are set, so the stored row index exists.
            restoreScrollPosition();  // Now we will see the items
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean wasOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Starts the auto-play only when the service is stopped, or paused on another
                    // playlist, so audio already running is not interrupted. The index is consumed
                    // either way.
                    if (audioService.isStopped() || (audioService.isPaused() && !wasOurPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    if (!playFirstTrack)
                        return;
                    boolean wasOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !wasOurPlaylist)) {
                        playTrack(0);
                    }
                }
                playFirstTrack = false;
            }
        }
    }

    /**
     * False for a missing service or an empty path. Otherwise the cache service resolves the name
     * to a file path and the file's existence is checked.
     */
    private boolean cachedFileExists(AudioCacheService audioCacheService, String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Background pass over every playlist item that has a cache record. Kept files that have
     * vanished lose their keep-on-disk flag. Downloaded files are marked kept if present, or reset
     * to NONE. Queued remote, non-live items start downloading when downloads are allowed. Playing
     * or streaming records that are not the current item become STOPPED, and the current item's
     * record follows the player. It returns whether anything changed.
     */
    final class TrackSyncTask extends AsyncTask<Object, Object, Object> {

        public TrackSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateAdapter = false;
            // The three fields are read once, so a swap on the main thread during the run does not
            // mix objects.
            final Playlist playlist = Podcast11108.this.playlist;
            final AudioCacheService audioCacheService = Podcast11108.this.audioCacheService;
            final AudioService audioService = Podcast11108.this.audioService;
            if (playlist != null && audioCacheService != null) {
                boolean storageReady = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another list plays, the empty item matches nothing, so no row counts as
                    // now playing.
                    AudioItem nowPlaying = (playingThis ? audioService.getCurrentItem() : AudioItem.empty());
                    int length = playlist.size();
                    for (int i = 0; i < length; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        String audioUri = item.uri;
                        boolean matchesNowPlaying = item.isSameAs(nowPlaying);
                        // Items without a cache record are skipped by this block but can still get
                        // a state below when they are the current item.
                        if (audioCacheService.hasCacheItem(audioUri)) {
                            final CacheItem cacheItem = audioCacheService.getCacheItem(audioUri);
                            // A kept file needs both available external storage and an existing
                            // file; otherwise the flag is dropped.
                            if (cacheItem.keepOnDisk) {
                                if (!(storageReady && cachedFileExists(audioCacheService, cacheItem.fileName))) {
                                    // The file is gone, so the item is no longer persistent
                                    audioCacheService.setKeepOnDisk(audioUri, false);
                                    updateAdapter = true;
                                }
                            } else {
                                // A download that finished while the screen was away is promoted
                                // to kept if its file exists, or reset to NONE.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && cachedFileExists(audioCacheService, cacheItem.fileName))
                                        audioCacheService.setKeepOnDisk(audioUri, true);
                                    else
                                        audioCacheService.setState(audioUri, CacheItem.CacheState.NONE);
                                    updateAdapter = true;
                                }
                            }
                            final CacheItem.CacheState status = cacheItem.state;
                            // Live streams and local items are never queued for download here.
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    audioCacheService.startDownload(item.uri, false);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                // Stale play markers are cleared so only one row appears to be
                                // playing.
                                if (!playingThis || !matchesNowPlaying) {
                                    audioCacheService.setState(audioUri, CacheItem.CacheState.STOPPED);
                                    updateAdapter = true;
                                }
                            }
                        }
                        // The current item gets STREAMING or PLAYING while playing and PAUSED
                        // while paused. A stopped player leaves its record unchanged.
                        if (playingThis && matchesNowPlaying) {
                            final CacheItem.CacheState newCacheState;
                            if (audioService.isPlaying())
                                newCacheState = (audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            else if (audioService.isPaused())
                                newCacheState = CacheItem.CacheState.PAUSED;
                            else
                                continue;
                            audioCacheService.setState(audioUri, newCacheState);
                            updateAdapter = true;
                        }
                    }
                } else {
                    // Without the audio service, only the disk checks run, because the player
                    // state is unknown.
                    int length = playlist.size();
                    for (int i = 0; i < length; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        String audioUri = item.uri;
                        if (audioCacheService.hasCacheItem(audioUri)) {
                            final CacheItem cacheItem = audioCacheService.getCacheItem(audioUri);
                            if (cacheItem.keepOnDisk) {
                                if (!(storageReady && cachedFileExists(audioCacheService, cacheItem.fileName))) {
                                    audioCacheService.setKeepOnDisk(audioUri, false);
                                    updateAdapter = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && cachedFileExists(audioCacheService, cacheItem.fileName))
                                        audioCacheService.setKeepOnDisk(audioUri, true);
                                    else
                                        audioCacheService.setState(audioUri, CacheItem.CacheState.NONE);
                                    updateAdapter = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            // Boxed into a Boolean so onPostExecute can unbox it.
            return updateAdapter;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. The rows are refreshed only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            if (!isCancelled()
                    && (Boolean) result
                    && recyclerView != null) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            if (!"com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev476632.app434497.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The playlist is published to the manager before the intent goes out, because the SAVE intent
     * carries only the file name.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.mivorio.dev476632.app434497.Podcast11108.PlaylistManager.action.SAVE", null, this, Podcast11108_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast11108_playlist.json");
        Podcast11108_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Sets the playlist cursor, then reads the item at the same position from the adapter. With no
     * adapter nothing plays. The play intent carries the index, plus the cache's saved progress
     * for the URI when it is 0 or more, so playback resumes where it stopped.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(position);

        // The service gets the playlist first, so the index in the intent refers to this list.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            final Intent audioPlayIntent = new Intent(audioService.getPlayAction(), null, Podcast11108.this, audioService.getClass());
            audioPlayIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", position);
            // Example: a saved progress of 42000 goes out as SEEK_TO 42000, while -1 adds no
            // SEEK_TO extra.
            if (audioCacheService != null) {
                int offset = audioCacheService.getProgress(item.uri);
                if (offset >= 0)
                    audioPlayIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", offset);
            }
            startService(audioPlayIntent);

            trackTitleView = null;

            // Binding with the same intent means a service that is not yet bound reports back
            // through onServiceConnected, which updates the menu and starts a resync.
            if (!audioServiceBound) {
                audioServiceStarting = true;
                bindService(audioPlayIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Negative positions are ignored. The launch is handed to AdLoader.showInterstitial, wrapped
     * in an ActivityLauncher, instead of being started directly.
     */
    @Override
    public void onEpisodeClick(final int position) {
        if (position < 0)
            return;

        Intent intent = new Intent(Podcast11108.this, Podcast11108_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        // Pass playlist separately, so Episode doesn't have to build it again
        Podcast11108_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Each entry's group id names the action and its item id holds the row index, which
     * onContextItemSelected decodes: 11 download and play, 12 download, 13 cancel, 14 stream, 15
     * play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share. Without a cache service, only share
     * can be added.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = null;

            item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Remote items that are not local and not yet cached get download and stream choices.
            // Cached or local items go to the else branch.
            if (audioCacheService != null) {
                if (item != null
                        && item.isRemote()
                        && !item.isLocalFile()
                        && !audioCacheService.isCacheAvailable(item.uri)) {
                    // Not cached locally
                    if (allowDownloadMenu) {
                        CacheItem.CacheState downloadState = audioCacheService.getState(item.uri);
                        // Downloading is offered only when no download is queued, running or done
                        // and the item is not playing. Download-and-play is also hidden while the
                        // item streams.
                        boolean canDownload = downloadState != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            boolean streaming = (audioCacheService.getState(item.uri) == CacheItem.CacheState.STREAMING);
                            if (!streaming)
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING)
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    CacheItem.CacheState streamState = audioCacheService.getState(item.uri);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = streamState != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream)
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    // Pause, stop and rewind for the live player apply only to the row the service
                    // is on in this list. Other rows offer rewind when the cache holds saved
                    // progress above 0.
                    boolean playThisPlaylist = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    if (playThisPlaylist && audioService.isPlaying())
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    if (playThisPlaylist && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    } else if (audioCacheService.getProgress(item.uri) > 0)
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                } else {
                    boolean playThisPlaylist = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    // Uses the playback state stored on the playlist, which updatePlaylist copies
                    // from the service, instead of asking the service.
                    AudioService.PlaybackState playbackStatus = playlist.state;
                    if (!playThisPlaylist || playbackStatus != AudioService.PlaybackState.Playing)
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    if (playThisPlaylist) {
                        if (playbackStatus == AudioService.PlaybackState.Playing || playbackStatus == AudioService.PlaybackState.Preparing)
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        if (playbackStatus != AudioService.PlaybackState.Stopped)
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    } else if (audioCacheService.getProgress(item.uri) > 0)
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    if (item != null && audioCacheService.isCacheAvailable(item.uri))
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                }
            }

            // Share is added whenever it is enabled, even without a cache service.
            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the entries built in onCreateItemContextMenu. Some cases act directly on a bound
     * service. Others fill audioServiceIntent, which is sent at the end with startService, so a
     * request still reaches the cache service by intent when it is not bound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // An item id of -1 carries no row index, so the item goes to the superclass.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        // Group 6 puts the item in pendingTrackInfoItem and shows the loading dialog, whose
        // onPrepareDialog starts the lookup.
        int category = item.getGroupId();
        if (category == 6) {     // Show info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(DIALOG_TRACK_INFO_LOADING);
                }
            }
            return true;
        }

        // audioServiceIntent stays null when the request was handled by a direct call.
        Intent audioServiceIntent = null;
        boolean trackAnalytics = false;
        switch (category) {
            // If settings can already be written, the flow goes straight to the storage
            // permission. Otherwise the write-settings grant comes first, and onActivityResult
            // continues from there.
            case 1:     // Set ringtone
                if (ringtoneSettingAllowed) {
                    if (canWriteSettings())
                        requestDownloadPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                    else
                        requestRingtonePermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                }
                break;
            case 2:     // Set notification sound
                if (notificationSettingAllowed) {
                    if (canWriteSettings())
                        requestDownloadPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
                    else
                        requestRingtonePermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
                }
                break;
            case 3:     // Set alarm sound
                if (alarmSettingAllowed) {
                    if (canWriteSettings())
                        requestDownloadPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
                    else
                        requestRingtonePermission(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
                }
                break;
            case 4:     // Share
                if (shareEnabled) {
                    String message = "";
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            message = describeItem(audioItem);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, AppUtils.getAppName(Podcast11108.this, themeIndex));

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);

                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // The cache service gets a PendingIntent that plays this index once the download
            // finishes. Each call takes a new request code from RequestCodes.next, so earlier
            // pending play intents are not reused.
            case 11:    // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {

                        // A null PendingIntent produces a toast and sends nothing.
                        int pendingIntentRequestCode = RequestCodes.next();
                        final PendingIntent streamIntent = createPlayPendingIntent(this,
                                playlist,
                                index,
                                audioItem.title,
                                pendingIntentRequestCode);
                        if (streamIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, streamIntent);
                            } else {
                                // Without a bound cache service, the same request goes out as a
                                // DOWNLOAD intent with AUTOPLAY set and the pending play intent
                                // attached.
                                audioServiceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                audioServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", audioItem.uri);
                                audioServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                                audioServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", streamIntent);
                            }
                            trackAnalytics = true;
                        }
                    }
                }
                break;
            case 12:    // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false);
                        } else {
                            audioServiceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            audioServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", audioItem.uri);
                            audioServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                        }
                    }
                }
                break;
            case 13:    // Stop download
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = null;
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:    // Stream
            // Stream and play share playTrack. Whether the service streams or uses the cached file
            // is left to the service, with setUseCache(true).
            case 15:    // Play
                playTrack(index);
                trackAnalytics = true;
                break;
            case 16:    // Pause
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    audioServiceIntent = new Intent(audioService.getPauseAction(), null, Podcast11108.this, audioService.getClass());
                }
                break;
            case 17:    // Stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    audioServiceIntent = new Intent(audioService.getStopAction(), null, Podcast11108.this, audioService.getClass());
                }
                break;
            // Rewinding the row the service is on seeks to 0 and zeroes the saved progress. Any
            // other row only has its saved progress zeroed, which needs the cache service. The
            // rows are refreshed only if something was rewound.
            case 18:    // Rewind
                if ((audioService != null) && (playlist != null)) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:    // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        else {
                            audioServiceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            audioServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (audioServiceIntent != null)
            startService(audioServiceIntent);

        if (trackAnalytics) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Wraps the play intent in a service PendingIntent with the caller's request code and no
     * flags.
     */
    static PendingIntent createPlayPendingIntent(Context context,
                                                 Playlist playlist,
                                                 int index,
                                                 String title,
                                                 int pendingIntentRequestCode) {
        final Intent playIntent = createPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, pendingIntentRequestCode, playIntent, 0);
    }

    /**
     * Builds a PLAY command for AudioService with the index, player type, playlist id, the
     * manager's action prefix, and the title when it is non-empty.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
        final Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);

        // The id is left out when no playlist is given.
        if (playlist != null)
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_MANAGER_PREFIX", Podcast11108_PlaylistManager.getActionPrefix());
        if ((title != null) && !title.isEmpty())
            intent.putExtra("com.mivorio.dev476632.app434497.extra.TITLE", title);

        // Lets the audio service reload the saved playlist
        final Intent loadIntent = Podcast11108_PlaylistManager.createLoadIntent(context, "Podcast11108_playlist.json");
        // The nested PendingIntent takes its own request code from RequestCodes.next.
        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Below API 23 (M) the permission is granted at install, so true is returned. From API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * A grant runs setRingtone for the stored track with the type matching the request code. The
     * pending pair is cleared after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clearing here ends the pending request whether it was granted or refused.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, the item
     * not a live stream, and for the phone ringtone type a cellular radio. Each failure shows its
     * own toast. Only then is SetRingtoneService started with the item, the playlist folder and
     * the type.
     */
    private void setRingtone(int position, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Podcast11108.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the phone ringtone type needs a radio; notification and alarm sounds
                    // pass this check.
                    if (!hasCellularRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Podcast11108.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setter = new Intent(this, SetRingtoneService.class);
                    setter.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_ITEM", item);
                    setter.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setter.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setter);
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(Podcast11108.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE returns false.
     */
    private boolean hasCellularRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Only the three RingtoneManager types used above have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resid;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resid);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11108_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static ParentChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The banner is loaded again into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * -1 means no swatch, in which case the previous value is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int index) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The views this class looks up by id, such as recycler, track_title, time_current,
     * contentAdLayout and the dialog's scroll view, come from the hierarchies that are set up here
     * and in onCreateDialog.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Managed-dialog ids used with showDialog, removeDialog and onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_LOADING = 3;

    /**
     * These values are both the runtime-permission request codes and the switch keys in
     * requestDownloadPermission and onRequestPermissionsResult. They are separate from the dialog
     * ids even where the numbers coincide.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

/**
 * File and asset lookup callback. It is static and holds the activity and item explicitly. It
 * closes the spinner, clears the lookup references, copies artist, album and year (blank when no
 * info came back), and shows the info dialog.
 */
static final class TrackInfoLoadedListener
	implements
		TrackInfoListener
{
	final Podcast11108 podcast;
	final AudioItem item;

	TrackInfoLoadedListener(final Podcast11108 podcast, final AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.podcast.removeDialog(DIALOG_TRACK_INFO_LOADING);
		this.podcast.resetTrackInfo();
		this.podcast.trackInfoTitle = item.title;
		// A null result still shows the dialog, with only the item's own title and description.
		if (trackInfo != null)
		{
			this.podcast.trackInfoArtist = trackInfo.artist;
			this.podcast.trackInfoAlbum = trackInfo.album;
			this.podcast.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = item.description;
		this.podcast.updateTrackInfoViews();
		this.podcast.showingTrackInfo = true;
		// The old info dialog is removed first, so showDialog creates a new one and
		// onPrepareDialog fills it from the fields just set.
		this.podcast.prepareTrackInfoDialog();
		this.podcast.showDialog(DIALOG_TRACK_INFO);
	}
}

/**
 * Shows the info dialog with only the item's own title and description, after closing the spinner
 * and clearing the lookup references.
 */
static final class ShowTrackInfoRunnable implements Runnable
{
	final Podcast11108 podcast;
	final AudioItem item;

	ShowTrackInfoRunnable(final Podcast11108 podcast, final AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	/**
	 * prepareTrackInfoDialog runs before the fields are set, and showDialog comes last so
	 * onPrepareDialog reads the new values.
	 */
	@Override
	public final void run()
	{
		this.podcast.removeDialog(DIALOG_TRACK_INFO_LOADING);
		this.podcast.resetTrackInfo();
		this.podcast.prepareTrackInfoDialog();
		this.podcast.trackInfoTitle = this.item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.updateTrackInfoViews();
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(DIALOG_TRACK_INFO);
	}
}
}
