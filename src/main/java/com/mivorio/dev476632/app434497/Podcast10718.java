/*
 * Shows a podcast episode list in a RecyclerView and drives playback and caching by binding to
 * AudioService and AudioCacheService in onStart and unbinding from them in onStop. The playlist is
 * either built at once from resource arrays or, when it is expandable, loaded and expanded by
 * Podcast10718_PlaylistManager, which answers with local broadcasts handled by
 * PlaylistManagerReceiver. The two service connections, the four broadcast receivers and
 * CacheRefreshTask all read and replace the shared playlist, audioService and cacheService fields,
 * and any of these may still be null when the others fire. Context menu entries carry the playlist
 * row as item id and an action code as group id. Ringtone actions pass through a write-settings
 * step and a storage-permission step before SetRingtoneService is started.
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

public class Podcast10718 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one value serves every instance of the screen. onCreateItemContextMenu reads it,
     * and while it is false the download and download-and-play entries are left out of a row's
     * menu. The stream, cancel and playback entries do not depend on it.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared by all instances. isParentReachable asks it, with the key "material", whether this
     * screen can navigate up to a parent.
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means not looked up yet. onCreate fills it from AppUtils.getActivityIndex, and the share
     * paths use it to fetch the app name when no track text can be built.
     */
    int themeId = -1;
    /**
     * The pair is -1 while no ringtone request is waiting. The request is 1, 2 or 3 and is also
     * used as the permission request code. The index is the playlist row that gets the ringtone
     * once permission arrives.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Refreshed in every onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private Toast toast = null;
    private int savedFlags = -536870913;
    private int savedFlagsMask = -536870913;
    private int toolbarColor;
    /**
     * Last text put into the track_title view. onSaveInstanceState stores it under "StatusText"
     * and onCreate puts it back on screen after recreation.
     */
    private String statusText;
    /**
     * Set when the audio binding connects and cleared in onDestroy. onServiceDisconnected leaves
     * it set, so code that checks it for null may still reach a disconnected service.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds. playTrack reads it to decide whether it
     * must bind as well as start the service.
     */
    private boolean audioBound = false;
    /**
     * Set as soon as bindService is called and cleared only in onStop. It stops onStart from
     * binding a second time while the first connection has not yet arrived.
     */
    private boolean audioBindRequested = false;
    /**
     * These three flags gate context groups 1, 2 and 3. While a flag is false a selection in that
     * group is consumed and nothing happens.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each run of indicatorBlinker, so the time view alternates between shown and
     * hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Set true only in onRetainCustomNonConfigurationInstance and reset to false in every onPause.
     */
    private boolean retainingInstance;
    private Playlist playlist;
    /**
     * Created with the activity, so runnables posted to it run on the activity's thread. Task
     * callbacks use it to reach the dialog calls.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and nulled in onStop. This keeps a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Row to start once both the playlist and the service exist. It is read from the
     * "AutoPlayTrack" extra only on first creation, and then reset to -1 by whichever of
     * onServiceConnected or refreshAdapter consumes it first.
     */
    private int autoPlayTrack = -1;
    private View trackInfoView;
    /**
     * The track info fields below feed dialog 2. onSaveInstanceState writes each of them to the
     * bundle and onCreate reads them back, so an open dialog survives recreation with its text and
     * scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * Task currently fetching info for dialog 3. It is cancelled and cleared when the progress
     * dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri whose listener-stats fetch last failed. While a live stream's uri equals it,
     * isDifferentHtml is false and onPrepareDialog shows the dialog with empty stats instead of
     * fetching again. Declared volatile, so a write made on one thread is seen by reads on
     * another.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be on screen. Pressing OK or cancelling the dialog clears
     * it.
     */
    boolean showingTrackInfo;
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs when the audio binding connects. It settles which Playlist object the activity and
        // the service share, starts a cache refresh, runs any pending auto-play, and then rebuilds
        // the options menu.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The binder is cast to ServiceBinder and its stored reference is read. The null check
            // on the next line guards the case where that reference gives nothing.
            Podcast10718.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Podcast10718.this.audioBound = true;
            if (Podcast10718.this.playlist != null && Podcast10718.this.audioService != null) {
                final Playlist serviceList = Podcast10718.this.audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // When the service already holds a non-empty list for the same playlist, the
                    // activity adopts the service's object. From then on, index moves made by the
                    // service show up in this activity's list and its adapter. A non-empty list
                    // for a different playlist is left alone, so that playback keeps going.
                    if (Podcast10718.this.playlist.isSamePlaylist(serviceList)) {
                        Podcast10718.this.playlist = serviceList;
                        Podcast10718.this.audioService.playerType = 2;
                        Podcast10718.this.audioService.setUseCache(true);
                        final PlaylistAdapter adapter = (PlaylistAdapter) Podcast10718.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // When the service has no playlist or an empty one, it gets the activity's
                    // playlist together with the cache flag.
                    Podcast10718.this.audioService.setPlaylist(Podcast10718.this.playlist);
                    Podcast10718.this.audioService.playerType = 2;
                    Podcast10718.this.audioService.setUseCache(true);
                }
                // The refresh is started again after binding because CacheRefreshTask marks rows
                // PLAYING, STREAMING or PAUSED from the service state, which was not available
                // before.
                Podcast10718.this.cacheRefreshTask = Podcast10718.this.new CacheRefreshTask();
                if (Podcast10718.this.cacheRefreshTask != null) {
                    Podcast10718.this.cacheRefreshTask.execute(new Void[0]);
                }
                // autoPlayTrack wins over pendingAutoPlay. For example, an extra of 3 plays row 3
                // and clears both flags, while with no extra and pendingAutoPlay set, row 0 is
                // played.
                if (Podcast10718.this.autoPlayTrack >= 0) {
                    Podcast10718.this.playTrack(Podcast10718.this.autoPlayTrack);
                    Podcast10718.this.autoPlayTrack = -1;
                    Podcast10718.this.pendingAutoPlay = false;
                } else if (Podcast10718.this.pendingAutoPlay) {
                    Podcast10718.this.playTrack(0);
                    Podcast10718.this.pendingAutoPlay = false;
                }
            }
            // The options menu is rebuilt because onPrepareOptionsMenu shows goto_current_track
            // only when a service is present.
            Podcast10718.this.supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared, and audioService keeps its last value.
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            Podcast10718.this.audioBound = false;
        }
    };
    private CacheRefreshTask cacheRefreshTask;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Runs when the cache binding connects. It selects the cache files, gives the service to
        // the adapter, and starts a refresh so row states match the files on disk.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            Podcast10718.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Podcast10718.this.cacheBound = true;
            // The same two file names are matched in the LOADED branch of
            // AudioCacheServiceReceiver. A change here has to be made there as well, or the
            // refresh that follows a load will not run.
            Podcast10718.this.cacheService.setActiveFile("audio_cache.dat");
            Podcast10718.this.cacheService.preloadFile("Podcast10718_cache.dat");
            // Cache use is switched on in the service only when the service is playing this same
            // playlist.
            if (Podcast10718.this.audioService != null && Podcast10718.this.playlist != null && Podcast10718.this.playlist.isSamePlaylist(Podcast10718.this.audioService.getPlaylist())) {
                Podcast10718.this.audioService.setUseCache(true);
            }
            final PlaylistAdapter adapter = (PlaylistAdapter) Podcast10718.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(Podcast10718.this.cacheService);
            }
            Podcast10718.this.cacheRefreshTask = Podcast10718.this.new CacheRefreshTask();
            if (Podcast10718.this.cacheRefreshTask != null) {
                Podcast10718.this.cacheRefreshTask.execute(new Void[0]);
            }
        }

        // Drops the snapshot and detaches the cache from the adapter, so rows stop reading cache
        // state through a disconnected service.
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            Podcast10718.this.cacheBound = false;
            Podcast10718.this.cacheSnapshot = null;
            final PlaylistAdapter adapter = (PlaylistAdapter) Podcast10718.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };
    private boolean cacheBound;
    private boolean cacheStarted;
    private CacheSnapshot cacheSnapshot;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Blinks the current-time view on each tick of the BlinkTimer. blinkVisible starts false, so
     * the first tick hides the view and sets the flag to true, and the second tick shows it again.
     */
    private BlinkTimer indicatorBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Podcast10718.this.currentTimeView != null) {
                Podcast10718.this.currentTimeView.setVisibility(Podcast10718.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Podcast10718.this.blinkVisible = !Podcast10718.this.blinkVisible;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and the time label. It posts itself again
     * after 1000 ms only while the service is playing, so it stops by itself when playback pauses
     * or ends and has to be posted again to resume.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast10718.this.audioService != null && Podcast10718.this.seekBar != null) {
                final int n = Podcast10718.this.audioService.getPosition();
                // A position of -1 means the service reports no position. The bar is still given
                // -1 and the label shows "0:00" rather than a formatted time.
                if (n != -1) {
                    Podcast10718.this.seekBar.setProgress(n);
                    if (Podcast10718.this.currentTimeView == null) {
                        Podcast10718.this.currentTimeView = (TextView) Podcast10718.this.findViewById(R.id.time_current);
                    }
                    if (Podcast10718.this.currentTimeView != null) {
                        Podcast10718.this.currentTimeView.setText(TimeFormatter.formatTime(n));
                    }
                } else {
                    // Both branches look up time_current lazily. They cache the view in
                    // currentTimeView so later ticks skip findViewById.
                    Podcast10718.this.seekBar.setProgress(n);
                    if (Podcast10718.this.currentTimeView == null) {
                        Podcast10718.this.currentTimeView = (TextView) Podcast10718.this.findViewById(R.id.time_current);
                    }
                    if (Podcast10718.this.currentTimeView != null) {
                        Podcast10718.this.currentTimeView.setText("0:00");
                    }
                }
                // audioService is read again after the updates above, so the playing check uses
                // the service's state at this moment.
                if (Podcast10718.this.audioService.isPlaying()) {
                    Podcast10718.this.seekBar.postDelayed(Podcast10718.this.progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * True when the playlist comes from PlaylistManager load or expand instead of being built from
     * resource arrays. It decides whether onStop saves the list and whether onRestart syncs with
     * the manager, and it is kept in the saved bundle.
     */
    private boolean playlistExpandable;
    /**
     * When set and no autoPlayTrack is pending, row 0 is played once the playlist and service are
     * both present. onCreate clears it.
     */
    private boolean pendingAutoPlay;
    /**
     * The refresh action in the options menu. It is null whenever needRefreshAction is false, and
     * then the spinner helpers do nothing visible.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed. onCreateOptionsMenu replays it, and
     * it is saved across recreation.
     */
    private boolean startProgressOnReady;
    /**
     * Keeps the refresh action in the menu. onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Wraps buildPlayIntent in a service PendingIntent with flags 0. Callers pass a fresh code
     * from RequestCodes.next(). The system matches PendingIntents by request code and an intent
     * that is equal apart from extras, so distinct codes keep one row's play action from reusing
     * another's.
     */
    static PendingIntent buildPlayPendingIntent(final Context context, final Playlist playlist, final int trackIndex, final String title, final int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds a PLAY intent for AudioService that holds the row, player type 2, the playlist id
     * when a playlist is given, and the manager's action prefix. It also carries a PendingIntent
     * that starts the manager's load of Podcast10718_playlist.json, created with its own fresh
     * request code.
     */
    private static Intent buildPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String title) {
        final Intent setClass = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, context, AudioService.class);
        setClass.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
        setClass.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            setClass.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_ID", playlist.id);
        }
        setClass.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_MANAGER_PREFIX", Podcast10718_PlaylistManager.getActionPrefix());
        // The title extra is left out when it is null or empty.
        if (title != null && !title.isEmpty()) {
            setClass.putExtra("com.mivorio.dev476632.app434497.extra.TITLE", title);
        }
        final Intent loadIntent = Podcast10718_PlaylistManager.createLoadIntent(context, "Podcast10718_playlist.json");
        final int requestCode = RequestCodes.next();
        setClass.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, requestCode, loadIntent, 0));
        return setClass;
    }

    /**
     * Builds the share text for one item. A non-empty title gets its details in parentheses,
     * followed by the uri. An item without a title falls back to the uri alone, and a null item
     * gives an empty body. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String pubDate = audioItem.date;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasDate = pubDate != null && pubDate.length() > 0;
                // Details follow the order artist, album, date, each after ", " when something
                // comes before it. For example, title "Ep 1" with album "Show" and a date, but no
                // artist, gives "Ep 1 (Show, <date>)". A date with nothing else gives "Ep 1
                // (<date>)".
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            final Date date = DateParser.parse(pubDate);
                            // The date is parsed by DateParser and formatted by DateUtils as an
                            // abbreviated date only, with no time, in the device locale.
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasDate) {
                            final Date date = DateParser.parse(pubDate);
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        final Date date = DateParser.parse(pubDate);
                        details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = details + ")";
                }
                // The title is non-empty on this path, so the ternary always adds a space before
                // the uri.
                s = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            } else {
                // When there is no title, the uri alone is used, and an empty or null uri leaves
                // the text empty.
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, s);
    }

    /**
     * request is the ringtone request (1, 2 or 3) and index is the playlist row. Both stay pending while the
     * system permission prompt is open, because onRequestPermissionsResult reads the row back from
     * pendingPermissionIndex.
     */
    private void requestStoragePermissionForRingtone(final int request, final int index) {
        // Both values are stored before any check, so every exit path below has to reset them to
        // -1 once the request is finished or abandoned.
        this.pendingPermissionRequest = request;
        this.pendingPermissionIndex = index;
        // A result other than 0, which is PERMISSION_GRANTED, means storage write access is
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system advises a rationale, the app's own dialog explains the request
            // first. Only the button reported as -1 goes on to the system request, using the
            // stored request code. Every other button and a cancel drop the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case -2: {
                                Podcast10718.this.pendingPermissionRequest = -1;
                                Podcast10718.this.pendingPermissionIndex = -1;
                                return;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Podcast10718.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast10718.this.pendingPermissionRequest);
                                return;
                            }
                            default: {
                                Podcast10718.this.pendingPermissionRequest = -1;
                                Podcast10718.this.pendingPermissionIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Podcast10718.this.pendingPermissionRequest = -1;
                        Podcast10718.this.pendingPermissionIndex = -1;
                    }
                });
                return;
            }
            // The request value is reused as the permission request code, so
            // onRequestPermissionsResult can pick the ringtone type from its case 1, 2 or 3.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            return;
        }
        // Permission is already held, so the ringtone is set at once. Requests 1 and 2 map to
        // types 1 and 2, while request 3 maps to type 4 because getRingtoneTypeName accepts only
        // 1, 2 and 4.
        switch (request) {
            case 1: {
                this.setTrackAsRingtone(index, 1);
                break;
            }
            case 2: {
                this.setTrackAsRingtone(index, 2);
                break;
            }
            case 3: {
                this.setTrackAsRingtone(index, 4);
                break;
            }
            default:
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionIndex = -1;
    }

    /**
     * Asks PlaylistManager to load the saved JSON playlist, passing the age limit as its
     * MAX_AGE_MILLISECS extra. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the second one makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(final long millisecs) {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast10718.PlaylistManager.action.LOAD", null, this, Podcast10718_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast10718_playlist.json");
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);
        this.startService(intent);
    }

    /**
     * Finishes a track info request. The task and item are cleared first so onSaveInstanceState
     * stops saving the request as in flight. The dialog work is posted to the handler, so callers
     * on other threads can use it.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        // Inside the runnable, progress dialog 3 is removed before dialog 2 is filled and shown,
        // and the scroll offset is reset so the new text opens at the top.
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast10718.this.removeDialog(3);
                    Podcast10718.this.applyTrackInfo(item, stats);
                    Podcast10718.this.trackInfoScrollY = 0;
                    Podcast10718.this.showingTrackInfo = true;
                    Podcast10718.this.showDialog(2);
                    Podcast10718.this.isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service when bound and to the activity's playlist. It stores
     * the mode's enum name under "REPEAT_MODE", and then shows the message when there is one.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        // The preferences file name is a fixed string, and commit writes synchronously before
        // returning.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev476632.app434497.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // The menu paths pass null and get no toast. The single Toast instance is reused, so quick
        // repeated taps replace its text instead of queueing more toasts.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    // Fills the track info dialog fields; stream stats are only shown for live streams.
    private void applyTrackInfo(final AudioItem item, final ListenerStats stats) {
        final String shoutcast;
        // Stats that are null or identical to ListenerStats.empty() lead to the plain branch. For
        // a stream song "Song A", the title becomes the item title, a blank line, and then "Song
        // A".
        if (stats != null && stats != ListenerStats.empty()) {
            final String property = System.getProperty("line.separator");
            this.trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + property + property + stats.getSongTitle() : item.title;
            // The stats block has five lines: online or offline status, current and unique
            // listeners, peak, maximum and bitrate. They are joined with the platform line
            // separator.
            shoutcast = new StringBuilder()
                    .append(this.getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(property)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))).append(property)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))).append(property)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Artist, album and year are set empty, so onPrepareDialog hides those three sections.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * The same listener serves both buttons and tells them apart by the which value it receives.
     * The cancel listener covers back-press dismissal.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Returns false for a null service or a null or empty name. Otherwise it checks whether a file
     * exists at the path the cache service gives for that name.
     */
    private boolean isCachedFilePresent(final AudioCacheService service, final String fileName) {
        return service != null && fileName != null && fileName.length() > 0 && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * True when the uri is not null and differs from the last failed uri. A null uri gives false.
     */
    private boolean isDifferentHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Used when settings cannot be written yet. It stores the pending request, then asks the user
     * to open the system write-settings screen for this package.
     */
    private void requestWriteSettingsPermission(final int request, final int index) {
        this.pendingPermissionRequest = request;
        this.pendingPermissionIndex = index;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2: {
                        Podcast10718.this.pendingPermissionRequest = -1;
                        Podcast10718.this.pendingPermissionIndex = -1;
                        return;
                    }
                    // The settings screen is opened with request code 50. onActivityResult matches
                    // that code and resumes with the storage-permission step, so the pending pair
                    // is kept while the user is away.
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev476632.app434497"));
                        Podcast10718.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Podcast10718.this.pendingPermissionRequest = -1;
                        Podcast10718.this.pendingPermissionIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Podcast10718.this.pendingPermissionRequest = -1;
                Podcast10718.this.pendingPermissionIndex = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the audio service, keeping the track it is playing.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list. When the service holds no
        // playlist, the new list is handed over directly without index matching.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.isDebugEnabled();
                // If the service's list matches the activity's previous one, index matching is
                // skipped and only the playback state is copied. Otherwise a list for a different
                // playlist stops the sync entirely.
                if (!current.matches(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Finds the row that is playing. The service list's own index is trusted only
                    // while its item equals the service's current item. Otherwise the current item
                    // is looked up in the new list, first as an item and then by uri. For example,
                    // a uri playing at row 3 that sits at row 5 after a reload becomes index 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, because onCreateItemContextMenu
                // builds the play, pause and stop entries from playlist.state.
                newPlaylist.state = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * The view lookup is cached. playTrack and onStop null trackTitleView so the next call finds
     * it again.
     */
    private void setStatusText(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Starts the given row. The playlist cursor moves even when no service is bound, but playback
     * starts only when the adapter yields an item and a service is present.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        } else {
            item = null;
        }
        // The service gets the playlist, player type 2 and cache use before the intent is sent, so
        // the PLAY action runs against this playlist.
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setUseCache(true);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", index);
            // A stored cache position of 0 or more is sent as SEEK_TO, so a partly heard episode
            // resumes where it stopped. A negative value means no stored position, and then no
            // extra is sent.
            if (this.cacheService != null) {
                final int progress = this.cacheService.getProgress(item.uri);
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", progress);
                }
            }
            this.startService(intent);
            this.trackTitleView = null;
            // When the service is not bound yet, the same PLAY intent is used for bindService, and
            // audioBindRequested blocks a second bind from onStart.
            if (!this.audioBound) {
                this.audioBindRequested = true;
                this.bindService(intent, this.audioConnection, 1);
            }
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, row valid, item
     * present, item not a live stream, and a phone present when type 1 is chosen. Each failure
     * shows its own toast. When all pass, SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setTrackAsRingtone(final int index, final int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                final AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only type 1 needs telephony. Types 2 and 4 go ahead on devices without a
                    // phone.
                    if (!this.isPhoneCapable() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps type 1 to the ringtone label, 2 to the notification label and 4 to the alarm label. Any
     * other value throws IllegalArgumentException, so a request of 3 has to be turned into type 4
     * before it reaches this method.
     */
    private String getRingtoneTypeName(final int type) {
        final int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * Returns "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays. A new descriptor with the fixed
     * name is placed as the manager's current playlist, and the array ids are sent with the EXPAND
     * action. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast10718.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast10718_PlaylistManager.class);
        // The descriptor starts with repeat OFF, but PlaylistManagerReceiver puts the activity's
        // repeat and shuffle modes back onto the expanded list.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast10718/podcast_playlist_1";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = this.getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.mivorio.dev476632.app434497.Podcast10718_Episode";
        // The manager reads this static current playlist when it handles the intent, so it has to
        // be set before startService.
        Podcast10718_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast10718_track_files);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast10718_track_titles);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast10718_track_descriptions);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast10718_track_types);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast10718_playlist.json");
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // With no menu yet, the spinner request is only recorded and is replayed in
        // onCreateOptionsMenu.
        this.startRefreshProgress();
    }

    /**
     * Puts the current playlist into the list view. The adapter is created on first use with this
     * activity as its click and context-menu listener, and later calls swap the playlist and cache
     * into it. The saved scroll position is then restored and any pending auto-play is run.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.cacheService, R.layout.podcast_list_row_podcast10718));
        } else {
            // An unbound cache leaves the adapter's existing cache in place instead of clearing
            // it.
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (this.cacheService != null) {
                    adapter.setCache(this.cacheService);
                }
            }
        }
        // Scrolls to the "listIndex" saved by saveScrollPosition, which keeps the list position
        // across a refresh or reload.
        this.restoreScrollPosition();
        // Auto-play waits until both the playlist and the service exist. Otherwise the flags stay
        // set for onServiceConnected to use.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean playingThis = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // The track starts only when the service is stopped, or paused on another
                // playlist. For example, autoPlayTrack 2 while this playlist is paused does not
                // resume playback, but the request is still cleared.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThis)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (!this.pendingAutoPlay) {
                return;
            } else {
                final boolean playingThis = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThis)) {
                    this.playTrack(0);
                }
            }
            this.pendingAutoPlay = false;
        }
    }

    /**
     * Returns the playlist's shuffle mode, otherwise the service's, and SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads "listIndex" from this activity's own preferences, with 0 as the default when nothing
     * was saved.
     */
    private void restoreScrollPosition() {
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, together with the playlist's state name and current
     * index when a playlist exists. If no row is fully visible, which includes an empty list, -1
     * comes back and is stored as 0.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.state.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound and it holds the same playlist as this activity. The
     * receivers and the previous and next buttons use it to decide whether to talk to the service.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 no runtime grant is needed, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as capable. A phone type of 0, the platform's
     * PHONE_TYPE_NONE, means the device has no telephony.
     */
    private boolean isPhoneCapable() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Compares against "mounted", the value Environment reports for usable external storage.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view to show progress when the item exists. Otherwise it records
     * the request so onCreateOptionsMenu can start the spinner later.
     */
    private void startRefreshProgress() {
        final boolean startLater;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            startLater = false;
        } else {
            startLater = true;
        }
        this.startProgressOnReady = startLater;
    }

    /**
     * Collapses the action view when present, and also cancels a spinner request that was only
     * recorded.
     */
    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressOnReady = false;
    }

    /**
     * Places the activity's playlist as the manager's current playlist and asks for it to be
     * written to Podcast10718_playlist.json. The PLAYLIST_SAVED reply is ignored by the receiver.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast10718.PlaylistManager.action.SAVE", null, this, Podcast10718_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast10718_playlist.json");
        Podcast10718_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Opens the episode screen for the tapped row, with the row passed as TRACK_INDEX. Negative
     * positions are ignored.
     */
    @Override
    public final void onEpisodeClick(final int position) {
        if (position < 0) {
            return;
        }
        final Intent intent = new Intent(this, Podcast10718_Episode.class);
        intent.addFlags(67108864);
        intent.putExtra("TRACK_INDEX", position);
        // The episode screen gets the playlist through the manager's static current playlist, not
        // through the intent.
        Podcast10718_PlaylistManager.setCurrentPlaylist(this.playlist);
        // The launch goes through AdLoader.showInterstitial, which receives the ActivityLauncher
        // to run.
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds a row's long-press menu. Each entry's item id is the row and its group id is the
     * action code read by onContextItemSelected. Without a bound cache service only the share
     * entry can appear.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist == null) {
            return;
        }
        if (!this.playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.cacheService != null) {
            boolean active = true;
            // This branch covers remote items that are not local files and have nothing usable in
            // the cache. The else branch covers local or cached items and builds its entries from
            // the playlist's stored state.
            if (item != null && item.isRemote() && !item.isLocalFile() && !this.cacheService.isCacheAvailable(item.uri)) {
                // Download entries are offered only when the item is not queued, downloading,
                // downloaded or playing. Download-and-play is also hidden while the item streams.
                if (downloadEnabled) {
                    CacheItem.CacheState state;
                    final boolean canDownload = this.cacheService != null
                            && (state = this.cacheService.getState(item.uri)) != CacheItem.CacheState.QUEUED
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;
                    if (canDownload) {
                        if (this.cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                            contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
                // Cancel appears only while the cache reports DOWNLOADING for the uri.
                if (this.cacheService != null && this.cacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                    contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheState streamState;
                // Stream is offered unless the item is already streaming, downloading, downloaded
                // or playing.
                final boolean canStream = this.cacheService != null
                        && (streamState = this.cacheService.getState(item.uri)) != CacheItem.CacheState.STREAMING
                        && streamState != CacheItem.CacheState.DOWNLOADING
                        && streamState != CacheItem.CacheState.DOWNLOADED
                        && streamState != CacheItem.CacheState.PLAYING;
                if (canStream) {
                    contextMenu.add(14, position, 0, R.string.audio_context_menu_stream);
                }
                // A row counts as active only when the service is playing this playlist and position is
                // its current index. Pause, stop and rewind apply only to that row.
                if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(position)) {
                    active = false;
                }
                if (active && this.audioService.isPlaying()) {
                    contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (active && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (this.audioService != null && this.audioService.getPosition() > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (this.cacheService.getProgress(item.uri) > 0) {
                    // For a row that is not active, rewind appears only when the cache holds a
                    // saved position above 0. The rewind selection then clears that position.
                    contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // The same active-row test as in the remote branch applies here.
                if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(position)) {
                    active = false;
                }
                // The cached branch uses playlist.state, which syncServicePlaylist copies from the
                // service, rather than asking the service.
                final AudioService.PlaybackState state = this.playlist.state;
                // Play is shown on any row that is not active, and on the active row unless it is
                // Playing.
                if (!active || state != AudioService.PlaybackState.Playing) {
                    contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                // Pause is offered while Playing or Preparing, stop in any state other than
                // Stopped, and rewind once the service position is above 0.
                if (active) {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (this.audioService != null && this.audioService.getPosition() > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (this.cacheService.getProgress(item.uri) > 0) {
                    contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                // Delete appears only when the cache has a file for this uri.
                if (item != null && this.cacheService.isCacheAvailable(item.uri)) {
                    contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        // Share is added outside the cache check, so it appears even while the cache service is
        // unbound.
        if (this.shareEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast10718_activity_title);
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

    /**
     * Asks the shared checker, with the key "material", whether a parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return Podcast10718.reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen opened with code 50. Every result,
     * whatever the code, is also passed to the superclass.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // The storage step resumes only while both pending values are still set. If the
                // user did not grant write settings, both are cleared.
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionIndex != -1) {
                    this.requestStoragePermissionForRingtone(this.pendingPermissionRequest, this.pendingPermissionIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the playback control buttons and the shuffle and repeat indicators. Each control
     * works through the bound service when there is one.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play: {
                // Play hands this playlist to the service and starts the playlist's current row,
                // or row 0 when there is no playlist. Unlike playTrack, it does not bind when no
                // service is present, so nothing happens then.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int c;
                    if (this.playlist != null) {
                        c = this.playlist.getCurrentIndex();
                    } else {
                        c = 0;
                    }
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", c);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case R.id.prev: {
                // When the service plays this playlist, the move is left to the service. Otherwise
                // only the local cursor moves and the list is redrawn to show the new current row.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            case R.id.next: {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            // Toggles shuffle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL.
            // Only the activity's playlist is changed, and the service is not told here.
            case R.id.indicator_shuffle: {
                final Playlist.ShuffleMode mode = this.getPlaybackMode();
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                // The mode comes from getPlaybackMode, so with no playlist the toast still appears
                // but the change is not kept anywhere.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    final Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                    final String string = this.getString(R.string.audio_shuffle_is_on);
                    this.toast.setText(string);
                    this.toast.show();
                    if (this.playlist != null) {
                        this.playlist.shuffleMode = shuffle;
                    }
                    return;
                }
                final Playlist.ShuffleMode sequential = Playlist.ShuffleMode.SEQUENTIAL;
                final String string2 = this.getString(R.string.audio_shuffle_is_off);
                this.toast.setText(string2);
                this.toast.show();
                if (this.playlist != null) {
                    this.playlist.shuffleMode = sequential;
                }
                return;
            }
            case R.id.indicator_repeat: {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist counts
                // as OFF, so the first tap still calls setRepeatMode with ONE_TRACK.
                final Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id of each context entry is the playlist row index set by onCreateItemContextMenu.
        // An id of -1 belongs to no row, so it goes to the superclass.
        final int itemId = menuItem.getItemId();
        // Routes a selection by its group id. Every handled group returns true, including those
        // that do nothing, so the selection is not passed on.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent intent = null;
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 set a ringtone, notification sound or alarm sound. When settings
            // cannot be written yet, the write-settings dialog comes first. Otherwise the flow
            // goes straight to the storage-permission step, and both steps keep the row in
            // pendingPermissionIndex.
            case 1: {
                if (!this.ringtoneAllowed) {
                    return true;
                }
                if (this.canWriteSettings()) {
                    this.requestStoragePermissionForRingtone(1, itemId);
                    return true;
                }
                this.requestWriteSettingsPermission(1, itemId);
                return true;
            }
            case 2: {
                if (!this.notificationAllowed) {
                    return true;
                }
                if (this.canWriteSettings()) {
                    this.requestStoragePermissionForRingtone(2, itemId);
                    return true;
                }
                this.requestWriteSettingsPermission(2, itemId);
                return true;
            }
            case 3: {
                if (!this.alarmAllowed) {
                    return true;
                }
                if (this.canWriteSettings()) {
                    this.requestStoragePermissionForRingtone(3, itemId);
                    return true;
                }
                this.requestWriteSettingsPermission(3, itemId);
                return true;
            }
            // Shares the row's now-playing text as plain text. A missing playlist or item gives a
            // toast and no share.
            case 4: {
                if (!this.shareEnabled) {
                    return true;
                }
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // The text is built from the row's item. The app-name fallback is used
                        // only when that text comes back empty.
                        String nowPlayingText = this.buildNowPlayingText(item);
                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId));
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    this.startActivity(intent);
                }
                return true;
            }
            // Download-and-play applies only to remote items that are not live streams. The
            // PendingIntent made from buildPlayPendingIntent is what starts the row once the
            // download finishes.
            case 11: {
                if (this.playlist == null) {
                    return true;
                }
                final AudioItem downloadItem = this.playlist.getItem(itemId);
                if (downloadItem == null || !downloadItem.isRemote() || downloadItem.type.isLiveStream()) {
                    return true;
                }
                final int requestCode = RequestCodes.next();
                final PendingIntent playIntent = buildPlayPendingIntent(this, this.playlist, itemId, downloadItem.title, requestCode);
                if (playIntent != null) {
                    // With a bound cache the download starts directly. Otherwise a DOWNLOAD intent
                    // with the AUTOPLAY flag and the same PendingIntent is sent to
                    // AudioCacheService.
                    if (this.cacheService != null) {
                        this.cacheService.startDownload(downloadItem.uri, false, true, playIntent);
                    } else {
                        final Intent downloadIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", downloadItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", playIntent);
                        this.startService(downloadIntent);
                    }
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
            }
            // Download without playing, under the same remote, non-live rule. The fallback intent
            // sets AUTOPLAY to false and sends no play intent.
            case 12: {
                if (this.playlist == null) {
                    return true;
                }
                final AudioItem downloadItem = this.playlist.getItem(itemId);
                if (downloadItem == null || !downloadItem.isRemote() || downloadItem.type.isLiveStream()) {
                    return true;
                }
                if (this.cacheService != null) {
                    this.cacheService.startDownload(downloadItem.uri, false);
                    return true;
                }
                final Intent downloadIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", downloadItem.uri);
                downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                this.startService(downloadIntent);
                return true;
            }
            // Cancel needs both a playlist and a bound cache service, because there is no intent
            // fallback for it.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem cancelItem = this.playlist.getItem(itemId);
                    if (cancelItem != null) {
                        this.cacheService.cancelDownload(cancelItem.uri);
                    }
                }
                return true;
            }
            // Play and stream do the same thing here. playTrack decides whether cached data or the
            // network is used through the service's cache setting.
            case 14:
            case 15: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only when the row is still the active row of the playing
            // playlist, because the menu may have been built before the state changed.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setUseCache(true);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setUseCache(true);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            // Rewind seeks the service to 0 when the row is active and also clears the cache's
            // stored position. A row that is not active only has its stored position set to 0,
            // which needs the cache. The list is redrawn only when something was actually reset.
            case 18: {
                if (this.audioService == null || this.playlist == null) {
                    return true;
                }
                boolean rewound = false;
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setUseCache(true);
                    this.audioService.seekTo(0);
                    if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                    }
                    rewound = true;
                } else if (this.cacheService != null) {
                    this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                    rewound = true;
                }
                if (rewound) {
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
            // Deletes the row's cached file, directly when the cache is bound and otherwise with a
            // DELETE intent. The DELETED broadcast then shows a toast for rows in this playlist.
            case 19: {
                if (this.playlist == null) {
                    return true;
                }
                final AudioItem deleteItem = this.playlist.getItem(itemId);
                if (deleteItem == null) {
                    return true;
                }
                if (this.cacheService != null) {
                    this.cacheService.deleteCachedFile(deleteItem.uri);
                    return true;
                }
                final Intent deleteIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", deleteItem.uri);
                this.startService(deleteIntent);
                return true;
            }
            // Track info stores the item and shows progress dialog 3. onPrepareDialog for id 3
            // starts the fetch from trackInfoItem, so the field must be set before showDialog.
            case 6: {
                if (this.playlist == null) {
                    return true;
                }
                final AudioItem infoItem = this.playlist.getItem(itemId);
                if (infoItem == null) {
                    return true;
                }
                this.trackInfoItem = infoItem;
                this.showDialog(3);
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

    @Override
    public void onCreate(final Bundle bundle) {
        // The superclass call comes first so the layout is in place before the recycler is looked
        // up on the next lines.
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast10718_activity_title);
        (this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler)).setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The theme index is looked up from the class name only once per instance.
        if (this.themeId == -1) {
            this.themeId = AppUtils.getActivityIndex(this, getClass().getName());
        }
        boolean trackInfoWasVisible;
        // On recreation, the track info fields, status text, spinner flags and expandability are
        // read from the bundle under the same keys onSaveInstanceState writes.
        if (bundle != null) {
            trackInfoWasVisible = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoWasVisible;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A saved in-flight request counts as visible dialog text, so the playlist is then
            // loaded with an age limit of 0.
            if (this.trackInfoItem != null) {
                trackInfoWasVisible = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            // These flags come back before the menu is built, so onCreateOptionsMenu can restore
            // the refresh action and its spinner.
            this.startProgressOnReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoWasVisible = false;
        }
        final Intent intent2 = this.getIntent();
        if (intent2 != null) {
            // The auto-play extra is honoured only on first creation. After a rotation the bundle
            // is non-null, so the same intent does not start playback again.
            this.autoPlayTrack = bundle == null ? intent2.getIntExtra("AutoPlayTrack", -1) : -1;
            intent2.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        // When the manager is already loading or expanding, for example after a rotation, no new
        // request is sent. The reply broadcast will reach the receivers registered in onStart.
        if (!Podcast10718_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast10718_track_types, R.array.Podcast10718_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A saved playlist is reused for a day unless track info was on screen
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoWasVisible ? 86400000L : 0L);
            } else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays and shown at once, without a round trip to the manager.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Podcast10718/podcast_playlist_1";
                final Playlist.PlaylistBuilder filledBuilder = playlistBuilder.addTracks(this, R.array.Podcast10718_track_files, R.array.Podcast10718_track_titles, R.array.Podcast10718_track_descriptions, R.array.Podcast10718_track_types);
                filledBuilder.source = Playlist.PlaylistSource.MANUAL;
                filledBuilder.shuffleMode = this.getPlaybackMode();
                filledBuilder.repeatMode = Playlist.RepeatMode.OFF;
                filledBuilder.activityClassName = "com.mivorio.dev476632.app434497.Podcast10718_Episode";
                this.playlist = filledBuilder.build();
                this.refreshAdapter();
            }
        } else {
            // On a fresh start during a manager job, expandability is read from the arrays again
            // because no bundle holds it.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast10718_track_types, R.array.Podcast10718_track_files);
            }
            // An expansion already running restarts the spinner. If the menu is not built yet, the
            // request is recorded for later.
            if (Podcast10718_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The display rotation at creation time is kept in rotation.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs. Id 2 shows track info and id 3 shows progress while it
     * loads. Their content is filled in onPrepareDialog, which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll position.
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Podcast10718.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Podcast10718.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes dialog 3, so the next
                // request creates it afresh. Without a running task the cancel only closes it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Podcast10718.this.trackInfoTask != null) {
                            Podcast10718.this.trackInfoTask.cancel(true);
                            Podcast10718.this.trackInfoTask = null;
                            Podcast10718.this.trackInfoItem = null;
                            Podcast10718.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Builds the options menu. The share action is pinned when shareMenuVisible is set and removed
     * otherwise. The refresh item is kept only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A spinner recorded by startRefreshProgress before the menu existed is started here, now
        // that refreshItem is known.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressOnReady) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * After the superclass's delayed ad step, the banner is loaded again into contentAdLayout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * A running info task is cancelled so it cannot show a dialog on a destroyed activity.
     * Unbinding has already happened in onStop, so only the audioService field is dropped here.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            // Refresh saves the scroll position first, so refreshAdapter can restore it after the
            // expanded list arrives.
            case R.id.refresh: {
                this.saveScrollPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Stop sends the service's stop action when a service is bound. Without one the item
            // is still treated as handled.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                if (this.playlist != null) {
                    this.playlist.shuffleMode = shuffle;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode sequential = Playlist.ShuffleMode.SEQUENTIAL;
                if (this.playlist != null) {
                    this.playlist.shuffleMode = sequential;
                } else {
                    handled = false;
                }
                break;
            }
            // Opens the episode screen at the playing row only when the service plays this
            // playlist and there is a current index. Otherwise no_current_track is shown.
            case R.id.goto_current_track: {
                if (this.playlist != null && this.audioService != null) {
                    final boolean playingThis = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    final int currentIndex = this.playlist.getCurrentIndex();
                    if (playingThis && currentIndex != -1) {
                        final Intent intent2 = new Intent(this, Podcast10718_Episode.class);
                        intent2.addFlags(67108864);
                        intent2.putExtra("TRACK_INDEX", currentIndex);
                        Podcast10718_PlaylistManager.setCurrentPlaylist(this.playlist);
                        this.startActivity(intent2);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.preferences: {
                this.startActivity(new Intent(this, PodcastPreferences.class));
                break;
            }
            // Share prefers the service's now-playing text while the service is active, skipping
            // it when it equals the no_track text, and appends the current item's uri. Otherwise
            // the text is built from the playlist's current row. If nothing is found, the app name
            // is shared instead.
            case R.id.share: {
                String s = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Only used when the service is not active, so a playlist with a current row
                    // still has something to share.
                    s = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                final String shareText = s.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId)) : s;
                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // Items this method did not handle, including playlist actions chosen while no playlist
        // exists, go to the superclass.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The scroll position and playlist state are written on every pause, so they survive the
     * process being killed afterwards.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveScrollPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or, for id 3, starts the fetch that will fill
     * them.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Dialog 2 is filled only while showingTrackInfo is set and the view exists.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String trackInfoTitle;
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            trackInfoTitle = this.trackInfoTitle;
                        } else {
                            trackInfoTitle = this.getString(R.string.track_has_no_title);
                        }
                        textView.setText(trackInfoTitle);
                    }
                    // Each optional section has a heading, a rule line and a text view, and all
                    // three are hidden together when the value is null or empty. The same pattern
                    // repeats for album, year, stream stats and description.
                    final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                    final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                    final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                        if (viewById != null) {
                            viewById.setVisibility(View.GONE);
                        }
                        if (viewById2 != null) {
                            viewById2.setVisibility(View.GONE);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    } else {
                        if (viewById != null) {
                            viewById.setVisibility(View.VISIBLE);
                        }
                        if (viewById2 != null) {
                            viewById2.setVisibility(View.VISIBLE);
                        }
                        if (textView2 != null) {
                            textView2.setText(this.trackInfoArtist);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    }
                    final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                    final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                    final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                        if (viewById3 != null) {
                            viewById3.setVisibility(View.GONE);
                        }
                        if (viewById4 != null) {
                            viewById4.setVisibility(View.GONE);
                        }
                        if (textView3 != null) {
                            textView3.setVisibility(View.GONE);
                        }
                    } else {
                        if (viewById3 != null) {
                            viewById3.setVisibility(View.VISIBLE);
                        }
                        if (viewById4 != null) {
                            viewById4.setVisibility(View.VISIBLE);
                        }
                        if (textView3 != null) {
                            textView3.setText(this.trackInfoAlbum);
                            textView3.setVisibility(View.VISIBLE);
                        }
                    }
                    final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                    final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                    final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                        if (viewById5 != null) {
                            viewById5.setVisibility(View.GONE);
                        }
                        if (viewById6 != null) {
                            viewById6.setVisibility(View.GONE);
                        }
                        if (textView4 != null) {
                            textView4.setVisibility(View.GONE);
                        }
                    } else {
                        if (viewById5 != null) {
                            viewById5.setVisibility(View.VISIBLE);
                        }
                        if (viewById6 != null) {
                            viewById6.setVisibility(View.VISIBLE);
                        }
                        if (textView4 != null) {
                            textView4.setText(this.trackInfoYear);
                            textView4.setVisibility(View.VISIBLE);
                        }
                    }
                    final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                        if (viewById7 != null) {
                            viewById7.setVisibility(View.GONE);
                        }
                        if (viewById8 != null) {
                            viewById8.setVisibility(View.GONE);
                        }
                        if (textView5 != null) {
                            textView5.setVisibility(View.GONE);
                        }
                    } else {
                        if (viewById7 != null) {
                            viewById7.setVisibility(View.VISIBLE);
                        }
                        if (viewById8 != null) {
                            viewById8.setVisibility(View.VISIBLE);
                        }
                        if (textView5 != null) {
                            textView5.setText(this.trackInfoShoutcast);
                            textView5.setVisibility(View.VISIBLE);
                        }
                    }
                    final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                    final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                    final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (viewById9 != null) {
                            viewById9.setVisibility(View.VISIBLE);
                        }
                        if (viewById10 != null) {
                            viewById10.setVisibility(View.VISIBLE);
                        }
                        if (textView6 != null) {
                            textView6.setText(this.trackInfoDescription);
                            textView6.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied through post, so it runs after
                            // the dialog has laid out its text.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Podcast10718.this.trackInfoScrollY);
                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        if (viewById9 != null) {
                            viewById9.setVisibility(View.GONE);
                        }
                        if (viewById10 != null) {
                            viewById10.setVisibility(View.GONE);
                        }
                        if (textView6 != null) {
                            textView6.setVisibility(View.GONE);
                        }
                    }
                    return;
                }
                break;
            }
            // Starts the info fetch for trackInfoItem. Every path ends by showing dialog 2 through
            // showTrackInfo or the listener, or by removing dialog 3.
            case 3: {
                final AudioItem item = this.trackInfoItem;
                if (item != null) {
                    // Live streams fetch listener stats through RemoteTrackInfoTask unless their
                    // uri last failed. In that case the dialog opens at once with empty stats.
                    if (item.type.isLiveStream()) {
                        if (this.isDifferentHtml(item.uri)) {
                            this.trackInfoItem = item;
                            final RemoteTrackInfoTask.FetchListener statsListener = new RemoteTrackInfoTask.FetchListener() {
                                @Override
                                public void onError(final String uri, final int code) {
                                    // An unreachable host or an unreadable page records the uri
                                    // as failed, as a null result does.
                                    if (code == -3 || code == -1) {
                                        Podcast10718.this.lastBadHtml = item.uri;
                                    }
                                }

                                @Override
                                public void onFetched(final ListenerStats stats) {
                                    if (stats == null) {
                                        Podcast10718.this.lastBadHtml = item.uri;
                                    }
                                    Podcast10718.this.showTrackInfo(item, stats);
                                }
                            };
                            final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(statsListener);
                            this.trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                            return;
                        }
                        // For a uri that last failed, the dialog is shown at once with empty
                        // stats, and no fetch runs.
                        this.showTrackInfo(item, ListenerStats.empty());
                        return;
                    }
                    this.trackInfoItem = item;
                    // Listener for file metadata. A null result or an empty title falls back to
                    // the item's title and leaves album, artist and year empty. The description
                    // always comes from the item.
                    final TrackInfoListener infoListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            Podcast10718.this.trackInfoTask = null;
                            Podcast10718.this.trackInfoItem = null;
                            Podcast10718.this.removeDialog(3);
                            Podcast10718.this.trackInfoTitle = trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0 ? trackInfo.title : item.title;
                            Podcast10718.this.trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                            Podcast10718.this.trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                            Podcast10718.this.trackInfoYear = trackInfo != null ? trackInfo.year : "";
                            Podcast10718.this.trackInfoShoutcast = "";
                            Podcast10718.this.trackInfoDescription = item.description;
                            Podcast10718.this.trackInfoScrollY = 0;
                            Podcast10718.this.showingTrackInfo = true;
                            Podcast10718.this.showDialog(2);
                        }
                    };
                    // Asset items are read through an AssetFileDescriptor by AssetInfoLoader.
                    // Every other item is passed by uri to StreamMetadataTask.
                    if (item.isAsset()) {
                        final AssetInfoLoader assetLoader = new AssetInfoLoader(infoListener);
                        this.trackInfoTask = assetLoader;
                        try {
                            final String uri = item.uri;
                            // The asset path joins the playlist folder and the uri. For example,
                            // folder "eps" and uri "a.mp3" give "eps/a.mp3", while an empty folder
                            // leaves "a.mp3".
                            final String assetFolder = this.playlist != null ? this.playlist.folder : null;
                            final String s = (assetFolder != null && !"".equals(assetFolder)) ? (assetFolder + "/" + uri) : uri;
                            assetLoader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(s)});
                            return;
                        } catch (IOException ex) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // dialog still opens with the item's own title and description.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Podcast10718.this.showTrackInfo(item, ListenerStats.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    final StreamMetadataTask streamTask = new StreamMetadataTask(infoListener);
                    this.trackInfoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                    return;
                }
                // With no item to fetch, dialog 3 is removed through a posted runnable, which runs
                // after this call returns.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Podcast10718.this.removeDialog(3);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * goto_current_track is visible only while the service plays this playlist and a current row
     * exists. onServiceConnected and the playlist receiver invalidate the menu so this check runs
     * again.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            item.setVisible(this.playlist != null && this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.getCurrentIndex() != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from the ringtone flow and map to types 1, 2 and 4. The row is
     * read back from pendingPermissionIndex. An empty result array, which a cancelled request
     * gives, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // A first result of 0, PERMISSION_GRANTED, means the storage grant was given.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsRingtone(this.pendingPermissionIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsRingtone(this.pendingPermissionIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsRingtone(this.pendingPermissionIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared after every result, including codes handled by the
        // superclass.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionIndex = -1;
    }

    /**
     * When the screen comes back, an expandable list is synced with the manager. After an
     * expansion the list is expanded again, and after a save it is reloaded with the one-day
     * limit. Other statuses leave the list unchanged.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.onActivityRestart();
            final PlaylistStatus status = Podcast10718_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is under way. onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track info state under the keys onCreate reads. The in-flight item is stored only
     * while a fetch is pending.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        // The key "LastBad7Html" must stay the same here and in onCreate, or a known-failing
        // stream would be fetched again after rotation.
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll offset is read only while the dialog is showing. Otherwise the last
        // stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressOnReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service and starts and binds the cache service, then registers the four
     * local receivers. onStop undoes each step, so they pair up across every start and stop.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is bound with a START action, and audioBindRequested blocks a second
        // bind until onStop resets it.
        if (!this.audioBound && !this.audioBindRequested) {
            this.audioBindRequested = true;
            final Intent setClass = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, this, AudioService.class);
            setClass.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            this.bindService(setClass, this.audioConnection, 1);
        }
        // The cache service is started as well as bound, so under Android's service rules it keeps
        // running after onStop unbinds it. cacheStarted blocks a repeat before the connection
        // arrives.
        if (!this.cacheBound && !this.cacheStarted) {
            this.cacheStarted = true;
            final Intent startService = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(startService);
            this.bindService(startService, this.cacheConnection, 65);
        } else if (this.cacheBound && this.cacheService != null) {
            // When already bound, the two cache files are selected again, as onServiceConnected
            // does.
            this.cacheService.setActiveFile("audio_cache.dat");
            this.cacheService.preloadFile("Podcast10718_cache.dat");
        }
        // Cache broadcasts cover download, status, deletion, load, cancellation and error.
        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        if (this.cacheReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheReceiver, intentFilter);
            }
        }
        // Audio broadcasts cover state, now-playing text, position, track change and error. The
        // receiver ignores them unless this playlist is the one playing.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
            intentFilter2.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter2.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
            intentFilter2.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
            intentFilter2.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter2);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET");
            intentFilter3.addAction("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter3);
            }
        }
        // Playlist manager replies cover loaded, not loaded, saved, expanded and error.
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter4 = new IntentFilter("com.mivorio.dev476632.app434497.Podcast10718.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter4.addAction("com.mivorio.dev476632.app434497.Podcast10718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter4.addAction("com.mivorio.dev476632.app434497.Podcast10718.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter4.addAction("com.mivorio.dev476632.app434497.Podcast10718.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter4.addAction("com.mivorio.dev476632.app434497.Podcast10718.PlaylistManager.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter4);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * releases services, receivers and cached views in turn.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Podcast10718_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // The refresh task is cancelled, so its loop stops at the next row check and onPostExecute
        // skips the redraw.
        if (this.cacheRefreshTask != null) {
            this.cacheRefreshTask.cancel(true);
            this.cacheRefreshTask = null;
        }
        // Both flags are reset so the next onStart binds again.
        if (this.audioBound) {
            this.unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBindRequested = false;
        }
        // The adapter drops its cache before the cache service is unbound.
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
        // The save request comes before the unbind, while cacheService still points to the bound
        // service.
        AudioCacheService.requestSaveCache(this, this.cacheService);
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheStarted = false;
            this.cacheService = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached title and seek bar are dropped. setStatusText looks the title view up again
        // later, and the progress updater skips its work while the seek bar is null.
        this.trackTitleView = null;
        this.seekBar = null;
        // Also cancels a spinner request that was only recorded, so a later menu build does not
        // restart it.
        this.stopRefreshProgress();
    }

    /**
     * A color of -1 is ignored, and the last color is kept in toolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int textColor) {
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    /**
     * The empty body replaces the superclass's handling, so nothing runs when the user leaves the
     * screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout, which holds the recycler, the ad container and the
     * track-title and time views that this class looks up.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    // Reconciles cached download/playback states with the files on disk and the audio service.
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Reads the shared fields from the background thread and runs one loop over the rows. It
         * returns true when any cache entry changed, so onPostExecute redraws only when needed.
         */
        @Override
        protected final Boolean doInBackground(final Void... array) {
            boolean changed = false;
            final AudioCacheService cache = Podcast10718.this.cacheService;
            if (Podcast10718.this.playlist != null && cache != null) {
                // Readable storage is needed before a file counts as present. Download permission
                // decides whether queued items are started.
                final boolean storageReadable = StorageUtils.isExternalStorageAvailable();
                final boolean storageWritable = StorageUtils.isDownloadAllowed();
                if (Podcast10718.this.audioService != null) {
                    final boolean playingThis = Podcast10718.this.playlist.isSamePlaylist(Podcast10718.this.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used for the
                    // comparison. isCurrent is read only together with playingThis.
                    final AudioItem currentItem = playingThis ? Podcast10718.this.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = Podcast10718.this.playlist.size();
                    // isCancelled is checked before each row, so a cancel from onStop ends the
                    // loop early.
                    for (int n = 0; n < count && !this.isCancelled(); n++) {
                        final AudioItem item = Podcast10718.this.playlist.getItem(n);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (cache.hasCacheItem(uri)) {
                                final CacheItem cacheItem = cache.getCacheItem(uri);
                                // A kept file that has vanished, or cannot be read, loses its keep
                                // flag. A DOWNLOADED entry without the flag gains it when its file
                                // exists and drops back to NONE when it does not.
                                if (cacheItem.keepOnDisk) {
                                    if (!(storageReadable && Podcast10718.this.isCachedFilePresent(cache, cacheItem.fileName))) {
                                        cache.setKeepOnDisk(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && Podcast10718.this.isCachedFilePresent(cache, cacheItem.fileName)) {
                                        cache.setKeepOnDisk(uri, true);
                                    } else {
                                        cache.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state was read before the updates above. QUEUED remote items
                                // that are not live streams resume downloading when downloads are
                                // allowed. PLAYING or STREAMING marks on rows that are not playing
                                // become STOPPED.
                                final CacheItem.CacheState state = cacheItem.state;
                                if (storageWritable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cache.startDownload(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    // For example, row 0 still marked PLAYING while the service
                                    // plays row 2 becomes STOPPED here, and row 2 is marked below.
                                    cache.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The row the service is playing gets STREAMING or PLAYING from the
                            // service, or PAUSED. A stopped service leaves the row's cache state
                            // as it is.
                            if (playingThis && isCurrent) {
                                if (Podcast10718.this.audioService.isPlaying()) {
                                    AudioCacheService service;
                                    CacheItem.CacheState cacheState;
                                    if (Podcast10718.this.audioService.isStreaming()) {
                                        service = cache;
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = cache;
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                    service.setState(uri, cacheState);
                                    changed = true;
                                } else if (Podcast10718.this.audioService.isPaused()) {
                                    cache.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run. States such as PLAYING are left
                    // as they are because there is nothing to compare them with.
                    final int count = Podcast10718.this.playlist.size();
                    for (int n = 0; n < count && !this.isCancelled(); n++) {
                        final AudioItem item = Podcast10718.this.playlist.getItem(n);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        if (!cache.hasCacheItem(uri)) {
                            continue;
                        }
                        final CacheItem cacheItem = cache.getCacheItem(uri);
                        if (cacheItem.keepOnDisk) {
                            if (storageReadable && Podcast10718.this.isCachedFilePresent(cache, cacheItem.fileName)) {
                                continue;
                            }
                            cache.setKeepOnDisk(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (storageReadable && Podcast10718.this.isCachedFilePresent(cache, cacheItem.fileName)) {
                                cache.setKeepOnDisk(uri, true);
                            } else {
                                cache.setState(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            } else if (Podcast10718.this.playlist != null) {
                AudioCacheService service = Podcast10718.this.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only for a finished, uncancelled run that changed something and while the list
         * view exists.
         */
        @Override
        protected final void onPostExecute(final Boolean changed) {
            if (!this.isCancelled() && changed && Podcast10718.this.recyclerView != null) {
                final RecyclerView.Adapter adapter = Podcast10718.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts while the screen is started.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // A status change redraws every row, since any row's cache state may have moved.
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = Podcast10718.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (stringExtra != null && stringExtra.length() > 0 && Podcast10718.this.playlist != null) {
                    Podcast10718.this.playlist.indexOfUri(stringExtra);
                }
                return;
            }
            // The deletion toast appears only for uris found in this playlist, so deletions made
            // for other screens stay silent.
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (stringExtra2 != null && stringExtra2.length() > 0 && Podcast10718.this.playlist != null && Podcast10718.this.playlist.indexOfUri(stringExtra2) != -1) {
                    Toast.makeText(Podcast10718.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
                return;
            }
            // Only loads of the two files selected in onServiceConnected restart the refresh and
            // redraw the list.
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
                final String stringExtra3 = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                if (stringExtra3 != null && (stringExtra3.equals("audio_cache.dat") || stringExtra3.equals("Podcast10718_cache.dat"))) {
                    Podcast10718.this.cacheRefreshTask = Podcast10718.this.new CacheRefreshTask();
                    if (Podcast10718.this.cacheRefreshTask != null) {
                        Podcast10718.this.cacheRefreshTask.execute(new Void[0]);
                    }
                    final RecyclerView.Adapter adapter2 = Podcast10718.this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                return;
            }
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
                return;
            }
            // Cache errors with a non-empty message are shown as a long toast.
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
                final String stringExtra4 = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                if (stringExtra4 != null && stringExtra4.length() > 0) {
                    Toast.makeText(Podcast10718.this, stringExtra4, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles audio service broadcasts, and only while the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Podcast10718.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = Podcast10718.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates go to the seek bar and time label, and only while the seek bar is
            // set.
            if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast10718.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
                    Podcast10718.this.seekBar.setProgress(intExtra);
                    if (Podcast10718.this.currentTimeView == null) {
                        Podcast10718.this.currentTimeView = (TextView) Podcast10718.this.findViewById(R.id.time_current);
                    }
                    if (Podcast10718.this.currentTimeView != null) {
                        Podcast10718.this.currentTimeView.setText(TimeFormatter.formatTime(intExtra));
                    }
                }
                return;
            }
            if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // An error message from the service replaces the status text.
            if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    Podcast10718.this.setStatusText(stringExtra);
                }
            }
        }
    }

    /**
     * Applies playlist manager replies. Loaded and expanded lists replace the activity's playlist,
     * keep its repeat and shuffle modes, and reach the service and the adapter.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.Podcast10718.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. The service takes the new list
                // when it has none, or when its list is the same playlist as the activity's
                // previous one.
                final boolean useNewPlaylist = Podcast10718.this.audioService != null && (Podcast10718.this.audioService.getPlaylist() == null || Podcast10718.this.audioService.getPlaylist().isSamePlaylist(Podcast10718.this.playlist));
                final Playlist.RepeatMode repeatMode = Podcast10718.this.playlist != null ? Podcast10718.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playbackMode = Podcast10718.this.getPlaybackMode();
                final Playlist currentPlaylist = Podcast10718_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The loaded list takes over the current repeat and shuffle modes. It is then
                    // handed to the service, bound to the adapter and saved back, in that order.
                    Podcast10718.this.playlist = currentPlaylist;
                    Podcast10718.this.playlist.repeatMode = repeatMode;
                    Podcast10718.this.playlist.shuffleMode = playbackMode;
                    Podcast10718.this.syncServicePlaylist(Podcast10718.this.playlist);
                    Podcast10718.this.refreshAdapter();
                    Podcast10718.this.savePlaylist();
                    if (useNewPlaylist) {
                        Podcast10718.this.audioService.setPlaylist(Podcast10718.this.playlist);
                        Podcast10718.this.audioService.playerType = 2;
                    }
                    Podcast10718.this.supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev476632.app434497.Podcast10718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, it is rebuilt by expanding from the
                // resource arrays.
                Podcast10718.this.expandPlaylist();
            }
            else if ("com.mivorio.dev476632.app434497.Podcast10718.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, but with no savePlaylist call, since the expand request
                // asked the manager to save after expanding. The spinner is stopped even when no
                // playlist arrived.
                final boolean useNewPlaylist = Podcast10718.this.audioService != null && (Podcast10718.this.audioService.getPlaylist() == null || Podcast10718.this.audioService.getPlaylist().isSamePlaylist(Podcast10718.this.playlist));
                final Playlist.RepeatMode repeatMode2 = Podcast10718.this.playlist != null ? Podcast10718.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playbackMode2 = Podcast10718.this.getPlaybackMode();
                final Playlist currentPlaylist2 = Podcast10718_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Podcast10718.this.playlist = currentPlaylist2;
                    Podcast10718.this.playlist.repeatMode = repeatMode2;
                    Podcast10718.this.playlist.shuffleMode = playbackMode2;
                    Podcast10718.this.syncServicePlaylist(Podcast10718.this.playlist);
                    Podcast10718.this.refreshAdapter();
                    if (useNewPlaylist) {
                        Podcast10718.this.audioService.setPlaylist(Podcast10718.this.playlist);
                        Podcast10718.this.audioService.playerType = 2;
                    }
                    Podcast10718.this.supportInvalidateOptionsMenu();
                }
                Podcast10718.this.stopRefreshProgress();
            }
            else {
                if ("com.mivorio.dev476632.app434497.Podcast10718.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    return;
                }
                // Only ERROR_EXPANDING stops the spinner. A missing status extra is ignored.
                if ("com.mivorio.dev476632.app434497.Podcast10718.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String stringExtra = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS");
                    if (stringExtra == null) {
                        return;
                    }
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not one of its constants.
                    final PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Podcast10718.this.stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev476632.app434497.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
