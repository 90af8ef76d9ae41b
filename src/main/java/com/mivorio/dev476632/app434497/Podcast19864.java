/*
 * Runs a podcast episode list: a RecyclerView over a Playlist, with playback handed to a bound
 * AudioService and download state to a bound AudioCacheService. The playlist is either built from
 * resource arrays or requested from Podcast19864_PlaylistManager. The manager's load, expand and
 * save results come back as local broadcasts that swap in the new list, carry the service's
 * current track over and redraw the adapter. Services are bound and receivers registered in
 * onStart and released in onStop, so live updates arrive only while the screen is started. Context
 * menu actions travel as group IDs to onContextItemSelected, and track details flow from progress
 * dialog 3 into info dialog 2.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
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
 * The activity passes itself to PlaylistAdapter in refreshAdapter as the receiver of row taps and
 * row context-menu requests, and handles button clicks too, so all three kinds of callback act on
 * this instance's UI state.
 */
public class Podcast19864 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Private and never reassigned in this class, so the download entries of the context menu
     * depend only on each track's cache state.
     */
    private static boolean cacheMenuEnabled = true;
    /**
     * One checker shared by every instance; isParentReachable asks it whether the parent screen is
     * reachable for the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Theme slot of this screen. It stays -1 until onCreate resolves it from the class name, and
     * is later passed to AppUtils.getAppName when share text needs the app name as a fallback.
     */
    int themeIndex;
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private CacheSnapshot adapterItemsHolder;
    /**
     * Pending ringtone request code (1 ringtone, 2 notification, 3 alarm), kept while a permission
     * dialog, the system settings screen or the permission callback is outstanding; -1 means
     * nothing is pending.
     */
    private int permissionRequestCode;
    /**
     * Holds the second argument of setRingtoneWithPermission. Callers fill it with the context
     * menu item ID, so it is later passed to setAsRingtone as the track index. -1 means nothing is
     * pending.
     */
    private int permissionRingtoneType;
    private TextView currentTimeView;
    private int toolbarColor;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private View trackInfoView;
    /**
     * True while info dialog 2 should show its content; saved across recreation and cleared by the
     * dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is captured in
     * onSaveInstanceState and replayed by onPrepareDialog, so a recreated dialog keeps its place;
     * new info starts at 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content source for dialog 2: the info callbacks fill them,
     * onPrepareDialog copies them into views, and the bundle keeps them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. It is set before showDialog(3) and saved as a
     * Parcelable, so onCreate can tell that a fetch was under way; it is cleared when the result
     * arrives or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last string reported by a remote fetch that failed with error -3 or -1. onPrepareDialog
     * skips the network fetch when the next stream URI equals it. volatile keeps the write visible
     * if the fetch callback runs off the UI thread.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingConfiguration;
    private AudioCacheService audioCacheService;
    /**
     * audioCacheStarted marks a bind as requested but not yet connected, so onStart does not bind
     * twice; both flags are reset in onStop after unbinding.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    private Podcast19864.CacheSyncTask cacheSyncTask;

    private AudioService audioService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Podcast19864.SetRingtoneReceiver setRingtoneReceiver;
    private Podcast19864.AudioServiceReceiver audioServiceReceiver;
    private Podcast19864.AudioCacheServiceReceiver audioCacheReceiver;
    private String statusText;

    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu then expands it. Saved in the bundle.
     */
    private boolean progressActionReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it only for playlists that
     * can be expanded.
     */
    private boolean refreshActionNeeded;

    private Toast statusToast;

    private int defaultColorA;
    private int defaultColorB;

    /**
     * Same pattern as the cache flags: Started blocks a second bind while one is pending, and
     * Bound is set by the connection callback.
     */
    private boolean audioServiceBound;
    private boolean audioServiceStarted;
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    /**
     * These two gate the share entry of the row context menu (and its handler) and the share
     * action in the toolbar.
     */
    private boolean shareEnabled;
    private boolean shareMenuShown;
    private PlayMode streamQuality;
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; showTrackInfo
     * and onPrepareDialog route dialog work through it.
     */
    private final Handler uiHandler;
    private int displayRotation;

    private BlinkTimer blinkRunnable;
    private Runnable positionUpdater;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none. It is played and
     * reset the first time both a playlist and the audio service are available, whether that
     * happens in the service connection or in refreshAdapter.
     */
    private int autoPlayTrack;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection audioCacheServiceConnection;

    /**
     * Wraps createPlayIntent in a service PendingIntent. The caller's request code keeps
     * PendingIntents for different tracks apart, since PendingIntents whose intents differ only in
     * extras are matched as the same one. Group 11 of the context menu passes it along as the
     * download's auto-play intent.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY command for AudioService. It carries the track index, player type 2 (the
     * value written to audioService.playerType throughout this class), the playlist ID when a
     * playlist is given, the manager's preferences name, and a title only when one is non-empty.
     * It also embeds a PendingIntent asking Podcast19864_PlaylistManager to load
     * Podcast19864_playlist.json.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
        if(playlist != null) {
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_MANAGER_PREFIX", Podcast19864_PlaylistManager.getPreferencesName());
        if(title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev476632.app434497.extra.TITLE", title);
        }

        Intent reloadIntent = Podcast19864_PlaylistManager.newLoadIntent(context, "Podcast19864_playlist.json");
        // Uses a request code from RequestCodes.next() rather than the caller's, so this load
        // PendingIntent stays distinct from the play PendingIntent built around it.
        PendingIntent loadIntent = PendingIntent.getService(context, RequestCodes.next(), reloadIntent, 0);
        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT", loadIntent);
        return intent;
    }

    /**
     * Fields start at sentinels: -1 means unset for indexes, codes and rotation, and the service
     * flags start false. The connection callbacks and timers are created here because they are
     * anonymous classes that reach back into this instance.
     */
    public Podcast19864() {
        this.themeIndex = -1;
        this.permissionRequestCode = -1;
        this.permissionRingtoneType = -1;
        this.streamQuality = PlayMode.STREAM;
        this.statusToast = null;
        this.defaultColorA = -536870913;
        this.defaultColorB = -536870913;
        this.audioServiceBound = false;
        this.audioServiceStarted = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareEnabled = true;
        this.shareMenuShown = true;
        this.blinkVisible = false;
        this.uiHandler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.audioServiceConnection = new ServiceConnection() {
            // Audio service connected. If the service already holds a non-empty playlist that is
            // the same as ours, its instance is adopted so rows show the service's current index
            // and state. If it holds none or an empty one, ours is handed over. If it plays
            // another playlist, both are left alone unless the auto-play below starts this one.
            // Cache state is then resynced, and the menu is invalidated so the go-to-current item
            // is recomputed.
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                Podcast19864.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
                Podcast19864.this.audioServiceBound = true;
                if(Podcast19864.this.playlist != null) {
                    if(Podcast19864.this.audioService != null) {
                        Playlist audioServicePlaylist = Podcast19864.this.audioService.getPlaylist();
                        if(audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                            if(Podcast19864.this.playlist.isSamePlaylist(audioServicePlaylist)) {
                                Podcast19864.this.playlist = audioServicePlaylist;
                                Podcast19864.this.audioService.playerType = 2;
                                Podcast19864.this.audioService.setUseCache(true);
                                // The adapter switches to the adopted instance as well; otherwise
                                // it would keep drawing the replaced Playlist object.
                                PlaylistAdapter adapter = (PlaylistAdapter)Podcast19864.this.recyclerView.getAdapter();
                                if(adapter != null) {
                                    adapter.setPlaylist(audioServicePlaylist);
                                }
                            }
                        } else {
                            // The service had no list or an empty one, so this screen's list
                            // becomes the service's.
                            Podcast19864.this.audioService.setPlaylist(Podcast19864.this.playlist);
                            Podcast19864.this.audioService.playerType = 2;
                            Podcast19864.this.audioService.setUseCache(true);
                        }

                        Podcast19864.this.cacheSyncTask = Podcast19864.this.new CacheSyncTask();
                        if(Podcast19864.this.cacheSyncTask != null) {
                            Podcast19864.this.cacheSyncTask.execute(new Void[0]);
                        }

                        // An explicit AutoPlayTrack index wins over autoPlayPending. Both are
                        // cleared so a later refreshAdapter does not start the same track again;
                        // for example, launching with AutoPlayTrack 3 plays index 3 once.
                        if(Podcast19864.this.autoPlayTrack >= 0) {
                            Podcast19864.this.playTrack(Podcast19864.this.autoPlayTrack);
                            Podcast19864.this.autoPlayTrack = -1;
                            Podcast19864.this.autoPlayPending = false;
                        } else if(Podcast19864.this.autoPlayPending) {
                            Podcast19864.this.playTrack(0);
                            Podcast19864.this.autoPlayPending = false;
                        }
                    }
                }

                Podcast19864.this.supportInvalidateOptionsMenu();
            }

            // Only the bound flag is cleared; the audioService reference stays until onDestroy
            // nulls it.
            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Podcast19864.this.audioServiceBound = false;
            }
        };
        this.audioCacheServiceConnection = new ServiceConnection() {
            // Cache service connected. The audio service is told to use the cache if it plays this
            // playlist, and the adapter gets the cache so rows can show download state. A
            // CacheSyncTask then reconciles cache entries with the disk and with playback.
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                Podcast19864.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
                Podcast19864.this.audioCacheBound = true;
                // The shared cache file is made active and this screen's own file is preloaded. A
                // LOADED broadcast for either file name also triggers a sync in
                // AudioCacheServiceReceiver.
                Podcast19864.this.audioCacheService.setActiveFile("audio_cache.dat");
                Podcast19864.this.audioCacheService.preloadFile("Podcast19864_cache.dat");
                if(Podcast19864.this.audioService != null && Podcast19864.this.playlist != null && Podcast19864.this.playlist.isSamePlaylist(Podcast19864.this.audioService.getPlaylist())) {
                    Podcast19864.this.audioService.setUseCache(true);
                }

                PlaylistAdapter adapter = (PlaylistAdapter)Podcast19864.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setCache(Podcast19864.this.audioCacheService);
                }

                Podcast19864.this.cacheSyncTask = Podcast19864.this.new CacheSyncTask();
                if(Podcast19864.this.cacheSyncTask != null) {
                    Podcast19864.this.cacheSyncTask.execute(new Void[0]);
                }

            }

            // The adapter loses its cache so rows stop querying a service that is gone.
            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Podcast19864.this.audioCacheBound = false;
                Podcast19864.this.adapterItemsHolder = null;
                PlaylistAdapter adapter = (PlaylistAdapter)Podcast19864.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setCache((CacheSnapshot)null);
                }

            }
        };
        // Blink step: applies the current blinkVisible, then flips it, so the first run hides the
        // time label and the next shows it. View.INVISIBLE (4) keeps the label's layout space, so
        // nothing around it shifts.
        this.blinkRunnable = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if(Podcast19864.this.currentTimeView != null) {
                    if(Podcast19864.this.blinkVisible) {
                        Podcast19864.this.currentTimeView.setVisibility(0);
                    } else {
                        Podcast19864.this.currentTimeView.setVisibility(4);
                    }

                    Podcast19864.this.blinkVisible = !Podcast19864.this.blinkVisible;
                }

            }
        });
        // Position poll: reads the service position, shows it on the seek bar and as formatted
        // time, and reposts itself through the seek bar every 1000 ms while the service reports
        // playing. A position of -1 shows 0:00. The chain ends once playback stops, so it must be
        // posted again to resume.
        this.positionUpdater = new Runnable() {
            @Override
            public final void run() {
                if(Podcast19864.this.audioService != null && Podcast19864.this.seekBar != null) {
                    int seekPos = Podcast19864.this.audioService.getPosition();
                    if(seekPos != -1) {
                        Podcast19864.this.seekBar.setProgress(seekPos);
                        Podcast19864.this.setCurrentTime(TimeFormatter.formatTime(seekPos));
                    } else {
                        Podcast19864.this.seekBar.setProgress(seekPos);
                        Podcast19864.this.setCurrentTime("0:00");
                    }

                    if(Podcast19864.this.audioService.isPlaying()) {
                        Podcast19864.this.seekBar.postDelayed(Podcast19864.this.positionUpdater, 1000L);
                    }
                }

            }
        };
    }

    /**
     * Builds the share sentence for a track inside the listening_to string: the title, then any of
     * album, artist and year in parentheses separated by commas, then the URI. Artist follows
     * album when both exist, and the year is parsed by DateParser and shown as an abbreviated
     * date. Example: title Episode 5, album Weekly, no artist, year set gives "Episode 5 (Weekly,
     * <date>) <uri>". With no title only the URI is used; with neither, the placeholder gets an
     * empty string.
     */
    private String describeAudioItem(AudioItem trackItem) {
        String trackText = "";
        if(trackItem != null) {
            String title = trackItem.title;
            if(title != null && title.length() > 0) {
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    Date date;
                    if(hasAlbum) {
                        title = title + album;
                        if(hasArtist) {
                            title = title + ", " + artist;
                        }

                        if(hasYear) {
                            date = DateParser.parse(year);
                            title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if(hasArtist) {
                        title = title + artist;
                        if(hasYear) {
                            date = DateParser.parse(year);
                            title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if(hasYear) {
                        date = DateParser.parse(year);
                        title = title + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title = title + ")";
                }

                String location;
                if(title.length() > 0) {
                    location = " ";
                } else {
                    location = "";
                }

                trackText = title + location + trackItem.uri;
            } else {
                String location = trackItem.uri;
                if(location != null && location.length() > 0) {
                    trackText = trackItem.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, new Object[]{trackText});
    }

    /**
     * Second stage of setting a ringtone. requestCode 1, 2 or 3 selects the ringtone, notification
     * or alarm type (1, 2 or 4), and the track index is stored with it. With storage write
     * permission the ringtone service starts at once and the pending values are cleared. Without
     * it the values are kept until the rationale dialog or onRequestPermissionsResult, which
     * receives the same requestCode, resolves them.
     */
    private void setRingtoneWithPermission(int requestCode, int ringtoneType) {
        this.permissionRequestCode = requestCode;
        this.permissionRingtoneType = ringtoneType;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when granted, so any other value
        // leads to the request path.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                // OK (-1) requests the permission with the stored code; Cancel (-2) and any other
                // button clear the pending values, so a later result finds nothing to act on.
                DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case -2:
                                Podcast19864.this.permissionRequestCode = -1;
                                Podcast19864.this.permissionRingtoneType = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Podcast19864.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast19864.this.permissionRequestCode);
                                break;
                            default:
                                Podcast19864.this.permissionRequestCode = -1;
                                Podcast19864.this.permissionRingtoneType = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast19864.this.permissionRequestCode = -1;
                        Podcast19864.this.permissionRingtoneType = -1;
                    }
                };
                this.showPermissionDialog(message, buttonClickListener, cancelListener);
            } else {
                // No rationale needed, so the permission is requested directly;
                // onRequestPermissionsResult finishes the job and clears the state.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Maps request codes to ringtone types: 1 to 1, 2 to 2, 3 to 4. Any other code does
            // nothing here but still clears the pending values below.
            switch(requestCode) {
                case 1:
                    this.setAsRingtone(this.permissionRingtoneType, 1);
                    break;
                case 2:
                    this.setAsRingtone(this.permissionRingtoneType, 2);
                    break;
                case 3:
                    this.setAsRingtone(this.permissionRingtoneType, 4);
            }

            this.permissionRequestCode = -1;
            this.permissionRingtoneType = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, with maxAgeMillisecs sent
     * as the age limit. The answer returns asynchronously as PLAYLIST_LOADED, which swaps in the
     * list, or as PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast19864.PlaylistManager.action.LOAD", null, this, Podcast19864_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast19864_playlist.json");
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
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
     * Shows stream details. The task fields are cleared first because the fetch is over. The
     * dialog work is then posted to uiHandler, so it runs on the UI thread even when called from a
     * fetch callback. Progress dialog 3 is removed, the trackInfo fields are filled, and
     * showDialog(2) makes onPrepareDialog copy them into the view.
     */
    void showTrackInfo(final AudioItem trackItem, final ListenerStats metadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if(this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast19864.this.removeDialog(3);
                    String newLine;
                    // ListenerStats.empty() is compared by identity and treated like null, which
                    // means no metadata section.
                    if(metadata != null && metadata != ListenerStats.empty()) {
                        newLine = System.getProperty("line.separator");
                        if(metadata.getSongTitle().length() > 0) {
                            Podcast19864.this.trackInfoTitle = trackItem.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            Podcast19864.this.trackInfoTitle = trackItem.title;
                        }

                        // Stream statistics text: online or offline depending on whether status is
                        // non-zero, then current and unique listeners, peak, maximum and bitrate,
                        // each on its own line. For example, status 1 with 12 current and 9 unique
                        // listeners starts with the online string, followed by the listener line
                        // formatted with 12 and 9.
                        Podcast19864.this.trackInfoShoutcast = Podcast19864.this.getString(metadata.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + newLine + Podcast19864.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)}) + newLine + Podcast19864.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)}) + newLine + Podcast19864.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)}) + newLine + Podcast19864.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
                    } else {
                        Podcast19864.this.trackInfoTitle = trackItem.title;
                        Podcast19864.this.trackInfoShoutcast = "";
                    }

                    // A stream item carries no artist, album or year here, so onPrepareDialog
                    // hides those sections.
                    Podcast19864.this.trackInfoArtist = "";
                    Podcast19864.this.trackInfoAlbum = "";
                    Podcast19864.this.trackInfoYear = "";
                    Podcast19864.this.trackInfoDescription = trackItem.description;
                    Podcast19864.this.trackInfoScrollY = 0;
                    Podcast19864.this.showingTrackInfo = true;
                    Podcast19864.this.showDialog(2);
                    Podcast19864.this.isNewBadHtml(trackItem.uri);
                }
            });
        }

    }

    /**
     * Applies a repeat mode in three places: the audio service, the local playlist and the
     * SharedPreferences key REPEAT_MODE, written with commit so it is stored before returning. A
     * toast appears only for a non-empty message. Options menu calls pass null and change the mode
     * silently, while the repeat button confirms each step.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev476632.app434497.SoundBoardActivity", MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(statusMessage != null && statusMessage.length() > 0 && statusMessage != null && statusMessage.length() > 0) {
            // One Toast is reused, so quick repeated taps replace its text instead of queueing
            // several toasts.
            if(this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.statusToast != null) {
                this.statusToast.setText(statusMessage);
                this.statusToast.show();
            }
        }

    }

    /**
     * Repeat mode for a screen with no playlist yet; PlaylistManagerReceiver uses it when the
     * first loaded list arrives.
     */
    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The label is looked up once and cached; if the lookup returns null it is retried on the next
     * call.
     */
    private void setCurrentTime(String time) {
        if(this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * True only for a non-null URI different from lastBadHtml. A null URI returns false, so
     * onPrepareDialog shows stream info without any fetch.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    // Carries the service's current track and player state over to a newly loaded playlist.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Runs only with a bound service and a new list; without a service the new list is not
        // handed over at all.
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // The receivers assign the new list to the field before calling, so this compares
                // the service's list with the new one. On a match, index remapping is skipped and
                // only the state is copied. Otherwise the new list must be the same playlist as
                // the service's, or the method returns and the service keeps its own list.
                if(!servicePlaylist.matches(this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Remaps the current index when the service's index is unset or no longer
                    // points at the item actually playing. The playing item is searched for in the
                    // new list first by identity, then by URI. Example: service index -1 while
                    // playing the episode with URI U, found at position 5 of the new list, makes 5
                    // the new current index. If neither search finds it, -1 goes to isValidIndex.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if(currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if(currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copied so that onCreateItemContextMenu, which reads playlist.state, reflects the
                // service's real state.
                newPlaylist.state = this.audioService.getPlaybackState();
            }

            // Reached when the service had no playlist or plays this one; the new list replaces it
            // there.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * statusText is stored before the view lookup, so the text survives recreation through the
     * bundle even when the view is missing.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if(this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }

    }

    /**
     * First stage on API 23 and later when system settings cannot be written. A dialog explains
     * why, and OK opens the system write-settings screen for this package with request code 50.
     * onActivityResult then rechecks canWriteSettings and, if allowed, continues with
     * setRingtoneWithPermission using the stored values. Cancel or dismissing clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        this.permissionRequestCode = requestCode;
        this.permissionRingtoneType = ringtoneType;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Podcast19864.this.permissionRequestCode = -1;
                        Podcast19864.this.permissionRingtoneType = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev476632.app434497"));
                        Podcast19864.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Podcast19864.this.permissionRequestCode = -1;
                        Podcast19864.this.permissionRingtoneType = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Podcast19864.this.permissionRequestCode = -1;
                Podcast19864.this.permissionRingtoneType = -1;
            }
        };
        this.showPermissionDialog(message, buttonClickListener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; cancelling
     * the dialog goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Starts playback of one row. The index is set on the local list, and the item is read through
     * the adapter, so nothing plays before refreshAdapter has created one. The service gets the
     * list before the play command, so the index refers to it. A non-negative saved progress from
     * the cache service is sent as SEEK_TO: 0 still sends SEEK_TO 0, while -1 sends none. The
     * service is bound afterwards if it is not bound yet.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem trackItem = null;
        if(adapter != null) {
            trackItem = (AudioItem)adapter.getItem(index);
        }

        if(trackItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setUseCache(true);
            // The action and class come from the live service object, so the command reaches that
            // service's own class.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", index);
            if(this.audioCacheService != null) {
                String cacheUri = trackItem.uri;
                int startPos = this.audioCacheService.getProgress(cacheUri);
                if(startPos >= 0) {
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", startPos);
                }
            }

            this.startService(intent);
            // Makes setTrackTitle look the title view up again.
            this.trackTitleView = null;
            if(!this.audioServiceBound) {
                this.audioServiceStarted = true;
                this.bindService(intent, this.audioServiceConnection, 1);
            }
        }

    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, not a live
     * stream, and, for ringtones (type 1), phone service. The first failure shows a toast naming
     * the problem. Only then is SetRingtoneService started with the item, the playlist folder and
     * the type; its RINGTONE_SET or ERROR broadcast goes to SetRingtoneReceiver.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if(isExternalStorageMounted()) {
            if(this.playlist != null) {
                AudioItem trackItem = null;
                if(this.playlist.isValidIndex(index)) {
                    trackItem = this.playlist.getItem(index);
                }

                if(trackItem != null) {
                    if(trackItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), 1
                        ).show();
                    } else if(!this.hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(
                    this,
                    this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), 1
            ).show();
        }

    }

    /**
     * Maps ringtone types 1, 2 and 4 to display strings for toasts. Any other value throws
     * IllegalArgumentException, so request code 3 must be converted to type 4 before it reaches
     * here.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId = 0;
        switch(ringtoneType) {
            case 1:
                nameResId = R.string.ringtone;
                break;
            case 2:
                nameResId = R.string.notification_sound;
                break;
            case 4:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(nameResId);
    }

    /**
     * Yields "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to build the playlist from the four resource arrays and save it to
     * Podcast19864_playlist.json afterwards. The template (name, MANUAL source, current shuffle
     * mode, repeat OFF, episode screen class) travels through the manager's static
     * setCurrentPlaylist, so it must be set before startService. The refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast19864.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast19864_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast19864/podcast_playlist_20";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = this.getPlayMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.mivorio.dev476632.app434497.Podcast19864_Episode";
        Playlist playlistTemplate = builder.build();
        Podcast19864_PlaylistManager.setCurrentPlaylist(playlistTemplate);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast19864_track_files);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast19864_track_titles);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast19864_track_descriptions);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast19864_track_types);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast19864_playlist.json");
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Shows the current playlist. On first use it creates the adapter, passing this activity for
     * the first three arguments; later it pushes the new list and cache into the existing adapter.
     * It then restores the saved scroll. With both a playlist and a service, a pending auto-play
     * starts only if the service is stopped or is paused on another playlist, so current playback
     * and a paused track of this list are not interrupted.
     */
    private void refreshAdapter() {
        if(this.recyclerView != null) {
            PlaylistAdapter adapter;
            if(this.recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast19864);
                this.recyclerView.setAdapter(adapter);
            }  else {
                adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                    if(this.audioCacheService != null) {
                        adapter.setCache(this.audioCacheService);
                    }
                }
            }

            this.restoreListScrollPosition();
            if(this.playlist != null && this.audioService != null) {
                boolean isCurrentPlaylist;
                // Example: AutoPlayTrack 2 while the service is paused on this playlist skips
                // playback, yet autoPlayTrack is still reset to -1, so the request is dropped
                // rather than retried.
                if(this.autoPlayTrack >= 0) {
                    isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    if(!this.autoPlayPending) {
                        return;
                    }

                    isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylist) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Shuffle mode comes, in priority order, from the local playlist, then the audio service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode result = null;
        if(result == null) {
            if(this.playlist != null) {
                result = this.playlist.shuffleMode;
            } else {
                if(this.audioService != null) {
                    return this.audioService.getShuffleMode();
                }

                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * getPreferences is private to this activity class, so the saved row index cannot clash with
     * other screens; with nothing saved the list starts at row 0.
     */
    private void restoreListScrollPosition() {
        SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
        if(settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Saves the first fully visible row, plus the playlist's player state name and current index.
     * A result of -1 means no row is fully visible, as with an empty list or a row taller than the
     * view, and is stored as 0. Runs in onPause and before a refresh, so the list reopens at the
     * same row.
     */
    private void savePlaybackState() {
        if(this.layoutManager != null) {
            int scrollPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(scrollPosition == -1) {
                scrollPosition = 0;
            }

            SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
            if(settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if(editor != null) {
                    editor.putInt("listIndex", scrollPosition);
                    if(this.playlist != null) {
                        AudioService.PlaybackState playerState = this.playlist.state;
                        editor.putString("playerState", playerState.name());
                        int currentTrack = this.playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True when the bound service plays this screen's playlist. It gates AudioServiceReceiver
     * updates and decides whether prev and next go to the service or only move the local cursor.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE; with no TelephonyManager, the device is
     * treated as having phone service.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        if(tm != null && tm.getPhoneType() == 0) {
            result = false;
        }

        return result;
    }

    /**
     * The MEDIA_MOUNTED state string means external storage is readable and writable.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item exists, its action view is expanded now; otherwise progressActionReady
     * records the request so onCreateOptionsMenu expands it once the menu is built.
     */
    private void showRefreshAction() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressActionReady = false;
        } else {
            this.progressActionReady = true;
        }

    }

    /**
     * Clearing progressActionReady stops a later menu rebuild from expanding the spinner again.
     */
    private void hideRefreshAction() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressActionReady = false;
    }

    /**
     * The intent carries only the file name; the playlist itself goes through the manager's static
     * setCurrentPlaylist, which therefore must happen before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast19864.PlaylistManager.action.SAVE", null, this, Podcast19864_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast19864_playlist.json");
        Podcast19864_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Opens the episode screen for a row; negative indexes are ignored. The playlist is shared
     * through the manager's static holder, and the launch is handed to AdLoader.showInterstitial
     * wrapped in an ActivityLauncher instead of starting directly.
     */
    @Override
    public final void onEpisodeClick(int index) {
        if(index >= 0) {
            Intent intent = new Intent(this, Podcast19864_Episode.class);
            intent.addFlags(67108864);
            intent.putExtra("TRACK_INDEX", index);
            Podcast19864_PlaylistManager.setCurrentPlaylist(this.playlist);
            AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
        }

    }

    /**
     * Builds a row's context menu. Group IDs are the contract with onContextItemSelected, and each
     * item ID is the row index. Remote tracks not yet cached get download, cancel and stream
     * entries, plus pause, stop and rewind from the service. Local or cached tracks get play,
     * pause, stop and rewind from the playlist's stored state, plus delete. Without a bound cache
     * service, only the header and share remain.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if(this.playlist != null && this.playlist.isValidIndex(index)) {
            String cacheUri;
            AudioItem trackItem = this.playlist.getItem(index);
            if(trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.audioCacheService != null) {
                boolean started = true;
                if(trackItem != null && trackItem.isRemote() && !trackItem.isLocalFile() && !this.audioCacheService.isCacheAvailable(trackItem.uri)) {
                    if(cacheMenuEnabled) {
                        cacheUri = trackItem.uri;
                        boolean canPlayHere = false;
                        if(this.audioCacheService != null) {
                            CacheItem.CacheState state = this.audioCacheService.getState(cacheUri);
                            // The download entries (11 download and play, 12 download) appear only
                            // when the cache state is not QUEUED, DOWNLOADING, DOWNLOADED or
                            // PLAYING, and 11 is also hidden while STREAMING. Example: a STREAMING
                            // track offers only 12.
                            if(state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
                                canPlayHere = true;
                            }
                        }

                        if(canPlayHere) {
                            if(this.audioCacheService.getState(trackItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    cacheUri = trackItem.uri;
                    boolean isPlayableHere = false;
                    if(this.audioCacheService != null) {
                        CacheItem.CacheState state = this.audioCacheService.getState(cacheUri);
                        // Cancel (13) is offered only while the file is DOWNLOADING.
                        isPlayableHere = state == CacheItem.CacheState.DOWNLOADING;
                    }

                    if(isPlayableHere) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    cacheUri = trackItem.uri;
                    isPlayableHere = false;
                    if(this.audioCacheService != null) {
                        CacheItem.CacheState state = this.audioCacheService.getState(cacheUri);
                        // Stream (14) is offered unless the track is already STREAMING,
                        // DOWNLOADING, DOWNLOADED or PLAYING.
                        if(state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
                            isPlayableHere = true;
                        }
                    }

                    if(isPlayableHere) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }

                    // started means this row is the current index of the playlist the service is
                    // playing; pause, stop and rewind for the live track depend on it.
                    if(!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(index)) {
                        started = false;
                    }

                    if(started && this.audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop needs the service playing or paused, and rewind needs a position above
                    // 0. For rows that are not the live track, rewind appears instead when the
                    // cache service holds progress above 0 for the URI, so a saved resume point
                    // can be reset.
                    if(started && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if(this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if(this.audioCacheService.getProgress(trackItem.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if(!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(index)) {
                        started = false;
                    }

                    // This branch reads the playlist's stored state, copied from the service in
                    // syncPlaylistWithService, instead of querying the service. Play shows unless
                    // this row is the started one and Playing; pause shows for Playing or
                    // Preparing, and stop for any state except Stopped.
                    AudioService.PlaybackState trackState = this.playlist.state;
                    if(!started || trackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }

                    if(started) {
                        if(trackState == AudioService.PlaybackState.Playing || trackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }

                        if(trackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }

                        if(this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if(this.audioCacheService.getProgress(trackItem.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete (19) appears only for tracks whose file is in the cache.
                    if(trackItem != null && this.audioCacheService.isCacheAvailable(trackItem.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if(this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast19864_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * writing is now allowed and values are pending, the ringtone flow continues to the storage
     * permission step; otherwise the pending values are dropped. The base class is called for
     * every code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(this.permissionRequestCode != -1 && this.permissionRingtoneType != -1) {
                    this.setRingtoneWithPermission(this.permissionRequestCode, this.permissionRingtoneType);
                }
            }  else {
                this.permissionRequestCode = -1;
                this.permissionRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play hands the service this playlist and starts at its current index, or
     * 0 with no playlist; pause and stop go to the service. Prev and next go to the service only
     * while it plays this playlist. Otherwise they move the local cursor and redraw the list
     * without playing. Shuffle and repeat change modes with a toast.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Playback starts at the list's own cursor, so prev or next moves made while
                    // idle decide the first track.
                    int firstTrackIndex = this.playlist != null?this.playlist.getCurrentIndex():0;
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", firstTrackIndex);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                    this.startService(intent);
                    String eventName = getAnalyticsEventName();
                    String label = this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            }  else {
                Playlist.ShuffleMode shuffleMode;
                if(id == R.id.indicator_shuffle) {
                    shuffleMode = this.getPlayMode();
                    if(this.statusToast == null) {
                        this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                    }
                    // Any mode other than SEQUENTIAL switches back to SEQUENTIAL. Only the local
                    // Playlist object changes; the service is not told directly.
                    if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        this.statusToast.setText(this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        this.statusToast.setText(this.getString(R.string.audio_shuffle_is_off));
                    }
                    if(this.playlist != null) {
                        this.playlist.shuffleMode = shuffleMode;
                    }
                    this.statusToast.show();
                } else if(id == R.id.indicator_repeat) {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. With no playlist the
                    // current mode counts as OFF, so the tap sets ONE_TRACK on the service and in
                    // preferences only.
                    Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch(repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Dispatches context menu picks: the group ID chooses the action, and the item ID is the row
     * index set in onCreateItemContextMenu. Item ID -1 and unknown groups go to the base class.
     * Every listed group returns true even when its checks stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if(itemId != -1) {
            AudioItem trackItem;
            int id = item.getGroupId();
            switch(id) {
                // Groups 1 to 3 set a ringtone, notification or alarm sound. Without
                // write-settings access the settings screen comes first, then the storage
                // permission, then SetRingtoneService.
                case 1:
                    if(this.ringtoneAllowed) {
                        if(this.canWriteSettings()) {
                            this.setRingtoneWithPermission(1, itemId);
                        } else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationAllowed) {
                        if(this.canWriteSettings()) {
                            this.setRingtoneWithPermission(2, itemId);
                        } else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmAllowed) {
                        if(this.canWriteSettings()) {
                            this.setRingtoneWithPermission(3, itemId);
                        } else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                // Share text comes from describeAudioItem, with the app name used when that text
                // is empty.
                case 4:
                    if(this.shareEnabled) {
                        Intent intent = null;
                        String text = "";
                        if(this.playlist != null) {
                            trackItem = this.playlist.getItem(itemId);
                            if(trackItem != null) {
                                text = this.describeAudioItem(trackItem);
                                if(text.length() == 0) {
                                    String appName = AppUtils.getAppName(this, this.themeIndex);
                                    text = this.getString(R.string.listening_to, new Object[]{appName});
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        }

                        if(intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Group 6 records the track and opens progress dialog 3; onPrepareDialog starts
                // the matching background fetch.
                case 6:
                    if(this.playlist != null) {
                        trackItem = this.playlist.getItem(itemId);
                        if(trackItem != null) {
                            this.pendingTrackItem = trackItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download and play, for remote non-live tracks only. A PendingIntent with a fresh
                // request code replays this index and goes along as the auto-play intent. With the
                // cache service bound the call is direct; otherwise a DOWNLOAD intent starts the
                // service with the same data as extras.
                case 11:
                    if(this.playlist != null) {
                        trackItem = this.playlist.getItem(itemId);
                        if(trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                            int autoPlayRequestCode = RequestCodes.next();
                            PendingIntent autoPlayIntent = createPlayPendingIntent(this, this.playlist, itemId, trackItem.title, autoPlayRequestCode);
                            if(autoPlayIntent != null) {
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(trackItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent intent1 = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent1.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", trackItem.uri);
                                    intent1.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                                    intent1.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    this.startService(intent1);
                                }

                                String eventName = getAnalyticsEventName();
                                String label = this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                            }
                        }
                    }
                    break;
                // Plain download, with the same filters as group 11 but no auto-play intent.
                case 12:
                    if(this.playlist != null) {
                        trackItem = this.playlist.getItem(itemId);
                        if(trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.startDownload(trackItem.uri, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; there is no intent route here.
                case 13:
                    if(this.playlist != null && this.audioCacheService != null) {
                        trackItem = this.playlist.getItem(itemId);
                        if(trackItem != null) {
                            this.audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                case 14:
                // Stream (14) and play (15) both start playback through playTrack.
                case 15: {
                    this.playTrack(itemId);
                    String eventName = getAnalyticsEventName();
                    String label = this.getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing, so a menu opened on another row does nothing. Player type
                // and cache use are set again first.
                case 16:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setUseCache(true);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setUseCache(true);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // Rewind. For the service's current row, the player seeks to 0 and the saved
                // progress is zeroed. For other rows only the saved progress is zeroed, which
                // needs the cache service. The list is redrawn only when something changed, so the
                // progress display updates.
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean needsAdapterRefresh = false;
                        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            needsAdapterRefresh = true;
                            this.audioService.playerType = 2;
                            this.audioService.setUseCache(true);
                            this.audioService.seekTo(0);
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                        } else if(this.audioCacheService != null) {
                            needsAdapterRefresh = true;
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }

                        if(needsAdapterRefresh) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file, directly or through a DELETE intent to the cache
                // service; the DELETED broadcast then shows a toast.
                case 19:
                    if(this.playlist != null) {
                        trackItem = this.playlist.getItem(itemId);
                        if(trackItem != null) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", trackItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the list, restores dialog and menu flags from the bundle, reads the auto-play
     * request, then obtains the playlist. If the manager is already loading or expanding, the
     * screen waits for its broadcast. If the list is expandable, the saved JSON is loaded.
     * Otherwise the fixed list is built from resource arrays and shown at once. Volume keys are
     * tied to the music stream.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast19864_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only while still unset.
        if(this.themeIndex == -1) {
            this.themeIndex = AppUtils.getActivityIndex(this, getClass().getName());
        }

        boolean newTrackRequested = false;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key is spelled LastBad7Html here and in onSaveInstanceState; both must change
            // together.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was cut off by recreation.
            if(this.pendingTrackItem != null) {
                newTrackRequested = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent incomingIntent = this.getIntent();
        // Read only on a fresh start, so a configuration change does not replay the auto-play.
        if(incomingIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = incomingIntent.getIntExtra("AutoPlayTrack", -1);
            incomingIntent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        if(!Podcast19864_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19864_track_types, R.array.Podcast19864_track_files);
            if(this.playlistExpandable) {
                this.refreshActionNeeded = true;
                // 86400000 ms is 24 hours, sent as MAX_AGE_MILLISECS; 0 is sent instead while the
                // info dialog is showing or a fetch is pending.
                long maxCacheAge = 86400000L;
                if(this.showingTrackInfo || newTrackRequested) {
                    maxCacheAge = 0L;
                }

                this.loadPlaylist(maxCacheAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Podcast19864/podcast_playlist_20";
                Playlist.PlaylistBuilder arrayBuilder = builder.addTracks(this, R.array.Podcast19864_track_files, R.array.Podcast19864_track_titles, R.array.Podcast19864_track_descriptions, R.array.Podcast19864_track_types);
                arrayBuilder.source = Playlist.PlaylistSource.MANUAL;
                arrayBuilder.shuffleMode = this.getPlayMode();
                arrayBuilder.repeatMode = Playlist.RepeatMode.OFF;
                arrayBuilder.activityClassName = "com.mivorio.dev476632.app434497.Podcast19864_Episode";
                this.playlist = arrayBuilder.build();
                this.refreshAdapter();
            }
        } else {
            // While the manager is busy the bundle's flags are kept; on a fresh start they are
            // recomputed from the resource arrays.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19864_track_types, R.array.Podcast19864_track_files);
                this.refreshActionNeeded = this.playlistExpandable;
            }

            // Shows the spinner again for an expansion that is still running.
            if(Podcast19864_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

    }

    /**
     * Dialog 2 holds track info. Its inflated view is kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach it, and OK or cancel clears showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog. Cancelling it stops the fetch, clears the request and removes
     * the dialog, so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView);
                DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        Podcast19864.this.showingTrackInfo = false;
                    }
                };
                dialogBuilder.setPositiveButton(android.R.string.ok, buttonClickListener);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast19864.this.showingTrackInfo = false;
                    }
                };
                dialogBuilder.setOnCancelListener(cancelListener);
                dialog = dialogBuilder.create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                DialogInterface.OnCancelListener pcancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if(Podcast19864.this.trackInfoTask != null) {
                            Podcast19864.this.trackInfoTask.cancel(true);
                            Podcast19864.this.trackInfoTask = null;
                            Podcast19864.this.pendingTrackItem = null;
                            Podcast19864.this.removeDialog(3);
                        }
                    }
                };
                pd.setOnCancelListener(pcancelListener);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Inflates the menu and keeps or removes share and refresh. The refresh item is remembered in
     * refreshMenuItem for showRefreshAction and hideRefreshAction, and a spinner requested earlier
     * is expanded now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = this.getMenuInflater();
        mi.inflate(R.menu.podcast_list_options_menu, menu);
        MenuItem item;
        if(this.shareMenuShown) {
            item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(2);
                if(item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.refreshActionNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressActionReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch, interrupting its thread, and drops the service reference
     * before the base class runs.
     */
    @Override
    public void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu dispatch; consumed decides whether the base class also sees the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch(item.getItemId()) {
            // Opens the episode screen for the playing track only when the service plays this
            // playlist and an index is set; otherwise a toast says there is no current track.
            case R.id.goto_current_track:
                if(this.playlist != null && this.audioService != null) {
                    boolean selectedPlaylistActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int currentTrackIndex = this.playlist.getCurrentIndex();
                    if(selectedPlaylistActive && currentTrackIndex != -1) {
                        Intent intent = new Intent(this, Podcast19864_Episode.class);
                        intent.addFlags(67108864);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast19864_PlaylistManager.setCurrentPlaylist(this.playlist);
                        this.startActivity(intent);
                        consumed = true;
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, 1).show();
                consumed = true;
                break;
            case R.id.preferences:
                this.startActivity(new Intent(this, PodcastPreferences.class));
                consumed = true;
                break;
            // Scroll row and state are saved first, so the expanded list can reopen at the same
            // row.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                String eventName = getAnalyticsEventName();
                String label = this.getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            // The shuffle entries leave consumed false, so the base class also receives them after
            // the mode change.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if(this.playlist != null) {
                    this.playlist.shuffleMode = shuffleMode;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if(this.playlist != null) {
                    this.playlist.shuffleMode = shuffleMode;
                }
                break;
            }
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                consumed = true;
                break;
            // Share prefers the service's now-playing text plus the playing URI while the service
            // is active, skipping the no_track placeholder. Otherwise it describes the playlist's
            // current item, and with nothing found it falls back to the app name.
            case R.id.share:
                String shareText = "";
                if(this.audioService != null && this.audioService.isActive()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[]{trackTitle});
                    }

                    AudioItem trackItem = this.audioService.getCurrentItem();
                    if(trackItem != null) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + trackItem.uri;
                    }
                } else if(this.playlist != null) {
                    int index = this.playlist.getCurrentIndex();
                    if(index != -1) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        shareText = this.describeAudioItem(currentItem);
                    }
                }

                if(shareText.length() == 0) {
                    String appName = AppUtils.getAppName(this, this.themeIndex);
                    shareText = this.getString(R.string.listening_to, new Object[]{appName});
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                consumed = true;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row and player state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingConfiguration = false;
    }

    /**
     * For dialog 2, copies the trackInfo fields into views; for dialog 3, starts the background
     * fetch suited to the pending track. Each of the artist, album, year, shoutcast and
     * description sections has _heading, _line and _text views. They are shown with View.VISIBLE
     * (0) for a non-empty value and removed with View.GONE (8) otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleHeading = this.trackInfoView.findViewById(R.id.title_text);
                if(titleHeading != null) {
                    String title = this.trackInfoTitle;
                    // Null or empty titles fall back to track_has_no_title.
                    if(title == null || title.length() <= 0) {
                        title = this.getString(R.string.track_has_no_title);
                    }

                    titleHeading.setText(title);
                }

                String artist = this.trackInfoArtist;
                String album = this.trackInfoAlbum;
                String year = this.trackInfoYear;
                String shoutcast = this.trackInfoShoutcast;
                String description = this.trackInfoDescription;
                View fullScrollView = this.trackInfoView.findViewById(R.id.artist_heading);
                View heading = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = this.trackInfoView.findViewById(R.id.artist_text);
                if(artist != null && artist.length() > 0) {
                    if(fullScrollView != null) {
                        fullScrollView.setVisibility(0);
                    }

                    if(heading != null) {
                        heading.setVisibility(0);
                    }

                    if(textView != null) {
                        textView.setText(artist);
                        textView.setVisibility(0);
                    }
                } else {
                    if(fullScrollView != null) {
                        fullScrollView.setVisibility(8);
                    }

                    if(heading != null) {
                        heading.setVisibility(8);
                    }

                    if(textView != null) {
                        textView.setVisibility(8);
                    }
                }

                fullScrollView = this.trackInfoView.findViewById(R.id.album_heading);
                heading = this.trackInfoView.findViewById(R.id.album_line);
                textView = this.trackInfoView.findViewById(R.id.album_text);
                if(album != null && album.length() > 0) {
                    if(fullScrollView != null) {
                        fullScrollView.setVisibility(0);
                    }

                    if(heading != null) {
                        heading.setVisibility(0);
                    }

                    if(textView != null) {
                        textView.setText(album);
                        textView.setVisibility(0);
                    }
                } else {
                    if(fullScrollView != null) {
                        fullScrollView.setVisibility(8);
                    }

                    if(heading != null) {
                        heading.setVisibility(8);
                    }

                    if(textView != null) {
                        textView.setVisibility(8);
                    }
                }

                fullScrollView = this.trackInfoView.findViewById(R.id.year_heading);
                heading = this.trackInfoView.findViewById(R.id.year_line);
                textView = this.trackInfoView.findViewById(R.id.year_text);
                if(year != null && year.length() > 0) {
                    if(fullScrollView != null) {
                        fullScrollView.setVisibility(0);
                    }

                    if(heading != null) {
                        heading.setVisibility(0);
                    }

                    if(textView != null) {
                        textView.setText(year);
                        textView.setVisibility(0);
                    }
                } else {
                    if(fullScrollView != null) {
                        fullScrollView.setVisibility(8);
                    }

                    if(heading != null) {
                        heading.setVisibility(8);
                    }

                    if(textView != null) {
                        textView.setVisibility(8);
                    }
                }

                fullScrollView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                heading = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(shoutcast != null && shoutcast.length() > 0) {
                    if(fullScrollView != null) {
                        fullScrollView.setVisibility(0);
                    }

                    if(heading != null) {
                        heading.setVisibility(0);
                    }

                    if(textView != null) {
                        textView.setText(shoutcast);
                        textView.setVisibility(0);
                    }
                } else {
                    if(fullScrollView != null) {
                        fullScrollView.setVisibility(8);
                    }

                    if(heading != null) {
                        heading.setVisibility(8);
                    }

                    if(textView != null) {
                        textView.setVisibility(8);
                    }
                }

                fullScrollView = this.trackInfoView.findViewById(R.id.description_heading);
                heading = this.trackInfoView.findViewById(R.id.description_line);
                textView = this.trackInfoView.findViewById(R.id.description_text);
                if(description != null && description.length() > 0) {
                    if(fullScrollView != null) {
                        fullScrollView.setVisibility(0);
                    }

                    if(heading != null) {
                        heading.setVisibility(0);
                    }

                    if(textView != null) {
                        textView.setText(description);
                        textView.setVisibility(0);
                        // The scroll is posted so it runs after the new text is laid out; before
                        // layout there is no content height to scroll within.
                        final ScrollView scrollView1 = this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView1 != null) {
                            scrollView1.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView1.scrollTo(0, Podcast19864.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(fullScrollView != null) {
                        fullScrollView.setVisibility(8);
                    }

                    if(heading != null) {
                        heading.setVisibility(8);
                    }

                    if(textView != null) {
                        textView.setVisibility(8);
                    }
                }
            }
        } else if(id == 3) {
            // Dialog 3 chooses a fetch by track kind. Live streams fetch listener stats remotely
            // unless the URI last failed, in which case info shows without stats. Assets are read
            // through an AssetFileDescriptor, and other tracks go to StreamMetadataTask. The task
            // is stored so that cancel and onDestroy can stop it.
            final AudioItem trackItem = this.pendingTrackItem;
            if(trackItem != null) {
                if(trackItem.type.isLiveStream()) {
                    String uri = trackItem.uri;
                    if(this.isNewBadHtml(uri)) {
                        this.pendingTrackItem = trackItem;
                        RemoteTrackInfoTask.FetchListener listener = new TrackInfoFetchListener(this, trackItem);
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{uri});
                    } else {
                        this.showTrackInfo(trackItem, ListenerStats.empty());
                    }
                } else {
                    this.pendingTrackItem = trackItem;
                    TrackInfoListener listener = new TrackInfoReadyListener(this, trackItem);
                    if(trackItem.isAsset()) {
                        AssetInfoLoader assetTask = new AssetInfoLoader(listener);
                        this.trackInfoTask = assetTask;

                        try {
                            String uri = trackItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String assetPath;
                            // Asset path example: folder "podcasts" and URI "ep1.mp3" give
                            // "podcasts/ep1.mp3"; a null or empty folder leaves the URI as is.
                            if (folder == null || "".equals(folder)) {
                                assetPath = uri;
                            } else {
                                assetPath = folder + "/" + uri;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Podcast19864.this.showTrackInfo(trackItem, ListenerStats.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else if(this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Podcast19864.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * The go-to-current item is visible only when the service plays this playlist and it has a
     * current index. Menu invalidations after the service connects and after playlist loads re-run
     * this check.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        if(gotoCurrentItem != null) {
            boolean selectedPlaylistActive = false;
            if(this.playlist != null && this.audioService != null) {
                selectedPlaylistActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentTrackIndex = this.playlist.getCurrentIndex();
                if(!selectedPlaylistActive || currentTrackIndex == -1) {
                    selectedPlaylistActive = false;
                }
            }

            gotoCurrentItem.setVisible(selectedPlaylistActive);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setRingtoneWithPermission. A granted first result (0) sets
     * the sound with the stored track index and type 1, 2 or 4; a denial does nothing. The pending
     * values are cleared for every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.permissionRingtoneType, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.permissionRingtoneType, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.permissionRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.permissionRequestCode = -1;
        this.permissionRingtoneType = -1;
    }

    /**
     * When returning to a screen with an expandable list, a manager status of EXPANDED expands
     * again and SAVED reloads with the one-day limit; other statuses leave the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast19864_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }  else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves info dialog state and menu flags. The scroll offset is read live from the dialog only
     * while it is showing; otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only when set; onCreate treats its presence as a cut-off fetch.
        if(this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressActionReady);
        outState.putBoolean("NeedRefreshAction", this.refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service without starting it, since playback commands start it. Starts and
     * binds the cache service, so it keeps running after unbinding. Registers four receivers
     * through LocalBroadcastManager. Each receiver is created only when its field is null,
     * matching onStop, which unregisters and nulls them.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamQuality = PodcastPreferences.getDefaultPlayMode(this);
        Intent audioServiceIntent;
        // Both flags are checked because Started covers a bind already issued but not yet
        // connected.
        if(!this.audioServiceBound && !this.audioServiceStarted) {
            this.audioServiceStarted = true;
            audioServiceIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            this.bindService(audioServiceIntent, this.audioServiceConnection, 1);
        }

        if(!this.audioCacheBound && !this.audioCacheStarted) {
            this.audioCacheStarted = true;
            audioServiceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(audioServiceIntent);
            this.bindService(audioServiceIntent, this.audioCacheServiceConnection, 65);
        } else if(this.audioCacheBound && this.audioCacheService != null) {
            this.audioCacheService.setActiveFile("audio_cache.dat");
            this.audioCacheService.preloadFile("Podcast19864_cache.dat");
        }

        IntentFilter filter;
        if(this.audioCacheReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new Podcast19864.AudioCacheServiceReceiver();
            if(this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, filter);
            }
        }

        if(this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Podcast19864.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Podcast19864.SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev476632.app434497.Podcast19864.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast19864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast19864.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast19864.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast19864.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

    }

    /**
     * Tears down what onStart set up. An expandable playlist is saved unless the manager is
     * already saving or expanding. Services are unbound and their flags reset so the next onStart
     * binds again. The adapter drops its cache, and the cache is asked to save before the
     * reference is cleared. Receivers are unregistered and cached views nulled.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Podcast19864_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // The sync task runs on a background thread with its own cache service reference, and it
        // is cancelled before that field is nulled below.
        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if(this.audioServiceBound) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceStarted = false;
        }

        // The adapter's cache is cleared before the service is unbound, so rows do not query an
        // unbound service.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if(adapter != null) {
            adapter.setCache((CacheSnapshot)null);
        }

        // Called before audioCacheService is nulled below, so it receives the still-bound
        // reference.
        AudioCacheService.requestSaveCache(this, this.audioCacheService);
        if(this.audioCacheBound) {
            this.unbindService(this.audioCacheServiceConnection);
            this.audioCacheBound = false;
            this.audioCacheStarted = false;
            this.audioCacheService = null;
        }

        if(this.audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * Keeps the toolbar swatch colour unless the callback reports -1.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchImageColor, int swatchTextColor) {
        if(swatchImageColor != -1) {
            this.toolbarColor = swatchImageColor;
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev476632.app434497.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Service broadcasts are ignored unless the service plays this playlist. STATE_CHANGED redraws
     * the rows, POSITION_CHANGED moves the seek bar and time label, and ERROR shows its message in
     * the title line. NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED change nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Podcast19864.this.isPlayingThisPlaylist()) {
                if(!"com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
                    if("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
                        if(Podcast19864.this.seekBar != null) {
                            // A missing position extra counts as 0.
                            int seekPos = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
                            Podcast19864.this.seekBar.setProgress(seekPos);
                            Podcast19864.this.setCurrentTime(TimeFormatter.formatTime(seekPos));
                        }
                    } else if("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    }  else if(!"com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
                        if("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
                            String message = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                            if(message != null) {
                                Podcast19864.this.setTrackTitle(message);
                            }
                        }
                    }
                } else {
                    intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = Podcast19864.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

            }
        }
    }

    /**
     * Cache broadcasts: STATUS_CHANGE redraws the rows, DELETED shows a toast when the URI belongs
     * to this playlist, and ERROR shows a toast for a non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast19864.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if(!"com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
                    String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                    if(uri != null && uri.length() > 0 && Podcast19864.this.playlist != null && Podcast19864.this.playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast19864.this, R.string.downloaded_file_deleted, 1).show();
                    }
                } else if("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
                    String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                    if(fileName != null) {
                        // Only this screen's two cache files trigger a resync and redraw; loads of
                        // other files are ignored.
                        if(fileName.equals("audio_cache.dat") || fileName.equals("Podcast19864_cache.dat")) {
                            Podcast19864.this.cacheSyncTask = Podcast19864.this.new CacheSyncTask();
                            if(Podcast19864.this.cacheSyncTask != null) {
                                Podcast19864.this.cacheSyncTask.execute(new Void[0]);
                            }

                            RecyclerView.Adapter adapter = Podcast19864.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } else if(!"com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
                    if("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
                        String message = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                        if(message != null && message.length() > 0) {
                            Toast.makeText(Podcast19864.this, message, 1).show();
                        }
                    }

                }
            } else {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && Podcast19864.this.playlist != null) {
                    Podcast19864.this.playlist.indexOfUri(uri);
                }
            }

        }
    }

    /**
     * Playlist manager broadcasts. LOADED and EXPANDED replace the screen's list with the
     * manager's, keeping the screen's repeat and shuffle modes, carrying the service's track over,
     * redrawing and updating the menu; LOADED also saves. NOT_LOADED falls back to expanding from
     * resources. EXPANDED and an ERROR_EXPANDING status hide the spinner, and SAVED needs no
     * action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev476632.app434497.Podcast19864.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistUpdated = true;
                // Decided before the swap: the service gets the new list only if it exists and
                // either has no playlist or plays the same playlist as the old list. Example: a
                // service playing a different playlist gives false, so it keeps playing that one.
                if(Podcast19864.this.audioService == null || Podcast19864.this.audioService.getPlaylist() != null && !Podcast19864.this.audioService.getPlaylist().isSamePlaylist(Podcast19864.this.playlist)) {
                    playlistUpdated = false;
                }

                // The repeat and shuffle modes of the loaded playlist are overridden by this
                // screen's current ones.
                Playlist.RepeatMode repeatMode = Podcast19864.this.playlist != null ? Podcast19864.this.playlist.repeatMode : Podcast19864.getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = Podcast19864.this.getPlayMode();
                Playlist loadedPlaylist = Podcast19864_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Podcast19864.this.playlist = loadedPlaylist;
                    Podcast19864.this.playlist.repeatMode = repeatMode;
                    Podcast19864.this.playlist.shuffleMode = shuffleMode;
                    Podcast19864.this.syncPlaylistWithService(Podcast19864.this.playlist);
                    Podcast19864.this.refreshAdapter();
                    Podcast19864.this.savePlaylist();
                    if(playlistUpdated) {
                        Podcast19864.this.audioService.setPlaylist(Podcast19864.this.playlist);
                        Podcast19864.this.audioService.playerType = 2;
                    }

                    Podcast19864.this.supportInvalidateOptionsMenu();
                }
            } else if("com.mivorio.dev476632.app434497.Podcast19864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast19864.this.expandPlaylist();
            } else if("com.mivorio.dev476632.app434497.Podcast19864.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistUpdated = true;
                if(Podcast19864.this.audioService == null || Podcast19864.this.audioService.getPlaylist() != null && !Podcast19864.this.audioService.getPlaylist().isSamePlaylist(Podcast19864.this.playlist)) {
                    playlistUpdated = false;
                }

                Playlist.RepeatMode repeatMode = Podcast19864.this.playlist != null ? Podcast19864.this.playlist.repeatMode : Podcast19864.getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = Podcast19864.this.getPlayMode();
                Playlist loadedPlaylist = Podcast19864_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Podcast19864.this.playlist = loadedPlaylist;
                    Podcast19864.this.playlist.repeatMode = repeatMode;
                    Podcast19864.this.playlist.shuffleMode = shuffleMode;
                    Podcast19864.this.syncPlaylistWithService(Podcast19864.this.playlist);
                    Podcast19864.this.refreshAdapter();
                    if(playlistUpdated) {
                        Podcast19864.this.audioService.setPlaylist(Podcast19864.this.playlist);
                        Podcast19864.this.audioService.playerType = 2;
                    }

                    Podcast19864.this.supportInvalidateOptionsMenu();
                }

                Podcast19864.this.hideRefreshAction();
            } else if(!"com.mivorio.dev476632.app434497.Podcast19864.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if("com.mivorio.dev476632.app434497.Podcast19864.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS");
                    if(statusName != null) {
                        // valueOf throws IllegalArgumentException for a name that is not a
                        // PlaylistStatus constant.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch(status) {
                            case ERROR_EXPANDING:
                                Podcast19864.this.hideRefreshAction();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with what the audio
     * service is playing, off the UI thread, and redraws the rows if anything changed. A new task
     * is created on service connections and on cache LOADED broadcasts, and onStop cancels the
     * current one.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Captured at construction; a task created while the cache is unbound holds null and does
         * nothing.
         */
        private final AudioCacheService cacheService = Podcast19864.this.audioCacheService;

        public CacheSyncTask() {
        }

        /**
         * With the audio service, every item gets the disk checks. Queued downloads resume when
         * StorageUtils.isDownloadAllowed is true, stale PLAYING or STREAMING marks become STOPPED,
         * and the current track gets its live state. Without the service only the disk checks run.
         * The result tells onPostExecute whether to redraw.
         */
        @Override
        protected final Boolean doInBackground(Void[] params) {
            boolean playlistModified = false;
            if(Podcast19864.this.playlist != null && this.cacheService != null) {
                boolean external = StorageUtils.isExternalStorageAvailable();
                boolean stream = StorageUtils.isDownloadAllowed();
                AudioItem currentItem;
                boolean isCurrentItem;
                String uri;
                if(Podcast19864.this.audioService != null) {
                    // isCurrentItem here means the service plays this playlist. If it does not,
                    // each track is compared with AudioItem.empty(), and the live-state step is
                    // skipped because it also requires this flag.
                    isCurrentItem = Podcast19864.this.playlist.isSamePlaylist(Podcast19864.this.audioService.getPlaylist());
                    if(isCurrentItem) {
                        currentItem = Podcast19864.this.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int itemCount = Podcast19864.this.playlist.size();
                    playlistModified = false;

                    // The loop checks isCancelled at each step, so onStop's cancel ends it
                    // partway.
                    for(int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem trackItem = Podcast19864.this.playlist.getItem(i);
                        if(trackItem != null) {
                            uri = trackItem.uri;
                            boolean isCurrentTrack = trackItem.isSameAs(currentItem);
                            if(this.cacheService.hasCacheItem(uri)) {
                                CacheItem item = this.cacheService.getCacheItem(uri);
                                CacheItem.CacheState state;
                                // Kept-on-disk entries whose file is gone, or whose storage is
                                // unavailable, lose the keep flag. DOWNLOADED entries without the
                                // flag gain it when the file exists, or drop back to NONE when it
                                // does not.
                                if(item.keepOnDisk) {
                                    boolean isOnDisk;
                                    if(external && this.isFileOnDisk(item.fileName)) {
                                        isOnDisk = true;
                                    } else {
                                        isOnDisk = false;
                                    }

                                    if(!isOnDisk) {
                                        this.cacheService.setKeepOnDisk(uri, false);
                                        playlistModified = true;
                                    }
                                } else if(item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isOnDisk;
                                    if(external && this.isFileOnDisk(item.fileName)) {
                                        isOnDisk = true;
                                    } else {
                                        isOnDisk = false;
                                    }

                                    if(isOnDisk) {
                                        this.cacheService.setKeepOnDisk(uri, true);
                                    } else {
                                        this.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    playlistModified = true;
                                }

                                state = item.state;
                                // Queued downloads resume only for remote non-live tracks. PLAYING
                                // or STREAMING left on any track other than the service's current
                                // one becomes STOPPED; for example, after the service moves from
                                // track 2 to track 3, track 2's PLAYING becomes STOPPED.
                                if(stream && state == CacheItem.CacheState.QUEUED) {
                                    if(trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                                        this.cacheService.startDownload(trackItem.uri, false);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentTrack || !isCurrentItem)) {
                                    this.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    playlistModified = true;
                                }
                            }

                            // The current track's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. When it is neither, the entry is
                            // left alone and the loop moves on.
                            if(isCurrentTrack && isCurrentItem) {
                                CacheItem.CacheState playerState;
                                if(Podcast19864.this.audioService.isPlaying()) {
                                    if(Podcast19864.this.audioService.isStreaming()) {
                                        playerState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playerState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if(Podcast19864.this.audioService.isPaused()) {
                                    playerState = CacheItem.CacheState.PAUSED;
                                }  else {
                                    continue;
                                }

                                this.cacheService.setState(uri, playerState);
                                playlistModified = true;
                            }
                        }
                    }
                } else {
                    // No audio service: the same disk reconciliation runs, with no download or
                    // playback changes.
                    int itemCount = Podcast19864.this.playlist.size();
                    playlistModified = false;

                    for(int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        currentItem = Podcast19864.this.playlist.getItem(i);
                        if(currentItem != null) {
                            uri = currentItem.uri;
                            if(this.cacheService.hasCacheItem(uri)) {
                                CacheItem item = this.cacheService.getCacheItem(uri);
                                if(item.keepOnDisk) {
                                    boolean isOnDisk;
                                    if(external && this.isFileOnDisk(item.fileName)) {
                                        isOnDisk = true;
                                    } else {
                                        isOnDisk = false;
                                    }

                                    if(isOnDisk) {
                                        continue;
                                    }

                                    this.cacheService.setKeepOnDisk(uri, false);
                                } else if(item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isOnDisk;
                                    if(external && this.isFileOnDisk(item.fileName)) {
                                        isOnDisk = true;
                                    } else {
                                        isOnDisk = false;
                                    }

                                    if(isOnDisk) {
                                        this.cacheService.setKeepOnDisk(uri, true);
                                    } else {
                                        this.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                playlistModified = true;
                            }
                        }
                    }
                }
            } else if(Podcast19864.this.playlist != null) {
                AudioCacheService service = Podcast19864.this.audioCacheService;
            }

            return playlistModified;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; a cancelled task, or one that changed nothing, leaves the list
         * untouched.
         */
        @Override
        protected final void onPostExecute(Boolean playlistModified) {
            if(!this.isCancelled() && playlistModified && Podcast19864.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast19864.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        /**
         * Resolves the entry's file name through the cache service; a null or empty name counts as
         * not on disk.
         */
        private boolean isFileOnDisk(String cachePath) {
            return this.cacheService != null && cachePath != null && cachePath.length() > 0 && (new File(this.cacheService.getFilePath(cachePath))).exists();
        }
    }

/**
 * Dismisses progress dialog 3 and shows a long unable_to_get_track_info toast for the owning
 * activity.
 */
static final class TrackInfoErrorRunnable implements Runnable {

	@Override
	public void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Podcast19864 owner;

	TrackInfoErrorRunnable(Podcast19864 podcast1964)
	{
		owner = podcast1964;
	}
}

/**
 * Listener for the remote stream fetch. Stats go to showTrackInfo, which posts its work to the UI
 * handler.
 */
static final class TrackInfoFetchListener implements com.mivorio.dev476632.app434497.RemoteTrackInfoTask.FetchListener {

	@Override
	public void onFetched(ListenerStats listenerStats)
	{
		owner.showTrackInfo(item, listenerStats);
	}

	/**
	 * Errors -3 and -1 record the reported string in lastBadHtml, which onPrepareDialog compares
	 * with the next stream URI to skip fetching again; other codes change nothing.
	 */
	@Override
	public void onError(String html, int errorCode)
	{
		if (errorCode == -3 || errorCode == -1)
		{
			owner.lastBadHtml = html;
		}
	}

	final Podcast19864 owner;
	final AudioItem item;

	TrackInfoFetchListener(Podcast19864 podcast1964, AudioItem audioitem)
	{
		owner = podcast1964;
		item = audioitem;
	}
}

/**
 * Fills the info fields from a fetched TrackInfo, or blanks them when it is null, takes title and
 * description from the item, and shows dialog 2. Dialog 3 is dismissed and the request cleared
 * first. Dialog 2 is removed before showDialog, so it is rebuilt for the new content.
 */
static final class TrackInfoReadyListener implements TrackInfoListener {

	@Override
	public void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		TrackInfo tempInfo = trackinfo;
		owner.trackInfoTitle = item.title;
		if (tempInfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

	final Podcast19864 owner;
	final AudioItem item;

	TrackInfoReadyListener(Podcast19864 podcast1964, AudioItem audioitem)
	{
		owner = podcast1964;
		item = audioitem;
	}
}

/**
 * Same sequence as TrackInfoReadyListener but with no TrackInfo, so only the title and description
 * are shown.
 */
static final class ShowTrackInfoRunnable implements Runnable {

	@Override
	public void run()
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Podcast19864 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Podcast19864 podcast1964, AudioItem audioitem)
	{
		owner = podcast1964;
		item = audioitem;
	}
}
}
