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

public class Podcast16208 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Resource id handed to AppUtils.getAppName when share text falls back to the app name; -1 is
     * passed through as is.
     */
    int appNameRes = -1;
    /**
     * Ringtone request type (1 ringtone, 2 notification, 3 alarm) kept across the confirm dialog,
     * the system settings screen and the permission prompt, because those callbacks carry no item
     * data; -1 means nothing is pending, and every outcome resets it.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist index of the row the pending ringtone request refers to; set and cleared together
     * with pendingRequestType, and -1 when nothing is pending.
     */
    private int pendingItemIndex = -1;
    /**
     * Overwritten from PodcastPreferences each time onStart runs.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * One Toast reused for shuffle and repeat announcements, so quick repeated taps replace the
     * text instead of queueing several toasts.
     */
    private Toast toast = null;
    private int unsetX = -536870913;
    private int unsetY = -536870913;
    /**
     * Set once audioConnection reports the connection and cleared on disconnect or in onStop;
     * unbindService is only called while it is true.
     */
    private boolean audioServiceBound = false;
    /**
     * Set as soon as bindService is issued, so onStart and playTrack do not bind a second time
     * while a connection is still pending; cleared in onStop.
     */
    private boolean audioServiceBinding = false;
    /**
     * Service instance taken from the binder on connection; it stays null until then and is nulled
     * again in onDestroy, so every use checks for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Same bound and binding pair as for the audio service, applied to the cache service
     * connection.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * These three flags gate context menu groups 1, 2 and 3; while a flag is false, choosing that
     * group does nothing but still reports the item as handled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * contextShareEnabled controls both adding and handling the share entry (group 4);
     * optionsShareEnabled decides whether the toolbar share item is kept.
     */
    private boolean contextShareEnabled = true;
    private boolean optionsShareEnabled = true;
    /**
     * Static, so it is shared by all instances; it gates the download entries in the row context
     * menu.
     */
    private static boolean downloadEnabled = true;
    /**
     * Visibility phase for the blinking time label; flipped on each BlinkTimer tick.
     */
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed, on the main thread, and used to post dialog
     * changes from metadata callbacks back onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Latest cache sync task; each startCacheSync replaces the reference, and onStop cancels only
     * the task it still points to.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Static checker shared by all instances and used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * View inflated by onCreateDialog(2) and filled by onPrepareDialog(2); onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView: saved in onSaveInstanceState, restored in
     * onCreate, reapplied after the description text is set, and reset to 0 whenever new info is
     * shown.
     */
    int scrollY;
    /**
     * The track* strings hold the info dialog's content; applyTrackInfo or the metadata listener
     * fills them, onPrepareDialog shows each non-empty one, and they are saved and restored with
     * the instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched; non-null means a request is in flight. It is saved as a
     * parcelable, so onCreate treats a restored value as a pending request.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch; cancelled by the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * When this equals a live stream's uri, onPrepareDialog(3) skips the remote fetch and shows
     * empty stats at once; the value is restored from the saved bundle.
     */
    volatile String lastBadHtml;
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * True when the resource arrays describe a playlist the manager must expand; it decides the
     * load in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the audio connection or updateAdapter starts track 0 once and then clears it;
     * onCreate sets it to false.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view shows progress; null before the menu exists or when the
     * refresh action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before the menu existed; onCreateOptionsMenu replays it
     * through showRefreshProgress.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and restored from
     * the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the result dialog (id 2) is meant to be visible; its OK button and cancel clear
     * it, and onPrepareDialog only fills the view while it is true.
     */
    boolean showingTrackInfo;
    private int toolbarSwatch;
    /**
     * Last text written to the title view, saved so onCreate can show it again after recreation.
     */
    private String statusText;
    /**
     * The playlist shown in the list; manager broadcasts replace it, and the audio connection may
     * swap in the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;
    /**
     * These views are looked up lazily and nulled in onStop, so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Row to start automatically, read from the AutoPlayTrack extra only on a fresh start so
     * recreation does not restart playback; it is consumed once by the audio connection or
     * updateAdapter and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService: it reconciles the service's playlist with the activity's, starts
     * the cache sync and performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is taken from the binder's serviceReference; the null check below guards
            // the rest of the work if get() returns null.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            audioServiceBound = true;
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is the same playlist is adopted, so the
                // activity and the service share one instance with the same current index and
                // state; a different non-empty playlist is left playing untouched, and a missing
                // or empty one is replaced by the activity's.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }

                // The service's state is now available, so the cache rows can be reconciled with
                // what it is playing.
                startCacheSync();
                // An explicit track takes priority over autoPlayFirst, and both are cleared so
                // playback starts only once; for example AutoPlayTrack=3 gives playTrack(3), after
                // which autoPlayTrack becomes -1.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if(autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The goto_current_track item depends on the service, so the menu is rebuilt once the
            // service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference is left until onDestroy.
            audioServiceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService: it names the cache files, enables cache use for our own
     * playback, hands the cache to the adapter and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            audioCacheBound = true;
            // Both file names are also matched by the LOADED broadcast handler, which reruns the
            // sync once either file has finished loading.
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast16208_cache.dat");
            // Cache use is switched on only when the service is playing this same playlist.
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }

            // The adapter receives the live service so its rows can be bound against cache state
            // from now on.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setCache(audioCacheService);
            }

            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            // On disconnect the snapshot is dropped and the adapter's cache cleared, so rows stop
            // reading from the departed service.
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setCache((CacheSnapshot)null);
            }
        }
    };
    /**
     * Each tick shows the time label when blinkOn is set and hides it otherwise, then flips the
     * flag, so two ticks make one on/off cycle; a missing view leaves the flag unchanged.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(timeCurrentView != null) {
                if(blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service position into the seek bar and time label, and reposts itself every 1000
     * ms only while isPlaying is true, so it stops after pause or stop and needs another post to
     * resume.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none: the bar receives -1 as it is
                    // and the label shows 0:00.
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent; PendingIntents with equal intents and the
     * same request code are merged by the system, so callers pass a fresh code
     * (RequestCodes.next()) to keep each one's extras apart.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent playIntent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService with track index, player type 2, playlist id when
     * there is a playlist, the manager's action prefix and a title when it is non-empty, plus a
     * PendingIntent for the manager's LOAD of the playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent playIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
        if(playlist != null) {
            playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_MANAGER_PREFIX", Podcast16208_PlaylistManager.getActionPrefix());
        if(title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev476632.app434497.extra.TITLE", title);
        }

        Intent loadIntent = Podcast16208_PlaylistManager.createLoadIntent(context, "Podcast16208_playlist.json");
        // A new request code keeps this load PendingIntent from merging with others built from the
        // same intent.
        PendingIntent loadPI = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT", loadPI);

        return playIntent;
    }

    /**
     * Builds share text: the title, then album, artist and formatted date in parentheses where
     * present, then the uri, all passed through R.string.listening_to; for example title Ep 1,
     * album A, artist B gives "Ep 1 (A, B) " plus the uri, and an item with no title contributes
     * only its uri.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if(item != null) {
            String baseName = item.title;
            if(baseName != null && baseName.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                title = baseName;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if(hasAlbum) {
                        title += album;
                        if(hasArtist) {
                            title += ", " + artist;
                        }

                        if(hasYear) {
                            // The stored date string is parsed and shown as an abbreviated date in
                            // the device's format, using its epoch milliseconds.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if(hasArtist) {
                        title += artist;
                        if(hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if(hasYear) {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title += ")";
                }

                // Because the title is non-empty on this path, a space always separates the
                // description from the uri.
                if(title.length() > 0) {
                    title = title + " ";
                }

                title += item.uri;
            } else {
                String file = item.uri;
                if(file != null && file.length() > 0) {
                    title = item.uri;
                }
            }
        }

        // A null item, or one without title and uri, puts an empty string into the listening_to
        // format.
        String text = getString(R.string.listening_to, new Object[]{title});
        return text;
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE (0 is PERMISSION_GRANTED). When
     * denied, it shows a rationale dialog or prompts directly, using requestType as the request
     * code so onRequestPermissionsResult can map it back; when granted, it maps type 1, 2, 3 to
     * the ringtone kinds 1, 2, 4 and clears the pending pair.
     */
    private void saveWithPermission(int requestType, int index) {
        pendingRequestType = requestType;
        pendingItemIndex = index;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 is the negative button and -1 the positive one; only the positive
                        // button keeps the pending pair, because the permission result needs it.
                        switch(which) {
                        case -2:
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                            return;
                        case -1:
                            ActivityCompat.requestPermissions(Podcast16208.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                            return;
                        default:
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            switch(requestType) {
            case 1:
                setAsRingtone(index, 1);
                break;
            case 2:
                setAsRingtone(index, 2);
                break;
            case 3:
                setAsRingtone(index, 4);
            }

            pendingRequestType = -1;
            pendingItemIndex = -1;
        }

    }

    /**
     * Asks the playlist manager to load the saved playlist JSON, passing the age limit through as
     * MAX_AGE_MILLISECS; onCreate uses 86400000 (24 hours) or 0, and onRestart uses 24 hours.
     */
    private void requestPlaylistLoad(long loadAfterMillis) {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast16208.PlaylistManager.action.LOAD", (Uri) null, this, Podcast16208_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast16208_playlist.json");
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", loadAfterMillis);
        startService(intent);
    }

    // Drops the finished info request, so onDestroy does not cancel it.
    void resetTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    // New info text is shown from its top.
    void updateTrackInfoViews() {
        scrollY = 0;
    }

    // The info dialog is built anew by the next showDialog.
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Can be called from a fetch callback: it clears the request fields at once, then posts to the
     * main handler to remove the progress dialog, fill the fields with applyTrackInfo and show
     * dialog 2. item must not be null, because item.uri is read in the posted runnable.
     */
    void onTrackInfoReady(final AudioItem item, final ListenerStats result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyTrackInfo(item, result);
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }

    }

    /**
     * Applies the repeat mode to the service and the playlist and persists its enum name under
     * REPEAT_MODE with a synchronous commit; the toast appears only for a non-empty announcement,
     * so the options menu paths, which pass null, change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String announcement) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev476632.app434497.SoundBoardActivity", Context.MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(announcement != null && announcement.length() > 0) {
            if(announcement != null && announcement.length() > 0) {
                if(toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if(toast != null) {
                    toast.setText(announcement);
                    toast.show();
                }
            }
        }

    }

    /**
     * Fills the dialog fields for a stream item: a stats object other than the one
     * ListenerStats.empty() returns adds the live song title and five status lines, while null or
     * empty stats leave only the item title. Album, artist and year are always blanked, so
     * onPrepareDialog hides those rows.
     */
    private void applyTrackInfo(AudioItem item, ListenerStats stats) {
        String newShoutcast;
        if(stats != null && stats != ListenerStats.empty()) {
            String nl = System.getProperty("line.separator");
            trackTitle = stats.getSongTitle();
            // Example: item title News with live song Song A gives News, two line separators, then
            // Song A; an empty song title leaves just News.
            if(trackTitle.length() > 0) {
                trackTitle = item.title + nl + nl + trackTitle;
            } else {
                trackTitle = item.title;
            }

            // The status line reads online when stats.status is non-zero and offline otherwise,
            // followed by current and unique listeners, peak, maximum and bitrate, each on its own
            // line.
            newShoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)}) + nl + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(stats.peakListeners)}) + nl + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(stats.maxListeners)}) + nl + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(stats.bitrate)});
        } else {
            trackTitle = item.title;
            newShoutcast = "";
        }

        trackAlbum = "";
        trackArtist = "";
        trackYear = "";
        trackShoutcast = newShoutcast;
        trackDescription = item.description;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; back
     * or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Resolves the cache entry's file name through the service and checks that the file exists; a
     * null service or an empty name counts as not cached. Called from the background sync.
     */
    private boolean isFileCached(AudioCacheService audioCacheService, String filename) {
        if(audioCacheService != null && filename != null && filename.length() > 0) {
            File file = new File(audioCacheService.getFilePath(filename));
            return file.exists();
        } else {
            return false;
        }
    }

    /**
     * True only for a non-null value that differs from lastBadHtml; a null uri returns false, so a
     * live stream without a uri skips the remote fetch.
     */
    private boolean differsFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Finds the time label on first use and silently does nothing if the layout lacks it.
     */
    private void setTimeText(String text) {
        if(timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if(timeCurrentView != null) {
            timeCurrentView.setText(text);
        }

    }

    /**
     * From Android M, WRITE_SETTINGS is granted by the user in system settings: the positive
     * button opens that screen for this package with request code 50, and onActivityResult checks
     * again and resumes with the stored type and index.
     */
    private void requestWriteSettingsPermission(int requestType, int index) {
        pendingRequestType = requestType;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case -2:
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                    return;
                case -1:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev476632.app434497"));
                    startActivityForResult(intent, 50);
                    return;
                default:
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Carries the service's playback position into a newly adopted playlist. If the service's
     * playlist matches the activity's field nothing is moved; if it is a different playlist
     * altogether, the method returns without handing over; otherwise the current row is located
     * and the playback state copied before the playlist is handed over.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if(audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.isDebugEnabled();
                if(!servicePlaylist.matches((Object)this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    int status = -1;
                    // The service's own index is trusted only when its item is the one the service
                    // reports as current; otherwise the current item is searched in the new list,
                    // first by item and then by uri, for example landing on 5 when an episode was
                    // inserted above it.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if(currentTrack != -1) {
                        AudioItem item = servicePlaylist.getItem(currentTrack);
                        AudioItem current = audioService.getCurrentItem();
                        if(AudioItem.areSame(item, current)) {
                            status = currentTrack;
                        }
                    }

                    if(status == -1) {
                        AudioItem current = audioService.getCurrentItem();
                        if(current != null) {
                            status = playlist.indexOf(current);
                            if(status == -1) {
                                status = playlist.indexOfUri(current.uri);
                            }
                        }
                    }

                    // A search that finds nothing yields -1, which isValidIndex rejects, leaving
                    // the new playlist's index as it was.
                    if(playlist.isValidIndex(status)) {
                        playlist.setCurrentIndex(status);
                    }
                }

                playlist.state = audioService.getPlaybackState();
            }

            // Reached with a null service playlist too, so a service without a playlist simply
            // receives the new one.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }

    }

    /**
     * The text is also kept in statusText so it survives recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }

    }

    /**
     * Sets the current row, takes the item from the adapter and, when the item and the service
     * both exist, hands the playlist over and starts PLAY; with either missing, nothing is sent
     * and no bind is attempted.
     */
    private void playTrack(int trackIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem)adapter.getItem(trackIndex);
        }

        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
            if(audioCacheService != null) {
                // A saved position of 0 or more is sent as SEEK_TO, so a resumed episode continues
                // where it stopped; negative values are not sent.
                int savedSeekPos = audioCacheService.getProgress(item.uri);
                if(savedSeekPos >= 0) {
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", savedSeekPos);
                }
            }

            startService(intent);
            // Dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // Binding with the same PLAY intent connects the activity if onStart's bind has not
            // completed.
            if(!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

    }

    /**
     * Checks in order: storage mounted, playlist present, valid row, not a live stream, and for
     * ringtones (type 1) a device with telephony; the first failure shows a long toast, and
     * otherwise SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int index, int type) {
        if(isExternalStorageMounted()) {
            if(playlist != null) {
                AudioItem item = null;
                if(playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        String text = getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(type)});
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else if(!hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String text = getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(type)});
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Accepts only 1, 2 and 4; any other value throws IllegalArgumentException, so callers must
     * map request types before calling.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch(type) {
        case 1:
            id = R.string.ringtone;
            break;
        case 2:
            id = R.string.notification_sound;
            break;
        case 4:
            id = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(id);
    }

    /**
     * Yields podcast_event.
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Publishes an empty template playlist (name, manual source, current shuffle mode, repeat off,
     * episode activity) through the manager's static setter, then sends EXPAND with the four
     * resource array ids so the manager builds the list and saves it to the JSON file. The
     * progress shown here ends on the EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast16208.PlaylistManager.action.EXPAND", (Uri) null, getApplicationContext(), Podcast16208_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast16208/podcast_playlist_32";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.mivorio.dev476632.app434497.Podcast16208_Episode";
        Playlist templatePlaylist = builder.build();
        Podcast16208_PlaylistManager.setCurrentPlaylist(templatePlaylist);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast16208_track_files);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast16208_track_titles);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast16208_track_descriptions);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast16208_track_types);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast16208_playlist.json");
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and updates it later, restores the saved scroll
     * position, then runs any pending auto-play, which needs both the playlist and the service.
     */
    private void updateAdapter() {
        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast16208));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
                if(audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        restoreScrollPosition();
        if(playlist != null && audioService != null) {
            boolean centerOnCurrentlyPlaying;
            if(autoPlayTrack >= 0) {
                centerOnCurrentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: auto-play happens when the service is stopped, or when
                // it is paused on a different playlist, so paused playback of this playlist is
                // left alone. The index is consumed either way.
                if(audioService.isStopped() || audioService.isPaused() && !centerOnCurrentlyPlaying) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // With no auto-play requested the method returns here and autoPlayFirst stays
                // false.
                if(!autoPlayFirst) {
                    return;
                }

                centerOnCurrentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !centerOnCurrentlyPlaying) {
                    playTrack(0);
                }
            }

            autoPlayFirst = false;
        }

    }

    /**
     * Takes the playlist's mode first, then the service's, then SEQUENTIAL; in onCreate, before
     * any playlist exists and before the service is bound, this yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Updates only the playlist field, without touching the service or preferences as
     * setRepeatMode does; with no playlist the mode is dropped but the announcement still shows.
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
     * Reads listIndex from the activity's private preferences, defaulting to 0, and scrolls there;
     * written by savePlaybackState.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(0);
        if(settings != null) {
            int index = settings.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }

        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) and, with a playlist, its
     * state name and current index; onPause and the refresh action call it.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) {
                index = 0;
            }

            SharedPreferences settings = getPreferences(0);
            if(settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(playlist != null) {
                        String playerState = playlist.state.name();
                        editor.putString("playerState", playerState);
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * False when the service is not connected or there is no playlist.
     */
    private boolean isPlayingOurPlaylist() {
        boolean playingOurs = false;
        if(audioService != null && playlist != null) {
            playingOurs = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return playingOurs;
    }

    /**
     * Below Android M the permission is granted at install, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A new task is created on every call because an AsyncTask can run only once; earlier tasks
     * keep running, and onStop cancels only the latest.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if(cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }

    }

    /**
     * getPhoneType 0 is PHONE_TYPE_NONE; a missing TelephonyManager is treated as a phone being
     * present.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(tm != null) {
            int phoneType = tm.getPhoneType();
            hasPhone = phoneType != 0;
        }

        return hasPhone;
    }

    /**
     * Only the mounted state counts; a read-only mount does not.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise it sets progressPending
     * so onCreateOptionsMenu starts the progress later.
     */
    private void showRefreshProgress() {
        boolean waitForRefresh = true;
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            waitForRefresh = false;
        }

        progressPending = waitForRefresh;
    }

    /**
     * Also clears progressPending, so a menu built afterwards does not start progress again.
     */
    private void hideRefreshProgress() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * The playlist is handed over through the manager's static setter before SAVE is sent with the
     * file name.
     */
    private void requestPlaylistSave() {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast16208.PlaylistManager.action.SAVE", (Uri) null, this, Podcast16208_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast16208_playlist.json");
        Podcast16208_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions (RecyclerView.NO_POSITION is -1) are ignored; the episode screen receives
     * TRACK_INDEX and the playlist through the manager's static setter, and CLEAR_TOP reuses an
     * instance already in the task. The launch goes through AdLoader.showInterstitial with an
     * ActivityLauncher wrapping the intent.
     */
    @Override
    public final void onEpisodeClick(int position) {
        if(position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast16208_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast16208_PlaylistManager.setCurrentPlaylist(playlist);
        ActivityLauncher launcher = new ActivityLauncher(this, intent);
        AdLoader.showInterstitial(this, launcher);
    }

    /**
     * Encodes the row position as the item id and the action as the group id, which
     * onContextItemSelected reads back. Entries that depend on the cache appear only while the
     * cache service is bound; share does not depend on it.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(audioCacheService != null) {
                // This row counts as playing only when the service holds this same playlist and
                // the row is its current index.
                boolean isPlayingThisTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                // Remote, downloadable, uncached items get download, stream and transport entries
                // based on cache state; cached, local or non-downloadable items, and a null item,
                // get play, pause, stop, rewind and delete based on playlist.state.
                if(item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.isCacheAvailable(item.uri)) {
                    if(downloadEnabled) {
                        String url = item.uri;
                        boolean canDownload = false;
                        if(audioCacheService != null) {
                            CacheItem.CacheState cacheState = audioCacheService.getState(url);
                            // Download is offered in any state except QUEUED, DOWNLOADING,
                            // DOWNLOADED and PLAYING; while STREAMING, only plain download (12) is
                            // added, and in NONE both 11 and 12 appear.
                            canDownload = cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
                        }

                        if(canDownload) {
                            if(audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String url = item.uri;
                    boolean addCancelDownload = false;
                    if(audioCacheService != null) {
                        CacheItem.CacheState cacheState = audioCacheService.getState(url);
                        // Cancel appears only while the item is DOWNLOADING.
                        addCancelDownload = cacheState == CacheItem.CacheState.DOWNLOADING;
                    }

                    if(addCancelDownload) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    url = item.uri;
                    boolean addStream = false;
                    if(audioCacheService != null) {
                        CacheItem.CacheState cacheState = audioCacheService.getState(url);
                        // Stream appears unless the item is already STREAMING, DOWNLOADING,
                        // DOWNLOADED or PLAYING; a QUEUED item, for example, can still be
                        // streamed.
                        addStream = cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
                    }

                    if(addStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // Pause needs the service actually playing this row; stop also covers paused
                    // playback, with rewind added once the position is past 0.
                    if(isPlayingThisTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    if(isPlayingThisTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if(audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if(audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    AudioService.PlaybackState state = playlist.state;
                    // This branch reads playlist.state instead of asking the service; play is
                    // hidden only when this row is current and Playing. Example: the current row
                    // Paused shows play and stop, plus rewind if the position is past 0.
                    boolean addPlay = !isPlayingThisTrack || state != AudioService.PlaybackState.Playing;
                    if(addPlay) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if(isPlayingThisTrack) {
                        if(state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }

                        if(state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

                        if(audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if(audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only when the cache reports the file for this uri as
                    // available.
                    if(item != null && audioCacheService.isCacheAvailable(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if(contextShareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast16208_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] result = getResources().getStringArray(R.array.activity_000_classes);
        return result;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parentChecker with the material key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen. If the permission now holds and a
     * request is pending, saveWithPermission continues it with the storage check; otherwise the
     * pending pair is cleared. The super call runs for every code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingRequestType != -1 && pendingItemIndex != -1) {
                    saveWithPermission(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons act through the service when it plays this playlist; without the service,
     * play, pause and stop do nothing.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int defaultIndex = 0;
                    if(playlist != null) {
                        // With no current row, getCurrentIndex returns -1, which is sent to the
                        // service as TRACK_INDEX.
                        defaultIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", defaultIndex);
                    intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if(id == R.id.prev) {
                // When another playlist or no service is active, only the playlist's own index
                // moves and the rows are redrawn; without a playlist a toast reports it.
                if(isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if(playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, announcing the new mode.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    String announcement = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, announcement);
                } else {
                    String announcement = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, announcement);
                }
            } else if(id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step;
                // with no playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String announcement = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, announcement);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    announcement = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, announcement);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    announcement = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, announcement);
                }
            }
        }

    }

    /**
     * The item id is the row position and the group id the action; -1 defers to super. Every other
     * branch returns true except unknown groups, which go to super, even when a gated branch did
     * nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(menuItem);
        } else {
            int menuGroup = menuItem.getGroupId();
            // Group 6 records the item and shows progress dialog 3, whose onPrepareDialog starts
            // the fetch.
            if(menuGroup == 6) {
                if(playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if(item != null) {
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
            } else {
                switch(menuGroup) {
                // Groups 1 to 3 become request types 1 to 3; the write-settings permission is
                // obtained first, then storage. Example: group 2 without the permission on Android
                // M goes to settings, then onActivityResult, then saveWithPermission(2, position),
                // then setAsRingtone(position, 2).
                case 1:
                    if(ringtoneEnabled) {
                        if(canWriteSettings()) {
                            saveWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if(notificationEnabled) {
                        if(canWriteSettings()) {
                            saveWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if(alarmEnabled) {
                        if(canWriteSettings()) {
                            saveWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if(contextShareEnabled) {
                        Intent shareIntent = null;
                        if(playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if(item != null) {
                                String shareText = describeItem(item);
                                // If the description comes out empty, the app name is used inside
                                // listening_to instead.
                                if(shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, appNameRes)});
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    Intent intent;
                    switch(menuGroup) {
                    case 11:
                        if(playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                // Download-and-play: the PendingIntent, with a fresh request code,
                                // carries this playlist, row and title, and goes to the cache
                                // service directly when it is bound, or in a DOWNLOAD intent with
                                // AUTOPLAY true when it is not.
                                int requestCode = RequestCodes.next();
                                PendingIntent playPI = createPlayPendingIntent(this, playlist, position, item.title, requestCode);
                                if(playPI != null) {
                                    if(audioCacheService != null) {
                                        audioCacheService.startDownload(item.uri, false, true, playPI);
                                    } else {
                                        intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", item.uri);
                                        intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", playPI);
                                        startService(intent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Plain download follows the same two routes without an autoplay intent.
                    case 12:
                        if(playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                if(audioCacheService != null) {
                                    audioCacheService.startDownload(item.uri, false);
                                } else {
                                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs the bound cache service; there is no intent fallback.
                        if(playlist != null && audioCacheService != null) {
                            AudioItem item = playlist.getItem(position);
                            if(item != null) {
                                audioCacheService.cancelDownload(item.uri);
                            }
                        }
                        break;
                    // Stream and play both go through playTrack, which resumes from any saved
                    // position.
                    case 14:
                    case 15:
                        playTrack(position);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // Pause and stop act only when this row is the current track of the
                        // service's playlist, reasserting player type 2 and cache use before
                        // sending the action.
                        boolean isPlayingThisTrack = false;
                        if(audioService != null && playlist != null) {
                            isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        }

                        if(isPlayingThisTrack) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case 17:
                        isPlayingThisTrack = false;
                        if(audioService != null && playlist != null) {
                            isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        }

                        if(isPlayingThisTrack) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case 18:
                        // For the current track the service seeks to 0 and the saved position
                        // resets; for other rows only the saved position resets, which needs the
                        // cache service. Rows are redrawn only when something was reset.
                        if(audioService != null && playlist != null) {
                            boolean progressReset = false;
                            if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 2;
                                audioService.setUseCache(true);
                                audioService.seekTo(0);
                                if(audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(position), 0);
                                }

                                progressReset = true;
                            } else if(audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                progressReset = true;
                            }

                            if(progressReset) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if(adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        // Delete goes to the bound cache service directly, or through a DELETE
                        // intent when it is unbound.
                        if(playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if(item != null) {
                                if(audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(item.uri);
                                } else {
                                    intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", (Uri) null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", item.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(menuItem);
                    }
                }
            }

            return true;
        }
    }

    /**
     * Builds the list view, restores dialog and menu state, reads the auto-play extra only on a
     * fresh start, and then either loads, builds or waits for the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // True when the info dialog was showing or a fetch was in flight at save time; it makes
        // the playlist load run with a max age of 0.
        boolean trackInfoPending = false;
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast16208_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null) {
                trackInfoPending = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if(startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // With the manager idle, an expandable playlist is loaded from the manager and a fixed one
        // is built from the four resource arrays and bound right away. With the manager busy, its
        // broadcast will deliver the playlist, so only the menu and progress state are set.
        if(!Podcast16208_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16208_track_types, R.array.Podcast16208_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours.
                long loadAfterMillis = 86400000L;
                if(showingTrackInfo || trackInfoPending) {
                    loadAfterMillis = 0L;
                }

                requestPlaylistLoad(loadAfterMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Podcast16208/podcast_playlist_32";
                builder = builder.addTracks(this, R.array.Podcast16208_track_files, R.array.Podcast16208_track_titles, R.array.Podcast16208_track_descriptions, R.array.Podcast16208_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.activityClassName = "com.mivorio.dev476632.app434497.Podcast16208_Episode";
                playlist = builder.build();
                updateAdapter();
            }
        } else {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16208_track_types, R.array.Podcast16208_track_files);
                needRefreshAction = playlistExpandable;
            }

            boolean expanding = Podcast16208_PlaylistManager.isExpanding(this);
            if(expanding) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

    }

    /**
     * Id 2 is the result dialog built on the inflated info view, whose OK and cancel clear
     * showingTrackInfo; id 3 is an indeterminate progress dialog, whose cancel aborts the fetch
     * and removes the dialog so the next showDialog(3) builds a fresh one and refetches.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if(trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The share item is pinned as an action with an icon or removed; the refresh item is kept, and
     * any pending progress replayed, only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        MenuItem shareMenuItem;
        if(optionsShareEnabled) {
            shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The banner is loaded again into the same layout after the delayed ad callback.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    /**
     * Cancels any in-flight fetch with interruption allowed and drops the request and service
     * references.
     */
    @Override
    public void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for every item handled here; the repeat and shuffle items count as handled only
     * with a playlist and otherwise fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch(item.getItemId()) {
        case R.id.goto_current_track:
            boolean isPlayingOurPlaylist = false;
            int currentIndex = -1;
            if(playlist != null && audioService != null) {
                isPlayingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                currentIndex = playlist.getCurrentIndex();
            }

            // Requires the service to be playing this playlist with a current row; otherwise a
            // toast explains there is none.
            if(isPlayingOurPlaylist && currentIndex != -1) {
                Intent intent = new Intent(this, Podcast16208_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", currentIndex);
                Podcast16208_PlaylistManager.setCurrentPlaylist(playlist);
                startActivity(intent);
                result = true;
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
            }
            break;
        case R.id.preferences: {
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            result = true;
            break;
        }
        case R.id.refresh:
            // The list position is saved first so the rebuilt list can scroll back to it.
            savePlaybackState();
            refreshPlaylist();
            String eventName = getEventName();
            String screenPath = getActivityTitleForAnalytics();
            result = true;
            break;
        case R.id.repeat_mode_all:
            if(playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, (String)null);
                result = true;
            }
            break;
        case R.id.repeat_mode_off:
            if(playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, (String)null);
                result = true;
            }
            break;
        case R.id.repeat_mode_single:
            if(playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, (String)null);
                result = true;
            }
            break;
        case R.id.share:
            String shareText = "";
            // Share text prefers the service's now-playing text (skipping the no_track
            // placeholder) followed by the current uri, then the playlist's current item, then the
            // app name; for example a now-playing text Ep 2 with uri u gives listening_to of Ep 2,
            // a space, then u.
            if(audioService != null && audioService.isActive()) {
                String trackTitle = audioService.getNowPlayingText();
                if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, new Object[]{trackTitle});
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if(currentItem != null) {
                    if(shareText.length() > 0) {
                        shareText = shareText + " ";
                    }

                    shareText = shareText + currentItem.uri;
                }
            } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = describeItem(playlist.getCurrentItem());
            }

            if(shareText.length() == 0) {
                shareText = getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, appNameRes)});
            }

            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(shareIntent);
            result = true;
            break;
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if(playlist != null) {
                setShuffleMode(shuffleMode, (String)null);
                result = true;
            }
            break;
        }
        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            if(playlist != null) {
                setShuffleMode(shuffleMode, (String)null);
                result = true;
            }
            break;
        }
        case R.id.stop:
            if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            result = true;
        }

        if(!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Persists the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs before each showDialog. For id 2 it fills five sections, showing each heading, divider
     * and text only for a non-empty value and marking the rest GONE; for id 3 it starts the fetch
     * matching the item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    // An empty or missing title falls back to track_has_no_title.
                    String text = getString(R.string.track_has_no_title);
                    if(trackTitle != null && trackTitle.length() > 0) {
                        text = trackTitle;
                    }

                    titleText.setText(text);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView info = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackArtist != null && trackArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(info != null) {
                        info.setText(trackArtist);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(info != null) {
                        info.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                info = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackAlbum != null && trackAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(info != null) {
                        info.setText(trackAlbum);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(info != null) {
                        info.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                info = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackYear != null && trackYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(info != null) {
                        info.setText(trackYear);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(info != null) {
                        info.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                info = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackShoutcast != null && trackShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(info != null) {
                        info.setText(trackShoutcast);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(info != null) {
                        info.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                info = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackDescription != null && trackDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(info != null) {
                        info.setText(trackDescription);
                        info.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the ScrollView lays out the new
                        // text; ScrollView.scrollTo clamps to the content height, so an immediate
                        // call could be limited by the old content.
                        final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroller.scrollTo(0, scrollY);
                                }
                            });
                        }

                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(info != null) {
                        info.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Live streams get a remote stats fetch unless the uri equals lastBadHtml, in which
            // case empty stats are shown at once. Other items get file metadata, from assets or
            // from the uri, and with no item the progress dialog is simply removed.
            final AudioItem listenItem = trackInfoItem;
            if(listenItem != null) {
                if(listenItem.type.isLiveStream()) {
                    if(differsFromLastBad(listenItem.uri)) {
                        trackInfoItem = listenItem;
                        RemoteTrackInfoTask.FetchListener statsListener = new Podcast16208$15(this, listenItem);
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(statsListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{listenItem.uri});
                    } else {
                        onTrackInfoReady(listenItem, ListenerStats.empty());
                    }
                } else {
                    trackInfoItem = listenItem;
                    // A null result goes to onMetadataError, which shows only the title and
                    // description; otherwise the fields are filled with the title falling back to
                    // the item's, and the dialog swap is posted to the main handler.
                    TrackInfoListener metadataListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            if (info == null) {
                                onMetadataError();
                                return;
                            }
                            String title = info.title;
                            String album = info.album;
                            String artist = info.artist;
                            String year = info.year;
                            trackInfoTask = null;
                            trackInfoItem = null;
                            trackTitle = title != null && title.length() > 0 ? title : listenItem.title;
                            trackAlbum = album;
                            trackArtist = artist;
                            trackYear = year;
                            trackShoutcast = "";
                            trackDescription = listenItem.description;
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        scrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        public void onMetadataError() {
                            onTrackInfoReady(listenItem, null);
                        }
                    };
                    if(listenItem.isAsset()) {
                        AssetInfoLoader assetLoader = new AssetInfoLoader(metadataListener);
                        trackInfoTask = assetLoader;
                        try {
                            String metadataTarget = listenItem.uri;
                            String playlistPath = playlist != null ? playlist.folder : null;
                            // Example: folder pod and uri ep1.mp3 give pod/ep1.mp3, while a null
                            // or empty folder uses the uri alone; openFd throws IOException when
                            // the asset cannot be opened.
                            String assetPath = playlistPath != null && !"".equals(playlistPath) ? playlistPath + "/" + metadataTarget : metadataTarget;
                            assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // show what the playlist already knows about the track
                                        removeDialog(3);
                                        applyTrackInfo(listenItem, null);
                                        scrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamMetadataTask mediaLoader = new StreamMetadataTask(metadataListener);
                        trackInfoTask = mediaLoader;
                        mediaLoader.execute(new String[]{listenItem.uri});
                    }
                }
            } else if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * goto_current_track is visible only while the service plays this playlist with a current row;
     * supportInvalidateOptionsMenu calls elsewhere bring this up to date.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if(item != null) {
            boolean isPlayingOurPlaylist = false;
            boolean hasCurrentTrack = false;
            int currentIndex = -1;
            if(playlist != null && audioService != null) {
                isPlayingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                currentIndex = playlist.getCurrentIndex();
            }

            if(isPlayingOurPlaylist && currentIndex != -1) {
                hasCurrentTrack = true;
            }

            item.setVisible(hasCurrentTrack);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code equals the ringtone request type, and a first result of 0
     * (PERMISSION_GRANTED) maps it to kind 1, 2 or 4; a denial does nothing, and the pending pair
     * is cleared after every result, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == 0) {
                setAsRingtone(pendingItemIndex, 1);
            }
            break;
        case 2:
            if(grantResults.length > 0 && grantResults[0] == 0) {
                setAsRingtone(pendingItemIndex, 2);
            }
            break;
        case 3:
            if(grantResults.length > 0 && grantResults[0] == 0) {
                setAsRingtone(pendingItemIndex, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed: an EXPANDED status expands again, SAVED reloads
     * with a 24 hour age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast16208_PlaylistManager.getStoredStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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

    /**
     * Set when the framework asks for a retained instance during a configuration change; onPause
     * clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Key names must match the reads in onCreate exactly. The scroll position is captured only
     * while the info dialog shows; otherwise the key is missing and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if(scroller != null) {
                scrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent and the cache service after starting it, unless
     * already bound or binding; a started service keeps running after onStop unbinds. Each
     * receiver is registered only when its field is null, so registration cannot double up.
     */
    @Override
    public void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        Intent intent;
        if(!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if(!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if(audioCacheBound && audioCacheService != null) {
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast16208_cache.dat");
        }

        IntentFilter filter;
        if(cacheReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            if(cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if(audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev476632.app434497.Podcast16208.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast16208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast16208.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast16208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev476632.app434497.Podcast16208.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

    }

    /**
     * Tears down in order: save an expandable playlist unless the manager is busy, cancel the
     * sync, unbind audio, detach the cache from the adapter, request a cache save, unbind the
     * cache, unregister the receivers and drop the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(playlistExpandable) {
            boolean isSavingOrExpanding = Podcast16208_PlaylistManager.isSavingOrExpanding(this);
            if(!isSavingOrExpanding) {
                requestPlaylistSave();
            }
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        RecyclerView.Adapter adapter;
        if(audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        adapter = recyclerView.getAdapter();
        if(adapter != null) {
            ((PlaylistAdapter)adapter).setCache((CacheSnapshot)null);
        }

        // Runs before audioCacheService is nulled below, so the save receives the live instance.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if(audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }

        if(cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A swatch of -1 is ignored and the previous value kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchId, int textStyle) {
        if(swatchId != -1) {
            toolbarSwatch = swatchId;
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles cache entries with the files on disk and with playback, off the main thread, and
     * reports whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean didUpdateCache = false;
            // The service fields are copied once so a connection change on the main thread cannot
            // swap them mid-loop.
            final AudioCacheService audioCacheService = Podcast16208.this.audioCacheService;
            final AudioService audioService = Podcast16208.this.audioService;
            AudioCacheService svc;
            boolean resumeQueued;
            int count;
            int i;
            AudioItem item;
            String url;
            if(playlist != null && audioCacheService != null) {
                boolean hasCustomCachePath = StorageUtils.isExternalStorageAvailable();
                resumeQueued = StorageUtils.isDownloadAllowed();
                if(audioService != null) {
                    boolean isPlayingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist plays, the placeholder item is compared instead; every
                    // current-track step below also requires isPlayingOurPlaylist.
                    AudioItem current = isPlayingOurPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    count = playlist.size();
                    i = 0;

                    while(true) {
                        // isCancelled is checked before each item, so onStop's cancel ends the
                        // loop between items.
                        if(i >= count || this.isCancelled()) {
                            break;
                        }

                        item = playlist.getItem(i);
                        if(item != null) {
                            url = item.uri;
                            boolean isCurrentTrack = item.isSameAs(current);
                            CacheItem cacheItem;
                            if(audioCacheService.hasCacheItem(url)) {
                                cacheItem = audioCacheService.getCacheItem(url);
                                // A keep-on-disk entry whose file is gone, or whose storage is
                                // unavailable, loses the flag; a DOWNLOADED entry gains it when
                                // its file exists and otherwise drops back to NONE.
                                if(cacheItem.keepOnDisk) {
                                    boolean fileStillCached = false;
                                    if(hasCustomCachePath && isFileCached(audioCacheService, cacheItem.fileName)) {
                                        fileStillCached = true;
                                    }

                                    if(!fileStillCached) {
                                        audioCacheService.setKeepOnDisk(url, false);
                                        didUpdateCache = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean setKeepOnDisk = false;
                                    if(hasCustomCachePath && isFileCached(audioCacheService, cacheItem.fileName)) {
                                        setKeepOnDisk = true;
                                    }

                                    if(setKeepOnDisk) {
                                        audioCacheService.setKeepOnDisk(url, true);
                                    } else {
                                        audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    didUpdateCache = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Example: a QUEUED entry resumes downloading when downloads are
                                // allowed and the item is downloadable and not live; a STREAMING
                                // or PLAYING entry that is not the current track becomes STOPPED.
                                if(resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlayingOurPlaylist || !isCurrentTrack)) {
                                    audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    didUpdateCache = true;
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and unchanged when stopped.
                            if(isPlayingOurPlaylist && isCurrentTrack) {
                                boolean stateSet = false;
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        stateSet = true;
                                    } else {
                                        audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        stateSet = true;
                                    }
                                } else if(audioService.isPaused()) {
                                    audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    stateSet = true;
                                }

                                if(stateSet) {
                                    didUpdateCache = true;
                                }
                            }
                        }

                        ++i;
                    }
                } else {
                    // Without the audio service only the disk checks run; queued downloads are not
                    // resumed and playback states are left alone.
                    count = playlist.size();
                    i = 0;

                    while(true) {
                        if(i >= count || this.isCancelled()) {
                            break;
                        }

                        item = playlist.getItem(i);
                        if(item != null) {
                            url = item.uri;
                            if(audioCacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                if(cacheItem.keepOnDisk) {
                                    boolean fileStillCached = false;
                                    if(hasCustomCachePath && isFileCached(audioCacheService, cacheItem.fileName)) {
                                        fileStillCached = true;
                                    }

                                    if(!fileStillCached) {
                                        audioCacheService.setKeepOnDisk(url, false);
                                        didUpdateCache = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean setKeepOnDisk = false;
                                    if(hasCustomCachePath && isFileCached(audioCacheService, cacheItem.fileName)) {
                                        setKeepOnDisk = true;
                                    }

                                    if(setKeepOnDisk) {
                                        audioCacheService.setKeepOnDisk(url, true);
                                    } else {
                                        audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    didUpdateCache = true;
                                }
                            }
                        }

                        ++i;
                    }
                }
            } else if(playlist != null) {
                svc = audioCacheService;
            }

            return didUpdateCache ? Boolean.TRUE : Boolean.FALSE;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The rows are redrawn only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if(!this.isCancelled() && result.booleanValue() && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Reacts only while the service plays this playlist: STATE_CHANGED redraws the rows,
     * POSITION_CHANGED moves the seek bar and the time label, and ERROR shows its message as the
     * title. TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED match no branch.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Also false when the service is not connected.
            if(!isPlayingOurPlaylist()) {
                return;
            }

            int position;
            RecyclerView.Adapter adapter;
            if("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                int state = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
                adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
                    // The position goes to the bar and label only when the seek bar has been
                    // found.
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.formatTime(position));
                }
            } else if("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                if(error != null) {
                    setTrackTitle(error);
                }
            }

        }
    }

    /**
     * STATUS_CHANGE redraws the rows; DELETED toasts when the uri belongs to this playlist; LOADED
     * of either cache file reruns the sync and redraws; ERROR toasts its message; CANCELLED
     * matches no branch.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String uri;
            if("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if(!"com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
                    uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                    if(uri != null && uri.length() > 0 && playlist != null) {
                        int index = playlist.indexOfUri(uri);
                        if(index != -1) {
                            Toast.makeText(Podcast16208.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                } else if("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
                    uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                    // The same two file names that cacheConnection and onStart pass to the
                    // service.
                    if(uri != null && (uri.equals("audio_cache.dat") || uri.equals("Podcast16208_cache.dat"))) {
                        startCacheSync();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if(!"com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action) && "com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
                    uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                    if(uri != null && uri.length() > 0) {
                        Toast.makeText(Podcast16208.this, uri, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // DOWNLOADED and ALREADY_IN_CACHE end here, looking the uri up in the playlist.
                uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            }

        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist with the current repeat mode and the
     * shuffle mode from getShuffleMode, sync it with the service and rebuild the adapter. LOADED also saves it
     * again, and EXPANDED ends the refresh progress. NOT_LOADED falls back to expanding from
     * resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev476632.app434497.Podcast16208.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: the service is treated
                // as playing ours when it has no playlist or holds the same one, and it then
                // receives the new instance.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat and shuffle choices are read before the swap so they carry over to the
                // new instance.
                Playlist.RepeatMode newRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast16208_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    requestPlaylistSave();
                    if(wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

            } else if("com.mivorio.dev476632.app434497.Podcast16208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
            } else if("com.mivorio.dev476632.app434497.Podcast16208.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as LOADED, without the extra save.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode newRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast16208_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if(wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                hideRefreshProgress();
            } else if(!"com.mivorio.dev476632.app434497.Podcast16208.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev476632.app434497.Podcast16208.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS");
                if(statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch(status) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }

        }
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR; both branches are empty, so these
     * broadcasts have no effect here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }
}
