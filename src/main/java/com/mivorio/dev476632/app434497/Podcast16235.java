/*
 * Runs the podcast episode list screen: it shows a playlist in a RecyclerView, plays tracks
 * through a bound AudioService and manages downloads through a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or, when it is expandable, requested from
 * the Podcast16235_PlaylistManager service, whose LOADED and EXPANDED broadcasts swap in a new
 * playlist, push it to the player and refresh the adapter. onStart binds both services and
 * registers four local receivers, and onStop unbinds and unregisters them, so all service-driven
 * updates arrive only while the screen is started. Row context menus encode an action in the
 * item's group id and the row index in its item id; ringtone actions pass through write-settings
 * and storage permission steps that remember their target in pendingPermissionGroup and
 * pendingPermissionItem. Track info uses two managed dialogs: id 3 shows progress while a fetch
 * task runs, and id 2 shows the fetched result.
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
 * Serves as the click listener for the player buttons and as the PlaylistAdapter's listener for
 * episode taps and row context menus, so the adapter hands row indices straight back to this
 * activity.
 */
public class Podcast16235 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Taken from the binder in playerConnection and set to null only in onDestroy; it stays null
     * until the first bind completes, which is why every use checks it first.
     */
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds the most recently started sync; each start replaces the reference, and onStop cancels
     * only the one held here.
     */
    private PlaylistSyncTask playlistSyncTask;
    protected RecyclerView recyclerView;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound cache service, or null before the cache connection completes and after onStop unbinds
     * it; the adapter receives the same instance for drawing download states.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * cacheStarted is set when the bind is requested, so a second onStart before the connection
     * arrives does not bind again; onStop clears both flags after unbinding.
     */
    private boolean cacheBound, cacheStarted;

    private PlayMode playbackMode = PlayMode.STREAM;

    /**
     * The playlist shown in the list; it is replaced by manager broadcasts, and when the service
     * already plays the same playlist the service's instance is adopted so both share one object.
     */
    private Playlist playlist;
    /**
     * Set to null when the cache service disconnects.
     */
    private CacheSnapshot cacheSource;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track arrays can be expanded by the playlist manager; the playlist then
     * arrives through manager broadcasts instead of being built in onCreate, and the flag is kept
     * in the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit track is queued, the first track is played once both the player
     * service and the playlist are available; every consumer resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainedForConfigChange;
    /**
     * -1 means not yet looked up; onCreate resolves it once through AppUtils, and the result picks
     * the app name used as fallback share text.
     */
    int themeIndex = -1;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when none; whichever of
     * onServiceConnected or refreshPlaylistView first runs with both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Group of the ringtone action awaiting permission (1 ringtone, 2 notification, 3 alarm), also
     * used as the permission request code; -1 means nothing is pending.
     */
    private int pendingPermissionGroup = -1;
    /**
     * Playlist index of the track the pending ringtone action applies to; -1 when nothing is
     * pending.
     */
    private int pendingPermissionItem = -1;
    private static boolean offlineDownloadsEnabled = true;
    /**
     * Gates the ringtone action (group 1) in onContextItemSelected; while false the selection is
     * accepted but does nothing.
     */
    private boolean ringtoneAllowed = false;
    /**
     * Gates the notification-sound action (group 2) in the same way.
     */
    private boolean notificationAllowed = false;
    /**
     * Gates the alarm-sound action (group 3) in the same way.
     */
    private boolean alarmAllowed = false;
    /**
     * Controls both the Share row in the context menu and the handling of group 4 selections.
     */
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the toolbar share item instead of showing it as an
     * action.
     */
    private boolean shareMenuEnabled = true;
    private static ParentChecker featureHelper = new ParentChecker();

    /**
     * Last error text written to the track title view; it is saved in the instance state so
     * onCreate can show it again after recreation.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Visibility phase for progressBlinker; each tick applies the current value and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; used to move dialog
     * work out of background callbacks and out of onPrepareDialog.
     */
    private final Handler handler = new Handler();
    /**
     * A single Toast reused for shuffle and repeat messages, so quick repeated taps replace the
     * text instead of queueing a new toast each time.
     */
    private Toast toast = null;

    private TextView currentTimeView;
    private TextView trackTitleView;

    private SeekBar seekBar;

    /**
     * The trackInfo fields hold the contents of info dialog 2; showTrackInfo fills them,
     * onPrepareDialog reads them, and they survive recreation through the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's text, captured in onSaveInstanceState and re-applied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is meant to be on screen; OK or cancel clears it, and onCreate uses it
     * to pick the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * The running info fetch; the progress dialog's cancel and onDestroy cancel it, and
     * showTrackInfo drops it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a live stream's uri by isDifferentFromLastHtml; when they are equal the
     * remote stats fetch is skipped and empty stats are shown.
     */
    volatile String lastTrackInfoHtml;

    /**
     * Track whose info is being fetched; it is parceled into the saved state, so a recreated
     * activity knows a fetch was in progress and onPrepareDialog can restart it.
     */
    AudioItem pendingTrackItem;

    private View trackInfoView;
    private int queuedSeekFlag = -536870913;
    private int queuedSeekValue = -536870913;
    /**
     * audioBound is set when the player connection arrives; audioBindRequested is set when
     * bindService is called, so onStart and playTrackAt do not bind twice while a bind is still
     * pending. onStop clears both.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * The toolbar refresh item, kept only while needRefreshAction holds; null means the menu has
     * not been built yet or has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner was asked for before the menu existed; onCreateOptionsMenu
     * starts the spinner once the item is found.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Rotation of the default display, read once in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Wraps the play intent as a service PendingIntent for the cache service to fire when a
     * download finishes. Callers pass a fresh requestCode from RequestCodes.next(), because with
     * flags 0 the system returns an existing PendingIntent whose intent matches and whose request
     * code is equal, keeping that one's old extras, so two tracks sharing a code would both play
     * the first one.
     */
    static PendingIntent buildPlaybackPendingIntent(Context context, Playlist playlist, int trackIndex, String trackName, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, trackName);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
        return pendingIntent;
    }

    /**
     * Builds an explicit PLAY intent for AudioService carrying the track index, player type 2, the
     * playlist id when a playlist is given, the manager's action prefix and the title when
     * non-empty. It also nests a PendingIntent that asks the playlist manager to load
     * Podcast16235_playlist.json, so the service can rebuild the playlist even after this activity
     * is gone.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackName) {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_MANAGER_PREFIX", Podcast16235_PlaylistManager.getActionPrefix());
        if (trackName != null && !trackName.isEmpty()) {
            intent.putExtra("com.mivorio.dev476632.app434497.extra.TITLE", trackName);
        }
        Intent loadIntent = Podcast16235_PlaylistManager.createLoadIntent(context, "Podcast16235_playlist.json");
        intent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share text "listening to ..." from a track. With a title and metadata the text is
     * title, then the present parts in parentheses, then the uri; for example title "Ep 1", only
     * artist "Ann" and uri "u" give "Ep 1 (Ann) u". With no title only the uri is used, and a null
     * item formats the string with an empty argument.
     */
    private String describeTrack(AudioItem item) {
        String trackText = "";
        if (item == null) {
            return getString(R.string.listening_to, trackText);
        }
        String title = item.title;
        // A missing title makes the text just the uri; if the uri is empty too, the text stays
        // empty inside the formatted string.
        if (title == null || title.length() <= 0) {
            String url = item.uri;
            if (url != null && url.length() > 0) {
                trackText = item.uri;
            }
        } else {
            String album = item.album;
            String artist = item.artist;
            String year = item.date;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // The parenthesised part joins album, artist and date in that fixed order with ", "
            // between the parts present; it is added only when at least one of them is non-empty.
            if (hasAlbum || hasArtist || hasYear) {
                String trackName = title + " (";
                if (hasAlbum) {
                    trackName = trackName + album;
                    if (hasArtist) {
                        trackName = trackName + ", " + artist;
                    }
                    if (hasYear) {
                        // The stored date string is parsed and shown as an abbreviated date
                        // without time, following the device locale through DateUtils.
                        Date dateTime = DateParser.parse(year);
                        trackName = trackName + ", " + DateUtils.formatDateTime(this, dateTime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasArtist) {
                    trackName = trackName + artist;
                    if (hasYear) {
                        Date dateTime = DateParser.parse(year);
                        trackName = trackName + ", " + DateUtils.formatDateTime(this, dateTime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasYear) {
                    Date dateTime = DateParser.parse(year);
                    trackName = trackName + DateUtils.formatDateTime(this, dateTime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
                trackName = trackName + ")";
                title = trackName;
            }
            // A single space separates the decorated title from the uri that follows.
            if (title.length() > 0) {
                title = title + " ";
            }
            trackText = title + item.uri;
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * First step of a ringtone action once write-settings is settled. It records the target, then,
     * if WRITE_EXTERNAL_STORAGE is not granted (0 is PERMISSION_GRANTED), either shows a rationale
     * or requests the permission with the group as request code, and onRequestPermissionsResult
     * finishes the job. When already granted it applies the sound at once and clears the pending
     * target.
     */
    private void ensureStoragePermission(int groupId, int itemId) {
        this.pendingPermissionGroup = groupId;
        this.pendingPermissionItem = itemId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showRationaleDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which -1 is the positive button and -2 the negative one; only OK keeps
                        // the pending target, because the permission result will need it, while
                        // every other outcome clears it.
                        switch (which) {
                            case -2:
                                Podcast16235.this.pendingPermissionGroup = -1;
                                Podcast16235.this.pendingPermissionItem = -1;
                                return;
                            case -1:
                                // The group id doubles as the request code, so
                                // onRequestPermissionsResult can map the result back to ringtone,
                                // notification or alarm.
                                ActivityCompat.requestPermissions(Podcast16235.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast16235.this.pendingPermissionGroup);
                                return;
                            default:
                                Podcast16235.this.pendingPermissionGroup = -1;
                                Podcast16235.this.pendingPermissionItem = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Podcast16235.this.pendingPermissionGroup = -1;
                        Podcast16235.this.pendingPermissionItem = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, groupId);
                return;
            }
        }
        // Maps the menu group to the sound type expected by applyAsRingtone and ringtoneTypeLabel:
        // group 1 to 1, group 2 to 2, group 3 to 4, matching RingtoneManager's ringtone,
        // notification and alarm type values.
        switch (groupId) {
            case 1:
                applyAsRingtone(itemId, 1);
                break;
            case 2:
                applyAsRingtone(itemId, 2);
                break;
            case 3:
                applyAsRingtone(itemId, 4);
                break;
            default:
                break;
        }
        this.pendingPermissionGroup = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the largest age
     * in milliseconds that the caller accepts; the answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void startLoadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast16235.PlaylistManager.action.LOAD", null, this, Podcast16235_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast16235_playlist.json");
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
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
     * Result path of every info fetch. It may be called from a fetch callback, so the dialog work
     * is posted to the handler and runs on the main thread. The task references are cleared first
     * so onDestroy does not cancel a finished task. The posted code closes the progress dialog,
     * fills the dialog fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats listenerStats) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the progress dialog rather than dismissing it also discards it, so
                    // the next showDialog(3) builds it afresh.
                    Podcast16235.this.removeDialog(3);
                    String metaText = "";
                    // Stats count only when present and not the shared empty instance; then the
                    // stream's song title goes under the item title after a blank line, and the
                    // metadata block lists online status (a nonzero status means online), current
                    // and unique listeners, peak, maximum and bitrate, one per line.
                    if (listenerStats != null && listenerStats != ListenerStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        Podcast16235.this.trackInfoTitle = listenerStats.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + listenerStats.getSongTitle() : item.title;
                        int statusId = listenerStats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        metaText = Podcast16235.this.getString(statusId) + lineSeparator + Podcast16235.this.getString(R.string.metadata_current_listeners, Integer.valueOf(listenerStats.currentListeners), Integer.valueOf(listenerStats.uniqueListeners)) + lineSeparator + Podcast16235.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(listenerStats.peakListeners)) + lineSeparator + Podcast16235.this.getString(R.string.metadata_max_listeners, Integer.valueOf(listenerStats.maxListeners)) + lineSeparator + Podcast16235.this.getString(R.string.metadata_bitrate, Integer.valueOf(listenerStats.bitrate));
                    } else {
                        Podcast16235.this.trackInfoTitle = item.title;
                    }
                    Podcast16235.this.trackInfoShoutcast = metaText;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // only title, stream metadata and description can appear.
                    Podcast16235.this.trackInfoArtist = "";
                    Podcast16235.this.trackInfoAlbum = "";
                    Podcast16235.this.trackInfoYear = "";
                    Podcast16235.this.trackInfoDescription = item.description;
                    Podcast16235.this.trackInfoScrollY = 0;
                    Podcast16235.this.showingTrackInfo = true;
                    Podcast16235.this.showDialog(2);
                    Podcast16235.this.isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode everywhere it lives: the service when bound, the activity's playlist,
     * and the REPEAT_MODE entry of the shared preferences file, written synchronously with commit.
     * A non-empty message is shown in the reused toast; menu callers pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev476632.app434497.SoundBoardActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers back presses and taps outside the dialog, where no button is pressed.
     */
    private void showRationaleDialog(String message, DialogInterface.OnClickListener rationaleListener, DialogInterface.OnCancelListener rationaleCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, rationaleListener).setNegativeButton(android.R.string.cancel, rationaleListener).setOnCancelListener(rationaleCancelListener).create().show();
    }

    /**
     * Null input always yields false, so a live stream without a uri never starts a remote fetch.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(this.lastTrackInfoHtml);
    }

    // Keeps the service's playlist position and state in step with a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service holds some other playlist than the activity's current one, it
                // is left alone unless it is the same playlist as the incoming one; then the
                // incoming copy gets the service's position.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the item the service is
                    // playing; otherwise the playing item is searched in the new playlist, first
                    // by item equality and then by uri, and -1 means it is not there.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the end leaves the new playlist's own position
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a playlist, so rows draw
                // the correct playing or paused state.
                newPlaylist.state = this.audioService.getPlaybackState();
            }
            // Reached also when the service has no playlist, which simply hands it the new one.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev476632.app434497.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to player broadcasts only while the service holds this activity's playlist, so
     * broadcasts about another playlist never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Podcast16235.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev476632.app434497.extra.STATE");
                intent.getIntExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 0);

                // A state change can affect any row's icon, so the whole list is rebound.
                RecyclerView.Adapter adapter = Podcast16235.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast16235.this.seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev476632.app434497.extra.SEEK_POSITION", 0);
                    Podcast16235.this.seekBar.setProgress(seekPos);

                    // The time label is looked up lazily and cached, because the layout may not
                    // contain it or the view may not exist yet.
                    if (Podcast16235.this.currentTimeView == null) {
                        Podcast16235.this.currentTimeView = (TextView) Podcast16235.this.findViewById(R.id.time_current);
                    }
                    if (Podcast16235.this.currentTimeView != null) {
                        Podcast16235.this.currentTimeView.setText(TimeFormatter.formatTime(seekPos));
                    }
                }
                return;
            }
            // Only ERROR leads to any work; TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED arrive but
            // change nothing here.
            if (!"com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev476632.app434497.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Podcast16235.this.showStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Handles playlist manager results: LOADED and EXPANDED swap in the new playlist and push it
     * to the player, NOT_LOADED starts an expansion from the resource arrays, and an ERROR whose
     * status is ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist playlist;
            if ("com.mivorio.dev476632.app434497.Podcast16235.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it asks whether the service
                // was on the old playlist, or had none, and should therefore follow the new one.
                boolean updateService = Podcast16235.this.audioService != null && (Podcast16235.this.audioService.getPlaylist() == null || Podcast16235.this.audioService.getPlaylist().isSamePlaylist(Podcast16235.this.playlist));
                // Each load keeps the repeat mode of the replaced playlist and takes the shuffle
                // order from currentPlayOrder, whatever the saved file held.
                Playlist.RepeatMode repeatMode = Podcast16235.this.playlist != null ? Podcast16235.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast16235.this.currentPlayOrder();
                playlist = Podcast16235_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast16235.this.playlist = playlist;
                    Podcast16235.this.playlist.repeatMode = repeatMode;
                    Podcast16235.this.playlist.shuffleMode = shuffleMode;
                    Podcast16235.this.syncServicePlaylist(Podcast16235.this.playlist);
                    Podcast16235.this.refreshPlaylistView();
                    // The loaded playlist is written back at once so the file holds the repeat and
                    // shuffle modes just applied.
                    Podcast16235.this.savePlaylistToDisk();
                    if (updateService) {
                        Podcast16235.this.audioService.setPlaylist(Podcast16235.this.playlist);
                        Podcast16235.this.audioService.playerType = 2;
                    }
                    Podcast16235.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev476632.app434497.Podcast16235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved playlist exists, so the list is rebuilt from resources; the
                // expansion answers later with PLAYLIST_EXPANDED.
                Podcast16235.this.expandPlaylist();
            } else if ("com.mivorio.dev476632.app434497.Podcast16235.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as the LOADED case except that nothing is saved here, because
                // expandPlaylist asks the manager to save after expanding, and the spinner is
                // stopped afterwards.
                boolean updateService = Podcast16235.this.audioService != null && (Podcast16235.this.audioService.getPlaylist() == null || Podcast16235.this.audioService.getPlaylist().isSamePlaylist(Podcast16235.this.playlist));
                Playlist.RepeatMode repeatMode = Podcast16235.this.playlist != null ? Podcast16235.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast16235.this.currentPlayOrder();
                playlist = Podcast16235_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast16235.this.playlist = playlist;
                    Podcast16235.this.playlist.repeatMode = repeatMode;
                    Podcast16235.this.playlist.shuffleMode = shuffleMode;
                    Podcast16235.this.syncServicePlaylist(Podcast16235.this.playlist);
                    Podcast16235.this.refreshPlaylistView();
                    if (updateService) {
                        Podcast16235.this.audioService.setPlaylist(Podcast16235.this.playlist);
                        Podcast16235.this.audioService.playerType = 2;

                    }
                    Podcast16235.this.supportInvalidateOptionsMenu();
                }
                Podcast16235.this.hideRefreshProgress();
            } else if (!"com.mivorio.dev476632.app434497.Podcast16235.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev476632.app434497.Podcast16235.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a status name
                    // that is not an enum constant.
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            Podcast16235.this.hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * On connect it takes the service from the binder and reconciles playlists: an empty service
     * gets the activity's playlist, a service already on the same playlist has its instance
     * adopted by the activity and adapter, and a service on another playlist is left as it is. It
     * then starts a cache sync, consumes any pending autoplay request and rebuilds the menu.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serverBinder) {
            Podcast16235.this.audioService = (AudioService) ((ServiceBinder) serverBinder).serviceReference.get();
            Podcast16235.this.audioBound = true;
            if (Podcast16235.this.playlist != null && Podcast16235.this.audioService != null) {
                Playlist servicePlaylist = Podcast16235.this.audioService.getPlaylist();
                // A service with no playlist or an empty one gets the activity's playlist, with
                // cache use enabled, so later cache-aware playback works.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    Podcast16235.this.audioService.setPlaylist(Podcast16235.this.playlist);
                    Podcast16235.this.audioService.playerType = 2;
                    Podcast16235.this.audioService.setUseCache(true);
                } else if (Podcast16235.this.playlist.isSamePlaylist(servicePlaylist)) {

                    // Adopting the service's instance means position and state changes made by the
                    // service show in the list without copying.
                    Podcast16235.this.playlist = servicePlaylist;
                    Podcast16235.this.audioService.playerType = 2;
                    Podcast16235.this.audioService.setUseCache(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) Podcast16235.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                Podcast16235.this.playlistSyncTask = new PlaylistSyncTask();
                if (Podcast16235.this.playlistSyncTask != null) {
                    Podcast16235.this.playlistSyncTask.execute(new Void[0]);
                }
                // An explicit track from the launch intent wins over a pending play-from-start
                // request; both flags are reset so the request runs once.
                if (Podcast16235.this.autoPlayTrack >= 0) {
                    Podcast16235.this.playTrackAt(Podcast16235.this.autoPlayTrack);
                    Podcast16235.this.autoPlayTrack = -1;
                    Podcast16235.this.autoPlayPending = false;
                } else if (Podcast16235.this.autoPlayPending) {

                    Podcast16235.this.playTrackAt(0);
                    Podcast16235.this.autoPlayPending = false;
                }
            }
            // Rebuilding the menu lets onPrepareOptionsMenu show "go to current track" now that
            // the service is known.
            Podcast16235.this.supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Podcast16235.this.audioBound = false;
        }
    };

    /**
     * On connect it points the cache service at its active file, preloads this screen's cache
     * file, turns on cache use in the player when the player holds this playlist, hands the cache
     * to the adapter and starts a sync of cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serverBinder) {
            Podcast16235.this.audioCacheService = (AudioCacheService) ((ServiceBinder) serverBinder).serviceReference.get();
            Podcast16235.this.cacheBound = true;

            Podcast16235.this.audioCacheService.setActiveFile("audio_cache.dat");
            Podcast16235.this.audioCacheService.preloadFile("Podcast16235_cache.dat");
            // Cache use is enabled only when the player is bound, a playlist exists and the player
            // holds that same playlist.
            if (!(Podcast16235.this.audioService == null || Podcast16235.this.playlist == null || !Podcast16235.this.playlist.isSamePlaylist(Podcast16235.this.audioService.getPlaylist()))) {
                Podcast16235.this.audioService.setUseCache(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast16235.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(Podcast16235.this.audioCacheService);
            }
            Podcast16235.this.playlistSyncTask = new PlaylistSyncTask();
            if (Podcast16235.this.playlistSyncTask != null) {
                Podcast16235.this.playlistSyncTask.execute(new Void[0]);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The adapter loses its cache reference so rows stop reading states from the
            // disconnected service.
            Podcast16235.this.cacheBound = false;
            Podcast16235.this.cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast16235.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    /**
     * Blinks the elapsed-time label: 0 is VISIBLE and 4 is INVISIBLE, which keeps the label's
     * space in the layout so nothing jumps while it blinks.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Podcast16235.this.currentTimeView != null) {
                Podcast16235.this.currentTimeView.setVisibility(Podcast16235.this.blinkVisible ? 0 : 4);
                Podcast16235.this.blinkVisible = !Podcast16235.this.blinkVisible;
            }
        }
    });

    /**
     * Copies the player position into the seek bar and time label and reposts itself every 1000 ms
     * through the seek bar while the service reports playing; the loop stops after the first tick
     * in which playback has stopped, or when the seek bar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Podcast16235.this.audioService != null) {
                int seekPos;
                if (Podcast16235.this.seekBar != null) {
                    seekPos = Podcast16235.this.audioService.getPosition();
                    // A position of -1 means the player has none to report, so the label shows
                    // "0:00" instead of a formatted time.
                    if (seekPos != -1) {

                        Podcast16235.this.seekBar.setProgress(seekPos);

                        if (Podcast16235.this.currentTimeView == null) {
                            Podcast16235.this.currentTimeView = (TextView) Podcast16235.this.findViewById(R.id.time_current);
                        }
                        if (Podcast16235.this.currentTimeView != null) {
                            Podcast16235.this.currentTimeView.setText(TimeFormatter.formatTime(seekPos));
                        }
                    } else {

                        Podcast16235.this.seekBar.setProgress(seekPos);

                        if (Podcast16235.this.currentTimeView == null) {
                            Podcast16235.this.currentTimeView = (TextView) Podcast16235.this.findViewById(R.id.time_current);
                        }
                        if (Podcast16235.this.currentTimeView != null) {
                            Podcast16235.this.currentTimeView.setText("0:00");
                        }
                    }
                    if (Podcast16235.this.audioService.isPlaying()) {
                        Podcast16235.this.seekBar.postDelayed(Podcast16235.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles the player buttons: play, pause and stop go to the service as intents, previous and
     * next go to the service only when it plays this playlist and otherwise move the local cursor,
     * and shuffle and repeat cycle the playlist's modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (this.audioService != null) {
                        // The service gets this playlist before the PLAY intent, so play always
                        // targets this screen's list at its current index, or index 0 when there
                        // is no playlist.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 2;
                        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        int startTrackNumber = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", startTrackNumber);
                        playIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
                        startService(playIntent);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.prev:
                    // With the service on another playlist, only the local cursor moves and the
                    // list is redrawn; nothing starts playing.
                    if (isPlaylistPlaying()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                case R.id.next:
                    if (isPlaylistPlaying()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                // Shuffle has two states: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL. Only the playlist's field is set; with no playlist the toast still
                // shows but nothing changes.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode;
                    if (this.toast == null) {
                        this.toast = Toast.makeText(this, "", 0);
                    }
                    if (currentPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        this.toast.setText(getString(R.string.audio_shuffle_is_on));
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        this.toast.setText(getString(R.string.audio_shuffle_is_off));
                    }
                    if (this.playlist != null) {
                        this.playlist.shuffleMode = shuffleMode;
                    }
                    this.toast.show();
                    return;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist
                    // the mode counts as OFF, so the first tap selects ONE_TRACK.
                    switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Scrolls to the row stored under listIndex in the activity's own preferences, or to the top
     * when nothing has been stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int selectedIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(selectedIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible, as in an empty list)
     * stored as 0, plus the playlist's state name and current index; nothing is written before the
     * layout manager exists.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int lastIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastIndex == -1) {
                lastIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Compares against "mounted", the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * True only when the service is bound, a playlist is loaded and the service holds the same
     * playlist; it does not check whether audio is actually playing.
     */
    private boolean isPlaylistPlaying() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) ? false : true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Creates the adapter the first time and afterwards swaps in the current playlist, replacing
     * the cache only when one is bound. It then restores the saved scroll row and consumes a
     * pending autoplay request, starting playback only when the service is stopped, or paused on a
     * different playlist, so a paused episode of this list is not restarted.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(Podcast16235.this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast16235));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                    if (this.audioCacheService != null) {
                        adapter.setCache(this.audioCacheService);
                    }
                }
            }
            restoreScrollPosition();
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean playing = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !playing)) {
                        playTrackAt(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                    this.autoPlayPending = false;
                } else if (this.autoPlayPending) {
                    boolean playing = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !playing)) {
                        playTrackAt(0);
                    }
                    this.autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Moves the playlist cursor, then, when the adapter has that row and the service is bound,
     * hands the service the playlist with cache use on and sends a PLAY intent for the index. A
     * saved cache position of 0 or more is passed as SEEK_TO so the episode resumes where it
     * stopped. If the player is not bound yet, the same intent also binds it.
     */
    private void playTrackAt(int trackNumber) {
        boolean fileInCache = false;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackNumber);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem trackToPlay = adapter != null ? (AudioItem) adapter.getItem(trackNumber) : null;
        if (trackToPlay != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setUseCache(true);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev476632.app434497.extra.TRACK_INDEX", trackNumber);
            if (this.audioCacheService != null) {
                int savedPosition = this.audioCacheService.getProgress(trackToPlay.uri);
                if (savedPosition >= 0) {
                    fileInCache = true;
                }
                if (fileInCache) {
                    playIntent.putExtra("com.mivorio.dev476632.app434497.extra.SEEK_TO", savedPosition);
                }
            }
            startService(playIntent);
            // Clearing the cached title view makes showStatusText look the view up again.
            this.trackTitleView = null;
            if (!this.audioBound) {
                this.audioBindRequested = true;
                bindService(playIntent, this.playerConnection, 1);
            }
        }
    }

    /**
     * The shuffle mode comes from the playlist, else from the bound service, else SEQUENTIAL;
     * every playlist built or loaded here takes its mode from this method.
     */
    private Playlist.ShuffleMode currentPlayOrder() {
        Playlist.ShuffleMode currentOrder = null;
        if (currentOrder == null) {
            if (this.playlist != null) {
                currentOrder = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                currentOrder = this.audioService.getShuffleMode();
            } else {
                currentOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return currentOrder;
    }

    /**
     * Starts the refresh spinner by expanding the refresh item's action view; before the menu
     * exists it only sets refreshSpinning, which onCreateOptionsMenu turns into a spinner and
     * onSaveInstanceState keeps across recreation.
     */
    private void showRefreshProgress() {
        boolean pendingUntilMenuReady;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pendingUntilMenuReady = false;
        } else {
            pendingUntilMenuReady = true;
        }
        this.refreshSpinning = pendingUntilMenuReady;
    }

    /**
     * Collapses the spinner if the item exists and clears any deferred start.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for the ringtone type, that the device has a phone; the
     * first failed check shows a long toast (1 is LENGTH_LONG). Only when all pass does it start
     * SetRingtoneService with the item, folder and type.
     */
    private void applyAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{ringtoneTypeLabel(type)}), 1).show();
                        return;
                    } else if (isPhoneAvailable() || type != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{ringtoneTypeLabel(type)}), 1).show();
    }

    /**
     * 0 is PHONE_TYPE_NONE; when no TelephonyManager is returned the device counts as having a
     * phone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        if (tm == null || tm.getPhoneType() != 0) {
            return true;
        }
        return false;
    }

    /**
     * Accepts only the sound types 1, 2 and 4 produced by the permission flow; any other value
     * throws IllegalArgumentException.
     */
    private String ringtoneTypeLabel(int type) {
        int labelId;
        switch (type) {
            case 1:
                labelId = R.string.ringtone;
                break;
            case 2:
                labelId = R.string.notification_sound;
                break;
            case 4:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action and its item id carries
     * the row index, which onContextItemSelected reads back. Cache-related entries appear only
     * while the cache service is bound; share appears for any valid row when enabled.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem trackItem = this.playlist.getItem(index);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.audioCacheService != null) {
                boolean isPlaylistPlaying;
                // A remote track that is neither a local file nor cached gets download and stream
                // choices; every other track gets play, pause, stop, rewind and delete choices.
                if (trackItem != null && trackItem.isRemote() && !trackItem.isLocalFile() && !this.audioCacheService.isCacheAvailable(trackItem.uri)) {
                    String url;
                    CacheItem.CacheState state;
                    if (offlineDownloadsEnabled) {
                        url = trackItem.uri;
                        // Downloading is offered unless the track is QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING; "download and play" is also hidden while the
                        // track streams.
                        boolean canDownload = this.audioCacheService != null && (state = this.audioCacheService.getState(url)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (this.audioCacheService.getState(trackItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    url = trackItem.uri;
                    if (this.audioCacheService != null && this.audioCacheService.getState(url) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    url = trackItem.uri;
                    // Streaming is offered unless the track is STREAMING, DOWNLOADING, DOWNLOADED
                    // or PLAYING.
                    boolean canStream = this.audioCacheService != null && (state = this.audioCacheService.getState(url)) != CacheItem.CacheState.STREAMING
                            && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    // A row counts as playing only when the service holds this same playlist and
                    // the row is its current index.
                    isPlaylistPlaying = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                    if (isPlaylistPlaying && this.audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop needs the current row to be playing or paused; rewind then also needs a
                    // position above 0. For any other row, rewind appears when the cache has saved
                    // progress above 0.
                    if (isPlaylistPlaying && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(trackItem.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    isPlaylistPlaying = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                    // This branch reads the playlist's own state field rather than asking the
                    // service, so it reflects the state last copied into the playlist.
                    AudioService.PlaybackState state = this.playlist.state;
                    // Play is offered on every row except the current row while it is playing.
                    if (!isPlaylistPlaying || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isPlaylistPlaying) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(trackItem.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when a cached copy exists.
                    if (trackItem != null && this.audioCacheService.isCacheAvailable(trackItem.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored. 67108864 is FLAG_ACTIVITY_CLEAR_TOP, so an existing episode
     * screen above this one is reused. The playlist travels through the manager's static setter
     * because the intent carries only the index, and the launch runs through AdLoader after any
     * interstitial.
     */
    @Override
    public final void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast16235_Episode.class);
        intent.addFlags(67108864);
        intent.putExtra("TRACK_INDEX", position);
        Podcast16235_PlaylistManager.setCurrentPlaylist(this.playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Yields "podcast_event".
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Sets up the list, restores dialog and refresh state when recreated, and then chooses where
     * the playlist comes from: if the manager is already loading, it waits for its broadcast; an
     * expandable playlist is loaded from the saved file; otherwise the playlist is built directly
     * from resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast16235_activity_title);

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.themeIndex == -1) {
            this.themeIndex = AppUtils.getActivityIndex(this, getClass().getName());
        }

        boolean restoringTrackInfo;

        // restoringTrackInfo is true when the info dialog was on screen or a fetch was still
        // pending at save time.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                showStatusText(this.statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh launch, so rotating the screen does not start
        // the track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is already loading, the playlist arrives through
        // PlaylistManagerReceiver; expandability is computed only when there is no saved state,
        // which otherwise restored it.
        if (Podcast16235_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16235_track_types, R.array.Podcast16235_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Podcast16235_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16235_track_types, R.array.Podcast16235_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is one day (24 × 60 × 60 × 1000); the max age is 0 instead when the
                // info dialog is showing or being restored.
                startLoadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Uses the same playlist id string as expandPlaylist.
                builder.id = "Podcast16235/podcast_playlist_5";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Podcast16235_track_files, R.array.Podcast16235_track_titles, R.array.Podcast16235_track_descriptions, R.array.Podcast16235_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.MANUAL;
                tracksBuilder.shuffleMode = currentPlayOrder();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.activityClassName = "com.mivorio.dev476632.app434497.Podcast16235_Episode";
                this.playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        }
        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // "window" is the WINDOW_SERVICE name.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 inflates the info layout and keeps it in trackInfoView for onPrepareDialog; OK and
     * cancel both clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose
     * cancel stops the running fetch and removes itself, so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Podcast16235.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Podcast16235.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Podcast16235.this.trackInfoTask != null) {
                            Podcast16235.this.trackInfoTask.cancel(true);
                            Podcast16235.this.trackInfoTask = null;
                            Podcast16235.this.pendingTrackItem = null;
                            Podcast16235.this.removeDialog(3);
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
     * Keeps share as an always-shown action (2 is SHOW_AS_ACTION_ALWAYS) or removes it, keeps the
     * refresh item only when needRefreshAction holds, and starts a spinner that was requested
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Cancels a fetch still running so its callback does not act on a destroyed activity, and
     * drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Items marked handled skip the superclass; shuffle and unhandled repeat items return false so
     * the superclass still gets them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            // Opens the episode screen for the service's current track only when the service holds
            // this playlist and has a current index; otherwise a toast says there is no current
            // track.
            case R.id.goto_current_track:
                if (this.playlist != null && this.audioService != null) {
                    boolean isPlayingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int currentTrackIndex = this.playlist.getCurrentIndex();
                    if (isPlayingThisPlaylist && currentTrackIndex != -1) {
                        intent = new Intent(this, Podcast16235_Episode.class);
                        intent.addFlags(67108864);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast16235_PlaylistManager.setCurrentPlaylist(this.playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (this.playlist != null) {
                    this.playlist.shuffleMode = shuffleMode;
                }
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (this.playlist != null) {
                    this.playlist.shuffleMode = shuffleMode;
                }
                handled = false;
                break;
            }
            // A null message means setRepeatMode shows no toast.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            // Prefers the service's now-playing text, skipping it when empty or equal to the "no
            // track" string, and adds the current item's uri; without an active service it
            // describes the playlist's current item; with nothing at all it shares the app name.
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String title = this.audioService.getNowPlayingText();
                    if (!(title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem item1 = this.audioService.getCurrentItem();
                    if (item1 != null) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + item1.uri;
                    }
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    shareText = describeTrack(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeIndex));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            // The scroll row is saved before expanding so refreshPlaylistView can restore it when
            // the new playlist arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps the scroll row and playback state even if the process is killed while
        // in the background.
        saveListState();
        this.retainedForConfigChange = false;
    }

    /**
     * For dialog 2, fills the title (with a fallback text) and shows or hides each of the artist,
     * album, year, stream and description sections as a group of heading, line and text, using 8
     * (GONE) when empty and 0 (VISIBLE) otherwise. For dialog 3, starts the fetch that matches the
     * pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(0);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(0);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(0);
                    // The scroll is posted so it runs after layout; before layout the text has no
                    // height and scrolling would not move.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Podcast16235.this.trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        }
        if (id == 3) {
            // The pending item is copied into a final local because the callbacks need it even
            // after the field is cleared.
            final AudioItem pendingItem = this.pendingTrackItem;
            if (pendingItem == null) {
                // With nothing to fetch the dialog is removed in a posted runnable, so the removal
                // runs after showDialog has finished preparing it.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Podcast16235.this.removeDialog(3);
                        }
                    });
                }
                return;
            }
            // Live streams fetch remote listener stats unless the uri matches lastTrackInfoHtml,
            // in which case the dialog opens at once with empty stats.
            if (pendingItem.type.isLiveStream()) {
                if (isDifferentFromLastHtml(pendingItem.uri)) {
                    this.pendingTrackItem = pendingItem;
                    RemoteTrackInfoTask.FetchListener trackCallback = new RemoteTrackInfoTask.FetchListener() {
                        @Override
                        public void onFetched(ListenerStats listenerStats) {
                            Podcast16235.this.showTrackInfo(pendingItem, listenerStats);
                        }

                        @Override
                        public void onError(String uri, int code) {
                            // onFetched follows with empty stats.
                        }
                    };
                    RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(trackCallback);
                    this.trackInfoTask = remoteTrackInfoTask;
                    remoteTrackInfoTask.execute(new String[]{pendingItem.uri});
                    return;
                }
                showTrackInfo(pendingItem, ListenerStats.empty());
                return;
            }
            this.pendingTrackItem = pendingItem;
            // For files the dialog content comes from the item itself; the callback only signals
            // that the fetch has finished.
            TrackInfoListener trackCallback2 = new TrackInfoListener() {
                @Override
                public void onTrackInfo(TrackInfo trackInfo) {
                    Podcast16235.this.showTrackInfo(pendingItem, ListenerStats.empty());
                }
            };
            // Asset tracks are opened from the playlist folder when one is set, as folder/uri; if
            // opening fails the task is dropped and the dialog is shown with null stats, which
            // showTrackInfo treats like empty.
            if (pendingItem.isAsset()) {
                AssetInfoLoader loader = new AssetInfoLoader(trackCallback2);
                this.trackInfoTask = loader;
                try {
                    String assetName = pendingItem.uri;
                    String assetDirectory = this.playlist != null ? this.playlist.folder : null;
                    if (assetDirectory != null && !"".equals(assetDirectory)) {
                        assetName = assetDirectory + "/" + assetName;
                    }
                    loader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    this.trackInfoTask = null;
                    this.pendingTrackItem = null;
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Podcast16235.this.showTrackInfo(pendingItem, null);
                            }
                        });
                        return;
                    }
                    return;
                }
            }
            // Any other track has its metadata read from its uri by a stream task.
            StreamMetadataTask streamMetadataTask = new StreamMetadataTask(trackCallback2);
            this.trackInfoTask = streamMetadataTask;
            streamMetadataTask.execute(new String[]{pendingItem.uri});
        }
    }

    /**
     * Shows "go to current track" under the same condition that onOptionsItemSelected checks, so
     * the item never appears when tapping it would only show the toast.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (goToCurrentTrackItem != null) {
            boolean itemVisible = false;
            if (this.playlist != null && this.audioService != null) {
                boolean isPlayingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentTrackIndex = this.playlist.getCurrentIndex();
                if (isPlayingThisPlaylist && currentTrackIndex != -1) {
                    itemVisible = true;
                }
            }
            goToCurrentTrackItem.setVisible(itemVisible);
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * For expandable playlists, reacts to the manager's state: EXPANDED triggers a fresh
     * expansion, SAVED reloads the file with a one-day age limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast16235_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startLoadPlaylist(86400000L);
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
        this.retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Records everything onCreate reads back: the pending fetch item (only when set), the dialog
     * fields and its current scroll position, the refresh flags and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the default play mode, binds the player (1 is BIND_AUTO_CREATE), starts and binds the
     * cache service (65 adds BIND_IMPORTANT), and registers the local receivers. Each receiver is
     * registered only when its field is null, and onStop clears the fields, so registrations never
     * double up.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!this.audioBound && !this.audioBindRequested) {
            this.audioBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev476632.app434497.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev476632.app434497.extra.PLAYER_TYPE", 2);
            bindService(startIntent, this.playerConnection, 1);
        }
        if (!this.cacheBound && !this.cacheStarted) {
            this.cacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            startService(intent);
            bindService(intent, this.cacheConnection, 65);
        } else if (this.cacheBound && this.audioCacheService != null) {
            this.audioCacheService.setActiveFile("audio_cache.dat");
            this.audioCacheService.preloadFile("Podcast16235_cache.dat");
        }
        if (this.audioCacheReceiver == null) {
            IntentFilter filterAudio = new IntentFilter("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED");
            filterAudio.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE");
            filterAudio.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE");
            filterAudio.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED");
            filterAudio.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED");
            filterAudio.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED");
            filterAudio.addAction("com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR");
            filterAudio.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, filterAudio);
            }
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filterAudio = new IntentFilter("com.mivorio.dev476632.app434497.broadcast.STATE_CHANGED");
            filterAudio.addAction("com.mivorio.dev476632.app434497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filterAudio.addAction("com.mivorio.dev476632.app434497.broadcast.POSITION_CHANGED");
            filterAudio.addAction("com.mivorio.dev476632.app434497.broadcast.TRACK_CHANGED");
            filterAudio.addAction("com.mivorio.dev476632.app434497.broadcast.ERROR");
            filterAudio.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filterAudio);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filterRingtone = new IntentFilter("com.mivorio.dev476632.app434497.SetRingtoneService.RINGTONE_SET");
            filterRingtone.addAction("com.mivorio.dev476632.app434497.SetRingtoneService.ERROR");
            filterRingtone.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filterRingtone);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filterPlaylist = new IntentFilter("com.mivorio.dev476632.app434497.Podcast16235.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filterPlaylist.addAction("com.mivorio.dev476632.app434497.Podcast16235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filterPlaylist.addAction("com.mivorio.dev476632.app434497.Podcast16235.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filterPlaylist.addAction("com.mivorio.dev476632.app434497.Podcast16235.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filterPlaylist.addAction("com.mivorio.dev476632.app434497.Podcast16235.PlaylistManager.broadcast.ERROR");
            filterPlaylist.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filterPlaylist);
            }
        }
    }

    /**
     * Tears down in order: saves an expandable playlist unless a save is already running, cancels
     * the sync, unbinds the player, detaches the cache from the adapter, asks the cache to
     * persist, unbinds it, unregisters every receiver and stops the spinner.
     */
    @Override
    public void onStop() {
        PlaylistAdapter adapter;
        super.onStop();
        if (this.playlistExpandable && !Podcast16235_PlaylistManager.isSaving(this)) {
            savePlaylistToDisk();
        }
        if (this.playlistSyncTask != null) {
            this.playlistSyncTask.cancel(true);
            this.playlistSyncTask = null;
        }
        if (this.audioBound) {
            unbindService(this.playerConnection);
            this.audioBound = false;
            this.audioBindRequested = false;
        }
        adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }
        // The save request is made while the cache reference is still set, before the unbind below
        // clears it.
        AudioCacheService.requestSaveCache(this, this.audioCacheService);
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheStarted = false;
            this.audioCacheService = null;
        }
        if (this.audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The item id is the row index set in onCreateItemContextMenu; -1 goes to the superclass.
     * Groups 1 to 3 start the ringtone permission chain, 4 shares, 6 opens track info, and 11 to
     * 19 drive downloads and playback.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (this.ringtoneAllowed) {
                    // On API 23 and higher the write-settings grant comes first; the storage step
                    // follows, either now or from onActivityResult.
                    if (Build.VERSION.SDK_INT < 23 || canWriteSettings()) {
                        ensureStoragePermission(1, index);
                        break;
                    }
                    requestWriteSettingsPermission(1, index);
                    break;
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (Build.VERSION.SDK_INT < 23 || canWriteSettings()) {
                        ensureStoragePermission(2, index);
                        break;
                    }
                    requestWriteSettingsPermission(2, index);
                    break;
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (Build.VERSION.SDK_INT < 23 || canWriteSettings()) {
                        ensureStoragePermission(3, index);
                        break;
                    }
                    requestWriteSettingsPermission(3, index);
                    break;
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(index);
                        if (trackItem != null) {
                            // Uses the same share text as the toolbar item, falling back to the
                            // app name when it is empty.
                            String shareText = describeTrack(trackItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, this.themeIndex)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem selectedAudioItem = this.playlist.getItem(index);
                    if (selectedAudioItem != null) {
                        // The item is stored before showDialog because onPrepareDialog reads it to
                        // pick and start the fetch.
                        this.pendingTrackItem = selectedAudioItem;
                        showDialog(3);
                        break;
                    }
                }
                break;
            default:
                Intent serviceIntent;
                switch (groupId) {
                    case 11:
                        if (this.playlist != null) {
                            AudioItem autoPlayItem = this.playlist.getItem(index);
                            if (autoPlayItem != null && autoPlayItem.isRemote() && !autoPlayItem.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                // The download carries a playback PendingIntent with its own
                                // request code, so the cache service can start this track when the
                                // download completes.
                                PendingIntent autoPlayIntent = buildPlaybackPendingIntent(this, this.playlist, index, autoPlayItem.title, requestCode);
                                if (autoPlayIntent == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                                    break;
                                }
                                // Without a bound cache the same download request goes to the
                                // cache service as a DOWNLOAD intent carrying the uri, AUTOPLAY
                                // true and the playback PendingIntent.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(autoPlayItem.uri, false, true, autoPlayIntent);
                                } else {
                                    serviceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", autoPlayItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(serviceIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                                break;
                            }
                        }
                        break;
                    case 12:
                        if (this.playlist != null) {
                            AudioItem downloadItem = this.playlist.getItem(index);
                            if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    // A plain download, with no playback when it finishes;
                                    // unbound, AUTOPLAY false is sent instead.
                                    this.audioCacheService.startDownload(downloadItem.uri, false);
                                    break;
                                } else {
                                    serviceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", downloadItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                    break;
                                }
                            }
                        }
                        break;
                    case 13:
                        if (!(this.playlist == null || this.audioCacheService == null)) {
                            AudioItem itemToCancel = this.playlist.getItem(index);
                            if (itemToCancel != null) {
                                this.audioCacheService.cancelDownload(itemToCancel.uri);
                                break;
                            }
                        }
                        break;
                    // Stream and play share one path, because playTrackAt lets the service choose
                    // between the cached file and the network.
                    case 14:
                    case 15:
                        playTrackAt(index);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        if (this.audioService != null && this.playlist != null) {
                            // Pause and stop act only on the service's current row of this
                            // playlist; any other row is ignored.
                            boolean playlistIsPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                            if (playlistIsPlaying) {
                                this.audioService.playerType = 2;
                                this.audioService.setUseCache(true);
                                serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                startService(serviceIntent);
                                break;
                            }
                        }
                        break;
                    case 17:
                        if (this.audioService != null && this.playlist != null) {
                            boolean playlistIsPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                            if (playlistIsPlaying) {
                                this.audioService.playerType = 2;
                                this.audioService.setUseCache(true);
                                serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                startService(serviceIntent);
                                break;
                            }
                        }
                        break;
                    case 18:
                        if (!(this.audioService == null || this.playlist == null)) {
                            boolean changed = false;
                            // For the playing row the player seeks to 0 and the saved progress is
                            // reset; for any other row only the saved progress is reset, which
                            // needs the cache service. The list is redrawn only when something
                            // changed.
                            boolean playlistIsPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                            if (playlistIsPlaying) {
                                this.audioService.playerType = 2;
                                this.audioService.setUseCache(true);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                                }
                                changed = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                        break;
                    case 19:
                        if (this.playlist != null) {
                            AudioItem deleteItem = this.playlist.getItem(index);
                            if (deleteItem != null) {
                                // Deletes directly when the cache is bound, otherwise through a
                                // DELETE intent to the cache service.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteCachedFile(deleteItem.uri);
                                    break;
                                } else {
                                    serviceIntent = new Intent("com.mivorio.dev476632.app434497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev476632.app434497.extra.FROM_URI", deleteItem.uri);
                                    startService(serviceIntent);
                                    break;
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
                break;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen; if writing is now
        // allowed the remembered action continues with its storage step, otherwise the pending
        // target is dropped.
        if (requestCode == 50) {
            if (Build.VERSION.SDK_INT < 23 || canWriteSettings()) {
                if (!(this.pendingPermissionGroup == -1 || this.pendingPermissionItem == -1)) {
                    ensureStoragePermission(this.pendingPermissionGroup, this.pendingPermissionItem);
                }
            } else {
                this.pendingPermissionGroup = -1;
                this.pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the target, then explains the need; OK opens the system's write-settings screen for
     * this package and the answer returns to onActivityResult with code 50, while any other choice
     * clears the target.
     */
    private void requestWriteSettingsPermission(int groupId, int itemId) {
        this.pendingPermissionGroup = groupId;
        this.pendingPermissionItem = itemId;
        showRationaleDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Podcast16235.this.pendingPermissionGroup = -1;
                        Podcast16235.this.pendingPermissionItem = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev476632.app434497"));
                        Podcast16235.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Podcast16235.this.pendingPermissionGroup = -1;
                        Podcast16235.this.pendingPermissionItem = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Podcast16235.this.pendingPermissionGroup = -1;
                Podcast16235.this.pendingPermissionItem = -1;
            }
        });
    }

    /**
     * The request code is the menu group, and a granted first result (0 is PERMISSION_GRANTED)
     * applies the matching sound type to the remembered index; the pending target is cleared
     * afterwards for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    applyAsRingtone(this.pendingPermissionItem, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    applyAsRingtone(this.pendingPermissionItem, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    applyAsRingtone(this.pendingPermissionItem, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionGroup = -1;
        this.pendingPermissionItem = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again once the superclass signals its delayed ad load.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    /**
     * The manager takes the playlist from its static slot, so setCurrentPlaylist must run before
     * the SAVE intent is started.
     */
    private void savePlaylistToDisk() {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast16235.PlaylistManager.action.SAVE", null, this, Podcast16235_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast16235_playlist.json");
        Podcast16235_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Remembers the text for the saved state and writes it to the track title view, which is
     * looked up lazily and cached.
     */
    private void showStatusText(String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's id and modes, then asks it
     * to expand the resource arrays and save the result; the spinner runs until PLAYLIST_EXPANDED
     * or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev476632.app434497.Podcast16235.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast16235_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast16235/podcast_playlist_5";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.mivorio.dev476632.app434497.Podcast16235_Episode";
        Podcast16235_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast16235_track_files);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast16235_track_titles);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast16235_track_descriptions);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast16235_track_types);
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.FILENAME", "Podcast16235_playlist.json");
        intent.putExtra("com.mivorio.dev476632.app434497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast16235_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isParentReachable() {
        return Podcast16235.featureHelper.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int current, int defaultVal) {
        // -1 means no swatch colour is available, so the previous toolbar colour is kept.
        if (current != -1) {
            this.toolbarColor = current;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Reconciles the cache states of the playlist's tracks with the files on disk and the player.
    final class PlaylistSyncTask extends AsyncTask<Void, Void, Boolean> {
        public PlaylistSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Read once, because onStop may clear the field while this runs.
            final AudioCacheService cacheService = Podcast16235.this.audioCacheService;
            // Without a playlist or a bound cache nothing is checked and false means no redraw.
            if (Podcast16235.this.playlist == null || cacheService == null) {
                if (Podcast16235.this.playlist != null) {
                    AudioCacheService service = Podcast16235.this.audioCacheService;
                }
                return Boolean.valueOf(false);
            }
            // Without external storage every recorded file counts as missing.
            boolean saveToExternalStorage = StorageUtils.isExternalStorageAvailable();
            boolean autoDownload = StorageUtils.isDownloadAllowed();
            boolean changed = false;
            if (Podcast16235.this.audioService != null) {
                boolean isThisPlaylistPlayingOrPaused = Podcast16235.this.playlist.isSamePlaylist(Podcast16235.this.audioService.getPlaylist());
                // When the service is on another playlist the empty item stands as the current
                // track, so no row of this list matches it.
                AudioItem currentTrack = isThisPlaylistPlayingOrPaused ? Podcast16235.this.audioService.getCurrentItem() : AudioItem.empty();
                int trackCount = Podcast16235.this.playlist.size();
                // Cancellation is checked on every iteration so a sync cancelled by onStop ends
                // early.
                for (int ii = 0; ii < trackCount && !isCancelled(); ii++) {
                    AudioItem track = Podcast16235.this.playlist.getItem(ii);
                    if (track != null) {
                        String uri = track.uri;
                        boolean isTrackPlaying = track.isSameAs(currentTrack);
                        if (cacheService.hasCacheItem(uri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);
                            // A kept file that is gone, or unreachable because storage is
                            // unavailable, loses its keep flag. A DOWNLOADED entry without the
                            // flag gains it when the file exists and is reset to NONE when it does
                            // not.
                            if (cacheItem.keepOnDisk) {
                                boolean exists = saveToExternalStorage && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!exists) {
                                    cacheService.setKeepOnDisk(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = saveToExternalStorage && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (fileExists) {
                                    cacheService.setKeepOnDisk(uri, true);
                                } else {
                                    cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued tracks start downloading when automatic downloads are
                            // allowed, but only remote, non-live ones; a PLAYING or STREAMING mark
                            // on any track other than the service's current one becomes STOPPED.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (track.isRemote() && !track.type.isLiveStream()) {
                                    cacheService.startDownload(track.uri, false);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isThisPlaylistPlayingOrPaused || !isTrackPlaying)) {
                                cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current track is marked STREAMING or PLAYING while it
                        // plays and PAUSED while paused, even if it has no cache entry yet; other
                        // states leave its mark alone.
                        if (isThisPlaylistPlayingOrPaused && isTrackPlaying) {
                            if (Podcast16235.this.audioService.isPlaying()) {
                                if (Podcast16235.this.audioService.isStreaming()) {
                                    cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (Podcast16235.this.audioService.isPaused()) {
                                cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a player only the on-disk checks run; playback marks are left as they
                // are.
                int trackCount2 = Podcast16235.this.playlist.size();
                for (int ii2 = 0; ii2 < trackCount2 && !isCancelled(); ii2++) {
                    AudioItem track2 = Podcast16235.this.playlist.getItem(ii2);
                    if (track2 != null) {
                        String uri2 = track2.uri;
                        if (cacheService.hasCacheItem(uri2)) {
                            CacheItem cacheItem2 = cacheService.getCacheItem(uri2);
                            if (cacheItem2.keepOnDisk) {
                                boolean exists2 = saveToExternalStorage && cacheService != null && cacheItem2.fileName != null && cacheItem2.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem2.fileName)).exists();
                                if (!exists2) {
                                    cacheService.setKeepOnDisk(uri2, false);
                                    changed = true;
                                }
                            } else if (cacheItem2.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists2 = saveToExternalStorage && cacheService != null && cacheItem2.fileName != null && cacheItem2.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem2.fileName)).exists();
                                if (fileExists2) {
                                    cacheService.setKeepOnDisk(uri2, true);
                                } else {
                                    cacheService.setState(uri2, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list is redrawn only for a completed sync that changed something.
            if (!isCancelled() && changed.booleanValue() && Podcast16235.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast16235.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Keeps the list in step with the cache service: status changes redraw it, a deletion of a
     * track in this playlist shows a toast, a loaded cache file of this screen starts a new sync
     * and redraw, and errors with a message are toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast16235.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            String uri;
            if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev476632.app434497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && Podcast16235.this.playlist != null) {
                    Podcast16235.this.playlist.indexOfUri(uri);
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.DELETED".equals(action)) {
                uri = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && Podcast16235.this.playlist != null && Podcast16235.this.playlist.indexOfUri(uri) != -1) {
                    Toast.makeText(Podcast16235.this, R.string.downloaded_file_deleted, 1).show();
                }
            } else if ("com.mivorio.dev476632.app434497.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.FILENAME");
                // Only the two files this screen activates and preloads trigger a sync; loads of
                // other screens' files are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast16235_cache.dat"))) {
                    Podcast16235.this.playlistSyncTask = new PlaylistSyncTask();
                    if (Podcast16235.this.playlistSyncTask != null) {
                        Podcast16235.this.playlistSyncTask.execute(new Void[0]);
                    }
                    RecyclerView.Adapter adapter2 = Podcast16235.this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
            } else if (!"com.mivorio.dev476632.app434497.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.mivorio.dev476632.app434497.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app434497.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast16235.this, errorMessage, 1).show();
                }
            }
        }
    }
}
