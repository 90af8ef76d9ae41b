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
 * Acts as the click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener, so every row action comes back through onEpisodeClick,
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Podcast16215 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Managed dialog ids passed to showDialog and removeDialog. The metadata id shows a progress
     * dialog, and preparing that dialog is what starts the fetch. The info id shows the result.
     */
    private final static int TRACK_INFO_DIALOG = 2;
    private final static int TRACK_INFO_GET_METADATA_DIALOG = 3;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable
     * delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Static switch read only in onCreateItemContextMenu, where it gates the "download and play"
     * and "download" entries for remote, uncached items.
     */
    private static boolean cacheOptionsEnabled = true;
    /**
     * Mirrors the text last put in the title area by setStatusText, so onSaveInstanceState can
     * save it and onCreate can show it again.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    /**
     * Passed to AppUtils.getAppName when a share text has to fall back to the app name; it stays
     * -1 in this code.
     */
    int analyticsId = -1;
    /**
     * Re-read from PodcastPreferences at each onStart.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect.
     * serviceStartRequested is true from the moment a bind is requested. Together they stop
     * onStart and playTrack from binding twice while a connection is still pending, and onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Same role as serviceStartRequested, but for the cache service binding; onStop clears it
     * together with cacheBound.
     */
    private boolean cacheStartRequested;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the track files describe a playlist the manager must load or expand rather than
     * one built in place. It is saved with the instance state, makes onStop save the playlist, and
     * makes onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * When set and autoPlayTrack is -1, track 0 is played once the service is connected or the
     * list is refreshed. onCreate always clears it, so only those later paths could act on it.
     */
    private boolean autoStartPending;
    /**
     * Holds the most recently started reconcile task. Each start replaces the reference, and
     * onStop cancels whichever task is held at that moment.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean retainingInstance;
    /**
     * These three flags gate context-menu groups 1 to 3 (ringtone, notification, alarm). While one
     * is false, picking its entry is consumed without action.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled adds the per-row share entry and allows its handling. shareMenuEnabled keeps
     * the toolbar share item, which otherwise is removed from the menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * refreshItem is the toolbar refresh item whose action view is expanded while the playlist is
     * being expanded. refreshInProgress means a spinner start is still owed because the item did
     * not exist yet. refreshAvailable decides whether the refresh item stays in the menu at all.
     */
    private MenuItem refreshItem;
    private boolean refreshInProgress;
    private boolean refreshAvailable;

    private int toolbarSwatch;
    private int unusedFlagsA = -536870913;
    private int unusedFlagsB = -536870913;
    /**
     * True between the cache service connecting and onStop or a disconnect. cacheService is
     * cleared alongside it in onStop.
     */
    private boolean cacheBound;
    /**
     * Set right before the info dialog is shown and cleared by its OK button or by cancelling.
     * onPrepareDialog fills the views only while it is true, and it survives recreation through
     * the saved state.
     */
    boolean showingTrackInfo;
    /**
     * The inflated info dialog layout. onPrepareDialog reads it to fill sections, and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description, restored by a post after the dialog is laid out.
     * showTrackInfo sets it back to 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog. Each empty or null value hides its heading, divider and text
     * view in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog for the metadata dialog, saved
     * across recreation, and cleared when a result arrives, on an asset open failure, or on
     * cancel.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task of any of the three kinds. It is cancelled in onDestroy or when the
     * progress dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by TrackInfoFetchListener.onError for error codes -3 and -1. isNewErrorHtml compares
     * a live stream's URI against it, and when they are equal no remote fetch starts.
     */
    volatile String lastErrorHtml;
    /**
     * Ringtone request held across the permission steps: group 1, 2 or 3 picks ringtone,
     * notification or alarm, and position is the row. -1 means nothing is pending. The group also
     * serves as the runtime permission request code.
     */
    private int pendingGroup = -1;
    private int pendingPosition = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh launch.
     * It is consumed once, either by the audio service connection or by refreshList, whichever
     * runs first with both a playlist and a service, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheSnapshot;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Current phase of the blink. It starts false, so the first run hides the time view and later
     * runs alternate.
     */
    private boolean blinkVisible = false;

    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;


    /**
     * Created while the activity is constructed on the main thread, so every Runnable posted to it
     * runs on the UI thread. Fetch results go through it before any dialog is touched.
     */
    private final Handler mainHandler = new Handler();
    /**
     * A single Toast reused by setShuffleMode and setRepeatMode, so quick repeated toggles replace
     * its text instead of queuing several toasts.
     */
    private Toast toast = null;

    // Toggles the visibility of the current time view on every run.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // blinkVisible is read before it is flipped. From the initial false value, the
                // runs go invisible, visible, invisible and so on. The runnable does nothing while
                // the view reference is null.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast16215_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The base activity reads these class names from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wraps the play intent in a service PendingIntent with flags 0. The caller supplies the
     * request code, and case 11 of onContextItemSelected takes a fresh one from
     * RequestCodes.next() so that PendingIntents for different rows stay distinct.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String nowPlayingText, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, nowPlayingText);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService. It carries the track index, player type 2, the
     * playlist id when a playlist is given, the manager prefix, the title only when it is
     * non-empty, and a nested PendingIntent that asks the playlist manager to load the saved
     * playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String nowPlayingText) {
        Intent playIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
        // With a null playlist the id extra is left out entirely, rather than being put in as a
        // null value.
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_MANAGER_PREFIX", Podcast16215_PlaylistManager.getPlaylistManagerPrefix());
        if (nowPlayingText != null && !nowPlayingText.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev476632.app434497.extra.TITLE", nowPlayingText);
        }
        Intent loadPlaylistIntent = Podcast16215_PlaylistManager.createLoadIntent(context, "Podcast16215_playlist.json");
        // The nested load request also gets its own request code from RequestCodes.next(), so it
        // is not matched to an earlier PendingIntent that has the same intent.
        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0);
        playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

        return playIntent;
    }

    /**
     * Builds the share text for one item, wrapped in the listening_to string. With a title, the
     * text is the title, then an optional parenthesised album, artist and date in that order, then
     * a space and the URI. Example: title "Ep 4", artist "Ann", no album or date gives "Ep 4 (Ann)
     * <uri>". Without a title only the URI is used, and a null item gives an empty argument.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String trackName = audioItem.title;
            if (trackName != null && trackName.length() > 0) {
                text = trackName;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.date;
                // A field counts as present only when it is non-null and non-empty, so an empty
                // album is treated the same as a missing one.
                boolean gotAlbum = album != null && album.length() > 0;
                boolean gotArtist = artist != null && artist.length() > 0;
                boolean gotYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or date is
                // present, so a title-only item gets no empty "()".
                if (gotAlbum || gotArtist || gotYear) {
                    text += " (";
                    Date date;
                    if (gotAlbum) {
                        text += album;
                        if (gotArtist) {
                            text += ", " + artist;
                        }
                        if (gotYear) {
                            // The date string goes through DateParser.parse, and the result is
                            // formatted with the locale's abbreviated month, for example a short
                            // form such as "Jan 5, 2021". The returned date is used without a null
                            // check.
                            date = DateParser.parse(year);
                            text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (gotArtist) {
                        text += artist;
                        if (gotYear) {
                            date = DateParser.parse(year);
                            text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (gotYear) {
                        date = DateParser.parse(year);
                        text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    text += ")";
                }
                // text already holds at least the title here, so the URI is always appended after
                // a single space.
                text = (text.length() > 0 ? text + " " : text) + audioItem.uri;
            } else {
                String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Carries a ringtone request past the runtime storage permission. The request is recorded
     * first so the later callbacks can use it. Without the permission, the user is asked, with a
     * rationale dialog first when the platform says one is needed. With the permission, the group
     * is mapped to a RingtoneManager type and setAsRingtone runs at once.
     */
    private void handleStoragePermissionResult(int group, int position) {
        this.pendingGroup = group;
        this.pendingPosition = position;

        int checkPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (checkPermission != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, OK requests the permission, while Cancel or dismissing the
            // dialog clears the pending request so no later callback acts on it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the group just stored (1 to 3).
                                        // onRequestPermissionsResult switches on it and reads the
                                        // row from pendingPosition.
                                        ActivityCompat.requestPermissions(
                                                Podcast16215.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingGroup
                                        );
                                        break;
                                    default: {
                                        Podcast16215.this.pendingGroup = -1;
                                        Podcast16215.this.pendingPosition = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Podcast16215.this.pendingGroup = -1;
                                Podcast16215.this.pendingPosition = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        group
                );
            }
        } else {
            int type;
            // Only groups 1 to 3 lead to setAsRingtone; any other group does nothing. The pending
            // request is cleared in every case of this granted branch.
            switch (group) {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtone(position, type);
                    break;
                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone(position, type);
                    break;
                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    setAsRingtone(position, type);
                    break;
                default:
                    break;
            }
            this.pendingGroup = -1;
            this.pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * its MAX_AGE_MILLISECS extra. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast16215.PlaylistManager.action.LOAD", null, this, Podcast16215_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast16215_playlist.json");
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Binding to the audio service ends here. The service is read from the binder's reference, the
     * playlists are reconciled, a cache reconcile starts, and any pending auto-play runs last,
     * after the service already holds this playlist.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service holding an equal, non-empty playlist is adopted: this screen switches
                // to the service's instance so its current index and state show in the list. A
                // missing or empty service playlist is replaced by ours. A different, non-empty
                // playlist is left untouched, so playback of another playlist goes on.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // An explicit track index wins over the generic start, which plays index 0. Both
                // flags are cleared so the start happens once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }
            // Makes onPrepareOptionsMenu run again, so the "go to current track" item can appear
            // now that a service is bound.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, the shared cache file is selected as active and this
     * screen's own cache file is preloaded. The adapter then gets the cache so rows can show
     * download state, and a reconcile task starts.
     */
    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.preloadFile("Podcast16215_cache.dat");
            // Playback from the cache is switched on only when the service already plays a
            // playlist equal to ours.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setUseCache(true);
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        // Both the snapshot and the adapter's cache are dropped, so rows stop reading a service
        // that is gone. The adapter's setCache is given a null CacheSnapshot.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    // Drops the finished info request, so onDestroy does not cancel it.
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }

    // New info text is shown from its top.
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // The info dialog is built anew by the next showDialog.
    void prepareTrackInfoDialog() {
        removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * Delivers a track-info result, with null or ListenerStats.empty() meaning there are no stats.
     * The pending fetch is forgotten at once. The dialog work is posted to the main thread: the
     * progress dialog is removed, the info fields are filled, and the info dialog is shown.
     * Artist, album and year are always blanked here, so only title, stats and description can
     * appear.
     */
    void showTrackInfo(AudioItem audioItem, ListenerStats stats) {
        trackInfoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            final AudioItem item = audioItem;
            final ListenerStats trackStats = stats;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_GET_METADATA_DIALOG);
                    String shoutcastInfo = "";
                    // ListenerStats.empty() is compared by identity. A null or none value means no
                    // stats section. With a song title the dialog title is the item title, two
                    // line breaks, then the song title, e.g. "T", blank line, "S".
                    if (trackStats != null && trackStats != ListenerStats.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (trackStats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + trackStats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stats text has five lines joined by the platform line separator:
                        // online or offline depending on whether status is non-zero, current and
                        // unique listeners, peak listeners, maximum listeners, and bitrate.
                        shoutcastInfo = getString(trackStats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, trackStats.currentListeners, trackStats.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, trackStats.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, trackStats.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, trackStats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Must be true before showDialog, because onPrepareDialog fills the views only
                    // while the flag is set.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. The result code is ignored and the permission is checked
     * again. If writing is allowed now and a request is pending, it moves on to the storage
     * permission step; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingGroup != -1 && pendingPosition != -1) {
                    handleStoragePermissionResult(pendingGroup, pendingPosition);
                }
            } else {
                pendingGroup = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button id. Back or a touch
     * outside the dialog reaches cancelListener instead, and callers use it to clear the pending
     * request.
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
     * requestCode is the ringtone group used when the permission was requested. A grant runs
     * setAsRingtone with the stored row. A denial or an empty result does nothing. The pending
     * request is cleared afterwards in every case, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int type;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtone(pendingPosition, type);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone(pendingPosition, type);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_ALARM;
                    setAsRingtone(pendingPosition, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingGroup = -1;
        pendingPosition = -1;
    }

    /**
     * Moves the seek bar and time label to the service's position and repeats every 1000 ms
     * through the seek bar's handler, but only while the service is playing. A position of -1 is
     * written to the bar unchanged, and the label then shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getPosition();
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
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The title view is looked up lazily because playTrack and onStop drop the reference. The text
     * is also kept in statusText so it survives recreation.
     */
    private void setStatusText(String errorMessage) {
        statusText = errorMessage;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(errorMessage);
        }
    }

    /**
     * Starts playback of one row. The local current index is set first. Nothing more happens
     * unless both the adapter's item and the service exist. PLAY is sent with startService, so
     * playback does not depend on the binding, and the service is bound only if it is not bound
     * already.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null) {
                // Resumes from stored progress. For example, a stored value of 90000 becomes
                // SEEK_TO 90000. A negative value adds no extra.
                int seekToPosition = cacheService.getProgress(audioItem.uri);
                if (seekToPosition >= 0) {
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", seekToPosition);
                }
            }
            startService(intent);
            // Forces the next setStatusText to look the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist.
     * STATE_CHANGED redraws the rows, POSITION_CHANGED moves the seek bar and time label, and
     * ERROR puts a non-null message into the title area. NOW_PLAYING_TEXT_CHANGED and
     * TRACK_CHANGED match but do nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(intentAction)) {
                intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // Updates are skipped while seekBar is null; onStop sets it to null.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
            } else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Handles cache broadcasts without checking which playlist is playing. STATUS_CHANGE redraws
     * the rows. DELETED for a URI found in this playlist shows a toast. LOADED for one of this
     * screen's two cache files starts a reconcile and redraws. ERROR shows a non-empty message.
     * CANCELLED does nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(intentAction) ||
                    "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fileName);
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && playlist != null) {
                    int trackIndex = playlist.indexOfUri(fileName);
                    if (trackIndex != -1) {
                        Toast.makeText(Podcast16215.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                // Only the shared cache file and this screen's own cache file count; loads of any
                // other cache file are ignored.
                if (fileName != null && (fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast16215_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast16215.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist while keeping the screen's
     * repeat and shuffle modes, sync it to the service, and refresh the list. LOADED also saves
     * it, and EXPANDED also stops the refresh spinner. NOT_LOADED falls back to expanding from
     * resources. An ERROR whose status is ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.Podcast16215.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the playlist field is replaced, so it compares the service
                // against the old playlist. A service with no playlist counts as playing this one.
                boolean playingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Both modes are read before the swap, so they come from the old playlist.
                // getShuffleMode looks at the playlist field first.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast16215_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist keeps the current repeat and shuffle modes, not
                    // whatever was stored with it.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    // Only the LOADED path saves straight away. Expansion is requested with
                    // SAVE_AFTER_EXPANDING set, so the manager saves that result itself.
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev476632.app434497.Podcast16215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev476632.app434497.Podcast16215.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast16215_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev476632.app434497.Podcast16215.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev476632.app434497.Podcast16215.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorStatus);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                        }
                        break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for RINGTONE_SET and ERROR; both branches take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Reconciles cache state on a background thread and returns whether anything changed, so
     * onPostExecute can redraw the list. It copies the cache and audio services into locals at the
     * start. It takes one of two paths, depending on whether an audio service is present.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean fileChanged = false;
            AudioCacheService cacheService = Podcast16215.this.cacheService;
            AudioService audioService = Podcast16215.this.audioService;
            // Without a playlist or a bound cache service, nothing is reconciled and false is
            // returned.
            if (playlist != null && cacheService != null) {
                // Without available external storage, no file counts as present. Kept items then
                // lose their keep flag, and downloaded items are reset to NONE.
                boolean allowUseOfStorage = StorageUtils.isExternalStorageAvailable();
                boolean allowDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // isCurrentTrack is only used together with isPlayingThisPlaylist, so when
                    // another playlist is playing, the empty placeholder never changes a state by
                    // itself.
                    AudioItem currentlyPlaying = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = playlist.size();
                    for (int i = 0; i < numTracks; i++) {
                        // Checked for each track, so the cancel(true) in onStop stops the loop at
                        // the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fileName = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentlyPlaying);
                            if (cacheService.hasCacheItem(fileName)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fileName);
                                // Disk rules: a kept item whose file is missing loses its keep
                                // flag. A DOWNLOADED item that is not kept becomes kept if its
                                // file exists, and otherwise is reset to NONE; that case always
                                // counts as a change.
                                if (cacheItem.keepOnDisk) {
                                    boolean mediaPresent = false;
                                    if (allowUseOfStorage && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(cacheService.getFilePath(cacheItem.fileName));
                                        mediaPresent = file.exists();
                                    }
                                    if (!mediaPresent) {
                                        cacheService.setKeepOnDisk(fileName, false);
                                        fileChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean mediaPresent = false;
                                    if (allowUseOfStorage && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(cacheService.getFilePath(cacheItem.fileName));
                                        mediaPresent = file.exists();
                                    }
                                    if (mediaPresent) {
                                        cacheService.setKeepOnDisk(fileName, true);
                                    } else {
                                        cacheService.setState(fileName, CacheItem.CacheState.NONE);
                                    }
                                    fileChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Example: a QUEUED remote episode that is not a live stream is
                                // started with startDownload while downloads are allowed. A queued
                                // live stream stays queued.
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        cacheService.startDownload(audioItem.uri, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // An item still marked PLAYING or STREAMING is set to STOPPED
                                    // unless it is the current track of the playlist the service
                                    // is playing.
                                    if (!isPlayingThisPlaylist || !isCurrentTrack) {
                                        cacheService.setState(fileName, CacheItem.CacheState.STOPPED);
                                        fileChanged = true;
                                    }
                                }
                            }
                            // The current track's state is then copied from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused. Other service states
                            // leave it unchanged.
                            if (isPlayingThisPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    fileChanged = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(fileName, CacheItem.CacheState.PAUSED);
                                    fileChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Path taken when no audio service is bound: only the disk rules apply. The
                    // continue statements skip the change flag when a kept file exists or the item
                    // is not DOWNLOADED; every other path counts as a change.
                    int numTracks = playlist.size();
                    for (int i = 0; i < numTracks; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fileName = audioItem.uri;
                            if (cacheService.hasCacheItem(fileName)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fileName);
                                if (cacheItem.keepOnDisk) {
                                    boolean mediaPresent = false;
                                    if (allowUseOfStorage && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(cacheService.getFilePath(cacheItem.fileName));
                                        mediaPresent = file.exists();
                                    }
                                    if (mediaPresent) {
                                        continue;
                                    } else {
                                        cacheService.setKeepOnDisk(fileName, false);
                                    }
                                } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                } else {
                                    boolean mediaPresent = false;
                                    if (allowUseOfStorage && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(cacheService.getFilePath(cacheItem.fileName));
                                        mediaPresent = file.exists();
                                    }
                                    if (mediaPresent) {
                                        cacheService.setKeepOnDisk(fileName, true);
                                    } else {
                                        cacheService.setState(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                fileChanged = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = Podcast16215.this.cacheService;
            }
            return fileChanged;
        }

        @Override
        protected void onPostExecute(Boolean fileChanged) {
            // Redraws only when the task was not cancelled and reported a change.
            if (!isCancelled() && fileChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Opens the episode screen for a row; negative positions are ignored. The playlist is handed
     * over through the manager's static current playlist, not through the intent, and the launch
     * goes to AdLoader.showInterstitial wrapped in an ActivityLauncher instead of being started
     * directly.
     */
    @Override
    public final void onEpisodeClick(int groupPosition) {
        if (groupPosition < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast16215_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", groupPosition);
        Podcast16215_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place. The callers first
     * assign the loaded playlist to the field, so the parameter and this.playlist are the same
     * object. A service holding a different playlist is left untouched.
     */
    private void updateServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Finds the service's current item in the new list. The service playlist's own
                    // index is used if it still points at that item; otherwise the item is looked
                    // up, with a URI match as fallback. Example: index 3 no longer holds the
                    // current item, indexOf finds it at 5, so 5 becomes current.
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    boolean areEqual = serviceTrackIndex != -1 ? AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem()) : false;
                    if (!areEqual) {
                        serviceTrackIndex = -1;
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            serviceTrackIndex = playlist.indexOf(currentTrack);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = playlist.indexOfUri(currentTrack.uri);
                            }
                        }
                    }
                    // The found index is applied only if it is valid for the new list; -1 leaves
                    // the current index as it is.
                    if (playlist.isValidIndex(serviceTrackIndex)) {
                        playlist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // The playlist takes the service's playback state; onCreateItemContextMenu reads
                // that state for the play, pause and stop entries.
                playlist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * Builds a row's context menu. Each entry's group id is the action code and its item id is the
     * row position, and onContextItemSelected reads both back. Without a cache service only the
     * share entry can appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int groupPosition) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(groupPosition)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(groupPosition);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (cacheService != null) {
            boolean isCurrentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentItem = isCurrentPlaylist && playlist.isCurrentIndex(groupPosition);
            // First branch: remote, non-live items whose audio is not cached get download, stream
            // and transport entries. The other branch covers local, live or cached items.
            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream() && !cacheService.isCacheAvailable(audioItem.uri)) {
                String fileName = audioItem.uri;
                if (cacheOptionsEnabled) {
                    boolean canDownload = false;
                    if (cacheService != null) {
                        CacheItem.CacheState state = cacheService.getState(fileName);
                        // Example: in STREAMING, canDownload is true but "download and play" is
                        // hidden, so only "download" is offered. In QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING, neither is offered.
                        canDownload = state != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                    }
                    if (canDownload) {
                        boolean isStreaming = cacheService.getState(audioItem.uri) == CacheItem.CacheState.STREAMING;
                        if (!isStreaming) {
                            menu.add(11, groupPosition, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, groupPosition, 0, R.string.audio_context_menu_download);
                    }
                }
                boolean isDownloading = false;
                if (cacheService != null && cacheService.getState(fileName) == CacheItem.CacheState.DOWNLOADING) {
                    isDownloading = true;
                }
                // Cancel is offered only while the item is actively DOWNLOADING.
                if (isDownloading) {
                    menu.add(13, groupPosition, 0, R.string.audio_context_menu_cancel_download);
                }

                // Streaming is offered in any state except STREAMING, DOWNLOADING, DOWNLOADED and
                // PLAYING, so a QUEUED item can still be streamed.
                boolean canStream = false;
                if (cacheService != null) {
                    CacheItem.CacheState state = cacheService.getState(fileName);
                    canStream = state != CacheItem.CacheState.STREAMING
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;
                }
                if (canStream) {
                    menu.add(14, groupPosition, 0, R.string.audio_context_menu_stream);
                }

                boolean isCurrent = false;
                if (isCurrentItem && audioService.isPlaying()) {
                    isCurrent = true;
                }
                if (isCurrent) {
                    menu.add(16, groupPosition, 0, R.string.audio_context_menu_pause);
                }

                // Stop is offered for the current item while it plays or is paused, plus rewind
                // once its position is past 0. Any other row gets rewind only when the cache holds
                // progress greater than 0.
                if (isCurrent || (isCurrentItem && audioService.isPaused())) {
                    menu.add(17, groupPosition, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, groupPosition, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(audioItem.uri) > 0) {
                    menu.add(18, groupPosition, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // Uses the playlist's stored playback state. Play is shown unless this row is
                // current and Playing. Pause is shown for Playing or Preparing, and stop for any
                // state except Stopped.
                AudioService.PlaybackState state = playlist.state;
                if (!isCurrentItem || state != AudioService.PlaybackState.Playing) {
                    menu.add(15, groupPosition, 0, R.string.audio_context_menu_play);
                }
                if (isCurrentItem) {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        menu.add(16, groupPosition, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(17, groupPosition, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, groupPosition, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(audioItem.uri) > 0) {
                    menu.add(18, groupPosition, 0, R.string.audio_context_menu_rewind);
                }

                // Delete is offered only when the item's audio is in the cache.
                if (audioItem != null && cacheService.isCacheAvailable(audioItem.uri)) {
                    menu.add(19, groupPosition, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        if (shareEnabled) {
            menu.add(4, groupPosition, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Picks the shuffle mode from the playlist first, then from the service, and falls back to
     * SEQUENTIAL. The local starts as null, so the null check always passes. A playlist whose
     * shuffleMode is null returns null.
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
     * Sets the mode on the playlist field only. A non-empty message is shown in the shared toast,
     * replacing its previous text.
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
     * Applies the repeat mode to the service and the playlist, then stores its enum name under
     * REPEAT_MODE in a named private preferences file. commit writes synchronously. An optional
     * message is shown in the shared toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev476632.app434497.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Scrolls to the row index saved by saveListState, or to 0 when nothing is saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only updates its playlist and cache, so list
     * state is kept. The saved scroll position is restored, and any pending auto-play is then
     * handled once both a playlist and a service exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    playlist, cacheService,
                    R.layout.podcast_list_row_podcast16215));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist. Example: the service is playing
                // another playlist, so there is no start, but the pending flags are still cleared
                // below.
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoStartPending = false;
            } else if (autoStartPending) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
                    playTrack(0);
                }
                autoStartPending = false;
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected void onUserLeaveHint() {}

    /**
     * Sets up the list, restores saved dialog, status and refresh state, reads the auto-play
     * request only on a fresh launch, and then chooses the playlist source: a manager load for
     * expandable playlists, or an in-place build from resource arrays. Binding the services waits
     * for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast16215_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Row changes do not alter the RecyclerView's own size, so adapter updates skip a full
        // relayout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean loadingTrackInfo = false;
        if (savedInstanceState != null) {
            boolean savedValue = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedValue;

            // These keys match the ones written in onSaveInstanceState.
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a fetch was running, which later picks the zero max age
            // for the playlist load.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                loadingTrackInfo = true;
            }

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

            // Restored so onCreateOptionsMenu can start the spinner once the refresh item exists.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only when there is no saved state, so recreating the
        // activity does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoStartPending = false;

        // When the manager is idle, this screen picks the source itself. When it is already
        // loading or expanding, its coming broadcast will deliver the playlist; only a fresh
        // launch recomputes expandability, and the spinner is started while it expands.
        if (!Podcast16215_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast16215_track_types,
                    R.array.Podcast16215_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                boolean firstLoad = !showingTrackInfo && !loadingTrackInfo;
                // 60 * 60 * 1000 * 24 = 86,400,000 ms, one day, when no info dialog is being shown
                // or fetched. Otherwise 0 is passed as the maximum age.
                loadPlaylist(firstLoad ? 60 * 60 * 1000 * 24 : 0);
            } else {
                // The non-expandable path builds the playlist from the four resource arrays at
                // once. In onCreate both the playlist field and the service are still null, so
                // getShuffleMode gives SEQUENTIAL. Repeat starts OFF.
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.name = "Podcast16215/podcast_playlist_38";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Podcast16215_track_files,
                        R.array.Podcast16215_track_titles,
                        R.array.Podcast16215_track_descriptions,
                        R.array.Podcast16215_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = "com.mivorio.dev476632.app434497.Podcast16215_Episode";
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast16215_track_types,
                        R.array.Podcast16215_track_files);
                refreshAvailable = playlistExpandable;
            }
            if (Podcast16215_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }

        // The volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Binds the audio service, and starts and binds the cache service, each guarded against double
     * requests. The four local-broadcast receivers are registered only if not already present.
     * onStop reverses each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            // The audio service is only bound here, with a START action. PLAY intents sent by
            // startService later are what start it.
            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStartRequested) {
            cacheStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. BIND_WAIVE_PRIORITY keeps the binding from raising the service's importance
            // to this activity's level.
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
        } else if (cacheBound && cacheService != null) {
            // Already bound: only the active and preloaded cache files are selected again.
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.preloadFile("Podcast16215_cache.dat");
        }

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
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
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

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.Podcast16215.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.Podcast16215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.Podcast16215.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.Podcast16215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.Podcast16215.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the reconcile, and unbinds
     * audio. It then detaches the cache from the adapter, asks for a cache save, unbinds the
     * cache, unregisters all four receivers, drops view references and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast16215_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
        // Runs before the unbind below clears cacheService, so the save request still receives the
        // service.
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheStartRequested = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;

        // Dropping seekBar makes later POSITION_CHANGED broadcasts and progress updates skip the
        // seek bar.
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Cancels an in-flight info fetch so its result does not reach a destroyed activity, then
     * clears the references.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Creates the managed dialogs. The info dialog keeps its inflated view in trackInfoView, and
     * OK or cancel clear showingTrackInfo. Cancelling the progress dialog cancels the running
     * fetch and removes the dialog, but only when a task is held.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case TRACK_INFO_GET_METADATA_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_GET_METADATA_DIALOG);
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
     * Fills the managed dialogs each time they are shown. The info dialog shows five sections, and
     * any empty value hides its heading, divider and text. Preparing the progress dialog starts
     * the actual fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title falls back to the track_has_no_title string.
                    String title = trackInfoTitle;
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                String artist = trackInfoArtist;
                if (artist != null && artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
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
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                String album = trackInfoAlbum;
                if (album != null && album.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(album);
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
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                String year = trackInfoYear;
                if (year != null && year.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(year);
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
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                String shoutcast = trackInfoShoutcast;
                if (shoutcast != null && shoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(shoutcast);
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
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                String description = trackInfoDescription;
                if (description != null && description.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(description);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has been laid out; at
                            // that point the saved offset can be reached.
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
        } else if (id == TRACK_INFO_GET_METADATA_DIALOG) {
            // The fetch kind depends on the item. A live stream gets a remote stats request, an
            // asset is read through its file descriptor, and anything else has its stream metadata
            // read. A null pending item removes the dialog and shows a toast instead.
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream is queried for listener stats only when its URI differs from
                // lastErrorHtml. For a matching URI the dialog opens at once with
                // ListenerStats.empty().
                if (item.type.isLiveStream()) {
                    if (isNewErrorHtml(item.uri)) {
                        pendingItem = item;
                        RemoteTrackInfoTask.FetchListener listener = new TrackInfoFetchListener(this, item);
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        // The task gets the item's URI. Its listener passes stats to
                        // showTrackInfo, or records an error string.
                        remoteTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener listener = new TrackInfoDialogListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoLoader assetLoader = new AssetInfoLoader(listener);
                        trackInfoTask = assetLoader;
                        try {
                            String audioFileName = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // The playlist folder, when non-empty, is prefixed to the asset name.
                            // Example: folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3".
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                audioFileName = audioFolder + "/" + audioFileName;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(audioFileName);
                            assetLoader.execute(assetFileDescriptor);
                        } catch (IOException e1) {
                            // On an open failure the task is dropped, and showTrackInfo is posted
                            // with null stats, so the info dialog still opens with the title and
                            // description.
                            e1.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Neither a live stream nor an asset: metadata is read from the URI by
                        // StreamMetadataTask.
                        StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            } else if (mainHandler != null) {
                // A show request with no pending item removes the progress dialog and replaces any
                // current toast with an unable-to-show message.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_INFO_GET_METADATA_DIALOG);
                        if (toast != null) {
                            toast.cancel();
                        }
                        toast = Toast.makeText(Podcast16215.this, R.string.unable_to_show_track_info, Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
            }
        }
    }

    /**
     * Saves the dialog, fetch, status and refresh state read back in onCreate. The scroll offset
     * is taken from the live view only while the info dialog is showing; otherwise the key is not
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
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
    public void onPause() {
        super.onPause();

        // Stores the first fully visible row, the playback state and the current track in the
        // activity's private preferences before the screen is left.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Sets retainingInstance when the framework asks for an object to carry across a configuration
     * change; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For expandable playlists, what happens depends on the manager's last status: EXPANDED
     * expands again, SAVED reloads with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus playlistStatus = Podcast16215_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(60 * 60 * 1000 * 24);
            }
        }
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid row with an item, an item that is not
     * a live stream, and telephony when the type is a ringtone. Each failure shows a toast and
     * returns. When all pass, SetRingtoneService is started with the item, the playlist folder and
     * the type.
     */
    private void setAsRingtone(int episodeIndex, int type) {
        boolean mounted = isExternalStorageMounted();
        if (!mounted) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist.isValidIndex(episodeIndex)) {
            audioItem = playlist.getItem(episodeIndex);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone type needs a phone; notification and alarm sounds are allowed on
        // devices without one.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * The intent carries only the file name. The playlist itself reaches the manager through the
     * static setCurrentPlaylist, so that call must come before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast16215.PlaylistManager.action.SAVE", null, this, Podcast16215_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast16215_playlist.json");
        Podcast16215_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onToolbarSwatchReady(int rgbForColor, int labColor) {
        // -1 is treated as no color, so the previous swatch is kept.
        if (rgbForColor != -1) {
            toolbarSwatch = rgbForColor;
        }
    }

    /**
     * Inflates the list menu. The share item is either pinned to the toolbar with an icon or
     * removed. The refresh item is either kept and captured in refreshItem, or removed with the
     * reference cleared. A spinner start that was owed earlier is performed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int shareIcon = R.drawable.ic_share_black_24dp;
                    shareItem.setIcon(shareIcon);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshAvailable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                updateRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * "Go to current track" is visible only when the service is bound, plays a playlist equal to
     * ours, and the playlist has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int servicePlaylistIndex = playlist.getCurrentIndex();
                visible = isPlayingThisPlaylist && servicePlaylistIndex != -1;
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An intent built by a case is started once after the switch; only "go to current track" and
     * preferences build one. Repeat and shuffle cases count as handled only when a playlist
     * exists, so otherwise super gets the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent = null;
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                boolean okToSwitch = false;
                if (playlist != null && audioService != null) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int servicePlaylistIndex = playlist.getCurrentIndex();
                    okToSwitch = isPlayingThisPlaylist && servicePlaylistIndex != -1;
                    if (okToSwitch) {
                        intent = new Intent(this, Podcast16215_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", servicePlaylistIndex);
                        Podcast16215_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (!okToSwitch) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
            }
            break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    handled = true;
                }
            }
            break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    handled = true;
                }
            }
            break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Saves the scroll position first, then asks the manager to expand again; the result
            // arrives as PLAYLIST_EXPANDED or ERROR.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share: {
                String text = "";
                boolean isPlayingThisPlaylist = false;
                // Any active service counts here, whichever playlist it plays. Its now-playing
                // text is used unless it equals the no_track string, followed by the current
                // item's URI.
                if (audioService != null && audioService.isActive()) {
                    isPlayingThisPlaylist = true;
                }
                if (isPlayingThisPlaylist) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                // When no other text is available, the share text is the listening_to string with
                // the app name.
                if (text.length() == 0) {
                    String displayMessage = AppUtils.getAppName(this, analyticsId);
                    text = getString(R.string.listening_to, displayMessage);
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                startActivity(shareIntent);
                handled = true;
            }
            break;
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                handled = true;
            }
            break;
            default:
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
        return handled ? true : super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the current index, or 0 with no playlist. Previous and next go to the service
     * only while it plays this playlist; otherwise they move only the local index and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEvent();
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. A missing playlist or
                // a null mode counts as OFF, so the first tap sets ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reads back the encoding from onCreateItemContextMenu: the item id is the row position and
     * the group id is the action. Every known group returns true even when its guard blocks the
     * action; unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;
        int groupPosition = menuItem.getItemId();
        if (groupPosition != -1) {
            switch (menuItem.getGroupId()) {
                case 1: {
                    if (ringtoneAllowed) {
                        // Ringtone flow: with write-settings access the request goes to the
                        // storage permission step; without it the user is sent to the system
                        // settings screen, and onActivityResult resumes the request from there.
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            handleStoragePermissionResult(1, groupPosition);
                        } else {
                            requestWriteSettingsPermission(1, groupPosition);
                        }
                    }
                    handled = true;
                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            handleStoragePermissionResult(2, groupPosition);
                        } else {
                            requestWriteSettingsPermission(2, groupPosition);
                        }
                    }
                    handled = true;
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            handleStoragePermissionResult(3, groupPosition);
                        } else {
                            requestWriteSettingsPermission(3, groupPosition);
                        }
                    }
                    handled = true;
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        String text = "";
                        boolean okToShare = false;
                        // The shared text is the same one buildNowPlayingText produces for that
                        // row. A missing playlist or item gives a toast and nothing is shared.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(groupPosition);
                            if (audioItem != null) {
                                text = buildNowPlayingText(audioItem);
                                okToShare = true;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (okToShare) {
                            if (text.length() == 0) {
                                String displayName = AppUtils.getAppName(Podcast16215.this, analyticsId);
                                text = getString(R.string.listening_to, displayName);
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                case 6: { // Show track info
                    boolean okToShow = false;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(groupPosition);
                        if (audioItem != null) {
                            // Recording the item before showDialog matters, because
                            // onPrepareDialog reads pendingItem to choose and start the fetch.
                            pendingItem = audioItem;
                            okToShow = true;
                        }
                    }
                    if (okToShow) {
                        showDialog(TRACK_INFO_GET_METADATA_DIALOG);
                    }
                    handled = true;
                    break;
                }
                // Download and play: a play PendingIntent for this row goes along with the
                // download. A bound cache service is called directly; otherwise a DOWNLOAD intent
                // starts the service with the same autoplay extras.
                case 11: { // Download and play
                    boolean okToDownload = false;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(groupPosition);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist, groupPosition, audioItem.title, requestCode);
                            if (autoPlayIntent != null) {
                                okToDownload = true;
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    if (okToDownload) {
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    handled = true;
                    break;
                }
                case 12: { // Download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(groupPosition);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 13: { // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(groupPosition);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                }
                // Stream and Play share one path, playTrack, which streams or plays from the cache
                // depending on the service.
                case 14: // Stream and play
                case 15: { // Play
                    playTrack(groupPosition);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
                // Pause and stop act only when this row is the current item of the playlist the
                // service is playing; otherwise they are consumed without effect.
                case 16: { // Pause
                    boolean playingThisPlaylist = false;
                    if (audioService != null && playlist != null) {
                        playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    }
                    boolean playingThisItem = false;
                    if (playingThisPlaylist && playlist.isCurrentIndex(groupPosition)) {
                        playingThisItem = true;
                    }
                    if (playingThisItem) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    handled = true;
                    break;
                }
                case 17: { // Stop
                    boolean playingThisPlaylist = false;
                    if (audioService != null && playlist != null) {
                        playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    }
                    boolean playingThisItem = false;
                    if (playingThisPlaylist && playlist.isCurrentIndex(groupPosition)) {
                        playingThisItem = true;
                    }
                    if (playingThisItem) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    handled = true;
                    break;
                }
                // Rewind on the current item seeks the service to 0 and clears its stored
                // progress. On any other row only the stored progress is set to 0. The rows are
                // redrawn only when something changed.
                case 18: { // Rewind
                    if (audioService != null && playlist != null) {
                        boolean dataChanged = false;
                        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playingThisItem = false;
                        if (playingThisPlaylist && playlist.isCurrentIndex(groupPosition)) {
                            playingThisItem = true;
                        }
                        if (playingThisItem) {
                            dataChanged = true;
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(groupPosition), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(groupPosition), 0);
                            dataChanged = true;
                        }
                        if (dataChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 19: { // Delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(groupPosition);
                        if (audioItem != null) {
                            // A bound cache service deletes the file directly; otherwise a DELETE
                            // intent starts the service to do it.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                default:
                    break;
            }
        }
        return handled ? true : super.onContextItemSelected(menuItem);
    }

    /**
     * True only when a service is bound, a playlist exists and the two playlists compare as the
     * same.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThisPlaylist = false;
        if (audioService != null && playlist != null) {
            isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isPlayingThisPlaylist;
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only a device that reports PHONE_TYPE_NONE counts as lacking telephony; a missing
     * TelephonyManager counts as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Always returns "podcast_event". The callers in this class discard the result.
     */
    private static String getAnalyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into its display name for toasts. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException; setAsRingtone receives only those
     * three from this class.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameId);
    }

    /**
     * False for a null value; otherwise true unless the value equals the stored error string.
     * Example: with lastErrorHtml null, any non-null URI is new.
     */
    private boolean isNewErrorHtml(String html) {
        return html != null && !html.equals(lastErrorHtml);
    }

    /**
     * Gives the manager an empty template playlist with this screen's name, source, shuffle mode
     * and episode activity, plus the resource ids of the four track arrays, and asks it to expand
     * and then save. The spinner starts at once, and PlaylistManagerReceiver stops it when
     * EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast16215.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast16215_PlaylistManager.class);

        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);

        builder.name = "Podcast16215/podcast_playlist_38";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.mivorio.dev476632.app434497.Podcast16215_Episode";

        Podcast16215_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast16215_track_files);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast16215_track_titles);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast16215_track_descriptions);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast16215_track_types);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast16215_playlist.json");
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshProgress();
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1 appears when no row is fully visible, for example when one row is taller than the
            // list; it is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playback state name and current index are stored next to the scroll
                        // position only when a playlist exists.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Records the request, then explains why write-settings access is needed. OK opens the system
     * screen for this app's package with request code 50, and Cancel or dismissing clears the
     * request.
     */
    private void requestWriteSettingsPermission(int group, int position) {
        this.pendingGroup = group;
        this.pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev476632.app434497"));
                                startActivityForResult(intent, 50);
                                break;
                            default: {
                                Podcast16215.this.pendingGroup = -1;
                                Podcast16215.this.pendingPosition = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * If the refresh item exists, its action view is expanded now and nothing stays owed. If not,
     * refreshInProgress records an owed start that onCreateOptionsMenu performs, and that is also
     * saved across recreation.
     */
    private void updateRefreshProgress() {
        boolean needStart = true;
        if (refreshItem != null) {
            needStart = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        refreshInProgress = needStart;
    }

    /**
     * Collapses the action view if the item exists and clears any owed start, so a later menu
     * creation does not restart the spinner.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

/**
 * Receives the result of a remote stats fetch for one item. The activity is held explicitly
 * because the class is static. Stats are handed to showTrackInfo, which posts its dialog work to
 * the main thread. Errors with code -3 or -1 record the error string; any other code changes
 * nothing, for example -2.
 */
static final class TrackInfoFetchListener implements RemoteTrackInfoTask.FetchListener {
	TrackInfoFetchListener(Podcast16215 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onFetched(ListenerStats stats) {
		activity.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String errorHtml, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1)) {
			activity.lastErrorHtml = errorHtml;
		}
	}

	final Podcast16215 activity;
	final AudioItem item;
}
}
