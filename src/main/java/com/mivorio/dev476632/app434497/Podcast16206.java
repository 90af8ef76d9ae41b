/*
 * Shows a podcast episode list and drives playback through a bound audio service and a bound
 * download-cache service. onStart binds both services and registers four local broadcast
 * receivers, and onStop saves, unbinds and unregisters them again. The playlist is built straight
 * from string-array resources, or it is loaded or expanded by a playlist manager service that
 * answers by broadcast. PlaylistManagerReceiver then swaps the playlist, syncs the audio service
 * and refreshes the adapter. CacheSyncTask runs in the background to match the cache service's
 * per-URI states with the files on disk and with the player. Row context menus start downloads,
 * playback, the track-info dialogs, sharing and ringtone setting.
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
 * The class serves as PlaylistAdapter's click and context-menu listener, so each row's tap comes
 * back to onEpisodeClick and each row's long-press comes back to onCreateItemContextMenu.
 */
@SuppressWarnings("ALL")
public class Podcast16206 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The two dialog ids must differ because onCreateDialog and onPrepareDialog switch on them.
     * DIALOG_GETTRACKINFO is the indeterminate progress dialog shown while metadata is fetched,
     * and DIALOG_TRACKINFO shows the fetched fields.
     */
    final static private int DIALOG_TRACKINFO = 2;
    final static private int DIALOG_GETTRACKINFO = 3;

    /**
     * Each context-menu entry carries one of these group ids, which picks the action, and uses the
     * playlist index as its item id. onContextItemSelected relies on both. The three sound groups
     * pass the literal codes 1, 2 and 3 onward, and those codes come back later as permission
     * request codes.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_SEPARATOR = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_STREAM = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_REWIND = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    /**
     * startActivityForResult uses this request code for the system write-settings screen, and
     * onActivityResult matches on the same value to resume the pending ringtone request.
     */
    private static final int ACTIVITY_RESULT_WRITE_SETTINGS = 50;

    /**
     * When false, onCreateItemContextMenu leaves out the download and download-and-play entries.
     * It is static, so every instance shares it.
     */
    private static boolean downloadEnabled = true;
    /**
     * A single checker is shared by all instances and consulted by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Passed to AppUtils.getAppName to build the fallback share text when no track text is
     * available.
     */
    int activityId = -1;

    /**
     * The trackInfo fields hold the contents of the info dialog. onSaveInstanceState saves them
     * and onCreate restores them, so onPrepareDialog can refill the dialog after the activity is
     * recreated.
     */
    int trackInfoScrollY;
    String trackInfoDescription;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * The item whose info is being fetched. It is non-null only between the start of a fetch and
     * its result or cancellation, and a saved non-null value tells onCreate a fetch was
     * interrupted.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch. onDestroy cancels it, and so does cancelling the progress
     * dialog. Each result path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the info dialog should be visible. The dialog's OK button and its cancel clear
     * it, and onPrepareDialog fills the views only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * hasNewHtml compares a live stream's uri against this value. When they are equal, the remote
     * fetch is skipped and empty statistics are shown. The value is carried across recreation
     * under the "LastBad7Html" key.
     */
    volatile String lastHtml;
    private View trackInfoView;
    /**
     * The ringtone type and playlist index wait here while the write-settings screen or a
     * permission prompt is open. A value of -1 means nothing is pending, and every refusal, cancel
     * or completion path sets both fields back to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * When true, track 0 starts once the audio service is connected or the adapter is refreshed,
     * and then the flag is cleared. onCreate always starts it as false.
     */
    private boolean playFirstPending;
    /**
     * Set true when a configuration-change instance is retained and false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the list comes from the playlist manager, by load or by expand, instead of
     * straight from resources. This decides whether onRestart reloads and whether onStop saves the
     * playlist file.
     */
    private boolean playlistExpandable;
    private CacheSnapshot cacheSnapshot;
    /**
     * cacheBound and cacheStartRequested together stop onStart from starting and binding the cache
     * service twice. onStop sets both back to false.
     */
    private boolean cacheBound;
    private boolean cacheStartRequested;
    /**
     * Holds the latest sync run. A new task replaces it whenever either service connects or a
     * cache file finishes loading, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The three sound-setting flags are all false here, so the matching context-menu groups fall
     * through without action.
     */
    private boolean alarmEnabled = false;
    private boolean notificationEnabled = false;
    private boolean ringtoneEnabled = false;
    /**
     * The last status or error text shown in the title view. It is saved across recreation and
     * shown again in onCreate.
     */
    private String statusText;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    /**
     * True when the refresh spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu then starts the spinner. It is also saved across recreation.
     */
    private boolean progressActive;
    /**
     * The track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. It is played
     * once and reset to -1, either on service connection or in refreshAdapter.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Null until the menu is built, and null again when the refresh item is removed.
     * startRefreshAnimation and stopRefreshAnimation only act on it when it is set.
     */
    private MenuItem refreshItem;
    private boolean shareVisible = true;
    private boolean shareEnabled = true;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The playlist on screen. It is replaced by the audio service's own instance when both
     * describe the same list, and by the manager's playlist after a load or expand broadcast.
     */
    private Playlist playlist;
    /** @noinspection FieldCanBeLocal*/
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * One Toast is reused, so quick repeated mode changes replace the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private int durationSentinel = -536870913;
    private int positionSentinel = -536870913;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * The service references come from the binders in the ServiceConnections. They are null until
     * connected, and onStop and onDestroy clear them.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * audioBound and audioBindRequested keep onStart and playTrack from binding the audio service
     * twice. Both are cleared when onStop unbinds.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * The display rotation at creation, read from the default display when one exists.
     */
    private int displayRotation = -1;
    /**
     * onToolbarSwatchReady updates this value only when it receives a color other than -1.
     */
    private int toolbarColor;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private boolean blinkOn = false;
    /**
     * The Handler is created with the activity, so its runnables run on the main thread. The
     * background metadata listeners post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips the current-time view between visible and invisible. Because blinkOn starts
     * false, the first run hides the view and the second shows it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            int visible;
            if (timeCurrentView != null) {
                if (blinkOn) {
                    visible = View.VISIBLE;
                } else {
                    visible = View.INVISIBLE;
                }
                timeCurrentView.setVisibility(visible);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * When connected, if the service already holds a non-empty playlist that is the same list,
     * this activity adopts the service's instance, so its current index and state show in the
     * rows. If the service holds nothing, the service gets this playlist. If it holds a different
     * non-empty list, that list is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, final IBinder binder) {
            // The binder carries a reference to the service, and audioService is null-checked
            // below before any use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;
            if ((playlist != null) && (audioService != null)) {
                Playlist priorPlaylist = audioService.getPlaylist();
                if ((priorPlaylist != null) && (priorPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(priorPlaylist)) {
                        playlist = priorPlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(priorPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }
                // Once a service is known, a sync run maps the player's state onto the cache rows.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // A launch autoplay index wins over the play-first flag, and both are cleared, so
                // only one track starts.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // The menu is rebuilt so goto_current_track's visibility reflects the service that is
            // now connected.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            audioBound = false;
        }
    };
    /**
     * When connected, the cache service is given its file names, attached to the adapter for the
     * row download states, and followed by a sync run. When disconnected, the cache is detached
     * from the adapter again.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, final IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The same two calls run in onStart when the service is already bound, so the service
            // always has these file names after a start.
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.preloadFile("Podcast16206_cache.dat");
            // The player uses the cache only when it is playing this activity's playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setUseCache(true);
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

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };
    /**
     * Each run sets the seek bar from the player position and shows it as text. It schedules
     * itself again after 1000 ms only while playing, so the updates stop on pause or stop. A
     * position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        showCurrentTime(TimeFormatter.formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        showCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent. PendingIntents with equal intents and the
     * same request code are shared and keep their first extras, so callers pass a fresh
     * RequestCodes.next() to keep each track index separate.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title,
                                              int requestCode) {
        Intent playIntent = createPlayIntent(context, playlist, trackIndex, title);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, playIntent, 0);
        return pendingIntent;
    }

    /**
     * Builds a PLAY intent for AudioService with the track index and player type 2. The playlist
     * id is added only when there is a playlist, and the title only when it is non-empty. It also
     * carries a PendingIntent that asks the playlist manager to load the saved playlist JSON.
     */
    static private Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent playIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, context,
                AudioService.class);
        playIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast16206_PlaylistManager.getActionPrefix());
        if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.mivorio.dev476632.app434497.extra.TITLE", title);
        }
        Intent loadPlaylistIntent = Podcast16206_PlaylistManager.createLoadIntent(context, "Podcast16206_playlist.json");
        PendingIntent playlistLoadIntent = PendingIntent.getService(context, RequestCodes.next(),
                loadPlaylistIntent, 0);
        playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
        return playIntent;
    }

    /**
     * Builds the text inside listening_to as the title, then an optional parenthesis, then the
     * uri. The parenthesis holds album, artist and formatted date in that order, whichever are
     * present. For example, title "Ep 1", artist "Ann", no album, no year and uri "ep1.mp3" give
     * "Ep 1 (Ann) ep1.mp3". Without a title only the uri is used, and without either the text is
     * empty.
     */
    private String buildShareText(AudioItem audioItem) {
        String text = "";
        if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0)) {
            text = audioItem.title;
            Date yearDate;
            String album;
            String artist;
            String year;
            boolean hasAlbum;
            boolean hasArtist;
            boolean hasYear;
            album = audioItem.album;
            artist = audioItem.artist;
            year = audioItem.year;
            hasAlbum = (album != null) && (album.length() > 0);
            hasArtist = (artist != null) && (artist.length() > 0);
            hasYear = (year != null) && (year.length() > 0);
            // The parenthesis is added only when at least one part exists, and each branch starts
            // with the first part present so there is no leading comma.
            if (hasAlbum || hasArtist || hasYear) {
                text += " (";
                if (hasAlbum) {
                    text += album;
                    if (hasArtist) {
                        text += ", " + artist;
                    }
                    if (hasYear) {
                        yearDate = DateParser.parse(year);
                        text += ", " + DateUtils.formatDateTime(this, yearDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasArtist) {
                    text += artist;
                    if (hasYear) {
                        yearDate = DateParser.parse(year);
                        text += ", " + DateUtils.formatDateTime(this, yearDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasYear) {
                    yearDate = DateParser.parse(year);
                    text += DateUtils.formatDateTime(this, yearDate.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
                text += ")";
            }
            // The title is non-empty in this branch, so a single space always separates it from
            // the uri.
            if (text.length() > 0) {
                text += " ";
            }
            text += audioItem.uri;
        } else if ((audioItem != null) && (audioItem.uri != null) && (audioItem.uri.length() > 0)) {
            text = audioItem.uri;
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Lowercases the fixed action name and adds a suffix, which gives "podcast_event".
     */
    static private String logEvent() {
        String actionName = "Podcast";
        String eventName = actionName.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Only MEDIA_MOUNTED counts, so a read-only or missing card makes setAsRingtone show its
     * no-storage message.
     */
    static private boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    // access

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast16206_activity_title);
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
        // The names of the classes that may serve as this activity's parent come from a resource
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is asked of the shared checker under the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // callbacks

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The write-settings screen gives no useful result code, so the grant is read again from
        // the system. When it was granted and a request is pending, the flow moves on to the
        // storage-permission step in requestRingtone. Otherwise the pending request is dropped.
        switch (requestCode) {
            case ACTIVITY_RESULT_WRITE_SETTINGS:
                boolean canWriteSettings = canWriteSettings();
                if (canWriteSettings) {
                    if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                        requestRingtone(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // super runs for every request code, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Only the player buttons and the two mode indicators are handled, and any other view id
        // falls through without action.
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        Intent intent;
        if (viewId == R.id.play) {
            if (audioService == null) {
                return;
            }
            // Play hands this playlist to the service even if it was playing another list, then
            // starts the PLAY action at the playlist's current index. Index 0 is used when there
            // is no playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            intent = new Intent(audioService.getPlayAction(), null,  this,  audioService.getClass());
            int trackNr = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackNr);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            startService(intent);
            logEvent();
            getActivityTitleForAnalytics();
        } else if (viewId == R.id.pause) {
            if (audioService == null) {
                return;
            }
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (viewId == R.id.stop) {
            if (audioService == null) {
                return;
            }
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (viewId == R.id.prev) {
            // When the service is playing this playlist, the service moves to the previous track.
            // Otherwise only the local index moves and the list redraws, so the next Play starts
            // from there.
            if (isPlaylistActive()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            // Mirrors prev. The local move is tagged as MANUAL for the playlist's advance logic.
            if (isPlaylistActive()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode;
            String text;
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
            // state. Any mode that is not SEQUENTIAL counts as on.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                text = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                text = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(shuffleMode, text);
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
            // playlist or repeat mode counts as OFF, so the first tap sets ONE_TRACK.
            Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null))
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    savePlaylistMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    savePlaylistMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    savePlaylistMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = true;
        // onCreateItemContextMenu stores the playlist index in each entry's item id, so an id of
        // -1 marks an entry that this activity did not add.
        int playlistIndex = item.getItemId();
        if (playlistIndex == -1) {
            return super.onContextItemSelected(item);
        }
        // Codes 1, 2 and 3 stand for ringtone, notification and alarm sound. Without the
        // write-settings grant the request is parked and the settings screen is offered. With it,
        // the flow goes straight to the storage-permission step.
        if (item.getGroupId() == CONTEXT_MENU_GROUP_RINGTONE) {
            if (ringtoneEnabled) {
                if (!canWriteSettings()) {
                    requestWriteSettings(1, playlistIndex);
                } else {
                    requestRingtone(1, playlistIndex);
                }
            }
        } else if (item.getGroupId() == CONTEXT_MENU_GROUP_NOTIFICATION_SOUND) {
            if (notificationEnabled) {
                if (!canWriteSettings()) {
                    requestWriteSettings(2, playlistIndex);
                } else {
                    requestRingtone(2, playlistIndex);
                }
            }
        } else if (item.getGroupId() == CONTEXT_MENU_GROUP_ALARM_SOUND) {
            if (alarmEnabled) {
                if (!canWriteSettings()) {
                    requestWriteSettings(3, playlistIndex);
                } else {
                    requestRingtone(3, playlistIndex);
                }
            }
        } else if (item.getGroupId() == CONTEXT_MENU_GROUP_SHARE) {
            // Shares the selected row's text through ACTION_SEND. A missing playlist or item shows
            // an error toast and nothing is started.
            String extraText = null;
            if (shareEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(playlistIndex);
                    if (item1 != null) {
                        extraText = buildShareText(item1);
                        // An empty share text is replaced by the app-name form of listening_to.
                        if (extraText.length() == 0) {
                            String activityTitle = AppUtils.getAppName(this, activityId);
                            extraText = getString(R.string.listening_to, activityTitle);
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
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
        } else if (item.getGroupId() == CONTEXT_MENU_GROUP_SEPARATOR) {
            // Opening the track info only records the item and shows the progress dialog.
            // onPrepareDialog for that dialog starts the fetch itself.
            if (playlist != null) {
                AudioItem item1 = playlist.getItem(playlistIndex);
                if (item1 != null) {
                    trackInfoItem = item1;
                    showDialog(DIALOG_GETTRACKINFO);
                }
            }
        } else {
            boolean playlistMatches;
            boolean isCurrentTrack;
            Intent startServiceIntent;
            switch (item.getGroupId()) {
                // Download-and-play applies only to downloadable items that are not live streams.
                // A bound cache service is called directly. Otherwise an intent starts the service
                // with the uri and the autoplay PendingIntent, so playback can start once the
                // download completes.
                case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(playlistIndex);
                        if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            // The fresh request code gives this download its own PendingIntent
                            // with its own track index.
                            PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, playlistIndex,
                                    item1.title, requestCode);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(item1.uri, false, true, pendingIntent);
                                } else {
                                    startServiceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    startServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", item1.uri);
                                    startServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                                    startServiceIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(startServiceIntent);
                                }
                                logEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download works like download-and-play but without the autoplay PendingIntent,
                // and AUTOPLAY is false on the intent path.
                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(playlistIndex);
                        if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(item1.uri, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", item1.uri);
                                downloadIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service. Without one the entry does nothing,
                    // because there is no intent fallback.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem item1 = playlist.getItem(playlistIndex);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                // Stream and Play share one path. playTrack adds the saved cache progress, so
                // playback resumes where it stopped.
                case CONTEXT_MENU_GROUP_STREAM:
                case CONTEXT_MENU_GROUP_PLAY:
                    playTrack(playlistIndex);
                    logEvent();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_GROUP_PAUSE:
                    // Pause and stop act only when the service is playing this playlist and this
                    // row is its current index. This keeps a menu on another row from stopping
                    // unrelated playback.
                    playlistMatches = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                    isCurrentTrack = playlistMatches && playlist.isCurrentIndex(playlistIndex);
                    if (isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        startServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(startServiceIntent);
                    }
                    break;
                case CONTEXT_MENU_GROUP_STOP:
                    playlistMatches = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                    isCurrentTrack = playlistMatches && playlist.isCurrentIndex(playlistIndex);
                    if (isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        startServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(startServiceIntent);
                    }
                    break;
                case CONTEXT_MENU_GROUP_REWIND:
                    if ((audioService != null) && (playlist != null)) {
                        // Rewind on the current track seeks the player to 0 and clears the saved
                        // progress. On any other track it clears only the saved progress, and that
                        // needs the cache service. playlistMatches is reused as a "something
                        // changed" flag that triggers a redraw.
                        isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex);
                        playlistMatches = false;
                        if (isCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(playlistIndex), 0);
                            }
                            playlistMatches = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(playlistIndex), 0);
                            playlistMatches = true;
                        }
                        if (playlistMatches) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_DELETE:
                    // Deleting removes the cached copy by uri, either directly or through a DELETE
                    // intent that starts the cache service.
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(playlistIndex);
                        if (item1 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item1.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", item1.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        // Every branch handled here returns true. Only the unmatched groups go to super.
        return processed;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Local broadcasts from the services and the playlist manager arrive through this manager.
        // onStart registers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast16206_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The rows never change the RecyclerView's own size, so layout passes can skip measuring
        // it again.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        // A saved state means this is a recreation, so the track-info fields, status text, spinner
        // flag and playlist flags are restored.
        if (state != null) {
            restoringTrackInfo = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = state.getString("LastBad7Html");
            // A saved item means a fetch was under way, which counts as restoring track info even
            // if the dialog was not yet showing.
            trackInfoItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null) {
                showStatusText(statusText);
            }
            progressActive = state.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = this.getIntent();
        // Autoplay is read only on a fresh launch, so recreating the activity does not start the
        // same track again.
        if (intent != null && state == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;

        // When the manager is idle, the source is chosen here. An expandable playlist is loaded
        // from the saved file with a one-day limit (24 × 60 × 60 × 1000 = 86,400,000 ms). A limit
        // of 0 is passed while track info is shown or being restored. Otherwise the list is built
        // from the parallel resource arrays.
        if (!Podcast16206_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16206_track_types,
                    R.array.Podcast16206_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                boolean loadFromRemote = ((!showingTrackInfo) && (!restoringTrackInfo));
                long maxAgeMillisecs = loadFromRemote ? (60*60*24*1000) : 0;
                requestPlaylistLoad(maxAgeMillisecs);
            } else {
                // The four resource arrays are read in parallel, one entry per track.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Podcast16206/podcast_playlist_30";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Podcast16206_track_files,
                        R.array.Podcast16206_track_titles, R.array.Podcast16206_track_descriptions,
                        R.array.Podcast16206_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = "com.mivorio.dev476632.app434497.Podcast16206_Episode";
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // When the manager is busy, the flags are worked out only on a fresh start, since a
            // recreation already restored them. A running expand shows the spinner, which is
            // deferred through progressActive if the menu is not built yet.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast16206_track_types, R.array.Podcast16206_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Podcast16206_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentContainer);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    /**
     * The Activity builds and caches one dialog per id until removeDialog is called, while
     * onPrepareDialog runs before every show. That is why the fetch code calls removeDialog on the
     * progress dialog when it finishes.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTRACKINFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next request gets a fresh one. This happens only when a task is
                        // running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTRACKINFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACKINFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView);
                dialog = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int whichButton) {
                        // Both OK and cancel clear the flag, so the dialog is not rebuilt when the
                        // activity is recreated.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The share item is forced into the action bar with its icon, or removed. The refresh item
        // is kept only when a refresh is possible, and a spinner requested earlier starts now that
        // the item exists.
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareVisible) {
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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload gets the same inflater and menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded into the same container as in onCreate.
        LinearLayout contentContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentContainer);
    }

    @Override
    public void onDestroy() {
        // A running metadata fetch is cancelled so its result cannot arrive after the activity is
        // gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        switch (item.getItemId()) {
            // The episode screen opens only when the service is playing this playlist and a
            // current index is set. Otherwise a toast says there is no current track. The playlist
            // is handed over through the manager's static current-playlist slot.
            case R.id.goto_current_track: {
                boolean ok = (playlist != null) && (audioService != null);
                if (ok) {
                    boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    boolean trackIsCurrent = (currentIndex != -1);
                    ok = playlistIsPlaying && trackIsCurrent;
                    if (ok) {
                        intent = new Intent(this, Podcast16206_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast16206_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                }
                if (!ok) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.refresh:
                // The scroll position and player state are saved first, then the manager is asked
                // to expand from resources again.
                saveState();
                expandPlaylist();
                logEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                // The menu repeat entries set the mode without a toast and report the item as
                // unhandled when there is no playlist.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    savePlaylistMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    savePlaylistMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    savePlaylistMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String trackTitle;
                String extraText = "";
                // An active service's now-playing text is used unless it is empty or the no_track
                // text, followed by the current item's uri. Otherwise the playlist's current item
                // goes through buildShareText. The app name is the last fallback.
                if ((audioService != null) && audioService.isActive()) {
                    trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            (!trackTitle.equals(getString(R.string.no_track)))) {
                        extraText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (extraText.length() > 0) {
                            extraText += " ";
                        }
                        extraText += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    extraText = buildShareText(audioItem);
                }

                if (extraText.length() == 0) {
                    trackTitle = AppUtils.getAppName(this, this.activityId);
                    extraText = getString(R.string.listening_to, trackTitle);
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, extraText);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off: {
                // The menu shuffle entries set the mode without a toast. Without a playlist they
                // report the item as unhandled.
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items, including repeat and shuffle entries when there is no playlist, go to
        // super.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position, player state and current index are stored each time the activity
        // leaves the foreground. restoreScrollPosition reads them back.
        saveState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        AudioItem audioItem;
        switch (id) {
            default:
                break;
            case DIALOG_GETTRACKINFO:
                audioItem = trackInfoItem;
                // Without an item to look up, an error toast is posted and no fetch starts.
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Toast.makeText(Podcast16206.this, R.string.unable_to_get_current_track, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    return;
                } else if (audioItem.type.isLiveStream()) {
                    // Live streams are queried remotely only when their uri differs from lastHtml.
                    // An equal uri shows the empty statistics at once.
                    if (hasNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        // The remote result goes to the listener constructed here with this
                        // activity and the item.
                        final RemoteTrackInfoTask.FetchListener metadataListener = new Podcast16206$15(this, audioItem);
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(metadataListener);
                        trackInfoTask = task;
                        task.execute(new String[] { audioItem.uri });
                    } else {
                        ListenerStats emptyResult = ListenerStats.empty();
                        showTrackInfo(audioItem, emptyResult);
                    }
                } else {
                    trackInfoItem = audioItem;
                    // For other tracks the result is applied through the handler on the main
                    // thread. Missing album, artist or year become empty strings, which hide those
                    // sections, and the scroll offset is reset to the top.
                    final TrackInfoListener metadataListener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(final TrackInfo result) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTRACKINFO);
                                        trackInfoTitle = audioItem.title;
                                        trackInfoAlbum = ((result != null) && (result.album != null)) ? result.album : "";
                                        trackInfoArtist = ((result != null) && (result.artist != null)) ? result.artist : "";
                                        trackInfoYear = ((result != null) && (result.year != null)) ? result.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACKINFO);
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are opened from the app's assets, prefixed by the playlist
                    // folder when one is set. For example, folder "pod" and uri "ep1.mp3" open
                    // "pod/ep1.mp3". If the open fails, the fetch state is cleared and a toast is
                    // posted.
                    if (audioItem.isAsset()) {
                        AssetInfoLoader assetInfoLoader = new AssetInfoLoader(metadataListener);
                        trackInfoTask = assetInfoLoader;
                        try {
                            String fileName = audioItem.uri;
                            if (playlist != null && playlist.folder != null && (!"".equals(playlist.folder))) {
                                fileName = playlist.folder + "/" + fileName;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(fileName);
                            assetInfoLoader.execute(new AssetFileDescriptor[] { assetFd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(Podcast16206.this, R.string.unable_to_read_file,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Other tracks have their metadata read from the uri itself.
                        StreamMetadataTask task = new StreamMetadataTask(metadataListener);
                        trackInfoTask = task;
                        task.execute(new String[] { audioItem.uri });
                    }
                }
                break;
            case DIALOG_TRACKINFO:
                // The dialog is filled only while it is meant to be visible and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle;
                    // An empty or missing title is replaced by the track_has_no_title text.
                    if ((title == null) || (title.length() <= 0)) {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                View artistHeading, artistLine;
                TextView artistText;
                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section follows the same rule: heading, divider line and text become
                // VISIBLE when the value is non-empty and GONE otherwise, so empty fields leave no
                // gap.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

                View albumHeading, albumLine;
                TextView albumText;
                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

                View yearHeading, yearLine;
                TextView yearText;
                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

                View shoutcastHeading, shoutcastLine;
                TextView shoutcastText;
                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

                View descriptionHeading, descriptionLine;
                TextView descriptionText;
                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out. An
                        // immediate scrollTo would act on the old content height.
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
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            // The goto_current_track entry is shown under the same condition that its handler
            // checks: the service plays this playlist and a current index exists.
            boolean ok = (playlist != null) && (audioService != null);
            if (ok) {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                boolean trackIsCurrent = (currentIndex != -1);
                ok = playlistIsPlaying && trackIsCurrent;
            }
            item.setVisible(ok);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from requestRingtone and map to the ringtone, notification and
        // alarm types. An empty result array, which comes from an interrupted request, does
        // nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    boolean granted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    if (granted) {
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case 2:
                if (grantResults.length > 0) {
                    boolean granted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    if (granted) {
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case 3:
                if (grantResults.length > 0) {
                    boolean granted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    if (granted) {
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared on every path, so a later grant cannot act on a stale
        // index.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart. A list last left EXPANDED is
        // expanded again, and a SAVED one is loaded with a one-day age limit. Other statuses do
        // nothing.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus playlistStatus = Podcast16206_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long millisecsPerDay = 1000L * 60 * 60 * 24;
                requestPlaylistLoad(millisecsPerDay);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being kept across a configuration change. onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The item is saved only while a fetch is running. onCreate treats its presence as an
        // interrupted fetch.
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // no offset is written, and onCreate reads the default 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressActive);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The default play mode is read from preferences on every start.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is bound but not started, so it lives only while bound unless
        // something else starts it.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound. The start keeps it running after onStop
        // unbinds, and BIND_IMPORTANT raises its priority while bound.
        if (!cacheBound && !cacheStartRequested) {
            cacheStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null,
                    this.getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && (cacheService != null)) {
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.preloadFile("Podcast16206_cache.dat");
        }
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // sets the field back to null, so registrations stay paired across start and stop cycles.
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
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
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
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev476632.app434497.Podcast16206.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.Podcast16206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.Podcast16206.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.Podcast16206.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev476632.app434497.Podcast16206.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding it. The expand
        // path already saves after expanding.
        if (playlistExpandable && !Podcast16206_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        // The adapter is detached from the cache before the unbind, so rows stop reading a service
        // that is about to go away.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
        // The cache save is requested while cacheService still refers to the bound service,
        // because it is set to null a few lines later.
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStartRequested = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached title view and seek bar are dropped, so the next lookup reads them fresh from
        // the layout.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarButtonColor, int swatchId) {
        // -1 means no color, so the previous value is kept.
        if (toolbarButtonColor != -1) {
            toolbarColor = toolbarButtonColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onEpisodeClick(int trackNr) {
        // Negative indexes are ignored.
        if (trackNr < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast16206_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackNr);
        // The episode screen gets the playlist through the manager's static slot and opens only
        // after the interstitial step.
        Podcast16206_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackNr) {
        // An invalid index or a missing playlist gives no menu at all.
        if ((playlist == null) || (!playlist.isValidIndex(trackNr))) {
            return;
        }
        AudioItem audioItem = playlist.getItem(trackNr);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Without a cache service, no download or playback state can be read, so only Share is
        // offered.
        if (cacheService == null) {
            if (shareEnabled) {
                String text = getString(R.string.audio_context_menu_share);
                menu.add(CONTEXT_MENU_GROUP_SHARE, trackNr, 0, text);
            }
            return;
        }

        boolean isCurrentTrack = false;
        // The first branch covers remote downloadable items that are not yet cached. Its states
        // come from the cache service and the player. The second branch covers cached, local or
        // non-downloadable items, whose play state comes from playlist.state.
        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.isLocalFile() &&
                (!cacheService.isCacheAvailable(audioItem.uri))) {
            String text;
            if (downloadEnabled) {
                String uri = audioItem.uri;
                boolean ok = false;
                if (cacheService != null) {
                    CacheItem.CacheState state = cacheService.getState(uri);
                    // Download is offered unless the item is queued, downloading, downloaded or
                    // playing.
                    boolean downloadable = (state != CacheItem.CacheState.QUEUED) && (state != CacheItem.CacheState.DOWNLOADING) &&
                            (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING);
                    ok = downloadable;
                }
                if (ok) {
                    CacheItem.CacheState cacheState = cacheService.getState(audioItem.uri);
                    // Download-and-play is hidden while the item is streaming. Plain download
                    // stays available.
                    if (cacheState != CacheItem.CacheState.STREAMING) {
                        text = getString(R.string.audio_context_menu_download_and_play);
                        menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, trackNr, 0, text);
                    }
                    text = getString(R.string.audio_context_menu_download);
                    menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, trackNr, 0, text);
                }
            }

            String uri = audioItem.uri;
            boolean ok = false;
            if (cacheService != null) {
                CacheItem.CacheState state = cacheService.getState(uri);
                // Cancel is offered only while a download is running.
                boolean cancellable = (state == CacheItem.CacheState.DOWNLOADING);
                ok = cancellable;
            }
            if (ok) {
                text = getString(R.string.audio_context_menu_cancel_download);
                menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, trackNr, 0, text);
            }
            uri = audioItem.uri;
            ok = false;
            if (cacheService != null) {
                CacheItem.CacheState state = cacheService.getState(uri);
                // Stream is offered unless the item is already streaming, downloading, downloaded
                // or playing.
                boolean streamable = (state != CacheItem.CacheState.STREAMING) && (state != CacheItem.CacheState.DOWNLOADING) &&
                        (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING);
                ok = streamable;
            }
            if (ok) {
                text = getString(R.string.audio_context_menu_stream);
                menu.add(CONTEXT_MENU_GROUP_STREAM, trackNr, 0, text);
            }
            // Pause needs this row to be the current index of the playlist the service plays, and
            // the player to be playing.
            boolean playlistMatches = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
            isCurrentTrack = playlistMatches && playlist.isCurrentIndex(trackNr);
            boolean playing = isCurrentTrack && audioService.isPlaying();
            if (playing) {
                text = getString(R.string.audio_context_menu_pause);
                menu.add(CONTEXT_MENU_GROUP_PAUSE, trackNr, 0, text);
            }
            // Stop appears for the current track when it is playing or paused, along with Rewind
            // once its position is past 0. For any other row, Rewind appears only when the cache
            // has saved progress above 0.
            boolean playingOrPaused = isCurrentTrack && (audioService.isPlaying() || audioService.isPaused());
            if (playingOrPaused) {
                text = getString(R.string.audio_context_menu_stop);
                menu.add(CONTEXT_MENU_GROUP_STOP, trackNr, 0, text);
                if ((audioService != null) && (audioService.getPosition() > 0)) {
                    text = getString(R.string.audio_context_menu_rewind);
                    menu.add(CONTEXT_MENU_GROUP_REWIND, trackNr, 0, text);
                }
            } else {
                int position = cacheService.getProgress(audioItem.uri);
                boolean anything = position > 0;
                if (anything) {
                    text = getString(R.string.audio_context_menu_rewind);
                    menu.add(CONTEXT_MENU_GROUP_REWIND, trackNr, 0, text);
                }
            }
        } else {
            boolean playing;
            String text;
            boolean playlistMatches = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
            isCurrentTrack = playlistMatches && playlist.isCurrentIndex(trackNr);
            // playlist.state is copied from the service by syncServicePlaylist, so the menu
            // reflects the service's state at the last sync.
            AudioService.PlaybackState state = playlist.state;
            // Play is shown unless this row is current and Playing. A Preparing row still offers
            // Play and also offers Pause.
            if ((!isCurrentTrack) || (state != AudioService.PlaybackState.Playing)) {
                text = getString(R.string.audio_context_menu_play);
                menu.add(CONTEXT_MENU_GROUP_PLAY, trackNr, 0, text);
            }
            if (isCurrentTrack) {
                playing = (state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing);
                if (playing) {
                    text = getString(R.string.audio_context_menu_pause);
                    menu.add(CONTEXT_MENU_GROUP_PAUSE, trackNr, 0, text);
                }
                // Stop is offered in every state except Stopped.
                boolean playingOrPaused = (state != AudioService.PlaybackState.Stopped);
                if (playingOrPaused) {
                    text = getString(R.string.audio_context_menu_stop);
                    menu.add(CONTEXT_MENU_GROUP_STOP, trackNr, 0, text);
                }
                if ((audioService != null) && (audioService.getPosition() > 0)) {
                    text = getString(R.string.audio_context_menu_rewind);
                    menu.add(CONTEXT_MENU_GROUP_REWIND, trackNr, 0, text);
                }
            } else {
                int position = cacheService.getProgress(audioItem.uri);
                boolean anything = position > 0;
                if (anything) {
                    text = getString(R.string.audio_context_menu_rewind);
                    menu.add(CONTEXT_MENU_GROUP_REWIND, trackNr, 0, text);
                }
            }
            // Delete appears only when a cached copy exists.
            if ((audioItem != null) && cacheService.isCacheAvailable(audioItem.uri)) {
                text = getString(R.string.audio_context_menu_delete);
                menu.add(CONTEXT_MENU_GROUP_DELETE, trackNr, 0, text);
            }
        }
        // Share is always added last, when sharing is enabled.
        if (shareEnabled) {
            String text = getString(R.string.audio_context_menu_share);
            menu.add(CONTEXT_MENU_GROUP_SHARE, trackNr, 0, text);
        }
    }

    private void requestPlaylistLoad(long maxAgeMillisecs) {
        // The manager loads the saved playlist JSON if it is younger than maxAgeMillisecs. Its
        // answer arrives at PlaylistManagerReceiver.
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast16206.PlaylistManager.action.LOAD", null, this,
                Podcast16206_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast16206_playlist.json");
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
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
        removeDialog(DIALOG_TRACKINFO);
    }

    void showTrackInfo(final AudioItem audioItem, final ListenerStats result) {
        // The fetch state is cleared at once. The dialog work runs on the handler. For example,
        // title "Live" with song title "Song A" gives "Live", a blank line, then "Song A". The
        // five status lines are joined with the platform line separator, and artist, album and
        // year are cleared so those sections are hidden.
        trackInfoTask = null;
        this.trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTRACKINFO);
                    String shoutcastText = "";
                    // The result is compared by reference, so only the object returned by
                    // ListenerStats.empty() counts as "no data". Any other result fills the
                    // server status lines.
                    if ((result != null) && (result != ListenerStats.empty())) {
                        String eol = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + eol + eol + result.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A nonzero result.status shows the online status. The listener counts and
                        // the bitrate follow, one per line.
                        int statusId = result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String statusText = getString(statusId);
                        String listenersText = getString(R.string.metadata_current_listeners,
                                Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners));
                        String peakListenersText = getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(result.peakListeners));
                        String maxListenersText = getString(R.string.metadata_max_listeners,
                                Integer.valueOf(result.maxListeners));
                        String streamBitrateText = getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
                        shoutcastText = statusText + eol +
                                listenersText + eol +
                                peakListenersText + eol +
                                maxListenersText + eol +
                                streamBitrateText;
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * A single click listener serves both buttons and tells them apart by the which argument. Back
     * or an outside tap goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    private boolean isCachedFileOnDisk(AudioCacheService cacheService, String fileName) {
        // The file counts as present only when there is a service, a non-empty name and an
        // existing file at the service's path for that name.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private boolean hasNewHtml(String newHtml) {
        // Returns false for a null uri and true for any uri that differs from lastHtml. For
        // example, with lastHtml null, "x" gives true.
        boolean b = (newHtml != null) && (!newHtml.equals(lastHtml));
        return b;
    }

    private boolean canWriteSettings() {
        boolean whatever ;
        // From Android M, writing system settings needs a runtime grant. Older versions grant it
        // at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean ok = Settings.System.canWrite(this);
            whatever = ok;
        } else {
            boolean ok = true;
            whatever = ok;
        }
        return whatever;
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast16206.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Podcast16206_PlaylistManager.class);
        // A template playlist with the name, modes and episode class is put in the manager's
        // static slot before the service starts. The manager then expands it from the four
        // resource arrays and saves it to the JSON file.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast16206/podcast_playlist_30";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.mivorio.dev476632.app434497.Podcast16206_Episode";
        Playlist template = builder.build();
        Podcast16206_PlaylistManager.setCurrentPlaylist(template);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast16206_track_files);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast16206_track_titles);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast16206_track_descriptions);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast16206_track_types);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast16206_playlist.json");
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until an expanded or ERROR_EXPANDING broadcast stops it.
        startRefreshAnimation();
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter;
        // The adapter is created once, with this activity as both click and menu listener. Later
        // calls only swap in the playlist and, when bound, the cache.
        if (recyclerView.getAdapter() == null) {
            int rowResId = R.layout.podcast_list_row_podcast16206;
            adapter = new PlaylistAdapter(this, this, this, playlist, cacheService, rowResId);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }

        // Scrolling is restored after each refresh so a reloaded list reopens at the saved row.
        restoreScrollPosition();

        // A pending autoplay starts only if the service is stopped, or is paused on another
        // playlist. The index is consumed even when nothing plays. If neither autoplay flag is
        // pending, the method returns early and leaves playFirstPending alone.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playing = audioService.isStopped() || (audioService.isPaused() && (!playlistMatches));
                if (playing) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (playFirstPending) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playing = audioService.isStopped() || (audioService.isPaused() && (!playlistMatches));
                if (playing) {
                    playTrack(0);
                }
            } else {
                return;
            }
            playFirstPending = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The shuffle mode comes from the playlist first, then from the service, then defaults to
        // SEQUENTIAL.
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

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        // The toast is shown only for a non-empty message. Menu callers pass null and get no
        // toast.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            toast.setText(message);
            toast.show();
        }
    }

    private void playTrack(int trackIndex) {
        // The playlist's index is set even when nothing can play, so the list still marks the
        // chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item comes from the adapter, which holds this playlist, so the index refers to
            // the same list.
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        // Playback needs both the item and the service. Otherwise only the index has changed.
        if ((item == null) || (audioService == null)) {
            return;
        }

        final int currentTrackIndex = trackIndex;
        Playlist playlist = this.playlist;
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setUseCache(true);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", currentTrackIndex);
        if (cacheService != null) {
            int progress = cacheService.getProgress(item.uri);
            // Saved progress of 0 or more is passed as the seek target, so 0 starts from the
            // beginning and a negative value omits the extra.
            if (progress >= 0) {
                intent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", progress);
            }
        }
        startService(intent);
        // The title view is looked up again on the next status update.
        trackTitleView = null;
        // The same PLAY intent is used to bind when not yet bound, so the connection callback
        // updates state afterwards.
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        // The request is recorded before the dialog so onActivityResult can resume it after the
        // settings screen. Negative, cancel or any other button drops it.
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int dialogAction) {
                Intent intent;
                switch (dialogAction) {
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen opens on this package's own write-settings toggle.
                        intent.setData(Uri.parse("package:com.mivorio.dev476632.app434497"));
                        startActivityForResult(intent, ACTIVITY_RESULT_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no TelephonyManager is treated as having telephony. Only PHONE_TYPE_NONE
        // counts as none, which blocks the ringtone type in setAsRingtone.
        hasTelephony = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    private void requestRingtone(int ringtoneType, int trackIndex) {
        // The storage permission is checked first. If the system asks for a rationale, a dialog
        // explains it before the request. Otherwise the request goes out directly with the
        // ringtone type as its code. If already granted, the type code maps to the RingtoneManager
        // type at once and the pending state is cleared.
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        String[] permissions = new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        int requestCode = ringtoneType;
        int grantStatus = ContextCompat.checkSelfPermission(this, permissions[0]);
        boolean granted = (grantStatus == PackageManager.PERMISSION_GRANTED);
        if (!granted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int dialogAction) {
                        switch (dialogAction) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast16206.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, onClickListener, onCancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, permissions, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service's playlist object is not this activity's but is the same list,
                // the service's current track is located in the new list. The service's own index
                // is used first if it still points at the same item, then a search by item, then
                // by uri. The index is set only if valid. A different list makes the method return
                // without handing anything to the service.
                if (!audioPlaylist.matches((Object) playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentItemPosition = audioPlaylist.getCurrentIndex();
                    if ((currentItemPosition == -1)
                            || !AudioItem.areSame(audioPlaylist.getItem(currentItemPosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentItemPosition = newPlaylist.indexOf(currentItem);
                            if (currentItemPosition == -1) {
                                currentItemPosition = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentItemPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentItemPosition)) {
                        newPlaylist.setCurrentIndex(currentItemPosition);
                    }
                }
                // The new list takes the service's playback state, which the context menu reads as
                // playlist.state.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The saved row index is read from the activity's private preferences, defaulting to
            // row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveState() {
        final String LIST_INDEX = "listIndex";
        final String PLAYER_STATE = "playerState";
        final String CURRENT_TRACK = "currentTrack";
        if (layoutManager != null) {
            // The first fully visible row is stored. -1, meaning no row is fully visible, becomes
            // 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.state.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast16206.PlaylistManager.action.SAVE", null, this,
                Podcast16206_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast16206_playlist.json");
        // The manager reads the playlist to save from its static slot, so that slot is set before
        // the service starts.
        Podcast16206_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void savePlaylistMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The mode goes to the service, the playlist and a shared preferences file, stored under
        // the enum's name.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final String PREFS_NAME = "com.mivorio.dev476632.app434497.SoundBoardActivity";
        final String REPEAT_MODE = "REPEAT_MODE";
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0) && (toastMessage != null)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    private void setAsRingtone(int trackIndex, int ringtoneType) {
        String errorMessage;
        // A track must pass four checks, in order, before SetRingtoneService starts: mounted
        // storage, a valid index, not a live stream, and telephony when the type is ringtone. Each
        // failure shows its own toast.
        boolean ok = isExternalStorageMounted();
        if (ok) {
            boolean isLiveStream = false;
            AudioItem track = null;
            Intent intent;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }
                if (track != null) {
                    isLiveStream = track.type.isLiveStream();
                    if (isLiveStream) {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        errorMessage = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder and the type. Its
                        // answer comes as a RINGTONE_SET or ERROR broadcast to
                        // SetRingtoneReceiver.
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    errorMessage = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                errorMessage = getString(R.string.error_no_playlist);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        } else {
            errorMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    private void showStatusText(String statusText) {
        // The text is stored before the view lookup, so it is saved across recreation even when
        // the view is missing.
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private void showCurrentTime(String time) {
        // The view is looked up once and cached, and an absent view makes the call a no-op.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        // Only the three RingtoneManager types are accepted. Any other value throws
        // IllegalArgumentException, and setAsRingtone only passes those three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                String errorMessage = "Invalid type: " + String.valueOf(ringtoneType);
                throw new IllegalArgumentException(errorMessage);
        }
        return ringtoneTypeName;
    }

    private boolean isPlaylistActive() {
        // True only when both the service and the playlist exist and the service holds the same
        // list.
        boolean playlistMatches = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
        return playlistMatches;
    }

    private void startRefreshAnimation() {
        boolean pending;
        // Without the menu item, only progressActive is set, and onCreateOptionsMenu starts the
        // spinner when the item appears.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        progressActive = pending;
    }

    private void stopRefreshAnimation() {
        // The progressActive flag is cleared even when there is no item to collapse, so a deferred
        // start is cancelled too.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A status change only redraws the rows, which read their states from the cache.
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                int trackIndex = -1;
                String uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
                    trackIndex = playlist.indexOfUri(uri);
                }
                return;
            }
            // A deletion toast appears only for uris that belong to this playlist.
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0)) {
                    if ((playlist != null) && (playlist.indexOfUri(fileName) != -1)) {
                        Toast.makeText(Podcast16206.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                // Only loads of the two files this activity named trigger a resync and a redraw.
                if ((fileName != null) && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast16206_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return;
            }
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)) {
                return;
            }
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
                // A non-empty error message from the cache service is shown as a toast.
                String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast16206.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Player broadcasts are ignored unless the service is playing this activity's
            // playlist.
            if (!isPlaylistActive()) {
                return;
            }
            // A state change redraws the rows so their play and pause marks update.
            if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast16206.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast16206.this.seekBar != null) {
                    // The position extra defaults to 0 and is shown both on the seek bar and as
                    // text.
                    int position = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
                    Podcast16206.this.seekBar.setProgress(position);
                    showCurrentTime(TimeFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                // Player errors replace the status text in the title view.
                if (errorMessage != null) {
                    showStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Runs through the playlist off the main thread and returns whether any cache entry changed.
     * onPostExecute redraws the list only when something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {}

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheEnabled;
            boolean downloadEnabled;
            String uri;
            CacheItem cacheItem;
            boolean result = false;
            // Both the playlist and a bound cache service are needed. Without them the task does
            // nothing and returns false.
            // The service is read once, so an unbind on the main thread during this run does not
            // clear it here.
            final AudioCacheService cacheService = Podcast16206.this.cacheService;
            // The audio service is read once, like the cache service, so both references stay
            // fixed for this run.
            final AudioService audioService = Podcast16206.this.audioService;
            boolean isPlaylistLoaded = (playlist != null) && (cacheService != null);
            if (isPlaylistLoaded) {
                // When external storage is unavailable, every kept-on-disk entry counts as missing
                // and is cleared below.
                cacheEnabled = StorageUtils.isExternalStorageAvailable();
                downloadEnabled = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    boolean playlistIsShowing = playlist.isSamePlaylist(audioPlaylist);
                    AudioItem currentItem;
                    // The current item is the service's only when it is playing this playlist.
                    // Otherwise a placeholder item is used for the comparisons.
                    if (playlistIsShowing) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = playlist.size();
                    // isCancelled is checked on every step, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            uri = playlistItem.uri;
                            boolean playlistCurrent = playlistItem.isSameAs(currentItem);
                            if (cacheService.hasCacheItem(uri)) {
                                cacheItem = cacheService.getCacheItem(uri);
                                // An entry marked keep-on-disk whose file is gone loses the mark.
                                // A DOWNLOADED entry gets the mark if its file exists, or is reset
                                // to NONE if not.
                                if (cacheItem.keepOnDisk) {
                                    boolean stillOnDisk = cacheEnabled && isCachedFileOnDisk(cacheService, cacheItem.fileName);
                                    if (!stillOnDisk) {
                                        cacheService.setKeepOnDisk(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean stillOnDisk = cacheEnabled && isCachedFileOnDisk(cacheService, cacheItem.fileName);
                                    if (stillOnDisk) {
                                        cacheService.setKeepOnDisk(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries resume downloading when downloads are allowed,
                                // but only for downloadable items that are not live streams.
                                if (downloadEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        cacheService.startDownload(playlistItem.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if ((!playlistIsShowing) || (!playlistCurrent)) {
                                        cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current row's cache state mirrors the player. Playing becomes
                            // STREAMING or PLAYING depending on how the player is reading it, and
                            // paused becomes PAUSED.
                            if (playlistIsShowing && playlistCurrent) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheState cacheState;
                                    if (audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                    cacheService.setState(uri, cacheState);
                                    result = true;
                                } else if (audioService.isPaused()) {
                                    CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;
                                    cacheService.setState(uri, cacheState);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the disk checks run, so play states are left
                    // unchanged.
                    int count = playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            uri = playlistItem.uri;
                            if (cacheService.hasCacheItem(uri)) {
                                cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.keepOnDisk) {
                                    boolean stillOnDisk = cacheEnabled && isCachedFileOnDisk(cacheService, cacheItem.fileName);
                                    if (!stillOnDisk) {
                                        cacheService.setKeepOnDisk(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean stillOnDisk = cacheEnabled && isCachedFileOnDisk(cacheService, cacheItem.fileName);
                                    if (stillOnDisk) {
                                        cacheService.setKeepOnDisk(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a boxed boolean, so the cast holds.
            Boolean needsRefresh = (Boolean) result;
            if ((!isCancelled()) && needsRefresh && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A successful load replaces the playlist, keeps the repeat and shuffle modes, syncs the
     * service, redraws the list and saves the file. A load that fails falls back to expanding from
     * resources. An expand does the same as a load but does not save, because expandPlaylist asks
     * the manager to save after expanding. It also stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.Podcast16206.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to hand the playlist to the service is decided against the old playlist,
                // before it is replaced.
                boolean autoplay = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // The repeat and shuffle modes are carried over from the old playlist so a reload
                // does not reset them.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast16206_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev476632.app434497.Podcast16206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from resources, which also saves the
                // result.
                expandPlaylist();
            } else if ("com.mivorio.dev476632.app434497.Podcast16206.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoplay = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast16206_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev476632.app434497.Podcast16206.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev476632.app434497.Podcast16206.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;
                // The status string is turned back into the enum, and only ERROR_EXPANDING stops
                // the spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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
     * Registered in onStart for the ringtone service's result and error broadcasts. Both branches
     * leave the screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
